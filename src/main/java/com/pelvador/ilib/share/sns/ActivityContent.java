/*
 * Describes a finished sports activity to share on a social network: its type, start and end
 * times, text fields, a summary of totals and a list of timestamped track points. The builder
 * stores each value under an "sns:" key, and the getters read it back by the same key. Most
 * getters fall back to a default when the key is absent. Track points can be turned into Android
 * Location objects, with optional values carried in the extras bundle.
 */
package com.pelvador.ilib.share.sns;

import android.location.Location;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Social network service activity share content.
 */
public class ActivityContent extends ShareContent {

	/**
	 * setType stores the value under "sns:action" and getType reads it back, null when unset.
	 */
	public enum ActivityType {
		RUNS, WALKS, BIKES, HIKING, ICE_SKATING, INLINE_SKATING, KAYAKING, TRAINING, YOGA
	}

	public static class ActivitySummary {

        public int duration;
        public float distance;
        public int calories;
        public float speed;
        public float pace;

        public boolean isValid() {
        	// A summary is valid only with a positive duration. Distance, calories, speed and pace
        	// may be zero, but any negative value fails. For example, duration 0 with distance 5.0
        	// is invalid.
        	return duration > 0 && distance >= 0.0f && calories >= 0 && speed >= 0 && pace >= 0;
        }

		@Override
		public String toString() {
			return "{" + "duration=" + duration + ", distance=" + distance + ", calories=" + calories
				+ ", speed=" + speed + ", pace=" + pace + "}";
		}
    }

    public static class Coordinates {

		public float latitude;
        public float longitude;

        public float altitude;

        public Coordinates(float latitude, float longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            // NaN marks a missing altitude, which hasAltitude tests for. populateLocation sets
            // altitude only when a caller assigned one after construction.
            this.altitude = Float.NaN;
        }

        public boolean hasAltitude() {
            return !Float.isNaN(altitude);
        }

        public boolean hasLatLng() {
        	// False when either coordinate is NaN.
        	return !(Float.isNaN(latitude) || Float.isNaN(longitude));
        }

        @Override
        public String toString() {
            // Locale.US keeps the decimal separator a dot on every device. A missing altitude
            // prints as NaN.
            return String.format(Locale.US, "{latitude=%f, longitude=%f, altitude=%f}", latitude, longitude, altitude);
        }
    }

    public static class TrackPoint {

        public long timestamp;

        public float distance;

        /**
         * The value -1 marks steps, speed, pace, calories, heart rate and accuracy as unknown.
         * populateLocation skips each of these while it stays negative.
         */
        public int steps = -1;

        public float speed = -1;

        public float pace = -1;

        public int calories = -1;

        public int heartRate = -1;

        public float accuracy = -1;

        /**
         * Null when the point was built from a timestamp alone; populateLocation then leaves
         * latitude and longitude untouched.
         */
        public Coordinates location;


        public TrackPoint(long timestamp) {
            this.timestamp = timestamp;
        }

        public TrackPoint(long timestamp, float latitude, float longitude) {
            this.timestamp = timestamp;
            location = new Coordinates(latitude, longitude);
        }

        /** Fills the given location (or a new one) with this point; negative values are left out. */
        public Location populateLocation(Location raw) {
            Bundle extras;
            if (raw == null) {
                extras = new Bundle();
                raw = new Location("QbSDK");
            } else {
                // A reused Location keeps its own extras Bundle but has it emptied, and the
                // Location is reset, so nothing from an earlier point survives. A Location without
                // extras gets a new Bundle.
                extras = raw.getExtras() == null ? new Bundle() : raw.getExtras();
                extras.clear();
                raw.reset();
            }
            raw.setTime(timestamp);
            if (location != null) {
                raw.setLatitude(location.latitude);
                raw.setLongitude(location.longitude);
                if (location.hasAltitude()) {
                    raw.setAltitude(location.altitude);
                }
            }
            if (speed >= 0) {
                raw.setSpeed(speed);
            }
            // Distance is always written, unlike the optional fields that follow.
            extras.putFloat("distance", distance);
            if (steps >= 0) {
                extras.putInt("steps", steps);
            }
            if (pace >= 0) {
                extras.putFloat("pace", pace);
            }
            if (calories >= 0) {
                extras.putInt("calories", calories);
            }
            // Heart rate needs a strictly positive value, so 0 also counts as missing. Steps, pace
            // and calories accept 0.
            if (heartRate > 0) {
                extras.putInt("heartRate", heartRate);
            }
            // Set after all extras are filled, so the Location carries every value written above.
            raw.setExtras(extras);
            return raw;
        }

