/*
 * Job that hands each run straight to SmtExc011Service.excute and returns the row that service
 * builds, with no logic of its own.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExc011Service;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtExc011JobService implements Job {

    @Autowired
    private SmtExc011Service smtExc011Service;

    @Override
    public DataRow execute() {

        return smtExc011Service.excute();
    }

}
