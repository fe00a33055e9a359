package com.renvevex.ims.mas.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsJobDml;

/**
 * 作业定义
 * 
 */
@DbMetaData
public class ImsJobDml extends BaseImsJobDml {

    public ImsJobDml() {

        // Quartz-style cron with seconds first: it fires at second 0 of every third minute, so 20
        // runs per hour. Because the type is "bean", masStoreAlarmJobService is read as a Spring
        // bean name, per the field notes below.
        add("masStoreAlarmJob",
                "记录MAS类仓库低位预警时间",
                "y",
                "0 0/3 * * * ?",
                "bean",
                "masStoreAlarmJobService",
                "mas");
        ///////////////////// IMS 应用基础数据 ///////////////////////
        // * job_code: [必填] 作业代码, 作业的唯一标识
        // * job_name: [必填] 作业名称
        // * enable: [必填] 是否启用
        // * cron_expression: [必填] 表达式
        // * job_type: [必填] 作业类型[CODE=methodType]
        // * job_dtl_code: [选填] 作业细节
        //     * 当 [job_type=class]时, job_dtl_code对应一个类的FULL CLASS NAME
        //     * 当 [job_type=bean]时, job_dtl_code对应一个SPRING BEAN 名称
        // * system_code: [选填] 所属系统代码 见: [CODE=SysCode:system_code]
        //////////////////////////////////////////////////////////////////

    }
}
