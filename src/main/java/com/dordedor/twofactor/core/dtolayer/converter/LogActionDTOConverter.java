/*
 * Turns stored log actions into display rows: a translated action label, a timestamp in the
 * viewing user's time zone, and HTML-escaped IP, username and admin name. Each thread reuses one
 * formatter, so its time zone must be set before every format call. Entries whose action type
 * matches no LogActionType constant yield null, so lists built with doForwardList can contain
 * nulls.
 */
package com.dordedor.twofactor.core.dtolayer.converter;

import com.dordedor.twofactor.core.dtolayer.dtos.logger.LogActionDTO;
import com.dordedor.twofactor.core.model.LogActionType;
import com.dordedor.twofactor.core.model.entities.LogAction;
import com.dordedor.twofactor.core.services.export.OwnTimeZoneManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.text.SimpleDateFormat;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

@Named
@Component
public class LogActionDTOConverter implements DoForwardConverter<LogAction, LogActionDTO> {
	/**
	 * Each thread has its own formatter, and its time zone is reset on every conversion.
	 */
	private final ThreadLocal<SimpleDateFormat> simpleDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	/**
	 * Supplies the viewing user's time zone for each conversion.
	 */
	private OwnTimeZoneManager timeZoneManager;
	@ComponentImport
	private I18nResolver i18nResolver;

	@Inject
	public LogActionDTOConverter(OwnTimeZoneManager timeZoneManager, I18nResolver i18nResolver) {
		this.timeZoneManager = timeZoneManager;
		this.i18nResolver = i18nResolver;
	}

	@Override
	public LogActionDTO doForward(LogAction entity) {
		// Set first, because the thread's formatter may still hold the zone of a previous user.
		simpleDateFormat.get().setTimeZone(timeZoneManager.getUserTimeZone());
		LogActionType actionType = getLogActionType(entity.getActionType());
		if (Objects.isNull(actionType))
			return null;
		return LogActionDTO.builder()
				.action(getActionTypeI18n(actionType, entity))
				.date(simpleDateFormat.get().format(entity.getDate()))
				.userIp(HtmlUtils.htmlEscape(entity.getUserIP()))
				.username(HtmlUtils.htmlEscape(entity.getUsername()))
				.adminUsername(Objects.nonNull(entity.getAdminUsername()) ? HtmlUtils.htmlEscape(entity.getAdminUsername()) : null)
				.build();
	}

	/**
	 * The stored name is upper-cased before lookup, so "add" and "ADD" both map to ADD; a name
	 * matching no constant gives null instead of an exception.
	 */
	private LogActionType getLogActionType(String actionType) {
		try {
			return LogActionType.valueOf(actionType.toUpperCase());
		} catch (IllegalArgumentException exception) {
			return null;
		}
	}

	/**
	 * Each known action maps to its own i18n key; any constant not listed falls to the unknown
	 * label.
	 */
	private String getActionTypeI18n(LogActionType action, LogAction entity) {
		switch (action) {
			case ADD:
				return i18nResolver.getText("auth.text.log-add");
			case PASS_2FA_SUCCESS:
				return i18nResolver.getText("auth.text.log-enter-success");
			case PASS_2FA_FAILED:
				return i18nResolver.getText("auth.text.log-enter-failed");
			case REVOKE:
				return i18nResolver.getText("auth.text.log-revoke");
			case U2FADD:
				return i18nResolver.getText("auth.text.log-u2f-add");
			case U2FDELETE:
				return i18nResolver.getText("auth.text.log-u2f-delete");
			case PASS_2FA_REMEMBER:
				return i18nResolver.getText("auth.text.log-enter-remember");
			// Objects.toString turns a missing admin name into the literal text null instead of
			// failing.
			case RESET_BY_ADMIN:
				// Reset entries append the escaped admin name after the translated label.
				return i18nResolver.getText("auth.text.log-reset-by-admin") + ": " + HtmlUtils.htmlEscape(Objects.toString(entity.getAdminUsername()));
			default:
				return i18nResolver.getText("auth.text.log-unknown");
		}
	}
}
