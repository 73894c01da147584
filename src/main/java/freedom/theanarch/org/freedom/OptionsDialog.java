/*
 * Builds the browser's options menu and the full-screen bookmarks, history and settings lists that
 * it opens. init wires the options button so that each tap builds a fresh top-right Dialog whose
 * buttons act on the current WebView held by hWebView and read or write preferences through
 * sharedPref and ePref. Bookmarks and history are stored as JSON object strings under the
 * "bookmarks" and "history" keys. The list methods parse these into parallel key and info lists
 * for an HBList adapter in the shared hbList RecyclerView, and write the JSON back when a row is
 * swiped away. All three open methods show hbView over rootLayout and share the static
 * itemTouchHelper, so each call detaches the previous helper first.
 */
package freedom.theanarch.org.freedom;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import freedom.theanarch.org.freedom.Handlers.Functions;
import freedom.theanarch.org.freedom.Handlers.SearchEditText;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import static freedom.theanarch.org.freedom.Main.activity;
import static freedom.theanarch.org.freedom.Main.ePref;
import static freedom.theanarch.org.freedom.Main.hWebView;
import static freedom.theanarch.org.freedom.Main.sharedPref;
import static freedom.theanarch.org.freedom.Main.viewOverlay;

/**
 * Holds only static members; every view it touches comes from activity, viewOverlay and hWebView
 * imported from Main, read at the moment each method or listener runs.
 */
public class OptionsDialog {
    /**
     * The swipe helper currently attached to hbList, or null before any list has been opened. Each
     * list method detaches it before replacing it, so at most one swipe callback is attached at a
     * time; openSettings detaches without attaching a new one.
     */
    public static ItemTouchHelper itemTouchHelper;

