/*
 * Job that delegates each run to SmtExc009Service.excute and returns the resulting row unchanged;
 * all detection work happens inside that service.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExc009Service;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * smt:连续吸料异常
 */
public class SmtExc009JobService implements Job {

    @Autowired
    private SmtExc009Service smtExc009Service;

    @Override
    public DataRow execute() {

        return smtExc009Service.excute();
    }

}
