/*
 * Maps a field or an entity to an SQLPart; either overload may throw ADSInternalException.
 */
package com.esri.ads2.queries;

import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;

public interface IQualifier {
    SQLPart qualify(IField field) throws ADSInternalException;

    SQLPart qualify(IEntity entity) throws ADSInternalException;
}
