/*
 * Splits a quantity off a line-side pallet into a new pallet id, for a work order (bill_type 0) or
 * a material requisition (any other bill_type), after listing the candidate pallets and validating
 * the request. getBsMnLpnList supplies the rows that callers pass back as mn_lpn_list, and the
 * first row is the pallet acted on. checkQty (through checkBeforeSave) re-reads that pallet's
 * latest line-side record, rejects pallets whose record has is_rc "y" and quantities not strictly
 * below what remains, and writes phase_code into params. save then reads that phase_code from the
 * same params, copies the stock rows to the new pallet, reduces the original bs_mn_lpn row,
 * inserts a new one under a fresh mn_inc, and adds QC, queue, material-transaction and log rows.
 * The private helpers share state through params: new_bs_lpn_stock is set by insertBsLpnStock and
 * read by the queue, transaction and log writers, and trx_code is set by insertBsQueue and reused
 * by insertBsMtrlTran.
 */
package com.renvevex.ims.common.service.mes.onlinelpnmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesMaterialCommonService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按物料上料-线边物料拆分管理 - 拆分
 *         定义数据表mn_lpn_list 
 */
public class MesOnlineSplitByMtrlService extends BaseService {
    /**
     * Result key under which getBsMnLpnList returns the pallet table; the other methods read the
     * same literal "mn_lpn_list" from their params, so the two must stay equal.
     */
    public static final String MN_LPN_LIST = "mn_lpn_list";

    /**
     * Reads phase-level parameters by org and phase code; this class reads mesp0006, which decides
     * whether pallets in status 2 may be listed, split or re-fed, and mesp0007, which decides how
     * out-QC data carries over to the new pallet.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Supplies the pallet's latest line-side record, generates BS_TRX_CODE document codes and
     * writes bs_log entries.
     */
    @Autowired
    private BsService bsService;

    /**
     * Looks up an rc_code for a pallet, used only to build the error message when the pallet's
     * latest record has is_rc "y".
     */
    @Autowired
    private BsRcService bsRcService;

    /**
     * Turns stored codes such as lpn_mp_stat or bsp145 values into display names for messages and
     * option labels.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Runs an offline check and save (atype 2) before a pallet in status 2 is split.
     */
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    /**
     * Reads org-level parameters: bsp064 switches the bs_queue rows on, and bsp145 lists the extra
     * bill types offered.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Re-feeds the original pallet's remaining quantity after a split when the phase settings call
     * for it.
     */
    @Autowired
    private MesMaterialCommonService mesMaterialCommonService;


    /**
     * 功能描述:查询线边物料
     * <br>输入项:Params params
     * <br>返回值:DataRow
     * <br>输入项详细描述:
     *                    org_code: String --组织编码
     *                    audit_code: String --工单编号/领料单号
     *                    mtrl_code: String --物料编码
     *                    bill_type: --单据类型:0-工单,其他-领料单
     * <br>-------------------------------------------------------------
     * <br>返回项:mn_lpn_list DataTable
     * <br>返回项详细描述:线边物料数据表
     * <br>------------------------------------------------------------
     * <br>@param params
     * <br>@return
     */
    public DataRow getBsMnLpnList(Params params) {
        // org_code, audit_code and mtrl_code become bind values; bill_type is read from params
        // again below to choose the query.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String auditCode = checkHelper.checkParamsAndGetValue(params, "audit_code", 3L, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        checkHelper.checkParams(params, "bill_type", 3L);

        DataRow result = DataRowImpl.create();
        StringBuilder sql = new StringBuilder();

        // Work-order branch. It joins the active loading record (mes_mo_mtrl_ld with ld_stat 1) so
        // that a pallet already loaded reports the loaded remaining quantity instead of the
        // line-side one.
        if (0 == params.getInt("bill_type")) {
            // The order row is loaded for include_pos and phase_code. checkData is expected to
            // raise an error when the order is absent, which stops the query.
            DataRow dsMo = this.getDsMo(orgCode, auditCode);
            sql.append("select a.lpn_id,a.mn_inc,h.ld_inc,a.mtrl_code,b.mg_type,a.lpn_mp_stat,a.lpn_init_qty,\n");
            // Example: a pallet with bs_mn_lpn remain_qty 80 and an active loading row with
            // remain_qty 35 lists 35; without a loading row it lists 80.
            sql.append("  case when h.ld_inc is null then a.remain_qty else h.remain_qty end remain_qty,\n");
            sql.append("  a.lotno,e.sku_code,f.sku_name,a.wp_code,c.wp_name,a.wu_code,d.wu_name,b.mtrl_name,\n");
            sql.append("  b.mtrl_desc,a.mn_code mo_code,a.pl_code,k.pl_name,a.org_code,o.org_name\n");
            sql.append("from bs_mn_lpn a\n");
                sql.append("  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n");
                sql.append("  left join bs_wp c on a.org_code=c.org_code and a.wp_code=c.wp_code\n");
                sql.append("  left join bs_wu d on a.org_code=d.org_code and a.wu_code=d.wu_code\n");
                sql.append("  inner join bs_lpn_stock e on a.lpn_id=e.lpn_id\n");
                sql.append("  left join bs_mtrl_sku_hd f on e.org_code=f.org_code and e.mtrl_code=f.mtrl_code and e.sku_code=f.sku_code\n");
                // The loading join is limited to ld_stat 1 and to the same date window as
                // mn_out_date, so older or inactive loading rows fall back to the line-side
                // remain_qty.
                sql.append("  left join mes_mo_mtrl_ld h on a.mn_inc=h.mn_inc and a.lpn_id=h.lpn_id and h.ld_stat=1 and h.ld_date between :date1 and :date2\n");
                sql.append("  left join bs_pl k on a.org_code=k.org_code and a.pl_code=k.pl_code\n");
                sql.append("  left join ims_org o on a.org_code=o.org_code and a.org_code=o.org_code\n");
            sql.append("where a.org_code=:org_code \n");
                sql.append("  and a.mn_code=:audit_code\n");
                sql.append("  and b.mtrl_code=:mtrl_code\n");
                sql.append("  and a.lpn_out_stat=1\n");
            sql.append("and a.mn_out_date between :date1 and :date2\n");
            // Status and quantity filters apply only when the order has include_pos 1; otherwise
            // every out-stat-1 pallet in the window is listed, whatever its status or remaining
            // quantity.
            if (1 == dsMo.getInt("include_pos")) {
                int mesp0006 =
                    bsPhasePrmService.getInt(orgCode, dsMo.getString("phase_code"), "mesp0006", true);
                // mesp0006 = 1 removes status 2 from the list. This matches checkQty, which
                // refuses to split a status-2 pallet under that setting.
                if (1 == mesp0006) {
                    sql.append("and a.lpn_mp_stat in (1,4,6)\n");
                } else {
                    sql.append("and a.lpn_mp_stat in (1,2,4,6)\n");
                }
                // Repeats the remain_qty CASE expression because a select alias cannot be used in
                // WHERE; pallets with nothing left are hidden.
                sql.append("and case when h.ld_inc is null then a.remain_qty else h.remain_qty end>0\n");
            }
        } else {
            // Requisition branch. It has no loading join and no status or quantity filter, and it
            // adds the requisition's pmn_code and pmn_type from wms_mn.
            sql.append("select a.lpn_id,a.mn_inc,a.mtrl_code,b.mg_type,a.lpn_mp_stat,a.lpn_init_qty,a.lotno,e.sku_code,\n");
            sql.append("  f.sku_name,c.pmn_code,c.pmn_type,b.mtrl_name,b.mtrl_desc,a.org_code,o.org_name\n");
            sql.append("from bs_mn_lpn a\n");
            sql.append("  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n");
            sql.append("  left join ims_org o on a.org_code=o.org_code and a.org_code=o.org_code\n");
            sql.append("  left join wms_mn c on a.org_code=c.org_code and a.mn_code=c.pmn_code\n");
            sql.append("  inner join bs_lpn_stock e on a.lpn_id=e.lpn_id\n");
            sql.append("  left join bs_mtrl_sku_hd f on e.org_code=f.org_code and e.mtrl_code=f.mtrl_code and e.sku_code=f.sku_code\n");
            sql.append("where a.org_code=:org_code \n");
            sql.append("  and a.mn_code=:audit_code\n");
            sql.append("  and b.mtrl_code=:mtrl_code\n");
            sql.append("  and a.lpn_out_stat=1\n");
            sql.append("  and a.mn_out_date between :date1 and :date2");
        }
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        p.setString("audit_code", auditCode);
        // date1 and date2 are both derived from the database server time, not the application
        // clock, and the mn_out_date filter in both queries uses them.
        p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        // Only page 1 with a page size of 50 is requested. Any further matching pallets are not
        // returned, and no total is added to the result.
        PageConfig pageConfig = new PageConfig();
        pageConfig.setPageNo(1);
        pageConfig.setPageSize(50);
        // Bind values travel in the page config's parent row rather than as a separate map.
        pageConfig.getParentRow().addAll(p);

        DataTable dataTable = masterDaoHelper.select(sql.toString(), pageConfig);
        result.setObject(MN_LPN_LIST, dataTable);
        return result;
    }

