// Stand-in for the maker's workflow engine command client: calls the in-process engine whose
// deployer address is this address with _commandService replaced by _deployerService.
package fr.belmerix.gind.workflow.command.client;

import fr.belmerix.gind.repository.deployer.server.WorkflowEngineStandIn;
import fr.belmerix.gind.we.command.*;

public class ProcessClientCommand {

	private String address = null;

	public ProcessClientCommand(String address) {
		this.address = address;
	}

	private WorkflowEngineStandIn engine() throws Exception {
		return WorkflowEngineStandIn.get(address.replace("_commandService", "_deployerService"));
	}

	public GJaxbPauseResponse pause(GJaxbPause parameters) throws Exception {
		engine().pause(parameters.getProcessInstanceId());
		return new GJaxbPauseResponse();
	}

	public GJaxbResumeResponse resume(GJaxbResume parameters) throws Exception {
		engine().resume(parameters.getProcessInstanceId());
		return new GJaxbResumeResponse();
	}

	public GJaxbCancelResponse cancel(GJaxbCancel parameters) throws Exception {
		engine().cancel(parameters.getProcessInstanceId());
		return new GJaxbCancelResponse();
	}

	public GJaxbDeleteResponse delete(GJaxbDelete parameters) throws Exception {
		engine().delete(parameters.getProcessInstanceId());
		return new GJaxbDeleteResponse();
	}

	public GJaxbGetProcessModelsResponse getProcessModels(GJaxbGetProcessModels parameters) throws Exception {
		GJaxbGetProcessModelsResponse res = new GJaxbGetProcessModelsResponse();
		res.getProcess().addAll(engine().getProcessModels(parameters.getProcessQName()));
		return res;
	}
}
