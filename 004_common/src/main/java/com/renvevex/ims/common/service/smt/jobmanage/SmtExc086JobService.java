/*
 * Wraps SmtExc086Service as a Job: each execute call goes straight to the Spring-injected
 * service's excute method, and its DataRow is returned unchanged.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExc086Service;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtExc086JobService implements Job {

	@Autowired
	private SmtExc086Service smtExc086Service;

	@Override
	public DataRow execute() {
		return smtExc086Service.excute();
	}

}
