// Stand-in for the maker's governance system service interface (users, collaborations and their
// knowledge spaces).
package fr.belmerix.gind.gov.system_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

public interface SystemGov {

	GJaxbAddKnowledgeSpaceResponse addKnowledgeSpace(GJaxbAddKnowledgeSpace parameters) throws Exception;

	GJaxbUpdateKnowledgeSpaceResponse updateKnowledgeSpace(GJaxbUpdateKnowledgeSpace parameters) throws Exception;

	GJaxbGetKnowledgeSpaceResponse getKnowledgeSpace(GJaxbGetKnowledgeSpace parameters) throws Exception;

	GJaxbGetKnowledgeSpaceByNameInCollaborationResponse getKnowledgeSpaceByNameInCollaboration(GJaxbGetKnowledgeSpaceByNameInCollaboration parameters) throws Exception;

	GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse findKnowledgeSpacesByUserAndCollaboration(GJaxbFindKnowledgeSpacesByUserAndCollaboration parameters) throws Exception;

	GJaxbNode findOrCreateUser(String login, String role, String collaborationName) throws Exception;

	void updateUser(GJaxbNode user) throws Exception;

	void addCollaboration(GJaxbNode collaboration) throws Exception;

	void attachKnowledgeSpaceToCollaboration(String collaborationName, String knowledgeSpaceId) throws Exception;

	void deleteKnowledgeSpace(String knowledgeSpaceId) throws Exception;
}
