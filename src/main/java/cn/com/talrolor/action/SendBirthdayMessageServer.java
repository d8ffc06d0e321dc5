/*
 * Sends birthday SMS for crontabs not yet sent, one HTTP request per contact, and records each
 * accepted send. For each crontab it loads the SP info, the message and the contact list. It goes
 * on only once the current time of day has reached the time in `book_time`. For each contact, the
 * `{姓名}` placeholder is filled with the contact name, and the text up to the first `】` is removed
 * when the SP's `is_need_signture` is "1". The message is posted to `send_sms_url` with that
 * contact row's own login. `getBirthdayRecord` is checked first, so a contact already recorded for
 * the crontab is skipped.
 */
package cn.com.talrolor.action;

import cn.com.talrolor.base.jdbc.dao.CrontabDaoJdbc;
import cn.com.talrolor.base.jdbc.dao.impl.CrontabDaoJdbcImpl;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.HttpClientUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemConstant;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 生日短信发送
 * 
 */
public class SendBirthdayMessageServer {
    private Logger log = Logger.getLogger(SendBirthdayMessageServer.class);
    /**
     * Gives the time of day as digits, such as "093000", which `Integer.parseInt` turns into 93000
     * for the comparison below.
     */
    private static final FastDateFormat FAST_DATE_FORMAT = FastDateFormat.getInstance("HHmmss");

    static {
        String path = new File(URI.create(SendBirthdayMessageServer.class.getResource("/").toString())).getPath();
        PropertyConfigurator.configureAndWatch(path + File.separator + "log4j.properties", 60000);
    }

    public static void main(String[] args) {
        DbUtil.configure();
        SendBirthdayMessageServer s = new SendBirthdayMessageServer();
        s.sendSMS();
    }

