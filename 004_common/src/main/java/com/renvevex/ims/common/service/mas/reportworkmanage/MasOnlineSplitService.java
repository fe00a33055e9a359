/*
 * Splits part of a source LPN's quantity onto a new LPN and records the split across the stock,
 * bs_mn_lpn, QC, SN tree, attribute, queue and transaction tables. checkBeforeSave validates the
 * request: checkOldLpn checks the source LPN and its order, and checkInputQty checks the quantity.
 * checkNewLpn checks a scanned replacement LPN. insertDb then repeats the core lookups inside a
 * transaction and writes every record. The methods share state only through the params DataRow.
 * The check methods leave new_lpn, new_lpn_type, old_lpn_id, step and display vo_ values in it.
 * insertDb adds now, user_code, new_lpn_id, new_bs_lpn_stock, trx_code and new_lpn_qty, and its
 * private helpers read those values.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class MasOnlineSplitService extends BaseService {
    /**
     * Supplies the stock row of an LPN by code and optional id; checkInputQty, checkNewLpn,
     * checkOldLpn and insertDb all start from it.
     */
    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    private BsRcService bsRcService;

    /**
     * Generates the provisional new LPN, tells pack LPNs from ordinary ones, and keeps the pack
     * relations in bs_lpn_tree.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * Takes the source LPN offline in insertDb when its lpn_mp_stat is 2.
     */
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    @Autowired
    private BsService bsService;

    /**
     * Reads the organisation parameter bsp064, which decides whether insertDb writes bs_queue
     * rows.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;

    @Autowired
    private WmsMsdManageService wmsMsdManageService;

    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Reads phase parameter mesp0006, which is checked in checkOldLpn, and mesp0007, which sets
     * the is_out_qc and out_qc_ values of the new LPN.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * @between 保存前-检查数据
     */
    public void checkBeforeSave(DataRow params) {
        //组织编码
        this.checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        //源lpn
        this.checkHelper.checkParamsAndGetValue(params, "old_lpn", 3L, String.class);
        //分割数
        this.checkHelper.checkParamsAndGetValue(params, "split_num", 3L, BigDecimal.class);

        //检查源lPN
        this.checkOldLpn(params);
        //输入数量检查
        this.checkInputQty(params);
    }

    /**
     * @between 保存
     */
    @MasterTransactional
    public void insertDb(DataRow params) {
        //组织编码
        String orgCode = this.checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        //分割数
        BigDecimal splitNum = this.checkHelper.checkParamsAndGetValue(params, "split_num", 3L, BigDecimal.class);
        //新lpn
        String newLpn = params.getString("new_lpn");
        //当前时间
        Date now = this.masterDaoHelper.getServerDateTime();
        //当前用户
        String userCode = this.requestHelper.getUser().getUserCode();
        // now and user_code are stored in params so that every helper below stamps the same time
        // and user on the rows it updates or inserts.
        params.setDate("now", now);
        params.setString("user_code", userCode);

        //检查lpn信息 并获取源lpn信息
        DataRow checkOldLpnParams = DataRowImpl.create();
        // The source stock row is read again here, inside the transaction, instead of reusing
        // values that the check step left in params.
        checkOldLpnParams.setString("org_code", orgCode);
        checkOldLpnParams.setString("lpn", params.getString("old_lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            checkOldLpnParams.setString("lpn_id", params.getString("lpn_id"));
        }
        checkOldLpnParams.setLong("check_type", 1L);
        DataRow oldLpnStockRow = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(checkOldLpnParams);

        //检查LPN最新MN信息
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code",  oldLpnStockRow.getString("org_code") );
        bsParams.setString("alpn_id",  oldLpnStockRow.getString("lpn_id") );
        // oldMnLpn is the latest bs_mn_lpn record for the source lpn_id. Its org_code, mn_code,
        // mtrl_code, lpn_mp_stat and mn_inc drive every later step of the save.
        DataRow oldMnLpn = this.bsService.bsGetLpnLastMnInfo(bsParams);
        //检查MO信息
        DataRow dsMo = null;
        // mn_src_type 2 makes mn_code a bs_mo mo_code, and any other value makes it a wms_mn
        // pmn_code. dsMo is needed later for the phase_code that updateBsMnLpn and updateBsMnLpnQc
        // pass to the phase parameter lookup.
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

        //线边仓状态为2时 先将源LPN下线
        if (2 == oldMnLpn.getInt("lpn_mp_stat")) {
            DataRow lpnRow = new DataRowImpl();
            lpnRow.setObject("aorg_code", oldMnLpn.getObject("org_code"));
            lpnRow.setObject("alpn_id", oldMnLpn.getObject("lpn_id"));
            lpnRow.setObject("lpn_offline_all", "n");

            DataRow result = DataRowImpl.create();
            this.mesLpnOfflineService.checkLpnOffline(lpnRow, result);
            this.mesLpnOfflineService.saveLpnOffline(lpnRow, result);
        }
        //8.检查物料信息
        DataRow paramsRow = DataRowImpl.create();
        // Fails through checkData when the material row is absent. The row found is passed on to
        // addBsLpnAttrList.
        paramsRow.setString("org_code", oldMnLpn.getString("org_code"));
        paramsRow.setString("mtrl_code", oldMnLpn.getString("mtrl_code"));
        paramsRow.setString("model_code", "bs_mtrl");
        paramsRow.setLong("check_type", 1L);
        DataRow dsMtrl = this.checkHelper.checkData(paramsRow);

        //10.检查新LPN
        DataRow paramsReg = DataRowImpl.create();
        // new_lpn must already be in params, where checkOldLpn puts a generated one and
        // checkNewLpn a scanned one, and it must have a bs_lpn_reg row. That row's lpn_type
        // decides the pack handling at the end of this method.
        paramsReg.setString("lpn", newLpn);
        paramsReg.setString("model_code", "bs_lpn_reg");
        paramsReg.setLong("check_type", 1L);
        DataRow lpnRegRow = this.checkHelper.checkData(paramsReg);
        //修改BS_LPN_REG
        updateBsLpnReg(lpnRegRow, params);

        //插入bs_lpn_stock
        String uuid = this.uuidHelper.next();
        // The new lpn_id is kept in params because insertBsLpnStock, updateBsMnLpn,
        // addBsLpnAttrList, insertBsQueue and insertBsMtrlTran all key the new records by it.
        params.setString("new_lpn_id", uuid);
        // Must run before updateBsMnLpn, which logs the new_bs_lpn_stock row that this call leaves
        // in params.
        insertBsLpnStock(params, oldLpnStockRow, lpnRegRow);

        // One sequence value is shared by the new bs_mn_lpn row, its bs_mn_lpn_qc row and every SN
        // tree row moved below, so all of them point to the same record.
        long mnInc = this.masterDaoHelper.getSequenceValue("mn_inc");

        //修改源LPN BS_MN_LPN
        DataRow oldLpnDb = checkHelper.checkData("bs_mn_lpn", oldMnLpn, 1L);
        updateBsMnLpn(params, oldLpnDb, dsMo, mnInc);

        // bs_mn_lpn_qc
        DataRow lpnQcRow = DataRowImpl.create();
        lpnQcRow.setString("model_code", "bs_mn_lpn_qc");
        // The QC row is looked up by the source mn_inc. The null result is handled: a source
        // without a QC row gets none for the new LPN either.
        lpnQcRow.setLong("mn_inc", oldMnLpn.getLong("mn_inc"));
        lpnQcRow.setLong("check_type", 0L);
        DataRow oldBsMnLpnQc = checkHelper.checkData(lpnQcRow);
        if (oldBsMnLpnQc != null) {
            updateBsMnLpnQc(params, oldBsMnLpnQc, dsMo, mnInc);
        }

        //添加BS_LPN_ATTR_LIST
        this.addBsLpnAttrList(params, oldMnLpn, dsMtrl, this.grantHelper.enableWms());
        // sn_list holds the SNs given for the split, which checkInputQty asks for with the scan_sn
        // step. Each SN found in bs_mn_sn_tree is moved under the new LPN and mnInc.
        if (params.exists("sn_list")) {
            List<String> snList = (List <String>) params.getObject("sn_list", List.class);
            snList.forEach(sn -> {
                updateBsMnSnTree(sn, params, mnInc);
            });
        }

        //组织参数bsp064为1且新LPN不是包材时 插入bs_queue
        int bsp064Value = this.bsOrgPrmService.getInt(oldMnLpn.getString("org_code"), "bsp064", true);
        if (bsp064Value == 1 && !this.bsLpnCommonService.isPackLpn(newLpn)) {
            // insertBsQueue stores trx_code in params and insertBsMtrlTran reuses it, so when both
            // run they share one transaction code; when this is skipped, insertBsMtrlTran creates
            // its own.
            this.insertBsQueue(params, oldLpnStockRow, oldMnLpn, userCode);
        }

        //bs_mtrl_tran 插入事务
        this.insertBsMtrlTran(params, oldMnLpn, oldLpnStockRow);

        //smt_remove_pre_sl
        DataRow dataRow = DataRowImpl.create();
        // Passes the source org, mn_code and lpn_id with remove_tag 0 to smtRemovePreSL, with a
        // formatted remark that names the source LPN.
        dataRow.setObject("aorg_code", oldMnLpn.getObject("org_code"));
        dataRow.setObject("amo_code", oldMnLpn.getObject("mn_code"));
        dataRow.setObject("remove_tag", 0);
        dataRow.setObject("alpn_id", oldMnLpn.getObject("lpn_id"));
        dataRow.setObject("aremark", messageHelper.getAsFormat("mes.msg.0715", oldMnLpn.getString("lpn")));
        this.smtRelieveCommonService.smtRemovePreSL(dataRow);

        // new_lpn_qty is left in params for the caller. It is 0 when the source lpn_mp_stat is 3
        // and the split quantity otherwise, the same value given to remain_qty of the new
        // bs_mn_lpn row.
        params.setObject("new_lpn_qty", 3 == oldMnLpn.getInt("lpn_mp_stat") ? BigDecimal.ZERO : splitNum);

        //删除包材和物料的关联关系
        if (2 == oldLpnStockRow.getInt("lpn_type")) {
            DataRow delExtLpnParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(delExtLpnParams, oldLpnStockRow, "org_code", "ext_lpn");
            this.bsLpnCommonService.deletePackRelationForMp(delExtLpnParams);
        }

        //BS_LPN_TREE 添加新LPN与物料绑定关系
        if (2 == lpnRegRow.getInt("lpn_type")) {
            DataRow lpnParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(lpnParams, lpnRegRow, "org_code", "lpn");
            this.bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(lpnParams);
        }
    }


    /**
     * @between 保存前检查 - 检查源LPN信息
     */
    public void checkOldLpn(DataRow params) {
        // Both values must be present. orgCode is later compared with the organisation of the MO
        // or pmn record.
        String orgCode = this.checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String lpn = this.checkHelper.checkParamsAndGetValue(params, "old_lpn", 3L, String.class);
        //1.检查lpn信息 并获取源lpn信息
        DataRow checkLpnParams = DataRowImpl.create();
        checkLpnParams.setString("org_code", params.getString("org_code"));
        checkLpnParams.setString("lpn", lpn);
        if (params.existsAndNotEmpty("lpn_id")) {
            checkLpnParams.setString("lpn_id", params.getString("lpn_id"));
        }
        // This lookup passes its own check_type value, unlike the 1L used in the other methods.
        // The source lpn_id found is kept in params as old_lpn_id.
        checkLpnParams.setLong("check_type", 275951682561L);
        DataRow dataRow = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
        params.setString("old_lpn_id", dataRow.getString("lpn_id"));

        //2.检查LPN是否锁定
        boolean lockTypeBool = 3 == dataRow.getInt("lpn_lock_type");
        BusinessAssertion.isFalse(lockTypeBool, messageHelper.getAsFormat("bs.msg.0790", dataRow.getString("lpn")));

        //3.检查LPN最新MN信息
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", dataRow.getString("org_code") );
        bsParams.setString("alpn_id", dataRow.getString("lpn_id") );
        DataRow rsOlMnLpn = this.bsService.bsGetLpnLastMnInfo(bsParams);
        // A source LPN without any bs_mn_lpn record fails here, before any of its fields are read.
        BusinessAssertion.isFalse((rsOlMnLpn == null), messageHelper.getAsFormat("mes.msg.0411", lpn));

        //4.检查LPN出库状态
        boolean locStatBool =  (rsOlMnLpn.getInt("lpn_out_stat") == 2);
        BusinessAssertion.isFalse(locStatBool, checkHelper.getColumnStatNotOptMsg(rsOlMnLpn, "lpn", "lpn_out_stat"));

        //5.排除盘点中的LPN
        boolean isRcBool = "y".equals(rsOlMnLpn.getString("is_rc"));
        if (isRcBool) {
            DataRow rcParams = new DataRowImpl();
            rcParams.setObject("aorg_code", orgCode);
            rcParams.setObject("amn_inc", rsOlMnLpn.getObject("mn_inc"));
            DataRow rcRow = this.bsRcService.bsGetRcCodeForOnlineLpn(rcParams);
            String msg = null;
            if (rcRow.existsAndNotEmpty("rc_code")) {
                msg = messageHelper.getAsFormat("smt.msg.0218", lpn, rcRow.getString("rc_code"));
            } else {
                msg = messageHelper.getAsFormat("bs.msg.0480", messageHelper.get("column.lpn"), lpn);
            }
            throw new BusinessException(msg);
        }

        //6.检查线边仓状态
        boolean mpStatBool = (5 == rsOlMnLpn.getInt("lpn_mp_stat") || 7 == rsOlMnLpn.getInt("lpn_mp_stat"));
        BusinessAssertion.isFalse(mpStatBool, checkHelper.getColumnStatNotOptMsg(rsOlMnLpn, "lpn", "lpn_mp_stat"));

        //7.检查物料剩余量
        boolean remainQtyBool =  (NumberUtils.less(rsOlMnLpn.getNumeric("remain_qty"), BigDecimal.ZERO ) );
        BusinessAssertion.isFalse(remainQtyBool, messageHelper.getAsFormat("mes.msg.0466", lpn));

        //8.检查LPN车间停留时间
        long rdTime = this.wmsMsdManageService.getRdTime(rsOlMnLpn);
        BigDecimal rdHour = NumberUtils.divide(new BigDecimal(rdTime), 3600, 0, RoundingMode.HALF_UP);

        // Reads msd_ex_rtm for the source material, binding org_code and mtrl_code from rsOlMnLpn.
        // When no row is found, the time check is skipped.
        String sql = "select l.msd_ex_rtm from bs_mtrl_msd m \n" +
                "left join bs_msd_lv l on m.org_code =l.org_code and l.msd_lv_code =m.msd_lv_code \n" +
                "where m.org_code =:org_code and m.mtrl_code =:mtrl_code\n";
        DataRow exRtmRow = this.masterDaoHelper.selectOne(sql, rsOlMnLpn);
        if (exRtmRow != null) {
            // The split fails when msd_ex_rtm minus rdHour is negative. With msd_ex_rtm 24 it
            // passes at rdHour 24 and fails at rdHour 25. The message shows the elapsed time as
            // hours, minutes and seconds.
            boolean exRtmBool = NumberUtils.less(NumberUtils.subtract(exRtmRow.getNumeric("msd_ex_rtm"), rdHour), BigDecimal.ZERO);
            String time = BsUtils.convertToHourMinutesSecond(rdTime);
            BusinessAssertion.isFalse(exRtmBool, messageHelper.getAsFormat("mes.msg.0467", lpn, time, exRtmRow.getNumeric("msd_ex_rtm")));
        }

        //9.检查MO信息
        DataRow dsMo = null;
        // Branches on mn_src_type the same way insertDb does: 2 reads a bs_mo row and any other
        // value reads a wms_mn row.
        boolean mnSrcTypeBool = (2 == rsOlMnLpn.getInt("mn_src_type"));
        if (!mnSrcTypeBool) {
            // In the wms_mn branch, the split is rejected by an lpn_mp_stat of 3, a pmn_audit_stat
            // of 3, or a pmn organisation other than orgCode.
            boolean statBool = (3 == rsOlMnLpn.getInt("lpn_mp_stat"));
            BusinessAssertion.isFalse(statBool, checkHelper.getColumnStatNotOptMsg(rsOlMnLpn, "lpn", "lpn_mp_stat"));
            DataRow paramsRow = DataRowImpl.create();
            paramsRow.setString("org_code", rsOlMnLpn.getString("org_code"));
            paramsRow.setString("pmn_code", rsOlMnLpn.getString("mn_code"));
            paramsRow.setString("model_code", "wms_mn");
            paramsRow.setLong("check_type", 1L);
            dsMo = this.checkHelper.checkData(paramsRow);

            BusinessAssertion.isFalse(3 == dsMo.getInt("pmn_audit_stat")
                    , this.messageHelper.getAsFormat("mes.msg.0468", lpn, dsMo.getString("pmn_code")));
            BusinessAssertion.isTrue(dsMo.getString("org_code").equals(orgCode)
                    , this.messageHelper.getAsFormat("mes.msg.0469", lpn, dsMo.getString("pmn_code"), dsMo.getString("org_code")));
        } else {
            DataRow paramsRow = DataRowImpl.create();
            paramsRow.setString("org_code", rsOlMnLpn.getString("org_code"));
            paramsRow.setString("mo_code", rsOlMnLpn.getString("mn_code"));
            paramsRow.setString("model_code", "bs_mo");
            paramsRow.setLong("check_type", 1L);
            dsMo = this.checkHelper.checkData(paramsRow);
            // bsCheckPlAuthByMo runs first. Then an MO with is_over 'y' is rejected.
            this.bsService.bsCheckPlAuthByMo(dsMo);

            boolean isOverBool =  "y".equals(dsMo.getString("is_over"));
            BusinessAssertion.isFalse(isOverBool, messageHelper.getAsFormat("mes.msg.0470", lpn, dsMo.getString("mo_code")));

            // With is_tf_lock 'y', tf_lock_date must be set, and a minute difference between it
            // and the server time below 3 rejects the split.
            if ("y".equals(dsMo.getString("is_tf_lock"))) {
                boolean lockDate = dsMo.existsAndNotEmpty("tf_lock_date");
                BusinessAssertion.isTrue(lockDate, messageHelper.getAsFormat("common.column.value.is.null", messageHelper.get("column.tf_lock_date")));

                Date tfLockDate = dsMo.getDate("tf_lock_date");
                BigDecimal gap = CoreUtils.differenceOfMin(tfLockDate, this.masterDaoHelper.getServerDateTime());
                boolean lockBool = NumberUtils.less(gap, 3);
                BusinessAssertion.isFalse(lockBool, messageHelper.getAsFormat("mes.msg.0471", lpn, dsMo.getString("mo_code")));
            }
            // The MO must belong to the organisation given in params.
            boolean codeBool = dsMo.getString("org_code").equals(orgCode);
            BusinessAssertion.isTrue(codeBool, messageHelper.getAsFormat("mes.msg.0472", lpn, dsMo.getString("mo_code"), dsMo.getString("org_code")));

            // The load-record checks run only when the source lpn_mp_stat is 2.
            boolean statBool = 2 == rsOlMnLpn.getInt("lpn_mp_stat");
            if (statBool) {
                //检查料单信息
                String mtrlIdSql = "select remain_qty,ld_stat  from mes_mo_mtrl_ld where mn_inc = :mn_inc order by ld_inc desc";
                DataRow mtrlIdRow = this.masterDaoHelper.selectOne(mtrlIdSql, rsOlMnLpn);
                BusinessAssertion.isFalse(mtrlIdRow == null, messageHelper.getAsFormat("mes.msg.0473", lpn));

                boolean ldStatBool =  1 == mtrlIdRow.getInt("ld_stat");
                BusinessAssertion.isTrue(ldStatBool, messageHelper.getAsFormat("mes.msg.0474", lpn, columnMapHelper.getColumnValueName("ld_stat", mtrlIdRow.getInt("ld_stat") ) ));

                params.setObject("remain_qty", mtrlIdRow.getObject("remain_qty"));

                //检查阶别参数mesp0006
                int mesp0006 = this.bsPhasePrmService.getInt(orgCode, dsMo.getString("phase_code"), "mesp0006", true);
                boolean mes0006 = (1 == mesp0006);
                BusinessAssertion.isFalse(mes0006, messageHelper.getAsFormat("mes.msg.0475", lpn, columnMapHelper.getColumnValueName("ld_stat", mtrlIdRow.getInt("ld_stat") ) ));
                //检查阶别信息
                DataRow phaseParams = DataRowImpl.create();
                phaseParams.setString("model_code", "bs_phase");
                phaseParams.setString("org_code", dsMo.getString("org_code"));
                phaseParams.setString("phase_code", dsMo.getString("phase_code"));
                phaseParams.setLong("check_type", 1L);
                DataRow dsPhase = this.checkHelper.checkData(phaseParams);

                // Finds the latest load record for the same MO and the same wp, dev, pos, main and
                // sub codes, binding them all from rsOlMnLpn.
                String mtrlLdSql = "select lpn_id,lpn from mes_mo_mtrl_ld \n" +
                        "where org_code =:org_code and mo_code=:mn_code and wp_code =:wp_code and dev_code =:dev_code and pos_code=:pos_code and main_code = :main_code and sub_code =:sub_code order by ld_inc desc";
                DataRow mtrlLdRow = this.masterDaoHelper.selectOne(mtrlLdSql, rsOlMnLpn);

                // For a phase whose phase_type is 2, the split fails when that slot's latest
                // record belongs to a different lpn_id. No record, or a record for the source LPN
                // itself, passes.
                boolean lpnIdBool =  (2 == dsPhase.getInt("phase_type") && mtrlLdRow != null
                        && !mtrlLdRow.getString("lpn_id").equals(rsOlMnLpn.getString("lpn_id")));
                BusinessAssertion.isFalse(lpnIdBool, messageHelper.getAsFormat("mes.msg.0476",rsOlMnLpn.getString("dev_code"),rsOlMnLpn.getString("pos_code"), mtrlLdRow == null ? null : mtrlLdRow.getString("lpn") ));
            }
        }

        //临时生成新LPN
        DataRow simpleParams = DataRowImpl.create();
        // A provisional new LPN is generated with lpn_num 1, and the lpn and lpn_type of the first
        // returned row go into params. checkNewLpn can later overwrite both with a scanned LPN.
        simpleParams.setObject("org_code", orgCode);
        simpleParams.setObject("lpn_num", 1);
        DataTable simpleLpn = this.bsLpnCommonService.getSimpleLpn(simpleParams);
        params.setObject("new_lpn", simpleLpn.get(0).getObject("lpn"));
        params.setObject("new_lpn_type", simpleLpn.get(0).getObject("lpn_type"));

        // Only a provisional LPN of type 1 is checked with checkAutoCreateLpn.
        if (1 == params.getInt("new_lpn_type")) {
            this.bsLpnCommonService.checkAutoCreateLpn(params, params.getString("new_lpn"));
        }

        //8.检查物料信息
        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("model_code", "bs_mtrl");
        mtrlParams.setLong("check_type", 1L);
        mtrlParams.setString("org_code", rsOlMnLpn.getString("org_code"));
        mtrlParams.setString("mtrl_code", rsOlMnLpn.getString("mtrl_code"));
        DataRow dsMtrl = this.checkHelper.checkData(mtrlParams);

        // The vo_ values copy source and material fields into params. vo_prod_code comes from
        // dsMo, which is assigned in either branch above.
        params.setObject("vo_lpn_mp_stat", rsOlMnLpn.getObject("lpn_mp_stat"));
        params.setObject("vo_remain_qty", rsOlMnLpn.getObject("remain_qty"));
        params.setObject("vo_mtrl_code", rsOlMnLpn.getObject("mtrl_code"));
        params.setObject("vo_mn_src_type", rsOlMnLpn.getObject("mn_src_type"));
        params.setObject("vo_mn_code", rsOlMnLpn.getObject("mn_code"));
        params.setObject("vo_prod_code", dsMo.getObject("prod_code"));
        params.setObject("vo_mtrl_name", dsMtrl.getObject("mtrl_name"));
        params.setObject("vo_mtrl_desc", dsMtrl.getObject("mtrl_desc"));
    }

    /**
     * @between 保存前检查 - 输入数量检查
     */
    public void checkInputQty(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        BigDecimal splitNum = this.checkHelper.checkParamsAndGetValue(params, "split_num", 3L, BigDecimal.class);
        // A split quantity of zero or less is rejected, with the entered value shown in the
        // message.
        if (NumberUtils.lessEqual(splitNum, BigDecimal.ZERO)) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.greater.zero", this.messageHelper.get("column.split_num") + this.messageHelper.get("common.colon") + NumberUtils.toStr(splitNum)));
        }
        // The stock row and the latest bs_mn_lpn row are looked up the same way checkOldLpn and
        // insertDb do.
        DataRow checkOldLpnParams = DataRowImpl.create();
        checkOldLpnParams.setString("org_code", orgCode);
        checkOldLpnParams.setString("lpn", params.getString("old_lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            checkOldLpnParams.setString("lpn_id", params.getString("lpn_id"));
        }

        checkOldLpnParams.setLong("check_type", 1L);
        DataRow oldLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkOldLpnParams);

        //检查LPN最新MN信息
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", oldLpnStockRow.getString("org_code"));
        bsParams.setString("alpn_id", oldLpnStockRow.getString("lpn_id"));
        DataRow oldMnLpn = this.bsService.bsGetLpnLastMnInfo(bsParams);

        //判断bs_mn_sn_tree明细
        String sql = "select 1 from bs_mn_sn_tree where mn_inc = :mn_inc";
        // When the source mn_inc has rows in bs_mn_sn_tree, the split quantity must be a whole
        // number.
        Boolean hasData = masterDaoHelper.hasData(sql, oldMnLpn);
        if (hasData) {
            //有SN 为整数
            boolean notEqual = NumberUtils.notEqual(splitNum, splitNum.setScale(0, RoundingMode.UP));
            BusinessAssertion.isFalse(notEqual, this.messageHelper.getAsFormat("mes.msg.0705", params.getString("old_lpn")));
        }

        BigDecimal rQty = new BigDecimal(0);
        // With remain_qty 0, the available quantity is lpn_init_qty minus bk_qty, so an initial
        // 100 with bk 20 gives 80. Otherwise remain_qty is used as it is.
        if (NumberUtils.equal(oldMnLpn.getNumeric("remain_qty"), BigDecimal.ZERO)) {
            rQty = NumberUtils.subtract(oldMnLpn.getNumeric("lpn_init_qty"), oldMnLpn.getNumeric("bk_qty"));
        } else {
            rQty = oldMnLpn.getNumeric("remain_qty");
        }

        //分割数大于等于剩余数时 不允许保存
        boolean greater = NumberUtils.greaterEqual(splitNum, rQty);
        BusinessAssertion.isFalse(greater, messageHelper.getAsFormat("mes.msg.0706", splitNum, rQty));

        //分割数须小于当前正在使用的LPN数量
        String qtySql = "select\n" +
                "  case\n" +
                "    when sum(lpn_init_qty - bk_qty - overbk_qty) is null then 0\n" +
                "    else sum(lpn_init_qty - bk_qty - overbk_qty)\n" +
                "  end sum_qty\n" +
                "from\n" +
                "  bs_mn_lpn\n" +
                "where\n" +
                "  mn_code =:mn_code\n" +
                "  and mtrl_code =:mtrl_code";
        DataRow dataRow = this.masterDaoHelper.selectOne(qtySql, oldMnLpn);
        BigDecimal sumQty = dataRow.getNumeric("sum_qty");

        // splitNum must be strictly below that total. For example, rows netting 50 and 30 give 80,
        // which rejects a split of 80 and accepts one of 79.
        boolean sumQtyBool = NumberUtils.greaterEqual(splitNum, sumQty);
        BusinessAssertion.isFalse(sumQtyBool, this.messageHelper.getAsFormat("mes.msg.0707", params.getString("old_lpn") ,splitNum, oldMnLpn.getString("mtrl_code"), sumQty));

        // step is set to scan_sn only when SN rows exist. insertDb later moves any SNs that are
        // passed in sn_list.
        if (hasData) {
            params.setString("step", "scan_sn");
        }
    }

    /**
     * @between 保存前检查 - 检查新LPN
     */
    public void checkNewLpn(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        // scan_new_lpn is the raw scanned code. bsIdQrcodeService resolves it to the LPN that goes
        // into params as new_lpn, replacing the one checkOldLpn generated.
        String scanNewLpn = this.checkHelper.checkParamsAndGetValue(params, "scan_new_lpn", 3L, String.class);
        //新lPN
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", scanNewLpn);
        String lpn = this.bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("new_lpn", lpn);

        // The source rows are read again so that the new LPN's mtrl_code, sku_code, lotno and
        // sup_code can be compared against them.
        DataRow checkOldLpnParams = DataRowImpl.create();
        checkOldLpnParams.setString("org_code", orgCode);
        checkOldLpnParams.setString("lpn", params.getString("old_lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            checkOldLpnParams.setString("lpn_id", params.getString("lpn_id"));
        }
        checkOldLpnParams.setLong("check_type", 1L);
        DataRow oldLpnStockRow = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(checkOldLpnParams);

        //检查LPN最新MN信息
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code",  oldLpnStockRow.getString("org_code") );
        bsParams.setString("alpn_id",  oldLpnStockRow.getString("lpn_id") );
        DataRow oldMnLpn = this.bsService.bsGetLpnLastMnInfo(bsParams);

        DataRow lpnDataRow = null;
        //新lPN
        boolean newPackLpn = bsLpnCommonService.isPackLpn(lpn);
        if (newPackLpn) {
            //包材
            DataRow bsRegLpnP = DataRowImpl.create();
            bsRegLpnP.setObject("org_code", orgCode);
            bsRegLpnP.setObject("lpn", lpn);
            // The pack registration is fetched with its own check_type. Its bs_lpn_tree node_path
            // is read next.
            lpnDataRow = checkHelper.checkData("bs_lpn_reg", bsRegLpnP, 513L);

            String getBsLpnTree = "select node_path from bs_lpn_tree where lpn =:lpn and org_code =:org_code";

            DataRow nodePath = this.masterDaoHelper.selectOne(getBsLpnTree, bsRegLpnP);
            // Without a node_path row, the subtree checks are skipped.
            if (nodePath != null) {
                // Collects every stock LPN whose ext_lpn lies at or below this node_path, using a
                // LIKE prefix match, and whose bs_mn_lpn lpn_mp_stat is 1, 2, 4 or 6.
                String subBaseSelectSql = "select c.mn_inc,c.lpn_id,c.mn_code,b.lpn_type,m.mtrl_code ,m.mtrl_name,m.mtrl_desc,a.lpn ,dev_code,pos_code,lpn_mp_stat\n" +
                        "from bs_lpn_tree a\n" +
                        "inner join bs_lpn_stock b on a.org_code =b.org_code and a.lpn=b.ext_lpn \n" +
                        "inner join bs_mn_lpn c on  b.lpn_id=c.lpn_id\n" +
                        "left join bs_mtrl m on m.org_code =b.org_code and m.mtrl_code =b.mtrl_code \n" +
                        "where a.node_path like :node_path || '%' and c.lpn_mp_stat in (1,2,4,6)";
                DataTable dsTree = this.masterDaoHelper.select(subBaseSelectSql, nodePath);
                if (dsTree.isNotEmpty()) {
                    // The pack may hold only LPNs with the source mn_code, and none of them may
                    // have lpn_mp_stat 2. The message for the second case names the first such LPN
                    // found.
                    boolean mnBool = dsTree.stream().anyMatch(row -> !row.getString("mn_code").equals(oldMnLpn.getString("mn_code")));
                    BusinessAssertion.isFalse(mnBool, this.messageHelper.getAsFormat("mes.msg.0703", lpn));

                    DataRowImpl rowData = dsTree.stream().filter(row -> row.getInt("lpn_mp_stat") == 2).findFirst().orElse(null);
                    if (rowData != null) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0704", lpn, rowData.getString("lpn")));
                    }
                }
            }

            //校验新包材和物料关联关系
            DataRow selParams = DataRowImpl.create();
            // checkScanExtLpn runs with only org_code and ext_lpn. mtrl_code is added afterwards,
            // for checkPackAndMtrlRelation.
            selParams.setString("ext_lpn", lpn);
            selParams.setString("org_code", orgCode);
            this.bsLpnCommonService.checkScanExtLpn(selParams);

            selParams.setString("mtrl_code", oldMnLpn.getString("mtrl_code"));
            bsLpnCommonService.checkPackAndMtrlRelation(selParams);

            // When the pack registration has its own mtrl_code, that material is fetched and
            // rejected if is_msd is 'y' or mtrl_spcl is 2 or 3.
            if (lpnDataRow.existsAndNotEmpty("mtrl_code")) {
                //新lPN 包材中物料
                DataRow dataRow = checkHelper.checkData("bs_mtrl", lpnDataRow, 1L);
                String mtrlCode = dataRow.getString("mtrl_code");

                BusinessAssertion.isFalse("y".equals(dataRow.getString("is_msd")) ,messageHelper.getAsFormat("mes.msg.0799", lpn ,mtrlCode));

                //是否为特殊强管控物料
                int mtrlSpcl = dataRow.getInt("mtrl_spcl");
                boolean flag = 2 == mtrlSpcl || 3 == mtrlSpcl;
                BusinessAssertion.isFalse(flag , messageHelper.getAsFormat("mes.msg.0484", lpn, mtrlCode, columnMapHelper.getColumnValueName("mtrl_spcl", dataRow.getInt("mtrl_spcl"))));
            }

            params.setObject("new_lpn_type", 2);
        } else {
            // For an ordinary LPN, the registration is looked up by lpn alone. It must exist,
            // belong to orgCode, and have is_lpn_used other than 'y'.
            DataRow regParams = DataRowImpl.create();
            regParams.setString("lpn", lpn);
            lpnDataRow = checkHelper.checkData("bs_lpn_reg", regParams, 0L);

            BusinessAssertion.isFalse(lpnDataRow == null, messageHelper.getAsFormat("mes.msg.0478", lpn));
            boolean codeBool = lpnDataRow.getString("org_code").equals(orgCode);
            BusinessAssertion.isTrue(codeBool, this.messageHelper.getAsFormat("mes.msg.0479", lpn, lpnDataRow.getString("org_code")));

            boolean lpnUsedBool = "y".equals(lpnDataRow.getString("is_lpn_used"));
            BusinessAssertion.isFalse(lpnUsedBool, messageHelper.getAsFormat("wms.msg.0973", lpn));

            // mtrl_code, sku_code, lotno and sup_code are each compared only when the registration
            // holds a value for them. sup_code is compared with the source stock row, and the
            // other three with the bs_mn_lpn row.
            if (lpnDataRow.existsAndNotEmpty("mtrl_code")) {
                boolean mtrlBool = oldMnLpn.getString("mtrl_code").equals(lpnDataRow.getString("mtrl_code"));
                BusinessAssertion.isTrue(mtrlBool, messageHelper.getAsFormat("mes.msg.0480", lpn, lpnDataRow.getString("mtrl_code")));
            }

            if (lpnDataRow.existsAndNotEmpty("sku_code")) {
                boolean skuCodeBool = oldMnLpn.getString("sku_code").equals(lpnDataRow.getString("sku_code"));
                BusinessAssertion.isTrue(skuCodeBool, messageHelper.getAsFormat("mes.msg.0702", lpn, lpnDataRow.getString("sku_code"), oldMnLpn.getString("sku_code")));
            }

            if (lpnDataRow.existsAndNotEmpty("lotno")) {
                boolean lotnoBool = oldMnLpn.getString("lotno").equals(lpnDataRow.getString("lotno"));
                BusinessAssertion.isTrue(lotnoBool, messageHelper.getAsFormat("mes.msg.0701", lpn, lpnDataRow.getString("lotno"), oldMnLpn.getString("lotno")));
            }

            if (lpnDataRow.existsAndNotEmpty("sup_code")) {
                boolean skuCodeBool = oldLpnStockRow.getString("sup_code").equals(lpnDataRow.getString("sup_code"));
                BusinessAssertion.isTrue(skuCodeBool, messageHelper.getAsFormat("mes.msg.0477", lpn, lpnDataRow.getString("sup_code"), oldLpnStockRow.getString("sup_code")));
            }

            // Here new_lpn_type takes the registration's own lpn_type, while the pack branch
            // always sets 2.
            params.setObject("new_lpn_type", lpnDataRow.getObject("lpn_type"));
        }
    }


    /**
     * 获取LPN最后一笔mes_mo_mtrl_ld记录
     */
    private DataRow getLpnLastMtrlSmRow(DataRow params, DataRow bsMnLpnRow) {
        // Picks the mes_mo_mtrl_ld row with the highest ld_inc for the mn_inc of bsMnLpnRow.
        String querySql = "select ld_qc_qlty,ld_stat from mes_mo_mtrl_ld where ld_inc=(select max(ld_inc) from mes_mo_mtrl_ld where mn_inc=:mn_inc) \n";
        DataRow smRow = this.masterDaoHelper.selectOne(querySql, bsMnLpnRow);
        // Throws when no row is found or when ld_stat is not 1, naming old_lpn from params in both
        // messages. Otherwise it returns the row with ld_qc_qlty and ld_stat.
        if (smRow == null) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0140", params.getString("old_lpn")));
        }

        if (1 != smRow.getInt("ld_stat")) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0141", params.getString("old_lpn")));
        }

        return smRow;
    }

    /**
     * 根据新LPN修改BS_LPN_REG
     */
    private void updateBsLpnReg(DataRow lpnRegRow, DataRow params) {
        // One row carries the new used_by and used_date together with old_ copies of the
        // registration's values, with old_lpn naming the registration.
        DataRow updateBsLpnReg = DataRowImpl.create();
        updateBsLpnReg.setObject("used_by", params.getObject("user_code"));
        updateBsLpnReg.setObject("used_date", params.getObject("now"));
        updateBsLpnReg.setObject("old_used_by", lpnRegRow.getObject("used_by"));
        updateBsLpnReg.setObject("old_used_date", lpnRegRow.getObject("used_date"));
        updateBsLpnReg.setObject("old_lpn", lpnRegRow.getObject("lpn"));

        //Lpn类型 1:一般Lpn(默认) 2:包材Lpn
        if (1 == lpnRegRow.getInt("lpn_type")) {
            updateBsLpnReg.setObject("is_lpn_used", "y");
            updateBsLpnReg.setObject("old_is_lpn_used", lpnRegRow.getObject("is_lpn_used"));
            this.masterDaoHelper.updateTable("bs_lpn_reg", updateBsLpnReg);
        }

        // A type 2 registration is updated only while its lpn_loc_stat is 1, which then moves to
        // 2. A type 2 registration in any other lpn_loc_stat, or any other type, is left
        // unchanged.
        if (2 == lpnRegRow.getInt("lpn_type") && 1 == lpnRegRow.getInt("lpn_loc_stat")) {
            updateBsLpnReg.setObject("is_lpn_used", "y");
            updateBsLpnReg.setObject("lpn_loc_stat", 2);
            updateBsLpnReg.setObject("old_is_lpn_used", lpnRegRow.getObject("is_lpn_used"));
            updateBsLpnReg.setObject("old_lpn_loc_stat", lpnRegRow.getObject("lpn_loc_stat"));
            this.masterDaoHelper.updateTable("bs_lpn_reg", updateBsLpnReg);
        }
    }


    /**
     * bs_lpn_stock  插入新LPN信息 这里拷贝旧的信息 然后在修改
     */
    private void insertBsLpnStock(DataRow params, DataRow oldLpnStockRow, DataRow lpnRegRow) {
        DataRow insertLpnStock = DataRowImpl.create();
        // Every column of the source stock row is copied, then lpn_id, lpn and lpn_type are
        // replaced with the new LPN's values.
        insertLpnStock.addAll(oldLpnStockRow);
        insertLpnStock.setObject("lpn_id", params.getString("new_lpn_id"));
        insertLpnStock.setObject("lpn", params.getObject("new_lpn"));
        insertLpnStock.setObject("lpn_type", lpnRegRow.getObject("lpn_type"));

        //包材LPN时 ext_lpn为新LPN
        insertLpnStock.setObject("ext_lpn", 2 == lpnRegRow.getInt("lpn_type") ? params.getObject("new_lpn") : null);
        this.masterDaoHelper.insertTable("bs_lpn_stock", insertLpnStock);
        // The inserted row is kept in params for the new-LPN log written in updateBsMnLpn.
        params.setObject("new_bs_lpn_stock", insertLpnStock);
    }

    /**
     * 修改BS_MN_LPN
     */
    private void updateBsMnLpn(DataRow params, DataRow oldMnLpn, DataRow dsMo, long mnInc) {
        // oldMnLpn here is the bs_mn_lpn row that insertDb fetched after the offline step.
        BigDecimal splitNum = params.getNumeric("split_num");

        DataRow updateBsMnLpn = DataRowImpl.create();
        // The split is added to bk_qty with bk_type 3, and remain_qty drops only when it is
        // positive. Remain 100, bk 5 and split 30 give bk 35 and remain 70; with remain 0, remain
        // stays 0 while bk still rises by 30.
        updateBsMnLpn.setObject("bk_qty", NumberUtils.add(oldMnLpn.getNumeric("bk_qty"), splitNum));
        updateBsMnLpn.setObject("bk_date", params.getDate("now"));
        updateBsMnLpn.setObject("bk_by", params.getString("user_code"));
        updateBsMnLpn.setObject("bk_type", 3);
        updateBsMnLpn.setObject("remain_qty",
                NumberUtils.greater(oldMnLpn.getNumeric("remain_qty"), BigDecimal.ZERO)
                        ? NumberUtils.subtract(oldMnLpn.getNumeric("remain_qty"), splitNum) : oldMnLpn.getNumeric("remain_qty"));

        // The old_ entries hold the values read before the change. old_mn_inc is the only value
        // given that identifies the source row.
        updateBsMnLpn.setObject("old_bk_qty", oldMnLpn.getObject("bk_qty"));
        updateBsMnLpn.setObject("old_bk_date", oldMnLpn.getObject("bk_date"));
        updateBsMnLpn.setObject("old_bk_by", oldMnLpn.getObject("bk_by"));
        updateBsMnLpn.setObject("old_bk_type", oldMnLpn.getObject("bk_type"));
        updateBsMnLpn.setObject("old_remain_qty", oldMnLpn.getObject("remain_qty"));
        updateBsMnLpn.setObject("old_mn_inc", oldMnLpn.getObject("mn_inc"));
        this.masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

        //旧
        insertLog(oldMnLpn, updateBsMnLpn, "m");
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", oldMnLpn.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00007");
        bsLogDto.getBody().setObject("lpn_id", oldMnLpn.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", oldMnLpn.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", oldMnLpn.getString("mtrl_code"));

        BigDecimal oldRemainQty = oldMnLpn.getNumeric("remain_qty");
        // lpn_qty is the quantity after the split, or 0 when lpn_mp_stat is 3, and lpn_qty_bf is
        // the quantity before it. Remain 100 with a split of 30 logs 70 and 100.
        bsLogDto.getBody().setObject("lpn_qty",
                3 == oldMnLpn.getInt("lpn_mp_stat") ? BigDecimal.ZERO : NumberUtils.subtract(oldRemainQty, splitNum));
        bsLogDto.getBody().setObject("lpn_qty_bf", oldRemainQty);
        bsLogDto.getBody().setObject("remark", "NEW LPN：" + params.getString("new_lpn"));

        bsLogDto.add("bs_mn_lpn").addAll(updateBsMnLpn);
        this.bsService.insertBsLog(bsLogDto);


        // The new bs_mn_lpn row starts as a full copy of the source. It then gets the shared
        // mnInc, the new lpn_id and lpn, and an lpn_init_qty equal to the split.
        DataRow insertBsMnLpnRow = DataRowImpl.create();
        insertBsMnLpnRow.addAll(oldMnLpn);
        insertBsMnLpnRow.setObject("mn_inc", mnInc);
        insertBsMnLpnRow.setObject("mn_out_by", params.getString("user_code"));
        insertBsMnLpnRow.setObject("mn_out_date", params.getDate("now"));
        insertBsMnLpnRow.setObject("lpn_id", params.getString("new_lpn_id"));
        insertBsMnLpnRow.setObject("lpn", params.getObject("new_lpn"));
        insertBsMnLpnRow.setObject("lpn_init_qty", splitNum);

        // A source lpn_mp_stat of 2 becomes 1 on the new LPN, and other states carry over.
        // remain_qty is 0 for state 3 and the split quantity otherwise.
        insertBsMnLpnRow.setObject("lpn_mp_stat", 2 == oldMnLpn.getInt("lpn_mp_stat") ? 1 : oldMnLpn.getInt("lpn_mp_stat"));
        insertBsMnLpnRow.setObject("remain_qty", 3 == oldMnLpn.getInt("lpn_mp_stat") ?BigDecimal.ZERO: splitNum);
        // is_out_qc is forced to 'y' when the source state is 1 or 2 and the MO phase's mesp0007
        // is 1. Otherwise the source value is kept.
        int mesp0007 = this.bsPhasePrmService.getInt(oldMnLpn.getString("org_code"), dsMo.getString("phase_code"), "mesp0007", true);
        boolean flag = (1 == oldMnLpn.getInt("lpn_mp_stat") || 2 == oldMnLpn.getInt("lpn_mp_stat")) &&  mesp0007 == 1;
        insertBsMnLpnRow.setObject("is_out_qc", flag ? "y" : oldMnLpn.getObject("is_out_qc"));
        // The bk_, ld_, lld_qty, ud_, lud_qty, bind, online check and tf_ values copied from the
        // source are reset to zero, 'n', 0 or null, so none of them carry over to the new LPN.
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
        this.masterDaoHelper.insertTable("bs_mn_lpn", insertBsMnLpnRow);

        //新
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
        bsLogDto.add("bs_lpn_stock").addAll(BsUtils.exludeEmptyAttr(params.getObject("new_bs_lpn_stock", DataRow.class)));
        this.bsService.insertBsLog(bsLogDto);

        //bs_lpn_stock_split 记录新旧LPN关系
        DataRow insertStockSplit = DataRowImpl.create();
        insertStockSplit.setObject("lpn_id", params.getString("new_lpn_id"));
        insertStockSplit.setObject("src_lpn_id", oldMnLpn.getObject("lpn_id"));
        DataRow paramsRow = new DataRowImpl();
        paramsRow.setString("lpn_id", oldMnLpn.getString("lpn_id"));
        paramsRow.setString("model_code", "bs_lpn_stock_split");
        paramsRow.setLong("check_type", 0L);
        DataRow splitRow = checkHelper.checkData(paramsRow);
        insertStockSplit.setObject("org_lpn_id", splitRow != null ? splitRow.getObject("org_lpn_id") : oldMnLpn.getObject("lpn_id"));
        this.masterDaoHelper.insertTable("bs_lpn_stock_split", insertStockSplit);
    }


    /**
     * 修改bs_mn_lpn_qc
     */
    private void updateBsMnLpnQc(DataRow params, DataRow oldBsMnLpnQc, DataRow dsMo, long mnInc) {
        BigDecimal splitNum = params.getNumeric("split_num");

        //修改旧LPN
        DataRow updateLpnQc = DataRowImpl.create();
        // The source online_chk_qty drops by the split, floored at zero: 50 - 30 stores 20, while
        // 20 - 30 stores 0.
        BigDecimal chkQty = NumberUtils.subtract(oldBsMnLpnQc.getNumeric("online_chk_qty"), splitNum);
        updateLpnQc.setObject("online_chk_qty", NumberUtils.less(chkQty, BigDecimal.ZERO) ? BigDecimal.ZERO : chkQty);
        updateLpnQc.setObject("old_online_chk_qty", oldBsMnLpnQc.getObject("online_chk_qty"));
        updateLpnQc.setObject("old_mn_inc", oldBsMnLpnQc.getObject("mn_inc"));
        this.masterDaoHelper.updateTable("bs_mn_lpn_qc", updateLpnQc);

        //添加新LPN
        DataRow saveRow = DataRowImpl.create();
        // The new QC row uses the shared mnInc, so it belongs to the new bs_mn_lpn row.
        saveRow.setObject("mn_inc", mnInc);
        int mesp0007 = this.bsPhasePrmService.getInt(dsMo.getString("org_code"), dsMo.getString("phase_code"), "mesp0007", true);
        // With mesp0007 equal to 1, the out_qc code, by and date start empty and out_qc_stat
        // starts at 0. Otherwise all four are copied from the source.
        saveRow.setObject("out_qc_code", mesp0007 == 1 ? null : oldBsMnLpnQc.getString("out_qc_code"));
        saveRow.setObject("out_qc_stat", mesp0007 == 1 ? 0 : oldBsMnLpnQc.getObject("out_qc_stat"));
        saveRow.setObject("out_qc_by", mesp0007 == 1 ? null : oldBsMnLpnQc.getObject("out_qc_by"));
        saveRow.setObject("out_qc_date", mesp0007 == 1 ? null : oldBsMnLpnQc.getObject("out_qc_date"));

        saveRow.setObject("is_online_chk", oldBsMnLpnQc.getObject("is_online_chk"));
        // online_chk_qty is the split quantity when is_online_chk is 'y' and 0 otherwise. The
        // remaining online check values are copied unchanged.
        saveRow.setObject("online_chk_qty", "y".equals(oldBsMnLpnQc.getString("is_online_chk")) ?  splitNum : BigDecimal.ZERO);
        saveRow.setObject("online_chk_qlty", oldBsMnLpnQc.getObject("online_chk_qlty"));
        saveRow.setObject("online_chk_by", oldBsMnLpnQc.getObject("online_chk_by"));
        saveRow.setObject("online_chk_date", oldBsMnLpnQc.getObject("online_chk_date"));
        saveRow.setObject("online_bad_reason", oldBsMnLpnQc.getObject("online_bad_reason"));
        this.masterDaoHelper.insertTable("bs_mn_lpn_qc", saveRow);
    }

    /**
     * 添加BS_LPN_ATTR_LIST
     */
    private void addBsLpnAttrList(DataRow params, DataRow oldMnLpn, DataRow dsMtrl, boolean enableWms) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_id", oldMnLpn.getString("lpn_id") );
        // Every attribute row of the source lpn_id is copied to the new lpn_id with the same type
        // and value. A source without attributes adds none.
        String sql = "select lpnattr_type,lpnattr_value from bs_lpn_attr where lpn_id=:lpn_id";
        DataTable dataTable = this.masterDaoHelper.select(sql, checkParams);
        if (dataTable.isNotEmpty()) {
            for (DataRow row : dataTable.getRows()) {
                DataRow addRow = DataRowImpl.create();
                addRow.setString("lpn_id", params.getString("new_lpn_id"));
                addRow.setObject("lpnattr_type", row.getObject("lpnattr_type"));
                addRow.setObject("lpnattr_value", row.getObject("lpnattr_value"));
                this.masterDaoHelper.insertTable("bs_lpn_attr", addRow);
            }
        }
    }

    /**
     * 修改BS_MN_SN_TREE
     */
    private void updateBsMnSnTree(String sn, DataRow params, long mnInc) {
        // The SN's row is found by matching the SN against the lpn column. An SN without a row is
        // skipped without error.
        String sql = "select ext_lpn,lpn,mn_inc from bs_mn_sn_tree where lpn = :lpn";
        DataRow getParams = DataRowImpl.create();
        getParams.setObject("lpn", sn);
        DataRow bsMnSnTree = this.masterDaoHelper.selectOne(sql, getParams);
        if (bsMnSnTree != null) {
            DataRow updateBsMnSnTree = DataRowImpl.create();
            // The SN row is moved under the new LPN as its ext_lpn and under the shared mnInc,
            // with old_ values describing the row as it was.
            updateBsMnSnTree.setObject("ext_lpn", params.getObject("new_lpn"));
            updateBsMnSnTree.setObject("mn_inc", mnInc);
            updateBsMnSnTree.setObject("old_ext_lpn", bsMnSnTree.getObject("ext_lpn"));
            updateBsMnSnTree.setObject("old_lpn", bsMnSnTree.getObject("lpn"));
            updateBsMnSnTree.setObject("old_mn_inc", bsMnSnTree.getObject("mn_inc"));
            this.masterDaoHelper.updateTable("bs_mn_sn_tree", updateBsMnSnTree);

            //插入新LPN的bs_mn_sn_tree记录
            DataRow insert = DataRowImpl.create();
            insert.setObject("mn_inc", mnInc);
            insert.setObject("lpn", params.getObject("new_lpn"));
            String existSql = "select 1 from bs_mn_sn_tree where lpn = :lpn and mn_inc = :mn_inc";
            if (!this.masterDaoHelper.hasData(existSql, insert)) {
                this.masterDaoHelper.insertTable("bs_mn_sn_tree", insert);
            }
        }
    }

    /**
     * 插入修改履历到bs_queue
     */
    private void insertBsQueue(DataRow params, DataRow oldLpnStockRow, DataRow oldMnLpn, String userCode) {
        DataRow insertQueue = DataRowImpl.create();
        DataRow codeParams = DataRowImpl.create();
        // A BS_TRX_CODE code is created and put into params as trx_code, where insertBsMtrlTran
        // picks it up.
        codeParams.setString("org_code", params.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        String aTrxCode = this.bsService.createCode(codeParams);
        params.setString("trx_code", aTrxCode);

        // The queue row describes the new LPN with trx_type BS0036, opt_src_type 37 and a quantity
        // of 0, taking store, lot and sku from the source stock row.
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

        // rma_code comes from the source's lpnattr_type 1 attribute, or is null when there is no
        // such attribute.
        String attrSql = "select lpnattr_value from bs_lpn_attr where lpn_id=:lpn_id and lpnattr_type=1";
        DataRow lpnAttrRow = this.masterDaoHelper.selectOne(attrSql, oldLpnStockRow);
        insertQueue.setObject("rma_code", lpnAttrRow != null ? lpnAttrRow.getString("lpnattr_value") : null);

        insertQueue.setObject("erp_lotno", oldLpnStockRow.getObject("erp_lotno"));
        insertQueue.setObject("sku_code", oldLpnStockRow.getObject("sku_code"));

        insertQueue.setObject("ref_trx_code", oldMnLpn.getObject("mn_code"));
        boolean mnSrcTypeBool = (2 == oldMnLpn.getInt("mn_src_type"));
        // mo_code is set only when mn_src_type is 2, while ref_trx_code always carries the
        // mn_code.
        insertQueue.setObject("mo_code", mnSrcTypeBool ? oldMnLpn.getObject("mn_code") : null);
        insertQueue.setObject("trx_post", "n");
        insertQueue.setObject("post_num", BigDecimal.ZERO);
        insertQueue.setObject("is_del", "n");
        insertQueue.setObject("ref_trx_seq", 0);
        insertQueue.setObject("merge_qty", BigDecimal.ZERO);

        // Looks up the components of the source material in bs_complex_mtrl. When there are none,
        // a single row for the material itself is written with trx_seq 1.
        String sql = "select mtrl_code from bs_complex_mtrl where org_code =:org_code and complex_mtrl_code =:mtrl_code";
        DataTable dataTable = this.masterDaoHelper.select(sql, oldLpnStockRow);
        if (dataTable.isEmpty()) {
            insertQueue.setObject("trx_seq", BigDecimal.ONE);

            insertQueue.setObject("trx_code", aTrxCode);
            insertQueue.setObject("mtrl_code", oldLpnStockRow.getObject("mtrl_code"));
            insertQueue.setLong("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
            this.masterDaoHelper.insertTable("bs_queue", insertQueue);
        }

        // Otherwise one row per component is written. insertQueue is reused with trx_seq 1, 2, 3
        // and so on and a fresh queue_inc each time, so three components give three rows numbered
        // 1 to 3. With no components, the loop does not run.
        BigDecimal trxSeq = BigDecimal.ZERO;
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);
            trxSeq = NumberUtils.add(trxSeq, 1);
            insertQueue.setObject("trx_seq", trxSeq);
            insertQueue.setObject("trx_code", aTrxCode);
            insertQueue.setObject("mtrl_code", row.getObject("mtrl_code"));
            insertQueue.setLong("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
            this.masterDaoHelper.insertTable("bs_queue", insertQueue);
        }
    }

    /**
     * Writes the bs_mtrl_tran record for the new LPN. insertDb calls it after the optional
     * insertBsQueue.
     */
    private void insertBsMtrlTran(DataRow params, DataRow oldMnLpn, DataRow oldLpnStockRow) {
        // Reuses the trx_code left by insertBsQueue when present, and otherwise creates its own
        // BS_TRX_CODE code.
        String aTrxCode = null;
        if (params.existsAndNotEmpty("trx_code")) {
            aTrxCode = params.getString("trx_code");
        } else {
            DataRow codeParams = DataRowImpl.create();
            codeParams.setString("org_code", params.getString("org_code"));
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            aTrxCode = this.bsService.createCode(codeParams);
        }

        // A single transaction row with trx_seq 1, trx_qty 0 and io_type 1 records the new LPN
        // under the source's material, store, lot and sku.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", oldMnLpn.getObject("org_code"));
        p.setObject("tran_inc", this.masterDaoHelper.getSequenceValue("tran_inc"));
        p.setObject("trx_code", aTrxCode);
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

        // mn_code goes into mo_code when mn_src_type is 2 and into pmn_code otherwise, never into
        // both. ref_trx_code always carries it.
        boolean srcTypeBool = (oldMnLpn.getInt("mn_src_type") == 2);
        p.setObject("ref_trx_code", oldMnLpn.getObject("mn_code"));
        p.setObject("mo_code", srcTypeBool ? oldMnLpn.getObject("mn_code") : null);
        p.setObject("pmn_code", !srcTypeBool ? oldMnLpn.getObject("mn_code") : null);

        p.setObject("is_vmtran", "n");
        p.setObject("ref_trx_seq", 0);
        // The remark is formatted from the source LPN and the split quantity.
        p.setObject("remark", this.messageHelper.getAsFormat("mes.msg.0714", oldMnLpn.getString("lpn"), params.getNumeric("split_num")));
        this.masterDaoHelper.insertTable("bs_mtrl_tran", p);
    }


    /**
     * Writes an ims log entry whose log_data is updateParams and whose doc_code is the lpn column
     * of dataRow. updateBsMnLpn passes m for the source update and a for the new row.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String logType) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", logType);
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[] {"lpn"}));
        this.masterDaoHelper.insertImsLog(logParams);
    }
}
