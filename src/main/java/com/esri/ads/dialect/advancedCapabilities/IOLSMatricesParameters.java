/*
 * OLS input: one dependent y field and a list of x fields.
 */
package com.esri.ads.dialect.advancedCapabilities;

import java.util.List;
import com.esri.ads.dialect.featurelayer.IField;

/**
 * Parameters of OLS matrices.
 */
public interface IOLSMatricesParameters
{
	IField getYField();

	List<IField> getXFields();
}
