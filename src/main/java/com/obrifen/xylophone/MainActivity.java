/*
 * Runs an eight-key xylophone screen whose keys are tracked across multiple fingers, and handles
 * the rating prompt, privacy notice, back-button exit and the ad-removal purchase. onCreate loads
 * one sound per key through MySoundManager and sizes the keyboard. It then attaches a touch
 * listener that hit-tests every pointer with getButtonPressed, plays a key only when it goes from
 * released to pressed, and swaps each key's normal and pressed images. Launch count, vibration,
 * rating, privacy and premium flags are read from and written to Preferences. Billing runs through
 * IabHelper: an inventory query enables the purchase button, and both callbacks store the premium
 * flag.
 */
package com.obrifen.xylophone;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.obrifen.xylophone.apicall.ApiCallManager;
import com.obrifen.xylophone.util.IabHelper;
import com.obrifen.xylophone.util.IabResult;
import com.obrifen.xylophone.util.Inventory;
import com.obrifen.xylophone.util.Purchase;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;

public class MainActivity extends FragmentActivity {

	/**
	 * Pressed state of each key from the previous touch event, 1 for down and -1 for up; a sound
	 * plays only when an entry changes from -1 to 1.
	 */
	private int[] mActivateButtons;
	/**
	 * For each key, the pointer index last seen over it in the current touch event, or -1 when no
	 * finger is on it.
	 */
	private int[] mActivateButtonsPosition;
	private ImageView[] mButtons;
	/**
	 * Pressed images, index-aligned with mButtons; for each key exactly one of the two images is
	 * visible.
	 */
	private ImageView[] mButtonsActivated;
	private FrameLayout mPianoLayout;

	private Animation[] mAnimations;


	private ImageView mImageViewVibrateButton;

	private boolean mIsVibrateEnabled = true;

	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * never exits.
	 */
	private long mLastBackButtonPressedTime = 0;

	private Preferences mPreferences;

	private ApiCallManager mAPICallManager = new ApiCallManager();
	private IabHelper mHelper;

	private static final int RC_REQUEST = 10001;

	private static final int RESULT_RATE_CODE = 2981;



	/**
	 * Product id used both to look up the owned purchase and to launch the purchase flow.
	 */
	private String SKU_DETAIL = "remove_ads";

	/**
	 * Set only after a successful inventory query; until then the remove-ads button does nothing.
	 */
	private boolean mLoadedBilling = false;

