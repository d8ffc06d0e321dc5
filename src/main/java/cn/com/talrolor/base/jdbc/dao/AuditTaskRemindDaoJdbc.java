package cn.com.talrolor.base.jdbc.dao;

import java.util.List;
import java.util.Map;

/**
 * 类描述：客户任务审核提醒服务接口
 */
public interface AuditTaskRemindDaoJdbc {
	
	
	 /**
	  * Lists one row per user whose pending audit reminders are overdue, with the overdue task
	  * count.
	  */
	 public List<Map<String, String>> getAllAuditTaskRemind();
	 
	/** 
	* 更新用户审核任务的提醒状态
	* @param remindStatus
	* @param userId
	* @return 受影响的行数
	*/
	 
	 public int updateUserAduitTaskRemind(int remindStatus,int userId);

}
