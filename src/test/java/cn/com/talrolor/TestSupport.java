package cn.com.talrolor;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import stubs.PlatformStandIn;

/**
 * The pool and the platform stand-in of a test JVM, and the rows the tests put in.
 */
public class TestSupport {
	private static final String[] TABLES = { "sms_sp_info", "sms_sp_user_info", "sms_send_audit_task",
			"sms_send_user_audit", "sms_send_task", "sms_crontab_send", "sms_api_crontab_task", "sms_api_setting",
			"sms_crontab", "sms_message", "sms_crontab_mdn", "sms_birthday_send_record" };
	private static boolean started;

	/**
	 * Configures the pool and starts the stand-in once, empties every table and what the stand-in
	 * received, then puts in the usable SP 100 with its user 1.
	 */
	public static synchronized void reset() throws Exception {
		if (!started) {
			DbUtil.configure();
			PlatformStandIn.start(18080);
			started = true;
		}
		PlatformStandIn.RECEIVED.clear();
		for (String table : TABLES) {
			exec("delete from " + table);
		}
		exec("insert into sms_sp_info (id, status, is_lock, fee_type, mobile_num, unicom_num, telecom_num, groupid)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?)", 100, 1, 1, "1", "10690001", "10650001", "10620001", 7);
		exec("insert into sms_sp_user_info (id, sp_id, username, password, mdn, audit_overtime_status, audit_overtime)"
				+ " values (?, ?, ?, ?, ?, ?, ?)", 1, 100, "alice", "pw1", "13800000001", 1, 30);
	}

	/**
	 * A send task created now, of the given send type and status.
	 */
	public static void task(long id, int sendtype, int status) throws Exception {
		exec("insert into sms_send_task (id, CREATETIME, userid, content, status, allNum, total, sendtype)"
				+ " values (?, now(), ?, ?, ?, ?, ?, ?)", id, 1, "【测试】短信" + id, status, 2, 2, sendtype);
	}

	/**
	 * A pass row of sms_crontab_send, booked the given minutes from now.
	 */
	public static void crontab(long id, long taskId, int spId, int sendType, int minutes) throws Exception {
		exec("insert into sms_crontab_send (id, taskid, sp_id, send_type, book_type, status, book_time)"
				+ " values (?, ?, ?, ?, ?, ?, now() + interval ? minute)", id, taskId, spId, sendType, 1, 1, minutes);
	}

	public static void exec(String sql, Object... params) throws Exception {
		try (Connection conn = DbUtil.getConnection(); PreparedStatement pst = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				pst.setObject(i + 1, params[i]);
			}
			pst.execute();
		}
	}

	/**
	 * The first column of every row.
	 */
	public static List<String> values(String sql, Object... params) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Connection conn = DbUtil.getConnection(); PreparedStatement pst = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				pst.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = pst.executeQuery()) {
				while (rs.next()) {
					values.add(rs.getString(1));
				}
			}
		}
		return values;
	}

	/**
	 * Waits at most 30 s for the stand-in to have received the given number of lines.
	 */
	public static List<String> received(int count) throws InterruptedException {
		for (int i = 0; i < 300 && PlatformStandIn.RECEIVED.size() < count; i++) {
			Thread.sleep(100);
		}
		return new ArrayList<String>(PlatformStandIn.RECEIVED);
	}
}
