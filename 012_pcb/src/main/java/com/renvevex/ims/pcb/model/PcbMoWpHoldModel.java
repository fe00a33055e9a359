/*
 * Serves the screen for putting PCB work processes on hold. The constructor fixes a query that
 * lists the latest progress record for each process step of the qualifying orders. Two POST
 * endpoints act on rows picked from that list. bsCheckUserWpPower tags each selected row with the
 * current user's code and hands it to BsService.bsCheckUserWpPower, one call per row.
 * pcbSaveMoWpHold passes the request to PcbMoWpHoldService, checking before saving.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.pcb.prodqualitymanage.PcbMoWpHoldService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("pcb/pcbMoWpHold")
public class PcbMoWpHoldModel extends MasterDataModel {
    @Autowired
    private BsService bsService;

    @Autowired
    private PcbMoWpHoldService pcbMoWpHoldService;

    /**
     * Model code, table name and base SQL are set once per instance. The tem_mo CTE keeps orders
     * with mo_stat 1 or 2, is_cancel and is_outs both 'n', and a phase whose phase_type is 4,
     * joined to their bs_mo_pcb layer and quantity columns.
     */
    public PcbMoWpHoldModel() {
        setModelCode("pcb_mo_wp_hold");
        setTableName("bs_mo_prog_wp");
        StringBuilder baseSql = new StringBuilder();
        baseSql.append("with tem_mo as (\n");
        baseSql.append("select a.org_code,a.mo_code,a.prod_code,a.bom_ver,b.prod_layer,b.pcs_qty,b.set_qty,b.pnl_qty from bs_mo a inner join bs_mo_pcb b on a.org_code=b.org_code and a.mo_code=b.mo_code\n");
        baseSql.append("where a.mo_stat in (1,2) and a.is_cancel = 'n' and a.is_outs = 'n'\n");
        baseSql.append("and exists (select 1 from bs_phase p where p.org_code = a.org_code and p.phase_code = a.phase_code and p.phase_type = 4)\n");
        baseSql.append(")\n");
        baseSql.append("select w.*,tm.prod_code,tm.bom_ver,tm.prod_layer,tm.pcs_qty,tm.set_qty,tm.pnl_qty,e.wp_code,e.wp_name,g.mtrl_name prod_name,g.mtrl_desc prod_desc,vi_updated_name.updated_name,ims_org.org_name from (\n");
        baseSql.append("select pw.* from (\n");
        // row_number() numbers each mo_tpwp_id's progress rows from the highest seq down, so rw =
        // 1 keeps only the latest one; seqs 1, 2, 3 give rw 3, 2, 1 and only seq 3 survives, then
        // is dropped if its wp_stat is outside 1 to 3.
        baseSql.append("select row_number() over(partition by w.mo_tpwp_id order by w.seq desc) rw,w.org_code,w.mo_tpwp_id,w.mo_code,w.wp_stat,w.seq,w.updated_date,w.global_id,w.updated_by from bs_mo_prog_wp w\n");
        baseSql.append("where exists (select 1 from tem_mo mo where mo.org_code = w.org_code and mo.mo_code = w.mo_code)\n");
        baseSql.append(") pw where pw.rw = 1 and pw.wp_stat in (1,2,3)\n");
        baseSql.append(") w\n");
        baseSql.append("inner join bs_mo_tpwp c on w.mo_tpwp_id = c.mo_tpwp_id \n");
        baseSql.append("inner join bs_mo_prog_wp_pcb bp on bp.org_code = w.org_code and bp.mo_code = w.mo_code and bp.seq = w.seq\n");
        // tem_mo is joined again here to add product code, BOM version and PCB quantities to each
        // row; the earlier exists clause only filtered.
        baseSql.append("inner join tem_mo tm on c.org_code = w.org_code and tm.org_code = w.org_code and c.mo_code = tm.mo_code\n");
        baseSql.append("inner join bs_wp e on c.org_code = e.org_code and c.wp_code = e.wp_code \n");
        baseSql.append("left join bs_mtrl g on c.org_code = g.org_code and g.mtrl_code = tm.prod_code \n");
        baseSql.append("left join vi_updated_name on vi_updated_name.user_code = w.updated_by \n");
        baseSql.append("left join ims_org on ims_org.org_code = w.org_code\n");
        // Rows are kept only when the PCB progress status is 0 to 3 and the process step has
        // wp_work_type 1, newest update first.
        baseSql.append("where bp.pcb_wp_stat in (0,1,2,3) and c.wp_work_type = 1 order by w.updated_date desc\n");
        setBaseSelectSql(baseSql.toString());
    }

    @ResponseBody
    @RequestMapping(value = "/bsCheckUserWpPower", method = RequestMethod.POST)
    public void bsCheckUserWpPower(@RequestBody Params inParam) {
        // amo_list is checked before it is read; a table with no rows makes the loop do nothing.
        checkHelper.checkParams(inParam, "amo_list", 3L);
        DataTable moTable = inParam.getObject("amo_list", DataTable.class);

        moTable.forEach(mo -> {
            checkHelper.checkParams(mo, new String[]{"org_code", "wp_code"}, 3L);
            // The user code is written into the caller's row itself, and requireNonNull throws
            // NullPointerException when the request has no user.
            mo.setString("user_code", Objects.requireNonNull(this.requestHelper.getUser()).getUserCode());
            // Only org_code, wp_code and user_code go on to the service, in the shape
            // addColumnCodePrefixA builds.
            DataRow moCheckInParam = BsUtils.addColumnCodePrefixA(mo, new String[]{"org_code", "wp_code", "user_code"});
            bsService.bsCheckUserWpPower(moCheckInParam);
        });
    }

    @ResponseBody
    @RequestMapping(value = "/pcbSaveMoWpHold", method = RequestMethod.POST)
    public void pcbSaveMoWpHold(@RequestBody Params inParam) {
        // The check runs first, so the save is reached only if pcbCheckMoWpHold returns without
        // throwing.
        pcbMoWpHoldService.pcbCheckMoWpHold(inParam);
        pcbMoWpHoldService.pcbSaveMoWpHold(inParam);
    }
}
