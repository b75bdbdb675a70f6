/*
 * Marker subtype of IEntityField for fields of views; it adds no members.
 */
package com.esri.ads.dialect.featurelayer;

public interface IViewField extends IEntityField {
}
