/*
 * Writes, queries, updates and deletes points of one series through the time-series endpoints as
 * one user. Each query's result is compared in a compact time=value form.
 */
package fr.belmerix.gind.rio.dw.resources;

import static fr.belmerix.gind.r.ioga.RunningApp.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** Time series (issue 12) through the running service, as dave. */
class TimeSeriesResourceTest {

	private static final String TS = "r-ioga/timeSeries/";

	/**
	 * One point at the given time, with the tag room=a and a single value under the key v.
	 */
	private static String point(long time, String v) {
		return "{\"series\":\"tsJob\",\"time\":" + time + ",\"tag\":[{\"key\":\"room\",\"value\":\"a\"}],\"value\":[{\"key\":\"v\",\"value\":\"" + v + "\"}]}";
	}

	/** The times and values of the points the query selects, e.g. "1000=a,2000=b". */
	private static String query(String json) throws Exception {
		JSONArray a = new JSONArray(call("dave", "POST", TS + "query", json));
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.length(); i++) {
			// Only the first entry of each point's value list is read, and points appear in the
			// order the service returns them.
			b.append(i > 0 ? "," : "").append(a.getJSONObject(i).getLong("time")).append('=').append(a.getJSONObject(i).getJSONArray("value").getJSONObject(0).getString("value"));
		}
		return b.toString();
	}

	@Test
	void pointsAreWrittenQueriedUpdatedAndDeleted() throws Exception {
		// The points are written out of time order, yet the queries below return them in ascending
		// time.
		for (long t : new long[] {3000, 1000, 2000}) {
			assertEquals("true", call("dave", "POST", TS + "write", point(t, "w" + t)));
		}
		// The range from 1500 to 3000 keeps 2000 and 3000 but not 1000, so the upper bound is
		// included.
		assertEquals("2000=w2000,3000=w3000", query("{\"series\":\"tsJob\",\"from\":1500,\"to\":3000}"));
		assertEquals("true", call("dave", "POST", TS + "update", point(2000, "22")));
		assertEquals("true", call("dave", "POST", TS + "delete", point(3000, "")));
		assertEquals("1000=w1000,2000=22", query("{\"series\":\"tsJob\"}"));
		assertEquals("true", call("dave", "POST", TS + "deleteAll", "{\"series\":\"tsJob\"}"));
		// When no point is left, query gives an empty string.
		assertEquals("", query("{\"series\":\"tsJob\"}"));
	}
}
