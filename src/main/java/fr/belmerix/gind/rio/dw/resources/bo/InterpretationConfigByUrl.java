package fr.belmerix.gind.rio.dw.resources.bo;

/**
 * Names an interpretation rule file by its URL.
 */
public class InterpretationConfigByUrl {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
