/*
 * Transfer object naming the plugin whose next scheduled execution time is wanted, scoped by a
 * collaboration and a knowledge space.
 */
package fr.belmerix.gind.rio.dw.resources.bo;

public class GetScheduledExecutionTimeRequest {

	/*
	 * TO for getting next execution time
	 */
	private String pluginName;
	/**
	 * Together with knowledgeSpaceName, this narrows the lookup to one workspace; both stay null
	 * when absent.
	 */
	private String collaborationName;
	private String knowledgeSpaceName;

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public String getCollaborationName() {
		return collaborationName;
	}

	public void setCollaborationName(String collaborationName) {
		this.collaborationName = collaborationName;
	}

	public String getKnowledgeSpaceName() {
		return knowledgeSpaceName;
	}

	public void setKnowledgeSpaceName(String knowledgeSpaceName) {
		this.knowledgeSpaceName = knowledgeSpaceName;
	}

}
