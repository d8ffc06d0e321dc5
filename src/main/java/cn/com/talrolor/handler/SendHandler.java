/*
 * Sends task requests to outside services over three transports: a JSON POST through a shared
 * Jersey client (reserveSend), a SOAP call through a cached PushServiceStub (sendIMessage), and a
 * form POST through a pooled commons-httpclient (sendIMessageMmsHttp). reserveSendAndSendIMessage
 * chooses between the last two by send type. All state is static. The stub is built lazily by
 * createStub and guarded by the class lock, while the Jersey and HTTP clients are created once at
 * class load and shared by every caller. Endpoints come from the SystemConstant keys bs_url, send
 * and sendMmsPc.
 */
package cn.com.talrolor.handler;

import cn.com.talrolor.send.soap.PushServiceStub;
import cn.com.talrolor.util.SystemConstant;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;

import java.net.URLDecoder;

import net.sf.json.JSONObject;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;

public abstract class SendHandler {
	private static final Logger logger = Logger.getLogger(SendHandler.class);
	private static PushServiceStub sendStub = null;
	private static Client client = Client.create();
	private static HttpClient hclient = null;

	static {
		// The pool allows 200 connections in total and per host, so up to 200 posts can hold a
		// connection at once. Connecting may take 30 s and a read up to 10 s before it times out.
		MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = manager.getParams();
		params.setDefaultMaxConnectionsPerHost(200);
		params.setMaxTotalConnections(200);
		params.setConnectionTimeout(30 * 1000);
		params.setSoTimeout(10000);
		hclient = new HttpClient(manager);
	}

	public static int reserveSendAndSendIMessage(String spid, Long taskId,
			String platform, String feeType, String allnumber, String total,
			String sendtype) {
		long begintime = System.currentTimeMillis();
		int lockReserveResult = 1 ;
		long endtime = System.currentTimeMillis();
		logger.info("checkfeeResult sendTask[" + taskId + "]:"
				+ lockReserveResult + "(" + (endtime - begintime) + " ms)");
		if (-6 == lockReserveResult) {// 余额不足
			logger.debug("checkfeeResult-->no fee");
		} else if (-1 == lockReserveResult) {
			logger.debug("checkfeeResult-->no telephone(s)!!");
		} else if (0 == lockReserveResult) {
			logger.debug("checkfeeResult--> Ambiguity !!");
		} else if (1 == lockReserveResult) {
			/*
			 * 请求业务平台接口发送任务
			 */
			begintime = System.currentTimeMillis();
			int requestSend = 0;
			// Send types 30000 and 20000 go to the MMS HTTP endpoint with otype 0; any other type,
			// null included, goes through the SOAP stub with the given platform.
			if ("30000".equals(sendtype) || "20000".equals(sendtype)) {
				requestSend = SendHandler.sendIMessageMmsHttp(taskId.toString(),
						"0");
			} else {
				requestSend = SendHandler.sendIMessage(taskId.toString(),
						platform);
			}
			endtime = System.currentTimeMillis();
			logger.info("requestSend sendTask[" + taskId + "]:" + requestSend
					+ "(" + (endtime - begintime) + " ms)");
		} else {
			logger.debug("checkfeeResult-->fail");
		}

		// Callers get the reserve code, not requestSend; the send outcome appears only in the log.
		return lockReserveResult;
	}

