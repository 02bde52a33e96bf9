/*
 * Stand-in for the old WeChat SDK's com.tencent.mm.sdk.modelmsg.WXMediaMessage (not served by any
 * registry).
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public final class WXMediaMessage {
    public String title;
    public String description;
    public IMediaObject mediaObject;
    private Bitmap thumbImage;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public void setThumbImage(Bitmap thumbImage) {
        this.thumbImage = thumbImage;
    }

    /**
     * What is shared, for example a web page.
     */
    public interface IMediaObject {
    }
}
