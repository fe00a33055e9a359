/*
 * Keeps the records that depend on a work order's material allocation (bs_mo_mtrlloc) in step
 * after that allocation has been adjusted, and offers the lookups that adjustment screens use.
 * commonSave is the main path: it unlinks and links devices in mes_mo_eam, deletes and adds
 * sub-board and tray scan rows, then, with the bs_mo row it loads, updates the preparation status,
 * may add bs_queue rows and moves devices onto or off the order's line. dealIotClearDev is called
 * on its own; it compares current devices with the bs_mo_mtrlloc_bak rows for adj_code and needs
 * the mes_mo_eam links that insertMesMoEam writes. The other public methods are read-only queries
 * over issue LPNs, issue materials, BOMs, CAD points and load records, plus authorization
 * confirmation and the incremental queue refresh in mtrllocAdjRefreashQueue. All database work
 * goes through the masterDaoHelper inherited from BaseService, and several methods write keys back
 * into the caller's params row.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsQueueCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.iotclearmanage.SmtIotClearDevService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>工单用料调整通用类</p>
 *
 */
public class SmtMoMtrllocAdjCommonService extends BaseService {

    /**
     * Turns the adj_type code into its display name for the prompt built in checkAuthorConfirm.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Issues numbered codes: rule BS_TRX_CODE for queue transactions and rule MES_ADJ_CODE in
     * getAdjCode.
     */
    @Autowired
    private BsService bsService;

    /**
     * Reads per-phase parameters: mespp0016 gates bs_queue creation in insertBsQueue, and bsp0001
     * picks the grouping in mtrllocAdjRefreashQueue.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Performs the preparation-status update and document log that updataMoMpStat requests.
     */
    @Autowired
    private WmsMoCommonService wmsMoCommonService;

    @Autowired
    private MesSmartTranService mesSmartTranService;

    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    /**
     * Receives the order link for each newly added qualifying device in dealIotClearDev.
     */
    @Autowired
    private SmtIotClearDevService smtIotClearDevService;

    /**
     * Does the actual queue refresh for each change set built in mtrllocAdjRefreashQueue.
     */
    @Autowired
    private BsQueueCommonService bsQueueCommonService;
    /**
     * 工单用料调整公共保存
     *
     * @param params 调整参数
     *               org_code:组织编码
     *               mo_code:工单编码
     * @return 保存结果
     */
    public DataRow commonSave(DataRow params) {
        // Checks that org_code and mo_code are present before any table is changed; every step
        // below filters on these two keys.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
        // The steps run in a fixed order: mes_mo_eam unlink and link, then each scan table's
        // delete and insert, then the steps that need the bs_mo row (status, queue, device line).
        // Every step compares against the current bs_mo_mtrlloc rows, so bs_mo_mtrlloc must
        // already hold the adjusted allocation when this method is called.
        DataRow result = DataRowImpl.create();

        // 解除已不在用料中的设备与工单的关联
        removeDevMdSmtBind(params);

        // 调整以后新增关联设备
        insertMesMoEam(params);

        // 删除用料中已不存在的子板扫描记录
        deleteMesMoSubScanNotExistsSub(params);
        // 新增子板扫描记录
        insertMesMoSubScanOfNewSub(params);
        // 删除用料中已不存在的设备扫描记录
        deleteMesMoTrayScanNotExistsDev(params);
        // 新增设备扫描记录
        insertMesMoTrayScanOfNewDev(params);

        // 获取工单数据
        DataRow bsMoDb = checkHelper.checkData("bs_mo", params, 3L);

        // 更新工单备料状态
        updataMoMpStat(params, bsMoDb);

        // 生成加工队列数据
        insertBsQueue(params, bsMoDb);

        // 更新设备的线别和状态
        updateDevPl(params, bsMoDb);

        // The row returned is the one created at the start; none of the steps puts values in it.
        return result;
    }


