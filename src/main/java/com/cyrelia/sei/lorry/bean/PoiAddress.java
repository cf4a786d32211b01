/*
 * Serializable, so a place can travel in an Intent extra, as AutoSearchView does. Latitude and
 * longitude are held in degrees, and setPoint converts them from the map SDK's microdegree
 * GeoPoint. district is set only through its own setter.
 */
package com.cyrelia.sei.lorry.bean;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.Serializable;

/**
 * 地点：地址、城市、区县与经纬度（度），在导航相关页面之间传递
 */
public class PoiAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	private String address;
	private String city;
	private String district;
	private double latitude;
	private double longitude;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/** Takes the point's microdegrees as degrees, e.g. 39894600 becomes 39.8946. */
	public void setPoint(GeoPoint point) {
		// Dividing by the double 1E6 keeps the fraction; an int divisor would cut 39894600 down to
		// 39.
		latitude = point.getLatitudeE6() / 1E6;
		longitude = point.getLongitudeE6() / 1E6;
	}
}
