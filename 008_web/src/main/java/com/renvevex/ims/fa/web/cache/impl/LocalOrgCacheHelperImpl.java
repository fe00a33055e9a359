/*
 * Serves organization records (code, name, type and remark) from an in-memory copy of the whole
 * ims_org table, loaded on first use. getOrg, exists and getOrgList all run tryLoad before reading
 * the map. tryLoad and reset share the lock on orgMap and the isLoaded flag, so a reset empties
 * the map and the next lookup reloads it.
 */
package com.renvevex.ims.fa.web.cache.impl;

import com.renvevex.ims.fa.web.cache.OrgCacheHelper;
import com.renvevex.ims.fa.web.impl.OrgDtoImpl;
import com.renvevex.ims.fa.web.util.OrgDto;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class LocalOrgCacheHelperImpl implements OrgCacheHelper {
    private final Logger logger = LoggerFactory.getLogger(LocalLocaleCacheHelperImpl.class);

    private AtomicBoolean isLoaded = new AtomicBoolean(false);

    private final Map<String, OrgDto> orgMap = new ConcurrentHashMap<>();

    @Autowired
    @Qualifier("masterJdbcTemplate")
    private NamedParameterJdbcTemplate masterJdbcTemplate;

    @Override
    public OrgDto getOrg(final String orgCode) {
        // The lookup returns null for an unknown code, and exists relies on that.
        tryLoad();
        return orgMap.get(orgCode);
    }

    @Override
    public boolean exists(final String orgCode) {
        return getOrg(orgCode) != null;
    }

    @Override
    public Collection<String> getOrgList() {
        tryLoad();
        // Returns the map's live key set view, so callers see later reloads and resets rather than
        // a snapshot.
        return orgMap.keySet();
    }

    private void tryLoad() {
        if (!this.isLoaded.get()) {
            // Double-checked with the lock on orgMap, so concurrent first callers run the query
            // once.
            synchronized (orgMap) {
                if (!this.isLoaded.get()) {
                    // 读取组织机构
                    String sql = "select org_code,org_name,org_type,remark from ims_org";
                    masterJdbcTemplate.query(sql, (RowCallbackHandler) resultSet -> {
                        OrgDtoImpl orgDto = new OrgDtoImpl();
                        orgDto.setOrgCode(resultSet.getString("org_code"));
                        orgDto.setOrgName(resultSet.getString("org_name"));
                        orgDto.setOrgType(resultSet.getString("org_type"));
                        orgDto.setRemark(resultSet.getString("remark"));

                        // If org_code repeats in the table, the last row read replaces earlier
                        // ones.
                        orgMap.put(orgDto.getOrgCode(), orgDto);
                    });

                    this.isLoaded.set(true);
                    logger.info("LocalOrgCacheHelperImpl.Load().");
                }
            }
        }
    }

    @Override
    public void reset() {
        // The map and flag are cleared under the same lock as tryLoad, so a reset cannot
        // interleave with a load in progress, and the next lookup reloads everything.
        synchronized (orgMap) {
            orgMap.clear();
            this.isLoaded.set(false);
        }

        logger.info("reset.");
    }
}
