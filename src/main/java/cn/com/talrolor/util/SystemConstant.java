package cn.com.talrolor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Status and type values of the crontab and reminder tables, and the settings read from
 * system.properties on the class path.
 */
public class SystemConstant {
	private static Logger log = Logger.getLogger(SystemConstant.class);

	/**
	 * sms_send_user_audit.remind_status: 0 waits, 1 is done.
	 */
	public static final int REMIND_STATUS_DONE = 1;

	/**
	 * sms_crontab_send.status values.
	 */
	public static final Integer VALUE_OF_STATUS_PASS = 1;
	public static final Integer VALUE_OF_STATUS_NOT_PASS = 2;
	public static final Integer VALUE_OF_STATUS_SENDED = 3;

	/**
	 * sms_crontab_send.send_type of an API task, and sms_crontab_send.book_type of a booked task.
	 */
	public static final Integer TYPE_OF_BOOK_API_SEND = 2;
	public static final Integer TYPE_OF_BOOK_SEND = 1;

	private static Properties props = new Properties();

	static {
		try (InputStream in = SystemConstant.class.getClassLoader().getResourceAsStream("system.properties")) {
			props.load(in);
		} catch (IOException e) {
			log.error("system.properties load error", e);
		}
	}

	public static String getString(String key) {
		return props.getProperty(key);
	}

	public static String getValueByKey(String key) {
		return getString(key);
	}
}
