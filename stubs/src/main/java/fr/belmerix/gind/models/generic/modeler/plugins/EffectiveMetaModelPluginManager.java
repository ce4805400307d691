// Stand-in for the maker's metamodel plug-in manager: the domain definitions and metamodels of the
// plug-ins, and the effective domain of each collaboration and knowledge space. The plug-in data
// (metamodels and domain definitions, XML) are the classpath files that plugins/index.txt lists.
package fr.belmerix.gind.models.generic.modeler.plugins;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.metamodel.GJaxbDomainDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectivePackage;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModel;
import fr.belmerix.gind.models.generic.modeler.effective_meta_model.EffectiveMetaModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

public class EffectiveMetaModelPluginManager {

	private static final String PLUGINS_INDEX = "plugins/index.txt";

	private static EffectiveMetaModelPluginManager INSTANCE = null;

	private List<GJaxbDomainDefinition> domainsDefinition = new ArrayList<>();
	private Map<QName, GJaxbEffectiveMetaModel> effectiveMetaModels = new HashMap<>();
	private Map<String, GJaxbEffectiveDomain> cache = new HashMap<>();
	private GJaxbEffectiveDomain umlEffectiveDomain = null;

	private EffectiveMetaModelPluginManager() throws Exception {
		ClassLoader loader = EffectiveMetaModelPluginManager.class.getClassLoader();
		for (String file : IOUtils.toString(loader.getResource(PLUGINS_INDEX), StandardCharsets.UTF_8).lines().toList()) {
			if (file.isBlank()) {
				continue;
			}
			Document doc;
			try (InputStream is = loader.getResourceAsStream(file.trim())) {
				doc = DOMUtil.getInstance().parse(is);
			}
			if (doc.getDocumentElement().getLocalName().equals("domainDefinition")) {
				domainsDefinition.add(XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbDomainDefinition.class));
			} else {
				GJaxbMetaModel metaModel = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbMetaModel.class);
				effectiveMetaModels.put(new QName(metaModel.getTargetNamespace(), metaModel.getName()), EffectiveMetaModelHelper.generateEffectiveMetaModelFromMetaModel(metaModel));
			}
		}
		umlEffectiveDomain = createEffectiveDomainFromDefinition(findDomainDefinition("UML"));
	}

	public static synchronized EffectiveMetaModelPluginManager getInstance() throws Exception {
		if (INSTANCE == null) {
			INSTANCE = new EffectiveMetaModelPluginManager();
		}
		return INSTANCE;
	}

	public List<GJaxbDomainDefinition> getDomainsDefinition() {
		return domainsDefinition;
	}

	public Map<QName, GJaxbEffectiveMetaModel> getEffectiveMetaModelFromContainerByQNameMap() {
		return effectiveMetaModels;
	}

	public GJaxbEffectiveDomain getUmlEffectiveDomain() {
		return umlEffectiveDomain;
	}

	public GJaxbDomainDefinition findDomainDefinition(String name) {
		return domainsDefinition.stream().filter(d -> d.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	/** One effective package per package definition, each with its own copy of its metamodel. */
	public GJaxbEffectiveDomain createEffectiveDomainFromDefinition(GJaxbDomainDefinition definition) throws Exception {
		GJaxbEffectiveDomain domain = new GJaxbEffectiveDomain();
		domain.setName(definition.getName());
		for (GJaxbDomainDefinition.PackageDefinition def : definition.getPackageDefinition()) {
			GJaxbEffectivePackage pack = new GJaxbEffectivePackage();
			pack.setName(def.getName());
			pack.setTargetNamespace(def.getMetaModel().getNamespaceURI());
			pack.setEffectiveMetaModelOfPackage(new GJaxbEffectivePackage.EffectiveMetaModelOfPackage());
			pack.getEffectiveMetaModelOfPackage().setEffectiveMetaModel((GJaxbEffectiveMetaModel) GenericModelHelper.clone(effectiveMetaModels.get(def.getMetaModel()), GJaxbEffectiveMetaModel.class));
			domain.getEffectivePackage().add(pack);
		}
		return setGlobalEffectiveMetaModel(domain);
	}

	/** The domain of an export (its packages and global metamodel emptied) with the packages of that export. */
	public GJaxbEffectiveDomain createEffectiveDomainFromResources(GJaxbEffectiveDomain domain, List<GJaxbEffectivePackage> packages) throws Exception {
		domain.getEffectivePackage().clear();
		domain.getEffectivePackage().addAll(packages);
		return setGlobalEffectiveMetaModel(domain);
	}

	/** The global effective metamodel holds the concepts and relations of all the packages. */
	private GJaxbEffectiveDomain setGlobalEffectiveMetaModel(GJaxbEffectiveDomain domain) {
		GJaxbEffectiveMetaModel global = new GJaxbEffectiveMetaModel();
		global.setName(domain.getName());
		for (GJaxbEffectivePackage pack : domain.getEffectivePackage()) {
			global.getEffectiveConcept().addAll(pack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getEffectiveConcept());
			global.getRelation().addAll(pack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRelation());
		}
		domain.setGlobalEffectiveMetaModel(new GJaxbEffectiveDomain.GlobalEffectiveMetaModel());
		domain.getGlobalEffectiveMetaModel().setEffectiveMetaModel(global);
		return domain;
	}

	public GJaxbEffectiveDomain getCacheEffectiveDomainByCollaborationAndKnowledge(String collaborationName, String knowledgeSpaceName) {
		return cache.get(collaborationName + "::" + knowledgeSpaceName);
	}

	public void setCacheEffectiveDomainByCollaborationAndKnowledge(String collaborationName, String knowledgeSpaceName, GJaxbEffectiveDomain domain) {
		cache.put(collaborationName + "::" + knowledgeSpaceName, domain);
	}
}
