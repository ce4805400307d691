// Stand-in for the maker's process dispatcher: the workflow engines named in the configuration.
package fr.belmerix.gind.repository.deployer.dispatch;

import fr.belmerix.gind.repository.deployer.client.WorkflowClientDeployer;
import fr.belmerix.gind.we.deployer.GJaxbDeployResult;
import fr.belmerix.gind.we.deployer.GJaxbUndeployResponse;

import java.io.File;
import java.util.Map;

import javax.xml.namespace.QName;

public class DispatcherManager {

	public DispatcherManager(Map<String, Object> configuration) throws Exception {
		throw new UnsupportedOperationException("workflow engine stand-in: issue 'Processes'");
	}

	public Map<String, WorkflowClientDeployer> getWorkflowEngines() {
		throw new UnsupportedOperationException("workflow engine stand-in: issue 'Processes'");
	}

	public GJaxbDeployResult deploy(File processZip, String workflowEngineName) throws Exception {
		throw new UnsupportedOperationException("workflow engine stand-in: issue 'Processes'");
	}

	public GJaxbUndeployResponse undeploy(QName processName) throws Exception {
		throw new UnsupportedOperationException("workflow engine stand-in: issue 'Processes'");
	}
}
