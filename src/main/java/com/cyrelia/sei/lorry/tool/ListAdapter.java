/*
 * Binds ItemBean entries to product rows showing a name, discount, price, struck-through market
 * price, a baoyou marker and a logo, reusing recycled rows through a ViewHolder stored in the
 * row's tag. Logos load through one adapter-owned ImageLoader, and the busy flag from setFlagBusy
 * is passed with each request. How price and market price appear depends on the item's category,
 * with 2 and 3 handled specially.
 */
package com.cyrelia.sei.lorry.tool;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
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

public class ListAdapter extends BaseAdapter {

    Context context;
    List<ItemBean> list;
    /**
     * Holds the six child views found once per inflated row so recycled rows skip the lookups.
     */
    class ViewHolder {
        TextView name;
        TextView price;
        TextView discount;
        TextView marketPrice;
        TextView baoyou;
        ImageView logo;
    }
    ImageLoader mImageLoader;
    private boolean mBusy = false;  
    public ListAdapter(Context context, List<ItemBean> list) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.mall_list_item, null);
            holder.name = (TextView) convertView.findViewById(R.id.name_tv);
            holder.discount = (TextView) convertView.findViewById(R.id.discount_tv);
            holder.price = (TextView) convertView.findViewById(R.id.price_tv);
            holder.logo=(ImageView) convertView.findViewById(R.id.image);
            holder.marketPrice=(TextView) convertView.findViewById(R.id.market_price_tv);
            holder.baoyou=(TextView) convertView.findViewById(R.id.baoyou_tv);
            convertView.setTag(holder);
        }          
        holder.logo.setTag(Integer.valueOf(position));  
        // A recycled row may still show the previous item's logo; clearing it keeps that picture
        // from lingering, including for items with no logo URL.
        holder.logo.setImageBitmap(null);
        // Null or empty URLs skip the loader and leave the logo blank.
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
        String discount=info.getDiscount();
        // Every field from here sets its visibility in both branches, because a recycled row would
        // otherwise keep whatever visibility its previous item left.
        if(!TextUtils.isEmpty(discount)){
            holder.discount.setVisibility(View.VISIBLE);
            holder.discount.setText(discount);
        }else{
            holder.discount.setVisibility(View.GONE);
        }
        // A negative price hides the view, while zero is still shown. Category 3 is priced per
        // unit with a suffix, so 25 becomes "25元/条"; any other category gets a currency prefix,
        // "￥25".
        int price=info.getPrice();
        if(price>=0){
            holder.price.setVisibility(View.VISIBLE);
            if(info.getCategory()==3){
                holder.price.setText(price+"元/条");
            }else{
                holder.price.setText("￥"+price);
            }
        }else{
            holder.price.setVisibility(View.GONE);
        }
        int marketPrice=info.getMarketPrice();
        // The market price shows only when positive and the category is 2 or 3. For category 2
        // with 99 it reads "￥99" with baoyou visible, and for category 3 it reads "99元/条" with
        // baoyou hidden.
        if(marketPrice>0&&(info.getCategory()==2||info.getCategory()==3)){
            holder.marketPrice.setVisibility(View.VISIBLE);
            if(info.getCategory()==2){
                holder.baoyou.setVisibility(View.VISIBLE);
                holder.marketPrice.setText("￥" + marketPrice);
            }else{
                holder.baoyou.setVisibility(View.GONE);
                holder.marketPrice.setText(marketPrice+"元/条");
            }
            
            // setFlags replaces every paint flag with the strike-through flag alone, which is why
            // anti-aliasing is switched back on right after; swapping these two lines would lose
            // anti-aliasing.
            holder.marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.marketPrice.getPaint().setAntiAlias(true);
        }else{
            holder.marketPrice.setVisibility(View.GONE);
            holder.baoyou.setVisibility(View.GONE);
        }
        return convertView;
    }

}
