package jp.gr.java_conf.siranet.biorhythm;

import android.graphics.Bitmap;

/**
 * Runs AppUtils.saveBitmap with file name f on a background handler, holding the activity and the
 * bitmap until then.
 */
class SaveBitmapTask implements Runnable {

    final MainActivity activity;
    final String f;
    final Bitmap bitmap;

    SaveBitmapTask(
            MainActivity activity,
            String f,
            Bitmap bitmap) {
        this.activity = activity;
        this.f = f;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        AppUtils.saveBitmap(activity, f, bitmap);
    }

}
