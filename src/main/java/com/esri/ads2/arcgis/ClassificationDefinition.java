/*
 * Turns a JSON classification definition into public fields and can write those fields back out
 * with toJSONObject. The constructor reads the type first, because the type decides which checks
 * run next: class-breaks rules or unique-value rules. It then reads the optional default symbol,
 * label, base symbol, color ramp and delimiter keys. Any JSON error or invalid value comes out as
 * an ADSInternalException with GENERAL_ERROR. The getters hand the parsed values to
 * IClassificationDefinition callers, and the String getters return the enum names.
 */
package com.esri.ads2.arcgis;

import com.esri.ads.dialect.featurelayer.IClassificationDefinition;
import com.esri.ads.dialect.featurelayer.esriClassificationMethod;
import com.esri.ads.dialect.featurelayer.esriClassificationType;
import com.esri.ads.dialect.featurelayer.esriNormalizationType;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.common.renderer.helpers.ColorRamp;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassificationDefinition implements IClassificationDefinition {
    /**
     * These key names are used both for parsing and for the output of toJSONObject, so renaming
     * one changes both directions.
     */
    public static final String TYPE = "type";
    public static final String UNIQUE_VALUE_FIELDS = "uniqueValueFields";
    public static final String FIELD_DELIMITER = "fieldDelimiter";
    public static final String BASE_SYMBOL = "baseSymbol";
    public static final String DEFAULT_SYMBOL = "defaultSymbol";
    public static final String COLOR_RAMP = "colorRamp";
    public static final String BREAK_COUNT = "breakCount";
    public static final String DEFAULT_LABEL = "defaultLabel";
    public static final String STANDARD_DEVIATION_INTERVAL = "standardDeviationInterval";
    public static final String NORMALIZATION_TYPE = "normalizationType";
    public static final String NORMALIZATION_FIELD = "normalizationField";
    public static final String NORMALIZATION_TOTAL = "normalizationTotal";
    public static final String CLASSIFICATION_FIELD = "classificationField";
    public static final String CLASSIFICATION_METHOD = "classificationMethod";
    
    public esriClassificationType type;
    /**
     * Only unique-value definitions fill this list. It starts empty, so class-breaks definitions
     * serialize an empty array.
     */
    public List<String> uniqueValueFields = new LinkedList<String>();
    /**
     * Defaults to a comma. setClassBreaksDef may overwrite it, and the constructor overwrites it
     * again when the key is present.
     */
    public String fieldDelimiter = ",";
    public JSONObject defaultSymbol;
    public JSONObject baseSymbol;
    public ColorRamp colorRamp;
    /**
     * The raw ramp JSON is kept next to the parsed ColorRamp because toJSONObject writes this
     * JSON, not the ColorRamp.
     */
    public JSONObject colorRampJSON;
    public String defaultLabel;
    public Double standardDeviationInterval;
    public String classificationField;
    public esriClassificationMethod classificationMethod;
    /**
     * The default keeps the value non-null when the key is absent, which toJSONObject relies on
     * when it calls name().
     */
    public esriNormalizationType normalizationType = esriNormalizationType.esriNormalizeByNothing;
    public String normalizationField;
    public Integer normalizationTotal;
    /**
     * Zero means the count is not set. For class breaks, only the standard deviation method
     * accepts zero.
     */
    public int breakCount = 0;
    
    /**
     * Leaves type null, so setType must be called before toJSONObject, toString or getType,
     * because each of these calls name() on the type.
     */
    public ClassificationDefinition() {}

    public ClassificationDefinition(JSONObject jclassification) throws ADSInternalException {

        try {
            // A missing or non-string "type" key throws a JSONException, which the catch below
            // wraps.
            setType(jclassification.getString(TYPE));
            // A type that is neither of these two skips the type-specific checks entirely.
            if (type == esriClassificationType.classBreaksDef) {
            	setClassBreaksDef(jclassification);
            } else if (type == esriClassificationType.uniqueValueDef) {
                setUniqueValueDef(jclassification);
            }

            if (jclassification.has(DEFAULT_SYMBOL)) {
                defaultSymbol = jclassification.getJSONObject(DEFAULT_SYMBOL);
            }

            if (jclassification.has(DEFAULT_LABEL)) {
                defaultLabel = jclassification.getString(DEFAULT_LABEL);
            }

            if (jclassification.has(BASE_SYMBOL)) {
                baseSymbol = jclassification.getJSONObject(BASE_SYMBOL);
            }

            if (jclassification.has(COLOR_RAMP)) {
                colorRampJSON = jclassification.getJSONObject(COLOR_RAMP);
                
                // Any failure while building the ramp is wrapped, not only a JSONException.
                try {
                	colorRamp = new ColorRamp(colorRampJSON);
                }
                catch (Exception e) {
                    throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
                }	
            }

            // Runs after setClassBreaksDef and reads the same key, so for class breaks the result
            // is the same.
            if (jclassification.has(FIELD_DELIMITER)) {
            	fieldDelimiter = jclassification.getString(FIELD_DELIMITER);
            }
        }
        catch (JSONException e) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }
    }
    
    /**
     * Requires a non-empty array and appends its elements in order. Because the list starts empty
     * and this runs once per instance, the list ends up holding exactly these fields.
     */
    private void setUniqueValueDef(JSONObject jclassification)
            throws ADSInternalException {

        // The has check runs first, so getJSONArray is only reached when the key exists. A value
        // that is not an array still throws a JSONException.
        if (!jclassification.has(UNIQUE_VALUE_FIELDS) ||
            jclassification.getJSONArray(UNIQUE_VALUE_FIELDS).length() <= 0) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not parse unique value fields.");
        }
        
        JSONArray valueFields = jclassification.getJSONArray(UNIQUE_VALUE_FIELDS);
        for (int index = 0; index < valueFields.length(); index ++) {
            uniqueValueFields.add(valueFields.getString(index));
        }
    }

    /**
     * Checks run in this order: classification field, method, then optional normalization keys,
     * then break count, then the interval. For example, a standard deviation method with no
     * breakCount passes the count check with 0, but it still needs standardDeviationInterval.
     */
    private void setClassBreaksDef(JSONObject jclassification)
            throws ADSInternalException {
    	
    	if (!jclassification.has(CLASSIFICATION_FIELD)) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not parse classification field.");
        }
    	classificationField = jclassification.getString(CLASSIFICATION_FIELD);

        if (!jclassification.has(CLASSIFICATION_METHOD)) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not parse classification method");
        }
        // fromString returns null for a name it does not recognize, and the check below turns that
        // null into an error.
        classificationMethod = esriClassificationMethod.fromString(jclassification.getString(CLASSIFICATION_METHOD));
        if (classificationMethod == null) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not parse classification method.");
        }
    	
        if (jclassification.has(FIELD_DELIMITER)) {
            fieldDelimiter = jclassification.getString(FIELD_DELIMITER);
        }
        else {
            fieldDelimiter = ",";
        }

        if (jclassification.has(NORMALIZATION_FIELD)) {
            normalizationField = jclassification.getString(NORMALIZATION_FIELD);
        }
        if (jclassification.has(NORMALIZATION_TYPE)) {
            normalizationType = esriNormalizationType.fromString(jclassification.getString(NORMALIZATION_TYPE));
            if (normalizationType == null) {
            	throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not parse normalization type");
            }
        }
        if (jclassification.has(BREAK_COUNT)) {
            // optInt yields 0 for a value it cannot read as a number. Such a value then fails the
            // check below unless the method is standard deviation.
            breakCount = jclassification.optInt(BREAK_COUNT);
        }
        // Examples: 5 with any method passes. 0 passes only with standard deviation. -1 always
        // throws.
        if (breakCount < 0 ||
            (breakCount == 0 && classificationMethod != esriClassificationMethod.esriClassifyStandardDeviation)) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not parse break count");
        }
        if (jclassification.has(NORMALIZATION_TOTAL)) {
            // Unlike optInt above, getInt throws a JSONException for a value that is not numeric.
            normalizationTotal = jclassification.getInt(NORMALIZATION_TOTAL);
        }
        if (jclassification.has(STANDARD_DEVIATION_INTERVAL)) {
            standardDeviationInterval = jclassification.getDouble(STANDARD_DEVIATION_INTERVAL);
        }
        else if (classificationMethod == esriClassificationMethod.esriClassifyStandardDeviation) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not parse standard deviation interval.");
        }
    }

    /**
     * Calling this after construction replaces the type without rerunning the class-breaks or
     * unique-value checks.
     */
    public void setType(String type) throws ADSInternalException {

        this.type = esriClassificationType.fromString(type);
        if (this.type == null) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Could not parse classification type.");
        }
    }
    

    /**
     * type and normalizationType must be non-null, since name() is called on each. org.json's put
     * drops a key whose value is null, so unset optional fields, including classificationMethod,
     * are left out.
     */
    public JSONObject toJSONObject() {

        JSONObject output = new JSONObject();

        output.put(TYPE, type.name());
        // The list is written as a JSON array.
        output.put(UNIQUE_VALUE_FIELDS, uniqueValueFields);
        output.put(FIELD_DELIMITER, fieldDelimiter);
        output.put(BASE_SYMBOL, baseSymbol);
        output.put(DEFAULT_SYMBOL,defaultSymbol );
        output.put(COLOR_RAMP,colorRampJSON );
        // breakCount is a primitive, so it is always written, even as 0 for unique-value
        // definitions.
        output.put(BREAK_COUNT, breakCount);
        output.put(DEFAULT_LABEL, defaultLabel);
        output.put(STANDARD_DEVIATION_INTERVAL, standardDeviationInterval);
        output.put(NORMALIZATION_TYPE, normalizationType.name());
        output.put(NORMALIZATION_FIELD, normalizationField);
        output.put(NORMALIZATION_TOTAL, normalizationTotal);
        output.put(CLASSIFICATION_FIELD, classificationField);
        output.put(CLASSIFICATION_METHOD, classificationMethod == null ? null : classificationMethod.name());

        return output;
    }

    @Override
    public String toString() {
        // Delegates to toJSONObject, so it has the same need for a non-null type.
        return toJSONObject().toString();
    }
    
    @Override
    public esriClassificationType getTypeValue() { 
    	return type; 
    }
    @Override
    public String getClassificationField() {
    	return classificationField; 
    }
    public esriClassificationMethod getClassificationMethodValue() {
    	return classificationMethod;
    }
    @Override
    public String getNormalizationField() {
    	return normalizationField;
    }
    @Override
    public esriNormalizationType getNormalizationTypeValue() {
    	return normalizationType; 
    }
    @Override
    public List<String> getUniqueValueFields() { 
    	return uniqueValueFields; 
    }
    /**
     * These three getters call name(), so they throw a NullPointerException when the underlying
     * value is null. For example, getClassificationMethod throws on a unique-value definition.
     */
    public String getType() { return getTypeValue().name(); }
    public String getClassificationMethod() { return getClassificationMethodValue().name(); }
    public String getNormalizationType() { return getNormalizationTypeValue().name(); }
}
