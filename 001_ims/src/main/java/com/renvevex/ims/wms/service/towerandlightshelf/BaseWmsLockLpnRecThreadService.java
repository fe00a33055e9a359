/*
 * Recommends and locks LPN stock for a work order or a work-order group, with shared flows for
 * tower, shelf, CTU and mock picking. Each lockLpnByRecommend entry point loads the demand table
 * and can split each row by lot number using required and issued quantities. It then runs the
 * overridable recommend hook on a thread pool, once per distinct material, SKU and lot, and passes
 * the results to allocation hooks, which are empty here. Lock helpers update bs_lpn_stock, build
 * wms_swh_queue rows for tower or shelf stock, or write a storage-location prelock and an AGV task
 * queue row for CTU stock. Much state travels in the shared params row (operation counters,
 * generated lot numbers, cached lookup rows, merge lists, bom-side maps), so several helpers must
 * run in a set order on the same params.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.bs.service.BsAgvCommonService;
import com.renvevex.ims.bs.service.BsAgvService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnMpCountService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.Executeable;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.SystemThreadHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no request state of its own: every field is an injected service, and all working data
 * comes in through DataRow and DataTable arguments. Concurrent callers therefore share only what
 * they pass, mainly params.
 */
public class BaseWmsLockLpnRecThreadService extends BaseService {
    /**
     * Built from getClass(), so log lines carry the name of the runtime subclass rather than this
     * base class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    protected BsLpnCommonService bsLpnCommonService;

    @Autowired
    protected BsService bsService;

    @Autowired
    protected SystemThreadHelper systemThreadHelper;

    @Autowired
    protected WmsStrategyService wmsStrategyService;

    @Autowired
    protected ColumnMapHelper columnMapHelper;

    @Autowired
    protected BsAgvCommonService bsAgvCommonService;

    @Autowired
    protected BsAgvService bsAgvService;

    @Autowired
    protected WmsMnMpCountService wmsMnMpCountService;

    /**
     * Private, unlike the other services; only the two Api hook methods near the end of the class
     * use it.
     */
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    /**
     * Locks one stock row for tower or shelf demand by updating bs_lpn_stock with the lock type
     * and params' ref_code. mtrlRow is not read. Other swh_dmd_type values, including CTU (2),
     * leave the table unchanged.
     */
    protected void bindLpnStock(DataRow mtrlRow, DataRow lpnRow, DataRow params) {
        int swhDmdType = lpnRow.getInt("swh_dmd_type");

        if (isSwhDmdTypeTowerOrShelf(swhDmdType)) {
            // Lock type starts at 5, which is kept only for swh_dmd_type 0. Types 1 and 4 switch
            // it to 6 and type 5 to 8; for example, swh_dmd_type 4 writes lpn_lock_type 6.
            int lpnLockType = 5;
            if (1 == swhDmdType || 4 == swhDmdType) {
                lpnLockType = 6;
            }

            if (5 == swhDmdType) {
                lpnLockType = 8;
            }

            DataRow updRow = DataRowImpl.create();

            updRow.setObject("ref_lock_code", params.getString("ref_code"));
            updRow.setObject("lpn_lock_type", lpnLockType);
            //避免重复保存任务再次锁定相同的lpn
            updRow.setObject("old_lpn_lock_type", 0);
            updRow.setObject("old_ref_lock_code", null);
            // The old_ columns are the values the row must still hold: lock type 0, no ref lock
            // code, this lpn_id and loc_stat 1. An LPN already locked by an earlier save no longer
            // matches these and keeps its first lock.
            updRow.setObject("old_lpn_id", lpnRow.getObject("lpn_id"));
            updRow.setObject("old_loc_stat", 1);

            masterDaoHelper.updateTable("bs_lpn_stock", updRow);
        }
    }

