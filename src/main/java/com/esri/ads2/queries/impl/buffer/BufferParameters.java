/*
 * Captures the buffer distance and the extra field list from a Buffer view type once, at
 * construction, and serves them unchanged through the IBufferParameters getters that BufferQuery
 * reads when it builds its SQL.
 */
package com.esri.ads2.queries.impl.buffer;

import com.esri.ads.dialect.advancedCapabilities.IBufferParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.view.viewtypes.impl.Buffer;

import java.util.List;

/**
 * Implements IBufferParameters from a buffer view type.
 *
 */
public class BufferParameters implements IBufferParameters {

  private final double bufferSize;
  private final List<IField> additionalFields;

  public BufferParameters(Buffer viewType) {

    this.bufferSize = viewType.getBufferSize();
    this.additionalFields = viewType.getAdditionalFields();
  }

  @Override
  public double getBufferSize() {

    return bufferSize;
  }

  @Override
  public List<IField> getAdditionalFields() {

    return additionalFields;
  }

}
