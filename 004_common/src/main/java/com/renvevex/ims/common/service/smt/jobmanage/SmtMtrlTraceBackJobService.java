/*
 * Wraps SmtMtrlTraceBackService as a Job: each execute call runs the injected service's
 * smtMtrlTraceBack method and returns its DataRow unchanged, adding no handling of its own.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtMtrlTraceBackService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtMtrlTraceBackJobService implements Job {

	@Autowired
	private SmtMtrlTraceBackService smtMtrlTraceBackService;

	@Override
	public DataRow execute() {
		return smtMtrlTraceBackService.smtMtrlTraceBack();
	}

}
