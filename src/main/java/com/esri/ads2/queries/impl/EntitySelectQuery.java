/*
 * Builds the innermost SELECT for one entity. Its FROM is the entity's full name plus an optional
 * spatial index hint, its columns are the required fields, and its WHERE joins the inherited
 * conditions with the entity's own filter. A private qualifier, created in the constructor, turns
 * each field and the entity into SQL; columns() uses it and where() passes it to the expression
 * converter. The inherited conditions and the geometry variable map are copied, so changes made
 * here do not reach the caller's collections.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.featurelayer.ICatalogField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IViewField;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQualifier;
import com.esri.core.geometry.Geometry;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class EntitySelectQuery extends AbstractSelectQuery {

	private final IEntity entity;
	private final IQualifier iQualifier;
	private final Set<IEntityField> requiredFields;
	private final Set<ICondition> inheritedConditions;
	private final IGeometryField geometryField;
	private final Map<Geometry, String> variableMap;
	private final Optional<SQLPart> spatialIndexHint;

	public EntitySelectQuery(final FunctionDialect dialect, final IEntity entity, final Set<IEntityField> requireFields,
    final Set<ICondition> inheritedConditions, final IGeometryField geometryField, final Map<Geometry, String> variableMap,
    final Optional<SQLPart> spatialIndexHint) {
		super(dialect);
		this.entity = entity;
		this.requiredFields = requireFields;
		this.inheritedConditions = new LinkedHashSet<>(inheritedConditions);
		this.geometryField = geometryField;
		this.variableMap = new HashMap<>(variableMap);
		this.spatialIndexHint = spatialIndexHint;
		this.iQualifier = new IQualifier() {

			@Override
			public SQLPart qualify(final IField field) throws ADSInternalException {
				if (field instanceof IViewField) {
					return qualifyUtil.entityColumn((IViewField)field);
				} else if (field instanceof ICatalogField) {
					return qualifyUtil.catalogColumnName(((ICatalogField)field).getFieldInfo());
				} else if (field instanceof IEntityField) {
					final IFieldInfo ifi = ((IEntityField)field).getFieldInfo();
					if (ifi instanceof ICatalogFieldInfo) {
						return qualifyUtil.catalogColumnName((ICatalogFieldInfo)ifi);
					}
				}
				throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not handle field type: "
						+ field.getClass().getCanonicalName());
			}

			@Override
			public SQLPart qualify(final IEntity entity) throws ADSInternalException {
				return qualifyUtil.fullEntity(entity);
			}
		};
	}

	@Override
	public List<SQLPart> columns() throws ADSInternalException {
		// The map is keyed by field info, so two required fields that share one field info give
		// one column, and the one put last wins. Column order follows the hash map, not the set.
		final Map<IFieldInfo, IEntityField> fieldInfos = new HashMap<>();
		requiredFields.stream().forEach(ef -> {
			final IEntityField f = fieldInfos.put(ef.getFieldInfo(), ef);
		});
		return fieldInfos.values().stream().map(iQualifier::qualify).collect(Collectors.toList());
	}

	@Override
	public SQLPart from() throws ADSInternalException {
		final SQLPart retVal = new CompoundExpression();
		retVal.append(qualifyUtil.fullEntity(entity));

		if(spatialIndexHint.isPresent()) {
			retVal.append(spatialIndexHint.get());
		}

		return retVal;
	}

	@Override
  public SQLPart where() throws ADSInternalException {
    // With no inherited conditions, the entity filter is converted alone. Otherwise the filter is
    // added to the copied set and all of them are joined in one conjunction; a repeat call finds
    // the filter already present and adds nothing.
    if (inheritedConditions.size() > 0) {
      inheritedConditions.add(entity.getFilter());
      final Condition allConditions = Condition.conjunction(inheritedConditions);
      return Expressions.toSQLPart(dialect, iQualifier, allConditions, false, geometryField, variableMap);
    }

    return Expressions.toSQLPart(dialect, iQualifier, entity.getFilter(), false, geometryField, variableMap);
	}

}
