// Stand-in for the maker's process monitoring client: createClient hands out the in-process monitoring of an address.
package fr.belmerix.gind.monitoring.client;

import fr.belmerix.gind.monitoring.server.ProcessMonitoringStandIn;
import fr.gind.emac.processmonitoring.ProcessMonitoringItf;

public class ProcessMonitoringClient {

	public static ProcessMonitoringItf createClient(String address) throws Exception {
		return ProcessMonitoringStandIn.get(address);
	}
}
