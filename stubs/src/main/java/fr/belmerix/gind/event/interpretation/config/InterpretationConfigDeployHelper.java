// Stand-in for the maker's helper that builds an interpretation deploy request.
package fr.belmerix.gind.event.interpretation.config;

import fr.belmerix.gind.model.interpretation.config.GJaxbDeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfigs;

import java.io.File;

public class InterpretationConfigDeployHelper {

	/** A deploy request carrying the configurations; no additional file is sent by r-ioga. */
	public static GJaxbDeploy buildRequest(GJaxbInterpretationConfigs configs, File[] files) throws Exception {
		GJaxbDeploy request = new GJaxbDeploy();
		request.setInterpretationConfigs(configs);
		return request;
	}
}
