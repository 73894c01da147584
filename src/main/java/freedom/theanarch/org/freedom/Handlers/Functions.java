/*
 * Shows a short toast that uses the app's own toast layout instead of the default one, building
 * its views through Main.activity.
 */
package freedom.theanarch.org.freedom.Handlers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import freedom.theanarch.org.freedom.Main;
import freedom.theanarch.org.freedom.R;

public class Functions {
    public static void makeToast(String message) {
        final Toast toast = new Toast(Main.activity);
        // The layout is inflated through the activity's inflater, so it takes that activity's
        // theme; the message goes into its TextView with id text.
        final View customToastView = Main.activity.getLayoutInflater().inflate(R.layout.activity_toast, (ViewGroup) Main.activity.findViewById(R.id.toast_root));
        final TextView toastText = (TextView) customToastView.findViewById(R.id.text);
        toastText.setText(message);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(customToastView);
        toast.show();
    }
}
