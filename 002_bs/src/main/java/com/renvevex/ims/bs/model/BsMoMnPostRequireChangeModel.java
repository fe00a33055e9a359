/*
 * Exposes an editing model for a manufacturing order header ("bs_mo") with a child grid of
 * required station posts per work position ("bs_mo_mn_post"), plus a POST endpoint that runs
 * pre-checks before post changes. After a header update, afterUpdateRow re-reads the saved post
 * rows and hands them to moMnPostChange. That method may reject the save, or it takes active post
 * loads ("mes_mo_post_ld") that no longer fit offline. It then recomputes each work unit's load
 * status in "bs_mo_prog_wp" and writes a log entry for every status that changed. Child-row saves
 * and virtual Excel imports validate station, post and post-group codes through checkHelper. The
 * active-load queries look at rows created from 180 days before the server time to one day after
 * it.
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

import java.math.BigDecimal;
import java.util.ArrayList;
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
 * @description: 制造订单工单制程列表，若有岗位和人员绑定，需解绑前端需要取出该数据提示用户
 */
@DataModel(value = "bs/bsMoMnPostRequireChange")
public class BsMoMnPostRequireChangeModel extends MasterDataModel {
    /**
     * Used for two calls: building the formal post list in getMnPost and writing the progress log
     * after a status change in afterUpdateRow.
     */
    @Autowired
    private BsService bsService;
    /**
     * Used only by moMnPostChange, which sends a scoped offline request for each active post load
     * that the saved post rows no longer keep.
     */
    @Autowired
    private BsLinkCommonInterface bsLinkCommonInterface;

    /**
     * Builds the header query and the child grid definition once per model instance, so every
     * select, update and verification rule below is fixed at construction time.
     */
    public BsMoMnPostRequireChangeModel(){
        setModelCode("bs_mo");
        // Times come from the schedule row when it has them; otherwise the order's initial planned
        // begin and end dates are used, so orders without a schedule still show dates.
        setBaseSelectSql("select bs_mo.global_id, \n" +
                "bs_mo.org_code, \n" +
                "ims_org.org_name, \n" +
                "bs_mo.mo_code, \n" +
                "bs_mo.erp_mo, \n" +
                "bs_mo.wplan_code, \n" +
                "bs_mo.phase_code, \n" +
                "bs_phase.phase_name, \n" +
                "bs_phase.phase_type, \n" +
                "bs_mo.prod_code, \n" +
                "vi_bs_prod.prod_name, \n" +
                "vi_bs_prod.prod_desc, \n" +
                "bs_mo.mo_type, \n" +
                "bs_mo.cust_code, \n" +
                "bs_cust.cust_name, \n" +
                "bs_mo.tp_code, \n" +
                "bs_tp.tp_name, \n" +
                "bs_mo.p_qty, \n" +
                "bs_mo.mo_stat, \n" +
                "bs_mo.is_over, \n" +
                "bs_mo.is_cancel, \n" +
                "bs_mo_sched.pl_code, \n" +
                "bs_pl.pl_name, \n" +
                "case when bs_mo_sched.pbdate is null then bs_mo.init_pbdate " +
                "else bs_mo_sched.pbdate end pbdate, \n" +
                "case when bs_mo_sched.pedate is null then bs_mo.init_pedate " +
                "else bs_mo_sched.pedate end pedate, \n" +
                "bs_mo.remark, \n" +
                "bs_mo.created_by, \n" +
                "bs_mo.created_date, \n" +
                "vi_created_name.created_name, \n" +
                "bs_mo.updated_by, \n" +
                "bs_mo.updated_date, \n" +
                "vi_updated_name.updated_name \n" +
                "from bs_mo \n" +
                "left join ims_org on bs_mo.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_mo.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mo.updated_by=vi_updated_name.user_code\n" +
                "left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code = vi_bs_prod.org_code \n" +
                "left join bs_cust on bs_cust.cust_code = bs_mo.cust_code \n" +
                "left join bs_tp on bs_tp.org_code = bs_mo.org_code and bs_tp.tp_code = bs_mo.tp_code \n" +
                "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code \n" +
                "left join bs_pl on bs_pl.org_code = bs_mo_sched.org_code and bs_pl.pl_code = bs_mo_sched.pl_code \n" +
                "left join bs_phase on  bs_phase.org_code = bs_mo.org_code and bs_phase.phase_code = bs_mo.phase_code \n");
        // Header updates are matched on phase_code and prod_code in addition to whatever key the
        // framework uses.
        setUpdateWhereColumns(new String[]{"phase_code", "prod_code"});
        // Child rows are read with the header's org_code and mo_code bound to the named parameters
        // of this query, so the grid only ever shows posts of the selected order.
        SubDataModel bsMoMnPost = new SubDataModel("bs_mo_mn_post");
        bsMoMnPost.setBaseSelectSql("select bs_mo_mn_post.*, \n" +
                "ims_org.org_name, \n" +
                "bs_wp.wp_name, \n" +
                "bs_post.ps_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name, \n" +
                "bs_gop.gop_name\n" +
                "from bs_mo_mn_post \n" +
                "left join ims_org on bs_mo_mn_post.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_mo_mn_post.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mo_mn_post.updated_by=vi_updated_name.user_code\n" +
                "left join bs_wp on bs_wp.org_code = bs_mo_mn_post.org_code and bs_wp.wp_code = bs_mo_mn_post.wp_code \n" +
                "left join bs_post on bs_post.org_code = bs_mo_mn_post.org_code and bs_post.ps_code = bs_mo_mn_post.ps_code \n" +
                "left join bs_gop on bs_gop.org_code = bs_mo_mn_post.org_code and bs_gop.gop_code = bs_mo_mn_post.gop_code \n" +
                "where bs_mo_mn_post.org_code = :org_code and bs_mo_mn_post.mo_code = :mo_code");
        // seq is numbered automatically starting from 1 for new child rows.
        bsMoMnPost.setAutoIncColumnCode("seq");
        bsMoMnPost.setAutoIncBaseNum(1);

        // Each new post row starts with a standard headcount of 1, which the headcount checks in
        // moMnPostChange and beforSaveJudge compare against.
        bsMoMnPost.setDefaultValueProvider(rd->{
            rd.setInt("std_pnum",1);
        });
        // Child updates are matched on wp_code and ps_code, the same pair whose duplicates
        // afterImport rejects.
        bsMoMnPost.setUpdateWhereColumns(new String[]{"wp_code","ps_code"});
        bsMoMnPost.addVerificationRule(new UpdateNumberVerificationRule("std_pnum", 33280L));
        // The relation rules look the codes up in bs_wp and bs_post and fill in wp_name and
        // ps_name for display; the numeric flags are passed through unchanged to the framework.
        bsMoMnPost.addVerificationRule(new UpdateRelationVerificationRule("wp_code","bs_wp",
                CoreUtils.bitOr(65545L),
                new String[]{"wp_name"}));
        bsMoMnPost.addVerificationRule(new UpdateRelationVerificationRule("ps_code","bs_post",
                CoreUtils.bitOr(1L, 8L),new String[]{"ps_name"}));
        // Registering the sub-model is what makes afterUpdateRow fire for child rows and lets the
        // second branch there compare event.getModel() against getModel("bs_mo_mn_post").
        this.add(bsMoMnPost);
    }

