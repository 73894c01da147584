/*
 * Calls the tab's WebViewClient.shouldInterceptRequest directly. A non-null response means the
 * load was answered by the client, and null means it goes to the network. The tests check which
 * hosts are blocked, and that turning ad blocking off in the options dialog or in the "adblock"
 * preference lets ads through.
 */
package freedom.theanarch.org.freedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Ad blocking in the tabs' webViewClient. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {

    /**
     * A minimal request for the WebResourceRequest overload. Only getUrl depends on the argument;
     * the rest are fixed as a subframe GET without a gesture.
     */
    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void anAdRequestGetsAnEmptyAnswerUntilTheSwitchIsOff() throws Exception {
        Main main = StartTest.start("https://example.org/");
        WebView wv = Main.hWebView.wv;
        WebResourceResponse blocked = wv.getWebViewClient().shouldInterceptRequest(wv, request("https://securepubads.doubleclick.net/tag/js/gpt.js"));
        assertNotNull(blocked);
        // A read of -1 means the block answer has an empty body.
        assertEquals(-1, blocked.getData().read());

        // Opens the options dialog, then taps its ad-block switch in the latest dialog shown.
        PanelsTest.click(main, R.id.options);
        PanelsTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.adblock);
        assertNull(wv.getWebViewClient().shouldInterceptRequest(wv, request("https://securepubads.doubleclick.net/tag/js/gpt.js")));
    }

    @Test
    public void listedHostsAndTheirSubdomainsAreBlockedAndOthersPass() {
        StartTest.start("https://example.org/");
        WebViewClient client = Main.hWebView.wv.getWebViewClient();
        WebView wv = Main.hWebView.wv;
        // A listed host and any subdomain of it match. A longer name that merely ends with it, and
        // a host that only starts with it as a label, do not.
        assertNotNull(client.shouldInterceptRequest(wv, "https://taboola.com/libtrc/loader.js"));
        assertNotNull(client.shouldInterceptRequest(wv, "http://cdn.a.taboola.com/x"));
        assertNull(client.shouldInterceptRequest(wv, "https://nottaboola.com/x"));
        assertNull(client.shouldInterceptRequest(wv, "https://taboola.com.example.org/x"));
        assertNull(client.shouldInterceptRequest(wv, "https://example.org/app.js"));
        // The app's "search:" page also comes back as a response, here with the ad blocker still
        // on.
        assertNotNull(client.shouldInterceptRequest(wv, "search:"));
        // The change takes effect on the very next call, without restarting the tab.
        Main.ePref.putString("adblock", "FALSE").apply();
        assertNull(client.shouldInterceptRequest(wv, "https://taboola.com/libtrc/loader.js"));
    }
}
