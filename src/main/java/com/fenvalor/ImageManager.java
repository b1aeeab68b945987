/*
 * Stores and looks up downloaded images by source URL, naming each file with the string
 * Utils.getSha256ForString returns for that URL, so one URL maps to one file name within a
 * directory. Saving goes through FileManager.saveImageFile, and lookups return a decoded Bitmap, a
 * FileProvider content URI or an existence flag, giving null or false when the file is missing.
 */
package com.fenvalor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

import androidx.core.content.FileProvider;

public class ImageManager {
    private final FileManager fileManager;
    private final String tag;

    public ImageManager(Context context) {
        tag = "FenvalorImageManager";
        fileManager = new FileManager(context);
    }

    /**
     * Unlike isImageExist, this lets any exception from hashing or the file check propagate.
     */
    public boolean checkImageExist(String directory, String imageURL) {
        String fileName = Utils.getSha256ForString(imageURL);
        return fileManager.fileExistsInDirectory(directory, fileName);
    }

    public Bitmap getImageFromUrl(String directory, String imageURL) {
        try {
            String fileName = Utils.getSha256ForString(imageURL);

            if (!fileManager.fileExistsInDirectory(directory, fileName)) {
                return null;
            }

            String pathToImage = fileManager.getPathForFile(directory, fileName);
            return BitmapFactory.decodeFile(pathToImage);
        } catch (Throwable t) {
        }
        return null;
    }

    public Uri getImageURIFromURL(Context context, String directory, String imageURL) {
        try {
            String fileName = Utils.getSha256ForString(imageURL);

            if (!fileManager.fileExistsInDirectory(directory, fileName)) {
                return null;
            }

            String pathToImage = fileManager.getPathForFile(directory, fileName);
            File image = new File(pathToImage);

            // getUriForFile throws when the authority or file path does not match a configured
            // FileProvider, and the catch turns any such exception into null.
            return FileProvider.getUriForFile(context, context.getPackageName() + "com.fenvalor.FenvalorFileProvider", image);
        } catch (Throwable t) {
        }
        return null;
    }

    public boolean isImageExist(String directory, String imageURL) {
        try {
            String fileName = Utils.getSha256ForString(imageURL);
            return fileManager.fileExistsInDirectory(directory, fileName);
        } catch (Throwable t) {
        }
        return false;
    }

    public boolean saveImage(String directory, String imageURL, Bitmap image) {
        String fileName = Utils.getSha256ForString(imageURL);
        fileManager.saveImageFile(directory, fileName, image);
        // saveImageFile reports nothing, so success is judged by whether the file exists
        // afterwards; a failed write deletes the file, making this false.
        return fileManager.fileExistsInDirectory(directory, fileName);
    }
}
