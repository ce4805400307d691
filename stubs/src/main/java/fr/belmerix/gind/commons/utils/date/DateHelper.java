// Stand-in for the maker's date helper: only the member r-ioga calls.
package fr.belmerix.gind.commons.utils.date;

public class DateHelper {

	private DateHelper() {
	}

	/** Formats a duration as hh:mm:ss; the hours are not wrapped at 24. */
	public static String convertMsToHHMMSS(long ms) {
		long seconds = ms / 1000;
		return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}
}
