/*
 * Exposes the work-order scheduling screen: a master model on bs_aps_wp_sched_hd with three
 * sub-models for schedule headers, operation details and plan placeholders, plus POST endpoints.
 * The query, judge and error-list steps all go to BsApsWpSchedHdService, either through
 * getWplanInfo or through the check_type switch in apsWpSchedMoModify. saveData runs a batch. It
 * marks the shared bs_anay_info row of type 5 as in progress, sends each submitted schedule row
 * with the stored header/detail rows to the service, and marks the row done in a finally block. It
 * returns total, success and failure counts.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsApsWpSchedHdService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 工单排程
 * 
 */
@DataModel("bs/bsApsWpSched")
public class BsApsWpSchedModel extends MasterDataModel {

    /**
     * bsService is not referenced in this class; every service call goes through
     * bsApsWpSchedHdService.
     */
    @Autowired
    private BsService bsService;

    @Autowired
    private BsApsWpSchedHdService bsApsWpSchedHdService;

    /**
     * The constructor registers the master query and three SubDataModels under their table keys;
     * the sub-model names are the keys their rows are grouped under.
     */
    public BsApsWpSchedModel() {
        this.setModelCode("bs_aps_wp_sched_hd_main");
        this.setTableName("bs_aps_wp_sched_hd");
        // The condition 1 = 2 matches no row, so this statement as written returns only the header
        // column set plus creator and updater names from the two name views.
        this.setBaseSelectSql("select bs_aps_wp_sched_hd.* ,\n"
                + "vi_created_name.created_name, \n"
                + "vi_updated_name.updated_name \n"
                + "from bs_aps_wp_sched_hd \n"
                + "left join ims_org on bs_aps_wp_sched_hd.org_code = ims_org.org_code \n"
                + "left join vi_created_name on bs_aps_wp_sched_hd.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on bs_aps_wp_sched_hd.updated_by=vi_updated_name.user_code \n"
                + "where 1 = 2");

        // The header sub-model lists header columns one by one and appends constant placeholder
        // name columns such as pt_name, cust_name and org_name, so every returned row carries
        // those keys.
        SubDataModel bsApsWpSchedHd = new SubDataModel("bs_aps_wp_sched_hd");
        bsApsWpSchedHd.setBaseSelectSql("select bs_aps_wp_sched_hd.org_code ,\n"
                + "bs_aps_wp_sched_hd.mo_code, \n"
                + "bs_aps_wp_sched_hd.is_thisnew, \n"
                + "bs_aps_wp_sched_hd.wplan_code, \n"
                + "bs_aps_wp_sched_hd.erp_mo, \n"
                + "bs_aps_wp_sched_hd.pt_code, \n"
                + "bs_aps_wp_sched_hd.prod_code, \n"
                + "bs_aps_wp_sched_hd.p_qty, \n"
                + "bs_aps_wp_sched_hd.mo_stat, \n"
                + "bs_aps_wp_sched_hd.phase_code, \n"
                + "bs_aps_wp_sched_hd.pbdate, \n"
                + "bs_aps_wp_sched_hd.pedate, \n"
                + "bs_aps_wp_sched_hd.aps_pbdate, \n"
                + "bs_aps_wp_sched_hd.aps_pedate, \n"
                + "bs_aps_wp_sched_hd.delivery_date, \n"
                + "bs_aps_wp_sched_hd.mo_type, \n"
                + "bs_aps_wp_sched_hd.wplan_code_par, \n"
                + "bs_aps_wp_sched_hd.cust_code, \n"
                + "bs_aps_wp_sched_hd.tp_code, \n"
                + "bs_aps_wp_sched_hd.mo_mp_stat, \n"
                + "bs_aps_wp_sched_hd.remark, \n"
                + "'' as pt_name, \n"
                + "'' as pl_name, \n"
                + "'' as prod_name, \n"
                + "'' as prod_desc, \n"
                + "'' as is_thisnew, \n"
                + "'' as erp_mo, \n"
                + "'' as cust_name, \n"
                + "'' as tp_name, \n"
                + "'' as org_name \n"
                
                + "from bs_aps_wp_sched_hd \n"
                + "left join ims_org on bs_aps_wp_sched_hd.org_code = ims_org.org_code \n"
                + "left join vi_created_name on bs_aps_wp_sched_hd.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on bs_aps_wp_sched_hd.updated_by=vi_updated_name.user_code \n"
                + "where 1 = 2");
        // add attaches the sub-model to this master model; the same is done for each of the three
        // sub-models.
        this.add(bsApsWpSchedHd);

        // Detail rows of a schedule: one per operation, with planned and APS start/end dates,
        // quantities, standard cycle and remaining minutes.
        SubDataModel bsApsWpSchedDtModel = new SubDataModel("bs_aps_wp_sched_dt");
        // Like the header query, this one ends in 1 = 2 and so returns no rows as written.
        bsApsWpSchedDtModel.setBaseSelectSql("select bs_aps_wp_sched_dt.sub_seq, \n"
                + "bs_aps_wp_sched_dt.is_thisnew, \n"
                + "bs_aps_wp_sched_dt.wp_code, \n"
                + "bs_aps_wp_sched_dt.wu_code, \n"
                + "bs_aps_wp_sched_dt.p_qty, \n"
                + "bs_aps_wp_sched_dt.remain_qty, \n"
                + "bs_aps_wp_sched_dt.std_cy, \n"
                + "bs_aps_wp_sched_dt.rem_minutes, \n"
                + "bs_aps_wp_sched_dt.wp_pbdate, \n"
                + "bs_aps_wp_sched_dt.wp_pedate, \n"
                + "bs_aps_wp_sched_dt.aps_pbdate, \n"
                + "bs_aps_wp_sched_dt.aps_pedate \n"
                
                + "from bs_aps_wp_sched_dt \n"
                + "left join ims_org on bs_aps_wp_sched_dt.org_code = ims_org.org_code\n"
                + "left join vi_created_name on bs_aps_wp_sched_dt.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_aps_wp_sched_dt.updated_by=vi_updated_name.user_code\n"
                + "where 1 = 2");
        this.add(bsApsWpSchedDtModel);

        // Plan lookup sub-model; unlike the others it selects from ims_org with 1=1, so as written
        // it yields one row per organisation.
        SubDataModel bsWplanModel = new SubDataModel("bs_wplan");
        // Apart from org_code and org_name, every column is a constant placeholder, including
        // bs_errmsg and bs_full_rate.
        bsWplanModel.setBaseSelectSql("select ims_org.org_code, \n"
                + "'' as wplan_code, \n"
                + "ims_org.org_name, \n"
                + "'' as erp_mo, \n"
                + "'' as prod_code, \n"
                + "'' as prod_name, \n"
                + "'' as prod_desc, \n"
                + "'' as bs_errmsg, \n"
                + "'' as p_qty, \n"
                + "'' as phase_code, \n"
                + "'' as phase_name, \n"
                + "'' as delivery_date, \n"
                + "'' as pbdate, \n"
                + "'' as pedate, \n"
                + "'' as mo_type, \n"
                + "'' as aps_pbdate, \n"
                + "'' as aps_pedate, \n"
                + "'' as wplan_code_par, \n"
                + "'' as cust_code, \n"
                + "'' as cust_name, \n"
                + "'' as bs_full_rate \n"
                + "from ims_org \n"
                + "where 1=1");
        this.add(bsWplanModel);
    }

