package freedom.theanarch.org.freedom.Handlers;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import freedom.theanarch.org.freedom.Main;
import freedom.theanarch.org.freedom.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

/**
 * One per tab: the progress bar of the current tab, the favicon cache, the video hooks and the
 * windows that a page opens.
 */
public class webChromeClient extends WebChromeClient {

    /**
     * Sets the page global vidElement to the video being played and tells JSOUT when it plays or
     * pauses. Media events do not bubble, so they are caught on the way down.
     */
    private static final String VIDEO_SCRIPT = "document.addEventListener('play', function(e) {"
            + "if (e.target.tagName == 'VIDEO') { vidElement = e.target; JSOUT.videoToggle('true'); } }, true);"
            + "document.addEventListener('pause', function(e) {"
            + "if (e.target == window.vidElement) { JSOUT.videoToggle('false'); } }, true);";

    private WebView webView;

    public webChromeClient(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (newProgress == 100) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(VIDEO_SCRIPT, null);
            } else {
                webView.loadUrl("javascript:" + VIDEO_SCRIPT);
            }
        }
        if (webView == Main.hWebView.wv) {
            ProgressBar progressBar = Main.activity.findViewById(R.id.progressBar);
            if (progressBar == null) {
                progressBar = Main.viewOverlay.findViewById(R.id.progressBar);
            }
            progressBar.setProgress(newProgress);
            progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Saves the icon as "<cacheDir>/.Freedom/<host without punctuation>.png", the file the
     * bookmark, history and tab lists read.
     */
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        try {
            File folder = new File(Main.activity.getCacheDir(), ".Freedom");
            folder.mkdirs();
            String name = new URL(webView.getUrl()).getHost().replaceAll("[^a-zA-Z0-9\\d\\s:]", "") + ".png";
            FileOutputStream out = new FileOutputStream(new File(folder, name));
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A window the page opens becomes a new tab of the same mode. The tab is handed over before
     * anything is loaded in it, as the engine requires.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Main.hWebView.createWebView(null, Main.hWebView.incognitos.contains(webView));
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(Main.hWebView.wv);
        resultMsg.sendToTarget();
        return true;
    }
}
