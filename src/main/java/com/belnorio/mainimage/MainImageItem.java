/*
 * Gson fills one instance from each element of the tab list, matching JSON keys to these field
 * names, so renaming a field stops that key from being read.
 */
package com.belnorio.mainimage;

/**
 * 后台配置的一个tab：顺序、链接及图片地址
 */
public class MainImageItem {

    /** tab顺序，后台从1开始计算 */
    public int position;
    /** 点击tab时加载的链接 */
    public String url;
    /** 图标 */
    public String image;
    /** 选中时的图标 */
    public String imageSelect;
    /** 背景图 */
    public String backgroundImg;
    /** 选中时的背景图 */
    public String backgroundImgSelect;

    public MainImageItem() {
    }
}
