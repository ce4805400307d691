// Stand-in for the maker's REST exception: only the member r-ioga calls.
package fr.belmerix.gind.generic.application;

import org.json.JSONObject;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public class RestWebApplicationException extends WebApplicationException {

	private static final long serialVersionUID = 1L;

	/** A 500 response whose JSON entity holds the message of the exception. */
	public RestWebApplicationException(Exception e) {
		super(e, Response.serverError().type(MediaType.APPLICATION_JSON)
				.entity(new JSONObject().put("message", e.getMessage() != null ? e.getMessage() : e.toString()).toString())
				.build());
	}
}
