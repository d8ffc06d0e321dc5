package cn.com.talrolor.base.jdbc.dao;

import java.util.List;
import java.util.Map;

/**
 * Scheduled-send task queries. It extends the empty BaseDaoJdbc, so it adds no methods beyond
 * those declared here.
 */
public interface CrontabDaoJdbc extends BaseDaoJdbc{
	
	
	/**
	 * 方法描述： 定时任务查询
	 */
	public List<Map<String, String>> getAllBookSendCrontab(String sendTime);

	/**
	 * 方法描述： 查询定时任务的签名ID和发送类型ID
	 */
	public Map<String, String> getSpInfoById(Long spId);
	/**
	 * 根据 smssend的id查询该任务的审核状态
	 */
	public Map<String, String> getTaskById(Long taskId);
	

	
	/**
	 * 更新定时发送任务
	 */
	public void upateCrontab(Map<String, Integer> crontab);
	
	/**
	 * 查询一次性发送任务或循环发送任务的停止发送的任务
	 */
	public List<Map<String, String>> getNotSendCrontab();
		
	public List<Map<String, String>> getLoopSendCrontab();
	
	
	public Map<String, String> sendMdns(String spId, Long cronId);
	
	/**
	 * 一次性发送任务查询手机号位数
	 */
	public String getSendMdn(String spId, Long cronId);
	
	/**
	 * Takes the same spId and cronId pair as sendMdns, but returns a list of maps instead of a
	 * single map.
	 */
	public List<Map<String, String>> sendMdnsNew(String spId, Long cronId);
	
	
	public Map<String, String> getMessageContent(String spId,String imessageId) ;
	
	
	/**
	 * 插入生日祝福发送成功的记录
	 */
	public void insertBirthDaySendRecord(Map<String, Object> params);
	
	/**
	 * 根据签名ID查询出客户信息
	 */
	public Map<String, String> getUserInfo(String spID);
	
	/** 
	* 查询所有签名ID
	*/
	public List<String> getspIdList();
	
	
	/**
	 * 查询出生日记录是否存在
	 */
	public Integer getBirthdayRecord(String cronId,String spId,String mobile);

}
