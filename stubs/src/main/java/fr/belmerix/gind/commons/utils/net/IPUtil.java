// Stand-in for the maker's network address helper: only the members r-ioga calls.
package fr.belmerix.gind.commons.utils.net;

public class IPUtil {

	public enum TRANSPORT_PROTOCOL {
		HTTP, HTTPS
	}

	private IPUtil() {
	}

	/**
	 * Returns the host as it is written in a URL: "localhost" for a missing or wildcard host. A
	 * protocol, when given, is put in front ("http://host") and a port, when given, after it.
	 */
	public static String createPrettyHost(String host, TRANSPORT_PROTOCOL protocol, Integer port) {
		String res = (host == null || host.isBlank() || host.equals("0.0.0.0")) ? "localhost" : host.trim();
		if (protocol != null) {
			res = protocol.name().toLowerCase() + "://" + res;
		}
		if (port != null) {
			res = res + ":" + port;
		}
		return res;
	}
}
