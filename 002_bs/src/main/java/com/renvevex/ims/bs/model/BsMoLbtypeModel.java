/*
 * Defines a master data model over bs_mo whose four sub-models read an MO's label settings. These
 * are the MO-level initial label type, the per-workstep transfer label types and original label
 * templates kept in bs_mo_tpwp, and the accessory label rows in bs_mo_lb_stdacc. On save,
 * beforeUpdate hands the first submitted row to modifyCheck, which validates each sub-table
 * present against stored MO, workstep and label-type data. modifyCheck then rewrites the stored
 * settings itself: bs_mo is updated in place, eligible bs_mo_tpwp rows are reset and re-applied,
 * and bs_mo_lb_stdacc rows are deleted and reinserted. Before each rewrite it compares stored and
 * submitted rows through change and queues add, modify and delete log entries, which are written
 * with insertImsLog at the end. accDelete is a separate endpoint that throws when an accessory row
 * is still referenced by mes_mo_lb_acclb.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsMoLbtype")
public class BsMoLbtypeModel extends MasterDataModel {

    @Autowired
    public BsService bsService;

    /**
     * Builds the read side only: the master query and four sub-models, each registered with add
     * under its own name. modifyCheck reads the submitted tables back under those same names:
     * bs_mo_init_lb, bs_mo_tf_lb, bs_mo_lb_stdacc and bs_mo_original_lb.
     */
    public BsMoLbtypeModel() {
        setModelCode("bs_mo");
        // Lists only MOs with is_cancel and is_over both 'n'. Every join is a left join, so an MO
        // still appears when its product, phase, tp, customer, org or user name rows are missing,
        // with those columns null.
        setBaseSelectSql("select bs_mo.*"
                + ", vi_bs_prod.prod_name, vi_bs_prod.prod_desc, bs_phase.phase_name, bs_phase.phase_type, bs_tp.tp_name, bs_cust.cust_name,\n"
                + "ims_org.org_name, vi_created_name.created_name, vi_updated_name.updated_name\n"
                + "from bs_mo\n"
                + "left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code\n"
                + "left join vi_bs_prod on vi_bs_prod.org_code = bs_mo.org_code and vi_bs_prod.prod_code = bs_mo.prod_code\n"
                + "left join bs_cust on bs_mo.cust_code = bs_cust.cust_code\n"
                + "left join bs_tp on bs_tp.org_code = bs_mo.org_code and bs_tp.tp_code = bs_mo.tp_code\n"
                + "left join ims_org on bs_mo.org_code = ims_org.org_code\n"
                + "left join vi_created_name on bs_mo.created_by = vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_mo.updated_by = vi_updated_name.user_code\n"
                + "where bs_mo.is_cancel = 'n' and bs_mo.is_over = 'n'");



        // Reads the MO-level initial label type straight from bs_mo, one row per bs_mo row that
        // has init_lbtype_code set and matches :mo_code. It joins the label type, rule, olbrule
        // and template names onto that row, so the MO's own columns show up as a sub-row.
        SubDataModel bsMoInitLbDtModel = new SubDataModel("bs_mo_init_lb");
        bsMoInitLbDtModel.setBaseSelectSql("select "
                + " bs_label_temp.label_temp_name, \n"
                + "bs_label_temp.prt_tool_type, bs_label_temp.label_temp_code, bs_mo.mo_code, bs_mo.org_code,\n"
                + "bs_mo.init_lbtype_code, bs_mo.lbrule_code, bs_mo.lb_stdqty, bs_mo.olbrule_code,\n"
                + "bs_lbtype.lbtype_code, bs_lbtype.lbtype_name, bs_lbtype.lb_crt_type, bs_olbrule.olbrule_name, \n"
                + "bs_lbrule.lbrule_name, vi_created_name.created_name, bs_mo.created_by, bs_mo.created_date, bs_mo.updated_date, bs_mo.updated_by, vi_updated_name.updated_name\n"
                + "from bs_mo \n"
                + "left join bs_lbtype on bs_lbtype.org_code = bs_mo.org_code and bs_lbtype.lbtype_code = bs_mo.init_lbtype_code \n"
                + "left join bs_lbrule on bs_lbrule.org_code = bs_mo.org_code and bs_lbrule.lbrule_code = bs_mo.lbrule_code \n"
                + "left join bs_olbrule on bs_olbrule.org_code = bs_mo.org_code and bs_olbrule.olbrule_code = bs_mo.olbrule_code \n"
                + "left join bs_label_temp on bs_label_temp.label_temp_code = bs_mo.label_temp_code \n"
                + "left join vi_created_name on bs_mo.created_by = vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_mo.updated_by = vi_updated_name.user_code\n"
                + " where bs_mo.init_lbtype_code is not null and bs_mo.mo_code =:mo_code\n"
                + "");

        // New rows start with lb_stdqty 1; modifyCheck still requires lb_stdqty on every submitted
        // init row.
        bsMoInitLbDtModel.setDefaultValueProvider(values -> {
            values.setNumeric("lb_stdqty", BigDecimal.ONE);
        });
        // The table name is bs_mo_tpwp although the query reads bs_mo; modifyCheck writes the
        // MO-level fields to bs_mo itself through masterDaoHelper.
        bsMoInitLbDtModel.setTableName("bs_mo_tpwp");

        add(bsMoInitLbDtModel);

        // Lists the MO's bs_mo_tpwp rows that have is_tf_lb 'y' and a new_lbtype_code, with
        // workstep, label type, rule and template names. The label type is exposed as
        // bs_lbtype.lbtype_code, the column name modifyCheck expects as lbtype_code in submitted
        // rows.
        SubDataModel bsMoTfLbDtModel = new SubDataModel("bs_mo_tf_lb");
        bsMoTfLbDtModel.setBaseSelectSql("select "
                + " bs_wp.wp_code, bs_wp.wp_name, bs_olbrule.olbrule_name ,\n"
                + "bs_label_temp.label_temp_name, bs_label_temp.prt_tool_type, bs_label_temp.label_temp_code,\n"
                + "bs_mo_tpwp.mo_code, bs_mo_tpwp.org_code, bs_mo_tpwp.new_lbtype_code, bs_mo_tpwp.lbrule_code,\n"
                + "bs_mo_tpwp.lb_stdqty, bs_mo_tpwp.olbrule_code, bs_lbtype.lbtype_code, bs_lbtype.lbtype_name,\n"
                + "bs_lbtype.lb_crt_type, bs_lbrule.lbrule_name, bs_mo_tpwp.remark, vi_created_name.created_name, bs_mo_tpwp.created_by, bs_mo_tpwp.created_date, bs_mo_tpwp.updated_date, bs_mo_tpwp.updated_by, vi_updated_name.updated_name \n"
                + "from bs_mo_tpwp \n"
                + "left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n"
                + "left join bs_lbtype on bs_lbtype.org_code = bs_mo_tpwp.org_code and bs_lbtype.lbtype_code = bs_mo_tpwp.new_lbtype_code \n"
                + "left join bs_lbrule on bs_lbrule.org_code = bs_mo_tpwp.org_code and bs_lbrule.lbrule_code = bs_mo_tpwp.lbrule_code \n"
                + "left join bs_olbrule on bs_olbrule.org_code = bs_mo_tpwp.org_code and bs_olbrule.olbrule_code = bs_mo_tpwp.olbrule_code \n"
                + "left join bs_label_temp on bs_label_temp.label_temp_code = bs_mo_tpwp.label_temp_code \n"
                + "left join vi_created_name on bs_mo_tpwp.created_by = vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_mo_tpwp.updated_by = vi_updated_name.user_code\n"
                + " where bs_mo_tpwp.is_tf_lb = 'y' and bs_mo_tpwp.new_lbtype_code is not null and bs_mo_tpwp.mo_code =:mo_code\n"
                + "");

        // Same default of 1 as the init sub-model; lb_stdqty is required again in modifyCheck.
        bsMoTfLbDtModel.setDefaultValueProvider(values -> {
            values.setNumeric("lb_stdqty", BigDecimal.ONE);
        });
        bsMoTfLbDtModel.setTableName("bs_mo_tpwp");

        add(bsMoTfLbDtModel);

        // Loads the MO's accessory label rows by both org_code and mo_code, unlike the other
        // sub-models, which filter by mo_code only. The workstep is reached through mo_tpwp_id and
        // returned as chk_wp_code, the field modifyCheck requires and uses to look the workstep up
        // again.
        SubDataModel bsMoLbStdaccDtModel = new SubDataModel("bs_mo_lb_stdacc");
        bsMoLbStdaccDtModel.setBaseSelectSql("select bs_mo_lb_stdacc.bs_mo_lb_stdacc_id, bs_mo_lb_stdacc.org_code, bs_mo_lb_stdacc.mo_code, bs_mo_lb_stdacc.sub_lbtype_code, bs_mo_lb_stdacc.sub_lbrule_code, bs_mo_lb_stdacc.olbrule_code, bs_mo_lb_stdacc.lb_cnt, bs_mo_lb_stdacc.label_temp_code, bs_mo_lb_stdacc.is_chk_ootime, bs_mo_lb_stdacc.is_chk_tfcmp, bs_mo_lb_stdacc.cust_code, bs_mo_lb_stdacc.mtrl_code, bs_mo_lb_stdacc.remark, bs_mo_lb_stdacc.is_inside_lb, bs_mo_lb_stdacc.created_by, bs_mo_lb_stdacc.created_date, bs_mo_lb_stdacc.updated_by, bs_mo_lb_stdacc.updated_date, \n"
                + "bl2.lbtype_name sub_lbtype_name,\n"
                + "bl2.lb_crt_type sub_lb_crt_type,\n"
                + "bs_lbrule.lbrule_name bs_sub_lbrule_name,\n"
                + "bs_olbrule.olbrule_name ,\n"
                + "bs_label_temp.label_temp_name,\n"
                + "bs_label_temp.prt_tool_type,\n"
                + "bs_cust.cust_name,\n"
                + "bs_wp.wp_name chk_wp_name,\n"
                + "bs_wp.wp_code chk_wp_code,\n"
                + "bs_mtrl.mtrl_name,\n"
                + "bs_mtrl.mtrl_desc,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_mo_lb_stdacc \n"
                + "left join bs_lbtype bl2 on bs_mo_lb_stdacc.org_code = bl2.org_code and bs_mo_lb_stdacc.sub_lbtype_code = bl2.lbtype_code\n"
                + "left join bs_lbrule on bs_mo_lb_stdacc.org_code = bs_lbrule.org_code and bs_mo_lb_stdacc.sub_lbrule_code = bs_lbrule.lbrule_code\n"
                + "left join bs_olbrule on bs_mo_lb_stdacc.org_code = bs_olbrule.org_code and bs_mo_lb_stdacc.olbrule_code = bs_olbrule.olbrule_code\n"
                + "left join bs_mo_tpwp on bs_mo_lb_stdacc.org_code = bs_mo_tpwp.org_code and bs_mo_lb_stdacc.mo_tpwp_id = bs_mo_tpwp.mo_tpwp_id\n"
                + "left join bs_wp on bs_mo_tpwp.org_code = bs_wp.org_code and bs_mo_tpwp.wp_code = bs_wp.wp_code\n"
                + "left join bs_mtrl on bs_mo_lb_stdacc.org_code = bs_mtrl.org_code and bs_mo_lb_stdacc.mtrl_code = bs_mtrl.mtrl_code\n"
                + "left join bs_cust on bs_mo_lb_stdacc.cust_code = bs_cust.cust_code\n"
                + "left join bs_label_temp on bs_mo_lb_stdacc.label_temp_code = bs_label_temp.label_temp_code\n"
                + "left join ims_org on bs_mo_lb_stdacc.org_code = ims_org.org_code\n"
                + "left join vi_created_name on bs_mo_lb_stdacc.created_by = vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_mo_lb_stdacc.updated_by = vi_updated_name.user_code\n"
                + "where bs_mo_lb_stdacc.org_code=:org_code and bs_mo_lb_stdacc.mo_code=:mo_code\n"
                + "");
        // New rows default to is_chk_ootime 'n', is_chk_tfcmp 'y' and is_inside_lb 'y'. The first
        // two are required fields in modifyCheck, so the defaults let a fresh row pass that check.
        bsMoLbStdaccDtModel.setDefaultValueProvider(values -> {
            values.setString("is_chk_ootime", "n");
            values.setString("is_chk_tfcmp", "y");
            values.setString("is_inside_lb", "y");
        });
        add(bsMoLbStdaccDtModel);

        // Lists the MO's bs_mo_tpwp rows with is_tf_lb 'n' that carry a label_temp_code. The test
        // on bs_label_temp.label_temp_code after the left join also drops rows whose template code
        // has no matching bs_label_temp row.
        SubDataModel bsMoOriginalLbDtModel = new SubDataModel("bs_mo_original_lb");
        bsMoOriginalLbDtModel.setBaseSelectSql("select bs_label_temp.label_temp_code, bs_label_temp.label_temp_name, bs_label_temp.prt_tool_type, bs_wp.wp_code, bs_wp.wp_name, bs_mo_tpwp.mo_code, bs_mo_tpwp.remark,  vi_created_name.created_name, bs_mo_tpwp.created_by, bs_mo_tpwp.created_date, bs_mo_tpwp.updated_date, bs_mo_tpwp.updated_by, vi_updated_name.updated_name from bs_mo_tpwp \n"
                + "left join bs_wp on bs_mo_tpwp.org_code = bs_wp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n"
                + "left join bs_label_temp on bs_label_temp.label_temp_code = bs_mo_tpwp.label_temp_code \n"
                + "left join vi_created_name on bs_mo_tpwp.created_by = vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_mo_tpwp.updated_by = vi_updated_name.user_code\n"
                + "where bs_mo_tpwp.is_tf_lb = 'n' and bs_mo_tpwp.label_temp_code is not null and bs_label_temp.label_temp_code is not null and bs_mo_tpwp.mo_code =:mo_code\n"
                + "");

        // Shares bs_mo_tpwp with the transfer sub-model; modifyCheck tells the two kinds apart by
        // is_tf_lb and writes both itself.
        bsMoOriginalLbDtModel.setTableName("bs_mo_tpwp");

        add(bsMoOriginalLbDtModel);

    }

    /**
     * Only the first row of the submitted table is checked and saved. The sub-table data travel
     * inside that row under the sub-model names.
     */
    @Override
    protected void beforeUpdate(final DataTable dataTable) {
        DataRow dataRow = dataTable.get(0);
        this.modifyCheck(dataRow);
    }

    /**
     * The parent hook runs first, then the event is flagged with setApplied(true). The database
     * changes for a save are made by modifyCheck during beforeUpdate.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        event.setApplied(true);
    }

    /**
     * Guard before accessory rows are removed: it deletes nothing and returns null when every
     * listed row is free, and it throws on the first row that mes_mo_lb_acclb still refers to.
     */
    @ResponseBody
    @RequestMapping(value = "/accDelete", method = RequestMethod.POST)
    public DataRow accDelete(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"bs_mo_lb_stdacc"}, 3L);
        String finalSql = "select 1 from mes_mo_lb_acclb where bs_mo_lb_stdacc_id =:bs_mo_lb_stdacc_id";
        // Elements arrive as plain Maps, so the id is read with get and turned into a string with
        // toString before it is bound as :bs_mo_lb_stdacc_id.
        List<Map> dataRowList = params.getObject("bs_mo_lb_stdacc", List.class);
        for (Map dataRow : dataRowList) {
            // Rows with no id are skipped, because the lookup needs an id to match against.
            if (null != dataRow.get("bs_mo_lb_stdacc_id")) {
                DataRow param = DataRowImpl.create();
                param.setString("bs_mo_lb_stdacc_id", dataRow.get("bs_mo_lb_stdacc_id").toString());
                // hasData runs the select 1 query. Any hit aborts the whole request with message
                // mes.msg.1132, formatted with that row's sub_lbtype_code, so later rows are not
                // checked.
                if (masterDaoHelper.hasData(finalSql, param)) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("mes.msg.1132", new Object[]{dataRow.get("sub_lbtype_code")}));
                }
            }
        }
        return null;
    }
    /**
     * Validates one MO's submitted label settings, then replaces the stored ones in a fixed order:
     * validation of all four sub-tables, then the MO row, transfer worksteps, accessory rows,
     * original worksteps, and finally the log. All checks run before the first write, so a check
     * that throws leaves these tables as they were as far as this method goes.
     */
    private void modifyCheck(final DataRow params) {
        // old_org_code and old_mo_code must be present; they identify the MO being edited.
        checkHelper.checkParams(params, new String[]{ "old_org_code","old_mo_code"}, 5L);
        // orgCode and moCode come from getStringOrOld and scope every lookup, update and log entry
        // below.
        String orgCode = DataRowUtils.getStringOrOld(params, "org_code");
        String moCode = DataRowUtils.getStringOrOld(params, "mo_code");
        DataRow bsMoDataRow = new DataRowImpl();
        bsMoDataRow.setString("model_code", "bs_mo");
        bsMoDataRow.setString("org_code", orgCode);
        bsMoDataRow.setString("mo_code", moCode);
        bsMoDataRow.setLong("check_type",
                6145L);
        // checkData returns the stored MO row, which replaces the request row here. Its lbcre_type
        // and label columns are read later as the MO's current values, both for the old_ fields
        // and to choose the log type.
        bsMoDataRow = checkHelper.checkData(bsMoDataRow);

        // Each table stays null when its key is missing or empty, and every later block tests for
        // null first. An absent sub-table therefore counts as no rows, which clears the stored
        // settings of that kind.
        DataTable dsInitLbtype = null;
        DataTable dsTfLbtype = null;
        DataTable dsAccLbtype = null;
        DataTable dsProcessLbtype = null;
        // Label type codes seen so far. Init codes are collected first so the transfer loop can
        // reject a code already used there; transfer codes catch repeats among the transfer rows.
        List<String> dsInitLbtypeCode = new ArrayList<>();
        List<String> dsTfLbtypeCode = new ArrayList<>();
        if (params.existsAndNotEmpty("bs_mo_init_lb")) {
            dsInitLbtype = params.getObject("bs_mo_init_lb", DataTable.class);
            for (DataRowImpl dataRow : dsInitLbtype.getRows()) {
                checkHelper.checkDataRow(
                        dataRow,
                        new String[]{"lbtype_code", "lb_stdqty"},
                        5L);
                dsInitLbtypeCode.add(dataRow.getString("lbtype_code"));
                DataRow bsLbtypeDataRow = new DataRowImpl();
                bsLbtypeDataRow.setString("model_code", "bs_lbtype");
                bsLbtypeDataRow.setString("org_code", orgCode);
                bsLbtypeDataRow.setString("lbtype_code",
                        dataRow.getString("lbtype_code"));
                bsLbtypeDataRow.setLong("check_type",
                        1L);
                // Looks up the label type within the MO's org; the returned row supplies
                // lb_crt_type.
                bsLbtypeDataRow = checkHelper.checkData(bsLbtypeDataRow);
                int lbCrtType = bsLbtypeDataRow.getInt("lb_crt_type");

                // An lb_crt_type of 1 makes lbrule_code required, and 2 clears both rule codes on
                // the submitted row so nulls are saved. Any other value leaves the row as sent.
                if (lbCrtType == 1) {
                    checkHelper.checkDataRow(dataRow, new String[]{"lbrule_code"},
                            5L);
                } else if (lbCrtType == 2) {
                    dataRow.setString("lbrule_code", null);
                    dataRow.setString("olbrule_code", null);
                }
            }
        }
        if (params.existsAndNotEmpty("bs_mo_tf_lb")) {
            dsTfLbtype = params.getObject("bs_mo_tf_lb", DataTable.class);
            for (DataRowImpl dataRow : dsTfLbtype.getRows()) {
                checkHelper.checkDataRow(
                        dataRow,
                        new String[]{"wp_code", "lbtype_code", "lb_stdqty"},
                        5L);
                // Each transfer row must name a workstep of this MO. The lookup goes through
                // checkHelper with model bs_mo_tpwp_mes and returns the stored bs_mo_tpwp row,
                // whose mo_tpwp_id is used below.
                String wpCode = dataRow.getString("wp_code");
                DataRow bsMoTpwpDataRow = new DataRowImpl();
                bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
                bsMoTpwpDataRow.setString("org_code", orgCode);
                bsMoTpwpDataRow.setString("mo_code", moCode);
                bsMoTpwpDataRow.setString("wp_code", wpCode);
                bsMoTpwpDataRow.setLong(
                        "check_type",
                        20993L);
                bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);

                // Example: with init row A and transfer rows B, B, the first B passes and the
                // second fails with bs.msg.0944; a transfer row A would fail at once with
                // bs.msg.0943. This check relies on the init loop having run first.
                if (dsInitLbtypeCode.contains(dataRow.getString("lbtype_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0943", new Object[]{dataRow.getString("lbtype_code")}));
                }

                if (dsTfLbtypeCode.contains(dataRow.getString("lbtype_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0944", new Object[]{dataRow.getString("lbtype_code")}));
                }

                dsTfLbtypeCode.add(dataRow.getString("lbtype_code"));
                DataRow bsLbtypeDataRow = new DataRowImpl();
                bsLbtypeDataRow.setString("model_code", "bs_lbtype");
                bsLbtypeDataRow.setString("org_code", orgCode);
                bsLbtypeDataRow.setString("lbtype_code",
                        dataRow.getString("lbtype_code"));
                bsLbtypeDataRow.setLong("check_type",
                        1L);
                bsLbtypeDataRow = checkHelper.checkData(bsLbtypeDataRow);
                int lbCrtType = bsLbtypeDataRow.getInt("lb_crt_type");

                if (lbCrtType == 1) {
                    checkHelper.checkDataRow(dataRow, new String[]{"lbrule_code"},
                            5L);
                } else if (lbCrtType == 2) {
                    dataRow.setString("lbrule_code", null);
                    dataRow.setString("olbrule_code", null);
                }

                // old_mo_tpwp_id ties the submitted row to its stored workstep. It is the key for
                // matching stored rows in the log step and for the update that applies the row.
                dataRow.setObject("old_mo_tpwp_id", bsMoTpwpDataRow.getObject("mo_tpwp_id"));

            }
        }
        if (params.existsAndNotEmpty("bs_mo_lb_stdacc")) {
            dsAccLbtype = params.getObject("bs_mo_lb_stdacc", DataTable.class);
            for (DataRowImpl dataRow : dsAccLbtype.getRows()) {
                // Rows marked delete skip validation here. They are also left out of the log
                // comparison and of the reinsert further down.
                if ("delete".equals(dataRow.getString("_update_type_"))) {
                    continue;
                }
                checkHelper.checkDataRow(
                        dataRow,
                        new String[]{"sub_lbtype_code", "lb_cnt", "chk_wp_code", "is_chk_ootime", "is_chk_tfcmp"},
                        5L);
                String wpCode = dataRow.getString("chk_wp_code");
                DataRow bsMoTpwpDataRow = new DataRowImpl();
                bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
                bsMoTpwpDataRow.setString("org_code", orgCode);
                bsMoTpwpDataRow.setString("mo_code", moCode);
                bsMoTpwpDataRow.setString("wp_code", wpCode);
                bsMoTpwpDataRow.setLong(
                        "check_type",
                        40449L);
                bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);

                DataRow bsLbtypeDataRow = new DataRowImpl();
                bsLbtypeDataRow.setString("model_code", "bs_lbtype");
                bsLbtypeDataRow.setString("org_code", orgCode);
                bsLbtypeDataRow.setString("lbtype_code",
                        dataRow.getString("sub_lbtype_code"));
                bsLbtypeDataRow.setLong("check_type",
                        1L);
                bsLbtypeDataRow = checkHelper.checkData(bsLbtypeDataRow);
                int lbCrtType = bsLbtypeDataRow.getInt("lb_crt_type");

                if (lbCrtType == 1) {
                    checkHelper.checkDataRow(dataRow, new String[]{"sub_lbrule_code"},
                            5L);
                } else if (lbCrtType == 2) {
                    dataRow.setString("sub_lbrule_code", null);
                    dataRow.setString("olbrule_code", null);
                }
                // mo_tpwp_id is overwritten with the workstep found for chk_wp_code, so that id is
                // what gets inserted, and it is one of the keys compared for the modify log.
                dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
            }
        }
        if (params.existsAndNotEmpty("bs_mo_original_lb")) {
            dsProcessLbtype = params.getObject("bs_mo_original_lb", DataTable.class);
            for (DataRowImpl dataRow : dsProcessLbtype.getRows()) {
                // Original-label rows need only a workstep and a template; the workstep is looked
                // up the same way, with its own check_type value.
                checkHelper.checkDataRow(
                        dataRow,
                        new String[]{"wp_code", "label_temp_code"},
                        5L);
                String wpCode = dataRow.getString("wp_code");
                DataRow bsMoTpwpDataRow = new DataRowImpl();
                bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
                bsMoTpwpDataRow.setString("org_code", orgCode);
                bsMoTpwpDataRow.setString("mo_code", moCode);
                bsMoTpwpDataRow.setString("wp_code", wpCode);
                bsMoTpwpDataRow.setLong(
                        "check_type",
                        15873L);
                bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);

                // Stored by the same key name as for transfer rows, so the matching and update
                // steps below can use old_mo_tpwp_id for both.
                dataRow.setObject("old_mo_tpwp_id", bsMoTpwpDataRow.getObject("mo_tpwp_id"));

            }
        }

        // Log entries are gathered across all sections, each carrying log_type a, m or d, doc_code
        // set to the MO code, and log_data. All of them are written in a single insertImsLog call
        // at the end.
        List<DataRow> imsLogDtos = new ArrayList<>();

        // Bind parameters for the selects of stored bs_mo_tpwp and bs_mo_lb_stdacc rows.
        DataRow in = DataRowImpl.create();
        in.setString("org_code", orgCode);
        in.setString("mo_code", moCode);

        // 主工单
        if (null != dsInitLbtype && dsInitLbtype.isNotEmpty()) {
            // Only the first init row is saved to bs_mo; any further rows were validated above but
            // are not written.
            DataRow initDataRow = dsInitLbtype.get(0);
            DataRow update = DataRowImpl.create();
            // The old_ fields carry the stored MO values from bsMoDataRow next to the new ones in
            // the same update row, and that row is also the log payload.
            update.setObject("old_org_code", orgCode);
            update.setObject("old_mo_code", moCode);
            update.setObject("old_lbcre_type", bsMoDataRow.getObject("lbcre_type"));
            update.setObject("old_init_lbtype_code", bsMoDataRow.getObject("init_lbtype_code"));
            update.setObject("old_lb_stdqty", bsMoDataRow.getObject("lb_stdqty"));
            update.setObject("old_lbrule_code", bsMoDataRow.getObject("lbrule_code"));
            update.setObject("old_olbrule_code", bsMoDataRow.getObject("olbrule_code"));
            update.setObject("old_label_temp_code", bsMoDataRow.getObject("label_temp_code"));
            // lbcre_type is set to 0 when an initial label type is given, and to 10 when it is
            // cleared in the else branch below.
            update.setInt("lbcre_type", 0);
            update.setString("init_lbtype_code", initDataRow.getString("lbtype_code"));
            update.setNumeric("lb_stdqty", initDataRow.getNumeric("lb_stdqty"));
            update.setString("lbrule_code", initDataRow.getString("lbrule_code"));
            update.setString("olbrule_code", initDataRow.getString("olbrule_code"));
            update.setString("label_temp_code", initDataRow.getString("label_temp_code"));

            masterDaoHelper.updateTable("bs_mo", update);

            // 判断日志类型
            boolean add = false;
            DataRow logRow = new DataRowImpl();
            // A stored lbcre_type of 10 is treated as nothing set before, so this is logged as an
            // add. Otherwise the five label fields are compared: stored lb_stdqty 1 and submitted
            // 2 make change return false, giving an 'm' entry, while identical values give no
            // entry.
            if (bsMoDataRow.getInt("lbcre_type") == 10) {
                logRow.setString("log_type", "a");
                add = true;
            } else {
                String[] keys = {"init_lbtype_code", "lb_stdqty", "lbrule_code", "olbrule_code", "label_temp_code"};
                if (!change(bsMoDataRow, update, keys)) {
                    logRow.setString("log_type", "m");
                    add = true;
                }
            }
            logRow.setString("doc_code", moCode);
            logRow.setObject("log_data", update);
            if (add) {
                imsLogDtos.add(logRow);
            }
        } else {
            // No init row submitted: the MO's label fields are cleared, lb_stdqty is set to zero
            // and lbcre_type to 10.
            DataRow update = DataRowImpl.create();
            update.setObject("old_org_code", orgCode);
            update.setObject("old_mo_code", moCode);
            update.setObject("old_lbcre_type", bsMoDataRow.getObject("lbcre_type"));
            update.setObject("old_init_lbtype_code", bsMoDataRow.getObject("init_lbtype_code"));
            update.setObject("old_lb_stdqty", bsMoDataRow.getObject("lb_stdqty"));
            update.setObject("old_lbrule_code", bsMoDataRow.getObject("lbrule_code"));
            update.setObject("old_olbrule_code", bsMoDataRow.getObject("olbrule_code"));
            update.setObject("old_label_temp_code", bsMoDataRow.getObject("label_temp_code"));
            update.setInt("lbcre_type", 10);
            update.setString("init_lbtype_code", null);
            update.setNumeric("lb_stdqty", BigDecimal.ZERO);
            update.setString("lbrule_code", null);
            update.setString("olbrule_code", null);
            update.setString("label_temp_code", null);

            masterDaoHelper.updateTable("bs_mo", update);

            // A delete is logged only when the MO was not already at 10, so saving an MO that has
            // nothing set writes no entry here.
            if (bsMoDataRow.getInt("lbcre_type") != 10) {
                DataRow logRow = new DataRowImpl();
                logRow.setString("log_type", "d");
                logRow.setString("doc_code", moCode);
                logRow.setObject("log_data", update);
                imsLogDtos.add(logRow);
            }
        }

        // Selects every stored workstep of the MO that is eligible for a transfer label, whether
        // or not one is set. All of these are reset below, while beforeData keeps only those with
        // a new_lbtype_code, for logging.
        String sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n" +
                " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and is_clct_wp = 'y' and is_ngdeal_wp = 'n' and is_tf_lb = 'y'";

        DataTable dataTable = masterDaoHelper.select(sql, in);
        List<DataRow> beforeData = dataTable.stream().filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("new_lbtype_code")).collect(Collectors.toList());
        if (beforeData.size() > 0) {

            List<String> oldMoTpwpIdList = new ArrayList<>();
            if (null != dsTfLbtype && dsTfLbtype.isNotEmpty()) {
                oldMoTpwpIdList = dsTfLbtype.stream().map(bsMoTpwp -> bsMoTpwp.getString("old_mo_tpwp_id")).collect(Collectors.toList());
            }
            // Copied into a final local because the lambda may only capture effectively final
            // variables, and oldMoTpwpIdList is reassigned above.
            List<String> finalOldMoTpwpIdList = oldMoTpwpIdList;
            beforeData.forEach(dataRow -> {
                // A stored step with a transfer label that no submitted row points at through
                // old_mo_tpwp_id is logged as deleted, with its old values.
                if (!finalOldMoTpwpIdList.contains(dataRow.getString("mo_tpwp_id"))) {
                    DataRow logRow = new DataRowImpl();
                    DataRow delDataRow = DataRowImpl.create();
                    delDataRow.setObject("old_org_code", dataRow.getObject("org_code"));
                    delDataRow.setObject("old_mo_code", dataRow.getObject("mo_code"));
                    delDataRow.setObject("old_wp_code", dataRow.getObject("wp_code"));
                    delDataRow.setObject("old_new_lbtype_code", dataRow.getObject("new_lbtype_code"));
                    delDataRow.setObject("old_lb_stdqty", dataRow.getObject("lb_stdqty"));
                    delDataRow.setObject("old_lbrule_code", dataRow.getObject("lbrule_code"));
                    delDataRow.setObject("old_olbrule_code", dataRow.getObject("olbrule_code"));
                    delDataRow.setObject("old_label_temp_code", dataRow.getObject("label_temp_code"));
                    delDataRow.setObject("old_remark", dataRow.getObject("remark"));
                    logRow.setString("log_type", "d");
                    logRow.setString("doc_code", moCode);
                    logRow.setObject("log_data", delDataRow);
                    imsLogDtos.add(logRow);
                }
            });
        }
        if (null != dsTfLbtype && dsTfLbtype.isNotEmpty()) {
            List<String> moTpwpIdList = beforeData.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
            List<DataRow> finalBeforeData = beforeData;
            // The initial 'd' is replaced before add is ever set, so each submitted row yields an
            // 'm', an 'a' or nothing.
            dsTfLbtype.forEach(dataRow -> {
                boolean add = false;
                DataRow logRow = new DataRowImpl();
                logRow.setString("log_type", "d");
                logRow.setString("doc_code", moCode);
                logRow.setObject("log_data", dataRow);
                if (moTpwpIdList.contains(dataRow.getString("old_mo_tpwp_id"))) {
                    List<DataRow> temp = finalBeforeData.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(dataRow.getString("old_mo_tpwp_id"))).collect(Collectors.toList());
                    if (temp.size() > 0) {
                        String[] keys = {"new_lbtype_code", "lb_stdqty", "lbrule_code", "olbrule_code", "label_temp_code", "remark"};
                        // Submitted rows hold the type as lbtype_code while stored rows use
                        // new_lbtype_code, so it is copied across before the compare. This also
                        // changes the submitted row that becomes log_data.
                        dataRow.setString("new_lbtype_code", dataRow.getString("lbtype_code"));
                        // change returns true when all listed values match, so this branch runs
                        // only when something differs; the stored values are then added as old_
                        // fields.
                        if (!change(temp.get(0), dataRow, keys)) {
                            dataRow.setObject("old_new_lbtype_code", temp.get(0).getObject("new_lbtype_code"));
                            dataRow.setObject("old_lb_stdqty", temp.get(0).getObject("lb_stdqty"));
                            dataRow.setObject("old_lbrule_code", temp.get(0).getObject("lbrule_code"));
                            dataRow.setObject("old_olbrule_code", temp.get(0).getObject("olbrule_code"));
                            dataRow.setObject("old_label_temp_code", temp.get(0).getObject("label_temp_code"));
                            dataRow.setObject("old_remark", temp.get(0).getObject("remark"));
                            logRow.setString("log_type", "m");
                            add = true;
                        }
                    }
                } else {
                    // A submitted row whose workstep had no transfer label before is logged as an
                    // add.
                    logRow.setString("log_type", "a");
                    add = true;
                }
                if (add) {
                    imsLogDtos.add(logRow);
                }
            });
        }
        // Every selected step is reset to lbcre_type 10 with empty label fields and lb_stdqty
        // zero, including steps that are set again just below.
        if (dataTable.isNotEmpty()) {
            List<DataRow> updateList = new ArrayList<>(dataTable.size());
            dataTable.forEach(dataRow -> {
                DataRow update = DataRowImpl.create();
                update.setObject("old_mo_tpwp_id", dataRow.getObject("mo_tpwp_id"));
                update.setObject("old_lbcre_type", dataRow.getObject("lbcre_type"));
                update.setObject("old_new_lbtype_code", dataRow.getObject("new_lbtype_code"));
                update.setObject("old_lb_stdqty", dataRow.getObject("lb_stdqty"));
                update.setObject("old_lbrule_code", dataRow.getObject("lbrule_code"));
                update.setObject("old_olbrule_code", dataRow.getObject("olbrule_code"));
                update.setObject("old_label_temp_code", dataRow.getObject("label_temp_code"));
                update.setObject("old_remark", dataRow.getObject("remark"));

                update.setInt("lbcre_type", 10);
                update.setString("new_lbtype_code", null);
                update.setNumeric("lb_stdqty", BigDecimal.ZERO);
                update.setString("lbrule_code", null);
                update.setString("olbrule_code", null);
                update.setString("label_temp_code", null);
                update.setString("remark", null);
                updateList.add(update);
            });

            masterDaoHelper.updateTable("bs_mo_tpwp", updateList);
        }
        // Submitted transfer rows are then written with lbcre_type 1 onto the steps found by
        // old_mo_tpwp_id.
        if (null != dsTfLbtype && dsTfLbtype.isNotEmpty()) {
            List<DataRow> updateList = new ArrayList<>(dsTfLbtype.size());
            for (DataRow dataRow : dsTfLbtype.getRows()) {
                DataRow update = DataRowImpl.create();
                update.setObject("old_mo_tpwp_id", dataRow.getObject("old_mo_tpwp_id"));
                // The old_ values here are the ones the reset just wrote, not the stored ones, so
                // this update has to follow the reset.
                update.setObject("old_lbcre_type", 10);
                update.setObject("old_new_lbtype_code", null);
                update.setObject("old_lb_stdqty", BigDecimal.ZERO);
                update.setObject("old_lbrule_code", null);
                update.setObject("old_olbrule_code", null);
                update.setObject("old_label_temp_code", null);
                update.setObject("old_remark", null);
                update.setInt("lbcre_type", 1);
                update.setString("new_lbtype_code", dataRow.getString("lbtype_code"));
                update.setNumeric("lb_stdqty", dataRow.getNumeric("lb_stdqty"));
                update.setString("lbrule_code", dataRow.getString("lbrule_code"));
                update.setString("olbrule_code", dataRow.getString("olbrule_code"));
                update.setString("label_temp_code", dataRow.getString("label_temp_code"));
                update.setString("remark", dataRow.getString("remark"));
                updateList.add(update);
            }
            masterDaoHelper.updateTable("bs_mo_tpwp", updateList);
        }

        // All stored accessory rows of the MO, used both for logging and for the delete that
        // precedes the reinsert.
        sql = "select bs_mo_lb_stdacc_id, org_code, mo_code, mo_tpwp_id, sub_lbtype_code, sub_lbrule_code, olbrule_code, lb_cnt, label_temp_code, is_chk_ootime, is_inside_lb, is_chk_tfcmp, cust_code, mtrl_code, remark\n" +
                " from bs_mo_lb_stdacc where org_code =:org_code and mo_code =:mo_code";

        dataTable = masterDaoHelper.select(sql, in);
        if (dataTable.size() > 0) {

            List<String> oldBsMoLbStdaccIdList = new ArrayList<>();
            if (null != dsAccLbtype && dsAccLbtype.isNotEmpty()) {
                oldBsMoLbStdaccIdList = dsAccLbtype.stream().filter(bsMoTpwp -> !"delete".equals(bsMoTpwp.getString("_update_type_"))).map(bsMoTpwp -> bsMoTpwp.getString("bs_mo_lb_stdacc_id")).collect(Collectors.toList());
            }
            List<String> finalOldBsMoLbStdaccIdList = oldBsMoLbStdaccIdList;
            // Stored rows whose id is not among the submitted rows, or whose submitted row is
            // flagged "delete", are logged as "d" before the delete below removes them.
            dataTable.forEach(dataRow -> {
                if (!finalOldBsMoLbStdaccIdList.contains(dataRow.getString("bs_mo_lb_stdacc_id"))) {
                    DataRow logRow = new DataRowImpl();
                    DataRow delDataRow = DataRowImpl.create();
                    delDataRow.setObject("old_mo_tpwp_id", dataRow.getObject("mo_tpwp_id"));
                    delDataRow.setObject("old_sub_lbtype_code", dataRow.getObject("sub_lbtype_code"));
                    delDataRow.setObject("old_sub_lbrule_code", dataRow.getObject("sub_lbrule_code"));
                    delDataRow.setObject("old_olbrule_code", dataRow.getObject("olbrule_code"));
                    delDataRow.setObject("old_lb_cnt", dataRow.getObject("lb_cnt"));
                    delDataRow.setObject("old_label_temp_code", dataRow.getObject("label_temp_code"));
                    delDataRow.setObject("old_mo_tpwp_id", dataRow.getObject("mo_tpwp_id"));
                    delDataRow.setObject("old_is_chk_ootime", dataRow.getObject("is_chk_ootime"));
                    delDataRow.setObject("old_is_chk_tfcmp", dataRow.getObject("is_chk_tfcmp"));
                    delDataRow.setObject("old_is_inside_lb", dataRow.getObject("is_inside_lb"));
                    delDataRow.setObject("old_mtrl_code", dataRow.getObject("mtrl_code"));
                    delDataRow.setObject("old_remark", dataRow.getObject("remark"));
                    logRow.setString("log_type", "d");
                    logRow.setString("doc_code", moCode);
                    logRow.setObject("log_data", delDataRow);
                    imsLogDtos.add(logRow);
                }
            });
        }
        if (null != dsAccLbtype && dsAccLbtype.isNotEmpty()) {
            List<String> bsMoLbStdaccIdList = dataTable.stream().map(bsMoTpwp -> bsMoTpwp.getString("bs_mo_lb_stdacc_id")).collect(Collectors.toList());
            // An effectively final alias for the lambda, needed because dataTable has been
            // reassigned.
            DataTable finalDataTable = dataTable;
            dsAccLbtype.forEach(dataRow -> {
                if ("delete".equals(dataRow.getString("_update_type_"))) {
                    return;
                }
                boolean add = false;
                DataRow logRow = new DataRowImpl();
                logRow.setString("log_type", "d");
                logRow.setString("doc_code", moCode);
                logRow.setObject("log_data", dataRow);
                // Rows whose id is already stored are compared on ten fields. Rows with no stored
                // match, including new rows that have no id yet, are logged as adds.
                if (bsMoLbStdaccIdList.contains(dataRow.getString("bs_mo_lb_stdacc_id"))) {
                    List<DataRow> temp = finalDataTable.stream().filter(accWp -> accWp.getString("bs_mo_lb_stdacc_id").equals(dataRow.getString("bs_mo_lb_stdacc_id"))).collect(Collectors.toList());
                    if (temp.size() > 0) {
                        String[] keys = {"sub_lbtype_code", "sub_lbrule_code", "olbrule_code", "lb_cnt",
                                "label_temp_code", "mo_tpwp_id", "is_chk_ootime", "is_chk_tfcmp", "mtrl_code", "remark"};
                        // On a difference, the stored values are attached as old_ fields, so the
                        // submitted row serves as a before-and-after log payload.
                        if (!change(temp.get(0), dataRow, keys)) {
                            dataRow.setObject("old_sub_lbtype_code", temp.get(0).getObject("sub_lbtype_code"));
                            dataRow.setObject("old_sub_lbrule_code", temp.get(0).getObject("sub_lbrule_code"));
                            dataRow.setObject("old_olbrule_code", temp.get(0).getObject("olbrule_code"));
                            dataRow.setObject("old_lb_cnt", temp.get(0).getObject("lb_cnt"));
                            dataRow.setObject("old_label_temp_code", temp.get(0).getObject("label_temp_code"));
                            dataRow.setObject("old_mo_tpwp_id", temp.get(0).getObject("mo_tpwp_id"));
                            dataRow.setObject("old_is_chk_ootime", temp.get(0).getObject("is_chk_ootime"));
                            dataRow.setObject("old_is_chk_tfcmp", temp.get(0).getObject("is_chk_tfcmp"));
                            dataRow.setObject("old_is_inside_lb", temp.get(0).getObject("is_inside_lb"));
                            dataRow.setObject("old_mtrl_code", temp.get(0).getObject("mtrl_code"));
                            dataRow.setObject("old_remark", temp.get(0).getObject("remark"));
                            logRow.setString("log_type", "m");
                            add = true;
                        }
                    }
                } else {
                    logRow.setString("log_type", "a");
                    add = true;
                }
                if (add) {
                    imsLogDtos.add(logRow);
                }
            });
        }
        // All stored accessory rows are deleted, then the submitted rows are inserted, so an edit
        // becomes a delete plus an insert that keeps the same id.
        if (dataTable.isNotEmpty()) {
            List<DataRow> deleteList = new ArrayList<>(dataTable.size());
            dataTable.forEach(dataRow -> {
                DataRow delete = DataRowImpl.create();
                delete.setObject("old_bs_mo_lb_stdacc_id", dataRow.getString("bs_mo_lb_stdacc_id"));
                deleteList.add(delete);
            });
            masterDaoHelper.deleteTable("bs_mo_lb_stdacc", deleteList);
        }
        if (null != dsAccLbtype && dsAccLbtype.isNotEmpty()) {
            List<DataRow> addList = new ArrayList<>(dsAccLbtype.size());
            for (DataRow dataRow : dsAccLbtype.getRows()) {
                if ("delete".equals(dataRow.getString("_update_type_"))) {
                    continue;
                }
                // New rows get a fresh id from uuidHelper, while rows that came with an id keep
                // it, which keeps the id matching above valid on the next save.
                if (dataRow.notExistsOrIsEmpty("bs_mo_lb_stdacc_id")) {
                    dataRow.setString("bs_mo_lb_stdacc_id", uuidHelper.next());
                }
                // org_code and mo_code are forced to the MO being saved, whatever the row carried.
                dataRow.setString("org_code", orgCode);
                dataRow.setString("mo_code", moCode);
                addList.add(dataRow);
            }
            // When every submitted row is flagged delete, nothing is inserted and the MO ends with
            // no accessory rows.
            if (addList.size() > 0) {
                masterDaoHelper.insertTable("bs_mo_lb_stdacc", addList);
            }
        }

        // Stored worksteps eligible for an original label template, limited by is_tf_lb 'n' plus
        // the is_clct_wp, is_ngdeal_wp, is_bat_qc and is_rnd_wp_type filters. All of them are
        // reset below.
        sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n" +
                " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and is_tf_lb = 'n' and is_clct_wp = 'y' and is_ngdeal_wp = 'n' and is_bat_qc = 'n' and is_rnd_wp_type = 1 ";

        dataTable = masterDaoHelper.select(sql, in);

        // Only steps that already have a template take part in the delete and modify logging.
        beforeData = dataTable.stream().filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("label_temp_code")).collect(Collectors.toList());
        if (beforeData.size() > 0) {

            List<String> oldMoTpwpIdList = new ArrayList<>();
            if (null != dsProcessLbtype && dsProcessLbtype.isNotEmpty()) {
                oldMoTpwpIdList = dsProcessLbtype.stream().map(bsMoTpwp -> bsMoTpwp.getString("old_mo_tpwp_id")).collect(Collectors.toList());
            }
            List<String> finalOldMoTpwpIdList = oldMoTpwpIdList;
            beforeData.forEach(dataRow -> {
                // A stored templated step that no submitted row points at is logged as deleted,
                // with its workstep, template and remark.
                if (!finalOldMoTpwpIdList.contains(dataRow.getString("mo_tpwp_id"))) {
                    DataRow logRow = new DataRowImpl();
                    DataRow delDataRow = DataRowImpl.create();
                    delDataRow.setObject("old_org_code", dataRow.getObject("org_code"));
                    delDataRow.setObject("old_mo_code", dataRow.getObject("mo_code"));
                    delDataRow.setObject("old_wp_code", dataRow.getObject("wp_code"));
                    delDataRow.setObject("old_label_temp_code", dataRow.getObject("label_temp_code"));
                    delDataRow.setObject("old_remark", dataRow.getObject("remark"));
                    logRow.setString("log_type", "d");
                    logRow.setString("doc_code", moCode);
                    logRow.setObject("log_data", delDataRow);
                    imsLogDtos.add(logRow);
                }
            });
        }
        if (null != dsProcessLbtype && dsProcessLbtype.isNotEmpty()) {
            List<String> moTpwpIdList = beforeData.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
            List<DataRow> finalBeforeData = beforeData;
            dsProcessLbtype.forEach(dataRow -> {
                boolean add = false;
                DataRow logRow = new DataRowImpl();
                // log_type stays unset until a branch chooses 'm' or 'a'; unchanged rows are not
                // logged.
                logRow.setString("doc_code", moCode);
                logRow.setObject("log_data", dataRow);
                if (moTpwpIdList.contains(dataRow.getString("old_mo_tpwp_id"))) {
                    List<DataRow> temp = finalBeforeData.stream().filter(bsMoTwp -> bsMoTwp.getString("mo_tpwp_id").equals(dataRow.getString("old_mo_tpwp_id"))).collect(Collectors.toList());
                    if (temp.size() > 0) {
                        // Only the template and remark are compared for original-label rows.
                        String[] keys = {"label_temp_code", "remark"};
                        if (!change(temp.get(0), dataRow, keys)) {
                            dataRow.setObject("old_org_code", temp.get(0).getObject("org_code"));
                            dataRow.setObject("old_mo_code", temp.get(0).getObject("mo_code"));
                            dataRow.setObject("old_wp_code", temp.get(0).getObject("wp_code"));
                            dataRow.setObject("old_label_temp_code", temp.get(0).getObject("label_temp_code"));
                            dataRow.setObject("old_remark", temp.get(0).getObject("remark"));
                            logRow.setString("log_type", "m");
                            add = true;
                        }
                    }
                } else {
                    logRow.setString("log_type", "a");
                    add = true;
                }
                if (add) {
                    imsLogDtos.add(logRow);
                }
            });
        }
        // The reset of all selected steps clears label_temp_code and remark and sets lbcre_type
        // 10; other columns of those rows are left as they are.
        if (dataTable.isNotEmpty()) {
            List<DataRow> updateList = new ArrayList<>(dataTable.size());
            dataTable.forEach(dataRow -> {
                DataRow update = DataRowImpl.create();
                update.setObject("old_mo_tpwp_id", dataRow.getObject("mo_tpwp_id"));
                update.setObject("old_lbcre_type", dataRow.getObject("lbcre_type"));
                update.setObject("old_label_temp_code", dataRow.getObject("label_temp_code"));
                update.setObject("old_remark", dataRow.getObject("remark"));
                update.setInt("lbcre_type", 10);
                update.setString("label_temp_code", null);
                update.setString("remark", null);
                updateList.add(update);
            });

            masterDaoHelper.updateTable("bs_mo_tpwp", updateList);
        }
        // Submitted rows are applied with lbcre_type 2, and their old_ values again match what the
        // reset above wrote.
        if (null != dsProcessLbtype && dsProcessLbtype.isNotEmpty()) {
            List<DataRow> updateList = new ArrayList<>(dsProcessLbtype.size());
            for (DataRow dataRow : dsProcessLbtype.getRows()) {
                DataRow update = DataRowImpl.create();
                update.setObject("old_mo_tpwp_id", dataRow.getObject("old_mo_tpwp_id"));
                update.setObject("old_lbcre_type", 10);
                update.setObject("old_label_temp_code", null);
                update.setObject("old_remark", null);
                update.setInt("lbcre_type", 2);
                update.setString("label_temp_code", dataRow.getString("label_temp_code"));
                update.setString("remark", dataRow.getString("remark"));
                updateList.add(update);
            }
            masterDaoHelper.updateTable("bs_mo_tpwp", updateList);
        }
        // Logs are written once, after all updates, deletes and inserts, and only when at least
        // one entry was queued.
        if (imsLogDtos.size() > 0) {
            masterDaoHelper.insertImsLog(imsLogDtos);
        }

    }

    /**
     * Copies only the listed keys from each row into two new rows and returns their equals result.
     * Callers read true as no change and act on false. Each section passes its own key set; for
     * example, the original-label section compares just label_temp_code and remark.
     */
    private boolean change(DataRow source, DataRow target, String[] keys){
        DataRow one = DataRowImpl.create();
        for (String key: keys){
            one.setObject(key, source.getObject(key));
        }
        DataRow two = DataRowImpl.create();
        for (String key: keys){
            two.setObject(key, target.getObject(key));
        }
        return one.equals(two);
    }

}
