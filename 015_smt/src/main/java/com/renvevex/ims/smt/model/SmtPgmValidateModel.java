/*
 * Serves the POST endpoints behind the program validation screen for manufacturing orders. The
 * base select lists orders from bs_mo together with their phase, product, SMT, schedule, line,
 * customer and audit names, and flags whether a matching program header exists. Most endpoints
 * check their required params and then hand the work to SmtPgmValidateService. The two lookup
 * endpoints resolve a device's dmd_code from bs_dev and return the distinct sub or position codes
 * as label/value option rows.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.common.service.smt.pgmmanage.SmtPgmValidateService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("smt/smtPgmValidate")
public class SmtPgmValidateModel extends MasterDataModel {
    /**
     * All validation, save and cancel logic is delegated to this service; the model only checks
     * params and authority and shapes lookup results.
     */
    @Autowired
    private SmtPgmValidateService smtPgmValidateService ;

    public SmtPgmValidateModel() {
        this.setModelCode("smt_pgm_validate");

        this.setTableName("bs_mo");
        // Because bs_mo_smt, bs_mo_sched and bs_pl are inner joins, an order lacking any of those
        // rows is not listed, and an order with several schedule rows appears once per row.
        // exists_pgm is 'y' when a mes_pgm_hd row matches the order's org, product, scheduled line
        // and bom side. Only orders with mo_stat 1 or 5, a phase of type 2, include_pos 1, and
        // neither over nor cancelled are listed.
        this.setBaseSelectSql("select a.global_id, a.mo_code ,a.wplan_code ,a.mo_stat ,a.prod_code , a.mo_mp_stat ,a.p_qty ,a.phase_code ,a.cust_code ,g.cust_name ,a.is_prochk , \n"
                + " a.prochk_by ,a.prochk_date ,a.org_code ,ims_org.org_name ,a.remark, \n"
                + " a.pt_code ,h.pt_name , \n"
                + " c.mtrl_name prod_name,c.mtrl_desc prod_desc, \n"
                + " d.joined_board , \n"
                + " e.pbdate ,e.pedate ,e.pl_code , \n"
                + " f.pl_name , \n"
                + " case when exists "
                + " ( select * from mes_pgm_hd x where a.org_code =x.org_code and a.prod_code =x.prod_code and e.pl_code =x.pl_code and d.bom_side =x.bom_side ) \n"
                + " then 'y' else 'n' end exists_pgm ,\n"
                + " a.created_by , vi_created_name.created_name ,a.created_date ,\n"
                + " a.updated_by ,vi_updated_name.updated_name, a.updated_date \n"
                + " from \n"
                + " bs_mo a \n"
                + " inner join bs_phase b on a.org_code =b.org_code and a.phase_code =b.phase_code \n"
                + " left join bs_mtrl c on a.org_code =c.org_code and a.prod_code =c.mtrl_code \n"
                + " inner join bs_mo_smt d on a.org_code =d.org_code  and a.mo_code =d.mo_code \n"
                + " inner join bs_mo_sched e on a.org_code =e.org_code and a.mo_code =e.mo_code \n"
                + " inner join bs_pl f on e.org_code =f.org_code and e.pl_code =f.pl_code \n"
                + " left join bs_cust g on a.cust_code =g.cust_code \n"
                + " left join bs_pt h on a.org_code =h.org_code and a.pt_code =h.pt_code \n"
                + " left join ims_org on a.org_code = ims_org.org_code \n"
                + " left join vi_updated_name on a.updated_by=vi_updated_name.user_code \n"
                + " left join vi_created_name on a.created_by=vi_created_name.user_code \n"
                + " where \n"
                + " a.mo_stat in (1,5) \n"
                + " and b.phase_type =2 \n"
                + " and a.include_pos =1 \n"
                + " and a.is_over ='n' \n"
                + " and a.is_cancel ='n' ");
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/getBaseData", method = RequestMethod.POST)
    public DataRow getBaseData(@RequestBody final Params params) {
        DataRow row = smtPgmValidateService.getBaseData(params);
        return row;
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/getComponentStat", method = RequestMethod.POST)
    public DataRow getComUsability(@RequestBody final Params params) {
        // Both org_code and opt_type are required before dispatching.
        checkHelper.checkParams(params, new String[] { "org_code", "opt_type" }, 5);
        String optType = params.getString("opt_type");

        DataRow returnRow = null;
        // opt_type picks the service query. Any value other than the two known ones raises a
        // BusinessException carrying the formatted invalid-operator-type message.
        if (StringUtils.equals(optType, "is_enable_bom_ver")) {
            returnRow = smtPgmValidateService.isBomVerEnable(params);
        } else if (StringUtils.equals(optType, "is_show_repl_btn")) {
            returnRow = smtPgmValidateService.isShowReplValidateBtn(params);
        } else {
            String errMsg = messageHelper.getAsFormat("common.invalid.operator.type", optType);
            throw new BusinessException(errMsg);
        }

        return returnRow;
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/validate", method = RequestMethod.POST)
    public DataRow validate(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[] { "org_code" }, 5);
        // The endpoint bypasses the annotation check, so authority is checked here explicitly as
        // "select" rights for the requested org.
        authorityHelper.checkUrl("select", params.getString("org_code"));
        DataRow result = smtPgmValidateService.validate(params);
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/save", method = RequestMethod.POST)
    public DataRow save(@RequestBody final Params params) {
        // The three service calls run in sequence on the same params. The caller receives the
        // after-save tip row, not the saved data.
        smtPgmValidateService.checkBeforeSave(params);
        smtPgmValidateService.save(params);
        DataRow tipMsgRow = smtPgmValidateService.afterSaveTip(params);

        return tipMsgRow;
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/checkBeforeCancel", method = RequestMethod.POST)
    public DataRow checkBeforeCancel(@RequestBody final Params params) {
        // No param or authority check happens here; the service's row is returned as is.
        DataRow returnRow = smtPgmValidateService.checkBeforeCancel(params);
        return returnRow;
    }

    @ResponseBody
    @RequestMapping(value = "/cancelValidate", method = RequestMethod.POST)
    public DataRow cancelValidate(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[] { "org_code" }, 5);
        // Cancelling requires "modify" rights for the org, a stricter check than the "select"
        // check used by validate.
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        DataRow r = smtPgmValidateService.cancelValidate(params);
        return r;
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/getSubCodeByDev", method = RequestMethod.POST)
    public DataTable getSubCodeByDev(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[] { "org_code", "dev_code" }, 5);
        DataTable resultTable = new DataTable();
        String orgCode = params.getString("org_code");
        String devCode = params.getString("dev_code");

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("dev_code", devCode);

        // The device row found by org_code and dev_code supplies the dmd_code that keys the
        // position table.
        DataRow bsDevRow = checkHelper.checkData("bs_dev", p, 13L);
        String dmdCode = bsDevRow.getString("dmd_code");
        p.setObject("dmd_code", dmdCode);

        String sql = "select distinct sub_code \n"
                + "from bs_dev_md_pos \n"
                + "where org_code=:org_code \n"
                + "and dmd_code=:dmd_code ";

        // Distinct sub codes come from bs_dev_md_pos for that org and dmd_code.
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        // Each code becomes an option row with identical label and value and selected 'n'. No
        // matching rows gives an empty table.
        tmpTable.forEach(x -> {
            DataRow tmp = DataRowImpl.create();
            tmp.setObject("label", x.getObject("sub_code"));
            tmp.setObject("value", x.getObject("sub_code"));
            tmp.setObject("selected", "n");
            resultTable.add((DataRowImpl) tmp);
        });

        return resultTable;
    }

    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/getPosCodeBySubCode", method = RequestMethod.POST)
    public DataTable getPosCodeBySubCode(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[] { "org_code", "dev_code", "sub_code" }, 5);
        DataTable resultTable = new DataTable();
        String orgCode = params.getString("org_code");
        String devCode = params.getString("dev_code");
        String subCode = params.getString("sub_code");

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("dev_code", devCode);

        // The bs_dev lookup runs while p holds only org_code and dev_code. sub_code is added
        // afterwards, solely for the position query.
        DataRow bsDevRow = checkHelper.checkData("bs_dev", p, 13L);
        String dmdCode = bsDevRow.getString("dmd_code");
        p.setObject("dmd_code", dmdCode);
        p.setObject("sub_code", subCode);

        String sql = "select distinct pos_code \n"
                + "from bs_dev_md_pos \n"
                + "where org_code=:org_code \n"
                + "and dmd_code=:dmd_code \n"
                + "and sub_code=:sub_code ";

        DataTable tmpTable = masterDaoHelper.select(sql, p);
        // Distinct position codes are shaped into the same option-row layout that getSubCodeByDev
        // uses.
        tmpTable.forEach(x -> {
            DataRow tmp = DataRowImpl.create();
            tmp.setObject("label", x.getObject("pos_code"));
            tmp.setObject("value", x.getObject("pos_code"));
            tmp.setObject("selected", "n");
            resultTable.add((DataRowImpl) tmp);
        });

        return resultTable;
    }
}
