/*
 * Receives event-broker notifications on a web-service endpoint and relays each one as a JSON
 * result over a websocket channel. notify takes the first message of the notification, its topic
 * and its additional-information map, and reads collaboration, knowledge space and agent handler
 * from the context element. From these it builds a channel id and hands a GJaxbGetResult to the
 * WebsocketCommand passed to the constructor. Any failure is logged as a warning and the
 * notification is dropped.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.jws.WebService;

import java.util.Map;

import javax.xml.namespace.QName;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@WebService(serviceName = "NotifierClientService", portName = "NotifierClientEndpoint", targetNamespace = "http://www.gind.belmerix.fr/notifier", wsdlLocation = "/wsdl/notifier.wsdl", endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")
public class EventBrokerNotifier extends AbstractNotifierClient {
	private static Logger LOG = LoggerFactory.getLogger(EventBrokerNotifier.class.getName());

	/**
	 * Set once by the constructor; every notification this instance receives is pushed through it.
	 */
	private WebsocketCommand command = null;

	public EventBrokerNotifier(String address, WebsocketCommand command) throws Exception {
		super(address);
		this.command = command;
	}

	@Override
	public void notify(GJaxbNotify notify) {
		try {
			// Only the first message is forwarded, and the topic is likewise read from the first
			// NotificationMessage and its first content item.
			Document doc = WSNHelper.getInstance().getFirstMessageInNotification(notify);
			// QName.valueOf parses the "{namespace}local" form; a string without braces becomes a
			// local part with an empty namespace.
			QName topic = QName.valueOf(notify.getNotificationMessage().get(0).getTopic().getContent().get(0).toString());
			Map<QName, Element> mapInfo = WSNHelper.getInstance().getAdditionalInformationInNotification(notify);

			Element context = mapInfo.get(new QName("http://www.gind.belmerix.fr", "context"));
			// A context missing one of the three children makes get(0) fail, which ends in the
			// warning at the bottom.
			String collaborationName = DOMUtil.getInstance().findElementsByNs(context, new QName("http://www.gind.belmerix.fr", "collaborationName")).get(0).getTextContent();
			String knowledgeSpaceName = DOMUtil.getInstance().findElementsByNs(context, new QName("http://www.gind.belmerix.fr", "knowledgeSpaceName")).get(0).getTextContent();
			String agentHandlerId = DOMUtil.getInstance().findElementsByNs(context, new QName("http://www.gind.belmerix.fr", "agentHandlerId")).get(0).getTextContent();
			// The id joins the hash codes of the regex-friendly collaboration and knowledge-space
			// names and of the topic string, giving "riored/eventReceivedCallback/<h1>/<h2>/<h3>".
			// Hash codes can be negative, and two names with the same friendly form share a
			// channel.
			String webSocketId = "riored/eventReceivedCallback/" + RegExpHelper.toRegexFriendlyName(collaborationName).hashCode() + "/" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName).hashCode() + "/" + topic.toString().hashCode();

			JSONObject json = new JSONObject();
			// The event travels as a compact XML string inside the JSON.
			json.put("event", XMLCompactPrinter.print(doc.getDocumentElement()));
			// A missing createAt, sendAt or eventId entry gives null here, and the resulting
			// exception is caught below.
			json.put("createAt", mapInfo.get(new QName("http://www.gind.belmerix.fr", "createAt")).getTextContent());
			json.put("sendAt", mapInfo.get(new QName("http://www.gind.belmerix.fr", "sendAt")).getTextContent());
			json.put("eventId", mapInfo.get(new QName("http://www.gind.belmerix.fr", "eventId")).getTextContent());
			json.put("topic", topic);
			json.put("agentHandlerId", agentHandlerId);

			GJaxbGetResult request = new GJaxbGetResult();
			request.setWebsocketId(webSocketId);
			request.setJsonResult(json.toString());
			command.getResult(request);
		} catch (Exception e) {
			// Nothing is rethrown, so notify always returns normally to its caller.
			LOG.warn(e.getMessage(), e);
		}
	}
}
