/*
 * Manages employee exam documents stored in bs_emp_exam as a master data model, with a sub model
 * of unapply-log rows and an attachment sub model. Each document moves from emp_exam_stat 0 to 1
 * on submit and from 1 to 2 on confirm; unsubmit steps it back one stage. beforeUpdateRow
 * validates direct inserts, updates and deletes of the master row, and uses getDsGopData to match
 * bof_gop_code against the employee's bs_emp_post record for the post. When a document with
 * emp_exam_rt 1 is confirmed, its eof_gop_code and the matching up_qty are written back to
 * bs_emp_post. Each stage change also writes a document log through bsService and a log through
 * masterDaoHelper.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registers the model under "mes/mesEmpExam" with attachments enabled. The three operation
 * interfaces are served by the public submit, unSubmit and confirm methods near the end, which
 * pass straight to the base class's internal handlers.
 */
@DataModel(value = "mes/mesEmpExam",supportAtt = true)
public class MesEmpExamModel extends MasterDataModel implements SubmitOperation,UnSubmitOperation,ConfirmOperation{

    /**
     * Injected service that generates emp_exam_code values on insert and stores the document logs
     * written at each stage change.
     */
    @Autowired
    private BsService bsService;

    /**
     * Sets up the table, the read query, the reference checks, the auto-code column and the two
     * sub models that are loaded with each exam document.
     */
    public MesEmpExamModel(){
        setModelCode("bs_emp_exam");
        // Every join is a left join, so an exam row is still returned when its employee, post, gop
        // or user rows are missing. bs_gop is joined twice under the aliases bo and eo, giving
        // bof_gop_name and eof_gop_name. bs_emp_post is matched on em_code and ps_code only,
        // without org_code.
        setBaseSelectSql("select bs_emp_exam.*,\n" +
                "bs_emp.em_name,bs_emp.em_ename,bs_emp.dept_code,ims_dept.dept_name,bs_post.ps_name,\n" +
                "bs_emp.birthday,bs_emp.age,bs_emp.xb,bs_emp.mar,bs_emp.stat,bs_emp.indate,bs_emp.trdays,bs_emp.cfdate,\n" +
                "bs_emp.isnew,bs_emp.xl,bs_emp.haddress,bs_emp.htel_no,bs_emp.xaddress,bs_emp.mobile,bs_emp.email,bs_emp.qq,\n" +
                "bs_emp.wechat,bs_emp.nation,bs_emp.carid,bs_emp.jg,bs_emp.login_user_code,bs_emp.inter_id,bs_emp.inter_time,bs_emp.inter_desc,\n" +
                "bs_emp.jk,bs_emp.out_rqdate,bs_emp.out_date,bs_emp.out_desc,\n" +
                "bo.gop_name bof_gop_name,eo.gop_name eof_gop_name,\n" +
                "bs_emp_post.total_qty,post_user.user_name post_name,audit_user.user_name audit_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_emp_exam\n" +
                "left join bs_emp on bs_emp_exam.em_code = bs_emp.em_code and bs_emp_exam.org_code = bs_emp.org_code\n" +
                "left join bs_emp_post on bs_emp_exam.em_code = bs_emp_post.em_code and bs_emp_exam.ps_code = bs_emp_post.ps_code\n" +
                "left join ims_dept on bs_emp.dept_code = ims_dept.dept_code and bs_emp.org_code = ims_dept.org_code\n" +
                "left join bs_post on bs_emp_exam.ps_code = bs_post.ps_code and bs_emp_exam.org_code = bs_post.org_code\n" +
                "left join bs_gop bo on bs_emp_exam.bof_gop_code=bo.gop_code and bs_emp_exam.org_code=bo.org_code\n" +
                "left join bs_gop eo on bs_emp_exam.eof_gop_code=eo.gop_code and bs_emp_exam.org_code=eo.org_code\n" +
                "left join ims_user post_user on bs_emp_exam.post_by=post_user.user_code \n" +
                "left join ims_user audit_user on bs_emp_exam.audit_by=audit_user.user_code \n" +
                "left join ims_org on bs_emp_exam.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_emp_exam.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_emp_exam.updated_by=vi_updated_name.user_code\n");
        // Each rule ties a column of this row to a reference table. The flags are built with
        // CoreUtils.bitOr, and em_code passes a different flag value from the other columns.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));
        addVerificationRule(new UpdateRelationVerificationRule("em_code", "bs_emp", CoreUtils.bitOr(new Object[]{4105L})));
        addVerificationRule(new UpdateRelationVerificationRule("ps_code", "bs_post", CoreUtils.bitOr(new Object[]{9L})));
        // bof_gop_code and eof_gop_code both point at bs_gop. A map entry puts gop_code under the
        // local column name, so the rule knows which column of this row stands for bs_gop's
        // gop_code.
        DataRowImpl rowMapBof = new DataRowImpl();
        rowMapBof.put("gop_code","bof_gop_code");
        addVerificationRule(new UpdateRelationVerificationRule("bof_gop_code", "bs_gop", CoreUtils.bitOr(new Object[]{9L}),rowMapBof));
        DataRowImpl rowMapEof = new DataRowImpl();
        rowMapEof.put("gop_code","eof_gop_code");
        addVerificationRule(new UpdateRelationVerificationRule("eof_gop_code", "bs_gop", CoreUtils.bitOr(new Object[]{9L}),rowMapEof));
        // beforeUpdateRow also writes this column on insert from bsService.createCode.
        setAutoCodeColumns(new String[]{"emp_exam_code"});
        // Loads the unapply-log rows whose unapply_global_id equals the master's global_id, newest
        // first by the sequence column. unSubmitRow writes one of these rows on every unsubmit.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name \n" +
                "from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
        add(new ImsAttsDataModel());
    }

