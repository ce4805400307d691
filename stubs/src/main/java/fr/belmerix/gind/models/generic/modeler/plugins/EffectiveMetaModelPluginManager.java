// Stand-in for the maker's metamodel plug-in manager: the domain definitions and metamodels of the
// plug-ins, and the effective domain of each collaboration and knowledge space.
package fr.belmerix.gind.models.generic.modeler.plugins;

import fr.belmerix.gind.modeler.metamodel.GJaxbDomainDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectivePackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class EffectiveMetaModelPluginManager {

	private static EffectiveMetaModelPluginManager INSTANCE = null;

	private List<GJaxbDomainDefinition> domainsDefinition = new ArrayList<>();
	private Map<QName, GJaxbEffectiveMetaModel> effectiveMetaModels = new HashMap<>();
	private Map<String, GJaxbEffectiveDomain> cache = new HashMap<>();
	private GJaxbEffectiveDomain umlEffectiveDomain = null;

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

	public GJaxbEffectiveDomain createEffectiveDomainFromDefinition(GJaxbDomainDefinition definition) throws Exception {
		throw new UnsupportedOperationException("effective domains: issue 'Start'");
	}

	public GJaxbEffectiveDomain createEffectiveDomainFromResources(GJaxbEffectiveDomain domain, List<GJaxbEffectivePackage> packages) throws Exception {
		throw new UnsupportedOperationException("effective domains: issue 'Use cases, project export and import'");
	}

	public GJaxbEffectiveDomain getCacheEffectiveDomainByCollaborationAndKnowledge(String collaborationName, String knowledgeSpaceName) {
		return cache.get(collaborationName + "::" + knowledgeSpaceName);
	}

	public void setCacheEffectiveDomainByCollaborationAndKnowledge(String collaborationName, String knowledgeSpaceName, GJaxbEffectiveDomain domain) {
		cache.put(collaborationName + "::" + knowledgeSpaceName, domain);
	}
}
