/*
 * Small string helpers: URL encoding is delegated to UrlUtils, and lists are joined and split on a
 * separator.
 */
package com.dordedor.twofactor.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class StringUsefulUtils {

    public static String encodeUrl(String input) {
        return UrlUtils.encodeUrl(input);
    }

    /**
     * Joins with "," and no space, the form the stored lists are split back on.
     */
    public static String getComaSplitStringFromList(List<String> values) {
        return String.join(",", values);
    }

    /**
     * The separator is taken literally. Empty or null text gives an empty list; parts are not
     * trimmed.
     */
    public static List<String> splitToList(String text, String separator) {
        if (StringUtils.isEmpty(text)) {
            return new ArrayList<>();
        }
        // Pattern.quote makes a separator such as "." or "|" literal rather than a regex. split
        // drops trailing empty parts, so "a,b," gives [a, b] while ",a" gives ["", a]. The result
        // is a mutable ArrayList.
        return new ArrayList<>(Arrays.asList(text.split(Pattern.quote(separator))));
    }
}