    /**
     * Runs before each row is written. It checks emp_exam_rt and the two gop codes on insert and
     * update, and allows update or delete only while the stored document is at emp_exam_stat 0.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        // Rows from the unapply-log and attachment sub models pass through without any checks.
        if (event.getModel() == this) {
            if (isInsert) {
                DataRow codeParams = DataRowImpl.create();
                codeParams.setString("org_code",currentRow.getString("org_code"));
                codeParams.setString("dn_rule_code","BS_EMP_EXAM_CODE");
                // The code is generated per org_code from the rule BS_EMP_EXAM_CODE. Any
                // emp_exam_code sent by the client is overwritten.
                String empExamCode = bsService.createCode(codeParams);
                currentRow.setString("emp_exam_code", empExamCode);
                // A missing or empty exam date defaults to the server's date and time rather than
                // the client clock.
                if (currentRow.notExistsOrIsEmpty("emp_exam_date")) {
                    currentRow.setDate("emp_exam_date", masterDaoHelper.getServerDateTime());
                }
                // An insert must supply bof_gop_code and emp_exam_rt.
                checkHelper.checkParams(currentRow, new String[]{"bof_gop_code","emp_exam_rt"}, 3L);
            }
            if (isInsert || isUpdate) {
                DataRow drBsEmpExam = DataRowImpl.create();
                // An update row may carry only the columns that changed. The stored row is loaded
                // here so that em_code, ps_code and bof_gop_code can be filled in below when they
                // are absent.
                if (isUpdate) {
                    drBsEmpExam.setString("org_code", DataRowUtils.getStringOrOld(currentRow,"org_code"));
                    drBsEmpExam.setString("emp_exam_code", DataRowUtils.getStringOrOld(currentRow,"emp_exam_code"));
                    drBsEmpExam = checkHelper.checkData("bs_emp_exam",drBsEmpExam,1L);
                }
                // This check runs only when the incoming row carries a non-empty bof_gop_code. An
                // update that leaves this column out skips it.
                if(currentRow.existsAndNotEmpty("bof_gop_code")){
                    DataRow gopParams = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRowOrOld(gopParams,currentRow,new String[]{"org_code","em_code","ps_code"});
                    if (isUpdate) {
                        if (gopParams.notExistsOrIsEmpty("em_code")) {
                            gopParams.setString("em_code", drBsEmpExam.getString("em_code"));
                        }
                        if (gopParams.notExistsOrIsEmpty("ps_code")) {
                            gopParams.setString("ps_code", drBsEmpExam.getString("ps_code"));
                        }
                    }
                    // If the employee already has a bs_emp_post row for this post, the submitted
                    // bof_gop_code must equal its gop and bof_op_qty is replaced by the stored
                    // quantity. For example, if E1 on post P1 has G2 with aup_qty 5, sending G3
                    // fails and sending G2 sets bof_op_qty to 5. Without such a row, any code goes
                    // on to checkBofGopCode.
                    DataRow dsGopDataRow = getDsGopData(gopParams);
                    if(dsGopDataRow.existsAndNotEmpty("bof_gop_code")){
                        if(!currentRow.getString("bof_gop_code").equals(dsGopDataRow.getString("bof_gop_code"))){
                            throw new SystemException(messageHelper.getAsFormat("common.column.map.value.error",new Object[]{messageHelper.getColumn("bof_gop_code"),currentRow.getString("bof_gop_code")}));
                        }
                        if(dsGopDataRow.existsAndNotEmpty("bof_op_qty")){
                            currentRow.setNumeric("bof_op_qty",dsGopDataRow.getNumeric("bof_op_qty"));
                        }
                    }
                    DataRow checkParams = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams,currentRow,new String[]{"org_code","ps_code","bof_gop_code"});
                    // checkBofGopCode reads gop_code, so the bof value is copied under that name.
                    checkParams.setString("gop_code",checkParams.getString("bof_gop_code"));
                    if (isUpdate && checkParams.notExistsOrIsEmpty("ps_code")) {
                        checkParams.setString("ps_code", drBsEmpExam.getString("ps_code"));
                    }
                    checkBofGopCode(checkParams);
                }
                // A result of 1 needs an eof_gop_code. An insert fails when the code is absent or
                // empty. An update fails only when it sends the column explicitly empty, so an
                // update that leaves it out passes here.
                if (currentRow.existsAndNotEmpty("emp_exam_rt")) {
                    int empExamRt = DataRowUtils.getIntOrOld(currentRow,"emp_exam_rt");
                    if (1 == empExamRt) {
                        if (isInsert && currentRow.notExistsOrIsEmpty("eof_gop_code")) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1250",
                                    new Object[]{messageHelper.getColumn("emp_exam_rt"),columnMapHelper.getColumnValueName("emp_exam_rt",1),messageHelper.getColumn("eof_gop_code")}));
                        }
                        if (isUpdate && currentRow.existsAndIsEmpty("eof_gop_code")) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1250",
                                    new Object[]{messageHelper.getColumn("emp_exam_rt"),columnMapHelper.getColumnValueName("emp_exam_rt",1),messageHelper.getColumn("eof_gop_code")}));
                        }
                    }
                }
                // The eof code is checked together with the post and the bof code. On update, a
                // missing ps_code or bof_gop_code is taken from the stored row so the check has
                // the full key.
                if(currentRow.existsAndNotEmpty("eof_gop_code")){
                    DataRow checkParams = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams,currentRow,new String[]{"org_code","ps_code","bof_gop_code"});
                    checkParams.setString("gop_code",currentRow.getString("eof_gop_code"));
                    if (isUpdate) {
                        if (checkParams.notExistsOrIsEmpty("ps_code")) {
                            checkParams.setString("ps_code", drBsEmpExam.getString("ps_code"));
                        }
                        if (checkParams.notExistsOrIsEmpty("bof_gop_code")) {
                            checkParams.setString("bof_gop_code", drBsEmpExam.getString("bof_gop_code"));
                        }
                    }
                    checkEofGopCode(checkParams);
                }
            }
            // The document is loaded again and must still be at emp_exam_stat 0. A submitted or
            // confirmed exam cannot be edited or deleted until it is unsubmitted.
            if (isUpdate || isDelete) {
                DataRow drBsEmpExam = new DataRowImpl();
                drBsEmpExam.setString("org_code", DataRowUtils.getStringOrOld(currentRow,"org_code"));
                drBsEmpExam.setString("emp_exam_code", DataRowUtils.getStringOrOld(currentRow,"emp_exam_code"));
                drBsEmpExam = checkHelper.checkData("bs_emp_exam",drBsEmpExam,1L);
                checkHelper.checkStat(drBsEmpExam,"emp_exam_code","emp_exam_stat",0);
            }
        }
    }

    /**
     * Submitting needs stat 0 and a result of 1 or 2. It moves the document to stat 1 and records
     * the submitting user and the server time.
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        DataRow drBsEmpExam = checkHelper.checkData("bs_emp_exam",dataRow,1L);
        checkHelper.checkStat(drBsEmpExam,"emp_exam_code","emp_exam_stat",0);
        checkHelper.checkStat(drBsEmpExam,"emp_exam_code","emp_exam_rt",new int[]{1,2});
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("emp_exam_stat",1);
        updateParams.setObject("post_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date",masterDaoHelper.getServerDateTime());
        // Stores the current values of these columns as old values in updateParams. insertBsDocLog
        // later reads org_code and emp_exam_code from those old values, because updateParams sets
        // no new values for them.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams,drBsEmpExam,new String[]{"emp_exam_stat","post_by","org_code","emp_exam_code"});
        masterDaoHelper.updateTable("bs_emp_exam",updateParams);
        insertBsDocLog(updateParams,"EVT_BS00034");
        insertLog(dataRow, updateParams,messageHelper.get("common.ui.button.submit"));
    }

    /**
     * Unsubmitting steps back one stage: stat 2 goes to 1 and clears the audit fields, and stat 1
     * goes to 0 and clears the post fields. The previous user is kept as old_audit_by or
     * old_post_by so the logs show who is undone.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        DataRow drBsEmpExam = checkHelper.checkData("bs_emp_exam",dataRow,1L);
        checkHelper.checkStat(drBsEmpExam,"emp_exam_code","emp_exam_stat",new int[]{1,2});
        // A confirmed exam with result 1 is rejected. Its confirm already rewrote the employee's
        // bs_emp_post row, and unsubmit does not restore that row.
        if (2 == drBsEmpExam.getInt("emp_exam_stat") && 1 == drBsEmpExam.getInt("emp_exam_rt")) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1246",
                    new Object[]{
                            messageHelper.getColumn("emp_exam_code"), drBsEmpExam.getString("emp_exam_code"),
                            messageHelper.getColumn("emp_exam_stat"),columnMapHelper.getColumnValueName("emp_exam_stat",2),
                            messageHelper.getColumn("emp_exam_rt"),columnMapHelper.getColumnValueName("emp_exam_rt",1)}));
        }
        DataRow updateParams = new DataRowImpl();
        if (2 == drBsEmpExam.getInt("emp_exam_stat")) {
            updateParams.setObject("emp_exam_stat",1);
            updateParams.setNull(new String[]{"audit_by","audit_date"});
            updateParams.setObject("old_audit_by", drBsEmpExam.getObject("audit_by"));
        } else if (1 == drBsEmpExam.getInt("emp_exam_stat")) {
            updateParams.setObject("emp_exam_stat",0);
            updateParams.setNull(new String[]{"post_by","post_date"});
            updateParams.setObject("old_post_by", drBsEmpExam.getObject("post_by"));
        }
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, drBsEmpExam, new String[]{"emp_exam_stat", "org_code", "emp_exam_code"});
        masterDaoHelper.updateTable("bs_emp_exam",updateParams);
        // One log row is added per unsubmit, with a sequence number as its key, linked by
        // global_id. The reason comes from the request params and may be absent.
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc",masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id",drBsEmpExam.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info",params.getString("reason"));
        masterDaoHelper.insertTable("bs_unapply_log",insertUnapplyLog);
        insertBsDocLog(updateParams,"EVT_BS00031");
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.unsubmit"));
    }

    /**
     * Confirming needs stat 1 and a result of 1 or 2. It moves the document to stat 2, and for
     * result 1 it also updates the employee's post record.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        DataRow drBsEmpExam = checkHelper.checkData("bs_emp_exam",dataRow,1L);
        checkHelper.checkStat(drBsEmpExam,"emp_exam_code","emp_exam_stat",1);
        checkHelper.checkStat(drBsEmpExam,"emp_exam_code","emp_exam_rt",new int[]{1,2});

        //获取工位可匹配数量
        StringBuilder qtySql = new StringBuilder();
        qtySql.append("select up_qty from bs_post_rgop");
        qtySql.append(" where org_code=:org_code and ps_code=:ps_code and gop_code=:eof_gop_code");
        DataRow drQty = masterDaoHelper.selectOne(qtySql.toString(),drBsEmpExam);
        // When bs_post_rgop has no row, or a row with no up_qty, for this post and eof gop, the
        // quantity written back is 0.
        BigDecimal aqty = BigDecimal.ZERO;
        if(drQty != null && drQty.existsAndNotEmpty("up_qty")){
            aqty = drQty.getNumeric("up_qty");
        }

        //查询已培训工位
        StringBuilder dsPGopSql = new StringBuilder();
        dsPGopSql.append("select aup_qty,gop_code,ps_code,em_code from bs_emp_post where ps_code=:ps_code and em_code=:em_code");
        // Looks up an existing bs_emp_post row by post and employee only. selectOne returns null
        // when there is none, and that decides between insert and update below.
        DataRow dsPGop = masterDaoHelper.selectOne(dsPGopSql.toString(),drBsEmpExam);
        //更新考核单状态
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("emp_exam_stat",2);
        updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date",masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams,drBsEmpExam,new String[]{"emp_exam_stat","audit_by","org_code","emp_exam_code"});
        masterDaoHelper.updateTable("bs_emp_exam",updateParams);
        //员工工位数量回写
        if(1 == drBsEmpExam.getInt("emp_exam_rt")){
            if(dsPGop == null){
                //增行
                DataRow insertRow = DataRowImpl.create();
                insertRow.setObject("em_code",drBsEmpExam.getObject("em_code"));
                insertRow.setObject("ps_code",drBsEmpExam.getObject("ps_code"));
                insertRow.setObject("gop_code",drBsEmpExam.getObject("eof_gop_code"));
                insertRow.setObject("aup_qty",aqty);
                insertRow.setObject("total_qty",BigDecimal.ZERO);
                masterDaoHelper.insertTable("bs_emp_post",insertRow);
            } else {
                //改单
                DataRow updateEmpParams = new DataRowImpl();
                updateEmpParams.setObject("gop_code", drBsEmpExam.getObject("eof_gop_code"));
                updateEmpParams.setObject("aup_qty", aqty);
                // The old em_code and ps_code from the row just read identify which bs_emp_post
                // row to change.
                BsUtils.setOldColumnCodeAndValueFromRow(updateEmpParams, dsPGop, new String[]{"gop_code", "aup_qty", "em_code", "ps_code"});
                masterDaoHelper.updateTable("bs_emp_post", updateEmpParams);
            }
        }
        insertBsDocLog(updateParams,"EVT_BS00035");
        insertLog(dataRow, updateParams,messageHelper.get("common.ui.button.confirm"));
    }

    /**
     * Writes a log of type "m" that holds the update payload and the exam code from the row sent
     * by the client, with a button label as the remark.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams,String remark)  {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"emp_exam_code"}));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Builds a document log for one stage change. Org and document code come from the old values
     * placed in updateParams, the event code is given by the caller, and the full update payload
     * goes under the bs_emp_exam section.
     */
    private void insertBsDocLog(DataRow updateParams, String evtCode)  {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams,"org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams,"emp_exam_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        bsLogDto.add("bs_emp_exam").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }

