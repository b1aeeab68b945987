/*
 * Manages files under a fenvalor folder in the app's private files directory, taking every
 * directory and file name relative to that base and joining them by string concatenation. The
 * constructor fixes and creates the base, writes create their subdirectory on demand, and deletes
 * recurse through trees. Most failures are swallowed and surface as null, false or a removed file.
 */
package com.fenvalor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {
    private static final String FENVALOR_SUBFOLDER = "fenvalor";
    private static final String FILE_PATH_SEPARATOR = "/";

    private final String basePath;
    private final String tag;

    public FileManager(Context context) {
        // basePath ends with a separator and callers add another, so built paths hold a doubled
        // slash, which java.io.File normalizes away.
        basePath = context.getFilesDir().getAbsolutePath() + FILE_PATH_SEPARATOR + FENVALOR_SUBFOLDER + FILE_PATH_SEPARATOR;
        createBaseFolderIfRequired(basePath);
        tag = "FenvalorFileManager";

        // Installs a StrictMode VM policy built with no checks enabled, replacing whatever VM
        // policy the process had.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    private void createBaseFolderIfRequired(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdir creates only this last level, so it needs the files directory to exist
            // already; its result is ignored.
            dir.mkdir();
        }
    }

    private void createDirectoryIfRequired(String directory) {
        if (!doesDirectoryExists(directory)) {
            createDirectory(directory);
        }
    }

    private void deleteDirectory(File path) {
        File[] files = path.listFiles();
        // listFiles returns null for a plain file or on an I/O error, so such a path is deleted
        // directly, which also lets deleteFolder remove a single file.
        if (files == null) {
            path.delete();
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectory(file);
            }
            else {
                file.delete();
            }
        }
        path.delete();
    }

    public void clearFiles() {
        File listDir = new File(basePath);
        if (!listDir.exists()) {
            return;
        }
        if (listDir.isDirectory()) {
            deleteDirectory(listDir);
        }
    }

    public boolean createDirectory(String directory) {
        // mkdirs also recreates the base folder if clearFiles has removed it.
        return new File(basePath + FILE_PATH_SEPARATOR + directory).mkdirs();
    }

    public void deleteFolder(String path) {
        File dir = new File(basePath + FILE_PATH_SEPARATOR + path);
        deleteDirectory(dir);
    }

    /**
     * Only existence is checked, so this also returns true when the name is a regular file.
     */
    public boolean doesDirectoryExists(String directory) {
        try {
            File file = new File(basePath + FILE_PATH_SEPARATOR + directory);
            return file.exists();
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean fileExistsInDirectory(String directory, String name) {
        String fullPath = basePath + FILE_PATH_SEPARATOR + directory + FILE_PATH_SEPARATOR + name;
        return new File(fullPath).exists();
    }

    public File getFileByName(String directory, String fileName) {
        return new File(basePath + FILE_PATH_SEPARATOR + directory , fileName);
    }

    public String getPathForFile(String directory, String name) {
        return basePath + FILE_PATH_SEPARATOR + directory + FILE_PATH_SEPARATOR + name;
    }

    public File saveFile(String directory, String filename, InputStream inputStream) {
        try {
            byte[] data = new byte[1024];
            int count;

            createDirectoryIfRequired(directory);
            File outFile = new File(basePath + FILE_PATH_SEPARATOR + directory + FILE_PATH_SEPARATOR + filename);
            // try-with-resources closes the output, but inputStream stays owned by the caller and
            // is not closed here.
            try (OutputStream output = new FileOutputStream(outFile)) {
                while ((count = inputStream.read(data)) > 0) {
                    output.write(data, 0, count);
                }
            }
            return outFile;
        } catch (Throwable t) {
            return null;
        }
    }

    public void saveImageFile(String directory, String filename, Bitmap bitmapToSave) {
        createDirectoryIfRequired(directory);

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(basePath + FILE_PATH_SEPARATOR + directory + FILE_PATH_SEPARATOR + filename);

            // PNG is lossless, so Android ignores the quality value 90; a false result is turned
            // into an exception so the catch block removes the file.
            if (!bitmapToSave.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream)) throw new IOException("image not written");

            bitmapToSave.recycle();
        } catch (Throwable t) {
            // Removing the partial file lets ImageManager.saveImage, which checks existence
            // afterwards, report the failure.
            new File(getPathForFile(directory, filename)).delete();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