        @Override
        public String toString() {
            return "{" + "timestamp=" + timestamp + ", distance=" + distance + ", steps=" + steps + ", speed=" + speed
                    + ", pace=" + pace + ", calories=" + calories + ", heartRate=" + heartRate + ", location=" + location
                    + '}';
        }
    }

    public static class SnsShareContentBuilder extends ContentBuilder {

        public SnsShareContentBuilder() {
            // Each new builder starts with metric units; isMetricUnit also defaults to true when
            // the key is absent.
            setMetricUnit(true);
        }

        @Override
        public ActivityContent build() {
            return new ActivityContent(this);
        }

        public SnsShareContentBuilder setDescription(String description) {
            putParam("sns:description", description);
            return this;
        }

        public SnsShareContentBuilder setMetricUnit(boolean metricUnit) {
            putParam("sns:metricunit", metricUnit);
            return this;
        }

        public SnsShareContentBuilder setEndTime(long endTime) {
            putParam("sns:endt_ime", endTime);
            return this;
        }

        public SnsShareContentBuilder setUrl(String url) {
            putParam("sns:url", url);
            return this;
        }

        public SnsShareContentBuilder setMessage(String message) {
            putParam("sns:message", message);
            return this;
        }

        public SnsShareContentBuilder setType(ActivityType actionType) {
            putParam("sns:action", actionType);
            return this;
        }

        public SnsShareContentBuilder setStartTime(long startTime) {
            putParam("sns:start_time", startTime);
            return this;
        }

        public SnsShareContentBuilder setSummary(ActivitySummary summary) {
            putParam("sns:summary", summary);
            return this;
        }

        public SnsShareContentBuilder setTitle(String title) {
            putParam("sns:title", title);
            return this;
        }

        public SnsShareContentBuilder setTrackPoints(List<TrackPoint> trackPoints) {
            // setTrackPoints and setDataPoints store the same "sns:datapoints" key.
            return setDataPoints(trackPoints);
        }

        public SnsShareContentBuilder setMetric(boolean metric) {
            return setMetricUnit(metric);
        }

        public SnsShareContentBuilder setDataPoints(List<TrackPoint> dataPoints) {
            // A null list is ignored, so a list set earlier is kept rather than cleared. The list
            // goes straight into params instead of through putParam.
            if (dataPoints != null) {
                params.put("sns:datapoints", dataPoints);
            }
            return this;
        }
    }

    ActivityContent(SnsShareContentBuilder builder) {
        super(builder);
    }

    public String getDescription() {
        return getParam("sns:description", "");
    }

    public long getEndTime() {
        return getParam("sns:endt_ime", 0L);
    }

    public String getImageUrl() {
        return getParam("sns:image_url", "");
    }

    public String getUrl() {
        return getParam("sns:url", "");
    }

    public String getMessage() {
        return getParam("sns:message", "");
    }

    public List<String> getPeople() {
        // Returns null when "sns:people" is absent; the cast is unchecked.
        return (List<String>) params.get("sns:people");
    }

    public ActivityType getType() {
        return getParam("sns:action", null);
    }

    public long getStartTime() {
        return getParam("sns:start_time", 0L);
    }

    public ActivitySummary getSummary() {
        // Unlike the text and time getters, this gives null rather than a default when no summary
        // was set.
        return (ActivitySummary) params.get("sns:summary");
    }

    public String getTitle() {
        return getParam("sns:title", "");
    }

    public List<TrackPoint> getDataPoints() {
        return (List<TrackPoint>) params.get("sns:datapoints");
    }

    public boolean isMetricUnit() {
        return getParam("sns:metricunit", true);
    }

    @Override
    public String toString() {
        List<String> friends = getPeople();
        List<TrackPoint> points = getDataPoints();
        // Prints the people list in full but only the number of track points, 0 when none were
        // set.
        return "{" + "type=" + getType() + ", start=" + getStartTime() + ", end=" + getEndTime() +
                ", title=" + getTitle() + ", description=" + getDescription() +
                ", message=" + getMessage() + ", metricUnit=" + isMetricUnit() +
                ", summary=" + getSummary() + ", image=" + getImageUrl() +
                ", friends=" + (friends != null ? Arrays.toString(friends.toArray()) : null) +
                ", points=" + (points != null ? points.size() : 0) + "}";
    }
}
