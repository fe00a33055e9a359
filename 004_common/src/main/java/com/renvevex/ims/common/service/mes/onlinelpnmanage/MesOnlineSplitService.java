/*
 * Drives an online split of a production-line LPN batch: part of its remaining quantity, and
 * optionally specific SNs, moves to a new LPN that becomes a new batch on the same order. The scan
 * steps run in sequence and share state through the caller's params row: isPackLpn, then
 * checkOldLpn, checkNewLpn, checkInputQty and checkScanSn. They write back old_lpn, new_lpn,
 * new_lpn_type, split_num, sn_list and a "step" value that names the next screen input.
 * checkBeforeSave repeats the validations, and insertDb then writes the new stock, batch, QC,
 * attribute, SN-tree, queue and transaction rows in one master transaction, taking an in-feeding
 * LPN offline and feeding it again where needed. Two more methods read and save a per-user,
 * per-menu choice of which labels to print.
 */
package com.renvevex.ims.common.service.mes.onlinelpnmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.feedingmanage.MasMaterialCommonService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesMaterialCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 在线拆分公共service类
 * 
 */
public class MesOnlineSplitService extends BaseService {
    /**
     * Key under which packLpnList stores the table of child batches found beneath a scanned mixed
     * (pack) LPN.
     */
    public static final String BS_LPN_TREE_TABLE = "bs_lpn_tree_table";
    // #######################进行注入开始#######################
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsRcService bsRcService;
    /**
     * Handles the moisture-sensitive (湿敏) side of a split: the exposure-time check in checkOldLpn,
     * the unpack or out handling in insertDb, and copying the exposure record to the new LPN.
     */
    @Autowired
    private WmsMsdManageService wmsMsdManageService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;
    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;
    /**
     * Used only by insertDb, to take an in-feeding old LPN off the line before the split is saved.
     */
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;
    @Autowired
    private MesMaterialCommonService mesMaterialCommonService;
    @Autowired
    private MasMaterialCommonService masMaterialCommonService;

