package com.galdelio.sszq.common.entities;

/**
 * One row of a description list: type 1 is an image, type 2 a video with its preview image and
 * file size in bytes.
 */
public class ImgOrVideoDescriptionModel {
    private int type;
    private String imgUrl;
    private String videoUrl;
    private long file_size;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }
}
