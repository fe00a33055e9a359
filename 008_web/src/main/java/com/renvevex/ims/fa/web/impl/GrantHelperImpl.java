/*
 * Reports the product grant state from the master database. getStatus reads ims_auth_data lazily
 * and caches the result until reset, and getStatusMessage and toJson are built from that status.
 * Every other grant query returns a fixed empty, zero, false or null answer that does not depend
 * on the table. Storing new auth data always fails.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.GrantStatus;
import com.renvevex.ims.fa.core.util.MessageHelper;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * 产品授权检查<br/>
 * 读取 ims_auth_data 中有效的授权数据：没有数据时状态为“未授权”（NO_AUTH_DATA），
 * 有数据但无法验证时状态为“无效的授权信息”（INVALID_AUTH_DATA）。两种状态下不开启任何模块，
 * 数量上限均为 0，仅保留 system 系统以便维护授权信息。
 */
public class GrantHelperImpl implements GrantHelper {
    private final Logger logger = LoggerFactory.getLogger(GrantHelperImpl.class);

    /**
     * Volatile, so a thread that skips the lock after seeing loaded true still reads the status
     * written inside it.
     */
    private volatile int status = GrantStatus.NO_AUTH_DATA;
    /**
     * False until the first load and again after reset, which triggers a new read.
     */
    private final AtomicBoolean loaded = new AtomicBoolean(false);

    @Autowired
    @Qualifier("masterJdbcTemplate")
    private NamedParameterJdbcTemplate masterJdbcTemplate;
    @Autowired
    private MessageHelper messageHelper;

    @Override
    public int getStatus() {
        // Reads ims_auth_data on first use and after reset().
        if (!this.loaded.get()) {
            // Double-checked: the lock lets only one thread run the query, and the second test
            // stops a thread that waited for the lock from loading again.
            synchronized (this) {
                if (!this.loaded.get()) {
                    final String sql = "select auth_data from ims_auth_data where is_valid=:is_valid";
                    logger.info(sql);
                    DataRow params = DataRowImpl.create();
                    params.setString("is_valid", "y");
                    // The row callback is a lambda, so the flag must be an effectively final
                    // holder rather than a local boolean.
                    AtomicBoolean hasData = new AtomicBoolean(false);
                    // The cast picks the RowCallbackHandler overload of query, which returns
                    // nothing and calls the lambda once per row.
                    masterJdbcTemplate.query(sql, params.asMap(), (RowCallbackHandler) (ResultSet resultSet) -> {
                        // Null or empty auth_data is ignored; one non-empty value among the valid
                        // rows is enough.
                        if (StringUtils.isNotEmpty(resultSet.getString("auth_data"))) {
                            hasData.set(true);
                        }
                    });
                    // Stored auth data cannot be verified here, so any data counts as invalid.
                    this.status = hasData.get() ? GrantStatus.INVALID_AUTH_DATA : GrantStatus.NO_AUTH_DATA;
                    // Set after status, so a reader that sees loaded true also sees the new
                    // status.
                    this.loaded.set(true);
                }
            }
        }
        return this.status;
    }

    @Override
    public String getStatusMessage() {
        // The only other status set here is INVALID_AUTH_DATA, so anything but NO_AUTH_DATA gets
        // the invalid-data message.
        return getStatus() == GrantStatus.NO_AUTH_DATA ? messageHelper.get("sys.msg.0297") : messageHelper.get("sys.msg.0364");
    }

    @Override
    public void reset() {
        // status keeps its last value until the next getStatus call reloads it.
        this.loaded.set(false);
    }

    /**
     * Auth data that cannot be verified is refused, so nothing is stored.
     */
    @Override
    public void persistence(final String data) {
        // Always throws, whatever the data, null included.
        throw new SystemException(messageHelper.get("sys.msg.0364"));
    }

    @Override
    public String toJson() {
        // A LinkedHashMap keeps the status ahead of its message in the JSON.
        Map<String, Object> result = new LinkedHashMap<>(16);
        result.put(ATTRIBUTE_STATUS, getStatus());
        result.put(ATTRIBUTE_STATUS_MESSAGE, getStatusMessage());
        return CoreUtils.objectToJson(result);
    }

    @Override
    public Map<String, Object> getRawMap() {
        return Collections.emptyMap();
    }

    /**
     * The epoch, so every expiry check sees the grant as expired.
     */
    @Override
    public Date getMinExpireTime() {
        return new Date(0L);
    }

    /**
     * Only the system code stays available, which holds the auth data menus.
     */
    @Override
    public Collection<String> availableSystems() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList("system");
    }

    @Override
    public String getAuthProjectCode() {
        return "";
    }

    @Override
    public Date getIssueTime() {
        return null;
    }

    @Override
    public String getAuthUser() {
        return "";
    }

    @Override
    public String getSoftId() {
        return "";
    }

    @Override
    public String getProductType() {
        return "";
    }

    @Override
    public String getAuthType() {
        return "";
    }

    @Override
    public int getMaxUsers() {
        return 0;
    }

    @Override
    public int getMaxSupUsers() {
        return 0;
    }

    @Override
    public int getMaxOrgCount() {
        return 0;
    }

    @Override
    public int getMaxSmtLineCount() {
        return 0;
    }

    @Override
    public Date getExpireTime() {
        // Returns null here, unlike the epoch that getMinExpireTime gives.
        return null;
    }

    @Override
    public boolean enableWms() {
        return false;
    }

    @Override
    public boolean enableQc() {
        return false;
    }

    @Override
    public boolean enableEam() {
        return false;
    }

    @Override
    public boolean enableMes() {
        return false;
    }

    @Override
    public boolean enableIot() {
        return false;
    }

    @Override
    public boolean enableSup() {
        return false;
    }

    @Override
    public boolean enableSmt() {
        return false;
    }

    @Override
    public boolean enableMas() {
        return false;
    }

    @Override
    public boolean enablePcb() {
        return false;
    }

    @Override
    public boolean enablePls() {
        return false;
    }

    @Override
    public boolean enableFeature(final String moduleCode, final String featureCode) {
        return false;
    }

    @Override
    public String getStringFeature(final String moduleCode, final String featureCode) {
        return "";
    }

    @Override
    public long getIntFeature(final String moduleCode, final String featureCode) {
        return 0;
    }

    @Override
    public Date getDateFeature(final String moduleCode, final String featureCode) {
        return null;
    }
}
