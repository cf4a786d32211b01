/*
 * Custom home-screen tile that reads colors, text, sizes, a logo and a shape code from XML
 * attributes. It sizes itself from the screen width and that shape, and builds its children in
 * code. The constructor runs initData before onCreate because onCreate uses the fields initData
 * fills. Children stack upward from the bottom: subtitle, then title, then logo. While pressed,
 * the tile shrinks slightly and shows an overlay image, and it restores both on release or cancel.
 */
package com.cyrelia.sei.lorry.bean;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrelia.sei.lorry.R;

/**
 * Name: HomeTile
 */
public class HomeTile extends RelativeLayout {

    /**
     * Values of the form attribute. LONG is 1 and SHORT is 2, so the constants must
     * stay in step with the attribute values.
     */
    final int SQUARE = 0;
    final int SHORT = 2;
    final int LONG = 1;
    final int SMALL_SQUARE = 3;

    /**
     * Filled in initData. bgColor holds a color resource id, not a color value; width and height
     * are pixel sizes derived from shap.
     */
    int bgColor,

            shap, //矩形形状

    logo,

            width,

    height;

    /**
     * View ids for the logo, title and subtitle, so RelativeLayout rules can refer to them. They
     * default to 0, 1 and 2.
     */
    int logoId, subTitleId, titleId;

    float titleSize, subTitleSize;

    String title, subTitle;

