// Stand-in for the maker's deduction progress callback port.
package fr.belmerix.gind.gov.deduction;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

@WebService(name = "deductionCallBack", targetNamespace = "http://www.gind.belmerix.fr/gov/deduction/")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface DeductionCallBack {

	@WebResult(name = "deductionASyncCallBackResponseResponse", targetNamespace = "http://www.gind.belmerix.fr/gov/deduction/", partName = "parameters")
	@WebMethod(action = "http://www.gind.belmerix.fr/gov/deduction/deductionASyncCallBackResponse")
	GJaxbDeductionASyncCallBackResponseResponse deductionASyncCallBackResponse(
			@WebParam(partName = "parameters", name = "deductionASyncCallBackResponse", targetNamespace = "http://www.gind.belmerix.fr/gov/deduction/") GJaxbDeductionASyncCallBackResponse parameters)
			throws DeduceFault;
}
