/*
 * Describes one workout chart through two choices, a data type and a split type, and derives every
 * other chart property from them. toChartType joins the pair into a ChartType, and getXType,
 * getYType, getChartStyle, getLossMode, getChartCode, isScaled and getScaleFactors each switch on
 * that ChartType. formatValue and formatYValue turn raw axis values into text-and-unit labels,
 * picking unit and decimals from the visible span and the inherited useImperial flag. Both setters
 * refresh the cached title. Only the split type, elapsed value, data type and scale factor travel
 * through a Parcel.
 */
package com.pelvador.ilife.ui.chart;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import app.log.Logger;
import com.pelvador.ilib.storage.WorkoutEntry;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.inspect.InspectUtils;

import java.util.List;

/**
 * String.format below runs with the device's default locale, so decimal separators in axis labels
 * follow that locale.
 */
@SuppressLint({"DefaultLocale"})
public class ChartAttr extends InspectUtils implements Parcelable {
    private static final ChartType defaultChartType = ChartType.SPEED_VS_DISTANCE;
    private static final String logTag = ChartAttr.class.getSimpleName();
    // Rebuilds an instance through the private Parcel constructor, which reads fields in the same
    // order writeToParcel writes them.
    public static final Creator<ChartAttr> CREATOR = new Creator<ChartAttr>() {
        @Override
        public ChartAttr createFromParcel(Parcel source) {
            return new ChartAttr(source);
        }

        @Override
        public ChartAttr[] newArray(int size) {
            return new ChartAttr[size];
        }
    };
    // These fields are static, so every ChartAttr instance shares one copy rather than holding its
    // own.
    static double maxValue;
    static long lastTimeMillis = 0;
    static boolean showGrid;
    static boolean initialized;
    static boolean showLegend = false;
    // levelColors and levelValues both hold five entries, so an index valid for one is valid for
    // the other.
    static final int[] levelColors = {Color.argb(255, 231, 117, 99), Color.argb(255, 239, 195, 107),
            Color.argb(255, 173, 203, 115), Color.argb(255, 173, 203, 214), Color.argb(255, 206, 203, 206)};
    static final double[] levelValues = {1.0, 2.0, 3.0, 4.0, 5.0};
    // Time axis tick steps, in seconds
    static final double[] timeTickSteps = {1.0, 2.0, 5.0, 10.0, 20.0, 30.0, 60.0, 120.0, 300.0, 600.0, 900.0,
            1200.0, 1800.0, 3600.0, 7200.0, 18000.0, 36000.0, 72000.0, 86400.0, 172800.0, 432000.0, 864000.0,
            1.728E06, 2.592E06};
    // Holds seven colours, two more than levelColors.
    static final int[] zoneColors = {Color.argb(255, 255, 255, 255), Color.argb(255, 206, 203, 206),
            Color.argb(255, 173, 203, 214), Color.argb(255, 173, 203, 115), Color.argb(255, 239, 195, 107),
            Color.argb(255, 231, 117, 99), Color.argb(255, 220, 85, 68)};
    protected boolean drawMode;
    double scaleFactor;
    protected int selectedIndex = 0;
    private DataType2 dataType;
    protected BaseCanvasView.Range range;
    long elapsedValue;
    protected boolean hasData;
    List<WorkoutEntry> dataPoints;
    protected int lineWidth;
    private long markerTime = -1;
    private SplitType splitType;
    String title;

    public enum ChartStyle {
        POLY_LINE,
        HBAR,
        VBAR,
        VPOLY_BAR,
        VPOLY_BAR2
    }

    enum ChartType {
        HRM_VS_TIME,
        PACE_VS_TIME,
        SPEED_VS_TIME,
        ALT_VS_TIME,
        RUN_CADENCE_VS_TIME,
        CYCLING_CADENCE_VS_TIME,
        JUMP_ALT_VS_TIME,
        HRM_VS_DISTANCE,
        PACE_VS_DISTANCE,
        SPEED_VS_DISTANCE,
        ALT_VS_DISTANCE,
        RUN_CADENCE_VS_DISTANCE,
        CYCLING_CADENCE_VS_DISTANCE,
        JUMP_ALT_VS_DISTANCE,
        HRM_ZONE,
        INVALID
    }

    public enum DataType2 {
        SPEED,
        PACE,
        HEART_RATE,
        ALTITUDE,
        INVALID
    }

