/*
 * Backs the SMT material-change screen: it reads a work order's header data, re-maps the order's
 * current feeding records (bs_mn_lpn rows with lpn_mp_stat 1 or 2) onto a new material-location
 * layout, checks the result, and on save rewrites the order's location, scan, feeder-binding and
 * LPN data in one transaction. getAndValidateDsResult builds the mapped "ds result" table,
 * checkBeforeSave gates the save, and save re-runs the mapping itself before writing. The ds
 * result rows are changed in place (target columns, chpl_stat, is_auto_bind, lpn_mp_stat), and
 * later steps read those changes, so the order of the private steps inside save matters.
 */
package com.renvevex.ims.common.service.smt.pgmmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * 换料Ds Service
 */
public class SmtPgmChangeService extends BaseService {

    /**
     * Creates the MES_ADJ_CODE adjustment code for the backup rows and writes the bs_log and
     * bs_doc_log entries at the end of save.
     */
    @Autowired
    private BsService bsService;

    /**
     * Called once per save to run the pre-form loading removal for the work order.
     */
    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;

    /**
     * Supplies the phase parameters mesp0010 (used as wp_code on scan rows) and mesp0090 (turns on
     * feeder-spec matching).
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Each LPN chosen for offline goes through checkLpnOffline and then saveLpnOffline of this
     * service.
     */
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    /**
     * Used to unbind each feeder collected in the unbind list during save.
     */
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    /**
     * 获取工单信息
     *
     * @param params
     * @return
     */
    public DataRow getBaseData(DataRow params) {
        // org_code, pl_code and mo_code are all required; every lookup below is keyed on them.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code",}, 5L);
        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");

        /*****************************基本信息*******************************/
        DataRow bsPlRow = this.getBsPlRow(orgCode, plCode, false);
        DataRow bsPlSchedRow = this.getBsPlSchedRow(orgCode, moCode);
        DataRow bsMoRow = this.getBsMoRow(orgCode, moCode);
        DataRow bsMoSmtRow = this.getBsMoSmtRow(orgCode, moCode);
        // Phase and product codes come from the MO row, so the MO lookup has to run before the
        // phase and product lookups.
        String phaseCode = bsMoRow.getString("phase_code");
        DataRow bsPhaseRow = this.getBsPhaseRow(orgCode, phaseCode);
        String prodCode = bsMoRow.getString("prod_code");
        DataRow bsProdRow = this.getBsMtrlRow(orgCode, prodCode);
        String tpCode = bsMoRow.getString("tp_code");
        DataRow bsMoTpRow = null;
        // The tp row is only looked up when the MO has a tp_code; otherwise tp_code and tp_name
        // are returned as empty strings.
        if (StringUtils.isNotEmpty(tpCode)) {
            bsMoTpRow = this.getBsMoTpRow(orgCode, moCode, tpCode);
        }
        //查询bs_mo_prog中
        String sql = "select sum(t_qty) t_qtys from bs_mo_prog \n" +
                "where org_code =:org_code \n" +
                "and mo_code =:mo_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataRow bsMoProgRow = masterDaoHelper.selectOne(sql, p);
        // The sum has no GROUP BY, so the query yields one row even when the MO has no bs_mo_prog
        // rows; in that case SQL SUM gives NULL and t_qtys carries that value.
        BigDecimal tQtys = bsMoProgRow.getNumeric("t_qtys");


        /***********************************************************/
        DataRow r = DataRowImpl.create();
        // Only the listed columns are copied; product fields are renamed from mtrl_code, mtrl_name
        // and mtrl_desc to prod_code, prod_name and prod_desc.
        r.addAll(bsPlRow, new String[]{"pl_code", "pl_name"});
        r.addAll(bsPlSchedRow, new String[]{"pbdate", "pedate"});
        r.addAll(bsMoRow, new String[]{"mo_stat", "p_qty", "erp_mo", "mo_mp_stat", "bom_ver"});
        r.setObject("prod_code", bsProdRow.getObject("mtrl_code"));
        r.setObject("prod_name", bsProdRow.getObject("mtrl_name"));
        r.setObject("prod_desc", bsProdRow.getObject("mtrl_desc"));
        r.addAll(bsPhaseRow, new String[]{"phase_code", "phase_name"});
        String tpCodeTmp = "";
        String tpNameTmp = "";
        if (null != bsMoTpRow) {
            tpCodeTmp = bsMoTpRow.getString("tp_code");
            tpNameTmp = bsMoTpRow.getString("tp_name");
        }
        r.setObject("tp_code", tpCodeTmp);
        r.setObject("tp_name", tpNameTmp);
        r.addAll(bsMoSmtRow, new String[]{"bom_side"});
        r.setObject("t_qtys", tQtys);
        return r;
    }


