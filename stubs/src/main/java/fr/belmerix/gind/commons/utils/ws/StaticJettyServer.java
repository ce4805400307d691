// Stand-in for the maker's shared SOAP endpoint server: only the members r-ioga calls. Endpoints are
// published by jaxws-rt on the JDK HTTP server.
package fr.belmerix.gind.commons.utils.ws;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jakarta.xml.ws.Endpoint;

public class StaticJettyServer {

	private static final StaticJettyServer INSTANCE = new StaticJettyServer();

	private final List<Endpoint> endpoints = new CopyOnWriteArrayList<>();

	private StaticJettyServer() {
	}

	public static StaticJettyServer getInstance() {
		return INSTANCE;
	}

	/** Publishes the implementor at the address; a host "0.0.0.0" binds every interface. */
	public Endpoint publishJAXWSEndpoint(String address, Object implementor) {
		Endpoint endpoint = Endpoint.publish(address, implementor);
		endpoints.add(endpoint);
		return endpoint;
	}

	public void unPublishJAXWSEndpoint(Endpoint endpoint) {
		if (endpoint.isPublished()) {
			endpoint.stop();
		}
		endpoints.remove(endpoint);
	}

	public void unPublishAll() {
		endpoints.forEach(this::unPublishJAXWSEndpoint);
	}
}
