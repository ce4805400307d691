// Stand-in for the maker's event broker register interface: only the operation r-ioga calls.
package fr.belmerix.gind.event.event_broker;

import fr.belmerix.gind.event.event_broker.data.GJaxbGetAllTopics;
import fr.belmerix.gind.event.event_broker.data.GJaxbGetAllTopicsResponse;

public interface EventBroker {

	GJaxbGetAllTopicsResponse getAllTopics(GJaxbGetAllTopics parameters) throws Exception;
}
