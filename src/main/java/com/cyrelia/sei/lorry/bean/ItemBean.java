/*
 * Holds one mall item or category, with text fields for id, name, discount, detail and logo url,
 * and int fields for category and both prices. It is Serializable, so an instance can be put into
 * an Intent extra or a Bundle.
 */
package com.cyrelia.sei.lorry.bean;

import java.io.Serializable;

/**
 * 商城商品或类别；分类为 MallActivity 的位置：0 油品，1 通信，2 保险，3 轮胎
 */
public class ItemBean implements Serializable {

    /**
     * Fixed so that serialized instances keep matching the class; changing it makes existing
     * serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String discount;
    private String detail;
    private String logoUrl;
    private int category;
    /**
     * price and marketPrice are whole ints; no unit or scale is applied to them here.
     */
    private int price;
    private int marketPrice;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getMarketPrice() {
        return marketPrice;
    }

    public void setMarketPrice(int marketPrice) {
        this.marketPrice = marketPrice;
    }
}
