/*
 * Job whose execute only calls SmtExc006Service.excute through the stExc006Service field and
 * returns its row, with no logic added here.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExc006Service;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * smt:IO表面温度异常
 */
public class SmtExc006JobService implements Job {

    @Autowired
    private SmtExc006Service stExc006Service;

    @Override
    public DataRow execute() {

        return stExc006Service.excute();
    }

}
