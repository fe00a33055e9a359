/*
 * Checks a department for the bs_emp_dept model, keyed by dept_code. When mask 0x200 is set in
 * check_type, the department is looked up in ims_dept. getSql is then reused as an existence
 * query, and the check fails with bs.msg.2398 when the department has no valid employee with stat
 * 1.
 */
package com.renvevex.ims.bs.intercept;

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
	模型 [bs_emp_dept] 的 [检查数据] 类型动作调用该类的接口。
 */
public class BsEmpDeptCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	protected MessageHelper messageHelper;
	
	@Autowired
	private CheckHelper checkHelper;
	
	@Autowired
	private MasterDaoHelper masterDaoHelper;

	@Override
	public String getModelCode() {
		return "bs_emp_dept";
	}
	
	/*
	 	返回检查用的关键字段列表。
	 */
	@Override
	public String[] getKeyColumns(DataRow params) {
		return new String[]{"dept_code"};
	}
	
	/*
	 	基础查询语句
	 */
	@Override
	public String getSql(DataRow params) {
		// Returns the department only if some bs_emp in the same organization and department has
		// is_valid = y and stat 1, so an empty result means no such employee.
		String sql = 
"select * from ims_dept  \n" +
"where exists \n" +
"(select org_code,dept_code \n" +
"from bs_emp \n" +
"where bs_emp.org_code = ims_dept.org_code  \n" +
"and ims_dept.dept_code = bs_emp.dept_code  \n" +
"and is_valid = 'y' and bs_emp.stat = '1' ) \n" +
"and org_code = :org_code and dept_code = :dept_code";
		return sql;
	}
	
	@Override
	public void check(DataRow params, DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		if(CoreUtils.bitIsSet(checkType, 0x200L)) {

			// The department lookup runs first; the employee query after it binds the same params
			// through getSql.
			checkHelper.checkData("ims_dept", params, 0B1001);
			/*
			 	检查部门下是否存在有效且状态为1的人员
			 */
			if(!masterDaoHelper.hasData(this.getSql(params), params)) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2398", params.getString("org_code"), params.getString("dept_code")));
			}
		}
	}
}