    /**
     * 检查Ds结果，并补充所需信息
     *
     * @param params
     * @return
     */
    public DataRow getAndValidateDsResult(DataRow params) {
        // mtrlloc_table holds the new location layout (rows with mtrl_code, sku_code, dev_code,
        // sub_code, pos_code, pos_type and optionally fed_desc) that the current feeding records
        // are mapped onto.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "un_bind_flg", "mtrlloc_table"}, 5L);
        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String unBindFlg = params.getString("un_bind_flg");
        DataTable mtrllocTable = params.getObject("mtrlloc_table", DataTable.class);

        /******************************检查工单****************************************************/
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        // Only phase_code is used from the MO row, to read mesp0090 for that phase.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        String phaseCode = bsMoRow.getString("phase_code");

        /*************************获取ds_result**************************************/
        DataTable dsResultTable = this.getDsResultTable(orgCode, moCode);
        //获取所有的设备
        Set<String> devCodeSet = mtrllocTable.stream().map(x -> x.getString("dev_code")).collect(Collectors.toSet());
        // Device model rows are fetched once for the distinct devices in the new layout, in
        // batches of up to 500; they supply dmd_code_t in the first pass and is_need_bind in the
        // second.
        List<DataRow> devCodeMdRowList = getDevMdBatch(orgCode, new ArrayList<>(devCodeSet));

        //添加一个测试集的数据，让下面代码兼容自动指定站位分支的逻辑
        DataRow tmpRow = DataRowImpl.create();
        // Placeholder device entry: a lookup for dev_code "-" finds dmd_code "-" and is_need_bind
        // "n" instead of finding nothing.
        tmpRow.setObject("dev_code", "-");
        tmpRow.setObject("dmd_code", "-");
        tmpRow.setObject("is_need_bind", "n");
        devCodeMdRowList.add(tmpRow);

        //MESP0090可以不指定飞达，跳过
        List<DataRow> dsSpareRowList = new ArrayList<>();
        /*******************************************************************************/
        int mesp0090Val = getMesp0090(orgCode, phaseCode);
        // Feeder specs are only loaded when un_bind_flg is "n" and mesp0090 is 1; otherwise
        // dsSpareRowList stays empty and matching below ignores fed_desc. Bound rows with an empty
        // feeder_code add "" to the set, so that value is queried too.
        if (StringUtils.equals(unBindFlg, "n") && mesp0090Val == 1) {
            Set<String> feederCodeSet = dsResultTable.stream().filter(x -> x.existsAndNotEmpty("is_bind") && x.getString("is_bind").equals("y")).map(x -> x.existsAndNotEmpty("feeder_code") ? x.getString("feeder_code") : "").collect(Collectors.toSet());
            dsSpareRowList = getFeederInfoBatch(orgCode, new ArrayList<>(feederCodeSet));
        }
        //每匹配到一个设备，就累加一下location
        List<String> locList = new ArrayList<>();
        // First pass: for each current feeding record, pick a target location in the new layout.
        // Rows arrive from getDsResultTable with chpl_stat 1; only a row that finds a candidate is
        // set to 0 here.
        for (DataRow dsResultRow : dsResultTable.getRows()) {
            String dsResultMtrlCode = dsResultRow.getString("mtrl_code");
            String dsResultIsUseSku = dsResultRow.getString("is_use_sku");
            String dsResultSkuCode = dsResultRow.getString("sku_code");

            String dsResultDevCode = dsResultRow.getString("dev_code");
            String dsResultSubCode = dsResultRow.getString("sub_code");
            String dsResultPosCode = dsResultRow.getString("pos_code");

            // Missing is_bind counts as "n" and missing feeder_code as "", so the feeder-spec
            // branch below is skipped for such rows.
            String dsResultIsBind = dsResultRow.existsAndNotEmpty("is_bind") ? dsResultRow.getString("is_bind") : "n";
            String dsResultFeederCode = dsResultRow.existsAndNotEmpty("feeder_code") ? dsResultRow.getString("feeder_code") : "";
            String dsResultFeederCodeDesc = "";
            //获取指定规格
            if (!CollectionUtils.isEmpty(dsSpareRowList) && StringUtils.equals(dsResultIsBind, "y")) {
                Optional<DataRow> feederCodeFindFirstOptional = dsSpareRowList.stream().filter(x -> StringUtils.equals(dsResultFeederCode, x.getString("feeder_code"))).findFirst();
                if (feederCodeFindFirstOptional.isPresent()) {
                    DataRow dsSpareRow = feederCodeFindFirstOptional.get();
                    dsResultFeederCodeDesc = dsSpareRow.getString("fed_desc");
                }
            }
            Predicate<DataRow> finalPredicate = null;
            Predicate<DataRow> sameMtrlPredicate = null;
            //筛选同料号
            if (StringUtils.equals(dsResultIsUseSku, "y")) {
                sameMtrlPredicate = x -> StringUtils.equals(x.getString("mtrl_code"), dsResultMtrlCode) && StringUtils.equals(x.getString("sku_code"), dsResultSkuCode);
            } else {
                sameMtrlPredicate = x -> StringUtils.equals(x.getString("mtrl_code"), dsResultMtrlCode);
            }

            // When the bound feeder has a spec, a layout row without fed_desc accepts any feeder,
            // and a layout row with fed_desc must match it. Example: feeder spec "8mm" matches
            // layout rows with fed_desc "8mm" or none, but not "12mm".
            if (StringUtils.isNotEmpty(dsResultFeederCodeDesc)) {
                String dsResultFeederCodeDescFinal = dsResultFeederCodeDesc;
                Predicate<DataRow> fedDescPredicate = x -> x.notExistsOrIsEmpty("fed_desc")
                        || (x.existsAndNotEmpty("fed_desc") && x.getString("fed_desc").equals(dsResultFeederCodeDescFinal));
                finalPredicate = sameMtrlPredicate.and(fedDescPredicate);
            } else {
                finalPredicate = sameMtrlPredicate;
            }
            //根据匹配到的信息，匹配同料号的，

            List<DataRowImpl> dsLocList = mtrllocTable.stream().filter(finalPredicate).collect(Collectors.toList());
            //筛选
            if (CollectionUtils.isEmpty(dsLocList)) {
                // No candidate: target columns stay empty and chpl_stat stays 1; the second pass
                // turns this into an error for special material or overwrites it for other
                // material.
                continue;
            }
            //筛选完后，判断ds_result和ds_loc中是否有完全相同的一个，（主要是用包含主副站的情况）
            List<DataRow> dsLocPosCodeRowList = dsLocList.stream().filter(x ->
                    StringUtils.equals(x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_code"),
                            dsResultDevCode + dsResultSubCode + dsResultPosCode)).collect(Collectors.toList());
            //不为空，则取第一个
            DataRow tmpDsLocPosCodeRow = null;
            // A candidate at exactly the row's current dev+sub+pos is preferred, which keeps a
            // record on its own station when the layout still has it; the keys are compared as
            // plain concatenations.
            if (dsLocPosCodeRowList.isEmpty()) {
                //遍历取站位，主要是为了排除已有备料记录的站位
                int tmpIndex = 0;
                // Takes the first candidate whose position is not yet in locList; if every
                // candidate is taken, the last one is used anyway. Example: candidates A, B, C
                // with A and B taken gives C; with all three taken, the index reaches 2 (size - 1)
                // and C is still chosen, so two records can share a target.
                for (DataRow dsLocRow : dsLocList) {
                    String tmpLocDevCode = dsLocRow.getString("dev_code");
                    String tmpLocSubCode = dsLocRow.getString("sub_code");
                    String tmpLocPosCode = dsLocRow.getString("pos_code");
                    //是否有已存在的记录
                    boolean existsInLocList = locList.stream().anyMatch(x -> StringUtils.equals(x, tmpLocDevCode + tmpLocSubCode + tmpLocPosCode));
                    if (existsInLocList && tmpIndex < dsLocList.size() - 1) {
                        tmpIndex++;
                        continue;
                    }
                    tmpDsLocPosCodeRow = dsLocRow;
                    break;
                }
            } else {
                tmpDsLocPosCodeRow = dsLocPosCodeRowList.get(0);
            }

            // tmpDsLocPosCodeRow is set on every path here, because dsLocList is not empty and the
            // loop always assigns its last element if nothing earlier.
            String dmdCodeT = null;
            String tmpDsLocDevCode = tmpDsLocPosCodeRow.getString("dev_code");
            // A device absent from devCodeMdRowList leaves dmd_code_t null.
            Optional<DataRow> devCodeMdFindFirst = devCodeMdRowList.stream().filter(x -> StringUtils.equals(x.getString("dev_code"), tmpDsLocDevCode)).findAny();
            if (devCodeMdFindFirst.isPresent()) {
                DataRow devCodeMdRow = devCodeMdFindFirst.get();
                dmdCodeT = devCodeMdRow.getString("dmd_code");
            }
            //将ds_loc中的数据赋值到ds_result
            dsResultRow.setObject("dev_code_t", tmpDsLocPosCodeRow.getObject("dev_code"));
            dsResultRow.setObject("sub_code_t", tmpDsLocPosCodeRow.getObject("sub_code"));
            dsResultRow.setObject("pos_code_t", tmpDsLocPosCodeRow.getObject("pos_code"));
            dsResultRow.setObject("pos_type_t", tmpDsLocPosCodeRow.getObject("pos_type"));

            dsResultRow.setObject("pl_code_t", plCode);
            dsResultRow.setObject("chpl_stat", 0);   //无错误
            dsResultRow.setObject("dmd_code_t", dmdCodeT);

            //判断不重复累加
            String tmp = tmpDsLocPosCodeRow.getString("dev_code") + tmpDsLocPosCodeRow.getString("sub_code") + tmpDsLocPosCodeRow.getString("pos_code");
            // Each position taken is recorded once, so the next record of the same material moves
            // on to the next free candidate.
            boolean existsInLocList = locList.stream().anyMatch(x -> StringUtils.equals(x, tmp));
            if (!existsInLocList) {
                locList.add(tmp);
            }
        }

        /***********处理不是特殊料的新location*******************************/
        for (DataRow dsResultRow : dsResultTable.getRows()) {
            // Second pass: only special material (mtrl_spcl 1) keeps the target found above; every
            // other row is pointed back at its own position.
            int dsResultMtrlSpcl = dsResultRow.getInt("mtrl_spcl");
            int dsResultChplStat = dsResultRow.getInt("chpl_stat");

            String dsResultIsBind = dsResultRow.getString("is_bind");
            //源备料记录
            String dsResultDevCode = dsResultRow.getString("dev_code");
            String dsResultSubCode = dsResultRow.getString("sub_code");
            String dsResultPosCode = dsResultRow.getString("pos_code");
            //目标备料记录
            String dsResultDevCodeT = dsResultRow.getString("dev_code_t");
            String dsResultSubCodeT = dsResultRow.getString("sub_code_t");
            String dsResultPosCodeT = dsResultRow.getString("pos_code_t");
            int dsResultPosType = dsResultRow.getInt("pos_type");
            String dsResultDmdCode = dsResultRow.getString("dmd_code");

            if (dsResultMtrlSpcl == 1) {
                // chpl_stat still 1 means the first pass found no candidate; the message stored
                // here is what save throws for the first such row.
                if (dsResultChplStat == 1) {
                    String errMsg = messageHelper.getAsFormat("smt.msg.0814");
                    dsResultRow.setObject("err_msg", errMsg);
                    continue;
                }
                //判断是不是同机台换站位绑定，满足条件则is_auto_bind=y
                String isNeedBind = "n";
                // is_need_bind is taken from the source device; devCodeMdRowList only holds
                // devices in the new layout plus the "-" entry, so any other device counts as "n".
                Optional<DataRow> devCodeMdFindFirst = devCodeMdRowList.stream().filter(x -> StringUtils.equals(x.getString("dev_code"), dsResultDevCode)).findFirst();
                if (devCodeMdFindFirst.isPresent()) {
                    isNeedBind = devCodeMdFindFirst.get().getString("is_need_bind");
                }
                // Auto-rebinding applies only when unbinding is off, the record is bound, its
                // target equals its source position exactly and the device model needs binding;
                // save binds these feeders instead of unbinding them.
                if (StringUtils.equals(unBindFlg, "n") && StringUtils.equals(dsResultIsBind, "y")
                        && StringUtils.equals(dsResultDevCode, dsResultDevCodeT) && StringUtils.equals(dsResultSubCode, dsResultSubCodeT) && StringUtils.equals(dsResultPosCode, dsResultPosCodeT)
                        && StringUtils.equals(isNeedBind, "y")) {
                    dsResultRow.setObject("is_auto_bind", "y");
                }
                continue;
            }
            //默认源备料记录和目标备料记录一致
            dsResultRow.setObject("dev_code_t", dsResultDevCode);
            dsResultRow.setObject("sub_code_t", dsResultSubCode);
            dsResultRow.setObject("pos_code_t", dsResultPosCode);
            dsResultRow.setObject("pos_type_t", dsResultPosType);
            dsResultRow.setObject("dmd_code_t", dsResultDmdCode);

            dsResultRow.setObject("pl_code_t", plCode);
            dsResultRow.setObject("chpl_stat", 0);  //无错误
        }
        // A fresh mtrlloc_id is generated on every call, so the table save recomputes has
        // different ids from the one returned to the screen.
        dsResultTable.forEach(x -> {
            x.setObject("mtrlloc_id", uuidHelper.next());
            x.setObject("org_code", orgCode);
            x.setObject("mo_code", moCode);
        });
        DataRow r = DataRowImpl.create();
        r.setObject("ds_result_table", dsResultTable);
        return r;
    }

