/*
 * Builds, on a background thread, the list of display rows for one stored workout record, keyed by
 * recordId. It reads the record summary and a status bitmask from DataManager, works out which
 * groups of stats apply, may look up and save a street address, then emits title, stat, divider,
 * note, weather and tag rows wrapped as HistoryEntry items. Which rows appear depends on the
 * status bits, on whether the record's time is at or after a fixed cutoff, and on the activity
 * type. The remaining overrides run the loader lifecycle around the cached items list: start
 * delivers the cache and reloads when needed, stop cancels, and reset drops the cache.
 */
package com.pelvador.ilife.ui.history;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.format.DateFormat;

import androidx.loader.content.AsyncTaskLoader;

import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilib.service.TrackingSession;
import com.pelvador.ilib.storage.ChartStats;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilib.storage.WorkoutSummary;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;

import app.util.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryLoader extends AsyncTaskLoader<List<HistoryEntry>> {

    /**
     * Last result produced or delivered; onStartLoading hands it out again without reloading, and
     * onReset clears it.
     */
    List<HistoryEntry> items;

    /**
     * Key of the workout record whose summary, status mask, day totals, chart points and HR zone
     * times are loaded.
     */
    private long recordId;

    public HistoryLoader(Context context, long recordId) {
        super(context);
        this.recordId = recordId;
    }



    @Override
    public void deliverResult(List<HistoryEntry> data) {
        if (isReset() && data != null) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            releaseResults(data);
        }
        // Cached even when the loader is not started, so a later onStartLoading can deliver it at
        // once.
        items = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.

            super.deliverResult(data);
        }

        if (data != null) {
            releaseResults(data);
        }
    }

    /**
     * Returns true when any of bits 128, 256, 512, 1024, 2048 or 4096 is set in the status mask;
     * e.g. 0x300 gives true and 0x04 gives false. Its result feeds hasEvents in loadInBackground.
     */
    boolean hasWarningFlags(long statusCursor)
    {

        boolean hasEvent = false;
        if((statusCursor & 128) == 128 || (statusCursor & 256) == 256 || (statusCursor & 512) == 512 || (statusCursor & 2048) == 2048 || (statusCursor & 1024) == 1024 || (statusCursor & 4096) == 4096)
            hasEvent = true;

        return hasEvent;

    }

    /**
     * Tests the same six bits as hasWarningFlags; its result feeds hasMovementData instead of
     * hasEvents.
     */
    boolean hasAlertFlags(long statusCursor)
    {

        boolean hasEvent = false;
        if((statusCursor & 128) == 128 || (statusCursor & 256) == 256 || (statusCursor & 512) == 512 || (statusCursor & 2048) == 2048 || (statusCursor & 1024) == 1024 || (statusCursor & 4096) == 4096)
            hasEvent = true;

        return hasEvent;

    }

    /**
     * Sends a GET to a geocoding URL and returns the formatted_address of the first entry in
     * "results" when the JSON "status" is "OK". Any status code other than 200 or 201, a malformed
     * URL, an I/O error or a JSON error (including a missing key or an empty results array) yields
     * the empty string. The timeout in milliseconds applies to both connecting and reading.
     */
    private String fetchAddress(String urlString, int timeout)
    {
        HttpURLConnection con = null;
        String result = "";

        try{
            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-length", "0");
            con.setUseCaches(false);
            con.setAllowUserInteraction(false);
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.connect();

            int statusCode = con.getResponseCode();

            // Non-success responses return early; the finally block still disconnects.
            if(statusCode != 200 && statusCode != 201)
                return result;

            // Buffer the result into a string
            BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined with newlines; JSON parsing ignores that whitespace.
            while ((line = rd.readLine()) != null) {
                sb.append(line + "\n");
            }
            rd.close();
            String responseString = sb.toString();

            if(responseString != null && responseString.length()> 0)
            {
                JSONObject root = new JSONObject(responseString);
                String status = root.getString("status");

                if(status.equals("OK")) {
                    JSONArray results = root.getJSONArray("results");

                    if (results != null) {
                        result = results.getJSONObject(0).getString("formatted_address");
                    }
                }
            }



        }catch(MalformedURLException ex){

        }catch(IOException ex){

        }catch(JSONException ex){

        }finally{
            // Runs on every path, including the early return and the caught exceptions.
            if(con != null){
                try{
                    con.disconnect();
                }catch(Exception ex){

                }
            }
        }


        return result;
    }

    @Override
    public List<HistoryEntry> loadInBackground() {


        Context ctx = getContext();
        WorkoutFormatter fmt = new WorkoutFormatter(ctx);

        DataManager mgr = new DataManager(ctx);

        // Summary for the record; its time, type and sentinel values (-1, -9999) decide which rows
        // follow.
        ExerciseSummary dayStats = mgr.queryKeyRecord(recordId);

        String timeStresholdString = "2017-4-28T00:00:00Z";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        long timeThreshold = -1;
        try{
            // Cutoff in epoch seconds, the same unit as getTime(), which is multiplied by 1000 for
            // Date below. If parsing fails the threshold stays -1, so any record time of -1 or
            // more counts as v5.
            timeThreshold = formatter.parse(timeStresholdString).getTime() / 1000;
        }catch(Exception ex){
            ex.printStackTrace();
        }

        boolean v5Record = false;
        // Records at or after the cutoff get the extra distance, stride, pace, min altitude,
        // cadence and measurement rows.
        if(dayStats.getTime() >= timeThreshold)
            v5Record = true;

        // Bitmask of the kinds of data the record holds; reused for the flags below and passed on
        // to the divider, weather and tag rows.
        long statusCursor = mgr.get1stRecordId(recordId);
        // Movement data means bit 0x04, 0x20 or 0x40, or any of the six higher flag bits; e.g. a
        // mask of 0x20 gives true. It gates the heart-rate active time row.
        boolean hasMovementData = (statusCursor & 0x04L) == 4 || (statusCursor & 0x20L) == 32 || (statusCursor & 0x40L ) == 64 || hasAlertFlags(statusCursor);
        boolean hasGpsData = TrackingSession.isLocationFlag(statusCursor);

        // Events mean bit 0x01 or 0x10 or the same higher flags; the flag is used only to show "0"
        // instead of a placeholder when steps are missing.
        boolean hasEvents = (statusCursor & 0x01) == 1 || (statusCursor & 0x10L ) == 16 || hasWarningFlags(statusCursor);

        String address = dayStats.getLocation();
        // Geocoding runs only when no address is stored yet, the network is connected and day
        // totals exist; a stored address skips the network call.
        if (address == null || address.length() <= 0) {
            ArrayList<WorkoutSummary> geoPlaceCursor = mgr.getDayTotals(recordId);
            if (CommonUtils.isNetworkConnected(ctx) && geoPlaceCursor != null && geoPlaceCursor.size() > 0) {
                for (int i = 0; i < geoPlaceCursor.size(); ++i) {
                    WorkoutSummary workout = geoPlaceCursor.get(i);
                    // Entries with duration -1 are skipped; the first remaining entry makes one
                    // lookup attempt, and the loop then breaks whether or not it succeeded.
                    if (workout.getDuration() == -1)
                        continue;
                    try {
                        // Key and host come from the app's manifest meta-data; if the bundle is
                        // missing, the exception is caught below and the loop ends with the
                        // address unchanged.
                        ApplicationInfo e = this.getContext().getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle aBundle = e.metaData;
                        String apiKey = (String) aBundle.get("google.geocode.API_KEY");

                        // Before Android N the default locale's toString is sent, e.g. "en_US";
                        // from N on, the first locale in the list is sent in the form "en-US".
                        String language = Locale.getDefault().toString();
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            LocaleList locales = LocaleList.getDefault();
                            Locale defLocale = locales.get(0);
                            language = String.format("%s-%s", defLocale.getLanguage(), defLocale.getCountry());
                        }

                        // The coordinates come from getAvgSpeed and getMaxSpeed. The value
                        // separator is written as '|' so that locales with a decimal comma can be
                        // repaired first. For example "48,123456|11,654321" becomes
                        // "48.123456|11.654321" and then "48.123456,11.654321".
                        // The geocoding host is a setting (manifest meta-data), pointed at this machine in runs.
                        String host = aBundle.getString("google.geocode.HOST");
                        String url = String.format("%s/maps/api/geocode/json?latlng=%.6f|%.6f&sensor=false&language=%s&key=%s", host, workout.getAvgSpeed(), workout.getMaxSpeed(), language, apiKey);
                        url = url.replace(",", ".");
                        url = url.replace("|", ",");

                        // Blocks the loader thread for up to 3000 ms to connect plus up to 3000 ms
                        // to read.
                        address = fetchAddress(url, 3000);

                        try {
                            // Whatever came back, including the empty string, is stored and saved;
                            // failures while saving are ignored, so the row list is still built.
                            dayStats.setLocation(address);
                            // field mask for the stored location
                            mgr.updateEntry(recordId, dayStats, 70368744177664L);
                        } catch (Exception eue) {
                        }
                        break;

                    } catch (Exception ex) {
                        // Any failure while building the request also stops further attempts.
                        break;
                    }
                }
            }
        }


        ActivityIconProvider actIcons = new ActivityIconProvider(ctx);

        List<HistoryRow> records = new ArrayList<HistoryRow>();

        // An empty type description falls back to the icon provider's name for the type; the title
        // row also carries the mode and the first-record id of the workout.
        String typeDescription = dayStats.getTypeDescription();

        // top icon, type and mode
        HistoryRow row = new HistoryRow(HistoryRow.TYPE_TITLE, 0, actIcons.getTypeIcon(dayStats.getType()), (typeDescription.isEmpty()? actIcons.getTypeName(dayStats.getType()): typeDescription), "", "", dayStats.getMode(), mgr.get1stRecordId(dayStats.getWorkoutId()));
        records.add(row);

        // start date and time
        Date dt = new Date(dayStats.getTime() * 1000L);
        String date = DeviceUtils.formatDateShort(getContext(), dt);
        String tf = "HH:mm:ss";
        // 12-hour locales use "hh:mm aa", which drops seconds; e.g. 14:05:09 shows as "02:05 PM"
        // in English instead of "14:05:09".
        if (!DateFormat.is24HourFormat(getContext())) {
            tf = "hh:mm aa";

        }
        SimpleDateFormat sdf = new SimpleDateFormat(tf);
        String time = sdf.format(dt);

        row = new HistoryRow(HistoryRow.TYPE_STAT, 1, R.mipmap.ic_access_time_gray_24dp, ctx.getString(R.string.history_grid_start_time), String.format("%s - %s", date, time), "");
        records.add(row);


        // steps
        String steps = "";
        // A step count of -1 means none recorded: it shows as "0" when the record has events,
        // otherwise as the provider's empty placeholder for stat 6.
        if (dayStats.getSteps() == -1)
            steps = (hasEvents) ? "0" : actIcons.getEmptyValue(6);
        else
            steps = String.format("%d", dayStats.getSteps());
        row = new HistoryRow(HistoryRow.TYPE_STAT, 6, actIcons.getColor(6), ctx.getString(R.string.history_grid_steps), steps, actIcons.getHint(6));
        records.add(row);

        // distance (if valid)
        if (v5Record) {
            // Accuracy -1 means absent, and the row also needs a positive accuracy and distance.
            // E.g. accuracy 9850 and device distance 5000 show 98.5% with 5.00 in km, or that
            // distance converted to miles.
            if (dayStats.getDistanceAccuracy() != -1) {
                double dist = dayStats.getDeviceDistance() / 1000.;
                if (dayStats.getDistanceAccuracy() > 0 && dist > 0) {
                    row = new HistoryRow(HistoryRow.TYPE_STAT, 17, actIcons.getColor(17), ctx.getString(R.string.history_grid_distance), String.format("%.1f%% (%.2f %s)", dayStats.getDistanceAccuracy() / 100f, (!actIcons.useMetric() ? DeviceUtils.kmToMiles(dist) : dist), ctx.getString((actIcons.useMetric() ? R.string.history_grid_distance_unit_km : R.string.history_grid_distance_unit_miles))), "");
                    records.add(row);
                }
            }

            // stride length (if valid)
            {
                // Stride is converted from centimetres to inches for non-metric display; -1 or any
                // non-positive value hides the row.
                float stride = dayStats.getStrideLength();
                if (stride != -1 && stride > 0) {
                    if (!actIcons.useMetric())
                        stride = DeviceUtils.cmToInches(stride);

                    row = new HistoryRow(HistoryRow.TYPE_STAT, 20, actIcons.getColor(20), ctx.getString(R.string.history_grid_stride_length), String.format(actIcons.getFormat(20), stride), actIcons.getHint(20));
                    records.add(row);
                }
            }
        }

        // estimated calories
        Long calories = (dayStats).getCalories() / 1000;
        // getCalories() is divided by 1000 with long division before formatting, e.g. 452800 shows
        // as 452.
        String caloriesValue = String.format(actIcons.getFormat(7), calories);
        row = new HistoryRow(HistoryRow.TYPE_STAT, 7, actIcons.getColor(7), ctx.getString(R.string.history_grid_estimated_calories), caloriesValue, actIcons.getHint(7));
        records.add(row);

        // fat burn
        calories = (dayStats).getCalories() / 1000 / 9;
        // The fat value divides that figure again by 9, truncating: 452800 gives 452 and then 50.
        String fatValue = String.format(actIcons.getFormat(8), calories);
        row = new HistoryRow(HistoryRow.TYPE_STAT, 8, actIcons.getColor(8), ctx.getString(R.string.history_grid_calcium), fatValue, actIcons.getHint(8));
        records.add(row);

        // hr zone
        if(hasMovementData) {
            // A stored max heart rate of -1 or 0 is replaced by CalorieCalculator.computeIndex
            // from age and sex, with sex code 1 treated as female.
            int age = dayStats.getAge();
            boolean isFemale = dayStats.getSex() == 1;
            int heartMax = dayStats.getUserMaxHeartRate();
            if (heartMax == -1 || heartMax == 0)
                heartMax = CalorieCalculator.computeIndex(age, isFemale);

            // time spent in HR zones from index 3 up
            ArrayList<Integer> hrZones = CalorieCalculator.loadHrZoneTimes(mgr, recordId, heartMax);
            // Sums the entries from index 3 onward; e.g. zone times [10, 20, 30, 40, 50] give 90,
            // which is passed to formatHms.
            int hrActiveTime = 0;
            for (int hrz = 3; hrz < hrZones.size(); hrz++)
                hrActiveTime += hrZones.get(hrz);


            // active time
            String activeTime = ctx.getString(R.string.history_grid_hr_zone_active_time);

            HistoryRow activeRow = new HistoryRow(HistoryRow.TYPE_STAT, 15, actIcons.getColor(15), activeTime, String.format(actIcons.getFormat(15), fmt.formatHms(hrActiveTime)), actIcons.getHint(15));

            // The row is always built but added only when the record's max heart rate is not -1.
            long maxHr = dayStats.getMaxHeartRate();
            if(maxHr != - 1)
                records.add(activeRow);
        }

        // average speed
        String activityMinSpeed = "";
        // The stored speed is divided by 1000 and converted to miles when not metric; -1 shows the
        // placeholder.
        if ((dayStats).getAvgMovingSpeed() == -1)
            activityMinSpeed = actIcons.getEmptyValue(3);
        else
            activityMinSpeed = String.format(actIcons.getFormat(3), actIcons.useMetric() ? (dayStats).getAvgMovingSpeed() / 1000f : DeviceUtils.kmToMilesFloat((dayStats).getAvgMovingSpeed() / 1000f));
        row = new HistoryRow(HistoryRow.TYPE_STAT, 3, actIcons.getColor(3), ctx.getString(R.string.history_grid_avg_speed), activityMinSpeed, actIcons.getHint(3));
        records.add(row);

        // max speed
        String activityTopSpeed = "";
        // Same -1 sentinel and division by 1000 as the average speed.
        if ((dayStats).getMaxSpeed() == -1)
            activityTopSpeed = actIcons.getEmptyValue(4);
        else
            activityTopSpeed = String.format(actIcons.getFormat(4), actIcons.useMetric() ? (dayStats).getMaxSpeed() / 1000f : DeviceUtils.kmToMilesFloat((dayStats).getMaxSpeed() / 1000f));
        row = new HistoryRow(HistoryRow.TYPE_STAT, 4, actIcons.getColor(4), ctx.getString(R.string.history_grid_max_speed), activityTopSpeed, actIcons.getHint(4));
        records.add(row);

        // fastest pace
        if(v5Record) {
            String maxPace = "";
            // The value shown is the minimum pace, but the row is added only when the average pace
            // is not -1.
            if ((dayStats).getMinPace() == -1)
                maxPace = actIcons.getEmptyValue(19);
            else
                maxPace = fmt.formatPace((dayStats).getMinPace());

            row = new HistoryRow(HistoryRow.TYPE_STAT, 19, actIcons.getColor(19), ctx.getString(R.string.history_grid_fastest_dir), maxPace, actIcons.getHint(19));
            if(dayStats.getAvgPace() != -1)
                records.add(row);
        }

        // gps data
        if(hasGpsData){

            // max altitude
            String maxAlt = "";
            // -9999 marks a missing altitude; other values are metres, converted to feet when not
            // metric.
            if((dayStats).getMaxAltitude() == -9999)
                maxAlt = actIcons.getEmptyValue(11);
            else
                maxAlt = String.format(actIcons.getFormat(11), (actIcons.useMetric()? (dayStats).getMaxAltitude() : DeviceUtils.metersToFeet((dayStats).getMaxAltitude())));
            row = new HistoryRow(HistoryRow.TYPE_STAT, 11, actIcons.getColor(11), ctx.getString(R.string.history_grid_max_altitude), maxAlt, actIcons.getHint(11));
            records.add(row);

            // min altitude (for v5 records)
            if(v5Record) {
                String minAlt = "";
                if ((dayStats).getMinAltitude() == -9999)
                    minAlt = actIcons.getEmptyValue(18);
                else
                    minAlt = String.format(actIcons.getFormat(18), (actIcons.useMetric() ? (dayStats).getMinAltitude() : DeviceUtils.metersToFeet((dayStats).getMinAltitude())));
                row = new HistoryRow(HistoryRow.TYPE_STAT, 18, actIcons.getColor(18), ctx.getString(R.string.history_grid_min_altitude), minAlt, actIcons.getHint(18));
                records.add(row);
            }


            // accumulated rise
            String accRise = String.format(actIcons.getFormat(12), actIcons.useMetric()? (dayStats).getRiseHeight() : DeviceUtils.metersToFeet((dayStats).getRiseHeight()));
            // Rise and drop have no missing-value check and are always shown when GPS data exists.
            row = new HistoryRow(HistoryRow.TYPE_STAT, 12, actIcons.getColor(12), ctx.getString(R.string.history_grid_acc_rise), accRise, actIcons.getHint(12));
            records.add(row);

            // accumulated drop
            String accDrop = String.format(actIcons.getFormat(13), actIcons.useMetric()? (dayStats).getDropHeight() : DeviceUtils.metersToFeet((dayStats).getDropHeight()));
            row = new HistoryRow(HistoryRow.TYPE_STAT, 13, actIcons.getColor(13), ctx.getString(R.string.history_grid_acc_drop), accDrop, actIcons.getHint(13));
            records.add(row);
        }


        // avg cadence (V5 records only)
        if (v5Record){
            // Cadence rows need a positive value; both -1 and 0 hide them.
            if ((dayStats).getAvgCadence() != -1 && (dayStats).getAvgCadence() > 0) {
                String avgCadence = String.format(actIcons.getFormat(21), (dayStats).getAvgCadence());
                row = new HistoryRow(HistoryRow.TYPE_STAT, 21, actIcons.getColor(21), ctx.getString(R.string.history_grid_avg_cadence), avgCadence, actIcons.getHint(21));
                records.add(row);
            }
            if ((dayStats).getMaxCadence() != -1 && (dayStats).getMaxCadence() > 0) {
                String topCadence = String.format(actIcons.getFormat(22), (dayStats).getMaxCadence());
                row = new HistoryRow(HistoryRow.TYPE_STAT, 22, actIcons.getColor(22), ctx.getString(R.string.history_grid_max_cadence), topCadence, actIcons.getHint(22));
                records.add(row);
            }


            //measurement
            ArrayList<ChartStats> chartRecords = mgr.getRecordsByTime(recordId);
            // The measurement count is the number of chart points for the record; a null or empty
            // list adds no row.
            if (chartRecords != null) {
                if(chartRecords.size() > 0) {
                    String measPoints = String.format(actIcons.getFormat(23), chartRecords.size());
                    row = new HistoryRow(HistoryRow.TYPE_STAT, 23, actIcons.getColor(23), ctx.getString(R.string.history_grid_num_measurements), measPoints, actIcons.getHint(23));
                    records.add(row);
                }
            }
        }


        // divider
        row = new HistoryRow(HistoryRow.TYPE_DIVIDER, 16, actIcons.getColor(16), ctx.getString(R.string.history_grid_header), statusCursor);
        // The divider carries the full status mask for its own display.
        records.add(row);

        // map location
        if(address != null && address.length() > 0){

            // A note row appears only when an address was stored or fetched as a non-empty string.
            row = new HistoryRow(HistoryRow.TYPE_NOTE, 14, actIcons.getColor(14), address, "", "");
            records.add(row);
        }

        // weather
        row = new HistoryRow(HistoryRow.TYPE_WEATHER, 24, actIcons.getWeatherIcon(dayStats.getWeather()), ctx.getString(actIcons.getWeatherName(dayStats.getWeather())), "", "", dayStats.getMode(), statusCursor);
        records.add(row);

        // tags
        TrainingPlan.TrainingItem statsRecord = mgr.getDayStatsRecord(dayStats.getTime());
        // The tag lookup is keyed by the record's start time; without a training item no tag row
        // appears, and a null or empty comment shows the "none" string.
        if(statsRecord != null) {
            String tag = (statsRecord).trainingComment;
            if (tag == null)
                tag = "";
            row = new HistoryRow(HistoryRow.TYPE_TAG, 25, actIcons.getColor(25), (tag.length() > 0? tag: ctx.getString(R.string.history_grid_tags_value_none)), "", "", dayStats.getMode(), statusCursor);
            records.add(row);
        }

        // show only metrics valid for activity: stride length and cadence rows
        // are kept only for activity types 0, 1 and 5
        int statTypes[][] = {{20, 3}, {21, 3}, {22, 3}};
        // Each statTypes entry pairs a row typeId with how many leading statMatrix values to
        // compare. E.g. for activity type 2, a row with typeId 21 finds no match and is removed.
        int statMatrix[][] = {{0, 1, 5}, {0, 1, 5}, {0, 1, 5}};
        for(int m = 0; m < records.size(); m++) {
            row = records.get(m);
            for(int a = 0; a < statTypes.length; a++) {
                if (row.typeId == statTypes[a][0]) {
                    boolean foundNote = false;
                    int actType = dayStats.getType();
                    for (int msize = 0; msize < statTypes[a][1]; msize++) {
                        if (actType == statMatrix[a][msize]) {
                            foundNote = true;
                            break;
                        }
                    }
                    if (foundNote == false) {
                        records.remove(m);
                        // Steps back after a removal so that the row shifted into index m is
                        // checked too.
                        --m;
                    }
                    // Each row matches at most one statTypes entry, so the search stops at the
                    // first match.
                    break;
                }
            }
        }

        // convert workout data to mutable list
        List<HistoryEntry> workoutEntries = new ArrayList<HistoryEntry>(records.size());
        // Each entry wraps its row together with a reference back to this loader.
        for(int i = 0; i < records.size(); i++)
            workoutEntries.add(new HistoryEntry(this, records.get(i)));

        return workoutEntries;
    }

    @Override
    public void onCanceled(List<HistoryEntry> data) {
        super.onCanceled(data);

        // The load has been canceled, so we should release the resources
        // associated with 'data'.
        releaseResults(data);
    }


    /**
     * No-op hook; every release path in this loader goes through it.
     */
    protected void releaseResults(List<HistoryEntry> data) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }


    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        super.onReset();
        // Cancels any load still running once the loader is reset.
        onStopLoading();

        // At this point we can release the resources associated with 'items'
        // if needed.
        if (items != null) {
            releaseResults(items);
            items = null;
        }

    }


    @Override
    protected void onStartLoading() {
        if (items != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(items);
        }

        // Reloads when the content-changed flag is set or nothing is cached; a cached result with
        // no change is only delivered again.
        if (takeContentChanged() || items == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

}
