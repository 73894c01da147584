/*
 * Checks start-up, page feedback, the error page, windows a page opens and the scrolling app bar.
 * start(url) is the shared entry used by the other test classes too: it builds Main with an
 * ACTION_MAIN intent, adds the URL as data when it is non-null, and runs setup so the activity is
 * resumed. After that, Main.hWebView holds the tabs that every test inspects. read turns a
 * response's stream into one string.
 */
package freedom.theanarch.org.freedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Start, page feedback, error page, new windows, the app bar. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Main start(String url) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // With null, the intent has no data, so Main falls back to its homepage.
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    static String read(WebResourceResponse response) {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // stream; Scanner throws if the stream is empty.
        return new Scanner(response.getData()).useDelimiter("\\A").next();
    }

    @Test
    public void startOpensOneTabOnTheHomepageOrTheGivenUrl() {
        Main main = start(null);
        assertEquals("1", ((Button) main.findViewById(R.id.tabs)).getText().toString());
        // With no URL and no stored homepage, the first tab loads the built-in default.
        assertEquals("https://google.com", Main.hWebView.wv.getUrl());

        main = start("https://example.org/");
        assertEquals(1, Main.hWebView.webViews.size());
        assertEquals("https://example.org/", Main.hWebView.wv.getUrl());
    }

    @Test
    public void pageFeedbackShowsProgressAddressLockAndSavesTheFavicon() throws Exception {
        Main main = start("https://example.org/");
        WebView wv = Main.hWebView.wv;
        ProgressBar progressBar = main.findViewById(R.id.progressBar);
        // Progress below 100 shows the bar with that value, and 100 hides it.
        wv.getWebChromeClient().onProgressChanged(wv, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        wv.getWebChromeClient().onProgressChanged(wv, 100);
        assertEquals(View.GONE, progressBar.getVisibility());

        // A page start fills the address field and sets a left compound drawable for the https
        // page.
        wv.getWebViewClient().onPageStarted(wv, "https://example.org/", null);
        EditText search = main.findViewById(R.id.search);
        assertEquals("https://example.org/", search.getText().toString());
        assertTrue(search.getCompoundDrawables()[0] != null);

        wv.getWebChromeClient().onReceivedIcon(wv, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        // The favicon is written under the cache directory in .Freedom, named as bookmarks refer
        // to it.
        assertTrue(new File(main.getCacheDir(), ".Freedom/exampleorg.png").isFile());
    }

    @Test
    public void aFailedLoadShowsTheErrorPageNamingTheAddress() {
        start("https://example.org/");
        WebView wv = Main.hWebView.wv;
        // Error code -2 turns the tab's URL into "error:" plus the failing address, and
        // shouldInterceptRequest serves the page for that URL.
        wv.getWebViewClient().onReceivedError(wv, -2, "failed", "https://down.example/a?b=1&c=2");
        assertEquals("error:https://down.example/a?b=1&c=2", wv.getUrl());
        String page = read(wv.getWebViewClient().shouldInterceptRequest(wv, wv.getUrl()));
        // The & in the query must appear as &amp; inside the link's href.
        assertTrue(page, page.contains("href=\"https://down.example/a?b=1&amp;c=2\""));
    }

    @Test
    public void aWindowThePageOpensBecomesANewTabOfTheSameMode() {
        start("https://example.org/");
        // The current tab is made incognito so the test can see that the opened window takes the
        // opener's mode.
        Main.hWebView.createWebView("https://example.com/", true);
        WebView opener = Main.hWebView.wv;
        Handler handler = new Handler(Looper.getMainLooper());
        // The message carries a WebViewTransport; onCreateWindow returns true and puts the new tab
        // into it.
        Message message = handler.obtainMessage(0, opener.new WebViewTransport());
        assertTrue(opener.getWebChromeClient().onCreateWindow(opener, false, true, message));

        WebView window = ((WebView.WebViewTransport) message.obj).getWebView();
        assertSame(Main.hWebView.wv, window);
        assertNotEquals(opener, window);
        assertTrue(Main.hWebView.incognitos.contains(window));
        // The startup tab, the opener and the new window make three, and the window is the current
        // tab.
        assertEquals(3, Main.hWebView.webViews.size());
    }

    @Test
    public void draggingThePageScrollsTheAppBarAway() {
        Main main = start("https://example.org/");
        AppBarLayout appBar = main.findViewById(R.id.appBar);
        WebView wv = Main.hWebView.wv;
        // The host's WebView keeps no frame and takes no touch: it gets the page area's height
        // here, and the events go straight to its onTouchEvent.
        ReflectionHelpers.setField(wv, "mBottom", wv.getTop() + main.findViewById(R.id.rootLayout).getHeight());
        // Fixed event times keep the gesture deterministic. Dragging up 100 px, from y 300 to 200,
        // moves the bar fully off with top equal to minus its height, and dragging down 100 px
        // brings it back to 0.
        long now = SystemClock.uptimeMillis();
        wv.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        wv.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        wv.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, 200, 0));
        assertEquals(-appBar.getHeight(), appBar.getTop());

        wv.onTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_DOWN, 100, 200, 0));
        wv.onTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 100, 300, 0));
        assertEquals(0, appBar.getTop());
    }
}
