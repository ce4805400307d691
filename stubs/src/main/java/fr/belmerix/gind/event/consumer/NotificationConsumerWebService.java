// Stand-in for the maker's notification consumer service: publishes a notifier client as a real
// SOAP endpoint at http://host:port/serviceName.
package fr.belmerix.gind.event.consumer;

import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.ws.StaticJettyServer;

import jakarta.xml.ws.Endpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationConsumerWebService {

	private AbstractNotifierClient notifierClient = null;
	private Endpoint endpoint = null;

	public void start(Map<String, Object> params) throws Exception {
		notifierClient = (AbstractNotifierClient) params.get("notifierClient");
		String address = SPIWebServicePrimitives.createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, (String) params.get("host"),
				Integer.parseInt(params.get("port").toString()), 0, "/" + params.get("serviceName"));
		endpoint = StaticJettyServer.getInstance().publishJAXWSEndpoint(address.replace("//localhost:", "//" + params.get("host") + ":"), notifierClient);
	}

	public void stop() throws Exception {
		if (endpoint != null) {
			StaticJettyServer.getInstance().unPublishJAXWSEndpoint(endpoint);
			endpoint = null;
		}
	}

	/** The addresses producers send to: the one the notifier client was created with. */
	public List<String> getAllAddresses() {
		List<String> res = new ArrayList<>();
		res.add(notifierClient.getAddress());
		return res;
	}

	public <T extends AbstractNotifierClient> T getImplementation(Class<T> clazz) {
		return clazz.cast(notifierClient);
	}
}
