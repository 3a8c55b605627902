package com.zenneria.videos.legobatman.Utilities;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads remote images into views. Picasso fetches, caches and decodes them off the main thread.
 */
public class ImageUtils {

    public static void displayThumbnail(Context context, String url, ImageView imageView) {
        Picasso.with(context).load(url).into(imageView);
    }
}
