/*
 * Serves the application context as JSON on GET under /{app}/applicationContext, and offers a
 * static helper that generates an icon for each relation of an effective metamodel under an
 * application name.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.generic.application.ApplicationContext;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.utils.svg.SVGGenerator;
import fr.belmerix.gind.r.ioga.RIOGAService;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

/**
 * Sends the application context to the clients.
 */
@Path("/{app}/applicationContext")
@Produces(MediaType.APPLICATION_JSON)
public class DWApplicationContextResource {

	private ApplicationContext applicationContext = null;

	public DWApplicationContextResource(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	@GET
	public String getApplicationContext(@Auth DWUser user) throws Exception {
		return applicationContext.toJSON().toString();
	}

	/**
	 * Gives every relation of the metamodel its icon, kept under the application's name.
	 */
	public static void changeApplicationNameOnEffectiveMetaModel(SVGGenerator svgGenerator, GJaxbEffectiveMetaModel effectiveMetaModel, String applicationName) throws Exception {
		// An empty relation list does nothing; an exception stops the loop, with the icons of
		// earlier relations already generated.
		for (GJaxbRelation relation : effectiveMetaModel.getRelation()) {
			RIOGAService.generateIcon(svgGenerator, relation, applicationName, null);
		}
	}
}
