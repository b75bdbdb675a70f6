/*
 * Reads a spatial column's bounding box from Oracle, either computing it with SDO_TUNE.EXTENT_OF
 * or reading the bounds stored in SDE.LAYERS. An instance fills the chosen template with owner,
 * table and column. The matching static handler then turns the first result row into an Envelope
 * inside a CountOrExtent, and throws ADSException for a null or empty result.
 */
package com.esri.ads2.dialect.impl.oracle;

import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.logging.MessageCodes;
import com.esri.core.geometry.Envelope;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;

import oracle.spatial.geometry.JGeometry;

public class OracleExtentQueries {

  /**
   * Placeholders $0, $1 and $2 take schema, table and column in the order passed to translate, and
   * each lands inside single quotes.
   */
  private final TemplatedSQL extentOf = new TemplatedSQL(
      "SELECT SDO_TUNE.EXTENT_OF( '$0.$1', '$2') FROM DUAL"
  );
  private final TemplatedSQL layers = new TemplatedSQL(
      "SELECT MINX, MINY, MAXX, MAXY \n"
          + "FROM SDE.LAYERS\n"
          + "WHERE OWNER = '$0'\n"
          + "AND TABLE_NAME = '$1'\n"
          + "AND SPATIAL_COLUMN = '$2'"
  );
  private final SQLPart table;
  private final SQLPart column;
  private final SQLPart schema;

  public OracleExtentQueries(String ownerStr, String tableStr, String columnStr) {
    schema = new Expression(ownerStr);
    table = new Expression(tableStr);
    column = new Expression(columnStr);
  }


  public SQLPart extentOf() {
    return extentOf.translate(schema, table, column);
  }

  public SQLPart sdeLayers() {
    return layers.translate(schema, table, column);
  }



  public static CountOrExtent handleExtentOf(ResultSet resultSet) throws SQLException {
    if(( resultSet != null) && (resultSet.next()) ) {
      // The single column holds an SDO_GEOMETRY struct. JGeometry decodes it, and getMBR yields
      // the box whose first four values are passed as min x, min y, max x and max y.
      Struct struct = (Struct) resultSet.getObject(1);
      JGeometry jGeom = JGeometry.loadJS(struct);
      double[] mbr = jGeom.getMBR();
      Envelope envelope = new Envelope(mbr[0], mbr[1], mbr[2], mbr[3]);
      return new CountOrExtent(envelope);
    } else {
      throw new ADSException(MessageCodes.GENERAL_ERROR, new String[]{"Null or empty resultSet."});
    }

  }

  public static CountOrExtent handleSDELayer(ResultSet resultSet) throws SQLException {

    if(( resultSet != null) && (resultSet.next()) ) {
      double minx = resultSet.getDouble(1);
      double miny = resultSet.getDouble(2);
      double maxx = resultSet.getDouble(3);
      double maxy = resultSet.getDouble(4);
      Envelope envelope = new Envelope(minx, miny, maxx, maxy);
      return new CountOrExtent(envelope);
    } else  {
      throw new ADSException(MessageCodes.GENERAL_ERROR, new String[]{"Null or empty resultSet."});
    }
  }
}
