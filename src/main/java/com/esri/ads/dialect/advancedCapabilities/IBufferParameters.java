/*
 * Buffer input: a buffer size plus extra fields to carry along.
 */
package com.esri.ads.dialect.advancedCapabilities;

import java.util.List;
import com.esri.ads.dialect.featurelayer.IField;

/**
 * Parameters of a buffer.
 */
public interface IBufferParameters
{
	double getBufferSize();

	List<IField> getAdditionalFields();
}
