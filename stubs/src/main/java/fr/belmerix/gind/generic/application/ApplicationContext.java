// Stand-in for the maker's application context: what the application tells its clients.
package fr.belmerix.gind.generic.application;

import org.json.JSONObject;

public class ApplicationContext {

	protected DWApplicationService applicationService = null;

	public ApplicationContext(DWApplicationService applicationService) throws Exception {
		this.applicationService = applicationService;
	}

	public JSONObject toJSON() throws Exception {
		JSONObject json = new JSONObject();
		json.put("name", applicationService.getName());
		json.put("version", applicationService.getConfiguration().getVersion());
		return json;
	}
}
