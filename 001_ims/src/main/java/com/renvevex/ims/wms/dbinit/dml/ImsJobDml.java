/*
 * Registers four WMS scheduled jobs through the base class's add, each with a code, name, y/n
 * flag, Quartz-style cron (seconds first, so "0 0/3 * * * ?" fires every three minutes and "0/1 *
 * * * * ?" every second), the type "bean", a service bean name and "wms".
 */
package com.renvevex.ims.wms.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsJobDml;

@DbMetaData
public class ImsJobDml extends BaseImsJobDml {

    public ImsJobDml() {
        super();
        
        // 锡膏胶水定时回温任务
        super.add("wmsSolderGlueJob", "WMS锡膏胶水定时回温任务", "y", "0 0/3 * * * ?","bean", "wmsSolderGlueJobService", "wms");
        
        // SMT类仓库低位预警
        super.add("wmsStoreAlarmForSmtJob", "记录SMT类仓库低位预警时间", "y", "0 0/3 * * * ?","bean", "wmsStoreAlarmForSmtJobService", "wms");

        // MES类仓库低位预警
        super.add("wmsStoreAlarmForMesJob", "记录MES类仓库低位预警时间", "y", "0 0/3 * * * ?","bean", "wmsStoreAlarmForMesJobService", "wms");

        // wms 智能料塔取料任务
        super.add("wmsSmartTowerTakeMtrlJob", "WMS智能料塔取料定时任务", "n", "0/1 * * * * ?", "bean", "wmsSmartTowerTakeMtrlJobService", "wms");


    }
}
