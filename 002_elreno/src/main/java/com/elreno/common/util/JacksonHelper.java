/*
 * Holds one shared Jackson ObjectMapper, and its constructor throws so the class is never
 * instantiated, even by reflection.
 */
package com.elreno.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonHelper {

    public static final ObjectMapper mapper = new ObjectMapper();

    private JacksonHelper() {
        throw new UnsupportedOperationException("不能实例化");
    }
}
