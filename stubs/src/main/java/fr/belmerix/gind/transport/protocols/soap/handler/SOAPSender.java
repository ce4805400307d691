// Stand-in for the maker's SOAP 1.1 sender.
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;

import org.w3c.dom.Document;

public class SOAPSender {

	private SOAPInterceptor[] interceptors = null;

	public SOAPSender(SOAPInterceptor[] interceptors) {
		this.interceptors = interceptors;
	}

	public Document sendSoapRequest(Document payload, String address, String soapAction, SOAPHeader header) throws Exception {
		throw new UnsupportedOperationException("SOAP: issue 'Processes'");
	}
}
