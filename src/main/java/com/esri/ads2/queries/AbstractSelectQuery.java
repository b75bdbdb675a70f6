package com.esri.ads2.queries;

import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.queries.util.QualifyUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Base of a select query tree. Children are registered under string keys and assembled before
 * their parent, and their SQL is stored as resolved parts. The topmost query also gathers
 * declarations, WITH entries and footers from every node in the tree.
 */
public abstract class AbstractSelectQuery implements ISelectQuery {
    public static final String DEFAULT_OID = "esri_oid";

    protected FunctionDialect dialect;
    public final QualifyUtil qualifyUtil;
    public boolean isView;
    private Map<String, ISelectQuery> childQueries;
    private Map<String, SQLPart> resolvedQueries;
    private List<SQLPart> allDeclares;
    private List<SQLPart> allWiths;
    private List<SQLPart> allFooters;

    public AbstractSelectQuery(FunctionDialect dialect) {
        this.dialect = dialect;
        qualifyUtil = new QualifyUtil(dialect);
        childQueries = new HashMap<>();
        resolvedQueries = new HashMap<>();
        allDeclares = new LinkedList<>();
        allWiths = new LinkedList<>();
        allFooters = new LinkedList<>();
    }

    /**
     * Will retrieve the resolved SQLPart of a child context.
     *
     * @param key the key of the child context
     * @return the generated SQLPart for the specified key, or a {{key}} placeholder if it is not resolved
     */
    @Override
    public SQLPart getResolvedContext(String key) {
        // An unknown or not yet resolved key returns a "{{key}}" placeholder expression rather
        // than null.
        if (resolvedQueries.containsKey(key)) {
            return resolvedQueries.get(key);
        }
        return new Expression("{{" + key + "}}");
    }

    /**
     * @param key the key of the child context
     * @return returns true if the child queries contains a SelectQuery with the specified key
     */
    @Override
    public boolean hasResolvedContext(String key) {
        // This checks the registered children, not the resolved map, so it is already true for a
        // child added before assemble has run.
        return childQueries.containsKey(key);
    }

    /**
     * @return the childQueries
     */
    @Override
    public Map<String, ISelectQuery> getChildQueries() {
        return childQueries;
    }

    /**
     * @return the resolvedQueries
     */
    @Override
    public Map<String, SQLPart> getResolvedQueries() {
        return resolvedQueries;
    }

    /**
     * Will register a child select context with the current context.
     * @param key the key of the specified context
     * @param selectContext the context to add
     */
    protected void addChildSelectContext(String key, ISelectQuery selectContext) {
        childQueries.put(key, selectContext);
    }

    /**
     * Will assemble the current context using the specified assembler.
     * @param assembler The assembler for this context
     * @return the assembled SQLPart, or null if no assembler is given
     */
    @Override
    public SQLPart assemble(IQueryAssembler assembler) {
        return assemble(assembler, true);
    }

    /**
     * Will assemble the current context using the specified assembler and optionally declaring variables.
     * @param assembler The assembler for this context
     * @param includeVariables true to indicate that SQLPart variables should be included
     * @return the assembled SQLPart, or null if no assembler is given
     */
    @Override
    public SQLPart assemble(IQueryAssembler assembler, boolean includeVariables) {
        // Children are assembled first so that getResolvedContext returns their SQL rather than
        // placeholders while this level is built. Children are called with includeVariables false,
        // so only the top level collects and emits declarations.
        resolveChildren(assembler);
        if (includeVariables) {
            // The collected lists are appended to and never cleared. Assembling the same instance
            // again with variables adds the WITH entries and footers a second time, while
            // declarations stay deduplicated.
            collectTopMostSQLParts();
        }
        if (assembler != null) {
            return assembler.assemble(this, includeVariables);
        }
        return null;
    }

    /**
     * @return the list of SQLPart variables.
     */
    @Override
    public List<SQLPart> getAllVariables() {
        return allDeclares;
    }

    /**
     * @return the list of all SQLPart with statements collected from the whole tree.
     */
    @Override
    public List<SQLPart> getAllWiths() {
        return allWiths;
    }

    /**
     * @return the list of all SQLPart footers collected from the whole tree.
     */
    @Override
    public List<SQLPart> getAllFooters() {
        return allFooters;
    }

    private void resolveChildren(IQueryAssembler assembler) {
        for (Map.Entry<String, ISelectQuery> childContextEntry : childQueries.entrySet()) {
            ISelectQuery childContext = childContextEntry.getValue();
            String key = childContextEntry.getKey();
            // A repeated assembly overwrites the previous result for each key.
            resolvedQueries.put(key, childContext.assemble(assembler, false));
        }
    }

    private void collectTopMostSQLParts() {
        // This is an iterative depth-first walk that starts with this query itself. Children come
        // from a HashMap, so the order in which sibling WITH entries are collected is not fixed.
        Deque<ISelectQuery> queryStack = new ArrayDeque<>();
        queryStack.push(this);

        while (!queryStack.isEmpty()) {
            ISelectQuery query = queryStack.pop();

            collectDeclares(query.declares());
            collectWiths(query.withs());
            collectFooters(query.footer());

            for (ISelectQuery child : query.getChildQueries().values()) {
                queryStack.push(child);
            }
        }
    }

    private void collectDeclares(List<SQLPart> variables) {
        if (CollectionUtils.isNotEmpty(variables)) {

            for (SQLPart variable : variables) {
                // Declarations are deduplicated by their SQL text, and the first occurrence wins.
                // Each check scans the whole list.
                boolean found = allDeclares.stream().anyMatch(elm -> elm.SQL().equals(variable.SQL()));
                if (!found) {
                    allDeclares.add(variable);
                }
            }
        }
    }

    private void collectWiths(List<SQLPart> withs) {
        if (CollectionUtils.isNotEmpty(withs)) {
            // WITH entries are not deduplicated.
            allWiths.addAll(withs);
        }
    }

    private void collectFooters(SQLPart footer) {
        // A footer is skipped when it is null or its SQL is empty.
        if (footer != null && StringUtils.isNotEmpty(footer.SQL())) {
            allFooters.add(footer);
        }
    }
}
