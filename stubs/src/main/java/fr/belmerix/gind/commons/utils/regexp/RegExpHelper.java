// Stand-in for the maker's regular-expression helper: only the member r-ioga calls.
package fr.belmerix.gind.commons.utils.regexp;

public class RegExpHelper {

	private RegExpHelper() {
	}

	/** Replaces every character other than an ASCII letter, a digit or '_' by '_'. */
	public static String toRegexFriendlyName(String name) {
		if (name == null) {
			return null;
		}
		return name.replaceAll("[^A-Za-z0-9_]", "_");
	}
}
