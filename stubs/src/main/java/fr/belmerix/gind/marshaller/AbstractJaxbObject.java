package fr.belmerix.gind.marshaller;

import jakarta.xml.bind.annotation.XmlTransient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's base class of the generated data types: keeps user data that is never
 * marshalled.
 */
@XmlTransient
public abstract class AbstractJaxbObject {

	private transient Map<String, Object> userData = null;

	public Object getUserData(String key) {
		return userData == null ? null : userData.get(key);
	}

	public void setUserData(String key, Object value) {
		if (userData == null) {
			userData = new HashMap<>();
		}
		userData.put(key, value);
	}
}
