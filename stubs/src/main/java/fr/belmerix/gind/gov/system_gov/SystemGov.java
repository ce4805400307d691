// Stand-in for the maker's governance system service interface (knowledge spaces of collaborations).
package fr.belmerix.gind.gov.system_gov;

public interface SystemGov {

	GJaxbAddKnowledgeSpaceResponse addKnowledgeSpace(GJaxbAddKnowledgeSpace parameters) throws Exception;

	GJaxbUpdateKnowledgeSpaceResponse updateKnowledgeSpace(GJaxbUpdateKnowledgeSpace parameters) throws Exception;

	GJaxbGetKnowledgeSpaceResponse getKnowledgeSpace(GJaxbGetKnowledgeSpace parameters) throws Exception;

	GJaxbGetKnowledgeSpaceByNameInCollaborationResponse getKnowledgeSpaceByNameInCollaboration(GJaxbGetKnowledgeSpaceByNameInCollaboration parameters) throws Exception;

	GJaxbFindKnowledgeSpacesByUserAndCollaborationResponse findKnowledgeSpacesByUserAndCollaboration(GJaxbFindKnowledgeSpacesByUserAndCollaboration parameters) throws Exception;
}
