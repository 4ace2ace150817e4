/*
 * Reads EXIF metadata from a stream through ExifInterface; read failures reach the caller as
 * IOException.
 */
package jp.gr.java_conf.siranet.biorhythm;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public abstract class ExifHelper {

    public static ExifInterface readExif(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }
}
