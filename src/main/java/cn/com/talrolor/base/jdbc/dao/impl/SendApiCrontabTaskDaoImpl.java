/*
 * Supports scheduled API sending with JDBC queries on the crontab, API task and send task tables,
 * plus a Redis cache of account settings. A caller fetches due crontab rows in batches and loads
 * each row's API content by task ID. It then writes statuses back or deletes the send task.
 * Queries on the send task add a CREATETIME lower bound built from the first six digits of the
 * task ID, read as yyMMdd. Most methods rethrow failures as RuntimeException, while the account
 * lookup catches its errors and returns whatever map it has.
 */
package cn.com.talrolor.base.jdbc.dao.impl;

import cn.com.talrolor.base.jdbc.dao.SendApiCrontabTaskDao;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemConstant;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**   
 * 定时API发送的脚本
 *
 */
public class SendApiCrontabTaskDaoImpl extends BaseDaoJdbcImpl implements SendApiCrontabTaskDao {
	
	/**
	 * Start of the Redis key, which has the form prefix_spId_userid, for example
	 * api_crontab_sp_12_34 for spId 12 and userid 34.
	 */
	private static String SP_PREFIX = "api_crontab_sp";

	private static Logger log = Logger
			.getLogger(SendApiCrontabTaskDaoImpl.class);

	/* 
	 * 获取定时API发送的任务
	 * 
	 * @return List<Map<String,String>> apiCrontabTaskList
	 * 
	 * @see
	 * cn.com.talrolor.base.jdbc.dao.SendApiCrontabTaskDao#getLimitSendApiCrontabTask(java.lang.String,
	 * int)
	 */
	@Override
	public List<Map<String, String>> getLimitSendApiCrontabTask(String sendTime, int limit) {
		
		// The limit is appended to the SQL text and caps the batch size. A row qualifies only if
		// it has the API and booked send types from SystemConstant, is in pass status, and has a
		// book_time at or before sendTime, which is given as yyyy-MM-dd HH:mm.
		String sql ="select ID, TASKID,SP_ID from sms_crontab_send where send_type = ? AND book_type= ? and status=?"
				   +" and book_time<=str_to_date(?, '%Y-%m-%d %H:%i') limit "+limit; 
		
		List<Map<String, String>> crontabs = new ArrayList<Map<String, String>>();
		PreparedStatement pst = null;
		Connection connection = null;
		ResultSet rs = null;
		try {

			connection = getConn();
			pst = connection.prepareStatement(sql);

			pst.setInt(1, SystemConstant.TYPE_OF_BOOK_API_SEND);
			pst.setInt(2, SystemConstant.TYPE_OF_BOOK_SEND);
			pst.setInt(3, SystemConstant.VALUE_OF_STATUS_PASS);
			pst.setString(4, sendTime);
			// Logs the SQL with the four placeholders filled in binding order. The prepared
			// statement still binds its own values, so this string is only for reading.
			log.info(sql.replaceFirst("\\?", SystemConstant.TYPE_OF_BOOK_API_SEND.toString())
					.replaceFirst("\\?", SystemConstant.TYPE_OF_BOOK_SEND.toString())
					.replaceFirst("\\?", SystemConstant.VALUE_OF_STATUS_PASS.toString())
					.replaceFirst("\\?", sendTime));
			rs = pst.executeQuery();
			while (rs.next()) {
				String id = rs.getString("ID");
				String taskId = rs.getString("TASKID");
				String spId = rs.getString("SP_ID");
				Map<String, String> m = new HashMap<String, String>();
				// The keys are ID, TASKID and SPID, so the SP_ID column is read back under SPID.
				m.put("ID", id);
				m.put("TASKID", taskId);
				m.put("SPID", spId);
				crontabs.add(m);
			}

		} catch (SQLException e) {
			// Any SQL error aborts the whole batch, and the caller gets no partial list.
			throw new RuntimeException(e);
		} finally {
			closeDbConn(connection, pst,rs);
		}
		return crontabs;
	}

