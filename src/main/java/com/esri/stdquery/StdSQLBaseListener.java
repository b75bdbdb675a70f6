package com.esri.stdquery;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link StdSQLListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
@SuppressWarnings("all")
public class StdSQLBaseListener implements StdSQLListener {
	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterBracketedBoolean(StdSQLParser.BracketedBooleanContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitBracketedBoolean(StdSQLParser.BracketedBooleanContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterIsNotNull(StdSQLParser.IsNotNullContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitIsNotNull(StdSQLParser.IsNotNullContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterNot(StdSQLParser.NotContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitNot(StdSQLParser.NotContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterLike(StdSQLParser.LikeContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitLike(StdSQLParser.LikeContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterOr(StdSQLParser.OrContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitOr(StdSQLParser.OrContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterIn(StdSQLParser.InContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitIn(StdSQLParser.InContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterComparison(StdSQLParser.ComparisonContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitComparison(StdSQLParser.ComparisonContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterAnd(StdSQLParser.AndContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitAnd(StdSQLParser.AndContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterBetween(StdSQLParser.BetweenContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitBetween(StdSQLParser.BetweenContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterIsNull(StdSQLParser.IsNullContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitIsNull(StdSQLParser.IsNullContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterCast(StdSQLParser.CastContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitCast(StdSQLParser.CastContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterNull(StdSQLParser.NullContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitNull(StdSQLParser.NullContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterMultiplyOrDivide(StdSQLParser.MultiplyOrDivideContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitMultiplyOrDivide(StdSQLParser.MultiplyOrDivideContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterNumericLiteral(StdSQLParser.NumericLiteralContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitNumericLiteral(StdSQLParser.NumericLiteralContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterDateLiteral(StdSQLParser.DateLiteralContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitDateLiteral(StdSQLParser.DateLiteralContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterNegation(StdSQLParser.NegationContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitNegation(StdSQLParser.NegationContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterExtract(StdSQLParser.ExtractContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitExtract(StdSQLParser.ExtractContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterCaseWhen(StdSQLParser.CaseWhenContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitCaseWhen(StdSQLParser.CaseWhenContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterBracketed(StdSQLParser.BracketedContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitBracketed(StdSQLParser.BracketedContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterCurrentTimestamp(StdSQLParser.CurrentTimestampContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitCurrentTimestamp(StdSQLParser.CurrentTimestampContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterColumn(StdSQLParser.ColumnContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitColumn(StdSQLParser.ColumnContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterDateValue(StdSQLParser.DateValueContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitDateValue(StdSQLParser.DateValueContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterAddOrSubtract(StdSQLParser.AddOrSubtractContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitAddOrSubtract(StdSQLParser.AddOrSubtractContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterWindowFuncMax(StdSQLParser.WindowFuncMaxContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitWindowFuncMax(StdSQLParser.WindowFuncMaxContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterNullIf(StdSQLParser.NullIfContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitNullIf(StdSQLParser.NullIfContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterUnaryRight(StdSQLParser.UnaryRightContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitUnaryRight(StdSQLParser.UnaryRightContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterSubstitute(StdSQLParser.SubstituteContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitSubstitute(StdSQLParser.SubstituteContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterWindowFuncStddev(StdSQLParser.WindowFuncStddevContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitWindowFuncStddev(StdSQLParser.WindowFuncStddevContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterCurrentDate(StdSQLParser.CurrentDateContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitCurrentDate(StdSQLParser.CurrentDateContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterSubstring(StdSQLParser.SubstringContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitSubstring(StdSQLParser.SubstringContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterTimestampLiteral(StdSQLParser.TimestampLiteralContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitTimestampLiteral(StdSQLParser.TimestampLiteralContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterTrim(StdSQLParser.TrimContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitTrim(StdSQLParser.TrimContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterPosition(StdSQLParser.PositionContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitPosition(StdSQLParser.PositionContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterReference(StdSQLParser.ReferenceContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitReference(StdSQLParser.ReferenceContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterDayofWeek(StdSQLParser.DayofWeekContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitDayofWeek(StdSQLParser.DayofWeekContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterDateDif(StdSQLParser.DateDifContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitDateDif(StdSQLParser.DateDifContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterDate(StdSQLParser.DateContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitDate(StdSQLParser.DateContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterStringLiteral(StdSQLParser.StringLiteralContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitStringLiteral(StdSQLParser.StringLiteralContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterWindowFuncAvg(StdSQLParser.WindowFuncAvgContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitWindowFuncAvg(StdSQLParser.WindowFuncAvgContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterWindowFuncMin(StdSQLParser.WindowFuncMinContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitWindowFuncMin(StdSQLParser.WindowFuncMinContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterValue(StdSQLParser.ValueContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitValue(StdSQLParser.ValueContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterCurrentTime(StdSQLParser.CurrentTimeContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitCurrentTime(StdSQLParser.CurrentTimeContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterNegativeNumericalLiteral(StdSQLParser.NegativeNumericalLiteralContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitNegativeNumericalLiteral(StdSQLParser.NegativeNumericalLiteralContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterDualArgument(StdSQLParser.DualArgumentContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitDualArgument(StdSQLParser.DualArgumentContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterTimeLiteral(StdSQLParser.TimeLiteralContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitTimeLiteral(StdSQLParser.TimeLiteralContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterWindowFuncSum(StdSQLParser.WindowFuncSumContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitWindowFuncSum(StdSQLParser.WindowFuncSumContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void enterEveryRule(ParserRuleContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void exitEveryRule(ParserRuleContext ctx) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void visitTerminal(TerminalNode node) {
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The default implementation does nothing.
	 */
	@Override
	public void visitErrorNode(ErrorNode node) {
	}
}
