/*
 * Scans a Bundle for the first of two keys whose value, after String.valueOf and trim, parses as a
 * finite double, and returns that trimmed text. Null extras or no match give null.
 */
package belvirex.pop.bubblegames.customads;

import android.os.Bundle;
import android.util.Log;

/**
 * 从 extras 中读取首个可解析为有限数值的 load value。
 */
public final class NativeAdLoadValueHelper {

    /**
     * Checked in this order, so a valid ad_value_string wins over ad_value.
     */
    private static final String[] LOAD_VALUE_KEYS = new String[]{"ad_value_string", "ad_value"};

    private NativeAdLoadValueHelper() {
    }

    public static String getLoadValueFromExtras(Bundle extras) {
        if (extras == null) {
            return null;
        }
        for (String key : LOAD_VALUE_KEYS) {
            if (!extras.containsKey(key)) {
                continue;
            }
            Object val = extras.get(key);
            if (val == null) {
                continue;
            }
            // Non-string values are turned into text first: a Double 1.5 becomes "1.5". Example: "
            // 0.02 " returns "0.02".
            String strVal = String.valueOf(val).trim();
            try {
                double num = Double.parseDouble(strVal);
                // "NaN" and "Infinity" parse as doubles but are rejected here, so the next key is
                // tried.
                if (!Double.isNaN(num) && !Double.isInfinite(num)) {
                    Log.i("NativeAds_Admob", "loadValue from key::" + key);
                    return strVal;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }
}
