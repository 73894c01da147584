package freedom.theanarch.org.freedom.Handlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import freedom.theanarch.org.freedom.R;

/**
 * The ImageView's tag holds the full path of the favicon file to show, as a string.
 */
public class LoadImage extends AsyncTask<Object, Void, Bitmap> {

    private ImageView imv;
    private String path;

    public LoadImage(ImageView imv) {
        this.imv = imv;
        path = imv.getTag().toString();
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        // A missing or unreadable file gives null, and the placeholder is shown.
        return BitmapFactory.decodeFile(path);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Skip if the view has been reused for another row meanwhile
        if (imv.getTag().toString().equals(path)) {
            if (result != null) {
                imv.setImageBitmap(result);
            } else {
                imv.setImageResource(R.mipmap.ic_launcher);
            }
        }
    }
}
