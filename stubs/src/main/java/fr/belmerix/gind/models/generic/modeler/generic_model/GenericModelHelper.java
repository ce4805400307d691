// Stand-in for the maker's generic model helper: only the members r-ioga calls.
package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenericModelHelper {

	/** The property of that name; when there is none, a detached one with a null value. */
	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
		return findProperty(name, properties, false);
	}

	/** As above; with create, the missing property is added to the list. */
	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties, boolean create) {
		for (GJaxbProperty p : properties) {
			if (name.equals(p.getName())) {
				return p;
			}
		}
		GJaxbProperty p = createProperty(name, null);
		if (create) {
			properties.add(p);
		}
		return p;
	}

	public static GJaxbProperty createProperty(String name, String value) {
		GJaxbProperty p = new GJaxbProperty();
		p.setName(name);
		p.setValue(value);
		return p;
	}

	public static String getName(GJaxbNode node) {
		return findProperty("name", node.getProperty()).getValue();
	}

	/** Each entry of the array is an object {"name": ..., "value": ...}. */
	public static List<GJaxbProperty> convertJSONArrayToPropertyList(JSONArray array) {
		List<GJaxbProperty> res = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			res.add(createProperty(o.getString("name"), o.isNull("value") ? null : o.get("value").toString()));
		}
		return res;
	}

	/** A deep copy, through XML. */
	public static Object clone(Object obj, Class<?> clazz) throws Exception {
		return XMLJAXBContext.getInstance().unmarshallDocument(XMLJAXBContext.getInstance().marshallAnyElement(obj), clazz);
	}

	public static boolean contains(GJaxbNode node, List<GJaxbNode> nodes) {
		return nodes.stream().anyMatch(n -> n.getId() != null && n.getId().equals(node.getId()));
	}

	public static boolean contains(GJaxbEdge edge, List<GJaxbEdge> edges) {
		return edges.stream().anyMatch(e -> e.getId() != null && e.getId().equals(edge.getId()));
	}
}
