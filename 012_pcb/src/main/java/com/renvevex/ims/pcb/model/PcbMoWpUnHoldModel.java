/*
 * Serves the screen for releasing PCB holds. The base query lists still-held detail rows whose
 * header has hold_type 1, and two POST endpoints act on rows picked from it. bsCheckUserWpPower
 * passes each selected row, with the current user's code, to BsService. The release endpoint first
 * marks each chosen pcb_hold_dt row as released and records who released it, when and why. It then
 * clears is_hold on every bs_mo_tpwp_pcb row that has no held detail left for its org, order and
 * work process, and logs event EVT_PCB00013 for each row it clears.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("pcb/pcbMoWpUnHold")
public class PcbMoWpUnHoldModel extends MasterDataModel {
    @Autowired
    private BsService bsService;

    /**
     * bs_wp and bs_mtrl are left joins, so a detail whose work process or product is missing still
     * appears with blank names. A missing bs_mo or bs_mo_pcb row drops the detail from the list.
     */
    public PcbMoWpUnHoldModel() {
        setModelCode("pcb_mo_wp_un_hold");
        setTableName("pcb_hold_dt");
        StringBuilder baseSql = new StringBuilder();
        baseSql.append("select a.global_id,b.hold_code,b.hold_src,b.hold_src_code,a.seq,a.org_code,ims_org.org_name,a.hold_cause,a.hold_by ,a.hold_date,a.remark ,\n");
        baseSql.append("hu.user_name hold_name,c.mo_code,c.bom_ver prod_ver,d.prod_layer,d.pcs_qty,d.set_qty,d.pnl_qty,e.wp_code,e.wp_name,\n");
        baseSql.append("f.mtrl_code prod_code,f.mtrl_name prod_name,f.mtrl_desc prod_desc,a.updated_date,a.updated_by ,vi_updated_name.updated_name,\n");
        baseSql.append("a.created_by,a.created_date,vi_created_name.created_name\n");
        baseSql.append("from pcb_hold_dt a inner join pcb_hold_hd b on a.org_code = b.org_code and a.hold_code = b.hold_code \n");
        baseSql.append("inner join bs_mo c on a.org_code = c.org_code and a.mo_code = c.mo_code\n");
        baseSql.append("inner join bs_mo_pcb d on a.org_code = d.org_code and d.mo_code = a.mo_code\n");
        baseSql.append("left join bs_wp e on a.org_code = e.org_code and a.wp_code = e.wp_code \n");
        baseSql.append("left join bs_mtrl f on a.org_code = f.org_code and f.mtrl_code = c.prod_code\n");
        baseSql.append("left join ims_user hu on hu.user_code = a.hold_by\n");
        baseSql.append("left join ims_org on ims_org.org_code = a.org_code\n");
        baseSql.append("left join vi_updated_name on vi_updated_name.user_code = a.updated_by \n");
        baseSql.append("left join vi_created_name on vi_created_name.user_code = a.created_by \n");
        baseSql.append("where a.is_hold = 'y' and b.hold_type=1 order by a.updated_date desc");
        setBaseSelectSql(baseSql.toString());
    }

    @ResponseBody
    @RequestMapping(value = "/bsCheckUserWpPower", method = RequestMethod.POST)
    public void bsCheckUserWpPower(@RequestBody Params inParam) {
        // Same per-row flow as the hold screen's check, but the list is read from aun_hold_list.
        checkHelper.checkParams(inParam, "aun_hold_list", 3L);
        DataTable moTable = inParam.getObject("aun_hold_list", DataTable.class);

        moTable.forEach(mo -> {
            checkHelper.checkParams(mo, new String[]{"org_code", "wp_code"}, 3L);
            mo.setString("user_code", Objects.requireNonNull(this.requestHelper.getUser()).getUserCode());
            DataRow moCheckInParam = BsUtils.addColumnCodePrefixA(mo, new String[]{"org_code", "wp_code", "user_code"});
            bsService.bsCheckUserWpPower(moCheckInParam);
        });
    }

    @ResponseBody
    @RequestMapping(value = "/pcbSaveMoWpUnHold", method = RequestMethod.POST)
    public void pcbSaveMoWpHold(@RequestBody Params inParam) {
        checkHelper.doMasterTransactionWrapper(() -> {
            // Both the list and one shared cause are required; that single cause text is written
            // to every released row.
            checkHelper.checkParams(inParam, new String[]{"aun_hold_list", "aun_hold_cause"}, 3L);
            String unHoldCause = inParam.getString("aun_hold_cause");
            DataTable unHoldList = inParam.getObject("aun_hold_list", DataTable.class);
            unHoldList.forEach(hold -> {
                checkHelper.checkParams(hold, new String[]{"org_code", "hold_code", "seq"}, 3L);
                // The old_ values below come from the row that checkData returns, not from the
                // client's row.
                DataRow holdData = checkHelper.checkData("pcb_hold_dt", hold, 1L);
                DataRow holdUpdateInParam = DataRowImpl.create();
                holdUpdateInParam.setObject("is_hold", "n");
                holdUpdateInParam.setObject("un_hold_by", Objects.requireNonNull(this.requestHelper.getUser()).getUserCode());
                holdUpdateInParam.setObject("un_hold_cause", unHoldCause);
                // un_hold_date is taken from getServerDateTime, once for each row, and not from
                // the request.
                holdUpdateInParam.setObject("un_hold_date", this.masterDaoHelper.getServerDateTime());
                // The old_ entries carry the row's key (org_code, hold_code, seq) and the previous
                // is_hold, un_hold_by and un_hold_cause. They sit beside the new values for those
                // columns and un_hold_date.
                holdUpdateInParam.setObject("old_org_code", holdData.getObject("org_code"));
                holdUpdateInParam.setObject("old_hold_code", holdData.getObject("hold_code"));
                holdUpdateInParam.setObject("old_seq", holdData.getObject("seq"));
                holdUpdateInParam.setObject("old_is_hold", holdData.getObject("is_hold"));
                holdUpdateInParam.setObject("old_un_hold_by", holdData.getObject("un_hold_by"));
                holdUpdateInParam.setObject("old_un_hold_cause", holdData.getObject("un_hold_cause"));
                this.masterDaoHelper.updateTable("pcb_hold_dt", holdUpdateInParam);
            });

            // 找到所有未在pcb_hold_dt表内存在的record，并更新为false
            StringBuilder moHoldSql = new StringBuilder();
            // The query scans every held bs_mo_tpwp_pcb row, not just those tied to the released
            // list. If order M at work process W had two held details and only one was released,
            // the other is still 'y', so not exists is false and M/W stays held. Once both are
            // released, M/W is returned and cleared.
            moHoldSql.append("select a.mo_tpwp_id,a.is_hold,b.org_code,b.mo_code from bs_mo_tpwp_pcb a\n");
            moHoldSql.append("inner join bs_mo_tpwp b on a.mo_tpwp_id = b.mo_tpwp_id\n");
            moHoldSql.append("where a.is_hold = 'y'\n");
            moHoldSql.append("and not exists ( select 1 from pcb_hold_dt c\n");
            moHoldSql.append("where c.is_hold = 'y' and b.org_code = c.org_code and b.mo_code = c.mo_code and b.wp_code = c.wp_code)");

            DataTable moHoldTable = masterDaoHelper.select(moHoldSql.toString());
            // An empty result means no flag is cleared and nothing is logged.
            if (moHoldTable.isNotEmpty()) {
                moHoldTable.forEach(moHold -> {
                    // The update row holds the new is_hold 'n', plus mo_tpwp_id and the previous
                    // is_hold as old_ values.
                    DataRow moTill = DataRowImpl.create();
                    moTill.setObject("is_hold", "n");
                    moTill.setObject("old_mo_tpwp_id", moHold.getObject("mo_tpwp_id"));
                    moTill.setObject("old_is_hold", moHold.getObject("is_hold"));
                    this.masterDaoHelper.updateTable("bs_mo_tpwp_pcb", moTill);

                    // One log entry is written per cleared row: event EVT_PCB00013, with the order
                    // code as document, doc_src_type 3, the current user as evt_by and the server
                    // time as evt_date.
                    BsLogDto logDto = new BsLogDto();
                    logDto.getBody().setString("org_code", moHold.getString("org_code"));
                    logDto.getBody().setString("evt_code", "EVT_PCB00013");
                    logDto.getBody().setDate("evt_date", this.masterDaoHelper.getServerDateTime());
                    logDto.getBody().setString("evt_by", Objects.requireNonNull(this.requestHelper.getUser()).getUserCode());
                    logDto.getBody().setString("doc_code", moHold.getString("mo_code"));
                    logDto.getBody().setInt("doc_src_type", 3);
                    // The same update row is attached to the log under the bs_mo_tpwp_pcb table
                    // name.
                    logDto.add("bs_mo_tpwp_pcb").addAll(moTill);
                    this.bsService.insertBsDocLog(logDto);
                });
            }
        });
    }
}
