/*
 * Receives asynchronous process responses over SOAP and forwards each one as JSON to the websocket
 * channel of its collaboration and knowledge space, through the injected WebsocketCommand. The
 * SOAP reply is always an empty acknowledgement, whatever happened while forwarding.
 */
package fr.belmerix.gind.r.ioga;

import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.gind.emac.defaultprocess.DefaultProcessASyncCallBack;
import fr.gind.emac.defaultprocess.data.GJaxbSendASyncResponse;
import fr.gind.emac.defaultprocess.data.GJaxbSendASyncResponseResponse;
import fr.gind.emac.websocket.command.WebsocketCommand;
import fr.gind.emac.websocket.command.data.GJaxbGetResult;

import jakarta.jws.WebService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(serviceName = "DefaultProcessASyncCallBack", portName = "DefaultProcessASyncSOAP", targetNamespace = "http://www.emac.gind.fr/DefaultProcess/", wsdlLocation = "wsdl/DefaultProcess.wsdl", endpointInterface = "fr.gind.emac.defaultprocess.DefaultProcessASyncCallBack")
public class DefaultProcessASyncCallBackSOAPImpl implements DefaultProcessASyncCallBack {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultProcessASyncCallBackSOAPImpl.class.getName());

    /**
     * Set once by the constructor; every call to sendASyncResponse pushes its result through it.
     */
    private WebsocketCommand WEB_SOCKET_COMMAND = null;

    public DefaultProcessASyncCallBackSOAPImpl(WebsocketCommand WEB_SOCKET_COMMAND) {
        this.WEB_SOCKET_COMMAND = WEB_SOCKET_COMMAND;
    }

    public GJaxbSendASyncResponseResponse sendASyncResponse(GJaxbSendASyncResponse parameters) {
        LOG.info("Executing operation sendASyncResponse");
        LOG.debug(parameters + "");
        try {
            String collaborationName = parameters.getCollaborationName();
            String knowledgeName = parameters.getKnowledgeSpaceName();

            GJaxbGetResult request = new GJaxbGetResult();
            // The channel id is built from string hash codes, not the names themselves:
            // collaboration "a" and knowledge space "b" give riowa/processResponseCallback/97/98.
            request.setWebsocketId("riowa/processResponseCallback/" + collaborationName.hashCode() + "/" + knowledgeName.hashCode());
            // The whole incoming parameters object is marshalled, not only selected fields.
            request.setJsonResult(JSONJAXBContext.getInstance().marshallAnyElement(parameters));
            WEB_SOCKET_COMMAND.getResult(request);

        } catch (Exception e) {
            // Any failure is only logged, including a null collaboration or knowledge name failing
            // at hashCode, so the caller still gets a normal reply.
            e.printStackTrace();
            LOG.warn(e.getMessage(), e);
        }
        // Built after the try block so that it is returned even when forwarding failed.
        fr.gind.emac.defaultprocess.data.GJaxbSendASyncResponseResponse _return = new fr.gind.emac.defaultprocess.data.GJaxbSendASyncResponseResponse();
        return _return;
    }

}
