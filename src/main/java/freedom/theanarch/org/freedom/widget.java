/*
 * Home screen widget provider. On each update it builds the layout for every given widget ID,
 * tints the search field to the saved theme, and makes a tap open Main. The theme is read as a
 * string from the Freedom preferences. Values 1 to 10 each pick a background drawable and a text
 * colour. Any other value, including a missing one, leaves the layout's own look.
 */
package freedom.theanarch.org.freedom;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;

public class widget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] widgetIDs) {
        // Each ID gets its own RemoteViews, but all of them share the same intent and theme.
        for (int i = 0; i < widgetIDs.length; i++) {
            int widgetID = widgetIDs[i];

            Intent intent = new Intent(context, Main.class);
            // The URI widget: is set as the intent's data, where the launched activity can read it
            // from its intent.
            intent.setData(Uri.parse("widget:"));

            // Every widget builds an equal intent with request code 0 and no flags, so they all
            // resolve to the same PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

            // When theme is unset, getString returns "", so no branch below matches.
            SharedPreferences prefs = context.getSharedPreferences("Freedom", Context.MODE_PRIVATE);
            // getString is called again in each branch; the checks run in order from 1 to 10 and
            // at most one matches.
            if (prefs.getString("theme", "").equals("1")) {
                remoteViews.setTextColor(R.id.search, Color.parseColor("#aaaaaa"));
                // setInt with a method name makes the widget host call setBackgroundResource on
                // the search view, because RemoteViews cannot reach the view directly.
                remoteViews.setInt(R.id.search, "setBackgroundResource", R.drawable.search_widget_white);
            /* white */
            } else if (prefs.getString("theme", "").equals("2")) {
                remoteViews.setTextColor(R.id.search, Color.parseColor("#b6c6b6"));
                remoteViews.setInt(R.id.search, "setBackgroundResource", R.drawable.search_widget_green);
            /* green*/
            } else if (prefs.getString("theme", "").equals("3")) {
                remoteViews.setTextColor(R.id.search, Color.parseColor("#b6c6b6"));
                remoteViews.setInt(R.id.search, "setBackgroundResource", R.drawable.search_widget_blue);
            /* blue */
            } else if (prefs.getString("theme", "").equals("4")) {
                remoteViews.setTextColor(R.id.search, Color.parseColor("#b6c6b6"));
                remoteViews.setInt(R.id.search, "setBackgroundResource", R.drawable.search_widget_purple);
                /* purple */
            } else if (prefs.getString("theme", "").equals("5")) {
                remoteViews.setTextColor(R.id.search, Color.parseColor("#b6c6b6"));
                remoteViews.setInt(R.id.search, "setBackgroundResource", R.drawable.search_widget_red);
                /* red*/
            } else if (prefs.getString("theme", "").equals("6")) {
                remoteViews.setTextColor(R.id.search, Color.parseColor("#999999"));
                remoteViews.setInt(R.id.search, "setBackgroundResource", R.drawable.search_widget_orange);
                /* orange*/
            } else if (prefs.getString("theme", "").equals("7")) {
                remoteViews.setTextColor(R.id.search, Color.parseColor("#b6b6b6"));
                remoteViews.setInt(R.id.search, "setBackgroundResource", R.drawable.search_widget_dark_green);
                /* dark green*/
            } else if (prefs.getString("theme", "").equals("8")) {
                remoteViews.setTextColor(R.id.search, Color.parseColor("#b6b6b6"));
                remoteViews.setInt(R.id.search, "setBackgroundResource", R.drawable.search_widget_dark_blue);
                /* dark blue */
            } else if (prefs.getString("theme", "").equals("9")) {
                remoteViews.setTextColor(R.id.search, Color.parseColor("#a6a6a6"));
                remoteViews.setInt(R.id.search, "setBackgroundResource", R.drawable.search_widget_dark_purple);
            /* dark purple */
            } else if (prefs.getString("theme", "").equals("10")) {
                remoteViews.setTextColor(R.id.search, Color.parseColor("#a6a6a6"));
                remoteViews.setInt(R.id.search, "setBackgroundResource", R.drawable.search_widget_dark_red);
                /* dark red */
            }

            // The whole widget root is the tap target, not only the search field.
            remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent);

            // Pushes the built views to the widget host; until this runs, the widget on screen
            // keeps its old look.
            widgetManager.updateAppWidget(widgetID, remoteViews);

        }
    }
}
