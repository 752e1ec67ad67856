/*
 * Stand-in for the maker's commons (com.zhongzijinfu.commons), which no registry serves: only the members this
 * module calls, written from its callers.
 */
package com.zhongzijinfu.commons;

import java.util.Collection;
import java.util.Map;

public class CommonUtils {

    /**
     * null, an empty string and an empty collection or map are empty.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
