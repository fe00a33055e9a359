/*
 * Wraps SmtExc029Service as a Job: each execute call goes straight to the injected service's
 * excute method, and its DataRow is returned unchanged.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExc029Service;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtExc029JobService implements Job {

@Autowired
private SmtExc029Service smtExc029Service;

@Override
public DataRow execute() {
	return smtExc029Service.excute();
}

}