    //检查准备保存
    public DataRow checkBeforeSave(DataRow params) {
        // ds_result_table here is the table sent back by the caller, so the error check reads the
        // chpl_stat values it carries.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "ds_result_table"}, 5L);
        DataRow r = DataRowImpl.create();
        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");
        DataTable dsResultTable = params.getObject("ds_result_table", DataTable.class);
        // mtrlloc_table is optional as a parameter, but an absent or empty table is replaced by an
        // empty one and rejected two checks below.
        DataTable mtrllocTable = params.existsAndNotEmpty("mtrlloc_table") ? params.getObject("mtrlloc_table", DataTable.class) : new DataTable();
        String hasConfirm = params.existsAndNotEmpty("has_confirm") ? params.getString("has_confirm") : "n";

        //判断是否有错误数据
        boolean hasErr = dsResultTable.stream().anyMatch(x -> x.getInt("chpl_stat") == 1);
        if (hasErr) {
            String msg = messageHelper.getAsFormat("smt.msg.0815");
            throw new BusinessException(msg);
        }
        //判断是否都进行备料了
        if (mtrllocTable.isEmpty()) {
            String msg = messageHelper.getAsFormat("smt.msg.0816");
            throw new BusinessException(msg);
        }

        //检查工单状态
        this.checkMo(orgCode, plCode, moCode);

        // When has_confirm is missing or "n", the result carries confirm_msg; any other value
        // skips it, and has_confirm is echoed back either way.
        if (StringUtils.equals(hasConfirm, "n")) {
            String msg = messageHelper.get("smt.msg.0817");
            r.setObject("confirm_msg", msg);
        }
        r.setObject("has_confirm", hasConfirm);
        return r;
    }

