/*
 * Wraps one installed application's ApplicationInfo and lazily loads its display label and icon
 * through the owning AppListLoader's package manager. When the APK file at sourceDir is missing,
 * the label falls back to the package name and the icon to the platform default app icon. The
 * sourceExists flag is shared by loadLabel and getIcon, so an entry whose file appears later gets
 * a real label and icon on the next call.
 */
package com.pelvador.ilife.ui.notification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.io.File;

public class AppEntry {
	private final AppListLoader loader;
	private final ApplicationInfo appInfo;
	private final File sourceFile;
	private Drawable icon;
	private String label;
	private boolean sourceExists;
	
	public AppEntry (AppListLoader loader, ApplicationInfo info) {
		this.loader = loader;
		this.appInfo = info;
		this.sourceFile = new File(info.sourceDir);
	}	
	
	/**
	 * A cached icon is returned only while sourceExists is true. A cached icon with the flag false
	 * is reloaded once the file exists again. Every other case ends in the system default icon.
	 */
	public Drawable getIcon() {
		if (icon == null) {
			if (sourceFile.exists()) {
				icon = appInfo.loadIcon(loader.packageManager);
				return icon;
			} else {
				sourceExists = false;
			}
		} else if (sourceExists) {
			return icon;
		} else if (sourceFile.exists()) {
			sourceExists = true;
			icon = appInfo.loadIcon(loader.packageManager);
			return icon;
		}
		
		
		return loader.getContext().getResources().getDrawable(
                android.R.drawable.sym_def_app_icon);
	}

	public String getLabel() {
		return label;
	}
	
	
	public String getPackageName() {
		return appInfo.packageName;
	}
	
	public boolean isSystemApp() {
		return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1 ? true : false;
	}
	
	void loadLabel(Context context) {
        // Runs again whenever the file was last seen missing, so a package-name fallback label is
        // replaced once the file exists.
        if (label == null || !sourceExists) {
            if (!sourceFile.exists()) {
                sourceExists = false;
                label = appInfo.packageName;
            } else {
                sourceExists = true;
                CharSequence label = appInfo.loadLabel(context.getPackageManager());
                this.label = label != null ? label.toString() : appInfo.packageName;
            }
        }
    }
	
	@Override
    public String toString() {
        return label;
    }
}
