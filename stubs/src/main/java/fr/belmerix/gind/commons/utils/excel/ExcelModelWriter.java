// Stand-in for the maker's Excel export of generic models.
package fr.belmerix.gind.commons.utils.excel;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConcept;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.io.ByteArrayOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * An xlsx with one sheet per concept of the metamodels (named after the concept; a name met again
 * in a later metamodel keeps the first sheet): a header row "id" then the concept's meta-properties,
 * and one row per node of the concept's type, its id then its property values (text).
 */
public class ExcelModelWriter {

	private GJaxbEffectiveMetaModel[] metaModels = null;

	public ExcelModelWriter(GJaxbEffectiveMetaModel[] metaModels) {
		this.metaModels = metaModels;
	}

	static String sheetName(GJaxbEffectiveConcept concept) {
		return WorkbookUtil.createSafeSheetName(concept.getName() != null ? concept.getName() : concept.getType().getLocalPart());
	}

	public ByteArrayOutputStream writeInByteArray(GJaxbGenericModel[] models) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			for (GJaxbEffectiveMetaModel mm : metaModels) {
				for (GJaxbEffectiveConcept c : mm.getEffectiveConcept()) {
					if (wb.getSheet(sheetName(c)) != null) {
						continue;
					}
					Sheet sheet = wb.createSheet(sheetName(c));
					Row header = sheet.createRow(0);
					header.createCell(0).setCellValue("id");
					for (int i = 0; i < c.getMetaProperty().size(); i++) {
						header.createCell(i + 1).setCellValue(c.getMetaProperty().get(i).getName());
					}
					for (GJaxbGenericModel model : models) {
						for (GJaxbNode n : model.getNode()) {
							if (c.getType().equals(n.getType())) {
								Row row = sheet.createRow(sheet.getLastRowNum() + 1);
								row.createCell(0).setCellValue(n.getId());
								for (int i = 0; i < c.getMetaProperty().size(); i++) {
									String value = GenericModelHelper.findProperty(c.getMetaProperty().get(i).getName(), n.getProperty()).getValue();
									if (value != null) {
										row.createCell(i + 1).setCellValue(value);
									}
								}
							}
						}
					}
				}
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			wb.write(os);
			return os;
		}
	}
}