    /**
     * 保存
     * 1、重新校验备料结果。（重要）
     * 2、插入bs_mo_mtrlloc_bak中，用adj_code进行关联(bs_doc_log)
     * 3、删除上料记录，并调用预设离线
     * 4、解绑所有解绑的飞达
     * 5、删除并根据dsResult插入bs_mo_mtrlloc
     * 6、更新所有的飞达和机台的绑定关系
     * 7、更新lpn的记录
     * 8、将所有的未上料的数据，调用预设离线
     * 9、保存log
     *
     * @param params
     */
    @MasterTransactional
    public void save(DataRow params) {
        // The same params are passed on to getAndValidateDsResult, which is why un_bind_flg and
        // mtrlloc_table are required here too; reason is read but only checked for presence.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "mtrlloc_table", "un_bind_flg", "reason"}, 5L);
        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        String moCode = params.getString("mo_code");
        String unBindFlg = params.getString("un_bind_flg");
        String reason = params.getString("reason");
        DataTable mtrllocTable = params.getObject("mtrlloc_table", DataTable.class);


        /*********************校验工单*********************************/
        DataRow bsMoRow = this.getBsMoRow(orgCode, moCode);
        // The phase is read from the MO so mesp0010 can be looked up for the scan rows.
        String phaseCode = bsMoRow.getString("phase_code");


        /******************************重新检验ds*****************************************/
        DataRow tmpDsResultReturnRow = this.getAndValidateDsResult(params);
        // The mapping is recomputed from the database instead of trusting a table from the caller,
        // so save sees the same result rules as the screen.
        DataTable dsResultTable = tmpDsResultReturnRow.getObject("ds_result_table", DataTable.class);
        // Only special-material rows can still have chpl_stat 1 after remapping, and each of them
        // carries an err_msg.
        Optional<DataRowImpl> dsResultFindFirst = dsResultTable.stream().filter(x -> x.getInt("chpl_stat") == 1).findFirst();
        if (dsResultFindFirst.isPresent()) {
            String errMsg = dsResultFindFirst.get().getString("err_msg");
            throw new BusinessException(errMsg);
        }
        /**获取三种需要处理的数据******************************************/
        DataRow returnRow = this.getBindAndUnBindAndOffLineList(dsResultTable);
        // This split also sets lpn_mp_stat to 3 on duplicate offline rows inside dsResultTable,
        // and deleteAndInsertBsMoMtrlloc and updateBsMnLpn read that column, so it must run before
        // them.
        List<DataRow> unBindFedList = returnRow.getObject("unbind_fed_ds_result_row_list", List.class);
        List<DataRow> bindFedList = returnRow.getObject("bind_fed_ds_result_row_list", List.class);
        List<DataRow> offLineRowList = returnRow.getObject("offline_ds_result_row_list", List.class);
        /********插入bs_mo_mtrlloc_bak***************************************************/
        this.insertMoMtrllocToBak(orgCode, moCode);
        //删除mes_mo_sub_scan和mes_mo_tray_scan
        this.deleteMesMoSubScan(orgCode, moCode);
        this.deleteMesMoTrayScan(orgCode, moCode);

        //调用预形态上料确认库存
        this.invokeSmtRemovePreSl(orgCode, moCode);

        // mesp0010 becomes wp_code on every scan row inserted below.
        String mesp0010Val = this.getMesp0010(orgCode, phaseCode);
        // The scan inserts get a separate list holding the same row objects as mtrlloc_table.
        List<DataRow> tmpList = new ArrayList<>(mtrllocTable.getRows());
        //按location插入到mes_mo_sub_scan和mes_mo_tray_scan
        this.insertMesMoSubScan(orgCode, moCode, mesp0010Val, tmpList);
        this.insertMesMoTrayScan(orgCode, moCode, mesp0010Val, tmpList);

        //离线 dsResultList中lpn_mp_stat为2的数据
        this.invokeOffLine(orgCode, offLineRowList);
        /********************************************************/
        //解绑
        this.invokeUnBindFeederCode(orgCode, unBindFedList);

        //删除并插入bs_mo_mtrlloc
        this.deleteAndInsertBsMoMtrlloc(orgCode, moCode, dsResultTable, mtrllocTable);

        //更新bs_spare中的
        this.updateBsSpare(orgCode, plCode, bindFedList);

        //更新bs_mn_lpn中的location信息
        this.updateBsMnLpn(orgCode, plCode, moCode, mtrllocTable, dsResultTable);

        //删除离线wms_hand_alarm
        this.deleteWmsHandAlarm(orgCode, moCode);

        //插log
        this.insertBsDocLog(orgCode, moCode);
    }


