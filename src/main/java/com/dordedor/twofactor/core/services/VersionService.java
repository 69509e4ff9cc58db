/*
 * One flag: whether the AUI dialog in use is the old kind.
 */
package com.dordedor.twofactor.core.services;

public interface VersionService {
    boolean isAuiDialogOld();
}
