/*
 * Maps a short device code such as "C2" or "DA" to device details, using one block of constants
 * per supported device: brand text, model text and the code itself. Three lookups read the same
 * table independently. getDeviceType returns the numeric type, getDeviceTypeArray returns brand,
 * model and type as text, and getDeviceTypeModel returns only the model. Each lookup is a separate
 * if/else chain, so adding or changing a device means editing the constants and all three chains
 * in the same way. No state is kept, and all methods are static.
 */
package com.pelralia.iotree.utils;

import android.text.TextUtils;

public class DeviceTypeUtil {

    /**
     * Each device has three constants: BRAND_ZH for the brand text, MODEL for the model text, and
     * a bare name for the code that the lookups compare against the input.
     */
    public static final String DEVICE_TYPE_C_ONE_BRAND_ZH = "三友";
    public static final String DEVICE_TYPE_C_ONE_MODEL = "KJ800F-P03";
    /**
     * The codes are all two characters long; the lookups compare them with equals, so the match is
     * exact and case-sensitive.
     */
    public static final String DEVICE_TYPE_C_ONE = "C1";

    public static final String DEVICE_TYPE_C_TWO_BRAND_ZH = "三友";
    public static final String DEVICE_TYPE_C_TWO_MODEL = "KJ300F-04";
    public static final String DEVICE_TYPE_C_TWO = "C2";

    public static final String DEVICE_TYPE_C_THREE_BRAND_ZH = "优佰瑞";
    public static final String DEVICE_TYPE_C_THREE_MODEL = "KJ760F-U9";
    public static final String DEVICE_TYPE_C_THREE = "C3";

    public static final String DEVICE_TYPE_C_FOUR_BRAND_ZH = "优佰瑞";
    public static final String DEVICE_TYPE_C_FOUR_MODEL = "KJ450F-U8";
    public static final String DEVICE_TYPE_C_FOUR = "C4";

    public static final String DEVICE_TYPE_C_FIVE_BRAND_ZH = "优佰瑞";
    public static final String DEVICE_TYPE_C_FIVE_MODEL = "KJ300F-U7";
    public static final String DEVICE_TYPE_C_FIVE = "C5";

    public static final String DEVICE_TYPE_C_SIX_BRAND_ZH = "优佰瑞";
    public static final String DEVICE_TYPE_C_SIX_MODEL = "KJ500F-U6";
    public static final String DEVICE_TYPE_C_SIX = "C6";

    public static final String DEVICE_TYPE_C_SEVEN_BRAND_ZH = "联想";
    public static final String DEVICE_TYPE_C_SEVEN_MODEL = "KJ300F-X350S";
    public static final String DEVICE_TYPE_C_SEVEN = "C7";

    public static final String DEVICE_TYPE_C_EIGHT_BRAND_ZH = "联想";
    public static final String DEVICE_TYPE_C_EIGHT_MODEL = "KJ300F-X350";
    public static final String DEVICE_TYPE_C_EIGHT = "C8";

    public static final String DEVICE_TYPE_C_NINE_BRAND_ZH = "联想";
    public static final String DEVICE_TYPE_C_NINE_MODEL = "KJ800F-X800";
    public static final String DEVICE_TYPE_C_NINE = "C9";

    public static final String DEVICE_TYPE_C_TEN_BRAND_ZH = "联想";
    public static final String DEVICE_TYPE_C_TEN_MODEL = "KJ800F-X800S";
    /**
     * The tenth C entry uses the code "CA" rather than "C10", keeping the two-character form; C_B
     * through C_F continue the same letter sequence.
     */
    public static final String DEVICE_TYPE_C_TEN = "CA";

    public static final String DEVICE_TYPE_C_B_BRAND_ZH = "威能";
    public static final String DEVICE_TYPE_C_B_MODEL = "KJ750F-B01";
    public static final String DEVICE_TYPE_C_B = "CB";

    public static final String DEVICE_TYPE_C_C_BRAND_ZH = "威能";
    public static final String DEVICE_TYPE_C_C_MODEL = "KJ600F-B02";
    public static final String DEVICE_TYPE_C_C = "CC";

