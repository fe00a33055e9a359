/*
 * Registers the qc module's two scheduled jobs, both enabled with y and both on the cron 0 0/5 * *
 * * ?, so they fire every five minutes.
 */
package com.renvevex.ims.qc.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsJobDml;

@DbMetaData
public class ImsJobDml extends BaseImsJobDml {
    public ImsJobDml() {
        add("qcOlJob", "巡线定时任务", "y", "0 0/5 * * * ?", "bean", "qcOlJobService", "qc");
        add("qcOlCustomJob", "自定义巡线定时任务", "y", "0 0/5 * * * ?", "bean", "qcOlCustomJobService", "qc");
    }
}
