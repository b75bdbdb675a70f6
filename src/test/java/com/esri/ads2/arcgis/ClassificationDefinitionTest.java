/*
 * Checks that building a classification definition with an unrecognised type fails with
 * ADSInternalException.
 */
package com.esri.ads2.arcgis;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.ads2.exceptions.ADSInternalException;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ClassificationDefinitionTest {

    @Test
    void unknownTypeIsRejected() {
        // "pieDef" is neither classBreaksDef nor uniqueValueDef.
        assertThrows(ADSInternalException.class,
                () -> new ClassificationDefinition(new JSONObject("{\"type\":\"pieDef\"}")));
    }
}
