// Stand-in for the maker's XML marshaller: only the members r-ioga calls, on the Jakarta XML
// Binding reference runtime.
package fr.belmerix.gind.marshaller;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

import org.glassfish.jaxb.runtime.v2.JAXBContextFactory;
import org.w3c.dom.Document;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;

public class XMLJAXBContext {

	private static final XMLJAXBContext INSTANCE = new XMLJAXBContext();

	private volatile JAXBContext context;

	private XMLJAXBContext() {
	}

	public static XMLJAXBContext getInstance() {
		return INSTANCE;
	}

	private JAXBContext context() throws Exception {
		if (context == null) {
			synchronized (this) {
				if (context == null) {
					context = new JAXBContextFactory().createContext(DataPackages.objectFactories(), Map.of());
				}
			}
		}
		return context;
	}

	/** Marshals the object (under its global element when it has no root element of its own). */
	public Document marshallAnyElement(Object obj) throws Exception {
		Document doc = DOMUtil.getInstance().newDocument();
		Marshaller m = context().createMarshaller();
		m.marshal(DataPackages.toElement(obj), doc);
		return doc;
	}

	/** Reads the document as the given type, whatever the name of its root element. */
	public <T> T unmarshallDocument(Document doc, Class<T> type) throws Exception {
		return context().createUnmarshaller().unmarshal(doc, type).getValue();
	}

	public <T> T unmarshallDocument(URL url, Class<T> type) throws Exception {
		try (InputStream is = url.openStream()) {
			return unmarshallDocument(DOMUtil.getInstance().parse(is), type);
		}
	}
}
