// Stand-in for Glide's RequestOptions: the Glide stand-in applies no options.
package com.bumptech.glide.request;

public class RequestOptions {

    public static RequestOptions a() {
        return new RequestOptions();
    }
}
