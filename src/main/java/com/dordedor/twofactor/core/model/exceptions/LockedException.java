/*
 * Checked exception with no message or fields; its type alone signals.
 */
package com.dordedor.twofactor.core.model.exceptions;

public class LockedException extends Exception {
}
