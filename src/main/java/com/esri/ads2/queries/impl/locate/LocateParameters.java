/*
 * Copies the latitude, longitude, SRID, additional fields and object-id field from a Locate view
 * type once at construction, and returns them unchanged through the ILocateParameters getters.
 */
package com.esri.ads2.queries.impl.locate;

import com.esri.ads.dialect.advancedCapabilities.ILocateParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.view.viewtypes.impl.Locate;

import java.util.List;

public class LocateParameters implements ILocateParameters {

  private final IField latitude;
  private final IField longitude;
  private final List<IField> additionalFields;
  private final int srid;
  private final IField oidField;

  public LocateParameters( Locate viewType ) {
    latitude = viewType.getLattitude();
    longitude = viewType.getLongitude();
    srid = viewType.getSRID();
    // The list reference is stored as the view type returned it, and getAdditionalFields hands out
    // that same reference.
    additionalFields = viewType.getAdditionalFields();
    oidField = viewType.getObjectIdField();
  }

  @Override
  public IField getLonField() {
    return longitude;
  }

  @Override
  public List<IField> getAdditionalFields() {
    return additionalFields;
  }

  @Override
  public IField getLatField() {
    return latitude;
  }

  @Override
  public int getSRID() {
    return srid;
  }

  @Override
  public IField getOidField() {
    return oidField;
  }
  
}
