/*
 * Defines the data model for the mes_mo_rpho table under the model code mes_mo_on_rpho. The base
 * select adds MO quantity, product, customer, production line, process type, two work-process/user
 * pairs, organization and audit names. An org_code verification rule is registered at
 * construction. beforeSelect is overridden with an empty body.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * 试产关联返修工单表
 * 
 */
@DataModel("mes/mesMoOnRpho")
public class MesMoOnRphoModel extends MasterDataModel {

      /**
       * 数据模型的定义
       */
      {

		// The model code differs from the physical table name, so rows are read from and written
		// to mes_mo_rpho.
		setModelCode("mes_mo_on_rpho");
		setTableName("mes_mo_rpho");
		// bs_mo_tpwp and bs_wp are joined twice: bmt1 and bw1 through gv_mo_tpwp_id, bmt2 and bw2
		// through bk_mo_tpwp_id. "where 1 = 1" lets later conditions start with "and". If an MO
		// has several bs_mo_sched rows, the row is repeated once for each.
		String baseSql = "select mes_mo_rpho.*, mo.p_qty, mo.prod_code, m.prod_name, m.prod_desc, c.cust_code, c.cust_name, pt.pt_code, pt.pt_name, pl.pl_code, pl.pl_name, bmt1.wp_code mes_gv_wp_code, bw1.wp_name mes_gv_wp_name, iu1.user_name mes_gv_user_name, bmt2.wp_code mes_bv_wp_code, bw2.wp_name mes_bv_wp_name, iu2.user_name mes_bk_user_name,\n"
					+ "ims_org.org_name,\n" + "vi_created_name.created_name,\n"
					+ "vi_updated_name.updated_name\n" + "from mes_mo_rpho\n"
					+ "left join bs_mo mo on mo.org_code = mes_mo_rpho.org_code and mo.mo_code = mes_mo_rpho.mo_code\n"
					+ "left join vi_bs_prod m on m.org_code = mo.org_code and m.prod_code = mo.prod_code\n"
					+ "left join bs_cust c on c.cust_code = mo.cust_code\n"
					+ "left join bs_mo_sched bms on bms.org_code = mo.org_code and bms.mo_code = mo.mo_code\n"
					+ "left join bs_pl pl on pl.org_code = mo.org_code and pl.pl_code = bms.pl_code \n"
					+ "left join bs_pt pt on pt.org_code = mo.org_code and pt.pt_code = mo.pt_code \n"
					+ "left join bs_mo_tpwp bmt1 on bmt1.mo_tpwp_id = mes_mo_rpho.gv_mo_tpwp_id\n"
					+ "left join bs_wp bw1 on bmt1.wp_code = bw1.wp_code and bmt1.org_code = bw1.org_code\n"
					+ "left join ims_user iu1 on iu1.user_code = mes_mo_rpho.gv_user\n"
					+ "left join bs_mo_tpwp bmt2 on bmt2.mo_tpwp_id = mes_mo_rpho.bk_mo_tpwp_id\n"
					+ "left join bs_wp bw2 on bmt2.wp_code = bw2.wp_code and bmt2.org_code = bw2.org_code\n"
					+ "left join ims_user iu2 on iu2.user_code = mes_mo_rpho.rpbk_user\n"
					+ "left join ims_org on mes_mo_rpho.org_code = ims_org.org_code\n"
					+ "left join vi_created_name on mes_mo_rpho.created_by = vi_created_name.user_code\n"
					+ "left join vi_updated_name on mes_mo_rpho.updated_by = vi_updated_name.user_code\n"
					+ "where 1 = 1 ";
		setBaseSelectSql(baseSql);

		// 增加数据权限控制
		addVerificationRule(new UpdateRelationVerificationRule("org_code",
				"ims_org", CoreUtils.bitOr(9L)));

      }

      /**
       * The body is empty and does not call super, so nothing the parent class would add before a
       * select runs for this model.
       */
      @Override
      protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
            // 不追加查询条件
      }

}
