/*
 * A GridView shows installed applications as icon-and-label cells and launches one when it is
 * clicked. initApplications builds a private catalogue of activities from three PackageManager
 * queries and skips packages it has already seen. addElement and addAllExceptSelf then copy
 * entries from that catalogue into the displayed content list, which is kept sorted by rank and
 * then by title. AppIconAdapter reads content directly, so callers change it with clearElements
 * and addElement and then call updateGrid to redraw.
 */
package com.ralleren.tvlauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TVAppView extends GridView {
	private static final String TAG = "TVAppView";

	/**
	 * Ranks for displayed entries: a higher value sorts earlier in the grid, and DEFAULT_APP and
	 * CONFIG_APP also get dimmer text colours.
	 */
	public static final int CONFIG_APP = 0;
	public static final int DEFAULT_APP = -1;
	public static final int FIRST_APP = 2;
	public static final int PRIORITY_APP = 1;
	private ArrayList<TVApplicationInfo> mApplications = null;
	private Context mContext;
	
	public static class AppListEntry {
		AppListEntry(String ca, int t) {
			name = ca;
			type = t;
		}
		public String name;
		int type;
	}
	
	/**
	 * Construction looks the name up in the catalogue, matching either the title or the package
	 * name. It throws IllegalArgumentException when nothing matches, so an instance that exists
	 * has a non-null info.
	 */
	public class AppListApp extends AppListEntry {
		AppListApp(String ca, int t) throws IllegalArgumentException {
			super(ca, t);
			info = findApplicationByNameOrPackage(ca);
			if (info == null)
				throw new IllegalArgumentException("Application not installed");
		}
		TVApplicationInfo info = null;
	}
	
	/**
	 * Displayed entries in grid order, which AppIconAdapter indexes into directly.
	 */
	ArrayList<AppListEntry> content = new ArrayList<AppListEntry>();

	public TVAppView(Context context) {
		super(context);
		init(context);
	}

	public TVAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TVAppView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context);
	}
	
	private void init (final Context c) {
		mContext = c;
		// In the layout editor the PackageManager queries and adapter setup are skipped, which
		// leaves an empty grid.
		if (isInEditMode())
			return;
		GradientDrawable g = new GradientDrawable();
		g.setColors(new int[]{Color.rgb(48, 48, 96),Color.rgb(32, 32, 64)});
		g.setCornerRadius(10.0f);
		g.setStroke(3, Color.rgb(255, 255, 128));
		setSelector(g);
		setBackgroundColor(Color.rgb(16, 16, 32));
		initApplications(c);
		setAdapter(new AppIconAdapter(c));
        setOnItemClickListener(new OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        		TVLog.i(TAG, "onItemClick");
        		// A click registers the package for lock task before starting its stored intent.
        		if (position >= 0 && position < content.size())
        		{
        			AppListApp ca = (AppListApp) content.get(position);
        			TVLauncherActivity.registerLockTask(c, ca.info.packageName.toString());
        			c.startActivity(ca.info.intent);
        		}
        	}
        });
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        		if (position >= 0 && position < content.size())
        		{
        			AppListApp ca = (AppListApp) content.get(position);
        			Toast.makeText(c,ca.info.packageName,Toast.LENGTH_LONG).show();
        		}
            	return true;
            }
        });
	}
	
    /**
     * Rebuilds the catalogue from scratch. Query order matters because an activity from a later
     * query is dropped when an earlier query already added its package.
     */
    public void initApplications(Context c) {
        if (mApplications == null) {
            mApplications = new ArrayList<TVApplicationInfo>();
        }

        mApplications.clear();

        Intent settings = new Intent(android.provider.Settings.ACTION_SETTINGS, null);
        addApplications(c, settings);

        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        addApplications(c, main);

        Intent empty = new Intent();
        addApplications(c, empty);
    }
    
    private void addApplications(Context c, Intent intent) {
        final PackageManager manager = c.getPackageManager();
        final List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
        // Sorting by label, together with inserting each new entry at index 0, reverses each
        // query's apps. For example, settings apps A and B followed by launcher apps C and D give
        // the catalogue order D, C, B, A.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));

        if (apps != null) {
            final int count = apps.size();
            for (int i = 0; i < count; i++) {
                TVApplicationInfo application = new TVApplicationInfo();
                ResolveInfo info = apps.get(i);
                application.packageName = info.activityInfo.applicationInfo.packageName;
                // Only the first activity seen for a package is kept, and the lookup also matches
                // a title that equals the package name text.
                TVApplicationInfo p = findApplicationByNameOrPackage(application.packageName.toString());
                if (p == null) {
	                application.title = info.loadLabel(manager);
	                application.setActivity(new ComponentName(
	                		info.activityInfo.applicationInfo.packageName,
	                		info.activityInfo.name),
	                        Intent.FLAG_ACTIVITY_NEW_TASK
	                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	                application.icon = info.activityInfo.loadIcon(manager);
	                TVLog.i(TAG, "Adding application " + application.title + " package " + application.packageName);
	                mApplications.add(0, application);
                }
            }
        }
    }
    
    private TVApplicationInfo findApplicationByNameOrPackage(String s) {
        for (int i = 0; i < mApplications.size(); i++) {
            TVApplicationInfo ca = mApplications.get(i);
            if (s.contentEquals(ca.title) || s.contentEquals(ca.packageName))
                return ca;
        }
    	return null;
    }
    
    /**
     * Ranks each catalogued package except the launcher's own. Other "com.ralleren" packages get
     * FIRST_APP for the tvslide4droid prefix and PRIORITY_APP otherwise. Packages named as the
     * prefix of a prefs intentclass get CONFIG_APP, and the rest get DEFAULT_APP.
     */
    public void addAllExceptSelf (ArrayList<TVPrefs.ApplicationPrefs> prefs) {
    	for (TVApplicationInfo ca : mApplications) {
    		if (ca != null && !ca.packageName.equals("com.ralleren.tvlauncher")) {
    			// -2 sits below every rank and marks "no prefs match yet". It is raised to
    			// DEFAULT_APP after the loop.
    			int type = -2;
    			if (!ca.packageName.toString().startsWith("com.ralleren")) {
	    			for (int i = 0; i < prefs.size(); i++) {
	    				TVPrefs.ApplicationPrefs pref = prefs.get(i);
	    				if (pref.intentclass.startsWith(ca.packageName.toString())) {
	    	    			type = CONFIG_APP;
	    					break;
	    				}
	    			}
	    			if (type < DEFAULT_APP)
	    				type = DEFAULT_APP;
    			} else {
    				type = ca.packageName.toString().startsWith("com.ralleren.tvslide4droid") ? FIRST_APP : PRIORITY_APP;
    			}
    			addElement(ca.packageName.toString(), type);
    		}
    	}
    }
    
    public void clearElements () {
    	content.clear();
    }
    
    public void updateGrid() {
    	((AppIconAdapter)this.getAdapter()).notifyDataSetChanged();
    }
    
    /**
     * Names that resolve to no catalogued app are logged and dropped. Insertion keeps content
     * ordered by descending type, then by ascending title ignoring case. Duplicates are not
     * checked, so a name added twice shows twice.
     */
    public void addElement (String name, int type) {
    	AppListApp app = null;
    	try {
    		app = new AppListApp(name, type);
    	} catch (IllegalArgumentException e) {
    		TVLog.i(TAG, "Application " + name + " not installed.");
    	}
    	if (app != null) {
    		int i;
    		for (i = 0; i < content.size(); i++)
    		{
    			AppListApp a = (AppListApp) content.get(i);
    			// Example: with types [2, 1, 0] and the type-1 entry titled "Alpha", a new type-1
    			// "Beta" passes index 0 (type 1 is lower than 2) and index 1 ("Alpha" sorts
    			// first). It stops at index 2 because 1 > 0.
    			if ((app.type == a.type && a.info.title.toString().compareToIgnoreCase(app.info.title.toString()) > 0) || (app.type > a.type))
    				break;
    		}
    		content.add(i, app);
    		// The log marker is D for DEFAULT_APP, C for CONFIG_APP, and P for every other rank.
    		TVLog.i(TAG, "Added app " + name + " (" + (type == DEFAULT_APP ? "D" : (type==CONFIG_APP ? "C" : "P")) + ")(" + app.info.title + ")");
    	}
    }
    
    public class AppIconAdapter extends BaseAdapter {
        private final Context mContext;

        public AppIconAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return content.size();
        }

        public Object getItem(int position) {
            return content.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	AppListEntry entry = content.get(position);
        	ItemViewHolder holder;
        	// Cells are sized from the platform app icon size. For a 48-pixel icon a cell is
        	// (int)(48*2.5+0.5)=120 wide and 144 tall.
        	int iconSize = (int) mContext.getResources().getDimension(android.R.dimen.app_icon_size);
        	if (convertView == null) {
	            TextView tv = new TextView(mContext);
	            convertView = tv;
	            convertView.setLayoutParams(new AbsListView.LayoutParams((int) (iconSize * 2.5f + 0.5f), (int) (iconSize * 3.0f)));
	            holder = new ItemViewHolder();
	            holder.text = tv;
	            holder.text.setGravity(Gravity.CENTER);
	            convertView.setTag(holder);
        	} else {
        		// A recycled view reuses the TextView held in its tag, so only colour, text and
        		// icon are set per position below.
        		holder = (ItemViewHolder) convertView.getTag(); 
        	}
        	if (entry.type == DEFAULT_APP)
        	{
        		holder.text.setTextColor(Color.argb(255, 64, 64, 64));
        	} else if (entry.type == CONFIG_APP) {
        		holder.text.setTextColor(Color.argb(255, 128, 128, 128));
        	} else {
        		holder.text.setTextColor(Color.WHITE);
        	}
        	AppListApp t = (AppListApp) entry;
        	holder.text.setText(t.info.title);
        	// The icon is drawn above the label in a box from (0,10) to twice the icon size, which
        	// is 96 by 86 pixels for a 48-pixel icon.
        	t.info.icon.setBounds(0, 10, iconSize * 2, iconSize * 2);
        	holder.text.setCompoundDrawables(null, t.info.icon, null, null);
            return convertView;
        }

        private class ItemViewHolder {
            public TextView text = null;
        }
    }
}