    public void sendSMS() {
        log.info("==============>SendBirthdayMessageServer is start!");
        Map<String, String> sp = new HashMap<String, String>();
        CrontabDaoJdbc crontabDao = new CrontabDaoJdbcImpl();
        List<Map<String, String>> crontabs = crontabDao.getNotSendCrontab();//查询出所有未发送的任务
        Long cron_id = 0L;
        String spId = "0";
        String imessage_id = "0";
        String messageContent = "";
        String book_time = "";

        if (crontabs.size() < 1) {
            log.info("==============>no birthDaycrontab send!");
            return;
        }
        
        for (Map<String, String> each : crontabs) {
            cron_id = Long.parseLong(each.get("cron_id"));
            spId = each.get("spId");
            imessage_id = each.get("imessage_id");
            book_time = each.get("book_time");//获取发送时间
            sp = crontabDao.getSpInfoById(Long.parseLong(spId));//查出任务对应的sp的基本信息
            if (sp == null || sp.size() == 0) {
                continue;
            }
            Map<String, String> content = crontabDao.getMessageContent(spId, imessage_id);//查出任务对应的短信息

            if (content == null || content.size() <= 0) {
                continue;
            }

            messageContent = content.get("messageContent");//短信息
            List<Map<String, String>> mdnList = crontabDao.sendMdnsNew(spId, cron_id);//所有需要发送生日短信的手机号码
            String newMessageContent = null;
            String mobile = null;
            String contactname = null;
            String createid = null;
            String username = null;
            String password = null;
            // A crontab with no contacts or no `book_time` is left for a later run.
            if (mdnList.size() < 1 || StringUtil.isEmpty(book_time)) continue;//暂时不能发送
            
            // A fractional part such as ".0" is cut off so that only "HH:mm:ss" digits remain
            // after `substring(11)`.
            if (book_time.contains(".")) {
            	book_time = book_time.split("\\.")[0];
			}
            
            // For a value of the form yyyy-MM-dd HH:mm:ss, `substring(11)` keeps "20:00:00", and
            // removing ":" gives "200000".
            String bookTime = book_time.substring(11).replace(":", "").replace("-", "");//形式是200000这类格式
            // Only the time of day is compared, not the date. With a booked 200000 and a current
            // time of 193015, 200000 > 193015, so the crontab waits until 20:00:00.
            int bookTimeInt = Integer.parseInt(bookTime);
            int currentTimeInt = Integer.parseInt(FAST_DATE_FORMAT.format(new Date()));
            
            if (bookTimeInt > currentTimeInt) {//还没到发送时点
            	continue;
			}
            log.info("生日发送时间:" + bookTime + ",允许发送 ==============>crontab send id: " + cron_id);
            
            Map<String, String> paramMap = null;
            for (Map<String, String> mdnMap : mdnList) {//默认是支持变量的
                mobile = mdnMap.get("mobile");
                contactname = mdnMap.get("contactname");
                createid = mdnMap.get("createid");
                username = mdnMap.get("username");
                password = mdnMap.get("password");
            	// A record is written only when the response contains "result=0". So a contact
            	// whose send was not accepted has no record and is tried again on a later run.
            	Integer count = crontabDao.getBirthdayRecord(cron_id+"",spId,mobile);
            	if (count > 0) {//说明已经发送了
					log.info("今日已发送 spId:" + spId + ",cron_id:" + cron_id + ",mobile:" + mobile);
					continue;
				}
                
        		// For example, "{姓名}生日快乐" with contact name "A" becomes "A生日快乐".
        		if(messageContent.contains("{姓名}")){//说明有变量
        			newMessageContent = messageContent.replace("{姓名}", contactname);
                }else{//没有变量
                	newMessageContent = messageContent;
                }
                
				// When no `】` is present, `indexOf` gives -1, so the start index is 0 and the text
				// is left whole.
				if ("1".equals(sp.get("is_need_signture"))) {
					
					newMessageContent = newMessageContent.substring(newMessageContent.indexOf("】") + 1,
							newMessageContent.length());
				}
                
                if(mobile != null){
                	// Built before the request so the same fields can be stored with the
                	// `is_success` flag once the response is known.
                	Map<String, Object> recordMap = new HashMap<>();
            			recordMap.put("spid", Integer.valueOf(spId));
            			recordMap.put("createid", Integer.valueOf(createid));
            			recordMap.put("contactname", contactname);
            			recordMap.put("mobile", mobile);
            			recordMap.put("content", newMessageContent);
            			recordMap.put("cron_id", cron_id);
                	
        			String http_url = SystemConstant.getString("send_sms_url");
        			paramMap = new HashMap<String, String>();
        			paramMap.put("SpCode", spId);
        			paramMap.put("LoginName", username);
        			paramMap.put("Password", password);
        			paramMap.put("MessageContent", newMessageContent);
        			paramMap.put("UserNumber", mobile);

        			// This request uses UTF-8, and success is judged by "result=0"; the loop-send
        			// server instead uses GBK and "result=1000".
        			String resSendinfox = HttpClientUtil.postHttpData(http_url, paramMap, "utf-8");
        			//日志中不输出密码
        			Map<String, String> logParamMap = new HashMap<String, String>(paramMap);
        			logParamMap.remove("Password");
        			log.info("http_url:" + http_url + ";param:" + JSONObject.fromObject(logParamMap).toString()
        					+ "\r\nresult:" + resSendinfox);

        			if (resSendinfox.contains("result=0")) {//是否发送成功
        				if (resSendinfox != null && resSendinfox.contains("result=0")) {//是否发送成功
    						// The size logged is the crontab's full contact count, not the number
    						// of contacts sent in this run.
    						log.info("发送人数========>" + mdnList.size());
    						log.debug("信息发送成功");
    						recordMap.put("is_success", 1);
    						crontabDao.insertBirthDaySendRecord(recordMap);
    					} else {
    						log.debug("信息发送不成功");
    						recordMap.put("is_success", 0);
    						crontabDao.insertBirthDaySendRecord(recordMap);
    					}
    				}
				}
            }
        }
    }
}
