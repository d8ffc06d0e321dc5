/*
 * Runs the send step for one scheduled API task. sendMsg with a latch starts a SendSmsThread,
 * whose run calls the single-argument sendMsg and then counts the latch down. That method looks up
 * the task row and hands it to SendToApiPcHandler.sendIMessageHttp only when the row's status is
 * 0. It then writes the outcome back through upateApiCrontab. The outer instance is shared by
 * every thread it starts, and its methods keep no state between calls.
 */
package cn.com.talrolor.handler;

import cn.com.talrolor.base.jdbc.dao.CrontabDaoJdbc;
import cn.com.talrolor.base.jdbc.dao.impl.CrontabDaoJdbcImpl;
import cn.com.talrolor.base.jdbc.dao.impl.SendApiCrontabTaskDaoImpl;
import cn.com.talrolor.util.SystemConstant;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class SendApiBookThread {
	private static Logger logger = Logger.getLogger(SendApiBookThread.class);
	public void sendMsg(Map<String,String> apiMap, CountDownLatch cdl) {
		try {
			SendSmsThread st = new SendSmsThread(apiMap,cdl);
			st.start();
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("process line error: " + e);
		}
	}
	
	public void sendMsg(Map<String,String> apiMap) {
		String taskId = apiMap.get("TASKID");
		String spId=apiMap.get("SPID");
		String id = apiMap.get("ID");
		SendApiCrontabTaskDaoImpl sendApiCrontabTaskDao = new SendApiCrontabTaskDaoImpl();
		
		logger.info("start CrontabSend id:"+id+",taskId:"+taskId+",spId:"+spId);
		// Starts as failed, so any exception in the try below still ends with NOT_PASS being
		// written. A missing status or a failed lookup inside sendIMessageHttp is caught there and
		// lands here as a failed row.
		int resultStatus = SystemConstant.VALUE_OF_STATUS_NOT_PASS;
		        
        // Without a task id there is nothing to look up, so the row is marked failed at once and
        // no thread-side work follows.
        if(apiMap.get("TASKID")==null){
				sendApiCrontabTaskDao.upateApiCrontab(id,SystemConstant.VALUE_OF_STATUS_NOT_PASS);//发送失败
				return;
			}
        
		try {
			CrontabDaoJdbc crontabDaoJdbc = new CrontabDaoJdbcImpl();
			Map<String, String> sendtask = crontabDaoJdbc.getTaskById(Long.parseLong(taskId));
			// A null or empty row means the task id matched nothing, so the row is failed before
			// status is read.
			if(sendtask==null||sendtask.size()<1){
				sendApiCrontabTaskDao.upateApiCrontab(id,SystemConstant.VALUE_OF_STATUS_NOT_PASS);//发送失败
				return;
			}
			String userid=sendtask.get("userid");
			//状态为0（未发送）时才发送
			if(0==Integer.parseInt(sendtask.get("status"))){
				//发送短信
				int res = SendToApiPcHandler.sendIMessageHttp(spId,taskId,userid);

				logger.info("res:" + res);
				// sendIMessageHttp returns 0 once the task is handed to the queue, so only such a
				// task ends up SENDED.
				if(res == 0){
					resultStatus = SystemConstant.VALUE_OF_STATUS_SENDED;//发送成功
				}else{
					resultStatus = SystemConstant.VALUE_OF_STATUS_NOT_PASS;//发送失败
				}
			}else{
				resultStatus = SystemConstant.VALUE_OF_STATUS_NOT_PASS;//发送失败
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("============> catch exception: " + e.getMessage());
		}
		
		//更改任务状态
		sendApiCrontabTaskDao.upateApiCrontab(id,resultStatus);
	}
	
	class SendSmsThread extends Thread {
		private Map<String, String> apiMap;
		private CountDownLatch cdl;
		
		public SendSmsThread(Map<String, String> apiMap, CountDownLatch cdl) {
			this.apiMap = apiMap;
			this.cdl = cdl;
		}
		
		@Override
		public void run() {
			try {
				SendApiBookThread.this.sendMsg(apiMap);
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("process line error: " + e);
			} finally {
				// Counting down in finally releases a caller waiting on the latch even when
				// sendMsg throws; a null latch just skips the count.
				if(cdl!=null){
					cdl.countDown();
				}
			}
		}
	}
	
}
