/*
 * Confirms or rejects failed-feed records (mas_mo_lb_lack). The public confirm and unSubmit
 * delegate to the framework's internalConfirm and internalUnSubmit; confirmRow and unSubmitRow
 * override the per-row hooks. Each hook first requires the stored record to be in lack_sure_stat
 * 1. It then updates the record to status 2 (confirmed) or 3 (rejected, with a reason), stamping
 * the current user and server time. Both write a system log and an EVT_MAS0024 document log from
 * the same update row.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 投料失败确认
 */
@DataModel("mas/masMoLbLackCfm")
public class MasMoLbLackCfmModel extends MasterDataModel implements ConfirmOperation, UnSubmitOperation {

    @Autowired
    private BsService bsService;

    public MasMoLbLackCfmModel() {
        setModelCode("mas_mo_lb_lack_cfm");
        setTableName("mas_mo_lb_lack");
        // bs_wp and ims_user are each joined twice: for the step and the failed step, and for the
        // reporting user and the confirming user.
        String sql = "select mas_mo_lb_lack.*, \n" + 
                "bs_wp.wp_name, b.wp_name lack_wp_name, \n" + 
                "lack_user.user_name lack_user_name, \n" + 
                "sure_user.user_name sure_name, \n" + 
                "ims_org.org_name, \n" + 
                "vi_created_name.created_name, \n" + 
                "vi_updated_name.updated_name \n" + 
                "from mas_mo_lb_lack \n" + 
                "left join bs_wp on bs_wp.org_code = mas_mo_lb_lack.org_code and bs_wp.wp_code = mas_mo_lb_lack.wp_code \n" + 
                "left join bs_wp b on b.org_code = mas_mo_lb_lack.org_code and b.wp_code = mas_mo_lb_lack.lack_wp_code \n" + 
                "left join ims_user lack_user on lack_user.user_code = mas_mo_lb_lack.lack_user_code \n" + 
                "left join ims_user sure_user on sure_user.user_code = mas_mo_lb_lack.sure_by \n" + 
                "left join ims_org on mas_mo_lb_lack.org_code = ims_org.org_code \n" + 
                "left join vi_created_name on mas_mo_lb_lack.created_by=vi_created_name.user_code \n" + 
                "left join vi_updated_name on mas_mo_lb_lack.updated_by=vi_updated_name.user_code \n" ;
        setBaseSelectSql(sql);

    }

    /**
     * 提交确认后失败确认的状态变为已确认 更新sure_by为当前确认人 更新sure_date
     */
    public DataRow confirm(Params params) {

        return internalConfirm(params);
    }

    /**
     * 撤销确认后 变成状态为 已退单
     */
    public DataRow unSubmit(Params params) {

        return internalUnSubmit(params);
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // Rejects the row unless the stored record is still in status 1, so a record already
        // confirmed or rejected cannot be processed again.
        checkLackSureStat(dataRow);

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("lack_sure_stat", 2);
        // With no current user, sure_by is written as null.
        updateParams.setObject("sure_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("sure_date", masterDaoHelper.getServerDateTime());
        // Copies the key columns and the listed columns' prior values from the loaded row into the
        // update row, so it carries the record key alongside the new values.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, dataRow, new String[] {"org_code", "lb_lack_code", "sure_by", "sure_date", "lack_sure_stat"});

        masterDaoHelper.updateTable("mas_mo_lb_lack", updateParams);
        insertImsLog(updateParams, "");
        insertBsDocLog(updateParams);
    }

    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        checkLackSureStat(dataRow);
        String reason = params.getString("reason");

        DataRow updateParams = new DataRowImpl();
        // Status 3 marks the record as rejected; the caller's reason is stored in reject_reason.
        updateParams.setObject("lack_sure_stat", 3);
        updateParams.setObject("sure_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("sure_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("reject_reason", reason);
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, dataRow, new String[] {"org_code", "lb_lack_code","lack_sure_stat", "sure_by", "sure_date", "reject_reason"});

        masterDaoHelper.updateTable("mas_mo_lb_lack", updateParams);
        // The log remark is a localized message, a colon and the reason; the confirm path logs an
        // empty remark instead.
        insertImsLog(updateParams, messageHelper.get("mas.msg.1151") + messageHelper.get("common.colon") + reason);
        insertBsDocLog(updateParams);
    }

    private void checkLackSureStat(DataRow dataRow) {
        // The key is read with an old-value fallback, then the stored record is loaded. checkStat
        // uses it to require lack_sure_stat 1.
        DataRow checkLackParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkLackParams, dataRow, new String[]{
            "org_code", "lb_lack_code"
        });
        DataRow lackRow = checkHelper.checkData("mas_mo_lb_lack", checkLackParams, 1L);
        checkHelper.checkStat(lackRow, "lb_lack_code", "lack_sure_stat", 1);
    }

    /**
     * Logs with type 'm', the whole update row as data, and lb_lack_code as document code.
     */
    private void insertImsLog(DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "lb_lack_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * The document log body holds org, event code, server time, document code and source type 3;
     * the update row goes in a mas_mo_lb_lack section.
     */
    private void insertBsDocLog(DataRow updateParams) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_MAS0024");
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "lb_lack_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        bsLogDto.add("mas_mo_lb_lack").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }
}