    // 取得工单或工单计划信息数据
    @ResponseBody
    @RequestMapping(value = "/getWplanInfo", method = RequestMethod.POST)
    public DataRow getWplanInfo(@RequestBody Params params) {
        // The service name differs from this endpoint's name; the result row is returned
        // unchanged.
        return bsApsWpSchedHdService.disperseWpalnJudge(params);
    }

    // 取得工序流程与工作标准数据
    private DataRow disperseWuWplanSched(Params params) {
        // Used for check_type 1; the three private helpers below serve check_type 2 to 4 the same
        // way.
        return bsApsWpSchedHdService.disperseWuWplanSched(params);
    }

    // 排程调整事前判定
    private DataRow disperseSchedAdjustJudge(Params params) {
        return bsApsWpSchedHdService.disperseSchedAdjustJudge(params);
    }

    // 取得异常问题工单列表
    private DataRow dealErrMoList(Params params) {
        return bsApsWpSchedHdService.dealErrMoList(params);
    }

    // 保存之前的判定
    private DataRow beforSaveJudge(Params params) {
        return bsApsWpSchedHdService.beforSaveJudge(params);
    }

    /**
     * Runs the schedule save as a batch guarded by the bs_anay_info row of type 5: it refuses to
     * start while that row's status is 1, sets it to 1, processes the rows, and always sets it to
     * 2 afterwards.
     */
    private DataRow saveDataMethod(DataRow param) {
        DataRow result = new DataRowImpl(); // 返回的Map
        int okNum = 0; // OK笔数(即成功笔数)
        int ngNum = 0; // NG笔数(即失败笔数)
        // Collects error texts for only the first few failed rows, as limited by the check on
        // ngNum below.
        StringBuilder errMsg = new StringBuilder(); // 重要的错误信息

        // 修改状态为:作业中
        String anayInfoSql = "select bs_anay_info.*, \n"
                + "ims_user.user_name \n"
                + "from bs_anay_info left join ims_user on ims_user.user_code = bs_anay_info.anay_by \n"
                + "where bs_anay_info.anay_info_type = :anay_info_type";
        // Type 5 picks the bs_anay_info row this batch uses; the same query and type are read
        // again in the finally block.
        DataRow anayInfoForFlashSchedParam = DataRowImpl.create();
        anayInfoForFlashSchedParam.setInt("anay_info_type", 5);
        DataRow dsAnayInfoForFlashSched = masterDaoHelper.selectOne(anayInfoSql, anayInfoForFlashSchedParam);
        if (dsAnayInfoForFlashSched != null) {
            // Status 1 means a run is in progress; the message is formatted with the user_name of
            // anay_by, joined from ims_user.
            if (1 == dsAnayInfoForFlashSched.getInt("anay_info_stat")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2319",
                        new Object[]{dsAnayInfoForFlashSched.getString("user_name")}));
            }

