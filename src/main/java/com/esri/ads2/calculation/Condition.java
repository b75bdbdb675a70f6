/*
 * Builds and inspects filter conditions made of an operator and terms. Static helpers split a
 * condition tree into its AND operands, test a condition for spatial operators or for fields that
 * belong to a given entity, and derive object-ID bounds. The single-condition getOIDMinimum and
 * getOIDMaximum read a two-term comparison between an OID field and an integer literal. The set
 * overloads fold those per-condition bounds into the smallest minimum and the largest maximum.
 * conjunction works the other way, joining a set back into one AND condition.
 */
package com.esri.ads2.calculation;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.calculation.IConditionOperator;
import com.esri.ads.dialect.featurelayer.calculation.ILiteral;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

public class Condition extends Expression implements ICondition {

    public Condition(IConditionOperator operator, ITerm... terms) {
        super(operator, terms);
    }

    public IConditionOperator getOperator() {
        return (IConditionOperator)operator;
    }
    public ITerm[] getTerms() {
        return terms;
    }

    public static Condition conjunction(Set<ICondition> conditions) {
        // The terms follow the set's iteration order.
        ICondition terms[] = conditions.toArray(new ICondition[]{});
        return new Condition(ConditionOperators.AND, terms);
    }

    public static boolean isSpatial(ICondition condition) {
        // Matches when the operator equals any SpatialOperators constant.
        return ArrayUtils.contains(SpatialOperators.values(), condition.getOperator());
    }

    public static boolean atLeastOneSpatial(Set<ICondition> conditions) {
        return conditions.stream().anyMatch(condition -> isSpatial(condition));
    }

    public static boolean isOnEntity(ICondition condition, IEntity currentEntity) {
        ITerm terms[] = condition.getTerms();
        // Starts true, so a condition with no entity-field terms counts as on the entity; a single
        // field of another entity makes the result false.
        boolean onEntity = true;
        for (ITerm term : terms) {
            if (term instanceof IEntityField) {
                onEntity &= ((IEntityField)term).getEntity().equals(currentEntity);
            }
        }
        return onEntity;
    }

    // Flattens nested AND conditions into the set of their non-AND operands.
    public static Set<ICondition> getAssociativeConditions(ICondition condition) {
        Set<ICondition> conditions = new HashSet<>();
        if (condition.getOperator() == ConditionOperators.AND) {
            ITerm terms[] = condition.getTerms();
            for (ITerm term : terms) {
                // Terms of an AND that are not conditions are dropped, and duplicates collapse in
                // the set; for example, AND(a, AND(b, c)) yields {a, b, c}.
                if (term instanceof ICondition) {
                    conditions.addAll(getAssociativeConditions((ICondition)term));
                }
            }
        } else {
            conditions.add(condition);
        }
        return conditions;
    }

    public static boolean isOIDCondition(ICondition condition) {
        ITerm terms[] = condition.getTerms();
        for (ITerm term : terms) {
            if (isOIDTerm(term)) return true;
        }
        return false;
    }

    static boolean isOIDTerm(ITerm term) {
        // Only fields typed as OID count, so a literal number alone never makes a condition an OID
        // condition.
        return term instanceof IField && ((IField)term).getType()== esriFieldType.esriFieldTypeOID;
    }

    static boolean isLiteral(ITerm term) {
        return term instanceof ILiteral;
    }

    public static Optional<Integer> getOIDMinimum(Set<ICondition> conditions) {
        // null means no condition has given a bound yet, so an empty set, or a set with no OID
        // comparisons, yields Optional.empty().
        Integer min = null;
        for (ICondition condition : conditions) {
            Optional<Integer> oidMinimum = getOIDMinimum(condition);
            if (oidMinimum.isPresent()) {
                if (min == null) {
                    min = oidMinimum.get();
                } else if (oidMinimum.get() < min) {
                    min = oidMinimum.get();
                }
            }
       }
       return min == null ? Optional.empty() : Optional.of(min);
    }

    public static Optional<Integer> getOIDMaximum(Set<ICondition> conditions) {
        Integer max = null;
        for (ICondition condition : conditions) {
            Optional<Integer> oidMaximum = getOIDMaximum(condition);
            if (oidMaximum.isPresent()) {
                if (max == null) {
                    max = oidMaximum.get();
                } else if (oidMaximum.get() > max) {
                    max = oidMaximum.get();
                }
            }
        }
        return max == null ? Optional.empty() : Optional.of(max);
    }

    // Lower OID bound implied by "OID > n", "OID >= n", "n < OID" or "n <= OID".
    static Optional<Integer> getOIDMinimum(ICondition condition) {
        ITerm terms[] = condition.getTerms();
        // Requires exactly two terms; any other shape gives no bound, and so does an OID field
        // compared with another field, because both branches need a literal.
        if (Condition.isOIDCondition(condition) && terms.length == 2) {
            if (isOIDTerm(terms[0]) && isLiteral(terms[1])) {
                // The literal's value is cast to Integer, so a literal holding another type throws
                // ClassCastException.
                Integer value = (Integer)((ILiteral)terms[1]).getValue();
                // The operator must be a ConditionOperators value for this cast to succeed.
                ConditionOperators op = (ConditionOperators)condition.getOperator();
                switch (op) {
                    case GT:
                        // IDs are integers, so a strict comparison moves the bound by one: OID > 5
                        // means the first match is 6.
                        return Optional.of(value+1);
                    case GTE:
                        return Optional.of(value);
                    default:
                        return Optional.empty();
                }
            } else if (isOIDTerm(terms[1]) && isLiteral(terms[0])) {
                Integer value = (Integer)((ILiteral)terms[0]).getValue();
                ConditionOperators op = (ConditionOperators)condition.getOperator();
                switch (op) {
                    case LT:
                        return Optional.of(value+1);
                    case LTE:
                        return Optional.of(value);
                    default:
                        return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }

    // Upper OID bound implied by "OID < n", "OID <= n", "n > OID" or "n >= OID".
    static Optional<Integer> getOIDMaximum(ICondition condition) {
        ITerm terms[] = condition.getTerms();
        if (Condition.isOIDCondition(condition) && terms.length == 2) {
            if (isOIDTerm(terms[0]) && isLiteral(terms[1])) {
                Integer value = (Integer)((ILiteral)terms[1]).getValue();
                ConditionOperators op = (ConditionOperators)condition.getOperator();
                switch (op) {
                    case LT:
                        // OID < 10 means the last match is 9, while OID <= 10 gives 10.
                        return Optional.of(value-1);
                    case LTE:
                        return Optional.of(value);
                    default:
                        return Optional.empty();
                }
            } else if (isOIDTerm(terms[1]) && isLiteral(terms[0])) {
                Integer value = (Integer)((ILiteral)terms[0]).getValue();
                ConditionOperators op = (ConditionOperators)condition.getOperator();
                switch (op) {
                    case GT:
                        return Optional.of(value-1);
                    case GTE:
                        return Optional.of(value);
                    default:
                        return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }

}
