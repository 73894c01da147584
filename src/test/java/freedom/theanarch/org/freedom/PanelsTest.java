/*
 * Checks Main's panels: the tab grid, the options popup, the bookmarks, history and settings list
 * shown in hbView, tab sleeping and the back key. The helpers keep every interaction in step with
 * the paused main looper. settle idles the looper for 300 ms, click performs a click and then
 * settles, and row settles before fetching a bound ViewHolder. swipe calls the ItemTouchHelper
 * callback's onSwiped directly, since no gesture is simulated. The tests open a fresh options
 * dialog through options(main) before each action in it and read results from Main.sharedPref and
 * the static Main.hWebView.
 */
package freedom.theanarch.org.freedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Tab grid, options popup, bookmarks, history, settings and the back key. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    /**
     * 300 ms of idle time runs posted runnables and any delayed ones due within that window; every
     * click and row lookup depends on it.
     */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static void click(Main main, int id) {
        click(main.getWindow().getDecorView(), id);
    }

    /**
     * Searching from a given root lets the same helper click inside dialog windows as well as the
     * activity.
     */
    static void click(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    /**
     * Settling first lets the RecyclerView lay out its rows; findViewHolderForAdapterPosition
     * returns null for a row that is not bound.
     */
    static RecyclerView.ViewHolder row(Main main, int list, int position) {
        settle();
        return ((RecyclerView) main.findViewById(list)).findViewHolderForAdapterPosition(position);
    }

    static void swipe(ItemTouchHelper helper, RecyclerView.ViewHolder holder) {
        // mCallback is read by reflection because the callback is private to ItemTouchHelper; a
        // LEFT swipe is reported without any drag.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        callback.onSwiped(holder, ItemTouchHelper.LEFT);
    }

    static Dialog options(Main main) {
        click(main, R.id.options);
        return ShadowDialog.getLatestDialog();
    }

    static String tabs(Main main) {
        // The tabs button shows the tab count of the current mode only, as the incognito test
        // below shows.
        return ((Button) main.findViewById(R.id.tabs)).getText().toString();
    }

    @Test
    public void tabGridSwitchesClosesAndOpensTabsOfEachMode() {
        Main main = StartTest.start("https://one.example/");
        WebView first = Main.hWebView.wv;
        // Opening the grid shows one row for the startup tab; newTab then closes the grid and
        // raises the count to "2".
        click(main, R.id.tabs);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabsView).getVisibility());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.tabsList)).getAdapter().getItemCount());
        click(main, R.id.newTab);
        assertEquals(View.GONE, main.findViewById(R.id.tabsView).getVisibility());
        assertEquals("2", tabs(main));

        click(main, R.id.tabs);
        // Row 0 is the first tab, shown by its URL, and tapping it makes that same WebView object
        // current and visible again.
        RecyclerView.ViewHolder holder = row(main, R.id.tabsList, 0);
        assertEquals("https://one.example/", ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        holder.itemView.performClick();
        settle();
        assertSame(first, Main.hWebView.wv);
        assertEquals(View.VISIBLE, first.getVisibility());

        click(main, R.id.tabs);
        // Swiping row 1 closes the second tab, which leaves one tab.
        swipe(TabsDialog.itemTouchHelper, row(main, R.id.tabsList, 1));
        assertEquals(1, Main.hWebView.webViews.size());

        // incognitoPage switches the grid to the incognito list, which starts empty; a new tab
        // there is incognito, turns cookies off and counts as "1".
        click(main, R.id.incognitoPage);
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.tabsList)).getAdapter().getItemCount());
        click(main, R.id.newTab);
        assertTrue(Main.hWebView.incognitos.contains(Main.hWebView.wv));
        assertFalse(CookieManager.getInstance().acceptCookie());
        assertEquals("1", tabs(main));
        click(main, R.id.tabs);
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.tabsList)).getAdapter().getItemCount());
        // Going back to tabsPage and tapping the first tab restores it, turns cookies back on and
        // shows the normal count of 1.
        click(main, R.id.tabsPage);
        row(main, R.id.tabsList, 0).itemView.performClick();
        settle();
        assertSame(first, Main.hWebView.wv);
        assertEquals("1", tabs(main));
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void tabSleepKeepsTheCurrentTheVideoAndTheThreeNewestRunning() {
        StartTest.start("https://example.org/");
        for (int i = 0; i < 4; i++) {
            // Four more normal tabs make five in recents, oldest first; the private tab goes only
            // to the incognito list.
            Main.hWebView.createWebView("https://example.org/" + i, false);
        }
        Main.hWebView.createWebView("https://private.example/", true);
        List<WebView> normal = new ArrayList<>(Main.hWebView.recents);
        // With current at index 4 and video at 0, the three newest are 2, 3 and 4, so only index 1
        // should be paused and every other tab resumed.
        Main.hWebView.wv = normal.get(4);
        Main.hWebView.vidwv = normal.get(0);
        for (WebView tab : Main.hWebView.webViews) {
            // The shadows' recorded flags are cleared so the checks reflect only what tabSleep
            // does.
            ReflectionHelpers.setField(shadowOf(tab), "onPauseCalled", false);
            ReflectionHelpers.setField(shadowOf(tab), "onResumeCalled", false);
        }
        Main.hWebView.tabSleep();
        boolean[] paused = {false, true, false, false, false};
        for (int i = 0; i < 5; i++) {
            assertEquals("tab " + i, paused[i], shadowOf(normal.get(i)).wasOnPauseCalled());
            assertEquals("tab " + i, !paused[i], shadowOf(normal.get(i)).wasOnResumeCalled());
        }
        Main.hWebView.vidwv = null;

        // From an incognito tab only the incognito list is walked.
        ReflectionHelpers.setField(shadowOf(normal.get(2)), "onResumeCalled", false);
        // With an incognito tab current, only the incognito list is walked: that tab is resumed,
        // and the cleared flag on normal tab 2 stays false.
        Main.hWebView.wv = Main.hWebView.incognitos.get(0);
        Main.hWebView.tabSleep();
        assertTrue(shadowOf(Main.hWebView.wv).wasOnResumeCalled());
        assertFalse(shadowOf(normal.get(2)).wasOnResumeCalled());
    }

    @Test
    public void optionsActAndShowTheSwitchesThatAreOn() {
        Main main = StartTest.start("https://example.org/");
        // popout is stored before the dialog opens, so the dialog must read it on creation;
        // adcheck is expected set without any stored value, and deskcheck empty.
        Main.ePref.putString("popout", "TRUE").apply();
        Dialog dialog = options(main);
        Button popout = dialog.findViewById(R.id.popout);
        TypedValue lightest = new TypedValue();
        // An active switch draws its label in the theme's lightestText colour, resolved from the
        // attribute here.
        main.getTheme().resolveAttribute(R.attr.lightestText, lightest, true);
        assertEquals(lightest.data, popout.getCurrentTextColor());
        assertNotNull(((ImageView) dialog.findViewById(R.id.popoutcheck)).getDrawable());
        assertNotNull(((ImageView) dialog.findViewById(R.id.adcheck)).getDrawable());
        assertNull(((ImageView) dialog.findViewById(R.id.deskcheck)).getDrawable());

        // Each switch flips its stored "TRUE" or "FALSE"; the adblock change also reloads the
        // current tab exactly once.
        click(dialog.getWindow().getDecorView(), R.id.popout);
        assertEquals("FALSE", Main.sharedPref.getString("popout", ""));
        click(options(main).getWindow().getDecorView(), R.id.adblock);
        assertEquals("FALSE", Main.sharedPref.getString("adblock", ""));
        assertEquals(1, shadowOf(Main.hWebView.wv).getReloadInvocations());
        click(options(main).getWindow().getDecorView(), R.id.desktop);
        // Desktop mode sets a user agent containing X11.
        assertTrue(Main.hWebView.wv.getSettings().getUserAgentString().contains("X11"));
        // http.agent is set only around the click that turns desktop mode off; the tab's agent
        // must then equal WebSettings.getDefaultUserAgent.
        System.setProperty("http.agent", "Dalvik/2.1.0");
        click(options(main).getWindow().getDecorView(), R.id.desktop);
        System.clearProperty("http.agent");
        assertEquals(WebSettings.getDefaultUserAgent(main), Main.hWebView.wv.getSettings().getUserAgentString());
        // sethome stores the current URL as the homepage, and the later newTab opens on it.
        click(options(main).getWindow().getDecorView(), R.id.sethome);
        assertEquals("https://example.org/", Main.sharedPref.getString("homepage", ""));
        click(options(main).getWindow().getDecorView(), R.id.newIncognito);
        assertTrue(Main.hWebView.incognitos.contains(Main.hWebView.wv));
        // Startup tab, incognito tab and this new normal tab make three.
        click(options(main).getWindow().getDecorView(), R.id.newTab);
        assertEquals("https://example.org/", Main.hWebView.wv.getUrl());
        assertEquals(3, Main.hWebView.webViews.size());
        click(options(main).getWindow().getDecorView(), R.id.reload);
        // The reload count is 1 because it is read on the new tab, which has not been reloaded
        // before.
        assertEquals(1, shadowOf(Main.hWebView.wv).getReloadInvocations());
    }

    @Test
    public void theStarTogglesTheBookmarkAndBackAndNextFollowTheHistory() throws Exception {
        Main main = StartTest.start("https://example.org/");
        // Two history entries let the tab go back, so the back button shows back1.
        shadowOf(Main.hWebView.wv).pushEntryToHistory("https://example.org/");
        shadowOf(Main.hWebView.wv).pushEntryToHistory("https://example.org/next");
        Dialog dialog = options(main);
        click(dialog.getWindow().getDecorView(), R.id.favorite);
        // The bookmark is keyed by the current URL, and its icon is the favicon file name; for
        // example.org that is exampleorg.png.
        JSONObject bookmark = new JSONObject(Main.sharedPref.getString("bookmarks", "{}")).getJSONObject(Main.hWebView.wv.getUrl());
        assertEquals("exampleorg.png", bookmark.getString("icon"));
        assertEquals(R.drawable.favorite1, shadowOf(dialog.findViewById(R.id.favorite).getBackground()).getCreatedFromResId());
        // A second click on the star removes the bookmark, which leaves the empty JSON object
        // "{}".
        click(dialog.getWindow().getDecorView(), R.id.favorite);
        assertEquals("{}", Main.sharedPref.getString("bookmarks", ""));

        assertEquals(R.drawable.back1, shadowOf(dialog.findViewById(R.id.back).getBackground()).getCreatedFromResId());
        click(dialog.getWindow().getDecorView(), R.id.back);
        // Back calls goBack once; after it the next button shows next1.
        assertEquals(1, shadowOf(Main.hWebView.wv).getGoBackInvocations());
        assertEquals(R.drawable.next1, shadowOf(dialog.findViewById(R.id.next).getBackground()).getCreatedFromResId());
    }

    @Test
    public void bookmarksListWithFaviconsOpenOnATapAndGoOnASwipe() throws Exception {
        // Running AsyncTasks inline lets the row's favicon load finish inside the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Main main = StartTest.start("https://example.org/");
        // The 16×16 icon is saved first, so the bookmark's icon file exists when the row is bound.
        Main.hWebView.wv.getWebChromeClient().onReceivedIcon(Main.hWebView.wv, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        click(options(main).getWindow().getDecorView(), R.id.favorite);
        click(options(main).getWindow().getDecorView(), R.id.bookmarks);
        assertEquals(View.VISIBLE, main.findViewById(R.id.hbView).getVisibility());
        assertEquals("Bookmarks", ((TextView) main.findViewById(R.id.hbTitle)).getText().toString());
        RecyclerView.ViewHolder holder = row(main, R.id.hbList, 0);
        settle();
        assertEquals("https://example.org/", ((TextView) holder.itemView.findViewById(R.id.desc)).getText().toString());
        assertTrue(((ImageView) holder.itemView.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);

        holder.itemView.performClick();
        settle();
        // Tapping a bookmark opens it in a new tab, making two, and hides the list panel.
        assertEquals(2, Main.hWebView.webViews.size());
        assertEquals(View.GONE, main.findViewById(R.id.hbView).getVisibility());

        click(options(main).getWindow().getDecorView(), R.id.bookmarks);
        // Swiping the only row deletes the bookmark and shows a custom toast.
        swipe(OptionsDialog.itemTouchHelper, row(main, R.id.hbList, 0));
        assertEquals("{}", Main.sharedPref.getString("bookmarks", ""));
        assertTrue(ShadowToast.showedCustomToast("Deleted bookmark.", R.id.text));
    }

    @Test
    public void historyListsNewestFirstWithDateRowsBetweenDays() throws Exception {
        Main main = StartTest.start("https://example.org/");
        // One day is 86,400,000 ms. The four entries are two on the same day three days ago, one
        // second apart, one two days ago and one now.
        long day = 24 * 60 * 60 * 1000L;
        long now = System.currentTimeMillis();
        JSONObject history = new JSONObject();
        long[] times = {now - 3 * day, now - 3 * day + 1000, now - 2 * day, now};
        for (long time : times) {
            history.put(time + "", new JSONObject().put("title", "t" + time).put("url", "https://example.org/" + time).put("icon", "exampleorg.png"));
        }
        Main.ePref.putString("history", history.toString()).apply();
        // A finished page of a normal tab is recorded too; an incognito one is not.
        Main.hWebView.wv.getWebViewClient().onPageFinished(Main.hWebView.wv, "https://example.org/");
        Main.hWebView.createWebView("https://private.example/", true);
        Main.hWebView.wv.getWebViewClient().onPageFinished(Main.hWebView.wv, "https://private.example/");
        // The normal tab's finished page adds a fifth entry, while the incognito tab's page adds
        // none.
        assertEquals(5, new JSONObject(Main.sharedPref.getString("history", "{}")).length());

        click(options(main).getWindow().getDecorView(), R.id.history);
        // Newest first: rows 0 and 1 are today's, then a date row, times[2], a date row, times[1]
        // and times[0]. That is 5 entries plus 2 date rows, and no date row comes before the first
        // group.
        assertEquals(7, HBList.keyList.size());
        assertEquals("[DATE]", HBList.keyList.get(2));
        assertEquals(times[2] + "", HBList.keyList.get(3));
        assertEquals("[DATE]", HBList.keyList.get(4));
        assertEquals(times[0] + "", HBList.keyList.get(6));
        // A date row holds the formatted date of the group below it, here the day of times[2].
        assertEquals(new java.text.SimpleDateFormat("MMMM d, y").format(new java.util.Date(times[2])), HBList.info.get(2).getString("date"));

        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(OptionsDialog.itemTouchHelper, "mCallback");
        RecyclerView rv = main.findViewById(R.id.hbList);
        // Date rows return movement flags 0, so they cannot be swiped.
        assertEquals(0, callback.getMovementFlags(rv, row(main, R.id.hbList, 2)));
        // Swiping the times[2] row removes its millisecond key from the stored history.
        swipe(OptionsDialog.itemTouchHelper, row(main, R.id.hbList, 3));
        assertFalse(new JSONObject(Main.sharedPref.getString("history", "{}")).has(times[2] + ""));

        String newest = HBList.info.get(0).getString("url");
        row(main, R.id.hbList, 0).itemView.performClick();
        settle();
        // The normal tab, the incognito tab and the tab opened from the history row make three,
        // and the new tab shows the tapped row's URL.
        assertEquals(3, Main.hWebView.webViews.size());
        assertEquals(newest, Main.hWebView.wv.getUrl());
    }

    @Test
    public void settingsRowsAct() throws Exception {
        Main main = StartTest.start("https://example.org/");
        Main.ePref.putString("history", "{\"1\":{}}").apply();
        click(options(main).getWindow().getDecorView(), R.id.settings);
        // The settings list has six rows, and row 5 shows the build label.
        assertEquals("Build 1.0", ((TextView) row(main, R.id.hbList, 5).itemView.findViewById(R.id.title)).getText().toString());

        // Row 0 empties the stored history to "{}" and clears the tab's history.
        row(main, R.id.hbList, 0).itemView.performClick();
        settle();
        assertEquals("{}", Main.sharedPref.getString("history", ""));
        assertTrue(shadowOf(Main.hWebView.wv).wasClearHistoryCalled());

        CookieManager.getInstance().setCookie("https://example.org", "a=b");
        // Row 1 removes cookies and clears the tab's cache.
        row(main, R.id.hbList, 1).itemView.performClick();
        settle();
        assertNull(CookieManager.getInstance().getCookie("https://example.org"));
        assertTrue(shadowOf(Main.hWebView.wv).wasClearCacheCalled());

        // Row 3 opens the engine dialog with a check on the current engine; tapping the other
        // engine stores its query prefix.
        row(main, R.id.hbList, 3).itemView.performClick();
        Dialog engines = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) engines.findViewById(R.id.googlecheck)).getDrawable());
        assertNull(((ImageView) engines.findViewById(R.id.bingcheck)).getDrawable());
        engines.findViewById(R.id.bing).performClick();
        assertEquals("https://bing.com/search?q=", Main.sharedPref.getString("searchengine", ""));

        // Row 4 starts a chooser whose wrapped intent carries text containing the app version.
        row(main, R.id.hbList, 4).itemView.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.0"));

        // Row 2 starts Themes and sets the static themesLeave, which is reset afterwards so that
        // the set value does not carry beyond this test.
        row(main, R.id.hbList, 2).itemView.performClick();
        assertEquals(Themes.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Main.themesLeave);
        Main.themesLeave = false;
    }

    @Test
    public void backClosesAPanelThenGoesBackThenLeaves() {
        Main main = StartTest.start("https://example.org/");
        click(main, R.id.tabs);
        // Closing the only tab from the grid and pressing back hides the grid. Afterwards exactly
        // one tab exists and is visible, with a count of "1".
        swipe(TabsDialog.itemTouchHelper, row(main, R.id.tabsList, 0));
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.tabsView).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rootLayout).getVisibility());
        assertEquals(1, Main.hWebView.webViews.size());
        assertEquals(View.VISIBLE, Main.hWebView.wv.getVisibility());
        assertEquals("1", tabs(main));

        click(options(main).getWindow().getDecorView(), R.id.settings);
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.hbView).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rootLayout).getVisibility());

        // With a back entry, back calls goBack instead of finishing; once goBack has been used, a
        // second back finishes Main.
        shadowOf(Main.hWebView.wv).pushEntryToHistory("https://example.org/");
        shadowOf(Main.hWebView.wv).pushEntryToHistory("https://example.org/next");
        main.onBackPressed();
        assertEquals(1, shadowOf(Main.hWebView.wv).getGoBackInvocations());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
