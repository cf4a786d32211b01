/*
 * Abstract footer for a list that loads more items. It has three visual states: normal shows a
 * click prompt, ready shows a release prompt, and loading shows a progress bar with a hint.
 * Construction calls the subclass's onCreate(), measures its content view once to record its
 * natural height, nests it in container inside this view, and enters the normal state. Callers
 * drive it through setState and resize it with show, hide and the content view's bottom margin.
 */
package com.cyrelia.sei.lorry.bean;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Name: LoadMoreView
 */
public abstract class LoadMoreView extends LinearLayout {

    protected LinearLayout container;

    protected RelativeLayout contentView;

    protected TextView hintTextView, clickToLoadMoreTextView;

    protected ProgressBar progressBar;

    protected String clickToLoadMoreText = "加载更多";

    protected String loadMoreAfterReleaseText = "松开可以加载更多";

    protected String loadingMoreText = "正在加载...";

    protected Context context;

    /**
     * Natural height, recorded once at construction; later text or layout changes don't update it.
     */
    protected int contentViewHeight = 0; // ==contentView.getMeasuredHeight()

    public final static int STATE_NORMAL = 0;

    public final static int STATE_READY = 1;

    public final static int STATE_LOADING_MORE = 2;

    /**
     * Starts at -1 so the equality check in setState doesn't skip the first
     * setState(STATE_NORMAL).
     */
    protected volatile int currentState = -1;

    public LoadMoreView(Context context) {
        super(context);
        onCreate(context);
    }

    public LoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate(context);
    }

    private void onCreate(Context context) {
        this.context = context;
        // The subclass's onCreate must assign container, contentView, hintTextView,
        // clickToLoadMoreTextView and progressBar. The next lines and the state methods use them.
        onCreate();
        measureView(contentView);
        contentViewHeight = contentView.getMeasuredHeight();
        LayoutParams lLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        container.addView(contentView, lLp);
        lLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(container, lLp);
        setState(STATE_NORMAL);
    }

    protected abstract void onCreate();

    /**
     * Measures a view before it is attached. A positive fixed height is used exactly; any other
     * height lets the child report its full natural height, which becomes contentViewHeight.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            child.setLayoutParams(lp);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
        int lpHeight = lp.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    public void setState(int state) {
        // Setting the current state again does nothing, so updated prompt text isn't applied until
        // the state changes.
        if (state == currentState)
            return;

        switch (state) {
            case STATE_READY:
                ready();
                break;
            case STATE_LOADING_MORE:
                loadingMore();
                break;
            case STATE_NORMAL:
            // Unknown state values are treated as normal.
            default:
                normal();
                break;
        }
    }

    public int getState() {
        return currentState;
    }


    protected void normal() {
        hintTextView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        clickToLoadMoreTextView.setVisibility(View.VISIBLE);
        clickToLoadMoreTextView.setText(clickToLoadMoreText);
        currentState = STATE_NORMAL;
    }

    protected void ready() {
        progressBar.setVisibility(View.INVISIBLE);
        clickToLoadMoreTextView.setVisibility(View.INVISIBLE);
        hintTextView.setVisibility(View.VISIBLE);
        hintTextView.setText(loadMoreAfterReleaseText);
        currentState = STATE_READY;
    }

    protected void loadingMore() {
        clickToLoadMoreTextView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        hintTextView.setVisibility(View.VISIBLE);
        hintTextView.setText(loadingMoreText);
        currentState = STATE_LOADING_MORE;
    }

    public void show() {
        // The cast holds because contentView was added to container with LinearLayout params.
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(lp);
    }

    public void hide() {
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        // Zero height collapses the footer while keeping it in the layout.
        lp.height = 0;
        contentView.setLayoutParams(lp);
    }

    public void setBottomMargin(int height) {
        // Negative heights are ignored and the old margin stays.
        if (height < 0)
            return;
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        lp.bottomMargin = height;
        contentView.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        return lp.bottomMargin;
    }

    /**
     * 刷新已到底部时，loadMoreView露出的高度
     */
    public int getVisiableHeight() {
        // The rect is in this view's own coordinates, so its bottom is how far the visible part
        // reaches down from the view's top edge.
        Rect rect = new Rect();
        getLocalVisibleRect(rect);
        return rect.bottom;
    }

    /**
     * 获取加载更多视图正常的高度
     */
    public int getContentViewHeight() {
        return contentViewHeight;
    }

    public RelativeLayout getContentView() {
        return contentView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getHintTextView() {
        return hintTextView;
    }

    public TextView getClickToLoadMoreTextView() {
        return clickToLoadMoreTextView;
    }

    public String getClickToLoadMoreText() {
        return clickToLoadMoreText;
    }

    public String getLoadMoreAfterReleaseText() {
        return loadMoreAfterReleaseText;
    }

    public String getLoadingMoreText() {
        return loadingMoreText;
    }

    /**
     * New prompt text shows only when the matching state method next runs.
     */
    public void setClickToLoadMoreText(String clickToLoadMoreText) {
        this.clickToLoadMoreText = clickToLoadMoreText;
    }

    public void setLoadMoreAfterReleaseText(String loadMoreAfterReleaseText) {
        this.loadMoreAfterReleaseText = loadMoreAfterReleaseText;
    }
}
