package app.reminder;

import android.content.Context;

import java.io.File;

/**
 * Run just before the app ends its process: deletes what the app left in its cache folder.
 */
public class AppCleaner {

    private Context context;

    public AppCleaner(Context context) {
        this.context = context;
    }

    public void clean() {
        delete(context.getCacheDir());
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
                child.delete();
            }
        }
    }
}
