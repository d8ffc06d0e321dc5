/*
 * Declares data access for scheduled API sending: due tasks read in batches, each task's content
 * and account settings, and status write-back.
 */
package cn.com.talrolor.base.jdbc.dao;

import java.util.List;
import java.util.Map;

/**
 * 定时API发送的脚本
 *
 */
public  interface SendApiCrontabTaskDao  extends BaseDaoJdbc{
		
	
	/**
	 * 获取定时API发送的任务
	 * @return List<Map<String,String>> 
	 */
	public List<Map<String, String>> getLimitSendApiCrontabTask(String sendTime,int limitNum);
	
	
	/**
	 * Looks up the merged settings for one spId and userid pair.
	 */
	public Map<String, String> getSpById(String spId,String userid);
	
	/**
	 * 获取定时API发送的内容
	 * @param taskId
	 * @return Map<String,String> apiSendMap
	 */
	public Map<String, String> getApiSendCrontabTask(String taskId);
	
	
	/**
	 *  更新API定时任务状态
	 */
	 public void upateApiCrontab(String  apiCrontabTaskId,Integer status);
	 	
	
}
