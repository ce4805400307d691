/*
 * Exposes REST endpoints under /{app}/r-iosepe/campaign that forward campaign and solution
 * operations to a campaign manager client and return the results as JSON. Each endpoint builds a
 * request object, calls the shared campaignClient, and marshals the response with JSONJAXBContext.
 * The String-returning GET and metric endpoints wrap typed methods (getCampaign, findSolutionById,
 * findSolutionsByMetrics) and unwrap the "campaign" or "scenario" root key from the marshalled
 * JSON. Ownership rules for non-admin users are applied when listing all campaigns and when
 * deleting one. Failures are printed and handed to GindWebApplicationException.manageError; if
 * control comes back, the method returns whatever its result variable held, usually null.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.campaign.manager.CampaignManagerItf;
import fr.belmerix.gind.campaign.manager.client.CampaignManagerClient;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbAddSolution;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbAndExp;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbCreateCampaign;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbCreateCampaignResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbDeleteCampaign;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbDeleteCampaignResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbExpression;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbFindSolutionById;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbFindSolutionByIdResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbFindSolutionsByMetrics;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbFindSolutionsByMetricsResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetAllCampaignsWithoutResources;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetAllCampaignsWithoutResourcesResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetCampaign;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetCampaignResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetCampaignsWithoutResourcesByUser;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetCampaignsWithoutResourcesByUserResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetFailureSolutions;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetFailureSolutionsResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetSolutionsFromCampaign;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbGetSolutionsFromCampaignResponse;
import fr.belmerix.gind.campaign.manager.client.data.GJaxbMetricComparison;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignSolution;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbGlobalCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbStatusType;
import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.rio.dw.resources.bo.FindSolutionByMetrics;
import fr.belmerix.gind.rio.dw.resources.gov.CoreResource;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy;
import fr.belmerix.gind.workflow.deduction.ProcessDeductionHelper;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/{app}/r-iosepe/campaign")
@Produces(MediaType.APPLICATION_JSON)
public class CampaignResource {

	/**
	 * Used only for the debug dump of the metric query built in findSolutionsByMetrics.
	 */
	private static Logger LOG = LoggerFactory.getLogger(CampaignResource.class.getName());

	/**
	 * Created once in the constructor and shared by every endpoint of this instance.
	 */
	private CampaignManagerItf campaignClient = null;
	/**
	 * Read only by createCampaign, which needs its core client to locate the user's project.
	 */
	private CoreResource core = null;

	/**
	 * Builds the client from the "campaign-manager" configuration property, cast to String; any
	 * exception from client creation propagates, so the resource cannot be constructed without a
	 * usable client.
	 */
	public CampaignResource(Configuration conf, CoreResource core) throws Exception {
		this.campaignClient = CampaignManagerClient.createClient(//
				(String) conf.getProperties().get("campaign-manager"));
		this.core = core;
	}

	/**
	 * Re-imports a whole campaign from an uploaded JSON file in three ordered steps: create the
	 * campaign, add every solution to it, then read it back. The order matters because the
	 * solutions can only be attached once createCampaign has returned the new campaign id.
	 */
	@SuppressWarnings("resource")
	@POST
	@Path("/publishCampaign")
	@Consumes({ MediaType.MULTIPART_FORM_DATA })
	@Produces({ MediaType.APPLICATION_JSON })
	public String publishCampaign(@Auth DWUser user, //
			@FormDataParam("file") InputStream is, //
			@FormDataParam("file") FormDataContentDisposition fileDetail, //
			@QueryParam("data") String data) throws Exception {
		String json = null;
		try {
			// The entire upload is read into one string before unmarshalling into a
			// GJaxbGlobalCampaign.
			String jsonFile = FileUtil.getContents(new BufferedInputStream(is));
			GJaxbGlobalCampaign campaign = JSONJAXBContext.getInstance().unmarshall(jsonFile, GJaxbGlobalCampaign.class);
			// use default generation
			campaign.getCampaign().setCampaignId(null);
			// Only for a RUNNING campaign are the counters recomputed from the file's solutions:
			// with 5 solutions of which 2 have isSuccess false, achieved becomes 5 and failures 2.
			// Other statuses keep the counters found in the file.
			if (campaign.getCampaign().getStatus().equals(GJaxbStatusType.RUNNING)) {
				campaign.getCampaign().setNumberOfSolutionAchieved(campaign.getCampaignSolution().size());
				campaign.getCampaign().setNumberOfFailureSolution((int) campaign.getCampaignSolution().stream().filter(sc -> !sc.isSuccess()).count());
			}
			GJaxbCreateCampaign request = new GJaxbCreateCampaign();
			request.setCampaign(campaign.getCampaign());
			// The campaign is stored in the user's current collaboration and knowledge space, not
			// in any space named in the file.
			request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
			request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
			GJaxbCreateCampaignResponse response = campaignClient.createCampaign(request);
			// add all scenario from file
			for (GJaxbCampaignSolution campaignSolution : campaign.getCampaignSolution()) {
				// Overwrites whatever campaign id each solution carried in the file, so that it
				// attaches to the campaign just created.
				campaignSolution.setCampaignId(response.getCampaignId());
				GJaxbAddSolution addSc = new GJaxbAddSolution();
				addSc.setCampaignSolution(campaignSolution);
				addSc.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				addSc.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
				addSc.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
				campaignClient.addSolution(addSc);
			}
			// The reply is the campaign as re-read from the manager, so it carries the
			// server-assigned id rather than the uploaded data.
			GJaxbGetCampaign requestGet = new GJaxbGetCampaign();
			requestGet.setCampaignId(response.getCampaignId());
			GJaxbGetCampaignResponse responseGet = campaignClient.getCampaign(requestGet);
			json = JSONJAXBContext.getInstance().marshallAnyElement(responseGet);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return json;
	}

	/**
	 * Returns only the inner "campaign" object of the marshalled JSON, without its wrapper; yields
	 * null when no campaign was obtained.
	 */
	@GET
	@Path("/campaigns/{id}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public String getCampaignString(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qId") String qId) throws Exception {
		GJaxbCampaign campaign = getCampaign(user, id, qId);
		if (campaign != null) {
			return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(campaign)).getJSONObject("campaign").toString();
		} else {
			return null;
		}
	}

	/**
	 * Also called directly by deleteCampaign. The lookup uses only the id; the user and qId
	 * arguments are not sent to the manager.
	 */
	public GJaxbCampaign getCampaign(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qId") String qId) throws Exception {
		GJaxbCampaign campaign = null;
		try {
			GJaxbGetCampaign requestGet = new GJaxbGetCampaign();
			requestGet.setCampaignId(id);
			GJaxbGetCampaignResponse responseGet = campaignClient.getCampaign(requestGet);
			campaign = responseGet.getCampaign();
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return campaign;
	}

	/**
	 * Returns the manager's list as is and lets the JAX-RS runtime serialize it; stays null if
	 * manageError returns.
	 */
	@GET
	@Path("/scenariosFromCampaign/{id}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public List<GJaxbCampaignSolution> getCampaignSolutionsFromCampaign(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qId") String qId)
			throws Exception {
		List<GJaxbCampaignSolution> scenarios = null;
		try {
			GJaxbGetSolutionsFromCampaign parameters = new GJaxbGetSolutionsFromCampaign();
			parameters.setCampaignId(id);
			GJaxbGetSolutionsFromCampaignResponse responseGet = campaignClient.getSolutionsFromCampaign(parameters);
			scenarios = responseGet.getCampaignSolution();
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return scenarios;
	}
	
	/**
	 * The request body is taken verbatim as the campaign id string.
	 */
	@POST
	@Path("/getFailureSolutions")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public List<GJaxbCampaignSolution> getFailureSolutions(@Auth DWUser user, String campaignId) throws Exception {
		GJaxbGetFailureSolutionsResponse responseGet = null;
		try {
			GJaxbGetFailureSolutions requestGet = new GJaxbGetFailureSolutions();
			requestGet.setCampaignId(campaignId);
			responseGet = campaignClient.getFailureSolutions(requestGet);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return responseGet.getCampaignSolution();
	}

	/**
	 * Fetches every campaign without its resources and filters in this method. For example, a
	 * non-admin "u1" facing campaigns owned by "u1", by "u2" and by nobody keeps the first and the
	 * last.
	 */
	@POST
	@Path("/getAllCampaigns")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public String getAllCampaigns(@Auth DWUser user) throws Exception {
		assert (user != null);
		String res = null;
		try {
			GJaxbGetAllCampaignsWithoutResources request = new GJaxbGetAllCampaignsWithoutResources();
			GJaxbGetAllCampaignsWithoutResourcesResponse response = campaignClient.getAllCampaignsWithoutResources(request);
			// a user who is not an admin does not see another user's campaigns; campaigns with no owner stay listed
			if (!user.isAdmin()) {
				response.getCampaign().removeIf(c -> c.getUserId() != null && !user.getUserId().equals(c.getUserId()));
			}
			res = JSONJAXBContext.getInstance().marshallAnyElement(response);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return res;
	}

	/**
	 * Admins get every campaign; for other users the filtering is left to the manager's by-user
	 * query. Unlike getAllCampaigns, this endpoint sends the user id to the manager.
	 */
	@GET
	@Path("/getCampaignsByUser")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public String getCampaignsByUser(@Auth DWUser user) throws Exception {
		assert (user != null);
		List<GJaxbCampaign> res = null;
		try {
			// if user is Admin, get all the campaigns
			if (user.isAdmin()) {
				GJaxbGetAllCampaignsWithoutResources request = new GJaxbGetAllCampaignsWithoutResources();
				GJaxbGetAllCampaignsWithoutResourcesResponse response = campaignClient.getAllCampaignsWithoutResources(request);
				res = response.getCampaign();
			} else {
				GJaxbGetCampaignsWithoutResourcesByUser request = new GJaxbGetCampaignsWithoutResourcesByUser();
				request.setUserId(user.getUserId());
				GJaxbGetCampaignsWithoutResourcesByUserResponse response = campaignClient.getCampaignsWithoutResourcesByUser(request);
				res = response.getCampaign();
			}
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}

		// Each campaign is marshalled separately and unwrapped from its "campaign" key into a
		// plain JSON array. The lambda cannot throw checked exceptions, so a marshalling failure
		// is rethrown as a RuntimeException and aborts the whole response.
		JSONArray array = new JSONArray();
		res.forEach(c -> {
			try {
				array.put(new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(c)).getJSONObject("campaign"));
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage(), e);
			}
		});

		return array.toString();
	}
	
	/**
	 * Prints both ids and the found solution to standard output, then returns the inner "scenario"
	 * object of the marshalled solution, or null when none was found.
	 */
	@GET
	@Path("/campaigns/{campaignId}/{scenarioId}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public String findSolutionByIdString(@Auth DWUser user, @PathParam("campaignId") String campaignid, @PathParam("scenarioId") String scenarioId)
			throws Exception {
		System.out.println("*********************** campaignid: " + campaignid);
		System.out.println("*********************** scenarioId: " + scenarioId);
		GJaxbCampaignSolution scenario = findSolutionById(user, campaignid, scenarioId);
		if (scenario != null) {
			System.out.println("*********************** : " + scenario);
			return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(scenario)).getJSONObject("scenario").toString();
		} else {
			return null;
		}
	}

	/**
	 * Both the campaign id and the solution id are sent, so a solution is looked up within its
	 * campaign.
	 */
	public GJaxbCampaignSolution findSolutionById(@Auth DWUser user, @PathParam("campaignId") String campaignid, @PathParam("scenarioId") String scenarioId)
			throws Exception {
		GJaxbCampaignSolution scenario = null;
		try {
			GJaxbFindSolutionById requestGet = new GJaxbFindSolutionById();
			requestGet.setCampaignId(campaignid);
			requestGet.setCampaignSolutionId(scenarioId);
			GJaxbFindSolutionByIdResponse responseGet = campaignClient.findSolutionById(requestGet);
			scenario = responseGet.getCampaignSolution();
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return scenario;
	}
	
	/**
	 * Serializes each found solution as the inner "scenario" object of its marshalled JSON into
	 * one array; a marshalling failure aborts the reply through a RuntimeException.
	 */
	@POST
	@Path("/findSolutionsByMetrics")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public String findSolutionsByMetricsString(@Auth DWUser user, FindSolutionByMetrics request) throws Exception {
		List<GJaxbCampaignSolution> scenarios = findSolutionsByMetrics(user, request);
		JSONArray array = new JSONArray();
		scenarios.forEach(c -> {
			try {
				array.put(new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(c)).getJSONObject("scenario"));
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage(), e);
			}
		});
		return array.toString();
	}
	
	/**
	 * Turns the flat list of metric comparisons into one nested AND expression. With m1..m5 the
	 * first loop yields A1=And(m1,m2), A2=And(m3,m4), A3=And(m5,-); the merge loop then builds
	 * B=And(A1,A2) and finally And(A3,B), which becomes the query. With no metrics no expression
	 * is set, so only the campaign id and the optional limit are sent.
	 */
	public List<GJaxbCampaignSolution> findSolutionsByMetrics(@Auth DWUser user, FindSolutionByMetrics request) throws Exception {
		// Starts as an empty list, so the caller gets an empty list rather than null when the call
		// fails and manageError returns.
		List<GJaxbCampaignSolution> scenarios = new ArrayList<GJaxbCampaignSolution>();
		try {
			String campaignId = request.getCampaignId();
			List<GJaxbMetricComparison> metrics = request.getMetrics();
			Integer limit = request.getLimit();
			GJaxbFindSolutionsByMetrics requestFindSolutions = new GJaxbFindSolutionsByMetrics();
			requestFindSolutions.setCampaignId(campaignId);
			
			List<GJaxbAndExp> andExps = new ArrayList<GJaxbAndExp>();
			GJaxbAndExp andExp = null;
			
			// group the metric comparisons two by two
			for(GJaxbMetricComparison metric : metrics) {
				// A pair is stored only once both sides are filled; the next metric then starts a
				// fresh pair.
				if(andExp != null && andExp.getExpLeft() != null && andExp.getExpRight() != null) {
					andExps.add(andExp);
					andExp = null;
				}
				if(andExp == null) {
					andExp = new GJaxbAndExp();
				}
				if(andExp.getExpLeft() == null) {
					andExp.setExpLeft(createMetricComparison(metric));
				} else if(andExp.getExpRight () == null) {
					andExp.setExpRight(createMetricComparison(metric));
				}
			}
			
			// The last pair may have only its left side, as for an odd number of metrics, and is
			// still kept.
			if(andExp != null && andExp.getExpLeft() != null) {
				andExps.add(andExp);
			}
			
			// On effectue les "And" deux par deux, jusqu'à n'en avoir plus qu'un seul.
			while(andExps.size() > 1) {
				// Taking two from the front and appending their combination at the back shrinks
				// the list by one each pass, so the loop ends with a single expression.
				GJaxbAndExp left = andExps.remove(0);
				GJaxbAndExp right = andExps.remove(0);
				
				GJaxbExpression expLeft = new GJaxbExpression();
				expLeft.setAndExp(left);
				
				GJaxbExpression expRight = new GJaxbExpression();
				expRight.setAndExp(right);
				
				GJaxbAndExp newAndExp = new GJaxbAndExp();
				newAndExp.setExpLeft(expLeft);
				newAndExp.setExpRight(expRight);
				
				andExps.add(newAndExp);
			}
			
			// Stays false only when no metric was given; the request then carries no expression.
			if(andExps.size() > 0) {
				GJaxbAndExp validExp = andExps.get(0);
				requestFindSolutions.setExp(new GJaxbExpression());
				requestFindSolutions.getExp().setAndExp(validExp);
			}
			
			// A missing limit is left unset on the request rather than sent as zero.
			if (limit != null) {
				requestFindSolutions.setLimit(limit.intValue());
			}
			// The request is marshalled for this message even when debug logging is off, because
			// the string is built before LOG.debug is called.
			LOG.debug("JSONRequest: \n" + JSONJAXBContext.getInstance().marshallAnyElement(requestFindSolutions));
			GJaxbFindSolutionsByMetricsResponse responseFindSolutions = campaignClient.findSolutionsByMetrics(requestFindSolutions);
			scenarios.addAll(responseFindSolutions.getCampaignSolution());
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return scenarios;
	}
	
	/**
	 * Wraps one comparison as a leaf expression so it can sit on either side of an AND node.
	 */
	private GJaxbExpression createMetricComparison(GJaxbMetricComparison metric) {
		GJaxbExpression exp = new GJaxbExpression();
		exp.setMetricComparison(metric);
		return exp;
	}
	

	/**
	 * The request body is the campaign name. The project is located for the user's current
	 * collaboration and knowledge space, then createCampaignIfNotExist either finds or creates the
	 * campaign. Only its id is returned, wrapped in a create-campaign response.
	 */
	@POST
	@Path("/createCampaign")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public String createCampaign(@Auth DWUser user, String campaignName) throws Exception {
		String jsonCampaign = null;
		try {
			GJaxbNode project = ProcessDeductionHelper.getInstance().findProject(//
					user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), core.getCoreClient());
			GJaxbCampaign campaign = AbstractDeductionStrategy.createCampaignIfNotExist(//
					campaignClient, campaignName, project, 0L, user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());
			GJaxbCreateCampaignResponse response = new GJaxbCreateCampaignResponse();
			response.setCampaignId(campaign.getCampaignId());
			jsonCampaign = JSONJAXBContext.getInstance().marshallAnyElement(response);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return jsonCampaign;
	}

	/**
	 * Before deleting, a non-admin may only delete a campaign they own or one with no owner. If
	 * the lookup yields no campaign, the check passes and the delete request is still sent.
	 */
	@POST
	@Path("/deleteCampaign")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public String deleteCampaign(@Auth DWUser user, String campaignId) throws Exception {
		String jsonCampaign = null;
		try {
			GJaxbCampaign campaign = getCampaign(user, campaignId, null);
			// The owner check throws inside the try block, so a refusal goes through the same
			// manageError path as any other failure.
			if (campaign != null && !user.isAdmin() && campaign.getUserId() != null && !user.getUserId().equals(campaign.getUserId())) {
				throw new Exception("Only an admin or its owner can delete the campaign " + campaignId);
			}
			GJaxbDeleteCampaign request = new GJaxbDeleteCampaign();
			request.setCampaignId(campaignId);
			// The delete request always carries one property named "runner" with the value "PRIO".
			GJaxbProperty param = new GJaxbProperty();
			param.setName("runner");
			param.setValue("PRIO");
			request.getProperty().add(param);
			GJaxbDeleteCampaignResponse response = campaignClient.deleteCampaign(request);
			jsonCampaign = JSONJAXBContext.getInstance().marshallAnyElement(response);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return jsonCampaign;
	}
}
