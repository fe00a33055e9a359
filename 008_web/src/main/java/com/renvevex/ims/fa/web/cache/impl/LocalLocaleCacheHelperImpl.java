/*
 * Serves locale settings (name, date format and time format) by locale code from an in-memory copy
 * of the whole ims_locale table. getLocale loads every row at once on first use, guarded by a flag
 * and a lock on the map. Unknown codes get a fixed default. reset clears the flag so the next
 * getLocale reads the table again.
 */
package com.renvevex.ims.fa.web.cache.impl;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.web.cache.LocaleCacheHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.impl.LocaleDtoImpl;
import com.renvevex.ims.fa.web.util.LocaleDto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class LocalLocaleCacheHelperImpl implements LocaleCacheHelper {
    protected final Logger logger = LoggerFactory.getLogger(LocalLocaleCacheHelperImpl.class);

    /**
     * Set once the whole table has been read; only reset clears it.
     */
    private AtomicBoolean isLoaded = new AtomicBoolean(false);

    private final Map<String, LocaleDto> locales = new ConcurrentHashMap<>(16);

    /**
     * Returned for any code not found in the table. Only its date and time formats are set, so its
     * locale code and name stay unset.
     */
    private final LocaleDtoImpl defaultDto = new LocaleDtoImpl();

    @Autowired
    private MasterDaoHelper masterDaoHelper;


    public LocalLocaleCacheHelperImpl() {
        defaultDto.setDateFormat("yyyy-MM-dd");
        defaultDto.setTimeFormat("HH:mm:ss");
    }

    @Override
    public LocaleDto getLocale(final String localeCode) {
        // Checks the flag without a lock first, then again inside the lock on locales, so
        // concurrent first callers run the query once.
        if (!this.isLoaded.get()) {
            synchronized (locales) {
                if (!this.isLoaded.get()) {
                    String sql = "select locale_code,locale_name,date_format,time_format\n" +
                            " from ims_locale";

                    DataTable dataTable = masterDaoHelper.select(sql);

                    dataTable.forEach(dataRow -> {
                        LocaleDtoImpl localeDto = new LocaleDtoImpl();
                        localeDto.setLocaleCode(dataRow.getString("locale_code"));
                        localeDto.setLocaleName(dataRow.getString("locale_name"));
                        localeDto.setDateFormat(dataRow.getString("date_format"));
                        localeDto.setTimeFormat(dataRow.getString("time_format"));

                        locales.put(localeDto.getLocaleCode(), localeDto);
                    });
                    this.isLoaded.set(true);
                    logger.info("LocalLocaleCacheHelperImpl.Load().");
                }
            }
        }
        // An unknown code yields defaultDto rather than null.
        return locales.containsKey(localeCode) ? locales.get(localeCode) : defaultDto;
    }

    @Override
    public void reset() {
        // Only the flag is cleared, under the same lock as the load. The next getLocale reloads
        // and puts rows over existing entries by code, which leaves in place any entry whose code
        // is no longer in the table.
        synchronized (locales) {
            this.isLoaded.set(false);
        }
        logger.info("reset.");
    }
}
