/*
 * Applies a SKU adjustment for one material at one mount position of a production order. skuAdjuct
 * first records the adjustment and snapshots the order's material-location rows under the
 * adjustment code. It then takes one LPN with lpn_mp_stat 2 at the position offline, unbinds LPNs
 * bound to a feeder there, and reassigns or returns LPNs with lpn_mp_stat 1. Finally it rewrites
 * the position's SKU and hands off to the common save. All steps share the caller's params row,
 * which is normalised first, and every LPN change is logged under event EVT_MES00009.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no state of its own beyond the injected services; all working data travels in the params
 * and order rows passed to skuAdjuct and on to its private steps.
 */
public class SmtMoMtrllocAdjSkuAdjuctService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsService bsService;
    /**
     * Supplies the mesp0121 phase parameter that dealBsMnLpn reads for the order's phase.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Provides the bs_mo_mtrlloc and bs_mn_lpn lookups used by every step, and the final
     * commonSave.
     */
    @Autowired
    private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    /**
     * params must carry org_code, mo_code, adj_type, adj_code and mtrl_code, plus the position and
     * old-SKU keys checked next. bsMoDb is the order row and is read for phase_code, created_date,
     * prod_code and pl_code. The result row holds only adj_code.
     */
    public DataRow skuAdjuct(DataRow params, DataRow bsMoDb) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "adj_type", "adj_code", "mtrl_code"}, 3L);
        checkHelper.checkDataRow(params, new String[]{"dev_code_new", "sub_code_new", "pos_code_new", "sku_code_old"}, 1L);
        String adjCode = params.getString("adj_code");
        // Empty position codes become "-" before any step runs, because every later query filters
        // on these keys and dealBsMnLpn compares them with equals.
        if (params.existsAndIsEmpty("dev_code_new")) {
            params.setString("dev_code_new", "-");
        }
        if (params.existsAndIsEmpty("sub_code_new")) {
            params.setString("sub_code_new", "-");
        }
        if (params.existsAndIsEmpty("pos_code_new")) {
            params.setString("pos_code_new", "-");
        }
        // The header row is written before any location or LPN change, so all later work belongs
        // to an adjustment that already exists.
        insertMesMoMtrllocAdj(params, bsMoDb);

        // Every location row of the order is copied, not only those of this material. Each copy is
        // tagged with adj_code into bs_mo_mtrlloc_bak before updateBsMoMtrlloc changes sku_code,
        // so the backup holds the pre-adjustment values.
        DataRow mtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[]{"org_code", "mo_code"});
        DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);

        if (moMtrllocTable.isNotEmpty()) {
            for (DataRow moMtrlloc : moMtrllocTable.getRows()) {
                DataRow insertlocBakRow = DataRowImpl.create();
                insertlocBakRow.setObject("adj_code", adjCode);
                insertlocBakRow.addAll(moMtrlloc);
                masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", insertlocBakRow);
            }
        }
        // dealBsMnLpn reads the target row's SKU from sku_code_new rather than from the table, so
        // it does not depend on updateBsMoMtrlloc having run first.
        invokeLpnOffline(params);
        invokeFeederUnBind(params);
        dealBsMnLpn(params, bsMoDb);

        updateBsMoMtrlloc(params);
        smtMoMtrllocAdjCommonService.commonSave(params);
        DataRow result = DataRowImpl.create();
        result.setString("adj_code", adjCode);
        return result;
    }

    /**
     * Looks up the location row at the new position and updates only the first row returned; if
     * none is found, nothing changes. An empty sku_code_new clears sku_code to null, and the found
     * row's sku_code and mtrlloc_id are attached as old values for the update.
     */
    private void updateBsMoMtrlloc(DataRow params) {
        DataRow mtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[]{"org_code", "mo_code", "mtrl_code"});
        mtrllocParam.setString("dev_code", params.getString("dev_code_new"));
        mtrllocParam.setString("sub_code", params.getString("sub_code_new"));
        mtrllocParam.setString("pos_code", params.getString("pos_code_new"));
        DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
        if (moMtrllocTable.isEmpty()) {
            return;
        }
        DataRow updateRow = DataRowImpl.create();
        if (params.existsAndNotEmpty("sku_code_new")) {
            updateRow.setObject("sku_code", params.getObject("sku_code_new"));
        } else {
            updateRow.setObject("sku_code", null);
        }
        BsUtils.setOldColumnCodeAndValueFromRow(updateRow, moMtrllocTable.get(0), new String[]{"sku_code", "mtrlloc_id"});
        masterDaoHelper.updateTable("bs_mo_mtrlloc", updateRow);
    }

    /**
     * Each LPN with lpn_mp_stat 1 at the new position is offered to the order's location rows for
     * this material, target position first. The first row that accepts it receives the LPN; if no
     * row accepts, the LPN is marked with lpn_mp_stat 4.
     */
    private void dealBsMnLpn(DataRow params, DataRow bsMoDb) {
        String devCode = params.getString("dev_code_new");
        String subCode = params.getString("sub_code_new");
        String posCode = params.getString("pos_code_new");

        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("mo_code", params.getString("mo_code"));
        p.setObject("dev_code", devCode);
        p.setObject("sub_code", subCode);
        p.setObject("pos_code", posCode);
        p.setObject("mtrl_code", params.getObject("mtrl_code"));
        p.setObject("lpn_mp_stat", 1);
        DataTable dsLpnTable = smtMoMtrllocAdjCommonService.queryBsMnLpn(p);
        if (dsLpnTable.isEmpty()) {
            return;
        }
        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code", "mtrl_code"});
        p.setObject("dev_code", devCode);
        p.setObject("sub_code", subCode);
        p.setObject("pos_code", posCode);

        // The CASE ordering puts the row at the new position first, so the loop below always tries
        // the adjusted slot before any other slot of the same material.
        String sql = "select mtrlloc_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,mtrl_code,is_main,main_code,dosage,point_str,sku_code,pos_type from bs_mo_mtrlloc where org_code=:org_code\n" +
                " and mo_code=:mo_code and mtrl_code=:mtrl_code  \n" +
                " order by case when dev_code=:dev_code and sub_code=:sub_code and pos_code=:pos_code then 0 else 1 end ";
        DataTable dsMtrllocTable = this.masterDaoHelper.select(sql, p);

        // Only the value 2 changes behaviour in this method.
        int mesp0121 = bsPhasePrmService.getInt(params.getString("org_code"), bsMoDb.getString("phase_code"), "mesp0121", true);

        // with mesp0121 = 2, load the material / main code pairs that already have SKU consumption records
        DataTable dsOpts = null;
        if (mesp0121 == 2) {
            String optSql = "select distinct a.mtrl_code,b.main_code from bs_mn_opts a  \n" +
                    "inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mn_code=b.mn_code and a.seq=b.seq \n" +
                    "where a.org_code=:aorg_code  \n" +
                    "and a.mn_code=:amo_code  \n" +
                    " and a.sku_mn_qty>0   \n" +
                    "and a.sku_code is not null \n" +
                    "and b.created_date between :date1 and :date2";
            DataRow optParams = DataRowImpl.create();
            optParams.setObject("aorg_code", params.getString("org_code"));
            optParams.setObject("amo_code", params.getString("mo_code"));
            // Both bounds are shifted by one day: the window runs from one day before the order's
            // creation to one day after the current server time, so consumption recorded near
            // either edge is still included.
            optParams.setObject("date1", CoreUtils.beforeOfDay(bsMoDb.getDate("created_date"), 1));
            optParams.setObject("date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
            dsOpts = this.masterDaoHelper.select(optSql, optParams);
        }

        for (DataRow mnLpn : dsLpnTable.getRows()) {
            // Stays true only when no location row accepted the LPN, which sends it to
            // markRtnByMnInc.
            boolean dsMtrllocEnd = true;
            for (DataRow mtrllocRow : dsMtrllocTable.getRows()) {
                String flg = "n";
                String atoSkuCode1 = mtrllocRow.getString("sku_code");
                // At the target position the row's stored SKU is replaced by sku_code_new, or by
                // null when that is empty, and flg "y" keeps the LPN in place instead of moving
                // it.
                boolean flag = devCode.equals(mtrllocRow.getString("dev_code")) &&
                        subCode.equals(mtrllocRow.getString("sub_code")) &&
                        posCode.equals(mtrllocRow.getString("pos_code"));
                if (flag) {
                    flg = "y";
                    atoSkuCode1 = params.existsAndNotEmpty("sku_code_new") ? params.getString("sku_code_new") : null;
                }

                boolean notCrtSkuFlag = false;
                // dsOpts is loaded under this same condition, so it is never null here. When no
                // consumption pair matches this row's material and main code and the target SKU is
                // blank, the LPN is taken by this row without the SKU comparison.
                if (mesp0121 == 2) {
                    Optional<DataRowImpl> opt = dsOpts.stream().filter(e -> {
                        return e.getString("mtrl_code").equals(mtrllocRow.getString("mtrl_code")) && e.getString("main_code").equals(mtrllocRow.getString("main_code"));
                    }).findAny();
                    if (!opt.isPresent() && StringUtils.isBlank(atoSkuCode1)) {
                        notCrtSkuFlag = true;
                    }
                }

                if (notCrtSkuFlag) {
                    if ("y".equals(flg)) {
                        updateBsMnLpnOfFlgY(params, mnLpn);
                    } else {
                        updateBsMnLpnOfFlgN(params, mnLpn, mtrllocRow);
                    }
                    dsMtrllocEnd = false;
                    break;
                }

                // A non-empty result from bsGetDiffSkuValue rejects this row and moves on; an
                // empty result accepts it. Example: the LPN's sku_code_1 is "A" and sku_code_new
                // is "B". If the call returns rows, the next slot, say one holding "A", is tried,
                // and if accepted the LPN is moved there through updateBsMnLpnOfFlgN.
                DataRow inParams = DataRowImpl.create();
                inParams.setObject("aorg_code", params.getObject("org_code"));
                inParams.setObject("amtrl_code", params.getObject("mtrl_code"));
                inParams.setObject("ato_sku_code", atoSkuCode1);
                inParams.setObject("afm_sku_code", mnLpn.getObject("sku_code_1"));
                DataTable dsSku = this.bsService.bsGetDiffSkuValue(inParams);
                if (dsSku.isNotEmpty()) {
                    continue;
                }

                if ("y".equals(flg)) {
                    updateBsMnLpnOfFlgY(params, mnLpn);
                } else {
                    updateBsMnLpnOfFlgN(params, mnLpn, mtrllocRow);
                }
                dsMtrllocEnd = false;
                break;
            }

            // Reached with true only after every location row was rejected, including the case of
            // an empty location table.
            if (dsMtrllocEnd) {
                markRtnByMnInc(params, mnLpn);
            }

        }

    }

    /**
     * Moves the LPN onto another location row by copying that row's main code, position, position
     * type, dosage, is_main and SKU.
     */
    private void updateBsMnLpnOfFlgN(DataRow params, DataRow mnLpn, DataRow mtrllocRow) {
        DataRow updateMnLpnRow = DataRowImpl.create();
        updateMnLpnRow.setObject("main_code", mtrllocRow.getObject("main_code"));
        updateMnLpnRow.setObject("dev_code", mtrllocRow.getObject("dev_code"));
        updateMnLpnRow.setObject("sub_code", mtrllocRow.getObject("sub_code"));
        updateMnLpnRow.setObject("pos_code", mtrllocRow.getObject("pos_code"));
        updateMnLpnRow.setObject("pos_type", mtrllocRow.getObject("pos_type"));
        updateMnLpnRow.setObject("dosage", mtrllocRow.getObject("dosage"));
        updateMnLpnRow.setObject("is_main", mtrllocRow.getObject("is_main"));
        updateMnLpnRow.setObject("sku_code", mtrllocRow.getObject("sku_code"));
        // For example, a row SKU of "A" and an LPN sku_code_1 of "A" give "y"; an empty row SKU
        // always gives "n".
        if (mtrllocRow.existsAndNotEmpty("sku_code") && mtrllocRow.getString("sku_code").equals(mnLpn.getString("sku_code_1"))) {
            updateMnLpnRow.setObject("is_cmp_sku", "y");
        } else {
            updateMnLpnRow.setObject("is_cmp_sku", "n");
        }
        // mn_inc and the current values of every changed column are taken from the LPN row as old
        // values. The log detail below copies this whole row, so it records both new and old
        // values.
        BsUtils.setOldColumnCodeAndValueFromRow(updateMnLpnRow, mnLpn, new String[]{"mn_inc", "main_code", "dev_code", "sub_code"
                , "pos_code", "pos_type", "dosage", "is_main", "sku_code", "is_cmp_sku"});
        this.masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpnRow);
        BsLogDto bsLogDto = new BsLogDto();
        DataRow logBody = bsLogDto.getBody();
        logBody.setObject("org_code", params.getString("org_code"));
        logBody.setObject("evt_code", "EVT_MES00009");
        logBody.setObject("mtrl_code", mnLpn.getObject("mtrl_code"));
        logBody.setObject("lpn_id", mnLpn.getObject("lpn_id"));
        logBody.setObject("lpn", mnLpn.getObject("lpn"));
        logBody.setObject("mo_code", params.getString("mo_code"));
        DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
        otherBsLogRow.addAll(updateMnLpnRow);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Keeps the LPN at its position and changes only sku_code and is_cmp_sku. is_cmp_sku is "y"
     * only when sku_code_new is non-empty and equals the LPN's sku_code_1.
     */
    private void updateBsMnLpnOfFlgY(DataRow params, DataRow mnLpn) {
        DataRow updateMnLpnRow = DataRowImpl.create();
        String skuCodeNew = params.existsAndNotEmpty("sku_code_new") ? params.getString("sku_code_new") : null;
        updateMnLpnRow.setObject("sku_code", skuCodeNew);
        if (params.existsAndNotEmpty("sku_code_new") && params.getString("sku_code_new").equals(mnLpn.getString("sku_code_1"))) {
            updateMnLpnRow.setObject("is_cmp_sku", "y");
        } else {
            updateMnLpnRow.setObject("is_cmp_sku", "n");
        }
        BsUtils.setOldColumnCodeAndValueFromRow(updateMnLpnRow, mnLpn, new String[]{"mn_inc", "sku_code", "is_cmp_sku"});
        this.masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpnRow);
        BsLogDto bsLogDto = new BsLogDto();
        DataRow logBody = bsLogDto.getBody();
        logBody.setObject("org_code", params.getString("org_code"));
        logBody.setObject("evt_code", "EVT_MES00009");
        logBody.setObject("mtrl_code", mnLpn.getObject("mtrl_code"));
        logBody.setObject("lpn_id", mnLpn.getObject("lpn_id"));
        logBody.setObject("lpn", mnLpn.getObject("lpn"));
        logBody.setObject("mo_code", params.getString("mo_code"));
        DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
        otherBsLogRow.addAll(updateMnLpnRow);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Sets lpn_mp_stat to 4 for an LPN that no location row accepted. Unlike the two
     * reassignments, its log detail carries only the new and old lpn_mp_stat.
     */
    private void markRtnByMnInc(DataRow params, DataRow mnLpn) {
        DataRow updateMnLpnRow = DataRowImpl.create();
        updateMnLpnRow.setObject("lpn_mp_stat", 4);
        BsUtils.setOldColumnCodeAndValueFromRow(updateMnLpnRow, mnLpn, new String[]{"mn_inc", "lpn_mp_stat"});
        this.masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpnRow);
        BsLogDto bsLogDto = new BsLogDto();
        DataRow logBody = bsLogDto.getBody();
        logBody.setObject("org_code", params.getString("org_code"));
        logBody.setObject("evt_code", "EVT_MES00009");
        logBody.setObject("mtrl_code", mnLpn.getObject("mtrl_code"));
        logBody.setObject("lpn_id", mnLpn.getObject("lpn_id"));
        logBody.setObject("lpn", mnLpn.getObject("lpn"));
        logBody.setObject("mo_code", params.getString("mo_code"));
        DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
        BsUtils.setColumnCodeAndValueFromRow(otherBsLogRow, updateMnLpnRow, new String[]{"lpn_mp_stat", "old_lpn_mp_stat"});
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Each bs_mn_lpn row at the new position with bind_feeder "y" is passed whole as dr_mn_lpn,
     * with the organisation under aorg_code, to smtFeederUnBindByMnInc. Nothing happens when no
     * such row exists.
     */
    private void invokeFeederUnBind(DataRow params) {
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code", "mtrl_code"});
        p.setString("dev_code", params.getString("dev_code_new"));
        p.setString("sub_code", params.getString("sub_code_new"));
        p.setString("pos_code", params.getString("pos_code_new"));
        p.setObject("bind_feeder", "y");
        DataTable dataTable = smtMoMtrllocAdjCommonService.queryBsMnLpn(p);
        if (dataTable.isEmpty()) {
            return;
        }
        dataTable.forEach(row -> {
            DataRow lpnRow = new DataRowImpl();
            lpnRow.setString("aorg_code", params.getString("org_code"));
            lpnRow.setObject("dr_mn_lpn", row);
            lpnRow.setObject("evt_code", "EVT_MES00009");
            smtEquipCommonService.smtFeederUnBindByMnInc(lpnRow);
        });
    }

    /**
     * Among the LPNs at the new position with lpn_mp_stat 2, only one is taken offline. The same
     * lpnOffineDataRow is passed to checkLpnOffline and then to saveLpnOffline, so the check
     * always runs before the save.
     */
    private void invokeLpnOffline(DataRow params) {
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code", "mtrl_code"});
        p.setString("dev_code", params.getString("dev_code_new"));
        p.setString("sub_code", params.getString("sub_code_new"));
        p.setString("pos_code", params.getString("pos_code_new"));
        p.setObject("lpn_mp_stat", 2);
        DataTable dataTable = smtMoMtrllocAdjCommonService.queryBsMnLpn(p);
        if (dataTable.isEmpty()) {
            return;
        }
        List<DataRowImpl> samePosRackLpnList = dataTable.getRows();
        // rows without a load date first, then the most recently loaded
        samePosRackLpnList.sort((e1, e2) -> {
            if (e1.notExistsOrIsEmpty("ld_date")) {
                return -1;
            }
            if (e2.notExistsOrIsEmpty("ld_date")) {
                return 1;
            }
            return e2.getDate("ld_date").compareTo(e1.getDate("ld_date"));
        });
        // Only the first row after sorting is taken offline; any others with lpn_mp_stat 2 at this
        // position are left unchanged.
        DataRow samePosRackLpn = samePosRackLpnList.get(0);
        DataRow lpnRow = new DataRowImpl();
        lpnRow.setObject("aorg_code", samePosRackLpn.getObject("org_code"));
        lpnRow.setObject("alpn_id", samePosRackLpn.getObject("lpn_id"));
        lpnRow.setObject("evt_code", "EVT_MES00009");
        DataRow lpnOffineDataRow = DataRowImpl.create();
        mesLpnOfflineService.checkLpnOffline(lpnRow, lpnOffineDataRow);
        mesLpnOfflineService.saveLpnOffline(lpnRow, lpnOffineDataRow);
    }

    /**
     * Writes the mes_mo_mtrlloc_adj header from params and the order row. sku_code_new and
     * adj_cause are written only when non-empty, while empty position codes already arrive as "-".
     */
    private void insertMesMoMtrllocAdj(DataRow params, DataRow bsMoDb) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String adjCode = params.getString("adj_code");
        DataRow insertAdjRow = DataRowImpl.create();
        insertAdjRow.setObject("org_code", orgCode);
        insertAdjRow.setObject("adj_code", adjCode);
        insertAdjRow.setObject("mo_code", moCode);
        insertAdjRow.setObject("adj_type", params.getObject("adj_type"));
        insertAdjRow.setObject("prod_code", bsMoDb.getObject("prod_code"));
        insertAdjRow.setObject("pl_code", bsMoDb.getObject("pl_code"));
        insertAdjRow.setObject("dev_code_new", params.getObject("dev_code_new"));
        insertAdjRow.setObject("sub_code_new", params.getObject("sub_code_new"));
        insertAdjRow.setObject("pos_code_new", params.getObject("pos_code_new"));
        insertAdjRow.setObject("mtrl_code", params.getObject("mtrl_code"));
        insertAdjRow.setObject("sku_code_old", params.getObject("sku_code_old"));
        if (params.existsAndNotEmpty("sku_code_new")) {
            insertAdjRow.setObject("sku_code_new", params.getObject("sku_code_new"));
        }
        if (params.existsAndNotEmpty("adj_cause")) {
            insertAdjRow.setObject("adj_cause", params.getObject("adj_cause"));
        }
        // The current user is the default auditor. A non-empty audit_user overrides it and skips
        // the check; without it, the current user must pass checkUrl for "confirm" in this
        // organisation before the row is inserted.
        String auditUser = this.requestHelper.getUser().getUserCode();
        if (params.existsAndNotEmpty("audit_user")) {
            auditUser = params.getString("audit_user");
        } else {
            this.authorityHelper.checkUrl("confirm", orgCode);
        }
        insertAdjRow.setObject("audit_user", auditUser);
        this.masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", insertAdjRow);
    }


}
