// Stand-in for the maker's SOAP envelope helper.
package fr.belmerix.gind.transport.protocols.soap.handler;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import jakarta.xml.soap.SOAPConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SOAPHandler {

	/** The first element of the envelope's body, as a document of its own. */
	public static Document extractPayload(Document soapEnvelope) throws Exception {
		Node n = soapEnvelope.getDocumentElement().getElementsByTagNameNS(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Body").item(0).getFirstChild();
		while (!(n instanceof Element)) {
			n = n.getNextSibling();
		}
		Document res = DOMUtil.getInstance().newDocument();
		res.appendChild(res.importNode(n, true));
		return res;
	}
}
