/*
 * Cancels a single material-loading record. doSingleCancelTf loads the smt_dev_tf row by
 * dev_tf_id, runs checkStat on dev_tf_stat against 1, deletes the row, and then writes a document
 * log through BsService that holds the row's former values. It returns an empty DataRow.
 */
package com.renvevex.ims.common.service.smt.reportmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtReportCommonService extends BaseService {

    @Autowired
    private BsService bsService;

    /**
     * 功能描述：取消单个上料
     * 
     * @param dataRow 参数
     * @return 参数
     */
    @MasterTransactional
    public DataRow doSingleCancelTf(DataRow dataRow) {
        // 1.校验参数合法性
        checkHelper.checkParams(dataRow, new String[] {"dev_tf_id"}, 3L);

        DataRow result = DataRowImpl.create();

        // The row is read before the delete so that its key drives the delete and its values are
        // still available for the log afterward.
        DataRow devTfRow = this.checkHelper.checkData("smt_dev_tf", dataRow, 1L);
        this.checkHelper.checkStat(devTfRow, "dev_code", "dev_tf_stat", 1);
        // 2.删除上料数据
        String delSql = "delete from smt_dev_tf where dev_tf_id=:dev_tf_id ";
        super.masterDaoHelper.update(delSql, devTfRow);
        // 3.插入日志 USER 设备号 作业方式(取消上料)
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", devTfRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_MES00042");
        bsLogDto.getBody().setString("doc_code", devTfRow.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        bsLogDto.getBody().setString("remark", this.checkHelper.getColumnNameAndValue(devTfRow, "dev_code"));
        // add creates a smt_dev_tf detail section in the log. The old_ columns record the values
        // being removed, and the plain columns are set to null to describe the record's state
        // after cancellation.
        DataRow smtDevTfData = bsLogDto.add("smt_dev_tf");
        // 3.1.设置日志相关字段
        smtDevTfData.setObject("old_pl_code", devTfRow.getObject("pl_code"));
        smtDevTfData.setObject("old_prod_code", devTfRow.getObject("prod_code"));
        smtDevTfData.setObject("old_mo_code_t", devTfRow.getObject("mo_code_t"));
        smtDevTfData.setObject("old_dev_tf_stat", devTfRow.getObject("dev_tf_stat"));
        smtDevTfData.setObject("old_tf_user", devTfRow.getObject("tf_user"));
        smtDevTfData.setObject("old_tf_date", devTfRow.getObject("tf_date"));
        smtDevTfData.setObject("old_tf_code", devTfRow.getObject("tf_code"));
        // 3.2.设置校验相关字段为NULL
        smtDevTfData.setNull(
            new String[] {"pl_code", "prod_code", "mo_code_t", "dev_tf_stat", "tf_user", "tf_date", "tf_code"});
        // 3.3 调用单据日志插入方法
        this.bsService.insertBsDocLog(bsLogDto);
        // result is never filled, so callers get an empty row; success is signalled by not
        // throwing.
        return result;
    }
}
