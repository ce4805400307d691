/*
 * Groups a workflow engine's name with the GJaxbListProcessesResponse listing its deployed
 * processes, so the process list and its engine travel together.
 */
package fr.belmerix.gind.rio.dw.resources.bo;

import fr.belmerix.gind.we.deployer.GJaxbListProcessesResponse;

public class ProcessListResponse {
	private String workflowEngineName;
	private GJaxbListProcessesResponse deployedProcesses;

	public String getWorkflowEngineName() {
		return workflowEngineName;
	}

	public void setWorkflowEngineName(String workflowEngineName) {
		this.workflowEngineName = workflowEngineName;
	}

	public GJaxbListProcessesResponse getDeployedProcesses() {
		return deployedProcesses;
	}

	public void setDeployedProcesses(GJaxbListProcessesResponse deployedProcesses) {
		this.deployedProcesses = deployedProcesses;
	}
}
