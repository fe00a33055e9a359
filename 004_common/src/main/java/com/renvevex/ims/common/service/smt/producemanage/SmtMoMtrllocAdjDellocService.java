/*
 * Removes one material station position (device, sub, position) from a production order's SMT
 * loading plan and brings the data tied to it into line. A caller first uses
 * queryMoMtrllocOfDelloc to see whether the position is the only one for its main material and to
 * get a recommended quantity. It then calls checkDelLoc to validate and build the confirmation
 * prompt, and finally delLoc to commit. delLoc records the adjustment, copies the order's loading
 * plan to a backup table and runs excuteSingleDelLoc, which takes the loaded carrier offline,
 * unbinds feeders, moves or returns affected bs_mn_lpn rows, deletes the position rows and, for a
 * sole position, spreads the adjusted quantity over bs_mn_mtrl and bs_mn_opts. The params row is
 * shared state across these steps: is_only_pos, main_code and mesp0121 are written into it and
 * read later, while extParam carries the queried material and the updated quantity lists to the
 * refresh step.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Mo上料调整-删料
 */
public class SmtMoMtrllocAdjDellocService extends BaseService {
    /**
     * Turns the numeric adj_type into its display name, both for the confirmation prompt and for
     * the pre-request remark.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Used for SKU difference lookups and for writing the bs_mn_lpn change logs.
     */
    @Autowired
    private BsService bsService;

    /**
     * Reads per-phase parameters; this class uses mesp0009 in checkDelLoc and mesp0121 when
     * reassigning carriers to other positions.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Supplies nearly every query used here, plus commonSave, the confirmation handling and the
     * refresh queue call.
     */
    @Autowired
    private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;

    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;

    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    @Autowired
    protected FormatHelper formatHelper;

    /**
     * Taking a carrier offline needs two calls on this service, checkLpnOffline then
     * saveLpnOffline, which share one result row.
     */
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    /**
     * Receives the pre-request removal for mounting and scan-area positions after the position is
     * deleted.
     */
    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;

