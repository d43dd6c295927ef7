package com.pelvador.ilife.ui.dashboard;

import android.content.Context;

import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.TimeViewUtils;

import java.util.Random;

public class UvAdvice {

    public EventRecord record;
    public int level = 0;

    // -------------------------------------------------------------------------------------------------------------
    // Title strings
    private static int[] titleIds = {
            R.string.uv_advice_title_1, R.string.uv_advice_title_2, R.string.uv_advice_title_3,
            R.string.uv_advice_title_4, R.string.uv_advice_title_5
    };

    // -------------------------------------------------------------------------------------------------------------
    // Level Icons
    // -------------------------------------------------------------------------------------------------------------
    private static int[] levelIcons = {
            R.drawable.uv_advice_level_0, R.drawable.uv_advice_level_1, R.drawable.uv_advice_level_2, R.drawable.uv_advice_level_3, R.drawable.uv_advice_level_4, R.drawable.uv_advice_level_5,
            R.drawable.uv_advice_level_6, R.drawable.uv_advice_level_7, R.drawable.uv_advice_level_8, R.drawable.uv_advice_level_9, R.drawable.uv_advice_level_10, R.drawable.uv_advice_level_11,
            R.drawable.uv_advice_level_12, R.drawable.uv_advice_level_13, R.drawable.uv_advice_level_14, R.drawable.uv_advice_level_15, R.drawable.uv_advice_level_16
    };



    public UvAdvice(int level, EventRecord record) {
        this.level = level;
        this.record = record;
    }


    /**
     * Return a random title.
     *
     * @return the title.
     */
    public static String randomTitle(Context ctx) {
        int index = 0 + new Random().nextInt(titleIds.length - 0);
        int id = titleIds[index];
        return ctx.getString(id);
    }

    // Sleep quality names, levels 1 to 5
    private static int[] qualityIds = {
            R.string.activity_sleep_efficiency_desc1, R.string.activity_sleep_efficiency_desc2, R.string.activity_sleep_efficiency_desc3,
            R.string.activity_sleep_efficiency_desc4, R.string.activity_sleep_efficiency_desc5
    };

    /**
     * Return the summary of last night's sleep (the daily sleep summary event, 205): today's stored
     * sleep, its deep and awake parts and its quality.
     *
     * @return the summary, or "" when today has no record.
     */
    public static String getSummary(Context ctx) {
        DailyRecord day = new DataManager(ctx).getDailyRecord(System.currentTimeMillis() / 1000, 0);
        if (day == null) {
            return "";
        }
        DailyRecord.Summary summary = day.toSummary();
        int quality = (int) day.getSleepQuality();
        return ctx.getString(R.string.sleep_summary_text, TimeViewUtils.formatMinutesSeconds(summary.totalHours),
                TimeViewUtils.formatMinutesSeconds(summary.deepHours), TimeViewUtils.formatMinutesSeconds(day.getInsomniaTime() / 60),
                ctx.getString(quality >= 1 && quality <= 5 ? qualityIds[quality - 1] : R.string.null_str));
    }

    /**
     * Return a random tip.
     *
     * @return the tip.
     */
    public static String randomTip(Context ctx) {
        int index = 0 + new Random().nextInt(tipIds.length - 0);
        int id = tipIds[index];
        return ctx.getString(id);
    }

    /**
     * Return the tip for an index, or a random tip if the index is out of range.
     *
     * @return the tip.
     */
    public static String tipForIndex(Context ctx, long uvIndex) {
        if (uvIndex < 0 || uvIndex >= 37) {
            return randomTip(ctx);
        }

        int id = tipIds[(int) uvIndex];
        return ctx.getString(id);
    }


    /**
     * Return the icon for a level, or the first icon if the level is out of range.
     * @param level the level value to retrieve an icon id.
     * @return the icon id.
     */
    public static int iconForLevel(int level) {
        if (level < 0 || level >= 17)
            level = 0;
        return levelIcons[level];
    }


    // -------------------------------------------------------------------------------------------------------------
    // Tip strings
    // -------------------------------------------------------------------------------------------------------------
    private static int[] tipIds = {
            2131493946, 2131493947, 2131493958, 2131493969, 2131493977, 2131493978, 2131493979,
            2131493980, 2131493981, 2131493982, 2131493948, 2131493949, 2131493950, 2131493951, 2131493952, 2131493953,
            2131493954, 2131493955, 2131493956, 2131493957, 2131493959, 2131493960, 2131493961, 2131493962, 2131493963,
            2131493964, 2131493965, 2131493966, 2131493967, 2131493968, 2131493970, 2131493971, 2131493972, 2131493973,
            2131493974, 2131493975, 2131493976
    };

}
