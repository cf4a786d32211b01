/*
 * Adds no behaviour to ViewPager, and only the layout-inflation constructor exists, so it is built
 * from XML rather than from a Context alone.
 */
package com.cyrelia.sei.lorry.bean;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 首页广告栏，页面高度由 ScrollViewAdapter 按图片设置
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
