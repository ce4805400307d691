/*
 * Notification consumer that turns monitoring events about process-instance message exchanges into
 * websocket pushes. notify takes the first message of a WS-Notification, unmarshals it as a
 * progression event and builds a per-instance channel id. It then pushes the progression as JSON
 * only when the last exchange carries content that the checks below accept. The websocket command
 * is stored by the constructor after the parent has been built with the endpoint address.
 */
package fr.belmerix.gind.r.ioga;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.eventcommonsdata.GJaxbPatternType;
import fr.belmerix.gind.eventtype.GJaxbMonitoringProcessInstanceProgressionEvent;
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
public class RIOGAMonitoringProcessExchangeNotifierClient extends AbstractNotifierClient {

	private static final Logger LOG = LoggerFactory.getLogger(RIOGAMonitoringProcessExchangeNotifierClient.class.getName());

	@Override
	public void notify(GJaxbNotify notify) {
		try {
			Document doc = WSNHelper.getInstance().getFirstMessageInNotification(notify);

			// Any other payload fails to unmarshal here, and the catch below logs it.
			GJaxbMonitoringProcessInstanceProgressionEvent me = XMLJAXBContext.getInstance().unmarshallDocument(doc,
					GJaxbMonitoringProcessInstanceProgressionEvent.class);
			String collaborationName = me.getCollaborationName();
			String knowledgeName = me.getKnowledgeSpaceName();

			GJaxbGetResult result = new GJaxbGetResult();
			// The channel is "/riowa/<hash of collaboration>/<hash of knowledge space>/<process
			// instance id>", so it is scoped to one instance. The process-instance event notifier
			// uses the same prefix ending in "/".
			result.setWebsocketId(
					"/riowa/" + RegExpHelper.toRegexFriendlyName(collaborationName).hashCode() + "/" + RegExpHelper.toRegexFriendlyName(knowledgeName).hashCode() + "/" + me.getMonitoringInstanceProgression().getProcessInstanceId());

			// The payload is built before the pattern checks and is simply discarded when none of
			// them pushes it.
			result.setJsonResult(JSONJAXBContext.getInstance().marshallAnyElement(me.getMonitoringInstanceProgression()));

			// IN_ONLY is pushed only when its in message is present; IN_OUT is pushed when any of
			// in, out or fault is present; any other pattern is never pushed.
			if (me.getMonitoringInstanceProgression().getLastExchange().getExchange().getPattern()
					.equals(GJaxbPatternType.IN_ONLY)) {
				if (me.getMonitoringInstanceProgression().getLastExchange().getExchange().getIn() != null) {
					WEB_SOCKET_COMMAND.getResult(result);
				}
			} else if (me.getMonitoringInstanceProgression().getLastExchange().getExchange().getPattern()
					.equals(GJaxbPatternType.IN_OUT)) {
				if (me.getMonitoringInstanceProgression().getLastExchange().getExchange().getIn() != null) {
					WEB_SOCKET_COMMAND.getResult(result);
				} else if (me.getMonitoringInstanceProgression().getLastExchange().getExchange().getOut() != null) {
					WEB_SOCKET_COMMAND.getResult(result);
				} else if (me.getMonitoringInstanceProgression().getLastExchange().getExchange().getFault() != null) {
					WEB_SOCKET_COMMAND.getResult(result);
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing progression or last exchange, is logged and that
			// notification is dropped.
			LOG.warn(e.getMessage(), e);
		}
	}

	public RIOGAMonitoringProcessExchangeNotifierClient(String address, WebsocketCommand WEB_SOCKET_COMMAND) throws Exception {
		super(address);
		// notify reads this field, so it has to be set before any notification arrives.
		this.WEB_SOCKET_COMMAND = WEB_SOCKET_COMMAND;
	}

	private WebsocketCommand WEB_SOCKET_COMMAND = null;
	
}