    /**
     * 获取需要解绑、绑定的飞达、离线的数据
     *
     * @param dsResultTable
     */
    private DataRow getBindAndUnBindAndOffLineList(DataTable dsResultTable) {
        // Each list holds ds result rows (or small lpn rows) with at most one entry per feeder or
        // per position, so the follow-up calls in save act once per feeder and once per position.
        List<DataRow> unBindFedList = new ArrayList<>();//解绑的料站表
        List<DataRow> bindFedList = new ArrayList<>();  //绑定的料站表
        List<DataRow> offLineRowList = new ArrayList<>();//离线的lpnid list 根据备料记录中的lpn_id of offLineRowList
        List<String> tmpList = new ArrayList<>();
        for (DataRow dsResultRow : dsResultTable.getRows()) {
            String dsResultLpnId = dsResultRow.getString("lpn_id");
            String dsResultLpn = dsResultRow.getString("lpn");
            String dsResultIsBind = dsResultRow.getString("is_bind");
            String dsResultIsAutoBind = dsResultRow.getString("is_auto_bind");
            String dsResultFeederCode = dsResultRow.getString("feeder_code");
            int dsResultLpnMpStat = dsResultRow.getInt("lpn_mp_stat");
            String dsResultMainCode = dsResultRow.getString("main_code");
            String dsResultDevCode = dsResultRow.getString("dev_code");
            String dsResultSubCode = dsResultRow.getString("sub_code");
            String dsResultPosCode = dsResultRow.getString("pos_code");
            //处理解绑的数据
            if (StringUtils.equals(dsResultIsBind, "y") && StringUtils.equals(dsResultIsAutoBind, "n") && StringUtils.isNotEmpty(dsResultFeederCode)) {
                //是绑定的确有feeder_code，则判断一下是否存在，不存在放入到待解绑列表中
                boolean anyMatch = unBindFedList.stream().anyMatch(x -> StringUtils.equals(x.getString("feeder_code"), dsResultFeederCode));
                // A feeder is unbound when its record is bound and was not marked for
                // auto-rebinding; duplicates of a feeder code are added only once.
                if (!anyMatch) {
                    unBindFedList.add(dsResultRow);
                }
            }
            //将当前的备料记录，加入到离线list中
            String tmp = dsResultMainCode + dsResultDevCode + dsResultSubCode + dsResultPosCode;
            // The key uses the source main_code+dev_code+sub_code+pos_code. Given the query order,
            // the first lpn_mp_stat 2 row per key is the one with the highest loaded ld_inc (bound
            // before unbound on ties); it is offlined and later rows at that key become 3.
            boolean anyMatch = tmpList.stream().anyMatch(x -> StringUtils.equals(x, tmp));
            if (dsResultLpnMpStat == 2 && !anyMatch) {
                DataRow offlineRow = DataRowImpl.create();
                offlineRow.setObject("lpn_id", dsResultLpnId);
                offlineRow.setObject("lpn", dsResultLpn);
                offLineRowList.add(offlineRow);
                //记录下，同机台类型，不要重复添加离线数据
                tmpList.add(dsResultMainCode + dsResultDevCode + dsResultSubCode + dsResultPosCode);
            } else if (dsResultLpnMpStat == 2) {
                //omp一个工单同机台类型上料只能占用一个料架上料记录
                dsResultRow.setObject("lpn_mp_stat", 3);
            }
        }

        //处理绑定的数据
        for (DataRow dsResultRow : dsResultTable.getRows()) {
            String dsResultIsBind = dsResultRow.getString("is_bind");
            String dsResultIsAutoBind = dsResultRow.getString("is_auto_bind");
            String dsResultFeederCode = dsResultRow.getString("feeder_code");
            // This pass runs after the first loop so unBindFedList is complete; a feeder already
            // set for unbinding is never also rebound.
            boolean anyMatch = unBindFedList.stream().anyMatch(x -> StringUtils.equals(x.getString("feeder_code"), dsResultFeederCode));
            // is_auto_bind is "n" from the query and only set to "y" by the second pass of
            // getAndValidateDsResult, so only special-material records that kept their exact
            // position can be rebound.
            if (StringUtils.equals(dsResultIsBind, "y")
                    && StringUtils.equals(dsResultIsAutoBind, "y")
                    && StringUtils.isNotEmpty(dsResultFeederCode)
                    && !anyMatch) {
                //只取同机台类型中一个有上料记录的备料记录绑定即可
                boolean hasFeederCode = bindFedList.stream().anyMatch(x -> StringUtils.equals(x.getString("feeder_code"), dsResultFeederCode));
                if (!hasFeederCode) {
                    bindFedList.add(dsResultRow);
                }
            }
        }
        DataRow r = DataRowImpl.create();
        r.setObject("unbind_fed_ds_result_row_list", unBindFedList);
        r.setObject("bind_fed_ds_result_row_list", bindFedList);
        r.setObject("offline_ds_result_row_list", offLineRowList);
        return r;
    }

    /**
     * 将原先的加上adj_code存储起来
     *
     * @param orgCode
     * @param moCode
     */
    private void insertMoMtrllocToBak(String orgCode, String moCode) {
        //生成adjCode作为关联
        DataRow codeParams = new DataRowImpl();
        // Runs in save before deleteAndInsertBsMoMtrlloc, so the copied rows are the layout about
        // to be replaced; all copies share one adj_code generated from the MES_ADJ_CODE rule.
        codeParams.setString("org_code", orgCode);
        codeParams.setString("dn_rule_code", "MES_ADJ_CODE");
        String adjCode = bsService.createCode(codeParams);

        String sql = "select * from bs_mo_mtrlloc \n" +
                " where org_code=:org_code \n" +
                " and mo_code=:mo_code";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataTable tmpTable = masterDaoHelper.select(sql, p);

        // Audit columns are nulled on the copies so the backup rows do not carry the values of the
        // source rows.
        tmpTable.forEach(x -> {
            //添加adjCode
            x.setObject("adj_code", adjCode);
            //移除掉主备档字段
            x.setNull(new String[]{"created_by", "created_date", "updated_by", "updated_date"});
        });
        masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", tmpTable);

    }

    /**
     * 删除上为扫描表
     *
     * @param orgCode
     * @param moCode
     */
    private void deleteMesMoSubScan(String orgCode, String moCode) {
        // Removes every sub-station scan row of the work order; insertMesMoSubScan rebuilds them
        // from the new layout later in save.
        String sql = "delete from mes_mo_sub_scan \n" +
                " where org_code=:org_code and mo_code=:mo_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        masterDaoHelper.update(sql, p);
    }

    /**
     * Removes every tray scan row of the work order; insertMesMoTrayScan rebuilds them later in
     * save.
     */
    private void deleteMesMoTrayScan(String orgCode, String moCode) {
        String sql = "delete from mes_mo_tray_scan \n" +
                " where org_code=:org_code \n" +
                " and mo_code=:mo_code";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        masterDaoHelper.update(sql, p);
    }

    /**
     * Parameter keys carry the "a" prefix expected by smtRemovePreSL; remove_tag is fixed at 2 and
     * the remark is the localized message smt.msg.1386.
     */
    private void invokeSmtRemovePreSl(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", orgCode);
        p.setObject("amo_code", moCode);
        p.setObject("remove_tag", 2);
        p.setObject("aremark", messageHelper.get("smt.msg.1386"));

        smtRelieveCommonService.smtRemovePreSL(p);

    }

    /**
     * 预形态上料相关逻辑，扫描相关的逻辑
     *
     * @param orgCode
     * @param moCode
     * @param mesp0010Val
     * @param unUsedupLpnMpStatRowList
     */
    private void insertMesMoSubScan(String orgCode, String moCode, String mesp0010Val, List<DataRow> unUsedupLpnMpStatRowList) {
        //不需要上料的（不需要进行扫描站位）筛选出来，根据dev_code和sub_code分组

        Map<String, DataRow> devSubCodeMap = unUsedupLpnMpStatRowList.stream()
                .filter(x -> x.getInt("pos_type") == 1 || x.getInt("pos_type") == 3)
                .map(x -> {
                    // Each row is cut down to dev_code and sub_code so the later addAll copies
                    // only those two keys into the scan row.
                    DataRow tmp1 = DataRowImpl.create();
                    tmp1.addAll(x, new String[]{"dev_code", "sub_code"});
                    return tmp1;
                })
                .collect(Collectors.groupingBy(x -> x.getString("dev_code") + x.getString("sub_code")
                        , Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));

        // One scan row per distinct device and sub-station with pos_type 1 or 3. Example: layout
        // rows (D1,S1,type 1), (D1,S1,type 3), (D1,S2,type 1) and (D2,S1,type 2) give two rows,
        // D1/S1 and D1/S2.
        List<DataRow> insertRowList = new ArrayList<>();
        for (Map.Entry<String, DataRow> entry : devSubCodeMap.entrySet()) {
            DataRow devSubCodeRow = entry.getValue();
            DataRow tmp = DataRowImpl.create();
            tmp.setObject("org_code", orgCode);
            tmp.setObject("mo_code", moCode);
            tmp.setObject("wp_code", mesp0010Val);
            tmp.addAll(devSubCodeRow);
            tmp.setObject("is_send_scan", "n");
            tmp.setObject("is_prod_scan", "n");
            insertRowList.add(tmp);
        }

        masterDaoHelper.insertTable("mes_mo_sub_scan", insertRowList);
    }

