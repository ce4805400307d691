// Stand-in for the maker's campaign manager server: campaigns and their solutions kept in memory.
package fr.belmerix.gind.campaign.manager.server;

import fr.belmerix.gind.campaign.manager.CampaignManagerItf;
import fr.belmerix.gind.campaign.manager.client.data.*;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaign;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbCampaignSolution;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbMetric;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers with copies of what it keeps. A campaign counts its solutions (achieved) and its unsuccessful
 * ones (failures) from the solutions added; start marks it RUNNING; delete removes it with its
 * solutions.
 */
public class CampaignManagerServer implements CampaignManagerItf {

	private static class Record {
		GJaxbCampaign campaign;
		List<GJaxbCampaignSolution> solutions = new ArrayList<>();
	}

	private final Map<String, Record> campaigns = new LinkedHashMap<>();

	private Record record(String campaignId) throws Exception {
		Record r = campaigns.get(campaignId);
		if (r == null) {
			throw new Exception("Campaign not found: " + campaignId);
		}
		return r;
	}

	private static <T> T copy(T obj) throws Exception {
		return (T) GenericModelHelper.clone(obj, obj.getClass());
	}

	private List<GJaxbCampaign> withoutResources(boolean all, String userId) throws Exception {
		List<GJaxbCampaign> res = new ArrayList<>();
		for (Record r : campaigns.values()) {
			if (all || (userId != null && userId.equals(r.campaign.getUserId()))) {
				GJaxbCampaign c = copy(r.campaign);
				c.setProcessesToDeploy(null);
				res.add(c);
			}
		}
		return res;
	}

	@Override
	public synchronized GJaxbCreateCampaignResponse createCampaign(GJaxbCreateCampaign parameters) throws Exception {
		Record r = new Record();
		r.campaign = copy(parameters.getCampaign());
		if (r.campaign.getCampaignId() == null) {
			r.campaign.setCampaignId(UUID.randomUUID().toString());
		}
		if (r.campaign.getStatus() == null) {
			r.campaign.setStatus(GJaxbStatusType.CREATED);
		}
		if (parameters.getSelectedKnowledgeSpace() != null) {
			r.campaign.setCollaborationName(parameters.getSelectedKnowledgeSpace().getCollaborationName());
			r.campaign.setKnowledgeSpaceName(parameters.getSelectedKnowledgeSpace().getKnowledgeName());
		}
		campaigns.put(r.campaign.getCampaignId(), r);
		GJaxbCreateCampaignResponse res = new GJaxbCreateCampaignResponse();
		res.setCampaignId(r.campaign.getCampaignId());
		return res;
	}

	@Override
	public synchronized GJaxbAddSolutionResponse addSolution(GJaxbAddSolution parameters) throws Exception {
		GJaxbCampaignSolution s = copy(parameters.getCampaignSolution());
		Record r = record(s.getCampaignId());
		if (s.getCampaignSolutionId() == null) {
			s.setCampaignSolutionId(UUID.randomUUID().toString());
		}
		r.solutions.add(s);
		r.campaign.setNumberOfSolutionAchieved(r.solutions.size());
		r.campaign.setNumberOfFailureSolution((int) r.solutions.stream().filter(x -> !Boolean.TRUE.equals(x.isSuccess())).count());
		return new GJaxbAddSolutionResponse();
	}

	@Override
	public synchronized GJaxbStartCampaignResponse startCampaign(GJaxbStartCampaign parameters) throws Exception {
		Record r = record(parameters.getCampaignId());
		r.campaign.setStatus(GJaxbStatusType.RUNNING);
		return new GJaxbStartCampaignResponse();
	}

	@Override
	public synchronized GJaxbDeleteCampaignResponse deleteCampaign(GJaxbDeleteCampaign parameters) throws Exception {
		record(parameters.getCampaignId());
		campaigns.remove(parameters.getCampaignId());
		GJaxbDeleteCampaignResponse res = new GJaxbDeleteCampaignResponse();
		res.setCampaignId(parameters.getCampaignId());
		return res;
	}

	@Override
	public synchronized GJaxbGetCampaignResponse getCampaign(GJaxbGetCampaign parameters) throws Exception {
		GJaxbGetCampaignResponse res = new GJaxbGetCampaignResponse();
		res.setCampaign(copy(record(parameters.getCampaignId()).campaign));
		return res;
	}

	@Override
	public synchronized GJaxbGetAllCampaignsWithoutResourcesResponse getAllCampaignsWithoutResources(GJaxbGetAllCampaignsWithoutResources parameters) throws Exception {
		GJaxbGetAllCampaignsWithoutResourcesResponse res = new GJaxbGetAllCampaignsWithoutResourcesResponse();
		res.getCampaign().addAll(withoutResources(true, null));
		return res;
	}

