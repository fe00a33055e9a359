/*
 * Serves selector definitions from an in-memory map keyed by selector code. The map is filled on
 * first demand from the ims_selector rows whose is_valid is 'y'. getSelector loads the table once
 * under a double-checked lock on this instance and then answers by map lookup. reset only clears
 * the loaded flag, so the next getSelector call rebuilds the full map.
 */
package com.renvevex.ims.fa.web.cache.impl;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.impl.SelectorDtoImpl;
import com.renvevex.ims.fa.core.util.SelectorDto;
import com.renvevex.ims.fa.web.cache.SelectorCacheHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 *选择器配置信息处理
 *
 */
public class LocalSelectorCacheHelperImpl implements SelectorCacheHelper {
    //region private values
    private final Logger logger = LoggerFactory.getLogger(LocalSelectorCacheHelperImpl.class);
    /**
     * False means the next getSelector call must rebuild the map under the lock.
     */
    private AtomicBoolean isLoaded=new AtomicBoolean(false);
    private Map<String, SelectorDto> selectors = new ConcurrentHashMap<>();

    @Autowired
    private MasterDaoHelper masterDaoHelper;
    //endregion

    //region public methods

    @Override
    public SelectorDto getSelector(final String selectorCode) {
        if(!isLoaded.get()){
            synchronized (this) {
                // Checked again inside the lock so that threads which waited on it skip a load
                // another thread has just finished.
                if(!isLoaded.get()){
                    // Clearing first drops selectors that were loaded last time but are no longer
                    // valid or present in the table.
                    selectors.clear();
                    String sql="select * from ims_selector\n" +
                            "where is_valid=:is_valid";
                    DataRow params=new DataRowImpl();
                    params.setString("is_valid","y");
                    DataTable dataTable=masterDaoHelper.select(sql,params);
                    dataTable.forEach(dataRow -> {
                        SelectorDtoImpl selectorDto=new SelectorDtoImpl();
                        selectorDto.setSelectorCode(dataRow.getString("selector_code"));
                        selectorDto.setValid("y".equals(dataRow.getString("is_valid")));
                        selectorDto.setSelectorNameKey(dataRow.getString("selector_name_key"));
                        selectorDto.setListTableName(dataRow.getString("list_table_name"));
                        selectorDto.setWhereSql(dataRow.getString("where_sql"));
                        selectorDto.setListColumn(dataRow.getString("list_column"));
                        selectorDto.setSearchColumn(dataRow.getString("search_column"));
                        selectorDto.setListResultColumn(dataRow.getString("list_result_column"));
                        selectorDto.setListColumnCfg(dataRow.getString("list_column_cfg"));
                        selectorDto.setListSortColumn(dataRow.getString("list_sort_column"));
                        selectorDto.setSystemCode(dataRow.getString("system_code"));
                        selectorDto.setRemark(dataRow.getString("remark"));
                        // Keyed by selector_code; if two rows share a code, the later row in the
                        // result replaces the earlier one.
                        selectors.put(selectorDto.getSelectorCode(),selectorDto);
                    });
                    // Set only after the map is filled, so a query that throws leaves the flag
                    // false and the next call tries again.
                    isLoaded.set(true);
                    logger.info("LocalSelectorCacheHelperImpl.Load().");

                }
            }
        }
        // Returns null for a code that is unknown or not valid.
        return selectors.get(selectorCode);
    }

    @Override
    public void reset(final String selectorCode) {
        // The code is ignored: resetting one selector reloads the whole table on the next read.
        reset();
    }

    @Override
    public void reset() {
        isLoaded.set(false);
        logger.info("reset.");

    }

    //endregion
}
