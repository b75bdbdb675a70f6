package com.esri.ads.dialect.advancedCapabilities;

import com.esri.ads.dialect.featurelayer.IField;

/**
 * Parameters of a box plot.
 */
public interface IBoxPlotParameters
{
	IField getValueField();

	IField getCategoryField();

	double getWhiskerLength();
}
