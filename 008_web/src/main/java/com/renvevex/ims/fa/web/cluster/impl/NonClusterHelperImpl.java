/*
 * Serves cluster-helper requests from the local process alone: log listings and log bytes come
 * from NodeUtils, and node info and auth data come from ServerMonitorHelper. Each method delegates
 * directly and returns the local result.
 */
package com.renvevex.ims.fa.web.cluster.impl;

import com.renvevex.ims.fa.core.cluster.util.FileDto;
import com.renvevex.ims.fa.core.cluster.util.NodeUtils;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.cluster.util.AbstractClusterHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.ServerMonitorHelper;
import com.renvevex.ims.fa.web.websocket.DeviceWebSocketHandler;

import java.io.IOException;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class NonClusterHelperImpl extends AbstractClusterHelper {

    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private ServerMonitorHelper serverMonitorHelper;
    @Autowired
    private ConfigHelper configHelper;
    @Autowired
    private DeviceWebSocketHandler deviceWebSocketHandler;


    @Override
    public Collection<FileDto> getLogList(final DataRow params) {
        // A missing "dir" key becomes an empty string, so NodeUtils.getLogList always receives a
        // non-null directory.
        String dir = params.exists("dir") ? params.getString("dir") : "";
        return NodeUtils.getLogList(dir);
    }

    @Override
    public byte[] getLogData(final DataRow params) throws SystemException {
        // Both file_name and offset are validated through CheckHelper, each with its own code,
        // before NodeUtils reads anything.
        checkHelper.checkParams(params, "file_name", 3L);
        checkHelper.checkParams(params, "offset", 5L);
        try {
            return NodeUtils.getLogData(params);
        } catch (IOException e) {
            // I/O failures are rethrown as the checked SystemException, keeping the message and
            // the original exception as cause.
            throw new SystemException(e.getMessage(), e);
        }
    }

    @Override
    public DataRow getNodeInfo(final DataRow params) {
        // The params argument is not used; node info comes only from the local monitor.
        return serverMonitorHelper.getNodeInfo();
    }

    @Override
    public DataRow getAuthData(final DataRow params) {
        return serverMonitorHelper.getAuthData(params);
    }


}
