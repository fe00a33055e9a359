/*
 * Validates and records production-order transfers, kept as bs_mo_tf rows, and checks whether a
 * target order's material is ready. checkUpMoTf runs an ordered chain of checks that share two
 * params entries: tf, a copy of the caller's fields, and row, which collects loaded records
 * (mo_hd, mo_hd_new, bs_mo_tf_hd) and the bs_mo_tf_is_empty flag. saveUpMoTf reads those entries
 * to choose between inserting and updating, so it expects params that have already gone through
 * checkUpMoTf. ckMoTactics reports loading gaps either as a tips_msg warning or as an exception,
 * depending on the phase parameter mesp0037.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSmtFirstByLpnService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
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
 * 工单流转转物
 */
public class SmtPreTranCommonService extends BaseService {
    /**
     * Reads per-phase switches: mesp0036 caps the transfer chain depth and mesp0037 decides
     * whether a scheduling gap warns or throws.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Supplies the third-party material table that moTacticsThird tests for emptiness when WMS is
     * enabled.
     */
    @Autowired
    private WmsMoMpForSmtFirstByLpnService wmsMoMpForSmtFirstByLpnService;
    /**
     * Generates new transfer codes, reports the PCB tag and writes the document log.
     */
    @Autowired
    private BsService bsService;
    /**
     * Turns numeric code values such as mtrl_tf_type and mo_type into display names for error
     * messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Provides the custom hook points called before the checks, after them and after the save.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    /**
     * 流转校验
     * 参数
     *
     * @param params
     * @param params ●org_code 组织
     * @param params tf_mo_stat 转物类型
     * @param params ●mo_code 加工单编码
     * @param params skip 不是自已操作不校验， 只有产线上的自已操作
     * @param params mo_code_t 合流或是个级转（转后加工单编码）
     * @param params tf_code 生产转物流转单编码
     * @param params ●mtrl_tf_type 基站转物类型
     * @param params is_rx_bind_k 绑定关键物料
     * @param params is_rx_bind_c 绑定子板
     * @param params post_tf_type 后加工单转物类型
     * @param params mtool_tf_type 工艺点转物类型
     */
    public void checkUpMoTf(DataRow params) {
        //1、校验前拦截
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtMoPreTranBeforeCheckForApi(params));
        //2、工单流转校验
        //2.1、校验参数
        checkUpMoTfParams(params);
        //2.2、CHECK_UP_MO_TF_CACHE：缓存流转转物信息
        checkUpMoTfCache(params);
        // The row is guaranteed to exist here because checkUpMoTfCache creates it when the caller
        // did not pass one.
        DataRow row = params.getObject("row", DataRow.class);
        //2.3、GET_UP_MO_TF_DATA：获取所需要的工单信息
        getUpMoTfData(params, row);
        //2.4、CHECK_UP_MO_TF_MTRL_TYPE：判断加工单和工单的是否为同一个工艺路线面
        checkUpMoTfMtrlType(params, row);
        //2.5、CHECK_UP_MO_TF_GRP_IS_EMP：流转母板数量校验
        checkUpMoTfGrpIsEmp(params, row);
        //2.6、CHECK_UP_MO_TF_GRP_NOT_EMP：校验流转单母板组是否与目标工单母板组不一致
        checkUpMoTfGrpNotEmp(params, row);
        //2.7、CHECK_UP_MO_TF_MO_GRP_T：校验改制目标工单是否存在产出子板组
        checkUpMoTfMoGrpT(params, row);
        //2.8、CHECK_UP_MO_TF_MO_OR_MO_T：校验工单和合流或是个级转为循环
        checkUpMoTfMoOrMoT(params);
        //2.9、存在提示信息直接返回
        if (params.exists("tips_msg")) {
            //拦截点
            checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtMoPreTranCheckForApi(params));
            // A tips_msg at this point can only come from the ckMoTactics call in
            // checkUpMoTfMoGrpT, since that method drops any incoming tips_msg. Returning here
            // skips every later check, so bs_mo_tf_hd and bs_mo_tf_is_empty are not set on this
            // path.
            return;
        }
        //2.10、CKUP_MO_TF_MO_IN：校验合流或是个级转工单是否存在流转单中
        ckUpMoTfMoIn(params, row);
        //2.11、CHECK_UP_MO_TF_EX_MO_TYPE：排除判断项
        checkUpMoTfExMoType(params);
        //2.12、CHECK_UP_MO_TFS_TF_IS_EMPTY：排除判断项
        checkUpMoTfsTfIsEmpty(params);
        //2.13、CHECK_UP_MO_TFS_TF_IS_NOT_EMPTY：排除判断项
        checkUpMoTfsTfIsNotEmpty(params);
        //3、拦截点
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtMoPreTranCheckForApi(params));
    }

    /**
     * 保存
     *
     * @param params
     * @param params ●org_code 组织
     * @param params tf_mo_stat 转物类型
     * @param params ●mo_code 加工单编码
     * @param params skip 不是自已操作不校验， 只有产线上的自已操作
     * @param params mo_code_t 合流或是个级转（转后加工单编码）
     * @param params tf_code 生产转物流转单编码
     * @param params ●mtrl_tf_type 基站转物类型
     * @param params is_rx_bind_k 绑定关键物料
     * @param params is_rx_bind_c 绑定子板
     * @param params post_tf_type 后加工单转物类型
     * @param params mtool_tf_type 工艺点转物类型
     */
    @MasterTransactional
    public void saveUpMoTf(DataRow params) {
        //1、校验参数
        checkUpMoTfParams(params);
        //2、SAVE_UP_MO_TFS_ADD：新增板件转物信息
        saveUpMoTfsAdd(params);
        //3、SAVE_UP_MO_TFS_UP：更新板件转物信息
        saveUpMoTfsUp(params);
        //4、SAVE_UP_MO_TFS_LOG：板件转物日志
        saveUpMoTfsLog(params);
        //5、拦截点
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtMoPreTranSaveForApi(params));
    }

    /**
     * 工单排产
     * 工单转线时，工单产线，是否已排产校验
     */
    public void ckMoTactics(DataRow params) {
        //1、校验参数
        ckMoTacticsParams(params);
        //2、MO_TACTICS_SET_DATA：获取相关信息
        moTacticsSetData(params);
        // moTacticsSetData has just created the row if it was absent and filled mo_hd_new and
        // sched_hd_new in it.
        DataRow row = params.getObject("row", DataRow.class);
        //工单
        DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
        // Only orders whose mo_mp_stat is 2 are examined; for any other status the method returns
        // without setting tips_msg or throwing.
        if (2 != moHdNew.getInt("mo_mp_stat")) {
            //mo_mp_stat不为2时，不进行校验动作
            return;
        } else {
            // With WMS enabled, readiness is judged only by the third-party table; otherwise it is
            // judged by LPNs found on the order's material positions.
            if (grantHelper.enableWms()) {
                //2.1、MO_TACTICS_THIRD：现获取第三方排产单物料对照表
                moTacticsThird(params);
            } else {
                //2.2、MO_TACTICS_NOT_WMS：无第三方排产时，与机台上的设备对照
                moTacticsNotWms(params);
            }
        }
    }

    /**
     * 排除判断项
     *
     * @param params
     */
    private void checkUpMoTfExMoType(DataRow params) {
        // Relies on mo_hd, which getUpMoTfData loads because checkUpMoTfParams makes mo_code
        // mandatory.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // Only mo_type 0 and 3 are allowed as sources of a type 2 or 3 transfer.
        boolean moTypeInvalid = (0 != moHd.getInt("mo_type")) && (3 != moHd.getInt("mo_type"));
        boolean includePosEmpty = 0 == moHd.getInt("include_pos");
        // Both rules apply only to mtrl_tf_type 2 or 3; other transfer types pass regardless of
        // mo_type or include_pos.
        if ((moTypeInvalid || includePosEmpty) &&
                ((2 == params.getInt("mtrl_tf_type")) || (3 == params.getInt("mtrl_tf_type")))) {
            String mtrlTfTypeName = columnMapHelper.getColumnValueName("mtrl_tf_type", params.getInt("mtrl_tf_type"));
            // The mo_type rule is tested first. For example, mo_type 1 with include_pos 0 and type
            // 2 reports bs.msg.2562, not bs.msg.3113.
            if (moTypeInvalid) {
                String moTypeName = columnMapHelper.getColumnValueName("mo_type", moHd.getInt("mo_type"));
                String msg = messageHelper.getAsFormat("bs.msg.2562", moHd.getObject("mo_code"), moTypeName, mtrlTfTypeName);
                throw new BusinessException(msg);
            }
            if (includePosEmpty) {
                String msg = messageHelper.getAsFormat("bs.msg.3113", moHd.getObject("mo_code"), mtrlTfTypeName);
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * 保存板件转物日志
     *
     * @param params
     */
    private void saveUpMoTfsLog(DataRow params) {
        // Writes the document log after the insert or update; mo_hd supplies the organisation and
        // the document code.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        masterDaoHelper.getServerDateTime();
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00018");
        bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        // Adds a bs_mo_tf detail section to the log, holding the new transfer settings.
        DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
        //附加信息主表
        otherBsLogRow.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
        otherBsLogRow.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        otherBsLogRow.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        otherBsLogRow.setObject("post_tf_type", params.getObject("post_tf_type"));
        otherBsLogRow.setObject("is_rx_bind_k", "n");
        otherBsLogRow.setObject("is_rx_bind_c", "n");
        // Old values are logged only on the update path, when checkUpMoTfsTfIsNotEmpty loaded an
        // existing record into bs_mo_tf_hd.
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
     * 更新板件转物信息
     *
     * @param params
     */
    private void saveUpMoTfsUp(DataRow params) {
        // Handles the update path, which runs only when no insert happened, because both methods
        // branch on the same bs_mo_tf_is_empty flag.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        if (row.exists("bs_mo_tf_is_empty")) {
            return;
        }
        DataRow bsMoTfHd = row.getObject("bs_mo_tf_hd", DataRow.class);
        // Every new value is paired with an old_ entry taken from the loaded record, and the whole
        // pair set is both the update data and the IMS log payload.
        DataRow up = new DataRowImpl();
        up.setObject("old_tf_code", bsMoTfHd.getObject("tf_code"));
        up.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
        up.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
        up.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
        up.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        up.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));
        up.setObject("is_rx_bind_k", params.getObject("is_rx_bind_k"));
        up.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));
        up.setObject("is_rx_bind_c", params.getObject("is_rx_bind_c"));
        up.setObject("old_btf_user", bsMoTfHd.getObject("btf_user"));
        // The operator and the server time replace the previous btf_user and btf_date on each
        // update.
        up.setObject("btf_user", requestHelper.getUser().getUserCode());
        up.setObject("btf_date", masterDaoHelper.getServerDateTime());
        up.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
        up.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        up.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
        up.setObject("post_tf_type", params.getObject("post_tf_type"));
        // With a target order, its code, product and line come from mo_hd_new; without one, the
        // three target columns are set to null, so an earlier target is cleared.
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
        // Log type m marks this entry as a modification, next to type a written by saveUpMoTfsAdd.
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 保存板件转物新增
     *
     * @param params
     */
    private void saveUpMoTfsAdd(DataRow params) {
        // Insert path: runs only when checkUpMoTfsTfIsEmpty found no active record for the order
        // and set bs_mo_tf_is_empty.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        if (row.notExists("bs_mo_tf_is_empty")) {
            return;
        }
        DataRow selParams = new DataRowImpl();
        selParams.setObject("org_code", tf.getObject("org_code"));
        selParams.setObject("dn_rule_code", "BS_TF_CODE");
        // The new tf_code comes from the BS_TF_CODE numbering rule for the organisation.
        String tfCode = bsService.createCode(selParams);
        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tfCode);
        // Source fields come from tf, the copy made in checkUpMoTfCache, while the transfer
        // settings are read from params itself.
        in.addAll(tf, "org_code", "mo_code", "prod_code", "pl_code");
        in.addAll(params, "mtrl_tf_type", "tf_mo_stat", "mtool_tf_type", "post_tf_type");
        in.setObject("is_rx_bind_k", params.getObject("is_rx_bind_k"));
        in.setObject("is_rx_bind_c", params.getObject("is_rx_bind_c"));
        // tf_stat 1 marks the record active; the duplicate, cycle and chain queries in this class
        // only match tf_stat 1.
        in.setObject("tf_stat", 1);
        in.setObject("btf_user", requestHelper.getUser().getUserCode());
        in.setObject("btf_date", masterDaoHelper.getServerDateTime());
        // The target columns are left unset when there is no target order.
        if (params.existsAndNotEmpty("mo_code_t")) {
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
     * 校验流转单是否已存在
     *
     * @param params
     */
    private void checkUpMoTfsTfIsNotEmpty(DataRow params) {
        // Runs only when the caller names an existing transfer by tf_code and skip is absent; it
        // loads the record that saveUpMoTfsUp later updates.
        DataRow tf = params.getObject("tf", DataRow.class);
        if (tf.notExistsOrIsEmpty("tf_code") || params.exists("skip")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tf.getObject("tf_code"));
        in.setObject("org_code", tf.getObject("org_code"));
        String sql = "select tf_code, org_code, mo_code, prod_code, pl_code, mtrl_tf_type,\n" +
                "tf_mo_stat, is_rx_bind_k, is_rx_bind_c, mo_code_t, prod_code_t,\n" +
                "pl_code_t, tf_stat, btf_user, btf_date, tf_user, tf_date, mtool_tf_type,\n" +
                "post_tf_type from bs_mo_tf \n" +
                "where tf_code =:tf_code and org_code = :org_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        // An unknown tf_code in this organisation fails with mes.msg.0318, naming the order.
        if (null == dataRow) {
            String msg = messageHelper.getAsFormat("mes.msg.0318", tf.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        // A record with tf_stat 2 cannot be changed and is rejected with the standard status
        // message.
        if (2 == dataRow.getInt("tf_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "tf_stat"));
        }
        DataRow row = params.getObject("row", DataRow.class);
        // Storing the record here is what lets the save step and the log write old_ values.
        row.setObject("bs_mo_tf_hd", dataRow);
    }

    /**
     * 校验是否存在有效流转单
     *
     * @param params
     */
    private void checkUpMoTfsTfIsEmpty(DataRow params) {
        // The opposite case to checkUpMoTfsTfIsNotEmpty: runs only without a tf_code, so at most
        // one of the two handles a given call.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);
        if (tf.existsAndNotEmpty("tf_code") || params.exists("skip") || params.exists("smart_skip")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.addAll(tf, "org_code", "mo_code");
        String sql = "select 1 from bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat = 1 ";
        // Any active record for the same order blocks a second one, so an order gets at most one
        // active transfer through this path.
        if (masterDaoHelper.hasData(sql, in)) {
            String msg = messageHelper.getAsFormat("mes.msg.0317", in.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        // This flag sends saveUpMoTf to the insert branch and makes saveUpMoTfsUp return early.
        row.setObject("bs_mo_tf_is_empty", "y");
    }

    /**
     * 校验目标工单是否已被其他工单的有效流转单使用
     *
     * @param params
     * @param row
     */
    private void ckUpMoTfMoIn(DataRow params, DataRow row) {
        // Applies only when a target order is given.
        if (params.notExistsOrIsEmpty("mo_code_t")) {
            return;
        }
        // Looks for an active transfer from another source order to the same target. For example,
        // with A to T active, a new B to T fails with mes.msg.0240 naming T and A. Re-saving A to
        // T passes because mo_code<>:mo_code excludes A.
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
     * CHECK_UP_MO_TF_MO_GRP_T：校验改制目标工单是否存在产出子板组
     *
     * @param params
     * @param row
     */
    private void checkUpMoTfMoGrpT(DataRow params, DataRow row) {
        // An incoming tips_msg or either skip flag turns this check off. The incoming tips_msg is
        // removed, so a tips_msg present after this step always comes from the ckMoTactics call
        // below.
        if (params.exists("tips_msg")//提示信息
                || params.exists("smart_skip") || params.exists("skip")) {
            params.remove("tips_msg");
            return;
        }
        //不为空再校验
        if (params.notExistsOrIsEmpty("mo_code_t")) {
            return;
        }
        // mo_hd_new is available here because getUpMoTfData loads it whenever mo_code_t is
        // non-empty.
        DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
        //目标工单有母板组时，不做卡控
        if (moHdNew.existsAndNotEmpty("mo_grp")) {
            return;
        }
        //阶段点
        String phaseCode = moHdNew.getString("phase_code");
        //组织
        String orgCode = moHdNew.getString("org_code");
        String mes037 = "mesp0037";
        //0：否  1：是
        int mes037Val = bsPhasePrmService.getInt(orgCode, phaseCode, mes037, true);
        if (0 == mes037Val) {
            return;
        }
        // A fresh params row keeps the target's schedule check apart: ckMoTactics creates its own
        // row, so the outer mo_hd_new is not overwritten. With mesp0037 at 1 the same lookup
        // inside turns gaps into tips_msg; any other non-zero value makes them throw.
        DataRow temp = new DataRowImpl();
        temp.addAll(params, "org_code");
        temp.setObject("mo_code", params.getObject("mo_code_t"));
        ckMoTactics(temp);
        if (temp.exists("tips_msg")) {
            // Only the warning is copied back; checkUpMoTf then returns early when it sees
            // tips_msg.
            params.addAll(temp, "tips_msg");
        }
    }

    /**
     * 排产提示
     * MO_TACTICS_NOT_WMS：无第三方排产时，与机台上的设备对照
     *
     * @param params
     */
    private void moTacticsNotWms(DataRow params) {
        //1、MO_TACTICS_RS：规则维度，走板面维度排产
        moTacticsRs(params);
        //[控制返回]
        if (params.exists("end")) {
            // end means some position had no LPN. The flag is removed so it does not leak into the
            // caller's params, and the later steps are skipped without a warning or an error.
            params.remove("end");
            return;
        }
        //2、MO_TACTICS_TRAY：料框维度，载具上有料框
        moTacticsTray(params);
        //[控制返回]
        if (params.exists("end")) {
            // Same stop rule after the frame check; the PCB step runs only when every rule
            // position and every frame position has an LPN.
            params.remove("end");
            return;
        }
        //3、MO_TACTICS_PCB：上料板
        moTacticsPcb(params);
    }

    /**
     * 上料板
     * MO_TACTICS_PCB：上料板提示并校验可上料参数
     *
     * @param params
     */
    private void moTacticsPcb(DataRow params) {
        // Reads loc_hds, which moTacticsRs always stores in row before any of its early returns.
        DataRow row = params.getObject("row", DataRow.class);
        //校验是否上料板是否有勾选
        DataRow temp = new DataRowImpl();
        temp.setObject("aorg_code", params.getObject("org_code"));
        temp.setObject("amo_code", params.getObject("mo_code"));
        // The tag is looked up with the aorg_code and amo_code keys; pcb_tag values 0, 1 and 2
        // each have a branch, and any other value passes.
        DataRow tag = bsService.bsGetPcbCanUseTag(temp);
        if (tag.getInt("pcb_tag") == 0) {
            DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
            String phaseCode = moHdNew.getString("phase_code");
            String orgCode = moHdNew.getString("org_code");
            String mes037 = "mesp0037";
            //0：否  1：是
            int mes037Val = bsPhasePrmService.getInt(orgCode, phaseCode, mes037, true);
            // The shared rule in this class: mesp0037 equal to 1 downgrades the problem to the
            // smt.msg.0905 warning, and any other value throws smt.msg.0904.
            if (1 != mes037Val) {
                String msg = messageHelper.getAsFormat("smt.msg.0904", moHdNew.getObject("mo_code"));
                throw new BusinessException(msg);
            }
            params.setObject("tips_msg",
                    messageHelper.getAsFormat("smt.msg.0905", moHdNew.getObject("mo_code")));
        }
        if (tag.getInt("pcb_tag") == 1) {
            DataTable dts = row.getObject("loc_hds", DataTable.class);
            // For tag 1 only positions whose material has mtrl_spcl 4 are checked, each looked up
            // through checkData.
            if (dts.isEmpty()) {
                return;
            }
            DataTable locs = new DataTable();
            //只保留物料特性为4的料位
            dts.forEach(b -> {
                DataRow in = new DataRowImpl();
                in.setString("model_code", "bs_mtrl");
                in.setString("org_code", b.getString("org_code"));
                in.setString("mtrl_code", b.getString("mtrl_code"));
                in.setLong("check_type", 1);
                DataRow dataRow = checkHelper.checkData(in);
                if (dataRow.getInt("mtrl_spcl") == 4) {
                    locs.add(b);
                }
            });
            if (locs.isEmpty()) {
                return;
            }
            String lpnSql = " select lpn_id from bs_mn_lpn where org_code =:org_code \n" +
                    " and mn_code =:mn_code and mn_src_type = 2 and \n" +
                    " main_code =:main_code and lpn_mp_stat in (1,2) ";
            // The count only needs to reach one, so a single matching position is enough to raise
            // the warning or error.
            AtomicInteger count = new AtomicInteger(0);
            locs.forEach(k -> {
                DataRow dataTemp = new DataRowImpl();
                dataTemp.setObject("org_code", params.getObject("org_code"));
                dataTemp.setObject("mn_code", params.getObject("mo_code"));
                dataTemp.setObject("main_code", k.getObject("main_code"));
                // The match uses main_code only, unlike the frame and rule queries, which also
                // bind dev_code.
                DataTable lps = masterDaoHelper.select(lpnSql, dataTemp);
                if (lps.isNotEmpty()) {
                    count.addAndGet(1);
                }
            });
            if (count.get() > 0) {
                DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
                String phaseCode = moHdNew.getString("phase_code");
                String orgCode = moHdNew.getString("org_code");
                String mes037 = "mesp0037";
                //0：否  1：是
                int mes037Val = bsPhasePrmService.getInt(orgCode, phaseCode, mes037, true);
                if (1 != mes037Val) {
                    String msg = messageHelper.getAsFormat("smt.msg.0904", moHdNew.getObject("mo_code"));
                    throw new BusinessException(msg);
                }
                params.setObject("tips_msg",
                        messageHelper.getAsFormat("smt.msg.0905", moHdNew.getObject("mo_code")));
            }
        }
        // Tag 2 applies the warning-or-error rule without looking at any positions.
        if (tag.getInt("pcb_tag") == 2) {
            DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
            String phaseCode = moHdNew.getString("phase_code");
            String orgCode = moHdNew.getString("org_code");
            String mes037 = "mesp0037";
            //0：否  1：是
            int mes037Val = bsPhasePrmService.getInt(orgCode, phaseCode, mes037, true);
            if (1 != mes037Val) {
                String msg = messageHelper.getAsFormat("smt.msg.0904", moHdNew.getObject("mo_code"));
                throw new BusinessException(msg);
            }
            params.setObject("tips_msg",
                    messageHelper.getAsFormat("smt.msg.0905", moHdNew.getObject("mo_code")));
        }
    }

    /**
     * 料框维度，有料框点位是否都上料料框
     *
     * @param params
     */
    private void moTacticsTray(DataRow params) {
        // Frame dimension: every position with pos_type 2 must have at least one LPN for this
        // order in status 1 or 2.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dts = row.getObject("loc_hds", DataTable.class);
        if (dts.isEmpty()) {
            return;
        }
        //料框
        List<DataRowImpl> locs = dts.stream().filter(b -> b.getInt("pos_type") == 2).collect(Collectors.toList());
        // No frame positions means no end flag, so moTacticsNotWms goes on to the PCB step.
        if (locs.isEmpty()) {
            return;
        }
        String lpnSql = " select lpn_id from bs_mn_lpn where org_code =:org_code and mn_code =:mn_code and mn_src_type = 2 and \n" +
                " dev_code =:dev_code and main_code =:main_code and lpn_mp_stat in (1,2)";
        final AtomicInteger count = new AtomicInteger(0);
        locs.forEach(k -> {
            DataRow dataTemp = new DataRowImpl();
            dataTemp.setObject("org_code", params.getObject("org_code"));
            dataTemp.setObject("mn_code", params.getObject("mo_code"));
            dataTemp.setObject("dev_code", k.getObject("dev_code"));
            dataTemp.setObject("main_code", k.getObject("main_code"));
            DataTable lps = masterDaoHelper.select(lpnSql, dataTemp);
            if (lps.isNotEmpty()) {
                count.addAndGet(1);
            }
        });
        // For example, three frame positions of which two have LPNs give a count of 2, which
        // differs from 3, so end is set.
        if (count.get() != locs.size()) {
            params.setObject("end", "y");
        }
    }

    /**
     * MO_TACTICS_RS：规则维度，走板面维度排产
     *
     * @param params
     */
    private void moTacticsRs(DataRow params) {
        // Loads the order's material positions into row.loc_hds for this step and for the frame
        // and PCB steps that follow.
        DataRow row = params.getObject("row", DataRow.class);
        //t_bs_mo_mtrlloc
        String sql = " select mtrlloc_id, org_code, mo_code, wp_code, pl_code,\n" +
                " dev_code, sub_code, pos_code, mtrl_code, is_main, main_code,\n" +
                " dosage, point_str, sku_code, pos_type, fed_desc, top_dosage,\n" +
                " bot_dosage, fbl_cmp, nctl_ld, verb_code, pole_value, track_num,\n" +
                " is_mixed, locgrp_flag, prod_dosage\n" +
                " from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, "org_code", "mo_code");
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("loc_hds", dts);
        if (dts.isEmpty()) {
            return;
        }
        //上料位、暂放位
        List<DataRowImpl> locs = dts.stream().filter(b -> b.getInt("pos_type") == 1 || b.getInt("pos_type") == 3).collect(Collectors.toList());
        if (locs.isEmpty()) {
            return;
        }
        String lpnSql = " select lpn_id from bs_mn_lpn where org_code =:org_code \n" +
                "and mn_code =:mn_code and mn_src_type = 2 and \n" +
                " dev_code =:dev_code and pos_code =:pos_code  and lpn_mp_stat in (1,2)";
        final AtomicInteger count = new AtomicInteger(0);
        locs.forEach(k -> {
            DataRow dataTemp = new DataRowImpl();
            dataTemp.setObject("org_code", params.getObject("org_code"));
            dataTemp.setObject("mn_code", params.getObject("mo_code"));
            dataTemp.setObject("dev_code", k.getObject("dev_code"));
            dataTemp.setObject("pos_code", k.getObject("pos_code"));
            DataTable lps = masterDaoHelper.select(lpnSql, dataTemp);
            if (lps.isNotEmpty()) {
                count.addAndGet(1);
            }
        });
        // Any position without an LPN sets end, which stops moTacticsNotWms before the frame and
        // PCB steps.
        if (count.get() != locs.size()) {
            params.setObject("end", "y");
        }
    }

    /**
     * 获取加工单相关信息
     *
     * @param params
     */
    private void moTacticsSetData(DataRow params) {
        // Reuses the caller's row when present; otherwise it creates one, which keeps the nested
        // call from checkUpMoTfMoGrpT separate.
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
        // The same request row is cleared and reused to load the schedule header for the same
        // order.
        in.clear();
        in.setString("model_code", "bs_mo_sched");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setLong("check_type", 1);
        DataRow schedRow = checkHelper.checkData(in);
        row.setObject("sched_hd_new", schedRow);
    }

    /**
     * CHECK_UP_MO_TF_MO_OR_MO_T：校验工单和合流或是个级转为循环
     *
     * @param params
     */
    private void checkUpMoTfMoOrMoT(DataRow params) {
        // Applies only with a target order.
        if (params.notExistsOrIsEmpty("mo_code_t")) {
            return;
        }
        // Rejects a direct reverse pair: if T to A is active, a new A to T fails with
        // mes.msg.1734. Only this two-order loop is tested here.
        String sql = "select 1 from bs_mo_tf where org_code =:org_code and mo_code =:mo_code_t and mo_code_t =:mo_code and tf_stat = 1";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code_t", params.getObject("mo_code_t"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        if (masterDaoHelper.hasData(sql, temp)) {
            String msg = messageHelper.getAsFormat("mes.msg.1734", params.getString("mo_code_t"), params.getString("mo_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * MO_TACTICS_THIRD：判断是否有排产
     *
     * @param params
     */
    private void moTacticsThird(DataRow params) {
        // Uses the schedule header's organisation, order and line to fetch the third-party
        // material table.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow schedHdNew = row.getObject("sched_hd_new", DataRow.class);
        DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.addAll(schedHdNew, "org_code", "mo_code", "pl_code");
        DataTable third = wmsMoMpForSmtFirstByLpnService.getMpMnMtrlDtTableForThird(temp);
        // An empty table means no third-party scheduling exists, and mesp0037 then decides between
        // a warning and an error.
        if (third.isEmpty()) {
            String phaseCode = moHdNew.getString("phase_code");
            String orgCode = moHdNew.getString("org_code");
            String mes037 = "mesp0037";
            //0：否  1：是
            int mes037Val = bsPhasePrmService.getInt(orgCode, phaseCode, mes037, true);
            if (1 != mes037Val) {
                String msg = messageHelper.getAsFormat("smt.msg.0904", moHdNew.getObject("mo_code"));
                throw new BusinessException(msg);
            }
            params.setObject("tips_msg",
                    messageHelper.getAsFormat("smt.msg.0905", moHdNew.getObject("mo_code")));
        }
    }

    /**
     * 校验参数
     *
     * @param params
     */
    private void ckMoTacticsParams(DataRow params) {
        // Both the organisation and the order code must be present before any lookup.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
    }

    /**
     * 校验流转单母板组是否与目标工单母板组不一致
     *
     * @param params
     * @param row
     */
    private void checkUpMoTfGrpNotEmp(DataRow params, DataRow row) {
        // Runs after checkUpMoTfGrpIsEmp and only when a target order is given.
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        if (params.notExistsOrIsEmpty("mo_code_t")) {
            return;
        }
        DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
        //源工单与目标工单须使用同一母板组
        if (!StringUtils.equals(moHd.getString("mo_grp"), moHdNew.getString("mo_grp"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0237", moHdNew.getString("mo_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * 流转母板组为空时，判断是否超过子板组阶次
     *
     * @param params mo_code 加工单
     * @param row
     */
    private void checkUpMoTfGrpIsEmp(DataRow params, DataRow row) {
        // Only orders without a mother-board group are limited by chain depth.
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        //mo_grp 母板组
        if (moHd.existsAndNotEmpty("mo_grp")) {
            return;
        }
        //阶段点
        String phaseCode = moHd.getString("phase_code");
        //组织
        String orgCode = moHd.getString("org_code");
        //mesp0036 工单无绑定子板组是否能流转拦截到第几阶次（为0不拦截）
        String mes036 = "mesp0036";
        // A limit of 0 or less turns the check off.
        long icLimit = bsPhasePrmService.getLong(orgCode, phaseCode, mes036, true);
        if (icLimit > 0) {
            AtomicInteger count = new AtomicInteger(0);
            getIcReCurSion(params.getString("mo_code"), orgCode, count);
            // For example, with a limit of 2 and active transfers A to B and B to C, checking
            // source C counts 2, and 2 >= 2 fails with mes.msg.0236.
            if (count.get() >= icLimit) {
                String msg = messageHelper.getAsFormat("mes.msg.0236", count.get(), icLimit);
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * 获取子板组流转数
     *
     * @param mo
     * @param orgCode
     * @param count
     */
    private void getIcReCurSion(String mo, String orgCode, AtomicInteger count) {
        // Starts the walk with an empty visited set, so each call counts independently.
        getIcReCurSion(mo, orgCode, count, new HashSet<>());
    }

    private void getIcReCurSion(String mo, String orgCode, AtomicInteger count, Set<String> seen) {
        // Walks backward: each step finds an active type 2 or 3 record whose target is the current
        // order, then moves to its source. Example: A to B and B to C active, called with C: finds
        // B (count 1), then A (count 2), then none, so count is 2. Only one row per level is
        // followed, and the walk stops when an order repeats.
        if (!seen.add(mo)) {
            return;
        }
        String sql = "select mo_code from bs_mo_tf where mo_code_t=:mo_code and org_code=:org_code and tf_stat=1 and mtrl_tf_type in (2,3)";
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
     * 判断加工单和工单的是否为同一个工艺路线面
     * mtrl_tf_type 基站转物类型  2: 个级转  3: 合流
     *
     * @param params mo_code 加工单 mo_code_t 合流或是个级转（转后加工单编码）
     * @param row
     */
    private void checkUpMoTfMtrlType(DataRow params, DataRow row) {
        // Transfer types 2 and 3 need a target order; other types skip all target checks here.
        int mtrlTfType = params.getInt("mtrl_tf_type");
        if ((2 == mtrlTfType) || (3 == mtrlTfType)) {
            checkHelper.checkParams(params, new String[]{"mo_code_t"}, 3L);
            DataRow moHd = row.getObject("mo_hd", DataRow.class);
            DataRow moNewHd = row.getObject("mo_hd_new", DataRow.class);
            String moCode = params.getString("mo_code");
            String moCodeNew = params.getString("mo_code_t");
            // Source and target must differ; equal codes fail with mes.msg.0234.
            if (StringUtils.equals(moCode, moCodeNew)) {
                String msg = messageHelper.getAsFormat("mes.msg.0234", moCodeNew, moCode);
                throw new BusinessException(msg);
            }
            // A target with mo_stat 4 is rejected. Its code is copied into mo_code_t so the status
            // message labels it as the target order field.
            if (moNewHd.getInt("mo_stat") == 4) {
                moNewHd.setString("mo_code_t", moNewHd.getString("mo_code"));
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(moNewHd, "mo_code_t", "mo_stat"));
            }
            // Cancelled targets fail with mes.msg.0321, and targets with is_prochk n fail with
            // mes.msg.0220.
            if ("y".equals(moNewHd.getString("is_cancel"))) {
                String moMsg = messageHelper.getColumn("mo_code_t");
                String msg = messageHelper.getAsFormat("mes.msg.0321", moMsg, moCodeNew);
                throw new BusinessException(msg);
            }
            if ("n".equals(moNewHd.getString("is_prochk"))) {
                String moMsg = messageHelper.getColumn("mo_code_t");
                String msg = messageHelper.getAsFormat("mes.msg.0220", moMsg, moCodeNew);
                throw new BusinessException(msg);
            }
            String phaseCode = moHd.getString("phase_code");
            String phaseCodeNew = moNewHd.getString("phase_code");
            // Source and target must be in the same phase; the message names the target's phase
            // code.
            if (!StringUtils.equals(phaseCodeNew, phaseCode)) {
                String moMsg = messageHelper.getColumn("mo_code_t");
                String phMsg = messageHelper.getColumn("phase_code");
                String msg = messageHelper.getAsFormat("mes.msg.0235", moMsg, moCodeNew, phMsg, phaseCodeNew);
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * CKUP_MO_TF_GET_DATA：获取所需要的工单信息
     *
     * @param params
     * @param row
     */
    private void getUpMoTfData(DataRow params, DataRow row) {
        // Loads the source header into mo_hd and, if given, the target header into mo_hd_new; the
        // later checks read both from row.
        if (params.existsAndNotEmpty("mo_code")) {
            DataRow in = new DataRowImpl();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_hd", dataRow);
        }
        if (params.existsAndNotEmpty("mo_code_t")) {
            DataRow in = new DataRowImpl();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code_t"));
            in.setLong("check_type", 1);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_hd_new", dataRow);
        }
    }

    /**
     * 缓存上板转物信息
     *
     * @param params
     */
    private void checkUpMoTfCache(DataRow params) {
        // tf receives params' entries as they are before tf is added, and the later checks and
        // saves read source fields such as tf_code and mo_code from it.
        DataRow tf = new DataRowImpl();
        tf.addAll(params);
        params.setObject("tf", tf);
        // A row already supplied by the caller is reused; a new one is stamped with the current
        // time in s_time.
        if (params.notExists("row")) {
            DataRow row2 = new DataRowImpl();
            params.setObject("row", row2);
            row2.setDate("s_time", new Date());
        }
    }

    /**
     * 校验流转工单来源信息
     *
     * @param params：必填
     * @param params：mtrl_tf_type 基站转物类型 1: 改制 2: 个级转 3: 合流
     * @param params：mo_code 加工单编码
     * @param params：org_code 组织编码
     */
    private void checkUpMoTfParams(DataRow params) {
        // Shared by checkUpMoTf and saveUpMoTf, so both entry points reject missing transfer type,
        // order or organisation.
        String[] names = {"mtrl_tf_type", "mo_code", "org_code"};
        checkHelper.checkParams(params, names, 3L);
        // Types 2 and 3 also require mo_code_t; a missing or empty value fails with the common
        // null-value message naming that field.
        if (((2 == params.getInt("mtrl_tf_type")) || (3 == params.getInt("mtrl_tf_type")))) {
            if (params.notExistsOrIsEmpty("mo_code_t")) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("mo_code_t")));
            }
        }
    }
}
