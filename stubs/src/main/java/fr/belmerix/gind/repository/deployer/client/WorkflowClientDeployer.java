// Stand-in for the maker's workflow engine deployer client: calls the in-process engine of its address.
package fr.belmerix.gind.repository.deployer.client;

import fr.belmerix.gind.repository.deployer.server.WorkflowEngineStandIn;
import fr.belmerix.gind.we.deployer.GJaxbDeployResult;
import fr.belmerix.gind.we.deployer.GJaxbGetProcess;
import fr.belmerix.gind.we.deployer.GJaxbGetProcessResponse;
import fr.belmerix.gind.we.deployer.GJaxbListProcesses;
import fr.belmerix.gind.we.deployer.GJaxbListProcessesResponse;

import java.io.File;

public class WorkflowClientDeployer {

	private String serverAddress = null;

	public WorkflowClientDeployer(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public GJaxbDeployResult deploy(File processZip) throws Exception {
		return WorkflowEngineStandIn.get(serverAddress).deploy(processZip);
	}

	public GJaxbListProcessesResponse listProcesses(GJaxbListProcesses parameters) throws Exception {
		GJaxbListProcessesResponse res = new GJaxbListProcessesResponse();
		res.getResult().addAll(WorkflowEngineStandIn.get(serverAddress).listProcesses(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName()));
		return res;
	}

	public GJaxbGetProcessResponse getProcess(GJaxbGetProcess parameters) throws Exception {
		GJaxbGetProcessResponse res = new GJaxbGetProcessResponse();
		res.setRequest(WorkflowEngineStandIn.get(serverAddress).getProcess(parameters.getProcessName()));
		return res;
	}
}
