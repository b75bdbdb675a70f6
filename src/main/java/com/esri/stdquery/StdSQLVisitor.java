package com.esri.stdquery;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link StdSQLParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface StdSQLVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by the {@code BracketedBoolean} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBracketedBoolean(StdSQLParser.BracketedBooleanContext ctx);

	/**
	 * Visit a parse tree produced by the {@code IsNotNull} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIsNotNull(StdSQLParser.IsNotNullContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Not} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNot(StdSQLParser.NotContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Like} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLike(StdSQLParser.LikeContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Or} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOr(StdSQLParser.OrContext ctx);

	/**
	 * Visit a parse tree produced by the {@code In} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIn(StdSQLParser.InContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Comparison} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComparison(StdSQLParser.ComparisonContext ctx);

	/**
	 * Visit a parse tree produced by the {@code And} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAnd(StdSQLParser.AndContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Between} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBetween(StdSQLParser.BetweenContext ctx);

	/**
	 * Visit a parse tree produced by the {@code IsNull} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIsNull(StdSQLParser.IsNullContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Cast} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCast(StdSQLParser.CastContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Null} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNull(StdSQLParser.NullContext ctx);

	/**
	 * Visit a parse tree produced by the {@code MultiplyOrDivide} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMultiplyOrDivide(StdSQLParser.MultiplyOrDivideContext ctx);

	/**
	 * Visit a parse tree produced by the {@code NumericLiteral} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumericLiteral(StdSQLParser.NumericLiteralContext ctx);

	/**
	 * Visit a parse tree produced by the {@code DateLiteral} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDateLiteral(StdSQLParser.DateLiteralContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Negation} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNegation(StdSQLParser.NegationContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Extract} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExtract(StdSQLParser.ExtractContext ctx);

	/**
	 * Visit a parse tree produced by the {@code CaseWhen} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCaseWhen(StdSQLParser.CaseWhenContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Bracketed} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBracketed(StdSQLParser.BracketedContext ctx);

	/**
	 * Visit a parse tree produced by the {@code CurrentTimestamp} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCurrentTimestamp(StdSQLParser.CurrentTimestampContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Column} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitColumn(StdSQLParser.ColumnContext ctx);

	/**
	 * Visit a parse tree produced by the {@code DateValue} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDateValue(StdSQLParser.DateValueContext ctx);

	/**
	 * Visit a parse tree produced by the {@code AddOrSubtract} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAddOrSubtract(StdSQLParser.AddOrSubtractContext ctx);

	/**
	 * Visit a parse tree produced by the {@code WindowFuncMax} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWindowFuncMax(StdSQLParser.WindowFuncMaxContext ctx);

	/**
	 * Visit a parse tree produced by the {@code NullIf} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNullIf(StdSQLParser.NullIfContext ctx);

	/**
	 * Visit a parse tree produced by the {@code UnaryRight} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnaryRight(StdSQLParser.UnaryRightContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Substitute} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSubstitute(StdSQLParser.SubstituteContext ctx);

	/**
	 * Visit a parse tree produced by the {@code WindowFuncStddev} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWindowFuncStddev(StdSQLParser.WindowFuncStddevContext ctx);

	/**
	 * Visit a parse tree produced by the {@code CurrentDate} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCurrentDate(StdSQLParser.CurrentDateContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Substring} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSubstring(StdSQLParser.SubstringContext ctx);

	/**
	 * Visit a parse tree produced by the {@code TimestampLiteral} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTimestampLiteral(StdSQLParser.TimestampLiteralContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Trim} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTrim(StdSQLParser.TrimContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Position} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPosition(StdSQLParser.PositionContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Reference} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReference(StdSQLParser.ReferenceContext ctx);

	/**
	 * Visit a parse tree produced by the {@code DayofWeek} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDayofWeek(StdSQLParser.DayofWeekContext ctx);

	/**
	 * Visit a parse tree produced by the {@code DateDif} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDateDif(StdSQLParser.DateDifContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Date} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDate(StdSQLParser.DateContext ctx);

	/**
	 * Visit a parse tree produced by the {@code StringLiteral} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringLiteral(StdSQLParser.StringLiteralContext ctx);

	/**
	 * Visit a parse tree produced by the {@code WindowFuncAvg} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWindowFuncAvg(StdSQLParser.WindowFuncAvgContext ctx);

	/**
	 * Visit a parse tree produced by the {@code WindowFuncMin} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWindowFuncMin(StdSQLParser.WindowFuncMinContext ctx);

	/**
	 * Visit a parse tree produced by the {@code Value} labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValue(StdSQLParser.ValueContext ctx);

	/**
	 * Visit a parse tree produced by the {@code CurrentTime} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCurrentTime(StdSQLParser.CurrentTimeContext ctx);

	/**
	 * Visit a parse tree produced by the {@code NegativeNumericalLiteral}
	 * labeled alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNegativeNumericalLiteral(StdSQLParser.NegativeNumericalLiteralContext ctx);

	/**
	 * Visit a parse tree produced by the {@code DualArgument} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDualArgument(StdSQLParser.DualArgumentContext ctx);

	/**
	 * Visit a parse tree produced by the {@code timeLiteral} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTimeLiteral(StdSQLParser.TimeLiteralContext ctx);

	/**
	 * Visit a parse tree produced by the {@code WindowFuncSum} labeled
	 * alternative.
	 *
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWindowFuncSum(StdSQLParser.WindowFuncSumContext ctx);
}
