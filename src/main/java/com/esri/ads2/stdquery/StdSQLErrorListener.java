/*
 * An ANTLR error listener. BaseErrorListener ignores syntax errors; this override throws at the
 * first one, so parsing stops there.
 */
package com.esri.ads2.stdquery;

import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Turns a parser syntax error into an ADSInternalException.
 */
public class StdSQLErrorListener extends BaseErrorListener {

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
            String msg, RecognitionException e) {
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR,
                "Syntax Error at " + line + ":" + charPositionInLine + " " + msg);
    }
}
