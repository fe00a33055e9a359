/*
 * Job that delegates each run entirely to SmtExc003Service.excute and returns the resulting row as
 * is, with no logic added here.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExc003Service;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtExc003JobService implements Job {

    @Autowired
    private SmtExc003Service smtExc003Service;

    @Override
    public DataRow execute() {

        return smtExc003Service.excute();
    }

}
