/*
 * Injectable bean offering a directory name search and a lookup by ids; both return empty
 * immutable collections whatever arguments they receive.
 */
package com.dordedor.twofactor.core.services.impl;

import com.dordedor.twofactor.core.dtolayer.dtos.DirectoryDTO;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Named;

@Named
public class DirectorySearchService {

    public Set<DirectoryDTO> findAllDirectoriesName(String name, int limit) {
        return Collections.emptySet();
    }

    public List<DirectoryDTO> findDirectories(String[] ids) {
        return Collections.emptyList();
    }
}
