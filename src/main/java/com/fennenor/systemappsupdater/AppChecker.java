/*
 * Finds system apps that have a newer installed copy and lets the user fold that copy back into
 * /system. On creation a progress dialog is shown while a worker thread first serializes a
 * snapshot of installed packages to appData, then checkApps compares each .apk under /system/app
 * with the sourceDir of the installed package of the same name. Packages whose installed source
 * differs from the system apk go into duplicatedApps, which AppListAdapter renders by key order.
 * Tapping a row remounts /system read-write through RootTools, copies the installed apk over the
 * system one, uninstalls the update keeping its data, removes the row and posts a notification.
 */
package com.fennenor.systemappsupdater;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.RootToolsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class AppChecker extends ListActivity {

	/**
	 * Target of the serialized Packages snapshot written by createPackageList and read back by
	 * getPackageList.
	 */
	final File appData = new File(
			"/data/data/com.fennenor.systemappsupdater/files/apps.dat");
	/**
	 * Marker file whose existence suppresses the explanatory dialog; it is created right before
	 * that dialog is first shown, so if creation fails the dialog appears again on the next scan.
	 */
	final File dialogFile = new File(
			"/data/data/com.fennenor.systemappsupdater/files/dontshow.file");

	/**
	 * Rebuilt on every checkApps run and passed by reference to AppListAdapter, so both see the
	 * same sorted keys; a list position maps to the key at that index in keySet order.
	 */
	Map<String, DuplicatedApp> duplicatedApps;
	/**
	 * Replaced by each scan or click and dismissed from the worker thread when its work ends.
	 */
	ProgressDialog pd;
	AppListAdapter appListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The scan starts as soon as the activity is created.
		checkDuplicatedApps();
	}

	/**
	 * Create the list of the installed packages
	 */
	public void createPackageList() {
		// check if the folder exists
		if (!new File("/data/data/com.fennenor.systemappsupdater/files")
				.exists())
			new File("/data/data/com.fennenor.systemappsupdater/files").mkdir();

		// addPackage keys by package name, so a repeated name overwrites the earlier entry.
		Packages packages = new Packages();
		List<ApplicationInfo> appinfo_list = getPackageManager()
				.getInstalledApplications(0);
		for (ApplicationInfo appInfo : appinfo_list) {
			Package tempPackage = new Package(appInfo.packageName,
					appInfo.sourceDir);
			packages.addPackage(tempPackage);
		}
		// Write errors are swallowed; getPackageList then returns null when the file cannot be
		// read.
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(appData));
			out.writeObject(packages);
			out.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Open the saved packages list
	 * 
	 * @return Packages
	 */
	public Packages getPackageList() {
		// Any open, stream or class-resolution failure yields null, so callers must handle a null
		// result.
		Packages packages;
		try {
			ObjectInputStream objectReader = new ObjectInputStream(
					new FileInputStream(appData));
			packages = (Packages) objectReader.readObject();
			objectReader.close();
		} catch (StreamCorruptedException e) {
			return null;
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
		return packages;
	}

	public void checkDuplicatedApps() {
		// Indeterminate and not cancelable, so the user waits until the worker dismisses it.
		pd = ProgressDialog.show(this, "",
				getString(R.string.scanning_duplicated), true, false);
		// Package listing and apk parsing run off the UI thread; every view change inside goes
		// through runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				// The snapshot is written before the comparison runs, within the same thread.
				createPackageList();
				checkApps();
				// Guard needed because the no-duplicates branch of checkApps has already dismissed
				// pd.
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			}
		}).start();
	}

	public void checkApps() {
		int found = 0;
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> appinfo_list = pm.getInstalledApplications(0);

		// Two maps keyed by package name: one gives sourceDir for the comparison, the other the
		// Package whose appPath becomes the duplicate's data path.
		Map<String, ApplicationInfo> appInfoList = new TreeMap<String, ApplicationInfo>();
		Map<String, Package> packageList = new TreeMap<String, Package>();

		duplicatedApps = new TreeMap<String, DuplicatedApp>();

		for (ApplicationInfo appInfo : appinfo_list) {
			Package tempPackage = new Package(appInfo.packageName,
					appInfo.sourceDir);
			packageList.put(tempPackage.packageName, tempPackage);
			appInfoList.put(appInfo.packageName, appInfo);
		}

		File systemPath = new File("/system/app");
		File[] systemApps = systemPath.listFiles();
		for (File systemApp : systemApps) {

			if (systemApp != null && systemApp.toString().endsWith(".apk")) {

				try {

					// If the archive cannot be parsed, getPackageArchiveInfo yields null and the
					// resulting NullPointerException, caught below, skips that file.
					String tempPackageName = pm.getPackageArchiveInfo(
							systemApp.toString(), 0).packageName;
					String systemDir = systemApp.toString();

					// installed package whose source is not the system apk
					if (packageList.containsKey(tempPackageName)
							&& !systemDir.equals(appInfoList
									.get(tempPackageName).sourceDir)) {
						// Example: /system/app/Foo.apk declares com.example.foo while the
						// installed package's sourceDir is /data/app/com.example.foo-1.apk, giving
						// systemPath /system/app/Foo.apk and dataPath the /data/app copy.
						DuplicatedApp duplicatedApp = new DuplicatedApp(
								tempPackageName, systemDir,
								packageList.get(tempPackageName).appPath);
						duplicatedApps.put(tempPackageName, duplicatedApp);
						found++;
						// A final copy is needed for the inner Runnable; with 2 found the message
						// reads "2 " followed by the foundp string.
						final int totalFound = found;
						runOnUiThread(new Runnable() {
							public void run() {
								pd.setMessage(totalFound
										+ " "
										+ (totalFound == 1 ? getString(R.string.founds)
												: getString(R.string.foundp)));
							}
						});
					}

				} catch (NullPointerException e) {
				}
			}
		}

		// found counts every match while the map keeps one entry per package name, so size can be
		// smaller when two system apks declare the same package.
		if (found > 0 && duplicatedApps.size() > 0) {
			// Built on the worker thread but attached to the list on the UI thread below.
			appListAdapter = new AppListAdapter(
					AppChecker.this, R.layout.app, duplicatedApps, pm);
			runOnUiThread(new Runnable() {
				public void run() {
					setListAdapter(appListAdapter);
					// pd is left to the worker's own dismiss after checkApps returns.
					if (!dialogFile.exists()) {
						try {
							dialogFile.createNewFile();
						} catch (IOException e) {

						}
						new AlertDialog.Builder(AppChecker.this)
								.setTitle(
										duplicatedApps.size()
												+ " "
												+ (duplicatedApps.size() == 1 ? getString(R.string.founds)
														: getString(R.string.foundp)))
								.setMessage(
										getString(R.string.found_duplicated_text))
								.setCancelable(false)
								.setIcon(
										getResources()
												.getDrawable(
														android.R.drawable.ic_dialog_alert))
								.setPositiveButton(
										getString(android.R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
											}
										}).show();
					}
				}

			});
		} else {
			// Dismissed here so the congratulation dialog is not hidden behind the progress
			// dialog.
			pd.dismiss();
			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(AppChecker.this)
							.setTitle(getString(R.string.congrats))
							.setMessage(getString(R.string.no_duplicated_apps))
							.setCancelable(false)
							.setIcon(
									getResources().getDrawable(R.drawable.ok))
							.setPositiveButton(getString(android.R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// With nothing to list, confirming closes the
											// activity.
											finish();
										}
									}).show();
				}
			});
		}
	}

	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {

		pd = ProgressDialog.show(AppChecker.this, "",
				getString(R.string.replacing_single), true, false);
		new Thread(new Runnable() {
			public void run() {
				// Index into the sorted keys, the same order AppListAdapter.getItem uses for this
				// position.
				final DuplicatedApp duplicatedApp = duplicatedApps
						.get(duplicatedApps.keySet().toArray()[position]);
				// On failure only the dialog is closed; the row and map stay unchanged.
				if (!replacePackage(duplicatedApp)) {
					pd.dismiss();
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						ListAdapter adapter = getListAdapter();
						// The map is changed on the UI thread because the adapter reads it while
						// drawing rows.
						duplicatedApps.remove(adapter.getItem(position));
						// notifies the list, now that the map has shrunk
						appListAdapter.remove(v.toString());
					}
				});
				PackageManager pm = getPackageManager();

				// The label lookup falls back to "(Unknown)" if the package name no longer
				// resolves.
				ApplicationInfo appInfo = null;
				try {
					appInfo = pm.getApplicationInfo(duplicatedApp.packageName,
							0);
				} catch (PackageManager.NameNotFoundException e) {
				}
				// getApplicationLabel returns a CharSequence, cast here to String.
				final String appName = (String) (appInfo != null ? pm
						.getApplicationLabel(appInfo)
						: "(Unknown)");

				runOnUiThread(new Runnable() {
					public void run() {
						notifyUpdate(appName, duplicatedApp.packageName,
								AppChecker.this);
					}
				});

				pd.dismiss();
			}
		}).start();
	}

	/**
	 * Builds a notification with auto-cancel and alert-once flags whose content intent wraps an
	 * empty Intent. A random id keeps each update as its own entry instead of replacing the
	 * previous one.
	 */
	public void notifyUpdate(String appName, String packageName, Context context) {

		int icon = R.drawable.ic_launcher;
		CharSequence tickertext = getString(R.string.system_app_updated);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickertext, when);

		CharSequence contentTitle = appName;
		CharSequence contentText = getString(R.string.system_app_updated);

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);
		mNotificationManager.notify(new Random().nextInt(), notification);
	}

	protected boolean mountRW() {
		// Returns RootTools' success flag; replacePackage does nothing when this is false.
		return RootTools.remount("/system", "rw");
	}

	/**
	 * Replace the system apk with the installed copy and uninstall the
	 * update, keeping its data
	 * 
	 * @param duplicated
	 * @return whether the system apk was replaced
	 */
	public boolean replacePackage(DuplicatedApp duplicated) {

		boolean replaced = false;
		if (mountRW()) {
			// Both paths are quoted so spaces survive the shell; -f overwrites the existing system
			// apk.
			String command = "cp -f \"" + duplicated.dataPath + "\"  \""
					+ duplicated.systemPath + "\" ";
			// The -k option of pm uninstall keeps the package's data and cache directories.
			String uninstall = "pm uninstall -k " + duplicated.packageName;
			try {
				RootTools.sendShell(command);
				// Set once the copy command returns without exception, before the uninstall, so a
				// failing uninstall still reports true.
				replaced = true;
				RootTools.sendShell(uninstall);
			} catch (IOException e) {
			} catch (InterruptedException e) {
			} catch (RootToolsException e) {
			}
		}
		return replaced;
	}

}
