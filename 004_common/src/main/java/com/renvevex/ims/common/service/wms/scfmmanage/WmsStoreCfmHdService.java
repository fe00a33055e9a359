/*
 * Handles inbound notices, stored as wms_store_cfm_hd header rows with wms_store_cfm_dt detail
 * rows keyed by org_code and scfm_code. It moves LPN detail rows between notices by quality
 * status, partitions part of an LPN's quantity onto a new LPN and carrier, validates carriers and
 * handheld scans, and recomputes header totals from the detail rows. Most entry points build a
 * parameter row with a-prefixed keys (aorg_code, ascfm_code, ascfm_class, dsdivlpn) and call
 * checkWmsSplitScfmStoreCfm and then wmsSplitScfmStoreCfm on that same row. The two calls share
 * state through it: the check stores a work row under "row" holding cfm_hd, ro_code and ro_hd, and
 * the split adds src_lpn_dt and new_scfm_code there and new_lpn_qlty_stat, newscfm_class, end and
 * temp_scfm_code in params. Update rows carry the row key and the prior values under old_ names
 * next to the new values.
 */
package com.renvevex.ims.common.service.wms.scfmmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.prodmanage.MesMoSinService;
import com.renvevex.ims.common.service.wms.romanage.WmsRoTypePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.CheckException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 入库通知单 - 服务层
 *
 */
public class WmsStoreCfmHdService extends BaseService {

    /** COLUMN 映射 */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * Supplies the per-receipt-type value ro0012 that getRo0012Value reads; only the value 3 lets
     * a split proceed.
     */
    @Autowired
    protected WmsRoTypePrmService wmsRoTypePrmService;

    /**
     * Generates document codes (rule WMS_SCFM_CODE), tree node codes (rule BS_TREE_NODE) and label
     * codes for new LPNs.
     */
    @Autowired
    private BsService bsService;

    /**
     * Resolves pack LPNs and their child carriers, removes pack relations, and checks carrier, LPN
     * and material relations.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * Reads the organisation parameters bsp013 (label rule for new LPNs) and bsp035 (switch for
     * the bonded-flag comparison).
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private WmsScfmCommonService wmsScfmCommonService;

    /**
     * Turns a scanned code into an LPN through getLpn in the handheld scan paths.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * Audited from upOldWmsStoreCfmHd when a source notice of scfm_type 2 with no source notice of
     * its own is closed.
     */
    @Autowired
    private MesMoSinService mesMoSinService;


    /**
     * @api {查询服务} wmss030009 入库通知单拆分LPN确认 - 检查
     * @apiName checkWmsSplitScfmStoreCfm
     * @apiGroup z15
     *
     * @apiParam {DataRow} rows 参数行
     */
    public void checkWmsSplitScfmStoreCfm(DataRow params) {
        // The work row is created empty and put under params "row" only after the parameter check.
        // wmsSplitScfmStoreCfm, called next with the same params, reads cfm_hd, ro_code and ro_hd
        // from it instead of querying again.
        DataRow checkParams = new DataRowImpl();
        // 检测质量状态返回
        this.checkWmsSplitScfmDtStatReturn(params);
        // end=y is set by checkWmsSplitScfmDtStatReturn when the notice class already fits the LPN
        // status: class 1 with status 1 or 2, or class 2 with status 3. Nothing has to move, so
        // the check stops before the required keys are even tested.
        if (params.existsAndNotEmpty("end") && "y".equals(params.getString("end"))) {
            return;
        }
        // aorg_code, ascfm_code, ascfm_class and dsdivlpn are all required from this point on.
        checkWmsSplitScfmParams(params);
        params.setObject("row", checkParams);
        // 检查分批的LPN信息
        this.checkWmsSplitScfmDtsIsEmpty(params);
        // Loads the notice header first because getWmsRoHd looks up the receipt by the ro_code
        // that the header lookup puts into the work row.
        wmsSplitScfmStoreCfmGetData(params, checkParams);
        // Splitting applies only when the receipt type's ro0012 value is 3. For any other value
        // the remaining checks are skipped, and wmsSplitScfmStoreCfm makes the same test, so it
        // then does nothing either.
        if (3 != this.getRo0012Value(params, checkParams)) {
            return;
        }
        // All dsdivlpn rows must share one qlty_stat before the first row's status is checked
        // against ascfm_class. That second check also fixes newscfm_class, the class of the notice
        // the rows move to.
        this.checkWmsSplitScfmDtsIsEq(params);
        // 检查质量状态
        this.checkWmsSplitScfmDtStatIsEq(params);
    }

    /**
     * @api {操作服务} wmss030009 入库通知单拆分LPN确认
     * @apiName wmsSplitScfmStoreCfm
     * @apiGroup z15
     *
     * @apiParam {DataRow} rows 参数行
     */
    @MasterTransactional
    public void wmsSplitScfmStoreCfm(DataRow params) {
        // 检测质量状态返回
        this.checkWmsSplitScfmDtStatReturn(params);
        // The status probe is repeated because the split may be reached on a params row whose end
        // flag was not set yet. The same end=y shortcut then ends the call without writing
        // anything.
        if (params.existsAndNotEmpty("end") && "y".equals(params.getString("end"))) {
            return;
        }
        checkWmsSplitScfmParams(params);
        // Reads back the work row that checkWmsSplitScfmStoreCfm stored. The check must have run
        // first on this same params object, because getRo0012Value needs ro_hd from that row.
        DataRow checkParams = params.getObject("row", DataRow.class);
        if (3 != this.getRo0012Value(params, checkParams)) {
            return;
        }
        // Reaching this point means ro0012 is 3 and the status checks passed. Every dsdivlpn row
        // is now moved to a notice of class newscfm_class.
        this.disWmsSplitScfmDts(params, checkParams);
    }


    /**
     * @api {操作服务} wmss030010 手持自动识别LPN区分 - 选择LPN
     * @apiName disposeSelectLpn
     * @apiGroup z52
     *
     * @apiParam {DataRow} rows 参数行
     */
    @MasterTransactional
    public void disposeSelectLpn(DataRow params) {
        // The caller supplies the work row under "row". It must hold src_cfm_dt, the detail row
        // being split, which upSelectLpnWmsStoreCfmDt reads next.
        DataRow checkParams = params.getObject("row", DataRow.class);
        // 更新选中的lpn的信息
        this.upSelectLpnWmsStoreCfmDt(params, checkParams);
        // 新载具不存在LPN树节点时新增根节点
        this.addPartitionBsLpnTree(params);

        // 拆分LPN的批量确认
        getWmsStoreCfmDts(params, checkParams);
        // resetIn builds a fresh a-prefixed row whose dsdivlpn holds only the detail with the
        // scanned lpn of this notice. The check and the split therefore act on that single LPN.
        DataRow tParams = new DataRowImpl();
        this.resetIn(params, tParams);
        this.checkWmsSplitScfmStoreCfm(tParams);
        // Runs on the same tParams as the check, so the work row the check stored under "row" is
        // the one the split reads.
        this.wmsSplitScfmStoreCfm(tParams);
        // Recounts good, bad and total quantities of the notice from its current detail rows. If
        // params carries temp_scfm_code, that notice is recounted instead.
        this.upSelectLpnWmsStoreCfmHd(params, checkParams);
    }

    /**
     * @api {操作服务} wmss030010 手持自动识别LPN区分 - 选择选项
     * @apiName disposeSelectOption
     * @apiGroup z52
     *
     * @apiParam {DataRow} rows 参数行
     */
    @MasterTransactional
    public void disposeSelectOption(DataRow params) {
        // new_lpn_qlty_stat, new_lpn_qc_scfm_stat, dts, org_code, scfm_code, ascfm_class and
        // _menu_code_ are all required.
        this.disposeSelectOptionParams(params);
        // result stays an empty row placed under params "result". The recomputed totals are
        // written to the database, not returned here.
        DataRow result = new DataRowImpl();
        DataRow checkParams = new DataRowImpl();
        // Updates the chosen detail rows and then moves them by status through the check-and-split
        // pair.
        this.disSelectOption(params);
        // Reloads all detail rows of the notice into checkParams, so the header recount sees the
        // rows as they stand after the moves.
        this.getWmsStoreCfmDts(params, checkParams);
        this.upSelectLpnWmsStoreCfmHd(params, checkParams);
        // Callers receive an empty result row under this key.
        params.setObject("result", result);
    }


    /**
     * @api {操作服务} wmss010020 入库通知单分配LPN-分盘
     * @apiName disposePartition
     * @apiGroup z21
     *
     * @apiParam {DataRow} rows 参数行
     */
    @MasterTransactional
    public void disposePartition(DataRow params) {
        // 检验相关数据
        DataRow checkParams = params.getObject("row", DataRow.class);
        // checkParams must already hold dts (the notice details) and hd (its header). The check
        // confirms the LPN is among dts, validates the new carrier, and compares the material and
        // store bonded flags.
        this.checkPartitionData(params, checkParams);
        // 新增入库通知单数据
        this.addPartitionWmsStoreCfm(params, checkParams);

        // 检验入库通知
        DataRow tParams = new DataRowImpl();
        // addPartitionWmsStoreCfm left the generated LPN in checkParams under new_lpn.
        // resetInPartition copies it into params and selects that new detail as dsdivlpn, so only
        // the partitioned part is moved by status.
        this.resetInPartition(params, checkParams, tParams);
        this.checkWmsSplitScfmStoreCfm(tParams);
        // 拆分LPN的批量确认
        this.wmsSplitScfmStoreCfm(tParams);
        // Registers the new LPN in bs_lpn_reg after the split, using the receipt line found
        // through the source LPN's seq and sub_seq.
        this.disPartitionBsLpnReg(params);
    }

    /**
     * @api {ims系统内部操作服务} code04 入库通知单 - 更新入库通知明细Grid
     * @apiGroup z15
     * @apiName disBeUnWmsstoreCfmDtRow
     * @apiParam {DataRow} par 参数
     */
    @MasterTransactional
    public void disBeUnWmsstoreCfmDtRow(DataRow par) {
        // 获取 UpdateRowEventObject 参数
        UpdateRowEventObject event = par.getObject("event", UpdateRowEventObject.class);
        // The work row must carry dt, the edited detail (for its scfm_id), and hd, its header.
        DataRow checkParams = par.getObject("row", DataRow.class);
        // The edited detail is saved before the header recount so that upWmsStoreCfmHdTab sums the
        // new values.
        this.upWmsStoreCfmDtTab(event, checkParams);
        this.upWmsStoreCfmHdTab(event, checkParams);

        // 如果质量状态变了,使用入库通知拆分LPN方法
        DataRow currentRow = event.getCurrentRow();
        // A split runs only when the edited row carries both qlty_stat and old_qlty_stat and they
        // differ. For example, old 2 and new 3 moves the LPN toward a notice whose class fits
        // status 3.
        if (currentRow.existsAndNotEmpty("qlty_stat")
                && currentRow.existsAndNotEmpty("old_qlty_stat")
                && currentRow.getInt("qlty_stat") != currentRow.getInt("old_qlty_stat")) {

            // 执行拆分
            DataRow tParams = new DataRowImpl();
            // The split parameters are taken from the old_ keys of the parent and current rows, so
            // the detail is found by the notice code and LPN it had when the edit started.
            this.disBeUnWmsstoreCfmDtRowResetData(event, checkParams, tParams);
            this.checkWmsSplitScfmStoreCfm(tParams);
            this.wmsSplitScfmStoreCfm(tParams);
        }
    }


    /**
     * @api {constant} constant01 入库通知单 - 检验载具
     * @apiGroup z15
     * @apiName checkLpnVessel
     */
    public void checkLpnVessel(DataRow params) {
        // aorg_code, ascfm_code, alpn, amtrl_code and astore_code are all required.
        this.checkLpnVesselParams(params);
        DataRow row = new DataRowImpl();
        // The checks run in this order: the carrier must be registered with lpn_type 2; its tree
        // must hold no stock and only pending details of this notice, material and store; and the
        // target quality status must fit what the carrier already holds.
        this.checkLpnVesselBsLpnReg(params, row);
        this.checkLpnVesselBsLpnTree(params, row);
        this.checkLpnVesselQltyStat(params, row);

        // Last, the carrier, LPN and material relation is checked, with the material management
        // type deciding which relation check applies.
        this.disBsCheckMtrlStorelocDataByNewPart(params);
    }


    /**
     * @api {constant} constant04 入库通知单 - 检查LPN树结构是否合法
     * @apiGroup z15
     * @apiName checkLpnVesselBsLpnTree
     */
    private void checkLpnVesselBsLpnTree(DataRow params, DataRow row) {
        // Looks up the carrier's tree node by aorg_code and alpn.
        DataRow tParams = new DataRowImpl();
        tParams.setObject("aorg_code", params.getObject("aorg_code"));
        tParams.setObject("alpn", params.getObject("alpn"));
        String itemSql = "select org_code,lpn,node_path from bs_lpn_tree where org_code =:aorg_code and lpn =:alpn ";
        DataRow bsLpnTreeData = masterDaoHelper.selectOne(itemSql, tParams);
        // A carrier with no tree node has nothing nested under it yet, so the path and notice
        // checks are skipped.
        if (null == bsLpnTreeData) {
            return;
        }
        // The path check must run first because it writes apath into params, and the notice query
        // in checkLpnVesselBsLpnTreeCfm binds :apath.
        this.checkLpnVesselBsLpnTreePath(params, bsLpnTreeData);
        this.checkLpnVesselBsLpnTreeCfm(params);
    }

    /**
     * @api {constant} constant05 入库通知单 - 检查LPN树结构是否合法
     * @apiGroup z15
     * @apiName checkLpnVesselBsLpnTreeCfm
     */
    private void checkLpnVesselBsLpnTreeCfm(DataRow params) {
        // Lists the distinct notice, material and store values of pending notices (is_scfm n)
        // whose details sit on any carrier whose node path starts with apath. That covers the root
        // node and everything below it.
        String sqlDsCfm = "select distinct b.scfm_code,b.mtrl_code,a.store_code from wms_store_cfm_dt a \n"
                + "inner join wms_store_cfm_hd b on a.org_code = b.org_code and a.scfm_code = b.scfm_code \n"
                + "where exists (select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn and \n"
                + "x.org_code = :aorg_code and x.node_path like :apath || '%') and b.is_scfm =:is_scfm ";

        DataRow dsCfmParams = new DataRowImpl();
        dsCfmParams.setObject("aorg_code", params.getObject("aorg_code"));
        dsCfmParams.setObject("apath", params.getObject("apath"));
        dsCfmParams.setObject("is_scfm", "n");
        DataTable dsCfms = this.masterDaoHelper.select(sqlDsCfm, dsCfmParams);
        // No pending details anywhere in the tree: the empty table is left in params under dsCfms
        // and the carrier is accepted.
        if (dsCfms.size() == 0) {
            params.setObject("dsCfms", dsCfms);
            return;
        }
        // Every listed row must match the requested notice, material and store, and the first
        // mismatch throws. A carrier tree may therefore hold details of this one pending notice,
        // material and store only.
        for (int i = 0; i < dsCfms.size(); i++) {
            DataRow dataRow = dsCfms.get(i);
            checkLpnVesselBsLpnTreeCfmLpn(params, dataRow);
            checkLpnVesselBsLpnTreeCfmMtrl(params, dataRow);
            checkLpnVesselBsLpnTreeCfmStore(params, dataRow);
        }
    }

