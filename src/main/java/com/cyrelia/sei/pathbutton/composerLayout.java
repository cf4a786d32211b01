package com.cyrelia.sei.pathbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 扇形展开的按钮菜单：init 建立各按钮（第 i 个的 id 为 i），switchAnim 展开/收起，点击按钮后菜单收起并通知监听器
 */
public class composerLayout extends RelativeLayout {

	/** x and y are measured from the layout's top right corner. */
	public static final int RIGHTTOP = 0;

	private View[] items = new View[0];
	private int[] offsetX = new int[0];
	private int[] offsetY = new int[0];
	private int duration;
	private boolean open;
	private OnItemClickListener itemClickListener;

	/** Told which button (its id is its index) was tapped. */
	public abstract class OnItemClickListener {
		public abstract void OnItemClick(View view);
	}

	public composerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds one button per icon, with texts[i] under icons[i] on buttonBg, fanned out on a half
	 * circle below the anchor point (x, y) pixels from the corner that align names. durationMs is
	 * the length of the opening animation.
	 */
	public void init(int[] icons, int buttonBg, String[] texts, int align, int x, int y,
			int durationMs) {
		removeAllViews();
		duration = durationMs;
		float density = getResources().getDisplayMetrics().density;
		int radius = (int) (90 * density);
		int size = (int) (56 * density);
		items = new View[icons.length];
		offsetX = new int[icons.length];
		offsetY = new int[icons.length];
		for (int i = 0; i < icons.length; i++) {
			// From the anchor's left (180 degrees) round below it to its right (0 degrees).
			double angle = icons.length == 1 ? Math.PI / 2 : Math.PI * (1 - (double) i
					/ (icons.length - 1));
			offsetX[i] = (int) (radius * Math.cos(angle));
			offsetY[i] = (int) (radius * Math.sin(angle));
			TextView item = new TextView(getContext());
			item.setId(i);
			item.setText(texts[i]);
			item.setGravity(Gravity.CENTER);
			item.setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
			item.setBackgroundResource(buttonBg);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (open) {
						switchAnim();
					}
					if (itemClickListener != null) {
						itemClickListener.OnItemClick(v);
					}
				}
			});
			LayoutParams lp = new LayoutParams(size, size);
			lp.addRule(ALIGN_PARENT_RIGHT);
			lp.addRule(ALIGN_PARENT_TOP);
			lp.rightMargin = x - offsetX[i] - size / 2;
			lp.topMargin = y + offsetY[i] - size / 2;
			addView(item, lp);
			items[i] = item;
		}
	}

	/** Opens the menu (the buttons fly out from the anchor) or, when open, closes and hides it. */
	public void switchAnim() {
		open = !open;
		if (open) {
			setVisibility(View.VISIBLE);
			for (int i = 0; i < items.length; i++) {
				TranslateAnimation anim = new TranslateAnimation(-offsetX[i], 0, -offsetY[i], 0);
				anim.setDuration(duration);
				items[i].startAnimation(anim);
			}
		} else {
			setVisibility(View.GONE);
		}
	}

	public void setButtonsOnClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}
}