    @SuppressLint("Recycle")
    public HomeTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData(context, attrs);
        onCreate(context);
    }

    @SuppressLint("Recycle")
    void initData(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HomeTile);
        bgColor = ta.getResourceId(R.styleable.HomeTile_background, R.color.orange);

        logoId = ta.getResourceId(R.styleable.HomeTile_logoId, 0);
        titleId = ta.getResourceId(R.styleable.HomeTile_titleId, 1);
        subTitleId = ta.getResourceId(R.styleable.HomeTile_titleIdSub, 2);
        // Sizes in pixels, as getDimension gives them; the defaults are 18sp and 16sp.
        titleSize = ta.getDimension(R.styleable.HomeTile_fontSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, getResources().getDisplayMetrics()));
        subTitleSize = ta.getDimension(R.styleable.HomeTile_fontSizeSub, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, getResources().getDisplayMetrics()));

        // An unset form attribute gives SQUARE. A value matching none of the four cases leaves
        // width and height at 0.
        shap = ta.getInt(R.styleable.HomeTile_form, SQUARE);
        logo = ta.getResourceId(R.styleable.HomeTile_logo, R.drawable.fingerprint);
        title = ta.getString(R.styleable.HomeTile_titleText);
        subTitle = ta.getString(R.styleable.HomeTile_titleTextSub);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Sizes depend on the full display width in pixels, not on the parent's width.
        int screenWidth = wm.getDefaultDisplay().getWidth();
        switch (shap) {
            case SQUARE:
                // Two squares per row after 13 px margins. On a 1080 px screen, (1080 - 26) / 2 =
                // 527 px per side.
                width = (screenWidth - 13 * 2) / 2;
                height = width;
                break;
            case LONG:
                // A narrow, tall tile one third of the width after 8 px gaps. For 1080 px, width
                // is (1080 - 32) / 3 = 349 and height is 349 * 2 + 6 = 704.
                width = (screenWidth - 8 * 4) / 3;
                height = width * 2 + 6;
                break;
            case SHORT:
                // The same numbers turned sideways: for 1080 px, height is 349 and width is 704.
                height = (screenWidth - 8 * 4) / 3;
                width = height * 2 + 6;
                break;
            case SMALL_SQUARE:
                // A one-third square: for 1080 px, 349 by 349.
                width = (screenWidth - 8 * 4) / 3;
                height = width;
                break;
        }
        // Recycled only after the last attribute read, since a recycled TypedArray can't be read.
        ta.recycle();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams lp) {
        // super keeps this params object and its size is then overwritten, so the tile is laid out
        // at its computed size whatever the parent asked for.
        super.setLayoutParams(lp);
        lp.height = height;
        lp.width = width;
    }

    void onCreate(Context context) {
        setBackgroundResource(bgColor);
        this.setPadding(10, 10, 10, 10);

        RelativeLayout container = new RelativeLayout(context);
        container.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams lp_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(container, lp_layout);

        TextView subTitleTV = null, titleTV = null;
        ImageView logoIV = null;

        // The subtitle view is created only for non-empty text, and it sits at the container's
        // bottom.
        if (subTitle != null && !"".equals(subTitle)) {
            subTitleTV = new TextView(context);
            subTitleTV.setTextAppearance(context.getApplicationContext(), android.R.style.TextAppearance_Small);
            subTitleTV.setText(subTitle);
            subTitleTV.setId(subTitleId);
            // Pixel unit, because subTitleSize already holds pixels from getDimension; reading it
            // as sp would scale it again.
            subTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleSize);
            subTitleTV.setTextColor(Color.WHITE);
            subTitleTV.setGravity(Gravity.CENTER_HORIZONTAL);
            RelativeLayout.LayoutParams lp_subTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp_subTitle.topMargin = 10;
            lp_subTitle.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            container.addView(subTitleTV, lp_subTitle);
        }
        if (title != null && !"".equals(title)) {
            titleTV = new TextView(context);
            titleTV.setTextAppearance(context.getApplicationContext(), android.R.style.TextAppearance_Medium);
            titleTV.setId(titleId);
            titleTV.setText(title);
            titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            titleTV.setTextColor(Color.WHITE);
            titleTV.setGravity(Gravity.CENTER_HORIZONTAL);
            RelativeLayout.LayoutParams lp_title = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp_title.topMargin = 5;
            // With a subtitle the title goes above it; otherwise the title takes the bottom.
            if (subTitle != null && !"".equals(subTitle)) {
                lp_title.addRule(RelativeLayout.ABOVE, subTitleTV.getId());
            } else {
                lp_title.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            }
            container.addView(titleTV, lp_title);
        }

        // The logo is always added and centered horizontally. It is placed above the title only
        // when a title view exists.
        logoIV = new ImageView(context);
        logoIV.setId(logoId);
        logoIV.setImageResource(logo);
        RelativeLayout.LayoutParams lp_logo = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp_logo.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        if (titleTV != null) {
            lp_logo.addRule(RelativeLayout.ABOVE, titleTV.getId());
        }
        container.addView(logoIV, lp_logo);


        // The overlay goes on the tile itself, not on the container. It stays centered and hidden
        // until a press.
        final ImageView printIV = new ImageView(context);
        printIV.setImageResource(R.drawable.fingerprint);
        RelativeLayout.LayoutParams lp_print = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp_print.setMargins(30, 10, 30, 10);
        lp_print.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        printIV.setVisibility(View.GONE);
        addView(printIV, lp_print);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch ( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        // Shrinks to 95% around the center over 100 ms. Fill-after keeps the tile
                        // shrunk while the finger stays down.
                        ScaleAnimation shrinkAnimation = new ScaleAnimation(1f, 0.95f, 1f, 0.95f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        shrinkAnimation.setDuration(100);
                        // 动画停留在结束位置
                        shrinkAnimation.setFillAfter(true);
                        v.startAnimation(shrinkAnimation);
                        printIV.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:// 离开事件处理
                    case MotionEvent.ACTION_CANCEL:
                        // Release and cancel share one branch, so a press that is dragged off or
                        // interrupted still restores the size and hides the overlay.
                        ScaleAnimation restoreAnimation = new ScaleAnimation(0.95f, 1f, 0.95f, 1f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        restoreAnimation.setDuration(100);// 设置时变
                        // 动画停留在结束位置
                        restoreAnimation.setFillAfter(true);
                        v.startAnimation(restoreAnimation);
                        printIV.setVisibility(View.GONE);
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own onTouchEvent
                // still handles it, including click detection.
                return false;
            }
        });
    }
}
