/*
 * Checks how links reach other apps and come in from them, and how downloads and the long-press
 * menu behave, all under Robolectric. An outside browsable VIEW link resolves to VideoHandler,
 * which finishes and passes an intent on to the running Main, and Main opens it as a tab.
 * Downloads first ask for storage permission with request code 1 and reach the shadow
 * DownloadManager only after a grant. The WebViewClient's shouldOverrideUrlLoading sends tel:,
 * market: and intent: links out of the app. Every test starts Main through StartTest.start and
 * reads the static Main.hWebView, so the tab state is reached through statics.
 */
package freedom.theanarch.org.freedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Links from and to other apps, downloads and the context menu. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * Both storage permissions, in the same order as the two-element grant arrays passed to
     * onRequestPermissionsResult below.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void aLinkFromAnotherAppOpensInANewTabOfTheRunningMain() {
        // setup() takes Main through create, start and resume, so this is the running instance
        // that later receives the forwarded intent.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://video.example/clip")).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity reads the manifest filters Robolectric loaded, so a browsable https VIEW
        // must match VideoHandler and not Main.
        assertEquals(VideoHandler.class.getName(), controller.get().getPackageManager().resolveActivity(view, 0).activityInfo.name);

        VideoHandler handler = Robolectric.buildActivity(VideoHandler.class, view).setup().get();
        assertTrue(handler.isFinishing());
        // getNextStartedActivity pops the intent VideoHandler started before finishing, and
        // newIntent hands it to the existing Main, so no second Main is built.
        controller.newIntent(shadowOf(handler).getNextStartedActivity());
        // The startup tab plus the tab opened for the link gives two, and the new one becomes
        // current.
        assertEquals(2, Main.hWebView.webViews.size());
        assertEquals("https://video.example/clip", Main.hWebView.wv.getUrl());
    }

    @Test
    public void aDownloadAsksForStorageThenIsEnqueuedAndItsEndShowsAToast() {
        Main main = StartTest.start("https://example.org/");
        // The arguments are URL, user agent, content disposition, MIME type and length 10; with no
        // permission yet, only the request with code 1 is expected and nothing is enqueued.
        shadowOf(Main.hWebView.wv).getDownloadListener().onDownloadStart("https://files.example/a/b.zip", "", "", "application/zip", 10);
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // The grant makes later permission checks pass, and the manual result call replays the
        // system's answer for code 1, which enqueues the pending URL.
        shadowOf(main.getApplication()).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("b.zip", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Download/b.zip"));

        // The completion broadcast carries id 0L, and settle runs the looper long enough for the
        // receiver's toast to be posted.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        PanelsTest.settle();
        // showedCustomToast looks for the text in the view R.id.text, so the toast must use a
        // custom layout.
        assertTrue(ShadowToast.showedCustomToast("Download Completed", R.id.text));
    }

    @Test
    public void aRefusedPermissionStartsNoDownload() {
        Main main = StartTest.start("https://example.org/");
        // downloadFile is called directly, bypassing the listener; with both permissions denied
        // the request count must stay 0.
        Main.hWebView.downloadFile("https://files.example/c.zip");
        main.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(0, shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /** An app that takes market: links, as a store does. */
    static void installStore(Main main) {
        // CATEGORY_DEFAULT is added because implicit startActivity intents only resolve to filters
        // that carry it.
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        // The component must be known to the shadow package manager before a filter can be
        // attached to it.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(new ComponentName("store.example", "store.example.Store"));
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(new ComponentName("store.example", "store.example.Store"), market);
    }

    @Test
    public void telAndMarketLinksGoToOtherApps() {
        Main main = StartTest.start("https://example.org/");
        WebView wv = Main.hWebView.wv;
        // true means the app handled the link itself; the tel: number must come back as an
        // ACTION_DIAL intent with the same data.
        assertTrue(wv.getWebViewClient().shouldOverrideUrlLoading(wv, "tel:5550100"));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        // The store is installed first so the market: intent resolves; the https link then returns
        // false and the WebView loads it itself.
        installStore(main);
        assertTrue(wv.getWebViewClient().shouldOverrideUrlLoading(wv, "market://details?id=app.example"));
        assertEquals("market://details?id=app.example", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(wv.getWebViewClient().shouldOverrideUrlLoading(wv, "https://example.org/next"));
    }

    @Test
    public void anIntentLinkOpensItsAppAloneOrElseItsFallback() {
        Main main = StartTest.start("https://example.org/");
        WebView wv = Main.hWebView.wv;
        String link = "intent://scan/#Intent;scheme=zxing;package=app.example;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end";
        installStore(main);
        // With no app for the zxing scheme, both happen: the decoded fallback URL loads in the tab
        // and a market details link for the intent's package is started.
        assertTrue(wv.getWebViewClient().shouldOverrideUrlLoading(wv, link));
        assertEquals("https://fallback.example/", wv.getUrl());
        assertEquals("market://details?id=app.example", shadowOf(main).getNextStartedActivity().getDataString());

        // This filter registers an app for zxing with both DEFAULT and BROWSABLE, so the intent
        // link can now resolve to it.
        IntentFilter scan = new IntentFilter(Intent.ACTION_VIEW);
        scan.addDataScheme("zxing");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        scan.addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(new ComponentName("app.example", "app.example.Scan"));
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(new ComponentName("app.example", "app.example.Scan"), scan);
        // The tab is put back on a normal page, so the final URL check shows that the fallback was
        // not loaded this time.
        wv.loadUrl("https://example.org/");
        assertTrue(wv.getWebViewClient().shouldOverrideUrlLoading(wv, link));
        // Only the zxing intent is started, with no store intent after it, and the page stays
        // where it was.
        assertEquals("zxing://scan/", shadowOf(main).getNextStartedActivity().getDataString());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("https://example.org/", wv.getUrl());
    }

    @Test
    public void theContextMenuOpensALinkInANewTabAndDownloadsAnImage() {
        Main main = StartTest.start("https://example.org/");
        WebView page = Main.hWebView.wv;
        // The shadow hit-test result tells the context menu which kind of target was long-pressed;
        // for an anchor, item 1 opens the link in a new incognito tab.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.example/"));
        assertTrue(page.showContextMenu());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("https://link.example/", Main.hWebView.wv.getUrl());
        assertTrue(Main.hWebView.incognitos.contains(Main.hWebView.wv));

        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://img.example/p.png"));
        page.showContextMenu();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // An image target gives a one-item menu, and that item stores the image URL in
        // Main.downloadUrl.
        assertEquals(1, shadowOf(menu).getAdapter().getCount());
        shadowOf(menu).clickOnItem(0);
        assertEquals("https://img.example/p.png", Main.downloadUrl);
    }
}
