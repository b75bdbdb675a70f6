package com.esri.ads.dialect.advancedCapabilities;

import java.util.List;
import com.esri.ads.dialect.featurelayer.IField;

/**
 * Parameters of regression statistics; the type is "r2" or "durbinwatson".
 */
public interface IRegressionStatsParameters
{
	String getType();

	IField getYField();

	List<IField> getXFields();

	List<Double> getCoefficients();
}
