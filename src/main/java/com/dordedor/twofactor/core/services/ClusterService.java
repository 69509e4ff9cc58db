/*
 * Single query: whether this instance runs clustered.
 */
package com.dordedor.twofactor.core.services;

public interface ClusterService {
    boolean isClustered();
}
