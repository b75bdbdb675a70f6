/*
 * Builds Teradata-specific parts of the query that materializes feature-service output. It
 * supplies no ordering terms and produces a comma-separated column list from the requested output
 * fields. The object id field is marked as a non-null primary key, and the geometry column is
 * added after the other fields when geometry is requested and the view has a geometry field.
 */
package com.esri.ads2.dialect.impl.teradata.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.config.MaterializeQueryConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class FeatureServiceMaterializeQuery extends com.esri.ads2.queries.impl.FeatureServiceMaterializeQuery {

  
  public FeatureServiceMaterializeQuery(MaterializeQueryConfig mqc) throws ADSInternalException {
    super(mqc);
  }
  
  @Override
  public List<SQLPart> orderBys() {
    // An empty list gives the materialize query no ordering terms.
    return Collections.EMPTY_LIST;
  }
  
  /**
   * For example, out fields OBJECTID and NAME, with OBJECTID as the view's OID field and SHAPE as
   * the returned geometry, give the qualified OBJECTID PRIMARY KEY NOT NULL, then NAME, then
   * SHAPE, separated by commas.
   */
  public SQLPart createDeclarePart() {
    List<IField> pOutFields = flparam.getOutFields();
    SQLPart shape = null;
    if (flparam.isReturnGeometry()) {
      IGeometryField geometryField = iView.getGeometryField();
      // A view without a geometry field leaves shape null, so no geometry column is added even
      // when geometry is requested.
      if(geometryField != null) {
        shape = dialect.getQualifyFunction().qualify(iView.getGeometryField().getName());
     }
    }
    CompoundExpression cex = new CompoundExpression();
    // A null out-field list is treated as empty, so the result then holds only the geometry
    // column, or nothing.
    Optional.ofNullable(pOutFields).orElse(new ArrayList<IField>()).stream()
        .map(e -> {
          // the object id column becomes the primary key
          if (e.getName().equals(iView.getOIDFieldName())) {
            CompoundExpression ex = new CompoundExpression();
            ex.append(dialect.getQualifyFunction().qualify(e.getName()).SQL() + " PRIMARY KEY NOT NULL");
            return (SQLPart) ex;
          }
          return dialect.getQualifyFunction().qualify(e.getName());
        }).forEach(cex::append);
      
      // The geometry column is appended after the mapped fields, so it always comes last.
      if (shape != null) {
        cex.append(shape.SQL());
      }
    return CompoundExpression.join(cex.toSQLPartList(), SQL.COMMA);
  }
}
