package cn.com.talrolor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis access through one pool, made from redis_host and redis_port of the settings. Every
 * borrowed connection goes back to the pool. The pool runs no evictor thread, so a program that
 * never calls closePool still ends.
 */
public class JedisUtil {

	private static JedisPool pool = new JedisPool(new GenericObjectPoolConfig(), SystemConstant.getString("redis_host"),
			Integer.parseInt(SystemConstant.getString("redis_port")));

	public static String get(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.get(key);
		}
	}

	public static void setex(String key, String value, int seconds) {
		try (Jedis jedis = pool.getResource()) {
			jedis.setex(key, seconds, value);
		}
	}

	/**
	 * The Java-serialized value of the key, or null when the key is missing.
	 */
	public static Object getObject(String key) throws IOException, ClassNotFoundException {
		byte[] value;
		try (Jedis jedis = pool.getResource()) {
			value = jedis.get(key.getBytes(StandardCharsets.UTF_8));
		}
		if (value == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(value))) {
			return in.readObject();
		}
	}

	public static void setObject(String key, Object obj, int seconds) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		}
		try (Jedis jedis = pool.getResource()) {
			jedis.setex(key.getBytes(StandardCharsets.UTF_8), seconds, bytes.toByteArray());
		}
	}

	/**
	 * The length of the list after the push.
	 */
	public static long lpush(String key, String[] values) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.lpush(key, values);
		}
	}

	public static void closePool() {
		pool.close();
	}
}
