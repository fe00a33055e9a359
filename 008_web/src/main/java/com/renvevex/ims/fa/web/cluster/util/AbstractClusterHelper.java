/*
 * Base for cluster helpers that answers getLocalNode from ServerMonitorHelper, so
 * NonClusterHelperImpl and other subclasses need not implement it themselves.
 */
package com.renvevex.ims.fa.web.cluster.util;

import com.renvevex.ims.fa.web.cluster.ClusterHelper;
import com.renvevex.ims.fa.web.util.ServerDescDto;
import com.renvevex.ims.fa.web.util.ServerMonitorHelper;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractClusterHelper implements ClusterHelper {

    @Autowired
    private ServerMonitorHelper serverMonitorHelper;

    @Override
    public ServerDescDto getLocalNode() {
        return serverMonitorHelper.getLocalNode();
    }


}
