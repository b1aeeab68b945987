/*
 * Downloads a list of image URLs in parallel, decodes each into a Bitmap and stores it through
 * ImageManager, returning how many were saved. Each URL runs as its own task on a cached thread
 * pool, and the caller blocks for at most ten seconds before the count is read.
 */
package com.fenvalor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ImageDownloader {
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap image = null;
        try {
            InputStream input = new URL(src).openStream();
            // decodeStream returns null for data it cannot decode, so a null result covers both
            // that case and an IOException.
            image = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException ex) {
        }
        return image;
    }

    public static int downloadAndSaveImages(Context context, List<String> imageList) {
        // A one-element array lets the lambdas increment a shared count; each increment is
        // synchronized on the array itself.
        int[] counter = { 0 };
        try {
            // subfolder of the app's private files directory
            final String folderName = "fenvalor";
            ExecutorService executor = Executors.newCachedThreadPool();

            ImageManager imageManager = new ImageManager(context);
            for (String url : imageList) {
                executor.submit(() -> downloadAndSave(url, imageManager, folderName, counter));
            }

            executor.shutdown();
            // Tasks still running after ten seconds are not cancelled, so their saves may be
            // missing from the returned count.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        return counter[0];
    }

    private static void downloadAndSave(String url, ImageManager imageManager, String folderName, int[] counter) {
        try {
            Bitmap image = getBitmapFromURL(url);

            if (image != null) {
                boolean isImageSaved = imageManager.saveImage(folderName, url, image);
                if (isImageSaved) {
                    synchronized (counter) {
                        counter[0]++;
                    }
                }
            }
        } catch (Throwable ignored) {
            Log.d("download Image", "error");
        }
    }
}
