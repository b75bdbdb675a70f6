/*
 * Builds the outer SELECT for a feature-layer or view query by wrapping an optimized subquery,
 * registered as a child context under the alias AQSResults, and applying the request's projection,
 * filter, grouping, ordering and paging to it. Construction does the planning. Inherited spatial
 * conditions go down to the subquery, non-spatial ones stay for this query's WHERE, and a request
 * geometry becomes a spatial condition plus a declared geometry variable. The clause methods then
 * read the shared flparam, pOutFields, outStatsHelper and oidRange state. Time filters become
 * bracketed comparisons on the start and end time fields, each bound as a typed statement
 * parameter.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IAdvancedView;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.ITimeExportOptions;
import com.esri.ads.dialect.featurelayer.ITimeInfo;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.calculation.IConditionOperator;
import com.esri.ads.dialect.featurelayer.calculation.IConditionTerm;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.featurelayer.esriTimeUnits;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.GeneratedOIDField;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.calculation.Literal;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.queries.config.FeatureLayerConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.util.FieldOptimizer;
import com.esri.ads2.queries.util.OutStatisticsHelper;
import com.esri.ads2.queries.util.SubQueryOptimizer;
import com.esri.ads2.utils.ViewUtil;
import com.esri.core.geometry.Geometry;
import com.esri.sds.util.TimeOffsetUnits;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class FeatureServiceSelectQuery extends AbstractSelectQuery implements IQualifier {
	/**
	 * Alias under which the subquery is registered in the constructor and resolved again by
	 * from(); both places must use the same value.
	 */
	private static final String ANALYTIC_RESULTS_ALIAS = "AQSResults";
	/**
	 * Set only by the FeatureLayerConfig constructor and null for view queries, which turns off
	 * the ST_ASBINARY projection, the time filter and the OID-range limit skip.
	 */
	private IFeatureLayer featureLayer;
	private OutStatisticsHelper outStatsHelper;
	/**
	 * Geometry variable declaration produced by getSpatialFilter and emitted by declares(); it
	 * stays null when no request geometry is turned into a variable.
	 */
	private SQLPart spatialDeclare;
	protected IAbstractView iView;
	protected IFeatureLayerParameters flparam;
	private List<IField> pOutFields;
	private String outputSchemaName = null;
	private String outputTableName = null;
	/**
	 * Non-spatial inherited conditions, ANDed into this query's own WHERE clause.
	 */
	protected final Set<ICondition> conditionsToUse = new HashSet<>();
	/**
	 * Spatial conditions handed to the subquery builder; it also receives the request's own
	 * spatial filter before the subquery is created.
	 */
	protected final Set<ICondition> conditionsToPassDown = new HashSet<>();
	/**
	 * Geometry-to-variable-name map shared with the subquery, seeded from the caller and extended
	 * by getSpatialFilter.
	 */
	protected final Map<Geometry, String> allVars = new HashMap<>();
	/**
	 * Object id span derived from the where clause once at construction and used by limit() to
	 * decide whether a LIMIT is needed.
	 */
	private final Optional<Integer> oidRange;
	private final ViewQueryConfig config;

	@SuppressWarnings("WeakerAccess")
	public FeatureServiceSelectQuery(FeatureLayerConfig featureLayerConfig){
		// Delegates with no inherited conditions and no pre-declared geometry variables.
		this(featureLayerConfig, Collections.emptySet(), Collections.emptyMap());
	}

	public FeatureServiceSelectQuery(FeatureLayerConfig featureLayerConfig, Set<ICondition> inheritedConditions, Map<Geometry, String> variableMap){
		// The fields are set in dependency order: flparam, iView and allVars must be in place
		// before separateConditions and setFeatureLayerQueryParameters, because the subquery built
		// there consumes conditionsToPassDown and allVars.
		super(featureLayerConfig.dialect);

		this.config = featureLayerConfig;
		this.iView = featureLayerConfig.iView;
		this.featureLayer = featureLayerConfig.featureLayer;
		this.flparam = featureLayerConfig.flparam;
		allVars.putAll(variableMap);
		separateConditions(Objects.requireNonNull(inheritedConditions));
		setFeatureLayerQueryParameters();
		oidRange = getOIDRange();
	}

	@SuppressWarnings("WeakerAccess")
	public FeatureServiceSelectQuery(ViewQueryConfig viewQueryConfig){
		this(viewQueryConfig, Collections.emptySet(), Collections.emptyMap());
	}

	public FeatureServiceSelectQuery(ViewQueryConfig viewQueryConfig, Set<ICondition> inheritedConditions, Map<Geometry, String> variableMap){
		super(viewQueryConfig.dialect);

		this.config = viewQueryConfig;
		this.iView = viewQueryConfig.iView;
		// No feature layer on this path, so the out-field defaulting in
		// setFeatureLayerQueryParameters applies when no out fields are requested.
		this.featureLayer = null;
		this.flparam = viewQueryConfig.flparam;
		allVars.putAll(variableMap);
		separateConditions(Objects.requireNonNull(inheritedConditions));
		setFeatureLayerQueryParameters();
		oidRange = getOIDRange();
	}

	/**
	 * Returns max minus min when the where clause yields both object id bounds, the maximum alone
	 * when only it is found, and empty otherwise. Example: helper results of 250 and 100 give 150;
	 * a maximum of 250 with no minimum gives 250.
	 */
	Optional<Integer> getOIDRange(){
		if(flparam.getWhere() != null){
			Set<ICondition> conditions = Condition.getAssociativeConditions(flparam.getWhere());
			Optional<Integer> oidMaximum = Condition.getOIDMaximum(conditions);
			Optional<Integer> oidMinimum = Condition.getOIDMinimum(conditions);

			if(oidMaximum.isPresent() && oidMinimum.isPresent()) {
				return Optional.of(oidMaximum.get() - oidMinimum.get());
		    } else if(oidMaximum.isPresent()) {
                return oidMaximum;
            }
		}

		return Optional.empty();
	}

	/**
	 * Spatial conditions go to the subquery; every other inherited condition is kept for this
	 * level's WHERE.
	 */
	private void separateConditions(final Set<ICondition> inheritedConditions){
		inheritedConditions.forEach(condition -> {
			if(Condition.isSpatial(condition)){
				conditionsToPassDown.add(condition);
			} else{
				conditionsToUse.add(condition);
			}
		});
	}

	/**
	 * True only when both the output schema and the output table name are set.
	 */
	protected boolean isWritingToTable(){
		return outputSchemaName != null && outputTableName != null;
	}

	protected void setFeatureLayerQueryParameters() {
		// For a view query with no requested out fields, the object id is selected so the result
		// still has a column: a generated OID field is added as is, otherwise the entity fields it
		// is built from are added.
		pOutFields= flparam.getOutFields();
		if (featureLayer == null && pOutFields.isEmpty()) {
			IField objectIdField = iView.getObjectIdField();
			if (objectIdField instanceof GeneratedOIDField) {
				pOutFields.add(objectIdField);
			} else {
				Expressions.listEntityFields(objectIdField).stream().forEach(pOutFields::add);
			}
		}

		// Calulcate Out Statistics
		if (!CollectionUtils.isEmpty(flparam.getOutStatistics())) {
			// Built only when out statistics are requested; columns() and groupBys() rely on it
			// being non-null in exactly that case.
			outStatsHelper = new OutStatisticsHelper(flparam.getOutStatistics(),
					flparam.getGroupByForStatistics(), dialect, iView.getObjectIdField().getName());
		}

		Set<IField> requestedFields;

		if (featureLayer != null) {
			requestedFields = FieldOptimizer.minimalFields(featureLayer, flparam);
		} else {
			requestedFields = FieldOptimizer.minimalFields(iView, flparam);
		}

		if (flparam.getGeometry() != null && flparam.getSpatialRel() != null) {
			// Must run before the subquery is built, since getSpatialFilter both adds to allVars
			// and produces the condition passed down here.
			conditionsToPassDown.add(getSpatialFilter());
		}

		AbstractSelectQuery subQuery;
		// Advanced views use their own optimized query and ignore the requested fields and
		// passed-down conditions; plain views get a subquery narrowed to the minimal field set.
		if(iView instanceof IAdvancedView){
			subQuery = SubQueryOptimizer.getOptimalAdvancedQuery(dialect, iView);
		} else{
			subQuery = SubQueryOptimizer.getOptimalSubQuery(dialect, (IView) iView, requestedFields, conditionsToPassDown, allVars, isTableHintable());
		}

		// Registers the subquery under the alias that from() later resolves and wraps in brackets.
		addChildSelectContext(ANALYTIC_RESULTS_ALIAS, subQuery);
	}
	
	/**
	 * A table hint is allowed only when the OID is generated, the geometry field lives on the same
	 * entity as that OID, a request geometry exists and a positive record count is requested; any
	 * missing piece yields false.
	 */
	private boolean isTableHintable(){
		return iView.getObjectIdField() instanceof GeneratedOIDField &&
			iView.getGeometryField() != null &&
			iView.getGeometryField().getEntity().equals(((GeneratedOIDField) iView.getObjectIdField()).getEntity()) &&
			flparam.getGeometry() != null &&
			flparam.getResultRecordCount() != null &&
			flparam.getResultRecordCount() > 0;
	}

	/**
	 * Builds a two-term condition of geometry field and request geometry with the operator named
	 * by spatialRel, throwing ADSInternalException when that name matches no spatial operator.
	 */
	protected ICondition getSpatialFilter() {
		IConditionTerm[] terms = new IConditionTerm[2];
		terms[0] = iView.getGeometryField();
		terms[1] = new Literal(flparam.getGeometry());
		IConditionOperator operator = SpatialOperators.fromString(flparam.getSpatialRel())
				.orElseThrow(() -> new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not find spatial operator: " + flparam.getSpatialRel()));
		ICondition geometryFilter = new Condition(operator, terms);

		// The variable prefix is "@" plus the view id plus "_fs", so view id v1 gives "@v1_fs" and
		// a null id gives "@_fs".
		String prefixName = iView.getId() == null ? "" : iView.getId();
		Map<Geometry, String> geometryStringMap = Expressions.buildVariableMap(dialect, geometryFilter, "@" + prefixName+"_fs");
		if (geometryStringMap != null) {
			// Only the first map entry is declared, and it is recorded in allVars so the subquery
			// can refer to the variable instead of repeating the geometry literal.
			Map.Entry<Geometry, String> first = geometryStringMap.entrySet().iterator().next();
			String variable = first.getValue();
			Geometry geometry = first.getKey();
			spatialDeclare = Expressions.declareGeometryVar(dialect, iView.getGeometryField(), variable, geometry);
			allVars.put(geometry, variable);
		}
		return geometryFilter;
	}
	
	/**
	 * Shifts a timestamp by a signed offset in the given unit through a GregorianCalendar.
	 * Centuries and decades become 100 and 10 years, and weeks become 7 days. A null input or a
	 * unit not listed in the switch returns null. Example: 10:00 with offset -2 in hours gives
	 * 08:00.
	 */
	private static Timestamp offsetTimeByUnits(final Timestamp tValue, final int offset, final TimeOffsetUnits timeUnits) {
		Timestamp result = null;

		if (tValue == null) return null;

		GregorianCalendar calendar = new GregorianCalendar();
		switch (timeUnits) {
			case esriTimeUnitsYears:
				calendar.setTime(tValue);
				calendar.add(Calendar.YEAR, offset);
				result = new Timestamp(calendar.getTimeInMillis());
				break;
			case esriTimeUnitsCenturies:
				calendar.setTime(tValue);
				calendar.add(Calendar.YEAR, 100 * offset);
				result = new Timestamp(calendar.getTimeInMillis());
				break;
			case esriTimeUnitsDays:
				calendar.setTime(tValue);
				calendar.add(Calendar.DATE, offset);
				result = new Timestamp(calendar.getTimeInMillis());
				break;
			case esriTimeUnitsDecades:
				calendar.setTime(tValue);
				calendar.add(Calendar.YEAR, 10 * offset);
				result = new Timestamp(calendar.getTimeInMillis());
				break;
			case esriTimeUnitsHours:
				calendar.setTime(tValue);
				calendar.add(Calendar.HOUR, offset);
				result = new Timestamp(calendar.getTimeInMillis());
				break;
			case esriTimeUnitsMilliseconds:
				calendar.setTime(tValue);
				calendar.add(Calendar.MILLISECOND, offset);
				result = new Timestamp(calendar.getTimeInMillis());
				break;
			case esriTimeUnitsMinutes:
				calendar.setTime(tValue);
				calendar.add(Calendar.MINUTE, offset);
				result = new Timestamp(calendar.getTimeInMillis());
				break;
			case esriTimeUnitsMonths:
				calendar.setTime(tValue);
				calendar.add(Calendar.MONTH, offset);
				result = new Timestamp(calendar.getTimeInMillis());
				break;
			case esriTimeUnitsWeeks:
				calendar.setTime(tValue);
				calendar.add(Calendar.DATE, 7 * offset);
				result = new Timestamp(calendar.getTimeInMillis());
			default:
				break;
		}

		return result;
	}

	@Override
	public List<SQLPart> declares() {
		// Holds at most one entry, the spatial variable declaration when getSpatialFilter created
		// one.
		List<SQLPart> variables = new ArrayList<SQLPart>();
		if (spatialDeclare != null) {
			variables.add(spatialDeclare);
		}
		return variables;
	}

	@Override
	public List<SQLPart> columns() {
		// The branches are checked in a fixed order: out statistics, then ids only, then count
		// only, then geometry output, then plain out fields; the first match decides the whole
		// column list.
		if (!CollectionUtils.isEmpty(flparam.getOutStatistics()))
			return outStatsHelper.getColumns();
		else if (flparam.isReturnIdsOnly()) {// Return only 'objectId' column
			// of the feature
			return Arrays.asList(new Expression(iView.getObjectIdField().getName()))
					.stream()
					.map(dialect.getQualifyFunction()::qualify)
					.collect(Collectors.toList());
		} else if (flparam.isReturnCountOnly()) {
			// Count-only requests project a single COUNT(*) through the dialect's COUNT function.
			IFunction func = dialect.getFunction("COUNT");
			return Arrays.asList(func.translate(new Expression(SQL.ASTERISK)))
					.stream()
					.map(dialect.getQualifyFunction()::qualify)
					.collect(Collectors.toList());
		} else if (flparam.isReturnGeometry()) {

			IGeometryField geometryField = iView.getGeometryField();

			SQLPart shape = null;
			// A real feature layer on a non-materializing query gets the geometry converted with
			// the dialect's ST_ASBINARY for the geometry type; otherwise the raw shape column is
			// passed through, and either way it is aliased to the geometry field's name.
			if (geometryField != null && featureLayer != null && !isMaterializingQuery()) {
				IFunction stasbin = dialect.getFunctionForDataType(
						geometryField, "ST_ASBINARY");
				shape = stasbin.translate(dialect.getQualifyFunction().qualify(
						"shape"));
				shape = shape.as(dialect.getQualifyFunction().qualify(iView.getGeometryField().getName()));
			} else if (geometryField != null) {
				shape = dialect.getQualifyFunction().qualify("shape");
				shape = shape.as(dialect.getQualifyFunction().qualify(iView.getGeometryField().getName()));
			}

			CompoundExpression cex = new CompoundExpression();

			// A null pOutFields is treated as empty, so only the shape column may remain.
			Optional.ofNullable(pOutFields).orElse(new ArrayList<IField>()).stream()
					.map(e -> dialect.getQualifyFunction().qualify(e.getName()))
					.forEach(cex::append);

			if(shape != null)
				cex.append(shape.SQL());

			return cex.toSQLPartList();
		}
		else {
			return pOutFields.stream()
					.map(e -> dialect.getQualifyFunction().qualify(new Expression(e.getName())))
					.collect(Collectors.toList());
		}
	}

	@Override
	public SQLPart from() {
		// The child context resolves to the subquery SQL, which is bracketed and followed by the
		// qualified alias, giving a derived table.
		SQLPart subselect = getResolvedContext(ANALYTIC_RESULTS_ALIAS);
		return new Expression(SQL.LEFT_BRACKET).append(subselect).append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify(ANALYTIC_RESULTS_ALIAS));
	}

	@Override
	public SQLPart where() {
		// Collects the request where clause, the non-spatial inherited conditions and an object id
		// filter; a single part is rendered directly, several are combined into one conjunction
		// first.
		Set<ICondition> allParts = new HashSet<ICondition>();

		if (flparam.getWhere() != null) {
			allParts.add(flparam.getWhere());
		}

		if(CollectionUtils.isNotEmpty(conditionsToUse)){
			allParts.addAll(conditionsToUse);
		}

		if (!CollectionUtils.isEmpty(flparam.getObjectIds())) {
			// The IN condition takes the object id field as its first term and each id as a
			// literal after it, so ids [5, 9] give terms [oid field, 5, 9].
			ITerm[] terms = new ITerm[flparam.getObjectIds().size() + 1];
			terms[0] = iView.getObjectIdField();
			for (int i = 1; i <= flparam.getObjectIds().size(); i++)
				terms[i] = new Literal(flparam.getObjectIds().get(i - 1));
			Condition objectIdFilter = new Condition(ConditionOperators.IN, terms);
			allParts.add(objectIdFilter);
		}

		CompoundExpression where = new CompoundExpression();
		if (allParts.size() == 1) {
			ITerm iterm = (ITerm) allParts.iterator().next();
			where.append(Expressions.toFilterSQLPart(dialect, this, iterm, true));
		} else if (allParts.size() > 1) {
			ICondition conjuct = Condition.conjunction(allParts);
			where.append(Expressions.toFilterSQLPart(dialect, this, conjuct, true));
		}
		try {
			// The time filter applies only to feature layers that define time info and to requests
			// that carry a time filter; appendIfEmpty decides on the AND connector before it.
			if (featureLayer != null && flparam.getTimeFilter() != null
					&& featureLayer.getTimeInfo() != null) {
				SQLPart timeinf = generateTimeExpression(
						flparam.getTimeFilter(),
						featureLayer.getTimeInfo());
				if (timeinf != null) {
					where.appendIfEmpty(SQL.AND).append(timeinf);
				}
			}
		} catch (Exception e) {
			// Any failure while building the time expression, such as an unmatched time unit name,
			// is rethrown as ADSInternalException with GENERAL_ERROR.
			throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
		}
		return where;
	}

	@Override
	public SQLPart having() {
		return null;
	}
	
	/**
	 * Returns false in this class; when true, OFFSET and LIMIT are suppressed and the geometry is
	 * selected without ST_ASBINARY.
	 */
	public boolean isMaterializingQuery(){
		return false;
	}

	@Override
	public SQLPart offset() {
		// OFFSET is emitted only for a positive result offset.
		if (flparam.getResultOffset() != null && flparam.getResultOffset() > 0 && !isMaterializingQuery())
			return new Expression(flparam.getResultOffset().toString());
		return null;
	}

	@Override
	public SQLPart limit() {
		
		// No limit is emitted when the where clause already bounds the object id span within the
		// layer's maximum record count and no smaller record count is requested.
		if (featureLayer != null && oidRange.isPresent() && oidRange.get() <= featureLayer.getMaxRecordCount()
				&& (flparam.getResultRecordCount() == null || flparam.getResultRecordCount() > oidRange.get())) {
			// Example: an OID span of 150 with a maximum record count of 1000 and a requested
			// count of 200, or none, returns no LIMIT; a requested count of 100 falls through and
			// yields LIMIT 100.
			return null;
		}
		if (flparam.getResultRecordCount() != null &&
				flparam.getResultRecordCount() > 0 && !isMaterializingQuery())
			return new Expression(flparam.getResultRecordCount().toString());
		return null;
	}

	@Override
	public List<SQLPart> orderBys() {
		// Ordering is delegated to the generator carried by the config the query was built from.
		return config.getOrderByGenerator().generate(iView, flparam, qualifyUtil, dialect);
	}

	@Override
	public List<SQLPart> groupBys() {
		// Mirrors columns(): statistics group by their own fields; ids, count and extent requests
		// never group.
		if (!CollectionUtils.isEmpty(flparam.getOutStatistics()))
			return outStatsHelper.getGroupBys();
		else if (flparam.isReturnIdsOnly() || flparam.isReturnCountOnly() || flparam.isReturnExtentOnly()) {
			return Collections.emptyList();
		} else if (flparam.isReturnDistinctValues()) {
			// Distinct values are produced by grouping on every out field except the geometry
			// field, which is removed from a copy of the list.
			List<IField> groups = new ArrayList<>(pOutFields);
			if(iView.getGeometryField() != null){
				groups.remove(iView.getGeometryField());
			}
			return groups.stream().map(of -> qualifyUtil.qualify(of.getName())).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	@Override
	public SQLPart qualify(IField e) {
		// The geometry field is always referred to as shape, matching the name columns() projects
		// and aliases.
		if(e.equals(iView.getGeometryField())){
			return qualifyUtil.qualify("shape");
		} else {
			return qualifyUtil.qualify(e.getName());
		}
	}

	@Override
	public Expression qualify(IEntity entityDefinition) {
		return null;
	}

	public OutStatisticsHelper getOutStatHelper() {
		return outStatsHelper;
	}

	/**
	 * Accepts one timestamp as an instant or two as a start and end range, and returns null for an
	 * empty or longer list or when no start time field is known. Any export time offset is first
	 * subtracted from the query times. A cumulative layer then matches everything up to the latest
	 * time; otherwise the instant or range branch chooses a comparison from which bounds and
	 * fields are present.
	 */
	public SQLPart generateTimeExpression(final List<Timestamp> time,ITimeInfo timeInfo) {
		SQLPart expression = null;
		if (time == null || CollectionUtils.isEmpty(time) || time.size() > 2
				|| timeInfo == null || timeInfo.getStartTimeField() == null) {
			return null;
		}

		boolean isTimeInstant = false;
		Timestamp minTimestamp;
		Timestamp maxTimestamp;
		if (time.size() == 1) {
			// Is time instant field
			isTimeInstant = true;
			Timestamp instant = time.get(0);
			minTimestamp = null;
			// An instant is carried as the maximum with no minimum, so the offset and cumulative
			// steps treat it like an open-ended range.
			maxTimestamp = instant == null ? null : instant;
		} else {
			// Is time range
			Timestamp startTime = time.get(0);
			Timestamp endTime = time.get(1);
			minTimestamp = startTime == null ? null : startTime;
			maxTimestamp = endTime == null ? null : endTime;
		}

		// Get the start time field
		String startTimeField = timeInfo.getStartTimeField() != null ? timeInfo
				.getStartTimeField().getName() : null;
		// Get end time field
		String endTimeField = timeInfo.getEndTimeField() != null ? timeInfo
				.getEndTimeField().getName() : null;
		// Handling Time Offset
		ITimeExportOptions exportOptions = timeInfo.getExportOptions();
		Integer timeOffset = exportOptions != null ? exportOptions.getTimeOffset() : null;
		esriTimeUnits timeOffsetUnits = exportOptions != null ? exportOptions.getTimeOffsetUnits() : null;
		// The offset is reversed by subtracting it from the query bounds. Example: an offset of 1
		// hour turns a 10:00 query time into 09:00. Converting the unit by name needs a matching
		// TimeOffsetUnits constant, or valueOf throws.
		if (exportOptions != null
				&& timeOffset != null
				&& timeOffsetUnits != null
				&& timeOffsetUnits != esriTimeUnits.esriTimeUnitsUnknown) {
			// Do reverse Time offset
			if (minTimestamp != null)
				minTimestamp = offsetTimeByUnits(minTimestamp, -timeOffset,
						TimeOffsetUnits.valueOf(timeOffsetUnits.name()));
			if (maxTimestamp != null)
				maxTimestamp = offsetTimeByUnits(maxTimestamp, -timeOffset,
						TimeOffsetUnits.valueOf(timeOffsetUnits.name()));
		}

		// Handling Cumulative date cumul
		Boolean timeDataCumulative = exportOptions != null ? exportOptions.isTimeDataCumulative() : null;
		// Cumulative data uses only the upper bound and returns null when there is none; with an
		// end field, both fields must be at or before that time, or null.
		if (exportOptions != null && timeDataCumulative != null
				&& timeDataCumulative == true) {
			// Get query time
			Date queryTime = maxTimestamp;
			if (queryTime == null) {
				return null;
			}
			if (endTimeField == null) {
				expression = startTimeLEMaxTime(queryTime, startTimeField);
			} else {
				expression = startTimeAndEndTimeLEMaxTimeCumul(queryTime,
						startTimeField, endTimeField);
			}
			return expression;
		}
		// Time instant Expression
		if (isTimeInstant) {
			// Without an end field the start time must equal the instant; with one, the instant
			// must fall between start and end, where a null on either side counts as open.
			if (endTimeField == null) {
				return minTimeStartTimeTimeInstant(maxTimestamp,
						startTimeField);
			} else {
				return maxTimeBetweenStartTAndEndTTimeInstant(maxTimestamp,
						startTimeField, endTimeField);
			}

		}
		// Each remaining branch matches one combination of which bounds and time fields are
		// present; a combination not covered leaves expression null, so no time filter is added.
		if (minTimestamp != null && maxTimestamp != null
				&& startTimeField != null && endTimeField != null) {
			return bothTWithinMinTimeAndMaxTime(minTimestamp, maxTimestamp,
					startTimeField, endTimeField);
		} else if (minTimestamp != null && maxTimestamp != null
				&& startTimeField != null && endTimeField == null) {
			return startTBetweenMaxTimeAndMinTime(minTimestamp, maxTimestamp,
					startTimeField);
		} else if (minTimestamp == null && maxTimestamp != null
				&& startTimeField != null && endTimeField == null) {
			return startTimeLEMaxTime(maxTimestamp, startTimeField);

		} else if (minTimestamp != null && maxTimestamp == null
				&& startTimeField != null && endTimeField == null) {
			return startTimeGEMinTime(minTimestamp, startTimeField);

		} else if (minTimestamp == null && maxTimestamp != null
				&& startTimeField != null && endTimeField != null) {
			return startTLEMaxTimeExt(maxTimestamp, startTimeField);

		} else if (minTimestamp != null && maxTimestamp == null
				&& startTimeField != null && endTimeField != null) {
			return startTAndEndTGEMinTime(minTimestamp, endTimeField);
		}

		return expression;
	}

	/**
	 * Range overlap: a row matches when either field is null or it starts at or before the maximum
	 * and ends at or after the minimum.
	 */
	private SQLPart bothTWithinMinTimeAndMaxTime(Date minTime,
			Date maxTime, String startTimeField, String endTimeField) {
		CompoundExpression res = new CompoundExpression();
		res.append(
				isNull(startTimeField)).append(SQL.OR)
				.append(isNull(endTimeField))
				.append(SQL.OR)
				.append(SQL.LEFT_BRACKET)
				.append(lsequals(startTimeField, maxTime))
				.append(SQL.AND)
				.append(grequals(endTimeField, minTime))
				.append(SQL.RIGHT_BRACKET);
		return SQL.wrap(SQL.LEFT_BRACKET, res, SQL.RIGHT_BRACKET);

	}

	/**
	 * Only an upper bound is known, so only the start field is tested against it, with null starts
	 * accepted.
	 */
	private SQLPart startTLEMaxTimeExt(Date maxTime, String startTimeField) {
		CompoundExpression res = new CompoundExpression();
		res.append(lsequals(startTimeField, maxTime))
				.append(SQL.OR)
				.append(isNull(startTimeField));
		return SQL.wrap(SQL.LEFT_BRACKET, res, SQL.RIGHT_BRACKET);
	}

	/**
	 * Only a lower bound is known, so only the end field is tested against it, with null ends
	 * accepted.
	 */
	private SQLPart startTAndEndTGEMinTime(Date minTime, String endTimeField) {
		CompoundExpression res = new CompoundExpression();
		res.append(grequals(endTimeField, minTime))
				.append(SQL.OR)
				.append(isNull(endTimeField));
		return SQL.wrap(SQL.LEFT_BRACKET, res, SQL.RIGHT_BRACKET);
	}

	private SQLPart maxTimeBetweenStartTAndEndTTimeInstant(
			Date maxTime,
			String startTimeField, String endTimeField) {
		CompoundExpression res = new CompoundExpression();
		res.append(SQL.LEFT_BRACKET)
				.append(lsequals(startTimeField, maxTime))
				.append(SQL.OR)
				.append(isNull(startTimeField))
				.append(SQL.RIGHT_BRACKET)
				.append(SQL.AND)
				.append(SQL.LEFT_BRACKET)
				.append(grequals(endTimeField, maxTime))
				.append(SQL.OR)
				.append(isNull(endTimeField))
				.append(SQL.RIGHT_BRACKET);
		return SQL.wrap(SQL.LEFT_BRACKET, res, SQL.RIGHT_BRACKET);
	}

	/**
	 * Both tests come from the single-bound helpers, each of which already accepts a null start,
	 * so a null start satisfies the whole range.
	 */
	private SQLPart startTBetweenMaxTimeAndMinTime(Date minTime,
			Date maxTime, String startTimeField) {
		CompoundExpression res = new CompoundExpression();
		res.append(SQL.LEFT_BRACKET)
				.append(startTimeGEMinTime(minTime, startTimeField))
				.append(SQL.RIGHT_BRACKET)
				.append(SQL.AND)
				.append(SQL.LEFT_BRACKET)
				.append(startTimeLEMaxTime(maxTime, startTimeField))
				.append(SQL.RIGHT_BRACKET);
		return SQL.wrap(SQL.LEFT_BRACKET, res, SQL.RIGHT_BRACKET);
	}

	private SQLPart startTimeGEMinTime(Date minTime, String startTimeField) {
		CompoundExpression res = new CompoundExpression();
		res.append(grequals(startTimeField, minTime))
				.append(SQL.OR)
				.append(isNull(startTimeField));
		return SQL.wrap(SQL.LEFT_BRACKET, res, SQL.RIGHT_BRACKET);
	}

	private SQLPart startTimeLEMaxTime(Date maxTime, String startTimeField) {
		CompoundExpression res = new CompoundExpression();
		res.append(lsequals(startTimeField, maxTime))
				.append(SQL.OR)
				.append(isNull(startTimeField));
		return SQL.wrap(SQL.LEFT_BRACKET, res, SQL.RIGHT_BRACKET);
	}

	private SQLPart startTimeAndEndTimeLEMaxTimeCumul(Date maxTime,
			String startTimeField, String endTimeField) {

		CompoundExpression res = new CompoundExpression();
		res.append(SQL.LEFT_BRACKET)
				.append(lsequals(startTimeField, maxTime))
				.append(SQL.OR)
				.append(isNull(startTimeField))
				.append(SQL.RIGHT_BRACKET)
				.append(SQL.AND)
				.append(SQL.LEFT_BRACKET)
				.append(lsequals(endTimeField, maxTime))
				.append(SQL.OR)
				.append(isNull(endTimeField))
				.append(SQL.RIGHT_BRACKET);

		return SQL.wrap(SQL.LEFT_BRACKET, res, SQL.RIGHT_BRACKET);
	}

	/**
	 * Equality on the start field, accepting null starts; it is passed the instant held in
	 * maxTimestamp.
	 */
	public SQLPart minTimeStartTimeTimeInstant(Date minTime,
			String startTimeField) {
		CompoundExpression res = new CompoundExpression();
		res.append(dateEquals(startTimeField, minTime))
				.append(SQL.OR)
				.append(isNull(startTimeField));
		return SQL.wrap(SQL.LEFT_BRACKET, res, SQL.RIGHT_BRACKET);
	}

	/**
	 * Produces a bracketed IS NULL test through the dialect's function for that operator on the
	 * qualified column.
	 */
	private SQLPart isNull(String col) {
		CompoundExpression res = new CompoundExpression(SQL.LEFT_BRACKET);
		res.append(dialect.getFunction(ConditionOperators.IS_NULL)
				.translate(qualifyUtil.qualify(col)));
		res.append(SQL.RIGHT_BRACKET);
		return res;
	}

	/**
	 * Each comparison helper binds the date as a "?" placeholder whose parameter type is chosen by
	 * getDateParameter for that column.
	 */
	private SQLPart dateEquals(String col, Date date) {
		CompoundExpression res = new CompoundExpression(SQL.LEFT_BRACKET);
		StatementParameter p = getDateParameter(date, col);
		SQLPart arg = new ValueExpression("?", p);
		res.append(dialect.getFunction(ConditionOperators.EQ).translate(
				qualifyUtil.qualify(col), arg));
		res.append(SQL.RIGHT_BRACKET);
		return res;
	}

	private SQLPart lsequals(String col, Date date) {

		CompoundExpression res = new CompoundExpression(SQL.LEFT_BRACKET);
		StatementParameter p = getDateParameter(date, col);
		SQLPart arg = new ValueExpression("?", p);

		res.append(dialect.getFunction(ConditionOperators.LTE).translate(
				qualifyUtil.qualify(col), arg));
		res.append(SQL.RIGHT_BRACKET);
		return res;
	}

	/**
	 * Builds >= part of the criterion
	 */
	private SQLPart grequals(String col,
			Date date) {
		CompoundExpression res = new CompoundExpression(SQL.LEFT_BRACKET);
		StatementParameter p = getDateParameter(date, col);
		SQLPart arg = new ValueExpression("?", p);
		res.append(dialect.getFunction(ConditionOperators.GTE).translate(
				qualifyUtil.qualify(col), arg));
		res.append(SQL.RIGHT_BRACKET);
		return res;
	}

	/**
	 * Looks up the column's catalog field in the view and reads its sqlType property: "91" binds a
	 * java.sql.Date, "93" a Timestamp, "92" a Time, and any other value binds the Date unchanged.
	 */
	private StatementParameter getDateParameter(Date date, String col) {
		IEntityField catalogField = ViewUtil.getEntityFieldByName(iView, col);
		String sqltype = ((IPropertySet) (ICatalogFieldInfo) catalogField.getFieldInfo())
				.getString("sqlType");
		if ("91".equals(sqltype)) {
			java.sql.Date sqlDate = new java.sql.Date(date.getTime());
			return new StatementParameter(sqlDate);
		} else if ("93".equals(sqltype)) {
			Timestamp sqlDate = new java.sql.Timestamp(date.getTime());
			return new StatementParameter(sqlDate);
		} else if ("92".equals(sqltype)) {
			Time sqlTime = new java.sql.Time(date.getTime());
			return new StatementParameter(sqlTime);
		} else {
			return new StatementParameter(date);
		}
	}
}
