// Stand-in (small working replacement) for the outside geometry library, written from the project's callers; the real work is handed to JTS and proj4j.
// The operators keep no state, so callers may share the instances they get.
package com.esri.core.geometry;

public class OperatorFactoryLocal extends OperatorFactory {

	private static final OperatorFactoryLocal INSTANCE = new OperatorFactoryLocal();

	public static OperatorFactoryLocal getInstance() {
		return INSTANCE;
	}

	@Override
	public Operator getOperator(Operator.Type type) {
		switch (type) {
			case Project: return new OperatorProject();
			case ExportToJson: return new OperatorExportToJson();
			case ImportFromWkb: return new OperatorImportFromWkb();
			case ExportToWkb: return new OperatorExportToWkb();
			case ExportToWkt: return new OperatorExportToWkt();
			case Generalize: return new OperatorGeneralize();
			default: throw new IllegalArgumentException("Unsupported operator " + type);
		}
	}
}