    /**
     * pos_type 2 positions are tracked per device only, so one tray scan row is inserted for each
     * distinct dev_code.
     */
    private void insertMesMoTrayScan(String orgCode, String moCode, String mesp0010Val, List<DataRow> unUsedupLpnMpStatRowList) {
        //不需要上料的（不需要进行扫描站位）筛选出来，根据dev_code分组
        //获取dev_code并进行去重
        Set<String> devCodeSet = unUsedupLpnMpStatRowList.stream()
                .filter(x -> x.getInt("pos_type") == 2)
                .map(x -> x.getString("dev_code"))
                .collect(Collectors.toSet());

        List<DataRow> insertRowList = new ArrayList<>();
        for (String devCode : devCodeSet) {
            DataRow tmp = DataRowImpl.create();
            tmp.setObject("org_code", orgCode);
            tmp.setObject("mo_code", moCode);
            tmp.setObject("wp_code", mesp0010Val);
            tmp.setObject("dev_code", devCode);
            tmp.setObject("is_send_scan", "n");
            tmp.setObject("is_prod_scan", "n");
            insertRowList.add(tmp);
        }
        masterDaoHelper.insertTable("mes_mo_tray_scan", insertRowList);
    }

    /**
     * One fresh output row is created per LPN and passed to both checkLpnOffline and
     * saveLpnOffline, so the save call sees what the check wrote; lpn_offline_all "n" limits each
     * call to the given LPN.
     */
    private void invokeOffLine(String orgCode, List<DataRow> offLineRowList) {
        for (DataRow row : offLineRowList) {
            String lpnId = row.getString("lpn_id");
            //输入输出参数都是单个的，所以可以放在一个循环里面
            DataRow lpnRow = new DataRowImpl();
            lpnRow.setObject("aorg_code", orgCode);
            lpnRow.setObject("alpn_id", lpnId);
            lpnRow.setObject("lpn_offline_all", "n");
            DataRow dataRow = DataRowImpl.create();
            mesLpnOfflineService.checkLpnOffline(lpnRow, dataRow);
            mesLpnOfflineService.saveLpnOffline(lpnRow, dataRow);
        }
    }

    /**
     * unBindFedList already holds one row per feeder code, so each feeder is unbound once.
     */
    private void invokeUnBindFeederCode(String orgCode, List<DataRow> unBindFedList) {
        for (DataRow row : unBindFedList) {
            String feederCode = row.getString("feeder_code");

            DataRow p = DataRowImpl.create();
            p.setObject("aorg_code", orgCode);
            p.setObject("afeeder_code", feederCode);
            smtEquipCommonService.smtFeederUnBindById(p);

        }
    }

    /**
     * Replaces the whole layout of the work order: all existing bs_mo_mtrlloc rows for it are
     * deleted, then every row of mtrlloc_table is inserted.
     */
    private void deleteAndInsertBsMoMtrlloc(String orgCode, String moCode, DataTable dsResultTable, DataTable mtrllocTable) {
        String sql = "delete from bs_mo_mtrlloc \n" +
                " where org_code=:org_code \n" +
                " and mo_code=:mo_code";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        masterDaoHelper.update(sql, p);
        //判断dsResultTable的上料标记存在
        mtrllocTable.forEach(x -> {
            String mainCode = x.getString("main_code");
            String devCode = x.getString("dev_code");
            String subCode = x.getString("sub_code");
            String posCode = x.getString("pos_code");
            // fbl_cmp is "y" when some record with the same main_code was mapped to this position
            // and is still lpn_mp_stat 1; offlined (2) and duplicate (3) records do not count.
            boolean anyMatch = dsResultTable.stream().anyMatch(y ->
                    StringUtils.equals(y.getString("main_code"), mainCode)
                            && StringUtils.equals(y.getString("dev_code_t"), devCode)
                            && StringUtils.equals(y.getString("sub_code_t"), subCode)
                            && StringUtils.equals(y.getString("pos_code_t"), posCode)
                            && y.getInt("lpn_mp_stat") == 1
            );
            //上料标记存在为y不存在为n
            if (anyMatch) {
                x.setObject("fbl_cmp", "y");
            } else {
                x.setObject("fbl_cmp", "n");
            }
            // nctl_ld defaults to "n" when missing or empty.
            if (x.notExistsOrIsEmpty("nctl_ld")) {
                x.setObject("nctl_ld", "n");
            }
        });
        masterDaoHelper.insertTable("bs_mo_mtrlloc", mtrllocTable);
    }

    /**
     * Moves each rebound feeder to the order's line and its target device.
     */
    private void updateBsSpare(String orgCode, String plCode, List<DataRow> bindFedList) {
        List<DataRow> updateRowList = new ArrayList<>();
        for (DataRow row : bindFedList) {
            String feederCode = row.getString("feeder_code");
            String devCodeT = row.getString("dev_code_t");
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("spare_code", feederCode);
            // The feeder must exist in bs_spare; its current key and location are read so they can
            // be passed as the old_* values.
            DataRow bsSpareRow = checkHelper.checkData("bs_spare", p, 5L);
            // The same parameter row is cleared and reused for the update, dropping the lookup
            // keys before the new values are set.
            p.clear();
            p.setObject("pl_code", plCode);
            p.setObject("dev_code", devCodeT);
            p.setObject("old_org_code", bsSpareRow.getObject("org_code"));
            p.setObject("old_spare_code", bsSpareRow.getObject("spare_code"));
            p.setObject("old_pl_code", bsSpareRow.getObject("pl_code"));
            p.setObject("old_dev_code", bsSpareRow.getObject("dev_code"));
            updateRowList.add(p);
        }
        masterDaoHelper.updateTable("bs_spare", updateRowList);
    }