    /**
     * 主表数据保存后，更改工单制程段落站-机种段落站上工数量
     * @param event 事件参数
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        // Only header updates go down this path; header inserts and deletes, and every child-row
        // event, skip it.
        if(event.getModel() == this && "update".equals(event.getUpdateType())){
            // getStringOrOld falls back to the old_ value, so the keys are still found when the
            // header row only carries the changed columns.
            String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code");
            String moCode = DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code");

            // Reads the posts as they are after the save, including any rows the same save has
            // just added or changed, so moMnPostChange judges the new layout rather than the old
            // one.
            String mnPostSql =
                    "select  \n" +
                            "org_code, \n" +
                            "mo_code, \n" +
                            "seq, \n" +
                            "wp_code, \n" +
                            "ps_code, \n" +
                            "gop_code, \n" +
                            "std_pnum \n" +
                            "from bs_mo_mn_post \n" +
                            "where org_code = :org_code \n" +
                            "and mo_code = :mo_code";
            DataRow queryParam = DataRowImpl.create();
            queryParam.setString("org_code",orgCode);
            queryParam.setString("mo_code",moCode);
            DataTable dsNewMn = masterDaoHelper.select(mnPostSql,queryParam);
            // 5. 使用moMnPostChange方法处理post_ld
            DataRow moMnPostChangeParam = DataRowImpl.create();
            moMnPostChangeParam.setString("org_code",orgCode);
            moMnPostChangeParam.setString("mo_code",moCode);
            moMnPostChangeParam.setObject("ds_new_mn", dsNewMn);
            // Runs before the load counts below are read. If it throws, the rest of this method
            // does not run; otherwise any offline calls it makes come before the counting.
            this.moMnPostChange(moMnPostChangeParam);
            // 6. 重新获取MO_MN_POST
            String dsMnSql = "with tmp_mn as ( \n" +
                    "select wp_code, \n" +
                    "sum(std_pnum) std_pnum \n" +
                    "from bs_mo_mn_post \n" +
                    "where org_code = :org_code \n" +
                    "and mo_code = :mo_code \n" +
                    "and std_pnum>0 \n" +
                    "group by wp_code \n" +
                    "), \n" +
                    "tmp_wu as (\n" +
                    "select b.wp_code, \n" +
                    "coalesce(a.wu_code,N'-') wu_code, \n" +
                    "a.seq, \n" +
                    "a.org_code, \n" +
                    "a.mo_code, \n" +
                    "a.wp_pstld_stat, \n" +
                    "a.is_cancel, \n" +
                    "a.wp_stat, \n" +
                    "row_number() over(partition by b.wp_code,a.wu_code order by a.seq desc) rw \n" +
                    "from bs_mo_prog_wp a \n" +
                    "inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n" +
                    "where a.org_code=:org_code \n" +
                    "and a.mo_code=:mo_code \n" +
                    ") \n" +
                    "select b.*,a.wp_code wp_code_mn,a.std_pnum,null wp_pstld_stat_new \n" +
                    "from tmp_wu b \n" +
                    "left join tmp_mn a on a.wp_code=b.wp_code \n" +
                    "where b.rw=1 \n" +
                    "and b.is_cancel=:is_cancel \n" +
                    "and b.wp_stat<>4 \n";
            // tmp_mn sums the positive standard headcounts per station, and tmp_wu keeps only the
            // highest-seq progress row per station and unit (rw = 1). Stations with no required
            // post rows therefore get a null wp_code_mn.
            DataRow dsMnParam = DataRowImpl.create();
            dsMnParam.setString("org_code",orgCode);
            dsMnParam.setString("mo_code",moCode);
            // Only non-cancelled progress rows are considered, and the query also drops rows whose
            // wp_stat is 4.
            dsMnParam.setString("is_cancel","n");
            DataTable dsMn = masterDaoHelper.select(dsMnSql,dsMnParam);
            // Nothing to recompute when no progress rows qualify, so no update or log entry is
            // written.
            if(dsMn.isEmpty()){return;}
            // Counts active loads per station and unit. The unit is coalesced to '-' exactly as in
            // tmp_wu, so loads without a unit still match progress rows without a unit.
            String dsLdSql = "select wp_code, \n" +
                    "coalesce(wu_code,N'-') wu_code, \n" +
                    "count(1) cn\n" +
                    "from mes_mo_post_ld\n" +
                    "where org_code=:org_code\n" +
                    "and mo_code=:mo_code\n" +
                    "and pstld_stat=1\n" +
                    "group by wp_code,coalesce(wu_code,N'-') \n";
            DataRow dsLdParam = DataRowImpl.create();
            dsLdParam.setString("org_code",orgCode);
            dsLdParam.setString("mo_code",moCode);
            DataTable dsLd = masterDaoHelper.select(dsLdSql,dsLdParam);
            // Status rule per progress row: 10 when the station has no positive headcount
            // requirement, 0 when it has one but no active loads, 1 when loads reach the
            // headcount, 2 when they fall short. Example: std_pnum 3 with 3 loads gives 1; with 2
            // loads it gives 2.
            for(int i = 0; i <dsMn.size() ;i++){
                DataRow dsMnRow = dsMn.get(i);
                // 默认状态
                int awpPstLdStat = 10;
                DataRow drLd = new DataRowImpl();
                // wp_code_mn is only set when tmp_mn found the station, so stations without
                // required posts keep the default status 10.
                if(dsMnRow.existsAndNotEmpty("wp_code_mn")){
                    // Matches on both station and coalesced unit; only the first matching count
                    // row is copied into drLd.
                    List<DataRowImpl> drLdList = dsLd.stream().filter(o-> dsMnRow.getString("wp_code").equals(o.getString("wp_code")) &&
                            dsMnRow.getString("wu_code").equals(o.getString("wu_code"))).collect(Collectors.toList());
                    if(!drLdList.isEmpty()){
                        drLd.addAll(drLdList.get(0));
                    }
                    if(drLd == null || drLd.notExists("wp_code") || drLd.notExists("wu_code")){
                        awpPstLdStat = 0;
                    }else if(NumberUtils.greaterEqual(drLd.getNumeric("cn"),dsMnRow.getNumeric("std_pnum"))){
                        awpPstLdStat = 1;
                    }else {
                        awpPstLdStat = 2;
                    }
                }
                // Rows whose status would not change are only flagged here and removed afterwards,
                // so neither an update nor a log entry is produced for them.
                if(awpPstLdStat == dsMnRow.getInt("wp_pstld_stat")){
                    dsMnRow.setString("need_del","y");
                }else {
                    dsMnRow.setInt("wp_pstld_stat_new",awpPstLdStat);
                }
            }
            // Rebuilds dsMn from the unflagged rows; the update loop below relies on dsMn holding
            // only rows with a new status.
            List<DataRowImpl> needReserve = dsMn.stream().filter(o-> o.notExists("need_del")).collect(Collectors.toList());
            // 更新BS_MO_PROG_WP之前先去除need_del=y 的行
            dsMn.clear();
            dsMn.addRows(needReserve);
            for(int i = 0; i < dsMn.size();i++){
                DataRow dsMnRow = dsMn.get(i);
                String updateOrgCode = dsMnRow.getString("org_code");
                String updateMoCode = dsMnRow.getString("mo_code");
                long updateSeq = dsMnRow.getLong("seq");
                DataRow moProgWpParams = DataRowImpl.create();
                moProgWpParams.setString("model_code", "bs_mo_prog_wp");
                moProgWpParams.setLong("check_type", 1L);
                moProgWpParams.setString("org_code", updateOrgCode);
                moProgWpParams.setString("mo_code", updateMoCode);
                moProgWpParams.setLong("seq", updateSeq);
                // Re-reads the progress row by org, order and seq so that the stored status and
                // mo_tpwp_id are current values rather than the ones from the query above.
                DataRow dsMoProgWp = checkHelper.checkData(moProgWpParams);

                int oldWpPstldStat = dsMoProgWp.getInt("wp_pstld_stat");
                DataRow updateBsMoProgWp = DataRowImpl.create();
                updateBsMoProgWp.setObject("old_org_code", updateOrgCode);
                updateBsMoProgWp.setObject("old_mo_code", updateMoCode);
                updateBsMoProgWp.setObject("old_seq", updateSeq);
                // The previously read status is passed as old_wp_pstld_stat next to the old_ keys,
                // together with the new status value.
                updateBsMoProgWp.setObject("wp_pstld_stat",dsMnRow.getInt("wp_pstld_stat_new"));
                updateBsMoProgWp.setObject("old_wp_pstld_stat",dsMoProgWp.getObject("wp_pstld_stat"));
                masterDaoHelper.updateTable("bs_mo_prog_wp",updateBsMoProgWp);

                // 插入新进度历程
                BsLogDto bsLogDto = new BsLogDto();
                // The log body uses the header's org and order codes; each changed progress row
                // adds its own "bs_mo_prog_wp" detail with the old and new status, seq and
                // mo_tpwp_id.
                bsLogDto.getBody().setString("org_code",orgCode);
                bsLogDto.getBody().setString("evt_code", "EVT_BS00017");
                bsLogDto.getBody().setString("doc_code", moCode);
                bsLogDto.getBody().setInt("doc_src_type", 3);
                DataRow otherRow = bsLogDto.add("bs_mo_prog_wp");
                otherRow.setObject("wp_pstld_stat",dsMnRow.getInt("wp_pstld_stat_new"));
                otherRow.setObject("old_wp_pstld_stat",oldWpPstldStat);
                otherRow.setObject("old_seq",updateSeq);
                otherRow.setObject("old_mo_tpwp_id",dsMoProgWp.getObject("mo_tpwp_id"));
                // One log entry is written per changed progress row, each after that row's table
                // update.
                bsService.insertBsDocLog(bsLogDto);
            }

        }
        //主档保存之后需要检查同一个令制程如果有不同岗位必须和岗位制程组合相同，如果没有则需要录入岗位制程组合
        if(event.getModel() == this.getModel("bs_mo_mn_post")){
            // Child events read the parent's old_ values, so validation uses the header keys as
            // stored, not keys being edited in the same save.
            String phaseCode = event.getParentRow().getString("old_phase_code");
            String orgCode = event.getParentRow().getString("old_org_code");
            String moCode = event.getParentRow().getString("old_mo_code");
            DataRow dataRow =  event.getCurrentRow();

            // Deletes of post rows are not validated here.
            if("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {

                //检查机种制程段落站的重复性通过-否则报错
                    if(event.getCurrentRow().existsAndNotEmpty("wp_code")){
                        // Checks the station against the order and phase; the check_type flag
                        // value is passed as is, and any failure raised by checkData aborts the
                        // save.
                        DataRow params = DataRowImpl.create();
                        params.setString("org_code",orgCode);
                        params.setString("mo_code",moCode);
                        params.setString("wp_code",dataRow.getString("wp_code"));
                        params.setString("phase_code", phaseCode);
                        params.setString("model_code", "bs_wp");
                        params.setLong("check_type", 137439019531L);
                        checkHelper.checkData(params);
                    }

                   //岗位/制程段落站的有效性校验
                    if(event.getCurrentRow().existsAndNotEmpty("gop_code")){
                         // The post group is checked against the post code. If the current row
                         // does not carry ps_code (for example an update that only touched
                         // gop_code), the old value is used, so the pair always reflects what is
                         // stored.
                         String psCode = "";
                         if(event.getCurrentRow().existsAndNotEmpty("ps_code")){
                             psCode = event.getCurrentRow().getString("ps_code");
                         }else{
                             psCode = event.getCurrentRow().getString("old_ps_code");
                         }
                        DataRow paramsRow = DataRowImpl.create();
                        paramsRow.setString("org_code",orgCode);
                        paramsRow.setString("gop_code",dataRow.getString("gop_code"));
                        paramsRow.setString("ps_code",psCode);
                        paramsRow.setString("model_code", "bs_gop");
                        paramsRow.setLong("check_type", 1033);
                        checkHelper.checkData(paramsRow);
                    }
                }
        }

    }

    /**
     * Applies only to the import step of a virtual import into the post grid; every other import
     * goes through unchanged. Errors are written to each row's "_error_message_" instead of being
     * thrown, so one bad row does not stop the rest.
     */
    @Override
    protected void afterImport(DataRow importParams, DataRow result) {
        if("import".equals(importParams.getString("step")) &&
                "bs_mo_mn_post".equals(importParams.getString("model_code")) &&
                "y".equals(importParams.getString("virtual_import"))){
            //根据wp_code,ps_code 只能一条数据
            Map<String,String> map = new HashMap<>(16);
            // Rows already in the grid are merged with the Excel rows when the grid has any, so
            // duplicates are detected across both sources and not only within the file.
            DataTable dataTable = new DataTable();
            // 获取Excel导入的值
            DataTable excelDataTable = result.getObject("result_data", DataTable.class);
            if(importParams.exists("bs_mo_mn_post")){
                // 获取当前grid已存在的值
                DataTable gridDataTable = importParams.getObject("bs_mo_mn_post",DataTable.class);
                if(!gridDataTable.isEmpty()){
                    dataTable = gridDataTable.mergeDataTable(excelDataTable);
                }else {
                    dataTable = excelDataTable;
                }
            }else {
                dataTable = excelDataTable;
            }
            String orgCode = importParams.getString("org_code");
            String moCode = importParams.getString("mo_code");
            String phaseCode = importParams.getString("phase_code");
            // 将当前主档的数据重新赋值到明细
            dataTable.forEach(row->{
                // Every row is given the current header's org, order and phase before checking, so
                // the station check uses the order being edited whatever the file contained.
                row.setString("org_code",orgCode);
                row.setString("mo_code",moCode);
                row.setString("phase_code",phaseCode);
            });

            String unique;
            StringBuilder key;
            // 检查wp_code,ps_code是否重复
            List<DataRowImpl> notErrList = dataTable.stream().
                    filter(o -> o.notExistsOrIsEmpty("_error_message_")).
                    collect(Collectors.toList());
            // 重复性校验
            for (DataRowImpl dt : notErrList) {
                // Only non-empty codes go into the error text, while the duplicate key always
                // contains both values joined by a comma.
                List<String> columnCodes = new ArrayList<String>();
                if(dt.existsAndNotEmpty("wp_code")){columnCodes.add("wp_code");}
                if(dt.existsAndNotEmpty("ps_code")){columnCodes.add("ps_code");}
                key = new StringBuilder();
                key.append(dt.getString("wp_code")).append(",").append(dt.getString("ps_code"));
                unique =checkHelper.
                        getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));
                // The first row with a given station/post pair wins; each later one gets the
                // multi-column exists message. Example: rows (W1,P1), (W1,P2), (W1,P1) — only the
                // third is marked.
                if(map.containsKey(key.toString())){
                    dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", new Object[]{unique}));
                } else {
                    map.put(key.toString(),null);
                }
            }
            // Re-filters so that rows just marked as duplicates are not validated again below.
            notErrList = dataTable.stream().
                    filter(o -> o.notExistsOrIsEmpty("_error_message_")).
                    collect(Collectors.toList());

