// Stand-in for the maker's web service address helper: only the member r-ioga calls.
package fr.belmerix.gind.commons.utils.ws;

import fr.belmerix.gind.commons.utils.net.IPUtil;

public class SPIWebServicePrimitives {

	private SPIWebServicePrimitives() {
	}

	/** Builds "protocol://host:port/path"; a positive proxy port takes the place of the port. */
	public static String createAddress(IPUtil.TRANSPORT_PROTOCOL protocol, String host, int port, int proxyPort, String path) {
		int effectivePort = proxyPort > 0 ? proxyPort : port;
		return IPUtil.createPrettyHost(host, protocol, effectivePort) + path;
	}
}
