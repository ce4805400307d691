// Stand-in for the maker's JSON marshaller: only the members r-ioga calls, on EclipseLink MOXy with
// the root element included in the JSON.
package fr.belmerix.gind.marshaller;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import org.eclipse.persistence.jaxb.JAXBContextFactory;
import org.eclipse.persistence.jaxb.MarshallerProperties;
import org.eclipse.persistence.jaxb.UnmarshallerProperties;

public class JSONJAXBContext {

	private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

	private volatile JAXBContext context;

	private JSONJAXBContext() {
	}

	public static JSONJAXBContext getInstance() {
		return INSTANCE;
	}

	private JAXBContext context() throws Exception {
		if (context == null) {
			synchronized (this) {
				if (context == null) {
					context = JAXBContextFactory.createContext(DataPackages.objectFactories(), Map.of());
				}
			}
		}
		return context;
	}

	/** The object as JSON, {"rootName": {...}}, under its global element when it has no root element of its own. */
	public String marshallAnyElement(Object obj) throws Exception {
		Marshaller m = context().createMarshaller();
		m.setProperty(MarshallerProperties.MEDIA_TYPE, "application/json");
		m.setProperty(MarshallerProperties.JSON_INCLUDE_ROOT, true);
		StringWriter sw = new StringWriter();
		m.marshal(DataPackages.toElement(obj), sw);
		return sw.toString();
	}

	/** Reads {"anyName": {...}} as the given type. */
	public <T> T unmarshall(String json, Class<T> type) throws Exception {
		Unmarshaller u = context().createUnmarshaller();
		u.setProperty(UnmarshallerProperties.MEDIA_TYPE, "application/json");
		u.setProperty(UnmarshallerProperties.JSON_INCLUDE_ROOT, true);
		return u.unmarshal(new StreamSource(new StringReader(json)), type).getValue();
	}
}
