/*
 * Backs a screen for changing the tool-model requirements of a manufacturing order: the master row
 * comes from bs_mo and its child table bs_mo_mn_mtool lists, per work process (wp_code), each tool
 * model (mmd_code), the main tool model it belongs to and a dosage. The import hooks default and
 * validate child rows. The after-update hook runs when the master is saved: it checks dosages
 * against tools already loaded, passes surplus tools to mesMtoolOffLineById, recomputes
 * wp_mtld_stat on bs_mo_prog_wp and writes a document log. The POST endpoint dispatches on
 * check_type to the private pre-delete, reload, pre-save and pre-edit checks.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 工单结构用料对应关系需求变更 
 *
 */
@DataModel("bs/bsMoMnMtoolRequireChange")
public class BsMoMnMtoolRequireChangeModel extends MasterDataModel {
    /**
     * Used for the order tool lookup in getMnMtool and for writing document logs after progress
     * status changes.
     */
    @Autowired
    private BsService bsService;
    /**
     * Used only by moMnMtoolChange, to take surplus loaded tools offline one tool at a time.
     */
    @Autowired
    private BsLinkCommonInterface bsLinkCommonInterface;

    /**
     * Configures the master query and registers the child sub-model once per instance; the event
     * handlers below compare event models to this instance and to getModel("bs_mo_mn_mtool"), so
     * the child must be added here.
     */
    public BsMoMnMtoolRequireChangeModel() {
        this.setModelCode("bs_mo");
        // Every lookup is a left join, so an order without a schedule, customer, line or phase
        // still returns, with null name columns. pbdate and pedate fall back to the order's
        // init_pbdate and init_pedate when the schedule row is missing or its date is null.
        String sql = "select bs_mo.global_id, "
                + "bs_mo.org_code, "
                + "ims_org.org_name, "
                + "bs_mo.mo_code, "
                + "bs_mo.erp_mo, "
                + "bs_mo.wplan_code, "
                + "bs_mo.phase_code, "
                + "bs_phase.phase_name, "
                + "bs_phase.phase_type, "
                + "bs_mo.prod_code, "
                + "vi_bs_prod.prod_name, "
                + "vi_bs_prod.prod_desc, "
                + "bs_mo.mo_type, "
                + "bs_mo.cust_code, "
                + "bs_cust.cust_name, "
                + "bs_mo.tp_code, "
                + "bs_tp.tp_name, "
                + "bs_mo.p_qty, "
                + "bs_mo.mo_stat, "
                + "bs_mo.is_over, "
                + "bs_mo.is_cancel, "
                + "bs_mo_sched.pl_code, "
                + "bs_pl.pl_name, "
                + "case when bs_mo_sched.pbdate is null then bs_mo.init_pbdate else bs_mo_sched.pbdate end pbdate, "
                + "case when bs_mo_sched.pedate is null then bs_mo.init_pedate else bs_mo_sched.pedate end pedate, "
                + "bs_mo.remark, "
                + "bs_mo.created_by, "
                + "bs_mo.created_date, "
                + "vi_created_name.created_name, "
                + "bs_mo.updated_by, "
                + "bs_mo.updated_date, "
                + "vi_updated_name.updated_name "
            + "from bs_mo "
                + "left join ims_org on bs_mo.org_code = ims_org.org_code "
                + "left join vi_created_name on bs_mo.created_by=vi_created_name.user_code "
                + "left join vi_updated_name on bs_mo.updated_by=vi_updated_name.user_code "
                + "left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code = vi_bs_prod.org_code "
                + "left join bs_cust on bs_cust.cust_code = bs_mo.cust_code "
                + "left join bs_tp on bs_tp.org_code = bs_mo.org_code and bs_tp.tp_code = bs_mo.tp_code "
                + "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code "
                + "left join bs_pl on bs_pl.org_code = bs_mo_sched.org_code and bs_pl.pl_code = bs_mo_sched.pl_code "
                + "left join bs_phase on  bs_phase.org_code = bs_mo.org_code and bs_phase.phase_code = bs_mo.phase_code "
                                ;
        setBaseSelectSql(sql);
        setUpdateWhereColumns(new String[]{"phase_code","prod_code"});
        /*****************************导入验证********************************/
        SubDataModel bsMoMnMtool = new SubDataModel("bs_mo_mn_mtool");
        // Child rows are read for one order through the :org_code and :mo_code parameters.
        // bs_mtool_md is joined twice: once on mmd_code for the row's own model name and type, and
        // once as alias a on main_mmd_code to expose main_mmd_name.
        String bsMoMnMtoolSql = "select bs_mo_mn_mtool.*, "
                        + "ims_org.org_name, "
                        + "bs_wp.wp_name, "
                        + "a.mmd_name as main_mmd_name, "
                        + "vi_created_name.created_name, "
                        + "vi_updated_name.updated_name, "
                        + "bs_mtool_md.mmd_name, "
                        + "bs_mtool_md.mmd_type "
            + "from bs_mo_mn_mtool "
                + "left join ims_org on bs_mo_mn_mtool.org_code = ims_org.org_code "
                + "left join vi_created_name on bs_mo_mn_mtool.created_by=vi_created_name.user_code "
                + "left join vi_updated_name on bs_mo_mn_mtool.updated_by=vi_updated_name.user_code "
                + "left join bs_wp on bs_wp.org_code = bs_mo_mn_mtool.org_code and bs_wp.wp_code = bs_mo_mn_mtool.wp_code "
                + "left join bs_mtool_md on bs_mtool_md.org_code = bs_mo_mn_mtool.org_code and bs_mtool_md.mmd_code = bs_mo_mn_mtool.mmd_code "
                + "left join bs_mtool_md a on a.org_code = bs_mo_mn_mtool.org_code and a.mmd_code = bs_mo_mn_mtool.main_mmd_code "
            + "where bs_mo_mn_mtool.org_code = :org_code "
                + "and bs_mo_mn_mtool.mo_code = :mo_code ";
        bsMoMnMtool.setBaseSelectSql(bsMoMnMtoolSql);
        // seq is set as the child's auto-increment column with base number 1.
        bsMoMnMtool.setAutoIncColumnCode("seq");
        bsMoMnMtool.setAutoIncBaseNum(1);
        // New child rows start with a dosage of 0 until the user or import supplies one.
        bsMoMnMtool.setDefaultValueProvider(dataRow -> {
            dataRow.setInt("dosage",0);
        });
        bsMoMnMtool.setUpdateWhereColumns(new String[]{"wp_code", "mmd_code", "main_mmd_code", "is_main_mmd"});

        // Dosage gets a number rule and the three code columns get relation rules against bs_wp
        // and bs_mtool_md; the long values are flags handed to the framework rules as they stand.
        bsMoMnMtool.addVerificationRule(new UpdateNumberVerificationRule("dosage", 33280L));
        bsMoMnMtool.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp",
                CoreUtils.bitOr(65545L),
                new String[]{"wp_name"}));
        bsMoMnMtool.addVerificationRule(new UpdateRelationVerificationRule("mmd_code", "bs_mtool_md",
                CoreUtils.bitOr(9L),
                new String[]{"mmd_name"}));
        bsMoMnMtool.addVerificationRule(new UpdateRelationVerificationRule("main_mmd_code", "bs_mtool_md",
                CoreUtils.bitOr(1L, 8L),
                new String[]{"main_ mmd_name"}));
        // Without this registration the child model never matches in beforeVirtualImportRow or
        // afterUpdateRow.
        add(bsMoMnMtool);
    }

    /**
     * Runs for each row during a virtual import. Child rows get their main/sub defaults filled in
     * before the common row check, so checkVirtualImportRow sees a main_mmd_code when one can be
     * derived.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        if(event.getModel() == getModel("bs_mo_mn_mtool"))
        {
            DataRow row = event.getCurrentRow();
            // wp_code and mmd_code are checked first; the main-model rules below rely on mmd_code.
            this.checkHelper.checkDataRow(row, new String[]{"wp_code","mmd_code"},3L);
            // A row with no is_main_mmd counts as its own main model, and any main_mmd_code it
            // carried is replaced. Example: mmd_code M1, main_mmd_code M2, no flag gives
            // is_main_mmd y and main_mmd_code M1.
            if(row.notExistsOrIsEmpty("is_main_mmd"))
            {
                row.setString("is_main_mmd","y");
                row.setString("main_mmd_code",row.getString("mmd_code"));
            }
            // Covers a row flagged y whose main_mmd_code column is present but null, by copying
            // its own mmd_code.
            if(row.existsAndIsNull("main_mmd_code")&&"y".equals(row.getString("is_main_mmd")))
            {
                row.setString("main_mmd_code",row.getString("mmd_code"));
            }
            // A sub-model row (n) must name its main model; the exception stops this row before
            // the common check and before setApplied.
            if("n".equals(row.getString("is_main_mmd"))&&row.isNull("main_mmd_code"))
            {
                throw new BusinessException((this.messageHelper.getAsFormat("bs.msg.2214")));
            }
        }
        // This check runs for rows of every model, not only for the child table.
        this.checkVirtualImportRow(event);
        event.setApplied(true);
    }
    /*---------------------编辑后事件------------------------------------*/
    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        /*---------------工单计划表更新后事件---------------------------*/
        if(event.getModel() == this && "update".equals(event.getUpdateType())){
            // This branch runs only when the master order row itself is updated. The order's key
            // is read here and reused by every query that follows.
            String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
            String moCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code");

            // Reads the order's child rows as they now stand, so moMnMtoolChange compares loaded
            // tool counts against the saved dosages.
            String mnMtoolSql="select  \n" +
                    "org_code, \n" +
                    "mo_code, \n" +
                    "seq, \n" +
                    "wp_code, \n" +
                    "mmd_code, \n" +
                    "is_main_mmd, \n" +
                    "main_mmd_code, \n" +
                    "dosage \n" +
                    "from bs_mo_mn_mtool \n" +
                    "where org_code = :org_code \n" +
                    "and mo_code = :mo_code" ;
            DataRow queryParam=DataRowImpl.create();
            queryParam.setString("org_code",orgCode);
            queryParam.setString("mo_code",moCode);
            DataTable dsNewMn=masterDaoHelper.select(mnMtoolSql,queryParam);

            DataRow moMnMtoolChangeParam = DataRowImpl.create();
            moMnMtoolChangeParam.setString("org_code",orgCode);
            moMnMtoolChangeParam.setString("mo_code",moCode);
            moMnMtoolChangeParam.setObject("ds_new_mn",dsNewMn);
            // moMnMtoolChange can throw bs.msg.3002, which ends this handler before any progress
            // status is touched; otherwise it may already have taken surplus tools offline by the
            // time the status queries below run.
            moMnMtoolChange(moMnMtoolChangeParam);
            //工单段次用套
            String dsMnSql="with tmp_mn as ( \n" +
                    "select wp_code , \n" +
                    "sum(dosage) dosage \n" +
                    "from (\n" +
                    "select wp_code,main_mmd_code,max(dosage) dosage\n" +
                    "from bs_mo_mn_mtool\n" +
                    "where org_code=:org_code\n" +
                    "and mo_code=:mo_code\n" +
                    "and dosage>0\n" +
                    "group by wp_code,main_mmd_code) a \n" +
                    "group by wp_code\n" +
                    "\n" +
                    "),\n" +
                    "tmp_wu as (\n" +
                    "select b.wp_code, \n" +
                    "coalesce(a.wu_code,N'-') wu_code, \n" +
                    "a.seq, \n" +
                    "a.org_code, \n" +
                    "a.mo_code, \n" +
                    "a.wp_mtld_stat, \n" +
                    "a.is_cancel, \n" +
                    "a.wp_stat, \n" +
                    "row_number() over(partition by b.wp_code,a.wu_code order by a.seq desc) rw \n" +
                    "from bs_mo_prog_wp a \n" +
                    "inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
                    "where a.org_code = :org_code \n" +
                    "and a.mo_code = :mo_code \n" +
                    ") \n" +
                    "select b.*, \n" +
                    "a.wp_code wp_code_mn, \n" +
                    "a.dosage, \n" +
                    "null wp_mtld_stat_new\n" +
                    "from tmp_wu b\n" +
                    "left join tmp_mn a on a.wp_code=b.wp_code \n" +
                    "where b.rw=1 \n" +
                    "and b.is_cancel = :is_cancel \n" +
                    "and b.wp_stat<>4 \n" ;
            // tmp_mn gives each process its required tool count: per wp_code and main_mmd_code it
            // takes the largest positive dosage, then sums those per wp_code. Example: W1 rows
            // (main M1, 2), (main M1, 2), (main M2, 1) give 2 + 1 = 3. tmp_wu keeps the highest
            // seq of bs_mo_prog_wp per process and work unit, with a null wu_code shown as '-'.
            // The result keeps non-cancelled rows whose wp_stat is not 4; wp_code_mn is null when
            // the process has no positive dosage.
            DataRow dsMnParam = DataRowImpl.create();
            dsMnParam.setString("org_code",orgCode);
            dsMnParam.setString("mo_code",moCode);
            dsMnParam.setString("is_cancel","n");
            DataTable dsMn=masterDaoHelper.select(dsMnSql,dsMnParam);
           // 若工单无段次用套则结束
                if(dsMn.isEmpty()){
                    // With no progress rows left there is no status to recompute, though
                    // moMnMtoolChange has already run.
                    return;
                }
            // 工单关联外带设备按段次统计的上载数量，排除MMD_TYPE为2或3的
            String dsLdSql="select a.wp_code, \n" +
                    "coalesce(a.wu_code,N'-') wu_code, \n" +
                    "count(1) mt_ld_qty  \n" +
                    "from mes_mo_eam a  \n" +
                    "inner join bs_mtool b on a.org_code=b.org_code and a.eam_code=b.mtool_code \n" +
                    "inner join bs_mtool_md c on b.org_code=c.org_code and b.mmd_code=c.mmd_code and c.mmd_type not in (2,3) \n" +
                    "where a.org_code=:org_code  \n" +
                    "and a.mo_code=:mo_code   \n" +
                    "and a.is_rel_mo=:is_rel_mo \n" +
                    "and a.eam_src=2   \n" +
                    "and a.created_date between :date1 and :date2 \n" +
                    "group by a.wp_code,coalesce(a.wu_code,N'-')\n";
            // dsLd counts loaded tools per process and work unit, leaving out models of mmd_type 2
            // or 3, the same exclusion moMnMtoolChange uses. A null wu_code becomes '-' so the
            // keys line up with tmp_wu.
            DataRow dsLdParam = DataRowImpl.create();
            dsLdParam.setString("org_code",orgCode);
            dsLdParam.setString("mo_code",moCode);
            dsLdParam.setString("is_rel_mo","y");
            // Loaded tools are only counted when created from 180 days before to one day after the
            // database server's current time; the same window is used by each mes_mo_eam query in
            // this class.
            dsLdParam.setDate("date1",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
            dsLdParam.setDate("date2",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            DataTable dsLd=masterDaoHelper.select(dsLdSql,dsLdParam);

            // Works out the new wp_mtld_stat per progress row. A process with no positive dosage
            // keeps 10. Otherwise a matching count row gives 1 when the loaded count is at least
            // the dosage, else 2, and no count row gives 0. Example: dosage 3 with 2 loaded gives
            // 2, with 3 loaded gives 1.
            for (int i = 0; i < dsMn.size(); i++) {
                DataRow dsMnRow = dsMn.get(i);
                int awpMtLdStat=10;
                // A fresh empty row each pass, so a match from an earlier process never carries
                // over; the presence of wp_code and wu_code below shows whether a count row was
                // copied in.
                DataRow drLd=new DataRowImpl();
                if(dsMnRow.existsAndNotEmpty("wp_code_mn")){
                    // dsLd is grouped by process and work unit, so at most one row matches and
                    // only the first is copied.
                    List<DataRowImpl> drLdList=dsLd.stream().filter(o->dsMnRow.getString("wp_code").equals(o.getString("wp_code"))
                            && dsMnRow.getString("wu_code").equals(o.getString("wu_code"))).collect(Collectors.toList());
                    if(!drLdList.isEmpty()){
                        drLd.addAll(drLdList.get(0));
                    }
                    if(drLd!=null&&(!drLd.notExists("wp_code"))&&(!drLd.notExists("wu_code"))){
                        if(NumberUtils.greaterEqual(drLd.getNumeric("mt_ld_qty"), dsMnRow.getNumeric("dosage"))){
                            awpMtLdStat=1;
                        }else{
                            awpMtLdStat=2;
                        }
                    }else{
                        awpMtLdStat=0;
                    }
                }
                // Rows whose status is unchanged are marked need_del and dropped below, so no
                // update or log is written for them.
                if((awpMtLdStat == dsMnRow.getInt("wp_mtld_stat"))){
                    dsMnRow.setString("need_del","y");
                }else{
                    dsMnRow.setInt("wp_mtld_stat_new",awpMtLdStat);
                }
            }
            // dsMn is rebuilt in place so the next loop sees only rows whose status changed.
            List<DataRowImpl> needReserve=dsMn.stream().filter(o->o.notExists("need_del")).collect(Collectors.toList());
            dsMn.clear();
            dsMn.addRows(needReserve);
            // Each changed row updates one bs_mo_prog_wp row and writes one log entry, so a single
            // master save can produce several logs.
            for (int i = 0; i < dsMn.size(); i++) {
                DataRow dsMnRow=dsMn.get(i);
                String updateOrgCode=dsMnRow.getString("org_code");
                String updateMoCode=dsMnRow.getString("mo_code");
                long updateSeq=dsMnRow.getLong("seq");
                DataRow moProgWpParams=DataRowImpl.create();
                moProgWpParams.setString("model_code","bs_mo_prog_wp");
                moProgWpParams.setLong("check_type",1L);
                moProgWpParams.setString("org_code",updateOrgCode);
                moProgWpParams.setString("mo_code",updateMoCode);
                moProgWpParams.setLong("seq",updateSeq);
                // check_type 1 on bs_mo_prog_wp loads the current progress row by org, order and
                // seq; its wp_mtld_stat becomes the old value and its mo_tpwp_id goes into the
                // log.
                DataRow dsMoProgWp=this.checkHelper.checkData(moProgWpParams);

                int oldWpMtldStat=dsMoProgWp.getInt("wp_mtld_stat");
                // The update row carries the key as old_org_code, old_mo_code and old_seq, the new
                // status, and the old status just read, and is handed to updateTable for
                // bs_mo_prog_wp.
                DataRow updateBsMoProgWp = DataRowImpl.create();
                updateBsMoProgWp.setObject("old_org_code", updateOrgCode);
                updateBsMoProgWp.setObject("old_mo_code", updateMoCode);
                updateBsMoProgWp.setObject("old_seq", updateSeq);
                updateBsMoProgWp.setObject("wp_mtld_stat", dsMnRow.getInt("wp_mtld_stat_new"));
                updateBsMoProgWp.setObject("old_wp_mtld_stat", dsMoProgWp.getObject("wp_mtld_stat"));
                this.masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);

                // 写单据日志
                BsLogDto bsLogDto = new BsLogDto();
                // The log header ties the entry to the order: event EVT_BS00017, document code the
                // order code and document source type 3.
                bsLogDto.getBody().setString("org_code", orgCode);
                bsLogDto.getBody().setString("evt_code", "EVT_BS00017");
                bsLogDto.getBody().setString("doc_code", moCode);
                bsLogDto.getBody().setInt("doc_src_type", 3);

                // The detail line under bs_mo_prog_wp records the new and old status with the seq
                // and mo_tpwp_id, so the log shows which process row moved.
                DataRow otherRow = bsLogDto.add("bs_mo_prog_wp");
                otherRow.setObject("wp_mtld_stat", dsMnRow.getInt("wp_mtld_stat_new"));
                otherRow.setObject("old_wp_mtld_stat", oldWpMtldStat);
                otherRow.setObject("old_seq", updateSeq);
                otherRow.setObject("old_mo_tpwp_id", dsMoProgWp.getObject("mo_tpwp_id"));
                this.bsService.insertBsDocLog(bsLogDto);
            }
        }
        // Child-row branch: org, order and phase come from the parent row's old_ prefixed values.
        if(event.getModel() == this.getModel("bs_mo_mn_mtool")){

            String phaseCode = event.getParentRow().getString("old_phase_code");
            String orgCode = event.getParentRow().getString("old_org_code");
            String moCode = event.getParentRow().getString("old_mo_code");
            DataRow dataRow=event.getCurrentRow();
            // Only inserts and updates are checked here; deletes pass through.
            if("insert".equals(event.getUpdateType())||"update".equals(event.getUpdateType())){
                // wp_code is checked against bs_wp together with the order and its phase.
                if(event.getCurrentRow().existsAndNotEmpty("wp_code")) {
                    DataRow params=DataRowImpl.create();
                    params.setString("org_code",orgCode);
                    params.setString("mo_code",moCode);
                    params.setString("wp_code",dataRow.getString("wp_code"));
                    params.setString("phase_code",phaseCode);
                    params.setString("model_code","bs_wp");
                    params.setLong("check_type",137439019531L);
                    this.checkHelper.checkData(params);

                }
                // mmd_code is checked against bs_mtool_md.
                if(event.getCurrentRow().existsAndNotEmpty("mmd_code")) {
                    DataRow paramsRow=DataRowImpl.create();
                    paramsRow.setString("org_code",orgCode);
                    paramsRow.setString("mmd_code",dataRow.getString("mmd_code"));
                    paramsRow.setString("model_code","bs_mtool_md");
                    paramsRow.setLong("check_type",3081L);
                    this.checkHelper.checkData(paramsRow);

                }
                // The main-model check is also given the row's own model: the new mmd_code when
                // this save sets it, otherwise old_mmd_code.
                if(event.getCurrentRow().existsAndNotEmpty("main_mmd_code")) {
                    String mmdCode="";
                    if(event.getCurrentRow().existsAndNotEmpty("mmd_code")){
                        mmdCode=event.getCurrentRow().getString("mmd_code");
                    }else{
                        mmdCode=event.getCurrentRow().getString("old_mmd_code");
                    }
                    DataRow paramsRow=DataRowImpl.create();
                    paramsRow.setString("org_code",orgCode);
                    paramsRow.setString("mmd_code_old",mmdCode);
                    paramsRow.setString("mmd_code",dataRow.getString("main_mmd_code"));
                    paramsRow.setString("model_code","bs_mtool_md");
                    paramsRow.setLong("check_type",4105L);
                    this.checkHelper.checkData(paramsRow);

                }
                // A main row (y) must point at itself: when both codes are in the row and differ,
                // bs.msg.3005 is raised with the main code first and the own code second.
                if(event.getCurrentRow().existsAndNotEmpty("is_main_mmd")&&"y".equals(event.getCurrentRow().getString("is_main_mmd"))) {
                    boolean judge=dataRow.existsAndNotEmpty("mmd_code")&&dataRow.existsAndNotEmpty("main_mmd_code")&&
                            !dataRow.getString("mmd_code").equals(dataRow.getString("main_mmd_code"));
                    if(judge){
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.3005",
                                dataRow.getString("main_mmd_code"),
                                dataRow.getString("mmd_code")));
                    }
                }
            }
        }
    }
    /*---------------------write import event------------------------------------*/
    protected void afterImport(final DataRow importParams,final DataRow result)
    {
        // Runs only at the import step of a virtual import into bs_mo_mn_mtool. Rows already in
        // the grid are merged with the spreadsheet rows, checked as one table, and errors are kept
        // in _error_message_ so rebuildResult can report them.
        if("import".equals(importParams.getString("step")) && "bs_mo_mn_mtool".equals(importParams.getString("model_code"))&& "y".equals(importParams.getString("virtual_import")))
        {
            // Used as a set of "wp_code,mmd_code,main_mmd_code" keys already seen; the values stay
            // null.
            Map<String,String> map=new HashMap<>(16);
            DataTable dataTable = new DataTable();
            DataTable excelDataTable = result.getObject("result_data", DataTable.class);
            // When the grid sent rows, they are merged with the spreadsheet rows so duplicates and
            // main-row lookups cover both; otherwise the spreadsheet rows alone are used.
            if(importParams.exists("bs_mo_mn_mtool"))
            {
                DataTable gridDataTable=importParams.getObject("bs_mo_mn_mtool",DataTable.class);
                if(!gridDataTable.isEmpty()){
                    dataTable = gridDataTable.mergeDataTable(excelDataTable);
                }else {
                    dataTable = excelDataTable;
                }
            }else {
                dataTable = excelDataTable;
            }
            String orgCode=importParams.getString("org_code");
            String moCode=importParams.getString("mo_code");
            String phaseCode=importParams.getString("phase_code");
            // Every row gets the header's org, order and phase, which the checkData calls below
            // read from the row.
            dataTable.forEach(row -> {
                row.setString("org_code",orgCode);
                row.setString("mo_code",moCode);
                row.setString("phase_code",phaseCode);
            });

            // Fills the main/sub pair from whichever half is given. Neither given: the row is its
            // own main. Only the flag given: y copies mmd_code, any other value gets bs.msg.0412.
            // Only main_mmd_code given: the flag becomes y when it equals mmd_code, else n.
            // Example: mmd M2 with main M1 becomes n.
            dataTable.forEach(row -> {
                if (row.notExistsOrIsEmpty("_error_message_")) {
                    if (row.notExistsOrIsEmpty("is_main_mmd")&&row.notExistsOrIsEmpty("main_mmd_code")) {
                        row.setString("is_main_mmd", "y");
                        row.setString("main_mmd_code", row.getString("mmd_code"));
                    }
                    if (row.existsAndNotEmpty("is_main_mmd")&&row.notExistsOrIsEmpty("main_mmd_code")) {
                        if ("y".equals(row.getString("is_main_mmd"))) row.setString("main_mmd_code", row.getString("mmd_code"));
                        else {
                            row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0412", messageHelper.get("column.main_mmd_code")));
                        }
                    }
                    if (row.notExistsOrIsEmpty("is_main_mmd")&&row.existsAndNotEmpty("main_mmd_code")) {
                        if (row.getString("mmd_code").equals(row.getString("main_mmd_code"))) row.setString("is_main_mmd", "y");
                        else row.setString("is_main_mmd", "n");
                    }
                }
            });
            // The first row with a given process, model and main model is kept and each later one
            // gets common.record.multi.column.exists, naming the non-empty key columns. Example:
            // two rows W1, M2, M1 leave the second marked.
            List<DataRowImpl> notErrList=dataTable.stream().filter(o->o.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
            for (DataRowImpl dt : notErrList) {
                List<String> columnCodes=new ArrayList<>();
                if (dt.existsAndNotEmpty("mmd_code"))columnCodes.add("mmd_code");
                if (dt.existsAndNotEmpty("main_mmd_code"))columnCodes.add("main_mmd_code");
                if (dt.existsAndNotEmpty("wp_code"))columnCodes.add("wp_code");
                StringBuilder key=new StringBuilder();
                key.append(dt.getString("wp_code")).append(",").append(dt.getString("mmd_code")).append(",").append(dt.getString("main_mmd_code"));
                String unique=this.checkHelper.getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));
                if (map.containsKey(key.toString())) {
                    if("n".equals(dt.getString("is_main_mmd"))) {
                        dt.setString("_error_message_",this.messageHelper.getAsFormat("common.record.multi.column.exists",
                                unique));
                        continue;
                    }else {
                        dt.setString("_error_message_",this.messageHelper.getAsFormat("common.record.multi.column.exists",
                                unique));
                        continue;
                    }
                } else {
                    map.put(key.toString(), null);
                }
            }
            // Recomputed so rows just marked as duplicates skip the database checks.
            notErrList=dataTable.stream().filter(o1->o1.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
            for (DataRowImpl dt : notErrList) {
                // Only rows that carry an empty _error_message_ column go through the checks
                // below.
                if (dt.existsAndIsEmpty("_error_message_")) {
                    // Each check has its own try block; the first failure's message is stored on
                    // the row and continue skips the later checks for it.
                    try {
                        DataRow params = DataRowImpl.create();
                        params.setString("org_code", dt.getString("org_code"));
                        params.setString("mo_code", dt.getString("mo_code"));
                        params.setString("wp_code", dt.getString("wp_code"));
                        params.setString("phase_code", dt.getString("phase_code"));
                        params.setString("model_code", "bs_wp");
                        params.setLong("check_type", 137439019531L);
                        this.checkHelper.checkData(params);
                    } catch (Exception e) {
                        dt.setString("_error_message_", e.getMessage());
                        continue;
                    }

                    try {
                        DataRow paramsRow = DataRowImpl.create();
                        paramsRow.setString("org_code", dt.getString("org_code"));
                        paramsRow.setString("mmd_code", dt.getString("mmd_code"));
                        paramsRow.setString("model_code", "bs_mtool_md");
                        paramsRow.setLong("check_type", 3081L);
                        this.checkHelper.checkData(paramsRow);
                    } catch (Exception e) {
                        dt.setString("_error_message_", e.getMessage());
                        continue;
                    }

                    // Besides checking the main model, this copies its mmd_name into main_mmd_name
                    // for the result grid.
                    try {
                        DataRow paramsRow = DataRowImpl.create();
                        paramsRow.setString("org_code", dt.getString("org_code"));
                        paramsRow.setString("mmd_code_old", dt.getString("mmd_code"));
                        paramsRow.setString("mmd_code", dt.getString("main_mmd_code"));
                        paramsRow.setString("model_code", "bs_mtool_md");
                        paramsRow.setLong("check_type", 4105L);
                        DataRow dataRow = this.checkHelper.checkData(paramsRow);
                        dt.setString("main_mmd_name", dataRow.getString("mmd_name"));
                    } catch (Exception e) {
                        dt.setString("_error_message_", e.getMessage());
                        continue;
                    }
                    // A sub-model row needs a main model other than its own: bs.msg.2214 when it
                    // is empty, bs.msg.2210 when it equals mmd_code.
                    if("n".equals(dt.getString("is_main_mmd"))) {
                        if (!dt.existsAndNotEmpty("main_mmd_code")) {
                            String errorMessage = messageHelper.getAsFormat("bs.msg.2214", dt.getString("mmd_code"));
                            dt.setString("_error_message_", errorMessage);
                            continue;
                        } else if (dt.getString("main_mmd_code").equals(dt.getString("mmd_code"))) {
                            String errorMessage = messageHelper.getAsFormat("bs.msg.2210", dt.getString("mmd_code"));
                            dt.setString("_error_message_", errorMessage);
                            continue;
                        }
                    }
                    // A main row must name itself as main, else bs.msg.3005.
                    if("y".equals(dt.getString("is_main_mmd"))&&!dt.getString("main_mmd_code").equals(dt.getString("mmd_code"))){
                        String errorMessage =  messageHelper.getAsFormat("bs.msg.3005", dt.getString("main_mmd_code"), dt.getString("mmd_code"));
                        dt.setString("_error_message_", errorMessage);
                    }
                }
            }

            // Each clean row needs a clean main row (y) in the same process whose mmd_code is its
            // main_mmd_code; a main row matches itself. Example: W1, M2 with main M1 needs W1, M1
            // flagged y, else bs.msg.0208. Rows marked in earlier passes of this loop no longer
            // count as partners.
            for (int i = 0; i < dataTable.size(); i++) {
                DataRow row = dataTable.get(i);
                int num=0;
                if(row.notExistsOrIsEmpty("_error_message_")) {
                    for (DataRow dataRow : dataTable.getRows()) {
                        // Rows that already carry an error are never accepted as a main row.
                        if(!dataRow.notExistsOrIsEmpty("_error_message_")) continue;
                        boolean judge=dataRow.getString("mmd_code").equals(row.getString("main_mmd_code"))&&
                                "y".equals(dataRow.getString("is_main_mmd"))&&dataRow.getString("wp_code").equals(row.getString("wp_code"));
                        if(judge){
                            num = num + 1;
                            break;
                        }
                    }
                    if(num==0){
                        String errorMessage = messageHelper.getAsFormat("bs.msg.0208", row.getString("main_mmd_code"));
                        row.setString("_error_message_", errorMessage);
                    }
                }
            }
            // Called with "y", so cyclic pairs are marked on the rows instead of thrown; errored
            // rows end up at the end of dataTable afterwards.
            importVerification(dataTable,"y");
            // Clean rows are grouped by main model, across processes. The dosage of the first main
            // row (y) in each group is copied to all of its sub rows (n). Example: M1 flagged y
            // with dosage 4 and M2 with main M1 and dosage 1 leaves M2 at 4.
            Map<String,List<DataRowImpl>> mainMmdCodeMap=dataTable.stream().filter(o->o.notExistsOrIsEmpty("_error_message_"))
                    .collect(Collectors.groupingBy(o->o.getString("main_mmd_code")));
            Set<String> mainMmdCodeSet=mainMmdCodeMap.keySet();
            for (String mainMmdCode : mainMmdCodeSet) {
                int mainDosage=mainMmdCodeMap.get(mainMmdCode).stream().filter(o->"y".equals(o.getString("is_main_mmd"))).collect(Collectors.toList()).get(0).getInt("dosage");
                dataTable.stream().filter(o->o.notExistsOrIsEmpty("_error_message_")&&
                        mainMmdCode.equals(o.getString("main_mmd_code"))&&
                        "n".equals(o.getString("is_main_mmd")))
                        .forEach(row -> row.setInt("dosage",mainDosage));
            }
            // Writes the updated rows and their error messages back into result.
            importHelper.rebuildResult(importParams,result);

        }
    }
    // 判断是否需要告知并取 是否关联外带设备用套
    private DataRow delJudge(DataRow params){
        // For each row in ds_del_mn, looks for tools of that mmd_code loaded on the order within
        // the date window; the query does not filter on wp_code. Any hit sets need_ask y, and a
        // later hit overwrites the wp_code and mmd_code of an earlier one. With no hits, need_ask
        // is n and both codes are null.
        DataRow result=new DataRowImpl();
        DataTable dsDelMn=params.getObject("ds_del_mn",DataTable.class);
        dsDelMn.forEach(row->{
            String delCheckSql="select a.wp_code, a.mmd_code from mes_mo_eam a \n" +
                    "where a.org_code = :org_code \n" +
                    "  and a.mo_code = :mo_code \n" +
                    "  and a.is_rel_mo = :is_rel_mo \n" +
                    "  and a.mmd_code = :mmd_code \n" +
                    "  and a.eam_src = 2 \n" +
                    "  and created_date between :date1 and :date2";
            DataRow checkParam=DataRowImpl.create();
            checkParam.setString("org_code",params.getString("org_code"));
            checkParam.setString("mo_code",params.getString("mo_code"));
            checkParam.setString("is_rel_mo","y");
            checkParam.setString("mmd_code",row.getString("mmd_code"));
            checkParam.setDate("date1",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
            checkParam.setDate("date2",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            DataTable delCheckTable=masterDaoHelper.select(delCheckSql,checkParam);
            if(delCheckTable.isNotEmpty()){
                result.setString("need_ask","y");
                result.setString("wp_code",row.getString("wp_code"));
                result.setString("mmd_code",row.getString("mmd_code"));
            }
        });
        if(result.notExistsOrIsEmpty("need_ask")){
            result.setString("need_ask","n");
            result.setNull("wp_code");
            result.setNull("mmd_code");
        }
        return result;
    }
    // 若工单关联外带设备中存在MMD_TYPE不为2或3的，不可编辑用套
    private void beforGetMnMtoolJudge(DataRow params){
        // Editing is refused with bs.msg.2999 when the order has any loaded tool in the date
        // window whose model is not of mmd_type 2 or 3.
        String sql="select 1 \n" +
                "from mes_mo_eam a \n" +
                "inner join bs_mtool b on a.org_code=b.org_code and a.eam_code=b.mtool_code\n" +
                "inner join bs_mtool_md c on b.org_code = c.org_code and b.mmd_code = c.mmd_code \n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code=:mo_code \n" +
                "and a.is_rel_mo=:is_rel_mo \n" +
                "and a.eam_src=2\n" +
                "and c.mmd_type not in (2,3) \n" +
                "and a.created_date between :date1 and :date2";
        DataRow checkParam=DataRowImpl.create();
        checkParam.setString("org_code",params.getString("org_code"));
        checkParam.setString("mo_code",params.getString("mo_code"));
        checkParam.setString("is_rel_mo","y");
        checkParam.setDate("date1",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
        checkParam.setDate("date2",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        if(masterDaoHelper.hasData(sql, checkParam)){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2999", params.getString("mo_code")));
        }
    }
    private void  beforSaveJudge(DataRow params){
        // Counts tools of the given mmd_code loaded per process and work unit; the count is not
        // limited to the wp_code passed in and no mmd_type is excluded. The largest count must not
        // exceed the dosage being saved. Example: counts 3 and 5 with dosage 4 raise bs.msg.3002
        // with 5 and 4.
        BigDecimal dosage=params.getNumeric("dosage");
        // 判断此查令表内是否有段次用套超过查令
        String saveCheckSql="select a.wp_code,a.wu_code,count(1) mt_ld_qty \n" +
                "from mes_mo_eam a \n" +
                "inner join bs_mtool b on a.org_code=b.org_code and a.eam_code=b.mtool_code\n" +
                "where a.org_code = :org_code \n" +
                "  and a.mo_code = :mo_code \n" +
                "  and a.is_rel_mo = :is_rel_mo \n" +
                "  and a.eam_src = 2\n" +
                "  and b.mmd_code = :mmd_code\n" +
                "  and a.created_date between :date1 and :date2 \n" +
                "group by a.wp_code,a.wu_code,b.mmd_code";
        DataRow checkParam=DataRowImpl.create();
        checkParam.setString("org_code",params.getString("org_code"));
        checkParam.setString("mo_code",params.getString("mo_code"));
        checkParam.setString("is_rel_mo","y");
        checkParam.setString("mmd_code",params.getString("mmd_code"));
        checkParam.setDate("date1",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
        checkParam.setDate("date2",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));


        DataTable dsMtLd=masterDaoHelper.select(saveCheckSql,checkParam);
        if(dsMtLd.isNotEmpty()){
            // isNotEmpty above means max always has a value here.
            BigDecimal maxmtLdQty=dsMtLd.stream().max(Comparator.comparing(o->o.getNumeric("mt_ld_qty"))).get().getNumeric("mt_ld_qty");
            if(NumberUtils.greater(maxmtLdQty,dosage)){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.3002", params.getString("mmd_code"), params.getString("wp_code"), maxmtLdQty, dosage));
            }
        }

    }
    /**
     * Adds bom_ver from the order, bom_side from bs_mo_smt (0 when no row comes back) and tn_flg n
     * to the caller's params, then returns bsService.getMoMtoolTn for them; params is changed in
     * place.
     */
    private DataRow getMnMtool(DataRow params){
        DataRow moParams = DataRowImpl.create();
        moParams.setString("model_code", "bs_mo");
        moParams.setLong("check_type", 1L);
        moParams.setString("org_code", params.getString("org_code"));
        moParams.setString("mo_code", params.getString("mo_code"));
        DataRow dsMoInfo = this.checkHelper.checkData(moParams);

        DataRow moSmtParam = new DataRowImpl();
        moSmtParam.setString("model_code", "bs_mo_smt");
        moSmtParam.setString("org_code", params.getString("org_code"));
        moSmtParam.setString("mo_code", params.getString("mo_code"));
        moSmtParam.setLong("check_type", 0L);
        DataRow dsBm = this.checkHelper.checkData(moSmtParam);
        if (dsBm != null) {
            params.setInt("bom_side", dsBm.getInt("bom_side"));
        } else {
            params.setInt("bom_side", 0);
        }
        params.setString("bom_ver", dsMoInfo.getString("bom_ver"));
        params.setString("tn_flg", "n");
        return bsService.getMoMtoolTn(params);
    }
     // 按变更后的用套校验外带设备数量，并将多余的外带设备下线
    private void moMnMtoolChange(DataRow params) {
        // org_code and mo_code are required before any query runs.
        this.checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 5L);
        String orgCode=params.getString("org_code");
        String moCode=params.getString("mo_code");
        DataTable dsNewMn=params.getObject("ds_new_mn",DataTable.class);
        // One row per loaded tool rather than one per group. mt_ld_qty is a window count over
        // process, work unit and eam_main_code, which is returned as main_mmd_code so it lines up
        // with the child rows. Models of mmd_type 2 or 3 are excluded.
        String dsMtLdSql="select b.mtool_code, \n" +
                "a.org_code, \n" +
                "a.wp_code, \n" +
                "a.wu_code, \n" +
                "b.mmd_code, \n" +
                "a.eam_main_code main_mmd_code, \n" +
                "count(1) over(partition by a.wp_code,a.wu_code,a.eam_main_code) mt_ld_qty \n" +
                "from mes_mo_eam a \n" +
                "inner join bs_mtool b on a.org_code=b.org_code and a.eam_code=b.mtool_code \n" +
                "inner join bs_mtool_md c on b.org_code=c.org_code and b.mmd_code=c.mmd_code and c.mmd_type not in (2,3) \n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code=:mo_code \n" +
                "and a.is_rel_mo=:is_rel_mo \n" +
                "and a.eam_src=2   \n" +
                "and a.created_date between :date1 and :date2 ";
        DataRow mtLdSqlParam=DataRowImpl.create();
        mtLdSqlParam.setString("org_code",orgCode);
        mtLdSqlParam.setString("mo_code",moCode);
        mtLdSqlParam.setString("is_rel_mo","y");
        mtLdSqlParam.setDate("date1",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
        mtLdSqlParam.setDate("date2",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        DataTable dsMtLd=masterDaoHelper.select(dsMtLdSql,mtLdSqlParam);
        // With no loaded tools there is nothing to check or take offline.
        if(dsMtLd.isEmpty()){
            return ;
        }
        // 校验更改后数量超过查令提示不可保存
        for (int i = 0; i < dsNewMn.size(); i++) {
            DataRow dsNewMnRow=dsNewMn.get(i);
            DataTable dsSubMtLd=new DataTable();
            List<DataRowImpl> subMtLdList=dsMtLd.stream().filter(o-> dsNewMnRow.getString("wp_code").equals(o.getString("wp_code"))
              &&dsNewMnRow.getString("main_mmd_code").equals(o.getString("main_mmd_code"))).collect(Collectors.toList());
            dsSubMtLd.addRows(subMtLdList);
            BigDecimal mtdqty= BigDecimal.ZERO;
            if(dsSubMtLd.isNotEmpty()){
                mtdqty=dsSubMtLd.stream().max(Comparator.comparing(o->o.getNumeric("mt_ld_qty"))).get().getNumeric("mt_ld_qty");
                if(NumberUtils.greater(mtdqty,dsNewMnRow.getNumeric("dosage"))){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.3002",dsNewMnRow.getString("mmd_code"),dsNewMnRow.getString("wp_code"),mtdqty,dsNewMnRow.getNumeric("dosage")));
                }
                // Tools matching this child row's process, main model and own model are dropped
                // from dsMtLd, so only tools with no matching child row remain.
                List<DataRowImpl> needSaveList=dsMtLd.stream().filter(o-> !o.getString("wp_code").equals(dsNewMnRow.getString("wp_code"))||
                        !o.getString("main_mmd_code").equals(dsNewMnRow.getString("main_mmd_code"))||
                        !o.getString("mmd_code").equals(dsNewMnRow.getString("mmd_code"))).collect(Collectors.toList());
                dsMtLd.clear();
                dsMtLd.addRows(needSaveList);
            }
        }
        // 剩余外带设备下线处理
       for (int i = 0; i < dsMtLd.size(); i++) {
            DataRow dsMtLdRow=dsMtLd.get(i);
           DataRow mesMtoolOffLineParam=DataRowImpl.create();
           mesMtoolOffLineParam.setString("aorg_code",dsMtLdRow.getString("org_code"));
           mesMtoolOffLineParam.setString("amtool_code",dsMtLdRow.getString("mtool_code"));
           mesMtoolOffLineParam.setString("ais_prog_wp","n");
           bsLinkCommonInterface.mesMtoolOffLineById(mesMtoolOffLineParam);
       }
    }
    //导入调用验证方法
    private void importVerification(DataTable dataTable,String isImport) {
        // Rows with errors are taken out so the pairwise check sees only clean rows, then appended
        // again at the end, which moves them after the clean rows.
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream().filter(o->o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);
        importVerificationMethod(dataTable,isImport);
        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Compares every pair i < j and flags a cycle where each row names the other's model as its
     * main. Example: M1 with main M2 and M2 with main M1. With isImport "n" the first cycle throws
     * bs.msg.0209; otherwise each sub row (n) of the pair that has no error yet gets that message,
     * and main rows are left alone.
     */
    public void importVerificationMethod(DataTable dataTable,String isImport) {
        for(int i=0;i<dataTable.size();i++){
            for (int j=i+1;j<dataTable.size();j++){
                String immdCode=dataTable.get(i).getString("mmd_code");
                String iMainMmdCode=dataTable.get(i).getString("main_mmd_code");
                String jmmdCode=dataTable.get(j).getString("mmd_code");
                String jMainMmdCode=dataTable.get(j).getString("main_mmd_code");
                if(immdCode.equals(jMainMmdCode)&&iMainMmdCode.equals(jmmdCode)){
                    if("n".equals(isImport)){
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0209",immdCode,iMainMmdCode));
                    }else{
                        if("n".equals(dataTable.get(i).getString("is_main_mmd"))&&dataTable.get(i).notExistsOrIsEmpty("_error_message_")){
                            dataTable.get(i).setString("_error_message_",messageHelper.getAsFormat("bs.msg.0209",immdCode,iMainMmdCode));
                        }
                        if("n".equals(dataTable.get(j).getString("is_main_mmd"))&&dataTable.get(j).notExistsOrIsEmpty("_error_message_")){
                            dataTable.get(j).setString("_error_message_",messageHelper.getAsFormat("bs.msg.0209",immdCode,iMainMmdCode));
                        }
                    }
                }
            }
        }
    }


     /**
     * 数据模型API方法
     */
    @ResponseBody
    @RequestMapping(value = "/getMoMnMtoolRequireChangeData", method = RequestMethod.POST)
    public DataRow getMoMnMtoolRequireChangeData(final @RequestBody Params params)
    {
        // check_type is required first. 1 returns the need_ask row, 2 returns the tool list, 3 and
        // 4 return null or throw, and any other value throws common.invalid.operator.type.
        this.checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        //删除前判断是否需告知
        if (checkType == 1) {
            return delJudge(params);
        }
        //查询用套 还需重载用套
        else if (checkType == 2) {
            return getMnMtool(params);
        }
       //编辑时判断按钮
        else if (checkType== 3) {
            beforSaveJudge(params);
            return null;
        }
        //编辑前判断按钮
        else if (checkType== 4) {
            beforGetMnMtoolJudge(params);
            return null;
        }
        else
        {
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", params.getInt("check_type")));
        }
    }




}
