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
            R.string.x7f0c043a, R.string.x7f0c043b, R.string.x7f0c0446, R.string.x7f0c0451, R.string.x7f0c0459, R.string.x7f0c045a, R.string.x7f0c045b,
            R.string.x7f0c045c, R.string.x7f0c045d, R.string.x7f0c045e, R.string.x7f0c043c, R.string.x7f0c043d, R.string.x7f0c043e, R.string.x7f0c043f, R.string.x7f0c0440, R.string.x7f0c0441,
            R.string.x7f0c0442, R.string.x7f0c0443, R.string.x7f0c0444, R.string.x7f0c0445, R.string.x7f0c0447, R.string.x7f0c0448, R.string.x7f0c0449, R.string.x7f0c044a, R.string.x7f0c044b,
            R.string.x7f0c044c, R.string.x7f0c044d, R.string.x7f0c044e, R.string.x7f0c044f, R.string.x7f0c0450, R.string.x7f0c0452, R.string.x7f0c0453, R.string.x7f0c0454, R.string.x7f0c0455,
            R.string.x7f0c0456, R.string.x7f0c0457, R.string.x7f0c0458
    };

}
