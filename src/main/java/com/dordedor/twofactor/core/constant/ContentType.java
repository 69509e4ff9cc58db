/*
 * Holds a shared content-type constant for HTML responses encoded in UTF-8.
 */
package com.dordedor.twofactor.core.constant;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class ContentType {
	public static final String TEXT_HTML_UTF_8 = "text/html;charset=UTF-8";
}
