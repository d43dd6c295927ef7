/*
 * Keeps the items the watch can show, each a numeric code with an ON state bit, plus a repeat
 * interval and a page style, and stores them as one JSON string in default shared preferences.
 * load builds the default list, overlays the saved JSON via parseJson, and seeds a default
 * selection on style-capable devices when nothing is saved. It then runs adjustForDevice, which
 * drops items by firmware version and picks a style type. setStyleType switches off enabled items
 * beyond the style's limit, and saveToPreferences writes the result back under the key load reads.
 */
package com.pelvador.ilib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.profile.jpod.JPodProfile;
import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteDisplayConfig {
	/**
	 * Both tables are indexed by styleType 0 to 3, and the enabled-item limit is factor times
	 * items per page. Type 1 gives 2×3=6, type 2 gives 2×4=8 and type 3 gives 1×6=6. Type 0 gives
	 * 0, which falls back to DEFAULT_ITEM_LIMIT.
	 */
	private static final int[] STYLE_SLOT_FACTOR = new int[] { 0, 2, 2, 1 };
	private static final int[] ITEMS_PER_PAGE = new int[] { 0, 3, 4, 6 };
	private static final int DEFAULT_ITEM_LIMIT = 8;

	// Items enabled when nothing is saved yet and the watch supports styles.
	private static final int[] DEFAULT_ENABLED_CODES = new int[] { 0, 1, 3, 4, 7, 8, 26, 13 };

	public static final Comparator<DisplayItem> BY_CODE = new Comparator<DisplayItem>()
	{
		private final Collator collator = Collator.getInstance();
		
		@Override
		public int compare(DisplayItem lhs, DisplayItem rhs) {
			return lhs.code>rhs.code?1:lhs.code<rhs.code?-1:0;
		}
	};

	public ArrayList<DisplayItem> items;
	public int version = 3;
	public int repeatHalfSecs = 3;
	public boolean repeatEnabled = true;

	// Set from the paired device in adjustForDevice; null until then.
	private Boolean supportsStyle;
	private int styleType = 0;
	/**
	 * Builds codes 0 to 26 without 25, which is 26 items, with codes 0, 1, 3 and 4 on, then
	 * reorders them with sortItemsByOrder.
	 */
	public RemoteDisplayConfig() {
		items = new ArrayList<DisplayItem>();

		final int[] activeCodes = { 0, 1, 3, 4 };
		for(int i=0;i<27;i++) {
			if (i == 25) // code 25 is never used
				continue;

			DisplayItem item = new DisplayItem();
			item.code = i;
			item.state = DisplayItem.STATE_OFF;

			boolean initiallyOn = false;
			for(int j=0;j<4;j++) {
				if (i == activeCodes[j]) {
					initiallyOn = true;
					break;
				}
			}
			if (initiallyOn)
				item.state = DisplayItem.STATE_ON;

			items.add(item);
		}

		sortItemsByOrder();
	}

	/**
	 * Copy constructor; copies every item except code 25.
	 */
	public RemoteDisplayConfig(RemoteDisplayConfig src) {
		items = new ArrayList<DisplayItem>();
		for (DisplayItem item : src.items) {
			if (item.code == 25) continue;
			items.add(new DisplayItem(item));
		}
		version = src.version;
		repeatHalfSecs = src.repeatHalfSecs;
		repeatEnabled = src.repeatEnabled;
		styleType = src.styleType;
		supportsStyle = src.supportsStyle;
	}

	public static void saveToPreferences(Context context, RemoteDisplayConfig config) {
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putString("MA_KEY_REMOTE_DISPLAY_ITEM_MASK", config.toJson())
				.commit();
	}

	/**
	 * An empty or absent value leaves the constructor defaults. The raw string is returned either
	 * way, even when parsing fails, so load can tell whether anything was saved.
	 */
	private String loadFromPreferences(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		String json = settings.getString(
				"MA_KEY_REMOTE_DISPLAY_ITEM_MASK",
				"");

        if (json.length() > 0)
            parseJson(json);

		return json;
	}

	/**
	 * The firmware-based trimming runs only when a firmware version string is known, but the style
	 * selection at the end always runs. Devices with MID_FIRMWARE_DEVICE_UUID are forced into the
	 * newerThan1610 branch whatever they report.
	 */
	public static void adjustForDevice(Context context, RemoteDisplayConfig config) {
		WatchSettings settings = WatchSettings.getInstance(context);

        WatchSettings.DeviceVersionInfo versionInfo = settings.getVersionInfo();
        if (versionInfo != null && versionInfo.fwVersion != null && versionInfo.fwVersion.length() > 0) {
            boolean newerThan1701 = JPodProfile.compareVersions(versionInfo.fwVersion, "1.0.1701.01P") > 0;
            boolean newerThan1610 = JPodProfile.compareVersions(versionInfo.fwVersion, "1.0.1610.10P") > 0;

            WatchSettings.SavedDevice device = settings.getDeviceInfo();
            UUID uuid = device.uuid;
            if (BleUuids.MID_FIRMWARE_DEVICE_UUID.equals(uuid)) {
                newerThan1701 = false;
                newerThan1610 = true;
            }

            // firmware newer than 1.0.1701.01P keeps its list unchanged
            if (!newerThan1701) {
                if (newerThan1610) {
                    // Removes every item with code 14 or higher. Resetting i to -1 restarts the
                    // scan at index 0 after each removal, so no item is skipped when the list
                    // shifts left.
                    for(int i=0;i<config.getItemCount();i++) {
                        DisplayItem item = config.getItem(i);
                        if (item.code >= 14) {
                            config.removeItem(i);
                            i = -1;
                        }
                    }

                    // If nothing is left switched on, the item with code 0, if present, is turned
                    // on.
                    boolean found = false;
                    for(int i=0;i<config.getItemCount();i++) {
                        DisplayItem item = config.getItem(i);
                        if (item.state == DisplayItem.STATE_ON) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        for(int i=0;i<config.getItemCount();i++) {
                            DisplayItem item = config.getItem(i);
                            if (item.code == 0) {
                                item.state = DisplayItem.STATE_ON;
                                break;
                            }
                        }
                    }
                } else {
                    // The oldest firmware gets the same trimming and fallback, and its list is
                    // also re-sorted by ascending code.
                    for(int i=0;i<config.getItemCount();i++) {
                        DisplayItem item = config.getItem(i);
                        if (item.code >= 14) {
                            config.removeItem(i);
                            i = -1;
                        }
                    }

                    boolean found = false;
                    for(int i=0;i<config.getItemCount();i++) {
                        DisplayItem item = config.getItem(i);
                        if (item.state == DisplayItem.STATE_ON) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        for(int i=0;i<config.getItemCount();i++) {
                            DisplayItem item = config.getItem(i);
                            if (item.code == 0) {
                                item.state = DisplayItem.STATE_ON;
                                break;
                            }
                        }
                    }

                    Collections.sort(config.items, BY_CODE);
                }
            }
        }

		// A style-capable device still on style 0 moves to style 2 (limit 8). Any other device is
		// forced to style 0, whose limit is also 8 because supportsStyle is now false. Each change
		// trims the enabled items.
		config.supportsStyle = isStyleDevice(settings);
		if (config.supportsStyle) {
			if (config.styleType == 0)
				config.setStyleType(2);
		} else if (config.styleType != 0)
			config.setStyleType(0);
	}

	/**
	 * When nothing is saved on a style device, exactly the eight DEFAULT_ENABLED_CODES are
	 * switched on. This matches the 8-item limit of style 2, which adjustForDevice then selects
	 * because styleType is still 0.
	 */
	public static RemoteDisplayConfig load(Context context) {
		RemoteDisplayConfig config = new RemoteDisplayConfig();

		String json = config.loadFromPreferences(context);
		if (TextUtils.isEmpty(json) && isStyleDevice(WatchSettings.getInstance(context)))
			config.setEnabledCodes(DEFAULT_ENABLED_CODES);

		adjustForDevice(context, config);
		
		return config;
	}

	public static boolean isStyleDevice(WatchSettings settings) {
		WatchSettings.SavedDevice device = settings.getDeviceInfoFor(null);
		return device != null && isSupportedUuid(device.uuid, null);
	}

	public static boolean isSupportedUuid(UUID uuid, String deviceName) {
		return BleUuids.STYLE_DEVICE_UUID_1.equals(uuid) || BleUuids.STYLE_DEVICE_UUID_2.equals(uuid) || BleUuids.STYLE_DEVICE_UUID_3.equals(uuid) || BleUuids.STYLE_DEVICE_UUID_4.equals(uuid);
	}

	/**
	 * Unlike load, this never reads preferences and never seeds DEFAULT_ENABLED_CODES. If parsing
	 * fails, the fields parseJson set before the error remain.
	 */
	public static RemoteDisplayConfig parse(Context context, String json) {
		RemoteDisplayConfig config = new RemoteDisplayConfig();
		config.parseJson(json);
		adjustForDevice(context, config);
		return config;
	}

	/**
	 * ver and remote_display are required, and a missing one makes this return false, while fields
	 * assigned before the failure keep their new values. The two repeat keys fall back to 3
	 * half-seconds and true.
	 */
	private boolean parseJson(String json) {
		try {
			JSONObject root = new JSONObject(json);
			this.version = root.getInt("ver");
            try {
                this.repeatHalfSecs = root.getInt("repeat_mode_half_sec");
            } catch (Exception ignore) {
                this.repeatHalfSecs = 3;
            }
            try {
                this.repeatEnabled = root.getBoolean("repeat_switch");
            } catch(Exception ignore) {
                this.repeatEnabled = true;
            }

			JSONArray arr = root.getJSONArray("remote_display");
			// An empty array keeps the current default items instead of clearing them. Otherwise
			// the list is replaced and any code 25 entry is dropped.
			if (arr != null && arr.length()>0)
			{
				while(items.size()>0)
				{
					items.remove(0);
				}

				for(int i=0;i<arr.length();i++) {
					JSONObject object = arr.getJSONObject(i);
					String data = object.getString("data");
					
					DisplayItem item = DisplayItem.parse(data);
					if (item.code != 25)
						items.add(item);
				}
			}

            if (this.version == 3 || this.items.size() >= 27) {
                // version 3 lists, or lists with 27 items, are used as is
            } else {
                // pad shorter lists of other versions with disabled items
                for(int i=this.items.size() + (this.items.size() > 25 ? 1 : 0);i<27;i++) {
                    if (i == 25)
                        continue;

                    DisplayItem item = new DisplayItem(i, DisplayItem.STATE_OFF);
                    this.items.add(item);
                }

                // Only lists below version 3 are reordered and upgraded. A higher version is
                // padded but keeps its number and order.
                if (this.version < 3) {
                    this.sortItemsByOrder();
                    this.version = 3;
                }
            }
			// A missing styleType defaults to 2. The value is stored directly, without
			// setStyleType's range check or trimming.
			this.styleType = root.optInt("styleType", 2);

			return true;
		} catch (Exception ex) {
		}

		return false;
	}

	/**
	 * Returns the fallback only when supportsStyle is known to be false. While it is still null
	 * the style table is used, so an unadjusted config with style 1 gets 6.
	 */
	private int resolveLimit(int fallback) {
		if (Boolean.FALSE.equals(supportsStyle))
			return fallback;
		final int factor = STYLE_SLOT_FACTOR[styleType];
		final int capacity = factor * ITEMS_PER_PAGE[styleType];
		return capacity > 0 ? capacity : fallback;
	}

	public static int getItemsPerPage(int type) {
		return (type >= 0 && type < ITEMS_PER_PAGE.length) ? ITEMS_PER_PAGE[type] : 0;
	}

	/**
	 * Walks the list in order, keeping the first limit items that have the ON bit and clearing
	 * that bit on later ones. With limit 6 and eight enabled items, the last two in list order are
	 * turned off.
	 */
	private void trimEnabledItems() {
		final int limit = resolveLimit(DEFAULT_ITEM_LIMIT);
		int kept = 0;
		for (DisplayItem item : items) {
			if ((item.state & DisplayItem.STATE_ON) != DisplayItem.STATE_ON)
				continue;

			if (kept < limit)
				kept++;
			else
				item.state &= ~DisplayItem.STATE_ON;
		}
	}

	/**
	 * Moves each item whose code is the second value of a row to the end, in row order. The
	 * default list becomes 0–8, 26, 9, 10, 20, 18, 19, 11, 12, 21, 13, 22, 23, 24, 14, 15, 16, 17.
	 * Items with codes not listed, such as 25, and a second item with the same code stay at the
	 * front in their old order.
	 */
	private void sortItemsByOrder()
	{

        final int[][] orderMap = new int[][] {
				{ 0, 0+0 },
				{ 1, 0+1 },
				{ 2, 0+2 },
				{ 3, 0+3 },
				{ 4, 0+4 },
				{ 5, 0+5 },
				{ 6, 0+6 },
				{ 7, 0+7 },
				{ 8, 0+8 },
                {9, 0+26},
                {10, 0+9},
                {11, 0+10},
                {12, 20 },
                {13, 18 },
                {14, 19 },
                {15, 0+11},
                {16, 0+12},
                {17, 21},
                {18, 0+13},
				{20, 22},
				{21, 23},
				{22, 24},
                {23, 0+14},
                {24, 0+15},
                {25, 0+16},
                {26, 0+17}
		};
		
		ArrayList<DisplayItem> disabled = new ArrayList<DisplayItem>();
		for(int i=0;i<orderMap.length;i++) {
			for(int j=0;j<items.size();j++) {
				DisplayItem item = items.get(j);
				if (item.code == orderMap[i][1]) {
					items.remove(j);
					disabled.add(item);
					break;
				}
			}
		}

		for(int i=0;i<disabled.size();i++)
			items.add(disabled.get(i));
	}

	private void setEnabledCodes(int[] enabledCodes) {
		for (DisplayItem item : items) {
			boolean isEnabled = false;
			for (int code : enabledCodes) {
				if (code == item.code) {
					isEnabled = true;
					break;
				}
			}
			item.state = isEnabled ? (item.state | DisplayItem.STATE_ON)
					: (item.state & ~DisplayItem.STATE_ON);
		}
	}

	/**
	 * Each item's own JSON is stored as a string under data in a wrapper object, the shape
	 * parseJson reads back. On failure the empty string is returned, which load treats as nothing
	 * saved.
	 */
	private String toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("ver", version);
			json.put("repeat_mode_half_sec", repeatHalfSecs);
			json.put("repeat_switch", repeatEnabled);

			JSONArray array = new JSONArray();
			for(int i=0;i<items.size();i++) {
				DisplayItem item = items.get(i);
				JSONObject obj = new JSONObject();
				obj.put("data", item.toJson());
				array.put(obj);
			}
			
			json.put("remote_display", array);
			json.put("styleType", styleType);
		} catch (Exception e) {
			return "";
		}

		return json.toString();
	}
	
	public List<DisplayItem> getEnabledItems() {
		List<DisplayItem> items = new ArrayList<DisplayItem>();
		
		for(DisplayItem item : this.items) {
			if ((item.state & DisplayItem.STATE_ON) == DisplayItem.STATE_ON)
				items.add(item);
		}
				
		return items;
	}

	public DisplayItem getItem(int index) {
		if (items != null && items.size() > index)
			return items.get(index);
		
		return null;
	}
	
	public int getItemCount() { return items != null ? items.size() : 0; }

	public int getItemLimit() {
		return resolveLimit(DEFAULT_ITEM_LIMIT);
	}

	/**
	 * Holds values for the first two pages, both 0 unless supportsStyle is true. With style 1 and
	 * four enabled items, getPageCount is 2 and the result is {3, 3}; with two items it is {3, 0}.
	 * Style 0 reports 4 in both slots, the per-page size of style 2.
	 */
	public int[] getPageCapacities()
	{
		int[] capacities = new int[2];
		if (!Boolean.TRUE.equals(supportsStyle))
			return capacities;

		if (styleType != 0)
			Arrays.fill(capacities, 0, Math.min(getPageCount(), 2), getItemsPerPage(styleType));
		else
			Arrays.fill(capacities, getItemsPerPage(2));

		return capacities;
	}

	public int getRepeatInterval() {
		return repeatEnabled ? repeatHalfSecs : 0;
	}

	public int getStyleType() { return styleType; }
	/**
	 * Rounds up, so seven enabled items in style 2 (4 per page) give 2 pages. No enabled items, or
	 * style 0, still count as one page.
	 */
	public int getPageCount() {
		final int itemCount = getEnabledItems().size();
		final int perPage = getItemsPerPage(styleType);
		if (itemCount == 0 || perPage == 0)
			return 1;
		int pages = itemCount / perPage;
		if (itemCount % perPage != 0)
			pages += 1;
		return pages;
	}
    public boolean isRepeatEnabled() { return repeatEnabled; }

	public DisplayItem removeItem(int index) {
		if (items != null && items.size() > index) {
			return items.remove(index);
		}
		
		return null;
	}

	@Override
	public String toString() {
		return toJson();		
	}

	public void setRepeatEnabled(boolean enabled) {
		this.repeatEnabled = enabled;
	}

	public void setRepeatSeconds(float seconds) {
		this.repeatHalfSecs = (int)(seconds*2);
	}

	public void setStyleType(int type) {
		if (type < 0 || type >= ITEMS_PER_PAGE.length)
			return;
		styleType = type;
		trimEnabledItems();
	}
}