    enum LossMode {
        CONNECT_LOSS_DATA,
        CONNECT_LOSS_DATA_TO_INFINITE,
        DROP_TO_ZERO,
        KEEP_LOSS
    }

    public enum SplitType {
        DISTANCE,
        TIME
    }

    enum XType {
        TIME,
        DISTANCE,
        ZONE
    }

    enum YType {
        SPEED,
        ALTITUDE,
        PACE,
        HRM,
        PERCENTAGE,
        RUN_CADENCE,
        JUMP_ALT,
        CYCLING_CADENCE
    }

    enum ColorRole {
        FIRST,
        SECOND,
        RAINBOW,
        BACKGROUND
    }

    static class LabelInfo {
        int index;
        int value;
        String label;
        String unit;
    }

    // A chart point keeps exact coordinates in xValue and yValue and mirrors truncated long copies
    // into the inherited WorkoutEntry x and y, so code reading either view sees the same point.
    public static class ChartPoint extends WorkoutEntry {
        public double xValue;
        public Double yValue;
        boolean xFlag;
        boolean yFlag;

        public ChartPoint(double x, Double y) {
            setXValue(x);
            setYValue(y);
        }

        /**
         * Copies the flags by hand because the constructor only takes the two coordinates.
         */
        @Override
        protected ChartPoint clone() {
            ChartPoint point = new ChartPoint(xValue, yValue);
            point.xFlag = xFlag;
            point.yFlag = yFlag;
            return point;
        }

        /**
         * The long copy truncates toward zero, for example 12.7 is stored as 12.
         */
        void setXValue(double value) {
            xValue = value;
            setX((long) value);
        }

        /**
         * yValue keeps the exact, possibly null value, while the inherited y gets a truncated
         * long, for example 72.9 becomes 72.
         */
        void setYValue(Double value) {
            yValue = value;
            // -10000 marks a missing value
            setY(value != null ? (long) value.doubleValue() : -10000L);
        }
    }

    // Leaves dataType and splitType null, so getChartType yields INVALID until both setters have
    // run.
    ChartAttr() {
    }

    // Must read in the exact order writeToParcel writes: split type, elapsed value, data type,
    // scale factor. Title, range, data points and the other fields are not restored here.
    private ChartAttr(Parcel source) {
        this.splitType = (SplitType) source.readSerializable();
        this.elapsedValue = source.readLong();
        this.dataType = (DataType2) source.readSerializable();
        this.scaleFactor = source.readDouble();
    }

    // Only the eight speed, pace, heart-rate and altitude line charts and HRM_ZONE get a code.
    // Cadence, jump-altitude and INVALID types fall to the default and return null.
    static Integer toChartCode(ChartType cType) {
        switch (cType) {
            case PACE_VS_DISTANCE:
                return Integer.valueOf(1201);
            case SPEED_VS_DISTANCE:
                return Integer.valueOf(1200);
            case HRM_VS_DISTANCE:
                return Integer.valueOf(1203);
            case ALT_VS_DISTANCE:
                return Integer.valueOf(1202);
            case PACE_VS_TIME:
                return Integer.valueOf(1101);
            case SPEED_VS_TIME:
                return Integer.valueOf(1100);
            case HRM_VS_TIME:
                return Integer.valueOf(1103);
            case ALT_VS_TIME:
                return Integer.valueOf(1102);
            case HRM_ZONE:
                return Integer.valueOf(0);
            default:
                return null;
        }
    }

    // Altitude and heart-rate charts report false. Every other type, INVALID included, reports
    // true.
    static boolean isScaledType(ChartType cType) {
        switch (cType) {
            case ALT_VS_DISTANCE:
            case ALT_VS_TIME:
            case HRM_VS_DISTANCE:
            case HRM_VS_TIME:
                return false;
            default:
                return true;
        }
    }

