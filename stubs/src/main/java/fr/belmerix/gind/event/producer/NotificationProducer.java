// Stand-in for the maker's WS-Notification producer side, shared by the in-process servers: the
// producers by address, their subscriptions (consumer address and topic) and the one-way Notify
// that each event is sent as, over SOAP 1.1, to the consumers subscribed to its topic.
package fr.belmerix.gind.event.producer;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotificationMessageHolderType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbTopicExpressionType;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.ws.Dispatch;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.soap.SOAPBinding;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.glassfish.jaxb.runtime.v2.JAXBContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NotificationProducer {

	private static final Logger LOG = LoggerFactory.getLogger(NotificationProducer.class);

	/** Namespace of the additional information elements of a Notify. */
	public static final String NS = "http://www.gind.belmerix.fr";

	private static final String NOTIFIER_NS = "http://www.gind.belmerix.fr/notifier";

	private static final Map<String, NotificationProducer> PRODUCERS = new ConcurrentHashMap<>();

	private static final Map<String, Dispatch<Object>> PORTS = new ConcurrentHashMap<>();

	private static JAXBContext context = null;

	/** Subscription id to {consumer address, topic}. */
	private final Map<String, Object[]> subscriptions = new ConcurrentHashMap<>();

	/** The producer at that address, created on first use. */
	public static NotificationProducer register(String address) {
		return PRODUCERS.computeIfAbsent(address, a -> new NotificationProducer());
	}

	public static void unregister(String address) {
		PRODUCERS.remove(address);
	}

	public static NotificationProducer get(String address) throws Exception {
		NotificationProducer res = PRODUCERS.get(address);
		if (res == null) {
			throw new Exception("No notification producer at " + address);
		}
		return res;
	}

	public String subscribe(String consumerAddress, QName topic) {
		String id = UUID.randomUUID().toString();
		subscriptions.put(id, new Object[] { consumerAddress, topic });
		return id;
	}

	public void unsubscribe(String subscriptionId) {
		subscriptions.remove(subscriptionId);
	}

	/** Sends the event to every consumer subscribed to the topic; a consumer that fails is logged. */
	public void publish(QName topic, Element event, List<Element> additionalInformation) {
		for (Object[] s : subscriptions.values()) {
			if (topic.equals(s[1])) {
				try {
					send((String) s[0], topic, event, additionalInformation);
				} catch (Exception e) {
					LOG.warn("Notify to " + s[0] + " failed: " + e.getMessage(), e);
				}
			}
		}
	}

	/** Posts one Notify (one message on the topic, the additional information as extra elements) to the consumer. */
	public static void send(String consumerAddress, QName topic, Element event, List<Element> additionalInformation) throws Exception {
		GJaxbNotify notify = new GJaxbNotify();
		GJaxbNotificationMessageHolderType message = new GJaxbNotificationMessageHolderType();
		message.setTopic(new GJaxbTopicExpressionType());
		message.getTopic().getContent().add(topic.toString());
		message.setMessage(new GJaxbNotificationMessageHolderType.Message());
		message.getMessage().setAny(event);
		notify.getNotificationMessage().add(message);
		notify.getAny().addAll(additionalInformation);
		synchronized (PORTS) {
			if (context == null) {
				context = new JAXBContextFactory().createContext(new Class<?>[] { GJaxbNotify.class }, Map.of());
			}
		}
		PORTS.computeIfAbsent(consumerAddress, a -> {
			QName port = new QName(NOTIFIER_NS, "NotifierClientEndpoint");
			Service service = Service.create(new QName(NOTIFIER_NS, "NotifierClientService"));
			service.addPort(port, SOAPBinding.SOAP11HTTP_BINDING, a);
			return service.createDispatch(port, context, Service.Mode.PAYLOAD);
		}).invokeOneWay(notify);
	}

	/** An additional information element {http://www.gind.belmerix.fr}name holding the text. */
	public static Element info(String name, String text) {
		Document doc = DOMUtil.getInstance().newDocument();
		Element res = doc.createElementNS(NS, name);
		res.setTextContent(text);
		doc.appendChild(res);
		return res;
	}
}
