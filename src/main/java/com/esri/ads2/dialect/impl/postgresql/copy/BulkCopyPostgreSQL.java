/*
 * Bulk-loads features into PostgreSQL by first creating the output table and then streaming rows
 * through the driver's COPY ... FROM STDIN BINARY support. loadData opens a connection, gets the
 * CopyManager, starts the copy and hands it to a PostgreSQLLoader writing into a
 * PGCopyOutputStream. Closing the loader writes the binary trailer, and closing the stream ends
 * the copy. SQL errors are converted by the dialect, and I/O errors are wrapped in
 * ADSInternalException.
 */
package com.esri.ads2.dialect.impl.postgresql.copy;

import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads2.dialect.copy.BulkCopy;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.dialect.impl.postgresql.PostgreSQLFunctions;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import org.postgresql.PGConnection;
import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyManager;
import org.postgresql.copy.PGCopyOutputStream;

public class BulkCopyPostgreSQL extends BulkCopy {

  public BulkCopyPostgreSQL() {
    super(new PostgreSQLFunctions());
  }

  @Override
  public String loadData(IBulkRecordMetadata md, String outputSchemaName, String outputTableName, AbstractSQLDialect dialect, Iterator<Feature> featureSet) {
    // The table must exist before COPY starts; the name returned here is what loadData returns.
    String table = createTable(md, outputSchemaName, outputTableName, dialect);
    try (Connection conn = dialect.getConnection()) {
      // unwrap reaches the driver's PGConnection beneath any wrapper so its COPY API can be used.
      CopyManager copyManager = conn.unwrap(PGConnection.class).getCopyAPI();
      CopyIn copy = copyManager.copyIn(createCopyStatement(outputSchemaName, outputTableName));
      // The copy runs inside the connection's try block, so the connection stays open until all
      // rows are written and the streams are closed.
      loadBinary(copy, md, featureSet);
    } catch (SQLException e) {
      throw dialect.convertSQLExceptionToADS(e);
    }
    return table;
  }

  private void loadBinary(CopyIn copy, IBulkRecordMetadata md, Iterator<Feature> featureSet) {
    try(PGCopyOutputStream outputStream = new PGCopyOutputStream(copy)){
      try(PostgreSQLLoader loader = new PostgreSQLLoader(outputStream)){
        loader.load(md, featureSet);
      }
    } catch (IOException e) {
      throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e, "Postgres Binary Write Failed");
    }
  }

  protected String createCopyStatement(String schemaName, String tableName) {
    // Both names are quoted, so case and special characters are kept; for example, schema a"b and
    // table t give COPY "a""b"."t" FROM STDIN BINARY.
    return String.format("COPY \"%s\".\"%s\" FROM STDIN " + "BINARY",
      escapeIdentifier(schemaName), escapeIdentifier(tableName));
  }

  // doubles embedded quotes so the name stays inside its quoted identifier
  private static String escapeIdentifier(String name) {
    return name == null ? null : name.replace("\"", "\"\"");
  }
}
