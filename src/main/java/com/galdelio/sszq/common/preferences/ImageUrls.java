package com.galdelio.sszq.common.preferences;

public class ImageUrls {
    /**
     * Relative names are put after this domain; a null name yields the bare domain. The
     * Application points it at the server the files are uploaded to.
     */
    private static String domain = "https://dn-agilepops.qbox.me/";
    private static final String partial_format = "?imageView2/2/w/";

    public ImageUrls() {
    }

    public static void setDomain(String url) {
        domain = url;
    }

    public static String getUrl(String pname) {
        return pname == null?domain:domain + pname;
    }

    public static String getThumbnailUrl(String pname) {
        return getResizedUrl(pname, 200);
    }

    public static String getResizedUrl(String pname, int width) {
        // Names already holding http or https are left as they are; for example "a.jpg" at width
        // 200 becomes the domain plus "a.jpg?imageView2/2/w/200".
        return pname == null?domain: (!pname.contains("https://") && !pname.contains("http://")?domain + pname + partial_format + width:pname + partial_format + width);
    }
}
