// Stand-in for the maker's process monitoring interface: only the operations r-ioga calls.
package fr.gind.emac.processmonitoring;

import fr.belmerix.gind.processmonitoring.data.GJaxbGetExchanges;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetExchangesResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstanceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstances;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstancesResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnExchangesOfInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnExchangesOfInstanceResponse;

public interface ProcessMonitoringItf {

	GJaxbGetProcessInstancesResponse getProcessInstances(GJaxbGetProcessInstances parameters) throws Exception;

	GJaxbGetProcessInstanceResponse getProcessInstance(GJaxbGetProcessInstance parameters) throws Exception;

	GJaxbGetExchangesResponse getExchanges(GJaxbGetExchanges parameters) throws Exception;

	GJaxbSubscribeOnExchangesOfInstanceResponse subscribeOnExchangesOfInstance(GJaxbSubscribeOnExchangesOfInstance parameters) throws Exception;
}
