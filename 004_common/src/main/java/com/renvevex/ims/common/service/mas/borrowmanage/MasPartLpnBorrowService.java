/*
 * Splits part of the quantity held by one LPN onto a second LPN and records the movement across
 * stock, manufacturing-order (MO), queue, transaction and log tables. Callers run checkBeforeSave
 * first, which checks the quantity and the new LPN. That step also writes "step" and "new_lpn"
 * back into the shared params row, and save relies on them. save then creates the new stock row
 * and lowers the source's remaining quantity. Where the source MO differs from the target MO, it
 * either hands the return and feed to the WMS services or writes the equivalent records itself.
 * Separate entry points read and store each user's split mode and label template, so the client
 * can choose how the new LPN is obtained and printed.
 */
package com.renvevex.ims.common.service.mas.borrowmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpSaveService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackLpnCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Besides the injected services, the class uses the checkHelper, messageHelper, masterDaoHelper,
 * requestHelper, uuidHelper and grantHelper members it inherits through BaseService; every table
 * write goes through masterDaoHelper.
 */
public class MasPartLpnBorrowService extends BaseService {
    @Autowired
    private BsOrgPrmService            bsOrgPrmService;
    @Autowired
    private BsIdQrcodeService          bsIdQrcodeService;
    @Autowired
    private BsLpnCommonService         bsLpnCommonService;
    @Autowired
    private BsService                  bsService;
    @Autowired
    private WmsMsdManageService        wmsMsdManageService;
    @Autowired
    private SmtInternalService         smtInternalService;
    @Autowired
    private WmsBackLpnCommonService       wmsBackLpnCommonService;
    @Autowired
    private MasMoMpSaveService         masMoMpSaveService;
    @Autowired
    private WmsBackCommonService          wmsBackCommonService;
    /**
     * Shared with the whole-LPN flow: supplies the source LPN check, the quantity check run for
     * every split, and the MO feed-status update made when WMS is disabled.
     */
    @Autowired
    private MasWholeLpnBorrowService   masWholeLpnBorrowService;
    /**
     * Used only to turn an lpn_use_type value into its display name for the error raised in
     * checkNewLpn.
     */
    @Autowired
    protected ColumnMapHelper          columnMapHelper;
    @Autowired
    private BsLpnStockService          bsLpnStockService;
    /**
     * Called only when the source LPN's MO differs from the target MO, to check the quantity for
     * complex (aggregated) material.
     */
    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;

    /**
     * Validates the quantity to split off the LPN row identified by mn_inc and decides the
     * client's next step. org_code, mo_code_t, qty and mn_inc must all be present. The quantity
     * must be positive, must fit the QTY column scale, and must stay strictly below the row's
     * remain_qty. The method ends by setting params "step" to "scan_sn" or "scan_new_lpn".
     */
    public void checkInputQty(DataRow params) {
        this.checkHelper.checkParams(params, new String[] { "org_code", "mo_code_t", "qty", "mn_inc" }, 5L);
        BigDecimal qty = params.getNumeric("qty");
        // scale() counts digits after the decimal point, including trailing zeros: 2.5 has scale 1
        // and 2.500 has scale 3. Input with more fractional digits than the QTY column's precision
        // is refused before any database lookup.
        if (qty.scale() > ColumnDescDef.QTY.getPrecision()) {
            throw new SystemException(this.messageHelper.getAsFormat("common.column.value.decimal.overflow",
                new Object[] { this.messageHelper.get("smt.msg.0288") + this.messageHelper.get("common.colon")
                    + NumberUtils.toStr(qty), ColumnDescDef.QTY.getPrecision() }));
        }
        String orgCode = params.getString("org_code");
        String moCodeT = params.getString("mo_code_t");
        long mnInc = params.getLong("mn_inc");
        DataRow queryP = DataRowImpl.create();
        queryP.setObject("mn_inc", mnInc);
        // The bs_mn_lpn row for this mn_inc supplies remain_qty for the upper bound and mn_code,
        // the MO the LPN currently sits under.
        DataRow lastBsMnLpnRow = this.checkHelper.checkData("bs_mn_lpn", queryP, 5L);
        queryP.clear();
        queryP.setObject("org_code", orgCode);
        queryP.setObject("mo_code", moCodeT);
        // The target MO row is needed only for its phase_code, which the complex-material check
        // below receives.
        DataRow bsMotRow = this.checkHelper.checkData("bs_mo", queryP, 5L);

        // 退料数量必须大于0
        BusinessAssertion.isFalse(NumberUtils.lessEqual(qty, BigDecimal.ZERO),
            this.messageHelper.getAsFormat("smt.msg.1337", new Object[] { qty }));

        // 退料数量不能大于等于剩余数量
        BigDecimal remainQty = lastBsMnLpnRow.getNumeric("remain_qty");
        String lpnMoCode = lastBsMnLpnRow.getString("mn_code");
        // greaterEqual makes the bound strict. With remain_qty 50, a qty of 50 is refused and 49
        // passes, so a split always leaves something on the source LPN.
        BusinessAssertion.isFalse(NumberUtils.greaterEqual(qty, remainQty),
            this.messageHelper.getAsFormat("smt.msg.0225", new Object[] { qty, remainQty }));

        // 如果与上一站mo不同的时候 聚料校验数量
        if (!StringUtils.equals(lpnMoCode, moCodeT)) {
            // 校验聚料退料数量
            DataRow invokeParams = DataRowImpl.create();
            invokeParams.setObject("org_code", orgCode);
            invokeParams.setObject("phase_code", bsMotRow.getObject("phase_code"));
            invokeParams.setObject("mo_code", moCodeT);
            invokeParams.setObject("lpn_id", lastBsMnLpnRow.getObject("lpn_id"));
            invokeParams.setObject("lpn", lastBsMnLpnRow.getObject("lpn"));
            invokeParams.setObject("mn_inc", mnInc);
            invokeParams.setObject("qty", qty);
            this.mesTranMtrlQdCommonService.tranMtrlQdCheckQty(invokeParams);

            // 校验wms退料数量
            DataRow p = DataRowImpl.create();
            p.setString("aorg_code", orgCode);
            p.setLong("amn_inc", mnInc);
            p.setNumeric("artn_qty", qty);
            // The WMS check takes its arguments under "a"-prefixed keys (aorg_code, amn_inc,
            // artn_qty), the same convention the other WMS calls in this class use.
            this.wmsBackCommonService.wmsCheckRtnQty(p);
        }
        // 动料校验数量
        this.masWholeLpnBorrowService.invokeMasCheckJLQty(params, qty);

        // 如果有sn tree 则需要先扫描SN
        String sql = "select 1 from bs_mn_sn_tree where mn_inc =:mn_inc";
        DataRow p = DataRowImpl.create();
        p.setLong("mn_inc", mnInc);
        // Any bs_mn_sn_tree row under this mn_inc means serial numbers hang under the LPN. The
        // client must then scan which of them move before it scans the new LPN, and
        // checkIsNotScanSn enforces that scan afterwards.
        boolean tmpTable = this.masterDaoHelper.hasData(sql, p);
        if (tmpTable) {
            params.setString("step", "scan_sn");
        } else {
            params.setString("step", "scan_new_lpn");
        }
    }

