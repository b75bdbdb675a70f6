/*
 * Count and extent queries get no ORDER BY, reusing the always-empty generator.
 */
package com.esri.ads2.generators.countOrExtent;

import com.esri.ads2.generators.EmptyOrderBy;

public class CountOrExtentOrderBy extends EmptyOrderBy {
}
