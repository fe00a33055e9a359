/*
 * Validates and saves the unpacking of boxes identified by scanned labels, either by splitting
 * serial/detail codes out of a box or by moving contents to another packaging box. Two hierarchies
 * are handled: the serial tree (bs_sn_tree), where splitting creates new stock rows and lowers the
 * outermost box quantity, and the box tree (bs_lpn_tree), where selected nodes are re-hung under
 * their nearest selected ancestor or made roots, with their stock, return or transfer rows
 * following. checkExtLpn decodes the scanned code and writes ext_lpn, ext_lpn_type, tag and
 * is_pack_mtrl back into params, and later check, show and save calls read those keys. The show
 * methods build the tree tables a client displays and returns as checked rows, and the save
 * methods rebuild the same tree from the database and compare it with those rows before writing.
 * Packaging-material change validates the inner codes and the new box here, then hands the re-hang
 * to WmsStockPackService.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * checkHelper, messageHelper, masterDaoHelper and uuidHelper are used below without declaration,
 * so they come from BaseService or its ancestors.
 */
public class WmsStockUnPackService extends BaseService {

    /**
     * Formats stocktake lock dates into error messages.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Turns coded column values such as loc_stat, lpn_mp_stat, lpn_lock_type and ro_lpn_stat into
     * display names for messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * getLpn on this service turns raw scanned QR text into the lpn string that every later lookup
     * uses.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * getLpnLockInfo reports whether a stock row is held by a stocktake, with its code and lock
     * date.
     */
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    /**
     * Supplies single tree rows by lpn, descendant rows of a tree node, the pack/serial material
     * relation check and removal of empty box relations.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * Used only to fetch the RC code shown when a stock row is under RC control.
     */
    @Autowired
    private BsRcService bsRcService;

    /**
     * Receives the BsLogDto business logs written after each stock change.
     */
    @Autowired
    private BsService bsService;

    /**
     * Shared with the packing feature: store and material permission checks, the outermost-box
     * stock lookup, inner-row handling and the pack-change save.
     */
    @Autowired
    private WmsStockPackService wmsStockPackService;

    /**
     * 解散-拆散
     */
    public static final int PACK_REMOVE = 1;

    /**
     * 解散-变更包材
     */
    public static final int PACK_CHANGE = 2;

    /**
     * Result and parameter key holding the serial tree table: showExtLpnIsSeqTreeTable returns it
     * under this key and saveUnpackForExtLpnIsSeq reads the client's checked rows from params
     * under the same key.
     */
    public static final String BS_SN_TREE_DATA_TABLE = "bs_sn_tree_table";

    /**
     * Key for the box tree table, used the same way by showBsLpnTreeTable and
     * saveUnpackForExtLpnIsPack.
     */
    public static final String BS_LPN_TREE_DATA_TABLE = "bs_lpn_tree_table";

    /**
     * When params carries "y" under this key, saveUnpack takes the tree-based path even for
     * unpack_type PACK_CHANGE and skips the pack-change save.
     */
    public static final String SHOW_TREE_TABLE = "show_tree_table";

    /**
     * 校验扫描包箱条码
     */
    public void checkExtLpn(DataRow params) {
        // All three keys must be present before the scanned code is decoded; unpack_type is
        // compared with PACK_REMOVE and PACK_CHANGE below.
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn_qrcode", "unpack_type"}, 3L);
        String orgCode = params.getString("org_code");
        int unpackType = params.getInt("unpack_type");
        String message = "";
        // 反解析获取包箱lpn
        DataRow explainParams = new DataRowImpl();
        explainParams.setString("org_code", orgCode);
        explainParams.setString("lpn_qrcode", params.getString("ext_lpn_qrcode"));
        // The decoded lpn is written back as ext_lpn, which checkInnerSeqLpnForUnpack,
        // checkUnpackQty and saveUnpack later read instead of the raw QR text.
        String extLpn = bsIdQrcodeService.getLpn(explainParams);
        params.setString("ext_lpn", extLpn);

        // 查询lpn注册档
        DataRow drExtLpnReg = new DataRowImpl();
        drExtLpnReg.setString("lpn", extLpn);
        // A null result means the code is not in the registry; that case is handled by the else
        // branch at the end of the method.
        drExtLpnReg = checkHelper.checkData("bs_lpn_reg", drExtLpnReg, 0L);
        if (drExtLpnReg != null) {
            // lpn_type 2 marks a registered box; any other registered type is treated as a
            // serial/detail code and checked against the serial tree.
            boolean isLpnTypePack = 2 == drExtLpnReg.getInt("lpn_type");
            // 如果扫描是包箱或者解散类型为变更包材,校验注册档组织
            if (isLpnTypePack || unpackType == PACK_CHANGE) {
                // The organisation must match only for boxes or pack-change mode; a registered
                // serial code of another organisation gets its org check later, from its top stock
                // in checkExtLpnIsSeq.
                if (!orgCode.equals(drExtLpnReg.getString("org_code"))) {
                    message = checkHelper.getColumnStatNotOptMsg(drExtLpnReg, "lpn", "org_code");
                    throw new BusinessException(message);
                }
            }
            // 如果解散类型为变更包材，lpn需是包箱
            if (unpackType == PACK_CHANGE && !isLpnTypePack) {
                // Pack-change mode needs a box as the scanned code, so a registered serial code is
                // rejected here even when its org matches.
                message = checkHelper.getColumnStatNotOptMsg(drExtLpnReg, "lpn", "lpn_type");
                throw new BusinessException(message);
            }
            // 包箱码注册档lpn类型
            params.setInt("ext_lpn_type", drExtLpnReg.getInt("lpn_type"));
            // 存放注册档回传认证类型
            params.setInt("lpn_crs_type", drExtLpnReg.getInt("lpn_crs_type"));
            // 校验包箱码是否允许操作
            if (isLpnTypePack) {
                // The box branch looks up the box tree and sets tag (1 to 4) and possibly
                // is_pack_mtrl in params for the later show and save calls.
                checkExtLpnIsPack(params, drExtLpnReg);
            } else {
                // Registered non-box codes are validated through the serial tree, which needs the
                // code to be a parent there.
                checkExtLpnIsSeq(params);
            }
        } else {
            // 变更包材时包箱码必须已注册
            if (unpackType == PACK_CHANGE) {
                // A throwaway row carrying only lpn is built so the undefined-value message can
                // name the scanned code.
                DataRow packLpnRow = new DataRowImpl();
                packLpnRow.setString("lpn", extLpn);
                message = checkHelper.getColumnUndefinedMsg(packLpnRow, "lpn");
                throw new BusinessException(message);
            }
            // 不是系统lpn当做序列码处理
            params.setInt("ext_lpn_type", 1);
            // An unregistered code is treated as a serial code with ext_lpn_type 1, which
            // saveUnpack later routes to saveUnpackForExtLpnIsSeq.
            checkExtLpnIsSeq(params);
        }

    }

