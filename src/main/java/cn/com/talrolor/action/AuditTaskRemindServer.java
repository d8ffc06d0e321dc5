/*
 * Sends one SMS reminder to each user who has audit tasks waiting, then marks that user as
 * reminded. `send()` loads the reminder rows from the DAO and skips any row without an `mdn`. For
 * each remaining row it builds a message from `countTask` and a link with a random query value,
 * and sends it with that row's own `spId`, `username` and `password`. It then sets the user's
 * remind status to done. `main` calls `DbUtil.configure()` before any DAO is created.
 */
package cn.com.talrolor.action;

import cn.com.talrolor.base.jdbc.dao.AuditTaskRemindDaoJdbc;
import cn.com.talrolor.base.jdbc.dao.impl.AuditTaskRemindDaoJdbcImpl;
import cn.com.talrolor.util.AlarmUtil;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemConstant;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

public class AuditTaskRemindServer {
	private Logger log = Logger.getLogger(AuditTaskRemindServer.class);

	public static void main(String[] args) {
		DbUtil.configure();
		new AuditTaskRemindServer().send();
	}
	
	public void send() {
		log.info("执行审核任务提醒查询");
		AuditTaskRemindDaoJdbc auditTaskRemindDaoJdbc = new AuditTaskRemindDaoJdbcImpl();
		List<Map<String, String>> allAuditTaskRemindList = auditTaskRemindDaoJdbc.getAllAuditTaskRemind();
		
		// A null list and an empty list are handled alike: size 0 is logged and nothing is sent.
		if(null == allAuditTaskRemindList || allAuditTaskRemindList.size() == 0){
			log.info("审核任务需要提醒：allAuditTaskRemindList.size:"
					+ (allAuditTaskRemindList == null ? 0 : allAuditTaskRemindList.size()));
			return;
		}
		for (Map<String, String> map : allAuditTaskRemindList) {
			String userId = map.get("userId");
			String username = map.get("username");
			String password = map.get("password");
			String mdn = map.get("mdn");
			String spId = map.get("spId");
			String countTask = map.get("countTask");
			
			if(null == mdn || "".equals(mdn)){
				log.info("userId:" + userId + " 为空，所以不会发送提醒短信");
				continue;
			}
			
			// `nextInt(10000)` gives 0 to 9999, so the link ends in a value such as `random=4217`.
			int ran = new Random().nextInt(10000);
			String url = " http://audit.example/remind.html?random=" + ran;
			String msg = "您有###条待审核短信发送任务，如要在手机上审核，请点击:$$$".replace("###", countTask).replace("$$$", url);
			
			AlarmUtil.sendSms(spId, username, password, msg, mdn);
			// The status is updated right after each send. `Integer.valueOf` throws on a null or
			// non-numeric `userId`, which stops the loop for all later rows.
			auditTaskRemindDaoJdbc.updateUserAduitTaskRemind(SystemConstant.REMIND_STATUS_DONE, Integer.valueOf(userId));
		}
	}

}