            // 已去除重复性明细
            for (DataRowImpl dt : notErrList) {
                    if(dt.existsAndIsEmpty("_error_message_")){
                        // A failed station check records the exception message and skips the
                        // post-group check, so each row carries at most one message.
                        try {
                            // 检查段落站
                        DataRow params = DataRowImpl.create();
                        params.setString("org_code",dt.getString("org_code"));
                        params.setString("mo_code",dt.getString("mo_code"));
                        params.setString("wp_code",dt.getString("wp_code"));
                        params.setString("phase_code", dt.getString("phase_code"));
                        params.setString("model_code", "bs_wp");
                        params.setLong("check_type", 137439019531L);
                        checkHelper.checkData(params);
                        }catch (Exception e){
                          dt.setString("_error_message_",e.getMessage());
                          continue;
                        }
                        // The post-group check uses the header's org code and the row's ps_code;
                        // it only runs when a group is given.
                        if (dt.existsAndNotEmpty("gop_code")) {
                        try {
                                DataRow paramsRow = DataRowImpl.create();
                                paramsRow.setString("org_code", orgCode);
                                paramsRow.setString("gop_code", dt.getString("gop_code"));
                                paramsRow.setString("ps_code", dt.getString("ps_code"));
                                paramsRow.setString("model_code", "bs_gop");
                                paramsRow.setLong("check_type", 1033);
                                checkHelper.checkData(paramsRow);
                        }catch (Exception e){
                            dt.setString("_error_message_",e.getMessage());
                        }
                     }
                }
            }
            // 重新构建结果集
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * Tells the caller whether deleting post rows needs confirmation. Each row of "ds_del_mn" is
     * looked up for active loads on its station and post in the 180-day window. If several rows
     * have loads, the codes of the last one found are returned with need_ask "y". Otherwise
     * need_ask is "n" and both codes are set to null, so the result always has all three keys.
     */
    private DataRow delJudge(DataRow params){
        DataRow result = new DataRowImpl();
        DataTable dsDelMn = params.getObject("ds_del_mn",DataTable.class);
        dsDelMn.forEach((row)->{
            String wpCode = row.getString("wp_code");
            String psCode = row.getString("ps_code");
            // Server time T gives a window from T minus 180 days to T plus 1 day, so loads created
            // moments ago are still included.
            String delCheckSql = "select a.wp_code, a.ps_code \n" +
                    "from mes_mo_post_ld a \n" +
                    "where a.org_code=:org_code \n" +
                    "  and a.mo_code = :mo_code \n" +
                    "  and a.wp_code in (:wp_code) \n" +
                    "  and a.ps_code in (:ps_code) \n" +
                    "  and a.pstld_stat=1 \n" +
                    "  and created_date between :date1 and :date2";
            DataRow checkParam = DataRowImpl.create();
            checkParam.setString("org_code",params.getString("org_code"));
            checkParam.setString("mo_code",params.getString("mo_code"));
            checkParam.setString("wp_code",wpCode);
            checkParam.setString("ps_code",psCode);
            checkParam.setDate("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),-180));
            checkParam.setDate("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));
            if(masterDaoHelper.hasData(delCheckSql,checkParam)){
                result.setString("need_ask","y");
                result.setString("wp_code",wpCode);
                result.setString("ps_code",psCode);
            }
        });
        if(result.notExistsOrIsEmpty("need_ask")){
            result.setString("need_ask","n");
            result.setNull("wp_code");
            result.setNull("ps_code");
        }
        return result;
    }

    /**
     * Description: 反向单据工单制程岗位审核前判断
     * @param params params 入参
     */
    private void beforGetMnPostJudge(DataRow params){
        // Blocks the repair-resource review with bs.msg.2997 as soon as the order has any active
        // load created in the 180-day window; it returns normally only when none exists.
        String sql = "select 1 \n" +
                "from mes_mo_post_ld a \n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code=:mo_code \n" +
                "and a.pstld_stat=1 \n" +
                "and created_date between :date1 and :date2";
        DataRow checkParam = DataRowImpl.create();
        checkParam.setString("org_code",params.getString("org_code"));
        checkParam.setString("mo_code",params.getString("mo_code"));
        checkParam.setDate("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),-180));
        checkParam.setDate("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));
        if(masterDaoHelper.hasData(sql,checkParam)){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2997",
                    new Object[]{params.getString("mo_code")}));
        }
    }

    /**
     * 根据工单编号获取良单与制程岗位
     * @param params 入参
     * @return 正式良单
     */
    private DataRow getMnPost(DataRow params){
        // 1. 获取当前单据的BOM对应的面
        DataRow moParams = DataRowImpl.create();
        // The order is read first because its bom_ver is needed by getMoPostTn below.
        moParams.setString("model_code", "bs_mo");
        moParams.setLong("check_type", 1L);
        moParams.setString("org_code",params.getString("org_code"));
        moParams.setString("mo_code",params.getString("mo_code"));
        DataRow dsMoInfo = checkHelper.checkData(moParams);
        // 工单SMT信息
        DataRow moSmtParam = new DataRowImpl();
        // The SMT row is optional; without it bom_side is set to 0. bom_side, bom_ver and tn_flg
        // are written into the caller's params before they are handed on.
        moSmtParam.setString("model_code","bs_mo_smt");
        moSmtParam.setString("org_code",params.getString("org_code"));
        moSmtParam.setString("mo_code",params.getString("mo_code"));
        moSmtParam.setLong("check_type",0);
        DataRow dsBm = checkHelper.checkData(moSmtParam);
        if(dsBm != null){
            params.setInt("bom_side", dsBm.getInt("bom_side"));
        }else{
            params.setInt("bom_side",0);
        }
        // 取出工单BOM版本
        params.setString("bom_ver", dsMoInfo.getString("bom_ver"));
        params.setString("tn_flg","n");
        return bsService.getMoPostTn(params);
    }

    /**
     * @Description: 在岗位审核之前，检查当前已建制程岗位人员-工单是否达到了最大值，是的话不允许在调整
     * 制程岗位定人约束相关MSG：bs.msg.2994 bs.msg.2998
     * @param params
     */
    private void beforSaveJudge(DataRow params){
        // Save-time check for one station/post pair: it counts active loads per unit and compares
        // the largest count with the requested standard headcount. Example: std_pnum 2 with counts
        // {U1: 3, '-': 1} gives a maximum of 3, which is over 2, and U1 is a real unit, so
        // bs.msg.2998 is raised naming U1.
        int stdPnum = params.getInt("std_pnum");
        String saveCheckSql = "select ps_code, wu_code, count(1) ps_ld_qty \n" +
                "from mes_mo_post_ld a \n" +
                "where a.org_code = :org_code \n" +
                "and a.mo_code = :mo_code \n" +
                "and a.wp_code = :wp_code \n" +
                "and a.ps_code = :ps_code \n" +
                "and a.pstld_stat=1 \n" +
                "and created_date between :date1 and :date2 \n" +
                "group by ps_code,wu_code";
        DataRow checkParam = DataRowImpl.create();
        checkParam.setString("org_code",params.getString("org_code"));
        checkParam.setString("mo_code",params.getString("mo_code"));
        checkParam.setString("wp_code",params.getString("wp_code"));
        checkParam.setString("ps_code",params.getString("ps_code"));
        checkParam.setDate("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),-180));
        checkParam.setDate("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));
        DataTable dsPsLd = masterDaoHelper.select(saveCheckSql,checkParam);
        // With no active loads there is nothing that could exceed the headcount, so the save is
        // allowed.
        if(dsPsLd.isNotEmpty()){
            // 获取最大的机种制程段落站-工单上工数量的记录的上工数量
            DataRow maxRow = dsPsLd.stream().max(Comparator.comparing(o->o.getNumeric("ps_ld_qty"))).get();
            BigDecimal maxPsLdQty = maxRow.getNumeric("ps_ld_qty");
            // Equality passes; only strictly more loads than the headcount is rejected.
            if(NumberUtils.greater(maxPsLdQty,stdPnum)){
                // Here the unit is not coalesced in SQL, so both a missing unit and a stored '-'
                // lead to the message without a unit, bs.msg.2994.
                if(maxRow.notExistsOrIsEmpty("wu_code") || "-".equals(maxRow.getString("wu_code"))){
                    // 未绑定单人且不需要绑定单人的
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2994",
                            new Object[]{params.getString("ps_code"),params.getString("wp_code"),maxPsLdQty,stdPnum}));
                }else {
                     DataRowImpl row = dsPsLd.stream().max(Comparator.comparing(o->o.getNumeric("ps_ld_qty"))).get();
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2998",
                            new Object[]{params.getString("ps_code"), params.getString("wp_code"), row.getString("wu_code"), maxPsLdQty, stdPnum}));
                }
            }
        }
    }

