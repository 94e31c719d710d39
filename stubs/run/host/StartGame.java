/*
 * Stand-in for the device that hosts the game (Robolectric plays it): launches MainActivity, plays
 * the GL host's part (surface created, a few frames) and the game's first ad calls, prints the native calls the game stand-in
 * received and writes what the screen shows to a PNG. Not a test; the README says how to run it:
 *   mvn -q test -Dtest=StartGame [-Dstart.out=target/start.png]
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.daldavel.mobclix.MobclixManager;
import com.daldavel.nipb2011.adfree.google.global.android.common.MainActivity;

import com.daldavel.wrapper.WrapperUserDefined;

import game.NativeGame;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.wrapperRenderer.onSurfaceCreated(null, null);
		activity.wrapperRenderer.onSurfaceChanged(null, activity.wrapperView.getWidth(), activity.wrapperView.getHeight());
		for (int frame = 0; frame < 3; frame++)
			activity.wrapperRenderer.onDrawFrame(null);
		// The game's first calls into the bridge: the banner ad, as native code asks for it.
		WrapperUserDefined.ADCreate(MobclixManager.AD_BANNER_ID);
		WrapperUserDefined.SetVisibleAdBanner(true);
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File(System.getProperty("start.out", "target/start.png"));
		out.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NativeGame.TAG))
			System.out.println("native: " + item.msg);
		System.out.println("screen: " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + out.getAbsolutePath());
		controller.pause().stop().destroy();
	}
}
