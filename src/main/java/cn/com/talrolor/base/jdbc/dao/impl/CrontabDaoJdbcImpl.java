/*
 * Reads and writes the scheduled-sending tables (sms_crontab, sms_crontab_send, sms_crontab_mdn,
 * sms_message, the birthday send record and the SP, user and task tables). Each public method
 * passes one parameterized statement to query or update; these take a connection from the base
 * class, bind the arguments by position and close everything in finally. query turns each row into
 * a map from column label to string, so the SQL aliases (cron_id, spId, messageContent, num) are
 * the keys callers read, and first picks one row. An SQLException is logged with its statement and
 * not thrown: a failing query gives an empty list and a failing update changes nothing, so callers
 * cannot tell failure from no rows.
 */
package cn.com.talrolor.base.jdbc.dao.impl;

import cn.com.talrolor.base.jdbc.dao.CrontabDaoJdbc;
import cn.com.talrolor.util.SystemConstant;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

/**
 * 类描述：定时发送任务查询实现
 */
public class CrontabDaoJdbcImpl extends BaseDaoJdbcImpl implements CrontabDaoJdbc {

	private static Logger log = Logger.getLogger(CrontabDaoJdbcImpl.class);

	/**
	 * sms_crontab.cron_type of a loop task and of a birthday task.
	 */
	private static final int CRON_TYPE_LOOP = 1;
	private static final int CRON_TYPE_BIRTHDAY = 2;
	/**
	 * sms_crontab.status of a task that is still to send.
	 */
	private static final int CRON_STATUS_RUNNING = 0;

	@Override
	public List<Map<String, String>> getAllBookSendCrontab(String sendTime) {
		// Picks booked rows (book_type 1) that passed (status 1) and are due at or before
		// sendTime, leaving out send_type 2; sendTime must be year-month-day hour:minute text to
		// fit the str_to_date pattern.
		return query("select ID, TASKID, SP_ID as SPID from sms_crontab_send where send_type <> ? and book_type = ? and status = ?"
				+ " and book_time <= str_to_date(?, '%Y-%m-%d %H:%i')",
				SystemConstant.TYPE_OF_BOOK_API_SEND, SystemConstant.TYPE_OF_BOOK_SEND,
				SystemConstant.VALUE_OF_STATUS_PASS, sendTime);
	}

	@Override
	public Map<String, String> getSpInfoById(Long spId) {
		// An unknown id gives an empty map, not null, because of first.
		return first(query("select id, status, is_lock as isLock, fee_type as feeType, is_need_signture"
				+ " from sms_sp_info where id = ?", spId));
	}

	@Override
	public Map<String, String> getTaskById(Long taskId) {
		return first(query("select id, status, userid, allNum, total, sendtype from sms_send_task where id = ?", taskId));
	}

	@Override
	public void upateCrontab(Map<String, Integer> crontab) {
		// Each key is the decimal id of a sms_crontab_send row and runs as its own update on its
		// own connection, so a non-numeric key throws NumberFormatException there and leaves the
		// rows before it already updated.
		for (Entry<String, Integer> each : crontab.entrySet()) {
			update("update sms_crontab_send set status = ? where id = ?", each.getValue(), Long.parseLong(each.getKey()));
		}
	}

	@Override
	public List<Map<String, String>> getNotSendCrontab() {
		// Running birthday tasks; book_time comes back as the driver's string form of the column.
		return query("select id as cron_id, sp_id as spId, imessage_id, book_time from sms_crontab where cron_type = ? and status = ?",
				CRON_TYPE_BIRTHDAY, CRON_STATUS_RUNNING);
	}

	@Override
	public List<Map<String, String>> getLoopSendCrontab() {
		return query("select id as cron_id, sp_id as spId, imessage_id from sms_crontab where cron_type = ? and status = ?",
				CRON_TYPE_LOOP, CRON_STATUS_RUNNING);
	}

	/**
	 * Each number of the task as a key, its contact name (or "") as the value.
	 */
	@Override
	public Map<String, String> sendMdns(String spId, Long cronId) {
		// Numbers read in id order, so a number listed twice keeps the name of its later row; a
		// null name becomes "", e.g. rows (13800000031, a name) and (13800000032, null) give
		// {13800000031=that name, 13800000032=""}.
		Map<String, String> mdns = new HashMap<String, String>();
		for (Map<String, String> each : mdnList(spId, cronId)) {
			mdns.put(each.get("mobile"), each.get("contactname") == null ? "" : each.get("contactname"));
		}
		return mdns;
	}