    /**
     * 校验扫描的明细包箱/序列码(用于明细拆散)
     */
    public void checkInnerSeqLpnForUnpack(DataRow params) {
        // ext_lpn must already be the decoded outer code that checkExtLpn stored, not the scanned
        // QR text.
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "inner_lpn_qrcode"}, 3L);
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        String message = "";
        DataRow explainParams = new DataRowImpl();
        explainParams.setString("org_code", orgCode);
        explainParams.setString("lpn_qrcode", params.getString("inner_lpn_qrcode"));
        // The inner QR text is decoded the same way as the outer one and stored as inner_lpn for
        // checkUnpackQty and saveSingleLpnUnpack.
        String innerLpn = bsIdQrcodeService.getLpn(explainParams);
        params.setString("inner_lpn", innerLpn);

        // 明细lpn不能与包箱lpn相同
        if (extLpn.equals(innerLpn)) {
            // Scanning the outer box again as the inner code is rejected before any tree query
            // runs.
            message = messageHelper.getAsFormat("common.column.value.not.eq",
                    messageHelper.getColumn("inner_lpn"), messageHelper.getColumn("ext_lpn"));
            throw new BusinessException(message);
        }

        // The whole serial tree under the outermost box is rebuilt, which also re-runs the store
        // and material permission checks; the inner code must appear somewhere in that tree.
        DataTable snTreeTable = showExtLpnIsSeqTreeTable(params).getObject(BS_SN_TREE_DATA_TABLE, DataTable.class);
        List<DataRowImpl> innerLpnList = snTreeTable.stream()
                .filter(dataRow -> innerLpn.equals(dataRow.getString("lpn"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(innerLpnList)) {
            // Raised when the inner code is not in the tree of this outer box, e.g. a code from
            // another box.
            message = messageHelper.getAsFormat("wms.msg.1081", innerLpn, extLpn);
            throw new BusinessException(message);
        }
        // 默认拆散数量取明细的数量
        BigDecimal lpnRqty = innerLpnList.get(0).getNumeric("lpn_r_qty");
        // The suggested quantity is the tree's lpn_r_qty: an even share when the box total divides
        // by the number of end nodes (12 over 4 gives 3), otherwise null for every row except the
        // top.
        params.setObject("default_unpack_qty", lpnRqty);
        // 明细lpn拆散前node_level
        DataRow drSnTree = bsLpnCommonService.getBsSnTreeDataRow(innerLpn, orgCode);
        // The inner node's level is captured now so checkUnpackQty can detect that the tree
        // changed between scanning and saving; without a tree row no level is stored and that
        // check is skipped.
        if (drSnTree != null) {
            // 明细tree原始node_level,用于保存前判断层级是否变化
            params.setInt("old_node_level", drSnTree.getInt("node_level"));
        }

    }

    /**
     * 校验明细包箱拆散数量
     *
     * @param params
     */
    public void checkUnpackQty(DataRow params) {
        // unpack_qty is expected from the client, inner_lpn from checkInnerSeqLpnForUnpack.
        checkHelper.checkParams(params, new String[]{"org_code", "inner_lpn", "unpack_qty"}, 3L);
        String message = "";
        String orgCode = params.getString("org_code");
        String innerLpn = params.getString("inner_lpn");
        BigDecimal unpackQty = params.getNumeric("unpack_qty");
        // Format and range checking of the quantity is delegated to checkNumberDataRow, with the
        // label from wms.msg.1080 used in its message.
        checkHelper.checkNumberDataRow(params, "unpack_qty", messageHelper.get("wms.msg.1080"), 512L);

        // 存在原始node_level时,校验层级是否一致
        if (params.existsAndNotEmpty("old_node_level")) {
            int oldNodeLevel = DataRowUtils.getIntOld(params, "node_level");
            // The current tree row is read again and compared with the level captured at scan
            // time; a missing row or a different level means another operation changed the tree.
            DataRow drSnTree = bsLpnCommonService.getBsSnTreeDataRow(innerLpn, orgCode);
            // 校验拆散的明细包箱层级是否和后台一致,不存在/层级改变,提示明细包箱层级已变化
            if (drSnTree == null || drSnTree.getInt("node_level") != oldNodeLevel) {
                message = messageHelper.getAsFormat("wms.msg.2128", innerLpn);
                throw new BusinessException(message);
            }
        }
        // 拆散数量不能大于包箱数量
        BigDecimal lpnTotalQty = showExtLpnIsSeqTreeTable(params).getNumeric("lpn_total_qty");
        // The ceiling is the outermost box's whole lpn_qty; greater is strict, so with 12 in the
        // box an unpack of 12 passes and 13 fails.
        if (NumberUtils.greater(unpackQty, lpnTotalQty)) {
            message = messageHelper.getAsFormat("wms.msg.1083", messageHelper.get("wms.msg.1080"), unpackQty,
                    lpnTotalQty);
            throw new BusinessException(message);
        }
    }

    /**
     * 按明细包箱拆散
     *
     * @param params
     */
    @MasterTransactional
    public void saveSingleLpnUnpack(DataRow params) {
        // No quantity or level validation happens here; those checks live in checkUnpackQty, and
        // this method trusts unpack_qty as given.
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "inner_lpn", "unpack_qty"}, 3L);
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        String innerLpn = params.getString("inner_lpn");
        BigDecimal unpackQty = params.getNumeric("unpack_qty");
        // Quantities are taken off the stock row of the outermost box that contains ext_lpn, not
        // off ext_lpn's own row.
        DataRow drTopLpnStock = wmsStockPackService.getTopLpnStockByCurLpn(extLpn, orgCode);

        /**
         * 原包箱
         */
        // 包箱原数量 - 拆散包箱数
        DataRow updateOlpnStock = new DataRowImpl();
        // The current values of the twelve key columns are copied as old_ entries next to the new
        // values of the update row.
        updateLpnStockCondition(updateOlpnStock, drTopLpnStock);
        // Example: a top box holding 10 with an unpack quantity of 4 is updated to 6.
        BigDecimal lpnQty = NumberUtils.subtract(drTopLpnStock.getNumeric("lpn_qty"), unpackQty);
        updateOlpnStock.setObject("lpn_qty", lpnQty);
        // Only an exact zero marks the box used up; a negative result is written as it is without
        // the flag.
        if (NumberUtils.equal(lpnQty, BigDecimal.ZERO)) {
            updateOlpnStock.setObject("is_useup", "y");
        }
        // The top box quantity is written before the new stock row is inserted below.
        masterDaoHelper.updateTable("bs_lpn_stock", updateOlpnStock);

        // 原包箱存量异动 原数量，异动后数量，异动后状态等
        DataRow imsLog = new DataRowImpl();
        // A log row of type m records the update row, with the top box lpn as document code.
        imsLog.setString("log_type", "m");
        imsLog.setObject("log_data", updateOlpnStock);
        imsLog.setString("doc_code", drTopLpnStock.getString("lpn"));
        masterDaoHelper.insertImsLog(imsLog);

        // 原包箱记日志
        BsLogDto bsLogDto = new BsLogDto();
        // The business log carries the quantity before (lpn_qty_bf) and after (lpn_qty) the split
        // for the top box.
        bsLogDto.getBody().setString("org_code", orgCode)
                .setString("evt_code", "EVT_WMS00039")
                .setString("lpn_id", drTopLpnStock.getString("lpn_id"))
                .setString("lpn", drTopLpnStock.getString("lpn"))
                .setString("mtrl_code", drTopLpnStock.getString("mtrl_code"))
                .setNumeric("lpn_qty", updateOlpnStock.getNumeric("lpn_qty"))
                .setNumeric("lpn_qty_bf", drTopLpnStock.getNumeric("lpn_qty"));
        // The bs_lpn_stock detail of the log pairs old_lpn_qty with lpn_qty.
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
        otherBsLogRow.setObject("old_lpn_qty", drTopLpnStock.getObject("lpn_qty"));
        otherBsLogRow.setObject("lpn_qty", updateOlpnStock.getObject("lpn_qty"));

        // 原包箱数量 - 拆散包箱数=0,标识已用完
        if (NumberUtils.equal(lpnQty, BigDecimal.ZERO)) {
            // The use-up transition is logged only when the remaining quantity reaches zero,
            // matching the is_useup update above.
            otherBsLogRow.setObject("old_is_useup", drTopLpnStock.getObject("is_useup"));
            otherBsLogRow.setObject("is_useup", updateOlpnStock.getObject("is_useup"));
        }
        // The business log for the reduced top box is written before any row for the split-out
        // code exists.
        bsService.insertBsLog(bsLogDto);

        /**
         * 生成新包箱
         */
        DataRow lpnRbsLpnStock = new DataRowImpl();
        // The new stock row starts as a full copy of the top box row, so store, location,
        // material, lot and status columns are inherited by the split-out code.
        lpnRbsLpnStock.addAll(drTopLpnStock);
        // Identity, audit and quantity columns are dropped so the insert gets a fresh id, the
        // inner lpn, type 1 and the unpacked quantity instead of the box's values.
        lpnRbsLpnStock.remove("global_id", "created_by", "created_date", "updated_by", "updated_date", "lpn_id", "lpn",
                "lpn_type", "lpn_qty");
        // A fresh id from uuidHelper keeps the new row apart from the box row it was copied from.
        lpnRbsLpnStock.setString("lpn_id", uuidHelper.next());
        lpnRbsLpnStock.setString("lpn", innerLpn);
        // The split-out row is always typed 1, even when the inner code was an intermediate box in
        // the tree.
        lpnRbsLpnStock.setInt("lpn_type", 1);
        lpnRbsLpnStock.setNumeric("lpn_qty", unpackQty);
        // Insert of the split-out stock row, which carries the unpacked quantity.
        masterDaoHelper.insertTable("bs_lpn_stock", lpnRbsLpnStock);

        // 原包箱属性
        DataRow bsLpnAttrParams = new DataRowImpl();
        // Only attribute type 1 of the top box is looked up and copied.
        bsLpnAttrParams.setString("lpn_id", drTopLpnStock.getString("lpn_id"));
        String queryLpnAttr = "select lpn_id, lpnattr_type, lpnattr_value from bs_lpn_attr "
                + "where lpn_id = :lpn_id and lpnattr_type = 1";
        // When the top box has no type 1 attribute, selectOne gives null and no attribute row is
        // inserted for the new stock.
        bsLpnAttrParams = masterDaoHelper.selectOne(queryLpnAttr, bsLpnAttrParams);
        if (bsLpnAttrParams != null) {
            // 新包箱复制原包箱的属性
            DataRow lpnObsLpnAttr = new DataRowImpl();
            lpnObsLpnAttr.setString("lpn_id", lpnRbsLpnStock.getString("lpn_id"));
            lpnObsLpnAttr.setInt("lpnattr_type", 1);
            // 属性值取原包箱属性值
            lpnObsLpnAttr.setString("lpnattr_value", bsLpnAttrParams.getString("lpnattr_value"));
            // The attribute row is attached to the new lpn_id, so the top box keeps its own
            // attribute unchanged.
            masterDaoHelper.insertTable("bs_lpn_attr", lpnObsLpnAttr);
        }

        // 存量异动
        DataRow lpnRimsLog = new DataRowImpl();
        // A log row of type a records the whole new stock row, with the inner lpn as document
        // code.
        lpnRimsLog.setString("log_type", "a");
        lpnRimsLog.setObject("log_data", lpnRbsLpnStock);
        lpnRimsLog.setString("doc_code", lpnRbsLpnStock.getString("lpn"));
        masterDaoHelper.insertImsLog(lpnRimsLog);

        // 记录日志
        BsLogDto lpnRbsLogDto = new BsLogDto();
        // lpn_qty_bf is zero because the stock row did not exist before this split.
        lpnRbsLogDto.getBody().setString("org_code", orgCode)
                .setString("evt_code", "EVT_WMS00039")
                .setString("lpn_id", lpnRbsLpnStock.getString("lpn_id"))
                .setString("lpn", lpnRbsLpnStock.getString("lpn"))
                .setString("mtrl_code", lpnRbsLpnStock.getString("mtrl_code"))
                .setNumeric("lpn_qty", unpackQty)
                .setNumeric("lpn_qty_bf", BigDecimal.ZERO);
        DataRow lpnRotherBsLogRow = lpnRbsLogDto.add("bs_lpn_stock");
        // Only non-null columns of the new stock row are copied into the log detail.
        lpnRbsLpnStock.forEach((k, v) -> {
            if (v != null) {
                lpnRotherBsLogRow.setObject(k, v);
            }
        });
        bsService.insertBsLog(lpnRbsLogDto);

        /**
         * 重改原包箱下Tree(节点升级)
         */
        // 记录原Tree Node数据
        DataRow oldSnTreeRow = bsLpnCommonService.getBsSnTreeDataRow(innerLpn, orgCode);
        // The inner node's old path and level are read before the update below, because the
        // descendant rewrite needs the old values to compute new paths.
        String innerLpnTreeNode = oldSnTreeRow.getString("sn_tree_node");
        String oldNodePath = oldSnTreeRow.getString("node_path");
        int oldNodeLevel = oldSnTreeRow.getInt("node_level");

        // 拆散包箱所在Tree节点,变为独立节点
        DataRow updateInnerSnTree = new DataRowImpl();
        // The inner node becomes a root: its parent is cleared, its path becomes its own node
        // wrapped in dots (".C.") and its level becomes 0.
        updateInnerSnTree.setObject("old_sn_tree_node", innerLpnTreeNode);
        updateInnerSnTree.setObject("old_ext_lpn", oldSnTreeRow.getObject("ext_lpn"));
        updateInnerSnTree.setObject("old_node_path", oldNodePath);
        updateInnerSnTree.setObject("old_node_level", oldNodeLevel);
        updateInnerSnTree.setObject("ext_lpn", null);
        updateInnerSnTree.setObject("node_path", "." + innerLpnTreeNode + ".");
        updateInnerSnTree.setObject("node_level", 0);
        // The inner node is updated before its descendants are read, and the descendant query uses
        // oldSnTreeRow captured above.
        masterDaoHelper.updateTable("bs_sn_tree", updateInnerSnTree);

        // 原包箱下-拆散包箱下所有Tree节点,node_path相应变化
        DataTable lpnRrSnTreeDataTable = bsLpnCommonService.getChildSnTreeNodeForCurrentNode(oldSnTreeRow);
        lpnRrSnTreeDataTable.forEach(lpnRrDataRow -> {
            // 原包箱下-拆散包箱下-节点都变化
            String lpnRrNodePath = lpnRrDataRow.getString("node_path");
            // 新node_path: 去掉拆散包箱之前的上级路径
            String newLpnRrNodePath = "";
            // The prefix to strip is everything in the old path before the inner node. Example:
            // old path ".A.B.C." with node "C" gives the prefix ".A.B.".
            String replaceOldNodePath = oldNodePath.substring(0, oldNodePath.indexOf(innerLpnTreeNode));
            // Continuing the example, a descendant path ".A.B.C.D." becomes ".C.D.", so the
            // descendant now hangs under the detached node.
            newLpnRrNodePath = lpnRrNodePath.replace(replaceOldNodePath, ".");
            // 新节点层级
            int newLpnRrNodeLevel = lpnRrDataRow.getInt("node_level") - oldNodeLevel;
            // 更新Tree数据
            DataRow updateLpnRrSnTree = new DataRowImpl();
            // Each descendant row is written with old_ entries for its node, path and level next
            // to the new path and level.
            updateLpnRrSnTree.setObject("old_sn_tree_node", lpnRrDataRow.getObject("sn_tree_node"));
            updateLpnRrSnTree.setObject("old_node_path", lpnRrNodePath);
            updateLpnRrSnTree.setObject("old_node_level", lpnRrDataRow.getObject("node_level"));
            updateLpnRrSnTree.setObject("node_path", newLpnRrNodePath);
            updateLpnRrSnTree.setObject("node_level", newLpnRrNodeLevel);
            masterDaoHelper.updateTable("bs_sn_tree", updateLpnRrSnTree);
        });

        // 原包箱数量 - 拆散数量<=0,清空该包箱下所有节点
        if (NumberUtils.lessEqual(updateOlpnStock.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
            // 获取最外层包箱TREE节点
            String topLpn = drTopLpnStock.getString("lpn");
            // When the box is emptied (for example 10 - 10 = 0) the tree under the outermost box
            // is read again, now without the detached inner subtree.
            DataRow drTopLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(topLpn, orgCode);
            DataTable childSnTreeTable = bsLpnCommonService.getChildSnTreeNodeForCurrentNode(drTopLpnSnTree);
            // 循环删除(除包箱自身码)该包箱下所有包箱码树
            childSnTreeTable.forEach(drChildSnTree -> {
                // 如果是包箱自身码,不删除
                if (!topLpn.equals(drChildSnTree.getString("lpn"))) {
                    // Each remaining descendant is deleted using its old_sn_tree_node alone; the
                    // outermost box's own node is kept as an empty root.
                    DataRow deleteSnTree = DataRowImpl.create().setObject("old_sn_tree_node",
                            drChildSnTree.getObject("sn_tree_node"));
                    masterDaoHelper.deleteTable("bs_sn_tree", deleteSnTree);
                }
            });
        }

    }

    /**
     * 校验明细包箱/序列码是否可用于包材变更
     */
    public void checkInnerSeqLpnForPackChange(DataRow params) {
        // tag is the state the client has chosen for the pack change (1 to 4) and is compared with
        // the state found for the inner code.
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "inner_lpn_qrcode", "tag"}, 3L);
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        int tag = params.getInt("tag");
        String message = "";
        DataRow explainParams = new DataRowImpl();
        explainParams.setString("org_code", orgCode);
        explainParams.setString("lpn_qrcode", params.getString("inner_lpn_qrcode"));
        // The inner QR text is decoded and stored as inner_lpn for the later queries and for
        // addInnerLpn.
        String innerLpn = bsIdQrcodeService.getLpn(explainParams);
        params.setString("inner_lpn", innerLpn);

        // 明细lpn不能与包箱lpn相同
        if (extLpn.equals(innerLpn)) {
            // The outer box cannot be used as its own inner code.
            message = messageHelper.getAsFormat("common.column.value.not.eq",
                    messageHelper.getColumn("inner_lpn"), messageHelper.getColumn("ext_lpn"));
            throw new BusinessException(message);
        }

        DataTable innerLpnDataTable = new DataTable();
        if (params.existsAndNotEmpty("inner_lpn_data_table")) {
            // Rows already collected by the client are passed back so the same inner code cannot
            // be added twice.
            innerLpnDataTable = params.getObject("inner_lpn_data_table", DataTable.class);
            // 校验重复lpn
            wmsStockPackService.checkInnerLpnIsRepeat(innerLpn, innerLpnDataTable);
        }

        // 查询明细包箱/序列码库存
        String queryLpnStock = "select a.lpn_id, a.org_code, a.lpn, a.lpn_type, a.mtrl_code, a.init_lqty, a.lpn_qty,"
                + " a.loc_stat, a.qlty_stat,\n" + " a.store_code, a.storeloc_code, a.lotno, a.sku_code, a.is_useup,"
                + " a.is_scrap, a.msd_stat, a.cust_code,\n"
                + " a.scfm_code, a.ext_lpn, a.is_rc, a.lpn_lock_type, a.ref_lock_code \n" + "from bs_lpn_stock a \n"
                + "where a.org_code = :org_code and a.lpn = :inner_lpn \n"
                + "order by case when a.lpn_lock_type = 3 then 1 else 0 end";

        // When several stock rows share the lpn, rows with lpn_lock_type 3 are ordered last, so a
        // row with another lock type is the one returned.
        DataRow drInnerLpnStock = masterDaoHelper.selectOne(queryLpnStock, params);
        // No stock row at all sends the lookup to the open return and unconfirmed transfer tables
        // at the end.
        if (drInnerLpnStock != null) {
            // 校验库存是否可用
            checkInnerLpnStockStatIsOk(params, drInnerLpnStock);
            // 未用完
            if (drInnerLpnStock.getString("is_useup").equals("n")) {
                // 明细的父包箱码与扫描的包箱码不一致,不允许操作
                if (!extLpn.equals(drInnerLpnStock.getString("ext_lpn"))) {
                    // A stock row that is not used up must hang directly under the scanned outer
                    // box.
                    message = messageHelper.getAsFormat("wms.msg.0618", extLpn, innerLpn);
                    throw new BusinessException(message);
                }
                // loc_stat 1 is the in-warehouse case; every other value goes to the shipment
                // lookup in the else branch.
                int innerLpnLocStat = drInnerLpnStock.getInt("loc_stat");
                // 明细包箱-已入仓(已入库)
                if (drInnerLpnStock.getInt("loc_stat") == 1) {
                    // 校验权限：仓库、物料
                    String curStoreCode = drInnerLpnStock.getString("store_code");
                    // Store and material permissions are checked against the inner code's own
                    // stock row.
                    wmsStockPackService.checkStorePower(orgCode, curStoreCode);
                    String mtrlCode = drInnerLpnStock.getString("mtrl_code");
                    wmsStockPackService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
                    // 库存数量需大于0
                    if (NumberUtils.lessEqual(drInnerLpnStock.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        // In-warehouse stock with zero or negative quantity cannot be moved into a
                        // new box.
                        message = messageHelper.getAsFormat("wms.msg.0607", innerLpn);
                        throw new BusinessException(message);
                    }
                    // 解散类型为已入仓(tag=1)
                    if (tag != 1) {
                        // The client's chosen state must be 1 for in-warehouse stock; a different
                        // tag is rejected with the store code in the message.
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0627", innerLpn,
                                drInnerLpnStock.getString("store_code")));
                    }
                    // tag is rewritten as 1 before addInnerLpn receives params together with the
                    // stock row.
                    params.setInt("tag", 1);
                    // 赋值初始化行
                    wmsStockPackService.addInnerLpn(params, drInnerLpnStock);
                } else {
                    // 查询明细最近一笔出库记录
                    String queryLpnMn = "select a.mn_code, a.mn_src_type, a.lpn_mp_stat, a.lpn_id, a.lpn,"
                            + " a.remain_qty as lpn_qty, a.mtrl_code, b.ext_lpn \n" + " from bs_mn_lpn a \n"
                            + " inner join bs_lpn_stock b on b.lpn_id = a.lpn_id \n"
                            + " where mn_inc = (select max(mn_inc) from bs_mn_lpn where lpn_id = :lpn_id)";
                    // The query picks the inner code's most recent shipment record, the one with
                    // the highest mn_inc; remain_qty is aliased to lpn_qty so addInnerLpn sees a
                    // quantity.
                    DataRow drMnLpn = new DataRowImpl();
                    drMnLpn.setString("lpn_id", drInnerLpnStock.getString("lpn_id"));
                    drMnLpn = masterDaoHelper.selectOne(queryLpnMn, drMnLpn);

                    // Stock that is not in the warehouse and has no shipment record cannot be
                    // moved; the message names the current loc_stat.
                    if (drMnLpn == null) {
                        message = messageHelper.getAsFormat("wms.msg.0619", innerLpn,
                                columnMapHelper.getColumnValueName("loc_stat", innerLpnLocStat));
                        throw new BusinessException(message);
                    } else {
                        // Only lpn_mp_stat 1, 4 and 6 are accepted for shipped inner codes; any
                        // other state is named in the error.
                        int lpnMpStat = drMnLpn.getInt("lpn_mp_stat");
                        // 校验里面包箱码状态
                        if (lpnMpStat != 1 && lpnMpStat != 4 && lpnMpStat != 6) {
                            message = messageHelper.getAsFormat("wms.msg.0620", innerLpn,
                                    columnMapHelper.getColumnValueName("lpn_mp_stat", lpnMpStat));
                            throw new BusinessException(message);
                        }
                        // The shipment code and its source type select the column label for the
                        // message: source type 2 uses mo_code, any other uses doc_code.
                        String mnCode = drMnLpn.getString("mn_code");
                        int mnSrcType = drMnLpn.getInt("mn_src_type");
                        // 解散类型为已出库(tag=2)
                        if (tag != 2) {
                            if (2 == mnSrcType) {
                                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1107", innerLpn,
                                        messageHelper.getColumn("mo_code"), mnCode));
                            } else {
                                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1107", innerLpn,
                                        messageHelper.getColumn("doc_code"), mnCode));
                            }

                        }
                        // tag becomes 2 and the shipment record, not the stock row, is handed to
                        // addInnerLpn.
                        params.setInt("tag", 2);
                        // 赋值初始化行
                        wmsStockPackService.addInnerLpn(params, drMnLpn);
                    }
                }
            } else {
                // A used-up stock row is treated like a missing one and is looked up among returns
                // and transfers.
                queryWmsRoLpnDtAndCfmDt(params);
            }
        } else {
            // Same fallback when the inner code has no stock row.
            queryWmsRoLpnDtAndCfmDt(params);
        }

    }

    /**
     * 校验新包箱码可用于包材变更
     */
    public void checkNewPackLpnForPackChange(DataRow params) {
        // new_pack_lpn is the replacement box; tag must already hold the state decided by
        // checkInnerSeqLpnForPackChange.
        checkHelper.checkParams(params, new String[]{"org_code", "new_pack_lpn", "tag"}, 3L);
        String orgCode = params.getString("org_code");
        String newPackLpn = params.getString("new_pack_lpn");
        int tag = params.getInt("tag");
        String message = "";

        // 错误信息中使用的字段名
        String newPackLpnMsg = messageHelper.getColumn("new_pack_lpn");
        // Column labels used in several messages below are resolved once.
        String innerLpnMsg = messageHelper.getColumn("inner_lpn");

        // 校验新包箱与明细物料的关系
        DataTable innerLpnTable = new DataTable();
        // When no inner rows were passed, the material relation loop does nothing and an empty
        // table is used below.
        if (params.existsAndNotEmpty("inner_lpn_data_table")) {
            innerLpnTable = params.getObject("inner_lpn_data_table", DataTable.class);

        }
        // A single row is reused for each check; seq_lpn and mtrl_code are overwritten for every
        // inner row while ext_lpn stays the new box.
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("ext_lpn", newPackLpn);
        innerLpnTable.forEach(drInnerLpn -> {
            checkParams.setString("seq_lpn", drInnerLpn.getString("lpn"));
            checkParams.setString("mtrl_code", drInnerLpn.getString("mtrl_code"));
            // Each inner code's material must be allowed in the new box; the check throws on the
            // first mismatch.
            bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(checkParams);
        });

        // 存放新包箱校验数据
        String curStoreCode = null;
        String curMnCode = null;
        String curRoCode = null;
        String curMtrlCode = null;
        String curScfmCode = null;
        int curRoLpnStat = 0;
        int mnSrcType = 0;
        // pack_type 2 is passed to the shared box check of WmsStockPackService.
        DataRow packParams = new DataRowImpl();
        packParams.setString("org_code", orgCode);
        packParams.setString("ext_lpn", newPackLpn);
        packParams.setInt("pack_type", 2);
        // 传递物料权限的校验方式
        if (params.exists("is_check_user_mtrl_power_by_stock_pack")) {
            // The caller's choice of material-permission mode is passed through unchanged when
            // present.
            packParams.setObject("is_check_user_mtrl_power_by_stock_pack",
                    params.getObject("is_check_user_mtrl_power_by_stock_pack"));
        }
        // The shared check reports the new box's current state in tag: 1 in warehouse, 2 shipped,
        // 3 return not shelved, 4 transfer not received; 0 leaves all the comparisons below
        // skipped.
        DataRow checkPackResult = wmsStockPackService.checkExtLpnIsPack(packParams);
        int packTag = checkPackResult.getInt("tag");
        // --入仓处理
        if (packTag == 1) {
            // Store permission is checked before the state comparison, so a box in a forbidden
            // store fails on permission first.
            curStoreCode = checkPackResult.getString("store_code");
            // 校验新包箱码是否有仓库权限
            wmsStockPackService.checkStorePower(orgCode, curStoreCode);
            // A new box already in the warehouse can take only inner codes that are also in the
            // warehouse.
            if (tag != packTag) {
                message = messageHelper.getAsFormat("wms.msg.0687", newPackLpnMsg, newPackLpn, curStoreCode,
                        innerLpnMsg);
                throw new BusinessException(message);
            }
        }
        // --已出库
        if (packTag == 2) {
            // For shipped boxes the shipment code and its source type are kept for the shipment
            // comparison further down.
            curMnCode = checkPackResult.getString("mn_code");
            mnSrcType = checkPackResult.getInt("mn_src_type");
            if (tag != packTag) {
                // Source type 2 shows the mo_code label in the message, any other source type
                // shows doc_code.
                if (2 == mnSrcType) {
                    message = messageHelper.getAsFormat("wms.msg.1112", newPackLpnMsg, newPackLpn,
                            messageHelper.getColumn("mo_code"), curMnCode, innerLpnMsg);
                } else {
                    message = messageHelper.getAsFormat("wms.msg.1112", newPackLpnMsg, newPackLpn,
                            messageHelper.getColumn("doc_code"), curMnCode, innerLpnMsg);
                }
                throw new BusinessException(message);
            }
        }
        // --退货未上架
        if (packTag == 3) {
            // Return code, material and ro_lpn_stat of the new box are kept for the return
            // comparison below.
            curRoCode = checkPackResult.getString("ro_code");
            curMtrlCode = checkPackResult.getString("mtrl_code");
            curRoLpnStat = checkPackResult.getInt("ro_lpn_stat");
            if (tag != packTag) {
                message = messageHelper.getAsFormat("wms.msg.0689", newPackLpnMsg, newPackLpn, curRoCode, curMtrlCode,
                        innerLpnMsg);
                throw new BusinessException(message);
            }
        }
        // --调拨未入仓
        if (packTag == 4) {
            // The transfer code of the new box is kept for the transfer comparison below.
            curScfmCode = checkPackResult.getString("scfm_code");
            if (tag != packTag) {
                message = messageHelper.getAsFormat("wms.msg.0690", newPackLpnMsg, newPackLpn, curScfmCode,
                        innerLpnMsg);
                throw new BusinessException(message);
            }
        }

        // 判断新包箱码使用情况是否与明细一致
        // --校验仓库
        if (packTag != 0 && tag == 1) {
            // Only the first inner row is compared, e.g. new box in store S1 with first inner row
            // in S2 fails.
            String innerStoreCode = innerLpnTable.get(0).getString("store_code");
            if (!innerStoreCode.equals(curStoreCode)) {
                message = messageHelper.getAsFormat("wms.msg.1001", newPackLpnMsg, newPackLpn, curStoreCode);
                throw new BusinessException(message);

            }
        }
        // --mn单
        if (packTag != 0 && tag == 2) {
            // The new box and the first inner row must belong to the same shipment.
            String innerMnCode = innerLpnTable.get(0).getString("mn_code");
            if (!innerMnCode.equals(curMnCode)) {
                if (2 == mnSrcType) {
                    message = messageHelper.getAsFormat("wms.msg.1002", newPackLpnMsg, newPackLpn,
                            messageHelper.getColumn("mo_code"), curMnCode, messageHelper.get("wms.msg.1103"));
                } else {
                    message = messageHelper.getAsFormat("wms.msg.1002", newPackLpnMsg, newPackLpn,
                            messageHelper.getColumn("doc_code"), curMnCode, messageHelper.get("wms.msg.1148"));
                }
                throw new BusinessException(message);

            }
        }
        // --退货未上架
        if (packTag != 0 && tag == 3) {
            // For returns both the return code and ro_lpn_stat must match those of the first inner
            // row.
            String innerRoCode = innerLpnTable.get(0).getString("ro_code");
            int innerRoLpnStat = innerLpnTable.get(0).getInt("ro_lpn_stat");
            if (!innerRoCode.equals(curRoCode) || innerRoLpnStat != curRoLpnStat) {
                message = messageHelper.getAsFormat("wms.msg.1003", newPackLpnMsg, newPackLpn, curRoCode,
                        columnMapHelper.getColumnValueName("ro_lpn_stat", curRoLpnStat));
                throw new BusinessException(message);

            }
        }

        // --调拨未入仓
        if (packTag != 0 && tag == 4) {
            // The new box and the first inner row must share the transfer code.
            String innerScfmCode = innerLpnTable.get(0).getString("scfm_code");
            if (!innerScfmCode.equals(curScfmCode)) {
                message = messageHelper.getAsFormat("wms.msg.1004", newPackLpnMsg, newPackLpn, curScfmCode);
                throw new BusinessException(message);

            }
        }

    }

    /**
     * 校验库存是否可以做解散
     *
     * @param params        参数
     * @param innerLpnStock 明细lpn库存
     */
    private void checkInnerLpnStockStatIsOk(DataRow params, DataRow innerLpnStock) {
        // Checks run in a fixed order and the first failing one raises; orgCode and inner_lpn come
        // from params, the rest from the stock row.
        String orgCode = params.getString("org_code");
        String innerLpn = params.getString("inner_lpn");
        String message = "";
        // Any non-zero lock type blocks the inner code, and the message names the lock type.
        if (innerLpnStock.getInt("lpn_lock_type") != 0) {
            message = messageHelper.getAsFormat("wms.msg.0601", innerLpn,
                    columnMapHelper.getColumnValueName("lpn_lock_type", innerLpnStock.getInt("lpn_lock_type")));
            throw new BusinessException(message);
        }

        // The stocktake service takes its keys with an a prefix (aorg_code, alpn_id).
        DataRow tsLockInParams = new DataRowImpl();
        tsLockInParams.setString("aorg_code", orgCode);
        tsLockInParams.setString("alpn_id", innerLpnStock.getString("lpn_id"));
        DataRow tsLockResult = wmsTsHdCustomService.getLpnLockInfo(tsLockInParams);
        // A stocktake lock is reported with its formatted lock date and stocktake code.
        if ("y".equals(tsLockResult.getString("is_lock"))) {
            message = messageHelper.getAsFormat("wms.msg.0602", innerLpn,
                    formatHelper.formatDateTime(tsLockResult.getDate("ts_lock_date")),
                    tsLockResult.getString("ts_code"));
            throw new BusinessException(message);
        }
        // qlty_stat 1 blocks the move.
        if (innerLpnStock.getInt("qlty_stat") == 1) {
            message = messageHelper.getAsFormat("wms.msg.0604", innerLpn,
                    columnMapHelper.getColumnValueName("qlty_stat", innerLpnStock.getInt("qlty_stat")));
            throw new BusinessException(message);
        }
        // RC-controlled stock is rejected with the RC code looked up for this material and lpn.
        if ("y".equals(innerLpnStock.getString("is_rc"))) {
            DataRow rcParams = new DataRowImpl();
            rcParams.setString("aorg_code", orgCode);
            rcParams.setString("amtrl_code", innerLpnStock.getString("mtrl_code"));
            rcParams.setString("alpn_id", innerLpnStock.getString("lpn_id"));
            String rcCode = bsRcService.bsGetLpnGlobalRcCode(rcParams).getString("rc_code");
            message = messageHelper.getAsFormat("wms.msg.0605", innerLpn, rcCode);
            throw new BusinessException(message);
        }

        // For msd_stat 2 the query binds lpn_id straight from the stock row; a matching wms_msd_hk
        // row puts its msd_bx_code into the message, otherwise a generic status message is used.
        if (innerLpnStock.getInt("msd_stat") == 2) {
            String sql = "select lpn_id,org_code,msd_bx_code from wms_msd_hk where lpn_id =:lpn_id ";
            DataRow dsMsdHk = masterDaoHelper.selectOne(sql, innerLpnStock);
            if (dsMsdHk != null) {
                message = messageHelper.getAsFormat("wms.msg.0345", innerLpnStock.getString("lpn"),
                        dsMsdHk.getString("msd_bx_code"));
            } else {
                message = checkHelper.getColumnStatNotOptMsg(innerLpnStock, "lpn", "msd_stat");
            }
            throw new BusinessException(message);
        }
    }

    /**
     * 查询退货未上架/调拨未入仓中的明细包箱码
     *
     * @param params 参数
     */
    private void queryWmsRoLpnDtAndCfmDt(DataRow params) {
        // Called only when the inner code has no usable stock row; tag holds the state the client
        // chose.
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "inner_lpn", "tag"}, 3L);
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        String innerLpn = params.getString("inner_lpn");
        int tag = params.getInt("tag");

        // 校验--退货未上架
        String queryWmsRoLpnDt = "select a.org_code, a.ro_code, a.seq, a.sub_seq, a.lpn, a.lpn_qty, a.mtrl_code, a.ext_lpn"
                + ", a.ro_lpn_stat " + " \n from wms_ro_lpn_dt a \n"
                + " inner join wms_ro_hd b on a.org_code=b.org_code and a.ro_code=b.ro_code "
                + " \n where b.org_code = :org_code and a.lpn = :inner_lpn and b.ro_stat = 1 and a.ro_lpn_stat in(0,1)";
        // The return lookup accepts only returns with ro_stat 1 whose line has ro_lpn_stat 0 or 1.
        DataRow drRoLpnDt = new DataRowImpl();
        drRoLpnDt.setString("org_code", orgCode);
        drRoLpnDt.setString("inner_lpn", innerLpn);
        drRoLpnDt = masterDaoHelper.selectOne(queryWmsRoLpnDt, drRoLpnDt);

        // A return line counts only when it hangs under the scanned outer box; otherwise the
        // transfer lookup is tried.
        if (drRoLpnDt != null && extLpn.equals(drRoLpnDt.getString("ext_lpn"))) {
            // A return line found with a tag other than 3 is rejected with the return code and
            // material.
            if (tag != 3) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0629", innerLpn,
                        drRoLpnDt.getString("ro_code"), drRoLpnDt.getString("mtrl_code")));
            }
            // tag is set to 3 and the return line becomes the inner row through addInnerLpn.
            params.setInt("tag", 3);
            // 赋值初始化行
            wmsStockPackService.addInnerLpn(params, drRoLpnDt);
            return;
        } else {
            // 校验--调拨未入仓
            String queryWmsStoreCfmDt = "select a.org_code, a.scfm_id, a.scfm_code, b.mtrl_code, a.lpn, a.lpn_qty, a.ext_lpn"
                    + " \n from wms_store_cfm_dt a \n"
                    + " inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code =b.scfm_code "
                    + " \n where a.org_code = :org_code and a.lpn = :inner_lpn and b.is_scfm = 'n'"
                    + " and a.created_date >= :before_date";
            DataRow drStoreCfmLpn = new DataRowImpl();
            drStoreCfmLpn.setString("org_code", orgCode);
            drStoreCfmLpn.setString("inner_lpn", innerLpn);
            // Only transfer lines created within the last 6 months of server time and not yet
            // confirmed are considered.
            Date beforeDate = CoreUtils.beforeOfMonth(masterDaoHelper.getServerDateTime(), 6);
            drStoreCfmLpn.setDate("before_date", beforeDate);
            drStoreCfmLpn = masterDaoHelper.selectOne(queryWmsStoreCfmDt, drStoreCfmLpn);

            // A transfer line counts only when it hangs under the scanned outer box, and then tag
            // must be 4.
            if (drStoreCfmLpn != null && extLpn.equals(drStoreCfmLpn.getString("ext_lpn"))) {
                if (tag != 4) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0630", innerLpn,
                            drStoreCfmLpn.getString("scfm_code")));
                }
                params.setInt("tag", 4);
                // 赋值初始化行
                wmsStockPackService.addInnerLpn(params, drStoreCfmLpn);
                return;
            }
        }

        // Reached when neither a return line nor a transfer line under the scanned box exists.
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0618", extLpn, innerLpn));
    }

    /**
     * Shipped rows (loc_stat 2) whose parent box is any node of the tree matched by
     * node_path_like, with shipment out date between before_date and after_date, lpn_out_stat 1
     * and lpn_mp_stat in 0,1,2,3,4,6; shipment columns come from the join.
     */
    private String getExtLpnInLpnMnSqlByLpnOutStat() {
        String sql = " select a.global_id, a.lpn_id, a.org_code, a.lpn, a.lpn_type, a.mtrl_code, a.init_lqty,"
                + " a.lpn_qty, a.loc_stat, a.qlty_stat,\n"
                + " a.store_code, a.storeloc_code, a.lotno, a.sku_code, a.is_useup, a.is_scrap, a.msd_stat,"
                + " a.cust_code,\n" + " a.scfm_code, a.ext_lpn, a.is_rc, a.lpn_lock_type, a.ref_lock_code, \n"
                + " b.mn_inc, b.mn_code, b.mn_src_type, b.remain_qty, b.lpn_init_qty, b.lpn_mp_stat, b.lpn_out_stat \n"
                + " from bs_lpn_stock a\n" + "    inner join bs_mn_lpn b on a.org_code =b.org_code "
                + " and a.lpn_id = b.lpn_id \n"
                + " where exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n"
                + " and x.org_code = :org_code and x.node_path like :node_path_like) \n"
                + " and a.loc_stat = 2 and b.mn_out_date between :before_date and :after_date \n"
                + " and b.lpn_out_stat = 1 and b.lpn_mp_stat in (0,1,2,3,4,6) ";
        return sql;
    }

    /**
     * In-warehouse rows (loc_stat 1) with positive quantity whose parent box is any node under
     * node_path_like.
     */
    private String getExtLpnInLpnStockSql() {
        String sql = " select a.global_id, a.lpn_id, a.org_code, a.lpn, a.lpn_type, a.mtrl_code, a.init_lqty,"
                + " a.lpn_qty, a.loc_stat, a.qlty_stat,\n"
                + " a.store_code, a.storeloc_code, a.lotno, a.sku_code, a.is_useup, a.is_scrap, a.msd_stat,"
                + " a.cust_code,\n" + " a.scfm_code, a.ext_lpn, a.is_rc, a.lpn_lock_type, a.ref_lock_code \n"
                + " from bs_lpn_stock a \n"
                + " where exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn = x.lpn \n"
                + " and x.org_code=:org_code and x.node_path like :node_path_like) \n"
                + " and a.loc_stat = 1 and a.lpn_qty > 0 \n";
        return sql;
    }

    /**
     * Lines of returns with ro_stat 1 and line state 0 or 1, whose parent box lies under
     * node_path_like.
     */
    private String getExtLpnInWmsRoLpnSql() {
        String sql = " select a.global_id, a.org_code, a.ro_code, a.seq, a.sub_seq, a.lpn, a.mtrl_code,"
                + " a.ext_lpn, a.lpn_qty, a.ro_lpn_stat \n" + " from wms_ro_lpn_dt a\n"
                + " inner join wms_ro_hd b on a.org_code = b.org_code and a.ro_code = b.ro_code \n"
                + " where exists (select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n"
                + " and x.org_code = :org_code and x.node_path like :node_path_like)  \n"
                + " and b.ro_stat = 1 and a.ro_lpn_stat in (0, 1)";
        return sql;
    }

    /**
     * Unconfirmed transfer lines created on or after before_date whose parent box lies under
     * node_path_like; the material comes from the header.
     */
    private String getExtLpnInWmsCfmLpnSql() {
        String sql = " select a.global_id, a.scfm_id, a.org_code, a.scfm_code, a.seq, a.sub_seq, a.lpn,"
                + " a.qc_scfm_stat, a.qlty_stat, \n"
                + " a.ext_lpn, a.lpn_qty, a.store_code, b.mtrl_code \n"
                + " from wms_store_cfm_dt a\n"
                + " inner join wms_store_cfm_hd b on a.org_code = b.org_code and a.scfm_code = b.scfm_code \n"
                + " where exists (select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n"
                + " and x.org_code = :org_code and x.node_path like :node_path_like) \n"
                + " and b.is_scfm = 'n' and a.created_date >= :before_date ";
        return sql;
    }

    /**
     * Common select of box tree rows; callers append their own where clause.
     */
    private String getSelectLpnTreeSql() {
        return "select global_id, tree_node, org_code, lpn, ext_lpn, node_path, node_level " + "from bs_lpn_tree \n";
    }

    /**
     * Common select of serial tree rows; callers append their own where clause.
     */
    private String getSelectSnTreeSql() {
        return "select global_id, sn_tree_node, org_code, lpn, ext_lpn, node_path, node_level " + "from bs_sn_tree \n";
    }

    /**
     * 校验扫描明细包箱/序列码
     *
     * @param params 参数
     */
    private void checkExtLpnIsSeq(DataRow params) {
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        String message = "";
        // First test: the scanned code must be the parent of at least one serial tree row;
        // otherwise the else branch explains why it cannot be unpacked.
        String querySnTree = getSelectSnTreeSql() + "where ext_lpn = :ext_lpn";
        DataRow bsSnTreeDataRow = masterDaoHelper.selectOne(querySnTree, params);
        if (bsSnTreeDataRow != null) {
            // Then the scanned code's own tree row is needed for its path.
            querySnTree = getSelectSnTreeSql() + "where lpn = :ext_lpn";
            DataRow extLpnSnTreeRow = masterDaoHelper.selectOne(querySnTree, params);
            if (extLpnSnTreeRow == null) {
                message = messageHelper.getAsFormat("wms.msg.0272", extLpn);
                throw new BusinessException(message);
            }

            // The path starts with a dot, so element 1 of the split is the outermost node.
            // Example: ".A.B.C." splits into "", "A", "B", "C", giving "A".
            String topNodePath = extLpnSnTreeRow.getString("node_path").split("\\.")[1];

            DataRow topSnTreeParams = new DataRowImpl();
            topSnTreeParams.setString("sn_tree_node", topNodePath);
            // The outermost node row is fetched by that node id; a missing row ends with the same
            // message as a missing scanned node.
            topSnTreeParams = checkHelper.checkData("bs_sn_tree", topSnTreeParams, 0L);
            if (topSnTreeParams == null) {
                message = messageHelper.getAsFormat("wms.msg.0272", extLpn);
                throw new BusinessException(message);
            }

            // The outermost lpn is the one whose stock decides organisation, permissions and
            // status.
            String tLpn = topSnTreeParams.getString("lpn");
            // 最外层lpn的库存
            DataRow tLpnStockRow = new DataRowImpl();
            tLpnStockRow.setString("lpn", tLpn);
            // Stock of the outermost code; a missing row raises wms.msg.0272 again.
            tLpnStockRow = checkHelper.checkData("bs_lpn_stock", tLpnStockRow, 140737488355328L);
            if (tLpnStockRow == null) {
                message = messageHelper.getAsFormat("wms.msg.0272", extLpn);
                throw new BusinessException(message);
            }

            // The organisation of the outermost stock must match; the message names the outer code
            // only when it differs from the scanned one.
            if (!orgCode.equals(tLpnStockRow.getString("org_code"))) {
                if (extLpn.equals(tLpn)) {
                    message = checkHelper.getColumnStatNotOptMsg(tLpnStockRow, "lpn", "org_code");
                } else {
                    message = messageHelper.getAsFormat("wms.msg.0273", extLpn, tLpn,
                            tLpnStockRow.getString("org_code"));
                }
                throw new BusinessException(message);
            }

            // 校验仓库权限
            wmsStockPackService.checkStorePower(orgCode, tLpnStockRow.getString("store_code"));
            // 校验物料权限
            String mtrlCode = tLpnStockRow.getString("mtrl_code");
            // Material permission is checked for the outermost stock's material.
            wmsStockPackService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));

            // Lock type 3 gets its own message here before checkLpnStockStatus runs its general
            // lock check.
            if (3 == tLpnStockRow.getInt("lpn_lock_type")) {
                if (extLpn.equals(tLpn)) {
                    message = checkHelper.getColumnStatNotOptMsg(tLpnStockRow, "lpn", "lpn_lock_type");
                } else {
                    message = messageHelper.getAsFormat("wms.msg.0274", extLpn, tLpn,
                            columnMapHelper.getColumnValueName("lpn_lock_type", 3));
                }
                throw new BusinessException(message);
            }

            // isTopLpn chooses between the short messages for the outermost code and the longer
            // ones that name both codes.
            boolean isTopLpn = extLpn.equals(tLpn);
            // Remaining status checks on the outermost stock.
            checkLpnStockStatus(extLpn, isTopLpn, tLpnStockRow);
        } else {
            // The code is not a parent in the serial tree: existing stock raises the wms.msg.0611
            // message, no stock raises an undefined-value message.
            DataRow bsLpnStockRow = new DataRowImpl();
            bsLpnStockRow.setString("lpn", params.getString("ext_lpn"));
            bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsLpnStockRow, 140737488355328L);
            if (bsLpnStockRow != null) {
                message = messageHelper.getAsFormat("wms.msg.0611", extLpn);
            } else {
                // 查询不到包箱码
                final String[] keyColumnCodes = {"lpn"};
                // lpn is put into params only to format the message and removed right after, so
                // params keeps its keys.
                params.setString("lpn", extLpn);
                message = checkHelper.getColumnUndefinedMsg(params, keyColumnCodes);
                params.remove("lpn");
            }

            throw new BusinessException(message);
        }
    }

    /**
     * 校验最外层包箱库存状态
     *
     * @param lpn        扫描的包箱
     * @param isTopLpn   扫描的是否为最外层包箱
     * @param drLpnStock 库存行
     */
    private void checkLpnStockStatus(String lpn, boolean isTopLpn, DataRow drLpnStock) {
        // The organisation for the stocktake and RC lookups is taken from the stock row, not from
        // params.
        String orgCode = drLpnStock.getString("org_code");
        String message = "";
        // When the scanned code is an inner one, topLpn is the outermost stock's lpn and appears
        // in every message so the user sees which outer box blocks it.
        String topLpn = "";
        if (!isTopLpn) {
            topLpn = drLpnStock.getString("lpn");
        }

        // 校验lpn_lock_type
        if (drLpnStock.getInt("lpn_lock_type") != 0) {
            // Any non-zero lock type on the outermost stock blocks unpacking.
            if (!isTopLpn) {
                message = messageHelper.getAsFormat("wms.msg.0274", lpn, topLpn,
                        columnMapHelper.getColumnValueName("lpn_lock_type", drLpnStock.getInt("lpn_lock_type")));
            } else {
                message = checkHelper.getColumnStatNotOptMsg(drLpnStock, "lpn", "lpn_lock_type");
            }
            throw new BusinessException(message);
        }

        // 校验lpn是否被盘点锁定
        DataRow tsLockInParams = new DataRowImpl();
        tsLockInParams.setString("aorg_code", orgCode);
        tsLockInParams.setString("alpn_id", drLpnStock.getString("lpn_id"));
        DataRow tsLockResult = wmsTsHdCustomService.getLpnLockInfo(tsLockInParams);
        if ("y".equals(tsLockResult.getString("is_lock"))) {
            if (!isTopLpn) {
                message = messageHelper.getAsFormat("wms.msg.0275", lpn, topLpn,
                        formatHelper.formatDateTime(tsLockResult.getDate("ts_lock_date")),
                        tsLockResult.getString("ts_code"));
            } else {
                message = messageHelper.getAsFormat("wms.msg.0285", lpn,
                        formatHelper.formatDateTime(tsLockResult.getDate("ts_lock_date")),
                        tsLockResult.getString("ts_code"));
            }
            throw new BusinessException(message);
        }

        // 校验loc_stat
        if (drLpnStock.getInt("loc_stat") != 1) {
            // The outermost stock must be in the warehouse, loc_stat 1.
            if (!isTopLpn) {
                message = messageHelper.getAsFormat("wms.msg.0276", lpn, topLpn,
                        columnMapHelper.getColumnValueName("loc_stat", drLpnStock.getInt("loc_stat")));
            } else {
                message = messageHelper.getAsFormat("wms.msg.0289", lpn);
            }
            throw new BusinessException(message);
        }

        // 校验qlty_stat
        if (drLpnStock.getInt("qlty_stat") == 1) {
            // qlty_stat 1 on the outermost stock blocks unpacking.
            if (!isTopLpn) {
                message = messageHelper.getAsFormat("wms.msg.0277", lpn, topLpn,
                        columnMapHelper.getColumnValueName("qlty_stat", drLpnStock.getInt("qlty_stat")));
            } else {
                message = checkHelper.getColumnStatNotOptMsg(drLpnStock, "lpn", "qlty_stat");
            }
            throw new BusinessException(message);
        }

        // 校验是否RC控制
        if ("y".equals(drLpnStock.getString("is_rc"))) {
            // RC control on the outermost stock is reported with its RC code.
            DataRow rcParams = new DataRowImpl();
            rcParams.setString("aorg_code", orgCode);
            rcParams.setString("amtrl_code", drLpnStock.getString("mtrl_code"));
            rcParams.setString("alpn_id", drLpnStock.getString("lpn_id"));
            String rcCode = bsRcService.bsGetLpnGlobalRcCode(rcParams).getString("rc_code");
            if (!isTopLpn) {
                message = messageHelper.getAsFormat("wms.msg.0278", lpn, topLpn, rcCode);
            } else {
                message = messageHelper.getAsFormat("wms.msg.0287", messageHelper.getColumn("lpn"), lpn, rcCode);
            }
            throw new BusinessException(message);
        }

        // 校验msd_stat
        if (drLpnStock.getInt("msd_stat") == 2) {
            // msd_stat 2 on the outermost stock blocks unpacking.
            if (!isTopLpn) {
                message = messageHelper.getAsFormat("wms.msg.0279", lpn, topLpn);
            } else {
                message = checkHelper.getColumnStatNotOptMsg(drLpnStock, "lpn", "msd_stat");
            }
            throw new BusinessException(message);
        }

        // 校验库存数量是否大于0
        if (drLpnStock.getNumeric("lpn_qty").compareTo(BigDecimal.ZERO) <= 0) {
            // The last check requires a positive outermost quantity; compareTo is used so 0 and
            // 0.00 both fail.
            if (!isTopLpn) {
                message = messageHelper.getAsFormat("wms.msg.0612", lpn, topLpn);
            } else {
                message = messageHelper.getAsFormat("wms.msg.0288", lpn);
            }
            throw new BusinessException(message);
        }

    }

    /**
     * Finds the scanned box in the box tree, then tries four sources in turn for rows under it:
     * stock, open returns and unconfirmed transfers when the registry says lpn_loc_stat 1,
     * otherwise shipments; the first non-empty source sets tag (1, 3, 4 or 2) and is_pack_mtrl in
     * params and returns.
     */
    private void checkExtLpnIsPack(DataRow params, DataRow extLpnRegDataRow) {
        String message = "";
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        params.getInt("unpack_type");
        // 校验包箱码是否存在
        DataRow extLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
        // A registered box without a box tree row has nothing to unpack.
        if (extLpnTreeRow == null) {
            message = messageHelper.getAsFormat("wms.msg.0615", extLpn);
            throw new BusinessException(message);
        }

        DataTable innerLpnDataTable = new DataTable();
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        // 查询180天内数据
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        // 截止到明天
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        // Only the scanned box's own subtree is searched, e.g. path ".A.B." gives the pattern
        // ".A.B.%"; the shipment query also gets a window from 180 days back to one day ahead of
        // server time.
        String nodePathLike = extLpnTreeRow.getString("node_path") + "%";
        queryParams.setString("node_path_like", nodePathLike);
        int tag = 0;

        // 包箱位置状态为1
        if (extLpnRegDataRow.getInt("lpn_loc_stat") == 1) {
            // 查询明细lpn库存信息
            innerLpnDataTable = masterDaoHelper.select(getExtLpnInLpnStockSql(), queryParams);
            // Stock rows found: the first row's store is permission-checked and tag 1 is set.
            if (innerLpnDataTable.isNotEmpty()) {
                // 校验仓库权限
                String storeCode = innerLpnDataTable.get(0).getString("store_code");
                wmsStockPackService.checkStorePower(orgCode, storeCode);
                tag = 1;
                params.setInt("tag", tag);
                setExistPackMtrlKey(params, innerLpnDataTable);
                return;
            }

            // 校验退货单上架未完成
            innerLpnDataTable = masterDaoHelper.select(getExtLpnInWmsRoLpnSql(), queryParams);
            // No stock under the box: open return lines give tag 3.
            if (innerLpnDataTable.isNotEmpty()) {
                tag = 3;
                params.setInt("tag", tag);
                setExistPackMtrlKey(params, innerLpnDataTable);
                return;
            }

            // 校验调拨入仓未完成
            innerLpnDataTable = masterDaoHelper.select(getExtLpnInWmsCfmLpnSql(), queryParams);
            // No return lines: unconfirmed transfer lines give tag 4.
            if (innerLpnDataTable.isNotEmpty()) {
                tag = 4;
                params.setInt("tag", tag);
                setExistPackMtrlKey(params, innerLpnDataTable);
                return;
            }
        } else {
            // 查询mn里面已出库且lpn_out_stat = 1的包箱码
            innerLpnDataTable = masterDaoHelper.select(getExtLpnInLpnMnSqlByLpnOutStat(), queryParams);
            // A box not located in the warehouse is searched among shipment records instead.
            if (innerLpnDataTable.isNotEmpty()) {
                // 删除lpn_mp_stat为2的明细包箱码
                for (Iterator<DataRowImpl> it = innerLpnDataTable.iterator(); it.hasNext(); ) {
                    DataRow drInnerLpn = it.next();
                    int lpnMpStat = drInnerLpn.getInt("lpn_mp_stat");
                    if (2 == lpnMpStat) {
                        it.remove();
                    }
                }
                // When every shipped row had lpn_mp_stat 2, the box is rejected with wms.msg.2115
                // instead of the generic not-found message.
                if (innerLpnDataTable.isEmpty()) {
                    message = messageHelper.getAsFormat("wms.msg.2115", extLpn);
                    throw new BusinessException(message);
                }

                // Remaining shipped rows give tag 2.
                tag = 2;
                params.setInt("tag", tag);
                setExistPackMtrlKey(params, innerLpnDataTable);
                return;
            }
        }

        // Reached when all sources for the box's location were empty.
        if (innerLpnDataTable.isEmpty()) {
            message = messageHelper.getAsFormat("wms.msg.0615", extLpn);
            throw new BusinessException(message);
        }
    }

    /**
     * A row whose lpn equals its ext_lpn is a packaging-material row; one such row is enough to
     * set is_pack_mtrl to y, and the key is never written as n.
     */
    private void setExistPackMtrlKey(DataRow params, DataTable dataTable) {
        boolean isPackMtrl = dataTable.stream()
                .anyMatch(dataRow -> dataRow.getString("lpn").equals(dataRow.getString("ext_lpn")));
        if (isPackMtrl) {
            params.setString("is_pack_mtrl", "y");
        }
    }

    /**
     * 保存解散
     *
     * @param params, 参数
     */
    @MasterTransactional
    public void saveUnpack(DataRow params) {
        // Entry point for saving: the route depends on unpack_type, on ext_lpn_type from
        // checkExtLpn and on the show_tree_table flag.
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "ext_lpn_type", "unpack_type"}, 3L);
        int unpackType = params.getInt("unpack_type");
        // show_tree_table counts only when present and exactly "y".
        boolean isShowTreeTable = params.exists("show_tree_table") && "y".equals(params.getString("show_tree_table"));
        // Removal mode, or any mode shown as a tree, saves through the tree of the scanned code.
        if (unpackType == PACK_REMOVE || isShowTreeTable) {
            int extLpnType = params.getInt("ext_lpn_type");
            // A registered box (type 2) is saved through the box tree.
            if (extLpnType == 2) {
                saveUnpackForExtLpnIsPack(params);
            }
            // A serial or unregistered code (type 1) is saved through the serial tree.
            if (extLpnType == 1) {
                saveUnpackForExtLpnIsSeq(params);
            }
        }
        // The pack-change save runs only when show_tree_table is missing or empty, so a "y" flag
        // sends pack-change mode through the tree path above instead.
        if (unpackType == PACK_CHANGE && params.notExistsOrIsEmpty("show_tree_table")) {
            saveUnpackForPackChange(params);
        }

    }

    /**
     * 保存扫描是明细包箱/序列码的解散
     *
     * @param params 入参
     */
    private void saveUnpackForExtLpnIsSeq(DataRow params) {
        // bs_sn_tree_table carries the rows the client checked; the method rebuilds the full tree
        // itself and compares the two.
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "bs_sn_tree_table"}, 3L);
        String message = "";
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");

        // The rebuilt tree, with fresh quantities and end-node flags, is the reference for all
        // later steps.
        DataRow treeResult = showBsSnTreeTable(params);
        DataTable srcTreeTable = treeResult.getObject(BS_SN_TREE_DATA_TABLE, DataTable.class);
        // 按末级明细-中间包-外包箱循序排列
        List<DataRowImpl> srcTreeDataList = srcTreeTable.stream()
                .sorted(Comparator.comparing(dataRow -> ((DataRow) dataRow).getInt("level")).reversed())
                .collect(Collectors.toList());
        // Rows are replaced in place in sorted order, deepest level first (levels 2, 2, 1, 0), so
        // children are handled before their parents.
        srcTreeTable.clearRows();
        srcTreeTable.addRows(srcTreeDataList);

        // The checked rows get the same deepest-first order, which the save loop below relies on.
        DataTable checkedDataTable = params.getObject(BS_SN_TREE_DATA_TABLE, DataTable.class);
        // 按末级明细-中间包-外包箱循序排列
        List<DataRowImpl> checkedOrderList = checkedDataTable.stream()
                .sorted(Comparator.comparing(dataRow -> ((DataRow) dataRow).getInt("level")).reversed())
                .collect(Collectors.toList());
        checkedDataTable.clearRows();
        checkedDataTable.addRows(checkedOrderList);

        // 累计末级明细的拆散数量
        BigDecimal lpnRtotalQty = BigDecimal.ZERO;
        // First pass only validates and sums; no database write happens until every checked row
        // has passed.
        for (DataRowImpl drChecked : checkedOrderList) {
            String lpn = drChecked.getString("lpn");
            // 明细包箱层级
            int oldNodeLevel = drChecked.getInt("node_level");
            // 父节点为空时不允许解散
            if (drChecked.existsAndIsEmpty("parent_tree_node")) {
                // A row without a parent node (the outermost box) cannot be split out.
                message = messageHelper.getAsFormat("wms.msg.1026", lpn);
                throw new BusinessException(message);
            }

            // The row's node_level is compared with the database; a missing row or a different
            // level means the tree changed since it was shown.
            DataRow drSnTree = bsLpnCommonService.getBsSnTreeDataRow(lpn, orgCode);
            // 校验拆散的明细包箱层级是否和后台一致,不存在/层级改变,提示明细包箱层级已变化
            if (drSnTree == null || drSnTree.getInt("node_level") != oldNodeLevel) {
                message = messageHelper.getAsFormat("wms.msg.2128", lpn);
                throw new BusinessException(message);
            }

            // 明细拆散数量
            BigDecimal lpnRqty = drChecked.getNumeric("lpn_r_qty");
            // 可编辑的行校验拆散数量
            Map<String, Object> extend = drChecked.getObject("extend", Map.class);
            // A row without is_edit in its extend map counts as not editable.
            String isEdit = (String) extend.getOrDefault("is_edit", "n");
            if ("y".equals(isEdit)) {
                // Only editable rows, the end nodes, get their typed quantity validated.
                checkHelper.checkNumberDataRow(drChecked, "lpn_r_qty", messageHelper.get("wms.msg.1080"), 512L);
            }

            // Only end nodes are summed because an intermediate row's lpn_r_qty is the sum of its
            // end nodes; adding both would count the same units twice.
            if (isEndNode(drChecked)) {
                // 累计作为最外层包箱码拆散数量使用
                lpnRtotalQty = NumberUtils.add(lpnRtotalQty, lpnRqty);
            }

        }

        // 校验拆散总数量
        DataRow checkParams = new DataRowImpl().setNumeric("unpack_qty", lpnRtotalQty);
        // The sum of the selected end-node quantities is validated as one number.
        checkHelper.checkNumberDataRow(checkParams, "unpack_qty", messageHelper.get("wms.msg.1080"), 512L);

        // 拆散数量不能大于包箱数量
        BigDecimal lpnTotalQty = treeResult.getNumeric("lpn_total_qty");
        // The sum may not exceed the outermost quantity: with 12 in the box, 5 + 4 = 9 passes and
        // 8 + 6 = 14 fails.
        if (NumberUtils.greater(lpnRtotalQty, lpnTotalQty)) {
            message = messageHelper.getAsFormat("wms.msg.1083", messageHelper.get("wms.msg.1082"), lpnRtotalQty,
                    lpnTotalQty);
            throw new BusinessException(message);
        }

        // 所有未选择的节点
        List<DataRowImpl> notCheckedList = srcTreeTable.stream().filter(dataRow -> !checkedDataTable.stream()
                .map(checkedLpn -> checkedLpn.getString("global_id")).collect(Collectors.toList())
                .contains(dataRow.getString("global_id"))).collect(Collectors.toList());

        // 获取最外层包箱码信息
        DataRow drTopLpnStock = wmsStockPackService.getTopLpnStockByCurLpn(extLpn, orgCode);
        // 以已选择的最外层上级包箱码为key,累计其下末级明细的拆散数量
        DataRow topCheckedLpnMap = new CaseSensitiveDataRowImpl();
        // Second pass, still deepest first: every end node's quantity is either turned into its
        // own stock row or added to its outermost checked ancestor, and then each checked node is
        // re-hung in the tree.
        for (DataRowImpl checkedRow : checkedOrderList) {
            // 明细拆散数量
            BigDecimal lpnRqty = checkedRow.getNumeric("lpn_r_qty");
            boolean isEndNode = isEndNode(checkedRow);
            if (isEndNode) {
                // 存放所有父级节点
                List<DataRowImpl> allParentDataList = new ArrayList<>();
                // 获取当前包箱码所有上级节点
                getCurLpnAllExtLpn(srcTreeTable.getRows(), checkedRow, allParentDataList);
                // Ancestors of the end node that were also checked by the client.
                List<DataRowImpl> allCheckedParentList = allParentDataList.stream().filter(dataRow -> checkedDataTable
                        .stream().map(checkedLpn -> checkedLpn.getString("global_id")).collect(Collectors.toList())
                        .contains(dataRow.getString("global_id"))).collect(Collectors.toList());

                // With no checked ancestor the end node itself becomes a new stock row with its
                // own quantity.
                if (allCheckedParentList.size() == 0) {
                    // 上级均未选择时,直接为当前明细生成库存
                    saveLpnRdataForExtLpnIsSeq(params, drTopLpnStock, checkedRow);
                } else {
                    // 已选择的上级按层级排序,取层级最小的,即最外层的包箱码
                    DataRow topCheckedParent = allCheckedParentList.stream()
                            .sorted(Comparator.comparing(dataRow -> dataRow.getLong("node_level")))
                            .collect(Collectors.toList()).get(0);

                    // Otherwise its quantity is added under the outermost checked ancestor.
                    // Example: end nodes C (3) and D (3) under checked box B give B = 6, and later
                    // one stock row for B holding 6.
                    String topLpn = topCheckedParent.getString("lpn");
                    // The first end node for an ancestor starts the sum; later ones add to it.
                    if (topCheckedLpnMap.notExistsOrIsEmpty(topLpn)) {
                        topCheckedLpnMap.setNumeric(topLpn, lpnRqty);
                    } else {
                        BigDecimal sumLpnRqty = topCheckedLpnMap.getNumeric(topLpn);
                        sumLpnRqty = NumberUtils.add(sumLpnRqty, lpnRqty);
                        topCheckedLpnMap.setNumeric(topLpn, sumLpnRqty);
                    }
                }
            }

            // 调整当前节点及其未选择子节点的TREE
            saveByCurCheckedForExtLpnIsSeq(params, srcTreeTable, checkedRow, checkedDataTable, notCheckedList);
        }

        // 按已选择的最外层上级包箱码生成库存
        DataRow finalDrTopLpnStock = drTopLpnStock;
        // One stock row is created per outermost checked ancestor, carrying the summed quantity.
        topCheckedLpnMap.forEach((topLpn, sumLpnRqty) -> {
            DataRow lpnRdataRow = DataRowImpl.create().setString("lpn", topLpn).setObject("lpn_r_qty", sumLpnRqty);
            saveLpnRdataForExtLpnIsSeq(params, finalDrTopLpnStock, lpnRdataRow);
        });

        // 更新最外层包箱lpn
        saveLpnOlpnRdataForExtLpnIsSeq(params, drTopLpnStock, lpnRtotalQty);
        // 如果保存后原包箱内已经没有库存,则清除TREE
        drTopLpnStock = checkHelper.checkData("bs_lpn_stock", drTopLpnStock, 1L);
        // The top stock was re-read just above, so lpn_qty now reflects the subtraction of the
        // unpacked total.
        String topLpn = drTopLpnStock.getString("lpn");
        // An emptied outermost box loses all its descendant tree rows, keeping only its own node.
        if (NumberUtils.lessEqual(drTopLpnStock.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
            DataRow drTopLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(topLpn, orgCode);
            DataTable childSnTreeTable = bsLpnCommonService.getChildSnTreeNodeForCurrentNode(drTopLpnSnTree);
            // 循环删除(除包箱自身码)该包箱下所有包箱码树
            childSnTreeTable.forEach(drChildSnTree -> {
                // 如果是包箱自身码,不删除
                if (!topLpn.equals(drChildSnTree.getString("lpn"))) {
                    DataRow deleteSnTree = DataRowImpl.create().setObject("old_sn_tree_node",
                            drChildSnTree.getObject("sn_tree_node"));
                    // Each descendant is deleted using its old_sn_tree_node alone.
                    masterDaoHelper.deleteTable("bs_sn_tree", deleteSnTree);
                }
            });
        }
        // unpack_type in the caller's params is set to 1 after the save.
        params.setInt("unpack_type", 1);
    }

    /**
     * 判断是否是末级明细
     * @param params
     * @return
     */
    private boolean isEndNode(DataRow params) {
        // Only an explicit "y" marks a non-end node; a missing, empty or "n" value counts as an
        // end node.
        boolean isNotEndNode = params.existsAndNotEmpty("is_not_end_node")
                && "y".equals(params.getString("is_not_end_node"));
        return !isNotEndNode;
    }

    /**
     * 根据选择的数据对当前lpn的父子数据进行处理,IS_SEQ
     *
     * @param params
     * @param checkedRow
     */
    private void saveByCurCheckedForExtLpnIsSeq(DataRow params, DataTable srcTreeTable, DataRow checkedRow,
                                                DataTable checkedDataTable, List<DataRowImpl> notCheckedList) {
        // Moves the checked node within the serial tree: under its nearest checked ancestor if
        // there is one, otherwise to a root; then its unchecked children are handled.
        String orgCode = params.getString("org_code");
        String curLpn = checkedRow.getString("lpn");

        // 存放所有父级节点
        List<DataRowImpl> allParentDataList = new ArrayList<>();
        // getCurLpnAllExtLpn lists ancestors nearest first, so the loop below meets the closest
        // checked one first.
        getCurLpnAllExtLpn(srcTreeTable.getRows(), checkedRow, allParentDataList);

        // 如果上级有选择的,当前节点挂到最近一个已选择的上级下
        boolean isExistParentChecked = false;
        // Unchecked ancestors are skipped; the first checked one becomes the new parent.
        for (DataRowImpl drParentData : allParentDataList) {
            isExistParentChecked = checkedDataTable.stream()
                    .anyMatch(drChecked -> drChecked.getString("global_id").equals(drParentData.getString("global_id")));
            if (!isExistParentChecked) {
                continue;
            }

            // The new parent's and the node's current tree rows are read from the database, not
            // taken from the client rows.
            String changeParentLpn = drParentData.getString("lpn");
            DataRow changeParentSnTreeData = bsLpnCommonService.getBsSnTreeDataRow(changeParentLpn, orgCode);
            if (changeParentSnTreeData != null) {
                DataRow curSnTreeData = bsLpnCommonService.getBsSnTreeDataRow(curLpn, orgCode);
                if (curSnTreeData != null) {
                    String curTreeNode = curSnTreeData.getString("sn_tree_node");
                    DataRow updateSnTreeData = new DataRowImpl();
                    updateSnTreeData.setObject("old_sn_tree_node", curSnTreeData.getObject("sn_tree_node"));
                    updateSnTreeData.setObject("old_node_path", curSnTreeData.getObject("node_path"));
                    updateSnTreeData.setObject("old_node_level", curSnTreeData.getObject("node_level"));
                    updateSnTreeData.setObject("old_ext_lpn", curSnTreeData.getObject("ext_lpn"));
                    // New path is the parent's path plus the node and a dot. Example: parent ".A."
                    // and node "C" give ".A.C.", at parent level 0 + 1 = 1.
                    updateSnTreeData.setObject("node_path",
                            changeParentSnTreeData.getString("node_path") + curTreeNode + ".");
                    updateSnTreeData.setObject("node_level", changeParentSnTreeData.getInt("node_level") + 1);
                    updateSnTreeData.setObject("ext_lpn", changeParentLpn);
                    masterDaoHelper.updateTable("bs_sn_tree", updateSnTreeData);

                }
            }
            // The loop stops after the first checked ancestor even when one of the tree rows was
            // missing.
            break;
        }

        // 如果上级都没有被选择,当前节点变为根节点,node_level为0,ext_lpn清空,子节点路径随之变化
        if (!isExistParentChecked) {
            // With no checked ancestor the node is split off as its own root.
            DataRow curSnTreeData = bsLpnCommonService.getBsSnTreeDataRow(curLpn, orgCode);
            if (curSnTreeData != null) {
                String curTreeNode = curSnTreeData.getString("sn_tree_node");
                String curNodePath = curSnTreeData.getString("node_path");
                // The old level is kept to shift every descendant up by the same amount.
                int subLevel = curSnTreeData.getInt("node_level");
                DataRow updateSnTreeData = new DataRowImpl();
                updateSnTreeData.setObject("old_sn_tree_node", curSnTreeData.getObject("sn_tree_node"));
                updateSnTreeData.setObject("old_node_path", curSnTreeData.getObject("node_path"));
                updateSnTreeData.setObject("old_node_level", curSnTreeData.getObject("node_level"));
                updateSnTreeData.setObject("old_ext_lpn", curSnTreeData.getObject("ext_lpn"));
                updateSnTreeData.setObject("node_path", "." + curTreeNode + ".");
                updateSnTreeData.setObject("node_level", 0);
                updateSnTreeData.setObject("ext_lpn", null);
                masterDaoHelper.updateTable("bs_sn_tree", updateSnTreeData);

                DataRow queryParams = new DataRowImpl();
                // The descendant query uses the path read before the update, so it still finds the
                // subtree under its old location.
                queryParams.setString("node_path", curSnTreeData.getString("node_path") + "%");
                String querySnTree = getSelectSnTreeSql() + "where node_path like :node_path";
                DataTable childTreeTable = masterDaoHelper.select(querySnTree, queryParams);
                childTreeTable.forEach(drChildLpnTree -> {
                    String childLpn = drChildLpnTree.getString("lpn");
                    int childNodeLevel = drChildLpnTree.getInt("node_level");
                    DataRow updateChildSnTree = new DataRowImpl();
                    updateChildSnTree.setObject("old_sn_tree_node", drChildLpnTree.getObject("sn_tree_node"));
                    updateChildSnTree.setObject("old_node_path", drChildLpnTree.getObject("node_path"));
                    updateChildSnTree.setObject("old_node_level", drChildLpnTree.getObject("node_level"));
                    updateChildSnTree.setObject("old_ext_lpn", drChildLpnTree.getObject("ext_lpn"));

                    // For the node itself only old_ entries are set here, because its new values
                    // were written just above.
                    if (!curLpn.equals(childLpn)) {
                        String childNodePath = drChildLpnTree.getString("node_path");
                        // Example: node path ".A.B." becomes ".B."; descendant ".A.B.C." becomes
                        // ".B.C." and its level 2 becomes 2 - 1 = 1.
                        String newChildNodePath = childNodePath.replace(curNodePath,
                                updateSnTreeData.getString("node_path"));
                        updateChildSnTree.setObject("node_path", newChildNodePath);
                        updateChildSnTree.setObject("node_level", childNodeLevel - subLevel);
                    }
                    masterDaoHelper.updateTable("bs_sn_tree", updateChildSnTree);
                });
            }
        }

        // 处理当前节点下未被选择的子节点
        saveByCurCkIsSeqWithNotCkChildDataForExtLpnIsSeq(params, srcTreeTable, checkedRow, checkedDataTable,
                notCheckedList);
    }

    /**
     * 根据选择的数据对当前lpn的未被选择的子数据进行处理,IS_SEQ
     *
     * @param params
     * @param checkedRow
     */
    private void saveByCurCkIsSeqWithNotCkChildDataForExtLpnIsSeq(DataRow params, DataTable srcTreeTable,
                                                                  DataRow checkedRow, DataTable checkedDataTable, List<DataRowImpl> notCheckedList) {
        // Unchecked direct children of the checked node stay behind: they go under the nearest
        // unchecked ancestor, or become roots when every ancestor was checked.
        String orgCode = params.getString("org_code");
        String curLpn = checkedRow.getString("lpn");

        // 获取当前节点的所有子节点
        List<DataRowImpl> curNodeAllChildDataList = srcTreeTable.stream()
                .filter(dataRow -> curLpn.equals(dataRow.getString("ext_lpn"))).collect(Collectors.toList());
        // Direct children are those whose ext_lpn is the current lpn; deeper descendants move
        // together with their parent.
        List<DataRowImpl> curNodeNotCheckedChildDataList = new ArrayList<>();
        // 当前节点的子节点中未被选择的数据
        curNodeAllChildDataList.forEach(childDataRow -> {
            // Children the client also checked are left out, since the main loop handles them.
            boolean isChildChecked = checkedDataTable.stream().anyMatch(
                    drChecked -> childDataRow.getString("global_id").equals(drChecked.getString("global_id")));
            if (!isChildChecked) {
                curNodeNotCheckedChildDataList.add(childDataRow);
            }
        });

        // 存放所有父级节点
        List<DataRowImpl> curCheckedAllParentList = new ArrayList<>();
        // Ancestors of the checked node, nearest first.
        getCurLpnAllExtLpn(srcTreeTable.getRows(), checkedRow, curCheckedAllParentList);

        // 如果上级存在未选择的,将本节点未被选择的子节点移至最近一个未选择的上级下,否则子节点变为根节点
        boolean isExistNotCheckedParent = false;
        // The first unchecked ancestor, counted from the nearest, receives the unchecked children.
        for (DataRowImpl drParentData : curCheckedAllParentList) {
            isExistNotCheckedParent = notCheckedList.stream().anyMatch(
                    drNotChecked -> drNotChecked.getString("global_id").equals(drParentData.getString("global_id")));
            if (!isExistNotCheckedParent) {
                continue;
            }

            // 对当前节点的子包箱进行处理
            String changeParentLpn = drParentData.getString("lpn");
            // The receiving ancestor's tree row supplies the new path prefix and level.
            DataRow changeParentLpnTree = bsLpnCommonService.getBsSnTreeDataRow(changeParentLpn, orgCode);
            if (changeParentLpnTree != null) {
                curNodeNotCheckedChildDataList.forEach(drNotChecked -> {
                    String notCheckedChildLpn = drNotChecked.getString("lpn");
                    DataRow curNotCheckedChildTreeData = bsLpnCommonService.getBsSnTreeDataRow(notCheckedChildLpn,
                            orgCode);
                    if (curNotCheckedChildTreeData != null) {
                        String curChildTreeNode = curNotCheckedChildTreeData.getString("sn_tree_node");
                        String curChildNodePath = curNotCheckedChildTreeData.getString("node_path");
                        int curChildNodeLevel = curNotCheckedChildTreeData.getInt("node_level");
                        // Example: child at level 3 moving under an ancestor at level 0 gets level
                        // 1, so subLevel is 2 and a grandchild at level 4 moves to level 2.
                        int newNodeLevel = changeParentLpnTree.getInt("node_level") + 1;
                        int subLevel = curChildNodeLevel - newNodeLevel;
                        DataRow queryParams = new DataRowImpl();
                        // The query pattern is the child's own path plus %, which matches the
                        // child and its whole subtree.
                        queryParams.setString("node_path", curNotCheckedChildTreeData.getString("node_path") + "%");
                        String querySnTree = getSelectSnTreeSql() + "where node_path like :node_path";
                        DataTable childTreeTable = masterDaoHelper.select(querySnTree, queryParams);
                        childTreeTable.forEach(drLpnTree -> {
                            String childLpn = drLpnTree.getString("lpn");
                            int childNodeLevel = drLpnTree.getInt("node_level");
                            DataRow updateLpnTreeData = new DataRowImpl();
                            updateLpnTreeData.setObject("old_sn_tree_node", drLpnTree.getObject("sn_tree_node"));
                            updateLpnTreeData.setObject("old_node_path", drLpnTree.getObject("node_path"));
                            updateLpnTreeData.setObject("old_node_level", drLpnTree.getObject("node_level"));
                            updateLpnTreeData.setObject("old_ext_lpn", drLpnTree.getObject("ext_lpn"));

                            // The moved child gets the receiving ancestor as parent, a new path
                            // and the new level.
                            if (notCheckedChildLpn.equals(childLpn)) {
                                updateLpnTreeData.setObject("node_path",
                                        changeParentLpnTree.getString("node_path") + curChildTreeNode + ".");
                                updateLpnTreeData.setObject("node_level", newNodeLevel);
                                updateLpnTreeData.setObject("ext_lpn", changeParentLpn);
                            } else {
                                String curNodePath = drLpnTree.getString("node_path");
                                // Descendants of the child have the child's old path prefix
                                // replaced by its new path and their level lowered by subLevel.
                                String newNodePath = curNodePath.replace(curChildNodePath,
                                        changeParentLpnTree.getString("node_path") + curChildTreeNode + ".");
                                updateLpnTreeData.setObject("node_path", newNodePath);
                                updateLpnTreeData.setObject("node_level", childNodeLevel - subLevel);
                            }
                            masterDaoHelper.updateTable("bs_sn_tree", updateLpnTreeData);
                        });

                    }
                });
            }
            // Only the nearest unchecked ancestor is used, even if its tree row was missing.
            break;
        }

        // 如果上级都已选择,未被选择的子节点变为根节点,node_level为0,ext_lpn清空
        if (!isExistNotCheckedParent) {
            // With every ancestor checked, each unchecked child becomes a root with its own
            // subtree.
            curNodeNotCheckedChildDataList.forEach(drNotChecked -> {
                String notCheckedChildLpn = drNotChecked.getString("lpn");
                DataRow curNotCkChildTreeData = bsLpnCommonService.getBsSnTreeDataRow(notCheckedChildLpn, orgCode);
                if (curNotCkChildTreeData != null) {
                    String curChildTreeNode = curNotCkChildTreeData.getString("sn_tree_node");
                    String curChildNodePath = curNotCkChildTreeData.getString("node_path");
                    int subLevel = curNotCkChildTreeData.getInt("node_level");
                    DataRow queryParams = new DataRowImpl();
                    queryParams.setString("node_path", curNotCkChildTreeData.getString("node_path") + "%");
                    String querySnTree = getSelectSnTreeSql() + "where node_path like :node_path";
                    DataTable childTreeTable = masterDaoHelper.select(querySnTree, queryParams);
                    childTreeTable.forEach(drLpnTree -> {
                        String childLpn = drLpnTree.getString("lpn");
                        int childNodeLevel = drLpnTree.getInt("node_level");
                        DataRow updateLpnTreeData = new DataRowImpl();
                        updateLpnTreeData.setObject("old_sn_tree_node", drLpnTree.getObject("sn_tree_node"));
                        updateLpnTreeData.setObject("old_node_path", drLpnTree.getObject("node_path"));
                        updateLpnTreeData.setObject("old_node_level", drLpnTree.getObject("node_level"));
                        updateLpnTreeData.setObject("old_ext_lpn", drLpnTree.getObject("ext_lpn"));

                        if (notCheckedChildLpn.equals(childLpn)) {
                            // A root path is the node id wrapped in dots, e.g. ".C.".
                            updateLpnTreeData.setObject("node_path", "." + drLpnTree.getObject("sn_tree_node") + ".");
                            updateLpnTreeData.setObject("node_level", 0);
                            updateLpnTreeData.setObject("ext_lpn", null);
                        } else {
                            String curNodePath = drLpnTree.getString("node_path");
                            // Descendants swap the child's old path prefix for ".C." and are
                            // lowered by the child's old level.
                            String newNodePath = curNodePath.replace(curChildNodePath, "." + curChildTreeNode + ".");
                            updateLpnTreeData.setObject("node_path", newNodePath);
                            updateLpnTreeData.setObject("node_level", childNodeLevel - subLevel);
                        }
                        masterDaoHelper.updateTable("bs_sn_tree", updateLpnTreeData);
                    });
                }
            });
        }
    }

    /**
     * 保存 扫描包箱/序列码 解散-变更包材
     *
     * @param params 参数
     */
    private void saveUnpackForPackChange(DataRow params) {
        // Pack-change save: requires the new box and tag from the earlier checks.
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "new_pack_lpn", "tag"}, 3L);
        // The new box is placed under ext_lpn in a new row holding org_code, tag and
        // inner_lpn_data_table, so saveInnerLpnForExtLpnIsPack hangs the inner rows under it;
        // updateNewPackLpnLocStatByTag then gets the original params.
        String newPackLpn = params.getString("new_pack_lpn");
        // 以新包箱作为打包包箱
        DataRow saveParams = DataRowImpl.create()
                .addAll(params, "org_code", "tag", "inner_lpn_data_table")
                .setString("ext_lpn", newPackLpn);

        // 将明细挂到新包箱上
        wmsStockPackService.saveInnerLpnForExtLpnIsPack(saveParams);
        // 更新新包箱码状态
        wmsStockPackService.updateNewPackLpnLocStatByTag(params);
    }

    /**
     * 保存 扫描包箱码 的解散
     *
     * @param params 入参
     */
    private void saveUnpackForExtLpnIsPack(DataRow params) {
        // bs_lpn_tree_table carries the client's checked rows; tag (from checkExtLpn) picks the
        // source table the tree is rebuilt from.
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "tag", "bs_lpn_tree_table"}, 3L);

        // tag decides which table each moved row lives in: 1 or 2 stock, 3 return lines, 4
        // transfer lines.
        int tag = params.getInt("tag");
        String orgCode = params.getString("org_code");

        // The tree is rebuilt from the database so the client's rows can be checked against
        // current data.
        DataTable srcTreeTable = showBsLpnTreeTable(params).getObject(BS_LPN_TREE_DATA_TABLE, DataTable.class);
        // 按末级明细-中间包-外包箱循序排列
        List<DataRowImpl> srcTreeDataList = srcTreeTable.stream()
                .sorted(Comparator.comparing(dataRow -> ((DataRow) dataRow).getInt("level")).reversed())
                .collect(Collectors.toList());
        // Rebuilt rows are kept deepest level first.
        srcTreeTable.clearRows();
        srcTreeTable.addRows(srcTreeDataList);

        DataTable checkedDataTable = params.getObject(BS_LPN_TREE_DATA_TABLE, DataTable.class);
        // 按末级明细-中间包-外包箱循序排列
        List<DataRowImpl> checkedOrderList = checkedDataTable.stream()
                .sorted(Comparator.comparing(dataRow -> ((DataRow) dataRow).getInt("level")).reversed())
                .collect(Collectors.toList());
        // Checked rows get the same order; the save loop below runs in it.
        checkedDataTable.clearRows();
        checkedDataTable.addRows(checkedOrderList);

        // 存放已选择的包材行
        List<DataRowImpl> checkedPackMtrlList = new ArrayList<>();
        // Validation of every checked row runs before any write.
        checkedDataTable.forEach(drChecked -> {
            String lpn = drChecked.getString("lpn");
            // 父节点为空时不允许解散
            if (drChecked.existsAndIsEmpty("parent_tree_node")) {
                // A row without a parent node, the outermost box, cannot be chosen.
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1026", lpn));
            }

            // 存在mtrl_code字段，校验物料权限
            if (drChecked.existsAndNotEmpty("mtrl_code") && tag == 1) {
                // Material permission is checked only for rows with a material and only when tag
                // is 1.
                String mtrlCode = drChecked.getString("mtrl_code");
                wmsStockPackService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
            }

            // 校验层级及父级是否已变化
            String globalId = drChecked.getString("global_id");
            // Each checked row is matched to the rebuilt tree by global_id; no match means the row
            // no longer exists.
            Optional<DataRowImpl> checkedOption = srcTreeTable.stream()
                    .filter(dataRow -> dataRow.getString("global_id").equals(globalId)).findFirst();
            if (checkedOption.isPresent()) {
                DataRow drOption = checkedOption.get();
                int oldLevel = drChecked.getInt("level");
                String oldExtLpn = drChecked.getString("ext_lpn");
                // A changed level or parent box between display and save aborts with wms.msg.2128.
                if (oldLevel != drOption.getInt("level") || !oldExtLpn.equals(drOption.getString("ext_lpn"))) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.2128", lpn));
                } else {
                    // 是包材的放在list中
                    if (lpn.equals(drChecked.getString("ext_lpn"))) {
                        // Checked packaging-material rows (lpn equal to ext_lpn) are collected for
                        // the ancestor check below.
                        checkedPackMtrlList.add(drChecked);
                    }
                }
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2128", lpn));
            }

        });

        // A packaging-material row can be chosen only together with at least one of its ancestor
        // boxes.
        if (CollectionUtils.isNotEmpty(checkedPackMtrlList)) {
            checkedPackMtrlList.forEach(drCheckedPackMtrl -> {// 校验包材的上级包箱是否被选中
                List<DataRowImpl> curCheckedAllExtLpnList = new ArrayList<>();
                // 获取当前包材的所有上级节点
                getCurLpnAllExtLpn(srcTreeTable.getRows(), drCheckedPackMtrl, curCheckedAllExtLpnList);

                boolean isExtLpnChecked = false;
                for (DataRowImpl drCurCheckedExtLpn : curCheckedAllExtLpnList) {
                    isExtLpnChecked = checkedDataTable.stream().anyMatch(drChecked -> drCurCheckedExtLpn
                            .getString("global_id").equals(drChecked.getString("global_id")));
                    if (isExtLpnChecked) {
                        break;
                    }
                }

                // No checked ancestor for a packaging-material row raises wms.msg.2017 naming it.
                if (!isExtLpnChecked) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("wms.msg.2017", drCheckedPackMtrl.getString("lpn")));
                }

            });

        }
        // 所有未选择的包箱/序列码,存放用作处理层级使用
        List<DataRowImpl> notCheckedList = srcTreeTable.stream().filter(dataRow -> !checkedDataTable.stream()
                .map(checkedLpn -> checkedLpn.getString("global_id")).collect(Collectors.toList())
                .contains(dataRow.getString("global_id"))).collect(Collectors.toList());

        // 循序对数据进行处理
        for (DataRowImpl checkedRow : checkedOrderList) {
            // 明细包箱码
            String curLpn = checkedRow.getString("lpn");
            // 父级包箱码
            String curParentLpn = checkedRow.getString("ext_lpn");
            // lpn_type 1 is a serial/detail row and 2 a box; a type 2 row whose lpn equals its
            // ext_lpn is packaging material.
            int curLpnType = checkedRow.getInt("lpn_type");
            boolean isPackMtrl = curLpn.equals(curParentLpn);

            // 父级是否已选择
            boolean isParentChecked = checkedDataTable.stream().anyMatch(dataRow -> !dataRow.getString("ext_lpn")
                    .equals(dataRow.getString("lpn")) && dataRow.getString("lpn").equals(curParentLpn));

            // The direct parent counts as checked only through a checked non-packaging row with
            // that lpn.
            if (isParentChecked) {
                // 只有非包材的包箱需处理其未被选择的子节点
                if (1 == curLpnType || (2 == curLpnType && isPackMtrl) || 2 != curLpnType) {
                    continue;
                }
                // A box moving with its parent still has to leave its unchecked children behind.
                saveByCurCkTypeIsPackWithNotCkChildData(params, srcTreeTable, checkedRow, checkedDataTable,
                        notCheckedList);
            } else {
                // A row whose parent was not checked is re-hung under its nearest checked
                // ancestor, or made a root.
                saveByParentNotChecked(params, srcTreeTable, checkedRow, checkedDataTable, notCheckedList);

            }

        }

        // 首个已选择行为包箱时,包箱码关系为空则删除
        DataRow drCheckedLast = checkedOrderList.get(0);
        // The first row in deepest-first order is checked for type 2; if so, its box relation is
        // removed when it has become empty.
        if (2 == drCheckedLast.getInt("lpn_type")) {
            bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drCheckedLast.getString("lpn"));
        }

        // 未选择的包箱码关系为空时也删除
        notCheckedList.forEach(drNotChecked -> {
            // Unchecked boxes may have lost all contents to the move, so each gets the same
            // removal when empty.
            if (2 == drNotChecked.getInt("lpn_type")) {
                bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drNotChecked.getString("lpn"));
            }
        });

    }

    /**
     * 父级未选择时处理当前节点
     *
     * @param params
     * @param srcTreeTable
     * @param checkedRow
     * @param checkedDataTable
     * @param notCheckedList
     */
    private void saveByParentNotChecked(DataRow params, DataTable srcTreeTable, DataRow checkedRow,
                                        DataTable checkedDataTable, List<DataRowImpl> notCheckedList) {
        // Re-hangs one checked row whose direct parent was not checked, then handles its unchecked
        // children.
        int tag = params.getInt("tag");
        String orgCode = params.getString("org_code");
        String curLpn = checkedRow.getString("lpn");
        String curParentLpn = checkedRow.getString("ext_lpn");
        int curLpnType = checkedRow.getInt("lpn_type");
        boolean isPackMtrl = curLpn.equals(curParentLpn);

        // update_condition was filled by showBsLpnTreeTable with the keys of the row in its source
        // table (lpn_id, return line keys or scfm_id).
        Map<String, Object> ckUpdateCondition = checkedRow.getObject("update_condition", HashMap.class);
        List<DataRowImpl> allParentDataList = new ArrayList<>();
        // Ancestors nearest first, taken from the rebuilt tree.
        getCurLpnAllExtLpn(srcTreeTable.getRows(), checkedRow, allParentDataList);

        // 如果上级有选择的,当前节点挂到最近一个已选择的上级下
        boolean isExistParentChecked = false;
        // The first checked ancestor becomes the new parent.
        for (DataRowImpl drParentData : allParentDataList) {
            isExistParentChecked = checkedDataTable.stream()
                    .anyMatch(drChecked -> drChecked.getString("global_id").equals(drParentData.getString("global_id")));
            if (!isExistParentChecked) {
                continue;
            }

            String changeParentLpn = drParentData.getString("lpn");
            DataRow changeParentLpnTreeData = bsLpnCommonService.getBsLpnTreeDataRow(changeParentLpn, orgCode);
            // 当前节点是包箱(非包材)时,更新其TREE节点
            if (changeParentLpnTreeData != null && 2 == curLpnType && !isPackMtrl) {
                // A plain box moves in bs_lpn_tree: parent path plus its node, parent level plus
                // 1, e.g. under ".A." the box "C" gets ".A.C." at level 1.
                DataRow curLpnTreeData = bsLpnCommonService.getBsLpnTreeDataRow(curLpn, orgCode);
                if (curLpnTreeData != null) {
                    String curTreeNode = curLpnTreeData.getString("tree_node");
                    DataRow updateLpnTreeData = new DataRowImpl();
                    updateLpnTreeData.setObject("old_tree_node", curLpnTreeData.getObject("tree_node"));
                    updateLpnTreeData.setObject("old_node_path", curLpnTreeData.getObject("node_path"));
                    updateLpnTreeData.setObject("old_node_level", curLpnTreeData.getObject("node_level"));
                    updateLpnTreeData.setObject("old_ext_lpn", curLpnTreeData.getObject("ext_lpn"));
                    updateLpnTreeData.setObject("node_path",
                            changeParentLpnTreeData.getString("node_path") + curTreeNode + ".");
                    updateLpnTreeData.setObject("node_level", changeParentLpnTreeData.getInt("node_level") + 1);
                    updateLpnTreeData.setObject("ext_lpn", changeParentLpn);
                    masterDaoHelper.updateTable("bs_lpn_tree", updateLpnTreeData);
                }
            }

            // 如果当前节点类型为序列码或者是明细包材
            if (1 == curLpnType || isPackMtrl) {
                // In warehouse or shipped, the row to move is a bs_lpn_stock row found by its
                // lpn_id.
                if (tag == 1 || tag == 2) {
                    DataRow drLpnStock = new DataRowImpl();
                    drLpnStock.setObject("lpn_id", ckUpdateCondition.get("lpn_id"));
                    // The stock row is re-read so the old values come from the database.
                    drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 1L);
                    String mtrlCode = drLpnStock.getString("mtrl_code");
                    if (tag == 1) {
                        // 校验物料权限
                        wmsStockPackService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
                    }

                    String oldExtLpn = drLpnStock.getString("ext_lpn");
                    DataRow updateLpnStock = new DataRowImpl();
                    updateLpnStock.setObject("old_lpn_id", drLpnStock.getObject("lpn_id"));
                    updateLpnStock.setObject("old_lpn", drLpnStock.getObject("lpn"));
                    updateLpnStock.setObject("old_ext_lpn", drLpnStock.getObject("ext_lpn"));
                    // A serial row keeps its lpn and changes only its parent box.
                    if (1 == curLpnType) {
                        updateLpnStock.setObject("ext_lpn", changeParentLpn);
                    }
                    // A packaging-material row takes the new parent's code as both lpn and
                    // ext_lpn, so it stays the material of the box it now belongs to.
                    if (isPackMtrl) {
                        updateLpnStock.setObject("lpn", changeParentLpn);
                        updateLpnStock.setObject("ext_lpn", changeParentLpn);
                    }
                    // 父级没有变动则不操作
                    if (!oldExtLpn.equals(changeParentLpn)) {
                        // Nothing is written or logged when the parent box does not change.
                        masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

                        // A type m log and a business log record the old and new parent box.
                        DataRow imsLog = new DataRowImpl();
                        imsLog.setString("log_type", "m");
                        imsLog.setObject("log_data", updateLpnStock);
                        imsLog.setString("doc_code", curLpn);
                        masterDaoHelper.insertImsLog(imsLog);
                        BsLogDto bsLogDto = new BsLogDto();
                        bsLogDto.getBody().setString("org_code", orgCode)
                                .setString("evt_code", "EVT_WMS00039")
                                .setString("lpn_id", drLpnStock.getString("lpn_id"))
                                .setString("lpn", curLpn)
                                .setString("mtrl_code", mtrlCode);
                        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
                        otherBsLogRow.setObject("old_ext_lpn", oldExtLpn);
                        otherBsLogRow.setObject("ext_lpn", changeParentLpn);
                        bsService.insertBsLog(bsLogDto);
                    }
                }

                // For returns the line is found by org, return code, seq and sub_seq from
                // update_condition.
                if (tag == 3) {
                    DataRow drWmsRoLpn = new DataRowImpl();
                    drWmsRoLpn.setObject("org_code", orgCode);
                    drWmsRoLpn.setObject("ro_code", ckUpdateCondition.get("ro_code"));
                    drWmsRoLpn.setObject("seq", ckUpdateCondition.get("seq"));
                    drWmsRoLpn.setObject("sub_seq", ckUpdateCondition.get("sub_seq"));
                    drWmsRoLpn = checkHelper.checkData("wms_ro_lpn_dt", drWmsRoLpn, 1L);
                    String roCode = drWmsRoLpn.getString("ro_code");
                    String oldExtLpn = drWmsRoLpn.getString("ext_lpn");

                    DataRow updateWmsRoLpn = new DataRowImpl();
                    // Current values of the key columns plus lpn and ext_lpn are copied as old_
                    // entries.
                    BsUtils.setOldColumnCodeAndValueFromRow(updateWmsRoLpn, drWmsRoLpn, "org_code", "ro_code", "seq",
                            "sub_seq", "lpn", "ext_lpn");
                    updateWmsRoLpn.setObject("ext_lpn", changeParentLpn);
                    if (isPackMtrl) {
                        updateWmsRoLpn.setObject("lpn", changeParentLpn);
                    }
                    // 父级没有变动则不操作
                    if (!drWmsRoLpn.getString("ext_lpn").equals(changeParentLpn)) {

                        // The return line is updated only when its parent really changes.
                        masterDaoHelper.updateTable("wms_ro_lpn_dt", updateWmsRoLpn);
                    }

                    // 如果退货单下不存在包箱了,删除包箱
                    String queryWmsRoLpnDt = "select 1 from wms_ro_lpn_dt"
                            + " where org_code = :org_code and ro_code = :ro_code and ext_lpn = :ext_lpn ";
                    // When no line of the return points to the old parent box any more, the old
                    // box is removed from wms_ro_box_dt for that return.
                    DataRow queryParams = new DataRowImpl();
                    queryParams.setString("org_code", orgCode);
                    queryParams.setString("ro_code", roCode);
                    queryParams.setString("ext_lpn", oldExtLpn);
                    if (!masterDaoHelper.hasData(queryWmsRoLpnDt, queryParams)) {
                        DataRow deleteWmsRoBox = new DataRowImpl();
                        deleteWmsRoBox.setObject("old_org_code", orgCode);
                        deleteWmsRoBox.setObject("old_ro_code", roCode);
                        deleteWmsRoBox.setObject("old_lpn", oldExtLpn);
                        masterDaoHelper.deleteTable("wms_ro_box_dt", deleteWmsRoBox);
                    }

                }

                // For transfers the line is found through its scfm_id.
                if (tag == 4) {
                    DataRow drWmsCfmLpn = new DataRowImpl();
                    drWmsCfmLpn.setObject("old_scfm_id", ckUpdateCondition.get("scfm_id"));
                    drWmsCfmLpn = checkHelper.checkData("wms_store_cfm_dt", drWmsCfmLpn, 1L);

                    DataRow updateWmsCfmLpn = new DataRowImpl();
                    updateWmsCfmLpn.setObject("old_scfm_id", drWmsCfmLpn.getObject("scfm_id"));
                    updateWmsCfmLpn.setObject("old_lpn", drWmsCfmLpn.getObject("lpn"));
                    updateWmsCfmLpn.setObject("old_ext_lpn", drWmsCfmLpn.getObject("ext_lpn"));
                    updateWmsCfmLpn.setObject("ext_lpn", changeParentLpn);
                    if (isPackMtrl) {
                        updateWmsCfmLpn.setObject("lpn", changeParentLpn);
                    }
                    // 父级没有变动则不操作
                    if (!drWmsCfmLpn.getString("ext_lpn").equals(changeParentLpn)) {
                        // The transfer line is updated only when its parent changes.
                        masterDaoHelper.updateTable("wms_store_cfm_dt", updateWmsCfmLpn);
                    }
                }
            }
            // Only the nearest checked ancestor is used.
            break;
        }

        // With no checked ancestor the row is detached from the tree.
        if (!isExistParentChecked) {
            // 上级均未选择时,当前包箱变为根节点,子节点路径随之变化
            if (2 == curLpnType) {
                // A box becomes a root with path ".node." and level 0, and its descendants move up
                // with it.
                DataRow curLpnTreeData = bsLpnCommonService.getBsLpnTreeDataRow(curLpn, orgCode);
                if (curLpnTreeData != null) {
                    String curTreeNode = curLpnTreeData.getString("tree_node");
                    String curNodePath = curLpnTreeData.getString("node_path");
                    int subLevel = curLpnTreeData.getInt("node_level");
                    DataRow updateLpnTreeData = new DataRowImpl();
                    updateLpnTreeData.setObject("old_tree_node", curLpnTreeData.getObject("tree_node"));
                    updateLpnTreeData.setObject("old_node_path", curLpnTreeData.getObject("node_path"));
                    updateLpnTreeData.setObject("old_node_level", curLpnTreeData.getObject("node_level"));
                    updateLpnTreeData.setObject("old_ext_lpn", curLpnTreeData.getObject("ext_lpn"));
                    updateLpnTreeData.setObject("node_path", "." + curTreeNode + ".");
                    updateLpnTreeData.setObject("node_level", 0);
                    updateLpnTreeData.setObject("ext_lpn", null);
                    masterDaoHelper.updateTable("bs_lpn_tree", updateLpnTreeData);

                    DataRow queryParams = new DataRowImpl();
                    // The descendant pattern uses the path read before the update, so the old
                    // subtree is still found.
                    queryParams.setString("node_path", curLpnTreeData.getString("node_path") + "%");
                    String queryLpnTree = getSelectLpnTreeSql() + "where node_path like :node_path";
                    DataTable childTreeTable = masterDaoHelper.select(queryLpnTree, queryParams);
                    childTreeTable.forEach(drChildLpnTree -> {
                        String childLpn = drChildLpnTree.getString("lpn");
                        int childNodeLevel = drChildLpnTree.getInt("node_level");
                        DataRow updateChildLpnTree = new DataRowImpl();
                        updateChildLpnTree.setObject("old_tree_node", drChildLpnTree.getObject("tree_node"));
                        updateChildLpnTree.setObject("old_node_path", drChildLpnTree.getObject("node_path"));
                        updateChildLpnTree.setObject("old_node_level", drChildLpnTree.getObject("node_level"));
                        updateChildLpnTree.setObject("old_ext_lpn", drChildLpnTree.getObject("ext_lpn"));

                        if (!curLpn.equals(childLpn)) {
                            String childNodePath = drChildLpnTree.getString("node_path");
                            // Example: box path ".A.B." becomes ".B."; descendant ".A.B.C."
                            // becomes ".B.C." and drops by the box's old level.
                            String newChildNodePath = childNodePath.replace(curNodePath,
                                    updateLpnTreeData.getString("node_path"));
                            updateChildLpnTree.setObject("node_path", newChildNodePath);
                            updateChildLpnTree.setObject("node_level", childNodeLevel - subLevel);
                        }
                        masterDaoHelper.updateTable("bs_lpn_tree", updateChildLpnTree);
                    });

                }
            }

            // 当前节点类型是明细
            if (1 == curLpnType) {
                // A detached serial row in stock loses its parent box: ext_lpn is set to null and
                // the change is logged.
                if (tag == 1 || tag == 2) {
                    DataRow drLpnStock = new DataRowImpl();
                    drLpnStock.setObject("lpn_id", ckUpdateCondition.get("lpn_id"));
                    drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 1L);
                    String mtrlCode = drLpnStock.getString("mtrl_code");
                    if (tag == 1) {
                        // 校验物料权限
                        wmsStockPackService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
                    }

                    String oldExtLpn = drLpnStock.getString("ext_lpn");
                    DataRow updateLpnStock = new DataRowImpl();
                    updateLpnStock.setObject("old_lpn_id", drLpnStock.getObject("lpn_id"));
                    updateLpnStock.setObject("old_lpn", drLpnStock.getObject("lpn"));
                    updateLpnStock.setObject("old_ext_lpn", drLpnStock.getObject("ext_lpn"));
                    // 如果上级不存在,直接将ext_lpn置空
                    updateLpnStock.setObject("ext_lpn", null);
                    // The stock update and both logs are written without the unchanged-parent test
                    // used in the re-hang branch.
                    masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

                    DataRow imsLog = new DataRowImpl();
                    imsLog.setString("log_type", "m");
                    imsLog.setObject("log_data", updateLpnStock);
                    imsLog.setString("doc_code", curLpn);
                    masterDaoHelper.insertImsLog(imsLog);
                    BsLogDto bsLogDto = new BsLogDto();
                    bsLogDto.getBody().setString("org_code", orgCode)
                            .setString("evt_code", "EVT_WMS00039")
                            .setString("lpn_id", drLpnStock.getString("lpn_id"))
                            .setString("lpn", curLpn)
                            .setString("mtrl_code", mtrlCode);
                    DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
                    otherBsLogRow.setObject("old_ext_lpn", oldExtLpn);
                    otherBsLogRow.setObject("ext_lpn", null);
                    bsService.insertBsLog(bsLogDto);
                }

                if (tag == 3) {
                    DataRow drWmsRoLpn = new DataRowImpl();
                    drWmsRoLpn.setObject("org_code", orgCode);
                    drWmsRoLpn.setObject("ro_code", ckUpdateCondition.get("ro_code"));
                    drWmsRoLpn.setObject("seq", ckUpdateCondition.get("seq"));
                    drWmsRoLpn.setObject("sub_seq", ckUpdateCondition.get("sub_seq"));
                    drWmsRoLpn = checkHelper.checkData("wms_ro_lpn_dt", drWmsRoLpn, 1L);
                    String roCode = drWmsRoLpn.getString("ro_code");
                    String oldExtLpn = drWmsRoLpn.getString("ext_lpn");

                    DataRow updateWmsRoLpn = new DataRowImpl();
                    BsUtils.setOldColumnCodeAndValueFromRow(updateWmsRoLpn, drWmsRoLpn, "org_code", "ro_code", "seq",
                            "sub_seq", "ext_lpn");
                    // A detached return line gets a null parent box, and its old box is removed
                    // from the return when no line refers to it.
                    updateWmsRoLpn.setObject("ext_lpn", null);
                    masterDaoHelper.updateTable("wms_ro_lpn_dt", updateWmsRoLpn);

                    // 如果退货单下不存在包箱了,删除包箱
                    String queryWmsRoLpnDt = "select 1 from wms_ro_lpn_dt"
                            + " where org_code = :org_code and ro_code = :ro_code and ext_lpn = :ext_lpn ";
                    DataRow queryParams = new DataRowImpl();
                    queryParams.setString("org_code", orgCode);
                    queryParams.setString("ro_code", roCode);
                    queryParams.setString("ext_lpn", oldExtLpn);
                    if (!masterDaoHelper.hasData(queryWmsRoLpnDt, queryParams)) {
                        DataRow deleteWmsRoBox = new DataRowImpl();
                        deleteWmsRoBox.setObject("old_org_code", orgCode);
                        deleteWmsRoBox.setObject("old_ro_code", roCode);
                        deleteWmsRoBox.setObject("old_lpn", oldExtLpn);
                        masterDaoHelper.deleteTable("wms_ro_box_dt", deleteWmsRoBox);
                    }
                }

                // A detached transfer line gets a null parent box.
                if (tag == 4) {
                    DataRow drWmsCfmLpn = new DataRowImpl();
                    drWmsCfmLpn.setObject("scfm_id", ckUpdateCondition.get("scfm_id"));
                    drWmsCfmLpn = checkHelper.checkData("wms_store_cfm_dt", drWmsCfmLpn, 1L);

                    DataRow updateWmsCfmLpn = new DataRowImpl();
                    updateWmsCfmLpn.setObject("old_scfm_id", drWmsCfmLpn.getObject("scfm_id"));
                    updateWmsCfmLpn.setObject("old_ext_lpn", drWmsCfmLpn.getObject("ext_lpn"));
                    updateWmsCfmLpn.setObject("ext_lpn", null);
                    masterDaoHelper.updateTable("wms_store_cfm_dt", updateWmsCfmLpn);
                }
            }
        }

        // 处理当前节点下未被选择的子节点
        saveByCurCkTypeIsPackWithNotCkChildData(params, srcTreeTable, checkedRow, checkedDataTable, notCheckedList);

    }

    /**
     * 根据选择的数据对当前lpn的未被选择的子数据进行处理
     *
     * @param params
     * @param checkedRow
     */
    private void saveByCurCkTypeIsPackWithNotCkChildData(DataRow params, DataTable srcTreeTable, DataRow checkedRow,
                                                         DataTable checkedDataTable, List<DataRowImpl> notCheckedList) {
        // Handles the unchecked children of a checked box within bs_lpn_tree and its source table;
        // packaging-material rows have no children and return at once.
        int tag = params.getInt("tag");
        String orgCode = params.getString("org_code");
        String curLpn = checkedRow.getString("lpn");

        // 当前行是包材时不处理
        boolean isPackMtrl = curLpn.equals(checkedRow.getString("ext_lpn"));
        // A packaging-material row has lpn equal to ext_lpn, so it would match itself as its own
        // child.
        if (isPackMtrl) {
            return;
        }

        // 获取当前节点的所有子节点
        List<DataRowImpl> curNodeAllChildDataList = srcTreeTable.stream()
                .filter(dataRow -> curLpn.equals(dataRow.getString("ext_lpn"))).collect(Collectors.toList());
        // Direct children of the current box that were not checked.
        List<DataRowImpl> curNodeNotCheckedChildDataList = new ArrayList<>();
        // 当前节点的子节点中未被选择的数据
        curNodeAllChildDataList.forEach(childDataRow -> {
            boolean isChildChecked = checkedDataTable.stream().anyMatch(
                    drChecked -> childDataRow.getString("global_id").equals(drChecked.getString("global_id")));
            if (!isChildChecked) {
                curNodeNotCheckedChildDataList.add(childDataRow);
            }
        });

        // 存放所有父级节点
        List<DataRowImpl> curCheckedAllParentList = new ArrayList<>();
        // Ancestors of the current box, nearest first.
        getCurLpnAllExtLpn(srcTreeTable.getRows(), checkedRow, curCheckedAllParentList);

        // 如果上级存在未选择的,将本节点未被选择的子节点移至最近一个未选择的上级下,否则子节点变为根节点
        boolean isExistNotCheckedParent = false;
        // The nearest unchecked ancestor stays in place and receives the unchecked children.
        for (DataRowImpl drParentData : curCheckedAllParentList) {
            isExistNotCheckedParent = notCheckedList.stream().anyMatch(
                    drNotChecked -> drNotChecked.getString("global_id").equals(drParentData.getString("global_id")));
            if (!isExistNotCheckedParent) {
                continue;
            }

            // 对当前节点的子包箱进行处理
            String changeParentLpn = drParentData.getString("lpn");
            // The receiving ancestor's tree row gives the path prefix and level for the moved
            // children.
            DataRow changeParentLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(changeParentLpn, orgCode);
            if (changeParentLpnTree != null) {
                curNodeNotCheckedChildDataList.forEach(drNotChecked -> {
                    // Each child's update_condition identifies its row in the source table chosen
                    // by tag.
                    Map<String, Object> notCkUpdateCond = drNotChecked.getObject("update_condition", HashMap.class);
                    String notCheckedChildLpn = drNotChecked.getString("lpn");
                    int childLpnType = drNotChecked.getInt("lpn_type");
                    // A child of type 2 whose lpn equals its ext_lpn is packaging material and is
                    // handled like a serial row.
                    boolean isChildLpnPackMtrl = 2 == drNotChecked.getInt("lpn_type")
                            && notCheckedChildLpn.equals(drNotChecked.getString("ext_lpn"));
                    // 未选择的子节点是包箱(非包材)时,移动其子树
                    if (2 == childLpnType && !isChildLpnPackMtrl) {
                        // A plain box child moves with its whole subtree in bs_lpn_tree.
                        DataRow curNotCheckedChildTreeData = bsLpnCommonService.getBsLpnTreeDataRow(notCheckedChildLpn,
                                orgCode);
                        if (curNotCheckedChildTreeData != null) {
                            String curChildTreeNode = curNotCheckedChildTreeData.getString("tree_node");
                            String curChildNodePath = curNotCheckedChildTreeData.getString("node_path");
                            int curChildNodeLevel = curNotCheckedChildTreeData.getInt("node_level");
                            int newNodeLevel = changeParentLpnTree.getInt("node_level") + 1;
                            // Example: child box at level 2 moving under an ancestor at level 0
                            // gets level 1, so subLevel is 1 and its descendants also rise by 1.
                            int subLevel = curChildNodeLevel - newNodeLevel;
                            DataRow queryParams = new DataRowImpl();
                            queryParams.setString("node_path", curNotCheckedChildTreeData.getString("node_path") + "%");
                            String queryLpnTree = getSelectLpnTreeSql() + "where node_path like :node_path";
                            DataTable childTreeTable = masterDaoHelper.select(queryLpnTree, queryParams);
                            childTreeTable.forEach(drLpnTree -> {
                                String childLpn = drLpnTree.getString("lpn");
                                int childNodeLevel = drLpnTree.getInt("node_level");
                                DataRow updateLpnTreeData = new DataRowImpl();
                                updateLpnTreeData.setObject("old_tree_node", drLpnTree.getObject("tree_node"));
                                updateLpnTreeData.setObject("old_node_path", drLpnTree.getObject("node_path"));
                                updateLpnTreeData.setObject("old_node_level", drLpnTree.getObject("node_level"));
                                updateLpnTreeData.setObject("old_ext_lpn", drLpnTree.getObject("ext_lpn"));

                                // The child itself gets the ancestor as parent; its descendants
                                // get the child's old path prefix replaced.
                                if (notCheckedChildLpn.equals(childLpn)) {
                                    updateLpnTreeData.setObject("node_path",
                                            changeParentLpnTree.getString("node_path") + curChildTreeNode + ".");
                                    updateLpnTreeData.setObject("node_level", newNodeLevel);
                                    updateLpnTreeData.setObject("ext_lpn", changeParentLpn);
                                } else {
                                    String curNodePath = drLpnTree.getString("node_path");
                                    String newNodePath = curNodePath.replace(curChildNodePath,
                                            changeParentLpnTree.getString("node_path") + curChildTreeNode + ".");
                                    updateLpnTreeData.setObject("node_path", newNodePath);
                                    updateLpnTreeData.setObject("node_level", childNodeLevel - subLevel);
                                }
                                masterDaoHelper.updateTable("bs_lpn_tree", updateLpnTreeData);
                            });

                        }
                    }

                    // 如果子节点类型为序列码或者是明细包材
                    if (1 == childLpnType || isChildLpnPackMtrl) {
                        // Serial and packaging-material children in stock are re-parented through
                        // bs_lpn_stock, with packaging material also renamed to the new parent's
                        // code.
                        if (tag == 1 || tag == 2) {
                            DataRow drLpnStock = new DataRowImpl();
                            drLpnStock.setObject("lpn_id", notCkUpdateCond.get("lpn_id"));
                            drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 1L);

                            String oldExtLpn = drLpnStock.getString("ext_lpn");
                            DataRow updateLpnStock = new DataRowImpl();
                            updateLpnStock.setObject("old_lpn_id", drLpnStock.getObject("lpn_id"));
                            updateLpnStock.setObject("old_lpn", drLpnStock.getObject("lpn"));
                            updateLpnStock.setObject("old_ext_lpn", drLpnStock.getObject("ext_lpn"));
                            updateLpnStock.setObject("ext_lpn", changeParentLpn);
                            if (1 == childLpnType) {
                                updateLpnStock.setObject("ext_lpn", changeParentLpn);
                            }
                            if (isChildLpnPackMtrl) {
                                updateLpnStock.setObject("lpn", changeParentLpn);
                                updateLpnStock.setObject("ext_lpn", changeParentLpn);
                            }
                            // 父级没有变动则不操作
                            if (!oldExtLpn.equals(changeParentLpn)) {
                                // Update and logs are written only when the parent box actually
                                // changes.
                                masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

                                DataRow imsLog = new DataRowImpl();
                                imsLog.setString("log_type", "m");
                                imsLog.setObject("log_data", updateLpnStock);
                                imsLog.setString("doc_code", notCheckedChildLpn);
                                masterDaoHelper.insertImsLog(imsLog);
                                BsLogDto bsLogDto = new BsLogDto();
                                bsLogDto.getBody().setString("org_code", orgCode)
                                        .setString("evt_code", "EVT_WMS00039")
                                        .setString("lpn_id", drLpnStock.getString("lpn_id"))
                                        .setString("lpn", notCheckedChildLpn)
                                        .setString("mtrl_code", drLpnStock.getString("mtrl_code"));
                                DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
                                otherBsLogRow.setObject("old_ext_lpn", oldExtLpn);
                                otherBsLogRow.setObject("ext_lpn", changeParentLpn);
                                bsService.insertBsLog(bsLogDto);
                            }
                        }

                        // A return line child is re-parented in wms_ro_lpn_dt, and packaging
                        // material is renamed like in stock.
                        if (tag == 3) {
                            DataRow drWmsRoLpn = new DataRowImpl();
                            drWmsRoLpn.setObject("org_code", orgCode);
                            drWmsRoLpn.setObject("ro_code", notCkUpdateCond.get("ro_code"));
                            drWmsRoLpn.setObject("seq", notCkUpdateCond.get("seq"));
                            drWmsRoLpn.setObject("sub_seq", notCkUpdateCond.get("sub_seq"));
                            drWmsRoLpn = checkHelper.checkData("wms_ro_lpn_dt", drWmsRoLpn, 1L);

                            DataRow updateWmsRoLpn = new DataRowImpl();
                            BsUtils.setOldColumnCodeAndValueFromRow(updateWmsRoLpn, drWmsRoLpn, "org_code", "ro_code",
                                    "seq", "sub_seq", "lpn", "ext_lpn");
                            updateWmsRoLpn.setObject("ext_lpn", changeParentLpn);
                            if (1 == childLpnType) {
                                updateWmsRoLpn.setObject("ext_lpn", changeParentLpn);
                            }
                            if (isChildLpnPackMtrl) {
                                updateWmsRoLpn.setObject("lpn", changeParentLpn);
                                updateWmsRoLpn.setObject("ext_lpn", changeParentLpn);
                            }
                            // 父级没有变动则不操作
                            if (!drWmsRoLpn.getString("ext_lpn").equals(changeParentLpn)) {
                                // The return line is written only when its parent changes.
                                masterDaoHelper.updateTable("wms_ro_lpn_dt", updateWmsRoLpn);
                            }

                        }

                        // A transfer line child is re-parented in wms_store_cfm_dt.
                        if (tag == 4) {
                            DataRow drWmsCfmLpn = new DataRowImpl();
                            drWmsCfmLpn.setObject("old_scfm_id", notCkUpdateCond.get("scfm_id"));
                            drWmsCfmLpn = checkHelper.checkData("wms_store_cfm_dt", drWmsCfmLpn, 1L);

                            DataRow updateWmsCfmLpn = new DataRowImpl();
                            updateWmsCfmLpn.setObject("old_scfm_id", drWmsCfmLpn.getObject("scfm_id"));
                            updateWmsCfmLpn.setObject("old_lpn", drWmsCfmLpn.getObject("lpn"));
                            updateWmsCfmLpn.setObject("old_ext_lpn", drWmsCfmLpn.getObject("ext_lpn"));
                            updateWmsCfmLpn.setObject("ext_lpn", changeParentLpn);
                            if (1 == childLpnType) {
                                updateWmsCfmLpn.setObject("ext_lpn", changeParentLpn);
                            }
                            if (isChildLpnPackMtrl) {
                                updateWmsCfmLpn.setObject("lpn", changeParentLpn);
                                updateWmsCfmLpn.setObject("ext_lpn", changeParentLpn);
                            }
                            // 父级没有变动则不操作
                            if (!drWmsCfmLpn.getString("ext_lpn").equals(changeParentLpn)) {
                                // The transfer line is written only when its parent changes.
                                masterDaoHelper.updateTable("wms_store_cfm_dt", updateWmsCfmLpn);
                            }
                        }

                    }
                });
            }
            // Only the nearest unchecked ancestor is used.
            break;
        }

        // 如果上级都已选择,未被选择的子包箱变为根节点,node_level为0,ext_lpn清空
        if (!isExistNotCheckedParent) {
            // With every ancestor checked, unchecked children are detached; only box children
            // change in bs_lpn_tree here, and serial rows are left as they are.
            curNodeNotCheckedChildDataList.forEach(drNotChecked -> {
                String notCheckedChildLpn = drNotChecked.getString("lpn");
                int childLpnType = drNotChecked.getInt("lpn_type");

                // 只处理包箱类型的子节点
                if (2 == childLpnType) {
                    // The child box becomes a root, ".node." at level 0, and its descendants drop
                    // by its old level.
                    DataRow curNotCkChildTreeData = bsLpnCommonService.getBsLpnTreeDataRow(notCheckedChildLpn, orgCode);
                    if (curNotCkChildTreeData != null) {
                        String curChildTreeNode = curNotCkChildTreeData.getString("tree_node");
                        String curChildNodePath = curNotCkChildTreeData.getString("node_path");
                        int subLevel = curNotCkChildTreeData.getInt("node_level");
                        DataRow queryParams = new DataRowImpl();
                        queryParams.setString("node_path", curNotCkChildTreeData.getString("node_path") + "%");
                        String queryLpnTree = getSelectLpnTreeSql() + "where node_path like :node_path";
                        DataTable childTreeTable = masterDaoHelper.select(queryLpnTree, queryParams);
                        childTreeTable.forEach(drLpnTree -> {
                            String childLpn = drLpnTree.getString("lpn");
                            int childNodeLevel = drLpnTree.getInt("node_level");
                            DataRow updateLpnTreeData = new DataRowImpl();
                            updateLpnTreeData.setObject("old_tree_node", drLpnTree.getObject("tree_node"));
                            updateLpnTreeData.setObject("old_node_path", drLpnTree.getObject("node_path"));
                            updateLpnTreeData.setObject("old_node_level", drLpnTree.getObject("node_level"));
                            updateLpnTreeData.setObject("old_ext_lpn", drLpnTree.getObject("ext_lpn"));

                            if (notCheckedChildLpn.equals(childLpn)) {
                                updateLpnTreeData.setObject("node_path", "." + drLpnTree.getObject("tree_node") + ".");
                                updateLpnTreeData.setObject("node_level", 0);
                                updateLpnTreeData.setObject("ext_lpn", null);
                            } else {
                                String curNodePath = drLpnTree.getString("node_path");
                                String newNodePath = curNodePath.replace(curChildNodePath,
                                        "." + curChildTreeNode + ".");
                                updateLpnTreeData.setObject("node_path", newNodePath);
                                updateLpnTreeData.setObject("node_level", childNodeLevel - subLevel);
                            }
                            masterDaoHelper.updateTable("bs_lpn_tree", updateLpnTreeData);
                        });
                    }
                }
            });
        }
    }

    /**
     * 递归获取当前行的所有上级节点,存入extLpnDataList
     */
    private void getCurLpnAllExtLpn(List<DataRowImpl> srcTreeDataList, DataRow curLpnRow,
                                    List<DataRowImpl> extLpnDataList) {

        // 当前行没有父级时不处理
        if (curLpnRow.existsAndIsEmpty("ext_lpn")) {
            // A row with an empty parent code ends the recursion.
            return;
        }

        // 取当前行的父级包箱码
        String curExtLpn = curLpnRow.getString("ext_lpn");
        // Every row whose lpn equals the parent code is added, then its own parents are searched
        // recursively, so the list comes out nearest ancestor first.
        for (int i = 0; i < srcTreeDataList.size(); i++) {
            DataRowImpl drSrcTreeData = srcTreeDataList.get(i);
            String srcLpn = drSrcTreeData.getString("lpn");
            String srcExtLpn = drSrcTreeData.getString("ext_lpn");
            // 跳过与父级同码的包材行
            if ((srcLpn.equals(srcExtLpn) && srcLpn.equals(curExtLpn))) {
                // A packaging-material row has the parent's code as both lpn and ext_lpn; skipping
                // it keeps it out of the list and stops it from matching itself without end.
                continue;
            }

            // 父级包箱码等于当前行lpn
            if (curExtLpn.equals(drSrcTreeData.getString("lpn"))) {
                extLpnDataList.add(drSrcTreeData);
                getCurLpnAllExtLpn(srcTreeDataList, drSrcTreeData, extLpnDataList);
            }
        }
    }

    /**
     * 更新原最外层包箱信息
     *
     * @param params
     */
    private void saveLpnOlpnRdataForExtLpnIsSeq(DataRow params, DataRow drTopLpnStock, BigDecimal innerLpnTotalQty) {
        // Subtracts the unpacked total from the outermost box and logs it, the same way
        // saveSingleLpnUnpack does for one code.
        String orgCode = params.getString("org_code");
        // 包箱原数量 - 拆散包箱数
        DataRow updateOlpnStock = new DataRowImpl();
        updateLpnStockCondition(updateOlpnStock, drTopLpnStock);
        // Example: outermost box holding 12 and unpacked total 9 leaves 3; a total of 12 leaves 0
        // and marks it used up.
        BigDecimal lpnQty = NumberUtils.subtract(drTopLpnStock.getNumeric("lpn_qty"), innerLpnTotalQty);
        updateOlpnStock.setObject("lpn_qty", lpnQty);
        if (NumberUtils.equal(lpnQty, BigDecimal.ZERO)) {
            updateOlpnStock.setObject("is_useup", "y");
        }
        // Update of the outermost box row, with the old_ entries from updateLpnStockCondition.
        masterDaoHelper.updateTable("bs_lpn_stock", updateOlpnStock);

        // 原包箱存量异动 原数量，异动后数量，异动后状态等
        DataRow imsLog = new DataRowImpl();
        imsLog.setString("log_type", "m");
        imsLog.setObject("log_data", updateOlpnStock);
        imsLog.setString("doc_code", drTopLpnStock.getString("lpn"));
        // Type m log of the update, with the outermost lpn as document code.
        masterDaoHelper.insertImsLog(imsLog);

        // 原包箱记日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", orgCode)
                .setString("evt_code", "EVT_WMS00039")
                .setString("lpn_id", drTopLpnStock.getString("lpn_id"))
                .setString("lpn", drTopLpnStock.getString("lpn"))
                .setString("mtrl_code", drTopLpnStock.getString("mtrl_code"))
                .setNumeric("lpn_qty", updateOlpnStock.getNumeric("lpn_qty"))
                .setNumeric("lpn_qty_bf", drTopLpnStock.getNumeric("lpn_qty"));
        // Before and after quantities go into the business log detail; is_useup is added only when
        // the box reaches zero.
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
        otherBsLogRow.setObject("old_lpn_qty", drTopLpnStock.getObject("lpn_qty"));
        otherBsLogRow.setObject("lpn_qty", updateOlpnStock.getObject("lpn_qty"));

        // 原包箱数量 - 拆散包箱数=0,标识已用完
        if (NumberUtils.equal(lpnQty, BigDecimal.ZERO)) {
            otherBsLogRow.setObject("old_is_useup", drTopLpnStock.getObject("is_useup"));
            otherBsLogRow.setObject("is_useup", updateOlpnStock.getObject("is_useup"));
        }
        bsService.insertBsLog(bsLogDto);

    }

    /**
     * 以原包箱库存为模板生成拆出的新库存
     *
     * @param params
     */
    private void saveLpnRdataForExtLpnIsSeq(DataRow params, DataRow lpnOstockDataRow, DataRow lpnRdataRow) {
        // Inserts one new stock row for a split-out code: a copy of the outermost box stock with a
        // new id, the given lpn, type 1 and quantity lpn_r_qty.
        String orgCode = params.getString("org_code");

        /**
         * 生成新包箱
         */
        DataRow lpnRbsLpnStock = new DataRowImpl();
        lpnRbsLpnStock.addAll(lpnOstockDataRow);
        // Identity, audit and quantity columns are removed before the new values are set.
        lpnRbsLpnStock.remove("global_id", "created_by", "created_date", "updated_by", "updated_date", "lpn_id", "lpn",
                "lpn_type", "lpn_qty");
        lpnRbsLpnStock.setString("lpn_id", uuidHelper.next());
        lpnRbsLpnStock.setString("lpn", lpnRdataRow.getString("lpn"));
        lpnRbsLpnStock.setInt("lpn_type", 1);
        // The quantity is the node's own lpn_r_qty or, for a checked ancestor, the summed value
        // built in saveUnpackForExtLpnIsSeq.
        BigDecimal lpnRqty = lpnRdataRow.getNumeric("lpn_r_qty");
        lpnRbsLpnStock.setNumeric("lpn_qty", lpnRqty);
        masterDaoHelper.insertTable("bs_lpn_stock", lpnRbsLpnStock);

        // 原包箱属性
        DataRow bsLpnAttrParams = new DataRowImpl();
        bsLpnAttrParams.setString("lpn_id", lpnOstockDataRow.getString("lpn_id"));
        String queryLpnAttr = "select lpn_id, lpnattr_type, lpnattr_value from bs_lpn_attr "
                + "where lpn_id = :lpn_id and lpnattr_type = 1";
        // Only the outermost box's type 1 attribute is copied, and only when it exists.
        bsLpnAttrParams = masterDaoHelper.selectOne(queryLpnAttr, bsLpnAttrParams);
        if (bsLpnAttrParams != null) {
            // 新包箱复制原包箱的属性
            DataRow lpnObsLpnAttr = new DataRowImpl();
            lpnObsLpnAttr.setString("lpn_id", lpnRbsLpnStock.getString("lpn_id"));
            lpnObsLpnAttr.setInt("lpnattr_type", 1);
            // 属性值取原包箱属性值
            lpnObsLpnAttr.setString("lpnattr_value", bsLpnAttrParams.getString("lpnattr_value"));
            masterDaoHelper.insertTable("bs_lpn_attr", lpnObsLpnAttr);
        }

        // 存量异动
        DataRow lpnRimsLog = new DataRowImpl();
        lpnRimsLog.setString("log_type", "a");
        lpnRimsLog.setObject("log_data", lpnRbsLpnStock);
        lpnRimsLog.setString("doc_code", lpnRbsLpnStock.getString("lpn"));
        // Type a log of the whole new row, with its lpn as document code.
        masterDaoHelper.insertImsLog(lpnRimsLog);

        // 记录日志
        BsLogDto lpnRbsLogDto = new BsLogDto();
        lpnRbsLogDto.getBody().setString("org_code", orgCode)
                .setString("evt_code", "EVT_WMS00039")
                .setString("lpn_id", lpnRbsLpnStock.getString("lpn_id"))
                .setString("lpn", lpnRbsLpnStock.getString("lpn"))
                .setString("mtrl_code", lpnRbsLpnStock.getString("mtrl_code"))
                .setNumeric("lpn_qty", lpnRqty)
                // 异动前数量为0
                .setNumeric("lpn_qty_bf", BigDecimal.ZERO);
        DataRow lpnRotherBsLogRow = lpnRbsLogDto.add("bs_lpn_stock");
        // Only non-null columns of the new row go into the log detail.
        lpnRbsLpnStock.forEach((k, v) -> {
            if (v != null) {
                lpnRotherBsLogRow.setObject(k, v);
            }
        });

        bsService.insertBsLog(lpnRbsLogDto);
    }

    /**
     * 显示SN TREE表格
     *
     * @param params
     * @return
     */
    public DataRow showBsSnTreeTable(DataRow params) {

        // Public entry returning the serial tree table with lpn_total_qty, as built by
        // showExtLpnIsSeqTreeTable.
        return showExtLpnIsSeqTreeTable(params);
    }

    /**
     * 显示包箱tree table表格数据
     */
    public DataRow showBsLpnTreeTable(DataRow params) {

        // tag comes from checkExtLpn and decides which source table supplies the rows inside the
        // boxes.
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "tag"}, 3L);
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        int tag = params.getInt("tag");
        // The same not-found message is used when the box has no tree row and when no inner rows
        // are found.
        String message = messageHelper.getAsFormat("wms.msg.0615", extLpn);

        DataRow extLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
        if (extLpnTreeRow == null) {
            throw new BusinessException(message);
        }

        // The outermost node is element 1 of the split path, e.g. ".A.B." gives "A", so the whole
        // tree is shown even when a middle box was scanned.
        String topTreeNode = extLpnTreeRow.getString("node_path").split("\\.")[1];
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        // 查询180天内至明天的数据
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        // 查询最外层包箱下的全部树节点；如：.A.%
        queryParams.setString("node_path_like", "." + topTreeNode + ".%");
        // Stays empty when tag is not 1 to 4, which ends in the not-found error below.
        DataTable innerLpnDataTable = new DataTable();
        // 按tag查询明细数据,tag=1 已入仓；tag=2 已出库；tag=3 退货未上架；tag=4 调拨未入仓
        if (tag == 1) {
            // 查询明细lpn库存信息
            innerLpnDataTable = masterDaoHelper.select(getExtLpnInLpnStockSql(), queryParams);
        }
        // Shipped rows with lpn_mp_stat 2 are dropped, as in checkExtLpnIsPack.
        if (tag == 2) {
            // 查询mn里面已出库且lpn_out_stat = 1的包箱码
            innerLpnDataTable = masterDaoHelper.select(getExtLpnInLpnMnSqlByLpnOutStat(), queryParams);
            // 删除lpn_mp_stat为2的明细包箱码
            for (Iterator<DataRowImpl> it = innerLpnDataTable.iterator(); it.hasNext(); ) {
                DataRow drInnerLpn = it.next();
                int lpnMpStat = drInnerLpn.getInt("lpn_mp_stat");
                if (2 == lpnMpStat) {
                    it.remove();
                }
            }
        }
        if (tag == 3) {
            // 退货单上架未完成
            innerLpnDataTable = masterDaoHelper.select(getExtLpnInWmsRoLpnSql(), queryParams);
        }
        if (tag == 4) {
            // 调拨入仓未完成
            innerLpnDataTable = masterDaoHelper.select(getExtLpnInWmsCfmLpnSql(), queryParams);
        }

        // Without inner rows there is nothing to unpack.
        if (innerLpnDataTable.isEmpty()) {
            throw new BusinessException(message);
        }
        // 查询最外层包箱下所有的包箱树节点,列表展示使用
        String queryLpnTreeByNodePath = getSelectLpnTreeSql()
                + "where org_code = :org_code and node_path like :node_path_like order by node_level";
        // Box tree rows are ordered by node_level, so index 0 is the outermost box.
        DataTable curLpnTreeDataTable = masterDaoHelper.select(queryLpnTreeByNodePath, queryParams);

        DataTable treeDataTable = new DataTable();
        // Column attributes are copied from the inner table so the result table describes these
        // columns the same way.
        treeDataTable.setColumnAttribute(innerLpnDataTable.getColumnAttributeByCode("global_id"));
        treeDataTable.setColumnAttribute(innerLpnDataTable.getColumnAttributeByCode("lpn"));
        treeDataTable.setColumnAttribute(innerLpnDataTable.getColumnAttributeByCode("lpn_qty"));
        treeDataTable.setColumnAttribute(innerLpnDataTable.getColumnAttributeByCode("mtrl_code"));
        treeDataTable.setColumnAttribute(innerLpnDataTable.getColumnAttributeByCode("ext_lpn"));
        // 包箱码类型
        ColumnAttribute lpnTypeAttribute = new ColumnAttribute("lpn_type", "i");
        // 层级
        ColumnAttribute levelAttribute = new ColumnAttribute("level", "i");
        // 表格扩展数据
        ColumnAttribute extendAttribute = new ColumnAttribute("extend", "o");
        // 保存校验所需条件数据
        ColumnAttribute updateConditionAttribute = new ColumnAttribute("update_condition", "o");
        // 树节点值
        ColumnAttribute treeNode = new ColumnAttribute("tree_node");
        // 父树节点值
        ColumnAttribute parentTreeNode = new ColumnAttribute("parent_tree_node");
        // Extra columns for type, relative level, display flags, save keys and the tree links.
        treeDataTable.setColumnAttribute(lpnTypeAttribute);
        treeDataTable.setColumnAttribute(levelAttribute);
        treeDataTable.setColumnAttribute(extendAttribute);
        treeDataTable.setColumnAttribute(updateConditionAttribute);
        treeDataTable.setColumnAttribute(treeNode);
        treeDataTable.setColumnAttribute(parentTreeNode);

        // 当前扫码包箱码的node_level
        int extLpnNodeLevel = extLpnTreeRow.getInt("node_level");
        // 包箱数据
        for (int i = 0; i < curLpnTreeDataTable.size(); i++) {
            // Each box row is followed at once by its inner rows, so the table lists a box and
            // then its contents.
            DataRow curPackLpnTreeRow = curLpnTreeDataTable.get(i);
            DataRowImpl packLpnTreeData = new DataRowImpl();
            packLpnTreeData.setString("global_id", curPackLpnTreeRow.getString("global_id"));
            String packLpn = curPackLpnTreeRow.getString("lpn");
            packLpnTreeData.setString("lpn", packLpn);
            // Box rows use their lpn as tree_node and their parent lpn as parent_tree_node, which
            // links the rows as a tree.
            packLpnTreeData.setString("tree_node", packLpn);
            // 退货/调拨按注册档判断是否包箱,其余均为包箱
            if (tag == 3 || tag == 4) {
                // In return and transfer mode a box tree row counts as a box only when the
                // registry says lpn_type 2; otherwise it is shown as type 1.
                DataRow drLpnReg = DataRowImpl.create().setString("lpn", packLpn);
                drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 0L);
                if (drLpnReg != null && 2 == drLpnReg.getInt("lpn_type")) {
                    packLpnTreeData.setInt("lpn_type", 2);
                } else {
                    packLpnTreeData.setInt("lpn_type", 1);
                }
            } else {
                packLpnTreeData.setInt("lpn_type", 2);
            }
            // 父包箱码
            packLpnTreeData.setObject("ext_lpn", curPackLpnTreeRow.getObject("ext_lpn"));
            // 树节点的父级
            packLpnTreeData.setObject("parent_tree_node", curPackLpnTreeRow.getObject("ext_lpn"));
            // 包箱码不需库存主档信息,默认赋值null
            packLpnTreeData.setNull("lpn_qty", "mtrl_code");
            // Level is relative to the scanned box: with the scanned box at node_level 1, the
            // outermost at 0 gets -1 and a child at 2 gets 1.
            packLpnTreeData.setInt("level", curPackLpnTreeRow.getInt("node_level") - extLpnNodeLevel);
            DataRow updatePackLpnCondition = new DataRowImpl();
            // The box's tree node, path and level are kept as update_condition for the save step.
            updatePackLpnCondition.setObject("tree_node", curPackLpnTreeRow.getObject("tree_node"));
            updatePackLpnCondition.setObject("node_path", curPackLpnTreeRow.getObject("node_path"));
            updatePackLpnCondition.setObject("node_level", curPackLpnTreeRow.getObject("node_level"));
            packLpnTreeData.setObject("update_condition", updatePackLpnCondition);

            DataRow extend = new DataRowImpl();
            // 最外层包箱不允许被选择
            if (i == 0) {
                // The first row, the outermost box, cannot be chosen.
                extend.setString("is_choose", "n");
            } else {
                extend.setString("is_choose", "y");
            }
            // 包箱码不能编辑
            extend.setString("is_edit", "n");
            // 如果为扫描包箱码标红
            if (extLpn.equals(packLpn)) {
                // The scanned code is highlighted wherever it appears.
                extend.setString("is_highlight", "y");
            } else {
                extend.setString("is_highlight", "n");
            }
            // 无可编辑字段
            extend.setObject("edit_column", null);
            packLpnTreeData.setObject("extend", extend);
            treeDataTable.add(packLpnTreeData);

            // 当前包箱下明细数据
            List<DataRowImpl> innerLpnList = innerLpnDataTable.stream()
                    .filter(dataRow -> packLpn.equals(dataRow.getString("ext_lpn"))).collect(Collectors.toList());
            // Inner rows belong to the box whose lpn they carry as ext_lpn.
            innerLpnList.forEach(drInnerLpn -> {
                // 为明细包箱赋值
                String innerLpn = drInnerLpn.getString("lpn");
                DataRow innerLpnExtend = new DataRowImpl();
                innerLpnExtend.setString("is_choose", "y");
                innerLpnExtend.setString("is_edit", "n");
                innerLpnExtend.setObject("edit_column", null);
                // 如果为扫描包箱码,标红显示
                if (innerLpn.equals(extLpn)) {
                    innerLpnExtend.setString("is_highlight", "y");
                } else {
                    innerLpnExtend.setString("is_highlight", "n");
                }

                DataRowImpl innerLpnTreeData = new DataRowImpl();
                innerLpnTreeData.setString("global_id", drInnerLpn.getString("global_id"));
                innerLpnTreeData.setString("lpn", innerLpn);
                // 已入库tag1，已出库tag2 赋值tree_node
                if (tag == 1 || tag == 2) {
                    // 序列码以lpn作为树节点,其余以库存主键作为树节点
                    if (1 == drInnerLpn.getInt("lpn_type")) {
                        // In stock and shipment modes a serial row uses its lpn as tree node, any
                        // other row its lpn_id.
                        innerLpnTreeData.setString("tree_node", innerLpn);
                    } else {
                        innerLpnTreeData.setString("tree_node", drInnerLpn.getString("lpn_id"));
                    }
                }
                // 退货未上架赋值tree_node
                if (tag == 3) {
                    // 包材行赋值global_id,其余赋值lpn
                    if (drInnerLpn.getString("lpn").equals(drInnerLpn.getString("ext_lpn"))) {
                        // A return packaging-material row has the box's code as its lpn, so its
                        // global_id is used as tree node to keep it apart from the box row.
                        innerLpnTreeData.setString("tree_node", drInnerLpn.getString("global_id"));
                    } else {
                        innerLpnTreeData.setString("tree_node", innerLpn);
                    }
                }
                // 调拨未入仓赋值tree_node
                if (tag == 4) {
                    // 包材行赋值scfm_id,其余赋值lpn
                    if (drInnerLpn.getString("lpn").equals(drInnerLpn.getString("ext_lpn"))) {
                        // A transfer packaging-material row uses its scfm_id as tree node for the
                        // same reason.
                        innerLpnTreeData.setString("tree_node", drInnerLpn.getString("scfm_id"));
                    } else {
                        innerLpnTreeData.setString("tree_node", innerLpn);
                    }
                }

                // 包材行为包箱类型,其余取明细的lpn_type,没有时以注册档为准
                if (innerLpn.equals(drInnerLpn.getString("ext_lpn"))) {
                    // A row whose lpn equals its ext_lpn is packaging material and is typed as a
                    // box.
                    innerLpnTreeData.setInt("lpn_type", 2);
                } else {
                    if (drInnerLpn.existsAndNotEmpty("lpn_type")) {
                        innerLpnTreeData.setInt("lpn_type", drInnerLpn.getInt("lpn_type"));
                    } else {
                        // Rows without lpn_type (returns and transfers) take it from the registry;
                        // a missing registry row gives type 1.
                        DataRow drLpnReg = DataRowImpl.create().setString("lpn", innerLpn);
                        drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 0L);
                        if (drLpnReg != null && 2 == drLpnReg.getInt("lpn_type")) {
                            innerLpnTreeData.setInt("lpn_type", 2);
                        } else {
                            innerLpnTreeData.setInt("lpn_type", 1);
                        }

                    }
                }
                // 已出库时数量取mn的数据
                if (tag == 2) {
                    // lpn_mp_stat 0 shows the initial quantity, any other state the remaining
                    // quantity.
                    int lpnMpStat = drInnerLpn.getInt("lpn_mp_stat");
                    // lpn_mp_stat为0时取初始数量,否则取剩余数量
                    if (0 == lpnMpStat) {
                        innerLpnTreeData.setNumeric("lpn_qty", drInnerLpn.getNumeric("lpn_init_qty"));
                    } else {
                        innerLpnTreeData.setNumeric("lpn_qty", drInnerLpn.getNumeric("remain_qty"));
                    }
                } else {
                    innerLpnTreeData.setNumeric("lpn_qty", drInnerLpn.getNumeric("lpn_qty"));
                }
                innerLpnTreeData.setString("ext_lpn", drInnerLpn.getString("ext_lpn"));
                innerLpnTreeData.setString("parent_tree_node", drInnerLpn.getString("ext_lpn"));
                innerLpnTreeData.setObject("mtrl_code", drInnerLpn.getString("mtrl_code"));
                // 明细包箱层级
                innerLpnTreeData.setInt("level", packLpnTreeData.getInt("level") + 1);
                // The keys kept here are what saveByParentNotChecked and
                // saveByCurCkTypeIsPackWithNotCkChildData use to find the row again: lpn_id for
                // stock, return keys for returns, scfm_id for transfers.
                DataRow updateInnerLpnCondition = new DataRowImpl();

                // 已入库tag1，已出库tag2 赋值updateCondition
                if (tag == 1 || tag == 2) {
                    updateInnerLpnCondition.setObject("lpn_id", drInnerLpn.getObject("lpn_id"));
                    updateInnerLpnCondition.setObject("store_code", drInnerLpn.getObject("store_code"));
                    updateInnerLpnCondition.setObject("storeloc_code", drInnerLpn.getObject("storeloc_code"));
                    updateInnerLpnCondition.setObject("lpn_qty", drInnerLpn.getObject("lpn_qty"));
                    updateInnerLpnCondition.setObject("loc_stat", drInnerLpn.getObject("loc_stat"));
                    updateInnerLpnCondition.setObject("qlty_stat", drInnerLpn.getObject("qlty_stat"));
                    updateInnerLpnCondition.setObject("msd_stat", drInnerLpn.getObject("msd_stat"));
                    updateInnerLpnCondition.setObject("lpn_lock_type", drInnerLpn.getObject("lpn_lock_type"));
                    updateInnerLpnCondition.setObject("is_useup", drInnerLpn.getObject("is_useup"));
                    updateInnerLpnCondition.setObject("is_rc", drInnerLpn.getObject("is_rc"));
                }

                if (tag == 3) {
                    updateInnerLpnCondition.setObject("ro_code", drInnerLpn.getObject("ro_code"));
                    updateInnerLpnCondition.setObject("seq", drInnerLpn.getObject("seq"));
                    updateInnerLpnCondition.setObject("sub_seq", drInnerLpn.getObject("sub_seq"));
                    updateInnerLpnCondition.setObject("ro_lpn_stat", drInnerLpn.getObject("ro_lpn_stat"));

                }

                if (tag == 4) {
                    updateInnerLpnCondition.setObject("scfm_id", drInnerLpn.getObject("scfm_id"));
                    updateInnerLpnCondition.setObject("scfm_code", drInnerLpn.getObject("scfm_code"));
                    updateInnerLpnCondition.setObject("seq", drInnerLpn.getObject("seq"));
                    updateInnerLpnCondition.setObject("sub_seq", drInnerLpn.getObject("sub_seq"));
                }
                innerLpnTreeData.setObject("update_condition", updateInnerLpnCondition);

                innerLpnTreeData.setObject("extend", innerLpnExtend);
                treeDataTable.add(innerLpnTreeData);
            });
        }

        // Only the tree table is returned; no total quantity is added for the box tree.
        DataRow result = new DataRowImpl();
        result.setObject(BS_LPN_TREE_DATA_TABLE, treeDataTable);
        return result;

    }

    /**
     * 存放包箱库存更新的旧值条件
     *
     * @param updatedLpnStockDataRow 待更新的lpn库存数据
     * @param oldLpnStockDataRow     旧lpn库存数据
     */
    private void updateLpnStockCondition(DataRow updatedLpnStockDataRow, DataRow oldLpnStockDataRow) {
        // These twelve columns are copied with an old_ prefix into the update row, next to
        // whatever new values the caller sets.
        final String[] commonCondition = {"lpn_id", "org_code", "lpn", "store_code", "mtrl_code", "lpn_qty",
                "loc_stat", "qlty_stat", "msd_stat", "lpn_lock_type", "is_useup", "is_rc"};
        for (String condition : commonCondition) {
            updatedLpnStockDataRow.setObject("old_" + condition, oldLpnStockDataRow.getObject(condition));
        }
    }

    /**
     * 查询扫描码所在的整棵SN TREE并生成表格数据
     *
     * @param params params入参
     * @return result输出参数
     */
    private DataRow showExtLpnIsSeqTreeTable(DataRow params) {
        // Builds the serial tree under the outermost box of ext_lpn, with suggested split
        // quantities, display flags and the box total.
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn"}, 3L);

        DataRow result = new DataRowImpl();
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");

        // 获取扫描码最外层包箱库存
        DataRow drTopLpnStock = wmsStockPackService.getTopLpnStockByCurLpn(extLpn, orgCode);
        // 校验仓库权限
        wmsStockPackService.checkStorePower(orgCode, drTopLpnStock.getString("store_code"));
        // 校验物料权限
        String mtrlCode = drTopLpnStock.getString("mtrl_code");
        // Store and material permission are checked on the outermost stock each time the tree is
        // built.
        wmsStockPackService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));

        // 查询bs_sn_tree中最外层包箱下的所有节点
        DataRow drTopLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(drTopLpnStock.getString("lpn"), orgCode);
        // The outermost box's own path plus % selects its node and every node below it.
        String topNodePath = drTopLpnSnTree.getString("node_path");
        String querySnTree = getSelectSnTreeSql() + "where org_code = :org_code and node_path like :node_path_like \n"
                + "order by node_level";
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("node_path_like", topNodePath + "%");
        // Ordered by node_level so the first row is the outermost box.
        DataTable snTreeTable = masterDaoHelper.select(querySnTree, queryParams);

        // 获取最外层包箱lpn
        String topLpn = snTreeTable.get(0).getString("lpn");
        // 统计末级明细
        int endNodeNum = countEndNode(snTreeTable);

        // 获取最外层的包箱数量
        BigDecimal lpnTotalQty = drTopLpnStock.getNumeric("lpn_qty");
        // The outermost box's quantity is returned as lpn_total_qty, the ceiling used by
        // checkUnpackQty and the save.
        result.setNumeric("lpn_total_qty", lpnTotalQty);

        // 判断包箱数量是否能被末级明细个数整除
        BigDecimal[] divideResult = lpnTotalQty.divideAndRemainder(BigDecimal.valueOf(endNodeNum));
        // 如果能则平均赋值给所有末级明细
        if (divideResult[1].compareTo(BigDecimal.ZERO) == 0) {
            // Example: 12 in the box over 4 end nodes gives 3 each; 10 over 4 leaves remainder 2
            // and takes the else branch.
            BigDecimal lpnRqty = divideResult[0];
            // 先赋值末级明细
            snTreeTable.forEach(snTreeData -> {
                // End nodes, those without the is_not_end_node mark, get the even share.
                if (snTreeData.notExistsOrIsEmpty("is_not_end_node")) {
                    snTreeData.setNumeric("lpn_r_qty", lpnRqty);
                }
            });
            // 再累计中间包数据
            snTreeTable.forEach(notEndNodeSnTree -> {
                // Each intermediate node gets the sum of the end nodes whose path starts with its
                // path; with 3 per end node, a box over two end nodes shows 6.
                if (notEndNodeSnTree.existsAndNotEmpty("is_not_end_node")) {
                    // 找出当前节点下的所有末级节点
                    List<DataRowImpl> endNodeList = snTreeTable.stream()
                            .filter(dataRow -> dataRow.notExistsOrIsEmpty("is_not_end_node") && dataRow.getString("node_path")
                                    .startsWith(notEndNodeSnTree.getString("node_path")))
                            .collect(Collectors.toList());

                    BigDecimal notEndNodeLpnQty = endNodeList.stream().map(dataRow -> dataRow.getNumeric("lpn_r_qty"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    notEndNodeSnTree.setNumeric("lpn_r_qty", notEndNodeLpnQty);
                }
            });
        } else {
            // 不能整除时只为最外层包箱赋值数量
            snTreeTable.forEach(snTreeData -> {
                // When the total does not divide evenly only the outermost row shows a quantity
                // and every other row is null.
                if (topLpn.equals(snTreeData.getString("lpn"))) {
                    snTreeData.setNumeric("lpn_r_qty", lpnTotalQty);
                } else {
                    snTreeData.setNull("lpn_r_qty");
                }
            });
        }

        // The rows of the query result, now marked and filled with quantities, are copied one by
        // one into the display table.
        List<DataRowImpl> extLpnSnTreeTable = snTreeTable.getRows();

        DataTable treeTable = new DataTable();
        treeTable.setColumnAttribute(snTreeTable.getColumnAttributeByCode("global_id"));
        treeTable.setColumnAttribute(snTreeTable.getColumnAttributeByCode("sn_tree_node"));
        treeTable.setColumnAttribute(snTreeTable.getColumnAttributeByCode("org_code"));
        treeTable.setColumnAttribute(snTreeTable.getColumnAttributeByCode("node_path"));
        treeTable.setColumnAttribute(snTreeTable.getColumnAttributeByCode("node_level"));
        treeTable.setColumnAttribute(snTreeTable.getColumnAttributeByCode("ext_lpn"));
        treeTable.setColumnAttribute(snTreeTable.getColumnAttributeByCode("lpn"));
        // 层级
        ColumnAttribute levelAttribute = new ColumnAttribute("level", "i");
        // 包箱数量
        ColumnAttribute lpnQtyAttribute = new ColumnAttribute("lpn_r_qty", "n");
        // 表格扩展数据
        ColumnAttribute extendAttribute = new ColumnAttribute("extend", "o");
        // 树节点值
        ColumnAttribute treeNodeAttribute = new ColumnAttribute("tree_node");
        // 树父节点值
        ColumnAttribute parentTreeNodeAttribute = new ColumnAttribute("parent_tree_node");
        // 非末级明细标识
        ColumnAttribute isNotEndNodeAttr = new ColumnAttribute("is_not_end_node");
        treeTable.setColumnAttribute(lpnQtyAttribute);
        treeTable.setColumnAttribute(levelAttribute);
        treeTable.setColumnAttribute(extendAttribute);
        treeTable.setColumnAttribute(treeNodeAttribute);
        treeTable.setColumnAttribute(parentTreeNodeAttribute);
        treeTable.setColumnAttribute(isNotEndNodeAttr);

        // Levels are relative to the first row, the outermost box, so it shows level 0.
        int curExtLpnNodeLevel = extLpnSnTreeTable.get(0).getInt("node_level");
        for (int i = 0; i < extLpnSnTreeTable.size(); i++) {
            DataRow snTreeData = extLpnSnTreeTable.get(i);
            DataRowImpl snTreeRow = new DataRowImpl();
            // 明细包箱lpn
            String seqLpn = snTreeData.getString("lpn");
            // 明细包的相对层级
            int seqLpnNodeLevel = snTreeData.getInt("node_level") - curExtLpnNodeLevel;

            // node_level stays absolute next to the relative level, because
            // saveUnpackForExtLpnIsSeq compares it with the database.
            snTreeRow.setString("global_id", snTreeData.getString("global_id"));
            snTreeRow.setString("sn_tree_node", snTreeData.getString("sn_tree_node"));
            snTreeRow.setString("org_code", snTreeData.getString("org_code"));
            snTreeRow.setString("node_path", snTreeData.getString("node_path"));
            snTreeRow.setInt("node_level", snTreeData.getInt("node_level"));
            snTreeRow.setInt("level", seqLpnNodeLevel);
            snTreeRow.setString("ext_lpn", snTreeData.getString("ext_lpn"));
            snTreeRow.setString("parent_tree_node", snTreeData.getString("ext_lpn"));
            snTreeRow.setString("tree_node", seqLpn);
            snTreeRow.setString("lpn", seqLpn);
            snTreeRow.setObject("lpn_r_qty", snTreeData.getObject("lpn_r_qty"));
            // 标识该节点是否是末级节点
            if (snTreeData.existsAndNotEmpty("is_not_end_node")) {
                // Rows without the mark get an explicit "n", so the client always receives a
                // value.
                snTreeRow.setObject("is_not_end_node", snTreeData.getObject("is_not_end_node"));
            } else {
                snTreeRow.setObject("is_not_end_node", "n");
            }
            boolean isNotEndNode = "y".equals(snTreeRow.getString("is_not_end_node"));

            DataRow extend = new DataRowImpl();
            // 最外层包箱不允许被选择
            if (i == 0) {
                // The outermost box can be neither chosen nor edited.
                extend.setString("is_choose", "n");
                extend.setString("is_edit", "n");
                extend.setObject("edit_column", null);
            } else {
                extend.setString("is_choose", "y");
                // 非末级明细不能编辑
                if (isNotEndNode) {
                    extend.setString("is_edit", "n");
                    extend.setObject("edit_column", null);
                } else {
                    // Only end nodes are editable, and only in lpn_r_qty; intermediate quantities
                    // are derived from their end nodes.
                    extend.setString("is_edit", "y");
                    extend.setObject("edit_column", new String[]{"lpn_r_qty"});
                }
            }

            // 如果为扫描包箱码标红
            if (extLpn.equals(seqLpn)) {
                extend.setString("is_highlight", "y");
            } else {
                extend.setString("is_highlight", "n");
            }
            snTreeRow.setObject("extend", extend);
            treeTable.add(snTreeRow);
        }

        // The tree table joins lpn_total_qty in the same result row.
        result.setObject(BS_SN_TREE_DATA_TABLE, treeTable);
        return result;
    }

    // 统计末级明细,并标记非末级节点
    private int countEndNode(DataTable snTreeTable) {
        // 非末级节点数量
        int notEndNodeNum = 0;
        // 遍历当前包箱下的所有节点
        for (DataRow curSnTreeData : snTreeTable.getRows()) {
            // Each node is tested against every other node's path.
            String curSnTreeNode = curSnTreeData.getString("sn_tree_node");
            // 遍历所有的节点数据,用于比较是否是末级节点
            for (DataRow compSnTreeData : snTreeTable.getRows()) {
                String compSnTreeNode = compSnTreeData.getString("sn_tree_node");
                String compNodePath = compSnTreeData.getString("node_path");
                // 自己不和自己比较
                if (curSnTreeNode.equals(compSnTreeNode)) {
                    continue;
                }
                // 其他节点路径包含当前节点,则当前节点不是末级节点
                if (compNodePath.contains(curSnTreeNode)) {
                    // A node appearing in another node's path has children; it is marked and
                    // counted once thanks to the break. Example: ".A.", ".A.B.", ".A.C." mark A
                    // only, so 3 - 1 = 2 end nodes.
                    ++notEndNodeNum;
                    curSnTreeData.setString("is_not_end_node", "y");
                    break;
                }
            }
        }

        // 返回末级节点数量
        return snTreeTable.size() - notEndNodeNum;
    }

}
