// Stand-in for the maker's event producer agent manager client: createClient hands out the in-process manager of an address.
package fr.belmerix.gind.event.producer.agent;

import fr.gind.emac.event.event_producer_agent.EventProducerAgentManager;

public class EventProducerAgentManagerClient {

	public static EventProducerAgentManager createClient(String address) throws Exception {
		return EventProducerAgentManagerStandIn.get(address);
	}
}
