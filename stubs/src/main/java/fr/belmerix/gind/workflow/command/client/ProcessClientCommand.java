// Stand-in for the maker's workflow engine command client.
package fr.belmerix.gind.workflow.command.client;

import fr.belmerix.gind.we.command.*;

public class ProcessClientCommand {

	private String address = null;

	public ProcessClientCommand(String address) {
		this.address = address;
	}

	public GJaxbPauseResponse pause(GJaxbPause parameters) throws Exception {
		throw new UnsupportedOperationException("workflow engine stand-in: issue 'Processes'");
	}

	public GJaxbResumeResponse resume(GJaxbResume parameters) throws Exception {
		throw new UnsupportedOperationException("workflow engine stand-in: issue 'Processes'");
	}

	public GJaxbCancelResponse cancel(GJaxbCancel parameters) throws Exception {
		throw new UnsupportedOperationException("workflow engine stand-in: issue 'Processes'");
	}

	public GJaxbDeleteResponse delete(GJaxbDelete parameters) throws Exception {
		throw new UnsupportedOperationException("workflow engine stand-in: issue 'Processes'");
	}

	public GJaxbGetProcessModelsResponse getProcessModels(GJaxbGetProcessModels parameters) throws Exception {
		throw new UnsupportedOperationException("workflow engine stand-in: issue 'Processes'");
	}
}
