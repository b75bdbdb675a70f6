/*
 * Builds a derived table with one literal row per histogram bin: its bucket number and its low and
 * high bounds. An outer query can then join data against every bin. from() writes each row as a
 * SELECT of literals and chains the rows with UNION inside brackets, while columns() selects
 * bucket, low and high from that table. Subclasses adapt each row and each literal to a dialect
 * through the addFromDual and addCast hooks.
 */
package com.esri.ads2.queries.impl.histogram;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.queries.AbstractSelectQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class GeneratorBinsQueryBase extends AbstractSelectQuery {
     
     private static final String GENERATOR_QUERY_STR = "GENERATOR_QUERY";

     /**
      * Public so that joining queries can name the generated columns; HistogramRecursiveQuery uses
      * LOW_STR and HIGH_STR for its low and high columns.
      */
     public static final String LOW_STR = "low";
     public static final String HIGH_STR = "high";
     public static final String BUCKET_STR = "bucket";

     private IHistogramParameters histogramInfo;

     public GeneratorBinsQueryBase(FunctionDialect dialect, IHistogramParameters histogramInfo) throws ADSInternalException {
          super(dialect);
          this.histogramInfo = histogramInfo;
     }

     @Override
     public List<SQLPart> columns() throws ADSInternalException {
          List<SQLPart> columns = new ArrayList();
          columns.add(new CompoundExpression(qualifyUtil.qualify(BUCKET_STR)));
          columns.add(new CompoundExpression(qualifyUtil.qualify(LOW_STR)));
          columns.add(new CompoundExpression(qualifyUtil.qualify(HIGH_STR)));
          return columns;
     }

     @Override
     public SQLPart from() throws ADSInternalException {

          // Builds one row per bin, joined by UNION; the last bin ends exactly at max.
          BigDecimal min = BigDecimal.valueOf(histogramInfo.getMin());
          BigDecimal max = BigDecimal.valueOf(histogramInfo.getMax());
          int bins = histogramInfo.getBins();

          // Width of each bin, kept to 15 decimal places; with min 10, max 40 and 3 bins it is
          // 10.000000000000000. A bins value of zero makes this divide throw ArithmeticException.
          BigDecimal binsize = max.subtract(min).divide(BigDecimal.valueOf(bins), 15, BigDecimal.ROUND_HALF_DOWN);
          
          SQLPart stmt = new CompoundExpression();
          stmt.append(SQL.LEFT_BRACKET);
          
          // Rows 1 to bins-1 run from min+binsize*(i-1) to min+binsize*i, with each bound cut down
          // to scale 15; in the example these rows are 10 to 20 and 20 to 30. When bins is 1, the
          // loop emits nothing.
          for(int i = 1; i < bins; i++) {
               stmt.append(SQL.SELECT).append(String.valueOf(i)).append(SQL.AS).append(qualifyUtil.qualify(BUCKET_STR)).append(SQL.COMMA)
               .append(addCast(String.valueOf(min.add(binsize.multiply(BigDecimal.valueOf(i - 1))).setScale(15, BigDecimal.ROUND_DOWN)))).append(SQL.AS).append(qualifyUtil.qualify(LOW_STR)).append(SQL.COMMA)
               .append(addCast(String.valueOf(min.add(binsize.multiply(BigDecimal.valueOf(i))).setScale(15, BigDecimal.ROUND_DOWN)))).append(SQL.AS).append(qualifyUtil.qualify(HIGH_STR));
               // The hook runs before UNION is appended, so anything a dialect adds stays inside
               // its own SELECT.
               stmt = addFromDual(stmt);
               stmt.append(SQL.UNION);
          }
          // The high bound comes from max rather than from binsize arithmetic, so the truncated
          // width cannot pull it below max; in the example this row is bucket 3, running from 30
          // to 40.
          stmt.append(SQL.SELECT).append(String.valueOf(bins)).append(SQL.AS).append(qualifyUtil.qualify(BUCKET_STR)).append(SQL.COMMA)
               .append(addCast(String.valueOf(min.add(binsize.multiply(BigDecimal.valueOf(bins - 1))).setScale(15, BigDecimal.ROUND_DOWN)))).append(SQL.AS).append(qualifyUtil.qualify(LOW_STR)).append(SQL.COMMA)
               .append(addCast(String.valueOf(max.setScale(15, BigDecimal.ROUND_DOWN)))).append(SQL.AS).append(qualifyUtil.qualify(HIGH_STR));
          stmt = addFromDual(stmt);
          stmt.append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify(GENERATOR_QUERY_STR));

          return stmt;
     }

     // Hook for dialects that need a FROM clause (e.g. DUAL) after each generated row.
     protected SQLPart addFromDual(SQLPart stmt) {
          return stmt;
     }
     
     /**
      * The default leaves each low and high literal as written; bucket numbers never pass through
      * this hook.
      */
     protected String addCast(String value) {
          return value;
     }
}
