/*
 * Pauses page video when the system reports that audio is about to become noisy, such as when
 * headphones are unplugged. The pause goes to the tab stored in Main.hWebView.vidwv, and
 * JSInterface.playing is cleared.
 */
package freedom.theanarch.org.freedom.Handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import freedom.theanarch.org.freedom.Main;

public class AudioStreamReader extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            // vidwv stays null until some page has called JSOUT.videoToggle, so before that
            // nothing happens.
            if(Main.hWebView.vidwv != null) {
                // evaluateJavascript exists from KitKat on; older versions run the same script by
                // loading a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Main.hWebView.vidwv.evaluateJavascript("vidElement.pause();", null);
                    JSInterface.playing = false;
                } else {
                    Main.hWebView.vidwv.loadUrl("javascript:vidElement.pause();");
                    JSInterface.playing = false;
                }
            }

        }
    }
}
