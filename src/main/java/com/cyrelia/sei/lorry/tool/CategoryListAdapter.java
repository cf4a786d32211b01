/*
 * Binds a list of ItemBean entries to rows showing a name, a discount text and a logo, reusing
 * recycled row views through a ViewHolder kept in each row's tag. Logos are requested from one
 * ImageLoader owned by the adapter, and the busy flag set through setFlagBusy is passed with every
 * logo request.
 */
package com.cyrelia.sei.lorry.tool;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.ItemBean;
import com.cyrelia.sei.lorry.loadimage.ImageLoader;

import java.util.List;

public class CategoryListAdapter extends BaseAdapter {

    Context context;
    List<ItemBean> list;
    /**
     * Caches the child views looked up once per inflated row, so a recycled row skips
     * findViewById.
     */
    class ViewHolder {
        TextView name;
        TextView discount;
        ImageView logo;
    }
    ImageLoader mImageLoader;
    /**
     * Read on every getView call, so a change only affects rows bound after it is made.
     */
    private boolean mBusy = false;  
    public CategoryListAdapter(Context context, List<ItemBean> list) {
        this.context = context;
        this.list = list;
        mImageLoader=new ImageLoader(context);
    }
    public void setFlagBusy(boolean busy) {
        this.mBusy = busy;
    }
    public ImageLoader getImageLoader(){
        return mImageLoader;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemBean info = list.get(position);
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.mall_category_list_item, null);
            holder.name = (TextView) convertView.findViewById(R.id.name_tv);
            holder.discount = (TextView) convertView.findViewById(R.id.discount_tv);
            holder.logo=(ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        }          
        holder.logo.setTag(Integer.valueOf(position));  
        // convertView may be a recycled row still showing another item's logo; clearing it here
        // keeps that old picture from staying on screen, including when the new item has no logo
        // URL.
        holder.logo.setImageBitmap(null);
        // Only the first row drops its top padding, and every later row gets 8 pixels above it;
        // both branches set the padding so a recycled row never keeps a stale value.
        if(position==0){
            convertView.setPadding(0, 0, 0, 0);
        }else{
            convertView.setPadding(0, 8, 0, 0);
        }
        // A null or empty URL skips the loader, which leaves the logo blank after the reset above.
        if(info.getLogoUrl()!=null&&!info.getLogoUrl().equals("")){
            //解决listivew加载图片问题
            if(!mBusy){
                mImageLoader.DisplayImage(info.getLogoUrl(), holder.logo,false,120);
            }else{
                mImageLoader.DisplayImage(info.getLogoUrl(), holder.logo,true,120);
            }
        }
        Log.d("TAG", String.valueOf(info.getLogoUrl()));
        
        holder.name.setText(info.getName());
        holder.discount.setText(info.getDiscount());
        return convertView;
    }

}
