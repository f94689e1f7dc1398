/*
 * Unchecked wrapper that lets a checked exception cross a method without a throws clause.
 */
package shz.core;

/**
 * 运行时异常包装
 */
public class PRException extends RuntimeException {
    public PRException(String message) {
        super(message);
    }

    public PRException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public static PRException of(Throwable cause) {
        // Returns an existing PRException as is, so no wrapper is placed around a wrapper.
        return cause instanceof PRException ? (PRException) cause : new PRException(cause);
    }
}
