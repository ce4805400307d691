/*
 * Response carrying a nullable Long next execution time and a request identifier; both fields
 * start null and stay so unless set.
 */
package fr.belmerix.gind.rio.dw.resources.bo;

public class GetScheduledExecutionTimeResponse {

	/*
	 * Response for getting next execution time
	 */
	private Long nextExecution = null;
	private String requestId = null;

	public Long getNextExecution() {
		return nextExecution;
	}

	public void setNextExecution(Long nextExecution) {
		this.nextExecution = nextExecution;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

}
