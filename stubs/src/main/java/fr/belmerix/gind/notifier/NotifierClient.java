// Stand-in for the maker's WS-Notification consumer port: the one-way Notify operation.
package fr.belmerix.gind.notifier;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.jws.Oneway;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

@WebService(name = "NotifierClient", targetNamespace = "http://www.gind.belmerix.fr/notifier")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface NotifierClient {

	@Oneway
	@WebMethod(operationName = "Notify", action = "http://www.gind.belmerix.fr/notifier/Notify")
	void notify(@WebParam(name = "Notify", targetNamespace = "http://docs.oasis-open.org/wsn/b-2", partName = "Notify") GJaxbNotify notify);
}
