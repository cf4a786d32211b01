// Stand-in for Baidu's "my location" data (com.baidu.mapapi.map.LocationData): position in degrees,
// accuracy in metres, direction in degrees.
package com.baidu.mapapi.map;

public class LocationData {
	public double latitude;
	public double longitude;
	public float accuracy;
	public float direction;
}