    /**
     * @Description: 制程岗位调整
     *  1、检查当前单据的制程岗位的ld数量，将岗位的ld数量与工单上的岗位数据进行汇总，
     *  2、检查当前岗位及岗位上工数量与当前的岗位与岗位数量是否一致，取交集，不存在的ld数据，需要进行下机
     *  （检查岗位ld是否超出指定的岗位上工数量）
     * @param params
     */
    private void moMnPostChange(DataRow params){
        // 工单编号
        checkHelper.checkDataRow(params,new String[]{"org_code","mo_code"},5L);
        // Requires org_code and mo_code and reads the saved post rows from "ds_new_mn". For each
        // post row it decides which active loads may stay, throws bs.msg.2994 when the kept loads
        // exceed std_pnum, and marks the kept loads with flg 1. Every active load left at flg 0 is
        // then sent offline, including loads whose station and post no longer appear on the order.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataTable dsNewMn = params.getObject("ds_new_mn",DataTable.class);
        // ps_ld_qty is a window count per station, unit and post, so each load row carries how
        // many active loads share its unit.
        String dsPsLdSql = "select a.*, \n" +
                "0 flg, \n" +
                "count(1) over(partition by a.wp_code,a.wu_code,a.ps_code) ps_ld_qty \n" +
                "from mes_mo_post_ld a \n" +
                "where a.org_code = :org_code \n" +
                "and a.mo_code = :mo_code \n" +
                "and a.pstld_stat = 1 \n" +
                "and created_date between :date1 and :date2";
        DataRow psLdSqlParam = DataRowImpl.create();
        psLdSqlParam.setString("org_code",orgCode);
        psLdSqlParam.setString("mo_code",moCode);
        psLdSqlParam.setDate("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),-180));
        psLdSqlParam.setDate("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));

        DataTable dsPsLd = masterDaoHelper.select(dsPsLdSql,psLdSqlParam);
        // Without active loads there is nothing to check or take offline.
        if(dsPsLd.isEmpty()){return;}
        // Every load starts as "to be taken offline"; only the per-post loop below can mark it 1.
        dsPsLd.stream().forEach(row->row.setInt("flg",0));
        // Employees that appear as load user or as skd_pstld_user on the order's active loads,
        // with each post they hold and the level of their valid post group.
        String dsEmLvSql = "select e.em_code, \n" +
                "p.ps_code, \n" +
                "p.gop_code, \n" +
                "g.gop_level \n" +
                "from bs_emp e \n" +
                "left join bs_emp_post p on p.em_code =e.em_code \n" +
                "left join bs_gop g on g.org_code =e.org_code and g.gop_code =p.gop_code and g.is_valid=:is_valid \n" +
                "where exists(select 1 \n" +
                "from mes_mo_post_ld x \n" +
                "where x.org_code=:org_code \n" +
                "and x.mo_code=:mo_code \n" +
                "and x.ps_code=p.ps_code \n" +
                "and x.pstld_stat=1 \n" +
                "and (e.em_code=x.pstld_user or e.em_code=x.skd_pstld_user))";
        DataRow dsEmLvParam = DataRowImpl.create();
        dsEmLvParam.setString("org_code",orgCode);
        dsEmLvParam.setString("mo_code",moCode);
        dsEmLvParam.setString("is_valid","y");
        DataTable dsEmLv = masterDaoHelper.select(dsEmLvSql,dsEmLvParam);
        // 获取所有制程岗位
        List<String> psCodeList = dsNewMn.stream().map(o->o.getString("ps_code")).collect(Collectors.toList());
        // Required group levels per post. The IN filter is only added when the order has post
        // rows, so with none, every post of the org is read.
        StringBuilder dsMnLvSql = new StringBuilder();
        dsMnLvSql.append("select a.ps_code, \n" +
                "b.gop_code, \n" +
                "c.gop_level \n" +
                "from bs_post a \n" +
                "left join bs_post_rgop b on a.org_code =b.org_code and a.ps_code =b.ps_code \n" +
                "left join bs_gop c on a.org_code =c.org_code and b.gop_code =c.gop_code and c.is_valid=:is_valid \n" +
                "where a.org_code=:org_code \n");
        // 按工单上的制程岗位过滤
        if(!psCodeList.isEmpty()){
            dsMnLvSql.append(" and a.ps_code in (:ps_code_list)");
        }
        DataRow dsMnLvParam = DataRowImpl.create();
        dsMnLvParam.setString("org_code",orgCode);
        dsMnLvParam.setString("is_valid","y");
        // The list is bound even when the IN clause is absent; it is then unused by the query.
        dsMnLvParam.setObject("ps_code_list",psCodeList);
        DataTable dsMnLv = masterDaoHelper.select(dsMnLvSql.toString(),dsMnLvParam);
        // For each saved post row, only loads on the same station and post are considered.
        for(int i = 0; i < dsNewMn.size();i++){
            DataRow dsNewMnRow = dsNewMn.get(i);
            BigDecimal stdPnum = dsNewMnRow.getNumeric("std_pnum");
            // 针对单个段落站上取值
            DataTable dsSubPsLd = new DataTable();
            // The default limit is the largest per-unit load count, taken from ps_ld_qty.
            List<DataRowImpl> subPsLdList = dsPsLd.stream().filter(o->dsNewMnRow.getString("wp_code").equals(o.getString("wp_code")) &&
                    dsNewMnRow.getString("ps_code").equals(o.getString("ps_code"))).collect(Collectors.toList());
            dsSubPsLd.addRows(subPsLdList);
            BigDecimal aldqty = BigDecimal.ZERO;
            if(!dsSubPsLd.isEmpty()){
                // 机种制程段落站上工记录中最大的工号数量
                aldqty = dsSubPsLd.stream().max(Comparator.comparing(o->o.getNumeric("ps_ld_qty"))).get().getNumeric("ps_ld_qty");
                // 制程岗位等级过滤
                if(dsNewMnRow.existsAndNotEmpty("gop_code")){
                    // The required level comes from the post's group link; when the post does not
                    // list the group, level 0 is used, so every employee on the post qualifies.
                    DataRow drMnLv = new DataRowImpl();
                    List<DataRowImpl> drMnLvList = dsMnLv.stream().filter(o->dsNewMnRow.getString("ps_code").equals(o.getString("ps_code")) &&
                            dsNewMnRow.getString("gop_code").equals(o.getString("gop_code"))).collect(Collectors.toList());
                    if(!drMnLvList.isEmpty()){
                        drMnLv.addAll(drMnLvList.get(0));
                    }else {
                        drMnLv.setNumeric("gop_level",BigDecimal.ZERO);
                    }
                    // 大于的岗位成员等级的所有人员
                    DataTable dsSubEmLv = new DataTable();
                    // Qualified employees are those on the same post whose group level is at least
                    // the required level.
                    List<DataRowImpl> dsSubEmLvList = dsEmLv.stream().filter(o->dsNewMnRow.getString("ps_code").equals(o.getString("ps_code")) &&
                            NumberUtils.greaterEqual(o.getNumeric("gop_level"),drMnLv.getNumeric("gop_level"))).collect(Collectors.toList());
                    dsSubEmLv.addRows(dsSubEmLvList);
                    List<String> emCodeList = dsSubEmLv.stream().map(o->o.getString("em_code")).collect(Collectors.toList());
                    // 默认删除所有人员
                    // 1. 默认去除非制程岗位等级的LD人员
                    List<DataRowImpl> needReserve = dsSubPsLd.stream().filter(o->emCodeList.contains(o.getString("pstld_user")) ||
                            (!o.notExistsOrIsEmpty("skd_pstld_user") && !o.existsAndNotEmpty("skd_pstld_user")) ||
                                    emCodeList.contains(o.getString("skd_pstld_user"))).collect(Collectors.toList());
                    // dsSubPsLd now holds only loads by qualified users; the loads dropped here
                    // keep flg 0 and are taken offline later.
                    dsSubPsLd.clear();
                    dsSubPsLd.addRows(needReserve);
                    if(dsSubPsLd.isNotEmpty()){
                        // Recomputes the count from the kept loads as the largest group size per
                        // unit. Example: kept loads U1, U1, U2 give 2.
                        Map<String, List<DataRowImpl>> wuCodeMap = dsSubPsLd.stream().collect(Collectors.groupingBy(o -> o.getString("wu_code")));
                        // 从map中获取 with wu_code做出最大值pslqty
                        Set<String> wuCodeKeys = wuCodeMap.keySet();
                        BigDecimal maxPsldQty = BigDecimal.ZERO;
                        for(String wuCode : wuCodeKeys){
                            List<DataRowImpl> dataRows = wuCodeMap.get(wuCode);
                            BigDecimal psldQtys = new BigDecimal(dataRows.size());
                            if(NumberUtils.greater(psldQtys,maxPsldQty)){
                                maxPsldQty = psldQtys;
                            }
                        }
                        aldqty = maxPsldQty;
                    }
                }
                // 判断已过账的机种制程段落站上工记录是否大于工单上的岗位标准人数
                if(NumberUtils.greater(aldqty,stdPnum)){
                    // Rejects the whole save when the counted loads exceed the row's standard
                    // headcount, before any offline call is made.
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2994",
                            new Object[]{dsNewMnRow.getString("ps_code"),dsNewMnRow.getString("wp_code"),aldqty,dsNewMnRow.getNumeric("std_pnum")}));
                }
                // 标记保留的上工记录，未标记的需要下机
                List<String> postLdIdList = dsSubPsLd.stream().map(o->o.getString("post_ld_id")).collect(Collectors.toList());
                // Loads are matched back into dsPsLd by post_ld_id, so they are marked even though
                // dsSubPsLd holds its own filtered list.
                dsPsLd.stream().filter(o->postLdIdList.contains(o.getString("post_ld_id"))).forEach(row->{row.setInt("flg",1);});
            }
        }
        // What remains are the loads no saved post row kept: unmatched stations or posts and users
        // who do not qualify.
        List<DataRowImpl> needReserveList = dsPsLd.stream().filter(o->o.getInt("flg")==0).collect(Collectors.toList());
        dsPsLd.clear();
        dsPsLd.addRows(needReserveList);
        // The first row's user, order, station and unit form a key; later rows with the same key
        // are skipped, so that combination gets a single offline call.
        String flag = "";
        for(int i = 0; i < dsPsLd.size(); i++){
            DataRow dsPsLdRow = dsPsLd.get(i);
            if(flag.isEmpty()){
                flag = dsPsLdRow.getString("pstld_user") + moCode +
                        dsPsLdRow.getString("wp_code") + dsPsLdRow.getString("wu_code");
            }else {
                String temp = dsPsLdRow.getString("pstld_user")+ moCode +
                        dsPsLdRow.getString("wp_code") + dsPsLdRow.getString("wu_code");
                if(temp.equals(flag)){
                    continue;
                }
            }
            // The offline request is scoped to user, order, station and unit rather than to a
            // single load id, and ais_prog_wp is sent as "n".
            DataRow mesPostOffLineParam = DataRowImpl.create();
            mesPostOffLineParam.setString("aorg_code",dsPsLdRow.getString("org_code"));
            mesPostOffLineParam.setString("aem_code",dsPsLdRow.getString("pstld_user"));
            mesPostOffLineParam.setString("amo_code",moCode);
            mesPostOffLineParam.setString("awp_code",dsPsLdRow.getString("wp_code"));
            mesPostOffLineParam.setString("awu_code",dsPsLdRow.getString("wu_code"));
            mesPostOffLineParam.setString("ais_prog_wp","n");
            bsLinkCommonInterface.mesPostOffLineByScope(mesPostOffLineParam);
        }
    }

