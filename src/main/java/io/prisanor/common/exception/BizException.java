/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package io.prisanor.common.exception;

/**
 * 业务异常
 */
public class BizException extends RuntimeException {

    public BizException(String message) {
        super(message);
    }
}
