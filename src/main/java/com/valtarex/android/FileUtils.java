/*
 * Resolves folders under the public DCIM directory: an app folder, plus named subfolders inside
 * it. Each folder is created on first request.
 */
package com.valtarex.android;

import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.File;

public class FileUtils {
    public static final String APP_DIR_NAME = "CoupleCamera";

    public static final String DIR_TYPE_PHOTOS_BY_PARTNER = "Photos_by_partner";

    /**
     * Calls getRootDir first so the app folder exists before the child is made. File.mkdir creates
     * only one level, so the child's parent must already be there.
     */
    private static File getOrCreateDir(String dirName) {
        File appDir = getRootDir();

        File dir = new File(appDir, dirName);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    @NonNull
    public static File getRootDir() {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File appDir = new File(root, APP_DIR_NAME);
        if (!appDir.exists()){
            appDir.mkdir();
        }
        return appDir;
    }

    public static File getDir(String type) {
        return getOrCreateDir(type);
    }

    private static void clearFolder(File folder) {
        for (File file : folder.listFiles()) {
            file.delete();
        }
    }


}
