package com.pelvador.ilife.ui.pals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps a map of user id to icon url, saved to default shared preferences as JSON in the form
 * {"data":[{"uid":..,"iconUrl":..}]}.
 */
public class IconCache
{
	private HashMap<String, String> userIcons;

	public IconCache()
	{
		this.userIcons = new HashMap<String, String>();
	}

	/**
	 * Load cache from preferences
	 * @param context
	 */
	private void loadCache(Context context)
	{
		System.currentTimeMillis();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String cache = preferences.getString("MA_KEY_QSPORT_CLUB_USER_ICON_CACHE", "");
		// An empty stored value leaves the cache empty without parsing.
		if (cache.length() > 0)
		{
			this.parseCache(cache);
		}
		System.currentTimeMillis();
	}

	/**
	 * Save cache to preferences
	 * @param context
	 */
	private void saveCache(Context context)
	{
		System.currentTimeMillis();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString("MA_KEY_QSPORT_CLUB_USER_ICON_CACHE", this.toJson()).commit();
		System.currentTimeMillis();
	}

	/**
	 * Parse cache string
	 * @param cache string in JSON format
	 */
	private boolean parseCache(String cache)
	{
		// The map is replaced before parsing, so a parse failure leaves only the entries read
		// before the error.
		this.userIcons = new HashMap<String, String>();
		try
		{
			JSONObject json = new JSONObject(cache);
			JSONArray cacheArray = json.getJSONArray("data");
			for (int i = 0; i < cacheArray.length(); ++i)
			{
				JSONObject obj = cacheArray.getJSONObject(i);
				String uid = obj.getString("uid");
				String url = obj.getString("iconUrl");
				this.userIcons.put(uid, url);
			}
			return true;
		}
		catch (Exception e1)
		{
			return false;
		}
	}

	/**
	 * Get cache from preference and return icons cache
	 * @param context
	 */
	public static IconCache fromPreferences(Context context)
	{
		IconCache iconCache = new IconCache();
		iconCache.loadCache(context);
		return iconCache;
	}

	/**
	 * Create empty icon cache and save to preferences
	 * @param context
	 */
	public static void clearCache(Context context)
	{
		IconCache iconCache = new IconCache();
		IconCache.saveToPreferences(context, iconCache);
	}

	/**
	 * Convert icons cache to JSON string
	 * @return JSON string
	 */
	private String toJson()
	{
		try
		{
			JSONArray cacheArray = new JSONArray();
			for (String uid : this.userIcons.keySet())
			{
				String url = this.userIcons.get(uid);
				JSONObject obj = new JSONObject();
				obj.put("uid", uid);
				obj.put("iconUrl", url);
				cacheArray.put(obj);
			}
			JSONObject json = new JSONObject();
			json.put("data", cacheArray);
			return json.toString();
		}
		catch (Exception e)
		{
			// A serialization failure saves an empty string, which is read back as an empty cache.
			return "";
		}
	}

	/**
	 * Save icon cache to preferences
	 * @param context
	 * @param iconCache
	 */
	public static void saveToPreferences(Context context, IconCache iconCache)
	{
		System.currentTimeMillis();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString("MA_KEY_QSPORT_CLUB_USER_ICON_CACHE", iconCache.toJson()).commit();
		System.currentTimeMillis();
	}

	/**
	 * Check if the icon of specific user had changed
	 * @param context
	 * @param uid user id
	 * @param url url of user's icon
	 */
	public boolean isIconChanged(Context context, String uid, String url)
	{
		// An empty uid is never cached and is always reported as unchanged.
		if (uid.length() > 0)
		{
			String cacheUrl;
			if (this.userIcons.containsKey(uid))
			{
				cacheUrl = this.userIcons.get(uid);
				// Comparing this way throws if a null url was stored for the uid.
				return !cacheUrl.equals(url);
			}

			// The first url seen for a user is stored and counts as unchanged; a changed url is
			// reported but not stored here.
			this.putIcon(context, uid, url);
		}
		return false;
	}

	/**
	 * Put icon cache of specific user
	 * @param context
	 * @param uid user id
	 * @param url url of user's icon
	 */
	public void putIcon(Context context, String uid, String url)
	{
		if (uid.length() > 0)
		{
			this.userIcons.put(uid, url);
			// Every put writes the whole map to preferences synchronously with commit, so cost
			// grows with the number of cached users.
			this.saveCache(context);
		}
	}

	@Override
	public String toString()
	{
		return this.toJson();
	}
}
