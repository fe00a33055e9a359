/*
 * Validates a bs_emp employee against optional rules, each switched on by one mask value tested on
 * the check_type number in params. check runs the enabled rules in a fixed order and stops at the
 * first failure with a BusinessException. dataRow is the stored employee row (its javadoc calls it
 * data read from the database). Rules that read dataRow sit inside a null guard or test it
 * themselves; the rest query master tables through masterDaoHelper with params as named SQL
 * parameters. Two private helpers fetch the matching mas_rcv_base row and are shared by three of
 * the mask values.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/*
 	检查数据定义 Intercept 实现类。
	模型 [bs_emp] 的 [检查数据] 类型动作调用该类的接口。
 */
public class BsEmpCheckDataIntercept extends AbstractCheckDataIntercept {
	
	/**
	 * Formats the keyed messages, such as bs.msg.1232, that the rules below put into their thrown
	 * errors.
	 */
	@Autowired
	protected MessageHelper messageHelper;
	
	/**
	 * Provides the shared lookups (checkData, checkDataRow) and the column-based error texts used
	 * by several rules.
	 */
	@Autowired
	private CheckHelper checkHelper;

	/**
	 * Runs each rule's own SQL with named parameters bound from a DataRow; hasData, selectOne and
	 * select are the forms used here.
	 */
	@Autowired
	private MasterDaoHelper masterDaoHelper;

	@Override
	public String getModelCode() {
		return "bs_emp";
	}
	
	/*
	 	基础查询语句
	 */
	@Override
	public String getSql(DataRow params) {
		// Reads one employee by :em_code; the org, user and department joins all match on
		// org_code, but only ims_dept.dept_name is added to the bs_emp columns.
		String sql = 
"select bs_emp.*, \n" +
"ims_dept.dept_name\n" +
"from bs_emp\n" +
"left join ims_org on bs_emp.org_code = ims_org.org_code \n" +
"left join ims_user on bs_emp.login_user_code = ims_user.user_code and bs_emp.org_code = ims_user.org_code \n" +
"left join ims_dept on bs_emp.org_code = ims_dept.org_code and bs_emp.dept_code = ims_dept.dept_code \n" +
"where bs_emp.em_code = :em_code";
		return sql;
	}
	
	@Override
	public void check(DataRow params, DataRow dataRow) {
		// Each block below tests this number against one mask value, so one call can run several
		// rules; for example, check_type 0x1200 enables both the org_code test (0x1000) and the
		// stat test (0x200).
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

		// Rules in this block read columns of the stored row, so all of them are skipped when
		// dataRow is null.
		if(dataRow != null) {
			
			/*
			  	检查组织机构不能更改
			 */
			if(CoreUtils.bitIsSet(checkType, 0x1000L) && params.exists("org_code") && !params.getString("org_code").equals(dataRow.getString("org_code"))) {
				// Fails only when org_code is present in params and differs from the stored value;
				// leaving org_code out passes.
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "em_code", "org_code"));
			}

