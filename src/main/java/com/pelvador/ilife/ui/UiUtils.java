package com.pelvador.ilife.ui;

import android.content.Context;

import java.util.UUID;

/** Device-dependent resources of the remote display wizard (steps). */
public class UiUtils
{
    /** The resource at index of the device's row of arrayResId (see DeviceUtils.getDeviceResourceIdAt). */
    public static int getDeviceResourceId(Context context, int arrayResId, UUID deviceUuid, boolean altList, int index)
    {
        return DeviceUtils.getDeviceResourceIdAt(context, arrayResId, deviceUuid, altList, index);
    }

    /** The newest watches (device types 15 to 18) show the second icon set. */
    public static boolean useAlternateIcons(Context context)
    {
        return DeviceUtils.hasCapabilityA(context);
    }
}
