/*
 * Checked exception for the library's failures that can also carry the zero-based index of the
 * record that failed. Only the constructor taking a long records an index; it rejects negatives
 * before setting both fields. The other constructors leave the index absent. getRecordIndex reads
 * the pair, and readObject re-applies the non-negative rule to deserialized instances.
 */
package com.evnolio;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.util.OptionalLong;

public class EvnoLioException extends Exception {
    private static final long serialVersionUID = -9175598043498232404L;

    public EvnoLioException() {
        super();
    }

    public EvnoLioException(String message) {
        super(message);
    }

    public EvnoLioException(String message, Throwable cause) {
        super(message, cause);
    }

    public EvnoLioException(Throwable cause) {
        super(cause);
    }

    /**
     * 실패한 레코드 위치(0 이상)를 추가 정보로 보존한다.
     */
    private long recordIndex;
    /**
     * Keeps "no index" apart from index 0, since recordIndex defaults to 0 in the other
     * constructors.
     */
    private boolean hasRecordIndex;

    public EvnoLioException(String message, long recordIndex) {
        super(message);
        if (recordIndex < 0L) {
            throw new IllegalArgumentException("recordIndex는 0 이상이어야 합니다");
        }
        this.recordIndex = recordIndex;
        this.hasRecordIndex = true;
    }

    /** 실패한 레코드 인덱스. 해당 정보가 없으면 empty. */
    public OptionalLong getRecordIndex() {
        return hasRecordIndex ? OptionalLong.of(recordIndex) : OptionalLong.empty();
    }

    /* ----- 역직렬화 입력 검증 ----- */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        // A serialized stream can hold hasRecordIndex true with a negative recordIndex, which the
        // constructor would refuse; for example -1 is rejected here.
        if (hasRecordIndex && recordIndex < 0L) {
            throw new InvalidObjectException("recordIndex는 0 이상이어야 합니다");
        }
    }
}
