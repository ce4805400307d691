// Stand-in for the maker's SOAP interceptor: sees each SOAP message before it is sent.
package fr.belmerix.gind.transport.protocols.soap.handler.interceptor;

import org.w3c.dom.Document;

public interface SOAPInterceptor {

	void beforeSend(Document soapEnvelope) throws Exception;
}
