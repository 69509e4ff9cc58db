/*
 * Registers the shared two-factor pagination strategy as an injectable component here, adding no
 * behavior of its own.
 */
package com.dordedor.confluence.authplugin.config.strategy;

import com.dordedor.twofactor.core.services.strategy.pagination.CommonTwoFAPaginationStrategyImpl;

import javax.inject.Named;

@Named
public class TwoFAPaginationStrategyBean extends CommonTwoFAPaginationStrategyImpl {

}
