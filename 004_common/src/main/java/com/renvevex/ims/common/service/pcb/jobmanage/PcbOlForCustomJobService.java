/*
 * For each organisation and wp_code that has PCB progress rows with pcb_wp_stat 2, flagged
 * is_pcb_ol 'y' and ol_hz 4, and belonging to orders with mo_stat 2, this job builds one
 * quality-check document and saves it with PcbQcHdService.pcbSaveQc. It gets a new document code
 * from BsService.createCode using rule QC_CL_CODE and lists the matching orders. It then loads the
 * enabled check items that have no prod_layer, numbers them from 1, and sends header, items and
 * orders together. Each pair runs in its own try, so a failure is logged and recorded in the
 * result while the next pair continues.
 */
package com.renvevex.ims.common.service.pcb.jobmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.pcb.processinspectionmanage.PcbQcHdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.Job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PcbOlForCustomJobService extends BaseService implements Job {
    @Autowired
    private BsService bsService;
    @Autowired
    private PcbQcHdService pcbQcHdService;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public DataRow execute() {
        DataRow result = DataRowImpl.create();
        // Grouping by org_code and wp_code gives one row per pair, so at most one document is
        // built for each pair in a run.
        String olSql = "with tem_mo as (\n" +
                "select p.org_code,p.mo_code,p.ble_mo_tpwp_id \n" +
                "from bs_mo mo \n" +
                "inner join bs_mo_pcb p on mo.org_code = p.org_code and mo.mo_code = p.mo_code \n" +
                "where mo.mo_stat = 2) \n" +
                "select a.org_code,d.wp_code \n" +
                "from bs_mo_prog_wp_pcb a \n" +
                "inner join bs_mo_prog_wp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.seq = b.seq \n" +
                "inner join bs_mo_tpwp_pcb c on b.mo_tpwp_id = c.mo_tpwp_id \n" +
                "inner join bs_mo_tpwp d on b.mo_tpwp_id = d.mo_tpwp_id \n" +
                "where a.pcb_wp_stat = 2 and c.is_pcb_ol = 'y' and c.ol_hz = 4 and exists (\n" +
                "select 1 from tem_mo t \n" +
                "where t.org_code = b.org_code and t.mo_code = b.mo_code and t.ble_mo_tpwp_id = b.mo_tpwp_id) \n" +
                "group by a.org_code,d.wp_code";
        DataTable olTable = masterDaoHelper.select(olSql);
        olTable.forEach(olData -> {
            try {
                //IPQC(基板工序)自动生成
                pcbOlForDateCustomJob(olData);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                checkHelper.addJobException(result, e);
            }
        });
        return result;
    }

    /** IPQC(基板工序)自动生成 */
    private void pcbOlForDateCustomJob(DataRow olData){
        //获取质检通知单号
        DataRow codeParam = new DataRowImpl();
        // Every call takes a fresh code, and the same clCode then ties the header, the items and
        // the order rows together.
        codeParam.setString("org_code", olData.getString("org_code"));
        codeParam.setString("dn_rule_code", "QC_CL_CODE");
        String clCode = bsService.createCode(codeParam);
        // Applies the same filters as the outer query, narrowed by :org_code and :wp_code, which
        // the olData row supplies when it is passed as parameters.
        String moSql = "with tem_mo as (\n" +
                "select p.org_code,p.mo_code,p.ble_mo_tpwp_id,mo.prod_code,mo.bom_ver prod_ver,\n" +
                "p.prod_layer,p.pcs_qty,p.set_qty,p.pnl_qty \n" +
                "from bs_mo mo \n" +
                "inner join bs_mo_pcb p on mo.org_code = p.org_code and mo.mo_code = p.mo_code \n" +
                "where mo.mo_stat = 2) \n" +
                "select m.*,d.wp_code \n" +
                "from bs_mo_prog_wp_pcb a\n" +
                "inner join bs_mo_prog_wp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.seq = b.seq \n" +
                "inner join bs_mo_tpwp_pcb c on b.mo_tpwp_id = c.mo_tpwp_id \n" +
                "inner join bs_mo_tpwp d on b.mo_tpwp_id = d.mo_tpwp_id \n" +
                "inner join tem_mo m on m.org_code = b.org_code and m.mo_code = b.mo_code and m.ble_mo_tpwp_id = b.mo_tpwp_id \n" +
                "where a.pcb_wp_stat = 2 and c.is_pcb_ol = 'y'  and c.ol_hz = 4 and a.org_code=:org_code and d.wp_code=:wp_code";
        DataTable moTable = masterDaoHelper.select(moSql,olData);
        // When no orders match, the method returns without saving anything.
        if (moTable.isEmpty())
        {
            return;
        }
        moTable.forEach(moData -> {
            DataRowImpl qcRow = new DataRowImpl();
            // Each order row is stamped with the document code before the whole table is passed on
            // as apcb_qc_mo.
            moData.setString("cl_code",clCode);
        });
        String prjSql = "select b.spl_prj_code,b.spl_sch_code,b.val_src_type,b.spl_std,b.unit,b.check_desc,b.is_ncn,b.is_mo_hold,b.remark \n" +
                "from pcb_wp_check a \n" +
                "inner join pcb_wp_check_prj b on a.wp_check_id=b.wp_check_id \n" +
                "where a.is_valid = 'y' and a.org_code=:org_code and a.wp_code=:wp_code\n" +
                "and b.pcb_us_ol='y' and a.prod_layer is null";
        // Only items from valid checks with pcb_us_ol 'y' and a null prod_layer are used, so
        // checks tied to a specific layer count are left out.
        DataTable prjDatas = masterDaoHelper.select(prjSql,olData);
        DataRow dataRow = new DataRowImpl();
        DataRow hdRow = new DataRowImpl();
        hdRow.setObject("org_code",olData.getObject("org_code"));
        hdRow.setString("cl_code",clCode);
        hdRow.setObject("wp_code",olData.getObject("wp_code"));
        hdRow.setObject("qc_hd_src",5);//质检单来源
        hdRow.setObject("pcb_check_type", 6);//IPQC(基板工序)
        dataRow.setObject("apcb_qc_hd",hdRow);
        DataTable prjs = new DataTable();
        // Item numbers start at 1 and rise by one per item, so three items get seq 1, 2 and 3.
        long seq = 1;
        for (DataRowImpl prj:prjDatas.getRows())
        {
            // The query rows are changed in place to carry org_code, cl_code and seq before they
            // go into prjs.
            prj.setObject("org_code", olData.getObject("org_code"));
            prj.setObject("cl_code", clCode);
            prj.setObject("seq", seq++);
            prjs.add(prj);
        }
        dataRow.setObject("apcb_qc_prj",prjs);
        dataRow.setObject("apcb_qc_mo",moTable);
        // The header goes in under apcb_qc_hd, the numbered items under apcb_qc_prj and the orders
        // under apcb_qc_mo, all in one call; prjs may be empty when no items match.
        pcbQcHdService.pcbSaveQc(dataRow);
    }

}
