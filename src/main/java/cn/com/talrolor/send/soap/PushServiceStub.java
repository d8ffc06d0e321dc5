/*
 * Builds and sends a SOAP sendMessage call with Axis2 and reads back its integer result. The
 * constructor fixes the endpoint and the urn:sendMessage action on the base Stub's service client;
 * sendMessage then wraps each string of SendMessage.obj in an obj element, calls sendReceive and
 * parses the return child of the reply. UpdateTaskResponse holds nothing.
 */
package cn.com.talrolor.send.soap;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;

/**
 * SOAP client of the sending platform's PushService.
 */
public class PushServiceStub extends Stub {

	/**
	 * Request elements are created in this namespace, and the reply's return element is looked up
	 * in it.
	 */
	private static final String NAMESPACE = "http://soap.send.talrolor.com.cn";

	public PushServiceStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
		_serviceClient = new ServiceClient(configurationContext, null);
		_serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
		_serviceClient.getOptions().setAction("urn:sendMessage");
	}

	/**
	 * Sends one obj element per value and reads the int return of sendMessageResponse.
	 */
	public SendMessageResponse sendMessage(SendMessage sendMessage) throws RemoteException {
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMNamespace ns = factory.createOMNamespace(NAMESPACE, "ns");
		OMElement request = factory.createOMElement("sendMessage", ns);
		// obj must have been set; the elements go out in array order.
		for (String value : sendMessage.obj) {
			factory.createOMElement("obj", ns, request).setText(value);
		}
		OMElement response = _serviceClient.sendReceive(request);
		SendMessageResponse result = new SendMessageResponse();
		// trim strips whitespace around the number; a reply without a return element or with
		// non-numeric text throws out of this method.
		result._return = Integer.parseInt(response.getFirstChildWithName(new QName(NAMESPACE, "return")).getText().trim());
		return result;
	}

	public static class SendMessage {
		private String[] obj;

		public void setObj(String[] obj) {
			this.obj = obj;
		}
	}

	public static class SendMessageResponse {
		private int _return;

		public int get_return() {
			return _return;
		}
	}

	public static class UpdateTaskResponse {
	}
}
