package com.calladex.inspire;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the cloud stand-in with the shipped data, the app pointed at it, MainActivity launched
 * from the launcher intent under Robolectric (the host here). Prints the texts on the screen and
 * writes target/screen.png. With -Dlogin=user:password it logs in first.
 * Run: mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends CloudRun {

	@Test
	public void start() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		final MainActivity activity = launch();
		// Empty by default, so no login unless the property is given.
		String login = System.getProperty("login", "");
		if (login.contains(":")) {
			// A limit of 2 splits at the first colon only, so the password may contain colons.
			logIn(activity, login.split(":", 2)[0], login.split(":", 2)[1]);
			waitUntil(() -> screen(activity) instanceof HomeFragment);
		}
		View root = activity.getWindow().getDecorView();
		// Measured and laid out by hand at the bitmap's size, so the decor view fills the 480 ×
		// 800 image.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Screen: " + activity.getActionBar().getTitle() + " " + texts(root));
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream does not create target/; it exists once Maven has built.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
