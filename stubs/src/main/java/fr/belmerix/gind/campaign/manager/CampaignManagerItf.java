// Stand-in for the maker's campaign manager interface: only the operations r-ioga calls.
package fr.belmerix.gind.campaign.manager;

import fr.belmerix.gind.campaign.manager.client.data.*;

public interface CampaignManagerItf {

	GJaxbCreateCampaignResponse createCampaign(GJaxbCreateCampaign parameters) throws Exception;

	GJaxbAddSolutionResponse addSolution(GJaxbAddSolution parameters) throws Exception;

	GJaxbStartCampaignResponse startCampaign(GJaxbStartCampaign parameters) throws Exception;

	GJaxbDeleteCampaignResponse deleteCampaign(GJaxbDeleteCampaign parameters) throws Exception;

	GJaxbGetCampaignResponse getCampaign(GJaxbGetCampaign parameters) throws Exception;

	GJaxbGetAllCampaignsWithoutResourcesResponse getAllCampaignsWithoutResources(GJaxbGetAllCampaignsWithoutResources parameters) throws Exception;

	GJaxbGetCampaignsWithoutResourcesByUserResponse getCampaignsWithoutResourcesByUser(GJaxbGetCampaignsWithoutResourcesByUser parameters) throws Exception;

	GJaxbGetSolutionsFromCampaignResponse getSolutionsFromCampaign(GJaxbGetSolutionsFromCampaign parameters) throws Exception;

	GJaxbGetFailureSolutionsResponse getFailureSolutions(GJaxbGetFailureSolutions parameters) throws Exception;

	GJaxbFindSolutionByIdResponse findSolutionById(GJaxbFindSolutionById parameters) throws Exception;

	GJaxbFindSolutionsByMetricsResponse findSolutionsByMetrics(GJaxbFindSolutionsByMetrics parameters) throws Exception;
}
