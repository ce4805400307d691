/*
 * Builds a use-case archive in memory and has the service download it from a temporary file and
 * load it as a project, once for all tests. The tests then check that project in the listing, the
 * graph and the rules, and check its export archive, its re-import and its Excel round trip.
 * definition and qid hold the state set up once, and P and graph come from ProjectResourceTest.
 * The Excel test renames o1 in this shared project, but the other tests do not read that name.
 * Binary answers come through bytes, which sends its own request; everything else goes through
 * RunningApp.
 */
package fr.belmerix.gind.rio.dw.resources;

import static fr.belmerix.gind.r.ioga.RunningApp.call;
import static fr.belmerix.gind.r.ioga.RunningApp.upload;
import static fr.belmerix.gind.rio.dw.resources.ProjectResourceTest.P;
import static fr.belmerix.gind.rio.dw.resources.ProjectResourceTest.graph;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.r.ioga.RunningApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Use cases, project export and import, Excel (issue 5) through the running service, as bob. */
class UsecaseProjectTest {

	/**
	 * Opening tag of a generic model document that binds the prefix c used by the node and edge
	 * types; each entry appends its body and the closing tag.
	 */
	static final String GM = "<genericModel xmlns=\"http://www.gind.belmerix.fr/modeler/genericmodel\" xmlns:c=\"http://fr.belmerix.gind/collaborative-model\">";
	/**
	 * The answer of downloadRemoteUsecase, posted back unchanged to load the project.
	 */
	static String definition;
	/**
	 * Id of the loaded project, shared by all tests.
	 */
	static String qid;

