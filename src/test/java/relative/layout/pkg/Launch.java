/*
 * Asserts nothing; it sets up the same flash device as the torch tests and starts whatever
 * activity the launch intent names. It prints the resulting state and draws the window to an
 * image. NATIVE graphics mode is what makes decor.draw produce real pixels.
 */
package relative.layout.pkg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app the way a phone's launcher does, on Robolectric's device with a camera flash,
 * prints what the screen shows and writes it to target/launch.png. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).setSupportedFlashModes("off", "torch");
		camera.setParameters(parameters);
		camera.release();

		// The manifest's launcher entry decides the class; the cast below throws if it is not
		// FlashlightNative.
		Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		FlashlightNative app = (FlashlightNative) Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		// A longer idle than the tests use, so delayed startup work has run before the screen is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		System.out.println("Screen: " + (app.Switchbutton.getVisibility() == View.VISIBLE
				? "torch mode" : "screen light"));
		System.out.println("Flash mode: " + camera.getParameters().getFlashMode() + ", camera "
				+ (app.CameraOn && shadowOf(app.mCamera).isPreviewing() ? "on" : "off"));
		System.out.println("Window brightness: " + app.getWindow().getAttributes().screenBrightness);
		System.out.println("Slider progress: " + app.bar.getProgress());
		System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());

		View decor = app.getWindow().getDecorView();
		// Sizes come from the laid-out decor view; createBitmap throws if either is zero.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Relative to the working directory, which under Maven is the project root, where target
		// exists.
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/launch.png");
	}
}
