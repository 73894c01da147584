/*
 * Activity listing the eleven app themes, where selecting a row saves its index through
 * ThemesList. The stored value read at creation is kept in the static theme so that onBackPressed
 * can tell whether it changed. If it changed, a restart dialog is shown and installed widgets are
 * sent an update. Either dialog button returns to Main, and "now" also finishes the running Main
 * activity first. If nothing changed, back goes straight to Main.
 */
package freedom.theanarch.org.freedom;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;

public class Themes extends Activity {

    /**
     * Static so ThemesList can inflate rows with this activity as context.
     */
    public static Activity activity = null;
    /**
     * Read by ThemesList to mark the selected row; ePref is its editor, which ThemesList uses to
     * save the choice.
     */
    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor ePref;
    public static String theme; //theme when the screen was opened, to detect a change

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_themes);

        activity = this;

        sharedPref = getSharedPreferences("Freedom", Context.MODE_PRIVATE);
        ePref = sharedPref.edit();

        // An empty string means no theme was ever chosen, which ThemesList shows as the first row
        // checked.
        theme = sharedPref.getString("theme", "");

        // Names and icons are parallel lists: index i in both describes theme i, and i is the
        // value stored on selection, so both must keep the same order and length.
        ArrayList<String> listInfo = new ArrayList<>();
        listInfo.add(getString(R.string.def_theme));
        listInfo.add(getString(R.string.white_theme));
        listInfo.add(getString(R.string.green_theme));
        listInfo.add(getString(R.string.blue_theme));
        listInfo.add(getString(R.string.purple_theme));
        listInfo.add(getString(R.string.red_theme));
        listInfo.add(getString(R.string.orange_theme));
        listInfo.add(getString(R.string.dark_green_theme));
        listInfo.add(getString(R.string.dark_blue_theme));
        listInfo.add(getString(R.string.dark_purple_theme));
        listInfo.add(getString(R.string.dark_red_theme));

        ArrayList<Integer> iconInfo = new ArrayList<>();
        iconInfo.add(R.drawable.themes_default);
        iconInfo.add(R.drawable.themes_white);
        iconInfo.add(R.drawable.themes_green);
        iconInfo.add(R.drawable.themes_blue);
        iconInfo.add(R.drawable.themes_purple);
        iconInfo.add(R.drawable.themes_red);
        iconInfo.add(R.drawable.themes_orange);
        iconInfo.add(R.drawable.themes_dark_green);
        iconInfo.add(R.drawable.themes_dark_blue);
        iconInfo.add(R.drawable.themes_dark_purple);
        iconInfo.add(R.drawable.themes_dark_red);

        RecyclerView list = (RecyclerView) findViewById(R.id.themesList);
        list.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        list.setItemAnimator(new DefaultItemAnimator());

        ThemesList adapter = new ThemesList(listInfo, iconInfo);
        list.setAdapter(adapter);
    }

    public void onBackPressed() {

        // Compares against the value captured in onCreate; e.g. opening with "" and tapping the
        // third row stores "2", which differs, so the dialog appears.
        if (!sharedPref.getString("theme", "").equals(theme)) { //if the theme was changed

            final Dialog restartDialog = new Dialog(activity);
            restartDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = restartDialog.getWindow();
            window.setBackgroundDrawableResource(R.drawable.transparent);

            restartDialog.setContentView(R.layout.activity_restart);
            WindowManager.LayoutParams wlp = window.getAttributes();
            window.setAttributes(wlp);
            restartDialog.show();
            restartDialog.setCanceledOnTouchOutside(true);

            //widget update
            Intent intent = new Intent(this, widget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Sends an update broadcast to the widget class carrying the ids of all its installed
            // instances.
            int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), widget.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intent);

            Button now = (Button) restartDialog.findViewById(R.id.now);
            now.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartDialog.dismiss();
                    // The only difference from later: Main.activity is finished before a new Main
                    // is started.
                    Main.themesLeave = false;
                    Main.activity.finish();

                    Intent intent = new Intent(Themes.this, Main.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.nill, R.anim.bottom_to_top);
                }
            });

            Button later = (Button) restartDialog.findViewById(R.id.later);
            later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartDialog.dismiss();
                    Main.themesLeave = false;

                    Intent intent = new Intent(Themes.this, Main.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.nill, R.anim.bottom_to_top);
                }
            });
        } else {
            Main.themesLeave = false;
            Intent intent = new Intent(this, Main.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.nill, R.anim.bottom_to_top);
        }
    }

    public void onPause() {

        super.onPause();
    }

    public void onResume() {

        super.onResume();
    }

    public void onDestroy() {

        super.onDestroy();
    }
}
