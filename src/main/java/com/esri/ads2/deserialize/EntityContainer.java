package com.esri.ads2.deserialize;

import com.esri.ads2.Entity;

/**
 * Implementers should be able to expose the available {@link Entity}s to {@link EntityField} instances
 * via a call to {@link #byName(java.lang.String)}.
 * @see #byName(java.lang.String)
 * @see EntityField
 */
public interface EntityContainer {
    /**
     * EntityTreeContext returns null when no entity has the name.
     */
    Entity byName(String name);
}
