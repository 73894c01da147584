package freedom.theanarch.org.freedom;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void startShowsOneTabOnTheHomepage() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("1", ((Button) main.findViewById(R.id.tabs)).getText().toString());
        assertEquals("https://google.com", Main.hWebView.wv.getUrl());
    }
}
