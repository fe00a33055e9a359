/*
 * Job whose execute only calls SmtExc014Service.excute and returns that row, so all of the run's
 * work lives in the service.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExc014Service;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtExc014JobService implements Job {

	@Autowired
	private SmtExc014Service smtExc014Service;

	@Override
	public DataRow execute() {

		return smtExc014Service.excute();
	}

}
