/*
 * Validates and carries out a CTU put-away flow: an outer pack LPN is checked, inner LPNs are
 * scanned and bound into it, a pick desk and a target point, shelf device or roadway are
 * validated, a free storage location is recommended, and an RCS put-in task is created. Each
 * public method takes a mutable DataRow, rejects bad input with BusinessException, and asks the
 * client for confirmation with ClientConfirmException. Results are written back into the same row
 * for the next step. checkPickdeskCode supplies agv_rcs_code, building and floor, which the point,
 * device and roadway checks require. storelocRecommend is the single query that builds
 * recommendations for those checks and for checkPutInPackLpn.
 */
package com.renvevex.ims.common.service.wms.putinmanage;

import com.renvevex.ims.bs.service.BsAgvCommonService;
import com.renvevex.ims.bs.service.BsAgvLpnPointBindService;
import com.renvevex.ims.bs.service.BsAgvService;
import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsStockPackService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no mutable state of its own beyond the injected services and constants, so every call
 * works only on the DataRow it is passed and on the database.
 */
public class WmsCtuStorelocBindService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsAgvCommonService bsAgvCommonService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsAgvService bsAgvService;
    @Autowired
    private BsAgvLpnPointBindService bsAgvLpnPointBindService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;
    /**
     * Supplies the user store and material permission checks that run before any binding or task
     * is created.
     */
    @Autowired
    private WmsStorelocBindService wmsStorelocBindService;
    /**
     * Reports the pack status of an LPN as a numeric tag and performs the actual pack binding in
     * saveCtuPack.
     */
    @Autowired
    private WmsStockPackService wmsStockPackService;
    /**
     * Stores the CTU put-in task record once checkPutInPackLpn has built saveParams.
     */
    @Autowired
    private WmsCtuInRcsTaskService wmsCtuInRcsTaskService;
    /**
     * Wraps the dock-roller API call that is made when the pick desk is flagged is_dock_roller.
     */
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    /**
     * Key in params. Only the value "y" makes recommendStorelocForPutIn choose the location
     * itself; any other value, including the "n" set by checkStorelocPointCode, makes it use
     * storeloc_point_code.
     */
    public static final String IS_RECOMMEND_STORELOC = "is_recommend_storeloc";

    /**
     * Key carrying RECOMMEND_BY_SWH_DEV or RECOMMEND_BY_SWH_ROADWAY. The device and roadway checks
     * copy it into their query rows because storelocRecommend requires it.
     */
    public static final String RECOMMEND_TYPE = "recommend_type";

    /**
     * Confirmation keys. A ClientConfirmException carries one of them, and the client resubmits
     * with that key set to "y"; an absent key or "n" raises the prompt again.
     */
    public static final String CONFIRM_SEQ_AGAIN_BIND_STORELOC = "confirm_seq_again_bind_storeloc";

    public static final String CONFIRM_SEQ_REMOVE_PACK_BIND = "confirm_seq_remove_pack_bind";

    public static final String CONFIRM_PACK_AGAIN_BIND_STORELOC = "confirm_pack_again_bind_storeloc";

    public static final String CONFIRM_PACK_CHANGE_PACK = "confirm_pack_change_pack";
    /**
     * 按照电子货架分区推荐
     */
    public static final int RECOMMEND_BY_SWH_DEV = 1;
    /**
     * 按照巷道分区推荐
     */
    public static final int RECOMMEND_BY_SWH_ROADWAY = 2;

    /**
     * Checks the scanned outer pack LPN and fills params with its registration fields and pack
     * status. When the LPN is a tree node with stock under it, the method also checks material
     * permission and records a bulk flag for the LPN in bs_agv_lpn_attr, inserting or updating
     * that row. When the LPN already has a parent, the client must confirm with
     * confirm_remove_bind_by_pack = "y".
     */
    public void checkPackLpn(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code","pack_lpn"}, 3L);
        String orgCode = params.getString("org_code");
        String packLpn = params.getString("pack_lpn");
        String message = "";
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("pack_lpn", packLpn);
        // Rejects an LPN that is already bound to a storage location and returns its registration
        // row, which supplies the type fields copied into params below.
        DataRow drPackLpnReg = commonCheckForPackLpn(queryParams);
        // Exposed under ext_lpn_type because this LPN is the outer (ext) LPN in the later pack
        // binding.
        params.setInt("ext_lpn_type", drPackLpnReg.getInt("lpn_type"));
        params.addAll(drPackLpnReg, new String[]{"lpn_use_type", "lpn_crs_type", "lpn_md_code"});

        // 判断包装号是否已有父级箱号
        DataRow packParams = new DataRowImpl();
        packParams.setString("org_code", orgCode);
        packParams.setString("ext_lpn", packLpn);
        // The result carries a tag. Tag 0 is the plain case, tags 2, 3 and 4 are rejected below,
        // and any other tag goes on to the tree and stock checks.
        DataRow packLpnResult = wmsStockPackService.checkExtLpnIsPack(packParams);
        // Every column of the status result, including tag, is merged into params for the caller.
        params.addAll(packLpnResult);
        int tag = packLpnResult.getInt("tag");
        // Tag 0 returns before the tree lookup, so bs_agv_lpn_attr is maintained only for tags
        // that are not 0, 2, 3 or 4.
        if(tag == 0){
            // 正常流程，该包装号无父级箱号
            return;
        } else if (tag == 2) {
            String packLpnMsg = messageHelper.getColumn("pack_lpn");
            String mnCode = packLpnResult.getString("mn_code");
            int mnSrcType = packLpnResult.getInt("mn_src_type");
            // mn_src_type 2 labels the note as mo_code; every other value labels it as pmn_code.
            // Both cases use message wms.msg.1059.
            if(2 == mnSrcType){
                // 该包装号已占用入库单上架
                message = messageHelper.getAsFormat("wms.msg.1059",
                        new Object[]{packLpnMsg, packLpn,
                                messageHelper.getColumn("mo_code"), mnCode});
            } else{
                // 该包装号已占用移库单上架
                message = messageHelper.getAsFormat("wms.msg.1059",
                        new Object[]{packLpnMsg, packLpn,
                                messageHelper.getColumn("pmn_code"), mnCode});
            }
            throw new BusinessException(message);
        } else if (tag == 3) {
            // 包装号正在出库
            message = messageHelper.getAsFormat("wms.msg.1060",
                    new Object[]{messageHelper.getColumn("pack_lpn"), packLpn,
                            packLpnResult.getString("ro_code")});
            throw new BusinessException(message);
        } else if (tag == 4) {
            // 包装号已生成拣货任务
            message = messageHelper.getAsFormat("wms.msg.1061",
                    new Object[]{messageHelper.getColumn("pack_lpn"), packLpn,
                            packLpnResult.getString("scfm_code")});
            throw new BusinessException(message);
        }
        // 正常流程, 包装号不存在父级箱号, 判断是否存在子级序列号
        DataRow drPackLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(packLpn, orgCode);
        if(drPackLpnTree == null){
            // 当前包装号不是树结构中的父级箱号，正常流程，无序列号子级
            return;
        } else if(drPackLpnTree.existsAndNotEmpty("ext_lpn")){
            // 该包装号已有父级包装号，弹出交互框确认是否解绑扫入的包装号
            boolean isConfirm = params.existsAndNotEmpty("confirm_remove_bind_by_pack")
                    && "y".equals(params.getString("confirm_remove_bind_by_pack"));
            // Without the "y" flag the client is asked to confirm unbinding the LPN from its
            // existing parent; after a resubmit with "y" the flow continues.
            if(!isConfirm){
                message = messageHelper.getAsFormat("wms.msg.0216", new Object[]{packLpn});
                throw new ClientConfirmException("confirm_remove_bind_by_pack", message);
            }
        }
        // Appending "%" turns the node path into a prefix pattern. The query below then matches
        // every tree row whose node_path starts with this LPN's path.
        String nodePathLike = drPackLpnTree.getString("node_path") + "%";
        queryParams.setString("node_path_like", nodePathLike);
        // Selects stock rows whose ext_lpn is any matched tree node, limited to loc_stat 1 and a
        // positive quantity. The left join keeps a stock row even when bs_mtrl has no row for it,
        // leaving pack_qty null.
        String queryPackLpnStock = "select a.lpn_id, a.lpn, a.mtrl_code, a.init_lqty, a.lpn_qty, b.pack_qty \n" +
                " from bs_lpn_stock a \n" +
                " left join bs_mtrl b on b.mtrl_code = a.mtrl_code and b.org_code = a.org_code \n" +
                " where exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn = x.lpn \n" +
                " and x.org_code = :org_code and x.node_path like :node_path_like) \n" +
                " and a.loc_stat =1 and a.lpn_qty > 0 \n";
        DataTable dsPackLpnStock = masterDaoHelper.select(queryPackLpnStock, queryParams);
        // With no such stock there is nothing to classify, so no bs_agv_lpn_attr row is written.
        if(dsPackLpnStock.isEmpty()){
            // 包装号下无有效库存，正常流程
            return;
        }
        // Permission is checked once against the distinct material codes, e.g. rows M1, M1, M2
        // give [M1, M2].
        List<String> mtrlCodes = dsPackLpnStock.stream().map(row -> row.getString("mtrl_code"))
                .distinct().collect(Collectors.toList());
        wmsStorelocBindService.checkUserMtrlPower(params, mtrlCodes);
        // Only the first row's material is stored on the attribute record, even when the pack
        // holds several materials.
        String mtrlCode = dsPackLpnStock.get(0).getString("mtrl_code");
        // 扫入的包装号含有序列号子级库存，校验是否是拆零物料， 判断是否新建容器属性表
        String aisBulk = "n";
        // Org parameter bsp061 is passed into each isBulkMtrl call together with the row
        // quantities.
        int bsp061 = bsOrgPrmService.getInt(orgCode, "bsp061", true);
        DataRow bulkParams = new DataRowImpl();
        bulkParams.setInt("bsp061", bsp061);
        // The flag becomes "y" as soon as any row is bulk and the loop stops there. It stays "n"
        // only when every row is non-bulk.
        for (DataRow dataRow : dsPackLpnStock.getRows()) {
            // 校验该物料是否为拆零物料
            bulkParams.setNumeric("pack_qty", dataRow.getNumeric("pack_qty"));
            bulkParams.setNumeric("lpn_qty", dataRow.getNumeric("lpn_qty"));
            bulkParams.setNumeric("init_lqty", dataRow.getNumeric("init_lqty"));
            boolean isBulk = bsLpnStockService.isBulkMtrl(bulkParams);
            if(isBulk){
                aisBulk = "y";
                break;
            }
        }
        // The attribute row is looked up by lpn alone. queryParams still supplies pack_lpn for the
        // bind variable.
        String queryLpnAttr = "select a.lpn, a.mtrl_code, a.is_bulk from bs_agv_lpn_attr a " +
                "where a.lpn = :pack_lpn";
        DataRow dsPackLpnAttr = masterDaoHelper.selectOne(queryLpnAttr, queryParams);
        // No attribute row yet, so one is inserted with the first material and the computed bulk
        // flag.
        if(dsPackLpnAttr == null){
            // 不存在父级包装号的属性记录，新建
            DataRow newLpnAttrRow = new DataRowImpl();
            newLpnAttrRow.setString("lpn", packLpn);
            newLpnAttrRow.setString("org_code", orgCode);
            newLpnAttrRow.setString("mtrl_code", mtrlCode);
            newLpnAttrRow.setString("is_bulk", aisBulk);
            this.masterDaoHelper.insertTable("bs_agv_lpn_attr", newLpnAttrRow);
        } else if(!aisBulk.equals(dsPackLpnAttr.getString("is_bulk"))){
            // 当前包装号存在拆零属性，但与此包装号内的物料属性对不上，修改
            DataRow updateLpnAttrRow = new DataRowImpl();
            // The old_ keys carry the values just read, and mtrl_code and is_bulk carry the new
            // ones. The update runs only when the bulk flag differs, so a change of first material
            // alone is not written.
            updateLpnAttrRow.setObject("old_lpn", packLpn);
            updateLpnAttrRow.setObject("old_mtrl_code", dsPackLpnAttr.getObject("mtrl_code"));
            updateLpnAttrRow.setObject("old_is_bulk", dsPackLpnAttr.getObject("is_bulk"));
            updateLpnAttrRow.setObject("mtrl_code", mtrlCode);
            updateLpnAttrRow.setObject("is_bulk", aisBulk);
            this.masterDaoHelper.updateTable("bs_agv_lpn_attr", updateLpnAttrRow);
        }
    }

    /**
     * Checks the inner LPN decoded from inner_lpn_qrcode before it is bound into pack_lpn. A
     * serial (lpn_type 1) is checked on its own stock row; a pack is checked across all stock
     * under its tree node. Stock already on a location, an existing parent and a change of main
     * pack each need client confirmation. The method writes inner_lpn_type, mtrl_code and
     * store_code into params. When org parameter bsp144 is 1 it also rejects binding bulk stock
     * with non-bulk stock.
     */
    public void checkInnerLpn(DataRow params) {
        checkHelper.checkParams(params,
                new String[]{"org_code", "pack_lpn", "lpn_use_type", "inner_lpn_qrcode"},
                3L);
        String orgCode = params.getString("org_code");
        String packLpn = params.getString("pack_lpn");
        DataRow explainParams = new DataRowImpl();
        explainParams.setString("org_code", orgCode);
        explainParams.setString("lpn_qrcode", params.getString("inner_lpn_qrcode"));
        // The QR code is resolved to an LPN and stored in params as inner_lpn before the status
        // check, which receives params rather than queryParams.
        String lpn = bsIdQrcodeService.getLpn(explainParams);
        params.setString("inner_lpn", lpn);
        String message = "";
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("pack_lpn", packLpn);
        // The key "lpn" is used both for the bs_lpn_stock lookup of a serial and as the tree root
        // for getPackLpnStock.
        queryParams.setString("lpn", lpn);
        DataRow innerLpnResult = wmsStockPackService.checkInnerLpn(params);
        // lpn_type picks the serial branch (1) or the pack branch (any other value). tag is
        // handled like the outer check, except that this method has no early return for tag 0.
        int lpnType = innerLpnResult.getInt("lpn_type");
        int tag = innerLpnResult.getInt("tag");
        if (tag == 2) {
            String innerLpnMsg = messageHelper.getColumn("inner_lpn");
            String mnCode = innerLpnResult.getString("mn_code");
            int mnSrcType = innerLpnResult.getInt("mn_src_type");
            if(2 == mnSrcType){
                // 该包装号已占用入库单上架
                message = messageHelper.getAsFormat("wms.msg.1059",
                        new Object[]{innerLpnMsg, lpn,
                                messageHelper.getColumn("mo_code"), mnCode});
            } else{
                // 该包装号已占用移库单上架
                message = messageHelper.getAsFormat("wms.msg.1059",
                        new Object[]{innerLpnMsg, lpn,
                                messageHelper.getColumn("pmn_code"), mnCode});
            }
            throw new BusinessException(message);
        } else if (tag == 3) {
            // 入库箱正在出库,无法扫入包装号
            message = messageHelper.getAsFormat("wms.msg.1060",
                    new Object[]{messageHelper.getColumn("inner_lpn"), lpn,
                            innerLpnResult.getString("ro_code")});
            throw new BusinessException(message);
        } else if (tag == 4) {
            // 入库箱已生成拣货任务
            message = messageHelper.getAsFormat("wms.msg.1061",
                    new Object[]{messageHelper.getColumn("inner_lpn"), lpn,
                            innerLpnResult.getString("scfm_code")});
            throw new BusinessException(message);
        }
        // These defaults cover a skipped branch. For a pack with no stock, mtrl_code and
        // store_code stay null and the bulk loop at the end iterates over an empty table.
        DataTable innerLpnStockTable = new DataTable();
        DataRow seqLpnStockRow = new DataRowImpl();
        String mtrlCode = null;
        String storeCode = null;
        if(lpnType == 1){
            // 输入的包装号为序列号
            DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", queryParams, 1L);
            // The serial's stock row is kept so that its quantities and pack_qty can feed the bulk
            // check at the end.
            seqLpnStockRow.addAll(drLpnStock);
            // The stock row serves as the key for the material lookup, and its pack_qty is added
            // to seqLpnStockRow.
            DataRow drMtrl = checkHelper.checkData("bs_mtrl", drLpnStock, 1L);
            seqLpnStockRow.setNumeric("pack_qty", drMtrl.getNumeric("pack_qty"));
            storeCode = seqLpnStockRow.getString("store_code");
            mtrlCode = seqLpnStockRow.getString("mtrl_code");
            params.setString("mtrl_name", drMtrl.getString("mtrl_name"));
            params.setString("mtrl_desc", drMtrl.getString("mtrl_desc"));
            // Store permission is checked for the serial's own store and material permission for
            // its single material.
            wmsStorelocBindService.checkUserStorePower(orgCode, storeCode);
            wmsStorelocBindService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
            // The two confirmations are asked one at a time: the location prompt first, then the
            // parent prompt. A serial that is both on a location and inside a pack needs two
            // resubmits, with both flags set to "y".
            if(seqLpnStockRow.existsAndNotEmpty("storeloc_code")
                    && (params.notExistsOrIsEmpty(CONFIRM_SEQ_AGAIN_BIND_STORELOC)
                        || "n".equals(params.getString(CONFIRM_SEQ_AGAIN_BIND_STORELOC)))){
                // 当前序列号已在货位上，提示用户是否移库
                message = messageHelper.getAsFormat("wms.msg.1062",
                        new Object[]{lpn, seqLpnStockRow.getString("storeloc_code")});
                throw new ClientConfirmException(CONFIRM_SEQ_AGAIN_BIND_STORELOC, message);
            }
            if(seqLpnStockRow.existsAndNotEmpty("ext_lpn")
                    && (params.notExistsOrIsEmpty(CONFIRM_SEQ_REMOVE_PACK_BIND)
                        || "n".equals(params.getString(CONFIRM_SEQ_REMOVE_PACK_BIND)))){
                // 当前序列号已有父级箱号，提示用户是否解绑
                message = messageHelper.getAsFormat("wms.msg.1063",
                        new Object[]{lpn, seqLpnStockRow.getString("ext_lpn")});
                throw new ClientConfirmException(CONFIRM_SEQ_REMOVE_PACK_BIND, message);
            }
        } else{
            // 输入包装号为包装号，校验包装号下所有物料状态
            innerLpnStockTable = getPackLpnStock(queryParams);
            // An empty table skips every pack-level check, including the confirmations.
            if(innerLpnStockTable.isNotEmpty()){
                // The store and material reported back come from the first stock row. Store
                // permission is checked only for that store.
                storeCode = innerLpnStockTable.get(0).getString("store_code");
                mtrlCode = innerLpnStockTable.get(0).getString("mtrl_code");
                wmsStorelocBindService.checkUserStorePower(orgCode, storeCode);
                Set<String> mtrlCodes = new HashSet<>(16);
                // The counters are tallied over every stock row under the inner pack. For example,
                // lock types 0, 2 and 5 give lockCount 2.
                long unknownQltyCount = 0;
                long bindStorelocCount = 0;
                long lockCount = 0;
                for (DataRowImpl drLpnStock : innerLpnStockTable.getRows()) {
                    int lpnLockType = drLpnStock.getInt("lpn_lock_type");
                    if(1 == drLpnStock.getInt("qlty_stat")){
                        unknownQltyCount = unknownQltyCount + 1;
                    }
                    if(drLpnStock.existsAndNotEmpty("storeloc_code")){
                        bindStorelocCount = bindStorelocCount + 1;
                    }
                    if(0 != lpnLockType && 1 != lpnLockType){
                        // 锁定类型0和1以外的库存计为锁定
                        lockCount = lockCount + 1;
                    }
                    mtrlCodes.add(drLpnStock.getString("mtrl_code"));
                }
                // Material permission covers every distinct material under the inner pack, not
                // just the first one.
                wmsStorelocBindService.checkUserMtrlPower(params, new ArrayList<>(mtrlCodes));
                // The checks run in a fixed order: quality status 1, then locks, then the location
                // confirmation, then the pack-change confirmation. A hard error is therefore
                // reported before any prompt.
                if(unknownQltyCount > 0){
                    // 包装号下存在品质状态为1的库存
                    message = messageHelper.getAsFormat("wms.msg.1064",
                            new Object[]{lpn, unknownQltyCount,
                                    columnMapHelper.getColumnValueName("qlty_stat", 1)});
                    throw new BusinessException(message);
                }
                if(lockCount > 0){
                    // 包装号下存在锁定的库存
                    message = messageHelper.getAsFormat("wms.msg.1065", new Object[]{lpn, lockCount});
                    throw new BusinessException(message);
                }
                if(bindStorelocCount > 0
                        && (params.notExistsOrIsEmpty(CONFIRM_PACK_AGAIN_BIND_STORELOC)
                            || "n".equals(params.getString(CONFIRM_PACK_AGAIN_BIND_STORELOC)))){
                    // 包装号下已有库存在货位上，提示用户是否移库
                    message = messageHelper.getAsFormat("wms.msg.1066",
                            new Object[]{lpn, bindStorelocCount});
                    throw new ClientConfirmException(CONFIRM_PACK_AGAIN_BIND_STORELOC, message);
                }
                // lpn_use_type 1 on the inner LPN makes the client confirm that it will be moved
                // under pack_lpn.
                if(innerLpnResult.getInt("lpn_use_type") == 1
                        && (params.notExistsOrIsEmpty(CONFIRM_PACK_CHANGE_PACK)
                            || "n".equals(params.getString(CONFIRM_PACK_CHANGE_PACK)))){
                    // 提示用户是否更改包装号的包装操作单位
                    message = messageHelper.getAsFormat("wms.msg.1067",
                            new Object[]{lpn, columnMapHelper.getColumnValueName("lpn_use_type",
                                    1), packLpn});
                    throw new ClientConfirmException(CONFIRM_PACK_CHANGE_PACK, message);
                }
            }
        }
        // These are written before the bsp144 switch, so the caller receives them even when the
        // bulk comparison is skipped.
        params.setInt("inner_lpn_type", lpnType);
        params.setString("mtrl_code", mtrlCode);
        params.setString("store_code", storeCode);
        // 参数bsp144为1时，校验父级包装号与扫入内容的拆零属性是否一致
        int bsp144 = bsOrgPrmService.getInt(orgCode, "bsp144", true);
        // Any value other than 1 turns off the bulk/non-bulk mixing check.
        if(bsp144 != 1){
            // 当前参数不去校验是否混放拆零物料和整件物料
            return;
        }
        // 校验物料是否拆零
        DataRow queryExtParams = DataRowImpl.create().setString("org_code", orgCode)
                .setString("lpn", packLpn);
        // The outer pack's stock is read the same way as the inner pack's. An outer pack without
        // stock accepts any inner content.
        DataTable extLpnStockTable = getPackLpnStock(queryExtParams);
        if(extLpnStockTable.isEmpty()){
            // 父级包装号下无库存，无需校验
            return;
        }
        // The outer flag is "y" when any stock row under the outer pack is bulk.
        String extIsBulk = "n";
        int bsp061 = bsOrgPrmService.getInt(orgCode, "bsp061", true);
        DataRow bulkParams = new DataRowImpl();
        bulkParams.setInt("bsp061", bsp061);
        for (DataRow dataRow : extLpnStockTable.getRows()) {
            // 校验该物料是否为拆零物料
            bulkParams.setNumeric("pack_qty", dataRow.getNumeric("pack_qty"));
            bulkParams.setNumeric("lpn_qty", dataRow.getNumeric("lpn_qty"));
            bulkParams.setNumeric("init_lqty", dataRow.getNumeric("init_lqty"));
            boolean isBulk = bsLpnStockService.isBulkMtrl(bulkParams);
            if(isBulk){
                extIsBulk = "y";
                break;
            }
        }
        String aisBulk = "n";
        // For a serial the inner flag comes from its single stock row, using pack_qty from
        // bs_mtrl. For a pack it is "y" when any row is bulk.
        if(lpnType == 1){
            bulkParams.setNumeric("pack_qty", seqLpnStockRow.getNumeric("pack_qty"));
            bulkParams.setNumeric("lpn_qty", seqLpnStockRow.getNumeric("lpn_qty"));
            bulkParams.setNumeric("init_lqty", seqLpnStockRow.getNumeric("init_lqty"));
            boolean isBulk = bsLpnStockService.isBulkMtrl(bulkParams);
            if(isBulk){
                aisBulk = "y";
            }
        } else{
            for (DataRow dataRow : innerLpnStockTable.getRows()) {
                // 校验该物料是否为拆零物料
                bulkParams.setNumeric("pack_qty", dataRow.getNumeric("pack_qty"));
                bulkParams.setNumeric("lpn_qty", dataRow.getNumeric("lpn_qty"));
                bulkParams.setNumeric("init_lqty", dataRow.getNumeric("init_lqty"));
                boolean isBulk = bsLpnStockService.isBulkMtrl(bulkParams);
                if(isBulk){
                    aisBulk = "y";
                    break;
                }
            }
        }
        // The message depends on the inner flag and the LPN type. For example, a bulk serial into
        // a non-bulk pack gives wms.msg.1069, and a whole-unit pack into a bulk pack gives
        // wms.msg.1070.
        if(!aisBulk.equals(extIsBulk)){
            // 父级包装号和绑定的包装号存在拆零和非拆零状态不匹配
            if("y".equals(aisBulk)){
                if(lpnType == 1){
                    // 拆零序列号不允许和父级包装号绑定
                    message = messageHelper.getAsFormat("wms.msg.1069",
                            new Object[]{lpn, packLpn});
                } else{
                    // 拆零包装号不允许和父级包装号绑定
                    message = messageHelper.getAsFormat("wms.msg.1071",
                            new Object[]{lpn, packLpn});
                }
            }
            if("n".equals(aisBulk)){
                if(lpnType == 1){
                    // 整件序列号不允许和父级包装号绑定
                    message = messageHelper.getAsFormat("wms.msg.1068",
                            new Object[]{lpn, packLpn});
                } else{
                    // 整件包装号不允许和父级包装号绑定
                    message = messageHelper.getAsFormat("wms.msg.1070",
                            new Object[]{lpn, packLpn});
                }
            }
            throw new BusinessException(message);
        }
    }

    /**
     * Returns the stock rows under the tree node of params.lpn, limited to loc_stat 1 and a
     * positive quantity, or an empty table when the LPN has no tree row. checkInnerLpn and
     * saveCtuPack both call it.
     */
    private DataTable getPackLpnStock(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "lpn"}, 3L);
        String orgCode = params.getString("org_code");
        String packLpn = params.getString("lpn");
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        DataTable lpnStockTable = new DataTable();
        DataRow drLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(packLpn, orgCode);
        if(drLpnTree != null){
            // The prefix pattern matches every tree row whose node_path starts with this LPN's
            // path.
            queryParams.setString("node_path_like", drLpnTree.getString("node_path") + "%");
            // Unlike the query in checkPackLpn, the inner join drops stock rows that have no
            // bs_mtrl row, so every returned row carries pack_qty.
            String queryPackLpnStock = " select a.lpn_id, a.org_code, a.lpn, a.lpn_type, a.mtrl_code, a.init_lqty, a.lpn_qty, a.loc_stat, a.qlty_stat,\n" +
                    " a.store_code, a.storeloc_code, a.lotno, a.sku_code, a.is_useup, a.is_scrap, a.dc, a.cust_code, a.msd_stat, \n" +
                    " a.scfm_code, a.ext_lpn, a.is_rc, a.lpn_lock_type, a.ref_lock_code, \n" +
                    " b.pack_qty \n" +
                    " from bs_lpn_stock a \n" +
                    " inner join bs_mtrl b on b.mtrl_code = a.mtrl_code and b.org_code = a.org_code \n" +
                    " where exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn = x.lpn \n" +
                    " and x.org_code = :org_code and x.node_path like :node_path_like) \n" +
                    " and a.loc_stat =1 and a.lpn_qty > 0 \n";
            lpnStockTable = masterDaoHelper.select(queryPackLpnStock, queryParams);
        }
        return lpnStockTable;
    }

    @MasterTransactional
    public void saveCtuPack(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "inner_lpn"}, 3L);
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        String innerLpn = params.getString("inner_lpn");
        // pack_type defaults to 1 and is switched to 2 only in the main-pack branch.
        params.setInt("pack_type", 1);
        DataRow drInnerLpnReg = DataRowImpl.create().setString("lpn", innerLpn);
        // The result is null-checked next, so an unregistered inner LPN takes the serial path.
        drInnerLpnReg = checkHelper.checkData("bs_lpn_reg", drInnerLpnReg, 0L);
        // Registration lpn_type 2 marks the inner LPN as a pack; any other type, or no
        // registration, is handled as a serial.
        boolean innerLpnIsPack = drInnerLpnReg != null && 2 == drInnerLpnReg.getInt("lpn_type");
        if (innerLpnIsPack) {
            DataRow drInnerLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(innerLpn, orgCode);
            int lpnUseType = drInnerLpnReg.getInt("lpn_use_type");
            if (1 == lpnUseType && drInnerLpnTree != null) {
                // 入库箱为主包装箱，直接将其转包到extLpn下
                DataTable oldPackLpnTreeTable = new DataTable();
                // The tree row is wrapped in a one-row table because savePack reads the packs to
                // move from old_pack_lpn_data_table.
                oldPackLpnTreeTable.add((DataRowImpl) drInnerLpnTree);
                // 开始调用移库的方法, 前期已经校验了, 这里将pack_type设置成2, 直接调转包
                params.setInt("pack_type", 2);
                // These keys describe the move: the inner pack's tree row is the old parent data,
                // and ext_lpn becomes new_pack_lpn.
                params.setObject("old_pack_lpn_data_table", oldPackLpnTreeTable);
                params.setString("new_pack_lpn", params.getString("ext_lpn"));
                wmsStockPackService.savePack(params);
            } else {
                // 入库箱是非主包装箱，两者作为子级序列号扫码绑定
                wmsStockPackService.savePack(params);
            }
        } else {
            // 入库箱是序列号，两者作为子级序列号扫码绑定
            wmsStockPackService.savePack(params);
        }
        // The tree row is read after savePack, so it reflects ext_lpn as it is after the binding.
        DataRow drExtLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
        // This row does double duty. It clears ext_lpn in the tree, and with its org_code and lpn
        // it also serves as the input to getPackLpnStock.
        DataRow updateTreeParams = DataRowImpl.create().setString("org_code", orgCode)
                .setString("lpn", extLpn).setNull("ext_lpn");
        // The tree is rewritten only when ext_lpn currently has a parent.
        if (drExtLpnTree != null && drExtLpnTree.existsAndNotEmpty("ext_lpn")) {
            bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(updateTreeParams);
        }
        DataTable packLpnStockTable = getPackLpnStock(updateTreeParams);
        // One update row is reused for every stock row. Its old_ keys are overwritten each time,
        // so every update targets only the current lpn_id.
        DataRow updateLpnStock = DataRowImpl.create().setNull("storeloc_code");
        packLpnStockTable.forEach(drLpnStock -> {
            // Only stock rows that are on a location are updated, so rows without a storeloc_code
            // cause no write.
            if(drLpnStock.existsAndNotEmpty("storeloc_code")){
                // 清空包装号下库存的货位
                updateLpnStock.setObject("old_lpn_id", drLpnStock.getObject("lpn_id"));
                updateLpnStock.setObject("old_storeloc_code", drLpnStock.getObject("storeloc_code"));
                this.masterDaoHelper.updateTable("bs_lpn_stock",updateLpnStock);
            }
        });
    }

    /**
     * Validates the pick desk and its wait-in and work-in points: each must be enabled, on an
     * enabled map and of agv_type 2. It then loads the CTU_IN scene config for the work-in point's
     * RCS type, rejects cross-building and cross-floor scenes, and requires both points to belong
     * to the scene's RCS. The method writes the RCS, points, building, floor, model and
     * pre-schedule values into params for the later steps.
     */
    public void checkPickdeskCode(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "pickdesk_code"}, 3L);
        String orgCode = params.getString("org_code");
        String pickdeskCode = params.getString("pickdesk_code");
        String message = "";
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("pickdesk_code", pickdeskCode);
        // Every join is a left join, so a missing point, RCS or map leaves null columns. The
        // checks below then reject those nulls.
        String queryPickdesk = "select a.pickdesk_code, a.pickdesk_type, a.wait_in_point_code, a.work_in_point_code, a.work_out_point_code, \n" +
                " a.is_valid, b1.agv_type wait_in_agv_type, b2.agv_type work_in_agv_type,b1.is_valid wait_in_point_valid, \n" +
                " b2.is_valid work_in_point_valid, c1.rcs_type wait_in_rcs_type, c2.rcs_type work_in_rcs_type,  \n" +
                " c1.agv_rcs_code wait_in_rcs_code, c2.agv_rcs_code work_in_rcs_code, d1.is_valid wait_in_map_valid, d2.is_valid work_in_map_valid, \n" +
                " d1.agv_map_code wait_in_map_code, d2.agv_map_code work_in_map_code, d2.building work_in_map_build, d2.floor work_in_map_floor  \n" +
                " from bs_agv_pickdesk a \n" +
                " left join bs_agv_point b1 on b1.agv_point_code = a.wait_in_point_code \n" +
                " left join bs_agv_point b2 on b2.agv_point_code = a.work_in_point_code \n" +
                " left join bs_agv_rcs c1 on c1.agv_rcs_code = b1.agv_rcs_code and c1.org_code = b1.org_code \n" +
                " left join bs_agv_rcs c2 on c2.agv_rcs_code = b2.agv_rcs_code and c2.org_code = b2.org_code \n" +
                " left join bs_agv_map d1 on d1.agv_map_code = b1.agv_map_code and d1.agv_rcs_code = b1.agv_rcs_code and d1.org_code = b1.org_code \n" +
                " left join bs_agv_map d2 on d2.agv_map_code = b2.agv_map_code and d2.agv_rcs_code = b2.agv_rcs_code and d2.org_code = b2.org_code \n" +
                " where a.org_code = :org_code and a.pickdesk_code = :pickdesk_code";
        // A missing desk and a disabled desk give different messages.
        DataRow dsPickdesk = masterDaoHelper.selectOne(queryPickdesk, queryParams);
        if(dsPickdesk == null){
            // 巷道口单据不存在
            String[] keyColumnCodes = {"org_code", "pickdesk_code"};
            message = checkHelper.getColumnUndefinedMsg(queryParams, keyColumnCodes);
            throw new BusinessException(message);
        }
        if(!"y".equals(dsPickdesk.getString("is_valid"))){
            // 巷道口单据未启用
            message = checkHelper.getColumnNotEnableMsg(params, new String[]{"org_code", "pickdesk_code"});
            throw new BusinessException(message);
        }
        // The wait-in point is tested in stages: code present, validity present, validity "y", map
        // "y", then agv_type 2. The work-in point gets the same tests from the validity check on.
        if(dsPickdesk.existsAndIsEmpty("wait_in_point_code")){
            // 巷道口的点位为空
            message = messageHelper.getAsFormat("wms.msg.1036",
                    new Object[]{messageHelper.getColumn("pickdesk_code"), pickdeskCode,
                            messageHelper.getColumn("wait_in_point_code")});
            throw new BusinessException(message);
        }
        if(dsPickdesk.existsAndIsEmpty("wait_in_point_valid")){
            // 点位的有效性字段为空
            message = messageHelper.getAsFormat("wms.msg.1094",
                    new Object[]{messageHelper.getColumn("pickdesk_code"), pickdeskCode,
                            messageHelper.getColumn("wait_in_point_code"), dsPickdesk.getString("wait_in_point_code")});
            throw new BusinessException(message);
        }
        if(!"y".equals(dsPickdesk.getString("wait_in_point_valid"))){
            // 点位未启用
            message = messageHelper.getAsFormat("wms.msg.1037",
                    new Object[]{messageHelper.getColumn("pickdesk_code"), pickdeskCode,
                            messageHelper.getColumn("wait_in_point_code"), dsPickdesk.getString("wait_in_point_code")});
            throw new BusinessException(message);
        }
        if(!"y".equals(dsPickdesk.getString("wait_in_map_valid"))){
            // 点位所属地图未启用
            message = messageHelper.getAsFormat("wms.msg.1040",
                    new Object[]{messageHelper.getColumn("pickdesk_code"), pickdeskCode,
                            messageHelper.getColumn("wait_in_point_code"), dsPickdesk.getString("wait_in_point_code"),
                            messageHelper.getColumn("agv_map_code"), dsPickdesk.getString("wait_in_map_code")});
            throw new BusinessException(message);
        }
        // agv_type 2 is the CTU vehicle type required of every point in this flow.
        if(dsPickdesk.getInt("wait_in_agv_type") != 2){
            // 点位的车辆类型不是CTU
            message = messageHelper.getAsFormat("wms.msg.1038",
                    new Object[]{messageHelper.getColumn("pickdesk_code"), pickdeskCode,
                            messageHelper.getColumn("wait_in_point_code"), dsPickdesk.getString("wait_in_point_code"),
                            messageHelper.getColumn("agv_type"),
                            columnMapHelper.getColumnValueName("agv_type", dsPickdesk.getInt("wait_in_agv_type"))});
            throw new BusinessException(message);
        }
        if(dsPickdesk.existsAndIsEmpty("work_in_point_valid")){
            // 点位的有效性字段为空
            message = messageHelper.getAsFormat("wms.msg.1094",
                    new Object[]{messageHelper.getColumn("pickdesk_code"), pickdeskCode,
                            messageHelper.getColumn("work_in_point_code"), dsPickdesk.getString("work_in_point_code")});
            throw new BusinessException(message);
        }
        if(!"y".equals(dsPickdesk.getString("work_in_point_valid"))){
            // 点位未启用
            message = messageHelper.getAsFormat("wms.msg.1037",
                    new Object[]{messageHelper.getColumn("pickdesk_code"), pickdeskCode,
                            messageHelper.getColumn("work_in_point_code"), dsPickdesk.getString("work_in_point_code")});
            throw new BusinessException(message);
        }
        if(!"y".equals(dsPickdesk.getString("work_in_map_valid"))){
            // 点位所属地图未启用
            message = messageHelper.getAsFormat("wms.msg.1040",
                    new Object[]{messageHelper.getColumn("pickdesk_code"), pickdeskCode,
                            messageHelper.getColumn("work_in_point_code"), dsPickdesk.getString("work_in_point_code"),
                            messageHelper.getColumn("agv_map_code"), dsPickdesk.getString("work_in_map_code")});
            throw new BusinessException(message);
        }
        if(dsPickdesk.getInt("work_in_agv_type") != 2){
            // 点位的车辆类型不是CTU
            message = messageHelper.getAsFormat("wms.msg.1038",
                    new Object[]{messageHelper.getColumn("pickdesk_code"), pickdeskCode,
                            messageHelper.getColumn("work_in_point_code"), dsPickdesk.getString("work_in_point_code"),
                            messageHelper.getColumn("agv_type"),
                            columnMapHelper.getColumnValueName("agv_type", dsPickdesk.getInt("work_in_agv_type"))});
            throw new BusinessException(message);
        }

        // The scene and vehicle type are fixed. Only rcs_type varies, and it is taken from the
        // work-in point.
        String sceneCode = "CTU_IN";
        int agvType = 2;
        int rcsType = dsPickdesk.getInt("work_in_rcs_type");
        queryParams.setInt("rcs_type", rcsType);
        queryParams.setInt("agv_type", agvType);
        queryParams.setString("scene_code",sceneCode);
        // Returns the scene configuration row, which supplies the cross-building and cross-floor
        // flags, agv_rcs_code, agv_md_code and the pre-schedule values.
        DataRow dsAgvSceneConfig = bsAgvCommonService.checkSceneAndGetAgvMd(queryParams);
        // A scene flagged "y" for crossing buildings or floors is rejected, because building and
        // floor are fixed from the work-in point's map.
        if("y".equals(dsAgvSceneConfig.getString("is_cross_build"))) {
            // 场景不允许跨楼栋
            message = messageHelper.getAsFormat("wms.msg.1033", new Object[]{orgCode,
                    columnMapHelper.getColumnValueName("rcs_type", rcsType),
                    columnMapHelper.getColumnValueName("agv_type", agvType),
                    sceneCode, messageHelper.getColumn("agv_md_code"), dsAgvSceneConfig.getString("agv_md_code"),
                    messageHelper.get("wms.msg.1034")});
            throw new BusinessException(message);
        }
        if("y".equals(dsAgvSceneConfig.getString("is_cross_floor"))) {
            // 场景不允许跨楼层
            message = messageHelper.getAsFormat("wms.msg.1033", new Object[]{orgCode,
                    columnMapHelper.getColumnValueName("rcs_type", rcsType),
                    columnMapHelper.getColumnValueName("agv_type", agvType),
                    sceneCode, messageHelper.getColumn("agv_md_code"),
                    dsAgvSceneConfig.getString("agv_md_code"), messageHelper.get("wms.msg.1035")});
            throw new BusinessException(message);
        }
        // 场景校验通过，获取调度器编码
        String agvRcsCode = dsAgvSceneConfig.getString("agv_rcs_code");
        // The scene's RCS must match both points' RCS, e.g. a scene RCS R1 with a wait-in point on
        // R2 fails here.
        if(!agvRcsCode.equals(dsPickdesk.getString("wait_in_rcs_code"))){
            // 点位所属的调度器与场景配置调度器不一致
            message = messageHelper.getAsFormat("wms.msg.1039",
                    new Object[]{pickdeskCode,
                            messageHelper.getColumn("wait_in_point_code"), dsPickdesk.getString("wait_in_point_code")});
            throw new BusinessException(message);
        }
        if(!agvRcsCode.equals(dsPickdesk.getString("work_in_rcs_code"))){
            // 点位所属的调度器与场景配置调度器不一致
            message = messageHelper.getAsFormat("wms.msg.1039",
                    new Object[]{pickdeskCode,
                            messageHelper.getColumn("work_in_point_code"), dsPickdesk.getString("work_in_point_code")});
            throw new BusinessException(message);
        }

        // checkStorelocPointCode, checkSwhDevCode and checkSwhRoadwayCode require agv_rcs_code,
        // building and floor. Building and floor come from the work-in point's map.
        params.setString("agv_rcs_code", agvRcsCode);
        params.setString("work_in_point_code", dsPickdesk.getString("work_in_point_code"));
        params.setString("wait_in_point_code", dsPickdesk.getString("wait_in_point_code"));
        params.setString("building", dsPickdesk.getString("work_in_map_build"));
        params.setInt("floor", dsPickdesk.getInt("work_in_map_floor"));
        params.setString("agv_md_code", dsAgvSceneConfig.getString("agv_md_code"));
        params.setNumeric("pre_sched_period", dsAgvSceneConfig.getNumeric("pre_sched_period"));
        params.setNumeric("pre_sched_time", dsAgvSceneConfig.getNumeric("pre_sched_time"));
    }

    /**
     * Validates a storage-location point chosen by hand as the CTU destination. The point must be
     * enabled, in the org, assigned agv_type 2 and of range 1, with an enabled RCS and map. It
     * must also match the desk's RCS, building and floor and differ from the desk's three points.
     * Its storage location must be enabled, of type 1, a shelf location on an enabled device of
     * shelf type 2, and free of bindings, prelocks, point bindings and RCS tasks.
     */
    public void checkStorelocPointCode(DataRow params) {
        checkHelper.checkParams(params,
                new String[]{"org_code", "storeloc_point_code", "agv_rcs_code", "building", "floor", "pickdesk_code"},
                3L);
        String orgCode = params.getString("org_code");
        String storelocPointCode = params.getString("storeloc_point_code");
        String agvRcsCode = params.getString("agv_rcs_code");
        String building = params.getString("building");
        int floor = params.getInt("floor");
        String pickdeskCode = params.getString("pickdesk_code");
        String message = "";
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("agv_point_code", storelocPointCode);
        // agv_type is returned only when is_assign_agv_type is "y" and is null otherwise. That is
        // why the assignment check runs before the type check.
        String queryStorelocPointSql = "select a.org_code, a.agv_point_code, a.agv_rcs_code, a.agv_map_code, \n" +
                " a.agv_point_range, a.is_assign_agv_type, a.is_valid,\n" +
                " case when a.is_assign_agv_type = 'y' then a.agv_type else null end agv_type, b.is_valid agv_rcs_valid,  \n" +
                " c.is_valid agv_map_valid, c.building, c.floor, d.store_code, d.storeloc_code, d.is_valid storeloc_is_valid, \n" +
                " d.storeloc_type, d.is_swh_loc, d.swh_dev_code, e.is_valid swh_dev_is_valid, f.swh_dmd_type \n" +
                " from bs_agv_point a \n" +
                " inner join bs_agv_rcs b on b.agv_rcs_code = a.agv_rcs_code and b.org_code = a.org_code \n" +
                " left join bs_agv_map c on c.agv_map_code = a.agv_map_code and c.agv_rcs_code = a.agv_rcs_code and c.org_code = a.org_code  \n" +
                " left join bs_agv_point_dt dt on dt.agv_point_code = a.agv_point_code \n" +
                " left join bs_storeloc d on d.storeloc_code = dt.storeloc_code and d.store_code = dt.store_code and d.org_code = a.org_code \n" +
                " left join bs_swh_dev e on e.swh_dev_code = d.swh_dev_code \n" +
                " left join bs_swh_dmd f on f.swh_dmd_code = e.swh_dmd_code \n" +
                " where a.agv_point_code = :agv_point_code ";
        DataRow dsStorelocPoint = masterDaoHelper.selectOne(queryStorelocPointSql, queryParams);
        // The query filters by point code only. The org mismatch is therefore caught later with
        // its own message, instead of showing up as a missing point.
        if(dsStorelocPoint == null){
            // 点位不存在
            String[] keyColumnCodes = {"agv_point_code"};
            message = checkHelper.getColumnUndefinedMsg(queryParams, keyColumnCodes);
            throw new BusinessException(message);
        }
        if(!"y".equals(dsStorelocPoint.getString("is_valid"))){
            // 点位未启用
            message = checkHelper.getColumnNotEnableMsg(queryParams, new String[]{"agv_point_code"});
            throw new BusinessException(message);
        }
        if(!orgCode.equals(dsStorelocPoint.getString("org_code"))){
            // 点位所属组织与当前组织不一致
            message = checkHelper.getColumnStatNotOptMsg(dsStorelocPoint,
                    "agv_point_code", "org_code");
            throw new BusinessException(message);
        }
        if(!"y".equals(dsStorelocPoint.getString("is_assign_agv_type"))){
            // 点位未指定车辆类型
            message = messageHelper.getAsFormat("wms.msg.1049",
                    new Object[]{storelocPointCode});
            throw new BusinessException(message);
        }
        if(dsStorelocPoint.getInt("agv_type") != 2) {
            // 点位车辆类型不是CTU
            message = checkHelper.getColumnStatNotOptMsg(dsStorelocPoint,
                    "agv_point_code", "agv_type");
            throw new BusinessException(message);
        }
        // Range 1 is the same point range that storelocRecommend and getSwhStorelocPointByCodeSql
        // require.
        if(dsStorelocPoint.getInt("agv_point_range") != 1){
            // 点位范围不可用
            message = checkHelper.getColumnStatNotOptMsg(dsStorelocPoint,
                    "agv_point_code", "agv_point_range");
            throw new BusinessException(message);
        }
        if(!"y".equals(dsStorelocPoint.getString("agv_rcs_valid"))){
            // 点位所属调度系统未启用
            message = messageHelper.getAsFormat("wms.msg.1037",new Object[]{
                    messageHelper.getColumn("agv_point_code"), storelocPointCode,
                    messageHelper.getColumn("agv_rcs_code"), dsStorelocPoint.getString("agv_rcs_code")});
            throw new BusinessException(message);
        }
        if(!"y".equals(dsStorelocPoint.getString("agv_map_valid"))){
            // 点位所属地图未启用
            message = messageHelper.getAsFormat("wms.msg.1037",new Object[]{
                    messageHelper.getColumn("agv_point_code"), storelocPointCode,
                    messageHelper.getColumn("agv_map_code"), dsStorelocPoint.getString("agv_map_code")});
            throw new BusinessException(message);
        }

        // 校验点位所属调度系统与场景配置调度系统一致
        if(!agvRcsCode.equals(dsStorelocPoint.getString("agv_rcs_code"))){
            // 点位配置的调度系统与起点关联的调度系统不一致
            message = messageHelper.getAsFormat("wms.msg.1043",
                    new Object[]{messageHelper.getColumn("agv_point_code"),
                            storelocPointCode,
                            ""});
            throw new BusinessException(message);
        }
        // building and floor come from checkPickdeskCode, i.e. the work-in point's map. The
        // destination must be on the same building and floor.
        if(!building.equals(dsStorelocPoint.getString("building"))){
            // 点位配置的楼栋与起点关联的楼栋信息不一致
            message = messageHelper.getAsFormat("wms.msg.1045",
                    new Object[]{messageHelper.getColumn("agv_point_code"),
                            storelocPointCode,
                            "",
                            messageHelper.getColumn("building"),
                            messageHelper.getColumn("pickdesk_code"),
                            pickdeskCode,
                            messageHelper.getColumn("work_in_point_code"),
                            messageHelper.getColumn("building")});
            throw new BusinessException(message);
        }
        if(floor != dsStorelocPoint.getInt("floor")){
            // 点位配置的楼层与起点关联的楼层信息不一致
            message = messageHelper.getAsFormat("wms.msg.1045",
                    new Object[]{messageHelper.getColumn("agv_point_code"),
                            storelocPointCode,
                            "",
                            messageHelper.getColumn("floor"),
                            messageHelper.getColumn("pickdesk_code"),
                            pickdeskCode,
                            messageHelper.getColumn("work_in_point_code"),
                            messageHelper.getColumn("floor")});
            throw new BusinessException(message);
        }
        // 终点不能与巷道下配置的点位一致
        DataRow drPickdesk = checkHelper.checkData("bs_agv_pickdesk", params, 9L);
        // The destination cannot be any of the desk's wait-in, work-in or work-out points.
        if(storelocPointCode.equals(drPickdesk.getString("wait_in_point_code"))){
            // 点位[{0}]和巷道[{1}]下的[{2}]不能一致
            message = messageHelper.getAsFormat("wms.msg.1099",
                    new Object[]{storelocPointCode, pickdeskCode,
                            checkHelper.getColumnNameAndValue(drPickdesk, "wait_in_point_code")});
            throw new BusinessException(message);
        }
        if(storelocPointCode.equals(drPickdesk.getString("work_in_point_code"))){
            // 点位[{0}]和巷道[{1}]下的[{2}]不能一致
            message = messageHelper.getAsFormat("wms.msg.1099",
                    new Object[]{storelocPointCode, pickdeskCode,
                            checkHelper.getColumnNameAndValue(drPickdesk, "work_in_point_code")});
            throw new BusinessException(message);
        }
        if(storelocPointCode.equals(drPickdesk.getString("work_out_point_code"))){
            // 点位[{0}]和巷道[{1}]下的[{2}]不能一致
            message = messageHelper.getAsFormat("wms.msg.1099",
                    new Object[]{storelocPointCode, pickdeskCode,
                            checkHelper.getColumnNameAndValue(drPickdesk, "work_out_point_code")});
            throw new BusinessException(message);
        }

        // 校验储位列表
        if(dsStorelocPoint.existsAndIsEmpty("storeloc_code")){
            // 点位未关联货位
            message = messageHelper.getAsFormat("wms.msg.1036",
                    new Object[]{messageHelper.getColumn("agv_point_code"), storelocPointCode,
                            messageHelper.get("wms.msg.1051")});
            throw new BusinessException(message);
        }
        // Store and location come from the point's bs_agv_point_dt link; they are checked here and
        // later returned in params.
        String storeCode = dsStorelocPoint.getString("store_code");
        String storelocCode = dsStorelocPoint.getString("storeloc_code");
        if(!"y".equals(dsStorelocPoint.getString("storeloc_is_valid"))){
            // 点位关联的货位未启用
            message = messageHelper.getAsFormat("wms.msg.1037",
                    new Object[]{messageHelper.getColumn("agv_point_code"), storelocPointCode,
                            messageHelper.getColumn("storeloc_code"), storelocCode});
            throw new BusinessException(message);
        }
        // storeloc_type 1 is the ordinary location type that storelocRecommend also requires.
        if(1 != dsStorelocPoint.getInt("storeloc_type")){
            // 点位关联的货位类型不可用
            message = messageHelper.getAsFormat("wms.msg.1038",
                    new Object[]{messageHelper.getColumn("agv_point_code"), storelocPointCode,
                            messageHelper.getColumn("storeloc_code"), storelocCode,
                            messageHelper.getColumn("storeloc_type"),
                            columnMapHelper.getColumnValueName("storeloc_type", dsStorelocPoint.getInt("storeloc_type"))});
            throw new BusinessException(message);
        }
        if(!"y".equals(dsStorelocPoint.getString("is_swh_loc"))){
            // 点位关联的货位不是立库货位
            message = messageHelper.getAsFormat("wms.msg.1052",
                    new Object[]{storelocPointCode, storelocCode});
            throw new BusinessException(message);
        }
        if(!"y".equals(dsStorelocPoint.getString("swh_dev_is_valid"))){
            // 货位所属的电子货架未启用
            message = messageHelper.getAsFormat("wms.msg.1040",
                    new Object[]{messageHelper.getColumn("agv_point_code"), storelocPointCode,
                            messageHelper.getColumn("storeloc_code"), storelocCode,
                            messageHelper.getColumn("swh_dev_code"), dsStorelocPoint.getString("swh_dev_code")});
            throw new BusinessException(message);
        }
        // Shelf type 2 is the same swh_dmd_type that storelocRecommend filters on.
        if(dsStorelocPoint.getInt("swh_dmd_type") != 2){
            // 货位所属电子货架的类型不可用
            message = messageHelper.getAsFormat("wms.msg.1038",
                    new Object[]{messageHelper.getColumn("agv_point_code"), storelocPointCode,
                            messageHelper.getColumn("storeloc_code"), storelocCode,
                            messageHelper.get("wms.msg.1053"),
                            columnMapHelper.getColumnValueName("swh_dmd_type", dsStorelocPoint.getInt("swh_dmd_type"))});
            throw new BusinessException(message);
        }
        // These keys scope the binding and prelock queries below and the RCS-task check to this
        // exact location.
        queryParams.setString("store_code", storeCode);
        queryParams.setString("storeloc_code", storelocCode);
        // Any LPN already bound to the location blocks it. The message lists at most three
        // distinct LPNs, e.g. "L1,L2,L3".
        String queryLpnStoreloc = "select lpn from bs_agv_lpn_storeloc " +
                "where org_code = :org_code and store_code = :store_code and storeloc_code = :storeloc_code ";
        DataTable dsLpnStoreloc = masterDaoHelper.select(queryLpnStoreloc, queryParams);
        if(!dsLpnStoreloc.isEmpty()){
            // 货位已与包装号绑定
            String lpnMsg = dsLpnStoreloc.stream().map(row -> row.getString("lpn"))
                    .distinct().limit(3).collect(Collectors.joining(","));
            message = messageHelper.getAsFormat("wms.msg.1054",
                    new Object[]{storelocPointCode, storelocCode, lpnMsg});
            throw new BusinessException(message);
        }
        // A prelock held by any LPN also blocks the location, and is listed the same way.
        String queryStorelocPreLock = "select lpn from bs_agv_storeloc_prelock \n" +
                "where org_code = :org_code and store_code = :store_code and storeloc_code = :storeloc_code ";
        DataTable dsStorelocPreLock = masterDaoHelper.select(queryStorelocPreLock, queryParams);
        if(!dsStorelocPreLock.isEmpty()){
            // 货位存在包装号的预锁记录
            String lpnMsg = dsStorelocPreLock.stream().map(row -> row.getString("lpn"))
                    .distinct().limit(3).collect(Collectors.joining(","));
            message = messageHelper.getAsFormat("wms.msg.1056",
                    new Object[]{storelocPointCode, storelocCode, lpnMsg});
            throw new BusinessException(message);
        }
        // A forced LPN binding on the point blocks it. Only the first bound LPN is named in the
        // message.
        String queryLpnPointBind = " select a.org_code, a.lpn, a.agv_point_code\n " +
                "from bs_agv_lpn_point a \n" +
                " where a.agv_point_code = :agv_point_code";
        DataTable dsLpnPointBind = masterDaoHelper.select(queryLpnPointBind, queryParams);
        if(dsLpnPointBind.isNotEmpty()){
            // 点位已经绑定包装箱
            message = messageHelper.getAsFormat("bs.msg.1150",
                    new Object[]{storelocPointCode, dsLpnPointBind.get(0).getString("lpn")});
            throw new BusinessException(message);
        }

        // 校验储位关联点位无调度任务
        bsAgvCommonService.checkAgvPointCodeOccupyByRcsTask(queryParams);

        // IS_RECOMMEND_STORELOC "n" makes checkPutInPackLpn use storeloc_point_code instead of
        // recommending a location.
        params.setString("store_code", dsStorelocPoint.getString("store_code"));
        params.setString("storeloc_code", dsStorelocPoint.getString("storeloc_code"));
        params.setString("agv_point_code", storelocPointCode);
        params.setString(IS_RECOMMEND_STORELOC, "n");
    }

    /**
     * Validates a shelf device chosen as the put-away area. The device must exist, be enabled,
     * belong to the org, be of shelf type 2 and have put-away points. The method then runs the
     * recommendation query and stores its first row as rec_* fields. When org parameter bsp161 is
     * 2 and nothing is free, it rejects the device.
     */
    public void checkSwhDevCode(DataRow params) {
        checkHelper.checkParams(params,
                new String[]{"org_code", "swh_dev_code", "agv_rcs_code", "building", "floor", "pickdesk_code"},
                3L);
        String orgCode = params.getString("org_code");
        String swhDevCode = params.getString("swh_dev_code");
        String message = "";
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("is_valid", "y");
        queryParams.setString("swh_dev_code", swhDevCode);
        // The context keys, including recommend_type, come from params because storelocRecommend
        // requires agv_rcs_code, building, floor and recommend_type.
        queryParams.addAll(params, new String[]{"agv_rcs_code", "agv_md_code", "building", "floor", RECOMMEND_TYPE});
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 1));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        // The query is filtered by device code only, so the org check can report a device from
        // another org with its own message.
        String querySwhDevSql = "select a.org_code,a.swh_dev_code, b.swh_dmd_code, b.swh_dmd_type, a.is_valid \n" +
                " from bs_swh_dev a \n" +
                " left join bs_swh_dmd b on b.swh_dmd_code = a.swh_dmd_code \n" +
                " where a.swh_dev_code = :swh_dev_code";
        DataRow drSwhDev = masterDaoHelper.selectOne(querySwhDevSql, queryParams);
        if(drSwhDev == null){
            // 电子货架不存在
            String[] keyColumnCodes = {"swh_dev_code"};
            message = checkHelper.getColumnUndefinedMsg(queryParams, keyColumnCodes);
            throw new BusinessException(message);
        }
        if(!"y".equals(drSwhDev.getString("is_valid"))){
            // 电子货架未启用
            message = checkHelper.getColumnNotEnableMsg(queryParams, new String[]{"swh_dev_code"});
            throw new BusinessException(message);
        }
        if(!orgCode.equals(drSwhDev.getString("org_code"))){
            // 电子货架的组织与当前组织不一致
            message = messageHelper.getAsFormat("common.column.stat.not.opt",
                    new Object[]{messageHelper.getColumn("swh_dev_code"), swhDevCode,
                            messageHelper.getColumn("org_code"), drSwhDev.getString("org_code")});
            throw new BusinessException(message);
        }
        if(drSwhDev.getInt("swh_dmd_type") != 2){
            // 电子货架的类型不可用
            message = checkHelper.getColumnStatNotOptMsg(drSwhDev, "swh_dev_code", "swh_dmd_type");
            throw new BusinessException(message);
        }

        // 校验仓储对象关联的点位能否上架
        checkHelper.checkData("bs_swh_dev", drSwhDev, 32769L);
        // Any range-1 point in the org that is linked to this device counts here, whatever its
        // validity or free state.
        DataTable dsSwhStorelocPoint = masterDaoHelper.select(
                getSwhStorelocPointByCodeSql(queryParams), queryParams);
        if(dsSwhStorelocPoint.isEmpty()){
            // 电子货架未关联可上架的点位
            message = messageHelper.getAsFormat("wms.msg.1041",
                    new Object[]{messageHelper.getColumn("swh_dev_code"), swhDevCode});
            throw new BusinessException(message);
        }

        // storelocRecommend adds filter keys to queryParams. The swh_dev_code filter applies only
        // when recommend_type is 1.
        DataTable dsSwhStorelocRec = storelocRecommend(queryParams);
        if(dsSwhStorelocRec.isNotEmpty()){
            // The first row is taken, which is the first in the recommendation query's row
            // order.
            DataRow recommendOne = dsSwhStorelocRec.get(0);
            // The rec_* fields are set only when a recommendation exists. This method leaves
            // rec_swh_dev_code alone, unlike the roadway version.
            params.setLong("rec_swh_devlayer_no", recommendOne.getLong("swh_devlayer_no"));
            params.setLong("rec_swh_loc_no", recommendOne.getLong("swh_loc_no"));
            params.setString("rec_store_code", recommendOne.getString("store_code"));
            params.setString("rec_storeloc_code", recommendOne.getString("storeloc_code"));
            params.setString("rec_agv_point_code", recommendOne.getString("agv_point_code"));
        }
        // bsp161 2 makes an empty recommendation an error; any other value lets the check pass
        // with no rec_* fields.
        int bsp161 = bsOrgPrmService.getInt(orgCode, "bsp161", true);
        // 参数bsp161为2且无可推荐的货位时拦截
        if(bsp161 == 2 && dsSwhStorelocRec.isEmpty()){
            message = messageHelper.getAsFormat("wms.msg.1042",
                    new Object[]{messageHelper.getColumn("swh_dev_code"), swhDevCode});
            throw new BusinessException(message);
        }
    }

    /**
     * Validates a roadway chosen as the put-away area. It must exist, be enabled and have at least
     * one device, at least one device of shelf type 2 and at least one enabled device. The method
     * then recommends a free location and applies the bsp161 rule the same way as checkSwhDevCode.
     */
    public void checkSwhRoadwayCode(DataRow params) {
        checkHelper.checkParams(params,
                new String[]{"org_code", "swh_roadway_code", "agv_rcs_code", "building", "floor", "pickdesk_code"},
                3L);
        String orgCode = params.getString("org_code");
        String swhRoadwayCode = params.getString("swh_roadway_code");
        String message = "";
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("is_valid", "y");
        queryParams.setString("swh_roadway_code", swhRoadwayCode);
        queryParams.addAll(params, new String[]{"agv_rcs_code", "agv_md_code", "building", "floor", RECOMMEND_TYPE});
        // The query returns one row per device on the roadway. Because of the left join, a roadway
        // without devices still yields one row with null device columns.
        String querySwhDevSql = "select a.swh_roadway_code, a.is_valid, b.swh_dev_code, b.is_valid swh_dev_valid, c.swh_dmd_type \n" +
                " from bs_swh_roadway a \n" +
                " left join bs_swh_dev b on b.swh_roadway_code = a.swh_roadway_code and b.org_code = a.org_code \n" +
                " left join bs_swh_dmd c on c.swh_dmd_code = b.swh_dmd_code \n" +
                " where a.org_code = :org_code and a.swh_roadway_code = :swh_roadway_code";
        DataTable dsSwhRoadway = masterDaoHelper.select(querySwhDevSql, queryParams);
        if(dsSwhRoadway.isEmpty()){
            // 巷道不存在
            String[] keyColumnCodes = {"swh_roadway_code", "org_code"};
            message = checkHelper.getColumnUndefinedMsg(queryParams, keyColumnCodes);
            throw new BusinessException(message);
        }
        // is_valid belongs to the roadway and is the same on every row, so the first row is
        // enough.
        if(!"y".equals(dsSwhRoadway.get(0).getString("is_valid"))){
            // 巷道未启用
            message = checkHelper.getColumnNotEnableMsg(queryParams, new String[]{"swh_roadway_code", "org_code"});
            throw new BusinessException(message);
        }
        // True when no row has a device code, i.e. the roadway has no devices.
        boolean isMatchSwhDevCode = dsSwhRoadway.stream().allMatch(dr -> dr.existsAndIsEmpty("swh_dev_code"));
        if(isMatchSwhDevCode){
            // 巷道下未关联电子货架
            message = messageHelper.getAsFormat("wms.msg.1036",
                    new Object[]{messageHelper.getColumn("swh_roadway_code"), swhRoadwayCode,
                            messageHelper.get("wms.msg.1046")});
            throw new BusinessException(message);
        }
        // The type check and the validity check below are independent. One device may satisfy the
        // type while another satisfies the validity.
        boolean isMatchSwhDmdType = dsSwhRoadway.stream().anyMatch(dr -> 2 == dr.getInt("swh_dmd_type"));
        if(!isMatchSwhDmdType){
            // 巷道下不存在类型可用的电子货架
            String swhDmdTypeMsg = dsSwhRoadway.stream().map(row -> columnMapHelper.getColumnValueName(
                    "swh_dmd_type", row.getInt("swh_dmd_type")))
                    .distinct().collect(Collectors.joining(","));
            // The message lists the distinct type names found on the roadway, joined by commas.
            message = messageHelper.getAsFormat("wms.msg.1047",
                    new Object[]{swhRoadwayCode, swhDmdTypeMsg});
            throw new BusinessException(message);
        }
        // 校验巷道下存在有效的电子货架
        boolean isMatchSwhDevValid = dsSwhRoadway.stream().anyMatch(dr -> "y".equals(dr.getString("swh_dev_valid")));
        if(!isMatchSwhDevValid){
            // 巷道下不存在有效性为[是]的电子货架
            message = messageHelper.getAsFormat("wms.msg.1048", new Object[]{swhRoadwayCode});
            throw new BusinessException(message);
        }

        // 校验仓储对象关联的点位能否上架
        DataTable dsSwhStorelocPoint = masterDaoHelper.select(
                getSwhStorelocPointByCodeSql(queryParams), queryParams);
        // getSwhStorelocPointByCodeSql joins bs_swh_roadway here because swh_roadway_code is set.
        if(dsSwhStorelocPoint.isEmpty()){
            // 巷道未关联可上架的点位
            message = messageHelper.getAsFormat("wms.msg.1041",
                    new Object[]{messageHelper.getColumn("swh_roadway_code"), swhRoadwayCode});
            throw new BusinessException(message);
        }

        // The roadway filter applies only when recommend_type is 2. The first row also supplies
        // rec_swh_dev_code.
        DataTable dsSwhStorelocRec = storelocRecommend(queryParams);
        if(dsSwhStorelocRec.isNotEmpty()){
            DataRow recommendOne = dsSwhStorelocRec.get(0);
            params.setString("rec_swh_dev_code", recommendOne.getString("swh_dev_code"));
            params.setLong("rec_swh_devlayer_no", recommendOne.getLong("swh_devlayer_no"));
            params.setLong("rec_swh_loc_no", recommendOne.getLong("swh_loc_no"));
            params.setString("rec_store_code", recommendOne.getString("store_code"));
            params.setString("rec_storeloc_code", recommendOne.getString("storeloc_code"));
            params.setString("rec_agv_point_code", recommendOne.getString("agv_point_code"));
        }
        // Same rule as for devices: only bsp161 2 turns an empty recommendation into an error.
        int bsp161 = bsOrgPrmService.getInt(orgCode, "bsp161", true);
        // 参数bsp161为2且无可推荐的货位时拦截
        if(bsp161 == 2 && dsSwhStorelocRec.isEmpty()){
            message = messageHelper.getAsFormat("wms.msg.1042",
                    new Object[]{messageHelper.getColumn("swh_roadway_code"), swhRoadwayCode});
            throw new BusinessException(message);
        }
    }

    /**
     * Copies wait_in_point_code (set by checkPickdeskCode) to agv_point_code and returns whatever
     * createRcsPreScheduleTask returns.
     */
    public DataRow createCtuPreSchedTask(DataRow params){
        checkHelper.checkParams(params, new String[]{"wait_in_point_code"}, 3L);
        params.setString("agv_point_code", params.getString("wait_in_point_code"));
        return this.bsAgvService.createRcsPreScheduleTask(params);
    }

    /**
     * Submits the put-in of a pack LPN. It re-checks the pack, resolves the target location and
     * builds the CTU_IN task from the desk's work-in point to the location's point. For a
     * dock-roller desk it saves the task and calls the roller API. Otherwise it rebinds the pack
     * to the work-in point, creates the RCS task and saves it. Outside opt_src_type 4 it then
     * writes a fresh next recommendation into params.
     */
    public void checkPutInPackLpn(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "put_in_pack_lpn", "agv_md_code", "pickdesk_code"}, 3L);
        String orgCode = params.getString("org_code");
        String packLpn = params.getString("put_in_pack_lpn");
        String pickdeskCode = params.getString("pickdesk_code");
        String storelocCode = "";
        String message = "";
        // opt_src_type 4 uses the caller's storeloc_code directly and skips both recommendation
        // and the refresh at the end.
        boolean isSrcTs = params.existsAndNotEmpty("opt_src_type")
                && 4 == params.getInt("opt_src_type");

        DataRow result = new DataRowImpl();
        result.setString("org_code", orgCode);
        result.setString("pack_lpn", packLpn);
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("pickdesk_code", pickdeskCode);
        // The desk row is needed later for work_in_point_code and is_dock_roller.
        DataRow drPickdesk = checkHelper.checkData("bs_agv_pickdesk", queryParams, 9L);
        queryParams.setString("pack_lpn", packLpn);
        // This also rejects a pack that is already bound to a location. Its registration row
        // supplies lpn_md_code for the model checks and the task.
        DataRow checkLpnResult = commonCheckForPackLpn(queryParams);
        String lpnMdCode = checkLpnResult.getString("lpn_md_code");
        queryParams.setString("lpn_md_code", lpnMdCode);
        // An empty pack is rejected first. Here tag 1 is the passing value, unlike tag 0 in
        // checkPackLpn; tags 2 to 4 reject, and any other tag passes.
        DataRow checkEmptyResult = bsLpnCommonService.checkPackLpnIsEmpty(queryParams);
        if("y".equals(checkEmptyResult.getString("is_empty"))){
            // 包装号为空包装号
            message = messageHelper.getAsFormat("wms.msg.0006",
                    new Object[]{messageHelper.getColumn("pack_lpn"), packLpn});
            throw new BusinessException(message);
        }
        int tag = checkEmptyResult.getInt("tag");
        if(tag == 1){
            // 正常校验通过
        } else if (tag == 2) {
            String packLpnMsg = messageHelper.getColumn("pack_lpn");
            String mnCode = checkEmptyResult.getString("mn_code");
            int mnSrcType = checkEmptyResult.getInt("mn_src_type");
            if(2 == mnSrcType){
                // 该包装号已占用入库单上架
                message = messageHelper.getAsFormat("wms.msg.1059",
                        new Object[]{packLpnMsg, packLpn,
                                messageHelper.getColumn("mo_code"), mnCode});
            } else{
                // 该包装号已占用移库单上架
                message = messageHelper.getAsFormat("wms.msg.1059",
                        new Object[]{packLpnMsg, packLpn,
                                messageHelper.getColumn("pmn_code"), mnCode});
            }
            throw new BusinessException(message);
        } else if (tag == 3) {
            // 该包装箱/序列号正在出库
            message = messageHelper.getAsFormat("wms.msg.1060", new Object[]{
                    messageHelper.getColumn("pack_lpn"), packLpn, checkEmptyResult.getString("ro_code")
            });
            throw new BusinessException(message);
        } else if (tag == 4) {
            // 该包装箱/序列号已生成拣货任务
            message = messageHelper.getAsFormat("wms.msg.1061", new Object[]{
                    messageHelper.getColumn("pack_lpn"), packLpn, checkEmptyResult.getString("scfm_code")
            });
            throw new BusinessException(message);
        }
        // 校验场景调度器的放行条件
        BsUtils.existAndAddNewParams(params, new String[]{"agv_rcs_code", "agv_md_code", "building", "floor", RECOMMEND_TYPE}, queryParams);
        // queryParams must carry the scene context by now, because storelocRecommend later
        // requires agv_rcs_code, building, floor and recommend_type.
        bsAgvCommonService.checkAgvMdLpnMd(queryParams);

        // The tree row is used without a null check, so the pack is expected to have a tree node
        // once the checks above have passed.
        String queryLpnTree = "select a.lpn, a.node_path from bs_lpn_tree a "
                + "where a.org_code = :org_code and lpn = :pack_lpn ";
        DataRow dsLpnTree = masterDaoHelper.selectOne(queryLpnTree, queryParams);
        String nodePathLike = dsLpnTree.getString("node_path") + "%";
        queryParams.setString("node_path_like", nodePathLike);
        // Same prefix match as in checkPackLpn, but also reading cust_code and sku_code for the
        // per-material permission groups.
        String queryLpnStock = "select a.lpn_id, a.lpn, a.mtrl_code, a.store_code, a.lpn_qty, a.cust_code, a.sku_code  " +
                "from bs_lpn_stock a \n" +
                " where exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn = x.lpn \n" +
                " and x.org_code = :org_code and x.node_path like :node_path_like) \n" +
                " and a.loc_stat =1 and a.lpn_qty > 0 \n";
        DataTable dsPackLpnStock = masterDaoHelper.select(queryLpnStock, queryParams);
        // Store and material come from the first stock row. store_code set on queryParams
        // restricts recommendation to that store.
        String storeCode = dsPackLpnStock.get(0).getString("store_code");
        String mtrlCode = dsPackLpnStock.get(0).getString("mtrl_code");
        queryParams.setString("store_code", storeCode);
        wmsStorelocBindService.checkUserStorePower(orgCode, storeCode);

        if(isSrcTs){
            // 来源类型为4时使用传入的货位
            checkHelper.checkParams(params, "storeloc_code", 3L);
            // The caller's storeloc_code is taken as is; no point or prelock check is made for it.
            storelocCode = params.getString("storeloc_code");
            queryParams.setString("storeloc_code", storelocCode);
        } else {
            // 正常入库移位上架
            storelocCode = recommendStorelocForPutIn(params, queryParams, dsPackLpnStock);
        }
        // 用户校验通过后，生成调度任务
        DataRow storelocPointData = bsAgvCommonService.getAgvPointByStoreloc(queryParams);

        // The task runs from the desk's work-in point to the point linked to the chosen location,
        // e.g. work-in P1 to location point P9.
        String bofPointCode = drPickdesk.getString("work_in_point_code");
        String eofPointCode = storelocPointData.getString("agv_point_code");
        int rcsType = storelocPointData.getInt("rcs_type");
        int agvType = storelocPointData.getInt("agv_type");
        // 生成RCS任务
        DataRow rcsTaskCodeParams = new DataRowImpl();
        // RCS_TASK_CODE names the numbering rule, and createCode generates the task code from it.
        rcsTaskCodeParams.setString("dn_rule_code","RCS_TASK_CODE");
        String rcsTaskCode = bsService.createCode(rcsTaskCodeParams);
        DataRow saveParams = new DataRowImpl();
        saveParams.setString("org_code", orgCode);
        saveParams.setString("rcs_task_code", rcsTaskCode);
        saveParams.setInt("rcs_type", rcsType);
        saveParams.setInt("agv_type", agvType);
        saveParams.setString("agv_md_code", params.getString("agv_md_code"));
        saveParams.setString("scene_code", "CTU_IN");
        saveParams.setString("pack_lpn", packLpn);
        saveParams.setString("lpn_md_code", lpnMdCode);
        saveParams.setString("bof_point_code", bofPointCode);
        saveParams.setString("pickdesk_code", pickdeskCode);
        saveParams.setString("eof_point_code", eofPointCode);
        saveParams.setString("store_code", storeCode);
        saveParams.setString("storeloc_code", storelocCode);
        saveParams.setString("swh_dev_code", storelocPointData.getString("swh_dev_code"));
        saveParams.setString("swh_roadway_code", storelocPointData.getString("swh_roadway_code"));

        // The source fields are copied only when params has them, so they are optional on the
        // task.
        BsUtils.existAndAddNewParams(params, new String[]{"opt_src_type",
                "ims_type", "ref_code",
                "swhsrc_type"}, saveParams);
        // This runs after saveParams is built, so it catches a location point that lacks
        // swh_dev_code or any other required field.
        checkHelper.checkParams(saveParams, new String[]{"org_code", "rcs_task_code",
                "rcs_type", "agv_type", "agv_md_code",
                "scene_code", "pack_lpn", "lpn_md_code", "bof_point_code",
                "pickdesk_code", "eof_point_code", "store_code", "storeloc_code", "swh_dev_code"
        }, 3L);

        // For a dock-roller desk the task is saved first, then all of saveParams is merged into
        // params before the API call, so the interceptor sees the full task.
        if ("y".equals(drPickdesk.getString("is_dock_roller"))) {
            // 若为CTU入口对接滚筒, 则调用对接滚筒API
            wmsCtuInRcsTaskService.saveCtuInRcsTask(saveParams);
            // The merge overwrites any params keys that have the same names, such as store_code
            // and storeloc_code.
            params.addAll(saveParams);
            checkHelper.checkCustomInterfaceCall(() -> this.wmsServiceIntercept.ctuInDockRollerForApi(params));

        } else{

            // CTU入口未对接滚筒, 则执行正常入库的逻辑
            DataRow apiParams = new DataRowImpl();
            // The pack's point binding is looked up by lpn, and a missing binding is allowed here.
            apiParams.setString("lpn", packLpn);
            DataRow drLpnPointBind = checkHelper.checkData("bs_agv_lpn_point", apiParams, 0L);
            apiParams.addAll(saveParams, new String[]{"org_code", "pack_lpn"});
            // An unbound pack is bound to the work-in point. A pack bound to another point is
            // first unbound from it, then bound to the work-in point. A pack already at the
            // work-in point is left as is.
            if(drLpnPointBind == null){
                apiParams.setString("agv_point_code", bofPointCode);
                bsAgvService.bindRcsPackLpnPointAndSave(apiParams);
            } else if (!bofPointCode.equals(drLpnPointBind.getString("agv_point_code"))) {
                apiParams.setString("agv_point_code", drLpnPointBind.getString("agv_point_code"));
                bsAgvLpnPointBindService.saveUnbind(apiParams);
                apiParams.setString("agv_point_code", bofPointCode);
                bsAgvService.bindRcsPackLpnPointAndSave(apiParams);
            }
            // 生成CTU入库任务, 删除不需要的参数
            apiParams.remove(new String[]{"lpn", "agv_point_code"});
            // The binding keys are removed before the task keys are added, so the task call does
            // not receive lpn or agv_point_code.
            apiParams.addAll(saveParams, new String[]{"org_code", "rcs_task_code",
                    "bof_point_code", "eof_point_code", "lpn_md_code"});
            // The pack is passed as main_lpn. The task is created before the record is saved
            // through wmsCtuInRcsTaskService.
            apiParams.setString("main_lpn", packLpn);
            bsAgvService.createCtuInRcsTask(apiParams);
            // 只保存
            wmsCtuInRcsTaskService.saveCtuInRcsTask(saveParams);

        }

        // The chosen values are written back and the next location is recommended, so the client
        // can show a suggestion for the next pack.
        if(!isSrcTs){
            // 正常入库的情况下, 更新返回的重新推荐参数
            params.setString("pack_lpn", packLpn);
            params.setString("mtrl_code", mtrlCode);
            params.setString("store_code", storeCode);
            params.setString("storeloc_code", storelocCode);
            // 该服务不一定传swh_dev_code,重复推荐反查下
            if(params.notExistsOrIsEmpty("swh_dev_code")){
                // The device comes from the chosen location row, keyed by the org, store and
                // location in queryParams.
                DataRow drStoreloc = checkHelper.checkData("bs_storeloc", queryParams, 1L);
                params.setString("swh_dev_code", drStoreloc.getString("swh_dev_code"));
            }
            // Old rec_* keys are removed first, so none survive when the refreshed query returns
            // no rows.
            params.remove(new String[]{"rec_swh_dev_code", "rec_swh_devlayer_no", "rec_swh_loc_no", "rec_storeloc_code", "rec_agv_point_code"});
            // queryParams still has store_code and the filters set by the earlier recommendation,
            // so the suggestion stays within the same store and area.
            DataTable refreshRecTable = storelocRecommend(queryParams);
            if(refreshRecTable.isNotEmpty()){
                DataRow recommendOne = refreshRecTable.get(0);
                params.setString("rec_swh_dev_code", recommendOne.getString("swh_dev_code"));
                params.setLong("rec_swh_devlayer_no", recommendOne.getLong("swh_devlayer_no"));
                params.setLong("rec_swh_loc_no", recommendOne.getLong("swh_loc_no"));
                params.setString("rec_storeloc_code", recommendOne.getString("storeloc_code"));
                params.setString("rec_agv_point_code", recommendOne.getString("agv_point_code"));
            }
        }
    }

    /**
     * 正常流程下获取上架货位
     */
    private String recommendStorelocForPutIn(DataRow params, DataRow queryParams,
                                             DataTable dsPackLpnStock){
        // Chooses the location for a normal put-in. In recommend mode it takes the pack's
        // prelocked location (when bsp161 is 1) or the first recommended one. In manual mode it
        // takes storeloc_point_code and requires it to be in the pack's store and to agree with
        // any prelock. In both modes it then checks material permission per material/customer/SKU
        // group and returns the location code.
        String orgCode = params.getString("org_code");
        String packLpn = params.getString("put_in_pack_lpn");
        String storeCode = dsPackLpnStock.get(0).getString("store_code");
        String message = "";
        String storelocCode = "";
        // Only "y" selects recommend mode; a missing key or any other value means manual mode.
        boolean isRecommend = params.exists(IS_RECOMMEND_STORELOC)
                && "y".equals(params.getString(IS_RECOMMEND_STORELOC));
        if(isRecommend){
            // 推荐货位的情况下
            // 带入传入的电子货架和巷道作为推荐条件
            BsUtils.copyNotBlankValue(params, queryParams, new String[]{"swh_dev_code", "swh_roadway_code"});
            // The prelock is looked up by pack and store, and at most one row is expected per pack
            // in a store.
            String queryStorelocPrelock = "select lpn, store_code, storeloc_code from bs_agv_storeloc_prelock \n" +
                    "where org_code = :org_code and store_code = :store_code and lpn = :pack_lpn ";
            DataRow dsStorelocPrelock = masterDaoHelper.selectOne(queryStorelocPrelock, queryParams);
            if(dsStorelocPrelock != null){
                // bsp161 1 reuses the prelocked location. Any other value recommends again,
                // ignoring the prelock.
                int bsp161 = bsOrgPrmService.getInt(orgCode, "bsp161", true);
                if(bsp161 == 1){
                    // 使用锁定上架货位
                    storelocCode = dsStorelocPrelock.getString("storeloc_code");
                } else {
                    // 重新推荐货位
                    storelocCode = recommendStorelocOne(queryParams);
                }
            } else {
                storelocCode = recommendStorelocOne(queryParams);
            }
            // The chosen location is put into queryParams for getAgvPointByStoreloc and the
            // refresh in the caller.
            queryParams.setString("storeloc_code", storelocCode);
        } else {
            // 使用传入的货位点位
            checkHelper.checkParams(params, new String[]{"storeloc_point_code"}, 3L);
            // The manual point must pass the generic destination check before its store and
            // location are read.
            String storelocPointCode = params.getString("storeloc_point_code");
            queryParams.setString("agv_point_code", storelocPointCode);
            // 校验点位能否作为当前终点
            bsAgvCommonService.checkAgvPointCode(queryParams);
            String queryAgvPoint = "select a.agv_point_code, b.store_code, b.storeloc_code  \n" +
                    " from bs_agv_point a \n" +
                    " left join bs_agv_point_dt b on b.agv_point_code = a.agv_point_code \n" +
                    " where a.org_code = :org_code and a.agv_point_code = :agv_point_code";
            DataRow drStorelocPoint = masterDaoHelper.selectOne(queryAgvPoint, queryParams);
            // The point's linked store must equal the pack's store from the first stock row. With
            // no point_dt row the store is null and this check fails.
            if(!storeCode.equals(drStorelocPoint.getString("store_code"))){
                // 点位关联的仓库与包装号的仓库不一致
                message = messageHelper.getAsFormat("wms.msg.1076",
                        new Object[]{messageHelper.get("wms.msg.1075"), storelocPointCode,
                                messageHelper.getColumn("store_code"), drStorelocPoint.getString("store_code"),
                                messageHelper.getColumn("pack_lpn"), packLpn, messageHelper.getColumn("store_code"), storeCode
                        });
                throw new BusinessException(message);
            }
            storelocCode = drStorelocPoint.getString("storeloc_code");
            queryParams.setString("storeloc_code", storelocCode);
            String queryStorelocPrelock = "select lpn, store_code, storeloc_code from bs_agv_storeloc_prelock \n" +
                    "where org_code = :org_code and store_code = :store_code and lpn = :pack_lpn ";
            DataRow dsStorelocPrelock = masterDaoHelper.selectOne(queryStorelocPrelock, queryParams);
            // 若传入点位的货位和预锁的货位不同, 则拦截
            if(dsStorelocPrelock != null && !storelocCode.equals(dsStorelocPrelock.getString("storeloc_code"))){
                // A prelock on another location blocks the manual point, e.g. a prelock on S1 with
                // a point linked to S2 is rejected. With no prelock, any location passes.
                message = messageHelper.getAsFormat("wms.msg.1092", new Object[]{
                        packLpn, storelocPointCode, storelocCode
                });
                throw new BusinessException(message);
            }
        }
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("org_code", orgCode);
        checkParams.setString("store_code", storeCode);
        checkParams.setString("storeloc_code", storelocCode);
        // Stock rows are grouped by material, customer and SKU. For example, rows (M1,C1,K1),
        // (M1,C1,K1) and (M1,C2,K1) form two groups, so M1 is permission-checked twice.
        Map<String, List<DataRowImpl>> mtrlGroup = dsPackLpnStock.stream().collect(
                Collectors.groupingBy(row -> BsUtils.getKey(row, new String[]{"mtrl_code", "cust_code", "sku_code"})));
        mtrlGroup.forEach((key, value) -> {
            String amtrlCode = value.get(0).getString("mtrl_code");
            checkParams.setString("mtrl_code", amtrlCode);
            checkParams.setString("cust_code", value.get(0).getString("cust_code"));
            checkParams.setString("sku_code", value.get(0).getString("sku_code"));
            // 校验用户对物料拥有管理权限
            wmsStorelocBindService.checkUserMtrlPower(params, Collections.singletonList(amtrlCode));
        });
        // The returned code is always non-empty in recommend mode, because recommendStorelocOne
        // throws when nothing is free.
        return storelocCode;
    }

    /**
     * Returns the storeloc_code of the first recommended row, or throws when there is none. The
     * message names the device or roadway filter, plus the store when queryParams has one. A
     * device filter overrides a roadway filter, because it is checked second.
     */
    private String recommendStorelocOne(DataRow queryParams){
        DataTable recommendStorelocTable = storelocRecommend(queryParams);
        String message = "";
        // 上架储位不足
        if(recommendStorelocTable.isEmpty()){
            // wms.msg.2085 is the fallback used when neither a device nor a roadway filter is
            // present.
            message = messageHelper.get("wms.msg.2085");
            if(queryParams.existsAndNotEmpty("store_code")) {
                String storeCode = queryParams.getString("store_code");
                if(queryParams.existsAndNotEmpty("swh_roadway_code")){
                    // 巷道下无空闲货位可上架该仓库的库存
                    message = messageHelper.getAsFormat("wms.msg.2086", new Object[]{
                            messageHelper.getColumn("swh_roadway_code"), queryParams.getString("swh_roadway_code"), storeCode
                    });
                }
                if(queryParams.existsAndNotEmpty("swh_dev_code")){
                    // 电子货架下无空闲货位可上架该仓库的库存
                    message = messageHelper.getAsFormat("wms.msg.2086", new Object[]{
                            messageHelper.getColumn("swh_dev_code"), queryParams.getString("swh_dev_code"), storeCode
                    });
                }
            } else {
                if(queryParams.existsAndNotEmpty("swh_roadway_code")){
                    // 巷道下不存在空闲的货位
                    message = messageHelper.getAsFormat("wms.msg.1042", new Object[]{
                            messageHelper.getColumn("swh_roadway_code"), queryParams.getString("swh_roadway_code")
                    });
                }
                if(queryParams.existsAndNotEmpty("swh_dev_code")){
                    // 电子货架下不存在空闲的货位
                    message = messageHelper.getAsFormat("wms.msg.1042", new Object[]{
                            messageHelper.getColumn("swh_dev_code"), queryParams.getString("swh_dev_code")
                    });
                }
            }
            throw new BusinessException(message);
        }
        // The first row is the one the recommendation query orders first.
        return recommendStorelocTable.get(0).getString("storeloc_code");
    }

    /**
     * 推荐立库上架货位
     */
    private DataTable storelocRecommend(DataRow queryParams) {
        // Builds and runs the query for free shelf locations that a CTU can deliver to on the
        // given RCS, building and floor. It optionally narrows by store, device or roadway and
        // orders the rows per recommend_type. The filter values it sets stay in the caller's
        // queryParams, such as agv_type 2 and is_valid "y".
        checkHelper.checkParams(queryParams,
                new String[]{"org_code", "agv_rcs_code", "building", "floor", "recommend_type"},
                3L);
        // recommend_type 1 ranks by device and 2 by roadway. Any other value adds no ranking
        // column and no ORDER BY, so rows come back in the database's order.
        int recommendType = queryParams.getInt("recommend_type");
        // One is_valid value is reused for the point, RCS, map and location validity tests in the
        // WHERE clause.
        queryParams.setString("is_valid", "y");
        queryParams.setString("is_swh_loc", "y");
        queryParams.setString("is_assign_agv_type", "y");
        queryParams.setInt("agv_point_range", 1);
        // 点位分配的agv类型必须为CTU
        queryParams.setInt("agv_type", 2);
        // 货位类型为普通货位
        queryParams.setInt("storeloc_type", 1);
        queryParams.setInt("swh_dmd_type", 2);
        // The window around the server time bounds both RCS-task subqueries by created_date; tasks
        // created outside it do not block a point.
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 1));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        StringBuilder query = new StringBuilder();
        query.append("select a.agv_point_code, a.store_code, a.storeloc_code, b.agv_rcs_code, b.agv_type, b1.rcs_type, b.org_code, b.is_valid, \n");
        query.append("b2.building, b2.floor, c.swh_dev_code, c.swh_devlayer_no, c.swh_loc_no, d.swh_roadway_code \n");
        // Rows are numbered within each device by shw_sort, layer number and location number. With
        // the final ORDER BY, the first row is the lowest device code's best-ranked free slot.
        if(recommendType == RECOMMEND_BY_SWH_DEV){
            // 按照电子货架面推荐
            query.append(", row_number() over (partition by d.swh_dev_code order by d.swh_dev_code, bsd.shw_sort, bsd.swh_devlayer_no, c.swh_loc_no) rn \n");
        }
        if(recommendType == RECOMMEND_BY_SWH_ROADWAY){
            // 按照巷道推荐
            query.append(", row_number() over (partition by d.swh_roadway_code order by d.swh_roadway_code, bsd.shw_sort, bsd.swh_devlayer_no, c.swh_loc_no) rn \n");
        }
        // The inner joins drop points whose location, device layer or device is missing.
        query.append(" from bs_agv_point_dt a \n");
        query.append(" inner join bs_agv_point b on b.agv_point_code = a.agv_point_code \n");
        query.append(" left join bs_agv_rcs b1 on b1.agv_rcs_code = b.agv_rcs_code and b1.org_code = b.org_code \n");
        query.append(" left join bs_agv_map b2 on b2.agv_map_code = b.agv_map_code and b2.agv_rcs_code = b.agv_rcs_code and b2.org_code = b.org_code \n");
        query.append(" inner join bs_storeloc c on c.storeloc_code = a.storeloc_code and c.store_code = a.store_code and c.org_code = b.org_code \n");
        query.append(" inner join bs_swh_devlayer bsd on bsd.swh_dev_code = c.swh_dev_code and bsd.swh_devlayer_no = c.swh_devlayer_no \n");
        query.append(" inner join bs_swh_dev d on d.swh_dev_code = c.swh_dev_code and d.org_code = b.org_code \n");
        query.append(" left join bs_swh_dmd e on e.swh_dmd_code = d.swh_dmd_code \n");
        // The roadway table is joined only for recommend_type 2, so only that type can filter on
        // f.swh_roadway_code.
        if(recommendType == RECOMMEND_BY_SWH_ROADWAY){
            query.append(" inner join bs_swh_roadway f on f.swh_roadway_code = d.swh_roadway_code and f.org_code = d.org_code \n");
        }
        query.append(" where b.is_valid = :is_valid and b1.is_valid = :is_valid and b2.is_valid =:is_valid and c.is_valid = :is_valid \n");
        query.append(" and b.org_code = :org_code ");
        query.append(" and b.agv_point_range = :agv_point_range and b.is_assign_agv_type = :is_assign_agv_type and b.agv_type = :agv_type \n");
        // Only points on the caller's RCS, building and floor qualify, i.e. the desk's work-in
        // map.
        query.append(" and b1.agv_rcs_code = :agv_rcs_code and b2.building =:building and b2.floor = :floor \n");
        query.append(" and c.storeloc_type = :storeloc_type and c.is_swh_loc = :is_swh_loc and e.swh_dmd_type = :swh_dmd_type \n");
        // Without store_code, locations from every store qualify.
        if(queryParams.existsAndNotEmpty("store_code")){
            query.append(" and c.store_code = :store_code  \n");
        }
        // A device filter is added only for type 1 and a roadway filter only for type 2. A
        // mismatched pair, such as type 2 with swh_dev_code, is not narrowed.
        if(recommendType == RECOMMEND_BY_SWH_DEV
                && queryParams.existsAndNotEmpty("swh_dev_code")){
            query.append(" and d.swh_dev_code = :swh_dev_code  \n");
        }
        if(recommendType == RECOMMEND_BY_SWH_ROADWAY
                && queryParams.existsAndNotEmpty("swh_roadway_code")){
            query.append(" and f.swh_roadway_code = :swh_roadway_code  \n");
        }
        // 货位上没货物，无锁定， 点位无锁定， 点位不存在有效rcs_task任务
        query.append(" and case when c.swh_loc_stat is null then 0 else c.swh_loc_stat end <> 2 \n");
        // A location qualifies only when swh_loc_stat is not 2 (null counts as 0). It must also
        // hold no positive stock, carry no prelock and have no LPN binding.
        query.append(" and not exists (select 1 from bs_lpn_stock x where x.org_code = c.org_code and x.store_code = c.store_code and x.storeloc_code = c.storeloc_code and x.lpn_qty > 0) \n");
        query.append(" and not exists (select 1 from bs_agv_storeloc_prelock y where y.org_code = c.org_code and y.store_code = c.store_code and y.storeloc_code = c.storeloc_code) \n");
        query.append(" and not exists (select 1 from bs_agv_lpn_storeloc z where z.org_code = c.org_code and z.store_code = c.store_code and z.storeloc_code = c.storeloc_code) \n");
        // 点位无起点为自己的调度
        query.append(" and not exists (select 1 from bs_agv_rcs_task bb1 \n");
        // A point that is the start of a status-1 task created in the window is excluded.
        query.append(" where bb1.bof_point_code = b.agv_point_code and bb1.rcs_task_status = 1  and bb1.created_date between "
                + ":before_date and :after_date) \n");
        // 点位无经过本点的进行中子任务
        query.append("  and not exists (select 1 from bs_agv_rcs_task_dt dt left join bs_agv_rcs_task hd on hd.rcs_task_code = dt.rcs_task_code \n");
        // A point used as a site by a subtask with status 1 or 2, whose task was created in the
        // window, is excluded.
        query.append("  where dt.site_point_code = b.agv_point_code and dt.sub_task_status in (1,2) and hd.created_date between :before_date and :after_date) \n");
        // 点位未强制绑定包装号
        query.append("  and not exists (select 1 from bs_agv_lpn_point a1 where a1.agv_point_code = b.agv_point_code) \n");
        if(recommendType == RECOMMEND_BY_SWH_DEV){
            query.append(" order by d.swh_dev_code, rn \n");
        }
        if(recommendType == RECOMMEND_BY_SWH_ROADWAY){
            query.append(" order by d.swh_roadway_code, rn \n");
        }
        // The result keeps the ordering described above, so callers read the recommendation from
        // row 0.
        return masterDaoHelper.select(query.toString(), queryParams);
    }

    /**
     * 校验包装号重复绑定
     */
    private DataRow commonCheckForPackLpn(DataRow params){
        // Runs the AGV pack-LPN check and returns its row, which callers read for lpn_type,
        // lpn_use_type, lpn_crs_type and lpn_md_code. An LPN already bound to any location is
        // rejected.
        checkHelper.checkParams(params, new String[]{"org_code", "pack_lpn"}, 3L);
        String packLpn = params.getString("pack_lpn");
        String message = "";
        DataRow dsLpnReg = bsAgvCommonService.checkAgvPackLpn(params);
        // 校验不能重复绑定
        String queryLpnStoreloc = "select a.lpn, a.store_code, a.storeloc_code from bs_agv_lpn_storeloc a where a.lpn = :pack_lpn";
        // The binding is looked up by LPN alone, without org_code, and the message names the bound
        // location.
        DataRow dsBindLpn = masterDaoHelper.selectOne(queryLpnStoreloc, params);
        if(dsBindLpn != null){
            // 包装号已与货位绑定
            message = messageHelper.getAsFormat("wms.msg.1057", new Object[]{
                    packLpn, dsBindLpn.getString("storeloc_code")
            });
            throw new BusinessException(message);
        }

        return dsLpnReg;
    }

    /**
     * Returns only the SQL text for range-1 points in the org linked to locations. It adds a
     * device filter and a roadway filter with its join when those keys are set. The caller runs
     * the SQL with the same row as bind values.
     */
    private String getSwhStorelocPointByCodeSql(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
        StringBuilder query = new StringBuilder();
        // Because the WHERE clause tests columns of b, and of d or f when filtered, rows with no
        // match there drop out despite the left joins.
        query.append("select a.agv_point_code, a.store_code, a.storeloc_code, b.org_code, b.is_valid, d.swh_dev_code ");
        query.append(" from bs_agv_point_dt a \n");
        query.append(" left join bs_agv_point b on b.agv_point_code = a.agv_point_code \n");
        query.append(" left join bs_storeloc c on c.storeloc_code = a.storeloc_code and c.store_code = a.store_code and c.org_code = b.org_code \n");
        query.append(" left join bs_swh_dev d on d.swh_dev_code = c.swh_dev_code \n");
        query.append(" left join bs_swh_dmd e on e.swh_dmd_code = d.swh_dmd_code \n");
        // The roadway table is joined only when a roadway filter is present, so the filter below
        // never refers to an absent alias.
        if (params.existsAndNotEmpty("swh_roadway_code")) {
            query.append(" left join bs_swh_roadway f on f.swh_roadway_code = d.swh_roadway_code and f.org_code = d.org_code \n");
        }
        query.append(" where b.agv_point_range = 1 and b.org_code = :org_code \n");
        if (params.existsAndNotEmpty("swh_dev_code")) {
            query.append(" and d.swh_dev_code = :swh_dev_code \n");
        }
        if (params.existsAndNotEmpty("swh_roadway_code")) {
            query.append(" and f.swh_roadway_code = :swh_roadway_code \n");
        }

        return query.toString();
    }
}