    /**
     * Rows marked 3 as duplicate offline records are skipped; each remaining record gets its line
     * and target position, plus a bs_log entry.
     */
    private void updateBsMnLpn(String orgCode, String plCode, String moCode, DataTable mtrllocTable, DataTable dsResultTable) {
        List<DataRow> unUsedupRowList = dsResultTable.stream().filter(x -> x.getInt("lpn_mp_stat") != 3).collect(Collectors.toList());
        Set<Long> mnIncSet = unUsedupRowList.stream().map(x -> x.getLong("mn_inc")).collect(Collectors.toSet()); //去重
        //先从bs_mn_lpn中获取旧数据
        List<DataRow> bsMnLpnRowList = getBsMnLpnRowBatch(new ArrayList<>(mnIncSet));

        List<DataRow> bsLogRowList = new ArrayList<>();
        List<DataRow> updateRowList = new ArrayList<>();
        for (DataRow row : unUsedupRowList) {
            long mnInc = row.getLong("mn_inc");
            String mainCode = row.getString("main_code");
            String devCodeT = row.getString("dev_code_t");
            String subCodeT = row.getString("sub_code_t");
            String posCodeT = row.getString("pos_code_t");
            int posTypeT = row.getInt("pos_type_t");
            //获取旧的mn_inc
            Optional<DataRow> findFirst = bsMnLpnRowList.stream().filter(x -> x.getLong("mn_inc") == mnInc).findFirst();
            if (!findFirst.isPresent()) {
                String mnIncName = messageHelper.getColumn("mn_inc");
                String msg = messageHelper.getAsFormat("common.undefined.with.org", mnIncName, mnInc, orgCode);
                throw new BusinessException(msg);
            }
            DataRow oldBsMnLpnRow = findFirst.get();
            //根据小料在mtrllocTable上取对应的dosage,如果dosage为空计算异常，指小料的dosage为0
            Optional<DataRowImpl> findFirstOptional = mtrllocTable.stream().filter(x ->
                    StringUtils.equals(x.getString("main_code"), mainCode)
                            && StringUtils.equals(x.getString("dev_code"), devCodeT)
                            && StringUtils.equals(x.getString("sub_code"), subCodeT)
                            && StringUtils.equals(x.getString("pos_code"), posCodeT)
            ).findFirst();
            // The dosage comes from the layout row at the record's main_code and target position;
            // with no such row it stays zero.
            BigDecimal dosage = BigDecimal.ZERO;//默认0
            if (findFirstOptional.isPresent()) {
                dosage = findFirstOptional.get().getNumeric("dosage");
            }

            //准备更新bs_mn_lpn所需的字段
            DataRow p = DataRowImpl.create();
            p.setObject("pl_code", plCode);
            p.setObject("dev_code", devCodeT);
            p.setObject("sub_code", subCodeT);
            p.setObject("pos_code", posCodeT);
            p.setObject("pos_type", posTypeT);
            p.setObject("dosage", dosage);   //根据补充信息的dev sub pos pos_type 到mtrlloc中进行匹配，将dosage维护到bs_mn_lpn
            // The old_* values are the record's current bs_mn_lpn values, placed next to the new
            // ones in the same update row.
            p.setObject("old_mn_inc", oldBsMnLpnRow.getObject("mn_inc"));
            p.setObject("old_pl_code", oldBsMnLpnRow.getObject("pl_code"));
            p.setObject("old_dev_code", oldBsMnLpnRow.getObject("dev_code"));
            p.setObject("old_sub_code", oldBsMnLpnRow.getObject("sub_code"));
            p.setObject("old_pos_code", oldBsMnLpnRow.getObject("pos_code"));
            p.setObject("old_pos_type", oldBsMnLpnRow.getObject("pos_type"));
            p.setObject("old_dosage", oldBsMnLpnRow.getObject("dosage"));
            updateRowList.add(p);

            DataRow logRow = DataRowImpl.create();
            logRow.addAll(row, new String[]{"lpn_id", "lpn", "mtrl_code"});
            // The update row is stored under the key upadteParamObj so the logging loop below can
            // copy it into the log entry.
            logRow.setObject("upadteParamObj", p);
            bsLogRowList.add(logRow);
        }
        // All bs_mn_lpn rows are updated in one call before any log entry is written.
        masterDaoHelper.updateTable("bs_mn_lpn", updateRowList);

        //插入bs_log
        for (DataRow logRow : bsLogRowList) {
            DataRow updateParam = logRow.getObject("upadteParamObj", DataRow.class);
            BsLogDto bsLog = new BsLogDto();
            DataRow body = bsLog.getBody();
            body.setObject("org_code", orgCode);
            body.setObject("evt_code", "EVT_MES00033");
            // Each log entry is stamped with the database server time and the current user, and
            // carries the update values under bs_mn_lpn.
            body.setObject("evt_date", masterDaoHelper.getServerDateTime());
            body.setObject("evt_by", requestHelper.getUser().getUserCode());
            body.setObject("lpn_id", logRow.getObject("lpn_id"));
            body.setObject("lpn", logRow.getObject("lpn"));
            body.setObject("mtrl_code", logRow.getObject("mtrl_code"));
            body.setObject("mo_code", moCode);
            bsLog.add("bs_mn_lpn").addAll(updateParam);
            bsService.insertBsLog(bsLog);
        }
    }

    /**
     * Removes all wms_hand_alarm rows of the work order.
     */
    private void deleteWmsHandAlarm(String orgCode, String moCode) {
        String sql = "delete from wms_hand_alarm \n" +
                " where org_code=:org_code \n" +
                " and mo_code=:mo_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        masterDaoHelper.update(sql, p);
    }

    /**
     * One document log entry per save, using the same event code as the per-LPN logs, with the
     * work order as the document and doc_src_type 3.
     */
    private void insertBsDocLog(String orgCode, String moCode) {
        BsLogDto bsDocLogDto = new BsLogDto();
        DataRow body = bsDocLogDto.getBody();
        body.setObject("org_code", orgCode);
        body.setObject("evt_code", "EVT_MES00033");
        body.setObject("doc_code", moCode);
        body.setObject("doc_src_type", 3);
        bsService.insertBsDocLog(bsDocLogDto);

    }


    /**
     * 批量获取小料
     *
     * @param mnIncList
     * @return
     */
    private List<DataRow> getBsMnLpnRowBatch(List<Long> mnIncList) {
        // Queries in chunks of at most 500 ids; a chunk is sent when it reaches 500 or at the last
        // id. Example: 1200 ids give queries of 500, 500 and 200, and an empty list sends no query
        // and returns an empty list.
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select mn_inc,pl_code,dev_code,sub_code,pos_code,pos_type,dosage \n" +
                " from bs_mn_lpn \n" +
                " where mn_inc in (:mn_inc_list)";
        List<Long> tmpList = new ArrayList<>();
        int segIndex = 0;
        for (int i = 0; i < mnIncList.size(); i++) {
            tmpList.add(mnIncList.get(i));
            segIndex++;
            if (segIndex >= 500 || (i >= mnIncList.size() - 1)) {
                DataRow p = DataRowImpl.create();
                p.setObject("mn_inc_list", tmpList);
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    resultList.addAll(tmpTable.getRows());
                }
                tmpList.clear();
                segIndex = 0;
            }
        }

