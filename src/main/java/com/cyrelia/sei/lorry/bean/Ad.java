/*
 * Holds one home-page advert: either a remote url with its image size and category, or a local
 * image id. Only imageId is ever assigned, through the constructor, so url stays null and the
 * sizes and category stay 0.
 */
package com.cyrelia.sei.lorry.bean;

/**
 * 首页广告：url 为空时显示本地图片 imageId
 */
public class Ad {

    private String url;
    private int imageWidth;
    private int imageHeight;
    private int category;
    private int imageId;

    public Ad(int imageId) {
        this.imageId = imageId;
    }

    public String getUrl() {
        return url;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getCategory() {
        return category;
    }

    public int getImageId() {
        return imageId;
    }
}
