/*
 * Abstract base for fields in an entity tree that implements IField. It sends Jackson
 * deserialization of its subclasses to EntityTreeFieldDeserializer unless a subclass names its own
 * deserializer.
 */
package com.esri.ads2;

import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.deserialize.EntityTreeFieldDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = EntityTreeFieldDeserializer.class)
public abstract class EntityTreeField implements IField {

    public EntityTreeField() {
    }
}
