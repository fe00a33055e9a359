/*
 * Job that forwards each run to SmtExc010Service.excute and returns its result row unchanged, so
 * the check's logic lives wholly in the service.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExc010Service;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *smt:FEEDER物料异常
 */
public class SmtExc010JobService implements Job {

    @Autowired
    private SmtExc010Service smtExc010Service;

    @Override
    public DataRow execute() {

        return smtExc010Service.excute();
    }

}
