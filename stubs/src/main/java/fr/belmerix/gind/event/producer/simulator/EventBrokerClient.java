// Stand-in for the maker's event broker client: createClient hands out the in-process broker of an address.
package fr.belmerix.gind.event.producer.simulator;

import fr.belmerix.gind.event.event_broker.EventBroker;
import fr.belmerix.gind.event.event_broker.EventBrokerStandIn;

public class EventBrokerClient {

	public static EventBroker createClient(String address) throws Exception {
		return EventBrokerStandIn.get(address);
	}
}
