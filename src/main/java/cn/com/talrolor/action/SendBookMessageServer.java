/*
 * Runs one scheduled pass. It sends due booked tasks, then API booked tasks through
 * `SendApiBookMessageServer`, then birthday messages, and finally closes the Proxool pool, the
 * Jedis pool and the MQ client. `sendSMS` fetches the crontab rows due at the current minute and
 * checks each row's SP and task. For an unsent task it calls
 * `SendHandler.reserveSendAndSendIMessage`, and it gathers a status per crontab ID, which
 * `upateCrontab` writes in one batch at the end.
 */
package cn.com.talrolor.action;

import cn.com.talrolor.base.jdbc.dao.CrontabDaoJdbc;
import cn.com.talrolor.base.jdbc.dao.impl.CrontabDaoJdbcImpl;
import cn.com.talrolor.handler.SendHandler;
import cn.com.talrolor.handler.SendToMQHandler;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemConstant;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.logicalcobwebs.proxool.ProxoolFacade;

public class SendBookMessageServer {
	private static Logger log = Logger.getLogger(SendBookMessageServer.class);
	private static FastDateFormat f = FastDateFormat.getInstance("yyyy-MM-dd HH:mm");

	public static void main(String[] args) {
		DbUtil.configure();
		SendBookMessageServer server = new SendBookMessageServer();
		// An exception in one stage skips the stages after it, but the shutdown below still runs.
		try {
        	log.info("=================> SendBookMessageServer");
			server.sendSMS();
        	log.info("=================> SendBookMessageServer end");
        	
        	log.info("=================> SendApiBookMessageServer");
        	SendApiBookMessageServer sendApiBookMessageServer = new SendApiBookMessageServer();
        	sendApiBookMessageServer.sendMsg();
        	log.info("=================> SendApiBookMessageServer end");
        	
        	SendBirthdayMessageServer s = new SendBirthdayMessageServer();
            s.sendSMS();
            log.info("=================> SendBirthdayMessageServer end");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		// Closing comes after all three stages, which use the database, Redis and MQ helpers;
		// closing earlier would cut off the later stages.
		ProxoolFacade.shutdown();
		
		JedisUtil.closePool();
		
		// mq client close
		SendToMQHandler.getInstance().close();
	}

	public void sendSMS() throws ParseException {
		// Minute precision: all rows due up to this minute's cutoff are meant to be picked up by
		// `getAllBookSendCrontab`.
		String sendTime = f.format(new Date());
		CrontabDaoJdbc crontabDao = new CrontabDaoJdbcImpl();
		List<Map<String, String>> crontabs = crontabDao.getAllBookSendCrontab(sendTime);
		log.info(" crontabs size = "+crontabs.size());
		String id = "";
		String taskId = "";
		String spId = "";
		Map<String, String> task = null;//查出task的基本信息
		// Maps crontab ID to its final status. An ID seen twice keeps the status put last, and
		// nothing is written until `upateCrontab` after the loop.
		Map<String, Integer> ids = new HashMap<String, Integer>();
		
		for (Map<String, String> each : crontabs) {
			log.info("CrontabSend id: "+each.get("ID"));

			// A row without a task is marked NOT_PASS without any lookup.
			if (each.get("TASKID") == null) {
				ids.put(each.get("ID"), SystemConstant.VALUE_OF_STATUS_NOT_PASS);
                continue;
            }
			
			taskId = each.get("TASKID");
			spId = each.get("SPID");
			// `id` is set before the `try`, so the `catch` below marks this row and not the row
			// before it.
			id = each.get("ID");
			
			try {
				Map<String, String> sp = crontabDao.getSpInfoById(Long.parseLong(spId));//查出sp的基本信息
				if (sp == null || sp.size() < 1) {
					ids.put(id, SystemConstant.VALUE_OF_STATUS_NOT_PASS);
	                continue;
	            }
				task = crontabDao.getTaskById(Long.parseLong(taskId));//查出task的基本信息
				if (task == null || task.size() < 1) {
                    ids.put(id, SystemConstant.VALUE_OF_STATUS_NOT_PASS);
                    log.info("==========>sendtask is null,task.size:"+(task == null ? 0 : task.size()));
					continue;
				}
				
				// A null or non-numeric value throws and is caught below, which marks the row NOT_PASS.
				Integer status = Integer.parseInt(sp.get("status"));//sp状态是否可用
				Integer is_lock = Integer.parseInt(sp.get("isLock"));//sp是否被锁定
				
				String feeType = sp.get("feeType");//计费类型
				String allnumber = task.get("allNum");//可用数量
				String total = task.get("total");//总共发送数量
				String sendtype = task.get("sendtype");//类型
				
				// Both values must be exactly 1. For example, `status` 1 with `isLock` 0 gives
				// NOT_PASS.
				if(status != 1 || is_lock != 1){//可用且没有锁定的
					ids.put(id, SystemConstant.VALUE_OF_STATUS_NOT_PASS);
					continue;
				}
				log.info("================>taskId is: " + taskId);
				// Only a task with status 0 is sent; any other status marks the crontab NOT_PASS,
				// so a task is not sent twice.
				if( 0 == Integer.parseInt(task.get("status"))){//状态为未发送，防止重复发送
					int res = SendHandler.reserveSendAndSendIMessage(
							spId, Long.parseLong(taskId),"", 
							feeType, allnumber, total, sendtype);
					log.info("res:"+res);
					// Only a result of 1 counts as sent; every other return value gives NOT_PASS.
					if(res == 1){//发送成功
						ids.put(id, SystemConstant.VALUE_OF_STATUS_SENDED);
					}else{
						ids.put(id, SystemConstant.VALUE_OF_STATUS_NOT_PASS);
					}
				}else{
					ids.put(id, SystemConstant.VALUE_OF_STATUS_NOT_PASS);
				}
			} catch (Exception e) {
				e.printStackTrace();

				log.info("============> catch exception: " + e.getMessage());
				ids.put(id, SystemConstant.VALUE_OF_STATUS_NOT_PASS);

			}
		}
		// One batch update covers every row handled. If no rows were due, it gets an empty map.
		crontabDao.upateCrontab(ids);	
	}
	
}
