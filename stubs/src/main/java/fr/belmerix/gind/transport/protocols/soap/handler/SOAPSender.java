// Stand-in for the maker's SOAP 1.1 sender: a real HTTP POST of the payload in an envelope carrying
// the header entries; a SOAP fault comes back as a SOAPFaultException.
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.util.Map.Entry;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

public class SOAPSender {

	/** No interceptor is handed in by r-ioga. */
	public SOAPSender(SOAPInterceptor[] interceptors) {
	}

	/** Answers the response envelope. */
	public Document sendSoapRequest(Document payload, String address, String soapAction, SOAPHeader header) throws Exception {
		SOAPMessage msg = MessageFactory.newInstance().createMessage();
		msg.getMimeHeaders().setHeader("SOAPAction", "\"" + soapAction + "\"");
		if (header != null) {
			for (Entry<QName, String> e : header.getEntries().entrySet()) {
				msg.getSOAPHeader().addHeaderElement(e.getKey()).setTextContent(e.getValue());
			}
		}
		msg.getSOAPBody().addDocument((Document) payload.cloneNode(true));
		SOAPConnection con = SOAPConnectionFactory.newInstance().createConnection();
		SOAPMessage resp = null;
		try {
			resp = con.call(msg, address);
		} finally {
			con.close();
		}
		if (resp.getSOAPBody().hasFault()) {
			throw new SOAPFaultException(resp.getSOAPBody().getFault());
		}
		Document res = DOMUtil.getInstance().newDocument();
		res.appendChild(res.importNode(resp.getSOAPPart().getEnvelope(), true));
		return res;
	}
}
