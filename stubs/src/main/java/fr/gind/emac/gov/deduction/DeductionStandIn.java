// Stand-in for the maker's deduction service, one per address: runs the strategy of a process
// generator found through ServiceLoader over the models of the governance server whose address is
// this one with /GovDeduction replaced by /gov; each deduced process comes back as one report.
package fr.gind.emac.gov.deduction;

import fr.belmerix.gind.gov.deduction.DeduceFault;
import fr.belmerix.gind.gov.deduction.GJaxbDeduce;
import fr.belmerix.gind.gov.deduction.GJaxbDeduceResponse;
import fr.belmerix.gind.gov.server.GovServer;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.workflow.generator.AbstractProcessGenerator;
import fr.belmerix.gind.workflow.report.GJaxbEntry;
import fr.belmerix.gind.workflow.report.GJaxbReport;
import fr.belmerix.gind.workflow.report.GJaxbReports;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class DeductionStandIn implements Deduction {

	private static final Map<String, DeductionStandIn> SERVERS = new ConcurrentHashMap<>();

	private final String governance;

	private DeductionStandIn(String address) {
		this.governance = address.replace("/GovDeduction", "/gov");
	}

	public static DeductionStandIn get(String address) {
		return SERVERS.computeIfAbsent(address, DeductionStandIn::new);
	}

	/** The generator is the one whose strategy has the class or the name of the request's instance. */
	@Override
	public GJaxbDeduceResponse deduce(GJaxbDeduce parameters) throws Exception {
		AbstractProcessGenerator generator = null;
		for (AbstractProcessGenerator g : ServiceLoader.load(AbstractProcessGenerator.class)) {
			if (g.getDeductionStrategy() != null && (g.getDeductionStrategy().getClass().getName().equals(parameters.getProcessGeneratorInstance().getClazz()) || Objects.equals(g.getDeductionStrategy().getName(), parameters.getProcessGeneratorInstance().getName()))) {
				generator = g;
			}
		}
		if (generator == null) {
			throw new DeduceFault("No deduction strategy named " + parameters.getProcessGeneratorInstance().getName());
		}
		Map<String, String> data = new HashMap<>();
		for (GJaxbEntry entry : parameters.getData().getEntry()) {
			data.put(entry.getKey(), entry.getValue());
		}
		GJaxbDeduceResponse res = new GJaxbDeduceResponse();
		res.setReports(new GJaxbReports());
		for (GJaxbGenericModel process : generator.generate(GovServer.createClient(new Configuration(Map.of("governance", governance))), parameters.getCurrentCollaborationName(), parameters.getCurrentKnowledgeSpaceName(), data)) {
			GJaxbReport report = new GJaxbReport();
			report.setName(process.getName());
			report.setResult(new GJaxbReport.Result());
			report.getResult().setGenericModel(process);
			res.getReports().getReport().add(report);
		}
		return res;
	}
}
