/*
 * Queries lots that came from a split (src_lb_type 1 or is_split_lb 'y') with product and user
 * names. It also exposes a POST endpoint that returns the family of lots sharing a root lot. The
 * endpoint finds the root lot code in up to two lookups, then selects either the single lot or the
 * root plus every lot that records it as its org_lb_code.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mes/mesMoLbSplitQuery")
public class MesMoLbSplitQueryModel extends QueryDataModel {

  @Autowired
  private MasterDaoHelper masterDaoHelper;

  public MesMoLbSplitQueryModel() {
    setModelCode("mes_mo_lb");
    this.setBaseSelectSql("select a.*,b.prod_code,vbp.prod_name,vbp.prod_desc,r.org_name,vcn.created_name,vun.updated_name from mes_mo_lb a \n"
        + "left join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
        + "left join vi_bs_prod vbp on b.org_code=vbp.org_code and b.prod_code=vbp.prod_code\n"
        + "left join ims_org r on r.org_code=a.org_code\n"
        + "left join vi_created_name vcn on vcn.user_code = a.created_by \n"
        + "left join vi_updated_name vun on vun.user_code = a.updated_by\n"
        + "where 1=1 and (a.src_lb_type = 1 or a.is_split_lb ='y')\n");
  }

  /**
   * 获取查询的批次树形
   */
  @ResponseBody
  @RequestMapping(value = "/getMoLbTreeList", method = RequestMethod.POST)
  public DataTable getMnMtrlList(@RequestBody final Params params) {
    // The three keys named here are checked before any query runs, since the statements below bind
    // them.
    checkHelper.checkParams(params, new String[] { "org_code", "lb_code", "mo_code" }, 3L);
    DataTable result = new DataTable();
    String sql = "select org_lb_code from mes_mo_lb where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code";
    DataRow dataRow = masterDaoHelper.selectOne(sql, params);
    //如果不存在或者为空
    if (dataRow.notExistsOrIsEmpty("org_lb_code")) {
      // When the lot has no root code of its own, it may be the source of splits, so the largest
      // org_lb_code among lots whose src_lb_code is this lot is used instead. max always returns
      // one row, which is null when nothing matches; that is why the second check follows.
      sql = "select max(org_lb_code) as org_lb_code from mes_mo_lb where org_code=:org_code and mo_code=:mo_code and src_lb_code=:lb_code";
      dataRow = masterDaoHelper.selectOne(sql, params);
    }
    if (dataRow.notExistsOrIsEmpty("org_lb_code")) {
      //当查询批次不是分割批次时
      sql = "select global_id,mo_code,lb_code,lb_qty,init_lb_qty,lbtype_code,lb_grp,src_lb_code,wp_pt_qty from mes_mo_lb \n"
          + "where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code";
    } else {
      // The root code is written into the caller's params so that :org_lb_code can be bound. The
      // first branch returns the root lot itself, the second every lot that records it as its
      // root.
      params.setObject("org_lb_code", dataRow.getObject("org_lb_code"));
      sql = "select global_id,mo_code,lb_code,lb_qty,init_lb_qty,lbtype_code,lb_grp,src_lb_code,wp_pt_qty from mes_mo_lb \n"
          + "where org_code=:org_code and mo_code=:mo_code and lb_code=:org_lb_code \n"
          + "union all\n"
          + "select global_id,mo_code,lb_code,lb_qty,init_lb_qty,lbtype_code,lb_grp,src_lb_code,wp_pt_qty from mes_mo_lb \n"
          + "where org_code=:org_code and mo_code=:mo_code and org_lb_code=:org_lb_code ";
    }
    // Both branches select the same nine columns, so callers get the same table shape whether or
    // not the lot belongs to a split family.
    result = masterDaoHelper.select(sql, params);
    return result;
  }

}