    // Line charts map to POLY_LINE, cadence and jump-altitude charts to VPOLY_BAR, the zone chart
    // to VBAR, and INVALID to null.
    static ChartStyle getChartStyle(ChartType cType) {
        switch (cType) {
            case PACE_VS_DISTANCE:
            case SPEED_VS_DISTANCE:
            case HRM_VS_DISTANCE:
            case ALT_VS_DISTANCE:
            case PACE_VS_TIME:
            case SPEED_VS_TIME:
            case HRM_VS_TIME:
            case ALT_VS_TIME:
                return ChartStyle.POLY_LINE;
            case RUN_CADENCE_VS_TIME:
            case CYCLING_CADENCE_VS_TIME:
            case JUMP_ALT_VS_TIME:
            case RUN_CADENCE_VS_DISTANCE:
            case CYCLING_CADENCE_VS_DISTANCE:
            case JUMP_ALT_VS_DISTANCE:
                return ChartStyle.VPOLY_BAR;
            case HRM_ZONE:
                return ChartStyle.VBAR;
            default:
                return null;
        }
    }

    // Returns INVALID while either the split type or the data type is still null.
    ChartType getChartType() {
        Logger.log(logTag, "qmr, chartType:mDataType=" + this.dataType + ",mSplitType=" + this.splitType);
        return toChartType(this.splitType, this.dataType);
    }

    // Returns an empty string when there is no context or no data type, and INVALID also ends in
    // an empty string because ptr stays 0.
    String getTitle() {
        int ptr = 0;
        if (context == null) {
            return "";
        }
        DataType2 dataType2 = getDataType();
        Logger.log(logTag, "qmr bug#69396, getTitle:type=" + dataType2);
        if (dataType2 == null) {
            return "";
        }
        switch (dataType2) {
            case SPEED:
                ptr = R.string.chart_label_speed;
                break;
            case PACE:
                ptr = R.string.chart_label_pace;
                break;
            case HEART_RATE:
                ptr = R.string.chart_label_heart_rate;
                break;
            case ALTITUDE:
                ptr = R.string.chart_label_alt;
                break;
        }
        return ptr != 0 ? context.getString(ptr) : "";
    }

    DataType2 getDataType() {
        return this.dataType;
    }

    // The data type picks the outer branch and the split type the inner one. For example,
    // HEART_RATE with TIME gives HRM_VS_TIME. Cadence, jump and zone chart types are never
    // produced here.
    static ChartType toChartType(SplitType splitType2, DataType2 dataType2) {
        if (dataType2 == null || splitType2 == null) {
            return ChartType.INVALID;
        }
        switch (dataType2) {
            case ALTITUDE:
                switch (splitType2) {
                    case DISTANCE:
                        return ChartType.ALT_VS_DISTANCE;
                    case TIME:
                        return ChartType.ALT_VS_TIME;
                    default:
                        return null;
                }
            case HEART_RATE:
                switch (splitType2) {
                    case DISTANCE:
                        return ChartType.HRM_VS_DISTANCE;
                    case TIME:
                        return ChartType.HRM_VS_TIME;
                    default:
                        return null;
                }
            case PACE:
                switch (splitType2) {
                    case DISTANCE:
                        return ChartType.PACE_VS_DISTANCE;
                    case TIME:
                        return ChartType.PACE_VS_TIME;
                    default:
                        return null;
                }
            case SPEED:
                switch (splitType2) {
                    case DISTANCE:
                        return ChartType.SPEED_VS_DISTANCE;
                    case TIME:
                        return ChartType.SPEED_VS_TIME;
                    default:
                        return null;
                }
            case INVALID:
                return ChartType.INVALID;
            default:
                return null;
        }
    }

    // Returns 0 when the data type is null or INVALID.
    int getDataColor() {
        DataType2 dataType2 = getDataType();
        if (dataType2 == null) {
            return 0;
        }
        switch (dataType2) {
            case SPEED:
                return -12995254;
            case PACE:
                return -16736812;
            case HEART_RATE:
                return -1422145;
            case ALTITUDE:
                return -30208;
            default:
                return 0;
        }
    }

    static String getLabel(int id) {
        return InspectUtils.getResString(id);
    }

    /** The pace axis' unit: minutes a kilometre or a mile. */
    static String getMetricUnit() {
        if (context == null) {
            return "";
        }
        String string = useImperial.booleanValue() ? context.getString(R.string.pace_minmile_unit) : context.getString(R.string.pace_minkm_unit);
        return string;
    }

    // Splits a count into two-digit quotient and remainder by 60, for example 125 becomes "02:05".
    static String formatMinutes(long value) {
        return String.format("%02d:%02d", new Object[]{Long.valueOf(value / 60), Long.valueOf(value % 60)});
    }

