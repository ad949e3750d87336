/*
 * Keeps a sliding window of the three most recent speed readings, dropping the oldest on each put
 * past three.
 */
package it.upmap.upmap.location;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

//conserva le ultime velocita' rilevate e ne restituisce la media
public class FifoQueue {

	private List<Float> mSpeedValues = new ArrayList<>();
	private int mMaxSize = 3;
	public FifoQueue(){}

	public void put(float speedValue) {
		mSpeedValues.add(speedValue);
		Log.d("SPEED", "Value added = " + speedValue);
		if(mSpeedValues.size() > mMaxSize){
			mSpeedValues.remove(0);
		}
	}

	/**
	 * Until three values are held it returns the newest one, so at least one put must come first.
	 * For example, puts of 2, 4, 6, 8 leave 4, 6, 8 and give 6.
	 */
	public float getAverageSpeed(){
		if(mSpeedValues.size() < mMaxSize){
			return mSpeedValues.get(mSpeedValues.size()-1);
		}
		else
			return calculateAverage();
	}

	private float calculateAverage(){
		float sum = 0;
		for(float value : mSpeedValues){
			sum += value;
		}
		Log.d("SPEED", String.format("Speeds saved: %s, %s, %s", mSpeedValues.get(0), mSpeedValues.get(1), mSpeedValues.get(2)));
		Log.d("SPEED", "Average speed = " + sum/mMaxSize);
		return sum/mMaxSize;
	}
	
}
