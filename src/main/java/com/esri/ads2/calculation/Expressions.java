/*
 * Turns SQL text and JSON filter objects into term trees of fields, literals, conditions and
 * calculations, and renders such trees back into dialect-specific SQL parts. SQL text goes through
 * the ANTLR lexer and parser and then StdSQLVisitorImpl; JSON goes through fromJson, which
 * recurses via fromObject, resolving a leading field reference, converting each value and then
 * attaching the operator. Where-clause parsing and JSON parsing both rewrite numbers compared with
 * date fields into Timestamp literals. Rendering recurses through toSQLPart, translating children
 * before their operator, and geometry literals can be swapped for variable names built by
 * buildVariableMap and declared with declareGeometryVar.
 */
package com.esri.ads2.calculation;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAdvancedViewField;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.IViewField;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICalculation;
import com.esri.ads.dialect.featurelayer.calculation.ICalculationOperator;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.calculation.IConditionOperator;
import com.esri.ads.dialect.featurelayer.calculation.IConditionTerm;
import com.esri.ads.dialect.featurelayer.calculation.IExpression;
import com.esri.ads.dialect.featurelayer.calculation.IKeyword;
import com.esri.ads.dialect.featurelayer.calculation.ILiteral;
import com.esri.ads.dialect.featurelayer.calculation.IOperator;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.functions.Declaration;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.functions.SimpleQualifier;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads.util.WebUtil;
import com.esri.ads2.CatalogEntity;
import com.esri.ads2.CatalogField;
import com.esri.ads2.Entity;
import com.esri.ads2.ViewField;
import com.esri.ads2.ViewFieldInfo;
import com.esri.ads2.arcgis.UniqueNameGenerator;
import com.esri.ads2.deserialize.CatalogFieldInfoContainer;
import com.esri.ads2.deserialize.CatalogFieldInfoListContainer;
import com.esri.ads2.deserialize.EntityContainer;
import com.esri.ads2.deserialize.EntityTreeContext;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.ads2.stdquery.StdSQLErrorListener;
import com.esri.ads2.stdquery.StdSQLVisitorImpl;
import com.esri.ads2.utils.SpatialUtil;
import com.esri.ads2.utils.ViewUtil;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.stdquery.StdSQLLexer;
import com.esri.stdquery.StdSQLParser;

import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.json.JSONArray;
import org.json.JSONObject;

public class Expressions {

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private Expressions() {
    }

    /**
     * Parses an expression with no entity tree and no catalog field info; each call gets its own
     * name generator that starts from an empty set of taken names.
     */
    public static ITerm createExpression(String expr) {
        // The cast to EntityContainer picks this overload, since a bare null would match both
        // four-argument versions.
        return createExpression(expr, (EntityContainer) null, null, new UniqueNameGenerator(new HashSet<>()));
    }

    /**
     * Blank input yields null rather than an error. Otherwise the text must parse completely as
     * the grammar's expr rule, and the visitor receives the name generator and both containers to
     * resolve field references and name the fields it creates.
     */
    public static ITerm createExpression(String expr, EntityContainer entityContainer, CatalogFieldInfoContainer catalogFieldInfoContainer, UniqueNameGenerator nameGenerator) {
        if (WebUtil.isBlank(expr)) {
            return null;
        }

        StdSQLLexer lexer = new StdSQLLexer(new ANTLRInputStream(expr));
        StdSQLParser parser = new StdSQLParser(new CommonTokenStream(lexer));
        StdSQLParser.ExprContext context = parser.expr();

        // The parser counts errors reported while parsing, so any syntax error discards the tree
        // and raises a generic error instead of returning a partial term.
        if (parser.getNumberOfSyntaxErrors() > 0) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Syntax Error");
        }

        StdSQLVisitorImpl stdSQLVisitor = new StdSQLVisitorImpl(nameGenerator, entityContainer, catalogFieldInfoContainer);

