/*
 * Deletes one material from a production order's material-location setup and reconciles the
 * order's LPNs, feeder bindings, demand quantities and component quantities. checkDelMtrl
 * validates the request and builds the confirmation prompt, queryMoMtrllocOfDelMtrl returns the
 * positions and a suggested consumption text, and delMtrl performs the deletion as a fixed
 * sequence of private steps. The is_main flag ("y" or "n") sets the scope throughout: "y" acts on
 * everything under main_code, and "n" narrows to mtrl_code under that main. Steps share state
 * through the caller's params row and a scratch extParam row, so their order in delMtrl matters.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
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
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 物料调整删除业务
 */
public class SmtMoMtrllocAdjDelMtrlService extends BaseService {

    /**
     * Turns the numeric adj_type into its display name for prompts and remarks.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Writes the bs_mn_lpn change logs and compares SKU values when an LPN is moved to a new
     * position.
     */
    @Autowired
    private BsService bsService;
    /**
     * Reads the per-phase parameters bsp0001 and mesp0009, which switch the SQL filter and the
     * rack-state check.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Holds most queries and the final commonSave, confirm and queue-refresh calls that this class
     * chains together.
     */
    @Autowired
    private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;
    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;
    /**
     * Unbinds the feeder slot of a bound LPN row during lpnOfflineAndUnbindFeeder.
     */
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;
    /**
     * Formats the server time that goes into the suggested consumption text.
     */
    @Autowired
    protected FormatHelper formatHelper;
    /**
     * Takes the newest rack-state LPN of each position offline; checkLpnOffline runs before
     * saveLpnOffline.
     */
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;
    /**
     * Reclaims the position of LPNs that were marked and got no new position, at the end of
     * delMtrl.
     */
    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;
    /**
     * Supplies the SKU tag that decides whether a SKU material's candidate position must match the
     * LPN's SKU.
     */
    @Autowired
    private MesUpperFeedCommonService mesUpperFeedCommonService;

