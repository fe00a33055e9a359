/*
 * Queries mas_rp_hd headers together with their order, product, merge and template details. It
 * also attaches four child lists keyed by org_code and rp_code. Two POST endpoints handle label
 * printing, and both pass the work to MesMoLbService. The service returns its output through the
 * same Params object under the key result. getPrintData also passes that result to a custom
 * interface hook before returning it.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mas/masRpHdQuery")
public class MasRpHdQueryModel extends QueryDataModel {
    @Autowired
    private MesMoLbService mesMoLbService;
    @Autowired
    private MasServiceIntercept masServiceIntercept;

    public MasRpHdQueryModel() {
        setModelCode("mas_rp_hd_query");
        setTableName("mas_rp_hd");
        // The inner joins to bs_mo and bs_mtrl keep only headers whose order and product material
        // exist. The where clause drops orders marked over or cancelled; a null is_over or
        // is_cancel also fails the <> 'y' test, so those rows drop too. Merge data comes from
        // mas_mo_lbrp_merge and template data from mas_lb_tp. Both are left joins, so headers
        // without them still appear with null columns.
        setBaseSelectSql("select h.global_id,h.org_code,h.rp_code,h.rp_hd_stat,h.rp_result,h.rp_wp_code,h.lb_merge_stat,h.merge_wp_code,\n" +
                "h.mo_code,h.lb_code,h.lb_rp_qty,h.rp_lb_qty,h.rp_lb_code,h.iw_qty,h.pw_qty,h.scrap_type,\n" +
                "h.remark,h.created_by,h.created_date,h.updated_by,h.updated_date,\n" +
                "rm.lb_code main_lb_code,rm.lb_qty main_lb_qty,rm.rp_lb_qty merge_rp_lb_qty,rm.created_date merge_date,\n" +
                "mo.prod_code,m.mtrl_name prod_name,m.mtrl_desc prod_desc, \n" +
                "lt.tp_code,lt.tpstru_info,mo.phase_code,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from mas_rp_hd h \n" +
                "join bs_mo mo on mo.mo_code =h.mo_code and h.org_code =mo.org_code \n" +
                "join bs_mtrl m on m.mtrl_code =mo.prod_code and m.org_code =mo.org_code \n" +
                "left join mes_mo_lb lb on lb.lb_code =h.rp_lb_code and h.org_code =lb.org_code\n" +
                "left join mas_mo_lbrp_merge rm on rm.rp_code =h.rp_code and h.org_code =rm.org_code \n" +
                "left join mas_lb_tp lt on lt.rp_code =h.rp_code and h.org_code =lt.org_code \n" +
                "left join bs_tp tp on tp.tp_code =lt.tp_code and tp.org_code =lt.org_code \n" +
                "left join ims_org on h.org_code = ims_org.org_code\n" +
                "left join vi_created_name on h.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on h.updated_by=vi_updated_name.user_code\n" +
                "where mo.is_over <> 'y'\n" +
                "and mo.is_cancel <> 'y'");

        // Each child query binds :org_code and :rp_code and names the same two columns as
        // auto-fill columns. All four lists are therefore tied to one header's key pair.
        SubDataModel masRpNgItemModel = new SubDataModel("mas_rp_ng_item");
        masRpNgItemModel.setBaseSelectSql("select mas_rp_ng_item.*,bs_ng_item.ng_item_name \n" +
                "from mas_rp_ng_item \n" +
                " left join bs_ng_item on bs_ng_item.org_code=mas_rp_ng_item.org_code and bs_ng_item.ng_item_code = \n" +
                " mas_rp_ng_item.ng_item_code \n" +
                "where mas_rp_ng_item.org_code =:org_code and mas_rp_ng_item.rp_code=:rp_code \n");
        masRpNgItemModel.setAutoFillColumns(new String[]{"org_code", "rp_code"});
        add(masRpNgItemModel);

        SubDataModel masRpWpModel = new SubDataModel("mas_rp_wp");
        // The employee name is joined on em_code alone, while the work step and device names also
        // match on org_code.
        masRpWpModel.setBaseSelectSql("select mas_rp_wp.*,bs_wp.wp_name,bs_emp.em_name rp_em_name,bs_dev.dev_name \n" +
                "from mas_rp_wp \n" +
                "left join bs_wp on mas_rp_wp.org_code = bs_wp.org_code and bs_wp.wp_code = mas_rp_wp.wp_code\n" +
                "left join bs_emp on bs_emp.em_code = mas_rp_wp.rp_em_code \n" +
                "left join bs_dev on mas_rp_wp.org_code = bs_dev.org_code and bs_dev.dev_code = mas_rp_wp.dev_code\n" +
                "where mas_rp_wp.org_code =:org_code and mas_rp_wp.rp_code=:rp_code \n");
        masRpWpModel.setAutoFillColumns(new String[]{"org_code", "rp_code"});
        add(masRpWpModel);

        SubDataModel masRpWpDtModel = new SubDataModel("mas_rp_wp_dt");
        masRpWpDtModel.setBaseSelectSql("select mas_rp_wp_dt.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_wp.wp_name  \n" +
                "from mas_rp_wp_dt \n" +
                "left join bs_wp on mas_rp_wp_dt.org_code = bs_wp.org_code and bs_wp.wp_code = mas_rp_wp_dt.wp_code\n" +
                "left join bs_mtrl on mas_rp_wp_dt.org_code = bs_mtrl.org_code \n" +
                "and bs_mtrl.mtrl_code = mas_rp_wp_dt.mtrl_code\n" +
                "where mas_rp_wp_dt.org_code =:org_code and mas_rp_wp_dt.rp_code=:rp_code   \n");
        masRpWpDtModel.setAutoFillColumns(new String[]{"org_code", "rp_code"});
        add(masRpWpDtModel);

        SubDataModel masRpLbSpModel = new SubDataModel("mas_rp_lb_sp");
        // mas_rp_lb_sp rows are returned as stored, with no joined names.
        masRpLbSpModel.setBaseSelectSql("select * \n" +
                "from mas_rp_lb_sp \n" +
                "where mas_rp_lb_sp.org_code =:org_code and mas_rp_lb_sp.rp_code=:rp_code \n");
        masRpLbSpModel.setAutoFillColumns(new String[]{"org_code", "rp_code"});
        add(masRpLbSpModel);
    }

    /**
     * @Description 打印单据
     * @return: com.renvevex.ims.fa.core.dao.util.DataRow
     */
    @ResponseBody
    @PostMapping(value = "/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // The flag is_authority = y is carried inside params into the print service call below.
        params.setString("is_authority", "y");
        // org_code, mo_code, print_method and select_data must be present in params. The caller
        // must also hold the reprint menu right before any printing starts.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code","print_method", "select_data"}, 3L);
        authorityHelper.checkMenu("reprint");
        mesMoLbService.printMesMoLb(params);

        // The print service leaves its output in params under result. The request URI is added to
        // params, and the custom hook masGetWebPrintDataApi receives both params and that same
        // result object, which is then returned.
        DataRow result = params.getObject("result", DataRow.class);
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masGetWebPrintDataApi(params, result));
        return result;
    }

    /**
     * @Description 更新打印数据
     */
    @ResponseBody
    @PostMapping(value = "/updatePrintData")
    public DataRow updatePrintData(@RequestBody final Params params) {
        // The check call runs before the update call, on the same params. The response is read
        // back from params under result.
        mesMoLbService.disCheckPrintData(params);
        mesMoLbService.disUpPrintData(params);

        return params.getObject("result", DataRow.class);
    }
}
