/*
 * Wraps SmtExc082Service as a Job: each execute call goes straight to the Spring-injected
 * service's excute method, and its DataRow is returned unchanged.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExc082Service;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtExc082JobService implements Job {

	@Autowired
	private SmtExc082Service smtExc082Service;

	@Override
	public DataRow execute() {
		return smtExc082Service.excute();
	}

}
