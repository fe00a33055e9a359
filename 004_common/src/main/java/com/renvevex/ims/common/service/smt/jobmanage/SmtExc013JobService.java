/*
 * Job that delegates each run entirely to SmtExc013Service.excute and returns the resulting row as
 * is, adding no logic here.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExc013Service;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtExc013JobService implements Job {

	@Autowired
	private SmtExc013Service smtExc013Service;

	@Override
	public DataRow execute() {

		return smtExc013Service.excute();
	}

}
