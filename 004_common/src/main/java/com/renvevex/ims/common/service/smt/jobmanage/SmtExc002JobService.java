/*
 * Job that forwards each run to SmtExc002Service.excute and passes that service's result row back
 * unchanged, keeping no state of its own.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExc002Service;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtExc002JobService implements Job {

    @Autowired
    private SmtExc002Service smtExc002Service;

    @Override
    public DataRow execute() {
        return smtExc002Service.excute();
    }

}
