/*
 * Exception that carries an ADSLogCode with its detail strings. Both constructors pass the code
 * and arguments to ADSException, keep them in fields and set the same arguments as details on the
 * code.
 */
package com.esri.ads2.exceptions;

import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.logging.ADSLogCode;
import com.esri.ads.dialect.logging.ILogCode;

/**
 * Internal ADS exception carrying an {@link ADSLogCode} and its details. The details are also set
 * on the log code.
 */
public class ADSInternalException extends ADSException {

        private static final long serialVersionUID = -2153256823661407568L;

        private ADSLogCode errorCode;
        private String[] errorDetails;

        public ADSInternalException(ADSLogCode error, Exception ex, String... args) {
                super(error, ex, args);
                errorCode = error;
                // setDetails is called on the passed log code instance itself, so whoever else
                // holds that instance sees these details as well.
                errorCode.setDetails(args);
                errorDetails = args;
        }

        public String[] getErrorDetails() {
                return errorDetails;
        }

        public ILogCode getErrorCode() {
                return errorCode;
        }

        public ADSInternalException(ADSLogCode error, String... args) {
                super(error, args);
                errorCode = error;
                errorCode.setDetails(args);
                errorDetails = args;
        }

        @Override public ADSLogCode getLogCode()
        {
                return errorCode;
        }
}
