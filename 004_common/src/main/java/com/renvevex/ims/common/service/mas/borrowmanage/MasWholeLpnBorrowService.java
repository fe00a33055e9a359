/*
 * Checks and saves the move of a labelled material lot from the work order it was last issued to
 * onto a target order (mo_code_t), process (wp_code_t), unit (wu_code_t) and material location
 * (main_code). A caller is expected to run checkLpn, then checkSku or checkScanSn as needed, then
 * checkInputQty or checkBeforeSave, and finally save. These calls share state through the params
 * DataRow: checkLpn writes lpn, lpn_id, mn_inc, main_code, created_date and the cached material
 * and entry rows, and checkScanSn stores the serial tree as lpn_whole_tree_table. save closes the
 * label's last bs_mn_lpn entry and opens a new one for the target order. It does this by direct
 * table writes when the source order equals the target or WMS is off, and through the WMS back and
 * feed services otherwise. It then may recompute the feeding status of the affected orders.
 */
package com.renvevex.ims.common.service.mas.borrowmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpSaveService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackLpnCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.Attribute;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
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
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service bean; helper fields such as checkHelper, masterDaoHelper, messageHelper, requestHelper,
 * uuidHelper and grantHelper are not declared here and come from BaseService.
 */
public class MasWholeLpnBorrowService extends BaseService {
    @Autowired private BsOrgPrmService bsOrgPrmService;
    @Autowired private BsIdQrcodeService bsIdQrcodeService;
    @Autowired private BsLpnCommonService bsLpnCommonService;
    @Autowired private BsLpnStockService bsLpnStockService;
    @Autowired private BsService bsService;
    @Autowired private ColumnMapHelper columnMapHelper;
    @Autowired private BsRcService bsRcService;
    @Autowired private WmsMsdManageService wmsMsdManageService;
    @Autowired private SmtEquipCommonService smtEquipCommonService;
    @Autowired private SmtInternalService smtInternalService;
    @Autowired private WmsBackLpnCommonService wmsBackLpnCommonService;
    @Autowired private MasMoMpSaveService masMoMpSaveService;
    @Autowired private WmsBackCommonService wmsBackCommonService;
    @Autowired private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
    @Autowired
    protected BsPhasePrmService bsPhasePrmService;
    @Autowired
    private MesUpperFeedCommonService mesUpperFeedCommonService;

    /**
     * Validates a scanned label against the target order, process and unit, and leaves in params
     * everything later steps read: lpn, lpn_id, mn_inc, lpn_mtrl_code, created_date, main_code
     * when a single location fits, is_select_main, bs_mtrl_row, last_bs_mn_lpn_row and the
     * material fields. It ends by replacing mo_code with the source order of the label's last
     * entry and running the recommended-quantity check with zero.
     */
    public void checkLpn(DataRow params) {
        //参数校验
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        String scanLpn = checkHelper.checkParamsAndGetValue(params, "scan_lpn", 3, String.class);
        String phCodeT = checkHelper.checkParamsAndGetValue(params, "ph_code_t", 3, String.class);
        String moCodeT = checkHelper.checkParamsAndGetValue(params, "mo_code_t", 3, String.class);
        String wpCodeT = checkHelper.checkParamsAndGetValue(params, "wp_code_t", 3, String.class);
        // A missing unit becomes "-", the same placeholder written into wu_code of new entries and
        // used in the unit queries, so string comparisons below stay consistent.
        String wuCodeT = params.notExistsOrIsEmpty("wu_code_t") ? "-" : params.getString("wu_code_t");
        // 单头检查
        DataRow checkP = DataRowImpl.create();
        checkP.setString("org_code", orgCode);
        checkP.setString("mo_code", moCodeT);
        checkP.setString("phase_code", params.getString("ph_code_t"));
        DataRow dataRow = null;
        // Only when a line code is given is pl_code added to the lookup, and the check mask used
        // differs between the two branches; both masks are OR-ed with the PHASE_TYPE_IS_MAS flag.
        if (params.existsAndNotEmpty("pl_code_t")) {
            checkP.setString("pl_code", params.getString("pl_code_t"));
            BigInteger bigInteger = CoreUtils.bitOr(22153221L, BsCheckType.BsMo.PHASE_TYPE_IS_MAS);
            dataRow = checkHelper.checkData("bs_mo", checkP, bigInteger);
            // The order code is copied under mo_code_t because checkStatNot below takes that
            // column as the key it reports, with mo_stat as the status column and 4 as the value
            // checked.
            dataRow.setObject("mo_code_t", moCodeT);
        }else {
            BigInteger bigInteger = CoreUtils.bitOr(20973573L, BsCheckType.BsMo.PHASE_TYPE_IS_MAS);
            dataRow = checkHelper.checkData("bs_mo", checkP, bigInteger);
            dataRow.setObject("mo_code_t", moCodeT);
        }
        checkHelper.checkStatNot(dataRow, "mo_code_t", "mo_stat", 4);


        //工单标签信息的查询--开始
        //解析扫描的LPN
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", scanLpn);
        // The scanned QR content is resolved to a label code, and that code is written back to
        // params so checkSku and save can use it without decoding again.
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn", lpn);
        DataRow lastBsMnLpnRow = null;
        DataRow bsLpnStockRow = null;
        DataRow checkLpnParams = DataRowImpl.create();
        boolean packLpn = bsLpnCommonService.isPackLpn(lpn);
        // A pack label has no usable stock row of its own, so its single child entry is found
        // through the label tree and the stock row is then read by that entry's lpn_id.
        if (packLpn) {
            lastBsMnLpnRow = getBsMnLpnRowWhenLpnIsPack(orgCode, lpn);
            checkLpnParams.clear();
            checkLpnParams.setObject("lpn_id", lastBsMnLpnRow.getObject("lpn_id"));
            bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkLpnParams, 5L);
        } else {
            //检查bs_lpn_stock表的数据状态和属性
            checkLpnParams.setString("org_code", orgCode);
            checkLpnParams.setLong("check_type", 1073775617L);
            // An lpn_id already present in params selects the stock row directly; otherwise the
            // decoded label code is used, both through the same check type value.
            if(params.existsAndNotEmpty("lpn_id")){
                checkLpnParams.setString("lpn_id", params.getString("lpn_id"));
                bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(checkLpnParams);
            }else{
                checkLpnParams.setString("lpn", lpn);
                bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
            }
        }

        DataRow moTrow = getAndCheckBsMo(orgCode, moCodeT);
        // Rejects the target order while its transfer lock is less than three minutes old.
        this.isMoTtfLock(moTrow);

        //降抄解析的原始工单以及状态信息--当LPN是条码箱时, 取第一个LPN最后一条分录信息; 否则,取该LPN最后一条分录信息
        if(!packLpn) {
            lastBsMnLpnRow = invokeBsGetLpnLastMnInfo(orgCode, bsLpnStockRow.getString("lpn_id"));
        }
        //异常处理
        BusinessAssertion.isFalse(lastBsMnLpnRow == null, this.messageHelper.getAsFormat("mes.msg.0411", lpn));
        // Only entries with mn_src_type 2 are accepted; save itself creates new entries with
        // mn_src_type 2, so a label moved here earlier passes this check.
        boolean srcTypeBool = lastBsMnLpnRow.getInt("mn_src_type") == 2;
        BusinessAssertion.isTrue(srcTypeBool, this.messageHelper.getAsFormat("smt.msg.0212", lpn, lastBsMnLpnRow.getString("mn_code")));
        // The status values 3, 5 and 2 are passed to checkStatNot; 5 is the status save writes
        // onto the entry it closes.
        checkHelper.checkStatNot(lastBsMnLpnRow, "lpn", "lpn_mp_stat", new int[] {3, 5, 2});

        //---------begin 校验投料信息的合规性-----------
        DataRow bsMoRow = getBsMo(orgCode, moCodeT);
        // The target order's creation date bounds the date window used by getMtrllocMainList,
        // getDsMain and getBsMoMtrllocWithPosCodeT: from one day before it to one day after the
        // server time.
        params.setObject("created_date",bsMoRow.getDate("created_date"));
        String lpnMtrlCode = lastBsMnLpnRow.getString("mtrl_code");
        params.setObject("lpn_mtrl_code", lpnMtrlCode);
        // Lists the distinct main codes where this material is both issued to the target order and
        // placed at the target process, limited to rows with a positive issued quantity.
        DataTable tmpTable = getMtrllocMainList(params);
        String mnLpnMoCode = lastBsMnLpnRow.getString("mn_code");
        String mnLpnWpCode = lastBsMnLpnRow.getString("wp_code");
        String mnLpnWuCode = lastBsMnLpnRow.getString("wu_code");
        StringBuilder sb1 = new StringBuilder();
        // The two strings compare the last entry's order, process and unit with the target ones;
        // for example MO1+WP1+- against MO1+WP1+- is equal, and with exactly one main code that
        // combination is rejected because the label already sits there.
        sb1.append(mnLpnMoCode).append(mnLpnWpCode).append(mnLpnWuCode);
        StringBuilder sb2 = new StringBuilder();
        sb2.append(moCodeT).append(wpCodeT).append(wuCodeT);
        boolean eq = StringUtils.equals(sb1,sb2);
        BusinessAssertion.isFalse(eq && tmpTable.size()==1 ,messageHelper.getAsFormat("mes.msg.0720",lpn));
        // An empty location list means the material is not planned at the target process, so the
        // label is refused.
        BusinessAssertion.isFalse(tmpTable.isEmpty(), messageHelper.getAsFormat("mes.msg.0721",lpn,lpnMtrlCode,wpCodeT));
        //解析是否SKU工位
        String isSkuTag = getDsMain(params, lpnMtrlCode);