    /**
     * 删除物料
     */
    public DataRow delMtrl(DataRow params, DataRow bsMoDb) {
        // Validates the required keys through checkHelper before any write, so a missing key
        // leaves the database untouched.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "adj_type"
                , "adj_code", "mtrl_code", "main_code", "is_main", "smt_tj_qty"}, 3L);
        // The adjustment code ties together the adjustment record, every backup row in
        // bs_mo_mtrlloc_bak and the returned result.
        String adjCode = params.getString("adj_code");
        params.getString("is_main");
        //准备基础数据
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", params.getString("org_code"));
        mtrlParam.setString("mtrl_code", params.getString("mtrl_code"));
        // The material must exist in bs_mtrl. The row is placed in extParam so later steps reuse
        // it instead of querying it again.
        DataRow bsMtrlDb = checkHelper.checkData("bs_mtrl", mtrlParam, 9L);
        // extParam acts as a scratch row shared between steps. updateBsMnMtrlAndOptsOfDelMtrl adds
        // main_update_mn_mtrl_list and sub_mo_up_mn_mtrl_map to it, and invokeBsRefreshQueue reads
        // them, so those two calls must keep this order.
        DataRow extParam = DataRowImpl.create();
        extParam.setObject("bs_mtrl_db", bsMtrlDb);
        //生成数据调整单据
        insertMesMoMtrllocAdj(params, bsMoDb);
        //插入相移调整前备份数据
        DataRow mtrllocParam = DataRowImpl.create();
        // The backup covers every location row of the order, not just the deleted material. It is
        // taken before any LPN, demand or location change so the pre-adjustment state is kept
        // under adj_code.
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
        //LPN下线并解绑Feeder槽位信息
        lpnOfflineAndUnbindFeeder(params, bsMoDb);
        //更新站位库存主表
        DataTable stayBackLpnTable = null;
        // The returned table lists the LPN rows that found no alternative position and were marked
        // by markRtnByMnInc. It is held until the end, where removeStayBackLpnPreSl reclaims their
        // positions after the location rows are gone.
        stayBackLpnTable = updateBsMnLpnOfDelMtrl(params, bsMoDb, bsMtrlDb);
        //更新生产单
        updateBsMnMtrlAndOptsOfDelMtrl(params, bsMoDb, extParam);
        //调用后台刷新任务队列
        invokeBsRefreshQueue(params, bsMoDb, extParam);
        //删除相移调整物料对应的物料位置数据
        DataTable delMtrllocTable = queryMoMtrllocByMtrl(params);
        // Removes the location rows of the deleted material one at a time. For a main deletion
        // this is every row under main_code; for a secondary deletion it is only the rows with
        // that mtrl_code.
        if (delMtrllocTable.isNotEmpty()) {
            for (DataRow moMtrlloc : delMtrllocTable.getRows()) {
                DataRow deleteMoMtrlloc = DataRowImpl.create();
                // Each delete is keyed by the row's mtrlloc_id, passed under the old_ column name.
                deleteMoMtrlloc.setObject("old_mtrlloc_id", moMtrlloc.getObject("mtrlloc_id"));
                masterDaoHelper.deleteTable("bs_mo_mtrlloc", deleteMoMtrlloc);
            }
        }
        //自动备料回退返回的数据，回收站位
        removeStayBackLpnPreSl(params, stayBackLpnTable);
        //调整单保存
        smtMoMtrllocAdjCommonService.commonSave(params);
        // Only adj_code is returned, which the caller can use to find the adjustment record.
        DataRow result = DataRowImpl.create();
        result.setString("adj_code", adjCode);
        return result;
    }

    /**
     * removeStayBackLpnPreSl:自动备料回退返回的数据，回收站位 <br/>
     *
     */
    private void removeStayBackLpnPreSl(DataRow params, DataTable stayBackLpnTable) {
        // The table is never null here because updateBsMnLpnOfDelMtrl always returns a DataTable,
        // which is empty when it marked nothing.
        if (stayBackLpnTable.isNotEmpty()) {
            for (DataRow stayBackLpn : stayBackLpnTable.getRows()) {
                DataRow p = DataRowImpl.create();
                // Keys carry the "a" prefix that smtRemovePreSL reads. org and order come from
                // params, because the stay-back rows are copies of bs_mn_lpn rows.
                p.setObject("aorg_code", params.getString("org_code"));
                p.setObject("amo_code", params.getString("mo_code"));
                // remove_tag is always 0 for this call.
                p.setObject("remove_tag", 0);
                p.setObject("alpn_id", stayBackLpn.getString("lpn_id"));
                // The remark combines the adjustment type's display name with adj_code, so each
                // reclaimed position can be traced to this adjustment.
                p.setObject("aremark", messageHelper.getAsFormat("smt.msg.0419",
                        columnMapHelper.getColumnValueName("adj_type", params.getInt("adj_type")),
                        params.getString("adj_code")
                ));
                smtRelieveCommonService.smtRemovePreSL(p);
            }
        }
    }

    /**
     * invokeBsRefreshQueue:调用后台刷新任务队列 <br/>
     * 1.主料调整才刷新队列<br/>
     * 2.生产单无虚拟仓，跳过<br/>
     * 3.调用后台刷新队列接口
     *
     */
    private void invokeBsRefreshQueue(DataRow params, DataRow bsMoDb, DataRow extParam) {
        // Only main-material deletions refresh the queue; secondary deletions do not change the
        // demand lists built for it.
        if (!"y".equals(params.getString("is_main"))) {
            return;
        }
        // An order without vm_store_code skips the refresh entirely.
        if (bsMoDb.notExistsOrIsEmpty("vm_store_code")) {
            return;
        }
        // The list was set by updateBsMnMtrlAndOptsOfDelMtrl, which always sets it for a main
        // deletion, so it is present whenever control reaches here.
        List<DataRow> mainUpdateMnMtrlList = extParam.getObject("main_update_mn_mtrl_list", List.class);
        Map<String, Object> subMoUpMnMtrlMap = new HashMap<>(16);
        // The map falls back to an empty one when no sub-order entries were recorded, so the
        // refresh call never receives a missing map.
        if (extParam.existsAndNotEmpty("sub_mo_up_mn_mtrl_map")) {
            subMoUpMnMtrlMap = extParam.getObject("sub_mo_up_mn_mtrl_map", Map.class);
        }
        DataRow p = DataRowImpl.create();
        // opt_src_type is a fixed source code for this call path.
        p.setObject("opt_src_type", 0x28);
        p.setString("aorg_code", params.getString("org_code"));
        p.setString("amo_code", params.getString("mo_code"));
        p.setString("aphase_code", bsMoDb.getString("phase_code"));
        p.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);
        p.setObject("sub_mo_up_mn_mtrl_map", subMoUpMnMtrlMap);
        smtMoMtrllocAdjCommonService.mtrllocAdjRefreashQueue(p);
    }

    /**
     * updateBsMnMtrlAndOptsOfDelMtrl:更新删除主料的生产单 <br/>
     * 1.reset生产单对应主副料的需求量
     * 2.复合生产单主料变更下发到子单
     */
    private void updateBsMnMtrlAndOptsOfDelMtrl(DataRow params, DataRow bsMoDb, DataRow extParam) {
        String orgCode = params.getString("org_code");
        BigDecimal smtTjQty = params.getNumeric("smt_tj_qty");
        DataRow bsMtrlDb = extParam.getObject("bs_mtrl_db", DataRow.class);
        // Secondary deletions change no demand quantities. This check comes after the reads above,
        // so those reads still run on every call.
        if (!"y".equals(params.getString("is_main"))) {
            return;
        }
        // The flag is written onto the caller's params row, so it is still present when delMtrl
        // later passes params to commonSave.
        params.setObject("mn_mtrl_change", "y");
        //更新当前生产单信息
        DataRow updateRet = updateMoBsMnMtrlAndOpts(params, bsMoDb, bsMtrlDb, smtTjQty);
        List<DataRow> mainUpdateMnMtrlList = updateRet.getObject("update_mn_mtrl_list", List.class);
        extParam.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);
        //查询复合生产单信息
        Map<String, Object> subMoUpMnMtrlMap = new HashMap<>(16);
        // The empty map is stored in extParam before it is filled, so the sub-order entries added
        // below are visible through extParam by reference.
        extParam.setObject("sub_mo_up_mn_mtrl_map", subMoUpMnMtrlMap);
        if ("y".equals(bsMoDb.getString("is_complex_mo")) && "y".equals(params.getString("is_main"))) {
            //查询关联的子生产单
            DataRow complexMoParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(complexMoParam, params, new String[]{"org_code", "mo_code"});
            DataTable subMoTable = smtMoMtrllocAdjCommonService.querySubMoOfComplexMo(complexMoParam);
            // A complex order without sub-orders leaves the map empty and stops here.
            if (subMoTable.isEmpty()) {
                return;
            }
            List<String> moCodeList = subMoTable.stream().map(e -> e.getString("mo_code")).collect(Collectors.toList());
            //查询子生产单主料
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mn_code_list", moCodeList);
            p.setObject("main_code", params.getObject("main_code"));
            // Fetches the main_code rows of bs_mn_mtrl for every sub-order in one query. Their
            // tn_qty values form the base of the proportional split.
            DataTable subMainMnMtrlTable = smtMoMtrllocAdjCommonService.queryBsMnMtrlMainByMnCodeList(p);
            //计算子单新的主料使用量
            BigDecimal totalSubQty = subMainMnMtrlTable.stream().map(e -> e.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            //更新子单信息
            BigDecimal sum = BigDecimal.ZERO;
            // Splits smt_tj_qty across the sub-orders in proportion to their tn_qty, rounding
            // down, and gives the last row the remainder so the shares always add up to
            // smt_tj_qty. Example: smt_tj_qty 10 with tn_qty 3 and 5 gives 3×10/8 = 3.75, which
            // becomes 3 at scale 0; the last row gets 10 − 3 = 7.
            for (int i = 0; i < subMainMnMtrlTable.size(); i++) {
                DataRow subMnMtrlRow = subMainMnMtrlTable.get(i);
                // Each bs_mn_mtrl row must map back to a sub-order by org_code and by mn_code
                // equal to mo_code. Otherwise the whole deletion fails with an undefined-key
                // message.
                Optional<DataRowImpl> subMoOpt = subMoTable.stream().filter(e -> (
                        subMnMtrlRow.getString("org_code").equals(e.getString("org_code")) &&
                                subMnMtrlRow.getString("mn_code").equals(e.getString("mo_code"))
                )).findFirst();
                if (!subMoOpt.isPresent()) {
                    DataRow tempRow = DataRowImpl.create();
                    tempRow.setString("org_code", subMnMtrlRow.getString("org_code"));
                    tempRow.setString("mo_code", subMnMtrlRow.getString("mn_code"));
                    String msg = checkHelper.getColumnUndefinedMsg(tempRow, new String[]{"org_code", "mo_code"});
                    throw new BusinessException(msg);
                }
                DataRow subMo = subMoOpt.get();
                BigDecimal subTjQty = BigDecimal.ZERO;
                //最后一笔取剩余数量，保证合计等于调整数量
                if (i == subMainMnMtrlTable.size() - 1) {
                    // The last row takes the remainder. When totalSubQty is zero, every earlier
                    // share is 0 and the last row gets all of smt_tj_qty.
                    subTjQty = NumberUtils.subtract(smtTjQty, sum);
                } else {
                    // Whole-number rounding (scale 0) is used only when the row's tn_qty, its
                    // dosage and the sub-order's p_qty are all integers. Otherwise the share keeps
                    // the QTY column precision.
                    boolean isIntFlag = CoreUtils.isInteger(String.valueOf(subMnMtrlRow.getObject("tn_qty"))) &&
                            CoreUtils.isInteger(String.valueOf(subMnMtrlRow.getObject("dosage"))) &&
                            CoreUtils.isInteger(String.valueOf(subMo.getObject("p_qty")));
                    // A zero total would make the division impossible, so shares before the last
                    // become 0.
                    boolean totalSubQtyIsZero = NumberUtils.equal(totalSubQty, BigDecimal.ZERO);
                    if (totalSubQtyIsZero) {
                        subTjQty = BigDecimal.ZERO;
                    } else if (isIntFlag) {
                        subTjQty = NumberUtils.divide(NumberUtils.multiply(subMnMtrlRow.getNumeric("tn_qty"), smtTjQty),
                                totalSubQty, 0, RoundingMode.DOWN);
                    } else {
                        subTjQty = NumberUtils.divide(
                                NumberUtils.multiply(subMnMtrlRow.getNumeric("tn_qty"), smtTjQty),
                                totalSubQty,
                                ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                    }
                }
                sum = NumberUtils.add(sum, subTjQty);
                //更新复合生产主料信息
                DataRow subUpdateRet = updateMoBsMnMtrlAndOpts(params, subMo, bsMtrlDb, subTjQty);
                //子单主料明细
                List<DataRow> subUpdateMnMtrlList = subUpdateRet.getObject("update_mn_mtrl_list", List.class);
                // The sub-order's updated rows are recorded under its mo_code for the queue
                // refresh.
                subMoUpMnMtrlMap.put(subMo.getString("mo_code"), subUpdateMnMtrlList);
            }
        }
    }


    /**
     * updateMoBsMnMtrlAndOpts:更新生产单对应主料的需求量 <br/>
     * 1.reset生产单对应主副料的需求量
     *
     */
    private DataRow updateMoBsMnMtrlAndOpts(DataRow params, DataRow bsMoDb, DataRow bsMtrlDb, BigDecimal smtTjQty) {
        String orgCode = params.getString("org_code");
        // The order code comes from bsMoDb rather than params, so the same method serves both the
        // current order and each sub-order.
        String moCode = bsMoDb.getString("mo_code");
        bsMtrlDb.getString("is_use_sku");
        DataRow updateRet = DataRowImpl.create();
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        // A main deletion selects every bs_mn_mtrl row under main_code; a secondary deletion
        // narrows to the one mtrl_code.
        if ("y".equals(params.getString("is_main"))) {
            p.setString("main_code", params.getString("main_code"));
        } else {
            p.setString("main_code", params.getString("main_code"));
            p.setString("mtrl_code", params.getString("mtrl_code"));
        }
        DataTable bsMnMtrlTable = smtMoMtrllocAdjCommonService.queryBsMnMtrl(p);
        List<DataRow> updateMnMtrlList = new ArrayList<>(16);
        // The list is attached to the result before it is filled, and it gains one entry per
        // updated row.
        updateRet.setObject("update_mn_mtrl_list", updateMnMtrlList);
        for (DataRow mnMtrlRow : bsMnMtrlTable.getRows()) {
            DataRow upateMnMtrlRow = DataRowImpl.create();
            // Only the row flagged as main receives the new quantity in nn_qty and tn_qty. Every
            // other row is set to zero, while nn_qty_s and tn_qty_s get smtTjQty on all rows.
            if ("y".equals(mnMtrlRow.getString("is_main"))) {
                upateMnMtrlRow.setObject("nn_qty", smtTjQty);
                upateMnMtrlRow.setObject("tn_qty", smtTjQty);
            } else {
                upateMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                upateMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }
            upateMnMtrlRow.setObject("nn_qty_s", smtTjQty);
            upateMnMtrlRow.setObject("tn_qty_s", smtTjQty);
            // The row's key and current quantity values are added under old_ names next to the new
            // values before updateTable runs.
            BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow, mnMtrlRow, new String[]{"org_code", "mn_code"
                    , "seq", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s"});
            masterDaoHelper.updateTable("bs_mn_mtrl", upateMnMtrlRow);
            // mtrl_code and main_code are added only after the update, so they are not written.
            // They exist only for consumers of the returned list.
            BsUtils.setColumnCodeAndValueFromRow(upateMnMtrlRow, mnMtrlRow, new String[]{"mtrl_code", "main_code"});
            updateMnMtrlList.add(upateMnMtrlRow);
            // q is the row's new tn_qty: smtTjQty for the main row and zero for the others. It is
            // redistributed over the row's components below.
            BigDecimal q = upateMnMtrlRow.getNumeric("tn_qty");
            //查询生产单物料对应的组件
            DataRow mnOptsParam = DataRowImpl.create();
            mnOptsParam.setString("org_code", orgCode);
            mnOptsParam.setString("mo_code", moCode);
            mnOptsParam.setObject("seq", mnMtrlRow.getObject("seq"));
            // Components are looked up by order and the bs_mn_mtrl seq of this row.
            DataTable mnOptsTable = smtMoMtrllocAdjCommonService.queryBsMnOptsOfOneMnMtrl(mnOptsParam);
            BigDecimal totalSkuQty = mnOptsTable.stream().map(e -> e.getNumeric("sku_mn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sum = BigDecimal.ZERO;
            // Splits q over the components in proportion to their current sku_mn_qty, rounding
            // down, with the remainder on the last component. Example: q 10 with sku_mn_qty 4 and
            // 6 gives 4×10/10 = 4, and the last gets 10 − 4 = 6. For a non-main row q is 0, so
            // every component becomes 0.
            for (int i = 0; i < mnOptsTable.size(); i++) {
                DataRow curOpts = mnOptsTable.get(i);
                BigDecimal newSkuMnQty = BigDecimal.ZERO;
                if (i == mnOptsTable.size() - 1) {
                    newSkuMnQty = NumberUtils.subtract(q, sum);
                } else {
                    // Whole-number rounding is used only when the new tn_qty, the row's dosage and
                    // the order's p_qty are all integers. Otherwise the QTY precision applies.
                    boolean isIntFlag = CoreUtils.isInteger(String.valueOf(upateMnMtrlRow.getObject("tn_qty"))) &&
                            CoreUtils.isInteger(String.valueOf(mnMtrlRow.getObject("dosage"))) &&
                            CoreUtils.isInteger(String.valueOf(bsMoDb.getObject("p_qty")));
                    boolean totalSkuQtyIsZero = NumberUtils.equal(totalSkuQty, BigDecimal.ZERO);
                    if (totalSkuQtyIsZero) {
                        newSkuMnQty = BigDecimal.ZERO;
                    } else if (isIntFlag) {
                        newSkuMnQty = NumberUtils.divide(NumberUtils.multiply(curOpts.getNumeric("sku_mn_qty"), q), totalSkuQty, 0, RoundingMode.DOWN);
                    } else {
                        newSkuMnQty = NumberUtils.divide(NumberUtils.multiply(curOpts.getNumeric("sku_mn_qty"), q), totalSkuQty,
                                ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                    }
                }
                sum = NumberUtils.add(sum, newSkuMnQty);
                DataRow updateOptsRow = DataRowImpl.create();
                updateOptsRow.setObject("sku_mn_qty", newSkuMnQty);
                // The component's current quantity and keys (org_code, mn_code, seq, sub_seq) are
                // added under old_ names for the update.
                BsUtils.setOldColumnCodeAndValueFromRow(updateOptsRow, curOpts, new String[]{"sku_mn_qty", "org_code"
                        , "mn_code", "seq", "sub_seq"}
                );
                masterDaoHelper.updateTable("bs_mn_opts", updateOptsRow);
            }
        }
        return updateRet;
    }


    /**
     * updateBsMnLpnOfDelMtrlIsMainY:更新站位数据 <br/>
     *
     */
    private DataTable updateBsMnLpnOfDelMtrlIsMainY(DataRow params) {
        DataTable stayBackLpnTable = new DataTable();
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code", "main_code"});
        p.setInt("lpn_mp_stat", 1);
        DataTable dsLpnTable = smtMoMtrllocAdjCommonService.queryBsMnLpn(p);
        if (dsLpnTable.isEmpty()) {
            return stayBackLpnTable;
        }
        for (DataRow mnLpn : dsLpnTable.getRows()) {
            markRtnByMnInc(mnLpn);
        }
        stayBackLpnTable = dsLpnTable;
        return stayBackLpnTable;
    }

    /**
     * updateBsMnLpnOfDelMtrl:更新站位数据<br/>
     * 1.删除主料
     * 2.删除副料
     */
    private DataTable updateBsMnLpnOfDelMtrl(DataRow params, DataRow bsMoDb, DataRow bsMtrlDb) {
        params.getString("main_code");
        String mtrlCode = params.getString("mtrl_code");
        bsMtrlDb.getString("is_use_sku");
        DataTable stayBackLpnTable = new DataTable();
        DataRow p = DataRowImpl.create();
        // Selects the order's LPN rows under main_code with lpn_mp_stat 1. For a secondary
        // deletion the mtrl_code filter is added below.
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code", "main_code"});
        p.setInt("lpn_mp_stat", 1);
        if ("n".equals(params.getString("is_main"))) {
            p.setString("mtrl_code", mtrlCode);
        }

        DataTable dsLpnTable = smtMoMtrllocAdjCommonService.queryBsMnLpn(p);
        // No affected LPN rows means nothing is moved or marked, and an empty stay-back table is
        // returned.
        if (dsLpnTable.isEmpty()) {
            return stayBackLpnTable;
        }
        StringBuilder mtrllocSqlSb = new StringBuilder();
        // Candidate new positions are location rows of the same order under a different main_code.
        // They are joined with the material and main names, the material's is_use_sku and the SKU
        // name.
        String sql = "select a.global_id,a.mtrlloc_id,a.org_code,a.mo_code,a.wp_code,a.pl_code,a.dev_code,a.sub_code,a.pos_code," +
                "a.mtrl_code,a.is_main,a.main_code,a.dosage,a.point_str,a.sku_code,a.pos_type, \n" +
                " b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.is_use_sku, c.mtrl_name as main_name, d.sku_name \n" +
                " from bs_mo_mtrlloc a\n" +
                " left join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                " left join bs_mtrl c on a.org_code=c.org_code and a.main_code=c.mtrl_code\n" +
                " left join bs_mtrl_sku_hd d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code and a.sku_code=d.sku_code\n" +
                " where a.org_code =:org_code \n" +
                " and a.mo_code =:mo_code \n" +
                " and a.main_code <>:main_code \n";
        mtrllocSqlSb.append(sql);
        // For a secondary deletion, candidates must have the same material. For a main deletion, a
        // candidate's material must appear under the deleted main_code in bs_mo_mtrlloc.
        if ("n".equals(params.getString("is_main"))) {
            mtrllocSqlSb.append(" and a.mtrl_code=:mtrl_code \n");
        } else {
            mtrllocSqlSb.append(" and exists(select 1 from bs_mo_mtrlloc x where x.org_code=:org_code and x.mo_code=:mo_code and x.main_code=:main_code and a.mtrl_code=x.mtrl_code) \n");
        }
        // When phase parameter bsp0001 is 0, a candidate also needs a bs_mn_mtrl row for the same
        // main and material with tn_qty above zero.
        int assignMtrl = bsPhasePrmService.getInt(params.getString("org_code"), bsMoDb.getString("phase_code"), "bsp0001", true);
        if (0 == assignMtrl) {
            mtrllocSqlSb.append(" and exists(select 1 from bs_mn_mtrl x where x.org_code=a.org_code and x.mn_code=a.mo_code and x.main_code=a.main_code and a.mtrl_code=x.mtrl_code and x.tn_qty>0) \n");
        }

        // p is reused. mtrl_code is bound in both cases, although only the secondary-deletion SQL
        // uses it.
        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code", "mtrl_code", "main_code"});
        DataTable dsMtrllocTable = masterDaoHelper.select(mtrllocSqlSb.toString(), p);
        // Caches the SKU tag per main_code for this call only, so mesGetCrtSkuTag runs once per
        // main rather than once per candidate.
        Map<String, Integer> arrM = new HashMap<>(16);
        for (DataRow mnLpn : dsLpnTable.getRows()) {
            // Candidates are matched to the LPN by material code only. Their order follows the SQL
            // result.
            List<DataRowImpl> dsToMainList = dsMtrllocTable.stream().filter(e -> e.getString("mtrl_code")
                    .equals(mnLpn.getString("mtrl_code"))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(dsToMainList)) {
                DataRow firstMtrllocRow = dsToMainList.get(0);
                // A material without SKUs moves straight to the first candidate position, with no
                // further checks.
                if ("n".equals(firstMtrllocRow.getString("is_use_sku"))) {
                    DataRow updateMnLpnRow = DataRowImpl.create();
                    updateMnLpnRow.setObject("main_code", firstMtrllocRow.getObject("main_code"));
                    updateMnLpnRow.setObject("dev_code", firstMtrllocRow.getObject("dev_code"));
                    updateMnLpnRow.setObject("sub_code", firstMtrllocRow.getObject("sub_code"));
                    updateMnLpnRow.setObject("pos_code", firstMtrllocRow.getObject("pos_code"));
                    updateMnLpnRow.setObject("pos_type", firstMtrllocRow.getObject("pos_type"));
                    updateMnLpnRow.setObject("dosage", firstMtrllocRow.getObject("dosage"));
                    updateMnLpnRow.setObject("is_main", firstMtrllocRow.getObject("is_main"));
                    updateMnLpnRow.setObject("sku_code", firstMtrllocRow.getObject("sku_code"));
                    // The LPN row is identified by mn_inc. Its current position columns are added
                    // under old_ names.
                    BsUtils.setOldColumnCodeAndValueFromRow(updateMnLpnRow, mnLpn,
                            new String[]{"mn_inc", "main_code", "dev_code", "sub_code", "pos_code",
                                    "pos_type", "dosage", "is_main", "sku_code"});
                    masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpnRow);
                    //记录日志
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
                } else {
                    // For a SKU material the candidates are scanned in order, and the first
                    // acceptable one wins. If none is accepted, the flag stays true.
                    boolean isDsToMainListEnd = true;
                    DataRow suitMtrllocRow = null;
                    for (DataRow mtrllocRow : dsToMainList) {
                        String mainCode = mtrllocRow.getString("main_code");
                        Integer tag = null;
                        //按主料缓存SKU标记
                        if (arrM.containsKey(mainCode)) {
                            tag = arrM.get(mainCode);
                        } else {
                            DataRow crtSkuParam = DataRowImpl.create();
                            BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, params, new String[]{
                                    "org_code", "mo_code"});
                            BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, mtrllocRow, new String[]{
                                    "mtrl_code", "main_code"});
                            DataRow crtSkuTet = mesUpperFeedCommonService.mesGetCrtSkuTag(crtSkuParam);
                            tag = crtSkuTet.getInt("tag");
                            arrM.put(mainCode, tag);
                        }
                        // With tag 1, a candidate is accepted only when bsGetDiffSkuValue returns
                        // no rows for the LPN's sku_code_1 against the candidate's sku_code. Any
                        // other tag accepts the first candidate.
                        if (tag == 1) {
                            DataRow inParams = DataRowImpl.create();
                            inParams.setObject("aorg_code", params.getObject("org_code"));
                            inParams.setObject("amtrl_code", mnLpn.getObject("mtrl_code"));
                            inParams.setObject("ato_sku_code", mtrllocRow.getObject("sku_code"));
                            inParams.setObject("afm_sku_code", mnLpn.getObject("sku_code_1"));
                            DataTable dsSku = bsService.bsGetDiffSkuValue(inParams);
                            if (!dsSku.isNotEmpty()) {
                                suitMtrllocRow = mtrllocRow;
                                isDsToMainListEnd = false;
                                break;
                            }
                        } else {
                            suitMtrllocRow = mtrllocRow;
                            isDsToMainListEnd = false;
                            break;
                        }
                    }
                    // An LPN with no acceptable candidate is marked and copied into the stay-back
                    // table, to be reclaimed at the end of delMtrl.
                    if (isDsToMainListEnd) {
                        markRtnByMnInc(mnLpn);
                        DataRowImpl stayBackLpn = new DataRowImpl();
                        stayBackLpn.addAll(mnLpn);
                        stayBackLpnTable.add(stayBackLpn);
                    } else {
                        DataRow updateMnLpnRow = DataRowImpl.create();
                        updateMnLpnRow.setObject("main_code", suitMtrllocRow.getObject("main_code"));
                        updateMnLpnRow.setObject("dev_code", suitMtrllocRow.getObject("dev_code"));
                        updateMnLpnRow.setObject("sub_code", suitMtrllocRow.getObject("sub_code"));
                        updateMnLpnRow.setObject("pos_code", suitMtrllocRow.getObject("pos_code"));
                        updateMnLpnRow.setObject("pos_type", suitMtrllocRow.getObject("pos_type"));
                        updateMnLpnRow.setObject("dosage", suitMtrllocRow.getObject("dosage"));
                        updateMnLpnRow.setObject("is_main", suitMtrllocRow.getObject("is_main"));
                        updateMnLpnRow.setObject("sku_code", suitMtrllocRow.getObject("sku_code"));
                        // is_cmp_sku becomes "y" only when the LPN's sku_code_1 equals the chosen
                        // position's sku_code, and "n" otherwise.
                        String skuCode1 = mnLpn.getString("sku_code_1");
                        String isSkuCmp = "n";
                        if (skuCode1.equals(suitMtrllocRow.getString("sku_code"))) {
                            isSkuCmp = "y";
                        }
                        updateMnLpnRow.setObject("is_cmp_sku", isSkuCmp);
                        BsUtils.setOldColumnCodeAndValueFromRow(updateMnLpnRow, mnLpn,
                                new String[]{"mn_inc", "main_code", "dev_code", "sub_code", "pos_code",
                                        "pos_type", "dosage", "is_main", "sku_code", "is_cmp_sku"});
                        masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpnRow);
                        //记录日志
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
                }
            } else {
                // An LPN whose material has no candidate position at all is treated the same as
                // one with no acceptable candidate.
                markRtnByMnInc(mnLpn);
                DataRowImpl stayBackLpn = new DataRowImpl();
                stayBackLpn.addAll(mnLpn);
                stayBackLpnTable.add(stayBackLpn);
            }
        }
        return stayBackLpnTable;
    }

    private void markRtnByMnInc(DataRow mnLpn) {
        // Sets lpn_mp_stat to 0x4 on the bs_mn_lpn row identified by its mn_inc. The current
        // status is passed under the old_ name.
        DataRow updateMnLpnRow = DataRowImpl.create();
        updateMnLpnRow.setObject("lpn_mp_stat", 0x4);
        BsUtils.setOldColumnCodeAndValueFromRow(updateMnLpnRow, mnLpn, new String[]{"mn_inc", "lpn_mp_stat"});
        masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpnRow);
        //记录日志
        BsLogDto bsLogDto = new BsLogDto();
        DataRow logBody = bsLogDto.getBody();
        logBody.setObject("org_code", mnLpn.getString("org_code"));
        logBody.setObject("evt_code", "EVT_MES00009");
        logBody.setObject("mtrl_code", mnLpn.getObject("mtrl_code"));
        logBody.setObject("lpn_id", mnLpn.getObject("lpn_id"));
        logBody.setObject("lpn", mnLpn.getObject("lpn"));
        // The log takes org and order from the LPN row itself (mn_code) rather than from params,
        // so the method needs only the row.
        logBody.setObject("mo_code", mnLpn.getString("mn_code"));
        DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
        // Only the new and old lpn_mp_stat values are attached to the log entry.
        BsUtils.setColumnCodeAndValueFromRow(otherBsLogRow, updateMnLpnRow, new String[]{"lpn_mp_stat", "old_lpn_mp_stat"});
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * lpnOfflineAndUnbindFeeder:LPN下线并解绑Feeder槽位信息 <br/>
     * 1.查询料架状态的调整物料
     * 2.按站位分组，选中每个站位最后上料的LPN
     * 3.LPN下线
     * 4.查询站位对应的绑定LPN,解绑Feeder槽位信息
     *
     */
    private void lpnOfflineAndUnbindFeeder(DataRow params, DataRow bsMoDb) {
        String isMain = params.getString("is_main");
        String mtrlCode = params.getString("mtrl_code");
        //查询料架状态的调整物料
        DataTable rackStatLpnTable = queryRackStatLpn(params);
        // Groups the rows by position, with the key built as dev_code@sub_code@pos_code.
        Map<String, List<DataRowImpl>> posLpnGroupMap = rackStatLpnTable.stream()
                .collect(Collectors.groupingBy(
                        e -> e.getString("dev_code") + "@" + e.getString("sub_code") + "@" + e.getString("pos_code")));
        for (String key : posLpnGroupMap.keySet()) {
            List<DataRowImpl> singleLpnGroup = posLpnGroupMap.get(key);
            // Rows without ld_date sort ahead of the others, and the rest sort newest ld_date
            // first, so the head of each group is the LPN taken offline.
            singleLpnGroup.sort((e1, e2) -> {
                if (e1.notExistsOrIsEmpty("ld_date")) {
                    return -1;
                }
                if (e2.notExistsOrIsEmpty("ld_date")) {
                    return 1;
                }
                return e2.getDate("ld_date").compareTo(e1.getDate("ld_date"));
            });
            // Exactly one LPN per position goes offline, namely the head of the sorted group.
            DataRow samePosRackLpn = singleLpnGroup.get(0);
            DataRow lpnRow = new DataRowImpl();
            //LPN下线
            lpnRow.setObject("aorg_code", samePosRackLpn.getObject("org_code"));
            lpnRow.setObject("alpn_id", samePosRackLpn.getObject("lpn_id"));
            lpnRow.setObject("evt_code", "EVT_MES00009");
            DataRow lpnOffineDataRow = DataRowImpl.create();
            // checkLpnOffline and saveLpnOffline share lpnOffineDataRow, so the check must run
            // first.
            mesLpnOfflineService.checkLpnOffline(lpnRow, lpnOffineDataRow);
            mesLpnOfflineService.saveLpnOffline(lpnRow, lpnOffineDataRow);
            DataRow p = DataRowImpl.create();
            // Looks up the LPN rows in status 1 at the same position under the deleted main_code,
            // to find the one bound to a feeder slot.
            BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code", "main_code"});
            BsUtils.setColumnCodeAndValueFromRow(p, samePosRackLpn, new String[]{"dev_code", "sub_code", "pos_code"});
            p.setObject("lpn_mp_stat", 1);
            DataTable mnLpnDataTable = smtMoMtrllocAdjCommonService.queryBsMnLpn(p);
            if (mnLpnDataTable.isNotEmpty()) {
                Optional<DataRowImpl> opt = null;
                // For a main deletion, the first bound row at the position is unbound. For a
                // secondary deletion, the bound row must also carry the deleted mtrl_code.
                if ("y".equals(isMain)) {
                    opt = mnLpnDataTable.stream().filter(e -> (
                            "y".equals(e.getString("is_bind"))
                    )).findFirst();
                } else {
                    opt = mnLpnDataTable.stream().filter(e -> (
                            "y".equals(e.getString("is_bind")) && mtrlCode.equals(e.getString("mtrl_code"))
                    )).findFirst();
                }
                if (opt.isPresent()) {
                    DataRow drMnLpn = opt.get();
                    // p is cleared and reused to pass the org code and the bound bs_mn_lpn row to
                    // the unbind call.
                    p.clear();
                    p.setString("aorg_code", drMnLpn.getString("org_code"));
                    p.setObject("dr_mn_lpn", drMnLpn);
                    smtEquipCommonService.smtFeederUnBindByMnInc(p);
                }
            }
        }
    }

    /**
     * queryMoMtrllocByMtrl:查询相移物料位置表 <br/>
     * 1.删除主料-按主料查询
     * 2.删除副料-按主料及物料查询
     *
     */
    private DataTable queryMoMtrllocByMtrl(DataRow params) {
        DataRow p = DataRowImpl.create();
        // A main deletion matches every location row under main_code; a secondary deletion also
        // filters by mtrl_code.
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code", "main_code"});
        if ("n".equals(params.getString("is_main"))) {
            p.setObject("mtrl_code", params.getObject("mtrl_code"));
        }
        return smtMoMtrllocAdjCommonService.queryMoMtrlloc(p);
    }

    /**
     * queryRackStatLpn:查询料架状态的调整物料 <br/>
     *
     */
    private DataTable queryRackStatLpn(DataRow params) {
        // The extra material filter applies only to secondary deletions.
        String andSql = "";
        if ("n".equals(params.getString("is_main"))) {
            andSql = "and mtrl_code =:mtrl_code";
        }
        // The SQL binds straight from the caller's params, which must supply org_code, mo_code and
        // main_code, plus mtrl_code when is_main is "n". Only rows with lpn_mp_stat 2 are
        // returned.
        String mnLpnSql = "select global_id,mn_inc,org_code,mn_code,mn_src_type,mn_out_by,mn_out_date," +
                "lpn_id,lpn,out_store_code,mtrl_code,main_code,is_main,mtrl_spcl,lotno,sku_code,is_cmp_sku," +
                "lpn_init_qty,lpn_out_stat,lpn_mp_stat,remain_qty,wp_code,pl_code,dev_code," +
                "wu_code,sub_code,pos_code,pos_type,ld_by,ld_date,lld_qty from bs_mn_lpn\n" +
                "where\n" +
                "  org_code = :org_code\n" +
                "  and mn_code = :mo_code\n" +
                "  and main_code = :main_code\n  " + andSql +
                "\n  and lpn_mp_stat =2 ";
        return masterDaoHelper.select(mnLpnSql, params);
    }

    /**
     * insertMesMoMtrllocAdj:生成物料位置调整单据 <br/>
     *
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
        insertAdjRow.setObject("mtrl_code", params.getObject("mtrl_code"));
        insertAdjRow.setObject("adj_is_main", params.getObject("is_main"));
        insertAdjRow.setObject("adj_main_code", params.getObject("main_code"));
        insertAdjRow.setObject("adj_user_qty", params.getObject("smt_tj_qty"));
        // The remark stores the used_qty_recommend text from params. queryMoMtrllocOfDelMtrl
        // produces that string, and it may be absent.
        insertAdjRow.setObject("remark", params.getObject("used_qty_recommend"));
        if (params.existsAndNotEmpty("adj_cause")) {
            insertAdjRow.setObject("adj_cause", params.getObject("adj_cause"));
        }
        // The audit user defaults to the current user. A supplied audit_user replaces it and skips
        // the "confirm" URL check; otherwise the current user must pass that check for the org.
        String auditUser = requestHelper.getUser().getUserCode();
        if (params.existsAndNotEmpty("audit_user")) {
            auditUser = params.getString("audit_user");
        } else {
            authorityHelper.checkUrl("confirm", orgCode);
        }
        insertAdjRow.setObject("audit_user", auditUser);
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", insertAdjRow);
    }

    /**
     * 查询删除物料的物料位置及建议消耗数量
     */
    public DataRow queryMoMtrllocOfDelMtrl(DataRow params) {
        // Requires org, order, main code and is_main. mtrl_code is not needed because the location
        // query below uses only the main code.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "main_code", "is_main"}, 0x3L);
        DataRow result = DataRowImpl.create();
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code", "main_code"});
        // Locations are always queried with is_main "y", whatever is_main the request carries.
        p.setObject("is_main", "y");
        //查询物料位置
        DataTable dataTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(p);
        List<DataRow> mtrlDetList = Lists.newArrayList();
        for (DataRow dataRow : dataTable.getRows()) {
            DataRow mtrlRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(mtrlRow, dataRow, new String[]{"global_id", "dev_code", "sub_code", "pos_code", "point_str"});
            mtrlDetList.add(mtrlRow);
        }
        result.setObject("mtrl_det", mtrlDetList);
        // When no positions are found, only the empty mtrl_det list is returned, with no t_qty or
        // used_qty.
        if (mtrlDetList.size() == 0) {
            return result;
        }
        //查询t数量
        DataTable moProgTable = smtMoMtrllocAdjCommonService.queryBsMoProg(params);
        BigDecimal tQty = moProgTable.stream().map(e -> e.getNumeric("t_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        result.setNumeric("t_qty", tQty);
        //计算建议消耗数量
        if ("y".equals(params.getString("is_main"))) {
            BigDecimal dosage = BigDecimal.ZERO;
            // Dosage stays zero when the order has no main bs_mn_mtrl row, which makes used_qty
            // zero.
            DataRow mnMtrlMain = smtMoMtrllocAdjCommonService.getBsMnMtrlMain(params);
            if (mnMtrlMain != null) {
                dosage = mnMtrlMain.getNumeric("dosage");
            }
            // Suggested consumption is t_qty × dosage. For example, t_qty 120 with dosage 2 gives
            // used_qty 240.
            BigDecimal usedQty = NumberUtils.multiply(tQty, dosage);
            result.setNumeric("used_qty", usedQty);
            // The text records t_qty, dosage, the product and the current server time. It is later
            // saved as the adjustment's remark.
            String usedQtyRecommend = messageHelper.getAsFormat("smt.msg.0422",
                    tQty, dosage, usedQty, formatHelper.formatDateTime(masterDaoHelper.getServerDateTime())
            );
            result.setString("used_qty_recommend", usedQtyRecommend);
        } else {
            // For a secondary material, used_qty is 0 and used_qty_recommend is the string "0".
            result.setNumeric("used_qty", BigDecimal.ZERO);
            result.setString("used_qty_recommend",String.valueOf(0));
        }
        return result;
    }

    /**
     * 删除物料前检查
     */
    public DataRow checkDelMtrl(DataRow params, DataRow result) {
        // Every field that delMtrl needs must also be present here, so the preview check fails
        // early on incomplete input.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "main_code", "is_main",
                "mtrl_code", "adj_type", "smt_tj_qty"}, 0x3L);
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        int adjType = params.getInt("adj_type");
        StringBuilder messageBuil = new StringBuilder();

        // The order must exist. Its phase_code selects the phase parameter used for the rack-state
        // check below.
        DataRow bsMoDb = checkHelper.checkData("bs_mo", params, 0x3L);
        String phaseCode = bsMoDb.getString("phase_code");

        //检测-相移删除物料
        checkHelper.checkNumberDataRow(params, "smt_tj_qty", 2048L,
                BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);

        //检测LPN状态不是等待使用
        DataTable rackStatLpnTable = queryRackStatLpn(params);
        int prmValue = 0;
        // Phase parameter mesp0009 controls what happens when rack-state LPNs exist: 1 adds a
        // warning line to the prompt, 2 rejects the deletion, and any other value skips the check.
        prmValue = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0009", true);
        if (prmValue == 1) {
            if (rackStatLpnTable.isNotEmpty()) {
                String msg = messageHelper.getAsFormat("mes.msg.0761", mtrlCode);
                messageBuil.append(msg + "\n");
            }
        } else if (prmValue == 2) {
            if (rackStatLpnTable.isNotEmpty()) {
                String msg = messageHelper.getAsFormat("mes.msg.0760", mtrlCode);
                throw new BusinessException(msg);
            }
        }
        // The confirmation question names the adjustment type by its display name.
        messageBuil.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask",
                columnMapHelper.getColumnValueName("adj_type", adjType)));
        // A main deletion appends one more message line to the prompt.
        if ("y".equals(params.getString("is_main"))) {
            messageBuil.append("\n");
            messageBuil.append(messageHelper.getAsFormat("mes.msg.0762"));
        }
        // The accumulated prompt and the caller's result row go to authorConfirm, which fills the
        // returned row.
        smtMoMtrllocAdjCommonService.authorConfirm(messageBuil, result, params);
        return result;
    }
}