    /**
     * Description: 获取当前维修资源的制程岗位 与 检查工单上制程段落站的上工数量是是否失真
     * @param params 参数
     * @return 检查结果，无结果时为null
     */
    @ResponseBody
    @RequestMapping(value = "/getMoMnPostRequireChangeData", method = RequestMethod.POST)
    public DataRow getMoMnPostRequireChangeData(@RequestBody Params params){
        // check_type is required; 1 returns the delete-confirmation result, 2 the formal post
        // list, and 3 and 4 run save-time and review-time checks that return null or throw. Any
        // other value fails with the invalid-operator message.
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        // 针对段落站状态的变更对已上工的制程岗位进行优先级校验
        if(checkType == 1){
            // Params is passed straight through, so the caller must supply org_code, mo_code and a
            // "ds_del_mn" table.
            return delJudge(params);
        }else if(checkType == 2){ // 用于反向单据中维修资源制程岗位审核逻辑
            // The caller must supply org_code and mo_code; getMnPost adds the BOM fields itself
            // before calling the service.
            return getMnPost(params);
        }else if(checkType == 3){ // 保存事前
            // Expects org_code, mo_code, wp_code, ps_code and std_pnum in the request.
            this.beforSaveJudge(params);
            return null;
        }else if(checkType == 4){ // 维修资源审核前的检查
            this.beforGetMnPostJudge(params);
            return null;
        }else {
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", new Object[]{params.getInt("check_type")}));
        }
    }

}
