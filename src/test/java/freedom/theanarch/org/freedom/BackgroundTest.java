/*
 * Tests what Main.onStop and onStart do together with OverlayService. With pop-out on and a video
 * playing, only the video's tab moves into the overlay. Otherwise the whole page layer moves
 * there, and coming back restores it. Leaving for Themes, or without overlay permission, starts no
 * service. Unplugging headphones pauses the video. The static helpers play the host's part: they
 * run the script hooks and the service lifecycle by hand.
 */
package freedom.theanarch.org.freedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.webkit.WebView;

import freedom.theanarch.org.freedom.Handlers.JSInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** Video pop-out, pages in the background and headphones. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @After
    public void stopVideo() {
        // playing is static and outlives each test, so it is reset for the next one.
        JSInterface.playing = false;
    }

    /** A loaded page gets the video hooks; the page then reports its video playing. */
    static WebView playVideo() {
        WebView wv = Main.hWebView.wv;
        // Progress 100 makes the chrome client inject the video script.
        wv.getWebChromeClient().onProgressChanged(wv, 100);
        String script = shadowOf(wv).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("vidElement = e.target; JSOUT.videoToggle('true')"));
        ((JSInterface) shadowOf(wv).getJavascriptInterface("JSOUT")).videoToggle("true");
        return wv;
    }

    /** Leaves Main as the home key does; the host then runs the service Main started. */
    static ServiceController<OverlayService> leave(ActivityController<Main> controller) {
        // onStop starts OverlayService only when the app may draw overlays and is not leaving for
        // Themes.
        controller.pause().stop();
        Intent started = shadowOf(controller.get()).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the started service but does not run it, so it is built from that
        // intent.
        return Robolectric.buildService(OverlayService.class, started).create();
    }

    static void comeBack(ActivityController<Main> controller, ServiceController<OverlayService> service) {
        // onStart stops the service; destroying it here runs the teardown that puts views back.
        controller.restart().resume();
        assertEquals(OverlayService.class.getName(), shadowOf(controller.get()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void withPopOutOnAPlayingVideoFloatsAndComesBack() {
        // Main checks Settings.canDrawOverlays on Android M and later.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main.ePref.putString("popout", "TRUE").apply();
        WebView video = playVideo();
        View rootLayout = controller.get().findViewById(R.id.rootLayout);

        ServiceController<OverlayService> service = leave(controller);
        // appLeave is true, so the service took the pop-out path.
        assertTrue(Main.appLeave);
        assertSame(Main.viewOverlay.findViewById(R.id.rootOverlay), video.getParent());
        // The page is told to move the video element to the document body for the floating window.
        assertTrue(shadowOf(video).getLastEvaluatedJavascript().contains("document.body.appendChild(vidElement)"));

        comeBack(controller, service);
        assertSame(rootLayout, video.getParent());
        // Coming back runs the reverse script, which returns the element to its saved parent.
        assertTrue(shadowOf(video).getLastEvaluatedJavascript().contains("vidParent.appendChild(vidElement)"));
        assertEquals(View.VISIBLE, video.getVisibility());
    }

    @Test
    public void leavingOtherwiseMovesThePageLayerIntoTheOverlayAndBack() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        playVideo();
        View rootLayout = controller.get().findViewById(R.id.rootLayout);

        ServiceController<OverlayService> service = leave(controller);
        // Pop-out is not on, so appLeave is false even with a video playing.
        assertFalse(Main.appLeave);
        // The activity no longer finds rootLayout, because it now sits in the overlay.
        assertNull(controller.get().findViewById(R.id.rootLayout));
        assertSame(Main.viewOverlay.findViewById(R.id.rootOverlay), rootLayout.getParent());

        comeBack(controller, service);
        assertSame(controller.get().findViewById(R.id.drawerLayout), rootLayout.getParent());

        // Not for Themes, and not where the app may not draw overlays.
        Main.themesLeave = true;
        // Leaving for Themes starts no service.
        controller.pause().stop();
        Main.themesLeave = false;
        controller.restart().resume();
        ShadowSettings.setCanDrawOverlays(false);
        controller.pause().stop();
        // Without overlay permission onStop also starts nothing.
        assertNull(shadowOf(controller.get()).getNextStartedService());
    }

    @Test
    public void unpluggingHeadphonesPausesThePageVideo() {
        Main main = StartTest.start("https://example.org/");
        WebView video = playVideo();
        // The becoming-noisy broadcast is what the system sends when headphones are unplugged.
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        PanelsTest.settle();
        // The page is told to pause its video, and the playing flag clears.
        assertEquals("vidElement.pause();", shadowOf(video).getLastEvaluatedJavascript());
        assertFalse(JSInterface.playing);
    }
}
