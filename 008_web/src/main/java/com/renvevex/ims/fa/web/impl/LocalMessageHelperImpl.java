/*
 * Supplies the built-in console messages in two locales, zh_CN and en_US, registered by the
 * constructor through the parent's add method. get reads the JVM default locale as a string and
 * passes it to getSpec. getSpec looks the key up in that locale's LocaleMessageObject, then tries
 * en_US, and finally returns the key itself. Some texts are patterns with %d or %s slots that
 * callers must fill in.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.core.util.AbstractMessageHelper;
import com.renvevex.ims.fa.core.util.LocaleMessageObject;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class LocalMessageHelperImpl extends AbstractMessageHelper {

	/**
	 * Every key is registered for both locales. Because getSpec falls back to en_US, a key added
	 * only under zh_CN would come back as the raw key under any other locale.
	 */
	public LocalMessageHelperImpl() {
		this.add("zh_CN", "common.upgrading.database", "正在升级数据库...");
		this.add("en_US", "common.upgrading.database", "Upgrading database...");
		this.add("zh_CN", "common.success", "成功");
		this.add("en_US", "common.success", "success");
		this.add("zh_CN", "common.fail", "失败");
		this.add("en_US", "common.fail", "fail");
		// The two %d slots take integers, elapsed seconds first and then the error count, in the
		// same order in both languages.
		this.add("zh_CN", "common.upgrade.database.complete", "数据库升级完成, 用时: %d 秒, 错误: %d.");
		this.add("en_US", "common.upgrade.database.complete", "Upgrade database complete, use: %d seconds, errors: %d.");
		this.add("zh_CN", "common.create.password", "密码创建成功");
		this.add("en_US", "common.create.password", "Password created successfully");
		this.add("zh_CN", "common.master.password.set", "主数据库密码设置成功。");
		this.add("en_US", "common.master.password.set", "Master database password was set successfully.");
		this.add("zh_CN", "common.query.password.set", "查询数据库密码设置成功。");
		this.add("en_US", "common.query.password.set", "Query database password was set successfully.");
		this.add("zh_CN", "common.input.org.msg", "请输入默认的组织编码【001】：");
		this.add("en_US", "common.input.org.msg", "Please enter the default organization code[001]:");
		// The help text starts and ends with a newline, and its columns are lined up with spaces,
		// so keep that padding when adding a command.
		this.add("zh_CN", "common.help", "\n命令列表\n-create-config         - 生成初始配置文件 (application.properties)。\n-enc-pass <>           - 生成密码。\n-set-master-db-pass <> - 设置主数据库的密码。\n-set-query-db-pass <>  - 设置查询数据库的密码。\n-upgrade               - 升级系统。\n-upgrade-db            - 升级数据库。\n-help                  - 显示帮助。\n");
		this.add("en_US", "common.help", "\nCommand list\n-create-config         - Create initial config file (application.properties).\n-enc-pass <>           - Create password.\n-set-master-db-pass <> - Set the password for the master database.\n-set-query-db-pass <>  - Set the password for the query database.\n-upgrade               - Upgrading system.\n-upgrade-db            - Upgrading database.\n-help                  - Show help.\n");
		this.add("zh_CN", "common.create.config", "配置文件创建成功。");
		this.add("en_US", "common.create.config", "Config file created successfully.");
		this.add("zh_CN", "common.config.exists", "配置文件已存在。");
		this.add("en_US", "common.config.exists", "Config file already exists.");
		this.add("zh_CN", "common.upgrade.no.update", "系统已经是最新版本。");
		this.add("en_US", "common.upgrade.no.update", "The system is already the latest version");
		this.add("zh_CN", "common.upgrade.success.restart", "升级成功，重启应用才能生效！");
		this.add("en_US", "common.upgrade.success.restart", "Upgrade successful, restart the application to take effect.");
		// The %s slot takes the name of the item being downloaded.
		this.add("zh_CN", "common.upgrade.down.file", "正在下载：%s。");
		this.add("en_US", "common.upgrade.down.file", "Downloading: %s.");
	}

	@Override
	public String get(final String msgKey) {
		// en_US is used only if Locale.getDefault() returns null. Otherwise Locale.toString()
		// gives codes such as "zh_CN" that match the keys. A default like "en" or "en_GB" finds no
		// entries and takes the en_US fallback in getSpec.
		String locale = "en_US";
		if (Locale.getDefault() != null) {
			locale = Locale.getDefault().toString();
		}

		final String resValue = this.getSpec(msgKey, locale);
		// getSpec already returns the key when nothing is found, so this check adds one more guard
		// that maps an empty result back to msgKey.
		return StringUtils.isNotEmpty(resValue) ? resValue : msgKey;
	}

	public String getSpec(final String msgKey, final String localeCode) {
		String result = msgKey;

		// 取得目标语言资源
		LocaleMessageObject messageObject = this.getLocaleMaps().get(localeCode);
		// An unknown locale code gets an empty LocaleMessageObject, which is stored in the shared
		// map. Each new code therefore adds one map entry, and its lookups come back empty and
		// fall through to en_US.
		if (messageObject == null) {
			messageObject = new LocaleMessageObject();
			this.getLocaleMaps().put(localeCode, messageObject);
		}
		// StringUtils.isEmpty below treats a null and an empty result alike, so either one
		// triggers the fallback.
		result = messageObject.get(msgKey);

		// 目标语言资源无, 获取英文的
		if (StringUtils.isEmpty(result)) {
			// This lookup has no null check, so the en_US map must already exist in
			// getLocaleMaps().
			messageObject = this.getLocaleMaps().get("en_US");
			result = messageObject.get(msgKey);
			result = StringUtils.isNotEmpty(result) ? result : msgKey;
		}
		return result;
	}
}
