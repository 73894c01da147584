/*
 * RecyclerView adapter for the tab switcher grid. Each cell shows a tab's title, icon and
 * screenshot, and tapping a cell makes that WebView current and closes the switcher. The shown
 * list lives in the static wvs, so each constructor call replaces it, and TabsDialog's swipe
 * handlers read and shrink the same list by position. When a tab has no favicon, the icon comes
 * from a PNG in the app cache under .Freedom, named after the page host with symbols stripped.
 * Screenshots load through LoadTabImage.
 */
package freedom.theanarch.org.freedom;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import freedom.theanarch.org.freedom.Handlers.LoadTabImage;
import freedom.theanarch.org.freedom.Handlers.SearchEditText;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public class TabsList extends RecyclerView.Adapter<TabsList.ViewHolder> {

    /**
     * Static so the swipe callbacks can reach it; holds the list from the most recent constructor
     * call, so only one tab list is live at a time.
     */
    public static ArrayList<WebView> wvs;
    /**
     * Directory of cached favicon files, read in onBindViewHolder.
     */
    private File cachePath = new File(Main.activity.getCacheDir(), ".Freedom");

    public TabsList(ArrayList<WebView> wvs) {

        TabsList.wvs = wvs;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(Main.activity).inflate(R.layout.tabs_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final WebView webView = wvs.get(position);
        if (webView.getTitle() == null || webView.getTitle().equals("")) {
            try {
                //The value is not a uri in some cases
                if (webView.getUrl().toLowerCase().startsWith("http://") || webView.getUrl().toLowerCase().startsWith("https://")) {
                    holder.title.setText(new URL(webView.getUrl()).getHost());
                } else if (webView.getUrl().toLowerCase().startsWith("file://")) {
                    holder.title.setText(webView.getUrl());
                } else {
                    holder.title.setText("Couldn't load title");
                }
            } catch (Exception e) {
                holder.title.setText("Couldn't load title");
                e.printStackTrace();
            }
        } else {
            holder.title.setText(wvs.get(position).getTitle());
        }

        if (webView.getFavicon() == null) {
            try {
                File icon = new File(cachePath + "/" + new URL(webView.getUrl()).getHost().replaceAll("[^a-zA-Z0-9\\d\\s:]", "") + ".png");
                if (icon.exists()) {
                    holder.icon.setImageBitmap(BitmapFactory.decodeFile(icon.getPath()));
                } else {
                    holder.icon.setImageResource(R.mipmap.ic_launcher);
                }
            } catch (Exception e) {
                holder.icon.setImageResource(R.mipmap.ic_launcher);
                e.printStackTrace();
            }
        } else {
            holder.icon.setImageBitmap(webView.getFavicon());
        }

        // Resets to the placeholder first because the holder may be recycled from another tab's
        // cell.
        holder.screenshot.setImageResource(R.drawable.screenshot);

        // Tabs tagged Reload keep the placeholder and skip LoadTabImage; otherwise the cell
        // position is stored in the image tag before loading starts.
        if (webView.getTag() == null || !webView.getTag().equals("Reload")) {
            holder.screenshot.setTag(position);
            LoadTabImage loadTabImage = new LoadTabImage(holder.screenshot);
            loadTabImage.execute();
        }

        // The current tab's screenshot gets its own background so it stands out in the grid.
        if (Main.hWebView.wv == webView) {
            holder.screenshot.setBackgroundResource(R.drawable.screenshot_current);
        } else {
            holder.screenshot.setBackgroundResource(R.drawable.screenshot_background);
        }

        holder.view.setOnClickListener(new View.OnClickListener() {
            private CoordinatorLayout rootLayout;

            @Override
            public void onClick(final View v) {
                rootLayout = (CoordinatorLayout) Main.activity.findViewById(R.id.rootLayout);
                if(rootLayout == null) { //not in the activity, look in the overlay
                    rootLayout = (CoordinatorLayout) Main.viewOverlay.findViewById(R.id.rootLayout);
                }

                // Same Processing guard as TabsDialog: it is set here and cleared in the delayed
                // runnable below, so taps during the close animation are ignored.
                if (rootLayout.getTag() == null || !rootLayout.getTag().equals("Processing")) {
                    rootLayout.setTag("Processing");
                    rootLayout.setVisibility(View.VISIBLE);

                    Main.hWebView.wv = webView;
                    Main.hWebView.wv.setVisibility(View.VISIBLE);

                    Button tabs = (Button) Main.activity.findViewById(R.id.tabs);
                    // Incognito tabs switch cookies off globally and normal tabs switch them on.
                    // The tabs button counts only tabs of the chosen kind; e.g. 5 WebViews with 2
                    // incognito shows 3 for a normal tab. Removing then adding moves the tab to
                    // the end of its recents list.
                    if (Main.hWebView.incognitos.contains(Main.hWebView.wv)) {
                        tabs.setText(Main.hWebView.incognitos.size() + "");
                        CookieManager.getInstance().setAcceptCookie(false);

                        Main.hWebView.irecents.remove(Main.hWebView.wv);
                        Main.hWebView.irecents.add(Main.hWebView.wv);
                    } else {
                        tabs.setText((Main.hWebView.webViews.size() - Main.hWebView.incognitos.size()) + "");
                        CookieManager.getInstance().setAcceptCookie(true);

                        Main.hWebView.recents.remove(Main.hWebView.wv);
                        Main.hWebView.recents.add(Main.hWebView.wv);
                    }

                    final ProgressBar progressBar = (ProgressBar) Main.activity.findViewById(R.id.progressBar);
                    // Shows the progress bar only for a tab still loading, since TabsDialog hid it
                    // when the switcher opened.
                    if (Main.hWebView.wv.getProgress() < 100) {
                        progressBar.setProgress(Main.hWebView.wv.getProgress());
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    Main.hWebView.tabSleep();

                    // A Reload tag makes the tab reload when it is shown; clearing the tag first
                    // means it reloads only once.
                    if (Main.hWebView.wv.getTag() != null && Main.hWebView.wv.getTag().toString().equals("Reload")) {
                        Main.hWebView.wv.setTag("");
                        Main.hWebView.wv.reload();
                    }
                    SearchEditText search = (SearchEditText) Main.activity.findViewById(R.id.search);
                    search.setText(Main.hWebView.wv.getUrl());

                    // Shows the lock icon for any URL starting with https; null or other URLs
                    // clear the drawable.
                    if (Main.hWebView.wv.getUrl() != null) {
                        if (Main.hWebView.wv.getUrl().startsWith("https")) {
                            search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secure, 0, 0, 0);
                        } else {
                            search.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    } else {
                        search.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }

                    final LinearLayout tabsView = (LinearLayout) Main.activity.findViewById(R.id.tabsView);
                    tabsView.bringToFront();
                    tabsView.startAnimation(AnimationUtils.loadAnimation(Main.activity, R.anim.bottom_to_top));

                    // After 200 ms for the bottom_to_top animation, hides the switcher, detaches
                    // the adapter and clears the guard tag.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            tabsView.setVisibility(View.GONE);
                            RecyclerView list = (RecyclerView) Main.activity.findViewById(R.id.tabsList);
                            list.setAdapter(null);
                            rootLayout.setTag("");

                        }
                    }, 200L);
                }
            }
        });
    }

    @Override
    public int getItemCount() {

        // Reads the static list, so removals made by the swipe handlers change the count.
        return wvs.size();
    }

    /**
     * Caches the cell's title, icon and screenshot views so each bind doesn't search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;
        public TextView title;
        public ImageView icon;
        public ImageView screenshot;

        public ViewHolder(View v) {
            super(v);

            view = v;
            title = (TextView) view.findViewById(R.id.title);
            icon = (ImageView) view.findViewById(R.id.icon);
            screenshot = (ImageView) view.findViewById(R.id.screenshot);
        }
    }
}