    public static final String DEVICE_TYPE_C_D_BRAND_ZH = "威能";
    public static final String DEVICE_TYPE_C_D_MODEL = "KJ400F-B03";
    public static final String DEVICE_TYPE_C_D = "CD";

    public static final String DEVICE_TYPE_C_E_BRAND_ZH = "威能";
    public static final String DEVICE_TYPE_C_E_MODEL = "KJ400F-B04";
    public static final String DEVICE_TYPE_C_E = "CE";

    public static final String DEVICE_TYPE_C_F_BRAND_ZH = "北京航天";
    public static final String DEVICE_TYPE_C_F_MODEL = "KJ760F-PASTA(P)";
    public static final String DEVICE_TYPE_C_F = "CF";

    public static final String DEVICE_TYPE_D_ONE_BRAND_ZH = "北京航天";
    public static final String DEVICE_TYPE_D_ONE_MODEL = "KJ300F-PASTA(P)";
    public static final String DEVICE_TYPE_D_ONE = "D1";

    public static final String DEVICE_TYPE_D_TWO_BRAND_ZH = "乐迈";
    public static final String DEVICE_TYPE_D_TWO_MODEL = "KJ300F-XDD";
    public static final String DEVICE_TYPE_D_TWO = "D2";

    public static final String DEVICE_TYPE_D_SEVEN_BRAND_ZH = "Cloudair";
    /**
     * D7 and D8 carry identical model text, so the model alone cannot tell these two codes apart.
     */
    public static final String DEVICE_TYPE_D_SEVEN_MODEL = "KJ800F-K8/KJ660F-K8A";
    public static final String DEVICE_TYPE_D_SEVEN = "D7";

    public static final String DEVICE_TYPE_D_EIGHT_BRAND_ZH = "Cloudair";
    public static final String DEVICE_TYPE_D_EIGHT_MODEL = "KJ800F-K8/KJ660F-K8A";
    public static final String DEVICE_TYPE_D_EIGHT = "D8";

    public static final String DEVICE_TYPE_D_NINE_BRAND_ZH = "Cloudair";
    public static final String DEVICE_TYPE_D_NINE_MODEL = "KJ600F-K6";
    public static final String DEVICE_TYPE_D_NINE = "D9";

    public static final String DEVICE_TYPE_D_A_BRAND_ZH = "鼎卫";
    public static final String DEVICE_TYPE_D_A_MODEL = "KJ760F-D01";
    public static final String DEVICE_TYPE_D_A = "DA";

    public static final String DEVICE_TYPE_D_B_BRAND_ZH = "德舒净";
    public static final String DEVICE_TYPE_D_B_MODEL = "KJ760F-GSU01";
    public static final String DEVICE_TYPE_D_B = "DB";

    public static final String DEVICE_TYPE_D_C_BRAND_ZH = "크린케어";
    public static final String DEVICE_TYPE_D_C_MODEL = "HAS-6002";
    public static final String DEVICE_TYPE_D_C = "DC";

    public static final String DEVICE_TYPE_D_D_BRAND_ZH = "雅氛达";
    public static final String DEVICE_TYPE_D_D_MODEL = "KJ800F";
    public static final String DEVICE_TYPE_D_D = "DD";

    /**
     * The E1 entry is the last code checked by every lookup chain below.
     */
    public static final String DEVICE_TYPE_E_1_BRAND_ZH = "Dwelling";
    public static final String DEVICE_TYPE_E_1_MODEL = "IoTree101";
    public static final String DEVICE_TYPE_E_1 = "E1";

