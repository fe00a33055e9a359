/*
 * Job that hands each run straight to SmtAutoRemoveExceService.excute and returns the row that
 * service builds, adding no logic or state of its own.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtAutoRemoveExceService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *smt:自动删除锡膏超时
 */
public class SmtAutoRemoveExceJobService implements Job {

    @Autowired
    private SmtAutoRemoveExceService smtAutoRemoveExceService;

    @Override
    public DataRow execute() {

        return smtAutoRemoveExceService.excute();
    }

}
