/*
 * Maps a platform group to a group DTO, copying only the group's name; no other group property is
 * carried over.
 */
package com.dordedor.confluence.authplugin.converter;

import com.dordedor.twofactor.core.dtolayer.converter.DoForwardConverter;
import com.dordedor.twofactor.core.dtolayer.dtos.GroupDTO;
import com.atlassian.user.Group;

import javax.inject.Named;

@Named
public class GroupDTOConverterImpl implements DoForwardConverter<Group, GroupDTO> {

    @Override
    public GroupDTO doForward(Group group) {
        return GroupDTO.builder()
                .name(group.getName())
                .build();
    }
}
