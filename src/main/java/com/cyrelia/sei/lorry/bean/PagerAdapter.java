package com.cyrelia.sei.lorry.bean;

/**
 * 广告页适配器的基类，即 support 库的 PagerAdapter
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
