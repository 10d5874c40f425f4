package com.valvotra.scim.util;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers.
 */
public class StrUtil {

    /**
     * Strips wrapToken from both ends when it stands at both, e.g. '"abc"' gives 'abc'; anything
     * else is returned as it is.
     */
    public static String unwrap(String str, String wrapToken) {
        return StringUtils.unwrap(str, wrapToken);
    }
}