	@Override
	public String getSendMdn(String spId, Long cronId) {
		// The comma goes before every number but the first, so two rows give
		// "13800000021,13800000022" and no rows give ""; duplicates stay, unlike in sendMdns.
		StringBuilder mdns = new StringBuilder();
		for (Map<String, String> each : mdnList(spId, cronId)) {
			if (mdns.length() > 0) {
				mdns.append(",");
			}
			mdns.append(each.get("mobile"));
		}
		return mdns.toString();
	}

	private List<Map<String, String>> mdnList(String spId, Long cronId) {
		return query("select mobile, contactname from sms_crontab_mdn where sp_id = ? and cron_id = ? order by id", spId, cronId);
	}

	@Override
	public List<Map<String, String>> sendMdnsNew(String spId, Long cronId) {
		// Only contacts whose birthday month and day match today's are returned, whatever the
		// year; the join drops a contact whose createid has no user row.
		return query("select m.mobile, m.contactname, m.createid, u.username, u.password"
				+ " from sms_crontab_mdn m, sms_sp_user_info u where m.createid = u.id and m.sp_id = ? and m.cron_id = ?"
				+ " and date_format(m.birthday, '%m%d') = date_format(curdate(), '%m%d') order by m.id", spId, cronId);
	}

	/**
	 * imessageId is the id of the sms_message row; its text comes back as messageContent.
	 */
	@Override
	public Map<String, String> getMessageContent(String spId, String imessageId) {
		return first(query("select content as messageContent from sms_message where sp_id = ? and id = ?", spId, imessageId));
	}

	@Override
	public void insertBirthDaySendRecord(Map<String, Object> params) {
		// send_time is set by now(), which is what getBirthdayRecord compares with curdate(); a
		// key missing from params binds as null.
		update("insert into sms_birthday_send_record (spid, createid, contactname, mobile, content, cron_id, is_success, send_time)"
				+ " values (?, ?, ?, ?, ?, ?, ?, now())", params.get("spid"), params.get("createid"), params.get("contactname"),
				params.get("mobile"), params.get("content"), params.get("cron_id"), params.get("is_success"));
	}

	@Override
	public Map<String, String> getUserInfo(String spID) {
		// select * makes every column of the SP's lowest-id user a key.
		return first(query("select * from sms_sp_user_info where sp_id = ? order by id limit 1", spID));
	}

	@Override
	public List<String> getspIdList() {
		List<String> spIds = new ArrayList<String>();
		for (Map<String, String> each : query("select id from sms_sp_info order by id")) {
			spIds.add(each.get("id"));
		}
		return spIds;
	}

	/**
	 * SendBirthdayMessageServer passes (cron_id, spId, mobile): the count of today's records of that
	 * task, SP and mobile.
	 */
	@Override
	public Integer getBirthdayRecord(String cronId, String spId, String mobile) {
		// count(*) always yields one row, and send_time >= curdate() counts records from midnight
		// today on.
		Map<String, String> count = first(query("select count(*) as num from sms_birthday_send_record"
				+ " where cron_id = ? and spid = ? and mobile = ? and send_time >= curdate()", cronId, spId, mobile));
		// A failed query leaves first's empty map, so num is null and the result is 0 instead of
		// an exception.
		return count.get("num") == null ? 0 : Integer.valueOf(count.get("num"));
	}

	/**
	 * The first row, or an empty map when there is none.
	 */
	private static Map<String, String> first(List<Map<String, String>> rows) {
		// The returned map is the list's own row, not a copy.
		return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
	}

	private void update(String sql, Object... params) {
		Connection connection = null;
		PreparedStatement pst = null;
		try {
			connection = getConn();
			pst = connection.prepareStatement(sql);
			bind(pst, params);
			pst.executeUpdate();
		} catch (SQLException e) {
			log.error(sql, e);
		} finally {
			// update reads no rows, so only the connection and statement are closed.
			closeDbConn(connection, pst, null);
		}
	}

	private static void bind(PreparedStatement pst, Object... params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			// JDBC parameters are numbered from 1, so params[0] fills the first placeholder.
			pst.setObject(i + 1, params[i]);
		}
	}

	/**
	 * Every row as a map from column label to its value as a string.
	 */
	private List<Map<String, String>> query(String sql, Object... params) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Connection connection = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			connection = getConn();
			pst = connection.prepareStatement(sql);
			bind(pst, params);
			rs = pst.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, String> row = new HashMap<String, String>();
				// Column indexes run from 1 to the count; the label is the SQL alias where one is
				// given, getString turns SQL NULL into a null value, and two columns with the same
				// label keep only the last.
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), rs.getString(i));
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			log.error(sql, e);
		} finally {
			closeDbConn(connection, pst, rs);
		}
		return rows;
	}
}
