/*
 * Receives asynchronous process-instance responses over SOAP and forwards each one, marshalled to
 * JSON, to the websocket channel of its collaboration and knowledge space. The forwarding goes
 * through the WebsocketCommand given at construction; errors are logged and an empty response is
 * returned either way.
 */
package fr.belmerix.gind.r.ioga;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.process.instance.GJaxbSendASyncResponse;
import fr.belmerix.gind.process.instance.GJaxbSendASyncResponseResponse;
import fr.belmerix.gind.process.instance.ProcessInstanceASyncCallBack;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(portName = "ProcessInstanceASyncSOAP", serviceName = "ProcessInstanceASyncCallBack", targetNamespace = "http://www.gind.belmerix.fr/process/instance", wsdlLocation = "wsdl/ProcessInstance.wsdl", endpointInterface = "fr.belmerix.gind.process.instance.ProcessInstanceASyncCallBack")
@BindingType("http://schemas.xmlsoap.org/wsdl/soap/http")
public class ProcessInstanceASyncCallBackSOAPImpl implements ProcessInstanceASyncCallBack {

	private static final Logger LOG = LoggerFactory.getLogger(ProcessInstanceASyncCallBackSOAPImpl.class.getName());

	private WebsocketCommand WEB_SOCKET_COMMAND = null;

	public ProcessInstanceASyncCallBackSOAPImpl(WebsocketCommand WEB_SOCKET_COMMAND){
		this.WEB_SOCKET_COMMAND = WEB_SOCKET_COMMAND;
	}

	
    public GJaxbSendASyncResponseResponse sendASyncResponse(GJaxbSendASyncResponse parameters) {
        LOG.info("Executing operation sendASyncResponse");
        LOG.debug(parameters + "");
           try{
        	    
        	    String collaborationName = parameters.getCollaborationName();
        	    String knowledgeName = parameters.getKnowledgeSpaceName();
        	    
            	GJaxbGetResult request = new GJaxbGetResult();
            	// Each name goes through toRegexFriendlyName and then String.hashCode, so the path
            	// segments are signed decimal integers: a friendly form "a" yields segment 97. A
            	// negative hash adds a minus sign, and distinct names can share a hash and
            	// therefore a channel.
            	request.setWebsocketId(
						"/riowa/processResponseCallback/" + RegExpHelper.toRegexFriendlyName(collaborationName).hashCode() + "/" + RegExpHelper.toRegexFriendlyName(knowledgeName).hashCode());
            	// The whole request object is sent as the payload, with no wrapping key, unlike
            	// the deduction callback.
            	request.setJsonResult(JSONJAXBContext.getInstance().marshallAnyElement(parameters));

            	WEB_SOCKET_COMMAND.getResult(request);
          
           }catch (Exception e) {
			e.printStackTrace();
			LOG.warn(e.getMessage(), e);
		}
        // Returned even after a failure, because the exception is swallowed above.
        return new GJaxbSendASyncResponseResponse();
    }

}
