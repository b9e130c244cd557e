/*
 * Builds file and folder paths. Dat and bmp files live in named subfolders of the app's internal
 * files directory, created on first request, while a separate set of helpers points at the app's
 * folder under external storage's Android/data.
 */
package com.quaritec.massagechair.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {

    public static String getDatFilePath(Context context, String fileName) {
        return getFilePath(context, "dat", fileName);
    }

    public static String getBmpFilePath(Context context, String fileName) {
        return getFilePath(context, "bmp", fileName);
    }

    public static boolean isFolderExist (Context context, String folderPath) {
        File f = new File(folderPath);
        if (f.exists() && f.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates Android/data and then the package folder beneath it on external storage, skipping
     * any that already exists as a directory.
     */
    public static void createFileFolderPath(Context context) {
        String createPath = FileUtil.getSdcardPath() + "/Android/data";
        if (!isFolderExist(context,createPath)) {
            makeFolder(createPath);
        }
        createPath = FileUtil.getSdcardPath() + "/Android/data/"+ context.getPackageName();
        if (!isFolderExist(context,createPath)) {
            makeFolder(createPath);
        }
    }

    public static void makeFolder(String name) {
        File f = new File(name);
        f.mkdirs();
    }

    public static String getFileFolderPath(Context context) {
        return getSdcardPath()+"/Android/data/"+context.getPackageName()+"/";
    }

    public static String getSdcardPath() {
        File path = Environment.getExternalStorageDirectory();
        return path.toString();
    }

    public static String getFilePath(Context context, String dir, String fileName) {
        return getApplicationDirectory(context, dir) + File.separator + fileName;
    }

    /**
     * Creates the subfolder with mkdir, which makes only one level, when it is missing, then
     * returns its path without a trailing separator; getDatFilePath(ctx, "a.dat") therefore yields
     * <filesDir>/dat/a.dat.
     */
    public static String getApplicationDirectory(Context context, String dir) {
        File f = new File(context.getFilesDir().toString() + File.separator + dir);
        if (!f.exists())
            f.mkdir();
        return context.getFilesDir().toString() + File.separator + dir;
    }

}
