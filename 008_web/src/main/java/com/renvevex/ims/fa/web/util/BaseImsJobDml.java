/*
 * Loads preset job definitions into ims_job and turns each job name into a zh_CN message row in an
 * inner loader exposed by getArrayDml. The name is swapped for a generated key, missing flags are
 * defaulted and the row is queued.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * 作业数据装载机
 * 
 *
 */
public class BaseImsJobDml extends Dml implements AdditionalDml {
    public static final String JOB_NAME_KEY_PREFIX = "job_name_key.";
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    public BaseImsJobDml() {
        super("ims_job");
        setKeyColumns(new String[] { "job_code" });
    }

    @Override
    public ScriptParams add(final ScriptParams dataRow) {
        // The key is the prefix plus the job code, so "cleanup" gives "job_name_key.cleanup";
        // without a non-empty name no key column is set.
        if (dataRow.existsAndNotEmpty("job_name")) {
            dataRow.setString("job_name_key", JOB_NAME_KEY_PREFIX + dataRow.getString("job_code"));
            ScriptParams row = this.messageDml.add(dataRow.getString("job_name_key"), dataRow.getString("job_name"));
            row.setString("msg_type", "c");
        }
        dataRow.remove("job_name");
        // These defaults apply only when the column is absent, so values the caller supplied are
        // kept.
        if (dataRow.notExists("is_valid")) {
            dataRow.setString("is_valid", "y");
        }
        if (dataRow.notExists("is_preset")) {
            dataRow.setString("is_preset", "y");
        }
        if (dataRow.notExists("job_impl_type")) {
            dataRow.setString("job_impl_type", "bean");
        }
        // job_status is overwritten to "s" whatever the input holds.
        dataRow.setString("job_status", "s");

        return super.add(dataRow);
    }

    /**
     * Sets every column itself, so the is_valid and job_impl_type defaults in add(ScriptParams)
     * matter only for rows that lack those columns.
     */
    public ScriptParams add(final String jobCode, final String jobName, final String isValid, final String jobCron, final String jobImplType,
                            final String jobEntrance, final String systemCode) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("job_code", jobCode);
        dataRow.setString("job_name", jobName);
        dataRow.setString("is_valid", isValid);
        dataRow.setString("job_cron", jobCron);
        dataRow.setString("job_impl_type", jobImplType);
        dataRow.setString("job_entrance", jobEntrance);
        dataRow.setString("system_code", systemCode);
        return add(dataRow);
    }
    
    public Dml[] getArrayDml() {
        return new Dml[] { this.messageDml, };
    }
}
