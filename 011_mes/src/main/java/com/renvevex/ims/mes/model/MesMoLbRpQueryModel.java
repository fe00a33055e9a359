/*
 * Lists lots with wp_rs 0 and ng_judge_type 0, 1, 2 or 5, together with product, label type,
 * customer, phase, line, the checking work process, the repair work process and the hours elapsed
 * since lbwp_pbdate. The SQL returns mes_loading_time as a 0.0 placeholder. afterSelect then
 * overwrites it row by row using the server clock, and beforeSelect only sets a default sort.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("mes/mesMoLbRpQuery")
public class MesMoLbRpQueryModel extends QueryDataModel {

  @Autowired
  private MasterDaoHelper masterDaoHelper;

  public MesMoLbRpQueryModel() {
    setModelCode("mes_mo_lb_rp_query");
    this.setTableName("mes_mo_lb");
    // The repair process comes from bs_mo_tpstru rows whose pre_clct_wp_code is the lot's checking
    // work process and whose is_pre_clct_pass is 'n'; if several such rows match, the lot appears
    // once per row. The inner join on bs_mtrl drops lots whose order product has no material
    // record.
    this.setBaseSelectSql("select cast(row_number()over(partition by 1 order by 1) as varchar(128)) global_id_,m.*,mo.prod_code,prod.mtrl_name prod_name,prod.mtrl_desc bs_prod_desc,lt.lbtype_name ,cs.cust_code,cs.cust_name,\n"
        + "bp.phase_code,bp.phase_name,pl.pl_code,pl.pl_name ,\n"
        + "twp.wp_code mes_check_wp_code,\n"
        + "wp.wp_name mes_check_wp_name,\n"
        + "ts.wp_code mes_repair_wp_code,\n"
        + "rwp.wp_name mes_repair_wp_name,\n"
        + "0.0 mes_loading_time,\n"
        + "r.org_name ,vcn.created_name,vun.updated_name\n"
        + "from mes_mo_lb m\n"
        + "left join bs_mo mo on mo.org_code =m.org_code and mo.mo_code =m.mo_code \n"
        + "inner join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n"
        + "left join bs_lbtype lt on lt.org_code =m.org_code and lt.lbtype_code =m.lbtype_code \n"
        + "left join bs_mo_sched sc on sc.org_code =m.org_code and sc.mo_code =m.mo_code \n"
        + "left join bs_pl pl on pl.org_code =sc.org_code and pl.pl_code =sc.pl_code \n"
        + "left join bs_mo_tpwp twp on twp.org_code =m.org_code and twp.mo_code =m.mo_code and twp.mo_tpwp_id=m.mo_tpwp_id\n"
        + "left join bs_wp wp on wp.org_code =twp.org_code and wp.wp_code =twp.wp_code \n"
        + "left join bs_mo_tpstru ts on ts.org_code =twp.org_code and ts.mo_code =twp.mo_code and ts.pre_clct_wp_code =twp.wp_code \n"
        + "and ts.is_pre_clct_pass =N'n'\n"
        + "left join bs_wp rwp on rwp.org_code=ts.org_code and rwp.wp_code =ts.wp_code \n"
        + "left join bs_cust cs on cs.cust_code =mo.cust_code \n"
        + "left join bs_phase bp on bp.org_code = mo.org_code and bp.phase_code =mo.phase_code \n"
        + "left join ims_org r on r.org_code =m.org_code \n"
        + "left join vi_created_name vcn on vcn.user_code = m.created_by \n"
        + "left join vi_updated_name vun on vun.user_code = m.updated_by\n"
        + "where m.wp_rs =0 and m.ng_judge_type in (0,1,2,5)\n");

  }

  @Override
  protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {

    if (StringUtils.isEmpty(selectParams.getOrderBy())) {
      // Without a caller sort, the newest created lots come first.
      selectParams.setOrderBy("created_date desc");
    }
  }

  @Override
  protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
    // Metadata selects skip both the server time query and the calculation.
    if ("metadata".equals(selectParams.getSelectModel())) {
      return;
    }
    // A single server time read serves the whole table, so every row is measured against the same
    // instant.
    Date serverDateTime = masterDaoHelper.getServerDateTime();//服务器当前时间
    for (DataRow row : dataTable.getRows()) {
      // Rows without a start time keep the 0.0 placeholder from the SQL.
      if (!row.isNotNull("lbwp_pbdate")) {
        continue;
      }
      long lbwp_pbdate = row.getDate("lbwp_pbdate").getTime();
      long endDateTime = serverDateTime.getTime();
      // 相差毫秒数
      long diff = endDateTime - lbwp_pbdate;
      // 将毫秒数换算成秒数
      diff = diff / 1000;
      // 将秒数换算成分钟
      diff = diff / (60);
      // Integer division first cuts the milliseconds down to whole minutes; the minutes are then
      // divided by 60 to two places, rounding down. For a start 125 minutes 50 seconds ago this
      // gives 125 minutes, 125/60 = 2.0833, stored as 2.08.
      BigDecimal decimal = new BigDecimal(diff);
      decimal = NumberUtils.divide(decimal, 60, 2, RoundingMode.DOWN);
      row.setNumeric("mes_loading_time", decimal);
    }
  }

}
