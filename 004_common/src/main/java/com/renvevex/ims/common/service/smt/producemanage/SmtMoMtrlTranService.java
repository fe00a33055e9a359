/*
 * Converts a manufacturing order (work order). It locks the order, converts its materials,
 * barcodes, tools, devices and operation data, then unlocks it and writes the business log. All
 * steps share one params DataRow. Its nested "row" holds cached state such as s_time, mo_hd,
 * mo_sched_hd, mo_smt_hd, the target order rows, tb_result and tf_code, so later steps read what
 * earlier steps stored. upMoMtrlTran must keep its order: moMtMo loads the order rows and
 * moMtAddBsMoTf creates tf_code before any step that writes tf_code. checkBeforeTf, checkMoTfStat
 * and checkBreMo only validate; upMoTfBsMo sets the conversion lock, and lastTranTfMoLog clears it
 * and logs values cached in row.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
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
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtMoMtrlTranService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsService bsService;

    /**
     * Supplies tb_result and tb_result_db through queryCommStatements in moMtMoTbResult.
     */
    @Autowired
    private SmtPreTranService smtPreTranService;

    @Autowired
    private MesSmartTranService mesSmartTranService;

    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;

    @Autowired
    private SmtIntelligenceTranService smtIntelligenceTranService;

    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    @Autowired
    private SmtPreTranCommonService smtPreTranCommonService;

    /**
     * Hooks for open-API callers: checkBeforeTf calls two check hooks and upMoMtrlTran calls a
     * save hook, each wrapped in checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    /**
     * 执行工单转换
     */
    @MasterTransactional
    public void upMoTfBsMo(DataRow params) {
        //检查参数
        this.upMoTfBsMoParams(params);
        //缓存一些计算的数据,用于后续返给前端
        this.upMoTfBsMoCache(params);
        //验证、获取工单信息
        this.upMoTfBsMoGetBsMo(params);
        //修改工单转换状态
        this.upMoTfMo(params);
    }

    /**
     * 工单转换（包括转换物料、工装设备、操作数据）
     */
    @MasterTransactional
    public void upMoMtrlTran(DataRow params) {
        //检查参数
        this.moMtParams(params);
        //缓存一些计算的数据,用于后续返给前端
        this.upMoTfBsMoCache(params);
        //获取工单相关信息
        this.moMtMo(params);
        //新增工单转换主表
        this.moMtAddBsMoTf(params);
        //计算 待转换物料资料 数据
        this.moMtMoTbResult(params);
        //清除工单预留的物料数据
        this.moMtrlTranSl(params);
        //检查物料
        this.checkMaterial(params);
        //更新工单转换发料状态
        this.moMtMoUpMaterial(params);
        //更新工单转换物料记录转换状态、使用、条码绑定情况
        this.moMtMoUpTbResult(params);
        //转换物料刷新批次以及消耗情况
        this.moMtMoUpTbResultDb(params);
        //更新工单条码转换状态
        this.moMtMoUpBsMnLpn(params);
        //修改工单转换记录状态
        this.moMtMoTf(params);
        //转换工装夹具，下机
        this.moMtrlTranMtoolDown(params);
        //转换设备，释放工单设备
        this.moMtrlTranUpDev(params);
        //转换工单操作数据
        this.moMtMoPost(params);
        //工单转换处理异常
        this.moMtMoExceHandle(params);
        //转换工装夹具 离开人员
        this.moMtMoMtool(params);
        //更新 工单流转机工单数据以及日志
        this.moMtMoSmartTranTf(params);
        //api开放工单转换保存后回调方法
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtFnsMoMtrlTranSaveForApi(params));
    }

    /**
     * 检查释放工单记录检查
     */
    public void checkBreMo(DataRow params) {
        //检查传入参数
        this.checkBreMoParams(params);
        //检查数据
        this.checkBreMoData(params);

    }


    // 修改工单转换锁定状态
    private void upMoTfMo(DataRow params) {
        // Relies on the mo_hd that upMoTfBsMoGetBsMo cached just before in upMoTfBsMo.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        // 修改索
        up.setObject("old_org_code", moHd.getObject("org_code"));
        up.setObject("old_mo_code", moHd.getObject("mo_code"));
        up.setObject("old_is_tf_lock", moHd.getObject("is_tf_lock"));
        // 修改值
        up.setObject("is_tf_lock", "y");
        // The lock time uses the database server clock, the same clock that checkBreMoData and
        // ckMoTfStatLock compare against for the 3-minute window.
        up.setObject("tf_lock_date", masterDaoHelper.getServerDateTime());
        // 发起修改
        masterDaoHelper.updateTable("bs_mo", up);
        // The business log repeats the update values under bs_mo, with a remark built from the
        // four conversion types.
        BsLogDto bsLogDto = new BsLogDto();
        // 添加业务日志
        bsLogDto.getBody().setObject("org_code", moHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");// 本节点
        bsLogDto.getBody().setObject("doc_code", moHd.getObject("mo_code"));//单据编码
        bsLogDto.getBody().setObject("doc_src_type", 3);//单据来源
        //备注
        String msg = messageHelper.getAsFormat("mes.msg.0288",
                columnMapHelper.getColumnValueName("tf_mo_stat", params.getInt("tf_mo_stat")),
                columnMapHelper.getColumnValueName("mtrl_tf_type", params.getInt("mtrl_tf_type")),
                columnMapHelper.getColumnValueName("mtool_tf_type", params.getInt("mtool_tf_type")),
                columnMapHelper.getColumnValueName("post_tf_type", params.getInt("post_tf_type")));
        bsLogDto.getBody().setObject("remark", msg);
        //添加修改的内容
        DataRow otherBsLogRow = bsLogDto.add("bs_mo");
        // 添加修改值
        otherBsLogRow.addAll(up);
        bsService.insertBsDocLog(bsLogDto);
    }


    // 验证、获取工单信息
    private void upMoTfBsMoGetBsMo(DataRow params) {
        // Skips the lookup when mo_hd is already cached, e.g. when checkMoTfStat stored it earlier
        // on the same params object.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.exists("mo_hd")) {
            return;
        }
        DataRow in = new DataRowImpl();
        // 验证
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        // The checked bs_mo record becomes the mo_hd that upMoTfMo reads next.
        DataRow dataRow = checkHelper.checkData(in);
        // 放入结果集
        row.setObject("mo_hd", dataRow);
    }


    //缓存一些计算的数据,用于后续返给前端
    private void upMoTfBsMoCache(DataRow params) {
        // Creates the shared row holder on first use; every later step reads and writes its cached
        // values through it.
        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
        DataRow row = params.getObject("row", DataRow.class);
        // s_time is set only once: a caller-supplied s_time wins, otherwise the local current
        // time, and repeat calls keep the first value; upSmartTranTfComAddLog later measures
        // elapsed time from it.
        if (row.notExists("s_time")) {
            if (params.existsAndNotEmpty("s_time")) {
                row.setDate("s_time", params.getDate("s_time"));
            } else {
                row.setDate("s_time", new Date());
            }
        }
    }

    // 检查参数
    private void upMoTfBsMoParams(DataRow params) {
        // All six keys are required before upMoTfBsMo does anything else.
        checkHelper.checkParams(params, (new String[]{"org_code", "mo_code", "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type"}), 3L);
    }

    //工单释放物料
    private void moMtrlTranSl(DataRow params) {
        // Releases material reserved for this order before checkMaterial and the status updates
        // that follow in upMoMtrlTran.
        DataRow temp = new DataRowImpl();
        temp.setObject("aorg_code", params.getObject("org_code"));
        temp.setObject("amo_code", params.getObject("mo_code"));
        temp.setObject("remove_tag", 2);
        temp.setObject("aremark", messageHelper.get("smt.msg.0915"));
        smtRelieveCommonService.smtRemovePreSL(temp);
    }


    // 转换设备
    private void moMtrlTranUpDev(DataRow params) {
        // Frees the devices bound to this order on its scheduled line; mo_sched_hd comes from
        // moMtMo.
        DataRow row = params.getObject("row", DataRow.class);
        //工单返工设备
        String sql = "select a.moeam_inc,c.org_code,c.dev_code,c.pl_code,c.dev_stat,a.is_rel_mo,a.rel_by\n" +
                "from bs_dev c \n" +
                "  inner join mes_mo_eam a on a.org_code=c.org_code and a.eam_code=c.dev_code and a.eam_src= 1\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code\n" +
                "  and a.is_rel_mo='y' and a.pl_code=:pl_code ";
        // The query only picks mes_mo_eam links with eam_src 1 that still show is_rel_mo 'y' and
        // whose pl_code equals the schedule's line, so links on other lines stay as they are.
        DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.addAll(moSchedHd, "org_code", "mo_code", "pl_code");
        DataTable dts = masterDaoHelper.select(sql, temp);
        // No bound device means nothing to release and no update.
        if (dts.isEmpty()) {
            return;
        }
        DataTable eams = new DataTable();
        DataTable devs = new DataTable();
        // Each result row yields two updates: the mes_mo_eam link is marked released with the
        // current user and server time, and the device gets dev_stat 2. Both tables are then
        // updated in one batch each.
        dts.forEach(k -> {
                    //修改mes_mo_eam.is_rel_mo='n'
                    DataRowImpl eam = new DataRowImpl();
                    eams.add(eam);
                    eam.setObject("old_moeam_inc", k.getObject("moeam_inc"));
                    eam.setObject("old_is_rel_mo", k.getObject("is_rel_mo"));
                    eam.setObject("is_rel_mo", "n");
                    eam.setObject("old_rel_by", k.getObject("rel_by"));
                    eam.setObject("rel_by", requestHelper.getUser().getUserCode());
                    eam.setObject("rel_date", masterDaoHelper.getServerDateTime());
                    //清空设备产线并修改设备状态
                    DataRowImpl up = new DataRowImpl();
                    devs.add(up);
                    up.setObject("old_org_code", k.getObject("org_code"));
                    up.setObject("old_dev_code", k.getObject("dev_code"));
                    // Clearing pl_code detaches the device from the line the order ran on.
                    up.setObject("pl_code", null);
                    up.setObject("old_pl_code", k.getObject("pl_code"));
                    up.setObject("old_dev_stat", k.getObject("dev_stat"));
                    up.setObject("dev_stat", 2);
                }
        );
        if (devs.isNotEmpty()) {
            masterDaoHelper.updateTable("bs_dev", devs.getRows());
        }
        if (eams.isNotEmpty()) {
            masterDaoHelper.updateTable("mes_mo_eam", eams.getRows());
        }
    }


    // 转换工装夹具 下机
    private void moMtrlTranMtoolDown(DataRow params) {
        // Takes each tool with mmd_type 2 or 3 that is still bound to this order off line through
        // the equipment service; unlike moMtrlTranUpDev it filters by order only, not by line.
        DataRow row = params.getObject("row", DataRow.class);
        // 工单返工工装夹具
        String sql = "select c.moeam_inc,a.mtool_code,b.mmd_type \n" +
                "from bs_mtool a \n" +
                "  inner join bs_mtool_md b on a.org_code=b.org_code and a.mmd_code=b.mmd_code\n" +
                "  inner join mes_mo_eam c on a.org_code=c.org_code and c.eam_code=a.mtool_code and c.eam_src=2\n" +
                "where b.mmd_type in(2,3)\n" +
                "  and c.org_code=:org_code and c.mo_code=:mo_code\n" +
                "  and c.is_rel_mo='y'";
        // temp first binds the query parameters and is later reused as the request for each
        // off-line call.
        DataRow temp = new DataRowImpl();
        temp.addAll(params, "org_code", "mo_code");
        DataTable dts = masterDaoHelper.select(sql, temp);
        // This query finds the mes_mo_eam row of this order for each tool.
        // Every row of dts meets all of its conditions, so the filter below always has at least
        // one match and get(0) cannot run on an empty list.
        String eamSql = "select eam.* from mes_mo_eam eam\n" +
                "left join bs_mtool mtool on mtool.org_code = eam.org_code and mtool.mtool_code = eam.eam_code \n" +
                "left join bs_mtool_md bm on bm.org_code = mtool.org_code and bm.mmd_code = mtool.mmd_code \n" +
                "where bm.mmd_type in (2,3) and eam.eam_src = 2 and eam.is_rel_mo = 'y' and eam.org_code =:org_code and eam.mo_code =:mo_code";
        DataTable eamDts = masterDaoHelper.select(eamSql, temp);
        dts.forEach(j -> {
                    //更新相关信息
                    List<DataRowImpl> mtools = eamDts.stream().filter(k -> j.getString("mtool_code").equals(k.getString("eam_code"))).collect(Collectors.toList());
                    // Clearing temp on each pass keeps a previous tool's agw_code or agd_code out
                    // of the next call.
                    temp.clear();
                    temp.setObject("aorg_code", params.getObject("org_code"));
                    temp.setObject("dseam", mtools.get(0));
                    temp.setObject("atf_code", mtools.get(0));
                    // moMtAddBsMoTf has already stored tf_code in row, so within upMoMtrlTran
                    // atf_code is replaced by that conversion code.
                    if (row.existsAndNotEmpty("tf_code")) {
                        String tfCode = row.getString("tf_code");
                        temp.setObject("atf_code", tfCode);
                    }
                    // mmd_type 2 goes through smtGwOffLineById and 3 through smtGdOffLineById; the
                    // query returns no other type.
                    if (2 == j.getInt("mmd_type")) {
                        //2-治具
                        //下机到“过渡地点”
                        temp.setObject("agw_code", j.getObject("mtool_code"));
                        smtEquipCommonService.smtGwOffLineById(temp);
                    }
                    if (3 == j.getInt("mmd_type")) {
                        //3-卡尺，量规
                        //下机到封存仓库
                        temp.setObject("agd_code", j.getObject("mtool_code"));
                        smtEquipCommonService.smtGdOffLineById(temp);
                    }
                }
        );
    }


    // 修改工单转换记录状态
    private void moMtMoTf(DataRow params) {
        // Marks the bs_mo_tf record created by moMtAddBsMoTf as converted: tf_stat goes from 1 to
        // 2, the current user and server time are set, and the tool and operation conversion types
        // are written from params.
        DataRow row = params.getObject("row", DataRow.class);
        Date startTime = masterDaoHelper.getServerDateTime();
        DataRow in = new DataRowImpl();
        // 验证
        in.setObject("model_code", "bs_mo_tf");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("tf_code", row.getObject("tf_code"));
        in.setLong("check_type", 1L);
        // Re-reads the record by its tf_code so that the old_ values match what is stored now.
        DataRow dataRow = checkHelper.checkData(in);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", dataRow.getObject("org_code"));
        up.setObject("old_mo_code", dataRow.getObject("mo_code"));
        up.setObject("old_tf_code", dataRow.getObject("tf_code"));
        //已转换
        up.setObject("old_tf_stat", dataRow.getObject("tf_stat"));
        up.setObject("tf_stat", 2);
        //转换人员、转换时间
        up.setObject("old_tf_user", dataRow.getObject("tf_user"));
        up.setObject("tf_user", requestHelper.getUser().getUserCode());
        up.setObject("old_tf_date", dataRow.getObject("tf_date"));
        up.setObject("tf_date", startTime);
        // 工装夹具转换状态
        up.setObject("old_mtool_tf_type", dataRow.getObject("mtool_tf_type"));
        up.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        // 操作转换状态
        up.setObject("old_post_tf_type", dataRow.getObject("post_tf_type"));
        up.setObject("post_tf_type", params.getObject("post_tf_type"));
        // 发起修改
        masterDaoHelper.updateTable("bs_mo_tf", up);
    }


    // 智能流转机工单转换
    private void moMtMoSmartTranTf(DataRow params) {
        //更新 工单转换状态
        this.upStTranTfMoStat(params);
        //添加工单转换日志
        this.upSmartTranTfComAddLog(params);
    }


    /* 最后 添加工单转换日志 */
    public void lastTranTfMoLog(DataRow params) {
        //更新 锁定状态、工单转换锁定状态
        this.upStTranTfMoLock(params);
        //添加工单转换业务日志
        this.upStTfBsDocLog(params);
    }


    //添加工单转换日志
    private void upSmartTranTfComAddLog(DataRow params) {
        // Writes an order log line: the optional wp_code and wu_code labels, joined by ' 、 ' when
        // both exist, then mes.msg.0206 with a start time, an end time and the elapsed seconds.
        DataRow row = params.getObject("row", DataRow.class);
        Date startTime = masterDaoHelper.getServerDateTime();
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("doc_code", params.getObject("mo_code"));
        String msgs = "";
        if (params.existsAndNotEmpty("wp_code")) {
            msgs = msgs + messageHelper.getColumn("wp_code") + ":" + params.getObject("wp_code");
        }
        if (params.existsAndNotEmpty("wu_code")) {
            if (msgs.length() > 0) {
                msgs = msgs + " 、 ";
            }
            msgs = msgs + messageHelper.getColumn("wu_code") + ":" + params.getObject("wu_code");
        }
        Date sTime = row.getDate("s_time");
        Date eTime = new Date();
        // Elapsed time runs from the cached s_time to now on the local clock. Example: s_time
        // 10:00:00 and now 10:00:07 give 7000 ms, shown as 7000/1000 = 7 seconds. The printed end
        // time is the server start time plus those 7 seconds.
        long resultTime = eTime.getTime() - sTime.getTime();
        long tempStartTime = startTime.getTime() + resultTime;
        String v1 = DateTimeUtils.format(startTime, "yyyy-MM-dd HH:mm:ss");
        String v2 = DateTimeUtils.format(new Date(tempStartTime), "yyyy-MM-dd HH:mm:ss");
        String msg = messageHelper.getAsFormat("mes.msg.0206", v1, v2, NumberUtils.divide(BigDecimal.valueOf(resultTime), 1000));
        logParams.setObject("remark", msgs + msg);
        masterDaoHelper.insertImsLog(logParams);
    }


    /**
     * 添加工单转换业务日志
     */
    private void upStTfBsDocLog(DataRow params) {
        // Needs the bs_mo_log value cached by upStTranTfMoLock, which is why lastTranTfMoLog runs
        // that method first.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
        bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        //修改对象值
        DataRow bsMoLog = row.getObject("bs_mo_log", DataRow.class);
        DataRow otherBsLogRow = bsLogDto.add("bs_mo");
        otherBsLogRow.setObject("is_tf_lock", bsMoLog.getObject("is_tf_lock"));
        otherBsLogRow.setObject("tf_lock_date", bsMoLog.getObject("tf_lock_date"));

        // 修改了物料欠套状态
        if (row.exists("is_mtrlover_temp")) {
            DataRow mtRow = row.getObject("is_mtrlover_temp", DataRow.class);
            otherBsLogRow.setObject("is_mtrlover", mtRow.getObject("is_mtrlover"));
            // Removing the cached values keeps a later call on the same params from logging them
            // again.
            row.remove("is_mtrlover_temp");
        }
        bsService.insertBsDocLog(bsLogDto);
        //清除临时数据
        row.remove("bs_mo_log");
    }


    /**
     * 更新 锁定状态、工单转换锁定状态
     */
    private void upStTranTfMoLock(DataRow params) {
        // Clears the lock that upMoTfMo set: is_tf_lock goes back to 'n' and tf_lock_date is
        // emptied, so the 3-minute checks no longer block the order.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mo_code", params.getObject("mo_code"));
        up.setObject("old_is_tf_lock", moHd.getObject("is_tf_lock"));
        up.setObject("is_tf_lock", "n");
        up.setObject("tf_lock_date", null);
        masterDaoHelper.updateTable("bs_mo", up);
        //缓存日志对象值，用于后续生成日志
        row.setObject("bs_mo_log", up);
    }


    /**
     * 更新工单转换状态
     */
    private void upStTranTfMoStat(DataRow params) {
        // Reloads the order so its current mo_stat is seen and caches it as mo_hd_temp for
        // upStTfMoBsMnLpnStat; work continues only when mo_stat is 4.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        //根据工单编码获取工单信息
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_hd_temp", dataRow);

        // 工单状态不为4时不处理
        if (4 != dataRow.getInt("mo_stat")) {
            return;
        }

        this.upStTfMoBsMnLpnStat(params, row);
    }


    /**
     * 更新 更新条码转换状态
     */
    private void upStTfMoBsMnLpnStat(DataRow params, DataRow row) {
        // 更新bs_mn_lpn结果集
        this.upStTfMoBsMnLpn(params, row);
        // bs_mn_lpns was filled by upStTfMoBsMnLpn just above.
        DataTable bsMnLpns = row.getObject("bs_mn_lpns", DataTable.class);
        if (bsMnLpns.isNotEmpty()) {
            // lpn_mp_stat 1, 4 and 6 are the values that moMtMoUpTrBsMnLpn assigns for tf_m_stat
            // 2, 1 and 3. If any barcode of the order holds one of them, is_mtrlover is left
            // alone. Example: statuses [3, 0] go on, while [3, 4] return here.
            List<DataRowImpl> stats = bsMnLpns.stream().filter(b -> b.getInt("lpn_mp_stat") == 1
                    || b.getInt("lpn_mp_stat") == 4
                    || b.getInt("lpn_mp_stat") == 6
            ).collect(Collectors.toList());
            if (stats.size() > 0) {
                return;
            }
        }
        //  更新工单欠套状态
        DataRow dataRow = null;
        // Within this class upStTranTfMoStat always sets mo_hd_temp before calling; the else
        // branch reloads the order otherwise.
        if (row.existsAndNotEmpty("mo_hd_temp")) {
            dataRow = row.getObject("mo_hd_temp", DataRow.class);
        } else {
            DataRow in = new DataRowImpl();
            // 验证
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1L);
            dataRow = checkHelper.checkData(in);
        }
        // An order already flagged 'y' gets no update and no log entry.
        if ("y".equals(dataRow.getString("is_mtrlover"))) {
            return;
        }
        row.setObject("mo_hd_lover", dataRow);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", dataRow.getObject("org_code"));
        up.setObject("old_mo_code", dataRow.getObject("mo_code"));
        up.setObject("old_is_mtrlover", dataRow.getObject("is_mtrlover"));
        up.setObject("is_mtrlover", "y");
        // The update row is cached as is_mtrlover_temp so that upStTfBsDocLog can add is_mtrlover
        // to the business log later.
        masterDaoHelper.updateTable("bs_mo", up);
        //缓存日志对象值，用于后续生成日志
        row.setObject("is_mtrlover_temp", up);
    }

    //更新bs_mn_lpn结果集
    private void upStTfMoBsMnLpn(DataRow params, DataRow row) {
        // Loads every barcode record with mn_src_type 2 whose mn_code is this order's code,
        // whatever its status.
        String sql = "select * from bs_mn_lpn where org_code =:org_code and mn_src_type = 2 and mn_code =:mn_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("bs_mn_lpns", dts);
    }


    // 转换工装夹具 转换工装夹具 离开人员
    private void moMtMoMtool(DataRow params) {
        // 收货仓库
        this.moMtMoMtoolDownTf(params);
    }


    // 转换 收货仓库
    private void moMtMoMtoolDownTf(DataRow params) {
        // Passes the order codes, the tool conversion type, tf_code and the shared row to
        // mesSmartTranService. mo_code_t, wp_code and wu_code are copied only when non-empty, so
        // otherwise the callee sees them as absent.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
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
        mesSmartTranService.checkMtoolDownTf(temp);
    }


    //更新 工单转换流转机操作数据
    private void moMtMoPost(DataRow params) {
        //工序数据转换状态
        this.moMtMoPostDownTf(params);
    }


    // 工序数据转换状态
    private void moMtMoPostDownTf(DataRow params) {
        // Same request shape as moMtMoMtoolDownTf but with post_tf_type, handed to checkPostDownTf
        // for the operation data.
        DataRow row = params.getObject("row", DataRow.class);
        // 更新流转机操作数据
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


    //更新工单转换流转机记录异常处理
    private void moMtMoExceHandle(DataRow params) {
        // Closes every open exception record (exce_hand_stat 0) whose doc_code is this order. Each
        // gets status 1, the completion time and user, and the conversion code stored as the
        // handling method.
        DataRow row = params.getObject("row", DataRow.class);
        //更新异常处理信息
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("tf_code", row.getObject("tf_code"));
        temp.setObject("updated_date", masterDaoHelper.getServerDateTime());
        temp.setObject("updated_by", requestHelper.getUser().getUserCode());
        String sqlUp = "  update bs_exce_handle set exce_hand_stat =1,exce_hand_cmp_date=:updated_date,\n" +
                "exce_hand_user=:updated_by,exce_hand_method=:tf_code \n" +
                "where org_code=:org_code and doc_code=:mo_code and exce_hand_stat=0";
        masterDaoHelper.update(sqlUp, temp);
    }


    //更新工单流转机条码记录
    private void moMtMoUpBsMnLpn(DataRow params) {
        // Stamps the new tf_code on all barcode records of the order that have none yet. Rows
        // already updated one by one in moMtMoUpTbResult carry it and are not matched again.
        DataRow row = params.getObject("row", DataRow.class);
        //更新转出数据的转换编码
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", moHd.getObject("org_code"));
        temp.setObject("mn_code", moHd.getObject("mo_code"));
        temp.setObject("tf_code", row.getObject("tf_code"));
        temp.setObject("updated_by", requestHelper.getUser().getUserCode());
        temp.setObject("updated_date", masterDaoHelper.getServerDateTime());
        // 搜索
        String s = "select * from bs_mn_lpn where org_code =:org_code and mn_code =:mn_code and tf_code is null  ";
        // The select only skips the update when nothing matches; the update repeats the same
        // condition.
        DataTable dts = masterDaoHelper.select(s, temp);
        if (dts.isEmpty()) {
            return;
        }

        String sql = "update bs_mn_lpn set tf_code=:tf_code,updated_by=:updated_by,updated_date =:updated_date \n" +
                "where org_code =:org_code and mn_code =:mn_code and tf_code is null ";
        masterDaoHelper.update(sql, temp);
    }


    // 转换物料刷新批次以及消耗情况
    private void moMtMoUpTbResultDb(DataRow params) {
        // Each tb_result_db row becomes one bs_mo_tf_mtrl row with mn_inc 0, lpn_id '-', tf_m_stat
        // 4 and lpn_mp_stat 0. A missing or empty table inserts nothing.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExists("tb_result_db")) {
            return;
        }
        DataTable tbResultDb = row.getObject("tb_result_db", DataTable.class);
        if (tbResultDb.isEmpty()) {
            return;
        }
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // prod_code is taken from mo_hd_new, which moMtMo loads when mo_code_t is given.
        DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
        DataTable adds = new DataTable();
        tbResultDb.forEach(b -> {
                    DataRowImpl add = new DataRowImpl();
                    adds.add(add);
                    add.setObject("bs_mo_tf_mtrl_id", uuidHelper.next());
                    add.setObject("org_code", moHd.getObject("org_code"));
                    add.setObject("mo_code", b.getObject("mo_code"));
                    add.setObject("mn_inc", 0);
                    add.setObject("prod_code", moHdNew.getObject("prod_code"));
                    add.setObject("wp_code", b.getObject("wp_code"));
                    add.setObject("pl_code", b.getObject("pl_code"));
                    add.setObject("dev_code", b.getObject("dev_code"));
                    add.setObject("sub_code", b.getObject("sub_code"));
                    add.setObject("pos_code", b.getObject("pos_code"));
                    add.setObject("pos_type", b.getObject("pos_type"));
                    add.setObject("lpn_mp_stat", 0);
                    add.setObject("mtrl_code", b.getObject("mtrl_code"));
                    add.setObject("is_main", b.getObject("is_main"));
                    add.setObject("main_code", b.getObject("main_code"));
                    add.setObject("tf_code", row.getObject("tf_code"));
                    add.setObject("tf_m_stat", 4);
                    add.setObject("lpn_id", "-");
                    add.setObject("is_auto_bind", "n");
                    add.setObject("is_check_qty", "n");
                }
        );
        masterDaoHelper.insertTable("bs_mo_tf_mtrl", adds.getRows());
    }


    // 转换物料更新条码并写入转换物料记录
    private void moMtMoUpTbResult(DataRow params) {
        // For each tb_result row whose barcode is not used up, this updates the bs_mn_lpn record
        // and then inserts a matching bs_mo_tf_mtrl row; used-up rows are skipped entirely.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable tbResutl = row.getObject("tb_result", DataTable.class);
        if (tbResutl.isEmpty()) {
            return;
        }
        //查询已用完的条码
        this.moMtMoUpTbTbUseUp(params);
        DataTable tbUseUp = row.getObject("tb_use_up", DataTable.class);
        tbResutl.forEach(b -> {
                    boolean flag = this.isIncToResult(b, tbUseUp);
                    if (flag) {
                        this.moMtMoUpTrBsMnLpn(params, b);
                        //插入bs_mo_tf_mtrl作为返工的新数据
                        this.moMtMoUpTbResultBmtm(params, b);
                    }
                }
        );
    }

    //查询当前行是否不在使用完结result集合中
    private boolean isIncToResult(DataRowImpl b, DataTable tbUseUp) {
        // Returns true when mn_inc is not among the used-up increments, compared numerically with
        // NumberUtils.equal. An empty used-up set lets every row through.
        if (tbUseUp.isEmpty()) {
            return true;
        }
        List<DataRowImpl> list = tbUseUp.stream().filter(k -> NumberUtils.equal(k.getNumeric("mn_inc"), b.getNumeric("mn_inc"))).collect(Collectors.toList());
        if (list.isEmpty()) {
            return true;
        }
        return false;
    }

    private void moMtMoUpTbTbUseUp(DataRow params) {
        // For each lpn_id of the order, takes the newest record (highest mn_inc) and keeps it only
        // if its lpn_mp_stat is 3. Example: lpn_id L with records 5 (stat 1) and 9 (stat 3) yields
        // 9; if record 9 had stat 1, L yields nothing.
        String sql = "select a.mn_inc from bs_mn_lpn a \n" +
                " inner join (select max(mn_inc) max_mn_inc \n" +
                " from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code group by lpn_id) b \n" +
                " on a.mn_inc=b.max_mn_inc where org_code=:org_code and mn_code=:mo_code and a.lpn_mp_stat=3";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, "org_code", "mo_code");
        DataTable dts = masterDaoHelper.select(sql, temp);
        params.getObject("row", DataRow.class).setObject("tb_use_up", dts);
    }


    //插入bs_mo_tf_mtrl作为返工的新数据
    private void moMtMoUpTbResultBmtm(DataRow params, DataRowImpl b) {
        // Builds one bs_mo_tf_mtrl row for this converted barcode, taking remain_qty from the live
        // bs_mn_lpn record when one is found.
        DataRow row = params.getObject("row", DataRow.class);
        //查询包装流转机现存量
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // This runs after moMtMoUpTrBsMnLpn, whose status mapping never sets 3, so a barcode with
        // tf_m_stat 1 to 3 is still found here with its current remain_qty.
        String sql = "select remain_qty,mn_inc from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code and lpn_mp_stat<>3";
        DataRow temp = new DataRowImpl();
        temp.addAll(moHd, "org_code", "mo_code");
        DataTable tbUseQty = masterDaoHelper.select(sql, temp);
        //工单转换流转机物料资料
        DataRow add = new DataRowImpl();
        add.setObject("bs_mo_tf_mtrl_id", uuidHelper.next());
        add.setObject("org_code", moHd.getObject("org_code"));
        add.setObject("mo_code", moHd.getObject("mo_code"));
        add.setObject("prod_code", moHd.getObject("prod_code"));
        // tf_m_stat maps to lpn_mp_stat as in moMtMoUpTrBsMnLpn: 1 gives 4, 2 gives 1 and 3 gives
        // 6. Any other value leaves lpn_mp_stat unset.
        if (1 == b.getInt("tf_m_stat")) {
            add.setObject("lpn_mp_stat", 4);
        } else if (2 == b.getInt("tf_m_stat")) {
            add.setObject("lpn_mp_stat", 1);
        } else if (3 == b.getInt("tf_m_stat")) {
            add.setObject("lpn_mp_stat", 6);
        }
        add.setObject("tf_code", row.getObject("tf_code"));
        if (tbUseQty.isNotEmpty()) {
            List<DataRowImpl> incList = tbUseQty.stream().filter(p -> NumberUtils.equal(p.getNumeric("mn_inc"), b.getNumeric("mn_inc"))).collect(Collectors.toList());
            if (!incList.isEmpty()) {
                add.setObject("remain_qty", incList.get(0).getObject("remain_qty"));
            }
        }
        // Falls back to the remain_qty of the tb_result row when no live record matched mn_inc.
        if (add.notExists("remain_qty")) {
            add.setObject("remain_qty", b.getObject("remain_qty"));
        }
        String[] filed = {"wp_code", "pl_code", "dev_code", "sub_code", "pos_code", "pos_type", "lpn_id", "lpn", "mtrl_code", "is_main", "main_code",
                "tf_m_stat", "used_qty", "loss_qty", "mo_code_t", "wp_code_t", "pl_code_t", "dev_code_t", "sub_code_t", "pos_code_t", "mp_stat_t", "is_auto_bind", "is_check_qty",
                "check_cause", "mn_inc"};
        // Copies the listed columns of the tb_result row into the new record through
        // BsUtils.copyNotBlankValue before the insert.
        BsUtils.copyNotBlankValue(b, add, filed);
        masterDaoHelper.insertTable("bs_mo_tf_mtrl", add);
    }


    //(流转机)更新工单条码转换状态
    private void moMtMoUpTrBsMnLpn(DataRow params, DataRow b) {
        // Updates the one barcode record identified by mn_inc, and throws BusinessException naming
        // mn_inc and org_code when that record is not found.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.addAll(b, "mn_inc");
        String sql = "select * from bs_mn_lpn where mn_inc=:mn_inc";
        // The lookup uses mn_inc alone; the stored values become the old_ side of the update.
        DataRow incHd = masterDaoHelper.selectOne(sql, temp);
        if (incHd == null) {
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org", messageHelper.getColumn("mn_inc"),
                    temp.getObject("mn_inc"), moHd.getObject("org_code")));
        }
        DataRowImpl up = new DataRowImpl();
        up.setObject("old_mn_inc", b.getObject("mn_inc"));
        up.setObject("old_tf_code", incHd.getObject("tf_code"));
        up.setObject("tf_code", row.getObject("tf_code"));
        up.setObject("old_mp_stat_t", incHd.getObject("mp_stat_t"));
        up.setObject("mp_stat_t", b.getObject("mp_stat_t"));
        up.setObject("old_tf_m_stat", incHd.getObject("tf_m_stat"));
        up.setObject("tf_m_stat", b.getObject("tf_m_stat"));
        // 条码主状态转换
        if (b.getInt("tf_m_stat") == 1) {
            up.setObject("lpn_mp_stat", 4);
        } else if (b.getInt("tf_m_stat") == 2) {
            up.setObject("lpn_mp_stat", 1);
        } else if (b.getInt("tf_m_stat") == 3) {
            up.setObject("lpn_mp_stat", 6);
        }
        if (up.exists("lpn_mp_stat")) {
            up.setObject("old_lpn_mp_stat", incHd.getObject("lpn_mp_stat"));
        }
        // 是否自动接转
        if (b.existsAndNotEmpty("is_auto_bind")) {
            up.setObject("old_is_auto_bind", incHd.getObject("is_auto_bind"));
            up.setObject("is_auto_bind", b.getObject("is_auto_bind"));
        }
        String[] filed = {"sub_code_t", "pos_code_t", "is_check_qty", "check_cause", "wu_code", "dev_code_t", "pl_code_t", "wu_code_t", "wp_code_t", "mn_code_t"};
        // For the remaining listed columns, BsUtils.copyRowNewOldVal fills up from the stored
        // record and the tb_result row.
        BsUtils.copyRowNewOldVal(up, incHd, b, filed);
        masterDaoHelper.updateTable("bs_mn_lpn", up);
    }


    //更新工单转换发料状态
    private void moMtMoUpMaterial(DataRow params) {
        // Stamps tf_code on the issued-material records not yet converted, the same set that
        // moMtMo read into mes_mo_mtrl_lds.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String sqlUp = "update mes_mo_mtrl_ld set tf_code=:tf_code,updated_by =:updated_by,updated_date=:updated_date \n" +
                "where org_code=:org_code and mo_code=:mo_code and tf_code is null ";
        DataRow up = new DataRowImpl();
        up.setObject("tf_code", row.getObject("tf_code"));
        up.setObject("org_code", moHd.getObject("org_code"));
        up.setObject("mo_code", moHd.getObject("mo_code"));
        up.setObject("updated_by", requestHelper.getUser().getUserCode());
        up.setObject("updated_date", masterDaoHelper.getServerDateTime());
        masterDaoHelper.update(sqlUp, up);
    }


    // 检查物料
    private void checkMaterial(DataRow params) {
        // Hands material data to handleSlMtrlData: a copy of params without row, plus tb_result,
        // trace_one_is_top 'y' only when the order's t_qty_type is 3, and all six this_*
        // quantities set to zero.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moSmtHd = row.getObject("mo_smt_hd", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.addAll(params);
        temp.remove("row");
        temp.setObject("tb_result", row.getObject("tb_result"));
        int tQtyType = moSmtHd.getInt("t_qty_type");
        temp.setString("trace_one_is_top", "n");
        if (3 == tQtyType) {
            temp.setString("trace_one_is_top", "y");
        }
        temp.setInt("this_oneqty", 0);
        temp.setInt("this_twoqty", 0);
        temp.setInt("this_t_qty", 0);
        temp.setInt("this_scrap_qty", 0);
        temp.setInt("this_top_t_qty", 0);
        temp.setInt("this_bot_t_qty", 0);
        smtIntelligenceTranService.handleSlMtrlData(temp);
    }


    // 计算 待转换物料资料 数据
    private void moMtMoTbResult(DataRow params) {
        // queryCommStatements receives fns_mo_flg 'y' with the order and conversion flags. It
        // returns tb_result and tb_result_db, which later steps read from row.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.addAll(params, "org_code", "mo_code", "mo_code_t", "mtrl_tf_type", "tf_mo_stat", "is_rx_bind_k", "is_rx_bind_c");
        temp.setObject("fns_mo_flg", "y");
        DataRow dataRow = smtPreTranService.queryCommStatements(temp);
        row.setObject("tb_result", dataRow.getObject("tb_result"));
        row.setObject("tb_result_db", dataRow.getObject("tb_result_db"));
    }


    // 新增工单转换主表
    private void moMtAddBsMoTf(DataRow params) {
        // Needs mo_hd and mo_sched_hd from moMtMo; the target fields also need mo_hd_new and
        // mo_sched_hd_new, which moMtMo loads under the same mo_code_t condition.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
        DataRow in = new DataRowImpl();
        //生成 工单转换编码
        DataRow selParams = new DataRowImpl();
        selParams.setObject("org_code", moHd.getObject("org_code"));
        selParams.setObject("dn_rule_code", "BS_TF_CODE");
        // A fresh conversion code from the organization's BS_TF_CODE numbering rule.
        String tfCode = bsService.createCode(selParams);
        in.setObject("tf_code", tfCode);
        in.setObject("org_code", moHd.getObject("org_code"));
        in.setObject("mo_code", moHd.getObject("mo_code"));
        in.setObject("prod_code", moHd.getObject("prod_code"));
        in.setObject("pl_code", moSchedHd.getObject("pl_code"));

        in.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
        in.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        in.setObject("is_rx_bind_k", params.getObject("is_rx_bind_k"));
        in.setObject("is_rx_bind_c", params.getObject("is_rx_bind_c"));
        //转换状态、转换人、转换时间
        in.setObject("tf_stat", 1);
        in.setObject("btf_user", requestHelper.getUser().getUserCode());
        in.setObject("btf_date", masterDaoHelper.getServerDateTime());
        // 工装夹具转换类型
        in.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        // 操作转换类型
        in.setObject("post_tf_type", params.getObject("post_tf_type"));
        //转换新工单
        if (params.existsAndNotEmpty("mo_code_t")) {
            DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
            in.setObject("mo_code_t", moHdNew.getObject("mo_code"));
            in.setObject("prod_code_t", moHdNew.getObject("prod_code"));
            DataRow moSchedHdNew = row.getObject("mo_sched_hd_new", DataRow.class);
            in.setObject("pl_code_t", moSchedHdNew.getObject("pl_code"));
        }
        in.setObject("remark", messageHelper.get("mes.msg.0289"));
        masterDaoHelper.insertTable("bs_mo_tf", in);
        // Stored in row so that every later step of upMoMtrlTran writes the same tf_code.
        row.setObject("tf_code", tfCode);
    }


    // 根据工单号获取工单相关数据
    private void moMtMo(DataRow params) {
        // Loads and caches the order, its schedule, its bs_mo_smt header and its unconverted
        // mes_mo_mtrl_ld rows; checkMaterial reads the t_qty_type of that header.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        // 获取工单信息
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_hd", dataRow);
        //获取工单计划信息
        in.clear();
        in.setObject("model_code", "bs_mo_sched");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow data1 = checkHelper.checkData(in);
        row.setObject("mo_sched_hd", data1);
        //获取智能报工工单头信息
        in.clear();
        in.setObject("model_code", "bs_mo_smt");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow smtRow = checkHelper.checkData(in);
        row.setObject("mo_smt_hd", smtRow);
        //获取工单已发料信息
        in.clear();
        in.setObject("org_code", dataRow.getObject("org_code"));
        in.setObject("mo_code", dataRow.getObject("mo_code"));
        String sql = "select * from mes_mo_mtrl_ld where org_code=:org_code and mo_code=:mo_code and tf_code is null ";
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("mes_mo_mtrl_lds", dts);
        //获取工单转换目标工单
        if (params.existsAndNotEmpty("mo_code_t")) {
            in.clear();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code_t"));
            in.setLong("check_type", 1L);
            DataRow dataRowNew = checkHelper.checkData(in);
            row.setObject("mo_hd_new", dataRowNew);
            // 获取工单计划信息
            in.clear();
            in.setObject("model_code", "bs_mo_sched");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code_t"));
            in.setLong("check_type", 1L);
            DataRow dataNew2 = checkHelper.checkData(in);
            row.setObject("mo_sched_hd_new", dataNew2);
        }
    }


    // 检查入参
    private void moMtParams(DataRow params) {
        //是否关联捆包打印、物料捆包条码绑定、工装夹具转换数据、操作数据转换类型
        checkHelper.checkParams(params, (new String[]{"org_code", "mo_code", "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type",
                "is_rx_bind_c", "is_rx_bind_k"}), 3L);
    }


    // 自动执行断线重连：检查工单上次锁定状态
    private void checkBreMoData(DataRow params) {
        // Throws when the order's tf_lock_date lies less than 180000 ms before server time.
        // Example: a lock 120 s old gives 120000 and throws mes.msg.0319; 200 s gives 200000 and
        // passes. An empty lock date also passes.
        DataRow in = new DataRowImpl();
        //检查工单锁定状态
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 6145L);
        DataRow dataRow = checkHelper.checkData(in);
        //是否符合转换条件
        if (dataRow.existsAndNotEmpty("tf_lock_date")) {
            Date serverDateTime = masterDaoHelper.getServerDateTime();
            Date tfLockDate = dataRow.getDate("tf_lock_date");
            long currTime = serverDateTime.getTime() - tfLockDate.getTime();
            if (currTime < 180000) {
                String msg = messageHelper.getAsFormat("mes.msg.0319", dataRow.getObject("mo_code"));
                // 单据加锁未满3分钟
                throw new BusinessException(msg);
            }
        }
    }


    // 自动执行断线重连：检查入参
    private void checkBreMoParams(DataRow params) {
        // Only org_code and mo_code are required for the reconnect check.
        checkHelper.checkParams(params, (new String[]{"org_code", "mo_code"}), 3L);
    }


    /*工单转换状态检查入口*/
    public void checkMoTfStat(DataRow params) {
        //检查参数完整性
        this.ckMoTfStatParams(params);
        //缓存一些计算的数据,用于后续返给前端
        this.ckMoTfStatCache(params);
        //检查工单
        this.ckMoTfStatMo(params);
        //检查工单锁定状态
        this.ckMoTfStatLock(params);
    }


    //检查工单锁定状态
    private void ckMoTfStatLock(DataRow params) {
        // mo_hd was just stored by ckMoTfStatMo; the 180000 ms window is the same one
        // checkBreMoData uses.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        // 锁定日期不为空
        if (moHd.existsAndNotEmpty("tf_lock_date")) {
            Date serverDateTime = masterDaoHelper.getServerDateTime();
            Date tfLockDate = moHd.getDate("tf_lock_date");
            long currTime = serverDateTime.getTime() - tfLockDate.getTime();
            // 3分钟内不允许再打开订单
            if (currTime < 180000) {
                String msg = messageHelper.getAsFormat("mes.msg.0319", moHd.getObject("mo_code"));
                throw new BusinessException(msg);
            }
        }
    }


    //检查工单
    private void ckMoTfStatMo(DataRow params) {
        // Caches the order as mo_hd; upMoTfBsMoGetBsMo later reuses it when the same params object
        // is passed to upMoTfBsMo.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 6153L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_hd", dataRow);
    }


    //检查参数完整性
    private void ckMoTfStatParams(DataRow params) {
        checkHelper.checkParams(params, (new String[]{"org_code", "mo_code", "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type"}), 3L);
    }


    //缓存一些计算的数据,用于后续返给前端
    private void ckMoTfStatCache(DataRow params) {
        // Same caching as upMoTfBsMoCache: row is created once and s_time is set once.
        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExists("s_time")) {
            if (params.existsAndNotEmpty("s_time")) {
                row.setDate("s_time", params.getDate("s_time"));
            } else {
                row.setDate("s_time", new Date());
            }
        }
    }


    /**
     * Runs the pre-conversion checks in this order: the open-API pre-check hook, checkBeforeSave,
     * checkMoTfStat, the 'confirm' URL permission for the org, checkUpMoTf, then the open-API
     * check hook. The skip value 'y' stays in params after the call.
     */
    public void checkBeforeTf(DataRow params) {
        // api开放查询前置权限
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtFnsMoMtrlTranBeforeCheckForApi(params));
        //保存前检查
        smtIntelligenceTranService.checkBeforeSave(params);
        //检查工单转换状态
        this.checkMoTfStat(params);
        //验证权限
        authorityHelper.checkUrl("confirm", params.getString("org_code"));
        //检查工单转换前置条件
        params.setString("skip", "y");
        smtPreTranCommonService.checkUpMoTf(params);
        // api开放查询验证
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtFnsMoMtrlTranCheckForApi(params));
    }
}
