/*
 * Generates names gen0, gen1 and so on, skipping names already in the given set. It adds each
 * result to that same caller-owned set.
 */
package com.esri.ads2.arcgis;

import java.util.HashSet;
import java.util.Set;

public class UniqueNameGenerator {


    private int i = 0;

    private final String prefix = "gen";

    Set<String> reserved = new HashSet<>();

    public UniqueNameGenerator(Set<String> usedNames) {
        reserved = usedNames;
    }

    public String next() {

        String candidate = null;

        boolean done = false;

        // For example, with gen0 and gen1 reserved, the first call returns gen2. The counter only
        // grows, so lower numbers are never tried again.
        while(!done) {
            candidate = prefix + i++;

            done = !reserved.contains(candidate);
        }

        reserved.add(candidate);

        return candidate;
    }


}
