/*
 * Plain holder for one location fix. setMyLocationData overwrites all seven values at once, and
 * each getter returns the last value stored. Before any set call, every value reads as zero.
 * Latitude is protected, so subclasses can read it directly; the other fields are private.
 */
package com.telmevel.queerifree;

public class LocationData{
	
	protected double myLatitude = 0.0;
	private double myLongtitude = 0.0;
	private double myAltitude = 0.0;
	private float myAccuracy = 0.0f;
	private float mySpeed = 0.0f;
	private float myBearing = 0.0f;
	private long myTime = 0;
	
	public void setMyLocationData(double latitude, double longtitude, double altitude, float accuracy, float speed, float bearing, long time){
		
		myLatitude = latitude;
		myLongtitude = longtitude;
		myAltitude = altitude;
		myAccuracy = accuracy;
		mySpeed = speed;
		myBearing = bearing;
		myTime = time;
	}
	
	public double getMyLatitude(){
		
		return myLatitude;
	}
	public double getMyLongtitude(){
		
		return myLongtitude;
	}
	public double getMyAltitude(){
		
		return myAltitude;
	}
	public float getMyAccuracy(){
		
		return myAccuracy;
	}
	public float getMySpeed(){
		
		return mySpeed;
	}
	public float getMyBearing(){
		
		return myBearing;
	}
	public long getMyTime(){
		
		return myTime;
	}
}
