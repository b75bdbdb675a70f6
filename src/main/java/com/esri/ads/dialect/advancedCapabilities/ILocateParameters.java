package com.esri.ads.dialect.advancedCapabilities;

import java.util.List;
import com.esri.ads.dialect.featurelayer.IField;

/**
 * Parameters of a locate (points from latitude/longitude fields).
 */
public interface ILocateParameters
{
	IField getLatField();

	IField getLonField();

	List<IField> getAdditionalFields();

	int getSRID();

	IField getOidField();
}
