/*
 * Plain bean for the unsubscribe body: the id of the subscription plus the collaboration and
 * knowledge space names under which it is kept; each field is null until set.
 */
package fr.belmerix.gind.rio.dw.resources.bo.eventBroker;

/**
 * Body of unsubscribe: the subscription id and where it is kept.
 */
public class UnSubscribeTO {

	private String collaborationName;
	private String knowledgeSpaceName;
	/**
	 * Kept as a plain string, unlike the QName topic used to subscribe.
	 */
	private String subscriptionId;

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

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
}
