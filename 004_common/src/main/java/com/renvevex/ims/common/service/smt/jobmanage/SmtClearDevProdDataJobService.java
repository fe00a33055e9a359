/*
 * Job that forwards each run to SmtClearDevProdDataService.excute and returns that service's
 * result row unchanged; all the work and its error handling sit in the service.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtClearDevProdDataService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * smt:清除机台履历数据
 */
public class SmtClearDevProdDataJobService implements Job {

    @Autowired
    private SmtClearDevProdDataService smtClearDevProdDataService;

    @Override
    public DataRow execute() {

        return smtClearDevProdDataService.excute();
    }

}
