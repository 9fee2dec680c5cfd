// Stand-in for Glide: no download or cache; it puts the image's Uri into the ImageView.
package com.bumptech.glide;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;

public class Glide {
    private Uri uri;

    public static Glide with(Context context) {
        return new Glide();
    }

    public Glide load(Uri uri) {
        this.uri = uri;
        return this;
    }

    public Glide apply(RequestOptions options) {
        return this;
    }

    /**
     * Sets the image at once; Glide loads asynchronously.
     */
    public void into(ImageView view) {
        view.setImageURI(this.uri);
    }
}
