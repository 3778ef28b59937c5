/*
 * Runs AppChecker under Robolectric as a user would start it. installPackages registers every apk
 * found in /system/app and then /data/app with the shadow PackageManager, start launches the
 * activity and waits out its scan, and tap, screen and notifications drive and read what the user
 * would see. The helpers share the main looper: every action is followed by await, which idles the
 * looper until the progress dialog closes. The run test prints the screen, and after a tap also
 * the notifications.
 */
package com.fennenor.systemappsupdater;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: AppChecker under Robolectric, the phone's stand-in, launched as a user starts it.
 * Run with mvn -q test -Dtest=Launch, and -Dtap=N to tap row N.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/**
	 * The phone's part: each apk in /system/app, then each in /data/app, is an installed package
	 * with that file as its sourceDir, and the app's data folder exists.
	 */
	static void installPackages() {
		// mkdirs does nothing if the folder already exists, so calling start twice in one test is
		// harmless.
		new File("/data/data/com.fennenor.systemappsupdater").mkdirs();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		for (String dir : new String[] { "/system/app", "/data/app" }) {
			File[] files = new File(dir).listFiles();
			// listFiles gives null for a missing folder, which is treated as an empty one.
			for (File apk : files == null ? new File[0] : files) {
				// Names not ending in .apk are never parsed. A file that is not a valid apk gives
				// null from getPackageArchiveInfo and is skipped.
				PackageInfo info = apk.getName().endsWith(".apk")
						? pm.getPackageArchiveInfo(apk.getPath(), 0) : null;
				if (info != null) {
					// The sourceDir is set to the file itself. Because /data/app is scanned
					// second, an update installed under the same package name replaces its system
					// entry.
					info.applicationInfo.sourceDir = apk.getPath();
					shadowOf(pm).installPackage(info);
				}
			}
		}
	}

	static AppChecker start() throws InterruptedException {
		installPackages();
		// setupActivity runs the activity through create, start and resume, which begins the scan.
		AppChecker app = Robolectric.setupActivity(AppChecker.class);
		await(app);
		return app;
	}

	/** Runs the main looper until the running job's progress dialog is gone. */
	static void await(AppChecker app) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		// The do-while idles the looper at least once before pd is checked, so a dialog that has
		// not yet been shown is not taken as finished.
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} while (app.pd.isShowing() && System.currentTimeMillis() < end);
		// One last idle runs tasks posted as the dialog closes, such as updating the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	static void tap(AppChecker app, int row) throws InterruptedException {
		ListView list = app.getListView();
		// Both the position and the id are the row number. The row must already be laid out, since
		// getChildAt returns only views that exist.
		list.performItemClick(list.getChildAt(row), row, row);
		await(app);
	}

	/** What the screen shows: each row's label, then the showing dialog's title and message. */
	static List<String> screen(AppChecker app) {
		List<String> lines = new ArrayList<String>();
		ListView list = app.getListView();
		// Only rows currently laid out as children are read, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++)
			lines.add(((TextView) list.getChildAt(i).findViewById(R.id.appname)).getText()
					.toString());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog counts only while it is still showing; a dismissed one adds no line.
		if (dialog != null && dialog.isShowing())
			lines.add(shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		return lines;
	}

	static List<Notification> notifications(AppChecker app) {
		return shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void run() throws InterruptedException {
		AppChecker app = start();
		System.out.println(String.join("\n", screen(app)));
		// -Dtap picks the row to tap, and a value that is not a number makes parseInt throw.
		String tap = System.getProperty("tap");
		if (tap != null) {
			tap(app, Integer.parseInt(tap));
			System.out.println("after tapping row " + tap + ":\n" + String.join("\n", screen(app)));
			for (Notification n : notifications(app))
				System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE)
						+ ": " + n.extras.get(Notification.EXTRA_TEXT));
		}
	}
}
