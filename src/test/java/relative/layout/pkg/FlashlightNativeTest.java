/*
 * Robolectric tests that check how FlashlightNative behaves on a simulated device. Each test first
 * shapes the device: the camera-flash feature and flash modes, a saved brightness string, the
 * system brightness mode, the maker name, or a replacement shadow. It then calls start() and
 * drives the activity with touches and lifecycle steps. Finally it checks the activity's views and
 * camera, the window brightness, system settings, preferences and toasts. Robolectric resets
 * shadow state between tests, so any test that sets nothing runs on a device with no flash.
 */
package relative.layout.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashlightNativeTest {

	/**
	 * Turns on the flash feature. With modes given, it also writes them into camera 0's parameters
	 * and lets the camera go, and the tests rely on the camera the activity opens later seeing
	 * them. With no modes, camera 0 is never opened and its parameters stay at the shadow's
	 * defaults.
	 */
	private static void deviceWithFlash(String... flashModes) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		if (flashModes.length > 0) {
			Camera camera = Camera.open(0);
			Camera.Parameters parameters = camera.getParameters();
			shadowOf(parameters).setSupportedFlashModes(flashModes);
			camera.setParameters(parameters);
			camera.release();
		}
	}

	/**
	 * setup() runs create, start, resume and makes the window visible. The paused main looper is
	 * then advanced 200 ms of simulated time, so work the activity posted in that span has run
	 * before any check.
	 */
	private static ActivityController<FlashlightNative> start() {
		ActivityController<FlashlightNative> controller = Robolectric
				.buildActivity(FlashlightNative.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return controller;
	}

	/** The host lays the window out again only once the finger is lifted, as a quick tap goes. */
	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
		if (action == MotionEvent.ACTION_UP) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
	}

	/**
	 * Gives the resource id the background drawable was loaded from, so backgrounds set by id can
	 * be compared; backgrounds the activity keeps as fields are compared with assertSame instead.
	 */
	private static int backgroundRes(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/**
	 * -1 means the window sets no brightness of its own and follows the system; other values run
	 * from 0 to 1.
	 */
	private static float windowBrightness(FlashlightNative app) {
		return app.getWindow().getAttributes().screenBrightness;
	}

	/**
	 * Throws if the setting has never been written.
	 */
	private static int brightnessMode() throws Exception {
		return Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE);
	}

	@Test
	public void startsInTorchModeAndTurnsTheFlashOnWhenThereIsOne() throws Exception {
		deviceWithFlash("off", "torch");
		FlashlightNative app = start().get();

		assertSame(app.TorchBackground, app.lay.getBackground());
		assertEquals(View.VISIBLE, app.Switchbutton.getVisibility());
		assertEquals(View.INVISIBLE, app.bar.getVisibility());
		assertEquals(View.VISIBLE, app.viewSwitch.getVisibility());
		assertTrue(app.viewSwitch.isChecked());
		// The expected mode is torch, with a running preview on the camera the activity holds.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, app.mCamera.getParameters().getFlashMode());
		assertTrue(shadowOf(app.mCamera).isPreviewing());
		assertTrue((app.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The activity is expected to have switched the system to manual brightness.
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, brightnessMode());
		// With nothing saved the slider starts at 39, which matches the 0.4 screen brightness
		// other tests expect, since brightness is (progress + 1) / 100.
		assertEquals(39, app.bar.getProgress());
	}

	@Test
	public void startsWithTheScreenLightWithoutAFlash() {
		FlashlightNative app = start().get();

		assertEquals(R.drawable.background_clear1, backgroundRes(app.lay));
		assertEquals(View.INVISIBLE, app.Switchbutton.getVisibility());
		assertEquals(View.VISIBLE, app.bar.getVisibility());
		assertEquals(View.INVISIBLE, app.viewSwitch.getVisibility());
		assertNull(app.mCamera);
		// 0.4 is (39 + 1) / 100, from the default slider value.
		assertEquals(0.4f, windowBrightness(app), 0.001f);
		// No toast means startup went without error when there is no camera.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBadSavedBrightnessShowsTheStartupError() {
		// A saved value that is not a number is expected to end startup with the error toast.
		RuntimeEnvironment.getApplication().getSharedPreferences(FlashlightNative.FLASHLIGHTSTORAGE, 0)
				.edit().putString("BRIGHTNESS", "bright").commit();
		start();
		assertEquals("Error Ocured During Startup", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theFlashSwitchTurnsTheFlashOffAndOnAgain() {
		deviceWithFlash("off", "torch");
		FlashlightNative app = start().get();
		// Kept because after switching off the activity gets a new camera, and the old one must be
		// shown released.
		Camera lit = app.mCamera;

		// Down and up are sent separately to see the pushed image of the current state before the
		// lift flips it.
		touch(app.Switchbutton, MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.btn_on_pushed, backgroundRes(app.Switchbutton));
		touch(app.Switchbutton, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.btn_off, backgroundRes(app.Switchbutton));
		assertFalse(app.CameraOn);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, lit.getParameters().getFlashMode());
		assertTrue(shadowOf(lit).isReleased());

		touch(app.Switchbutton, MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.btn_off_pushed, backgroundRes(app.Switchbutton));
		touch(app.Switchbutton, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.btn_on, backgroundRes(app.Switchbutton));
		assertTrue(app.CameraOn);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, app.mCamera.getParameters().getFlashMode());
		assertTrue(shadowOf(app.mCamera).isPreviewing());
	}

	@Test
	public void aCameraWithoutTorchModeSaysSo() {
		// No modes are written, so the camera keeps the shadow's default flash modes, which the
		// test expects to lack torch.
		deviceWithFlash();
		start();
		assertEquals("No Torch Mode", ShadowToast.getTextOfLatestToast());
	}

	/** A camera that can't be opened, as when another app holds it. */
	@Implements(Camera.class)
	public static class ShadowBusyCamera {
		/**
		 * Only the no-argument Camera.open() is replaced; Camera.open(int), as used by
		 * deviceWithFlash, still works.
		 */
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("camera in use");
		}
	}

	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void aCameraThatCannotOpenSaysSo() {
		deviceWithFlash();
		FlashlightNative app = start().get();
		assertEquals("Cannot start Flash", ShadowToast.getTextOfLatestToast());
		assertFalse(app.CameraOn);
	}

	@Test
	public void aCameraThatListsNoFlashModesSaysSoAndLetsTheCameraGo() {
		deviceWithFlash();
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		// Removing the key leaves the camera listing no flash modes at all.
		parameters.remove("flash-mode-values");
		camera.setParameters(parameters);
		FlashlightNative app = start().get();
		assertEquals("Cannot start Flash", ShadowToast.getTextOfLatestToast());
		// The activity is expected to keep its reference to the camera, but with the camera
		// released.
		assertTrue(shadowOf(app.mCamera).isReleased());
	}

	@Test
	public void theViewSwitchGoesToTheScreenLightAndBackRememberingTheBrightness() {
		deviceWithFlash("off", "torch");
		FlashlightNative app = start().get();
		Camera lit = app.mCamera;

		tap(app.viewSwitch);
		assertFalse(app.CameraOn);
		assertTrue(shadowOf(lit).isReleased());
		assertSame(app.whiteBackground, app.lay.getBackground());
		assertEquals(View.VISIBLE, app.bar.getVisibility());
		assertEquals(View.INVISIBLE, app.Switchbutton.getVisibility());
		// Screen light starts at (39 + 1) / 100 = 0.4.
		assertEquals(0.4f, windowBrightness(app), 0.001f);

		// Set while in screen light, so leaving that mode must remember 69.
		app.bar.setProgress(69);
		tap(app.viewSwitch);
		assertSame(app.TorchBackground, app.lay.getBackground());
		assertEquals(View.VISIBLE, app.Switchbutton.getVisibility());
		assertEquals(View.INVISIBLE, app.bar.getVisibility());
		// In torch mode the window drops its own brightness (-1).
		assertEquals(-1f, windowBrightness(app), 0.001f);

		tap(app.viewSwitch);
		// Coming back gives (69 + 1) / 100 = 0.7 and puts the slider back at 69.
		assertEquals(0.7f, windowBrightness(app), 0.001f);
		assertEquals(69, app.bar.getProgress());
	}

	@Test
	public void theScreenLightFallsBackTo40WhenTheRememberedBrightnessIsOutOfRange() {
		RuntimeEnvironment.getApplication().getSharedPreferences(FlashlightNative.FLASHLIGHTSTORAGE, 0)
				.edit().putString("BRIGHTNESS", "0").commit();
		deviceWithFlash("off", "torch");
		FlashlightNative app = start().get();

		tap(app.viewSwitch);
		assertEquals(0.4f, windowBrightness(app), 0.001f);
		assertEquals(39, app.bar.getProgress());
	}

	@Test
	public void theSliderSetsTheWindowBrightness() {
		FlashlightNative app = start().get();
		SeekBar bar = app.bar;
		long now = SystemClock.uptimeMillis();
		// The tap goes three quarters of the way along the laid-out bar. Padding and thumb offset
		// make the exact progress vary, so only > 50 is checked, and then the brightness formula.
		float x = bar.getWidth() * 3 / 4f;
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));

		assertTrue(bar.getProgress() > 50);
		assertEquals((bar.getProgress() + 1) / 100f, windowBrightness(app), 0.001f);
	}

	@Test
	public void closingSavesTheBrightnessRestoresTheModeAndReleasesTheCamera() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		deviceWithFlash("off", "torch");
		ActivityController<FlashlightNative> controller = start();
		FlashlightNative app = controller.get();
		Camera lit = app.mCamera;
		app.bar.setProgress(74);

		// Pausing alone must already restore the system mode.
		controller.pause();
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, brightnessMode());
		controller.resume();
		// Resumed and closed a second time, so the values checked are those from the last close.
		controller.pause().stop().destroy();
		// Saved as "75", which is slider 74 plus one. The file name is spelled out, so the test
		// also pins the name the app writes to.
		assertEquals("75", context.getSharedPreferences("FlashlightBrightnessStorage", 0)
				.getString("BRIGHTNESS", null));
		assertEquals(-1f, windowBrightness(app), 0.001f);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, brightnessMode());
		assertTrue(shadowOf(lit).isReleased());

		// A new activity in the same test reads "75" back and sets the slider to 74.
		assertEquals(74, start().get().bar.getProgress());
	}

	/** System settings that refuse every write, as without the right to write them. */
	@Implements(Settings.System.class)
	public static class ShadowLockedSettings {
		/**
		 * Settings.System.putInt goes through putStringForUser, so every settings write throws
		 * SecurityException.
		 */
		@Implementation
		protected static boolean putStringForUser(ContentResolver resolver, String name, String value,
				int user) {
			throw new SecurityException("no WRITE_SETTINGS");
		}
	}

	@Test
	@Config(shadows = ShadowLockedSettings.class)
	public void withoutTheRightToWriteSettingsItStillCloses() {
		ActivityController<FlashlightNative> controller = start();
		assertEquals("Error Ocured During Startup", ShadowToast.getTextOfLatestToast());
		controller.pause().stop();
		// as the framework does, it fails a destroy that skipped super.onDestroy()
		ReflectionHelpers.setField(controller.get(), "mCalled", false);
		controller.destroy();
		// The flag being set again shows super.onDestroy() ran, even though every settings write
		// in this test throws.
		assertTrue(ReflectionHelpers.<Boolean>getField(controller.get(), "mCalled"));
	}

	@Test
	public void aSamsungPreviewsIntoTheSurfaceView() {
		// Only the maker name changes; the flash setup is the same as in the torch tests.
		ShadowBuild.setManufacturer("samsung");
		deviceWithFlash("off", "torch");
		FlashlightNative app = start().get();

		assertEquals(View.VISIBLE, app.sfv.getVisibility());
		// The preview is expected to draw into app.sfv's holder rather than run without a display.
		assertSame(app.sfv.getHolder(), shadowOf(app.mCamera).getPreviewDisplay());
		assertTrue(shadowOf(app.mCamera).isPreviewing());
	}

	@Test
	public void theInfoButtonOpensTheAppList() {
		FlashlightNative app = start().get();
		tap(app.infoButton);
		// Robolectric records started activities instead of launching them, so the recorded intent
		// is checked.
		assertEquals(InfoActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