    // Joins the given unit string and the hour text with a slash, so the km resource gives a
    // per-hour speed unit.
    static String formatUnitPair(int id) {
        return String.format("%s/%s", new Object[]{context.getString(id), context.getString(R.string.text_hour)});
    }

    // The time axis' unit: formatDuration writes its figures in minutes, as hours:minutes from an
    // hour on.
    static String getTimeUnit(double span) {
        return context == null ? "" : context.getString(R.string.text_min);
    }

    // Shows hours and minutes once the duration reaches an hour, otherwise minutes only. For
    // example, 3725 gives "1:02" and 125 gives "02".
    static String formatDuration(long duration, double span) {
        long hours = duration / 3600;
        long mins = (duration / 60) % 60;
        long secs = duration % 60;
        if (hours > 0) {
            return String.format("%d:%02d", new Object[]{Long.valueOf(hours), Long.valueOf(mins)});
        }
        return String.format("%02d", new Object[]{Long.valueOf(mins)});
    }

    // An INVALID or null chart type falls to the default and yields null, which formatValue
    // reports as "not set".
    XType getXType() {
        ChartType cType = getChartType();
        Logger.log(logTag, "qmr, get_xType:cType=" + cType);
        switch (cType) {
            case PACE_VS_TIME:
            case SPEED_VS_TIME:
            case HRM_VS_TIME:
            case ALT_VS_TIME:
            case RUN_CADENCE_VS_TIME:
            case CYCLING_CADENCE_VS_TIME:
            case JUMP_ALT_VS_TIME:
                return XType.TIME;
            case HRM_VS_DISTANCE:
            case PACE_VS_DISTANCE:
            case ALT_VS_DISTANCE:
            case SPEED_VS_DISTANCE:
            case RUN_CADENCE_VS_DISTANCE:
            case CYCLING_CADENCE_VS_DISTANCE:
            case JUMP_ALT_VS_DISTANCE:
                return XType.DISTANCE;
            case HRM_ZONE:
                return XType.ZONE;
            default:
                return null;
        }
    }

    // Chooses decimals from span, the visible axis range: the wider the span, the fewer decimals.
    // Imperial distances are divided by 5280 when labelled in miles.
    TextLabel formatValue(long value, double span) {
        long miles;
        String strValue;
        String strUnit;
        XType xType = getXType();
        if (xType == null) {
            TextLabel label = new TextLabel();
            label.unit = null;
            label.text = "not set";
            return label;
        }
        switch (xType) {
            case TIME:
                strValue = formatDuration(value, span);
                strUnit = getTimeUnit(span);
                break;
            case DISTANCE:
                if (useImperial.booleanValue()) {
                    // A span of exactly 7920 skips the whole-mile branch and takes the one-decimal
                    // branch, so value 7920 there reads "1.5". A span of 10560 with value 10560
                    // reads "2".
                    if (span >= 5280.0d && span != 7920.0d) {
                        miles = value / 5280;
                        strValue = String.format("%d", new Object[]{Long.valueOf(miles)});
                        strUnit = InspectUtils.getResString(R.string.mile);
                        break;
                    } else if (span >= 528.0d) {
                        strValue = String.format("%.1f", new Object[]{Double.valueOf(((double) value) / 5280.0d)});
                        strUnit = InspectUtils.getResString(R.string.mile);
                        break;
                    } else if (span >= 52.799999999999997d) {
                        strValue = String.format("%.2f", new Object[]{Double.valueOf(((double) value) / 5280.0d)});
                        strUnit = InspectUtils.getResString(R.string.mile);
                        break;
                    } else {
                        strValue = Long.toString(value);
                        strUnit = InspectUtils.getResString(R.string.foot);
                        break;
                    }
                } else if (span >= 1000.0d) {
                    strValue = String.format("%.0f", new Object[]{Double.valueOf(((double) value) * 0.001d)});
                    strUnit = InspectUtils.getResString(R.string.km);
                    break;
                } else if (span >= 100.0d) {
                    strValue = String.format("%.1f", new Object[]{Double.valueOf(((double) value) * 0.001d)});
                    strUnit = InspectUtils.getResString(R.string.km);
                    break;
                } else if (span >= 10.0d) {
                    strValue = String.format("%.2f", new Object[]{Double.valueOf(((double) value) * 0.001d)});
                    strUnit = InspectUtils.getResString(R.string.km);
                    break;
                } else {
                    strValue = Long.toString(value);
                    strUnit = InspectUtils.getResString(R.string.meter);
                    break;
                }
            // Zone axes show the bare number with an empty unit.
            case ZONE:
                strValue = Long.toString(value);
                strUnit = "";
                break;
            default:
                strValue = "not set";
                strUnit = null;
                break;
        }
        TextLabel label = new TextLabel();
        label.unit = strUnit;
        label.text = strValue;
        return label;
    }

