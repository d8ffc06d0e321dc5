/*
 * Drains the API booked-send tasks that are due, in batches of up to 200. It hands each task to
 * `SendApiBookThread` and waits for the whole batch before fetching again. `sendTime` is taken
 * once, to the minute, so every refetch uses the same cutoff. The loop ends only when a fetch
 * returns no rows.
 */
package cn.com.talrolor.action;

import cn.com.talrolor.base.jdbc.dao.SendApiCrontabTaskDao;
import cn.com.talrolor.base.jdbc.dao.impl.SendApiCrontabTaskDaoImpl;
import cn.com.talrolor.handler.SendApiBookThread;
import cn.com.talrolor.util.DbUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class SendApiBookMessageServer {
	private static Logger log = Logger.getLogger(SendApiBookMessageServer.class);
	/**
	 * Passed as the row limit of each fetch, so at most 200 tasks are in flight at once.
	 */
	private static int thread_size = 200;
	private SendApiBookThread sendApiBookThread = null;
	private static FastDateFormat f = FastDateFormat.getInstance("yyyy-MM-dd HH:mm");

	public SendApiBookMessageServer() {
		sendApiBookThread = new SendApiBookThread();
	}
	
	public static void main(String[] args) {
		DbUtil.configure();
		SendApiBookMessageServer sendApiBookMessageServer = new SendApiBookMessageServer();
		sendApiBookMessageServer.sendMsg();
	}
	
	public void sendMsg(){
		try {
			String sendTime = f.format(new Date());
			SendApiCrontabTaskDao sendApiCrontabTaskDao = new SendApiCrontabTaskDaoImpl();
			List<Map<String, String>> limitSendApiCrontabTask = sendApiCrontabTaskDao.getLimitSendApiCrontabTask(sendTime,thread_size);
			int len = limitSendApiCrontabTask.size();
			CountDownLatch cdl;
			log.info("start crontabs size = " + len);
			while(len > 0){
				// The latch starts at the batch size. `await` below returns only after it has been
				// counted down that many times, which is done through the latch given to each
				// task.
				cdl = new CountDownLatch(len);
				for(int i = 0;i < len;i++){
					this.sendApiBookThread.sendMsg(limitSendApiCrontabTask.get(i),cdl);
				}
				cdl.await();
				// Rows still matching after a batch come back in the next fetch, so termination
				// depends on handled tasks dropping out of this query.
				limitSendApiCrontabTask = sendApiCrontabTaskDao.getLimitSendApiCrontabTask(sendTime,thread_size);
				len = limitSendApiCrontabTask.size();
				log.info("end crontabs size = " + len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including an interrupted `await`, ends the draining for this run.
			log.error(e.getMessage(), e);
		}
	}
}
