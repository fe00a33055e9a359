/*
 * Encodes a raw password through CoreUtils.encodePassword, passing the same fixed salt string on
 * every call.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.PasswordHelper;

public class PasswordHelperImpl implements PasswordHelper {

	@Override
	public String encode(final String rawPassword) {
		return CoreUtils.encodePassword(rawPassword, "PASSWORD_SALT_PLACEHOLDER");
	}
}
