/*
 * Describes a detected problem as an Issue, the Remedy chosen for it, a creation time from
 * elapsedRealtime, and optional missing permissions, a source hint, a flag and a reply code. It
 * travels inside intents as a Parcelable under a single extra key; toIntent picks the event or
 * reply action, and sendLocal records a reply code and sends the reply through
 * LocalBroadcastManager. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.pelvador.ilib.service;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Locale;

public class UhOhEvent implements Cloneable, Parcelable {
    private static final String TAG = UhOhEvent.class.getSimpleName ();

    public final long  timestamp;
    public final Issue issue;
    public final Remedy remedy;
    public int srcHint;
    public boolean lbs;
    int replyCode;
    ArrayList<String> lackPerms;

    /**
     * Copies the permission list into a new list, so a clone can change its list without affecting
     * the source event; the enums are shared.
     */
    public UhOhEvent (UhOhEvent old) {
        issue = old.issue;
        remedy = old.remedy;
        timestamp = old.timestamp;
        lackPerms = old.lackPerms != null ? new ArrayList<String> (old.lackPerms) : null;
        srcHint = old.srcHint;
        lbs = old.lbs;
        replyCode = old.replyCode;
    }

    public UhOhEvent (Parcel in) {
        timestamp = in.readLong ();
        issue = (Issue) in.readSerializable ();
        remedy = (Remedy) in.readSerializable ();
        lackPerms = in.createStringArrayList ();
        srcHint = in.readInt ();
        lbs = in.readByte () != 0;
        replyCode = in.readInt ();
    }

    /**
     * A null remedy falls back to the issue's default, so issueIn must be non-null in that case.
     * Only APP_PERMISSION_LACKS starts with an empty permission list; every other issue leaves it
     * null.
     */
    public UhOhEvent (Issue issueIn, Remedy komedy) {
        issue = issueIn;
        remedy = komedy != null ? komedy : issueIn.getRemedy ();
        timestamp = SystemClock.elapsedRealtime ();
        if (issueIn == Issue.APP_PERMISSION_LACKS) {
            lackPerms = new ArrayList<> ();
        }
    }

    public static UhOhEvent fromIntent (Intent in) {
        // Returns null when the intent has no such extra.
        return in.getParcelableExtra ("uhoh-content");
    }

    Intent toIntent (boolean event) {     // event: else feedback
        Intent ret = new Intent (event ? "com.pelvador.uhoh.ACTION_UHOHEVENT" : "com.pelvador.uhoh.ACTION_REPLY");
        ret.putExtra ("uhoh-content", this);
        return ret;
    }

    /**
     * A null list yields an empty array, never null.
     */
    public String[] getLackPermissions () {
        if (lackPerms == null) {
            return new String [0];
        }
        return lackPerms.toArray (new String [lackPerms.size ()]);
    }

    @Override
    public Object clone () {
        return new UhOhEvent (this);
    }

    public enum Issue {
        // Category 1: general
        APP_SERVICE_NOT_RUNNING,
        APP_KILLED_BY_SYSTEM,
        APP_PERMISSION_LACKS,
        APP_SENSOR_CONNECTOR_STOP,

        // Category 2: NLS
        NLS_SERVICE_INCONSISTENT,

        // Category 3: BLE
        BLE_CANNOT_DISABLE_BLUETOOTH,
        BLE_CANNOT_ENABLE_BLUETOOTH,
        BLE_SCAN_FAILED,
        BLE_CONNECT_FAILED,
        BLE_UNKNOWN_ERROR,

        ;

        /**
         * Uses ordinal ranges, so a new constant lands in a category by where it is declared.
         * Example: APP_SENSOR_CONNECTOR_STOP comes before NLS_SERVICE_INCONSISTENT and gives 1;
         * BLE_SCAN_FAILED gives 3.
         */
        public int getCategory () {
            int ord = ordinal ();
            if (ord < NLS_SERVICE_INCONSISTENT.ordinal ()) {
                return 1;
            }
            else if (ord < BLE_CANNOT_DISABLE_BLUETOOTH.ordinal ()) {
                return 2;
            }
            else {
                return 3;
            }
        }

        /**
         * Example: BLE_CONNECT_FAILED is at or after BLE_SCAN_FAILED and gives RESET_BLE;
         * APP_KILLED_BY_SYSTEM matches nothing and gives NOP.
         */
        public Remedy getRemedy () {
            if (this == APP_SERVICE_NOT_RUNNING) {
                return Remedy.RESTART_APP;
            }
            else if (this == NLS_SERVICE_INCONSISTENT) {
                return Remedy.RESET_NLS;
            }
            else if (this == BLE_CANNOT_DISABLE_BLUETOOTH || this == BLE_CANNOT_ENABLE_BLUETOOTH) {
                return Remedy.RESTART_PHONE;
            }
            else {
                if (ordinal () >= BLE_SCAN_FAILED.ordinal ()) {
                    return Remedy.RESET_BLE;
                }
                return Remedy.NOP;
            }
        }
    }

    public enum Remedy {
        NOP,

        SET_ENABLED,
        SET_DISABLED,

        RESET_NLS,
        RESET_BLE,
        RESET_QBAND,

        RESTART_APP,
        RESTART_PHONE,

        ;
    }

    @Override
    public String toString () {
        return String.format (Locale.US, "{issue=%s, remedy=%s, timestamp=%d, lackPerms=%s, srcHint=%d, lbs=%b, replyCode=%d}", issue, remedy, timestamp, lackPerms != null ? lackPerms.toString () : "null", srcHint, lbs, replyCode);
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeLong (timestamp);
        dest.writeSerializable (issue);
        dest.writeSerializable (remedy);
        dest.writeStringList (lackPerms);
        dest.writeInt (srcHint);
        dest.writeByte ((byte) (lbs ? 1 : 0));
        dest.writeInt (replyCode);
    }

    public static final Parcelable.Creator<UhOhEvent> CREATOR = new Parcelable.Creator<UhOhEvent> () {
        public UhOhEvent createFromParcel (Parcel in) {
            return new UhOhEvent (in);
        }

        public UhOhEvent [] newArray (int size) {
            return new UhOhEvent [size];
        }
    };

    /**
     * Overwrites this event's reply code and sends it with the reply action to in-process
     * receivers only.
     */
    public void sendLocal (Context context, int replyCode) {
        this.replyCode = replyCode;
        LocalBroadcastManager.getInstance (context).sendBroadcast (toIntent (false));
    }
}
