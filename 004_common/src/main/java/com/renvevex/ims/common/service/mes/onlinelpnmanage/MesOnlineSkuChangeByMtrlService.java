/*
 * Changes the SKU batch of a material label that has already been issued against an MO or PMN
 * bill, in steps that share one request DataRow. selectMnLpnByMtrlDetail lists candidate issue
 * rows into mnlpntable. checkMtrl validates the first of those rows and writes ref_code,
 * dslpnstock and dslpnmn back into the row. setDefaultValue and checkInputQty read dslpnmn to
 * propose and bound the change quantity, and checkInputQty stores max_qty. checkBeforeSave runs
 * checkMtrl and then checkInputQty, and insertDb, in one master transaction, relies on the keys
 * those steps wrote: a quantity below max_qty splits off a new zero-quantity stock row and a new
 * issue row, while the full quantity rewrites the SKU on the existing stock and issue rows.
 */
package com.renvevex.ims.common.service.mes.onlinelpnmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 物料换货-Service
 */
public class MesOnlineSkuChangeByMtrlService extends BaseService {
    /**
     * Used to check the user's production-line permission, to compare SKU type values and to write
     * the business event logs.
     */
    @Autowired
    private BsService bsService;

    /**
     * Turns the lpn_out_stat and lpn_mp_stat codes into display names for the lot-number variants
     * of the error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 查询标签MO/PMN出库明细
     *
     * @param data
     * @return
     */
    public DataRow selectMnLpnByMtrlDetail(DataRow data) {
        // The result holds only the mnlpntable entry; the input row is also changed, since mn_code
        // and date are written into it to bind the query.
        DataRow result = DataRowImpl.create();

        // 检查必要参数
        checkHelper.checkParams(data, new String[]{"org_code", "mtrl_code", "after_change_sku_code"},
                3L);

        // bill_type 0 binds mn_code from mo_code; any other value, not only 1, binds it from
        // pmn_code.
        int billType = data.getInt("bill_type");
        if (billType == 0) {
            // 指定的MO单
            data.setString("mn_code", data.getString("mo_code"));
        } else {
            // 指定的PMN单
            data.setString("mn_code", data.getString("pmn_code"));
        }


        // The remain_qty column is derived per row: with lpn_mp_stat 0 it is lpn_init_qty minus
        // bk_qty (100 and 30 give 70); otherwise the stored remain_qty is clamped at zero (-5
        // gives 0). A blank stock sku_code is compared as '-', so blank-SKU labels stay listed
        // unless the target is '-'.
        String sql = "select a.lpn_id,a.mn_inc,b.mtrl_code,b.lotno,b.sku_code,a.lpn_mp_stat,a.mn_out_date,\n" +
                "case when a.lpn_mp_stat=0 then a.lpn_init_qty -a.bk_qty when a.remain_qty<=0 then 0 else a.remain_qty end remain_qty\n" +
                "from bs_mn_lpn a \n" +
                "  inner join bs_lpn_stock b on a.lpn_id=b.lpn_id \n" +
                "where a.org_code=:org_code \n" +
                "and a.mtrl_code=:mtrl_code \n" +
                "and a.mn_code=:mn_code \n" +
                "and a.lpn_out_stat=1 \n" +
                "and a.mn_out_date>=:date\n" +
                "and a.lpn_mp_stat in (0,1,4,6)\n" +
                "and case when b.sku_code is null or b.sku_code='' then N'-' else b.sku_code end <>:after_change_sku_code \n" +
                "and b.loc_stat=2\n" +
                "    and b.qlty_stat in (2,3)\n" +
                "    and b.lpn_lock_type=0";
        // :date is bound to the server time minus 180 days, so only issues dated within that
        // window are listed; it has to be set before the select because the SQL binds it.
        data.setDate("date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
        DataTable mnLpnTable = masterDaoHelper.select(sql, data);

        // checkMtrl and insertDb later read this table back from the request row and use only its
        // row 0.
        result.setObject("mnlpntable", mnLpnTable);

        return result;
    }

    /**
     * 错误检测
     *
     * @param data
     */
    public void checkMtrl(DataRow data) {
        // Each failed check throws through BusinessAssertion or BusinessException, so the method
        // returns normally only when the change is allowed. The keys it writes into data are what
        // setDefaultValue, checkInputQty and insertDb depend on.
        checkHelper.checkParams(data, new String[]{"org_code", "mtrl_code", "after_change_sku_code"}, 3L);

        String orgCode = data.getString("org_code");
        String mtrlCode = data.getString("mtrl_code");
        String afterSkuCode = data.getString("after_change_sku_code");
        int refType = data.getInt("bill_type");
        // Only the first listed issue row is checked, and the same row 0 is read again by
        // insertDb.
        DataRow dsMnLpnDetail = data.getObject("mnlpntable", DataTable.class).get(0);
        // For a bill_type other than 0 or 1, refCode stays empty and include_pos stays 0.
        String refCode = "";//参照单据编号
        int includePos = 0;
        if (refType == 0) {
            refCode = checkHelper.checkParamsAndGetValue(data, "mo_code", 3L, String.class);
            includePos = checkHelper.checkParamsAndGetValue(data, "include_pos", 3L, Integer.class);
        } else if (refType == 1) {
            refCode = checkHelper.checkParamsAndGetValue(data, "pmn_code", 3L, String.class);
        }
        // ref_code must be stored before the bs_mo_mtrlloc and bs_mn_opts queries below, since
        // both bind :ref_code from data.
        data.setObject("ref_code", refCode);

        // mg_type 3 switches every message below to a variant that also names the lot number.
        boolean mgTypeBool = data.getInt("mg_type") == 3;//ICP管理且lpn=lotno

        //检查标签
        DataRow checkLpnRegParams = new DataRowImpl();
        // The stock row is read again by lpn_id from the registration table, so the checks use its
        // current values rather than those of the listing query.
        checkLpnRegParams.setString("lpn_id", dsMnLpnDetail.getString("lpn_id"));
        checkLpnRegParams.setString("model_code", "bs_lpn_stock");//注册表
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setLong("check_type", 8590099457L);
        DataRow dsLpnStock = checkHelper.checkData(checkLpnRegParams);
        // 扫描的物料与画面选择的物料不一致
        BusinessAssertion.isTrue(mtrlCode.equals(dsLpnStock.getString("mtrl_code")),
                messageHelper.getAsFormat("wms.msg.1417", dsMnLpnDetail.getString("lpn_id"), dsLpnStock.getString("mtrl_code")));

        // Saved for insertDb, which copies or updates this stock row.
        data.setObject("dslpnstock", new Params(dsLpnStock));

        // A target SKU equal to the current stock SKU means there is nothing to change, so it is
        // rejected.
        boolean skuCodeBool = dsLpnStock.getString("sku_code").equals(afterSkuCode);

        if (mgTypeBool) {
            // 物料:${0}的批号:${1}已是批次SKU:${2},不用换货
            BusinessAssertion.isFalse(skuCodeBool, messageHelper.getAsFormat("wms.msg.0860", mtrlCode, dsLpnStock.getString("lotno"), dsLpnStock.getString("sku_code")));
        } else {
            // 物料:${0},已是批次SKU:${1},不用换货
            BusinessAssertion.isFalse(skuCodeBool, messageHelper.getAsFormat("wms.msg.0861", mtrlCode, dsLpnStock.getString("sku_code")));
        }

        //判断标签纯度
        DataRow mnLpnParams = new DataRowImpl();
        mnLpnParams.setObject("mn_inc", dsMnLpnDetail.getObject("mn_inc"));
        // The issue row is loaded again by the mn_inc of the selected detail, and the later status
        // checks run on this copy.
        DataRow dsLpnMn = checkHelper.checkData("bs_mn_lpn", mnLpnParams, 0L);//加锁

        if (mgTypeBool) {
            BusinessAssertion.isFalse(dsLpnMn == null, messageHelper.getAsFormat("mes.msg.0455", mtrlCode, dsLpnStock.getString("lotno")));
        } else {
            //物料:${0},仓别里有多次领用，暂时不能换货
            BusinessAssertion.isFalse(dsLpnMn == null, messageHelper.getAsFormat("mes.msg.0454", mtrlCode));
        }

        // dslpnmn is read by setDefaultValue, checkInputQty and insertDb.
        data.setObject("dslpnmn", new Params(dsLpnMn));//出库领用数据

        // An issue row with lpn_out_stat 2 cannot be changed.
        boolean lpnOutStatBool = dsLpnMn.getInt("lpn_out_stat") == 2;
        if (mgTypeBool) {
            BusinessAssertion.isFalse(lpnOutStatBool, messageHelper.getAsFormat("mes.msg.1812", mtrlCode, dsLpnStock.getString("lotno"), columnMapHelper.getColumnValueName("lpn_out_stat", dsLpnMn.getInt("lpn_out_stat"))));
        } else {
            //标签领用出库状态不允许操作
            BusinessAssertion.isFalse(lpnOutStatBool, checkHelper.getColumnStatNotOptMsg(dsLpnMn, "mtrl_code", "lpn_out_stat"));
        }

        // The issue row must belong to the chosen bill. On a mismatch the method throws either
        // way: with mg_type 3 the lot-number assertion fires first, otherwise the
        // BusinessException below. Any bill_type other than 1 uses the MO messages.
        boolean billTypeBool = 1 == data.getInt("bill_type");//pmn类型 true
        String mnCode = dsLpnMn.getString("mn_code");
        boolean mnCodeBool = refCode.equals(mnCode);
        if (!mnCodeBool) {
            if (billTypeBool) {
                // 物料:${0},lpn:${1}领用在${2}上
                BusinessAssertion.isFalse(mgTypeBool, messageHelper.getAsFormat("mes.msg.1813", mtrlCode, dsLpnStock.getString("lotno"), mnCode));
                //物料${0}领用在${1}
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0457", messageHelper.get("column.mtrl_code") + messageHelper.get("common.colon") + mtrlCode, mnCode));
            } else {
                // 物料:${0},lpn:${1}领用在${2}上
                BusinessAssertion.isFalse(mgTypeBool, messageHelper.getAsFormat("mes.msg.1814", mtrlCode, dsLpnStock.getString("lotno"), mnCode));
                //物料${0}领用在${1}
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0456", messageHelper.get("column.mtrl_code") + messageHelper.get("common.colon") + mtrlCode, mnCode));
            }
        }

        // An issue row with lpn_mp_stat 2 cannot be changed.
        boolean lpnMpStatBool = dsLpnMn.getInt("lpn_mp_stat") == 2;
        if (mgTypeBool) {
            BusinessAssertion.isFalse(lpnMpStatBool, messageHelper.getAsFormat("mes.msg.1815", mtrlCode, dsLpnStock.getString("lotno"), columnMapHelper.getColumnValueName("lpn_mp_stat", dsLpnMn.getInt("lpn_mp_stat"))));
        } else {
            //标签消耗状态不允许操作
            BusinessAssertion.isFalse(lpnMpStatBool, checkHelper.getColumnStatNotOptMsg(dsLpnMn, "mtrl_code", "lpn_mp_stat"));
        }

        //发料的情况下进行判断物料是否存在MO
        if (refType == 0) {
            //检查参考单据是否存在
            DataRow bsMoSchedParams = DataRowImpl.create();
            // The MO must exist in bs_mo_sched; check_type 1 makes checkData throw the "not found"
            // message when it does not.
            bsMoSchedParams.setString("org_code", orgCode);
            bsMoSchedParams.setString("mo_code", refCode);
            bsMoSchedParams.setString("model_code", "bs_mo_sched");
            bsMoSchedParams.setLong("check_type", 1L);//错误消息：[${1}]在对象[${0}]中不存在

            DataRow bsMoSchedRow = checkHelper.checkData(bsMoSchedParams);
            // Line permission is checked only when the MO carries a pl_code.
            if (StringUtils.isNotBlank(bsMoSchedRow.getString("pl_code"))) {
                DataRow paramsPower = DataRowImpl.create();
                paramsPower.setString("org_code", orgCode);
                paramsPower.setString("pl_code", bsMoSchedRow.getString("pl_code"));
                paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
                bsService.bsCheckUserPlPower(paramsPower);
            }

            // With include_pos 1, the target SKU must be registered for this material on the MO in
            // bs_mo_mtrlloc; the query binds its keys straight from data.
            if (1 == includePos) {
                String sql = "select 1 from bs_mo_mtrlloc where org_code=:org_code and mtrl_code=:mtrl_code and sku_code=:after_change_sku_code and mo_code=:ref_code";
                Boolean flag = masterDaoHelper.hasData(sql, data);
                //物料[${0}]的批次[${1}]在MO[${2}]中不存在
                BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("mes.msg.0118", mtrlCode, afterSkuCode, refCode));
            }
        }

        //判断物料批次是否存在BOM上
        String sql = "select sku_code,sku_mn_qty from bs_mn_opts where org_code =:org_code and mtrl_code =:mtrl_code and mn_code =:ref_code \n" +
                "and (case when sku_code is null or sku_code='' then N'-' else sku_code end <>N'-')";
        // Three checks run in turn on the BOM options with a non-blank SKU: the list must not be
        // empty, the target SKU must be on it, and that row must have a positive sku_mn_qty. For
        // example, with rows A (qty 0) and B (qty 5), target A passes the second check and fails
        // the third.
        DataTable bsOptsTable = masterDaoHelper.select(sql, data);
        // 物料${2}的批号${1}不存在标准或可替代BOM上，不允许操作
        BusinessAssertion.isFalse(bsOptsTable.isEmpty(), messageHelper.getAsFormat("mes.msg.0119", refCode, mtrlCode, afterSkuCode));

        final boolean match = bsOptsTable.stream()
                .anyMatch(item -> afterSkuCode.equals(item.getString("sku_code")));
        // 物料${2}的批号${1}不存在标准或可替代BOM上，不允许操作
        BusinessAssertion.isTrue(match, messageHelper.getAsFormat("mes.msg.0119", refCode, mtrlCode, afterSkuCode));

        // 物料${2}的批号${1}在标准或可替代BOM上的数量<=0，不允许操作
        final boolean match1 = bsOptsTable.stream()
                .anyMatch(item -> afterSkuCode.equals(item.getString("sku_code")) &&
                        NumberUtils.greater(item.getNumeric("sku_mn_qty"), BigDecimal.ZERO));
        BusinessAssertion.isTrue(match1, messageHelper.getAsFormat("mes.msg.0120", refCode, mtrlCode, afterSkuCode));

        // The from-SKU comes from the listing row; when it is blank there is nothing to compare,
        // so the SKU-type checks are skipped.
        final String afmSkuCode = dsMnLpnDetail.getString("sku_code");
        if (StringUtils.isEmpty(afmSkuCode)) {
            return;
        }
        DataRow inParams = DataRowImpl.create();
        inParams.setString("aorg_code", orgCode);
        inParams.setString("amtrl_code", mtrlCode);
        inParams.setString("ato_sku_code", afterSkuCode);
        inParams.setString("afm_sku_code", afmSkuCode);

        // The service compares the type values of the from-SKU and the to-SKU; an empty result
        // means no type restriction applies.
        final DataTable dataTable = bsService.bsGetDiffSkuValue(inParams);
        if (dataTable.isEmpty()) {
            return;
        }
        for (int i = 0; i < dataTable.size(); i++) {
            final DataRow dataRow = dataTable.get(i);
            final int fmSkuTypeSpcl = dataRow.getInt("fm_sku_type_spcl");
            final String fmSkuTypeValue = dataRow.getString("fm_sku_type_value");
            final int toSkuTypeSpcl = dataRow.getInt("to_sku_type_spcl");
            final String toSkuTypeValue = dataRow.getString("to_sku_type_value");

            // The checks run in this order: from-type status 2, from-type status 1, then to-type
            // status 1. The first one that matches throws, so a row with several flags reports
            // only the first.
            if (fmSkuTypeSpcl == 2) {
                if (mgTypeBool) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0779", mtrlCode, dsLpnStock.getString("lotno"), dataRow.getString("fm_sku_type_value")));
                }
                // [${0}]的可替代批号类型[${1}]状态为特殊原因停用,其所有替代批号不允许换货
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0862",
                        mtrlCode, dataRow.getString("fm_sku_type_value")));
            }
            if (fmSkuTypeSpcl == 1) {
                if (mgTypeBool) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0864", mtrlCode, dsLpnStock.getString("lotno"), fmSkuTypeValue));
                }
                // [${0}]批号类型[${1}]状态为特殊原因锁定,不允许换货
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0863",
                        mtrlCode, fmSkuTypeValue));
            }
            if (toSkuTypeSpcl == 1) {
                if (mgTypeBool) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0866", mtrlCode, dsLpnStock.getString("lotno"), toSkuTypeValue));
                }
                // [${0}]的批号类型[${1}]状态为特殊原因锁定,不允许换入
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0865",
                        mtrlCode, toSkuTypeValue));
            }
        }
    }

    /**
     * 设置默认值
     *
     * @param data
     */
    public void setDefaultValue(DataRow data) {
        // dslpnmn is written by checkMtrl, so that method must run first on the same row.
        checkHelper.checkParams(data, new String[]{"dslpnmn"}, 3L);
        DataRow dsLpnMn = data.getObject("dslpnmn", DataRow.class);

        // Uses the same rule as the remain_qty column of the listing query: before consumption
        // (status 0) it is lpn_init_qty minus bk_qty, e.g. 100 and 30 give 70; otherwise it is
        // remain_qty, or zero if that is zero or negative.
        if (0 == dsLpnMn.getInt("lpn_mp_stat")) {
            //默认换货数量= 领用数量-备货数量
            data.setObject("def_change_qty",
                    NumberUtils.subtract(dsLpnMn.getNumeric("lpn_init_qty"),
                            dsLpnMn.getNumeric("bk_qty")));
        } else {
            boolean qtyBool = NumberUtils.lessEqual(dsLpnMn.getNumeric("remain_qty"),
                    BigDecimal.ZERO);
            //投料后，默认换货数量
            data.setObject("def_change_qty", qtyBool ? BigDecimal.ZERO
                    : dsLpnMn.getNumeric("remain_qty"));
        }
    }

    /**
     * 检查输入的换货数量
     *
     * @param data
     */
    public void checkInputQty(DataRow data) {
        // Needs dslpnmn from checkMtrl. The accepted range is (0, lpn_init_qty − bk_qty].
        checkHelper.checkParams(data, new String[]{"change_qty", "dslpnmn"}, 3L);

        BigDecimal changeQty = data.getNumeric("change_qty");

        BusinessAssertion.isTrue(NumberUtils.greater(changeQty, BigDecimal.ZERO),
                messageHelper.getAsFormat("common.column.value.greater.zero", changeQty));
        DataRow dsLpnMn = data.getObject("dslpnmn", DataRow.class);

        BigDecimal lpnInitQty = dsLpnMn.getNumeric("lpn_init_qty");//领用数量
        BigDecimal bkQty = dsLpnMn.getNumeric("bk_qty");//备货数量
        //换货数量<=领用数量-备货数量
        BigDecimal maxQty = NumberUtils.subtract(lpnInitQty, bkQty);
        boolean flag = NumberUtils.greater(changeQty, BigDecimal.ZERO) && NumberUtils.lessEqual(changeQty, maxQty);
        if (!flag) {
            String mess = messageHelper.get("wms.msg.0867") + messageHelper.get("common.colon") + NumberUtils.toStr(changeQty);
            throw new BusinessException(
                    messageHelper.getAsFormat("common.column.value.range.error.2", mess, BigDecimal.ZERO, maxQty));
        }
        // insertDb compares change_qty with this value to choose between splitting the issue row
        // and changing it whole.
        data.setObject("max_qty", maxQty);
    }

    /**
     * 保存前错误检测
     *
     * @param data
     */
    public void checkBeforeSave(DataRow data) {
        // checkMtrl must run before checkInputQty, because it stores the dslpnmn that
        // checkInputQty requires.
        checkHelper.checkParams(data,
                new String[]{"org_code", "mtrl_code", "after_change_sku_code", "bill_type", "change_qty"},
                3L);
        checkMtrl(data);
        checkInputQty(data);
    }

    /**
     * 更新数据库
     *
     * @param data
     */
    @MasterTransactional
    public void insertDb(DataRow data) {
        // The required list does not include mnlpntable, dslpnmn or max_qty, yet all three are
        // read below, so the row must already have passed through selectMnLpnByMtrlDetail and
        // checkBeforeSave.
        checkHelper.checkParams(data,
                new String[]{"org_code", "mtrl_code", "after_change_sku_code", "bill_type", "change_qty", "dslpnstock"},
                3L);
        // One server timestamp is shared by bk_date and mn_out_date, so both records carry the
        // same time.
        Date now = masterDaoHelper.getServerDateTime();
        String userCode = requestHelper.getUser().getUserCode();

        DataRow dsLpnStock = data.getObject("dslpnstock", DataRow.class);
        DataRow dsMnLpnDetail = data.getObject("mnlpntable", DataTable.class).get(0);
        DataRow dsLpnMn = data.getObject("dslpnmn", DataRow.class);

        String aorgCode = data.getString("org_code");
        String amtrlCode = data.getString("mtrl_code");
        String atoSkuCode = data.getString("after_change_sku_code");
        int refType = data.getInt("bill_type");

        // The bill type is resolved again here in the same way as in checkMtrl.
        String refCode = "";//参照单据编号
        int includePos = 0;
        if (refType == 0) {
            refCode = checkHelper.checkParamsAndGetValue(data, "mo_code", 3L, String.class);
            includePos = checkHelper.checkParamsAndGetValue(data, "include_pos", 3L, Integer.class);
        } else if (refType == 1) {
            refCode = checkHelper.checkParamsAndGetValue(data, "pmn_code", 3L, String.class);
        }


        BigDecimal changeQty = data.getNumeric("change_qty");//换货数量
        BigDecimal maxQty = data.getNumeric("max_qty");//最大换货数量

        // checkInputQty caps change_qty at max_qty, so the else branch handles a change of the
        // whole available quantity. The if branch keeps the rest on the existing issue row.
        if (NumberUtils.less(changeQty, maxQty)) {
            DataRow updateLpnMn = DataRowImpl.create();
            //备货数量:=备货数量+换货数量
            updateLpnMn.setObject("bk_qty", NumberUtils.add(dsLpnMn.getNumeric("bk_qty"), changeQty));
            updateLpnMn.setObject("bk_by", userCode);
            updateLpnMn.setObject("bk_date", now);
            updateLpnMn.setObject("bk_type", 3);//手工备货
            //结余数量
            updateLpnMn.setObject("remain_qty",
                    dsLpnMn.getInt("lpn_mp_stat") == 0 ? BigDecimal.ZERO
                            : NumberUtils.subtract(dsLpnMn.getNumeric("remain_qty"), changeQty));
            /**回滚*/
            updateLpnMn.setObject("old_bk_qty", dsLpnMn.getObject("bk_qty"));
            updateLpnMn.setObject("old_bk_by", dsLpnMn.getObject("bk_by"));
            updateLpnMn.setObject("old_bk_date", dsLpnMn.getObject("bk_date"));
            updateLpnMn.setObject("old_bk_type", dsLpnMn.getObject("bk_type"));
            updateLpnMn.setObject("old_remain_qty", dsLpnMn.getObject("remain_qty"));
            updateLpnMn.setObject("old_mn_inc", dsLpnMn.getObject("mn_inc"));
            masterDaoHelper.updateTable("bs_mn_lpn", updateLpnMn);

            // The event records the quantity left on the original issue as max_qty minus
            // change_qty (70 − 50 = 20), with max_qty as the before value, and carries the update
            // row.
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", aorgCode);
            bsLogDto.getBody().setObject("evt_code", "EVT_MES00007");//事件［出库赶料］
            bsLogDto.getBody().setObject("lpn_id", dsLpnMn.getObject("lpn_id"));
            bsLogDto.getBody().setObject("lpn", dsLpnMn.getObject("lpn"));
            bsLogDto.getBody().setObject("mtrl_code", dsLpnMn.getObject("mtrl_code"));
            bsLogDto.getBody().setObject("mo_code", refType == 0 ? refCode : null);
            bsLogDto.getBody().setObject("ref_trx_code", refType == 1 ? refCode : null);
            bsLogDto.getBody().setObject("lpn_qty", NumberUtils.subtract(maxQty, changeQty));
            bsLogDto.getBody().setObject("lpn_qty_bf", maxQty);
            bsLogDto.add("bs_mn_lpn").addAll(updateLpnMn);
            //事件
            bsService.insertBsLog(bsLogDto);

            // The new stock row is a copy of the old one with a new uuid, no lpn, zero quantity
            // and no storage location, set to the target SKU.
            DataRow insertLpnStock = DataRowImpl.create();
            //lpn_stock新增
            insertLpnStock.addAll(dsLpnStock);
            insertLpnStock.setObject("lpn_id", uuidHelper.next());
            insertLpnStock.setNull("lpn");
            insertLpnStock.setObject("lpn_qty", BigDecimal.ZERO);//数量为0
            insertLpnStock.setObject("loc_stat", 2);//已上架DK
            insertLpnStock.setNull("storeloc_code");//null
            insertLpnStock.setObject("sku_code", atoSkuCode);//sku为to批次
            insertLpnStock.setNull("ext_lpn");
            masterDaoHelper.insertTable("bs_lpn_stock", insertLpnStock);

            // The new issue row is a copy of the old one with a new sequence mn_inc, linked to the
            // new stock row and stamped as issued now by the current user.
            DataRow insertBsMnLpnRow = DataRowImpl.create();
            insertBsMnLpnRow.addAll(dsLpnMn);
            insertBsMnLpnRow.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));//领用唯一
            insertBsMnLpnRow.setObject("mn_src_type", 2);//出库赶料
            insertBsMnLpnRow.setObject("mn_out_by", userCode);
            insertBsMnLpnRow.setObject("mn_out_date", now);
            insertBsMnLpnRow.setObject("lpn_id", insertLpnStock.getObject("lpn_id"));
            insertBsMnLpnRow.setObject("lpn", insertLpnStock.getObject("lpn"));
            insertBsMnLpnRow.setObject("out_store_code", insertLpnStock.getObject("store_code"));
            insertBsMnLpnRow.setObject("out_storeloc_code", insertLpnStock.getObject("storeloc_code"));
            insertBsMnLpnRow.setObject("mtrl_code", insertLpnStock.getObject("mtrl_code"));

            // With MO and include_pos 1, the copied sku_code is kept, and is_cmp_sku is y only if
            // it already equals the target. The other two branches set the target SKU. For a
            // bill_type other than 0 or 1, both fields keep their copied values.
            if (refType == 0 && 1 == includePos) {
                //MO计划变更到包含线体均可换货，at to sku
                if (dsLpnMn.getString("sku_code").equals(atoSkuCode)) {
                    insertBsMnLpnRow.setObject("is_cmp_sku", "y");
                } else {
                    insertBsMnLpnRow.setObject("is_cmp_sku", "n");
                }
            } else if (refType == 0 && 0 == includePos) {
                //指定MO单仅可换至bom的sku
                insertBsMnLpnRow.setObject("sku_code", atoSkuCode);
                insertBsMnLpnRow.setObject("is_cmp_sku", "y");
            } else if (refType == 1) {
                //指定PICK单仅可换至pick的sku
                insertBsMnLpnRow.setObject("sku_code", atoSkuCode);
                insertBsMnLpnRow.setObject("is_cmp_sku", "y");
            }
            // The new issue holds exactly the changed quantity; its remain_qty is zero when
            // lpn_mp_stat is 0 or 3, otherwise the full change quantity.
            insertBsMnLpnRow.setObject("lpn_init_qty", changeQty);
            //结余数量
            boolean flag = dsLpnMn.getInt("lpn_mp_stat") == 0 || dsLpnMn.getInt("lpn_mp_stat") == 3;
            insertBsMnLpnRow.setObject("remain_qty", (flag ? BigDecimal.ZERO : changeQty));

            // The stocking, binding and usage counters copied from the old issue are reset, so the
            // new issue starts without any of them.
            insertBsMnLpnRow.setNumeric("bk_qty", BigDecimal.ZERO);
            insertBsMnLpnRow.setNumeric("lbk_qty", BigDecimal.ZERO);
            insertBsMnLpnRow.setInt("bk_type", 0);
            insertBsMnLpnRow.setNumeric("userrt_initqty", BigDecimal.ZERO);
            insertBsMnLpnRow.setNumeric("overbk_qty", BigDecimal.ZERO);
            insertBsMnLpnRow.setString("wu_code", ".");
            insertBsMnLpnRow.setString("is_bind", "n");
            insertBsMnLpnRow.setNumeric("lld_qty", BigDecimal.ZERO);
            insertBsMnLpnRow.setNumeric("lud_qty", BigDecimal.ZERO);
            insertBsMnLpnRow.setString("is_auto_bind", "n");
            insertBsMnLpnRow.setString("is_check_qty", "n");
            insertBsMnLpnRow.setString("is_online_check", "n");
            insertBsMnLpnRow.setInt("tf_m_stat", 0);//新赶料投料标识

            masterDaoHelper.insertTable("bs_mn_lpn", insertBsMnLpnRow);

            // The change event logs the new stock and issue rows without their empty attributes,
            // with a quantity going from 0 to change_qty.
            BsLogDto bsLogDtoTwo = new BsLogDto();
            bsLogDtoTwo.getBody().setObject("org_code", aorgCode);
            bsLogDtoTwo.getBody().setObject("evt_code", "EVT_WMS00045");//事件［物料换货］
            bsLogDtoTwo.getBody().setObject("lpn_id", insertBsMnLpnRow.getObject("lpn_id"));
            bsLogDtoTwo.getBody().setObject("lpn", insertBsMnLpnRow.getObject("lpn"));
            bsLogDtoTwo.getBody().setObject("mtrl_code", insertBsMnLpnRow.getObject("mtrl_code"));
            bsLogDtoTwo.getBody().setObject("mo_code", refType == 0 ? refCode : null);
            bsLogDtoTwo.getBody().setObject("ref_trx_code", refType == 1 ? refCode : null);
            bsLogDtoTwo.getBody().setObject("lpn_qty", changeQty);
            bsLogDtoTwo.getBody().setObject("lpn_qty_bf", BigDecimal.ZERO);
            bsLogDtoTwo.add("bs_lpn_stock").addAll(BsUtils.exludeEmptyAttr(insertLpnStock));
            bsLogDtoTwo.add("bs_mn_lpn").addAll(BsUtils.exludeEmptyAttr(insertBsMnLpnRow));//领用记录

            bsService.insertBsLog(bsLogDtoTwo);
        } else {
            // A whole change rewrites the SKU of the existing stock row in place; the old_ entries
            // carry its key and prior values.
            DataRow updateStockParams = DataRowImpl.create();
            updateStockParams.setObject("sku_code", atoSkuCode);
            updateStockParams.setObject("old_sku_code", dsLpnStock.getObject("sku_code"));
            updateStockParams.setObject("old_lpn_id", dsLpnStock.getObject("lpn_id"));
            updateStockParams.setObject("old_org_code", dsLpnStock.getObject("org_code"));
            updateStockParams.setObject("old_lpn_qty", dsLpnStock.getObject("lpn_qty"));
            updateStockParams.setObject("old_qlty_stat", dsLpnStock.getObject("qlty_stat"));
            //修改lpn的sku为at sku
            masterDaoHelper.updateTable("bs_lpn_stock", updateStockParams);

            // The document code is the lot number when mg_type is 3, otherwise the material code.
            DataRow logParams = new DataRowImpl();
            logParams.setString("log_type", "m");
            logParams.setObject("log_data", updateStockParams);
            boolean mgTypeBool = data.getInt("mg_type") == 3;//ICP管理且lpn=lotno

            logParams.setString("doc_code", (mgTypeBool ? dsLpnStock.getString("lotno") : dsLpnStock.getString("mtrl_code")));
            masterDaoHelper.insertImsLog(logParams);

            DataRow bsMnLpnParams = DataRowImpl.create();
            // Same branching as in the split path, but applied to the existing issue row; with MO
            // and include_pos 1 its sku_code is left unchanged.
            if (refType == 0 && 1 == includePos) {
                //MO计划变更到包含线体均可换货，at to sku
                if (dsLpnMn.getString("sku_code").equals(atoSkuCode)) {
                    bsMnLpnParams.setObject("is_cmp_sku", "y");
                } else {
                    bsMnLpnParams.setObject("is_cmp_sku", "n");
                }
            } else if (refType == 0 && 0 == includePos) {
                //指定MO单仅可换至bom的sku
                bsMnLpnParams.setObject("sku_code", atoSkuCode);
                bsMnLpnParams.setObject("is_cmp_sku", "y");
            } else if (refType == 1) {
                //指定PICK单仅可换至pick的sku
                bsMnLpnParams.setObject("sku_code", atoSkuCode);
                bsMnLpnParams.setObject("is_cmp_sku", "y");
            }
            bsMnLpnParams.setObject("old_mn_inc", dsLpnMn.getObject("mn_inc"));
            bsMnLpnParams.setObject("old_sku_code", dsLpnMn.getObject("sku_code"));
            bsMnLpnParams.setObject("old_is_cmp_sku", dsLpnMn.getObject("is_cmp_sku"));

            masterDaoHelper.updateTable("bs_mn_lpn", bsMnLpnParams);

            // The logged old_sku_code comes from the listing row's sku_code, not from the stock
            // row that was read again.
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", aorgCode);
            bsLogDto.getBody().setObject("evt_code", "EVT_WMS00045");//事件［物料换货］
            bsLogDto.getBody().setObject("lpn_id", dsLpnMn.getObject("lpn_id"));
            bsLogDto.getBody().setObject("lpn", dsLpnMn.getObject("lpn"));
            bsLogDto.getBody().setObject("mtrl_code", amtrlCode);
            bsLogDto.getBody().setObject("mo_code", refType == 0 ? refCode : null);
            bsLogDto.getBody().setObject("ref_trx_code", refType == 1 ? refCode : null);
            DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
            otherBsLogRow.setObject("sku_code", atoSkuCode);
            otherBsLogRow.setObject("old_sku_code", dsMnLpnDetail.getObject("sku_code"));
            bsService.insertBsLog(bsLogDto);
        }


    }


}
