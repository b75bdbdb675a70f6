/*
 * Gives each field-attribute enum constant its output field definition.
 */
package com.esri.ads2.view.viewtypes;

import com.esri.ads.dialect.featurelayer.IAdvancedViewField;

public interface IAdvancedViewType {

  public IAdvancedViewField generateField();
  
}
