package jp.gr.java_conf.siranet.biorhythm;

import android.app.Application;

/**
 * The application named in the manifest; it holds the one Storage that Storage.getInstance returns.
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    private Storage storage;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        storage = new Storage();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public Storage getStorage() {
        return storage;
    }
}
