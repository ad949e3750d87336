/*
 * Fills an ImageView from the local image cache and falls back to download when the image is
 * missing. A cache hit is shown at once. On a miss, a placeholder decoded from the given resource
 * is shown, the file is downloaded under nameImage, and the callback looks the cache up again,
 * showing the result with a fade-in.
 */
package it.upmap.upmap.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.ServiceOperation;

public class ImageDownloader {

    public static void loadImage(final Context mContext,
                                 final ImageView imageView,
                                 final String fileUrl,
                                 final String nameImage,
                                 int placeholderResId) {
        // The cache is keyed by nameImage, the same name the download is stored under, so the
        // callback's lookup finds the new file.
        Bitmap bitmap = Service.getInstance().getBitmapWithFileName(nameImage);
        if (bitmap == null) {
            final Bitmap defaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), placeholderResId);
            imageView.setImageBitmap(defaultBitmap);

            Service.getInstance().downloadFile(1, fileUrl, nameImage, new ServiceOperation.OnServiceOperationListener() {
                @Override
                public void OnServiceOperationComplete(boolean success, String message, Object data) {
                    // The success flag is ignored. After a failed download the cache lookup
                    // returns null and the placeholder stays.
                    if (imageView != null) {
                        Bitmap downloadedBitmap = Service.getInstance().getBitmapWithFileName(nameImage);
                        if (downloadedBitmap == null) return;
                        // The fade-in plays only when a downloaded bitmap replaces the
                        // placeholder, never on a cache hit.
                        Animation fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.anim_image_show);
                        imageView.startAnimation(fadeIn);
                        imageView.setImageBitmap(downloadedBitmap);
                    }
                }
            });
         }else {
            imageView.setImageBitmap(bitmap);
        }
    }
}
