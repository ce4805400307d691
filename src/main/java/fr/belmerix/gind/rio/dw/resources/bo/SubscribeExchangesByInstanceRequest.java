package fr.belmerix.gind.rio.dw.resources.bo;

/**
 * Body of subscribeExchangesByInstance. Without a callback address the exchanges go to the
 * monitoring consumer of the resource.
 */
public class SubscribeExchangesByInstanceRequest {

	private String processInstanceId;
	private String callbackAddress;

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getCallbackAddress() {
		return callbackAddress;
	}

	public void setCallbackAddress(String callbackAddress) {
		this.callbackAddress = callbackAddress;
	}
}
