/*
 * Stand-in for com.ohaotian.plugin.common.util.SerializationUtils of the ohaotian plugin,
 * which no registry serves: plain Java serialization through Spring's SerializationUtils.
 */
package com.ohaotian.plugin.common.util;

/**
 * 对象序列化（替代ohaotian插件中的同名类）
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static byte[] serializeSlightly(Object object) {
        return org.springframework.util.SerializationUtils.serialize(object);
    }

    public static Object deserializeSlightly(byte[] bytes) {
        return org.springframework.util.SerializationUtils.deserialize(bytes);
    }
}
