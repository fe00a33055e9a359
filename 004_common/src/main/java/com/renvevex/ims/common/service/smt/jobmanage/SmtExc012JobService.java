/*
 * Job that forwards each run to SmtExc012Service.excute and returns that service's result row
 * unchanged, keeping no state of its own.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExc012Service;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtExc012JobService implements Job {

	@Autowired
	private SmtExc012Service smtExc012Service;

	@Override
	public DataRow execute() {

		return smtExc012Service.excute();
	}

}
