/*
 * Lists finished production labels together with the box each one belongs to. The constructor sets
 * the model code, the base table and one SQL statement. That statement gathers box-to-label pairs
 * from two sources and merges them. It then joins each pair back to its label row and adds the
 * box's stock, material, store, customer, org and user-name data. beforeSelect only supplies a
 * default sort when the caller gives none.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "mes/mesBoxPpidQuery")
public class MesBoxPpidQueryModel extends QueryDataModel {

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    /**
     * The final inner join matches on org, MO and lb_code, so a box whose left join to mes_mo_tflb
     * found no content carries a null lb_code and drops out. Stock is looked up with the box code
     * as its LPN. Material, store and customer therefore describe the box, and the store_code and
     * fifo_date filters act on it.
     */
    public MesBoxPpidQueryModel() {
        setModelCode("mes_box_ppid_query");
        // The final select reads mes_mo_lb as alias m, and each result row is one label from it,
        // not one box.
        setTableName("mes_mo_lb");
        // The first branch treats a completed, non-transferred label as a box and finds its
        // contents in mes_mo_tflb through new_lb_code and new_lbtype_code. The second takes the
        // box from mes_mo_sin_lb.ext_lb_code where extlb_lpn_type is 1, and it also admits labels
        // with ng_judge_type 3 or 4. box_qty is a window sum per box, computed after WHERE, so
        // under an lb_code filter it totals only the matching labels. The box_code filter maps to
        // m.lb_code in the first branch and to mmsl.ext_lb_code in the second, and the lb_code
        // filter maps to tf.lb_code and then to m.lb_code.
        setBaseSelectSql("" +
                "with temp_molb as (\n" +
                "select m.org_code,m.mo_code,m.lb_code box_code,tf.lb_code,sum(tf.lb_qty) over(partition by m.lb_code) as box_qty,1 as srctype \n" +
                "from mes_mo_lb m  \n" +
                "left join bs_mo bm on m.org_code=bm.org_code and m.mo_code=bm.mo_code\n" +
                "left join mes_mo_tflb tf on tf.org_code =m.org_code and m.mo_code=tf.mo_code and tf.new_lb_code =m.lb_code and tf.new_lbtype_code =m.lbtype_code \n" +
                "where  m.is_wp_cmp ='y' and m.is_tf_lb ='n'\n" +
                "$[m.created_date=created_date]\n" +
                "$[m.lb_code=box_code]\n" +
                "$[m.mo_code=mo_code]\n" +
                "$[m.org_code=org_code]\n" +
                "$[tf.lb_code=lb_code]\n" +
                "$[bm.cust_code=cust_code]\n" +
                "$[bm.prod_code=prod_code]\n" +

                "),\n" +

                "temp_sinlb as (\n" +
                "select m.org_code,m.mo_code,mmsl.ext_lb_code box_code,m.lb_code,sum(m.lb_qty) over(partition by mmsl.ext_lb_code) as box_qty,2 as srctype\n" +
                "from mes_mo_lb m \n" +
                "left join bs_mo bm on m.org_code=bm.org_code and m.mo_code=bm.mo_code\n" +
                "left join mes_mo_sin_lb mmsl on m.org_code=mmsl.org_code and m.mo_code=mmsl.mo_code and m.lb_code=mmsl.lb_code \n" +
                "where  (m.is_wp_cmp ='y' or (m.ng_judge_type in (3,4))) and m.is_tf_lb ='n' \n" +
                "and mmsl.ext_lb_code is not null and mmsl.extlb_lpn_type=1\n" +
                "$[m.created_date=created_date]\n" +
                "$[m.lb_code=lb_code]\n" +
                "$[m.mo_code=mo_code]\n" +
                "$[m.org_code=org_code]\n" +
                "$[mmsl.ext_lb_code=box_code]\n" +
                "$[bm.cust_code=cust_code]\n" +
                "$[bm.prod_code=prod_code]\n" +
                "),\n" +

                "temp_alllb as (\n" +
                "select * from temp_molb \n" +
                "union all\n" +
                "select * from temp_sinlb\n" +
                ")\n" +

                "select m.global_id,m.org_code,m.mo_code,m.lb_qty,m.init_lb_qty,m.sku_code,m.lbtype_code,m.lb_grp,\n" +
                "m.tmp_lb_grp,m.mo_tpwp_id,m.dev_code,m.wu_code,m.lbwp_pbdate,m.lbwp_pedate,m.wp_rs,m.ng_judge_type,m.is_tf_lb,\n" +
                "m.new_lbtype_code,m.new_lb_code,m.src_lb_code,m.src_mo_code,m.src_lb_type,m.is_split_lb,m.wp_rp_qty,m.wp_mj_qty,\n" +
                "m.wp_sp_qty,m.wp_rw_qty,m.wp_pt_qty,m.cur_wvalue,m.et_side,m.track_num,m.lpn_id,m.lpn,m.lb_grp_user,\n" +
                "m.lb_grp_date,m.lbwp_id,m.bat_lbwp_id,m.rma_code,m.is_wp_cmp,m.is_chg_lb,m.chg_mo_code,m.chglb_user,\n" +
                "m.chglb_date,m.is_print,m.print_user,m.print_date,m.print_times,m.is_sdcl,m.sd_cl_user,m.sd_cl_date,\n" +
                "m.is_cpx_pack,m.remark,m.created_by,m.created_date,m.updated_by,m.updated_date,m.next_mo_tpwp_id,\n" +
                "m.pallet_code,m.rework_tp_code,\n" +
                "m.lb_code,n.box_code,n.box_qty,\n" +

                "mtrl.mtrl_code ,mtrl.mtrl_name ,mtrl.mtrl_desc ,mtrl.munit ,store.store_code ,store.store_name, \n" +
                "ls.loc_stat ,ls.qlty_stat ,ls.fifo_date ,ls.storeloc_code ,cs.cust_code ,cs.cust_name ,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from mes_mo_lb m  \n" +
                "inner join temp_alllb n on m.org_code=n.org_code and m.mo_code=n.mo_code and m.lb_code=n.lb_code\n" +
                "left join bs_lpn_stock ls on ls.org_code=n.org_code and ls.lpn=n.box_code \n" +
                "left join bs_mtrl mtrl on mtrl.org_code =ls.org_code and mtrl.mtrl_code =ls.mtrl_code \n" +
                "left join bs_store store on store.org_code =ls.org_code and store.store_code =ls.store_code \n" +
                "left join bs_cust cs on cs.cust_code =ls.cust_code \n" +
                "left join ims_org r on r.org_code =m.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                "where 1=1\n" +
                "$[ls.store_code=store_code]\n" +
                "$[ls.fifo_date=fifo_date]\n");
    }

    /**
     * A sort the caller already gave is kept unchanged. StringUtils.isEmpty treats a null and an
     * empty order alike, so both get the default.
     */
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            // box_code is the box column from temp_alllb, so rows that share an MO and a box sit
            // together, with the newest codes first.
            selectParams.setOrderBy("mo_code desc,box_code desc");
        }
    }
}
