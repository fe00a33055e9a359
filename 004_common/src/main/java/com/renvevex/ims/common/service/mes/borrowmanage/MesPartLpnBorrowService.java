/*
 * Moves part of the quantity of a material LPN that is already issued to a work order onto a new
 * LPN assigned to a target work order, station and material position. The public check methods run
 * before saving and pass state to later steps through the shared params DataRow: checkInputQty
 * sets "step", checkNewLpn sets "new_lpn", and save writes "new_lpn_id" and "old_bs_lpn_stock"
 * back. save runs in one master transaction and creates the new stock row, copies attributes,
 * lowers the old usage record, moves any scanned SN subtree and writes logs and queue rows. When
 * the LPN's current work order differs from the target, it either calls the WMS return and issue
 * services or, with WMS disabled, books the return and issue itself. The class also stores a
 * per-user split mode and resolves the label print template.
 */
package com.renvevex.ims.common.service.mes.borrowmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackLpnCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsUniversalMpSaveService;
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
 * Keeps no request state of its own; all input and output goes through the DataRow passed to each
 * public method. Helpers such as checkHelper, masterDaoHelper, messageHelper, requestHelper,
 * uuidHelper and grantHelper are used here but not declared, so they are inherited from
 * BaseService. The private helpers each insert, update or read one table, and save decides their
 * order.
 */
public class MesPartLpnBorrowService extends BaseService {
    // 公共配置服务
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    // 标识码服务
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    // 条码服务
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    // 核心公共服务
    @Autowired
    private BsService bsService;
    // MSD服务
    @Autowired
    private WmsMsdManageService wmsMsdManageService;
    // 内部调用服务
    @Autowired
    private SmtInternalService smtInternalService;
    // Wms仓库退货LPN公共服务
    @Autowired
    private WmsBackLpnCommonService wmsBackLpnCommonService;
    // Wms通用MP保存服务
    @Autowired
    private WmsUniversalMpSaveService wmsUniversalMpSaveService;
    // Wms退货的公共方法
    @Autowired
    private WmsBackCommonService wmsBackCommonService;
    // 整盘借料接口服务
    @Autowired
    private MesWholeLpnBorrowService mesWholeLpnBorrowService;
    // 数据映射帮助服务
    @Autowired
    protected ColumnMapHelper columnMapHelper;
    // 核心Lpn库存服务服务
    @Autowired
    private BsLpnStockService bsLpnStockService;
    // 核心Lpn处理服务
    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;

