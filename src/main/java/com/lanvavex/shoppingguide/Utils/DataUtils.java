/*
 * Converts values of mixed runtime type to int or double, returning zero for unsupported types or
 * null.
 */
package com.lanvavex.shoppingguide.Utils;

public class DataUtils {

    private DataUtils() {
    }

    public static int getInteger(Object object) {
        int result = 0;
        if (object instanceof Integer) {
            result = (int) object;
        } else if (object instanceof Double) {
            result = ((Double) object).intValue();
        } else if (object instanceof String) {
            // Strings are cut at the first dot rather than rounded: "12.7" gives 12 and ".5" gives
            // 0. Text without a dot must parse as a whole integer, or NumberFormatException is
            // thrown.
            int index = ((String) object).indexOf(".");
            if (index < 0) {
                return Integer.valueOf((String) object);
            } else if (index == 0) {
                return 0;
            } else if (index > 0) {
                return Integer.valueOf(((String) object).substring(0, index));
            }
        }
        return result;
    }

    public static double getDouble(Object object) {
        // An Integer is not matched by either test, so 3 gives 0.0.
        return object instanceof Double ? (double) object : object instanceof String?Double.parseDouble((String) object):0.0;
    }

}
