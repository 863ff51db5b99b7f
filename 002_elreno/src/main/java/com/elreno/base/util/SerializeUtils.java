/*
 * Converts objects to and from bytes with Java's built-in object serialization. Checked IO and
 * class-lookup errors are wrapped in IllegalArgumentException. MqMessageListener uses deserialize
 * on each message body.
 */
package com.elreno.base.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象序列化工具类（java原生序列化）
 */
public final class SerializeUtils {

	private SerializeUtils() {
		throw new UnsupportedOperationException("工具类不能实例化");
	}

	/**
	 * 序列化
	 * @param object 对象（需实现Serializable）
	 * @return 字节数组
	 */
	public static byte[] serialize(Object object) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			// The object and everything it references must be Serializable. Otherwise
			// NotSerializableException, which is an IOException, is wrapped below.
			oos.writeObject(object);
		} catch (IOException e) {
			throw new IllegalArgumentException("序列化失败：" + object.getClass().getName(), e);
		}
		// The bytes are read after the stream has been closed, so all buffered output has been
		// flushed.
		return bos.toByteArray();
	}

	/**
	 * 反序列化
	 * @param bytes 字节数组
	 * @return 对象
	 */
	public static Object deserialize(byte[] bytes) {
		// A null array makes ByteArrayInputStream throw NullPointerException, which is not
		// wrapped; a class missing from the classpath is wrapped.
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("反序列化失败", e);
		}
	}

}