    /**
     * 功能描述:校验托盘状态是否一致
     * <br>输入项:DataRow                                         
     * <br>输入项详细描述:mn_lpn_list:数据表                      
     * <br>返回项:void                                          
     * <br>@param params                                      
     */
    public void checkLpnMpStat(DataRow params) {
        // Only the first row of the list is checked; it must carry lpn_id, mn_inc and lpn_mp_stat,
        // which are bound directly into the query.
        checkHelper.checkParams(params, new String[] {"mn_lpn_list"}, 5L);
        DataTable mnLpnList = params.getObject("mn_lpn_list", DataTable.class);
        DataRow mnLpnRow = mnLpnList.get(0);

        String sql = "select 1 from bs_mn_lpn where lpn_id=:lpn_id and mn_inc=:mn_inc and lpn_mp_stat=:lpn_mp_stat";
        // The check fails when the stored status no longer equals the listed one. Example: a
        // pallet listed with status 1 and moved to 2 afterwards raises mes.msg.1857.
        Boolean hasData = masterDaoHelper.hasData(sql, mnLpnRow);
        BusinessAssertion.isTrue(hasData, messageHelper.get("mes.msg.1857"));
    }

    /**
     * Validates a split request and writes phase_code into params for save. Checks run in this
     * order: decimal places, positive quantity, bill document, status unchanged since listing,
     * is_rc flag, remaining quantity, and a final checkData on the bill. Every failure throws.
     */
    public void checkQty(DataRow params) {
        String orgCode =
            checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String auditCode =
            checkHelper.checkParamsAndGetValue(params, "audit_code", 3L, String.class);
        String mtrlCode =
            checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        BigDecimal splitNum =
            checkHelper.checkParamsAndGetValue(params, "split_num", 3L, BigDecimal.class);
        Integer billType =
            checkHelper.checkParamsAndGetValue(params, "bill_type", 3L, Integer.class);

        // Scale counts digits after the decimal point. Example: 12.3456 has scale 4 and is
        // rejected whenever the QTY column precision is below 4. Trailing zeros count too, so
        // 5.000 has scale 3.
        if (splitNum.scale() > ColumnDescDef.QTY.getPrecision()) {
            // EXP：列值小数位数超限：列名[{0}]，精度[{1}]
            throw new SystemException(messageHelper.getAsFormat("common.column.value.decimal.overflow",
                messageHelper.get("column.split_num") + messageHelper.get("common.colon")
                    + NumberUtils.toStr(splitNum),
                ColumnDescDef.QTY.getPrecision()));
        }

        // Zero and negative quantities are rejected with a BusinessException, unlike the scale
        // overflow, which is a SystemException.
        if (NumberUtils.lessEqual(splitNum, BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero",
                messageHelper.get("column.split_num") + messageHelper.get("common.colon")
                    + NumberUtils.toStr(splitNum)));
        }

