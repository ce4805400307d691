/*
 * Exposes a POST endpoint that asks a remote deduction service to deduce processes, then publishes
 * each returned process model. The constructor discovers process generators on the classpath with
 * ServiceLoader to build the list of deduction strategies. It also builds the deduction client
 * from the "governance" property. deduceProcess parses the posted generator instance and optional
 * data, and sends them with the user's current collaboration and knowledge space. It then
 * validates every returned model before synchronizing each one through ModelsResource, and returns
 * the reports as JSON; failures go to GindWebApplicationException.manageError.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.deduction.GJaxbDeduce;
import fr.belmerix.gind.gov.deduction.GJaxbDeduceResponse;
import fr.belmerix.gind.gov.deduction.client.DeductionClient;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeRequest;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.processgeneratorinstance.GJaxbProcessGeneratorInstance;
import fr.belmerix.gind.processgeneratorinstance.GJaxbProcessGeneratorInstances;
import fr.belmerix.gind.rio.dw.resources.bo.DeduceInput;
import fr.belmerix.gind.rio.dw.resources.gov.CoreResource;
import fr.belmerix.gind.rio.dw.resources.gov.ModelsResource;
import fr.belmerix.gind.workflow.generator.AbstractProcessGenerator;
import fr.belmerix.gind.workflow.report.GJaxbData;
import fr.belmerix.gind.workflow.report.GJaxbEntry;
import fr.belmerix.gind.workflow.report.GJaxbReport;
import fr.belmerix.gind.workflow.report.GJaxbReports;
import fr.gind.emac.gov.deduction.Deduction;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.namespace.QName;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/{app}/r-ioga/processDeduction")
public class ProcessDeductionResource {
	private static Logger LOG = LoggerFactory.getLogger(ProcessDeductionResource.class.getName());

	private Configuration conf = null;
	private Deduction deductionClient = null;
	private ModelsResource models = null;
	private CoreResource core = null;
	/**
	 * Generators keyed by their implementing class name; the map is cleared and refilled by
	 * initProcessGenerators, so a duplicate class name keeps only the last one loaded.
	 */
	private Map<String, AbstractProcessGenerator> processGenerators = new HashMap<>();
	/**
	 * Computed once in the constructor; getProcessDeductionStrategies hands back this same object
	 * on every call.
	 */
	private GJaxbProcessGeneratorInstances processDeductionStrategies = null;
	private GJaxbEffectiveMetaModel processEffMetaModel = null;

	public ProcessDeductionResource(Configuration conf, CoreResource core, ModelsResource models) throws Exception {
		this.conf = conf;
		// Runs ServiceLoader discovery at construction time, so generators added to the classpath
		// later are not seen until a new instance is built.
		this.processDeductionStrategies = initProcessGenerators();
		// The deduction endpoint comes from the "governance" property with its trailing "/gov"
		// replaced by "/GovDeduction", so a base ending in /gov ends in /GovDeduction instead. The
		// property must be set.
		this.deductionClient = DeductionClient.createClient(((String) this.conf.getProperties().get("governance")).replaceAll("/gov(/?)$", "/GovDeduction$1"));
		this.models = models;

		// A plain map lookup by the Process QName, so this field is null when no plugin registers
		// that meta model.
		this.processEffMetaModel = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelFromContainerByQNameMap().get(new QName("http://fr.belmerix.gind/collaborative-model/process", "Process"));
	}

	public GJaxbProcessGeneratorInstances getProcessDeductionStrategies() {
		return processDeductionStrategies;
	}

	/**
	 * Builds one GJaxbProcessGeneratorInstance per discovered generator, in ServiceLoader
	 * iteration order. A generator whose getDeductionStrategy() is null still adds an entry, but
	 * with name, class, description, function and domains left unset.
	 */
	private GJaxbProcessGeneratorInstances initProcessGenerators() throws Exception {
		// Initialize service loader
		GJaxbProcessGeneratorInstances res = new GJaxbProcessGeneratorInstances();
		ServiceLoader<AbstractProcessGenerator> processGeneratorLoader = ServiceLoader.load(AbstractProcessGenerator.class);
		// Clearing first keeps generators from an earlier discovery out of the map when this runs
		// again.
		this.processGenerators.clear();
		processGeneratorLoader.reload();
		Iterator<AbstractProcessGenerator> processGeneratorsIterator = processGeneratorLoader.iterator();
		while (processGeneratorsIterator.hasNext()) {
			AbstractProcessGenerator processGenerator = processGeneratorsIterator.next();
			// The map and the returned list can differ: two generators with the same class name
			// give two list entries but only one map entry.
			processGenerators.put(processGenerator.getClass().getName(), processGenerator);
			GJaxbProcessGeneratorInstance gen = new GJaxbProcessGeneratorInstance();
			if (processGenerator.getDeductionStrategy() != null) {
				gen.setName(processGenerator.getDeductionStrategy().getName());
				// Records the strategy's class name, not the generator's, so it need not match the
				// key used in processGenerators.
				gen.setClazz(processGenerator.getDeductionStrategy().getClass().getName());
				gen.setDescription(processGenerator.getDeductionStrategy().getDescription());
				gen.setNgFunction(processGenerator.getDeductionStrategy().getJavascriptFunction());
				gen.setFavoriteDomains(processGenerator.getDeductionStrategy().getFavoriteDomains());
			}
			res.getProcessGeneratorInstance().add(gen);
		}

		return res;
	}

	@POST
	@Path("/deduceProcess")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String deduceProcess(@Auth DWUser user, DeduceInput input) throws Exception {
		assert (user != null);
		GJaxbReports response = null;
		try {
			// Wraps the raw JSON in a root key so the unmarshaller sees the element name it
			// expects: for example {"name":"x"} becomes { "processGeneratorInstance": {"name":"x"}
			// }.
			GJaxbProcessGeneratorInstance pgi = JSONJAXBContext.getInstance().unmarshall("{ \"processGeneratorInstance\": " + input.getProcessGeneratorInstance() + " }", GJaxbProcessGeneratorInstance.class);
			String dataJSON = input.getSpecificInputData();
			JSONObject data = null;
			// specificInputData is optional; without it the request carries an empty data element.
			if (dataJSON != null) {
				data = new JSONObject(dataJSON);
			}

			GJaxbDeduce request = new GJaxbDeduce();
			request.setProcessGeneratorInstance(pgi);
			request.setData(new GJaxbData());
			request.setCurrentCollaborationName(user.getCurrentCollaborationName());
			request.setCurrentKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			if (data != null) {
				// Each top-level key becomes one entry whose value is the toString of its JSON
				// value, so {"a":1,"b":{"c":2}} yields a="1" and b="{"c":2}".
				for (String key : data.keySet()) {
					GJaxbEntry entry = new GJaxbEntry();
					entry.setKey(key);
					entry.setValue(data.get(key).toString());
					request.getData().getEntry().add(entry);
				}
			}

			GJaxbDeduceResponse deduceResponse = deductionClient.deduce(request);
			// Every deduced process is checked before any is published: an edge with no source or
			// target fails the request.
			for (GJaxbReport report : deduceResponse.getReports().getReport()) {
				validProcess(report.getResult().getGenericModel());
			}
			for (GJaxbReport report : deduceResponse.getReports().getReport()) {
				GJaxbGenericModel process = report.getResult().getGenericModel();
				// We need publish
				GJaxbSynchronizeRequest m = new GJaxbSynchronizeRequest();
				m.setExtract(false);
				m.setExtractionStatus(GJaxbStatusType.ACTIVE);
				m.setPublish(true);
				m.setJsonModel(JSONJAXBContext.getInstance().marshallAnyElement(process));
				models.synchronize(user, m);
			}

			// Set only after every model has been synchronized.
			response = deduceResponse.getReports();
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}

		LOG.debug("reports: \n" + JSONJAXBContext.getInstance().marshallAnyElement(response));

		// Unwraps the outer "reports" object, so the caller receives only its inner content.
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(response)).getJSONObject("reports").toString();
	}

	/**
	 * Throws on the first edge that lacks a source or a target; a model with no edges passes.
	 */
	private void validProcess(GJaxbGenericModel process) throws Exception {
		for (GJaxbEdge edge : process.getEdge()) {
			if (edge.getSource() == null || edge.getTarget() == null) {
				throw new Exception("Invalid process !!!");
			}
		}
	}
}
