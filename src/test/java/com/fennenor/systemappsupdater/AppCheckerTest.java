/*
 * Tests AppChecker against real folders made on this machine. Each test builds tiny apks with aapt
 * under /system/app and /data/app, launches the activity through Launch, and then reads back the
 * list rows, the dialog, the notifications and the files themselves. makeFolders records the
 * highest folder each path has to create, so that removeFolders deletes only what the test made
 * and leaves the machine as it was found.
 */
package com.fennenor.systemappsupdater;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class AppCheckerTest {

	/**
	 * Absolute paths on this machine; the third is the app's own data folder, which AppChecker
	 * reads its package snapshot from.
	 */
	static final String[] FOLDERS = { "/system/app", "/data/app",
			"/data/data/com.fennenor.systemappsupdater" };
	/**
	 * Holds the highest missing ancestor of each folder. The set keeps a shared top once: with no
	 * /data, both /data/app and /data/data/... record /data.
	 */
	final Set<File> created = new LinkedHashSet<File>();

	@Before
	public void makeFolders() {
		for (String folder : FOLDERS) {
			// Refusing to run over an existing folder means the cleanup can never delete files the
			// test did not create.
			assertFalse(folder + " is left from a try-out: remove it", new File(folder).exists());
			// Walks up until a parent exists, so top ends as the last missing folder; the assert
			// above guarantees at least one step, so top is never null.
			File top = null;
			for (File f = new File(folder); !f.exists(); f = f.getParentFile())
				top = f;
			created.add(top);
		}
		// Folders are made only after every top has been found, so each top reflects the machine
		// before the test.
		for (String folder : FOLDERS)
			new File(folder).mkdirs();
	}

	@After
	public void removeFolders() throws Exception {
		for (File top : created)
			if (top.exists())
				try (Stream<Path> paths = Files.walk(top.toPath())) {
					// Reverse path order puts children before their parents, so each folder is
					// empty by the time it is deleted; failed deletes are ignored.
					paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
	}

	/** Builds an apk with aapt from a tiny manifest. */
	static void apk(String path, String packageName, String label, int version) throws Exception {
		// Each apk gets its own temporary folder for the manifest, and both are removed once aapt
		// is done.
		Path manifest = Files.createTempDirectory("apk").resolve("AndroidManifest.xml");
		Files.write(manifest, ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"" + packageName + "\"><application android:label=\"" + label
				+ "\"/></manifest>").getBytes());
		// The version passed in becomes the apk's version code. -f overwrites an existing output,
		// and inheritIO shows aapt's messages in the test output.
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "--version-code", "" + version,
				"-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
				"-F", path).inheritIO().start();
		// A non-zero exit from aapt fails the test here, rather than leaving a missing apk to
		// cause a confusing failure later.
		assertEquals(0, aapt.waitFor());
		Files.delete(manifest);
		Files.delete(manifest.getParent());
	}

	/** Two system apps with installed updates, and one installed from its own system apk. */
	static void updatedApps() throws Exception {
		// File names and labels cross, since test.beta is labelled Alpha. Ordering by label would
		// therefore show Alpha first, while package order shows Zulu first. Gamma has no /data/app
		// copy, so it is not an update.
		apk("/system/app/B.apk", "test.beta", "Alpha", 1);
		apk("/data/app/test.beta-1.apk", "test.beta", "Alpha", 2);
		apk("/system/app/A.apk", "test.alpha", "Zulu", 1);
		apk("/data/app/test.alpha-1.apk", "test.alpha", "Zulu", 2);
		apk("/system/app/C.apk", "test.gamma", "Gamma", 1);
	}

	@Test
	public void scanListsUpdatesInPackageOrderAndExplainsOnlyOnce() throws Exception {
		updatedApps();
		AppChecker app = Launch.start();
		// The dialog line is built by Launch.screen as "title: message", and the title starts with
		// the count of updated apps, here 2.
		assertEquals(asList("Zulu", "Alpha", "2 " + app.getString(R.string.foundp) + ": "
				+ app.getString(R.string.found_duplicated_text)), Launch.screen(app));
		// A second launch in the same test shows the same rows but no dialog.
		assertEquals(asList("Zulu", "Alpha"), Launch.screen(Launch.start()));
	}

	@Test
	public void nothingToReplaceShowsCongratsAndOkFinishes() throws Exception {
		// Only Gamma remains installed with a system apk, so there is nothing to replace. Delta's
		// update exists only in /data/app, and the other two files are skipped.
		apk("/system/app/C.apk", "test.gamma", "Gamma", 1);
		// skipped: a name without .apk, though its package is updated, and an .apk that is no apk
		apk("/system/app/D.apk.bak", "test.delta", "Delta", 1);
		apk("/data/app/test.delta-1.apk", "test.delta", "Delta", 2);
		Files.write(Paths.get("/system/app/junk.apk"), "no apk".getBytes());
		AppChecker app = Launch.start();
		assertEquals(asList(app.getString(R.string.congrats) + ": "
				+ app.getString(R.string.no_duplicated_apps)), Launch.screen(app));
		// Clicking OK only posts work to the main looper, so the looper is idled before the
		// activity is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isFinishing());
	}

	@Test
	public void tapCopiesTheUpdateOverItsSystemApkAndNotifies() throws Exception {
		updatedApps();
		// The bytes are kept so the test can prove that the failed copy left A.apk untouched.
		byte[] alpha = Files.readAllBytes(Paths.get("/system/app/A.apk"));
		AppChecker app = Launch.start();
		// an update gone since the scan: the copy fails, so the row stays and nothing is notified
		Files.delete(Paths.get("/data/app/test.alpha-1.apk"));
		Launch.tap(app, 0);
		assertEquals(asList("Zulu", "Alpha"), Launch.screen(app));
		assertTrue(Launch.notifications(app).isEmpty());
		// The second tap is driven by hand. The main looper runs one task per 10 ms until the
		// adapter drops the tapped row, bounded at 30 seconds.
		ListView list = app.getListView();
		list.performItemClick(list.getChildAt(1), 1, 1);
		for (long end = System.currentTimeMillis() + 30000; app.getListAdapter().getCount() == 2
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// a D-pad press before the next frame lays the list out at once
		list.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		// Waits for the copy's progress dialog to close before checking the files.
		Launch.await(app);
		// B.apk holds test.beta, so after the tap it must equal test.beta's update byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("/data/app/test.beta-1.apk")),
				Files.readAllBytes(Paths.get("/system/app/B.apk")));
		assertArrayEquals(alpha, Files.readAllBytes(Paths.get("/system/app/A.apk")));
		assertEquals(asList("Zulu"), Launch.screen(app));
		List<Notification> notifications = Launch.notifications(app);
		assertEquals(1, notifications.size());
		// The notification is titled with the app's label and carries the system_app_updated text.
		assertEquals("Alpha", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.system_app_updated),
				notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void packageSnapshotHoldsInstalledPathsAndIsNullWhenUnreadable() throws Exception {
		updatedApps();
		AppChecker app = Launch.start();
		Packages packages = app.getPackageList();
		// Launch installs /data/app after /system/app, so the update's path replaces the system
		// one for test.alpha. test.gamma has only its system apk.
		assertEquals("/data/app/test.alpha-1.apk", packages.getPackage("test.alpha").appPath);
		assertEquals("/system/app/C.apk", packages.getPackage("test.gamma").appPath);
		// appData is the snapshot file. Content that cannot be read as a snapshot gives null, and
		// so does a missing file.
		Files.write(app.appData.toPath(), "not a snapshot".getBytes());
		assertNull(app.getPackageList());
		app.appData.delete();
		assertNull(app.getPackageList());
	}
}
