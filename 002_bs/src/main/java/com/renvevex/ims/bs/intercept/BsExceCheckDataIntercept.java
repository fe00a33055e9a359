/*
 * Supplies the bs_exce model code and the query that reads one exception code with its type
 * details. getSql joins bs_exce to ims_org for the organization name, and to bs_exce_type within
 * the same organization. The result is filtered by org_code and exce_code, and no check rules are
 * added in this class.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

/*
 	检查数据定义 Intercept 实现类。
	模型 [bs_exce] 的 [检查数据] 类型动作调用该类的接口。
 */
public class BsExceCheckDataIntercept extends AbstractCheckDataIntercept {

	@Override
	public String getModelCode() {
		return "bs_exce";
	}
	
	/*
	 	基础查询语句
	 */
	@Override
	public String getSql(DataRow params) {
		// The left joins keep the bs_exce row when its type or organization is missing, leaving
		// those columns null.
		String sql = 
"select bs_exce.exce_code,\n" +
"bs_exce.exce_name,\n" +
"bs_exce.exce_type_code,\n" +
"bs_exce_type.exce_type_name,\n" +
"bs_exce_type.exce_class,\n" +
"bs_exce_type.qd_type,\n" +
"bs_exce_type.exce_mtype,\n" +
"bs_exce_type.exce_stats,\n" +
"bs_exce_type.is_dev_rp,\n" +
"bs_exce.exce_clas,\n" +
"bs_exce.is_valid,\n" +
"bs_exce.org_code,\n" +
"ims_org.org_name,\n" +
"bs_exce.remark\n" +
"from bs_exce\n" +
"left join ims_org on bs_exce.org_code = ims_org.org_code\n" +
"left join bs_exce_type on bs_exce.exce_type_code = bs_exce_type.exce_type_code and bs_exce.org_code = bs_exce_type.org_code\n" +
"where bs_exce.org_code =:org_code and bs_exce.exce_code =:exce_code";
		return sql;
	}
}
