/*
 * Marker interface with no members, extended by Declaration.
 */
package com.esri.ads.dialect.functions;

public interface Function
{

}
