/*
 * Query-only model over mes_mo_lbcl headers. Each header is listed with the names of its begin and
 * end work processes, its organization, its creator and its updater. A detail model for
 * mes_mo_lbcl_dt rows is attached, and those rows are selected per header through the :lbcl_id
 * parameter. The header query carries an optional exists block that ties detail lb_code values to
 * the header. beforeSelect supplies a default order when the caller gives none.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 产后时效执行结果查询
 */
@DataModel("mes/mesMoLbclQuery")
public class MesMoLbclQueryModel extends QueryDataModel {

    public MesMoLbclQueryModel() {
        setModelCode("mes_Mo_Lbcl_Query");
        setTableName("mes_mo_lbcl");
        // The clb and cle process ids resolve through bs_mo_tpwp only when that row also carries
        // the header's mo_code, and then to bs_wp within the same organization. process_lb_code is
        // returned as an empty string for every header. The exists block reads detail lb_code
        // under that same name and links it to the header through lbcl_id.
        setBaseSelectSql(
                "select m.*,\n"+
                        "bw.wp_code mes_clb_wp_code, \n"+
                        "bw.wp_name mes_clb_wp_name, \n"+
                        "ew.wp_code mes_cle_wp_code, \n"+
                        "ew.wp_name mes_cle_wp_name, \n"+
                        "'' process_lb_code, \n"+
                        "io.org_name ,vi_created_name.created_name,vi_updated_name.updated_name\n"+
                        "\n"+
                        "from mes_mo_lbcl m\n"+
                        "left join bs_mo_tpwp bt on bt.mo_tpwp_id =m.clb_mo_tpwp_id and bt.mo_code =m.mo_code \n"+
                        "left join bs_wp bw on bw.org_code =bt.org_code and bw.wp_code =bt.wp_code \n"+
                        "left join bs_mo_tpwp et on et.mo_tpwp_id =m.cle_mo_tpwp_id and et.mo_code =m.mo_code \n"+
                        "left join bs_wp ew on ew.org_code =et.org_code and ew.wp_code =et.wp_code \n"+
                        "left join ims_org io on io.org_code = m.org_code \n"+
                        "left join vi_created_name on m.created_by=vi_created_name.user_code\n"+
                        "left join vi_updated_name on m.updated_by=vi_updated_name.user_code\n"+
                        "where 1=1\n" +
                        "$@and exists (select 1 from (select lbcl_id,lb_code process_lb_code from mes_mo_lbcl_dt) d \n"+
                        "where d.lbcl_id =m.lbcl_id $[process_lb_code =process_lb_code])#\n"
        );

        // Each detail's lb_qty comes from the header's mes_mo_lbcl row when the order's phase has
        // phase_type 5, and otherwise from the linked mes_mo_lbwp row. The phase is reached
        // through the header's bs_mo order, and device and bs_wu names are matched within the
        // header's organization.
        SubDataModel mesMoLbclDtModel = new SubDataModel("mes_mo_lbcl_dt");
        mesMoLbclDtModel.setBaseSelectSql(
                "select m.*,(case when bs_phase.phase_type = 5 then b.lb_qty else l.lb_qty end) lb_qty,w.wp_code ,w.wp_name\n" +
                        ",d.dev_code ,d.dev_name ,wu.wu_code ,wu.wu_name,vi_created_name.created_name,vi_updated_name.updated_name \n" +
                        "from mes_mo_lbcl_dt m \n" +
                        "left join mes_mo_lbcl b on b.lbcl_id =m.lbcl_id \n" +
                        "left join mes_mo_lbwp l on l.lbwp_id =m.lbwp_id \n" +
                        "left join bs_mo_tpwp t on t.mo_tpwp_id =m.cl_mo_tpwp_id and t.mo_code =b.mo_code \n" +
                        "left join bs_wp w on w.org_code =t.org_code and w.wp_code =t.wp_code\n" +
                        "left join bs_dev d on d.org_code =b.org_code and d.dev_code =m.cl_dev_code \n" +
                        "left join bs_wu wu on wu.org_code =b.org_code and wu.wu_code =m.cl_wu_code \n" +
                        "left join vi_created_name on m.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on m.updated_by=vi_updated_name.user_code\n" +
                        "left join bs_mo on b.mo_code =bs_mo.mo_code and b.org_code = bs_mo.org_code\n" +
                        "left join bs_phase on bs_phase.phase_code =bs_mo.phase_code and bs_phase.org_code = bs_mo.org_code\n" +
                        "where m.lbcl_id =:lbcl_id ");
        // Attaches the detail model to this query model.
        add(mesMoLbclDtModel);
    }

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Override
    protected void beforeSelect(SelectParams selectParams,DataRow fixedParams) {

        // Applies only when the caller sent no order, whether null or an empty string; rows then
        // come with the highest lbcl_id first.
        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("lbcl_id desc");
        }

    }
}
