/*
 * Passes each incoming intent on to Main with the same data URI and a new-task flag, then
 * finishes. This happens both on first launch and when a new intent arrives.
 */
package freedom.theanarch.org.freedom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class VideoHandler extends Activity {
    //forwards the incoming intent's data to Main
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_videohandler);

        Intent intent = getIntent();

        Intent mainIntent = new Intent(this, Main.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only the data URI is copied; the incoming action and extras are not passed on.
        mainIntent.setData(intent.getData());

        startActivity(mainIntent);
        finish();
    }

    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        Intent mainIntent = new Intent(this, Main.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.setData(intent.getData());

        startActivity(mainIntent);
        finish();
    }
}