	/* 
	 * 获取定时API发送的内容
	 * 
	 * @return Map<String,String> apiSendMap
	 * 
	 * @see cn.com.talrolor.base.jdbc.dao.SendApiCrontabTaskDao#getApiSendCrontabTask(java.lang.String)
	 */
	@Override
	public Map<String, String> getApiSendCrontabTask(String taskId) {

		
		// Returned empty when no row matches. If several rows match, each overwrites the previous
		// entries, so the values of the last row win.
		Map<String, String> apiSendMap = new HashMap<String, String>();
		// Reads only non-deleted API task rows joined to their send task. The CREATETIME bound
		// keeps send tasks created on or after the date encoded in taskId.
		String sql ="SELECT a.id,a.task_id,a.sp_id,a.unicomMdns,a.mobileMdns,   a.telcomMdns,"
				   +"a.unicom_num,a.mobile_num,a.telecom_num ,a.extendAccessNum,a.sn,a.msgFmt,t.content "
				   +" from sms_api_crontab_task a,sms_send_task t  WHERE a.task_id = t.id  AND a.is_del = 0 AND a.task_id = ?"
				   +" and t.CREATETIME>=str_to_date(?,'%Y%m%d')";
		System.out.println(sql+":"+taskId);
		Connection connection = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			connection = getConn();
			pst = connection.prepareStatement(sql);
			// A non-numeric taskId, or one shorter than 6 characters, throws here or below, and the
			// error reaches the caller.
			pst.setLong(1, Long.valueOf(taskId));
			// 任务ID的前6位是yyMMdd格式的创建日期
			StringBuffer sb = new StringBuffer();
			// A taskId starting with the digits yyMMdd gives the string 20yyMMdd, which
			// str_to_date reads as midnight of that day.
			sb.append("20").append(taskId.substring(0, 6));
			String oldday = sb.toString();
			pst.setString(2, oldday);
			rs = pst.executeQuery();
			while (rs.next()) {
				String id = rs.getString("id");
				String task_id = rs.getString("task_id");
				String spId = rs.getString("sp_id");
				String unicomMdns = rs.getString("unicomMdns");
				String mobileMdns = rs.getString("mobileMdns");
				String telcomMdns = rs.getString("telcomMdns");
				String unicom_num = rs.getString("unicom_num");
				String mobile_num = rs.getString("mobile_num");
				String telecom_num = rs.getString("telecom_num");
				String content = rs.getString("content");
				String extendAccessNum = rs.getString("extendAccessNum");
				String sn = rs.getString("sn");
				String msgFmt = rs.getString("msgFmt");
				apiSendMap.put("id", id);
				apiSendMap.put("task_id", task_id);
				apiSendMap.put("spId", spId);
				apiSendMap.put("unicomMdns", unicomMdns);
				apiSendMap.put("mobileMdns", mobileMdns);
				apiSendMap.put("telcomMdns", telcomMdns);
				apiSendMap.put("unicom_num", unicom_num);
				apiSendMap.put("mobile_num", mobile_num);
				apiSendMap.put("telecom_num", telecom_num);
				apiSendMap.put("content", content);
				apiSendMap.put("extendAccessNum", extendAccessNum);
				apiSendMap.put("sn", sn);
				apiSendMap.put("msgFmt", msgFmt);
			}

		} catch (Exception e) {
			// Catches Exception, so the number and substring errors from taskId are also wrapped
			// as RuntimeException.
			throw new RuntimeException(e);
		} finally {
			closeDbConn(connection, pst,rs);
		}
		return apiSendMap;
	}

	 /**
	  * 更改定时任务状态.
	  */
	@Override
	public void upateApiCrontab(String id, Integer status) {
		log.info("===============>id: "+id);
		// The id here is the ID value of a row from getLimitSendApiCrontabTask, not its TASKID.
		String sql ="update sms_crontab_send set status= ? where id = ?";
		Connection connection = null;
		PreparedStatement pst = null;
		try {
			connection = getConn();
			pst = connection.prepareStatement(sql);
			// A null status fails unboxing here. Like a non-numeric id, it leaves the row unchanged
			// and the error reaches the caller.
			pst.setInt(1, status);
			pst.setLong(2, Long.parseLong(id));
			pst.execute();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeDbConn(connection, pst,null);
		}

	}
	
	/**
	 * 更新API任务状态.
	 */
	public void upateApiTaskStatus(String id, Integer status) {
		log.info("===============>id: "+id);
		// Here id is a send task ID, so the yyMMdd prefix rule applies. An id shorter than six
		// characters throws at substring before any statement is prepared.
		String sql ="update sms_send_task set status= ? where id = ? and CREATETIME>=str_to_date(?,'%Y%m%d') ";
		Connection connection = null;
		PreparedStatement pst = null;
		try {
			connection = getConn();
			StringBuffer sb = new StringBuffer();
			sb.append("20").append(id.substring(0, 6));
			String oldday = sb.toString();
			pst = connection.prepareStatement(sql);
			// A null status fails unboxing and is wrapped like any other error.
			pst.setInt(1, status);
			pst.setLong(2, Long.parseLong(id));
			pst.setString(3, oldday);
			pst.execute();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeDbConn(connection, pst,null);
		}
	}
	
	

	/**
	 * 删除子任务
	 */
	public void deleteApiTask(String id) {
		log.info("===============>id: "+id);
		// Deletes only within the CREATETIME bound, so a row with this id created before the
		// encoded date stays.
		String sql ="delete from sms_send_task where id = ? and CREATETIME>=str_to_date(?,'%Y%m%d') ";
		Connection connection = null;
		PreparedStatement pst = null;
		try {
			connection = getConn();
			StringBuffer sb = new StringBuffer();
			sb.append("20").append(id.substring(0, 6));
			String oldday = sb.toString();
			pst = connection.prepareStatement(sql);
			pst.setLong(1, Long.parseLong(id));
			pst.setString(2, oldday);
			pst.execute();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeDbConn(connection, pst,null);
		}
	}

	/* (non-Javadoc)
	 * @see cn.com.talrolor.base.jdbc.dao.SendApiCrontabTaskDao#getSpById(java.lang.String, java.lang.String)
	 */
	@Override
	public Map<String, String> getSpById(String spId,String userid) {

		
		String key = SP_PREFIX+"_"+spId+"_"+userid;
		
		Map<String, String> map = new HashMap<String, String>();
		try {
			//从redis里取用户信息
			map = (Map<String, String>) JedisUtil.getObject(key);
			// A missing or empty cached map counts as a miss. The database read then runs and
			// refills the cache when it finds a row.
			if(map != null && map.size() > 0){
				log.debug("SpInfoDAO-------" + withoutPassword(map).toString() + ",size:" + map.size());
				return map;
			}else{
				map = getSqlMap(spId, userid, key);
				log.debug("SpInfoDAO-------" + withoutPassword(map).toString() + ",size:" + map.size());
			}
		} catch (Exception e) {
			// getSqlMap catches its own errors, so a database failure never reaches this fallback;
			// only the Redis read or the cast leads here.
			log.info(e.getMessage());
			e.printStackTrace();
			//redis读取异常时，进行数据库查找
			map = getSqlMap(spId, userid, key);
		} 
		
		return map;
	}

	/**
	 * 复制一份不含密码的用户信息，用于日志输出
	 */
	private static Map<String, String> withoutPassword(Map<String, String> map) {
		// Works on a copy so that the returned and cached map keep the password entry and only the
		// log line drops it.
		Map<String, String> copy = new HashMap<String, String>(map);
		copy.remove("password");
		return copy;
	}

	private Map<String, String> getSqlMap(String spId, String userid, String key) {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new HashMap<String, String>();
		try {
			conn = this.getConn();
			StringBuilder builder = new StringBuilder("\n");
			// Joins the account, its API settings and the user by spId and userid, and takes one
			// row. Unless all three tables match, the map stays empty.
			builder.append("select t.*, a.sp_audit_type,a.samemdnmaxnum ,a.minsendtotal,a.no_limit_mdn,a.isvalidbome,a.sp_audit_number,a.is_flowcode,a.samecontentmaxnum,a.begin_send_time,a.end_send_time,a.send_type,a.plan_send_time,a.content_type,su.username,su.password,su.error_count,su.id as createid,su.role_id ,su.month_limit_num,su.day_limit_num \n");
			builder.append("  from sms_sp_info t, sms_api_setting a ,sms_sp_user_info su \n");
			builder.append(" where t.id = a.sp_id                \n");
			builder.append("   and su.sp_id=t.id                      \n");
			builder.append("   and t.id = ?                         \n");
			builder.append("   and su.id = ?                  \n");
			builder.append("    limit 1                 \n");
			String sql = builder.toString();
			stmt = conn.prepareStatement(sql);
			// spId must parse as an int. Otherwise the error is printed, the query is skipped and
			// an empty map is returned.
			stmt.setInt(1, Integer.valueOf(spId));
			stmt.setString(2, userid);
			log.info("spuserinfosql--------------："+builder.toString());
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				map.put("id", rs.getInt("id")+"");
				// Nullable text columns become empty strings. is_lock, samemdnmaxnum,
				// sp_audit_type and samecontentmaxnum are copied as they are and may be null.
				// fee_type turns SQL NULL into the text null.
				map.put("ip", rs.getString("ip")==null?"":rs.getString("ip"));
				map.put("status", rs.getInt("status")+"");
				map.put("mobile_prefix", rs.getString("mobile_prefix")==null?"":rs.getString("mobile_prefix"));
				map.put("mobile_suffix", rs.getString("mobile_suffix")==null?"":rs.getString("mobile_suffix"));
				map.put("unicom_prefix", rs.getString("unicom_prefix")==null?"":rs.getString("unicom_prefix"));
				map.put("unicom_suffix", rs.getString("unicom_suffix")==null?"":rs.getString("unicom_suffix"));
				map.put("report_url", rs.getString("report_url")==null?"":rs.getString("report_url"));
				map.put("reply_url", rs.getString("reply_url")==null?"":rs.getString("reply_url"));
				map.put("username", rs.getString("username")==null?"":rs.getString("username"));
				map.put("password", rs.getString("password")==null?"":rs.getString("password"));
				map.put("is_lock", rs.getString("is_lock"));
				map.put("telecom_prefix", rs.getString("telecom_prefix")==null?"":rs.getString("telecom_prefix"));
				map.put("telecom_suffix", rs.getString("telecom_suffix")==null?"":rs.getString("telecom_suffix"));
				map.put("mobile_num", rs.getString("mobile_num")==null?"":rs.getString("mobile_num"));
				map.put("unicom_num", rs.getString("unicom_num")==null?"":rs.getString("unicom_num"));
				map.put("telecom_num", rs.getString("telecom_num")==null?"":rs.getString("telecom_num"));
				
				map.put("fee_type", rs.getString("fee_type")+"");
				map.put("samemdnmaxnum", rs.getString("samemdnmaxnum"));
				map.put("beginSendTime", rs.getString("begin_send_time")==null?"":rs.getString("begin_send_time"));
				map.put("endSendTime", rs.getString("end_send_time")==null?"":rs.getString("end_send_time"));
				map.put("sendType", rs.getString("send_type")==null?"":rs.getString("send_type"));
				map.put("planSendTime", rs.getString("plan_send_time")==null?"":rs.getString("plan_send_time"));
				// getInt returns 0 for SQL NULL, so these numeric entries read "0" when the column
				// is empty.
				map.put("is_audit_word", rs.getInt("is_audit_word")+"");
				map.put("error_count", rs.getInt("error_count")+"");
				map.put("groupid", rs.getInt("groupid")+"");
				map.put("sp_channelconfig", rs.getInt("sp_channelconfig")+"");
				map.put("sp_audit_type", rs.getString("sp_audit_type"));
				map.put("minsendtotal", rs.getInt("minsendtotal")+"");
				map.put("no_limit_mdn", rs.getString("no_limit_mdn")==null?"":rs.getString("no_limit_mdn"));
				map.put("signature", rs.getString("signature")==null?"":rs.getString("signature"));
				map.put("isvalidbome", rs.getInt("isvalidbome")+"");
				map.put("content_type", rs.getInt("content_type")+"");
				map.put("createid", rs.getInt("createid")+"");
				map.put("sp_audit_number", rs.getInt("sp_audit_number")+"");
				map.put("samecontentmaxnum", rs.getString("samecontentmaxnum"));
				map.put("is_flowcode", rs.getString("is_flowcode")==null?"":rs.getString("is_flowcode"));
				map.put("is_api", rs.getString("is_api")==null?"":rs.getString("is_api"));
				// Missing limits default to "0" rather than to an empty string, unlike the text
				// columns above.
				map.put("month_limit_num", rs.getString("month_limit_num")==null?"0":rs.getString("month_limit_num"));
				map.put("day_limit_num", rs.getString("day_limit_num")==null?"0":rs.getString("day_limit_num"));
				
				log.debug("map:" + JSONObject.fromObject(withoutPassword(map)));
				// The map is stored in Redis only after a row is found, so an unmatched spId and
				// userid pair goes to the database on every call.
				JedisUtil.setObject(key, map, 300);
			}
		} catch (Exception e) {
			// If caching fails after the map is filled, the error is only printed and the filled
			// map is still returned.
			e.printStackTrace();
		} finally {
			try {
				if(stmt!=null)stmt.close();
				if(conn!=null)conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	return map;
	}
	
}
