// Stand-in for the maker's interpretation engine: configurations per collaboration and knowledge
// space, and a plain learning engine (nearest neighbour) per plugin, kept in memory.
package fr.belmerix.gind.event.interpretation.config;

import fr.belmerix.gind.interpretationconfigs.InterpretationCommand;
import fr.belmerix.gind.model.interpretation.config.*;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Learning: each learnASync is recorded for its plugin (in its collaboration and knowledge space);
 * predict labels each sample given with the label of the nearest learned sample (euclidean distance
 * over the sample's features, a feature the learned sample lacks counting as 0). Label methods, on the
 * sum of each sample's feature values: "aboveMean" labels "high" a sample above the mean sum of the
 * data, else "low"; "sign" labels "positive", "negative" or "zero".
 */
public class InterpretationEngineServer implements InterpretationCommand {

	private static final List<String> LABEL_METHODS = Arrays.asList("aboveMean", "sign");

	private final Map<List<String>, Map<String, GJaxbInterpretationConfig>> configs = new HashMap<>();
	private final Map<List<String>, List<GJaxbLearnASync>> learnings = new HashMap<>();

	private Map<String, GJaxbInterpretationConfig> configs(String collaborationName, String knowledgeSpaceName) {
		return configs.computeIfAbsent(Arrays.asList(collaborationName, knowledgeSpaceName), k -> new LinkedHashMap<>());
	}

	private static GJaxbInterpretationConfig copy(GJaxbInterpretationConfig config) throws Exception {
		return (GJaxbInterpretationConfig) GenericModelHelper.clone(config, GJaxbInterpretationConfig.class);
	}

	@Override
	public synchronized GJaxbDeployResponse deploy(GJaxbDeploy parameters) throws Exception {
		GJaxbDeployResponse res = new GJaxbDeployResponse();
		res.setResult(new GJaxbDeployResult());
		for (GJaxbInterpretationConfig c : parameters.getInterpretationConfigs().getInterpretationConfig()) {
			GJaxbContext ctx = c.getContext() == null ? new GJaxbContext() : c.getContext();
			configs(ctx.getCollaborationName(), ctx.getKnowledgeSpaceName()).put(c.getName(), copy(c));
			res.getResult().getName().add(c.getName());
		}
		return res;
	}

	@Override
	public synchronized GJaxbUndeployResponse undeploy(GJaxbUndeploy parameters) throws Exception {
		configs(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName()).keySet().removeAll(parameters.getRequest().getName());
		return new GJaxbUndeployResponse();
	}

	@Override
	public synchronized GJaxbGetInterpretationConfigsResponse getInterpretationConfigs(GJaxbGetInterpretationConfigs parameters) throws Exception {
		GJaxbGetInterpretationConfigsResponse res = new GJaxbGetInterpretationConfigsResponse();
		for (GJaxbInterpretationConfig c : configs(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName()).values()) {
			res.getInterpretationConfig().add(copy(c));
		}
		return res;
	}

	@Override
	public synchronized GJaxbGetInterpretationConfigResponse getInterpretationConfig(GJaxbGetInterpretationConfig parameters) throws Exception {
		GJaxbGetInterpretationConfigResponse res = new GJaxbGetInterpretationConfigResponse();
		GJaxbInterpretationConfig c = configs(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName()).get(parameters.getName());
		res.setInterpretationConfig(c == null ? null : copy(c));
		return res;
	}

	/** The learnings recorded for the plugin, oldest first. */
	private List<GJaxbLearnASync> getLearnings(String collaborationName, String knowledgeSpaceName, String pluginName) {
		return learnings.computeIfAbsent(Arrays.asList(collaborationName, knowledgeSpaceName, pluginName), k -> new ArrayList<>());
	}

	@Override
	public synchronized GJaxbLearnASyncResponse learnASync(GJaxbLearnASync parameters) throws Exception {
		GJaxbLearnASync l = (GJaxbLearnASync) GenericModelHelper.clone(parameters, GJaxbLearnASync.class);
		if (l.getRequestId() == null) {
			l.setRequestId(UUID.randomUUID().toString());
		}
		getLearnings(l.getCollaborationName(), l.getKnowledgeSpaceName(), l.getPluginName()).add(l);
		GJaxbLearnASyncResponse res = new GJaxbLearnASyncResponse();
		res.setRequestId(l.getRequestId());
		return res;
	}

	@Override
	public synchronized GJaxbPredictResponse predict(GJaxbPredict parameters) throws Exception {
		List<GJaxbSample> learned = new ArrayList<>();
		getLearnings(parameters.getCollaborationName(), parameters.getKnowledgeSpaceName(), parameters.getPluginName()).forEach(l -> learned.addAll(l.getSample()));
		if (learned.isEmpty()) {
			throw new Exception("Plugin '" + parameters.getPluginName() + "' has learned nothing");
		}
		GJaxbPredictResponse res = new GJaxbPredictResponse();
		for (GJaxbSample s : parameters.getSample()) {
			GJaxbSample nearest = null;
			double best = Double.MAX_VALUE;
			for (GJaxbSample l : learned) {
				double d = 0;
				for (GJaxbFeature f : s.getFeature()) {
					double v = l.getFeature().stream().filter(x -> x.getName().equals(f.getName())).mapToDouble(GJaxbFeature::getValue).findFirst().orElse(0);
					d += (f.getValue() - v) * (f.getValue() - v);
				}
				if (d < best) {
					best = d;
					nearest = l;
				}
			}
			res.getSample().add(labelled(s, nearest.getLabel()));
		}
		return res;
	}

	@Override
	public GJaxbGetAllPredefinedLabelMethodsResponse getAllPredefinedLabelMethods(GJaxbGetAllPredefinedLabelMethods parameters) throws Exception {
		GJaxbGetAllPredefinedLabelMethodsResponse res = new GJaxbGetAllPredefinedLabelMethodsResponse();
		res.getMethod().addAll(LABEL_METHODS);
		return res;
	}

	@Override
	public GJaxbApplyPredefinedLabelMethodResponse applyPredefinedLabelMethod(GJaxbApplyPredefinedLabelMethod parameters) throws Exception {
		if (!LABEL_METHODS.contains(parameters.getMethod())) {
			throw new Exception("Unknown label method: " + parameters.getMethod());
		}
		double mean = parameters.getSample().stream().mapToDouble(InterpretationEngineServer::sum).average().orElse(0);
		GJaxbApplyPredefinedLabelMethodResponse res = new GJaxbApplyPredefinedLabelMethodResponse();
		for (GJaxbSample s : parameters.getSample()) {
			double v = sum(s);
			String label = parameters.getMethod().equals("aboveMean") ? (v > mean ? "high" : "low") : (v > 0 ? "positive" : v < 0 ? "negative" : "zero");
			res.getSample().add(labelled(s, label));
		}
		return res;
	}

	private static double sum(GJaxbSample s) {
		return s.getFeature().stream().mapToDouble(GJaxbFeature::getValue).sum();
	}

	private static GJaxbSample labelled(GJaxbSample s, String label) {
		GJaxbSample res = new GJaxbSample();
		res.getFeature().addAll(s.getFeature());
		res.setLabel(label);
		return res;
	}
}
