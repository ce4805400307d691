/*
 * Holds only the next execution time of a scheduled learning, as a nullable Long that starts null.
 */
package fr.belmerix.gind.rio.dw.resources.bo;

public class LearnASyncScheduleResponse {

	/* Response for scheduling an asynchronous learning */
	
	private Long nextExecution = null;
	
	public Long getNextExecution() {
		return nextExecution;
	}

	public void setNextExecution(Long nextExecution) {
		this.nextExecution = nextExecution;
	}
	
	
}