    /**
     * Enforces the "scan_sn" step set by checkInputQty. At least one row of lpn_whole_tree_table
     * must carry has_scan "y". A missing or empty table counts as nothing scanned and fails the
     * assertion. Any other step value skips the check.
     */
    public void checkIsNotScanSn(DataRow params) {
        if (params.existsAndNotEmpty("step") && "scan_sn".equals(params.getString("step"))) {
            List<DataRow> hasScanSnRowList = new ArrayList<>();
            if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
                DataTable lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);
                hasScanSnRowList = lpnWholeTreeTable.stream().filter(
                    x -> x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y"))
                    .collect(Collectors.toList());
            }
            boolean snListBool = hasScanSnRowList.size() > 0;
            BusinessAssertion.isTrue(snListBool, this.messageHelper.getAsFormat("smt.msg.0747", new Object[0]));
        }
    }

    /**
     * Resolves the scanned code into the new LPN and checks that it can receive material from the
     * source LPN. Single LPNs (lpn_type 1) must be unused, must match the source's registered
     * material and SKU when those are set, and must have no stock row yet. Other types are packs;
     * they must not have lpn_use_type 1 and must accept the material. A non-empty pack may only
     * hold items whose recent MO records all belong to the target MO.
     */
    public void checkNewLpn(DataRow params) {
        String orgCode = this.checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String lpn = this.checkHelper.checkParamsAndGetValue(params, "lpn", 3L, String.class);
        String moCodeT = this.checkHelper.checkParamsAndGetValue(params, "mo_code_t", 3L, String.class);
        String scanNewLpn = this.checkHelper.checkParamsAndGetValue(params, "scan_new_lpn", 3L, String.class);

        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", scanNewLpn);
        String newLpn = this.bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("new_lpn", newLpn);

        long checkType = 513L;

        DataRow newLpnRegRow = getBsLpnReg(orgCode, newLpn, checkType);
        // 校验当前lpn与需要退的lpn的物料/sku是否一致
        DataRow p1 = DataRowImpl.create();

        // For a pack LPN the lookup also carries the lpn_id from params, so the source row is
        // selected by id as well as by LPN code.
        boolean packLpn = this.bsLpnCommonService.isPackLpn(lpn);
        if (packLpn) {

            p1.setString("lpn_id", params.getString("lpn_id"));
        }
        p1.setString("lpn", lpn);
        p1.setObject("check_type", 5L);

        // This row comes from the source LPN's stock attributes, not from bs_lpn_reg. Its
        // mtrl_code and sku_code are what the new LPN's registration is compared against.
        DataRow lpnRegRow = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(p1);

        boolean lpnTypeBool = 1 == newLpnRegRow.getInt("lpn_type");
        if (lpnTypeBool) {

            // Lpn已被使用
            boolean lpnUsedBool = "y".equals(newLpnRegRow.getString("is_lpn_used"));
            BusinessAssertion.isFalse(lpnUsedBool,
                this.messageHelper.getAsFormat("smt.msg.0244", new Object[] { newLpn }));

            // 引用的物料与登记的物料不匹配
            boolean mtrlBool = newLpnRegRow.existsAndNotEmpty("mtrl_code")
                && !StringUtils.equals(newLpnRegRow.getString("mtrl_code"), lpnRegRow.getString("mtrl_code"));

            BusinessAssertion.isFalse(mtrlBool, this.messageHelper.getAsFormat("smt.msg.0242",
                new Object[] { newLpn, newLpnRegRow.getString("mtrl_code") }));
            // Lpn编号sku已有信息与输入的信息不匹配 -新Lpn对应sku有值，且与源Lpn不一致，则报错
            boolean skuBool = newLpnRegRow.existsAndNotEmpty("sku_code")
                && !StringUtils.equals(newLpnRegRow.getString("sku_code"), lpnRegRow.getString("sku_code"));

            BusinessAssertion.isFalse(skuBool,
                this.messageHelper.getAsFormat("smt.msg.0243", new Object[] { newLpn }));
            // lpn已经存在
            DataRow queryP = DataRowImpl.create();
            queryP.setString("org_code", orgCode);
            queryP.setString("lpn", newLpn);
            // Check type 0L lets checkData return null, as the assertion's null test shows. An
            // existing bs_lpn_stock row means the new single LPN already carries stock and cannot
            // take a split.
            DataRow newLpnBsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", queryP, 0L);
            BusinessAssertion.isFalse(null != newLpnBsLpnStockRow,
                this.messageHelper.getAsFormat("wms.msg.0180", new Object[] { newLpn }));

        } else {

            // lpn用户类型为1时报错
            boolean useTypeBool = 1 == newLpnRegRow.getInt("lpn_use_type");
            BusinessAssertion.isFalse(useTypeBool,
                this.messageHelper.getAsFormat("smt.msg.0240", new Object[] { newLpn,
                    this.columnMapHelper.getColumnValueName("lpn_use_type", newLpnRegRow.getInt("lpn_use_type")) }));

            // 校验包装与物料对应的关系
            DataRow p = DataRowImpl.create();
            p.setString("ext_lpn", newLpn);
            p.setString("mtrl_code", lpnRegRow.getString("mtrl_code"));
            this.bsLpnCommonService.checkPackAndMtrlRelation(p);

            // 包装箱不为空时，校验退料的单据号与当前包装箱来源的单据一致
            DataRow checkPackLpnIsEmptyResultRow = this.invokeCheckPackLpnIsEmpty(orgCode, newLpn);
            String isEmpty = checkPackLpnIsEmptyResultRow.getString("is_empty");
            if ("n".equals(isEmpty)) {
                // 包装箱中物品来源需与当前单据一致
                String sql = "select lpn_id,lpn,mn_code \n"
                    + " from bs_mn_lpn \n where org_code =:org_code and lpn =:lpn \n"
                    + " and lpn_mp_stat not in (3,5) " + " and mn_out_date between :date1 and :date2 \n";
                p.clear();
                p.setObject("org_code", orgCode);
                p.setObject("lpn", newLpn);
                p.setObject("date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
                p.setObject("date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
                DataTable tmpTable = this.masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    Optional<DataRowImpl> findFirstOptional = tmpTable.stream()
                        .filter(x -> !StringUtils.equals(x.getString("mn_code"), moCodeT)).findFirst();

                    if (findFirstOptional.isPresent()) {
                        DataRowImpl tmpRow = findFirstOptional.get();
                        String msg = this.messageHelper.getAsFormat("smt.msg.0241",
                            new Object[] { newLpn, tmpRow.getString("mn_code") });
                        throw new BusinessException(msg);
                    }
                }
            }
        }

    }

    /**
     * The checks run in a fixed order: the whole-LPN service's source check, then checkInputQty,
     * which sets "step", then checkNewLpn, which sets "new_lpn". Any failed assertion stops the
     * sequence before later checks run.
     */
    public void checkBeforeSave(DataRow params) {
        this.masWholeLpnBorrowService.checkLpn(params);
        checkInputQty(params);
        checkNewLpn(params);
    }

    /**
     * Performs the split. It creates the new stock row, attributes, split record, queue rows and
     * registration update. It then lowers the source's remaining quantity, creates the new LPN's
     * MO record, moves scanned serial-number nodes and writes logs. For a cross-MO split it also
     * performs the return and the feed to the target MO. The params row must already hold new_lpn
     * unless split_mode is 1 or 2. On return it carries new_lpn_id and old_bs_lpn_stock.
     */
    @MasterTransactional
    public void save(DataRow params) {
        // 1.检查参数
        this.checkHelper.checkParams(params,
            new String[] { "org_code", "mo_code_t", "wp_code_t", "lpn", "qty", "lpn_mtrl_code", "main_code" }, 5L);

        // 2.获取参数
        String orgCode = params.getString("org_code");
        String plCodeT = params.getString("pl_code_t");
        String moCodeT = params.getString("mo_code_t");
        @SuppressWarnings("unused")
        String wpCodeT = params.getString("wp_code_t");
        String mainCode = params.getString("main_code");
        BigDecimal qty = params.getNumeric("qty");

        String lpn = params.getString("lpn");

        // A missing split_mode becomes 3, which skips auto-generation below, so new_lpn must then
        // already be in params.
        if (params.notExistsOrIsEmpty("split_mode")) {
            params.setObject("split_mode", 3);
        }
        DataRow lpnBsLpnStockRow = this.getBsLpnStock(orgCode, lpn);
        // 如果需要自动生成，自动生成新的lpn
        if (1 == params.getInt("split_mode") || (2 == params.getInt("split_mode"))) {
            if (params.notExistsOrIsEmpty("new_lpn")) {
                String prmValue = this.bsOrgPrmService.getString(orgCode, "bsp013", true);
                // 3.获取LPN
                DataRow createParams = new DataRowImpl();
                createParams.addAll(lpnBsLpnStockRow);
                createParams.setString("label_rule_code", prmValue);
                createParams.setInt("count", 1);
                List<String> codes = bsService.createLabelCode(createParams);
                params.setString("new_lpn", codes.get(0));
                // 4.检查生成的新LPN
                this.bsLpnCommonService.checkAutoCreateLpn(params, params.getString("new_lpn"));
            }
        }

        String newLpn = params.getString("new_lpn");

        // 如果lpn含有整树，需要为扫描过的sn生成新的树
        DataTable hasScanSnTable = new DataTable();
        DataTable hasScanSnTreeTable = new DataTable();

        // 说明是条码动料
        if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
            DataTable lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);
            List<DataRow> lpnWholeTreeRowList = new ArrayList<>(lpnWholeTreeTable.getRows());
            List<DataRowImpl> hasScanRowList = lpnWholeTreeTable.stream().filter(
                x -> x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y"))
                .collect(Collectors.toList());

            // 这个记录的是扫描了，需要重新生成树的sn信息
            hasScanSnTable.addRows(hasScanRowList);

            List<DataRow> tmpSnTreeRowList = new ArrayList<>();
            hasScanSnTable.forEach(x -> {
                long tmpMnInc = x.getLong("mn_inc");
                String tmpLpn = x.getString("lpn");
                // Each scanned row goes into the list ahead of the rows the recursive call appends
                // for it, so a parent is listed before the rows gathered beneath it.
                tmpSnTreeRowList.add(x);
                smtInternalService.recursiveToGetSubTreeDown(tmpMnInc, tmpLpn, null, lpnWholeTreeRowList,
                    tmpSnTreeRowList);

            });
            hasScanSnTreeTable.addRows(new ArrayList<>(tmpSnTreeRowList));

        }

        String lpnId = lpnBsLpnStockRow.getString("lpn_id");
        // 6.获取lpn的最后MO记录
        DataRow lpnLastBsMnLpnRow = getLastBsMnLpn(orgCode, lpnId);
        // 7.获取目标MO
        DataRow moCodeTBsMoRow = this.getBsMo(orgCode, moCodeT);
        // getBsMoMtrlloc reads created_date from params to set the lower bound of its date window.
        // This assignment must therefore stay before that call.
        params.setObject("created_date", moCodeTBsMoRow.getDate("created_date"));
        // 8.获取站点物料信息
        DataRow lpnPosCodeTAndMtrlCodeBsMoMtrllocRow = this.getBsMoMtrlloc(params, mainCode);

        // 9.获取lpn的MO
        String lpnMoCode = lpnLastBsMnLpnRow.getString("mn_code");
        DataRow lpnBsMoRow = this.getBsMo(orgCode, lpnMoCode);
        // 10.获取物料信息
        DataRow lpnBsMtrlRow = this.getBsMtrl(orgCode, lpnBsLpnStockRow.getString("mtrl_code"));
        // 11.获取lpn登记数据
        DataRow newLpnBsLpnRegRow = getBsLpnReg(orgCode, newLpn, 0L);

        DataRow newLpnBsLpnStockRow = null;
        DataRow newLpnBsMnLpnRow = null;

        // 10.处理MSD,如果lpn是msd类型调用wms方法，处理msd，并重新获取lpn库存

        String lpnIsMsd = lpnBsMtrlRow.getString("is_msd");
        // For moisture-sensitive material the WMS disposal runs first, and the source stock row is
        // then read again. This way the new stock row below is copied from the row as it stands
        // after disposal.
        if (StringUtils.equals(lpnIsMsd, "y")) {

            this.invokeWmsToDealWithMsd(orgCode, lpnId);
            lpnBsLpnStockRow = this.getBsLpnStock(orgCode, lpn);
        }
        // 12.新生成的数据 1为单LPN 2为包装
        int newLpnType = null == newLpnBsLpnRegRow ? 1 : newLpnBsLpnRegRow.getInt("lpn_type");
        // 13.新增lpn库存记录
        newLpnBsLpnStockRow = this.addBsLpnStock(newLpn, newLpnType, lpnBsLpnStockRow);
        String newLpnId = newLpnBsLpnStockRow.getString("lpn_id");
        // 14.将lpn的bs_lpn_attr信息，复制进新lpn
        this.copyBsLpnAttr(lpnId, newLpnId);
        // 15.生成拆分记录
        this.addBsLpnStockSplit(lpnId, newLpnId);

        // 16.新增queue记录
        this.insertBsQueue(orgCode, newLpnBsLpnStockRow);

        // 17.lpn登记记录修改
        if (null != newLpnBsLpnRegRow) {
            // updateBsLpnReg marks the registration used. For a pack it may also create an empty
            // tree root through insertBsLpnTreeWhenLpnIsEmptyPack.
            this.updateBsLpnReg(newLpnBsLpnRegRow, newLpnBsLpnStockRow);
        }

        // 18.wms 是否启用
        boolean en = this.grantHelper.enableWms();

        // 19 复制MSD
        if (en && StringUtils.equals(lpnIsMsd, "y")) {
            this.invokeWmsCopMsdRecordForSplit(lpnId, newLpnId, newLpn);

        }

        // 20.修改原lpn的MO数量
        DataRow lpnBsMnLpnUpdateParams = this.updateBsMnlpnWithOldLpn(qty, lpnLastBsMnLpnRow);

        // The source's last MO record is read again after the update. The new LPN's record, the SN
        // deletion and the feed records are all built from this fresh row rather than the
        // pre-split one.
        lpnLastBsMnLpnRow = this.smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);

        // 21 删除原lpn的sn_tree 记录

        if (hasScanSnTable.isNotEmpty()) {

            List<String> snList = hasScanSnTable.stream().map(x -> x.getString("lpn")).collect(Collectors.toList());
            List<DataRowImpl> snTreeRowList = hasScanSnTreeTable.getRows();
            this.deleteOldLpnBsMnSnTree(lpnLastBsMnLpnRow, snList, new ArrayList<DataRow>(snTreeRowList));
        }

        // 22.新增新lpn的MO记录
        newLpnBsMnLpnRow = this.addBsMnLpnWithNewLpn(params, qty, lpnLastBsMnLpnRow,
            lpnPosCodeTAndMtrlCodeBsMoMtrllocRow, newLpnBsLpnStockRow);

        // 只有当启用wms或者mo相等的时候插入SN
        boolean needAddSnBool = (StringUtils.equals(moCodeT, lpnMoCode) || en) && hasScanSnTreeTable.isNotEmpty();
        if (needAddSnBool) {
            List<DataRowImpl> snTreeRowList = hasScanSnTreeTable.getRows();
            this.addBsMnSnTree(newLpnBsMnLpnRow, new ArrayList<DataRow>(snTreeRowList));
        }

        // 23.添加lpn日志
        this.addBsLogWithLpn(lpnBsLpnStockRow, lpnLastBsMnLpnRow, lpnBsMnLpnUpdateParams);
        // 24.添加new lpn日志
        this.addBsLogWithNewLpn(qty, moCodeT, newLpnBsLpnStockRow, newLpnBsMnLpnRow);

        // With WMS enabled, a cross-MO split is done in two steps: the new LPN's record is
        // returned from the source MO through WMS, then the new LPN is fed to the target MO. The
        // return runs first because it acts on the record created just above.
        if (!StringUtils.equals(lpnMoCode, moCodeT) && en) {
            // 25 调用wms退料方法

            List<String> snList = hasScanSnTable.stream().map(x -> x.getString("lpn")).collect(Collectors.toList());
            this.invokeWmsBackValidateAndSave(params, qty, newLpnBsMnLpnRow, snList);

            // 26 调用上料方法

            this.invokeWmsMpValidateAndSave(params, plCodeT, moCodeT, lpnLastBsMnLpnRow,
                lpnPosCodeTAndMtrlCodeBsMoMtrllocRow, newLpnBsLpnStockRow, lpnBsMtrlRow);
        }

        // Without WMS the same return and feed are written locally. First the new LPN's record is
        // closed as returned, with a BS0050 queue, transaction and log. Then a fresh record under
        // the target MO is added with WMS0003 counterparts.
        if (!StringUtils.equals(lpnMoCode, moCodeT) && !en) {
            // 新lpn在原MO下退回
            DataRow lpnUpdateBsMnLpnParam = this.updateBsMnLpnWithOldLpnBackWhenNoEqMoCodeTAndDisableWms(qty,
                newLpnBsLpnStockRow, newLpnBsMnLpnRow);

            // 退回的bs_queue记录
            List<DataRow> lpnBsQueueBackRowList = this.addBsQueueWithOldLpnBackWhenNoEqMoCodeTAndDisableWms(qty,
                lpnBsMoRow, newLpnBsLpnStockRow, newLpnBsMnLpnRow);
            // BS_MTRL_TRAN
            this.addBsMtrlTranWithOldLpnBackWhenNoEqMoCodeTandDisableWms(qty, lpnMoCode, newLpnBsLpnStockRow,
                lpnBsQueueBackRowList.get(0));

            // bs_log记录补回
            this.addBsLogWithOldLpnBackWhenNotEqMoCodeTAndDisableWms(qty, lpnMoCode, lpnBsLpnStockRow,
                lpnUpdateBsMnLpnParam);

            String aisRc = newLpnBsLpnStockRow.getString("is_rc");

            String arcCode = null;

            // The reel-component lookup runs only when the stock row's is_rc is "n". A code found
            // there flips aisRc to "y" for the new record and adds a bs_rc_lpn row once the
            // record's mn_inc exists.
            if (StringUtils.equals(aisRc, "n")) {

                arcCode = this.invokeBsGetLpnPartRcCode(orgCode, moCodeTBsMoRow, newLpnBsLpnStockRow);

            }
            if (StringUtils.isNotEmpty(arcCode)) {
                aisRc = "y";
            }

            // 新lpn上料到目标MO
            DataRow addBsMnLpnParam = this.addBsMnLpnWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(params, qty, moCodeT,
                aisRc, lpnLastBsMnLpnRow, newLpnBsLpnStockRow, lpnPosCodeTAndMtrlCodeBsMoMtrllocRow);
            if (hasScanSnTable.isNotEmpty()) {
                List snTreeRowList = hasScanSnTreeTable.getRows();
                this.addBsMnSnTree(addBsMnLpnParam, snTreeRowList);
            }
            if (StringUtils.isNotEmpty(arcCode)) {

                this.addBsRcLpn(orgCode, arcCode, addBsMnLpnParam.getLong("mn_inc"), newLpnBsLpnStockRow);

            }

            // 上料的bs_queue记录
            List<DataRow> lpnBsQueueMpRowList = this.addBsQueueWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(qty,
                moCodeTBsMoRow, newLpnBsLpnStockRow, lpnPosCodeTAndMtrlCodeBsMoMtrllocRow);
            // BS_MTRL_TRAN
            this.addBsMtrlTranWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(qty, moCodeT, newLpnBsLpnStockRow,
                lpnBsQueueMpRowList.get(0));
            // bs_log记录
            this.addBsLogWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(qty, moCodeT, newLpnBsLpnStockRow, addBsMnLpnParam);

        }
        // Without WMS the target MO's feed status is updated here under event EVT_MES00016. With
        // WMS, the feed service called above handles the MO, since is_update_mo is "y" there.
        if (!en) {
            DataRow p = DataRowImpl.create();
            p.setString("aorg_code", orgCode);
            p.setString("amo_code", moCodeT);
            p.setString("aevt_code", "EVT_MES00016");
            this.masWholeLpnBorrowService.mesUpdateMoMpStatForBl(p);
        }
        // Hands back the new stock id and the source stock row, the latter re-read when MSD
        // disposal ran, so callers such as label printing can use them.
        params.setObject("new_lpn_id", newLpnId);
        params.setObject("old_bs_lpn_stock", lpnBsLpnStockRow);

    }

    /**
     * Links the reel-component code to the new LPN and the MO record identified by mnInc, under a
     * fresh uuid key.
     */
    private void addBsRcLpn(String orgCode, String arcCode, long mnInc, DataRow newLpnBsStockRow) {
        DataRow insertP = DataRowImpl.create();
        insertP.setObject("rc_lpn_id", this.uuidHelper.next());
        insertP.setObject("org_code", orgCode);
        insertP.setObject("rc_code", arcCode);
        insertP.setObject("lpn_id", newLpnBsStockRow.getObject("lpn_id"));
        insertP.setObject("lpn", newLpnBsStockRow.getObject("lpn"));
        insertP.setObject("mn_inc", mnInc);
        this.masterDaoHelper.insertTable("bs_rc_lpn", insertP);
    }

    /**
     * Asks the base service for a reel-component code using the target MO's customer and product
     * plus the new LPN's material. amn_code is sent as null. The method returns null when the
     * result has no rc_code.
     */
    private String invokeBsGetLpnPartRcCode(String orgCode, DataRow moCodeTargetBsMoRow, DataRow newLpnBsLpnStockRow) {
        String rcCode = null;
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", orgCode);
        p.setObject("amo_code", moCodeTargetBsMoRow.getObject("mo_code"));
        p.setObject("acust_code", moCodeTargetBsMoRow.getObject("cust_code"));
        p.setObject("aprod_code", moCodeTargetBsMoRow.getObject("prod_code"));
        p.setObject("alpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("amtrl_code", newLpnBsLpnStockRow.getObject("mtrl_code"));
        p.setNull("amn_code");

        DataRow r = this.bsService.bsGetLpnPartRcCode(p);

        if (r.existsAndNotEmpty("rc_code")) {
            rcCode = r.getString("rc_code");
        }
        return rcCode;
    }

    /**
     * Copies the target MO's scheduled pl_code into params "pl_code_t". When no schedule row
     * exists, or its pl_code is empty, params is left unchanged.
     */
    public void getBsMoSched(DataRow params) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mo_code", params.getString("mo_code_t"));

        DataRow dsMoSched = this.checkHelper.checkData("bs_mo_sched", dataRow, 0L);
        if (dsMoSched != null && dsMoSched.existsAndNotEmpty("pl_code")) {
            params.setString("pl_code_t", dsMoSched.getString("pl_code"));
        }
    }

    /**
     * Reads the current user's split mode for the org. The setting sits under the key
     * local_prm_code plus "-lpn_split", with a JSON object mapping org codes to modes. For
     * example, {"ORG1":2} gives mode 2 for ORG1 and the default 1 for any other org. A stored 0
     * also falls back to 1.
     */
    public DataRow getBsLocalPrm(DataRow params) {
        DataRow result = DataRowImpl.create();
        int splitMode = 0;
        String orgCode = params.getString("org_code");
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("user_code", requestHelper.getUser().getUserCode());
        dataRow.setString("local_prm_code", params.getString("local_prm_code") + "-lpn_split");

        DataRow localPrm = this.checkHelper.checkData("bs_local_prm", dataRow, 0L);
        if (localPrm != null) {
            String prmValue = localPrm.getString("local_prm_value");
            // The case-sensitive row keeps org codes exactly as written, so lookups by orgCode
            // match the stored keys character for character.
            DataRowImpl prmRow = (DataRowImpl) CoreUtils.jsonToObject(prmValue, CaseSensitiveDataRowImpl.class);
            if (prmRow.existsAndNotEmpty(orgCode)) {
                splitMode = prmRow.getInt(orgCode);
            }
        }
        if (splitMode == 0) {
            result.setObject("split_mode", 1);
        } else {
            result.setObject("split_mode", splitMode);
        }
        return result;
    }

    /**
     * Stores the user's split mode for the org in the same JSON setting that getBsLocalPrm reads.
     * The method returns without change when params matches no ims_org row. An existing setting
     * keeps its other org entries and has only this org's entry replaced; a missing setting is
     * created with just this org.
     */
    public void updateBsLocalPrm(DataRow params) {
        // 检测是否存在组织
        DataRow imsOrg = this.checkHelper.checkData("ims_org", params, 0L);
        if (imsOrg == null) {
            return;
        }
        String orgCode = params.getString("org_code");
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("user_code", requestHelper.getUser().getUserCode());
        dataRow.setString("local_prm_code", params.getString("local_prm_code") + "-lpn_split");
        DataRow localPrm = this.checkHelper.checkData("bs_local_prm", dataRow, 0L);

        // 有则修改值
        if (localPrm != null) {
            String prmValue = localPrm.getString("local_prm_value");
            DataRowImpl prmRow = (DataRowImpl) CoreUtils.jsonToObject(prmValue, CaseSensitiveDataRowImpl.class);
            prmRow.setObject(orgCode, params.getInt("split_mode"));

            DataRow updateLocalPrm = DataRowImpl.create();
            updateLocalPrm.setObject("local_prm_value", CoreUtils.objectToJson(prmRow));
            // As with the other updateTable calls in this class, the old_ prefixed keys carry the
            // row's current key values next to the new local_prm_value.
            updateLocalPrm.setObject("old_user_code", localPrm.getObject("user_code"));
            updateLocalPrm.setObject("old_local_prm_code", localPrm.getObject("local_prm_code"));
            this.masterDaoHelper.updateTable("bs_local_prm", updateLocalPrm);
        }

        // 无则添加组织
        else {
            DataRow updateLocalPrm = DataRowImpl.create();
            updateLocalPrm.setObject("user_code", requestHelper.getUser().getUserCode());
            updateLocalPrm.setObject("local_prm_code", params.getString("local_prm_code") + "-lpn_split");
            updateLocalPrm.setObject("local_prm_name", this.messageHelper.get("mes.msg.1884"));
            updateLocalPrm.setObject("is_valid", "y");
            DataRow prmRow = CaseSensitiveDataRowImpl.create();
            prmRow.setObject(orgCode, params.getInt("split_mode"));
            updateLocalPrm.setObject("local_prm_value", CoreUtils.objectToJson(prmRow));
            this.masterDaoHelper.insertTable("bs_local_prm", updateLocalPrm);
        }

    }

    /**
     * Only split modes 1, 2 and 4 produce a print_temp_code. The user's setting under
     * menuCode-orgCode is tried first: a JSON object whose label_temp_code wins. An empty result
     * falls back to org parameter bsp014, and the value found, possibly empty, is written to
     * params.
     */
    public void getPrintTemp(DataRow params) {
        if (params.existsAndNotEmpty("split_mode")) {
            int splitMode = params.getInt("split_mode");
            // 拆分模式为1、2、4时需要获取打印模板
            boolean needValidatePrintTemp = splitMode == 1 || splitMode == 2 || splitMode == 4;
            if (needValidatePrintTemp) {
                String orgCode = params.getString("org_code");
                String menuCode = this.requestHelper.getMenuCode();
                String alabelTempCode = null;

                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("user_code", requestHelper.getUser().getUserCode());
                dataRow.setString("local_prm_code", menuCode + "-" + orgCode);
                DataRow printBsLocalPrmRow = this.checkHelper.checkData("bs_local_prm", dataRow, 0L);
                if (null != printBsLocalPrmRow && printBsLocalPrmRow.existsAndNotEmpty("local_prm_value")) {
                    String localPrmValue = printBsLocalPrmRow.getString("local_prm_value");
                    HashMap<String, String> map = (HashMap<String, String>) CoreUtils.jsonToObject(localPrmValue,
                        HashMap.class);
                    if (map.containsKey("label_temp_code")) {
                        alabelTempCode = map.get("label_temp_code");
                    }
                }
                if (StringUtils.isEmpty(alabelTempCode)) {
                    alabelTempCode = this.bsOrgPrmService.getString(orgCode, "bsp014", false);
                }
                params.setString("print_temp_code", alabelTempCode);

            }
        }
    }

    /**
     * Clones every column of the source stock row, then replaces lpn_id with a new uuid and lpn
     * with the new code. A pack (type 2) points ext_lpn at its own code; a single LPN gets ext_lpn
     * null and type 1.
     */
    private DataRow addBsLpnStock(String lpn, int lpnType, DataRow lpnBsLpnStockRow) {
        DataRow insertP = DataRowImpl.create();
        insertP.addAll(lpnBsLpnStockRow);
        insertP.setObject("lpn_id", this.uuidHelper.next());
        insertP.setObject("lpn", lpn);
        if (lpnType == 2) {
            insertP.setObject("lpn_type", 2);
            insertP.setObject("ext_lpn", lpn);
        } else {
            insertP.setNull("ext_lpn");
            insertP.setObject("lpn_type", 1);
        }
        this.masterDaoHelper.insertTable("bs_lpn_stock", insertP);
        return insertP;
    }

    /**
     * Returns the LPN's latest MO record as supplied by bsService.bsGetLpnLastMnInfo; save reads
     * its mn_code, mn_inc and quantities.
     */
    private DataRow getLastBsMnLpn(String orgCode, String lpnId) {
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("alpn_id", lpnId);
        return this.bsService.bsGetLpnLastMnInfo(p);
    }

    /**
     * Each attribute row of the source LPN is re-inserted with lpn_id switched to the new LPN. A
     * source with no attributes inserts nothing.
     */
    private void copyBsLpnAttr(String lpnId, String newLpnId) {
        // 查询原lpn属性表，复制进新lpn属性表
        String sql = "select lpn_id,lpnattr_type,lpnattr_value from bs_lpn_attr \n" + " where lpn_id=:lpn_id";
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        DataTable tmpTable = this.masterDaoHelper.select(sql, p);
        tmpTable.forEach(x -> {
            x.setString("lpn_id", newLpnId);
            this.masterDaoHelper.insertTable("bs_lpn_attr", x);
        });

    }

    /**
     * The WMS check runs before the copy, so a refused check throws before any MSD record is
     * copied to the new LPN.
     */
    private void invokeWmsCopMsdRecordForSplit(String oldLpnId, String newLpnId, String newLpn) {
        DataRow p = DataRowImpl.create();
        p.setString("asrc_lpn_id", oldLpnId);
        p.setString("adest_lpn_id", newLpnId);
        p.setString("adest_lpn", newLpn);

        this.wmsMsdManageService.checkWmsCopMsdRecordForSplit(p);

        this.wmsMsdManageService.wmsCopMsdRecordForSplit(p);
    }

    /**
     * Builds the new LPN's MO record under the target MO for a cross-MO split without WMS. Every
     * column of the source's last record is copied first, then overridden. The station fields come
     * from the target station row, and both quantities equal qty. The return, binding and load
     * counters are reset to zero, and the target-side and return columns are cleared. The source
     * record's QC row is copied to the new mn_inc.
     */
    private DataRow addBsMnLpnWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(DataRow params, BigDecimal qty, String moCodeT,
        String aisRc, DataRow lpnLastBsMnLpnRow, DataRow newLpnBsLpnStockRow,
        DataRow lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow) {
        DataRow p = DataRowImpl.create();
        p.addAll(lpnLastBsMnLpnRow);
        p.setObject("mn_inc", this.masterDaoHelper.getSequenceValue("mn_inc"));
        p.setObject("org_code", newLpnBsLpnStockRow.getObject("org_code"));
        p.setObject("mn_code", moCodeT);
        p.setObject("mn_src_type", 2);
        p.setObject("mn_out_by", this.requestHelper.getUser().getUserCode());
        p.setObject("mn_out_date", this.masterDaoHelper.getServerDateTime());
        p.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
        p.setObject("out_store_code", newLpnBsLpnStockRow.getObject("store_code"));
        p.setObject("mtrl_code", newLpnBsLpnStockRow.getObject("mtrl_code"));
        p.setObject("main_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("main_code"));
        p.setObject("is_main", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("is_main"));
        p.setObject("mtrl_spcl", lpnLastBsMnLpnRow.getObject("mtrl_spcl"));
        p.setObject("lotno", lpnLastBsMnLpnRow.getObject("lotno"));

        String mtrllocSkuCode = lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getString("sku_code");
        String newLpnStockSkuCode = newLpnBsLpnStockRow.getString("sku_code");
        p.setObject("sku_code", mtrllocSkuCode);

        // is_cmp_sku is "y" only when the station names a SKU and the new stock's SKU equals it.
        // With station SKU "S1" and stock SKU "S1" it is "y"; with an empty station SKU it is "n".
        if (StringUtils.isNotEmpty(mtrllocSkuCode) && StringUtils.equals(mtrllocSkuCode, newLpnStockSkuCode)) {
            p.setObject("is_cmp_sku", "y");
        } else {
            p.setObject("is_cmp_sku", "n");
        }

        p.setObject("lpn_init_qty", qty);
        p.setObject("lpn_out_stat", 1);
        p.setObject("lpn_mp_stat", 1);
        p.setObject("is_rcv", lpnLastBsMnLpnRow.getObject("is_rcv"));
        p.setObject("rcv_by", lpnLastBsMnLpnRow.getObject("rcv_by"));
        p.setObject("rcv_date", lpnLastBsMnLpnRow.getObject("rcv_date"));
        p.setObject("is_wrqueue", "y");
        p.setObject("remain_qty", qty);
        p.setObject("mn_out_way", 3);
        p.setObject("is_out_qc", lpnLastBsMnLpnRow.getObject("is_out_qc"));

        p.setObject("wp_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("wp_code"));
        p.setObject("pl_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("pl_code"));
        p.setObject("dev_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("dev_code"));
        p.setObject("sub_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("sub_code"));
        p.setObject("pos_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("pos_code"));
        p.setObject("pos_type", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("pos_type"));
        p.setObject("dosage", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("dosage"));

        p.setObject("is_rc", aisRc);

        // A missing wu_code_t is stored as "-" rather than null. addBsMnLpnWithNewLpn and the WMS
        // feed call use the same default.
        p.setObject("wu_code", params.existsAndNotEmpty("wu_code_t") ? params.getObject("wu_code_t") : "-");

        p.setObject("bk_qty", BigDecimal.ZERO);
        p.setObject("lbk_qty", BigDecimal.ZERO);

        p.setObject("bk_type", 0);
        p.setObject("userrt_initqty", BigDecimal.ZERO);
        p.setObject("overbk_qty", BigDecimal.ZERO);
        p.setObject("is_bind", "n");
        p.setObject("lld_qty", BigDecimal.ZERO);
        p.setObject("lud_qty", BigDecimal.ZERO);
        p.setObject("mp_stat_t", 0);
        p.setObject("is_auto_bind", "n");
        p.setObject("is_check_qty", "n");
        p.setObject("is_online_check", "n");
        p.setObject("tf_m_stat", 0);

        // These columns came over from the copied source record and would otherwise describe the
        // source's return and binding history on the new record.
        p.setNull(new String[] { "bk_by", "bk_date", "bind_by", "bind_date", "feeder_code", "unbind_by", "unbind_date",
            "ld_by", "ld_date", "ud_by", "ud_date", "mn_code_t", "wp_code_t", "pl_code_t", "dev_code_t", "wu_code_t",
            "sub_code_t", "pos_code_t", "check_cause", "online_check_by", "online_check_date", "tf_code", "remark" });
        this.masterDaoHelper.insertTable("bs_mn_lpn", p);

        // BS_MN_LPN_QC.MN_INC
        this.copyBsMnLpnQcFromLpnToNewLpn(lpnLastBsMnLpnRow, p);

        return p;

    }

    /**
     * Reduces the source record's remaining quantity and adds the split to its returned quantity,
     * with bk_type 5. For example, with remain_qty 100, bk_qty 10 and qty 30 the row becomes
     * remain 70 and bk 40. The old_ values record the pre-update state, which addBsLogWithLpn
     * later logs as before and after.
     */
    private DataRow updateBsMnlpnWithOldLpn(BigDecimal qty, DataRow lpnLastBsMnLpnRow) {
        DataRow p = DataRowImpl.create();

        BigDecimal bkQty = lpnLastBsMnLpnRow.getNumeric("bk_qty");
        BigDecimal remainQty = lpnLastBsMnLpnRow.getNumeric("remain_qty");

        p.setObject("bk_qty", NumberUtils.add(bkQty, qty));
        p.setObject("bk_by", this.requestHelper.getUser().getUserCode());
        p.setObject("bk_date", this.masterDaoHelper.getServerDateTime());
        p.setObject("bk_type", 5);
        p.setObject("remain_qty", NumberUtils.subtract(remainQty, qty));

        p.setObject("old_bk_qty", lpnLastBsMnLpnRow.getObject("bk_qty"));
        p.setObject("old_bk_by", lpnLastBsMnLpnRow.getObject("bk_by"));
        p.setObject("old_bk_date", lpnLastBsMnLpnRow.getObject("bk_date"));
        p.setObject("old_bk_type", lpnLastBsMnLpnRow.getObject("bk_type"));
        p.setObject("old_remain_qty", lpnLastBsMnLpnRow.getObject("remain_qty"));
        p.setObject("old_mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));

        this.masterDaoHelper.updateTable("bs_mn_lpn", p);
        return p;

    }

    /**
     * Creates the new LPN's MO record by copying only the listed columns from the source's latest
     * record. It then gives the record a fresh mn_inc and sets both quantities to qty, with
     * mn_src_type 2 and mn_out_way 3. Station fields are taken from the target station only when
     * the target MO equals the source MO; otherwise the copied source values stay.
     */
    private DataRow addBsMnLpnWithNewLpn(DataRow params, BigDecimal qty, DataRow lpnLastBsMnLpnRow,
        DataRow lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow, DataRow newLpnBsLpnStockRow) {
        String orgCode = lpnLastBsMnLpnRow.getString("org_code");
        DataRow p = DataRowImpl.create();
        p.addAll(lpnLastBsMnLpnRow,
            new String[] { "org_code", "mn_code", "out_store_code", "out_storeloc_code", "mtrl_code", "main_code",
                "is_main", "mtrl_spcl", "lotno", "sku_code", "is_cmp_sku", "lpn_out_stat", "lpn_mp_stat", "is_rcv",
                "rcv_by", "rcv_date", "is_wrqueue", "is_rc", "is_out_qc", "wp_code", "pl_code", "dev_code", "sub_code",
                "pos_code", "pos_type", "dosage", "wu_code", "mn_code_t", "wp_code_t", "pl_code_t", "dev_code_t",
                "sub_code_t", "pos_code_t", "wu_code_t" });

        p.setObject("is_bind", "n");
        p.setObject("is_auto_bind", "n");
        p.setObject("is_check_qty", "n");
        p.setObject("is_online_check", "n");
        p.setObject("tf_m_stat", 0);

        p.setObject("mn_inc", this.masterDaoHelper.getSequenceValue("mn_inc"));
        p.setObject("org_code", orgCode);

        p.setObject("mn_src_type", 2);
        p.setObject("mn_out_by", this.requestHelper.getUser().getUserCode());
        p.setObject("mn_out_date", this.masterDaoHelper.getServerDateTime());

        p.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));

        p.setObject("lpn_init_qty", qty);
        p.setObject("remain_qty", qty);

        p.setObject("mn_out_way", 3);

        // 只有当目标mo等于当前mo的时候才使用目标站点的信息
        if (StringUtils.equals(params.getString("mo_code_t"), lpnLastBsMnLpnRow.getString("mn_code"))) {
            p.setObject("main_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("main_code"));
            p.setObject("is_main", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("is_main"));

            p.setObject("sku_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("sku_code"));

            String mtrllocSkuCode = lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getString("sku_code");

            // With an empty station SKU, is_cmp_sku is left as copied from the source record
            // instead of being recalculated.
            if (StringUtils.isNotEmpty(mtrllocSkuCode)) {
                String lpnSkuCode = lpnLastBsMnLpnRow.getString("sku_code");
                if (StringUtils.equals(mtrllocSkuCode, lpnSkuCode)) {
                    p.setObject("is_cmp_sku", "y");
                } else {
                    p.setObject("is_cmp_sku", "n");
                }
            }

            p.setObject("wu_code", params.existsAndNotEmpty("wu_code_t") ? params.getObject("wu_code_t") : "-");

            p.setObject("wp_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("wp_code"));
            p.setObject("pl_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("pl_code"));
            p.setObject("dev_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("dev_code"));
            p.setObject("sub_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("sub_code"));
            p.setObject("pos_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("pos_code"));
            p.setObject("pos_type", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("pos_type"));
            p.setObject("dosage", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("dosage"));
        }

        this.masterDaoHelper.insertTable("bs_mn_lpn", p);

        // BS_MN_LPN_QC.MN_INC
        this.copyBsMnLpnQcFromLpnToNewLpn(lpnLastBsMnLpnRow, p);

        return p;

    }

    /**
     * Carries the QC record keyed by the source mn_inc over to the new record's mn_inc. Nothing is
     * inserted when the source has no QC row.
     */
    private void copyBsMnLpnQcFromLpnToNewLpn(DataRow lpnLastBsMnLpnRow, DataRow newLpnBsMnLpnRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        DataRow tmpRow = this.checkHelper.checkData("bs_mn_lpn_qc", p, 0L);
        if (null != tmpRow) {
            tmpRow.setObject("mn_inc", newLpnBsMnLpnRow.getObject("mn_inc"));
            this.masterDaoHelper.insertTable("bs_mn_lpn_qc", tmpRow);
        }

    }

    /**
     * Draws a new transaction code from the BS_TRX_CODE numbering rule. Every queue batch in this
     * class takes one code, shared by all of its trx_seq rows.
     */
    private String createTrxCode(String orgCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("dn_rule_code", "BS_TRX_CODE");
        String code = bsService.createCode(p);
        return code;

    }

    private DataRow getBsMtrl(String orgCode, String mtrlCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        return this.checkHelper.checkData("bs_mtrl", p, 9L);

    }

    /**
     * Logs the feed of the new LPN to the target MO (EVT_WMS00030). The stock moves from qty to
     * zero and from loc_stat 1 to 2, and the full new MO record is attached.
     */
    private void addBsLogWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(BigDecimal qty, String moCodeT,
        DataRow newLpnBsLpnStockRow, DataRow addBsMnLpnParam) {
        BsLogDto bsLogDto = new BsLogDto();
        DataRow body = bsLogDto.getBody();
        body.setObject("org_code", newLpnBsLpnStockRow.getObject("org_code"));
        body.setObject("evt_code", "EVT_WMS00030");
        body.setObject("evt_date", this.masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", this.requestHelper.getUser().getUserCode());
        body.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        body.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
        body.setObject("mtrl_code", newLpnBsLpnStockRow.getObject("mtrl_code"));
        body.setObject("lpn_qty", BigDecimal.ZERO);
        body.setObject("lpn_qty_bf", qty);
        body.setObject("mo_code", moCodeT);

        DataRow bsLpnStockRow = bsLogDto.add("bs_lpn_stock");
        bsLpnStockRow.setObject("old_loc_stat", 1);
        bsLpnStockRow.setObject("loc_stat", 2);
        bsLpnStockRow.setObject("old_lpn_qty", qty);
        bsLpnStockRow.setObject("lpn_qty", BigDecimal.ZERO);

        DataRow bsMnLpnRow = bsLogDto.add("bs_mn_lpn");
        bsMnLpnRow.addAll(addBsMnLpnParam);

        this.bsService.insertBsLog(bsLogDto);

    }

    /**
     * Writes the feed transaction (WMS0003, io_type 2), taking trx_code, trx_seq and opt_src_type
     * from the given queue row so the two entries correspond.
     */
    private void addBsMtrlTranWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(BigDecimal qty, String moCodeT,
        DataRow newLpnBsLpnStockRow, DataRow bsQueueRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("tran_inc", this.masterDaoHelper.getSequenceValue("tran_inc"));
        p.setObject("org_code", newLpnBsLpnStockRow.getObject("org_code"));
        p.setObject("trx_code", bsQueueRow.getObject("trx_code"));
        p.setObject("trx_seq", bsQueueRow.getObject("trx_seq"));
        p.setObject("trx_type", "WMS0003");
        p.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
        p.setObject("trx_by", this.requestHelper.getUser().getUserCode());
        p.setObject("is_vmtran", "n");
        p.setObject("opt_src_type", bsQueueRow.getObject("opt_src_type"));

        p.setObject("trx_qty", qty);
        p.setObject("io_type", 2);

        p.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
        p.setObject("mtrl_code", newLpnBsLpnStockRow.getObject("mtrl_code"));
        p.setObject("erp_lotno", newLpnBsLpnStockRow.getObject("erp_lotno"));
        p.setObject("sku_code", newLpnBsLpnStockRow.getObject("sku_code"));

        p.setObject("mo_code", moCodeT);
        p.setObject("ref_trx_code", bsQueueRow.getObject("ref_trx_code"));
        p.setObject("store_code", newLpnBsLpnStockRow.getObject("store_code"));
        p.setObject("ref_trx_seq", 0);
        this.masterDaoHelper.insertTable("bs_mtrl_tran", p);

    }

    /**
     * Queues the feed of the new LPN to the target MO as WMS0003 under one trx_code. For complex
     * material it writes one row per component, with quantity board_qty × qty and trx_seq counting
     * from 1. For example, components A with board_qty 2 and B with 3 at qty 10 give A 20 at seq 1
     * and B 30 at seq 2. Plain material gives a single row of qty at seq 1.
     */
    private List<DataRow> addBsQueueWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(BigDecimal qty, DataRow moCodeTBsMoRow,
        DataRow newLpnBsLpnStockRow, DataRow lpnPosCodeTAndMtrlCodeBsMoMtrllocRow) {
        String orgCode = newLpnBsLpnStockRow.getString("org_code");
        String lpnMtrlCode = newLpnBsLpnStockRow.getString("mtrl_code");

        List<DataRow> queueRowList = new ArrayList<>();

        DataRow queueRow = DataRowImpl.create();
        queueRow.setObject("org_code", orgCode);
        queueRow.setObject("trx_code", this.createTrxCode(orgCode));
        queueRow.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
        queueRow.setObject("trx_by", this.requestHelper.getUser().getUserCode());
        queueRow.setObject("trx_type", "WMS0003");
        queueRow.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        queueRow.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
        queueRow.setObject("store_code", newLpnBsLpnStockRow.getObject("store_code"));
        queueRow.setObject("erp_lotno", newLpnBsLpnStockRow.getObject("erp_lotno"));
        queueRow.setObject("sku_code", newLpnBsLpnStockRow.getObject("sku_code"));

        queueRow.setObject("mo_code", moCodeTBsMoRow.getObject("mo_code"));
        queueRow.setObject("erp_mo", moCodeTBsMoRow.getObject("erp_mo"));
        queueRow.setObject("opt_src_type", 48);
        queueRow.setObject("main_code", lpnPosCodeTAndMtrlCodeBsMoMtrllocRow.getObject("main_code"));
        queueRow.setObject("trx_post", "n");
        queueRow.setObject("is_del", "n");
        queueRow.setObject("o_inf_type", 1);
        queueRow.setObject("ref_trx_seq", 0);
        queueRow.setObject("merge_qty", BigDecimal.ZERO);
        queueRow.setObject("post_num", BigDecimal.ZERO);

        // 对于聚料，需要按组成物料生成多条trx_seq
        DataTable complexMtrlTable = this.getBsComplexMtrlSumBoardQtyList(orgCode, lpnMtrlCode);
        if (complexMtrlTable.isNotEmpty()) {
            BigDecimal trxSeq = BigDecimal.ONE;
            for (DataRow dr : complexMtrlTable.getRows()) {
                String mtrlCode = dr.getString("mtrl_code");
                BigDecimal boardQty = dr.getNumeric("board_qty");
                DataRow tmpP = DataRowImpl.create();
                tmpP.addAll(queueRow);
                tmpP.setObject("trx_seq", trxSeq);
                tmpP.setObject("mtrl_code", mtrlCode);

                tmpP.setObject("quantity", NumberUtils.multiply(boardQty, qty));
                tmpP.setObject("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
                queueRowList.add(tmpP);
                trxSeq = NumberUtils.add(trxSeq, BigDecimal.ONE);
            }
        } else {
            queueRow.setObject("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
            queueRow.setObject("trx_seq", BigDecimal.ONE);
            queueRow.setObject("mtrl_code", lpnMtrlCode);
            queueRow.setObject("quantity", qty);
            queueRowList.add(queueRow);
        }
        queueRowList.forEach(x -> {
            this.masterDaoHelper.insertTable("bs_queue", x);
        });

        return queueRowList;

    }

    /**
     * Logs the return under the source MO (EVT_WMS00049). The stock goes from zero to qty and from
     * loc_stat 2 to 1, with the return update row attached.
     */
    private void addBsLogWithOldLpnBackWhenNotEqMoCodeTAndDisableWms(BigDecimal qty, String lpnMoCode,
        DataRow lpnBsLpnStoreRow, DataRow lpnUpdateBsMnLpnParam) {
        BsLogDto logDto = new BsLogDto();
        DataRow body = logDto.getBody();
        body.setObject("org_code", lpnBsLpnStoreRow.getObject("org_code"));
        body.setObject("evt_code", "EVT_WMS00049");
        body.setObject("evt_date", this.masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", this.requestHelper.getUser().getUserCode());
        body.setObject("lpn_id", lpnBsLpnStoreRow.getObject("lpn_id"));
        body.setObject("lpn", lpnBsLpnStoreRow.getObject("lpn"));
        body.setObject("mtrl_code", lpnBsLpnStoreRow.getObject("mtrl_code"));

        body.setObject("lpn_qty", qty);
        body.setObject("lpn_qty_bf", BigDecimal.ZERO);
        body.setObject("mo_code", lpnMoCode);
        DataRow bsMnStockDataRow = logDto.add("bs_lpn_stock");
        bsMnStockDataRow.setObject("old_loc_stat", 2);
        bsMnStockDataRow.setObject("loc_stat", 1);
        bsMnStockDataRow.setObject("old_lpn_qty", BigDecimal.ZERO);
        bsMnStockDataRow.setObject("lpn_qty", qty);

        DataRow bsMnLpnDataRow = logDto.add("bs_mn_lpn");
        bsMnLpnDataRow.addAll(lpnUpdateBsMnLpnParam);

        this.bsService.insertBsLog(logDto);

    }

    /**
     * Return transaction (BS0050, io_type 1), keyed to the queue row's trx_code and trx_seq.
     */
    private void addBsMtrlTranWithOldLpnBackWhenNoEqMoCodeTandDisableWms(BigDecimal qty, String lpnMoCode,
        DataRow lpnBsLpnStockRow, DataRow bsQueueRow) {
        // BS_MTRL_TRAN 与 bs_queue 一对一，即同trx_code 和 trx_seq
        DataRow p = DataRowImpl.create();
        p.setObject("tran_inc", this.masterDaoHelper.getSequenceValue("tran_inc"));
        p.setObject("org_code", lpnBsLpnStockRow.getObject("org_code"));
        p.setObject("trx_code", bsQueueRow.getObject("trx_code"));
        p.setObject("trx_seq", bsQueueRow.getObject("trx_seq"));
        p.setObject("trx_type", "BS0050");
        p.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
        p.setObject("is_vmtran", "n");
        p.setObject("trx_by", this.requestHelper.getUser().getUserCode());
        p.setObject("opt_src_type", bsQueueRow.getObject("opt_src_type"));

        p.setObject("trx_qty", qty);
        p.setObject("io_type", 1);

        p.setObject("lpn_id", lpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("lpn", lpnBsLpnStockRow.getObject("lpn"));
        p.setObject("mtrl_code", lpnBsLpnStockRow.getObject("mtrl_code"));
        p.setObject("erp_lotno", lpnBsLpnStockRow.getObject("erp_lotno"));
        p.setObject("sku_code", lpnBsLpnStockRow.getObject("sku_code"));

        p.setObject("mo_code", lpnMoCode);
        p.setObject("store_code", lpnBsLpnStockRow.getObject("store_code"));
        p.setObject("ref_trx_seq", 0);
        this.masterDaoHelper.insertTable("bs_mtrl_tran", p);

    }

    /**
     * Queues the return (BS0050) under the MO and main_code of the given MO record. Complex
     * material splits into components exactly as in the feed queue. For plain material the row
     * keeps the quantity set earlier, since only queue_inc, trx_seq and mtrl_code are added.
     */
    private List<DataRow> addBsQueueWithOldLpnBackWhenNoEqMoCodeTAndDisableWms(BigDecimal qty, DataRow lpnBsMoRow,
        DataRow lpnBsLpnStockRow, DataRow lpnLastBsMnLpnRow) {

        String orgCode = lpnBsLpnStockRow.getString("org_code");
        String lpnMtrlCode = lpnBsLpnStockRow.getString("mtrl_code");

        List<DataRow> queueRowList = new ArrayList<>();

        DataRow queueRow = DataRowImpl.create();
        queueRow.setObject("org_code", orgCode);
        queueRow.setObject("trx_code", this.createTrxCode(orgCode));
        queueRow.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
        queueRow.setObject("trx_by", this.requestHelper.getUser().getUserCode());
        queueRow.setObject("trx_type", "BS0050");
        queueRow.setObject("lpn_id", lpnBsLpnStockRow.getObject("lpn_id"));
        queueRow.setObject("lpn", lpnBsLpnStockRow.getObject("lpn"));
        queueRow.setObject("store_code", lpnBsLpnStockRow.getObject("store_code"));
        queueRow.setObject("quantity", qty);
        queueRow.setObject("erp_lotno", lpnBsLpnStockRow.getObject("erp_lotno"));
        queueRow.setObject("sku_code", lpnBsLpnStockRow.getObject("sku_code"));

        queueRow.setObject("mo_code", lpnLastBsMnLpnRow.getObject("mn_code"));
        queueRow.setObject("erp_mo", lpnBsMoRow.getObject("erp_mo"));
        queueRow.setObject("opt_src_type", 48);

        queueRow.setObject("main_code", lpnLastBsMnLpnRow.getObject("main_code"));
        queueRow.setObject("trx_post", "n");
        queueRow.setObject("is_del", "n");
        queueRow.setObject("o_inf_type", 1);
        queueRow.setObject("ref_trx_seq", 0);
        queueRow.setObject("merge_qty", BigDecimal.ZERO);
        queueRow.setObject("post_num", BigDecimal.ZERO);

        // 对于聚料，需要按组成物料生成多条trx_seq
        DataTable complexMtrlTable = this.getBsComplexMtrlSumBoardQtyList(orgCode, lpnMtrlCode);
        if (complexMtrlTable.isNotEmpty()) {
            BigDecimal trxSeq = BigDecimal.ONE;
            for (DataRow dr : complexMtrlTable.getRows()) {
                String mtrlCode = dr.getString("mtrl_code");
                BigDecimal boardQty = dr.getNumeric("board_qty");
                DataRow tmpP = DataRowImpl.create();
                tmpP.addAll(queueRow);
                tmpP.setObject("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
                tmpP.setObject("trx_seq", trxSeq);
                tmpP.setObject("mtrl_code", mtrlCode);

                tmpP.setObject("quantity", NumberUtils.multiply(boardQty, qty));
                queueRowList.add(tmpP);
                trxSeq = NumberUtils.add(trxSeq, BigDecimal.ONE);
            }
        } else {
            queueRow.setObject("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
            queueRow.setObject("trx_seq", BigDecimal.ONE);
            queueRow.setObject("mtrl_code", lpnMtrlCode);
            queueRowList.add(queueRow);
        }
        queueRowList.forEach(x -> {
            this.masterDaoHelper.insertTable("bs_queue", x);
        });

        return queueRowList;
    }

    /**
     * Closes the given MO record as returned: lpn_out_stat 2, lpn_mp_stat 5, bk_qty increased by
     * qty, and lbk_qty and userrt_initqty set to qty. The returning store comes from the stock
     * row's store_code. save calls it with the new LPN's stock and MO rows. remain_qty is not
     * changed here.
     */
    private DataRow updateBsMnLpnWithOldLpnBackWhenNoEqMoCodeTAndDisableWms(BigDecimal qty, DataRow lpnBsLpnStockRow,
        DataRow lpnLastBsMnLpnRow) {
        DataRow p = DataRowImpl.create();

        p.setObject("lpn_out_stat", 2);
        p.setObject("lpn_mp_stat", 5);

        BigDecimal bkQty = lpnLastBsMnLpnRow.getNumeric("bk_qty");

        p.setObject("bk_qty", NumberUtils.add(bkQty, qty));

        p.setObject("bk_by", this.requestHelper.getUser().getUserCode());
        p.setObject("bk_date", this.masterDaoHelper.getServerDateTime());
        p.setObject("bk_type", 5);
        p.setObject("lbk_qty", qty);
        p.setObject("in_store_code", lpnBsLpnStockRow.getObject("store_code"));

        p.setObject("userrt_initqty", qty);

        p.setObject("old_mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        p.setObject("old_lpn_out_stat", lpnLastBsMnLpnRow.getObject("lpn_out_stat"));
        p.setObject("old_lpn_mp_stat", lpnLastBsMnLpnRow.getObject("lpn_mp_stat"));

        p.setObject("old_bk_qty", lpnLastBsMnLpnRow.getObject("bk_qty"));
        p.setObject("old_bk_by", lpnLastBsMnLpnRow.getObject("bk_by"));
        p.setObject("old_bk_date", lpnLastBsMnLpnRow.getObject("bk_date"));
        p.setObject("old_bk_type", lpnLastBsMnLpnRow.getObject("bk_type"));
        p.setObject("old_lbk_qty", lpnLastBsMnLpnRow.getObject("lbk_qty"));
        p.setObject("old_in_store_code", lpnLastBsMnLpnRow.getObject("in_store_code"));
        p.setObject("old_userrt_initqty", lpnLastBsMnLpnRow.getObject("userrt_initqty"));
        this.masterDaoHelper.updateTable("bs_mn_lpn", p);
        return p;

    }

    /**
     * Logs the new LPN's creation under event EVT_MES00016 as a move from zero to qty for the
     * target MO. The full stock row and MO record are attached.
     */
    private void addBsLogWithNewLpn(BigDecimal qty, String moCodeT, DataRow lpnBsStockRow, DataRow lpnBsMnLpnRow) {
        BsLogDto bsLogDto = new BsLogDto();
        DataRow body = bsLogDto.getBody();
        body.setObject("org_code", lpnBsStockRow.getObject("org_code"));
        body.setObject("evt_code", "EVT_MES00016");
        body.setObject("evt_date", this.masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", this.requestHelper.getUser().getUserCode());
        body.setObject("lpn_id", lpnBsStockRow.getObject("lpn_id"));
        body.setObject("lpn", lpnBsStockRow.getObject("lpn"));
        body.setObject("mtrl_code", lpnBsStockRow.getObject("mtrl_code"));
        body.setObject("lpn_qty", qty);
        body.setObject("lpn_qty_bf", BigDecimal.ZERO);
        body.setObject("mo_code", moCodeT);

        bsLogDto.add("bs_lpn_stock").addAll(lpnBsStockRow);

        bsLogDto.add("bs_mn_lpn").addAll(lpnBsMnLpnRow);

        this.bsService.insertBsLog(bsLogDto);

    }

    /**
     * Logs the source LPN's reduction under the same event: lpn_qty_bf is the old remain_qty and
     * lpn_qty the new one, for example 100 then 70. The MO is the one on the refreshed latest
     * record.
     */
    private void addBsLogWithLpn(DataRow lpnBsStockRow, DataRow lpnLastBsMnLpnRow, DataRow lpnBsMnLpnUpdateParams) {
        BsLogDto bsLogDto = new BsLogDto();
        DataRow body = bsLogDto.getBody();
        body.setObject("org_code", lpnBsStockRow.getObject("org_code"));
        body.setObject("evt_code", "EVT_MES00016");
        body.setObject("evt_date", this.masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", this.requestHelper.getUser().getUserCode());
        body.setObject("lpn_id", lpnBsStockRow.getObject("lpn_id"));
        body.setObject("lpn", lpnBsStockRow.getObject("lpn"));
        body.setObject("mtrl_code", lpnBsStockRow.getObject("mtrl_code"));
        body.setObject("lpn_qty", lpnBsMnLpnUpdateParams.getObject("remain_qty"));
        body.setObject("lpn_qty_bf", lpnBsMnLpnUpdateParams.getObject("old_remain_qty"));
        body.setObject("mo_code", lpnLastBsMnLpnRow.getObject("mn_code"));

        DataRow otherRow = bsLogDto.add("bs_mn_lpn");
        otherRow.addAll(lpnBsMnLpnUpdateParams);

        this.bsService.insertBsLog(bsLogDto);

    }

    /**
     * Finds the target station's material row for the MO, workplace, material and main_code. Only
     * rows created between one day before the MO's created_date (placed in params by save) and one
     * day after server time count. Exactly one row is expected, and a missing row fails with the
     * LPN, material and workplace in the message.
     */
    private DataRow getBsMoMtrlloc(DataRow params, String mainCode) {
        Date createdDate = params.getDate("created_date");
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");
        String moCodeT = params.getString("mo_code_t");
        String wpCodeT = params.getString("wp_code_t");
        String lpnMtrlCode = params.getString("lpn_mtrl_code");

        String sql = "select main_code,is_main,sku_code,wp_code,pl_code,dev_code,sub_code,pos_code,pos_type,dosage,mtrl_code \n"
            + "from bs_mo_mtrlloc \n" + "where org_code =:org_code \n" + "and mo_code =:mo_code_t \n"
            + "and wp_code =:wp_code_t \n" + "and mtrl_code =:lpn_mtrl_code \n" + "and main_code =:main_code \n"
            + "and created_date between :date1 and :date2\n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code_t", moCodeT);
        p.setObject("wp_code_t", wpCodeT);
        p.setObject("lpn_mtrl_code", lpnMtrlCode);

        p.setObject("date1", DateTimeUtils.addDays(createdDate, -1));
        p.setObject("date2", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));

        p.setObject("main_code", mainCode);

        DataRow dataRow = this.masterDaoHelper.selectOne(sql, p);

        BusinessAssertion.isFalse(dataRow == null,
            this.messageHelper.getAsFormat("mes.msg.0721", new Object[] { lpn, lpnMtrlCode, wpCodeT }));

        return dataRow;

    }

    /**
     * Reads one attribute of the given type for an LPN. With check type 0L, insertBsQueue treats a
     * null result as "no attribute".
     */
    private DataRow getBsLpnAttr(String lpnId, int lpnattrType, long checkType) {
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        p.setInt("lpnattr_type", lpnattrType);
        return this.checkHelper.checkData("bs_lpn_attr", p, checkType);

    }

    /**
     * Returns every component row of a complex material, without grouping. A component listed
     * twice therefore appears twice here.
     */
    private DataTable getBsComplexMtrl(String orgCode, String complexMtrlCode) {
        String sql = "select mtrl_code from bs_complex_mtrl \n"
            + " where org_code=:org_code and complex_mtrl_code=:complex_mtrl_code";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("complex_mtrl_code", complexMtrlCode);
        DataTable tmpTable = this.masterDaoHelper.select(sql, p);
        return tmpTable;
    }

    /**
     * Records where the new LPN came from. The origin id is inherited from the source's own split
     * record, if it has one. Example: A split into B gives B origin A, and B split into C gives C
     * origin A as well, with source B.
     */
    private void addBsLpnStockSplit(String lpnId, String newLpnId) {
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        DataRow lpnBsLpnStockSplitRow = this.checkHelper.checkData("bs_lpn_stock_split", p, 0L);
        p.clear();
        p.setObject("lpn_id", newLpnId);
        p.setObject("src_lpn_id", lpnId);
        if (null != lpnBsLpnStockSplitRow) {
            p.setObject("org_lpn_id", lpnBsLpnStockSplitRow.getObject("org_lpn_id"));
        } else {
            p.setObject("org_lpn_id", lpnId);
        }
        this.masterDaoHelper.insertTable("bs_lpn_stock_split", p);

    }

    /**
     * Marks the new LPN's registration used. A single LPN gets the current user and time,
     * overwriting earlier values. A pack receives used_by only when that key exists but is empty,
     * and used_date only when it is missing or empty. A pack also gets lpn_loc_stat aligned with
     * the new stock's loc_stat, and after the update an empty pack receives a tree root.
     */
    private void updateBsLpnReg(DataRow bsLpnRegRow, DataRow bsLpnStockRow) {
        String orgCode = bsLpnStockRow.getString("org_code");
        int lpnType = bsLpnRegRow.getInt("lpn_type");
        int locStat = bsLpnStockRow.getInt("loc_stat");
        String newLpn = bsLpnStockRow.getString("lpn");
        DataRow p = DataRowImpl.create();
        p.setObject("is_lpn_used", "y");

        if (lpnType == 1) {
            p.setObject("used_by", this.requestHelper.getUser().getUserCode());
            p.setObject("used_date", this.masterDaoHelper.getServerDateTime());

            p.setObject("old_used_by", bsLpnRegRow.getObject("used_by"));
            p.setObject("old_used_date", bsLpnRegRow.getObject("used_date"));
        }

        if (lpnType == 2) {
            if (bsLpnRegRow.existsAndIsEmpty("used_by")) {
                p.setObject("used_by", this.requestHelper.getUser().getUserCode());
                p.setObject("old_used_by", bsLpnRegRow.getObject("used_by"));
            }

            if (bsLpnRegRow.notExistsOrIsEmpty("used_date")) {
                p.setObject("used_date", this.masterDaoHelper.getServerDateTime());
                p.setObject("old_used_date", bsLpnRegRow.getObject("used_date"));
            }

            int lpnLocStat = bsLpnRegRow.getInt("lpn_loc_stat");
            if (lpnLocStat != locStat) {
                p.setObject("lpn_loc_stat", locStat);
                p.setObject("old_lpn_loc_stat", lpnLocStat);
            }
        }
        p.setObject("old_lpn", bsLpnRegRow.getObject("lpn"));
        p.setObject("old_is_lpn_used", bsLpnRegRow.getObject("is_lpn_used"));
        this.masterDaoHelper.updateTable("bs_lpn_reg", p);

        if (lpnType == 2) {
            this.insertBsLpnTreeWhenLpnIsEmptyPack(orgCode, newLpn);

        }
    }

    /**
     * An empty pack gets a root node in bs_lpn_tree. The node code comes from the BS_TREE_NODE
     * rule, the path is the code wrapped in dots, and the level is 0. The empty test accepts "y"
     * in any case, and a non-empty pack is left untouched.
     */
    private void insertBsLpnTreeWhenLpnIsEmptyPack(String orgCode, String lpn) {
        DataRow r = this.invokeCheckPackLpnIsEmpty(orgCode, lpn);
        String isEmpty = r.getString("is_empty");
        if (StringUtils.equalsIgnoreCase(isEmpty, "y")) {
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("dn_rule_code", "BS_TREE_NODE");
            String nodePathCode = this.bsService.createCode(p);
            p.clear();
            p.setObject("tree_node", nodePathCode);
            p.setObject("org_code", orgCode);
            p.setObject("lpn", lpn);

            p.setObject("node_path", "." + nodePathCode + ".");
            p.setObject("node_level", 0);
            this.masterDaoHelper.insertTable("bs_lpn_tree", p);

        }

    }

    /**
     * Runs only when org parameter bsp064 is 1, and then queues a zero-quantity BS0036 entry for
     * the new LPN. rma_code is taken from the type-1 attribute copied earlier. Complex material
     * yields one row per component row, trx_seq counting from 1, each with its own queue_inc. The
     * component list here is not summed, so a component listed twice yields two rows.
     */
    private void insertBsQueue(String orgCode, DataRow newLpnBsLpnStockRow) {
        // 获取企业控制BSP064
        int bsp064Value = this.bsOrgPrmService.getInt(orgCode, "bsp064", true);
        if (bsp064Value == 1) {

            List<DataRow> bsQueueRowList = new ArrayList<>();
            String newLpnId = newLpnBsLpnStockRow.getString("lpn_id");
            String newLpnMtrlCode = newLpnBsLpnStockRow.getString("mtrl_code");

            // 加入队列
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("trx_code", createTrxCode(orgCode));
            p.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
            p.setObject("trx_by", this.requestHelper.getUser().getUserCode());
            p.setObject("trx_type", "BS0036");
            p.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
            p.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
            p.setObject("store_code", newLpnBsLpnStockRow.getObject("store_code"));
            p.setObject("quantity", BigDecimal.ZERO);
            p.setObject("opt_src_type", 48);
            p.setObject("trx_post", "n");
            p.setObject("is_del", "n");
            p.setObject("o_inf_type", 1);
            p.setObject("ref_trx_seq", 0);
            p.setObject("merge_qty", BigDecimal.ZERO);
            p.setObject("post_num", BigDecimal.ZERO);

            DataRow newLpnBsLpnAttrRow = this.getBsLpnAttr(newLpnId, 1, 0L);
            if (null != newLpnBsLpnAttrRow) {
                p.setObject("rma_code", newLpnBsLpnAttrRow.getString("lpnattr_value"));
            }

            p.setObject("erp_lotno", newLpnBsLpnStockRow.getObject("erp_lotno"));
            p.setObject("sku_code", newLpnBsLpnStockRow.getObject("sku_code"));

            DataTable bsComplexMtrlTable = this.getBsComplexMtrl(orgCode, newLpnMtrlCode);
            if (bsComplexMtrlTable.isNotEmpty()) {
                BigDecimal trxSeq = BigDecimal.ONE;
                for (DataRow dr : bsComplexMtrlTable.getRows()) {
                    DataRow tmpP = DataRowImpl.create();
                    tmpP.addAll(p);
                    tmpP.setObject("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
                    tmpP.setObject("trx_seq", trxSeq);
                    tmpP.setObject("mtrl_code", dr.getObject("mtrl_code"));
                    bsQueueRowList.add(tmpP);
                    trxSeq = NumberUtils.add(trxSeq, BigDecimal.ONE);
                }

            } else {
                p.setObject("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
                p.setObject("trx_seq", BigDecimal.ONE);
                p.setObject("mtrl_code", newLpnMtrlCode);
                bsQueueRowList.add(p);
            }

            bsQueueRowList.forEach(x -> {
                this.masterDaoHelper.insertTable("bs_queue", x);
            });

        }

    }

    /**
     * Returns the pack-emptiness result; callers read its is_empty flag, "y" or "n".
     */
    private DataRow invokeCheckPackLpnIsEmpty(String orgCode, String lpn) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("pack_lpn", lpn);
        return this.bsLpnCommonService.checkPackLpnIsEmpty(p);

    }

    /**
     * Sums board_qty per component. For example, component A listed twice with 1 and 2 comes back
     * as one row with board_qty 3, which the two quantity queues multiply by the split quantity.
     */
    private DataTable getBsComplexMtrlSumBoardQtyList(String orgCode, String mtrlCode) {
        String sql = "select mtrl_code ,sum(board_qty)as board_qty  \n" + "from bs_complex_mtrl \n"
            + "where org_code =:org_code \n" + "and complex_mtrl_code =:mtrl_code \n" + "group by mtrl_code  ";

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        return this.masterDaoHelper.select(sql, p);

    }

    /**
     * Feeds the new LPN to the target MO through the MO feed service. Material with mg_type 1 goes
     * through the by-LPN check and save. Any other material goes through the by-material pair,
     * which also receives the split quantity. The check result is merged into the request before
     * the save, so the save depends on the check running first.
     */
    private void invokeWmsMpValidateAndSave(DataRow params, String plCodeT, String moCodeT, DataRow lpnLastBsMnLpnRow,
        DataRow lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow, DataRow newLpnBsStockRow, DataRow lpnBsMtrlRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", params.getObject("org_code"));

        p.setObject("phase_code", params.getObject("ph_code_t"));
        p.setObject("mo_code", moCodeT);
        p.setObject("lpn", newLpnBsStockRow.getObject("lpn"));
        p.setObject("lpn_id", newLpnBsStockRow.getObject("lpn_id"));
        p.setObject("mtrl_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("mtrl_code"));

        p.setObject("main_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("main_code"));
        p.setObject("sel_sku_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("sku_code"));
        p.setObject("sel_wp_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("wp_code"));
        p.setObject("sel_dev_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("dev_code"));
        p.setObject("sel_wu_code", params.existsAndNotEmpty("wu_code_t") ? params.getObject("wu_code_t") : "-");

        p.setObject("is_check_fifo", "n");
        p.setObject("is_check_ts_lock", "n");
        p.setObject("is_check_bulk", "n");
        p.setObject("is_skip_over", "y");
        p.setObject("is_check_msd", "y");
        p.setObject("is_check_user_store_power", "n");

        DataRow r = null;
        // Check and save must use the same branch; both test mg_type on the same material row.
        if (1 == lpnBsMtrlRow.getInt("mg_type")) {
            r = this.masMoMpSaveService.checkByLpnForThird(p);
        } else {
            p.setObject("select_out_qty", params.getObject("qty"));
            r = this.masMoMpSaveService.checkByMtrlForThird(p);
        }
        p.addAll(r);

        p.setObject("opt_src_type", 48);
        // 48 is the default source type; a caller-supplied opt_src_type replaces it. The WMS
        // return call uses the same rule.
        if (params.existsAndNotEmpty("opt_src_type")) {
            p.setObject("opt_src_type", params.getObject("opt_src_type"));
        }

        p.setObject("is_update_mo", "y");
        p.setObject("mes_is_rcv", lpnLastBsMnLpnRow.getObject("is_rcv"));
        p.setObject("mes_mn_out_way", 3);
        p.setObject("mes_old_mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        p.setObject("mes_mp_stat_t", lpnLastBsMnLpnRow.getObject("mp_stat_t"));
        // Receipt details are forwarded only when the source record was received ("y", any case).
        // The QC block below is forwarded only when a QC row exists, which also switches is_mes to
        // "y".
        if (StringUtils.equalsIgnoreCase("y", lpnLastBsMnLpnRow.getString("is_rcv"))) {
            p.setObject("mes_rcv_by", lpnLastBsMnLpnRow.getObject("rcv_by"));
            p.setObject("mes_rcv_date", lpnLastBsMnLpnRow.getObject("rcv_date"));
        }
        p.setObject("is_mes", "n");
        DataRow bsMnLpnQcRow = this.getBsMnLpnQc(lpnLastBsMnLpnRow.getLong("mn_inc"));
        if (null != bsMnLpnQcRow) {
            p.setObject("is_mes", "y");
            p.setObject("mes_out_qc_stat", bsMnLpnQcRow.getObject("out_qc_stat"));
            p.setObject("mes_out_qc_code", bsMnLpnQcRow.getObject("out_qc_code"));
            p.setObject("mes_out_qc_by", bsMnLpnQcRow.getObject("out_qc_by"));
            p.setObject("mes_out_qc_date", bsMnLpnQcRow.getObject("out_qc_date"));
        }

        if (1 == lpnBsMtrlRow.getInt("mg_type")) {
            this.masMoMpSaveService.saveByLpnForThird(p);
        } else {

            this.masMoMpSaveService.saveByMtrlForThird(p);
        }
    }

    /**
     * Returns the QC status fields for one MO record, or whatever selectOne yields when no row
     * matches; the caller tests for null.
     */
    private DataRow getBsMnLpnQc(long mnInc) {
        String sql = "select out_qc_stat,out_qc_code,out_qc_by,out_qc_date from bs_mn_lpn_qc where mn_inc=:mn_inc";
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc", mnInc);
        return this.masterDaoHelper.selectOne(sql, p);

    }

    /**
     * Returns the new LPN's MO record through the WMS return service, skipping the return and MSD
     * checks. The scanned serial codes are sent only when there are some. The check result is
     * merged in before saving, with is_update_mo "y".
     */
    private void invokeWmsBackValidateAndSave(DataRow params, BigDecimal qty, DataRow newLpnBsMnLpnRow,
        List<String> snList) {

        DataRow p = DataRowImpl.create();
        p.setObject("amn_inc", newLpnBsMnLpnRow.getObject("mn_inc"));
        p.setObject("aback_qty", qty);
        p.setObject("ais_bind_storeloc", "n");
        p.setObject("askip_back_check", "y");
        p.setObject("askip_msd_check", "y");
        if (!CollectionUtils.isEmpty(snList)) {
            p.setObject("asn_list", snList);

        }
        DataRow r = this.wmsBackLpnCommonService.checkByThird(p);
        p.setObject("opt_src_type", 48);
        if (params.existsAndNotEmpty("opt_src_type")) {
            p.setObject("opt_src_type", params.getObject("opt_src_type"));
        }
        p.setObject("is_update_mo", "y");
        p.addAll(r);
        this.wmsBackLpnCommonService.saveByThird(p);

    }

    /**
     * Copies the scanned serial tree under a new MO record. A root node for the new LPN is
     * inserted first. Each row is then re-keyed to the new mn_inc. A row whose parent (ext_lpn) is
     * not itself in the list is re-parented to the new LPN. For example, rows B with parent OLD
     * and S1 with parent B become B under NEW and S1 still under B. The rows are modified in
     * place.
     */
    private void addBsMnSnTree(DataRow newLpnBsMnLpnRow, List<DataRow> snTreeRowList) {

        if (!CollectionUtils.isEmpty(snTreeRowList)) {

            long mnInc = newLpnBsMnLpnRow.getLong("mn_inc");
            String newLpn = newLpnBsMnLpnRow.getString("lpn");
            // 先插新的node
            DataRow insert = DataRowImpl.create();
            insert.setObject("mn_inc", mnInc);
            insert.setObject("lpn", newLpn);
            this.masterDaoHelper.insertTable("bs_mn_sn_tree", insert);
            snTreeRowList.forEach(x -> {
                String extLpn = x.getString("ext_lpn");
                boolean anyMatch = snTreeRowList.stream()
                    .anyMatch(y -> StringUtils.equals(y.getString("lpn"), extLpn));
                if (!anyMatch) {
                    x.setString("ext_lpn", newLpn);
                }
                x.setObject("mn_inc", mnInc);
                this.masterDaoHelper.insertTable("bs_mn_sn_tree", x);

            });

        }

    }

    /**
     * Removes the moved serial nodes from the source's MO record. When no tree rows were collected
     * but serial codes were given, it gathers the tree below the source LPN once per code, and
     * reBuildSnTreeRowList drops repeats. Each collected row is then deleted, and emptied parents
     * go with it.
     */
    private void deleteOldLpnBsMnSnTree(DataRow lpnLastBsMnLpnRow, List<String> snList, List<DataRow> snTreeRowList) {
        long mnInc = lpnLastBsMnLpnRow.getLong("mn_inc");
        // 需要删除的节点，进行向上回溯

        String lpn = lpnLastBsMnLpnRow.getString("lpn");
        if (CollectionUtils.isEmpty(snTreeRowList)) {
            snTreeRowList = new ArrayList<>();
            // 说明扫的是sn号
            if (!CollectionUtils.isEmpty(snList)) {
                for (String sn : snList) {

                    List<DataRow> currentSnTreeList = new ArrayList<>();

                    this.smtInternalService.recursiveToGetBsMnSnTreeDown(mnInc, lpn, currentSnTreeList);
                    this.reBuildSnTreeRowList(currentSnTreeList, snTreeRowList);

                }
            }

        }
        if (!CollectionUtils.isEmpty(snTreeRowList)) {
            snTreeRowList.forEach(x -> {
                this.deleteBsMnSnTree(x);
            });
        }

    }

    /**
     * Deletes one node, then walks upward. If no other node under the same mn_inc still points at
     * the same parent, the parent is deleted too, and so on. Example: parent B with children S1
     * and S2. Deleting S1 leaves S2, so B stays; deleting S2 then removes B and repeats the test
     * for B's parent. A node without ext_lpn ends the walk.
     */
    private void deleteBsMnSnTree(DataRow bsMnSnTreeRow) {
        long mnInc = bsMnSnTreeRow.getLong("mn_inc");

        String extLpn = bsMnSnTreeRow.getString("ext_lpn");
        bsMnSnTreeRow.setObject("old_mn_inc", bsMnSnTreeRow.getObject("mn_inc"));
        bsMnSnTreeRow.setObject("old_lpn", bsMnSnTreeRow.getObject("lpn"));
        this.masterDaoHelper.deleteTable("bs_mn_sn_tree", bsMnSnTreeRow);

        if (!StringUtils.isEmpty(extLpn)) {
            String sql = "select 1 from bs_mn_sn_tree where mn_inc=:mn_inc and ext_lpn=:ext_lpn ";

            // 查询删除掉后父是否还会有孩子
            Boolean hasData = this.masterDaoHelper.hasData(sql, bsMnSnTreeRow);
            if (!hasData) {
                // 说明最后一个孩子已经删除了，需要继续向上删除父节点
                DataRow p = DataRowImpl.create();
                p.setObject("mn_inc", mnInc);
                p.setObject("lpn", extLpn);

                DataRow parentSnRow = this.checkHelper.checkData("bs_mn_sn_tree", p, 0L);
                if (null != parentSnRow) {
                    this.deleteBsMnSnTree(parentSnRow);

                }

            }

        }

    }

    /**
     * Appends only rows not already listed, comparing mn_inc and lpn joined as text. For example,
     * mn_inc 12 with lpn "A" is keyed "12A".
     */
    private void reBuildSnTreeRowList(List<DataRow> currentSnTreeRowList, List<DataRow> snTreeRowList) {
        List<String> tmpList = snTreeRowList.stream().map(x -> x.getLong("mn_inc") + x.getString("lpn"))
            .collect(Collectors.toList());

        List<DataRow> newList = currentSnTreeRowList.stream().filter(x -> {
            long mnInc = x.getLong("mn_inc");
            String lpn = x.getString("lpn");
            return !tmpList.contains(mnInc + lpn);
        }).collect(Collectors.toList());

        snTreeRowList.addAll(newList);

    }

    /**
     * The WMS check runs before the disposal, so a refused check throws before any MSD state
     * changes.
     */
    private void invokeWmsToDealWithMsd(String orgCode, String lpnId) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn_id", lpnId);
        this.wmsMsdManageService.checkDisposePackOrThc(p);
        this.wmsMsdManageService.disposePackOrThc(p);

    }

    /**
     * Source stock lookup by org and LPN code with check type 11L. save uses the result's lpn_id
     * and mtrl_code and copies the whole row into the new LPN.
     */
    private DataRow getBsLpnStock(String orgCode, String lpn) {

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn", lpn);
        return this.checkHelper.checkData("bs_lpn_stock", p, 11L);
    }

    /**
     * Registration lookup through the single-argument checkData form, which takes the table from
     * model_code and the check type from the row. save passes 0L and handles a null result, while
     * checkNewLpn passes 513L.
     */
    private DataRow getBsLpnReg(String orgCode, String lpn, long checkType) {
        DataRow lpnPackCheckDataRow = DataRowImpl.create();
        lpnPackCheckDataRow.setString("org_code", orgCode);
        lpnPackCheckDataRow.setString("lpn", lpn);
        lpnPackCheckDataRow.setString("model_code", "bs_lpn_reg");
        lpnPackCheckDataRow.setLong("check_type", checkType);
        DataRow newLpnBsLpnRegRow = this.checkHelper.checkData(lpnPackCheckDataRow);
        return newLpnBsLpnRegRow;
    }

    /**
     * Loads an MO row with check type 1L; save uses it for both the target MO and the source LPN's
     * current MO.
     */
    private DataRow getBsMo(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        return this.checkHelper.checkData("bs_mo", p, 1L);
    }

}
