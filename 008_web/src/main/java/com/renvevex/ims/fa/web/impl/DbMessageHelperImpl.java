/*
 * Resolves message keys to locale-specific text from the ims_message table. Each locale's messages
 * are cached in the map from getLocaleMaps on first use. get and getAsFormat take the locale code
 * from requestHelper, while the Spec variants take it as an argument. Every lookup goes through
 * getSpec, which falls back to zh_CN text and then to the key itself. The formatting methods turn
 * BigDecimal arguments into plain, truncated strings before calling String.format.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.AbstractMessageHelper;
import com.renvevex.ims.fa.core.util.LocaleMessageObject;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * 数据库消息辅助类
 *
 */
public class DbMessageHelperImpl extends AbstractMessageHelper {
    private final Logger logger = LoggerFactory.getLogger(DbMessageHelperImpl.class);

    /**
     * Scale applied to BigDecimal format arguments, taken from the QTY column definition's
     * precision.
     */
    private static final int DECIMALS = ColumnDescDef.QTY.getPrecision();
    @Autowired
    private RequestHelper requestHelper;
    @Autowired
    @Qualifier("masterJdbcTemplate")
    private NamedParameterJdbcTemplate masterJdbcTemplate;

    /**
     * 获取当前语言的信息.
     *
     * @param msgKey 消息键，如果没有找到则返回自身
     * @return 返回信息字符串
     */
    @Override
    public String get(final String msgKey) {
        String resValue = getSpec(msgKey, this.requestHelper.getLocaleCode());
        // An empty text also falls back to the key.
        return StringUtils.isNotEmpty(resValue) ? resValue : msgKey;
    }

    /**
     * 获取当前语言的信息，并且根据args参数进行格式化.
     * <p>
     * 如果msgKey对应的信息提中有 %d %n %s等标记的话，将使用args对这些进行替换
     *
     * @param msgKey 消息键，如果没有找到则返回自身
     * @param args   格式化原先信息
     * @return 返回信息字符串
     */
    @Override
    public String getAsFormat(final String msgKey, final Object... args) {
        String msgValue = this.get(msgKey);
        Object[] objectArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            // Digits beyond DECIMALS are dropped, not rounded, and trailing zeros are removed.
            // toPlainString avoids exponent form, so 2.500 becomes "2.5" and 100 stays "100"
            // rather than "1E+2". Null arguments pass through unchanged.
            if (value != null && value instanceof BigDecimal) {
                objectArgs[i] = ((BigDecimal) value).setScale(DECIMALS, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
            } else {
                objectArgs[i] = value;
            }
        }
        // Formatting happens only when a text was found. An unknown key returns the key
        // unformatted and ignores args, as does a text identical to its key.
        return !Objects.equals(msgValue, msgKey) ? String.format(msgValue, objectArgs) : msgKey;
    }

    /**
     * 获取指定语言的信息
     *
     * @param msgKey     消息键，如果没有找到则返回自身
     * @param localeCode 语言代码
     * @return 返回信息字符串
     */
    public String getSpec(final String msgKey, final String localeCode) {
        String result = msgKey;
        LocaleMessageObject messageObject = getAndLoad(localeCode);
        result = messageObject.get(msgKey);
        // An empty result in the requested locale retries zh_CN, and if that is also empty the key
        // itself is returned.
        if (StringUtils.isEmpty(result)) {
            messageObject = getAndLoad("zh_CN");
            result = messageObject.get(msgKey);

            result = StringUtils.isNotEmpty(result) ? result : msgKey;
        }
        return result;
    }

    /**
     * 根据指定语言获取信息，并且根据args参数进行格式化.
     * <p>
     * 如果msgKey对应的信息提中有 %d %n %s等标记的话，将使用args对这些进行替换
     *
     * @param msgKey     消息键，如果没有找到则返回自身
     * @param localeCode 语言代码
     * @param args       格式化原先信息
     * @return 返回信息字符串
     */
    public String getAsFormatSpec(final String msgKey, final String localeCode, final Object... args) {
        String msgValue = this.getSpec(msgKey, localeCode);
        Object[] objectArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            if (value != null && value instanceof BigDecimal) {
                objectArgs[i] = ((BigDecimal) value).setScale(DECIMALS, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
            } else {
                objectArgs[i] = value;
            }
        }
        return !Objects.equals(msgValue, msgKey) ? String.format(msgValue, objectArgs) : msgKey;
    }

    /**
     * 从localeMaps获取指定的对象，如未成功，则从数据库获取，并进行存储留作后用。
     *
     * @param localeCode 语言代码
     * @return 返回LocaleMessageObject
     */
    private LocaleMessageObject getAndLoad(final String localeCode) {
        // The first read takes no lock. On a miss, the synchronized block checks again, so only
        // one thread queries the database for a given locale.
        LocaleMessageObject result = getLocaleMaps().get(localeCode);
        if (result == null) {
            //双重锁定
            synchronized (this) {
                result = getLocaleMaps().get(localeCode);
                if (result == null) {
                    LocaleMessageObject messageObject = new LocaleMessageObject();
                    String sql = "select a.msg_key,a.msg_value from ims_message a\n"
                        + "join ims_locale b on a.locale_code=b.locale_code and b.is_valid=:is_valid\n"
                        + "where a.locale_code=:locale_code and a.is_valid=:is_valid and a.msg_type=:msg_type";
                    logger.info(sql);
                    DataRow params = DataRowImpl.create();
                    params.setString("locale_code", localeCode);
                    params.setString("is_valid", "y");
                    params.setString("msg_type", "c");
                    this.masterJdbcTemplate.query(sql, params.asMap(), (ResultSet rs) -> {
                        String msgValue = rs.getString("msg_value");
                        // Empty values are skipped, so getSpec treats them as missing and falls
                        // back.
                        if (StringUtils.isNotEmpty(msgValue)) {
                            messageObject.add(rs.getString("msg_key"), msgValue);
                        }
                    });
                    result = messageObject;
                    // The object is cached even when empty. A locale with no messages is then
                    // never queried again here, and all its lookups go to zh_CN.
                    getLocaleMaps().put(localeCode, result);

                    logger.info("DbMessageHelperImpl.getAndLoad({})", localeCode);
                }
            }
        }
        return result;
    }

}
