/*
 * Contract for attachment storage backends; AttHelper picks one by att_st_type and passes the
 * DataRow on after filling defaults and checking fields.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;

import javax.servlet.http.HttpServletResponse;

public interface AttOperation {
	public DataRow upLoad(final DataRow params);
	
	public void downLoad(final DataRow params, final HttpServletResponse response);
	
	public DataRow getData(final DataRow params);

	public DataRow getInfo(final DataRow params);
	
	public DataRow delete(final DataRow params);
	
	public DataRow commit(final DataRow params);
}
