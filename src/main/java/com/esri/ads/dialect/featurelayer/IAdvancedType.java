/*
 * An advanced type lists its fields through describeFields.
 */
package com.esri.ads.dialect.featurelayer;

import java.util.List;

public interface IAdvancedType {
    List<IField> describeFields();
}