	public static int reserveSend(String taskid, String spid, String feeType,
			String allnumber, String total) {		
		// Stays 0 when the reply lacks returnCode or any step throws, so 0 covers both an explicit
		// 0 and a failure.
		int lockReserveResult= 0 ;
			try {
				String lockReserveSend = SystemConstant
						.getValueByKey("bs_url");
				logger.info("ReserveSend path ----------> " + lockReserveSend);
				WebResource r = client.resource(lockReserveSend);
				JSONObject conditions = new JSONObject();
				conditions.put("taskid", taskid);
				conditions.put("spid", spid);
				conditions.put("feetype", feeType);
				conditions.put("allnumber", allnumber);
				conditions.put("total", total);
				// The conditions are posted as a JSON string. A reply like {"returnCode":"-6"}
				// yields -6, while a non-numeric code makes parseInt throw and leaves 0.
				String resp = r.post(String.class, conditions.toString());
				JSONObject res = JSONObject.fromObject(resp);
				if (res.containsKey("returnCode")) {
					lockReserveResult = Integer.parseInt(res.getString("returnCode"));
				}
				logger.debug(res);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return lockReserveResult;
	}

	/**
	 * 调用底层发送短信接口
	 */
	public static synchronized int sendIMessage(String taskID, String platform) {
		// Returns -1 unless the service answers. The stub is created on first use and shared, so
		// calls take turns on it. After any failure it is shut down and rebuilt, so the next call
		// uses a new one.
		int result = -1;
		String sendService = SystemConstant.getValueByKey("send");
		try {
			
			logger.info("PushService Path ---------->" + sendService);
			if (sendStub == null) {
				sendStub = createStub(sendService);
			}

			PushServiceStub.SendMessage sendMessage = new PushServiceStub.SendMessage();
			String[] obj = new String[3];
			obj[0] = "1";// 短信客户--1
			obj[1] = taskID;// 任务ID
			obj[2] = platform;// 流量短信--1 正常短信--0
			sendMessage.setObj(obj);
			PushServiceStub.SendMessageResponse response = sendStub
					.sendMessage(sendMessage);
			sendStub.cleanup();
			result = response.get_return();

		} catch (Exception e) {
			e.printStackTrace();
			try {
				sendStub.cleanup();
				ConfigurationContext old = sendStub._getServiceClient().getServiceContext().getConfigurationContext();
				// Clearing the field before the shutdown means that if shutdown, terminate or the
				// rebuild throws, the stub stays null and the next call builds a fresh one through
				// the null check.
				sendStub = null;
				((MultiThreadedHttpConnectionManager) ((HttpClient) old.getProperty("CACHED_HTTP_CLIENT"))
						.getHttpConnectionManager()).shutdown();
				old.terminate();
				sendStub = createStub(sendService);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} 

		return result;
	}

	public static int sendIMessageMmsHttp(String taskID, String otype) {
		int result = -1;
		String sendMmsPc = SystemConstant.getValueByKey("sendMmsPc");
		long begin = System.currentTimeMillis();
		PostMethod post = new PostMethod(sendMmsPc);
		try {
			logger.info("PushMmsService url ---------->" + sendMmsPc);
			// ----设置请求参数中的content-charset为UTF--8
			hclient.getParams().setParameter("http.protocol.content-charset",
					"utf-8");
			post.addParameter("taskid", taskID);
			post.addParameter("otype", otype == null ? "0" : otype);
			hclient.executeMethod(post);
			String info = post.getResponseBodyAsString();
			// The body must decode to a bare integer. Anything else makes Integer.valueOf throw,
			// and the method then returns -1.
			info = URLDecoder.decode(info, "utf-8");
			logger.debug("info:" + info);
			if (info != null) {
				result = Integer.valueOf(info);
				long end = System.currentTimeMillis();
				if (result == -1) {
					logger.info("taskid:" + taskID + " mms-pc result:" + result
							+ " mms-pc url:" + sendMmsPc);
				} else {
					logger.info(taskID + " mms-pc result:" + result + "("
							+ (end - begin) + "ms)");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releasing in finally hands the connection back to the shared pool even when the post
			// or parsing fails.
			post.releaseConnection();
		}
		return result;
	}

	/**
	 * Holds the same class lock as sendIMessage, so a rebuild can't interleave with a send, and
	 * the call from inside sendIMessage re-enters that lock. Each stub gets its own context and
	 * connection manager (100 per host, 256 total), which sendIMessage shuts down when it discards
	 * the stub.
	 */
	public static synchronized PushServiceStub createStub(String sendService)
			throws Exception {

		ConfigurationContext configurationContext = ConfigurationContextFactory
				.createDefaultConfigurationContext();
		MultiThreadedHttpConnectionManager conmgr = new MultiThreadedHttpConnectionManager();
		conmgr.getParams().setDefaultMaxConnectionsPerHost(100);
		conmgr.getParams().setMaxTotalConnections(256);
		HttpClient client = new HttpClient(conmgr);
		configurationContext.setProperty("CACHED_HTTP_CLIENT", client);

		// The static field is assigned here as well as returned, so any direct call also replaces
		// the shared stub.
		sendStub = new PushServiceStub(configurationContext, sendService);
		// REUSE_HTTP_CLIENT makes Axis2 use the CACHED_HTTP_CLIENT set above instead of creating a
		// client per call.
		sendStub._getServiceClient().getOptions()
				.setProperty("REUSE_HTTP_CLIENT", Boolean.TRUE);

		return sendStub;
	}
}
