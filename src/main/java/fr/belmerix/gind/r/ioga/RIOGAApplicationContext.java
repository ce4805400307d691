/*
 * Application context that holds the models and option lists the front end needs, and serializes
 * them into one JSON document. The constructor loads the project meta-model from the classpath and
 * turns it into an effective meta-model. It also looks up the collaborative process effective
 * meta-model from the plugin manager and builds JSON lists of range strategy names and
 * process-mining improvers. toJSON extends the parent's JSON with the discovered usecases, the
 * complete definitions of the registered project references, the domain definitions, and the
 * values prepared in the constructor or set later.
 */
package fr.belmerix.gind.r.ioga;

import fr.belmerix.gind.generic.application.ApplicationContext;
import fr.belmerix.gind.generic.application.DWApplicationService;
import fr.belmerix.gind.gov.process.mining.improver.ProcessImproversManager;
import fr.belmerix.gind.gov.process.mining.improver.gallery.AbstractProcessMiningImprover;
import fr.belmerix.gind.indicators.plugin.IndicatorsRangeStrategyPluginManager;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.metamodel.GJaxbDomainDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModel;
import fr.belmerix.gind.models.generic.modeler.effective_meta_model.EffectiveMetaModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.svg.SVGGenerator;
import fr.belmerix.gind.processgeneratorinstance.GJaxbProcessGeneratorInstances;
import fr.belmerix.gind.rio.dw.resources.DWApplicationContextResource;
import fr.belmerix.gind.usecase.GJaxbCompleteUsecaseDefinition;
import fr.belmerix.gind.usecase.GJaxbShortUsecaseDefinitionType;
import fr.belmerix.gind.usecases.RIOAbstractProject;
import fr.belmerix.gind.usecases.RIOUsecasesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

public class RIOGAApplicationContext extends ApplicationContext {

	/**
	 * Filled once in the constructor with one {"name": ...} object per range strategy.
	 */
	private JSONArray indicatorsRangeStrategy = new JSONArray();

	/**
	 * The getter returns this list itself, so callers register references by adding to it; toJSON
	 * reads whatever it holds at each call.
	 */
	private List<RIOAbstractProject> usecasesReferences = new ArrayList<>();

	private GJaxbEffectiveMetaModel project = null;
	private GJaxbEffectiveMetaModel processEffectiveMetaModel = null;

	private IndicatorsRangeStrategyPluginManager impedanceRangeManager = new IndicatorsRangeStrategyPluginManager();

	/**
	 * Stays null until setProcessDeductionStrategies is called; toJSON marshals it without a null
	 * check, unlike processEffectiveMetaModel.
	 */
	private GJaxbProcessGeneratorInstances processDeductionStrategies = null;
	
	private JSONArray improvers = null;
	
	private JSONArray mergers = null;

	public RIOGAApplicationContext(DWApplicationService applicationService) throws Exception {
		super(applicationService);

		// The resource is resolved through the thread's context class loader, so the meta-model
		// file must be on that loader's classpath when the context is built.
		GJaxbMetaModel projectMM = XMLJAXBContext.getInstance().unmarshallDocument(
				Thread.currentThread().getContextClassLoader().getResource("model/project/Project_MetaModel.xml"), GJaxbMetaModel.class);

		project = EffectiveMetaModelHelper.generateEffectiveMetaModelFromMetaModel(projectMM);

		// Null when no effective meta-model is registered under this QName; the constructor and
		// toJSON both guard against that case.
		processEffectiveMetaModel = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelFromContainerByQNameMap()
				.get(new QName("http://fr.belmerix.gind/collaborative-model/process", "Collaborative process"));

		if (processEffectiveMetaModel != null) {
			SVGGenerator svgGenerator = new SVGGenerator();
			// Stamps this service's application name onto the process meta-model through the SVG
			// generator.
			DWApplicationContextResource.changeApplicationNameOnEffectiveMetaModel(svgGenerator, processEffectiveMetaModel, applicationService.getName());
		}

		
		
		// Only the strategy names are kept, in the key set's iteration order; for strategies "a"
		// and "b" the array becomes [{"name":"a"},{"name":"b"}].
		impedanceRangeManager.getRangeStrategies().keySet().forEach(strategyName -> {
			JSONObject strategy = new JSONObject();
			strategy.put("name", strategyName);
			indicatorsRangeStrategy.put(strategy);
		});
		
		// Built with null arguments only to enumerate the available improvers.
		ProcessImproversManager pmm = new ProcessImproversManager(null,  null,  null,  null);
		improvers = new JSONArray();
		for(Map.Entry<String, AbstractProcessMiningImprover> entry : pmm.getImprovers().entrySet()) {
			JSONObject imp = new JSONObject();
			imp.put("name", entry.getKey());
			// Every improver starts out selected; the class and superclass entries hold Class
			// objects, not names.
			imp.put("selected", true);
			imp.put("domains", entry.getValue().domains());
			imp.put("class",  entry.getValue().getClass());
			imp.put("inherited", entry.getValue().getClass().getSuperclass());
			improvers.put(imp);
		}

	}

