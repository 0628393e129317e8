/*
 * Two static text helpers: one flattens any value, arrays included, to a string, and the other
 * turns constant-style names into camel case.
 */
package com.talnodor.android.beacon.detector.DeviceAtlas;

import java.lang.reflect.Array;

class StrUtil {

    /**
     * A value as text: null stays null, arrays become their elements joined by ",".
     */
    public static String asString(Object value) {
        if (value == null) {
            return null;
        }
        // This also works for primitive arrays, through java.lang.reflect.Array. int[]{1, 2} gives
        // "1,2", an empty array gives "", and a null element gives "null".
        if (value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(String.valueOf(Array.get(value, i)));
            }
            return sb.toString();
        }
        return value.toString();
    }

    /**
     * An UPPER_SNAKE_CASE name in camel case: "SUPPORTED_ABIS" gives "supportedAbis".
     */
    public static String toCamelCase(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        boolean upperNext = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '_') {
                // An underscore before any letter sets no flag, so "_X_Y" gives "xY". Repeated
                // underscores act as one, and a trailing underscore is dropped.
                upperNext = sb.length() > 0;
            } else if (upperNext) {
                sb.append(Character.toUpperCase(c));
                upperNext = false;
            } else {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }
}
