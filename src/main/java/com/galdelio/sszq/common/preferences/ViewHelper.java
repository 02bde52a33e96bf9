package com.galdelio.sszq.common.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequest;

public class ViewHelper {
    public ViewHelper() {
    }

    /**
     * Builds a new Typeface on every call; fontName is a path inside assets.
     */
    public static void setFontFromAsset(Context context, TextView textView, String fontName) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), fontName);
        textView.setTypeface(tf);
    }

    /**
     * Decodes at the view's layout size, so a width or height of match_parent or wrap_content
     * gives negative sizes; rotation 0 with auto-rotate keeps EXIF orientation.
     */
    public static void loadImage(SimpleDraweeView imageView, Uri uri) {
        RotationOptions rotationOptions = RotationOptions.a(0);
        ImageRequest request = com.facebook.imagepipeline.request.c_2.a(uri).b(true).a(rotationOptions).c(true).a(new com.facebook.imagepipeline.common.d(imageView.getLayoutParams().width, imageView.getLayoutParams().height)).p();
        // Passing the old controller lets it be reused instead of built anew.
        imageView.setController(((com.facebook.drawee.a.a.e)((com.facebook.drawee.a.a.e)((com.facebook.drawee.a.a.e)com.facebook.drawee.a.a.c_2.b().b(request)).a(imageView.getController())).c(true)).r());
    }
}
