/*
 * Decodes an image into a Bitmap that is scaled down to suit a target size. It opens the source
 * stream twice through the same downloader. The first pass reads only the image bounds, so it can
 * pick a sample factor from the target size and the view's scale type. The second pass decodes the
 * pixels with that factor. Each stream is closed in a finally block, even when decoding throws.
 */
package com.lenovo.homecloudpad.pictures.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class BitmapGenerate {

    private final URI mImageUri;
    private final ImageDownload mImageDownloader;

    public BitmapGenerate(URI imageUri, ImageDownload imageDownload) {
        mImageUri = imageUri;
        mImageDownloader = imageDownload;
    }

    /**
     * Throws IOException when either stream open fails. BitmapFactory.decodeStream returns null
     * rather than throwing when the data cannot be decoded, so callers must check for null.
     */
    public Bitmap generateBitmap(ImageInfo imageInfo) throws IOException {
        BitmapFactory.Options decodeOptions = getBitmapOptionsForImageDecoding(imageInfo);
        // A second stream is needed because the bounds pass in computeImageScale has already
        // consumed and closed the first one.
        InputStream imageStream = mImageDownloader.getStream(mImageUri);
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeStream(imageStream, null, decodeOptions);
        } finally {
            imageStream.close();
        }
        return bmp;
    }

    private BitmapFactory.Options getBitmapOptionsForImageDecoding(ImageInfo info) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // An inSampleSize of N makes the decoder keep every Nth pixel in each direction, so memory
        // falls by roughly N squared. The decoder may round N down to a power of two.
        options.inSampleSize = computeImageScale(info);
        return options;
    }

    private int computeImageScale(ImageInfo info) throws IOException {
        int targetWidth = info.getWidth();
        int targetHeight = info.getHeight();
        // Decode only the bounds to learn the source image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream imageStream = mImageDownloader.getStream(mImageUri);
        try {
            BitmapFactory.decodeStream(imageStream, null, options);
        } finally {
            imageStream.close();
        }

        // With inJustDecodeBounds set, no pixels are allocated, and these fields hold the source
        // size, or -1 if the bounds could not be read.
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        // Integer division; a zero target gives a factor of 0. Example: a 1000x600
        // source for a 200x200 target gives 5 and 3. Negative targets give negative factors, which
        // are clamped below.
        int widthScale = targetWidth != 0 ? imageWidth / targetWidth : 0;
        int heightScale = targetHeight != 0 ? imageHeight / targetHeight : 0;
        int scale;
        // Requires an ImageView in info; the scale type decides whether the image must fit inside
        // the view or fill it.
        ImageView.ScaleType viewScaleType = info.getImageView().getScaleType();
        switch (viewScaleType) {
            case FIT_XY:
            case CENTER_INSIDE:
            case FIT_END:
            case FIT_START:
                // These scale types show the whole image inside the view, so the larger factor
                // keeps both sides within the target. For example, 5 and 3 give 5, which turns
                // 1000x600 into about 200x120.
                scale = Math.max(widthScale, heightScale);
                break;
            default:
                // Other scale types crop or fill, so the smaller factor keeps both sides at least
                // at the target size. For example, 5 and 3 give 3, about 333x200, before any
                // rounding by the decoder.
                scale = Math.min(widthScale, heightScale);
                break;
        }
        // Zero or negative factors come from unknown targets (-1, or layout sizes such as -2) or
        // from unreadable bounds. A factor of 1 decodes at full size.
        if (scale < 1) {
            scale = 1;
        }
        return scale;
    }
}
