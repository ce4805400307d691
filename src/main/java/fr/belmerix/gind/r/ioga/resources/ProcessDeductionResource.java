/*
 * Asks a remote deduction service to build process models, then lays out each returned process and
 * stores it as a model in the caller's collaboration and knowledge space. At construction, process
 * generators are discovered through ServiceLoader and kept by class name, along with a list of
 * descriptors built from their deduction strategies. The constructor also derives the deduction
 * client address from the "governance" property and loads a process meta model from the classpath
 * when present. deduceProcess relies on that meta model for both layout and model creation.
 */
package fr.belmerix.gind.r.ioga.resources;

import fr.belmerix.gind.commons.generic.process.layout.ProcessLayout;
import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.resources.gov.CoreResource;
import fr.belmerix.gind.generic.application.resources.gov.ModelsResource;
import fr.belmerix.gind.generic.application.resources.gov.bo.Model;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.deduction.GJaxbDeduce;
import fr.belmerix.gind.gov.deduction.GJaxbDeduceResponse;
import fr.belmerix.gind.gov.deduction.client.DeductionClient;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModel;
import fr.belmerix.gind.models.generic.modeler.MetaModelHelper;
import fr.belmerix.gind.processgeneratorinstance.GJaxbProcessGeneratorInstance;
import fr.belmerix.gind.processgeneratorinstance.GJaxbProcessGeneratorInstances;
import fr.belmerix.gind.r.ioga.resources.bo.DeduceInput;
import fr.belmerix.gind.workflow.generator.AbstractProcessGenerator;
import fr.belmerix.gind.workflow.report.GJaxbData;
import fr.belmerix.gind.workflow.report.GJaxbEntry;
import fr.belmerix.gind.workflow.report.GJaxbReport;
import fr.belmerix.gind.workflow.report.GJaxbReports;
import fr.belmerix.gind.workflow.report.ObjectFactory;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/{app}/r-ioga/processDeduction")
@Api("processDeduction")
public class ProcessDeductionResource {

	private static Logger LOG = LoggerFactory.getLogger(ProcessDeductionResource.class.getName());

	private Configuration conf = null;
	private DeductionClient deductionClient = null;
	private ModelsResource models = null;
	private CoreResource core = null;
	/**
	 * Keyed by the generator's fully qualified class name and filled only during construction.
	 */
	private Map<String, AbstractProcessGenerator> processGenerators = new HashMap<String, AbstractProcessGenerator>();
	private GJaxbProcessGeneratorInstances processDeductionStrategies = null;
	/**
	 * This stays null when MetaModel.xml is not on the classpath.
	 */
	private GJaxbEffectiveMetaModel processEffMetaModel = null;

