/*
 * Renders a tab thumbnail off the main thread. The ImageView's tag is an index into TabsList.wvs;
 * that web view's drawing cache is cut to a 3:2 band. The result, or a placeholder on failure, is
 * set only if the tag is unchanged.
 */
package freedom.theanarch.org.freedom.Handlers;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import freedom.theanarch.org.freedom.R;
import freedom.theanarch.org.freedom.TabsList;

public class LoadTabImage extends AsyncTask<Object, Void, Bitmap> {

    private ImageView imv;
    private String path;

    public LoadTabImage(ImageView imv){
        this.imv = imv;
        path = imv.getTag().toString();
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        try{
            Bitmap capture;
            try {
                capture = TabsList.wvs.get(Integer.parseInt(imv.getTag().toString())).getDrawingCache();
                // For a landscape capture, the height is first rescaled to (width/3)*2 and then
                // cropped to the same size. A 1000x600 capture becomes 1000x666.
                if(capture.getHeight() < capture.getWidth()) {
                    capture = Bitmap.createScaledBitmap(capture, capture.getWidth(), ((capture.getWidth()/3)*2), false);
                    capture = Bitmap.createBitmap(capture, 0, 0, capture.getWidth(), (capture.getWidth()/3)*2);
                } else {
                    // A portrait capture keeps its top band: 720x1280 becomes 720x480.
                    capture = Bitmap.createBitmap(capture, 0, 0, capture.getWidth(), (capture.getWidth() / 3) * 2);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }
            return capture;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result){
        // Skip if the view has been reused for another tab meanwhile
        if(imv.getTag().toString().equals(path)) {
            if (result != null && imv != null) {
                imv.setImageBitmap(result);
            } else {
                imv.setImageResource(R.drawable.screenshot);
            }
        }
    }
}
