/*
 * Collects static helpers for the app: bitmap loading and saving in internal storage, bitmap
 * scaling, rotation and matrix transforms, unit and time conversions, device queries (locale,
 * version code, adaptive banner size, colours) and a rating string built from two wave values. The
 * methods keep no state and do not depend on each other, except that scaleBitmap takes its factor
 * from getScaleFactor so an image fits inside a target size. The class is abstract and has only
 * static members. Version-dependent platform calls branch on Build.VERSION.SDK_INT so that older
 * devices use the older APIs.
 */
package jp.gr.java_conf.siranet.biorhythm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import com.google.android.gms.ads.AdSize;

public abstract class AppUtils {
    /**
     * 変形されたBitmapを取得
     * @param bitmap
     * @param m Matrix
     * @return Bitmap
     */
    public static Bitmap transformBitmap(Bitmap bitmap, Matrix m) {
        // Draws the whole source through m into a new bitmap; the final true turns on filtering so
        // scaled or rotated pixels are smoothed.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /**
     * ２つの時刻の時間差を秒単位で計算
     * @param t1
     * @param t2
     * @return 秒数
     */
    public static int secondsBetween(long t1, long t2) {
        final int MILLISECONDS_PER_SECOND = 1000;
        // Integer division truncates toward zero: t1 = 0 and t2 = 2999 give 2, and a t1 later than
        // t2 gives a negative count.
        return (int) ((t2 - t1) / MILLISECONDS_PER_SECOND);
    }

    /**
     * dp単位からpx単位に変換
     * @param dp　dp
     * @param context
     * @return px
     */
    public static float dpToPx(float dp, Context context) {
        // density is the display's px-per-dp ratio, so 10 dp on a density 2.0 screen gives 20.0
        // px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * 画面情報を取得します。
     */
    public static AdSize getScreenInfo(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // From API 30 the real metrics, which cover the full display, are used; earlier versions
        // use getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display.getRealMetrics(outMetrics);
        } else {
            display.getMetrics(outMetrics);
        }
        // Dividing pixels by density gives the width in dp, which the anchored adaptive banner
        // needs: 1080 px at density 3.0 asks for a 360 dp wide banner.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) (outMetrics.widthPixels / outMetrics.density));
    }

    public static Locale getLocale(Context context) {
        Locale locale = null;
        // From API 24 the configuration holds a locale list, and its first entry is the preferred
        // one; older versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }

    /**
     * スケーリングファクタを取得します。
     */
    public static float getScaleFactor(Size imageSize, Size screenSize) {
        // 引数チェック
        int imageWidth = imageSize.getWidth();
        int imageHeight = imageSize.getHeight();
        // A non-positive image side would make the ratios below divide by zero, so 0 is returned
        // instead.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return 0;
        }

        // スケーリングファクタを取得
        float xFactor = (float) screenSize.getWidth() / (float) imageWidth;
        float yFactor = (float) screenSize.getHeight() / (float) imageHeight;
        // The smaller ratio is chosen so both sides fit inside the screen size with the aspect
        // ratio kept: a 200x100 image on 400x400 gives xFactor 2 and yFactor 4, so 2 is returned
        // and the result is 400x200.
        if (yFactor > xFactor) {
            return xFactor;
        } else {
            return yFactor;
        }
    }

    /**
     * バージョンコードを返します。
     */
    public static int getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info;
        try {
            info = packageManager.getPackageInfo(context.getPackageName(), 0);
            int version;
            // From API 28 the version code is a long and is narrowed to int here; earlier versions
            // read the int field directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                version = (int) info.getLongVersionCode();
            } else {
                version = info.versionCode;
            }
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, the error is only logged and 0 is returned.
            return 0;
        }
    }

    /**
     * アプリの内部ストレージから画像(Bitmap)を復元します。
     */
    public static Bitmap loadBitmap(Context context, String srcFilePath) {
        FileInputStream input;
        try {
            // The path is relative to the app's private files directory; a missing file yields
            // null rather than an exception, so callers must check for null.
            input = context.openFileInput(srcFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Fileが見つからなければ読み込まない
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A mutable bitmap lets callers draw on the decoded image directly; decodeStream also
        // returns null for data it cannot decode.
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * bioWaveのアスペクト表示を取得します。
     */
    public static String getAspectText(Context context, float bioWave, float dailyWave) {
        StringBuffer aspectString;
        aspectString = new StringBuffer();
        // A negative product means the two values have opposite signs, which always gives the bad
        // mark and a down arrow; a zero product falls through to the good branch.
        if (bioWave * dailyWave < 0) {
            aspectString.append(context.getString(R.string.bad));
            aspectString.append(context.getString(R.string.downarrow));
        }
        else {
            aspectString.append(context.getString(R.string.good));
            // The good mark is added once, plus once for each threshold exceeded, so count runs
            // from 1 to 5: bioWave 0.5 passes -0.809, -0.309 and +0.309, giving count 4 and four
            // good marks.
            int count = 1;
            if (bioWave > -0.809016994) {
                aspectString.append(context.getString(R.string.good));
                count ++;
            }
            if (bioWave > -0.309016994) {
                aspectString.append(context.getString(R.string.good));
                count ++;
            }
            if (bioWave > +0.309016994) {
                aspectString.append(context.getString(R.string.good));
                count ++;
            }
            if (bioWave > +0.809016994) {
                aspectString.append(context.getString(R.string.good));
                count ++;
            }
            // Only counts 2 to 4 get an arrow: with bioWave 0.5 and dailyWave 0.7 the difference
            // 0.2 is positive, so the double arrow is added, while count 1 or 5 ends with marks
            // only.
            if (2 <= count && count <= 4) {
                if (dailyWave - bioWave > 0) {
                    aspectString.append(context.getString(R.string.doublearrow));
                } else {
                    aspectString.append(context.getString(R.string.uparrow));
                }
            }
        }
        return aspectString.toString();
    }

    public static int getColorCompat(Context context, int colorResId) {
        // From API 23 the colour is resolved through ContextCompat; older versions fall back to
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(context, colorResId);
        } else {
            return context.getResources().getColor(colorResId);
        }
    }

    /**
     * アプリの内部ストレージに画像(Bitmap)を保存・上書きします。
     */
    public static void saveBitmap(Context context, String dstFilePath, Bitmap bitmap) {
        // MODE_PRIVATE replaces any existing file of that name, and PNG is lossless, so the
        // quality value of 100 has no effect; open and write errors are only logged, and the
        // caller gets no sign of failure.
        FileOutputStream output;
        try {
            // ファイルを上書き
            output = context.openFileOutput(dstFilePath, Context.MODE_PRIVATE);

            // Pictureを保存
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 画像(Bitmap)をサイズ変更します。
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, Size size) {
        // 引数チェック
        if (bitmap == null) return null;

        // 元画像のサイズを取得
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        Size bitmapSize = new Size(bmpWidth, bmpHeight);

        // スケーリングファクタを取得
        float factor = getScaleFactor(bitmapSize, size);
        Matrix matrix = new Matrix();
        // The same factor on both axes keeps the aspect ratio; the source bitmap is neither
        // recycled nor changed, so the caller ends up holding both bitmaps.
        matrix.postScale(factor, factor);

        // 画像を拡大/縮小
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);

        //bitmapを解放せずに縮小画像を返す
        return scaled;
    }

    /**
     * 画像(Bitmap)を回転します。
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        Matrix rotateMatrix = new Matrix();
        // createBitmap sizes the result to the rotated bounds, so 90 or 270 degrees swaps width
        // and height.
        rotateMatrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
    }

}
