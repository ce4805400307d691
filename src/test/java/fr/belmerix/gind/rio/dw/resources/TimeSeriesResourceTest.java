package fr.belmerix.gind.rio.dw.resources;

import static fr.belmerix.gind.r.ioga.RunningApp.call;
import static fr.belmerix.gind.r.ioga.RunningApp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** Time series (issue 12) through the running service, as dave; each test on its own series. */
class TimeSeriesResourceTest {

	private static final String TS = "r-ioga/timeSeries/";

	private static String point(String series, long time, String room, String v) {
		return "{\"series\":\"" + series + "\",\"time\":" + time + ",\"tag\":[{\"key\":\"room\",\"value\":\"" + room + "\"}],\"value\":[{\"key\":\"v\",\"value\":\"" + v + "\"}]}";
	}

	private static void write(String series, long... times) throws Exception {
		for (long t : times) {
			assertEquals("true", call("dave", "POST", TS + "write", point(series, t, "a", "w" + t)));
		}
	}

	/** The times and values of the points the query selects, e.g. "1000=w1000,2000=w2000". */
	private static String query(String json) throws Exception {
		JSONArray a = new JSONArray(call("dave", "POST", TS + "query", json));
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.length(); i++) {
			b.append(i > 0 ? "," : "").append(a.getJSONObject(i).getLong("time")).append('=').append(a.getJSONObject(i).getJSONArray("value").getJSONObject(0).getString("value"));
		}
		return b.toString();
	}

	@Test
	void writtenPointsAreQueriedByTimeRangeBoundsIncluded() throws Exception {
		write("tsWrite", 3000, 1000, 2000);
		assertEquals("2000=w2000,3000=w3000", query("{\"series\":\"tsWrite\",\"from\":1500,\"to\":3000}"));
		assertEquals("1000=w1000,2000=w2000,3000=w3000", query("{\"series\":\"tsWrite\"}"));
	}

	@Test
	void querySelectsByTagsAndAnswersNothingForAnUnknownSeries() throws Exception {
		write("tsQuery", 1000);
		call("dave", "POST", TS + "write", point("tsQuery", 1000, "b", "other"));
		assertEquals("1000=other", query("{\"series\":\"tsQuery\",\"tag\":[{\"key\":\"room\",\"value\":\"b\"}]}"));
		assertEquals("[]", call("dave", "POST", TS + "query", "{\"series\":\"tsUnknown\"}"));
	}

	@Test
	void updateReplacesThePointOfSameSeriesTagsAndTimeAndFailsWhenThereIsNone() throws Exception {
		write("tsUpdate", 1000, 2000);
		assertEquals("true", call("dave", "POST", TS + "update", point("tsUpdate", 2000, "a", "22")));
		assertEquals("1000=w1000,2000=22", query("{\"series\":\"tsUpdate\"}"));
		assertEquals(500, send("dave", "POST", TS + "update", "application/json", point("tsUpdate", 2000, "b", "x")).statusCode());
	}

	@Test
	void deleteRemovesOnlyThatPoint() throws Exception {
		write("tsDelete", 1000, 2000);
		assertEquals("true", call("dave", "POST", TS + "delete", point("tsDelete", 2000, "a", "")));
		assertEquals("1000=w1000", query("{\"series\":\"tsDelete\"}"));
	}

	@Test
	void deleteAllRemovesTheSelectedPointsOnly() throws Exception {
		write("tsDeleteAll", 1000, 2000);
		write("tsKept", 1000);
		assertEquals("true", call("dave", "POST", TS + "deleteAll", "{\"series\":\"tsDeleteAll\"}"));
		assertEquals("", query("{\"series\":\"tsDeleteAll\"}"));
		assertEquals("1000=w1000", query("{\"series\":\"tsKept\"}"));
	}
}
