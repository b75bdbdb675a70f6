/*
 * Base for copying features into a new database table. createTable builds a CREATE TABLE statement
 * around the record metadata's DDL, runs it through the dialect, closes the cursor, and returns
 * the qualified table name. Subclasses supply loadData to fill that table from a feature iterator.
 * The two helpers scan the metadata columns to tell whether a geometry column or a geography-typed
 * column is present.
 */
package com.esri.ads2.dialect.copy;

import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.queries.util.QualifyUtil;

import java.util.Iterator;

public abstract class BulkCopy {

    protected QualifyUtil qualifyUtil;

    protected static final String GEOMETRY = "geometry";
    protected static final String GEOGRAPHY = "geography";

    public BulkCopy(FunctionDialect dialect) {
        // The qualifier is built once from the function dialect and reused for every table name
        // this copier produces.
        this.qualifyUtil = new QualifyUtil(dialect);
    }

    public String createTable(IBulkRecordMetadata md, String outputSchemaName, String outputTableName, AbstractSQLDialect dialect) {
        dialect.execute(getCreateTableStatement(md, outputSchemaName, outputTableName, qualifyUtil));
        dialect.closeCursor();
        // Returns the same dotted schema and table name that was placed in the CREATE TABLE
        // statement.
        return (qualifyUtil.combineWithDots(outputSchemaName, outputTableName)).SQL();
    }

    public  CompoundExpression getCreateTableStatement(IBulkRecordMetadata md, String outputSchemaName, String outputTableName, QualifyUtil qualifyUtil) {
        CompoundExpression ce = new CompoundExpression();
        // The table name goes through combineWithDots, and md.toDDL() supplies the column list
        // placed between the brackets.
        ce.append("CREATE TABLE " + qualifyUtil.combineWithDots(outputSchemaName, outputTableName)).append(SQL.LEFT_BRACKET);
        ce.append(md.toDDL());
        ce.append(SQL.RIGHT_BRACKET);
        return ce;
    }

    public abstract String loadData(IBulkRecordMetadata md, String outputSchemaName, String outputTableName, AbstractSQLDialect dialect, Iterator<Feature> features);

    public boolean hasGeometry(IBulkRecordMetadata md) {
        // True as soon as one column carries the Esri geometry type; an empty column list gives
        // false.
        return md.getColumns().stream().filter(col -> col.getEsriType().equals(esriFieldType.esriFieldTypeGeometry)).findFirst().isPresent();
    }

    public boolean isGeography(IBulkRecordMetadata md) {
        // Matches on the database type name, ignoring case, not on the Esri type, so a column
        // named GEOGRAPHY by its DB type counts even if its Esri type differs.
        return md.getColumns().stream().filter(col -> col.getDBTypeName().equalsIgnoreCase(GEOGRAPHY)).findFirst().isPresent();
    }
}
