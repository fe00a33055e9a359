/*
 * Backs a box-label print query. The main list holds mes_mo_lb rows with is_wp_cmp 'y' and
 * is_tf_lb and is_chg_lb 'n' whose product label setting has lbcre_type above zero. A child model
 * lists the lots linked to a given box through mes_mo_tflb, with their stock, material, store and
 * customer details. The constructor builds both queries and registers the child; beforeSelect
 * binds the date upper bound that the child's date filter needs and sets a default sort.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("mes/mesMoBoxLbPrintQuery")
public class MesMoBoxLbPrintQueryModel extends QueryDataModel {

  @Autowired
  private MasterDaoHelper masterDaoHelper;

  public MesMoBoxLbPrintQueryModel() {
    setModelCode("mes_mo_box_lb_print_query");
    setTableName("mes_mo_lb");
    // box_code repeats lb_code under the name that the default sort in beforeSelect uses. Although
    // pb is a left join, the test pb.lbcre_type>0 rejects rows with no matching product label
    // setting, since a comparison with null is not true.
    this.setBaseSelectSql("select m.global_id,m.org_code,m.mo_code,m.lb_code,m.lb_qty,\n"
        + "m.init_lb_qty,m.sku_code,m.lbtype_code,m.lb_grp,m.tmp_lb_grp,\n"
        + "m.mo_tpwp_id,m.dev_code,m.wu_code,m.lbwp_pbdate,m.lbwp_pedate,\n"
        + "m.wp_rs,m.ng_judge_type,m.next_mo_tpwp_id,m.is_tf_lb,m.new_lbtype_code,\n"
        + "m.new_lb_code,m.src_lb_code,m.src_mo_code,m.src_lb_type,m.is_split_lb,\n"
        + "m.wp_rp_qty,m.wp_mj_qty,m.wp_sp_qty,m.wp_rw_qty,m.wp_pt_qty,m.cur_wvalue,\n"
        + "m.et_side,m.track_num,m.lpn_id,m.lpn,m.lb_grp_user,m.lb_grp_date,m.lbwp_id,\n"
        + "m.bat_lbwp_id,m.rma_code,m.is_wp_cmp,m.is_chg_lb,m.chg_mo_code,m.chglb_user,\n"
        + "m.chglb_date,m.is_print,m.print_user,m.print_date,m.print_times,m.is_sdcl,\n"
        + "m.sd_cl_user,m.sd_cl_date,m.is_cpx_pack,m.pallet_code,m.rework_tp_code,\n"
        + "m.remark,m.created_by,mo.created_date,m.updated_by,m.updated_date,\n"
        + "m.lb_code box_code,\n"
        + "pu.user_name print_name,\n"
        + "r.org_name ,vcn.created_name,vun.updated_name\n"
        + "from mes_mo_lb m  \n"
        + "left join bs_mo mo on mo.org_code =m.org_code and mo.mo_code =m.mo_code \n"
        + "left join bs_prod_lb pb on pb.org_code =mo.org_code and pb.prod_code =mo.prod_code and pb.lbtype_code =m.lbtype_code \n"
        + "left join ims_user pu on pu.user_code =m.print_user \n"
        + "left join ims_org r on r.org_code =m.org_code \n"
        + "left join vi_created_name vcn on vcn.user_code = m.created_by \n"
        + "left join vi_updated_name vun on vun.user_code = m.updated_by\n"
        + "where pb.lbcre_type >0 and m.is_wp_cmp =N'y' and m.is_tf_lb =N'n' and m.is_chg_lb =N'n' \n");
    SubDataModel mesMoLbModel = new SubDataModel("mes_mo_lb");
    // Each case falls back to the lot's own init_lb_qty or lb_qty when no stock row matches
    // new_lb_code; for example, a lot of 50 with no stock record yields lpn_qty 50. The date range
    // includes both ends and needs both :created_date and :date1 bound.
    mesMoLbModel.setBaseSelectSql("select m.*,\n"
        + "tf.new_lb_code box_code,\n"
        + "ls.mtrl_code,mtrl.mtrl_name ,mtrl.mtrl_desc ,mtrl.munit ,store.store_code ,store.store_name, \n"
        + "case when ls.init_lqty is not null then ls.init_lqty else m.init_lb_qty end init_lqty,\n"
        + "case when ls.lpn_qty is not null then ls.lpn_qty else m.lb_qty end lpn_qty,\n"
        + "ls.loc_stat ,ls.qlty_stat ,ls.fifo_date ,ls.storeloc_code ,cs.cust_code ,cs.cust_name ,\n"
        + "r.org_name ,vcn.created_name,vun.updated_name\n"
        + "from mes_mo_lb m  \n"
        + "inner join mes_mo_tflb tf on m.org_code =tf.org_code and m.mo_code =tf.mo_code and m.lb_code =tf.lb_code \n"
        + "left join bs_lpn_stock ls on ls.org_code=m.org_code and ls.lpn=m.new_lb_code\n"
        + "left join bs_mtrl mtrl on mtrl.org_code =ls.org_code and mtrl.mtrl_code =ls.mtrl_code \n"
        + "left join bs_store store on store.org_code =ls.org_code and store.store_code =ls.store_code \n"
        + "left join bs_cust cs on cs.cust_code =ls.cust_code \n"
        + "left join ims_org r on r.org_code =m.org_code \n"
        + "left join vi_created_name vcn on vcn.user_code = m.created_by \n"
        + "left join vi_updated_name vun on vun.user_code = m.updated_by\n"
        + "where tf.org_code =:org_code and tf.mo_code =:mo_code and tf.new_lb_code=:box_code\n"
        + "and m.created_date between :created_date and :date1 \n");
    // Child rows come back by lot code, highest first, whatever sort the parent uses.
    mesMoLbModel.setOrderBy("lb_code desc");
    this.add(mesMoLbModel);
  }

  @Override
  protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
    Date serverDateTime = masterDaoHelper.getServerDateTime();
    // date1 is the database server's current time plus one day; at 10:00 the bound is 10:00 the
    // next day, so lots created up to that moment pass the child's between filter.
    fixedParams.setDate("date1", DateTimeUtils.addDays(serverDateTime, 1));
    if (StringUtils.isEmpty(selectParams.getOrderBy())) {
      // Without a caller sort, rows are ordered by order code and then box code, both descending.
      selectParams.setOrderBy("mo_code desc,box_code desc");
    }
  }

}