    /**
     * 判断是否混合LPN
     *
     * @param params
     * @return
     */
    public String isPackLpn(DataRow params) {
        // Both org_code and the raw scanned code are required. The scan is not an LPN yet; the
        // ID/QR service turns it into one below.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L,
                String.class);
        String scanOldLpn = checkHelper.checkParamsAndGetValue(params, "scan_old_lpn", 3L,
                String.class);
        String isPackLpn = "n";
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", scanOldLpn);
        // The resolved LPN is written back as old_lpn, so checkOldLpn, packLpnList and every later
        // step read the resolved value instead of the raw scan.
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("old_lpn", lpn);
        // Only a mixed LPN gets the tree checks. A plain LPN skips them and the method returns
        // "n".
        if (bsLpnCommonService.isPackLpn(lpn)) {
            DataRow bsRegLpnP = DataRowImpl.create();
            bsRegLpnP.setObject("org_code", orgCode);
            bsRegLpnP.setObject("lpn", lpn);
            // The pack must be registered in bs_lpn_reg; checkData raises the business error
            // itself when the row fails the given check flags.
            checkHelper.checkData("bs_lpn_reg", bsRegLpnP,
                    33281L);
            String getBsLpnTree = "select node_path from bs_lpn_tree where lpn =:lpn and org_code =:org_code";
            // The pack's own node in bs_lpn_tree supplies node_path. A pack with no tree node is
            // rejected with the same message as a pack with no live batches.
            DataRow nodePath = masterDaoHelper.selectOne(getBsLpnTree, bsRegLpnP);
            BusinessAssertion.isFalse(nodePath == null, messageHelper.getAsFormat("wms.msg.0615", params.getString("old_lpn")));
            // The LIKE prefix match takes the pack's node and every node below it. Example: if the
            // pack's path is P, rows with path P or starting with P are included. Each node is
            // joined to its stock rows by ext_lpn and to batches in lpn_mp_stat 1, 2, 4 or 6.
            String subBaseSelectSql = "select b.lpn_type from bs_lpn_tree a\n"
                    + "inner join bs_lpn_stock b on a.org_code =b.org_code and a.lpn=b.ext_lpn \n"
                    + "inner join bs_mn_lpn c on  b.lpn_id=c.lpn_id\n" + "left join bs_mtrl m on m.org_code =b.org_code and m.mtrl_code =b.mtrl_code \n"
                    + "where a.node_path like :node_path || '%' and c.lpn_mp_stat in (1,2,4,6)";
            // The nodePath row itself is the bind source, so :node_path receives the selected
            // column value.
            DataTable dsTree = masterDaoHelper.select(subBaseSelectSql, nodePath);
            BusinessAssertion.isFalse(dsTree.isEmpty(), messageHelper.getAsFormat("wms.msg.0615", params.getString("old_lpn")));
            // At least one of the live child batches must have lpn_type 2. If none does, the pack
            // is rejected with its own message before "y" is returned.
            List<DataRowImpl> lpnType = dsTree.stream().filter(row -> row.getInt("lpn_type") == 2 ).collect(Collectors.toList());
            BusinessAssertion.isFalse(lpnType.size() == 0, messageHelper.getAsFormat("mes.msg.0465", params.getString("old_lpn")));
            isPackLpn = "y";
        }
        return isPackLpn;
    }

    /**
     * 检查旧LPN
     *
     * @param params 参数
     */
    public void checkOldLpn(DataRow params) {
        // old_lpn must already be in params, normally put there by isPackLpn.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

        String lpn = checkHelper.checkParamsAndGetValue(params, "old_lpn", 3L, String.class);

        DataRow checkLpnParams = DataRowImpl.create();
        checkLpnParams.setString("org_code", params.getString("org_code"));
        checkLpnParams.setString("lpn", lpn);
        // When the operator picked one child batch (for example from packLpnList), its lpn_id
        // narrows the stock lookup to that batch instead of the LPN as a whole.
        if (params.existsAndNotEmpty("lpn_id")) {
            checkLpnParams.setString("lpn_id", params.getString("lpn_id"));
        }
        checkLpnParams.setLong("check_type", 275951682561L);
        // The stock row found here gives the lpn_id that is saved as old_lpn_id and used for the
        // batch lookup; the service applies the checks selected by check_type.
        DataRow dataRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
        params.setString("old_lpn_id", dataRow.getString("lpn_id"));
        // 锁仓状态是否锁库
        boolean lockTypeBool = (3 == dataRow.getInt("lpn_lock_type"));
        BusinessAssertion.isFalse(lockTypeBool, messageHelper.getAsFormat("bs.msg.0790", dataRow.getString("lpn")));

        //--上料批次查询
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", dataRow.getString("org_code"));
        bsParams.setString("alpn_id", dataRow.getString("lpn_id"));
        // The batch (bs_mn_lpn) most recently issued for this stock lpn_id is the row that every
        // later check reads. A missing batch stops the split.
        DataRow rsOlMnLpn = bsService.bsGetLpnLastMnInfo(bsParams);
        BusinessAssertion.isFalse(rsOlMnLpn == null, messageHelper.getAsFormat("mes.msg.0411", lpn));

        // A batch with lpn_out_stat 2 is rejected, with a message built from the column's status
        // name.
        boolean locStatBool = (rsOlMnLpn.getInt("lpn_out_stat") == 2);
        BusinessAssertion.isFalse(locStatBool, checkHelper.getColumnStatNotOptMsg(rsOlMnLpn, "lpn", "lpn_out_stat"));

        // --判断物料是否存在还未完成的RC 如果是 则提示
        boolean isRcBool = "y".equals(rsOlMnLpn.getString("is_rc"));
        // Any batch flagged is_rc ends validation here. The message names the RC code when one is
        // still linked, or reports that it no longer exists; both paths throw.
        if (isRcBool) {
            DataRow rcParams = new DataRowImpl();
            rcParams.setObject("aorg_code", orgCode);
            rcParams.setObject("amn_inc", rsOlMnLpn.getObject("mn_inc"));
            DataRow rcRow = bsRcService.bsGetRcCodeForOnlineLpn(rcParams);
            String msg = null;
            if (rcRow.existsAndNotEmpty("rc_code")) {
                msg = messageHelper.getAsFormat("smt.msg.0218", lpn, rcRow.getString("rc_code"));
            } else {
                //rc单已被删除
                msg = messageHelper.getAsFormat("bs.msg.0480", messageHelper.get("column.lpn"), lpn);
            }
            throw new BusinessException(msg);
        }

        // Batches in lpn_mp_stat 5 or 7 cannot be split.
        boolean mpStatBool = (5 == rsOlMnLpn.getInt("lpn_mp_stat")
                || 7 == rsOlMnLpn.getInt("lpn_mp_stat"));
        BusinessAssertion.isFalse(mpStatBool, checkHelper.getColumnStatNotOptMsg(rsOlMnLpn, "lpn", "lpn_mp_stat"));

        // 剩余数量不可小于0
        boolean remainQtyBool = NumberUtils.less(rsOlMnLpn.getNumeric("remain_qty"), BigDecimal.ZERO);
        BusinessAssertion.isFalse(remainQtyBool, messageHelper.getAsFormat("mes.msg.0466", lpn));

        long rdTime = wmsMsdManageService.getRdTime(rsOlMnLpn);
        // The exposure time from getRdTime is treated as seconds and rounded half-up to whole
        // hours. Example: 5400 s gives 1.5, which rounds to 2 hours. With msd_ex_rtm = 1, 1 − 2 =
        // −1 < 0, so the LPN is rejected as over its limit.
        BigDecimal rdHour = NumberUtils.divide(new BigDecimal(rdTime), 3600, 0, RoundingMode.HALF_UP);
        //--检查是否超时，检查-物料湿敏等级是否超时
        String sql = "select l.msd_ex_rtm from bs_mtrl_msd m \n" + "left join bs_msd_lv l on m.org_code =l.org_code and l.msd_lv_code =m.msd_lv_code \n"
                + "where m.org_code =:org_code and m.mtrl_code =:mtrl_code\n";
        DataRow exRtmRow = masterDaoHelper.selectOne(sql, rsOlMnLpn);
        // With no moisture-level row for the material, the exposure check is skipped entirely.
        if (exRtmRow != null) {
            //--物料的湿敏等级超时，只要超出时间 即可报错。湿敏等级本身是小时为单位的。
            //--必须是数值类型 结果应该是小时数。时分秒转换成小时数之后做减法。
            boolean exRtmBool = NumberUtils.less(NumberUtils.subtract(exRtmRow.getNumeric("msd_ex_rtm"), rdHour), BigDecimal.ZERO);
            String time = BsUtils.convertToHourMinutesSecond(rdTime); // 格式化时分秒
            BusinessAssertion.isFalse(exRtmBool, messageHelper.getAsFormat("mes.msg.0467", lpn, time, exRtmRow.getNumeric("msd_ex_rtm")));
        }
        // dsMo is filled in both branches below and read again at the end for vo_prod_code.
        DataRow dsMo = null;
        // mn_src_type=2 工单 电子看板
        boolean mnSrcTypeBool = (2 == rsOlMnLpn.getInt("mn_src_type"));
        // Batches not sourced from an electronic-kanban order (mn_src_type other than 2) are
        // checked against their wms_mn document. The batch must not be in lpn_mp_stat 3, the
        // document must not have audit status 3, and the document must belong to the caller's org.
        if (!mnSrcTypeBool) {
            //--非电子看板
            boolean statBool = (3 == rsOlMnLpn.getInt("lpn_mp_stat"));
            BusinessAssertion.isFalse(statBool, checkHelper.getColumnStatNotOptMsg(rsOlMnLpn, "lpn", "lpn_mp_stat"));

            DataRow paramsRow = DataRowImpl.create();
            paramsRow.setString("org_code", rsOlMnLpn.getString("org_code"));
            paramsRow.setString("pmn_code", rsOlMnLpn.getString("mn_code"));
            paramsRow.setString("model_code", "wms_mn");
            paramsRow.setLong("check_type", 1L);
            dsMo = checkHelper.checkData(paramsRow);
            boolean auditStatBool = 3 == dsMo.getInt("pmn_audit_stat");
            BusinessAssertion.isFalse(auditStatBool, messageHelper.getAsFormat("mes.msg.0468", lpn, dsMo.getString("pmn_code")));
            boolean codeBool = dsMo.getString("org_code").equals(orgCode);
            BusinessAssertion.isTrue(codeBool, messageHelper.getAsFormat("mes.msg.0469", lpn, dsMo.getString("pmn_code"), dsMo.getString("org_code")));
        } else {
            //--物料是电子看板的
            DataRow paramsRow = DataRowImpl.create();
            paramsRow.setString("org_code", rsOlMnLpn.getString("org_code"));
            paramsRow.setString("mo_code", rsOlMnLpn.getString("mn_code"));
            paramsRow.setString("model_code", "bs_mo");
            paramsRow.setLong("check_type", 1L);
            dsMo = checkHelper.checkData(paramsRow);
            bsService.bsCheckPlAuthByMo(dsMo);
            boolean isOverBool = "y".equals(dsMo.getString("is_over"));
            BusinessAssertion.isFalse(isOverBool, messageHelper.getAsFormat("mes.msg.0470", lpn, dsMo.getString("mo_code")));
            // For an order under tf lock, a lock date is required, and the split is refused while
            // the minute difference between the lock date and server time is below 3. Example: a
            // gap of 2 is refused and a gap of 5 passes.
            if ("y".equals(dsMo.getString("is_tf_lock"))) {
                boolean lockDate = dsMo.existsAndNotEmpty("tf_lock_date");
                BusinessAssertion.isTrue(lockDate, messageHelper.getAsFormat("common.column.value.is.null", messageHelper.get("column.tf_lock_date")));
                Date tfLockDate = dsMo.getDate("tf_lock_date");
                BigDecimal gap = CoreUtils.differenceOfMin(tfLockDate, masterDaoHelper.getServerDateTime());
                boolean lockBool = NumberUtils.less(gap, 3);
                BusinessAssertion.isFalse(lockBool, messageHelper.getAsFormat("mes.msg.0471", lpn, dsMo.getString("mo_code")));
            }
            boolean codeBool = dsMo.getString("org_code").equals(orgCode);
            BusinessAssertion.isTrue(codeBool, messageHelper.getAsFormat("mes.msg.0472", lpn, dsMo.getString("mo_code"), dsMo.getString("org_code")));

            // if lpn_mp_stat = 2 则检查投料单
            boolean statBool = 2 == rsOlMnLpn.getInt("lpn_mp_stat");
            // A batch that is currently being fed (lpn_mp_stat 2) needs its latest feeding record
            // (highest ld_inc) to exist and to be in ld_stat 1. That record's remain_qty is copied
            // into params.
            if (statBool) {
                //--检查上料批次是否有ld_stat=1,投料开始
                String mtrlIdSql = "select remain_qty,ld_stat  from mes_mo_mtrl_ld where mn_inc = :mn_inc order by ld_inc desc";
                DataRow mtrlIdRow = masterDaoHelper.selectOne(mtrlIdSql, rsOlMnLpn);
                BusinessAssertion.isFalse(mtrlIdRow == null, messageHelper.getAsFormat("mes.msg.0473", lpn));
                boolean ldStatBool = (1 == mtrlIdRow.getInt("ld_stat"));
                BusinessAssertion.isTrue(ldStatBool, messageHelper.getAsFormat("mes.msg.0474", lpn, columnMapHelper.getColumnValueName("ld_stat", mtrlIdRow.getInt("ld_stat"))));
                params.setObject("remain_qty", mtrlIdRow.getObject("remain_qty"));
                // --相位参数mesp0006
                int mesp0006 = bsPhasePrmService.getInt(orgCode, dsMo.getString("phase_code"), "mesp0006", true);
                boolean mes0006 = (1 == mesp0006);
                BusinessAssertion.isFalse(mes0006, messageHelper.getAsFormat("mes.msg.0475", lpn, columnMapHelper.getColumnValueName("ld_stat", mtrlIdRow.getInt("ld_stat"))));
                //--检查相位
                DataRow phaseParams = DataRowImpl.create();
                phaseParams.setString("model_code", "bs_phase");
                phaseParams.setString("org_code", dsMo.getString("org_code"));
                phaseParams.setString("phase_code", dsMo.getString("phase_code"));
                phaseParams.setLong("check_type", 1L);
                DataRow dsPhase = checkHelper.checkData(phaseParams);
                //查询上个投料批次
                String mtrlLdSql = "select lpn_id,lpn from mes_mo_mtrl_ld \n"
                        + "where org_code =:org_code and mo_code=:mn_code and wp_code =:wp_code and dev_code =:dev_code and pos_code=:pos_code and main_code = :main_code and sub_code =:sub_code order by ld_inc desc";

                DataRow mtrlLdRow = masterDaoHelper.selectOne(mtrlLdSql, rsOlMnLpn);

                // On a phase of type 2, if a different lpn_id was fed at this position after this
                // batch, the split is refused. The message names the device, the position and the
                // LPN now loaded there.
                boolean lpnIdBool = (2 == dsPhase.getInt("phase_type")) && mtrlLdRow != null && !mtrlLdRow.getString("lpn_id").equals(rsOlMnLpn.getString("lpn_id"));
                BusinessAssertion.isFalse(lpnIdBool,
                        messageHelper.getAsFormat("mes.msg.0476", rsOlMnLpn.getString("dev_code"), rsOlMnLpn.getString("pos_code"), mtrlLdRow == null ? null : mtrlLdRow.getString("lpn")));
            }
        }
        //--lpn打印
        int bsp007 = bsOrgPrmService.getInt(orgCode, "bsp007", true);
        boolean printBool = (2 == bsp007); // 系统自动生成LPN号
        if (printBool) {
            String prmValue = bsOrgPrmService.getString(orgCode, "bsp013", true); // bsp013 LPN编码规则
            DataRow lcParams = new DataRowImpl();
            // The old stock row's fields go into the label-rule call together with the bsp013 rule
            // code. Only the first generated code is used.
            lcParams.addAll(dataRow);
            lcParams.setString("label_rule_code", prmValue);
            List<String> codes = bsService.createLabelCode(lcParams);
            //--生成了一个lpn号码。
            params.setObject("new_lpn", codes.get(0));
            params.setObject("new_lpn_type", 1);
            //--begin 业务检查
            bsLpnCommonService.checkAutoCreateLpn(params, params.getString("new_lpn"));
            //--begin保存
            DataRow addBsLpnRegRow = DataRowImpl.create();
            addBsLpnRegRow.setObject("org_code", orgCode);
            addBsLpnRegRow.setObject("lpn", codes.get(0));
            addBsLpnRegRow.setObject("lpn_type", 1);
            addBsLpnRegRow.setObject("lpn_crs_type", 1);
            addBsLpnRegRow.setObject("mtrl_code", dataRow.getObject("mtrl_code"));
            addBsLpnRegRow.setObject("sku_code", dataRow.getObject("sku_code"));
            addBsLpnRegRow.setObject("lotno", dataRow.getObject("lotno"));
            addBsLpnRegRow.setObject("mtrl_qtys", BigDecimal.ZERO);
            addBsLpnRegRow.setObject("pack_qty", BigDecimal.ZERO);
            addBsLpnRegRow.setObject("lpn_qty", BigDecimal.ZERO);
            addBsLpnRegRow.setObject("is_print", "n");
            addBsLpnRegRow.setObject("print_cn", BigDecimal.ZERO);
            addBsLpnRegRow.setObject("is_lpn_used", "n");
            addBsLpnRegRow.setObject("is_rma", "n");
            addBsLpnRegRow.setObject("lpn_use_type", 0);
            addBsLpnRegRow.setObject("lpn_nest_type", 0);
            addBsLpnRegRow.setObject("reg_src_type", 1);
            addBsLpnRegRow.setObject("lpn_pkg_cap", BigDecimal.ZERO); // 包装容量
            addBsLpnRegRow.setObject("lpn_unit_type", 0);
            addBsLpnRegRow.setObject("bs_pack_reg_num", BigDecimal.ZERO);
            masterDaoHelper.insertTable("bs_lpn_reg", addBsLpnRegRow);
            params.setString("step", "input_split_qty");
        } else {
            //--不打印
            params.setString("step", "scan_new_lpn");
        }

        // The material row, plus the batch fields copied as vo_* below, feed the screen display.
        // vo_print_bool reports whether the new LPN was generated here.
        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("model_code", "bs_mtrl");
        mtrlParams.setLong("check_type", 1L);
        mtrlParams.setString("org_code", rsOlMnLpn.getString("org_code"));
        mtrlParams.setString("mtrl_code", rsOlMnLpn.getString("mtrl_code"));
        DataRow dsMtrl = checkHelper.checkData(mtrlParams);
        params.setObject("vo_lpn_mp_stat", rsOlMnLpn.getObject("lpn_mp_stat"));
        params.setObject("vo_remain_qty", rsOlMnLpn.getObject("remain_qty"));
        params.setObject("vo_mtrl_code", rsOlMnLpn.getObject("mtrl_code"));
        params.setObject("vo_mn_src_type", rsOlMnLpn.getObject("mn_src_type"));
        params.setObject("vo_mn_code", rsOlMnLpn.getObject("mn_code"));
        params.setObject("vo_prod_code", dsMo.getObject("prod_code"));
        params.setObject("vo_mtrl_name", dsMtrl.getObject("mtrl_name"));
        params.setObject("vo_mtrl_desc", dsMtrl.getObject("mtrl_desc"));
        params.setObject("vo_print_bool", printBool ? "y" : "n");
    }

    /**
     * Returns the type-2 child batches (lpn_mp_stat 1, 2, 4 or 6) under the old pack so the
     * operator can pick one. This is the same tree query as isPackLpn, with the type filter moved
     * into the SQL. If the pack has no tree node, the result has no BS_LPN_TREE_TABLE entry at
     * all.
     */
    public DataRow packLpnList(Params params) {
        DataRow result = DataRowImpl.create();
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String lpn = checkHelper.checkParamsAndGetValue(params, "old_lpn", 3L, String.class);
        String getBsLpnTree = "select node_path from bs_lpn_tree where org_code=:org_code and lpn=:lpn";
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("lpn", lpn);
        DataRow nodePath = masterDaoHelper.selectOne(getBsLpnTree, dataRow);
        if (nodePath != null) {
            String subBaseSelectSql = "select c.lpn,b.lpn_id,b.lpn_type,c.lpn_mp_stat,m.mtrl_code ,m.mtrl_name,m.mtrl_desc\n"
                    + "from bs_lpn_tree a\n"
                    + "inner join bs_lpn_stock b on a.org_code =b.org_code and a.lpn=b.ext_lpn \n"
                    + "inner join bs_mn_lpn c on  b.lpn_id=c.lpn_id\n" + "left join bs_mtrl m on m.org_code =b.org_code and m.mtrl_code =b.mtrl_code \n"
                    + "where a.node_path like :node_path || '%' and c.lpn_mp_stat in (1,2,4,6) and b.lpn_type = 2";
            DataTable dsTree = masterDaoHelper.select(subBaseSelectSql, nodePath);
            result.setObject(BS_LPN_TREE_TABLE, dsTree);
        }
        return result;
    }

    /**
     * 检查新LPN
     *
     * @param params 参数
     */
    public void checkNewLpn(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

        // The scanned new code is resolved the same way as the old one and saved as new_lpn.
        String scanNewLpn = checkHelper.checkParamsAndGetValue(params, "scan_new_lpn", 3L, String.class);
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", scanNewLpn);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("new_lpn", lpn);
        //--获得旧的lpn_stock信息
        DataRow checkOldLpnParams = DataRowImpl.create();
        checkOldLpnParams.setString("org_code", orgCode);
        checkOldLpnParams.setString("lpn", params.getString("old_lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            checkOldLpnParams.setString("lpn_id", params.getString("lpn_id"));
        }
        checkOldLpnParams.setLong("check_type", 1L);
        DataRow oldLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkOldLpnParams);

        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", oldLpnStockRow.getString("org_code"));
        bsParams.setString("alpn_id", oldLpnStockRow.getString("lpn_id"));
        DataRow oldMnLpn = bsService.bsGetLpnLastMnInfo(bsParams);
        DataRow lpnDataRow = null;
        // A mixed new LPN is validated through its registration and its packing tree; a plain one
        // through its registration fields. Either way new_lpn_type is written for the save step.
        boolean newPackLpn = bsLpnCommonService.isPackLpn(lpn);
        if (newPackLpn) {
            //--混合lpn的逻辑
            DataRow bsRegLpnP = DataRowImpl.create();
            bsRegLpnP.setObject("org_code", orgCode);
            bsRegLpnP.setObject("lpn", lpn);
            lpnDataRow = checkHelper.checkData("bs_lpn_reg", bsRegLpnP,
                    513L);

            String getBsLpnTree = "select node_path from bs_lpn_tree where lpn =:lpn and org_code =:org_code";
            DataRow nodePath = masterDaoHelper.selectOne(getBsLpnTree, bsRegLpnP);
            if (nodePath != null) {
                String subBaseSelectSql = "select c.mn_inc,c.lpn_id,c.mn_code,b.lpn_type,m.mtrl_code ,m.mtrl_name,m.mtrl_desc,a.lpn ,dev_code,pos_code,lpn_mp_stat\n"
                        + "from bs_lpn_tree a\n"
                        + "inner join bs_lpn_stock b on a.org_code =b.org_code and a.lpn=b.ext_lpn \n"
                        + "inner join bs_mn_lpn c on  b.lpn_id=c.lpn_id\n"
                        + "left join bs_mtrl m on m.org_code =b.org_code and m.mtrl_code =b.mtrl_code \n"
                        + "where a.node_path like :node_path || '%' and c.lpn_mp_stat in (1,2,4,6)";
                DataTable dsTree = masterDaoHelper.select(subBaseSelectSql, nodePath);
                // Every live batch already packed under the new mixed LPN must belong to the same
                // order (mn_code) as the old batch. None of them may be in feeding status 2; the
                // first such batch found is named in the error.
                if (dsTree.isNotEmpty()) {// 混合LPN下的批次必须与旧批次属于同一工单
                    boolean mnBool = dsTree.stream().anyMatch(row -> !row.getString("mn_code").equals(oldMnLpn.getString("mn_code")));
                    BusinessAssertion.isFalse(mnBool, messageHelper.getAsFormat("mes.msg.0703", lpn));
                    DataRowImpl rowData = dsTree.stream().filter(row -> row.getInt("lpn_mp_stat") == 2).findFirst().orElse(null);
                    if (rowData != null) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0704", lpn, rowData.getString("lpn")));
                    }
                }
            }

            //--检查扫描的混合LPN
            DataRow selParams = DataRowImpl.create();
            selParams.setString("ext_lpn", lpn);
            selParams.setString("org_code", orgCode);
            // The packing service checks the scanned pack as an outer LPN, then checks that the
            // old batch's material may be packed into it.
            bsLpnCommonService.checkScanExtLpn(selParams);
            //--检查混合LPN与物料的关系
            selParams.setString("mtrl_code", oldMnLpn.getString("mtrl_code"));
            bsLpnCommonService.checkPackAndMtrlRelation(selParams);
            // If the pack registration names a material, that material must not be
            // moisture-sensitive and must not have mtrl_spcl 2 or 3.
            if (lpnDataRow.existsAndNotEmpty("mtrl_code")) {
                DataRow dataRow = checkHelper.checkData("bs_mtrl", lpnDataRow, 1L);
                String mtrlCode = dataRow.getString("mtrl_code");
                BusinessAssertion.isFalse("y".equals(dataRow.getString("is_msd")), messageHelper.getAsFormat("mes.msg.0799", lpn, mtrlCode));
                int mtrlSpcl = dataRow.getInt("mtrl_spcl");
                boolean flag = 2 == mtrlSpcl || 3 == mtrlSpcl;
                BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("mes.msg.0484", lpn, mtrlCode, columnMapHelper.getColumnValueName("mtrl_spcl", dataRow.getInt("mtrl_spcl"))));
            }
            params.setObject("new_lpn_type", 2);
        } else {
            //    --不是混合lpn
            DataRow regParams = DataRowImpl.create();
            regParams.setString("lpn", lpn);
            lpnDataRow = checkHelper.checkData("bs_lpn_reg", regParams, 0L);
            BusinessAssertion.isFalse(lpnDataRow == null, messageHelper.getAsFormat("mes.msg.0478", lpn));
            // The registration must belong to the same org and must not be marked used. Each of
            // mtrl_code, sku_code, lotno and sup_code is compared only when the registration fills
            // it: the first three against the old batch, the supplier against the old stock row.
            boolean codeBool = lpnDataRow.getString("org_code").equals(orgCode);
            BusinessAssertion.isTrue(codeBool, messageHelper.getAsFormat("mes.msg.0479", lpn, lpnDataRow.getString("org_code")));
            // lpn是否已经被使用过，被使用过的lpn不允许在此使用
            boolean lpnUsedBool = "y".equals(lpnDataRow.getString("is_lpn_used"));
            BusinessAssertion.isFalse(lpnUsedBool, messageHelper.getAsFormat("wms.msg.0973", lpn));
            //--不是混合lpn，则新lpn和旧lpn的物料编码需要一致
            if (lpnDataRow.existsAndNotEmpty("mtrl_code")) {
                boolean mtrlBool = oldMnLpn.getString("mtrl_code").equals(lpnDataRow.getString("mtrl_code"));
                BusinessAssertion.isTrue(mtrlBool, messageHelper.getAsFormat("mes.msg.0480", lpn, lpnDataRow.getString("mtrl_code")));
            }
            if (lpnDataRow.existsAndNotEmpty("sku_code")) {
                boolean skuCodeBool = oldMnLpn.getString("sku_code").equals(lpnDataRow.getString("sku_code"));
                BusinessAssertion.isTrue(skuCodeBool, messageHelper.getAsFormat("mes.msg.0702", lpn, lpnDataRow.getString("sku_code"), oldMnLpn.getString("sku_code")));
            }
            if (lpnDataRow.existsAndNotEmpty("lotno")) {
                //--输入的lotno必须和旧的lpn的lotno一致
                boolean lotnoBool = oldMnLpn.getString("lotno").equals(lpnDataRow.getString("lotno"));
                BusinessAssertion.isTrue(lotnoBool, messageHelper.getAsFormat("mes.msg.0701", lpn, lpnDataRow.getString("lotno"), oldMnLpn.getString("lotno")));
            }
            //--物料供应商
            if (lpnDataRow.existsAndNotEmpty("sup_code")) {
                boolean skuCodeBool = oldLpnStockRow.getString("sup_code").equals(lpnDataRow.getString("sup_code"));
                BusinessAssertion.isTrue(skuCodeBool, messageHelper.getAsFormat("mes.msg.0477", lpn, lpnDataRow.getString("sup_code"), oldLpnStockRow.getString("sup_code")));
            }
            // The registration's own lpn_type is passed on, so insertDb and updateBsLpnReg treat
            // the new LPN by that type.
            params.setObject("new_lpn_type", lpnDataRow.getObject("lpn_type"));
        }

    }

    /**
     * 检查输入数量
     *
     * @param params 参数
     */
    public void checkInputQty(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

        // split_num must be present and strictly positive. Zero or a negative value is reported
        // together with the entered number.
        BigDecimal splitNum = checkHelper.checkParamsAndGetValue(params, "split_num", 3L, BigDecimal.class);
        if (NumberUtils.lessEqual(splitNum, BigDecimal.ZERO)) {
            throw new BusinessException(
                    messageHelper.getAsFormat("common.column.value.greater.zero", messageHelper.get("column.split_num") + messageHelper.get("common.colon") + NumberUtils.toStr(splitNum)));
        }
        //--获得旧的lpn_stock信息
        DataRow checkOldLpnParams = DataRowImpl.create();
        checkOldLpnParams.setString("org_code", orgCode);
        checkOldLpnParams.setString("lpn", params.getString("old_lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            checkOldLpnParams.setString("lpn_id", params.getString("lpn_id"));
        }
        checkOldLpnParams.setLong("check_type", 1L);
        DataRow oldLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkOldLpnParams);

        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", oldLpnStockRow.getString("org_code"));
        bsParams.setString("alpn_id", oldLpnStockRow.getString("lpn_id"));
        DataRow oldMnLpn = bsService.bsGetLpnLastMnInfo(bsParams);
        //--如果是sn 则拆分数量必须为正整数
        String sql = "select 1 from bs_mn_sn_tree where mn_inc = :mn_inc";
        // If the old batch has rows in bs_mn_sn_tree, it is tracked by SN and the split must be a
        // whole number. Example: 3.5 rounded up at scale 0 gives 4, which differs from 3.5, so the
        // input is rejected.
        Boolean hasData = masterDaoHelper.hasData(sql, oldMnLpn);
        if (hasData) {
            boolean notEqual = NumberUtils.notEqual(splitNum, splitNum.setScale(0, RoundingMode.UP));
            BusinessAssertion.isFalse(notEqual, messageHelper.getAsFormat("mes.msg.0705", params.getString("old_lpn")));

        }

        //--输入数量必须小于lpn的剩余数量
        BigDecimal rQty = new BigDecimal(0);
        if (NumberUtils.equal(oldMnLpn.getNumeric("remain_qty"), BigDecimal.ZERO)) {
            rQty = NumberUtils.subtract(oldMnLpn.getNumeric("lpn_init_qty"), oldMnLpn.getNumeric("bk_qty"));
        } else {
            rQty = oldMnLpn.getNumeric("remain_qty");
        }
        boolean greater = NumberUtils.greaterEqual(splitNum, rQty);
        BusinessAssertion.isFalse(greater, messageHelper.getAsFormat("mes.msg.0706", splitNum, rQty));

        //--拆分数量必须小于该物料在此工单上的累计数量
        String qtySql = "select\n" + "  case\n" + "    when sum(lpn_init_qty - bk_qty - overbk_qty) is null then 0\n"
                + "    else sum(lpn_init_qty - bk_qty - overbk_qty)\n" + "  end sum_qty\n" + "from\n" + "  bs_mn_lpn\n" + "where\n" + "  mn_code =:mn_code\n"
                + "  and mtrl_code =:mtrl_code";
        DataRow dataRow = masterDaoHelper.selectOne(qtySql, oldMnLpn);
        BigDecimal sumQty = dataRow.getNumeric("sum_qty");
        boolean sumQtyBool = NumberUtils.greaterEqual(splitNum, sumQty);
        BusinessAssertion.isFalse(sumQtyBool,
                messageHelper.getAsFormat("mes.msg.0707", params.getString("old_lpn"), splitNum, oldMnLpn.getString("mtrl_code"), sumQty));

        //--有sn时下一步扫描sn
        if (hasData) {
            params.setString("step", "scan_sn");
        }
    }

    /**
     * 检查新SN
     *
     * @param params 参数
     */
    public void checkScanSn(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String scanSn = checkHelper.checkParamsAndGetValue(params, "scan_sn", 3L, String.class);
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", scanSn);
        // The scanned SN is resolved through the same QR service as the LPNs and stored in params
        // as sn, which also serves as the bind value for the lookups below.
        String sn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("sn", sn);

        //--获得旧的lpn_stock信息
        DataRow checkOldLpnParams = DataRowImpl.create();
        checkOldLpnParams.setString("org_code", orgCode);
        checkOldLpnParams.setString("lpn", params.getString("old_lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            checkOldLpnParams.setString("lpn_id", params.getString("lpn_id"));
        }
        checkOldLpnParams.setLong("check_type", 1L);
        DataRow oldLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkOldLpnParams);
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", oldLpnStockRow.getString("org_code"));
        bsParams.setString("alpn_id", oldLpnStockRow.getString("lpn_id"));
        DataRow oldMnLpn = bsService.bsGetLpnLastMnInfo(bsParams);
        //--SN必须存在于旧批次所属工单的bs_mn_sn_tree里
        String treeSql = "select 1 from\n" + "  bs_mn_sn_tree\n" + "left join bs_mn_lpn on\n" + "  bs_mn_sn_tree.mn_inc = bs_mn_lpn.mn_inc\n" + "where\n"
                + "  bs_mn_sn_tree.lpn = :sn\n" + "  and bs_mn_lpn.mn_code = :mn_code";
        DataRow treeParams = DataRowImpl.create();
        treeParams.setString("sn", sn);
        treeParams.setString("mn_code", oldMnLpn.getString("mn_code"));
        Boolean hasData = masterDaoHelper.hasData(treeSql, treeParams);
        if (!hasData) {
            String snTreeSql = "select 1 from bs_sn_tree where lpn = :sn and org_code = :org_code";
            Boolean aBoolean = masterDaoHelper.hasData(snTreeSql, params);
            BusinessAssertion.isTrue(aBoolean, messageHelper.getAsFormat("mes.msg.0708", sn));
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0709", sn, oldMnLpn.getString("mn_code")));
        }

        // Reads the SN's tree row by SN alone. If no row comes back, nothing is recorded and
        // params are left unchanged.
        String snTreeSql = "select bs_mn_sn_tree.mn_inc , bs_mn_lpn.mtrl_code , bs_mn_lpn.sku_code\n" + "from\n" + "  bs_mn_sn_tree\n" + "left join bs_mn_lpn on\n"
                + "  bs_mn_sn_tree.mn_inc = bs_mn_lpn.mn_inc\n" + "where\n" + "  bs_mn_sn_tree.lpn = :sn";
        DataRow snTree = masterDaoHelper.selectOne(snTreeSql, params);

        if (snTree != null) {
            //如果mn_inc一致 则不需要判断mtrl_code和sku_code
            boolean mnIncBool = snTree.getLong("mn_inc") == oldMnLpn.getLong("mn_inc");
            if (!mnIncBool) {
                //检验扫描的条码 mtrl_code，sku_code 跟旧lpn一致
                boolean mtrlBool = snTree.getString("mtrl_code").equals(oldMnLpn.getString("mtrl_code"));
                BusinessAssertion.isTrue(mtrlBool, messageHelper.getAsFormat("mes.msg.0710", sn, snTree.getString("mtrl_code")));
                boolean skuBool = snTree.getString("sku_code").equals(oldMnLpn.getString("sku_code"));
                BusinessAssertion.isTrue(skuBool, messageHelper.getAsFormat("mes.msg.0711", sn));
            }

            // 判断sn是否已经记录过
            if (params.existsAndNotEmpty("sn_list")) {
                List<String> snList = params.getObject("sn_list", List.class);
                boolean flag = snList.stream().anyMatch(e -> e.equals(sn));
                BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("mes.msg.0712", sn));
            } else {
                params.setObject("sn_list", new ArrayList<>());
            }

            List<String> snList = params.getObject("sn_list", List.class);

            // 检查sn的上级节点是否已记录过
            DataRow p = DataRowImpl.create();
            p.setObject("mn_inc", oldMnLpn.getObject("mn_inc"));
            p.setObject("sn", sn);
            String sql = "select b.ext_lpn from bs_mn_sn_tree b where b.mn_inc =:mn_inc and b.lpn=:sn";
            DataTable extTable = masterDaoHelper.select(sql, p);
            List<String> extLpnList = extTable.stream().map(row -> row.getString("ext_lpn")).collect(Collectors.toList());
            if (extTable.isNotEmpty()) {
                p.setObject("sn", extLpnList);
                sql = "select b.ext_lpn from bs_mn_sn_tree b where b.mn_inc =:mn_inc and b.lpn in (:sn)";
                DataTable parentLpns = masterDaoHelper.select(sql, p);
                parentLpns.addRows(extTable.getRows());
                DataRow parentLpnsCollect = parentLpns.stream().filter(row -> snList.contains(row.getString("ext_lpn"))).findFirst().orElse(null);
                if (parentLpnsCollect != null) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0713", parentLpnsCollect.getString("ext_lpn"), sn));
                }
            }

            // 检查sn的下级节点是否已记录过
            p.setObject("sn", sn);
            sql = "select b.lpn from bs_mn_sn_tree b where b.mn_inc =:mn_inc and b.ext_lpn=:sn\n";
            DataTable lpnTable = masterDaoHelper.select(sql, p);
            List<String> lpnList = lpnTable.stream().map(row -> row.getString("lpn")).collect(Collectors.toList());
            if (lpnTable.isNotEmpty()) {
                p.setObject("sn", lpnList);
                sql = "select b.lpn from bs_mn_sn_tree b where b.mn_inc =:mn_inc and b.ext_lpn in (:sn)";
                DataTable childrenLpn = masterDaoHelper.select(sql, p);
                childrenLpn.addRows(lpnTable.getRows());
                DataRow childrenLpnCollect = childrenLpn.stream().filter(row -> snList.contains(row.getString("lpn"))).findFirst().orElse(null);
                if (childrenLpnCollect != null) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0713", sn, childrenLpnCollect.getString("lpn")));
                }
            }

            // The SN is appended once all checks pass. When the list size equals split_num, step
            // is removed and scanning ends.
            snList.add(sn);
            params.setObject("sn_list", snList);
            //-- 当sn数量达到split_num时，不再需要扫描sn
            boolean numBool = NumberUtils.equal(params.getNumeric("split_num"), snList.size());
            if (!numBool) {
                // While more SNs are needed, step stays scan_sn. re_sn_list lists the old batch's
                // SNs not yet scanned, and re_sn_qty the count still due. Example: split_num 5
                // with 2 scanned gives re_sn_qty 3.
                params.setString("step", "scan_sn");
                String snSql = "select lpn from bs_mn_sn_tree where mn_inc = :mn_inc";
                DataTable dataTable = masterDaoHelper.select(snSql, oldMnLpn);
                if (dataTable.isEmpty()) {
                    params.setObject("re_sn_list", new ArrayList<>());
                } else {
                    List<String> reLpn = dataTable.stream().map(row -> row.getString("lpn")).collect(Collectors.toList());
                    reLpn.removeAll(snList);
                    params.setObject("re_sn_list", reLpn);
                }
                //--还剩多少
                params.setObject("re_sn_qty", NumberUtils.subtract(params.getNumeric("split_num"), snList.size()));
            } else {
                params.remove("step");
            }
        }
    }

    /**
     * 保存前检查
     *
     * @param params 参数
     */
    public void checkBeforeSave(DataRow params) {
        // Requires the three core inputs, then repeats the step validations in order. checkOldLpn
        // rewrites step, and when bsp007 is 2 it also generates and registers a new code into
        // new_lpn. So the new-LPN check runs only when that call left step at scan_new_lpn.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "old_lpn", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "split_num", 3L, BigDecimal.class);
        //    ---------------第一步，重新check一遍，老lpn
        checkOldLpn(params);
        //    ---------------第二步，重新check一遍，新的lpn,update之前
        if (params.existsAndNotEmpty("step") && "scan_new_lpn".equals(params.getString("step"))) {
            checkNewLpn(params);
        }
        //    ---------------第三步，重新check一遍数量
        checkInputQty(params);
    }

    /**
     * 保存数据库
     *
     * @param params 框架参数
     */
    @MasterTransactional
    public void insertDb(DataRow params) {
        // Runs in a master transaction, so a business error in any later write or service call
        // aborts the whole split.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        BigDecimal splitNum = checkHelper.checkParamsAndGetValue(params, "split_num", 3L, BigDecimal.class);
        // new_lpn comes from checkNewLpn, or from checkOldLpn when the code was generated.
        String newLpn = params.getString("new_lpn");
        Date now = masterDaoHelper.getServerDateTime();
        String userCode = requestHelper.getUser().getUserCode();
        // The shared timestamp and user code go into params, because the private helpers read now
        // and user_code from there rather than taking them as arguments.
        params.setDate("now", now);
        params.setString("user_code", userCode);

        DataRow checkOldLpnParams = DataRowImpl.create();
        checkOldLpnParams.setString("org_code", orgCode);
        checkOldLpnParams.setString("lpn", params.getString("old_lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            checkOldLpnParams.setString("lpn_id", params.getString("lpn_id"));
        }
        checkOldLpnParams.setLong("check_type", 1L);
        DataRow oldLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkOldLpnParams);

        //--旧批次bs_mn_lpn
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", oldLpnStockRow.getString("org_code"));
        bsParams.setString("alpn_id", oldLpnStockRow.getString("lpn_id"));
        DataRow oldMnLpn = bsService.bsGetLpnLastMnInfo(bsParams);
        // ---投料情况检查

        String isLdQc = "";
        // For an in-feeding batch, the latest feeding record must be in ld_stat 1. If its QC
        // quality is 1 or 2, is_ld_qc = "n" is passed to the feeding call later; otherwise the
        // flag stays blank and is not sent.
        if (2 == oldMnLpn.getInt("lpn_mp_stat")) {
            DataRow smRow = getLpnLastMtrlSmRow(params, oldMnLpn);
            int ldQcQlty = smRow.getInt("ld_qc_qlty");
            if (1 == ldQcQlty || 2 == ldQcQlty) {
                isLdQc = "n";
            }
        }

        //--mo信息
        DataRow dsMo = null;
        boolean mnSrcTypeBool = (2 == oldMnLpn.getInt("mn_src_type"));
        DataRow moParams = DataRowImpl.create();
        moParams.setString("org_code", oldMnLpn.getString("org_code"));
        if (!mnSrcTypeBool) {
            moParams.setString("pmn_code", oldMnLpn.getString("mn_code"));
            moParams.setString("model_code", "wms_mn");
        } else {
            moParams.setString("mo_code", oldMnLpn.getString("mn_code"));
            moParams.setString("model_code", "bs_mo");
        }
        moParams.setLong("check_type", 1L);
        dsMo = checkHelper.checkData(moParams);
        //--如果lpn_mp_stat=2，则先退线
        if (2 == oldMnLpn.getInt("lpn_mp_stat")) {
            DataRow lpnRow = new DataRowImpl();
            lpnRow.setObject("aorg_code", oldMnLpn.getObject("org_code"));
            lpnRow.setObject("alpn_id", oldMnLpn.getObject("lpn_id"));
            lpnRow.setObject("lpn_offline_all", "n");
            DataRow result = DataRowImpl.create();
            mesLpnOfflineService.checkLpnOffline(lpnRow, result);
            mesLpnOfflineService.saveLpnOffline(lpnRow, result);
        }

        DataRow paramsRow = DataRowImpl.create();
        paramsRow.setString("org_code", oldMnLpn.getString("org_code"));
        paramsRow.setString("mtrl_code", oldMnLpn.getString("mtrl_code"));
        paramsRow.setString("model_code", "bs_mtrl");
        paramsRow.setLong("check_type", 1L);
        DataRow dsMtrl = checkHelper.checkData(paramsRow);
        //--湿敏物料处理
        if (grantHelper.enableWms() && "y".equals(dsMtrl.getString("is_msd"))) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", oldMnLpn.getString("org_code"));
            checkParams.setString("lpn_id", oldMnLpn.getString("lpn_id"));
            //    ---用拆包进行解锁
            boolean msdStatBool = (oldLpnStockRow.getInt("msd_stat")) == 0
                    || (oldLpnStockRow.getInt("msd_stat")) == 3;
            if (msdStatBool) {
                wmsMsdManageService.disposeCheckUnpackLpn(checkParams);
                wmsMsdManageService.disposeSaveUnpackLpn(checkParams);
            }
            if (oldLpnStockRow.getInt("msd_stat") == 4) {
                wmsMsdManageService.disposeCheckThcOutLpn(checkParams);
                wmsMsdManageService.disposeSaveLpnThcOut(checkParams);
            }
            oldLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkOldLpnParams);
        }

        //--新批次bs_lpn_reg
        DataRow paramsReg = DataRowImpl.create();
        paramsReg.setString("lpn", newLpn);
        paramsReg.setString("model_code", "bs_lpn_reg");
        paramsReg.setLong("check_type", 1L);
        DataRow lpnRegRow = checkHelper.checkData(paramsReg);
        updateBsLpnReg(lpnRegRow, params);
        //--添加bs_lpn_stock
        String uuid = uuidHelper.next();
        params.setString("new_lpn_id", uuid);
        // insertBsLpnStock must run before updateBsMnLpn, which logs the new stock row that
        // insertBsLpnStock places in params.
        insertBsLpnStock(params, oldLpnStockRow, lpnRegRow);

        //---添加bs_mn_lpn
        long mnInc = masterDaoHelper.getSequenceValue("mn_inc");
        DataRow oldLpnDb = checkHelper.checkData("bs_mn_lpn", oldMnLpn, 1L);
        updateBsMnLpn(params, oldLpnDb, dsMo, mnInc);

        DataRow lpnQcRow = DataRowImpl.create();
        lpnQcRow.setString("model_code", "bs_mn_lpn_qc");
        lpnQcRow.setLong("mn_inc", oldMnLpn.getLong("mn_inc"));
        lpnQcRow.setLong("check_type", 0L);
        // A QC row is optional: check flag 0 allows it to be absent, and then no QC rows are
        // written for either batch.
        DataRow oldBsMnLpnQc = checkHelper.checkData(lpnQcRow);
        //--如果不存在，则不处理
        if (oldBsMnLpnQc != null) {
            updateBsMnLpnQc(params, oldBsMnLpnQc, dsMo, mnInc);
        }

        //--复制bs_lpn_attr等属性
        addBsLpnAttrList(params, oldMnLpn, dsMtrl, grantHelper.enableWms());
        //---sn处理
        if (params.exists("sn_list")) {
            List<String> snList = params.getObject("sn_list", List.class);
            snList.forEach(sn -> updateBsMnSnTree(sn, params, mnInc));
        }
        //--bs_queue
        int bsp064Value = bsOrgPrmService.getInt(oldMnLpn.getString("org_code"), "bsp064", true);
        // bsp064=1时写入bs_queue
        if (bsp064Value == 1 && !bsLpnCommonService.isPackLpn(newLpn)) {
            insertBsQueue(params, oldLpnStockRow, oldMnLpn, userCode);
        }

        //        -------------------添加bs_mtrl_tran
        insertBsMtrlTran(params, oldMnLpn, oldLpnStockRow);

        // ---投料情况添加 ---
        //--调用上料扫描，再投料
        int mesp0006 = bsPhasePrmService.getInt(orgCode, dsMo.getString("phase_code"), "mesp0006", true);
        boolean mes0006 = (mesp0006 == 2);
        if (mes0006 && oldMnLpn.getInt("lpn_mp_stat") == 2) {
            boolean flag = oldMnLpn.existsAndIsEmpty("pos_code") || "-".equals(oldMnLpn.getString("pos_code"));
            DataRow feedParams = DataRowImpl.create();
            DataRow bsPhase = checkHelper.checkData("bs_phase", dsMo, 1L);
            if (bsPhase.getInt("phase_type") == 2) {
                // Positions of type 1 or 3 use the fill-up save, with both old and new LPN set to
                // the old LPN and its mn_inc.
                if (oldMnLpn.getInt("pos_type") == 1
                        || oldMnLpn.getInt("pos_type") == 3) {
                    feedParams.setObject("org_code", oldMnLpn.getObject("org_code"));
                    feedParams.setObject("old_lpn", oldMnLpn.getObject("lpn"));
                    feedParams.setObject("old_lpn_bs_mn_inc", oldMnLpn.getObject("mn_inc"));
                    feedParams.setObject("new_lpn", oldMnLpn.getObject("lpn"));
                    feedParams.setObject("new_lpn_bs_mn_inc", oldMnLpn.getObject("mn_inc"));
                    feedParams.setObject("pl_code", oldMnLpn.getObject("pl_code"));
                    feedParams.setObject("mo_code", oldMnLpn.getObject("mn_code"));
                    feedParams.setObject("dev_code", oldMnLpn.getObject("dev_code"));
                    feedParams.setObject("sub_code", oldMnLpn.getObject("sub_code"));
                    feedParams.setObject("pos_code", oldMnLpn.getObject("pos_code"));
                    if (StringUtils.isNotBlank(isLdQc)) {
                        feedParams.setObject("is_ld_qc", isLdQc);
                    }
                    feedParams.setInt("opt_src_type", 37);
                    smtMaterialCommonService.smtMtrlFillUpSave(feedParams);

                } else if (oldMnLpn.getInt("pos_type") == 2) {
                    // 料盘上料
                    feedParams.clear();
                    feedParams.setObject("org_code", oldMnLpn.getObject("org_code"));
                    feedParams.setObject("mo_code", oldMnLpn.getObject("mn_code"));
                    feedParams.setObject("pl_code", oldMnLpn.getObject("pl_code"));
                    feedParams.setObject("dev_code", oldMnLpn.getObject("dev_code"));
                    feedParams.setObject("lpn_qrcode", params.getObject("old_lpn"));
                    DataRow result = smtMaterialCommonService.smtTrayFeedingValidateLpn(feedParams);
                    DataRow m3 = result.getObject("m3", DataRow.class);
                    feedParams.setObject("m3", m3);
                    feedParams.setObject("ld_qty", m3.getObject("remain_qty"));
                    feedParams.setObject("pos_code", oldMnLpn.getObject("pos_code"));
                    if (StringUtils.isNotBlank(isLdQc)) {
                        feedParams.setObject("is_ld_qc", isLdQc);
                    }
                    feedParams.setInt("opt_src_type", 37);
                    smtMaterialCommonService.smtTrayFeedingSave(feedParams);

                } else if (oldMnLpn.getInt("pos_type") == 4) {
                    // 手放站位
                    feedParams.clear();
                    feedParams.setObject("org_code", oldMnLpn.getObject("org_code"));
                    feedParams.setObject("mo_code", oldMnLpn.getObject("mn_code"));
                    feedParams.setObject("pl_code", oldMnLpn.getObject("pl_code"));
                    feedParams.setObject("dev_code", oldMnLpn.getObject("dev_code"));
                    feedParams.setObject("pos_code", oldMnLpn.getObject("pos_code"));
                    feedParams.setObject("lpn_qrcode", params.getObject("old_lpn"));
                    DataRow result = smtMaterialCommonService.smtHandPutFeedingValidateLpn(feedParams);
                    DataRow m3 = result.getObject("m3", DataRow.class);
                    feedParams.setObject("m3", m3);
                    feedParams.setObject("ld_qty", m3.getObject("remain_qty"));
                    if (StringUtils.isNotBlank(isLdQc)) {
                        feedParams.setObject("is_ld_qc", isLdQc);
                    }
                    feedParams.setInt("opt_src_type", 37);
                    smtMaterialCommonService.smtHandPutFeedingSave(feedParams);

                } else if (flag && 4 == oldMnLpn.getInt("mtrl_spcl")) { //--pcb 板
                    feedParams.clear();
                    feedParams.setObject("org_code", oldMnLpn.getObject("org_code"));
                    feedParams.setObject("mo_code", oldMnLpn.getObject("mn_code"));
                    feedParams.setObject("pl_code", oldMnLpn.getObject("pl_code"));
                    feedParams.setObject("lpn_qrcode", params.getObject("old_lpn"));
                    DataRow result = smtMaterialCommonService.smtPcbFeedingValidateLpn(feedParams);

                    DataRow m3 = result.getObject("m3", DataRow.class);
                    feedParams.setObject("m3", m3);
                    feedParams.setObject("ld_qty", m3.getObject("remain_qty"));
                    if (StringUtils.isNotBlank(isLdQc)) {
                        feedParams.setObject("is_ld_qc", isLdQc);
                    }
                    feedParams.setInt("opt_src_type", 37);
                    smtMaterialCommonService.smtPcbFeedingSave(feedParams);
                }
            } else if (bsPhase.getInt("phase_type") == 1) {
                feedParams.clear();
                feedParams.setObject("org_code", oldMnLpn.getObject("org_code"));
                feedParams.setObject("mo_code", oldMnLpn.getObject("mn_code"));
                feedParams.setObject("phase_code", dsMo.getObject("phase_code"));
                feedParams.setObject("wp_code", oldMnLpn.getObject("wp_code"));
                feedParams.setObject("wu_code", oldMnLpn.getObject("wu_code"));
                feedParams.setObject("lpn_qrcode", oldMnLpn.getObject("lpn"));
                feedParams.setObject("main_code", oldMnLpn.getObject("main_code"));
                feedParams.setObject("inventory_qty", oldMnLpn.getObject("remain_qty"));
                feedParams.setObject("bs_mo_row", dsMo);
                feedParams.setInt("opt_src_type", 37);
                mesMaterialCommonService.mesUpperFeedByLpnCheck(feedParams);
                mesMaterialCommonService.mesUpperFeedByLpnSave(feedParams);
            }else if (bsPhase.getInt("phase_type") == 5) {
                feedParams.clear();
                feedParams.setObject("org_code", oldMnLpn.getObject("org_code"));
                feedParams.setObject("mo_code", oldMnLpn.getObject("mn_code"));
                feedParams.setObject("phase_code", dsMo.getObject("phase_code"));
                feedParams.setObject("wp_code", oldMnLpn.getObject("wp_code"));
                feedParams.setObject("wu_code", oldMnLpn.getObject("wu_code"));
                feedParams.setObject("lpn_qrcode", oldMnLpn.getObject("lpn"));
                feedParams.setObject("main_code", oldMnLpn.getObject("main_code"));
                feedParams.setObject("inventory_qty", oldMnLpn.getObject("remain_qty"));
                feedParams.setObject("bs_mo_row", dsMo);
                feedParams.setInt("opt_src_type", 37);
                masMaterialCommonService.masUpperFeedByLpnCheck(feedParams);
                masMaterialCommonService.masUpperFeedByLpnSave(feedParams);
            }
        }

        //--删除此Lpn在mo单上的预留信息
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("aorg_code", oldMnLpn.getObject("org_code"));
        dataRow.setObject("amo_code", oldMnLpn.getObject("mn_code"));
        dataRow.setObject("remove_tag", 0);
        dataRow.setObject("alpn_id", oldMnLpn.getObject("lpn_id"));
        dataRow.setObject("aremark", messageHelper.getAsFormat("mes.msg.0715", oldMnLpn.getString("lpn")));
        smtRelieveCommonService.smtRemovePreSL(dataRow);

        // The new LPN's quantity reported back is zero when the old batch was in lpn_mp_stat 3,
        // matching the remain_qty that updateBsMnLpn gives the new batch.
        params.setObject("new_lpn_qty", 3 == oldMnLpn.getInt("lpn_mp_stat") ? BigDecimal.ZERO : splitNum);

        //--原lpn为混合lpn时，删除其包装关系
        if (2 == oldLpnStockRow.getInt("lpn_type")) {
            DataRow delExtLpnParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(delExtLpnParams, oldLpnStockRow, "org_code", "ext_lpn");
            bsLpnCommonService.deletePackRelationForMp(delExtLpnParams);
        }
        //--新lpn为混合lpn时，记录树形结构
        if (2 == lpnRegRow.getInt("lpn_type")) {
            DataRow lpnParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(lpnParams, lpnRegRow, "org_code", "lpn");
            bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(lpnParams);
        }

    }

    /**
     * 获取存储的打印类型
     * @param params
     */
    public void getDefaultPrintTypeBsLocalPrm(DataRow params){
        // Reads the saved bs_local_prm row for the current user and menu; check flag 0 allows it
        // to be missing.
        DataRow selParams = DataRowImpl.create();
        selParams.setString("user_code", requestHelper.getUser().getUserCode());
        selParams.setString("local_prm_code", requestHelper.getMenuCode());
        DataRow oneRow = checkHelper.checkData("bs_local_prm", selParams, 0L);
        params.setString("print_type", "");
        boolean isFindDefault = false;
        // A valid row whose JSON has an "old" key sets print_type from the stored y/n flags. Both
        // give "old,new", one gives that name, and neither leaves "". A missing or invalid row,
        // JSON without "old", or a parse failure falls back to the default below.
        if (oneRow != null && !"n".equals(oneRow.getString("is_valid"))) {
            //取上次保存的值
            try {
                DataRowImpl localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"), DataRowImpl.class);
                if (localDataRow.exists("old")) {
                    //说明存了值
                    //1.存old
                    boolean isPrintOld = "y".equals(DataRowUtils.getStringOrDef(localDataRow, "old", "n"));
                    //2.存new
                    boolean isPrintNew = "y".equals(DataRowUtils.getStringOrDef(localDataRow, "new", "n"));
                    if (isPrintOld && isPrintNew) {
                        params.setString("print_type", "old,new");
                    } else {
                        if (isPrintOld) {
                            params.setString("print_type", "old");
                        }
                        if (isPrintNew) {
                            params.setString("print_type", "new");
                        }
                    }
                } else {
                    isFindDefault = true;
                    //走默认
                }
            } catch (Exception e) {
                isFindDefault = true;
                //走默认
            }
        } else {
            isFindDefault = true;
        }
        // The default is "new" when bsp007 is 2, the setting where checkOldLpn generates the new
        // LPN, and empty otherwise.
        if (isFindDefault) {
            //说明没存值 走默认规则
            int bsp007 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp007", true);
            if (2 == bsp007 ) {
                // 系统自动生成LPN号
                params.setString("print_type", "new");//打印新标签
            } else {
                params.setString("print_type", "");//不设默认值
            }
        }
    }

    public DataRow saveBsLocalPrmForPrintType(DataRow params){
        // Reads the current user's row for this menu. When the stored JSON parses, its other keys
        // are kept; a parse failure is ignored and the value is rebuilt from an empty row.
        String localPrmCode = requestHelper.getMenuCode();
        DataRow localPrmParams = DataRowImpl.create();
        localPrmParams.setString("local_prm_code", localPrmCode);
        localPrmParams.setString("user_code", requestHelper.getUser().getUserCode());
        DataRow oneRow = checkHelper.checkData("bs_local_prm", localPrmParams, 0L);
        String value = DataRowUtils.getStringOrDef(oneRow, "local_prm_value", "");
        DataRow localDataRow = new DataRowImpl();
        if (StringUtils.isNotBlank(value)) {
            try {
                localDataRow = (DataRow) CoreUtils.jsonToObject(oneRow.getString("local_prm_value"), DataRowImpl.class);
            } catch (Exception e) {
            }
        }
        // Both flags are cleared first, then set to "y" by substring match on print_type. Example:
        // "old,new" sets both, "new" sets only new, and an empty print_type leaves both null.
        localDataRow.setNull("old", "new");
        if (params.existsAndNotEmpty("print_type")) {
            if (params.getString("print_type").contains("old")) {
                localDataRow.setString("old", "y");
            }
            if (params.getString("print_type").contains("new")) {
                localDataRow.setString("new", "y");
            }
        }

        // The merged JSON is written through updateBsLocalPrm, and the row that was written is
        // returned to the caller.
        localPrmParams.setString("local_prm_value", CoreUtils.objectToJson(localDataRow));
        bsService.updateBsLocalPrm(localPrmParams);
        return localPrmParams;
    }


    /**
     * 获取LPN的最新投料记录
     *
     * @param bsMnLpnRow bsMnLpnRow
     * @return
     */
    private DataRow getLpnLastMtrlSmRow(DataRow params, DataRow bsMnLpnRow) {
        // The record with the largest ld_inc for the batch's mn_inc is taken as its latest
        // feeding. A missing record, or one not in ld_stat 1, stops the save.
        String querySql = "select ld_qc_qlty,ld_stat from mes_mo_mtrl_ld where ld_inc=(select max(ld_inc) from mes_mo_mtrl_ld where mn_inc=:mn_inc) \n";

        DataRow smRow = masterDaoHelper.selectOne(querySql, bsMnLpnRow);

        if (smRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0140", params.getString("old_lpn")));
        }
        if (1 != smRow.getInt("ld_stat")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0141", params.getString("old_lpn")));
        }
        return smRow;
    }

    /**
     * 添加bsLpnAttrList,根据lpn_id查询出来直接复制
     *
     * @param params 参数
     * @param oldMnLpn 旧的lpn批次
     * @param dsMtrl  物料的信息
     * @param enableWms 是否有wms权限 走使用WMS湿敏物料的管控
     */
    private void addBsLpnAttrList(DataRow params, DataRow oldMnLpn, DataRow dsMtrl, boolean enableWms) {
        // Every attribute row of the old lpn_id is copied unchanged to new_lpn_id.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_id", oldMnLpn.getString("lpn_id"));
        String sql = "select lpnattr_type,lpnattr_value from bs_lpn_attr where lpn_id=:lpn_id";
        DataTable dataTable = masterDaoHelper.select(sql, checkParams);
        if (dataTable.isNotEmpty()) {
            for (DataRow row : dataTable.getRows()) {
                DataRow addRow = DataRowImpl.create();
                addRow.setString("lpn_id", params.getString("new_lpn_id"));
                addRow.setObject("lpnattr_type", row.getObject("lpnattr_type"));
                addRow.setObject("lpnattr_value", row.getObject("lpnattr_value"));
                masterDaoHelper.insertTable("bs_lpn_attr", addRow);
            }
        }
        // With MAS enabled, the old LPN's MAS stock row, if there is one, is copied to the new
        // lpn_id. global_id and the created/updated audit columns are dropped first, so the insert
        // fills them for the new row.
        if(grantHelper.enableMas()){
            //新批次没有mas数据，直接将原批次的mas数据复制过去
            DataRow bsLpnStockMasRow = checkHelper.checkData("bs_lpn_stock_mas", checkParams, 0L);
            if(bsLpnStockMasRow != null){
                DataRow insertMasStockRow = DataRowImpl.create().addAll(bsLpnStockMasRow);
                insertMasStockRow.remove("global_id", "created_by", "created_date", "updated_by", "updated_date");
                insertMasStockRow.setString("lpn_id", params.getString("new_lpn_id"));
                masterDaoHelper.insertTable("bs_lpn_stock_mas", insertMasStockRow);
            }
        }
        // For moisture-sensitive material under WMS, the exposure record is checked and then
        // copied from the old lpn_id to the new lpn_id and LPN.
        if (enableWms && "y".equals(dsMtrl.getString("is_msd"))) {
            DataRow inParams = DataRowImpl.create();
            inParams.setString("asrc_lpn_id", oldMnLpn.getString("lpn_id"));
            inParams.setString("adest_lpn_id", params.getString("new_lpn_id"));
            inParams.setString("adest_lpn", params.getString("new_lpn"));
            wmsMsdManageService.checkWmsCopMsdRecordForSplit(inParams);
            wmsMsdManageService.wmsCopMsdRecordForSplit(inParams);
        }
    }

    /**
     * 更新SNTree
     *
     * @param sn 绑定的sn
     * @param params 参数
     */
    private void updateBsMnSnTree(String sn, DataRow params, long mnInc) {
        //--获取新旧mn_inc
        String sql = "select ext_lpn,lpn,mn_inc from bs_mn_sn_tree where lpn = :lpn";
        // Looks up the SN's tree row by SN alone, whatever batch it is in. An SN with no row is
        // skipped.
        DataRow getParams = DataRowImpl.create();
        getParams.setObject("lpn", sn);
        DataRow bsMnSnTree = masterDaoHelper.selectOne(sql, getParams);
        if (bsMnSnTree != null) {
            //    -----更新老结构
            DataRow updateBsMnSnTree = DataRowImpl.create();
            updateBsMnSnTree.setObject("ext_lpn", params.getObject("new_lpn"));
            updateBsMnSnTree.setObject("mn_inc", mnInc);
            updateBsMnSnTree.setObject("old_ext_lpn", bsMnSnTree.getObject("ext_lpn"));
            updateBsMnSnTree.setObject("old_lpn", bsMnSnTree.getObject("lpn"));
            updateBsMnSnTree.setObject("old_mn_inc", bsMnSnTree.getObject("mn_inc"));
            masterDaoHelper.updateTable("bs_mn_sn_tree", updateBsMnSnTree);
            //-      ---更新新结构
            DataRow insert = DataRowImpl.create();
            insert.setObject("mn_inc", mnInc);
            insert.setObject("lpn", params.getObject("new_lpn"));
            if (!masterDaoHelper.hasData("select 1 from bs_mn_sn_tree where mn_inc = :mn_inc and lpn = :lpn", insert)) {
                masterDaoHelper.insertTable("bs_mn_sn_tree", insert);
            }
        }
    }

    /**
     * 插入日志
     *
     * @param params 参数
     * @param oldMnLpn 旧批次
     */
    private void insertBsLog(DataRow params, DataRow oldMnLpn) {
        // Writes two EVT_MES00007 entries from the split quantity. The old LPN goes from
        // remain_qty to remain_qty − split, and the new one from its remain_qty to remain_qty +
        // split; both are reported as zero when the old batch was in lpn_mp_stat 3. It reads
        // new_bs_mn_lpn from params.
        BigDecimal splitNum = params.getNumeric("split_num");
        BigDecimal oldRemainQty = oldMnLpn.getNumeric("remain_qty");
        //--写log
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        bsLogDto.getBody().setObject("org_code", oldMnLpn.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00007");
        bsLogDto.getBody().setObject("lpn_qty", 3 == oldMnLpn.getInt("lpn_mp_stat") ? BigDecimal.ZERO : NumberUtils.subtract(oldRemainQty, splitNum));
        bsLogDto.getBody().setObject("lpn_qty_bf", oldRemainQty);
        bsLogDto.getBody().setObject("lpn_id", oldMnLpn.getString("lpn_id"));
        bsLogDto.getBody().setObject("lpn", oldMnLpn.getString("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", oldMnLpn.getString("mtrl_code"));
        bsLogDto.getBody().setObject("remark", "NEW LPN：" + params.getString("new_lpn"));
        bsService.insertBsLog(bsLogDto);
        //--新批次的log
        DataRow newMnLpn = params.getObject("new_bs_mn_lpn", DataRow.class);
        BigDecimal remainQty = newMnLpn.getNumeric("remain_qty");
        bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        bsLogDto.getBody().setObject("org_code", newMnLpn.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00007");
        bsLogDto.getBody().setObject("lpn_qty", 3 == oldMnLpn.getInt("lpn_mp_stat") ? BigDecimal.ZERO : NumberUtils.add(remainQty, splitNum));
        bsLogDto.getBody().setObject("lpn_qty_bf", remainQty);
        bsLogDto.getBody().setObject("lpn_id", newMnLpn.getString("lpn_id"));
        bsLogDto.getBody().setObject("lpn", newMnLpn.getString("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", newMnLpn.getString("mtrl_code"));
        bsLogDto.getBody().setObject("remark", "OLD LPN：" + oldMnLpn.getString("lpn"));
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 插入一条日志信息
     *
     * @param dataRow
     * @param updateParams
     * @param logType
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String logType) {
        // Records one generic log entry whose doc_code is the row's lpn and whose data is the
        // given change row. The log type is "m" for the old-batch update and "a" for the new-batch
        // insert.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", logType);
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "lpn"));
        masterDaoHelper.insertImsLog(logParams);
    }

    private void insertBsMtrlTran(DataRow params, DataRow oldMnLpn, DataRow oldLpnStockRow) {
        // Reuses the trx_code that insertBsQueue left in params. When no queue row was written, it
        // creates a new code from the BS_TRX_CODE rule.
        String trxCode = null;
        if (params.existsAndNotEmpty("trx_code")) {
            trxCode = params.getString("trx_code");
        } else {
            DataRow codeParams = DataRowImpl.create();
            codeParams.setString("org_code", params.getString("org_code"));
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            trxCode = bsService.createCode(codeParams);
        }
        // Writes a zero-quantity BS0036 transaction against the new LPN, with the old stock row's
        // material, store, ERP lot and SKU. The old batch's mn_code goes to mo_code for kanban
        // batches (mn_src_type 2) and to pmn_code otherwise. The remark records the old LPN and
        // the split quantity.
        DataRow p = DataRowImpl.create();
        // bs_mtrl_tran
        p.setObject("org_code", oldMnLpn.getObject("org_code"));
        p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        p.setObject("trx_code", trxCode);
        p.setObject("trx_seq", 1);
        p.setObject("trx_type", "BS0036");
        p.setObject("trx_date", params.getObject("now"));
        p.setObject("trx_by", params.getObject("user_code"));
        p.setObject("opt_src_type", 37);
        p.setObject("trx_qty", BigDecimal.ZERO);
        p.setObject("io_type", 1);

        p.setObject("lpn_id", params.getObject("new_lpn_id"));
        p.setObject("lpn", params.getObject("new_lpn"));
        p.setObject("mtrl_code", oldLpnStockRow.getObject("mtrl_code"));
        p.setObject("store_code", oldLpnStockRow.getObject("store_code"));
        p.setObject("erp_lotno", oldLpnStockRow.getObject("erp_lotno"));
        p.setObject("sku_code", oldLpnStockRow.getObject("sku_code"));

        boolean srcTypeBool = oldMnLpn.getInt("mn_src_type") == 2;
        p.setObject("ref_trx_code", oldMnLpn.getObject("mn_code"));
        p.setObject("mo_code", srcTypeBool ? oldMnLpn.getObject("mn_code") : null);
        p.setObject("pmn_code", !srcTypeBool ? oldMnLpn.getObject("mn_code") : null);
        p.setObject("is_vmtran", "n");
        p.setObject("ref_trx_seq", 0);
        p.setObject("remark", messageHelper.getAsFormat("mes.msg.0714", oldMnLpn.getString("lpn"), params.getNumeric("split_num")));
        masterDaoHelper.insertTable("bs_mtrl_tran", p);
    }

    private void insertBsQueue(DataRow params, DataRow oldLpnStockRow, DataRow oldMnLpn, String userCode) {
        DataRow insertQueue = DataRowImpl.create();
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", params.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        // The transaction code is created here and written into params before the rows, so
        // insertBsMtrlTran uses the same code.
        String aTrxCode = bsService.createCode(codeParams);
        params.setString("trx_code", aTrxCode);
        insertQueue.setObject("org_code", oldLpnStockRow.getObject("org_code"));
        insertQueue.setObject("trx_date", params.getDate("now"));
        insertQueue.setObject("trx_by", userCode);
        insertQueue.setObject("trx_type", "BS0036");
        insertQueue.setObject("o_inf_type", 1);
        insertQueue.setObject("lpn_id", params.getString("new_lpn_id"));
        insertQueue.setObject("lpn", params.getObject("new_lpn"));
        insertQueue.setObject("store_code", oldLpnStockRow.getString("store_code"));
        insertQueue.setObject("quantity", BigDecimal.ZERO);
        insertQueue.setObject("opt_src_type", 37);
        //-关联bs_lpn_attr表
        String attrSql = "select lpnattr_value from bs_lpn_attr where lpn_id=:lpn_id and lpnattr_type=1";
        DataRow lpnAttrRow = masterDaoHelper.selectOne(attrSql, oldLpnStockRow);
        insertQueue.setObject("rma_code", lpnAttrRow != null ? lpnAttrRow.getString("lpnattr_value") : null);

        insertQueue.setObject("erp_lotno", oldLpnStockRow.getObject("erp_lotno"));
        insertQueue.setObject("sku_code", oldLpnStockRow.getObject("sku_code"));
        insertQueue.setObject("ref_trx_code", oldMnLpn.getObject("mn_code"));
        boolean mnSrcTypeBool = 2 == oldMnLpn.getInt("mn_src_type");
        insertQueue.setObject("mo_code", mnSrcTypeBool ? oldMnLpn.getObject("mn_code") : null);
        insertQueue.setObject("trx_post", "n");
        insertQueue.setObject("post_num", BigDecimal.ZERO);
        insertQueue.setObject("is_del", "n");
        insertQueue.setObject("ref_trx_seq", 0);
        insertQueue.setObject("merge_qty", BigDecimal.ZERO);
        // -bs_complex_mtrl表，一个lpn对应多个物料(循环添加数据)
        String sql = "select mtrl_code from bs_complex_mtrl where org_code =:org_code and complex_mtrl_code =:mtrl_code";
        DataTable dataTable = masterDaoHelper.select(sql, oldLpnStockRow);
        //-----如果找不到bs_complex_mtrl配置的物料信息，则追加一笔trx_seq=1的数据到bs_queue
        if (dataTable.isEmpty()) {
            insertQueue.setObject("trx_seq", BigDecimal.ONE);
            insertQueue.setObject("trx_code", aTrxCode);
            insertQueue.setObject("mtrl_code", oldLpnStockRow.getObject("mtrl_code"));
            insertQueue.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            masterDaoHelper.insertTable("bs_queue", insertQueue);
        }
        //-----如果找到bs_complex_mtrl配置的物料信息，则依次追加对应物料的数据（trx_seq依次增加）到bs_queue
        BigDecimal trxSeq = BigDecimal.ZERO;
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);
            trxSeq = NumberUtils.add(trxSeq, 1);
            insertQueue.setObject("trx_seq", trxSeq);
            insertQueue.setObject("trx_code", aTrxCode);
            insertQueue.setObject("mtrl_code", row.getObject("mtrl_code"));
            insertQueue.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            masterDaoHelper.insertTable("bs_queue", insertQueue);
        }
    }

    /**
     * 更新bs_mn_lpn_qc
     *
     * @param params 参数
     * @param oldBsMnLpnQc 旧的批次
     * @param dsMo mo信息
     * @param mnInc 新批次的mn_inc
     */
    private void updateBsMnLpnQc(DataRow params, DataRow oldBsMnLpnQc, DataRow dsMo, long mnInc) {
        BigDecimal splitNum = params.getNumeric("split_num");
        DataRow updateLpnQc = DataRowImpl.create();
        // The split quantity is removed from the old QC row's online check count, floored at zero.
        // Example: 10 checked with a split of 15 stores 0.
        BigDecimal chkQty = NumberUtils.subtract(oldBsMnLpnQc.getNumeric("online_chk_qty"), splitNum);
        updateLpnQc.setObject("online_chk_qty", NumberUtils.less(chkQty, BigDecimal.ZERO) ? BigDecimal.ZERO : chkQty);
        updateLpnQc.setObject("old_online_chk_qty", oldBsMnLpnQc.getObject("online_chk_qty"));
        updateLpnQc.setObject("old_mn_inc", oldBsMnLpnQc.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn_qc", updateLpnQc);
        //--为新批次记录一条bs_mn_lpn_qc
        DataRow saveRow = DataRowImpl.create();
        saveRow.setObject("mn_inc", mnInc);
        //--mesp0007=1时不沿用旧批次的出质检信息
        int mesp0007 = bsPhasePrmService.getInt(dsMo.getString("org_code"), dsMo.getString("phase_code"), "mesp0007", true);
        saveRow.setObject("out_qc_code", mesp0007 == 1 ? null : oldBsMnLpnQc.getString("out_qc_code"));
        saveRow.setObject("out_qc_stat", mesp0007 == 1 ? Integer.valueOf(0) : oldBsMnLpnQc.getObject("out_qc_stat"));
        saveRow.setObject("out_qc_by", mesp0007 == 1 ? null : oldBsMnLpnQc.getObject("out_qc_by"));
        saveRow.setObject("out_qc_date", mesp0007 == 1 ? null : oldBsMnLpnQc.getObject("out_qc_date"));

        saveRow.setObject("is_online_chk", oldBsMnLpnQc.getObject("is_online_chk"));
        saveRow.setObject("online_chk_qty", "y".equals(oldBsMnLpnQc.getString("is_online_chk")) ? splitNum : BigDecimal.ZERO);
        saveRow.setObject("online_chk_qlty", oldBsMnLpnQc.getObject("online_chk_qlty"));
        saveRow.setObject("online_chk_by", oldBsMnLpnQc.getObject("online_chk_by"));
        saveRow.setObject("online_chk_date", oldBsMnLpnQc.getObject("online_chk_date"));
        saveRow.setObject("online_bad_reason", oldBsMnLpnQc.getObject("online_bad_reason"));
        masterDaoHelper.insertTable("bs_mn_lpn_qc", saveRow);
    }

    /**
     * 更新旧批次信息添加新批次信息到bs_mn_lpn
     *
     * @param params 参数
     * @param oldMnLpn 旧批次
     * @param dsMo 主单数据集
     * @param mnInc 新批次的mn_inc
     */
    private void updateBsMnLpn(DataRow params, DataRow oldMnLpn, DataRow dsMo, long mnInc) {
        BigDecimal splitNum = params.getNumeric("split_num");
        //--更新老批次的拆分数量及剩余数量
        DataRow updateBsMnLpn = DataRowImpl.create();
        // The split is recorded on the old batch as book-out type 3 with bk_qty increased by the
        // split. remain_qty is reduced only when it is positive. Example: remain 100 and split 30
        // give 70, while remain 0 stays 0.
        updateBsMnLpn.setObject("bk_qty", NumberUtils.add(oldMnLpn.getNumeric("bk_qty"), splitNum));
        updateBsMnLpn.setObject("bk_date", params.getDate("now"));
        updateBsMnLpn.setObject("bk_by", params.getString("user_code"));
        updateBsMnLpn.setObject("bk_type", 3);
        updateBsMnLpn.setObject("remain_qty", NumberUtils.greater(oldMnLpn.getNumeric("remain_qty"), BigDecimal.ZERO) ? NumberUtils.subtract(oldMnLpn.getNumeric("remain_qty"), splitNum) : oldMnLpn.getNumeric("remain_qty"));
        updateBsMnLpn.setObject("old_bk_qty", oldMnLpn.getObject("bk_qty"));
        updateBsMnLpn.setObject("old_bk_date", oldMnLpn.getObject("bk_date"));
        updateBsMnLpn.setObject("old_bk_by", oldMnLpn.getObject("bk_by"));
        updateBsMnLpn.setObject("old_bk_type", oldMnLpn.getObject("bk_type"));
        updateBsMnLpn.setObject("old_remain_qty", oldMnLpn.getObject("remain_qty"));
        updateBsMnLpn.setObject("old_mn_inc", oldMnLpn.getObject("mn_inc"));

        masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);
        //---总单记录log
        insertLog(oldMnLpn, updateBsMnLpn, "m");
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", oldMnLpn.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00007");
        bsLogDto.getBody().setObject("lpn_id", oldMnLpn.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", oldMnLpn.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", oldMnLpn.getString("mtrl_code"));
        BigDecimal oldRemainQty = oldMnLpn.getNumeric("remain_qty");
        bsLogDto.getBody().setObject("lpn_qty", 3 == oldMnLpn.getInt("lpn_mp_stat") ? BigDecimal.ZERO : NumberUtils.subtract(oldRemainQty, splitNum));
        bsLogDto.getBody().setObject("lpn_qty_bf", oldRemainQty);
        bsLogDto.getBody().setObject("remark", "NEW LPN：" + params.getString("new_lpn"));
        bsLogDto.add("bs_mn_lpn").addAll(updateBsMnLpn);
        bsService.insertBsLog(bsLogDto);
        //--bs_mn_lpn 添加新批次
        DataRow insertBsMnLpnRow = DataRowImpl.create();
        insertBsMnLpnRow.addAll(oldMnLpn);
        insertBsMnLpnRow.setObject("mn_inc", mnInc);
        insertBsMnLpnRow.setObject("mn_out_by", params.getString("user_code"));
        insertBsMnLpnRow.setObject("mn_out_date", params.getDate("now"));
        insertBsMnLpnRow.setObject("lpn_id", params.getString("new_lpn_id"));
        insertBsMnLpnRow.setObject("lpn", params.getObject("new_lpn"));
        insertBsMnLpnRow.setObject("lpn_init_qty", splitNum);
        //--原lpn状态为2时，新lpn状态设为1
        insertBsMnLpnRow.setObject("lpn_mp_stat", 2 == oldMnLpn.getInt("lpn_mp_stat") ? 1 : oldMnLpn.getInt("lpn_mp_stat"));
        insertBsMnLpnRow.setObject("remain_qty", 3 == oldMnLpn.getInt("lpn_mp_stat") ? BigDecimal.ZERO : splitNum);
        int mesp0007 = bsPhasePrmService.getInt(oldMnLpn.getString("org_code"), dsMo.getString("phase_code"), "mesp0007", true);
        // When mesp0007 is 1 and the old batch was in status 1 or 2, the new batch is marked for
        // outgoing QC; otherwise is_out_qc is copied.
        boolean flag = (1 == oldMnLpn.getInt("lpn_mp_stat") || 2 == oldMnLpn.getInt("lpn_mp_stat"))
                && mesp0007 == 1;
        insertBsMnLpnRow.setObject("is_out_qc", flag ? "y" : oldMnLpn.getObject("is_out_qc"));
        insertBsMnLpnRow.setObject("bk_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setNull("bk_date");
        insertBsMnLpnRow.setNull("bk_by");
        insertBsMnLpnRow.setObject("lbk_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setObject("bk_type", 0);
        insertBsMnLpnRow.setNull("in_store_code");
        insertBsMnLpnRow.setObject("userrt_initqty", BigDecimal.ZERO);
        insertBsMnLpnRow.setObject("overbk_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setObject("is_bind", "n");
        insertBsMnLpnRow.setNull("feeder_code");
        insertBsMnLpnRow.setNull("bind_by");
        insertBsMnLpnRow.setNull("bind_date");
        insertBsMnLpnRow.setNull("unbind_by");
        insertBsMnLpnRow.setNull("unbind_date");
        insertBsMnLpnRow.setNull("ld_by");
        insertBsMnLpnRow.setNull("ld_date");
        insertBsMnLpnRow.setObject("lld_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setNull("ud_by");
        insertBsMnLpnRow.setNull("ud_date");
        insertBsMnLpnRow.setObject("lud_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setObject("mp_stat_t", 0);
        insertBsMnLpnRow.setObject("is_auto_bind", "n");
        insertBsMnLpnRow.setObject("is_check_qty", "n");
        insertBsMnLpnRow.setNull("check_cause");
        insertBsMnLpnRow.setObject("is_online_check", "n");
        insertBsMnLpnRow.setNull("online_check_by");
        insertBsMnLpnRow.setNull("online_check_date");
        insertBsMnLpnRow.setNull("tf_code");
        insertBsMnLpnRow.setNull("tf_m_stat");
        masterDaoHelper.insertTable("bs_mn_lpn", insertBsMnLpnRow);
        //----新lpn记录log
        insertLog(insertBsMnLpnRow, BsUtils.exludeEmptyAttr(insertBsMnLpnRow), "a");
        bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", insertBsMnLpnRow.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00007");
        bsLogDto.getBody().setObject("lpn_id", insertBsMnLpnRow.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", insertBsMnLpnRow.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", insertBsMnLpnRow.getString("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_qty", 3 == oldMnLpn.getInt("lpn_mp_stat") ? BigDecimal.ZERO : splitNum);
        bsLogDto.getBody().setObject("lpn_qty_bf", BigDecimal.ZERO);
        bsLogDto.getBody().setObject("remark", "OLD LPN：" + oldMnLpn.getString("lpn"));
        bsLogDto.add("bs_mn_lpn").addAll(BsUtils.exludeEmptyAttr(insertBsMnLpnRow));
        // The event log includes the new stock row that insertBsLpnStock stored in params, so that
        // insert has to come first in insertDb.
        bsLogDto.add("bs_lpn_stock").addAll(BsUtils.exludeEmptyAttr(params.getObject("new_bs_lpn_stock", DataRow.class)));

        bsService.insertBsLog(bsLogDto);

        // bs_lpn_stock_split
        DataRow insertStockSplit = DataRowImpl.create();
        insertStockSplit.setObject("lpn_id", params.getString("new_lpn_id"));
        insertStockSplit.setObject("src_lpn_id", oldMnLpn.getObject("lpn_id"));
        // Links the new LPN to its direct source and to the first LPN of the split chain. Example:
        // A split into B gives B the origin A; B split into C copies B's origin, so C also points
        // to A.
        DataRow paramsRow = new DataRowImpl();
        paramsRow.setString("lpn_id", oldMnLpn.getString("lpn_id"));
        paramsRow.setString("model_code", "bs_lpn_stock_split");
        paramsRow.setLong("check_type", 0L);
        DataRow splitRow = checkHelper.checkData(paramsRow);
        insertStockSplit.setObject("org_lpn_id", splitRow != null ? splitRow.getObject("org_lpn_id") :
                oldMnLpn.getObject("lpn_id"));
        masterDaoHelper.insertTable("bs_lpn_stock_split", insertStockSplit);
    }

    /**
     * 插入BsLpnStock
     *
     * @param params 参数
     * @param oldLpnStockRow 旧批次
     * @param lpnRegRow
     */
    private void insertBsLpnStock(DataRow params, DataRow oldLpnStockRow, DataRow lpnRegRow) {
        DataRow insertLpnStock = DataRowImpl.create();
        // The new stock row copies the old one, including material, store and supplier, and
        // replaces only lpn_id, LPN and type. ext_lpn is set to the LPN itself only for a mixed
        // (type 2) registration.
        insertLpnStock.addAll(oldLpnStockRow);
        //新批次使用新的lpn_id
        insertLpnStock.setObject("lpn_id", params.getString("new_lpn_id"));
        insertLpnStock.setObject("lpn", params.getObject("new_lpn"));
        insertLpnStock.setObject("lpn_type", lpnRegRow.getObject("lpn_type"));
        insertLpnStock.setObject("ext_lpn", 2 == lpnRegRow.getInt("lpn_type") ? params.getObject("new_lpn") : null);
        masterDaoHelper.insertTable("bs_lpn_stock", insertLpnStock);
        // The inserted row is kept in params as new_bs_lpn_stock for updateBsMnLpn's event log.
        params.setObject("new_bs_lpn_stock", insertLpnStock);
    }

    /**
     * 更新bs_lpn_reg
     *
     * @param lpnRegRow 需要更新的LpnReg的值
     * @param params 参数
     */
    private void updateBsLpnReg(DataRow lpnRegRow, DataRow params) {
        //----------------更新lpn_reg内容为已使用
        DataRow updateBsLpnReg = DataRowImpl.create();
        // The old_-prefixed values hold the registration's current key and fields, matching the
        // other updateTable calls in this class.
        updateBsLpnReg.setObject("used_by", params.getObject("user_code"));
        updateBsLpnReg.setObject("used_date", params.getObject("now"));
        updateBsLpnReg.setObject("old_used_by", lpnRegRow.getObject("used_by"));
        updateBsLpnReg.setObject("old_used_date", lpnRegRow.getObject("used_date"));
        updateBsLpnReg.setObject("old_lpn", lpnRegRow.getObject("lpn"));

        // A plain registration (type 1) is always marked used. A mixed one (type 2) is marked used
        // and moved to lpn_loc_stat 2 only while it is still at loc stat 1. Other types, and mixed
        // registrations at another loc stat, are left unchanged.
        if (1 == lpnRegRow.getInt("lpn_type")) {
            updateBsLpnReg.setObject("is_lpn_used", "y");
            updateBsLpnReg.setObject("old_is_lpn_used", lpnRegRow.getObject("is_lpn_used"));
            masterDaoHelper.updateTable("bs_lpn_reg", updateBsLpnReg);
        }
        if (2 == lpnRegRow.getInt("lpn_type")) {
            if (1 == lpnRegRow.getInt("lpn_loc_stat")) {
                updateBsLpnReg.setObject("is_lpn_used", "y");
                updateBsLpnReg.setObject("lpn_loc_stat", 2);
                updateBsLpnReg.setObject("old_is_lpn_used", lpnRegRow.getObject("is_lpn_used"));
                updateBsLpnReg.setObject("old_lpn_loc_stat", lpnRegRow.getObject("lpn_loc_stat"));
                masterDaoHelper.updateTable("bs_lpn_reg", updateBsLpnReg);
            }
        }
    }
}
