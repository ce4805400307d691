// Stand-in for the maker's interpretation engine command interface: only the operations r-ioga calls.
package fr.belmerix.gind.interpretationconfigs;

import fr.belmerix.gind.model.interpretation.config.*;

public interface InterpretationCommand {

	GJaxbDeployResponse deploy(GJaxbDeploy parameters) throws Exception;

	GJaxbUndeployResponse undeploy(GJaxbUndeploy parameters) throws Exception;

	GJaxbGetInterpretationConfigsResponse getInterpretationConfigs(GJaxbGetInterpretationConfigs parameters) throws Exception;

	GJaxbGetInterpretationConfigResponse getInterpretationConfig(GJaxbGetInterpretationConfig parameters) throws Exception;

	GJaxbLearnASyncResponse learnASync(GJaxbLearnASync parameters) throws Exception;

	GJaxbPredictResponse predict(GJaxbPredict parameters) throws Exception;

	GJaxbGetAllPredefinedLabelMethodsResponse getAllPredefinedLabelMethods(GJaxbGetAllPredefinedLabelMethods parameters) throws Exception;

	GJaxbApplyPredefinedLabelMethodResponse applyPredefinedLabelMethod(GJaxbApplyPredefinedLabelMethod parameters) throws Exception;
}
