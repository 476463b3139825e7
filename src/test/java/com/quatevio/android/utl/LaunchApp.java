/*
 * Runs the app the way a launcher would, inside Robolectric, and reports the screen it settles on.
 * Starting from the package's launch intent, it builds each Activity, lets queued work run, then
 * follows the next Activity that screen started, skipping intents without a component. The last
 * screen's content views are printed as an indented tree, and its whole window is drawn at 480 by
 * 800 into target/launch.png.
 */
package com.quatevio.android.utl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The start command: `mvn -q test -Dtest=LaunchApp` (optionally -Daccount=NAME to start with a
 *  no-sync account). Starts the manifest's launcher Activity, follows the screens it opens until
 *  one stays, prints that screen as text and writes target/launch.png. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test public void launch() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Screens bind the sync service; hand them its real binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app,
			Synchronizer.class), Robolectric.buildService(Synchronizer.class).create().get().onBind(null));
		// An account is made only when -Daccount is given, with sync_service left at its default;
		// otherwise the first screen starts from an empty account list.
		if (System.getProperty("account") != null) {
			Util.appInit(app);
			UTLAccount a = new UTLAccount();
			a.name = System.getProperty("account");
			new AccountsDbAdapter().addAccount(a);
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		// Stops once a screen starts no Activity with a component, or after ten hops, so screens
		// that open each other cannot loop forever.
		for (int hops = 0; intent != null && hops < 10; hops++) {
			System.out.println("-> " + intent.getComponent().getShortClassName());
			activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// Twenty rounds of idling the main looper, each followed by a 50 ms pause, about a
			// second in all.
			for (int i = 0; i < 20; i++) {  // lets background work (the home page's counts) finish
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			intent = shadowOf(activity).getNextStartedActivity();
			while (intent != null && intent.getComponent() == null)  // e.g. a store or web page
				intent = shadowOf(activity).getNextStartedActivity();
		}
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		View root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		print(root, "");
		System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());

		// The full decor view is measured with EXACTLY specs and laid out at 480 by 800 before
		// drawing, because draw renders only what layout has sized; the class runs in native
		// graphics mode so the drawing produces real pixels.
		root = activity.getWindow().getDecorView();
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is relative to the working directory, and try-with-resources closes the stream
		// even if compress throws.
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/launch.png");
	}

	/** One line per visible view: class, id name and text. */
	private static void print(View v, String indent) {
		// GONE views and all their children are skipped; INVISIBLE ones are still printed.
		if (v.getVisibility() == View.GONE) return;
		String line = indent + v.getClass().getSimpleName();
		if (v.getId() != View.NO_ID) {
			try {
				// getResourceEntryName throws for ids that are not resource entries, and such
				// views are printed without an id.
				line += " #" + v.getResources().getResourceEntryName(v.getId());
			} catch (Exception e) { /* generated id */ }
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			line += " \"" + ((TextView) v).getText() + "\"";
		System.out.println(line);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
