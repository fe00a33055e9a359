/*
 * Job that only logs the current time, formatted by formatHelper, and returns null. SystemBasic
 * registers it under the bean name "nullJobService", and its four helpers are injected by field
 * autowiring. The result row is always null, so a caller of execute gets no data back.
 */
package com.renvevex.ims.system.service;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.FormatHelper;
import com.renvevex.ims.fa.web.util.Job;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.fa.web.util.SystemThreadHelper;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class NullJobService implements Job {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private FormatHelper formatHelper;
    @Autowired
    private SystemThreadHelper systemThreadHelper;
    @Autowired
    private RequestHelper requestHelper;
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Override
    public DataRow execute() {
        // formatHelper comes from autowiring, so execute needs the bean to be built by the
        // container; if the field was never injected, this line throws NullPointerException.
        logger.info("current time : " + formatHelper.formatDateTime(new Date()));
        return null;
    }
}
