/*
 * Abstract base for views whose JSON is read by AbstractViewDeserializer instead of default bean
 * mapping.
 */
package com.esri.ads2;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads2.deserialize.AbstractViewDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = AbstractViewDeserializer.class)
public abstract class AbstractView implements IAbstractView {

}
