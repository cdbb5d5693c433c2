/*
 * Names three kinds of file change: added, modified or deleted.
 */
package com.zallador.tasks.util;

public enum GitFileStatus {
    ADDED, MODIFIED, DELETED;
}
