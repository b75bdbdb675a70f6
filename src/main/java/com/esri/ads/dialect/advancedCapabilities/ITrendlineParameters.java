package com.esri.ads.dialect.advancedCapabilities;

import com.esri.ads.dialect.featurelayer.IField;

/**
 * Parameters of a trend line; the type is "linear" or "exponential".
 */
public interface ITrendlineParameters
{
	IField getXField();

	IField getYField();

	String getType();
}
