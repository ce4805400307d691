// Stand-in for the maker's process generator plug-in base class, found through ServiceLoader.
package fr.belmerix.gind.workflow.generator;

import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.workflow.deduction.AbstractDeductionStrategy;

import java.util.List;
import java.util.Map;

public abstract class AbstractProcessGenerator {

	public abstract AbstractDeductionStrategy getDeductionStrategy();

	/** The generic process models that the strategy deduces from the models of the knowledge space, with the request's data. */
	public abstract List<GJaxbGenericModel> generate(ModelsGov models, String collaborationName, String knowledgeSpaceName, Map<String, String> data) throws Exception;
}