    /**
     * Only registers the click handler on the options button; each later tap rebuilds the dialog
     * and all its listeners from the current WebView and preference state.
     */
    public static void init() {
        ImageButton optionsBtn = (ImageButton) activity.findViewById(R.id.options);
        optionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The root layout is looked up in the activity first and, when absent there, in
                // viewOverlay; the tag check below expects one of the two lookups to find it.
                CoordinatorLayout rootLayout = (CoordinatorLayout) activity.findViewById(R.id.rootLayout);

                if (rootLayout == null) {
                    rootLayout = (CoordinatorLayout) viewOverlay.findViewById(R.id.rootLayout);
                }

                // A root tag equal to "Processing" suppresses the menu; any other tag, or no tag
                // at all, lets it open.
                if (rootLayout.getTag() == null || !rootLayout.getTag().equals("Processing")) {
                    // A new Dialog is created on every tap, so each listener below captures this
                    // dialog instance and its own button references.
                    final Dialog dialog = new Dialog(activity, R.style.CustomDialog);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);

                    dialog.setContentView(R.layout.activity_options);

                    // The first child of the decor view is the dialog's content, which gets the
                    // opening animation.
                    ViewGroup decorView = (ViewGroup) dialog.getWindow().getDecorView();
                    View content = decorView.getChildAt(0);

                    content.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.open_dialog_animation));

                    Window window = dialog.getWindow();
                    WindowManager.LayoutParams wlp = window.getAttributes();

                    // Anchors the window at the top right and clears only the dim flag with a
                    // bitwise AND-NOT, keeping the other window flags and leaving the page behind
                    // undimmed.
                    wlp.gravity = Gravity.TOP | Gravity.RIGHT;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setAttributes(wlp);

                    dialog.show();
                    dialog.setCanceledOnTouchOutside(true);

                    // Shared by the desktop, pop-out and ad-block rows below; each active row
                    // resolves the theme's lightestText colour into it before reading its data.
                    final TypedValue textColor = new TypedValue();
                    final ImageButton back = (ImageButton) dialog.findViewById(R.id.back);
                    final ImageButton fav = (ImageButton) dialog.findViewById(R.id.favorite);
                    final ImageButton next = (ImageButton) dialog.findViewById(R.id.next);

                    // The back1 and next1 drawables mark history directions that are available;
                    // otherwise the layout's own drawables stay in place.
                    if (hWebView.wv.canGoBack()) {
                        back.setBackgroundResource(R.drawable.back1);
                    }

                    if (hWebView.wv.canGoForward()) {
                        next.setBackgroundResource(R.drawable.next1);
                    }

                    // Goes back one page, marks forward as available, and switches back to its
                    // plain drawable when no earlier history remains. The bookmark star is then
                    // refreshed from a background thread that sleeps 500 ms and posts to the UI
                    // thread, so the star reflects the URL read half a second after goBack rather
                    // than immediately.
                    back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (hWebView.wv.canGoBack()) {
                                hWebView.wv.goBack();
                                next.setBackgroundResource(R.drawable.next1);

                                if (!hWebView.wv.canGoBack()) {
                                    back.setBackgroundResource(R.drawable.back);
                                }

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(500);
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // The star is recomputed from the stored bookmarks
                                                        // JSON; if parsing fails it falls back to the plain
                                                        // star.
                                                        JSONObject bookmarks = new JSONObject(sharedPref.getString("bookmarks", "{}"));

                                                        if (bookmarks.has(hWebView.wv.getUrl())) {
                                                            fav.setBackgroundResource(R.drawable.favorite1);
                                                        } else {
                                                            fav.setBackgroundResource(R.drawable.favorite);
                                                        }
                                                    } catch (Exception ex) {
                                                        fav.setBackgroundResource(R.drawable.favorite);
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }
                    });

                    // Mirror of the back handler: goes forward, marks back as available, switches
                    // forward to its plain drawable when no later history remains, and refreshes
                    // the star after the same 500 ms delay.
                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (hWebView.wv.canGoForward()) {
                                hWebView.wv.goForward();
                                back.setBackgroundResource(R.drawable.back1);

                                if (!hWebView.wv.canGoForward()) {
                                    next.setBackgroundResource(R.drawable.next);
                                }

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(500);
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject bookmarks = new JSONObject(sharedPref.getString("bookmarks", "{}"));

                                                        if (bookmarks.has(hWebView.wv.getUrl())) {
                                                            fav.setBackgroundResource(R.drawable.favorite1);
                                                        } else {
                                                            fav.setBackgroundResource(R.drawable.favorite);
                                                        }
                                                    } catch (Exception ex) {
                                                        fav.setBackgroundResource(R.drawable.favorite);
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }
                    });

                    // Initial star state: only a bookmarked URL switches it to favorite1.
                    // Otherwise the layout's default stays, and unreadable stored JSON leaves it
                    // unchanged as well.
                    try {
                        JSONObject bookmarks = new JSONObject(sharedPref.getString("bookmarks", "{}"));

                        if (bookmarks.has(hWebView.wv.getUrl())) {
                            fav.setBackgroundResource(R.drawable.favorite1);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Toggles the current URL in the bookmarks object, which is keyed by URL and
                    // holds a title, url and icon entry per page. Both removal and insertion
                    // rewrite the whole JSON string through ePref.apply.
                    fav.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                JSONObject bookmarks = new JSONObject(sharedPref.getString("bookmarks", "{}"));

                                if (bookmarks.has(hWebView.wv.getUrl())) {
                                    bookmarks.remove(hWebView.wv.getUrl());
                                    ePref.putString("bookmarks", bookmarks.toString());
                                    ePref.apply();
                                    fav.setBackgroundResource(R.drawable.favorite);
                                } else {
                                    JSONObject binfo = new JSONObject();

                                    // Leading whitespace is stripped from the title. A null title
                                    // throws, the catch below logs it, and nothing is saved.
                                    binfo.put("title", hWebView.wv.getTitle().replaceAll("^\\s+", ""));
                                    binfo.put("url", hWebView.wv.getUrl());
                                    binfo.put("icon", (new URL(hWebView.wv.getUrl()).getHost()).replaceAll("[^a-zA-Z0-9\\d\\s:]", "") + ".png");

                                    bookmarks.put(hWebView.wv.getUrl(), binfo);
                                    ePref.putString("bookmarks", bookmarks.toString());
                                    ePref.apply();
                                    fav.setBackgroundResource(R.drawable.favorite1);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                    // Reload, new tab and new incognito tab each dismiss the dialog before acting.
                    ImageButton reloadBtn = (ImageButton) dialog.findViewById(R.id.reload);

                    reloadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            hWebView.wv.reload();
                        }
                    });

                    Button newTabBtn = (Button) dialog.findViewById(R.id.newTab);

                    newTabBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Opens a new WebView at the saved homepage, or at the built-in
                            // fallback when none is saved; the second argument is false here and
                            // true for the incognito button below.
                            hWebView.createWebView(sharedPref.getString("homepage", "https://google.com"), false);
                        }
                    });

                    Button newIncognitoBtn = (Button) dialog.findViewById(R.id.newIncognito);

                    newIncognitoBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            hWebView.createWebView(sharedPref.getString("homepage", "https://google.com"), true);
                        }
                    });

                    // The bookmarks, history and settings buttons close the menu before replacing
                    // the page view with the matching list.
                    Button bookmarksBtn = (Button) dialog.findViewById(R.id.bookmarks);

                    bookmarksBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            openBookmarks();
                        }
                    });

                    Button historyBtn = (Button) dialog.findViewById(R.id.history);

                    historyBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            openHistory();
                        }
                    });

                    Button settingsBtn = (Button) dialog.findViewById(R.id.settings);

                    settingsBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            openSettings();
                        }
                    });

                    Button sethomeBtn = (Button) dialog.findViewById(R.id.sethome);

                    sethomeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Saves the current page's URL as the homepage that the two new-tab
                            // buttons above will load.
                            ePref.putString("homepage", hWebView.wv.getUrl());
                            ePref.apply();
                        }
                    });

                    Button desktopBtn = (Button) dialog.findViewById(R.id.desktop);
                    ImageView desktopView = (ImageView) dialog.findViewById(R.id.deskcheck);

                    // Desktop mode counts as on only when the WebView's user agent exactly equals
                    // this fixed desktop string; in that case the row is highlighted and checked.
                    if ("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36".equals(hWebView.wv.getSettings().getUserAgentString())) {
                        activity.getTheme().resolveAttribute(R.attr.lightestText, textColor, true);
                        desktopBtn.setTextColor(textColor.data);
                        desktopView.setImageResource(R.drawable.check1);
                    }

                    desktopBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            // Toggles between the fixed desktop string and the default agent, then
                            // reloads so the page is requested again with the new agent.
                            if ("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36".equals(hWebView.wv.getSettings().getUserAgentString())) {
                                // Turning desktop mode off restores the WebView's own default,
                                // which null selects.
                                hWebView.wv.getSettings().setUserAgentString(null);
                            } else {
                                String s = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36";
                                hWebView.wv.getSettings().setUserAgentString(s);
                            }

                            hWebView.wv.reload();
                        }
                    });

                    Button popOutBtn = (Button) dialog.findViewById(R.id.popout);
                    ImageView popOutView = (ImageView) dialog.findViewById(R.id.popoutcheck);

                    // Pop-out is stored as the string TRUE or FALSE; an unset value reads as empty
                    // and counts as off.
                    if (sharedPref.getString("popout", "").equals("TRUE")) {
                        activity.getTheme().resolveAttribute(R.attr.lightestText, textColor, true);
                        popOutBtn.setTextColor(textColor.data);
                        popOutView.setImageResource(R.drawable.popoutcheck1);
                    }

                    // Flips the stored pop-out flag without reloading the page. Because the dialog
                    // is dismissed first, the new state appears the next time the menu opens.
                    popOutBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            if (sharedPref.getString("popout", "").equals("TRUE")) {
                                ePref.putString("popout", "FALSE");
                                ePref.apply();
                            } else {
                                ePref.putString("popout", "TRUE");
                                ePref.apply();
                            }
                        }
                    });

                    Button adblockBtn = (Button) dialog.findViewById(R.id.adblock);
                    ImageView adblockView = (ImageView) dialog.findViewById(R.id.adcheck);

                    // The ad-block default is TRUE, so blocking counts as on until the user turns
                    // it off.
                    if (sharedPref.getString("adblock", "TRUE").equals("TRUE")) {
                        activity.getTheme().resolveAttribute(R.attr.lightestText, textColor, true);
                        adblockBtn.setTextColor(textColor.data);
                        adblockView.setImageResource(R.drawable.adcheck1);
                    }

                    // Flips the stored ad-block flag and reloads the page.
                    adblockBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            if (sharedPref.getString("adblock", "TRUE").equals("TRUE")) {
                                ePref.putString("adblock", "FALSE");
                                ePref.apply();
                            } else {
                                ePref.putString("adblock", "TRUE");
                                ePref.apply();
                            }

                            hWebView.wv.reload();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the saved bookmarks as a swipe-to-delete list over the browser view.
     */
    public static void openBookmarks() {
        // Hides the progress bar, raises hbView above its siblings, sets its title and hides
        // rootLayout; openHistory and openSettings repeat the same sequence.
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        LinearLayout hbView = (LinearLayout) activity.findViewById(R.id.hbView);
        hbView.bringToFront();
        hbView.setVisibility(View.VISIBLE);

        TextView hbTitle = (TextView) activity.findViewById(R.id.hbTitle);
        hbTitle.setText(R.string.bookmarks);

        CoordinatorLayout rootLayout = (CoordinatorLayout) activity.findViewById(R.id.rootLayout);
        rootLayout.setVisibility(View.GONE);

        // keys and info are parallel lists: index i holds a bookmark URL and its stored object, in
        // the order the JSONObject key iterator returns them. If parsing fails, both lists keep
        // whatever was added before the failure, which may be nothing.
        final ArrayList<String> keys = new ArrayList<>();
        ArrayList<JSONObject> info = new ArrayList<>();

        try {
            JSONObject bookmarks = new JSONObject(sharedPref.getString("bookmarks", "{}"));
            Iterator<String> iterator = bookmarks.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();

                keys.add(key);
                info.add(bookmarks.getJSONObject(key));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The same hbList RecyclerView serves all three screens; setting a fresh layout manager,
        // animator and adapter replaces whichever list was shown before.
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.hbList);
        rv.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext()));
        rv.setItemAnimator(new DefaultItemAnimator());
        final HBList adapter = new HBList(keys, info);
        rv.setAdapter(adapter);

        // Detaches the previous helper, possibly the history list's, so its callback stops
        // handling swipes on this list.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }

        // Allows left and right swipes only; dragging is disabled by the zero drag flags and by
        // onMove refusing every move.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The stored JSON is re-read and rewritten on each swipe, so the deletion persists
                // when the list is rebuilt later. The key comes from HBList's static keyList at
                // the holder's layout position; that entry is then removed from HBList's static
                // info and keyList at its adapter position, info first, and the adapter is told to
                // animate the removal. If parsing fails, the catch logs it and nothing is removed
                // from the lists.
                try {
                    JSONObject bookmarks = new JSONObject(sharedPref.getString("bookmarks", "{}"));

                    bookmarks.remove(HBList.keyList.get(viewHolder.getLayoutPosition()));
                    ePref.putString("bookmarks", bookmarks.toString());
                    ePref.apply();
                    Functions.makeToast("Deleted bookmark.");

                    HBList.info.remove(viewHolder.getAdapterPosition());
                    HBList.keyList.remove(viewHolder.getAdapterPosition());
                    adapter.notifyItemRemoved(viewHolder.getAdapterPosition());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        // Kept in the static field so the next list opened can detach it.
        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(rv);

        // Clears focus from the search field and hides the soft keyboard using that field's window
        // token, so the keyboard does not cover the list.
        SearchEditText searchEditText = (SearchEditText) activity.findViewById(R.id.search);

        searchEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /**
     * Shows browsing history newest first, with date header rows between days, as a
     * swipe-to-delete list.
     */
    public static void openHistory() {
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        LinearLayout hbView = (LinearLayout) activity.findViewById(R.id.hbView);
        hbView.bringToFront();
        hbView.setVisibility(View.VISIBLE);

        TextView hbTitle = (TextView) activity.findViewById(R.id.hbTitle);
        hbTitle.setText(R.string.history);

        CoordinatorLayout rootLayout = (CoordinatorLayout) activity.findViewById(R.id.rootLayout);
        rootLayout.setVisibility(View.GONE);

        // History keys are millisecond timestamps. A key that Long.parseLong cannot read throws
        // and ends the loop, leaving the lists partly built and not reversed.
        final ArrayList<String> keys = new ArrayList<>();
        ArrayList<JSONObject> info = new ArrayList<>();

        try {
            // sdf produces a day key used for comparing dates, and sdfr formats the header text;
            // currentDate starts as today's day key.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd");
            java.text.SimpleDateFormat sdfr = new java.text.SimpleDateFormat("MMMM d, y");
            String currentDate = sdf.format(new java.util.Date());
            java.util.Date beforeTime = null;

            JSONObject history = new JSONObject(sharedPref.getString("history", "{}"));
            Iterator<String> iterator = history.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                // A header goes before an entry whose day differs both from currentDate and from
                // the previous entry's day, and it carries the previous entry's day, so after the
                // reversal it sits above that earlier group. For example, with today as day 3,
                // entries A and B on day 1 followed by C on day 2 give A, B, header day 1, C;
                // reversed, this becomes C, header day 1, B, A. The first entry never gets a
                // header because beforeTime starts as its own time.
                java.util.Date currentTime = new java.util.Date(Long.parseLong(key));

                if (beforeTime == null) {
                    beforeTime = currentTime;
                }

                // Insert a "[DATE]" separator row when the day changes
                if (!currentDate.equals(sdf.format(currentTime)) && !sdf.format(currentTime).equals(sdf.format(beforeTime))) {
                    currentDate = sdf.format(currentTime);
                    // The [DATE] key marks a header row, and its info object carries only the date
                    // formatted with full month name, day and year.
                    keys.add("[DATE]");

                    JSONObject binfo = new JSONObject();

                    binfo.put("date", sdfr.format(beforeTime));
                    info.add(binfo);
                }

                keys.add(key);
                info.add(history.getJSONObject(key));
                // beforeTime advances on every iteration, whether or not a header was added.
                beforeTime = currentTime;
            }

            // Reversing both lists together keeps keys and info index-aligned and turns the
            // iteration order around for display.
            java.util.Collections.reverse(keys);
            java.util.Collections.reverse(info);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.hbList);

        rv.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext()));
        rv.setItemAnimator(new DefaultItemAnimator());

        final HBList adapter = new HBList(keys, info) ;
        rv.setAdapter(adapter);

        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }

        // Same swipe-to-delete behaviour as the bookmarks list, except that header rows cannot be
        // swiped.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getMovementFlags(android.support.v7.widget.RecyclerView recyclerView, android.support.v7.widget.RecyclerView.ViewHolder viewHolder) {
                if (!HBList.keyList.get(viewHolder.getLayoutPosition()).equals("[DATE]")) {
                    return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                }

                return 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Deletes the timestamp key from stored history, then removes the row from
                // HBList's static lists, in the same order as the bookmarks handler.
                try {
                    JSONObject history = new JSONObject(sharedPref.getString("history", "{}"));

                    history.remove(HBList.keyList.get(viewHolder.getLayoutPosition()));
                    ePref.putString("history", history.toString());
                    ePref.apply();
                    Functions.makeToast("Deleted history.");

                    HBList.info.remove(viewHolder.getAdapterPosition());
                    HBList.keyList.remove(viewHolder.getAdapterPosition());
                    adapter.notifyItemRemoved(viewHolder.getAdapterPosition());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(rv);

        SearchEditText searchEditText = (SearchEditText) activity.findViewById(R.id.search);

        searchEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /**
     * Shows the fixed settings menu in the same hbView list, with no swipe handling.
     */
    public static void openSettings() {
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        LinearLayout hbView = (LinearLayout) activity.findViewById(R.id.hbView);
        hbView.bringToFront();
        hbView.setVisibility(View.VISIBLE);

        TextView hbTitle = (TextView) activity.findViewById(R.id.hbTitle);
        hbTitle.setText(R.string.settings);

        CoordinatorLayout rootLayout = (CoordinatorLayout) activity.findViewById(R.id.rootLayout);
        rootLayout.setVisibility(View.GONE);

        // Stays empty if the package lookup fails; the build row then shows only its label
        // followed by a space.
        String version = "";

        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // keyList and iconList are built index-aligned, six entries each, and passed together to
        // SettingsList; the last label carries the build version.
        ArrayList<String> keyList = new ArrayList<>();
        keyList.add(activity.getString(R.string.chistory));
        keyList.add(activity.getString(R.string.ccookiescache));
        keyList.add(activity.getString(R.string.theme));
        keyList.add(activity.getString(R.string.sengine));
        keyList.add(activity.getString(R.string.error));
        keyList.add(activity.getString(R.string.build) + " " + version);

        ArrayList<Integer> iconList = new ArrayList<>();
        iconList.add(R.drawable.clear_history);
        iconList.add(R.drawable.cache_cookies);
        iconList.add(R.drawable.themes);
        iconList.add(R.drawable.search_icon);
        iconList.add(R.drawable.error);
        iconList.add(R.drawable.build);

        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.hbList);

        rv.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext()));
        rv.setItemAnimator(new DefaultItemAnimator());

        final SettingsList adapter = new SettingsList(keyList, iconList);
        rv.setAdapter(adapter);

        // Detaches any bookmarks or history swipe helper without attaching a new one, so settings
        // rows cannot be swiped; the static field still refers to the detached helper.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }

        SearchEditText searchEditText = (SearchEditText) activity.findViewById(R.id.search);

        searchEditText.clearFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }
}
