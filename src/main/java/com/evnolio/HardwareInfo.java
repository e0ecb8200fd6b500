/*
 * Immutable holder for two CPU feature flags and a platform string. toString shows each flag as
 * the Korean word for enabled or disabled, and equals and hashCode both use all three fields.
 */
package com.evnolio;

import java.util.Objects;

/**
 * 하드웨어 정보
 */
public class HardwareInfo {
    public final boolean aesNi;
    public final boolean pclmulqdq;
    public final String platform;

    public HardwareInfo(boolean aesNi, boolean pclmulqdq, String platform) {
        this.aesNi = aesNi;
        this.pclmulqdq = pclmulqdq;
        this.platform = platform;
    }

    @Override
    public String toString() {
        return String.format("HardwareInfo{aesNi=%s, pclmulqdq=%s, platform='%s'}",
            aesNi ? "활성화" : "비활성화",
            pclmulqdq ? "활성화" : "비활성화",
            platform);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The getClass comparison means a subclass instance never equals a plain HardwareInfo,
        // which keeps equals symmetric because this class is not final.
        if (obj == null || getClass() != obj.getClass()) return false;
        HardwareInfo that = (HardwareInfo) obj;
        return aesNi == that.aesNi &&
               pclmulqdq == that.pclmulqdq &&
               Objects.equals(platform, that.platform);
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(aesNi);
        result = 31 * result + Boolean.hashCode(pclmulqdq);
        // Objects.hashCode returns 0 for a null platform, which agrees with Objects.equals
        // treating two nulls as equal.
        result = 31 * result + Objects.hashCode(platform);
        return result;
    }
}
