package com.esri.ads2.deserialize;

import com.fasterxml.jackson.databind.InjectableValues;

import java.util.HashMap;
import java.util.Map;

/**
 * Essentially an extension of the {@link InjectableValues.Std} class - included here to give access to the 
 * values Map via {@link #getValues()}.
 */
public class ReadableInjectableValues extends InjectableValues.Std {

    /**
     * Starts with an empty value map.
     */
    public ReadableInjectableValues() {
    }
    
    public ReadableInjectableValues(Map<String, Object> values) {
        super(values);
    }
    
    /**
     * Exposes the values Map structure.
     * @return The {@link Map}, copied.
     */
    public Map<String, Object> getValues() {
        // A copy is returned, so callers cannot change the injected values through it.
        return new HashMap<>(_values);
    }

    /**
     * These overrides narrow the return type, so chained addValue calls keep the
     * ReadableInjectableValues type.
     */
    @Override
    public ReadableInjectableValues addValue(String key, Object value) {
        super.addValue(key, value);
        return this;
    }

    @Override
    public ReadableInjectableValues addValue(Class<?> classKey, Object value) {
        super.addValue(classKey, value);
        return this;
    }
}
