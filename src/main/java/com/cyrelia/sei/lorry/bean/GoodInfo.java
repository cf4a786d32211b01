/*
 * Holds one cargo listing, filled field by field through its setters. Route, size, count, contact
 * and date values are all kept as strings, while type id, status, validity flag and distance are
 * numbers. Two getters derive display values: distance as kilometres with one decimal, and the int
 * flag as a boolean.
 */
package com.cyrelia.sei.lorry.bean;

/**
 * 货源信息
 */
public class GoodInfo {

    private String start;
    private String end;
    private String goodType;
    private String volume;
    private String weight;
    private String count;
    private String validTime;
    private String contactName;
    private String contactNum;
    private String realName;
    private String idNum;
    private String id;
    private String createDate;
    private String logoUrl;
    /**
     * truckTypeId and status are stored as raw ints; nothing in this class gives their values a
     * meaning.
     */
    private int truckTypeId;
    private int status;
    private int isValid;
    /**
     * Kilometres, as getDistanceString labels it; it stays 0.0 until setDistance is called, which
     * displays as 0.0公里.
     */
    private double distance;

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getGoodType() {
        return goodType;
    }

    public void setGoodType(String goodType) {
        this.goodType = goodType;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getValidTime() {
        return validTime;
    }

    public void setValidTime(String validTime) {
        this.validTime = validTime;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNum() {
        return contactNum;
    }

    public void setContactNum(String contactNum) {
        this.contactNum = contactNum;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIdNum() {
        return idNum;
    }

    public void setIdNum(String idNum) {
        this.idNum = idNum;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public int getTruckTypeId() {
        return truckTypeId;
    }

    public void setTruckTypeId(int truckTypeId) {
        this.truckTypeId = truckTypeId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * 距离以公里计，保留一位小数
     */
    public String getDistanceString() {
        // String.format uses the default locale, so 12.345 becomes "12.3公里" where the decimal
        // separator is a dot and "12,3公里" where it is a comma.
        return String.format("%.1f公里", distance);
    }

    /**
     * 服务器的 flag：1 为货源仍在有效期内
     */
    public boolean getIsValid() {
        // Any value other than 1, including the default 0, reads as not valid.
        return isValid == 1;
    }

    /**
     * Keeps the raw int; only getIsValid turns it into a boolean, so this setter and its getter
     * differ in type.
     */
    public void setIsValid(int isValid) {
        this.isValid = isValid;
    }
}
