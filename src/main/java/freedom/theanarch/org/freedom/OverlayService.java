/*
 * Moves part of the app's UI into a floating system overlay window while the service runs, and
 * puts it back when the service is destroyed. onCreate acts only when drawerLayout and rootLayout
 * have both been set. If the "popout" preference is "TRUE", JSInterface reports playback and a
 * video web view exists, that view goes into a small draggable window. Otherwise rootLayout is
 * detached from drawerLayout and hosted in a zero-height, full-width overlay. Both paths keep the
 * inflated overlay in Main.viewOverlay. onDestroy removes that overlay and reverses one of the
 * moves, chosen by Main.appLeave. The popout page script saves the video's state in page globals,
 * and the restore script depends on them.
 */
package freedom.theanarch.org.freedom;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import freedom.theanarch.org.freedom.Handlers.JSInterface;

public class OverlayService extends Service {
    /**
     * Set outside this class. onCreate does nothing unless both this and rootLayout are non-null,
     * and the non-popout path moves rootLayout between this drawer and the overlay.
     */
    public static DrawerLayout drawerLayout;
    public static CoordinatorLayout rootLayout;
    private WindowManager windowManager;
    /**
     * Holds the video web view moved into the overlay in popout mode. It stays null in the other
     * mode, and onDestroy uses that null to skip the video restore.
     */
    private WebView ovidwv;
    private IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Lets a client bound in the same process get this service instance directly.
     */
    public class LocalBinder extends Binder {
        public OverlayService getService() {
            return OverlayService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(drawerLayout != null && rootLayout != null) {
            SharedPreferences sharedPref = getSharedPreferences("Freedom", Context.MODE_PRIVATE);
            String popout = sharedPref.getString("popout", "");
            // Without the preference, the default "" fails this check, so the full-layout path
            // runs instead.
            if (popout.equals("TRUE") && JSInterface.playing && Main.hWebView.vidwv != null) {
                // This is the same object as Main.hWebView.vidwv, so any change here also affects
                // that view.
                ovidwv = Main.hWebView.vidwv;
                // Pull the playing video out of the page and pin it over the whole web view
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The script relies on the page defining vidElement. It keeps the old style
                    // and parent in the page globals vidStyle and vidParent for onDestroy's
                    // restore script. evaluateJavascript needs KitKat, so older versions run the
                    // same text as a javascript: URL.
                    ovidwv.evaluateJavascript("var vidStyle = vidElement.getAttribute('style');" +
                            "vidElement.setAttribute('style', 'display: block; visibility: visible; object-fit: cover; z-index: 9999; position: fixed; top: 0px; left: 0px; margin: 0px; padding: 0px; border: none; width: auto; min-width: 100vw; max-width: none; height: auto; min-height: 100vh; max-height: 100vh; background-color: #000000');" +
                            "var vidParent = vidElement.parentElement;" +
                            "document.body.appendChild(vidElement);" +
                            "vidElement.play();" +
                            "vidElement.setAttribute('controlsList', 'nofullscreen');", null);
                } else {
                    ovidwv.loadUrl("javascript:" +
                            "var vidStyle = vidElement.getAttribute('style');" +
                            "vidElement.setAttribute('style', 'display: block; visibility: visible; object-fit: cover; z-index: 9999; position: fixed; top: 0px; left: 0px; margin: 0px; padding: 0px; border: none; width: auto; min-width: 100vw; max-width: none; height: auto; min-height: 100vh; max-height: 100vh; background-color: #000000');" +
                            "var vidParent = vidElement.parentElement;" +
                            "document.body.appendChild(vidElement);" +
                            "vidElement.play();" +
                            "vidElement.setAttribute('controlsList', 'nofullscreen');");
                }
                WindowManager.LayoutParams params;
                // TYPE_SYSTEM_ALERT is used below Android O; from O on, overlay windows must use
                // TYPE_APPLICATION_OVERLAY.
                int overlay = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    overlay = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                // Because the window is neither focusable nor touch-modal, touches outside the
                // small window and key input still reach what lies beneath it.
                int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
                // Landscape sizes from the display height and other orientations from the width.
                // Width is side/4*3 and height is side/28*12, with the integer division done
                // first. For a 1080 side that gives 810 by 456, where exact division would give
                // 462.
                switch (this.getResources().getConfiguration().orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        params = new WindowManager.LayoutParams(
                                Main.activity.getWindowManager().getDefaultDisplay().getHeight() / 4 * 3,
                                Main.activity.getWindowManager().getDefaultDisplay().getHeight() / 28 * 12, overlay, flags, PixelFormat.TRANSLUCENT
                        );
                        break;
                    default:
                        params = new WindowManager.LayoutParams(
                                Main.activity.getWindowManager().getDefaultDisplay().getWidth() / 4 * 3,
                                Main.activity.getWindowManager().getDefaultDisplay().getWidth() / 28 * 12, overlay, flags, PixelFormat.TRANSLUCENT
                        );
                }

                // The window starts at the top-left corner, and the drag listener below moves it
                // from there by changing x and y.
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.x = 0;
                params.y = 0;

                this.windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
                Main.viewOverlay = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_overlay, null);
                RelativeLayout parent = (RelativeLayout)Main.viewOverlay.findViewById(R.id.rootOverlay);
                parent.addView(ovidwv);
                this.windowManager.addView(Main.viewOverlay, params);
                // On ACTION_DOWN the listener records the offset between the window position and
                // the finger's raw position. Each ACTION_MOVE adds that offset back, so the window
                // follows the finger without jumping: x=0 with rawX=200 gives downX=-200, and
                // moving to rawX=260 sets x=60. Only moves are consumed; other events go on to the
                // web view.
                ovidwv.setOnTouchListener(new View.OnTouchListener() {
                    int downX;
                    int downY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            downX = params.x - (int) event.getRawX();
                            downY = params.y - (int) event.getRawY();
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            params.x = (int) event.getRawX() + downX;
                            params.y = (int) event.getRawY() + downY;
                            windowManager.updateViewLayout(Main.viewOverlay, params);
                            return true;
                        }
                        return false;
                    }
                });
                // A video view separate from the main web view is made visible here; if it is the
                // main view, its visibility is left alone.
                if (ovidwv != Main.hWebView.wv) {
                    ovidwv.setVisibility(View.VISIBLE);
                }
                final ImageButton backtoapp = (ImageButton)Main.viewOverlay.findViewById(R.id.backtoapp);
                // This keeps the button above the web view that was just added to the same parent.
                backtoapp.bringToFront();
                backtoapp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent notificationIntent = new Intent(getApplicationContext(), Main.class);
                            // Returns to Main by sending a PendingIntent. Any failure is only
                            // printed.
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
                            pendingIntent.send();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                WindowManager.LayoutParams params;
                int overlay = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    overlay = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                // The window is full width and anchored at the top. The height is then forced to
                // 0, which replaces the WRAP_CONTENT passed in.
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, overlay,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT
                );
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                params.height = 0;
                this.windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
                Main.viewOverlay = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_overlay, null);
                RelativeLayout parent = (RelativeLayout)Main.viewOverlay.findViewById(R.id.rootOverlay);
                // rootLayout must leave drawerLayout before it can join the overlay; the
                // non-appLeave branch of onDestroy reverses these two steps.
                OverlayService.drawerLayout.removeView(OverlayService.rootLayout);
                parent.addView(OverlayService.rootLayout);
                this.windowManager.addView(Main.viewOverlay, params);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // windowManager is non-null only between onCreate adding an overlay and its removal.
        // Nulling it after each removeView prevents a second removal.
        if(this.windowManager != null) {
            if(drawerLayout != null && rootLayout != null) {
                if (Main.appLeave) {
                    if (ovidwv != null) {
                        // Put the video back where it was in the page
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // This uses the vidStyle and vidParent globals saved by the popout
                            // script, so it must run on the same page. The video is played again
                            // only if it was not paused before moving back.
                            ovidwv.evaluateJavascript("vidElement.setAttribute('style', vidStyle);" +
                                    "var vidToggle = vidElement.paused;" +
                                    "vidParent.appendChild(vidElement);" +
                                    "if(!vidToggle){ vidElement.play(); }" +
                                    "vidElement.setAttribute('controlsList', '');", null);
                        } else {
                            ovidwv.loadUrl("javascript:" +
                                    "vidElement.setAttribute('style', vidStyle);" +
                                    "var vidToggle = vidElement.paused;" +
                                    "vidParent.appendChild(vidElement);" +
                                    "if(!vidToggle){ vidElement.play(); }" +
                                    "vidElement.setAttribute('controlsList', '');");
                        }
                        RelativeLayout parent = ((RelativeLayout) Main.viewOverlay.findViewById(R.id.rootOverlay));
                        // The video view goes back into rootLayout and gets a
                        // ScrollingViewBehavior again. The cast relies on the CoordinatorLayout
                        // having given the view CoordinatorLayout params.
                        parent.removeView(Main.hWebView.vidwv);
                        rootLayout.addView(Main.hWebView.vidwv);
                        CoordinatorLayout.LayoutParams param = (CoordinatorLayout.LayoutParams)ovidwv.getLayoutParams();
                        param.setBehavior(new AppBarLayout.ScrollingViewBehavior());
                        ovidwv.setLayoutParams(param);
                        // Drops the drag listener so that touches return to normal page handling.
                        ovidwv.setOnTouchListener(null);
                        if (ovidwv != Main.hWebView.wv) {
                            ovidwv.setVisibility(View.GONE);
                        }
                    }
                    this.windowManager.removeView(Main.viewOverlay);
                    this.windowManager = null;
                    if (ovidwv != null) {
                        ovidwv.setVisibility(View.GONE);
                    }
                    // This runs last, so the main web view ends up visible even when it is the
                    // same object hidden just above.
                    Main.hWebView.wv.setVisibility(View.VISIBLE);
                } else {
                    RelativeLayout parent = (RelativeLayout) Main.viewOverlay.findViewById(R.id.rootOverlay);
                    parent.removeView(OverlayService.rootLayout);
                    OverlayService.drawerLayout.addView(OverlayService.rootLayout);
                    this.windowManager.removeView(Main.viewOverlay);
                    this.windowManager = null;
                }
            } else {
                // Reached only if the static layouts were cleared after onCreate showed the
                // overlay. The overlay is removed, and Main is finished and started again.
                this.windowManager.removeView(Main.viewOverlay);
                this.windowManager = null;
                Main.activity.finish();
                Intent main = new Intent(Main.activity, Main.class);
                startActivity(main);
            }
        }
    }
}
