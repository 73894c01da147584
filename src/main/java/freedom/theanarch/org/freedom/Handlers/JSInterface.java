/*
 * Receives video play state from page script: each tab gets its own instance, and a call stores
 * the state in a static flag shared by all tabs and marks that tab as the video tab.
 */
package freedom.theanarch.org.freedom.Handlers;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import freedom.theanarch.org.freedom.Main;

public class JSInterface {
    private WebView vidwv;
    public static boolean playing;

    public JSInterface(WebView vidwv) {
        this.vidwv = vidwv;
    }

    @JavascriptInterface
    public void videoToggle(String play) {
        // Only "true", in any letter case, gives true.
        playing = Boolean.parseBoolean(play);
        Main.hWebView.vidwv = vidwv;
    }
}