    // Maps each chart type to its vertical quantity; HRM_ZONE is plotted as a percentage.
    YType getYType() {
        switch (getChartType()) {
            case PACE_VS_DISTANCE:
            case PACE_VS_TIME:
                return YType.PACE;
            case SPEED_VS_DISTANCE:
            case SPEED_VS_TIME:
                return YType.SPEED;
            case HRM_VS_DISTANCE:
            case HRM_VS_TIME:
                return YType.HRM;
            case ALT_VS_DISTANCE:
            case ALT_VS_TIME:
                return YType.ALTITUDE;
            case HRM_ZONE:
                return YType.PERCENTAGE;
            case RUN_CADENCE_VS_TIME:
            case RUN_CADENCE_VS_DISTANCE:
                return YType.RUN_CADENCE;
            case CYCLING_CADENCE_VS_TIME:
            case CYCLING_CADENCE_VS_DISTANCE:
                return YType.CYCLING_CADENCE;
            case JUMP_ALT_VS_TIME:
            case JUMP_ALT_VS_DISTANCE:
                return YType.JUMP_ALT;
            default:
                return null;
        }
    }

    // -10000 is the same missing-value marker ChartPoint.setYValue writes for a null y, so such
    // points get no label at all.
    TextLabel formatYValue(double Value, double span) {
        if (Value == -10000.0d) {
            return null;
        }
        String strValue = null;
        String strUnit;
        switch (getYType()) {
            case PACE:
                strValue = formatMinutes((long) Value);
                strUnit = getMetricUnit();
                break;
            case SPEED:
                // Metric speed follows the same span thresholds as metric distance, with a
                // per-hour unit. For example, span 5000 with value 12400 gives "12" and span 50
                // gives "12.40".
                if (!useImperial.booleanValue()) {
                    if (span >= 1000.0d) {
                        strValue = String.format("%.0f", new Object[]{Double.valueOf(0.001d * Value)});
                        strUnit = formatUnitPair(R.string.km);
                        break;
                    } else if (span >= 100.0d) {
                        strValue = String.format("%.1f", new Object[]{Double.valueOf(0.001d * Value)});
                        strUnit = formatUnitPair(R.string.km);
                        break;
                    } else if (span >= 10.0d) {
                        strValue = String.format("%.2f", new Object[]{Double.valueOf(0.001d * Value)});
                        strUnit = formatUnitPair(R.string.km);
                        break;
                    } else {
                        strValue = Long.toString((long) Value);
                        strUnit = formatUnitPair(R.string.meter);
                        break;
                    }
                } else if (span >= 5280.0d) {
                    strValue = Long.toString((long) (Value / 5280.0d));
                    strUnit = formatUnitPair(R.string.mile);
                    break;
                } else if (span >= 528.0d) {
                    strValue = String.format("%.1f", new Object[]{Double.valueOf(Value / 5280.0d)});
                    strUnit = formatUnitPair(R.string.mile);
                    break;
                } else if (span >= 52.799999999999997d) {
                    strValue = String.format("%.2f", new Object[]{Double.valueOf(Value / 5280.0d)});
                    strUnit = formatUnitPair(R.string.mile);
                    break;
                } else {
                    strValue = Long.toString((long) Value);
                    strUnit = formatUnitPair(R.string.foot);
                    break;
                }
            // Altitude shows the truncated value with a foot or metre label chosen by useImperial.
            case ALTITUDE:
                strValue = Long.toString((long) Value);
                strUnit = getLabel(useImperial.booleanValue() ? R.string.foot : R.string.meter);
                break;
            case HRM:
                strValue = Long.toString((long) Value);
                strUnit = context.getString(R.string.unit_bpm);
                break;
            // The value is divided by 10 and truncated, for example 655 becomes "65".
            case PERCENTAGE:
                strValue = Long.toString((long) (Value / 10.0d));
                strUnit = context.getString(R.string.unit_percent);
                break;
            case RUN_CADENCE:
                strValue = Long.toString((long) Value);
                strUnit = context.getString(R.string.unit_steps);
                break;
            // Both branches print the same truncated number; only the unit label changes with
            // useImperial.
            case JUMP_ALT:
                if (!useImperial.booleanValue()) {
                    strValue = Long.toString((long) Value);
                    strUnit = context.getString(R.string.unit_metre);
                    break;
                } else {
                    strValue = Long.toString((long) Value);
                    strUnit = context.getString(R.string.unit_feet);
                    break;
                }
            case CYCLING_CADENCE:
                strValue = Long.toString((long) Value);
                strUnit = context.getString(R.string.unit_rpm);
                break;
            // Here strValue stays null and only the unit reads "not set".
            default:
                strUnit = "not set";
                break;
        }
        TextLabel label = new TextLabel();
        label.unit = strUnit;
        label.text = strValue;
        return label;
    }