    /**
     * @api {constant} constant06 入库通知单 - 检查托盘下的入库通知查询出来的仓库
     * @apiGroup z15
     * @apiName checkLpnVesselBsLpnTreeCfmStore
     */
    private void checkLpnVesselBsLpnTreeCfmStore(DataRow params, DataRow dataRow) {
        String astoreCode = params.getString("astore_code");
        String storeCode = dataRow.getString("store_code");
        // StringUtils.equals compares the two codes without failing on null; any difference raises
        // wms.msg.0304 naming the carrier and the store already on it.
        if (!StringUtils.equals(astoreCode, storeCode)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0304",
                    new Object[]{params.getObject("alpn"), storeCode}));
        }
    }

    /**
     * @api {constant} constant07 入库通知单 - 检查托盘下的入库通知查询出来的物料
     * @apiGroup z15
     * @apiName checkLpnVesselBsLpnTreeCfmMtrl
     */
    private void checkLpnVesselBsLpnTreeCfmMtrl(DataRow params, DataRow dataRow) {
        String amrltCode = params.getString("amtrl_code");
        String mtrlCode = dataRow.getString("mtrl_code");
        // Any difference raises wms.msg.0303 naming the carrier and the material already on it.
        if (!StringUtils.equals(amrltCode, mtrlCode)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0303",
                    new Object[]{params.getObject("alpn"), mtrlCode}));
        }
    }

    /**
     * @api {constant} constant08 入库通知单 - 检查托盘下的入库通知查询出来的入库通知单号
     * @apiGroup z15
     * @apiName checkLpnVesselBsLpnTreeCfmLpn
     */
    private void checkLpnVesselBsLpnTreeCfmLpn(DataRow params, DataRow dataRow) {
        String ascfmCode = params.getString("ascfm_code");
        String scfmCode = dataRow.getString("scfm_code");
        // Any difference raises wms.msg.0302 naming the requested notice, the carrier and the
        // other notice already on it.
        if (!StringUtils.equals(ascfmCode, scfmCode)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0302",
                    new Object[]{ascfmCode, params.getObject("alpn"), scfmCode}));
        }
    }


    /**
     * @api {constant} constant09 入库通知单 - 检查LPN树节点是否合法
     * @apiGroup z15
     * @apiName checkLpnVesselBsLpnTreePath
     */
    private void checkLpnVesselBsLpnTreePath(DataRow params, DataRow bsLpnTreeData) {
        // apath is the root segment of the carrier's node path. For example node_path .A.B. gives
        // .A., so the stock test below covers the whole tree from its root down.
        String apath = checkSubApath(bsLpnTreeData);
        String sql = "select * from bs_lpn_stock a\n"
                + "where exists (\n" + "select 1 from bs_lpn_tree x where a.org_code = x.org_code and \n"
                + "a.ext_lpn = x.lpn and x.org_code =:aorg_code and x.node_path like '" + apath + "%' )";
        // Any bs_lpn_stock row for an LPN anywhere in that tree rejects the carrier with
        // wms.msg.0301.
        if (masterDaoHelper.hasData(sql, params)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0301",
                    new Object[]{params.getObject("alpn")}));
        }
        // Kept in params for the notice query that runs next.
        params.setObject("apath", apath);
    }

    /**
     * @api {constant} constant10 入库通知单 - 检查LPN树
     * @apiGroup z15
     * @apiName checkSubApath
     */
    private String checkSubApath(DataRow bsLpnTreeData) {
        if (bsLpnTreeData.existsAndIsEmpty("node_path")) {
            throw new CheckException(
                    String.format(messageHelper.get("common.column.value.is.null"), messageHelper.get("column.node_path")));
        }
        String nodePath = bsLpnTreeData.getString("node_path");
        // A path with at most one dot is returned unchanged; for example A.B or .A is used as it
        // stands.
        if (nodePath.chars().filter(ch -> ch == '.').count() <= 1) {
            return nodePath;
        } else {
            // Keeps the text from the first dot through the second dot. For .A.B.C. the first dot
            // is at 0 and the second at 2, giving .A.; for a root path such as .N. the result is
            // .N. itself.
            return nodePath.substring(nodePath.indexOf("."), nodePath.indexOf(".", nodePath.indexOf(".") + 1) + 1);
        }
    }


    /**
     * @api {query} query01 入库通知单 - 查询入库通知明细
     * @apiGroup z15
     * @apiName queryStoreCfmLpnDts
     */
    public DataRow queryStoreCfmLpnDts(DataRow params) {
        // org_code and scfm_code are both required. upPartitionWmsStoreCfmHdByNewPart also calls
        // this with a header row, which carries both keys.
        this.checkHelper.checkParams(params, "org_code", 3L);
        this.checkHelper.checkParams(params, "scfm_code", 3L);
        // The left join to bs_store keeps a detail whose store code has no bs_store row; its
        // store_name is then null.
        String sql = "select lpn,lpn_qty,qcdeal_qty,qc_scfm_stat,qlty_stat,w.store_code,ext_lpn,b.store_name  from wms_store_cfm_dt w\n"
                + "left join bs_store b on b.org_code = w.org_code and b.store_code = w.store_code \n"
                + "where w.org_code =:org_code and scfm_code =:scfm_code  ";
        DataTable dts = this.masterDaoHelper.select(sql, params);
        // A notice with no detail rows is reported as undefined, so callers never receive an empty
        // dts.
        if (dts.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.undefined.with.org",
                    new Object[]{this.messageHelper.get("column.scfm_code"), params.getObject("scfm_code"),
                            params.getObject("org_code")}));
        }
        DataRow result = new DataRowImpl();
        result.setObject("dts", dts);
        return result;
    }


    /**
     * 逐个扫描lpn 校验并转换为LPN
     * @param params
     */
    @Deprecated
    public void checkStepScanLpn(DataRow params) {
        // lpn and org_code are both required.
        this.checkStepScanLpnParams(params);
        String lpnQrcode = params.getString("lpn");
        String orgCode = params.getString("org_code");
        DataRow mspRow = new DataRowImpl();
        mspRow.setObject("si_doc", lpnQrcode);
        // bs_code_map is looked up by the raw scanned text, and only the first matching row's
        // du_class is used.
        String sqlMap = "select du_class from bs_code_map where si_doc =:si_doc ";
        DataTable codeMaps = this.masterDaoHelper.select(sqlMap, mspRow);
        if (codeMaps.isNotEmpty()) {
            DataRow codeMapRow = codeMaps.get(0);
            int duClass = codeMapRow.getInt("du_class");
            // du_class 1 means the scanned text is already the LPN, and it is kept as scanned.
            if (1 == duClass) {
                params.setObject("lpn", lpnQrcode);
                return;
            }
            // For du_class 2, the child carrier LPNs of the node are matched against ext_lpn of
            // every detail row in the organisation, and the lpn values of the matching details are
            // collected.
            if (2 == duClass) {
                // 处理二维码-明细码
                List<String> temps = new ArrayList<>();
                List<String> lpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(params);
                String sql = "select scfm_id,ext_lpn,lpn from wms_store_cfm_dt where org_code =:org_code ";
                DataTable dts = this.masterDaoHelper.select(sql, params);
                for (int i = 0; i < lpns.size(); i++) {
                    // Only the first carrier whose matching details have a non-empty lpn
                    // contributes; once temps has entries, later carriers are skipped. For
                    // example, with carriers C1 (no details), C2 (lpns L1, L2) and C3 (L3), temps
                    // becomes [L1, L2].
                    if (temps.size() <= 0) {
                        String lpn = lpns.get(i);
                        List<DataRowImpl> exts = dts.stream().filter(b -> lpn.equals(b.getString("ext_lpn")))
                                .collect(Collectors.toList());
                        if (exts.size() > 0) {
                            List<String> lpnTemps = exts.stream().filter(b -> b.existsAndNotEmpty("lpn"))
                                    .map(b -> b.getString("lpn")).collect(Collectors.toList());
                            if (!lpnTemps.isEmpty()) {
                                temps.addAll(lpnTemps);
                            }
                        }
                    }
                }
                // No carrier gave any LPN, so the scan is reported as unknown with wms.msg.0365.
                if (temps.size() == 0) {
                    String message = messageHelper.getAsFormat("wms.msg.0365", new Object[]{lpnQrcode});
                    throw new BusinessException(message);
                }
                // Confirms the collected LPNs still exist as detail rows of this organisation
                // before they are handed back.
                String sqlDt = "select 1 from wms_store_cfm_dt where org_code =:org_code and lpn in (:lpns)";
                DataRow cfmDtsin = DataRowImpl.create();
                cfmDtsin.setObject("org_code", params.getObject("org_code"));
                cfmDtsin.setObject("lpns", temps);
                DataTable cfmDts = this.masterDaoHelper.select(sqlDt, cfmDtsin);
                if (cfmDts.isEmpty()) {
                    String message = messageHelper.getAsFormat("wms.msg.0365", new Object[]{lpnQrcode});
                    throw new BusinessException(message);
                }
                // The collected LPNs are returned under lpns, and lpn keeps the scanned text.
                params.setObject("lpns", temps);
                return;
            }
        }
        // With no code map row, or a du_class other than 1 or 2, bsIdQrcodeService resolves the
        // scanned code, which may be a four-level code, and the result replaces lpn.
        DataRow in = DataRowImpl.create();
        in.setObject("org_code", orgCode);
        in.setObject("lpn_qrcode", lpnQrcode);
        // 扫描条码类型可能为四层码
        lpnQrcode = this.bsIdQrcodeService.getLpn(in);
        params.setString("lpn", lpnQrcode);
    }


    /**
     * 逐个选择验证扫描lpn 手持选项使用此校验
     * @param params
     */
    public void checkScanLpn(DataRow params) {
        // org_code is required; an empty lpn_qrcode is reported with wms.msg.0364.
        checkHelper.checkParams(params, "org_code", 3L);
        if(params.existsAndIsEmpty("lpn_qrcode")){
            throw new BusinessException(messageHelper.get("wms.msg.0364"));
        }
    }


    /**
     * @description:  校验工作项
     * @param: [params]
     */
    public void checkWmsStoreCfmDts(DataRow params) {
        // org_code must be given and is also checked against ims_org.
        this.checkHelper.checkParams(params, "org_code", 3L);
        this.checkHelper.checkData("ims_org", params, 3L);
        // A missing or empty lpn_qrcode is reported with wms.msg.1663.
        if (params.notExistsOrIsEmpty("lpn_qrcode")) {
            throw new BusinessException(messageHelper.get("wms.msg.1663"));
        }
    }

    /**
     * 手持 LPN确认
     * @param params
     */
    public void disStorageAffirmGetLpnData(DataRow params) {
        // Fills a fresh work row under params "row" in this order: the header, the header fields
        // copied flat onto the row, the detail rows, and the per-status totals. The notice is
        // chosen by org_code and scfm_code in params.
        DataRow row = new DataRowImpl();
        params.setObject("row", row);
        this.getDisSaLpnCfmHd(params, row);
        this.resetRowSaLpnCfmHd(row);
        this.getDisSaLpnCfmDts(params, row);
        this.resetRowSaLpnCfmDts(params, row);
    }

    /**
     * 手持扫描lpn
     * @param params
     */
    public void disposeStorageAffirmLpn(DataRow params) {
        // org_code and lpn_qrcode are required, and an empty work row is created when none was
        // passed.
        this.disposeSaLpnParams(params);
        DataRow row = params.getObject("row", DataRow.class);
        // The raw scan is copied to lpn because checkSgAffirmScanLpn reads lpn and overwrites it
        // with the resolved LPN.
        params.setObject("lpn",params.getObject("lpn_qrcode"));
        // Resolves the scan and sets scfm_code when exactly one pending notice in the operator's
        // organisation holds it.
        this.checkSgAffirmScanLpn(params);
        // lpn_qrcode becomes the first entry of lpns when present, otherwise the resolved lpn, so
        // the next lookup matches on the resolved value.
        this.laterCheckStepScanLpn(params);
        // Looks up scfm_code only when the scan check left it empty; after that the header,
        // details and totals are loaded as in disStorageAffirmGetLpnData.
        this.queryStoreCfmDtCode(params);
        this.getDisSaLpnCfmHd(params, row);
        this.resetRowSaLpnCfmHd(row);
        this.getDisSaLpnCfmDts(params, row);
        this.resetRowSaLpnCfmDts(params, row);
    }


    /**
     * 手持 检查审核动作
     * @param params
     */
    public void checkAuditLpn(DataRow params) {
        // Only the presence of scfm_code is tested here.
        this.checkAuditLpnParams(params);
        DataRow row = new DataRowImpl();
        params.setObject("row", row);
        // The notice header must pass checkData with check type 4617.
        this.checkAuditLpnCfmHd(params, row);
        // Unless storage_affirm_mtrl is present and not n, a ClientConfirmException keyed
        // storage_affirm_mtrl asks the user to confirm. A repeat call that carries the flag then
        // passes.
        this.checkAuditLpnAffirmMtrl(params);
    }

    /**
     * 手持入库确认校验
     * @param params
     */
    public void checkPdaStorageMtrlScfm(DataRow params) {
        // The work row is local and only carries the header from the lookup to the check.
        DataRow row = new DataRowImpl();
        this.checkStorageMtrlScfmParams(params);
        // Reads is_scfm, is_qc_scfm and the material's mg_type for the notice.
        this.getStorageMtrlScfmHd(params,row);
        // Rejects a closed notice, one with is_qc_scfm n, and a material of mg_type 1.
        this.checkStorageMtrlScfmData(params,row);
    }


    /**
     * 更新LPN的打印及使用信息
     * @param params
     */
    @MasterTransactional
    public void updatePrintData(DataRow params) {
        // print_result is required and must hold new_lpn.
        this.checkHelper.checkParams(params, new String[] { "print_result" }, 3L);
        DataRow printResult = params.getObject("print_result",DataRow.class);

        // 来源对象 载具标签码
        DataRow temp = new DataRowImpl();
        // Fetches the bs_lpn_reg row of new_lpn with check type 1; its values become the old_ side
        // of the update.
        temp.setString("model_code", "bs_lpn_reg");
        temp.setObject("lpn", printResult.getObject("new_lpn"));
        temp.setLong("check_type",1);
        // oldRow is the current registration row. Its print count is the base for the new count,
        // and its listed columns seed the update row.
        DataRow oldRow = this.checkHelper.checkData(temp);

        // 目标对象
        DataRow up = new DataRowImpl();
        BsUtils.setOldColumnCodeAndValueFromRow(up, oldRow, new String[] { "global_id", "is_print", "print_by",
                "print_cn", "lpn", "is_lpn_used", "used_by",  "used_date" });
        up.setObject("is_print","y");
        up.setObject("print_by", this.requestHelper.getUser().getUserCode());
        up.setObject("print_date",this.masterDaoHelper.getServerDateTime());
        // The print count goes up by one; for example print_cn 2 becomes 3.
        up.setObject("print_cn", NumberUtils.add(oldRow.getNumeric("print_cn"), BigDecimal.ONE));
        up.setObject("is_lpn_used","y");
        up.setObject("used_by",this.requestHelper.getUser().getUserCode());
        up.setObject("used_date",this.masterDaoHelper.getServerDateTime());
        // The same update marks the LPN as printed and as used, both by the current user at server
        // time.
        this.masterDaoHelper.updateTable("bs_lpn_reg", up);
        // The update row is returned in update_list as a one-row table. The cast works because up
        // was created as a DataRowImpl.
        DataTable dts = new DataTable();
        dts.add((DataRowImpl) up);
        params.setObject("update_list", dts);
    }

    private void checkLpnVesselQltyStat(DataRow params, DataRow row) {
        // Without a target status there is nothing to compare, so any carrier is accepted.
        if (params.notExistsOrIsEmpty("aqlty_stat")) {
            return;
        }
        // Details of this notice already on the carrier; an empty carrier accepts any status.
        DataTable dts = this.getCfmDts(params);
        if (dts.isEmpty()) {
            return;
        }
        int aqltyStat = params.getInt("aqlty_stat");
        // The message always names the first detail's status, whatever the other rows hold.
        String value = columnMapHelper.getColumnValueName("qlty_stat", dts.get(0).getInt("qlty_stat"));
        String msg = this.messageHelper.getAsFormat("wms.msg.1662", new Object[] { params.getString("alpn"), value });
        // A carrier holding any status-3 detail accepts only target status 3, and one holding none
        // accepts anything but 3. For example, carrier [2,2] with target 3 throws, [3] with target
        // 2 throws, and [2] with target 1 passes.
        List<DataRowImpl> qltys = dts.stream().filter(b -> 3 == b.getInt("qlty_stat")).collect(Collectors.toList());
        if (qltys.isEmpty()) {
            if (3 == aqltyStat) {
                throw new BusinessException(msg);
            } else {
                return;
            }
        }
        if (3 != aqltyStat) {
            throw new BusinessException(msg);
        }
    }

    private DataTable getCfmDts(DataRow params) {
        // Binds the a-prefixed notice and carrier values under the column names the query uses.
        String sql = " select scfm_id,qlty_stat  from wms_store_cfm_dt\n"
                + " where org_code =:org_code and scfm_code =:scfm_code and ext_lpn =:ext_lpn ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("scfm_code", params.getObject("ascfm_code"));
        temp.setObject("ext_lpn", params.getObject("alpn"));
        DataTable dts = this.masterDaoHelper.select(sql, temp);
        return dts;
    }


    /**
     * @api {getData} getData01 查询wms_store_cfm_hd
     * @apiGroup z15
     * @apiName wmsSplitScfmStoreCfmGetData
     */
    private void wmsSplitScfmStoreCfmGetData(DataRow params, DataRow row) {
        // Header first, receipt second, because the receipt lookup reads the ro_code the header
        // lookup stores in the work row.
        this.getWmsSplitScfmStoreCfmHd(params, row);
        this.getWmsRoHd(params, row);
    }

    private void checkSgAffirmScanLpn(DataRow params) {
        // lpn and org_code are both required.
        this.checkStepScanLpnParams(params);
        String lpnQrcode = params.getString("lpn");
        // 扫描条码类型可能为四层码
        String orgCode = params.getString("org_code");
        DataRow in = DataRowImpl.create();
        in.setObject("org_code", orgCode);
        in.setObject("lpn_qrcode",lpnQrcode);
        // The scanned code may be a four-level code; bsIdQrcodeService turns it into an LPN.
        lpnQrcode = this.bsIdQrcodeService.getLpn(in);
        // A code that resolves to nothing returns with params unchanged, so lpn still holds the
        // raw scan and scfm_code is not set.
        if(StringUtils.isBlank(lpnQrcode)){
            return;
        }
        DataRow cfmDtsin = DataRowImpl.create();
        cfmDtsin.setObject("org_code",params.getObject("org_code"));
        // Matches the LPN either as a detail lpn or as a detail's carrier ext_lpn, on pending
        // notices only. distinct collapses rows found by both branches.
        String sql = "select distinct org_code,scfm_code from (\n"
                + "select b.org_code,a.scfm_code from wms_store_cfm_dt a\n"
                + "inner join wms_store_cfm_hd b on a.org_code = b.org_code and a.scfm_code = b.scfm_code and b.is_scfm = 'n'\n"
                + "where a.lpn =:lpn\n"
                + "union all\n"
                + "select b.org_code,a.scfm_code from wms_store_cfm_dt a\n"
                + "inner join wms_store_cfm_hd b on a.org_code = b.org_code and a.scfm_code = b.scfm_code and b.is_scfm = 'n'\n"
                + "where a.ext_lpn=:lpn\n" + ")a";
        // 包装箱
        boolean isPackLpn = bsLpnCommonService.isPackLpn(lpnQrcode);
        // A pack LPN is checked against the organisation, and its child carriers replace it in the
        // query.
        if (isPackLpn) {
            bsLpnCommonService.checkPackLpn(lpnQrcode,params.getString("org_code"));
            // A pack with no child carriers is reported with wms.msg.0006.
            List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(params);
            if (extLpns.isEmpty()) {
                String message = messageHelper.getAsFormat("wms.msg.0006", new Object[] { messageHelper.getColumn("lpn"), lpnQrcode });
                throw new BusinessException(message);
            }
            // Same two-branch query, with an IN list over the child carriers.
            sql = "select distinct org_code,scfm_code from (\n"
                    + " select b.org_code,a.scfm_code from wms_store_cfm_dt a\n"
                    + " inner join wms_store_cfm_hd b on a.org_code = b.org_code and a.scfm_code = b.scfm_code and b.is_scfm = 'n'\n"
                    + " where a.lpn in (:lpns) \n"
                    + " union all \n"
                    + " select b.org_code,a.scfm_code from wms_store_cfm_dt a\n"
                    + " inner join wms_store_cfm_hd b on a.org_code = b.org_code and a.scfm_code = b.scfm_code and b.is_scfm = 'n'\n"
                    + " where a.ext_lpn in (:lpns) \n" + ") a ";
            cfmDtsin.setObject("lpns",extLpns);
        }else{
            cfmDtsin.setObject("lpn",lpnQrcode);
        }

        DataTable cfmDts = this.masterDaoHelper.select(sql, cfmDtsin);

        if (cfmDts.isEmpty()) {
            // For a plain LPN with no pending detail, a stock row with lpn_type 1 and a lock type
            // other than 3 gives the more specific wms.msg.0180. Otherwise the scan is reported as
            // unknown.
            if (!isPackLpn) {
                // 检索 入库通知单明细中找不到信息 且 lpn是单身   需要在进一步判断是否被占用
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("lpn", lpnQrcode);
                // bs_lpn_stock row with lpn_type 1 and lpn_lock_type other than 3 for the scanned
                // LPN.
                String lpnSql =
                        "select 1 from bs_lpn_stock where lpn=:lpn and lpn_type=1 and lpn_lock_type<>3";
                if (this.masterDaoHelper.hasData(lpnSql, checkParams)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0180",
                            new Object[] {checkParams.getString("lpn")}));
                }
            }
            // 无相关的其他信息
            String message = messageHelper.getAsFormat("wms.msg.0365", new Object[] {lpnQrcode});
            throw new BusinessException(message);
        }
        // The same LPN on several pending notices is ambiguous. The notice codes are joined with
        // the localized separator, and the error names them.
        if (cfmDts.size() > 1) {
            // 同一个lpn存在多个入库通知单中
            Set<String> scfmCodeList =
                    cfmDts.stream().map(row -> row.getString("scfm_code")).collect(Collectors.toSet());
            String codeJoin = StringUtils.join(scfmCodeList, messageHelper.get("common.stopsign"));
            String message = messageHelper.getAsFormat("wms.msg.1529", new Object[] {lpnQrcode, codeJoin});
            throw new BusinessException(message);
        }
        // 作业员选取的组织 与扫码获取的信息中的组织不一致
        if (!cfmDts.get(0).getString("org_code").equals(orgCode)) {
            String message = messageHelper.getAsFormat("bs.msg.0608", new Object[] {lpnQrcode, cfmDts.get(0).getString("org_code")});
            throw new BusinessException(message);
        }
        // Outputs the one notice found and the resolved LPN.
        params.setString("scfm_code", cfmDts.get(0).getString("scfm_code"));
        params.setString("lpn",lpnQrcode);
    }


    /**
     * @api getData 更新数据入库单拆分LPN
     * @apiGroup z21
     * @apiName disPartitionBsLpnReg
     */
    @Deprecated
    private void disPartitionBsLpnReg(DataRow params) {

        // The notice header must exist (check type 1); it supplies ro_code and mtrl_code for the
        // registration.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "wms_store_cfm_hd");
        in.setString("org_code", params.getString("org_code"));
        in.setString("scfm_code", params.getString("scfm_code"));
        in.setLong("check_type", 1);
        DataRow cfmHd = checkHelper.checkData(in);
        // 分盘后的拆分的LPN的seq,和Sub_seq跟随原先的Lpn的Seq和sub_seq
        String sqlDt = "select seq,sub_seq  from wms_store_cfm_dt where org_code =:org_code and lpn =:lpn and  scfm_code =:scfm_code ";
        in.clear();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("scfm_code", params.getObject("scfm_code"));
        in.setObject("lpn", params.getObject("lpn"));
        DataRow cfmDt = this.masterDaoHelper.selectOne(sqlDt, in);
        if (null == cfmDt) {
            throw new SystemException(
                    checkHelper.getColumnUndefinedMsg(in, new String[] {"org_code", "scfm_code", "lpn"}));
        }
        // Takes the newest detail of new_lpn by created_date without a notice filter, because the
        // split may already have moved that detail to another notice.
        String sqlNewDt = "select global_id, scfm_id, org_code, scfm_code, seq, sub_seq, lpn,\n"
                + "qc_scfm_stat, qlty_stat, ext_lpn, lpn_qty, qcdeal_qty, store_code,\n"
                + "scsrc_lpn, prt_md_code, remark, created_by, created_date, updated_by,\n"
                + "updated_date from wms_store_cfm_dt\n"
                + "where org_code =:org_code and lpn =:lpn order by created_date desc  ";
        in.clear();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("lpn", params.getObject("new_lpn"));
        DataRow cfmDt2 = this.masterDaoHelper.selectOne(sqlNewDt, in);
        if (null == cfmDt2) {
            throw new SystemException(checkHelper.getColumnUndefinedMsg(in, new String[] {"org_code", "lpn"}));
        }
        // The receipt code is needed to find the receipt line; an empty ro_code raises an error.
        if (cfmHd.existsAndIsEmpty("ro_code")) {
            throw new BusinessException(
                    messageHelper.getAsFormat("common.column.value.is.null", new Object[] {messageHelper.get("column.ro_code")}));
        }
        // Receipt line of the source LPN, found by seq and sub_seq.
        String sqlRo = "select global_id, org_code, ro_code, seq, sub_seq, lpn, mtrl_code, ext_lpn,\n"
                + "lpn_qty, po_code, lotno, erp_lotno, dc, mf_code, mf_mtrl_code, mf_date,\n"
                + "cust_code, cust_mtrl_code, sup_code, sup_mtrl_code, sku_code, rma_code,\n"
                + "country_code, ro_lpn_stat, ro_date, ro_user, srqc_by, srqc_date, scan_mode,\n"
                + "du_code, prt_md_code, created_by, created_date, updated_by, updated_date\n"
                + " from wms_ro_lpn_dt where \n"
                + " org_code =:org_code and ro_code =:ro_code  and seq =:seq and sub_seq =:sub_seq ";
        in.clear();
        in.setObject("org_code", cfmHd.getObject("org_code"));
        in.setObject("ro_code", cfmHd.getObject("ro_code"));
        in.setObject("seq", cfmDt.getObject("seq"));
        in.setObject("sub_seq", cfmDt.getObject("sub_seq"));
        DataRow roDt = this.masterDaoHelper.selectOne(sqlRo, in);
        if (null == roDt) {
            throw new SystemException(checkHelper.getColumnUndefinedMsg(in, new String[] {"org_code", "ro_code", "seq", "sub_seq"}));
        }
        // Defaults for a freshly registered LPN: lpn_type 1, not printed, print count 0, marked
        // used by the current user at server time.
        in.clear();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("lpn", params.getObject("new_lpn"));
        in.setObject("lpn_type", 1);
        in.setObject("lpn_crs_type", 1);
        in.setObject("mtrl_code", cfmHd.getObject("mtrl_code"));
        in.setObject("is_print", "n");
        in.setObject("print_cn", 0);
        in.setObject("is_lpn_used", "y");
        in.setObject("used_by", this.requestHelper.getUser().getUserCode());
        in.setObject("used_date", this.masterDaoHelper.getServerDateTime());
        in.setObject("is_rma", "n");
        in.setObject("lpn_use_type", 0);
        in.setObject("lpn_nest_type", 2);
        in.setObject("lpn_loc_stat", 1);
        in.setObject("reg_src_type", 1);
        in.setObject("lpn_pkg_cap", BigDecimal.ZERO);
        in.setObject("lpn_unit_type", 0);

        String[] files = new String[] {"po_code", "sup_code", "sup_mtrl_code", "cust_code", "cust_mtrl_code",
                "cust_code", "cust_mtrl_code", "mf_code", "mf_mtrl_code", "country_code", "mf_date", "dc", "lotno",
                "mtrl_qtys", "pack_qty", "lpn_qty", "sku_code", "mf_mtrl_code", "mf_mtrl_code", "mf_mtrl_code",
                "mf_mtrl_code", "mf_mtrl_code"};
        // Receipt line values are copied first and the new detail's values second, so for a column
        // both carry, the detail's non-blank value is applied last.
        BsUtils.copyNotBlankValue(roDt, in, files);
        BsUtils.copyNotBlankValue(cfmDt2, in, files);
        this.masterDaoHelper.insertTable("bs_lpn_reg", in);
    }


    /**
     * @api {getData} getData05 wms入库通知单拆分LPN - 逐条处理拆分的LPN
     * @apiGroup z15
     * @apiName disWmsSplitScfmDts
     */
    private void disWmsSplitScfmDts(DataRow params, DataRow row) {
        // Rows are handled one at a time with the same work row. src_lpn_dt and new_scfm_code are
        // overwritten for each row, while temp_scfm_code in params persists, so rows after the
        // first reuse a notice created for the first.
        DataTable dsdivlpns = params.getObject("dsdivlpn", DataTable.class);

        // Each pass moves one detail row to its target notice and recomputes the source notice's
        // totals.
        for (int i = 0; i < dsdivlpns.size(); i++) {

            DataRow dataRow = dsdivlpns.get(i);
            this.wmsSplitScfmSetDts(params, row, dataRow);

            // 获取或新增原入库单
            this.wmsSplitScfmStoreCfmAsrcScfmCode(params, row);
        }
    }



    /**
     * @api {assert} assert03 入库通知单拆分LPN - 检测明细的质量状态是否合适
     * @apiGroup z15
     * @apiName checkWmsSplitScfmDtStatIsEq
     */
    private void checkWmsSplitScfmDtStatIsEq(DataRow params) {

        // Only the first row is read, because checkWmsSplitScfmDtsIsEq has already required all
        // rows to share its status.
        DataTable dts = params.getObject("dsdivlpn", DataTable.class);

        DataRow dataRow = dts.get(0);
        int aqltyStat = dataRow.getInt("qlty_stat");
        int scfmClass = params.getInt("ascfm_class");
        // Status 1 or 2 makes the moved LPN status 2.
        if (2 == aqltyStat || 1 == aqltyStat) {
            params.setInt("new_lpn_qlty_stat", 2);
        }
        // Class 1 with status 1 or 2 raises wms.msg.0310. That case normally ended earlier through
        // end=y, so this throw covers params that skipped the probe.
        if (1 == scfmClass && (aqltyStat == 2 || aqltyStat == 1)) {
            String message =
                    messageHelper.getAsFormat("wms.msg.0310", new Object[] { params.getObject("ascfm_code") });
            throw new BusinessException(message);
        }
        // Status 3 keeps the moved LPN at status 3.
        if (3 == aqltyStat) {
            params.setInt("new_lpn_qlty_stat", 3);
        }
        // Class 2 with status 3 raises wms.msg.0310 after setting the new status to 2, mirroring
        // the probe's end=y case.
        if (2 == scfmClass && 3 == aqltyStat) {
            params.setInt("new_lpn_qlty_stat", 2);
            String message =
                    messageHelper.getAsFormat("wms.msg.0310", new Object[] { params.getObject("ascfm_code") });
            throw new BusinessException(message);
        }
        // The target class follows the status: status 3 gives class 2 and any other status gives
        // class 1. For example, status 3 on a class 1 notice moves to class 2, and status 2 on a
        // class 2 notice moves to class 1.
        params.setInt("newscfm_class", 2);
        if (aqltyStat != 3) {
            params.setInt("newscfm_class", 1);
        }
    }


    /**
     * @api {assert} assert02 入库通知单拆分LPN - 检测明细的质量状态是否相等
     * @apiGroup z15
     * @apiName checkWmsSplitScfmDtsIsEq
     */
    private void checkWmsSplitScfmDtsIsEq(DataRow params) {
        // j holds the first row's status, and every later row is compared with it only. s collects
        // each row's status display name, separated by 、, for the message.
        DataTable dts = params.getObject("dsdivlpn", DataTable.class);

        int j = 0;
        boolean flag = false;
        StringBuilder s = new StringBuilder();

        // For example, statuses 2, 2, 3 set flag on the third row, and s becomes [name of 2]、[name
        // of 2]、[name of 3].
        for (int i = 0; i < dts.size(); i++) {
            DataRow dataRow = dts.get(i);
            int qltyStat = dataRow.getInt("qlty_stat");
            if (i == 0 && i != dts.size() - 1) {
                s.append("[" + columnMapHelper.getColumnValueName("qlty_stat", qltyStat) + "]、");
                j = qltyStat;
            } else if (i == 0 && i == dts.size() - 1) {
                s.append("[" + columnMapHelper.getColumnValueName("qlty_stat", qltyStat) + "]");
                j = qltyStat;
            } else if (j != qltyStat) {
                flag = true;
                if (i != 0 && i == dts.size() - 1) {
                    s.append("[" + columnMapHelper.getColumnValueName("qlty_stat", qltyStat) + "]");
                } else {
                    s.append("[" + columnMapHelper.getColumnValueName("qlty_stat", qltyStat) + "]、");
                }
            } else {
                if (i != 0 && i == dts.size() - 1) {
                    s.append("[" + columnMapHelper.getColumnValueName("qlty_stat", qltyStat) + "]");
                } else {
                    s.append("[" + columnMapHelper.getColumnValueName("qlty_stat", qltyStat) + "]、");
                }
            }
        }
        // Any row differing from the first rejects the whole batch with wms.msg.0309 and the full
        // list of statuses.
        if (flag) {
            String msg = s.toString();
            String message = messageHelper.getAsFormat("wms.msg.0309", new Object[] {msg});
            throw new BusinessException(message);
        }
    }


    /**
     * @api {assert} assert01 入库通知单拆分LPN - 检测明细是否为空
     * @apiGroup z15
     * @apiName checkWmsSplitScfmDtsIsEmpty
     */
    private void checkWmsSplitScfmDtsIsEmpty(DataRow params) {
        DataTable dts = params.getObject("dsdivlpn", DataTable.class);
        // A null or empty dsdivlpn raises wms.msg.0308; any row lets the check continue.
        if (null != dts && dts.size() != 0) {
            return;
        }
        String message = messageHelper.getAsFormat("wms.msg.0308", new Object[] {});
        throw new BusinessException(message);
    }


    /**
     * 处理选择选项
     * @api {operate} operate04
     * @apiGroup z52
     */
    private void disSelectOption(DataRow params) {
        // The detail rows must be updated first, so that dsdivlpn carries the new status when the
        // check-and-split pair runs.
        this.disSelectOptionData(params);
        DataRow in = new DataRowImpl();
        // dsdivlpn is the same dts table, which disSelectOptionData has already rewritten in
        // memory.
        this.resetSelectCfmOptionIn(params,in);
        this.checkWmsSplitScfmStoreCfm(in);
        this.wmsSplitScfmStoreCfm(in);
    }

    /**
     * 选择选项更新
     * @api {operate} operate05
     * @apiGroup z52
     */
    private void disSelectOptionData(DataRow params) {
        // dts comes from the client with scfm_id, qlty_stat, qc_scfm_stat and ext_lpn for each
        // chosen detail.
        DataTable dts = params.getObject("dts", DataTable.class);
        DataTable ups = new DataTable();
        // 存在载具的LPN
        List<String> extLpns = new ArrayList<>();
        // For each row, the update is built from the old values before the row is overwritten.
        // Reversing these steps would store the new status as old_qlty_stat.
        dts.forEach(b -> {
            this.upSelectOptionWmsStoreCfmDt(params, b, ups);
            // The row is then rewritten in memory so the split that follows sees the new status in
            // dsdivlpn.
            b.setObject("qlty_stat",params.getObject("new_lpn_qlty_stat"));
            b.setObject("qc_scfm_stat",params.getObject("new_lpn_qc_scfm_stat"));
            // Collects each distinct carrier the chosen rows sat on, for the relation cleanup
            // below.
            if(b.existsAndNotEmpty("ext_lpn") && !extLpns.contains(b.getString("ext_lpn"))){
                extLpns.add(b.getString("ext_lpn"));
            }
        });
        // One batch update writes the new statuses and clears ext_lpn on every chosen row.
        if (ups.isNotEmpty()) {
            this.masterDaoHelper.updateTable("wms_store_cfm_dt", ups.getRows());
        }
        // Runs after the batch update because the cleanup tests whether any detail of the notice
        // still uses the carrier.
        for (String extLpn:extLpns){
            deletePackRelationForScfm(extLpn,params);
        }
    }

    /**
     * 检验是否应该解绑包装箱的绑定关系
     *
     * @param extLpn 包装箱lpn
     * @param params com.renvevex.ims.fa.core.dao.util.DataRow
     */
    private void deletePackRelationForScfm(String extLpn,DataRow params){
        // Checks whether any detail of this notice still references the carrier.
        DataRow temp = new DataRowImpl();
        temp.setString("ext_lpn",extLpn);
        temp.setString("org_code",params.getString("org_code"));
        temp.setString("scfm_code",params.getString("scfm_code"));
        String sql = "select 1 from wms_store_cfm_dt where org_code =:org_code and scfm_code =:scfm_code and ext_lpn =:ext_lpn ";
        // A carrier still used by a detail of this notice keeps its pack relation.
        if(this.masterDaoHelper.hasData(sql,temp)){
            return;
        }
        // The relation is removed only when no detail of this notice references the carrier; the
        // detail updates must be written before this call.
        bsLpnCommonService.deletePackRelationForScfm(temp);
    }


    /**
     * @api {getData} getData05 入库通知单拆分LPN - 设置入库通知参数行
     * @apiGroup z52
     * @apiName resetSelectCfmOptionIn
     */
    private void resetSelectCfmOptionIn(DataRow params, DataRow in) {
        // Maps the plain keys to the a-prefixed names the check and split read; menu_code comes
        // from _menu_code_.
        in.setObject("aorg_code", params.getObject("org_code"));
        in.setObject("ascfm_code", params.getObject("scfm_code"));
        in.setObject("menu_code", params.getObject("_menu_code_"));
        in.setObject("ascfm_class", params.getObject("ascfm_class"));
        // dsdivlpn is set only when dts exists; without it the required-key check in the split
        // rejects the row.
        if (params.exists("dts")) {
            in.setObject("dsdivlpn", params.getObject("dts", DataTable.class));
        }
    }


    /**
     * @api {operate} operate02 入库通知单拆分LPN - 设置需要拆分的LPN信息
     * @apiGroup z21
     * @apiName upSelectOptionWmsStoreCfmDt
     */
    private void upSelectOptionWmsStoreCfmDt(DataRow params, DataRow b, DataTable ups) {
        // The update row is added to ups first and filled afterwards; the table holds the same row
        // object, so the values still reach the update.
        DataRowImpl up = new DataRowImpl();
        ups.add(up);
        up.setObject("old_scfm_id", b.getObject("scfm_id"));
        up.setObject("qlty_stat", params.getObject("new_lpn_qlty_stat"));
        up.setObject("old_qlty_stat", b.getObject("qlty_stat"));
        up.setObject("qc_scfm_stat", params.getObject("new_lpn_qc_scfm_stat"));
        up.setObject("old_qc_scfm_stat", b.getObject("qc_scfm_stat"));
        // Detaches the detail from its carrier; the previous carrier goes in old_ext_lpn.
        up.setNull("ext_lpn");
        up.setObject("old_ext_lpn", b.getObject("ext_lpn"));
    }


    /**
     * @api {getData} getData04 入库通知单拆分LPN - 设置入库通知参数行
     * @apiGroup z15
     * @apiName resetIn
     */
    private void resetIn(DataRow params, DataRow in) {
        // Maps the plain keys to the a-prefixed names the check and split read.
        in.setObject("aorg_code", params.getObject("org_code"));
        in.setObject("ascfm_code", params.getObject("scfm_code"));
        in.setObject("menu_code", params.getObject("_menu_code_"));
        in.setObject("ascfm_class", params.getObject("ascfm_class"));

        // Binds org_code, scfm_code and lpn straight from params. If no detail matches, dsdivlpn
        // is empty and the check rejects it.
        String sql = "select scfm_id,org_code,scfm_code,lpn,qlty_stat,qc_scfm_stat from wms_store_cfm_dt where org_code =:org_code and scfm_code =:scfm_code and lpn =:lpn";
        DataTable dts = this.masterDaoHelper.select(sql, params);
        in.setObject("dsdivlpn", dts);
    }


    /**
     * @api {getData} getData03 入库通知单拆分LPN - 更新主表最新的状态信息总数
     * @apiGroup z52
     * @apiName upSelectLpnWmsStoreCfmHd
     */
    private void upSelectLpnWmsStoreCfmHd(DataRow params, DataRow row) {
        // A notice created by a split replaces scfm_code, so the recount targets that notice.
        if(params.existsAndNotEmpty("temp_scfm_code")){
            params.setObject("scfm_code",params.getObject("temp_scfm_code"));
        }
        // Both lookups reload from the database, so the recount reflects every update made earlier
        // in the call.
        getWmsStoreCfmDts(params,row);
        getWmsStoreCfmHd(params,row);

        DataTable dts = row.getObject("dts", DataTable.class);
        DataRow hd = row.getObject("hd", DataRow.class);

        // ok sums lpn_qty of status 2, ng of status 3 and wz of status 1, while pf sums qcdeal_qty
        // of every row.
        BigDecimal ok = BigDecimal.ZERO;
        BigDecimal ng = BigDecimal.ZERO;
        BigDecimal wz = BigDecimal.ZERO;
        BigDecimal pf = BigDecimal.ZERO;

        for (int i = 0; i < dts.size(); i++) {
            DataRow dataRow = dts.get(i);
            if (dataRow.getInt("qlty_stat") == 2) {
                ok = NumberUtils.add(ok, dataRow.getNumeric("lpn_qty"));
            }

            if (dataRow.getInt("qlty_stat") == 3) {
                ng = NumberUtils.add(ng, dataRow.getNumeric("lpn_qty"));
            }

            if (dataRow.getInt("qlty_stat") == 1) {
                wz = NumberUtils.add(wz, dataRow.getNumeric("lpn_qty"));
            }
            pf = NumberUtils.add(pf, dataRow.getNumeric("qcdeal_qty"));
        }
        // Update row keyed by old_scfm_code and old_org_code, carrying the previous totals as old_
        // values.
        DataRow in = new DataRowImpl();
        in.setObject("old_scfm_code", params.getObject("scfm_code"));
        in.setObject("old_org_code", params.getObject("org_code"));
        in.setObject("good_qty", ok);
        in.setObject("old_good_qty", hd.getNumeric("good_qty"));
        in.setObject("old_bad_qty", hd.getNumeric("bad_qty"));
        in.setObject("old_m_qty", hd.getNumeric("m_qty"));
        // For example, details (status 2, qty 10, qcdeal 1), (3, 4, 0) and (1, 5, 2) give ok 10,
        // ng 4, wz 5, pf 3, so m_qty is 22.
        in.setObject("m_qty", NumberUtils.add(NumberUtils.add(ok, ng), NumberUtils.add(pf,wz)));
        // bad_qty is m_qty minus good_qty minus wz, which equals ng plus pf; in that example 22 -
        // 10 - 5 = 7.
        in.setObject("bad_qty", NumberUtils.subtract(NumberUtils.subtract(in.getNumeric("m_qty"), in.getNumeric("good_qty")),wz));
        this.masterDaoHelper.updateTable("wms_store_cfm_hd", in);
    }

    /**
     * @api {get} get02 查询入库通知单
     * @apiGroup z15
     * @apiName getWmsStoreCfmHd
     */
    private void getWmsStoreCfmHd(DataRow params, DataRow row) {
        // If no header matches, hd is stored as null.
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("scfm_code", params.getObject("scfm_code"));
        // 此时入库通知单信息已经更新了最新的信息内容
        String sql = "select org_code,scfm_code,ro_code,src_scfm_code,scfm_type,scfm_class,\n" +
                "mtrl_code,m_qty,good_qty,bad_qty,is_sts,is_urgent,is_scfm,cl_code,remark \n"
                + "from wms_store_cfm_hd \n"
                + "where org_code =:org_code and scfm_code =:scfm_code ";
        // The notice is read after earlier updates in the same call, so it reflects them.
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);

        row.setObject("hd", dataRow);
    }



    /**
     * @api {get} get03 获取入库通知明细
     * @apiGroup z15
     * @apiName getWmsStoreCfmDts
     */
    private void getWmsStoreCfmDts(DataRow params, DataRow row) {
        // Loads every detail of the notice with the quantity and status columns the recounts need.
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("scfm_code", params.getObject("scfm_code"));
        // 查询入库通知单的全部明细,以及对应的数量和状态
        String sql = "select scfm_id,org_code,scfm_code,seq,sub_seq,lpn,lpn_qty,qlty_stat,qcdeal_qty  from wms_store_cfm_dt where org_code =:org_code and scfm_code =:scfm_code ";

        DataTable table = this.masterDaoHelper.select(sql, in);
        row.setObject("dts", table);
        return;
    }



    /**
     * @api {update} update05 更新选中LPN的入库通知明细
     * @apiGroup z52
     * @apiName upSelectLpnWmsStoreCfmDt
     */
    private void upSelectLpnWmsStoreCfmDt(DataRow params, DataRow row) {
        // src_cfm_dt is the detail being split, supplied by the caller in the work row.
        DataRow cfmDt = row.getObject("src_cfm_dt", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("old_scfm_id", cfmDt.getObject("scfm_id"));
        // The quantity sent to QC moves from lpn_qty into qcdeal_qty, keeping their sum. For
        // example, lpn_qty 10, qcdeal 0 and input 2 give lpn_qty 8 and qcdeal_qty 2.
        in.setObject("qcdeal_qty", NumberUtils.add(params.getNumeric("qcdeal_qty"),cfmDt.getNumeric("qcdeal_qty")));
        in.setObject("old_qcdeal_qty", cfmDt.getNumeric("qcdeal_qty"));
        in.setObject("qc_scfm_stat", params.getObject("new_lpn_qc_scfm_stat"));
        in.setObject("old_qc_scfm_stat", cfmDt.getObject("qc_scfm_stat"));
        in.setObject("qlty_stat", params.getObject("new_lpn_qlty_stat"));
        in.setObject("old_qlty_stat", cfmDt.getObject("qlty_stat"));
        // Store, carrier, quality status and QC status are replaced by the new_lpn_ values from
        // params.
        in.setObject("store_code", params.getObject("new_lpn_store_code"));
        in.setObject("old_store_code", cfmDt.getObject("store_code"));
        in.setObject("ext_lpn", params.getObject("new_lpn_vessel"));
        in.setObject("old_ext_lpn", cfmDt.getObject("ext_lpn"));
        in.setObject("old_lpn_qty", cfmDt.getNumeric("lpn_qty"));
        // lpn_qty is old lpn_qty minus qcdeal_qty, as in the example above.
        in.setObject("lpn_qty", NumberUtils.subtract(cfmDt.getNumeric("lpn_qty"), params.getNumeric("qcdeal_qty")));
        this.masterDaoHelper.updateTable("wms_store_cfm_dt", in);
        // When the LPN leaves a carrier (the old carrier is non-empty and differs from the new
        // one), the old carrier's pack relation is dropped if no detail of the notice still uses
        // it.
        if(in.existsAndNotEmpty("old_ext_lpn") && !StringUtils.equals(in.getString("ext_lpn"),in.getString("old_ext_lpn"))){
            // 删除包装箱的组成关系
            deletePackRelationForScfm(in.getString("old_ext_lpn"),params);
        }
    }



    /**
     * @api {get} get05 wms入库通知单拆分LPN - 获取或新增原入库单
     * @apiGroup z15
     * @apiName wmsSplitScfmStoreCfmAsrcScfmCode
     */
    private void wmsSplitScfmStoreCfmAsrcScfmCode(DataRow params, DataRow row) {

        // cfm_hd is the notice being split, loaded by the check.
        DataRow cfmHd = row.getObject("cfm_hd", DataRow.class);
        DataRow tempDate = null;
        DataRow in = new DataRowImpl();
        // The current notice is a root (no src_scfm_code). The search looks for another pending
        // notice of the target class whose src_scfm_code is this notice.
        if (cfmHd.notExistsOrIsEmpty("src_scfm_code")) {
            String sql1 = "select a.scfm_code from wms_store_cfm_hd a  where a.org_code=:org_code and a.is_scfm=:is_scfm \n"
                    + "and a.scfm_class=:newscfm_class  and a.scfm_code<>:ascfm_code and a.src_scfm_code=:scfm_code";

            DataRow srcLpnDt = row.getObject("src_lpn_dt", DataRow.class);
            in.setObject("org_code", params.getObject("aorg_code"));
            in.setObject("is_scfm", "n");
            in.setObject("ascfm_code", params.getObject("ascfm_code"));
            in.setObject("scfm_code", srcLpnDt.getObject("scfm_code"));
            in.setObject("newscfm_class", params.getObject("newscfm_class"));
            // 查询是否存在源入库通知单 存在
            tempDate = this.masterDaoHelper.selectOne(sql1, in);
        } else {
            // The current notice was itself split off. asrc_scfm_code keeps the root so a new
            // notice links to the root, and the search covers pending siblings under that root, or
            // the root itself, in the target class.
            params.setObject("asrc_scfm_code", cfmHd.getObject("src_scfm_code"));
            in.setObject("org_code", params.getObject("aorg_code"));
            in.setObject("is_scfm", "n");
            in.setObject("scfm_code", params.getObject("ascfm_code"));
            in.setObject("src_scfm_code", cfmHd.getObject("src_scfm_code"));
            in.setObject("newscfm_class", params.getObject("newscfm_class"));
            // 查找同一根入库通知单下的其他入库通知单, 或根入库通知单本身
            String sql = "select a.scfm_code from wms_store_cfm_hd a \n"
                    + "where a.org_code=:org_code and a.is_scfm=:is_scfm and a.scfm_class=:newscfm_class \n"
                    + "and a.scfm_code<>:scfm_code  and (a.src_scfm_code=:src_scfm_code or a.src_scfm_code is null and a.scfm_code = :src_scfm_code) ";
            // 查询是否存在根入库通知单 存在
            tempDate = this.masterDaoHelper.selectOne(sql, in);
        }
        // Three outcomes. If nothing is found and no notice was created yet in this call, a new
        // one is created and its code kept in temp_scfm_code. If temp_scfm_code exists, it is
        // reused even when a sibling was found. Otherwise the found notice is used.
        if (null == tempDate && params.notExists("temp_scfm_code")) {
            // 不存在, 新增入库单
            this.addNewWmsStoreCfmHd(params, row);
            params.setObject("temp_scfm_code",row.getObject("new_scfm_code"));
        } else if(params.exists("temp_scfm_code")){
            // 已新增过, 使用新增的入库单号
            row.setObject("new_scfm_code", params.getObject("temp_scfm_code"));
        }else {
            // 存在, 直接获取
            row.setObject("new_scfm_code", tempDate.getObject("scfm_code"));
        }

        // 更新入库通知明细
        this.upWmsStoreCfmDt(params, row);
        // 更新scfm_code 的状态
        this.upOldWmsStoreCfmHd(params, row);
        // Only an existing target notice gets a recount here; the quantities of a newly created
        // one come from the moved row.
        if(null != tempDate){
            params.setObject("dts_scfm_code", row.getObject("new_scfm_code"));
            this.upOldWmsStoreCfmHdDts(params,row);
        }
    }

    /**
     * @api {update} update04 入库通知单 - 更新入库通知单状态信息
     * @apiGroup z15
     * @apiName upOldWmsStoreCfmHdDts
     */
    private void upOldWmsStoreCfmHdDts(DataRow params, DataRow row) {
        // temp_scfm_code overrides scfm_code in params, while the lookups below use dts_scfm_code
        // and aorg_code.
        if(params.existsAndNotEmpty("temp_scfm_code")){
            params.setObject("scfm_code",params.getObject("temp_scfm_code"));
        }
        // Reloads the target notice's details and header after the moved row has been written.
        upOldWmsStoreCfmHdGetDts(params,row);
        upOldWmsStoreCfmHdGet(params,row);

        DataTable dts = row.getObject("dts", DataTable.class);
        DataRow hd = row.getObject("hd", DataRow.class);
        BigDecimal ok = BigDecimal.ZERO;
        BigDecimal ng = BigDecimal.ZERO;
        BigDecimal wz = BigDecimal.ZERO;
        BigDecimal pf = BigDecimal.ZERO;

        for (int i = 0; i < dts.size(); i++) {
            DataRow dataRow = dts.get(i);
            if (dataRow.getInt("qlty_stat") == 2) {
                ok = NumberUtils.add(ok, dataRow.getNumeric("lpn_qty"));
            }

            if (dataRow.getInt("qlty_stat") == 3) {
                ng = NumberUtils.add(ng, dataRow.getNumeric("lpn_qty"));
            }

            if (dataRow.getInt("qlty_stat") == 1) {
                wz = NumberUtils.add(wz, dataRow.getNumeric("lpn_qty"));
            }
            pf = NumberUtils.add(pf, dataRow.getNumeric("qcdeal_qty"));
        }
        // The totals follow the same formula as upSelectLpnWmsStoreCfmHd: m_qty = ok + ng + pf +
        // wz and bad_qty = m_qty - good_qty - wz.
        DataRow in = new DataRowImpl();
        in.setObject("old_scfm_code", params.getObject("dts_scfm_code"));
        in.setObject("old_org_code", params.getObject("aorg_code"));

        in.setObject("good_qty", ok);
        in.setObject("old_good_qty", hd.getNumeric("good_qty"));
        in.setObject("old_bad_qty", hd.getNumeric("bad_qty"));
        in.setObject("old_m_qty", hd.getNumeric("m_qty"));

        in.setObject("m_qty", NumberUtils.add(NumberUtils.add(ok, ng), NumberUtils.add(pf,wz)));
        in.setObject("bad_qty", NumberUtils.subtract(NumberUtils.subtract(in.getNumeric("m_qty"), in.getNumeric("good_qty")),wz));

        this.masterDaoHelper.updateTable("wms_store_cfm_hd", in);
    }

    /**
     * @api {update} update03 入库通知单 - 更新入库通知单状态信息
     * @apiGroup z15
     * @apiName upOldWmsStoreCfmHdGet
     */
    private void upOldWmsStoreCfmHdGet(DataRow params, DataRow row) {
        // Reads the target notice named by dts_scfm_code.
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("scfm_code", params.getObject("dts_scfm_code"));

        String sql =
                "select org_code,scfm_code,ro_code,src_scfm_code,scfm_type,scfm_class,\n" +
                        "mtrl_code,m_qty,good_qty,bad_qty,is_sts,is_urgent,is_scfm,cl_code,remark \n"
                        + "from wms_store_cfm_hd \n"
                        + "where org_code =:org_code and scfm_code =:scfm_code ";

        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);

        row.setObject("hd", dataRow);
    }
    /**
     * @api {update} update01 入库通知单 - 更新入库通知单状态信息
     * @apiGroup z15
     * @apiName upOldWmsStoreCfmHdGetDts
     */
    private void upOldWmsStoreCfmHdGetDts(DataRow params, DataRow row) {
        // Reads the target notice's detail rows, including the one just moved in.
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("scfm_code", params.getObject("dts_scfm_code"));
        String sql= "select scfm_id,org_code,scfm_code,seq,sub_seq,lpn,lpn_qty,qlty_stat,qcdeal_qty from wms_store_cfm_dt where org_code =:org_code and scfm_code =:scfm_code ";

        DataTable table = this.masterDaoHelper.select(sql, in);
        row.setObject("dts", table);
    }




    /**
     * @api {update} update02 入库通知单 - 更新入库通知单状态信息
     * @apiGroup z15
     * @apiName upOldWmsStoreCfmHd
     */
    private void upOldWmsStoreCfmHd(DataRow params, DataRow row) {
        // The source notice is reread after upWmsStoreCfmDt has moved the row away, so its totals
        // no longer include that row.
        upOldWmsStoreCfmHdGetDtsSrc(params,row);
        upOldWmsStoreCfmHdGetSrc(params,row);


        DataTable dts = row.getObject("dts", DataTable.class);
        DataRow hd = row.getObject("hd", DataRow.class);
        BigDecimal ok = BigDecimal.ZERO;
        BigDecimal ng = BigDecimal.ZERO;
        BigDecimal wz = BigDecimal.ZERO;
        BigDecimal pf = BigDecimal.ZERO;

        for (int i = 0; i < dts.size(); i++) {
            DataRow dataRow = dts.get(i);
            if (dataRow.getInt("qlty_stat") == 2) {
                ok = NumberUtils.add(ok, dataRow.getNumeric("lpn_qty"));
            }

            if (dataRow.getInt("qlty_stat") == 3) {
                ng = NumberUtils.add(ng, dataRow.getNumeric("lpn_qty"));
            }

            if (dataRow.getInt("qlty_stat") == 1) {
                wz = NumberUtils.add(wz, dataRow.getNumeric("lpn_qty"));
            }
            pf = NumberUtils.add(pf, dataRow.getNumeric("qcdeal_qty"));
        }
        DataRow in = new DataRowImpl();
        in.setObject("old_scfm_code", params.getObject("ascfm_code"));
        in.setObject("old_org_code", params.getObject("aorg_code"));
        // 总的好的数量
        in.setObject("good_qty", ok);
        in.setObject("old_good_qty", hd.getObject("good_qty"));
        in.setObject("old_bad_qty", hd.getObject("bad_qty"));
        in.setObject("old_m_qty", hd.getObject("m_qty"));
        in.setObject("m_qty", NumberUtils.add(NumberUtils.add(ok, ng), NumberUtils.add(pf,wz)));
        in.setObject("bad_qty", NumberUtils.subtract(NumberUtils.subtract(in.getNumeric("m_qty"), in.getNumeric("good_qty")),wz));
        // When no status 1, 2 or 3 quantity remains (QC quantity excluded), the source notice is
        // closed with is_scfm y and the wms.msg.0314 remark. For example, moving out its only LPN
        // gives ok + ng + wz = 0.
        if(NumberUtils.equal(NumberUtils.add(NumberUtils.add(ok, ng), wz),BigDecimal.ZERO)) {
            in.setObject("old_is_scfm", hd.getObject("is_scfm"));
            in.setObject("is_scfm", "y");
            in.setObject("remark", this.messageHelper.get("wms.msg.0314"));
            in.setObject("old_remark", hd.getObject("remark"));
            // A closed notice of scfm_type 2 with no source notice also audits the linked MES
            // record, using ro_code as sin_code.
            if (2 == hd.getInt("scfm_type") && hd.existsAndIsEmpty("src_scfm_code")) {
                // 非拆分LPN 审核操作 主表同步
                this.updateMesSinScfmStatByAudit(hd);
            }
        }
        this.masterDaoHelper.updateTable("wms_store_cfm_hd", in);

        // The log's menu code comes from the request, and a non-empty menu_code in params replaces
        // it.
        DataRow logParams = new DataRowImpl();
        if (StringUtils.isNotEmpty(this.requestHelper.getMenuCode())) {
            logParams.setObject("menu_code", this.requestHelper.getMenuCode());
        }
        // 服务配置动态传入参数如果menu_code存在，则使用服务配置动态传入参数
        if (params.existsAndNotEmpty("menu_code")) {
            // Log type m records the header update row under the source notice code.
            logParams.setObject("menu_code", params.getObject("menu_code"));
        }
        logParams.setObject("doc_code", params.getObject("ascfm_code"));
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", in);
        this.masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Passes the header's org_code and its ro_code as sin_code to the MES audit.
     */
    private void updateMesSinScfmStatByAudit(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code",params.getString("org_code"));
        checkParams.setString("sin_code",params.getString("ro_code"));
        this.mesMoSinService.audit(checkParams);
    }

    /**
     * @api {update} update01 入库通知单 - 更新入库通知单状态信息
     * @apiGroup z15
     * @apiName upOldWmsStoreCfmHdGetSrc
     */
    private void upOldWmsStoreCfmHdGetSrc(DataRow params, DataRow row) {
        // 当前的入库单信息
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("scfm_code", params.getObject("ascfm_code"));
        // The source header must exist (check type 1); it supplies the old_ values, scfm_type and
        // src_scfm_code.
        DataRow dataRow = checkHelper.checkData("wms_store_cfm_hd", in, 1);
        row.setObject("hd", dataRow);
    }

    /**
     * @api {update} update01 入库通知单 - 更新入库通知单状态信息
     * @apiGroup z15
     * @apiName upOldWmsStoreCfmHdGetDtsSrc
     */
    private void upOldWmsStoreCfmHdGetDtsSrc(DataRow params, DataRow row) {
        // Reads the source notice's remaining detail rows.
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("scfm_code", params.getObject("ascfm_code"));
        String sql= "select scfm_id,org_code,scfm_code,seq,sub_seq,lpn,lpn_qty,qlty_stat,qcdeal_qty from wms_store_cfm_dt where org_code =:org_code and scfm_code =:scfm_code ";
        DataTable table = this.masterDaoHelper.select(sql, in);
        row.setObject("dts",table);
    }






    /**
     * @api {update} update 入库通知单 - 更新入库通知明细的入库通知单号
     * @apiGroup z15
     * @apiName upWmsStoreCfmDt
     */
    private void upWmsStoreCfmDt(DataRow params, DataRow row) {

        // Moves the detail to the chosen notice by changing scfm_code on the row found by its
        // scfm_id.
        DataRow srcLpnDt = row.getObject("src_lpn_dt", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("old_scfm_id", srcLpnDt.getObject("scfm_id"));

        // When temp_scfm_code is present it wins over new_scfm_code; after a creation both hold
        // the same code.
        if (row.exists("new_scfm_code")) {
            in.setObject("scfm_code", row.getObject("new_scfm_code"));
        }
        // A temp_scfm_code left in params from an earlier row sends later rows to the same new
        // notice.
        if(params.exists("temp_scfm_code")){
            in.setObject("scfm_code", params.getObject("temp_scfm_code"));
        }
        in.setObject("old_scfm_code", srcLpnDt.getObject("scfm_code"));
        this.masterDaoHelper.updateTable("wms_store_cfm_dt", in);
    }


    /**
     * @api {getData} getData05 wms入库通知单拆分LPN - 新增入库通知单
     * @apiGroup z15
     * @apiName addNewWmsStoreCfmHd
     */
    private void addNewWmsStoreCfmHd(DataRow params, DataRow trow) {
        // The new notice takes the moved row's quantities and copies type, material, cl_code,
        // receipt and flags from the notice being split.
        DataRow srcLpnDt = trow.getObject("src_lpn_dt", DataRow.class);
        int newLpnQltyStat = params.getInt("new_lpn_qlty_stat");
        DataRow cfm = trow.getObject("cfm_hd", DataRow.class);

        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("dn_rule_code", "WMS_SCFM_CODE");
        // A new notice code is generated under rule WMS_SCFM_CODE for the organisation.
        String newScfmCode = this.bsService.createCode(in);
        // 设置新入库单号
        trow.setObject("new_scfm_code", newScfmCode);

        in.clear();
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("scfm_code", newScfmCode);
        in.setObject("scfm_type", cfm.getObject("scfm_type"));
        in.setObject("mtrl_code", cfm.getObject("mtrl_code"));
        in.setObject("cl_code", cfm.getObject("cl_code"));
        // 入库数量=LPN数量+检验数量
        in.setObject("m_qty",
                NumberUtils.add(srcLpnDt.getNumeric("lpn_qty"), srcLpnDt.getNumeric("qcdeal_qty")));
        // m_qty is lpn_qty plus qcdeal_qty. For example, lpn_qty 8 and qcdeal 2 give m_qty 10;
        // status 2 then gives good 8, bad 2 and class 1.
        if (newLpnQltyStat == 2) {
            // 好
            in.setObject("good_qty", srcLpnDt.getObject("lpn_qty"));
            in.setObject("bad_qty", srcLpnDt.getObject("qcdeal_qty"));
            in.setObject("scfm_class", 1);
        }
        // Status 3 gives good 0, bad 10 and class 2 for the same row. Any other status leaves
        // good, bad and class unset.
        if (newLpnQltyStat == 3) {
            // 坏
            in.setObject("good_qty", BigDecimal.ZERO);
            in.setObject("bad_qty",
                    NumberUtils.add(srcLpnDt.getNumeric("lpn_qty"), srcLpnDt.getNumeric("qcdeal_qty")));
            in.setObject("scfm_class", 2);
        }

        in.setObject("ro_code", cfm.getObject("ro_code"));
        in.setObject("is_sts", cfm.getObject("is_sts"));
        in.setObject("is_urgent", cfm.getObject("is_urgent"));
        in.setObject("is_scfm", "n");
        // A split-off notice links to the root in asrc_scfm_code; a root notice links to itself as
        // the current ascfm_code.
        if (params.exists("asrc_scfm_code") && params.existsAndNotEmpty("asrc_scfm_code")) {
            // 根
            in.setObject("src_scfm_code", params.getObject("asrc_scfm_code"));
        } else {
            // 默认是当前的入库单号 可以分盘的入库单号
            in.setObject("src_scfm_code", params.getObject("ascfm_code"));
        }
        // The new notice starts pending, with is_qc_scfm y, stamped with the current user and
        // server time.
        in.setObject("is_qc_scfm", "y");
        in.setObject("scfm_stat_by", this.requestHelper.getUser().getUserCode());
        in.setObject("scfm_stat_date", this.masterDaoHelper.getServerDateTime());
        this.masterDaoHelper.insertTable("wms_store_cfm_hd", in);
        // Logs the inserted row with type a under the new notice code; the menu code follows the
        // same rule as the header update log.
        DataRow logParams = new DataRowImpl();
        if (StringUtils.isNotEmpty(this.requestHelper.getMenuCode())) {
            logParams.setObject("menu_code", this.requestHelper.getMenuCode());
        }
        // 服务配置动态传入参数如果menu_code存在，则使用服务配置动态传入参数
        if (params.existsAndNotEmpty("menu_code")) {
            logParams.setObject("menu_code", params.getObject("menu_code"));
        }
        logParams.setObject("doc_code", newScfmCode);
        logParams.setObject("log_type", "a");
        logParams.setObject("log_data", in);
        this.masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * @api {getData} getData04 wms入库通知单拆分LPN - 设置参数行
     * @apiGroup z15
     * @apiName wmsSplitScfmSetDts
     */
    private void wmsSplitScfmSetDts(DataRow params, DataRow row, DataRow srcDataRow) {
        // src_lpn_dt starts as the dsdivlpn row. When the row has an lpn it is replaced by the
        // current database row; a row without lpn is moved by the scfm_id it came with.
        row.setObject("src_lpn_dt", srcDataRow);

        // Rows without an lpn skip the database reload.
        if (srcDataRow.exists("lpn") && srcDataRow.existsAndNotEmpty("lpn")) {

            row.setObject("lpn", srcDataRow.getObject("lpn"));
            this.getWmsStoreCfmDtNewofOld(params, row);
        }
    }

    /**
     * @api {get} get06 wms入库通知单拆分LPN - 获取入库通知单明细的原来信息inDt
     * @apiGroup z15
     * @apiName getWmsStoreCfmDtNewofOld
     */
    private void getWmsStoreCfmDtNewofOld(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("scfm_code", params.getObject("ascfm_code"));
        in.setObject("lpn", row.getObject("lpn"));
        // Reloads the detail by notice and LPN to get its current quantities and scfm_id.
        String sql = "select scfm_id,org_code,scfm_code,lpn,qlty_stat,scsrc_lpn,lpn_qty,qcdeal_qty from wms_store_cfm_dt\n"
                + "where org_code =:org_code and scfm_code =:scfm_code and lpn =:lpn ";

        DataRow newRow = this.masterDaoHelper.selectOne(sql, in);

        // An LPN not found in the notice is reported as an undefined notice code.
        if (null == newRow) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.undefined.with.org",
                    new Object[]{this.messageHelper.get("column.scfm_code"), in.getObject("scfm_code"),
                            in.getObject("org_code")}));
        }
        // Replaces the passed row so the update and the new-notice quantities use stored values.
        row.setObject("src_lpn_dt", newRow);
    }


    /**
     * @api {getData} getData03 wms入库通知单拆分LPN - 获取检查拆分LPN的配置
     * @apiGroup z15
     * @apiName getRo0012Value
     */
    private int getRo0012Value(DataRow params, DataRow row) {
        // ro_hd must already be in the work row from getWmsRoHd.
        String aorgCode = params.getString("aorg_code");
        DataRow ro = row.getObject("ro_hd", DataRow.class);
        String roTypeCode = ro.getString("ro_type_code");
        // The receipt type's ro0012 value is read for the organisation; only 3 enables splitting.
        return this.wmsRoTypePrmService.getInt(aorgCode, roTypeCode, "ro0012", true);
    }

    /**
     * @api {get} get01检验参数
     * @apiGroup z15
     * @apiName getWmsRoHd
     */
    private void getWmsRoHd(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("aorg_code"));
        // ro_code comes from the work row filled by the header lookup.
        in.setObject("ro_code", row.getObject("ro_code"));
        String sql = "select org_code,ro_code,ro_type_code  from wms_ro_hd  \n"
                + "where org_code =:org_code and ro_code =:ro_code ";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);
        // An unknown receipt raises an undefined-code error.
        if (null == dataRow) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.undefined.with.org",
                    new Object[]{this.messageHelper.get("column.ro_code"), in.getObject("ro_code"),
                            params.getObject("aorg_code")}));
        }
        row.setObject("ro_hd", dataRow);
    }

    /**
     * @api {get} get01检验参数
     * @apiGroup z15
     * @apiName getWmsSplitScfmStoreCfmHd
     */
    private void getWmsSplitScfmStoreCfmHd(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("scfm_code", params.getObject("ascfm_code"));
        String sql = "select org_code,scfm_code,ro_code,src_scfm_code,scfm_type,scfm_class,\n" +
                "mtrl_code,m_qty,good_qty,bad_qty,is_sts,is_urgent,is_scfm,cl_code,remark \n"
                + "from wms_store_cfm_hd \n"
                + "where org_code =:org_code and scfm_code =:scfm_code ";
        // An unknown notice raises an undefined-code error.
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.undefined.with.org",
                    new Object[]{this.messageHelper.get("column.scfm_code"), params.getObject("ascfm_code"),
                            params.getObject("aorg_code")}));
        }
        // Exposes ro_code for the receipt lookup and keeps the header as cfm_hd for the split.
        row.setObject("ro_code", dataRow.getObject("ro_code"));
        row.setObject("cfm_hd", dataRow);
    }


    /**
     * @api {assert} assert02.01 入库通知单拆分LPN - 检测必要参数
     * @apiGroup z15
     * @apiName checkWmsSplitScfmParams
     */
    private void checkWmsSplitScfmParams(DataRow params) {
        // Required-key check for the split inputs.
        this.checkHelper.checkParams(params,
                new String[] { "aorg_code", "ascfm_code", "ascfm_class", "dsdivlpn" }, 3L);
    }


    /**
     * 检查载具与物料、LPN的关系
     */
    @Deprecated
    private void disBsCheckMtrlStorelocData(DataRow params) {
        DataRow temp = new DataRowImpl();
        temp.setObject("ext_lpn", params.getObject("alpn"));
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mtrl_code", params.getObject("amtrl_code"));
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_lpn_reg");
        in.setString("lpn", params.getString("lpn"));
        in.setLong("check_type", 0);
        DataRow lpnData = this.checkHelper.checkData(in);
        if (null == lpnData) {
            temp.setObject("seq_lpn", params.getObject("lpn"));
            this.bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(temp);
            return;
        }
        if (1 == lpnData.getInt("lpn_type")) {
            temp.setObject("seq_lpn", params.getObject("lpn"));
            this.bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(temp);
        }
        if (2 == lpnData.getInt("lpn_type")) {
            this.bsLpnCommonService.checkPackAndMtrlRelation(temp);
        }
    }

    /**
     * @api {constant} constant02 入库通知单 - 检查新载具的LPN注册信息
     * @apiGroup z15
     * @apiName checkLpnVesselBsLpnReg
     */
    private void checkLpnVesselBsLpnReg(DataRow params, DataRow row) {
        // Looks up the carrier's registration by aorg_code and alpn.
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code", params.getObject("aorg_code"));
        in.setObject("alpn", params.getObject("alpn"));
        String sql = "select org_code,lpn,lpn_type from bs_lpn_reg where org_code=:aorg_code and lpn=:alpn ";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            String messageWp = this.messageHelper.getAsFormat("common.undefined.with.org",
                    new Object[]{this.messageHelper.getColumn("new_pack_lpn"), params.getObject("alpn"),
                            params.getObject("aorg_code")});
            throw new BusinessException(messageWp);
        }
        // The carrier must be registered with lpn_type 2; any other type is reported with its
        // display name.
        if (2 != dataRow.getInt("lpn_type")) {
            String mesNewLpnVessel = this.messageHelper.getColumn("new_pack_lpn");
            String mesLpnType = this.messageHelper.getColumn("lpn_type");
            String newLpnVessel = params.getString("alpn");
            int lpnType = dataRow.getInt("lpn_type");
            String lpnType1 = columnMapHelper.getColumnValueName("lpn_type", lpnType);
            String message = this.messageHelper.getAsFormat("common.column.stat.not.opt",
                    new Object[]{mesNewLpnVessel, newLpnVessel, mesLpnType, lpnType1});
            throw new BusinessException(message);
        }
    }

    /**
     * @api {assert} 入库通知单 - 检验载具必要参数
     * @apiGroup z15
     * @apiName checkLpnVesselParams
     */
    private void checkLpnVesselParams(DataRow params) {
        // Required-key check for the carrier validation.
        this.checkHelper.checkParams(params,
                new String[] { "aorg_code", "ascfm_code", "alpn", "amtrl_code", "astore_code" }, 3L);
    }

    /**
     * 设置分盘后的拆分LPN参数行
     */
    @Deprecated
    private void resetInPartition(DataRow params, DataRow row, DataRow in) {
        // Maps the plain keys to the a-prefixed names the check and split read.
        in.setObject("aorg_code", params.getObject("org_code"));
        in.setObject("ascfm_code", params.getObject("scfm_code"));
        in.setObject("menu_code", params.getObject("_menu_code_"));
        in.setObject("ascfm_class", params.getObject("ascfm_class"));
        // Copies new_lpn into params because the query below binds :new_lpn, together with
        // org_code and scfm_code, from params.
        params.setObject("new_lpn", row.getObject("new_lpn"));
        String sql = " select scfm_id,org_code,scfm_code,lpn,qlty_stat,qc_scfm_stat  from wms_store_cfm_dt  where org_code =:org_code and scfm_code =:scfm_code and lpn =:new_lpn ";
        DataTable dts = this.masterDaoHelper.select(sql, params);
        in.setObject("dsdivlpn", dts);
    }

    /**
     * 分盘 - 新增入库通知单数据
     */
    private void addPartitionWmsStoreCfm(DataRow params, DataRow row) {
        // Order: reduce the source detail, insert the new detail (which stores new_lpn in the work
        // row), make sure the carrier has a tree root, then recount the header.
        this.upPartitionWmsStoreCfmDt(params, row);
        this.addPartitionWmsStoreCfmDt(params, row);
        // Runs only when a new carrier was given.
        this.addPartitionBsLpnTree(params);
        // The work row's dts still hold the quantities from before the partition, which is why
        // upPartitionWmsStoreCfmHd subtracts wp_pt_qty itself.
        this.upPartitionWmsStoreCfmHd(params, row);
    }

    /**
     *  新载具不存在LPN树节点时新增根节点
     * @apiName addPartitionBsLpnTree
     * @apiGroup z21
     */
    private void addPartitionBsLpnTree(DataRow params) {
        // Without a new carrier there is no tree node to create.
        if (params.notExistsOrIsEmpty("new_lpn_vessel")) {
            return;
        }
        // 需要自动生成一条根关系
        String sql = " select tree_node,org_code,lpn  from bs_lpn_tree  where org_code =:org_code and lpn=:lpn ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("lpn", params.getObject("new_lpn_vessel"));
        // 容器信息已存在, 则无需在添加
        if (!this.masterDaoHelper.hasData(sql, in)) {
            DataRow codeParams = new DataRowImpl();
            codeParams.setObject("org_code", params.getObject("org_code"));
            codeParams.setObject("dn_rule_code", "BS_TREE_NODE");
            // A new node code is generated under rule BS_TREE_NODE.
            String treeNode = this.bsService.createCode(codeParams);
            in.setObject("tree_node", treeNode);
            // A root node has level 0 and path .N., so checkSubApath later returns .N. unchanged
            // as its root segment.
            in.setObject("node_path", "." + treeNode + ".");
            in.setInt("node_level", 0);
            in.setObject("remark", this.messageHelper.get("wms.msg.0330"));
            this.masterDaoHelper.insertTable("bs_lpn_tree", in);
        }
    }

    /**
     * 添加分盘后 入库通知单的明细信息记录
     * @api {constant} constant06 wms_store_cfm_dt
     * @apiName addPartitionWmsStoreCfmDt
     * @apiGroup z21
     */
    @Deprecated
    private void addPartitionWmsStoreCfmDt(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        // Generates the new LPN and stores it in the work row for resetInPartition.
        String clpn = createLpn(params);
        row.setObject("new_lpn", clpn);
        // clpn 拆分出来的新的LPN, seq和sub_seq跟随原LPN
        long seq = 0L;
        long subSeq = 0L;
        String lpn = params.getString("lpn");
        DataTable dts = row.getObject("dts", DataTable.class);

        // The new detail copies seq and sub_seq of the source LPN. The last matching row wins, and
        // with no match both stay 0.
        for (int i = 0; i < dts.size(); i++) {
            if (dts.get(i).getString("lpn").equals(lpn)) {
                seq = dts.get(i).getLong("seq");
                subSeq = dts.get(i).getLong("sub_seq");
                params.setObject("seq", seq);
                params.setObject("sub_seq", subSeq);
            }
        }
        in.setObject("scfm_id", this.uuidHelper.next());
        in.setObject("scfm_code", params.getObject("scfm_code"));
        in.setObject("seq", seq);
        in.setObject("sub_seq", subSeq);
        // The new detail holds the partitioned quantity with zero QC quantity, and scsrc_lpn
        // points back to the source LPN.
        in.setObject("lpn_qty", params.getObject("wp_pt_qty"));
        in.setObject("qcdeal_qty", BigDecimal.ZERO);
        in.setObject("scsrc_lpn", lpn);
        in.setObject("store_code", params.getObject("new_lpn_store_code"));
        in.setObject("ext_lpn", params.getObject("new_lpn_vessel"));
        in.setObject("lpn", clpn);
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("qc_scfm_stat",params.getObject("new_lpn_qc_scfm_stat"));
        in.setObject("qlty_stat", params.getObject("new_lpn_qlty_stat"));
        this.masterDaoHelper.insertTable("wms_store_cfm_dt", in);
    }


    /**
     *  新增非原始入库通知单 更新原来入库通知单中
     * @api {constant} constant05 wms_store_cfm_dt
     * @apiName upPartitionWmsStoreCfmDt
     * @apiGroup z21
     */
    @Deprecated
    private void upPartitionWmsStoreCfmDt(DataRow params, DataRow row) {
        // Reduces the source LPN's detail by wp_pt_qty; for example lpn_qty 10 with wp_pt_qty 3
        // becomes 7.
        DataTable dts = row.getObject("dts", DataTable.class);
        for (int i = 0; i < dts.size(); i++) {
            DataRow dataRow = dts.get(i);
            if(params.getString("lpn").equals(dataRow.getString("lpn"))){
                // Computed from the work row's dts, so those rows must reflect the stored
                // quantity.
                BigDecimal value = NumberUtils.subtract(dataRow.getNumeric("lpn_qty"), params.getNumeric("wp_pt_qty"));
                DataRow in = new DataRowImpl();
                in.setObject("old_scfm_id",dataRow.getObject("scfm_id"));
                in.setObject("old_lpn_qty",dataRow.getObject("lpn_qty"));
                in.setObject("lpn_qty",value);
                this.masterDaoHelper.updateTable("wms_store_cfm_dt",in);
            }
        }
    }

    /**
     * 新增非原始入库通知单 更新原来入库通知单中的状态
     * @api {constant} constant07 wms_store_cfm_hd
     * @apiName upPartitionWmsStoreCfmHd
     * @apiGroup z21
     */
    @Deprecated
    private void upPartitionWmsStoreCfmHd(DataRow params, DataRow row) {
        // Recounts good_qty and bad_qty from the work row's dts, treating the source LPN as split
        // in two.
        DataTable dts = row.getObject("dts", DataTable.class);
        DataRow hd = row.getObject("hd", DataRow.class);

        BigDecimal ok = BigDecimal.ZERO;
        BigDecimal ng = BigDecimal.ZERO;

        for (int i = 0; i < dts.size(); i++) {
            DataRow dataRow = dts.get(i);
            // For the source LPN, the remainder counts under its own status and the partitioned
            // part under the new status. For example, status 2, qty 10, wp_pt_qty 3 and new status
            // 3 give ok += 7 and ng += 3.
            if(params.getString("lpn").equals(dataRow.getString("lpn"))){
                // 原LPN剩余的数量
                BigDecimal value = NumberUtils.subtract(dataRow.getNumeric("lpn_qty"), params.getNumeric("wp_pt_qty"));
                if (dataRow.getInt("qlty_stat") == 2) {
                    ok = NumberUtils.add(ok, value);
                }

                if (dataRow.getInt("qlty_stat") == 3) {
                    ng = NumberUtils.add(ng, value);
                }
                // 分盘出来的qlty_stat  为新的qlty_stat
                if (params.getInt("new_lpn_qlty_stat") == 2) {
                    // 新来的质量状态为 OK
                    ok = NumberUtils.add(ok, params.getNumeric("wp_pt_qty"));
                }
                if (params.getInt("new_lpn_qlty_stat") == 3) {
                    ng = NumberUtils.add(ng, params.getNumeric("wp_pt_qty"));
                }
            }else{
                // Other rows: status 1 or 2 add lpn_qty to good and qcdeal_qty to bad, and status
                // 3 adds both to bad.
                if (dataRow.getInt("qlty_stat") == 2||dataRow.getInt("qlty_stat") ==1) {
                    ok = NumberUtils.add(ok, dataRow.getNumeric("lpn_qty"));
                    ng = NumberUtils.add(ng,dataRow.getNumeric("qcdeal_qty"));
                }
                if (dataRow.getInt("qlty_stat") == 3) {
                    ng = NumberUtils.add(ng, NumberUtils.add(dataRow.getNumeric("lpn_qty"),dataRow.getNumeric("qcdeal_qty")));
                }
            }

        }
       // Only good_qty and bad_qty are updated here; m_qty is left unchanged.
       DataRow in = new DataRowImpl();
       in.setObject("old_scfm_code",params.getObject("scfm_code"));
       in.setObject("old_org_code",params.getObject("org_code"));
       in.setObject("good_qty",ok);
       in.setObject("old_good_qty",hd.getObject("good_qty"));
       in.setObject("bad_qty",ng);
       in.setObject("old_bad_qty",hd.getObject("bad_qty"));

       this.masterDaoHelper.updateTable("wms_store_cfm_hd",in);
    }


    /**
     *  生成LPN的码
     * @param params
     * @return
     */
    private String createLpn(DataRow params) {
        // The label rule comes from organisation parameter bsp013.
        String prmValue = this.bsOrgPrmService.getString(params.getString("org_code"), "bsp013", true);
        DataRow in = new DataRowImpl();
        createLpnSetInData(in, params);
        in.setObject("label_rule_code", prmValue);
        // One label is created, dated with the server time, and its material, org, country,
        // customer and supplier values come from createLpnSetInData.
        in.setLong("count", 1);
        in.setDate("current_date", this.masterDaoHelper.getServerDateTime());
        List<String> lis = this.bsService.createLabelCode(in);
        // The generated label is checked before it is returned.
        this.bsLpnCommonService.checkAutoCreateLpn(params, lis.get(0));

        return lis.get(0);
    }

    /**
     * 查询LPN表
     * @param in
     * @param params
     */
    private void createLpnSetInData(DataRow in, DataRow params) {
        // Loads the notice header with check type 9 to get ro_code.
        DataRow t = new DataRowImpl();
        t.setObject("model_code", "wms_store_cfm_hd");
        t.setObject("org_code", params.getObject("org_code"));
        t.setObject("scfm_code", params.getObject("scfm_code"));
        t.setLong("check_type", 9);
        DataRow scfmHd = this.checkHelper.checkData(t);
        t.clear();
        t.setObject("org_code", params.getObject("org_code"));
        t.setObject("scfm_code", params.getObject("scfm_code"));
        t.setObject("lpn", params.getObject("lpn"));
        DataRow scfmDt;
        // 拆分模式需要做这个处理 拆分模式下需要到进行传值
        if(params.existsAndNotEmpty("scfm_id")){
            // With scfm_id given, the detail is fetched by that key through checkData; otherwise
            // it is looked up by notice and LPN.
            scfmDt = this.checkHelper.checkData("wms_store_cfm_dt", params, 1);
        }else{
            String sqlDt = " select seq,sub_seq  from wms_store_cfm_dt \n"
                    + " where org_code =:org_code and scfm_code =:scfm_code and lpn =:lpn ";
            scfmDt = this.masterDaoHelper.selectOne(sqlDt, t);
        }
        if (null == scfmDt) {
            throw new SystemException(
                    this.checkHelper.getColumnUndefinedMsg(t, new String[] { "org_code", "scfm_code", "lpn" }));
        }

        // The receipt line with the detail's seq and sub_seq supplies country, customer and
        // supplier for the label.
        t.clear();
        t.setObject("model_code", "wms_ro_lpn_dt");
        t.setObject("org_code", params.getObject("org_code"));
        t.setObject("ro_code", scfmHd.getObject("ro_code"));
        t.setObject("seq", scfmDt.getObject("seq"));
        t.setObject("sub_seq", scfmDt.getObject("sub_seq"));
        t.setLong("check_type", 9);
        DataRow roLpnDt = this.checkHelper.checkData(t);

        // mtrl_code comes from params, not from the header.
        in.setObject("mtrl_code", params.getObject("mtrl_code"));
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("country_code", roLpnDt.getObject("country_code"));

        in.setObject("cust_code", roLpnDt.getObject("cust_code"));
        in.setObject("sup_code", roLpnDt.getObject("sup_code"));
    }


    /**
     * 检验分盘数据
     * @api {operate} checklot
     * @apiName checkPartitionData
     * @apiGroup z21
     */
    private void checkPartitionData(DataRow params, DataRow row) {
       // 检验拆分的LPN是否存在于入库通知单明细中
       this.checkPartitionLpn(params,row);
       //检查拆分后载具的信息是否正确
        this.resetPartitionCheckLpnVessel(params,row);
       // 检查物料与仓库的保税属性是否一致

        DataRow temp = new DataRowImpl();
        // The bonded comparison uses the new store against the header material.
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("store_code", params.getObject("new_lpn_store_code"));
        this.disPartitionBeWmsstoreCfmDtRowBonded(temp,row);
    }

    /**
     * 重新检验过程校验
     * @api { operate } obtain
     * @apiName resetPartitionCheckLpnVessel
     */
    private void resetPartitionCheckLpnVessel(DataRow params, DataRow row) {
            // Without a new carrier there is nothing to validate.
            if(params.existsAndIsEmpty("new_lpn_vessel")){
                return;
            }
            // Maps the partition keys to the a-prefixed names checkLpnVessel requires.
            DataRow in  = new DataRowImpl();
            in.setObject("aorg_code",params.getObject("org_code"));
            in.setObject("ascfm_code",params.getObject("scfm_code"));
            in.setObject("alpn",params.getObject("new_lpn_vessel"));
            in.setObject("amtrl_code",params.getObject("mtrl_code"));
            in.setObject("astore_code",params.getObject("new_lpn_store_code"));
            in.setObject("lpn",params.getObject("lpn"));
            this.checkLpnVessel(in);
    }


    /**
     * @api {assert} assert19.04 检测分批是否合法
     * @apiName checkPartitionLpn
     * @apiGroup z21
     */
    private void checkPartitionLpn(DataRow params, DataRow row) {
        // The work row's dts must hold the notice details; an empty list fails with wms.msg.0300.
        DataTable dataTable = row.getObject("dts", DataTable.class);
        // 当前入库通知单中不存在任何数据
        if (dataTable.size() == 0) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0300",
                    new Object[] { params.getObject("lpn"), params.getObject("scfm_code") }));
        }
        // flag stays true until some detail's lpn equals the requested LPN.
        boolean flag = true;
        //循环遍历入库通知单明细信息,与前台传入的lpn进行匹配
        for (int i = 0; i < dataTable.size(); i++) {

            DataRow dataRow = dataTable.get(i);
            if(params.getString("lpn").equals(dataRow.getString("lpn"))){
                flag = false;
            }
        }
        // 未匹配到相关的lpn信息
        if (flag) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0300",
                    new Object[] { params.getObject("lpn"), params.getObject("scfm_code") }));
        }
    }


    /**
     * 检查物料与仓库的保税属性是否一致
     */
    private void disPartitionBeWmsstoreCfmDtRowBonded(DataRow currentRow, DataRow row) {
        // Organisation parameter bsp035 equal to 1 turns the bonded comparison off.
        int bsp035 = this.bsOrgPrmService.getInt(currentRow.getString("org_code"), "bsp035", true);
        if (1 == bsp035) {
            return;
        }
        // No store key means no store to compare.
        if (currentRow.notExists("store_code")) {
            return;
        }
        DataRow hd = row.getObject("hd", DataRow.class);
        // Material and store must agree on bonded status. A bonded material in a non-bonded store,
        // or the reverse, raises bs.msg.0827.
        boolean flag = checkCfmIsBondedWmsBsMtrl(hd);
        if (flag && !checkCfmIsBondedBsStore(currentRow)) {
            throw new BusinessException(
                    this.messageHelper.getAsFormat("bs.msg.0827", new Object[] {this.messageHelper.get("column.mtrl_code"),
                            hd.getObject("mtrl_code"), this.messageHelper.get("column.store_code"), currentRow.getObject("store_code")}));
        }
        if (!flag && checkCfmIsBondedBsStore(currentRow)) {
            throw new BusinessException(
                    this.messageHelper.getAsFormat("bs.msg.0827", new Object[] {this.messageHelper.get("column.mtrl_code"),
                            hd.getObject("mtrl_code"), this.messageHelper.get("column.store_code"), currentRow.getObject("store_code")}));
        }

    }

    private boolean checkCfmIsBondedBsStore(DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("org_code", row.getObject("org_code"));
        in.setObject("store_code", row.getObject("store_code"));
        // An unknown store raises an undefined-code error, and a store counts as bonded only when
        // is_bonded is y.
        String sql = " select is_bonded  from bs_store  where org_code =:org_code and store_code =:store_code";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.undefined.with.org",
                    new Object[] {this.messageHelper.get("column.store_code"), row.getObject("store_code"), row.getObject("org_code")}));
        }
        // Any value other than y counts as not bonded.
        if ("y".equals(dataRow.getString("is_bonded"))) {
            return true;
        }
        return false;
    }

    /**
     * 保税物料
     * @return
     */
    private boolean checkCfmIsBondedWmsBsMtrl(DataRow hd) {
        DataRow in = new DataRowImpl();
        in.setObject("org_code", hd.getObject("org_code"));
        in.setObject("mtrl_code", hd.getObject("mtrl_code"));
        String sql =
                "select is_bonded from wms_bs_mtrl where org_code =:org_code and mtrl_code =:mtrl_code";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);
        // A material with no wms_bs_mtrl row counts as not bonded.
        if (null == dataRow) {
            return false;
        }

        if ("y".equals(dataRow.getString("is_bonded"))) {
            return true;
        }
        return false;
    }


    /**
     * 设置入库LPN拆分参数行
     */
    private void disBeUnWmsstoreCfmDtRowResetData(UpdateRowEventObject event, DataRow row, DataRow in) {
        // The old_ values identify the notice (from the parent row) and the LPN (from the current
        // row) as they stood before the edit.
        DataRow hd = row.getObject("hd", DataRow.class);
        DataRow parentRow = event.getParentRow();
        DataRow params = event.getCurrentRow();
        in.setObject("aorg_code", parentRow.getObject("old_org_code"));
        in.setObject("ascfm_code", parentRow.getObject("old_scfm_code"));
        in.setObject("menu_code", this.requestHelper.getMenuCode());
        // The notice class comes from the header in the work row.
        in.setObject("ascfm_class", hd.getObject("scfm_class"));
        String sql = "select scfm_id,org_code,scfm_code,lpn,qlty_stat,qc_scfm_stat  from wms_store_cfm_dt "
                + " where org_code =:old_org_code and scfm_code =:old_scfm_code and lpn =:old_lpn";
        DataRow sqlRow = new DataRowImpl();
        sqlRow.setObject("old_org_code", parentRow.getObject("old_org_code"));
        sqlRow.setObject("old_scfm_code", parentRow.getObject("old_scfm_code"));
        sqlRow.setObject("old_lpn", params.getObject("old_lpn"));
        // dsdivlpn holds the edited detail, selected by its org, notice and old LPN.
        DataTable dts = this.masterDaoHelper.select(sql, sqlRow);
        in.setObject("dsdivlpn", dts);
    }

    /**
     * @api {update} update01 入库通知单 - 更新dt上的数据
     * @apiGroup z15
     * @apiName upWmsStoreCfmDtTab
     */
    private void upWmsStoreCfmDtTab(UpdateRowEventObject event, DataRow row) {
        // The detail key comes from dt in the work row and is written as old_scfm_id onto the
        // edited row.
        DataRow dt = (DataRow) row.getObject("dt");
        DataRow currentRow = event.getCurrentRow();
        currentRow.setString("old_scfm_id", dt.getString("scfm_id"));
        // The edited row is written as it stands, so its columns are the update columns.
        this.masterDaoHelper.updateTable("wms_store_cfm_dt", event.getCurrentRow());
    }

    /**
     * @api {update} update02 入库通知单 - 更新入库通知单数据
     * @apiGroup z15
     * @apiName upWmsStoreCfmHdTab
     */
    private void upWmsStoreCfmHdTab(UpdateRowEventObject event, DataRow row) {
        DataRow hd = row.getObject("hd", DataRow.class);
        // Reloads the notice details, so the recount includes the just-saved edit.
        DataRow params = new DataRowImpl();
        params.setObject("org_code", hd.getObject("org_code"));
        params.setObject("scfm_code", hd.getObject("scfm_code"));
        getWmsStoreCfmDts(params, row);
        DataTable dts = row.getObject("dts", DataTable.class);
        BigDecimal ok = BigDecimal.ZERO;
        BigDecimal ng = BigDecimal.ZERO;
        // Status 1 or 2 add lpn_qty to good and qcdeal_qty to bad; status 3 adds both to bad. For
        // example, (2, 10, 1) and (3, 4, 0) give good 10 and bad 5.
        for (int i = 0; i < dts.size(); i++) {
            DataRow dataRow = dts.get(i);
            if (dataRow.getInt("qlty_stat") == 2||dataRow.getInt("qlty_stat") ==1) {
                ok = NumberUtils.add(ok, dataRow.getNumeric("lpn_qty"));
                ng = NumberUtils.add(ng,dataRow.getNumeric("qcdeal_qty"));
            }

            if (dataRow.getInt("qlty_stat") == 3) {
                ng = NumberUtils.add(ng, NumberUtils.add(dataRow.getNumeric("lpn_qty"),dataRow.getNumeric("qcdeal_qty")));
            }

        }
        // Only good_qty and bad_qty are updated; m_qty stays as stored.
        DataRow in = new DataRowImpl();
        in.setObject("old_scfm_code", hd.getObject("scfm_code"));
        in.setObject("old_org_code", hd.getObject("org_code"));
        in.setObject("good_qty", ok);
        in.setObject("old_good_qty", hd.getObject("good_qty"));
        in.setObject("bad_qty", ng);
        in.setObject("old_bad_qty", hd.getObject("bad_qty"));
        this.masterDaoHelper.updateTable("wms_store_cfm_hd", in);
    }


    /**
     * 通过事务外单据调整事务内批量保存
     *
     * @param params 参数 check_table 表示外面实际获取的数据，用于分批的数据
     * @return
     */
    private DataRow saveByAudit(DataRow params) {
        DataTable dataTable = params.getObject("check_table", DataTable.class);
        if (dataTable != null && !dataTable.isEmpty()) {
            dataTable.forEach(row -> {
                checkHelper.checkParams(row, "org_code",3L);
                checkHelper.checkParams(row, "scfm_code",3L);
            });
            return this.saveByAuditForTransactionalRequiresNew(params);
        }
        return null;
    }

    /**
     * 通过事务外单据调整事务内批量保存
     *
     * @param in 参数 check_table 表示外面实际获取的数据，用于分批的数据
     * @return
     */
    private DataRow saveByAuditForTransactionalRequiresNew(DataRow in) {
        DataRow result = DataRowImpl.create();
        DataTable dataTable = in.getObject("check_table", DataTable.class);
        DataRow resultRow = DataRowImpl.create();
        resultRow.setObject("ok_num", BigDecimal.ZERO);
        resultRow.setObject("ng_num", BigDecimal.ZERO);

        // 最多显示的消息个数为3
        List<String> errorList = new ArrayList<>();

        dataTable.forEach(row -> {
            try {
                DataRow saveParams = wmsScfmCommonService.checkByAuditOne(row);
                wmsScfmCommonService.saveByAuditOne(saveParams);
                resultRow.setObject("ok_num", NumberUtils.add(BigDecimal.ONE, resultRow.getNumeric("ok_num")));
            } catch (Exception e) {
                resultRow.setObject("ng_num", NumberUtils.add(BigDecimal.ONE, resultRow.getNumeric("ng_num")));
                if (errorList.size() < 3) {
                    errorList.add(e.getMessage());
                }
            }
        });

        StringBuilder sBuilder = new StringBuilder();
        if (errorList.size() > 0) {
            errorList.forEach(errorMsg -> {
                if (sBuilder.length() > 0) {
                    sBuilder.append("\n");
                }
                sBuilder.append(errorMsg);
            });
        }

        BigDecimal okCount = resultRow.getNumeric("ok_num");
        BigDecimal errorCount = resultRow.getNumeric("ng_num");
        String message = "";
        if (NumberUtils.equal(errorCount, BigDecimal.ZERO)) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    new Object[] { NumberUtils.add(okCount, errorCount), okCount, errorCount });
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    new Object[] { NumberUtils.add(okCount, errorCount), okCount, errorCount }) + "\n"
                    + sBuilder.toString();
        }
        result.setObject("result_message", message);
        result.setObject("total_count", NumberUtils.add(okCount, errorCount));
        result.setObject("total_success_count", okCount);
        result.setObject("total_error_count", errorCount);
        return result;
    }

    /**
     * 扫描枪逐个输入
     *  @api {cons} 扫描LPN - 检查参数
     * @apiName checkStepScanLpnParams
     * @apiGroup z21
     */
    private void checkStepScanLpnParams(DataRow params) {
        // lpn and org_code must both be present in the row.
        this.checkHelper.checkDataRow(params, "lpn", 3L);
        this.checkHelper.checkDataRow(params, "org_code", 3L);
    }

    /**
     * 处理入库通知单与LPN绑定关系恢复的
     *  @api {cons} 入库通知单与LPN绑定关系恢复 - 检查参数
     * @apiName disposeSaLpnParams
     * @apiGroup z21
     */
    private void disposeSaLpnParams(DataRow params) {
        // org_code and lpn_qrcode are required.
        this.checkHelper.checkParams(params, new String[]{"org_code","lpn_qrcode"},3L);
        // A missing or empty work row is replaced by a fresh one, so later steps can fill it.
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }


    private void checkStorageMtrlScfmData(DataRow params, DataRow row) {
        // The checks run in order and the first failure throws: a closed notice, then is_qc_scfm
        // n, then mg_type 1, which raises a SystemException instead of a BusinessException.
        DataRow hd = row.getObject("hd", DataRow.class);
        //1.单据是否已终结
        if ("y".equals(hd.getString("is_scfm"))){
            String scfmCode = params.getString("scfm_code");
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0120", new Object[]{scfmCode}));
        }else if ("n".equals(hd.getString("is_qc_scfm"))) {
            //2.是否待发起请验确认
            String scfmCode = params.getString("scfm_code");
            String message = messageHelper.getAsFormat("wms.msg.0362", new Object[] { messageHelper.getColumn("scfm_code"),scfmCode });
            throw new BusinessException(message);
        }else if (1==hd.getInt("mg_type")){
            //3.检查物料管理类型
            throw new SystemException(this.messageHelper.getAsFormat("wms.msg.0342", new Object[]{
                    params.getObject("scfm_code"),hd.getObject("mtrl_code"),
                    columnMapHelper.getColumnValueName("mg_type",hd.getInt("mg_type"))}));
        }
    }


    private void getStorageMtrlScfmHd(DataRow params, DataRow row) {
        // Left joins keep the header when the material has no bs_mtrl row; mg_type is then null.
        String sql = "select hd.mtrl_code,hd.org_code,hd.scfm_code,hd.is_qc_scfm,hd.is_scfm,bm.mg_type from wms_store_cfm_hd hd \n" +
                "left join bs_mtrl bm on bm.org_code = hd.org_code and bm.mtrl_code = hd.mtrl_code \n" +
                "left join ims_org io on io.org_code = hd.org_code \n" +
                "where hd.org_code =:org_code and hd.scfm_code =:scfm_code";
        // An unknown notice raises an undefined-code error.
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, params);
        if (null == dataRow) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.undefined.with.org", new Object[]{
                    this.messageHelper.get("column.scfm_code"),
                    params.getObject("scfm_code"), params.getObject("org_code")
            }));
        }

        row.setObject("hd", dataRow);
    }

    private void checkStorageMtrlScfmParams(DataRow params) {
        // Required-key check for the handheld confirmation.
        this.checkHelper.checkParams(params,
                new String[]{"org_code", "scfm_code"},3L);
    }

    private void checkAuditLpnAffirmMtrl(DataRow params) {
        // A missing flag or n triggers the confirmation; any other value passes.
        if (params.notExists("storage_affirm_mtrl") || "n".equals(params.getString("storage_affirm_mtrl"))) {
            String message = this.messageHelper.getAsFormat("wms.msg.0363", new Object[]{params.getString("scfm_code")});
            throw new ClientConfirmException("storage_affirm_mtrl", message);
        }
    }

    private void checkAuditLpnCfmHd(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "wms_store_cfm_hd");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("scfm_code", params.getObject("scfm_code"));
        //1.检查入库单是否存在
        in.setLong("check_type", 4617L);
        // check type 4617 decides what the header check enforces.
        this.checkHelper.checkData(in);
    }

    private void checkAuditLpnParams(DataRow params) {
        // Only the presence of scfm_code is tested; its value is checked in the header step.
        if (params.notExists("scfm_code")) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0333", new Object[0]));
        }
    }


    private void queryStoreCfmDtCode(DataRow params) {
        // A notice already resolved by the scan check is kept.
        if (params.existsAndNotEmpty("scfm_code")) {
            return;
        }
        // Matches the scan as a detail lpn or as its carrier on pending notices of the
        // organisation, and takes the notice of the row returned.
        String sql = "select a.scfm_id,a.org_code,a.scfm_code \n" +
                "from wms_store_cfm_dt a\n" +
                "left join wms_store_cfm_hd b on a.org_code = b.org_code and a.scfm_code = b.scfm_code\n" +
                "where a.org_code =:org_code and (a.lpn =:lpn_qrcode or a.ext_lpn =:lpn_qrcode)\n" +
                "and b.is_scfm = 'n'";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, params);
        if (null == dataRow) {
            String message = this.messageHelper.getAsFormat("wms.msg.0365", new Object[]{
                    params.getObject("lpn_qrcode")
            });
            throw new BusinessException(message);
        }
        // scfm_code is then used to load the header and details.
        params.setObject("scfm_code", dataRow.getObject("scfm_code"));
    }


    private void laterCheckStepScanLpn(DataRow params) {
        // When lpns is present its first entry becomes lpn_qrcode; otherwise the resolved lpn
        // does.
        if (params.existsAndNotEmpty("lpns")) {
            List<String> lpns = (List<String>) params.getObject("lpns", List.class);
            params.setObject("lpn_qrcode", lpns.get(0));
        } else {
            params.setObject("lpn_qrcode", params.getObject("lpn"));
        }
    }


    private void resetRowSaLpnCfmDts(DataRow params, DataRow row) {
        // Counts rows and sums lpn_qty by qc_scfm_stat. Rows with qc_scfm_stat 1 are further split
        // by qlty_stat 2 or 3, and qcdeal_qty is summed over all rows.
        DataTable dtsSrc = row.getObject("dts", DataTable.class);
        BigDecimal qcStat0 = BigDecimal.ZERO;
        BigDecimal cn0 = BigDecimal.ZERO;
        BigDecimal qcStat2 = BigDecimal.ZERO;
        BigDecimal cn2 = BigDecimal.ZERO;
        BigDecimal qcStat3 = BigDecimal.ZERO;
        BigDecimal cn3 = BigDecimal.ZERO;
        BigDecimal qcStat4 = BigDecimal.ZERO;
        BigDecimal cn4 = BigDecimal.ZERO;

        BigDecimal stat2 = BigDecimal.ZERO;
        BigDecimal statCn2 = BigDecimal.ZERO;

        BigDecimal stat3 = BigDecimal.ZERO;
        BigDecimal statCn3 = BigDecimal.ZERO;
        BigDecimal qcdealQty = BigDecimal.ZERO;
        for (int i = 0; i < dtsSrc.size(); i++) {
            DataRow dataRow = dtsSrc.get(i);
            // 检测状态
            if (0 == dataRow.getInt("qc_scfm_stat")) {
                qcStat0 = NumberUtils.add(qcStat0, dataRow.getNumeric("lpn_qty"));
                cn0 = NumberUtils.add(cn0, BigDecimal.ONE);
            }
            // qc_scfm_stat 1 feeds the qc_scfm_stat_2 keys, qc_scfm_stat 3 feeds _3, and
            // qc_scfm_stat 2 feeds _4.
            if (1 == dataRow.getInt("qc_scfm_stat")) {
                qcStat2 = NumberUtils.add(qcStat2, dataRow.getNumeric("lpn_qty"));
                cn2 = NumberUtils.add(cn2, BigDecimal.ONE);

                if (2 == dataRow.getInt("qlty_stat")) {
                    stat2 = NumberUtils.add(stat2, dataRow.getNumeric("lpn_qty"));
                    statCn2 = NumberUtils.add(statCn2, BigDecimal.ONE);
                }

                if (3 == dataRow.getInt("qlty_stat")) {
                    stat3 = NumberUtils.add(stat3, dataRow.getNumeric("lpn_qty"));
                    statCn3 = NumberUtils.add(statCn3, BigDecimal.ONE);
                }
            }

            // For example, rows (qc 1, qlty 2, qty 5) and (qc 1, qlty 3, qty 2) give
            // qc_scfm_stat_2_num 7 with count 2, qlty_stat_2_num 5 and qlty_stat_3_num 2.
            if (3 == dataRow.getInt("qc_scfm_stat")) {
                qcStat3 = NumberUtils.add(qcStat3, dataRow.getNumeric("lpn_qty"));
                cn3 = NumberUtils.add(cn3, BigDecimal.ONE);
            }

            if (2 == dataRow.getInt("qc_scfm_stat")) {
                qcStat4 = NumberUtils.add(qcStat4, dataRow.getNumeric("lpn_qty"));
                cn4 = NumberUtils.add(cn4, BigDecimal.ONE);
            }
            qcdealQty = NumberUtils.add(qcdealQty, dataRow.getNumeric("qcdeal_qty"));
        }
        // Each total is written flat onto the work row next to the header fields.
        row.setObject("qc_scfm_stat_0_num", qcStat0);
        row.setObject("qc_scfm_stat_0_cn", cn0);

        row.setObject("qlty_stat_2_num", stat2);
        row.setObject("qlty_stat_2_cn", statCn2);

        row.setObject("qlty_stat_3_num", stat3);
        row.setObject("qlty_stat_3_cn", statCn3);

        row.setObject("qc_scfm_stat_2_num", qcStat2);
        row.setObject("qc_scfm_stat_2_cn", cn2);

        row.setObject("qc_scfm_stat_3_num", qcStat3);
        row.setObject("qc_scfm_stat_3_cn", cn3);

        row.setObject("qc_scfm_stat_4_num", qcStat4);
        row.setObject("qc_scfm_stat_4_cn", cn4);

        row.setObject("qcdeal_qty", qcdealQty);
    }


    private void getDisSaLpnCfmDts(DataRow params, DataRow row) {
        // Binds org_code and scfm_code directly from params.
        String sql = "select t.scfm_id,t.org_code,t.scfm_code,t.lpn,t.qlty_stat,t.qc_scfm_stat,lpn_qty,qcdeal_qty  from wms_store_cfm_dt t\n" +
                "where t.org_code =:org_code and t.scfm_code =:scfm_code ";
        DataTable dataTable = this.masterDaoHelper.select(sql, params);
        // A notice with no detail rows is reported as undefined.
        if (dataTable.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.undefined.with.org", new Object[]{
                    this.messageHelper.get("column.scfm_code"), params.getObject("scfm_code"), params.getObject("org_code")
            }));
        }
        row.setObject("dts", dataTable);
    }


    private void resetRowSaLpnCfmHd(DataRow row) {
        // Copies the joined header, material and receipt fields flat onto the work row for the
        // handheld screen.
        DataRow hd = row.getObject("hd", DataRow.class);
        row.setObject("scfm_code", hd.getObject("scfm_code"));// 入库通知单号
        row.setObject("mtrl_code", hd.getObject("mtrl_code"));// 物料编码
        row.setObject("mtrl_name", hd.getObject("mtrl_name"));// 物料名称
        row.setObject("mtrl_desc", hd.getObject("mtrl_desc"));// 物料描述
        row.setObject("mtrl_ptype", hd.getObject("mtrl_ptype"));// 物料分类
        row.setObject("ro_code", hd.getObject("ro_code"));// 入库单
        row.setObject("asn", hd.getObject("asn"));// SAP出货通知单号
        row.setObject("cust_code", hd.getObject("cust_code"));// 客户
        row.setObject("sup_code", hd.getObject("sup_code"));// 供应商
        row.setObject("m_qty", hd.getObject("m_qty"));// 入库数量
        row.setObject("good_qty", hd.getObject("good_qty"));// 合格数量
        row.setObject("bad_qty", hd.getObject("bad_qty"));// 不良数量
    }

    private void disposeSelectOptionParams(DataRow params) {
        // Required-key check for the option-based split.
        this.checkHelper.checkParams(params,
                new String[] { "new_lpn_qlty_stat", "new_lpn_qc_scfm_stat", "dts", "org_code", "scfm_code",
                        "ascfm_class", "_menu_code_" },3L);
    }


    private void getDisSaLpnCfmHd(DataRow params, DataRow row) {
        // Left joins keep the header even without a material or receipt row, leaving those fields
        // null.
        String sql = "select w.global_id,w.org_code,w.scfm_code, \n"
                + " m_qty,good_qty,bad_qty,w.mtrl_code, \n"
                + " bm.mtrl_name,bm.mtrl_desc, bm.mtrl_ptype, \n"
                + "w.ro_code,ro.asn,ro.cust_code,ro.sup_code\n" + "from wms_store_cfm_hd w \n"
                + "left join bs_mtrl bm on bm.org_code = w.org_code and bm.mtrl_code = w.mtrl_code \n"
                + "left join wms_ro_hd ro on ro.org_code = w.org_code and ro.ro_code = w.ro_code \n"
                + "where w.org_code =:org_code and w.scfm_code =:scfm_code ";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, params);
        if (null == dataRow) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.undefined.with.org", new Object[]{
                    this.messageHelper.get("column.scfm_code"),
                    params.getObject("scfm_code"), params.getObject("org_code")
            }));
        }
        row.setObject("hd", dataRow);
    }


    /**
     * @api {assert} assert03
     * @apiGroup z52
     *
     * @apiParam {DataRow} rows 参数行
     */
    private void checkWmsSplitScfmDtStatReturn(DataRow params) {
        // A missing or empty dsdivlpn returns at once, so checkWmsSplitScfmParams and the emptiness
        // check, which run later, report it. Only the first row's qlty_stat is read. Status 1 or 2 sets
        // new_lpn_qlty_stat to 2, and status 3 sets it to 3. Class 1 with status 1 or 2 sets
        // end=y. Class 2 with status 3 also sets end=y, after forcing new_lpn_qlty_stat back to 2.
        DataTable dts = params.getObject("dsdivlpn", DataTable.class);
        if (null == dts || dts.isEmpty()) {
            return;
        }

        DataRow dataRow = dts.get(0);
        int aqltyStat = dataRow.getInt("qlty_stat");
        int scfmClass = params.getInt("ascfm_class");

        if (2 == aqltyStat || 1 == aqltyStat) {
            params.setInt("new_lpn_qlty_stat", 2);
        }
        if (1 == scfmClass && (aqltyStat == 2 || aqltyStat == 1)) {
            params.setString("end", "y");
            return;
        }
        if (3 == aqltyStat) {
            params.setInt("new_lpn_qlty_stat", 3);
        }
        if (2 == scfmClass && 3 == aqltyStat) {
            params.setInt("new_lpn_qlty_stat", 2);
            params.setString("end", "y");
        }
    }

    /**
     * 分盘
     * @apiName disposePartitionNew
     * @apiGroup z21
     */
    @MasterTransactional
    public void disposePartitionNew(DataRow params){
        // The header is read once and cached in params under hd_row.
        DataRow hdRow = this.getWmsStoreCfmHdRowByNewPart(params);
        // mg_type, when not passed, comes from the material of the header (check type 1).
        if(params.notExists("mg_type")){
            DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl",hdRow,1);
            params.setInt("mg_type",bsMtrlRow.getInt("mg_type"));
        }

        // The detail being partitioned is fetched from params with check type 1.
        DataRow dtRow = this.checkHelper.checkData("wms_store_cfm_dt",params,1);
        // Without old_lpn_qty, the stored quantity is taken as the expected one.
        if(params.notExistsOrIsEmpty("old_lpn_qty")){
            params.setObject("old_lpn_qty",dtRow.getObject("lpn_qty"));
        }
        BigDecimal oldLpnQty = params.getNumeric("old_lpn_qty");
        // The quantity guard fails with the zero-rows message when the stored lpn_qty differs from
        // the one the client saw; for example, the client saw 10 but the row now holds 8.
        if(NumberUtils.notEqual(dtRow.getNumeric("lpn_qty"),oldLpnQty)){
            throw new BusinessException(this.messageHelper.getAsFormat("common.zero.row.affected",
                    new Object[] {"wms_store_cfm_dt"}));
        }

        // A given lpn must equal the detail's lpn or its carrier ext_lpn.
        if(params.existsAndNotEmpty("lpn")){
            boolean isCompareLpn = StringUtils.equals(params.getString("lpn"), dtRow.getString("lpn"))
                    || StringUtils.equals(params.getString("lpn"), dtRow.getString("ext_lpn"));

            if(!isCompareLpn){
                throw new BusinessException(this.messageHelper.getAsFormat("common.zero.row.affected",
                        new Object[] {"wms_store_cfm_dt"}));
            }
        }

        /**
         *检查载具
         * 出入参 分盘检验载具
         * new_lpn_vessel
         * new_lpn_store_code
         * alpn
         * aorg_code
         * ascfm_code
         * amtrl_code
         * lpn
         **/
        if(params.existsAndNotEmpty("new_lpn_vessel")){
            // When a new carrier is given, it is checked against this notice, the header material
            // and the new store.
            DataRow in = new DataRowImpl();
            in.setObject("aorg_code",params.getObject("org_code"));
            in.setObject("ascfm_code",params.getObject("scfm_code"));
            in.setObject("alpn",params.getObject("new_lpn_vessel"));
            in.setObject("amtrl_code" , hdRow.getObject("mtrl_code"));
            in.setObject("astore_code",params.getObject("new_lpn_store_code"));
            in.setObject("lpn" , dtRow.getObject("lpn"));
            this.checkLpnVessel(in);
        }

        // 检查物料与仓库的保税属性是否一致
        DataRow temp = new DataRowImpl();
        // The bonded comparison uses the new store and the cached header.
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("store_code", params.getObject("new_lpn_store_code"));

        DataRow tempRow = new DataRowImpl();
        tempRow.setObject("hd",hdRow);
        //入参 store_code,org_code, hd<DataRow>
        this.disPartitionBeWmsstoreCfmDtRowBonded(temp,tempRow);

        // The detail keeps old quantity minus wp_pt_qty; the update carries old_lpn_qty, so it
        // matches only the expected quantity.
        BigDecimal value = NumberUtils.subtract(oldLpnQty, params.getNumeric("wp_pt_qty"));
        DataRow updRow = new DataRowImpl();
        updRow.setObject("old_scfm_id",dtRow.getObject("scfm_id"));
        updRow.setObject("old_lpn_qty",oldLpnQty);
        updRow.setObject("lpn_qty",value);
        this.masterDaoHelper.updateTable("wms_store_cfm_dt",updRow);
        //add LPN
        DataRow newScfmDtRow = this.addPartitionWmsStoreCfmDtByNewPart(params,dtRow,hdRow);


        // 参数 new_lpn_vessel
        this.addPartitionBsLpnTree(params);
        // The recount reads details from the database, so it includes the new detail inserted
        // above.
        this.upPartitionWmsStoreCfmHdByNewPart(params,hdRow);
        // The new detail is then moved by status as the only row of dsdivlpn.
        this.wmsSplitScfmStoreCfmByNewPart(params,hdRow,newScfmDtRow);
        // Registration runs last and only when a new LPN was created.
        this.disPartitionBsLpnRegByNewPart(params,hdRow,newScfmDtRow);

        // new_lpn is null when no LPN was created (mg_type other than 1).
        params.setString("new_lpn",newScfmDtRow.getString("lpn"));
    }


    /**
     * 按新分盘的明细执行拆分LPN确认
     */
    private void wmsSplitScfmStoreCfmByNewPart(DataRow params, DataRow hdRow,DataRow newScfmDtRow){
        // Maps the plain keys to the a-prefixed names the check and split read.
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code",params.getObject("org_code"));
        in.setObject("ascfm_code",params.getObject("scfm_code"));
        // menu_code comes from _menu_code_ when given, otherwise from the request.
        if(params.existsAndNotEmpty("_menu_code_")){
            in.setObject("menu_code",params.getObject("_menu_code_"));
        }else{
            in.setObject("menu_code" , this.requestHelper.getMenuCode());
        }
        // The class comes from the cached header, not from params.
        in.setObject("ascfm_class" , hdRow.getObject("scfm_class"));
        DataTable dts = new DataTable();
        // The cast relies on newScfmDtRow having been built as a DataRowImpl by
        // addPartitionWmsStoreCfmDtByNewPart.
        dts.add((DataRowImpl)newScfmDtRow);
        in.setObject("dsdivlpn",dts);
        this.checkWmsSplitScfmStoreCfm(in);
        this.wmsSplitScfmStoreCfm(in);
    }

    private void disPartitionBsLpnRegByNewPart(DataRow params, DataRow cfmHd, DataRow newScfmDtRow) {
        // A detail without an LPN (mg_type other than 1) needs no registration.
        String newLpn = DataRowUtils.getStringOrDef(newScfmDtRow, "lpn","");
        if(StringUtils.isBlank(newLpn)){
            return;
        }
        // The receipt code is needed to find the receipt line; an empty ro_code raises an error.
        if (cfmHd.existsAndIsEmpty("ro_code")) {
            throw new BusinessException(
                    messageHelper.getAsFormat("common.column.value.is.null", new Object[] {messageHelper.get("column.ro_code")}));
        }

        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("org_code",cfmHd.getObject("org_code"));
        checkParams.setObject("ro_code",cfmHd.getObject("ro_code"));
        checkParams.setObject("seq",newScfmDtRow.getObject("seq"));
        checkParams.setObject("sub_seq",newScfmDtRow.getObject("sub_seq"));
        // Receipt line with the seq and sub_seq the new detail copied from the source detail.
        DataRow roDt = this.checkHelper.checkData("wms_ro_lpn_dt",checkParams,1);
        if(null == roDt){
            throw new SystemException(this.checkHelper.getColumnUndefinedMsg(checkParams,
                    new String[]{"org_code", "ro_code", "seq", "sub_seq" }));
        }
        // Defaults for a freshly registered LPN: lpn_type 1, not printed, print count 0, marked
        // used by the current user at server time.
        DataRow addRow = DataRowImpl.create();
        addRow.setObject("org_code",params.getObject("org_code"));
        addRow.setObject("lpn" , newLpn);
        addRow.setObject("lpn_type",1);
        addRow.setObject("lpn_crs_type",1);
        addRow.setObject("mtrl_code" , cfmHd.getObject("mtrl_code"));
        addRow.setObject("is_print","n");
        addRow.setObject("print_cn" , 0);
        addRow.setObject("is_lpn_used","y");
        addRow.setObject("used_by",this.requestHelper.getUser().getUserCode());
        addRow.setObject("used_date",this.masterDaoHelper.getServerDateTime());
        addRow.setObject("is_rma","n");
        addRow.setObject("lpn_use_type",0);
        addRow.setObject("lpn_nest_type",2);
        addRow.setObject("lpn_loc_stat",1);
        addRow.setObject("reg_src_type",1);
        addRow.setObject("lpn_pkg_cap",BigDecimal.ZERO);
        addRow.setObject("lpn_unit_type",0);

        String[] files = new String[] { "po_code", "sup_code", "sup_mtrl_code", "cust_code", "cust_mtrl_code",
                "cust_code", "cust_mtrl_code", "mf_code", "mf_mtrl_code", "country_code", "mf_date", "dc", "lotno",
                "mtrl_qtys", "pack_qty", "lpn_qty", "sku_code", "mf_mtrl_code", "mf_mtrl_code", "mf_mtrl_code",
                "mf_mtrl_code", "mf_mtrl_code"};
        // Receipt line values are copied first and the new detail's values second, so for a column
        // both carry, the detail's non-blank value is applied last.
        BsUtils.copyNotBlankValue(roDt, addRow, files);
        BsUtils.copyNotBlankValue(newScfmDtRow, addRow, files);
        this.masterDaoHelper.insertTable("bs_lpn_reg",addRow);
    }

    /**
     *  分盘后 更新原来入库通知单中的数量
     * @apiName upPartitionWmsStoreCfmHdByNewPart
     * @apiGroup z21
     */
    private void upPartitionWmsStoreCfmHdByNewPart(DataRow params, DataRow hdRow) {
        // Recounts from the stored details. Status 2 adds lpn_qty to good and qcdeal_qty to bad,
        // status 3 adds both to bad, and status 1 adds to neither.
        BigDecimal ok = BigDecimal.ZERO;
        BigDecimal ng = BigDecimal.ZERO;

        DataTable dts  = this.queryStoreCfmLpnDts(hdRow).getObject("dts",DataTable.class);
        // For example, rows (2, 7, 1), (3, 3, 0) and (1, 5, 0) give good 7 and bad 4.
        for (int i = 0; i < dts.size(); i++) {
            DataRow dataRow = dts.get(i);

            //质量状态 = 2
            if (dataRow.getInt("qlty_stat") == 2) {
                ok = NumberUtils.add(ok, dataRow.getNumeric("lpn_qty"));
                ng = NumberUtils.add(ng,dataRow.getNumeric("qcdeal_qty"));
            }

            if (dataRow.getInt("qlty_stat") == 3) {
                ng = NumberUtils.add(ng, NumberUtils.add(dataRow.getNumeric("lpn_qty"), dataRow.getNumeric("qcdeal_qty")));
            }

        }
        // Only good_qty and bad_qty are updated; m_qty stays as stored.
        DataRow in = new DataRowImpl();
        in.setObject("old_scfm_code",params.getObject("scfm_code"));
        in.setObject("old_org_code",params.getObject("org_code"));
        in.setObject("good_qty",ok);
        in.setObject("old_good_qty",hdRow.getObject("good_qty"));
        in.setObject("bad_qty",ng);
        in.setObject("old_bad_qty",hdRow.getObject("bad_qty"));

        this.masterDaoHelper.updateTable("wms_store_cfm_hd",in);
    }

    /**
     * 添加分盘后 入库通知单的明细信息记录
     * @param params
     * @param dtRow
     * @param hdRow
     */
    private DataRow addPartitionWmsStoreCfmDtByNewPart(DataRow params, DataRow dtRow,DataRow hdRow) {
        // 组织、单号、seq、sub_seq与原明细保持一致
        DataRow addRow = new DataRowImpl();
        // The new detail shares org_code, scfm_code, seq and sub_seq with the source detail.
        BsUtils.copyNotBlankValue(dtRow,addRow,
                new String[]{"org_code","scfm_code","seq","sub_seq"});

        int mgType = params.getInt("mg_type");
        // mg_type 1 generates a new LPN and records the source LPN as scsrc_lpn. Any other type
        // creates no LPN and stores the material code in scsrc_lpn.
        if(1==mgType){
            String clpn = this.createLpn(params);
            if(dtRow.existsAndNotEmpty("lpn")){
                addRow.setObject("scsrc_lpn" , dtRow.getString("lpn"));
            }
            addRow.setObject("lpn",clpn);
        }else{
            String mtrlCode = hdRow.getString("mtrl_code");
            addRow.setObject("scsrc_lpn" , mtrlCode);
        }
        // Each new detail gets a fresh scfm_id, the partitioned quantity and zero QC quantity.
        addRow.setObject("scfm_id", this.uuidHelper.next());
        addRow.setObject("lpn_qty", params.getObject("wp_pt_qty"));
        addRow.setObject("qcdeal_qty", BigDecimal.ZERO);
        addRow.setObject("store_code", params.getObject("new_lpn_store_code"));

        // The carrier is set only when one was given.
        if(params.existsAndNotEmpty("new_lpn_vessel")){
            addRow.setObject("ext_lpn",params.getObject("new_lpn_vessel"));
        }
        addRow.setObject("qc_scfm_stat",params.getObject("new_lpn_qc_scfm_stat"));
        addRow.setObject("qlty_stat", params.getObject("new_lpn_qlty_stat"));
        this.masterDaoHelper.insertTable("wms_store_cfm_dt", addRow);
        // A copy of the inserted row is returned for the split and the registration.
        DataRow result = new DataRowImpl().addAll(addRow);
        return result;
    }

    private DataRow getWmsStoreCfmHdRowByNewPart(DataRow params) {
        // Loads the header once (check type 1) and reuses it on later calls with the same params.
        if (params.notExistsOrIsEmpty("hd_row")) {
            DataRow hdRow = this.checkHelper.checkData("wms_store_cfm_hd",params, 1);
            params.setObject("hd_row",hdRow);
        }
        return params.getObject("hd_row",DataRow.class);
    }

    private void disBsCheckMtrlStorelocDataByNewPart(DataRow params){

        // Maps the carrier, organisation and material into the names the relation checks take.
        DataRow temp = new DataRowImpl();
        temp.setObject("ext_lpn", params.getObject("alpn"));
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mtrl_code", params.getObject("amtrl_code"));

        // mg_type comes from params when given, otherwise from bs_mtrl (check type 1). mg_type 1
        // with a given lpn that is not a pack LPN checks the LPN, carrier and material together;
        // every other case checks only carrier and material.
        int mgType;
        if(params.existsAndNotEmpty("mg_type")){
            mgType = params.getInt("mg_type");
        }else{
            DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl",temp,1);
            mgType = bsMtrlRow.getInt("mg_type");
        }
        //批检不会有seq_lpn
        if( 1 == mgType&& params.existsAndNotEmpty("lpn")&& !this.bsLpnCommonService.isPackLpn(params.getString("lpn"))){
            temp.setObject("seq_lpn", params.getObject("lpn"));
            this.bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(temp);
        }else{
            this.bsLpnCommonService.checkPackAndMtrlRelation(temp);
        }
    }

}
