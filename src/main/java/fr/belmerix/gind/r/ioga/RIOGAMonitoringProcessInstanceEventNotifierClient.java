/*
 * Notification consumer that forwards process-instance add, update and delete events to websocket
 * clients. notify picks the event type from the local name of the root element of the first
 * message and unmarshals the message into the matching class. It sets a collaboration-level
 * channel id and the event JSON on one result object. The result is pushed through the
 * WebsocketCommand given at construction only if a channel id was set.
 */
package fr.belmerix.gind.r.ioga;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.eventtype.GJaxbAddProcessInstanceEvent;
import fr.belmerix.gind.eventtype.GJaxbDeleteProcessInstanceEvent;
import fr.belmerix.gind.eventtype.GJaxbUpdateProcessInstanceEvent;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.jws.WebService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

@WebService(serviceName = "NotifierClientService",
		portName = "NotifierClientEndpoint",
		targetNamespace = "http://www.gind.belmerix.fr/notifier",
		wsdlLocation = "/wsdl/notifier.wsdl",
		endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")
public class RIOGAMonitoringProcessInstanceEventNotifierClient extends AbstractNotifierClient {

	private static final Logger LOG = LoggerFactory.getLogger(RIOGAMonitoringProcessInstanceEventNotifierClient.class.getName());

	@Override
	public void notify(GJaxbNotify notify) {
		try {
			Document doc = WSNHelper.getInstance().getFirstMessageInNotification(notify);

			// Created before the branches so that, for an unrecognised root element, its websocket
			// id stays unset and the check further down skips the push.
			GJaxbGetResult result = new GJaxbGetResult();

			
			// With the literal on the left, a null local name (for example from a DOM built
			// without namespace awareness) fails the match instead of throwing.
			if ("addProcessInstanceEvent".equals(doc.getDocumentElement().getLocalName())) {
				LOG.debug("[RIOGA Event] received addProcessInstanceEvent");

				GJaxbAddProcessInstanceEvent me = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbAddProcessInstanceEvent.class);
				String collaborationName = me.getCollaborationName();
				String knowledgeName = me.getKnowledgeSpaceName();

				// The channel ends with "/" and has no instance id, so for hashes 97 and 98 it is
				// "/riowa/97/98/". That string is the prefix of the per-instance channels
				// "/riowa/97/98/<id>" used by the exchange notifier.
				result.setWebsocketId("/riowa/" + RegExpHelper.toRegexFriendlyName(collaborationName).hashCode() + "/" + RegExpHelper.toRegexFriendlyName(knowledgeName).hashCode() + "/");

				result.setJsonResult(JSONJAXBContext.getInstance().marshallAnyElement(me));

			} else if ("updateProcessInstanceEvent".equals(doc.getDocumentElement().getLocalName())) {
				LOG.debug("[RIOGA Event] received updateProcessInstanceEvent");

				// The three branches differ only in the event class; the channel and the payload
				// are built the same way in each.
				GJaxbUpdateProcessInstanceEvent me = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbUpdateProcessInstanceEvent.class);
				String collaborationName = me.getCollaborationName();
				String knowledgeName = me.getKnowledgeSpaceName();

				result.setWebsocketId("/riowa/" + RegExpHelper.toRegexFriendlyName(collaborationName).hashCode() + "/" + RegExpHelper.toRegexFriendlyName(knowledgeName).hashCode() + "/");

				result.setJsonResult(JSONJAXBContext.getInstance().marshallAnyElement(me));
			} else if ("deleteProcessInstanceEvent".equals(doc.getDocumentElement().getLocalName())) {
				LOG.debug("[RIOGA Event] received deleteProcessInstanceEvent");

				GJaxbDeleteProcessInstanceEvent me = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbDeleteProcessInstanceEvent.class);
				String collaborationName = me.getCollaborationName();
				String knowledgeName = me.getKnowledgeSpaceName();

				result.setWebsocketId("/riowa/" + RegExpHelper.toRegexFriendlyName(collaborationName).hashCode() + "/" + RegExpHelper.toRegexFriendlyName(knowledgeName).hashCode() + "/");

				result.setJsonResult(JSONJAXBContext.getInstance().marshallAnyElement(me));

			} 
			// Any other event has no channel: nothing is pushed.
			if (result.getWebsocketId() != null) {
				// At most one push is made per notification, because only one branch can match.
				WEB_SOCKET_COMMAND.getResult(result);
			}

		} catch (Exception e) {
			// Unmarshalling or push failures are logged and the notification is dropped, with no
			// retry.
			LOG.warn(e.getMessage(), e);
		}

	}

	public RIOGAMonitoringProcessInstanceEventNotifierClient(String address, WebsocketCommand WEB_SOCKET_COMMAND) throws Exception {
		super(address);
		// Stored after the parent constructor runs; notify relies on it being non-null.
		this.WEB_SOCKET_COMMAND = WEB_SOCKET_COMMAND;
	}

	private WebsocketCommand WEB_SOCKET_COMMAND = null;
}
