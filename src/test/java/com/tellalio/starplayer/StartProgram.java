package com.tellalio.starplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The start command (README), the host's part only: it starts the stand-in server (which points
 * the JVM proxy setting at itself), grants the app's permissions as an install does, starts the
 * launcher from the launcher intent, or from a VIEW intent with -Duri=..., runs the main looper,
 * follows each activity the program starts, and prints each screen (its visible texts and any
 * dialog) with a PNG of it under target/screens.
 * Run: mvn -B -q test -Dtest=StartProgram [-Duri=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
	/**
	 * The activities started so far, in start order; the last one is on top.
	 */
	private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
	private final File screens = new File("target/screens");
	/**
	 * The text last printed. It is cleared on each start so that a new activity is always printed.
	 */
	private String shown = "";
	/**
	 * Numbers the PNG files: 01-, 02-, and so on.
	 */
	private int shot = 0;

	@Test
	public void start() throws Exception {
		StandInServer.start(Files.createTempDirectory("standin").toFile());
		Application app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();
		// Grants every permission the package requests, as an install does.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions);
		screens.mkdirs();
		// Clears the previous run's screens so the numbering starts again at 01.
		for (File old : screens.listFiles()) {
			old.delete();
		}

		// With no -Duri, the launcher intent is used.
		String uri = System.getProperty("uri", "");
		open(uri.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(pkg)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg));
		show();
		// At most 600 steps, stopping after 50 steps in a row with no change. Each step sleeps 20
		// ms of real time for background threads and runs 100 ms of looper time: up to 12 s and 60
		// s of looper time, with 5 s of quiet ending the run.
		for (int step = 0, quiet = 0; step < 600 && quiet < 50; step++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			boolean changed = false;
			// Opens every activity started during the step, not only the first one.
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
				open(next);
			}
			changed |= settle();
			changed |= show();
			quiet = changed ? 0 : quiet + 1;
		}
		System.out.println("The program now waits for the user; the start ends here.");
		StandInServer.stop();
	}

	/** Starts the activity an intent resolves to, as the host would. */
	private void open(Intent intent) throws Exception {
		System.out.println("start " + intent);
		// Only activities of this app are started; other intents are printed and dropped.
		ActivityInfo info = intent.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0);
		if (info == null || !info.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
			System.out.println("  (no activity of this app handles it)");
			return;
		}
		// The current top is paused because the new activity covers it.
		if (!running.isEmpty()) {
			running.get(running.size() - 1).pause();
		}
		Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
		// The explicit class name gives the built activity the resolved component.
		running.add(Robolectric.buildActivity(type, intent.setClassName(info.packageName, info.name)).setup());
		shown = "";
	}

	/** Destroys finished activities and resumes the one below a finished top. */
	private boolean settle() {
		boolean changed = false;
		// Walking from the top down means that removing an entry never skips one not yet checked.
		for (int i = running.size() - 1; i >= 0; i--) {
			if (running.get(i).get().isFinishing()) {
				// Only a finished top brings back the activity below it.
				boolean top = i == running.size() - 1;
				running.remove(i).pause().stop().destroy();
				if (top && !running.isEmpty()) {
					running.get(running.size() - 1).restart().resume();
				}
				changed = true;
			}
		}
		return changed;
	}

	/** Prints the top screen and its dialogs when they changed, and writes their PNG. */
	private boolean show() throws Exception {
		if (running.isEmpty()) {
			return false;
		}
		Activity activity = running.get(running.size() - 1).get();
		View decor = activity.getWindow().getDecorView();
		StringBuilder text = new StringBuilder("screen " + activity.getClass().getSimpleName() + "\n");
		collect(decor, text, "  ");
		List<Dialog> dialogs = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				dialogs.add(dialog);
				text.append("  dialog:\n");
				collect(dialog.getWindow().getDecorView(), text, "    ");
			}
		}
		// An unchanged screen writes no PNG and counts as quiet.
		if (text.toString().equals(shown)) {
			return false;
		}
		shown = text.toString();
		// For example, 03-ActivitySetting.png.
		File png = new File(screens, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
		// Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out gets a
		// 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (Dialog dialog : dialogs) {
			View view = dialog.getWindow().getDecorView();
			// Each dialog dims everything drawn so far with semi-transparent black, then is drawn
			// centred on top.
			canvas.drawColor(0x99000000);
			canvas.save();
			canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
			view.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.print(shown);
		System.out.println("  (" + png + ")");
		return true;
	}

	/** The texts of the visible views, and the description of visible images that carry one. */
	private static void collect(View view, StringBuilder text, String indent) {
		// An invisible view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped. Images are listed only when they carry a description.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(indent).append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			text.append(indent).append('[').append(view.getContentDescription()).append("]\n");
		}
		// Children keep the same indent, so each screen prints as a flat list.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text, indent);
			}
		}
	}
}
