/*
 * Tests the address bar rule in Main.toUrl, both directly and through the editor's go action. Also
 * covers the bookmark and history list shown while typing, and the path from a widget tap to the
 * search page in a new tab.
 */
package freedom.theanarch.org.freedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The address bar with its results list, the widget and the search page. */
@RunWith(RobolectricTestRunner.class)
public class AddressBarTest {

    @Test
    public void goLoadsAnAddressOrASearchAndEmptyTextNothing() {
        Main main = StartTest.start("https://example.org/");
        EditText search = main.findViewById(R.id.search);
        search.setText("example.com/a");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com/a", Main.hWebView.wv.getUrl());

        Main.ePref.putString("searchengine", "https://duckduckgo.com/?q=").apply();
        search.setText("two words");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        // URLEncoder turns the space into '+', after the engine that was just saved.
        assertEquals("https://duckduckgo.com/?q=two+words", Main.hWebView.wv.getUrl());

        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Empty text makes toUrl return null, so nothing loads and the previous address stays.
        assertEquals("https://duckduckgo.com/?q=two+words", Main.hWebView.wv.getUrl());
    }

    @Test
    public void theRuleTellsAnAddressFromASearch() {
        String engine = "https://google.com/search?q=";
        assertEquals("https://example.org/x?y=1", Main.toUrl("https://example.org/x?y=1", engine));
        assertEquals("about:blank", Main.toUrl("about:blank", engine));
        assertEquals("http://sub.example.org:8080/p", Main.toUrl("sub.example.org:8080/p", engine));
        assertEquals(engine + "free+%26+open", Main.toUrl("free & open", engine));
        assertEquals(engine + "hello", Main.toUrl("hello", engine));
        assertNull(Main.toUrl("", engine));
    }

    @Test
    public void typingListsMatchingBookmarksAndHistoryAndATapLoadsOne() throws Exception {
        Main main = StartTest.start("https://example.org/");
        // Bookmarks are keyed by URL and history by a number; each entry has title, url and icon
        // fields.
        Main.ePref.putString("bookmarks", "{\"https://news.example/\":{\"title\":\"Daily News\",\"url\":\"https://news.example/\",\"icon\":\"newsexample.png\"}}")
                .putString("history", "{\"1\":{\"title\":\"Weather\",\"url\":\"https://weather.example/\",\"icon\":\"weatherexample.png\"}}").apply();
        EditText search = main.findViewById(R.id.search);
        RecyclerView results = main.findViewById(R.id.results);
        // The list is built only while the field has focus, so focus comes before typing.
        search.requestFocus();
        // Matching is case-insensitive on title and URL. "NEWS" matches only the bookmark, through
        // both its title and its URL.
        search.setText("NEWS");
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(1, results.getAdapter().getItemCount());
        // "example" is in both URLs, so both entries are listed.
        search.setText("example");
        assertEquals(2, results.getAdapter().getItemCount());
        search.setText("dai");
        // Lets the RecyclerView lay out its rows so that a view holder exists for position 0.
        ShadowLooper.idleMainLooper();
        // "dai" matches only "Daily News", so row 0 is the bookmark.
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("https://news.example/", Main.hWebView.wv.getUrl());
        assertEquals(View.GONE, results.getVisibility());

        search.requestFocus();
        search.setText("weather");
        assertEquals(View.VISIBLE, results.getVisibility());
        // Empty text hides the list even while the field has focus.
        search.setText("");
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void theWidgetsTapOpensTheSearchPageInANewTab() throws Exception {
        // setup runs create, start and resume, so the first tab already exists.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        int id = shadowOf(AppWidgetManager.getInstance(main)).createWidget(widget.class, R.layout.widget);
        shadowOf(AppWidgetManager.getInstance(main)).getViewFor(id).performClick();
        Intent tap = shadowOf(main.getApplication()).getNextStartedActivity();
        // The widget's tap starts Main with the data "widget:".
        assertEquals("widget:", tap.getDataString());

        // Delivered to onNewIntent, which maps "widget:" to "search:" and opens it in a second
        // tab.
        controller.newIntent(tap);
        WebView page = Main.hWebView.wv;
        assertEquals(2, Main.hWebView.webViews.size());
        assertEquals("search:", page.getUrl());
        // No engine is saved in this test, so the form holds the default engine.
        String html = StartTest.read(page.getWebViewClient().shouldInterceptRequest(page, "search:"));
        assertTrue(html, html.contains("<form") && html.contains("'https://google.com/search?q=' + encodeURIComponent("));
    }
}
