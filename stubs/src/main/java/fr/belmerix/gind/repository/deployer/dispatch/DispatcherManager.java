// Stand-in for the maker's process dispatcher: the workflow engines named in the configuration
// (workflow-engines: comma-separated names; workflow-engine.<name>: the engine's deployer address).
package fr.belmerix.gind.repository.deployer.dispatch;

import fr.belmerix.gind.repository.deployer.client.WorkflowClientDeployer;
import fr.belmerix.gind.repository.deployer.server.WorkflowEngineStandIn;
import fr.belmerix.gind.we.deployer.GJaxbDeployResult;
import fr.belmerix.gind.we.deployer.GJaxbUndeployResponse;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class DispatcherManager {

	private final Map<String, WorkflowClientDeployer> engines = new LinkedHashMap<>();

	public DispatcherManager(Map<String, Object> configuration) throws Exception {
		for (String name : ((String) configuration.get("workflow-engines")).split(",")) {
			String address = (String) configuration.get("workflow-engine." + name.trim());
			WorkflowEngineStandIn.create(name.trim(), address, configuration);
			engines.put(name.trim(), new WorkflowClientDeployer(address));
		}
	}

	public Map<String, WorkflowClientDeployer> getWorkflowEngines() {
		return engines;
	}

	/** Deploys on the engine of that name, the first one when null. */
	public GJaxbDeployResult deploy(File processZip, String workflowEngineName) throws Exception {
		return (workflowEngineName == null ? engines.values().iterator().next() : engines.get(workflowEngineName)).deploy(processZip);
	}

	/** Undeploys the process from the engine that holds it. */
	public GJaxbUndeployResponse undeploy(QName processName) throws Exception {
		for (WorkflowClientDeployer engine : engines.values()) {
			if (WorkflowEngineStandIn.get(engine.getServerAddress()).undeploy(processName)) {
				GJaxbUndeployResponse res = new GJaxbUndeployResponse();
				res.setServiceQName(processName);
				return res;
			}
		}
		throw new Exception("The process " + processName + " is not deployed");
	}
}
