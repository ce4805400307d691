/*
 * Request body for running a sampled process, with the endpoint and callback addresses and an
 * optional header context; every field starts null.
 */
package fr.belmerix.gind.rio.dw.resources.bo;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbSampledProcess;

public class RunProcessRequest {

    private GJaxbSampledProcess sampledProcess = null;
    private String endpointAddress = null;
    private String callbackAddress = null;
    /**
     * Holds the onlyCurrentUser and withoutThread flags; null here means no context was supplied,
     * which differs from one with both flags false.
     */
    private RequestHeaderContext requestHeaderContext = null;

    public RunProcessRequest() {
    }

    public GJaxbSampledProcess getSampledProcess() {
        return this.sampledProcess;
    }

    public void setSampledProcess(GJaxbSampledProcess value) {
        this.sampledProcess = value;
    }

    public String getEndpointAddress() {
        return this.endpointAddress;
    }

    public void setEndpointAddress(String value) {
        this.endpointAddress = value;
    }

    public RequestHeaderContext getRequestHeaderContext() {
        return this.requestHeaderContext;
    }

    public void setRequestHeaderContext(RequestHeaderContext value) {
        this.requestHeaderContext = value;
    }

    public String getCallbackAddress() {
        return this.callbackAddress;
    }

    public void setCallbackAddress(String value) {
        this.callbackAddress = value;
    }
}
