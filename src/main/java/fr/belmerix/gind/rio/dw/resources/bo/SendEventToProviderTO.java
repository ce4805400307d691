package fr.belmerix.gind.rio.dw.resources.bo;

import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;

import java.util.List;

/**
 * Transfer object for an event sent to a data source provider: the source id, the payload text, a
 * status and a list of labels.
 */
public class SendEventToProviderTO {

	private String dataSourceId;
	private String payload;
	/**
	 * Uses the same GJaxbStatusType that deduceProcess sets as a model's extraction status.
	 */
	private GJaxbStatusType status;
	/**
	 * The setter stores the caller's list reference, so later changes to that list show through
	 * getLabel.
	 */
	private List<String> label;

	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public GJaxbStatusType getStatus() {
		return status;
	}

	public void setStatus(GJaxbStatusType status) {
		this.status = status;
	}

	public List<String> getLabel() {
		return label;
	}

	public void setLabel(List<String> label) {
		this.label = label;
	}

}
