/*
 * Carries the two JSON texts posted to deduceProcess as raw strings, which are parsed only there.
 */
package fr.belmerix.gind.rio.dw.resources.bo;

public class DeduceInput {
    /**
     * Must be JSON for one generator instance; deduceProcess wraps it under a
     * processGeneratorInstance root before unmarshalling.
     */
    private String processGeneratorInstance = null;
    /**
     * Optional flat JSON object whose top-level keys become deduction data entries.
     */
    private String specificInputData = null;

    public DeduceInput() {
    }

    public String getProcessGeneratorInstance() {
        return this.processGeneratorInstance;
    }

    public void setProcessGeneratorInstance(String value) {
        this.processGeneratorInstance = value;
    }

    public String getSpecificInputData() {
        return this.specificInputData;
    }

    public void setSpecificInputData(String value) {
        this.specificInputData = value;
    }
}
