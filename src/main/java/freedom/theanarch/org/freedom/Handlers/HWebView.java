/*
 * Creates and tracks the browser's tab web views, keeps normal and incognito tabs apart, and
 * decides which tabs keep running. createWebView builds and configures a NestedWebView and adds it
 * to the root layout. It then hides the previous tab, makes the new one current in wv, and calls
 * tabSleep. tabSleep pauses or resumes each tab using wv, vidwv (set from page script through
 * JSInterface) and the recents lists. Downloads started by any page pass to downloadFile, which
 * hands them to the system DownloadManager and shows a toast on completion.
 */
package freedom.theanarch.org.freedom.Handlers;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import freedom.theanarch.org.freedom.R;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import static freedom.theanarch.org.freedom.Handlers.Functions.makeToast;
import static freedom.theanarch.org.freedom.Main.activity;
import static freedom.theanarch.org.freedom.Main.downloadUrl;
import static freedom.theanarch.org.freedom.Main.viewOverlay;

public class HWebView {

    /**
     * Holds every tab, normal and incognito, appended at creation. Incognito tabs are also in
     * incognitos, so the normal tab count is the difference.
     */
    public ArrayList<WebView> webViews = new ArrayList<>();
    /**
     * Holds the mode of the most recently created tab and is overwritten on each createWebView
     * call.
     */
    public boolean incog;

    public ArrayList<WebView> incognitos = new ArrayList<>();
    /**
     * recents holds normal tabs and irecents holds incognito tabs, each appended at creation.
     * tabSleep treats the last three entries of each list as the recent ones.
     */
    public ArrayList<WebView> recents = new ArrayList<>();
    public ArrayList<WebView> irecents = new ArrayList<>();


    /**
     * Opens url in a new tab. The incognito flag decides which lists the tab joins, whether
     * cookies are accepted, and which icons the tab buttons show.
     */
    public void createWebView(String url, boolean incognito) {
        // Each view is looked up in the activity first and then in viewOverlay, for when it is not
        // part of the activity's current hierarchy.
        AppBarLayout appBarLayout = (AppBarLayout) activity.findViewById(R.id.appBar);
        if(appBarLayout == null) {
            appBarLayout = (AppBarLayout) viewOverlay.findViewById(R.id.appBar);
        }
        appBarLayout.setExpanded(true);
        SearchEditText search = (SearchEditText) activity.findViewById(R.id.search);
        if(search == null) {
            search = (SearchEditText) viewOverlay.findViewById(R.id.search);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Dismisses the soft keyboard left open by typing in the search field.
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

        final NestedWebView webView = new NestedWebView(activity);

        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        CoordinatorLayout layout = (CoordinatorLayout) activity.findViewById(R.id.rootLayout);
        if(layout == null) {
            layout = (CoordinatorLayout) viewOverlay.findViewById(R.id.rootLayout);
        }
        layout.addView(webView);
        // The params are read back only after addView because CoordinatorLayout swaps the plain
        // ViewGroup params for its own type when the child is added. Before that the cast would
        // fail.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) webView.getLayoutParams();
        // ScrollingViewBehavior places the page below the app bar and lets page scrolling collapse
        // and expand it.
        params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        webView.setLayoutParams(params);

        Button tabs = (Button) activity.findViewById(R.id.tabs);
        if(tabs == null) {
            tabs = (Button) viewOverlay.findViewById(R.id.tabs);
        }
        Button tabsPage = (Button) activity.findViewById(R.id.tabsPage);
        if(tabsPage == null) {
            tabsPage = (Button) viewOverlay.findViewById(R.id.tabsPage);
        }
        Button incognitoPage = (Button) activity.findViewById(R.id.incognitoPage);
        if(incognitoPage == null) {
            incognitoPage = (Button) viewOverlay.findViewById(R.id.incognitoPage);
        }
        incog = incognito;
        if(incognito) {
            incognitos.add(webView);
            irecents.add(webView);
            // CookieManager is a process-wide singleton, so this changes cookie acceptance for
            // every tab until the next normal tab is created.
            CookieManager.getInstance().setAcceptCookie(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setAppCacheEnabled(false);
            webView.clearHistory();
            webView.clearCache(true);
            webView.clearFormData();
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setSaveFormData(false);
            // The count is taken after the add above, so it includes the new tab: the second
            // incognito tab shows 2.
            tabs.setText(incognitos.size() + "");
            tabsPage.setBackgroundResource(R.drawable.tabs_icon);
            incognitoPage.setBackgroundResource(R.drawable.incognito_icon1);
        } else {
            recents.add(webView);
            CookieManager.getInstance().setAcceptCookie(true);
            // webViews does not hold the new tab yet, so the +1 counts it. With 3 tabs, 1 of them
            // incognito, a new normal tab shows 3-1+1 = 3.
            tabs.setText((webViews.size() - incognitos.size() + 1) + "");
            tabsPage.setBackgroundResource(R.drawable.tabs_icon1);
            incognitoPage.setBackgroundResource(R.drawable.incognito_icon);
        }


        activity.registerForContextMenu(webView);
        webView.setWebViewClient(new webViewClient());
        webView.setWebChromeClient(new webChromeClient(webView));
        // Exposes JSInterface to page script as JSOUT; its videoToggle records this tab as vidwv.
        webView.addJavascriptInterface(new JSInterface(webView), "JSOUT");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowFileAccess(true);
        // Local file access stays on, but file: pages may not read other files or other origins.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows supported, window.open and target=_blank requests go to the chrome
        // client's onCreateWindow instead of loading in this view.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setGeolocationEnabled(true);
        // Keeps a drawing cache so LoadTabImage can take the tab thumbnail from getDrawingCache.
        webView.setDrawingCacheEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.loadUrl(url);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                downloadFile(url);
            }
        });
        webViews.add(webView);
        // Only the current tab stays visible. The previous one is hidden, not removed, and stays
        // in every list.
        if(wv != null) wv.setVisibility(View.GONE);
        wv = webView;

