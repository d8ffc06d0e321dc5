/*
 * Performs HTTP form POST and GET requests through one shared HttpClient backed by a multithreaded
 * connection manager, so concurrent callers reuse pooled connections. Each call sets the charset
 * on its own request, reads the whole response body into memory and decodes it with that same
 * charset. On IOException both methods log and return null. The connection is released in finally
 * so it goes back to the pool.
 */
package cn.com.talrolor.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Logger;

/**
 * http工具类
 * 
 */
public class HttpClientUtil {
	private static HttpClient client = null;
	private static Logger log = Logger.getLogger(HttpClientUtil.class);
	static {
		MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = manager.getParams();
		// Caps are 100 connections per host and 200 in total; the connect timeout is 5000 ms and
		// the read timeout 10000 ms.
		params.setDefaultMaxConnectionsPerHost(100);
		params.setMaxTotalConnections(200);
		params.setConnectionTimeout(5000);
		params.setSoTimeout(10000);
		client = new HttpClient(manager);
	}

	public static String postHttpData(String postUrl,
			Map<String, String> reqMap,String charsetType) {
		// The charset is set per request, not on the shared client. It encodes the form
		// parameters, and the response is decoded with it below.
		PostMethod postMethod = new PostMethod(postUrl);
		postMethod.getParams().setParameter("http.protocol.content-charset",charsetType);
		// The status code is not checked, so the body of an error response is returned like any
		// other.
		String result="";
		try {
			// A null or empty map sends a POST with no form parameters.
			if (reqMap != null && reqMap.size() > 0) {
				Iterator<Entry<String, String>> iter = reqMap.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Entry<String, String> entry = iter.next();
					postMethod.addParameter(entry.getKey(), entry.getValue());
				}
			}

			client.executeMethod(postMethod);

			result = new String(postMethod.getResponseBody(), charsetType);
		} catch (IOException e) {
			log.error(e);
			e.printStackTrace();
			return null;
		} finally {
			postMethod.releaseConnection();
		}

		return result;
	}
	/**
	 * Same flow as postHttpData without a body; the charset decodes the response text.
	 */
	public static String getHttpData(String getUrl,String charsetType) {
		GetMethod getMethod = new GetMethod(getUrl);
		getMethod.getParams().setParameter("http.protocol.content-charset",charsetType);
		String result="";
		try {
			client.executeMethod(getMethod);
			result = new String(getMethod.getResponseBody(), charsetType);
		} catch (IOException e) {
			log.error(e);
			e.printStackTrace();
			return null;
		} finally {
			getMethod.releaseConnection();
		}
		return result;
	}
}
