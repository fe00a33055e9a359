/*
 * Wraps SmtExc040Service as a Job: each execute call goes straight to the injected service's
 * excute method, and its DataRow is returned unchanged.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExc040Service;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.Job;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtExc040JobService implements Job {

@Autowired
private SmtExc040Service smtExc040Service;

@Override
public DataRow execute() {
	return smtExc040Service.excute();
}

}
