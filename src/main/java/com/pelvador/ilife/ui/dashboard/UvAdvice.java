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
            R.string.uv_tip_apply_before_going_out, R.string.uv_tip_teaspoon_for_face, R.string.uv_tip_reapply_every_two_hours, R.string.uv_tip_reapply_after_swimming, R.string.uv_tip_clouds, R.string.uv_tip_reflection, R.string.uv_tip_midday,
            R.string.uv_tip_wide_hat, R.string.uv_tip_sunglasses, R.string.uv_tip_babies, R.string.uv_tip_shade_reflected_uv, R.string.uv_tip_woven_clothes, R.string.uv_tip_dark_clothes, R.string.uv_tip_wet_clothes, R.string.uv_tip_altitude, R.string.uv_tip_check_uv_index,
            R.string.uv_tip_lips, R.string.uv_tip_ears_and_neck, R.string.uv_tip_sweat, R.string.uv_tip_hot_cars, R.string.uv_tip_expired_sunscreen, R.string.uv_tip_broad_spectrum, R.string.uv_tip_medicines, R.string.uv_tip_tanning, R.string.uv_tip_drink_water,
            R.string.uv_tip_shade_breaks, R.string.uv_tip_plan_sports, R.string.uv_tip_car_windows, R.string.uv_tip_cool_windy_days, R.string.uv_tip_water_resistant, R.string.uv_tip_children, R.string.uv_tip_shoulders, R.string.uv_tip_umbrellas, R.string.uv_tip_check_skin,
            R.string.uv_tip_short_shadow, R.string.uv_tip_wraparound_glasses, R.string.uv_tip_enjoy_safely
    };

}
