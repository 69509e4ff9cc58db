/*
 * Contract for turning a list of secret key entities into their plain key strings.
 */
package com.dordedor.twofactor.core.dtolayer.services;

import com.dordedor.twofactor.core.model.entities.SecretKey;

import java.util.List;

public interface ServiceKeyDTOService {

    List<String> transformList(List<SecretKey> secretKeys);
}
