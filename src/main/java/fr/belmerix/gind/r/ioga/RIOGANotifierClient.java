/*
 * Consumes notifications that carry process instance progression events and relays selected ones
 * as JSON to a websocket channel for each collaboration, knowledge space and process instance.
 * notify takes the first message of the notification and unmarshals it. It then builds the channel
 * id and payload, and sends only when the last exchange has reached a state worth reporting.
 * Errors at any step are logged and the notification is dropped, including a message that is not a
 * progression event and so fails the cast.
 */
package fr.belmerix.gind.r.ioga;

import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.eventcommonsdata.GJaxbPatternType;
import fr.belmerix.gind.eventtype.GJaxbMonitoringProcessInstanceProgressionEvent;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.gind.emac.websocket.command.WebsocketCommand;
import fr.gind.emac.websocket.command.data.GJaxbGetResult;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.jws.WebService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

@WebService(serviceName = "NotifierClientService", portName = "NotifierClientEndpoint", targetNamespace = "http://www.emac.gind.fr/notifier", wsdlLocation = "/wsdl/notifier.wsdl", endpointInterface = "fr.gind.emac.notifier.NotifierClient")
public class RIOGANotifierClient extends AbstractNotifierClient {
    private static final Logger LOG = LoggerFactory.getLogger(RIOGANotifierClient.class.getName());

    public RIOGANotifierClient(String address, WebsocketCommand WEB_SOCKET_COMMAND) throws Exception {
        super(address);
        this.WEB_SOCKET_COMMAND = WEB_SOCKET_COMMAND;
    }

    /**
     * Java runs this null initializer after super() but before the rest of the constructor body,
     * so the assignment made in the constructor is the value that stays.
     */
    private WebsocketCommand WEB_SOCKET_COMMAND = null;

    @Override
    public void notify(GJaxbNotify notify) {
        try {
            Document doc = WSNHelper.getInstance().getFirstMessageInNotification(notify);
            GJaxbMonitoringProcessInstanceProgressionEvent me = (GJaxbMonitoringProcessInstanceProgressionEvent) XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbMonitoringProcessInstanceProgressionEvent.class);
            String collaborationName = me.getMonitoringInstanceProgression().getCollaborationName();
            String knowledgeName = me.getMonitoringInstanceProgression().getKnowledgeSpaceName();

            GJaxbGetResult result = new GJaxbGetResult();
            // The id is riowa/<collaboration hash>/<knowledge hash>/<instance id>; collaboration
            // "a", space "b" and instance "p1" give riowa/97/98/p1.
            result.setWebsocketId("riowa/" + collaborationName.hashCode() + "/" + knowledgeName.hashCode() + "/" + me.getMonitoringInstanceProgression().getProcessInstanceId());
            result.setJsonResult(JSONJAXBContext.getInstance().marshallAnyElement(me.getMonitoringInstanceProgression()));

            // The payload is built for every event but pushed only in two cases: an IN_ONLY
            // exchange whose input is set, or an IN_OUT exchange whose output or fault is set.
            // Exchanges with any other pattern are never sent.
            boolean toSend = false;
            if(me.getMonitoringInstanceProgression().getLastExchange().getExchange().getPattern().equals(GJaxbPatternType.IN_ONLY)) {
                if(me.getMonitoringInstanceProgression().getLastExchange().getExchange().getIn() != null) {
                    toSend = true;
                }
            } else if(me.getMonitoringInstanceProgression().getLastExchange().getExchange().getPattern().equals(GJaxbPatternType.IN_OUT)) {
                if(me.getMonitoringInstanceProgression().getLastExchange().getExchange().getOut() != null) {
                    toSend = true;
                } else if(me.getMonitoringInstanceProgression().getLastExchange().getExchange().getFault() != null) {
                    toSend = true;
                }
            }
            if(toSend) {
                WEB_SOCKET_COMMAND.getResult(result);
            }

        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
        }
    }
}
