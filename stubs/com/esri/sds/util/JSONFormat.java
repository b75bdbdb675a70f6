// Stand-in (small working replacement) for the outside sds.util library, written from the project's callers.
package com.esri.sds.util;

public enum JSONFormat {
	JSON
}
