package fr.belmerix.gind.rio.dw.resources.bo.eventBroker;

import javax.xml.namespace.QName;

/**
 * Body of subscribe: the topic and the collaboration and knowledge space the subscription is kept
 * under.
 */
public class SubscribeTO {

	private String collaborationName;
	private String knowledgeSpaceName;
	private QName topic;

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

	public QName getTopic() {
		return topic;
	}

	public void setTopic(QName topic) {
		this.topic = topic;
	}
}
