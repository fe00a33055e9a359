/*
 * Registers a production material label (LPN) against a work order in one master transaction. It
 * first inserts a new stock row or updates an existing one. It then writes the serial-number tree
 * when child rows are supplied. Next it either sends the material issue through a check/save
 * service chosen by the order's phase and type, or writes an issue record directly. Finally it
 * calls a custom interception hook. Steps share data through saveParams: the stock step's row is
 * stored under "bs_lpn_stock" before the issue step reads it, so the order stock → tree → issue
 * must hold.
 */
package com.renvevex.ims.common.service.mes.onlinelpnmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsNotImsMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsReturnBackMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsTrialProduceMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsUniversalMpSaveService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Uses helpers inherited from BaseService (masterDaoHelper, checkHelper, uuidHelper,
 * requestHelper) for SQL, lookups, ids and the current user; none of them are declared here.
 */
public class MesRegLpnForMoCommonService extends BaseService {
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsService bsService;
    /**
     * This and the next four services, plus masMoMpSaveService, are the six check/save pairs that
     * saveMoMpData picks from by include_pos, phase_type and mo_type.
     */
    @Autowired
    private WmsSmtMpSaveService wmsSmtMpSaveService;
    @Autowired
    private WmsUniversalMpSaveService wmsUniversalMpSaveService;
    @Autowired
    private WmsNotImsMpSaveService wmsNotImsMpSaveService;
    @Autowired
    private WmsReturnBackMpSaveService wmsReturnBackMpSaveService;
    @Autowired
    private WmsTrialProduceMpSaveService wmsTrialProduceMpSaveService;
    @Autowired
    private MasMoMpSaveService masMoMpSaveService;
    /**
     * Called last in saveMesRegLpnForMoData, after all table writes, so the hook sees saveParams
     * with "bs_lpn_stock" already filled in.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * API：生产物料登记接口
     *
     * @param saveParams：1）必传：dr_lpn :入料登记行数据；{lpn:lpn,lpn_qty:数量,mtrl_code:物料,lotno:lotno,store_code:库房,storeloc_code:货位...}
     * @param saveParams：1）必传：dr_lpn---》aexec_bl :出入料标记；y出料、n入料
     * @param saveParams：1）必传：dr_lpn---》add_stock :是否新增库存；y新增；n更新
     */
    @MasterTransactional
    public void saveMesRegLpnForMoData(DataRow saveParams) {
        //1、新增或更新lpn主档
        DataRow drLpnRow = saveParams.getObject("dr_lpn", DataRow.class);
        // Collects whichever stock row step 1 produces: the newly inserted row on the add path, or
        // the ds_stock row as read before the update on the update path.
        DataRow updateStockParams = DataRowImpl.create();
        // Only the exact value "y" inserts; "n", any other value or a missing add_stock takes the
        // update path, which needs saveParams to carry "ds_stock".
        if ("y".equals(drLpnRow.getString("add_stock"))) {
            //1）新增库存
            DataRow insertRow = insertBsLpnStock(saveParams);
            updateStockParams.addAll(insertRow);
        } else {
            //2）更新库存
            DataRow updateRow = updateBsLpnStock(saveParams);
            updateStockParams.addAll(updateRow);
        }
        //2、插入Sn树DS档
        insertDsSubSnTreeData(saveParams);
        // Must come before the issue step, because saveMoMpData and addBsMnLpn both read the stock
        // row from this key.
        saveParams.setObject("bs_lpn_stock", updateStockParams);
        //3、有操作工单，则生成发料记录bs_mn-》走中台开发的MP
        if ("y".equals(drLpnRow.getString("aexec_bl"))) {
            saveMoMpData(saveParams);
        } else {
            //4、不走发料mps，直接生成领料记录bs_mn_lpn
            addBsMnLpn(saveParams);
        }
        // Runs inside the same @MasterTransactional call, after the stock, tree and issue writes.
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesSaveForRegLpnApi(saveParams));
    }

    private void saveMoMpData(DataRow saveParams) {
        // Builds check parameters from dr_lpn and the stored stock row. It calls the chosen
        // service's check method, merges the fixed save parameters into the check result, and
        // passes that merged row to the same service's save method.
        DataRow drLpnRow = saveParams.getObject("dr_lpn", DataRow.class);
        DataRow drMoRow = saveParams.getObject("dr_mo", DataRow.class);
        DataRow drMtrlRow = saveParams.getObject("dr_mtrl", DataRow.class);
        DataRow bsLpnStock = saveParams.getObject("bs_lpn_stock", DataRow.class);
        //1、获取参数
        boolean isMgTypeForLpn = 1 == drMtrlRow.getInt("mg_type");
        boolean includePosFlg = 1 == drMoRow.getInt("include_pos");
        int phaseType = drMoRow.getInt("phase_type");
        int moType = drMoRow.getInt("mo_type");
        //2、判断去调用对应的mp档
        DataRow moMpCheckParams = BsUtils.deepCopyColumnValueRow(drLpnRow, "org_code", "mo_code", "mn_out_by", "mn_out_date", "mtrl_code", "main_code");
        // The check targets the stock row stored in step 1, so for a new label it uses the freshly
        // generated lpn_id.
        BsUtils.setColumnCodeAndValueFromRowOrOld(moMpCheckParams, bsLpnStock, "lpn", "lpn_id");
        // Missing location codes are sent as "-" instead of null, e.g. an absent pos_code becomes
        // sel_pos_code "-".
        moMpCheckParams.setString("sel_dev_code", DataRowUtils.getStringOrDef(drLpnRow, "dev_code", "-"));
        moMpCheckParams.setString("sel_wp_code", DataRowUtils.getStringOrDef(drLpnRow, "wp_code", "-"));
        moMpCheckParams.setString("sel_pos_code", DataRowUtils.getStringOrDef(drLpnRow, "pos_code", "-"));
        moMpCheckParams.setString("sel_sub_code", DataRowUtils.getStringOrDef(drLpnRow, "sub_code", "-"));
        moMpCheckParams.setString("sel_wu_code", DataRowUtils.getStringOrDef(drLpnRow, "wu_code", "-"));
        moMpCheckParams.setString("phase_code", drMoRow.getString("phase_code"));

        //默认检查项，其中部分随后被覆盖为不检查
        moMpCheckParams.setString("is_skip_over", "y");
        moMpCheckParams.setString("is_check_fifo", "y");
        moMpCheckParams.setString("is_check_bulk", "y");
        moMpCheckParams.setString("is_check_msd", "y");
        //先排除以下校验，由上层MP进行流程控制
        moMpCheckParams.setString("is_check_ts_lock", "n");
        moMpCheckParams.setString("is_check_fifo", "n");
        moMpCheckParams.setString("is_check_bulk", "n");
        moMpCheckParams.setString("is_check_user_store_power", "n");

        //3、组装保存参数
        DataRow moMpSaveParams = DataRowImpl.create();
        // These fixed values reach the save call only through result.addAll, because the check
        // call receives moMpCheckParams alone.
        moMpSaveParams.setString("aevt_code", "EVT_MES00046");
        moMpSaveParams.setInt("opt_src_type", 122);
        moMpSaveParams.setString("is_update_mo", "y");
        moMpSaveParams.setString("is_mes", "n");
        moMpSaveParams.setString("amn_out_by", drLpnRow.getString("mn_out_by"));
        moMpSaveParams.setObject("amn_out_date", drLpnRow.getObject("mn_out_date"));
        //按物料管理时直接传入出库数量
        if (!isMgTypeForLpn) {
            moMpCheckParams.setNumeric("select_out_qty", drLpnRow.getNumeric("lpn_qty"));
        }
        //如果在wms下，需要调用新建的中台
        if (includePosFlg) {
            if (1 == phaseType) {
                moMpSaveParams.setString("is_mes", "n");
                if (isMgTypeForLpn) {
                    DataRow result = wmsUniversalMpSaveService.checkByLpnForThird(moMpCheckParams);
                    wmsUniversalMpSaveService.saveByLpnForThird(result.addAll(moMpSaveParams));
                } else {
                    DataRow result = wmsUniversalMpSaveService.checkByMtrlForThird(moMpCheckParams);
                    wmsUniversalMpSaveService.saveByMtrlForThird(result.addAll(moMpSaveParams));
                }
            } else if (2 == phaseType) {
                // pl_code is added only for phase 2, so the other services never receive it from
                // this method.
                moMpCheckParams.setString("pl_code", drLpnRow.getString("pl_code"));
                if (isMgTypeForLpn) {
                    DataRow result = wmsSmtMpSaveService.checkByLpnForThird(moMpCheckParams);
                    wmsSmtMpSaveService.saveByLpnForThird(result.addAll(moMpSaveParams));
                } else {
                    DataRow result = wmsSmtMpSaveService.checkByMtrlForThird(moMpCheckParams);
                    wmsSmtMpSaveService.saveByMtrlForThird(result.addAll(moMpSaveParams));
                }
            } else if (5 == phaseType) {
                moMpSaveParams.setString("is_mes", "n");
                if (isMgTypeForLpn) {
                    DataRow result = masMoMpSaveService.checkByLpnForThird(moMpCheckParams);
                    masMoMpSaveService.saveByLpnForThird(result.addAll(moMpSaveParams));
                } else {
                    DataRow result = masMoMpSaveService.checkByMtrlForThird(moMpCheckParams);
                    masMoMpSaveService.saveByMtrlForThird(result.addAll(moMpSaveParams));
                }
            } else if (4 == phaseType) {
                // Stops the registration with a business error. Every PCB-phase order (phase 4) is
                // refused here, whatever its mg_type.
                throw new BusinessException("\u751f\u4ea7\u6807\u7b7e\u6ce8\u518c\uff0c\u6682\u4e0d\u652f\u6301PCB\u5de5\u5355\u5907\u6599\uff0c\u8bf7\u8865\u5145\uff01");
            }
        } else {
            // phase_type is tested before mo_type, so a phase-3 order of mo_type 1 or 2 still goes
            // to the not-IMS service and not to the return service.
            if (3 == phaseType) {
                if (isMgTypeForLpn) {
                    DataRow result = wmsNotImsMpSaveService.checkByLpnForThird(moMpCheckParams);
                    wmsNotImsMpSaveService.saveByLpnForThird(result.addAll(moMpSaveParams));
                } else {
                    DataRow result = wmsNotImsMpSaveService.checkByMtrlForThird(moMpCheckParams);
                    wmsNotImsMpSaveService.saveByMtrlForThird(result.addAll(moMpSaveParams));
                }
            } else if (4 == phaseType) {
                // Same refusal as the include_pos branch, so phase 4 is rejected whatever
                // include_pos is.
                throw new BusinessException("\u751f\u4ea7\u6807\u7b7e\u6ce8\u518c\uff0c\u6682\u4e0d\u652f\u6301PCB\u5de5\u5355\u5907\u6599\uff0c\u8bf7\u8865\u5145\uff01");
            } else if (2 == moType || 1 == moType) {
                //返工、返修工单
                if (isMgTypeForLpn) {
                    // Reached only when include_pos isn't 1 and phase_type is neither 3 nor 4.
                    DataRow result = wmsReturnBackMpSaveService.checkByLpnForThird(moMpCheckParams);
                    wmsReturnBackMpSaveService.saveByLpnForThird(result.addAll(moMpSaveParams));
                } else {
                    DataRow result = wmsReturnBackMpSaveService.checkByMtrlForThird(moMpCheckParams);
                    wmsReturnBackMpSaveService.saveByMtrlForThird(result.addAll(moMpSaveParams));
                }
            } else {
                // Fallback for every remaining order when include_pos isn't 1, e.g. phase_type 1
                // with mo_type 0.
                if (isMgTypeForLpn) {
                    DataRow result = wmsTrialProduceMpSaveService.checkByLpnForThird(moMpCheckParams);
                    wmsTrialProduceMpSaveService.saveByLpnForThird(result.addAll(moMpSaveParams));
                } else {
                    DataRow result = wmsTrialProduceMpSaveService.checkByMtrlForThird(moMpCheckParams);
                    wmsTrialProduceMpSaveService.saveByMtrlForThird(result.addAll(moMpSaveParams));
                }
            }
        }
    }

    /**
     * 直接生成lpn的领料记录
     *
     * @param saveParams
     */
    private void addBsMnLpn(DataRow saveParams) {
        // Writes a single bs_mn_lpn row marked as already issued and received, without any issue
        // service. Requires dr_mtrl and a non-null bs_mo_mtrlloc (it may be empty) in saveParams.
        DataRow drLpnRow = saveParams.getObject("dr_lpn", DataRow.class);
        DataRow drMtrl = saveParams.getObject("dr_mtrl", DataRow.class);
        DataRow bsLpnStockRow = saveParams.getObject("bs_lpn_stock", DataRow.class);
        DataRow bsMoMtrllocRow = saveParams.getObject("bs_mo_mtrlloc", DataRow.class);
        // Starts as "y" only when the label's mtrl_code equals main_code; a non-empty
        // bs_mo_mtrlloc row replaces this with its own is_main.
        String isMain = BsUtils.convertBooleanToYN(drLpnRow.getString("mtrl_code").equals(drLpnRow.getString("main_code")));
        if (!bsMoMtrllocRow.isEmpty()) {
            isMain = bsMoMtrllocRow.getString("is_main");
        }

        // The order code from mo_code is stored as mn_code.
        DataRow insertMnLpnRow = DataRowImpl.create();
        insertMnLpnRow.setString("org_code", drLpnRow.getString("org_code"));
        // This is the bs_mn_lpn row's mn_code column.
        insertMnLpnRow.setString("mn_code", drLpnRow.getString("mo_code"));
        insertMnLpnRow.setString("mn_out_by", drLpnRow.getString("mn_out_by"));
        insertMnLpnRow.setDate("mn_out_date", drLpnRow.getDate("mn_out_date"));
        insertMnLpnRow.setString("main_code", drLpnRow.getString("main_code"));
        insertMnLpnRow.setString("is_main", isMain);
        insertMnLpnRow.setInt("mn_src_type", 2);
        insertMnLpnRow.setNumeric("lpn_init_qty", drLpnRow.getNumeric("lpn_qty"));
        // Identity and location come from the stored stock row. On the update path that is
        // ds_stock as it was before this call, not the values just written.
        insertMnLpnRow.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        insertMnLpnRow.setString("lpn", bsLpnStockRow.getString("lpn"));
        insertMnLpnRow.setString("out_store_code", bsLpnStockRow.getString("store_code"));
        insertMnLpnRow.setString("out_storeloc_code", bsLpnStockRow.getString("storeloc_code"));
        insertMnLpnRow.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        insertMnLpnRow.setString("lotno", bsLpnStockRow.getString("lotno"));
        insertMnLpnRow.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        // With an empty bs_mo_mtrlloc, all five location codes become "-", pos_type 0 and dosage
        // 0.
        insertMnLpnRow.setString("wp_code", DataRowUtils.getStringOrDef(bsMoMtrllocRow, "wp_code", "-"));
        insertMnLpnRow.setString("pl_code", DataRowUtils.getStringOrDef(bsMoMtrllocRow, "pl_code", "-"));
        insertMnLpnRow.setString("dev_code", DataRowUtils.getStringOrDef(bsMoMtrllocRow, "dev_code", "-"));
        insertMnLpnRow.setString("sub_code", DataRowUtils.getStringOrDef(bsMoMtrllocRow, "sub_code", "-"));
        insertMnLpnRow.setString("pos_code", DataRowUtils.getStringOrDef(bsMoMtrllocRow, "pos_code", "-"));
        insertMnLpnRow.setInt("pos_type", DataRowUtils.getIntOrDef(bsMoMtrllocRow, "pos_type", 0));
        insertMnLpnRow.setNumeric("dosage", DataRowUtils.getNumericOrDef(bsMoMtrllocRow, "dosage", BigDecimal.ZERO));
        insertMnLpnRow.setInt("mtrl_spcl", drMtrl.getInt("mtrl_spcl"));
        // The status values are fixed, so every direct record starts received by the current user
        // at server time and unbound.
        insertMnLpnRow.setInt("lpn_out_stat", 1);
        insertMnLpnRow.setInt("lpn_mp_stat", 3);
        insertMnLpnRow.setString("is_rcv", "y");
        insertMnLpnRow.setObject("rcv_by", requestHelper.getUser().getUserCode());
        insertMnLpnRow.setObject("rcv_date", masterDaoHelper.getServerDateTime());
        insertMnLpnRow.setString("is_wrqueue", "y");
        insertMnLpnRow.setInt("mn_out_way", 1);
        insertMnLpnRow.setString("is_out_qc", "n");
        insertMnLpnRow.setString("is_bind", "n");
        // Each call takes one new value from the "mn_inc" sequence.
        insertMnLpnRow.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
        masterDaoHelper.insertTable("bs_mn_lpn", insertMnLpnRow);
    }

    /**
     * 插入bs_lpn_stock
     *
     * @param saveParams
     * @return
     */
    private DataRow insertBsLpnStock(DataRow saveParams) {
        //1、获取参数
        DataRow drLpnRow = saveParams.getObject("dr_lpn", DataRow.class);
        //2、插入
        String lpnId = uuidHelper.next();
        // One uuid serves as lpn_id for the stock row and for the attribute, extension and log
        // rows written below.
        DataRow insertStockRow = DataRowImpl.create();
        insertStockRow.setString("lpn_id", lpnId);
        //固定项目
        BsUtils.copyNotBlankValue(drLpnRow, insertStockRow,
                "lpn", "org_code", "mtrl_code", "store_code", "po_code", "asn", "storeloc_code", "sup_code", "sup_mtrl_code",
                "lotno", "erp_lotno", "dc", "mf_date", "mf_code", "mf_mtrl_code", "exp_date",
                "ro_date", "cust_code", "lpn_qty", "cust_mtrl_code", "scfm_code", "review_times", "sku_code", "country_code",
                "ext_lpn", "remark");
        //lpn为空时
        if (drLpnRow.existsAndIsEmpty("lpn")) {
            // lpn_type is chosen in order: 0 when dr_lpn has an lpn key with an empty value; 2
            // when an exist_ds_reg key is present (its value isn't checked); 1 otherwise.
            insertStockRow.setInt("lpn_type", 0);
        } else if (drLpnRow.exists("exist_ds_reg")) {
            //已存在ds注册的lpn
            insertStockRow.setInt("lpn_type", 2);
            // Replaces any ext_lpn copied above with the label's own lpn.
            insertStockRow.setString("ext_lpn", drLpnRow.getString("lpn"));
        } else {
            insertStockRow.setInt("lpn_type", 1);
        }
        // Keeps the registered quantity even when lpn_qty is zeroed below. Example: lpn_qty 500
        // with aexec_bl "n" stores init_lqty 500 and lpn_qty 0.
        insertStockRow.setNumeric("init_lqty", drLpnRow.getNumeric("lpn_qty"));
        insertStockRow.setInt("loc_stat", 1);
        // Quality status defaults to 2 and fifo_date to server time when dr_lpn lacks them.
        insertStockRow.setInt("qlty_stat", DataRowUtils.getIntOrDef(drLpnRow, "qlty_stat", 2));
        insertStockRow.setString("is_useup", "n");
        insertStockRow.setDate("fifo_date", DataRowUtils.getDateOrDef(drLpnRow, "fifo_date", masterDaoHelper.getServerDateTime()));
        //aexec_bl为n时，数量置为0并标记为用完
        if ("n".equals(drLpnRow.getString("aexec_bl"))) {
            // For aexec_bl "n" the label is stored as used up: loc_stat 1 becomes 2, and sp_stat
            // is set only on this path.
            insertStockRow.setNumeric("lpn_qty", BigDecimal.ZERO);
            insertStockRow.setInt("loc_stat", 2);
            insertStockRow.setString("is_useup", "y");
            insertStockRow.setInt("sp_stat", 7);
        }
        masterDaoHelper.insertTable("bs_lpn_stock", insertStockRow);

        //插入rma_code
        DataRow insertStockAttrRow = DataRowImpl.create();
        // The attribute row stays empty when rma_code is blank; insertBsLog then leaves the
        // bs_lpn_attr section out.
        if (drLpnRow.existsAndNotEmpty("rma_code")) {
            insertStockAttrRow.setString("lpn_id", lpnId);
            insertStockAttrRow.setInt("lpnattr_type", 1);
            insertStockAttrRow.setString("lpnattr_value", drLpnRow.getString("rma_code"));
            masterDaoHelper.insertTable("bs_lpn_attr", insertStockAttrRow);
        }

        //插入自定参数
        DataRow insertStockMasRow = DataRowImpl.create();
        // The column list is read from the database on every call.
        Set<String> stockMasColumnCodeSet = this.getBsLpnStockMasColumnCode();
        //通配项目
        drLpnRow.keySet().forEach(columnCode -> {
            //仅插入表中包含的数据列，避免插入不存在的字段
            if (stockMasColumnCodeSet.contains(columnCode)) {
                // Copies matching keys even when their value is empty, unlike the update path,
                // which requires non-empty values.
                insertStockMasRow.setObject(columnCode, drLpnRow.getObject(columnCode));
            }
        });
        if (!insertStockMasRow.isEmpty()) {
            insertStockMasRow.setString("lpn_id", lpnId);
            masterDaoHelper.insertTable("bs_lpn_stock_mas", insertStockMasRow);
        }

        //插入包装关系
        if (drLpnRow.existsAndNotEmpty("ext_lpn")) {
            // The pack relation is keyed by org_code and dr_lpn's ext_lpn. For a label with
            // exist_ds_reg, lpn is added only when it differs from ext_lpn.
            DataRow updateParams = BsUtils.deepCopyColumnValueRow(drLpnRow, "org_code", "ext_lpn");
            String lpn = drLpnRow.getString("lpn");
            String extLpn = drLpnRow.getString("ext_lpn");
            //存在ds注册且lpn与ext_lpn不同时，带上lpn字段
            if (drLpnRow.exists("exist_ds_reg") && !StringUtils.equals(lpn, extLpn)) {
                updateParams.setString("lpn", lpn);
            }
            bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(updateParams);
        }

        // A new label has no prior quantity, so the log records 0 as the before value; insertBsLog
        // strips this key before the row is returned.
        insertStockRow.setNumeric("lpn_qty_bf", BigDecimal.ZERO);
        this.insertBsLog(insertStockRow, insertStockAttrRow, insertStockMasRow);
        return insertStockRow;
    }

    /**
     * 更新bs_lpn_stock
     *
     * @param saveParams
     * @return
     */
    private DataRow updateBsLpnStock(DataRow saveParams) {
        // Requires ds_stock to be the current stock row for the label; its lpn_id keys the
        // attribute and extension updates below.
        DataRow drLpnRow = saveParams.getObject("dr_lpn", DataRow.class);
        DataRow dsStockRow = saveParams.getObject("ds_stock", DataRow.class);
        DataRow updateStockRow = DataRowImpl.create();

        //1.1、设置旧的参数方便后续日志处理
        BsUtils.setOldColumnCodeAndValueFromRow(updateStockRow, dsStockRow, "org_code", "lpn_id", "sku_code", "lpn_qty", "is_useup", "loc_stat", "mtrl_code", "lpn", "sp_stat");

        //1.2、更新sku_code参数
        updateStockRow.setString("sku_code", drLpnRow.getString("sku_code"));
        // The registered quantity replaces the stock quantity; it is not added to it. Example:
        // stock 300, registered 120 gives lpn_qty 120 and lpn_qty_bf 300. For aexec_bl "n" both
        // are 0 and the label is marked used up.
        if ("n".equals(drLpnRow.getString("aexec_bl"))) {
            updateStockRow.setNumeric("lpn_qty", BigDecimal.ZERO);
            updateStockRow.setNumeric("lpn_qty_bf", BigDecimal.ZERO);
            updateStockRow.setString("is_useup", "y");
            updateStockRow.setInt("loc_stat", 2);
            updateStockRow.setInt("sp_stat", 7);
        } else {
            updateStockRow.setNumeric("lpn_qty", drLpnRow.getNumeric("lpn_qty"));
            updateStockRow.setNumeric("lpn_qty_bf",dsStockRow.getNumeric("lpn_qty"));
            updateStockRow.setString("is_useup", "n");
            updateStockRow.setInt("loc_stat", 1);
            updateStockRow.setInt("sp_stat", 0);
        }

        //1.3、更新库存
        masterDaoHelper.updateTable("bs_lpn_stock", updateStockRow);

        //2.1、标准项目
        DataRow checkParams = BsUtils.deepCopyColumnValueRow(dsStockRow, "lpn_id");
        // checkParams is keyed by lpn_id; the rma_code block adds lpnattr_type 1 to it before the
        // lookups.
        String lpnId = dsStockRow.getString("lpn_id");
        DataRow attrRow = DataRowImpl.create();
        if (drLpnRow.existsAndNotEmpty("rma_code")) {
            checkParams.setInt("lpnattr_type", 1);
            // Returns null when no row matches. An existing RMA value is updated through its old_
            // key columns; otherwise a new type-1 attribute is inserted.
            DataRow oldRmaRow = checkHelper.checkData("bs_lpn_attr", checkParams, 0L);
            attrRow.setString("lpnattr_value", drLpnRow.getString("rma_code"));
            if (oldRmaRow != null) {
                attrRow.setString("old_lpn_id", lpnId);
                attrRow.setInt("old_lpnattr_type", 1);
                attrRow.setString("old_lpnattr_value", oldRmaRow.getString("lpnattr_value"));
                masterDaoHelper.updateTable("bs_lpn_attr", attrRow);
            } else {
                attrRow.setInt("lpnattr_type", 1);
                attrRow.setString("lpn_id", lpnId);
                masterDaoHelper.insertTable("bs_lpn_attr", attrRow);
            }
        }

        //2.2 通配项目
        DataRow masRow = DataRowImpl.create();
        Set<String> stockMasColumnCodeSet = this.getBsLpnStockMasColumnCode();
        drLpnRow.keySet().forEach(columnCode -> {
            //仅插入表中包含的数据列，避免插入不存在的字段
            if (stockMasColumnCodeSet.contains(columnCode) && drLpnRow.existsAndNotEmpty(columnCode)) {
                masRow.setObject(columnCode, drLpnRow.getObject(columnCode));
            }
        });
        if (!masRow.isEmpty()) {
            // When an extension row exists, each changed column that the old row has gets an
            // old_-prefixed copy of its old value, and old_lpn_id names the row. Otherwise a new
            // row is inserted.
            DataRow oldMasRow = checkHelper.checkData("bs_lpn_stock_mas", checkParams, 0L);
            if (oldMasRow != null) {
                DataRow oldColumn = DataRowImpl.create();
                masRow.keySet().forEach(columnCode -> {
                    if (oldMasRow.exists(columnCode)) {
                        oldColumn.setString("old_" + columnCode, oldMasRow.getString(columnCode));
                    }
                });
                masRow.addAll(oldColumn);
                masRow.setString("old_lpn_id", lpnId);
                masterDaoHelper.updateTable("bs_lpn_stock_mas", masRow);
            } else {
                masRow.setString("lpn_id", lpnId);
                masterDaoHelper.insertTable("bs_lpn_stock_mas", masRow);
            }


        }

        // attrRow and masRow may be empty here; insertBsLog adds only the sections that have data.
        this.insertBsLog(updateStockRow, attrRow, masRow);
        // Returns the stock row as read before the update, so the issue step gets its lpn, lpn_id,
        // store and lot fields.
        return dsStockRow;
    }

    /**
     * 简单的同步标准MES站别的sn数据
     *
     * @param saveParams
     */
    private void insertDsSubSnTreeData(DataRow saveParams) {
        //1、获取参数
        DataTable dsSubSnTreeTable = saveParams.getObject("ds_sub_sn_tree", DataTable.class);
        // ds_sub_sn_tree must be present; an empty table writes no tree at all, not even the top
        // node.
        if (dsSubSnTreeTable.isNotEmpty()) {
            DataRow drLpnRow = saveParams.getObject("dr_lpn", DataRow.class);

            //非新增库存时，先删除之前的树结构
            if ("n".equals(drLpnRow.getString("add_stock"))) {
                // On the update path the label's old tree rows are deleted first, so a repeat
                // registration replaces the tree instead of duplicating it.
                String delSql = "delete from bs_sn_tree where lpn =:lpn \n";
                masterDaoHelper.update(delSql, drLpnRow);
            }

            //顶级节点
            List<DataRow> insertSnList = new ArrayList<>();
            // The top node is the label itself at level 0 with no parent. Example: top node code A
            // gives node_path ".A.", a child B gives ".A.B.", and a grandchild C gives ".A.B.C.".
            DataRow insertTopSnRow = BsUtils.deepCopyColumnValueRow(drLpnRow, "org_code", "lpn");
            String topSnTreeNode = this.getSnTreeNode(insertTopSnRow.getString("org_code"));
            insertTopSnRow.setString("sn_tree_node", topSnTreeNode);
            insertTopSnRow.setString("node_path", "." + topSnTreeNode + ".");
            insertTopSnRow.setNull("ext_lpn");
            insertTopSnRow.setInt("node_level", 0);
            insertTopSnRow.setString("mo_code", drLpnRow.getString("mo_code"));
            insertSnList.add(insertTopSnRow);
            this.getChildSnDataRow(insertTopSnRow, dsSubSnTreeTable, insertSnList);
            // All nodes are collected first and then inserted in one call.
            masterDaoHelper.insertTable("bs_sn_tree",insertSnList);
        }
    }

    private void insertBsLog(DataRow bsLpnStockRow, DataRow rmaRow, DataRow masRow) {
        // The log body takes org_code, lpn_id, lpn and mtrl_code, using the helper's fallback to
        // old_ values, plus the before and after quantities and the event code EVT_MES00046.
        BsLogDto bsLogDto = new BsLogDto();
        BsUtils.setColumnCodeAndValueFromRowOrOld(bsLogDto.getBody(), bsLpnStockRow, "org_code", "lpn_id", "lpn", "mtrl_code");
        bsLogDto.getBody().setObject("lpn_qty_bf", bsLpnStockRow.getNumeric("lpn_qty_bf"));
        bsLogDto.getBody().setNumeric("lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
        bsLogDto.getBody().setString("evt_code", "EVT_MES00046");
        // Removed before the stock section is copied, so the before-quantity appears only in the
        // body. Because the insert path returns this same row, its caller doesn't see the key
        // either.
        bsLpnStockRow.remove("lpn_qty_bf");
        bsLogDto.add("bs_lpn_stock").addAll(bsLpnStockRow);
        if (!rmaRow.isEmpty()) {
            bsLogDto.add("bs_lpn_attr").addAll(rmaRow);
        }
        if (!masRow.isEmpty()) {
            bsLogDto.add("bs_lpn_stock_mas").addAll(masRow);
        }
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 获取单据节点号
     *
     * @param orgCode
     * @return
     */
    private String getSnTreeNode(String orgCode) {
        // Every call generates a fresh code from rule BS_SN_TREE_NODE, so each tree node uses one
        // code.
        DataRow snTreeCodeParams = new DataRowImpl();
        snTreeCodeParams.setString("org_code", orgCode);
        snTreeCodeParams.setString("dn_rule_code", "BS_SN_TREE_NODE");
        return bsService.createCode(snTreeCodeParams);
    }

    /**
     * 递归获取该节点的所有子节点
     *
     * @param topSnRow           顶级树结构行
     * @param dsSubSnTreeTable   子树结构表格
     * @param insertSnBsTreeList 收集结果值
     */
    private void getChildSnDataRow(DataRow topSnRow, DataTable dsSubSnTreeTable, List<DataRow> insertSnBsTreeList) {
        // A child is any supplied row whose ext_lpn equals this node's lpn. The walk is
        // depth-first: each child's subtree is collected before its next sibling.
        String lpn = topSnRow.getString("lpn");
        Collection<DataRowImpl> subSnColl = dsSubSnTreeTable.subRows(row -> StringUtils.equals(row.getString("ext_lpn"), lpn));
        if (CollectionUtils.isNotEmpty(subSnColl)) {
            String orgCode = topSnRow.getString("org_code");
            // Children sit one level below their parent and copy its org_code and mo_code.
            int nodeLevel = topSnRow.getInt("node_level") + 1;
            String moCode = topSnRow.getString("mo_code");
            subSnColl.forEach(subSnRow -> {
                DataRowImpl insertRow = new DataRowImpl();
                String snTreeNode = this.getSnTreeNode(orgCode);
                // Extends the parent's dotted path with the new node code and a trailing dot.
                String nodePath = topSnRow.getString("node_path") + snTreeNode + ".";
                insertRow.setString("org_code", orgCode);
                insertRow.setString("lpn", subSnRow.getString("lpn"));
                insertRow.setString("ext_lpn", topSnRow.getString("lpn"));
                insertRow.setString("sn_tree_node", snTreeNode);
                insertRow.setString("node_path", nodePath);
                insertRow.setString("mo_code", moCode);
                insertRow.setInt("node_level", nodeLevel);
                insertSnBsTreeList.add(insertRow);
                this.getChildSnDataRow(insertRow, dsSubSnTreeTable, insertSnBsTreeList);
            });
        }
    }

    /**
     * 获取bs_lpn_stock_mas字段
     *
     * @return
     */
    private Set<String> getBsLpnStockMasColumnCode() {
        // The condition 1=2 returns no rows but still gives the table's column list.
        String sql = "select * from bs_lpn_stock_mas where 1=2";
        DataTable masTable = masterDaoHelper.select(sql);
        // Key and audit columns are dropped, so dr_lpn can never set lpn_id, global_id or the
        // created/updated fields on bs_lpn_stock_mas.
        Set<String> columnCodeSet = new HashSet<>(16);
        List<String> filterList = new ArrayList<>();
        filterList.add("global_id");
        filterList.add("lpn_id");
        filterList.add("created_date");
        filterList.add("created_by");
        filterList.add("updated_by");
        filterList.add("updated_date");
        masTable.getColumns().forEach(columnDto -> {
            String columnCode = columnDto.getName();
            if (!filterList.contains(columnCode)) {
                columnCodeSet.add(columnCode);
            }
        });
        return columnCodeSet;
    }
}