	/**
	 * The arguments alternate entry name and content, and contents are written as UTF-8; an odd
	 * count fails on the last name.
	 */
	static byte[] zip(String... namesAndContents) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(out)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zos.putNextEntry(new ZipEntry(namesAndContents[i]));
				zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// out is read only after the stream has closed, because closing writes the end of the
		// archive; reading it inside the try would give an incomplete zip.
		return out.toByteArray();
	}

	static Map<String, String> unzip(byte[] zip) throws Exception {
		Map<String, String> res = new HashMap<>();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
				// ISO-8859-1 maps every byte to one char, so binary entries such as the nested
				// backup archive decode without error; a repeated entry name keeps the last
				// content.
				res.put(e.getName(), new String(zis.readAllBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		return res;
	}

	/** The binary answer of the request (RunningApp answers text). */
	static byte[] bytes(String user, String method, String path, String json) throws Exception {
		// The port is taken from the first "port:" setting in the configuration file that
		// RunningApp.conf names; with no such setting, group throws IllegalStateException.
		Matcher m = Pattern.compile("port: (\\d+)").matcher(Files.readString(Path.of((String) RunningApp.conf().get("dropwizard-configuration"))));
		m.find();
		// Uses Basic authentication with the user name as the password and sends JSON. The status
		// is not checked, so an error answer comes back as its body bytes.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + m.group(1) + "/rioga/" + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes())).header("Content-Type", "application/json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	static byte[] export(String user, String qid, String name) throws Exception {
		// Asks the export to include the time-series backup; the export test finds that entry only
		// in the admin's export.
		return bytes(user, "POST", P + "exportProject", "{\"projectId\":\"" + qid + "\",\"projectName\":\"" + name + "\",\"options\":{\"saveInfluxDb\":true}}");
	}

	@BeforeAll
	static void downloadAndLoad() throws Exception {
		Path uc = Files.createTempFile("bobuc", ".zip");
		// The archive holds the project node with the collaborative domain and an objectives model
		// in which edge e1 joins objective o1, named Grow, to potentiality p1. It also holds one
		// rule, a game scenario that uses dataset ds1, that dataset, whose topic value uses a
		// prefix declared on its own element, and a plain resource file.
		Files.write(uc, zip("models/project.xml", GM + "<node><id>project_bobuc</id><type>c:P</type><property><name>domains</name><value>{\"collaborative\":{\"checked\":true}}</value></property></node></genericModel>",
				"models/objectives.xml", GM + "<node><id>o1</id><type>c:Objective</type><property><name>name</name><value>Grow</value></property></node>"
						+ "<node><id>p1</id><type>c:Potentiality</type></node><edge><id>e1</id><type>c:Concerns</type><source>o1</source><target>p1</target></edge></genericModel>",
				"interpretation_rules/cep_rules/bobrule.xml", "<interpretationConfig xmlns=\"http://www.gind.belmerix.fr/model/interpretation/config\"><name>bobrule</name><statement>select * from E</statement></interpretationConfig>",
				"game_scenarios/gs1.xml", "<gameScenario xmlns=\"http://www.gind.fr/emac/game_master/data\"><name>gs1</name><realDatasource><name>s</name><datasetInfo><name>ds1</name></datasetInfo></realDatasource></gameScenario>",
				"game_scenarios/datasets/ds1.xml", "<dataset xmlns=\"http://www.gind.belmerix.fr/dataset\"><name>ds1</name><topic xmlns:t=\"urn:t\">t:temp</topic></dataset>",
				"resources/readme.txt", "hello"));
		// The service fetches the archive from the temporary file's file: URI.
		definition = call("bob", "POST", P + "downloadRemoteUsecase", "{\"friendlyName\":\"bobuc\",\"url\":\"" + uc.toUri() + "\"}");
		qid = new JSONObject(call("bob", "POST", P + "loadProjectFromUsecase", definition)).getString("projectId");
	}

	@Test
	void loadedUsecaseIsAProjectWithItsNodesAndRule() throws Exception {
		// The project id ends with the collaboration and the use-case name.
		assertTrue(qid.endsWith("_c__Demo_k__bobuc"), qid);
		assertTrue(call("bob", "GET", P + "findProjectsByUserAndCollaboration", null).contains(qid));
		// Imported ids get the same suffix, so e1 becomes e1_c__Demo_k__bobuc, and both ends of
		// the edge carry the label bobuc.
		assertEquals(1, graph("MATCH (:bobuc)-[r]->(:bobuc) WHERE r.modelNodeId = $id RETURN r", "id", "e1_c__Demo_k__bobuc").getEdge().size());
		// Reading the project by id makes it current, and the rules endpoint then lists that
		// project's rules.
		call("bob", "GET", P + "projects/x?qid=" + qid, null);
		assertTrue(call("bob", "GET", "r-ioga/interpretation_rules/rules", null).contains("\"bobrule\""));
	}

	@Test
	void exportHoldsModelsRulesScenarioResourcesAndTheBackupForAnAdminOnly() throws Exception {
		Map<String, String> entries = unzip(export("bob", qid, "bobuc"));
		// Besides what was uploaded, the export holds entries the service adds: the metamodel, a
		// freezed copy of the objectives and the distance-time matrix.
		for (String name : new String[] {"metamodel/domain.xml", "metamodel/packages/Objectives.xml", "models/project.xml", "models/objectives.xml", "models/freezed_objectives.xml",
				"interpretation_rules/cep_rules/bobrule.xml", "distance_time_cache_matrix/matrix.xml", "game_scenarios/gs1.xml"}) {
			assertTrue(entries.containsKey(name), name + " in " + entries.keySet());
		}
		// The dataset is checked as text: the declaration of t, used only inside the topic value,
		// must survive the export.
		assertTrue(entries.get("game_scenarios/datasets/ds1.xml").contains("xmlns:t=\"urn:t\""), "the topic's prefix stays declared");
		assertEquals("hello", entries.get("resources/readme.txt"));
		// A non-admin export has no absolute entry names and no database entries.
		assertFalse(entries.keySet().stream().anyMatch(n -> n.startsWith("/") || n.startsWith("database/")), entries.keySet().toString());

		call("admin", "GET", P + "projects/x?qid=" + qid, null);
		// The same export made by admin adds the time-series backup archive.
		assertTrue(unzip(export("admin", qid, "bobuc")).containsKey("database/backup/influxdb/influxdb_data.zip"));
	}

	@Test
	void exportImportsBackAsASecondProjectButNotUnderAUsedNameNorWithAnEntryOutside() throws Exception {
		byte[] exported = export("bob", qid, "bobuc");
		// The project name comes from the file name: bobcopy (1).zip gives bobcopy.
		JSONObject copy = new JSONObject(upload("bob", P + "importProject", "bobcopy (1).zip", exported).body());
		assertEquals("bobcopy", copy.getString("projectName"));
		// The part of the id before _c__ differs, so the copy is a project of its own.
		assertNotEquals(qid.split("_c__")[0], copy.getString("projectId").split("_c__")[0], "a project id of its own");
		// The copy's edge ids carry its new name.
		assertEquals(1, graph("MATCH (:bobcopy)-[r]->(:bobcopy) WHERE r.modelNodeId = $id RETURN r", "id", "e1_c__Demo_k__bobcopy").getEdge().size());

		// Importing under bobuc.zip clashes with the loaded project's name, so the import is
		// refused.
		assertEquals(500, upload("bob", P + "importProject", "bobuc.zip", exported).statusCode());
		assertTrue(call("bob", "GET", P + "findProjectsByUserAndCollaboration", null).contains(qid), "the project of that name stays");
		assertEquals(1, graph("MATCH (:bobuc)-[r]->(:bobuc) WHERE r.modelNodeId = $id RETURN r", "id", "e1_c__Demo_k__bobuc").getEdge().size(), "with its nodes");

		// An archive with an entry name that climbs out of the extraction folder is refused, and
		// that file is not written into the users folder under resources-folder.
		assertEquals(500, upload("bob", P + "importProject", "bobevil.zip", zip("models/project.xml", "<x/>", "../../bobevil.txt", "x")).statusCode());
		assertFalse(Files.exists(Path.of((String) RunningApp.conf().get("resources-folder"), "users", "bobevil.txt")));
	}

	@Test
	void excelDataExportedEditedAndImportedChangesTheGraph() throws Exception {
		// Reads the project by id first, which makes it current.
		call("bob", "GET", P + "projects/x?qid=" + qid, null);
		// The Excel export is addressed by the part of the id before _c__.
		byte[] xlsx = bytes("bob", "GET", P + "exportExcelData/" + qid.split("_c__")[0], null);
		ByteArrayOutputStream edited = new ByteArrayOutputStream();
		try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			// Row 1 of the Objective sheet holds o1, with its id in cell 0 and its name in cell 1.
			Row row = wb.getSheet("Objective").getRow(1);
			assertEquals("o1_c__Demo_k__bobuc", row.getCell(0).getStringCellValue());
			assertEquals("Grow", row.getCell(1).getStringCellValue());
			row.getCell(1).setCellValue("Expand");
			wb.write(edited);
		}
		// data is the URL-encoded JSON {"projectId":"<qid>"}.
		assertEquals(200, upload("bob", P + "importExcelData?data=%7B%22projectId%22:%22" + qid + "%22%7D", "d.xlsx", edited.toByteArray()).statusCode());
		// get(0) is the name because name is o1's only property.
		assertEquals("Expand", graph("MATCH (n) WHERE n.modelNodeId = $id RETURN n", "id", "o1_c__Demo_k__bobuc").getNode().get(0).getProperty().get(0).getValue(), "o1's only property, name");
	}
}
