/*
 * Maps an IpFilter entity to its DTO, copying id, address and local flag. The display name is
 * passed through Java string escaping, so quotes, backslashes and control characters come out as
 * escape sequences, while the address is copied as it is.
 */
package com.dordedor.twofactor.core.dtolayer.converter;

import com.dordedor.twofactor.core.dtolayer.dtos.IpFilterDTO;
import com.dordedor.twofactor.core.model.entities.IpFilter;

import javax.inject.Named;

import org.apache.commons.text.StringEscapeUtils;

@Named
public class IpFilterConverter implements DoForwardConverter<IpFilter, IpFilterDTO> {

	@Override
	public IpFilterDTO doForward(IpFilter ipFilter) {
		return IpFilterDTO.builder()
				.id(ipFilter.getID())
				.ipConfig(ipFilter.getIpAddress())
				.ipName(StringEscapeUtils.escapeJava(ipFilter.getIpName()))
				.local(ipFilter.isLocalIp())
				.build();
	}
}
