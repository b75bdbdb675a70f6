package com.esri.ads2.utils;

import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;

/**
 * This class provides utilities for spatial processing.
 *
 */
public class SpatialUtil {
    
    private SpatialUtil() {}

    /**
     * Projects the given geometry to the specified spatial reference.
     *
     * @param geometry The geometry to project.
     * @param inSR The input and source spatial reference for the given geometry
     * @param outSR The output and sink spatial reference for the given geometry
     * @return The projected geometry, or the given geometry if both spatial references are equal
     */
    public static Geometry project(Geometry geometry, SpatialReference inSR, SpatialReference outSR) {
        // Both references are checked before equals is called, so a missing one is reported as an
        // ADSInternalException.
        if (inSR == null) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR,
                    "Input Spatial Reference required to project geometry");
        }
        if (outSR == null) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR,
                    "Output Spatial Reference required to project geometry");
        }

        // Equal references skip projection and return the same geometry instance unchanged.
        if (!outSR.equals(inSR)) {
            // The null envelope builds the transformation without an extent limit.
            ProjectionTransformation transform = ProjectionTransformation.create(inSR, outSR, (Envelope) null);
            OperatorProject projectOperator = (OperatorProject) OperatorFactoryLocal
                    .getInstance().getOperator(Operator.Type.Project);
            return projectOperator.execute(geometry, transform, null);
        }

        return geometry;
    }
}
