/*
 * Records a material transfer for one mo_code, optionally toward a target mo_code_t. It creates a
 * bs_mo_tf document, writes transfer details into bs_mo_tf_mtrl, stamps the document's tf_code on
 * bs_mn_lpn and mes_mo_mtrl_ld rows, and closes open bs_exce_handle rows. Every entry takes one
 * DataRow params, and the private steps pass data through its nested "row" cache: mo_hd,
 * mo_sched_hd, tf_code, tb_result and tb_result_db are written by early steps and read by later
 * ones, so the order of calls inside upMoMtrlTran matters. upMoTfBsMo stamps is_tf_lock and
 * tf_lock_date on bs_mo, and checkBreMo and checkMoTfStat refuse a new transfer of the same
 * mo_code within three minutes of that date. Preload queries, material checks and mtool and post
 * moves are delegated to MesPreTranService and MesSmartTranService.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.producemanage.SmtIntelligenceTranService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * mes 制令物料转移
 *
 **/
public class MesMoMtrlTranService extends BaseService {
    /**
     * Turns coded column values into display names for the lock log text in upMoTfMo.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Generates the BS_TF_CODE document number and writes the bs_mo document log.
     */
    @Autowired
    private BsService bsService;
    /**
     * Builds tb_result and tb_result_db for moMtMoTbResult.
     */
    @Autowired
    private MesPreTranService mesPreTranService;
    /**
     * Receives the shared row for the material check, the mtool and post down-transfers and the
     * final upStTranTfMo update.
     */
    @Autowired
    private MesSmartTranService mesSmartTranService;
    /**
     * Source of the custom hooks run through checkHelper.checkCustomInterfaceCall before checking,
     * during checking and after saving.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;
    /**
     * Checks the execution objects in checkBreforeTf after is_skip has been set.
     */
    @Autowired
    private MesPreTranCommonService mesPreTranCommonService;
    /**
     * Its checkBeforeSave runs second in checkBreforeTf, after the custom before-check hook.
     */
    @Autowired
    private SmtIntelligenceTranService smtIntelligenceTranService;
    /**
     * Stamps a transfer lock on bs_mo: validates org_code and mo_code, seeds the row cache, loads
     * mo_hd, then writes is_tf_lock y with the server time as tf_lock_date. That date is what
     * checkBreMo and checkMoTfStat compare against, so calling this starts the three-minute window
     * in which they refuse another transfer of the same mo_code. The log text also reads
     * tf_mo_stat, mtrl_tf_type, mtool_tf_type and post_tf_type from params, though only org_code
     * and mo_code are checked here.
     */
    @MasterTransactional
    public void upMoTfBsMo(DataRow params) {
        //输入参数
        upMoTfBsMoParams(params);
        //获取缓存
        upMoTfBsMoCache(params);
        //获取制令
        upMoTfBsMoGetBsMo(params);
        //更新制令状态等
        upMoTfMo(params);
    }
    /**
     * Performs the transfer. The steps share params.row: moMtMo fills mo_hd and mo_sched_hd, plus
     * mo_hd_new and mo_sched_hd_new when mo_code_t is given. moMtAddBsMoTf needs those and puts
     * tf_code into row, and every later step keys its writes on that tf_code. moMtMoTbResult must
     * run before steps 5.1 to 5.4 because they read tb_result and tb_result_db. Step 5.3 stamps
     * tf_code on matched bs_mn_lpn rows before step 6 handles the rest.
     */
    @MasterTransactional
    public void upMoMtrlTran(DataRow params) {
        //1.输入参数
        moMtParams(params);
        //2.获取缓存
        upMoTfBsMoCache(params);
        //3.获取制令数据
        moMtMo(params);
        //4.1新增物料转移单
        moMtAddBsMoTf(params);
        //4.2获取物料转移所需的sql
        moMtMoTbResult(params);
        //5.时长或锁定
        //5.1根据预加载数据锁定或者时长
        checkMaterial(params);
        //5.2物料包装锁定或者时长
        moMtMoUpMaterial(params);
        //5.3更新预加载的料号锁定或者时长
        moMtMoUpTbResult(params);
        //5.4更新预加载的不同料号锁定或者时长
        moMtMoUpTbResultDb(params);
        //6.生命周期更新产线批次-有特殊规则
        moMtMoUpBsMnLpn(params);
        //7.更新转移单状态等
        moMtMoTf(params);
        //8.邮资转移单转移
        moMtMoPost(params);
        //9.异常处理
        moMtMoExceHandle(params);
        //10转治具
        moMtMoMtool(params);
        //11.更新智格转移单
        moMtMoSmartTranTf(params);
        //12接口调用
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesFnsMoMtrlTranSaveForApi(params));
    }
    /**
     * Read-only pre-check: requires org_code and mo_code, then fails with mes.msg.0319 if the
     * bs_mo row's tf_lock_date is under three minutes old. Unlike checkMoTfStat, it builds no row
     * cache.
     */
    public void checkBreMo(DataRow params) {
        //1.1 输入参数
        checkBreMoParams(params);
        //1.1 校验数据
        checkBreMoData(params);
    }
    /**
     * Validation before saving a transfer, run in this order: the custom before-check hook, the
     * SmtIntelligenceTranService check, the lock and parameter checks of checkMoTfStat, then the
     * execution-object check and the custom check hook. is_skip is set to y on params just before
     * checkUpMoTfEx and is not removed afterwards.
     */
    public void checkBreforeTf(DataRow params) {
        //4.接口调用
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesFnsMoMtrlTranBeforeCheckForApi(params));
        //5.智格接口调用
        smtIntelligenceTranService.checkBeforeSave(params);
        //6.1.校验制令转移状态
        checkMoTfStat(params);
        //6.2初始化预加载参数
        params.setString("is_skip", "y");
        //6.3智格批量转移，校验执行对象
        mesPreTranCommonService.checkUpMoTfEx(params);
        //7接口调用
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesFnsMoMtrlTranCheckForApi(params));
    }
    /**
     * Same lock rule as checkBreMo, but it also requires tf_mo_stat and the three *_tf_type
     * values. It keeps the loaded bs_mo row in params.row.mo_hd and loads it with an extra check
     * flag, 8, added to the ones checkBreMo uses.
     */
    public void checkMoTfStat(DataRow params) {
        //1输入参数
        ckMoTfStatParams(params);
        //2.获取缓存
        ckMoTfStatCache(params);
        //3.获取制令
        ckMoTfStatMo(params);
        //4校验制令锁定时间
        ckMoTfStatLock(params);
    }
    /**
     * 更新制令转移锁定
     *
     * @param params row mo_hd
     */
    private void upMoTfMo(DataRow params) {
        // Needs mo_hd already in row, so it must follow upMoTfBsMoGetBsMo.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        // old_ keys hold the values read with mo_hd, next to the new is_tf_lock and tf_lock_date.
        // The same map is copied into the log row below, so the log holds both before and after
        // values.
        up.setObject("old_org_code", moHd.getObject("org_code"));
        up.setObject("old_mo_code", moHd.getObject("mo_code"));
        up.setObject("old_is_tf_lock", moHd.getObject("is_tf_lock"));
        up.setObject("is_tf_lock", "y");
        // Server time rather than the JVM clock, matching the clock the lock checks read with
        // getServerDateTime.
        up.setObject("tf_lock_date", masterDaoHelper.getServerDateTime());
        //1.1.更新制令状态
        masterDaoHelper.updateTable("bs_mo", up);
        //1.2 插制令操作日志
        BsLogDto bsLogDto = new BsLogDto();
        // The log is keyed by org_code, event code EVT_MES00014 and the mo_code as doc_code.
        bsLogDto.getBody().setObject("org_code", moHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
        bsLogDto.getBody().setObject("doc_code", moHd.getObject("mo_code"));
        //日志来源类型
        bsLogDto.getBody().setObject("doc_src_type", 3);
        //1.2.1获取日志描述的格式化数据
        Object[] objects = new Object[]{
                columnMapHelper.getColumnValueName("tf_mo_stat", params.getInt("tf_mo_stat")),
                columnMapHelper.getColumnValueName("mtrl_tf_type", params.getInt("mtrl_tf_type")),
                columnMapHelper.getColumnValueName("mtool_tf_type", params.getInt("mtool_tf_type")),
                columnMapHelper.getColumnValueName("post_tf_type", params.getInt("post_tf_type")),
        };
        //1.2.2插制令日志
        String msg = messageHelper.getAsFormat("mes.msg.0288", objects);
        // The remark is mes.msg.0288 formatted with the display names of the four transfer types
        // in this order: tf_mo_stat, mtrl_tf_type, mtool_tf_type, post_tf_type.
        bsLogDto.getBody().setObject("remark", msg);
        // Adds a bs_mo detail row to the log and fills it with the whole update map, old_ and new
        // keys alike.
        DataRow otherBsLogRow = bsLogDto.add("bs_mo");
        otherBsLogRow.addAll(up);
        bsService.insertBsDocLog(bsLogDto);

    }
    /**
     * 获取制令
     *
     * @param params row org_code mo_code
     */
    private void upMoTfBsMoGetBsMo(DataRow params) {
        // Loads bs_mo for org_code and mo_code through checkHelper.checkData with check_type 1 and
        // caches it as row.mo_hd, the only source upMoTfMo uses.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1);
        //1.1获取制令
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_hd", dataRow);
    }
    /**
     * 获取缓存
     *
     * @param params row
     *               s_time
     */
    private void upMoTfBsMoCache(DataRow params) {
        // Creates the shared row cache on first use; later steps read params.row without null
        // checks, so this must run first.
        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
        DataRow row = params.getObject("row", DataRow.class);
        //1.获取开始时间
        if (row.notExists("s_time")) {
            if (params.existsAndNotEmpty("s_time")) {
                row.setDate("s_time", params.getDate("s_time"));
            } else {
                row.setDate("s_time", new Date());
            }
        }
    }
    /**
     * 输入参数
     *
     * @param params org_code mo_code
     */
    private void upMoTfBsMoParams(DataRow params) {
        // Both keys are required; the trailing 3 is the same argument every params check in this
        // class passes to checkHelper.checkParams.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3);
    }
    /**
     * 更新制令转移单状态等
     *
     * @param params row tf_code
     */
    private void moMtMoTf(DataRow params) {
        // Runs after all material steps and reads the tf_code set by moMtAddBsMoTf; the server
        // time is read once and used as tf_date.
        DataRow row = params.getObject("row", DataRow.class);
        Date startTime = masterDaoHelper.getServerDateTime();
        //1.1获取制令转移单
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo_tf");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("tf_code", row.getObject("tf_code"));
        in.setLong("check_type", 1);
        // Re-reads the document inserted earlier in this call, so the old_ values reflect what
        // moMtAddBsMoTf wrote.
        DataRow dataRow = checkHelper.checkData(in);
        //1.2更新制令转移单状态
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", dataRow.getObject("org_code"));
        up.setObject("old_mo_code", dataRow.getObject("mo_code"));
        up.setObject("old_tf_code", dataRow.getObject("tf_code"));
        up.setObject("old_tf_stat", dataRow.getObject("tf_stat"));
        // tf_stat moves from the 1 written on insert to 2.
        up.setObject("tf_stat", 2);
        up.setObject("old_tf_user", dataRow.getObject("tf_user"));
        // tf_user is the current request user. mtool_tf_type and post_tf_type are written again
        // from params, with their previous values kept beside them.
        up.setObject("tf_user", requestHelper.getUser().getUserCode());
        up.setObject("tf_date", startTime);
        up.setObject("old_mtool_tf_type", dataRow.getObject("mtool_tf_type"));
        up.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        up.setObject("old_post_tf_type", dataRow.getObject("post_tf_type"));
        up.setObject("post_tf_type", params.getObject("post_tf_type"));
        masterDaoHelper.updateTable("bs_mo_tf", up);
    }
    /**
     * 更新智格转移单
     *
     * @param params row tf_code tf_mo_stat
     */
    private void moMtMoSmartTranTf(DataRow params) {
        // Passes the same row object, so upStTranTfMo sees tf_code, mo_hd and every other value
        // the earlier steps cached.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        temp.setObject("row", row);
        mesSmartTranService.upStTranTfMo(temp);
    }
    /**
     * 转移单关联的治具转移
     *
     * @param params row tf_code tf_mo_stat
     */
    private void moMtMoMtool(DataRow params) {
        moMtMoMtoolDownTf(params);
    }
    /**
     * 治具下架
     *
     * @param params row tf_code tf_mo_stat
     */
    private void moMtMoMtoolDownTf(DataRow params) {
        // Builds a fresh parameter row for checkMtoolDownTf holding mtool_tf_type, tf_code and the
        // shared row.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        temp.setObject("tf_code", row.getObject("tf_code"));
        temp.setObject("row", row);
        // mo_code_t, wp_code and wu_code are copied only when present and non-empty, so an empty
        // value reaches the callee as a missing key.
        if (params.existsAndNotEmpty("mo_code_t")) {
            temp.setObject("mo_code_t", params.getObject("mo_code_t"));
        }
        if (params.existsAndNotEmpty("wp_code")) {
            temp.setObject("wp_code", params.getObject("wp_code"));
        }
        if (params.existsAndNotEmpty("wu_code")) {
            temp.setObject("wu_code", params.getObject("wu_code"));
        }
        mesSmartTranService.checkMtoolDownTf(temp);
    }
    /**
     * 处理异常处理单
     *
     * @param params row tf_code org_code mo_code
     */
    private void moMtMoExceHandle(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        //1.关闭该制令未处理的异常单
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("tf_code", row.getObject("tf_code"));
        // Closes every bs_exce_handle row whose doc_code is this mo_code and whose exce_hand_stat
        // is 0. The stat becomes 1, the completion date and user are the server time and current
        // user, and exce_hand_method records the new tf_code. Rows at any other stat are left
        // alone, so a second transfer does not overwrite earlier closures.
        temp.setObject("updated_date", masterDaoHelper.getServerDateTime());
        temp.setObject("updated_by", requestHelper.getUser().getUserCode());
        String sqlUp = "update bs_exce_handle set exce_hand_stat =1,exce_hand_cmp_date=:updated_date,\n" +
                "exce_hand_user=:updated_by,exce_hand_method=:tf_code \n" +
                "where org_code=:org_code and doc_code=:mo_code and exce_hand_stat=0";
        masterDaoHelper.update(sqlUp, temp);
    }
    /**
     * 邮资转移单转移
     *
     * @param params row tf_code tf_mo_stat
     */
    private void moMtMoPost(DataRow params) {
        moMtMoPostDownTf(params);
    }
    /**
     * 邮资下架
     *
     * @param params row tf_code tf_mo_stat
     */
    private void moMtMoPostDownTf(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        //1.按制令批量转移
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("post_tf_type", params.getObject("post_tf_type"));
        temp.setObject("tf_code", row.getObject("tf_code"));
        temp.setObject("row", row);
        if (params.existsAndNotEmpty("mo_code_t")) {
            temp.setObject("mo_code_t", params.getObject("mo_code_t"));
        }
        if (params.existsAndNotEmpty("wp_code")) {
            temp.setObject("wp_code", params.getObject("wp_code"));
        }
        if (params.existsAndNotEmpty("wu_code")) {
            temp.setObject("wu_code", params.getObject("wu_code"));
        }
        mesSmartTranService.checkPostDownTf(temp);
    }
    /**
     * 更新产线批次
     *
     * @param params row tf_code mo_hd
     */
    private void moMtMoUpBsMnLpn(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        //1.获取产线批次
        DataRow temp = new DataRowImpl();
        // bs_mn_lpn stores the mo_code in mn_code, so mo_hd.mo_code is bound as mn_code.
        temp.setObject("org_code", moHd.getObject("org_code"));
        temp.setObject("mn_code", moHd.getObject("mo_code"));
        temp.setObject("tf_code", row.getObject("tf_code"));
        temp.setObject("updated_by", requestHelper.getUser().getUserCode());
        temp.setObject("updated_date", masterDaoHelper.getServerDateTime());
        // Existence probe before the update; returns without writing when every row for this
        // mn_code already has a tf_code.
        String selectSql = "select 1 from bs_mn_lpn where org_code =:org_code and mn_code =:mn_code and tf_code is null ";
        if (!masterDaoHelper.hasData(selectSql, temp)) {
            return;
        }
        // Stamps tf_code only on the remaining rows. Rows that moMtMoUpTrBsMnLpn updated in step
        // 5.3 already carry this tf_code and no longer match tf_code is null, so this step reaches
        // batches that had no matching tb_result row.
        String sql = "update bs_mn_lpn set tf_code=:tf_code,updated_by=:updated_by,updated_date =:updated_date \n" +
                "where org_code =:org_code and mn_code =:mn_code and tf_code is null ";
        //1.1更新产线批次的转移单号
        masterDaoHelper.update(sql, temp);
    }
    /**
     * 更新预加载的不同料号的锁定或者时长
     *
     * @param params row tf_code  tb_result_db  mo_hd mo_hd_new
     */
    private void moMtMoUpTbResultDb(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // Nothing to do when tb_result_db was not cached.
        if (row.notExists("tb_result_db")) {
            return;
        }
        DataTable tbResultDb = row.getObject("tb_result_db", DataTable.class);
        // Also skips when the table is empty or its first row has an empty mo_code; only the first
        // row is tested here.
        if (tbResultDb.isEmpty() == true || tbResultDb.get(0).existsAndIsEmpty("mo_code")) {
            return;
        }
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // mo_hd_new is read for prod_code, so these rows take the product of the target mo_code_t,
        // while org_code comes from the source mo_hd.
        DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
        //1.获取数据
        DataTable adds = new DataTable();
        //2.组装转移物料明细
        tbResultDb.forEach((tbRow) -> {
            DataRowImpl add = new DataRowImpl();
            adds.add(add);
            // Each preload row becomes one bs_mo_tf_mtrl row with a new id; mo_code and the
            // location codes come from the preload row.
            add.setObject("bs_mo_tf_mtrl_id", uuidHelper.next());
            add.setObject("org_code", moHd.getObject("org_code"));
            add.setObject("mo_code", tbRow.getObject("mo_code"));
            // Unlike the tb_result path, mn_inc 0, lpn_id "-", lpn_mp_stat 0, tf_m_stat 4 and
            // is_check_qty n are set whatever the preload row holds.
            add.setObject("mn_inc", 0);
            add.setObject("prod_code", moHdNew.getObject("prod_code"));
            add.setObject("wp_code", tbRow.getObject("wp_code"));
            add.setObject("wu_code", tbRow.getObject("wu_code"));
            add.setObject("pl_code", tbRow.getObject("pl_code"));
            add.setObject("dev_code", tbRow.getObject("dev_code"));
            add.setObject("sub_code", tbRow.getObject("sub_code"));
            add.setObject("pos_code", tbRow.getObject("pos_code"));
            add.setObject("pos_type", tbRow.getObject("pos_type"));
            add.setObject("lpn_mp_stat", 0);
            add.setObject("mtrl_code", tbRow.getObject("mtrl_code"));
            add.setObject("is_main", tbRow.getObject("is_main"));
            add.setObject("main_code", tbRow.getObject("main_code"));
            add.setObject("tf_code", row.getObject("tf_code"));
            add.setObject("tf_m_stat", 4);
            add.setObject("lpn_id", "-");
            add.setObject("is_auto_bind", "n");
            add.setObject("is_check_qty", "n");
        });
        //3.1插入转移物料明细
        masterDaoHelper.insertTable("bs_mo_tf_mtrl", adds.getRows());
    }
    /**
     * 更新预加载的锁定或者时长
     *
     * @param params row tf_code
     */
    private void moMtMoUpTbResult(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // tb_result is read without an existence check, so moMtMoTbResult must already have stored
        // it.
        DataTable tbResutl = row.getObject("tb_result", DataTable.class);
        if (tbResutl.isEmpty()) {
            return;
        }
        // For each preload row, the matching bs_mn_lpn rows are updated first, then one
        // bs_mo_tf_mtrl row is inserted. Both calls read the same preload row and not each other's
        // output.
        tbResutl.forEach((b) -> {
            //1.更新产线批次的锁定或者时长
            moMtMoUpTrBsMnLpn(params, b);
            //2.更新线边仓是否锁定或者时长
            moMtMoUpTbResultBmtm(params, b);
        });
    }
    /**
     * 更新线边仓是否锁定或者时长
     *
     * @param params row tf_code
     */
    private void moMtMoUpTbResultBmtm(DataRow params, DataRowImpl tbRow) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        //1.获取数据
        DataRow add = new DataRowImpl();
        //2.组装转移物料明细
        add.setObject("bs_mo_tf_mtrl_id", uuidHelper.next());
        // org_code and mo_code come from params and prod_code from the source mo_hd; none of these
        // is in the copy list below.
        add.setObject("org_code", params.getObject("org_code"));
        add.setObject("mo_code", params.getObject("mo_code"));
        add.setObject("prod_code", moHd.getObject("prod_code"));
        add.setObject("is_auto_bind", "n");
        // lpn_mp_stat is derived from the preload tf_m_stat: 1 gives 4, 2 gives 1, 3 gives 6, and
        // any other value leaves it unset. For example, a row with tf_m_stat 2 is inserted with
        // lpn_mp_stat 1. moMtMoUpTrBsMnLpn applies the same mapping to bs_mn_lpn.
        if (1 == tbRow.getInt("tf_m_stat")) {
            add.setObject("lpn_mp_stat", 4);
        } else if (2 == tbRow.getInt("tf_m_stat")) {
            add.setObject("lpn_mp_stat", 1);
        } else if (3 == tbRow.getInt("tf_m_stat")) {
            add.setObject("lpn_mp_stat", 6);
        }
        String[] filed = new String[]{
                "mn_inc", "wp_code", "wu_code", "pl_code", "dev_code", "sub_code",
                "pos_code", "pos_type", "check_cause", "is_check_qty", "mp_stat_t", "pos_code_t",
                "sub_code_t", "mo_code_t", "dev_code_t", "pl_code_t", "wu_code_t", "wp_code_t",
                "remain_qty", "loss_qty", "used_qty", "tf_m_stat", "tf_code", "lpn_id", "lpn",
                "mtrl_code", "is_main", "main_code"
        };
        // BsUtils.copyNotBlankValue copies the listed fields from tbRow into add. lpn_mp_stat is
        // not in the list, so the value derived above stays.
        BsUtils.copyNotBlankValue(tbRow, add, filed);
        // tf_code is in the copy list, so the current document's tf_code from row is written
        // afterwards and takes precedence over any tf_code the preload row carried.
        if (row.existsAndNotEmpty("tf_code")) {
            add.setString("tf_code", row.getString("tf_code"));
        }
        //4.1插入转移物料明细
        masterDaoHelper.insertTable("bs_mo_tf_mtrl", add);
    }
    /**
     * 更新产线批次的锁定或者时长
     *
     * @param params row tf_code mo_hd
     */
    private void moMtMoUpTrBsMnLpn(DataRow params, DataRow tbRow) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // cal_res_type from mo_hd decides below whether the current wu_code is moved as well.
        int calResType = moHd.getInt("cal_res_type");
        //1.获取产线批次
        String sql = "select mn_inc, org_code, mn_code, mn_src_type, mn_out_by,\n" +
                "mn_out_date, lpn_id, lpn, out_store_code, out_storeloc_code,\n" +
                "mtrl_code, main_code, is_main, mtrl_spcl, lotno, sku_code,\n" +
                "is_cmp_sku, lpn_init_qty, lpn_out_stat, lpn_mp_stat, is_rcv,\n" +
                "rcv_by, rcv_date, is_wrqueue, bk_by, bk_date,\n" +
                "bk_type, is_rc, in_store_code, mn_out_way, is_out_qc, wp_code, \n" +
                "pl_code, dev_code, wu_code,\n" +
                "sub_code, pos_code, pos_type, dosage, is_bind, feeder_code, bind_by, \n" +
                "bind_date, unbind_by, unbind_date, ld_by, ld_date, lld_qty, ud_by,\n" +
                "ud_date, lud_qty, mn_code_t, wp_code_t, pl_code_t, dev_code_t,\n" +
                "wu_code_t, sub_code_t, pos_code_t, mp_stat_t, is_auto_bind,\n" +
                "is_check_qty, check_cause, is_online_check, online_check_by,\n" +
                "online_check_date, tf_code, tf_m_stat from \n" +
                "bs_mn_lpn where org_code =:org_code and mn_code =:mn_code and mn_inc =:mn_inc ";
        // Selects the bs_mn_lpn rows of this mo_code, bound as mn_code, with the preload row's
        // mn_inc. If none are found, nothing is updated for this preload row.
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));
        temp.setObject("mn_inc", tbRow.getObject("mn_inc"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            return;
        }
        DataTable ups = new DataTable();
        //1.1 更新产线批次的下次库存状态
        dts.forEach((oldLpn) -> {
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            // old_ keys carry the values just selected, paired with the new values in the same map
            // passed to updateTable.
            up.setObject("old_org_code", oldLpn.getObject("org_code"));
            up.setObject("old_mn_src_type", oldLpn.getObject("mn_src_type"));
            up.setObject("old_mn_code", oldLpn.getObject("mn_code"));
            up.setObject("old_tf_code", oldLpn.getObject("tf_code"));
            up.setObject("old_mn_inc", oldLpn.getObject("mn_inc"));
            up.setObject("tf_code", row.getObject("tf_code"));
            up.setObject("old_mp_stat_t", oldLpn.getObject("mp_stat_t"));
            up.setObject("mp_stat_t", tbRow.getObject("mp_stat_t"));
            up.setObject("old_tf_m_stat", oldLpn.getObject("tf_m_stat"));
            up.setObject("tf_m_stat", tbRow.getObject("tf_m_stat"));
            // Same 1→4, 2→1, 3→6 mapping as moMtMoUpTbResultBmtm.
            if (1 == tbRow.getInt("tf_m_stat")) {
                up.setObject("lpn_mp_stat", 4);
            } else if (2 == tbRow.getInt("tf_m_stat")) {
                up.setObject("lpn_mp_stat", 1);
            } else if (3 == tbRow.getInt("tf_m_stat")) {
                up.setObject("lpn_mp_stat", 6);
            }
            // old_lpn_mp_stat is added only when a new lpn_mp_stat was derived, so for tf_m_stat
            // outside 1 to 3 the map has neither key.
            if (up.exists("lpn_mp_stat")) {
                up.setObject("old_lpn_mp_stat", oldLpn.getObject("lpn_mp_stat"));
            }
            //1.2 下次库存
            up.setObject("old_mn_code_t", oldLpn.getObject("mn_code_t"));
            // The *_t columns take the target location from the preload row as it is, empty values
            // included, except sub_code_t below.
            up.setObject("mn_code_t", tbRow.getObject("mn_code_t"));
            up.setObject("old_wp_code_t", oldLpn.getObject("wp_code_t"));
            up.setObject("wp_code_t", tbRow.getObject("wp_code_t"));
            up.setObject("old_wu_code_t", oldLpn.getObject("wu_code_t"));
            up.setObject("wu_code_t", tbRow.getObject("wu_code_t"));
            up.setObject("old_pl_code_t", oldLpn.getObject("pl_code_t"));
            up.setObject("pl_code_t", tbRow.getObject("pl_code_t"));
            up.setObject("old_dev_code_t", oldLpn.getObject("dev_code_t"));
            up.setObject("dev_code_t", tbRow.getObject("dev_code_t"));
            up.setObject("old_sub_code_t", oldLpn.getObject("sub_code_t"));
            // sub_code_t rule: a non-empty preload sub_code_t wins; otherwise a non-empty
            // dev_code_t writes "-"; otherwise no new sub_code_t is set. For example, an empty
            // sub_code_t with dev_code_t present gives sub_code_t "-".
            if (tbRow.existsAndNotEmpty("sub_code_t")) {
                //如果存在实体口位，优先取实体口位
                up.setObject("sub_code_t", tbRow.getObject("sub_code_t"));
            } else if (tbRow.existsAndNotEmpty("dev_code_t")) {
                //如果存在设备编号，口位需要清空
                up.setObject("sub_code_t", "-");
            }
            up.setObject("old_pos_code_t", oldLpn.getObject("pos_code_t"));
            up.setObject("pos_code_t", tbRow.getObject("pos_code_t"));
            //1.3 是否锁定或者时长
            up.setObject("old_is_check_qty", oldLpn.getObject("is_check_qty"));
            // is_check_qty and check_cause are overwritten from the preload row, with the previous
            // values kept.
            up.setObject("is_check_qty", tbRow.getObject("is_check_qty"));
            //1.4 原因
            up.setObject("old_check_cause", oldLpn.getObject("check_cause"));
            up.setObject("check_cause", tbRow.getObject("check_cause"));
            //1.5 当前站点
            if (calResType == 2 && tbRow.existsAndNotEmpty("wu_code")) {
                // wu_code moves only when mo_hd.cal_res_type is 2 and the preload row has a
                // wu_code; otherwise the current wu_code is left unchanged.
                up.setObject("old_wu_code", oldLpn.getObject("wu_code"));
                up.setObject("wu_code", tbRow.getObject("wu_code"));
            }
        });
        //2.1更新产线批次
        if (ups.isNotEmpty()) {
            // One batch update for all rows selected for this mn_inc.
            masterDaoHelper.updateTable("bs_mn_lpn", ups.getRows());
        }
    }
    /**
     * 更新上料记录的转移单号
     *
     * @param params row tf_code
     */
    private void moMtMoUpMaterial(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        //1.更新未转移的上料记录
        String sqlUp = "update mes_mo_mtrl_ld set tf_code=:tf_code,updated_by =:updated_by,updated_date=:updated_date \n" +
                "where org_code=:org_code and mo_code=:mo_code and tf_code is null ";
        DataRow up = new DataRowImpl();
        // Stamps tf_code on every mes_mo_mtrl_ld row of this mo_code that had none, the same
        // condition moMtMo used to fill mes_mo_mtrl_lds. Afterwards those rows no longer match
        // that query.
        up.setObject("tf_code", row.getObject("tf_code"));
        up.setObject("org_code", moHd.getObject("org_code"));
        up.setObject("mo_code", moHd.getObject("mo_code"));
        up.setObject("updated_by", requestHelper.getUser().getUserCode());
        up.setObject("updated_date", masterDaoHelper.getServerDateTime());
        masterDaoHelper.update(sqlUp, up);
    }
    /**
     * 5.校验料号信息
     *
     * @param params row tb_result tf_code mo_hd mo_code_t mtrl_tf_type tf_mo_stat s_time
     */
    private void checkMaterial(DataRow params) {
        // Receives params whole; the row keys listed above must be cached by the earlier steps
        // before it runs.
        mesSmartTranService.checkMaterial(params);
    }
    /**
     * 4.2获取物料转移所需的sql
     *
     * @param params 新生成的预加载的数据集
     */
    private void moMtMoTbResult(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        //1获取预加载需要的数据
        DataRow temp = new DataRowImpl();
        // mo_code_t, mtrl_tf_type and tf_mo_stat are copied even when absent, while the wu and wp
        // arrays and codes are copied only when non-empty.
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("mo_code_t", params.getObject("mo_code_t"));
        temp.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
        temp.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        if (params.existsAndNotEmpty("wu_array")) {
            temp.setObject("wu_array", params.getObject("wu_array"));
        }
        if (params.existsAndNotEmpty("wu_code")) {
            temp.setObject("wu_code", params.getObject("wu_code"));
        }
        if (params.existsAndNotEmpty("wp_array")) {
            temp.setObject("wp_array", params.getObject("wp_array"));
        }
        if (params.existsAndNotEmpty("wp_code")) {
            temp.setObject("wp_code", params.getObject("wp_code"));
        }
        // queryCommStatements receives fns_mo_flg y on this path. Its result must carry tb_result
        // and tb_result_db, which are copied into row for steps 5.1 to 5.4.
        temp.setObject("fns_mo_flg", "y");
        DataRow dataRow = mesPreTranService.queryCommStatements(temp);
        row.setObject("tb_result", dataRow.getObject("tb_result"));
        row.setObject("tb_result_db", dataRow.getObject("tb_result_db"));
    }
    /**
     * 4.1新增制令转移单
     *
     * @param params row  mo_hd  mo_code_t mtrl_tf_type tf_mo_stat s_time
     */
    private void moMtAddBsMoTf(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // Needs mo_hd and mo_sched_hd from moMtMo; pl_code comes from mo_sched_hd, not mo_hd.
        DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
        //1.1获取单号
        DataRow in = new DataRowImpl();
        DataRow selParams = new DataRowImpl();
        selParams.setObject("org_code", moHd.getObject("org_code"));
        // The document number comes from the BS_TF_CODE numbering rule of this org_code.
        selParams.setObject("dn_rule_code", "BS_TF_CODE");
        String tfCode = bsService.createCode(selParams);
        in.setObject("tf_code", tfCode);
        in.setObject("org_code", moHd.getObject("org_code"));
        in.setObject("mo_code", moHd.getObject("mo_code"));
        in.setObject("prod_code", moHd.getObject("prod_code"));
        in.setObject("pl_code", moSchedHd.getObject("pl_code"));
        in.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
        in.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        // New documents start with both is_rx_bind flags set to n and tf_stat 1; moMtMoTf later
        // raises tf_stat to 2.
        in.setObject("is_rx_bind_k", "n");
        in.setObject("is_rx_bind_c", "n");
        //草稿
        in.setObject("tf_stat", 1);
        in.setObject("btf_user", requestHelper.getUser().getUserCode());
        // btf_user and btf_date record when the document was opened; moMtMoTf adds tf_user and
        // tf_date at the end.
        in.setObject("btf_date", masterDaoHelper.getServerDateTime());
        in.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        in.setObject("post_tf_type", params.getObject("post_tf_type"));
        //1.2针对转制工单的新制令和产线
        if (params.existsAndNotEmpty("mo_code_t")) {
            // mo_hd_new and mo_sched_hd_new exist only because moMtMo loaded them under the same
            // mo_code_t condition; the target code is read from the loaded row.
            DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
            in.setObject("mo_code_t", moHdNew.getObject("mo_code"));
            in.setObject("prod_code_t", moHdNew.getObject("prod_code"));
            DataRow moSchedHdNew = row.getObject("mo_sched_hd_new", DataRow.class);
            in.setObject("pl_code_t", moSchedHdNew.getObject("pl_code"));
        }
        in.setObject("remark", messageHelper.get("mes.msg.0289"));
        //2.1插入转移单
        masterDaoHelper.insertTable("bs_mo_tf", in);
        // Written only after the insert; every later step of upMoMtrlTran reads tf_code from row.
        row.setObject("tf_code", tfCode);
    }
    /**
     * 3.获取制令数据
     *
     * @param params org_code mo_code mo_code_t
     */
    private void moMtMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        //1.1获取制令
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_hd", dataRow);
        //1.2获取制令扩展
        in.clear();
        in.setObject("model_code", "bs_mo_sched");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1);
        DataRow moSchedHd = checkHelper.checkData(in);
        row.setObject("mo_sched_hd", moSchedHd);
        //1.3获取未转移的上料记录
        in.clear();
        // The untransferred load records are cached as mes_mo_mtrl_lds before moMtMoUpMaterial
        // stamps them with tf_code.
        in.setObject("org_code", dataRow.getObject("org_code"));
        in.setObject("mo_code", dataRow.getObject("mo_code"));
        String sql = "select ld_inc, org_code, mn_inc, mo_code, prod_code, wp_code,\n" +
                "pl_code, dev_code, wu_code, sub_code, pos_code, pos_type, mtrl_code,\n" +
                "mtrl_spcl, dosage, is_main, main_code, lpn_id, lpn, ld_stat,\n" +
                "feeder_code, ld_qty, ld_by, ld_date, used_qty, loss_qty, remain_qty,\n" +
                "suck_qty, ud_by, ud_date, tf_code, tf_m_stat, tf_mod_qty, mod_used_qty,\n" +
                "is_ld_qc, ld_qc_code, ld_qc_qlty, sku_code, chkqty_stat\n" +
                "from mes_mo_mtrl_ld \n" +
                "where org_code=:org_code and mo_code=:mo_code and tf_code is null ";
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("mes_mo_mtrl_lds", dts);
        //1.4针对转制工单的新制令和产线
        if (params.existsAndNotEmpty("mo_code_t")) {
            // The target mo_code_t gets the same two lookups under the same org_code, cached as
            // mo_hd_new and mo_sched_hd_new.
            in.clear();
            //1.4.1获取制令
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code_t"));
            in.setLong("check_type", 1);
            DataRow dataRowNew = checkHelper.checkData(in);
            row.setObject("mo_hd_new", dataRowNew);
            //1.4.2获取制令扩展
            in.clear();
            in.setObject("model_code", "bs_mo_sched");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code_t"));
            in.setLong("check_type", 1);
            DataRow moSchedHdNew = checkHelper.checkData(in);
            row.setObject("mo_sched_hd_new", moSchedHdNew);
        }
    }
    /**
     * 1.1参数
     *
     * @param params org_code mo_code tf_mo_stat  mtrl_tf_type mtool_tf_type post_tf_type
     */
    private void moMtParams(DataRow params) {
        // Requires the four transfer type codes as well as org_code and mo_code, since they are
        // written to bs_mo_tf and passed to the delegated steps.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type",
                "post_tf_type"}, 3);
    }
    /**
     * 1.1校验数据
     *
     * @param params org_code mo_code
     */
    private void checkBreMoData(DataRow params) {
        DataRow in = new DataRowImpl();
        //1.1获取制令
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        // The check flags are passed to checkData as a sum; checkData interprets them.
        in.setLong("check_type", 1 + 2048 + 4096);
        DataRow dataRow = checkHelper.checkData(in);
        // A row without tf_lock_date was never locked and passes. The clock is the database
        // server's, the same one upMoTfMo used for the lock date, and a lock date later than
        // server time gives a negative difference that also throws.
        if (dataRow.existsAndNotEmpty("tf_lock_date")) {
            Date serverDateTime = masterDaoHelper.getServerDateTime();
            Date tfLockDate = dataRow.getDate("tf_lock_date");
            //相差毫秒
            long currTime = serverDateTime.getTime() - tfLockDate.getTime();
            //1.1校验锁定时间（3分钟内不能重复转移）
            if (currTime < 3 * 60 * 1000) {
                // Example: a lock at 10:00:00 with server time 10:02:30 gives 150000 ms, below
                // 180000 (3 × 60 × 1000), so this throws mes.msg.0319; at 10:03:00 the difference
                // is exactly 180000 and passes.
                String msg = messageHelper.getAsFormat("mes.msg.0319", dataRow.getObject("mo_code"));
                throw new BusinessException(msg);
            }
        }
    }
    /**
     * 1.1 输入参数
     *
     * @param params org_code mo_code
     */
    private void checkBreMoParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3);
    }
    /**
     * 校验制令转移锁定时间
     *
     * @param params row mo_hd
     */
    private void ckMoTfStatLock(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // Same rule and message as checkBreMoData, but applied to the mo_hd cached by
        // ckMoTfStatMo, so that method must run first.
        if (moHd.existsAndNotEmpty("tf_lock_date")) {
            Date serverDateTime = masterDaoHelper.getServerDateTime();
            Date tfLockDate = moHd.getDate("tf_lock_date");
            //相差毫秒
            long currTime = serverDateTime.getTime() - tfLockDate.getTime();
            //1.1校验锁定时间（3分钟内不能重复转移）
            if (currTime < 3 * 60 * 1000) {
                String msg = messageHelper.getAsFormat("mes.msg.0319", moHd.getObject("mo_code"));
                throw new BusinessException(msg);
            }
        }
    }
    /**
     * 3.获取制令
     *
     * @param params org_code mo_code
     */
    private void ckMoTfStatMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        //1.1获取制令
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        // Flag 8 is added to the set checkBreMoData uses; the loaded row replaces any mo_hd
        // already in row.
        in.setLong("check_type", 1 + 8 + 2048 + 4096);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_hd", dataRow);
    }
    /**
     * 1.输入参数
     *
     * @param params org_code mo_code tf_mo_stat mtrl_tf_type mtool_tf_type post_tf_type
     */
    private void ckMoTfStatParams(DataRow params) {
        // Same required keys as moMtParams, so a request that passes this check also passes the
        // save-time check.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "tf_mo_stat", "mtrl_tf_type",
                "mtool_tf_type", "post_tf_type"}, 3);
    }
    /**
     * 2.获取缓存
     *
     * @param params row s_time
     */
    private void ckMoTfStatCache(DataRow params) {
        // Same as upMoTfBsMoCache: creates row if it is missing and fixes s_time once, from params
        // or the JVM clock.
        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
        DataRow row = params.getObject("row", DataRow.class);
        //1.获取开始时间
        if (row.notExists("s_time")) {
            if (params.existsAndNotEmpty("s_time")) {
                row.setDate("s_time", params.getDate("s_time"));
            } else {
                row.setDate("s_time", new Date());
            }
        }
    }
}
