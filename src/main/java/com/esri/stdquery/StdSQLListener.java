package com.esri.stdquery;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link StdSQLParser}.
 */
public interface StdSQLListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by the {@code BracketedBoolean} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterBracketedBoolean(StdSQLParser.BracketedBooleanContext ctx);

	/**
	 * Exit a parse tree produced by the {@code BracketedBoolean} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitBracketedBoolean(StdSQLParser.BracketedBooleanContext ctx);

	/**
	 * Enter a parse tree produced by the {@code IsNotNull} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterIsNotNull(StdSQLParser.IsNotNullContext ctx);

	/**
	 * Exit a parse tree produced by the {@code IsNotNull} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitIsNotNull(StdSQLParser.IsNotNullContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Not} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterNot(StdSQLParser.NotContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Not} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitNot(StdSQLParser.NotContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Like} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterLike(StdSQLParser.LikeContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Like} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitLike(StdSQLParser.LikeContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Or} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterOr(StdSQLParser.OrContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Or} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitOr(StdSQLParser.OrContext ctx);

	/**
	 * Enter a parse tree produced by the {@code In} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterIn(StdSQLParser.InContext ctx);

	/**
	 * Exit a parse tree produced by the {@code In} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitIn(StdSQLParser.InContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Comparison} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterComparison(StdSQLParser.ComparisonContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Comparison} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitComparison(StdSQLParser.ComparisonContext ctx);

	/**
	 * Enter a parse tree produced by the {@code And} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterAnd(StdSQLParser.AndContext ctx);

	/**
	 * Exit a parse tree produced by the {@code And} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitAnd(StdSQLParser.AndContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Between} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterBetween(StdSQLParser.BetweenContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Between} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitBetween(StdSQLParser.BetweenContext ctx);

	/**
	 * Enter a parse tree produced by the {@code IsNull} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterIsNull(StdSQLParser.IsNullContext ctx);

	/**
	 * Exit a parse tree produced by the {@code IsNull} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitIsNull(StdSQLParser.IsNullContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Cast} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterCast(StdSQLParser.CastContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Cast} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitCast(StdSQLParser.CastContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Null} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterNull(StdSQLParser.NullContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Null} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitNull(StdSQLParser.NullContext ctx);

	/**
	 * Enter a parse tree produced by the {@code MultiplyOrDivide} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterMultiplyOrDivide(StdSQLParser.MultiplyOrDivideContext ctx);

	/**
	 * Exit a parse tree produced by the {@code MultiplyOrDivide} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitMultiplyOrDivide(StdSQLParser.MultiplyOrDivideContext ctx);

	/**
	 * Enter a parse tree produced by the {@code NumericLiteral} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterNumericLiteral(StdSQLParser.NumericLiteralContext ctx);

	/**
	 * Exit a parse tree produced by the {@code NumericLiteral} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitNumericLiteral(StdSQLParser.NumericLiteralContext ctx);

	/**
	 * Enter a parse tree produced by the {@code DateLiteral} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterDateLiteral(StdSQLParser.DateLiteralContext ctx);

	/**
	 * Exit a parse tree produced by the {@code DateLiteral} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitDateLiteral(StdSQLParser.DateLiteralContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Negation} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterNegation(StdSQLParser.NegationContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Negation} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitNegation(StdSQLParser.NegationContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Extract} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterExtract(StdSQLParser.ExtractContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Extract} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitExtract(StdSQLParser.ExtractContext ctx);

	/**
	 * Enter a parse tree produced by the {@code CaseWhen} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterCaseWhen(StdSQLParser.CaseWhenContext ctx);

	/**
	 * Exit a parse tree produced by the {@code CaseWhen} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitCaseWhen(StdSQLParser.CaseWhenContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Bracketed} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterBracketed(StdSQLParser.BracketedContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Bracketed} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitBracketed(StdSQLParser.BracketedContext ctx);

	/**
	 * Enter a parse tree produced by the {@code CurrentTimestamp} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterCurrentTimestamp(StdSQLParser.CurrentTimestampContext ctx);

	/**
	 * Exit a parse tree produced by the {@code CurrentTimestamp} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitCurrentTimestamp(StdSQLParser.CurrentTimestampContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Column} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterColumn(StdSQLParser.ColumnContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Column} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitColumn(StdSQLParser.ColumnContext ctx);

	/**
	 * Enter a parse tree produced by the {@code DateValue} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterDateValue(StdSQLParser.DateValueContext ctx);

	/**
	 * Exit a parse tree produced by the {@code DateValue} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitDateValue(StdSQLParser.DateValueContext ctx);

	/**
	 * Enter a parse tree produced by the {@code AddOrSubtract} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterAddOrSubtract(StdSQLParser.AddOrSubtractContext ctx);

	/**
	 * Exit a parse tree produced by the {@code AddOrSubtract} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitAddOrSubtract(StdSQLParser.AddOrSubtractContext ctx);

	/**
	 * Enter a parse tree produced by the {@code WindowFuncMax} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterWindowFuncMax(StdSQLParser.WindowFuncMaxContext ctx);

	/**
	 * Exit a parse tree produced by the {@code WindowFuncMax} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitWindowFuncMax(StdSQLParser.WindowFuncMaxContext ctx);

	/**
	 * Enter a parse tree produced by the {@code NullIf} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterNullIf(StdSQLParser.NullIfContext ctx);

	/**
	 * Exit a parse tree produced by the {@code NullIf} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitNullIf(StdSQLParser.NullIfContext ctx);

	/**
	 * Enter a parse tree produced by the {@code UnaryRight} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterUnaryRight(StdSQLParser.UnaryRightContext ctx);

	/**
	 * Exit a parse tree produced by the {@code UnaryRight} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitUnaryRight(StdSQLParser.UnaryRightContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Substitute} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterSubstitute(StdSQLParser.SubstituteContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Substitute} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitSubstitute(StdSQLParser.SubstituteContext ctx);

	/**
	 * Enter a parse tree produced by the {@code WindowFuncStddev} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterWindowFuncStddev(StdSQLParser.WindowFuncStddevContext ctx);

	/**
	 * Exit a parse tree produced by the {@code WindowFuncStddev} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitWindowFuncStddev(StdSQLParser.WindowFuncStddevContext ctx);

	/**
	 * Enter a parse tree produced by the {@code CurrentDate} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterCurrentDate(StdSQLParser.CurrentDateContext ctx);

	/**
	 * Exit a parse tree produced by the {@code CurrentDate} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitCurrentDate(StdSQLParser.CurrentDateContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Substring} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterSubstring(StdSQLParser.SubstringContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Substring} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitSubstring(StdSQLParser.SubstringContext ctx);

	/**
	 * Enter a parse tree produced by the {@code TimestampLiteral} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterTimestampLiteral(StdSQLParser.TimestampLiteralContext ctx);

	/**
	 * Exit a parse tree produced by the {@code TimestampLiteral} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitTimestampLiteral(StdSQLParser.TimestampLiteralContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Trim} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterTrim(StdSQLParser.TrimContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Trim} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitTrim(StdSQLParser.TrimContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Position} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterPosition(StdSQLParser.PositionContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Position} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitPosition(StdSQLParser.PositionContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Reference} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterReference(StdSQLParser.ReferenceContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Reference} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitReference(StdSQLParser.ReferenceContext ctx);

	/**
	 * Enter a parse tree produced by the {@code DayofWeek} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterDayofWeek(StdSQLParser.DayofWeekContext ctx);

	/**
	 * Exit a parse tree produced by the {@code DayofWeek} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitDayofWeek(StdSQLParser.DayofWeekContext ctx);

	/**
	 * Enter a parse tree produced by the {@code DateDif} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterDateDif(StdSQLParser.DateDifContext ctx);

	/**
	 * Exit a parse tree produced by the {@code DateDif} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitDateDif(StdSQLParser.DateDifContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Date} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterDate(StdSQLParser.DateContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Date} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitDate(StdSQLParser.DateContext ctx);

	/**
	 * Enter a parse tree produced by the {@code StringLiteral} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterStringLiteral(StdSQLParser.StringLiteralContext ctx);

	/**
	 * Exit a parse tree produced by the {@code StringLiteral} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitStringLiteral(StdSQLParser.StringLiteralContext ctx);

	/**
	 * Enter a parse tree produced by the {@code WindowFuncAvg} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterWindowFuncAvg(StdSQLParser.WindowFuncAvgContext ctx);

	/**
	 * Exit a parse tree produced by the {@code WindowFuncAvg} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitWindowFuncAvg(StdSQLParser.WindowFuncAvgContext ctx);

	/**
	 * Enter a parse tree produced by the {@code WindowFuncMin} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterWindowFuncMin(StdSQLParser.WindowFuncMinContext ctx);

	/**
	 * Exit a parse tree produced by the {@code WindowFuncMin} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitWindowFuncMin(StdSQLParser.WindowFuncMinContext ctx);

	/**
	 * Enter a parse tree produced by the {@code Value} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterValue(StdSQLParser.ValueContext ctx);

	/**
	 * Exit a parse tree produced by the {@code Value} labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitValue(StdSQLParser.ValueContext ctx);

	/**
	 * Enter a parse tree produced by the {@code CurrentTime} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterCurrentTime(StdSQLParser.CurrentTimeContext ctx);

	/**
	 * Exit a parse tree produced by the {@code CurrentTime} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitCurrentTime(StdSQLParser.CurrentTimeContext ctx);

	/**
	 * Enter a parse tree produced by the {@code NegativeNumericalLiteral}
	 * labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterNegativeNumericalLiteral(StdSQLParser.NegativeNumericalLiteralContext ctx);

	/**
	 * Exit a parse tree produced by the {@code NegativeNumericalLiteral}
	 * labeled alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitNegativeNumericalLiteral(StdSQLParser.NegativeNumericalLiteralContext ctx);

	/**
	 * Enter a parse tree produced by the {@code DualArgument} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterDualArgument(StdSQLParser.DualArgumentContext ctx);

	/**
	 * Exit a parse tree produced by the {@code DualArgument} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitDualArgument(StdSQLParser.DualArgumentContext ctx);

	/**
	 * Enter a parse tree produced by the {@code timeLiteral} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterTimeLiteral(StdSQLParser.TimeLiteralContext ctx);

	/**
	 * Exit a parse tree produced by the {@code timeLiteral} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitTimeLiteral(StdSQLParser.TimeLiteralContext ctx);

	/**
	 * Enter a parse tree produced by the {@code WindowFuncSum} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void enterWindowFuncSum(StdSQLParser.WindowFuncSumContext ctx);

	/**
	 * Exit a parse tree produced by the {@code WindowFuncSum} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 */
	void exitWindowFuncSum(StdSQLParser.WindowFuncSumContext ctx);
}
