package com.esri.ads2.queries;

import com.esri.ads.sql.SQLPart;

/**
 * Converts a given Select Context into its corresponding SQLPart value for a generator context to apply. 
 *
 */
public interface IQueryAssembler {
    /**
     * Will generate an SQLPart instance based upon the parts of the supplied context.
     *
     * @param ctx The SelectContext to perform the assembly on
     * @return the generated SQLPart
     */
    SQLPart assemble(AbstractSelectQuery ctx);

    /**
     * Will generate an SQLPart instance based upon the parts of the supplied context with an optional parameter for
     * including the collected variables.
     *
     * @param ctx The SelectContext to perform the assembly on
     * @param includeVariables If true the collected variable declarations are included.
     * @return the generated SQLPart
     */
    SQLPart assemble(AbstractSelectQuery ctx, boolean includeVariables);
}
