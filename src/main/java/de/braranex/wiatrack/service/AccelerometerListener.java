package de.braranex.wiatrack.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

public class AccelerometerListener implements SensorEventListener{
	/**
	 * The gap is given in seconds and multiplied by 1000 before it is compared with
	 * elapsedRealtime.
	 */
	public static final int DEFAULT_GAP = 30; // 30 seconds stopped -> use stand mode with low consumption
	/**
	 * The threshold is compared with the squared magnitude divided by g squared, so a device at
	 * rest gives about 1.0 and 1.2 means about 1.1 g.
	 */
	public static final float DEFAULT_THRESHOLD = 1.2f; // acceleration (relative to gravity) needed to indicate a shake, can be tuned if necessary
	
	WiatrackLocationListener mLocationListener;
	
	long mLastShakeTimestamp;
	AccelerometerStatus mLastStatus;
	
	SensorManager mSensorManager;
	
	private int mGap = DEFAULT_GAP;
	private float mThreshold = DEFAULT_THRESHOLD;
	
	public AccelerometerListener(WiatrackLocationListener listener, float threshold, int gap) {
		this.mLocationListener = listener;
		mGap = gap;
		mThreshold = threshold;		
		
		// The listener's app must already be set, or this constructor throws.
		mSensorManager = (SensorManager)mLocationListener.app.getSystemService(Context.SENSOR_SERVICE);
	}

	public void start(Context context) {
		mLocationListener.app.writeToLog("[Accelerometer] Starting accelerometer listener");
		
		// With -1 as the last shake and no status yet, the first stationary sample can pause at
		// once, once a location has been saved.
		mLastShakeTimestamp = -1;
		mLastStatus = null;
		
		Sensor accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
		
		mLocationListener.app.writeToLog("[Accelerometer] Accelerometer listener started");
	}
	
	public void stop() {	
		mSensorManager.unregisterListener(this);
		
		mLocationListener.app.writeToLog("[Accelerometer] Accelerometer listener stopped");
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// ignore		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {	
	    float[] values = event.values;
	    
	    // squared acceleration relative to squared gravity: (x^2 + y^2 + z^2) / g^2
	    float x = values[0];
	    float y = values[1];
	    float z = values[2];
	    // For example x=0, y=0, z=9.81 gives 1.0; z=11.0 gives about 1.26, which is moving with
	    // the default threshold.
	    float acceleration = (x * x + y * y + z * z)/(SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
	    
	    // A monotonic clock, so changes to the wall clock do not affect the gap.
	    long now = SystemClock.elapsedRealtime();
	    AccelerometerStatus actualStatus = AccelerometerStatus.STATIONARY;
	    
	    // make sure that at least one location has been saved
	    boolean locationOK = mLocationListener.getPreviousSavedLocation() != null;
	    
	    // calculate status
	    if (acceleration >= mThreshold) {
	    	actualStatus = AccelerometerStatus.MOVING;
	    	// indicate shake: every moving sample renews the shake time
	    	mLastShakeTimestamp = now;
	    }
	    
	    // status changed?
	    if (mLastStatus != actualStatus) {
	    	if (actualStatus == AccelerometerStatus.MOVING) {
	    		if (mLocationListener.isPaused()) {
	    			mLocationListener.resumeLocationProviders();
	    			mLocationListener.app.writeToLog("[Accelerometer] Change status to \"moving\"");	    		
	    		}	    		
	        	  		          
	            mLastStatus = actualStatus;
	            mLocationListener.app.writeToLog("[Accelerometer] (MOVING) mLastShakeTimestamp = " + mLastShakeTimestamp);
	    	}
	    	else {	    		
	    		// calculate the gap in milli seconds
        		long gap = mGap * 1000; 
        		
		        // check how long this shake ago
		        if (locationOK && now - mLastShakeTimestamp > gap) { 
		        	mLocationListener.app.writeToLog("[Accelerometer] " +						
									"(STATIONARY) now=" + now + " / mLastShakeTimestamp = "+ mLastShakeTimestamp);
		            mLastShakeTimestamp =0L;
		          
		            if (!mLocationListener.isPaused()) {
		            	// push it to standby
		            	mLocationListener.pauseLocationProviders();
		            	mLocationListener.app.writeToLog("[Accelerometer] Change status to \"stationary\"");	    	
		            }
		            
		            // mLastStatus stays MOVING until the gap has passed, so stationary samples
		            // keep getting checked until then.
		            mLastStatus = actualStatus;
		        }
	    	}
	    }	
	}

	/**
	 * Gets how long the tracking GAP is in seconds
	 */
	public int getGap() {
		return mGap;
	}

	/**
	 * Sets/overwrites how long the GAP is in seconds
	 * @param mGap
	 */
	public void setGap(int mGap) {
		this.mGap = mGap;
	}

	/** 
	 * Gets how hard the user must move his phone so that tracking starts
	 */
	public float getThreshold() {
		return mThreshold;
	}

	/**
	 * Sets how hard the user must move his phone so that tracking starts
	 * @param mThreshold
	 */
	public void setThreshold(float mThreshold) {
		this.mThreshold = mThreshold;
	}
	
	/**
	 * Status of Accelerometer
	 */
	enum AccelerometerStatus {
		MOVING,
		STATIONARY
	}	
}
