// Stand-in for the maker's REST error helper: only the member r-ioga calls.
package fr.belmerix.gind.generic.application;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public class GindWebApplicationException extends WebApplicationException {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(GindWebApplicationException.class);

	private GindWebApplicationException(Exception e, Object source) {
		super(e, Response.serverError().type(MediaType.APPLICATION_JSON)
				.entity(new JSONObject().put("message", e.getMessage() != null ? e.getMessage() : e.toString())
						.put("source", source != null ? source.getClass().getName() : JSONObject.NULL).toString())
				.build());
	}

	/** Logs the error and throws it: as it is when it is a WebApplicationException, else as a 500 JSON response. */
	public static void manageError(Exception e, Object source) {
		LOG.error("Error in " + (source != null ? source.getClass().getName() : "unknown source") + ": " + e.getMessage(), e);
		if (e instanceof WebApplicationException) {
			throw (WebApplicationException) e;
		}
		throw new GindWebApplicationException(e, source);
	}
}