        // Runs after wv is updated, so the new tab counts as current.
        tabSleep();
    }

    /**
     * wv is the tab on screen. vidwv is the tab whose page last called JSOUT.videoToggle; tabSleep
     * keeps it running and AudioStreamReader pauses its video.
     */
    public WebView wv;
    public WebView vidwv;

    // Keeps the current tab, the playing video tab and the three most recent tabs running; pauses the rest.
    public void tabSleep() {

            // Only the set that the current tab belongs to is processed. While an incognito tab is
            // current, normal tabs keep whatever state they had.
            if(incognitos.contains(wv)) {
                for(WebView incognito : incognitos) {
                    if(incognito == wv || incognito == vidwv) {
                        incognito.onResume();
                    } else {
                        // Positions below size-3 are older than the last three. With 5 entries,
                        // indices 0 and 1 are paused and indices 2 to 4 are resumed.
                        if(irecents.indexOf(incognito) < irecents.size() - 3) {
                            incognito.onPause();
                        }
                        else {
                            incognito.onResume();
                        }
                    }
                }
            } else {
                // webViews also holds incognito tabs, which are absent from recents (index -1).
                // They are paused once recents has more than 2 entries and resumed otherwise.
                for (WebView webview : webViews) {
                    if (webview != wv && webview != vidwv) {
                        if (recents.indexOf(webview) < recents.size() - 3) {
                            webview.onPause();
                        } else {
                            webview.onResume();
                        }
                    } else {
                        webview.onResume();
                    }
                }

        }
    }

    /**
     * Starts a system download of url into the public Downloads folder, or asks for storage
     * permission first when it is missing.
     */
    public void downloadFile(String url) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Without permission nothing is enqueued on this call. The URL is kept in downloadUrl,
            // and both storage permissions are requested with request code 1.
            downloadUrl = url;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        } else {
            String filename = "";
            try {
                // Creates the Downloads folder if it is absent, because the destination set below
                // points there.
                File folder = new File(Environment.getExternalStorageDirectory() + "/Download");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                DownloadManager mgr = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri downloadUri = Uri.parse(url);
                // The Request constructor accepts only http and https URIs and throws
                // IllegalArgumentException for any other scheme, which the catch turns into the
                // failure toast.
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                filename = new URL(url).getFile();
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(filename.substring(filename.lastIndexOf('/') + 1))
                        .setDescription("Download from Freedom.")
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename.substring(filename.lastIndexOf('/') + 1));

                final long downloadID = mgr.enqueue(request);
                // A separate receiver is registered for each download. It compares the download
                // ID, so only this download's completion shows the toast, and then unregisters.
                BroadcastReceiver onComplete = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctxt, Intent intent) {
                        // -1 is the fallback when the broadcast carries no download ID.
                        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if (downloadID == id) {
                            makeToast("Download Completed");
                            ctxt.unregisterReceiver(this);
                        }
                    }
                };

                activity.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            } catch (Exception e) {
                e.printStackTrace();
                makeToast("Download Failed");
            }
        }
    }
}
