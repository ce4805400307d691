// Stand-in for the maker's time-series store client: hands out the in-process store of an address.
package fr.belmerix.gind.timeseries.mongodb.client;

import fr.belmerix.gind.timeseries.Timeseries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeSeriesMongoDBClient {

	private static final Map<String, Timeseries> SERVERS = new ConcurrentHashMap<>();

	public static Timeseries createTimeSeriesMongoDBClient(String address) throws Exception {
		return SERVERS.computeIfAbsent(address, a -> new TimeSeriesStore());
	}
}
