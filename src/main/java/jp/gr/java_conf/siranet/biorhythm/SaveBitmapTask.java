package jp.gr.java_conf.siranet.biorhythm;

import android.graphics.Bitmap;

/**
 * Runs AppUtils.saveBitmap with the given file name on a background handler, holding the
 * activity and the bitmap until then.
 */
class SaveBitmapTask implements Runnable {

    final MainActivity activity;
    final String fileName;
    final Bitmap bitmap;

    SaveBitmapTask(
            MainActivity activity,
            String fileName,
            Bitmap bitmap) {
        this.activity = activity;
        this.fileName = fileName;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        AppUtils.saveBitmap(activity, fileName, bitmap);
    }

}
