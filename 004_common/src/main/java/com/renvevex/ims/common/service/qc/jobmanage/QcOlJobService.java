/*
 * A Job that runs QcOlCommonService.qcOlJob on each execute call and returns that DataRow, relying
 * on the autowired service being present.
 */
package com.renvevex.ims.common.service.qc.jobmanage;

import com.renvevex.ims.common.service.qc.qcolmanage.QcOlCommonService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

public class QcOlJobService implements Job {

    @Autowired
    private QcOlCommonService qcOlCommonService;

    @Override
    public DataRow execute() {
        return qcOlCommonService.qcOlJob();
    }
}
