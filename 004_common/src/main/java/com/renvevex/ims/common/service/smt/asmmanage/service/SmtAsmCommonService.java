/*
 * Database helpers for handling SMT machine interface messages, built on SmtAsmProcessorParam and
 * DataRow maps. They log each incoming request in smt_idata, resolve the line, device, feeder
 * position, LPN and the single running work order, and record events, queue entries, reel states,
 * smt_resuck totals and material-load quantities. SmtAsmProcessorParam carries state between
 * calls: addSmtIdata stores the inserted row on it, insertSmtEvent and insertSmtQueue read that
 * row's idata_id, and updateSmtIdata finishes the record with success or error details. When a
 * line, device or running work order cannot be resolved, the lookups throw SmtAsmException with a
 * message code. Each update builds a row of new values, then passes it with the stored row to
 * BsUtils.setOldColumnCodeAndValueFromRow before calling updateTable.
 */
package com.renvevex.ims.common.service.smt.asmmanage.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.asmmanage.AsmConstants;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmException;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmProcessorParam;
import com.renvevex.ims.common.service.smt.asmmanage.form.AsmBaseResponseMap;
import com.renvevex.ims.common.service.smt.asmmanage.form.ReturnResultForm;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtAsmCommonService extends BaseService {

    /**
     * Used only at debug level, for tower parse failures and for the JSON of new smt_idata rows.
     */
    private Logger logger= LoggerFactory.getLogger(SmtAsmCommonService.class);

    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    /***
     * 根据 idata_id 获取单据信息
     * @param idataId
     * @return
     */
    public DataRow getSmtDataByIdataId(String idataId) {
        // selectOne returns a single row, which is null when no smt_idata row has this id.
        DataRow p = DataRowImpl.create();
        p.setString("idata_id", idataId);
        String sql = "select * from smt_idata where idata_id=:idata_id ";
        DataRow result = masterDaoHelper.selectOne(sql, p);
        return result;
    }

    /**
     * Looks up the smt_idata row written for a request's TxnID. The search is limited to rows
     * whose created_date falls in a window around the database server time, which keeps it from
     * matching older records with the same transaction id.
     */
    public DataRow findIdataByTxnID(String txnID) {
        DataRow p = DataRowImpl.create();
        p.setString("intf_idata_id", txnID);
        String sql = "select * from smt_idata where intf_idata_id=:intf_idata_id and created_date between :date1 and :date2";

        // Both bounds come from masterDaoHelper.getServerDateTime, not the JVM clock, so
        // application servers with drifting clocks still use the same window.
        p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),3));
        p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));

        DataRow result = masterDaoHelper.selectOne(sql, p);
        return result;
    }


    /**
     * 获取物料LPN条码
     * PUID（物料盘ID）以DMY开头时取批次号，否则取PUID
     */
    public String asmGetLpn(String puid, String batchId) {
        // A null or blank puid goes to the else branch and is returned as is. For example,
        // "DMY001" with batch "B42" gives "B42", and "R123" gives "R123".
        String lpn = null;
        if (StringUtils.isNotBlank(puid) && puid.startsWith("DMY")) {
            lpn = batchId;
        } else {
            lpn = puid;
        }
        return lpn;
    }

    /**
     * Maps a machine line name to its smt_syspl row (org_code, pl_code, dev_sys_ver). Callers such
     * as calcPcbCount read org_code and pl_code from the result.
     */
    public DataRow asmGetPl(String lineName) {
        String sql = "select a.org_code ,a.pl_code,a.dev_sys_ver from smt_syspl a "
                + " where a.line_code =:line_name ";

        DataRow p = DataRowImpl.create();
        p.setString("line_name", lineName);

        DataRow result = masterDaoHelper.selectOne(sql, p);

        // An unknown line stops processing with PL_NOT_CONTROL instead of returning null, so
        // callers never need a null check.
        if (result == null) {
            throw new SmtAsmException(AsmConstants.AsmMsgCode.PL_NOT_CONTROL,
                    messageHelper.getAsFormat("smt.msg.0452", new Object[] { lineName }));
        }

        return result;
    }

    /**
     * Needs both the line and machine codes to match a smt_syspl_dev row. Only dev_code is
     * selected.
     */
    public DataRow asmGetDev(String lineName, String machineName) {
        //根据线别名和机台名查询设备编码
        String sql = "select a.dev_code from smt_syspl_dev a "
                + " where a.line_code=:line_name and a.machine_code =:machine_name";

        DataRow p = DataRowImpl.create();
        p.setString("line_name", lineName);
        p.setString("machine_name", machineName);

        DataRow result = masterDaoHelper.selectOne(sql, p);
        // Raises DEV_NOT_CONTROL with both names in the message when no device is configured for
        // this line and machine pair.
        if (result == null) {
            throw new SmtAsmException(AsmConstants.AsmMsgCode.DEV_NOT_CONTROL,
                    messageHelper.getAsFormat("smt.msg.0453", new Object[] { lineName, machineName }));
        }

        return result;
    }

    /**
     * Builds a feeder position code from the fields in the message. Without a tower it is
     * location-track-division, with the track zero-padded to two digits: "A", "3", "L" gives
     * "A-03-L". With a tower it is location-T<tower>-level, with the level padded: "A", "2", "5"
     * gives "A-T2-05".
     */
    public String asmGetPosCode(DataRow params) {
        String posCode = null;

        // 塔ID
        Integer towerInteger = 0;
        if (params.existsAndNotEmpty("tower")) {

            try {
                String tower = params.getString("tower");
                towerInteger = Integer.valueOf(tower);
            } catch (Exception e) {
                String msg = "tower is not int type!";
                if (logger.isDebugEnabled()) {
                    logger.debug(msg, e.getMessage());
                }
                // A tower that is not a whole number is reported as REQ_PARAM_ERROR. The track and
                // level parses below have no such wrapper, so a non-numeric value there surfaces
                // as a NumberFormatException.
                throw new SmtAsmException(AsmConstants.AsmMsgCode.REQ_PARAM_ERROR, msg);
            }
        }

        //无塔时按轨道和分区生成位置，否则按塔和层级生成
        if(towerInteger<=0){
            String track = params.getString("track");
            // The track must be a whole number for the %02d padding; "3" becomes "03", and "123"
            // stays "123".
            int trackInt = Integer.valueOf(track);

            String division = params.getString("division");

            posCode = params.getString("location") + "-" + String.format("%02d", trackInt) + "-" + division;
        }else {
            String location = params.getString("location");
            String tower = params.getString("tower");
            String level = params.getString("level");
            int levelInt = Integer.valueOf(level);
            // The tower string is used as received, not the parsed number, so "02" stays "T02".
            posCode = location + "-" + "T" + tower + "-" + String.format("%02d", levelInt);
        }
        return posCode;
    }

    /**
     * Returns the one work order for org_code and pl_code whose bs_mo.mo_stat is 2. It checks the
     * row count before returning, so the result is never null.
     */
    public String asmGetMoCode(DataRow params) {
        String sql = "select bs_mo_sched.mo_code from bs_mo_sched "
                + " left join bs_mo on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code "
                + " where  bs_mo_sched.org_code =:org_code and bs_mo_sched.pl_code =:pl_code and bs_mo.mo_stat = 2";

        DataTable dataTable = masterDaoHelper.select(sql, params);

        // No matching order raises PL_NOT_INPRODUCE_MO.
        if (dataTable.isEmpty()) {
            throw new SmtAsmException(AsmConstants.AsmMsgCode.PL_NOT_INPRODUCE_MO,
                    messageHelper.getAsFormat("smt.msg.0170", new Object[] { params.getString("pl_code") }));
        }
        // Two or more matching orders raise PL_OVERONE_INPRODUCE_MO, with the count in the
        // message, rather than picking one.
        if (dataTable.size() > 1) {
            throw new SmtAsmException(AsmConstants.AsmMsgCode.PL_OVERONE_INPRODUCE_MO,
                    messageHelper.getAsFormat("smt.msg.0454", new Object[] { params.getString("pl_code"), dataTable.size() }));
        }

        return dataTable.get(0).getString("mo_code");
    }

    /***
     * 根据lpn查找 bs_lpn_stock
     * @param lpnParam
     * @return
     */
    public DataRow getLpnStockByLpn(DataRow lpnParam) {
        // lpnParam must carry lpn and org_code. The left join keeps the stock row even when the
        // material master has no entry, in which case mtrl_name and mtrl_spcl are null.
        String sql = " select a.lpn_id, a.lpn,a.org_code, a.lpn_type, a.loc_stat,a.lpn_qty,a.mtrl_code, b.mtrl_name,b.mtrl_spcl \n"
                + " from bs_lpn_stock a \n"
                + " left join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n"
                + " where a.lpn=:lpn and a.org_code=:org_code";

        DataRow lpnStockRow = masterDaoHelper.selectOne(sql, lpnParam);
        return lpnStockRow;
    }

    /**
     * Lists every load record for the work order with ld_stat 1, across all devices and positions.
     */
    public DataTable queryMoMtrlLdTable(String orgCode, String moCode) {
        String sql = " select a.global_id,a.ld_inc,a.org_code,a.mn_inc,a.mo_code,a.prod_code,a.wp_code,a.pl_code,a.dev_code,a.wu_code,a.sub_code,a.pos_code,a.pos_type,a.mtrl_code,a.mtrl_spcl,a.dosage,a.is_main,a.main_code,a.lpn_id,a.lpn,a.ld_stat,a.feeder_code,a.ld_qty,a.ld_by,a.ld_date,a.used_qty,a.loss_qty,a.remain_qty,a.suck_qty,a.ud_by,a.ud_date,a.is_ld_qc,a.ld_qc_code,a.ld_qc_qlty,a.sku_code\n"
                + " from mes_mo_mtrl_ld a where a.org_code =:org_code and a.mo_code =:mo_code and a.ld_stat =1 ";

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);

        DataTable dsMtrlLd = masterDaoHelper.select(sql, p);

        return dsMtrlLd;
    }

    public DataRow getRackMoMtrlLdRow(DataRow params) {
        // org_code, mo_code and lpn_id are checked before the query runs.
        checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "lpn_id" }, 3L);

        // Same columns as queryMoMtrlLdTable, narrowed to one reel by lpn_id. selectOne gives null
        // when that reel has no ld_stat 1 record for the order.
        String sql = " select a.global_id,a.ld_inc,a.org_code,a.mn_inc,a.mo_code,a.prod_code,a.wp_code,a.pl_code,a.dev_code,a.wu_code,a.sub_code,a.pos_code,a.pos_type,a.mtrl_code,a.mtrl_spcl,a.dosage,a.is_main,a.main_code,a.lpn_id,a.lpn,a.ld_stat,a.feeder_code,a.ld_qty,a.ld_by,a.ld_date,a.used_qty,a.loss_qty,a.remain_qty,a.suck_qty,a.ud_by,a.ud_date,a.is_ld_qc,a.ld_qc_code,a.ld_qc_qlty,a.sku_code\n"
                + " from mes_mo_mtrl_ld a \n"
                + " where a.org_code =:org_code and a.mo_code =:mo_code\n "
                + " and a.lpn_id=:lpn_id \n"
                + " and a.ld_stat=1 ";

        DataRow moMtrlLdRow = masterDaoHelper.selectOne(sql, params);
        return moMtrlLdRow;
    }

    /**
     * params must hold org_code, mo_code, dev_code, sub_code and pos_code. The result can hold
     * several ld_stat 1 rows for one position.
     */
    public DataTable queryRackLdInfoByPos(DataRow params) {
        String sql = "select a.ld_inc,a.org_code,a.mo_code,a.mn_inc,a.lpn,a.lpn_id,a.pos_type,a.mtrl_code,a.main_code,a.ld_qty,a.ld_stat \n"
                + " from mes_mo_mtrl_ld a \n"
                + " where a.org_code =:org_code \n"
                + " and a.mo_code =:mo_code \n"
                + " and a.dev_code =:dev_code \n"
                + " and a.sub_code =:sub_code \n"
                + " and a.pos_code =:pos_code \n"
                + " and a.ld_stat = 1 ";

        DataTable dataTable = masterDaoHelper.select(sql, params);
        return dataTable;
    }

    /**
     * Returns the smt_resuck rows of a work order that still have is_post 'n'.
     * updateSmtResuckOfTraceJobInPord and updateSmtResuckOfTraceJobNotPord set is_post to 'y',
     * which takes a row out of this result.
     */
    public DataTable queryNotPostResuck(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 3L);

        String sql = "select a.* from smt_resuck a "
                + " where a.is_post='n'\n"
                + " and a.org_code=:org_code "
                + " and a.mo_code=:mo_code ";

        DataTable dsResuck = masterDaoHelper.select(sql, params);

        return dsResuck;
    }

    /***
     * 新增接口数据记录 smt_idata
     * @param x
     */
    @MasterTransactional
    public void addSmtIdata(SmtAsmProcessorParam x) {
        Map<String, Object> requestMap = x.getAsmRequestMap();
        DataRow smtIdataRow = DataRowImpl.create();
        smtIdataRow.setString("idata_id", uuidHelper.next());
        // org_code is fixed to "-" here. updateSmtIdata later copies the stored value into
        // old_org_code when the update row supplies a real org_code.
        smtIdataRow.setString("org_code", "-");
        // TxnID must be a String if present; any other type fails this cast.
        String txnID = (String) requestMap.get("TxnID");
        smtIdataRow.setString("intf_idata_id", txnID);
        smtIdataRow.setString("intf_name", x.getApiName());
        smtIdataRow.setString("intf_data", x.getRequestBody());
        // Every record starts as 'n'. Only updateSmtIdata changes it, to 'y', and only when no
        // exception was recorded.
        smtIdataRow.setString("is_pass", "n");

        if (logger.isDebugEnabled()) {
            logger.debug("addSmtIdata-smtIdataRow-->" + CoreUtils.objectToJson(smtIdataRow));
        }

        masterDaoHelper.insertTable("smt_idata", smtIdataRow);

        // Stored on the shared parameter so that insertSmtEvent, insertSmtQueue and updateSmtIdata
        // can reach the generated idata_id. Those methods need this call to have run first.
        x.setSmtIdataRow(smtIdataRow);
    }

    /**
     * Returns a new mutable list holding exactly one result form.
     */
    public List<ReturnResultForm> getReturnResultListSingle(String statusCode, String msg) {
        List<ReturnResultForm> list = new ArrayList<>();

        ReturnResultForm resultForm = new ReturnResultForm(statusCode, msg);
        list.add(resultForm);

        return list;
    }

    /**
     * Puts resultForm in the response only when no result has been recorded yet. An existing
     * non-empty list is left unchanged and resultForm is dropped.
     */
    public void setOnlyOneToReturnResultList(SmtAsmProcessorParam x, ReturnResultForm resultForm) {
        AsmBaseResponseMap responseMap = x.getAsmResponseMap();

        // The response map must already contain a ResponseDataDetail map; without it the next line
        // throws a NullPointerException.
        Map<String, Object> responseDataDetail = (Map<String, Object>) responseMap.get("ResponseDataDetail");
        List<ReturnResultForm> resultList = (List<ReturnResultForm>) responseDataDetail.get("ReturnResultList");

        if (resultList != null && resultList.size() > 0) {
            return;
        } else {
            // A missing or empty list is replaced by a new one, so the stored list always ends up
            // holding this single form.
            resultList = new ArrayList<>(16);
            responseDataDetail.put("ReturnResultList",resultList);

            resultList.add(resultForm);
        }
    }

    @MasterTransactional
    public void addOrEditSmtLpnStat(Map<String, Object> rsMetarial, DataRow lpnStockRow, DataRow extParams) {
        String pl = (String) rsMetarial.get("LineName");
        String dev = (String) rsMetarial.get("MachineName");
        String subCode = (String) rsMetarial.get("Location");  //供料器编号位置
        String posCode = extParams.getString("pos_code");

        String setupMode = (String) rsMetarial.get("SetupMode"); // 实体机产线传上来的模式
        String actionType = (String) rsMetarial.get("ActionType"); // 实体机传上来的动作

        List<String> actionTypeList = Arrays.asList("1", "2", "7");
        // ActionType "4" maps to 3, "1", "2" and "7" map to 2, and every other value, including
        // null, stays 1.
        int lpnMpStat = 1;

        if ("4".equals(actionType)) {
            lpnMpStat = 3;
        } else if (actionTypeList.contains(actionType)) {
            lpnMpStat = 2;
        }

        // Keeps the raw values for reference. ActionType "4" with SetupMode "0" gives
        // "ActionType=4,SetupMode=0".
        String remark = "ActionType=" + actionType + ",SetupMode=" + setupMode;

        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        // Looks up any existing row for this lpn_id. A null result means the reel has no state row
        // yet.
        DataRow lpnStatRow = checkHelper.checkData("smt_lpn_stat", p, 0L);

        if (lpnStatRow == null) {
            DataRow insertRow = DataRowImpl.create();

            insertRow.setString("lpn_id", lpnStockRow.getString("lpn_id"));
            insertRow.setString("lpn", lpnStockRow.getString("lpn"));
            insertRow.setString("line_code", pl);
            insertRow.setString("machine_code", dev);
            insertRow.setString("sub_code", subCode);
            insertRow.setString("pos_code", posCode);
            insertRow.setInt("lpn_mp_stat", lpnMpStat);
            insertRow.setString("remark", remark);

            masterDaoHelper.insertTable("smt_lpn_stat", insertRow);
        } else {
            DataRow updateRow = DataRowImpl.create();

            updateRow.setObject("lpn", lpnStockRow.getObject("lpn"));
            updateRow.setObject("line_code", pl);
            updateRow.setObject("machine_code", dev);
            updateRow.setObject("sub_code", subCode);
            updateRow.setObject("pos_code", posCode);
            updateRow.setObject("lpn_mp_stat", lpnMpStat);
            updateRow.setObject("remark", remark);

            // The column list includes lpn_id, which updateRow never sets itself, together with
            // every column assigned above.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, lpnStatRow, new String[]{ "lpn_id","lpn","line_code","machine_code","sub_code","pos_code","lpn_mp_stat","remark" });
            masterDaoHelper.updateTable("smt_lpn_stat", updateRow);
        }
    }

    @MasterTransactional
    public void insertSmtEvent(SmtAsmProcessorParam x, DataRow extParam) {
        String moCode = extParam.getString("mo_code");
        // sys_pl_row, sys_pl_dev_row, cur_dev_state_row and pre_dev_state_row must all be present;
        // a missing one causes a NullPointerException when it is read.
        DataRow sysPlRow = extParam.getObject("sys_pl_row", DataRow.class);
        DataRow sysPlDevRow = extParam.getObject("sys_pl_dev_row", DataRow.class);
        DataRow curDevStateRow = extParam.getObject("cur_dev_state_row", DataRow.class);
        DataRow preDevStateRow = extParam.getObject("pre_dev_state_row", DataRow.class);
        Date smteventTime = extParam.getObject("smtevent_time", Date.class);

        DataRow insertEventRow = DataRowImpl.create();
        insertEventRow.setString("smtevent_id", uuidHelper.next());
        insertEventRow.setString("org_code", sysPlRow.getString("org_code"));
        insertEventRow.setString("idata_id", x.getSmtIdataRow().getString("idata_id"));
        insertEventRow.setString("mo_code", moCode);
        insertEventRow.setString("dev_code", sysPlDevRow.getString("dev_code"));
        insertEventRow.setString("state_code", curDevStateRow.getString("state_code"));
        insertEventRow.setInt("state_type", curDevStateRow.getInt("state_type"));
        insertEventRow.setObject("smtevent_time", smteventTime);
        insertEventRow.setInt("pre_state_type", preDevStateRow.getInt("state_type"));
        insertEventRow.setString("org_code", sysPlRow.getString("org_code"));

        masterDaoHelper.insertTable("smt_event", insertEventRow);
    }

    /**
     * 写入 smt_queue 队列记录，post_info 记录板ID
     * @param x
     * @param extParam
     */
    @MasterTransactional
    public void insertSmtQueue(SmtAsmProcessorParam x, DataRow extParam) {
        String moCode = extParam.getString("mo_code");
        DataRow sysPlRow = extParam.getObject("sys_pl_row", DataRow.class);
        Map<String,Object> rsTrace = (Map<String, Object>) extParam.getObject("rs_trace",Map.class);

        int smtqueueType = extParam.getInt("smtqueue_type");

        DataRow insertRow = DataRowImpl.create();
        // The key comes from the database sequence smtqueue_inc, not from the incoming message.
        insertRow.setLong("smtqueue_inc", masterDaoHelper.getSequenceValue("smtqueue_inc"));
        insertRow.setString("org_code", sysPlRow.getString("org_code"));
        insertRow.setString("idata_id", x.getSmtIdataRow().getString("idata_id"));
        insertRow.setString("mo_code", moCode);
        insertRow.setInt("smtqueue_type", smtqueueType);
        // A new entry starts unposted, with zero post attempts. updateSmtQueueOfTraceJobNotPord
        // later sets is_post to 'y'.
        insertRow.setString("is_post", "n");
        insertRow.setInt("post_num", 0);
        insertRow.setObject("post_info",rsTrace.get("BoardID"));
        insertRow.setInt("smtqueue_src",1);

        masterDaoHelper.insertTable("smt_queue", insertRow);
    }

    // 废弃的方法
    @Deprecated
    @MasterTransactional
    public void updateMesMoMtrlLdOfSendTrace(Map<String, Object> conPackUnit, DataRow rsMtrlLdRow) {
        // AccessTotal and RejectTotal must be Integer values; a Long or String fails the cast.
        BigDecimal at = BigDecimal.valueOf((Integer) conPackUnit.get("AccessTotal"));
        BigDecimal rt = BigDecimal.valueOf((Integer) conPackUnit.get("RejectTotal"));

        BigDecimal oldSuckQty = rsMtrlLdRow.getNumeric("suck_qty");
        BigDecimal oldLossQty = rsMtrlLdRow.getNumeric("loss_qty");
        BigDecimal oldUsedQty = rsMtrlLdRow.getNumeric("used_qty");
        BigDecimal oldRemainQty = rsMtrlLdRow.getNumeric("remain_qty");

        DataRow updateRow = DataRowImpl.create();

        updateRow.setObject("suck_qty", NumberUtils.add(oldSuckQty, at,rt));
        updateRow.setObject("loss_qty", NumberUtils.add(oldLossQty, rt));
        updateRow.setObject("used_qty", NumberUtils.add(oldUsedQty, at,rt));
        // Both totals come off remain_qty. With remain 500, AccessTotal 8 and RejectTotal 2, the
        // new remain_qty is 490.
        updateRow.setObject("remain_qty", NumberUtils.subtract(oldRemainQty, at).subtract(rt));

        BsUtils.setOldColumnCodeAndValueFromRow(updateRow, rsMtrlLdRow,
                new String[] { "ld_inc", "suck_qty", "loss_qty", "used_qty", "remain_qty" });
        masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateRow);
    }

    @MasterTransactional
    public void addOrEditSmtResuckOfSendTrae(Map<String, Object> conPackUnit, DataRow extParam) {
        String moCode = extParam.getString("mo_code");
        String idataId = extParam.getString("idata_id");
        DataRow sysPlRow = extParam.getObject("sys_pl_row", DataRow.class);
        DataRow lpnStockRow = extParam.getObject("lpn_stock_row", DataRow.class);
        DataRow resuckRow = extParam.getObject("resuck_row", DataRow.class);
        // Casting to Integer means a missing total fails at unboxing, and a non-Integer total
        // fails the cast.
        BigDecimal at = BigDecimal.valueOf((Integer) conPackUnit.get("AccessTotal"));
        BigDecimal rt = BigDecimal.valueOf((Integer) conPackUnit.get("RejectTotal"));

        if (resuckRow != null) {
            BigDecimal oldSuckQty = resuckRow.getNumeric("suck_qty");
            BigDecimal oldLossQty = resuckRow.getNumeric("loss_qty");

            DataRow updateRow = DataRowImpl.create();

            // suck_qty grows by accepted plus rejected picks, and loss_qty by rejected picks only.
            // AccessTotal 8 and RejectTotal 2 on stored 100/3 give suck 110 and loss 5.
            updateRow.setObject("suck_qty", NumberUtils.add(oldSuckQty, at,rt));
            updateRow.setObject("loss_qty", NumberUtils.add(oldLossQty, rt));
            // Resetting is_post to 'n' puts the row back into the unposted set that
            // queryNotPostResuck returns.
            updateRow.setObject("is_post", "n");

            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, resuckRow,
                    new String[] { "resuck_inc", "suck_qty", "loss_qty", "is_post" });
            masterDaoHelper.updateTable("smt_resuck", updateRow);

        } else {
            DataRow insertRow = DataRowImpl.create();
            // New rows get their key from the resuck_inc sequence and start with post_num 0.
            insertRow.setLong("resuck_inc", masterDaoHelper.getSequenceValue("resuck_inc"));
            insertRow.setString("org_code", sysPlRow.getString("org_code"));
            insertRow.setString("idata_id", idataId);
            insertRow.setString("mo_code", moCode);
            insertRow.setString("pl_code", sysPlRow.getString("pl_code"));
            insertRow.setString("lpn_id", lpnStockRow.getString("lpn_id"));
            insertRow.setString("lpn", lpnStockRow.getString("lpn"));
            // For a first message with AccessTotal 8 and RejectTotal 2, the row starts with
            // suck_qty 10 and loss_qty 2.
            insertRow.setObject("suck_qty", NumberUtils.add(at,rt));
            insertRow.setObject("loss_qty", rt);
            insertRow.setString("is_post", "n");
            insertRow.setInt("post_num", 0);
            masterDaoHelper.insertTable("smt_resuck", insertRow);
        }
    }

    /**
     * Works out how many boards to count for the work order from one trace message. It fills in
     * org_code, pl_code and mo_code on params when they are absent, counts distinct panels, and
     * subtracts the quantity already recorded in bs_mo_prog. Only the first entry of ds_trace is
     * read.
     */
    public DataRow calcPcbCount(DataRow params) {

        DataRow result = DataRowImpl.create();
        BigDecimal pcbCount = BigDecimal.ZERO;
        BigDecimal oneTrackPcbCount = BigDecimal.ZERO;
        BigDecimal twoTrackPcbCount = BigDecimal.ZERO;
        BigDecimal topPcbCount = BigDecimal.ZERO;
        BigDecimal botPcbCount = BigDecimal.ZERO;

        List<Map<String, Object>> dsTrace = (List<Map<String, Object>>) params.getObject("ds_trace", List.class);
        Map<String, Object> rsTrace = dsTrace.get(0);
        List<Map<String, Object>> pmList = (List<Map<String, Object>>) rsTrace.get("PlacedMaterialList");

        // Missing line data is resolved from the message's LineName, so a line with no smt_syspl
        // row fails here with PL_NOT_CONTROL.
        if (params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("pl_code")) {
            String lineName = (String) rsTrace.get("LineName");
            DataRow sysPlRow = this.asmGetPl(lineName);

            params.setString("org_code", sysPlRow.getString("org_code"));
            params.setString("pl_code", sysPlRow.getString("pl_code"));
        }
        // Missing mo_code is resolved after the line lookup, because asmGetMoCode needs the
        // org_code and pl_code set just above.
        if (params.notExistsOrIsEmpty("mo_code")) {
            DataRow p = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "pl_code" });
            String moCode = this.asmGetMoCode(p);
            params.setString("mo_code", moCode);
        }

        // 产线传来的流向和走板方向
        DataRow bomTrackRet = getBomSideAndTrackNum(rsTrace);
        int trackNum = bomTrackRet.getInt("track_num");
        int bomSide = bomTrackRet.getInt("bom_side");

        if (pmList != null && pmList.size() > 0) {
            // Each distinct Panel value counts as one board, so placements on panels 1, 1 and 2
            // give a count of 2.
            List<Object> panelList = pmList.stream().map(e -> e.get("Panel")).distinct().collect(Collectors.toList());

            // 按不同拼板数计数
            pcbCount = BigDecimal.valueOf(panelList.size());

            // A bomSide of 0 (an unknown side) falls into the bottom count, just as a trackNum of
            // 0 falls into the two-track count below.
            if (bomSide == 1) {
                topPcbCount = pcbCount ;
            }else {
                botPcbCount = pcbCount ;
            }

            if (trackNum == 1) {
                oneTrackPcbCount = pcbCount;
            } else {
                twoTrackPcbCount = pcbCount;
            }
        }

        // Only the open progress row (tf_date is null) for the order on this line is used. With no
        // such row, pcb_count stays at the panel count.
        String sql = "select top_t_qty ,bot_t_qty ,t_qty \n"
                + "from bs_mo_prog where org_code =:org_code and pl_code =:pl_code and mo_code =:mo_code and tf_date is null";
        DataRow rsMoProg = masterDaoHelper.selectOne(sql, params);
        if (rsMoProg != null) {
            BigDecimal topTQty = rsMoProg.getNumeric("top_t_qty");
            BigDecimal botTQty = rsMoProg.getNumeric("bot_t_qty");
            BigDecimal tQty = rsMoProg.getNumeric("t_qty");

            // The smaller side total, top or bottom, decides, with ties going to the bottom. For
            // example, top 2+10=12 and bottom 0+11=11 give 12 > 11, so the top total of 12 is
            // used.
            boolean flag = NumberUtils.lessEqual(NumberUtils.add(topPcbCount, topTQty), NumberUtils.add(botPcbCount, botTQty));
            if (flag) {
                // 根据底面判断
                pcbCount = NumberUtils.add(botPcbCount, botTQty);
            } else {
                // 根据顶面判断
                pcbCount = NumberUtils.add(topPcbCount, topTQty);
            }

            // 总数小于等于投产数量，计数就为0
            flag = NumberUtils.lessEqual(pcbCount, tQty);
            // Continuing the example with t_qty 9, 12 > 9 gives a pcb_count of 3. A total of 9 or
            // less would give 0.
            if (flag) {
                pcbCount = BigDecimal.ZERO;
            } else {
                pcbCount = NumberUtils.subtract(pcbCount, tQty);
            }
        }

        result.setObject("pcb_count", pcbCount);
        result.setObject("one_track_pcb_count", oneTrackPcbCount);
        result.setObject("two_track_pcb_count", twoTrackPcbCount);
        result.setObject("top_pcb_count",topPcbCount);
        result.setObject("bot_pcb_count",botPcbCount);

        // The interceptor gets the same params and result objects that are returned, so any change
        // it makes to result reaches the caller.
        checkHelper.checkCustomInterfaceCall(() -> {
            smtServiceIntercept.smtAsmDockCalcPcbCountForApi(params,result);
        });
        return result;
    }

    /**
     * Turns the message's Lane and BoardSide into numbers. track_num is 1 for LEFT, 2 for RIGHT
     * and 0 otherwise; bom_side is 1 for TOP, 2 for BOTTOM and 0 otherwise. Both comparisons
     * ignore case.
     */
    public DataRow getBomSideAndTrackNum(Map<String, Object> rsTrace) {
        DataRow result = DataRowImpl.create();
        String lane = (String) rsTrace.get("Lane");

        String boardName = (String) rsTrace.get("BoardName");
        Object boardSideObj = rsTrace.get("BoardSide");
        // BoardSide must be present; any non-null value works because toString is used, for
        // example "top" or a numeric code.
        String boardSide = boardSideObj.toString();

        int trackNum = getTrackNumByLane(lane);
        int bomSide = 0;

        if ("TOP".equals(boardSide.toUpperCase())) {
            bomSide = 1;
        } else if ("BOTTOM".equals(boardSide.toUpperCase())) {
            bomSide = 2;
        }

        result.setInt("track_num", trackNum);
        result.setInt("bom_side", bomSide);

        return result;
    }

    public int getTrackNumByLane(String lane) {
        int trackNum = 0;

        // A null or blank lane gives 0, so no NullPointerException occurs here.
        if (StringUtils.isNotBlank(lane) && "LEFT".equals(lane.toUpperCase())) {
            trackNum = 1;
        } else if (StringUtils.isNotBlank(lane) && "RIGHT".equals(lane.toUpperCase())) {
            trackNum = 2;
        }

        return trackNum;
    }

    /**
     * Moves the totals from one smt_resuck row onto its load record. suck_qty and used_qty both
     * grow by the pick count, remain_qty drops by it, and loss_qty grows by the loss. Picks 5 and
     * loss 1 on 100/2/100/400 give 105/3/105/395.
     */
    public void updateMesMoMtrlLdOfTraceJobInPord(DataRow rsResuck, DataRow moMtrlLdRow) {
        BigDecimal suckQty = rsResuck.getNumeric("suck_qty");
        BigDecimal lossQty = rsResuck.getNumeric("loss_qty");

        BigDecimal oldSuckQty = moMtrlLdRow.getNumeric("suck_qty");
        BigDecimal oldLossQty = moMtrlLdRow.getNumeric("loss_qty");
        BigDecimal oldUsedQty = moMtrlLdRow.getNumeric("used_qty");
        BigDecimal oldRemainQty = moMtrlLdRow.getNumeric("remain_qty");

        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("suck_qty", NumberUtils.add(oldSuckQty, suckQty));
        updateRow.setObject("loss_qty", NumberUtils.add(oldLossQty, lossQty));
        updateRow.setObject("used_qty", NumberUtils.add(oldUsedQty, suckQty));
        updateRow.setObject("remain_qty", NumberUtils.subtract(oldRemainQty, suckQty));

        BsUtils.setOldColumnCodeAndValueFromRow(updateRow, moMtrlLdRow,
                new String[] { "ld_inc", "suck_qty", "used_qty", "loss_qty", "remain_qty" });
        masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateRow);
    }

    /**
     * Marks the smt_resuck row as posted once its totals are on the load record, so
     * queryNotPostResuck no longer returns it.
     */
    public void updateSmtResuckOfTraceJobInPord(DataRow rsResuck) {
        DataRow updateRow = DataRowImpl.create();

        updateRow.setObject("is_post", "y");

        BsUtils.setOldColumnCodeAndValueFromRow(updateRow, rsResuck, new String[] { "resuck_inc", "is_post" });
        masterDaoHelper.updateTable("smt_resuck", updateRow);
    }

    /**
     * Closes a queue entry that cannot be processed. It sets is_post to 'y' and replaces
     * post_info, which held the BoardID from insertSmtQueue, with the smt.msg.0460 text.
     */
    public void updateSmtQueueOfTraceJobNotPord(DataRow rsQu) {
        String msg = messageHelper.get("smt.msg.0460");

        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("is_post", "y");
        updateRow.setObject("post_info", msg);

        BsUtils.setOldColumnCodeAndValueFromRow(updateRow, rsQu,
                new String[] { "smtqueue_inc", "is_post", "post_info" });
        masterDaoHelper.updateTable("smt_queue", updateRow);
    }

    /**
     * Closes the smt_resuck row with the smt.msg.0460 text, so its totals are never added to a
     * load record.
     */
    public void updateSmtResuckOfTraceJobNotPord(DataRow rsResuck) {
        String msg = messageHelper.get("smt.msg.0460");

        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("is_post", "y");
        updateRow.setObject("post_info", msg);

        BsUtils.setOldColumnCodeAndValueFromRow(updateRow, rsResuck,
                new String[] { "resuck_inc", "is_post", "post_info" });
        masterDaoHelper.updateTable("smt_resuck", updateRow);
    }

    /**
     * Writes the caller's params row itself as the mes_mo_lb_track record, after checking the
     * required columns and adding the sequence key, the mo_tpwp_id value "-", is_post 'n' and
     * lbsrc_type 1. The caller's row is changed.
     */
    public void insertMesMoLbTrackOfTraceJob(DataRow params) {
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "lb_code", "lb_qty", "et_side",
                "track_num", "pl_code" }, 3L);

        params.setLong("lbtrack_inc", masterDaoHelper.getSequenceValue("lbtrack_inc"));
        params.setString("mo_tpwp_id", "-");
        params.setString("is_post", "n");
        params.setInt("lbsrc_type", 1);

        masterDaoHelper.insertTable("mes_mo_lb_track", params);
    }

    /**
     * Adds a new mtrl_trace_id and molb_code "-" to the caller's row, then inserts that row into
     * mes_mo_trace_mtrl. Every column of params becomes part of the insert.
     */
    public void insertMesMoTraceMtrlOfTraceJob(DataRow params) {
        checkHelper.checkDataRow(params, new String[] { "org_code", "ld_inc", "mo_code", "mtrl_code", "lpn_id", "lpn",
                "lb_code", "et_side", "point_str" }, 3L);

        params.setString("mtrl_trace_id", uuidHelper.next());
        params.setString("molb_code", "-");

        masterDaoHelper.insertTable("mes_mo_trace_mtrl", params);
    }

    @MasterTransactional
    public void updateSmtQueueOfTraceJobInPord(DataRow updateSmtQueueRow) {
        masterDaoHelper.updateTable("smt_queue", updateSmtQueueRow);
    }

    @MasterTransactional
    public void excuteInitDevStat(DataRow params) {
        DataTable dsStat = checkHelper.checkParamsAndGetValue(params, "ds_stat",
                3L, DataTable.class);
        String sql = "select * from smt_devstate_init where ds_brand_name=:ds_brand_name";
        DataTable dataTable = masterDaoHelper.select(sql, params);

        // No templates for the brand means nothing to copy, so no device model is checked.
        if (dataTable.isEmpty()) {
            return;
        }

        sql = "select 1 from smt_devstate where org_code=:org_code and dmd_code=:dmd_code ";
        for (DataRow rsStat : dsStat.getRows()) {
            // Each rsStat row supplies org_code and dmd_code as the query parameters.
            boolean hasData = masterDaoHelper.hasData(sql, rsStat);
            if (!hasData) {
                for (DataRow initData : dataTable.getRows()) {
                    DataRow insertRow = DataRowImpl.create();
                    insertRow.setString("org_code", rsStat.getString("org_code"));
                    insertRow.setString("dmd_code", rsStat.getString("dmd_code"));
                    insertRow.setString("state_code", initData.getString("state_code"));
                    insertRow.setString("state_desc", initData.getString("state_desc"));
                    insertRow.setInt("state_type", initData.getInt("state_type"));
                    insertRow.setString("remark", initData.getString("remark"));
                    insertRow.setString("is_valid", "y");

                    masterDaoHelper.insertTable("smt_devstate", insertRow);
                }
            }
        }
    }

    /**
     * 更新 smt_idata
     * @param x
     * isPass 字段：
     *                     n	入库失败
     *                     y	入库成功
     */
    public void updateSmtIdata(SmtAsmProcessorParam x) {
        // Finishes the request record started by addSmtIdata. It fills the update row prepared on
        // x with the outcome and with old_ values copied from the row stored at insert time.
        // Without a prepared update row it does nothing.
        DataRow smtIdataRow = x.getSmtIdataRow();
        DataRow updateIdataRow = x.getUpdateIdataRow();
        if (updateIdataRow == null) {
            return;
        }

        // On failure this method leaves is_pass untouched, so a row stays 'n' unless the caller's
        // update row sets it.
        if (x.getException() != null) {
            Exception e = x.getException();

            StringBuilder errMsg = new StringBuilder();
            errMsg.append(e.getMessage());

            // Adds the frame of the error's position in this codebase after the message, giving
            // the text "msg[frame]".
            appendExceptionImportLine(e, errMsg);

            updateIdataRow.setObject("err_info", errMsg.toString());
            updateIdataRow.setObject("old_err_info", smtIdataRow.getObject("err_info"));
        } else {
            updateIdataRow.setObject("is_pass", "y");
            updateIdataRow.setObject("old_is_pass", smtIdataRow.getString("is_pass"));

            if (updateIdataRow.existsAndNotEmpty("err_info")) {
                updateIdataRow.setObject("old_err_info", smtIdataRow.getObject("err_info"));
            }
        }

        // An old_ value is copied only when the caller changed that column and did not supply its
        // old value itself.
        if (updateIdataRow.existsAndNotEmpty("org_code") && updateIdataRow.notExistsOrIsEmpty("old_org_code")) {
            updateIdataRow.setObject("old_org_code", smtIdataRow.getObject("org_code"));
        }
        if (updateIdataRow.existsAndNotEmpty("mo_code") && updateIdataRow.notExistsOrIsEmpty("old_mo_code")) {
            updateIdataRow.setObject("old_mo_code", smtIdataRow.getObject("mo_code"));
        }
        if (updateIdataRow.existsAndNotEmpty("lpn") && updateIdataRow.notExistsOrIsEmpty("old_lpn")) {
            updateIdataRow.setObject("old_lpn", smtIdataRow.getObject("lpn"));
        }

        if (updateIdataRow.existsAndNotEmpty("remark") && updateIdataRow.notExistsOrIsEmpty("old_remark")) {
            updateIdataRow.setObject("old_remark", smtIdataRow.getObject("remark"));
        }

        updateIdataRow.setObject("old_result_info", smtIdataRow.getObject("result_info"));
        updateIdataRow.setObject("old_idata_id", smtIdataRow.getObject("idata_id"));

        masterDaoHelper.updateTable("smt_idata", updateIdataRow);
    }

    /**
     * Appends the first stack frame containing ".ims.common." in brackets. It then appends the
     * first frame containing ".processor.", unless errMsg already contains that text, which can
     * happen when the same frame matched both or the message already held it. If neither kind of
     * frame is found, errMsg is unchanged.
     */
    public void appendExceptionImportLine(Exception ex, StringBuilder errMsg) {
        // 首先找 .ims.common. 的堆栈位置
        for (int i = 0; i < ex.getStackTrace().length; i++) {
            String stackTraceStr = ex.getStackTrace()[i].toString();

            if (StringUtils.isNotBlank(stackTraceStr) && stackTraceStr.contains(".ims.common.")) {
                errMsg.append("[").append(stackTraceStr).append("]");// 异常发生的最底层代码位置
                break;
            }
        }

        // 如果错误信息里还没有 .processor. 的位置，再找 .processor. 的堆栈位置
        if (!errMsg.toString().contains(".processor.")) {
            for (int i = 0; i < ex.getStackTrace().length; i++) {
                String stackTraceStr = ex.getStackTrace()[i].toString();

                if (StringUtils.isNotBlank(stackTraceStr) && stackTraceStr.contains(".processor.")) {
                    errMsg.append("[").append(stackTraceStr).append("]");// 异常发生的最底层代码位置
                    break;
                }
            }

            return;
        }
    }

    /**
     * Lists the position table of the device model linked to dev_code through bs_dev.dmd_code.
     * Because dev_code is tested in the where clause, positions with no matching bs_dev row are
     * not returned.
     */
    public DataTable queryBsDevMdPosByDev(DataRow params) {

        String sql = "select a.org_code,a.dmd_code,a.sub_code,a.pos_code,a.pos_type,\n"
                + " a.pos_seq,a.track_num,a.is_mixed,a.module_no,a.slot_no\n"
                + " from bs_dev_md_pos a \n"
                + " left join bs_dev d on a.org_code=d.org_code and a.dmd_code=d.dmd_code \n"
                + " where a.org_code =:org_code \n"
                + " and d.dev_code =:dev_code \n";

        DataTable dataTable = masterDaoHelper.select(sql, params);

        return dataTable;
    }

    /**
     * 查询ams中的供料器信息
     * @param params
     * @return
     */
    public DataRow getBindingFeederByDevPos(DataRow params) {
        // Returns the bound reel and feeder at one position. The caller's mo_code is compared with
        // bs_mn_lpn.mn_code.
        String sql = "select lpn,feeder_code \n"
                + " from bs_mn_lpn a \n"
                + " where \n"
                + " a.is_bind ='y' \n"
                + " and a.org_code =:org_code \n"
                + " and a.mn_code=:mo_code \n"
                + " and a.dev_code =:dev_code \n"
                + " and a.sub_code =:sub_code \n"
                + " and a.pos_code =:pos_code \n"
                + " and a.mn_out_date>=:mn_out_date";

        // Sets mn_out_date on the caller's params, so only records from a window ending at the
        // server time are matched. The start of the window is computed by CoreUtils.beforeOfDay
        // with the value 180.
        params.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

        DataRow tmpRow = masterDaoHelper.selectOne(sql, params);
        return tmpRow;
    }
}