    Integer getChartCode() {
        return toChartCode(getChartType());
    }

    boolean isScaled() {
        return isScaledType(getChartType());
    }

    // Recomputes the cached title at once, so title always matches the latest data type.
    void setDataType(DataType2 dataType2) {
        this.dataType = dataType2;
        this.title = getTitle();
    }

    // Returns false and leaves the title untouched when the split type is unchanged, so callers
    // can skip a redraw.
    boolean setSplitType(SplitType splitType2) {
        if (this.splitType == splitType2) {
            return false;
        }
        this.splitType = splitType2;
        this.title = getTitle();
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    ChartStyle getChartStyle() {
        return getChartStyle(getChartType());
    }

    // Pace and speed charts use CONNECT_LOSS_DATA_TO_INFINITE, altitude charts CONNECT_LOSS_DATA,
    // and every other chart type KEEP_LOSS; DROP_TO_ZERO is never returned here.
    LossMode getLossMode() {
        switch (getChartType()) {
            case PACE_VS_DISTANCE:
            case PACE_VS_TIME:
                return LossMode.CONNECT_LOSS_DATA_TO_INFINITE;
            case SPEED_VS_DISTANCE:
            case SPEED_VS_TIME:
                return LossMode.CONNECT_LOSS_DATA_TO_INFINITE;
            case ALT_VS_DISTANCE:
            case ALT_VS_TIME:
                return LossMode.CONNECT_LOSS_DATA;
            default:
                return LossMode.KEEP_LOSS;
        }
    }

    // Metric settings keep both factors at 1. Under useImperial, distance x values use 3.2808399,
    // so 1000 becomes about 3280.8, while time and zone axes stay at 1.
    AxisScale getScaleFactors() {
        double yScale;
        double xScale;
        if (!useImperial.booleanValue()) {
            xScale = 1.0d;
            yScale = 1.0d;
        } else {
            switch (getXType()) {
                case TIME:
                case ZONE:
                    xScale = 1.0d;
                    break;
                case DISTANCE:
                    xScale = 3.2808399d;
                    break;
                default:
                    xScale = 0.0d;
                    break;
            }
            // Speed and altitude use 3.2808399, pace 1.609344, jump altitude 0.393700787, and
            // percentage, heart rate and cadence stay at 1.
            switch (getYType()) {
                case SPEED:
                    yScale = 3.2808399d;
                    break;
                case ALTITUDE:
                    yScale = 3.2808399d;
                    break;
                case PACE:
                    yScale = 1.609344d;
                    break;
                case PERCENTAGE:
                case HRM:
                    yScale = 1.0d;
                    break;
                case RUN_CADENCE:
                case CYCLING_CADENCE:
                    yScale = 1.0d;
                    break;
                case JUMP_ALT:
                    yScale = 0.393700787d;
                    break;
                default:
                    yScale = 0.0d;
                    break;
            }
        }
        AxisScale scale = new AxisScale();
        scale.xScale = xScale;
        scale.yScale = yScale;
        return scale;
    }

    // The write order here must match the Parcel constructor's read order exactly, or fields will
    // be read into the wrong members.
    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeSerializable(this.splitType);
        dest.writeLong(this.elapsedValue);
        dest.writeSerializable(this.dataType);
        dest.writeDouble(this.scaleFactor);
    }

    SplitType getSplitType() {
        return this.splitType;
    }
}