	static {
		try {
			JSONJAXBContext.getInstance().addOtherObjectFactory(new Class[] { ObjectFactory.class,
					fr.belmerix.gind.processgeneratorinstance.ObjectFactory.class });
		} catch (SOAException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * initProcessGenerators runs before the deduction client is built. The "governance" property
	 * must be set, because it is cast and rewritten here.
	 */
	public ProcessDeductionResource(Configuration conf, CoreResource core, ModelsResource models) throws Exception {
		this.conf = conf;
		this.processDeductionStrategies = initProcessGenerators();

		this.deductionClient = new DeductionClient(
				((String) this.conf.getProperties().get("governance")).replace("/gov", "/gov_deduction"));
		this.models = models;

		if (Thread.currentThread().getContextClassLoader().getResource(
				"conf/generated/r-ioga/conf/generated/generic-process/conf/MetaModel.xml") != null) {
			GJaxbMetaModel functionMetaModel = XMLJAXBContext.getInstance().unmarshallDocument(
					Thread.currentThread().getContextClassLoader()
							.getResource("conf/generated/r-ioga/conf/generated/generic-process/conf/MetaModel.xml"),
					GJaxbMetaModel.class);

			// The effective meta model is built once and shared by every deduceProcess call.
			processEffMetaModel = MetaModelHelper.generateEffectiveMetaModel(functionMetaModel);
		}

	}

	public GJaxbProcessGeneratorInstances getProcessDeductionStrategies() {
		return processDeductionStrategies;
	}

	/**
	 * Each discovered generator yields one descriptor, even when it has no deduction strategy;
	 * that descriptor's fields are then left unset. If two providers share a class name, the map
	 * keeps the later one, but both descriptors are listed.
	 */
	private GJaxbProcessGeneratorInstances initProcessGenerators() throws Exception {
		GJaxbProcessGeneratorInstances res = new GJaxbProcessGeneratorInstances();

		ServiceLoader<AbstractProcessGenerator> processGeneratorLoader = ServiceLoader
				.load(AbstractProcessGenerator.class);
		this.processGenerators.clear();
		processGeneratorLoader.reload();
		Iterator<AbstractProcessGenerator> processGeneratorsIterator = processGeneratorLoader.iterator();
		while (processGeneratorsIterator.hasNext()) {
			AbstractProcessGenerator processGenerator = processGeneratorsIterator.next();
			processGenerators.put(processGenerator.getClass().getName(), processGenerator);

			GJaxbProcessGeneratorInstance gen = new GJaxbProcessGeneratorInstance();
			if(processGenerator.getDeductionStrategy()!=null) {
				gen.setName(processGenerator.getDeductionStrategy().getName());
				gen.setClazz(processGenerator.getDeductionStrategy().getClass().getName());
				gen.setDescription(processGenerator.getDeductionStrategy().getDescription());
				gen.setNgFunction(processGenerator.getDeductionStrategy().getJavascriptFunction());
				gen.setFavoriteDomains(processGenerator.getDeductionStrategy().getFavoriteDomains());
			}
			res.getProcessGeneratorInstance().add(gen);

		}

		return res;
	}

	/**
	 * The input's processGeneratorInstance string must be a JSON value. It is wrapped as
	 * {"processGeneratorInstance": ...} so the JSON context can unmarshal it into the typed
	 * instance.
	 */
	@POST
	@Path("/deduceProcess")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public GJaxbReports deduceProcess(@Auth DWUser user, DeduceInput input) throws Exception {

		assert user != null;
		
		GJaxbReports response = null;

		try {
			GJaxbProcessGeneratorInstance pgi = JSONJAXBContext.getInstance().unmarshall(
					"{ \"processGeneratorInstance\": " + input.getProcessGeneratorInstance() + " }",
					GJaxbProcessGeneratorInstance.class);

			String dataJSON = input.getSpecificInputData();
			JSONObject data = null;
			// The specific data is optional; when absent, the request carries an empty data
			// element.
			if (dataJSON != null) {
				data = new JSONObject(dataJSON);
			}
			
			GJaxbDeduce request = new GJaxbDeduce();
			request.setProcessGeneratorInstance(pgi);
			request.setData(new GJaxbData());
			request.setCurrentCollaborationName(user.getCurrentCollaborationName());
			request.setCurrentKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());

			if (data != null) {
				// Each top-level key becomes a string entry. For example, {"a":1,"b":{"c":2}}
				// gives a="1" and b="{\"c\":2}", because nested objects are kept as JSON text.
				for (String key : data.keySet()) {
					GJaxbEntry entry = new GJaxbEntry();
					entry.setKey(key);
					entry.setValue(data.get(key).toString());
					request.getData().getEntry().add(entry);
				}
			}
			
			GJaxbDeduceResponse deduceResponse = deductionClient.deduce(request);
						
			
			// This requires processEffMetaModel to be loaded, since it drives the layout and the
			// model's category. Models are saved one report at a time, so a failure midway leaves
			// the earlier models stored.
			for (GJaxbReport report : deduceResponse.getReports().getReport()) {
				GJaxbGenericModel process = report.getResult().getGenericModel();

				ProcessLayout layout = new ProcessLayout(process,
						processEffMetaModel);
				layout.organize();				
				LOG.debug(layout.print());
					
				
				// The new model is marked extract and publish but not frozen, and its content is
				// the laid-out process marshalled to JSON.
				Model m = new Model();
				m.setCategory(processEffMetaModel.getCategory());
				m.setEffMetaModel(processEffMetaModel);
				m.setExtract(true);
				m.setFreeze(false);
				m.setPublish(true);
				m.setJsonModel(JSONJAXBContext.getInstance().marshallAnyElement(process));
				// Création du model dans la bonne collaboration et knowledge space
				models.addModels(user, Arrays.asList(m));
			}

			// The reports are returned as received from the deduction service.
			response = deduceResponse.getReports();
			
			return response;
		} catch (Exception e) {
			// Any failure, including malformed input JSON, is logged, printed and wrapped as an
			// HTTP 500.
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR,
					ReflectionHelper.getCurrentMethod(this));
		}
	}
}
