/*
 * Defines the maintenance model for PCB work processes: one bs_wp record plus its parallel
 * bs_wp_pcb record, and six child grids keyed by org_code and wp_code (component types, mold and
 * tool models, inspection attributes, defect items, sub-steps and after-process queue times). The
 * constructor declares the joined query, default values and declarative rules. Each save goes
 * through beforeUpdateRow, which runs masterDispose's chain of checks on the parent row and then
 * writes or deletes the bs_wp_pcb half. It then sends each child row to its own check method.
 * Import, virtual import, export and select hooks fill in lookup names, reject duplicate keys and
 * convert allow_exec_action between stored codes and display names.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 处理工序维护节点记录，包括导入额外信息和字段校验。
 */
@DataModel("pcb/pcbWp")
public class PcbWpModel extends MasterDataModel {
    /**
     * Builds the whole model setup: base table, joined query, parallel table, defaults,
     * verification rules and the six SubDataModel children. The constructor does no I/O; each
     * child's query reads :org_code and :wp_code, so child rows are always read within one parent
     * work process.
     */
    public PcbWpModel() {

        // The model code is bs_wp_pcb while the table is bs_wp. Rows are stored in bs_wp, and the
        // PCB-specific columns reach bs_wp_pcb through the parallel table and the insertOrUpdate
        // call in beforeUpdateRow.
        setModelCode("bs_wp_pcb");


        setTableName("bs_wp");


        // Joins bs_wp to its bs_wp_pcb extension and to lookup tables that supply display names
        // (org, phase, label type, post, group, process type, file work process, creator and
        // updater). bs_lbtype is joined twice, the second time as bs_lbtype_new for
        // new_lbtype_code. The closing filter bs_phase.phase_type = 4 limits every listing to work
        // processes whose phase has type 4, the same value checkPhase and the phase_code rule
        // enforce on save.
        setBaseSelectSql("select bs_wp.*,\n" +
                "bs_wp_pcb.standard_hour,bs_wp_pcb.rework_qty,bs_wp_pcb.norm_yield,bs_wp_pcb.ps_code,bs_wp_pcb.file_wp_code,bs_wp_pcb.is_wp_step,\n" +
                "bs_wp_pcb.gop_code,bs_wp_pcb.pt_code,bs_wp_pcb.wp_property,bs_wp_pcb.stack_type,\n" +
                "bs_wp_pcb.cycle_opport,bs_wp_pcb.mold_type,bs_wp_pcb.balance_unit,bs_wp_pcb.drill_opport,\n" +
                "bs_wp_pcb.gk_opport,bs_wp_pcb.flat_opport,bs_wp_pcb.pp_opport,bs_wp_pcb.plate_opport,\n" +
                "bs_wp_pcb.mf_date_opport,bs_wp_pcb.mixture_pattern,bs_wp_pcb.wp_flow_pattern,bs_wp_pcb.capacity_type,\n" +
                "bs_wp_pcb.pnl_qty,bs_wp_pcb.square_m,bs_wp_pcb.notify_opport,bs_wp_pcb.is_sched,bs_wp_pcb.first_create_way,\n" +
                "bs_wp_pcb.first_type,bs_wp_pcb.first_lb_count,bs_wp_pcb.is_in_wp,bs_wp_pcb.is_out_wp,\n" +
                "bs_wp_pcb.is_pcb_last,bs_wp_pcb.is_pcb_fqc,bs_wp_pcb.fqc_create_way,bs_wp_pcb.is_pcb_ol,\n" +
                "bs_wp_pcb.ol_hz,bs_wp_pcb.week_day,bs_wp_pcb.ol_time,bs_wp_pcb.yield_dim,bs_wp_pcb.is_mtrl_up,\n" +
                "bs_wp_pcb.is_mtool_up,bs_wp_pcb.is_in_stock,bs_wp_pcb.component_type,bs_wp_pcb.allow_exec_action,vi_pcb_wp.wp_name file_wp_name,\n" +
                "bs_wp_pcb.is_laser,bs_wp_pcb.dev_buffer_hour,bs_wp_pcb.prod_buffer_hour,bs_wp_pcb.emp_log_machine,\n" +
                "bs_wp_pcb.lbwp_max_dpart,bs_wp_pcb.lbwp_min_dpart,\n" +
                "ims_org.org_name,bs_phase.phase_name,bs_phase.phase_type,bs_lbtype.lb_crt_type,\n" +
                "bs_lbtype.lbtype_name ,bs_lbtype.lbtype_spcl_code ,bs_lbtype.lpn_type ,\n" +
                "bs_lbtype.lbrule_code ,bs_lbtype.olbrule_code ,bs_lbtype.label_temp_code ,bs_lbtype.lb_stdqty,\n" +
                "bs_post.ps_name ,bs_gop.gop_name,bs_pt.pt_name,\n" +
                "bs_lbtype_new.lbtype_name as new_lbtype_name,\n" +
                "bs_lbtype_new.lb_crt_type as new_lb_crt_type,\n" +
                "bs_lbtype_new.lbrule_code as new_lbrule_code,\n" +
                "bs_lbtype_new.olbrule_code as new_olbrule_code,\n" +
                "vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from bs_wp\n" +
                "left join ims_org on bs_wp.org_code = ims_org.org_code\n" +
                "left join bs_wp_pcb on bs_wp_pcb.org_code = bs_wp.org_code and bs_wp_pcb.wp_code = bs_wp.wp_code\n" +
                "left join vi_created_name on bs_wp.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_wp.updated_by=vi_updated_name.user_code\n" +
                "left join bs_phase on bs_phase.org_code = bs_wp.org_code and bs_wp.phase_code=bs_phase.phase_code\n" +
                "left join bs_lbtype on bs_lbtype.org_code = bs_wp.org_code and bs_wp.lbtype_code=bs_lbtype.lbtype_code\n" +
                "left join bs_post on bs_post.org_code = bs_wp_pcb.org_code and bs_wp_pcb.ps_code=bs_post.ps_code\n" +
                "left join bs_pt on bs_pt.org_code = bs_wp_pcb.org_code and bs_wp_pcb.pt_code=bs_pt.pt_code\n" +
                "left join bs_gop on bs_gop.org_code = bs_wp_pcb.org_code and bs_gop.gop_code=bs_wp_pcb.gop_code\n" +
                "left join vi_pcb_wp on vi_pcb_wp.org_code = bs_wp.org_code and vi_pcb_wp.wp_code=bs_wp_pcb.file_wp_code\n" +
                "left join bs_lbtype bs_lbtype_new on bs_lbtype_new.org_code = bs_wp.org_code and bs_lbtype_new.lbtype_code=bs_wp.new_lbtype_code\n" +
                "where bs_phase.phase_type = 4\n");


        // Registers bs_wp_pcb as the table that holds this model's extra columns; the column list
        // in the select above is what a row carries back to the client.
        setParallelTables("bs_wp_pcb");


        // Initial values for a new record. Flags are 'y'/'n' strings and enums are ints; most
        // enums start at 0. checkFst, checkQl and checkFstFqcOl treat 0 as "not chosen", so
        // turning on is_pspl_fst, is_pcb_fqc or is_pcb_ol without picking the related enum fails
        // validation.
        setDefaultValueProvider((values) -> {
            values.setString("is_tf_lb", "n");
            values.setString("is_clct_wp", "y");
            values.setInt("lbwp_dpart_type", 0);
            values.setString("is_pspl_fst", "n");
            values.setString("is_valid", "y");
            values.setInt("wp_work_type", 1);
            values.setInt("wp_property", 1);
            values.setInt("stack_type", 0);
            values.setInt("cycle_opport", 0);
            values.setInt("mold_type", 0);
            values.setInt("balance_unit", 1);
            values.setInt("drill_opport", 0);
            values.setInt("gk_opport", 0);
            values.setInt("flat_opport", 0);
            values.setInt("pp_opport", 0);
            values.setInt("plate_opport", 0);
            values.setInt("mixture_pattern", 1);
            values.setInt("wp_flow_pattern", 2);
            values.setInt("capacity_type", 0);
            values.setInt("notify_opport", 0);
            values.setString("is_sched", "n");
            values.setInt("first_create_way", 0);
            values.setInt("first_type", 0);
            values.setString("is_in_wp", "n");
            values.setString("is_out_wp", "n");
            values.setString("is_pcb_last", "n");
            values.setString("is_pcb_fqc", "n");
            values.setInt("fqc_create_way", 0);
            values.setString("is_pcb_ol", "n");
            values.setInt("ol_hz", 0);
            values.setInt("week_day", 0);
            values.setInt("yield_dim", 1);
            values.setString("is_mtrl_up", "n");
            values.setString("is_mtool_up", "n");
            values.setString("is_in_stock", "n");
            values.setInt("component_type", 1);
            values.setInt("mf_date_opport", 0);
            // allow_exec_action starts as a String array of all four codes. The bracket and space
            // stripping in beforeUpdateRow turns a list-like text such as "[1, 2, 3, 4]" into the
            // stored "1,2,3,4".
            values.setObject("allow_exec_action", new String[]{"1","2","3","4"});
            values.setString("is_laser", "n");
            values.setString("emp_log_machine", "n");
            values.setString("is_wp_step", "n");
        });


        // Columns handed to setUpdateWhereColumns. They include phase_code, the first-article
        // fields (first_create_way, first_type, first_lb_count), the FQC and OL fields
        // (fqc_create_way, ol_hz, week_day, ol_time), capacity quantities and the label transfer
        // fields that masterDispose cross-checks.
        setUpdateWhereColumns("phase_code", "wp_work_type", "is_tf_lb",
                "first_create_way", "first_type", "first_lb_count",
                "fqc_create_way", "ol_hz", "week_day", "ol_time", "pnl_qty", "square_m",
                "is_pcb_ol", "is_pspl_fst", "is_pcb_fqc", "lbtf_type", "lbwp_dpart_type");


        // Declarative relation rules: each named code column must refer to an existing row of the
        // given table. The second argument of bitOr is the check mode passed through to the rule.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

        // The phase rule gets an extra parameter, _stat_values_in_phase_type, listing only 4. A
        // phase_code is accepted only when its phase has type 4, which matches the where clause of
        // the base select.
        DataRow phaseParam = DataRowImpl.create();
        phaseParam.setObject("_stat_values_in_phase_type", Arrays.asList(4));
        addVerificationRule(new UpdateRelationVerificationRule("phase_code", "bs_phase", CoreUtils.bitOr(41L), phaseParam));

        addVerificationRule(new UpdateRelationVerificationRule("pt_code", "bs_pt", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("pt_code", "bs_pt", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("lbtype_code", "bs_lbtype", CoreUtils.bitOr(9L)));
        // Numeric range rules for the PCB columns, each with lower bound zero; most use
        // DbConstants.QTY_MAX_VALUE as the upper bound.
        addVerificationRule(new UpdateNumberVerificationRule("standard_hour", 2049L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        // rework_qty is bounded from 0 to 10, the same limits masterDispose passes to
        // checkNumberDataRow for that column.
        addVerificationRule(new UpdateNumberVerificationRule("rework_qty", 2049L, BigDecimal.ZERO, BigDecimal.TEN));
        addVerificationRule(new UpdateNumberVerificationRule("dev_buffer_hour", 2049L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("prod_buffer_hour", 2049L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("lbwp_max_dpart", 2049L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("lbwp_min_dpart", 2049L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));

        //删除引用：工艺路线
        DataRow wpCodeMap = new DataRowImpl();
        // Maps this model's wp_code onto bs_tpwp.wp_code, so the delete rule blocks deleting a
        // work process that routing rows still refer to. checkDelBsTpwp repeats the check for
        // phase type 4 and also covers bs_mo_tpwp.
        wpCodeMap.setString("wp_code", "wp_code");
        addVerificationRule(new DeleteReferenceVerificationRule("bs_tpwp", wpCodeMap));


        // Child grid of component assignments for the work process. Depending on component_type,
        // each row names a device, a device group or a pl_code; checkFormPcbComponentType decides
        // which column is required.
        SubDataModel compontentTypeModel = new SubDataModel("pcb_component_type");
        compontentTypeModel.setBaseSelectSql("select pcb_component_type.*,\n" +
                "ims_org.org_name,bs_dev.dev_name,pcb_dev_group.dev_group_name,bs_pl.pl_name,\n" +
                "bs_dev_md.dmd_code,bs_dev_md.dmd_name,vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from pcb_component_type\n" +
                "left join bs_wp on bs_wp.org_code = pcb_component_type.org_code and pcb_component_type.wp_code=bs_wp.wp_code\n" +
                "left join bs_dev on bs_dev.org_code = pcb_component_type.org_code and bs_dev.dev_code=pcb_component_type.dev_code\n" +
                "left join bs_dev_md on bs_dev_md.org_code = bs_dev.org_code and bs_dev_md.dmd_code=bs_dev.dmd_code\n" +
                "left join pcb_dev_group on pcb_dev_group.org_code = pcb_component_type.org_code and pcb_dev_group.dev_group_code=pcb_component_type.dev_group_code\n" +
                "left join bs_pl on bs_pl.org_code = pcb_component_type.org_code and bs_pl.pl_code=pcb_component_type.pl_code\n" +
                "left join ims_org on pcb_component_type.org_code = ims_org.org_code\n" +
                "left join vi_created_name on pcb_component_type.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_component_type.updated_by=vi_updated_name.user_code\n" +
                "where pcb_component_type.org_code=:org_code and pcb_component_type.wp_code=:wp_code");
        // Child rows get an auto-increment seq column numbered from a base of 1.
        compontentTypeModel.setAutoIncColumnCode("seq");
        compontentTypeModel.setAutoIncBaseNum(1);
        add(compontentTypeModel);

        // Child grid of mold and tool models used by the work process. Names and types come from
        // bs_mtool_md, and dosage is validated both here and in checkPcbWpMtoolMd.
        SubDataModel devmdModel = new SubDataModel("pcb_wp_mtool_md");
        devmdModel.setBaseSelectSql("select pcb_wp_mtool_md.*,\n" +
                "bs_mtool_md.mmd_name,bs_mtool_md.mmd_type,\n" +
                "vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from pcb_wp_mtool_md \n" +
                "left join vi_created_name on pcb_wp_mtool_md.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_wp_mtool_md.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtool_md on bs_mtool_md.org_code = pcb_wp_mtool_md.org_code \n" +
                "and pcb_wp_mtool_md.mmd_code=bs_mtool_md.mmd_code\n" +
                "where pcb_wp_mtool_md.org_code=:org_code and pcb_wp_mtool_md.wp_code=:wp_code");

        DataRow params = DataRowImpl.create();
        params.setObject("_stat_values_in_mmd_type", Arrays.asList(0, 1, 5, 6, 7, 8));
        devmdModel.addVerificationRule(new UpdateRelationVerificationRule("mmd_code", "bs_mtool_md", CoreUtils.bitOr(41L)));
        devmdModel.addVerificationRule(new UpdateNumberVerificationRule("dosage", 33281L));
        add(devmdModel);


        // Child grid of inspection attributes. The join with bs_tp_attr_pcb adds the
        // collect_opport, collect_type and mo_lock columns that getTpAttt also copies during
        // virtual import.
        SubDataModel bsWpTpAttrModel = new SubDataModel("bs_wp_tp_attr");
        bsWpTpAttrModel.setBaseSelectSql("select bs_wp_tp_attr.*,\n" +
                "ims_org.org_name,bs_tp_attr_pcb.collect_opport,bs_tp_attr_pcb.collect_type,bs_tp_attr_pcb.mo_lock,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_wp_tp_attr\n" +
                "left join bs_tp_attr_pcb on bs_wp_tp_attr.org_code = bs_tp_attr_pcb.org_code and bs_tp_attr_pcb.tp_attr_code = bs_wp_tp_attr.tp_attr_code\n" +
                "left join ims_org on bs_wp_tp_attr.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_wp_tp_attr.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_wp_tp_attr.updated_by=vi_updated_name.user_code\n" +
                "where bs_wp_tp_attr.org_code=:org_code and bs_wp_tp_attr.wp_code=:wp_code\n");
        bsWpTpAttrModel.addVerificationRule(new UpdateRelationVerificationRule("tp_attr_code", "bs_tp_attr", CoreUtils.bitOr(9L)));
        add(bsWpTpAttrModel);

        // Child grid of defect items allowed at this work process. The query joins bs_wp_ng_item
        // (alias a) to its work process, defect item, PCB extension and defect type to supply
        // names and levels.
        SubDataModel bsWpNgItemModel = new SubDataModel("bs_wp_ng_item");
        bsWpNgItemModel.setBaseSelectSql("select a.*,b.wp_name,c.ng_item_name,c.ng_type_code,c.ng_level,d.ng_type_name,\n" +
                "ims_org.org_name,bs_ng_item_pcb.ng_item_type,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_wp_ng_item a\n" +
                "left join bs_wp b on a.wp_code =b.wp_code and a.org_code =b.org_code \n" +
                "left join bs_ng_item c on a.org_code =c.org_code and a.ng_item_code =c.ng_item_code \n" +
                "left join bs_ng_item_pcb on a.org_code =bs_ng_item_pcb.org_code and a.ng_item_code =bs_ng_item_pcb.ng_item_code \n" +
                "left join bs_ng_type d on c.org_code =d.org_code and c.ng_type_code =d.ng_type_code \n" +
                "left join ims_org on a.org_code = ims_org.org_code\n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                "where a.org_code=:org_code and a.wp_code=:wp_code\n");

        // New defect item rows default to valid; beforeImportRow later overwrites is_valid with
        // the master item's own value.
        bsWpNgItemModel.setDefaultValueProvider((values) -> {
            values.setString("is_valid","y");
        });

        bsWpNgItemModel.addVerificationRule(new UpdateRelationVerificationRule("ng_item_code", "bs_ng_item", CoreUtils.bitOr(9L)));
        add(bsWpNgItemModel);

        // Child grid of sub-steps, each pointing to another work process through sub_wp_code. The
        // self-join to bs_wp supplies sub_wp_name.
        SubDataModel stepModel = new SubDataModel("pcb_sub_wp");
        stepModel.setBaseSelectSql("select pcb_sub_wp.*,\n" +
                "bs_wp.wp_name sub_wp_name,\n" +
                "vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from pcb_sub_wp \n" +
                "left join vi_created_name on pcb_sub_wp.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_sub_wp.updated_by=vi_updated_name.user_code\n" +
                "left join bs_wp on bs_wp.org_code = pcb_sub_wp.org_code \n" +
                "and bs_wp.wp_code=pcb_sub_wp.sub_wp_code\n" +
                "where pcb_sub_wp.org_code=:org_code and pcb_sub_wp.wp_code=:wp_code");

        // New steps start at display order 1. checkPcbWpStepAdd rejects a second step with the
        // same shw_sort under the same parent, so a second default-valued insert fails until its
        // order is changed.
        stepModel.setDefaultValueProvider((values) -> {
            values.setInt("shw_sort", 1);
        });

        stepModel.addVerificationRule(new UpdateNumberVerificationRule("shw_sort", 33281L));
        add(stepModel);


        // Child grid of queue-time limits between this work process and a later one
        // (after_wp_code). The four *_dpart columns are the limits that checkAfterQtime compares
        // pairwise.
        SubDataModel pcbWpAfterQtimeModel = new SubDataModel("pcb_wp_after_qtime");
        pcbWpAfterQtimeModel.setBaseSelectSql("select pcb_wp_after_qtime.*,bs_wp.wp_name after_wp_name,\n" +
                "vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from pcb_wp_after_qtime \n" +
                "left join bs_wp on bs_wp.org_code = pcb_wp_after_qtime.org_code and pcb_wp_after_qtime.after_wp_code = bs_wp.wp_code \n" +
                "left join vi_created_name on pcb_wp_after_qtime.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_wp_after_qtime.updated_by=vi_updated_name.user_code\n" +
                "where pcb_wp_after_qtime.org_code=:org_code and pcb_wp_after_qtime.wp_code=:wp_code");
        // The four queue-time limit columns are registered with setUpdateWhereColumns for this
        // child model.
        pcbWpAfterQtimeModel.setUpdateWhereColumns("lb_max_dpart", "lb_max_ew_dpart", "lb_mix_dpart", "lb_min_ew_dpart");
        add(pcbWpAfterQtimeModel);


    }


    /**
     * Runs per imported row before it is written, branching on which child model the row belongs
     * to; rows of any other model pass through unchanged. Each branch either rejects the row with
     * a BusinessException or fills lookup columns so the stored row carries master-data values
     * rather than spreadsheet text.
     */
    @Override
    public void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        // 在将数据写入数据表前校验行
        if (model == getModel("pcb_sub_wp")) {
            // Sub-step import: org_code must pass checkDataRow before the bs_wp_pcb lookup uses
            // it. The bs_wp_pcb record matching the row's keys must exist, and when its is_wp_step
            // flag is 'y' the whole row is rejected with bs.msg.2100.
            checkHelper.checkDataRow(dataRow, "org_code", 0x3L);
            DataRow wpData = checkHelper.checkData("bs_wp_pcb", dataRow, 0x1L);
            if (wpData.getString("is_wp_step").equals("y")) {
                throw new BusinessException(messageHelper.getAsFormat
                        ("bs.msg.2100",
                                wpData.getString("wp_code"),
                                messageHelper.getColumn("is_wp_step")));
            }
        }


        // Inspection-attribute import: after org_code passes checkDataRow, the master bs_tp_attr
        // row is looked up by org_code and tp_attr_code, and its name, standard, type, description
        // and unit are copied onto the imported row, replacing any spreadsheet values.
        if (model == getModel("bs_wp_tp_attr")) {
            checkHelper.checkDataRow(dataRow, "org_code", 0x3L);
            DataRow checkParams = new DataRowImpl();
            checkParams.setString("org_code", dataRow.getString("org_code"));
            checkParams.setString("tp_attr_code", dataRow.getString("tp_attr_code"));
            DataRow wpTpAttr = checkHelper.checkData("bs_tp_attr", checkParams, 0x9L);
            dataRow.setObject("tp_attr_name", wpTpAttr.getObject("tp_attr_name"));
            dataRow.setObject("tp_attr_name", wpTpAttr.getObject("tp_attr_name"));
            dataRow.setObject("tp_attr_std", wpTpAttr.getObject("tp_attr_std"));
            dataRow.setObject("tp_attr_type", wpTpAttr.getObject("tp_attr_type"));
            dataRow.setObject("tp_attr_desc", wpTpAttr.getObject("tp_attr_desc"));
            dataRow.setObject("unit", wpTpAttr.getObject("unit"));
        }


        // Defect-item import: the master bs_ng_item row is looked up by org_code and ng_item_code.
        // Its name, type code, type name, level and is_valid are copied over, so is_valid follows
        // the master item rather than the child default of 'y'.
        if (model == getModel("bs_wp_ng_item")) {
            DataRow row = new DataRowImpl();
            row.setString("org_code", dataRow.getString("org_code"));
            row.setString("ng_item_code", dataRow.getString("ng_item_code"));
            DataRow ngRow = checkHelper.checkData("bs_ng_item", row, 1 | 8);
            dataRow.setObject("ng_item_name",ngRow.getObject("ng_item_name"));
            dataRow.setObject("ng_type_code",ngRow.getObject("ng_type_code"));
            dataRow.setObject("ng_type_name",ngRow.getObject("ng_type_name"));
            dataRow.setObject("ng_level",ngRow.getObject("ng_level"));
            dataRow.setObject("is_valid",ngRow.getObject("is_valid"));

        }

    }

    //允许执行操作
    public String importColumnCustomConverter(String columnCode, String excelValue) {
        // Only allow_exec_action gets a custom conversion; every other column returns an empty
        // string. The cell holds comma-separated display labels. Each label is turned into its
        // stored value, checked, and the values are rejoined with commas in cell order, so a
        // two-label cell yields "v1,v2". An empty or null cell yields "".
        if ("allow_exec_action".equals(columnCode)) {
            StringBuilder sBuilder = new StringBuilder();
            if (StringUtils.isNotEmpty(excelValue)) {
                String[] exceValueArr = excelValue.split(",");
                for (String s : exceValueArr) {
                    // Each label is converted before checkColumnValue sees it, so a label with no
                    // mapping fails in that check and stops the whole row.
                    String v = columnMapHelper.getColumnValue(columnCode, s);
                    columnMapHelper.checkColumnValue(columnCode, v);
                    // The comma is added only after the first value, so the result never starts or
                    // ends with a separator.
                    if (sBuilder.length() > 0) {
                        sBuilder.append(",");
                    }
                    sBuilder.append(v);
                }

            }
            return sBuilder.toString();
        }
        return "";
    }


    /**
     * Save hook called once per row of the parent and of every child model. The parent row first
     * runs masterDispose's checks; only after they pass is the PCB extension row written to, or
     * removed from, bs_wp_pcb. Child rows are routed to their check method by comparing the
     * event's model with getModel.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {

        // 更新数据之前的扩展点

        if (this == event.getModel()) {
            // Runs before the bs_wp_pcb write below, so a row that fails any master check leaves
            // bs_wp_pcb untouched.
            masterDispose(event);
        }

        DataRow currentRow = event.getCurrentRow();
        // The update type is one of insert, update or delete; the helpers below compare the same
        // three strings.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        if (event.getModel() == this) {
            if (isInsert) {
                // A new work process may not use "-" as its code.
                checkHelper.checkValueNotEqual(currentRow, "wp_code", "-");
            }

            // The phase is looked up with new-or-old values (getStringOrOld). An update that omits
            // org_code or phase_code still resolves the stored phase, and a delete, which carries
            // no new values, can still reach the removal branch.
            DataRow phaseParam = new DataRowImpl();
            phaseParam.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            phaseParam.setString("phase_code", DataRowUtils.getStringOrOld(currentRow, "phase_code"));
            DataRow bsPhase = checkHelper.checkData("bs_phase", phaseParam, 0x1L);
            // Only type-4 phases own a bs_wp_pcb row. For any other phase type, the parallel table
            // is neither written nor deleted here.
            if (bsPhase.getInt("phase_type") == 4) {
                if (isInsert || isUpdate) {
                    if (currentRow.existsAndNotEmpty("allow_exec_action")) {
                        // Removes square brackets and whitespace, so an array-like text such as
                        // "[1, 2, 3]" is stored as "1,2,3". This is the form the import converter
                        // produces and the export splitter expects.
                        currentRow.setString("allow_exec_action", currentRow
                                .getString("allow_exec_action").replaceAll("[\\[\\]\\s]",""));
                    }
                    // Insert and update both use insertOrUpdate, so a bs_wp row that never had a
                    // bs_wp_pcb extension gets one on its next update.
                    insertOrUpdate("bs_wp_pcb", currentRow);
                }
                if (isDelete) {
                    existsAndDelete("bs_wp_pcb", currentRow);
                }
            }
        }

        //组件类型
        if (event.getModel() == getModel("pcb_component_type")) {
            // Each child model has its own check method. Apart from the update-type tests inside
            // them, none depends on the parent branch above, so child rows are checked even when
            // the parent row is not saved in the same request.
            checkPcbComponentType(event);
        }

        //模夹具维护节点
        if (event.getModel() == getModel("pcb_wp_mtool_md")) {
            checkPcbWpMtoolMd(event);
        }

        //步骤
        if (event.getModel() == getModel("pcb_sub_wp")) {
            checkPcbWpStepAdd(event);
        }


        //流程控制检验项目组
        if (event.getModel() == getModel("bs_wp_tp_attr")) {
            checkBsWpTpAttr(event);
        }

        //不良项目
        if (event.getModel() == getModel("bs_wp_ng_item")) {
            checkBsWpNgItem(event);
        }

        //后续制程检验
        if (event.getModel() == getModel("pcb_wp_after_qtime")) {
            checkPcbWpAfterQtime(event);
        }

    }

    @Override
    protected void afterImport(DataRow importParams, DataRow result) {
        // 导入处理完毕之后的扩展点
        if ("import".equals(importParams.getString("step")) && "bs_wp_tp_attr".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
            // Post-processing for a virtual (grid-only) import of inspection attributes at the
            // import step. Rows already in the grid and rows from the spreadsheet are merged, then
            // duplicates of the key (org_code, tp_attr_code, wp_code) are marked with an error
            // message before rebuildResult recomputes the outcome.
            Map<String, String> map = new HashMap<>(16);
            DataTable dataTable = null;
            // result_data holds the spreadsheet rows. When the request also carries a non-empty
            // bs_wp_tp_attr grid, the spreadsheet rows are merged into it, so existing grid rows
            // come first and win the duplicate check.
            DataTable excelDataTable = result.getObject("result_data", DataTable.class);
            if (importParams.exists("bs_wp_tp_attr")) {
                DataTable gridDataTable = importParams.getObject("bs_wp_tp_attr", DataTable.class);
                if (gridDataTable.isEmpty()) {
                    dataTable = excelDataTable;
                } else {
                    dataTable = gridDataTable.mergeDataTable(excelDataTable);
                }
            } else {
                dataTable = excelDataTable;
            }
            // Reused for each row and cleared at its end; it collects only the key columns that
            // row actually has filled.
            List<String> columnCodes = new ArrayList<>();
            //校验excel是否重复
            for (DataRowImpl row : dataTable.getRows()) {
                // Rows that already failed with an error message are skipped: they never enter the
                // map and so cannot make a later row look like a duplicate.
                if (row.notExistsOrIsEmpty("_error_message_")) {
                    if (row.existsAndNotEmpty("org_code")) {
                        columnCodes.add("org_code");
                    }
                    if (row.existsAndNotEmpty("tp_attr_code")) {
                        columnCodes.add("tp_attr_code");
                    }
                    if (row.existsAndNotEmpty("wp_code")) {
                        columnCodes.add("wp_code");
                    }
                    // The key text combines column names and values. A row missing, say, wp_code
                    // gets a shorter key, so it only collides with rows that also lack wp_code.
                    // Example: two rows with org O1, attribute A1 and wp W1 give the same text,
                    // and the second gets common.record.multi.column.exists.
                    String unique = checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
                    String isUnique = map.get(unique);
                    if ("y".equals(isUnique)) {
                        String message = messageHelper.getAsFormat("common.record.multi.column.exists", unique);
                        row.setString("_error_message_", message);
                    } else {
                        map.put(unique, "y");
                    }
                    // Rows that carry updated_date are emptied with clear() after their key has
                    // been recorded. Their key still counts in the map, so a later spreadsheet row
                    // with the same key is flagged as a duplicate.
                    if (row.existsAndNotEmpty("updated_date")) {
                        row.clear();
                    }
                    // Clearing here keeps the next row's key from including this row's columns.
                    columnCodes.clear();
                }
            }

            // Called only inside the virtual-import branch; other imports return the result
            // untouched.
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * Bulk hook run on the whole parent table before writing. For each parent row that carries a
     * nested bs_wp_tp_attr table, child rows that repeat the (org_code, tp_attr_code, wp_code) key
     * get _error_message_ set.
     */
    @Override
    protected void beforeUpdate(DataTable dataTable) {
        super.beforeUpdate(dataTable);
        // 在导入数据写入数据表前对整个数据表执行的处理

        dataTable.forEach(dataRow -> {
            // A new map per parent row: duplicates are detected only among the attribute rows of
            // the same work process, never across parents.
            Map<String, String> map = new HashMap<>(16);
            if (dataRow.exists("bs_wp_tp_attr")) {
                DataTable dtTable = dataRow.getObject("bs_wp_tp_attr", DataTable.class);
                List<DataRowImpl> dataRows = dtTable.getRows();
                for (DataRowImpl row : dataRows) {
                    List<String> columnCodes = new ArrayList<>();
                    if (row.existsAndNotEmpty("org_code")) {
                        columnCodes.add("org_code");
                    }
                    if (row.existsAndNotEmpty("tp_attr_code")) {
                        columnCodes.add("tp_attr_code");
                    }
                    if (row.existsAndNotEmpty("wp_code")) {
                        columnCodes.add("wp_code");
                    }
                    // The key is built the same way as in afterImport. Unlike there, rows that
                    // already carry an error message take part, so they can cause later rows to be
                    // flagged.
                    String unique = checkHelper.getColumnNameAndValue(row,
                            columnCodes.toArray(new String[columnCodes.size()]));
                    String isUnique = map.get(unique);
                    if ("y".equals(isUnique)) {
                        String message = messageHelper.getAsFormat("common.record.multi.column.exists", unique);
                        row.setString("_error_message_", message);
                        // After a row is flagged, continue skips map.put; the key is already in
                        // the map, so later copies are flagged as well.
                        continue;
                    }
                    map.put(unique, "y");
                }
            }
        });
    }

    /**
     * Export wrapped between beforeExport and afterExport. The callback turns the stored
     * allow_exec_action codes of parent rows back into display names; it returns null for every
     * other column and for child models.
     */
    protected void internalExport(Params exportParams, HttpServletResponse response) {
        // 在导出数据之前的扩展点
        beforeExport(exportParams, response);

        exportHelper.export(this, exportParams, response, (eventObject) -> {
            if (eventObject.getModel() == this && eventObject.isColumnMap()
                    && "allow_exec_action".equals(eventObject.getColumnCode())) {
                StringBuilder sBuilder = new StringBuilder();
                // The stored value is comma-separated codes, for example "1,2". Each code is
                // turned into its display name and the names are joined with commas, the reverse
                // of importColumnCustomConverter.
                String val = eventObject.getDataRow().getString("allow_exec_action");
                String[] values = val.split(",");
                for (String s : values) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append(",");
                    }
                    sBuilder.append(columnMapHelper.getColumnValueName("allow_exec_action", s));
                }
                return sBuilder.toString();
            }
            return null;
        });
        // 在导出数据之后的扩展点
        afterExport(exportParams);
    }

    /**
     * After the standard select, and only in the "complete" select mode, rows with ol_hz 1 have
     * "01-" put before ol_time. For example "15 08:30" is returned as "01-15 08:30". Other ol_hz
     * values and other select modes keep ol_time as stored.
     */
    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // 在查询数据返回结果前对数据表的扩展点
        super.afterSelect(selectParams, fixedParams, dataTable);
        if ("complete".equals(selectParams.getSelectModel())) {
            for (DataRowImpl row : dataTable.getRows()) {
                if (row.getInt("ol_hz") == 1) {
                    String olTime = row.getString("ol_time");
                    row.setString("ol_time", "01-" + olTime);
                }
            }
        }
    }

    /**
     * Per-row hook for virtual import into a child grid. It runs the same lookups the save checks
     * use, so the grid shows names and derived columns before anything is saved. It does not run
     * the duplicate-key queries, which happen only on save.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // 在将数据写入数据行前校验行
        super.beforeVirtualImportRow(event);
        DataRow currentRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();

        //组件类型信息
        if (event.getModel() == getModel("pcb_component_type")) {
            // The parent's component_type is copied in first. checkFormPcbComponentType then reads
            // it from the row instead of loading bs_wp_pcb and bs_wp, which also leaves its phase
            // code empty unless the parent row supplies phase_code.
            currentRow.setObject("component_type", parentRow.getObject("component_type"));
            checkFormPcbComponentType(currentRow, parentRow);
        }
        //模夹具维护节点
        if (event.getModel() == getModel("pcb_wp_mtool_md")) {
            // Rows without mmd_code are left as they are, and the method returns at once, so none
            // of the later model branches run for that event.
            if (!currentRow.exists("mmd_code")) {
                return;
            }
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mtool_md");
            in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            in.setObject("mmd_code", DataRowUtils.getStringOrOld(currentRow, "mmd_code"));
            // check_type is a combination of flags passed to checkHelper; the matched bs_mtool_md
            // row supplies mmd_name and mmd_type.
            in.setLong("check_type", 9 | 8 | 131072L);
            DataRow mmdData = checkHelper.checkData(in);
            currentRow.setObject("mmd_name", mmdData.getObject("mmd_name"));
            currentRow.setObject("mmd_type", mmdData.getObject("mmd_type"));
            // dosage is number-checked only when the column is present, with the same flag value
            // the declarative rule on this child uses.
            if (currentRow.exists("dosage")) {
                checkHelper.checkNumberDataRow(currentRow, "dosage", 33281L);
            }
        }
        //步骤
        if (event.getModel() == getModel("pcb_sub_wp")) {
            checkPcbWpStep(currentRow);
        }
        //流程控制检验项
        if (event.getModel() == getModel("bs_wp_tp_attr")) {
            if (!currentRow.exists("tp_attr_code")) {
                return;
            }
            // Rows without tp_attr_code return early; otherwise getTpAttt fills the attribute and
            // collect columns from bs_tp_attr.
            getTpAttt(currentRow);
        }

        //不良项目
        if (event.getModel() == getModel("bs_wp_ng_item")) {
            // The defect lookup takes org_code from the parent row, since a virtual-import child
            // row may not carry it yet. The name, type code, type and level of the master item are
            // copied onto the row.
            DataRow row = new DataRowImpl();
            row.setString("org_code", parentRow.getString("org_code"));
            row.setString("ng_item_code", currentRow.getString("ng_item_code"));
            DataRow dataRow = checkHelper.checkData("bs_ng_item", row, 9);
            currentRow.setObject("ng_item_name",dataRow.getObject("ng_item_name"));
            currentRow.setObject("ng_type_code",dataRow.getObject("ng_type_code"));
            currentRow.setObject("ng_item_type",dataRow.getObject("ng_item_type"));
            currentRow.setObject("ng_level",dataRow.getObject("ng_level"));
            // The bs_ng_item_pcb value, when a row exists, replaces the ng_item_type just copied
            // from bs_ng_item. The query binds org_code and ng_item_code from the current row
            // itself.
            String sql = "select ng_item_type from bs_ng_item_pcb where org_code=:org_code and ng_item_code=:ng_item_code";
            DataRow pcbRow = masterDaoHelper.selectOne(sql,currentRow);
            if(pcbRow != null){
                currentRow.setObject("ng_item_type",pcbRow.getObject("ng_item_type"));
            }
        }

        // 后续制程校验
        if(event.getModel() == getModel("pcb_wp_after_qtime")) {

            // Rows without after_wp_code return early; otherwise checkAfterQtime validates the
            // target and the limits and fills after_wp_name.
            if (!currentRow.exists("after_wp_code")) {
                return;
            }
            checkAfterQtime(currentRow);
        }
    }

    //后续制程校验
    private void checkPcbWpAfterQtime(UpdateRowEventObject event) {
        // Insert and update only. Rows whose change leaves after_wp_code untouched skip both the
        // target checks and the duplicate check.
        if (!("update".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType()))) {
            return;
        }

        DataRow currentRow = event.getCurrentRow();
        if (!currentRow.exists("after_wp_code")) {
            return;
        }
        //制程校验
        checkAfterQtime(currentRow);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
        temp.setObject("after_wp_code", DataRowUtils.getObjectOrOld(currentRow, "after_wp_code"));
        temp.setObject("wp_code", DataRowUtils.getStringOrOld(currentRow, "wp_code"));
        // With check mode 0 checkData gives back the matching pcb_wp_after_qtime row or null. A
        // non-null result means this (org, wp, after_wp) combination is already stored, and the
        // save stops with common.record.multi.column.exists naming after_wp_code.
        DataRow qtime = checkHelper.checkData("pcb_wp_after_qtime", temp, 0);
        if (qtime != null) {
            String message = messageHelper.getAsFormat("common.record.multi.column.exists",
                    checkHelper.getColumnNameAndValue(temp, new String[]{"after_wp_code"}));
            throw new BusinessException(message);
        }
    }

    // 不良校验
    private void checkBsWpNgItem(UpdateRowEventObject event) {
        // Save check for defect items: the item must exist in bs_ng_item, and the (org_code,
        // ng_item_code, wp_code) combination must not already be stored.
        if (!("update".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType()))) {
            return;
        }

        DataRow currentRow = event.getCurrentRow();
        if (!currentRow.exists("ng_item_code")) {
            return;
        }

        //主数据维护校验
        String wpCode = DataRowUtils.getStringOrOld(currentRow,"wp_code");
        // wp_code is captured before this lookup because currentRow is then rebound to the
        // returned bs_ng_item row. The org_code and ng_item_code read for the duplicate query come
        // from that master row, and wp_code from the saved child row.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_ng_item");
        in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setObject("ng_item_code", DataRowUtils.getStringOrOld(currentRow, "ng_item_code"));
        in.setLong("check_type", 9);
        currentRow = checkHelper.checkData(in);


        //联合主键唯一性校验
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
        temp.setObject("ng_item_code", DataRowUtils.getObjectOrOld(currentRow, "ng_item_code"));
        temp.setObject("wp_code",wpCode);
        // A non-null result means the same defect item is already linked to this work process, and
        // the save stops.
        DataRow ngData = checkHelper.checkData("bs_wp_ng_item", temp, 0);
        if (ngData != null) {
            String message = messageHelper.getAsFormat("common.record.multi.column.exists",
                    checkHelper.getColumnNameAndValue(temp, new String[]{"ng_item_code"}));
            throw new BusinessException(message);
        }
    }

    // 校验流程控制检验项
    private void checkBsWpTpAttr(UpdateRowEventObject event) {
        // Save check for inspection attributes: the attribute must exist in bs_tp_attr, and the
        // (org_code, tp_attr_code, wp_code) combination must be new. Rows without tp_attr_code
        // skip both checks.
        if (!("update".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType()))) {
            return;
        }

        DataRow currentRow = event.getCurrentRow();
        if (!currentRow.exists("tp_attr_code")) {
            return;
        }

        //主数据维护校验
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_tp_attr");
        in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setObject("tp_attr_code", DataRowUtils.getStringOrOld(currentRow, "tp_attr_code"));
        in.setLong("check_type", 9);
        // The result is not kept; the call is used only for its exception when the attribute is
        // missing.
        checkHelper.checkData(in);

        //联合主键唯一性校验
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
        temp.setObject("tp_attr_code", DataRowUtils.getObjectOrOld(currentRow, "tp_attr_code"));
        temp.setObject("wp_code", DataRowUtils.getObjectOrOld(currentRow, "wp_code"));
        // A non-null result is an existing link of the same attribute to this work process.
        DataRow attrRow = checkHelper.checkData("bs_wp_tp_attr", temp, 0);
        if (attrRow != null) {
            String message = messageHelper.getAsFormat("common.record.multi.column.exists",
                    checkHelper.getColumnNameAndValue(temp, new String[]{"tp_attr_code"}));
            throw new BusinessException(message);
        }
    }

    //校验步骤
    private void checkPcbWpStepAdd(UpdateRowEventObject event) {

        // Save check for sub-steps. It runs the shared target checks in checkPcbWpStep, then
        // rejects a second link to the same sub_wp_code, and then a second step with the same
        // shw_sort under this work process.
        if (!("update".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType()))) {
            return;
        }

        DataRow currentRow = event.getCurrentRow();
        if (!currentRow.exists("sub_wp_code")) {
            return;
        }

        //工序节点
        checkPcbWpStep(currentRow);


        //联合主键唯一性校验
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
        temp.setObject("sub_wp_code", DataRowUtils.getObjectOrOld(currentRow, "sub_wp_code"));
        temp.setObject("wp_code", DataRowUtils.getObjectOrOld(currentRow, "wp_code"));
        // A non-null result means this sub_wp_code is already a step of the work process.
        DataRow subData = checkHelper.checkData("pcb_sub_wp", temp, 0);
        if (subData != null) {
            String message = messageHelper.getAsFormat("common.record.multi.column.exists",
                    checkHelper.getColumnNameAndValue(temp, new String[]{"sub_wp_code"}));
            throw new BusinessException(message);
        }
        //显示顺序校验
        String sortSql = "select 1 from pcb_sub_wp \n" +
                "where org_code=:org_code and wp_code=:wp_code and shw_sort=:shw_sort";
        // temp is reused for the display-order query; the query binds only org_code, wp_code and
        // shw_sort, so the extra sub_wp_code entry has no effect on it.
        temp.setObject("shw_sort", DataRowUtils.getObjectOrOld(currentRow, "shw_sort"));
        // Any stored step of the same parent with this shw_sort rejects the row. The query does
        // not exclude the row being saved.
        if (masterDaoHelper.hasData(sortSql, temp)) {
            String message = messageHelper.getAsFormat("common.record.multi.column.exists",
                    checkHelper.getColumnNameAndValue(temp, new String[]{"shw_sort"}));
            throw new BusinessException(message);
        }
    }

    /**
     * Shared sub-step validation for save and virtual import. A work process may not list itself
     * as a step. The target is looked up through the vi_pcb_wp view, with the parent code passed
     * as view_wp_code and the column name as self_name, and the target's wp_name is copied into
     * sub_wp_name.
     */
    private void checkPcbWpStep(DataRow currentRow) {

        //不可录入相同工序
        if (currentRow.existsAndNotEmpty("sub_wp_code") &&
                currentRow.getString("sub_wp_code").equals(DataRowUtils.getStringOrOld(currentRow, "wp_code"))
        ) {
            // pcb.msg.0215 is given the column label, the parent code and the rejected code.
            // Example: parent W1 with sub_wp_code W1 fails here before any lookup.
            String msg = messageHelper.getAsFormat("pcb.msg.0215",
                    messageHelper.get("column.sub_wp_code"),
                    DataRowUtils.getStringOrOld(currentRow, "wp_code"),
                    currentRow.getString("sub_wp_code")
            );
            throw new BusinessException(msg);
        }


        // 工序节点校验
        DataRow in = new DataRowImpl();
        // The view is queried with wp_code set to the sub-step's code and not the parent's; the
        // parent code goes in view_wp_code.
        in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setObject("wp_code", DataRowUtils.getStringOrOld(currentRow, "sub_wp_code"));

        in.setObject("view_wp_code", DataRowUtils.getStringOrOld(currentRow, "wp_code"));
        in.setObject("self_name", "sub_wp_code");

        in.setString("model_code", "vi_pcb_wp");
        // The lookup's check_type is a combination of flags for checkHelper; the row it returns
        // supplies wp_name.
        in.setLong("check_type", 0x1 | 0x8 | 0x200 | 0xE00L);
        DataRow stepData = checkHelper.checkData(in);
        currentRow.setObject("sub_wp_name", stepData.getObject("wp_name"));

        //排序
        if (currentRow.exists("shw_sort")) {
            // shw_sort is checked only when present, with a different flag value from the
            // declarative rule on this child model.
            checkHelper.checkNumberDataRow(currentRow, "shw_sort", 33283L);
        }


    }


    /**
     * Save check for mold and tool models: the mmd_code must pass the bs_mtool_md lookup, the
     * (org_code, mmd_code, wp_code) combination must be new, and dosage, when present, must pass
     * the number check.
     */
    private void checkPcbWpMtoolMd(UpdateRowEventObject event) {
        if (!("update".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType()))) {
            return;
        }

        DataRow currentRow = event.getCurrentRow();
        if (!currentRow.exists("mmd_code")) {
            return;
        }

        //主数据校验
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mtool_md");
        in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setObject("mmd_code", DataRowUtils.getStringOrOld(currentRow, "mmd_code"));
        in.setLong("check_type", 9 | 8 | 131072L);
        checkHelper.checkData(in);


        //联合主键唯一性校验
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
        temp.setObject("mmd_code", DataRowUtils.getObjectOrOld(currentRow, "mmd_code"));
        temp.setObject("wp_code", DataRowUtils.getObjectOrOld(currentRow, "wp_code"));
        // A non-null result is an existing link of the same mold or tool model to this work
        // process.
        DataRow eData = checkHelper.checkData("pcb_wp_mtool_md", temp, 0);
        if (eData != null) {
            String message = messageHelper.getAsFormat("common.record.multi.column.exists",
                    checkHelper.getColumnNameAndValue(temp, new String[]{"mmd_code"}));
            throw new BusinessException(message);
        }

        if (currentRow.exists("dosage")) {
            checkHelper.checkNumberDataRow(currentRow, "dosage", 33281L);
        }
    }


    /**
     * Save check for component rows on insert and update. It first runs the type-dependent checks,
     * which also clear the columns not used by the type, and then queries for duplicates under the
     * same work process.
     */
    private void checkPcbComponentType(UpdateRowEventObject event) {
        if (!("update".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType()))) {
            return;
        }

        DataRow currentRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();
        //组件类型信息
        checkFormPcbComponentType(currentRow, parentRow);
        //相同组件信息校验
        checkFormPcbComponentTypeAdd(event);


    }

    //相同组件信息校验
    private void checkFormPcbComponentTypeAdd(UpdateRowEventObject event) {
        // Three independent uniqueness queries, one for each filled column among dev_code,
        // dev_group_code and pl_code. Columns the type checks have just set to null are skipped
        // because existsAndNotEmpty is false for them.
        if (!("update".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType()))) {
            return;
        }
        DataRow currentRow = event.getCurrentRow();
        if (currentRow.existsAndNotEmpty("dev_code")) {
            //同一工序下设备唯一性校验
            String sql = "select 1 from pcb_component_type \n" +
                    "where org_code=:org_code and dev_code=:dev_code and wp_code=:wp_code";

            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
            temp.setObject("dev_code", DataRowUtils.getObjectOrOld(currentRow, "dev_code"));
            temp.setObject("wp_code", DataRowUtils.getObjectOrOld(currentRow, "wp_code"));
            // hasData returns true when any stored component row of this org and work process
            // already uses the device.
            if (masterDaoHelper.hasData(sql, temp)) {
                String message = messageHelper.getAsFormat("common.record.multi.column.exists",
                        checkHelper.getColumnNameAndValue(temp, new String[]{"dev_code"}));
                throw new BusinessException(message);
            }
        }

        if (currentRow.existsAndNotEmpty("dev_group_code")) {
            //同一工序下设备组唯一性校验
            String sql = "select 1 from pcb_component_type \n" +
                    "where org_code=:org_code and dev_group_code=:dev_group_code and wp_code=:wp_code";

            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
            temp.setObject("dev_group_code", DataRowUtils.getObjectOrOld(currentRow, "dev_group_code"));
            temp.setObject("wp_code", DataRowUtils.getObjectOrOld(currentRow, "wp_code"));
            if (masterDaoHelper.hasData(sql, temp)) {
                String message = messageHelper.getAsFormat("common.record.multi.column.exists",
                        checkHelper.getColumnNameAndValue(temp, new String[]{"dev_group_code"}));
                throw new BusinessException(message);
            }
        }

        if (currentRow.existsAndNotEmpty("pl_code")) {
            //同一工序下 pl_code 唯一性校验
            String sql = "select 1 from pcb_component_type \n" +
                    "where org_code=:org_code and pl_code=:pl_code and wp_code=:wp_code";

            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
            temp.setObject("pl_code", DataRowUtils.getObjectOrOld(currentRow, "pl_code"));
            temp.setObject("wp_code", DataRowUtils.getObjectOrOld(currentRow, "wp_code"));
            if (masterDaoHelper.hasData(sql, temp)) {
                String message = messageHelper.getAsFormat("common.record.multi.column.exists",
                        checkHelper.getColumnNameAndValue(temp, new String[]{"pl_code"}));
                throw new BusinessException(message);
            }
        }


    }

    /**
     * Enforces the column rule for component_type: 1 needs a device, 2 a device group, 3 a
     * pl_code. Each branch looks up the code, copies its names and sets the other two columns to
     * null. Any other type value, including the -1 start value, passes with no check.
     */
    private void checkFormPcbComponentType(DataRow currentRow, DataRow parentRow) {
        // -1 stays only if bs_wp_pcb has no usable component_type. phaseCode stays empty unless it
        // is read from bs_wp below or taken from the parent row.
        int componentType = -1;
        String phaseCode = "";
        // When the row carries component_type it is used directly and bs_wp is not read, so
        // phaseCode starts as an empty string.
        if (currentRow.existsAndNotEmpty("component_type")) {
            componentType = currentRow.getInt("component_type");
        } else {
            // Otherwise the stored work process supplies both the type, from bs_wp_pcb, and the
            // phase, from bs_wp. Both rows must exist or checkData throws.
            DataRow wp = new DataRowImpl();
            wp.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            wp.setObject("wp_code", DataRowUtils.getStringOrOld(currentRow, "wp_code"));
            DataRow wpPcbData = checkHelper.checkData("bs_wp_pcb", wp, 0x1);
            DataRow wpData = checkHelper.checkData("bs_wp", wp, 0x1);
            componentType = wpPcbData.getInt("component_type");
            phaseCode = wpData.getString("phase_code");
        }


        //设备维护校验
        if (componentType == 1) {
            // Type 1 requires dev_code, otherwise bs.msg.0412 names the missing column.
            if (!currentRow.existsAndNotEmpty("dev_code")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0412", messageHelper.get("column.dev_code")));
            }
            // 设备维护校验
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_dev");
            in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            in.setObject("dev_code", DataRowUtils.getStringOrOld(currentRow, "dev_code"));
            in.setLong("check_type", 9);
            DataRow dataRow = checkHelper.checkData(in);
            currentRow.setObject("dev_name", dataRow.getObject("dev_name"));
            currentRow.setObject("dmd_code", dataRow.getObject("dmd_code"));
            currentRow.setObject("dmd_name", dataRow.getObject("dmd_name"));
            // Clearing the other two columns keeps a row from keeping a group or pl_code left over
            // from an earlier type.
            currentRow.setObject("dev_group_code", null);
            currentRow.setObject("pl_code", null);
        }
        // 组件录入校验
        if (componentType == 2) {
            // Type 2 requires dev_group_code; the pcb_dev_group row supplies dev_group_name.
            if (!currentRow.existsAndNotEmpty("dev_group_code")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0412", messageHelper.get("column.dev_group_code")));
            }
            // 组件组维护校验
            DataRow in = new DataRowImpl();
            in.setString("model_code", "pcb_dev_group");
            in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            in.setObject("dev_group_code", DataRowUtils.getStringOrOld(currentRow, "dev_group_code"));
            in.setLong("check_type", 9);
            DataRow dataRow = checkHelper.checkData(in);
            currentRow.setObject("dev_group_name", dataRow.getObject("dev_group_name"));
            // Clears dev_code and pl_code for the device-group type.
            currentRow.setObject("dev_code", null);
            currentRow.setObject("pl_code", null);
        }
        // pl_code 录入校验
        if (componentType == 3) {
            // Type 3 requires pl_code, and the pl_code's own phase_code must equal the work
            // process's phase.
            if (!currentRow.existsAndNotEmpty("pl_code")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0412", messageHelper.get("column.pl_code")));
            }
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_pl");
            in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            in.setObject("pl_code", DataRowUtils.getStringOrOld(currentRow, "pl_code"));
            in.setLong("check_type", 9);
            DataRow dataRow = checkHelper.checkData(in);

            // phaseCode is replaced by the parent's phase_code when the parent row carries
            // phase_code. Otherwise it keeps the bs_wp value read above, or stays empty when
            // component_type was given in the row.
            if (parentRow != null && StringUtils.isNotEmpty(DataRowUtils.getStringOrOld(parentRow, "phase_code"))) {
                phaseCode = DataRowUtils.getStringOrOld(parentRow, "phase_code");
            }
            // The comparison is exact. Example: pl_code P1 with phase_code PH2 under a work
            // process in phase PH1 fails with common.column.stat.not.opt. It also fails when
            // phaseCode is still empty.
            String currentPhaseCode = dataRow.getString("phase_code");
            if (!currentPhaseCode.equals(phaseCode)) {
                String message1 = messageHelper.getAsFormat("common.column.stat.not.opt",
                        messageHelper.get("column.pl_code"),
                        currentRow.getString("pl_code"),
                        messageHelper.get("column.phase_code"),
                        dataRow.getString("phase_code"));
                throw new BusinessException(message1);
            }
            currentRow.setObject("pl_name", dataRow.getObject("pl_name"));
            currentRow.setString("dev_group_code", null);
            currentRow.setString("dev_code", null);
        }
    }

    /**
     * Shared validation for queue-time rows on save and virtual import: the target work process
     * may not be the current one and must pass the vi_pcb_wp lookup. The four limit columns must
     * be valid numbers, and each maximum or minimum must exceed its paired ew limit when both are
     * above zero.
     */
    private void checkAfterQtime(DataRow currentRow) {


        //不可录入相同工序
        if (currentRow.existsAndNotEmpty("after_wp_code") &&
                currentRow.getString("after_wp_code").equals(DataRowUtils.getStringOrOld(currentRow, "wp_code"))) {
            // Example: wp_code W1 with after_wp_code W1 fails with pcb.msg.0215 before any lookup.
            String msg = messageHelper.getAsFormat("pcb.msg.0215",
                    messageHelper.get("column.after_wp_code"),
                    DataRowUtils.getStringOrOld(currentRow, "wp_code"),
                    currentRow.getString("after_wp_code")
            );
            throw new BusinessException(msg);
        }


        // 工序节点校验
        DataRow in = new DataRowImpl();
        // As in checkPcbWpStep, the view is queried with the target code as wp_code and the
        // current code as view_wp_code; here self_name is after_wp_code.
        in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setObject("wp_code", DataRowUtils.getStringOrOld(currentRow, "after_wp_code"));

        in.setObject("view_wp_code", DataRowUtils.getStringOrOld(currentRow, "wp_code"));
        in.setObject("self_name", "after_wp_code");

        in.setString("model_code", "vi_pcb_wp");
        // The check_type differs from the sub-step lookup in its last flag group; the row returned
        // supplies after_wp_name.
        in.setLong("check_type", 0x1 | 0x8 | 0x200 | 0x600);
        DataRow afterData = checkHelper.checkData(in);
        currentRow.setObject("after_wp_name", afterData.getObject("wp_name"));

        //连接工序数量校验
        BigDecimal lbMaxDpart = DataRowUtils.getNumericOrOld(currentRow, "lb_max_dpart");
        // Each limit is read new-or-old and written back to the row. checkNumberDataRow below then
        // sees the full value even when an update changed only one of the four columns.
        currentRow.setNumeric("lb_max_dpart", lbMaxDpart);

        BigDecimal lbMaxEwDpart = DataRowUtils.getNumericOrOld(currentRow, "lb_max_ew_dpart");
        currentRow.setNumeric("lb_max_ew_dpart", lbMaxEwDpart);

        BigDecimal lbMixDpart = DataRowUtils.getNumericOrOld(currentRow, "lb_mix_dpart");
        currentRow.setNumeric("lb_mix_dpart", lbMixDpart);

        BigDecimal lbMixEwDpart = DataRowUtils.getNumericOrOld(currentRow, "lb_min_ew_dpart");
        currentRow.setNumeric("lb_min_ew_dpart", lbMixEwDpart);

        //数量校验
        checkHelper.checkNumberDataRow(currentRow, "lb_max_dpart", 0x1000L);
        // All four limits pass the same number check.
        checkHelper.checkNumberDataRow(currentRow, "lb_max_ew_dpart", 0x1000L);
        checkHelper.checkNumberDataRow(currentRow, "lb_mix_dpart", 0x1000L);
        checkHelper.checkNumberDataRow(currentRow, "lb_min_ew_dpart", 0x1000L);

        //自定义校验
        if (NumberUtils.greater(lbMaxDpart, BigDecimal.ZERO) && NumberUtils.greater(lbMaxEwDpart, BigDecimal.ZERO)) {
            // Example: lb_max_dpart 10 with lb_max_ew_dpart 10 fails with pcb.msg.0225 because 10
            // <= 10; 12 with 10 passes. If either value is zero the comparison is skipped.
            if (NumberUtils.lessEqual(lbMaxDpart, lbMaxEwDpart)) {
                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0225"));
            }
        }
        // Same rule for the minimum pair, lb_mix_dpart against lb_min_ew_dpart, failing with
        // pcb.msg.0226.
        if (NumberUtils.greater(lbMixDpart, BigDecimal.ZERO) && NumberUtils.greater(lbMixEwDpart, BigDecimal.ZERO)) {
            if (NumberUtils.lessEqual(lbMixDpart, lbMixEwDpart)) {
                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0226"));
            }
        }

    }

    /**
     * Parent-row validation run by beforeUpdateRow before bs_wp_pcb is written. Numeric columns
     * are checked only when present in the row. Then come the delete reference checks, phase,
     * post/group/process type, collection flag, file work process, capacity, new label type, label
     * transfer, data transfer and the first-article/FQC/OL rules. The first failure throws and
     * stops the chain. Apart from the delete check, each helper returns early on delete, or lets
     * only insert/update through.
     */
    private void masterDispose(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        if (currentRow.exists("standard_hour")) {
            checkHelper.checkNumberDataRow(currentRow, "standard_hour", 4097L);
        }
        if (currentRow.exists("rework_qty")) {
            // rework_qty gets explicit bounds 0 and 10, matching the constructor's rule. The other
            // numeric columns pass only a flag value.
            checkHelper.checkNumberDataRow(currentRow, "rework_qty", 2049L, 0L, 10L);
        }
        if (currentRow.exists("norm_yield")) {
            checkHelper.checkNumberDataRow(currentRow, "norm_yield", 4097L);
        }
        if (currentRow.exists("lbwp_max_dpart")) {
            checkHelper.checkNumberDataRow(currentRow, "lbwp_max_dpart", 4097L);
        }
        if (currentRow.exists("lbwp_min_dpart")) {
            checkHelper.checkNumberDataRow(currentRow, "lbwp_min_dpart", 4097L);
        }
        if (currentRow.exists("dev_buffer_hour")) {
            checkHelper.checkNumberDataRow(currentRow, "dev_buffer_hour", 4097L);
        }
        if (currentRow.exists("prod_buffer_hour")) {
            checkHelper.checkNumberDataRow(currentRow, "prod_buffer_hour", 4097L);
        }

        //删除校验
        checkMasterDelete(event);
        //工序阶段校验
        checkPhase(event);
        //工序校验
        checkGopPsTp(event);
        //校验是否收集的工序逻辑
        checkIsClctWp(event);
        //文件工序校验
        checkFileWp(event);
        //产能类型校验
        checkCapacityType(event);
        //新批号类型校验
        checkNewBsLbtype(event);
        //校验是否转移批号
        checkIsTfLb(event);
        //校验TF批号类型
        checkLbtfType(event);
        //校验是否工序收集数据的传送 数据转换类型
        checkDataTransType(event);
        //首件、FQC、OL校验
        checkFstFqcOl(event);

    }


    /**
     * Checks the post, group and process-type codes when the row carries them. A gop_code needs a
     * ps_code in the same row, even if a post is already stored, and the group lookup also asks
     * for the group to be linked to that post through exists_bs_post_rgop.
     */
    private void checkGopPsTp(UpdateRowEventObject event) {
        if ("delete".equals(event.getUpdateType())) {
            return;
        }
        DataRow currentRow = event.getCurrentRow();
        //岗位
        if (currentRow.existsAndNotEmpty("ps_code")) {
            // ps_code is taken from the row as submitted while org_code may fall back to the
            // stored value, so an update that changes only ps_code still resolves the org.
            DataRow in = new DataRowImpl();
            in.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            in.setString("ps_code", currentRow.getString("ps_code"));
            checkHelper.checkData("bs_post", in, 0x8 | 0x1);
        }
        if (currentRow.existsAndNotEmpty("gop_code")) {
            // Example: an update that sets gop_code G1 without ps_code fails with bs.msg.0412
            // naming the post column.
            if (!currentRow.existsAndNotEmpty("ps_code")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0412", messageHelper.get("column.ps_code")));
            }
            DataRow in = new DataRowImpl();
            in.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            in.setString("gop_code", currentRow.getString("gop_code"));
            in.setString("ps_code", currentRow.getString("ps_code"));
            in.setInt("exists_bs_post_rgop", 1);
            checkHelper.checkData("bs_gop",in,0x1|0x8|(1<<11));
        }

        //工序分类
        if (currentRow.existsAndNotEmpty("pt_code")) {
            DataRow in = new DataRowImpl();
            in.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            in.setString("pt_code", currentRow.getString("pt_code"));
            checkHelper.checkData("bs_pt", in, 0x8 | 0x1);
        }

    }

    /**
     * First-article, FQC and OL rules, using new-or-old values so an update that touches only one
     * field is checked against the stored ones. The OL check runs only inside the FQC branch, so
     * is_pcb_ol is validated only while is_pcb_fqc is 'y'.
     */
    private void checkFstFqcOl(UpdateRowEventObject event) {
        if ("delete".equals(event.getUpdateType())) {
            return;
        }

        DataRow currentRow = event.getCurrentRow();
        // is_pspl_fst 'y' calls checkFst, which needs a create way and a type other than 0.
        String isPsplFst = DataRowUtils.getStringOrOld(currentRow, "is_pspl_fst");
        if (isPsplFst.equals("y")) {
            checkFst(event);
        }

        String isPcbFqc = DataRowUtils.getStringOrOld(currentRow, "is_pcb_fqc");
        if (isPcbFqc.equals("y")) {

            // On insert fqc_create_way must be supplied. On update the stored value is used
            // through getIntOrOld.
            if (event.getUpdateType().equals("insert") && currentRow.notExistsOrIsEmpty("fqc_create_way")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0412",
                        messageHelper.get("column.fqc_create_way")
                ));
            }
            // 0 is the unselected default set by the default provider; an FQC work process with
            // way 0 is rejected with pcb.msg.0208.
            int fqcCreateWay = DataRowUtils.getIntOrOld(currentRow, "fqc_create_way");
            if (fqcCreateWay == 0) {
                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0208",
                        checkHelper.getColumnNameAndValue(currentRow, "wp_code"),
                        messageHelper.getColumn("is_pcb_fqc"),
                        messageHelper.getColumn("fqc_create_way"),
                        columnMapHelper.getColumnValueName("fqc_create_way", fqcCreateWay)
                ));
            }

            //线上ol
            String isPcbOl = DataRowUtils.getStringOrOld(currentRow, "is_pcb_ol");
            // With is_pcb_ol 'y', checkQl validates ol_hz, week_day and ol_time.
            if (isPcbOl.equals("y")) {
                checkQl(event);
            }
        }


    }

    /**
     * Validates the OL frequency and schedule. ol_hz 0 is rejected, ol_hz 4 needs nothing more,
     * and ol_hz 2 needs a week_day other than 0. For other frequencies ol_time must be present and
     * have the form "dd HH:mm" when ol_hz is 1, or "HH:mm" otherwise.
     */
    private void checkQl(UpdateRowEventObject event) {


        DataRow currentRow = event.getCurrentRow();

        // Both values are read new-or-old before the insert-only presence checks, so on update the
        // stored values stand in for columns that were not sent.
        int olHz = DataRowUtils.getIntOrOld(currentRow, "ol_hz");
        int weekDay = DataRowUtils.getIntOrOld(currentRow, "week_day");

        if (event.getUpdateType().equals("insert")) {

            if (currentRow.notExistsOrIsEmpty("ol_hz")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0412",
                        messageHelper.get("column.ol_hz")
                ));
            }

            if (currentRow.notExistsOrIsEmpty("week_day")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0412",
                        messageHelper.get("column.week_day")
                ));
            }
        }


        if (olHz == 0) {
            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0208",
                    checkHelper.getColumnNameAndValue(currentRow, "wp_code"),
                    messageHelper.getColumn("is_pcb_ol"),
                    messageHelper.getColumn("ol_hz"),
                    columnMapHelper.getColumnValueName("ol_hz", olHz)
            ));
        }

        // Frequency 4 returns before the week_day and ol_time checks, so such a row may carry no
        // ol_time at all.
        if (olHz == 4) {
            return;
        }


        // Example: ol_hz 2 with week_day 0 fails with pcb.msg.0208 naming week_day.
        if (olHz == 2 && weekDay == 0) {
            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0208",
                    checkHelper.getColumnNameAndValue(currentRow, "wp_code"),
                    messageHelper.getColumn("is_pcb_ol"),
                    messageHelper.getColumn("week_day"),
                    columnMapHelper.getColumnValueName("week_day", weekDay)
            ));
        }

        if (event.getUpdateType().equals("insert") && currentRow.notExistsOrIsEmpty("ol_time")) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0412",
                    messageHelper.get("column.ol_time")
            ));
        }

        String olTime = DataRowUtils.getStringOrOld(currentRow, "ol_time");


        // The merged ol_time is written back so checkDataRow, and the format checks below, read
        // the value that will actually be stored.
        currentRow.setString("ol_time", olTime);
        checkHelper.checkDataRow(currentRow, "ol_time", 0x1 | 0x2L);

        // 录入时间格式校验
        if (olHz == 1) {
            messageHelper.get("column.ol_time");
            //验证时间格式是否为 dd HH:mm
            boolean isDayTime = true;
            // For frequency 1 a fixed year and month are put before the value so that "dd HH:mm"
            // forms a full date-time for this pattern. For example "05 08:30" parses, while
            // "08:30" fails and raises pcb.msg.0223.
            DateTimeFormatter sp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

            try {
                // Any parse exception only sets the flag; the business error is raised after the
                // try block.
                sp.parse("2025-01-" + DataRowUtils.getStringOrOld(currentRow, "ol_time"));
            } catch (Exception e) {
                isDayTime = false;
            }
            if (!isDayTime) {
                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0223",
                        columnMapHelper.getColumnValueName("ol_hz", DataRowUtils.getStringOrOld(currentRow, "ol_hz")),
                        DataRowUtils.getStringOrOld(currentRow, "ol_time")
                ));
            }
            String hourAndMinute = DataRowUtils.getStringOrOld(currentRow, "ol_time");
            currentRow.setObject("ol_time", hourAndMinute);
        } else {

            // Other frequencies expect plain "HH:mm". SimpleDateFormat is lenient by default, so
            // values such as "25:70" roll over and are accepted, while text that does not fit the
            // hours-colon-minutes form raises pcb.msg.0224.
            SimpleDateFormat sp = new SimpleDateFormat("HH:mm");
            messageHelper.get("column.ol_time");
            try {
                // 执行转换
                sp.parse(DataRowUtils.getStringOrOld(currentRow, "ol_time"));
            } catch (Exception e) {
                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0224",
                        columnMapHelper.getColumnValueName("ol_hz", DataRowUtils.getStringOrOld(currentRow, "ol_hz")),
                        DataRowUtils.getStringOrOld(currentRow, "ol_time")
                ));
            }
        }

    }

    /**
     * First-article rules when is_pspl_fst is 'y'. On insert, first_create_way, first_type and
     * first_lb_count must all be supplied. After that, on insert and update alike, way and type
     * must not be 0, and first_lb_count is number-checked when present.
     */
    private void checkFst(UpdateRowEventObject event) {

        DataRow currentRow = event.getCurrentRow();


        if (event.getUpdateType().equals("insert")) {
            if (currentRow.notExistsOrIsEmpty("first_create_way")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0412",
                        messageHelper.get("column.first_create_way")
                ));
            }

            if (currentRow.notExistsOrIsEmpty("first_type")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0412",
                        messageHelper.get("column.first_type")
                ));
            }

            if (currentRow.notExistsOrIsEmpty("first_lb_count")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0412",
                        messageHelper.get("column.first_lb_count")
                ));
            }

        }

        // Read new-or-old, so an update that turns the flag on without resending the way or type
        // is judged against the stored values, which start at 0 by default.
        int firstCreateWay = DataRowUtils.getIntOrOld(currentRow, "first_create_way");
        int firstType = DataRowUtils.getIntOrOld(currentRow, "first_type");

        if (firstCreateWay == 0) {
            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0208",
                    checkHelper.getColumnNameAndValue(currentRow, "wp_code"),
                    messageHelper.getColumn("is_pspl_fst"),
                    messageHelper.getColumn("first_create_way"),
                    columnMapHelper.getColumnValueName("first_create_way", firstCreateWay)
            ));
        }

        if (firstType == 0) {
            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0208",
                    checkHelper.getColumnNameAndValue(currentRow, "wp_code"),
                    messageHelper.getColumn("is_pspl_fst"),
                    messageHelper.getColumn("first_type"),
                    columnMapHelper.getColumnValueName("first_type", firstType)
            ));
        }
        if (currentRow.exists("first_lb_count")) {
            checkHelper.checkNumberDataRow(currentRow, "first_lb_count", 0x1000L);
        }


    }

    /**
     * For capacity_type 1 or 2, pnl_qty and square_m are number-checked when present. Other
     * capacity types, and rows without capacity_type, skip both checks.
     */
    private void checkCapacityType(UpdateRowEventObject event) {

        if ("delete".equals(event.getUpdateType())) return;

        DataRow currentRow = event.getCurrentRow();
        if (currentRow.existsAndNotEmpty("capacity_type") && (
                currentRow.getInt("capacity_type") == 1 ||
                        currentRow.getInt("capacity_type") == 2
        )) {
            if (currentRow.exists("pnl_qty")) {
                checkHelper.checkNumberDataRow(currentRow, "pnl_qty", 4097L);
            }

            if (currentRow.exists("square_m")) {
                checkHelper.checkNumberDataRow(currentRow, "square_m", 4097L);
            }


        }
    }

    // 校验文件工序和当前工序不能相等
    private void checkFileWp(UpdateRowEventObject event) {

        // A work process may not name itself as its file work process. Example: wp_code W1 with
        // file_wp_code W1 fails with pcb.msg.0215.
        if ("delete".equals(event.getUpdateType())) return;

        DataRow currentRow = event.getCurrentRow();
        if (currentRow.existsAndNotEmpty("file_wp_code")
                && currentRow.getString("file_wp_code").equals(DataRowUtils.getStringOrOld(currentRow, "wp_code"))
        ) {
            String msg = messageHelper.getAsFormat("pcb.msg.0215",
                    messageHelper.get("column.file_wp_code"),
                    DataRowUtils.getStringOrOld(currentRow, "wp_code"),
                    currentRow.getString("file_wp_code")
            );
            throw new BusinessException(msg);
        }
    }

    /**
     * 校验是否工序收集数据的传送 数据转换类型
     * is_clct_wp(是否收集工序数据)  data_trans_type(数据传送)
     */
    private void checkDataTransType(UpdateRowEventObject event) {
        // Only rows that carry both is_clct_wp and data_trans_type are checked; values stored
        // earlier are not used.
        if ("delete".equals(event.getUpdateType())) {
            return;
        }
        DataRow currentRow = event.getCurrentRow();
        // 当“是否收集工序数据”选“n”否时，“data_trans_type”只能为 1。
        if (currentRow.notExistsOrIsEmpty("is_clct_wp") ||
                currentRow.notExistsOrIsEmpty("data_trans_type")) {
            return;
        }
        // Example: is_clct_wp 'n' with data_trans_type 2 fails with pcb.msg.0208; with 1 it
        // passes. When is_clct_wp is 'y' any transfer type is allowed.
        if ("n".equals(currentRow.getString("is_clct_wp"))) {
            if (1 != currentRow.getInt("data_trans_type")) {
                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0208",
                        checkHelper.getColumnNameAndValue(currentRow, "wp_code"),
                        messageHelper.getColumn("is_clct_wp"),
                        messageHelper.getColumn("data_trans_type"),
                        columnMapHelper.getColumnValueName("data_trans_type", currentRow.getInt("data_trans_type"))
                ));
            }
        }
    }

    /**
     * 校验TF批号类型
     * is_tf_lb(是否转移批号)  lbtf_type(TF批号类型)
     */
    private void checkLbtfType(UpdateRowEventObject event) {
        // Runs when either is_tf_lb or lbtf_type is in the row. Both are then read new-or-old, so
        // changing one is checked against the other's stored value.
        if (!("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType()))) {
            return;
        }
        DataRow currentRow = event.getCurrentRow();
        if (currentRow.notExists("is_tf_lb") && currentRow.notExists("lbtf_type")) {
            return;
        }
        String isTfLb = DataRowUtils.getStringOrOld(currentRow, "is_tf_lb");
        int lbtfType = DataRowUtils.getIntOrOld(currentRow, "lbtf_type");
        // Example: is_tf_lb 'y' with lbtf_type 0 fails; 'n' with lbtf_type 2 also fails. Only 'y'
        // with a non-zero type, or any other value with 0, passes.
        if ("y".equals(isTfLb)) {
            // 当 "是否转移批号" 选 "y" 是时，"TF批号类型" 必须选择
            if (0 == lbtfType) {
                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0208",
                        checkHelper.getColumnNameAndValue(currentRow, "wp_code"),
                        messageHelper.getColumn("is_tf_lb"),
                        messageHelper.getColumn("lbtf_type"),
                        columnMapHelper.getColumnValueName("lbtf_type", currentRow.getInt("lbtf_type"))
                ));
            }
        } else {
            // 当 "是否转移批号" 选 "n" 否时，"TF批号类型" 须为 0
            if (0 != lbtfType) {
                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0208",
                        checkHelper.getColumnNameAndValue(currentRow, "wp_code"),
                        messageHelper.getColumn("is_tf_lb"),
                        messageHelper.getColumn("lbtf_type"),
                        columnMapHelper.getColumnValueName("lbtf_type", currentRow.getInt("lbtf_type"))
                ));
            }
        }
    }

    /**
     * 校验是否转移批号
     * is_tf_lb(是否转移批号) 选 "y" 是时，须收集工序数据，且不可填写 lbtype_code
     */
    private void checkIsTfLb(UpdateRowEventObject event) {
        // Runs only when is_tf_lb is in the row; is_clct_wp and lbtype_code are read from the row
        // alone, with no stored fallback.
        if (!("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType()))) {
            return;
        }
        DataRow currentRow = event.getCurrentRow();
        if (currentRow.notExists("is_tf_lb")) {
            return;
        }
        String isTfLb = currentRow.getString("is_tf_lb");
        // Any is_tf_lb value other than 'n', including an empty one, goes on to the checks below.
        String isClctWp = currentRow.getString("is_clct_wp");
        if ("n".equals(isTfLb)) {
            return;
        }
        // A label-transfer work process must collect data: is_clct_wp 'n' is rejected with
        // pcb.msg.0212.
        if ("n".equals(isClctWp)) {
            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0212", currentRow.getString("wp_code")));
        }
        // A label-transfer work process may not also set lbtype_code; bs.msg.2595 names both
        // columns and the is_tf_lb value.
        if (currentRow.existsAndNotEmpty("lbtype_code")) {
            String val1 = columnMapHelper.getColumnValueName("is_tf_lb", isTfLb);
            String msg = messageHelper.getAsFormat("bs.msg.2595", messageHelper.getColumn("is_tf_lb"), val1, messageHelper.getColumn("lbtype_code"));
            throw new BusinessException(msg);
        }


    }

    /**
     * Delete-only: bs_wpmtrl_dt references are checked first, then routing and work-order routing
     * references.
     */
    private void checkMasterDelete(UpdateRowEventObject event) {
        if (!"delete".equals(event.getUpdateType())) {
            return;
        }
        checkDelBsWpmtrlDt(event);
        checkDelBsTpwp(event);
    }

    //删除校验工艺路线
    private void checkDelBsTpwp(UpdateRowEventObject event) {

        // The phase is resolved from new-or-old values because a delete row carries only stored
        // values.
        DataRow currentRow = event.getCurrentRow();
        //阶段校验
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_phase");
        in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setObject("phase_code", DataRowUtils.getStringOrOld(currentRow, "phase_code"));
        in.setLong("check_type", 0x1 | 0x8);
        DataRow dataRow = checkHelper.checkData(in);
        //阶段类型校验
        int phaseType = dataRow.getInt("phase_type");
        // Reference checks run only for type-4 phases. A hit throws SystemException with the
        // reference message, unlike the BusinessException used elsewhere in this model.
        if (4 == phaseType) {
            DataRow param = new DataRowImpl();
            param.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            param.setString("wp_code", DataRowUtils.getStringOrOld(currentRow, "wp_code"));
            DataRow bsWp = checkHelper.checkData("bs_wp", param, 0x1L);
            String bsTpwpSql = "select 1 from bs_tpwp where wp_code =:wp_code and org_code =:org_code \n";
            // Any routing row in bs_tpwp that uses this work process blocks the delete.
            if (masterDaoHelper.hasData(bsTpwpSql, param)) {
                throw new SystemException(checkHelper.getUpdateReferenceMsg(bsWp, "wp_code", "bs_tpwp"));
            }

            // 工单途程工序 存在 不允许删除
            String bsMoTpwpSql = "select 1 from bs_mo_tpwp where wp_code =:wp_code and org_code =:org_code \n";
            // Any work-order routing row in bs_mo_tpwp that uses it also blocks the delete.
            if (masterDaoHelper.hasData(bsMoTpwpSql, param)) {
                throw new SystemException(checkHelper.getUpdateReferenceMsg(bsWp, "wp_code", "bs_mo_tpwp"));
            }
        }
    }

    //删除校验工序wpmtrl
    private void checkDelBsWpmtrlDt(UpdateRowEventObject event) {
        //引用校验
        DataRow currentRow = event.getCurrentRow();
        // The query binds :old_wp_code and :old_org_code from the current row's fields of those
        // names. It looks for bs_wpmtrl_dt rows with this work process whose wp_mrmlps_code
        // belongs to a bs_wpmtrl row of the same org.
        String sql = "select 1 from bs_wpmtrl_dt where wp_code =:old_wp_code and  wp_mrmlps_code in (select wp_mrmlps_code  from bs_wpmtrl where  org_code =:old_org_code)";
        if (masterDaoHelper.hasData(sql, currentRow)) {
            throw new BusinessException(messageHelper.getAsFormat("common.delete.reference.error",
                    messageHelper.get("column.wp_code"), DataRowUtils.getStringOrOld(currentRow, "wp_code"),
                    messageHelper.get("model_name_key.bs_wpmtrl_dt")));
        }
    }


    /**
     * Insert-only. new_lbtype_code is allowed only when is_tf_lb is not 'n', and it must then name
     * an existing bs_lbtype row. Rows without new_lbtype_code pass.
     */
    private void checkNewBsLbtype(UpdateRowEventObject event) {
        if (!"insert".equals(event.getUpdateType())) {
            return;
        }
        DataRow currentRow = event.getCurrentRow();
        // 是否转移批号为 n 时不允许输入新批号类型

        String isTfLb = currentRow.getString("is_tf_lb");
        if (currentRow.notExistsOrIsEmpty("new_lbtype_code")) {
            return;
        }
        String newLbtypeCode = currentRow.getString("new_lbtype_code");
        // Example: is_tf_lb 'n' with new_lbtype_code L2 fails with common.column.stat.not.opt
        // naming both columns and L2.
        if ("n".equals(isTfLb)) {
            String message1 = messageHelper.getAsFormat("common.column.stat.not.opt",
                    messageHelper.get("column.is_tf_lb"),
                    columnMapHelper.getColumnValueName("is_tf_lb",
                            currentRow.getString("is_tf_lb")),
                    messageHelper.get("column.new_lbtype_code"),
                    newLbtypeCode);
            throw new BusinessException(message1);
        }

        // 新批号类型必须存在
        DataRow t = new DataRowImpl();
        // The lookup goes through checkData with model_code and check_type set in the input row;
        // the result is not kept, only the exception matters.
        t.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        t.setString("model_code", "bs_lbtype");
        t.setString("lbtype_code", newLbtypeCode);
        t.setLong("check_type", 9);
        checkHelper.checkData(t);

    }

    /**
     * Companion to checkIsTfLb that runs only when both flags are non-empty in the row. The pair
     * is_clct_wp 'n' with is_tf_lb 'y' is rejected with pcb.msg.0212.
     */
    private void checkIsClctWp(UpdateRowEventObject event) {
        if (!("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType()))) {
            return;
        }
        DataRow currentRow = event.getCurrentRow();

        if (!currentRow.existsAndNotEmpty("is_clct_wp") || !currentRow.existsAndNotEmpty("is_tf_lb")) {
            return;
        }
        //已选择转移批号时，“是否收集工序数据（is_clct_wp）”不可选“n”否
        String isClctWp = currentRow.getString("is_clct_wp");
        if ("n".equals(isClctWp)) {
            String isTfLb = currentRow.getString("is_tf_lb");
            if ("y".equals(isTfLb)) {
                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0212", currentRow.getString("wp_code")));
            }
        }
    }

    //校验工序阶段
    private void checkPhase(UpdateRowEventObject event) {
        // On insert and update with phase_code in the row, the phase must exist, and checkStat
        // must accept it with phase_type value 4, matching the type the base select filters on.
        if (!("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType()))) {
            return;
        }
        DataRow currentRow = event.getCurrentRow();
        if (currentRow.notExists("phase_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_phase");
        in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setObject("phase_code", DataRowUtils.getStringOrOld(currentRow, "phase_code"));
        in.setLong("check_type", 0x1 | 0x8);
        DataRow dataRow = checkHelper.checkData(in);

        //阶段状态校验
        checkHelper.checkStat(dataRow, "phase_code", "phase_type", 4);

    }


    /**
     * Looks up the bs_tp_attr row for the given org_code and tp_attr_code, then copies the collect
     * columns and the name, standard, type, description and unit onto the grid row. The lookup
     * throws if the attribute does not pass the check.
     */
    private void getTpAttt(DataRow currentRow) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_tp_attr");
        in.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setObject("tp_attr_code", DataRowUtils.getStringOrOld(currentRow, "tp_attr_code"));
        in.setLong("check_type", 0x1 | 0x8);
        DataRow wpTpAttr = checkHelper.checkData(in);

        DataRow pcbTpAttr = checkHelper.checkData(in);
        // The collect columns are copied only when that lookup returns a row; the attribute
        // columns below are always copied from wpTpAttr.
        if (pcbTpAttr != null) {
            currentRow.setObject("collect_type",pcbTpAttr.getObject("collect_type"));
            currentRow.setObject("mo_lock",pcbTpAttr.getObject("mo_lock"));
            currentRow.setObject("collect_opport",pcbTpAttr.getObject("collect_opport"));
        }
        currentRow.setObject("tp_attr_name", wpTpAttr.getObject("tp_attr_name"));
        currentRow.setObject("tp_attr_std", wpTpAttr.getObject("tp_attr_std"));
        currentRow.setObject("tp_attr_type", wpTpAttr.getObject("tp_attr_type"));
        currentRow.setObject("tp_attr_desc", wpTpAttr.getObject("tp_attr_desc"));
        currentRow.setObject("unit", wpTpAttr.getObject("unit"));
    }
}
