package com.pelvador.ilife.ui;

import android.content.Context;

import com.pelvador.ilife.R;

/**
 * Maps a date icon size code and the device setting to a drawable. Settings 1 and 2 share the
 * "alu" art.
 */
public class CalendarIconIds {
    public static int TYPE_SMALL = 3;
    public static int TYPE_MEDIUM = 5;
    public static int TYPE_LARGE = 9;
    public static int TYPE_XLARGE = 10;
    public static int TYPE_XXLARGE = 11;
    public static int TYPE_HUGE = 28;

    /**
     * Returns 0 when either the type or the setting is not one of the listed values, so callers
     * must check for 0 before using the result as a resource id.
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
        return 0;
    }

    /**
     * An arithmetic shift by 8 bits: 0x0A05 gives 0x0A. Negative inputs keep their sign.
     */
    public static int getHighByte(int intType) {
        return intType >> 8;
    }
}
