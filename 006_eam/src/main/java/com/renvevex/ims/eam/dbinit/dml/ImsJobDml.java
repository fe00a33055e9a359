/*
 * Registers three scheduled jobs through the inherited add, each bound to a named bean and the
 * system code "eam".
 */
package com.renvevex.ims.eam.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsJobDml;

@DbMetaData
public class ImsJobDml extends BaseImsJobDml
{

    public ImsJobDml()
    {
        super();

        this.add("eamJobForUk", "保养计划定时任务", "y",
                 "0 0/10 * * * ?",
                 "bean","eamUkJobService",
                 "eam");
        
        // In Quartz-style cron, "0 0 0/8 * * ?" fires at hours 0, 8 and 16, and the first job's "0
        // 0/10 * * * ?" fires every ten minutes.
        this.add("eamJobForDevSpotCheck", "EAM设备类日点检任务", "y",
                 "0 0 0/8 * * ?",
                 "bean","eamDevSpotCheckJobService",
                 "eam");
        
        this.add("eamJobForMtoolSpotCheck", "EAM工装类日点检任务", "y",
                 "0 0 0/8 * * ?",
                 "bean","eamMtoolSpotCheckJobService",
                 "eam");
    }

}
