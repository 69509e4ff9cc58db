/*
 * Reports whether the Confluence instance runs as a cluster by delegating each call to the host's
 * ClusterManager. That ClusterManager is imported with ComponentImport and injected through the
 * constructor.
 */
package com.dordedor.confluence.authplugin.services;

import com.dordedor.twofactor.core.services.ClusterService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class ClusterServiceImpl implements ClusterService {

    /**
     * Service for detecting cluster.
     */
    @ComponentImport
    private final ClusterManager clusterManager;

    @Inject
    public ClusterServiceImpl(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    @Override
    public boolean isClustered() {
        return clusterManager.isClustered();
    }
}
