// Stand-in for the maker's data-source sensor notification consumer: relays each sensor event to the
// websocket channel of its collaboration and knowledge space, "riosemit/<collaboration
// hash>/<knowledge space hash>" (String hash codes of the names in the Notify's context), the channel
// where EventProducerAgentResource sends the agents' events, as {"eventsFromRiose": {"event",
// "topic", "agentHandlerId", "createAt", "sendAt", "eventId"}}.
package fr.belmerix.gind.generic.application;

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
import org.w3c.dom.Element;

@WebService(serviceName = "NotifierClientService", portName = "NotifierClientEndpoint", targetNamespace = "http://www.gind.belmerix.fr/notifier", wsdlLocation = "/wsdl/notifier.wsdl", endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")
public class RIODataSourceSensorNotifierClient extends AbstractNotifierClient {

	private static final Logger LOG = LoggerFactory.getLogger(RIODataSourceSensorNotifierClient.class);

	private static final String NS = "http://www.gind.belmerix.fr";

	private WebsocketCommand command = null;

	public RIODataSourceSensorNotifierClient(String address, WebsocketCommand command) throws Exception {
		super(address);
		this.command = command;
	}

	@Override
	public void notify(GJaxbNotify notify) {
		try {
			Element event = WSNHelper.getInstance().getFirstMessageInNotification(notify).getDocumentElement();
			Map<QName, Element> info = WSNHelper.getInstance().getAdditionalInformationInNotification(notify);
			Element context = info.get(new QName(NS, "context"));
			JSONObject json = new JSONObject();
			json.put("event", XMLCompactPrinter.print(event));
			json.put("topic", notify.getNotificationMessage().get(0).getTopic().getContent().get(0).toString());
			json.put("agentHandlerId", DOMUtil.getInstance().findFirstElementByNs(context, new QName(NS, "agentHandlerId")).getTextContent());
			for (String name : new String[] { "createAt", "sendAt", "eventId" }) {
				json.put(name, info.get(new QName(NS, name)).getTextContent());
			}
			GJaxbGetResult result = new GJaxbGetResult();
			result.setWebsocketId("riosemit/" + DOMUtil.getInstance().findFirstElementByNs(context, new QName(NS, "collaborationName")).getTextContent().hashCode() + "/"
					+ DOMUtil.getInstance().findFirstElementByNs(context, new QName(NS, "knowledgeSpaceName")).getTextContent().hashCode());
			result.setJsonResult(new JSONObject().put("eventsFromRiose", json).toString());
			command.getResult(result);
		} catch (Exception e) {
			LOG.warn(e.getMessage(), e);
		}
	}
}
