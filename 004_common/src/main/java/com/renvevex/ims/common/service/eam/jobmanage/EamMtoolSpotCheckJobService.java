/*
 * Runs the mtool spot-check job by handing `execute` straight to the injected plan job service and
 * returning that service's result row unchanged.
 */
package com.renvevex.ims.common.service.eam.jobmanage;

import com.renvevex.ims.common.service.eam.EamUkPlanJobService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

public class EamMtoolSpotCheckJobService implements Job {
    @Autowired
    private EamUkPlanJobService eamUkPlanJobService;

    @Override
    public DataRow execute() {
        return eamUkPlanJobService.eamJobForMtoolSpotCheck();
    }
}
