/*
 * Validates and records the start ("investment") of a work process on a manufacturing order,
 * optionally on a work unit. It works entirely through one shared DataRow: its "a"-prefixed keys
 * carry the request, and its nested "row" DataRow gathers loaded records and pending updates.
 * mesCheckBtWpInvest runs a pre-check chain whose soft warnings come back in a "tips_msg" entry,
 * and the "tips_msg_6"/"tips_msg_7" flags let a confirmed retry skip them. mesWpProductionCheck
 * loads order, process and queue data, rejects invalid states with BusinessException, and leaves
 * the planned bs_mo_prog_wp, bs_mo and document-log changes in "row". mesWpProduction must then
 * get that same params object, because it only applies what the check stored. Custom interceptor
 * hooks run before and after the check and after the save.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 功能：作业投入，Service
 * 
 */
public class MesWpInvestService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Supplies the phase parameter mesp0103, which sets how strictly mesCheckBtWpInvestSeq
     * enforces queue order.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsService bsService;

    /**
     * Supplies the organisation parameter bsp152, which ckInvestMoTactics reads.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Holds the custom hooks that mesWpProductionCheck and mesWpProduction call through
     * checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * @param params aorg_code=string,amo_code=string,awp_code=string,awu_code=string,row=DataRow,tips_msg_6=string,tips_msg_7=string
     */
    public void mesCheckBtWpInvest(DataRow params) {
        // The order matters: parameter defaults come first, and the order header loaded in step 1
        // is read by steps 4 and 5. Step 2 stores "mo_prog_wps", from which step 4 takes the
        // current mo_tpwp_id.
        try {
            // 0.检查参数并初始化所有参数
            mesCheckBtWpInvestParams(params);

            // 1.获取并检查生产工单
            mesCheckBtWpInvestMo(params);

            // 2.验证投入作业是否发行
            mesCheckBtWpInvestWp(params);

            // 3.验证投入作业前置作业是否生产完成
            mesCheckBtWpInvestPreWp(params);

            // 4.验证生产顺序
            mesCheckBtWpInvestSeq(params);

            // 5.验证管制型态
            ckInvestMoTactics(params);

        } catch (ClientConfirmException e) {
            // The confirmations raised in steps 4 and 5 end the chain without an error, and the
            // caller reads the message from "tips_msg". The throwing check has already set its
            // tips_msg_6 or tips_msg_7 flag, so resubmitting the same params skips that check and
            // removes the message. A BusinessException still propagates.
            params.setObject("tips_msg", e.getMessage());
        }
    }

    /**
     * @param params aorg_code=string,amo_code=string,awp_code=string,amo_tpwp_id=string,awu_code=string,row=DataRow
     */
    public void mesWpProductionCheck(DataRow params) {
        // The custom pre-check hook runs before any parameter is validated or defaulted.
        checkHelper.checkCustomInterfaceCall(() -> {
            mesServiceIntercept.mesMoWpPutBeforeCheckForApi(params);
        });

        // 0.检查参数
        mesWpPtCheckParams(params);

        // 1.初始化所有参数
        mesWpPtCheckSetData(params);

        // 2.验证当前工单生产类别
        mesWpPtCheckCalResType(params);
        // 2.1验证工单重工状态
        ckMoprewkStat(params);

        // 3.验证工单进度中是否存在该作业单元
        mesWpPtCheckMoProgWp(params);
        // 3.1获取投入作业
        mesWpPtCheckDsMoTpWp(params);
        // 3.2处理不良处理作业的情形
        mesWpPtCheckTpWpIsNgdealWpY(params);

        // "end" is set only by mesWpPtCheckTpWpIsNgdealWpY, when the process is a defect-handling
        // one (is_ngdeal_wp other than "n"). That path has already queued its bs_mo_prog_wp
        // updates, so the state, queue and match checks below are skipped.
        if (params.exists("end")) {
            // 不良处理作业，不需要再进行其它核对
            checkHelper.checkCustomInterfaceCall(() -> {
                mesServiceIntercept.mesMoWpPutCheckForApi(params);
            });
            // The marker is removed so it does not linger in params for mesWpProduction or a later
            // call. No "mo_hd_up" is built on this path, so mesWpProduction changes only
            // bs_mo_prog_wp.
            params.remove("end");
            return;
        }

        // 4.处理普通作业
        mesWpPtCheckTpWpIsNgdealWpN(params);
        // Fails if the first loaded progress row is already in state 2, the state this flow
        // writes.
        mesWpPtCheckWpStat(params);
        // Loads the work unit's open queue. mesWpPtCheckDsSchedRow then picks the row that the two
        // match checks compare against, so these three calls must stay in this order.
        mesWpPtCheckDsWuSched(params);
        mesWpPtCheckDsSchedRow(params);
        mesWpPtCheckDisDsSchedRow(params);

        // 准备待更新数据
        mesWpPtCheckSetRow(params);

        // The post-check hook runs after "row" holds the planned updates, so it receives params
        // with them in place.
        checkHelper.checkCustomInterfaceCall(() -> {
            mesServiceIntercept.mesMoWpPutCheckForApi(params);
        });
    }

    /**
     * @param params aorg_code=string,amo_code=string,awp_code=string,amo_tpwp_id=string,awu_code=string,row=DataRow
     */
    @MasterTransactional
    public void mesWpProduction(DataRow params) {
        // 0.检查参数
        mesWpProductionParams(params);

        // 1.更新bs_mo_prog_wp
        mesWpProductionSetDsMoProgWp(params);

        // 2.更新Mo
        mesWpProductionSetMo(params);

        // 3.调用自定义接口MesMoWpPutSaveForApi
        checkHelper.checkCustomInterfaceCall(() -> {
            // Called last, after the bs_mo_prog_wp and bs_mo writes, within this
            // @MasterTransactional method.
            mesServiceIntercept.mesMoWpPutSaveForApi(params);
        });
    }

    /**
     * Builds the pending writes for mesWpProduction. Each loaded progress row gets one
     * bs_mo_prog_wp update that moves it to state 2 and stamps the current user and server time.
     * The update also records the row's seq, prior state and prior user in the old_ fields. It
     * requires "ds_mo_prog_wp" from mesWpPtCheckTpWpIsNgdealWpN.
     */
    private void mesWpPtCheckSetRow(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsMoProgWp = row.getObject("ds_mo_prog_wp", DataTable.class);
        DataTable ups = new DataTable();
        // The table is attached to row before it is filled, so the rows added in the loop are
        // reachable through row.
        row.setObject("bs_mo_prog_wp_ups", ups);

        dsMoProgWp.forEach(b -> {
            DataRowImpl up1 = new DataRowImpl();
            ups.add(up1);
            up1.setObject("old_org_code", params.getObject("aorg_code"));
            up1.setObject("old_mo_code", params.getObject("amo_code"));
            up1.setObject("old_seq", b.getObject("seq"));
            up1.setObject("old_wp_stat", b.getObject("wp_stat"));
            up1.setObject("wp_stat", 2);
            up1.setObject("old_tb_user", b.getObject("tb_user"));
            up1.setObject("tb_user", requestHelper.getUser().getUserCode());
            up1.setObject("tb_date", masterDaoHelper.getServerDateTime());
        });

        // 组织工单数据
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // If the order is already in state 2, no bs_mo update or document log is queued.
        // mesWpProductionSetMo then finds no "mo_hd_up" and writes nothing.
        if (2 == moHd.getInt("mo_stat")) {
            return;
        }

        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", params.getObject("aorg_code"));
        up.setObject("old_mo_code", params.getObject("amo_code"));
        up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
        // The first investment on an order moves it to state 2, and the prior value is kept in
        // old_mo_stat.
        up.setObject("mo_stat", 2);
        row.setObject("mo_hd_up", up);

        // The log entry records the order's status change as event EVT_MES00013 with document
        // source type 3.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("aorg_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00013");
        bsLogDto.getBody().setObject("doc_code", moHd.getObject("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);

        // Example: awp_code "W10" and awu_code "U2" give the wp_code column label, a colon and
        // "W10", then the wu_code label, a colon and "U2". With awu_code "-" or empty, only the
        // process part remains. The text becomes the log remark through mes.msg.0972.
        String tempWpMsg =
                (messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getString("awp_code"));
        if (params.existsAndNotEmpty("awu_code") && !"-".equals(params.getString("awu_code"))) {
            tempWpMsg += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon")
                    + params.getString("awu_code");
        }

        String remark = messageHelper.getAsFormat("mes.msg.0972", tempWpMsg);
        bsLogDto.getBody().setString("remark", remark);

        // bsLogDto.add returns the detail row for bs_mo, and every field of the order update is
        // copied into it.
        DataRow otherRow = bsLogDto.add("bs_mo");
        otherRow.addAll(up);
        row.setObject("doc_log_up", bsLogDto);

    }

    /**
     * Checks the product's calendar at the current server time according to organisation parameter
     * bsp152. Value 1 disables the check, 3 rejects, and 2 asks for confirmation when the earliest
     * returned segment has time_type 0 or a type other than 1 and 3. Any other bsp152 value
     * passes.
     */
    private void ckInvestMoTactics(DataRow params) {
        // A confirmed retry (tips_msg_7 "y", set below just before a confirmation is thrown) skips
        // the check and clears the earlier message.
        if (params.existsAndNotEmpty("tips_msg_7") && "y".equals(params.getString("tips_msg_7"))) {
            params.remove("tips_msg");
            return;
        }

        String orgCode = params.getString("aorg_code");

        params.getString("awu_code");

        int bsp152 = bsOrgPrmService.getInt(orgCode, "bsp152", true);
        if (1 == bsp152) {
            return;
        }

        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        // The calendar query is keyed by obj_type 1 and the order's pt_code, over a window from
        // the server time to three minutes later.
        DataRow calDataParam = DataRowImpl.create();
        calDataParam.setInt("obj_type", 1);
        calDataParam.setString("org_code", orgCode);
        calDataParam.setString("obj_code", moHd.getString("pt_code"));
        calDataParam.setDate("b_ofdate", masterDaoHelper.getServerDateTime());
        calDataParam.setDate("e_ofdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));

        DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
        // With no calendar rows in that window, nothing is restricted.
        if (calDetailDataSet.isEmpty()) {
            return;
        }

        // Only the segment with the earliest b_ofdate is judged. For example, rows starting at
        // 08:00 and 08:02 leave the 08:00 row as dataRow.
        List<DataRowImpl> list =
                calDetailDataSet.stream().sorted(Comparator.comparing(dataRow -> dataRow.getDate("b_ofdate")))
                        .collect(Collectors.toList());
        DataRowImpl dataRow = list.get(0);

        // Mode 3 is a hard stop: time_type 0 and any type other than 1 or 3 each raise a
        // BusinessException with its own message.
        if (3 == bsp152) {
            String msg = "";
            if (0 == dataRow.getInt("time_type")) {
                msg = messageHelper.get("bs.msg.3103");
                throw new BusinessException(msg);
            }
            if (1 != dataRow.getInt("time_type")
                    && 3 != dataRow.getInt("time_type")) {
                msg = messageHelper.get("bs.msg.2506");
                throw new BusinessException(msg);
            }
        }

        // Mode 2 raises the same two cases as confirmations. The flag is set before the throw, so
        // mesCheckBtWpInvest returns the message and a resubmitted request passes at the top of
        // this method.
        if (2 == bsp152) {
            String msg = "";
            if (0 == dataRow.getInt("time_type")) {
                msg = messageHelper.get("bs.msg.3104");
                params.setObject("tips_msg_7", "y");
                throw new ClientConfirmException("tips_msg", msg);
            }
            if (1 != dataRow.getInt("time_type")
                    && 3 != dataRow.getInt("time_type")) {
                msg = messageHelper.get("bs.msg.3105");
                params.setObject("tips_msg_7", "y");
                throw new ClientConfirmException("tips_msg", msg);
            }
        }

    }

    /**
     * Rejects investment while the order's latest bs_mo_prog row has moprewk_stat 1 or 2, naming
     * the state in bs.msg.3106 through columnMapHelper. An order with no progress rows passes.
     */
    private void ckMoprewkStat(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        // "order by seq desc" makes dts.get(0) the row with the highest seq; earlier rows are not
        // examined.
        String sql = "select moprewk_stat from bs_mo_prog where org_code =:org_code and \n"
                + "mo_code =:mo_code order by seq desc ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", moHd.getObject("org_code"));
        temp.setObject("mo_code", moHd.getObject("mo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isNotEmpty()) {
            DataRow dataRow = dts.get(0);
            if ((1 == dataRow.getInt("moprewk_stat"))
                    || (2 == dataRow.getInt("moprewk_stat"))) {
                String value = columnMapHelper.getColumnValueName("moprewk_stat", dataRow.getInt("moprewk_stat"));
                String msg = messageHelper.getAsFormat("bs.msg.3106", moHd.getString("mo_code"), value);
                throw new BusinessException(msg);
            }

        }
    }

    /**
     * Applies the order-level changes queued by mesWpPtCheckSetRow. Without "mo_hd_up" (order
     * already in state 2, or the defect-handling path), nothing is written here.
     */
    private void mesWpProductionSetMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("mo_hd_up")) {
            return;
        }

        DataRow moHdUp = row.getObject("mo_hd_up", DataRow.class);
        masterDaoHelper.updateTable("bs_mo", moHdUp);

        // Besides bs_mo, this touches tb_date/tb_user on every bs_mo_prog row of the order whose
        // tf_code is null, using the server time and the current user.
        String sql = "update bs_mo_prog set tb_date=:tb_date,tb_user =:tb_user\n"
                + "where org_code =:org_code and mo_code =:mo_code and tf_code is null";

        DataRow temp = new DataRowImpl();
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        temp.addAll(moHd, new String[] {"org_code", "mo_code"});
        temp.setObject("tb_date", masterDaoHelper.getServerDateTime());
        temp.setObject("tb_user", requestHelper.getUser().getUserCode());
        masterDaoHelper.update(sql, temp);

        // The log is written only together with the status change, since both are queued in the
        // same branch of mesWpPtCheckSetRow.
        BsLogDto docLogUp = row.getObject("doc_log_up", BsLogDto.class);
        bsService.insertBsDocLog(docLogUp);
    }

    /**
     * Writes the state-2 updates queued by either mesWpPtCheckSetRow or
     * mesWpPtCheckTpWpIsNgdealWpY, so "bs_mo_prog_wp_ups" is expected in row.
     */
    private void mesWpProductionSetDsMoProgWp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable ups = row.getObject("bs_mo_prog_wp_ups", DataTable.class);
        if (ups.isNotEmpty()) {
            masterDaoHelper.updateTable("bs_mo_prog_wp", ups.getRows());
        }
    }

    /**
     * Unlike mesWpPtCheckParams, this also requires "awu_code" and "row". After a successful check
     * both are present, with "awu_code" at least "-".
     */
    private void mesWpProductionParams(DataRow params) {
        checkHelper.checkDataRow(params, new String[] {"aorg_code", "amo_code", "awp_code", "amo_tpwp_id", "row",
                "awu_code"}, 5L);
    }

    /**
     * Both checks compare against "ds_wu_sched_row", so mesWpPtCheckDsSchedRow must have run
     * first.
     */
    private void mesWpPtCheckDisDsSchedRow(DataRow params) {
        // 1.检查是否与当前工单匹配
        mesWpPtCheckEqMo(params);

        // 2.检查是否与当前投入作业匹配
        mesWpPtCheckMoTpWpWu(params);

    }

    /**
     * Each a-prefixed key falls back to its unprefixed counterpart, which checkHelper.checkDataRow
     * validates before it is copied. For example, params holding only mo_code "M1" end with
     * amo_code "M1". A fresh "row" is created when absent so later steps can store into it.
     */
    private void mesCheckBtWpInvestParams(DataRow params) {
        if (params.notExistsOrIsEmpty("aorg_code")) {
            checkHelper.checkDataRow(params, new String[] {"org_code"}, 5L);
            params.setObject("aorg_code", params.getObject("org_code"));
        }

        if (params.notExistsOrIsEmpty("amo_code")) {
            checkHelper.checkDataRow(params, new String[] {"mo_code"}, 5L);
            params.setObject("amo_code", params.getObject("mo_code"));
        }

        if (params.notExistsOrIsEmpty("awp_code")) {
            checkHelper.checkDataRow(params, new String[] {"wp_code"}, 5L);
            params.setObject("awp_code", params.getObject("wp_code"));
        }

        if (params.notExistsOrIsEmpty("awu_code")) {
            checkHelper.checkDataRow(params, new String[] {"wu_code"}, 5L);
            params.setObject("awu_code", params.getObject("wu_code"));
        }

        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * Chooses the queue row to compare against: the first row whose mo_tpwp_id equals amo_tpwp_id,
     * or else the row with the earliest wp_pbdate. The stream sort is stable, so rows with equal
     * wp_pbdate keep the SQL order by created_date. The match uses mo_tpwp_id only, not mo_code.
     */
    private void mesWpPtCheckDsSchedRow(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        DataTable dsWuSched = row.getObject("ds_wu_sched", DataTable.class);
        List<DataRowImpl> pbdates = dsWuSched.stream()
                .sorted(Comparator.comparing(j -> j.getDate("wp_pbdate"), Comparator.naturalOrder()))
                .collect(Collectors.toList());

        List<DataRowImpl> list =
                pbdates.stream().filter(b -> params.getString("amo_tpwp_id").equals(b.getString("mo_tpwp_id")))
                        .collect(Collectors.toList());
        DataRowImpl dataRow = null;
        if (list.isEmpty()) {
            // pbdates cannot be empty here, because mesWpPtCheckDsWuSched throws on an empty
            // queue.
            dataRow = pbdates.get(0);
        }
        else {
            dataRow = list.get(0);
        }
        row.setObject("ds_wu_sched_row", dataRow);
    }

    /**
     * Loads the work unit's open queue: progress rows in state 1 or 5 with tf_code null or "-",
     * joined to their schedule and order and sorted by planned date, then creation date. The
     * result is stored in row before the empty check.
     */
    private void mesWpPtCheckDsWuSched(DataRow params) {
        DataRow temp = new DataRowImpl();
        DataRow row = params.getObject("row", DataRow.class);

        String sql = "select a.mo_code,a.mo_tpwp_id,a.wu_code,a.wp_stat,b.wp_pbdate,b.created_date,d.wp_code \n"
                + "from bs_mo_prog_wp a \n"
                + "left join bs_mo_tpwp d on a.org_code = d.org_code and a.mo_code = d.mo_code and a.mo_tpwp_id = d.mo_tpwp_id \n"
                + "inner join bs_mo_sched_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
                + "and a.mo_tpwp_id=b.mo_tpwp_id and a.wu_code=b.wu_code\n"
                + "inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code \n"
                + "where a.org_code=:org_code and a.wu_code=:wu_code and \n"
                + "a.wp_stat in (1,5) and (a.tf_code is null or a.tf_code='-')";
        // With no work unit ("-"), the query would otherwise span every order that uses "-", so it
        // is narrowed to this order.
        if ("-".equals(params.getString("awu_code"))) {
            temp.setObject("mo_code", params.getObject("amo_code"));
            sql += " and a.mo_code=:mo_code ";
        }
        sql = sql + "order by b.wp_pbdate,b.created_date ";
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("wu_code", params.getObject("awu_code"));
        DataTable dsWuSched = masterDaoHelper.select(sql, temp);

        row.setObject("ds_wu_sched", dsWuSched);

        // An empty queue means the work unit has nothing open to invest; mes.msg.0968 names the
        // work unit.
        if (dsWuSched.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0968", messageHelper.getColumn("wu_code"),
                    params.getObject("awu_code"));
            throw new BusinessException(msg);
        }

    }

    /**
     * Only the first progress row is checked. State 2 is what this flow writes, so investing the
     * same process twice fails with mes.msg.0967, which names the order, the process, any work
     * unit and the state label.
     */
    private void mesWpPtCheckWpStat(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsMoProgWp = row.getObject("ds_mo_prog_wp", DataTable.class);
        DataRow dataRow = dsMoProgWp.get(0);

        if (2 == dataRow.getInt("wp_stat")) {
            String msgTemp =
                    (messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getString("awp_code"));
            if (params.existsAndNotEmpty("awu_code") && !"-".equals(params.getString("awu_code"))) {
                msgTemp += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon")
                        + params.getString("awu_code");
            }

            String valueName = columnMapHelper.getColumnValueName("wp_stat", dataRow.getInt("wp_stat"));
            String msg = messageHelper.getAsFormat("mes.msg.0967", messageHelper.getColumn("mo_code"),
                    params.getString("amo_code"), msgTemp, valueName);
            throw new BusinessException(msg);
        }

    }

    /**
     * Loads the unclosed progress rows of the requested mo_tpwp_id, narrowed to the work unit when
     * one is given. They are stored as "ds_mo_prog_wp" for the state check and mesWpPtCheckSetRow,
     * and an empty result raises mes.msg.0966.
     */
    private void mesWpPtCheckTpWpIsNgdealWpN(DataRow params) {
        DataRow temp = new DataRowImpl();
        DataRow row = params.getObject("row", DataRow.class);
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("mo_tpwp_id", params.getObject("amo_tpwp_id"));

        String sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat,\n"
                + "wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate,\n"
                + "wp_tedate, tb_date, tb_user,tf_date, tf_user, tf_code from bs_mo_prog_wp \n"
                + "where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and \n"
                + " tf_code is null ";
        if (params.existsAndNotEmpty("awu_code") && !"-".equals(params.getString("awu_code"))) {
            temp.setObject("wu_code", params.getObject("awu_code"));
            sql += " and wu_code=:wu_code ";
        }
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_mo_prog_wp", dts);

        if (dts.isEmpty()) {
            String msgTemp =
                    (messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getString("awp_code"));
            if (params.existsAndNotEmpty("awu_code") && !"-".equals(params.getString("awu_code"))) {
                msgTemp += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon")
                        + params.getString("awu_code");
            }
            String msg = messageHelper.getAsFormat("mes.msg.0966", messageHelper.getColumn("mo_code"),
                    params.getString("amo_code"), msgTemp);
            throw new BusinessException(msg);
        }

    }

    /**
     * Handles a defect-handling process. When the selected mo_tpwp row's is_ngdeal_wp is anything
     * but "n", it loads the same progress rows as mesWpPtCheckTpWpIsNgdealWpN, queues their move
     * to state 2 and sets "end" so mesWpProductionCheck stops. For "n" it returns without touching
     * row.
     */
    private void mesWpPtCheckTpWpIsNgdealWpY(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMoTpWpRow = row.getObject("ds_mo_tp_wp_row", DataRow.class);
        if ("n".equals(dsMoTpWpRow.getString("is_ngdeal_wp"))) {
            return;
        }

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("mo_tpwp_id", params.getObject("amo_tpwp_id"));

        String sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat,\n"
                + "wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate,\n"
                + "wp_tedate, tb_date, tb_user,tf_date, tf_user, tf_code from bs_mo_prog_wp \n"
                + "where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and \n"
                + " tf_code is null ";
        if (params.existsAndNotEmpty("awu_code") && !"-".equals(params.getString("awu_code"))) {
            temp.setObject("wu_code", params.getObject("awu_code"));
            sql += " and wu_code=:wu_code ";
        }
        DataTable dsMoProgWp = masterDaoHelper.select(sql, temp);

        if (dsMoProgWp.isEmpty()) {
            String msgTemp =
                    (messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getString("awp_code"));
            if (params.existsAndNotEmpty("awu_code") && !"-".equals(params.getString("awu_code"))) {
                msgTemp += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon")
                        + params.getString("awu_code");
            }
            String msg = messageHelper.getAsFormat("mes.msg.0966", messageHelper.getColumn("mo_code"),
                    params.getString("amo_code"), msgTemp);
            throw new BusinessException(msg);
        }

        // Set only once rows are found; an empty result has already thrown above.
        params.setString("end", "y");

        DataTable ups = new DataTable();
        row.setObject("bs_mo_prog_wp_ups", ups);

        // Same update shape as in mesWpPtCheckSetRow, but this path queues no order status change
        // or log.
        dsMoProgWp.forEach(b -> {
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("old_org_code", params.getObject("aorg_code"));
            up.setObject("old_mo_code", params.getObject("amo_code"));
            up.setObject("old_seq", b.getObject("seq"));
            up.setObject("old_wp_stat", b.getObject("wp_stat"));
            up.setObject("wp_stat", 2);
            up.setObject("old_tb_user", b.getObject("tb_user"));
            up.setObject("tb_user", requestHelper.getUser().getUserCode());
            up.setObject("tb_date", masterDaoHelper.getServerDateTime());
        });
    }

    /**
     * The order's mo_tpwp list (from mesWpPtCheckSetDataTpWp) must contain the requested
     * amo_tpwp_id. An empty list and a missing match both raise mes.msg.0965 naming the order and
     * the process, and rows with an empty mo_tpwp_id never match.
     */
    private void mesWpPtCheckDsMoTpWp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable moTpwps = row.getObject("mo_tpwps", DataTable.class);
        if (moTpwps.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0965", messageHelper.getColumn("mo_code"),
                    params.getString("amo_code"), messageHelper.getColumn("wp_code"), params.getString("awp_code"));
            throw new BusinessException(msg);
        }

        String amoTpwpId = params.getString("amo_tpwp_id");
        List<DataRowImpl> list =
                moTpwps.stream().filter(b -> b.existsAndNotEmpty("mo_tpwp_id") && amoTpwpId.equals(b.getString("mo_tpwp_id")))
                        .collect(Collectors.toList());
        if (list.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0965", messageHelper.getColumn("mo_code"),
                    params.getString("amo_code"), messageHelper.getColumn("wp_code"), params.getString("awp_code"));
            throw new BusinessException(msg);
        }

        row.setObject("ds_Mo_Tp_Wp", list);
        row.setObject("ds_Mo_Tp_Wp_Row", list.get(0));

    }

    /**
     * Checks that the given work unit appears among the order's bs_mo_prog_wp rows. An empty or
     * "-" work unit passes, as does an order with no progress rows. Example: rows with wu_code U1
     * and U2 accept "U2" and reject "U3" with bs.msg.2546.
     */
    private void mesWpPtCheckMoProgWp(DataRow params) {
        if (params.notExistsOrIsEmpty("awu_code") || "-".equals(params.getString("awu_code"))) {
            // 作业单元为空或为"-"时，不需要判断，直接通过检查
            return;
        }

        String sql = "select wu_code from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            return;
        }

        String awuCode = params.getString("awu_code");
        List<DataRowImpl> lists =
                dts.stream().filter(b -> b.existsAndNotEmpty("wu_code") && awuCode.equals(b.getString("wu_code")))
                        .collect(Collectors.toList());
        if (lists.isEmpty()) {
            // wp_code and wu_code are added to the query parameters so getColumnNameAndValue can
            // print all four names and values in the message.
            temp.setString("wp_code", params.getString("awp_code"));
            temp.setString("wu_code", params.getString("awu_code"));
            String msg = messageHelper.getAsFormat("bs.msg.2546",
                    checkHelper.getColumnNameAndValue(temp, new String[] {"org_code", "mo_code", "wp_code", "wu_code"}));
            throw new BusinessException(msg);
        }

        return;
    }

    /**
     * Only orders with cal_res_type 2 may be invested; any other value is reported by its display
     * label through common.column.stat.not.opt.
     */
    private void mesWpPtCheckCalResType(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        if (2 != moHd.getInt("cal_res_type")) {
            String moCodeMsg = messageHelper.get("column.mo_code");
            String resType = messageHelper.get("column.cal_res_type");
            String calResTypeMessag = columnMapHelper.getColumnValueName("cal_res_type", moHd.getInt("cal_res_type"));
            String message = messageHelper.getAsFormat("common.column.stat.not.opt", moCodeMsg,
                    moHd.getString("mo_code"), resType, calResTypeMessag);
            throw new BusinessException(message);
        }
    }

    /**
     * Must run before the checks that follow, which read "mo_hd" and "mo_tpwps" from row.
     */
    private void mesWpPtCheckSetData(DataRow params) {
        // 1.获取工单数据【bs_mo】
        mesWpPtCheckSetDataMo(params);
        // 2.获取作业数据【bs_wp】
        mesWpPtCheckSetDataWp(params);
        // 3.获取投入作业
        mesWpPtCheckSetDataTpWp(params);
        // 4.获取作业单元数据【bs_wu】
        mesWpPtCheckSetDataWu(params);
    }

    /**
     * Loads the order header into row as "mo_hd" through checkHelper.checkData with check_type 1.
     * It then requires cal_res_type 2 and reports any other value through mes.msg.0974.
     */
    private void mesCheckBtWpInvestMo(DataRow params) {
        // 1.1 获取工单数据【bs_mo】
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("mo_code", params.getString("amo_code"));
        in.setLong("check_type", 1L);
        DataRow moHd = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mo_hd", moHd);

        if (2 != moHd.getInt("cal_res_type")) {
            String name = columnMapHelper.getColumnValueName("cal_res_type", moHd.getInt("cal_res_type"));
            String msg = messageHelper.getAsFormat("mes.msg.0974", moHd.getString("mo_code"), name);
            throw new BusinessException(msg);
        }

    }

    /**
     * Every progress row of the process on the given work unit must be in state 1 or 5 and not
     * cancelled; the first row that fails throws. An empty awu_code, or no row on that unit,
     * passes.
     */
    private void mesCheckBtWpInvestWp(DataRow params) {
        getBtWpInvestData(params);

        DataRow row = params.getObject("row", DataRow.class);
        DataTable moProgWps = row.getObject("mo_prog_wps", DataTable.class);
        // This early exit comes after "mo_prog_wps" is stored, because mesCheckBtWpInvestSeq reads
        // it whatever the work unit.
        if (params.notExistsOrIsEmpty("awu_code")) {
            return;
        }

        String wuCode = params.getString("awu_code");
        List<DataRowImpl> list = moProgWps.stream().filter(b -> wuCode.equals(b.getString("wu_code")))
                .collect(Collectors.toList());
        if (list.isEmpty()) {
            return;
        }

        list.forEach(b -> {
            // The state is tested before is_cancel, so a cancelled row that is also in a wrong
            // state gets the state message mes.msg.1792.
            if (b.getInt("wp_stat") != 1 && b.getInt("wp_stat") != 5) {
                String name = columnMapHelper.getColumnValueName("wp_stat", b.getInt("wp_stat"));
                String msg = messageHelper.getAsFormat("mes.msg.1792", params.getString("amo_code"),
                        params.getString("awp_code"), wuCode, name);
                throw new BusinessException(msg);
            }

            if ("y".equals(b.getString("is_cancel"))) {
                String msg = messageHelper.getAsFormat("mes.msg.0975", params.getString("awp_code"), wuCode);
                throw new BusinessException(msg);
            }
        });
    }

    /**
     * Enforces queue order on the work unit according to phase parameter mesp0103, whose default
     * of 1 means no check. It acts when another order has a row on the same unit with an earlier
     * planned date that is still in state 1 or 5. Mode 2 then throws, mode 3 asks for confirmation
     * through tips_msg_6, and other modes do nothing.
     */
    private void mesCheckBtWpInvestSeq(DataRow params) {
        if (params.existsAndNotEmpty("tips_msg_6") && "y".equals(params.getString("tips_msg_6"))) {
            params.remove("tips_msg");
            return;
        }

        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        String orgCode = moHd.getString("org_code");
        String phaseCode = moHd.getString("phase_code");

        int mesp0103 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0103", 1);
        if (1 == mesp0103) {
            return;
        }

        DataTable progWps = row.getObject("mo_prog_wps", DataTable.class);
        // The current process's mo_tpwp_id comes from the first row loaded by getBtWpInvestData.
        DataRow dataRow = progWps.get(0);
        String moTpwpId = dataRow.getString("mo_tpwp_id");
        // The query covers every order on this work unit, which the earlier-date comparison below
        // needs.
        String sql =
                "select b.wp_pbdate,a.mo_tpwp_id,a.mo_code,a.wp_stat from bs_mo_prog_wp a\n"
                        + "left join bs_mo_sched_wp b on a.org_code = b.org_code \n"
                        + "and a.mo_tpwp_id = b.mo_tpwp_id and a.wu_code = b.wu_code and a.mo_code = b.mo_code  \n"
                        + "where a.org_code =:org_code and a.wu_code =:wu_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("wu_code", params.getObject("awu_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        DataTable dtsDate = masterDaoHelper.select(sql, temp);
        if (dtsDate.isEmpty()) {
            return;
        }

        // The current row is found by mo_tpwp_id alone; no match, or no planned date on it, ends
        // the check.
        List<DataRowImpl> currWps =
                dtsDate.stream().filter(b -> b.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
        if (currWps.isEmpty()) {
            return;
        }

        DataRowImpl currWp = currWps.get(0);
        if (currWp.notExistsOrIsEmpty("wp_pbdate")) {
            return;
        }

        Date wpPbdate = currWp.getDate("wp_pbdate");
        // Example: the current wp_pbdate is 10:00, order M2 has a row at 09:00 in state 1 and this
        // order has a row at 09:30. Both are earlier, the own-order row is dropped next, and M2
        // triggers the rule. Rows without a planned date never count as earlier.
        List<DataRowImpl> dts = dtsDate.stream()
                .filter(b -> b.existsAndNotEmpty("wp_pbdate") && DateTimeUtils.less(b.getDate("wp_pbdate"), wpPbdate))
                .collect(Collectors.toList());
        if (dts.isEmpty()) {
            return;
        }

        List<DataRowImpl> mos =
                dts.stream().filter(b -> !b.getString("mo_code").equals(params.getString("amo_code")))
                        .collect(Collectors.toList());
        if (mos.isEmpty()) {
            return;
        }

        AtomicBoolean flag = new AtomicBoolean(false);
        // Every match is scanned and each overwrites "old_mo_code" in row, so the message names
        // the last qualifying order in query order.
        mos.forEach(b -> {
            if (1 == b.getInt("wp_stat") || 5 == b.getInt("wp_stat")) {
                flag.set(true);
                row.setString("old_mo_code", b.getString("mo_code"));
            }
        });

        if (flag.get()) {
            String oldMoCode = row.getString("old_mo_code");
            if (2 == mesp0103) {
                String name = messageHelper.get("phase_prm_name_key.mesp0103");
                String msg = messageHelper.getAsFormat("mes.msg.0977", params.getString("awu_code"), oldMoCode, name);
                throw new BusinessException(msg);
            }

            if (3 == mesp0103) {
                String msg = messageHelper.getAsFormat("mes.msg.0978", params.getString("awu_code"), oldMoCode,
                        params.getString("amo_code"));
                // The flag is set before the throw, so that after mesCheckBtWpInvest catches the
                // confirmation, a retry with the same params skips this check.
                params.setObject("tips_msg_6", "y");
                throw new ClientConfirmException("tips_msg", msg);
            }

        }

    }

    /**
     * Blocks investment while the process's predecessor is not done. The process's mo_tpwp record
     * is fetched with check_type 4609. If it belongs to a process group, the group's first member
     * by seq stands in for it, so the group shares one predecessor lookup.
     */
    private void mesCheckBtWpInvestPreWp(DataRow params) {

        String orgCode = params.getString("aorg_code");
        String moCode = params.getString("amo_code");
        String wpCode = params.getString("awp_code");

        DataRow bsMoTpwpDataRow = new DataRowImpl();
        bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
        bsMoTpwpDataRow.setString("org_code", orgCode);
        bsMoTpwpDataRow.setString("mo_code", moCode);
        bsMoTpwpDataRow.setString("wp_code", wpCode);
        bsMoTpwpDataRow.setLong("check_type", 4609L);
        bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);

        // The replacement row carries org_code, mo_code and wp_code, the parameters that
        // disForPreWp binds.
        if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {// 存在作业组时，取组内排序最前的作业
            DataRow dataRow = new DataRowImpl();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("mo_code", moCode);
            dataRow.setString("par_wp_grp", bsMoTpwpDataRow.getString("par_wp_grp"));
            String sql =
                    "select org_code,mo_code,wp_code,is_rnd_wp_type  from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp order by seq";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                bsMoTpwpDataRow = dataTable.get(0);
            }

        }

        DataTable dataTable = disForPreWp(bsMoTpwpDataRow);
        // An empty result means there is no predecessor that is a collection process and not a
        // defect-handling one, so nothing is checked.
        if (dataTable.isEmpty()) {
            // 不存在需检查的采集前作业
            return;
        }
        mesCheckBtWpInvestPreWpOne(params, dataTable.getRows());

    }

    /**
     * Finds the predecessor of wp_code through bs_mo_tpstru, keeping only predecessors with
     * is_clct_wp "y" and is_ngdeal_wp "n". Only the first row is tested. If that row has
     * is_rnd_wp_type 2, the lookup repeats from it: for process X whose predecessor B has type 2,
     * B's own predecessor rows are returned. The passed row's wp_code is overwritten at each step.
     */
    private DataTable disForPreWp(DataRow bsMoTpwpDataRow) {

        String sql =
                "select pretp.wp_code,pretp.is_rnd_wp_type from bs_mo_tpstru t\n"
                        + " left join bs_mo_tpwp tp on tp.org_code = t.org_code and tp.mo_code = t.mo_code and tp.wp_code = t.wp_code\n"
                        + " left join bs_mo_tpwp pretp on pretp.org_code = t.org_code and pretp.mo_code = t.mo_code and pretp.wp_code = t.pre_wp_code\n"
                        + " where t.org_code =:org_code and t.mo_code =:mo_code and t.wp_code =:wp_code and pretp.is_clct_wp = 'y' and pretp.is_ngdeal_wp = 'n' ";
        DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
        if (dataTable.isEmpty()) {
            return new DataTable();
        }

        DataRow dataRow = dataTable.get(0);
        if (2 == dataRow.getInt("is_rnd_wp_type")) {// 前作业类型为2时继续向前查找
            String wpCode = dataRow.getString("wp_code");
            bsMoTpwpDataRow.setString("wp_code", wpCode);
            return disForPreWp(bsMoTpwpDataRow);
        }

        return dataTable;

    }

    /**
     * Checks only the first predecessor. A standalone predecessor (no par_wp_grp) fails the check
     * with mes.msg.0976 when every one of its progress rows is still in state 1 or 5; one row in
     * another state is enough to pass. For a grouped predecessor, the group type decides.
     */
    private void mesCheckBtWpInvestPreWpOne(DataRow params, List<DataRowImpl> list) {
        if (list.isEmpty()) {
            return;
        }
        DataRow dataRow = list.get(0);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("wp_code", dataRow.getObject("wp_code"));

        // The query reads every progress row of the order, and the filtering by process code
        // happens in Java. A missing order row or predecessor row raises mes.msg.0042.
        String sql = "select a.wp_stat,b.par_wp_grp,b.par_wp_grp_type,b.wp_code \n" + " from bs_mo_prog_wp a\n"
                + "left join bs_mo_tpwp b on a.org_code = b.org_code\n" + "and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n"
                + "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n"
                + "where a.org_code =:org_code and a.mo_code =:mo_code ";
        DataTable progWps = masterDaoHelper.select(sql, temp);
        if (progWps.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0042",
                    params.getString("aorg_code"), params.getString("amo_code"));
            throw new BusinessException(msg);
        }

        List<DataRowImpl> progWp =
                progWps.stream().filter(b -> temp.getString("wp_code").equals(b.getString("wp_code"))).collect(Collectors.toList());

        if (progWp.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0042",
                    params.getString("aorg_code"), params.getString("amo_code"));
            throw new BusinessException(msg);
        }

        if (progWp.get(0).notExistsOrIsEmpty("par_wp_grp")) {// 不存在作业组 表明是固定作业
            AtomicInteger count = new AtomicInteger();
            progWp.forEach(b -> {
                if (1 == b.getInt("wp_stat") || 5 == b.getInt("wp_stat")) {
                    count.addAndGet(1);
                }
            });
            if (progWp.size() == count.get()) {
                String msg = messageHelper.getAsFormat("mes.msg.0976", params.getString("awp_code"), dataRow.getObject("wp_code"));
                throw new BusinessException(msg);
            }
            return;
        }

        StringBuilder wps = new StringBuilder();
        List<DataRowImpl> wpList = new ArrayList<>();

        // preWpGrp holds all of the order's progress rows in the predecessor's group, across all
        // its member processes.
        List<DataRowImpl> preWpGrp = progWps.stream()
                .filter(b -> progWp.get(0).getString("par_wp_grp").equals(b.getString("par_wp_grp"))).collect(Collectors.toList());
        AtomicBoolean flag = new AtomicBoolean(false);

        // listCountWp collects each distinct process code of the group. listCount collects each
        // code with at least one row outside state 1 or 5, and wpList gathers the rows still in
        // state 1 or 5.
        List<String> listCount = new ArrayList<>();
        List<String> listCountWp = new ArrayList<>();

        // For type 1, flag turns true as soon as any row in the group is in state 1 or 5.
        if (1 == progWp.get(0).getInt("par_wp_grp_type")) {// 前作业组类型
            // 前作业组类型为1时, 组中任一作业未完成即不允许开工
            preWpGrp.forEach(b -> {
                if (!listCountWp.contains(b.getString("wp_code"))) {
                    listCountWp.add(b.getString("wp_code"));
                }
                if (1 == b.getInt("wp_stat") || 5 == b.getInt("wp_stat")) {
                    flag.set(true);
                    wpList.add(b);
                }
                else {
                    if (!listCount.contains(b.getString("wp_code"))) {
                        listCount.add(b.getString("wp_code"));
                    }
                }
            });

        }

        // For type 2, flag starts true and any row outside state 1 or 5 clears it, so it stays
        // true only when no row of the group has left those states. Other group types leave flag
        // false and never raise an error here.
        if (2 == progWp.get(0).getInt("par_wp_grp_type")) {// 前作业组类型
            // 前作业组类型为2时, 组中任一作业完成即可开工
            flag.set(true);
            preWpGrp.forEach(b -> {
                if (!listCountWp.contains(b.getString("wp_code"))) {
                    listCountWp.add(b.getString("wp_code"));
                }
                if (1 == b.getInt("wp_stat") || 5 == b.getInt("wp_stat")) {

                    wpList.add(b);
                }
                else {
                    flag.set(false);
                    if (!listCount.contains(b.getString("wp_code"))) {
                        listCount.add(b.getString("wp_code"));
                    }
                }
            });
        }
        // The check passes when every process in the group has a row outside state 1 or 5. Example
        // (type 1): process A has rows in state 2 and B has rows in state 1, so listCountWp is [A,
        // B] and listCount is [A]. The sizes differ and B is reported.
        if (listCount.size() == listCountWp.size()) {
            return;
        }

        List<String> wpWeight = new ArrayList<>();
        // Reaching here with different sizes means some process has all its rows in state 1 or 5.
        // It is in wpList and not in listCount, so at least one code is appended and wps is never
        // empty.
        if (flag.get()) {

            // 最多列出3个未完成的前作业
            for (int i = 0; i < wpList.size(); i++) {
                // Codes that also have a row outside state 1 or 5 are skipped, and so are repeats;
                // at most three codes are listed.
                if (wpWeight.size() == 3) {
                    break;
                }

                if (!listCount.isEmpty() && listCount.contains(wpList.get(i).getString("wp_code"))) {
                    continue;
                }

                if (wpWeight.contains(wpList.get(i).getString("wp_code"))) {
                    continue;
                }

                wpWeight.add(wpList.get(i).getString("wp_code"));
                wps.append(wpList.get(i).getString("wp_code") + messageHelper.get("common.comma"));

            }

            // Removes the last character, which is the separator after the final code when
            // common.comma is one character: "A,B," becomes "A,B".
            String msgs = wps.substring(0, wps.length() - 1);
            String msg = messageHelper.getAsFormat("mes.msg.0976", params.getString("awp_code"), msgs);
            throw new BusinessException(msg);
        }
    }

    /**
     * Loads the process header into "wp_hd" and the order's progress rows for that process code
     * into "mo_prog_wps", raising mes.msg.0042 when there are none. It also sets params
     * "mo_tpwp_id" (not "amo_tpwp_id") from the first matching row.
     */
    private void getBtWpInvestData(DataRow params) {
        // 2.1 获取作业数据【bs_wp】
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wp");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("wp_code", params.getString("awp_code"));
        in.setLong("check_type", 1L);
        DataRow wpHd = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("wp_hd", wpHd);

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("wp_code", params.getObject("awp_code"));

        String sql = "select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, \n"
                + "a.wp_ld_stat, a.wp_mtld_stat, a.wp_pstld_stat, a.wp_stat, a.is_cancel,\n"
                + "a.std_cy, a.wp_tbdate, a.wp_tedate,a.tb_date, a.tb_user,\n"
                + "a.tf_date, a.tf_user, a.tf_code,a.pspl_fst_rs,b.is_ngdeal_wp,b.wp_code\n"
                + "from bs_mo_prog_wp a\n"
                + "left join bs_mo_tpwp b on a.org_code = b.org_code\n"
                + "and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n"
                + "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n"
                + "where a.org_code =:org_code and a.mo_code =:mo_code and b.wp_code =:wp_code";
        DataTable progWps = masterDaoHelper.select(sql, temp);
        if (progWps.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0042", params.getString("aorg_code"), params.getString("amo_code"));
            throw new BusinessException(msg);
        }
        row.setObject("mo_prog_wps", progWps);

        // The SQL already filters on b.wp_code, so after the empty check wps.get(0) has a row to
        // return.
        List<DataRowImpl> wps =
                progWps.stream().filter(b -> params.getString("awp_code").equals(b.getString("wp_code"))).collect(Collectors.toList());
        params.setObject("mo_tpwp_id", wps.get(0).getObject("mo_tpwp_id"));
    }

    /**
     * With a real work unit, the queue row picked by mesWpPtCheckDsSchedRow must have the
     * requested mo_tpwp_id, otherwise mes.msg.0970 names the process at the front of the queue.
     * That method falls back to the earliest row only when nothing matches, so this fails exactly
     * when the requested process is not in the unit's open queue.
     */
    private void mesWpPtCheckMoTpWpWu(DataRow params) {

        DataRow row = params.getObject("row", DataRow.class);
        DataRowImpl dsWuSchedRow = row.getObject("ds_wu_sched_row", DataRowImpl.class);
        String amoTpwpId = params.getString("amo_tpwp_id");
        String awuCode = params.getString("awu_code");

        // 约束1. 空作业单元，则无此判断
        if ("-".equals(awuCode)) {
            return;
        }

        // 约束2. 与实际需要发行的MO_TPWP_ID相同
        if (dsWuSchedRow.getString("mo_tpwp_id").equals(amoTpwpId)) {
            return;
        }

        String msg = messageHelper.getAsFormat("mes.msg.0970", params.getString("amo_code"),
                params.getString("awp_code"), dsWuSchedRow.getString("wp_code"));
        throw new BusinessException(msg);
    }

    /**
     * The picked queue row must belong to the requested order, otherwise mes.msg.0969 names both
     * orders. With a "-" work unit the queue query is already limited to this order.
     */
    private void mesWpPtCheckEqMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRowImpl dsWuSchedRow = row.getObject("ds_wu_sched_row", DataRowImpl.class);
        if (!dsWuSchedRow.getString("mo_code").equals(params.getString("amo_code"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0969", params.getString("amo_code"),
                    dsWuSchedRow.getString("mo_code"));
            throw new BusinessException(msg);
        }

    }

    /**
     * Loads the work-unit header into "wu_hd" only when a real work unit is given.
     */
    private void mesWpPtCheckSetDataWu(DataRow params) {
        if (params.notExistsOrIsEmpty("awu_code") || "-".equals(params.getString("awu_code"))) {
            // awu_code 为空或为"-"时不需要处理
            return;
        }

        // 1. 获取作业单元数据【bs_wu】
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wu");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("wu_code", params.getString("awu_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("wu_hd", dataRow);
    }

    /**
     * Loads every mo_tpwp row of the order into "mo_tpwps", including its id, defect-handling flag
     * and seq. An empty result is stored as is and rejected later by mesWpPtCheckDsMoTpWp.
     */
    private void mesWpPtCheckSetDataTpWp(DataRow params) {
        String sql = "select mo_tpwp_id,is_ngdeal_wp,seq,org_code,mo_code from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code ";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);

        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mo_tpwps", dts);
    }

    /**
     * Loads the process header through checkHelper.checkData with check_type 1 and stores it as
     * "wp_hd".
     */
    private void mesWpPtCheckSetDataWp(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wp");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("wp_code", params.getString("awp_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("wp_hd", dataRow);
    }

    /**
     * Loads the order header as "mo_hd", which the cal_res_type, rework and order-status steps
     * read.
     */
    private void mesWpPtCheckSetDataMo(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("mo_code", params.getString("amo_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mo_hd", dataRow);
    }

    /**
     * Requires the org, order, process and mo_tpwp id. A missing work unit becomes "-", the marker
     * every later step treats as "no work unit", and a missing "row" is created.
     */
    private void mesWpPtCheckParams(DataRow params) {
        checkHelper.checkDataRow(params, new String[] {"aorg_code", "amo_code", "awp_code", "amo_tpwp_id"},
                5L);

        if (params.notExistsOrIsEmpty("awu_code")) {
            params.setObject("awu_code", "-");
        }
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }
}
