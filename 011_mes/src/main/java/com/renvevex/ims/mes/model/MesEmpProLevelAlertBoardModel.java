/*
 * Serves a read-only board of employee posts whose recorded grade differs from the grade band
 * their up-qty falls into. The constructor fixes the query and base table, and beforeSelect binds
 * the organisations the current user may select, so the employee join keeps only those.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("mes/mesEmpProLevelAlertBoard")
public class MesEmpProLevelAlertBoardModel extends QueryDataModel {

  @Autowired
  private MasterDaoHelper masterDaoHelper;

  public MesEmpProLevelAlertBoardModel() {
    setModelCode("mes_emp_pro_level_alert_board");
    // row_number over a constant order yields a row id cast to text that is unique only within one
    // result set and may differ between runs. The band join keeps a post only when aup_qty lies
    // between low_up_qty and high_up_qty, both ends included.
    this.setBaseSelectSql("select cast(row_number ()over(order by 1) as varchar(128)) global_id,io.org_name,b.org_code,b.dept_code,d.dept_name,a.em_code,b.em_name,b.em_ename,\n"
        + "a.ps_code,e.ps_name,a.aup_qty,a.gop_code, f.gop_name, c.up_gop_code,c.up_gop_name\n"
        + "from bs_emp_post a\n"
        + "inner join bs_emp b on a.em_code=b.em_code and b.stat=1 and b.is_valid='y' and b.org_code in (:org_power_list)\n"
        + "inner join vi_bs_post_gop_up c on b.org_code=c.org_code and a.ps_code=c.ps_code and a.aup_qty between c.low_up_qty and c.high_up_qty\n"
        + "left join ims_dept d on b.org_code=d.org_code and b.dept_code=d.dept_code\n"
        + "inner join bs_post e on b.org_code=e.org_code and a.ps_code=e.ps_code\n"
        + "left join bs_gop f on b.org_code=f.org_code and a.gop_code=f.gop_code\n"
        + "left join ims_org io on b.org_code =io.org_code \n"
        + "where a.gop_code is null or a.gop_code<>c.up_gop_code\n");
    this.setTableName("bs_emp_post");
  }

  @Override
  protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
    // Must run before the query, because :org_power_list in the employee join has no other source;
    // employees outside this list are dropped by that inner join.
    fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
  }
}
