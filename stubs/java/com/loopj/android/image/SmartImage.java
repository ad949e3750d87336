// Stand-in for loopj's SmartImage (android-smart-image-view, not served here): an image source
// that SmartImageView asks for its bitmap off the main thread.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage {

    Bitmap getBitmap(Context context);
}