        // The visitor returns Object, so a visit result that is not an ITerm surfaces as a
        // ClassCastException here.
        return (ITerm) stdSQLVisitor.visit((ParseTree) context);
    }
    
    /**
     * The root entity must actually be an Entity instance, because it is cast before being wrapped
     * in an EntityTreeContext; the catalog list is wrapped in a list container.
     */
    public static ITerm createExpression(String expr, IEntity rootEntity, List<ICatalogFieldInfo> catalogFieldInfos, UniqueNameGenerator nameGenerator) {
    	
    	return createExpression(expr, new EntityTreeContext((Entity)rootEntity), new CatalogFieldInfoListContainer(catalogFieldInfos), nameGenerator);
    }

    /**
     * Transforms from SQL to internal representation. All fields must be passed
     * in as the SQL statement only specifies a symbol (column name, attribute
     * name).
     */
    public static ICondition createWhereExpression(String expr, List<IField> fields) {
        if (WebUtil.isBlank(expr)) {
            return null;
        }

        StdSQLLexer lexer = new StdSQLLexer(new ANTLRInputStream(expr));
        StdSQLParser parser = new StdSQLParser(new CommonTokenStream(lexer));
        // Parses with the booleanExpr rule, so the top level must be a predicate, not a plain
        // value expression.
        StdSQLParser.BooleanExprContext context = parser.booleanExpr();

        parser.addErrorListener(new StdSQLErrorListener());

        if (parser.getNumberOfSyntaxErrors() > 0) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Syntax Error");
        }

        // This visitor knows only the supplied fields, so symbols in the where clause resolve
        // against that list alone.
        StdSQLVisitorImpl stdSQLVisitor = new StdSQLVisitorImpl(fields);

        IConditionTerm iTerm = (IConditionTerm) stdSQLVisitor.visit((ParseTree) context);

        // A null result or a term that is not an ICondition falls through to the "Invalid where
        // clause" error below.
        if (iTerm != null && iTerm instanceof ICondition) {
            ICondition term = (ICondition) iTerm;

            // updateTimeValues writes into the array that each condition's getTerms returns, so
            // the rewrite takes effect only through that array.
            Set<ICondition> conditions = Condition.getAssociativeConditions(term);
            for (ICondition cx : conditions) {
                // Update the Timestamp Literal Type
                updateTimeValues(cx.getTerms());
            }

            return term;
        }
        
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Invalid where clause");
    }

    /**
     * Rewrites in place: when terms[0] refers to a date field, each later literal holding a Long,
     * Integer or Double is replaced in its slot by a Timestamp literal. For example, [dateField,
     * 86400000L] becomes [dateField, Timestamp one day after the epoch]. Literals of other types,
     * such as strings, and non-literal terms are left as they are. The array must not be empty,
     * because terms[0] is read unconditionally.
     */
    private static void updateTimeValues(final ITerm[] terms) {
        ITerm firstTerm = terms[0];
        if (isFieldDateReference(firstTerm)) {
            for (int j = 1; j < terms.length; j++) {
                if (terms[j] instanceof ILiteral) {
                    Object value = ((ILiteral) terms[j]).getValue();
                    // numeric values compared with a date field are milliseconds from epoch
                    if (value instanceof Long) {
                        terms[j] = new Literal(new Timestamp((long) value));
                    } else if (value instanceof Integer) {
                        // The Integer is unboxed and then widened to long milliseconds.
                        terms[j] = new Literal(new Timestamp((long) (int) value));
                    } else if (value instanceof Double) {
                        // The double-to-long cast truncates toward zero, so 1999.9 becomes 1999
                        // ms.
                        terms[j] = new Literal(new Timestamp((long) (double) value));
                    }
                }
            }
        }
    }

    /**
     * Only the first term is inspected. A view field counts when the field it references has the
     * date type, and its field info must be a ViewFieldInfo for the cast to succeed. An entity
     * field counts when its own type is date, and every other term type returns false.
     */
    private static boolean isFieldDateReference(ITerm firstTerm) {
        boolean bDateReference = false;
        if (firstTerm instanceof IViewField) {
            IViewField viewField = (IViewField) firstTerm;
            ViewFieldInfo fieldInfo = (ViewFieldInfo) viewField.getFieldInfo();
            IField referencedField = fieldInfo.referencedField;
            // A view field with no referenced field is treated as not a date.
            if (referencedField != null) {
                bDateReference = referencedField.getType() == esriFieldType.esriFieldTypeDate;
            }
        } else if (firstTerm instanceof IEntityField) {
            IEntityField entityField = (IEntityField) firstTerm;
            bDateReference = entityField.getType() == esriFieldType.esriFieldTypeDate;
        }
        return bDateReference;
    }

    /**
     * Calculations always qualify calculated fields and pass no geometry field and no geometry
     * variable map.
     */
    public static SQLPart toCalculationSQLPart(final FunctionDialect dialect, final IQualifier qualifier, final ITerm term) {
        return toFilterSQLPart(dialect, qualifier, term, true);
    }

    public static SQLPart toFilterSQLPart(final FunctionDialect dialect, final IQualifier qualifier, final ITerm term, final boolean qualifyCalculatedFields) {
        // Filters render without a geometry field, so operators are resolved by name alone and
        // geometry literals are always inlined through the dialect.
        return toSQLPart(dialect, qualifier, term, qualifyCalculatedFields, null);
    }

    public static SQLPart toSQLPart(final FunctionDialect dialect, final IQualifier qualifier, final ITerm term, final boolean qualifyCalculatedFields, final IGeometryField geometryField) {
        return toSQLPart(dialect, qualifier, term, qualifyCalculatedFields, geometryField, null);
    }

    /**
     * Dispatch order matters. Entity fields are qualified as columns before any other check.
     * Calculated fields are qualified only when qualifyCalculatedFields is true, and otherwise
     * fall through to the remaining checks. Keywords are emitted upper-cased, so current_date
     * becomes CURRENT_DATE. A null term or any unmatched type yields null.
     */
    public static SQLPart toSQLPart(final FunctionDialect dialect, final IQualifier qualifier, final ITerm term, final boolean qualifyCalculatedFields, final IGeometryField geometryField, final Map<com.esri.core.geometry.Geometry, String> geometryVariables) {
        if (term instanceof IEntityField) {
            return qualifier.qualify((IEntityField) term);
        } else if (term instanceof ICalculatedField && qualifyCalculatedFields) {
            return qualifier.qualify((ICalculatedField) term);
        } else if (term instanceof IAdvancedViewField) {
            return qualifier.qualify((IAdvancedViewField) term);
        } else if (term instanceof IExpression) {
            return toSQLPart(dialect, qualifier, (IExpression) term, qualifyCalculatedFields, geometryField, geometryVariables);
        } else if (term instanceof IKeyword) {
            IKeyword keyword = (IKeyword) term;
            return new CompoundExpression().append(keyword.getName().toUpperCase());
        } else if (term instanceof ILiteral) {
            return toSQLPart(dialect, (ILiteral) term, geometryField, geometryVariables);
        }
        return null;
    }

    /**
     * Each child is rendered first, in term order, and the parts are then handed to the operator's
     * dialect function. With a geometry field, the dialect resolves the operator for that field's
     * data type; without one, it resolves by operator alone. A missing function raises an error
     * naming the operator.
     */
    static SQLPart toSQLPart(final FunctionDialect dialect, final IQualifier qualifier, final IExpression expr, final boolean qualifyCalculatedFields, final IGeometryField geometryField, final Map<com.esri.core.geometry.Geometry, String> geometryVariables) {
        final SQLPart[] parts = new SQLPart[expr.getTerms().length];
        for (int i = 0; i < expr.getTerms().length; i++) {
            parts[i] = toSQLPart(dialect, qualifier, expr.getTerms()[i], qualifyCalculatedFields, geometryField, geometryVariables);
        }
        final IFunction func = geometryField != null ? dialect.getFunctionForDataType(geometryField, expr.getOperator()) : dialect.getFunction(expr.getOperator());
        if (func != null) {
            return func.translate(parts);
        }
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Cannot find operator for " + expr.getOperator());
    }

    /**
     * A geometry that has an entry in the variable map is emitted as its variable name; otherwise
     * the dialect builds an inline geometry for the geometry field. The map lookup depends on the
     * Geometry key's equality. Any other literal is rendered inline if the dialect transforms it,
     * and otherwise becomes a "?" placeholder bound to the raw value.
     */
    static SQLPart toSQLPart(final FunctionDialect dialect, final ILiteral literal, final IGeometryField geometryField, final Map<com.esri.core.geometry.Geometry, String> geometryVariables) {
        if (literal.getValue() instanceof Geometry) {
            com.esri.core.geometry.Geometry geomLiteral = (com.esri.core.geometry.Geometry) literal.getValue();
            if (geometryVariables != null && geometryVariables.containsKey(geomLiteral)) {
                return new com.esri.ads.sql.Expression(geometryVariables.get(geomLiteral));
            } else {
                return dialect.toGeometry(geometryField, geomLiteral);
            }
        }
        return dialect.transformLiteral(literal)
                .orElse(new ValueExpression("?", new StatementParameter(literal.getValue())));
    }

    /**
     * Collects entity fields depth-first in term order, descending through calculations, the
     * expressions of calculated fields and Expression nodes. Duplicates are kept, and a null or
     * unmatched term contributes an empty list.
     */
    public static List<IEntityField> listEntityFields( ITerm expression) {
        List<IEntityField> entityFields = new ArrayList<>();

        if (expression instanceof IEntityField) {
            entityFields.add((IEntityField) expression);
        } else if (expression instanceof ICalculation) {
            ICalculation calc = (ICalculation) expression;
            ITerm[] children = calc.getTerms();
            for (ITerm expr : children) {
                entityFields.addAll(listEntityFields(expr));
            }
        } else if (expression instanceof ICalculatedField) {
            ICalculatedField calcField = (ICalculatedField) expression;
            ITerm term = calcField.getExpression();
            entityFields.addAll(listEntityFields(term));
        } else if (expression instanceof Expression) {
            ITerm [] terms = ((Expression) expression).getTerms();
            for (int i = 0; i < terms.length; i++) {
                entityFields.addAll(listEntityFields(terms[i]));
            }
        }

        return entityFields;
    }

    /**
     * Gathers distinct fields in first-seen order, using equals for de-duplication. A term that is
     * an IField is added itself, and its children are not visited. Calculations, conditions and
     * Expression nodes are descended, while other terms, including literals and null, contribute
     * nothing.
     */
    public static Set<IField> usedFields(ITerm expression) {
        Set<IField> fields = new LinkedHashSet<>();

        if (expression instanceof IField) {
            fields.add((IField) expression);
        } else if (expression instanceof ICalculation) {
            ICalculation calc = (ICalculation) expression;
            ITerm[] children = calc.getTerms();
            for (ITerm expr : children) {
                fields.addAll(usedFields(expr));
            }
        } else if (expression instanceof ICondition) {
            ICondition calc = (ICondition) expression;
            ITerm[] children = calc.getTerms();
            for (ITerm expr : children) {
                fields.addAll(usedFields(expr));
            }
        } else if (expression instanceof Expression) {
            Expression exp = (Expression) expression;
            ITerm[] children = exp.getTerms();
            for (ITerm expr : children) {
                fields.addAll(usedFields(expr));
            }
        }
        return fields;
    }

    /**
     * A null object yields null. Any other object must convert to an ICondition, so a bare field,
     * literal or calculation at the top level raises "Could not parse condition".
     */
    public static ICondition fromJson(final JSONObject obj, final List<IField> fieldList, IEntity entity, final List<ICatalogFieldInfo> catalogFieldInfos, final IGeometryField geometryField, UniqueNameGenerator nameGenerator) {
        if (obj == null) {
            return null;
        }
        IConditionTerm expr = fromObject(obj, fieldList, entity, catalogFieldInfos, geometryField, nameGenerator);
        if (expr instanceof ICondition) {
            return (ICondition) expr;
        }
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not parse condition");
    }

    /**
     * Recursive converter for JSON values. For example, {"field":"POP","operator":op,"value":5}
     * becomes an operator node over [POP field, Literal(5)]. Non-object values, including strings,
     * numbers and JSON arrays, are wrapped unchanged in a Literal.
     */
    private static IConditionTerm fromObject(final Object obj, final List<IField> fieldList, IEntity entity, final List<ICatalogFieldInfo> catalogFieldInfos, final IGeometryField geometryField, UniqueNameGenerator nameGenerator) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) obj;
            IConditionTerm firstTerm = getConditionFirstTerm(jsonObject, fieldList, entity, catalogFieldInfos, nameGenerator);
            // A field reference without an operator is returned only when it is an IEntityField.
            // Any other object without an operator, including one whose field is not an
            // IEntityField, is parsed as geometry below.
            if (!jsonObject.has("operator") && firstTerm instanceof IEntityField) {
                return firstTerm;
            }
            if (jsonObject.has("operator")) {
                //Expression can have a nested expression or a field followed by a sequence of comma-separated expressions
                IConditionTerm[] terms = getListOfTerms(jsonObject, fieldList, entity, catalogFieldInfos, geometryField, nameGenerator, firstTerm);
                // The guard keeps updateTimeValues from reading terms[0] when no field leads the
                // list, which also covers an empty array when there are no values.
                if (firstTerm != null)
                    updateTimeValues(terms);
                return getExpressionWithOperator(jsonObject, terms);
            } else {
                return getProjectedGeometry(jsonObject, geometryField);
            }
        }
        return new Literal(obj);
    }

    /**
     * Three key combinations are checked in order: "field" without "entityName" looks up by name;
     * "fieldId" with "entityName" builds a view field; and "fieldCatalogId" with "entityName"
     * builds a catalog field. Any other object, such as a nested operator node or a geometry,
     * gives null.
     */
    private static IConditionTerm getConditionFirstTerm(JSONObject jsonObject, List<IField> fieldList, IEntity entity, final List<ICatalogFieldInfo> catalogFieldInfos, UniqueNameGenerator nameGenerator) {
        IConditionTerm firstTerm = null;
        if (jsonObject.has("field") && !jsonObject.has("entityName")) {
            firstTerm = getFieldFromList(jsonObject, fieldList, entity, catalogFieldInfos, nameGenerator);
        } else if (jsonObject.has("fieldId") && jsonObject.has("entityName")) {

            firstTerm = getFieldFromViewEntity(jsonObject, entity, nameGenerator);

        } else if (jsonObject.has("fieldCatalogId") && jsonObject.has("entityName")) {
            firstTerm = getFieldFromCatalogEntity(jsonObject, entity, catalogFieldInfos, nameGenerator);
        }
        return firstTerm;
    }

    /**
     * The object is read as Esri JSON geometry and projected into the spatial reference of
     * geometryField. Every failure, including bad JSON or a null geometryField, is wrapped in an
     * ADSInternalException.
     */
    static IConditionTerm getProjectedGeometry(JSONObject jsonObject, IGeometryField geometryField) {
        try {
            // must be a geometry
            MapGeometry geometry = GeometryEngine.jsonToGeometry(jsonObject.toString());
            // project into the spatial reference of the geometry field
            Geometry projected = SpatialUtil.project(geometry.getGeometry(), geometry.getSpatialReference(), geometryField.getSpatialReference());
            return new Literal(projected);
        } catch (Exception e) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }
    }

    /**
     * Condition operators produce a Condition. Every other operator is cast to
     * ICalculationOperator, so an operator of neither kind fails with a ClassCastException.
     */
    static IConditionTerm getExpressionWithOperator(JSONObject jsonObject, IConditionTerm[] terms) {
        IConditionTerm term = null;
        IOperator operator = getExpressionOperator(jsonObject);
        if (operator instanceof IConditionOperator) {
            term = new Condition((IConditionOperator) operator, terms);
        } else {
            term = new Calculation((ICalculationOperator) operator, terms);
        }
        return term;
    }


    /**
     * The operator name is resolved first. For condition operators only, a name matching
     * esriSpatialRelContains (ignoring case) is replaced by esriSpatialRelWithin, and vice versa;
     * every other operator is returned as resolved.
     */
    public static IOperator getExpressionOperator(JSONObject jsonObject) {
        IOperator operator = operatorFromString(jsonObject.getString("operator"));
        if (operator instanceof IConditionOperator) {
            //convert esriSpatialRelContains to esriSpatialRelWithin and vice versa.
            if (operator.getName().equalsIgnoreCase(SpatialOperators.esriSpatialRelContains.getName())) {
                operator = SpatialOperators.esriSpatialRelWithin;
            } else if (operator.getName().equalsIgnoreCase(SpatialOperators.esriSpatialRelWithin.getName())) {
                operator = SpatialOperators.esriSpatialRelContains;
            }
        }
        return operator;
    }

    /**
     * "value" takes precedence over "values", and when neither is present the result holds only
     * the first term. The array holds the first term at index 0 followed by each converted value;
     * for example, a field plus "values":[1,2,3] gives four terms. Each value is converted
     * recursively, so values may themselves be nested operator or geometry objects.
     */
    static IConditionTerm[] getListOfTerms(JSONObject jsonObject, List<IField> fieldList, IEntity entity, final List<ICatalogFieldInfo> catalogFieldInfos, final IGeometryField geometryField, UniqueNameGenerator nameGenerator, IConditionTerm firstTerm) {
        List<Object> vals = new ArrayList<>();
        if (jsonObject.has("value")) {
            vals.add(jsonObject.get("value"));
        } else if (jsonObject.has("values")) {
            JSONArray values = jsonObject.getJSONArray("values");
            for (int i = 0; i < values.length(); i++) {
                vals.add(values.get(i));
            }
        }

        int size = firstTerm == null ? vals.size() : vals.size() + 1;
        int i = 0;

        IConditionTerm terms[] = new IConditionTerm[size];

        if (firstTerm != null) {
            terms[i++] = firstTerm;
        }

        for (Object o : vals) {
            terms[i++] = fromObject(o, fieldList, entity, catalogFieldInfos, geometryField, nameGenerator);
        }
        return terms;
    }

    /**
     * With a field list, only that list is searched by name. Otherwise the catalog info is
     * searched. A miss on a CatalogEntity raises ADS_INVALID_FIELD, while a miss on a view entity
     * builds a ViewField from the view's field that keeps the JSON name.
     */
    static IConditionTerm getFieldFromList(JSONObject jsonObject, List<IField> fieldList, IEntity entity, final List<ICatalogFieldInfo> catalogFieldInfos, UniqueNameGenerator nameGenerator) {
        IConditionTerm firstTerm = null;
        String fieldName = jsonObject.getString("field");
        if (fieldList != null) {
            firstTerm = ViewUtil.getFieldByName(fieldList, fieldName);
        } else {
        	ICatalogFieldInfo catalogFieldInfo = ViewUtil.getCatalogFieldInfos(catalogFieldInfos, fieldName);
            if (catalogFieldInfo == null && entity instanceof CatalogEntity) {
                throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, jsonObject.getString("field"));
            }
            if (catalogFieldInfo == null && entity instanceof IViewEntity) {
                IViewEntity viewEntity = (IViewEntity) entity;
                IField fieldOnView = ViewUtil.getFieldByName(((IViewEntity) entity).getView(), fieldName);
                ViewFieldInfo viewFieldInfo = new ViewFieldInfo(fieldOnView);
                firstTerm = new ViewField(viewFieldInfo, viewEntity, fieldName);
            } else {
                // Catalog fields get a fresh generated name from nameGenerator instead of the JSON
                // field name.
                firstTerm = new CatalogField(catalogFieldInfo, entity, nameGenerator.next());
            }
        }
        return firstTerm;
    }

    /**
     * The entity name is resolved within the entity tree, and an unknown name raises an error. The
     * field is then looked up on the passed entity's own view, which requires that entity to be an
     * IViewEntity. The resulting field is attached to the named entity under a newly generated
     * name.
     */
    static IConditionTerm getFieldFromViewEntity(JSONObject jsonObject, IEntity entity, UniqueNameGenerator nameGenerator) {
        String fieldId = jsonObject.getString("fieldId");
        IEntity cent = ViewUtil.getEntityByName(entity, jsonObject.getString("entityName"));
        if (cent == null) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "unable to find a field " + fieldId);
        }

        IField fieldOnView = ViewUtil.getFieldByName(((IViewEntity) entity).getView(), fieldId);
        ViewFieldInfo viewFieldInfo = new ViewFieldInfo(fieldOnView);
        return new ViewField(viewFieldInfo, cent, nameGenerator.next());
    }

    /**
     * The entity is resolved by name and the field by catalog id; an unknown catalog id raises
     * ADS_INVALID_FIELD.
     */
    static IConditionTerm getFieldFromCatalogEntity(JSONObject jsonObject, IEntity entity, final List<ICatalogFieldInfo> catalogFieldInfos, UniqueNameGenerator nameGenerator) {
        IEntity namedEntity = ViewUtil.getEntityByName(entity, jsonObject.getString("entityName"));
        ICatalogFieldInfo catalogFieldInfo = ViewUtil.getCatalogFieldInfos(catalogFieldInfos, jsonObject.getString("fieldCatalogId"));
        if (catalogFieldInfo == null) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, jsonObject.getString("fieldCatalogId"));
        }
        return new CatalogField(catalogFieldInfo, namedEntity, nameGenerator.next());
    }

    /**
     * Operators are looked up in order: calculation operators, then condition operators, then
     * spatial operators. A name known to several groups resolves to the first group that has it,
     * and a name known to none raises an error that includes the string.
     */
    public static IOperator operatorFromString(final String x) {
        IOperator op = CalculationOperators.fromString(x);
        if (op == null) {
            op = ConditionOperators.fromString(x);
        }

        if (op == null) {
            op = SpatialOperators.fromString(x).orElseThrow(() -> new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not find operator " + x));
        }

        return op;
    }

    /**
     * Returns null when the dialect has no declaration support, so toSQLPart then inlines every
     * geometry. Otherwise it walks the tree with a LIFO stack, so children are visited last-first.
     * Every literal advances the counter, even when it is not a geometry. For example, with prefix
     * "g" and terms [field, 5, geom], geom is popped first and named "g0", and 5 consumes "g1"
     * without being stored.
     */
    public static Map<com.esri.core.geometry.Geometry, String> buildVariableMap(final FunctionDialect dialect, final ICondition condition, final String prefix) {
        Declaration decFunc = dialect.getDeclaration();
        if (decFunc == null) {
            return null;
        }
        Map<com.esri.core.geometry.Geometry, String> geometryVariables = new HashMap<>();
        Deque<ITerm> stack = new ArrayDeque<>();
        stack.push(condition);
        int i = 0;
        while (!stack.isEmpty()) {
            ITerm curExpr = stack.pop();

            if (curExpr instanceof ILiteral) {
                // A geometry that appears twice is stored under the name from its last visit,
                // since put overwrites the earlier entry.
                addGeometryVariables(geometryVariables, curExpr, prefix + i++);
            }
            
            if (curExpr instanceof IExpression) {
                IExpression cond = (IExpression) curExpr;
                ITerm[] terms = cond.getTerms();
                for (ITerm child : terms) {
                    stack.push(child);
                }
            }
        }
        return geometryVariables;
    }

    /**
     * The caller passes only ILiteral terms, so the cast holds; values that are not geometries are
     * skipped.
     */
    private static void addGeometryVariables(Map<com.esri.core.geometry.Geometry, String> geometryVariables, ITerm expr, String prefix) {
        ILiteral literal = (ILiteral) expr;
        if (literal.getValue() instanceof Geometry) {
            geometryVariables.put((Geometry) literal.getValue(), prefix);
        }
    }

    /**
     * Returns a stateful filter that keeps the first entity field for each double-quoted column
     * rendering and rejects later ones. The seen set belongs to one returned predicate, so reusing
     * that predicate across streams carries rejections over.
     */
    public static Predicate<IEntityField> distinctBySQL() {
        Set<String> seen = new HashSet<>();
        return t -> seen.add(
                new QualifyUtil(new SimpleQualifier("\"")).entityColumn(t).SQL());
    }

    /**
     * Returns null when the dialect lacks declarations. Otherwise it reads "srid" from the
     * geometry field's info, which must be an IPropertySet. It then builds ST_GeomFromWKB with the
     * geometry bound as a "?" parameter plus that srid, and declares variableName typed by the
     * geometry field. A name produced by buildVariableMap can be declared here for toSQLPart to
     * refer to.
     */
    public static SQLPart declareGeometryVar(final FunctionDialect dialect, final IGeometryField geometryField, final String variableName, final Geometry geometry) {
        final Declaration declaration = dialect.getDeclaration();
        if (declaration != null) {
            final String srid = ((IPropertySet) geometryField.getFieldInfo()).getString("srid");
            final IFunction stGeomFromWKB = dialect.getFunctionForDataType(geometryField, "ST_GeomFromWKB");
            final SQLPart value = stGeomFromWKB.translate(
                    new ValueExpression("?", new StatementParameter(geometry)),
                    new com.esri.ads.sql.Expression(srid));
            return declaration.declare(new com.esri.ads.sql.Expression(variableName), geometryField, value);
        }
        return null;
    }
}
