/*
 * Turns a stored API send task into a queue message. invokeTaskMap joins the task's crontab row
 * with the sender's row into one map. sendIMessageHttp copies those values into a request map and
 * picks a queue name. putQNew flattens the request into a 19-slot JSON array and pushes it either
 * to RocketMQ through SendToMQHandler or onto a Redis list through JedisUtil. mq_type, read once
 * at class load, decides which of the two transports every call uses.
 */
package cn.com.talrolor.handler;

import cn.com.talrolor.base.jdbc.dao.SendApiCrontabTaskDao;
import cn.com.talrolor.base.jdbc.dao.impl.SendApiCrontabTaskDaoImpl;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemConstant;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SendToApiPcHandler {

	private static final Logger log = Logger.getLogger(SendHandler.class);
	private static String mq_type = SystemConstant.getString("mq_type");


	
	// 获取转给api的sendtask的参数
	public static Map<String,String> invokeTaskMap(String spId,String taskId,String userid) {
		
		SendApiCrontabTaskDao sendApiCrontabTaskDao = new SendApiCrontabTaskDaoImpl();
		
		Map<String, String> taskmap = new HashMap<String, String>();
		
	    // Both lookups must return a map; a null from either throws NullPointerException at its
	    // first get below.
	    Map<String, String> apiSendCrontabTaskMap = sendApiCrontabTaskDao.getApiSendCrontabTask(taskId);
	    
	    Map<String, String> map = sendApiCrontabTaskDao.getSpById(spId, userid);

		taskmap.put("taskId", String.valueOf(taskId));
		// Sender fields fall back to "" and is_flowcode to "0" when absent. Task fields such as
		// totals, numbers and content are copied as they are and may be null.
		taskmap.put("GroudId", map.get("groupid"));
		taskmap.put("is_flowcode", map.get("is_flowcode")==null?"0":map.get("is_flowcode"));
		taskmap.put("spId", String.valueOf(spId));
		taskmap.put("unicom_total", apiSendCrontabTaskMap.get("unicom_num"));
		taskmap.put("mobile_total", apiSendCrontabTaskMap.get("mobile_num"));
		taskmap.put("telcom_total", apiSendCrontabTaskMap.get("telecom_num"));
		taskmap.put("source", "api");  // 表示来源是 API
		taskmap.put("taskPriority", "2000");				
		taskmap.put("unicomMdns", apiSendCrontabTaskMap.get("unicomMdns"));				
		taskmap.put("mobileMdns", apiSendCrontabTaskMap.get("mobileMdns"));				
		taskmap.put("telcomMdns", apiSendCrontabTaskMap.get("telcomMdns"));				
		taskmap.put("content", apiSendCrontabTaskMap.get("content"));				
		taskmap.put("extendAccessNum", apiSendCrontabTaskMap.get("extendAccessNum"));				
		taskmap.put("unicom_pa_num", map.get("unicom_num")==null?"":map.get("unicom_num"));				
		taskmap.put("mobile_pa_num", map.get("mobile_num")==null?"":map.get("mobile_num"));				
		taskmap.put("telcom_pa_num", map.get("telecom_num")==null?"":map.get("telecom_num"));				
		taskmap.put("mobile_suffix", map.get("mobile_suffix")==null?"":map.get("mobile_suffix"));				
		//添加sn和msgFmt
		String sn = apiSendCrontabTaskMap.get("sn");
		String msgFmt = apiSendCrontabTaskMap.get("msgFmt");
		// sn and msgFmt are added only when non-empty, so later steps can test for them with a
		// null check alone.
		if(sn!=null&&!"".equals(sn)){
			taskmap.put("sn", sn);
		}
		if(msgFmt!=null&&!"".equals(msgFmt)){
			taskmap.put("msgFmt", msgFmt);
		}
	
		return taskmap;
	}
	// api 短信发送请求
	public static int sendIMessageHttp(String spId,String taskId,String userid){
		// Called outside the try, so lookup errors reach the caller. Failures after this point are
		// logged, and -1 is returned; 0 means the task was queued.
		Map<String, String> map = invokeTaskMap(spId, taskId, userid);
		// Only the catch sets -1, so reaching the end of putQNew without an exception counts as
		// queued, even if the broker later reports a failure in its callback.
		int result = 0;
		String taskID = map.get("taskId");

	    try {
			Map<String, String> paramMap = new HashMap<String, String>();
			/**
			 * taskId;GroudId;spId;unicom_total,mobile_total;telcom_total
			 * ;taskPriority;unicomMdns; mobileMdns;telcomMdns
			 */
			paramMap.put("taskId", taskID);
			paramMap.put("GroudId", map.get("GroudId"));
			paramMap.put("platform", map.get("is_flowcode"));
			paramMap.put("spId", map.get("spId"));
			paramMap.put("unicom_total", map.get("unicom_total"));
			paramMap.put("mobile_total", map.get("mobile_total"));
			paramMap.put("telcom_total", map.get("telcom_total"));
			paramMap.put("taskPriority", map.get("taskPriority"));
			paramMap.put("unicomMdns", map.get("unicomMdns"));
			paramMap.put("mobileMdns", map.get("mobileMdns"));
			paramMap.put("telcomMdns", map.get("telcomMdns"));
			paramMap.put("content", map.get("content"));
			paramMap.put("extendAccessNum", map.get("extendAccessNum")==null?"":map.get("extendAccessNum"));
			paramMap.put("unicom_pa_num", map.get("unicom_pa_num"));
			paramMap.put("mobile_pa_num", map.get("mobile_pa_num"));
			paramMap.put("telcom_pa_num", map.get("telcom_pa_num"));
			paramMap.put("mobile_suffix", map.get("mobile_suffix"));
			paramMap.put("source", "api"); // 用于表识 api
			//添加sn和msgFmt
			if(map.get("sn")!=null){
				paramMap.put("sn", map.get("sn"));
			}
			if(map.get("msgFmt")!=null){
				paramMap.put("msgFmt", map.get("msgFmt"));
			}
			// invokeTaskMap never puts a send_priority key, so level falls back to "1" and the
			// queue name comes out as apipc_yx_1.
			String level = map.get("send_priority");
			if (null == level || "".equals(level))
				level = "1";
			String quename_prefix = "apipc_yx_";

			String queueName = quename_prefix + level;
			paramMap.put("queuename", queueName);

			SendToApiPcHandler.putQNew(paramMap);
			
	    } catch (Exception e) {
	    	log.warn("fail taskID:" + taskID);
			e.printStackTrace();
			result = -1;
		}

		return result;
	}
	
	public static void putQNew(Map<String, String> map) {
		String taskID = map.get("taskId");
		String spId = map.get("spId");
		// Fields are identified by position in the array, not by name, so slot order must stay as
		// it is. Keys absent from the map leave their slot null: price, intMdns and userId when
		// called from sendIMessageHttp, and sn or msgFmt when missing. GroudId, platform, source
		// and mobile_suffix have no slot.
		String[] obj = new String[19];

		obj[0] = map.get("price");
		obj[1] = map.get("taskId");
		obj[2] = map.get("intMdns");
		obj[3] = map.get("spId");
		obj[4] = map.get("unicom_total");
		obj[5] = map.get("mobile_total");
		obj[6] = map.get("telcom_total");
		obj[7] = map.get("taskPriority");

		obj[8] = map.get("unicomMdns");
		obj[9] = map.get("mobileMdns");
		obj[10] = map.get("telcomMdns");
		obj[11] = map.get("content");
		obj[12] = map.get("extendAccessNum")==null?"":map.get("extendAccessNum");
		obj[13] = map.get("unicom_pa_num");
		obj[14] = map.get("mobile_pa_num");
		obj[15] = map.get("telcom_pa_num");
		obj[16] = map.get("userId");
		
		//添加sn和msgFmt
		if(map.get("sn")!=null){
			obj[17] = map.get("sn");
		}
		if(map.get("msgFmt")!=null){
			obj[18] = map.get("msgFmt");
		}
		long begin = System.currentTimeMillis();
		JSONArray array = new JSONArray();
		String array_string = "";
		// All 19 slots are added, nulls included, so the array length stays fixed whatever the
		// input.
		for (int i = 0; i < obj.length; i++) {
			array.add(obj[i]);
		}
		array_string = array.toString();

		String queuename = map.get("queuename");
		// With mq or rocket, the queue name becomes the RocketMQ topic, with tag apipc and the
		// task id as key. Any other mq_type, null included, falls through to Redis.
		if ("mq".equals(mq_type)||"rocket".equals(mq_type)) {
			// Always true: send returns before delivery is known.
			boolean result = SendToMQHandler.getInstance().send(array_string, queuename, "apipc",taskID);
			long end = System.currentTimeMillis() - begin;
			log.info(queuename + "," + spId + ",tId:" + taskID + ","
					+ result + "(" + end + "ms)");
		} else {
			// The long returned by JedisUtil.lpush is logged as len; for Redis LPUSH that is the
			// list length after the push.
			long mq_size = JedisUtil.lpush(queuename, new String[]{array_string});
			long end = System.currentTimeMillis() - begin;
			log.info(queuename + "," + spId + ",tId:" + taskID + "," + "len:" + mq_size + "(" + end
					+ "ms)");
		}

	}
}
