/*
 * Runs a thread that, every 20 seconds, sends the loop-send crontab messages through one HTTP POST
 * per crontab. `run` loops forever, calling `sendSMS` and then sleeping. For each crontab,
 * `sendSMS` looks up the SP info, the message content and the comma-joined mobiles, and checks the
 * Redis key `loop_<cron_id>` so the same crontab is not resent. It then posts `spId`, content and
 * mobiles to the configured `sendNoIDInterface` URL. A response containing `result=1000` sets that
 * key for 500 seconds. The static block loads `log4j.properties` from the classpath root directory
 * and rechecks it every 60 seconds.
 */
package cn.com.talrolor.action;

import cn.com.talrolor.base.jdbc.dao.CrontabDaoJdbc;
import cn.com.talrolor.base.jdbc.dao.impl.CrontabDaoJdbcImpl;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemConstant;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LoopSendSmsServer extends Thread {
    private Logger log = Logger.getLogger(LoopSendSmsServer.class);
	/**
	 * One client serves every pass of the run loop; each request's connection is released in the
	 * `finally` block of `sendSMS`.
	 */
	HttpClient httpClient = new HttpClient();
	
	static {
		// The directory of the classpath root is found by turning the resource URL for "/" into a
		// file path.
		String path = new File(URI.create(LoopSendSmsServer.class.getResource("/").toString())).getPath();
        PropertyConfigurator.configureAndWatch(path + File.separator
                + "log4j.properties", 60000);
	}
	
	public static void main(String[] args) {
		DbUtil.configure();
		LoopSendSmsServer s = new LoopSendSmsServer();
		s.start();
	}
	
    @Override
    public void run() {
        while (true) {
            try {
                try {
                    sendSMS();
                } catch (RuntimeException e) {
                    // A failed pass is logged; the thread goes on with the next one.
                    log.error(e.getMessage(), e);
                }
                // 20 * 1000 = 20000 ms. The sleep follows both good and failed passes, because a
                // `RuntimeException` is caught inside.
                Thread.sleep(20*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

	private void sendSMS() {
		CrontabDaoJdbc crontabDao = new CrontabDaoJdbcImpl();
		List<Map<String, String>> crontabs = crontabDao.getLoopSendCrontab();//查询出所有的循环发送任务
		Long cron_id = 0L;
		String spId = "0";
		String imessage_id = "0";
		String messageContent = "";
		
		if (crontabs.size() < 1) {
			log.info("==============>no LoopSendSmsServer send!");
			return;
		}
		
		Map<String, String> sp;
		Map<String, String> content;
		String mobiles;
		String res;
		String http_url;
		String resSendinfox = null;
		for (Map<String, String> each : crontabs) {
			// A non-numeric `cron_id` throws a `RuntimeException` that ends the whole pass; `run`
			// logs it and sleeps.
			cron_id = Long.parseLong(each.get("cron_id"));
			spId = each.get("spId");
			imessage_id = each.get("imessage_id");
			
			sp = crontabDao.getSpInfoById(Long.parseLong(spId));//查出任务对应的sp的基本信息
			if (sp == null || sp.size() <= 0) {
				continue;
			}
			content = crontabDao.getMessageContent(spId, imessage_id);//查出任务对应的短信息
			if (content == null || content.size() <= 0) {
				continue;
			}
			
			messageContent = content.get("messageContent");//短信息
			mobiles = crontabDao.getSendMdn(spId, cron_id);//对应的号码
			// An empty mobiles string means the crontab has no numbers to send to, so it is
			// skipped without a Redis lookup.
			if(mobiles.length() < 1) continue;
				
				res = JedisUtil.get("loop_"+cron_id);
				log.info("==============>crontab send id: "+cron_id+",res:"+res);
				// A stored "1" is what a successful send writes at `setex` below. So a crontab
				// that was just sent is skipped until its key expires; an empty value or a mobiles
				// string of one character also skips it.
				if(mobiles == null || mobiles.length() <= 1 || "".equals(res) || "1".equals(res)) {//防止重复发送
					log.info("==============>crontab send id: "+cron_id+",res:"+res+",mobiles:"+mobiles);
					continue;
				}
				
				http_url = SystemConstant.getValueByKey("sendNoIDInterface");
				resSendinfox = null;
				
				// A new `PostMethod` per crontab keeps the parameters of one crontab out of the
				// next request.
				PostMethod post = new PostMethod(http_url);//每次都要重新生成postmethod对象
				try {
				    log.debug("http_url = " + http_url);
					// Parameters go out as GBK, and the response body below is decoded as GBK to
					// match.
					post.getParams().setParameter("http.protocol.content-charset", "gbk");
					post.addParameter("spId", spId);
					post.addParameter("content", messageContent);
					post.addParameter("mobiles", mobiles);
					httpClient.executeMethod(post);//发送数据
					resSendinfox = new String(post.getResponseBody(), "gbk");
					log.info("==>send mdns: " + mobiles +" , and spId: "+spId +",resSendinfox:"+resSendinfox);
					
					if (resSendinfox != null && resSendinfox.contains("result=1000")) {//是否发送成功
						// The key lives 500 seconds; with a pass every 20 seconds, that blocks
						// about 25 passes.
						JedisUtil.setex("loop_"+cron_id, "1", 500);//防止重复发送
						// The count is the number of comma-separated entries: "a,b,c" gives 3.
						log.info("发送人数========>"+mobiles.split(",").length);
						log.debug("信息发送成功");
					} else {
						log.debug("信息发送不成功");
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.error("=========>exception: " + e.getMessage());
				} finally {
					post.releaseConnection();
				}
		}
	}

}
