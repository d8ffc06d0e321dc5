/*
 * Sends alert messages by SMS through an HTTP form post and by email through authenticated SMTP
 * with JavaMail. sendSms reads the gateway URL from SystemConstant under "send_sms_url", posts the
 * form with HttpClientUtil.postHttpData, then logs a copy of the parameters with the password
 * masked. sendEmail connects a transport, builds the message with createSimpleMail, sends it, and
 * closes the transport. Neither method lets an exception escape: failures are printed or logged
 * instead.
 */
package cn.com.talrolor.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * 发送短信和邮件工具
 */
public class AlarmUtil {
    private static final Logger logger = Logger.getLogger(AlarmUtil.class);

    /**
     * Returns the gateway's raw response text, or null if the post fails or any step throws before
     * the response arrives.
     */
    public static String sendSms(String spCode, String send_smsName, String send_smsPassword, String msg, String mdns) {
        String info = null;
        try {
            String url = SystemConstant.getString("send_sms_url");
            Map<String, String> params = new HashMap<String, String>();
            params.put("SpCode", spCode);
            params.put("LoginName", send_smsName);
            params.put("Password", send_smsPassword);
            params.put("MessageContent", msg);
            params.put("UserNumber", mdns);
            // The serial number is the fixed prefix followed by the current epoch milliseconds, so
            // at millisecond 123 it would be "1000000123"; two calls in the same millisecond get
            // the same value.
            params.put("SerialNumber", "1000000" + System.currentTimeMillis());
            params.put("f", "1");
            info = HttpClientUtil.postHttpData(url, params, "utf-8");
            // 日志中不输出密码
            Map<String, String> logParams = new HashMap<String, String>(params);
            // Masking a copy leaves params unchanged, and the request has already been sent by
            // this point.
            logParams.put("Password", "******");
            logger.info("发送短信：params:" + logParams + ",info:" + info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public static void main(String[] args) {
    }

    public static void sendEmail(String msg, String host, String send_mail, String passwd, String receive_mail, String subject) {
        try {
            Properties prop = new Properties();
            prop.setProperty("mail.host", host);
            prop.setProperty("mail.transport.protocol", "smtp");
            prop.setProperty("mail.smtp.auth", "true");
            //使用JavaMail发送邮件的5个步骤
            //1.创建session
            Session session = Session.getInstance(prop);
            //开启Session的debug模式，这样就可以查看到程序发送Email的运行状态
            session.setDebug(true);
            //2.通过session得到transport对象
            Transport ts = session.getTransport();
            // The inner finally closes the transport even when connect or send throws; the outer
            // catch then logs the failure.
            try {
                //3.使用邮箱的用户名和密码连上邮件服务器，发送邮件时，发件人需要提交邮箱的用户名和密码给smtp服务器，用户名和密码都通过验证之后才能够正常发送邮件给收件人。
                ts.connect(send_mail, passwd);
                //4.创建邮件
                Message message = createSimpleMail(session, msg, send_mail, receive_mail, subject);
                //5.发送邮件
                ts.sendMessage(message, message.getAllRecipients());
            } finally {
                ts.close();
            }
        } catch (Exception e) {
            // The log line includes the full message body alongside the exception.
            logger.error("send mail error:msg=" + msg + "_" + e.getMessage(), e);
        }
    }

    /**
     * Builds a single-recipient HTML message encoded as UTF-8; receive_mail is parsed as one
     * address.
     */
    private static MimeMessage createSimpleMail(Session session, String msg, String send_mail, String receive_mail, String subject) throws Exception {
        //创建邮件对象
        MimeMessage message = new MimeMessage(session);
        //指明邮件的发件人
        message.setFrom(new InternetAddress(send_mail));
        //指明邮件的收件人
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(receive_mail));
        //邮件的标题
        message.setSubject(subject);
        //邮件的文本内容
        message.setContent(msg, "text/html;charset=UTF-8");
        //返回创建好的邮件对象
        return message;
    }
}
