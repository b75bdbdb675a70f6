/*
 * Centroid input: extra fields to carry along and a round-earth flag.
 */
package com.esri.ads.dialect.advancedCapabilities;

import java.util.List;
import com.esri.ads.dialect.featurelayer.IField;

/**
 * Parameters of a centroid.
 */
public interface ICentroidParameters
{
	List<IField> getAdditionalFields();

	boolean isAsRoundEarth();
}
