// Stand-in for the maker's time-series store: points kept in memory.
package fr.belmerix.gind.timeseries.mongodb.client;

import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.timeseries.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A point is identified by its series, its tags (in any order) and its time; writing a point
 * replaces the one so identified. A query or a deleteAll selects the points of its series (none
 * named: all series) that carry each of its tags, with a time within from and to (bounds included,
 * each optional). A query with no criteria answers every point, and writing the points back restores
 * them: that is the export and import of the store.
 */
public class TimeSeriesStore implements Timeseries {

	private final List<GJaxbPointTo> points = new ArrayList<>();

	private static Map<String, String> tags(List<GJaxbEntry> entries) {
		Map<String, String> res = new HashMap<>();
		entries.forEach(e -> res.put(e.getKey(), e.getValue()));
		return res;
	}

	private static boolean same(GJaxbPointTo a, GJaxbPointTo b) {
		return Objects.equals(a.getSeries(), b.getSeries()) && Objects.equals(a.getTime(), b.getTime()) && tags(a.getTag()).equals(tags(b.getTag()));
	}

	private static boolean selects(String series, List<GJaxbEntry> tags, Long from, Long to, GJaxbPointTo p) {
		return (series == null || series.equals(p.getSeries())) && tags(p.getTag()).entrySet().containsAll(tags(tags).entrySet())
				&& (from == null || (p.getTime() != null && p.getTime() >= from)) && (to == null || (p.getTime() != null && p.getTime() <= to));
	}

	@Override
	public synchronized void write(GJaxbWrite parameters) throws Exception {
		points.removeIf(x -> same(x, parameters.getPointTo()));
		points.add((GJaxbPointTo) GenericModelHelper.clone(parameters.getPointTo(), GJaxbPointTo.class));
	}

	@Override
	public synchronized void update(GJaxbUpdate parameters) throws Exception {
		GJaxbPointTo p = parameters.getPointTo();
		if (!points.removeIf(x -> same(x, p))) {
			throw new Exception("No point of series '" + p.getSeries() + "' at " + p.getTime() + " with these tags");
		}
		points.add((GJaxbPointTo) GenericModelHelper.clone(p, GJaxbPointTo.class));
	}

	@Override
	public synchronized GJaxbQueryResponse query(GJaxbQuery parameters) throws Exception {
		GJaxbQueryResponse res = new GJaxbQueryResponse();
		for (GJaxbPointTo p : points) {
			if (selects(parameters.getSeries(), parameters.getTag(), parameters.getFrom(), parameters.getTo(), p)) {
				res.getPointTo().add((GJaxbPointTo) GenericModelHelper.clone(p, GJaxbPointTo.class));
			}
		}
		res.getPointTo().sort((a, b) -> Long.compare(a.getTime() == null ? 0 : a.getTime(), b.getTime() == null ? 0 : b.getTime()));
		return res;
	}

	@Override
	public synchronized void delete(GJaxbDelete parameters) throws Exception {
		points.removeIf(x -> same(x, parameters.getPointTo()));
	}

	@Override
	public synchronized void deleteAll(GJaxbDeleteAll parameters) throws Exception {
		points.removeIf(p -> selects(parameters.getSeries(), parameters.getTag(), parameters.getFrom(), parameters.getTo(), p));
	}
}
