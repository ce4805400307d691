// Stand-in for the maker's Excel import of generic models.
package fr.belmerix.gind.commons.utils.excel;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConcept;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads the layout ExcelModelWriter writes: each concept's sheet gives, per row with an id, a node of
 * the concept's type with the properties of the header's columns (empty cells left out), in the model
 * of its metamodel (keyed by the metamodel's name; a metamodel without rows has none).
 */
public class ExcelModelReader {

	private GJaxbEffectiveMetaModel[] metaModels = null;

	public ExcelModelReader(GJaxbEffectiveMetaModel[] metaModels) {
		this.metaModels = metaModels;
	}

	public Map<String, GJaxbGenericModel> read(InputStream is) throws Exception {
		Map<String, GJaxbGenericModel> res = new LinkedHashMap<>();
		DataFormatter text = new DataFormatter();
		Set<String> read = new HashSet<>();
		try (Workbook wb = new XSSFWorkbook(is)) {
			for (GJaxbEffectiveMetaModel mm : metaModels) {
				for (GJaxbEffectiveConcept c : mm.getEffectiveConcept()) {
					Sheet sheet = wb.getSheet(ExcelModelWriter.sheetName(c));
					if (sheet == null || !read.add(sheet.getSheetName()) || sheet.getRow(0) == null) {
						continue;
					}
					Row header = sheet.getRow(0);
					for (int r = 1; r <= sheet.getLastRowNum(); r++) {
						Row row = sheet.getRow(r);
						if (row == null || text.formatCellValue(row.getCell(0)).isEmpty()) {
							continue;
						}
						GJaxbNode n = new GJaxbNode();
						n.setId(text.formatCellValue(row.getCell(0)));
						n.setType(c.getType());
						for (int i = 1; i < header.getLastCellNum(); i++) {
							String value = text.formatCellValue(row.getCell(i));
							if (!value.isEmpty()) {
								n.getProperty().add(GenericModelHelper.createProperty(text.formatCellValue(header.getCell(i)), value));
							}
						}
						res.computeIfAbsent(mm.getName(), k -> new GJaxbGenericModel()).getNode().add(n);
					}
				}
			}
		}
		return res;
	}
}
