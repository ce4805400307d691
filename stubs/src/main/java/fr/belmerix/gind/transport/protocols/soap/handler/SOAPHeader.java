// Stand-in for the maker's SOAP header: its entries by name.
package fr.belmerix.gind.transport.protocols.soap.handler;

import java.util.Map;

import javax.xml.namespace.QName;

public class SOAPHeader {

	private Map<QName, String> entries = null;

	public SOAPHeader(Map<QName, String> entries) {
		this.entries = entries;
	}

	public Map<QName, String> getEntries() {
		return entries;
	}
}
