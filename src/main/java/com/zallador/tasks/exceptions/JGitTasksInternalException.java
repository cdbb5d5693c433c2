/*
 * Unchecked exception thrown by the git task code in place of checked JGit and I/O failures, so
 * callers need not declare them; each constructor passes its arguments unchanged to
 * RuntimeException.
 */
package com.zallador.tasks.exceptions;

public class JGitTasksInternalException extends RuntimeException {
    public JGitTasksInternalException() {
    }

    public JGitTasksInternalException(String message) {
        super(message);
    }

    public JGitTasksInternalException(String message, Throwable cause) {
        super(message, cause);
    }

    public JGitTasksInternalException(Throwable cause) {
        super(cause);
    }

    protected JGitTasksInternalException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
