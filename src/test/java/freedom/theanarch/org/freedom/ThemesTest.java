/*
 * Robolectric tests for the theme picker. The first test opens it from Main's options dialog and
 * picks a row. It checks that the row's index is saved under "theme" and the check mark moves.
 * Going back must then restyle the home-screen widget, and the restart dialog must relaunch Main
 * in the new colours. The second test checks that leaving with themesLeave set shows no dialog,
 * finishes, and returns to Main.
 */
package freedom.theanarch.org.freedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Themes saves a theme that Main and the widget apply. */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    /**
     * Resolving with resolveRefs true follows attribute references, so data holds the final colour
     * int, such as #455a64 for colorPrimary under the starting theme.
     */
    static int color(Main main, int attr) {
        TypedValue value = new TypedValue();
        main.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    @Test
    public void aChosenThemeRestartsMainAndTheWidgetInItsColours() {
        Main main = StartTest.start("https://example.org/");
        assertEquals(Color.parseColor("#455a64"), color(main, R.attr.colorPrimary));
        AppWidgetManager widgets = AppWidgetManager.getInstance(main);
        // The widget is created before the theme changes so that going back has an instance to
        // restyle, and id later fetches its view.
        int id = shadowOf(widgets).createWidget(widget.class, R.layout.widget);

        PanelsTest.click(main, R.id.options);
        PanelsTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.settings);
        PanelsTest.row(main, R.id.hbList, 2).itemView.performClick();
        // Themes is built from the intent Main actually started, so the test follows the real
        // navigation rather than launching the picker directly.
        Themes themes = Robolectric.buildActivity(Themes.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = themes.findViewById(R.id.themesList);
        // Settling lets the list lay out its rows; otherwise findViewHolderForAdapterPosition can
        // return null and checkOf would fail.
        PanelsTest.settle();
        assertEquals(11, list.getAdapter().getItemCount());
        // themes_check1 marks the selected row, and row 0 holds it before any choice.
        assertEquals(R.drawable.themes_check1, checkOf(list, 0));
        list.findViewHolderForAdapterPosition(8).itemView.performClick();
        PanelsTest.settle();
        // The index is stored as a string, so clicking row 8 saves "8".
        assertEquals("8", Main.sharedPref.getString("theme", ""));
        assertEquals(R.drawable.themes_check, checkOf(list, 0));
        assertEquals(R.drawable.themes_check1, checkOf(list, 8));

        themes.onBackPressed();
        PanelsTest.settle();
        TextView search = shadowOf(widgets).getViewFor(id).findViewById(R.id.search);
        assertEquals(Color.parseColor("#b6b6b6"), search.getCurrentTextColor());
        assertEquals(R.drawable.search_widget_dark_blue, shadowOf(search.getBackground()).getCreatedFromResId());

        // The dialog is the restart prompt that back raised after the change.
        Dialog restart = ShadowDialog.getLatestDialog();
        restart.findViewById(R.id.now).performClick();
        assertTrue(main.isFinishing());
        Intent again = shadowOf(themes).getNextStartedActivity();
        Main restarted = Robolectric.buildActivity(Main.class, again).setup().get();
        assertEquals(Color.parseColor("#0d47a1"), color(restarted, R.attr.colorPrimary));
        assertEquals(Color.WHITE, color(restarted, R.attr.lightestText));
    }

    @Test
    public void backWithoutAChangeOffersNoRestart() {
        StartTest.start("https://example.org/");
        Main.ePref.putString("theme", "3").apply();
        Themes themes = Robolectric.buildActivity(Themes.class).setup().get();
        // The flag is set just before back, and the test expects back to clear it to false.
        Main.themesLeave = true;
        themes.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(themes.isFinishing());
        assertEquals(Main.class.getName(), shadowOf(themes).getNextStartedActivity().getComponent().getClassName());
        assertEquals(false, Main.themesLeave);
    }

    /**
     * Reads the resource id behind a row's check icon; the row must already be laid out.
     */
    static int checkOf(RecyclerView list, int position) {
        ImageView check = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.check);
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }
}
