package fr.belmerix.gind.rio.dw.resources.bo;

/**
 * Request to run a sampled process against an endpoint address, with a callback address and
 * request header flags. Every field starts null and stays null unless its setter is called.
 */
public class RunProcessRequest {

    private fr.belmerix.gind.campaign.manager.data.model.GJaxbSampledProcess sampledProcess = null;
    private java.lang.String endpointAddress = null;
    private java.lang.String callbackAddress = null;
    private fr.belmerix.gind.rio.dw.resources.bo.RequestHeaderContext requestHeaderContext = null;

    public RunProcessRequest() {
    }

    public fr.belmerix.gind.campaign.manager.data.model.GJaxbSampledProcess getSampledProcess() {
        return this.sampledProcess;
    }

    public void setSampledProcess(fr.belmerix.gind.campaign.manager.data.model.GJaxbSampledProcess value) {
        this.sampledProcess = value;
    }

    public java.lang.String getEndpointAddress() {
        return this.endpointAddress;
    }

    public void setEndpointAddress(java.lang.String value) {
        this.endpointAddress = value;
    }

    public fr.belmerix.gind.rio.dw.resources.bo.RequestHeaderContext getRequestHeaderContext() {
        return this.requestHeaderContext;
    }

    public void setRequestHeaderContext(fr.belmerix.gind.rio.dw.resources.bo.RequestHeaderContext value) {
        this.requestHeaderContext = value;
    }

    public java.lang.String getCallbackAddress() {
        return this.callbackAddress;
    }

    public void setCallbackAddress(java.lang.String value) {
        this.callbackAddress = value;
    }
}
