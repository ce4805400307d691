/*
 * REST endpoints wrap a single point or a query into a time-series request and forward it to one
 * shared, lazily created client. Each endpoint gets that client through getTimeseriesClient, which
 * builds it on first use from the "timeseries" property. Failures are printed and passed to
 * GindWebApplicationException.manageError, and what an endpoint returns after that differs per
 * endpoint.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.timeseries.GJaxbDelete;
import fr.belmerix.gind.timeseries.GJaxbDeleteAll;
import fr.belmerix.gind.timeseries.GJaxbPointTo;
import fr.belmerix.gind.timeseries.GJaxbQuery;
import fr.belmerix.gind.timeseries.GJaxbQueryResponse;
import fr.belmerix.gind.timeseries.GJaxbUpdate;
import fr.belmerix.gind.timeseries.GJaxbWrite;
import fr.belmerix.gind.timeseries.Timeseries;
import fr.belmerix.gind.timeseries.mongodb.client.TimeSeriesMongoDBClient;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/{app}/r-ioga/timeSeries")
@Consumes("application/json")
@Produces("application/json")
public class TimeSeriesResource {

	private static Logger LOG = LoggerFactory.getLogger(TimeSeriesResource.class.getName());

	private Configuration conf = null;

	private Timeseries timeseriesClient = null;

	public TimeSeriesResource(Configuration conf) throws Exception {
		this.conf = conf;
	}

	/**
	 * Synchronized so that concurrent first requests build only one client; later calls return the
	 * cached one. A missing "timeseries" property throws on toString, and because the field stays
	 * null, every call retries.
	 */
	public synchronized Timeseries getTimeseriesClient()
			throws
			Exception {

		if (this.timeseriesClient == null) {
			this.timeseriesClient = TimeSeriesMongoDBClient.createTimeSeriesMongoDBClient(conf.getProperties().get("timeseries").toString());
		}
		return this.timeseriesClient;
	}

	@POST
	@Path("/write")
	public boolean write(@Auth DWUser user, GJaxbPointTo pointTo) throws Exception {
		try {
			LOG.debug("point: " + pointTo);
			GJaxbWrite wreq = new GJaxbWrite();
			wreq.setPointTo(pointTo);
			getTimeseriesClient().write(wreq);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
			return false;
		}
		return true;
	}

	@POST
	@Path("/update")
	public boolean update(@Auth DWUser user, GJaxbPointTo pointTo) throws Exception {
		try {
			LOG.debug("point: " + pointTo);
			GJaxbUpdate ureq = new GJaxbUpdate();
			ureq.setPointTo(pointTo);
			getTimeseriesClient().update(ureq);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
			return false;
		}
		return true;
	}

	@POST
	@Path("/query")
	public List<GJaxbPointTo> query(@Auth DWUser user, GJaxbQuery query) throws Exception {
		// Starts as an empty response so that the final getPointTo has an object to read if
		// manageError returns.
		GJaxbQueryResponse res = new GJaxbQueryResponse();
		try {
			LOG.debug("query: " + query);

			res = getTimeseriesClient().query(query);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return res.getPointTo();
	}

	@POST
	@Path("/delete")
	public boolean delete(@Auth DWUser user, GJaxbPointTo pointTo) throws Exception {
		try {
			LOG.debug("pointTo: " + pointTo);
			GJaxbDelete dreq = new GJaxbDelete();
			dreq.setPointTo(pointTo);
			getTimeseriesClient().delete(dreq);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return true;
	}

	@POST
	@Path("/deleteAll")
	public boolean deleteAll(@Auth DWUser user, GJaxbDeleteAll request) throws Exception {
		try {
			// The request is passed on unchanged and, unlike the other endpoints, is not logged.
			getTimeseriesClient().deleteAll(request);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return true;
	}

}