    /**
     * 校验输入数量
     *
     * @param params 参数
     */
    public void checkInputQty(DataRow params) {
        // All four keys must be present before any value is read, because qty is later read as a
        // number and mn_inc as a long with no further null handling.
        checkHelper.checkParams(params, new String[]{
                "org_code", "mo_code_t", "qty", "mn_inc"
        }, 5L);
        BigDecimal qty = params.getNumeric("qty");
        // Rejects a quantity with more decimal places than the QTY column allows. For example,
        // 1.23456 has scale 5 and fails whenever the configured precision is below 5. The message
        // reports the value and the allowed precision.
        if (qty.scale() > ColumnDescDef.QTY.getPrecision()) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.decimal.overflow", new Object[]{
                    messageHelper.get("smt.msg.0288") + messageHelper.get("common.colon") + NumberUtils.toStr(qty),
                    ColumnDescDef.QTY.getPrecision()
            }));
        }
        // mn_inc selects the exact usage record (bs_mn_lpn row) the quantity is borrowed from.
        // mo_code_t is the work order that will receive the new LPN.
        String orgCode = params.getString("org_code");
        String moCodeT = params.getString("mo_code_t");
        long mnInc = params.getLong("mn_inc");
        // 查询Lpn最后一笔条码使用履历表
        DataRow queryP = DataRowImpl.create();
        queryP.setObject("mn_inc", mnInc);
        // The lookup by mn_inc alone, with the check mode passed in, gives the record whose
        // remain_qty limits the borrow and whose mn_code tells which work order currently holds
        // the LPN.
        DataRow lastBsMnLpnRow = checkHelper.checkData(
                "bs_mn_lpn",
                queryP,
                5L);
        // 查询目标工单信息
        queryP.clear();
        // queryP was cleared just before, so the bs_mo lookup filters only on org and target work
        // order and does not carry the mn_inc key over.
        queryP.setObject("org_code", orgCode);
        queryP.setObject("mo_code", moCodeT);
        DataRow bsMotRow = checkHelper.checkData(
                "bs_mo",
                queryP,
                5L);
        // Zero and negative quantities are rejected. For example, 0 and -5 both fail, while 0.5
        // passes on to the next checks.
        BusinessAssertion.isFalse(NumberUtils.lessEqual(qty, BigDecimal.ZERO),
                messageHelper.getAsFormat("smt.msg.1337", new Object[]{qty}));
        // The following assertion fails when qty is greater than or equal to remain_qty, so the
        // borrow must leave something on the old LPN. With remain_qty 100, qty 100 is rejected and
        // qty 99.5 passes.
        BigDecimal remainQty = lastBsMnLpnRow.getNumeric("remain_qty");
        String lpnMoCode = lastBsMnLpnRow.getString("mn_code");
        // 借出数量大于 Lpn剩余数量
        BusinessAssertion.isFalse(NumberUtils.greaterEqual(qty, remainQty),
                messageHelper.getAsFormat("smt.msg.0225", new Object[]{qty, remainQty}));
        // These checks run only when the LPN belongs to a different work order than the target. A
        // borrow inside the same order skips both the core transfer quantity check and the
        // warehouse return quantity check.
        if (!StringUtils.equals(lpnMoCode, moCodeT)) {
            // The transfer check gets the target order's phase_code together with the LPN identity
            // and quantity. The usage record read above supplies lpn_id and lpn.
            DataRow invokeParams = DataRowImpl.create();
            invokeParams.setObject("org_code", orgCode);
            invokeParams.setObject("phase_code", bsMotRow.getObject("phase_code"));
            invokeParams.setObject("mo_code", moCodeT);
            invokeParams.setObject("lpn_id", lastBsMnLpnRow.getObject("lpn_id"));
            invokeParams.setObject("lpn", lastBsMnLpnRow.getObject("lpn"));
            invokeParams.setObject("mn_inc", mnInc);
            invokeParams.setObject("qty", qty);
            // 调用核心公共接口 单个mo出货前校验
            mesTranMtrlQdCommonService.tranMtrlQdCheckQty(invokeParams);
            // The return check takes the a-prefixed parameter names, unlike the transfer check,
            // and is keyed by the same usage record and quantity.
            DataRow p = DataRowImpl.create();
            p.setString("aorg_code", orgCode);
            p.setLong("amn_inc", mnInc);
            p.setNumeric("artn_qty", qty);
            // 调用仓库退料数量检查接口
            wmsBackCommonService.wmsCheckRtnQty(p);
        }
        // 校验借物料开关参数
        mesWholeLpnBorrowService.invokeMesCheckJLQty(params, qty);
        // 先判断该条码有无sn
        String sql = "select 1 from bs_mn_sn_tree where mn_inc =:mn_inc";
        // The next UI step is chosen from data: if any bs_mn_sn_tree row hangs under this usage
        // record, the user must first pick SNs ("scan_sn"). Otherwise the flow goes straight to
        // scanning the new LPN. checkIsNotScanSn later reads the same "step" value.
        DataRow p = DataRowImpl.create();
        p.setLong("mn_inc", mnInc);
        boolean tmpTable = masterDaoHelper.hasData(sql, p);
        if (tmpTable) {
            params.setString("step", "scan_sn");
        } else {
            params.setString("step", "scan_new_lpn");
        }
    }

    /**
     * 校验是否不为扫描状态
     *
     * @param params
     */
    public void checkIsNotScanSn(DataRow params) {
        // The rule applies only in the "scan_sn" step. In any other step, or when step is absent,
        // the method returns without checking.
        if (params.existsAndNotEmpty("step") && "scan_sn".equals(params.getString("step"))) {
            // If lpn_whole_tree_table is missing or empty, the list stays empty and the assertion
            // below fails, so the SN step cannot be skipped by sending no tree.
            List<DataRow> hasScanSnRowList = new ArrayList<DataRow>();
            if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
                DataTable lpnWholeTreeTable = params.getObject(
                        "lpn_whole_tree_table",
                        DataTable.class);
                // Only rows whose has_scan equals exactly "y" count. A tree of three rows that all
                // have "n" or no flag yields an empty list.
                hasScanSnRowList = (List) lpnWholeTreeTable
                        .stream()
                        .filter(
                                x -> {
                                    return x.existsAndNotEmpty("has_scan")
                                            && StringUtils.equals(x.getString("has_scan"), "y");
                                }).collect(Collectors.toList());
            }
            // At least one scanned SN is required. Otherwise the assertion throws with message
            // smt.msg.0747.
            boolean snListBool = hasScanSnRowList.size() > 0;
            BusinessAssertion.isTrue(snListBool,
                    messageHelper.getAsFormat("smt.msg.0747", new Object[0]));
        }
    }

    /**
     * 检查新Lpn
     *
     * @param params
     */
    public void checkNewLpn(DataRow params) {
        // 机构代码
        String orgCode = checkHelper.checkParamsAndGetValue(
                params,
                "org_code",
                3L,
                String.class);
        // 条码
        String lpn = checkHelper.checkParamsAndGetValue(
                params,
                "lpn",
                3L,
                String.class);
        // 目标工单号
        String moCodeT = checkHelper.checkParamsAndGetValue(
                params,
                "mo_code_t",
                3L,
                String.class);
        // 扫描的新Lpn
        String scanNewLpn = checkHelper.checkParamsAndGetValue(
                params,
                "scan_new_lpn",
                3L,
                String.class);

        // The scanned value may be a QR code rather than a bare LPN, so it is resolved through the
        // identifier QR service first. The result is stored as new_lpn, which save reads later.
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", scanNewLpn);
        // 获取新条码
        String newLpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("new_lpn", newLpn);

        // The check mode is passed on to the bs_lpn_reg lookup. The branches below read fields
        // from the returned row without a null test, so they rely on this lookup returning a row.
        long checkType = 513L;
        // 获取新条码bs_lpn_reg记录
        DataRow newLpnRegRow = getBsLpnReg(orgCode, newLpn, checkType);

        // step 1 : 检查新条码与旧条码包装是否有关联，如果关联，必须使用同一个包装
        // 检查父子包装关系
        DataRow p1 = DataRowImpl.create();
        // For a pack LPN the stock lookup also filters by the lpn_id sent from the client. For any
        // other LPN it filters by the lpn text alone. The returned stock row supplies mtrl_code
        // and sku_code for the comparisons below.
        boolean packLpn = bsLpnCommonService.isPackLpn(lpn);
        if (packLpn) {
            p1.setString("lpn_id", params.getString("lpn_id"));
        }
        p1.setString("lpn", lpn);
        p1.setObject("check_type", 5L);
        // 检查 - LPN存在存量表 并且返回数据
        DataRow lpnRegRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(p1);

        // lpn_type 1 takes the first set of checks: not yet used, same material and model, not in
        // stock. Every other lpn_type takes the pack checks in the else branch.
        boolean lpnTypeBool = 1 == newLpnRegRow.getInt("lpn_type");

        if (lpnTypeBool) {
            // step 2 : 检查条码是否已经使用
            boolean lpnUsedBool = "y".equals(newLpnRegRow.getString("is_lpn_used"));
            // 条码已经使用，不能导入
            BusinessAssertion.isFalse(lpnUsedBool, messageHelper.getAsFormat(
                    "smt.msg.0244",
                    new Object[]{newLpn}));
            // 检查物料是否一致
            boolean mtrlBool = newLpnRegRow.existsAndNotEmpty("mtrl_code")
                    && !StringUtils.equals(newLpnRegRow.getString("mtrl_code"), lpnRegRow.getString("mtrl_code"));
            // 条码记录的物料编码与数据库里导入的物料编码不一致，不能导入
            BusinessAssertion.isFalse(
                    mtrlBool,
                    messageHelper.getAsFormat("smt.msg.0242", new Object[]{
                    newLpn, newLpnRegRow.getString("mtrl_code")
            }));
            // 检查型号是否一致
            boolean skuBool = newLpnRegRow.existsAndNotEmpty("sku_code")
                    && !StringUtils.equals(newLpnRegRow.getString("sku_code"), lpnRegRow.getString("sku_code"));
            // 条码记录的型号与数据库里导入的型号不一致，不能导入
            BusinessAssertion.isFalse(
                    skuBool,
                    messageHelper.getAsFormat("smt.msg.0243", new Object[]{newLpn}));
            // The stock lookup here uses check mode 0 and tests the result for null. Any existing
            // bs_lpn_stock row for the new LPN fails, so the new code must not already hold stock.
            DataRow queryP = DataRowImpl.create();
            queryP.setString("org_code", orgCode);
            queryP.setString("lpn", newLpn);
            DataRow newLpnBsLpnStockRow = checkHelper.checkData(
                    "bs_lpn_stock",
                    queryP,
                    0L);
            // 条码已经存在，不能导入
            BusinessAssertion.isFalse(null != newLpnBsLpnStockRow,
                    messageHelper.getAsFormat("wms.msg.0180", new Object[]{newLpn}));
        } else {
            // step 3.1 : 检查条码是否已经使用
            boolean useTypeBool = 1 == newLpnRegRow.getInt("lpn_use_type");
            // 此箱号不可使用务必重新贴新箱号
            BusinessAssertion.isFalse(useTypeBool, messageHelper.getAsFormat(
                    "smt.msg.0240",
                    new Object[]{
                            newLpn,
                            columnMapHelper.getColumnValueName(
                                    "lpn_use_type",
                                    newLpnRegRow.getInt("lpn_use_type"))
                    }));
            // step 3.2，bs_lpn_pack_rel 检查包装是否注册
            DataRow p = DataRowImpl.create();
            // Checks that the new pack LPN is registered for the old LPN's material. The pack
            // relation service decides the outcome and throws on a mismatch.
            p.setString("ext_lpn", newLpn);
            p.setString("mtrl_code", lpnRegRow.getString("mtrl_code"));
            bsLpnCommonService.checkPackAndMtrlRelation(p);
            // step 3.3 : 检查包装是否为空（判断是否存在子集）
            DataRow checkPackLpnIsEmptyResultRow = invokeCheckPackLpnIsEmpty(orgCode, newLpn);
            // An empty pack needs no further check. A pack that still has children must not be
            // tied to an open usage under another work order.
            String isEmpty = checkPackLpnIsEmptyResultRow.getString("is_empty");
            // 包装不为空的场合
            if ("n".equals(isEmpty)) {
                // step3.4 : 检查包装是否存在未生产或者结束的工单中
                p.clear();
                // Reads usage records of the pack that are not in status 3 or 5 and whose out date
                // falls inside the window below. Only these count as still open.
                String sql = "select lpn_id,lpn,mn_code \n"
                        + " from bs_mn_lpn \n"
                        + " where org_code =:org_code and lpn =:lpn \n"
                        + " and lpn_mp_stat not in (3,5) "
                        + " and mn_out_date between :date1 and :date2 \n";
                p.setObject("org_code", orgCode);
                p.setObject("lpn", newLpn);
                // The window runs from 180 days before to one day after the server time. A pack
                // last issued 200 days ago is ignored, while one issued 10 days ago is checked.
                p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
                p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    // Records under the target work order itself are allowed. The first record
                    // under any other order fails, and its mn_code is named in message
                    // smt.msg.0241.
                    Optional<DataRowImpl> findFirstOptional = tmpTable
                            .stream()
                            .filter(
                                    x -> {
                                        return !StringUtils.equals(x.getString("mn_code"), moCodeT);
                                    }).findFirst();
                    // 包装出库未完成，不能使用
                    if (findFirstOptional.isPresent()) {
                        DataRowImpl tmpRow = findFirstOptional.get();
                        String msg = messageHelper.getAsFormat(
                                "smt.msg.0241",
                                new Object[]{newLpn, tmpRow.getString("mn_code")});
                        throw new BusinessException(msg);
                    }
                }
            }
        }
    }

    /**
     * Runs the three checks in order and stops at the first exception, since each one throws on
     * failure. checkInputQty also sets "step", and checkNewLpn also sets "new_lpn", which save
     * reads.
     */
    public void checkBeforeSave(DataRow params) {
        // 校验条码
        mesWholeLpnBorrowService.checkLpn(params);
        // 校验输入数量
        this.checkInputQty(params);
        // 检查新Lpn
        this.checkNewLpn(params);
    }

    /**
     * 保存
     *
     * @param params
     */
    @MasterTransactional
    public void save(DataRow params) {
        // These keys are required. pl_code_t, wu_code_t, split_mode and new_lpn are optional here;
        // pl_code_t may be filled beforehand by getBsMoSched.
        checkHelper.checkParams(
                params,
                new String[]{
                        "org_code", "mo_code_t", "wp_code_t", "lpn", "qty", "lpn_mtrl_code",
                        "main_code"
                },
                5L);
        // 机构代码
        String orgCode = params.getString("org_code");
        // 目标产线代码
        String plCodeT = params.getString("pl_code_t");
        // 目标工单
        String moCodeT = params.getString("mo_code_t");
        // 目标站别
        String wptCodeT = params.getString("wp_code_t");
        // 第一主料代码
        String mainCode = params.getString("main_code");
        // 数量
        BigDecimal qty = params.getNumeric("qty");
        // 条码
        String lpn = params.getString("lpn");

        // split_mode defaults to 3 when absent or empty. Only modes 1 and 2 below generate a
        // label, so in mode 3 the new_lpn already placed in params, for example by checkNewLpn, is
        // used as is.
        if (params.notExistsOrIsEmpty("split_mode")) {
            params.setObject("split_mode", 3);
        }

        // 获取条码传入条码
        DataRow lpnBsLpnStockRow = getBsLpnStock(orgCode, lpn);

        // A label is generated only when no new_lpn was supplied. A value already present from
        // checkNewLpn is kept even in modes 1 and 2.
        if (1 == params.getInt("split_mode") || 2 == params.getInt("split_mode")) {
            // 生成新Lpn
            if (params.notExistsOrIsEmpty("new_lpn")) {
                String prmValue = bsOrgPrmService.getString(orgCode, "bsp013", true); // 核心标签编码生成规则
                DataRow createParams = new DataRowImpl();
                // The label rule receives all stock fields of the source LPN plus the rule code,
                // and count 1 asks for a single code, which is taken as the first list element.
                createParams.addAll(lpnBsLpnStockRow);
                createParams.setString("label_rule_code", prmValue);
                createParams.setInt("count", 1);
                List<String> codes = bsService.createLabelCode(createParams);
                params.setString("new_lpn", codes.get(0));
                // 系统自动生成到新条码需要加入到bs_lpn_reg表中
                bsLpnCommonService.checkAutoCreateLpn(params, params.getString("new_lpn"));
            }
        }
        // 新条码
        String newLpn = params.getString("new_lpn");

        // hasScanSnTable keeps only the scanned nodes. hasScanSnTreeTable keeps those nodes plus
        // every descendant found in the whole tree, and is used both to delete from the old LPN
        // and to rebuild under the new one.
        DataTable hasScanSnTable = new DataTable();
        DataTable hasScanSnTreeTable = new DataTable();
        if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
            // 树形结构表
            DataTable lpnWholeTreeTable = params
                    .getObject("lpn_whole_tree_table", DataTable.class);
            // 所有
            List<DataRow> lpnWholeTreeRowList = new ArrayList<DataRow>(
                    lpnWholeTreeTable.getRows());
            // 借机的扫描的sn或wn
            List<DataRowImpl> hasScanRowList = lpnWholeTreeTable
                    .stream()
                    .filter(
                            x -> {
                                return x.existsAndNotEmpty("has_scan")
                                        && StringUtils.equals(x.getString("has_scan"), "y");
                            }).collect(Collectors.toList());
            // 子LPN扫描时提供行
            hasScanSnTable.addRows(hasScanRowList);

            // 最后得到的扫描过的SN的树形结构
            List<DataRow> tmpSnTreeRowList = new ArrayList<DataRow>();
            // Each scanned node is added first and then its subtree, collected from the full tree
            // row list by mn_inc and lpn, so a parent always comes before its children in the
            // result.
            hasScanSnTable.forEach(x -> {
                long tmpMnInc = x.getLong("mn_inc");
                String tmpLpn = x.getString("lpn");
                tmpSnTreeRowList.add(x);
                smtInternalService.recursiveToGetSubTreeDown(tmpMnInc, tmpLpn, null,
                        lpnWholeTreeRowList, tmpSnTreeRowList);
            });
            hasScanSnTreeTable.addRows(new ArrayList<DataRow>(tmpSnTreeRowList));
        }
        // way1 step 1-1- 获取LPN存量信息
        String lpnId = lpnBsLpnStockRow.getString("lpn_id");
        // 获取最后一笔条码使用履历
        DataRow lpnLastBsMnLpnRow = getLastBsMnLpn(orgCode, lpnId);
        // 查询目标工单信息
        DataRow moCodeTBsMoRow = getBsMo(orgCode, moCodeT);
        // The target order's created_date is stored in params because getBsMoMtrlloc reads it to
        // bound its query, so this assignment must come before that call.
        params.setObject("created_date", moCodeTBsMoRow.getDate("created_date"));
        // 物料工位信息
        DataRow lpnPosCodeTAndMtrlCodeBsMoMtrllocRow = getBsMoMtrlloc(params, mainCode);
        // 条码当前所属工单
        String lpnMoCode = lpnLastBsMnLpnRow.getString("mn_code");
        // 查询条码当前所属工单bs_mo信息
        DataRow lpnBsMoRow = getBsMo(orgCode, lpnMoCode);
        // Lpn物料 物料信息
        DataRow lpnBsMtrlRow = getBsMtrl(orgCode, lpnBsLpnStockRow.getString("mtrl_code"));
        // Check mode 0 lets this return null when the new LPN has no registration. That case is
        // handled by the type default below and by skipping updateBsLpnReg.
        DataRow newLpnBsLpnRegRow = getBsLpnReg(orgCode, newLpn, 0L);

        DataRow newLpnBsLpnStockRow = null;
        DataRow newLpnBsMnLpnRow = null;
        // msd生命周期
        String lpnIsMsd = lpnBsMtrlRow.getString("is_msd");
        // For MSD material the WMS disposal may change the stock, so the stock row is read again
        // before anything is copied from it.
        if (StringUtils.equals(lpnIsMsd, "y")) {
            // msd理论可使用天数为零则处理
            invokeWmsToDealWithMsd(orgCode, lpnId);
            // 若有对msd条码进行处理，需重新读取条码信息（超期会自动切换LPN）
            lpnBsLpnStockRow = getBsLpnStock(orgCode, lpn);
        }
        // 如果不现存 默认成普通LPN
        int newLpnType = null == newLpnBsLpnRegRow ? 1 : newLpnBsLpnRegRow.getInt("lpn_type");

        // way1- step 1-9- 新增条码存量
        newLpnBsLpnStockRow = addBsLpnStock(newLpn, newLpnType, lpnBsLpnStockRow);
        // 新条码的lpn_id
        String newLpnId = newLpnBsLpnStockRow.getString("lpn_id");

        // way1- step 1-10 - 复制条码属性至新条码
        copyBsLpnAttr(lpnId, newLpnId);
        // way1- step 1-11 - 新增条码拆分表
        addBsLpnStockSplit(lpnId, newLpnId);
        // way1 step-1-12- 队列表插入记录
        insertBsQueue(orgCode, newLpnBsLpnStockRow);
        // way1- step 1-13 - 更新条码寄存表
        if (null != newLpnBsLpnRegRow) {
            // Marks the registration as used and, for type 2, may add an empty pack node to
            // bs_lpn_tree. This runs only when the new LPN was pre-registered.
            updateBsLpnReg(newLpnBsLpnRegRow, newLpnBsLpnStockRow);
        }
        // 判断是否使用 调用仓库
        boolean en = grantHelper.enableWms();
        // way1- step 1-14 - 调用wms记录条码MSD记录接口[如果是msd条码]
        if (en && StringUtils.equals(lpnIsMsd, "y")) {
            // MSD records are copied to the new LPN only when WMS is enabled and the material is
            // MSD. The same MSD flag also triggered the disposal earlier.
            invokeWmsCopMsdRecordForSplit(lpnId, newLpnId, newLpn);
        }

        // way1- step 1-2 -更新Lpn最后一笔条码使用履历表
        DataRow lpnBsMnLpnUpdateParams = updateBsMnlpnWithOldLpn(qty, lpnLastBsMnLpnRow);

        // way1- step 1-2 - 根据条码号获取最大mn_inc
        lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
        // Scanned SNs leave the old LPN's tree. deleteOldLpnBsMnSnTree receives both the scanned
        // codes and the prepared subtree, and rebuilds the subtree from the database only when
        // that list is empty.
        if (hasScanSnTable.isNotEmpty()) {
            // 存在SN的场合,删除SN，后续再增小LPN
            List<String> snList = hasScanSnTable
                    .stream()
                    .map(x -> {
                        return x.getString("lpn");
                    })
                    .collect(Collectors.toList());
            // The DataTable rows are copied into a new list before being passed on, so the delete
            // helper can work on a list of its own.
            List<DataRowImpl> snTreeRowList = hasScanSnTreeTable.getRows();

            // 删除SN
            deleteOldLpnBsMnSnTree(lpnLastBsMnLpnRow, snList,
                    new ArrayList<DataRow>(snTreeRowList));
        }
        // way1- step 1-5 - 新增Lpn最后一笔条码使用履历表
        newLpnBsMnLpnRow = addBsMnLpnWithNewLpn(params, qty, lpnLastBsMnLpnRow,
                lpnPosCodeTAndMtrlCodeBsMoMtrllocRow, newLpnBsLpnStockRow);

        // way1- step 1-6 - 存量SN不为空或者 有Lpn 需要自动增加SN条码关系表
        // 如果不一样工单并且没有启用仓库 自动增加SN记录 会在重新增加
        // 可能没有关闭工单
        boolean needAddSnBool = (StringUtils.equals(moCodeT, lpnMoCode) || en)
                && hasScanSnTreeTable.isNotEmpty();
        // The SN tree is rebuilt under the new record only when the work order is unchanged or WMS
        // is enabled. When the orders differ and WMS is disabled, the branch further down attaches
        // the tree to the second usage record instead.
        if (needAddSnBool) {
            List<DataRowImpl> snTreeRowList = hasScanSnTreeTable.getRows();
            addBsMnSnTree(newLpnBsMnLpnRow, new ArrayList<DataRow>(snTreeRowList));
        }
        // way1- step 1-7 - 新增Lpn最后一笔条码履历信息表
        addBsLogWithLpn(lpnBsLpnStockRow, lpnLastBsMnLpnRow, lpnBsMnLpnUpdateParams);
        // way1- step 1-8 - 新增Lpn最新一笔条码履历信息表
        addBsLogWithNewLpn(qty, moCodeT, newLpnBsLpnStockRow, newLpnBsMnLpnRow);

        // way1- step 2-1 - 如果当前工单与目标工单不一样，并且开启开关
        if (!StringUtils.equals(lpnMoCode, moCodeT) && en) {
            // The scanned SN codes travel with the WMS return so it can account for the individual
            // SNs. An empty list is left out of the request.
            List<String> snList = hasScanSnTable
                    .stream()
                    .map(x -> {
                        return x.getString("lpn");
                    }).collect(Collectors.toList());
            // 调用wms退货数量检查和保存
            invokeWmsBackValidateAndSave(params, qty, newLpnBsMnLpnRow, snList);
            // 调用mp数量检查与mp保存
            invokeWmsMpValidateAndSave(params, plCodeT, moCodeT, lpnLastBsMnLpnRow,
                    lpnPosCodeTAndMtrlCodeBsMoMtrllocRow, newLpnBsLpnStockRow, lpnBsMtrlRow);

        }
        // Without WMS the move between work orders is booked here: the new LPN's record is closed
        // as returned, and a fresh record is opened under the target order, each with queue,
        // transaction and log rows.
        if (!StringUtils.equals(lpnMoCode, moCodeT) && !en) {
            // way1- step 2-1 - 更新Lpn最后一笔条码使用履历表------A
            DataRow lpnUpdateBsMnLpnParam = updateBsMnLpnWithOldLpnBackWhenNoEqMoCodeTAndDisableWms(
                    qty,
                    newLpnBsLpnStockRow,
                    newLpnBsMnLpnRow);
            // way1- step 2-4 - 插入BS_QUEUE表：退
            List<DataRow> lpnBsQueueBackRowList = addBsQueueWithOldLpnBackWhenNoEqMoCodeTAndDisableWms(
                    qty,
                    lpnBsMoRow,
                    newLpnBsLpnStockRow,
                    newLpnBsMnLpnRow);
            // way1- step 2-4 - 新增bs_mtrl_tran
            addBsMtrlTranWithOldLpnBackWhenNoEqMoCodeTandDisableWms(qty,
                    lpnMoCode,
                    newLpnBsLpnStockRow,
                    lpnBsQueueBackRowList.get(0));
            // way1- step 2-5 - 新增Lpn最新一笔条码履历信息表
            addBsLogWithOldLpnBackWhenNotEqMoCodeTAndDisableWms(
                    qty,
                    lpnMoCode,
                    lpnBsLpnStockRow,
                    lpnUpdateBsMnLpnParam);
            // way1- step 2-6-1 - 查询零件关联旧条码是否存在RC条码关系，存在增加RC条码关系
            String aisRc = newLpnBsLpnStockRow.getString("is_rc");
            // An RC code is looked up only when the new stock row is not already RC ("n"). A stock
            // row already marked "y" keeps that flag and gets no new bs_rc_lpn row.
            String arcCode = null;
            if (StringUtils.equals(aisRc, "n")) {
                // 调用零件关联旧条码是否存在RC条码关系
                arcCode = invokeBsGetLpnPartRcCode(orgCode,
                        moCodeTBsMoRow,
                        newLpnBsLpnStockRow);
            }
            // A found RC code turns the flag on for the record created next and, further down,
            // adds a bs_rc_lpn row tied to that record's mn_inc.
            if (StringUtils.isNotEmpty(arcCode)) {
                aisRc = "y";
            }
            // way1- step 2-6-2 - 新增Lpn最新一笔条码使用履历表
            DataRow addBsMnLpnParam = addBsMnLpnWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(
                    params,
                    qty,
                    moCodeT,
                    aisRc,
                    lpnLastBsMnLpnRow,
                    newLpnBsLpnStockRow,
                    lpnPosCodeTAndMtrlCodeBsMoMtrllocRow);
            // The SN subtree is attached to the second usage record, keyed by its own mn_inc,
            // because the earlier attach was skipped in this branch.
            if (hasScanSnTable.isNotEmpty()) {
                List snTreeRowList = hasScanSnTreeTable.getRows();
                addBsMnSnTree(addBsMnLpnParam, snTreeRowList);
            }
            // The RC link needs the mn_inc of the record just inserted, so it must come after
            // addBsMnLpnWithNewLpnMpWhenNoEqMoCodeTAndDisableWms.
            if (StringUtils.isNotEmpty(arcCode)) {
                addBsRcLpn(orgCode, arcCode, addBsMnLpnParam.getLong("mn_inc"), newLpnBsLpnStockRow);
            }
            // way1- step 2-7 - 插入BS_QUEUE表：发
            List<DataRow> lpnBsQueueMpRowList = addBsQueueWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(
                    qty,
                    moCodeTBsMoRow,
                    newLpnBsLpnStockRow,
                    lpnPosCodeTAndMtrlCodeBsMoMtrllocRow);
            // way1- step 2-8 - 新增bs_mtrl_tran
            addBsMtrlTranWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(
                    qty,
                    moCodeT,
                    newLpnBsLpnStockRow,
                    lpnBsQueueMpRowList.get(0));
            // way1- step 2-9 - 新增Lpn最新一笔条码履历信息表
            addBsLogWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(qty,
                    moCodeT,
                    newLpnBsLpnStockRow,
                    addBsMnLpnParam);
        }
        //  停用仓库的场合
        if (!en) {
            // With WMS disabled the target work order's MP status is refreshed through the
            // whole-LPN borrow service, using the same event code as the LPN logs.
            DataRow p = DataRowImpl.create();
            p.setString("aorg_code", orgCode);
            p.setString("amo_code", moCodeT);
            p.setString("aevt_code", "EVT_MES00016");
            // 更新工单mp_stat
            mesWholeLpnBorrowService.mesUpdateMoMpStatForBl(p);
        }

        // Returns the new lpn_id and the source stock row (as re-read after any MSD handling) to
        // the caller through params.
        params.setObject("new_lpn_id", newLpnId);
        params.setObject("old_bs_lpn_stock", lpnBsLpnStockRow);
    }

    /**
     * Inserts one bs_rc_lpn row that links the RC code to the new LPN and to the given usage
     * record. Its key comes from uuidHelper.
     */
    private void addBsRcLpn(String orgCode, String arcCode, long mnInc, DataRow newLpnBsStockRow) {
        DataRow insertP = DataRowImpl.create();
        insertP.setObject("rc_lpn_id", uuidHelper.next());
        insertP.setObject("org_code", orgCode);
        insertP.setObject("rc_code", arcCode);
        insertP.setObject("lpn_id", newLpnBsStockRow.getObject("lpn_id"));
        insertP.setObject("lpn", newLpnBsStockRow.getObject("lpn"));
        insertP.setObject("mn_inc", mnInc);
        masterDaoHelper.insertTable("bs_rc_lpn", insertP);
    }

    /**
     * Asks the core service for the RC code of this part within the target order's customer and
     * product. Returns null when the result has no non-empty rc_code.
     */
    private String invokeBsGetLpnPartRcCode(String orgCode,
                                            DataRow moCodeTargetBsMoRow,
                                            DataRow newLpnBsLpnStockRow) {
        String rcCode = null;
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", orgCode);
        p.setObject("amo_code", moCodeTargetBsMoRow.getObject("mo_code"));
        p.setObject("acust_code", moCodeTargetBsMoRow.getObject("cust_code"));
        p.setObject("aprod_code", moCodeTargetBsMoRow.getObject("prod_code"));
        p.setObject("alpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("amtrl_code", newLpnBsLpnStockRow.getObject("mtrl_code"));
        // amn_code is sent explicitly as null so the lookup is not limited to a usage work order.
        p.setNull("amn_code");
        DataRow r = bsService.bsGetLpnPartRcCode(p);
        if (r.existsAndNotEmpty("rc_code")) {
            rcCode = r.getString("rc_code");
        }
        return rcCode;
    }

    /**
     * Copies the schedule's pl_code into params as pl_code_t when a bs_mo_sched row exists for the
     * target order. Otherwise pl_code_t is left untouched.
     */
    public void getBsMoSched(DataRow params) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mo_code", params.getString("mo_code_t"));
        DataRow dsMoSched = checkHelper.checkData("bs_mo_sched", dataRow, 0L);
        if (dsMoSched != null && dsMoSched.existsAndNotEmpty("pl_code")) {
            params.setString("pl_code_t", dsMoSched.getString("pl_code"));
        }
    }

    /**
     * Reads the current user's saved split mode for this screen and org. The result is always set:
     * stored value, or 1 when nothing usable is stored.
     */
    public DataRow getBsLocalPrm(DataRow params) {
        DataRow result = DataRowImpl.create();
        int splitMode = 0;
        String orgCode = params.getString("org_code");
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("user_code", requestHelper.getUser().getUserCode());
        // The setting key is the caller's local_prm_code plus "-lpn_split". Its value is a JSON
        // object that maps org codes to split modes, for example {"A01":2}.
        dataRow.setString("local_prm_code", params.getString("local_prm_code") + "-lpn_split");
        DataRow localPrm = checkHelper.checkData("bs_local_prm", dataRow, 0L);
        if (localPrm != null) {
            String prmValue = localPrm.getString("local_prm_value");
            // A case-sensitive row is used so that org code keys keep their case when read from
            // the JSON.
            DataRowImpl prmRow = CoreUtils.jsonToObject(prmValue, CaseSensitiveDataRowImpl.class);
            if (prmRow.existsAndNotEmpty(orgCode)) {
                splitMode = prmRow.getInt(orgCode);
            }
        }
        // A stored 0, a missing record or a missing org key all give split mode 1.
        if (splitMode == 0) {
            result.setObject("split_mode", 1);
        } else {
            result.setObject("split_mode", splitMode);
        }
        return result;
    }

    public void updateBsLocalPrm(DataRow params) {
        // Returns without saving when no ims_org row matches the params, so an unknown org leaves
        // the stored settings unchanged.
        DataRow imsOrg = checkHelper.checkData("ims_org", params, 0L);
        if (imsOrg == null) {
            return;
        }
        String orgCode = params.getString("org_code");
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("user_code", requestHelper.getUser().getUserCode());
        dataRow.setString("local_prm_code", params.getString("local_prm_code") + "-lpn_split");
        DataRow localPrm = checkHelper.checkData("bs_local_prm", dataRow, 0L);
        if (localPrm != null) {
            String prmValue = localPrm.getString("local_prm_value");
            // Only this org's entry in the JSON is replaced. For example, {"A01":2} saved for org
            // B02 with mode 1 becomes {"A01":2,"B02":1}.
            DataRowImpl prmRow = CoreUtils.jsonToObject(prmValue, CaseSensitiveDataRowImpl.class);
            prmRow.setObject(orgCode, params.getInt("split_mode"));
            DataRow updateLocalPrm = DataRowImpl.create();
            updateLocalPrm.setObject("local_prm_value", CoreUtils.objectToJson(prmRow));
            // The update passes the stored user_code and local_prm_code as old_ values, the same
            // old_ pairing used by the other updateTable calls in this class.
            updateLocalPrm.setObject("old_user_code", localPrm.getObject("user_code"));
            updateLocalPrm.setObject("old_local_prm_code", localPrm.getObject("local_prm_code"));
            masterDaoHelper.updateTable("bs_local_prm", updateLocalPrm);
        } else {
            // The first save creates the record as valid, with a localized name and a JSON holding
            // only this org's mode.
            DataRow updateLocalPrm = DataRowImpl.create();
            updateLocalPrm.setObject("user_code", requestHelper.getUser().getUserCode());
            updateLocalPrm.setObject("local_prm_code", params.getString("local_prm_code") + "-lpn_split");
            updateLocalPrm.setObject("local_prm_name", messageHelper.get("mes.msg.1884"));
            updateLocalPrm.setObject("is_valid", "y");
            DataRow prmRow = CaseSensitiveDataRowImpl.create();
            prmRow.setObject(orgCode, params.getInt("split_mode"));
            updateLocalPrm.setObject("local_prm_value", CoreUtils.objectToJson(prmRow));
            masterDaoHelper.insertTable("bs_local_prm", updateLocalPrm);
        }
    }

    /**
     * Sets print_temp_code only for split modes 1, 2 and 4. Other modes, or a missing split_mode,
     * leave params unchanged.
     */
    public void getPrintTemp(DataRow params) {
        if (params.existsAndNotEmpty("split_mode")) {
            int splitMode = params.getInt("split_mode");
            boolean needValidatePrintTemp = splitMode == 1 || splitMode == 2 || splitMode == 4;
            if (needValidatePrintTemp) {
                String orgCode = params.getString("org_code");
                String menuCode = requestHelper.getMenuCode();
                String alabelTempCode = null;
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("user_code", requestHelper.getUser().getUserCode());
                // The user's print settings are stored under the menu code plus org code, for
                // example menu M10 and org A01 give "M10-A01".
                dataRow.setString("local_prm_code", menuCode + "-" + orgCode);
                DataRow printBsLocalPrmRow = checkHelper.checkData("bs_local_prm", dataRow, 0L);
                if (null != printBsLocalPrmRow && printBsLocalPrmRow.existsAndNotEmpty("local_prm_value")) {
                    String localPrmValue = printBsLocalPrmRow.getString("local_prm_value");
                    // Reads label_temp_code from the JSON settings. A missing key, empty value or
                    // missing record leaves the template empty, so the org-level parameter is used
                    // instead.
                    HashMap<String, String> map = CoreUtils.jsonToObject(localPrmValue, HashMap.class);
                    if (map.containsKey("label_temp_code")) {
                        alabelTempCode = map.get("label_temp_code");
                    }
                }
                if (StringUtils.isEmpty(alabelTempCode)) {
                    alabelTempCode = bsOrgPrmService.getString(orgCode, "bsp014", false); // 核心条码打印标签模板
                }
                params.setString("print_temp_code", alabelTempCode);
            }
        }
    }

    /**
     * 新增条码存量
     *
     * @param lpn
     * @param lpnType
     * @param lpnBsLpnStockRow
     * @return
     */
    private DataRow addBsLpnStock(String lpn, int lpnType, DataRow lpnBsLpnStockRow) {
        // Starts from every field of the source stock row, so quantity, material, store and lot
        // values carry over. Only the id, code, type and ext_lpn are replaced.
        DataRow insertP = DataRowImpl.create();
        insertP.addAll(lpnBsLpnStockRow);
        insertP.setObject("lpn_id", uuidHelper.next());
        insertP.setObject("lpn", lpn);
        // Type 2 stores the code as its own ext_lpn. Every other value becomes type 1 with ext_lpn
        // null, so a registration type of 3 would also give a type 1 stock row.
        if (lpnType == 2) {
            insertP.setObject("lpn_type", 2);
            insertP.setObject("ext_lpn", lpn);
        } else {
            insertP.setNull("ext_lpn");
            insertP.setObject("lpn_type", 1);
        }
        masterDaoHelper.insertTable("bs_lpn_stock", insertP);
        return insertP;
    }

    /**
     * 获取最后一笔条码使用履历
     *
     * @param orgCode
     * @param lpnId
     * @return
     */
    private DataRow getLastBsMnLpn(String orgCode, String lpnId) {
        // Delegates to the core service with the a-prefixed keys it takes. The returned row is the
        // LPN's latest usage record and is read without a null check by its caller.
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("alpn_id", lpnId);
        return bsService.bsGetLpnLastMnInfo(p);
    }

    /**
     * 复制条码属性至新条码
     *
     * @param lpnId
     * @param newLpnId
     */
    private void copyBsLpnAttr(String lpnId, String newLpnId) {
        // Every attribute row of the source LPN is duplicated under the new lpn_id. No rows means
        // nothing is copied.
        String sql = "select lpn_id,lpnattr_type,lpnattr_value from bs_lpn_attr \n"
                + " where lpn_id=:lpn_id";
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        tmpTable.forEach(x -> {
            x.setString("lpn_id", newLpnId);
            masterDaoHelper.insertTable("bs_lpn_attr", x);
        });
    }

    /**
     * 调用调用wms记录条码拆分msd记录接口
     *
     * @param oldLpnId
     * @param newLpnId
     * @param newLpn
     */
    private void invokeWmsCopMsdRecordForSplit(String oldLpnId, String newLpnId, String newLpn) {
        // The check call runs before the copy with the same parameters, so a failing check throws
        // before any MSD record is written.
        DataRow p = DataRowImpl.create();
        p.setString("asrc_lpn_id", oldLpnId);
        p.setString("adest_lpn_id", newLpnId);
        p.setString("adest_lpn", newLpn);
        wmsMsdManageService.checkWmsCopMsdRecordForSplit(p);
        wmsMsdManageService.wmsCopMsdRecordForSplit(p);
    }

    /**
     * 新增Lpn最新一笔条码使用履历表
     *
     * @param params
     * @param qty
     * @param moCodeT
     * @param aisRc
     * @param lpnLastBsMnLpnRow
     * @param newLpnBsLpnStockRow
     * @param lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow
     * @return
     */
    private DataRow addBsMnLpnWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(DataRow params, BigDecimal qty,
                                                                       String moCodeT,
                                                                       String aisRc,
                                                                       DataRow lpnLastBsMnLpnRow,
                                                                       DataRow newLpnBsLpnStockRow,
                                                                       DataRow lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow) {
        // The new record starts as a full copy of the LPN's last usage record and then overrides
        // identity, ownership, position and counters. It belongs to the LPN's own new stock row,
        // not to the source LPN.
        DataRow p = DataRowImpl.create();
        p.addAll(lpnLastBsMnLpnRow);
        // A fresh mn_inc from the sequence makes this a separate usage record. Its remain_qty and
        // lpn_init_qty both equal the borrowed quantity.
        p.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
        p.setObject("org_code", newLpnBsLpnStockRow.getObject("org_code"));
        p.setObject("mn_code", moCodeT);
        p.setObject("mn_src_type", 2);
        p.setObject("mn_out_by", requestHelper.getUser().getUserCode());
        p.setObject("mn_out_date", masterDaoHelper.getServerDateTime());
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
        // sku_code comes from the material position. is_cmp_sku is "y" only when that code is
        // non-empty and equals the stock row's sku_code: "S1" and "S1" give "y", while "S1" and
        // "S2", or an empty position code, give "n".
        p.setObject("sku_code", mtrllocSkuCode);
        if (StringUtils.isNotEmpty(mtrllocSkuCode)) {
            if (StringUtils.equals(mtrllocSkuCode, newLpnStockSkuCode)) {
                p.setObject("is_cmp_sku", "y");
            } else {
                p.setObject("is_cmp_sku", "n");
            }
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
        // Without a target work unit the code stores "-" rather than null. The same default is
        // used for wu_code in addBsMnLpnWithNewLpn and for sel_wu_code in the WMS issue call.
        p.setObject("wu_code", params.existsAndNotEmpty("wu_code_t") ? params.getObject("wu_code_t") : "-");
        // All return, load and bind counters start at zero or "n", and the columns listed below
        // are nulled, so nothing from the copied record's return or binding history carries over.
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
        p.setNull(new String[]{
                "bk_by",
                "bk_date",
                "bind_by",
                "bind_date",
                "feeder_code",
                "unbind_by",
                "unbind_date",
                "ld_by",
                "ld_date",
                "ud_by",
                "ud_date",
                "mn_code_t",
                "wp_code_t",
                "pl_code_t",
                "dev_code_t",
                "wu_code_t",
                "sub_code_t",
                "pos_code_t",
                "check_cause",
                "online_check_by",
                "online_check_date",
                "tf_code",
                "remark"
        });
        // After the insert, the QC row of the last usage record is copied under the new mn_inc.
        masterDaoHelper.insertTable("bs_mn_lpn", p);
        copyBsMnLpnQcFromLpnToNewLpn(lpnLastBsMnLpnRow, p);
        return p;
    }

    /**
     * 更新Lpn最后一笔条码使用履历表
     *
     * @param qty
     * @param lpnLastBsMnLpnRow
     * @return
     */
    private DataRow updateBsMnlpnWithOldLpn(BigDecimal qty, DataRow lpnLastBsMnLpnRow) {
        // Lowers the old record's remain by the borrowed amount and adds it to bk_qty. With remain
        // 100, bk_qty 0 and qty 30, the row becomes remain 70 and bk_qty 30, with bk_type 5.
        DataRow p = DataRowImpl.create();
        BigDecimal bkQty = lpnLastBsMnLpnRow.getNumeric("bk_qty");
        BigDecimal remainQty = lpnLastBsMnLpnRow.getNumeric("remain_qty");
        p.setObject("bk_qty", NumberUtils.add(bkQty, qty));
        p.setObject("bk_by", requestHelper.getUser().getUserCode());
        p.setObject("bk_date", masterDaoHelper.getServerDateTime());
        p.setObject("bk_type", 5);
        p.setObject("remain_qty", NumberUtils.subtract(remainQty, qty));
        // The old_ fields carry the values read before the change. The returned row is later
        // logged as the bs_mn_lpn change by addBsLogWithLpn.
        p.setObject("old_bk_qty", lpnLastBsMnLpnRow.getObject("bk_qty"));
        p.setObject("old_bk_by", lpnLastBsMnLpnRow.getObject("bk_by"));
        p.setObject("old_bk_date", lpnLastBsMnLpnRow.getObject("bk_date"));
        p.setObject("old_bk_type", lpnLastBsMnLpnRow.getObject("bk_type"));
        p.setObject("old_remain_qty", lpnLastBsMnLpnRow.getObject("remain_qty"));
        p.setObject("old_mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", p);
        return p;
    }

    /**
     * 新增Lpn最新一笔条码使用履历表
     *
     * @param params
     * @param qty
     * @param lpnLastBsMnLpnRow
     * @param lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow
     * @param newLpnBsLpnStockRow
     * @return
     */
    private DataRow addBsMnLpnWithNewLpn(DataRow params,
                                         BigDecimal qty,
                                         DataRow lpnLastBsMnLpnRow,
                                         DataRow lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow,
                                         DataRow newLpnBsLpnStockRow) {
        // orgCode is captured from the last record before fields are copied, and set again after
        // the copy.
        String orgCode = lpnLastBsMnLpnRow.getString("org_code");
        DataRow p = DataRowImpl.create();
        // 继承老条码使用履历字段，以下需要更新新值
        p.addAll(
                lpnLastBsMnLpnRow,
                new String[]{
                        "org_code",
                        "mn_code",
                        "out_store_code",
                        "out_storeloc_code",
                        "mtrl_code",
                        "main_code",
                        "is_main",
                        "mtrl_spcl",
                        "lotno",
                        "sku_code",
                        "is_cmp_sku",
                        "lpn_out_stat",
                        "lpn_mp_stat",
                        "is_rcv",
                        "rcv_by",
                        "rcv_date",
                        "is_wrqueue",
                        "is_rc",
                        "is_out_qc",
                        "wp_code",
                        "pl_code",
                        "dev_code",
                        "sub_code",
                        "pos_code",
                        "pos_type",
                        "dosage",
                        "wu_code",
                        "mn_code_t",
                        "wp_code_t",
                        "pl_code_t",
                        "dev_code_t",
                        "sub_code_t",
                        "pos_code_t",
                        "wu_code_t"
                });
        // Binding, online check and transfer flags are reset, so the new LPN starts unbound
        // whatever the old record held.
        p.setObject("is_bind", "n");
        p.setObject("is_auto_bind", "n");
        p.setObject("is_check_qty", "n");
        p.setObject("is_online_check", "n");
        p.setObject("tf_m_stat", 0);
        p.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
        p.setObject("org_code", orgCode);
        p.setObject("mn_src_type", 2);
        p.setObject("mn_out_by", requestHelper.getUser().getUserCode());
        p.setObject("mn_out_date", masterDaoHelper.getServerDateTime());
        p.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
        p.setObject("lpn_init_qty", qty);
        p.setObject("remain_qty", qty);
        p.setObject("mn_out_way", 3);
        // Position fields are taken from the target position only when the target order equals the
        // last record's work order. When the orders differ, the copied values stay, and that case
        // is completed later by the WMS issue or by the second record.
        if (StringUtils.equals(params.getString("mo_code_t"), lpnLastBsMnLpnRow.getString("mn_code"))) {
            p.setObject("main_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("main_code"));
            p.setObject("is_main", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("is_main"));
            p.setObject("sku_code", lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getObject("sku_code"));
            // Here is_cmp_sku is compared with the last record's sku_code. When the position has
            // no sku_code, is_cmp_sku is not set in this branch, although sku_code is still
            // replaced with the empty position value.
            String mtrllocSkuCode = lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow.getString("sku_code");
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
        // The QC row of the last usage record, if any, is copied under the new mn_inc, as in the
        // other record builder.
        masterDaoHelper.insertTable("bs_mn_lpn", p);
        copyBsMnLpnQcFromLpnToNewLpn(lpnLastBsMnLpnRow, p);
        return p;
    }

    /**
     * 复制BS_MN_LPN_QC信息到新Lpn中
     *
     * @param lpnLastBsMnLpnRow
     * @param newLpnBsMnLpnRow
     */
    private void copyBsMnLpnQcFromLpnToNewLpn(DataRow lpnLastBsMnLpnRow, DataRow newLpnBsMnLpnRow) {
        DataRow p = DataRowImpl.create();
        // Looks up the QC row by the source record's mn_inc with check mode 0. A null result means
        // there is no QC data and nothing is inserted.
        p.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        DataRow tmpRow = checkHelper.checkData(
                "bs_mn_lpn_qc",
                p,
                0L);
        if (null != tmpRow) {
            // The fetched row is reused as the insert row with only mn_inc replaced, so every
            // other QC column is copied unchanged.
            tmpRow.setObject("mn_inc", newLpnBsMnLpnRow.getObject("mn_inc"));
            masterDaoHelper.insertTable("bs_mn_lpn_qc", tmpRow);
        }
    }

    /**
     * 生成TRX_CODE
     *
     * @param orgCode
     * @return
     */
    private String createTrxCode(String orgCode) {
        // Codes come from the org's BS_TRX_CODE numbering rule. Every queue builder calls this
        // once per call, so all rows of one call share a trx_code and differ by trx_seq.
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("dn_rule_code", "BS_TRX_CODE");
        String code = bsService.createCode(p);
        return code;
    }

    /**
     * 获取物料信息
     *
     * @param orgCode
     * @param mtrlCode
     * @return
     */
    private DataRow getBsMtrl(String orgCode, String mtrlCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        // Material lookup with check mode 9. save reads is_msd and the mg_type used later from
        // this row.
        return checkHelper.checkData("bs_mtrl", p, 9L);
    }

    /**
     * 新增条码履历信息表bs_log
     *
     * @param qty
     * @param moCodeT
     * @param newLpnBsLpnStockRow
     * @param addBsMnLpnParam
     */
    private void addBsLogWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(BigDecimal qty,
                                                                  String moCodeT,
                                                                  DataRow newLpnBsLpnStockRow,
                                                                  DataRow addBsMnLpnParam) {
        // Logs the issue-side change for the new LPN under the target order. The body and stock
        // part record the quantity going from qty to zero and loc_stat from 1 to 2, and the
        // bs_mn_lpn part copies the whole new record.
        BsLogDto bsLogDto = new BsLogDto();
        DataRow body = bsLogDto.getBody();
        body.setObject("org_code", newLpnBsLpnStockRow.getObject("org_code"));
        body.setObject("evt_code", "EVT_WMS00030");
        body.setObject("evt_date", masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", requestHelper.getUser().getUserCode());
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
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 新增bs_mtrl_tran
     *
     * @param qty
     * @param moCodeT
     * @param newLpnBsLpnStockRow
     * @param bsQueueRow
     */
    private void addBsMtrlTranWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(BigDecimal qty,
                                                                       String moCodeT,
                                                                       DataRow newLpnBsLpnStockRow,
                                                                       DataRow bsQueueRow) {
        // One transaction row is linked to the queue row it is given through trx_code and trx_seq.
        // In save only the first queue row is passed, so with several component rows only trx_seq
        // 1 is matched here.
        DataRow p = DataRowImpl.create();
        p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        p.setObject("org_code", newLpnBsLpnStockRow.getObject("org_code"));
        p.setObject("trx_code", bsQueueRow.getObject("trx_code"));
        p.setObject("trx_seq", bsQueueRow.getObject("trx_seq"));
        p.setObject("trx_type", "WMS0003");
        p.setObject("trx_date", masterDaoHelper.getServerDateTime());
        p.setObject("trx_by", requestHelper.getUser().getUserCode());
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
        masterDaoHelper.insertTable("bs_mtrl_tran", p);
    }

    /**
     * 插入BS_QUEUE表：发
     *
     * @param qty
     * @param moCodeTBsMoRow
     * @param newLpnBsLpnStockRow
     * @return
     */
    private List<DataRow> addBsQueueWithNewLpnMpWhenNoEqMoCodeTAndDisableWms(BigDecimal qty,
                                                                             DataRow moCodeTBsMoRow,
                                                                             DataRow newLpnBsLpnStockRow,
                                                                             DataRow lpnPosCodeTAndMtrlCodeBsMoMtrllocRow) {
        // Every queue row in this call shares one trx_code, and the queue row is linked to the
        // target order and its erp_mo.
        String orgCode = newLpnBsLpnStockRow.getString("org_code");
        String lpnMtrlCode = newLpnBsLpnStockRow.getString("mtrl_code");
        List<DataRow> queueRowList = new ArrayList<DataRow>();
        DataRow queueRow = DataRowImpl.create();
        queueRow.setObject("org_code", orgCode);
        queueRow.setObject("trx_code", createTrxCode(orgCode));
        queueRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        queueRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        queueRow.setObject("trx_type", "WMS0003"); // WMS0003 ：  其它 领料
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
        // For complex material, one queue row is written per component material, with quantity
        // equal to board_qty times the borrowed qty. For example, components with board_qty 2 and
        // 1 and qty 50 give rows 100 and 50 with trx_seq 1 and 2.
        DataTable complexMtrlTable = getBsComplexMtrlSumBoardQtyList(orgCode, lpnMtrlCode);
        if (complexMtrlTable.isNotEmpty()) {
            BigDecimal trxSeq = BigDecimal.ONE;
            for (DataRow dr : complexMtrlTable.getRows()) {
                String mtrlCode = dr.getString("mtrl_code");
                BigDecimal boardQty = dr.getNumeric("board_qty");
                DataRow tmpP = DataRowImpl.create();
                // Each component row copies the shared header and then gets its own queue_inc, so
                // no two rows share a queue key.
                tmpP.addAll(queueRow);
                tmpP.setObject("trx_seq", trxSeq);
                tmpP.setObject("mtrl_code", mtrlCode);
                tmpP.setObject("quantity", NumberUtils.multiply(boardQty, qty));
                tmpP.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                queueRowList.add(tmpP);
                trxSeq = NumberUtils.add(trxSeq, BigDecimal.ONE);
            }
        } else {
            // A plain material gets a single row with trx_seq 1 and the full quantity.
            queueRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            queueRow.setObject("trx_seq", BigDecimal.ONE);
            queueRow.setObject("mtrl_code", lpnMtrlCode);
            queueRow.setObject("quantity", qty);
            queueRowList.add(queueRow);
        }
        // The rows are inserted only after all are built, and the whole list is returned. The
        // caller uses element 0, which always exists because at least one row is added.
        queueRowList.forEach(x -> {
            masterDaoHelper.insertTable("bs_queue", x);
        });
        return queueRowList;
    }

    /**
     * 新增条码履历信息表
     *
     * @param qty
     * @param lpnBsLpnStoreRow
     * @param lpnUpdateBsMnLpnParam
     */
    private void addBsLogWithOldLpnBackWhenNotEqMoCodeTAndDisableWms(BigDecimal qty,
                                                                     String lpnMoCode,
                                                                     DataRow lpnBsLpnStoreRow,
                                                                     DataRow lpnUpdateBsMnLpnParam) {
        // Logs the return side: the body and stock part record the quantity going from zero to qty
        // and loc_stat from 2 to 1, under the LPN's previous work order, with the record update as
        // the bs_mn_lpn part.
        BsLogDto logDto = new BsLogDto();
        DataRow body = logDto.getBody();
        body.setObject("org_code", lpnBsLpnStoreRow.getObject("org_code"));
        body.setObject("evt_code", "EVT_WMS00049");
        body.setObject("evt_date", masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", requestHelper.getUser().getUserCode());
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
        bsService.insertBsLog(logDto);

    }

    /**
     * 新增bs_mtrl_tran
     *
     * @param qty
     * @param lpnMoCode
     * @param lpnBsLpnStockRow
     * @param bsQueueRow
     */
    private void addBsMtrlTranWithOldLpnBackWhenNoEqMoCodeTandDisableWms(BigDecimal qty,
                                                                         String lpnMoCode,
                                                                         DataRow lpnBsLpnStockRow,
                                                                         DataRow bsQueueRow) {
        // The return transaction uses io_type 1 and trx_type BS0050, the opposite of the issue
        // transaction. It takes trx_code and trx_seq from the given queue row.
        DataRow p = DataRowImpl.create();
        p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        p.setObject("org_code", lpnBsLpnStockRow.getObject("org_code"));
        p.setObject("trx_code", bsQueueRow.getObject("trx_code"));
        p.setObject("trx_seq", bsQueueRow.getObject("trx_seq"));
        p.setObject("trx_type", "BS0050");
        p.setObject("trx_date", masterDaoHelper.getServerDateTime());
        p.setObject("is_vmtran", "n");
        p.setObject("trx_by", requestHelper.getUser().getUserCode());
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
        masterDaoHelper.insertTable("bs_mtrl_tran", p);
    }

    /**
     * 插入BS_QUEUE表：退
     *
     * @param qty
     * @param lpnBsMoRow
     * @param lpnBsLpnStockRow
     * @param lpnLastBsMnLpnRow
     */
    private List<DataRow> addBsQueueWithOldLpnBackWhenNoEqMoCodeTAndDisableWms(BigDecimal qty,
                                                                               DataRow lpnBsMoRow,
                                                                               DataRow lpnBsLpnStockRow,
                                                                               DataRow lpnLastBsMnLpnRow) {
        // The return queue rows take the work order and main_code from the usage record passed in,
        // and erp_mo from the work order row.
        String orgCode = lpnBsLpnStockRow.getString("org_code");
        String lpnMtrlCode = lpnBsLpnStockRow.getString("mtrl_code");
        List<DataRow> queueRowList = new ArrayList<DataRow>();
        DataRow queueRow = DataRowImpl.create();
        // 机构代码
        queueRow.setObject("org_code", orgCode);
        // 单据流水号
        queueRow.setObject("trx_code", createTrxCode(orgCode));
        // 交易时间
        queueRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        // 交易人员
        queueRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        // 交易类型
        queueRow.setObject("trx_type", "BS0050");
        // 条码id
        queueRow.setObject("lpn_id", lpnBsLpnStockRow.getObject("lpn_id"));
        // 条码
        queueRow.setObject("lpn", lpnBsLpnStockRow.getObject("lpn"));
        // 默认仓库编码
        queueRow.setObject("store_code", lpnBsLpnStockRow.getObject("store_code"));
        // 数量
        queueRow.setObject("quantity", qty);
        // quantity was already set to qty on the shared row. The component branch below overwrites
        // it with board_qty times qty, and the single-row branch keeps it.
        queueRow.setObject("erp_lotno", lpnBsLpnStockRow.getObject("erp_lotno"));
        queueRow.setObject("sku_code", lpnBsLpnStockRow.getObject("sku_code"));
        // 工单
        queueRow.setObject("mo_code", lpnLastBsMnLpnRow.getObject("mn_code"));
        queueRow.setObject("erp_mo", lpnBsMoRow.getObject("erp_mo"));
        // 操作来源类型 48:其它
        queueRow.setObject("opt_src_type", 48);
        // 主物料
        queueRow.setObject("main_code", lpnLastBsMnLpnRow.getObject("main_code"));
        // 上传标志
        queueRow.setObject("trx_post", "n");
        queueRow.setObject("is_del", "n");
        queueRow.setObject("o_inf_type", 1);
        queueRow.setObject("ref_trx_seq", 0);
        queueRow.setObject("merge_qty", BigDecimal.ZERO);
        queueRow.setObject("post_num", BigDecimal.ZERO);
        // Uses the same per-component split as the issue queue, with queue_inc assigned before
        // trx_seq. A plain material gives one row with trx_seq 1.
        DataTable complexMtrlTable = getBsComplexMtrlSumBoardQtyList(orgCode, lpnMtrlCode);
        if (complexMtrlTable.isNotEmpty()) {
            BigDecimal trxSeq = BigDecimal.ONE;
            for (DataRow dr : complexMtrlTable.getRows()) {
                String mtrlCode = dr.getString("mtrl_code");
                BigDecimal boardQty = dr.getNumeric("board_qty");
                DataRow tmpP = DataRowImpl.create();
                tmpP.addAll(queueRow);
                tmpP.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                tmpP.setObject("trx_seq", trxSeq);
                tmpP.setObject("mtrl_code", mtrlCode);
                tmpP.setObject("quantity", NumberUtils.multiply(boardQty, qty));
                queueRowList.add(tmpP);
                trxSeq = NumberUtils.add(trxSeq, BigDecimal.ONE);
            }
        } else {
            queueRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            queueRow.setObject("trx_seq", BigDecimal.ONE);
            queueRow.setObject("mtrl_code", lpnMtrlCode);
            queueRowList.add(queueRow);
        }
        queueRowList.forEach(x -> {
            masterDaoHelper.insertTable("bs_queue", x);
        });
        return queueRowList;
    }

    /**
     * 更新Lpn最后一笔条码使用履历表
     *
     * @param qty
     * @param lpnBsLpnStockRow
     * @param lpnLastBsMnLpnRow
     */
    private DataRow updateBsMnLpnWithOldLpnBackWhenNoEqMoCodeTAndDisableWms(BigDecimal qty,
                                                                            DataRow lpnBsLpnStockRow,
                                                                            DataRow lpnLastBsMnLpnRow) {
        // Closes the given usage record as a return: bk_qty grows by qty, while lbk_qty and
        // userrt_initqty are set to qty, not added. With bk_qty 0 and qty 30, all three become 30.
        DataRow p = DataRowImpl.create();
        // 条码出库状态 2：已出库
        p.setObject("lpn_out_stat", 2);
        // MP状态 5：已结束
        p.setObject("lpn_mp_stat", 5);
        // 退回数量
        BigDecimal bkQty = lpnLastBsMnLpnRow.getNumeric("bk_qty");
        p.setObject("bk_qty", NumberUtils.add(bkQty, qty));
        // 退人员工号
        p.setObject("bk_by", requestHelper.getUser().getUserCode());
        // 退料时间
        p.setObject("bk_date", masterDaoHelper.getServerDateTime());
        // 退类型
        p.setObject("bk_type", 5);
        // 线边退回数量
        p.setObject("lbk_qty", qty);
        // 入库仓库代码
        p.setObject("in_store_code", lpnBsLpnStockRow.getObject("store_code"));
        // 实际用小数
        p.setObject("userrt_initqty", qty);
        // The old_ fields hold the record's previous values, including the mn_inc that identifies
        // which record is changed.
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
        masterDaoHelper.updateTable("bs_mn_lpn", p);
        return p;
    }

    /**
     * 新增Lpn最新一笔条码履历信息表
     *
     * @param qty
     * @param moCodeT
     * @param lpnBsStockRow
     * @param lpnBsMnLpnRow
     */
    private void addBsLogWithNewLpn(BigDecimal qty,
                                    String moCodeT,
                                    DataRow lpnBsStockRow,
                                    DataRow lpnBsMnLpnRow) {
        // Logs the new LPN's creation under the target order: quantity from zero to qty, with the
        // full new stock row and the full new usage record attached.
        BsLogDto bsLogDto = new BsLogDto();
        DataRow body = bsLogDto.getBody();
        body.setObject("org_code", lpnBsStockRow.getObject("org_code"));
        body.setObject("evt_code", "EVT_MES00016");
        body.setObject("evt_date", masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", requestHelper.getUser().getUserCode());
        body.setObject("lpn_id", lpnBsStockRow.getObject("lpn_id"));
        body.setObject("lpn", lpnBsStockRow.getObject("lpn"));
        body.setObject("mtrl_code", lpnBsStockRow.getObject("mtrl_code"));
        body.setObject("lpn_qty", qty);
        body.setObject("lpn_qty_bf", BigDecimal.ZERO);
        body.setObject("mo_code", moCodeT);
        bsLogDto.add("bs_lpn_stock").addAll(lpnBsStockRow);
        bsLogDto.add("bs_mn_lpn").addAll(lpnBsMnLpnRow);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 新增条码履历信息表
     *
     * @param lpnBsStockRow
     * @param lpnLastBsMnLpnRow
     * @param lpnBsMnLpnUpdateParams
     */
    private void addBsLogWithLpn(DataRow lpnBsStockRow,
                                 DataRow lpnLastBsMnLpnRow,
                                 DataRow lpnBsMnLpnUpdateParams) {
        // 新增条码履历信息表
        BsLogDto bsLogDto = new BsLogDto();
        // Logs the old LPN's reduction: lpn_qty_bf is the remain before and lpn_qty the remain
        // after. For example, 100 before and 70 after a borrow of 30.
        DataRow body = bsLogDto.getBody();
        body.setObject("org_code", lpnBsStockRow.getObject("org_code"));
        body.setObject("evt_code", "EVT_MES00016");
        body.setObject("evt_date", masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", requestHelper.getUser().getUserCode());
        body.setObject("lpn_id", lpnBsStockRow.getObject("lpn_id"));
        body.setObject("lpn", lpnBsStockRow.getObject("lpn"));
        body.setObject("mtrl_code", lpnBsStockRow.getObject("mtrl_code"));
        body.setObject("lpn_qty", lpnBsMnLpnUpdateParams.getObject("remain_qty"));
        body.setObject("lpn_qty_bf",
                lpnBsMnLpnUpdateParams.getObject("old_remain_qty"));
        // mo_code is the last record's work order, so the log is booked against the order that
        // gave up the quantity.
        body.setObject("mo_code", lpnLastBsMnLpnRow.getObject("mn_code"));
        DataRow otherRow = bsLogDto.add("bs_mn_lpn");
        otherRow.addAll(lpnBsMnLpnUpdateParams);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 获取物料工位信息
     *
     * @param params
     * @param mainCode
     * @return
     */
    private DataRow getBsMoMtrlloc(DataRow params, String mainCode) {
        // created_date must already be in params (save puts the target order's value there). The
        // other filters come straight from the request, so a station or main code not planned for
        // the material fails here.
        Date createdDate = params.getDate("created_date");
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");
        String moCodeT = params.getString("mo_code_t");
        String wpCodeT = params.getString("wp_code_t");
        String lpnMtrlCode = params.getString("lpn_mtrl_code");
        // The planned position must match org, target order, station, material and main code, and
        // must have been created between one day before the order's creation and one day after the
        // current server time.
        String sql = "select main_code,is_main,sku_code,wp_code,pl_code,dev_code,sub_code,pos_code,pos_type,dosage,mtrl_code \n"
                + "from bs_mo_mtrlloc \n"
                + "where org_code =:org_code \n"
                + "and mo_code =:mo_code_t \n"
                + "and wp_code =:wp_code_t \n"
                + "and mtrl_code =:lpn_mtrl_code \n"
                + "and main_code =:main_code \n"
                + "and created_date between :date1 and :date2\n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code_t", moCodeT);
        p.setObject("wp_code_t", wpCodeT);
        p.setObject("lpn_mtrl_code", lpnMtrlCode);
        p.setObject("date1", DateTimeUtils.addDays(createdDate, -1));
        p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        p.setObject("main_code", mainCode);
        DataRow dataRow = masterDaoHelper.selectOne(sql, p);
        // No matching position fails with message mes.msg.0721, naming the LPN, material and
        // station. If several rows match, which one is returned depends on selectOne.
        BusinessAssertion.isFalse(dataRow == null, messageHelper.getAsFormat("mes.msg.0721", new Object[]{
                lpn, lpnMtrlCode, wpCodeT
        }));
        return dataRow;
    }

    /**
     * 获取条码属性
     *
     * @param lpnId
     * @param lpnattrType
     * @param checkType
     */
    private DataRow getBsLpnAttr(String lpnId, int lpnattrType, long checkType) {
        // Looks up one attribute type of an LPN with the caller's check mode. insertBsQueue passes
        // type 1 with mode 0 and tests for null.
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        p.setInt("lpnattr_type", lpnattrType);
        return checkHelper.checkData(
                "bs_lpn_attr",
                p,
                checkType);
    }

    /**
     * 获取复合料,不合并的
     *
     * @param orgCode
     * @param complexMtrlCode
     * @return
     */
    private DataTable getBsComplexMtrl(String orgCode, String complexMtrlCode) {
        // Returns the components of a complex material as one row per bs_complex_mtrl row, without
        // summing. An empty table means the material is not complex.
        String sql = "select mtrl_code from bs_complex_mtrl \n"
                + " where org_code=:org_code and complex_mtrl_code=:complex_mtrl_code";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("complex_mtrl_code", complexMtrlCode);
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        return tmpTable;
    }

    /**
     * 新增条码拆分表
     *
     * @param lpnId
     * @param newLpnId
     */
    private void addBsLpnStockSplit(String lpnId, String newLpnId) {
        // The split row of the source LPN, if any, tells which LPN the source itself was split
        // from.
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        DataRow lpnBsLpnStockSplitRow = checkHelper.checkData(
                "bs_lpn_stock_split",
                p,
                0L);
        p.clear();
        p.setObject("lpn_id", newLpnId);
        p.setObject("src_lpn_id", lpnId);
        // org_lpn_id always points to the first LPN of a split chain. If A splits into B and B
        // into C, B's row has org A, so C gets org A too. A source that was never split is its own
        // origin.
        if (null != lpnBsLpnStockSplitRow) {
            p.setObject("org_lpn_id", lpnBsLpnStockSplitRow.getObject("org_lpn_id"));
        } else {
            p.setObject("org_lpn_id", lpnId);
        }
        masterDaoHelper.insertTable("bs_lpn_stock_split", p);
    }

    /**
     * 更新条码寄存表
     *
     * @param bsLpnRegRow
     * @param bsLpnStockRow
     */
    private void updateBsLpnReg(DataRow bsLpnRegRow, DataRow bsLpnStockRow) {
        // locStat comes from the new stock row and is copied to the registration only for type 2
        // and only when it differs.
        String orgCode = bsLpnStockRow.getString("org_code");
        int lpnType = bsLpnRegRow.getInt("lpn_type");
        int locStat = bsLpnStockRow.getInt("loc_stat");
        String newLpn = bsLpnStockRow.getString("lpn");
        DataRow p = DataRowImpl.create();
        // 条码是否已经使用 y：是
        p.setObject("is_lpn_used", "y");
        // 普通条码
        if (lpnType == 1) {
            // 填入当前操作人员
            p.setObject("used_by", requestHelper.getUser().getUserCode());
            // 使用日期
            p.setObject("used_date", masterDaoHelper.getServerDateTime());
            // Type 1 registrations always take the current user and time, overwriting earlier
            // values.
            p.setObject("old_used_by", bsLpnRegRow.getObject("used_by"));
            p.setObject("old_used_date", bsLpnRegRow.getObject("used_date"));
        }
        // 小包装
        if (lpnType == 2) {
            // 如果使用人员为空。填入操作人员
            if (bsLpnRegRow.existsAndIsEmpty("used_by")) {
                p.setObject("used_by", requestHelper.getUser().getUserCode());
                p.setObject("old_used_by", bsLpnRegRow.getObject("used_by"));
            }
            if (bsLpnRegRow.notExistsOrIsEmpty("used_date")) {
                p.setObject("used_date", masterDaoHelper.getServerDateTime());
                p.setObject("old_used_date", bsLpnRegRow.getObject("used_date"));
            }
            int lpnLocStat = bsLpnRegRow.getInt("lpn_loc_stat");
            if (lpnLocStat != locStat) {
                p.setObject("lpn_loc_stat", locStat);
                p.setObject("old_lpn_loc_stat", lpnLocStat);
            }
        }
        // The old_ values of lpn and is_lpn_used go with the update, as in the other updates in
        // this class.
        p.setObject("old_lpn", bsLpnRegRow.getObject("lpn"));
        p.setObject("old_is_lpn_used", bsLpnRegRow.getObject("is_lpn_used"));
        masterDaoHelper.updateTable("bs_lpn_reg", p);
        // Only type 2 registrations can add a tree node. The pack emptiness check runs after the
        // registration update.
        if (lpnType == 2) {
            // 当打印小包装，检查该条码是否为空包装，空包装新增到bs_lpn_tree中
            insertBsLpnTreeWhenLpnIsEmptyPack(orgCode, newLpn);
        }
    }

    /**
     * 当打印小包装，检查该条码是否为空包装，空包装新增到bs_lpn_tree中
     *
     * @param orgCode
     * @param lpn
     */
    private void insertBsLpnTreeWhenLpnIsEmptyPack(String orgCode, String lpn) {
        DataRow r = invokeCheckPackLpnIsEmpty(orgCode, lpn);
        String isEmpty = r.getString("is_empty");
        // The code compares "y" ignoring case here, whereas checkNewLpn compares "n" exactly.
        if (StringUtils.equalsIgnoreCase(isEmpty, "y")) {
            // 取得新节点
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("dn_rule_code", "BS_TREE_NODE");
            // The node code comes from the BS_TREE_NODE numbering rule. The new node is a root:
            // level 0, with a path that is just the code between dots, for example ".N5.".
            String nodePathCode = bsService.createCode(p);
            // 新增新节点
            p.clear();
            p.setObject("tree_node", nodePathCode);
            p.setObject("org_code", orgCode);
            p.setObject("lpn", lpn);
            p.setObject("node_path", "." + nodePathCode + ".");
            p.setObject("node_level", 0);
            masterDaoHelper.insertTable("bs_lpn_tree", p);
        }
    }

    /**
     * 队列表插入记录
     *
     * @param orgCode
     * @param newLpnBsLpnStockRow
     */
    private void insertBsQueue(String orgCode, DataRow newLpnBsLpnStockRow) {
        // Queue rows are written only when org parameter bsp064 equals 1. Any other value skips
        // this step entirely.
        int bsp064Value = bsOrgPrmService.getInt(orgCode, "bsp064", true);
        if (bsp064Value == 1) {
            // 待插入队列中的值
            List<DataRow> bsQueueRowList = new ArrayList<DataRow>();
            DataRow p = DataRowImpl.create();
            String newLpnId = newLpnBsLpnStockRow.getString("lpn_id");
            String newLpnMtrlCode = newLpnBsLpnStockRow.getString("mtrl_code");
            p.setObject("org_code", orgCode);
            p.setObject("trx_code", createTrxCode(orgCode));
            p.setObject("trx_date", masterDaoHelper.getServerDateTime());
            p.setObject("trx_by", requestHelper.getUser().getUserCode());
            p.setObject("trx_type", "BS0036");
            p.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
            p.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
            p.setObject("store_code", newLpnBsLpnStockRow.getObject("store_code"));
            // The quantity is zero on every row, so these rows carry the new LPN's identity and no
            // stock movement.
            p.setObject("quantity", BigDecimal.ZERO);
            p.setObject("opt_src_type", 48);
            p.setObject("trx_post", "n");
            p.setObject("is_del", "n");
            p.setObject("o_inf_type", 1);
            p.setObject("ref_trx_seq", 0);
            p.setObject("merge_qty", BigDecimal.ZERO);
            p.setObject("post_num", BigDecimal.ZERO);
            // An attribute of type 1 on the new LPN, if present, is copied into rma_code. Its
            // absence leaves rma_code unset.
            DataRow newLpnBsLpnAttrRow = getBsLpnAttr(newLpnId, 1, 0L);
            if (null != newLpnBsLpnAttrRow) {
                p.setObject("rma_code", newLpnBsLpnAttrRow.getString("lpnattr_value"));
            }
            p.setObject("erp_lotno", newLpnBsLpnStockRow.getObject("erp_lotno"));
            p.setObject("sku_code", newLpnBsLpnStockRow.getObject("sku_code"));
            // Complex materials give one row per component row, taken unsummed from
            // bs_complex_mtrl. Other materials give one row with the LPN's own material.
            DataTable bsComplexMtrlTable = getBsComplexMtrl(orgCode, newLpnMtrlCode);
            if (bsComplexMtrlTable.isNotEmpty()) {
                BigDecimal trxSeq = BigDecimal.ONE;
                for (DataRow dr : bsComplexMtrlTable.getRows()) {
                    DataRow tmpP = DataRowImpl.create();
                    tmpP.addAll(p);
                    tmpP.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                    tmpP.setObject("trx_seq", trxSeq);
                    tmpP.setObject("mtrl_code", dr.getObject("mtrl_code"));
                    bsQueueRowList.add(tmpP);
                    trxSeq = NumberUtils.add(trxSeq, BigDecimal.ONE);
                }
            } else {
                p.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                p.setObject("trx_seq", BigDecimal.ONE);
                p.setObject("mtrl_code", newLpnMtrlCode);
                bsQueueRowList.add(p);
            }
            // 插入队列
            bsQueueRowList.forEach(x -> {
                masterDaoHelper.insertTable("bs_queue", x);
            });
        }
    }

    /**
     * 检查包装是否为空
     *
     * @param orgCode
     * @param lpn
     * @return
     */
    private DataRow invokeCheckPackLpnIsEmpty(String orgCode, String lpn) {
        // Sends the LPN as pack_lpn. The returned row carries is_empty, which this class compares
        // to "n" and to "y".
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("pack_lpn", lpn);
        return bsLpnCommonService.checkPackLpnIsEmpty(p);
    }

    /**
     * 获取复合料,合并的
     *
     * @param orgCode
     * @param mtrlCode
     * @return
     */
    private DataTable getBsComplexMtrlSumBoardQtyList(String orgCode, String mtrlCode) {
        // Sums board_qty per component, so a component listed twice under the same complex
        // material, for example with 1 and 2, gives one row with 3.
        String sql = "select mtrl_code ,sum(board_qty)as board_qty  \n"
                + "from bs_complex_mtrl \n"
                + "where org_code =:org_code \n"
                + "and complex_mtrl_code =:mtrl_code \n"
                + "group by mtrl_code  ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 调用mp数量检查与mp保存
     *
     * @param params
     * @param plCodeT
     * @param moCodeT
     */
    private void invokeWmsMpValidateAndSave(DataRow params,
                                            String plCodeT,
                                            String moCodeT,
                                            DataRow lpnLastBsMnLpnRow,
                                            DataRow lpnPosCodeTargetAndMtrlCodeBsMoMtrllocRow,
                                            DataRow newLpnBsStockRow,
                                            DataRow lpnBsMtrlRow) {
        // 调用mp数量检查与mp保存
        DataRow p = DataRowImpl.create();
        // phase_code is taken from the request's ph_code_t. The LPN is the new one, and material,
        // main code, model and station come from the target position row.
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
        // FIFO, lock, bulk and user store checks are turned off and over-issue is skipped. Only
        // the MSD check stays on.
        p.setObject("sel_wu_code", params.existsAndNotEmpty("wu_code_t") ? params.getObject("wu_code_t") : "-");
        p.setObject("is_check_fifo", "n");
        p.setObject("is_check_ts_lock", "n");
        p.setObject("is_check_bulk", "n");
        // 跳过超发检查
        p.setObject("is_skip_over", "y");
        p.setObject("is_check_msd", "y");
        p.setObject("is_check_user_store_power", "n");
        DataRow r = null;
        // mg_type 1 on the material selects the LPN-based check and save. Any other value uses the
        // material-based pair, which also needs the quantity as select_out_qty.
        if (1 == lpnBsMtrlRow.getInt("mg_type")) {
            // 条码
            r = wmsUniversalMpSaveService.checkByLpnForThird(p);
        } else {
            // 物料
            p.setObject("select_out_qty", params.getObject("qty"));
            r = wmsUniversalMpSaveService.checkByMtrlForThird(p);
        }
        // The check result is merged into the request before the save. The keys set after this
        // line replace any values the result supplied for the same names.
        p.addAll(r);
        // 操作来源类型 FROM bs_opt_src_type 48:其它
        p.setObject("opt_src_type", 48);
        // The caller may override the default source type 48 with its own opt_src_type.
        if (params.existsAndNotEmpty("opt_src_type")) {
            p.setObject("opt_src_type", params.getObject("opt_src_type"));
        }
        p.setObject("is_update_mo", "y");
        p.setObject("mes_is_rcv", lpnLastBsMnLpnRow.getObject("is_rcv"));
        p.setObject("mes_mn_out_way", 3);
        p.setObject("mes_old_mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        p.setObject("mes_mp_stat_t", lpnLastBsMnLpnRow.getObject("mp_stat_t"));
        // Receive user and time are passed on only when the old record was received ("y" in any
        // case).
        if (StringUtils.equalsIgnoreCase("y", lpnLastBsMnLpnRow.getString("is_rcv"))) {
            // 接收人
            p.setObject("mes_rcv_by", lpnLastBsMnLpnRow.getObject("rcv_by"));
            // 接收时间
            p.setObject("mes_rcv_date", lpnLastBsMnLpnRow.getObject("rcv_date"));
        }
        // is_mes is "y" only when the old usage record has a QC row. In that case its QC status,
        // code, user and date are passed on.
        p.setObject("is_mes", "n");
        DataRow bsMnLpnQcRow = getBsMnLpnQc(lpnLastBsMnLpnRow.getLong("mn_inc"));
        if (null != bsMnLpnQcRow) {
            p.setObject("is_mes", "y");
            p.setObject("mes_out_qc_stat", bsMnLpnQcRow.getObject("out_qc_stat"));
            p.setObject("mes_out_qc_code", bsMnLpnQcRow.getObject("out_qc_code"));
            p.setObject("mes_out_qc_by", bsMnLpnQcRow.getObject("out_qc_by"));
            p.setObject("mes_out_qc_date", bsMnLpnQcRow.getObject("out_qc_date"));
        }
        // The save branch repeats the same mg_type test as the check, so check and save always use
        // the same mode.
        if (1 == lpnBsMtrlRow.getInt("mg_type")) {
            // 按Lpn
            wmsUniversalMpSaveService.saveByLpnForThird(p);
        } else {
            // 按物料
            wmsUniversalMpSaveService.saveByMtrlForThird(p);
        }
    }

    /**
     * Returns the QC fields of one usage record, or whatever selectOne gives when no row exists.
     * The caller tests for null.
     */
    private DataRow getBsMnLpnQc(long mnInc) {
        String sql = "select out_qc_stat,out_qc_code,out_qc_by,out_qc_date from bs_mn_lpn_qc where mn_inc=:mn_inc";
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc", mnInc);
        return masterDaoHelper.selectOne(sql, p);
    }

    /**
     * 调用wms退货数量检查和保存
     *
     * @param params
     * @param qty
     * @param newLpnBsMnLpnRow
     * @param snList
     */
    private void invokeWmsBackValidateAndSave(DataRow params,
                                              BigDecimal qty,
                                              DataRow newLpnBsMnLpnRow,
                                              List<String> snList) {
        // The return is booked against the new LPN's usage record just created, for the borrowed
        // quantity, with return and MSD checks skipped and no store location bound.
        DataRow p = DataRowImpl.create();
        // 关联LPN使用履历ID
        p.setObject("amn_inc", newLpnBsMnLpnRow.getObject("mn_inc"));
        // 退回数量
        p.setObject("aback_qty", qty);
        // 是否已经绑定仓库
        p.setObject("ais_bind_storeloc", "n");
        // 是否忽略退货校验
        p.setObject("askip_back_check", "y");
        // 是否忽略MSD检查
        p.setObject("askip_msd_check", "y");
        if (!CollectionUtils.isEmpty(snList)) {
            // sn列表
            p.setObject("asn_list", snList);
        }
        // 退货检查
        DataRow r = wmsBackLpnCommonService.checkByThird(p);
        //  操作来源 48:其它
        p.setObject("opt_src_type", 48);
        if (params.existsAndNotEmpty("opt_src_type")) {
            p.setObject("opt_src_type", params.getObject("opt_src_type"));
        }
        p.setObject("is_update_mo", "y");
        p.addAll(r);
        wmsBackLpnCommonService.saveByThird(p);
    }

    /**
     * 增加条码树表
     *
     * @param newLpnBsMnLpnRow
     * @param snTreeRowList
     */
    private void addBsMnSnTree(DataRow newLpnBsMnLpnRow, List<DataRow> snTreeRowList) {
        // Nothing is written for an empty list, including no root row.
        if (!CollectionUtils.isEmpty(snTreeRowList)) {
            long mnInc = newLpnBsMnLpnRow.getLong("mn_inc");
            String newLpn = newLpnBsMnLpnRow.getString("lpn");
            // 首先增加此条记录
            DataRow insert = DataRowImpl.create();
            insert.setObject("mn_inc", mnInc);
            insert.setObject("lpn", newLpn);
            masterDaoHelper.insertTable("bs_mn_sn_tree", insert);
            // 维护树节点外码关系
            snTreeRowList.forEach(x -> {
                String extLpn = x.getString("ext_lpn");
                boolean anyMatch = snTreeRowList.stream().anyMatch(y -> {
                    return StringUtils.equals(y.getString("lpn"), extLpn);
                });
                if (!anyMatch) {
                    x.setString("ext_lpn", newLpn);
                }
                // The row objects from the caller's list are changed in place, with new mn_inc and
                // possibly new ext_lpn, before each insert.
                x.setObject("mn_inc", mnInc);
                masterDaoHelper.insertTable("bs_mn_sn_tree", x);
            });
        }
    }

    /**
     * 删除Lpn树结构
     *
     * @param lpnLastBsMnLpnRow
     * @param snList
     */
    private void deleteOldLpnBsMnSnTree(DataRow lpnLastBsMnLpnRow,
                                        List<String> snList,
                                        List<DataRow> snTreeRowList) {
        // Deletes the selected SN nodes from the old LPN's latest usage record.
        long mnInc = lpnLastBsMnLpnRow.getLong("mn_inc");
        String lpn = lpnLastBsMnLpnRow.getString("lpn");
        // 如果一开始借绑就是SN的场合
        if (CollectionUtils.isEmpty(snTreeRowList)) {
            // When no subtree was prepared, it is rebuilt from the database: for each SN code, the
            // tree below the record's mn_inc and lpn is collected and merged in without
            // duplicates.
            snTreeRowList = new ArrayList<DataRow>();
            if (!CollectionUtils.isEmpty(snList)) {
                for (String sn : snList) {
                    List<DataRow> currentSnTreeList = new ArrayList<DataRow>();
                    smtInternalService.recursiveToGetBsMnSnTreeDown(
                            mnInc,
                            lpn,
                            currentSnTreeList);
                    // 重组
                    reBuildSnTreeRowList(currentSnTreeList, snTreeRowList);
                }
            }
        }
        // Every collected node is deleted one by one, and each delete may also remove parents left
        // without children.
        if (!CollectionUtils.isEmpty(snTreeRowList)) {
            snTreeRowList.forEach(x -> {
                deleteBsMnSnTree(x);
            });
        }
    }

    /**
     * 删除bs_mn_sn_tree表的某条记录
     *
     * @param bsMnSnTreeRow
     */
    private void deleteBsMnSnTree(DataRow bsMnSnTreeRow) {
        // The row passed in becomes the delete key: its current mn_inc and lpn are also given as
        // old_ values, following the old_ convention of the updates.
        long mnInc = bsMnSnTreeRow.getLong("mn_inc");
        String extLpn = bsMnSnTreeRow.getString("ext_lpn");
        bsMnSnTreeRow.setObject("old_mn_inc", bsMnSnTreeRow.getObject("mn_inc"));
        bsMnSnTreeRow.setObject("old_lpn", bsMnSnTreeRow.getObject("lpn"));
        masterDaoHelper.deleteTable("bs_mn_sn_tree", bsMnSnTreeRow);
        // After deleting a node, its parent is checked. If no sibling with the same ext_lpn
        // remains under this mn_inc, the parent row is deleted too, and the check repeats upward.
        // Deleting the only child S2 of S1 therefore also removes S1.
        if (!StringUtils.isEmpty(extLpn)) {
            // 利用此外码是否还存在
            String sql = "select 1 from bs_mn_sn_tree where mn_inc=:mn_inc and ext_lpn=:ext_lpn ";
            Boolean hasData = masterDaoHelper.hasData(sql, bsMnSnTreeRow);
            // 外码存在的场合,不操作
            if (!hasData) {
                DataRow p = DataRowImpl.create();
                p.setObject("mn_inc", mnInc);
                p.setObject("lpn", extLpn);
                DataRow parentSnRow = checkHelper.checkData(
                        "bs_mn_sn_tree",
                        p,
                        0L);
                if (null != parentSnRow) {
                    deleteBsMnSnTree(parentSnRow);
                }
            }
        }
    }

    /**
     * Appends to snTreeRowList only the nodes not already there, comparing mn_inc and lpn joined
     * as text. For example, mn_inc 12 and lpn "A" give "12A".
     */
    private void reBuildSnTreeRowList(List<DataRow> currentSnTreeRowList, List<DataRow> snTreeRowList) {
        List<String> tmpList = snTreeRowList
                .stream()
                .map(x -> {
                    return x.getLong("mn_inc") + x.getString("lpn");
                }).collect(Collectors.toList());
        List<DataRow> newList = currentSnTreeRowList
                .stream()
                .filter(x -> {
                    long mnInc = x.getLong("mn_inc");
                    String lpn = x.getString("lpn");
                    return !tmpList.contains(mnInc + lpn);
                }).collect(Collectors.toList());
        snTreeRowList.addAll(newList);
    }

    /**
     * 调用WMS处理MSD条码
     *
     * @param orgCode
     * @param lpnId
     */
    private void invokeWmsToDealWithMsd(String orgCode, String lpnId) {
        // The disposal runs only after its check passes with the same parameters. save re-reads
        // the stock row after this call.
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn_id", lpnId);
        wmsMsdManageService.checkDisposePackOrThc(p);
        wmsMsdManageService.disposePackOrThc(p);
    }

    /**
     * 获取条码存量信息
     *
     * @param orgCode
     * @param lpn
     * @return
     */
    private DataRow getBsLpnStock(String orgCode, String lpn) {
        // Stock lookup with check mode 11. Its result is used without a null check, so save relies
        // on it returning a row.
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn", lpn);
        // 获取条码存量
        return checkHelper.checkData(
                "bs_lpn_stock",
                p,
                11L);
    }

    /**
     * 获取条码寄存表
     *
     * @param orgCode
     * @param lpn
     * @param checkType
     * @return
     */
    private DataRow getBsLpnReg(String orgCode, String lpn, long checkType) {
        // Unlike the other lookups here, the table name and check mode travel inside the query
        // row, via model_code and check_type.
        DataRow lpnPackCheckDataRow = DataRowImpl.create();
        lpnPackCheckDataRow.setString("org_code", orgCode);
        lpnPackCheckDataRow.setString("lpn", lpn);
        lpnPackCheckDataRow.setString("model_code", "bs_lpn_reg");
        lpnPackCheckDataRow.setLong("check_type", checkType);
        // 获取新条码寄存表
        return checkHelper.checkData(lpnPackCheckDataRow);
    }

    /**
     * 获取工单信息
     *
     * @param orgCode
     * @param moCode
     * @return
     */
    private DataRow getBsMo(String orgCode, String moCode) {
        // Work order lookup with check mode 1. save calls it for both the target order and the
        // LPN's current order.
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        return checkHelper.checkData(
                "bs_mo",
                p,
                1L);
    }
}
