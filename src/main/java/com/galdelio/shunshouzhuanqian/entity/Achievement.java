/*
 * Plain holder for an achievement's name, two image resource ids and an obtained flag, with only
 * getters and setters.
 */
package com.galdelio.shunshouzhuanqian.entity;

public class Achievement {
    private String name;
    private int imgId0;
    private int imgId1;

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

    public boolean isGet() {
        return isGet;
    }

    public void setIsGet(boolean isGet) {
        this.isGet = isGet;
    }

    /**
     * Declared after its accessors; the field's position has no effect on behaviour.
     */
    private boolean isGet;
}
