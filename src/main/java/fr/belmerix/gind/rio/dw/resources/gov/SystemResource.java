package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.system_gov.SystemGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

/**
 * Users, collaborations and knowledge spaces, kept by the governance system service.
 */
public class SystemResource {

	public static GJaxbNode WORLD_COLLABORATION = null;

	private SystemGov systemClient = null;

	public SystemGov getSystemClient() {
		return systemClient;
	}

	public void addCollaboration(DWUser user, GJaxbNode collaboration) throws Exception {
		throw new UnsupportedOperationException("governance: issue 'Start'");
	}

	public void attachKnowledgeSpaceToCollaboration(DWUser user, String knowledgeSpaceId, String knowledgeSpaceName) throws Exception {
		throw new UnsupportedOperationException("governance: issue 'Start'");
	}

	public void updateUser(DWUser user, GJaxbNode userNode) throws Exception {
		throw new UnsupportedOperationException("governance: issue 'Projects'");
	}

	public GJaxbNode getKnowledgeSpace(DWUser user, String id, String qid) throws Exception {
		throw new UnsupportedOperationException("governance: issue 'Projects'");
	}

	public void deleteKnowledgeSpace(DWUser user, String id, String qid) throws Exception {
		throw new UnsupportedOperationException("governance: issue 'Projects'");
	}
}
