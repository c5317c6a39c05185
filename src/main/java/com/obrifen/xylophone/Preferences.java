/*
 * Reads and writes the app's flags and counters in the default SharedPreferences, one key per
 * setting. Each setter writes one value and commits it synchronously, so the value is on disk when
 * the call returns. Getters fall back to false, or to 0 for the open count, when a key has never
 * been written.
 */
package com.obrifen.xylophone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Preferences
 * 
 * Implements shared preferences
 * for use in android apps
 * 
 */
public class Preferences {


	/**
	 * Sentinel values marking an absent number or string.
	 */
	public static final int NULL_INT = -1;
	public static final double NULL_DOUBLE = -1;
	public static final long NULL_LONG = -1;


	private static final String SHARED_VIBRATE = "SHARED_VIBRATE";

	private static final String SHARED_IS_PREMIUM = "SHARED_IS_PREMIUM";

	private static final String SHARED_IS_RATE = "shared_is_rate";
	
	private static final String SHARED_NUMBER_OPEN = "shared_number_opened";

	
	private static final String PREFERENCES_NO_AFS = "PREFERENCES_NO_AFS";
	
	private static final String SHARED_IS_PRIVACY = "SHARED_IS_PRIVACY";

	public static final String NULL_STRING = null;
	private SharedPreferences mSharedPreferences;
	private Context mContext;

	public Preferences(Context thecontext) {
		this.mContext = thecontext;
		/* Getting the default SharedPreference */

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * Clears all default application specific preferences.
	 */
	public void clearPreferences(){
		// Clears the whole default preferences file, not only the keys listed here.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.clear();
		editor.commit();
	}
	
	
	public void setEnabledVibrate(boolean isEnabled){
	    SharedPreferences.Editor preferenceEditor =  mSharedPreferences.edit();
	    preferenceEditor.putBoolean(SHARED_VIBRATE, isEnabled);
	    preferenceEditor.commit();   
	}
	
	public boolean getEnabledVibrate(){
		// Defaults to false, so a fresh install starts with vibration off.
		return mSharedPreferences.getBoolean(SHARED_VIBRATE, false);
	}
	
	
	public boolean getPremium(){
		return mSharedPreferences.getBoolean(SHARED_IS_PREMIUM, false);
	}
	
	public void setPremium(boolean bIsPremium){
	    SharedPreferences.Editor preferenceEditor =  mSharedPreferences.edit();
	    preferenceEditor.putBoolean(SHARED_IS_PREMIUM, bIsPremium);
	    preferenceEditor.commit();
	}
	
	public void setIsRate(boolean bIsRate){
	    SharedPreferences.Editor preferenceEditor =  mSharedPreferences.edit();
	    preferenceEditor.putBoolean(SHARED_IS_RATE, bIsRate);
	    preferenceEditor.commit();
	}
	
	public boolean getIsRate(){
		return mSharedPreferences.getBoolean(SHARED_IS_RATE, false);

	}
	
	public void setNumberOpened(int theNoOpened){
		SharedPreferences.Editor preferenceEditor =  mSharedPreferences.edit();
		preferenceEditor.putInt(SHARED_NUMBER_OPEN, theNoOpened);
		preferenceEditor.commit();
	}
	
	public int getNumberOpened(){
		// Returns 0 before the first write, which is the value on the first launch.
		return mSharedPreferences.getInt(SHARED_NUMBER_OPEN, 0);
	}

	
	public void setPrivacy(boolean isPrivacy){
	    SharedPreferences.Editor preferenceEditor =  mSharedPreferences.edit();
	    preferenceEditor.putBoolean(SHARED_IS_PRIVACY, isPrivacy);
	    preferenceEditor.commit();
	}
	
	public boolean isPrivacy(){
		return mSharedPreferences.getBoolean(SHARED_IS_PRIVACY, false);
	}
	

	public boolean isShowAfs(){
		// This key backs both isShowAfs and setShowAfs.
		return mSharedPreferences.getBoolean(PREFERENCES_NO_AFS, false);
	}
	
	public void setShowAfs(boolean isShow){
		SharedPreferences.Editor preferenceEditor =  mSharedPreferences.edit();
		preferenceEditor.putBoolean(PREFERENCES_NO_AFS, isShow);
		preferenceEditor.commit();
	}
}
