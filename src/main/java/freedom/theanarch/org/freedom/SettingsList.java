/*
 * Adapter for a settings list whose rows pair a label from info with an icon resource from icons
 * at the same index. The row count comes from info, so icons must be at least as long. Taps are
 * dispatched by position, not by label: 0 clears history, 1 clears cache and cookies, 2 opens
 * Themes, 3 shows a search engine picker and 4 opens an email chooser with device details. Other
 * positions do nothing. State is shared through Main's web view list, its sharedPref reader and
 * its ePref editor.
 */
package freedom.theanarch.org.freedom;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import freedom.theanarch.org.freedom.Handlers.Functions;

import java.util.ArrayList;

public class SettingsList extends RecyclerView.Adapter<SettingsList.ViewHolder> {
    private ArrayList<String> info;
    private ArrayList<Integer> icons;

    public SettingsList(ArrayList<String> info, ArrayList<Integer> icons) {
        super();
        this.info = info;
        this.icons = icons;
    }

    @Override
    public SettingsList.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(Main.activity).inflate(R.layout.settings_list, parent, false);
        return new SettingsList.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SettingsList.ViewHolder viewHolder, final int position) {
        viewHolder.title.setText(this.info.get(position));
        viewHolder.icon.setImageResource(this.icons.get(position));

        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branches are fixed by position, so the order of entries in info and icons
                // must match them.
                if(position == 0) {
                    // WebView methods must run on the UI thread, so the loop is posted with
                    // runOnUiThread.
                    Main.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (WebView webView : Main.hWebView.webViews) {
                                webView.clearHistory();
                            }
                        }
                    });
                    // Stored history is reset to an empty JSON object string rather than removed.
                    Main.ePref.putString("history", "{}");
                    Main.ePref.apply();
                    Functions.makeToast("Cleared History.");
                } else if(position == 1) {
                    Main.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (WebView webView : Main.hWebView.webViews) {
                                webView.clearCache(true);
                            }
                        }
                    });
                    // From API level 22 the newer cookie calls are used. Older versions clear
                    // cookies inside a CookieSyncManager sync instead.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1){
                        CookieManager.getInstance().removeAllCookies(null);
                        CookieManager.getInstance().flush();
                    } else {
                        CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(Main.activity);
                        cookieSyncMngr.startSync();
                        CookieManager cookieManager=CookieManager.getInstance();
                        cookieManager.removeAllCookie();
                        cookieManager.removeSessionCookie();
                        cookieSyncMngr.stopSync();
                        cookieSyncMngr.sync();
                    }
                    Functions.makeToast("Cleared Cache");
                } else if(position == 2) {
                    Main.themesLeave = true;
                    Intent themes = new Intent(Main.activity, Themes.class);
                    Main.activity.startActivity(themes);
                    // This must follow startActivity so that the animations apply to that
                    // transition.
                    Main.activity.overridePendingTransition(R.anim.top_to_bottom, R.anim.nill);
                } else if(position == 3) {
                    // The picker marks the stored engine by giving its button the theme's
                    // lightestText color and its check image. The stored value defaults to the
                    // first prefix, so with no preference that row is marked.
                    final Dialog d = new Dialog(Main.activity);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                    d.setContentView(R.layout.activity_sengine);
                    WindowManager.LayoutParams lp = d.getWindow().getAttributes();
                    d.getWindow().setAttributes(lp);
                    // One TypedValue is reused by every resolveAttribute call below.
                    TypedValue typedValue = new TypedValue();

                    final Button google = (Button) d.findViewById(R.id.google);
                    final ImageView googleCheck = (ImageView) d.findViewById(R.id.googlecheck);
                    String sengine = Main.sharedPref.getString("searchengine", "https://google.com/search?q=");
                    if (sengine.equals("https://google.com/search?q=")) {
                        Main.activity.getTheme().resolveAttribute(R.attr.lightestText, typedValue, true);
                        google.setTextColor(typedValue.data);
                        googleCheck.setImageResource(R.drawable.check1);
                    }
                    // Each choice closes the dialog and stores its URL prefix, which ends in the
                    // query parameter. apply writes the preference asynchronously.
                    google.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            Main.ePref.putString("searchengine", "https://google.com/search?q=");
                            Main.ePref.apply();
                        }
                    });

                    final Button ddg = (Button) d.findViewById(R.id.duckduckgo);
                    final ImageView ddgCheck = (ImageView) d.findViewById(R.id.duckduckgocheck);
                    sengine = Main.sharedPref.getString("searchengine", "https://google.com/search?q=");
                    if (sengine.equals("https://duckduckgo.com/?q=")) {
                        Main.activity.getTheme().resolveAttribute(R.attr.lightestText, typedValue, true);
                        ddg.setTextColor(typedValue.data);
                        ddgCheck.setImageResource(R.drawable.check1);
                    }
                    ddg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            Main.ePref.putString("searchengine", "https://duckduckgo.com/?q=");
                            Main.ePref.apply();
                        }
                    });

                    final Button bing = (Button) d.findViewById(R.id.bing);
                    final ImageView bingCheck = (ImageView) d.findViewById(R.id.bingcheck);
                    sengine = Main.sharedPref.getString("searchengine", "https://google.com/search?q=");
                    if (sengine.equals("https://bing.com/search?q=")) {
                        Main.activity.getTheme().resolveAttribute(R.attr.lightestText, typedValue, true);
                        bing.setTextColor(typedValue.data);
                        bingCheck.setImageResource(R.drawable.check1);
                    }
                    bing.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            Main.ePref.putString("searchengine", "https://bing.com/search?q=");
                            Main.ePref.apply();
                        }
                    });

                    d.show();
                } else if(position == 4) {
                    // If the package lookup fails, version stays empty and the report is still
                    // offered.
                    String version = "";
                    try {
                        version = Main.activity.getPackageManager().getPackageInfo(Main.activity.getPackageName(), 0).versionName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"reports@mail.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Freedom - Bug/Error Report");
                    // The body starts with blank lines for the user's own text, followed by the
                    // model, the SDK level and the app version.
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n" +
                                    "Phone Model: " + android.os.Build.MODEL +
                                    "\nPhone SDK: " + android.os.Build.VERSION.SDK_INT +
                                    "\nApp Version: " + version
                    );
                    // The chooser lets the user pick which app sends the message.
                    Main.activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from info only, so any icons beyond it are never shown.
        return this.info.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView title;
        public ImageView icon;

        public ViewHolder(View v) {
            super(v);
            this.view = v;
            this.title = (TextView) v.findViewById(R.id.title);
            this.icon = (ImageView) v.findViewById(R.id.icon);
        }
    }
}
