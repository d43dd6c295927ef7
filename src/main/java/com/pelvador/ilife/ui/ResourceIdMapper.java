package com.pelvador.ilife.ui;

public class ResourceIdMapper {
    /**
     * Ordinals 1–20 have labels; any other value, including 0, maps to the default string.
     */
    public static int getLabelStringRes(int minStatusOrdinal) {
        switch(minStatusOrdinal) {
            case 1: return 2131494228;
            case 2: return 2131494219;
            case 3: return 2131494227;
            case 4: return 2131494220;
            case 5: return 2131494213;
            case 6: return 2131494223;
            case 7: return 2131494224;
            case 8: return 2131494216;
            case 9: return 2131494214;
            case 10: return 2131494215;
            case 11: return 2131494210;
            case 12: return 2131494229;
            case 13: return 2131494212;
            case 14: return 2131494211;
            case 15: return 2131494221;
            case 16: return 2131494226;
            case 17: return 2131494218;
            case 18: return 2131494222;
            case 19: return 2131494217;
            case 20: return 2131494225;
            default: return 2131494199;
        }
    }
    /**
     * Uses the same ordinal order as getLabelStringRes; both switches must change together.
     */
    public static int getLabelViewId(int minStatusOrdinal) {
        switch(minStatusOrdinal) {
            case 1: return 2131166023;
            case 2: return 2131166014;
            case 3: return 2131166022;
            case 4: return 2131166015;
            case 5: return 2131166008;
            case 6: return 2131166018;
            case 7: return 2131166019;
            case 8: return 2131166011;
            case 9: return 2131166009;
            case 10: return 2131166010;
            case 11: return 2131166005;
            case 12: return 2131166025;
            case 13: return 2131166007;
            case 14: return 2131166006;
            case 15: return 2131166016;
            case 16: return 2131166021;
            case 17: return 2131166013;
            case 18: return 2131166017;
            case 19: return 2131166012;
            case 20: return 2131166020;
            default: return 2131166024;
        }
    }
}
