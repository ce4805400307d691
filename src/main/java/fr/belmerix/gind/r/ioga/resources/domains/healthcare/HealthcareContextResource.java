/*
 * Serves GET requests under /{app}/domains/healthcare/context and returns simulated sensor events
 * for one beneficiary's virtual path, scoped to the caller's current collaboration and knowledge
 * space. The handler first finds the virtual_path node for qNodeId in the "context" model and
 * reads its beneficiary property. It then finds the location_tag fixed onto that beneficiary in
 * the "resources" model and loads every zone. MapleLogGenerator turns the path, zones and tag eui
 * into events. The JSON reply holds the tag name, the beneficiary name and the events; it is null
 * when any lookup comes back empty.
 */
package fr.belmerix.gind.r.ioga.resources.domains.healthcare;

import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.resources.gov.CoreResource;
import fr.belmerix.gind.generic.application.resources.gov.ModelsResource;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.ObjectFactory;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("/{app}/domains/healthcare/context")
@Api(value = "/domains/healthcare/context")
@Produces(MediaType.APPLICATION_JSON)
public class HealthcareContextResource {

    private Configuration conf = null;
    private ModelsResource models = null;
    private CoreResource core = null;

    static {
        try {
            JSONJAXBContext.getInstance().addOtherObjectFactory(ObjectFactory.class);
        } catch (SOAException e) {
            throw new RuntimeException(e);
        }
    }

    public HealthcareContextResource(Configuration configuration, CoreResource core, ModelsResource models) throws Exception {
        this.conf = configuration;
        this.core = core;
        this.models = models;
    }

    // Escapes a value embedded in a single-quoted Cypher string literal
    private static String escapeCypher(String value) {
        // A null value passes through unchanged, and string concatenation then writes the text
        // "null" into the query.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added in front of
        // quotes are not doubled again; a'b\ becomes a\'b\\.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @GET
    @Path("/generateEvents/{nodeId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public String generateEvents(@Auth DWUser user, @PathParam("nodeId") String nodeId, @QueryParam("qNodeId") String qNodeId)
                                                                                                                                    throws Exception {
        String resp = null;
        try {
            String collaborationName = user.getCurrentCollaborationName();
            String knowledgeSpaceName = user.getCurrentKnowledgeSpaceName();

            // Node ids are stored as id + "_c__" + collaboration + "_k__" + knowledge space, so
            // the same composite key is rebuilt here to pick the node in the caller's scope.
            GJaxbGenericModel responseVP = models.query(user, "Match (n:virtual_path { modelNodeId : '" + escapeCypher(qNodeId) + "_c__" + escapeCypher(collaborationName) + "_k__"
                                                                      + escapeCypher(knowledgeSpaceName) + "'}) return n;",
                    "context");
            if (responseVP != null) {
                // Only the first returned node is used; an empty node list makes get(0) throw,
                // which ends up as a 500 through the catch below.
                GJaxbNode virtualPath = (GJaxbNode) responseVP.getNode().get(0);

                GJaxbProperty beneProp = GenericModelHelper.findProperty("beneficiary", virtualPath.getProperty());
                if (beneProp != null && beneProp.getValue() != null && !beneProp.getValue().trim().isEmpty()) {
                    // The property text must parse as a JSON array whose first element is itself
                    // an array of properties; that inner array is what gets converted.
                    JSONArray beneJson = new JSONArray(beneProp.getValue()).getJSONArray(0);

                    List<GJaxbProperty> propsBene = GenericModelHelper.convertJSONArrayToPropertyList(beneJson);
                    // The beneficiary's "id" property must exist, since its value is read without
                    // a null check.
                    String beneficiaryId = GenericModelHelper.findProperty("id", propsBene).getValue();
                    GJaxbGenericModel responseLT = models.query(user,
                            "Match (lt:location_tag)-[:`{http://fr.belmerix.gind/core-model}Fixed Onto`]->(b:beneficiary { modelNodeId : '" + escapeCypher(beneficiaryId) + "_c__"
                                                                              + escapeCypher(collaborationName) + "_k__" + escapeCypher(knowledgeSpaceName) + "'}) return lt;",
                            "resources");
                    // When no location tag is fixed onto the beneficiary, resp stays null and the
                    // method returns null.
                    if (responseLT != null) {
                        GJaxbNode locationTag = (GJaxbNode) responseLT.getNode().get(0);
                        String eui = GenericModelHelper.findProperty("eui", locationTag.getProperty()).getValue();

                        // Every zone node is fetched unfiltered and passed on as the resources
                        // model, from which the generator extracts zone polygons.
                        GJaxbGenericModel zoneModel = models.query(user, "Match (z:zone) return z;", "resources");
                        MapleLogGenerator mlg = new MapleLogGenerator();
                        // All generated events carry the location tag's eui, not any eui stored on
                        // the path itself.
                        JSONArray events = mlg.buildDataSensorFromPath(virtualPath, zoneModel, user.getCurrentCollaborationName(),
                                user.getCurrentKnowledgeSpaceName(), eui);

                        JSONObject responseJson = new JSONObject();
                        responseJson.put("locationTagName", GenericModelHelper.getName(locationTag));
                        responseJson.put("beneficiaryName", GenericModelHelper.findProperty("name", propsBene).getValue());
                        responseJson.put("events", events);

                        resp = responseJson.toString();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including parse errors and missing properties, is printed and rethrown
            // as an HTTP 500 that names the current method.
            e.printStackTrace();
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
        return resp;
    }

}
