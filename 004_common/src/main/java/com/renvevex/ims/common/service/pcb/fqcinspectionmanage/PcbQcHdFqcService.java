/*
 * Prepares a PCB FQC header and its check items for a work order without inserting them.
 * pcbCheckFqc validates the order in bs_mo and bs_mo_pcb. It returns an empty row when FQC is off
 * for the order, or when the lookup for the configured creation way finds no existing record.
 * Otherwise it loads the applicable check items and draws a new cl_code. It returns the header
 * under apcb_qc_hd and the numbered items under apcb_qc_prj for the caller to save.
 */
package com.renvevex.ims.common.service.pcb.fqcinspectionmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class PcbQcHdFqcService extends BaseService {

    @Autowired
    private BsService bsService;

    public DataRow pcbCheckFqc(DataRow inParams) {
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(inParams, new String[]{"aorg_code", "amo_code"}, 5L);
        // The a-prefixed inputs are copied to the column names because the checks and the named
        // SQL parameters read org_code and mo_code. wp_code, prod_code, prod_ver, prod_layer and
        // exam_qty are read from inParams under their plain names and are not checked here.
        inParams.setString("org_code", inParams.getString("aorg_code"));
        inParams.setString("mo_code", inParams.getString("amo_code"));
        checkHelper.checkDataRow(inParams, "org_code", 9L);
        // 检查工单头
        DataRow moData = this.checkHelper.checkData("bs_mo", inParams, 9L);
        // The order's mo_stat is checked against 2, and its phase's phase_type against 4.
        this.checkHelper.checkStat(moData, "mo_code", "mo_stat", 2);
        this.checkHelper.checkStat(moData, "phase_code", "phase_type", 4);

        DataRow moPcbData = this.checkHelper.checkData("bs_mo_pcb", inParams, 2049L);

        //工单未启用PCB FQC时直接返回
        if (moPcbData.getString("is_pcb_fqc").equals("n")) {
            return result;
        }

        //FQC生成方式,1:按工单,2:按产品
        if (moPcbData.getInt("fqc_create_way") == 1) {
            String moFqc = "select cl_code from pcb_qc_hd where pcb_check_type=5 and org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code";
            if(!masterDaoHelper.hasData(moFqc,inParams)){
                return result;
            }
        }else if(moPcbData.getInt("fqc_create_way") == 2){
            String prodFqc = "select cl_code from pcb_qc_hd where pcb_check_type=5 and org_code =:org_code and prod_code=:prod_code and prod_ver=:prod_ver and prod_layer=:prod_layer and wp_code =:wp_code";
            if(!masterDaoHelper.hasData(prodFqc,inParams)){
                return result;
            }
        }
        // tem_prj holds the FQC-flagged items of valid check setups for the org and wp_code. Rows
        // matching the product come first. Generic rows (prod_layer null) are added only for item
        // codes the product has none of. For example, product rows for item A plus generic rows
        // for A and B give product A and generic B.
        String prjSql = "with tem_prj as (\n" +
                "select a.org_code,a.prod_code,a.prod_ver,a.prod_layer,a.wp_code,b.spl_prj_code,b.spl_sch_code,\n" +
                "b.val_src_type,b.spl_std,b.unit,b.check_desc,b.is_ncn,b.is_mo_hold,b.remark \n" +
                "from pcb_wp_check a \n" +
                "inner join pcb_wp_check_prj b on a.wp_check_id=b.wp_check_id \n" +
                "where a.is_valid = 'y' and a.org_code=:org_code and a.wp_code=:wp_code and b.us_fqc='y'),\n" +
                "prod_prj as (\n" +
                "select c.* from tem_prj c \n" +
                "where c.prod_code=:prod_code and c.prod_ver=:prod_ver and c.prod_layer=:prod_layer) \n" +
                "select d.* from prod_prj d \n" +
                "union all select e.* from tem_prj e \n" +
                "where e.prod_layer is null and not exists (select 1 from prod_prj r where e.org_code = r.org_code and e.spl_prj_code = r.spl_prj_code)";
        DataTable pcbQcPrj = masterDaoHelper.select(prjSql,inParams);
        // No applicable items is an error. The message lists the org, order and wp_code values.
        if(pcbQcPrj.isEmpty()){
            String msg = checkHelper.getColumnNameAndValue(inParams,new String[]{"org_code","mo_code","wp_code"});
            String message = messageHelper.getAsFormat("bs.msg.0643",msg,messageHelper.get("pcb.msg.0231"));
            throw new BusinessException(message);
        }

        DataRow codeParam = new DataRowImpl();
        codeParam.setString("org_code",inParams.getString("org_code"));
        codeParam.setString("dn_rule_code","QC_CL_CODE");
        // A single cl_code from rule QC_CL_CODE links the header to every item row.
        String clCode = bsService.createCode(codeParam);

        DataRow hdRow = new DataRowImpl();
        hdRow.setObject("org_code",inParams.getObject("org_code"));
        hdRow.setObject("mo_code",inParams.getObject("mo_code"));
        hdRow.setString("cl_code",clCode);
        hdRow.setObject("prod_code",inParams.getObject("prod_code"));
        hdRow.setObject("prod_ver",inParams.getObject("prod_ver"));
        hdRow.setObject("prod_layer",inParams.getObject("prod_layer"));
        hdRow.setObject("wp_code",inParams.getObject("wp_code"));
        hdRow.setObject("exam_qty",inParams.getObject("exam_qty"));
        hdRow.setObject("qc_hd_src",1);
        hdRow.setObject("pcb_check_type",3);
        result.setObject("apcb_qc_hd",hdRow);

        DataTable prjs = new DataTable();
        long seq = 1l;
        // Query rows are reused as item rows, stamped with org, cl_code and seq 1, 2, 3 in query
        // order.
        for(DataRowImpl prj:pcbQcPrj.getRows()){
            prj.setObject("org_code",inParams.getObject("org_code"));
            prj.setObject("cl_code",clCode);
            prj.setObject("seq",seq++);
            prjs.add(prj);
        }
        result.setObject("apcb_qc_prj",prjs);
        return result;
    }
}
