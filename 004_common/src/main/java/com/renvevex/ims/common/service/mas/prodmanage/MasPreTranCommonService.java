/*
 * Runs the checks and the save for moving a production order (mo_code) onto an upgrade record in
 * bs_mo_tf, optionally tied to a target order (mo_code_t) for upgrade types 2 and 3. A check entry
 * point validates the request, loads the source and target orders, and applies group,
 * upgrade-count, phase, status, lock and material-strategy rules. It leaves its results in the
 * params row for the save step. The save then inserts a new open record or updates the one being
 * edited, writing an IMS log and a document log. Custom hooks from MasServiceIntercept run around
 * the checks and after the save.
 */
package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalFirstByLpnService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * All steps share one params row. 'tf' holds the caller's entries. 'row' gathers the loaded rows
 * (mo_hd, mo_hd_new, bs_mo_tf_hd) and the bs_mo_tf_is_empty marker, which the save steps read to
 * choose between insert and update.
 */
public class MasPreTranCommonService extends BaseService {

    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private WmsMoMpForUniversalFirstByLpnService wmsMoMpForUniversalFirstByLpnService;
    /**
     * Turns type codes such as mtrl_tf_type and mo_type into display names for error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Supplies the custom before-check, check and save hooks that are wrapped in
     * checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private MasServiceIntercept masServiceIntercept;

    /**
     * Full check before an upgrade is saved. The order matters: each step reads the rows loaded by
     * earlier steps. A pending tip from the strategy check cuts it short after step 8.
     */
    public void checkUpMoTf(DataRow params) {
        // This hook runs before any validation, so it sees params exactly as the caller sent them.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoPreTranBeforeCheckForApi(params));
        //1.参数验证(mtrl_tf_type,mo_code,org_code)
        checkUpMoTfParams(params);
        //2.缓存接收的参数
        checkUpMoTfCache(params);
        //3.从bs_mo单据查出数据
        DataRow row = params.getObject("row", DataRow.class);
        // 'row' is always present here, because checkUpMoTfCache creates it when the caller did
        // not supply one.
        getUpMoTfData(params, row);
        //4.升级类型为2/3时校验T单工单
        checkUpMoTfMtrlType(params, row);
        //5.工单组为空时校验升级次数上限(mesp0036)
        checkUpMoTfGrpIsEmp(params);
        //6.存在T单时,T单工单组需与原工单一致
        checkUpMoTfGrpNotEmp(params, row);
        //7.升级T单的工单如果组为空,判断之策略配置的影响
        checkUpMoTfMoGrpT(params, row);
        //8.判断起源单是否和T单关联过(mo_code不能在mo_code_t字段里存在)
        checkUpMoTfMoOrMoT(params);
        //9.如果tips_msg有值,则调用定制接口后直接返回
        if (params.exists("tips_msg")) {
            // When step 7 produced tips_msg, steps 10 to 14 are skipped and only the custom check
            // runs, so the caller gets the tip instead of a later error.
            checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoPreTranCheckForApi(params));
            return;
        }
        //10.T单已被其它工单升级时抛错
        ckUpMoTfMoIn(params);
        //11.是否与工单类型限制关联,如果不支持的工单类型抛错
        checkUpMoTfExMoType(params);
        //12.是否存在未完结的升级单据,未完结就抛错
        checkUpMoTfsTfIsEmpty(params);
        //13.tf_code不为空时查出原升级单据
        checkUpMoTfsTfIsNotEmpty(params);
        //14.校验原工单状态
        checkUpMoTfsBsMo(params);
        //15.定制接口校验
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoPreTranCheckForApi(params));
    }

    /**
     * Expects params that already went through a check call. It does not rebuild 'tf' or 'row'; it
     * reads the bs_mo_tf_is_empty marker, bs_mo_tf_hd, mo_hd and mo_hd_new that the check left
     * there.
     */
    @MasterTransactional
    public void saveUpMoTf(DataRow params) {
        //1.参数验证(mo_code,org_code,mtrl_tf_type)
        checkUpMoTfParams(params);
        //2.无升级单据时新增bs_mo_tf
        saveUpMoTfsAdd(params);
        //3.已有升级单据时修改bs_mo_tf
        saveUpMoTfsUp(params);
        //4.记录日志
        saveUpMoTfsLog(params);
        // Runs last, after the bs_mo_tf row and both logs have been written.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoPreTranSaveForApi(params));
    }

    /**
     * Lighter variant of checkUpMoTf. It has no custom hooks, no reverse-link check and no
     * source-order status check. The strategy result never stops it early, and the open-record and
     * existing-record checks can be bypassed with is_skip.
     */
    public void checkUpMoTfEx(DataRow params) {
        //1.参数验证(mtrl_tf_type,mo_code,org_code)
        checkUpMoTfParams(params);
        //2.缓存接收的参数
        checkUpMoTfCache(params);
        //3.从bs_mo单据查出数据
        DataRow row = params.getObject("row", DataRow.class);
        getUpMoTfData(params, row);
        //4.升级类型为2/3时校验T单工单
        checkUpMoTfMtrlType(params, row);
        //5.工单组为空时校验升级次数上限(mesp0036)
        checkUpMoTfGrpIsEmp(params);
        //6.存在T单时,T单工单组需与原工单一致
        checkUpMoTfGrpNotEmp(params, row);
        //7.升级T单的工单如果组为空,判断之策略配置的影响
        checkUpMoTfExMoGrpT(params, row);
        //8.T单已被其它工单升级时抛错
        ckUpMoTfMoIn(params);
        //9.是否与工单类型限制关联,如果不支持的工单类型抛错
        checkUpMoTfExMoType(params);
        //10.是否存在未完结的升级单据,未完结就抛错
        checkUpMoTfTfIsEmpty(params);
        //11.tf_code不为空时查出原升级单据
        checkUpMoTfsTfIsNotEmpty(params);
    }

    /**
     * Marking smart_skip makes checkUpMoTfMoGrpT return at once and stops checkUpMoTfsTfIsEmpty
     * from rejecting an open record. Every other step of checkUpMoTf still runs.
     */
    public void checkUpMoTfSmart(DataRow params) {
        params.setString("smart_skip", "y");
        checkUpMoTf(params);
    }

    /**
     * Only upgrade types 2 and 3 are limited here; type 1 never throws. Example: mo_type 1 with
     * type 2 fails with bs.msg.2562. mo_type 0 with include_pos 0 and type 3 fails with
     * bs.msg.3113.
     */
    private void checkUpMoTfExMoType(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // f1 is true for any mo_type other than 0 or 3. When f1 and f2 both hold, the mo_type
        // message wins.
        boolean f1 = !((0 == moHd.getInt("mo_type")) || (3 == moHd.getInt("mo_type")));
        boolean f2 = 0 == moHd.getInt("include_pos");
        if ((f1 || f2) && (2 == params.getInt("mtrl_tf_type") || 3 == params.getInt("mtrl_tf_type"))) {
            String m2 = columnMapHelper.getColumnValueName("mtrl_tf_type", params.getInt("mtrl_tf_type"));
            if (f1) {
                String m1 = columnMapHelper.getColumnValueName("mo_type", moHd.getInt("mo_type"));
                String msg = messageHelper.getAsFormat("bs.msg.2562", moHd.getObject("mo_code"), m1, m2);
                throw new BusinessException(msg);
            } else if (f2) {
                String msg = messageHelper.getAsFormat("bs.msg.3113", moHd.getObject("mo_code"), m2);
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * Used only by checkUpMoTfEx. It rejects a second open record (tf_stat 1) for the same order
     * when no tf_code was given, and otherwise marks the request as an insert.
     */
    private void checkUpMoTfTfIsEmpty(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        // With is_skip present and no tf_code, neither this marker nor bs_mo_tf_hd gets set.
        if (tf.existsAndNotEmpty("tf_code") || params.exists("is_skip")) {
            //如果tf_code不为空时,说明前端传了,不是空,不进此判断逻辑
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("org_code", tf.getObject("org_code"));
        in.setObject("mo_code", tf.getObject("mo_code"));
        String sql = "select 1 from bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat = 1 ";
        if (masterDaoHelper.hasData(sql, in)) {
            String msg = messageHelper.getAsFormat("mes.msg.0317", in.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        // The marker tells saveUpMoTfsAdd to insert and saveUpMoTfsUp to skip, and it makes
        // saveUpMoTfsLog leave out the old_ values.
        row.setObject("bs_mo_tf_is_empty", "bs_mo_tf_is_empty");
    }

    /**
     * Reloads the source order with check_type 1 and rejects it if it has mo_stat 4, is still
     * inside its upgrade lock, has is_prochk 'n' or is cancelled.
     */
    private void checkUpMoTfsBsMo(DataRow params) {
        DataRow tf = params.getObject("tf", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", tf.getObject("org_code"));
        in.setObject("mo_code", tf.getObject("mo_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        if (4 == dataRow.getInt("mo_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat"));
        }
        //升级锁定后3分钟内不允许再次升级
        if ("y".equals(dataRow.getString("is_tf_lock"))) {
            Date tfLockDate = dataRow.getDate("tf_lock_date");
            if (null == tfLockDate) {
                String msg = messageHelper.getAsFormat("common.detail.not.empty", messageHelper.getColumn("tf_lock_date"));
                throw new BusinessException(msg);
            }
            //获取当前服务器时间,减去tfLockDate
            Date currTime = masterDaoHelper.getServerDateTime();
            long timeGap = currTime.getTime() - tfLockDate.getTime();
            // The gap uses database server time, not JVM time. Example: locked at 10:00:00 and
            // checked at 10:02:30 gives 150000 ms, which is at most 180000, so it throws. An exact
            // 3-minute gap is still rejected.
            if (timeGap <= 3 * 60 * 1000) {
                //小于3分钟
                String msg = messageHelper.getAsFormat("mes.msg.0319", tf.getObject("mo_code"));
                throw new BusinessException(msg);
            }
        }
        if ("n".equals(dataRow.getString("is_prochk"))) {
            String paramMoCode = messageHelper.getColumn("mo_code");
            String msg = messageHelper.getAsFormat("mes.msg.0220", paramMoCode, dataRow.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        if ("y".equals(dataRow.getString("is_cancel"))) {
            String paramMoCode = messageHelper.getColumn("mo_code");
            String msg = messageHelper.getAsFormat("mes.msg.0321", paramMoCode, dataRow.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        DataRow row = params.getObject("row", DataRow.class);
        // This replaces the mo_hd stored by getUpMoTfData, so the save and log steps use this
        // reload.
        row.setObject("mo_hd", dataRow);
    }

    /**
     * Same rule as checkUpMoTfMoGrpT but without the smart_skip and tips_msg handling. A tip from
     * the strategy check stays in the temporary row and is dropped; only an exception stops the
     * caller.
     */
    private void checkUpMoTfExMoGrpT(DataRow params, DataRow row) {
        if (params.notExistsOrIsEmpty("mo_code_t")) {
            return;
        }
        DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
        if (moHdNew.existsAndNotEmpty("mo_grp")) {
            return;
        }
        String phaseCode = moHdNew.getString("phase_code");
        String orgCode = moHdNew.getString("org_code");
        String mes037 = "mesp0037";
        int mes037Val = bsPhasePrmService.getInt(orgCode, phaseCode, mes037, true);
        if (0 == mes037Val) {
            return;
        }

        // A separate row keyed by the target order is used, so the strategy check builds its own
        // 'row' and never overwrites mo_hd_new in the caller's row.
        DataRow temp = new DataRowImpl();
        temp.addAll(params, "org_code");
        temp.setObject("mo_code", params.getObject("mo_code_t"));
        ckMoTactics(temp);
    }

    /**
     * Makes 'tf' from the params entries as they stand at this point. Later steps read org_code,
     * mo_code and tf_code through 'tf'.
     */
    private void checkUpMoTfCache(DataRow params) {
        DataRow tf = new DataRowImpl();
        tf.addAll(params);
        params.setObject("tf", tf);
        // A 'row' supplied by the caller is kept as is; only a newly created row gets the s_time
        // stamp.
        if (params.notExists("row")) {
            DataRow row2 = new DataRowImpl();
            params.setObject("row", row2);
            row2.setDate("s_time", new Date());
        }
    }

    /**
     * Writes document log event EVT_MES00018 for the source order, with doc_src_type 3. The
     * bs_mo_tf detail carries the new upgrade choices and, on an update, the values they replaced.
     */
    private void saveUpMoTfsLog(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00018");
        bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
        otherBsLogRow.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
        otherBsLogRow.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        otherBsLogRow.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        otherBsLogRow.setObject("post_tf_type", params.getObject("post_tf_type"));
        // The rx bind flags are logged as 'n' because both save paths write 'n' to them.
        otherBsLogRow.setObject("is_rx_bind_k", "n");
        otherBsLogRow.setObject("is_rx_bind_c", "n");
        // A missing marker means an existing record was edited, so the previous values come from
        // bs_mo_tf_hd loaded by checkUpMoTfsTfIsNotEmpty.
        if (row.notExists("bs_mo_tf_is_empty")) {
            DataRow bsMoTfHd = row.getObject("bs_mo_tf_hd", DataRow.class);
            otherBsLogRow.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
            otherBsLogRow.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
            otherBsLogRow.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
            otherBsLogRow.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
            otherBsLogRow.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));
            otherBsLogRow.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));
        }
        bsLogDto.getBody().setObject("remark", messageHelper.get("mes.msg.0241"));
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * Update path, used when the check did not set the marker. Each new value sits next to an old_
     * copy taken from bs_mo_tf_hd. The changed row then goes to updateTable and to an IMS log of
     * type 'm'.
     */
    private void saveUpMoTfsUp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        if (row.exists("bs_mo_tf_is_empty")) {
            return;
        }
        DataRow bsMoTfHd = row.getObject("bs_mo_tf_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_tf_code", bsMoTfHd.getObject("tf_code"));
        up.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
        up.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
        up.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
        up.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        up.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));
        // Both rx bind flags are reset to 'n' on every update, whatever they held before.
        up.setObject("is_rx_bind_k", "n");
        up.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));
        up.setObject("is_rx_bind_c", "n");
        up.setObject("old_btf_user", bsMoTfHd.getObject("btf_user"));
        up.setObject("btf_user", requestHelper.getUser().getUserCode());
        up.setObject("old_btf_date", bsMoTfHd.getObject("btf_date"));
        up.setObject("btf_date", masterDaoHelper.getServerDateTime());
        up.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
        up.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        up.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
        up.setObject("post_tf_type", params.getObject("post_tf_type"));
        if (params.existsAndNotEmpty("mo_code_t")) {
            DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
            up.setObject("mo_code_t", moHdNew.getObject("mo_code"));
            up.setObject("old_mo_code_t", bsMoTfHd.getObject("mo_code_t"));
            up.setObject("prod_code_t", moHdNew.getObject("prod_code"));
            up.setObject("old_prod_code_t", bsMoTfHd.getObject("prod_code_t"));
            up.setObject("pl_code_t", moHdNew.getObject("pl_code"));
            up.setObject("old_pl_code_t", bsMoTfHd.getObject("pl_code_t"));
        } else {
            up.setNull("mo_code_t");
            up.setObject("old_mo_code_t", bsMoTfHd.getObject("mo_code_t"));
            up.setNull("prod_code_t");
            up.setObject("old_prod_code_t", bsMoTfHd.getObject("prod_code_t"));
            up.setNull("pl_code_t");
            up.setObject("old_pl_code_t", bsMoTfHd.getObject("pl_code_t"));
        }
        masterDaoHelper.updateTable("bs_mo_tf", up);
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", up);
        logParams.setObject("doc_code", tf.getObject("mo_code"));
        logParams.setObject("remark", messageHelper.get("mes.msg.0241"));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Insert path, used only when the check set the bs_mo_tf_is_empty marker. Order identity comes
     * from 'tf' and the upgrade choices come from params, under a tf_code generated with rule
     * BS_TF_CODE.
     */
    private void saveUpMoTfsAdd(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        if (row.notExists("bs_mo_tf_is_empty")) {
            return;
        }
        DataRow selParams = new DataRowImpl();
        selParams.setObject("org_code", tf.getObject("org_code"));
        selParams.setObject("dn_rule_code", "BS_TF_CODE");
        String tfCode = bsService.createCode(selParams);
        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tfCode);
        in.addAll(tf, "org_code", "mo_code", "prod_code", "pl_code");
        in.addAll(params, "mtrl_tf_type", "tf_mo_stat", "mtool_tf_type", "post_tf_type");
        in.setObject("is_rx_bind_k", "n");
        in.setObject("is_rx_bind_c", "n");
        // tf_stat 1 is the open state that the open-record checks and the T-order queries look
        // for, so this record blocks a second open one for the same order.
        in.setObject("tf_stat", 1);
        in.setObject("btf_user", requestHelper.getUser().getUserCode());
        in.setObject("btf_date", masterDaoHelper.getServerDateTime());
        if (params.existsAndNotEmpty("mo_code_t")) {     //存在T单时记录T单信息
            DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
            in.setObject("mo_code_t", moHdNew.getObject("mo_code"));
            in.setObject("prod_code_t", moHdNew.getObject("prod_code"));
            in.setObject("pl_code_t", moHdNew.getObject("pl_code"));
        }
        masterDaoHelper.insertTable("bs_mo_tf", in);
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "a");
        logParams.setObject("log_data", in);
        logParams.setObject("doc_code", tf.getObject("mo_code"));
        logParams.setObject("remark", messageHelper.get("mes.msg.0241"));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * When a tf_code is given and is_skip is absent, loads that record as bs_mo_tf_hd for the
     * update and log steps. It fails if the record is not found (mes.msg.0318) or if it has
     * tf_stat 2.
     */
    private void checkUpMoTfsTfIsNotEmpty(DataRow params) {
        DataRow tf = params.getObject("tf", DataRow.class);
        if (tf.notExistsOrIsEmpty("tf_code") || params.exists("is_skip")) {
            //如果tf_code为空时,不进此判断逻辑
            return;
        }
        String tfCode = tf.getString("tf_code");
        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tfCode);
        in.setObject("org_code", tf.getObject("org_code"));
        String sql = "select tf_code, org_code, mo_code, prod_code, pl_code, mtrl_tf_type, tf_mo_stat, is_rx_bind_k, is_rx_bind_c, mo_code_t, prod_code_t, pl_code_t, tf_stat, btf_user, btf_date, tf_user, tf_date, mtool_tf_type, post_tf_type "
                + " from bs_mo_tf where tf_code =:tf_code and org_code = :org_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            String msg = messageHelper.getAsFormat("mes.msg.0318", tf.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        if (2 == dataRow.getInt("tf_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "tf_stat"));
        }
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("bs_mo_tf_hd", dataRow);
    }

    /**
     * Used by checkUpMoTf. It decides between insert and update: a given tf_code means update,
     * otherwise an open record for the order is rejected unless smart_skip is set.
     */
    private void checkUpMoTfsTfIsEmpty(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        // smart_skip from checkUpMoTfSmart skips the open-record check, but the marker is still
        // set on that path.
        if (tf.existsAndNotEmpty("tf_code")) {
            //如果tf_code不为空时,说明前端传了,不是空,不进此判断逻辑
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("org_code", tf.getObject("org_code"));
        in.setObject("mo_code", tf.getObject("mo_code"));
        String sql = "select 1 from bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat = 1 ";
        if (params.notExists("smart_skip") && masterDaoHelper.hasData(sql, in)) {
            String msg = messageHelper.getAsFormat("mes.msg.0317", in.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        row.setObject("bs_mo_tf_is_empty", "bs_mo_tf_is_empty");
    }

    /**
     * Stops a target order from being claimed by two source orders at once.
     */
    private void ckUpMoTfMoIn(DataRow params) {
        if (params.notExistsOrIsEmpty("mo_code_t")) {
            return;
        }
        // The mo_code<> condition leaves out the current order's own record, so editing an
        // existing upgrade to the same T order passes.
        String sql = "select mo_code,global_id,tf_stat,is_rx_bind_k,is_rx_bind_c,mtrl_tf_type,btf_user,btf_date,tf_mo_stat,post_tf_type,mtool_tf_type,tf_code from bs_mo_tf \n" +
                "where mo_code_t=:mo_code_t and org_code=:org_code and tf_stat=1 and mo_code<>:mo_code ";

        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("mo_code_t", params.getObject("mo_code_t"));
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null != dataRow) {
            String moCode = dataRow.getString("mo_code");
            String msg = messageHelper.getAsFormat("mes.msg.0240", params.getObject("mo_code_t"), moCode);
            throw new BusinessException(msg);
        }
    }

    /**
     * Strategy check for a target order that has no group. It runs only when mesp0037 is non-zero
     * for its phase, and it is skipped for smart calls.
     */
    private void checkUpMoTfMoGrpT(DataRow params, DataRow row) {
        if (params.exists("smart_skip")) {
            return;
        }
        // A tips_msg sent back by the caller is removed and the strategy check skipped. That way
        // step 9 does not stop early, and the remaining checks run on this second pass.
        if (params.exists("tips_msg")) {
            params.remove("tips_msg");
            return;
        }
        if (params.notExistsOrIsEmpty("mo_code_t")) {
            return;
        }
        DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
        if (moHdNew.existsAndNotEmpty("mo_grp")) {
            return;
        }
        String phaseCode = moHdNew.getString("phase_code");
        String orgCode = moHdNew.getString("org_code");
        String mes037 = "mesp0037";
        int mes037Val = bsPhasePrmService.getInt(orgCode, phaseCode, mes037, true);
        if (0 == mes037Val) {
            return;
        }
        DataRow temp = new DataRowImpl();
        temp.addAll(params, "org_code");
        temp.setObject("mo_code", params.getObject("mo_code_t"));
        ckMoTactics(temp);
        // Passing the tip up to params is what makes checkUpMoTf return after step 8.
        if (temp.exists("tips_msg")) {
            params.addAll(temp, "tips_msg");
        }
    }

    /**
     * Loads the order and its schedule, then applies the material strategy. WMS and non-WMS
     * set-ups are checked in different ways, and an order with mo_mp_stat 2 is not checked.
     */
    private void ckMoTactics(DataRow params) {
        ckMoTacticsParams(params);
        moTacticsSetData(params);
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
        if (2 == moHdNew.getInt("mo_mp_stat")) {
            return;
        }
        if (grantHelper.enableWms()) {
            moTacticsThird(params);
        } else {
            moTacticsNotWms(params);
        }
    }

    private void moTacticsNotWms(DataRow params) {
        moTacticsRs(params);
    }

    /**
     * Counts the order's material locations in bs_mo_mtrlloc that already have a matching LPN. An
     * order with no locations passes.
     */
    private void moTacticsRs(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        String sql = " select mtrlloc_id, org_code, mo_code, wp_code, pl_code, dev_code, sub_code, pos_code," +
                " mtrl_code, is_main, main_code, dosage, point_str, sku_code, pos_type, fed_desc, top_dosage," +
                " bot_dosage, fbl_cmp, nctl_ld, verb_code, pole_value, track_num, is_mixed, locgrp_flag," +
                " prod_dosage from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, "org_code", "mo_code");
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            return;
        }
        DataTable mnLpnDtsTemp = getMoTacticsRsMnLpns(params);
        AtomicInteger count = new AtomicInteger(0);
        if (mnLpnDtsTemp.isNotEmpty()) {
            // org_code and mo_code are the same on both sides of the comparison, so only wp_code,
            // main_code, dev_code and pos_code decide a match. Several LPNs on one location still
            // count once.
            dts.forEach(k -> {
                String eqSrc = params.getString("org_code") + params.getString("mo_code") + k.getString("wp_code") + k.getString("main_code") +
                        k.getString("dev_code") + k.getString("pos_code");
                List<DataRowImpl> lps = mnLpnDtsTemp.stream().filter(j -> eqSrc.equals(
                        params.getString("org_code") + params.getString("mo_code") + j.getString("wp_code") + j.getString("main_code") + j.getString("dev_code") + j.getString("pos_code"))).collect(Collectors.toList());
                if (!lps.isEmpty()) {
                    count.addAndGet(1);
                }
            });
        }
        // The rule applies only when every location is covered. Example: 3 locations with LPNs on
        // 2 gives count 2, which is not 3, so nothing happens; LPNs on all 3 leads to the tip or
        // the error.
        if (dts.size() > 0 && count.get() == dts.size()) {
            DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
            String phaseCode = moHdNew.getString("phase_code");
            String orgCode = moHdNew.getString("org_code");
            String mes037 = "mesp0037";
            int mes037Val = bsPhasePrmService.getInt(orgCode, phaseCode, mes037, true);
            // mesp0037 value 1 downgrades the failure to a tip in tips_msg. Any other non-zero
            // value throws smt.msg.0904.
            if (1 == mes037Val) {
                params.setObject("tips_msg", messageHelper.getAsFormat("smt.msg.0905", moHdNew.getObject("mo_code")));
                return;
            }
            String msg = messageHelper.getAsFormat("smt.msg.0904", moHdNew.getObject("mo_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * Rejects a reverse link. If an open record already upgrades this T order into the current
     * order (for example B to A), asking A to upgrade to B fails with mes.msg.1734.
     */
    private void checkUpMoTfMoOrMoT(DataRow params) {
        if (params.notExistsOrIsEmpty("mo_code_t")) {
            return;
        }
        String sql = "select 1 from bs_mo_tf where org_code =:org_code and mo_code =:mo_code_t and mo_code_t =:mo_code and tf_stat = 1";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code_t", params.getObject("mo_code_t"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        if (masterDaoHelper.hasData(sql, temp)) {
            String msg = messageHelper.getAsFormat("mes.msg.1734", params.getString("mo_code"), params.getString("mo_code_t"));
            throw new BusinessException(msg);
        }
    }

    /**
     * LPNs linked to the order through mn_code with mn_src_type 2 and lpn_mp_stat 1 or 2; only the
     * four location columns are read.
     */
    private DataTable getMoTacticsRsMnLpns(DataRow params) {
        String lpnSql = "select wp_code,main_code,dev_code,pos_code from bs_mn_lpn where org_code =:org_code \n" +
                "and mn_code =:mn_code and mn_src_type = 2 and \n lpn_mp_stat in (1,2)";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mn_code", params.getObject("mo_code"));
        return masterDaoHelper.select(lpnSql, in);
    }

    /**
     * WMS path. Here the tip or error is raised when the third-party material table for the
     * order's schedule and phase is empty, using the same mesp0037 rule as moTacticsRs.
     */
    private void moTacticsThird(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow schedHdNew = row.getObject("sched_hd_new", DataRow.class);
        DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.addAll(schedHdNew, "org_code", "mo_code", "pl_code");
        temp.setObject("phase_code", moHdNew.getObject("phase_code"));
        DataTable third = wmsMoMpForUniversalFirstByLpnService.getMpMnMtrlDtTableForThird(temp);
        if (third.isEmpty()) {
            String phaseCode = moHdNew.getString("phase_code");
            String orgCode = moHdNew.getString("org_code");
            String mes037 = "mesp0037";
            int mes037Val = bsPhasePrmService.getInt(orgCode, phaseCode, mes037, true);
            if (1 == mes037Val) {
                params.setObject("tips_msg", messageHelper.getAsFormat("smt.msg.0905", moHdNew.getObject("mo_code")));
                return;
            }
            String msg = messageHelper.getAsFormat("smt.msg.0904", moHdNew.getObject("mo_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * Puts the order (mo_hd_new) and its schedule (sched_hd_new) into params.row, creating 'row'
     * first when params has none, as with the temporary rows built by the strategy callers.
     */
    private void moTacticsSetData(DataRow params) {
        DataRow row = null;
        if (params.notExists("row")) {
            row = new DataRowImpl();
            params.setObject("row", row);
        } else {
            row = params.getObject("row", DataRow.class);
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_hd_new", dataRow);
        // The same request row is reused for the schedule lookup, so clearing it drops the bs_mo
        // keys first.
        in.clear();
        in.setString("model_code", "bs_mo_sched");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setLong("check_type", 1);
        DataRow dataRow1 = checkHelper.checkData(in);
        row.setObject("sched_hd_new", dataRow1);
    }

    private void ckMoTacticsParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
    }

    /**
     * With a target order, both orders must share mo_grp. StringUtils.equals treats two nulls as
     * equal but null and an empty string as different.
     */
    private void checkUpMoTfGrpNotEmp(DataRow params, DataRow row) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        if (params.notExistsOrIsEmpty("mo_code_t")) {
            return;
        }
        DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
        if (!StringUtils.equals(moHd.getString("mo_grp"), moHdNew.getString("mo_grp"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0237", moHdNew.getString("mo_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * Applies the mesp0036 cap on how many times an ungrouped order may be upgraded. A value of 0
     * or less turns the cap off.
     */
    private void checkUpMoTfGrpIsEmp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        if (moHd.existsAndNotEmpty("mo_grp")) {
            return;
        }
        String phaseCode = moHd.getString("phase_code");
        String orgCode = moHd.getString("org_code");
        String mes036 = "mesp0036";
        long ic = bsPhasePrmService.getLong(orgCode, phaseCode, mes036, true);
        if (ic > 0) {
            AtomicInteger count = new AtomicInteger(0);
            getIcReCurSion(moHd.getString("mo_code"), moHd.getString("org_code"), count);
            // Example: cap 2 and chain A to B to C, then checking C counts 2, which reaches the
            // cap and throws mes.msg.0236.
            if (count.get() >= ic) {
                String msg = messageHelper.getAsFormat("mes.msg.0236", count.get(), ic);
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * Walks the upgrade chain backwards. Each hop finds the order whose open type 2 or 3 record
     * names the current order as its T order. For A upgraded to B and B upgraded to C, starting at
     * C counts 2 (B, then A). Only one row is followed per hop, and the walk stops when an order
     * repeats.
     */
    private void getIcReCurSion(String mo, String orgCode, AtomicInteger count) {
        getIcReCurSion(mo, orgCode, count, new HashSet<>());
    }

    private void getIcReCurSion(String mo, String orgCode, AtomicInteger count, Set<String> seen) {
        // Set.add returns false for an order already visited, which ends the walk on a cycle
        // instead of recursing forever.
        if (!seen.add(mo)) {
            return;
        }
        String sql = "select mo_code from bs_mo_tf \n" +
                "where mo_code_t=:mo_code and org_code=:org_code and tf_stat=1 and mtrl_tf_type in (2,3)";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", orgCode);
        in.setObject("mo_code", mo);
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (dataRow == null) {
            return;
        }
        count.addAndGet(1);
        getIcReCurSion(dataRow.getString("mo_code"), orgCode, count, seen);
    }

    /**
     * Loads the source order into mo_hd, and the target order into mo_hd_new when one is given,
     * both with check_type 9. Later steps only read mo_hd_new when mo_code_t is present.
     */
    private void getUpMoTfData(DataRow params, DataRow row) {
        if (params.existsAndNotEmpty("mo_code")) {
            DataRow in = new DataRowImpl();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 9);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_hd", dataRow);
        }
        if (params.existsAndNotEmpty("mo_code_t")) {
            DataRow in = new DataRowImpl();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code_t"));
            in.setLong("check_type", 9);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_hd_new", dataRow);
        }
    }

    /**
     * mtrl_tf_type, mo_code and org_code are required for every call. mo_code_t is also required
     * for types 2 and 3, so the later type 2/3 checks can rely on mo_hd_new.
     */
    private void checkUpMoTfParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"mtrl_tf_type", "mo_code", "org_code"}, 3L);
        if ((2 == params.getInt("mtrl_tf_type") || 3 == params.getInt("mtrl_tf_type")) && params.notExistsOrIsEmpty("mo_code_t")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("mo_code_t")));
        }
    }

    private void checkUpMoTfMtrlType(DataRow params, DataRow row) {
        int mtrlTfType = params.getInt("mtrl_tf_type");
        if (2 != mtrlTfType && 3 != mtrlTfType) {
            return;
        }
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String moCode = params.getString("mo_code");
        if (params.existsAndNotEmpty("mo_code_t")) {
            DataRow moNewHd = row.getObject("mo_hd_new", DataRow.class);
            String moCodeNew = params.getString("mo_code_t");
            // An order cannot be upgraded into itself; the comparison is an exact string match.
            if (StringUtils.equals(moCode, moCodeNew)) {
                String msg = messageHelper.getAsFormat("mes.msg.0234", moCodeNew, moCode);
                throw new BusinessException(msg);
            }
            int moStat = moNewHd.getInt("mo_stat");
            if (moStat == 4) {
                DataRow temp = new DataRowImpl();
                temp.setObject("mo_code_t", moNewHd.getObject("mo_code"));
                temp.setObject("mo_stat", moNewHd.getObject("mo_stat"));
                // The message row is keyed by mo_code_t so the status error names the target order
                // column.
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(temp, "mo_code_t", "mo_stat"));
            }
            if ("y".equals(moNewHd.getString("is_cancel"))) {
                String paramMoCode = messageHelper.getColumn("mo_code_t");
                String msg = messageHelper.getAsFormat("mes.msg.0321", paramMoCode, moCodeNew);
                throw new BusinessException(msg);
            }
            if ("n".equals(moNewHd.getString("is_prochk"))) {
                String paramMoCode = messageHelper.getColumn("mo_code_t");
                String msg = messageHelper.getAsFormat("mes.msg.0220", paramMoCode, moCodeNew);
                throw new BusinessException(msg);
            }
            String phaseCode = moHd.getString("phase_code");
            String phaseCode1 = moNewHd.getString("phase_code");
            // Source and target must be in the same phase, because later mesp0036 and mesp0037
            // lookups read the parameters by phase.
            if (!StringUtils.equals(phaseCode1, phaseCode)) {
                String moCodeT = messageHelper.getColumn("mo_code_t");
                String msgCode = messageHelper.getColumn("phase_code");
                String msg = messageHelper.getAsFormat("mes.msg.0235", moCodeT, moCodeNew, msgCode, phaseCode1);
                throw new BusinessException(msg);
            }
        }
    }
}
