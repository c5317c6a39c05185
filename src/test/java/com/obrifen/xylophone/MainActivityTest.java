/*
 * Robolectric tests that drive MainActivity through launches, touches, clicks, back presses and
 * activity results. They check bar views, played sounds, vibration, dialogs, toasts and the stored
 * preferences. Preferences and the billing store persist across the launches within one test, so a
 * second launch() sees what the first stored; the tests use this to check kept choices, launch
 * counting and inventory. touch() sends multi-pointer MotionEvents at bar centres to the bars'
 * frame, and assertPressed checks that a bar's normal and pressed views swap visibility.
 */
package com.obrifen.xylophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.obrifen.xylophone.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Paired by index: BARS[i] is bar i's normal view and PRESSED[i] its pressed view.
	 */
	private static final int[] BARS = {R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8};
	private static final int[] PRESSED = {R.id.bb1, R.id.bb2, R.id.bb3, R.id.bb4, R.id.bb5, R.id.bb6, R.id.bb7, R.id.bb8};

	/**
	 * Tests seed values here before launch() and read back what the activity stored.
	 */
	private final Preferences mPreferences = new Preferences(RuntimeEnvironment.getApplication());

	private static MainActivity launch() {
		// setup() carries the activity from creation through to resumed and visible, so layout has
		// run and views have real sizes for centre().
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void idle() {
		// Dialog button handlers are delivered through the main looper, so tests run its queued
		// tasks after a dialog click and before checking the click's effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static float[] centre(Activity activity, int id) {
		View bar = activity.findViewById(id);
		// Left plus half the width and top plus half the height, in the bar's parent coordinates.
		return new float[] {bar.getLeft() + bar.getWidth() / 2f, bar.getTop() + bar.getHeight() / 2f};
	}

	private static void touch(Activity activity, int action, float[]... points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their index, so the first point keeps id 0 from one event to the
			// next and reads as the same finger.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		// Down and event time 0, no meta or button state, precision 1 on both axes, and zero
		// device, edge flags, source and flags.
		activity.findViewById(R.id.abc).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void assertPressed(Activity activity, int bar, boolean pressed) {
		assertEquals(pressed ? View.INVISIBLE : View.VISIBLE, activity.findViewById(BARS[bar]).getVisibility());
		assertEquals(pressed ? View.VISIBLE : View.INVISIBLE, activity.findViewById(PRESSED[bar]).getVisibility());
	}

	private static int backgroundOf(Activity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void startShowsTheBarsInAFrameOfFourFifthsOfTheShorterSide() {
		MainActivity activity = launch();

		for (int i = 0; i < BARS.length; i++) {
			assertPressed(activity, i, false);
		}
		// Robolectric's screen is 320 x 470 px.
		assertEquals(256, activity.findViewById(R.id.abc).getHeight());
		// 256 is four fifths of the shorter side: 320 × 0.8 = 256.
		assertEquals(256, activity.findViewById(R.id.abc_bgr).getHeight());
	}

	@Test
	public void fingersPlayTheirBarsOnceAndVibrateOnlyWhenEnabled() {
		MainActivity activity = launch();
		ShadowSoundPool pool = shadowOf(ReflectionHelpers.<android.media.SoundPool>getStaticField(MySoundManager.class, "mSoundPool"));
		Vibrator vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
		float[] c = centre(activity, R.id.b1);
		float[] f = centre(activity, R.id.b4);

		touch(activity, MotionEvent.ACTION_DOWN, c);
		// A move that stays on the same bar does not replay it, so the count below stays 1.
		touch(activity, MotionEvent.ACTION_MOVE, c);
		assertEquals(1, pool.getResourcePlaybacks(R.raw.c1).size());
		assertPressed(activity, 0, true);
		assertFalse(shadowOf(vibrator).isVibrating());

		activity.findViewById(R.id.vibrate_button).performClick();
		// Pointer index 1 in the action bits marks f as the finger going down while c stays held.
		touch(activity, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c, f);
		assertTrue(pool.wasResourcePlayed(R.raw.f));
		assertEquals(1, pool.getResourcePlaybacks(R.raw.c1).size());
		assertPressed(activity, 3, true);
		assertTrue(shadowOf(vibrator).isVibrating());
		// Each vibration lasts 50 ms.
		assertEquals(50, shadowOf(vibrator).getMilliseconds());

		// Lifting pointer 1 releases only f's bar; bar 0 stays pressed until the last finger goes
		// up.
		touch(activity, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c, f);
		assertPressed(activity, 3, false);
		assertPressed(activity, 0, true);
		touch(activity, MotionEvent.ACTION_UP, c);
		assertPressed(activity, 0, false);

		// Below the bars nothing plays.
		pool.clearPlayed();
		// y = 300 lies past the 256 px frame.
		touch(activity, MotionEvent.ACTION_DOWN, new float[] {c[0], 300});
		assertFalse(pool.wasResourcePlayed(R.raw.c1));
	}

	@Test
	public void vibrateButtonTogglesAndTheChoiceIsKept() {
		MainActivity activity = launch();
		assertEquals(R.drawable.sel_vibrate_off, backgroundOf(activity, R.id.vibrate_button));

		activity.findViewById(R.id.vibrate_button).performClick();
		assertEquals(R.drawable.sel_vibrate_on, backgroundOf(activity, R.id.vibrate_button));
		// A fresh launch reads the stored choice, so it starts with vibration on.
		assertEquals(R.drawable.sel_vibrate_on, backgroundOf(launch(), R.id.vibrate_button));

		activity.findViewById(R.id.vibrate_button).performClick();
		assertEquals(R.drawable.sel_vibrate_off, backgroundOf(activity, R.id.vibrate_button));
		// The second click turns vibration off in storage as well as on screen.
		assertFalse(mPreferences.getEnabledVibrate());
	}

	@Test
	public void backClosesOnlyOnASecondPress() {
		MainActivity activity = launch();

		activity.onBackPressed();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.back_button_text)));
		// The first press only shows the toast; only a second press finishes the activity.
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void privacyNoticeShowsUntilAccepted() {
		MainActivity activity = launch();
		AlertDialog dialog = latestDialog();
		TextView message = dialog.findViewById(android.R.id.message);

		// Not cancelable, so only its button can dismiss the notice.
		assertFalse(shadowOf(dialog).isCancelable());
		assertTrue(message.getText().toString().startsWith(activity.getString(R.string.terms_msg)));
		// The message carries exactly one link, and LinkMovementMethod makes it respond to taps.
		assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);

		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(mPreferences.isPrivacy());

		// Clears the latest dialog, so a null afterwards proves the new launch showed none.
		ShadowDialog.reset();
		launch();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void rateOnTheSecondLaunchOpensTheStorePageWhoseResultClosesTheApp() {
		mPreferences.setPrivacy(true);
		// Without a store for the link the app stays open and asks again later.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		mPreferences.setNumberOpened(2);
		launch();
		// No activity resolves the store link here, so the rating is not stored.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(mPreferences.getIsRate());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		mPreferences.setNumberOpened(2);
		MainActivity activity = launch();

		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(mPreferences.getIsRate());
		// The positive button starts the store page for a result rather than a plain start.
		ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
		assertEquals("market://details?id=com.obrifen.xylophone", store.intent.getDataString());

		// A RESULT_OK from the store page finishes the activity.
		shadowOf(activity).receiveResult(store.intent, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateCancelAndOtherLaunchesDoNothing() {
		mPreferences.setPrivacy(true);
		mPreferences.setNumberOpened(10);
		MainActivity activity = launch();
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(mPreferences.getIsRate());
		// Cancel starts no activity at all.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		// Launch 11: an odd count shows no prompt, and each launch counts.
		ShadowDialog.reset();
		launch();
		assertNull(ShadowDialog.getLatestDialog());
		// Two launches from 10 leave 12, one count per launch.
		assertEquals(12, mPreferences.getNumberOpened());

		mPreferences.setIsRate(true);
		mPreferences.setNumberOpened(4);
		launch();
		// Once rated, even count 4 shows no prompt.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void premiumFollowsTheStoresInventory() {
		launch();
		assertFalse(mPreferences.getPremium());

		// The next launch queries the inventory, finds remove_ads and stores premium.
		BillingService.recordPurchase(RuntimeEnvironment.getApplication(), "{\"productId\":\"remove_ads\"}");
		launch();
		assertTrue(mPreferences.getPremium());
	}

	@Test
	public void buyingRemoveAdsStoresPremiumOnlyWhenThePurchaseSucceeds() {
		MainActivity activity = launch();
		View removeAds = activity.findViewById(R.id.remove_ads);

		removeAds.performClick();
		ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
		// 10001 is the request code the activity passes to launchPurchaseFlow.
		assertEquals(10001, purchase.requestCode);
		shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_CANCELED, null);
		assertFalse(mPreferences.getPremium());

		removeAds.performClick();
		purchase = shadowOf(activity).getNextStartedActivityForResult();
		Intent answer = new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, "{\"productId\":\"remove_ads\"}");
		// RESULT_OK with an error response code still fails, so premium stays off.
		shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK,
				answer.putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_ERROR));
		assertFalse(mPreferences.getPremium());

		removeAds.performClick();
		purchase = shadowOf(activity).getNextStartedActivityForResult();
		// The same Intent is reused; putExtra replaces the code with OK, and since purchase data
		// is present the purchase succeeds.
		shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK,
				answer.putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK));
		assertTrue(mPreferences.getPremium());
	}
}