    /**
     * 1. 用料中尚未绑定线别的设备，绑定到工单线别并设为状态1。
     * 2. 工单线别上不再出现在用料中的设备，清空线别并设为状态2。
     *
     * @param params 请求
     * @param bsMoDb 工单
     */
    private void updateDevPl(DataRow params, DataRow bsMoDb) {
        // First pass: devices used in this order's allocation that have no line yet. The group by
        // yields each device once even when it appears on several allocation rows, so each is
        // updated and logged once.
        String sql = "select b.org_code,b.dev_code,b.pl_code,b.dev_stat\n"
                + "from bs_mo_mtrlloc a\n"
                + "  inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code and b.pl_code is null\n"
                + "where a.org_code=:org_code and a.mo_code=:mo_code\n"
                + "group by b.org_code,b.dev_code,b.pl_code,b.dev_stat\n";
        DataTable dsDevPlTable = masterDaoHelper.select(sql, params);
        for (DataRow rsDevPl : dsDevPlTable.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            // A device without a line is bound to the order's line from bsMoDb and set to dev_stat
            // 1; params pl_code plays no part in this first pass.
            updateRow.setObject("dev_stat", 1);
            updateRow.setObject("pl_code", bsMoDb.getString("pl_code"));
            // Passes the device's current org_code, dev_code, pl_code and dev_stat from the read
            // row as old values next to the new ones for updateTable.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, rsDevPl, "org_code", "dev_code", "pl_code", "dev_stat");
            masterDaoHelper.updateTable("bs_dev", updateRow);
            //插入日志
            DataRow logParams = new DataRowImpl();
            // Each changed device gets one log entry of type m, holding the update row and keyed
            // by dev_code.
            logParams.setObject("log_type", "m");
            logParams.setObject("log_data", updateRow);
            logParams.setObject("doc_code", CoreUtils.getColumnValue(rsDevPl, "dev_code"));
            masterDaoHelper.insertImsLog(logParams);
        }
        // Second pass: devices registered on the line in bs_pl_dev that currently hold a line and
        // whose model has dmd_type 2 or 4, where no allocation row of this order names that line
        // and device together.
        sql = "select b.org_code,b.dev_code,b.pl_code,b.dev_stat\n"
                + "from bs_pl_dev a\n"
                + "  inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code and b.pl_code is not null\n"
                + "  inner join bs_dev_md c on a.org_code=c.org_code and b.dmd_code=c.dmd_code and c.dmd_type in(2,4)\n"
                + "where a.org_code=:org_code and a.pl_code=:pl_code\n"
                + "  and not exists(select 1 from bs_mo_mtrlloc x where x.org_code=a.org_code and x.mo_code=:mo_code and x.pl_code=a.pl_code and x.dev_code=a.dev_code)\n";
        // pl_code falls back to the order's line only when the caller did not send one, and the
        // value stays in the caller's params row; the second query reads it as :pl_code.
        if (params.notExistsOrIsEmpty("pl_code")) {
            params.setString("pl_code", bsMoDb.getString("pl_code"));
        }
        dsDevPlTable = masterDaoHelper.select(sql, params);
        for (DataRow rsDevPl : dsDevPlTable.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            // A released device gets dev_stat 2 and an empty line. Example: line L1 lists D1 and
            // D2 in bs_pl_dev, both bound and of a type 2 model, and the adjusted allocation names
            // only D1 on L1; D2 is selected here and released, and D1 is left alone.
            updateRow.setObject("dev_stat", 2);
            updateRow.setObject("pl_code", null);
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, rsDevPl, "org_code", "dev_code", "pl_code", "dev_stat");
            masterDaoHelper.updateTable("bs_dev", updateRow);
            //插入日志
            DataRow logParams = new DataRowImpl();
            logParams.setObject("log_type", "m");
            logParams.setObject("log_data", updateRow);
            logParams.setObject("doc_code", CoreUtils.getColumnValue(rsDevPl, "dev_code"));
            masterDaoHelper.insertImsLog(logParams);
        }
    }

    /**
     * 调整后，对比调整前的备份用料，找出新增的设备，
     * 对其中的非虚拟联机设备发送智能清线关联工单信息
     *
     * @param params 请求数据
     */
    public void dealIotClearDev(DataRow params) {
        // Current devices of the order: rows with a null or empty dev_code become '-' in the case
        // expression and are dropped (a dev_code of '-' itself is dropped too), and the join to
        // bs_mo keeps only rows of an existing order.
        String sql = "select distinct a.org_code,a.mo_code,a.dev_code\n"
                + "from bs_mo_mtrlloc a  \n"
                + "  inner join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code  \n"
                + "where a.org_code=:org_code\n"
                + "and a.mo_code=:mo_code\n"
                + "and case when a.dev_code is null or a.dev_code='' then N'-' else a.dev_code end <> N'-' \n";
        // 查出最新版本的关联设备
        DataTable newMtrllocDevTable = masterDaoHelper.select(sql, params);
        List<String> newDevCodeList = newMtrllocDevTable.stream().map(e -> e.getString("dev_code")).distinct().collect(Collectors.toList());

        // 查出备份表中的原始数据
        sql = "select distinct a.org_code,a.mo_code,a.dev_code\n"
                + "from bs_mo_mtrlloc_bak a  \n"
                + "  inner join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code  \n"
                + "where a.org_code=:org_code\n"
                + "and a.mo_code=:mo_code\n"
                + "and a.adj_code=:adj_code\n"
                + "and case when a.dev_code is null or a.dev_code='' then N'-' else a.dev_code end <> N'-' \n";
        // Devices in the backup taken under params adj_code for this order, filtered the same way,
        // so params must carry adj_code.
        DataTable oldMtrllocDevTable = masterDaoHelper.select(sql, params);
        List<String> oldDevCodeList = oldMtrllocDevTable.stream().map(e -> e.getString("dev_code")).distinct().collect(Collectors.toList());

        // 找出最新设备中原始数据没有的设备
        List<String> addDevCodeList = new ArrayList<>(16);
        // Set difference of new minus old; devices removed by the adjustment are ignored. Example:
        // new [D1, D2, D3] and old [D1, D3] give [D2].
        for (String newDevCode : newDevCodeList) {
            if (!oldDevCodeList.contains(newDevCode)) {
                addDevCodeList.add(newDevCode);
            }
        }

        // 有新增的才继续处理
        if (addDevCodeList.size() == 0) {
            // No new device means no lookup and no send.
            return;
        }

        // 分批查出新增设备中的非虚拟联机设备
        sql = "select a.org_code,a.dev_code,a.iot_dev_code\n"
                + "from bs_dev a  \n"
                + "  inner join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code  \n"
                + "where a.org_code=:org_code\n"
                + "and a.dev_code in (:dev_code_list) \n"
                + "and b.is_vm_dev='n' \n"
                + "and a.is_bjoint='y' \n";
        // inParams carries only org_code and the code list; the query keeps new devices whose
        // model has is_vm_dev 'n' and whose own is_bjoint is 'y'.
        DataRow inParams = DataRowImpl.create();
        inParams.setString("org_code", params.getString("org_code"));
        DataTable addDevDataTable = new DataTable();
        List<String> tempDevCodeList = new ArrayList<>(16);
        int segIndex = 0;
        // Runs the query each time segIndex reaches 500 or the last code has been added, binding
        // the collected codes as dev_code_list, merging the rows into addDevDataTable and clearing
        // the list for the next round.
        for (int index = 0; index < addDevCodeList.size(); index++) {
            tempDevCodeList.add(addDevCodeList.get(index));
            segIndex++;
            if (segIndex >= 500 || index >= addDevCodeList.size() - 1) {
                inParams.setObject("dev_code_list", tempDevCodeList);
                DataTable tmpTable = masterDaoHelper.select(sql, inParams);
                addDevDataTable.mergeDataTable(tmpTable);
                // Also takes the column attributes of the batch result onto the table that started
                // empty.
                addDevDataTable.assignedColumnAttribute(tmpTable);
                tempDevCodeList.clear();
            }
        }
        // 没有符合条件的设备则不处理
        if (addDevDataTable.isEmpty()) {
            // None of the new devices qualifies, so nothing is sent.
            return;
        }

        // 找出关联设备关系中，最新的moeam_inc值
        sql = "select max(moeam_inc) moeam_inc from mes_mo_eam where org_code=:org_code \n"
                + " and mo_code=:mo_code \n"
                + " and eam_code=:eam_code \n"
                + " and is_rel_mo='y' \n" ;
        // For each qualifying device, the latest active link is the highest moeam_inc among this
        // order's mes_mo_eam rows with is_rel_mo 'y' for that device, such as one insertMesMoEam
        // has just added.
        for (DataRow addDevRow : addDevDataTable.getRows()) {
            DataRow mesMoEamParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(mesMoEamParam, params, "org_code", "mo_code");
            mesMoEamParam.setString("eam_code", addDevRow.getString("dev_code"));
            // max() over no rows still yields one row with a null value, so a device with no
            // active link comes back as a row without moeam_inc and is skipped by the check below.
            DataRow mesMoEamRow = masterDaoHelper.selectOne(sql, mesMoEamParam);
            // 找到了才可以去关联设置
            if (mesMoEamRow != null && mesMoEamRow.existsAndNotEmpty("moeam_inc")) {
                // The same param row is cleared and refilled with what sendIotClearDev receives:
                // org_code, mo_code, the link's moeam_inc, the device's iot_dev_code and the
                // server time.
                mesMoEamParam.clear();
                BsUtils.setColumnCodeAndValueFromRow(mesMoEamParam, params, "org_code", "mo_code");
                mesMoEamParam.setObject("moeam_inc", mesMoEamRow.getObject("moeam_inc"));
                mesMoEamParam.setObject("iot_dev_code", addDevRow.getObject("iot_dev_code"));
                mesMoEamParam.setObject("cur_date", masterDaoHelper.getServerDateTime());
                smtIotClearDevService.sendIotClearDev(mesMoEamParam);
            }
        }

    }

    /**
     * bs_queue生成逻辑
     *
     * @param params 入参
     * @param bsMoDb 工单
     */
    private void insertBsQueue(final DataRow params, final DataRow bsMoDb) {
        String orgCode = params.getString("org_code");
        String phaseCode = bsMoDb.getString("phase_code");
        int adjType = params.getInt("adj_type");
        // mespp0016为1且领料物料有变更时生成队列数据
        int mespp0016 = bsPhasePrmService.getInt(orgCode, phaseCode, "mespp0016", true);
        // Queue rows are made only when mespp0016 is 1 and params mn_mtrl_change is exactly 'y';
        // any other value, or a missing key, skips this step.
        boolean flag = mespp0016 == 1
                && params.existsAndNotEmpty("mn_mtrl_change")
                && "y".equals(params.getString("mn_mtrl_change"));
        if (flag) {
            // 复合工单每个子工单生成一条记录
            if ("y".equals(bsMoDb.getString("is_complex_mo"))) {
                DataRow complexMoParam = DataRowImpl.create();
                // querySubMoOfComplexMo reads the parent code from mo_code.
                BsUtils.setColumnCodeAndValueFromRow(complexMoParam, params, "org_code", "mo_code");
                DataTable subMoTable = querySubMoOfComplexMo(complexMoParam);
                for (DataRow subMo : subMoTable.getRows()) {
                    // The child row supplies org_code, mo_code and erp_mo for the queue row, while
                    // adj_code still comes from params.
                    insertBsQueueSingle(params, subMo);
                }
            } else {// 普通工单生成一条记录
                insertBsQueueSingle(params, bsMoDb);
            }
        }
    }

    /**
     * 功能:BsQueue生成逻辑
     *
     * @param params 入参
     * @param bsMoDb 工单
     */
    private void insertBsQueueSingle(final DataRow params, final DataRow bsMoDb) {
        // 获取流水号
        DataRow codeParams = DataRowImpl.create();
        // Each call draws a new BS_TRX_CODE number, so every queue row has its own trx_code, and
        // trx_seq is always 1.
        codeParams.setString("org_code", params.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        String trxCode = bsService.createCode(codeParams);
        // 向bs_queue插入数据
        DataRow insertRow = DataRowImpl.create();
        // queue_inc comes from its sequence, one value per inserted row.
        insertRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        insertRow.setObject("org_code", bsMoDb.getObject("org_code"));
        insertRow.setObject("trx_code", trxCode);
        insertRow.setObject("trx_seq", 1);
        insertRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        insertRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        insertRow.setObject("trx_type", "MES0002");
        // Links the queue row to the adjustment through params adj_code, with ref_trx_seq 0.
        insertRow.setObject("ref_trx_code", params.getObject("adj_code"));
        insertRow.setObject("ref_trx_seq", 0);
        insertRow.setObject("opt_src_type", 40);
        insertRow.setObject("mo_code", bsMoDb.getObject("mo_code"));
        insertRow.setObject("erp_mo", bsMoDb.getObject("erp_mo"));
        insertRow.setObject("o_inf_type", 1);
        // The row is inserted with zero quantities, trx_post 'n', post_num zero and is_del 'n'.
        insertRow.setObject("merge_qty", BigDecimal.ZERO);
        insertRow.setObject("quantity", BigDecimal.ZERO);
        insertRow.setObject("trx_post", "n");
        insertRow.setObject("post_num", BigDecimal.ZERO);
        insertRow.setObject("is_del", "n");
        masterDaoHelper.insertTable("bs_queue", insertRow);
    }

    /**
     * 更新BsMo数据，写入流水日志
     *
     * @param params 参数 org_code:组织编码 mo_code:工单编码
     * @param bsMoDb 工单数据
     */
    private void updataMoMpStat(final DataRow params, final DataRow bsMoDb) {
        // 更新MP备料状态
        DataRow p = DataRowImpl.create();
        // Builds a new param row rather than passing params, so only org_code, mo_code, the event
        // code EVT_MES00009 and is_update_rcv_stat 'n' reach updateBsMoDtoAndDocLogCommon.
        p.setString("org_code", params.getString("org_code"));
        p.setString("mo_code", params.getString("mo_code"));
        p.setString("evt_code", "EVT_MES00009");
        p.setString("is_update_rcv_stat", "n");
        wmsMoCommonService.updateBsMoDtoAndDocLogCommon(p);
    }

    /**
     * <p>调整以后新增设备扫描记录</p>
     *
     * @param params 参数
     */
    private void insertMesMoTrayScanOfNewDev(DataRow params) {
        // Tray scan rows are per device: allocation rows with pos_type 2 and a non-empty dev_code
        // whose device has no mes_mo_tray_scan row for this order. Rows are distinct on dev_code
        // and wp_code, so a device listed under two wp_code values gets two inserts.
        String sql = "select distinct org_code,mo_code,a.dev_code,a.wp_code\n"
                + "from bs_mo_mtrlloc a  \n"
                + "where a.org_code=:org_code \n"
                + "and a.mo_code=:mo_code\n"
                + "  and case when a.dev_code is null or a.dev_code='' then N'-' else a.dev_code end <>N'-' \n"
                + "  and not exists(select 1 from mes_mo_tray_scan b where a.org_code=b.org_code and a.mo_code=b.mo_code and a.dev_code=b.dev_code )\n"
                + "  and a.pos_type in (2)\n";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        if (dataTable.isNotEmpty()) {
            for (DataRow row : dataTable.getRows()) {
                DataRow insertRow = DataRowImpl.create();
                insertRow.setObject("org_code", row.getObject("org_code"));
                insertRow.setObject("mo_code", row.getObject("mo_code"));
                insertRow.setObject("wp_code", row.getObject("wp_code"));
                insertRow.setObject("dev_code", row.getObject("dev_code"));
                // 到位确认扫码状态
                insertRow.setObject("is_send_scan", "n");
                // 实际扫码状态
                insertRow.setObject("is_prod_scan", "n");
                masterDaoHelper.insertTable("mes_mo_tray_scan", insertRow);
            }
        }
    }


    /**
     *
     * 删除用料中已不存在的设备的扫描记录
     *
     * @param params 参数
     */
    private void deleteMesMoTrayScanNotExistsDev(DataRow params) {
        // Removes tray scan rows of this order whose dev_code has no pos_type 2 allocation row
        // left. With the insert that follows in commonSave, the tray scan set ends up matching the
        // pos_type 2 devices: with devices {D1, D2} allocated and scans {D1, D3}, D3 is deleted
        // and D2 is added.
        String sql = "delete from mes_mo_tray_scan  a \n"
                + "where org_code=:org_code and mo_code=:mo_code \n"
                + "  and not exists(select 1 from bs_mo_mtrlloc  b \n"
                + "   where a.org_code=b.org_code and a.mo_code=b.mo_code  and a.dev_code=b.dev_code \n"
                + "     and b.pos_type in (2))\n";
        masterDaoHelper.update(sql, params);
    }

    /**
     *
     * <p>插入</p>
     * <p>调整以后新增子板扫描记录</p>
     *
     * @param params 参数
     */
    private void insertMesMoSubScanOfNewSub(DataRow params) {
        // Sub-board scan rows are per device and sub_code: allocation rows with pos_type 1 or 3
        // and a non-empty dev_code that have no mes_mo_sub_scan row for the same dev_code and
        // sub_code. The distinct also covers wp_code, so one device and sub_code under two wp_code
        // values gives two rows.
        String sql = "select distinct  org_code,mo_code,wp_code,dev_code,sub_code \n"
                + "from bs_mo_mtrlloc a  \n"
                + "where a.org_code=:org_code\n"
                + "  and a.mo_code=:mo_code\n"
                + "  and case when a.dev_code is null or a.dev_code='' then N'-' else a.dev_code end <>N'-'  \n"
                + "  and not exists(select 1 from mes_mo_sub_scan b where a.org_code=b.org_code and a.mo_code=b.mo_code and a.dev_code=b.dev_code and a.sub_code=b.sub_code) \n"
                + "  and a.pos_type in (1,3)";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        if (dataTable.isNotEmpty()) {
            for (DataRow row : dataTable.getRows()) {
                DataRow insertRow = DataRowImpl.create();
                insertRow.setObject("org_code", row.getObject("org_code"));
                insertRow.setObject("mo_code", row.getObject("mo_code"));
                insertRow.setObject("wp_code", row.getObject("wp_code"));
                insertRow.setObject("dev_code", row.getObject("dev_code"));
                insertRow.setObject("sub_code", row.getObject("sub_code"));
                insertRow.setObject("is_send_scan", "n");
                insertRow.setObject("is_prod_scan", "n");
                masterDaoHelper.insertTable("mes_mo_sub_scan", insertRow);
            }
        }
    }

    /**
     * <p>删除用料中已不存在的子板扫描记录</p>
     *
     * @param params 参数
     */
    private void deleteMesMoSubScanNotExistsSub(DataRow params) {
        // Removes sub-board scan rows whose dev_code and sub_code pair no longer appears on a
        // pos_type 1 or 3 allocation row; a pair whose row moved to pos_type 2 is removed here as
        // well.
        String sql = "delete from mes_mo_sub_scan a \n"
                + "where org_code=:org_code \n"
                + "  and mo_code=:mo_code \n"
                + "  and not exists(select 1 from bs_mo_mtrlloc  b \n"
                + "    where a.org_code=b.org_code and a.mo_code=b.mo_code  \n"
                + "  and a.dev_code=b.dev_code and a.sub_code=b.sub_code \n"
                + "     and b.pos_type in (1,3))\n";
        masterDaoHelper.update(sql, params);
    }

    /**
     * <p>插入</p>
     * <p>调整以后新增设备</p>
     *
     * @param params 参数
     */
    private DataTable insertMesMoEam(DataRow params) {
        // Candidates are allocated devices of an order whose mo_stat is 2 or 3 that have no active
        // link (is_rel_mo 'y') for the same pl_code and device. Other statuses get no new links,
        // while the unlink step before this one ran regardless of status.
        String sql = "select distinct a.org_code,a.mo_code,a.dev_code eam_code,a.pl_code\n"
                + "from bs_mo_mtrlloc a  \n"
                + "  inner join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code  \n"
                + "where a.org_code=:org_code\n"
                + "and a.mo_code=:mo_code\n"
                + "and case when a.dev_code is null or a.dev_code='' then N'-' else a.dev_code end <> N'-' \n"
                + "and b.mo_stat in (2,3)\n"
                + "and not exists(select 1 from mes_mo_eam x where a.org_code=x.org_code and a.mo_code=x.mo_code "
                + "   and a.pl_code=x.pl_code and a.dev_code=x.eam_code and x.is_rel_mo='y')";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        if (dataTable.isNotEmpty()) {
            for (DataRow row : dataTable.getRows()) {
                DataRow insertRow = DataRowImpl.create();
                // Each new link takes a fresh moeam_inc, which is the value dealIotClearDev later
                // finds as the highest for the device.
                insertRow.setLong("moeam_inc", masterDaoHelper.getSequenceValue("moeam_inc"));
                insertRow.setObject("org_code", row.getObject("org_code"));
                insertRow.setObject("mo_code", row.getObject("mo_code"));
                insertRow.setObject("pl_code", row.getObject("pl_code"));
                insertRow.setObject("eam_code", row.getObject("eam_code"));
                // New links are written with eam_src 1, is_tail_cmp 'n' and is_rel_mo 'y', the
                // state that removeDevMdSmtBind reverses.
                insertRow.setObject("eam_src", 1);
                insertRow.setObject("is_tail_cmp", "n");
                insertRow.setObject("is_rel_mo", "y");
                insertRow.setObject("rel_by", requestHelper.getUser().getUserCode());
                insertRow.setObject("rel_date", masterDaoHelper.getServerDateTime());
                masterDaoHelper.insertTable("mes_mo_eam", insertRow);
            }
        }
        // commonSave ignores the returned rows.
        return dataTable;
    }

    /**
     * <p>解除用料中已不存在的设备（设备类型2、4）与工单的关联</p>
     *
     * @param params 工单参数
     */
    private void removeDevMdSmtBind(DataRow params) {
        // One user code and one server time stamp every row changed by the update.
        String userCode = requestHelper.getUser().getUserCode();
        Date now = masterDaoHelper.getServerDateTime();
        // Sets is_tail_cmp 'y' and is_rel_mo 'n' on this order's links whose pl_code and device no
        // longer appear together in the allocation, limited to devices whose model has dmd_type 2
        // or 4. Rows are kept; with is_rel_mo 'n' they no longer block insertMesMoEam and no
        // longer count in the max lookup of dealIotClearDev. Example: link (L1, D5), with D5 now
        // allocated only on L2, is released here, and insertMesMoEam adds (L2, D5) if the order
        // status allows.
        String sql = "update mes_mo_eam a set is_tail_cmp='y',is_rel_mo='n' ,updated_by=:user_code,updated_date=:now\n"
                + "where org_code=:org_code and mo_code=:mo_code \n"
                + "  and not exists(select 1 from bs_mo_mtrlloc b where b.org_code=a.org_code and b.mo_code=:mo_code and a.pl_code=b.pl_code and a.eam_code=b.dev_code) \n"
                + "  and exists(select 1 from bs_dev a1 inner join bs_dev_md b1 on a1.org_code=b1.org_code and a1.dmd_code=b1.dmd_code \n"
                + "    where b1.org_code=:org_code and b1.dmd_type in(2,4) and a1.dev_code=a.eam_code )";
        DataRow p = DataRowImpl.create();
        // Only org_code and mo_code are copied from params, together with the user and time bound
        // as user_code and now.
        BsUtils.setColumnCodeAndValueFromRow(p, params, "org_code", "mo_code");
        p.setObject("user_code", userCode);
        p.setObject("now", now);
        masterDaoHelper.update(sql, p);
    }

    /**
     * <p>用料调整登记的单号</p>
     *
     * @param params 参数
     */
    public String getAdjCode(DataRow params) {
        // Each call draws a new number under rule MES_ADJ_CODE for the given org_code; the method
        // does not store it.
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", params.getString("org_code"));
        codeParams.setString("dn_rule_code", "MES_ADJ_CODE");
        String adjCode = bsService.createCode(codeParams);
        return adjCode;
    }

    /**
     * <p>按工单、设备、子板、站位查询工单用料及物料信息</p>
     *
     * @param params 参数
     */
    public DataTable queryMoMtrllocByMoDevSubPos(DataRow params) {
        // All five keys must match exactly, and the inner join to bs_mtrl drops allocation rows
        // whose material has no master record.
        String sql = "select a.* ,b.mtrl_lev,b.mtrl_name,b.mtrl_desc \n"
                + " from bs_mo_mtrlloc a\n"
                + " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n"
                + " where a.org_code =:org_code \n"
                + " and a.mo_code =:mo_code \n"
                + " and a.dev_code =:dev_code \n"
                + " and a.sub_code =:sub_code \n"
                + " and a.pos_code=:pos_code \n";
        return masterDaoHelper.select(sql, params);
    }


    /**
     * Returns the order's allocation rows with material and SKU names; left joins keep rows even
     * when the material, its main material (read as main_name) or the SKU header is missing.
     */
    public DataTable queryMoMtrlloc(DataRow params) {
        String sql = "select a.*, b.mtrl_name,b.mtrl_desc,b.mtrl_spcl, c.mtrl_name as main_name, d.sku_name \n"
                + " from bs_mo_mtrlloc a\n"
                + " left join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n"
                + " left join bs_mtrl c on a.org_code=c.org_code and a.main_code=c.mtrl_code\n"
                + " left join bs_mtrl_sku_hd d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code and a.sku_code=d.sku_code\n"
                + " where a.org_code =:org_code \n"
                + " and a.mo_code =:mo_code \n";
        StringBuilder strBuil = new StringBuilder(sql);
        // Each optional filter is added only when its key is present and not empty, so the base
        // query returns the whole order. Example: params with dev_code D1 and is_main 'y' add just
        // the is_main and dev_code conditions.
        if (params.existsAndNotEmpty("main_code")) {
            strBuil.append("and a.main_code =:main_code \n");
        }
        if (params.existsAndNotEmpty("is_main")) {
            strBuil.append("and a.is_main =:is_main \n");
        }
        if (params.existsAndNotEmpty("mtrl_code")) {
            strBuil.append("and a.mtrl_code =:mtrl_code \n");
        }
        // ne_mtrl_code excludes one material, which the equality filter on mtrl_code cannot
        // express.
        if (params.existsAndNotEmpty("ne_mtrl_code")) {
            strBuil.append("and a.mtrl_code <> :ne_mtrl_code \n");
        }
        if (params.existsAndNotEmpty("pl_code")) {
            strBuil.append("and a.pl_code =:pl_code \n");
        }
        if (params.existsAndNotEmpty("dev_code")) {
            strBuil.append("and a.dev_code =:dev_code \n");
        }
        if (params.existsAndNotEmpty("sub_code")) {
            strBuil.append("and a.sub_code =:sub_code \n");
        }
        if (params.existsAndNotEmpty("pos_code")) {
            strBuil.append("and a.pos_code =:pos_code \n");
        }
        if (params.existsAndNotEmpty("point_str")) {
            strBuil.append("and a.point_str =:point_str \n");
        }
        // point_str_notnull acts only with the exact value 'y'; any other value adds nothing.
        if (params.existsAndNotEmpty("point_str_notnull") && "y".equals(params.getString("point_str_notnull"))) {
            strBuil.append("and a.point_str is not null \n");
        }
        return masterDaoHelper.select(strBuil.toString(), params);
    }

    /**
     * 查询 bs_cad_point
     *
     * @param params 参数
     * @return 查询信息
     */
    public DataTable queryBsCadPoint(DataRow params) {
        // Returns the product's CAD points; side_flag narrows them to one side when given, and
        // getPointStrDosageInfo treats side_flag 1 as top.
        String sql = "select b.global_id,b.org_code,b.prod_code,b.point_loc,b.side_flag,b.x_point,b.y_point,b.r_point,b.remark \n"
                + " from bs_cad a \n"
                + " inner join bs_cad_point b on a.org_code=b.org_code and a.prod_code=b.prod_code\n"
                + " where a.org_code =:org_code \n"
                + " and a.prod_code =:prod_code \n";
        StringBuilder strBuil = new StringBuilder(sql);
        if (params.existsAndNotEmpty("side_flag")) {
            strBuil.append(" and b.side_flag=:side_flag \n");
        }
        return masterDaoHelper.select(strBuil.toString(), params);
    }

    /**
     * 获取该站位最近一次上料的领料LPN（lpn_mp_stat=2）
     *
     * @param params 参数
     * @return DataRow，无数据时为null
     */
    public DataRow getLastLdLpn(DataRow params) {
        // The latest load is the row with the highest ld_inc in mes_mo_mtrl_ld; mn_code is matched
        // against the mo_code parameter, and dev_code, sub_code and pos_code must all be present.
        String sql = "select a.mn_inc,a.org_code,a.mn_code,a.mn_src_type,a.mn_out_by,a.mn_out_date,a.lpn_id,a.lpn,a.out_store_code,a.mtrl_code,a.main_code,a.is_main,a.sku_code,a.is_cmp_sku,a.lpn_init_qty,a.lpn_out_stat,a.lpn_mp_stat,a.remain_qty \n"
                + " from bs_mn_lpn a \n"
                + " inner join mes_mo_mtrl_ld b on a.mn_inc=b.mn_inc \n"
                + " where a.org_code =:org_code \n"
                + " and a.mn_code =:mo_code \n"
                + " and a.dev_code =:dev_code \n"
                + " and a.sub_code =:sub_code \n"
                + " and a.pos_code =:pos_code \n"
                + " and a.lpn_mp_stat=2 \n"
                + " and mn_out_date between :before_date and :after_date \n"
                + " order by b.ld_inc desc \n";
        // The search covers issue dates from 180 days before to one day after the server time, and
        // both bounds are written into the caller's params.
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable dataTable = masterDaoHelper.select(sql, params);
        DataRow result = null;
        if (dataTable.isNotEmpty()) {
            // Only the first row of the descending order is returned; the result is null when the
            // window holds no match.
            result = dataTable.get(0);
        }
        return result;
    }

    /**
     * 查询工单领料LPN
     *
     * @param params 参数
     * @return DataTable
     */
    public DataTable queryBsMnLpn(DataRow params) {
        // The inner join to bs_lpn_stock drops LPNs without a stock row, and the stock SKU is
        // returned as sku_code_1 next to the LPN's own sku_code.
        String sql = "select a.global_id,a.mn_inc,a.org_code,a.mn_code,a.mn_src_type,a.mn_out_by,a.mn_out_date,a.lpn_id,a.lpn,a.out_store_code,a.mtrl_code,a.main_code,a.is_main,a.mtrl_spcl,a.lotno,a.sku_code,a.is_cmp_sku,a.lpn_init_qty,a.lpn_out_stat,a.lpn_mp_stat,a.bk_qty,a.bk_by,a.bk_date,a.lbk_qty,a.bk_type,a.is_rc,a.in_store_code,a.remain_qty,a.userrt_initqty,a.overbk_qty,a.wp_code,a.pl_code,a.dev_code,a.wu_code,a.sub_code,a.pos_code,a.pos_type,a.dosage,a.is_bind,a.feeder_code,a.bind_by,a.bind_date,a.unbind_by,a.unbind_date,a.ld_by,a.ld_date,a.lld_qty,a.mn_code_t,a.wp_code_t,a.pl_code_t,a.dev_code_t,a.wu_code_t,a.sub_code_t,a.pos_code_t,a.mp_stat_t\n"
                + " ,b.sku_code sku_code_1\n"
                + " from bs_mn_lpn a \n"
                + " inner join bs_lpn_stock b on a.lpn_id=b.lpn_id \n"
                + " where a.org_code =:org_code \n"
                + " and a.mn_code =:mo_code \n"
                + " and mn_out_date between :before_date and :after_date \n";
        StringBuilder strBuil = new StringBuilder(sql);
        if (params.existsAndNotEmpty("main_code")) {
            strBuil.append("and a.main_code =:main_code \n");
        }
        if (params.existsAndNotEmpty("is_main")) {
            strBuil.append("and a.is_main =:is_main \n");
        }
        if (params.existsAndNotEmpty("mtrl_code")) {
            strBuil.append("and a.mtrl_code =:mtrl_code \n");
        }
        if (params.existsAndNotEmpty("lpn_mp_stat")) {
            strBuil.append("and a.lpn_mp_stat =:lpn_mp_stat \n");
        }
        if (params.existsAndNotEmpty("dev_code")) {
            strBuil.append("and a.dev_code =:dev_code \n");
        }
        if (params.existsAndNotEmpty("sub_code")) {
            strBuil.append("and a.sub_code =:sub_code \n");
        }
        if (params.existsAndNotEmpty("pos_code")) {
            strBuil.append("and a.pos_code =:pos_code \n");
        }
        // lpn_mp_stat_list filters on several states at once and can be combined with lpn_mp_stat.
        if (params.existsAndNotEmpty("lpn_mp_stat_list")) {
            strBuil.append("and a.lpn_mp_stat in (:lpn_mp_stat_list) \n");
        }
        // bind_feeder 'y' keeps only LPNs marked bound that also carry a feeder_code.
        if (params.existsAndNotEmpty("bind_feeder") && "y".equals(params.getString("bind_feeder"))) {
            strBuil.append("and a.is_bind='y' and a.feeder_code is not null \n");
        }
        if (params.existsAndNotEmpty("sku_code_notnull") && "y".equals(params.getString("sku_code_notnull"))) {
            strBuil.append("and b.sku_code is not null \n");
        }
        // before_date is set to 180 days before the server time and after_date to one day after
        // it, and both stay in the caller's params.
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        if (params.existsAndNotEmpty("before_date")) {
            params.setDate("before_date", params.getDate("before_date"));
        }
        params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable dataTable = masterDaoHelper.select(strBuil.toString(), params);
        return dataTable;
    }

    /**
     * 从bs_mn_lpn中获取lpn_mp_stat=1的DataTable
     *
     * @param params 参数
     * @return 查询结果
     */
    public DataTable queryBsMnLpnOfMpStat(DataRow params) {
        // dev_code, sub_code, pos_code and main_code are all required, with lpn_mp_stat fixed at 1
        // and the same 180-day window as the other LPN queries.
        String sql = "select a.mn_inc,a.org_code,a.mn_code,a.mn_src_type,a.mn_out_by,a.mn_out_date,a.lpn_id,a.lpn,a.out_store_code,a.mtrl_code,a.main_code,a.is_main,a.sku_code,a.is_cmp_sku,a.lpn_init_qty,a.lpn_out_stat,a.lpn_mp_stat,a.remain_qty,a.wp_code,a.pl_code,a.dev_code,a.wu_code,a.sub_code,a.pos_code,a.pos_type,a.dosage,a.is_bind,a.feeder_code,\n"
                + " b.sku_code sku_code_1\n"
                + " from bs_mn_lpn a \n"
                + " inner join bs_lpn_stock b on a.lpn_id=b.lpn_id \n"
                + " where a.org_code =:org_code \n"
                + " and a.mn_code =:mo_code \n"
                + " and a.dev_code =:dev_code \n"
                + " and a.sub_code =:sub_code \n"
                + " and a.pos_code =:pos_code \n"
                + " and a.main_code =:main_code \n"
                + " and a.lpn_mp_stat=1 \n"
                + " and mn_out_date between :before_date and :after_date \n";
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable dataTable = masterDaoHelper.select(sql, params);
        return dataTable;
    }

    /**
     * 从bs_mn_lpn中获取lpn_mp_stat=6的DataTable
     *
     * @param params 参数
     * @return 查询结果
     */
    public DataTable queryBsMnLpnOfStayChangeStat(DataRow params) {
        // Matches on the _t columns (mn_code_t, dev_code_t, sub_code_t, pos_code_t) rather than
        // the LPN's own location, with lpn_mp_stat fixed at 6; the caller passes these four keys
        // under their _t names.
        String sql = "select a.mn_inc,a.org_code,a.mn_code,a.lpn_id,a.lpn,a.out_store_code,a.mtrl_code,a.main_code,a.is_main,a.sku_code,a.is_cmp_sku,a.lpn_init_qty,a.lpn_out_stat,a.lpn_mp_stat,a.remain_qty,a.wp_code,a.pl_code,a.dev_code,a.wu_code,a.sub_code,a.pos_code,a.pos_type,a.dev_code_t,a.pos_code_t,a.sub_code_t \n"
                + " from bs_mn_lpn a \n"
                + " where a.org_code =:org_code \n"
                + " and a.mn_code_t =:mn_code_t \n"
                + " and a.dev_code_t =:dev_code_t \n"
                + " and a.sub_code_t =:sub_code_t \n"
                + " and a.pos_code_t =:pos_code_t \n"
                + " and a.lpn_mp_stat=6 \n"
                + " and mn_out_date between :before_date and :after_date \n";
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable dataTable = masterDaoHelper.select(sql, params);
        return dataTable;
    }

    /**
     * 获取 工单进度表DataTable
     *
     * @param params 参数
     * @return 工单进度
     */
    public DataTable queryBsMoProg(DataRow params) {
        // All progress rows of the order, in no set order.
        String sql = "select w.global_id,w.org_code,w.mo_code,w.seq,w.pl_code,w.t_qty,\n"
                + "w.top_t_qty,w.bot_t_qty,w.one_t_qty,w.two_t_qty,w.scrap_qty,w.tb_date,w.tb_user\n"
                + "from bs_mo_prog w\n"
                + "where w.org_code=:org_code and w.mo_code=:mo_code ";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        return dataTable;
    }

    /**
     * 获取领料单物料中指定主料的主料行
     *
     * @param params 参数
     * @return 主料行
     */
    public DataRow getBsMnMtrlMain(DataRow params) {
        // Picks the row with is_main 'y' for main_code within the issue document whose mn_code
        // equals the mo_code parameter.
        String sql = "select a.global_id,a.org_code,a.mn_code,a.seq,a.mn_src_type,a.mtrl_code,a.dosage,a.nn_qty,a.tn_qty,a.nn_qty_s,a.tn_qty_s,a.is_main,a.main_code,a.point_str,a.fl_day,a.third_rwn,a.not_merge,a.audit_uncmp_qty,a.audit_cmp_qty,a.remark \n"
                + "from bs_mn_mtrl a\n"
                + "where a.org_code=:org_code and a.mn_code=:mo_code \n"
                + "and a.main_code=:main_code and a.is_main='y' ";
        DataRow result = masterDaoHelper.selectOne(sql, params);
        return result;
    }

    /**
     * 获取 领料单物料DataTable
     *
     * @param params 参数
     * @return 领料单物料
     */
    public DataTable queryBsMnMtrl(DataRow params) {
        // Same columns as getBsMnMtrlMain without the main filter; each filter applies only when
        // its key is set, and point_str_notnull only with 'y'.
        String sql = "select a.global_id,a.org_code,a.mn_code,a.seq,a.mn_src_type,a.mtrl_code,a.dosage,a.nn_qty,a.tn_qty,a.nn_qty_s,a.tn_qty_s,a.is_main,a.main_code,a.point_str,a.fl_day,a.third_rwn,a.not_merge,a.audit_uncmp_qty,a.audit_cmp_qty,a.remark \n"
                + "from bs_mn_mtrl a\n"
                + "where a.org_code=:org_code and a.mn_code=:mo_code \n";
        StringBuilder strBuil = new StringBuilder(sql);
        if (params.existsAndNotEmpty("main_code")) {
            strBuil.append("and a.main_code =:main_code \n");
        }
        if (params.existsAndNotEmpty("is_main")) {
            strBuil.append("and a.is_main =:is_main \n");
        }
        if (params.existsAndNotEmpty("mtrl_code")) {
            strBuil.append("and a.mtrl_code =:mtrl_code \n");
        }
        if (params.existsAndNotEmpty("point_str_notnull") && "y".equals(params.getString("point_str_notnull"))) {
            strBuil.append("and a.point_str is not null \n");
        }
        DataTable result = masterDaoHelper.select(strBuil.toString(), params);
        return result;
    }


    /**
     * 获取 领料单某一物料行的批次明细
     *
     * @param params 参数
     * @return 批次明细
     */
    public DataTable queryBsMnOptsOfOneMnMtrl(DataRow params) {
        // Detail rows are tied to an issue material line by seq, so params must carry the seq of
        // that bs_mn_mtrl row.
        String sql = "select a.global_id,a.org_code,a.mn_code,a.seq,a.sub_seq,a.mtrl_code,a.lotno,a.sku_code,a.sku_grp_code,a.sup_code,a.sku_mn_qty,a.audit_uncmp_qty,a.audit_cmp_qty,a.remark\n"
                + "from bs_mn_opts a\n"
                + "where a.org_code=:org_code and a.mn_code=:mo_code \n"
                + "and a.seq=:seq";
        DataTable result = masterDaoHelper.select(sql, params);
        return result;
    }

    /**
     * 获取 复合工单下面的子工单信息
     *
     * @param params 参数
     * @return 子工单
     */
    public DataTable querySubMoOfComplexMo(DataRow params) {
        // Children are found by complex_mo_code, so the parent's code goes in as mo_code.
        String sql = "select a.global_id,a.org_code,a.mo_code,a.phase_code,a.wplan_code,a.erp_mo,a.mo_type,a.prod_code,a.cust_code,a.p_qty,a.sup_code,a.bom_ver,a.pt_code,a.cal_res_type,a.tp_code,a.mo_stat,a.mo_mp_stat,a.mo_mp_bdate,a.mo_mp_edate,a.is_over,a.mo_grp,a.prod_sku_code,a.prod_lotno,a.sku_src,a.mtrl_lotno,a.is_cancel,a.is_complex_mo,a.complex_mo_code from bs_mo a\n"
                + "where a.org_code=:org_code \n"
                + "and a.complex_mo_code=:mo_code ";
        DataTable result = masterDaoHelper.select(sql, params);
        return result;
    }

    /**
     * 根据 mn_code 列表获取 主用料信息
     *
     * @param params 参数
     * @return 主用料
     */
    public DataTable queryBsMnMtrlMainByMnCodeList(DataRow params) {
        // mn_code_list is bound as an IN list, and the join to bs_mo adds each order's p_qty to
        // its main material row for main_code.
        String sql = "select a.global_id,a.org_code,a.mn_code,a.seq,a.mn_src_type,a.mtrl_code,a.dosage,a.nn_qty,a.tn_qty,a.nn_qty_s,a.tn_qty_s,a.is_main,a.main_code,a.point_str,a.fl_day,a.third_rwn,a.not_merge,a.audit_uncmp_qty,a.audit_cmp_qty,a.remark \n"
                + ",b.p_qty \n"
                + "from bs_mn_mtrl a\n"
                + "inner join bs_mo b on a.org_code = b.org_code and a.mn_code = b.mo_code\n"
                + "where a.org_code=:org_code \n"
                + "and a.mn_code in (:mn_code_list) \n"
                + "and a.main_code=:main_code and is_main='y' ";
        DataTable result = masterDaoHelper.select(sql, params);
        return result;
    }

    /**
     * <p>校验用料调整入参并生成授权确认信息</p>
     *
     * @param params 参数 org_code、mo_code、adj_type
     * @param result 结果
     */
    public void checkAuthorConfirm(DataRow params, DataRow result) {
        // org_code, mo_code and adj_type are checked first; adj_type must read as an Integer.
        String orgCode = checkHelper.checkParamsAndGetValue(params,"org_code",3L,String.class);
        checkHelper.checkParamsAndGetValue(params,"mo_code",3L,String.class);
        int adjType = checkHelper.checkParamsAndGetValue(params,"adj_type",3L,Integer.class);
        StringBuilder message = new StringBuilder();
        // The prompt is the common.ui.prompt.operator.ask template filled with the display name of
        // adj_type.
        message.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask",
                new Object[]{columnMapHelper.getColumnValueName("adj_type", adjType)}));
        // authorConfirm sets both message and confirm on result.
        authorConfirm(message, result, params);
    }

    /**
     * 授权验证
     *
     * @param message 提示信息
     * @param result  结果
     * @param params  参数
     */
    public void authorConfirm(StringBuilder message, DataRow result, DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params,"org_code",3L,String.class);
        // Holding the confirm URL right for the org gives confirm 'y'; without it, a non-empty
        // audit_user in params also gives 'y', and otherwise 'n'. The message is set in every
        // case; only confirm differs.
        boolean authorBool = authorityHelper.allowUrl("confirm", orgCode);
        if (authorBool) {
            result.setString("message", message.toString());
            result.setString("confirm", "y");
        } else {
            if (params.existsAndNotEmpty("audit_user")) {
                result.setString("message", message.toString());
                result.setString("confirm", "y");
            } else {
                result.setString("message", message.toString());
                result.setString("confirm", "n");
            }
        }
    }

    /**
     * 获取 bom 用料
     *
     * @param params 参数
     * @return 用料
     */
    public DataTable queryBomMtrl(DataRow params) {
        // A missing bom_ver matches only BOMs whose bom_ver is null, not every version.
        String extSql = "";
        if (params.existsAndNotEmpty("bom_ver")) {
            extSql = "and b.bom_ver=:bom_ver ";
        } else {
            extSql = "and b.bom_ver is null ";
        }
        // Returns the BOM material rows whose own mtrl_code equals the parameter.
        String sql = "select a.global_id,a.bom_id,a.seq,a.mtrl_code,a.is_main,a.main_code,a.dosage,a.point_str,a.mbom_ver,a.remark\n"
                + "from bs_bom_mtrl a\n"
                + "inner join bs_bom b on a.bom_id = b.bom_id where b.org_code=:org_code \n"
                + "and b.prod_code=:prod_code \n"
                + "and a.mtrl_code=:mtrl_code " + extSql;
        DataTable result = masterDaoHelper.select(sql, params);
        return result;
    }

    /**
     * 获取 bom 主料及其替代料
     *
     * @param params 参数
     * @return 用料
     */
    public DataTable queryBomMtrlAndReplMtrl(DataRow params) {
        String extSql = "";
        if (params.existsAndNotEmpty("bom_ver")) {
            extSql = "and b.bom_ver=:bom_ver ";
        } else {
            extSql = "and b.bom_ver is null ";
        }
        // Matches main_code against the mtrl_code parameter, so the result is every BOM row filed
        // under that main material.
        String sql = "select a.global_id,a.bom_id,a.seq,a.mtrl_code,a.is_main,a.main_code,a.dosage,a.point_str,a.mbom_ver,a.remark\n"
                + "from bs_bom_mtrl a\n"
                + "inner join bs_bom b on a.bom_id = b.bom_id where b.org_code=:org_code \n"
                + "and b.prod_code=:prod_code \n"
                + "and a.main_code=:mtrl_code " + extSql;
        DataTable result = masterDaoHelper.select(sql, params);
        if (result.isEmpty()) {
            return result;
        }
        return result;
    }

    /**
     * 获取 bs_bom_point 主料位号
     *
     * @param params 参数
     * @return 主料位号
     */
    public DataTable queryBsBomPointOfMain(DataRow params) {
        String extSql = "";
        if (params.existsAndNotEmpty("bom_ver")) {
            extSql = "and b.bom_ver=:bom_ver ";
        } else {
            extSql = "and b.bom_ver is null ";
        }
        // Designator rows of a main material, under the same bom_ver rule as the other BOM
        // queries.
        String sql = "select a.global_id,a.bom_id,a.seq,a.main_code,a.point_loc,a.remark\n"
                + "from bs_bom_point a\n"
                + "inner join bs_bom b on a.bom_id = b.bom_id where b.org_code=:org_code \n"
                + "and b.prod_code=:prod_code \n"
                + "and a.main_code=:main_code " + extSql;
        DataTable result = masterDaoHelper.select(sql, params);
        return result;
    }

    /**
     * 获取最大的Seq
     *
     * @param params 参数
     * @return seq
     */
    public long getMaxSeqOfBsMnMtrl(DataRow params) {
        // This check needs mn_code, not the mo_code that the other issue queries bind.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mn_code"}, 3L);
        // Reads the highest seq among the issue document's material lines.
        String sql = " select max(seq) max_seq from bs_mn_mtrl where org_code=:org_code and mn_code=:mn_code";
        DataRow row = masterDaoHelper.selectOne(sql, params);
        return row.getLong("max_seq");
    }

    /**
     * 物料不合并表中是否存在该物料
     * @param params 参数
     * @return true or false
     */
    public boolean nomergeMtrlHasData(DataRow params) {
        // True when bs_nomerge_mtrl holds at least one row for the org and material.
        String sql = " select 1 from bs_nomerge_mtrl where org_code=:org_code and mtrl_code=:mtrl_code";
        boolean hasData = masterDaoHelper.hasData(sql, params);
        return hasData;
    }

    /**
     * 获取上料表Table
     *
     * @param params 参数
     * @return 上料记录
     */
    public DataTable queryMesMoMtrlLd(DataRow params) {
        // ld_stat_list filters on several load states at once; the other filters apply only when
        // their key is set.
        String sql = "select a.global_id,a.ld_inc,a.org_code,a.mn_inc,a.mo_code,a.prod_code,a.wp_code,a.pl_code,a.dev_code,a.wu_code,a.sub_code,a.pos_code,a.pos_type,a.mtrl_code,a.mtrl_spcl,a.dosage,a.is_main,a.main_code,a.lpn_id,a.lpn,a.ld_stat,a.feeder_code,a.ld_qty,a.ld_by,a.ld_date,a.used_qty,a.loss_qty,a.remain_qty,a.suck_qty,a.ud_by,a.ud_date,a.is_ld_qc,a.ld_qc_code,a.ld_qc_qlty,a.sku_code\n"
                + " from mes_mo_mtrl_ld a \n"
                + " where a.org_code =:org_code \n"
                + " and a.mo_code =:mo_code \n";
        StringBuilder strBuil = new StringBuilder(sql);
        if (params.existsAndNotEmpty("main_code")) {
            strBuil.append("and a.main_code =:main_code \n");
        }
        if (params.existsAndNotEmpty("is_main")) {
            strBuil.append("and a.is_main =:is_main \n");
        }
        if (params.existsAndNotEmpty("mtrl_code")) {
            strBuil.append("and a.mtrl_code =:mtrl_code \n");
        }
        if (params.existsAndNotEmpty("dev_code")) {
            strBuil.append("and a.dev_code =:dev_code \n");
        }
        if (params.existsAndNotEmpty("sub_code")) {
            strBuil.append("and a.sub_code =:sub_code \n");
        }
        if (params.existsAndNotEmpty("pos_code")) {
            strBuil.append("and a.pos_code =:pos_code \n");
        }
        if (params.existsAndNotEmpty("ld_stat_list")) {
            strBuil.append("and a.ld_stat in (:ld_stat_list) \n");
        }
        DataTable dataTable = masterDaoHelper.select(strBuil.toString(), params);
        return dataTable;
    }

    /**
     * 获取主材dosage 和 top_dosage 和bot_dosage
     *
     * @param pointStr 主材位置信息，逗号分隔
     * @param cadPointTable      CAD位置信息
     * @return 用量信息
     */
    public DataRow getPointStrDosageInfo(String pointStr, DataTable cadPointTable) {
        // pointStr must not be null; it is split on plain commas without trimming, so each element
        // must equal a CAD point_loc exactly, and an empty string gives one empty element and a
        // dosage of 1.
        List<String> pointList = Arrays.asList(pointStr.split(","));
        DataRow result = getPointStrDosageInfo(pointList, cadPointTable);
        return result;
    }

    /**
     * 获取主材dosage 和 top_dosage 和bot_dosage
     *
     * @param pointList 主材位置列表
     * @param cadPointTable CAD位置信息
     * @return 用量信息
     */
    public DataRow getPointStrDosageInfo(List<String> pointList, DataTable cadPointTable) {
        // Only CAD rows with side_flag 1 define the top side; every point not found among them,
        // including points absent from the CAD data, is counted on the bottom. Example: points
        // [R1, R2, C3] with R1 on side 1 and R2 on side 2 give dosage 3, top 1, bottom 2.
        // Duplicate points are counted each time.
        List<String> cadTopPointList = cadPointTable.stream().filter(e -> e.getInt("side_flag") == 1).map(e -> e.getString("point_loc")).collect(Collectors.toList());
        List<String> topPointList = Lists.newArrayList();
        List<String> botPointList = Lists.newArrayList();
        pointList.forEach(point -> {
            if (cadTopPointList.contains(point)) {
                topPointList.add(point);
            } else {
                botPointList.add(point);
            }
        });
        DataRow result = DataRowImpl.create();
        // dosage always equals top_dosage plus bot_dosage, since each point goes to exactly one
        // list.
        result.setObject("dosage", BigDecimal.valueOf(pointList.size()));
        result.setObject("top_dosage", BigDecimal.valueOf(topPointList.size()));
        result.setObject("bot_dosage", BigDecimal.valueOf(botPointList.size()));
        return result;
    }


    /**
     * <p>工单用料调整队列增量刷新</p>
     *
     * @param params 用料调整更新数据
     */
    @SuppressWarnings("unchecked")
    public void mtrllocAdjRefreashQueue(DataRow params) {
        // Keys are read under their a-prefixed names (aorg_code, amo_code, aphase_code) and handed
        // to bsRefreshQueue under the same kind of names.
        String orgCode = params.getString("aorg_code");
        String moCode = params.getString("amo_code");
        String phaseCode = params.getString("aphase_code");
        // Each row needs main_code, mtrl_code, nn_qty, tn_qty and the old_nn_qty and old_tn_qty
        // from before the change. The list must be present unless bsp0001 is 0 and sub-order data
        // exists, and non-empty whenever bsp0001 is not 0, since its first row supplies amtrl_code
        // there.
        List<DataRow> mainUpdateMnMtrlList = (List<DataRow>) params.getObject("main_update_mn_mtrl_list", List.class);
        // Maps each child mo_code to its list of changed material rows; an empty map means the
        // order is handled as a single order.
        Map<String, Object> subMoUpMnMtrlMap = new HashMap<>(16);
        if (params.existsAndNotEmpty("sub_mo_up_mn_mtrl_map")) {
            subMoUpMnMtrlMap = (Map<String, Object>) params.getObject("sub_mo_up_mn_mtrl_map", Map.class);
        }
        // opt_src_type defaults to 41 unless the caller sends one.
        int optSrcType = 41;
        if (params.existsAndNotEmpty("opt_src_type")) {
            optSrcType = params.getInt("opt_src_type");
        }
        // bsp0001为0时按物料分别刷新，否则按主料整体刷新
        int bsp0001 = bsPhasePrmService.getInt(orgCode,phaseCode,"bsp0001", true);
        if (0 == bsp0001) {
            // Per material across children: each distinct mtrl_code from all child lists gets one
            // refresh whose ds_change holds that material's rows from every child, tagged with the
            // child's mo_code. Example: child M1 changes A and B and child M2 changes A; A gets
            // one refresh with two rows (M1, M2) and B one with a single row.
            if (subMoUpMnMtrlMap.size() > 0) {
                Set<String> mtrlCodeSet = new HashSet<>(16);
                for (String subMoCode : subMoUpMnMtrlMap.keySet()) {
                    List<DataRow> subUpdateMnMtrlList = (List<DataRow>) CurrencyMapUtils.getObject(subMoUpMnMtrlMap, subMoCode, List.class);
                    subUpdateMnMtrlList.forEach(e -> mtrlCodeSet.add(e.getString("mtrl_code")));
                }
                for (String mtrlKey : mtrlCodeSet) {
                    DataRow reshQueueParam = DataRowImpl.create();
                    reshQueueParam.setString("aorg_code", orgCode);
                    reshQueueParam.setString("amo_code", moCode);
                    reshQueueParam.setObject("opt_src_type", optSrcType);
                    reshQueueParam.setObject("amtrl_code", mtrlKey);
                    List<DataRow> dsChange = new ArrayList<>(16);
                    for (String subMoCode : subMoUpMnMtrlMap.keySet()) {
                        List<DataRow> subUpdateMnMtrlList = (List<DataRow>) CurrencyMapUtils.getObject(subMoUpMnMtrlMap,
                                subMoCode, List.class);
                        subUpdateMnMtrlList.forEach(e -> {
                            if (mtrlKey.equals(e.getString("mtrl_code"))) {
                                DataRow changeRow1 = DataRowImpl.create();
                                changeRow1.setString("mo_code", subMoCode);
                                BsUtils.setColumnCodeAndValueFromRow(changeRow1, e, "main_code", "mtrl_code", "nn_qty", "tn_qty");
                                // The differences are new minus old: nn_qty 120 against old_nn_qty
                                // 100 gives nn_qty_diff 20, and tn_qty 80 against old_tn_qty 100
                                // gives tn_qty_diff -20.
                                BigDecimal nnQtyDiff1 = NumberUtils.subtract(e.getNumeric("nn_qty"), e.getNumeric("old_nn_qty"));
                                changeRow1.setObject("nn_qty_diff", nnQtyDiff1);
                                BigDecimal tnQtyDiff1 = NumberUtils.subtract(e.getNumeric("tn_qty"), e.getNumeric("old_tn_qty"));
                                changeRow1.setObject("tn_qty_diff", tnQtyDiff1);
                                dsChange.add(changeRow1);
                            }
                        });
                    }
                    reshQueueParam.setObject("ds_change", dsChange);
                    bsQueueCommonService.bsRefreshQueue(reshQueueParam);
                }
            } else {
                // Without children, rows of the main list are grouped by mtrl_code, one refresh
                // per group, all tagged with the parent mo_code; groupingBy rejects a null key, so
                // each row needs mtrl_code.
                Map<String, List<DataRow>> mtrlMnMtrlGroup = mainUpdateMnMtrlList.stream().collect(Collectors.groupingBy(
                        e -> e.getString("mtrl_code")));
                for (String mtrlKey : mtrlMnMtrlGroup.keySet()) {
                    List<DataRow> updateMnMtrlList = mtrlMnMtrlGroup.get(mtrlKey);
                    DataRow reshQueueParam = DataRowImpl.create();
                    reshQueueParam.setString("aorg_code", orgCode);
                    reshQueueParam.setString("amo_code", moCode);
                    reshQueueParam.setObject("opt_src_type", optSrcType);
                    reshQueueParam.setObject("amtrl_code", mtrlKey);
                    List<DataRow> dsChange = new ArrayList<>(16);
                    for (DataRow updateMnMtrl : updateMnMtrlList) {
                        DataRow changeRow = DataRowImpl.create();
                        changeRow.setString("mo_code", moCode);
                        BsUtils.setColumnCodeAndValueFromRow(changeRow, updateMnMtrl, "main_code", "mtrl_code", "nn_qty", "tn_qty");
                        BigDecimal nnQtyDiff = NumberUtils.subtract(updateMnMtrl.getNumeric("nn_qty"),
                                updateMnMtrl.getNumeric("old_nn_qty"));
                        changeRow.setObject("nn_qty_diff", nnQtyDiff);
                        BigDecimal tnQtyDiff = NumberUtils.subtract(updateMnMtrl.getNumeric("tn_qty"),
                                updateMnMtrl.getNumeric("old_tn_qty"));
                        changeRow.setObject("tn_qty_diff", tnQtyDiff);
                        dsChange.add(changeRow);
                    }
                    reshQueueParam.setObject("ds_change", dsChange);
                    bsQueueCommonService.bsRefreshQueue(reshQueueParam);
                }
            }
        } else {
            // Per main material: a single refresh keyed by the main_code of the first main-list
            // row carries every child row, each tagged with its child mo_code.
            if (subMoUpMnMtrlMap.size() > 0) {
                DataRow reshQueueParam = DataRowImpl.create();
                reshQueueParam.setString("aorg_code", orgCode);
                reshQueueParam.setString("amo_code", moCode);
                reshQueueParam.setObject("opt_src_type", optSrcType);
                reshQueueParam.setObject("amtrl_code", mainUpdateMnMtrlList.get(0).getString("main_code"));
                List<DataRow> dsChange = new ArrayList<>(16);
                for (String subMoCode : subMoUpMnMtrlMap.keySet()) {
                    List<DataRow> subUpdateMnMtrlList = (List<DataRow>) CurrencyMapUtils.getObject(subMoUpMnMtrlMap, subMoCode, List.class);
                    subUpdateMnMtrlList.forEach(e -> {
                        DataRow changeRow1 = DataRowImpl.create();
                        changeRow1.setString("mo_code", subMoCode);
                        BsUtils.setColumnCodeAndValueFromRow(changeRow1, e, "main_code", "mtrl_code", "nn_qty", "tn_qty");
                        BigDecimal nnQtyDiff1 = NumberUtils.subtract(e.getNumeric("nn_qty"), e.getNumeric("old_nn_qty"));
                        changeRow1.setObject("nn_qty_diff", nnQtyDiff1);
                        BigDecimal tnQtyDiff1 = NumberUtils.subtract(e.getNumeric("tn_qty"), e.getNumeric("old_tn_qty"));
                        changeRow1.setObject("tn_qty_diff", tnQtyDiff1);
                        dsChange.add(changeRow1);
                    });
                }
                reshQueueParam.setObject("ds_change", dsChange);
                bsQueueCommonService.bsRefreshQueue(reshQueueParam);
            } else {
                // Without children, a single refresh keyed by the first row's main_code carries
                // all main-list rows under the parent mo_code.
                DataRow reshQueueParam = DataRowImpl.create();
                reshQueueParam.setString("aorg_code", orgCode);
                reshQueueParam.setString("amo_code", moCode);
                reshQueueParam.setObject("opt_src_type", optSrcType);
                reshQueueParam.setObject("amtrl_code", mainUpdateMnMtrlList.get(0).getString("main_code"));
                List<DataRow> dsChange = new ArrayList<>(16);
                for (DataRow updateMnMtrl : mainUpdateMnMtrlList) {
                    DataRow changeRow = DataRowImpl.create();
                    changeRow.setString("mo_code", moCode);
                    BsUtils.setColumnCodeAndValueFromRow(changeRow, updateMnMtrl, "main_code", "mtrl_code", "nn_qty", "tn_qty");
                    BigDecimal nnQtyDiff = NumberUtils.subtract(updateMnMtrl.getNumeric("nn_qty"),
                            updateMnMtrl.getNumeric("old_nn_qty"));
                    changeRow.setObject("nn_qty_diff", nnQtyDiff);
                    BigDecimal tnQtyDiff = NumberUtils.subtract(updateMnMtrl.getNumeric("tn_qty"),
                            updateMnMtrl.getNumeric("old_tn_qty"));
                    changeRow.setObject("tn_qty_diff", tnQtyDiff);
                    dsChange.add(changeRow);
                }
                reshQueueParam.setObject("ds_change", dsChange);
                bsQueueCommonService.bsRefreshQueue(reshQueueParam);
            }
        }
    }
}
