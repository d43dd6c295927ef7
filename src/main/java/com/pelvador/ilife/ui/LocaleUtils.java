package com.pelvador.ilife.ui;

import android.content.Context;

import java.util.Locale;

/** Locale checks the screens share. */
public class LocaleUtils {

	/** True when the app runs in a Chinese locale (language code ending in "zh"). */
	public static boolean isChineseLocale(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return locale != null && locale.getLanguage().endsWith("zh");
	}
}
