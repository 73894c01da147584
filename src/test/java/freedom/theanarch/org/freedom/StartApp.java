package freedom.theanarch.org.freedom;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on the Robolectric host, as the README shows: Main, on -Durl=... when given.
 * Prints what the screen holds and writes target/main.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) {
            intent.setData(Uri.parse(url));
        }
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        // The host fires no page callbacks: the page's start is passed on as an engine would.
        Main.hWebView.wv.getWebViewClient().onPageStarted(Main.hWebView.wv, Main.hWebView.wv.getUrl(), null);

        System.out.println("Tabs: " + ((Button) main.findViewById(R.id.tabs)).getText());
        System.out.println("Address: " + ((EditText) main.findViewById(R.id.search)).getText());

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
