/*
 * Job that hands each run straight to SmtExc001Service.excute and returns the row that service
 * builds, with no logic of its own.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExc001Service;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtExc001JobService implements Job {

    @Autowired
    private SmtExc001Service smtExc001Service;

    @Override
    public DataRow execute() {

        return smtExc001Service.excute();
    }

}
