// Stand-in for the maker's marshaller registry: the generated data packages that XMLJAXBContext and
// JSONJAXBContext bind, and the lookup of the global element declared for a type.
package fr.belmerix.gind.marshaller;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRootElement;

final class DataPackages {

	static final String[] PACKAGES = {
			"fr.belmerix.gind.campaign.manager.client.data",
			"fr.belmerix.gind.campaign.manager.data.model",
			"fr.belmerix.gind.dataset",
			"fr.belmerix.gind.distancetimeMatrix.data",
			"fr.belmerix.gind.event.event_broker.data",
			"fr.belmerix.gind.eventcommonsdata",
			"fr.belmerix.gind.eventtype",
			"fr.belmerix.gind.gov.deduction",
			"fr.belmerix.gind.gov.meta_models_gov",
			"fr.belmerix.gind.gov.models_gov",
			"fr.belmerix.gind.gov.system_gov",
			"fr.belmerix.gind.indicators",
			"fr.belmerix.gind.model.interpretation.config",
			"fr.belmerix.gind.modeler.genericmodel",
			"fr.belmerix.gind.modeler.metamodel",
			"fr.belmerix.gind.models.process.simulation.results",
			"fr.belmerix.gind.process.instance",
			"fr.belmerix.gind.processgeneratorinstance",
			"fr.belmerix.gind.processmonitoring.data",
			"fr.belmerix.gind.sharedOptions",
			"fr.belmerix.gind.timeseries",
			"fr.belmerix.gind.usecase",
			"fr.belmerix.gind.we.command",
			"fr.belmerix.gind.we.deployer",
			"fr.belmerix.gind.websocket.command.data",
			"fr.belmerix.gind.workflow.report",
			"fr.gind.emac.defaultprocess.data",
			"fr.gind.emac.event.event_producer_agent.data",
			"fr.gind.emac.game_master.data",
			"gind.org.oasis_open.docs.wsn.b_2" };

	private DataPackages() {
	}

	/** The ObjectFactory class of every package. */
	static Class<?>[] objectFactories() throws ClassNotFoundException {
		Class<?>[] res = new Class<?>[PACKAGES.length];
		for (int i = 0; i < PACKAGES.length; i++) {
			res[i] = Class.forName(PACKAGES[i] + ".ObjectFactory", true, DataPackages.class.getClassLoader());
		}
		return res;
	}

	/**
	 * The object itself when it is a JAXBElement or its class has @XmlRootElement; otherwise the
	 * JAXBElement created by the @XmlElementDecl method of its package's ObjectFactory that takes
	 * its class (global declarations first, then by method name).
	 */
	static Object toElement(Object obj) throws Exception {
		if (obj instanceof JAXBElement || obj.getClass().isAnnotationPresent(XmlRootElement.class)) {
			return obj;
		}
		Class<?> factory;
		try {
			factory = Class.forName(obj.getClass().getPackageName() + ".ObjectFactory", true, obj.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			return obj;
		}
		Method decl = Arrays.stream(factory.getMethods())
				.filter(m -> m.isAnnotationPresent(XmlElementDecl.class) && m.getParameterCount() == 1 && m.getParameterTypes()[0] == obj.getClass())
				.min(Comparator.comparing((Method m) -> m.getAnnotation(XmlElementDecl.class).scope() != XmlElementDecl.GLOBAL.class).thenComparing(Method::getName))
				.orElse(null);
		if (decl == null) {
			return obj;
		}
		return decl.invoke(factory.getDeclaredConstructor().newInstance(), obj);
	}
}
