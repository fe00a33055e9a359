/*
 * Job whose execute only calls SmtExc004Service.excute and returns that row, so the check itself
 * and its result contents live in the service.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExc004Service;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * smt:设备在指定时间内同一报警点反复报警
 */
public class SmtExc004JobService implements Job {

    @Autowired
    private SmtExc004Service smtExc004Service;

    @Override
    public DataRow execute() {

        return smtExc004Service.excute();
    }

}