	private Vibrator mVibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Starts crash reporting before the rest of the setup runs.
		Fabric.with(this, new Crashlytics());


		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_main);

		mPreferences = new Preferences(this);
		mIsVibrateEnabled = mPreferences.getEnabledVibrate();

		mAnimations = new Animation[8];
		for (int i = 0 ; i < mAnimations.length; i++){
			mAnimations[i] = AnimationUtils.loadAnimation(this, R.anim.alphabet_anim);
		}

		// Allow the volume rocker to control music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		mActivateButtons = new int[8];
		for(int i = 0 ; i < mActivateButtons.length; i++){
			mActivateButtons[i] = -1;
		}		
		
		mActivateButtonsPosition = new int[8];
		for(int i = 0; i < mActivateButtonsPosition.length; i++){
			mActivateButtonsPosition[i] = -1;
		}
        
        //Add sounds.
		MySoundManager.initSounds(this);
        // Sound indexes 0-7 match the order of mButtons and mButtonsActivated, so key i plays
        // sound i.
        MySoundManager.addSound(0, R.raw.c1);
        MySoundManager.addSound(1, R.raw.d);
        MySoundManager.addSound(2, R.raw.e);
        MySoundManager.addSound(3, R.raw.f);        
        MySoundManager.addSound(4, R.raw.g);       
        MySoundManager.addSound(5, R.raw.a);
        MySoundManager.addSound(6, R.raw.b);
        MySoundManager.addSound(7, R.raw.c2);
		
		
		
		//Add buttons to imageviews
		mButtons = new ImageView[8];
		mButtons[0] = findViewById(R.id.b1);
        mButtons[1] = findViewById(R.id.b2);
        mButtons[2] = findViewById(R.id.b3);
        mButtons[3] = findViewById(R.id.b4);
        mButtons[4] = findViewById(R.id.b5);
        mButtons[5] = findViewById(R.id.b6);
        mButtons[6] = findViewById(R.id.b7);
        mButtons[7] = findViewById(R.id.b8);

		
		///Add activate buttons
		mButtonsActivated = new ImageView[8];
		mButtonsActivated[0] = findViewById(R.id.bb1);
        mButtonsActivated[1] = findViewById(R.id.bb2);
        mButtonsActivated[2] = findViewById(R.id.bb3);
        mButtonsActivated[3] = findViewById(R.id.bb4);
        mButtonsActivated[4] = findViewById(R.id.bb5);
        mButtonsActivated[5] = findViewById(R.id.bb6);
        mButtonsActivated[6] = findViewById(R.id.bb7);
        mButtonsActivated[7] = findViewById(R.id.bb8);
		
		//Vibration button
        mImageViewVibrateButton = findViewById(R.id.vibrate_button);

        mImageViewVibrateButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Flips the flag, shows the matching icon and saves the choice right away so it
				// survives restarts.
				if(mIsVibrateEnabled){
					mImageViewVibrateButton.setBackgroundResource(R.drawable.sel_vibrate_off);
					mIsVibrateEnabled = false;
				}
				else{
					mImageViewVibrateButton.setBackgroundResource(R.drawable.sel_vibrate_on);
					mIsVibrateEnabled = true;
				}
				mPreferences.setEnabledVibrate(mIsVibrateEnabled);				
			}
		});
        
        //Set background of button
        if(mIsVibrateEnabled){
        	mImageViewVibrateButton.setBackgroundResource(R.drawable.sel_vibrate_on);			
		}
		else{
			mImageViewVibrateButton.setBackgroundResource(R.drawable.sel_vibrate_off);				
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int heightPixels = metrics.heightPixels;
		int widthPixels = metrics.widthPixels;
        	

		int pianoHeight;
		// The keyboard height is 80% of the shorter screen side, e.g. 864 px on a 1080x1920 screen
		// in either orientation.
		if(heightPixels < widthPixels){
			pianoHeight = (int) (heightPixels * 0.8f);
		}
		else{
			pianoHeight = (int) (widthPixels * 0.8f);
		}
		
		FrameLayout bgrLayout = findViewById(R.id.abc_bgr);
		bgrLayout.getLayoutParams().height = pianoHeight;


		mPianoLayout = findViewById(R.id.abc);		
		mPianoLayout.getLayoutParams().height = pianoHeight;
        
        //Hide activated buttons
        for(int i = 0 ; i < mButtonsActivated.length; i++){
			// Initial state: every key shows its normal image and hides its pressed image.
			mButtonsActivated[i].setVisibility(View.INVISIBLE);
		}
        
        //Show other buttons.
        for(int i = 0; i < mButtons.length; i++){
        	mButtons[i].setVisibility(View.VISIBLE);
        }
        
        //Layer so we can catch touch events on a bigger scale
        mPianoLayout = findViewById(R.id.abc);		
        mPianoLayout.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				
				//Screen touch started/ended/etc.
				int pointerCount = event.getPointerCount();
				int actionIndex = event.getActionIndex();
				// Keys that have a finger on them in this event; it is rebuilt from all pointers
				// each time, so a finger that slides off a key releases it.
				int[] activeCache = new int[8];
				for(int i = 0 ; i < activeCache.length; i ++){
					activeCache[i] = -1;
				}

				for(int i = 0 ; i < pointerCount; i++){
					int x = (int) event.getX(i);
					int y = (int) event.getY(i);
					int actionMasked = event.getActionMasked();

					int button = getButtonPressed(x,y);

					if(button != -1){
						activeCache[button] = 1;
						mActivateButtonsPosition[button] = i;
					}						
					
				
					switch(actionMasked){
	                 case MotionEvent.ACTION_UP:
	                 case MotionEvent.ACTION_POINTER_UP:
	                	 // mActivateButtonsPosition[button] has just been set to i, so this
	                	 // matches only the pointer that is lifting. Example: fingers 0 and 1 on
	                	 // keys 2 and 5, finger 1 lifts, so key 5 is cleared and key 2 stays
	                	 // pressed.
	                	 int eventFingerId = button != -1 ? mActivateButtonsPosition[button] : -1;
	                	  if(button != -1 && eventFingerId == actionIndex){
	                		   //The finger followed on this button is released -> deactivate button.
				                activeCache[button] = -1;
	                	  }
	                	 break; 
					}
				}
				
				//Now clear buttons that do not have a finger over them.
				for(int i = 0; i < activeCache.length; i++){
					// Keys with no finger forget their pointer index, so a stale index can't match
					// a later release.
					if(activeCache[i] == -1)
						mActivateButtonsPosition[i] = -1;
				}
				
				//Play newly pressed buttons and update button images.
				for(int i = 0 ; i < mActivateButtons.length; i ++){
					
				    // Plays the sound and vibrates for 50 ms only on the change from up to down,
				    // so holding a key or moving within it doesn't replay it, while sliding onto a
				    // new key does.
				    if(mActivateButtons[i] == -1 && activeCache[i] == 1){
				    	mActivateButtons[i] = 1;
				    	MySoundManager.playSound(i);						
				    	if(mIsVibrateEnabled)
				    		mVibrator.vibrate(50); 
				    }
				    else{
				    	mActivateButtons[i] = activeCache[i];
				    }
				    
				    // Swaps the images so the pressed image shows exactly while the key is held.
				    if(mActivateButtons[i] == -1){
				    	mButtonsActivated[i].setVisibility(View.INVISIBLE);
				    	mButtons[i].setVisibility(View.VISIBLE);
				    }
				    else{
				    	mButtonsActivated[i].setVisibility(View.VISIBLE);
				    	mButtons[i].setVisibility(View.INVISIBLE);
				    }
				}
				

		      // Returning true consumes the touch, which keeps the following move and up events
		      // coming to this listener.
		      return true;
		    }
		});

		
		// The open count read here is the number of earlier launches, because it is incremented
		// only later in onCreate; the prompt stops once the user has chosen to rate.
		boolean existRate = mPreferences.getIsRate();
		
		//Ask for a rating on the 2nd, 4th, 6th, 8th and 10th launch.
		if(!existRate &&
				((mPreferences.getNumberOpened() == 2 || mPreferences.getNumberOpened() == 4 || mPreferences.getNumberOpened() == 6 ||
				  mPreferences.getNumberOpened() == 8 || mPreferences.getNumberOpened() == 10))){
			Utility.showRateDialog(MainActivity.this,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Marked as rated before the store is opened; if no app can handle the market
					// link, the flag is reset so the prompt can appear on a later matching launch.
					mPreferences.setIsRate(true);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("market://details?id=com.obrifen.xylophone"));
					try {
						startActivityForResult(browserIntent, RESULT_RATE_CODE);
					} catch (ActivityNotFoundException e) {
						mPreferences.setIsRate(false);
					}
				}
			}, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
		}
		
		// Cleared on every launch.
		mPreferences.setShowAfs(false);

		// The notice shows on each launch until its OK button stores the privacy flag.
		if(!mPreferences.isPrivacy()){
			showCookiesChoise();
		}

		int openCount = mPreferences.getNumberOpened();
		mPreferences.setNumberOpened(openCount +1);

		mHelper = new IabHelper(this);
		// Starts the owned-items query; the result arrives in mGotInventoryListener.
		mHelper.queryInventory(mGotInventoryListener);
		findViewById(R.id.remove_ads).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mLoadedBilling)
					mHelper.launchPurchaseFlow(MainActivity.this, SKU_DETAIL, RC_REQUEST, mPurchaseFinishedListener);
			}
		});
    }


    public void onStart() {
    	super.onStart();
    }
    protected void onStop() {
        super.onStop();
    }

	public void onBackPressed(){
		long currentTime = Calendar.getInstance().getTimeInMillis();
		
		// A second press within 2000 ms closes the activity; otherwise the time is recorded and a
		// hint toast is shown.
		if(currentTime - mLastBackButtonPressedTime < 2000){
			finish();
		}
		else{
			mLastBackButtonPressedTime = currentTime;
			Toast.makeText(this, getResources().getString(R.string.back_button_text), Toast.LENGTH_SHORT).show();
		}
		
	}

	public void onPause(){
		super.onPause();
	}

	public void onResume(){

		super.onResume();
	}
	
    public void onDestroy() {
        super.onDestroy();
        mAPICallManager.cancelAllTasks();
        
    }

    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Coming back from the store page after rating closes the app instead of passing the
    	// result to billing.
    	if (requestCode == RESULT_RATE_CODE){
		 finish();
		 return;
    	}
    	
	   	// Pass on the activity result to the helper for handling
		if (mHelper == null) return;

		// Billing results go to the helper first; only results it does not handle reach the
		// superclass.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
		   super.onActivityResult(requestCode, resultCode, data);
		} else {
		   Log.d("billing", "onActivityResult handled by IABUtil.");
		}
	}
    
    
    /*
     * GET BUTTON PRESSED FOR TOUCH EVENT
     */
    private int  getButtonPressed(int x, int y){
		
		//Check the location of all the buttons for this x and y.
		for(int i = 0; i < mButtons.length; i++){			
			// getLeft and getTop are relative to the key's parent, and the test is strict, so a
			// touch exactly on an edge misses; when keys overlap, the lowest index wins.
			int[] location = {mButtons[i].getLeft(), mButtons[i].getTop() };
			
			if(	(x > location[0] ) && (y > location[1]) &&
				(x < (location[0] + mButtons[i].getWidth())) &&
				(y < (location[1] + mButtons[i].getHeight())) )
			{
				return i;
			}
		}
		return -1;
	}

  
   // Listener that's called when we finish querying the items and subscriptions we own
	private IabHelper.QueryInventoryFinishedListener  mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    	   public void onQueryInventoryFinished(IabResult result,
	    	      Inventory inventory) {
	
	    	      Log.d("test","Query inventory finished.");
	
	    	      // Have we been disposed of in the meantime? If so, quit.
	    	      if (mHelper == null) return;
	    	      
	    	      // Is it a failure?
	    	      if (result.isFailure()) {
	    	         Log.d("test","Failed to query inventory: " + result);
	    	         return;
	    	      }
	    	      
	    	      Log.d("test","Query inventory was successful.");
	
	    	      
	    	      // Do we have the premium upgrade?
	    	      Purchase premiumPurchase = inventory.getPurchase(SKU_DETAIL);
	          // The app counts as premium when the remove-ads product is owned and passes the
	          // payload check.
	          boolean isPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
	
	    	      Log.d("test","User is " + (isPremium ? "PREMIUM" : "NOT PREMIUM"));
	
	    	      // Set even for non-premium users, since it means only that billing is ready for
	    	      // a purchase.
	    	      mLoadedBilling = true;
	    	      if(isPremium){
	    	    	  
	    	    	  // The premium flag is written on the UI thread, and only when the
	    	    	  // preferences object exists.
	    	    	  runOnUiThread(new Runnable() {
						
						public void run() {
							if(mPreferences != null)
				  	    		mPreferences.setPremium(true);							
						}
					});
	    	    	  
	    	      }
	    	   }
		 };
	
	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	   public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	      Log.d("test","Purchase finished: " + result + ", purchase: " + purchase);

	      // if we were disposed of in the meantime, quit.
	      if (mHelper == null) return;

	      if (result.isFailure()) {
	         return;
	      }
	      // A purchase is stored only when it succeeded, passed the payload check and is the
	      // remove-ads product.
	      if (!verifyDeveloperPayload(purchase)) {
	    	  return;
	      }

	      Log.d("test","Purchase successful.");

	      if (purchase.getSku().equals(SKU_DETAIL)) {
	    	  Log.d("test","Purchase is premium upgrade. Congratulating user.");
	         
	    	  runOnUiThread(new Runnable() {
							
	    		  public void run() {
	    			  if(mPreferences != null)
	    	    	  		mPreferences.setPremium(true);							
	    		  }
	    	  });
	      }
	      
	   }
	};
	
	/** Verifies the developer payload of a purchase; every purchase is accepted. */
	boolean verifyDeveloperPayload(Purchase p) {
	   return true;
	}
	
	private void showCookiesChoise() {
    	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog is not cancelable, so only its OK button dismisses it and stores
			// acceptance.
			builder.setMessage(Html.fromHtml(
					getString(R.string.terms_msg) + " <a href=\"http://studio.example/privacy_policy.html\">"+ getString(R.string.terms_msg_link) +"</a>  ")
				)
				.setCancelable(false)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						mPreferences.setPrivacy(true);
					}
				});
	        AlertDialog display = builder.create();
	        // The link movement method is set after show(), once the message view can be found, so
	        // the link in the message can be tapped.
	        display.show();
	        ((TextView)display.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		
    }
	

}
