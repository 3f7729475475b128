/*
 * Resolves the storage root once per instance and hands out named subfolders of it, creating each
 * on demand. Every call builds a fresh File from the root fixed in the constructor.
 */
package com.pelralia.iotree.storage;

import android.content.Context;

import com.pelralia.iotree.application.PuremateApplication;

import java.io.File;

/**
 * The app's own folders: temp holds avatars, photos and pictures by bare file name, icon the
 * screenshots made for sharing. Both lie in the app's external files dir (the internal one when
 * there is no external storage), which the FileProvider covers.
 */
public class FileStorage {

    private final File rootDir;

    public FileStorage() {
        Context context = PuremateApplication.getInstance();
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files dir is used then.
        rootDir = dir != null ? dir : context.getFilesDir();
    }

    public File getTempDir() {
        return makeDir("temp");
    }

    public File getIconDir() {
        return makeDir("icon");
    }

    private File makeDir(String name) {
        File dir = new File(rootDir, name);
        if (!dir.exists()) {
            // The folder is made on each call if it is missing, so deleting it between calls does
            // no harm. The File is returned whatever mkdirs reports.
            dir.mkdirs();
        }
        return dir;
    }
}
