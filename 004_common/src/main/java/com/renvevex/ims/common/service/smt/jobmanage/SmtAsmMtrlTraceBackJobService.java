/*
 * Job whose run is one call to SmtAsmMtrlTraceBackService.smtMtrlTraceBack; the row that call
 * returns becomes the job's result, with nothing handled here.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtAsmMtrlTraceBackService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtAsmMtrlTraceBackJobService implements Job {


    @Autowired
    private SmtAsmMtrlTraceBackService smtAsmMtrlTraceBackService;

    @Override
    public DataRow execute() {

        return smtAsmMtrlTraceBackService.smtMtrlTraceBack();
    }

}
