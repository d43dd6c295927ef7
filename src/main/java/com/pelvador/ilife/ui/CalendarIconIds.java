/*
 * Maps a size code and the device setting to a date-icon drawable, and a watch status value to a
 * mode and its dashboard icon. getIconResource reads the setting through
 * DeviceUtils.getDeviceSetting on every call and picks from four drawable families per size, with
 * settings 1 and 2 sharing the same one. Any size or setting it doesn't handle yields 0. Status
 * values pass through getHighByte via toMode or modeFromValue, and the resulting mode picks an
 * icon in getModeIcon, which also gives 0 when no case matches. The three sets of mode names are
 * aliases of the same six numbers, so a switch can't list two aliases of one value as separate
 * cases.
 */
package com.pelvador.ilife.ui;

import android.content.Context;

import com.pelvador.ilife.R;

public class CalendarIconIds {
    /**
     * Size codes that getIconResource compares by value; any other number falls through every
     * branch to 0.
     */
    public static int TYPE_SMALL = 3;
    public static int TYPE_MEDIUM = 5;
    public static int TYPE_LARGE = 9;
    public static int TYPE_XLARGE = 10;
    public static int TYPE_XXLARGE = 11;
    public static int TYPE_HUGE = 28;

    /**
     * Branches first on size, then on setting. For example, TYPE_MEDIUM with setting 3 gives
     * m_date_choco, and with setting 2 it gives m_date_alu, the same as setting 1.
     */
    public static int getIconResource(int type,  Context context) {
        int settingType = DeviceUtils.getDeviceSetting(context);

        if (type == TYPE_SMALL) {
            if (settingType == 0) {
                return R.drawable.s_date_iron;
            } else if (settingType == 1) {
                return R.drawable.s_date_alu;
            } else if (settingType == 2) {
                return R.drawable.s_date_alu;
            } else if (settingType == 3) {
                return R.drawable.s_date_choco;
            }
        } else if (type == TYPE_XLARGE) {
            if (settingType == 0) {
                return R.drawable.xl_date_iron;
            } else if (settingType == 1) {
                return R.drawable.xl_date_alu;
            } else if (settingType == 2) {
                return R.drawable.xl_date_alu;
            } else if (settingType == 3) {
                return R.drawable.xl_date_choco;
            }
        } else if (type == TYPE_MEDIUM) {
            if (settingType == 0) {
                return R.drawable.m_date_iron;
            } else if (settingType == 1) {
                return R.drawable.m_date_alu;
            } else if (settingType == 2) {
                return R.drawable.m_date_alu;
            } else if (settingType == 3) {
                return R.drawable.m_date_choco;
            }
        } else if (type == TYPE_XXLARGE) {
            if (settingType == 0) {
                return R.drawable.xx_date_iron;
            } else if (settingType == 1) {
                return R.drawable.xx_date_alu;
            } else if (settingType == 2) {
                return R.drawable.xx_date_alu;
            } else if (settingType == 3) {
                return R.drawable.xx_date_choco;
            }
        } else if (type == TYPE_HUGE) {
            if (settingType == 0) {
                return R.drawable.huge_date_iron;
            } else if (settingType == 1) {
                return R.drawable.huge_date_alu;
            } else if (settingType == 2) {
                return R.drawable.huge_date_alu;
            } else if (settingType == 3) {
                return R.drawable.huge_date_choco;
            }
        } else if (type == TYPE_LARGE) {
            if (settingType == 0) {
                return R.drawable.l_date_iron;
            } else if (settingType == 1) {
                return R.drawable.l_date_alu;
            } else if (settingType == 2) {
                return R.drawable.l_date_alu;
            } else if (settingType == 3) {
                return R.drawable.l_date_choco;
            }
        }
        // Reached for an unknown size code or a setting outside 0 to 3; 0 is the value Android
        // uses for no resource.
        return 0;
    }

    /**
     * An arithmetic shift drops the low byte and keeps the sign: 0x0305 gives 3, and -1 gives -1,
     * which no mode case matches.
     */
    public static int getHighByte(int intType) {
        return intType >> 8;
    }
    // Device modes: the mode sits in the high byte of the watch's status value (toMode). The
    // dashboards name the same six modes three ways; each name keeps its caller.
    public static final int MODE_NORMAL = 0;
    public static final int MODE_HEART_RATE = 1;
    public static final int MODE_SLEEP = 2;
    public static final int MODE_WORKOUT = 3;
    public static final int MODE_SWIM = 4;
    public static final int MODE_CYCLING = 5;

    /**
     * Second naming of the six modes, equal value for value to the MODE_ names above.
     */
    public static final int MODE_DEFAULT = MODE_NORMAL;
    public static final int MODE_SECOND = MODE_HEART_RATE;
    public static final int MODE_SYNC_REQUEST = MODE_SLEEP;
    public static final int MODE_FOURTH = MODE_WORKOUT;
    public static final int MODE_FIFTH = MODE_SWIM;
    public static final int MODE_SIXTH = MODE_CYCLING;

    /**
     * Third naming of the same six values.
     */
    public static final int DEVICE_MODE_DIS = MODE_NORMAL;
    public static final int DEVICE_MODE_AP = MODE_HEART_RATE;
    public static final int DEVICE_MODE_COL = MODE_SLEEP;
    public static final int DEVICE_MODE_IN = MODE_WORKOUT;
    public static final int DEVICE_MODE_OUT = MODE_SWIM;
    public static final int DEVICE_MODE_STEP = MODE_CYCLING;

    /** The mode carried by a status value: its high byte. */
    public static int toMode(int statusValue) {
        return getHighByte(statusValue);
    }

    /**
     * Another name for toMode, with the same result.
     */
    public static int modeFromValue(int statusValue) {
        return toMode(statusValue);
    }

    /** The icon of a mode, or 0 for a mode that has none. */
    public static int getModeIcon(int mode, Context context) {
        // Example: status 0x0405 gives mode 4 through toMode, and so dash_mode_swim; status 0x0605
        // gives mode 6, which has no case and returns 0.
        switch (mode) {
            case MODE_NORMAL: return R.drawable.dash_mode_default;
            case MODE_HEART_RATE: return R.drawable.dash_mode_heart_rate;
            case MODE_SLEEP: return R.drawable.dash_mode_sleep;
            case MODE_WORKOUT: return R.drawable.dash_mode_workout;
            case MODE_SWIM: return R.drawable.dash_mode_swim;
            case MODE_CYCLING: return R.drawable.dash_mode_cycling;
            default: return 0;
        }
    }

    /**
     * Another name for getModeIcon.
     */
    public static int iconFor(int mode, Context context) {
        return getModeIcon(mode, context);
    }
}
