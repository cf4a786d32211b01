/*
 * Holds one truck listing, filled field by field through its setters. It keeps the route ends,
 * weight and size as strings, plus driver contact, id, date and logo url, a type id, a status and
 * a distance in kilometres. getDistanceString is the only derived value.
 */
package com.cyrelia.sei.lorry.bean;

/**
 * 车源信息
 */
public class TruckInfo {

    private String start;
    private String end;
    private String turckNum;
    private String weight;
    /**
     * length, width and height are kept as text; nothing here parses or checks them.
     */
    private String length;
    private String width;
    private String height;
    private String driverName;
    private String driverPhone;
    private String id;
    private String createDate;
    private String logoUrl;
    /**
     * truckTypeId and status are raw ints with no meaning applied in this class.
     */
    private int truckTypeId;
    private int status;
    /**
     * Kilometres, as getDistanceString labels it; it stays 0.0 until set.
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

    public String getTurckNum() {
        return turckNum;
    }

    public void setTurckNum(String turckNum) {
        this.turckNum = turckNum;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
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
        // Uses the default locale and rounds half up, so 7.25 becomes "7.3公里" where the decimal
        // separator is a dot.
        return String.format("%.1f公里", distance);
    }
}
