/*
 * Builds the launcher activity from the launch intent the package manager resolves, so Robolectric
 * runs its create, start and resume as a real launch would, then idles the main looper. The
 * visible view tree is printed depth first, followed by the latest dialog if it is still showing,
 * and both are drawn into one bitmap, the dialog centred over the screen.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the manifest's launcher activity as Android would, runs the main looper,
 * prints what the screen shows and writes it to target/screen.png. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launcher {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		// Runs every message queued on the main looper, so work posted during start-up is done
		// before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Activity: " + a.getClass().getName() + "  title: " + a.getTitle());
		View screen = a.getWindow().getDecorView();
		print(screen);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			if (d instanceof AlertDialog) {
				System.out.println("Dialog: " + shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage());
			}
			print(d.getWindow().getDecorView());
		}
		Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		screen.draw(c);
		if (d != null && d.isShowing()) {
			View dv = d.getWindow().getDecorView();
			// Centres the dialog: on a 360-pixel-wide screen a 320-pixel-wide dialog is shifted
			// right by 20.
			c.translate((screen.getWidth() - dv.getWidth()) / 2f, (screen.getHeight() - dv.getHeight()) / 2f);
			dv.draw(c);
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}

	private void print(View v) {
		// A view that is not VISIBLE hides its whole subtree, so its children are skipped too.
		if (v.getVisibility() != View.VISIBLE) return;
		// Buttons are TextViews too and get the [button] mark; empty texts print nothing.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println((v instanceof Button ? "  [button] " : "  ") + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
