/*
 * Two view helpers: one applies a font file from the app's assets to a TextView, and the other
 * loads an image into a Fresco SimpleDraweeView through a request sized to the view.
 */
package com.galdelio.sszq.common.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class ViewHelper {
    public ViewHelper() {
    }

    public static void setFontFromAsset(Context context, TextView textView, String fontName) {
        // A new Typeface is created on every call, and fontName is a path relative to the assets
        // folder.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), fontName);
        textView.setTypeface(tf);
    }

    public static void loadImage(SimpleDraweeView imageView, Uri uri) {
        RotationOptions rotationOptions = RotationOptions.forceRotation(0);
        // Decoding is resized to the view's layout-params width and height, so those must be set
        // first. Progressive rendering shows partial JPEGs while they load.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setAutoRotateEnabled(true).setRotationOptions(rotationOptions).setProgressiveRenderingEnabled(true).setResizeOptions(new ResizeOptions(imageView.getLayoutParams().width, imageView.getLayoutParams().height)).build();
        // Passing the old controller lets Fresco reuse it instead of building a new one, and
        // animated images start playing on their own.
        imageView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(imageView.getController()).setAutoPlayAnimations(true).build());
    }
}