        return resultList;
    }


    /**
     * 获取原始的换料信息
     *
     * @param orgCode
     * @param moCode
     * @return
     */
    private DataTable getDsResultTable(String orgCode, String moCode) {

        // Each row starts with chpl_stat 1, is_auto_bind 'n', pos_type_t 0 and null dmd_code_t and
        // err_msg, which getAndValidateDsResult then overwrites. Rows are sorted by position, then
        // loaded records by ld_inc descending (none counts as 0), then bound before unbound.
        String sql = "select a.mn_inc ,a.is_bind ,a.feeder_code ,a.pl_code_t ,a.dev_code_t ,a.sub_code_t ,a.pos_code_t ,0 pos_type_t , \n" +
                " a.pl_code,a.dev_code,c.dmd_code ,a.sub_code ,a.pos_code ,a.pos_type ,a.sku_code ,a.mtrl_code ,b.is_led , \n" +
                " b.mtrl_name ,b.mtrl_desc ,b.munit ,a.lpn_id ,a.lpn ,a.lpn_mp_stat ,a.mtrl_spcl ,a.dosage ,a.is_main ,a.main_code ,a.remain_qty ,b.is_use_sku , \n" +
                " 'n' is_auto_bind ,null dmd_code_t ,1 chpl_stat ,null err_msg \n" +
                " from bs_mn_lpn a \n" +
                " left join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
                " left join bs_dev c on a.org_code =c.org_code and a.dev_code =c.dev_code \n" +
                " left join mes_mo_mtrl_ld d on a.org_code =d.org_code and a.mn_inc =d.mn_inc and d.ld_stat =1 \n" +
                " where a.org_code =:org_code and a.mn_code =:mo_code \n" +
                " and a.lpn_mp_stat in (1,2) \n" +
                " order by a.main_code ,a.dev_code ,a.sub_code ,a.pos_code , \n" +
                " case when d.ld_inc is null then 0 else d.ld_inc end desc , \n" +
                " a.is_bind desc \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return masterDaoHelper.select(sql, p);
    }


    /**
     * Left join: a device with no model row still returns, with null dmd_code and is_need_bind.
     * Batching matches getBsMnLpnRowBatch, 500 codes per query.
     */
    private List<DataRow> getDevMdBatch(String orgCode, List<String> devCodeList) {
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select a.dev_code ,b.dmd_code ,b.is_need_bind  \n" +
                " from bs_dev a \n" +
                " left join bs_dev_md_smt b on a.org_code =b.org_code and a.dmd_code =b.dmd_code \n" +
                " where a.org_code =:org_code \n" +
                " and a.dev_code in (:dev_code_list)";
        List<String> tmpList = new ArrayList<>();
        int segIndex = 0;
        for (int i = 0; i < devCodeList.size(); i++) {
            tmpList.add(devCodeList.get(i));
            segIndex++;
            if (segIndex >= 500 || (i >= devCodeList.size() - 1)) {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", orgCode);
                p.setObject("dev_code_list", tmpList);
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    resultList.addAll(tmpTable.getRows());
                }
                tmpList.clear();
                segIndex = 0;
            }
        }
        return resultList;
    }


    /**
     * spare_code is returned as feeder_code so rows can be matched against ds result feeder codes;
     * a feeder without a model row gets a null fed_desc.
     */
    private List<DataRow> getFeederInfoBatch(String orgCode, List<String> feederCodeList) {
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select a.spare_code feeder_code ,b.fed_desc \n" +
                " from bs_spare a \n" +
                " left join bs_spare_md_feeder b on a.org_code =b.org_code and a.smd_code =b.smd_code \n" +
                " where a.org_code =:org_code and a.spare_code in (:feeder_code_list)";

        List<String> tmpList = new ArrayList<>();
        int segIndex = 0;
        for (int i = 0; i < feederCodeList.size(); i++) {
            tmpList.add(feederCodeList.get(i));
            segIndex++;
            if (segIndex >= 500 || (i >= feederCodeList.size() - 1)) {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", orgCode);
                p.setObject("feeder_code_list", tmpList);
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    resultList.addAll(tmpTable.getRows());
                }
                tmpList.clear();
                segIndex = 0;
            }
        }

        return resultList;
    }


    /**
     * checkUserPlPower picks a different check code for the same lookup; the only caller passes
     * false.
     */
    private DataRow getBsPlRow(String orgCode, String plCode, boolean checkUserPlPower) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        if (checkUserPlPower) {
            return checkHelper.checkData("bs_pl", p, 4101L);
        } else {
            return checkHelper.checkData("bs_pl", p, 5L);
        }
    }

    /**
     * Single-row lookup of the work order by org and MO code through checkHelper.checkData.
     */
    private DataRow getBsMoRow(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);

        return checkHelper.checkData("bs_mo", p, 5L);
    }

    /**
     * Single-row lookup of the work order's SMT data; getBaseData reads only bom_side from it.
     */
    private DataRow getBsMoSmtRow(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return checkHelper.checkData("bs_mo_smt", p, 5L);
    }

    /**
     * Single-row lookup of the schedule in bs_mo_sched by org and MO code; getBaseData reads
     * pbdate and pedate.
     */
    private DataRow getBsPlSchedRow(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return checkHelper.checkData("bs_mo_sched", p, 5L);
    }

    /**
     * Single-row lookup keyed on org, MO and tp code; only called when the MO has a tp_code.
     */
    private DataRow getBsMoTpRow(String orgCode, String moCode, String tpCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("tp_code", tpCode);
        return checkHelper.checkData("bs_mo_tp", p, 5L);
    }

    /**
     * Single-row lookup of the phase by org and phase code.
     */
    private DataRow getBsPhaseRow(String orgCode, String phaseCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("phase_code", phaseCode);
        return checkHelper.checkData("bs_phase", p, 5L);
    }

    /**
     * Single-row lookup of a material by org and material code; getBaseData uses it for the
     * product.
     */
    private DataRow getBsMtrlRow(String orgCode, String mtrlCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mtrl_code", mtrlCode);
        return checkHelper.checkData("bs_mtrl", p, 5L);
    }

    /********************************
     * bs_phase_prm
     ********************************/

    private String getMesp0010(String orgCode, String phaseCode) {
        // Phase parameter read as a string; save uses it as wp_code on the scan rows.
        String mesp0010 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0010", false);

        return mesp0010;
    }

    private int getMesp0090(String orgCode, String phaseCode) {
        // Falls back to 0, so feeder-spec matching in getAndValidateDsResult only runs when the
        // phase sets it to 1.
        int mesp0090 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0090", 0);

        return mesp0090;
    }


    /**
     * The work order must belong to the given line and have mo_stat 1, 2 or 5, passed as a list
     * under _stat_values_in_mo_stat; checkBeforeSave ignores the returned row.
     */
    private DataRow checkMo(String orgCode, String plCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        p.setObject("mo_code", moCode);
        p.setObject("_stat_values_in_mo_stat", Arrays.asList(new Integer[]{1, 2, 5}));
        DataRow tmpRow = checkHelper.checkData("bs_mo", p, 38280596850497581L);
        return tmpRow;
    }
}
