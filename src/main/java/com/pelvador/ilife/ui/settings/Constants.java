package com.pelvador.ilife.ui.settings;

/** Constants of the settings screens. */
public class Constants
{
    /** 12-hour time of day, as android.text.format.DateFormat formats it. */
    public static final String TIME_FORMAT = "h:mm aa";
}