    @Override
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    @Override
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * POST endpoint that returns the same derivation beforeUpdateRow uses, so a client can prefill
     * the bof and eof fields. The body must carry em_code, ps_code and org_code.
     */
    @ResponseBody
    @RequestMapping(value = "/getDsGop", method = {RequestMethod.POST})
    public DataRow getDsGop(@RequestBody Params params)  {
        DataRow result = getDsGopData(params);
        return result;
    }

    /**
     * Reads the employee's bs_emp_post row for the post and returns its gop as bof_gop_code, with
     * its name and aup_qty as bof_op_qty. It returns an empty row when no row is found. When the
     * quantity is above zero, it also proposes an eof_gop_code from vi_bs_post_gop_up.
     */
    private DataRow getDsGopData(DataRow params){
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, new String[]{"em_code", "ps_code","org_code"}, 3L);
        
        StringBuilder sqlBof = new StringBuilder();
        sqlBof.append("select a.gop_code bof_gop_code,b.gop_name bof_gop_name,a.aup_qty bof_op_qty\n");
        sqlBof.append("from bs_emp_post a \n");
        sqlBof.append("left join bs_emp em on em.em_code = a.em_code\n");
        // The gop name is matched through the employee's org_code, because bs_emp_post is read
        // without an org filter.
        sqlBof.append("left join bs_gop b on em.org_code=b.org_code and a.gop_code=b.gop_code\n");
        sqlBof.append("where a.em_code=:em_code\n");
        sqlBof.append("  and a.ps_code=:ps_code");
        DataRow dsGop = masterDaoHelper.selectOne(sqlBof.toString(),params);
        if(dsGop != null && dsGop.existsAndNotEmpty("bof_gop_code")){
            result.setString("bof_gop_code",dsGop.getString("bof_gop_code"));
            result.setString("bof_gop_name",dsGop.getString("bof_gop_name"));
            if(dsGop.existsAndNotEmpty("bof_op_qty")){
                result.setNumeric("bof_op_qty",dsGop.getNumeric("bof_op_qty"));
            }
            if(NumberUtils.greater(dsGop.getNumeric("bof_op_qty"),BigDecimal.ZERO)){
                DataRow checkParams = DataRowImpl.create();
                // Only values that are not blank are copied, so bof_op_qty is missing from the
                // lookup when the stored quantity is empty.
                BsUtils.copyNotBlankValue(params,checkParams,new String[]{"org_code","ps_code"});
                BsUtils.copyNotBlankValue(result,checkParams,new String[]{"bof_gop_code","bof_op_qty"});
                StringBuilder sqlEof = new StringBuilder();
                // Picks a different gop on the same post whose quantity range contains the current
                // quantity. For example, bof G1 at 8 matches a row with range 5 to 10 and
                // up_gop_code G2.
                sqlEof.append("select up_gop_code from vi_bs_post_gop_up where org_code=:org_code and ps_code=:ps_code \n" +
                "and gop_code<>:bof_gop_code and :bof_op_qty between low_up_qty and high_up_qty");
                DataRow drCode = masterDaoHelper.selectOne(sqlEof.toString(),checkParams);
                // The query excludes rows whose gop_code equals the bof code, but up_gop_code can
                // still equal it. This test drops such a result so the proposed eof code never
                // repeats the bof code.
                if(drCode != null && !drCode.getString("up_gop_code").equals(dsGop.getString("bof_gop_code"))){
                    result.setString("eof_gop_code",drCode.getString("up_gop_code"));
                }
            }
        }
        return result;
    }

    /**
     * Requires org_code, gop_code and ps_code, then checks the gop in bs_gop. checkEofGopCode
     * below does the same with a different flag value.
     */
    private void checkBofGopCode(DataRow params){
        checkHelper.checkParams(params,new String[]{"org_code","gop_code","ps_code"},3L);
        checkHelper.checkData("bs_gop",params,2057L);
    }

    private void checkEofGopCode(DataRow params){
        checkHelper.checkParams(params,new String[]{"org_code","gop_code","ps_code"},3L);
        checkHelper.checkData("bs_gop",params,6153L);
    }
}
