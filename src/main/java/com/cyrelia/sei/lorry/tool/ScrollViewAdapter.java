/*
 * Supplies advertisement pages to a MyViewPager, one page per Ad, and resizes the pager to the
 * height of the page being created. Ads with a URL load through the ImageLoader at screen width
 * and open MallActivity with the ad's category when tapped. Ads without one use a drawable
 * resource scaled to screen width by zoomBitmap.
 */
package com.cyrelia.sei.lorry.tool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.Ad;
import com.cyrelia.sei.lorry.bean.MyViewPager;
import com.cyrelia.sei.lorry.bean.PagerAdapter;
import com.cyrelia.sei.lorry.loadimage.ImageLoader;
import com.cyrelia.sei.lorry.ui.MallActivity;

import java.util.List;

public class ScrollViewAdapter extends PagerAdapter {

    List<Ad> ads = null;
    Context mContext;
    ImageLoader mImageLoader;
    int screenWidth;
    int screenHeight;
    public ScrollViewAdapter(Context context, List<Ad> list) {
        this.mContext = context;
        this.ads = list;
        WindowManager manager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        mImageLoader = new ImageLoader(context);
    }
    public ImageLoader getImageLoader(){
        return mImageLoader;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the page view itself as its key, so a page matches its key by
        // identity.
        return arg0 == arg1;
    }

    @Override
    public int getCount() {
        return ads.size();
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((MyViewPager) container).removeView((View) object);
    }

    /**
     * 载入当前位置的广告图片，并按图片高度设置页面高度
     */
    @Override
    public Object instantiateItem(View container, final int position) {
        final Ad item = ads.get(position);
        View view = LayoutInflater.from(mContext).inflate(R.layout.scroll_view, null);
        ImageView iv = (ImageView) view.findViewById(R.id.scroll_iv);
        int height;
        if(!TextUtils.isEmpty(item.getUrl())){
            mImageLoader.DisplayImage(item.getUrl(), iv, false, screenWidth);
            // Keeps the ad's aspect ratio at screen width, multiplying before dividing to hold
            // integer precision. A 1080-wide screen and a 640 by 200 image give 216000 / 640 =
            // 337. A nonzero image width is required.
            height = screenWidth * item.getImageHeight()/item.getImageWidth();
            // Only ads with a URL get a click listener; resource-based pages ignore taps.
            view.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    int category=item.getCategory();
                    Intent intent=new Intent(mContext,MallActivity.class);
                    intent.putExtra("key_message", category);
                    mContext.startActivity(intent);
                }
            });
        }else{
            iv.setBackgroundDrawable(zoomBitmap(item.getImageId()));
            // Measuring with UNSPECIFIED specs lets the ImageView report the natural height of its
            // scaled background, which becomes the page height.
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            iv.measure(w, h);
            height = iv.getMeasuredHeight();  
        }
        
        ((MyViewPager) container).addView(view);
        // Each instantiated page overwrites the pager's height, so it ends at the height of the
        // last page created. The page's own layout params exist only after addView, since it was
        // inflated with a null root, so these lines must follow the addView call.
        container.getLayoutParams().height = height;
        view.getLayoutParams().height = height;
        return view;
    }
    // 图片宽度缩放至屏幕宽度
    public Drawable zoomBitmap(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), id);
        // 得到图片的宽，高
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        // A uniform scale keeps the aspect ratio: a 540 by 300 resource on a 1080-wide screen gets
        // scale 2.0 and becomes 1080 by 600.
        float scale = (float) screenWidth / w;
        matrix.postScale(scale, scale);
        // 得到新的图片
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        return new BitmapDrawable(mContext.getResources(), newbmp);
    }
}
