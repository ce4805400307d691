// Stand-in for the maker's event broker client: createClient hands out the in-process broker of an address.
package fr.belmerix.gind.event.producer.simulator;

import fr.belmerix.gind.event.event_broker.EventBroker;

public class EventBrokerClient {

	public static EventBroker createClient(String address) throws Exception {
		throw new UnsupportedOperationException("event broker stand-in: issue 'Event broker and event producer agents'");
	}
}