    /**
     * 删料
     * @param params
     * @param bsMoDb
     * @return
     */
    public DataRow delLoc(DataRow params,DataRow bsMoDb){
        // 1. 检验入参
        String[] verifyColName = {"org_code","mo_code","adj_type","adj_code","dev_code_old", "sub_code_old", "pos_code_old", "is_only_pos"};
        // Unlike checkDelLoc, adj_code is required here and smt_tj_qty is not in the list;
        // smt_tj_qty and main_code are still read from params by later steps without being checked
        // here.
        checkHelper.checkDataRow(params,verifyColName,3L);

        String adjCode = params.getString("adj_code");

        // 2. 保存mes_mo_mtrlloc_adj
        insertMesMoMtrllocAdj(params,bsMoDb);

        // 3. 保存bs_mo_mtrlloc_bak
        DataRow mtrllocParam = DataRowImpl.create();
        // The backup covers every bs_mo_mtrlloc row of the order, not only the position being
        // removed, and is taken before excuteSingleDelLoc deletes anything, so bs_mo_mtrlloc_bak
        // holds the plan as it stood before this adj_code.
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[] {"org_code", "mo_code"});
        DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);

        if (moMtrllocTable.isNotEmpty()) {
            for (DataRow moMtrlloc : moMtrllocTable.getRows()) {
                DataRow insertlocBakRow = DataRowImpl.create();
                // Each backup row is the live row plus adj_code, so all rows saved by one
                // adjustment can be found together.
                insertlocBakRow.setObject("adj_code", adjCode);
                insertlocBakRow.addAll(moMtrlloc);
                masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", insertlocBakRow);
            }
        }

        // 4. 删料
        excuteSingleDelLoc(params,bsMoDb);

        // Runs after the deletion and quantity updates, when params already carries the final
        // is_only_pos and, if bs_mn_mtrl was rewritten, mn_mtrl_change y.
        smtMoMtrllocAdjCommonService.commonSave(params);

        // Only the adjustment code goes back to the caller.
        DataRow result = DataRowImpl.create();
        result.setString("adj_code",adjCode);
        return result;
    }

    /**
     * Reads every row at the old dev/sub/pos and needs at least one, because the first row
     * supplies main_code and pos_type. Step order matters: quantity updates fill extParam before
     * the refresh reads it. pos_type is read later from the row list captured here, before the
     * position rows are deleted.
     */
    @MasterTransactional
    public void excuteSingleDelLoc(DataRow params,DataRow bsMoDb){
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        DataRow mtrllocParam = DataRowImpl.create();
        mtrllocParam.setString("org_code", orgCode);
        mtrllocParam.setString("mo_code", moCode);
        mtrllocParam.setString("dev_code", params.getString("dev_code_old"));
        mtrllocParam.setString("sub_code", params.getString("sub_code_old"));
        mtrllocParam.setString("pos_code", params.getString("pos_code_old"));
        // All rows at this position, main and substitute materials alike, are fetched; the first
        // row's main_code selects the bs_mtrl record checked next.
        DataTable bsMoMtrllocSingleMainTable = smtMoMtrllocAdjCommonService.queryMoMtrllocByMoDevSubPos(mtrllocParam);

        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        mtrlParam.setString("mtrl_code", bsMoMtrllocSingleMainTable.get(0).getString("main_code"));
        // Fails through checkHelper when the main material is not defined in bs_mtrl.
        DataRow bsMtrlMainDb = checkHelper.checkData("bs_mtrl", mtrlParam, 3L);

        // extParam passes data between steps: the main bs_mtrl row goes in, and
        // updateBsMnMtrlAndOptsOfDelLoc adds main_update_mn_mtrl_list and sub_mo_up_mn_mtrl_map,
        // which invokeBsRefreshQueue reads.
        DataRow extParam = DataRowImpl.create();
        extParam.setObject("bs_mtrl_main_db",bsMtrlMainDb);
        extParam.setObject("bs_mo_mtrlloc_single_main_table",bsMoMtrllocSingleMainTable);

        // A caller-supplied is_only_pos is kept; otherwise it is worked out here, because the
        // quantity update and the refresh queue act only when it is y.
        if (params.notExistsOrIsEmpty("is_only_pos")) {
            // 5. 查询待删料料站位物料的同种物料其他料站信息
            String devCode = params.getString("dev_code_old");
            String subCode = params.getString("sub_code_old");
            String posCode = params.getString("pos_code_old");

            DataRow p = DataRowImpl.create();
            // Matches on main_code from params with is_main y, so only main-material rows of the
            // same main material count as other positions.
            BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] {"org_code", "mo_code","main_code"});
            p.setObject("is_main","y");
            DataTable sameMainPosTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(p);

            List<DataRowImpl> sameMainOtherPosList = new ArrayList<>(16);
            if (sameMainPosTable.isNotEmpty()) {
                // A row is kept when any of dev, sub or pos differs, so only the exact position
                // being deleted drops out; for example, the same dev and sub with pos 12 instead
                // of 11 is kept.
                sameMainOtherPosList = sameMainPosTable.stream().filter(el ->
                        (!devCode.equals(el.getString("dev_code"))
                                || !subCode.equals(el.getString("sub_code"))
                                || !posCode.equals(el.getString("pos_code")))).collect(Collectors.toList());
            }

            // When no other position remains the value is y, and the main material quantity will
            // be rewritten to smt_tj_qty; with n no quantities change.
            if(CollectionUtils.isEmpty(sameMainOtherPosList)){
                params.setString("is_only_pos","y");
            }else{
                params.setString("is_only_pos","n");
            }
        }


        // 6. 调用LPN下线接口，下线物料料站对应LPN
        invokeMtrlOffliine(params);

        // 7. 解绑供料器
        invokeFeederUnBind(params);

        // 8. 更新料号代码下的所有原材料状态为已下架(bs_mn_lpn)
        updateBsMnLpnOfDelloc(params,bsMoDb,bsMoMtrllocSingleMainTable);

        // 9. 删除料号物料料站位(bs_mo_mtrlloc)
        deleteMoMtrllocPos(params,bsMoMtrllocSingleMainTable);

        // 10. 更新料号原材料和工序原材料的推荐和实际数量
        updateBsMnMtrlAndOptsOfDelLoc(params,bsMoDb,extParam);

        // 触发刷新
        invokeBsRefreshQueue(params, bsMoDb, extParam);

        // 11. 调用SMT物料提前请领，提前请领待删料料站位位置的物料
        invokeSmtRemovePreSl(params, bsMoMtrllocSingleMainTable);
    }

    /**
     * 调用SMT物料提前请领，提前请领待删料料的物料
     * @param params
     * @param bsMoMtrllocSingleMainTable
     */
    private void invokeSmtRemovePreSl(DataRow params, DataTable bsMoMtrllocSingleMainTable) {
        // pos_type comes from the row list read before deletion, so it is still available after
        // bs_mo_mtrlloc rows are gone; other position types skip the pre-request removal.
        int posType = bsMoMtrllocSingleMainTable.get(0).getInt("pos_type");
        // 站位类型 3:扫描区站位  1:贴装站位
        if(posType == 1 || posType == 3){
            DataRow p = DataRowImpl.create();
            p.setObject("aorg_code",params.getString("org_code"));
            p.setObject("amo_code", params.getString("mo_code"));
            // The request carries remove_tag 1 and the old dev and sub codes, but no pos_code.
            p.setObject("remove_tag",1);
            p.setObject("adev_code", params.getString("dev_code_old"));
            p.setObject("asub_code", params.getString("sub_code_old"));
            // The remark is built from the adjustment type's display name and the adjustment code.
            p.setObject("aremark",messageHelper.getAsFormat("smt.msg.0419",
                    columnMapHelper.getColumnValueName("adj_type",params.getInt("adj_type")),params.getString("adj_code")));

            smtRelieveCommonService.smtRemovePreSL(p);
        }
    }

    /**
     * 删除料号物料料站位(bs_mo_mtrlloc)
     * @param params
     * @param bsMoMtrllocSingleMainTable
     */
    private void deleteMoMtrllocPos(DataRow params, DataTable bsMoMtrllocSingleMainTable) {
        // Deletes one bs_mo_mtrlloc row per fetched row, keyed by its mtrlloc_id under the old_
        // column name, so main and substitute rows at the position all go.
        for (DataRow moMtrlloc : bsMoMtrllocSingleMainTable.getRows()) {
            DataRow deleteMoMtrlloc = DataRowImpl.create();
            deleteMoMtrlloc.setObject("old_mtrlloc_id", moMtrlloc.getObject("mtrlloc_id"));
            masterDaoHelper.deleteTable("bs_mo_mtrlloc", deleteMoMtrlloc);
        }
    }

    /**
     * 解绑供料器
     * @param params
     */
    private void invokeFeederUnBind(DataRow params){
        DataRow p = DataRowImpl.create();
        // Unlike invokeMtrlOffliine, this filter uses main_code rather than mtrl_code and does not
        // restrict lpn_mp_stat.
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] {"org_code", "mo_code","main_code"});
        p.setString("dev_code",params.getString("dev_code_old"));
        p.setString("sub_code",params.getString("sub_code_old"));
        p.setString("pos_code",params.getString("pos_code_old"));
        // 供射器绑定状态  y:已绑定，n未绑定
        p.setObject("bind_feeder","y");

        // Only carriers at the old position with bind_feeder y are found, and each is unbound
        // separately, with the whole bs_mn_lpn row passed as dr_mn_lpn.
        DataTable dataTable = smtMoMtrllocAdjCommonService.queryBsMnLpn(p);
        // Nothing is bound at the position, so no unbind call is made.
        if(dataTable.isEmpty())return;

        dataTable.forEach(row ->{
            DataRow lpnRow = new DataRowImpl();
            lpnRow.setString("aorg_code",params.getString("org_code"));
            lpnRow.setObject("dr_mn_lpn",row);
            lpnRow.setObject("evt_code","EVT_MES00009");
            smtEquipCommonService.smtFeederUnBindByMnInc(lpnRow);
        });
    }

    /**
     * 调用LPN下线接口，下线物料料站对应LPN
     * @param params
     */
    private void invokeMtrlOffliine(DataRow params) {
        // 1. 查询料站位有无上料原材料(bs_mn_lpn)
        DataRow p = DataRowImpl.create();
        // Candidates for offline are carriers at the old position whose mtrl_code equals the
        // main_code being removed and whose loading status is 2.
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] {"org_code", "mo_code"});
        p.setString("dev_code",params.getString("dev_code_old"));
        p.setString("sub_code",params.getString("sub_code_old"));
        p.setString("pos_code",params.getString("pos_code_old"));
        p.setString("mtrl_code",params.getString("main_code"));
        // 原材料载体上料状态
        p.setObject("lpn_mp_stat",2);
        DataTable dataTable = smtMoMtrllocAdjCommonService.queryBsMnLpn(p);
        // No loaded carrier at the position, so nothing is taken offline.
        if(dataTable.isEmpty())return;


        // 2. 根据bs_mn_lpn的最后一次上料时间去下线
        List<DataRowImpl> samePosRackLpnList = dataTable.getRows();
        // Rows with a date are ordered newest ld_date first, and rows without ld_date are moved
        // ahead of dated ones; only the first row after sorting is taken offline, so one deletion
        // offlines at most one carrier.
        samePosRackLpnList.sort((e1, e2) -> {
            if (e1.notExistsOrIsEmpty("ld_date")) return -1;
            if (e2.notExistsOrIsEmpty("ld_date")) return 1;
            return e2.getDate("ld_date").compareTo(e1.getDate("ld_date"));
        });

        DataRow samePosRackLpn = samePosRackLpnList.get(0);

        // 3. 调用LPN下线接口
        DataRow lpnRow = new DataRowImpl();
        lpnRow.setObject("aorg_code",samePosRackLpn.getObject("org_code"));
        lpnRow.setObject("alpn_id", samePosRackLpn.getObject("lpn_id"));
        lpnRow.setObject("evt_code","EVT_MES00009");
        DataRow lpnOffineDataRow = DataRowImpl.create();
        // checkLpnOffline fills lpnOffineDataRow, which saveLpnOffline then receives, so the two
        // calls must stay in this order and share the same row.
        mesLpnOfflineService.checkLpnOffline(lpnRow,lpnOffineDataRow);

        mesLpnOfflineService.saveLpnOffline(lpnRow,lpnOffineDataRow);
    }

    /**
     * 保存mes_mo_mtrlloc_adj
     * @param params
     * @param bsMoDb
     */
    private void insertMesMoMtrllocAdj(DataRow params, DataRow bsMoDb) {
        // Writes one mes_mo_mtrlloc_adj row that mixes request fields with prod_code and pl_code
        // taken from the order row.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String adjCode = params.getString("adj_code");

        DataRow insertAdjRow = DataRowImpl.create();
        insertAdjRow.setObject("org_code",orgCode);
        insertAdjRow.setObject("adj_code", adjCode);
        insertAdjRow.setObject("mo_code", moCode);
        insertAdjRow.setObject("adj_type", params.getObject("adj_type"));
        insertAdjRow.setObject("prod_code", bsMoDb.getObject("prod_code"));
        insertAdjRow.setObject("pl_code", bsMoDb.getObject("pl_code"));
        insertAdjRow.setObject("dev_code_old", params.getObject("dev_code_old"));
        insertAdjRow.setObject("sub_code_old", params.getObject("sub_code_old"));
        insertAdjRow.setObject("pos_code_old", params.getObject("pos_code_old"));
        insertAdjRow.setObject("adj_is_main", "y");
        insertAdjRow.setObject("adj_main_code", params.getObject("main_code"));
        // adj_user_qty stores the adjusted quantity smt_tj_qty, and remark stores the
        // used_qty_recommend text that queryMoMtrllocOfDelloc produces.
        insertAdjRow.setObject("adj_user_qty", params.getObject("smt_tj_qty"));
        insertAdjRow.setObject("remark", params.getObject("used_qty_recommend"));

        // 点检确认-物料调整的时候有调整原因
        if(params.existsAndNotEmpty("adj_cause")){
            insertAdjRow.setObject("adj_cause", params.getObject("adj_cause"));
        }

        // audit_user defaults to the logged-in user. When the request names an audit_user, that
        // name is stored and the confirm URL check is not run. Otherwise the current user must
        // pass checkUrl for confirm in this org.
        String auditUser = requestHelper.getUser().getUserCode();
        if(params.existsAndNotEmpty("audit_user")){
            auditUser = params.getString("audit_user");
        } else {
            authorityHelper.checkUrl("confirm", orgCode);
        }
        insertAdjRow.setObject("audit_user", auditUser);
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj",insertAdjRow);

    }

    /**
     * 触发刷新
     * @param params
     * @param bsMoDb
     * @param extParam
     */
    private void invokeBsRefreshQueue(DataRow params, DataRow bsMoDb, DataRow extParam) {
        // Refresh is queued only for a sole position, the only case in which bs_mn_mtrl quantities
        // were rewritten.
        if (!"y".equals(params.getString("is_only_pos"))) {
            return;
        }
        // Orders without a vm_store_code are not queued.
        if (bsMoDb.notExistsOrIsEmpty("vm_store_code")) {
            return;
        }
        // Read from extParam as filled by updateBsMnMtrlAndOptsOfDelLoc, so that method must run
        // before this one.
        List<DataRow> mainUpdateMnMtrlList = extParam.getObject("main_update_mn_mtrl_list", List.class);
        Map<String, Object> subMoUpMnMtrlMap = new HashMap<>(16);
        // Falls back to an empty map when no complex-order sub map holds entries.
        if (extParam.existsAndNotEmpty("sub_mo_up_mn_mtrl_map")) {
            subMoUpMnMtrlMap = extParam.getObject("sub_mo_up_mn_mtrl_map", Map.class);
        }
        DataRow p = DataRowImpl.create();
        // 操作来源类型：MO物料站位调整单
        p.setObject("opt_src_type", 40);

        p.setString("aorg_code", params.getString("org_code"));
        p.setString("amo_code", params.getString("mo_code"));
        p.setString("aphase_code", bsMoDb.getString("phase_code"));
        p.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);
        p.setObject("sub_mo_up_mn_mtrl_map", subMoUpMnMtrlMap);
        smtMoMtrllocAdjCommonService.mtrllocAdjRefreashQueue(p);
    }

    /**
     * 更新料号原材料和工序原材料的推荐和实际数量
     * @param params
     * @param bsMoDb
     * @param extParam
     */
    private void updateBsMnMtrlAndOptsOfDelLoc(DataRow params, DataRow bsMoDb,  DataRow extParam) {
        // bs_mtrl_main_db was placed in extParam by excuteSingleDelLoc before this call.
        DataRow bsMtrlMainDb = extParam.getObject("bs_mtrl_main_db", DataRow.class);

        String orgCode = params.getString("org_code");
        String moCode = bsMoDb.getString("mo_code");

        String isUseSku = bsMtrlMainDb.getString("is_use_sku");

        // 机贴推荐数量
        BigDecimal smtTjQty = params.getNumeric("smt_tj_qty");

        // Nothing is recalculated while other positions of the main material remain; the row lists
        // then stay absent from extParam.
        if("y".equals(params.getString("is_only_pos"))){
            // 1. 更新boms物料数量bs_mn_mtrl
            params.setObject("mn_mtrl_change","y");
            // The main order gets the full smt_tj_qty as its new main material quantity.
            DataRow updateRet = updataMoBsMnMtrlAndOpts(params,bsMoDb,bsMtrlMainDb,smtTjQty);
            List<DataRow> mainUpdateMnMtrlList = (List<DataRow>) updateRet.getObject("update_mn_mtrl_list", List.class);
            extParam.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);


            // 2. 如果是联合命令,更新联合子单料号boms物料数量
            Map<String, Object> subMoUpMnMtrlMap = new HashMap<>(16);
            // The map is stored before it is filled, so entries added in the loop below are
            // visible through extParam; an early return still leaves an empty map there.
            extParam.setObject("sub_mo_up_mn_mtrl_map",subMoUpMnMtrlMap);
            // For a complex order, smt_tj_qty is also split across its sub orders.
            if("y".equals(bsMoDb.getString("is_complex_mo"))){
                // 3. 查询联合子单
                DataRow complexMoParam = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(complexMoParam, params, new String[] {"org_code","mo_code"});
                DataTable subMoTable = smtMoMtrllocAdjCommonService.querySubMoOfComplexMo(complexMoParam);
                // No sub orders found, so only the main order was updated.
                if(subMoTable.isEmpty())return;

                List<String> moCodeList = subMoTable.stream().map(e -> e.getString("mo_code"))
                        .collect(Collectors.toList());

                // 4. 批量查询料号原材料(bs_mn_mtrl)
                DataRow p = DataRowImpl.create();
                p.setObject("org_code",orgCode);
                p.setObject("mn_code_list",moCodeList);
                p.setObject("main_code",params.getObject("main_code"));
                // One query returns the main-material bs_mn_mtrl rows of every sub order.
                DataTable subMainMnMtrlTable = this.smtMoMtrllocAdjCommonService.queryBsMnMtrlMainByMnCodeList(p);

                // 5. 计算料号的理论数量之和
                BigDecimal totalSubQty = subMainMnMtrlTable.stream()
                        .map(e -> e.getNumeric("tn_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // 6.  循环更新联合子单料号
                BigDecimal sum = BigDecimal.ZERO;
                // Each sub order gets smt_tj_qty scaled by its share of the summed tn_qty, rounded
                // down, and the last row takes what is left, so the parts add up to smt_tj_qty
                // exactly. Example with integer data: tn_qty 1, 1, 1 (total 3) and smt_tj_qty 10
                // give 10/3 rounded down to 3, then 3, and the last row gets 10 - 6 = 4.
                for(int i = 0; i < subMainMnMtrlTable.size(); i++){
                    DataRow subMnMtrlRow = subMainMnMtrlTable.get(i);

                    Optional<DataRowImpl> subMoOpt = subMoTable.stream().filter(e ->
                            (subMnMtrlRow.getString("org_code").equals(e.getString("org_code"))
                                    && subMnMtrlRow.getString("mn_code").equals(e.getString("mo_code")))).findFirst();

                    // Every returned bs_mn_mtrl row must belong to a listed sub order; a row whose
                    // mn_code matches none aborts with an undefined org_code/mo_code message.
                    if(!subMoOpt.isPresent()){
                        DataRow tempRow = DataRowImpl.create();
                        tempRow.setString("org_code",subMnMtrlRow.getString("org_code"));
                        tempRow.setString("mo_code",subMnMtrlRow.getString("mn_code"));
                        String[] checkFieldName = {"org_code","mo_code"};
                        String msg = checkHelper.getColumnUndefinedMsg(tempRow, checkFieldName);
                        throw new BusinessException(msg);
                    }

                    DataRow subMo = subMoOpt.get();

                    // 如果是最后一条,扣减数量=调整后数量-前几条累加和

                    // 如果不是最后一条,先计算扣减数量
                    BigDecimal subTjQty = BigDecimal.ZERO;
                    // The last row takes the remainder; with a zero totalSubQty, all earlier rows
                    // get zero and the last one gets the whole smt_tj_qty.
                    if(i == subMainMnMtrlTable.size() - 1){
                        subTjQty = NumberUtils.subtract(smtTjQty,sum);
                    }else{
                        //扣减数量 = (当前原材料理论数量/ 总原材料理论数量) * 总扣减数量
                        boolean isIntFlag = CoreUtils.isInteger(subMnMtrlRow.getObject("tn_qty") + "")
                                && CoreUtils.isInteger(subMnMtrlRow.getObject("dosage") + "")
                                && CoreUtils.isInteger(subMo.getObject("p_qty") + "");
                        // 总理论消耗量等于零，防止分母为零：防止分母为零的情况，直接将扣减数量设为零，避免后续计算中出现无效或异常的数据。
                        boolean totalSubQtyIsZero = NumberUtils.equal(totalSubQty,BigDecimal.ZERO);

                        if(totalSubQtyIsZero){
                            subTjQty = BigDecimal.ZERO;
                        }else{
                            // Zero decimals are kept only when tn_qty, dosage and the sub order's
                            // p_qty all read as integers; otherwise the QTY column precision
                            // applies.
                            if(isIntFlag){
                                // 使用 RoundingMode.DOWN 对结果进行取整，这意味着结果将被截断，而不是四舍五入。这种方法通常用于确保计算结果不会超过某个最大值。
                                subTjQty = NumberUtils.divide(NumberUtils.multiply(subMnMtrlRow.getNumeric("tn_qty"),smtTjQty),
                                        totalSubQty,0,RoundingMode.DOWN);
                            }else{
                                subTjQty = NumberUtils.divide(NumberUtils.multiply(subMnMtrlRow.getNumeric("tn_qty"),smtTjQty),
                                        totalSubQty,ColumnDescDef.QTY.getPrecision(),RoundingMode.DOWN);
                            }
                        }
                    }
                    // The running total of assigned shares gives the remainder for the last row.
                    sum = NumberUtils.add(sum,subTjQty);

                    // 更新子单料号
                    DataRow subUpdateRet = updataMoBsMnMtrlAndOpts(params,subMo,bsMtrlMainDb,subTjQty);
                    List<DataRow> subUpdateMnMtrlList = (List<DataRow>) subUpdateRet.getObject("update_mn_mtrl_list", List.class);
                    // Keyed by sub order code, so invokeBsRefreshQueue receives each sub order's
                    // updated rows.
                    subMoUpMnMtrlMap.put(subMo.getString("mo_code"),subUpdateMnMtrlList);
                }
            }
        }
    }


    /**
     * 更新料号原材料和工序原材料的推荐和实际数量
     * @param params
     * @param bsMoDb
     * @param bsMtrlMainDb
     * @param smtTjQty
     * @return DataRow
     */
    private DataRow updataMoBsMnMtrlAndOpts(DataRow params,DataRow bsMoDb, DataRow bsMtrlMainDb, BigDecimal smtTjQty){
        // Overwrites the main material's bs_mn_mtrl quantities for one order, then spreads each
        // row's new tn_qty over its bs_mn_opts rows. bsMoDb may be the main order or a sub order
        // row. The returned update_mn_mtrl_list holds one row per bs_mn_mtrl update.
        String orgCode = params.getString("org_code");
        String moCode = bsMoDb.getString("mo_code");
        String isUseSku = bsMtrlMainDb.getString("is_use_sku");

        DataRow updateRet = DataRowImpl.create();

        // 1.根据料号、主物料代码查询原材料(bs_mn_mtrl)
        DataRow p = DataRowImpl.create();
        p.setString("org_code",orgCode);
        p.setString("mo_code",moCode);
        p.setString("main_code",params.getString("main_code"));
        // All bs_mn_mtrl rows of the main material for this order are returned, main and
        // substitute alike.
        DataTable bsMnMtrlTable = smtMoMtrllocAdjCommonService.queryBsMnMtrl(p);

        List<DataRow> updateMnMtrlList = new ArrayList<>(16);
        // The list is put in the result first and filled in the loop; an empty query leaves it
        // empty.
        updateRet.setObject("update_mn_mtrl_list",updateMnMtrlList);

        for(DataRow mnMtrlRow : bsMnMtrlTable.getRows()){

            // 2.更新料号原材料(bs_mn_mtrl)推荐、实际数量(主物料为调整数量/非主物料为0)
            DataRow upateMnMtrlRow = DataRowImpl.create();
            if("y".equals(mnMtrlRow.getString("is_main"))){
                upateMnMtrlRow.setObject("nn_qty",smtTjQty);
                upateMnMtrlRow.setObject("tn_qty",smtTjQty);
            }else{
                // 替代物料，实际推荐数量都归0
                upateMnMtrlRow.setObject("nn_qty",BigDecimal.ZERO);
                upateMnMtrlRow.setObject("tn_qty",BigDecimal.ZERO);
            }
            // 小计的要重新赋值
            upateMnMtrlRow.setObject("nn_qty_s",smtTjQty);
            // Both subtotals are set to smt_tj_qty on every row, main or substitute. Example:
            // smt_tj_qty 300 with one main and one substitute row gives main tn_qty 300,
            // substitute tn_qty 0, and tn_qty_s 300 on both.
            upateMnMtrlRow.setObject("tn_qty_s",smtTjQty);

            // Old values of the key columns and the four quantities are attached to the update,
            // the same way the bs_mn_opts and bs_mn_lpn updates below are built.
            BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow,mnMtrlRow,
                    new String[]{"org_code","mn_code", "seq", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s"});

            masterDaoHelper.updateTable("bs_mn_mtrl",upateMnMtrlRow);


            // mtrl_code and main_code are added after the update, so they are not written but let
            // the returned row identify the material for the refresh queue.
            BsUtils.setColumnCodeAndValueFromRow(upateMnMtrlRow,mnMtrlRow,new String[]{"mtrl_code","main_code"});
            updateMnMtrlList.add(upateMnMtrlRow);

            // q is this row's new tn_qty: smt_tj_qty for the main row and zero for a substitute,
            // so all of a substitute's process rows end at zero.
            BigDecimal q = upateMnMtrlRow.getNumeric("tn_qty");

            // 3. 查询工序原材料
            DataRow mnOptsParam = DataRowImpl.create();
            mnOptsParam.setString("org_code",orgCode);
            mnOptsParam.setString("mo_code",moCode);
            mnOptsParam.setObject("seq",mnMtrlRow.getObject("seq"));
            // Process rows of this bs_mn_mtrl line, found by order and seq.
            DataTable mnOptsTable = smtMoMtrllocAdjCommonService.queryBsMnOptsOfOneMnMtrl(mnOptsParam);

            //主物料 sku_mn_qty的和
            BigDecimal totalSkuQty = mnOptsTable.stream()
                    .map(e -> e.getNumeric("sku_mn_qty"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);


            //扣减数量的和
            BigDecimal sum = BigDecimal.ZERO;

            // Each process row gets q scaled by its old sku_mn_qty share, rounded down, and the
            // last takes q minus what was already assigned, so the new values sum to q. Example
            // with integer data: old sku_mn_qty 1 and 2 (total 3), q 10; the first gets 10/3
            // rounded down to 3 and the last gets 10 - 3 = 7.
            for(int i = 0; i < mnOptsTable.size(); i++){
                // 4.工序原材料逐条更新，前 n-1 条数量根据比例分配，最后一条数量填入剩余数量，
                DataRow curOpts = mnOptsTable.get(i);

                // 用来保存当前opts新的理论数量
                BigDecimal newSkuMnQty = BigDecimal.ZERO;
                // 5.如果是最后一条,理论数量=调整后数量-前几条累加和

                // 6.如果不是最后一条: 新的理论值=(当前工序原材料原理论用量/ 主原材料原理论使用总量(不是原材料理论数量)) * PCB调整后的实际数量
                if(i == mnOptsTable.size() - 1){
                    newSkuMnQty = NumberUtils.subtract(q,sum);
                }else{
                    // The integer test uses the bs_mn_mtrl row's old tn_qty and dosage and the
                    // order's p_qty; if all are integers no decimals are kept, otherwise the QTY
                    // column precision is used.
                    boolean isIntFlag = CoreUtils.isInteger(mnMtrlRow.getObject("tn_qty") + "")
                            && CoreUtils.isInteger(mnMtrlRow.getObject("dosage") + "")
                            && CoreUtils.isInteger(bsMoDb.getObject("p_qty") + "");
                    // 总理论消耗量等于零，防止分母为零：防止分母为零的情况，直接将扣减数量设为零，避免后续计算中出现无效或异常的数据。
                    boolean totalSkuQtyIsZero = NumberUtils.equal(totalSkuQty,BigDecimal.ZERO);

                    // With a zero old total, every row but the last gets zero and the last one
                    // receives all of q.
                    if(totalSkuQtyIsZero){
                        newSkuMnQty = BigDecimal.ZERO;
                    }else{
                        if(isIntFlag){
                            // 使用 RoundingMode.DOWN 对结果进行取整，这意味着结果将被截断，而不是四舍五入。这种方法通常用于确保计算结果不会超过某个最大值。
                            newSkuMnQty = NumberUtils.divide(NumberUtils.multiply(curOpts.getNumeric("sku_mn_qty"),q),
                                    totalSkuQty,0,RoundingMode.DOWN);
                        }else{
                            newSkuMnQty = NumberUtils.divide(NumberUtils.multiply(curOpts.getNumeric("sku_mn_qty"),q),
                                    totalSkuQty,ColumnDescDef.QTY.getPrecision(),RoundingMode.DOWN);
                        }
                    }
                }

                // 更新bs_mn_opts
                sum = NumberUtils.add(sum,newSkuMnQty);
                DataRow updateOptsRow = DataRowImpl.create();
                updateOptsRow.setObject("sku_mn_qty",newSkuMnQty);
                // 主键和乐观锁
                BsUtils.setOldColumnCodeAndValueFromRow(updateOptsRow,curOpts,new String[]{"sku_mn_qty","org_code","mn_code", "seq", "sub_seq"});
                // Runs once per process row; an empty mnOptsTable means no bs_mn_opts update for
                // that bs_mn_mtrl row.
                masterDaoHelper.updateTable("bs_mn_opts",updateOptsRow);
            }
        }
        return updateRet;
    }

    /**
     * 更新料号代码下的所有原材料状态为已下架(bs_mn_lpn)
     * @param params
     * @param bsMoDb
     * @param bsMoMtrllocSingleMainTable
     */
    private void updateBsMnLpnOfDelloc(DataRow params, DataRow bsMoDb,DataTable bsMoMtrllocSingleMainTable) {
        // 1. 查询该投产号下对应主物件对应待删料料站的上料中且已上料的原材料载体(bs_mn_lpn)
        DataRow p = DataRowImpl.create();
        // Finds carrier rows still assigned to the deleted position through queryBsMnLpnOfMpStat;
        // the position is being removed, so each one must move to another position or be marked
        // for return.
        p.setString("org_code", params.getString("org_code"));
        p.setString("mo_code", params.getString("mo_code"));
        p.setObject("dev_code",params.getObject("dev_code_old"));
        p.setObject("sub_code",params.getObject("sub_code_old"));
        p.setObject("pos_code",params.getObject("pos_code_old"));
        p.setString("main_code", bsMoMtrllocSingleMainTable.get(0).getString("main_code"));
        DataTable dsLpnTable = smtMoMtrllocAdjCommonService.queryBsMnLpnOfMpStat(p);
        // No such carriers, so there is nothing to move and mesp0121 is not read.
        if(dsLpnTable.isEmpty()) return;

        // 2. 查询料站位对应的主物料对应该投产号下的其它料站位
        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code"});
        p.setObject("main_code", bsMoMtrllocSingleMainTable.get(0).getObject("main_code"));
        // No is_main filter is set here, so substitute-material positions are candidates too;
        // dealSameMainMnLpnToOtherMtrlloc later pairs them with carriers by mtrl_code.
        DataTable dsMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(p);

        List<DataRowImpl> dsMtrllocList = new ArrayList<>(16);

        if(dsMtrllocTable.isNotEmpty()){
            String devCode = params.getString("dev_code_old");
            String subCode = params.getString("sub_code_old");
            String posCode = params.getString("pos_code_old");

            // 排除物料站位
            dsMtrllocList = dsMtrllocTable.stream().filter(el->
                    (!devCode.equals(el.getString("dev_code"))
                            || !subCode.equals(el.getString("sub_code"))
                            || !posCode.equals(el.getString("pos_code")))).collect(Collectors.toList());
            // 排除删料对应物料站位
            dsMtrllocList = excludeDelMtrllocList(params, dsMtrllocList);
        }

        // 3. 此站位是否允许该物料上料 0:允许，1不允许但允许跨站位，2不允许
        int mesp0121 = bsPhasePrmService.getInt(params.getString("org_code"), bsMoDb.getString("phase_code"), "mesp0121", true);
        // Stored in params because dealSameMainMnLpnToOtherMtrlloc reads it from there.
        params.setObject("mesp0121",mesp0121);

        // When only the deleted position existed, or every other one is also in del_mtrlloc_list,
        // every carrier is marked for return.
        if(CollectionUtils.isNotEmpty(dsMtrllocList)){
            // 4.1 如果有同物料站位,转配到同一物料在其他物料站位上
            dealSameMainMnLpnToOtherMtrlloc(params,dsLpnTable.getRows(),dsMtrllocList);
        }else{
            // 4.2 如果没有同物料站位,全部LPN标记为退料
            for (DataRow mnLpn : dsLpnTable.getRows()) {
                markRtnByMnInc(mnLpn);
            }
        }
    }

    /**
     * 排除对应物料站位
     * @param params
     * @param dsMtrllocList
     * @return
     */
    private List<DataRowImpl> excludeDelMtrllocList(DataRow params, List<DataRowImpl> dsMtrllocList) {
        // Without del_mtrlloc_list the input list is returned unchanged.
        if(params.notExistsOrIsEmpty("del_mtrlloc_list")) return dsMtrllocList;

        List<DataRowImpl> delMtrllocList = params.getObject("del_mtrlloc_list", List.class);

        // Each listed entry removes any position with the same dev, sub and pos; entries that
        // match nothing leave the list as it is.
        for(DataRow delMtrlloc : delMtrllocList){
            String devCode = delMtrlloc.getString("dev_code");
            String subCode = delMtrlloc.getString("sub_code");
            String posCode = delMtrlloc.getString("pos_code");

            // 排除物料站位
            dsMtrllocList = dsMtrllocList.stream().filter(el->
                    (!devCode.equals(el.getString("dev_code"))
                            || !subCode.equals(el.getString("sub_code"))
                            || !posCode.equals(el.getString("pos_code")))).collect(Collectors.toList());
        }
        return dsMtrllocList;
    }

    /**
     * 有同物料站位, 转配到同一物料在其他物料站位上
     * @param params
     * @param dsLpnList
     * @param dsMtrllocList
     */
    private void dealSameMainMnLpnToOtherMtrlloc(DataRow params, List<DataRowImpl> dsLpnList, List<DataRowImpl> dsMtrllocList) {
        // Handles carriers one mtrl_code at a time. The first carrier's mtrl_code picks a group,
        // the group is reassigned or returned, its carriers are removed from dsLpnList, and the
        // method recurses on the rest, so recursion depth equals the number of distinct mtrl_code
        // values. Example: carriers A, B, A take one pass for A and one for B.
        int mesp0121 = params.getInt("mesp0121");

        String amtrlCode = dsLpnList.get(0).getString("mtrl_code");
        List<DataRowImpl> dsSubLpnList = dsLpnList.stream().filter(e -> (amtrlCode.equals(e.getString("mtrl_code"))))
                .collect(Collectors.toList());
        // Target positions must carry the same mtrl_code as the carriers, not only the same
        // main_code.
        List<DataRowImpl> dsSubMtrlLocList = dsMtrllocList.stream().filter(e -> (amtrlCode.equals(e.getString("mtrl_code"))))
                .collect(Collectors.toList());
        // No position holds this material, so its carriers are returned and the remaining groups
        // are still processed.
        if(CollectionUtils.isEmpty(dsSubMtrlLocList)){
            // 如果同个中批次中找不到相同的物料站位,跳出继续下一批次
            //下线LPN，更新原材料状态为退料
            for (DataRow mnLpn : dsSubLpnList) {
                markRtnByMnInc(mnLpn);
            }
            dsLpnList = dsLpnList.stream().filter(e -> (!amtrlCode.equals(e.getString("mtrl_code")))).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(dsLpnList)) return;
            //递归
            dealSameMainMnLpnToOtherMtrlloc(params,dsLpnList,dsMtrllocList);
        }else{
            // 查询物料是否启用SKU
            DataRow p = DataRowImpl.create();
            p.setString("org_code", params.getString("org_code"));
            p.setString("mtrl_code", amtrlCode);
            // Fails through checkHelper when the carrier's material is not in bs_mtrl.
            DataRow bsMtrlDb = checkHelper.checkData("bs_mtrl", p, 9L);
            // 是否启用SKU
            String isUseSku = bsMtrlDb.getString("is_use_sku");

            // n: 不使用SKU, 全部分配到第一个同物料站位,不需要考虑SKU
            if("n".equals(isUseSku)){
                // Only the value n takes this path, and any other is_use_sku value goes to the SKU
                // branch. Every carrier of the group moves to the first matching position, copying
                // its location, type, dosage, main flag and sku_code.
                DataRow firstMtrllocRow = dsSubMtrlLocList.get(0);
                for(DataRow mnLpn : dsSubLpnList){
                    DataRow updateMnLpnRow = DataRowImpl.create();
                    updateMnLpnRow.setObject("main_code",firstMtrllocRow.getObject("main_code"));
                    updateMnLpnRow.setObject("dev_code",firstMtrllocRow.getObject("dev_code"));
                    updateMnLpnRow.setObject("sub_code",firstMtrllocRow.getObject("sub_code"));
                    updateMnLpnRow.setObject("pos_code",firstMtrllocRow.getObject("pos_code"));
                    updateMnLpnRow.setObject("pos_type",firstMtrllocRow.getObject("pos_type"));
                    updateMnLpnRow.setObject("dosage",firstMtrllocRow.getObject("dosage"));
                    updateMnLpnRow.setObject("is_main",firstMtrllocRow.getObject("is_main"));
                    updateMnLpnRow.setObject("sku_code",firstMtrllocRow.getObject("sku_code"));

                    // The update is matched by mn_inc and the old values of every changed column.
                    BsUtils.setOldColumnCodeAndValueFromRow(updateMnLpnRow,mnLpn,
                            new String[]{"mn_inc","main_code","dev_code","sub_code","pos_code","pos_type","dosage","is_main","sku_code"});
                    masterDaoHelper.updateTable("bs_mn_lpn",updateMnLpnRow);

                    // 更新日志log
                    BsLogDto bsLogDto = new BsLogDto();
                    // Each carrier move writes its own log entry, holding the new location values
                    // under bs_mn_lpn.
                    DataRow logBody = bsLogDto.getBody();
                    logBody.setObject("org_code",params.getString("org_code"));
                    logBody.setObject("evt_code", "EVT_MES00009");
                    logBody.setObject("mtrl_code", mnLpn.getObject("mtrl_code"));
                    logBody.setObject("lpn_id",mnLpn.getObject("lpn_id"));
                    logBody.setObject("lpn",mnLpn.getObject("lpn"));
                    logBody.setObject("mo_code",params.getString("mo_code"));

                    DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
                    otherBsLogRow.addAll(updateMnLpnRow);
                    bsService.insertBsLog(bsLogDto);
                }
                // The finished group is dropped before recursing, and an empty remainder ends the
                // recursion.
                dsLpnList = dsLpnList.stream().filter(e -> (!amtrlCode.equals(e.getString("mtrl_code")))).collect(Collectors.toList());
                if(CollectionUtils.isEmpty(dsLpnList)) return;
                //递归
                dealSameMainMnLpnToOtherMtrlloc(params,dsLpnList,dsMtrllocList);
            }else{
                // y: 启用使用SKU
                for(DataRow mnLpn : dsSubLpnList) {
                    // Stays true when no position fits, which sends this carrier to return;
                    // positions are tried in list order and the first fit wins.
                    boolean isDsSubMtrllocListEnd = true;
                    // 当前合适的料站位
                    DataRow suitMtrllocRow = null;
                    // 遍历所有同物料站位,找一个合适的
                    for (DataRow mtrllocRow : dsSubMtrlLocList) {
                        // 3.判断当前站位是否有设置SKU
                        boolean notCrtSkuFlag = (mtrllocRow.notExistsOrIsEmpty("sku_code") && mesp0121 == 2);

                        // 4.1站位没有SKU且mesp0121为2：直接分配
                        if (notCrtSkuFlag) {
                            suitMtrllocRow = mtrllocRow;
                            isDsSubMtrllocListEnd = false;
                            break;
                        }

                        DataRow inParams = DataRowImpl.create();
                        inParams.setObject("aorg_code", params.getObject("org_code"));
                        inParams.setObject("amtrl_code", amtrlCode);
                        inParams.setObject("ato_sku_code", mtrllocRow.getObject("sku_code"));
                        inParams.setObject("afm_sku_code", mnLpn.getObject("sku_code_1"));
                        // Compares the position's sku_code with the carrier's sku_code_1; an empty
                        // result means no difference, and the position is taken.
                        DataTable dsSku = bsService.bsGetDiffSkuValue(inParams);
                        // 4.2 物料站位与LPN的SKU无差异：分配
                        if(!dsSku.isNotEmpty()){
                            suitMtrllocRow = mtrllocRow;
                            isDsSubMtrllocListEnd = false;
                            break;
                        }
                    }

                    // 5. 标记为状态
                    if(isDsSubMtrllocListEnd){
                        // 未找到目标，状态改为退料
                        markRtnByMnInc(mnLpn);
                    } else {
                        // 找到合适的站位直接分配,并记录日志

                        DataRow updateMnLpnRow = DataRowImpl.create();
                        updateMnLpnRow.setObject("main_code",suitMtrllocRow.getObject("main_code"));
                        updateMnLpnRow.setObject("dev_code",suitMtrllocRow.getObject("dev_code"));
                        updateMnLpnRow.setObject("sub_code",suitMtrllocRow.getObject("sub_code"));
                        updateMnLpnRow.setObject("pos_code",suitMtrllocRow.getObject("pos_code"));
                        updateMnLpnRow.setObject("pos_type",suitMtrllocRow.getObject("pos_type"));
                        updateMnLpnRow.setObject("dosage",suitMtrllocRow.getObject("dosage"));
                        updateMnLpnRow.setObject("is_main",suitMtrllocRow.getObject("is_main"));
                        updateMnLpnRow.setObject("sku_code",suitMtrllocRow.getObject("sku_code"));
                        // 是否SKU匹配 y是 n否
                        String skuCode1 = mnLpn.getString("sku_code_1");
                        String isSkuCmp = "n";
                        // is_cmp_sku is y only when the carrier's sku_code_1 equals the chosen
                        // position's sku_code exactly; a position accepted without identical codes
                        // gets n.
                        if (skuCode1.equals(suitMtrllocRow.getString("sku_code"))) {
                            isSkuCmp = "y";
                        }
                        updateMnLpnRow.setObject("is_cmp_sku",isSkuCmp);

                        BsUtils.setOldColumnCodeAndValueFromRow(updateMnLpnRow,mnLpn,
                                new String[]{"mn_inc","main_code","dev_code","sub_code","pos_code","pos_type","dosage","is_main","sku_code","is_cmp_sku"});
                        masterDaoHelper.updateTable("bs_mn_lpn",updateMnLpnRow);

                        // 更新日志log
                        BsLogDto bsLogDto = new BsLogDto();
                        DataRow logBody = bsLogDto.getBody();
                        logBody.setObject("org_code",params.getString("org_code"));
                        logBody.setObject("evt_code", "EVT_MES00009");
                        logBody.setObject("mtrl_code", mnLpn.getObject("mtrl_code"));
                        logBody.setObject("lpn_id",mnLpn.getObject("lpn_id"));
                        logBody.setObject("lpn",mnLpn.getObject("lpn"));
                        logBody.setObject("mo_code",params.getString("mo_code"));

                        DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
                        otherBsLogRow.addAll(updateMnLpnRow);
                        bsService.insertBsLog(bsLogDto);
                    }
                }
                // Same group removal and recursion as the non-SKU branch; carriers that found no
                // position were already marked for return.
                dsLpnList = dsLpnList.stream().filter(e -> (!amtrlCode.equals(e.getString("mtrl_code")))).collect(Collectors.toList());
                if(CollectionUtils.isEmpty(dsLpnList)) return;
                //递归
                dealSameMainMnLpnToOtherMtrlloc(params,dsLpnList,dsMtrllocList);
            }
        }
    }

    /**
     * 标记为退料
     * @param mnLpn
     */
    private void markRtnByMnInc(DataRow mnLpn) {
        //下线LPN更新原材料为退料
        DataRow updateMnLpnRow = DataRowImpl.create();
        // Only lpn_mp_stat changes, to 4, with mn_inc and the previous status taken from mnLpn.
        updateMnLpnRow.setObject("lpn_mp_stat", 4);

        // 避免乐观锁失败
        BsUtils.setOldColumnCodeAndValueFromRow(updateMnLpnRow,mnLpn,new String[]{"mn_inc","lpn_mp_stat"});
        masterDaoHelper.updateTable("bs_mn_lpn",updateMnLpnRow);

        // 更新日志log
        BsLogDto bsLogDto = new BsLogDto();
        DataRow logBody = bsLogDto.getBody();
        // The log's org and order come from the carrier row itself, with mn_code as mo_code,
        // because this method receives no params.
        logBody.setObject("org_code",mnLpn.getString("org_code"));
        logBody.setObject("evt_code", "EVT_MES00009");
        logBody.setObject("mtrl_code", mnLpn.getObject("mtrl_code"));
        logBody.setObject("lpn_id",mnLpn.getObject("lpn_id"));
        logBody.setObject("lpn",mnLpn.getObject("lpn"));
        logBody.setObject("mo_code",mnLpn.getString("mn_code"));

        DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
        // This log row carries only the new and old status, unlike the move logs, which copy the
        // whole update row.
        BsUtils.setColumnCodeAndValueFromRow(otherBsLogRow,updateMnLpnRow,new String[]{"lpn_mp_stat","old_lpn_mp_stat"});

        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 确认删料
     * @param params
     * @param result
     * @return
     */
    public DataRow checkDelLoc(DataRow params,DataRow result){
        // is_only_pos and smt_tj_qty are required here, while delLoc requires adj_code instead.
        String[] verifyColName = {"org_code","mo_code","adj_type","dev_code_old", "sub_code_old", "pos_code_old", "is_only_pos","smt_tj_qty"};
        checkHelper.checkDataRow(params,verifyColName,3L);

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String adjType = params.getString("adj_type");
        String isOnlyPos = params.getString("is_only_pos");

        // The order must exist; its phase_code selects the phase parameter mesp0009 used below.
        DataRow bsMoDb = checkHelper.checkData("bs_mo", params, 3L);
        String phaseCode = bsMoDb.getString("phase_code");

        // 校验机贴推荐数量
        String column = "smt_tj_qty";
        // smt_tj_qty must be a number from zero up to DbConstants.INT_MAX_VALUE.
        checkHelper.checkNumberDataRow(params, column,
                2048L,
                 BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);

        // 1. 组装确认提示信息
        StringBuilder messageBuil = new StringBuilder();

        // 主物料扣减情况   MESP0009: 车间上料允许相同批号原材料上多个料站
        if ("y".equals(isOnlyPos)) {
            // 查询站位对应的原材料最后一条上料信息
            DataRow ldLpnDb = null;
            DataRow p1 = DataRowImpl.create();
            p1.setString("org_code", orgCode);
            p1.setString("mo_code", moCode);
            p1.setObject("dev_code", params.getObject("dev_code_old"));
            p1.setObject("sub_code",params.getObject("sub_code_old"));
            p1.setObject("pos_code", params.getObject("pos_code_old"));
            // The last loaded carrier at the old position, or null when there is none.
            ldLpnDb = smtMoMtrllocAdjCommonService.getLastLdLpn(p1);

            // 验证车间是否允许相同批号原材料上多个料站
            int prmValue = bsPhasePrmService.getInt(orgCode, phaseCode,"mesp0009", true);

            String msg = null;
            // Value 1 only adds a warning to the prompt, value 2 blocks the deletion when a
            // carrier was loaded, and any other value adds nothing.
            if (prmValue == 1) {
                if (ldLpnDb != null) {
                    msg = messageHelper.getAsFormat("mes.msg.0761",
                            ldLpnDb.getString("mtrl_code"));
                    messageBuil.append(msg);
                }
            } else if (prmValue == 2) {
                if (ldLpnDb != null) {
                    msg = messageHelper.getAsFormat("mes.msg.0760",
                            ldLpnDb.getString("mtrl_code"));
                    throw new BusinessException(msg);
                }
            }
        }

        // 2. 操作确认提示
        messageBuil.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask",columnMapHelper.getColumnValueName("adj_type",adjType)));
        // A sole position gets an extra line in the confirmation prompt.
        if("y".equals(isOnlyPos)){
            messageBuil.append("\n");
            messageBuil.append(messageHelper.getAsFormat("smt.msg.0484"));
        }

        // 权限确认授权
        smtMoMtrllocAdjCommonService.authorConfirm(messageBuil,result,params);

        // Returns the same row the caller passed in, after authorConfirm has received it along
        // with the prompt.
        return result;
    }

    /**
     * 查询删料料站位对应主物料下的其它料站位
     * @param params
     * @return
     */
    public DataRow queryMoMtrllocOfDelloc(DataRow params) {
        // Runs before the deletion. It reports the materials at the position and whether the
        // position is the only one for its main material. It then returns either a recommended
        // quantity or, when points overlap another position, an error.
        String[] verifyColumnName = { "org_code","mo_code","dev_code","sub_code","pos_code"};
        checkHelper.checkDataRow(params, verifyColumnName, 3L);

        String devCode = params.getString("dev_code");
        String subCode = params.getString("sub_code");
        String posCode = params.getString("pos_code");

        DataRow result = DataRowImpl.create();

        DataRow mtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[] { "org_code", "mo_code","dev_code","sub_code","pos_code" });

        // 1. 查询删料的料站位
        DataTable dataTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);

        // Only display columns of each row are copied into mtrl_det.
        List<DataRow> mtrlDetList = Lists.newArrayList();
        for (DataRow dataRow : dataTable.getRows()) {
            DataRow mtrlRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(mtrlRow, dataRow,
                    new String[] { "global_id", "mtrl_code", "is_main", "point_str", "mtrl_name", "mtrl_desc","main_code","main_name"});
            mtrlDetList.add(mtrlRow);
        }
        result.setObject("mtrl_det",mtrlDetList);

        // An empty position returns just an empty mtrl_det, with no is_only_pos or main_code.
        if(mtrlDetList.size() == 0){
            return result;
        }
        // main_code is written into params, which is then passed to queryBsMoProg and
        // getBsMnMtrlMain.
        params.setObject("main_code",mtrlDetList.get(0).getObject("main_code"));

        // 2. 根据删料的料站位查询主物料有无其他料站位
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] {"org_code", "mo_code"});
        p.setObject("main_code",mtrlDetList.get(0).getObject("main_code"));
        p.setObject("is_main","y");
        DataTable sameMainPosTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(p);

        List<DataRowImpl> sameMainOtherPosList = new ArrayList<>(16);
        if (sameMainPosTable.isNotEmpty()) {
            // Same exact-position filter as in excuteSingleDelLoc, keeping rows where any of dev,
            // sub or pos differs.
            sameMainOtherPosList = sameMainPosTable.stream().filter(el ->
                    (!devCode.equals(el.getString("dev_code"))
                            || !subCode.equals(el.getString("sub_code"))
                            || !posCode.equals(el.getString("pos_code")))).collect(Collectors.toList());
        }

        if(CollectionUtils.isEmpty(sameMainOtherPosList)){
            result.setString("is_only_pos","y");
            // 计算推荐数量
            DataTable moProgTable = smtMoMtrllocAdjCommonService.queryBsMoProg(params);

            // The recommended used quantity is the sum of t_qty over the order's progress rows
            // times the main material dosage. Example: t_qty 100 and 50 with dosage 2 give 150 × 2
            // = 300.
            BigDecimal tQty = moProgTable.stream().map(e -> e.getNumeric("t_qty"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            BigDecimal dosage = BigDecimal.ZERO;
            DataRow mnMtrlMain = smtMoMtrllocAdjCommonService.getBsMnMtrlMain(params);
            // Without a main bs_mn_mtrl row the dosage stays zero, so used_qty is zero.
            if(mnMtrlMain != null){
                dosage = mnMtrlMain.getNumeric("dosage");
            }

            BigDecimal usedQty = NumberUtils.multiply(tQty,dosage);

            result.setNumeric("t_qty",tQty);
            result.setNumeric("used_qty",usedQty);

            // The recommendation text includes the server time, and delLoc later stores it as the
            // adjustment remark.
            String usedQtyRecommend = messageHelper.getAsFormat("smt.msg.0422",tQty,
                    dosage,usedQty,formatHelper.formatDateTime(masterDaoHelper.getServerDateTime()));
            result.setString("used_qty_recommend",usedQtyRecommend);
        }else{
            // 该物料下还有其它物料站位
            result.setString("is_only_pos","n");

            // 获取当前物料站位的点位，并转换为Set集合，去除空格
            DataRow curMtrllocPosRow = dataTable.get(0);

            // The overlap check runs only when this position has point_str; points are
            // comma-separated and spaces are removed before comparing.
            if(curMtrllocPosRow.existsAndNotEmpty("point_str")){
                List<String> poinList = Arrays.asList(curMtrllocPosRow.getString("point_str").split(","));
                Set<String> pointSet = poinList.stream().map(e -> e.replaceAll(" ", "")).collect(Collectors.toSet());;
                // 用于存储所有点位重复信息
                Set<String> allRepPointSet = new HashSet<>(16);

                // 筛选出除了删料之外的多个物料站位点位进行比较
                List<DataRowImpl> otherHasPointMainList =  sameMainOtherPosList.stream().filter(e ->
                        e.existsAndNotEmpty("point_str")).collect(Collectors.toList());

                // 比较其他物料站位的点位，并找出与当前料站位点位重复的点位
                for(DataRow otherRow : otherHasPointMainList){
                    // Example: this position with "R1, R2" and another with "R2,R3" share R2,
                    // which is collected as repeated.
                    List<String> otherPoinList = Arrays.asList(otherRow.getString("point_str").split(","));
                    Set<String> ohterPointSet = otherPoinList.stream().map(e -> e.replaceAll(" ", "")).collect(Collectors.toSet());

                    //检验是否有重复的点位信息
                    Set<String> repeatPointSet = pointSet.stream().filter(e -> ohterPointSet.contains(e)).collect(Collectors.toSet());

                    // 保存所有点位重复信息
                    if(repeatPointSet != null && repeatPointSet.size() > 0){
                        allRepPointSet.addAll(repeatPointSet);
                    }
                }

                // 如果有重复点位,生成错误信息并抛出BusinessException
                if(allRepPointSet.size() > 0){
                    // Overlapping points from every other position are joined into one message
                    // together with the device and position codes.
                    String repeatPointStr = allRepPointSet.stream().collect(Collectors.joining(","));
                    throw new BusinessException(messageHelper.getAsFormat("smt.msg.0442",devCode,posCode,repeatPointStr));
                }
            }
        }
        // Set on both branches, after the overlap check has passed.
        result.setString("main_code",mtrlDetList.get(0).getString("main_code"));
        result.setString("main_name",mtrlDetList.get(0).getString("main_name"));
        return result;
    }
}
