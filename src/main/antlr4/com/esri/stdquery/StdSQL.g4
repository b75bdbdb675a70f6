grammar StdSQL;

options { caseInsensitive = true; }

// Every alternative is labelled; StdSQLVisitorImpl reads children by position, so keep each shape.
booleanExpr
	: '(' booleanExpr ')'	# BracketedBoolean
	| expr 'IS' 'NOT' 'NULL'	# IsNotNull
	| expr 'IS' 'NULL'	# IsNull
	| expr 'LIKE' expr	# Like
	| expr 'IN' '(' expr (',' expr)* ')'	# In
	| expr ('=' | '<>' | '<' | '<=' | '>' | '>=') expr	# Comparison
	| expr 'BETWEEN' expr 'AND' expr	# Between
	| 'NOT' booleanExpr	# Not
	| booleanExpr 'AND' booleanExpr	# And
	| booleanExpr 'OR' booleanExpr	# Or
	;

expr
	: NUMBER	# NumericLiteral
	| '-' NUMBER	# NegativeNumericalLiteral
	| STRING	# StringLiteral
	| 'DATE' STRING	# DateLiteral
	| 'TIME' STRING	# TimeLiteral
	| 'TIMESTAMP' STRING	# TimestampLiteral
	| 'NULL'	# Null
	| 'CURRENT_DATE'	# CurrentDate
	| 'CURRENT_TIME'	# CurrentTime
	| 'CURRENT_TIMESTAMP'	# CurrentTimestamp
	| ID '.' ID	# Reference
	| ID	# Column
	| '(' expr ')'	# Bracketed
	| 'CAST' '(' expr 'AS' ('INT' | 'FLOAT' | 'DATE' | 'TIMESTAMP') ')'	# Cast
	| 'EXTRACT' '(' ('YEAR' | 'MONTH' | 'DAY' | 'HOUR' | 'MINUTE' | 'SECOND') 'FROM' expr ')'	# Extract
	| 'CASE' ('WHEN' booleanExpr 'THEN' expr)+ ('ELSE' expr)? 'END'	# CaseWhen
	| 'TRIM' '(' (('BOTH' | 'LEADING' | 'TRAILING') expr? 'FROM')? expr ')'	# Trim
	| 'POSITION' '(' expr 'IN' expr ')'	# Position
	| 'SUBSTRING' '(' expr ('FROM' expr 'FOR' expr | ',' expr ',' expr) ')'	# Substring
	| 'NULLIF' '(' expr ',' expr ')'	# NullIf
	| 'DAYOFWEEK' '(' expr ')'	# DayofWeek
	| 'DATEVALUE' '(' expr (',' expr)? ')'	# DateValue
	| 'DATE' '(' expr ',' expr ',' expr (',' expr ',' expr ',' expr (',' expr)?)? ')'	# Date
	| 'DATEDIF' '(' expr ',' expr ',' STRING ')'	# DateDif
	| 'VALUE' '(' expr ',' expr ')'	# Value
	| ('ABS' | 'ACOS' | 'ASIN' | 'ATAN' | 'CEILING' | 'CHAR_LENGTH' | 'COS' | 'FLOOR' | 'LOG' | 'LOG10' | 'LOWER' | 'SIGN' | 'SIN' | 'TAN' | 'UPPER') '(' expr ')'	# UnaryRight
	| ('CONCAT' | 'MOD' | 'POWER' | 'ROUND' | 'TRUNCATE') '(' expr ',' expr ')'	# DualArgument
	| 'SUBSTITUTE' '(' expr ',' expr ',' expr ')'	# Substitute
	| 'AVG' '(' expr ')'	# WindowFuncAvg
	| 'MIN' '(' expr ')'	# WindowFuncMin
	| 'MAX' '(' expr ')'	# WindowFuncMax
	| 'SUM' '(' expr ')'	# WindowFuncSum
	| 'STDDEV' '(' expr ')'	# WindowFuncStddev
	| '-' expr	# Negation
	| expr ('*' | '/') expr	# MultiplyOrDivide
	| expr ('+' | '-') expr	# AddOrSubtract
	;

NUMBER: ([0-9]+ ('.' [0-9]*)? | '.' [0-9]+) ('E' [+-]? [0-9]+)?;
STRING: '\'' (~'\'' | '\'\'')* '\'';
ID: [a-z_] [a-z_0-9]* | '"' (~'"' | '""')* '"';
WS: [ \t\r\n]+ -> skip;
// any other character reaches the parser, so it counts as a syntax error
UNEXPECTED_CHAR: .;
