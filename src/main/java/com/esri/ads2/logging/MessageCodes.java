/*
 * Defines log and error codes, each with a numeric value, a flag for prefixing its name and the
 * services it applies to. Message text comes from the messages resource bundle, keyed by the
 * constant's name and filled with details that a caller stores per thread through setDetails.
 * Without a bundle entry, the details are joined into plain text. A NAME_DEBUG entry gives a
 * longer variant built from the details left over after the regular message.
 */
package com.esri.ads2.logging;

import com.esri.ads.dialect.exceptions.ErrorCodes;
import com.esri.ads.dialect.logging.ADSLogCode;
import com.esri.ads.dialect.logging.ILogCode;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ILogCode enum class.
 */
public enum MessageCodes implements ADSLogCode, ILogCode {

  ROUTER_REQUEST_RECIEVED(1),
  ROUTER_SUCCESS(2),

  GENERAL_DEBUG(999, false),
  GENERAL_INFO(998, false),
  GENERAL_WARN(997, false),
  GENERAL_TRACE(996, false),
  GENERAL_ERROR(ErrorCodes.GENERIC_EXCEPTION_CODE.value(), true, ServiceLogability.ALL),
  ADS_INVALID_FIELD(ErrorCodes.GENERIC_EXCEPTION_CODE.value(), ServiceLogability.FL_ONLY),
  ADS_INVALID_ENTITY(ErrorCodes.GENERIC_EXCEPTION_CODE.value(), ServiceLogability.FL_ONLY),
  ADS_SQL_INVALID_CREDENTIALS(ErrorCodes.DB_INVALID_CREDENTIALS.value(), ServiceLogability.RCS_ONLY),
  ADS_SQL_INVALID_HOST(ErrorCodes.DB_INVALID_HOST.value(), ServiceLogability.RCS_ONLY),
  ADS_SQL_INVALID_DATABASE_NAME(ErrorCodes.DB_INVALID_DATABASE_NAME.value(), ServiceLogability.RCS_ONLY),
  ADS_SQL_DATABASE_ERROR(ErrorCodes.DB_GENERIC_ERROR.value(), ServiceLogability.RCS_ONLY),
  ADS_SQL_INVALID_DB_RELEASE(ErrorCodes.DB_INVALID_DB_RELEASE.value(), ServiceLogability.RCS_ONLY),
  ADS_SQL_GEODATBASE_DETECTED(ErrorCodes.DB_GEODATABASE_DETECTED.value(), ServiceLogability.RCS_ONLY),

  ADS_INVALID_ADVANCED_VIEW_TYPE(ErrorCodes.GENERIC_EXCEPTION_CODE.value(), ServiceLogability.FL_ONLY),
  ADS_INVALID_ADVANCED_VIEW(ErrorCodes.GENERIC_EXCEPTION_CODE.value(), ServiceLogability.FL_ONLY),
  ADS_INVALID_ADVANCED_VIEW_PARAMETER(ErrorCodes.GENERIC_EXCEPTION_CODE.value(), ServiceLogability.FL_ONLY),
  ADS_SQL_QUERY_TIMEOUT(ErrorCodes.ADS_SQL_QUERY_TIMEOUT.value(), ServiceLogability.FL_ONLY)
  ;

  // This constant is used to set base value of 112000 when actual value is less than 1000.
  private static final int BASE_VALUE = 112000;
  private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.esri.ads2.logging.messages");

  private final int value;
  private final ServiceLogability appliesTo;
  private boolean includeName;
  // Each thread sets and reads its own details, as every thread shares the constant.
  private final ThreadLocal<String[]> details = new ThreadLocal<>();

  /**
   * The shorter constructors default includeName to true and the logability to NONE.
   */
  private MessageCodes(int value) {
    this(value, ServiceLogability.NONE);
  }

  private MessageCodes(int value, ServiceLogability serviceLoggability) {
    this(value, true, serviceLoggability);
  }

  private MessageCodes(int value, boolean includeName, ServiceLogability serviceLoggability) {
    // For example, ROUTER_REQUEST_RECIEVED(1) stores 112001 and GENERAL_DEBUG(999) stores 112999;
    // values of 1000 or more are kept.
    if (value < 1000) {
      this.value = BASE_VALUE + value;
    } else {
      this.value = value;
    }
    this.includeName = includeName;
    this.appliesTo = serviceLoggability;
  }

  private MessageCodes(int value, boolean includeName) {
    this(value, includeName, ServiceLogability.NONE);
  }

  public int value() {
    return this.value;
  }

  public String message() {
    if(resourceBundle.containsKey(name())){
      String pattern = resourceBundle.getString(name());
      // Details fill the pattern's {n} placeholders; with no details set, or fewer than a
      // placeholder needs, MessageFormat leaves that placeholder as literal {n} text.
      return MessageFormat.format(pattern, details.get());
    }

    StringBuilder sb = new StringBuilder();

    // Example: with details a and b, ADS_INVALID_FIELD gives "[ADS_INVALID_FIELD] a, b" and
    // GENERAL_INFO gives "a, b"; with no details, only the bracketed name is returned.
    if (details.get() != null) {
      if (includeName) {
        sb.append("[" + this.name() + "] ");
      }
      sb.append(String.join(", ", details.get()));
    } else {
      sb.append("[" + this.name() + "] ");
    }

    return sb.toString();
  }

  public String debugMessage() {
    if (resourceBundle.containsKey(name() + "_DEBUG")) {
      String debugTemplate = resourceBundle.getString(name()+"_DEBUG");
      String template = resourceBundle.getString(name());
      // With details X and Y and the regular template "Field {0}", one match is counted, so Y
      // becomes the debug template's {0}; the regular key must also exist, or getString throws
      // MissingResourceException.
      Pattern regex = Pattern.compile("\\{\\d+\\}");
      Matcher matcher= regex.matcher(template);

      // Skip the details consumed by the placeholders of the regular message
      String[] args = details.get() == null ? new String[0] : details.get();
      int counter = 0;
      while(matcher.find())
        counter++;

      return MessageFormat.format(debugTemplate,  Arrays.copyOfRange(args, Math.min(counter, args.length), args.length));
    }

    return message();
  }

  @Override
  public void setDetails(String... details) {
    // The array stays set on this thread until the next call, so later messages on the same thread
    // reuse it unless new details are set.
    this.details.set(details);
  }

  @Override
  public ServiceLogability appliesToService() {
    return appliesTo;
  }
}
