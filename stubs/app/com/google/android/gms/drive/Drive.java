package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

/*
 * Stand-in for the removed Google Drive Android API class: only the two scopes the app asks for at
 * sign-in.
 */
public class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
}
