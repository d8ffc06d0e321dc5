/*
 * Finds users whose audit reminders are overdue and updates their reminder status. Each call opens
 * one JDBC connection from the base class, and closeConn then closes the result set, statement and
 * connection. Errors are logged rather than thrown, so callers get an empty list or -1 instead of
 * an exception.
 */
package cn.com.talrolor.base.jdbc.dao.impl;

import cn.com.talrolor.base.jdbc.dao.AuditTaskRemindDaoJdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 类描述：客户任务审核提醒服务实现
 */
public class AuditTaskRemindDaoJdbcImpl extends BaseDaoJdbcImpl implements AuditTaskRemindDaoJdbc {
	
	private Logger log = Logger.getLogger(AuditTaskRemindDaoJdbcImpl.class);
	
	

	 @Override
	 public List<Map<String, String>> getAllAuditTaskRemind(){
		 List<Map<String,String>> crontabs = new ArrayList<Map<String,String>>();
		 // Groups by user, so each row is one user plus countTask, the number of that user's
		 // unreminded audit rows on tasks with user_audit_status 1 whose deadline has passed. The
		 // deadline is create_time plus the user's audit_overtime minutes. Example: a row created
		 // at 10:00 with audit_overtime 30 counts only after 10:30.
		 String sql ="SELECT i.id userId,i.username,i.`password`,i.`name`, i.mdn,i.sp_id,COUNT(t.id) countTask  FROM sms_send_user_audit a,sms_sp_user_info i,sms_send_audit_task t  WHERE " +
		 		"a.user_id = i.id AND a.send_task_id = t.id  AND a.remind_status = 0 AND i.audit_overtime_status = 1  " +
		 		"AND i.mdn != '' AND i.mdn IS NOT NULL AND t.user_audit_status = 1  " +
		 		"AND SYSDATE() > DATE_ADD(a.create_time,INTERVAL i.audit_overtime MINUTE) GROUP BY i.id ";
		 PreparedStatement pst = null;
		 Connection connection = null;
		 ResultSet rs = null;
		 try {
			connection = this.getConn();
			pst = connection.prepareStatement(sql);
			rs = pst.executeQuery();
			Map<String, String> map = null;
			 while (rs.next()) {
				// JDBC matches column labels without regard to case, so these upper-case names
				// find the lower-case aliases in the query.
				String userId = rs.getString("USERID");
				String username = rs.getString("USERNAME");
				String password = rs.getString("PASSWORD");
				String name = rs.getString("NAME");
				String mdn = rs.getString("MDN");
				String spId = rs.getString("SP_ID");
				String countTask = rs.getString("COUNTTASK");
				map = new HashMap<String, String>();
				map.put("userId", userId);
				map.put("username", username);
				map.put("password", password);
				map.put("name", name);
				map.put("mdn", mdn);
				map.put("spId", spId);
				map.put("countTask", countTask);
				crontabs.add(map);
			}
		} catch (SQLException ex) {
			log.info("查询审核任务提醒异常",ex);
		}finally{
			this.closeConn(rs, pst, connection);
		}
		return crontabs;
			 
	 }
	
	@Override
	public int updateUserAduitTaskRemind(int remindStatus,int userId){
		// Sets the status on every audit row of the user, not on a single task.
		String sql ="UPDATE sms_send_user_audit s SET  s.remind_status = ? WHERE s.user_id = ? ";
		PreparedStatement pst = null;
		Connection connection = null;
		// Stays -1 when the update fails, so callers can tell a failure apart from an update that
		// matched zero rows.
		int result = -1;
		try {
			connection = getConn();
			pst = connection.prepareStatement(sql);
			pst.setLong(1,remindStatus);
			pst.setInt(2, userId);
			result = pst.executeUpdate();
		} catch (SQLException ex) {
			log.info("查询审核任务提醒异常",ex);
		}finally{
			this.closeConn(null, pst, connection);
		}
		return result;
	}
	
	
	public void closeConn(ResultSet rs,PreparedStatement pst,Connection connection){
		if(rs!=null){
			try {
				rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if(pst!=null){
			try {
				pst.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		if(connection!=null){
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}
