// Stand-in for the maker's event broker: one per address, its register (".../EventBrokerRegister")
// and subscriber (".../EventBrokerSubscriber") sides being one broker. Its topics are those of the
// producers registered at the brokers; each event they publish goes to the broker's subscribers of
// its topic.
package fr.belmerix.gind.event.event_broker;

import fr.belmerix.gind.event.event_broker.data.GJaxbGetAllTopics;
import fr.belmerix.gind.event.event_broker.data.GJaxbGetAllTopicsResponse;
import fr.belmerix.gind.event.producer.NotificationProducer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class EventBrokerStandIn implements EventBroker {

	private static final Map<String, EventBrokerStandIn> BROKERS = new ConcurrentHashMap<>();

	/** Topics provided by each registered producer, by producer address. */
	private static final Map<String, List<QName>> PUBLISHERS = new ConcurrentHashMap<>();

	private final NotificationProducer producer;

	private EventBrokerStandIn(NotificationProducer producer) {
		this.producer = producer;
	}

	/** The broker of that address (register or subscriber side); consumers subscribe at its subscriber address. */
	public static EventBrokerStandIn get(String address) {
		return BROKERS.computeIfAbsent(address.replace("Register", "Subscriber"), a -> new EventBrokerStandIn(NotificationProducer.register(a)));
	}

	/** Registers a producer and the (live) list of the topics it provides. */
	public static void registerPublisher(String producerAddress, List<QName> topics) {
		PUBLISHERS.put(producerAddress, topics);
	}

	public static void unregisterPublisher(String producerAddress) {
		PUBLISHERS.remove(producerAddress);
	}

	/** Delivers an event of a registered producer through every broker. */
	public static void publish(QName topic, Element event, List<Element> additionalInformation) {
		BROKERS.values().forEach(b -> b.producer.publish(topic, event, additionalInformation));
	}

	@Override
	public GJaxbGetAllTopicsResponse getAllTopics(GJaxbGetAllTopics parameters) throws Exception {
		GJaxbGetAllTopicsResponse res = new GJaxbGetAllTopicsResponse();
		PUBLISHERS.values().stream().flatMap(List::stream).distinct().forEach(res.getTopic()::add);
		return res;
	}
}
