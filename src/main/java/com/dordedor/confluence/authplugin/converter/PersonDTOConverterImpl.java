/*
 * Converts a platform user into a person DTO. Email and username are taken straight from the given
 * user. The key comes from a second lookup of the same name through the injected user accessor.
 */
package com.dordedor.confluence.authplugin.converter;

import com.dordedor.twofactor.core.dtolayer.converter.DoForwardConverter;
import com.dordedor.twofactor.core.dtolayer.dtos.PersonDTO;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.user.User;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class PersonDTOConverterImpl implements DoForwardConverter<User, PersonDTO> {

    @ConfluenceImport
    private final UserAccessor userAccessor;

    @Inject
    public PersonDTOConverterImpl(final UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public PersonDTO doForward(User user) {
        ConfluenceUser confluenceUser = userAccessor.getUserByName(user.getName());
        PersonDTO.PersonDTOBuilder builder = PersonDTO.builder();
        // The key is set only when that lookup finds a user and the user has a key. Otherwise the
        // key stays at the builder's default, while email and username are still filled in.
        if (Objects.nonNull(confluenceUser) && Objects.nonNull(confluenceUser.getKey())) {
            builder.key(confluenceUser.getKey().getStringValue());
        }
        return builder
                .email(user.getEmail())
                .username(user.getName())
                .build();
    }
}
