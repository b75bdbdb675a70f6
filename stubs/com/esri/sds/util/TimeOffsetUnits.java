// Stand-in (small working replacement) for the outside sds.util library, written from the project's callers.
package com.esri.sds.util;

/** Same constant names as the dialect's esriTimeUnits (looked up by name). */
public enum TimeOffsetUnits {
	esriTimeUnitsUnknown, esriTimeUnitsMilliseconds, esriTimeUnitsSeconds, esriTimeUnitsMinutes, esriTimeUnitsHours,
	esriTimeUnitsDays, esriTimeUnitsWeeks, esriTimeUnitsMonths, esriTimeUnitsYears, esriTimeUnitsDecades, esriTimeUnitsCenturies
}
