/*
 * Builds qualified SQL identifiers from names and catalog metadata using one dialect qualify
 * function. Schema, table and column names are read from the sqlSchema, sqlTable and sqlColumn
 * properties of catalog objects. Each part is qualified on its own, and the parts are joined with
 * dots into a SQL fragment that the qualifiers and query builders consume.
 */
package com.esri.ads2.queries.util;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.ICatalogField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.functions.QualifyFunction;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.ViewEntity;
import com.esri.ads2.ViewFieldInfo;

public class QualifyUtil {

    public final QualifyFunction qualifyFunc;

    public QualifyUtil(FunctionDialect dialect) {
        this(dialect.getQualifyFunction());
    }

    public QualifyUtil(QualifyFunction qf) {
        this.qualifyFunc = qf;
    }

    /**
     * Each part is qualified separately, so (s, t, c) becomes q(s).q(t).q(c) rather than one
     * qualified string. Passing no parts gives an empty fragment.
     */
    public SQLPart combineWithDots(String... parts) {
        StringBuilder fullName = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                fullName.append(".");
            }
            fullName.append(qualifyFunc.qualify(parts[i]));
        }
        return new CompoundExpression().append(fullName.toString());
    }

    public SQLPart qualify(String expr) {
        return new CompoundExpression().append(qualifyFunc.qualify(expr));
    }

    public SQLPart qualify(String expr1, String expr2) {
        return new CompoundExpression().append(qualifyFunc.qualify(expr1))
                .append(SQL.PERIOD)
                .append(qualifyFunc.qualify(expr2));
    }

    /**
     * Dispatches on the runtime type, testing calculated fields first; an object of none of the
     * three types yields null.
     */
    public SQLPart fullColumn(IFieldInfo iFieldInfo) {
        if (iFieldInfo instanceof ICalculatedField) {
            return fullColumn((ICalculatedField) iFieldInfo);
        } else if (iFieldInfo instanceof ICatalogField) {
            return fullColumn((ICatalogField) iFieldInfo);
        } else if (iFieldInfo instanceof ICatalogFieldInfo) {
            return fullColumn((ICatalogFieldInfo) iFieldInfo);
        }
        return null;
    }

    public SQLPart fullColumn(ICatalogFieldInfo iCatalogFieldInfo) {
        IPropertySet cf = (IPropertySet) iCatalogFieldInfo;
        String schema = cf.getString("sqlSchema");
        String table = cf.getString("sqlTable");
        String column = cf.getString("sqlColumn");
        return combineWithDots(schema, table, column);
    }

    public SQLPart fullColumn(ICatalogField iCatalogField) {
        ICatalogField cf = iCatalogField;
        String schema = ((IPropertySet) cf.getFieldInfo()).getString("sqlSchema");
        String table = ((IPropertySet) cf.getFieldInfo()).getString("sqlTable");
        String column = ((IPropertySet) cf.getFieldInfo()).getString("sqlColumn");
        String name = cf.getName();
        SQLPart part = combineWithDots(schema, table, column);
        // Unlike the field-info overload, a catalog field adds an AS alias with the field's own
        // name, so the selected column keeps the layer's field name.
        return part.append(SQL.AS).append(qualifyFunc.qualify(name));
    }

    public SQLPart fullEntity(IEntity iEntity) {
        // A view entity is referenced by its name alone. Any other entity must be an IPropertySet
        // and is addressed as schema.table.
        if (iEntity instanceof ViewEntity) {
            ViewEntity vent = (ViewEntity) iEntity;
            return qualify(vent.getName());
        } else {
            String schema = ((IPropertySet) iEntity).getString("sqlSchema");
            String table = ((IPropertySet) iEntity).getString("sqlTable");
            return combineWithDots(schema, table);
        }
    }

    public SQLPart catalogColumnName(ICatalogFieldInfo iCatalogFieldInfo) { //converts sqlTable.sqlColumn to "sqlColumn"
        String column = ((IPropertySet) iCatalogFieldInfo).getString("sqlColumn");
        return qualify(column);
    }

    /**
     * Yields entity name dot column. The column comes from sqlColumn for catalog field info and
     * otherwise from the ViewFieldInfo field id, and any other field info is cast to
     * ViewFieldInfo.
     */
    public SQLPart entityColumn(IEntityField field) {
        String entityName = field.getEntity().getName();
        IFieldInfo fieldInfo = field.getFieldInfo();
        String column;
        if (field instanceof IGeometryField && field.getEntity() instanceof IViewEntity) {
            // geometry fields of view entities are referenced by their field name
            column = field.getName();
        } else if (fieldInfo instanceof ICatalogFieldInfo) {
            column = ((IPropertySet) fieldInfo).getString("sqlColumn");
        } else {
            column = ((ViewFieldInfo) fieldInfo).getFieldId();
        }
        return combineWithDots(entityName, column);
    }

    /**
     * Same schema.table form as fullEntity, but read from a catalog field's own properties.
     */
    public SQLPart fullTable(ICatalogFieldInfo iCatalogFieldInfo) {
        String schema = ((IPropertySet) iCatalogFieldInfo).getString("sqlSchema");
        String table = ((IPropertySet) iCatalogFieldInfo).getString("sqlTable");
        return combineWithDots(schema, table);
    }
}