            // The old_ entries carry the row's current type, owner, status and start time to
            // updateTable alongside the new values.
            DataRow updatedAnayInfo = new DataRowImpl();
            updatedAnayInfo.setObject("old_anay_info_type", dsAnayInfoForFlashSched.getObject("anay_info_type"));
            updatedAnayInfo.setObject("old_anay_by", dsAnayInfoForFlashSched.getObject("anay_by"));
            updatedAnayInfo.setObject("old_anay_info_stat", dsAnayInfoForFlashSched.getObject("anay_info_stat"));
            updatedAnayInfo.setObject("old_anay_bof_date", dsAnayInfoForFlashSched.getObject("anay_bof_date"));

            // The current user takes over the row, its status becomes 1 and anay_bof_date is
            // stamped with the server time.
            updatedAnayInfo.setObject("anay_by", requestHelper.getUser().getUserCode());
            updatedAnayInfo.setObject("anay_info_stat", 1);
            updatedAnayInfo.setObject("anay_bof_date", masterDaoHelper.getServerDateTime());
            masterDaoHelper.updateTable("bs_anay_info", updatedAnayInfo);
        } else {
            // The first run creates the type-5 row directly in status 1 with an empty end date.
            DataRow insertParam = DataRowImpl.create();
            insertParam.setInt("anay_info_type", 5);
            insertParam.setInt("anay_info_stat", 1);
            insertParam.setString("anay_by", requestHelper.getUser().getUserCode());
            insertParam.setDate("anay_bof_date", masterDaoHelper.getServerDateTime());
            insertParam.setDate("anay_eof_date", null);
            masterDaoHelper.insertTable("bs_anay_info", insertParam);
        }

        // 截取后台排程订单与工序数据
        String dsApsSchedDtSql = "select a.seq, \n"
                + "a.mo_code, \n"
                + "a.mo_stat, \n"
                + "a.phase_code, \n"
                + "a.wplan_code, \n"
                + "a.wplan_code_par, \n"
                + "a.erp_mo, \n"
                + "a.mo_type, \n"
                + "a.mo_mp_stat, \n"
                + "a.prod_code, \n"
                + "a.cust_code, \n"
                + "a.pbdate, \n"
                + "a.pedate, \n"
                + "a.delivery_date, \n"
                + "a.pt_code, \n"
                + "a.pl_code, \n"
                + "a.bom_side, \n"
                + "a.vm_store_code, \n"
                + "b.sub_seq, \n"
                + "b.is_thisnew, \n"
                + "b.mo_tpwp_id, \n"
                + "b.tp_code \n"
                + ",b.tp_seq, \n"
                + "b.wp_code, \n"
                + "b.wu_code, \n"
                + "b.p_qty, \n"
                + "b.std_cy, \n"
                + "b.person_num, \n"
                + "b.aps_pbdate, \n"
                + "b.aps_pedate \n"
                + "from bs_aps_wp_sched_hd a \n"
                + "left join bs_aps_wp_sched_dt b on a.org_code=b.org_code and a.aps_wp_code=b.aps_wp_code and a.seq = b.seq \n"
                + "where a.org_code=:org_code \n"
                + "and a.aps_wp_code=:aps_wp_code \n"
                + "order by a.seq,b.sub_seq";
        // Loads every stored header of this org_code/aps_wp_code joined to its details, ordered by
        // seq then sub_seq; a header without details still yields one row through the left join.
        DataRow dsApsSchedDtParam = DataRowImpl.create();
        dsApsSchedDtParam.setString("org_code", param.getString("org_code"));
        dsApsSchedDtParam.setString("aps_wp_code", param.getString("aps_wp_code"));
        DataTable dsApsSched;
        try {
        // The try/finally ensures the status row is closed even when loading or iterating throws.
        DataTable dsApsSchedDt = masterDaoHelper.select(dsApsSchedDtSql, dsApsSchedDtParam);

        // ds_aps_sched is the client's list of schedule rows; its size is the total count in the
        // result.
        dsApsSched = param.getObject("ds_aps_sched", DataTable.class);
        for (int i = 0; i < dsApsSched.size(); i++) {
            DataRow dsApsSchedRow = dsApsSched.get(i);
            try {
                // 将排程信息与工序数据传到service
                bsApsWpSchedHdService.circulationDsApsSched(dsApsSchedRow, dsApsSchedDt, (i + 1));
            } catch (Exception e) {
                // Post-increment compares the old count, so failures with counts 0 to 3 are
                // recorded: at most the first four failing rows add a message, while ngNum keeps
                // counting all of them.
                if (ngNum++ <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    // Each recorded failure adds a line with the row's mo_code followed by the
                    // exception message; a newline goes in front of every entry after the first.
                    errMsg.append(messageHelper.getAsFormat("bs.msg.2945",
                            new Object[]{dsApsSchedRow.getString("mo_code")}));
                    // A failing row is counted and skipped, so the remaining rows are still
                    // processed.
                    errMsg.append(e.getMessage());
                }
            }
        }

        } finally {
        // 将bs_anay_info.anay_info_stat改为2(完成)
        DataRow anayInfoSchedParam = DataRowImpl.create();
        anayInfoSchedParam.setInt("anay_info_type", 5);
        // The row is re-read here rather than reusing the earlier values because the first run
        // inserts it without keeping a copy.
        DataRow dsAnayInfoSched = masterDaoHelper.selectOne(anayInfoSql, anayInfoSchedParam);
        DataRow updatedAnayInfo = new DataRowImpl();
        updatedAnayInfo.setObject("old_anay_info_type", dsAnayInfoSched.getObject("anay_info_type"));
        updatedAnayInfo.setObject("old_anay_by", dsAnayInfoSched.getObject("anay_by"));
        updatedAnayInfo.setObject("old_anay_info_stat", dsAnayInfoSched.getObject("anay_info_stat"));
        updatedAnayInfo.setObject("old_anay_bof_date", dsAnayInfoSched.getObject("anay_bof_date"));
        updatedAnayInfo.setObject("anay_by", requestHelper.getUser().getUserCode());
        // Status 2 marks completion; anay_eof_date gets the server time, while anay_bof_date is
        // passed on only as old_anay_bof_date.
        updatedAnayInfo.setObject("anay_info_stat", 2);
        updatedAnayInfo.setObject("anay_eof_date", masterDaoHelper.getServerDateTime());
        masterDaoHelper.updateTable("bs_anay_info", updatedAnayInfo);
        }

        String message = "";
        // With 10 submitted rows and 2 failures, the error message is formatted with 10, 8, 2 and
        // the collected error lines are appended after a newline.
        if (ngNum == 0) {
            // 总笔数,ok笔数,ng笔数
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    new Object[]{dsApsSched.size(), dsApsSched.size() - ngNum, ngNum});
        } else {
            // 总笔数,ok笔数,ng笔数
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    new Object[]{dsApsSched.size(), dsApsSched.size() - ngNum, ngNum}) + "\n" + errMsg;
        }

        // The same three counts are returned as separate fields so callers need not parse the
        // message.
        result.setString("result_message", message);
        result.setInt("total_count", dsApsSched.size());
        result.setInt("total_success_count", dsApsSched.size() - ngNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/saveData", method = RequestMethod.POST)
    public DataRow saveData(@RequestBody Params params) {

        return saveDataMethod(params);
    }

    @ResponseBody
    @RequestMapping(value = "/apsWpSchedMoModify", method = RequestMethod.POST)
    @MasterTransactional
    public DataRow apsWpSchedMoModify(@RequestBody Params params) {
        // check_type must be present before it is read as an int below.
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        // Values 1 to 4 each pick one service step; any other value is rejected.
        if (checkType == 1) { // 1:取得工序流程与工作标准数据
            return disperseWuWplanSched(params);
        } else if (checkType == 2) { // 2:排程调整事前判定
            return disperseSchedAdjustJudge(params);
        } else if (checkType == 3) { // 3:取得异常问题工单列表
            return dealErrMoList(params);
        } else if (checkType == 4) { // 4：保存之前的判定
            return beforSaveJudge(params);
        } else {
            // The rejection message includes the check_type value that was sent.
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type",
                    new Object[]{params.getInt("check_type")}));
        }
    }
}
