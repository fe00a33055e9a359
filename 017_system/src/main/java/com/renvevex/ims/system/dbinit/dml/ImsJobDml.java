/*
 * Seeds one demo job, job01, for bean nullJobService, whose cron-style expression 0/50 * * * * ?
 * fires at seconds 0 and 50 of each minute.
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsJobDml;

/**
 * 数据库初始化设置: 定时任务表
 *
 */
@DbMetaData
public class ImsJobDml extends BaseImsJobDml {
    public ImsJobDml() {
        add("job01", "演示定时任务", "n", "0/50 * * * * ?", "bean", "nullJobService", "system");
    }
}
