/*
 * Maps the device's default locale onto one of three app language codes, "sc", "tc" or "en", and
 * reports whether the result is one of the two Chinese codes. Both methods read
 * Locale.getDefault() on each call and keep no state.
 */
package com.quaritec.massagechair.util;

import java.util.Locale;

public class AppLanguage {
    /**
     * BCP47: zh-TW
     */
    public static final String CHINESE_TW_CODE = "zh_TW";

    /**
     * BCP47: zh-HK
     */
    public static final String CHINESE_HK_CODE = "zh_HK";

    public static final String CHINESE_TC_CODE = "zh_TC";

    /**
     * BCP47: zh-MO
     */
    public static final String CHINESE_MO_CODE = "zh_MO";

    /**
     * BCP47: zh-CN
     */
    public static final String CHINESE_CN_CODE = "zh_CN";

    /**
     * BCP47: zh-SG
     */
    public static final String CHINESE_SG_CODE = "zh_SG";

    /**
     * ISO 639-1
     */
    public static final String ENGLISH_CODE = "en";

    public static final String CHINESE_TRADITIONAL_CODE = "tc";

    public static final String CHINESE_SIMPLIFIED_CODE = "sc";

    /**
     * Simplified script suffix of a locale string.
     */
    public static final String CHINESE_HANS = "hans";

    /**
     * Matching is by prefix on Locale.toString(), so region and script decide the result: "zh_CN"
     * gives "sc", "zh_TW" gives "tc", a Hong Kong locale with the Simplified script, whose string
     * ends in "#Hans", gives "sc", and "en_US" or a bare "zh" falls through to "en".
     */
    public static String getLanguageCode() {
        String currentLocale = Locale.getDefault().toString();
        if (currentLocale.startsWith(CHINESE_CN_CODE) || currentLocale.startsWith(CHINESE_SG_CODE)) {
            return CHINESE_SIMPLIFIED_CODE;
        }
        else if (currentLocale.startsWith(CHINESE_TW_CODE) || currentLocale.startsWith(CHINESE_HK_CODE) ||
                currentLocale.startsWith(CHINESE_TC_CODE) || currentLocale.startsWith(CHINESE_MO_CODE)) {
            if (currentLocale.toLowerCase().endsWith(CHINESE_HANS)) {
                return CHINESE_SIMPLIFIED_CODE;
            }
            else {
                return CHINESE_TRADITIONAL_CODE;
            }
        }
        else {
            return ENGLISH_CODE;
        }
    }

    public static boolean isChinese() {
        String languageCode = getLanguageCode();
        return languageCode.equals(CHINESE_SIMPLIFIED_CODE) || languageCode.equals(CHINESE_TRADITIONAL_CODE);
    }
}