    /**
     * Returns 5 or 9 for a device code by walking the if/else chain until a code constant equals
     * the input. Only C2, C6, C7, C8, CD, CE and D1 give 5; every other listed code, an unknown
     * code, and empty input all give 9. For example, "C6" returns 5, while "c6" or "ZZ" returns 9.
     * The values must match index 2 of getDeviceTypeArray.
     */
    public static int getDeviceType(String deviceSno) {
        // 9 is the fallback: any input that no branch matches keeps this value, because the chain
        // has no final else.
        int deviceType = 9;
        // TextUtils.isEmpty is true for both null and "", so a null code returns 9 here instead of
        // reaching equals.
        if (TextUtils.isEmpty(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_C_ONE.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_C_TWO.equals(deviceSno)) {
            // C2 is the first code in the chain that maps to 5 instead of the default 9.
            deviceType = 5;
        } else if (DEVICE_TYPE_C_THREE.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_C_FOUR.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_C_FIVE.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_C_SIX.equals(deviceSno)) {
            deviceType = 5;
        } else if (DEVICE_TYPE_C_SEVEN.equals(deviceSno)) {
            deviceType = 5;
        } else if (DEVICE_TYPE_C_EIGHT.equals(deviceSno)) {
            deviceType = 5;
        } else if (DEVICE_TYPE_C_NINE.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_C_TEN.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_C_B.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_C_C.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_C_D.equals(deviceSno)) {
            deviceType = 5;
        } else if (DEVICE_TYPE_C_E.equals(deviceSno)) {
            deviceType = 5;
        } else if (DEVICE_TYPE_C_F.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_D_ONE.equals(deviceSno)) {
            // D1 is the only D-series code that maps to 5; all later codes map to 9.
            deviceType = 5;
        } else if (DEVICE_TYPE_D_TWO.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_D_SEVEN.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_D_EIGHT.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_D_NINE.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_D_A.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_D_B.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_D_C.equals(deviceSno)) {
            deviceType = 9;
        }else if (DEVICE_TYPE_D_D.equals(deviceSno)) {
            deviceType = 9;
        } else if (DEVICE_TYPE_E_1.equals(deviceSno)) {
            deviceType = 9;
        }
        // The result is always 5 or 9.
        return deviceType;
    }

    /**
     * Returns brand, model and device type (as text) for a device code such as "C2".
     */
    public static String[] getDeviceTypeArray(String deviceSno) {
        // Index 0 holds the brand text, index 1 the model text, and index 2 the type as decimal
        // text. A new String array starts as all nulls, so every branch below fills all three
        // slots.
        String[] deviceTypeArray = new String[3];
        if (TextUtils.isEmpty(deviceSno)) {
            deviceTypeArray[0] = "";
            deviceTypeArray[1] = "";
            // Concatenating 9 + "" produces the text "9". Empty or null input gives { "", "", "9"
            // }, the same as an unknown code.
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_C_ONE.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_C_ONE_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_C_ONE_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_C_TWO.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_C_TWO_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_C_TWO_MODEL;
            // The type text must agree with getDeviceType: "C2" gives brand C_TWO_BRAND_ZH, model
            // "KJ300F-04" and type "5".
            deviceTypeArray[2] = 5 + "";
        } else if (DEVICE_TYPE_C_THREE.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_C_THREE_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_C_THREE_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_C_FOUR.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_C_FOUR_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_C_FOUR_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_C_FIVE.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_C_FIVE_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_C_FIVE_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_C_SIX.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_C_SIX_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_C_SIX_MODEL;
            deviceTypeArray[2] = 5 + "";
        } else if (DEVICE_TYPE_C_SEVEN.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_C_SEVEN_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_C_SEVEN_MODEL;
            deviceTypeArray[2] = 5 + "";
        } else if (DEVICE_TYPE_C_EIGHT.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_C_EIGHT_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_C_EIGHT_MODEL;
            deviceTypeArray[2] = 5 + "";
        } else if (DEVICE_TYPE_C_NINE.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_C_NINE_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_C_NINE_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_C_TEN.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_C_TEN_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_C_TEN_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_C_B.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_C_B_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_C_B_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_C_C.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_C_C_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_C_C_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_C_D.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_C_D_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_C_D_MODEL;
            deviceTypeArray[2] = 5 + "";
        } else if (DEVICE_TYPE_C_E.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_C_E_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_C_E_MODEL;
            deviceTypeArray[2] = 5 + "";
        } else if (DEVICE_TYPE_C_F.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_C_F_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_C_F_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_D_ONE.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_D_ONE_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_D_ONE_MODEL;
            // D1 gives "5" here, matching the 5 that getDeviceType returns for it.
            deviceTypeArray[2] = 5 + "";
        } else if (DEVICE_TYPE_D_TWO.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_D_TWO_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_D_TWO_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_D_SEVEN.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_D_SEVEN_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_D_SEVEN_MODEL;
            // D7 and D8 return the same brand and model text and differ in nothing here, since
            // both also have type "9".
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_D_EIGHT.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_D_EIGHT_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_D_EIGHT_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_D_NINE.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_D_NINE_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_D_NINE_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_D_A.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_D_A_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_D_A_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_D_B.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_D_B_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_D_B_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_D_C.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_D_C_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_D_C_MODEL;
            deviceTypeArray[2] = 9 + "";
        }else if (DEVICE_TYPE_D_D.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_D_D_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_D_D_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else if (DEVICE_TYPE_E_1.equals(deviceSno)) {
            deviceTypeArray[0] = DEVICE_TYPE_E_1_BRAND_ZH;
            deviceTypeArray[1] = DEVICE_TYPE_E_1_MODEL;
            deviceTypeArray[2] = 9 + "";
        } else {
            deviceTypeArray[0] = "";
            deviceTypeArray[1] = "";
            deviceTypeArray[2] = 9 + "";
        }
        // A new array is built on every call, so callers may change it without affecting later
        // lookups.
        return deviceTypeArray;
    }

    /**
     * Returns only the model text for a code, with the same matching rules as the other lookups.
     * Empty, null or unknown input returns "", never null.
     */
    public static String getDeviceTypeModel(String deviceSno) {
        // "" is the fallback that unknown codes keep, because the chain ends without an else.
        String deviceTypeModel = "";
        if (TextUtils.isEmpty(deviceSno)) {
            deviceTypeModel = "";
        } else if (DEVICE_TYPE_C_ONE.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_C_ONE_MODEL;
        } else if (DEVICE_TYPE_C_TWO.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_C_TWO_MODEL;
        } else if (DEVICE_TYPE_C_THREE.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_C_THREE_MODEL;
        } else if (DEVICE_TYPE_C_FOUR.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_C_FOUR_MODEL;
        } else if (DEVICE_TYPE_C_FIVE.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_C_FIVE_MODEL;
        } else if (DEVICE_TYPE_C_SIX.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_C_SIX_MODEL;
        } else if (DEVICE_TYPE_C_SEVEN.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_C_SEVEN_MODEL;
        } else if (DEVICE_TYPE_C_EIGHT.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_C_EIGHT_MODEL;
        } else if (DEVICE_TYPE_C_NINE.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_C_NINE_MODEL;
        } else if (DEVICE_TYPE_C_TEN.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_C_TEN_MODEL;
        } else if (DEVICE_TYPE_C_B.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_C_B_MODEL;
        } else if (DEVICE_TYPE_C_C.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_C_C_MODEL;
        } else if (DEVICE_TYPE_C_D.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_C_D_MODEL;
        } else if (DEVICE_TYPE_C_E.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_C_E_MODEL;
        }else if (DEVICE_TYPE_C_F.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_C_F_MODEL;
        } else if (DEVICE_TYPE_D_ONE.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_D_ONE_MODEL;
        } else if (DEVICE_TYPE_D_TWO.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_D_TWO_MODEL;
        } else if (DEVICE_TYPE_D_SEVEN.equals(deviceSno)) {
            // D7 and D8 both yield "KJ800F-K8/KJ660F-K8A", so this result cannot be mapped back to
            // one code.
            deviceTypeModel = DEVICE_TYPE_D_SEVEN_MODEL;
        } else if (DEVICE_TYPE_D_EIGHT.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_D_EIGHT_MODEL;
        } else if (DEVICE_TYPE_D_NINE.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_D_NINE_MODEL;
        } else if (DEVICE_TYPE_D_A.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_D_A_MODEL;
        } else if (DEVICE_TYPE_D_B.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_D_B_MODEL;
        } else if (DEVICE_TYPE_D_C.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_D_C_MODEL;
        } else if (DEVICE_TYPE_D_D.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_D_D_MODEL;
        } else if (DEVICE_TYPE_E_1.equals(deviceSno)) {
            deviceTypeModel = DEVICE_TYPE_E_1_MODEL;
        }
        // Returns one of the MODEL constants, or "".
        return deviceTypeModel;
    }

}
