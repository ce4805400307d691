package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.models.generic.modeler.utils.svg.SVGGenerator;

/**
 * Sends the application context to the clients.
 */
public class DWApplicationContextResource {

	public static void changeApplicationNameOnEffectiveMetaModel(SVGGenerator svgGenerator, GJaxbEffectiveMetaModel effectiveMetaModel, String applicationName) throws Exception {
		throw new UnsupportedOperationException("application context: issue 'Start'");
	}
}
