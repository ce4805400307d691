// Stand-in for the maker's asynchronous process response callback port.
package fr.belmerix.gind.process.instance;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

@WebService(name = "ProcessInstanceASyncCallBack", targetNamespace = "http://www.gind.belmerix.fr/process/instance")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface ProcessInstanceASyncCallBack {

	@WebMethod(action = "http://www.gind.belmerix.fr/process/instance/sendASyncResponse")
	@WebResult(name = "sendASyncResponseResponse", targetNamespace = "http://www.gind.belmerix.fr/process/instance", partName = "parameters")
	GJaxbSendASyncResponseResponse sendASyncResponse(
			@WebParam(name = "sendASyncResponse", targetNamespace = "http://www.gind.belmerix.fr/process/instance", partName = "parameters") GJaxbSendASyncResponse parameters);
}
