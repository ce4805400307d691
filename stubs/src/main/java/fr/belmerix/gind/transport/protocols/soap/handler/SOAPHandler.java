// Stand-in for the maker's SOAP envelope helper.
package fr.belmerix.gind.transport.protocols.soap.handler;

import org.w3c.dom.Document;

public class SOAPHandler {

	public static Document extractPayload(Document soapEnvelope) throws Exception {
		throw new UnsupportedOperationException("SOAP: issue 'Processes'");
	}
}
