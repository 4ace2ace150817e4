/*
 * Both methods ignore their arguments and return 0, so log calls produce no output.
 */
package jp.gr.java_conf.siranet.biorhythm;

public abstract class LogUtil {

    static int debugLog(String message) {
        return 0;
    }

    static int log(String tag, String message) {
        return 0;
    }
}
