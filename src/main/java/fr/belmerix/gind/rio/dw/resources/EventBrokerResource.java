/*
 * REST endpoints list the broker's topics and subscribe or unsubscribe a websocket-backed notifier
 * on the event broker. The constructor derives a register address from the "event-broker"
 * property, and that client serves only topic listing. The first subscribe or unsubscribe lazily
 * creates one EventBrokerNotifier and starts a notification consumer service hosting it, and later
 * calls reuse that notifier. Subscription ids are kept per collaboration and knowledge space in an
 * in-memory map that only the synchronized methods touch.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.consumer.NotificationConsumerWebService;
import fr.belmerix.gind.event.event_broker.EventBroker;
import fr.belmerix.gind.event.event_broker.data.GJaxbGetAllTopics;
import fr.belmerix.gind.event.event_broker.data.GJaxbGetAllTopicsResponse;
import fr.belmerix.gind.event.producer.simulator.EventBrokerClient;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.rio.dw.resources.bo.eventBroker.SubscribeTO;
import fr.belmerix.gind.rio.dw.resources.bo.eventBroker.UnSubscribeTO;
import fr.belmerix.gind.websocket.command.WebsocketCommand;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/{app}/r-ioga/eventBroker")
@Consumes("application/json")
@Produces("application/json")
public class EventBrokerResource {

	private static Logger LOG = LoggerFactory.getLogger(EventBrokerResource.class.getName());

	private EventBroker eventBrokerRegisterClient = null;

	private Configuration conf = null;

	private WebsocketCommand command = null;

	/**
	 * Keyed by "collaborationName::knowledgeSpaceName", then by subscription id, mapping to a
	 * one-element topic list, e.g. "c1::ks1" -> {"sub-7" -> [topic]}. It lives only in memory, and
	 * a plain HashMap is workable because only synchronized methods use it.
	 */
	private Map<String, Map<String, List<QName>>> notifierClientMaps = new HashMap<>();

	/**
	 * Reassigned whenever createNotifier runs, which happens only while eventBrokerClient is null.
	 */
	private NotificationConsumerWebService eventBrokerConsumer = null;

	private AbstractNotifierClient eventBrokerClient = null;

	public EventBrokerResource(Configuration conf, WebsocketCommand command) throws Exception {
		this.conf = conf;
		this.command = command;
		// Every "Subscriber" in the address becomes "Register", e.g. ".../EventBrokerSubscriber"
		// gives ".../EventBrokerRegister". A missing property throws here and the resource is not
		// built.
		String eventBrokerRegisterAddress = ((String) conf.getProperties().get("event-broker")).replace("Subscriber", "Register");

		eventBrokerRegisterClient = EventBrokerClient.createClient(eventBrokerRegisterAddress);
	}

	@GET
	@Path("/getAllTopics")
	public GJaxbGetAllTopicsResponse getAllTopics(@Auth DWUser user) throws Exception {
		GJaxbGetAllTopicsResponse res = null;
		try {
			// Not synchronized: it uses only the register client and none of the shared
			// subscription state.
			res = eventBrokerRegisterClient.getAllTopics(new GJaxbGetAllTopics());
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return res;
	}

	@POST
	@Path("/subscribe")
	public synchronized String subscribe(@Auth DWUser user, SubscribeTO subscribe) throws Exception {
		JSONObject res = null;

		try {
			// Lazy creation inside a synchronized method ensures at most one notifier and one
			// consumer service are started.
			if (eventBrokerClient == null) {
				eventBrokerClient = createNotifier();
			}
			String eventBrokerProducerAddress = (String) conf.getProperties().get("event-broker");
			// The notifier's own address is subscribed on the producer address for the requested
			// topic, and the broker's id is returned.
			String subscriptionId = eventBrokerClient.subscribeOn(eventBrokerProducerAddress, subscribe.getTopic());

			Map<String, List<QName>> notifierByCK = notifierClientMaps.get(subscribe.getCollaborationName() + "::" + subscribe.getKnowledgeSpaceName());
			if (notifierByCK == null) {
				notifierByCK = new HashMap<>();
				notifierClientMaps.put(subscribe.getCollaborationName() + "::" + subscribe.getKnowledgeSpaceName(), notifierByCK);
			}
			// A repeated subscription id replaces the earlier entry.
			notifierByCK.put(subscriptionId, Arrays.asList(subscribe.getTopic()));

			res = new JSONObject();
			res.put("subscriptionId", subscriptionId);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return res.toString();
	}

	@POST
	@Path("/unsubscribe")
	public synchronized String unsubscribe(@Auth DWUser user, UnSubscribeTO unsubscribe) throws Exception {
		JSONObject res = new JSONObject();
		try {
			String eventBrokerProducerAddress = (String) conf.getProperties().get("event-broker");

			if (eventBrokerClient == null) {
				eventBrokerClient = createNotifier();
			}
			// The broker call comes first; if it throws, the local map entry is kept.
			eventBrokerClient.unsubscribeOn(eventBrokerProducerAddress, unsubscribe.getSubscriptionId());

			Map<String, List<QName>> notifierByCK = notifierClientMaps.get(unsubscribe.getCollaborationName() + "::" + unsubscribe.getKnowledgeSpaceName());
			// An unknown collaboration and knowledge-space pair is ignored, and inner maps left
			// empty are not removed.
			if (notifierByCK != null) {
				notifierByCK.remove(unsubscribe.getSubscriptionId());
			}
			res.put("ok", true);

		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return res.toString();
	}

	private AbstractNotifierClient createNotifier()
			throws
			Exception {
		// Both ports are parsed as integers, so a non-numeric property throws
		// NumberFormatException before anything starts.
		String logNotifierClientAddress = SPIWebServicePrimitives.createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, conf.getHost(), Integer.parseInt((String) conf.getProperties().get("notifier-for-event-broker-port")),
				Integer.parseInt((String) conf.getProperties().get("proxy-port")), "/RIOREDNotifierForEventBroker");

		final AbstractNotifierClient logNotifier = new EventBrokerNotifier(logNotifierClientAddress, command);

		eventBrokerConsumer = new NotificationConsumerWebService();
		// The consumer listens on every interface at the notifier port and routes incoming
		// notifications to logNotifier. Its service name matches the path used in the address
		// above.
		eventBrokerConsumer.start(new HashMap<String, Object>() {
			{
				put("host", "0.0.0.0");
				put("port", conf.getProperties().get("notifier-for-event-broker-port"));
				put("serviceName", "RIOREDNotifierForEventBroker");
				put("notifierClient", logNotifier);
			}
		});
		return logNotifier;
	}
}