	public GJaxbEffectiveMetaModel getProject() {
		return project;
	}

	public List<RIOAbstractProject> getUsecasesReferences() {
		return usecasesReferences;
	}

	public GJaxbProcessGeneratorInstances getProcessDeductionStrategies() {
		return processDeductionStrategies;
	}

	public void setProcessDeductionStrategies(GJaxbProcessGeneratorInstances processDeductionStrategies) {
		this.processDeductionStrategies = processDeductionStrategies;
	}

	public GJaxbEffectiveMetaModel getProcessEffectiveMetaModel() {
		return processEffectiveMetaModel;
	}

	@Override
	public JSONObject toJSON() throws Exception {

		// Starts from the parent's JSON and only adds keys to it.
		JSONObject json = super.toJSON();

		// Usecases are looked up for the version in the service configuration.
		List<GJaxbShortUsecaseDefinitionType> ucArray = RIOUsecasesManager.getInstance(applicationService.getConfiguration().getVersion())
				.getFoundUsecases();

		JSONArray ucArrayJson = new JSONArray();
		for (GJaxbShortUsecaseDefinitionType uc : ucArray) {
			JSONObject obj = new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(uc));
			// unwrap the root element when it is the only key
			if (obj.keySet().size() == 1) {
				// For example {"root":{"name":"a"}} becomes {"name":"a"}; an object with two or
				// more top-level keys is kept as it is, and getJSONObject throws if the single
				// value is not an object.
				obj = obj.getJSONObject(obj.keySet().iterator().next());
			}
			ucArrayJson.put(obj);
		}

		List<GJaxbCompleteUsecaseDefinition> ucArrayRef = new ArrayList<GJaxbCompleteUsecaseDefinition>();

		for (RIOAbstractProject uc : usecasesReferences) {
			// A new complete definition is built from each reference at every toJSON call.
			ucArrayRef.add(uc.createCompleteUsecaseDefinition());
		}

		JSONArray ucArrayRefJson = new JSONArray();
		// The complete definitions are handled through their short-definition type, so the same
		// single-root unwrapping applies.
		for (GJaxbShortUsecaseDefinitionType uc : ucArrayRef) {
			JSONObject obj = new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(uc));
			if (obj.keySet().size() == 1) {
				obj = obj.getJSONObject(obj.keySet().iterator().next());
			}
			ucArrayRefJson.put(obj);
		}

		JSONArray domainDefinitions = new JSONArray();
		for (GJaxbDomainDefinition domainDef : EffectiveMetaModelPluginManager.getInstance().getDomainsDefinition()) {
			// Only the "domainDefinition" member is kept; getJSONObject throws a JSONException if
			// it is absent, and that aborts the whole toJSON call.
			domainDefinitions
					.put(new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(domainDef)).getJSONObject("domainDefinition"));
		}

		json.put("usecases", ucArrayJson);
		json.put("usecases-references", ucArrayRefJson);

		// The project is not unwrapped, so it keeps its root element key, unlike the usecase
		// entries.
		json.put("project", new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(project)));

		json.put("domainDefinitions", domainDefinitions);

		json.put("indicatorsRangeStrategy", indicatorsRangeStrategy);

		if (processEffectiveMetaModel != null) {
			// The key is left out when the process meta-model was not found at construction.
			json.put("processEffectiveMetaModel", new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(processEffectiveMetaModel)));
		}

		json.put("processDeductionStrategies", new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(processDeductionStrategies)));

		json.put("improvers", improvers );
		json.put("mergers", mergers);
		return json;
	}

}
