/*
 * Writes features in PostgreSQL's binary COPY format to an output stream. The format is a fixed
 * header, then for each feature a 16-bit column count followed by one length-prefixed field per
 * metadata column, and on close a -1 trailer. The column's esri field type picks each field's
 * encoding: 4- or 8-byte integers, floating values as binary numeric, UTF-8 text, timestamps as
 * microseconds from the PostgreSQL epoch, and geometry as WKB. Callers call load and then close; a
 * null value is written as length -1.
 */
package com.esri.ads2.dialect.impl.postgresql.copy;

import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorFactory;
import com.esri.core.geometry.OperatorFactoryLocal;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PostgreSQLLoader implements AutoCloseable{

  /**
   * The WKB exporter and date pattern are static and shared by every loader instance.
   */
  private static OperatorFactory operatorFactory = OperatorFactoryLocal.getInstance();
  private static OperatorExportToWkb operatorExport = (OperatorExportToWkb) operatorFactory.getOperator(Operator.Type.ExportToWkb);
  private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");


  /**
   * Buffered so the many small int and short writes are batched before they reach the copy stream.
   */
  private DataOutputStream buffer;

  public PostgreSQLLoader(OutputStream out){
    this.buffer = new DataOutputStream(new BufferedOutputStream(out));
  }

  public void load(IBulkRecordMetadata metadata, Iterator<Feature> features) throws IOException {
    writeHeader();
    while (features.hasNext()) {
      Feature feature = features.next();
      // The count comes from the metadata, not the feature, so every row carries one field per
      // metadata column.
      writeRowMeta(metadata.getColumns().size());
      writeRow(metadata, feature);
    }

  }

  private void writeHeader() throws IOException {
    // writeBytes keeps only the low byte of each char, so this gives the fixed 11-byte binary COPY
    // signature, followed by two zero ints.
    buffer.writeBytes("PGCOPY\n\377\r\n\0");
    buffer.writeInt(0); // flags
    buffer.writeInt(0); // header extension
  }

  private void writeRowMeta(int numColumns) throws IOException {
    buffer.writeShort(numColumns);
  }

  private void writeRow(IBulkRecordMetadata metadata, Feature feature){
    metadata.getColumns().forEach(col ->{
      Object val;
      if(col.getEsriType() == esriFieldType.esriFieldTypeGeometry) {
        // Geometry columns read the feature's own geometry, not an attribute; an absent geometry
        // becomes null.
        val = feature.geometry.orElse(null);
      }else {
        val = feature.attributes.get(col.getName());
      }
      writeBasedOnType(col.getEsriType(), val);
    });
  }
  private void writeBasedOnType(esriFieldType fieldType, Object val){
    try {
      if (val == null) {
        // write null indicator
        buffer.writeInt(-1);
        return;
      }
      switch (fieldType) {
        case esriFieldTypeTinyInteger:
        case esriFieldTypeSmallInteger:
        case esriFieldTypeOID:
        case esriFieldTypeInteger:
          // Each non-null field is a 4-byte length and then that many bytes; all four smaller
          // integer types are widened to a 4-byte int.
          buffer.writeInt(Integer.BYTES);
          buffer.writeInt(((Number) val).intValue());
          break;
        case esriFieldTypeBigInteger:
          buffer.writeInt(Long.BYTES);
          buffer.writeLong(((Number) val).longValue());
          break;
        case esriFieldTypeSingle:
        case esriFieldTypeFloat:
        case esriFieldTypeDouble:
          // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 becomes scale 1
          // rather than the long exact binary expansion.
          BigDecimal big = BigDecimal.valueOf(((Number) val).doubleValue());
          writeNumeric(big);
          break;
        case esriFieldTypeString:
          // The length counts encoded UTF-8 bytes rather than chars, so multibyte text is sized
          // correctly.
          byte[] utf8Bytes = ((String) val).getBytes("utf-8");
          buffer.writeInt(utf8Bytes.length);
          buffer.write(utf8Bytes);
          break;
        case esriFieldTypeDate:
          writeDate(val);
          break;
        case esriFieldTypeGeometry:
          writeGeometry(val);
          break;
        default:
          // Any other type fails the row; this exception is not an IOException, so it is not
          // rewrapped below.
          throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "unsupported data type for Copy Operation");
      }
    } catch (IOException e) {
      throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e, "Postgres Binary Write Failed");
    }
  }

  void writeDate(Object val) throws IOException {
    // An empty date string is treated like null and gets the -1 length marker.
    if (val instanceof String && StringUtils.isEmpty(String.valueOf(val))) {
      //write null indicator
      buffer.writeInt(-1);
    } else {
      long timeInMicroseconds = convertToPostgresTime(val);
      buffer.writeInt(Long.BYTES);
      buffer.writeLong(timeInMicroseconds);
    }

  }

  long convertToPostgresTime(Object dateTime) {
    LocalDateTime localDateTime;
    if (dateTime instanceof Long) {
      // Long values are epoch milliseconds read as GMT wall-clock time, Timestamp values use the
      // JVM default zone, and strings must match the formatter pattern or parsing throws.
      ZonedDateTime gmt = ZonedDateTime.ofInstant(Instant.ofEpochMilli((Long) dateTime), ZoneId.of("GMT"));
      localDateTime = gmt.toLocalDateTime();
    } else if (dateTime instanceof Timestamp) {
      localDateTime = ((Timestamp) dateTime).toLocalDateTime();
    } else if (dateTime instanceof String) {
      localDateTime = LocalDateTime.parse((String) dateTime, formatter);
    } else {
      throw new IllegalArgumentException("Invalid dateTime type");
    }

    LocalDateTime JAVA_EPOCH = LocalDateTime.of(1970, 1, 1, 0, 0, 0);
    LocalDateTime POSTGRES_EPOCH = LocalDateTime.of(2000, 1, 1, 0, 0, 0);

    // The two epochs are 10957 days apart. For example, 90061000 ms is epoch day 1 at 01:01:01,
    // giving (1 - 10957) * 86400000000 + 3661000000 = -946594739000000 microseconds.
    long EPOCH_DIFFERENCE = ChronoUnit.DAYS.between(JAVA_EPOCH, POSTGRES_EPOCH);
    long timeInMicroSeconds = localDateTime.toLocalTime().toNanoOfDay() / 1000L;
    long dateInMicroseconds = (localDateTime.toLocalDate().toEpochDay() - EPOCH_DIFFERENCE) * 86400000000L;
    return dateInMicroseconds + timeInMicroSeconds;

  }

  void writeGeometry(Object val) throws IOException {
    // Exports the geometry to a WKB ByteBuffer; only its remaining bytes are copied, so the length
    // prefix matches exactly what is written.
    ByteBuffer geomBuffer = operatorExport.execute(0,(Geometry) val, null);
    byte[] geomBytes = new byte[geomBuffer.remaining()];
    geomBuffer.get(geomBytes);
    buffer.writeInt(geomBytes.length);
    buffer.write(geomBytes);
  }

  // PostgreSQL binary numeric: header of four shorts followed by base-10000 digit groups
  void writeNumeric(BigDecimal big) throws IOException {
    BigInteger TEN = new BigInteger("10");
    BigInteger TEN_THOUSAND = new BigInteger("10000");
    int digitsPerGroup = 4;
    int scale = big.scale();
    if (scale < 0) {
      big = big.multiply(new BigDecimal(TEN.pow(-scale)));
      scale = 0;
    }

    BigInteger unscaledValue = big.unscaledValue();
    int signum = big.signum();
    if (signum == -1) {
      unscaledValue = unscaledValue.negate();
    }

    // Fraction digits fill base-10000 groups, so a scale of 1 to 4 needs one group and a scale of
    // 5 to 8 needs two.
    int numFractionGroups = (scale + 3) / 4;
    int scaleRemainder = scale % 4;

    List<Integer> numGroups = new ArrayList<>();
    if (scaleRemainder != 0) {
      BigInteger[] resAndRemainder = unscaledValue.divideAndRemainder(TEN.pow(scaleRemainder));
      // A partial lowest fraction group is padded on the right to four digits. For 12.5, the
      // unscaled value is 125 and the scale is 1, so the remainder 5 becomes 5000 and 12 is left
      // for the loop.
      int firstGroup = resAndRemainder[1].intValue() * (int) Math.pow(10, digitsPerGroup - scaleRemainder);
      numGroups.add(firstGroup);
      unscaledValue = resAndRemainder[0];
    }
    BigInteger[] res;
    for (
      ; !unscaledValue.equals(BigInteger.ZERO); unscaledValue = res[0]) {
      res = unscaledValue.divideAndRemainder(TEN_THOUSAND);
      numGroups.add(res[1].intValue());
    }
    // The header holds the group count, weight, sign and display scale. 12.5 gives length 12, 2
    // groups, weight 0, sign 0 and scale 1, then the groups 12 and 5000.
    buffer.writeInt(4 * Short.BYTES + 2 * numGroups.size());
    buffer.writeShort(numGroups.size());
    // The weight is the base-10000 position of the most significant group relative to the decimal
    // point.
    buffer.writeShort(numGroups.size() - numFractionGroups - 1);
    // In the numeric sign field, 0 marks positive and 16384 marks negative.
    buffer.writeShort(signum == 1 ? 0 : 16384);
    buffer.writeShort(scale);
    // Groups were collected least significant first, so they are written in reverse.
    for (int i = numGroups.size() - 1; i >= 0; i--) {
      int digit = numGroups.get(i);
      buffer.writeShort(digit);
    }
  }

  @Override
  public void close() {
    try {
      // A field count of -1 is the binary COPY trailer; flush sends any buffered bytes, and close
      // also closes the wrapped copy stream.
      buffer.writeShort(-1);
      buffer.flush();
      buffer.close();
    }catch (IOException e) {
      throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e, "Postgres Binary Write Failed");
    }
  }

}
