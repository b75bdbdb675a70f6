package com.esri.ads2.queries;

import com.esri.ads.sql.SQLPart;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One node of a select query tree. Only columns and from have no default. The other clauses
 * default to null or an empty list, which the assembler treats as absent.
 */
public interface ISelectQuery {

    /**
     * Will retrieve the resolved SQLPart of a child context.
     *
     * @param key the key of the child context
     * @return the generated SQLPart for the specified key
     */
    SQLPart getResolvedContext(String key);

    /**
     * @return the childQueries
     */
    Map<String, ISelectQuery> getChildQueries();

    /**
     * @return the resolvedQueries
     */
    Map<String, SQLPart> getResolvedQueries();

    /**
     * @param key the key of the child context
     * @return returns true if the child queries contains a SelectQuery with the specified key
     */
    boolean hasResolvedContext(String key);

    /**
     * Will assemble the current context using the specified assembler.
     *
     * @param assembler The assembler for this context
     * @return the assembled SQLPart
     */
    SQLPart assemble(IQueryAssembler assembler);

    /**
     * Will assemble the current context using the specified assembler and optionally declaring variables.
     *
     * @param assembler The assembler for this context
     * @param includeVariables true to indicate that SQLPart variables should be included
     * @return the assembled SQLPart
     */
    SQLPart assemble(IQueryAssembler assembler, boolean includeVariables);

    /**
     * @return the list of SQLPart variables.
     */
    List<SQLPart> getAllVariables();

    /**
     * @return the list of all SQLPart footers collected from the whole tree.
     */
    List<SQLPart> getAllFooters();

    /**
     * @return the list of all SQLPart with statements collected from the whole tree.
     */
    List<SQLPart> getAllWiths();

    /**
     * Declarations from every node are collected at the top and deduplicated by SQL text.
     */
    default List<SQLPart> declares() {
        return Collections.emptyList();
    };

    /**
     * WITH entries from every node are hoisted into a single WITH clause on the top-level
     * statement.
     */
    default List<SQLPart> withs() {
        return Collections.emptyList();
    };

    List<SQLPart> columns();

    SQLPart from();

    /**
     * Returning null means no WHERE clause is written.
     */
    default SQLPart where() {
        return null;
    };

    default SQLPart having() {
        return null;
    };

    default SQLPart offset() {
        return null;
    };

    default SQLPart limit() {
        return null;
    };

    default List<SQLPart> orderBys() {
        return Collections.emptyList();
    };

    default List<SQLPart> groupBys() {
        return Collections.emptyList();
    };

    /**
     * A footer is appended verbatim after OFFSET.
     */
    default SQLPart footer() {
        return null;
    };
}
