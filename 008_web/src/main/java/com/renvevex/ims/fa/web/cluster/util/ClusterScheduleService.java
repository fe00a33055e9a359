/*
 * Runs periodic cluster housekeeping. Every 8 seconds it announces this node through EventHelper.
 * Every 11 seconds it removes server nodes whose last up time is more than 25 seconds old, and
 * every 12 hours it resets local caches. The expiry limit is derived from the registration delay,
 * so a change to one needs a matching change to the other.
 */
package com.renvevex.ims.fa.web.cluster.util;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.BaseCache;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.cache.LocaleCacheHelper;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.cache.OrgCacheHelper;
import com.renvevex.ims.fa.web.cache.SelectorCacheHelper;
import com.renvevex.ims.fa.web.cache.UserCacheHelper;
import com.renvevex.ims.fa.web.cluster.ClusterHelper;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.ServerDescDto;
import com.renvevex.ims.fa.web.util.ServerMonitorHelper;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;

public class ClusterScheduleService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ClusterHelper clusterHelper;
    @Autowired
    private EventHelper eventHelper;
    @Autowired
    private ServerMonitorHelper serverMonitorHelper;
    @Autowired
    private AuthorityHelper authorityHelper;
    @Autowired
    private LocaleCacheHelper localeCacheHelper;
    @Autowired
    private ModelCacheHelper modelCacheHelper;
    @Autowired
    private OrgCacheHelper orgCacheHelper;
    @Autowired
    private SelectorCacheHelper selectorCacheHelper;
    @Autowired
    private UserCacheHelper userCacheHelper;

    @Autowired
    private AppBeanContext appBeanContext;

    @Autowired
    private ConfigHelper configHelper;

    /**
     * fixedDelay counts from the end of one run to the start of the next, so a slow post stretches
     * the interval.
     */
    @Scheduled(fixedDelay = 8 * 1000)
    public void registerNode() {
        // The event carries event_type node_register and sub_type add, followed by the local node
        // fields from ServerMonitorHelper.
        Params eventData = new Params();
        eventData.setString("event_type", "node_register");
        eventData.setString("sub_type", "add");
        DataRow dataRow = serverMonitorHelper.getLocalNodeEventData();
        eventData.addAll(dataRow);
        eventHelper.post(eventData);
    }

    @Scheduled(fixedDelay = 11 * 1000)
    public void checkExpireServer() {
        Collection<ServerDescDto> serverList = serverMonitorHelper.getServerNodes();
        // With the 8-second registration delay the limit is 3 * 8000 + 1000 = 25000 ms; a node
        // last up 26 s ago is removed, and one last up 24 s ago is kept.
        serverList.forEach(descDto -> {
            // a node expires after three missed registration intervals plus one second
            if ((System.currentTimeMillis() - descDto.getLastUpTime()) > (3 * 8 * 1000 + 1000)) {
                serverMonitorHelper.remove(descDto);
            }
        });
    }

    /**
     * The cron fires at second 0 and minute 0 of hours 0 and 12 each day.
     */
    @Scheduled(cron = "0 0 0/12 * * ?")
    public void resetLocalCache() {
        localeCacheHelper.reset();
        modelCacheHelper.reset();
        orgCacheHelper.reset();
        selectorCacheHelper.reset();
        userCacheHelper.reset();
        authorityHelper.reset();

        // A null lookup, or a bean that is not a BaseCache, is skipped without error.
        for (String beanName : cacheBeans) {
            Object object = appBeanContext.tryGetBean(beanName);
            if (object != null && object instanceof BaseCache) {
                ((BaseCache) object).reset();
            }
        }
    }

    /**
     * Names of beans whose BaseCache data is also reset on the 12-hour schedule.
     */
    private final String[] cacheBeans = new String[]{"bsOrgPrmService", "bsPhasePrmService", "wmsRoTypePrmService"};

}