        DataRow dsMo = DataRowImpl.create();
        // Both branches set phase_code into params. save and the QC and line-side helpers read it
        // from there with bsPhasePrmService, so this method must run on the same params before
        // save.
        if (0 == billType) {
            dsMo = this.getDsMo(orgCode, auditCode);
            params.setString("phase_code", dsMo.getString("phase_code"));
        } else {
            dsMo = this.getWmsMn(orgCode, auditCode);
            params.setString("phase_code", dsMo.getString("phase_code"));
        }
        DataTable mnLpnList = params.getObject("mn_lpn_list", DataTable.class);
        // Only the first listed pallet is validated; the remaining rows of mn_lpn_list play no
        // part.
        DataRow drLpn = mnLpnList.get(0);

        // mg_type 2 picks the message variants without a lot number; every other mg_type uses
        // messages that include lotno.
        boolean mgTypeBool = 2 == drLpn.getInt("mg_type");
        String lotno = drLpn.getString("lotno");

        DataRow p = DataRowImpl.create();
        p.setObject("alpn_id", drLpn.getObject("lpn_id"));
        // The pallet's latest line-side record comes from bsService, not from the listed row, so
        // the quantities below reflect the current state.
        DataRow dsMnLpn = bsService.bsGetLpnLastMnInfo(p);
        // A status mismatch between the listed row and the latest record means the pallet changed
        // after listing; the message names the latest mn_inc.
        BusinessAssertion.isTrue(drLpn.getInt("lpn_mp_stat") == dsMnLpn.getInt("lpn_mp_stat"),
            messageHelper.getAsFormat("mes.msg.1858", dsMnLpn.getObject("mn_inc")));

        // Any pallet whose latest record has is_rc "y" cannot be split. Every path in this block
        // throws, and the rc_code lookup only decides which of four messages is shown.
        if ("y".equals(dsMnLpn.getString("is_rc"))) {
            DataRow rcParams = new DataRowImpl();
            rcParams.setString("aorg_code", orgCode);
            rcParams.setString("amtrl_code", mtrlCode);
            rcParams.setString("alpn_id", dsMnLpn.getString("lpn_id"));

            // Work orders add product, customer and order code to the rc lookup; requisitions pass
            // only the requisition code.
            if (0 == billType) {
                rcParams.setString("aprod_code", dsMo.getString("prod_code"));
                rcParams.setString("acust_code", dsMo.getString("cust_code"));
                rcParams.setString("amo_code", auditCode);
            } else {
                rcParams.setString("amn_code", auditCode);
            }
            DataRow rcRow = bsRcService.bsGetLpnPartRcCode(rcParams);
            String rcCode = rcRow.getString("rc_code");
            String columnMtrl = messageHelper.get("column.mtrl_code");
            // Message choice: mg_type 2 with an rc_code gives bs.msg.0484, mg_type 2 without one
            // gives bs.msg.0480, and the lot-based types give bs.msg.2639 or mes.msg.1811.
            if (mgTypeBool) {
                if (rcRow.existsAndNotEmpty("rc_code")) {
                    throw new BusinessException(
                        messageHelper.getAsFormat("bs.msg.0484", columnMtrl, mtrlCode, rcCode));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0480", columnMtrl, mtrlCode));
                }
            } else {
                if (rcRow.existsAndNotEmpty("rc_code")) {
                    throw new BusinessException(
                        messageHelper.getAsFormat("bs.msg.2639", mtrlCode, lotno, rcCode));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1811", mtrlCode, lotno));
                }
            }
        }

