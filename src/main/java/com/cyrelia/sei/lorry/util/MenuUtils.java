/*
 * Shows a bottom menu dialog with up to three labelled buttons and toggles it with a short
 * vertical scale animation. The dialog and its inflated view live in static fields shared by every
 * call. Each setXxx method hides the menu if it is showing; otherwise it builds a fresh dialog,
 * fills the chosen button slots and shows it. Hiding, by a button click, a touch on the menu area
 * or another setXxx call, clears both fields once the animation ends.
 */
package com.cyrelia.sei.lorry.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

import com.cyrelia.sei.lorry.R;

public class MenuUtils {

    /**
     * Non-null from initDialog until the hide animation ends; switchDialog needs both this and
     * view to be set.
     */
    public static Dialog dialog = null; //弹出的选择界面

    private static View view;

    /**
     * 切换菜单的显示与隐藏（带动画）
     */
    private static void switchDialog() {
        // Hiding shrinks the menu toward its bottom edge, then dismisses it and clears dialog and
        // view when the animation ends. Showing calls show first so the grow animation is visible.
        ScaleAnimation scaleAnimation;
        if (dialog.isShowing()) {
            scaleAnimation = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dialog.dismiss();
                    dialog = null;
                    view = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            dialog.show();
            scaleAnimation = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
        }
        scaleAnimation.setDuration(100);
        scaleAnimation.setFillAfter(false);
        // The animation runs on the button container, not the dialog window, so the dialog stays
        // up until onAnimationEnd dismisses it.
        view.findViewById(R.id.menu_items).startAnimation(scaleAnimation);
    }

    private static void initDialog(Context context) {

        //获取布局
        dialog = new Dialog(context,R.style.MenuDialogStyle);
        view = LayoutInflater.from(context).inflate(R.layout.bottom_menu,null);
        // Returning true consumes each touch on this area, and each touch event toggles the menu.
        view.findViewById(R.id.menus).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switchDialog();
                return true;
            }
        });

        dialog.setContentView(view);

    }

    /**
     * 显示带两个按钮的菜单，已显示时则隐藏
     */
    public static void setTwoButton(Context context, String str1, OnClickListener listener1, String str2, OnClickListener listener2) {

        if (dialog != null && dialog.isShowing()){  //正在显示
            // A call while the menu shows hides it instead of rebuilding it, so each setXxx method
            // also acts as a close.
            switchDialog();
        }else{
            initDialog(context);

            initButton(R.id.menu_item_one,str1,listener1);
            initButton(R.id.menu_item_two,str2,listener2);
            switchDialog();
        }

    }
    public static void setAllButton(Context context, String str1, OnClickListener listener1, String str2, OnClickListener listener2,String str3,OnClickListener listener3 ) {

        if (dialog != null && dialog.isShowing()){  //正在显示
            switchDialog();
        }else{
            initDialog(context);

            // Fills all three slots, where setLastButton fills only the last one and setTwoButton
            // only the first two.
            initButton(R.id.menu_item_one,str1,listener1);
            initButton(R.id.menu_item_two,str2,listener2);
            initButton(R.id.menu_item_last,str3,listener3);
            switchDialog();
        }

    }
    public static void setLastButton(Context context, String str1, OnClickListener listener1) {
        if (dialog != null && dialog.isShowing()){  //正在显示
            switchDialog();
        }else{
            initDialog(context);

            initButton(R.id.menu_item_last,str1,listener1);
            switchDialog();
        }
    }

    private static void initButton(int buttonId, String str, OnClickListener listener) {

        // Requires view from initDialog; each call makes its slot visible, labels it and attaches
        // the listener.
        Button button = (Button) view.findViewById(buttonId);
        button.setVisibility(View.VISIBLE);
        button.setText(str);
        button.setOnClickListener(listener);

    }
/**
 * 抽象的监听器
 * 点击后关闭菜单<br>
 */
public abstract static class OnClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {

        onButtonClick(view);

        // Runs the subclass action first, then hides the menu, which clears the shared dialog and
        // view after the animation.
        switchDialog();

    }

    protected abstract void onButtonClick(View view);

}

}
