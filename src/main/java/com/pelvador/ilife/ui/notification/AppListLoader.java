package com.pelvador.ilife.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the picker's app list for one mode (AppPickerDialog TYPE_*), sorted by label.
 */
public class AppListLoader extends AsyncTaskLoader<List<AppEntry>> {
	List<AppEntry> lastResult;
	PackageManager packageManager;
	int mode;
	
	public AppListLoader(Context context, int mode) {
		super(context);
		packageManager = getContext().getPackageManager();
		this.mode = mode;	
		
		
	}
	
	/**
     * Perform alphabetical comparison of application entry objects.
     */
    public static final Comparator<AppEntry> LABEL_ORDER = new Comparator<AppEntry>() {
        // Collator gives locale-aware ordering. Every branch calls loadLabel before sorting, so
        // compare never sees a null label.
        private final Collator collator = Collator.getInstance();

        public int compare(AppEntry object1, AppEntry object2) {
            return collator.compare(object1.getLabel(), object2.getLabel());
        }
    };
	
	
	
	/**
	 * Keeps the newest list in lastResult so onStartLoading can hand it back without reloading.
	 * The previous list is released only after the new one has been delivered.
	 */
	@Override
	public void deliverResult(List<AppEntry> data) {
		if (isReset()) {
			//An async query came in while the loader is reset. We don't need the result.
			if (data != null) {
				releaseResults(data);
			}
			
		}
		
		List<AppEntry> oldData = lastResult;
		lastResult = data;
		
		if (isStarted()) {
			//If the Loader is currently started, we can immediately add the results.
			super.deliverResult(data);
		}
		
		// At this point we can release the resources associated with oldData
		// if needed; now that the new result is delivered we know that it is no longer in use.
        if (oldData != null) {
            releaseResults(oldData);
        }
        
		
	}

	/**
	 * Returns null when the package query throws or the mode is unknown. onLoadFinished ignores
	 * null and empty results.
	 */
	@Override
	public List<AppEntry> loadInBackground() {
		Context context = getContext();
		List<AppEntry> items;
		if (this.mode == AppPickerDialog.TYPE_ALL) {
			List<PackageInfo> packages;
			try {
				// Any failure of the package query ends the load with null.
				packages = packageManager.getInstalledPackages(256);
			} catch(Exception e) {
				return null;
			}
			
			// Treat a missing package list as empty.
	        if (packages == null) {
	        	// An empty list still reaches the sort and comes back as an empty result.
	        	packages = new ArrayList<PackageInfo>();
	        }
	        
	        items = new ArrayList<AppEntry>(packages.size());
	        for (int i=0; i<packages.size(); i++) {
	            ApplicationInfo applicationInfo = packages.get(i).applicationInfo;
	            AppEntry item = new AppEntry(this, applicationInfo);
	            item.loadLabel(context);
	            items.add(item);
	        }	        
	        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
	                "mailto","info@domain.com", null));
	        packageManager.queryIntentActivities(mailIntent, 0);
	        
		} else if (this.mode == AppPickerDialog.TYPE_MAIL) { 
			Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto","info@domain.com", null));
					
			List<ResolveInfo> list = packageManager.queryIntentActivities(mailIntent, 0);
			
			items = new ArrayList<AppEntry>();
			// One entry is added per matching activity, so a package with several matching
			// activities appears more than once. Packages whose info cannot be fetched are left
			// out.
			for (ResolveInfo resInfo : list) {
		        try {
		        	ApplicationInfo applicationInfo = packageManager.getApplicationInfo(resInfo.activityInfo.packageName, 0);
		        	AppEntry item = new AppEntry(this, applicationInfo);
		            item.loadLabel(context);
		            items.add(item);
		        }
		        catch (Exception e) {
		            // Skip packages that cannot be resolved.
		        }

			}
			
		} else if (this.mode == AppPickerDialog.TYPE_CALENDAR) {
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");		
			// MATCH_DEFAULT_ONLY keeps only activities that accept implicit intents with the
			// default category.
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			items = new ArrayList<AppEntry>();
			for (ResolveInfo resInfo : list) {
		        try {
		        	ApplicationInfo applicationInfo = packageManager.getApplicationInfo(resInfo.activityInfo.packageName, 0);
		        	AppEntry item = new AppEntry(this, applicationInfo);
		            item.loadLabel(context);
		            items.add(item);
		        }
		        catch (Exception e) {
		            // Skip packages that cannot be resolved.
		        }

			}			
		} else {												
			// Unknown mode: an empty list if a pending load was cancelled, otherwise null.
			if (cancelLoad()) {
	            return new ArrayList<AppEntry>();
	        }
		
			
			return null;
		}				
		
		Collections.sort(items, LABEL_ORDER);
		
		return items;
	}
	
	
	@Override
    public void onCanceled(List<AppEntry> items) {
        super.onCanceled(items);

        // At this point we can release the resources associated with 'items'
        // if needed.
        releaseResults(items);
    }
	
	protected void releaseResults(List<AppEntry> items) {
		// For a simple List<> there is nothing to do.
	    // For something
		// like a Cursor, we would close it here.
	}
	
	@Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped, then release the resources
        // associated with the last result if needed.
        onStopLoading();
        if (lastResult != null) {
            releaseResults(lastResult);
            lastResult = null;
        }
        
	}
	
	/**
	 * A cached result is delivered at once. A new load starts only if content changed or nothing
	 * is cached.
	 */
	@Override
    protected void onStartLoading() {
        if (lastResult != null) {
            deliverResult(lastResult);
        }

        if (takeContentChanged() || lastResult == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }
	
	@Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
	
	
}