			/*
			  	员工数据状态不为1时不可选
			 */
			if(CoreUtils.bitIsSet(checkType, 0x200L) && dataRow.exists("stat") && dataRow.getInt("stat") != 1) {
				// Any stat other than 1 rejects the employee; a stored row without a stat column
				// passes.
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "em_code", "stat"));
			}
			
			
			/*
			 	检查数据是否存在于对照表mas_rcv_base中
			 */
			if(CoreUtils.bitIsSet(checkType, 0x40000L)) {
				// 0x40000 only requires a mas_rcv_base row, while 0x80000 below also rejects a row
				// whose is_valid is n.
				checkExistsMasRcvBase(params, dataRow);
			}
			
			
			/*
			 	检查数据是否有效于对照表mas_rcv_base中
			 */
			if(CoreUtils.bitIsSet(checkType, 0x80000L)) {
				checkValidMasRcvBase(params, dataRow);
			}
		

			/*
			  	判断当前领用人在领用单中是否存在未完成的、已发布且未取消未结案的生产工单物料。
			 */
			if(CoreUtils.bitIsSet(checkType, 0x400000L)) {
				// This rule needs org_code and rcv_code, because it checks the employee's open
				// material lines on the receiving document rcv_code.
				checkHelper.checkDataRow(params, new String[]{"org_code", "rcv_code"}, 0B11);
				DataRow masRcvRow = null;
				// The mas_rcv_base lookups below need pt_code, so a missing one is taken from the
				// mas_rcv row; this writes the value into the caller's params.
				if(params.notExistsOrIsEmpty("pt_code")) {
					masRcvRow = checkHelper.checkData("mas_rcv", params, 0b1);

					// 未传入pt_code时取领用单上的pt_code
					params.setString("pt_code", masRcvRow.getString("pt_code"));
				}
				
				/*
				 	检查数据是否存在于对照表mas_rcv_base中
				 */
				checkExistsMasRcvBase(params, dataRow);
				
				
				/*
				 	检查数据是否有效于对照表mas_rcv_base中
				 */
				checkValidMasRcvBase(params, dataRow);
				
				
				// Matches only lines with bs_mtrl.mg_type 1, a bs_mo with mo_stat 1, 2, 3 or 5
				// that is neither cancelled nor over, and uncmp_qty above zero; since WHERE
				// filters columns of c and d, rows with no match in those joins are dropped.
				String querySql = "select b.mtrl_code from mas_rcv_mtrl b \n"
						+ "left join bs_mtrl c on b.mtrl_code = c.mtrl_code and b.org_code = c.org_code \n"
						+ "left join bs_mo d on b.mo_code = d.mo_code and b.org_code = d.org_code \n"
						+ "where b.rcv_code = :rcv_code and b.org_code =:org_code \n"
						+ "and b.rcv_by =:em_code \n" 
						+ "and c.mg_type = 1 and d.mo_stat in (1,2,3,5) \n" 
						+ "and d.is_cancel  ='n'  and d.is_over = 'n' \n"
						+ "and b.uncmp_qty > 0 \n" ;
				// Query parameters are built from org_code and rcv_code of params, then em_code is
				// added as the receiver.
				DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, "org_code", "rcv_code");
				String rcvBy = params.getString("em_code");
				String rcvCode = params.getString("rcv_code");
				queryParams.setString("em_code", rcvBy);
				Boolean existsFlag = masterDaoHelper.hasData(querySql, queryParams);
				// With no such line, the error is mas.msg.1112 naming the employee and the
				// document.
				BusinessAssertion.isTrue(existsFlag, messageHelper.getAsFormat("mas.msg.1112", rcvBy, rcvCode));
			}
		}
		
		/*
		  	判断组织机构下是否存在该有效人员
		 */
		if(CoreUtils.bitIsSet(checkType, 0x800L)) {
			// This rule sits outside the null guard, so it also runs when no stored row was found;
			// it queries bs_emp by em_code and org_code itself.
			checkHelper.checkDataRow(params, "org_code", 0B11);
			// The left joins do not filter; only is_valid = y with matching em_code and org_code
			// decides whether a row exists.
			String sql = "select 1 \n"
					+ "from bs_emp\n"
					+ "left join ims_org on bs_emp.org_code = ims_org.org_code \n"
					+ "left join ims_user on bs_emp.login_user_code = ims_user.user_code and bs_emp.org_code = ims_user.org_code \n"
					+ "left join ims_dept on bs_emp.org_code = ims_dept.org_code and bs_emp.dept_code = ims_dept.dept_code \n"
					+ "where bs_emp.is_valid='y' and bs_emp.em_code = :em_code and bs_emp.org_code = :org_code";
			if (!masterDaoHelper.hasData(sql, params)) {
				String[] keyColumnCodes = {"org_code", "em_code"};
				String message = checkHelper.getColumnUndefinedMsg(params, keyColumnCodes);
				throw new BusinessException(message);
			}
		}

		/*
		  	检查人员所属部门是否与传入的部门一致
		 */
		if (CoreUtils.bitIsSet(checkType, 0x2000L)) {
			// Passes when dataRow is null or dept_code is absent or empty, so only an explicit
			// mismatch fails.
			if(dataRow != null && params.existsAndNotEmpty("dept_code") && !params.getString("dept_code").equals(dataRow.getString("dept_code"))) {
				String message = messageHelper.getAsFormat("bs.msg.1232", params.getString("em_code"), params.getString("dept_code"));
				throw new BusinessException(message);
			}
		}

		/*
		  	检查人员是否已经挂在其他班组
	     */
		if(CoreUtils.bitIsSet(checkType, 0x4000L) && dataRow != null && dataRow.existsAndNotEmpty("em_code") && params.existsAndNotEmpty("team_code")) {
			// Looks for a bs_team_emp row that puts this employee in a team other than params
			// team_code, using org_code and em_code from the stored row; if found, the message
			// names that other team.
			String sql = "select bs_team_emp.* from bs_team_emp where team_emp_code = :team_emp_code and org_code =:org_code and team_code<>:team_code ";
			DataRow row = DataRowImpl.create();
			row.setString("org_code", dataRow.getString("org_code"));
			row.setString("team_emp_code", dataRow.getString("em_code"));
			row.setString("team_code", params.getString("team_code"));
			DataRow bsTeamEmpDataRow = masterDaoHelper.selectOne(sql, row);
			if(bsTeamEmpDataRow != null){
				String msg = messageHelper.getAsFormat("bs.msg.1233",dataRow.getString("em_code"),bsTeamEmpDataRow.getString("team_code"));
				throw new BusinessException(msg);
			}
		}

		/*
		  	检查是否班组成员
	     */
		if (CoreUtils.bitIsSet(checkType, 0x8000L) && params.existsAndNotEmpty("team_code")) {
			// All three values are bound from params, so this rule needs no stored row; it is
			// skipped when team_code is empty.
			String sql = "select 1 from bs_team_emp where org_code =:org_code and team_emp_code =:em_code and team_code =:team_code";
			if (!masterDaoHelper.hasData(sql, params)) {
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code", "team_code", "em_code"}));
			}
		}
		
		
		/*
			检查新建人员是否在数据库存在
	     */
		if(CoreUtils.bitIsSet(checkType, 0x20000L) && dataRow != null && "y".equals(dataRow.getString("isnew"))) {
			// Fails whenever the stored row carries isnew = y; the message uses em_code from
			// params.
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0674", params.getString("em_code")));
		}
		
		
		/*
		 	检查人员是否存在对照表mas_rcv_base数据，传入pt_code时还需匹配pt_code
		 */
		if(CoreUtils.bitIsSet(checkType, 0x100000L)) {
			checkHelper.checkDataRow(params, new String[]{"org_code", "pt_code", "em_code"}, 0B11);
			String querySql = " select rcv_by,pt_code from mas_rcv_base where org_code =:org_code and rcv_by=:em_code \n";
			// The query is bound to the passed org_code and em_code. pt_code is not part of
			// the query; it is matched in memory below.
			DataTable dataTable = masterDaoHelper.select(querySql, params);
			// Fails with bs.msg.2806 when the employee has no mas_rcv_base row at all in the
			// organization.
			BusinessAssertion.isTrue(dataTable.isNotEmpty(), messageHelper.getAsFormat("bs.msg.2806", params.getString("em_code"),params.getString("org_code")));

			if(params.existsAndNotEmpty("pt_code")) {
				// Example: stored pt_code values A and B pass for pt_code B, and pt_code C fails
				// with mas.msg.1534.
				boolean anyMatch = dataTable.stream().anyMatch(row -> row.getString("pt_code").equals(params.getString("pt_code")));
				BusinessAssertion.isTrue(anyMatch, messageHelper.getAsFormat("mas.msg.1534", params.getString("em_code"),params.getString("pt_code")));
			}
		}
		
		/*
		 	检查人员对照表mas_rcv_base数据是否有效
		 */
		if(CoreUtils.bitIsSet(checkType, 0x200000L)) {
			checkHelper.checkDataRow(params, new String[]{"org_code", "pt_code", "em_code"}, 0B11);
			// Only rows for this organization, employee and pt_code are read; finding none passes,
			// and the rule fails only if a found row has is_valid = n.
			String querySql = " select rcv_by,pt_code,is_valid from mas_rcv_base where org_code =:org_code and rcv_by=:em_code and pt_code =:pt_code \n";
			DataTable dataTable = masterDaoHelper.select(querySql, params);
			if(dataTable.isNotEmpty()) {
				boolean anyMatch = dataTable.stream().anyMatch(row -> row.getString("is_valid").equals("n"));
				BusinessAssertion.isFalse(anyMatch, messageHelper.getAsFormat("bs.msg.2637", params.getString("org_code"),params.getString("pt_code")));
			}
		}
		
		/*
		 	检查人员是否存在该岗位
		 */
		if(CoreUtils.bitIsSet(checkType, 0x800000L)) {
			checkHelper.checkDataRow(params, new String[]{"em_code", "ps_code"}, 0B11);
			String querySql = "select 1 from bs_emp_post p where p.em_code =:em_code and p.ps_code=:ps_code \n";
			DataRow empPostRow = masterDaoHelper.selectOne(querySql, params);
			// A missing bs_emp_post row always fails; is_old = y only chooses mas.msg.0880 instead
			// of mes.msg.0971.
			if(null == empPostRow) {
				if(params.existsAndNotEmpty("is_old") && "y".equals(params.getString("is_old"))) {
					String msg = messageHelper.getAsFormat("mas.msg.0880", params.getObject("em_code"), params.getString("ps_code"));
					throw new BusinessException(msg);
				}else {
					String msg = messageHelper.getAsFormat("mes.msg.0971", params.getObject("em_code"), params.getString("ps_code"));
					throw new BusinessException(msg);
				}
			}
		}
		
		
		/*
		 	检测人员岗位是否存在，且其岗位群是否有效
		 */
		if(CoreUtils.bitIsSet(checkType, 0x1000000L)) {
			checkHelper.checkDataRow(params, new String[]{"org_code", "em_code", "ps_code"}, 0B11);
			// Filtering on g.org_code in WHERE drops post rows whose bs_gop is absent in that
			// organization, so such a post is reported as missing.
			String querySql = "select g.is_valid,p.gop_code from bs_emp_post p left join bs_gop g on g.gop_code=p.gop_code where g.org_code=:org_code and p.em_code =:em_code and p.ps_code=:ps_code\n";
			DataRow empPostRow = masterDaoHelper.selectOne(querySql, params);
			if(empPostRow == null) {
				if(params.existsAndNotEmpty("is_old") && "y".equals(params.getString("is_old"))) {
					String msg = messageHelper.getAsFormat("mas.msg.0892", params.getString("em_code"), params.getObject("ps_code"));
					throw new BusinessException(msg);
				}else {
					String msg = messageHelper.getAsFormat("mas.msg.0891", params.getString("em_code"), params.getObject("ps_code"));
					throw new BusinessException(msg);
				}
			}else {
				// With a row found, both branches fail only when is_valid is n; is_old = y picks
				// mas.msg.0881, otherwise mes.msg.0557.
				if(params.existsAndNotEmpty("is_old") && "y".equals(params.getString("is_old"))) {
					if("n".equals(empPostRow.getString("is_valid"))) {
						String msg = messageHelper.getAsFormat("mas.msg.0881", params.getString("em_code"), empPostRow.getObject("gop_code"), params.getString("org_code"));
						throw new BusinessException(msg);
					}
				}else {
					if("n".equals(empPostRow.getString("is_valid"))) {
						String msg = messageHelper.getAsFormat("mes.msg.0557", params.getString("em_code"), empPostRow.getObject("gop_code"), params.getString("org_code"));
						throw new BusinessException(msg);
					}
				}
			}
		}

		/*
		 	检测人员的岗位群等级是否>=工单工序要求的岗位群等级
		 */
		if(CoreUtils.bitIsSet(checkType, 0x2000000L)) {
			checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code", "em_code", "ps_code"}, 0B11);
			// checkEmPostGop also records its level comparison in dataRow when a stored row is
			// given.
			checkEmPostGop(params, dataRow);
		}

		/*
		 	检测人员当前只能有一个工作中心
		 */
		if(CoreUtils.bitIsSet(checkType, 0x4000000L)) {
			checkHelper.checkDataRow(params, new String[]{"org_code", "em_code", "wc_code"}, 0B11);
			// Any other wc_code for this employee fails, so an employee found only in the
			// requested wc_code passes.
			String sql =  "select wc_code from bs_wc_emp where em_code=:em_code and org_code=:org_code and wc_code<>:wc_code ";
			DataRow row = masterDaoHelper.selectOne(sql, params);
			if(row != null){
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0898", params.getString("em_code"),row.getString("wc_code")));
			}
		}
	}
	
	/**
	 * 判断人员岗位群是否>=工单工序中人员岗位群
	 * @param params
	 * @param dataRow
	 */
	private void checkEmPostGop(DataRow params, DataRow dataRow) {
		// Reads the gop_level the order's post requires for this mo_code, wp_code and ps_code.
		String moGopSql = "select g.gop_level from bs_mo_mn_post m\n"
				+ "left join bs_gop g on g.gop_code=m.gop_code and g.org_code=m.org_code\n"
				+ "where m.org_code =:org_code and m.mo_code =:mo_code and m.wp_code =:wp_code\n"
				+ "and m.ps_code =:ps_code";
		DataRow moGopRow = masterDaoHelper.selectOne(moGopSql, params);

		String empGopSql = "select g.gop_level  from bs_emp_post p \n"
				+ "left join bs_gop g on g.gop_code=p.gop_code \n"
				+ "where g.org_code=:org_code and p.em_code =:em_code \n"
				+ "and p.ps_code=:ps_code ";
		// Reads the employee's own gop_level for the same ps_code within org_code.
		DataRow empGopRow = masterDaoHelper.selectOne(empGopSql, params);
		
		// Nothing is set or thrown when either level is missing. Example: employee level 3 against
		// required 2 sets emlev_grater_or_equ_molev to y; level 1 against 2 sets n and throws
		// mas.msg.0882 only when is_old = y.
		if(empGopRow != null && moGopRow != null) {
			if(empGopRow.getInt("gop_level") >= moGopRow.getInt("gop_level")) {
				if(dataRow != null) {
					dataRow.setString("emlev_grater_or_equ_molev", "y");
				}
			}else {
				if(dataRow != null) {
					dataRow.setString("emlev_grater_or_equ_molev", "n");
				}
				if(params.existsAndNotEmpty("is_old") && "y".equals(params.getString("is_old"))) {
					throw new BusinessException(messageHelper.getAsFormat("mas.msg.0882", params.getString("em_code"),params.getString("ps_code")));
				}
			}
		}
	}

	/**
	 * 根据条件在mas_rcv_base中查询是否存在数据，如果存在返回数据集， 存在无关状态，如果不存在则抛出异常。
	 *
	 * @param params 要查询的参数。
	 * @param dataRow 从数据库中查询到的数据。
	 */
	private DataRow checkExistsMasRcvBase(DataRow params, DataRow dataRow) {
		// Keys are org_code and pt_code from params plus rcv_by from the stored row's em_code, so
		// dataRow must not be null; every call here sits inside the dataRow null guard.
		DataRow checkParams = BsUtils.deepCopyColumnValueRow(params, "org_code", "pt_code");
		checkParams.setString("rcv_by", dataRow.getString("em_code"));
		DataRow masRcvBaseRow = checkHelper.checkData("mas_rcv_base", checkParams, 0B0);
		String columnMsg = checkHelper.getColumnNameAndValue(checkParams, new String[] {"org_code", "pt_code", "rcv_by"});
		// The error lists all three lookup columns with their values through bs.msg.2636.
		BusinessAssertion.isTrue(masRcvBaseRow != null, messageHelper.getAsFormat("bs.msg.2636", columnMsg));
		return masRcvBaseRow;
	}

	/**
	 * 根据条件在mas_rcv_base中查询是否存在数据，如果存在且状态有效返回数据集， 如果状态无效或不存在则抛出异常。
	 *
	 * @param params 要查询的参数。
	 * @param dataRow 从数据库中查询到的数据。
	 */
	private DataRow checkValidMasRcvBase(DataRow params, DataRow dataRow) {
		DataRow masRcvBaseRow =  checkExistsMasRcvBase(params, dataRow);
		// Only an explicit is_valid of n fails; StringUtils.equals treats a null is_valid as not
		// equal, so it passes.
		if(StringUtils.equals(masRcvBaseRow.getString("is_valid"), "n")) {
			String columnMsg = checkHelper.getColumnNameAndValue(masRcvBaseRow, new String[] {"org_code", "pt_code", "rcv_by"});
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2637", columnMsg));
		}
		return masRcvBaseRow;
	}	
}
