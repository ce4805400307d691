// Stand-in for the maker's data-source sensor notification consumer: relays sensor events to the
// websocket channel of their collaboration and knowledge space.
package fr.belmerix.gind.generic.application;

import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.websocket.command.WebsocketCommand;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.jws.WebService;

@WebService(serviceName = "NotifierClientService", portName = "NotifierClientEndpoint", targetNamespace = "http://www.gind.belmerix.fr/notifier", wsdlLocation = "/wsdl/notifier.wsdl", endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")
public class RIODataSourceSensorNotifierClient extends AbstractNotifierClient {

	private WebsocketCommand command = null;

	public RIODataSourceSensorNotifierClient(String address, WebsocketCommand command) throws Exception {
		super(address);
		this.command = command;
	}

	@Override
	public void notify(GJaxbNotify notify) {
		throw new UnsupportedOperationException("sensor relay: issue 'SOAP callbacks and notification consumers'");
	}
}
