/*
 * Runs the general plan job (`eamJobForUk`) by handing `execute` to the injected plan job service
 * and returning its result row unchanged; the logger field is never used here.
 */
package com.renvevex.ims.common.service.eam.jobmanage;

import com.renvevex.ims.common.service.eam.EamUkPlanJobService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class EamUkJobService implements Job {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private EamUkPlanJobService eamUkPlanJobService;

    @Override
    public DataRow execute() {
        return eamUkPlanJobService.eamJobForUk();
    }
}
