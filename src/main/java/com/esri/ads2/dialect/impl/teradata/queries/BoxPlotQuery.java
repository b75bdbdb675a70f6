/*
 * Supplies the Teradata form of the box-plot query by collecting eight common table expressions,
 * each built by an inherited method, in a fixed order, and by choosing the simple median
 * calculation.
 */
package com.esri.ads2.dialect.impl.teradata.queries;

import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.impl.boxplot.BoxPlotQueryBase;

import java.util.ArrayList;
import java.util.List;

public class BoxPlotQuery extends BoxPlotQueryBase {

  public BoxPlotQuery(FunctionDialect dialect, IBoxPlotParameters boxPlotParameters, IAbstractView iView) throws ADSInternalException {
    super(dialect, boxPlotParameters, iView);
  }

  @Override
  public List<SQLPart> withs() throws ADSInternalException {
    // The order of this list is the order the CTEs are handed back to the caller, so reordering
    // the calls changes the generated WITH clause.
    List<SQLPart> withs = new ArrayList<>();
    withs.add(lowCountCTE());
    withs.add(highCountCTE());
    withs.add(maxValueCTE());
    withs.add(minValueCTE());
    withs.add(boxPlotBaseCTE());
    withs.add(statsPivotedCTE());
    withs.add(baseStatsCTE());
    withs.add(rawDataCTE());
    return withs;
  }

  @Override
  protected SQLPart calculatedMedian(SQLPart qrow, SQLPart qc) {
    // Uses the base class's simple median expression for the row and count parts.
    return super.calculatedMedianSimple(qrow, qc);
  }
}
