/*
 * Declares an empty public class with no fields and no methods.
 */
package com.esri.ads2.dialect;

public class ClassificationDefintion {

}
