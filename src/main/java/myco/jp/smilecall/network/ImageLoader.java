/*
 * Downloads a bitmap on a background thread from the URL given as the first execute argument, then
 * sets it on the UI thread into the ImageView passed to the constructor. A blank URL, any
 * exception or data that does not decode yields null, which leaves the view's current image
 * unchanged.
 */
package myco.jp.smilecall.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class ImageLoader extends AsyncTask<String, Void, Bitmap> {
    private ImageView mImage;

    public ImageLoader(ImageView image) {
        mImage = image;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            if (StringUtils.isBlank(params[0])) {
                return null;
            }
            Log.d("ImageLoader", params[0]);
            URL url = new URL(params[0]);
            try (InputStream in = url.openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (Throwable e) {
            // Also covers a call with no arguments, where reading params[0] throws.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result == null) {
            return;
        }
        mImage.setImageBitmap(result);
    }
}
