/*
 * Feeds the duplicate list from the map shared with AppChecker rather than from ArrayAdapter's own
 * storage. Count, item and row view are all derived from that map's sorted key order, so a removal
 * from the map shows once the adapter is notified. Each row shows the app's label and icon,
 * falling back to the package name and default icon.
 */
package com.fennenor.systemappsupdater;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

public class AppListAdapter extends ArrayAdapter<String> {

	private int mViewResourceId;
	private PackageManager PackMan;
	private LayoutInflater mInflater;
	private Map<String, DuplicatedApp> duplicatedApps;
	
	/**
	 * Holds the icon of the row most recently built; overwritten on each getView.
	 */
	Drawable AppIcon;

	/**
	 * @return amount of duplicated apps
	 */
	@Override
	public int getCount() {
		return duplicatedApps.size();
	}

	/**
	 * @param position
	 * @return package's name
	 */
	@Override
	public String getItem(int position) {
		// Position indexes the sorted key array; an index beyond the map size throws.
		return duplicatedApps.keySet().toArray()[position].toString();
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; rows are told apart only by position.
		return 0;
	}

	/**
	 * Inflate the custom view for the listview
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// After a removal shrinks the map, a stale position returns convertView as passed.
		if (position < duplicatedApps.keySet().toArray().length) {
			Log.d("Position", position + "");

			// inflate the layout
			convertView = mInflater.inflate(mViewResourceId, null);
			DuplicatedApp duplicatedApp = duplicatedApps
					.get(duplicatedApps.keySet().toArray()[position]);

			try {
				this.AppIcon = PackMan.getApplicationIcon(duplicatedApp.packageName);
			} catch (PackageManager.NameNotFoundException e) {
				this.AppIcon = PackMan.getDefaultActivityIcon();
			}
			
			// set the text
			TextView tv = (TextView) convertView.findViewById(R.id.appname);

			String packageName = duplicatedApp.packageName;
			ApplicationInfo appInfo = null;
			try {
				appInfo = PackMan.getApplicationInfo(duplicatedApp.packageName,
						0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			// Uses the installed label, or the package name when the package cannot be resolved.
			final String appName = (String) (appInfo != null ? PackMan
					.getApplicationLabel(appInfo) : packageName);
			tv.setText(appName);
			
			// set the icon
			ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
			iv.setImageDrawable(AppIcon);
		}

		return convertView;
	}

	/**
	 * Constructor
	 */
	public AppListAdapter(Context ctx, int viewResourceId,
			Map<String, DuplicatedApp> duplicatedApps, PackageManager pm) {
		// No backing array is given to the superclass, which is why getCount and getItem read the
		// map.
		super(ctx, viewResourceId);
		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mViewResourceId = viewResourceId;
		PackMan = pm;
		this.duplicatedApps = duplicatedApps;
	}
}