        // 判断仓位剩余量
        BigDecimal aremainQty = BigDecimal.ZERO;
        // Remaining quantity comes from the loading record for status 2 on an include_pos order,
        // from bs_mn_lpn remain_qty for other statuses on such orders, and otherwise from
        // lpn_init_qty minus bk_qty.
        if (0 == billType) {
            if (1 == dsMo.getInt("include_pos")) {
                // 包含仓位
                if (2 == dsMnLpn.getInt("lpn_mp_stat")) {
                    // 仓位
                    String sql = "select remain_qty from mes_mo_mtrl_ld where mn_inc=:mn_inc and ld_stat=1 and lpn_id=:lpn_id";

                    // Exactly one active loading row must exist. Zero rows or several rows both
                    // fail with mes.msg.1859, which names the mn_inc and the status.
                    DataTable dataTable = masterDaoHelper.select(sql, dsMnLpn);
                    // The size check comes before get(0), so the read below never runs on an empty
                    // table.
                    BusinessAssertion.isFalse(dataTable.size() != 1,
                        messageHelper.getAsFormat("mes.msg.1859", dsMnLpn.getObject("mn_inc"),
                            columnMapHelper.getColumnValueName("lpn_mp_stat", dsMnLpn.getInt("lpn_mp_stat"))));

                    DataRow drLd = dataTable.get(0);

                    int mesp0006 =
                        bsPhasePrmService.getInt(orgCode, dsMo.getString("phase_code"), "mesp0006", true);
                    // With mesp0006 = 1, a status-2 pallet on an include_pos order is refused
                    // after the loading row has been checked, so the listing and this check agree.
                    if (1 == mesp0006) {
                        // "mesp0006-仓位物料是否可以执行拆分:否"
                        if (mgTypeBool) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1860", mtrlCode,
                                columnMapHelper.getColumnValueName("lpn_mp_stat", dsMnLpn.getInt("lpn_mp_stat"))));
                        } else {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1861", mtrlCode,
                                lotno, columnMapHelper.getColumnValueName("lpn_mp_stat", dsMnLpn.getInt("lpn_mp_stat"))));
                        }
                    }
                    aremainQty = drLd.getNumeric("remain_qty");
                } else {
                    aremainQty = dsMnLpn.getNumeric("remain_qty");
                }
            } else {
                // Example: lpn_init_qty 100 and bk_qty 30 leave 70 available; this ignores any
                // remain_qty on the row.
                aremainQty = NumberUtils.subtract(dsMnLpn.getNumeric("lpn_init_qty"), dsMnLpn.getNumeric("bk_qty"));
            }
        } else {
            aremainQty = NumberUtils.subtract(dsMnLpn.getNumeric("lpn_init_qty"), dsMnLpn.getNumeric("bk_qty"));
        }

        // Both message paths throw. For mg_type 2, isFalse fails with mes.msg.1862; otherwise
        // control reaches the explicit throw of mes.msg.1863, which adds the lot number.
        if (NumberUtils.lessEqual(aremainQty, BigDecimal.ZERO)) {
            BusinessAssertion.isFalse(mgTypeBool,
                messageHelper.getAsFormat("mes.msg.1862", mtrlCode, BigDecimal.ZERO));
            throw new BusinessException(
                messageHelper.getAsFormat("mes.msg.1863", mtrlCode, lotno, BigDecimal.ZERO));
        }

        // The split must be strictly below the remaining quantity, so the original pallet always
        // keeps some stock. Example: with 70 left, 70 is rejected and 69.5 passes.
        if (NumberUtils.greaterEqual(splitNum, aremainQty)) {
            BusinessAssertion.isFalse(mgTypeBool,
                messageHelper.getAsFormat("mes.msg.1864", mtrlCode, splitNum, aremainQty));
            throw new BusinessException(
                messageHelper.getAsFormat("mes.msg.1865", mtrlCode, lotno, splitNum, aremainQty));
        }

        // The bill document is checked once more with checkData after the quantity checks. Its
        // numeric argument is passed through unchanged.
        if (0 == billType) {
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", auditCode);
            checkHelper.checkData("bs_mo", p, 2232325L);
        } else {
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("pmn_code", auditCode);
            checkHelper.checkData("wms_mn", p, 1029L);
        }
    }

    /**
     * 
     * 功能描述:保存前校验
     * <br>输入项:DataRow
     * <br>输入项详细描述:params：组织编码:org_Code
     *                     工单编号:audit_code
     *                     物料编码:mtrl_code
     *                     拆分数量:split_num
     *                     单据类型:bill_type -0工单 其他-领料单
     *                     线边物料数据表:mn_lpn_list 
     * <br>返回值:void 
     * <br>@param params
     */
    public void checkBeforeSave(DataRow params) {
        this.checkQty(params);
    }

    /**
     * 
     * 功能描述:保存拆分
     * <br>输入项:DataRow
     * <br>输入项详细描述:params：组织编码:org_Code
     *                     工单编号:audit_code
     *                     物料编码:mtrl_code
     *                     拆分数量:split_num
     *                     单据类型:bill_type -0工单 其他-领料单
     *                     线边物料数据表:mn_lpn_list 
     * <br>返回值:void 
     * <br>@param params
     */
    @MasterTransactional
    public void save(DataRow params) {

        // Parameters are checked again here because save may be called without checkBeforeSave,
        // but phase_code still comes only from checkQty.
        String orgCode =
            checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String auditCode =
            checkHelper.checkParamsAndGetValue(params, "audit_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "split_num", 3L, BigDecimal.class);
        checkHelper.checkParamsAndGetValue(params, "bill_type", 3L, Integer.class);

        DataRow dsMo = DataRowImpl.create();
        // dsMo stays an empty row for requisitions; insertBsQueue reads it only on the work-order
        // path, and the re-feed block below runs only for work orders.
        if (0 == params.getInt("bill_type")) {
            dsMo = this.getDsMo(orgCode, auditCode);
        }

        DataTable mnLpnList = params.getObject("mn_lpn_list", DataTable.class);
        DataRow drLpn = mnLpnList.get(0);

        // A listed status of 2 takes the pallet through the offline check and save first. The
        // line-side row is re-read afterwards, so the copy below sees any changes the offline step
        // made.
        if (2 == drLpn.getInt("lpn_mp_stat")) {
            DataRow lpnRow = new DataRowImpl();
            lpnRow.setObject("aorg_code", drLpn.getObject("org_code"));
            lpnRow.setObject("alpn_id", drLpn.getObject("lpn_id"));
            lpnRow.setObject("atype", 2);
            DataRow result = DataRowImpl.create();
            mesLpnOfflineService.checkLpnOffline(lpnRow, result);
            mesLpnOfflineService.saveLpnOffline(lpnRow, result);
        }

        // The original stock row is loaded by drLpn, so mn_lpn_list's first row must carry the key
        // columns checkData uses for bs_lpn_stock.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", drLpn, 1L);

        String uuid = uuidHelper.next();
        // new_lpn_id is stored in params because the stock, line-side, transaction and log writers
        // all read it from there.
        params.setString("new_lpn_id", uuid);
        // This must run before the queue and transaction writers, since it stores new_bs_lpn_stock
        // in params and copies the lpn attributes that insertBsQueue queries.
        this.insertBsLpnStock(params, bsLpnStockRow);

        DataRow mnLpnParams = new DataRowImpl();
        mnLpnParams.setObject("mn_inc", drLpn.getObject("mn_inc"));
        // The original line-side row is re-read by mn_inc alone, after the offline step, rather
        // than taken from the client list.
        DataRow oldLpnMn = checkHelper.checkData("bs_mn_lpn", mnLpnParams, 1L);

        DataRow updateBsMnLpn = DataRowImpl.create();
        // The new mn_inc is taken from the sequence before the line-side update so that the QC
        // copy below can use the same value.
        long newMnInc = masterDaoHelper.getSequenceValue("mn_inc");
        // updateBsMnLpn is filled in place; its remain_qty later becomes the re-feed quantity.
        this.updateBsMnLpn(params, oldLpnMn, newMnInc, updateBsMnLpn);

        DataRow lpnQcRow = DataRowImpl.create();
        lpnQcRow.setString("model_code", "bs_mn_lpn_qc");
        lpnQcRow.setLong("mn_inc", drLpn.getLong("mn_inc"));
        lpnQcRow.setLong("check_type", 0L);
        // The QC copy runs only when a check_type 0 QC row exists for the original mn_inc; a null
        // result skips it.
        DataRow oldBsMnLpnQc = checkHelper.checkData(lpnQcRow);
        if (oldBsMnLpnQc != null) {
            this.updateBsMnLpnQc(params, oldBsMnLpnQc, newMnInc);
        }

        int bsp064Value = bsOrgPrmService.getInt(orgCode, "bsp064", true);
        // With bsp064 = 1 the queue rows are written and trx_code is placed in params, so the
        // material transaction below shares the same document code; otherwise insertBsMtrlTran
        // creates its own.
        if (bsp064Value == 1) {
            this.insertBsQueue(params, dsMo);
        }

        this.insertBsMtrlTran(params, oldLpnMn);

        if (0 == params.getInt("bill_type")) {
            // Re-feed applies only when the phase_type is neither 2 nor 3, the order includes
            // positions, mesp0006 is 2 and the listed pallet was in status 2, that is, it was
            // loaded and has just been taken offline.
            boolean flag = 2 != dsMo.getInt("phase_type") && 3 != dsMo.getInt("phase_type")
                && 1 == dsMo.getInt("include_pos");
            // phase_code is read from params here, as set by checkQty, while the feed parameters
            // below take it from dsMo.
            int mesp0006 = bsPhasePrmService.getInt(orgCode, params.getString("phase_code"), "mesp0006", true);
            boolean mes0006 = 2 == mesp0006;
            if (flag && mes0006 && 2 == drLpn.getInt("lpn_mp_stat")) {
                DataRow feedParams = DataRowImpl.create();
                feedParams.setObject("org_code", oldLpnMn.getObject("org_code"));
                feedParams.setObject("mo_code", oldLpnMn.getObject("mn_code"));
                feedParams.setObject("phase_code", dsMo.getObject("phase_code"));
                feedParams.setObject("wp_code", oldLpnMn.getObject("wp_code"));
                feedParams.setObject("mtrl_code", oldLpnMn.getObject("mtrl_code"));
                // Example: an original remain_qty of 70 with a split of 20 gives 50, which is
                // passed as both inventory_qty and ld_qty.
                feedParams.setObject("inventory_qty", updateBsMnLpn.getObject("remain_qty"));
                feedParams.setObject("ld_qty", updateBsMnLpn.getObject("remain_qty"));
                DataTable dataTable = new DataTable();
                // The cast requires checkData to have returned a DataRowImpl; any other DataRow
                // type would raise ClassCastException at this line.
                dataTable.add((DataRowImpl) oldLpnMn);
                feedParams.setObject("wait_feed_list", dataTable);
                feedParams.setObject("bs_mo_row", new Params(dsMo));
                feedParams.setObject("pl_code", oldLpnMn.getObject("pl_code"));
                feedParams.setObject("dev_code", oldLpnMn.getObject("dev_code"));
                feedParams.setObject("wu_code", oldLpnMn.getObject("wu_code"));
                feedParams.setObject("main_code", oldLpnMn.getObject("main_code"));
                // opt_src_type 37 is the same source type written on the transaction and queue
                // rows of this split.
                feedParams.setInt("opt_src_type", 37);

                // The feed check runs before the feed save, so a failed check stops the save and,
                // through the exception, the rest of the split.
                mesMaterialCommonService.mesUpperFeedByMtrlCheck(feedParams);
                mesMaterialCommonService.mesUpperFeedByMtrlSave(feedParams);
            }
        }
    }

    /**
     * 
     * 功能描述:查询单据类型选项
     * <br>输入项:String
     * <br>输入项详细描述:orgCode:组织编码
     * <br>返回值:DataTable
     * <br>返回项详细描述:
     *                     value: bsp145配置的值,工单为0
     *                     label: 对应名称
     *                     selected: y/n
     * <br>@param orgCode
     * <br>@return
     */
    public DataTable getOrgPrmCodeBsp145(String orgCode) {
        // Builds the bill-type options: one row per bsp145 entry, then the work-order row with
        // value 0.
        DataTable dataTable = new DataTable();
        String bsp145 = bsOrgPrmService.getString(orgCode, "bsp145", false);
        if (StringUtils.isNotEmpty(bsp145)) {
            // Each comma-separated entry must parse as an integer; spaces or non-numeric text make
            // Integer.valueOf throw. Duplicates are kept.
            String[] elements = bsp145.split(",");
            for (String element : elements) {
                DataRowImpl info = new DataRowImpl();
                info.setObject("value", Integer.valueOf(element));
                info.setObject("label", columnMapHelper.getColumnValueName("bsp145", element));
                info.setObject("selected", "n");
                dataTable.add(info);
            }
        }
        // The work-order row is always added last and is the selected one. Example: bsp145 "1,2"
        // gives values 1, 2 and 0, with only 0 marked "y".
        DataRowImpl mo = new DataRowImpl();
        mo.setObject("value", 0);
        mo.setObject("label", messageHelper.get("wms.msg.1103"));
        mo.setObject("selected", "y");
        dataTable.add(mo);
        // A size of 1 means bsp145 added nothing, so the single row is the work-order option.
        if (dataTable.size() == 1) {
            dataTable.forEach(dataRow -> {
                dataRow.setObject("selected", "y");
            });
        }
        return dataTable;
    }

    /** 插入物料异动表 */
    private void insertBsMtrlTran(DataRow params, DataRow oldMnLpn) {
        // new_bs_lpn_stock must already be in params, put there by insertBsLpnStock; a missing row
        // would fail on the first field read below.
        DataRow newBsLpnStock = params.getObject("new_bs_lpn_stock", DataRow.class);

        String trxCode = null;
        // A trx_code left in params by insertBsQueue is reused so that the queue and the
        // transaction carry one document code.
        if (params.existsAndNotEmpty("trx_code")) {
            trxCode = params.getString("trx_code");
        } else {
            DataRow codeParams = DataRowImpl.create();
            codeParams.setString("org_code", params.getString("org_code"));
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            trxCode = bsService.createCode(codeParams);
        }

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", oldMnLpn.getObject("org_code"));
        p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        p.setObject("trx_code", trxCode);
        p.setObject("trx_seq", 1);
        p.setObject("trx_type", "BS0036");
        p.setObject("trx_date", masterDaoHelper.getServerDateTime());
        p.setObject("trx_by", requestHelper.getUser().getUserCode());
        p.setObject("opt_src_type", 37);
        // A split does not move stock, so the transaction records a zero quantity against the new
        // pallet with trx_seq 1, and the split amount appears only in the remark.
        p.setObject("trx_qty", BigDecimal.ZERO);
        p.setObject("io_type", 1);
        p.setObject("lpn_id", params.getObject("new_lpn_id"));
        p.setNull("lpn");
        p.setObject("mtrl_code", newBsLpnStock.getObject("mtrl_code"));
        p.setObject("store_code", newBsLpnStock.getObject("store_code"));
        p.setObject("erp_lotno", newBsLpnStock.getObject("erp_lotno"));
        p.setObject("sku_code", newBsLpnStock.getObject("sku_code"));

        // 工单，领料单
        boolean typeBool = params.getInt("bill_type") == 0;
        // Exactly one of mo_code and pmn_code gets audit_code, chosen by bill_type 0.
        p.setObject("mo_code", typeBool ? params.getObject("audit_code") : null);
        p.setObject("pmn_code", typeBool ? null : params.getObject("audit_code"));

        p.setObject("is_vmtran", "n");
        p.setObject("ref_trx_seq", 0);
        // The remark carries the original lpn_id and the split quantity; the transaction row
        // itself refers to the new lpn_id.
        p.setObject("remark",
            messageHelper.getAsFormat("mes.msg.1866", oldMnLpn.getString("lpn_id"), params.getNumeric("split_num")));
        masterDaoHelper.insertTable("bs_mtrl_tran", p);
    }

    /** 插入BS_QUEUE */
    private void insertBsQueue(DataRow params, DataRow dsMo) {
        // One insertQueue row is filled once and re-inserted per material; only trx_seq, mtrl_code
        // and queue_inc change between inserts.
        DataRow insertQueue = DataRowImpl.create();
        DataRow newBsLpnStock = params.getObject("new_bs_lpn_stock", DataRow.class);

        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", params.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        // The generated code is stored in params so that insertBsMtrlTran writes the same
        // trx_code.
        String aTrxCode = bsService.createCode(codeParams);
        params.setString("trx_code", aTrxCode);

        insertQueue.setObject("org_code", params.getObject("org_code"));
        insertQueue.setObject("trx_date", masterDaoHelper.getServerDateTime());
        insertQueue.setObject("trx_by", requestHelper.getUser().getUserCode());
        insertQueue.setObject("trx_type", "BS0036");
        insertQueue.setObject("o_inf_type", 1);
        insertQueue.setObject("lpn_id", newBsLpnStock.getString("lpn_id"));
        insertQueue.setNull("lpn");
        insertQueue.setObject("store_code", newBsLpnStock.getString("store_code"));
        insertQueue.setObject("quantity", BigDecimal.ZERO);
        insertQueue.setObject("opt_src_type", 37);

        String attrSql = "select lpnattr_value from bs_lpn_attr where lpn_id=:lpn_id and lpnattr_type=1";
        // The rma_code is the type-1 attribute of the new pallet, which exists only because
        // insertBsLpnStock copied the attributes before this call. With no such attribute it is
        // null.
        DataRow lpnAttrRow = masterDaoHelper.selectOne(attrSql, newBsLpnStock);
        insertQueue.setObject("rma_code", lpnAttrRow != null ? lpnAttrRow.getString("lpnattr_value") : null);
        insertQueue.setObject("erp_lotno", newBsLpnStock.getObject("erp_lotno"));
        insertQueue.setObject("sku_code", newBsLpnStock.getObject("sku_code"));

        // 工单，领料单
        boolean typeBool = 0 == params.getInt("bill_type");
        // erp_mo is taken from the order row only for work orders; requisition rows get pmn_code
        // and leave erp_mo unset.
        if (typeBool) {
            insertQueue.setObject("mo_code", params.getObject("audit_code"));
            insertQueue.setObject("erp_mo",dsMo.getObject("erp_mo"));
        } else {
            insertQueue.setObject("pmn_code", params.getObject("audit_code"));
        }

        insertQueue.setObject("trx_post", "n");
        insertQueue.setObject("post_num", BigDecimal.ZERO);
        insertQueue.setObject("is_del", "n");
        insertQueue.setObject("ref_trx_seq", 0);
        insertQueue.setObject("merge_qty", BigDecimal.ZERO);

        String sql =
            "select mtrl_code from bs_complex_mtrl where org_code =:org_code and complex_mtrl_code =:mtrl_code";
        // The query binds org_code and mtrl_code from the new stock row, finding component
        // materials when that material is a complex material.
        DataTable dataTable = masterDaoHelper.select(sql, newBsLpnStock);

        // A plain material gets one queue row with its own code and trx_seq 1. In that case the
        // loop below runs zero times.
        if (dataTable.isEmpty()) {
            insertQueue.setObject("trx_seq", BigDecimal.ONE);
            insertQueue.setObject("trx_code", aTrxCode);
            insertQueue.setObject("mtrl_code", newBsLpnStock.getObject("mtrl_code"));
            insertQueue.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            masterDaoHelper.insertTable("bs_queue", insertQueue);
        }

        BigDecimal trxSeq = BigDecimal.ZERO;

        // A complex material gets one row per component, numbered from 1. Example: three
        // components give trx_seq 1, 2 and 3, each with its own queue_inc and the shared trx_code.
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

    /** 修改线边LPN质量信息 */
    private void updateBsMnLpnQc(DataRow params, DataRow oldBsMnLpnQc, long mnInc) {
        BigDecimal splitNum = params.getNumeric("split_num");

        // 先单独处理线边抽检数量,不足时置为0
        DataRow updateLpnQc = DataRowImpl.create();
        // The original's online check quantity is reduced by the split and floored at zero.
        // Example: 10 - 3 gives 7, and 5 - 8 gives 0.
        BigDecimal chkQty = NumberUtils.subtract(oldBsMnLpnQc.getNumeric("online_chk_qty"), splitNum);
        updateLpnQc.setObject("online_chk_qty", NumberUtils.less(chkQty, BigDecimal.ZERO) ? BigDecimal.ZERO : chkQty);
        // The prior value and mn_inc are passed under old_ keys alongside the new value in the
        // same update row.
        updateLpnQc.setObject("old_online_chk_qty", oldBsMnLpnQc.getObject("online_chk_qty"));
        updateLpnQc.setObject("old_mn_inc", oldBsMnLpnQc.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn_qc", updateLpnQc);

        // The new pallet gets its own QC row under the new mn_inc.
        DataRow saveRow = DataRowImpl.create();
        saveRow.setObject("mn_inc", mnInc);

        int mesp0007 =
            bsPhasePrmService.getInt(params.getString("org_code"), params.getString("phase_code"), "mesp0007", true);

        // With mesp0007 = 1, the out-QC code, by and date are cleared and the status is set to 0
        // on the new pallet; otherwise all four are copied from the original.
        saveRow.setObject("out_qc_code", mesp0007 == 1 ? null : oldBsMnLpnQc.getString("out_qc_code"));
        saveRow.setObject("out_qc_stat", mesp0007 == 1 ? 0 : oldBsMnLpnQc.getObject("out_qc_stat"));
        saveRow.setObject("out_qc_by", mesp0007 == 1 ? null : oldBsMnLpnQc.getObject("out_qc_by"));
        saveRow.setObject("out_qc_date", mesp0007 == 1 ? null : oldBsMnLpnQc.getObject("out_qc_date"));
        // 历史
        saveRow.setObject("is_online_chk", oldBsMnLpnQc.getObject("is_online_chk"));
        // When online checking is on ("y"), the new pallet's check quantity equals the split;
        // otherwise it is zero. The other online-check fields are copied unchanged.
        saveRow.setObject("online_chk_qty",
            "y".equals(oldBsMnLpnQc.getString("is_online_chk")) ? splitNum : BigDecimal.ZERO);
        saveRow.setObject("online_chk_qlty", oldBsMnLpnQc.getObject("online_chk_qlty"));
        saveRow.setObject("online_chk_by", oldBsMnLpnQc.getObject("online_chk_by"));
        saveRow.setObject("online_chk_date", oldBsMnLpnQc.getObject("online_chk_date"));
        saveRow.setObject("online_bad_reason", oldBsMnLpnQc.getObject("online_bad_reason"));
        masterDaoHelper.insertTable("bs_mn_lpn_qc", saveRow);

    }

    /** 修改线边托盘表 */
    private void updateBsMnLpn(DataRow params, DataRow oldMnLpn, long newMnInc, DataRow updateBsMnLpn) {

        // Writes the original's reduced row and its logs, then inserts the new pallet's row under
        // newMnInc and logs that too. updateBsMnLpn is filled for the caller to read.
        BigDecimal splitNum = params.getNumeric("split_num");

        // The split is booked on the original as a return: bk_qty grows by the split and bk_type
        // is set to 3.
        updateBsMnLpn.setObject("bk_qty", NumberUtils.add(oldMnLpn.getNumeric("bk_qty"), splitNum));
        updateBsMnLpn.setObject("bk_date", masterDaoHelper.getServerDateTime());
        updateBsMnLpn.setObject("bk_by", requestHelper.getUser().getUserCode());
        updateBsMnLpn.setObject("bk_type", 3);
        // remain_qty is reduced only when it is above zero. Example: 70 with a split of 20 becomes
        // 50, while 0 stays 0.
        updateBsMnLpn.setObject("remain_qty",
            NumberUtils.greater(oldMnLpn.getNumeric("remain_qty"), BigDecimal.ZERO)
                ? NumberUtils.subtract(oldMnLpn.getNumeric("remain_qty"), splitNum)
                : oldMnLpn.getNumeric("remain_qty"));
        //  日志数据
        updateBsMnLpn.setObject("old_bk_qty", oldMnLpn.getObject("bk_qty"));
        updateBsMnLpn.setObject("old_bk_date", oldMnLpn.getObject("bk_date"));
        updateBsMnLpn.setObject("old_bk_by", oldMnLpn.getObject("bk_by"));
        updateBsMnLpn.setObject("old_bk_type", oldMnLpn.getObject("bk_type"));
        updateBsMnLpn.setObject("old_remain_qty", oldMnLpn.getObject("remain_qty"));
        updateBsMnLpn.setObject("old_mn_inc", oldMnLpn.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

        insertLog(oldMnLpn, updateBsMnLpn, "m");

        // 修改原托盘日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", oldMnLpn.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00007");
        bsLogDto.getBody().setObject("lpn_id", oldMnLpn.getObject("lpn_id"));
        bsLogDto.getBody().setObject("mtrl_code", oldMnLpn.getString("mtrl_code"));
        BigDecimal oldRemainQty = oldMnLpn.getNumeric("remain_qty");
        // statBool marks statuses 0 and 3, for which both log entries report a pallet quantity of
        // zero and the new pallet starts with remain_qty 0.
        boolean statBool = 0 == oldMnLpn.getInt("lpn_mp_stat")
            || 3 == oldMnLpn.getInt("lpn_mp_stat");
        // Example: a remaining 70 and a split of 20 log lpn_qty 50 with lpn_qty_bf 70, unless
        // statBool holds, in which case lpn_qty is 0.
        bsLogDto.getBody().setObject("lpn_qty",
            statBool ? BigDecimal.ZERO
                : NumberUtils.subtract(oldRemainQty, splitNum));
        bsLogDto.getBody().setObject("lpn_qty_bf", oldRemainQty);

        bsLogDto.getBody().setNull("lpn");
        bsLogDto.getBody().setObject("mtrl_code", params.getString("mtrl_code"));
        bsLogDto.getBody().setObject("remark", "NEW LPN_ID：" + params.getString("new_lpn_id"));
        bsLogDto.add("bs_mn_lpn").addAll(updateBsMnLpn);
        bsService.insertBsLog(bsLogDto);

        // 插入线边托盘表
        DataRow insertBsMnLpnRow = DataRowImpl.create();
        // The new row starts as a full copy of the original and then overrides identity,
        // quantities and state; any column not reset below keeps the original's value.
        insertBsMnLpnRow.addAll(oldMnLpn);
        insertBsMnLpnRow.setObject("mn_inc", newMnInc);
        insertBsMnLpnRow.setObject("mn_out_by", requestHelper.getUser().getUserCode());
        insertBsMnLpnRow.setObject("mn_out_date", masterDaoHelper.getServerDateTime());
        insertBsMnLpnRow.setObject("lpn_id", params.getString("new_lpn_id"));
        insertBsMnLpnRow.setNull("lpn");
        // The new pallet's initial quantity is the split amount.
        insertBsMnLpnRow.setObject("lpn_init_qty", splitNum);
        // 原托盘状态为2时,新托盘状态置为1
        insertBsMnLpnRow.setObject("lpn_mp_stat",
            2 == oldMnLpn.getInt("lpn_mp_stat") ? 1
                : oldMnLpn.getInt("lpn_mp_stat"));
        
        insertBsMnLpnRow.setObject("remain_qty", statBool ? BigDecimal.ZERO : splitNum);

        int mesp0007 =
            bsPhasePrmService.getInt(oldMnLpn.getString("org_code"), params.getString("phase_code"), "mesp0007", true);
        // With mesp0007 = 1 and the original in status 1 or 2, the new pallet is flagged for
        // out-QC; otherwise it keeps the original's is_out_qc flag.
        boolean flag = (1 == oldMnLpn.getInt("lpn_mp_stat")
            || 2 == oldMnLpn.getInt("lpn_mp_stat")) && mesp0007 == 1;

        insertBsMnLpnRow.setObject("is_out_qc", flag ? "y" : oldMnLpn.getObject("is_out_qc"));

        // 退料信息清零
        insertBsMnLpnRow.setObject("bk_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setNull("bk_date");
        insertBsMnLpnRow.setNull("bk_by");
        insertBsMnLpnRow.setObject("lbk_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setInt("bk_type", 0);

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
        insertBsMnLpnRow.setString("is_auto_bind", "n");
        insertBsMnLpnRow.setString("is_check_qty", "n");
        insertBsMnLpnRow.setNull("check_cause");
        insertBsMnLpnRow.setObject("is_online_check", "n");
        insertBsMnLpnRow.setNull("online_check_by");
        insertBsMnLpnRow.setNull("online_check_date");
        insertBsMnLpnRow.setNull("tf_code");
        insertBsMnLpnRow.setNull("tf_m_stat");

        masterDaoHelper.insertTable("bs_mn_lpn", insertBsMnLpnRow);
        // The ims_log entry stores only the non-empty attributes as its data, while doc_code is
        // the new mn_inc.
        insertLog(insertBsMnLpnRow, BsUtils.exludeEmptyAttr(insertBsMnLpnRow), "a");

        // 插入线边托盘日志
        bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", insertBsMnLpnRow.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00007");
        bsLogDto.getBody().setObject("lpn_id", insertBsMnLpnRow.getObject("lpn_id"));
        bsLogDto.getBody().setNull("lpn");
        bsLogDto.getBody().setObject("mtrl_code", insertBsMnLpnRow.getString("mtrl_code"));
        // The new pallet's log entry goes from zero to the split amount, or stays zero under
        // statBool, and names the original lpn_id in its remark.
        bsLogDto.getBody().setObject("lpn_qty", statBool ? BigDecimal.ZERO : splitNum);
        bsLogDto.getBody().setObject("lpn_qty_bf", BigDecimal.ZERO);
        bsLogDto.getBody().setObject("remark", "OLD LPN_ID：" + oldMnLpn.getString("lpn_id"));
        bsLogDto.add("bs_mn_lpn").addAll(BsUtils.exludeEmptyAttr(insertBsMnLpnRow));
        // The new stock row is read from params, so insertBsLpnStock must have run before this
        // method.
        bsLogDto.add("bs_lpn_stock")
            .addAll(BsUtils.exludeEmptyAttr(params.getObject("new_bs_lpn_stock", DataRow.class)));
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Writes one ims_log entry: logType is "m" for the update of the original and "a" for the
     * insert of the new pallet, and the document code is taken from the row's mn_inc column.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String logType) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", logType);
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[] {"mn_inc"}));
        masterDaoHelper.insertImsLog(logParams);
    }

    /** 复制变更前的来料属性 */
    private void copyBsLpnAttr(String lpnId, String newLpnId) {
        // All attribute rows of the original pallet are copied, whatever their type; a pallet with
        // none copies nothing.
        String sql = "select lpn_id,lpnattr_type,lpnattr_value from bs_lpn_attr where lpn_id=:lpn_id";
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        final DataTable tmpTable = masterDaoHelper.select(sql, p);
        tmpTable.forEach(x -> {
            // Each selected row is re-keyed to the new lpn id and inserted as it is.
            x.setString("lpn_id", newLpnId);
            masterDaoHelper.insertTable("bs_lpn_attr", x);
        });
    }

    /**
     * Creates the new pallet's stock rows from the original: the stock row with a new lpn_id, no
     * ext_lpn and lpn_type 0, the attribute rows, and the mas row when one exists. It leaves the
     * new stock row in params as new_bs_lpn_stock.
     */
    private void insertBsLpnStock(DataRow params, DataRow oldLpnStockRow) {
        DataRow insertLpnStock = DataRowImpl.create();
        // All other stock columns, including mtrl_code, store_code, erp_lotno and sku_code, are
        // copied from the original, and later writers read them from the copy.
        insertLpnStock.addAll(oldLpnStockRow);
        insertLpnStock.setObject("lpn_id", params.getString("new_lpn_id"));
        insertLpnStock.setNull("ext_lpn");
        insertLpnStock.setObject("lpn_type", 0);
        masterDaoHelper.insertTable("bs_lpn_stock", insertLpnStock);
        // 复制来料属性及支数mas
        copyBsLpnAttr(oldLpnStockRow.getString("lpn_id"), params.getString("new_lpn_id"));
        // A null result means the original has no mas row, and none is copied.
        DataRow insertLpnStockMas =
            checkHelper.checkData("bs_lpn_stock_mas", oldLpnStockRow, 0L);
        if (insertLpnStockMas != null) {
            insertLpnStockMas.setObject("lpn_id", insertLpnStock.getObject("lpn_id"));
            masterDaoHelper.insertTable("bs_lpn_stock_mas", insertLpnStockMas);
        }
        // Stored for insertBsQueue, insertBsMtrlTran and the line-side log, which read
        // new_bs_lpn_stock after this call.
        params.setObject("new_bs_lpn_stock", insertLpnStock);
    }

    /** 获取工单数据 */
    public DataRow getDsMo(String orgCode, String moCode) {
        // Looks up bs_mo by org_code and mo_code; callers use include_pos, phase_code, phase_type,
        // prod_code, cust_code and erp_mo from it.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return checkHelper.checkData("bs_mo", p, 5L);
    }

    /** 获取领料单数据 */
    public DataRow getWmsMn(String orgCode, String mnCode) {
        // Looks up wms_mn by org_code and pmn_code; checkQty reads phase_code from it for
        // requisitions.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pmn_code", mnCode);
        return checkHelper.checkData("wms_mn", p, 5L);
    }
}
