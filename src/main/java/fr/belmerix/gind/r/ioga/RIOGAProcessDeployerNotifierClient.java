/*
 * Forwards process-deployment notifications to web-socket clients. notify reads the first message
 * of an incoming WS-Notification as a deploy-process event and builds a socket id from the event's
 * collaboration and knowledge-space names. It then pushes the event, marshalled to JSON, through
 * the WebsocketCommand given to the constructor. Failures are logged as warnings and not rethrown,
 * so the sender of the notification never sees an error.
 */
package fr.belmerix.gind.r.ioga;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.eventtype.GJaxbDeployProcessEvent;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.jws.WebService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

@WebService(serviceName = "NotifierClientService", portName = "NotifierClientEndpoint", targetNamespace = "http://www.gind.belmerix.fr/notifier", wsdlLocation = "/wsdl/notifier.wsdl", endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")
public class RIOGAProcessDeployerNotifierClient extends AbstractNotifierClient {
    private static final Logger LOG = LoggerFactory.getLogger(RIOGAProcessDeployerNotifierClient.class.getName());

    /**
     * The address goes to the superclass, and the command is kept for every later notify call.
     */
    public RIOGAProcessDeployerNotifierClient(String address, WebsocketCommand WEB_SOCKET_COMMAND) throws Exception {
        super(address);
        this.WEB_SOCKET_COMMAND = WEB_SOCKET_COMMAND;
    }

    private WebsocketCommand WEB_SOCKET_COMMAND = null;

    public void notify(GJaxbNotify notify) {
        try {
            Document doc = WSNHelper.getInstance().getFirstMessageInNotification(notify);
            // Only the first message of the notification is read, as a deploy-process event; a
            // failure is handled by the catch below.
            GJaxbDeployProcessEvent me = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbDeployProcessEvent.class);
            String collaborationName = me.getCollaborationName();
            String knowledgeName = me.getKnowledgeSpaceName();

            // Notify monitor
            GJaxbGetResult result = new GJaxbGetResult();
            // The id has the form "/riowa/<a>/<b>/", where a and b are the String.hashCode of each
            // name after toRegexFriendlyName. The same pair of names always yields the same id,
            // and either number may be negative, as in "/riowa/-1042/77/".
            result.setWebsocketId("/riowa/" + RegExpHelper.toRegexFriendlyName(collaborationName).hashCode() + "/" + RegExpHelper.toRegexFriendlyName(knowledgeName).hashCode() + "/");
            result.setJsonResult(JSONJAXBContext.getInstance().marshallAnyElement(me));
            WEB_SOCKET_COMMAND.getResult(result);
        } catch (Exception e) {
            // Malformed or empty notifications, and failures to marshal or send, all end here: the
            // event is dropped and only this warning remains.
            LOG.warn(e.getMessage(), e);
        }
    }

}
