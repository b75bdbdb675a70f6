/*
 * Cuts an envelope into an x by y grid of equal cells, indexed [column][row] from the minimum
 * corner. Each cell is a copy of the input with only its bounds changed.
 */
package com.esri.ads2.utils;

import com.esri.core.geometry.Envelope;

public class ExtentSplitter {

    private ExtentSplitter() {
    }

    public static Envelope[][] splitExtent(final Envelope inEnvelope, final int x, final int y) {

        Envelope[][] outEnvelopes = new Envelope[x][];

        // Example: X 0..100 and Y 0..50 with x=4 and y=2 give 25 by 25 cells, so cell [1][1] spans
        // X 25..50 and Y 25..50.
        double width = Math.abs((inEnvelope.getXMax() - inEnvelope.getXMin()) / x);
        double height = Math.abs((inEnvelope.getYMax() - inEnvelope.getYMin()) / y);

        double originX = inEnvelope.getXMin();
        double originY = inEnvelope.getYMin();

        for (int currX = 0; currX < x; currX++) {
            outEnvelopes[currX] = new Envelope[y];

            for (int currY = 0; currY < y; currY++) {

                Envelope currEnvelope = (Envelope)inEnvelope.copy();
                currEnvelope.setXMin(originX + (width * currX));
                currEnvelope.setXMax(originX + (width * (currX + 1)));
                currEnvelope.setYMin(originY + (height * currY));
                currEnvelope.setYMax(originY + (height * (currY + 1)));

                outEnvelopes[currX][currY] = currEnvelope;
            }
        }

        return outEnvelopes;
    }
}
