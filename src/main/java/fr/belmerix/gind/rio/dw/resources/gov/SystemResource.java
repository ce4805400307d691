package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.core.util.CoreGovDriverConnectorUtil;
import fr.belmerix.gind.gov.server.GovServer;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.SystemGov;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import javax.xml.namespace.QName;

/**
 * Users, collaborations and knowledge spaces, kept by the governance system service.
 */
public class SystemResource {

	public static GJaxbNode WORLD_COLLABORATION = null;

	private SystemGov systemClient = null;

	public SystemResource(Configuration conf) throws Exception {
		this.systemClient = GovServer.createClient(conf);
		GJaxbNode world = new GJaxbNode();
		world.setId("collaboration_World");
		world.setType(new QName("http://fr.belmerix.gind/system", "Collaboration"));
		world.getProperty().add(GenericModelHelper.createProperty("name", "World"));
		this.systemClient.addCollaboration(world);
		WORLD_COLLABORATION = world;
	}

	public SystemGov getSystemClient() {
		return systemClient;
	}

	public void addCollaboration(DWUser user, GJaxbNode collaboration) throws Exception {
		systemClient.addCollaboration(collaboration);
	}

	/** Attaches the knowledge space to the user's current collaboration. */
	public void attachKnowledgeSpaceToCollaboration(DWUser user, String knowledgeSpaceId, String knowledgeSpaceName) throws Exception {
		systemClient.attachKnowledgeSpaceToCollaboration(user.getCurrentCollaborationName(), knowledgeSpaceId);
	}

	public void updateUser(DWUser user, GJaxbNode userNode) throws Exception {
		systemClient.updateUser(userNode);
	}

	/** The user node of that login (with its current collaboration and knowledge space), created when missing. */
	public GJaxbNode findOrCreateUser(String login, String role, String collaborationName) throws Exception {
		return systemClient.findOrCreateUser(login, role, collaborationName);
	}

	/**
	 * The knowledge space of the qualified id qid (id when qid is null); an unqualified id, which no
	 * stored project has (the governance qualifies each id it stores), matches none.
	 */
	public GJaxbNode getKnowledgeSpace(DWUser user, String id, String qid) throws Exception {
		String qualifiedId = qid == null ? id : qid;
		if (!qualifiedId.contains("_c__") || !qualifiedId.contains("_k__")) {
			return null;
		}
		GJaxbGetKnowledgeSpace req = new GJaxbGetKnowledgeSpace();
		req.setId(CoreGovDriverConnectorUtil.cleanId(qualifiedId));
		req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		req.getSelectedKnowledgeSpace().setCollaborationName(qualifiedId.substring(qualifiedId.indexOf("_c__") + 4, qualifiedId.indexOf("_k__")));
		req.getSelectedKnowledgeSpace().setKnowledgeName(qualifiedId.substring(qualifiedId.indexOf("_k__") + 4));
		return systemClient.getKnowledgeSpace(req).getNode();
	}

	/** Deletes the knowledge space of the qualified id qid (id when qid is null) with all its nodes. */
	public void deleteKnowledgeSpace(DWUser user, String id, String qid) throws Exception {
		if (getKnowledgeSpace(user, id, qid) != null) {
			systemClient.deleteKnowledgeSpace(qid == null ? id : qid);
		}
	}
}
