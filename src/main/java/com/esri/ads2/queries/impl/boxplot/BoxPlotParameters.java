/*
 * Holds the value field, category field and whisker length for a box plot query, taken either
 * directly or from a BoxPlot view type, and returns them unchanged through the IBoxPlotParameters
 * getters.
 */
package com.esri.ads2.queries.impl.boxplot;

import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.view.viewtypes.impl.BoxPlot;

public class BoxPlotParameters implements IBoxPlotParameters {


  final IField field;
  final IField categoryField;
  final double whisker;


  public BoxPlotParameters(IField field, IField categoryField, double whisker) {
    this.field = field;
    this.categoryField = categoryField;
    this.whisker = whisker;
  }

  /**
   * Reads the three settings from the view type once, at construction; the getters then return
   * these stored values and never query the BoxPlot again.
   */
  public BoxPlotParameters(BoxPlot type) {
    this.field = type.getField();
    this.categoryField = type.getCategoryField();
    this.whisker = type.getWhisker();
  }

  @Override
  public IField getValueField() {
    return field;
  }

  @Override
  public IField getCategoryField() {
    return categoryField;
  }

  @Override
  public double getWhiskerLength() {
    return whisker;
  }
}
