/*
 * Supplies the SQL Server box-plot query. It reuses the base class throughout and chooses the
 * base's simple median calculation.
 */
package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.queries.impl.boxplot.BoxPlotQueryBase;

public class BoxPlotQuery extends BoxPlotQueryBase {

    public BoxPlotQuery( FunctionDialect dialect, IBoxPlotParameters boxPlotParameters, IAbstractView iView) {
        super(dialect, boxPlotParameters, iView);
    }

    @Override
    protected SQLPart calculatedMedian(SQLPart qrow, SQLPart qc) {
        // Delegates to the base class's simple median form for the row and count parts.
        return super.calculatedMedianSimple(qrow,qc);
    }

}