	@Override
	public synchronized GJaxbGetCampaignsWithoutResourcesByUserResponse getCampaignsWithoutResourcesByUser(GJaxbGetCampaignsWithoutResourcesByUser parameters) throws Exception {
		GJaxbGetCampaignsWithoutResourcesByUserResponse res = new GJaxbGetCampaignsWithoutResourcesByUserResponse();
		res.getCampaign().addAll(withoutResources(false, parameters.getUserId()));
		return res;
	}

	@Override
	public synchronized GJaxbGetSolutionsFromCampaignResponse getSolutionsFromCampaign(GJaxbGetSolutionsFromCampaign parameters) throws Exception {
		GJaxbGetSolutionsFromCampaignResponse res = new GJaxbGetSolutionsFromCampaignResponse();
		for (GJaxbCampaignSolution s : record(parameters.getCampaignId()).solutions) {
			res.getCampaignSolution().add(copy(s));
		}
		return res;
	}

	@Override
	public synchronized GJaxbGetFailureSolutionsResponse getFailureSolutions(GJaxbGetFailureSolutions parameters) throws Exception {
		GJaxbGetFailureSolutionsResponse res = new GJaxbGetFailureSolutionsResponse();
		for (GJaxbCampaignSolution s : record(parameters.getCampaignId()).solutions) {
			if (!Boolean.TRUE.equals(s.isSuccess())) {
				res.getCampaignSolution().add(copy(s));
			}
		}
		return res;
	}

	@Override
	public synchronized GJaxbFindSolutionByIdResponse findSolutionById(GJaxbFindSolutionById parameters) throws Exception {
		GJaxbFindSolutionByIdResponse res = new GJaxbFindSolutionByIdResponse();
		for (GJaxbCampaignSolution s : record(parameters.getCampaignId()).solutions) {
			if (s.getCampaignSolutionId().equals(parameters.getCampaignSolutionId())) {
				res.setCampaignSolution(copy(s));
			}
		}
		return res;
	}

	/**
	 * The solutions that the expression selects (no expression: all), best first: ordered by the
	 * metric of the first (leftmost) comparison, lowest first for &lt; and &lt;=, highest first for
	 * &gt; and &gt;=; then at most limit of them.
	 */
	@Override
	public synchronized GJaxbFindSolutionsByMetricsResponse findSolutionsByMetrics(GJaxbFindSolutionsByMetrics parameters) throws Exception {
		List<GJaxbCampaignSolution> found = new ArrayList<>();
		for (GJaxbCampaignSolution s : record(parameters.getCampaignId()).solutions) {
			if (parameters.getExp() == null || matches(parameters.getExp(), s)) {
				found.add(s);
			}
		}
		GJaxbMetricComparison first = parameters.getExp() == null ? null : first(parameters.getExp());
		if (first != null && first.getComparator().startsWith("<")) {
			found.sort(Comparator.comparingDouble(s -> metric(s, first.getMetricName())));
		} else if (first != null && first.getComparator().startsWith(">")) {
			found.sort(Comparator.comparingDouble(s -> -metric(s, first.getMetricName())));
		}
		GJaxbFindSolutionsByMetricsResponse res = new GJaxbFindSolutionsByMetricsResponse();
		int limit = parameters.getLimit() == null ? found.size() : Math.min(parameters.getLimit(), found.size());
		for (GJaxbCampaignSolution s : found.subList(0, limit)) {
			res.getCampaignSolution().add(copy(s));
		}
		return res;
	}

	private static GJaxbMetricComparison first(GJaxbExpression exp) {
		if (exp == null || exp.getMetricComparison() != null || exp.getAndExp() == null) {
			return exp == null ? null : exp.getMetricComparison();
		}
		GJaxbMetricComparison left = first(exp.getAndExp().getExpLeft());
		return left != null ? left : first(exp.getAndExp().getExpRight());
	}

	/** A missing side of an and-expression (an odd number of comparisons) holds. */
	private static boolean matches(GJaxbExpression exp, GJaxbCampaignSolution s) throws Exception {
		if (exp == null) {
			return true;
		}
		if (exp.getAndExp() != null) {
			return matches(exp.getAndExp().getExpLeft(), s) && matches(exp.getAndExp().getExpRight(), s);
		}
		GJaxbMetricComparison c = exp.getMetricComparison();
		if (c == null) {
			return true;
		}
		double v = metric(s, c.getMetricName());
		if (Double.isNaN(v)) {
			return false;
		}
		switch (c.getComparator().trim()) {
		case "<":
			return v < c.getValue();
		case "<=":
			return v <= c.getValue();
		case ">":
			return v > c.getValue();
		case ">=":
			return v >= c.getValue();
		case "=":
		case "==":
			return v == c.getValue();
		case "!=":
			return v != c.getValue();
		default:
			throw new Exception("Unknown comparator: " + c.getComparator());
		}
	}

	/** The value of the solution's metric of that name, NaN when it has none. */
	private static double metric(GJaxbCampaignSolution s, String name) {
		for (GJaxbMetric m : s.getMetric()) {
			if (m.getName().equals(name) && m.getValue() != null) {
				return m.getValue();
			}
		}
		return Double.NaN;
	}
}
