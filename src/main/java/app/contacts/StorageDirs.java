/*
 * Holds two File roots read once at class load: the external storage root and the public Documents
 * folder that recordings are stored under.
 */
package app.contacts;

import android.os.Environment;

import java.io.File;

public class StorageDirs {

    public static final File externalStorage = Environment.getExternalStorageDirectory();
    public static final File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
}
