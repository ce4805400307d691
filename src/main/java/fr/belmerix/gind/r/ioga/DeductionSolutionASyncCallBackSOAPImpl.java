/*
 * Relays asynchronous deduction progress callbacks received over SOAP to a websocket channel. The
 * single operation wraps the incoming deduction progress in a progress event and derives a channel
 * id from the collaboration and knowledge space names. It then marshals the event to JSON and
 * hands both to the WebsocketCommand supplied at construction. Any exception raised while relaying
 * is logged and swallowed, so the SOAP caller still receives an empty response.
 */
package fr.belmerix.gind.r.ioga;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.eventtype.GJaxbDeductionProgressEvent;
import fr.belmerix.gind.gov.deduction.DeduceFault;
import fr.belmerix.gind.gov.deduction.DeductionCallBack;
import fr.belmerix.gind.gov.deduction.GJaxbDeductionASyncCallBackResponse;
import fr.belmerix.gind.gov.deduction.GJaxbDeductionASyncCallBackResponseResponse;
import fr.belmerix.gind.gov.deduction.ObjectFactory;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(
		name = "deductionCallBack",
		targetNamespace = "http://www.gind.belmerix.fr/gov/deduction/")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ ObjectFactory.class, fr.belmerix.gind.modeler.genericmodel.ObjectFactory.class,
		fr.belmerix.gind.models.process.simulation.results.ObjectFactory.class, fr.belmerix.gind.workflow.report.ObjectFactory.class,
		fr.belmerix.gind.modeler.metamodel.ObjectFactory.class, fr.belmerix.gind.indicators.ObjectFactory.class,
		fr.belmerix.gind.processgeneratorinstance.ObjectFactory.class })
public class DeductionSolutionASyncCallBackSOAPImpl implements DeductionCallBack {

	private static final Logger LOG = LoggerFactory.getLogger(DeductionSolutionASyncCallBackSOAPImpl.class.getName());

	// Set once by the constructor and used by every callback to push results; nothing here checks
	// it for null.
	private WebsocketCommand WEB_SOCKET_COMMAND = null;

	public DeductionSolutionASyncCallBackSOAPImpl(WebsocketCommand WEB_SOCKET_COMMAND) {
		this.WEB_SOCKET_COMMAND = WEB_SOCKET_COMMAND;
	}

	@WebResult(name = "deductionASyncCallBackResponseResponse", targetNamespace = "http://www.gind.belmerix.fr/gov/deduction/", partName = "parameters")
	@WebMethod(action = "http://www.gind.belmerix.fr/gov/deduction/deductionASyncCallBackResponse")
	public GJaxbDeductionASyncCallBackResponseResponse deductionASyncCallBackResponse(
			@WebParam(partName = "parameters", name = "deductionASyncCallBackResponse", targetNamespace = "http://www.gind.belmerix.fr/gov/deduction/") GJaxbDeductionASyncCallBackResponse parameters)
			throws DeduceFault {
		LOG.info("Executing operation sendASyncResponse");
		LOG.debug(parameters + "");
		try {

			// A missing deduction progress throws a NullPointerException here, which the catch
			// below logs, so nothing is pushed.
			String collaborationName = parameters.getDeductionProgress().getCollaborationName();
			String knowledgeName = parameters.getDeductionProgress().getKnowledgeSpaceName();

			GJaxbDeductionProgressEvent event = new GJaxbDeductionProgressEvent();
			event.setCollaborationName(collaborationName);
			event.setKnowledgeSpaceName(knowledgeName);
			event.setDeductionProgress(parameters.getDeductionProgress());

			// Websocket identified by the collaboration and the knowledge space
			GJaxbGetResult request = new GJaxbGetResult();
			// Unlike the process-instance channels, the regex-friendly names are used as they are,
			// not hashed, so a collaboration c and knowledge space k give
			// "/deductionResponseCallback/<friendly c>/<friendly k>"; subscribers must build the
			// same string.
			request.setWebsocketId(
					"/deductionResponseCallback/" + RegExpHelper.toRegexFriendlyName(collaborationName) + "/" + RegExpHelper.toRegexFriendlyName(knowledgeName));
			// The marshalled event is spliced in as raw text under an "event" key, giving {
			// "event" : <event JSON> }, so the marshaller output must itself be a valid JSON
			// value.
			request.setJsonResult("{ \"event\" : " + JSONJAXBContext.getInstance().marshallAnyElement(event) + "}");

			WEB_SOCKET_COMMAND.getResult(request);
		} catch (Exception e) {
			// The error is both printed and logged, and then dropped, so the SOAP caller never
			// sees a DeduceFault from this path.
			e.printStackTrace();
			LOG.warn(e.getMessage(), e);
		}
		return new GJaxbDeductionASyncCallBackResponseResponse();
	}
}