        DataRow bsPhaseRow = getBsPhase(orgCode, phCodeT);
        // The progress check applies only when both the order and its phase have cal_res_type 2;
        // otherwise progress rows are not consulted.
        boolean resTypeBool = ((2 == bsMoRow.getInt("cal_res_type"))&& (2 == bsPhaseRow.getInt("cal_res_type")));
        if (resTypeBool) {
            // Only the newest progress row (highest seq) for this order, process and unit is
            // checked; when none exists the label passes this part.
            DataRow progWpRow = getMoProgWp(orgCode, moCodeT, wpCodeT,wuCodeT);
            if(progWpRow!=null){
                boolean wpStatBool = (4 ==progWpRow.getInt("wp_stat"));
                // A progress row with wp_stat 4 blocks the label; the message shows the unit and
                // the status name taken from the column map.
                BusinessAssertion.isFalse(wpStatBool,this.messageHelper.getAsFormat("common.column.stat.not.opt", this.messageHelper.get("column.wu_code_t"), wuCodeT, this.messageHelper.get("column.lpn_mp_stat"), this.columnMapHelper.getColumnValueName("wp_stat", Integer.valueOf(progWpRow.getInt("wp_stat")))));
                // A cancelled progress row (is_cancel y) blocks the label as well.
                boolean isCancel=("y").equals(progWpRow.getString("is_cancel"));
                BusinessAssertion.isFalse(isCancel,this.messageHelper.getAsFormat("mes.msg.0321",this.messageHelper.getColumn("wu_code_t"),wuCodeT));
            }
        }
        //---------end 校验投料信息的合规性---------
        // mtrl
        DataRow lpnBsMtrlRow = getBsMtrl(orgCode, lpnMtrlCode, 5L);
        int moType = moTrow.getInt("mo_type");
        // Order types 1 and 2 skip the RC and MSD rechecks; every other type goes through both.
        if (moType != 1 && moType != 2) {
            //--------解析标签是否属于RC单---------
            String rcCode = invokeBsGetLpnPartRcCode(orgCode, moTrow, bsLpnStockRow);
            if (StringUtils.isNotEmpty(rcCode)) {
                String msg=this.messageHelper.getAsFormat("smt.msg.0218", lpn, rcCode);
                throw new BusinessException(msg);
            }
            //--------end 解析标签是否属于RC单-----
            //--------复检是否为MSD物料-----
            if ("y".equals(lpnBsMtrlRow.getString("is_msd"))) {
                //输入：lpn_id lpn---算法校验
                invokeWmsCheckLpnIsMsdOverDue(orgCode, bsLpnStockRow.getString("lpn_id"));
                DataRow p = DataRowImpl.create();
                p.setString("lpn", lastBsMnLpnRow.getString("lpn"));
                p.setString("lpn_id", lastBsMnLpnRow.getString("lpn_id"));
                checkHelper.checkData("bs_lpn_stock", p, 274877906944L);
            }
            //--------end 复检是否为MSD物料----
        }
        //BS_MO_OPTS
        DataTable moTlpnMtrlCodeBsMnOptsTable = this.getBsMnOpts(orgCode, moCodeT, lpnMtrlCode);
        // 条码信息中SKU字段
        String lpnSkuCode = bsLpnStockRow.getString("sku_code");
        // SKU rules apply only when the material uses SKUs and the label carries a SKU code;
        // otherwise the else branch only refuses LED material.
        if (StringUtils.equals(lpnBsMtrlRow.getString("is_use_sku"), "y")
            && StringUtils.isNotEmpty(lpnSkuCode)) {
            // isSkuTag is y only when getDsMain found exactly one location and set main_code, so
            // the location lookup below has a main code to use.
            if("y".equals(isSkuTag)){
                //获取mo_mtrlloc信息
                DataRow wuCodeTmtrllocRow = this.getBsMoMtrllocWithPosCodeT(params, params.getString("main_code"));
                //获取工位的SKU
                String wpSkuCode = wuCodeTmtrllocRow.getString("sku_code");
                // 多批次投料SKU弹框校验
                boolean wpSkuCodeBool=wuCodeTmtrllocRow.existsAndNotEmpty("sku_code");
                // A SKU-tagged location without its own sku_code cannot accept the label.
                BusinessAssertion.isTrue(wpSkuCodeBool, this.messageHelper.getAsFormat("mes.msg.0722", lpn, lpnSkuCode, wpCodeT));
                // Same SKU on label and location: an options row with that SKU and a positive
                // sku_mn_qty must exist, otherwise mes.msg.1852 is raised.
                if (StringUtils.equals(lpnSkuCode, wpSkuCode)) {
                    Predicate<DataRow> tmpPredicate = x -> (NumberUtils.greater(x.getNumeric("sku_mn_qty"), BigDecimal.ZERO)
                        && x.getString("sku_code").equals(lpnSkuCode));
                    List<DataRow> tmpList=isExistsBsMnOpt(moTlpnMtrlCodeBsMnOptsTable,tmpPredicate);
                    BusinessAssertion.isFalse(tmpList.isEmpty(), this.messageHelper.getAsFormat("mes.msg.1852", lpnMtrlCode, lpnSkuCode, moCodeT));
                } else {
                    // Different SKUs: the label is refused when the difference lookup returns any
                    // row, with the location SKU passed as target and the label SKU as source.
                    DataTable dataTable = invokeBsGetDiffSkuValue(orgCode, lpnMtrlCode, wpSkuCode, lpnSkuCode);
                    BusinessAssertion.isFalse(dataTable.isNotEmpty(), this.messageHelper.getAsFormat("mes.msg.0722", lpn, lpnSkuCode, wpCodeT));
                    /**----------物料为LED并启用SKU管理后进行校验 START----------**/
                    //LPN的物料启用了SKU管理；LPN的物料为LED。
                    if ("y".equals(lpnBsMtrlRow.getString("is_led"))) {
                        // LED material may only switch SKU when the location SKU belongs to a SKU
                        // type with sku_type_spcl 1.
                        boolean hasLedBinType = isLedHasLedBinSkuType(orgCode, lpnMtrlCode, wpSkuCode);
                        BusinessAssertion.isTrue(hasLedBinType, this.messageHelper.getAsFormat("mes.msg.0723", wpCodeT, lpnMtrlCode));
                        // Organisation parameter bsp024 equal to 1 enables a supplier match; any
                        // other value skips it.
                        int bsp024Val = this.bsOrgPrmService.getInt(orgCode, "bsp024",true);
                        if (bsp024Val == 1) { //启用同供应商前置校验
                            //物料 供应商信息
                            String lpnSupCode = bsLpnStockRow.existsAndNotEmpty("sup_code") ? bsLpnStockRow.getString("sup_code") : "";
                            Predicate<DataRow> tmpPredicate = x -> {
                                String mnSupCode = x.existsAndNotEmpty("sup_code") ? x.getString("sup_code") : "";
                                // Keeps options rows whose supplier equals the label's supplier,
                                // and only while the last entry's mn_code is non-empty.
                                return StringUtils.isNotEmpty(mnLpnMoCode) && StringUtils.equals(mnSupCode, lpnSupCode);
                            };
                            List<DataRow> tmpList=isExistsBsMnOpt(moTlpnMtrlCodeBsMnOptsTable,tmpPredicate);
                            BusinessAssertion.isFalse(tmpList.isEmpty(), this.messageHelper.getAsFormat("smt.msg.0223", lpn, lpnSupCode));
                        }
                    }
                    /**----------物料为LED并启用SKU管理后进行校验 END----------**/
                }
            }
        } else {
            // Reached when SKU rules do not apply: LED material is refused here, any other
            // material passes.
            BusinessAssertion.isFalse("y".equals(lpnBsMtrlRow.getString("is_led")), this.messageHelper.getAsFormat("smt.msg.0221", lpn));
        }
        // Rows are wrapped in Params before being stored, and checkSku reads them back with
        // getObject(..., DataRow.class).
        params.setObject("bs_mtrl_row", new Params(lpnBsMtrlRow));
        params.setObject("last_bs_mn_lpn_row", new Params(lastBsMnLpnRow));
        params.setObject("mtrl_code", lpnBsMtrlRow.getObject("mtrl_code"));
        params.setObject("mtrl_name", lpnBsMtrlRow.getObject("mtrl_name"));
        params.setObject("mtrl_desc", lpnBsMtrlRow.getObject("mtrl_desc"));
        params.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
        params.setObject("mn_inc", lastBsMnLpnRow.getObject("mn_inc"));
        // mo_code now holds the source order, which is what invokeMasCheckJLQty passes to
        // masCheckJLQty.
        params.setString("mo_code", lastBsMnLpnRow.getString("mn_code"));
        // With a zero quantity masCheckJLQty fails only when the available quantity is not
        // positive; for example 0 can never exceed an available 200.
        invokeMasCheckJLQty(params, BigDecimal.ZERO);
    }

    /**
     * Repeats the SKU checks for a main code the user picked among several, reading the material
     * and last-entry rows that checkLpn stored, and finally refuses a target equal to the label's
     * current order, process, unit and main code.
     */
    public void checkSku(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code", "lpn", "mo_code_t", "wp_code_t", "lpn_mtrl_code", "main_code" }, 3);
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");
        String moCodeT = params.getString("mo_code_t");
        String wpCodeT = params.getString("wp_code_t");
        String lpnMtrlCode = params.getString("lpn_mtrl_code");
        String mainCode = params.getString("main_code");
        String lpnId = params.getString("lpn_id");
        // The stock row is read by the lpn_id that checkLpn put into params, using check type 11.
        DataRow bsLpnStockRow = this.getBsLpnStock(orgCode, lpnId);
        DataTable moTlpnMtrlCodeBsMnOptsTable = this.getBsMnOpts(orgCode, moCodeT, lpnMtrlCode);
        // mtrl
        DataRow lpnBsMtrlRow = params.getObject("bs_mtrl_row", DataRow.class);
        // 最后记录
        DataRow lastBsMnLpnRow = params.getObject("last_bs_mn_lpn_row", DataRow.class);//降抄解析的原始工单以及状态信息--当LPN是条码箱时, 取第一个LPN最后一条分录信息; 否则,取该LPN最后一条分录信息

        String mnLpnMoCode = lastBsMnLpnRow.getString("mn_code");
        // Because main_code is present, getDsMain filters both its queries to that main code, so
        // the SKU tag is computed for the chosen location only.
        String isSkuTag = getDsMain(params, lpnMtrlCode);
        // 条码信息中SKU字段
        String lpnSkuCode = bsLpnStockRow.getString("sku_code");
        if (StringUtils.equals(lpnBsMtrlRow.getString("is_use_sku"), "y")
            && StringUtils.isNotEmpty(lpnSkuCode)) {
            // The same rule set as in checkLpn follows, but here the location is fetched with the
            // chosen main code from params.
            if ("y".equals(isSkuTag)) {
                //获取mo_mtrlloc信息
                DataRow wuCodeTmtrllocRow = this.getBsMoMtrllocWithPosCodeT(params, mainCode);
                //获取工位的SKU
                String wpSkuCode = wuCodeTmtrllocRow.getString("sku_code");
                // 多批次投料SKU弹框校验
                boolean wpSkuCodeBool = wuCodeTmtrllocRow.existsAndNotEmpty("sku_code");
                // A tagged location without sku_code refuses the label with mes.msg.0722.
                BusinessAssertion.isTrue(wpSkuCodeBool, this.messageHelper.getAsFormat("mes.msg.0722", lpn, lpnSkuCode, wpCodeT));
                if (StringUtils.equals(lpnSkuCode, wpSkuCode)) {
                    Predicate<DataRow> tmpPredicate = x -> (NumberUtils.greater(x.getNumeric("sku_mn_qty"), BigDecimal.ZERO)
                        && x.getString("sku_code").equals(lpnSkuCode));
                    // Same SKU path: an options row with this SKU and sku_mn_qty above zero is
                    // required.
                    List<DataRow> tmpList=isExistsBsMnOpt(moTlpnMtrlCodeBsMnOptsTable,tmpPredicate);
                    BusinessAssertion.isFalse(tmpList.isEmpty(), this.messageHelper.getAsFormat("mes.msg.1852", lpnMtrlCode, lpnSkuCode, moCodeT));
                } else {
                    DataTable dataTable = invokeBsGetDiffSkuValue(orgCode, lpnMtrlCode, wpSkuCode, lpnSkuCode);
                    // Different SKU path: any row from the difference lookup refuses the label.
                    BusinessAssertion.isFalse(dataTable.isNotEmpty(), this.messageHelper.getAsFormat("mes.msg.0722", lpn, lpnSkuCode, wpCodeT));
                    /**----------物料为LED并启用SKU管理后进行校验 START----------**/
                    //LPN的物料启用了SKU管理；LPN的物料为LED。
                    if ("y".equals(lpnBsMtrlRow.getString("is_led"))) {
                        // LED material additionally needs the location SKU to be of a type with
                        // sku_type_spcl 1.
                        boolean hasLedBinType = isLedHasLedBinSkuType(orgCode, lpnMtrlCode, wpSkuCode);
                        BusinessAssertion.isTrue(hasLedBinType, this.messageHelper.getAsFormat("mes.msg.0723", wpCodeT, lpnMtrlCode));
                        // Supplier matching runs only when organisation parameter bsp024 is 1.
                        int bsp024Val = this.bsOrgPrmService.getInt(orgCode, "bsp024",true);
                        if (bsp024Val == 1) { //启用同供应商前置校验
                            //物料 供应商信息
                            String lpnSupCode = bsLpnStockRow.existsAndNotEmpty("sup_code") ? bsLpnStockRow.getString("sup_code") : "";
                            Predicate<DataRow> tmpPredicate = x -> {
                                String mnSupCode = x.existsAndNotEmpty("sup_code") ? x.getString("sup_code") : "";
                                return StringUtils.isNotEmpty(mnLpnMoCode) && StringUtils.equals(mnSupCode, lpnSupCode);
                            };
                            List<DataRow> tmpList=isExistsBsMnOpt(moTlpnMtrlCodeBsMnOptsTable,tmpPredicate);
                            BusinessAssertion.isFalse(tmpList.isEmpty(), this.messageHelper.getAsFormat("smt.msg.0223", lpn, lpnSupCode));
                        }
                    }
                    /**----------物料为LED并启用SKU管理后进行校验 END----------**/
                }
            }
        } else {
            // Without SKU rules, LED material is refused.
            BusinessAssertion.isFalse("y".equals(lpnBsMtrlRow.getString("is_led")), this.messageHelper.getAsFormat("smt.msg.0221", lpn));
        }
        String mnLpnWpCode = lastBsMnLpnRow.getString("wp_code");
        String mnLpnWuCode = lastBsMnLpnRow.getString("wu_code");
        String mnLpnMainCode = lastBsMnLpnRow.getString("main_code");
        StringBuilder sb1 =   new StringBuilder();
        // Unlike checkLpn, main_code is part of the comparison; for example MO1+WP1+-+M1 against
        // MO1+WP1+-+M2 differs and passes, while an identical string is refused whatever the
        // location count.
        sb1.append(mnLpnMoCode).append(mnLpnWpCode).append(mnLpnWuCode).append(mnLpnMainCode);
        String wuCodeT = params.notExistsOrIsEmpty("wu_code_t") ? "-" : params.getString("wu_code_t");
        StringBuilder sb2 =  new StringBuilder();
        sb2.append(moCodeT).append(wpCodeT).append(wuCodeT).append(mainCode);
        boolean eq =  StringUtils.equals(sb1, sb2);
        BusinessAssertion.isFalse(eq, this.messageHelper.getAsFormat("mes.msg.0720", lpn));
    }

    /**
     * Finds the main codes where the material is both issued to the target order and placed at the
     * target process, throws mes.msg.1887 when none exist, records in params whether the user must
     * pick one, and returns y only for a single location whose SKU tag is 1.
     */
    private String getDsMain(DataRow params, String lpnMtrlCode) {
        String orgCode = params.getString("org_code");
        String phaseCode = params.getString("ph_code_t");
        String moCodeT = params.getString("mo_code_t");
        String wpCodeT = params.getString("wp_code_t");
        java.util.Date createdDate = params.getDate("created_date");
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code_t",moCodeT);
        p.setObject("wp_code_t",wpCodeT);
        p.setObject("lpn_mtrl_code",lpnMtrlCode);
        // date1 is one day before the target order's creation and date2 one day after server time,
        // so rows created on either boundary day are still included.
        p.setObject("date1",DateTimeUtils.addDays(createdDate, -1));
        p.setObject("date2",DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
        String mainSql ="";
        // When a main code is already chosen the same filter is added to the outer and the inner
        // query.
        if (params.existsAndNotEmpty("main_code")){
            mainSql =" and main_code =:main_code \n";
            p.setObject("main_code",params.getString("main_code"));
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select distinct main_code from bs_mn_mtrl \nwhere org_code=:org_code and mn_code=:mo_code_t and mtrl_code=:lpn_mtrl_code \n");
        sql.append(mainSql);
        sql.append("and created_date between :date1 and :date2 \nand main_code in (\n");
        sql.append("  select distinct main_code \n");
        sql.append("  from bs_mo_mtrlloc \n");
        sql.append("  where org_code =:org_code \n");
        sql.append("  and mo_code =:mo_code_t \n");
        sql.append("  and wp_code =:wp_code_t \n");
        sql.append("  and mtrl_code =:lpn_mtrl_code \n");
        sql.append(mainSql);
        sql.append( "and created_date between :date1 and :date2 )\n");
        // Phase parameter bsp0001 picks the quantity column: 0 filters on tn_qty and any other
        // value on tn_qty_s; the clause follows the closing bracket, so it applies to the outer
        // bs_mn_mtrl rows.
        int bsp0001Val = this.bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001",true);
        if (bsp0001Val == 0) {//判断是否需要按投料数量来计算投料，是：tn_qty,否：tn_qty_s
            sql.append("and tn_qty>0 \n");
        }else{
            sql.append("and tn_qty_s>0 \n");
        }
        DataTable dataTable = this.masterDaoHelper.select(sql.toString(), p);

        BusinessAssertion.isFalse(dataTable.isEmpty(), this.messageHelper.getAsFormat("mes.msg.1887", lpnMtrlCode, moCodeT));
        // is_select_main is y when two or more main codes qualify; for example two rows give y and
        // leave main_code untouched.
        params.setObject("is_select_main", (dataTable.size() > 1) ? "y" : "n");
        //判断是否单个SKU工位
        String isSkuTag = "n";
        // Only a single match is written into main_code; its SKU tag from mesGetCrtSkuTag decides
        // the return value, and a tag other than 1 keeps n.
        if(dataTable.size() ==1){
            params.setString("main_code",dataTable.get(0).getString("main_code"));
            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject("org_code",orgCode);
            dataRow.setObject("mo_code",moCodeT);
            dataRow.setObject("mtrl_code",lpnMtrlCode);
            dataRow.setObject("main_code",dataTable.get(0).getString("main_code"));
            DataRow skuTagRow =  mesUpperFeedCommonService.mesGetCrtSkuTag(dataRow);
            if (skuTagRow.getInt("tag") == 1) {
                isSkuTag = "y";
            }
        }
        return isSkuTag;
    }


    /**
     * Adapts the params keys to the a-prefixed names masCheckJLQty requires; qdQty is the quantity
     * about to be moved, zero when only the label is being checked.
     */
    public void invokeMasCheckJLQty(DataRow params,BigDecimal qdQty){
        //下料数量校验--校验推荐用量 mas_check_jl_qty
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code",params.getString("org_code"));
        p.setObject("amo_code",params.getString("mo_code"));
        p.setObject("amtrl_code",params.getString("mtrl_code"));
        p.setObject("aqd_qty",qdQty);
        masCheckJLQty(p);
    }


    /**
     * 查询分录下剩余数量大于0的订单勾选子LPN
     *
     * @param params 入参
     * @return 校验结果
     */
    public DataTable checkIfMesMoLpnMixHasData(DataRow params) {
        //参数校验
        checkHelper.checkParams(params, new String[] { "org_code", "mn_inc" }, 5);
        // Validated with level 5 and read as a long; each result row is the lpn of a child label
        // selected under this entry with remain_qty above zero, joined to bs_lpn_stock through
        // sub_lpn_id.
        String orgCode = params.getString("org_code");
        long mnInc = params.getLong("mn_inc");

        //查询订单勾选信息为：剩余数量>0的行
        String sql = "select b.lpn  from mes_mo_lpn_mix a \n" +
            " inner join bs_lpn_stock b on a.org_code =b.org_code and a.sub_lpn_id =b.lpn_id \n" +
            " where a.org_code=:org_code \n" +
            " and a.mn_inc =:mn_inc \n" +
            " and a.remain_qty >0 \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mn_inc",mnInc);
        return this.masterDaoHelper.select(sql, p);
    }


    /**
     * Returns wu_code_t only when the target process has exactly one active unit (wp_stat 1, 2, 3
     * or 5, not cancelled, not null and not "-"); otherwise it is null. wu_code_size carries the
     * count, so two units give null and 2.
     */
    public DataRow getWuCode(Params params) {
        checkHelper.checkParams(params,new String[] { "org_code", "mo_code_t", "wp_code_t" }, 3);
        DataRow result = DataRowImpl.create();
        String sql = "select distinct a.wu_code from bs_mo_prog_wp a \n" +
            "inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
            "where b.org_code=:org_code and b.mo_code=:mo_code_t\n" +
            "and b.wp_code=:wp_code_t and a.wp_stat in (1,2,3,5) and a.is_cancel='n'\nand a.wu_code is not null and a.wu_code <> '-'";
        // The incoming params bind the query directly, so its keys must be named org_code,
        // mo_code_t and wp_code_t.
        DataTable dataTable = this.masterDaoHelper.select(sql,params);
        if(dataTable.size() == 1) {
            result.setString("wu_code_t",(dataTable.get(0)).getString("wu_code"));
        } else {
            result.setString("wu_code_t", null);
        }
        result.setObject("wu_code_size",dataTable.size());
        return result;
    }

    /**
     * From a scanned label, picks the target process and unit: checks the order and the user's
     * line rights, refuses pack labels, finds the first location of the label's material that fits
     * its SKU, and takes the lowest scheduled unit of that process.
     */
    public DataRow scanLpnFindWuCode(Params params) {
        String lpnQrcode = checkHelper.checkDataRowAndGetValue(params, "lpn_qrcode", 3, String.class);
        String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3, String.class);
        String moCodeT = checkHelper.checkDataRowAndGetValue(params, "mo_code_t", 3, String.class);
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCodeT);
        p.setString("phase_code",params.getString("ph_code_t"));
        p.setString("pl_code",params.getString("pl_code_t"));
        // The order is checked with its own mask, OR-ed with the PHASE_TYPE_IS_MAS flag; pl_code
        // is set even when absent.
        BigInteger moCheckType =CoreUtils.bitOr(22161413L, BsCheckType.BsMo.PHASE_TYPE_IS_MAS);
        checkHelper.checkData("bs_mo", p, moCheckType);
        // Line rights are checked for the current user only when a line code is supplied.
        if(params.existsAndNotEmpty("pl_code_t")){
            DataRow paramsPower = DataRowImpl.create();
            paramsPower.setString("org_code", orgCode);
            paramsPower.setString("pl_code", params.getString("pl_code_t"));
            paramsPower.setString("user_code", this.requestHelper.getUser().getUserCode());
            bsService.bsCheckUserPlPower(paramsPower);
        }

        //解析扫描的LPN
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn", lpn);
        boolean packLpn = bsLpnCommonService.isPackLpn(lpn);
        // Pack labels are always refused here; the message names lpn_type value 2.
        if (packLpn) {
            String messages = messageHelper.getAsFormat("common.column.stat.not.opt",messageHelper.get("column.lpn"),lpn,messageHelper.get("column.lpn_type") ,
                columnMapHelper.getColumnValueName("lpn_type",2));//条码箱
            throw new BusinessException(messages);
        }
        DataRow checkLpnParams = DataRowImpl.create();
        checkLpnParams.setString("org_code", params.getString("org_code"));
        checkLpnParams.setString("lpn", lpn);
        // The stock row is checked with check type 37889 and fetched by label code.
        checkLpnParams.setLong("check_type", 37889);
        DataRow bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);

        String mtrlCode = bsLpnStockRow.getString("mtrl_code");
        // Locations are ordered by fbl_cmp, which sets the order candidates are tried in the loop
        // below.
        DataTable dsLocTable = getMoMtrllocAsDsLoc(orgCode, moCodeT, mtrlCode);
        BusinessAssertion.isFalse(dsLocTable.isEmpty(), this.messageHelper.getAsFormat("smt.msg.0207", lpn, mtrlCode, moCodeT));

        DataRow bsMtrlRow = getBsMtrl(orgCode, mtrlCode, 5L);
        // A null material code drops the material filter, so options rows for every material of
        // the order are loaded.
        DataTable moTlpnBsMnOptsTable = getBsMnOpts(orgCode, moCodeT, null);
        DataRow dsLocRow = null;
        //是否物料启用SKU
        if (StringUtils.equals(bsMtrlRow.getString("is_use_sku"), "y")) {
            //判断SKU
            String lpnSkuCode = (bsLpnStockRow.existsAndNotEmpty("sku_code"))? bsLpnStockRow.getString("sku_code"): "";
            for (DataRow x : dsLocTable.getRows()) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setObject("org_code",orgCode);
                dataRow.setObject("mo_code",moCodeT);
                dataRow.setObject("mtrl_code",x.getString("mtrl_code"));
                dataRow.setObject("main_code",x.getString("main_code"));
                DataRow skuTagRow =  mesUpperFeedCommonService.mesGetCrtSkuTag(dataRow);
                if (skuTagRow.getInt("tag") != 1) {
                    dsLocRow = x;
                }else{
                    String dsLocSkuCode =  (x.existsAndNotEmpty("sku_code"))? x.getString("sku_code"): "";

                    if(StringUtils.isEmpty(dsLocSkuCode)){
                        if(StringUtils.isEmpty(lpnSkuCode)) {
                            dsLocRow = x;
                        }
                    }else{
                        String dsLocMtrlCode = x.getString("mtrl_code");
                        Predicate<DataRow> tmpPredicate = y -> {
                            String mnMtrlCode = y.getString("mtrl_code");
                            String mnSku = (y.existsAndNotEmpty("sku_code"))? y.getString("sku_code"): "";
                            BigDecimal tnQty = y.getNumeric("sku_mn_qty");
                            return StringUtils.equals(mnMtrlCode,dsLocMtrlCode)
                                && StringUtils.equals(mnSku,dsLocSkuCode)
                                && NumberUtils.greater(tnQty, BigDecimal.ZERO);
                        };
                        List<DataRow> tmpList=isExistsBsMnOpt(moTlpnBsMnOptsTable,tmpPredicate);
                        if(!tmpList.isEmpty()) {
                            // The label's material is used here; it equals the location's material
                            // because the location query was filtered by it.
                            DataTable tmpTable = invokeBsGetDiffSkuValue(orgCode, mtrlCode, dsLocSkuCode, lpnSkuCode);
                            if (tmpTable.isEmpty()) {
                                dsLocRow = x;
                            }
                        }
                    }
                }
                // The first accepted location ends the search, so later locations by fbl_cmp are
                // never considered.
                if (null != dsLocRow) {
                    break;
                }
            }
            // No fitting location refuses the label with smt.msg.0208.
            BusinessAssertion.isFalse(null == dsLocRow, this.messageHelper.getAsFormat("smt.msg.0208",lpn, moCodeT));
        } else {
            // Without SKUs the first location by fbl_cmp is taken as is.
            dsLocRow = dsLocTable.get(0);
        }

        // The unit chosen is the lowest wu_code among uncancelled schedule rows of that process.
        String sql ="select min(a.wu_code) wu_code\n" +
            "from bs_mo_sched_wp a\n" +
            "inner join bs_mo_tpwp b on a.mo_tpwp_id = b.mo_tpwp_id\n" +
            "where \n" +
            "b.org_code =:org_code\n" +
            "and b.mo_code =:mo_code\n" +
            "and a.is_cancel ='n'\n" +
            "and b.wp_code =:wp_code";
        DataRow wpParams = DataRowImpl.create();
        wpParams.setString("org_code",orgCode);
        wpParams.setString("mo_code",moCodeT);
        wpParams.setString("wp_code",dsLocRow.getString("wp_code"));
        DataRow wpRow =  this.masterDaoHelper.selectOne(sql,wpParams);

        DataRow result = DataRowImpl.create();
        result.setString("wp_code_t",dsLocRow.getString("wp_code"));
        // A "-" unit is returned as null, the same way getWuCode reports no single unit.
        result.setString("wu_code_t",(!"-".equals(wpRow.getString("wu_code")))? wpRow.getString("wu_code"):null);
        return result;
    }


    /**
     * Checks the entered quantity for a whole-label move: scale within the QTY precision, above
     * zero, not above the entry's remain_qty, passing the WMS and MES checks when the source order
     * differs, and passing the recommended-quantity check. It sets is_save to tell the caller
     * whether serial numbers must still be scanned.
     */
    public void checkInputQty(DataRow params){
        //整盘上料数量：数字，必填，大于0,小于等于历史标签剩余数量
        checkHelper.checkParams(params, new String[] { "org_code", "mo_code_t", "qty", "mn_inc" }, 5);
        BigDecimal qty = params.getNumeric("qty");
        // The number of decimal places may not exceed ColumnDescDef.QTY precision; a value with
        // more digits after the point throws SystemException before any other check.
        if (qty.scale() > ColumnDescDef.QTY.getPrecision()) {
            throw new SystemException(this.messageHelper.getAsFormat(

                "common.column.value.decimal.overflow",
                new Object[] {this.messageHelper.getColumn("inventory_qty") + this.messageHelper.get("common.colon") + NumberUtils.toStr(qty),
                    Integer.valueOf(ColumnDescDef.QTY.getPrecision())}));
        }
        // Zero or negative quantities are refused with smt.msg.0224.
        boolean lessBool = NumberUtils.lessEqual(qty, BigDecimal.ZERO);
        BusinessAssertion.isFalse(lessBool, this.messageHelper.getAsFormat("smt.msg.0224", qty));
        String orgCode = params.getString("org_code");
        String moCodeT = params.getString("mo_code_t");
        long mnInc  = params.getLong("mn_inc");
        DataRow queryP = DataRowImpl.create();
        queryP.setObject("mn_inc",mnInc);
        // The entry is read by mn_inc alone with check type 5.
        DataRow lastBsMnLpnRow = this.checkHelper.checkData("bs_mn_lpn", queryP, 5L);
        BigDecimal remainQty = lastBsMnLpnRow.getNumeric("remain_qty");
        String lpnMoCode =  lastBsMnLpnRow.getString("mn_code");
        // The quantity may not exceed what is left on the entry; for example remain_qty 100
        // accepts 100 and refuses 120.
        boolean moreBool = NumberUtils.greater(qty, remainQty);
        BusinessAssertion.isFalse(moreBool, this.messageHelper.getAsFormat("smt.msg.0231", qty, remainQty));
        queryP.clear();
        queryP.setObject("org_code",orgCode);
        queryP.setObject("mo_code",moCodeT);
        DataRow bsMotRow = this.checkHelper.checkData("bs_mo", queryP, 5L);
        // Only when the label belongs to another order are the MES transfer quantity check and the
        // WMS return quantity check run, using the target order's phase.
        if(!StringUtils.equals(lpnMoCode,moCodeT)){
            //当用料工单和标签绑定工单不一致时, 投产BACK
            //MES的基础校验
            DataRow invokeParams = DataRowImpl.create();
            invokeParams.setObject("org_code",orgCode);
            invokeParams.setObject("phase_code",bsMotRow.getObject("phase_code"));
            invokeParams.setObject("mo_code",moCodeT);
            invokeParams.setObject("lpn_id",lastBsMnLpnRow.getObject("lpn_id"));
            // An entry without a label code passes "-" to the transfer check.
            invokeParams.setObject("lpn",lastBsMnLpnRow.existsAndNotEmpty("lpn") ? lastBsMnLpnRow.getObject("lpn") : "-");
            invokeParams.setObject("mn_inc",mnInc);
            invokeParams.setObject("qty",qty);
            this.mesTranMtrlQdCommonService.tranMtrlQdCheckQty(invokeParams);
            // 判断退货数量
            DataRow p = DataRowImpl.create();
            p.setString("aorg_code", orgCode);
            p.setLong("amn_inc",mnInc);
            p.setNumeric("artn_qty",qty);
            this.wmsBackCommonService.wmsCheckRtnQty(p);
        }
        //数量检验--校验推荐用量
        invokeMasCheckJLQty(params,qty);
        //序列号检验
        BigDecimal lpnInitQty = lastBsMnLpnRow.getNumeric("lpn_init_qty");
        String sql = "select 1 from bs_mn_sn_tree where mn_inc =:mn_inc";
        DataRow p = DataRowImpl.create();
        p.setLong("mn_inc",mnInc);
        boolean hasSnTree =this.masterDaoHelper.hasData(sql,p);
        // With a serial tree, only the full initial quantity can be saved directly; for example
        // lpn_init_qty 50 and qty 30 gives is_save n, qty 50 gives y, and no tree always gives y.
        if (hasSnTree && NumberUtils.notEqual(qty, lpnInitQty)) {//有序列号时输入数量需等于标签初始数量才可直接保存
            params.setString("is_save", "n");
        } else{
            params.setString("is_save", "y");
        }
    }

    /**
     * Runs the checks that must pass before save, in the order save relies on: the serial-scan
     * check when is_sav is y, then checkLpn, then checkInputQty, which needs the mn_inc and
     * mo_code that checkLpn writes.
     */
    public void checkBeforeSave(DataRow params) {
        //保存前检查当前整盘标签是否已扫描序列号
        if(params.existsAndNotEmpty("is_sav") && "y".equals(params.getString("is_sav"))) {
            List<DataRow> hasScanSnRowList = new ArrayList<>();
            //获取LPN下的序列号树表
            if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
                DataTable lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);
                hasScanSnRowList = lpnWholeTreeTable.stream().filter(x -> x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y")).collect(Collectors.toList());
            }
            boolean snListBool = (hasScanSnRowList.size() > 0);
            BusinessAssertion.isTrue(snListBool, this.messageHelper.getAsFormat("mes.msg.0729"));
        }
        //扫描标签上料检查
        checkLpn(params);
        //上料数量校验
        checkInputQty(params);
    }

    /**
     * Inside one master transaction: collects the scanned serial rows, loads source and target
     * data, clears the entry's mix selections, handles MSD and feeder binding, then closes the old
     * entry and writes the new one either directly (same order, or WMS off) or through WMS back
     * and feed services. When WMS is off it recomputes feeding status. Any exception aborts the
     * whole move.
     */
    @MasterTransactional
    public void save(DataRow params){

        //参数校验
        checkHelper.checkParams(params, new String[] {
            "org_code", "ph_code_t", "mo_code_t", "wp_code_t", "lpn", "qty", "mn_inc", "lpn_mtrl_code","main_code"
        }, 5);
        String orgCode = params.getString("org_code");
        String moCodeT = params.getString("mo_code_t");
        String wpCodeT = params.getString("wp_code_t");
        String mainCode = params.getString("main_code");
        BigDecimal qty = params.getNumeric("qty");
        String lpn = params.getString("lpn");
        // is_batch defaults to n and is written back; the WMS calls turn y into is_update_mo n.
        String isBatch = params.existsAndNotEmpty("is_batch") ? params.getString("is_batch") : "n";
        params.setObject("is_batch",isBatch);

        // 保存前数据准备
        // 已投料LPN的序列号信息
        DataTable hasScanSnTable = new DataTable();
        // 已投料LPN的序列号树表信息
        DataTable hasScanSnTreeTable = new DataTable();
        // With a cached tree, hasScanSnTable holds the rows marked has_scan and hasScanSnTreeTable
        // adds every sub-row beneath them; without it, both tables get the full tree read from the
        // database below this label.
        if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
            DataTable lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);
            List<DataRow> lpnWholeTreeRowList = new ArrayList<>(lpnWholeTreeTable.getRows());
            // 包括此次的序列号已投料的序列号
            List<DataRowImpl> hasScanRowList = lpnWholeTreeTable.stream()
                .filter(x -> x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y"))
                .collect(Collectors.toList());
            hasScanSnTable.addRows(hasScanRowList);
            // 递归所有序列号的子件序列号(包括此次已投的序列号)
            List<DataRow> tmpSnTreeRowList = new ArrayList<>();
            // Each scanned row is added before its descendants, so the tree list starts with the
            // scanned node and then its subtree.
            hasScanSnTable.forEach(x -> {
                long tmpMnInc = x.getLong("mn_inc");
                String tmpLpn = x.getString("lpn");
                tmpSnTreeRowList.add(x);
                smtInternalService.recursiveToGetSubTreeDown(tmpMnInc, tmpLpn, null, lpnWholeTreeRowList, tmpSnTreeRowList);
            });
            hasScanSnTreeTable.addRows(new ArrayList<>(tmpSnTreeRowList));
        } else {
            List<DataRow> currentSnTreeList = new ArrayList<>();
            smtInternalService.recursiveToGetBsMnSnTreeDown(params.getLong("mn_inc"), lpn, currentSnTreeList);
            hasScanSnTable.addRows(new ArrayList<>(currentSnTreeList));
            hasScanSnTreeTable.addRows(new ArrayList<>(currentSnTreeList));
        }
        // opt_src_type defaults to 48 unless the caller passes one.
        int optSrcType = 48;
        if(params.existsAndNotEmpty("opt_src_type")){
            optSrcType = params.getInt("opt_src_type");
        }
        DataRow externalParams = DataRowImpl.create();
        externalParams.setObject("opt_src_type",optSrcType);
        // 源信息
        String lpnId = params.getString("lpn_id");
        // Source data comes from the lpn_id that checkLpn stored in params.
        DataRow lpnBsLpnStockRow = getBsLpnStock(orgCode, lpnId);
        // 原始信息
        DataRow lpnLastBsMnLpnRow = invokeBsGetLpnLastMnInfo(orgCode, lpnId);
        String lpnMtrlCode = lpnBsLpnStockRow.getString("mtrl_code");
        DataRow lpnBsMtrlRow = getBsMtrl(orgCode, lpnMtrlCode, 5L);
        String lpnMoCode = lpnLastBsMnLpnRow.getString("mn_code");
        DataRow lpnBsMoRow = getBsMo(orgCode, lpnMoCode);
        // 目标信息
        DataRow moCodeTbsMoRow = getBsMo(orgCode, moCodeT);
        // created_date is set again from the target order because getBsMoMtrllocWithPosCodeT uses
        // it for its date window.
        params.setObject("created_date",moCodeTbsMoRow.getDate("created_date"));
        // The target location must exist for the stored main_code; if it does not, the call throws
        // before any row is changed.
        DataRow lpnPosCodeTargetRow = getBsMoMtrllocWithPosCodeT(params,mainCode);

        // 删除mes_mo_lpn_mix的订单勾选信息(根据本次的mn_inc删除所有之前降抄勾选的子LPN的绑定勾选信息)
        deleteMesMoLpnMix(lpnLastBsMnLpnRow.getLong("mn_inc"));

        //处理MSD箱码记录
        String isMsd = lpnBsMtrlRow.getString("is_msd");
        // MSD material goes through the WMS MSD check and dispose calls for the source label.
        if (StringUtils.equals(isMsd, "y")) {
            this.invokeWmsToDealWithMsd(orgCode, lpnLastBsMnLpnRow.getString("lpn_id"));
        }
        // 处理自动绑定没有解绑情况下数据处理
        this.unbindFeeder(lpnLastBsMnLpnRow);
        // 锁原始分录,确保最新数据
        lpnLastBsMnLpnRow = this.checkHelper.checkData("bs_mn_lpn", lpnLastBsMnLpnRow, 5L);
        DataRow updateBsMnLpnParam;
        DataRow insertBsMnLpnParam;
        //(1 用料单与标签绑定工单一致时)
        if (StringUtils.equals(lpnMoCode, moCodeT)) {
            //-------update bs_mn_lpn------- sql bs_mn_lpn_update
            updateBsMnLpnParam = updateBsMnLpnWithSameMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow);
            //刷新lpnLastBsMnLpnRow
            lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
            //-------delete bs_mn_sn_tree------- sql bs_mn_sn_tree_delete
            if (hasScanSnTable.isNotEmpty()) {
                // Removes the moved serials from the old entry's tree, and parents that lose all
                // children.
                deleteOldLpnBsMnSnTree(lpnLastBsMnLpnRow, hasScanSnTable, hasScanSnTreeTable);
            }
            //-------insert bs_mn_lpn------- sql bs_mn_lpn_insert
            insertBsMnLpnParam = addLpnBsMnLpnWithSameMoCode(params, qty, lpnBsLpnStockRow, lpnBsMtrlRow, lpnLastBsMnLpnRow, lpnPosCodeTargetRow);
            //-------insert bs_mn_sn_tree------- sql bs_mn_sn_tree_insert FOR循环
            if (hasScanSnTable.isNotEmpty()) {
                // Re-creates the moved serial tree under the new entry's mn_inc, hanging top nodes
                // under the label.
                addBsMnSnTree(insertBsMnLpnParam, hasScanSnTreeTable);
            }
            //-------insert bs_log------- sql bs_log_insert_back
            addBsLogBackWithSameMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow, updateBsMnLpnParam, params);
            //-------insert bs_log------- sql bs_log_insert_mp
            addBsLogMpWithSameMoCode(qty, moCodeT, lpnBsLpnStockRow, insertBsMnLpnParam, params);
        }

        //WMS前置步骤
        boolean isEnableWms = grantHelper.enableWms();

        //(2 用料单与标签绑定工单不一致时, 先投产BACK)
        if (!StringUtils.equals(lpnMoCode, moCodeT) && isEnableWms) {
            //输入参数: aback_qty--本次要投产Back的数量  amn_inc：降抄的源标签的分录流水
            invokeWmsBackValidateAndSave(params, qty, lpnLastBsMnLpnRow, hasScanSnTable);
            invokeWmsMpValidateAndSave(params, lpnBsLpnStockRow, lpnLastBsMnLpnRow, lpnPosCodeTargetRow, lpnBsMtrlRow);
        }

        //BACK步骤
        int oldLpnMpStat2 =0;
        // Without WMS the move is written here: close the old entry, remove moved serials, queue
        // and transaction rows for the return, the new entry, RC link, queue and transaction rows
        // for the feed, and logs.
        if (!StringUtils.equals(lpnMoCode, moCodeT) && !isEnableWms) {
            oldLpnMpStat2 = lpnLastBsMnLpnRow.getInt("lpn_mp_stat");
            //-------update bs_mn_lpn------- sql bs_mn_lpn_update_back
            updateBsMnLpnParam = updateBsMnLpnBackWithDifferentMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow);
            //刷新lpnLastBsMnLpnRow
            lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
            //-------delete bs_mn_sn_tree------- sql bs_mn_sn_tree_delete
            if (hasScanSnTable.isNotEmpty()) {
                //已投料LPN的序列号树表信息
                deleteOldLpnBsMnSnTree(lpnLastBsMnLpnRow, hasScanSnTable, hasScanSnTreeTable);
            }
            //-------insert bs_queue------- sql bs_queue_insert_back(FOR)
            List<DataRow> bsQueueBackRow = insertBsQueueBackWithDifferentMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow);
            //-------insert bs_mtrl_tran-------sql bs_mtrl_tran_insert_back
            insertBsMtrlTranBackWithDifferentMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow, bsQueueBackRow.get(0));
            //-------insert bs_log------- sql bs_log_insert_back
            insertBsLogBackWithDifferentMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow, updateBsMnLpnParam);
            //bs_rc_lpn 解析rc单号-bsGetLpnPartRcCode
            String aisRc = lpnBsLpnStockRow.getString("is_rc");
            String arcCode =null;
            if(StringUtils.equals(aisRc,"n")){
                arcCode= invokeBsGetLpnPartRcCode(orgCode, moCodeTbsMoRow, lpnBsLpnStockRow);
            }
            if (StringUtils.isNotEmpty(arcCode)) {
                aisRc = "y";
            }
            //-------insert bs_mn_lpn------- sql bs_mn_lpn_mp_insert
            insertBsMnLpnParam = insertBsMnLpnMpWithDifferentMoCode(params, qty, aisRc, lpnBsLpnStockRow, lpnBsMtrlRow, lpnLastBsMnLpnRow, lpnPosCodeTargetRow);
            //-------insert bs_mn_sn_tree------- sql bs_mn_sn_tree_insert FOR循环
            if (hasScanSnTable.isNotEmpty()) {
                addBsMnSnTree(insertBsMnLpnParam, hasScanSnTreeTable);
            }
            //-------insert bs_rc_lpn------- sql bs_rc_lpn_insert
            if(StringUtils.isNotEmpty(arcCode)) {
                // The link row needs the new entry's mn_inc, so it is written only after that
                // entry is inserted.
                addBsRcLpn(orgCode, arcCode, insertBsMnLpnParam.getLong("mn_inc"), lpnBsLpnStockRow);
            }
            //-------insert bs_queue-------sql bs_queue_insert_mp
            List<DataRow> bsQueueMpDataRow = insertBsQueueMpWithDifferentMoCode(params, qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow, moCodeTbsMoRow, lpnPosCodeTargetRow);
            //-------insert bs_mtrl_tran-------sql bs_mtrl_tran_insert_mp
            insertBsMtrlTranMpWithDifferentMoCode(params, qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow, bsQueueMpDataRow.get(0));
            //-------insert bs_log------- sql bs_log_insert_mp
            insertBsLogMpWithDifferentMoCode(qty, moCodeT, lpnBsLpnStockRow, insertBsMnLpnParam);
        }

        //未启用WMS时更新工单投料状态
        if (!isEnableWms) {
            //mes_update_mo_mp_stat_for_bl
            DataRow p = DataRowImpl.create();
            p.setObject("aorg_code",orgCode);
            p.setObject("amo_code",moCodeT);
            p.setObject("aevt_code","EVT_MES00017");
            this.mesUpdateMoMpStatForBl(p);
            int moStat = lpnBsMoRow.getInt("mo_stat");
            // The source order is rechecked for returned material only when its mo_stat is not 4
            // and the old entry had feeding status 1; p is reused, so the same event code applies.
            if (moStat != 4) {
                if (oldLpnMpStat2 == 1) {
                    //mes_update_mo_mp_stat_for_rtn
                    p.setObject("amo_code", lpnBsMoRow.getObject("mo_code"));
                    this.mesUpdateMoMpStatForRtn(p);
                }
            }
        }
    }

    /**
     * 降抄插入bs_rc_lpn
     * @param newLpnBsStockRow
     */
    private void addBsRcLpn(String orgCode,String arcCode,long mnInc,DataRow newLpnBsStockRow) {
        // A new uuid keys the link between the RC code, the label and the new entry's mn_inc.
        DataRow insertP = DataRowImpl.create();
        insertP.setObject("rc_lpn_id",this.uuidHelper.next());
        insertP.setObject("org_code",orgCode);
        insertP.setObject("rc_code",arcCode);
        insertP.setObject("lpn_id",newLpnBsStockRow.getObject("lpn_id"));
        insertP.setObject("lpn",newLpnBsStockRow.getObject("lpn"));
        insertP.setObject("mn_inc",mnInc);
        this.masterDaoHelper.insertTable("bs_rc_lpn", insertP);
    }


    /**
     *     ---解析标签是否属于RC单---
     * 按现在的标签物料与目标工单来解析是否有rc单
     */
    private String invokeBsGetLpnPartRcCode(String orgCode, DataRow moCodeTargetBsMoRow, DataRow newLpnBsLpnStockRow) {
        // Resolves an RC code for the label against the target order's customer and product; the
        // source order (amn_code) is passed as null, and a result without rc_code gives null.
        String rcCode=null;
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
     *  删除分录下的订单勾选信息
     */
    private void deleteMesMoLpnMix(long mnInc) {
        // Deletes every selection row of the entry, whatever its remaining quantity.
        String sql = "delete from mes_mo_lpn_mix where mn_inc=:mn_inc";
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc", mnInc);
        this.masterDaoHelper.update(sql, p);
    }

    /**
     * 根据工单退料后更新工单投料状态
     * 一单多批号的情况下，只有在所有批号工位都退完料了，才重置投料状态
     *
     * @param params aorg_code, amo_code, aevt_code
     */
    @MasterTransactional
    public void mesUpdateMoMpStatForRtn(DataRow params) {
        // Recomputes an order's feeding status after material leaves it. From status 0 nothing
        // changes. With no entries in feeding status 1, 2 or 3 left, the status goes to 0 and the
        // begin date is cleared. If it was 2 and some required location is no longer online, it
        // goes to 1. For example required {A, B} with only A online and status 2 gives 1.
        checkHelper.checkParams(params,new String[] {"aorg_code","amo_code",},5);
        String orgCode = params.getString("aorg_code");
        String moCode = params.getString("amo_code");

        // Without aevt_code the log gets "." as its event code.
        String evtCode = ".";
        if(params.existsAndNotEmpty("aevt_code")) {
             evtCode = params.getString("aevt_code");
        }

        String flg = "n"; // 是否执行更新
        int newMoMpStat = 0;
        DataRow bsMoRow = getBsMo(orgCode, moCode);
        int moMpStat = bsMoRow.getInt("mo_mp_stat");
        if (0 != moMpStat) {
            DataTable mtrllocAsMlTable = this.getMtrllocAsMl(orgCode, moCode); // 用料信息
            DataTable bsMnLpnForRtnAsClTable = this.getBsMnLpnForRtnAsCl(orgCode, moCode); // 当前在线库存
            if (bsMnLpnForRtnAsClTable.isEmpty()) { // 所有批号工位都退完料了
                flg = "y";
            } else {
                List<String> mlStringList = new ArrayList<>();
                if (mtrllocAsMlTable.isNotEmpty()) {
                    mtrllocAsMlTable.forEach(x -> {
                        // Each location key joins process, unit, device and main code; missing
                        // fields count as empty strings so both lists build keys the same way.
                        String wpCode = DataRowUtils.getStringOrOldDef(x, "wp_code", "");
                        String wuCode = DataRowUtils.getStringOrOldDef(x, "wu_code", "");
                        String devCode = DataRowUtils.getStringOrOldDef(x, "dev_code", "");
                        String mainCode = DataRowUtils.getStringOrOldDef(x, "main_code", "");
                        mlStringList.add(wpCode + wuCode + devCode + mainCode);
                    });
                }
                List<String> clStringList = new ArrayList<>();
                if (bsMnLpnForRtnAsClTable.isNotEmpty()) {
                    bsMnLpnForRtnAsClTable.forEach(x -> {
                        String wpCode = DataRowUtils.getStringOrOldDef(x, "wp_code", "");
                        String wuCode = DataRowUtils.getStringOrOldDef(x, "wu_code", "");
                        String devCode = DataRowUtils.getStringOrOldDef(x, "dev_code", "");
                        String mainCode = DataRowUtils.getStringOrOldDef(x, "main_code", "");
                        clStringList.add(wpCode + wuCode + devCode + mainCode);
                    });
                }
                // removeAll drops every required key that has an online entry, leaving only
                // locations with nothing online.
                mlStringList.removeAll(clStringList); // 取未上线的工单用料信息
                // A missing location moves status 2 back to 1; status 1 with missing locations is
                // left as it is.
                if (mlStringList.size() > 0 && moMpStat == 2) {
                    flg = "y";
                    newMoMpStat = 1;
                }
            }
        }
        if (StringUtils.equals(flg, "y")) {
            DataRow updateBsMoParam = DataRowImpl.create();
            updateBsMoParam.setObject("mo_mp_stat",newMoMpStat);
            updateBsMoParam.setObject("old_mo_mp_stat",bsMoRow.getObject("mo_mp_stat"));
            // Only a reset to 0 also clears mo_mp_bdate.
            if (newMoMpStat == 0) {
                updateBsMoParam.setNull("mo_mp_bdate");
                updateBsMoParam.setObject("old_mo_mp_bdate",bsMoRow.getObject("mo_mp_bdate"));
            }
            // Either outcome clears mo_mp_edate and sets pm_dpart to zero.
            updateBsMoParam.setNull("mo_mp_edate");
            updateBsMoParam.setObject("old_mo_mp_edate",bsMoRow.getObject("mo_mp_edate"));
            updateBsMoParam.setObject("pm_dpart",BigDecimal.ZERO);
            updateBsMoParam.setObject("old_pm_dpart",bsMoRow.getObject("pm_dpart"));
            updateBsMoParam.setObject("old_org_code",orgCode);
            updateBsMoParam.setObject("old_mo_code",moCode);
            // The update row holds the new values next to old_* values, and the same row is copied
            // into the document log below with doc_src_type 3.
            this.masterDaoHelper.updateTable("bs_mo",updateBsMoParam);
            BsLogDto bsLogDto = new BsLogDto();
            DataRow body = bsLogDto.getBody();
            body.setString("org_code", orgCode);
            body.setString("evt_code", evtCode);
            body.setDate("evt_date", this.masterDaoHelper.getServerDateTime());
            body.setString("evt_by", this.requestHelper.getUser().getUserCode());
            body.setString("doc_code", moCode);
            body.setInt("doc_src_type", 3);
            bsLogDto.add("bs_mo").addAll(updateBsMoParam);
            this.bsService.insertBsDocLog(bsLogDto);
        }
    }

    /*
     * @Description 根据工单下料更新工单投料状态
     */
    @MasterTransactional
    public void mesUpdateMoMpStatForBl(DataRow params) {
        // Recomputes feeding status after material is issued. Status 2 is left alone. When every
        // required location has an entry in status 1 or 2, the status becomes 2; otherwise status
        // 0 becomes 1. For example required {A, B} with both online gives 2, only A online from 0
        // gives 1, and only A online from 1 changes nothing.
        checkHelper.checkParams(params,new String[] {"aorg_code","amo_code"},5);
        String orgCode = params.getString("aorg_code");
        String moCode = params.getString("amo_code");
        String evtCode = ".";
        if(params.existsAndNotEmpty("aevt_code")) {
            evtCode = params.getString("aevt_code");
        }
        String flg = "n"; // 是否执行更新
        int newMoMpStat = 0;

        DataRow bsMoRow = getBsMo(orgCode, moCode);
        int moMpStat = bsMoRow.getInt("mo_mp_stat");
        if (2 != moMpStat) {
            DataTable mtrllocAsMlTable = this.getMtrllocAsMl(orgCode, moCode);
            List<String> mlStringList = new ArrayList<>();
            if (mtrllocAsMlTable.isNotEmpty()) {
                mtrllocAsMlTable.forEach(x -> {
                    String wpCode = DataRowUtils.getStringOrOldDef(x, "wp_code", "");
                    String wuCode = DataRowUtils.getStringOrOldDef(x, "wu_code", "");
                    String devCode = DataRowUtils.getStringOrOldDef(x, "dev_code", "");
                    String mainCode = DataRowUtils.getStringOrOldDef(x, "main_code", "");
                    mlStringList.add(wpCode + wuCode + devCode + mainCode);
                });
            }
            DataTable bsMnLpnForBlAsClTable = this.getBsMnLpnForBlAsCl(orgCode, moCode);
            List<String> clStringList = new ArrayList<>();
            if (bsMnLpnForBlAsClTable.isNotEmpty()) {
                bsMnLpnForBlAsClTable.forEach(x -> {
                    String wpCode = DataRowUtils.getStringOrOldDef(x, "wp_code", "");
                    String wuCode = DataRowUtils.getStringOrOldDef(x, "wu_code", "");
                    String devCode = DataRowUtils.getStringOrOldDef(x, "dev_code", "");
                    String mainCode = DataRowUtils.getStringOrOldDef(x, "main_code", "");
                    clStringList.add(wpCode + wuCode + devCode + mainCode);
                });
            }
            // The remaining keys are required locations with no entry in feeding status 1 or 2.
            mlStringList.removeAll(clStringList);
            if (mlStringList.isEmpty()) {
                //所有用料信息都已在线，即全部投料
                flg = "y";
                newMoMpStat = 2; // 投料齐工单
            } else if (moMpStat == 0) {
                flg = "y";
                newMoMpStat = 1; // 投料未齐工单
            }
        }
        if (StringUtils.equals(flg, "y")) {
            Date now = this.masterDaoHelper.getServerDateTime();
            // Missing begin or end dates fall back to the server time, so an order reaching status
            // 2 for the first time gets bdate and edate both set to now.
            java.util.Date moMpBdate = bsMoRow.existsAndNotEmpty("mo_mp_bdate") ? bsMoRow.getDate("mo_mp_bdate") : now;
            java.util.Date moMpEdate = bsMoRow.existsAndNotEmpty("mo_mp_edate") ? bsMoRow.getDate("mo_mp_edate") : now;
            DataRow updateBsMoParam = DataRowImpl.create();
            updateBsMoParam.setInt("mo_mp_stat",newMoMpStat);
            updateBsMoParam.setObject("old_mo_mp_stat",bsMoRow.getObject("mo_mp_stat"));
            updateBsMoParam.setObject("mo_mp_bdate",moMpBdate);
            updateBsMoParam.setObject("old_mo_mp_bdate",bsMoRow.getObject("mo_mp_bdate"));
            // On completion mo_mp_edate becomes now, and pm_dpart is CoreUtils.differenceOfMin
            // over the begin date and the stored end date, or now when none is stored.
            if (newMoMpStat == 2) {
                updateBsMoParam.setObject("mo_mp_edate",now);
                updateBsMoParam.setObject("old_mo_mp_edate",bsMoRow.getObject("mo_mp_edate"));
                BigDecimal gap = CoreUtils.differenceOfMin(moMpBdate, moMpEdate);
                updateBsMoParam.setObject("pm_dpart",gap);
                updateBsMoParam.setObject("old_pm_dpart",bsMoRow.getObject("pm_dpart"));
            }
            updateBsMoParam.setObject("old_org_code",orgCode);
            updateBsMoParam.setObject("old_mo_code",moCode);
            this.masterDaoHelper.updateTable("bs_mo",updateBsMoParam);
            BsLogDto bsLogDto = new BsLogDto();
            DataRow body = bsLogDto.getBody();
            body.setString("org_code", orgCode);
            body.setString("evt_code", evtCode);
            body.setString("doc_code", moCode);
            body.setInt("doc_src_type", 3);
            bsLogDto.add("bs_mo").addAll(updateBsMoParam);
            this.bsService.insertBsDocLog(bsLogDto);
        }
    }

    /*
     * @Description 降抄上料时，校验序列号
     */
    public void checkScanSn(DataRow params, int srcType){
        // Validates one scanned serial for a label with a serial tree and marks it has_scan y in
        // lpn_whole_tree_table, the shared tree cached in params across scans. It refuses serials
        // already scanned, serials below or above a scanned one, and a partial quantity once the
        // scan would complete the label. srcType 1 selects mes.msg.1806, any other value
        // smt.msg.0229.
        checkHelper.checkParams(params, new String[] {"org_code", "sn_qrcode", "lpn", "qty", "mn_inc"}, 5);
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");
        String snQrcode = params.getString("sn_qrcode");
        BigDecimal qty = params.getNumeric("qty");
        long mnInc = params.getLong("mn_inc");
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setLong("mn_inc", mnInc);
        // The entry is read with check type 1, and its lpn_init_qty is used by the
        // partial-quantity rule below.
        DataRow lastBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 1L); // 分录
        BigDecimal lpnInitQty = lastBsMnLpnRow.getNumeric("lpn_init_qty"); //初始数量

        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", snQrcode);
        String sn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("sn", sn);

        // The serial must be a node of this entry's tree; the first matching row supplies its
        // parent for isLastSn.
        DataTable snTable = this.getBsMnSnTreeWithSnAndMnInc(mnInc, sn);
        BusinessAssertion.isFalse(snTable.isEmpty(), this.messageHelper.getAsFormat("smt.msg.0226", sn, lpn));
        DataRow snRow = snTable.get(0);

        DataTable lpnWholeTreeTable = new DataTable();

        List<DataRow> lpnWholeTreeRowList = new ArrayList<>();
        // The first scan builds the tree from the database downward and upward from the label,
        // gives the table column attributes and caches it; later scans reuse the cached rows, so
        // earlier has_scan marks are kept.
        if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
            lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);
            lpnWholeTreeRowList.addAll(lpnWholeTreeTable.getRows());
        } else {
            this.smtInternalService.recursiveToGetBsMnSnTreeDown(mnInc, lpn, lpnWholeTreeRowList);
            this.smtInternalService.recursiveToGetBsMnSnTreeUp(mnInc, lpn, lpnWholeTreeRowList);
            lpnWholeTreeTable.addRows(new ArrayList<>(lpnWholeTreeRowList));
            this.addTableColumnAttributes(lpnWholeTreeTable);
            params.setObject("lpn_whole_tree_table", lpnWholeTreeTable);
        }

        // 已投料的序列号信息
        List<DataRow> hasScanSnRowList = new ArrayList<>();
        // 未投料的序列号信息
        List<DataRow> unScanSnRowList = new ArrayList<>();
        // Rows are split by their has_scan flag; only y counts as scanned.
        lpnWholeTreeRowList.stream().forEach(x -> {
            boolean tmp = x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y");
            if (tmp) {
                hasScanSnRowList.add(x);
            } else {
                unScanSnRowList.add(x);
            }
        });

        // 输入的序列号已经存在表格中
        boolean isHasScanSn = hasScanSnRowList.stream().anyMatch(x -> StringUtils.equals(x.getString("lpn"), sn));
        if (isHasScanSn) {
            String msg = this.messageHelper.getAsFormat("smt.msg.0227", sn);
            throw new BusinessException(msg);
        }

        // 递归得到表格中当前序列号和所有子阶序列号在列表中的信息
        List<DataRow> hasScanSnTreeRowList = new ArrayList<>();
        // The descendants of all scanned serials are collected; if the new serial is among them,
        // an ancestor was already scanned and the message names its parent.
        hasScanSnRowList.forEach(x -> {
            this.smtInternalService.recursiveToGetSubTreeDown(x.getLong("mn_inc"), x.getString("lpn"), null, lpnWholeTreeRowList, hasScanSnTreeRowList);
        });

        // 表格中有序列号是输入序列号的下阶序列号，则不允许扫描
        Optional<DataRow> containsSnOptional = hasScanSnTreeRowList.stream().filter(x -> StringUtils.equals(x.getString("lpn"), sn)).findFirst();
        if (containsSnOptional.isPresent()) {
            DataRow tmpRow = containsSnOptional.get();
            String msg = this.messageHelper.getAsFormat("smt.msg.0228", tmpRow.getString("ext_lpn"), sn);
            throw new BusinessException(msg);
        }

        // 输入序列号的子阶序列号在表格中，则不允许扫描
        List<DataRow> currentSnTreeRowList = new ArrayList<>();
        // Each descendant of the new serial that is already scanned (same mn_inc and serial) makes
        // the scan fail, because the parent would include it twice.
        this.smtInternalService.recursiveToGetSubTreeDown(mnInc, sn, null, lpnWholeTreeRowList, currentSnTreeRowList);
        currentSnTreeRowList.forEach(x -> {
            long tmpCurrentMnInc = x.getLong("mn_inc");
            String currentSn = x.getString("lpn");
            Optional<DataRow> findFirstOptional = hasScanSnRowList.stream().filter(scanSnRow -> scanSnRow.getLong("mn_inc") == tmpCurrentMnInc && StringUtils.equals(scanSnRow.getString("lpn"), currentSn)).findFirst();
            if (findFirstOptional.isPresent()) {
                DataRow tmpRow = findFirstOptional.get();
                String msg = this.messageHelper.getAsFormat("smt.msg.0228", sn, tmpRow.getString("lpn"));
                throw new BusinessException(msg);
            }
        });

        boolean isLastOneOrIsTop = false;
        // 递归检查当前序列号在未扫列表中，是否为最后一个或者是来源LPN中的顶阶序列号
        isLastOneOrIsTop = isLastSn(lpn, snRow, unScanSnRowList);
        if (isLastOneOrIsTop && NumberUtils.less(qty, lpnInitQty)) {
            if (srcType == 1) {
               // 输入数量不等于标签初始数量，请检查！数量：[?1]，标签初始数量：[?2]
                String msg = this.messageHelper.getAsFormat("mes.msg.1806", qty, lpnInitQty);
                throw new BusinessException(msg);
            } else {
                String msg = this.messageHelper.getAsFormat("smt.msg.0229", qty, lpnInitQty);
                throw new BusinessException(msg);
            }
        }

        // Every row carrying this serial is marked, then the table is rebuilt from the list and
        // stored again so the next scan and save see the mark.
        lpnWholeTreeRowList.stream().filter(x -> StringUtils.equals(x.getString("lpn"), sn)).forEach(x -> {
            x.setObject("has_scan", "y");
        });
        lpnWholeTreeTable.clear();
        lpnWholeTreeTable.addRows(new ArrayList<>(lpnWholeTreeRowList));
        this.addTableColumnAttributes(lpnWholeTreeTable);
        params.setObject("lpn_whole_tree_table", lpnWholeTreeTable);
    }

    /**
     * Walks upward from a serial: an unscanned sibling under the same parent gives false; a parent
     * equal to the label gives true; otherwise the parent is looked up among unscanned rows of the
     * same mn_inc and checked the same way, and a parent not found there gives true. For example
     * L>A>{A1,A2} with A2 unscanned gives false for A1.
     */
    private boolean isLastSn(String lpn,DataRow snRow,List<DataRow> unScanSnRowList) {
        boolean result = false;
        String currentSn = snRow.getString("lpn");
        String currentSnExtLpn = snRow.getString("ext_lpn");

        List<DataRow> brotherRowList = unScanSnRowList.stream()
            .filter(x -> StringUtils.equals(x.getString("ext_lpn"), currentSnExtLpn) && !StringUtils.equals(x.getString("lpn"), currentSn))
            .collect(Collectors.toList());
        if (brotherRowList.size() > 0) {
            result = false;
        } else if (StringUtils.equals(currentSnExtLpn, lpn) && brotherRowList.size() <= 0) {
            result = true;
        } else {
            Optional<DataRow> findFirstOptional = unScanSnRowList.stream().filter(x -> x.getLong("mn_inc") == snRow.getLong("mn_inc") && StringUtils.equals(x.getString("lpn"), currentSnExtLpn)).findFirst();
            if (findFirstOptional.isPresent()) {
                DataRow tmp = findFirstOptional.get();
                result = isLastSn(lpn,tmp,unScanSnRowList);
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Column attributes come from the first row's keys and types only; an empty table is left
     * without attributes.
     */
    private void addTableColumnAttributes(DataTable table) {
        if (table.isNotEmpty()) {
            DataRow tmpRow = table.get(0);
            Params tmpP = new Params(tmpRow);
            for (String key : tmpP.keySet()) {
                Attribute attribute = tmpP.getAttribute(key);
                table.setColumnAttribute(new ColumnAttribute(attribute.getName(), attribute.getType()));
            }
        }
    }

    /**
     * Writes the target process's distinct material codes as one comma-separated string into
     * all_mtrl_code, or null when the process has none.
     */
    public void allMtrlCode(DataRow dsParams) {
        checkHelper.checkParams(dsParams, new String[]{"org_code", "mo_code_t" , "wp_code_t"},5);
        String sql = "select distinct mtrl_code from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code_t and wp_code = :wp_code_t";
        DataTable allMtrlCodeTable = this.masterDaoHelper.select(sql, dsParams);
        if(allMtrlCodeTable.isNotEmpty()) {
            List<String> allMtrlCode = allMtrlCodeTable.stream().map(row -> row.getString("mtrl_code")).collect(Collectors.toList());
            dsParams.setString("all_mtrl_code",String.join(",",allMtrlCode));
        } else {
            dsParams.setString("all_mtrl_code", null);
        }
    }

    /**
     * 查询工单排程的线体编号
     * @param params
     */
    public void getBsMoSched(DataRow params) {
        // Check type 0 is used and a null result is handled, so an order without schedule leaves
        // pl_code_t unchanged.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mo_code", params.getString("mo_code_t"));
        DataRow dsMoSched = checkHelper.checkData("bs_mo_sched", dataRow, 0);
        if(dsMoSched != null && dsMoSched.existsAndNotEmpty("pl_code")) {
            params.setString("pl_code_t",dsMoSched.getString("pl_code"));
        }

    }

    /**
     * mas_check_jl_qty
     */
    public void masCheckJLQty(DataRow inParams){
        // Refuses a quantity above what is available for a material on an order, when phase
        // parameter mesp0111 is non-zero. Available is issued label quantity (lpn_init_qty minus
        // bk_qty minus overbk_qty) minus nn_qty when mesp0111 is 1, or minus tn_qty otherwise. For
        // example bl_qty 500 and tn_qty 300 give 200: 250 is refused, 150 passes, and 0 available
        // refuses any amount.
        checkHelper.checkParams(inParams, new String[]{"aorg_code", "amo_code", "amtrl_code", "aqd_qty"},5);
        String moCode = inParams.getString("amo_code");
        String orgCode = inParams.getString("aorg_code");
        String mtrlCode = inParams.getString("amtrl_code");
        BigDecimal aqdQty = inParams.getNumeric("aqd_qty");

        DataRow p = DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",inParams.getObject("amo_code"));
        DataRow dsMo = this.checkHelper.checkData("bs_mo", p, 1L);
        int bsp0001 =   this.bsPhasePrmService.getInt(orgCode, dsMo.getString("phase_code"), "bsp0001",true);
        int mesp0111 = this.bsPhasePrmService.getInt(orgCode, dsMo.getString("phase_code"), "mesp0111",true);
        if(0 != mesp0111) {
            // The a-prefixed keys are added to the same row that located the order, and the
            // queries bind by these names.
            p.setObject("aorg_code",orgCode);
            p.setObject("amo_code",inParams.getObject("amo_code"));
            p.setObject("amtrl_code", inParams.getObject("amtrl_code"));
            DataRow dsMn = null;
            // bsp0001 1 sums only rows of this material; any other value sums all materials that
            // share a main code with it on the order.
            if (1 == bsp0001) {
                String sql = "with tmp_tn as(\n" +
                    "  select sum(tn_qty) tn_qty,sum(nn_qty) nn_qty   from bs_mn_mtrl \n" +
                    "  where org_code=:aorg_code and mn_code=:amo_code and mtrl_code=:amtrl_code\n" +
                    "  and created_date between :mo_created_date and :current_date\n" +
                    "),\n" +
                    "tmp_bl as (\n" +
                    "  select sum(lpn_init_qty-bk_qty-overbk_qty) bl_qty from bs_mn_lpn   \n" +
                    "  where org_code=:aorg_code and mn_code=:amo_code and mtrl_code=:amtrl_code\n" +
                    "  and mn_out_date between :mo_created_date and :current_date\n" +
                    ") \n" +
                    "select a.*,case when b.bl_qty is null then 0 else b.bl_qty end bl_qty from tmp_tn a,tmp_bl b";
                p.setObject("mo_created_date", dsMo.getObject("created_date"));
                // current_date is one day past server time, so rows created today fall inside the
                // window.
                p.setObject("current_date", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
                dsMn = this.masterDaoHelper.selectOne(sql,p);
            } else {
                String sql = "with tmp_main as (\n" +
                    "  select main_code from bs_mn_mtrl \n" +
                    "  where org_code=:aorg_code and mn_code=:amo_code and mtrl_code=:amtrl_code\n" +
                    "  and created_date between :mo_created_date and :current_date\n" +
                    "  group by main_code\n" +
                    "),\n" +
                    "tmp_tn as(\n" +
                    "  select sum(tn_qty) tn_qty,sum(nn_qty) nn_qty from bs_mn_mtrl a\n" +
                    "  inner join tmp_main b on a.main_code=b.main_code\n" +
                    "  where org_code=:aorg_code and mn_code=:amo_code\n" +
                    "  and created_date between :mo_created_date and :current_date\n" +
                    "),\n" +
                    "tmp_bl as (\n" +
                    "  select sum(lpn_init_qty-bk_qty-overbk_qty) bl_qty from bs_mn_lpn a\n" +
                    "  inner join tmp_main b on a.main_code=b.main_code\n" +
                    "  where org_code=:aorg_code and mn_code=:amo_code\n" +
                    "  and mn_out_date between :mo_created_date and :current_date\n" +
                    ")\n" +
                    "select a.*,case when b.bl_qty is null then 0 else b.bl_qty end bl_qty from tmp_tn a,tmp_bl b";
                p.setObject("mo_created_date", dsMo.getObject("created_date"));
                p.setObject("current_date", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
                dsMn = this.masterDaoHelper.selectOne(sql,p);
            }
            // A null result throws mes.msg.1828 with the material, organisation and order.
            if (dsMn == null) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1828", mtrlCode, orgCode, moCode));
            } else {
                BigDecimal aqty = BigDecimal.ZERO;
                if (1 == mesp0111) {
                    aqty = NumberUtils.subtract(dsMn.getNumeric("bl_qty"), dsMn.getNumeric("nn_qty"));
                } else {
                    aqty = NumberUtils.subtract(dsMn.getNumeric("bl_qty"), dsMn.getNumeric("tn_qty"));
                }
                if (NumberUtils.lessEqual(aqty, BigDecimal.ZERO)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1829", mtrlCode, moCode));
                } else {
                    if (NumberUtils.greater(aqdQty,aqty)) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1830", aqdQty, mtrlCode, aqty));
                    }
                }
            }
        }
    }

    /**
     * Without a serial the query returns the whole tree of the entry; with one, only that node's
     * rows.
     */
    private DataTable getBsMnSnTreeWithSnAndMnInc(long mnInc, String sn) {
        DataRow p = DataRowImpl.create();
        StringBuilder sql = new StringBuilder(
            "select mn_inc ,lpn ,ext_lpn ,remark \n" +
                "    from bs_mn_sn_tree a\n" +
                "    where a.mn_inc =:mn_inc \n");
        if (StringUtils.isNotEmpty(sn)) {
            sql.append(" and lpn=:sn \n");
            p.setString("sn", sn);
        }
        p.setLong("mn_inc", mnInc);
        return this.masterDaoHelper.select(sql.toString(), p);
    }

    /**
     * Distinct online placements for returns: entries in feeding status 1, 2 or 3, with an empty
     * or null unit shown as "-" to match the required-location keys.
     */
    private DataTable getBsMnLpnForRtnAsCl(String orgCode, String moCode) {
        String sql = "select distinct  wp_code,case when wu_code is null or wu_code='' then N'-' else wu_code end wu_code,dev_code,main_code \n" +
                     "from bs_mn_lpn  \n" +
                     "where org_code=:aorg_code and mn_code=:amo_code and lpn_mp_stat in (1,2,3)";
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("amo_code", moCode);
        return this.masterDaoHelper.select(sql, p);
    }

    /**
     * Same placements for issues, but only entries in feeding status 1 or 2 count as online.
     */
    private DataTable getBsMnLpnForBlAsCl(String orgCode, String moCode) {
        String sql = "select distinct  wp_code,case when wu_code is null or wu_code='' then N'-' else wu_code end wu_code,dev_code,main_code \n" +
                     "from bs_mn_lpn  \n" +
                     "where org_code=:aorg_code and mn_code=:amo_code and lpn_mp_stat in (1,2)";
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("amo_code", moCode);
        return this.masterDaoHelper.select(sql, p);
    }

    private DataTable getMtrllocAsMl(String orgCode, String moCode) {
        // Required placements of an order: main locations of material with mtrl_spcl 1, 4 or 5,
        // joined to the active units of their process; a process with no active unit gets "-", and
        // one with several units yields one row per unit.
        String sql = "with tmp_wu as (\n" +
                     "  select distinct b.wp_code, a.wu_code\n" +
                     "  from bs_mo_prog_wp a\n" +
                     "  inner join bs_mo_tpwp b on a.mo_tpwp_id = b.mo_tpwp_id\n" +
                     "  where b.org_code =:aorg_code and b.mo_code =:amo_code and a.wp_stat in (1, 2, 3, 5) and a.is_cancel = 'n' \n" +
                     ")\n" +
                     "select distinct a.wp_code, case when b.wu_code is null then N'-' else b.wu_code end wu_code, a.dev_code, main_code\n" +
                     "from bs_mo_mtrlloc a \n" +
                     "left join tmp_wu b on a.wp_code = b.wp_code \n" +
                     "inner join bs_mtrl c on a.org_code = c.org_code and a.mtrl_code = c.mtrl_code\n" +
                     "where a.org_code =:aorg_code and mo_code =:amo_code and is_main = 'y' and c.mtrl_spcl in (1, 4, 5)";
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("amo_code", moCode);
        return this.masterDaoHelper.select(sql, p);
    }

    /**
     * Feed log for the non-WMS path: the stock moves from loc_stat 1 to 2 and its quantity from
     * qty to zero, recorded against the target order with event EVT_WMS00030.
     */
    private void insertBsLogMpWithDifferentMoCode(BigDecimal qty,String moCodeT,DataRow bsLpnStockRow,DataRow updateBsMnLpnRow) {
        BsLogDto bsLogDto = new BsLogDto();
        DataRow body = bsLogDto.getBody();
        body.setObject("org_code",bsLpnStockRow.getObject("org_code"));
        body.setObject("evt_code","EVT_WMS00030");
        body.setObject("evt_date",this.masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", this.requestHelper.getUser().getUserCode());
        body.setObject("lpn_id",bsLpnStockRow.getString("lpn_id"));
        body.setObject("lpn",bsLpnStockRow.getString("lpn"));
        body.setObject("mtrl_code",bsLpnStockRow.getString("mtrl_code"));
        body.setObject("lpn_qty", BigDecimal.ZERO);
        body.setObject("lpn_qty_bf",qty);
        body.setObject("mo_code",moCodeT);
        DataRow bsLpnStockLog = DataRowImpl.create();
        bsLpnStockLog.setObject("old_loc_stat",1);
        bsLpnStockLog.setObject("loc_stat",2);
        bsLpnStockLog.setObject("old_lpn_qty",qty);
        bsLpnStockLog.setObject("lpn_qty",BigDecimal.ZERO);
        bsLogDto.add("bs_lpn_stock").addAll(bsLpnStockLog);
        bsLogDto.add("bs_mn_lpn").addAll(updateBsMnLpnRow);
        this.bsService.insertBsLog(bsLogDto);
    }

    /**
     * Feed transaction: outgoing (io_type 2) with type WMS0003 against the target order, reusing
     * the queue row's trx_code, trx_seq and opt_src_type and taking a fresh tran_inc.
     */
    private void insertBsMtrlTranMpWithDifferentMoCode(DataRow params,BigDecimal qty,DataRow bsLpnStockRow,DataRow lpnLastBsMnLpnRow,DataRow bsQueueRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",bsLpnStockRow.getObject("org_code"));
        p.setObject("trx_code",bsQueueRow.getObject("trx_code"));
        p.setObject("trx_seq",bsQueueRow.getObject("trx_seq"));
        p.setObject("trx_type","WMS0003");
        p.setObject("trx_date",this.masterDaoHelper.getServerDateTime());
        p.setObject("trx_by",this.requestHelper.getUser().getUserCode());
        p.setObject("opt_src_type",bsQueueRow.getObject("opt_src_type"));
        p.setObject("trx_qty",qty);
        p.setObject("io_type",2);
        p.setObject("mtrl_code",bsLpnStockRow.getObject("mtrl_code"));
        p.setObject("lpn_id",bsLpnStockRow.getObject("lpn_id"));
        p.setObject("lpn",bsLpnStockRow.getObject("lpn"));
        p.setObject("erp_lotno",bsLpnStockRow.getObject("erp_lotno"));
        p.setObject("sku_code",bsLpnStockRow.getObject("sku_code"));
        p.setObject("mo_code",params.getObject("mo_code_t"));
        p.setObject("store_code",bsLpnStockRow.getObject("store_code"));
        p.setObject("is_vmtran","n");
        p.setObject("ref_trx_seq",0);
        p.setObject("tran_inc",this.masterDaoHelper.getSequenceValue("tran_inc"));
        this.masterDaoHelper.insertTable("bs_mtrl_tran",p);
    }

    /**
     * Feed queue rows share one generated trx_code. Complex material gives one row per component
     * with trx_seq 1, 2, … and quantity board_qty × qty; for example board_qty 2 and qty 100 give
     * 200. Other material gives a single row with trx_seq 1. opt_src_type is always 48 here.
     */
    private List<DataRow> insertBsQueueMpWithDifferentMoCode(DataRow params,BigDecimal qty,DataRow bsLpnStockRow,DataRow lpnLastBsMnLpnRow,DataRow bsMoTrow,DataRow bsMoMtrllocWithPosCodeTrow) {
        //创建返回值结构
        String orgCode = bsLpnStockRow.getString("org_code");
        List<DataRow> queueRowList = new ArrayList<>();
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("dn_rule_code", "BS_TRX_CODE");
        String trxCode = this.bsService.createCode(p);

        DataRow bsQueueInsertP = DataRowImpl.create();
        bsQueueInsertP.setObject("org_code",orgCode);
        bsQueueInsertP.setObject("trx_code",trxCode);
        bsQueueInsertP.setObject("trx_date",this.masterDaoHelper.getServerDateTime());
        bsQueueInsertP.setObject("trx_by",this.requestHelper.getUser().getUserCode());
        bsQueueInsertP.setObject("trx_type","WMS0003");
        bsQueueInsertP.setObject("lpn_id",bsLpnStockRow.getObject("lpn_id"));
        bsQueueInsertP.setObject("lpn",bsLpnStockRow.getObject("lpn"));
        bsQueueInsertP.setObject("store_code",bsLpnStockRow.getObject("store_code"));
        bsQueueInsertP.setObject("quantity",qty);
        bsQueueInsertP.setObject("erp_lotno",bsLpnStockRow.getObject("erp_lotno"));
        bsQueueInsertP.setObject("sku_code",bsLpnStockRow.getObject("sku_code"));
        bsQueueInsertP.setObject("mo_code",params.getObject("mo_code_t"));
        bsQueueInsertP.setObject("erp_mo",bsMoTrow.getObject("erp_mo"));
        bsQueueInsertP.setObject("opt_src_type",48);
        bsQueueInsertP.setObject("main_code",bsMoMtrllocWithPosCodeTrow.getObject("main_code"));
        bsQueueInsertP.setObject("trx_post","n");
        bsQueueInsertP.setObject("is_del","n");
        bsQueueInsertP.setObject("o_inf_type",1);
        bsQueueInsertP.setObject("ref_trx_seq",0);
        bsQueueInsertP.setObject("merge_qty",BigDecimal.ZERO);
        bsQueueInsertP.setObject("post_num",BigDecimal.ZERO);
        //拼接所有新增分录
        DataTable bsComplexMtrlSumTable = getBsComplexMtrlSumBoardQtyList(orgCode,lpnLastBsMnLpnRow.getString("mtrl_code"));
        if(bsComplexMtrlSumTable.isNotEmpty()) {
            //新的分录序号
            BigDecimal trxSeq = BigDecimal.ONE;
            for(DataRowImpl dr : bsComplexMtrlSumTable.getRows()){
                String mtrlCode = dr.getString("mtrl_code");
                java.math.BigDecimal boardQty = dr.getNumeric("board_qty");
                //创建目标DataRow
                DataRow tmpP = DataRowImpl.create();
                tmpP.addAll(bsQueueInsertP);
                tmpP.setLong("queue_inc",this.masterDaoHelper.getSequenceValue("queue_inc"));
                tmpP.setNumeric("trx_seq",trxSeq);
                tmpP.setString("mtrl_code",mtrlCode);
                tmpP.setNumeric("quantity",NumberUtils.multiply(boardQty,qty));
                queueRowList.add(tmpP);
                trxSeq = NumberUtils.add(trxSeq,BigDecimal.ONE);
            }
        }else{
            bsQueueInsertP.setLong("queue_inc",this.masterDaoHelper.getSequenceValue("queue_inc"));
            bsQueueInsertP.setObject("trx_seq",BigDecimal.ONE);
            bsQueueInsertP.setObject("mtrl_code",lpnLastBsMnLpnRow.getObject("mtrl_code"));
            queueRowList.add(bsQueueInsertP);
        }
        queueRowList.forEach(x -> this.masterDaoHelper.insertTable("bs_queue",x));
        return queueRowList;
    }

    /**
     * Builds and inserts the target entry for the non-WMS different-order path: new mn_inc, source
     * type 2, out and feeding status 1, remaining quantity equal to the moved one, location fields
     * from the target location and receive and destination fields from the old entry. is_cmp_sku
     * compares SKUs ignoring case.
     */
    private DataRow insertBsMnLpnMpWithDifferentMoCode(DataRow params,java.math.BigDecimal qty,String aisRc,DataRow lpnBsStockRow,DataRow lpnBsMtrlRow,DataRow lpnLastBsMnLpnRow,DataRow bsMoMtrllocWithPosCodeT) {
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc",this.masterDaoHelper.getSequenceValue("mn_inc"));
        p.setObject("org_code",lpnBsStockRow.getObject("org_code"));
        p.setObject("mn_code",params.getString("mo_code_t"));
        p.setObject("mn_src_type",2);
        p.setObject("mn_out_by",this.requestHelper.getUser().getUserCode());
        p.setObject("mn_out_date",this.masterDaoHelper.getServerDateTime());
        p.setObject("lpn_id",lpnBsStockRow.getObject("lpn_id"));
        p.setObject("lpn",lpnBsStockRow.getObject("lpn"));
        p.setObject("out_store_code",lpnBsStockRow.getObject("store_code"));
        p.setObject("out_storeloc_code",lpnBsStockRow.getObject("storeloc_code"));
        p.setObject("mtrl_code",lpnBsStockRow.getObject("mtrl_code"));
        p.setObject("main_code",bsMoMtrllocWithPosCodeT.getObject("main_code"));
        p.setObject("is_main",bsMoMtrllocWithPosCodeT.getObject("is_main"));
        p.setObject("mtrl_spcl",lpnBsMtrlRow.getObject("mtrl_spcl"));
        p.setObject("lotno",lpnBsStockRow.getObject("lotno"));
        p.setObject("sku_code",bsMoMtrllocWithPosCodeT.getObject("sku_code"));
        String lpnSkuCode = lpnBsStockRow.getString("sku_code");
        String mtrllocSkuCode = bsMoMtrllocWithPosCodeT.getString("sku_code");
        if (StringUtils.isNotEmpty(mtrllocSkuCode)
            && StringUtils.equalsIgnoreCase(lpnSkuCode, mtrllocSkuCode)) {
            p.setObject("is_cmp_sku","y");
        } else {
            p.setObject("is_cmp_sku","n");
        }
        p.setObject("lpn_init_qty",qty);
        p.setObject("lpn_out_stat",1);
        p.setObject("lpn_mp_stat",1);
        p.setObject("is_rcv",lpnLastBsMnLpnRow.getObject("is_rcv"));
        p.setObject("rcv_by",lpnLastBsMnLpnRow.getObject("rcv_by"));
        p.setObject("rcv_date",lpnLastBsMnLpnRow.getObject("rcv_date"));
        p.setObject("is_wrqueue",lpnLastBsMnLpnRow.getObject("is_wrqueue"));
        //判断标签是不是RC单
        String isRc = lpnLastBsMnLpnRow.getString("is_rc");
        if(StringUtils.equals(isRc,"y")){
            p.setObject("is_rc","y");
        }else{
            p.setObject("is_rc","n");
        }
        p.setObject("remain_qty",qty);
        p.setObject("mn_out_way",3);
        p.setObject("is_out_qc",lpnLastBsMnLpnRow.getObject("is_out_qc"));
        p.setObject("wp_code",bsMoMtrllocWithPosCodeT.getObject("wp_code"));
        p.setObject("pl_code",bsMoMtrllocWithPosCodeT.getObject("pl_code"));
        p.setObject("dev_code",bsMoMtrllocWithPosCodeT.getObject("dev_code"));
        p.setObject("sub_code",bsMoMtrllocWithPosCodeT.getObject("sub_code"));
        p.setObject("pos_code",bsMoMtrllocWithPosCodeT.getObject("pos_code"));
        p.setObject("pos_type",bsMoMtrllocWithPosCodeT.getObject("pos_type"));
        p.setObject("dosage",bsMoMtrllocWithPosCodeT.getObject("dosage"));
        //bs_rc_lpn 将is_rc存进当前分录
        p.setObject("is_rc",aisRc);
        p.setObject("wu_code",params.existsAndNotEmpty("wu_code_t") ? params.getObject("wu_code_t") : "-");
        //原始去向转移
        p.setObject("mn_code_t",lpnLastBsMnLpnRow.getObject("mn_code_t"));
        p.setObject("wp_code_t",lpnLastBsMnLpnRow.getObject("wp_code_t"));
        p.setObject("pl_code_t",lpnLastBsMnLpnRow.getObject("pl_code_t"));
        p.setObject("dev_code_t",lpnLastBsMnLpnRow.getObject("dev_code_t"));
        p.setObject("sub_code_t",lpnLastBsMnLpnRow.getObject("sub_code_t"));
        p.setObject("pos_code_t",lpnLastBsMnLpnRow.getObject("pos_code_t"));
        p.setObject("wu_code_t",lpnLastBsMnLpnRow.getObject("wu_code_t"));
        p.setObject("bk_qty",BigDecimal.ZERO);
        p.setObject("lbk_qty",BigDecimal.ZERO);
        p.setObject("bk_type",0);
        p.setObject("userrt_initqty",BigDecimal.ZERO);
        p.setObject("overbk_qty",BigDecimal.ZERO);
        p.setObject("is_bind","n");
        p.setObject("lld_qty",BigDecimal.ZERO);
        p.setObject("lud_qty",BigDecimal.ZERO);
        p.setObject("mp_stat_t",0);
        p.setObject("is_auto_bind","n");
        p.setObject("is_check_qty","n");
        p.setObject("is_online_check","n");
        p.setObject("tf_m_stat",0);
        this.masterDaoHelper.insertTable("bs_mn_lpn",p);
        //降抄需要将原始LPN的QC信息一起降到新的LPN分录中
        copyBsMnLpnQcFromBsMnLpnToNewBsMnLpn(lpnLastBsMnLpnRow, p);
        return p;
    }

    /**
     * Return log for the non-WMS path: the stock moves from loc_stat 2 to 1 and its quantity from
     * zero to qty, recorded against the source order with event EVT_WMS00049.
     */
    private void insertBsLogBackWithDifferentMoCode(BigDecimal qty,DataRow bsLpnStockRow,DataRow lpnBsMnLpnOldRow,DataRow updateBsMnLpnRow) {
        BsLogDto bsLogDto = new BsLogDto();
        DataRow body = bsLogDto.getBody();
        body.setObject("org_code",bsLpnStockRow.getObject("org_code"));
        body.setObject("evt_code","EVT_WMS00049");
        body.setObject("evt_date",this.masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", this.requestHelper.getUser().getUserCode());
        body.setObject("lpn_id",bsLpnStockRow.getObject("lpn_id"));
        body.setObject("lpn",bsLpnStockRow.getObject("lpn"));
        body.setObject("mtrl_code",bsLpnStockRow.getObject("mtrl_code"));
        body.setObject("lpn_qty",qty);
        body.setObject("lpn_qty_bf",BigDecimal.ZERO);
        body.setObject("mo_code",lpnBsMnLpnOldRow.getObject("mn_code"));
        DataRow bsLpnStockLog = DataRowImpl.create();
        bsLpnStockLog.setObject("old_loc_stat",2);
        bsLpnStockLog.setObject("loc_stat",1);
        bsLpnStockLog.setObject("old_lpn_qty",BigDecimal.ZERO);
        bsLpnStockLog.setObject("lpn_qty",qty);
        bsLogDto.add("bs_lpn_stock").addAll(bsLpnStockLog);
        bsLogDto.add("bs_mn_lpn").addAll(updateBsMnLpnRow);
        this.bsService.insertBsLog(bsLogDto);

    }

    /**
     * Return transaction: incoming (io_type 1) with type BS0050 against the source order, reusing
     * the queue row's code and sequence.
     */
    private void insertBsMtrlTranBackWithDifferentMoCode(BigDecimal qty, DataRow bsLpnStockRow,DataRow lpnBsMnLpnOldRow,DataRow bsQueueRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",bsLpnStockRow.getObject("org_code"));
        p.setObject("trx_code",bsQueueRow.getObject("trx_code"));
        p.setObject("trx_seq",bsQueueRow.getObject("trx_seq"));
        p.setObject("trx_type","BS0050");
        p.setObject("trx_date",this.masterDaoHelper.getServerDateTime());
        p.setObject("trx_by",this.requestHelper.getUser().getUserCode());
        p.setObject("opt_src_type",bsQueueRow.getObject("opt_src_type"));
        p.setObject("trx_qty",qty);
        p.setObject("io_type",1);
        p.setObject("mtrl_code",bsLpnStockRow.getObject("mtrl_code"));

        p.setObject("lpn_id",bsLpnStockRow.getObject("lpn_id"));
        p.setObject("lpn",bsLpnStockRow.getObject("lpn"));
        p.setObject("erp_lotno",bsLpnStockRow.getObject("erp_lotno"));
        p.setObject("sku_code",bsLpnStockRow.getObject("sku_code"));
        p.setObject("mo_code",lpnBsMnLpnOldRow.getObject("mn_code"));
        p.setObject("store_code",bsLpnStockRow.getObject("store_code"));
        //是否虚拟转移
        p.setObject("is_vmtran","n");
        p.setObject("ref_trx_seq",0);
        p.setObject("tran_inc",this.masterDaoHelper.getSequenceValue("tran_inc"));
        this.masterDaoHelper.insertTable("bs_mtrl_tran",p);

    }

    /**
     * Return queue rows follow the feed queue layout, but use type BS0050, the source order with
     * its erp_mo and the old entry's main_code; complex material again expands to one row per
     * component.
     */
    private List<DataRow> insertBsQueueBackWithDifferentMoCode(BigDecimal qty,DataRow bsLpnStockRow,DataRow lpnBsMnLpnOldRow) {
        //创建返回值结构
        List<DataRow> bsQueueRowList = new ArrayList<>();
        String orgCode = bsLpnStockRow.getString("org_code");
        DataRow lpnBsMoRow = getBsMo(orgCode,lpnBsMnLpnOldRow.getString("mn_code"));
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("dn_rule_code", "BS_TRX_CODE");
        String trxCode = this.bsService.createCode(p);

        DataRow bsQueueInsertP = DataRowImpl.create();
        bsQueueInsertP.setObject("org_code",orgCode);
        bsQueueInsertP.setObject("trx_code",trxCode);
        bsQueueInsertP.setObject("trx_date",this.masterDaoHelper.getServerDateTime());
        bsQueueInsertP.setObject("trx_by",this.requestHelper.getUser().getUserCode());
        bsQueueInsertP.setObject("trx_type","BS0050");
        bsQueueInsertP.setObject("lpn_id",bsLpnStockRow.getObject("lpn_id"));
        bsQueueInsertP.setObject("lpn",bsLpnStockRow.getObject("lpn"));
        bsQueueInsertP.setObject("store_code",bsLpnStockRow.getObject("store_code"));
        bsQueueInsertP.setObject("quantity",qty);
        bsQueueInsertP.setObject("erp_lotno",bsLpnStockRow.getObject("erp_lotno"));
        bsQueueInsertP.setObject("sku_code",bsLpnStockRow.getObject("sku_code"));
        bsQueueInsertP.setObject("mo_code",lpnBsMnLpnOldRow.getObject("mn_code"));
        bsQueueInsertP.setObject("erp_mo",lpnBsMoRow.getObject("erp_mo"));
        bsQueueInsertP.setObject("opt_src_type", 48);
        bsQueueInsertP.setObject("main_code",lpnBsMnLpnOldRow.getObject("main_code"));
        bsQueueInsertP.setObject("trx_post","n");
        bsQueueInsertP.setObject("is_del","n");
        bsQueueInsertP.setObject("o_inf_type",1);
        bsQueueInsertP.setObject("ref_trx_seq",0);
        bsQueueInsertP.setObject("merge_qty",BigDecimal.ZERO);
        bsQueueInsertP.setObject("post_num",BigDecimal.ZERO);
        //拼接所有新增分录
        DataTable bsComplexMtrlSumTable = getBsComplexMtrlSumBoardQtyList(orgCode,lpnBsMnLpnOldRow.getString("mtrl_code"));
        if(bsComplexMtrlSumTable.isNotEmpty()) {
            //新的分录序号
            BigDecimal trxSeq = BigDecimal.ONE;
            for(DataRowImpl dr : bsComplexMtrlSumTable.getRows()){
                String mtrlCode = dr.getString("mtrl_code");
                BigDecimal boardQty = dr.getNumeric("board_qty");
                //创建目标DataRow
                DataRow tmpP = DataRowImpl.create();
                tmpP.addAll(bsQueueInsertP);
                tmpP.setObject("queue_inc",this.masterDaoHelper.getSequenceValue("queue_inc"));
                tmpP.setObject("trx_seq",trxSeq);
                tmpP.setObject("mtrl_code",mtrlCode);
                tmpP.setNumeric("quantity",NumberUtils.multiply(boardQty,qty));
                bsQueueRowList.add(tmpP);
                trxSeq = NumberUtils.add(trxSeq,BigDecimal.ONE);
            }
        }else{
            bsQueueInsertP.setObject("queue_inc",this.masterDaoHelper.getSequenceValue("queue_inc"));
            bsQueueInsertP.setObject("trx_seq",BigDecimal.ONE);
            bsQueueInsertP.setObject("mtrl_code",lpnBsMnLpnOldRow.getString("mtrl_code"));
            bsQueueRowList.add(bsQueueInsertP);
        }

        //插入bs_queue
        for(DataRow x : bsQueueRowList) {
            this.masterDaoHelper.insertTable("bs_queue",x);
        }
        return bsQueueRowList;
    }

    /**
     * 根据主物料查询复杂物料编号和复杂物料清单存量
     * @return bs_complex_mtrl.sum board_qty
     */
    private DataTable getBsComplexMtrlSumBoardQtyList(String orgCode,String mtrlCode) {
        // Components of a complex material with board_qty summed per component; no rows means the
        // material is not complex and a single queue row is written.
        String sql =
            "select mtrl_code ,sum(board_qty)as board_qty  \n" +
                "from bs_complex_mtrl \n" +
                "where org_code =:org_code \n" +
                "and complex_mtrl_code =:mtrl_code \n" +
                "group by mtrl_code  ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code",orgCode);
        p.setString("mtrl_code",mtrlCode);
        return masterDaoHelper.select(sql,p);
    }

    /**
     * Closes the source entry: out status 2, feeding status 5, bk_type 5, bk_qty grown by the
     * moved quantity (10 already returned plus 40 gives 50), and lbk_qty and userrt_initqty set to
     * this move; old_* keys carry the previous values.
     */
    private DataRow updateBsMnLpnBackWithDifferentMoCode(BigDecimal qty,DataRow bsLpnStockRow,DataRow lpnBsMnLpnOldRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("lpn_out_stat",2);
        p.setObject("lpn_mp_stat",5);
        //BACK时累加bk_qty，lpn_init_qty不变
        BigDecimal bkQty = lpnBsMnLpnOldRow.getNumeric("bk_qty");
        p.setObject("bk_qty",NumberUtils.add(bkQty,qty));
        p.setObject("bk_by",this.requestHelper.getUser().getUserCode());
        p.setObject("bk_date",this.masterDaoHelper.getServerDateTime());
        p.setObject("bk_type",5);
        p.setObject("lbk_qty",qty);
        p.setObject("in_store_code",bsLpnStockRow.getObject("store_code"));
        p.setObject("userrt_initqty",qty);
        p.setObject("old_org_code",bsLpnStockRow.getObject("org_code"));
        p.setObject("old_mn_inc",lpnBsMnLpnOldRow.getObject("mn_inc"));
        p.setObject("old_lpn_out_stat",lpnBsMnLpnOldRow.getObject("lpn_out_stat"));
        p.setObject("old_lpn_mp_stat",lpnBsMnLpnOldRow.getObject("lpn_mp_stat"));
        p.setObject("old_bk_qty",lpnBsMnLpnOldRow.getObject("bk_qty"));
        p.setObject("old_bk_by",lpnBsMnLpnOldRow.getObject("bk_by"));
        p.setObject("old_bk_date",lpnBsMnLpnOldRow.getObject("bk_date"));
        p.setObject("old_bk_type",lpnBsMnLpnOldRow.getObject("bk_type"));
        p.setObject("old_lbk_qty",lpnBsMnLpnOldRow.getObject("lbk_qty"));
        p.setObject("old_in_store_code",lpnBsMnLpnOldRow.getObject("in_store_code"));
        p.setObject("old_userrt_initqty",lpnBsMnLpnOldRow.getObject("userrt_initqty"));
        this.masterDaoHelper.updateTable("bs_mn_lpn",p);
        return p;
    }

    /**
     * 调用投料服务，将标签投到目标工单
     * mo_code 目标工单  sel_wp_code 用料信息表投料工位 sel_dev_code 用料信息表投料点位
     */
    private void invokeWmsMpValidateAndSave(DataRow params,DataRow lpnBsStockRow,DataRow lpnBsMnLpnRow,DataRow bsMtrllocRow,DataRow lpnBsMtrlRow) {
        // Feeds the label to the target order through the MES feeding service: validates with
        // checkByLpnForThird when mg_type is 1 and with checkByMtrlForThird and the entered
        // quantity otherwise, merges the result, adds receive and QC data of the source entry,
        // then saves with the matching method.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",params.getObject("org_code"));
        p.setObject("phase_code",params.getObject("ph_code_t"));
        p.setObject("mo_code",params.getObject("mo_code_t"));
        p.setObject("lpn",lpnBsStockRow.getObject("lpn"));
        p.setObject("lpn_id",lpnBsStockRow.getObject("lpn_id"));
        p.setObject("mtrl_code",bsMtrllocRow.getObject("mtrl_code"));
        p.setObject("main_code",bsMtrllocRow.getObject("main_code"));
        p.setObject("sel_wp_code",bsMtrllocRow.getObject("wp_code"));
        p.setObject("sel_dev_code",bsMtrllocRow.getObject("dev_code"));
        p.setObject("sel_wu_code",params.existsAndNotEmpty("wu_code_t") ? params.getObject("wu_code_t") : "-");
        p.setObject("is_check_fifo","n");
        p.setObject("is_check_ts_lock","n");
        p.setObject("is_check_bulk","n");
        p.setObject("is_skip_over","y");
        //MSD箱码记录：解析lpn是否是MSD标签
        p.setObject("is_check_msd","y");
        p.setObject("is_skip_rec_check","y");
        //仓管员检查
        p.setObject("is_check_user_store_power","n");

        //校验
        //bs_mo_mp_by_lpn
        DataRow r;
        if (1 == lpnBsMtrlRow.getInt("mg_type")) { //按SN
            r = this.masMoMpSaveService.checkByLpnForThird(p);
        } else { //按数量
            p.setObject("select_out_qty",params.getObject("qty"));
            r =  this.masMoMpSaveService.checkByMtrlForThird(p);
        }
        // The check result is merged in before opt_src_type, is_update_mo and the mes_* keys are
        // set.
        p.addAll(r);
        p.setObject("opt_src_type",48);
        if (params.existsAndNotEmpty("opt_src_type")) {
            p.setObject("opt_src_type",params.getObject("opt_src_type"));
        }
        if("y".equals(params.getString("is_batch"))){
            p.setObject("is_update_mo","n");
        }else{
            p.setObject("is_update_mo","y");
        }
        //传原始标签的收货信息
        p.setObject("mes_is_rcv",lpnBsMnLpnRow.getObject("is_rcv"));
        p.setObject("mes_mn_out_way",3);
        p.setObject("mes_old_mn_inc",lpnBsMnLpnRow.getObject("mn_inc"));
        p.setObject("mes_mp_stat_t",lpnBsMnLpnRow.getObject("mp_stat_t"));
        // Receive person and date are passed only when the source entry is_rcv is y, compared
        // ignoring case.
        if (StringUtils.equalsIgnoreCase("y", lpnBsMnLpnRow.getString("is_rcv"))) {
            p.setObject("mes_rcv_by",lpnBsMnLpnRow.getObject("rcv_by"));
            p.setObject("mes_rcv_date",lpnBsMnLpnRow.getObject("rcv_date"));
        }
        //原始QC状态
        p.setObject("is_mes","n");
        DataRow bsMnLpnQcRow = this.getBsMnLpnQc(lpnBsMnLpnRow.getLong("mn_inc"));
        //是否有检验单，若有
        if(null!=bsMnLpnQcRow){
            p.setObject("is_mes","y");
            p.setObject("mes_out_qc_stat",bsMnLpnQcRow.getObject("out_qc_stat"));
            p.setObject("mes_out_qc_code",bsMnLpnQcRow.getObject("out_qc_code"));
            p.setObject("mes_out_qc_by",bsMnLpnQcRow.getObject("out_qc_by"));
            p.setObject("mes_out_qc_date",bsMnLpnQcRow.getObject("out_qc_date"));
        }
        //保存
        //bs_mo_mp_by_lpn_save
        if (1 == lpnBsMtrlRow.getInt("mg_type")) { //按SN
             this.masMoMpSaveService.saveByLpnForThird(p);
        } else { //按数量
             this.masMoMpSaveService.saveByMtrlForThird(p);
        }
    }

    private DataRow getBsMnLpnQc(long mnInc) {
        String sql = "select out_qc_stat,out_qc_code,out_qc_by,out_qc_date from bs_mn_lpn_qc where mn_inc=:mn_inc";
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc",mnInc);
        return this.masterDaoHelper.selectOne(sql,p);
    }

    /**
     * Returns the quantity from the source entry through the WMS back service, skipping its back
     * and MSD checks, and passes the moved serials as asn_list when there are any.
     */
    private void invokeWmsBackValidateAndSave(DataRow params,BigDecimal qty,DataRow lpnLastBsMnLpnRow, DataTable snTable) {
        DataRow p = DataRowImpl.create();
        p.setObject("amn_inc",lpnLastBsMnLpnRow.getObject("mn_inc"));
        p.setObject("aback_qty",qty);
        p.setObject("ais_bind_storeloc","n");
        p.setObject("askip_back_check","y");
        //MSD箱码记录
        p.setObject("askip_msd_check","y");
        if (snTable.isNotEmpty()) {
            List<String> snList = snTable.stream().map(x -> x.getString("lpn")).collect(Collectors.toList());
            p.setObject("asn_list", snList);
        }
        DataRow r = this.wmsBackLpnCommonService.checkByThird(p);
        p.setObject("opt_src_type",48);
        if (params.existsAndNotEmpty("opt_src_type")) {
            p.setObject("opt_src_type",params.getObject("opt_src_type"));
        }
        if("y".equals(params.getString("is_batch"))){
            p.setObject("is_update_mo","n");
        }else{
            p.setObject("is_update_mo","y");
        }
        // Here the check result is merged after opt_src_type and is_update_mo are set, the reverse
        // of the feed call.
        p.addAll(r);
        this.wmsBackLpnCommonService.saveByThird(p);
    }

    /**
     * Feed log for the same-order path, using evt_code from params or EVT_MES00017, with the new
     * entry row attached.
     */
    private void addBsLogMpWithSameMoCode(BigDecimal qty, String moCodeT, DataRow lpnBsLpnStockRow, DataRow insertBsMnLpnParam,DataRow params) {
        String evtCode = params.existsAndNotEmpty("evt_code") ? params.getString("evt_code") : "EVT_MES00017";//默认MES投料
        BsLogDto bsLogDto = new BsLogDto();
        DataRow body = bsLogDto.getBody();
        body.setObject("org_code", lpnBsLpnStockRow.getObject("org_code"));
        body.setObject("evt_code", evtCode);
        body.setObject("evt_date", this.masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", this.requestHelper.getUser().getUserCode());
        body.setObject("lpn_id", lpnBsLpnStockRow.getString("lpn_id"));
        body.setObject("lpn", lpnBsLpnStockRow.getString("lpn"));
        body.setObject("mtrl_code", lpnBsLpnStockRow.getString("mtrl_code"));
        body.setObject("lpn_qty", qty);
        body.setObject("lpn_qty_bf", BigDecimal.ZERO);
        body.setObject("mo_code", moCodeT);
        DataRow otherRow = bsLogDto.add("bs_mn_lpn");
        otherRow.addAll(insertBsMnLpnParam);
        this.bsService.insertBsLog(bsLogDto);
    }

    /**
     * Return log for the same-order path: lpn_qty_bf is the entry's remain_qty and lpn_qty that
     * value minus the moved quantity; for example 100 and 40 give 60.
     */
    private void addBsLogBackWithSameMoCode(BigDecimal qty, DataRow lpnBsLpnStockRow, DataRow lpnLastBsMnLpnRow, DataRow updateBsMnLpnParam,DataRow params) {

        String evtCode = params.existsAndNotEmpty("evt_code") ? params.getString("evt_code") : "EVT_MES00017";//默认MES投料
        BsLogDto bsLogDto = new BsLogDto();
        DataRow body = bsLogDto.getBody();
        body.setObject("org_code", lpnBsLpnStockRow.getObject("org_code"));
        body.setObject("evt_code", evtCode);
        body.setObject("evt_date", this.masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", this.requestHelper.getUser().getUserCode());
        body.setObject("lpn_id", lpnBsLpnStockRow.getObject("lpn_id"));
        body.setObject("lpn", lpnBsLpnStockRow.getObject("lpn"));
        body.setObject("mtrl_code", lpnBsLpnStockRow.getObject("mtrl_code"));
        BigDecimal remainQty = lpnLastBsMnLpnRow.getNumeric("remain_qty");
        body.setObject("lpn_qty", NumberUtils.subtract(remainQty, qty));
        body.setObject("lpn_qty_bf", remainQty);
        body.setObject("mo_code", lpnLastBsMnLpnRow.getString("mn_code"));
        DataRow otherRow = bsLogDto.add("bs_mn_lpn");
        otherRow.addAll(updateBsMnLpnParam);
        this.bsService.insertBsLog(bsLogDto);
    }

    /**
     * Builds and inserts the new entry for the same-order path; it matches the different-order
     * version except that is_rc comes straight from the old entry and is_cmp_sku compares
     * case-sensitively.
     */
    private DataRow addLpnBsMnLpnWithSameMoCode(DataRow params, java.math.BigDecimal qty, DataRow lpnBsStockRow, DataRow lpnBsMtrlRow, DataRow lpnLastBsMnLpnRow, DataRow bsMoMtrllocWithPosCodeT) {
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc", this.masterDaoHelper.getSequenceValue("mn_inc"));
        p.setObject("org_code", lpnBsStockRow.getObject("org_code"));
        p.setObject("mn_code", params.getString("mo_code_t"));
        p.setObject("mn_src_type", 2);
        p.setObject("mn_out_by", this.requestHelper.getUser().getUserCode());
        p.setObject("mn_out_date", this.masterDaoHelper.getServerDateTime());
        p.setObject("lpn_id", lpnBsStockRow.getObject("lpn_id"));
        p.setObject("lpn", lpnBsStockRow.getObject("lpn"));
        p.setObject("out_store_code", lpnBsStockRow.getObject("store_code"));
        p.setObject("out_storeloc_code", lpnBsStockRow.getObject("storeloc_code"));
        p.setObject("mtrl_code", lpnBsStockRow.getObject("mtrl_code"));
        p.setObject("main_code", bsMoMtrllocWithPosCodeT.getObject("main_code"));
        p.setObject("is_main", bsMoMtrllocWithPosCodeT.getObject("is_main"));
        p.setObject("mtrl_spcl", lpnBsMtrlRow.getObject("mtrl_spcl"));
        p.setObject("lotno", lpnBsStockRow.getObject("lotno"));
        p.setObject("sku_code", bsMoMtrllocWithPosCodeT.getObject("sku_code"));
        String lpnSkuCode = lpnBsStockRow.getString("sku_code");
        String mtrllocSkuCode = bsMoMtrllocWithPosCodeT.getString("sku_code");
        if (StringUtils.isNotEmpty(mtrllocSkuCode)
            && StringUtils.equals(lpnSkuCode, mtrllocSkuCode)) {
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
        p.setObject("is_wrqueue", lpnLastBsMnLpnRow.getObject("is_wrqueue"));
        p.setObject("is_rc", lpnLastBsMnLpnRow.getObject("is_rc"));
        p.setObject("remain_qty", qty);
        p.setObject("mn_out_way", 3);
        p.setObject("is_out_qc", lpnLastBsMnLpnRow.getObject("is_out_qc"));
        p.setObject("wp_code", bsMoMtrllocWithPosCodeT.getObject("wp_code"));
        p.setObject("pl_code", bsMoMtrllocWithPosCodeT.getObject("pl_code"));
        p.setObject("dev_code", bsMoMtrllocWithPosCodeT.getObject("dev_code"));
        p.setObject("sub_code", bsMoMtrllocWithPosCodeT.getObject("sub_code"));
        p.setObject("pos_code", bsMoMtrllocWithPosCodeT.getObject("pos_code"));
        p.setObject("wu_code", params.existsAndNotEmpty("wu_code_t") ? params.getObject("wu_code_t") : "-");
        p.setObject("pos_type", bsMoMtrllocWithPosCodeT.getObject("pos_type"));
        p.setObject("dosage", bsMoMtrllocWithPosCodeT.getObject("dosage"));
        //原始去向转移
        p.setObject("mn_code_t", lpnLastBsMnLpnRow.getObject("mn_code_t"));
        p.setObject("wp_code_t", lpnLastBsMnLpnRow.getObject("wp_code_t"));
        p.setObject("pl_code_t", lpnLastBsMnLpnRow.getObject("pl_code_t"));
        p.setObject("dev_code_t", lpnLastBsMnLpnRow.getObject("dev_code_t"));
        p.setObject("sub_code_t", lpnLastBsMnLpnRow.getObject("sub_code_t"));
        p.setObject("pos_code_t", lpnLastBsMnLpnRow.getObject("pos_code_t"));
        p.setObject("wu_code_t", lpnLastBsMnLpnRow.getObject("wu_code_t"));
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

        this.masterDaoHelper.insertTable("bs_mn_lpn", p);
        copyBsMnLpnQcFromBsMnLpnToNewBsMnLpn(lpnLastBsMnLpnRow, p);
        return p;
    }

    /**
     * Check type 0 may return null, in which case no QC row is copied; otherwise the row is
     * re-inserted under the new mn_inc.
     */
    private void copyBsMnLpnQcFromBsMnLpnToNewBsMnLpn(DataRow lpnLastBsMnLpnRow, DataRow newLpnBsMnLpnRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        DataRow tmpRow = this.checkHelper.checkData("bs_mn_lpn_qc", p, 0L);
        if (null != tmpRow) {
            tmpRow.setObject("mn_inc", newLpnBsMnLpnRow.getObject("mn_inc"));
            this.masterDaoHelper.insertTable("bs_mn_lpn_qc", tmpRow);
        }
    }

    /**
     * Inserts a root node (new mn_inc, label) and then every tree row under that mn_inc. A row
     * whose ext_lpn is not the lpn of another row in the table is a top node and is re-parented to
     * the label; for example A (parent old) becomes a child of the label while A1 (parent A) keeps
     * A. Rows are changed in place.
     */
    private void addBsMnSnTree(DataRow newLpnBsMnLpnRow, DataTable snTreeTable) {
        if (snTreeTable.isNotEmpty()) {
            long mnInc = newLpnBsMnLpnRow.getLong("mn_inc");
            String newLpn = newLpnBsMnLpnRow.getString("lpn");

            DataRow insert = DataRowImpl.create();
            insert.setObject("mn_inc", mnInc);
            insert.setObject("lpn", newLpn);
            this.masterDaoHelper.insertTable("bs_mn_sn_tree", insert);
            snTreeTable.forEach(x -> {
                String extLpn = x.getString("ext_lpn");
                boolean anyMatch = snTreeTable.stream().anyMatch(y -> StringUtils.equals(y.getString("lpn"), extLpn));
                if (!anyMatch) {
                    // 最顶层treeRow，更新ExtLpn为新的Lpn
                    x.setString("ext_lpn", newLpn);
                }
                x.setObject("mn_inc", mnInc);
                this.masterDaoHelper.insertTable("bs_mn_sn_tree", x);
            });
        }
    }

    /**
     * 删除原分录下已投料的序列号树表数据；父阶下已无子阶时，父阶一并删除。
     * @param lpnLastBsMnLpnRow
     * @param snTable
     * @param snTreeTable
     */
    private void deleteOldLpnBsMnSnTree(DataRow lpnLastBsMnLpnRow, DataTable snTable, DataTable snTreeTable) {
        // When only scanned serials are known, their subtrees are read from the database and
        // merged without duplicates; every collected row is then deleted with its parent cleanup.
        long mnInc = lpnLastBsMnLpnRow.getLong("mn_inc");
        String lpn = lpnLastBsMnLpnRow.getString("lpn");
        if (snTreeTable.isEmpty() && snTable.isNotEmpty()) {
            for (DataRow snRow : snTable.getRows()) {
                String sn = snRow.getString("lpn");
                List<DataRow> currentSnTreeList = new ArrayList<>();
                this.smtInternalService.recursiveToGetBsMnSnTreeDown(mnInc, sn, currentSnTreeList);
                this.reBuildSnTreeRowList(currentSnTreeList, snTreeTable);
            }
        }
        if (snTreeTable.isNotEmpty()) {
            snTreeTable.forEach(x -> {
                this.deleteBsMnSnTree(x);
            });
        }
    }

    /**
     * Deletes one tree row, then, if its parent now has no child under the same mn_inc, deletes
     * the parent the same way; for example removing A2 when A1 is gone also removes A.
     */
    private void deleteBsMnSnTree(DataRow bsMnSnTreeRow) {
        long mnInc = bsMnSnTreeRow.getLong("mn_inc");
        String extLpn = bsMnSnTreeRow.getString("ext_lpn");
        bsMnSnTreeRow.setObject("old_mn_inc", mnInc);
        bsMnSnTreeRow.setObject("old_lpn", bsMnSnTreeRow.getObject("lpn"));
        this.masterDaoHelper.deleteTable("bs_mn_sn_tree", bsMnSnTreeRow);
        if (!StringUtils.isEmpty(extLpn)) {
            String sql = "select 1 from bs_mn_sn_tree where mn_inc=:mn_inc and ext_lpn=:ext_lpn ";
            // The deleted row itself binds the query, so mn_inc and ext_lpn come from it.
            Boolean hasData = this.masterDaoHelper.hasData(sql, bsMnSnTreeRow);
            if (!hasData) {
                DataRow p = DataRowImpl.create();
                p.setObject("mn_inc", mnInc);
                p.setObject("lpn", extLpn);
                // Check type 0 may return null, which ends the climb when the parent row does not
                // exist.
                DataRow parentSnRow = this.checkHelper.checkData("bs_mn_sn_tree", p, 0L);
                if (null != parentSnRow) {
                    this.deleteBsMnSnTree(parentSnRow);
                }
            }
        }
    }

    /**
     * Rows are compared by mn_inc joined with lpn, and only those not yet in the table are added.
     */
    private void reBuildSnTreeRowList(List<DataRow> currentSnTreeRowList, DataTable snTreeTable) {
        List<String> tmpList = snTreeTable.stream().map(x -> x.getLong("mn_inc") + x.getString("lpn")).collect(Collectors.toList());
        List<DataRow> newList = currentSnTreeRowList.stream().filter(x -> {
            long mnInc = x.getLong("mn_inc");
            String lpn = x.getString("lpn");
            return !tmpList.contains(mnInc + lpn);
        }).collect(Collectors.toList());
        snTreeTable.addRows(new ArrayList<>(newList));
    }


    /**
     * Closes the entry for the same-order path with the same values as the back update: status 2
     * and 5, bk_type 5, bk_qty increased by the moved quantity, and old_* keys for the previous
     * values.
     */
    private DataRow updateBsMnLpnWithSameMoCode(BigDecimal qty, DataRow lpnStockRow, DataRow lpnLastBsMnLpnRow) {
        DataRow p = DataRowImpl.create();
        p.setInt("lpn_out_stat", 2);
        p.setInt("lpn_mp_stat", 5);
        BigDecimal bkQty = lpnLastBsMnLpnRow.getNumeric("bk_qty");
        p.setNumeric("bk_qty", NumberUtils.add(bkQty, qty));
        p.setString("bk_by", this.requestHelper.getUser().getUserCode());
        p.setDate("bk_date", this.masterDaoHelper.getServerDateTime());
        p.setInt("bk_type", 5);
        p.setNumeric("lbk_qty", qty);
        p.setNumeric("userrt_initqty", qty);
        p.setString("in_store_code", lpnStockRow.getString("store_code"));
        // 旧分录数据处理
        p.setObject("old_mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        p.setObject("old_org_code", lpnLastBsMnLpnRow.getObject("org_code"));
        p.setObject("old_lpn_out_stat", lpnLastBsMnLpnRow.getObject("lpn_out_stat"));
        p.setObject("old_lpn_mp_stat", lpnLastBsMnLpnRow.getObject("lpn_mp_stat"));
        p.setObject("old_bk_qty", lpnLastBsMnLpnRow.getObject("bk_qty"));
        p.setObject("old_bk_by", lpnLastBsMnLpnRow.getObject("bk_by"));
        p.setObject("old_bk_date", lpnLastBsMnLpnRow.getObject("bk_date"));
        p.setObject("old_bk_type", lpnLastBsMnLpnRow.getObject("bk_type"));
        p.setObject("old_lbk_qty", lpnLastBsMnLpnRow.getObject("lbk_qty"));
        p.setObject("old_userrt_initqty", lpnLastBsMnLpnRow.getObject("userrt_initqty"));
        p.setObject("old_in_store_code", lpnLastBsMnLpnRow.getObject("in_store_code"));

        this.masterDaoHelper.updateTable("bs_mn_lpn", p);
        return p;
    }


    /**
     * Only an entry marked is_bind y, ignoring case, is unbound, by its feeder_code.
     */
    private void unbindFeeder(DataRow lastBsMnLpnRow) {
        String isBind = lastBsMnLpnRow.getString("is_bind");
        if (StringUtils.equalsIgnoreCase(isBind,"y")) {
            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject("aorg_code",lastBsMnLpnRow.getObject("org_code"));
            dataRow.setObject("afeeder_code",lastBsMnLpnRow.getObject("feeder_code"));
            this.smtEquipCommonService.smtFeederUnBindById(dataRow);
        }
    }

    /**
     * The MSD check runs before the dispose call for the same label.
     */
    private void invokeWmsToDealWithMsd(String orgCode, String lpnId){
        DataRow p = DataRowImpl.create();
        p.setString("org_code",orgCode);
        p.setString("lpn_id",lpnId);
        wmsMsdManageService.checkDisposePackOrThc(p);
        wmsMsdManageService.disposePackOrThc(p);
    }

    /**
     * Check type 11 is used for every stock lookup by lpn_id in this class.
     */
    private DataRow getBsLpnStock(String orgCode, String lpnId) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code",orgCode);
        p.setString("lpn_id",lpnId);
        return checkHelper.checkData("bs_lpn_stock", p, 11L);
    }

    private boolean isLedHasLedBinSkuType(String orgCode, String mtrlCode, String skuCode){
        // True when the material's SKU belongs to a SKU type with sku_type_spcl 1.
        String sql = "select 1 \n"+
            "from bs_mtrl_sku_dt a\n"+
            "inner join bs_sku_type_hd b on a.org_code =b.org_code and a.sku_type_code =b.sku_type_code \n"+
            "where a.org_code =:org_code \n"+
            "and a.mtrl_code =:mtrl_code \n"+
            "and a.sku_code =:sku_code \n"+
            "and b.sku_type_spcl =1";
        DataRow p = DataRowImpl.create();
        p.setString("org_code",orgCode);
        p.setString("mtrl_code",mtrlCode);
        p.setString("sku_code",skuCode);
        return this.masterDaoHelper.hasData(sql,p);
    }

    private void  invokeWmsCheckLpnIsMsdOverDue(String orgCode,String lpnId){
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code",orgCode);
        p.setString("alpn_id",lpnId);
        this.wmsMsdManageService.wmsCheckLpnIsMsdOverDue(p);
    }

    /**
     * Returns only the newest progress row by seq, or whatever selectOne gives when none match,
     * which checkLpn treats as null.
     */
    private DataRow getMoProgWp(String orgCode,String moCodeT,String wpCodeT,String wuCodeT) {
        String sql = "select a.wp_stat,a.is_cancel\n"+
            "    from bs_mo_prog_wp a\n"+
            "    inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n"+
            "    where b.org_code=:org_code and b.mo_code=:mo_code\n"+
            "    and b.wp_code=:wp_code and a.wu_code=:wu_code\n"+
            "    order by a.seq desc";
        DataRow params =  DataRowImpl.create();
        params.setString("org_code",orgCode);
        params.setString("mo_code",moCodeT);
        params.setString("wp_code",wpCodeT);
        params.setString("wu_code",wuCodeT);
        return this.masterDaoHelper.selectOne(sql,params);
    }

    /**
     * Reads the target location for a main code within the date window built from created_date,
     * and throws mes.msg.0721 when it is missing.
     */
    private DataRow getBsMoMtrllocWithPosCodeT(DataRow params,String mainCode) {
        java.util.Date createdDate = params.getDate("created_date");
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");
        String moCodeT = params.getString("mo_code_t");
        String wpCodeT = params.getString("wp_code_t");
        String lpnMtrlCode = params.getString("lpn_mtrl_code");
        String sql = "select main_code,is_main,sku_code,wp_code,pl_code,dev_code,sub_code,pos_code,pos_type,dosage,mtrl_code \n" +
                    "from bs_mo_mtrlloc \n" +
                    "where org_code =:org_code \n" +
                    "and mo_code =:mo_code_t \n" +
                    "and wp_code =:wp_code_t \n" +
                    "and mtrl_code =:lpn_mtrl_code \n" +
                    "and main_code =:main_code \n" +
                    "and created_date between :date1 and :date2\n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code_t",moCodeT);
        p.setObject("wp_code_t",wpCodeT);
        p.setObject("lpn_mtrl_code",lpnMtrlCode);
        p.setObject("date1", DateTimeUtils.addDays(createdDate, -1));
        p.setObject("date2", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
        p.setObject("main_code",mainCode);
        DataRow dataRow = this.masterDaoHelper.selectOne(sql,p);

        BusinessAssertion.isFalse(dataRow == null, this.messageHelper.getAsFormat("mes.msg.0721", lpn, lpnMtrlCode, wpCodeT));
        return dataRow;
    }

    /**
     * Same query as getDsMain without the main-code filter; its row count drives the same-place
     * rule in checkLpn.
     */
    private DataTable getMtrllocMainList(DataRow params) {
        java.util.Date createdDate = params.getDate("created_date");
        String orgCode = params.getString("org_code");
        String moCodeT = params.getString("mo_code_t");
        String wpCodeT = params.getString("wp_code_t");
        String lpnMtrlCode = params.getString("lpn_mtrl_code");
        String phaseCode = params.getString("ph_code_t");
        StringBuilder sql = new StringBuilder();
        sql.append("select distinct main_code from bs_mn_mtrl \nwhere org_code=:org_code and mn_code=:mo_code_t and mtrl_code=:lpn_mtrl_code \n");
        sql.append("and created_date between :date1 and :date2 \nand main_code in (\n");
        sql.append("  select distinct main_code \n");
        sql.append("  from bs_mo_mtrlloc \n");
        sql.append("  where org_code =:org_code \n");
        sql.append("  and mo_code =:mo_code_t \n");
        sql.append("  and wp_code =:wp_code_t \n");
        sql.append("  and mtrl_code =:lpn_mtrl_code \n");
        sql.append( "and created_date between :date1 and :date2 )\n");
        int bsp0001Val = this.bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001",true);
        if (bsp0001Val == 0) {//判断是否需要按投料数量来计算投料，是：tn_qty,否：tn_qty_s
            sql.append("and tn_qty>0 \n");
        }else{
            sql.append("and tn_qty_s>0 \n");
        }
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code_t",moCodeT);
        p.setObject("wp_code_t",wpCodeT);
        p.setObject("lpn_mtrl_code",lpnMtrlCode);
        p.setObject("date1", DateTimeUtils.addDays(createdDate, -1));
        p.setObject("date2", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
        return this.masterDaoHelper.select(sql.toString(),p);
    }

    private DataRow invokeBsGetLpnLastMnInfo(String orgCode,String lpnId){
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("alpn_id", lpnId);
        return this.bsService.bsGetLpnLastMnInfo(p);
    }

    /**
     * A locked order needs tf_lock_date, and the lock must be at least 3 by
     * CoreUtils.differenceOfMin before the order can be used.
     */
    private void isMoTtfLock(DataRow moTrow) {
        String isTfLock = moTrow.getString("is_tf_lock");
        if (StringUtils.equalsIgnoreCase(isTfLock, "y")) {
            this.checkHelper.checkDataRow(moTrow, "tf_lock_date", 3);
            java.util.Date tfLockDate = moTrow.getDate("tf_lock_date");
            BigDecimal gap = CoreUtils.differenceOfMin(tfLockDate, this.masterDaoHelper.getServerDateTime());
            BusinessAssertion.isFalse(NumberUtils.less(gap, Integer.valueOf(3)), this.messageHelper.getAsFormat("smt.msg.0211", moTrow.getString("mo_code")));
        }
    }

    /**
     * 判断工单状态
     * @param orgCode
     * @param moCode
     * @return
     */
    private DataRow getAndCheckBsMo(String orgCode,String moCode) {
        // The order row is read with check type 1, checked again with another mask, and refused
        // when mo_stat is 4.
        DataRow bsMoRow =  getBsMo(orgCode,moCode);
        DataRow p = DataRowImpl.create();
        p.setString("model_code", "bs_mo");
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        this.checkHelper.checkData("bs_mo", p, 16779269L);
        int moStat = bsMoRow.getInt("mo_stat");
        if (moStat == 4) {
            String moCodeTargetName = this.messageHelper.getColumn("mo_code_t");
            String moStatName = this.messageHelper.getColumn("mo_stat");
            String moStatValueName = this.columnMapHelper.getColumnValueName("mo_stat", moStat);
            String msg = this.messageHelper.getAsFormat("common.column.stat.not.opt", moCodeTargetName, moCode, moStatName, moStatValueName);
            throw new BusinessException(msg);
        }
        return bsMoRow;
    }

    private DataRow getBsMo(String orgCode, String moCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        return this.checkHelper.checkData("bs_mo", p, 1L);
    }

    private DataRow getBsPhase(String orgCode, String phaseCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("phase_code", phaseCode);
        return this.checkHelper.checkData("bs_phase", p, 1L);
    }

    /**
     * bs_lpn_tree
     *
     * @param orgCode
     * @param lpn
     * @return
     */
    private DataRow getBsMnLpnRowWhenLpnIsPack(String orgCode, String lpn) {
        // Resolves a pack label to its single child entry. Entries in feeding status 1, 2, 4 or 6
        // are searched among labels whose tree node path starts with the pack's path. None found
        // throws smt.msg.0209; several, or a first row without lpn_type 2, throws smt.msg.0210.
        // The chosen entry is read again with check type 1.
        String sql = "select node_path from bs_lpn_tree where org_code=:org_code and lpn=:lpn";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn", lpn);
        DataRow bsLpnTreeRow = this.masterDaoHelper.selectOne(sql, p);
        if (null == bsLpnTreeRow || bsLpnTreeRow.notExistsOrIsEmpty("node_path")) {
            String msg = this.messageHelper.getAsFormat("smt.msg.0209", lpn);
            throw new BusinessException(msg);
        }

        String nodePath = bsLpnTreeRow.getString("node_path");
        sql =
            "select c.mn_inc,c.lpn_id ,b.lpn_type  \n" +
                "from bs_lpn_tree a  \n" +
                "inner join bs_lpn_stock b on a.lpn=b.ext_lpn and a.org_code=b.org_code\n" +
                "inner join bs_mn_lpn c on b.lpn_id=c.lpn_id  and a.org_code=c.org_code\n" +
                "where  a.node_path like :node_path\n" +
                "and c.lpn_mp_stat in(1,2,4,6)\n" +
                "and a.org_code=:org_code";

        // The pack's node path plus % matches the pack and every node below it.
        p.setString("node_path", nodePath + "%");
        DataTable tmpTable = this.masterDaoHelper.select(sql, p);
        if (tmpTable.isEmpty()) {
            String msg = this.messageHelper.getAsFormat("smt.msg.0209", lpn);
            throw new BusinessException(msg);
        }
        DataRow dataRow = tmpTable.get(0);
        int lpnType = dataRow.getInt("lpn_type");
        if (tmpTable.size() != 1 || lpnType != 2) {
            String msg = this.messageHelper.getAsFormat("smt.msg.0210", lpn);
            throw new BusinessException(msg);
        }
        DataRow param = DataRowImpl.create();
        param.setString("org_code", orgCode);
        param.setLong("mn_inc", dataRow.getLong("mn_inc"));
        dataRow = this.checkHelper.checkData("bs_mn_lpn", param, 1L);
        return dataRow;
    }

    /**
     * The location SKU is passed as target (ato_sku_code) and the label SKU as source
     * (afm_sku_code).
     */
    private DataTable invokeBsGetDiffSkuValue(String orgCode,String mtrlCode,String locSkuCode,String lpnSkuCode) {
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code",orgCode);
        p.setString("amtrl_code",mtrlCode);
        p.setString("ato_sku_code",locSkuCode);
        p.setString("afm_sku_code",lpnSkuCode);
        return this.bsService.bsGetDiffSkuValue(p);
    }

    /**
     * An empty table yields the immutable empty list; callers only test it for emptiness.
     */
    private List<DataRow> isExistsBsMnOpt(DataTable moTlpnMtrlCodeBsMnOptsTable,Predicate<DataRow> predicate) {
        List<DataRow> resultList = Collections.EMPTY_LIST;
        if (moTlpnMtrlCodeBsMnOptsTable.isNotEmpty()) {
             resultList =moTlpnMtrlCodeBsMnOptsTable.stream()
                .filter(x -> predicate.test(x))
                .collect(Collectors.toList());
        }
        return resultList;
    }

    /**
     * A blank material code leaves out the material filter, so every options row of the order is
     * returned.
     */
    private DataTable getBsMnOpts(String orgCode,String moCodeT,String mtrlCode) {
        DataRow p = DataRowImpl.create();
        StringBuilder sb = new StringBuilder();
        sb.append("select a.global_id,a.org_code,a.mn_code,a.seq,a.sub_seq,a.mtrl_code,a.lotno,a.sku_code,a.sku_grp_code,\n")
            .append("a.sup_code,a.sku_mn_qty,a.audit_uncmp_qty,a.audit_cmp_qty,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,\n")
            .append("b.tn_qty  \n")
            .append("from bs_mn_opts a \n")
            .append("inner join bs_mn_mtrl b \n")
            .append("on a.org_code =b.org_code and a.mn_code =b.mn_code and a.seq =b.seq \n")
            .append("where a.org_code =:org_code \n")
            .append("and a.mn_code =:mo_code\n");
        if(StringUtils.isNotEmpty(mtrlCode)) {
            sb.append(" and a.mtrl_code=:mtrl_code");
            p.setString("mtrl_code", mtrlCode);
        }
        p.setString("org_code",orgCode);
        p.setString("mo_code",moCodeT);
        return this.masterDaoHelper.select(sb.toString(),p);
    }

    /**
     * The check type is passed through; every caller here uses 5.
     */
    private DataRow getBsMtrl(String orgCode,String mtrlCode,long checkType) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        return this.checkHelper.checkData("bs_mtrl", p, checkType);
    }


    /**
     * mo_mtrlloc as dsLoc
     */
    private DataTable getMoMtrllocAsDsLoc(String orgCode,String moCodeT,String mtrlCode) {
        // Locations of a material on an order, sorted by fbl_cmp, which scanLpnFindWuCode uses as
        // its preference order.
        String locSql = "select global_id,mtrlloc_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,mtrl_code,\n" +
                "is_main,main_code,dosage,point_str,sku_code,pos_type,fed_desc,top_dosage,bot_dosage,fbl_cmp,nctl_ld,verb_code,\n" +
                "pole_value,track_num,is_mixed,locgrp_flag,prod_dosage,remark,created_by,created_date,updated_by,updated_date\n" +
                "from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and mtrl_code=:mtrl_code order by fbl_cmp ";
        DataRow locParams = DataRowImpl.create();
        locParams.setString("org_code",orgCode);
        locParams.setString("mo_code",moCodeT);
        locParams.setString("mtrl_code",mtrlCode);
        return this.masterDaoHelper.select(locSql,locParams);
    }

    /*
        获取工单的bs_mo_mas信息
     */
    public DataRow getWcAndTeamCode(String orgCode,String moCode) {
        // Check type 0 is used, so the bs_mo_mas row may be null when the order has none.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",orgCode);
        p.setObject("mo_code",moCode);
        return checkHelper.checkData("bs_mo_mas", p,0);
    }

}
