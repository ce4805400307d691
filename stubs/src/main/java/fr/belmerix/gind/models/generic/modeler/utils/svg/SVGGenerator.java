// Stand-in for the maker's SVG icon generator: draws the icon of a metamodel relation.
package fr.belmerix.gind.models.generic.modeler.utils.svg;

import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;

public class SVGGenerator {

	/** A small arrow icon labelled with the relation's name. */
	public String generateRelationIcon(GJaxbRelation relation) {
		String label = relation.getName() != null ? relation.getName() : relation.getType() != null ? relation.getType().getLocalPart() : "";
		label = label.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120\" height=\"24\">"
				+ "<line x1=\"2\" y1=\"12\" x2=\"110\" y2=\"12\" stroke=\"black\" stroke-width=\"2\"/>"
				+ "<polygon points=\"110,6 118,12 110,18\" fill=\"black\"/>"
				+ "<text x=\"56\" y=\"9\" font-size=\"8\" text-anchor=\"middle\">" + label + "</text></svg>";
	}
}
