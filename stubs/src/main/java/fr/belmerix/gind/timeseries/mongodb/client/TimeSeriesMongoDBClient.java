// Stand-in for the maker's time-series store client: hands out the in-process store of an address.
package fr.belmerix.gind.timeseries.mongodb.client;

import fr.belmerix.gind.timeseries.Timeseries;

public class TimeSeriesMongoDBClient {

	public static Timeseries createTimeSeriesMongoDBClient(String address) throws Exception {
		throw new UnsupportedOperationException("time-series store stand-in: issue 'Time series'");
	}
}
