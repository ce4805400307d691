// Stand-in for the maker's workflow engine deployer client.
package fr.belmerix.gind.repository.deployer.client;

import fr.belmerix.gind.we.deployer.GJaxbGetProcess;
import fr.belmerix.gind.we.deployer.GJaxbGetProcessResponse;
import fr.belmerix.gind.we.deployer.GJaxbListProcesses;
import fr.belmerix.gind.we.deployer.GJaxbListProcessesResponse;

public class WorkflowClientDeployer {

	private String serverAddress = null;

	public WorkflowClientDeployer(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public GJaxbListProcessesResponse listProcesses(GJaxbListProcesses parameters) throws Exception {
		throw new UnsupportedOperationException("workflow engine stand-in: issue 'Processes'");
	}

	public GJaxbGetProcessResponse getProcess(GJaxbGetProcess parameters) throws Exception {
		throw new UnsupportedOperationException("workflow engine stand-in: issue 'Processes'");
	}
}
