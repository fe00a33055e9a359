/*
 * Job that delegates entirely to WmsSolderGlueManageService.wmsJobForSrLw and returns that call's
 * DataRow as the job result.
 */
package com.renvevex.ims.common.service.wms.jobmanage;

import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsSolderGlueManageService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *  锡膏胶水job
 *
 */
public class WmsSolderGlueJobService  implements Job {

    @Autowired
    private WmsSolderGlueManageService wmsSolderGlueManageService;

    @Override
    public DataRow execute() {
        return wmsSolderGlueManageService.wmsJobForSrLw();
    }
}
