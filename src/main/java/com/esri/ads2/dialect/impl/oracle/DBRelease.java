/*
 * Maps Oracle major release numbers to enum constants. getRelease scans values() and returns the
 * first match, or null when none matches; 12 gives ORARelease12 and 19 gives null.
 */
package com.esri.ads2.dialect.impl.oracle;

public enum DBRelease {

    ORARelease11(11), ORARelease12(12);
    final int release_major;

    DBRelease(int release) {
        this.release_major = release;
    }

    public static DBRelease getRelease(int releaseNumber) {
        DBRelease release_major = null;
        for (DBRelease release : DBRelease.values()) {
            if (release.release_major == releaseNumber) {
                release_major = release;
                break;
            }
        }
        return release_major;
    }
}
