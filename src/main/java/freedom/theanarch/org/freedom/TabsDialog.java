/*
 * Runs the tab switcher. The tabs button opens an overlay grid of open WebViews. Two page buttons
 * switch that grid between normal and incognito tabs, and the new-tab button opens a tab and
 * closes the grid. Each time the grid is filled, a fresh TabsList adapter is built, and the shared
 * itemTouchHelper is detached and replaced so swipe-to-close works on the current adapter. The
 * rootLayout tag "Processing" guards against taps while an open or close animation runs, and init
 * must run after the activity layout exists because every view is looked up through Main.activity.
 */
package freedom.theanarch.org.freedom;

import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import freedom.theanarch.org.freedom.Handlers.Functions;
import freedom.theanarch.org.freedom.Handlers.SearchEditText;

import java.util.ArrayList;

public class TabsDialog {

    /**
     * Shared by all three fill paths so the previous swipe handler can be detached before a new
     * one is attached; it stays null until the grid is first filled.
     */
    public static ItemTouchHelper itemTouchHelper = null;

    /**
     * Only registers click handlers and sets up the grid; nothing is shown until one of the
     * buttons is tapped.
     */
    public static void init() {

        final RecyclerView list = (RecyclerView) Main.activity.findViewById(R.id.tabsList);
        // Two-column grid; the same RecyclerView serves both the normal and incognito pages, and
        // only its adapter changes.
        list.setLayoutManager(new GridLayoutManager(Main.activity.getApplicationContext(), 2));
        list.setItemAnimator(new DefaultItemAnimator());

        Button tabs = (Button) Main.activity.findViewById(R.id.tabs);
        tabs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final CoordinatorLayout rootLayout = (CoordinatorLayout) Main.activity.findViewById(R.id.rootLayout);
                // Ignores the tap while an open or close is still animating; a null tag means no
                // transition has run yet.
                if (rootLayout.getTag() == null || !rootLayout.getTag().equals("Processing")) {
                    rootLayout.setTag("Processing");
                    final ProgressBar progressBar = (ProgressBar) Main.activity.findViewById(R.id.progressBar); //to hide progress bar
                    progressBar.setVisibility(View.GONE);

                    final LinearLayout tabsView = (LinearLayout) Main.activity.findViewById(R.id.tabsView);
                    tabsView.bringToFront();

                    // In incognito mode only the incognitos list is shown; otherwise every WebView
                    // not in incognitos, so a tab listed as incognito never appears on the normal
                    // page.
                    final ArrayList<WebView> webViewList = new ArrayList<WebView>();
                    //incognito or not
                    if (Main.hWebView.incog == true) {
                        for (WebView wv : Main.hWebView.incognitos) {
                            webViewList.add(wv);
                        }
                    } else {
                        for (WebView wv : Main.hWebView.webViews) {
                            if(!Main.hWebView.incognitos.contains(wv)) { //normal tabs only
                                webViewList.add(wv);
                            }
                        }
                    }

                    // The constructor stores webViewList in the static TabsList.wvs, which is the
                    // list the swipe callbacks below read and shrink by position.
                    final TabsList adapter = new TabsList(webViewList);
                    tabsView.setVisibility(View.VISIBLE);
                    tabsView.startAnimation(AnimationUtils.loadAnimation(Main.activity, R.anim.top_to_bottom));

                    // Lets the top_to_bottom animation run for 200 ms, then hides the page behind
                    // it, attaches the adapter and clears the guard tag so later taps are accepted
                    // again.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            rootLayout.setVisibility(View.GONE);
                            Main.hWebView.wv.setVisibility(View.GONE);
                            list.setAdapter(adapter);
                            rootLayout.setTag("");
                        }
                    }, 200L);

                    if (itemTouchHelper != null)
                    {
                        itemTouchHelper.attachToRecyclerView(null); //detach the previous swipe handler
                    }

                    // Swipe-only callback: drag flags are 0 and onMove returns false, so rows
                    // can't be reordered, while a left or right swipe closes that tab.
                    ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

                        @Override
                        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                            return false;
                        }

                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                            // TabsList.wvs is the adapter's own list, so the swiped row's position
                            // picks the matching WebView.
                            WebView wv = TabsList.wvs.get(viewHolder.getAdapterPosition());
                            TabsList.wvs.remove(wv);
                            adapter.notifyItemRemoved(viewHolder.getAdapterPosition());

                            CoordinatorLayout rootLayout = (CoordinatorLayout) Main.activity.findViewById(R.id.rootLayout);
                            // Takes the WebView out of the page layout before it is destroyed
                            // below.
                            rootLayout.removeView(wv);

                            // Which recents list to clean depends on the tab kind: incognito tabs
                            // are also held in incognitos and irecents, normal ones in recents.
                            if (Main.hWebView.incognitos.contains(wv)) {
                                Main.hWebView.incognitos.remove(wv);
                                Main.hWebView.irecents.remove(wv);
                            } else {
                                Main.hWebView.recents.remove(wv);
                            }

                            // Clears vidwv when it referred to this tab, so it never points at the
                            // destroyed WebView.
                            if (wv == Main.hWebView.vidwv) {
                                Main.hWebView.vidwv = null;
                            }
                            // Removed from the master webViews list last, then destroyed; the
                            // WebView must not be used after this.
                            Main.hWebView.webViews.remove(wv);
                            wv.destroy();
                        }
                    };

                    itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
                    itemTouchHelper.attachToRecyclerView(list);

                    // Drops focus from the search field and hides the soft keyboard while the grid
                    // is open.
                    SearchEditText search = (SearchEditText) Main.activity.findViewById(R.id.search);
                    search.clearFocus();
                    InputMethodManager imm = (InputMethodManager) Main.activity.getSystemService(Main.activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
            }
        });

        final Button tabsPage = (Button) Main.activity.findViewById(R.id.tabsPage);
        final Button incognitosPage = (Button) Main.activity.findViewById(R.id.incognitoPage);

        // Switches the grid to normal tabs; the branch only runs while incog is true, so tapping
        // the active page does nothing.
        tabsPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Main.hWebView.incog == true) {
                    Main.hWebView.incog = false;

                    tabsPage.setBackgroundResource(R.drawable.tabs_icon1);
                    incognitosPage.setBackgroundResource(R.drawable.incognito_icon);

                    // Empties the grid, hides Main.hWebView.wv, then rebuilds the list as webViews
                    // minus incognitos.
                    list.setAdapter(null);
                    final ArrayList<WebView> webViewList = new ArrayList<WebView>();
                    Main.hWebView.wv.setVisibility(View.GONE);
                    for (WebView wv : Main.hWebView.webViews) {

                        if(!Main.hWebView.incognitos.contains(wv)) { //normal tabs only
                            webViewList.add(wv);
                        }
                    }

                    final TabsList adapter = new TabsList(webViewList);
                    list.setAdapter(adapter);

                    // Replaces the swipe handler so it captures this page's adapter rather than
                    // the one just detached.
                    if (itemTouchHelper != null) {
                        itemTouchHelper.attachToRecyclerView(null);
                    }

                    ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

                        @Override
                        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                            return false;
                        }

                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                            WebView wv = TabsList.wvs.get(viewHolder.getAdapterPosition());
                            TabsList.wvs.remove(wv);
                            adapter.notifyItemRemoved(viewHolder.getAdapterPosition());

                            CoordinatorLayout rootLayout = (CoordinatorLayout) Main.activity.findViewById(R.id.rootLayout);
                            rootLayout.removeView(wv);

                            // Only recents is cleaned here because this page lists normal tabs
                            // only.
                            Main.hWebView.recents.remove(wv);
                            if (wv == Main.hWebView.vidwv) {
                                Main.hWebView.vidwv = null;
                            }
                            Main.hWebView.webViews.remove(wv);
                            wv.destroy();
                        }
                    };
                    itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
                    itemTouchHelper.attachToRecyclerView(list);

                }
            }
        });

        // Mirror of tabsPage for incognito: it switches only while incog is false, lists every
        // entry of incognitos, and its swipe handler removes the tab from incognitos and irecents.
        incognitosPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Main.hWebView.incog == false) {
                    Main.hWebView.incog = true;

                    tabsPage.setBackgroundResource(R.drawable.tabs_icon);
                    incognitosPage.setBackgroundResource(R.drawable.incognito_icon1);

                    list.setAdapter(null);

                    final ArrayList<WebView> webViewList = new ArrayList<WebView>();
                    Main.hWebView.wv.setVisibility(View.GONE);
                    for (WebView wv : Main.hWebView.incognitos) {
                        webViewList.add(wv);
                    }

                    final TabsList adapter = new TabsList(webViewList);

                    list.setAdapter(adapter);

                    if (itemTouchHelper != null) {
                        itemTouchHelper.attachToRecyclerView(null);
                    }
                    ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

                        @Override
                        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                            return false;
                        }

                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                            WebView wv = TabsList.wvs.get(viewHolder.getAdapterPosition());
                            TabsList.wvs.remove(wv);
                            adapter.notifyItemRemoved(viewHolder.getAdapterPosition());

                            CoordinatorLayout rootLayout = (CoordinatorLayout) Main.activity.findViewById(R.id.rootLayout);
                            rootLayout.removeView(wv);

                            Main.hWebView.incognitos.remove(wv);
                            Main.hWebView.irecents.remove(wv);
                            if (wv == Main.hWebView.vidwv) {
                                Main.hWebView.vidwv = null;
                            }

                            Main.hWebView.webViews.remove(wv);
                            wv.destroy();
                        }
                    };
                    itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
                    itemTouchHelper.attachToRecyclerView(list);
                }
            }
        });

        Button newTab = (Button) Main.activity.findViewById(R.id.newTab);
        newTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CoordinatorLayout rootLayout = (CoordinatorLayout) Main.activity.findViewById(R.id.rootLayout);
                // Skips the tap while an open or close animation is running.
                if (!rootLayout.getTag().equals("Processing")) {
                    rootLayout.setVisibility(View.VISIBLE);
                    if (Main.hWebView.incog == true) {
                        Functions.makeToast("New Incognito");
                        Main.hWebView.createWebView(Main.sharedPref.getString("homepage", "https://google.com"), true);
                    } else {
                        Functions.makeToast("New Tab");
                        Main.hWebView.createWebView(Main.sharedPref.getString("homepage", "https://google.com"), false);
                    }

                    final LinearLayout tabsView = (LinearLayout) Main.activity.findViewById(R.id.tabsView);
                    tabsView.setVisibility(View.GONE);

                    // Empties the grid once hidden; the tabs button builds a fresh adapter the
                    // next time it opens.
                    list.setAdapter(null);
                }
            }
        });
    }
}
