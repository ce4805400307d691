/*
 * Pairs an asynchronous learning request with the period for repeating it.
 */
package fr.belmerix.gind.rio.dw.resources.bo;

import fr.belmerix.gind.model.interpretation.config.GJaxbLearnASync;

public class LearnASyncScheduleRequest {

	/*
	 * TO for scheduling an asynchronous learning with a period
	 */

	private GJaxbLearnASync request;
	/**
	 * Boxed, so a period that was never supplied stays null rather than 0.
	 */
	private Long period;

	public GJaxbLearnASync getRequest() {
		return request;
	}

	public void setRequest(GJaxbLearnASync request) {
		this.request = request;
	}

	public Long getPeriod() {
		return period;
	}

	public void setPeriod(Long period) {
		this.period = period;
	}

}
