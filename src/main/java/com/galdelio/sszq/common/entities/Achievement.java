/*
 * Plain mutable holder for a name, two int image ids and a flag, with no parsing, parceling or
 * persistence of its own.
 */
package com.galdelio.sszq.common.entities;

public class Achievement {
    private String name;
    private int imgId0;
    private int imgId1;
    private boolean isGet;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImgId0() {
        return imgId0;
    }

    public void setImgId0(int imgId0) {
        this.imgId0 = imgId0;
    }

    public int getImgId1() {
        return imgId1;
    }

    public void setImgId1(int imgId1) {
        this.imgId1 = imgId1;
    }

    /**
     * The boolean field isGet is read through isGet() and written through setIsGet.
     */
    public boolean isGet() {
        return isGet;
    }

    public void setIsGet(boolean get) {
        isGet = get;
    }
}