    /**
     * Creates the CTU side of a lock for one stock row: a storage-location prelock and an AGV task
     * queue row that moves the container from the row's storage point to the pick desk's out
     * point. existsLockMap is shared across calls, so only the first stock row per storeloc_code
     * creates records and later rows at the same location return early. addLockParams is changed
     * (lpn_md_code, bof_point_code), and the caller still sees those values afterwards.
     */
    protected void insertBsAgvCtuPrelockAndQueue(DataRow lpnRow, DataRow addLockParams, DataRow existsLockMap) {
        // Only swh_dmd_type 2 is handled here; isSwhDmdTypeTowerOrShelf rejects 2, so CTU stock
        // never reaches bindLpnStock or insertWmsSwhQueue.
        if (2 != lpnRow.getInt("swh_dmd_type")) {
            return;
        }

        //swh_dmd_type 0塔库 1堆栈 2CTU 4高位塔 5高层货架
        checkHelper.checkParams(lpnRow, new String[]{"org_code", "store_code", "storeloc_code"}, 3);

        checkHelper.checkParams(addLockParams, new String[]{"org_code", "pickdesk_code"}, 3);

        String orgCode = lpnRow.getString("org_code");

        String storelocCode = lpnRow.getString("storeloc_code");

        // The location is marked before any validation below, so if a later step throws, the
        // location stays marked in existsLockMap for the rest of that map's life.
        if ("y".equals(this.getStringOrDefaultBlank(existsLockMap, storelocCode))) {
            return;
        }

        existsLockMap.setString(storelocCode, "y");

        //bs_lpn_stock ext_lpn lpn exists
        if (lpnRow.notExistsOrIsEmpty("ext_lpn")) {
            // A stock row without ext_lpn cannot be traced to a container, so the call aborts with
            // the material and location in the message.
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0815",
                    new Object[]{lpnRow.getString("mtrl_code"), lpnRow.getString("storeloc_code")}));
        }

        // The LPN returned from the tree lookup, not the row's own ext_lpn, is used from here on
        // as pack_lpn, main_lpn and the prelock lpn. A null result aborts with the original
        // ext_lpn in the message.
        String ctuExtLpn = bsLpnCommonService.getTopExtLpnFromBsLpnTree(lpnRow.getString("ext_lpn"), lpnRow.getString("org_code"));
        if (ctuExtLpn == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0615", new Object[]{lpnRow.getString("ext_lpn")}));
        }

        // The same row serves first as input to the pack-LPN check and is then extended with
        // points, main LPN and model for the task call.
        DataRow checkParams = DataRowImpl.create()
                .setString("org_code", orgCode)
                .setString("pack_lpn", ctuExtLpn);

        // The registration row returned here provides lpn and lpn_md_code for both the prelock and
        // the queue row.
        DataRow drCtuLpnReg = bsAgvCommonService.checkAgvPackLpn(checkParams);

        DataRow agvSceneConfigForm = bsAgvCommonService.checkPickdeskAndAgvMdByCtuOut(addLockParams);

        // The start point is the AGV point of the stock row's storage location; the end point
        // below is the pick desk scene's work_out_point_code.
        DataRow drStorelocPoint = bsAgvCommonService.getAgvPointByStoreloc(lpnRow);
        String bofPointCode = drStorelocPoint.getString("agv_point_code");

        String eofPointCode = agvSceneConfigForm.getString("work_out_point_code");

        //ctu agv rcs_task_code
        checkParams.setString("bof_point_code", bofPointCode)
                .setString("eof_point_code", eofPointCode)
                .setString("main_lpn", ctuExtLpn)
                .setString("lpn_md_code", drCtuLpnReg.getString("lpn_md_code"))
                .setString("is_create_task", "n");
        // Called with is_create_task n. Of the returned form, only rcs_type and the eof_point_code
        // set on the next line are copied into the queue row; the queue row gets its own
        // rcs_task_code.
        DataRow bsAgvRcsTaskForm = bsAgvService.createCtuOutRcsTask(checkParams);

        //bs_agv_task_queue eof_point_code bs_agv_storeloc_prelock.lpn_md_code
        bsAgvRcsTaskForm.setString("eof_point_code", eofPointCode);
        // Must be set before the prelock insert, which copies lpn_md_code from addLockParams.
        addLockParams.setString("lpn_md_code", drCtuLpnReg.getString("lpn_md_code"));

        insertBsAgvStorelocPrelockByCtu(lpnRow, addLockParams, ctuExtLpn);

        // Set only now: the queue insert copies bof_point_code from params, while the prelock row
        // never reads it.
        addLockParams.setString("bof_point_code", bofPointCode);
        insertBsAgvTaskQueueByCtu(lpnRow, addLockParams, drCtuLpnReg, agvSceneConfigForm, bsAgvRcsTaskForm);
    }

    /**
     * Builds one bs_agv_task_queue row and inserts it at once, with a fresh agv_queue_inc sequence
     * value, a generated RCS task code, agv_type 2 and all status fields at 0. Values are copied
     * in a fixed order, and the params copy of agv_md_code runs after the scene config copy, so a
     * non-blank value in params replaces the scene's model.
     */
    protected void insertBsAgvTaskQueueByCtu(DataRow lpnRow, DataRow params, DataRow lpnRegRow,
            DataRow agvSceneConfigRow, DataRow bsAgvRcsTaskRow) {
        DataRow addRow = DataRowImpl.create();
        addRow.setLong("agv_queue_inc", masterDaoHelper.getSequenceValue("agv_queue_inc"));

        DataRow rcsTaskCodeParams = new DataRowImpl();
        rcsTaskCodeParams.setString("dn_rule_code", "RCS_TASK_CODE");
        // The RCS_TASK_CODE rule is called without org_code, unlike the WMS_SWH_LOTNO rule in
        // insertWmsSwhQueue.
        String rcsTaskCode = bsService.createCode(rcsTaskCodeParams);
        addRow.setString("rcs_task_code", rcsTaskCode);
        addRow.setInt("agv_type", 2);

        BsUtils.copyNotBlankValue(bsAgvRcsTaskRow, addRow, new String[]{"rcs_type", "eof_point_code"});

        BsUtils.copyNotBlankValue(lpnRow, addRow, new String[]{"org_code"});

        BsUtils.copyNotBlankValue(agvSceneConfigRow, addRow, new String[]{"agv_md_code", "scene_code"});

        BsUtils.copyNotBlankValue(params, addRow, new String[]{"agv_md_code", "opt_src_type", "bof_point_code",
                "ref_code", "swhsrc_type", "ims_type"});

        addRow.setString("bof_store_code", lpnRow.getString("store_code"));
        addRow.setString("bof_storeloc_code", lpnRow.getString("storeloc_code"));
        addRow.setString("bof_swh_dev_code", lpnRow.getString("swh_dev_code"));

        addRow.setString("eof_pickdesk_code", params.getString("pickdesk_code"));

        // lpn comes from the pack-LPN registration row, not from the stock row, so it names the
        // carried container.
        addRow.setString("lpn", lpnRegRow.getString("lpn"));
        addRow.setObject("lpn_md_code", lpnRegRow.getString("lpn_md_code"));

        addRow.setInt("send_status", 0);
        addRow.setInt("ims_status", 0);
        addRow.setObject("ims_time", 0);
        addRow.setObject("is_del", "n");

        addRow.setInt("ims_status", 0);

        masterDaoHelper.insertTable("bs_agv_task_queue", addRow);
    }

    /**
     * Inserts a prelock for the stock row's org, store and storage location under the given
     * container lpn, together with ref_code, swhsrc_type and lpn_md_code from addLockParams.
     * mo_grp is added only when addLockParams carries a non-empty value.
     */
    protected void insertBsAgvStorelocPrelockByCtu(DataRow lpnRow, DataRow addLockParams, String lpn) {
        DataRow addRow = DataRowImpl.create();
        addRow.setString("lpn", lpn);

        BsUtils.copyNotBlankValue(lpnRow, addRow, new String[]{"org_code", "store_code", "storeloc_code"});

        BsUtils.copyNotBlankValue(addLockParams, addRow, new String[]{"ref_code", "swhsrc_type", "lpn_md_code"});
        if (addLockParams.existsAndNotEmpty("mo_grp")) {
            addRow.setString("mo_grp", addLockParams.getString("mo_grp"));
        }

        masterDaoHelper.insertTable("bs_agv_storeloc_prelock", addRow);
    }

    /**
     * Counts, in bs_mtrl_opt_fg, how often a material was operated on for one org_code and
     * ref_code, with params holding the running counter under opt_times_<mtrl_code>. A counter of
     * zero means no row yet, so the method inserts one with value 1; otherwise it updates the row
     * that still has the old count. Example: if 2 was loaded, the update sets 3 where opt_times is
     * 2, and params then holds 3. setMtrlOptFgOptTimes should fill params first; without it, a
     * material that already has a row would take the insert path.
     */
    protected void updateBsMtrlOptFgDto(DataRow mtrlRow, DataRow params) {
        String key = "opt_times_" + mtrlRow.getString("mtrl_code");
        int optTimes = 0;
        if (params.existsAndNotNull(key)) {
            optTimes = params.getInt(key);
        }

        if (0 == optTimes) {
            DataRow row = DataRowImpl.create();

            row.setString("org_code", params.getString("org_code"));
            row.setString("ref_code", params.getString("ref_code"));
            row.setString("mtrl_code", mtrlRow.getString("mtrl_code"));
            row.setInt("opt_times", optTimes + 1);

            masterDaoHelper.insertTable("bs_mtrl_opt_fg", row);
        } else {
            DataRow updRow = DataRowImpl.create();

            updRow.setObject("opt_times", optTimes + 1);
            updRow.setObject("old_opt_times", optTimes);
            updRow.setObject("old_org_code", params.getObject("org_code"));
            updRow.setObject("old_ref_code", params.getObject("ref_code"));
            updRow.setObject("old_mtrl_code", mtrlRow.getObject("mtrl_code"));

            masterDaoHelper.updateTable("bs_mtrl_opt_fg", updRow);
        }

        // Written back after either path, so a second call for the same material with the same
        // params takes the update branch with the new count.
        params.setInt(key, optTimes + 1);
    }

    /**
     * True for swh_dmd_type 0, 1, 4 and 5; 2 (CTU) and every other value give false.
     */
    private boolean isSwhDmdTypeTowerOrShelf(int swhDmdType) {
        return (1 == swhDmdType || 0 == swhDmdType || 4 == swhDmdType || 5 == swhDmdType);
    }

    /**
     * Builds a wms_swh_queue row for tower or shelf stock and appends it to insertQueueList. The
     * row is not inserted here; writing the list is left to the caller. The same row is also
     * handed to the save API hook, which runs only when a table source code can be derived from
     * params.
     */
    protected void insertWmsSwhQueue(DataRow mtrlRow, DataRow lpnRow, DataRow params, List<DataRow> insertQueueList) {
        int swhDmdType = lpnRow.getInt("swh_dmd_type");

        if (isSwhDmdTypeTowerOrShelf(swhDmdType)) {
            DataRow row = DataRowImpl.create();
            row.setObject("swh_queue_inc", masterDaoHelper.getSequenceValue("swh_queue_inc"));

            // One lot number is generated per params and stored back into it, so every queue row
            // built later from the same params shares it. The CTU and tower/shelf entry points
            // remove swh_lotno at their start so that each run generates a new one.
            if (params.notExistsOrIsEmpty("swh_lotno")) {
                DataRow ruleParams = new DataRowImpl();
                ruleParams.setString("org_code", params.getString("org_code"));
                ruleParams.setString("dn_rule_code", "WMS_SWH_LOTNO");

                params.setString("swh_lotno", bsService.createCode(ruleParams));
            }

            BsUtils.copyNotBlankValue(params, row, new String[]{"org_code", "swh_lotno", "ims_type",
                    "swhsrc_type", "mo_grp"});

            BsUtils.copyNotBlankValue(lpnRow, row, new String[]{"swh_dev_code", "swh_dmd_type", "swh_devlayer_no",
                    "swh_loc_no", "store_code", "storeloc_code", "lpn_id", "lpn",
                    "swh_area", "swh_loc_layer"});

            // Position codes start as a dash; the material copy below overwrites each one for
            // which the material row has a non-blank value.
            row.setString("wp_code", "-");
            row.setString("dev_code", "-");
            row.setString("sub_code", "-");
            row.setString("pos_code", "-");
            row.setString("wu_code", "-");

            BsUtils.copyNotBlankValue(mtrlRow, row, new String[]{"mtrl_code", "main_code", "wp_code", "dev_code",
                    "sub_code", "pos_code", "wu_code"});

            row.setString("ref_code", params.getString("ref_code"));
            // swh_op_type 2 with all statuses at 0 is the combination that deleteSwhLockMtrlData
            // later searches for when finding materials that already have pending lock rows.
            row.setInt("swh_op_type", 2);
            row.setInt("send_status", 0);
            row.setInt("exec_status", 0);
            row.setInt("ims_status", 0);
            row.setString("is_del", "n");
            row.setInt("queue_status", 0);

            insertQueueList.add(row);

            this.wmsSaveDataForSwhLockQueueApi(params, row);
        }
    }

    /**
     * Expands the demand table so that each main/material/SKU row becomes one row per lot number
     * found in the work order's requirement options, with lotno_sub_qty set to the lot's required
     * quantity minus the quantity already issued. It returns a new list, and callers swap it in
     * only when the list is non-empty. The list is empty when the lot-control strategy returns 3
     * or when the work order has no option rows with sku_mn_qty above zero.
     */
    protected List<DataRowImpl> setLotnoToMtrlDtTable(DataRow params, DataTable mtrlDtTable) {
        int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
        if (3 == bsp131) {
            //强制不启用批次
            return new ArrayList<>();
        }

        StringBuilder query = new StringBuilder();
        query.append("select bs_mn_mtrl.org_code ,bs_mn_mtrl.mn_code ,bs_mn_mtrl.mtrl_code ,bs_mn_mtrl.main_code\n");
        query.append(",bs_mn_opts.sku_mn_qty ,bs_mn_opts.lotno ,bs_mn_opts.sku_code ,bs_mn_opts.sku_grp_code ,bs_mn_opts.sub_seq ,bs_mn_opts.sup_code\n");
        // Rows without sub_seq take the material line's tn_qty; rows with one take the option's
        // sku_mn_qty.
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end mn_qty\n");
        query.append("from bs_mn_mtrl\n");
        query.append("inner join bs_mo on bs_mo.org_code=bs_mn_mtrl.org_code and bs_mn_mtrl.mn_code =bs_mo.mo_code\n");
        query.append("inner join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
        query.append("where bs_mn_mtrl.mn_code=:mo_code and bs_mn_mtrl.org_code=:org_code and bs_mn_opts.sku_mn_qty >0");

        DataTable mnMtrlDataTable = masterDaoHelper.select(query.toString(), params);

        // Adds material attributes to the queried rows; is_use_sku is read from these rows below
        // although the query itself does not select it.
        wmsMnMpCountService.appendMtrlInfoAttr(mnMtrlDataTable, params);

        if (mnMtrlDataTable.isEmpty()) {
            return new ArrayList<>();
        }

        DataRow mtrlSkuLotnoRow = CaseSensitiveDataRowImpl.create();
        DataRow mtrlQtyRow = CaseSensitiveDataRowImpl.create();

        // Fills two maps: main/material/SKU to its distinct lot numbers in first-seen order, and
        // main/material/SKU/lot to the summed mn_qty.
        mnMtrlDataTable.forEach(row -> {
            // When the material does not use SKUs, sku_code is set to null so all of its rows fall
            // under one key, whatever SKU is stored.
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }

            if (3 == bsp131) {
                row.setNull("lotno");
            }

            List<String> lotnos = new ArrayList<>();

            String key = getKey(row, new String[]{"main_code", "mtrl_code", "sku_code"});

            if (mtrlSkuLotnoRow.exists(key)) {
                lotnos = mtrlSkuLotnoRow.getObject(key, List.class);
            } else {
                // The list is stored once and then changed in place, so later rows with the same
                // key add their lot numbers to the same list.
                mtrlSkuLotnoRow.setObject(key, lotnos);
            }

            if (!lotnos.contains(row.getString("lotno"))) {
                lotnos.add(row.getString("lotno"));
            }

            String qtyKey = getKey(row, new String[]{"main_code", "mtrl_code", "sku_code", "lotno"});

            addQtyToRow(mtrlQtyRow, qtyKey, row.getNumeric("mn_qty"));
        });

        DataRow outQtyRow = CaseSensitiveDataRowImpl.create();

        DataTable outDataTable = getMoMtrlOutData(params);

        // The issued quantity per lot is lpn_init_qty minus bk_qty, summed over every bs_mn_lpn
        // line of the work order.
        outDataTable.forEach(row -> {
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }

            BigDecimal outQty = NumberUtils.subtract(row.getNumeric("lpn_init_qty"), row.getNumeric("bk_qty"));

            String qtyKey = getKey(row, new String[]{"main_code", "mtrl_code", "sku_code", "lotno"});

            addQtyToRow(outQtyRow, qtyKey, outQty);
        });

        List<DataRowImpl> result = new ArrayList<>();
        DataRow existsRow = CaseSensitiveDataRowImpl.create();

        // existsRow stops a key repeated in mtrlDtTable from producing the same material/lot row
        // twice. Example: lots L1 (required 60, issued 25) and L2 (required 40, nothing issued)
        // give two copies of the row, with lotno_sub_qty 35 and 40.
        mtrlDtTable.forEach(row -> {
            String key = getKey(row, new String[]{"main_code", "mtrl_code", "sku_code"});

            if (mtrlSkuLotnoRow.exists(key)) {
                List<String> lotnos = mtrlSkuLotnoRow.getObject(key, List.class);
                for (String lotno : lotnos) {
                    String existsKey = key + "-" + lotno;
                    if (existsRow.exists(existsKey)) {
                        continue;
                    }

                    DataRowImpl newRow = new DataRowImpl();
                    newRow.addAll(row);
                    newRow.setString("lotno", lotno);

                    String qtyKey = getKey(newRow, new String[]{"main_code", "mtrl_code", "sku_code", "lotno"});

                    BigDecimal lotnoSubQty = NumberUtils.subtract(mtrlQtyRow.getNumeric(qtyKey), getNumberOrDefaultZero(outQtyRow,
                            qtyKey));

                    newRow.setNumeric("lotno_sub_qty", lotnoSubQty);
                    result.add(newRow);

                    existsRow.setString(existsKey, "y");
                }
            } else {
                // A demand row with no requirement options keeps one copy with lotno null and no
                // lotno_sub_qty.
                DataRowImpl newRow = new DataRowImpl();
                newRow.addAll(row);
                newRow.setNull("lotno");
                result.add(newRow);

            }
        });

        return result;
    }

    /**
     * Lists every bs_mn_lpn line for params' mo_code, with mg_type, is_use_sku and mtrl_spcl from
     * bs_mtrl. It also writes before_date, 180 days before the server time, into params.
     */
    protected DataTable getMoMtrlOutData(DataRow params) {
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

        StringBuilder query = new StringBuilder();
        query.append("select bs_mn_lpn.mn_inc ,bs_mn_lpn.org_code ,bs_mn_lpn.mn_code ,bs_mn_lpn.mn_src_type ,bs_mn_lpn.mn_out_by\n");
        query.append(",bs_mn_lpn.lpn_id ,bs_mn_lpn.lpn ,bs_mn_lpn.main_code,bs_mn_lpn.is_main,bs_mn_lpn.mtrl_code ,bs_mn_lpn.sku_code ,bs_mn_lpn.lotno \n");
        query.append(",bs_mn_lpn.lpn_mp_stat ,bs_mn_lpn.lpn_out_stat ,bs_mn_lpn.lpn_init_qty ,bs_mn_lpn.bk_qty,bs_mn_lpn.remain_qty\n");
        query.append(",bs_mn_lpn.wp_code ,bs_mn_lpn.wu_code ,bs_mn_lpn.dev_code ,bs_mn_lpn.sub_code ,bs_mn_lpn.pos_code \n");
        query.append(",bs_mtrl.mg_type ,bs_mtrl.is_use_sku,bs_mtrl.mtrl_spcl\n");
        query.append("from bs_mn_lpn\n");
        query.append("inner join bs_mo on bs_mo.org_code=bs_mn_lpn.org_code and bs_mn_lpn.mn_code =bs_mo.mo_code\n");
        query.append("inner join bs_mtrl on bs_mn_lpn.org_code =bs_mtrl.org_code and bs_mn_lpn.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append("where bs_mn_lpn.mn_code=:mo_code and bs_mn_lpn.org_code=:org_code \n");

        return masterDaoHelper.select(query.toString(), params);
    }

    /**
     * Adds qty to the value already under key; a missing key counts as zero, so the first call
     * simply stores qty.
     */
    private void addQtyToRow(DataRow row, String key, BigDecimal qty) {
        row.setNumeric(key, NumberUtils.add(getNumberOrDefaultZero(row, key), qty));
    }

    private boolean isMoGrp(DataRow params) {
        return params.existsAndNotEmpty("mo_grp");
    }

    protected String getKey(DataRow row, String... columnCodes) {
        return BsUtils.getKey(row, columnCodes);
    }

    /**
     * The prefix keeps different kinds of entries apart when one map row holds several, for
     * example the mtrl_grp, not_merge and quantity keys that all live in mnRelDataRow.
     */
    protected String getKey(DataRow row, String[] keys, String prefix) {
        return prefix + getKey(row, keys);
    }

    protected String mergeKey(String prefix, String key) {
        return prefix + key;
    }

    /**
     * Sets is_recommend to n on each demand row whose material already has a pending lock queue
     * row for this ref_code and org_code, and to y on the others. Pending means swh_op_type 2,
     * send, exec and ims status 0 or 1, queue_status 0 to 2, not deleted, created within 180 days,
     * and the queued LPN still has lpn_qty above zero. When nothing is pending, the method returns
     * before touching the table, so rows keep whatever is_recommend they had. Only the in-memory
     * table changes.
     */
    protected void deleteSwhLockMtrlData(DataRow params, DataTable mtrlDtTable) {
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

        StringBuilder query = new StringBuilder();
        query.append("select distinct wsq.mtrl_code from wms_swh_queue wsq \n");
        query.append("left join bs_lpn_stock bls on bls.lpn_id =wsq.lpn_id \n");
        query.append("where wsq.ref_code=:ref_code and wsq.org_code =:org_code \n");
        // This stock condition is in the where clause, so queue rows without a matching stock row
        // drop out even though the join is a left join.
        query.append("and bls.lpn_qty>0 \n");
        query.append("and wsq.swh_op_type=2 and wsq.send_status in (0,1) \n");
        query.append("and wsq.exec_status in (0,1) and wsq.ims_status in (0,1)\n");
        query.append("and wsq.queue_status in (0,1,2) \n");
        query.append("and wsq.is_del='n' \n");
        query.append("and wsq.created_date>=:before_date\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        if (dataTable.isEmpty()) {
            return;
        }

        List<String> delMtrlCodes = dataTable.stream().map(row -> row.getString("mtrl_code")).collect(Collectors.toList());

        mtrlDtTable.forEach(row -> {
            if (delMtrlCodes.contains(row.getString("mtrl_code"))) {
                row.setString("is_recommend", "n");
            } else {
                row.setString("is_recommend", "y");
            }
        });
    }

    /**
     * Empty in this class. The wrappers below call it with ctu 4, 3 or 6, and recMtrlRow is the
     * map built by getMpRecDataList.
     */
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params,
            int ctu) {

    }

    /**
     * Also empty here; the entry points use it instead of the not-point variant when
     * isPointMtrlNeed is true.
     */
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params,
            int ctu) {

    }

    protected void allotRecDataToMpListByNotPointForCtu(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params) {
        allotRecDataToMpListByNotPointForBase(mtrlDtTable, recMtrlRow, params, 4);
    }

    protected void allotRecDataToMpListByIsPointForCtu(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params) {
        allotRecDataToMpListByIsPointForBase(mtrlDtTable, recMtrlRow, params, 4);
    }

    protected void allotRecDataToMpListByNotPointForTowerOrShelf(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params) {
        allotRecDataToMpListByNotPointForBase(mtrlDtTable, recMtrlRow, params, 3);
    }

    protected void allotRecDataToMpListByIsPointForTowerOrShelf(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params) {
        allotRecDataToMpListByIsPointForBase(mtrlDtTable, recMtrlRow, params, 3);
    }

    /**
     * Loads the saved opt_times of every material under this org_code and ref_code into params as
     * opt_times_<mtrl_code>. These are the counters that updateBsMtrlOptFgDto reads and advances.
     */
    protected void setMtrlOptFgOptTimes(DataRow params) {
        String sql = "select mtrl_code,opt_times from bs_mtrl_opt_fg where org_code=:org_code and ref_code=:ref_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);

        dataTable.stream().forEach(row -> params.setInt("opt_times_" + row.getString("mtrl_code"), row.getInt("opt_times")));
    }

    /**
     * CTU entry point. It requires pickdesk_code and opt_src_type, prepares the demand table,
     * marks materials that already have pending lock rows, validates the pick desk, runs the
     * recommendations and hands them to the CTU allocation hooks with code 4. Compared with the
     * tower/shelf flow, it adds the parameter check, the is_recommend marking and the
     * bs_agv_pickdesk check.
     */
    protected void lockLpnByRecommendForCtu(DataRow params) {
        checkHelper.checkParams(params, new String[] { "pickdesk_code", "opt_src_type" }, 3);

        //后续创建的时候使用
        params.remove("swh_lotno");
        params.remove("is_check_user_mtrl_power_for_mn_mp");

        // An empty demand table ends the run before any defaults are written into params.
        DataTable mtrlDtTable = getAllotMtrlDtTable(params);
        if (mtrlDtTable.isEmpty()) {
            return;
        }

        // An is_merge_lotno value supplied by the caller is kept; only a missing key gets the
        // default.
        if (params.notExists("is_merge_lotno")) {
            if (isMoGrp(params)) {
                //工单组默认不合并
                params.setString("is_merge_lotno", "n");
            } else {
                params.setString("is_merge_lotno", "y");
            }
        }

        // With lot merging on, each demand row is split per lot number; an empty split result
        // leaves the original rows in place.
        if (StringUtils.equals("y", DataRowUtils.getStringOrDef(params, "is_merge_lotno", "y"))) {
            List<DataRowImpl> list = setLotnoToMtrlDtTable(params, mtrlDtTable);
            if (!list.isEmpty()) {
                mtrlDtTable.clearRows();
                mtrlDtTable.addRows(list);
            }
        }


        //删除更改推荐数据
        this.deleteSwhLockMtrlData(params, mtrlDtTable);

        // The pick desk is validated after the table has been prepared and before any
        // recommendation runs.
        checkHelper.checkData("bs_agv_pickdesk", params, 9);

        // Recommendations are computed once for the whole table and passed to whichever allocation
        // hook runs next.
        DataRow recMtrlRow = getMpRecDataList(params, mtrlDtTable);

        logger.debug("------lockLpnByRecommend：分配CTU锁料LPN - start");

        if (this.isPointMtrlNeed(params)) {
            logger.debug("------指定物料需求 - refCode:{}", params.getString("ref_code"));

            allotRecDataToMpListByIsPointForCtu(mtrlDtTable, recMtrlRow, params);
        } else {
            //主料排在前面
            List<DataRowImpl> list = mtrlDtTable.stream().sorted(Comparator.comparing(row -> {
                // The sort key is 0 when mtrl_code equals main_code and 1 otherwise. Sorting this
                // ordered stream is stable, so rows with equal keys keep their order. Example: B
                // (main A), A (main A), C (main C) become A, C, B.
                if (row.existsAndNotEmpty("mtrl_code") && row.existsAndNotEmpty("main_code")) {
                    if (StringUtils.equals(row.getString("mtrl_code"), row.getString("main_code"))) {
                        return 0;
                    }
                }
                return 1;
            })).collect(Collectors.toList());

            // The table is refilled with the sorted rows so the allocation hook receives them in
            // that order.
            mtrlDtTable.clearRows();
            mtrlDtTable.addRows(list);

            logger.debug("------不指定物料需求 - refCode:{}", params.getString("ref_code"));

            allotRecDataToMpListByNotPointForCtu(mtrlDtTable, recMtrlRow, params);
        }

        logger.debug("------lockLpnByRecommend：分配CTU锁料LPN - end");
    }

    protected boolean isPointMtrlNeed(DataRow params) {
        return wmsStrategyService.isPointMtrlNeed(params);
    }

    /**
     * Source of the demand table for the three lockLpnByRecommend entry points; as written here it
     * returns null.
     */
    DataTable getAllotMtrlDtTable(DataRow params) {
        return null;
    }

    /**
     * Tower/shelf entry point. It prepares the table the same way as the CTU flow but without the
     * parameter check, the is_recommend marking and the pick desk check, and the allocation hooks
     * receive code 3.
     */
    protected void lockLpnByRecommendForTowerOrShelf(DataRow params) {
        //后续创建的时候使用
        params.remove("swh_lotno");
        params.remove("is_check_user_mtrl_power_for_mn_mp");

        DataTable mtrlDtTable = getAllotMtrlDtTable(params);
        if (mtrlDtTable.isEmpty()) {
            return;
        }

        if (params.notExists("is_merge_lotno")) {
            if (isMoGrp(params)) {
                //工单组默认不合并
                params.setString("is_merge_lotno", "n");
            } else {
                params.setString("is_merge_lotno", "y");
            }
        }

        if (StringUtils.equals("y", DataRowUtils.getStringOrDef(params, "is_merge_lotno", "y"))) {
            List<DataRowImpl> list = setLotnoToMtrlDtTable(params, mtrlDtTable);
            if (!list.isEmpty()) {
                mtrlDtTable.clearRows();
                mtrlDtTable.addRows(list);
            }
        }

        DataRow recMtrlRow = getMpRecDataList(params, mtrlDtTable);

        logger.debug("------lockLpnByRecommend：分配锁料LPN - start");

        if (this.isPointMtrlNeed(params)) {
            logger.debug("------指定物料需求 - refCode:{}", params.getString("ref_code"));

            allotRecDataToMpListByIsPointForTowerOrShelf(mtrlDtTable, recMtrlRow, params);
        } else {
            //主料排在前面
            List<DataRowImpl> list = mtrlDtTable.stream().sorted(Comparator.comparing(row -> {
                if (row.existsAndNotEmpty("mtrl_code") && row.existsAndNotEmpty("main_code")) {
                    if (StringUtils.equals(row.getString("mtrl_code"), row.getString("main_code"))) {
                        return 0;
                    }
                }
                return 1;
            })).collect(Collectors.toList());

            mtrlDtTable.clearRows();
            mtrlDtTable.addRows(list);

            logger.debug("------不指定物料需求 - refCode:{}", params.getString("ref_code"));

            allotRecDataToMpListByNotPointForTowerOrShelf(mtrlDtTable, recMtrlRow, params);
        }

        logger.debug("------lockLpnByRecommend：分配锁料LPN - end");
    }

    /**
     * Mock entry point. Unlike the other two, it leaves any swh_lotno already in params in place,
     * and it passes code 6 straight to the base allocation hooks.
     */
    protected void lockLpnByRecommendForMock(DataRow params) {
        params.remove("is_check_user_mtrl_power_for_mn_mp");

        DataTable mtrlDtTable = getAllotMtrlDtTable(params);
        if (mtrlDtTable.isEmpty()) {
            return;
        }

        if (params.notExists("is_merge_lotno")) {
            if (isMoGrp(params)) {
                //工单组默认不合并
                params.setString("is_merge_lotno", "n");
            } else {
                params.setString("is_merge_lotno", "y");
            }
        }

        if (StringUtils.equals("y", DataRowUtils.getStringOrDef(params, "is_merge_lotno", "y"))) {
            List<DataRowImpl> list = setLotnoToMtrlDtTable(params, mtrlDtTable);
            if (!list.isEmpty()) {
                mtrlDtTable.clearRows();
                mtrlDtTable.addRows(list);
            }
        }

        DataRow recMtrlRow = getMpRecDataList(params, mtrlDtTable);

        logger.debug("------lockLpnByRecommend：分配锁料LPN - start");

        if (this.isPointMtrlNeed(params)) {
            logger.debug("------指定物料需求 - refCode:{}", params.getString("ref_code"));

            allotRecDataToMpListByIsPointForBase(mtrlDtTable, recMtrlRow, params, 6);
        } else {
            //主料排在前面
            List<DataRowImpl> list = mtrlDtTable.stream().sorted(Comparator.comparing(row -> {
                if (row.existsAndNotEmpty("mtrl_code") && row.existsAndNotEmpty("main_code")) {
                    if (StringUtils.equals(row.getString("mtrl_code"), row.getString("main_code"))) {
                        return 0;
                    }
                }
                return 1;
            })).collect(Collectors.toList());

            mtrlDtTable.clearRows();
            mtrlDtTable.addRows(list);

            logger.debug("------不指定物料需求 - refCode:{}", params.getString("ref_code"));

            allotRecDataToMpListByNotPointForBase(mtrlDtTable, recMtrlRow, params, 6);
        }

        logger.debug("------lockLpnByRecommend：分配锁料LPN - end");
    }

    /**
     * Runs recommend on the thread helper once per distinct getMpRecDataList key and returns a row
     * that maps each key to its recommended rows. Tasks can finish in any order, and each result
     * is matched back to its key through the result_mtrl_key it carries. All tasks get the same
     * params object. A key whose result has no _result_ is absent from the returned row, and the
     * first failing task stops collection with a SystemException.
     */
    protected DataRow getMpRecDataList(DataRow params, DataTable mtrlDtTable) {
        DataRow resultRow = CaseSensitiveDataRowImpl.create();
        DataRow mtrlMap = CaseSensitiveDataRowImpl.create();

        List<Executeable<DataRow>> executeableList = new ArrayList<>();

        for (DataRowImpl row : mtrlDtTable.getRows()) {
            // Returns false here, so every row is considered; an override can skip rows before
            // recommendation.
            if (isContinueMpRecDataListForOneBefore(params, row)) {
                continue;
            }

            String key = this.getMpRecDataKey(row);

            // Duplicate keys are skipped, so two demand rows with the same material, SKU and lot
            // share one recommendation.
            if (mtrlMap.existsAndNotEmpty(key)) {
                continue;
            }

            mtrlMap.setString(key, "y");

            // The lambda captures the row and its key; the key is written into the result so that
            // the collector knows where to store it.
            executeableList.add(() -> {
                DataRow recData = this.recommend(params, row);
                recData.setString("result_mtrl_key", key);

                recData.setString("result_mtrl_code", row.getString("mtrl_code"));
                return recData;
            });
        }

        CompletionService<DataRow> completionService = systemThreadHelper.submit(executeableList);

        // take() is called once per submitted task and blocks until the next one finishes.
        for (int i = 0; i < executeableList.size(); i++) {
            try {
                DataRow recData = completionService.take().get();
                String key = recData.getString("result_mtrl_key");
                int size = 0;
                if (recData.existsAndNotNull("_result_")) {
                    DataTable recDataTable = recData.getObject("_result_", DataTable.class);
                    resultRow.setObject(key, recDataTable.getRows());
                    size = recDataTable.size();
                }

                String loggerInfo = "recommend mtrl_code is : " + recData.getString("result_mtrl_code") + "，size : " +
                        size;
                logger.info(loggerInfo);
            } catch (Exception e) {
                // Any failure, whether interruption or an exception thrown inside recommend, is
                // rethrown with the original exception as the cause.
                throw new SystemException(e.getMessage(), e);
            }
        }

        return resultRow;
    }

    protected boolean isContinueMpRecDataListForOneBefore(DataRow params, DataRowImpl row) {
        return false;
    }

    /**
     * The deduplication key for recommendations is material, SKU and lot, without main_code, so a
     * material required under two main materials is recommended once.
     */
    protected String getMpRecDataKey(DataRowImpl row) {
        return getKey(row, new String[]{"mtrl_code", "sku_code", "lotno"});
    }

    /**
     * Returns null here. getMpRecDataList expects a row that carries the recommended rows as a
     * DataTable under _result_ and writes its own key fields into that row.
     */
    protected DataRow recommend(DataRow params, DataRow row) {
        return null;
    }

    /**
     * Returns the demand and issued totals for each main/material/SKU key, stored under the key
     * with the prefix main_mtrl_sku_mn_qty or main_mtrl_sku_out_qty. A single work order sums only
     * its own rows; with mo_grp, quantities of other orders in the group are added according to
     * the merge rules.
     */
    protected DataRow getMainMtrlSkuQtyRow(DataRow params) {
        DataTable mnMtrlDataTable = wmsMnMpCountService.getAllMoMnMtrlDt(params);
        // Issued lines come from every open work order in the group, or from mo_code alone when no
        // mo_grp is given, as selected by addTempQuerySql.
        DataTable mnLpnOutDataTable = this.getAllMoMtrlOutData(params);

        DataRow mainMtrlSkuRow = CaseSensitiveDataRowImpl.create();

        if (params.notExistsOrIsEmpty("mo_grp")) {
            this.getMainMtrlSkuQtyRowByMo(params, mnMtrlDataTable, mnLpnOutDataTable, mainMtrlSkuRow);
        } else {
            this.getMainMtrlSkuQtyRowByMoGrp(params, mnMtrlDataTable, mnLpnOutDataTable, mainMtrlSkuRow);
        }

        return mainMtrlSkuRow;
    }

    /**
     * Sums demand (mn_qty) and issued quantity (lpn_init_qty minus bk_qty) per main/material/SKU
     * and writes one pair of totals per distinct key. Example: demand rows of 100 and 50 and one
     * issue of 80 with 20 returned, all under the same key, give mn 150 and out 60.
     */
    private void getMainMtrlSkuQtyRowByMo(DataRow params, DataTable mnMtrlDataTable,
                                          DataTable mnLpnOutDataTable, DataRow mainMtrlSkuRow) {

        DataRow mnRelDataRow = CaseSensitiveDataRowImpl.create();

        DataRow outRelDataRow = CaseSensitiveDataRowImpl.create();

        // out_qty is stored on every row; rows with a net issue of zero add nothing to the totals.
        mnLpnOutDataTable.forEach(row -> {
            BigDecimal outQty = NumberUtils.subtract(row.getNumeric("lpn_init_qty"), row.getNumeric("bk_qty"));
            row.setNumeric("out_qty", outQty);

            if (NumberUtils.equal(outQty, BigDecimal.ZERO)) {
                return;
            }

            row.setString("mo_code", row.getString("mn_code"));

            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }

            String key = getKey(row, new String[]{"main_code", "mtrl_code", "sku_code"});

            addQtyToRow(outRelDataRow, key, outQty);
        });

        DataRow repeatMtrlRow = CaseSensitiveDataRowImpl.create();

        // The filter has side effects: each row's quantity is added before the duplicate check, so
        // duplicates still count toward the totals, but only the first row per key is kept.
        List<DataRow> newMnMtrlList = mnMtrlDataTable.stream().filter(row -> {
            row.setString("mo_code", row.getString("mn_code"));

            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }

            BigDecimal mnQty = row.getNumeric("mn_qty");

            String key = getKey(row, new String[]{"main_code", "mtrl_code", "sku_code"});

            addQtyToRow(mnRelDataRow, key, mnQty);

            if (repeatMtrlRow.exists(key)) {
                return false;
            }

            repeatMtrlRow.setString(key, "y");

            return true;
        }).collect(Collectors.toList());

        newMnMtrlList.forEach(row -> {
            String key = getKey(row, new String[]{"main_code", "mtrl_code", "sku_code"});

            // Keys without any issued line get an out total of zero.
            mainMtrlSkuRow.setNumeric(mergeKey("main_mtrl_sku_mn_qty", key), getNumberOrDefaultZero(mnRelDataRow, key));
            mainMtrlSkuRow.setNumeric(mergeKey("main_mtrl_sku_out_qty", key), getNumberOrDefaultZero(outRelDataRow, key));
        });
    }

    /**
     * Group variant. Quantities are also keyed by work order, so each order's figures stay
     * separate until calcMainMtrlSkuQtyRowByMoGrp adds them into main/material/SKU totals. Only
     * rows of params' mo_code are written to the result.
     */
    private void getMainMtrlSkuQtyRowByMoGrp(DataRow params, DataTable mnMtrlDataTable,
                                              DataTable mnLpnOutDataTable, DataRow mainMtrlSkuRow) {
        String moCode = params.getString("mo_code");

        DataRow mnRelDataRow = CaseSensitiveDataRowImpl.create();
        DataRow outRelDataRow = CaseSensitiveDataRowImpl.create();

        mnLpnOutDataTable.forEach(row -> {
            BigDecimal outQty = NumberUtils.subtract(row.getNumeric("lpn_init_qty"), row.getNumeric("bk_qty"));
            row.setNumeric("out_qty", outQty);

            if (NumberUtils.equal(outQty, BigDecimal.ZERO)) {
                return;
            }

            row.setString("mo_code", row.getString("mn_code"));

            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }

            String key = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});

            addQtyToRow(outRelDataRow, key, outQty);
        });

        DataRow repeatMtrlRow = CaseSensitiveDataRowImpl.create();

        List<DataRow> newMnMtrlList = mnMtrlDataTable.stream().filter(row -> {
            row.setString("mo_code", row.getString("mn_code"));

            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }

            //mo_code 主料 替代料关系
            String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
            // mnRelDataRow also keeps, per order and main material, the list of distinct material
            // codes; more than one entry means substitutes exist, and that blocks merging in
            // specified-material mode.
            List<String> mtrlCodes = new ArrayList<>();
            if (mnRelDataRow.exists(moMtrlGrpKey)) {
                mtrlCodes = mnRelDataRow.getObject(moMtrlGrpKey, List.class);
            } else {
                mnRelDataRow.setObject(moMtrlGrpKey, mtrlCodes);
            }

            if (!mtrlCodes.contains(row.getString("mtrl_code"))) {
                mtrlCodes.add(row.getString("mtrl_code"));
            }

            //需求表标识不合并
            if ("y".equals(row.getString("not_merge"))) {
                // A not_merge flag on any requirement row marks the whole order/main-material pair
                // as not mergeable.
                String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
                mnRelDataRow.setString(moMainNotMergeKey, "y");
            }

            BigDecimal mnQty = row.getNumeric("mn_qty");

            String key = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});

            addQtyToRow(mnRelDataRow, key, mnQty);

            if (repeatMtrlRow.exists(key)) {
                return false;
            }

            repeatMtrlRow.setString(key, "y");

            return true;
        }).collect(Collectors.toList());

        this.calcMainMtrlSkuQtyRowByMoGrp(params, newMnMtrlList, mnRelDataRow, outRelDataRow);

        newMnMtrlList.forEach(row -> {
            // Rows of other group orders only feed the totals and are not written to the result.
            if (row.getString("mo_code").equals(moCode)) {
                String key = getKey(row, new String[]{"main_code", "mtrl_code", "sku_code"});

                mainMtrlSkuRow.setNumeric(mergeKey("main_mtrl_sku_mn_qty", key), getNumberOrDefaultZero(mnRelDataRow, key));
                mainMtrlSkuRow.setNumeric(mergeKey("main_mtrl_sku_out_qty", key), getNumberOrDefaultZero(outRelDataRow, key));
            }
        });
    }

    /**
     * Works in a fixed order. It first loads bom_side_row and mpwork_sku_row into params, which
     * the screening methods read, then splits rows into the current order and the others. The
     * others are screened first because screening the current order reads what that step recorded.
     * Finally it adds quantities into main/material/SKU keys of mnRelDataRow and outRelDataRow,
     * next to the per-order keys.
     */
    private void calcMainMtrlSkuQtyRowByMoGrp(DataRow params, List<DataRow> moMnMtrlDtList,
            DataRow mnRelDataRow, DataRow outRelDataRow) {
        //获取工单BOM面
        this.getAllMoBomSideData(params);
        //前加工数据集合
        this.getMpworkSkuAttr(params);

        boolean isPointMtrlNeed = this.isPointMtrlNeed(params);

        List<DataRow> curMoMnMtrlList = new ArrayList<>();
        List<DataRow> otherMoMnMtrlList = new ArrayList<>();

        // The current order is params' mo_code; every other order in the group goes to the second
        // list.
        moMnMtrlDtList.forEach(row -> {
            if (row.getString("mo_code").equals(params.getString("mo_code"))) {
                curMoMnMtrlList.add(row);
            } else {
                otherMoMnMtrlList.add(row);
            }
        });

        //其它工单可合并数据
        DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        //distinct
        DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();

        //当前工单可合并数据
        DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();

        // Created only when absent, so mergeable rows keep accumulating across calls that reuse
        // the same params.
        if (params.notExists("mo_mn_mtrl_can_merge_list")) {
            params.setObject("mo_mn_mtrl_can_merge_list", new ArrayList<>());
        }

        this.screenOtherMoCanMergeMnMtrlList(params, mnRelDataRow, otherMoMnMtrlList,
                otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);

        this.screenCurMoCanMergeMnMtrlList(params, mnRelDataRow, curMoMnMtrlList,
                curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow);

        List<DataRow> notMergeList = new ArrayList<>();
        List<DataRow> mergeList = new ArrayList<>();

        //区分合并、不合并规则
        curMoMnMtrlList.forEach(row ->{
            // Rows that passed the current-order screening are recognised by their global_id.
            if (curMoCanMergeDataRow.exists(row.getString("global_id"))) {
                mergeList.add(row);
            } else {
                notMergeList.add(row);
            }
        });

        //不合并物料根据当前工单等量关系计算再引入到整组计算
        notMergeList.forEach(row -> {
           // A row that may not merge adds only its own order's demand and issued quantities to
           // the main/material/SKU totals.
           String key = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});

           BigDecimal mnQty = getNumberOrDefaultZero(mnRelDataRow, key);

           String mainMtrlSkukey = getKey(row, new String[]{"main_code", "mtrl_code", "sku_code"});

           addQtyToRow(mnRelDataRow, mainMtrlSkukey, mnQty);

           BigDecimal outQty = getNumberOrDefaultZero(outRelDataRow, key);

            addQtyToRow(outRelDataRow, mainMtrlSkukey, outQty);
        });

        // A mergeable row first adds its own quantities, then adds quantities of other orders as
        // the mode decides.
        mergeList.forEach(row -> {
            String key = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            BigDecimal mnQty = getNumberOrDefaultZero(mnRelDataRow, key);

            String mainMtrlSkukey = getKey(row, new String[]{"main_code", "mtrl_code", "sku_code"});

            addQtyToRow(mnRelDataRow, mainMtrlSkukey, mnQty);

            BigDecimal outQty = getNumberOrDefaultZero(outRelDataRow, key);

            addQtyToRow(outRelDataRow, mainMtrlSkukey, outQty);

            String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
            if (isPointMtrlNeed) {
                //指定物料需求：累加其它工单相同物料+SKU的数量
                if (otherMoCanMergeDataRow.existsAndNotNull(mtrlSkuMergeKey)) {
                    // Example: the current order needs 100 with 30 issued, and another order has
                    // 40 with 10 issued for the same material and SKU, so the totals become 140
                    // and 40.
                    List<DataRow> otherMoMtrlSkuMnMtrlList = otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);

                    if (!otherMoMtrlSkuMnMtrlList.isEmpty()) {
                        otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
                            String otherMoMtrlSkuMnQtyKey = getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                            BigDecimal otherMoMtrlSkuMnQty = getNumberOrDefaultZero(mnRelDataRow, otherMoMtrlSkuMnQtyKey);

                            addQtyToRow(mnRelDataRow, mainMtrlSkukey, otherMoMtrlSkuMnQty);

                            BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(outRelDataRow, otherMoMtrlSkuMnQtyKey);

                            addQtyToRow(outRelDataRow, mainMtrlSkukey, otherMoMtrlSkuOutQty);
                        });
                    }
                }
            } else {
                // Otherwise it walks the other order/main pairs that screenCurMoCanMergeMnMtrlList
                // linked to this order's main material, and adds only their rows with the same
                // material and SKU.
                String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");

                if (otherMoCanMergeDataRow.existsAndNotNull(curMoMainCanMergeKey)) {
                    List<String> otherMoMainStrs = new ArrayList<>();
                    if(otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)){
                        otherMoMainStrs = otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
                    }

                    for (String otherMoMainStr : otherMoMainStrs) {
                        List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
                        if(otherMoCanMergeDataRow.exists(otherMoMainStr)){
                            otherMoMtrlSkuMnMtrlList = otherMoCanMergeDataRow.getObject(otherMoMainStr, List.class);
                        }

                        for (DataRow otherRow : otherMoMtrlSkuMnMtrlList) {
                            String otherMoMtrlSkuKey = getKey(otherRow, new String[]{"mtrl_code", "sku_code"});
                            if (mtrlSkuMergeKey.equals(otherMoMtrlSkuKey)) {
                                String otherMoMtrlSkuMnQtyKey = getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                                BigDecimal otherMoMtrlSkuMnQty = getNumberOrDefaultZero(mnRelDataRow, otherMoMtrlSkuMnQtyKey);

                                addQtyToRow(mnRelDataRow, mainMtrlSkukey, otherMoMtrlSkuMnQty);

                                BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(outRelDataRow, otherMoMtrlSkuMnQtyKey);

                                addQtyToRow(outRelDataRow, mainMtrlSkukey, otherMoMtrlSkuOutQty);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Decides which rows of the current order may merge. Each accepted row is flagged by global_id
     * and appended to params' mo_mn_mtrl_can_merge_list. A row is rejected for an explicit
     * not_merge flag, for mtrl_spcl 4 or 5 when the order's bom side is not 0, or for a
     * pre-processing SKU. In specified-material mode it is also rejected for a substitute group or
     * when no other order offers the same material and SKU.
     */
    protected void screenCurMoCanMergeMnMtrlList(DataRow params, DataRow mnRelDataRow, List<DataRow> curMoMnMtrlList,
            DataRow curMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow, DataRow otherMoCanMergeDataRow) {
        boolean isPointMtrlNeed = this.isPointMtrlNeed(params);

        DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();

        logger.debug("当前工单过滤可合并数据，start.");

        // Set by getMpworkSkuAttr, which must run on params before this method.
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);

        DataRow curMoCanMergeRow = CaseSensitiveDataRowImpl.create();

        for (DataRow row : curMoMnMtrlList) {
            //不合并
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(getStringOrDefaultBlank(mnRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }

            //5 辅材 4 pcb
            if (((4 == row.getInt("mtrl_spcl")) || (5 == row.getInt("mtrl_spcl")))
                    && !isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}",
                        CoreUtils.objectToJson(row));
                continue;
            }

            String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", new Object[]{row.getString("mtrl_code"),
                        row.getString("sku_code"), CoreUtils.objectToJson(row)});
                continue;
            }

            if (isPointMtrlNeed) {
                //不同物料/SKU 不能合并，工单的物料集合判断是否主替关系
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = mnRelDataRow.getObject(moMtrlGrpKey, List.class);
                }

                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }

                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});

                if (!otherMoMtrlSkuMergeRow.exists(mtrlSkuMergeKey)) {
                    logger.debug("不合并：其它工单不存在符合条件的物料 + SKU,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
            } else {
                // In the other mode, any row not rejected above may merge, and it also claims the
                // other order/main pairs that share its material and SKU.
                String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");

                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    List<String> moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);

                    for (String moMainStr : moMainList) {
                        // existsMergeRow links each other order/main pair to only one current main
                        // material: the first current row that reaches it.
                        if (existsMergeRow.notExists(moMainStr)) {
                            String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
                            List<String> otherMoMainStrs = new ArrayList<>();
                            if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                                otherMoMainStrs = otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
                            }

                            otherMoMainStrs.add(moMainStr);

                            // The linked pairs are stored in the same map that holds the other
                            // orders' rows, under a cur_mo_merge prefix that keeps the two kinds
                            // of keys apart.
                            otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);

                            existsMergeRow.setString(moMainStr, "y");
                        }
                    }
                }
            }

            curMoCanMergeDataRow.setString(row.getString("global_id"), "y");

            List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);

            moMnMtrlCanMergeList.add(row);
        }

        logger.debug("当前工单过滤可合并数据，end.");
    }

    /**
     * Screens the other orders of the group with the same rejection rules and records what passes.
     * In specified-material mode it records by material and SKU (a marker plus the rows).
     * Otherwise it maps material and SKU to a list of order/main pairs, and each pair to its rows.
     */
    private void screenOtherMoCanMergeMnMtrlList(DataRow params, DataRow mnRelDataRow, List<DataRow> otherMoMnMtrlList,
            DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow) {

        boolean isPointMtrlNeed = this.isPointMtrlNeed(params);

        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);

        logger.debug("其它工单过滤可合并数据，start.");

        otherMoMnMtrlList.stream().forEach(row -> {
            //不合并
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(getStringOrDefaultBlank(mnRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            //5 辅材 4 pcb
            if (((4 == row.getInt("mtrl_spcl")) || (5 == row.getInt("mtrl_spcl")))
                    && !isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}",
                        CoreUtils.objectToJson(row));
                return;
            }

            String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", new Object[]{row.getString("mtrl_code"),
                        row.getString("sku_code"), CoreUtils.objectToJson(row)});
                return;
            }

            if (isPointMtrlNeed) {
                //不同物料/SKU 不能合并，工单的物料集合判断是否主替关系
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = mnRelDataRow.getObject(moMtrlGrpKey, List.class);
                }

                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    return;
                }

                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});

                // screenCurMoCanMergeMnMtrlList checks this marker to find a matching material and
                // SKU.
                otherMoMtrlSkuMergeRow.setString(mtrlSkuMergeKey, "y");

                List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();

                if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
                    otherMoMtrlSkuMnMtrlList = otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
                }

                otherMoMtrlSkuMnMtrlList.add(row);

                otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, otherMoMtrlSkuMnMtrlList);
            } else {
                // The main prefix separates this list of pairs from the plain material/SKU markers
                // written in specified-material mode.
                String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");

                String moMainKey = getKey(row, new String[]{"mo_code", "main_code"});

                List<String> moMainList = new ArrayList<>();

                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                } else {
                    otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
                }

                if (!moMainList.contains(moMainKey)) {
                    moMainList.add(moMainKey);
                }

                List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();

                if (otherMoCanMergeDataRow.exists(moMainKey)) {
                    otherMoMtrlSkuMnMtrlList = otherMoCanMergeDataRow.getObject(moMainKey, List.class);
                }

                otherMoMtrlSkuMnMtrlList.add(row);

                otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuMnMtrlList);
            }

            // Accepted rows of other orders join the same shared list as accepted rows of the
            // current order.
            List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);

            moMnMtrlCanMergeList.add(row);
        });

        logger.debug("其它工单过滤可合并数据，end.");
    }

    /**
     * Maps each selected work order to its bom_side, or to 0 when the schedule row has no
     * wplan_code or no bom_side, and stores the map in params as bom_side_row for isEqualsBomSide.
     * Rows arrive in pbdate order, so when an order appears more than once, the last row's value
     * is kept.
     */
    private void getAllMoBomSideData(DataRow params) {
        StringBuilder query = new StringBuilder();
        this.addTempQuerySql(params, query);

        query.append("select temp_mo.wplan_code,bs_mo_sched.mo_code,bs_mo_sched.std_cy,bs_mo_smt.bom_side from bs_mo_sched\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_sched.org_code and bs_mo_sched.mo_code =temp_mo.mo_code\n");
        query.append("left join bs_mo_smt on temp_mo.org_code=bs_mo_smt.org_code and bs_mo_smt.mo_code =temp_mo.mo_code\n");
        query.append("order by bs_mo_sched.pbdate\n");

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);

        DataRow bomSideRow = CaseSensitiveDataRowImpl.create();

        dataTable.forEach(row -> {
            if (row.notExistsOrIsEmpty("wplan_code")) {
                bomSideRow.setObject(row.getString("mo_code"), 0);
            } else {
                bomSideRow.setObject(row.getString("mo_code"), getNumberOrDefaultZero(row, "bom_side"));
            }
        });

        params.setObject("bom_side_row", bomSideRow);
    }

    /**
     * True when the stored bom side of moCode equals bomSide; the screening methods pass 0.
     */
    private boolean isEqualsBomSide(DataRow params, String moCode, int bomSide) {
        DataRow bomSideRow = params.getObject("bom_side_row", DataRow.class);

        if (bomSide == bomSideRow.getInt(moCode)) {
            return true;
        }
        return false;
    }

    /**
     * Same columns as getMoMtrlOutData, but for every order in temp_mo and without the mo_code
     * filter.
     */
    private DataTable getAllMoMtrlOutData(DataRow params) {
        StringBuilder query = new StringBuilder();
        this.addTempQuerySql(params, query);

        query.append("select bs_mn_lpn.mn_inc ,bs_mn_lpn.org_code ,bs_mn_lpn.mn_code ,bs_mn_lpn.mn_src_type ,bs_mn_lpn.mn_out_by\n");
        query.append(",bs_mn_lpn.lpn_id ,bs_mn_lpn.lpn ,bs_mn_lpn.main_code,bs_mn_lpn.is_main,bs_mn_lpn.mtrl_code ,bs_mn_lpn.sku_code ,bs_mn_lpn.lotno \n");
        query.append(",bs_mn_lpn.lpn_mp_stat ,bs_mn_lpn.lpn_out_stat ,bs_mn_lpn.lpn_init_qty ,bs_mn_lpn.bk_qty,bs_mn_lpn.remain_qty\n");
        query.append(",bs_mn_lpn.wp_code ,bs_mn_lpn.wu_code ,bs_mn_lpn.dev_code ,bs_mn_lpn.sub_code ,bs_mn_lpn.pos_code \n");
        query.append(",bs_mtrl.mg_type ,bs_mtrl.is_use_sku,bs_mtrl.mtrl_spcl\n");
        query.append("from bs_mn_lpn\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mn_lpn.org_code and bs_mn_lpn.mn_code =temp_mo.mo_code\n");
        query.append("inner join bs_mtrl on bs_mn_lpn.org_code =bs_mtrl.org_code and bs_mn_lpn.mtrl_code =bs_mtrl.mtrl_code\n");

        return masterDaoHelper.select(query.toString(), params);
    }

    /**
     * Marks each order/material/SKU found in bs_mo_mtrlloc, created between the earliest creation
     * date of the selected orders and current_date + 1, whose SKU belongs to a SKU type with
     * sku_type_spcl 2. The screening methods treat these as pre-processing SKUs and keep them out
     * of merging.
     */
    private DataRow getMpworkSkuAttr(DataRow params) {
        DataRow mpworkSkuDataRow = CaseSensitiveDataRowImpl.create();

        StringBuilder query = new StringBuilder();
        this.addTempQuerySql(params, query);

        query.append("select a.mo_code,a.mtrl_code ,a.sku_code,m.is_use_sku from bs_mo_mtrlloc a\n");
        query.append("inner join temp_mo on temp_mo.org_code=a.org_code and a.mo_code =temp_mo.mo_code\n");
        query.append("inner join bs_mtrl m on a.mtrl_code =m.mtrl_code and a.org_code =m.org_code\n");
        query.append("where a.org_code =:org_code \n");
        query.append("and a.created_date between temp_mo.bof_date and current_date +1\n");
        query.append("and exists (\n");
        query.append("  select 1 from bs_mtrl_sku_dt b,bs_sku_type_hd c\n");
        query.append("  where c.sku_type_spcl =2 and b.org_code =c.org_code and b.sku_type_code =c.sku_type_code \n");
        query.append("  and a.mtrl_code =b.mtrl_code and a.org_code =b.org_code and a.sku_code =b.sku_code \n");
        query.append(")\n");

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);

        dataTable.forEach(row -> {
            String key = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});

            mpworkSkuDataRow.setString(key, "y");
        });

        params.setObject("mpwork_sku_row", mpworkSkuDataRow);

        return mpworkSkuDataRow;
    }

    /**
     * Prepends a temp_mo with-clause holding the org's open work orders (is_cancel n, is_over n,
     * mo_stat not 4): the whole group when mo_grp is given, otherwise the single mo_code. bof_date
     * is the earliest created_date over those rows. It must be appended before the select that
     * joins temp_mo.
     */
    private void addTempQuerySql(DataRow params, StringBuilder query) {
        query.append("with temp_mo as(\n");
        query.append("    select bs_mo.*,min(created_date) over() bof_date from bs_mo where org_code =:org_code \n");
        if (params.existsAndNotEmpty("mo_grp")) {
            query.append("and mo_grp =:mo_grp\n");
        } else {
            query.append("and mo_code =:mo_code\n");
        }
        query.append("and is_cancel='n' and is_over='n' and mo_stat <>4\n");
        query.append(")\n");
    }

    /**
     * Wraps DataRowUtils.getStringOrDef with an empty-string default; used to test flags such as
     * not_merge and lock markers without special handling for absent keys.
     */
    protected String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

    protected static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }

    /**
     * Skipped when no table source code can be derived from params; otherwise the intercept is
     * called through checkHelper.checkCustomInterfaceCall with that code.
     */
    protected void wmsGetMtrlMpTableDataApi(DataRow params, DataTable dataTable) {
        Integer mtrlMpTableSrc = getMtrlMpTableSrc(params);
        if (mtrlMpTableSrc == null) {
            return;
        }

        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept
                .wmsGetMtrlMpTableDataApi(params, dataTable, mtrlMpTableSrc));
    }

    protected void wmsSaveDataForSwhLockQueueApi(DataRow params, DataRow swhQueueDataRow) {
        Integer mtrlMpTableSrc = getMtrlMpTableSrc(params);
        if (mtrlMpTableSrc == null) {
            return;
        }

        checkHelper.checkCustomInterfaceCall(() -> {
            // The hook receives a separate row filled from params rather than params itself; the
            // queue row is passed as it is.
            DataRow apiParams = DataRowImpl.create().addAll(params);

            wmsServiceIntercept
                    .wmsSaveDataForSwhLockQueueApi(apiParams, swhQueueDataRow, mtrlMpTableSrc);
        });
    }

    /**
     * Maps ims_type to a table source code. Types 9 to 19 and 22 get fixed values (for example, 12
     * gives 21). Other types fall back to a work-order lookup when mo_code is set. The result is
     * null when ims_type is absent or nothing matches.
     */
    public Integer getMtrlMpTableSrc(DataRow params) {
        Integer mtrlMpTableSrc = null;
        if (params.existsAndNotNull("ims_type")) {
            // 9 10 11 12 13 14 15 16 17 18 19 22
            switch (params.getInt("ims_type")) {
                case 9:
                    mtrlMpTableSrc = 10;
                    break;
                case 10:// mock备料
                    mtrlMpTableSrc = 27;
                    break;
                case 11:// 仓内搬运
                    mtrlMpTableSrc = 28;
                    break;
                case 12:// 仓内备料
                    mtrlMpTableSrc = 21;
                    break;
                case 13:// 中转备料
                    mtrlMpTableSrc = 20;
                    break;
                case 14:// 退货备料
                    mtrlMpTableSrc = 22;
                    break;
                case 15:// 退料备料
                    mtrlMpTableSrc = 23;
                    break;
                case 16:// 自由备料
                    mtrlMpTableSrc = 24;
                    break;
                case 17:// 缺料备料
                    mtrlMpTableSrc = 25;
                    break;
                case 18:// 后处理备料
                    mtrlMpTableSrc = 26;
                    break;
                case 22:// 提料
                    mtrlMpTableSrc = 29;
                    break;
                case 19:// 工单排产
                    mtrlMpTableSrc = 9;
                    break;
                default:
                    // Types outside the fixed list need mo_code; without it the result stays null.
                    if (params.existsAndNotEmpty("mo_code")) {
                        mtrlMpTableSrc = getMtrlMpTableSrcForMo(params);
                    }
                    break;
            }
        }

        return mtrlMpTableSrc;
    }

    /**
     * For ims_type 3, 6, 7 and 8, the code depends on the order's phase_type, 2 or 1; for example,
     * type 7 with phase 1 gives 6. Any other phase type or ims type gives null.
     */
    private Integer getMtrlMpTableSrcForMo(DataRow params) {
        Integer mtrlMpTableSrc = null;
        int phaseType;
        if (params.existsAndNotEmpty("phase_type")) {
            phaseType = params.getInt("phase_type");
        } else {
            // Reached only when params carry no phase_type; it costs one bs_mo lookup per call.
            DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1);
            phaseType = bsMoRow.getInt("phase_type");
        }

        // 3 6 7 8
        switch (params.getInt("ims_type")) {
            case 3: // 插件备料
                // bs_mo phase_type 1后焊 2智能线体 ims_type 3插件备料
                if (phaseType == 2) {
                    mtrlMpTableSrc = 1;// 插件备料
                }

                if (phaseType == 1) {
                    mtrlMpTableSrc = 5;// 后焊插件备料单
                }
                break;
            case 6: // 客供备料
                if (phaseType == 2) {
                    mtrlMpTableSrc = 3;// 线边客供备料
                }

                if (phaseType == 1) {
                    mtrlMpTableSrc = 7;// 后焊客供备料单
                }
                break;
            case 7: // 电子备料
                if (phaseType == 2) {
                    mtrlMpTableSrc = 2;// 电子备料
                }

                if (phaseType == 1) {
                    mtrlMpTableSrc = 6;// 后焊电子备料单
                }
                break;
            case 8: // 组套备料
                if (phaseType == 2) {
                    mtrlMpTableSrc = 4;// 线边组套备料
                }

                if (phaseType == 1) {
                    mtrlMpTableSrc = 8;// 后焊组套备料单
                }
                break;
            default:
                break;
        }

        return mtrlMpTableSrc;
    }

    /**
     * Attaches bs_mo_row, wms_aux_row and wms_mn_row to recParams for whichever of mo_code,
     * wms_aux_code and pmn_code it carries. Each code is looked up once and cached in params under
     * a map for its kind. Nothing is attached when recParams has no org_code. Example: two calls
     * with the same mo_code make one bs_mo lookup and get the same row object.
     */
    protected void setRecommendCommonAttr(DataRow params, DataRow recParams) {
        if (recParams.existsAndNotEmpty("org_code")) {
            if (recParams.existsAndNotEmpty("mo_code")) {
                String rowExistsKey = "mo_code_map_row";
                // The cache map is created on first use and lasts as long as params, so later
                // recommendations with the same params reuse its rows.
                if (params.notExists(rowExistsKey)) {
                    params.setObject(rowExistsKey, CaseSensitiveDataRowImpl.create());
                }

                DataRow moCodeMapRow = params.getObject(rowExistsKey, DataRow.class);
                String moCode = recParams.getString("mo_code");
                if (moCodeMapRow.notExists(moCode)) {
                    DataRow bsMoRow = checkHelper.checkData("bs_mo", recParams, 1);
                    moCodeMapRow.setObject(moCode, bsMoRow);
                }

                recParams.setObject("bs_mo_row", moCodeMapRow.getObject(moCode));
            }

            if (recParams.existsAndNotEmpty("wms_aux_code")) {
                String rowExistsKey = "wms_aux_code_map_row";
                if (params.notExists(rowExistsKey)) {
                    params.setObject(rowExistsKey, CaseSensitiveDataRowImpl.create());
                }

                DataRow wmsAuxCodeMapRow = params.getObject(rowExistsKey, DataRow.class);
                String wmsAuxCode = recParams.getString("wms_aux_code");
                if (wmsAuxCodeMapRow.notExists(wmsAuxCode)) {
                    DataRow wmsAuxRow = checkHelper.checkData("wms_aux", recParams, 1);
                    wmsAuxCodeMapRow.setObject(wmsAuxCode, wmsAuxRow);
                }

                recParams.setObject("wms_aux_row", wmsAuxCodeMapRow.getObject(wmsAuxCode));
            }

            if (recParams.existsAndNotEmpty("pmn_code")) {
                String rowExistsKey = "pmn_code_map_row";
                if (params.notExists(rowExistsKey)) {
                    params.setObject(rowExistsKey, CaseSensitiveDataRowImpl.create());
                }

                DataRow pmnCodeMapRow = params.getObject(rowExistsKey, DataRow.class);
                String pmnCode = recParams.getString("pmn_code");
                if (pmnCodeMapRow.notExists(pmnCode)) {
                    DataRow wmsMnRow = checkHelper.checkData("wms_mn", recParams, 1);
                    pmnCodeMapRow.setObject(pmnCode, wmsMnRow);
                }

                recParams.setObject("wms_mn_row", pmnCodeMapRow.getObject(pmnCode));
            }

        }
    }
}
