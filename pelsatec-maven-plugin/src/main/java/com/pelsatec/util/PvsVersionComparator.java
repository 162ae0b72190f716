/*
 * Orders dot-separated version strings by comparing each component as an integer. It requires
 * exactly the configured number of components, and the two shared instances cover three-part and
 * two-part versions.
 */
package com.pelsatec.util;

import com.pelsatec.PelsaTecException;

import java.util.Comparator;

public class PvsVersionComparator implements Comparator<String> {

    public final int versionComponentsCount;

    private PvsVersionComparator(int versionComponentsCount) {
        this.versionComponentsCount = versionComponentsCount;
    }

    @Override
    public int compare(String version1, String version2) {
        // Identical strings return 0 before validation, so even a malformed version equals itself.
        if (version1.equals(version2)) {
            return 0;
        }

        String[] split1 = version1.split("\\.");
        String[] split2 = version2.split("\\.");

        // Lengths are checked exactly, so "1.2" is rejected by MAJOR_MINOR_REVISION.
        if (split1.length != versionComponentsCount || split2.length != versionComponentsCount) {
            throw new PelsaTecException(
                    String.format(
                            "Invalid version format for compare. Left: %s, Right: %s Expected version components count: %d",
                            version1, version2, versionComponentsCount
                    )
            );
        }

        for (int i = 0; i < versionComponentsCount; i++) {
            // Non-numeric components make parseInt throw, and leading zeros compare equal.
            // "1.10.0" sorts after "1.9.3" because 10 > 9.
            int componentVersion1 = Integer.parseInt(split1[i]);
            int componentVersion2 = Integer.parseInt(split2[i]);
            int componentsCompareResult = Integer.compare(componentVersion1, componentVersion2);
            if (componentsCompareResult != 0) {
                return componentsCompareResult;
            }
        }

        return 0;
    }

    public static final PvsVersionComparator MAJOR_MINOR_REVISION = new PvsVersionComparator(3);
    public static final PvsVersionComparator MAJOR_MINOR = new PvsVersionComparator(2);
}
