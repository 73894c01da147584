package freedom.theanarch.org.freedom;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import freedom.theanarch.org.freedom.Handlers.AudioStreamReader;
import freedom.theanarch.org.freedom.Handlers.HWebView;
import freedom.theanarch.org.freedom.Handlers.JSInterface;
import freedom.theanarch.org.freedom.Handlers.SearchEditText;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The browser. Holds the state the other classes share: the tabs, the "Freedom" preferences and
 * the overlay view while the service shows it.
 */
public class Main extends Activity {

    public static Activity activity;
    public static HWebView hWebView;
    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor ePref;
    public static View viewOverlay;
    public static String downloadUrl;
    /**
     * True when the app was left with a video popped out, which is the path OverlayService took.
     */
    public static boolean appLeave;
    /**
     * True while Themes is open, so that leaving for it keeps the page layer in place.
     */
    public static boolean themesLeave;

    // In Themes' order: the saved "theme" value is the index.
    private static final int[] themes = {R.style.AppTheme, R.style.AppTheme_White, R.style.AppTheme_Green,
            R.style.AppTheme_Blue, R.style.AppTheme_Purple, R.style.AppTheme_Red, R.style.AppTheme_Orange,
            R.style.AppTheme_DarkGreen, R.style.AppTheme_DarkBlue, R.style.AppTheme_DarkPurple, R.style.AppTheme_DarkRed};

    private AudioStreamReader audioStreamReader = new AudioStreamReader();
    private String contextUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        sharedPref = getSharedPreferences("Freedom", MODE_PRIVATE);
        ePref = sharedPref.edit();
        String theme = sharedPref.getString("theme", "");
        setTheme(themes[theme.equals("") ? 0 : Integer.parseInt(theme)]);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        hWebView = new HWebView();
        OverlayService.drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        OverlayService.rootLayout = findViewById(R.id.rootLayout);
        TabsDialog.init();
        OptionsDialog.init();
        initSearch();
        registerReceiver(audioStreamReader, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        Uri data = getIntent().getData();
        hWebView.createWebView(data == null ? sharedPref.getString("homepage", "https://google.com") : intentUrl(data), false);
    }

    /**
     * Links from other apps and the widget's tap open in a new tab. An intent without data, such
     * as the way back from Themes or the overlay, opens nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            hWebView.createWebView(intentUrl(intent.getData()), false);
        }
    }

    private static String intentUrl(Uri data) {
        return data.toString().equals("widget:") ? "search:" : data.toString();
    }

    /**
     * Go or enter loads the field's text in the current tab. While typing, matching bookmarks and
     * history entries are listed below the bar.
     */
    private void initSearch() {
        final SearchEditText search = findViewById(R.id.search);
        final RecyclerView results = findViewById(R.id.results);
        results.setLayoutManager(new LinearLayoutManager(this));

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware enter comes as a down and an up event; only the down one loads.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    String url = toUrl(search.getText().toString().trim(),
                            sharedPref.getString("searchengine", "https://google.com/search?q="));
                    if (url != null) {
                        search.clearFocus();
                        hWebView.wv.loadUrl(url);
                    }
                }
                return true;
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The page's own URL is also set here while the field has no focus: no list then.
                String text = s.toString().toLowerCase();
                if (text.isEmpty() || !search.hasFocus()) {
                    results.setVisibility(View.GONE);
                    return;
                }
                ArrayList<JSONObject> found = new ArrayList<>();
                for (String key : new String[]{"bookmarks", "history"}) {
                    try {
                        JSONObject entries = new JSONObject(sharedPref.getString(key, "{}"));
                        Iterator<String> iterator = entries.keys();
                        while (iterator.hasNext()) {
                            JSONObject entry = entries.getJSONObject(iterator.next());
                            if (entry.optString("title").toLowerCase().contains(text)
                                    || entry.optString("url").toLowerCase().contains(text)) {
                                found.add(entry);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                results.setAdapter(new ResultsList(found));
                results.setVisibility(View.VISIBLE);
                results.bringToFront();
            }
        });

        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    results.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * What the address bar loads for its text: an address as it is, with "http://" where it has
     * no scheme, any other text as a search with the given engine, and nothing for no text.
     */
    static String toUrl(String text, String searchEngine) {
        if (text.isEmpty()) {
            return null;
        } else if (URLUtil.isValidUrl(text)) {
            return text;
        } else if (Patterns.WEB_URL.matcher(text).matches()) {
            return "http://" + text;
        }
        try {
            return searchEngine + URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Back closes the tab grid or the bookmarks, history or settings panel, else goes back in the
     * current tab, and leaves only when there is no page to go back to.
     */
    @Override
    public void onBackPressed() {
        View tabsView = findViewById(R.id.tabsView);
        View hbView = findViewById(R.id.hbView);
        if (tabsView.getVisibility() == View.VISIBLE || hbView.getVisibility() == View.VISIBLE) {
            tabsView.setVisibility(View.GONE);
            hbView.setVisibility(View.GONE);
            findViewById(R.id.rootLayout).setVisibility(View.VISIBLE);
            // The current tab may have been swiped away in the grid.
            if (!hWebView.webViews.contains(hWebView.wv)) {
                if (hWebView.webViews.isEmpty()) {
                    hWebView.createWebView(sharedPref.getString("homepage", "https://google.com"), false);
                } else {
                    hWebView.wv = hWebView.webViews.get(hWebView.webViews.size() - 1);
                }
            }
            hWebView.wv.setVisibility(View.VISIBLE);
            boolean incognito = hWebView.incognitos.contains(hWebView.wv);
            ((Button) findViewById(R.id.tabs)).setText((incognito ? hWebView.incognitos.size()
                    : hWebView.webViews.size() - hWebView.incognitos.size()) + "");
        } else if (hWebView.wv.canGoBack()) {
            hWebView.wv.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        WebView.HitTestResult result = ((WebView) v).getHitTestResult();
        contextUrl = result.getExtra();
        if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            menu.add(0, 0, 0, R.string.open_tab);
            menu.add(0, 1, 1, R.string.open_incognito);
        } else if (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.add(0, 2, 0, R.string.download_image);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 2) {
            hWebView.downloadFile(contextUrl);
        } else {
            hWebView.createWebView(contextUrl, item.getItemId() == 1);
        }
        return true;
    }

    /**
     * HWebView.downloadFile asks with request code 1 and keeps the URL in downloadUrl.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hWebView.downloadFile(downloadUrl);
        }
    }

    /**
     * Coming back puts the overlay's content back in place.
     */
    @Override
    protected void onStart() {
        super.onStart();
        stopService(new Intent(this, OverlayService.class));
    }

    /**
     * Leaving floats the playing video when pop-out is on, or else moves the page layer into the
     * overlay so the pages keep running. appLeave tells OverlayService which of the two it did.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!themesLeave && !isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
            appLeave = sharedPref.getString("popout", "").equals("TRUE") && JSInterface.playing && hWebView.vidwv != null;
            if (appLeave) {
                // The service moves the video's tab into its window, which needs it free of the page.
                OverlayService.rootLayout.removeView(hWebView.vidwv);
            }
            startService(new Intent(this, OverlayService.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(audioStreamReader);
    }
}
