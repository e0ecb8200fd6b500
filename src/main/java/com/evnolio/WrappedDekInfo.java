/*
 * Value object holding a wrapped DEK's data algorithm, wrap algorithm and KEK id. It can only be
 * built inside the package and compares by value on all three strings.
 */
package com.evnolio;

/**
 * wrapped DEK의 메타데이터 정보.
 */
public final class WrappedDekInfo {
    public final String algorithm;
    public final String wrapAlgorithm;
    public final String kekId;

    /**
     * Package-private, so instances are only created inside com.evnolio.
     */
    WrappedDekInfo(String algorithm, String wrapAlgorithm, String kekId) {
        this.algorithm = algorithm;
        this.wrapAlgorithm = wrapAlgorithm;
        this.kekId = kekId;
    }

    @Override
    public String toString() {
        return "WrappedDekInfo{algorithm='" + algorithm + "', wrapAlgorithm='"
                + wrapAlgorithm + "', kekId='" + kekId + "'}";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof WrappedDekInfo)) return false;
        WrappedDekInfo that = (WrappedDekInfo) obj;
        // The fields are dereferenced directly, so equals and hashCode need all three to be
        // non-null; toString concatenates them and simply prints null.
        return algorithm.equals(that.algorithm)
                && wrapAlgorithm.equals(that.wrapAlgorithm)
                && kekId.equals(that.kekId);
    }

    @Override
    public int hashCode() {
        // Combines the hashes with the usual multiplier of 31 in field order, over the same three
        // fields equals compares.
        int result = algorithm.hashCode();
        result = 31 * result + wrapAlgorithm.hashCode();
        result = 31 * result + kekId.hashCode();
        return result;
    }
}
