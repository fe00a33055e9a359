/*
 * Checks the employee linked to a login user for the bs_emp_exce_type model. getSql reads the
 * bs_emp row by org_code and login_user_code, adding department and user names. check applies two
 * rules chosen by mask values on check_type, and both need the stored row, so they are skipped
 * when it is null. 0x200 rejects a stat other than 1. 0x400 looks up the ims_user account named on
 * the stored row, then requires some bs_emp row for the login_user_code in params.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/*
 	检查数据定义 Intercept 实现类。
	模型 [bs_emp_exce_type] 的 [检查数据] 类型动作调用该类的接口。
 */
public class BsEmpExceTypeIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	protected MessageHelper messageHelper;
	
	@Autowired
	private CheckHelper checkHelper;
	
	@Autowired
	private MasterDaoHelper masterDaoHelper;

	@Override
	public String getModelCode() {
		return "bs_emp_exce_type";
	}
	
	/*
	 	返回检查用的关键字段列表。
	 */
	@Override
	public String[] getKeyColumns(DataRow params) {
		// login_user_code is the key column here, matching the WHERE of getSql.
		return new String[]{"login_user_code"};
	}
	
	/*
	 	基础查询语句
	 */
	@Override
	public String getSql(DataRow params) {
		// em_name is returned a second time under the alias em_name_mes; with the left joins, a
		// row lacking a user or department still returns, with null names.
		String sql = 
"select bs_emp.*, \n" +
"ims_dept.dept_name, \n" +
"ims_user.user_name, \n" +
"bs_emp.em_name em_name_mes\n" +
"from bs_emp\n" +
"left join ims_org on bs_emp.org_code = ims_org.org_code \n" +
"left join ims_user on bs_emp.login_user_code = ims_user.user_code and bs_emp.org_code = ims_user.org_code \n" +
"left join ims_dept on bs_emp.org_code = ims_dept.org_code and bs_emp.dept_code = ims_dept.dept_code \n" +
"where bs_emp.org_code = :org_code and bs_emp.login_user_code = :login_user_code";
		return sql;
	}
	
	@Override
	public void check(DataRow params, DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		
		if(CoreUtils.bitIsSet(checkType, 0x200L) && dataRow != null) {
			
			//员工状态不为1时不可选
			if(dataRow.exists("stat") && dataRow.getInt("stat") != 1) {
				// The message names em_code and stat of the stored row.
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "em_code", "stat"));
			}
		}
		
		if(CoreUtils.bitIsSet(checkType, 0x400L) && dataRow != null) {
			
			//检查登录用户
			DataRow checkUserParams = DataRowImpl.create();
			// The user lookup is keyed by login_user_code and org_code taken from the stored row,
			// not from params.
			checkUserParams.setString("user_code", dataRow.getString("login_user_code"));
			checkUserParams.setString("org_code", dataRow.getString("org_code"));
			checkHelper.checkData("ims_user", checkUserParams, 0B1001);
			
			//检查登录用户对应的人员档案是否存在
			String sql = 
"select 1 \n" +
"from bs_emp \n" +
"where login_user_code = :login_user_code \n" +
"and org_code = :org_code";

			// This query binds org_code and login_user_code from params and fails with bs.msg.2400
			// when no employee uses that login.
			if(!masterDaoHelper.hasData(sql, params)) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2400", params.getString("org_code"), params.getString("login_user_code")));
			}
		}
	}
}
