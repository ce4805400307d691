/*
 * Builds simulated position and zone-membership event streams, as org.json arrays, for a device
 * identified by its eui moving along a polyline. buildDataSensorFromPath walks consecutive point
 * pairs and asks a DistanceTimeMatrix for each leg's distance and travel time. It advances a clock
 * that starts at the current time, emits one position event per leg, and adds zone update events
 * stamped at the leg's midpoint for every zone polygon from extractAreas that the leg crosses.
 * Each stream opens with a zone-0 entry event and closes with a zone-0 exit event.
 * buildDataSensorFromPaths repeats this for every virtual_path node and keys the results by
 * resource name. Event ids come from a static counter shared by all instances, suffixed with a
 * random UUID.
 */
package fr.belmerix.gind.r.ioga.resources.domains.healthcare;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;

import fr.belmerix.gind.commons.gis.DistanceTimeMatrix;
import fr.belmerix.gind.commons.gis.GlobalDistanceTimeMatrices;
import fr.belmerix.gind.distancetimeMatrix.data.GJaxbLocalization;
import fr.belmerix.gind.distancetimeMatrix.data.GJaxbPair;
import fr.belmerix.gind.distancetimeMatrix.data.GJaxbPoint;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode.GeoLocalisation.Polyline.Point;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapleLogGenerator {

    /**
     * The templates use single-quoted JSON, which org.json's parser accepts; each use parses a new
     * JSONObject, so the constants themselves are never modified and their placeholder dates and
     * ids are always overwritten.
     */
    private static final String templateString =
                                               " {    'event_id': 1,    'topic': 'measurement.update.position',    'attributes': {      'x': 0.0,      'y': 0.0,      'z': 1,      'alt': 0.0,      'lat': 0.0,      'lon': 0.0,      'distance': 0.0    },    'date_time': '2017/06/06,17:14:22',    'eui': ''  }";
    // construction : event_id, eui , date_time
    private static final String zonIn0 =
                                       "{      'event_id': 0,      'topic': 'measurement.update.zone',      'attributes': {        'in_zone': true,        'zone': 0      },      'date_time': '2017/06/06,17:14:21',      'eui': ''    }";
    // construction : event_id, eui , date_time
    private static String zonOut0 =
                                  "{      'event_id': 0,      'topic': 'measurement.update.zone',      'attributes': {        'in_zone': false,        'zone': 0      },      'date_time': '2017/06/06,17:14:21',      'eui': ''    }";
    private static final String templateUpdateZone =
                                                   "{      'event_id': 1,      'topic': 'measurement.update.zone',      'attributes': {        'in_zone': true,        'zone': 0      },      'date_time': '2017/06/06,17:14:21',      'eui': ''    }";

    /**
     * SimpleDateFormat keeps mutable parsing state, so each thread gets its own instance; this
     * matters because buildDataSensorFromPaths calls into this code from a parallel stream.
     */
    private static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss"));

    /**
     * Splits time, in seconds, into it's component hours, minutes, seconds and
     * milliseconds. The component parts can then be easily stored into a date
     * using Calendar.add().
     * 
     * @param time
     *            in seconds
     * @return integer array containg hours, minutes, seconds, milliseconds
     */
    private static int[] splitToComponentTimes(double time) {
        // Example: 3725.25 s gives longVal 3725 and 250 ms, then 1 hour, remainder 125, 2 minutes
        // and 5 seconds, so the result is {1, 2, 5, 250}. Only the fractional part becomes
        // milliseconds.
        long longVal = (long) time;
        int milliSec = (int) ((time - longVal) * 1000.0);
        int hours = (int) longVal / 3600;
        int remainder = (int) longVal - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;
        int[] ints = { hours, mins, secs, milliSec };
        return ints;
    }

    /**
     * Static, so numbering continues across calls and instances; each position and zone-update
     * event takes the next value.
     */
    private static int eventId = 1;

    public Map<String, String> buildDataSensorFromPaths(GJaxbGenericModel pathsModel, GJaxbGenericModel resourcesModel,
            String collaborationName, String knowledgeSpaceName) {

        // Only nodes whose role list contains "virtual_path" are turned into event streams; every
        // other node in the model is skipped.
        Map<String, String> res = pathsModel.getNode().parallelStream().filter(n -> n.getRole().contains("virtual_path")).map(node -> {
            try {
                String eui = GenericModelHelper.findProperty("eui", node.getProperty()).getValue();
                // A fallback key used when no resource shares the path's eui, or when the match
                // has no name property.
                String resourceName = "unknown_" + new Random().nextInt() + "_" + System.currentTimeMillis();
                // A resource without an eui property is compared as the empty string, so it only
                // matches a path whose eui is also empty.
                Optional<GJaxbNode> resource = resourcesModel.getNode().parallelStream().filter(rr -> {
                    String reuiValue = "";
                    GJaxbProperty reui = GenericModelHelper.findProperty("eui", rr.getProperty());
                    if (reui != null) {
                        reuiValue = reui.getValue();
                    }
                    return eui.equals(reuiValue);
                }).findAny();
                if (resource.isPresent()) {
                    GJaxbProperty resP = GenericModelHelper.findProperty("name", resource.get().getProperty());
                    if (resP != null) {
                        resourceName = resP.getValue();
                    }
                }
                GJaxbNode.GeoLocalisation.Polyline poly = node.getGeoLocalisation().getPolyline();
                List<Coordinate> coordinates = new ArrayList<>();
                poly.getPoint().forEach(point -> {
                    Coordinate coord = new Coordinate(point.getLongitude(), point.getLatitude());
                    coordinates.add(coord);
                });
                // The LineString is only printed to standard output; the returned events come from
                // buildDataSensorFromPath.
                LineString line = new GeometryFactory()
                        .createLineString(coordinates.toArray(new Coordinate[poly.getPoint().size()]));

                System.out.println("Path to string\n" + line.toString());
                // The map value is the event array rendered as JSON text indented by two spaces.
                return new AbstractMap.SimpleEntry<>(resourceName,
                        buildDataSensorFromPath(node, resourcesModel, collaborationName, knowledgeSpaceName, eui).toString(2));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        return res;
    }

    public Map<Geometry, GJaxbNode> extractAreas(GJaxbGenericModel resourcesModel) {
        return resourcesModel.getNode().parallelStream().filter((GJaxbNode node) -> {
            try {
                // A node whose role lookup throws is treated as not being a zone instead of
                // failing the whole stream.
                return node.getRole().contains("zone");
            } catch (Exception e) {
                return false;
            }
        }).map(n -> {
            List<Coordinate> coordinates = new ArrayList<>();
            for (GJaxbNode.GeoLocalisation.Area.Point p : n.getGeoLocalisation().getArea().getPoint()) {
                Coordinate c = new Coordinate(p.getLongitude(), p.getLatitude());
                coordinates.add(c);
            }
            // JTS requires a closed linear ring, so the first coordinate is repeated at the end;
            // an area with no points makes get(0) throw.
            coordinates.add(new Coordinate(coordinates.get(0)));
            Polygon polygon = new GeometryFactory().createPolygon(coordinates.toArray(new Coordinate[coordinates.size()]));
            return new AbstractMap.SimpleEntry<>(polygon, n);
        }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
    }

    public JSONArray findUpdateZones(GJaxbGenericModel resourcesModel, GJaxbNode.GeoLocalisation.Polyline.Point dep,
            GJaxbNode.GeoLocalisation.Polyline.Point dest, String formatDate, String eui) {
        JSONArray res = new JSONArray();

        Map<Geometry, GJaxbNode> geometries = extractAreas(resourcesModel);
        Coordinate[] coordLine = new Coordinate[2];
        coordLine[0] = new Coordinate(dep.getLongitude(), dep.getLatitude());
        coordLine[1] = new Coordinate(dest.getLongitude(), dest.getLatitude());
        LineString line = new GeometryFactory().createLineString(coordLine);
        for (Map.Entry<Geometry, GJaxbNode> geom : geometries.entrySet()) {
            // JTS crosses is true only when the segment lies partly inside and partly outside the
            // polygon, so a leg wholly inside or wholly outside a zone produces no event.
            if (line.crosses(geom.getKey())) {
                // Test if the dest point is inside
                boolean isIn = false;
                // The end point decides direction: inside the zone means an entry (in_zone true),
                // otherwise an exit.
                if (geom.getKey().contains(line.getEndPoint())) {
                    isIn = true;
                }
                JSONObject updateZone = new JSONObject(templateUpdateZone);
                updateZone.put("event_id", eventId++ + "_" + UUID.randomUUID());
                updateZone.getJSONObject("attributes")
                        .put("zone", Float.valueOf(GenericModelHelper.findProperty("ref", geom.getValue().getProperty()).getValue()));
                updateZone.getJSONObject("attributes").put("in_zone", isIn);
                updateZone.put("date_time", formatDate);
                updateZone.put("eui", eui);
                res.put(updateZone);
            }
        }
        return res;
    }

    public JSONArray buildDataSensorFromPath(GJaxbNode pathNode, GJaxbGenericModel resourcesModel, String collaborationName,
            String knowledgeSpaceName, String eui) throws Exception {
        DistanceTimeMatrix matrix = GlobalDistanceTimeMatrices.get(collaborationName, knowledgeSpaceName);
        // vMoy is set to 2.0 on the matrix before any findJourney call in the loop below.
        matrix.setvMoy(2.0);
        assert pathNode.getGeoLocalisation() != null && pathNode.getGeoLocalisation().getPolyline() != null
                && pathNode.getGeoLocalisation().getPolyline().getPoint().size() > 0;
        // The loop calls next() once before the first check, so the polyline needs at least two
        // points; with only one, points.next() throws NoSuchElementException.
        Iterator<Point> points = pathNode.getGeoLocalisation().getPolyline().getPoint().iterator();
        Point depPoint = points.next();
        Point desPoint = null;
        JSONArray array = new JSONArray();
        Date date = new Date();
        double delay = 0;
        Calendar c = Calendar.getInstance();
        Calendar midTime = Calendar.getInstance();
        JSONObject zonIn0JSON = new JSONObject(zonIn0);
        zonIn0JSON.put("eui", eui);
        zonIn0JSON.put("event_id", "0_" + UUID.randomUUID());
        // The opening zone-0 entry event uses id prefix "0_", does not consume the counter and is
        // stamped with the start time.
        zonIn0JSON.put("date_time", sdf.get().format(date));
        array.put(zonIn0JSON);
        do {
            JSONObject template = new JSONObject(templateString);
            template.put("event_id", eventId++ + "_" + UUID.randomUUID());
            template.getJSONObject("attributes").put("lat", depPoint.getLatitude());
            template.getJSONObject("attributes").put("lon", depPoint.getLongitude());
            template.put("eui", eui);
            desPoint = points.next();
            GJaxbLocalization departure = createPoint(depPoint);
            GJaxbLocalization destination = createPoint(desPoint);
            // A position event records the departure point and the time the device leaves it, not
            // the arrival time.
            template.put("date_time", sdf.get().format(date));
            final GJaxbPair journey = matrix.findJourney(departure, destination);
            delay = journey.getTime();

            c.setTime(date);
            int[] componentsTime = splitToComponentTimes(delay);
            c.add(Calendar.HOUR, componentsTime[0]);
            c.add(Calendar.MINUTE, componentsTime[1]);
            c.add(Calendar.SECOND, componentsTime[2]);
            c.add(Calendar.MILLISECOND, componentsTime[3]);
            System.out.println("journey " + sdf.get().format(c.getTime()));
            // Half the leg duration in whole seconds, with long division truncating; a 125.5 s leg
            // ends 125500 ms later, and 125500 / 2 / 1000 gives 62 s.
            long diff = ((c.getTime().getTime() - date.getTime()) / 2 / 1000);
            System.out.println("diff " + diff);
            // midTime is reset to the leg start before the half-duration is added, so zone events
            // fall mid-leg; it must be set before date moves on to the leg's end.
            midTime.setTime(date);
            int[] componentsMidTime = splitToComponentTimes(diff);
            midTime.add(Calendar.HOUR, componentsMidTime[0]);
            midTime.add(Calendar.MINUTE, componentsMidTime[1]);
            midTime.add(Calendar.SECOND, componentsMidTime[2]);
            midTime.add(Calendar.MILLISECOND, componentsMidTime[3]);
            // The clock advances to the arrival time, which becomes the departure time of the next
            // leg.
            date = c.getTime();
            template.getJSONObject("attributes").put("distance", journey.getDistance());
            template.put("eui", eui);
            array.put(template);

            // update zone
            JSONArray updateZones = findUpdateZones(resourcesModel, depPoint, desPoint, sdf.get().format(midTime.getTime()), eui);
            for (int a = 0; a < updateZones.length(); a++) {
                array.put(updateZones.getJSONObject(a));
            }
            // The arrival point is cloned so that the next leg's departure point is a separate
            // object from the polyline point.
            depPoint = (Point) desPoint.clone();
        } while (points.hasNext());
        JSONObject zonOut0JSON = new JSONObject(zonOut0);
        // The closing exit event reuses the current counter value without incrementing it and is
        // stamped with the final arrival time.
        zonOut0JSON.put("event_id", eventId + "_" + UUID.randomUUID());
        zonOut0JSON.put("date_time", sdf.get().format(date));
        zonOut0JSON.put("eui", eui);
        array.put(zonOut0JSON);
        return array;
    }

    /**
     * Copies only latitude and longitude into the localization type that
     * DistanceTimeMatrix.findJourney expects.
     */
    private GJaxbLocalization createPoint(Point thePoint) {
        GJaxbLocalization res = new GJaxbLocalization();
        GJaxbPoint point = new GJaxbPoint();
        point.setLatitude(thePoint.getLatitude());
        point.setLongitude(thePoint.getLongitude());
        res.setPoint(point);
        return res;
    }
}
