package com.esri.stdquery;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * This class provides an empty implementation of {@link StdSQLVisitor},
 * which can be extended to create a visitor which only needs to handle a subset
 * of the available methods.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public class StdSQLBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements StdSQLVisitor<T> {
	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitBracketedBoolean(StdSQLParser.BracketedBooleanContext ctx) {
		// Visiting stops early if shouldVisitNextChild returns false. Otherwise every child is
		// visited and the last result is returned.
		return visitChildren(ctx);
	}

	/**
	 * Default for the IsNotNull alternative: returns visitChildren(ctx), which is the last child's
	 * result.
	 */
	@Override
	public T visitIsNotNull(StdSQLParser.IsNotNullContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitNot(StdSQLParser.NotContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitLike(StdSQLParser.LikeContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitOr(StdSQLParser.OrContext ctx) {
		// The default aggregateResult keeps only the newer value, so only the last child's result
		// is returned. An evaluator that does not override this loses the left operand of the Or.
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitIn(StdSQLParser.InContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitComparison(StdSQLParser.ComparisonContext ctx) {
		// Children are visited left to right and each result replaces the one before. The returned
		// value therefore comes from whichever child is last, and that child may be a token rather
		// than an operand.
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitAnd(StdSQLParser.AndContext ctx) {
		// As with visitOr, the default aggregation drops the left operand's result, so a subclass
		// has to override this to combine both sides.
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitBetween(StdSQLParser.BetweenContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitIsNull(StdSQLParser.IsNullContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitCast(StdSQLParser.CastContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitNull(StdSQLParser.NullContext ctx) {
		// When ctx has no children, this returns defaultResult(), which is null by default. A
		// caller cannot tell that apart from a child that returned null.
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitMultiplyOrDivide(StdSQLParser.MultiplyOrDivideContext ctx) {
		// Only the last child's result is kept, so neither the operator nor the left operand
		// affects the value unless this is overridden.
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitNumericLiteral(StdSQLParser.NumericLiteralContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitDateLiteral(StdSQLParser.DateLiteralContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitNegation(StdSQLParser.NegationContext ctx) {
		// Children pass through unchanged and nothing here applies a sign, so a subclass that
		// computes values has to negate the result itself.
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitExtract(StdSQLParser.ExtractContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitCaseWhen(StdSQLParser.CaseWhenContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitBracketed(StdSQLParser.BracketedContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * Default for the CurrentTimestamp alternative. If every child is a token, each one goes
	 * through visitTerminal, so the result is defaultResult(), null unless overridden.
	 */
	@Override
	public T visitCurrentTimestamp(StdSQLParser.CurrentTimestampContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitColumn(StdSQLParser.ColumnContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitDateValue(StdSQLParser.DateValueContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitAddOrSubtract(StdSQLParser.AddOrSubtractContext ctx) {
		// Only the last child's result is kept, so neither the operator nor the left operand
		// affects the value unless this is overridden.
		return visitChildren(ctx);
	}

	/**
	 * Default for the WindowFuncMax alternative: delegates to visitChildren, so no maximum is
	 * computed here.
	 */
	@Override
	public T visitWindowFuncMax(StdSQLParser.WindowFuncMaxContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitNullIf(StdSQLParser.NullIfContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitUnaryRight(StdSQLParser.UnaryRightContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitSubstitute(StdSQLParser.SubstituteContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * Default for the WindowFuncStddev alternative: delegates to visitChildren, so no deviation is
	 * computed here.
	 */
	@Override
	public T visitWindowFuncStddev(StdSQLParser.WindowFuncStddevContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * Default for the CurrentDate alternative. Token children go through visitTerminal, so with no
	 * rule children the result is defaultResult().
	 */
	@Override
	public T visitCurrentDate(StdSQLParser.CurrentDateContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitSubstring(StdSQLParser.SubstringContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitTimestampLiteral(StdSQLParser.TimestampLiteralContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitTrim(StdSQLParser.TrimContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitPosition(StdSQLParser.PositionContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitReference(StdSQLParser.ReferenceContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitDayofWeek(StdSQLParser.DayofWeekContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitDateDif(StdSQLParser.DateDifContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitDate(StdSQLParser.DateContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitStringLiteral(StdSQLParser.StringLiteralContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * Default for the WindowFuncAvg alternative: delegates to visitChildren, so no average is
	 * computed here.
	 */
	@Override
	public T visitWindowFuncAvg(StdSQLParser.WindowFuncAvgContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * Default for the WindowFuncMin alternative: delegates to visitChildren, so no minimum is
	 * computed here.
	 */
	@Override
	public T visitWindowFuncMin(StdSQLParser.WindowFuncMinContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitValue(StdSQLParser.ValueContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitCurrentTime(StdSQLParser.CurrentTimeContext ctx) {
		// Token children go through visitTerminal, so with no rule children the result is
		// defaultResult(), null unless overridden.
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitNegativeNumericalLiteral(StdSQLParser.NegativeNumericalLiteralContext ctx) {
		// Nothing here applies a sign to the child results, so a subclass that computes values has
		// to negate the result itself.
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitDualArgument(StdSQLParser.DualArgumentContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p/>
	 * The default implementation returns the result of calling
	 * {@link AbstractParseTreeVisitor#visitChildren} on {@code ctx}.
	 */
	@Override
	public T visitTimeLiteral(StdSQLParser.TimeLiteralContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * Default for the WindowFuncSum alternative: delegates to visitChildren, so no sum is computed
	 * here.
	 */
	@Override
	public T visitWindowFuncSum(StdSQLParser.WindowFuncSumContext ctx) {
		return visitChildren(ctx);
	}
}
