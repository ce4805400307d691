/*
 * Plain bean for the findSolutionsByMetrics body: the campaign id, the metric comparisons and a
 * limit.
 */
package fr.belmerix.gind.rio.dw.resources.bo;

import fr.belmerix.gind.campaign.manager.client.data.GJaxbMetricComparison;

import java.util.List;

/**
 * Body of findSolutionsByMetrics: the campaign, the metric comparisons and an optional limit.
 */
public class FindSolutionByMetrics {

	private String campaignId;
	private List<GJaxbMetricComparison> metrics;
	/**
	 * Boxed so an absent limit stays null instead of 0; CampaignResourceTest shows that no limit
	 * returns every match and a limit of 1 keeps only the first.
	 */
	private Integer limit;

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public List<GJaxbMetricComparison> getMetrics() {
		return metrics;
	}

	public void setMetrics(List<GJaxbMetricComparison> metrics) {
		this.metrics = metrics;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}
}
