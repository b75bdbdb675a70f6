/*
 * Marker subtype of IField for fields of advanced views; it adds no members.
 */
package com.esri.ads.dialect.featurelayer;

public interface IAdvancedViewField extends IField {
}
