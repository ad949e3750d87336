// Stand-in for loopj's SmartImageView (android-smart-image-view, not served here): an ImageView
// that loads the bitmap of a SmartImage on a worker thread and shows it when it is ready. The
// image shown until then stays when the source gives no bitmap; a newer setImage call on the same
// view (a recycled list row) wins over an older one still loading.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {

    private static final int LOADING_THREADS = 4;
    private static final ExecutorService sThreadPool = Executors.newFixedThreadPool(LOADING_THREADS);
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private int mRequest;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImage(final SmartImage image) {
        final int request = ++mRequest;
        if (image == null) return;
        final Context context = getContext();
        sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = image.getBitmap(context);
                } catch (RuntimeException e) {
                    Log.w("SmartImageView", "Image could not be loaded", e);
                }
                final Bitmap result = bitmap;
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request == mRequest && result != null) setImageBitmap(result);
                    }
                });
            }
        });
    }
}
