/*
 * Holds the material master-data model: the constructor sets up the joined read query, five
 * parallel extension tables, default values, relation, range and delete-reference rules, and three
 * child models for stencils, store locations and users. On save, beforeUpdateRow checks each
 * material row in a fixed order and then calls operatorParallelTable, which inserts, updates or
 * deletes the extension rows that the material's flags call for. Store-location child rows are
 * checked for location-class conflicts against the database after saving, and against other Excel
 * and grid rows during a virtual import. Import and export convert the comma-separated
 * user_ctl_range between stored codes and display names. All checks raise BusinessException or
 * fail a BusinessAssertion, and use the message, column-map, check and DAO helper fields that the
 * methods share.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 物料主档模型
 */
@DataModel(value = "bs/bsMtrl", supportAtt = true)
public class BsMtrlModel extends MasterDataModel {
    /**
     * Order matters here: the model code, the base query and the parallel tables come first,
     * because the rules and child models added later refer to columns that only that query
     * returns. The child models are attached with add(...) after the master rules are in place.
     */
    public BsMtrlModel() {
        setModelCode("bs_mtrl");
        // Every extension and lookup table is joined with a left join, so a material with no MSD,
        // special, SMT, machine or PCB row still comes back, with those columns null. The case
        // expression turns a missing bs_mtrl_smt row into std_loss_rate 0, which matches the zero
        // test operatorParallelTable uses to decide whether that table is needed. The name views
        // vi_created_name and vi_updated_name are joined on user code only, without org_code.
        setBaseSelectSql("select bs_mtrl.*, \n" +
            "bs_mtrl_type.mtype_name, \n" +
            "vi_bs_munit.munit_name, \n" +
            "bs_specs_hd.specs_name, \n" +
            "bs_store.store_name, \n" +
            "bs_sl.sl_name, \n" +
            "bs_msd_lv.msd_lv_name, \n" +
            "bs_msd_si.msd_si_name, \n" +
            "bs_phase.phase_name,bs_phase.phase_type, \n" +
            "bs_mtrl_msd.msd_lv_code,bs_mtrl_msd.msd_si_code, \n" +
            "bs_mtrl_sr.temp_over_dpart,bs_mtrl_sr.temp_over_dpart_type,bs_mtrl_sr.temp_dpart,bs_mtrl_sr.sr_type, \n" +
            "bs_mtrl_sr.stir_dpart,bs_mtrl_sr.vi_l_lim,bs_mtrl_sr.vi_h_lim,bs_mtrl_sr.temp_times, \n" +
            "bs_mtrl_sr.cool_dpart,bs_mtrl_sr.src_model,bs_mtrl_sr.must_stir_dpart,bs_mtrl_sr.open_dpart, \n" +
            "bs_mtrl_smt.first_bom_side,bs_mtrl_smt.std_png_rate,bs_mtrl_smt.joined_board, \n" +
            "case when bs_mtrl_smt.std_loss_rate is null then 0 else bs_mtrl_smt.std_loss_rate end std_loss_rate, \n" +
            "bs_mtrl_mas.draw_no,\n" +
            "bs_mtrl_pcb.pcb_mtrl_type,bs_mtrl_pcb.deduction,bs_mtrl_pcb.pp_length,bs_mtrl_pcb.pp_width, \n" +
            "bs_mtrl_pcb.pp_thick,bs_mtrl_pcb.mtrl_wastage,bs_mtrl_pcb.pp_unit,bs_mtrl_pcb.copper_length, \n" +
            "bs_mtrl_pcb.copper_width,bs_mtrl_pcb.copper_thick,bs_mtrl_pcb.ink_colour,bs_mtrl_pcb.ink_wait_time, \n" +
            "bs_mtrl_pcb.open_shelf_time,bs_mtrl_pcb.max_visc,bs_mtrl_pcb.min_visc,bs_mtrl_pcb.board_copper_thick, \n" +
            "bs_mtrl_pcb.board_length,bs_mtrl_pcb.board_width,bs_mtrl_pcb.board_thick,bs_mtrl_pcb.resin_temp_dpart, \n" +
            "bs_mtrl_pcb.resin_temp_times,bs_mtrl_pcb.resin_cool_dpart,bs_mtrl_pcb.frozen_qty,bs_mtrl_pcb.thaw_time, \n" +
            "bs_mtrl_pcb.film_length,bs_mtrl_pcb.film_width,bs_mtrl_pcb.film_thick,bs_mtrl_pcb.plate_length, \n" +
            "bs_mtrl_pcb.plate_width,bs_mtrl_pcb.flake_length,bs_mtrl_pcb.flake_width, \n" +
            "ims_org.org_name, \n" +
            "bs_prewk_type.prewk_type_name, \n" +
            "vi_created_name.created_name, \n" +
            "vi_updated_name.updated_name \n" +
            "from bs_mtrl \n" +
            "left join bs_mtrl_type on bs_mtrl.org_code=bs_mtrl_type.org_code and bs_mtrl.mtype_code=bs_mtrl_type.mtype_code \n" +
            "left join vi_bs_munit on bs_mtrl.org_code=vi_bs_munit.org_code and bs_mtrl.munit=vi_bs_munit.munit \n" +
            "left join bs_specs_hd on bs_mtrl.specs_code =bs_specs_hd.specs_code and bs_mtrl.org_code =bs_specs_hd.org_code \n" +
            "left join bs_store    on bs_mtrl.org_code=bs_store.org_code and bs_mtrl.store_code=bs_store.store_code \n" +
            "left join bs_phase    on bs_mtrl.org_code=bs_phase.org_code and bs_mtrl.phase_code=bs_phase.phase_code \n" +
            "left join bs_sl       on bs_mtrl.org_code=bs_sl.org_code and bs_mtrl.sl_code=bs_sl.sl_code \n" +
            "left join bs_mtrl_msd on bs_mtrl.org_code=bs_mtrl_msd.org_code and bs_mtrl.mtrl_code=bs_mtrl_msd.mtrl_code \n" +
            "left join bs_msd_lv   on bs_mtrl_msd.org_code=bs_msd_lv.org_code and bs_mtrl_msd.msd_lv_code=bs_msd_lv.msd_lv_code \n" +
            "left join bs_msd_si   on bs_mtrl_msd.org_code=bs_msd_si.org_code and bs_mtrl_msd.msd_si_code=bs_msd_si.msd_si_code \n" +
            "left join bs_mtrl_sr  on bs_mtrl.org_code=bs_mtrl_sr.org_code and bs_mtrl.mtrl_code=bs_mtrl_sr.mtrl_code \n" +
            "left join bs_mtrl_smt on bs_mtrl.org_code=bs_mtrl_smt.org_code and bs_mtrl.mtrl_code=bs_mtrl_smt.mtrl_code \n" +
            "left join bs_mtrl_mas on bs_mtrl.org_code=bs_mtrl_mas.org_code and bs_mtrl.mtrl_code=bs_mtrl_mas.mtrl_code \n" +
            "left join bs_mtrl_pcb on bs_mtrl.org_code=bs_mtrl_pcb.org_code and bs_mtrl.mtrl_code=bs_mtrl_pcb.mtrl_code \n" +
            "left join ims_org     on bs_mtrl.org_code = ims_org.org_code \n" +
            "left join bs_prewk_type on bs_mtrl.org_code=bs_prewk_type.org_code and bs_mtrl.prewk_type_code=bs_prewk_type.prewk_type_code \n" +
            "left join vi_created_name on bs_mtrl.created_by=vi_created_name.user_code \n" +
            "left join vi_updated_name on bs_mtrl.updated_by=vi_updated_name.user_code \n");
        // These five tables hold per-material extension columns that share org_code and mtrl_code
        // with bs_mtrl. On delete, beforeUpdateRow walks this array. On insert or update,
        // operatorParallelTable names the same five tables one by one.
        setParallelTables(new String[]{"bs_mtrl_msd", "bs_mtrl_sr", "bs_mtrl_smt", "bs_mtrl_mas", "bs_mtrl_pcb"});
        // With these defaults a new row has mtrl_spcl 1, is_msd "n", mtrl_ptype 0 and domain_type
        // 0. beforeUpdateRow therefore takes the checkBaseData path and skips checkProdData and
        // the MSD checks. operatorParallelTable then touches only bs_mtrl_smt, and only when
        // std_loss_rate is not zero. The flags is_led, is_use_sku and is_bomver_ctrl all start as
        // "n", which passes both rules in checkUpdateLedOrSkuOrBom.
        setDefaultValueProvider(values -> {
            values.setInt("mtrl_spcl", 1);
            values.setString("is_valid", "y");
            values.setInt("mtrl_ptype", 0);
            values.setInt("mtrl_lev", 3);
            values.setInt("mg_type", 1);
            values.setString("is_use_sku", "n");
            values.setString("is_msd", "n");
            values.setString("is_led", "n");
            values.setString("is_use_sku", "n");
            values.setString("is_bomver_ctrl", "n");
            values.setString("is_mtrl_crs", "n");
            values.setString("nctl_ld", "n");
            // Defaults for the special-material columns stored in bs_mtrl_sr. temp_over_dpart_type
            // 0 is the only value checkSgMtrlData accepts when sr_type is 2.
            values.setInt("sr_type", 1);
            values.setInt("temp_over_dpart_type", 0);
            values.setInt("src_model", 0);
            values.setInt("first_bom_side", 0);
            values.setString("is_lb_mp", "n");
            values.setString("is_ld_qc", "n");
            values.setInt("domain_type", 0);
            values.setInt("machine_io_type", 0);
            values.setInt("machine_type", 0);
            values.setString("is_sample_qc", "n");
            values.setString("is_esd", "n");
            // Defaults for the PCB columns in bs_mtrl_pcb. With pcb_mtrl_type 0, beforeImportRow's
            // typeMap has no entry, so no PCB column is required until a type from 1 to 8 is
            // chosen.
            values.setInt("pcb_mtrl_type", 0);
            values.setString("deduction", "n");
            values.setInt("pp_unit", 1);
        });
        // Each relation rule ties a code column to the named table or view. The flag value goes to
        // CoreUtils.bitOr unchanged. Most rules here share one flag value.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
            CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mtype_code", "bs_mtrl_type",
            CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("munit", "vi_bs_munit",
            CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("specs_code", "bs_specs_hd",
            CoreUtils.bitOr(9L)));
        // store_code is the only master relation rule with this flag value. Keep it different from
        // the shared value unless the rule's behaviour is meant to change.
        addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
            CoreUtils.bitOr(70153L)));
        addVerificationRule(new UpdateRelationVerificationRule("msd_lv_code", "bs_msd_lv",
            CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("msd_si_code", "bs_msd_si",
            CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sl_code", "bs_sl",
            CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("phase_code", "bs_phase",
            CoreUtils.bitOr(9L)));
        // Quantity columns are bounded from zero up to DbConstants.QTY_MAX_VALUE, and all of them
        // pass the same flag value.
        addVerificationRule(new UpdateNumberVerificationRule("pkg_cap", 2049L,
            BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("pack_qty", 2049L,
            BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("min_sk_qty", 2049L,
            BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("max_sk_qty", 2049L,
            BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        // std_warn_fpy and std_warn_fr are limited to 0–100. beforeImportRow also requires them to
        // be exactly 0 when mtrl_ptype is not 2 or 3.
        addVerificationRule(new UpdateNumberVerificationRule("std_warn_fpy", 2049L,
            BigDecimal.ZERO, BigDecimal.valueOf(100)));
        addVerificationRule(new UpdateNumberVerificationRule("std_warn_fr", 2049L,
            BigDecimal.ZERO, BigDecimal.valueOf(100)));
        addVerificationRule(new UpdateNumberVerificationRule("std_png_rate", 2049L,
            BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("vi_l_lim", 2049L,
            BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("vi_h_lim", 2049L,
            BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        // std_loss_rate is capped at 1000, not at the quantity maximum. A non-zero value is enough
        // to keep a bs_mtrl_smt row for non-product materials.
        addVerificationRule(new UpdateNumberVerificationRule("std_loss_rate", 2049L,
            BigDecimal.ZERO, BigDecimal.valueOf(1000)));
        // joined_board is limited to 0–500 and uses a flag value of its own, different from the
        // other number rules.
        addVerificationRule(new UpdateNumberVerificationRule("joined_board",
            34817L,
            BigDecimal.ZERO, BigDecimal.valueOf(500)));
        addVerificationRule(new UpdateRelationVerificationRule("prewk_type_code", "bs_prewk_type",
            CoreUtils.bitOr(9L)));
        setUpdateWhereColumns(new String[]{"vi_l_lim", "vi_h_lim", "min_sk_qty", "max_sk_qty", "sr_type", "mtrl_ptype",
            "mtrl_spcl", "phase_code", "is_lb_mp", "is_led", "is_use_sku", "is_bomver_ctrl", "temp_dpart", "temp_times",
            "temp_over_dpart", "temp_over_dpart_type", "must_stir_dpart", "stir_dpart", "is_msd", "open_dpart",
            "cool_dpart", "domain_type", "std_loss_rate", "mg_type", "pcb_mtrl_type"});
        // 删除前效验数据已被引用
        addVerificationRule(new DeleteReferenceVerificationRule("bs_mf_mtrltf"));
        // Each table listed here is passed to its own delete-reference rule. Without a column map,
        // the rule is built from the table name alone.
        addVerificationRule(new DeleteReferenceVerificationRule("wms_ro_mtrl_dt"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_lpn_stock"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_wplan_mn_mtrl"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_mn_mtrl"));
        // This one-entry row maps this model's mtrl_code to prod_code. The two rules below use it
        // for tables whose column holding the material is named prod_code.
        DataRow prodCodeMap = new DataRowImpl();
        prodCodeMap.setString("mtrl_code", "prod_code");
        addVerificationRule(new DeleteReferenceVerificationRule("bs_wplan", prodCodeMap));
        addVerificationRule(new DeleteReferenceVerificationRule("pcb_prod_mi", prodCodeMap));

        // The attachment child model matches supportAtt = true on the @DataModel annotation.
        add(new ImsAttsDataModel());

        // The stencil child query is bound to :mtrl_code and :org_code, so it only returns stencil
        // rows for the parent material. stencil_name is bs_mtool.mtool_name under an alias.
        SubDataModel bsMtrlStencilModel = new SubDataModel("bs_mtrl_stencil");
        bsMtrlStencilModel.setBaseSelectSql("select bs_mtrl_stencil.* \n" +
            ",bs_mtool.mtool_name as stencil_name\n" +
            ",ims_org.org_name\n" +
            ",vi_created_name.created_name\n" +
            ",vi_updated_name.updated_name\n" +
            "from bs_mtrl_stencil \n" +
            "left join bs_mtool on bs_mtrl_stencil.org_code=bs_mtool.org_code and bs_mtrl_stencil.stencil_code=bs_mtool" +
            ".mtool_code \n" +
            "left join vi_created_name on bs_mtrl_stencil.created_by=vi_created_name.user_code \n" +
            "left join ims_org on bs_mtrl_stencil.org_code = ims_org.org_code \n" +
            "left join vi_updated_name on bs_mtrl_stencil.updated_by=vi_updated_name.user_code \n" +
            "where bs_mtrl_stencil.mtrl_code=:mtrl_code and bs_mtrl_stencil.org_code=:org_code \n");
        // New stencil rows start with bom_side 0.
        bsMtrlStencilModel.setDefaultValueProvider(values -> {
            values.setInt("bom_side", 0);
        });
        // The stencil code is checked against vi_bs_stencil with the shared flag value.
        // stencil_name is the extra column named in the rule.
        bsMtrlStencilModel.addVerificationRule(new UpdateRelationVerificationRule("stencil_code",
            "vi_bs_stencil", CoreUtils.bitOr(9L),
            new String[]{"stencil_name"}));
        add(bsMtrlStencilModel);

        // Sub-store and rack names are reached through bs_storeloc, which carries storesub_code
        // and storerack_code. A location without that row leaves all four columns null.
        SubDataModel bsStorelocMtrlModel = new SubDataModel("bs_storeloc_mtrl");
        bsStorelocMtrlModel.setBaseSelectSql("select bs_storeloc_mtrl.*,\n" +
            "bs_store.store_name, \n" +
            "bs_storeloc.storesub_code,bs_storesub.storesub_name, \n" +
            "bs_storeloc.storerack_code,bs_storerack.storerack_name, \n" +
            "ims_org.org_name, \n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name \n" +
            "from bs_storeloc_mtrl \n" +
            "left join bs_store on  bs_storeloc_mtrl.org_code = bs_store.org_code  \n" +
            "and bs_storeloc_mtrl.store_code = bs_store.store_code \n" +
            "left join bs_storeloc on bs_storeloc_mtrl.org_code = bs_storeloc.org_code \n" +
            "and bs_storeloc_mtrl.store_code = bs_storeloc.store_code and bs_storeloc_mtrl.storeloc_code = " +
            "bs_storeloc.storeloc_code \n" +
            "left join bs_storesub on bs_storeloc.org_code = bs_storesub.org_code \n" +
            "and bs_storeloc.store_code = bs_storesub.store_code and bs_storeloc.storesub_code = bs_storesub.storesub_code \n" +
            "left join bs_storerack on  bs_storeloc.org_code = bs_storerack.org_code \n" +
            "and bs_storeloc.store_code = bs_storerack.store_code and bs_storeloc.storerack_code = bs_storerack.storerack_code \n" +
            "left join ims_org on bs_storeloc_mtrl.org_code = ims_org.org_code \n" +
            "left join vi_created_name on bs_storeloc_mtrl.created_by=vi_created_name.user_code \n" +
            "left join vi_updated_name on bs_storeloc_mtrl.updated_by=vi_updated_name.user_code \n" +
            "where bs_storeloc_mtrl.mtrl_code=:mtrl_code and bs_storeloc_mtrl.org_code=:org_code \n");
        // org_code and mtrl_code are auto-filled on child rows. The conflict queries in
        // checkUpdateBsStoreLocMtrl and afterUpdateSubRowForBsStorelocMtrl depend on both columns.
        bsStorelocMtrlModel.setAutoFillColumns(new String[]{"org_code", "mtrl_code"});
        // store_code on location rows uses a flag value different from the master store_code rule,
        // and names store_name as its extra column.
        bsStorelocMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("store_code",
            "bs_store", CoreUtils.bitOr(66057L), new String[]{"store_name"}));
        // The four extra columns named here are the same ones the child query derives through the
        // bs_storeloc join.
        bsStorelocMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("storeloc_code", "bs_storeloc",
            CoreUtils.bitOr(1033L), new String[]{"storesub_code", "storesub_name", "storerack_code", "storerack_name"}));
        bsStorelocMtrlModel.setUpdateWhereColumns(new String[]{"storeloc_class"});
        add(bsStorelocMtrlModel);

        // ims_user is joined under the alias mtrl_user to supply user_name.
        SubDataModel bsMtrlUserModel = new SubDataModel("bs_mtrl_user");
        bsMtrlUserModel.setBaseSelectSql(
            " select bs_mtrl_user.*, \n" +
                " mtrl_user.user_name, \n" +
                " vi_created_name.created_name, \n" +
                " vi_updated_name.updated_name \n" +
                " from bs_mtrl_user \n" +
                " left join ims_user mtrl_user on bs_mtrl_user.user_code = mtrl_user.user_code \n" +
                " left join vi_created_name on vi_created_name.user_code = bs_mtrl_user.created_by \n" +
                " left join vi_updated_name on vi_updated_name.user_code = bs_mtrl_user.updated_by \n" +
                " where bs_mtrl_user.mtrl_code =:mtrl_code and bs_mtrl_user.org_code =:org_code \n"
        );
        // New user rows get every range code from 1 through 8 as one comma-joined string. This is
        // the same comma form that importColumnCustomConverter builds and internalExport splits.
        bsMtrlUserModel.setDefaultValueProvider(values -> {
            values.setObject("user_ctl_range",
                CoreUtils.getCommaStr(new Object[]{1, 2, 3, 4, 5, 6, 7, 8}));
        });
        // user_code must exist in ims_user; user_name is the extra column named in the rule.
        bsMtrlUserModel.addVerificationRule(
            new UpdateRelationVerificationRule("user_code", "ims_user",
                CoreUtils.bitOr(9L), new String[]{"user_name"})
        );
        add(bsMtrlUserModel);
    }

    /**
     * Only user_ctl_range is converted. Each comma-separated item in the Excel cell is mapped
     * through columnMapHelper to its stored value, checked, and re-joined with commas. An empty
     * cell, or any other column, gives an empty string. Items are not trimmed, so "a, b" passes "
     * b" with its leading space to the lookup.
     */
    public String importColumnCustomConverter(final String columnCode, final String excelValue) {
        if ("user_ctl_range".equals(columnCode)) {
            StringBuilder sBuilder = new StringBuilder();
            if (StringUtils.isNotEmpty(excelValue)) {
                String[] exceValueArr = excelValue.split(",");
                for (String excelItem : exceValueArr) {
                    // Lookup and check happen per item, so the first item with no mapping stops
                    // the whole cell. Later items are not examined.
                    String colValue = columnMapHelper.getColumnValue(columnCode, excelItem);
                    columnMapHelper.checkColumnValue(columnCode, colValue);
                    // A comma is added only before the second and later items, so the result never
                    // starts or ends with a separator.
                    if (sBuilder.length() > 0) {
                        sBuilder.append(",");
                    }
                    sBuilder.append(colValue);
                }
            }
            return sBuilder.toString();
        }
        return "";
    }

    @Override
    protected void existsAndDelete(String tableName, DataRow dataRow) {
        if (BsUtils.checkColumnEquals(dataRow, "_update_type_", "insert")) {
            return;
        }
        super.existsAndDelete(tableName, dataRow);
    }

    /**
     * Runs beforeExport, then the export helper with a per-column callback, then afterExport. The
     * callback only handles the user_ctl_range column of the bs_mtrl_user child model when it is
     * column-mapped. It splits the stored codes on commas and joins their display names with
     * commas. For every other column the callback returns null.
     */
    protected void internalExport(Params exportParams, HttpServletResponse response) {
        beforeExport(exportParams, response);
        exportHelper.export(this, exportParams, response, eventObject -> {
            // The model test uses reference equality against the registered child model, so only
            // the bs_mtrl_user instance built in the constructor matches.
            if (eventObject.getModel() == getModel("bs_mtrl_user")
                && eventObject.isColumnMap() && "user_ctl_range".equals(eventObject.getColumnCode())) {
                StringBuilder sBuilder = new StringBuilder();
                String val = eventObject.getDataRow().getString("user_ctl_range");
                String[] values = val.split(",");
                for (String item : values) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append(",");
                    }
                    sBuilder.append(columnMapHelper.getColumnValueName("user_ctl_range", item));
                }
                return sBuilder.toString();
            }
            return null;
        });
        afterExport(exportParams);
    }

    @Override
    protected void beforeImportRow(final AbstractModel model, final ModelDto modelDto, final DataRow dataRow) {
        super.beforeImportRow(model, modelDto, dataRow);
        // 物料主表才需要验证
        if ("bs_mtrl".equals(model.getModelCode())) {
            // domain_type 不为 1 时图号必须为空
            if (dataRow.existsAndNotEmpty("draw_no")
                && 1 != dataRow.getInt("domain_type")) {
                String tname = messageHelper.getColumn("domain_type");
                String tvalName = columnMapHelper.getColumnValueName("domain_type", dataRow.getInt("domain_type"));
                String tempName = messageHelper.getColumn("draw_no");
                throw new BusinessException(messageHelper.getAsFormat("common.condition.value.must.empty", new Object[]{tname,
                    tvalName, tempName}));
            }
            // 验证PCB物料数据
            if (2 == dataRow.getInt("domain_type")) {
                // typeMap ties each pcb_mtrl_type from 1 to 8 to the numeric columns that type
                // needs. For example, type 4 requires ink_wait_time, open_shelf_time, min_visc and
                // max_visc. Types 1, 2 and 6 all include mtrl_wastage. A type outside 1–8 has no
                // entry and skips this block.
                Map<Integer, String[]> typeMap = new HashMap<>(16);
                typeMap.put(1,
                    new String[]{"pp_length", "pp_width", "pp_thick", "mtrl_wastage"});
                typeMap.put(2,
                    new String[]{"copper_length", "copper_width", "copper_thick", "mtrl_wastage"});
                typeMap.put(3,
                    new String[]{"board_copper_thick", "board_length", "board_width", "board_thick"});
                typeMap.put(4,
                    new String[]{"ink_wait_time", "open_shelf_time", "min_visc", "max_visc"});
                typeMap.put(5,
                    new String[]{"resin_temp_dpart", "resin_temp_times", "resin_cool_dpart"});
                typeMap.put(6,
                    new String[]{"film_length", "film_width", "film_thick", "frozen_qty", "thaw_time", "mtrl_wastage"});
                typeMap.put(7,
                    new String[]{"plate_length", "plate_width"});
                typeMap.put(8,
                    new String[]{"flake_length", "flake_width"});
                int pcbMtrlType = dataRow.getInt("pcb_mtrl_type");
                if (typeMap.keySet().contains(pcbMtrlType)) {
                    for (String columnCode : typeMap.get(pcbMtrlType)) {
                        // resin_temp_times and frozen_qty are checked with one flag value and
                        // every other listed column with another. Both use the range 0 to
                        // DbConstants.QTY_MAX_VALUE.
                        if ("resin_temp_times".equals(columnCode) || "frozen_qty".equals(columnCode)) {
                            checkHelper.checkNumberDataRow(dataRow, columnCode, messageHelper.getColumn(columnCode),
                                33280L,
                                BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
                        } else {
                            checkHelper.checkNumberDataRow(dataRow, columnCode, messageHelper.getColumn(columnCode),
                                512L,
                                BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
                        }
                    }
                }
            }
            // For any mtrl_ptype other than 2 or 3, five conditions are tested in order.
            // phase_code must be empty, std_warn_fpy and std_warn_fr must be 0, and is_sample_qc
            // and is_lb_mp must not be "y". The first one that fails raises, so a row breaking
            // several rules reports only the earliest.
            int mtrlpType = dataRow.getInt("mtrl_ptype");
            // 物料类型不为成品和自制件时的校验
            if (!Arrays.asList(new Integer[]{2, 3})
                .contains(mtrlpType)) {
                String ptypeName = messageHelper.getColumn("mtrl_ptype");
                String ptypeValue = columnMapHelper.getColumnValueName("mtrl_ptype", mtrlpType);
                // isValidValue is the display name of "n" in the is_valid column map. It fills the
                // required-value slot for the two y/n flags. The numeric checks put the literal
                // "0" there.
                String isValidValue = columnMapHelper.getColumnValueName("is_valid", "n");
                if (dataRow.existsAndNotEmpty("phase_code")) {
                    String fieldName = messageHelper.getColumn("phase_code");
                    throw new BusinessException(messageHelper.getAsFormat("common.condition.value.must.empty", new Object[]{ptypeName,
                        ptypeValue, fieldName}));
                }
                if (NumberUtils.notEqual(dataRow.getNumeric("std_warn_fpy"), BigDecimal.ZERO)) {
                    String fieldName = messageHelper.getColumn("std_warn_fpy");
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0167", new Object[]{ptypeName, ptypeValue,
                        fieldName, String.valueOf(0)}));
                }
                if (NumberUtils.notEqual(dataRow.getNumeric("std_warn_fr"), BigDecimal.ZERO)) {
                    String fieldName = messageHelper.getColumn("std_warn_fr");
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0167", new Object[]{ptypeName, ptypeValue,
                        fieldName, String.valueOf(0)}));
                }
                if ("y".equals(dataRow.getString("is_sample_qc"))) {
                    String fieldName = messageHelper.getColumn("is_sample_qc");
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0167", new Object[]{ptypeName, ptypeValue,
                        fieldName, isValidValue}));
                }
                if ("y".equals(dataRow.getString("is_lb_mp"))) {
                    String fieldName = messageHelper.getColumn("is_lb_mp");
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0167", new Object[]{ptypeName, ptypeValue,
                        fieldName, isValidValue}));
                }
            }
        }
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());

        if (event.getModel() == this) {
            if (isInsert || isUpdate) {
                // The material's type values are read through the ...OrOld helpers, while the
                // exists checks further down test whether a column was sent in this row. Both
                // forms are used on purpose, to tell submitted fields apart from the values being
                // checked.
                int mtrlPtype = DataRowUtils.getIntOrOld(currentRow, "mtrl_ptype");
                int mtrlSpcl = DataRowUtils.getIntOrOld(currentRow, "mtrl_spcl");
                int mgType = DataRowUtils.getIntOrOld(currentRow, "mg_type");
                boolean isSgMtrl = Arrays.asList(new Integer[]{2, 3})
                    .contains(mtrlSpcl);
                boolean isMsd = "y".equals(DataRowUtils.getStringOrOld(currentRow, "is_msd"));
                boolean isPcb = 2 == DataRowUtils
                    .getIntOrOld(currentRow, "domain_type");
                boolean isInk = 4 == DataRowUtils.getIntOrOld(currentRow,
                    "pcb_mtrl_type");
                // 条码管理类型为 2、3 时不能是特殊物料或MSD物料
                if (Arrays.asList(new Integer[]{2, 3})
                    .contains(mgType)) {
                    String mtrlSpclMsg = columnMapHelper.getColumnValueName("mtrl_spcl", mtrlSpcl);
                    BusinessAssertion.isFalse(isSgMtrl, messageHelper.getAsFormat("bs.msg.0195", new Object[]{mtrlSpclMsg}));
                    String isMsdMsg = messageHelper.getColumn("is_msd");
                    BusinessAssertion.isFalse(isMsd, messageHelper.getAsFormat("bs.msg.0195", new Object[]{isMsdMsg}));
                }
                // Only a submitted but empty erp_mtrl_code is filled, with the material code. If
                // the column was not sent at all, it is left as it is.
                if (currentRow.existsAndIsEmpty("erp_mtrl_code")) {
                    currentRow.setObject("erp_mtrl_code", DataRowUtils.getStringOrOld(currentRow, "mtrl_code"));
                }
                // 变更LED信息或SKU使用标识或是否有BOM版本管理
                if (currentRow.exists("is_led") || currentRow.exists("is_use_sku") || currentRow.exists("is_bomver_ctrl")) {
                    checkUpdateLedOrSkuOrBom(currentRow);
                }
                // The min/max stock check runs when either quantity is sent with a value.
                if (currentRow.existsAndNotEmpty("min_sk_qty") || currentRow.existsAndNotEmpty("max_sk_qty")) {
                    checkUpdateSkQty(currentRow);
                }
                // Finished and self-made materials (mtrl_ptype 3 or 2) must carry phase_code and
                // is_lb_mp. The same pair of type codes decides whether operatorParallelTable
                // keeps bs_mtrl_smt.
                if (3 == mtrlPtype || 2 == mtrlPtype) {
                    checkProdData(currentRow);
                }
                if (isMsd) {
                    checkMsdMtrlData(currentRow, event.getUpdateType());
                }
                // Only an update that sends a non-empty mg_type is checked against stock and issue
                // history. An insert never runs these database queries.
                if (isUpdate && currentRow.existsAndNotEmpty("mg_type")) {
                    checkUpdateMgType(currentRow);
                }
                // Both branches end in checkBaseData, because checkSgMtrlData calls it as its last
                // step. Special materials get their type-specific rules on top of the common
                // ranges.
                if (isSgMtrl) {
                    checkSgMtrlData(currentRow);
                } else {
                    checkBaseData(currentRow);
                }
                // The phase check runs only when phase_code is sent with a value. It reads the
                // phase type from bs_phase.
                if (currentRow.existsAndNotEmpty("phase_code")) {
                    checkPhaseTypeOrOrSkuOrBom(currentRow);
                }
                // The viscosity pair is checked only for PCB materials (domain_type 2) whose PCB
                // type is 4, which is the type that requires min_visc and max_visc on import.
                if (isPcb && isInk) {
                    checkUpdateVisc(currentRow);
                }
                // Called after every check above has passed, so the extension tables change only
                // for a row that is fully valid.
                operatorParallelTable(currentRow);
            }
            if (isDelete) {
                // Each parallel table goes through existsAndDelete. The insert guard there does
                // not apply, since this row's type is delete.
                for (String parallelTableName : getParallelTables()) {
                    existsAndDelete(parallelTableName, currentRow);
                }
            }
        } else {
            // A child row is checked only when it is an insert carrying _import_type_. The parent
            // bs_mtrl row is looked up by org_code and mtrl_code through checkHelper.checkData.
            if (currentRow.exists("_import_type_") && isInsert) {
                DataRow checkParams = new DataRowImpl();
                BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, currentRow, new String[]{"org_code", "mtrl_code"});
                DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, 1L);
                // Only stencil child rows get the further check that the material may carry a
                // stencil.
                if (event.getModel() == getModel("bs_mtrl_stencil")) {
                    checkMtrlByStencil(bsMtrlRow);
                }

            }
        }
    }

    /**
     * Goes through each header row that is an insert or update and has a nested bs_storeloc_mtrl
     * table. Each of its insert or update rows is checked for class conflicts against rows already
     * in the database. Rows marked for delete, and headers without that nested table, are skipped.
     */
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        dataTable.forEach(hdRow -> {
            if (isInsertOrUpdate(hdRow) && hdRow.exists("bs_storeloc_mtrl")) {
                DataTable storelocMtrlTable = hdRow.getObject("bs_storeloc_mtrl", DataTable.class);
                storelocMtrlTable.forEach(slMtrlRow -> {
                    if (isInsertOrUpdate(slMtrlRow)) {
                        checkUpdateBsStoreLocMtrl(slMtrlRow);
                    }
                });
            }
        });
    }

    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        // Store-location rows are the only child rows handled after each row update. Every other
        // model returns at once.
        if (event.getModel() == getModel("bs_storeloc_mtrl")) {
            afterUpdateSubRowForBsStorelocMtrl(event);
        }
    }

    protected void afterImport(DataRow importParams, DataRow result) {
        // Work is done only when step is "import". The location-class checks run only for a
        // virtual import of bs_storeloc_mtrl. rebuildResult runs for every import step, virtual or
        // not.
        if ("import".equals(importParams.getString("step"))) {
            String importModeCode = importParams.getString("model_code");
            boolean isVirtualImport = "y".equals(importParams.getString("virtual_import"));
            if (isVirtualImport && "bs_storeloc_mtrl".equals(importModeCode)) {
                DataTable importExcelData = result.getObject("result_data", DataTable.class);
                DataTable gridDataTable = importParams.getObject("bs_storeloc_mtrl", DataTable.class);
                // Rows are checked in Excel order, and a row flagged here drops out of the checks
                // for later rows. For example, row A of class 1 and row B of class 3 in the same
                // store: A is flagged first because B still has no error, then B passes its
                // class-1 check because A now has one. Only rows still free of errors are checked
                // at all.
                importExcelData.forEach(storeLocRow -> {
                    if (storeLocRow.notExistsOrIsEmpty("_error_message_")) {
                        checkImportBsStorelocMtrl(storeLocRow, importExcelData, gridDataTable);
                    }
                });
            }
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * 校验特殊物料数据
     *
     * @param dataRow 前段表格数据
     */
    private void checkSgMtrlData(DataRow dataRow) {
        // Both values come through the ...OrOld helpers, so the mtrl_spcl and sr_type rules below
        // use the merged state even when only one of them is sent.
        int mtrlSpcl = DataRowUtils.getIntOrOld(dataRow, "mtrl_spcl");
        int srType = DataRowUtils.getIntOrOld(dataRow, "sr_type");
        // The listed columns are copied into checkRow, and every number check below runs on
        // checkRow, not on dataRow. vi_l_lim and vi_h_lim are not copied; they are read from
        // dataRow in the limit check further down.
        DataRow checkRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkRow, dataRow, new String[]{"mtrl_spcl", "sr_type", "temp_dpart",
            "temp_times", "temp_over_dpart", "temp_over_dpart_type", "stir_dpart", "must_stir_dpart", "cool_dpart",
            "open_dpart"});
        // open_dpart is always checked here, from 0 to 99999999, with a flag value different from
        // the one checkBaseData uses for the same column.
        checkHelper.checkNumberDataRow(checkRow, "open_dpart",
            65537L,
            BigDecimal.ZERO, BigDecimal.valueOf(99999999));
        // mtrl_spcl 为 3 时 sr_type 只能为 1
        if (3 == mtrlSpcl) {
            // mtrl_spcl 3 allows only sr_type 1, and then checks must_stir_dpart with a single
            // flag value and no range. So sr_type 2 can pass only with mtrl_spcl 2.
            if (1 != srType) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.condition.stat.not.opt", new Object[]{
                    checkHelper.getColumnNameAndValue(checkRow, "mtrl_spcl"), checkHelper.getColumnNameAndValue(checkRow, "sr_type")}));
            } else {
                checkHelper.checkNumberDataRow(checkRow, "must_stir_dpart", 16384L);
            }
        }

        if (2 == mtrlSpcl) {
            // For mtrl_spcl 2 with sr_type 1, temp_dpart must lie between 0 and 1000.
            if (1 == srType) {
                checkHelper.checkNumberDataRow(checkRow, "temp_dpart",
                    65536L,
                    BigDecimal.ZERO, BigDecimal.valueOf(1000));
            }
        }
        // sr_type 2 checks temp_dpart, temp_times, temp_over_dpart and cool_dpart with one flag
        // value and no range. It also requires temp_over_dpart_type to be 0, which is the default
        // from the constructor. Any other value raises the not-allowed message naming sr_type and
        // temp_over_dpart_type.
        if (2 == srType) {
            checkHelper.checkNumberDataRow(checkRow, "temp_dpart", 16384L);
            checkHelper.checkNumberDataRow(checkRow, "temp_times", 16384L);
            checkHelper.checkNumberDataRow(checkRow, "temp_over_dpart", 16384L);
            if (0 !=
                checkRow.getInt("temp_over_dpart_type")) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.condition.stat.not.opt", new Object[]{
                    checkHelper.getColumnNameAndValue(checkRow, "sr_type"), checkHelper.getColumnNameAndValue(checkRow, "temp_over_dpart_type")}));
            }
            checkHelper.checkNumberDataRow(checkRow, "cool_dpart", 16384L);
        } else {
            // For any sr_type other than 2, there are fixed ranges: temp_times 1–100,
            // temp_over_dpart 0–10000000 and cool_dpart 0–10000000. temp_dpart is checked again
            // for mtrl_spcl 2.
            checkHelper.checkNumberDataRow(checkRow, "temp_times", 34816L,
                BigDecimal.ONE, BigDecimal.valueOf(100));
            checkHelper.checkNumberDataRow(checkRow, "temp_over_dpart", 65536L,
                BigDecimal.ZERO, BigDecimal.valueOf(10000000));
            checkHelper.checkNumberDataRow(checkRow, "cool_dpart",
                65537L,
                BigDecimal.ZERO, BigDecimal.valueOf(10000000));
            if (2 == mtrlSpcl) {
                checkHelper.checkNumberDataRow(checkRow, "temp_dpart", 65536L,
                    BigDecimal.ZERO, BigDecimal.valueOf(1000));
            }
        }
        // 校验 vi_l_lim 不大于 vi_h_lim
        if (dataRow.existsAndNotEmpty("vi_l_lim") || dataRow.existsAndNotEmpty("vi_h_lim")) {
            // Both limits are read merged, but the error blames whichever column was sent. For
            // example, sending vi_l_lim 10 against a stored vi_h_lim 5 raises less-or-equal, with
            // the low limit named first. Sending only vi_h_lim 5 against a stored vi_l_lim 10
            // raises greater-or-equal instead. Equal limits pass.
            BigDecimal minLim = DataRowUtils.getNumericOrOld(dataRow, "vi_l_lim");
            BigDecimal maxLim = DataRowUtils.getNumericOrOld(dataRow, "vi_h_lim");
            if (NumberUtils.notEqual(minLim, maxLim)) {
                String minMsg = messageHelper.getColumn("vi_l_lim") + messageHelper.get("common.colon") + NumberUtils.toStr(minLim);
                String maxMsg = messageHelper.getColumn("vi_h_lim") + messageHelper.get("common.colon") + NumberUtils.toStr(maxLim);
                if (dataRow.exists("vi_l_lim") && NumberUtils.greater(minLim, maxLim)) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.less.equal", new Object[]{minMsg,
                        maxMsg}));
                }
                if (dataRow.exists("vi_h_lim") && NumberUtils.less(maxLim, minLim)) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.equal", new Object[]{maxMsg,
                        minMsg}));
                }
            }
        }
        // The common range checks also run for special materials, on dataRow and only for columns
        // sent with a value.
        checkBaseData(dataRow);
    }

    /**
     * 校验MSD物料数据
     *
     * @param dataRow 物料数据行
     * @param updateType 更新类型
     */
    private void checkMsdMtrlData(DataRow dataRow, String updateType) {
        // Called only when the merged is_msd is "y". The insert and update flags decide whether
        // missing MSD codes are an error.
        boolean isInsert = "insert".equals(updateType);
        boolean isUpdate = "update".equals(updateType);
        String mtrlCode = DataRowUtils.getStringOrOld(dataRow, "mtrl_code");
        int mtrlSpcl = DataRowUtils.getIntOrOld(dataRow, "mtrl_spcl");
        // An MSD material cannot also be a special material (mtrl_spcl 2 or 3). This matches
        // operatorParallelTable, where bs_mtrl_msd and bs_mtrl_sr would otherwise each delete the
        // other's row.
        boolean isSpGlue = Arrays.asList(new Integer[]{2, 3}).contains(mtrlSpcl);
        if (isSpGlue) {
            String mtrlSpclMsg = columnMapHelper.getColumnValueName("mtrl_spcl", mtrlSpcl);
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0170", new Object[]{mtrlCode, mtrlSpclMsg}));
        }
        // 新增时必须维护 msd_lv_code 和 msd_si_code
        if (isInsert) {
            BusinessAssertion.isTrue(dataRow.existsAndNotEmpty("msd_lv_code"),
                messageHelper.getAsFormat("bs.msg.0870", new Object[]{mtrlCode, messageHelper.getColumn("msd_lv_code")}));
            BusinessAssertion.isTrue(dataRow.existsAndNotEmpty("msd_si_code"),
                messageHelper.getAsFormat("bs.msg.0870", new Object[]{mtrlCode, messageHelper.getColumn("msd_si_code")}));
        }
        // On update, a code is checked only if it was sent. Leaving it out keeps the stored value,
        // while sending it empty is refused.
        if (isUpdate) {
            if (dataRow.exists("msd_lv_code")) {
                BusinessAssertion.isTrue(dataRow.existsAndNotEmpty("msd_lv_code"),
                    messageHelper.getAsFormat("bs.msg.0870", new Object[]{mtrlCode, messageHelper.getColumn("msd_lv_code")}));
            }
            if (dataRow.exists("msd_si_code")) {
                BusinessAssertion.isTrue(dataRow.existsAndNotEmpty("msd_si_code"),
                    messageHelper.getAsFormat("bs.msg.0870", new Object[]{mtrlCode, messageHelper.getColumn("msd_si_code")}));
            }
        }
    }

    /**
     * 校验产品料数据
     *
     * @param dataRow 物料数据行
     */
    private void checkProdData(DataRow dataRow) {
        // The material code is read only to label the error. Both checks use the merged values, so
        // a value already stored satisfies them.
        String mtrlCode = DataRowUtils.getStringOrOld(dataRow, "mtrl_code");
        if (StringUtils.isBlank(DataRowUtils.getStringOrOld(dataRow, "phase_code"))) {
            String phaseCodeName = messageHelper.getColumn("phase_code");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0872", new Object[]{mtrlCode, phaseCodeName}));
        }
        if (StringUtils.isBlank(DataRowUtils.getStringOrOld(dataRow, "is_lb_mp"))) {
            String isLbMpName = messageHelper.getColumn("is_lb_mp");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0872", new Object[]{mtrlCode, isLbMpName}));
        }
    }

    /**
     * 校验最小安全库存和最大安全库存数量
     *
     * @param dataRow 物料数据行
     */
    private void checkUpdateSkQty(DataRow dataRow) {
        // Both quantities are merged values. Equal values return at once, before any messages are
        // built.
        BigDecimal minSkQty = DataRowUtils.getNumericOrOld(dataRow, "min_sk_qty");
        BigDecimal maxSkQty = DataRowUtils.getNumericOrOld(dataRow, "max_sk_qty");

        if (NumberUtils.equal(minSkQty, maxSkQty)) {
            return;
        }

        String minMsg = messageHelper.getColumn("min_sk_qty") + messageHelper.get("common.colon") +
            NumberUtils.toStr(minSkQty);
        String maxMsg = messageHelper.getColumn("max_sk_qty") + messageHelper.get("common.colon") +
            NumberUtils.toStr(maxSkQty);

        // 最小安全库存
        if (dataRow.exists("min_sk_qty") && NumberUtils.greater(minSkQty, maxSkQty)) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.less.equal", new Object[]{minMsg,
                maxMsg}));
        }

        // 最大安全库存
        if (dataRow.exists("max_sk_qty") && NumberUtils.less(maxSkQty, minSkQty)) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.equal", new Object[]{maxMsg,
                minMsg}));
        }
    }

    /**
     * 当更新LED信息或SKU使用标识或是否有BOM版本管理时校验LED信息，SKU使用标识，是否有BOM版本管理
     *
     * @param dataRow 物料数据行
     */
    private void checkUpdateLedOrSkuOrBom(DataRow dataRow) {
        // All three flags are merged, so a change to one is tested against the stored values of
        // the others.
        String isLed = DataRowUtils.getStringOrOld(dataRow, "is_led");
        String isSku = DataRowUtils.getStringOrOld(dataRow, "is_use_sku");
        String isBomverCtrl = DataRowUtils.getStringOrOld(dataRow, "is_bomver_ctrl");
        String mtrlCode = DataRowUtils.getStringOrOld(dataRow, "mtrl_code");
        // 此物料为LED物料，必须启用SKU使用标识
        if ("y".equals(isLed) && !"y".equals(isSku)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0868", new Object[]{mtrlCode}));
        }
        // 此物料未启用SKU使用标识，不能有BOM版本管理
        if ("n".equals(isSku) && "y".equals(isBomverCtrl)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0869", new Object[]{mtrlCode}));
        }
    }

    /**
     * 修改条码管理类型时，校验物料是否有库存或最后一笔出库标签未用完
     *
     * @param updateRow 物料数据行
     */
    private void checkUpdateMgType(DataRow updateRow) {
        // org_code and mtrl_code are gathered into queryParams, which both queries below bind.
        DataRow queryParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, updateRow, new String[]{"org_code", "mtrl_code"});
        String mtrlCode = queryParams.getString("mtrl_code");
        // 如果物料在仓库则返回错误
        String querySql = "select 1 from bs_lpn_stock a where a.org_code =:org_code and a.mtrl_code =:mtrl_code and a" +
            ".lpn_qty > 0 \n";
        // Any bs_lpn_stock row for this material with lpn_qty above zero blocks the mg_type change
        // with bs.msg.0971.
        boolean existStockFlag = masterDaoHelper.hasData(querySql, queryParams);
        BusinessAssertion.isFalse(existStockFlag,
            messageHelper.getAsFormat("bs.msg.0971", new Object[]{mtrlCode}));


        // 取该物料最后一笔出库记录
        String queryMnLpnSql = " select a.org_code,a.mtrl_code,a.lpn_out_stat,a.lpn_mp_stat \n" +
            "from bs_mn_lpn a \n" +
            "where a.org_code =:org_code \n" +
            "and a.mtrl_code =:mtrl_code \n" +
            "order by a.mn_out_date desc \n";
        // The issue records are sorted newest mn_out_date first, and selectOne is used on that
        // sorted query.
        DataRow lastMnLpnRow = masterDaoHelper.selectOne(queryMnLpnSql, queryParams);

        // A material with no issue record passes at this point.
        if (lastMnLpnRow == null) {
            return;
        }

        // lpn_out_stat 为 1 时需进一步校验使用状态
        if (lastMnLpnRow.getInt("lpn_out_stat") == 1) {
            int lpnMpStat = lastMnLpnRow.getInt("lpn_mp_stat");

            boolean isUnknownOrUsedUp = 0 == lpnMpStat
                || 3 == lpnMpStat;

            // lpn_mp_stat 为 0 或 3 时才允许修改，否则返回错误
            BusinessAssertion.isTrue(isUnknownOrUsedUp,
                messageHelper.getAsFormat("bs.msg.0971", new Object[]{mtrlCode}));
        }
    }

    /**
     * 校验同一仓库下该物料其他库位的库位类型是否冲突
     *
     * @param currentRow 库位物料数据行
     */
    private void checkUpdateBsStoreLocMtrl(DataRow currentRow) {
        // Values are merged from the row. The query params also copy storeloc_code, so the query
        // below leaves out the row's own location and a row never conflicts with itself.
        String mtrlCode = DataRowUtils.getStringOrOld(currentRow, "mtrl_code");
        String storeCode = DataRowUtils.getStringOrOld(currentRow, "store_code");
        int storelocClass = DataRowUtils.getIntOrOld(currentRow, "storeloc_class");
        DataRow queryParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, currentRow, new String[]{"org_code", "mtrl_code", "store_code",
            "storeloc_code"});
        // One query text serves all three rules, and only the storeloc_class parameter changes
        // between them. It may be a single value or a list, which the IN clause accepts.
        String querySql = "select 1 from bs_storeloc_mtrl \n" +
            "where org_code =:org_code \n" +
            "and mtrl_code =:mtrl_code \n" +
            "and store_code =:store_code \n" +
            "and storeloc_code <>:storeloc_code \n" +
            "and storeloc_class in (:storeloc_class) \n";

        // 库位类型为 1 时，其他库位不能为类型 3
        if (1 == storelocClass) {
            queryParams.setObject("storeloc_class", 3);
            if (masterDaoHelper.hasData(querySql, queryParams)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0315", new Object[]{mtrlCode, storeCode}));
            }
        }

        // 库位类型为 2 或 3 时，其他库位不能为类型 2 或 3
        if (2 == storelocClass ||
            3 == storelocClass) {
            List<Integer> locClassList = new ArrayList<>(3);
            locClassList.add(3);
            locClassList.add(2);
            // For class 3, this list check runs before the class-1 check. So a store that already
            // has another class 2 or 3 location reports bs.msg.0316 first.
            queryParams.setObject("storeloc_class", locClassList);
            if (masterDaoHelper.hasData(querySql, queryParams)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0316", new Object[]{mtrlCode, storeCode}));
            }
        }

        // 库位类型为 3 时，其他库位不能为类型 1
        if (3 == storelocClass) {
            queryParams.setObject("storeloc_class", 1);
            if (masterDaoHelper.hasData(querySql, queryParams)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0315", new Object[]{mtrlCode, storeCode}));
            }
        }
    }

    /**
     * 校验物料是否可以设定钢网
     *
     * @param bsMtrlRow 物料数据行
     */
    private void checkMtrlByStencil(DataRow bsMtrlRow) {
        // mtrl_spcl 为 4 时不用验证
        if (4 == bsMtrlRow.getInt("mtrl_spcl")) {
            // mtrl_spcl 4 skips both stencil checks.
            return;
        }
        // Otherwise the material must have mtrl_ptype 2 or 3 and phase_type 2. Both are tested
        // with checkHelper.checkStat on the parent row, labelled by mtrl_code.
        checkHelper.checkStat(bsMtrlRow, "mtrl_code", "mtrl_ptype", new int[]{2, 3});
        checkHelper.checkStat(bsMtrlRow, "mtrl_code", "phase_type", 2);
    }

    private void checkBaseData(DataRow currentRow) {
        // Each column is range-checked only when it is sent with a value, so stored values are not
        // checked again here. All columns share one flag value except temp_times, which has its
        // own flag value and a 0–100 range.
        if (currentRow.existsAndNotEmpty("temp_dpart")) {
            checkHelper.checkNumberDataRow(currentRow, "temp_dpart",
                2049L,
                BigDecimal.ZERO, BigDecimal.valueOf(1000));
        }
        if (currentRow.existsAndNotEmpty("temp_times")) {
            checkHelper.checkNumberDataRow(currentRow, "temp_times",
                34817L,
                BigDecimal.ZERO, BigDecimal.valueOf(100));
        }
        if (currentRow.existsAndNotEmpty("temp_over_dpart")) {
            checkHelper.checkNumberDataRow(currentRow, "temp_over_dpart",
                2049L,
                BigDecimal.ZERO, BigDecimal.valueOf(10000000));
        }
        if (currentRow.existsAndNotEmpty("stir_dpart")) {
            checkHelper.checkNumberDataRow(currentRow, "stir_dpart",
                2049L,
                BigDecimal.ZERO, BigDecimal.valueOf(10000000));
        }
        if (currentRow.existsAndNotEmpty("open_dpart")) {
            checkHelper.checkNumberDataRow(currentRow, "open_dpart",
                2049L,
                BigDecimal.ZERO, BigDecimal.valueOf(99999999));
        }
        if (currentRow.existsAndNotEmpty("cool_dpart")) {
            checkHelper.checkNumberDataRow(currentRow, "cool_dpart",
                2049L,
                BigDecimal.ZERO, BigDecimal.valueOf(10000000));
        }
        // must_stir_dpart allows up to 100000000, ten times the limit of stir_dpart and
        // cool_dpart.
        if (currentRow.existsAndNotEmpty("must_stir_dpart")) {
            checkHelper.checkNumberDataRow(currentRow, "must_stir_dpart",
                2049L,
                BigDecimal.ZERO, BigDecimal.valueOf(100000000));
        }
    }

    private void checkImportBsStorelocMtrl(DataRowImpl storelocRow, DataTable importExcelData, DataTable gridDataTable) {
        // 判断库位、物料对照是否有重复的唯一键
        String importKeyColumnValue = checkHelper.getColumnNameAndValue(storelocRow, new String[]{"store_code",
            "storeloc_code"});
        boolean existDataFlag = gridDataTable.stream().anyMatch(gridRow ->
            checkHelper.getColumnNameAndValue(gridRow, new String[]{"store_code", "storeloc_code"}).equals(importKeyColumnValue));
        if (existDataFlag) {
            storelocRow.setObject("_error_message_",
                checkHelper.getColumnExistsMsg(storelocRow, new String[]{"store_code", "storeloc_code"}));
            return;
        }

        int storelocClass = storelocRow.getInt("storeloc_class");
        String mtrlCode = storelocRow.getString("mtrl_code");
        String storeCode = storelocRow.getString("store_code");
        String storeLocCode = storelocRow.getString("storeloc_code");
        // 库位类型为 1 时，同仓库其他库位不能为类型 3
        if (1 == storelocClass) {
            boolean existDefaultFlag = importExcelData.stream().anyMatch(importDataRow -> importDataRow.notExistsOrIsEmpty(
                "_error_message_")
                && importDataRow.getString("store_code").equals(storeCode)
                && !importDataRow.getString("storeloc_code").equals(storeLocCode)
                && importDataRow.getInt("storeloc_class") == 3
            );
            if (!existDefaultFlag) {
                existDefaultFlag = gridDataTable.stream().anyMatch(gridDataRow ->
                    gridDataRow.getString("store_code").equals(storeCode)
                        && !gridDataRow.getString("storeloc_code").equals(storeLocCode)
                        && gridDataRow.getInt("storeloc_class") == 3);
            }
            if (existDefaultFlag) {
                storelocRow.setString("_error_message_",
                    messageHelper.getAsFormat("bs.msg.0315", new Object[]{mtrlCode, storeCode}));
                return;
            }
        }

        // 库位类型为 2 或 3 时，同仓库其他库位不能为类型 2 或 3
        if (2 == storelocClass ||
            3 == storelocClass) {
            boolean existDefaultFlag = importExcelData.stream().anyMatch(importDataRow -> importDataRow.notExistsOrIsEmpty(
                "_error_message_")
                && importDataRow.getString("store_code").equals(storeCode)
                && !importDataRow.getString("storeloc_code").equals(storeLocCode)
                && (importDataRow.getInt("storeloc_class") == 2
                || importDataRow.getInt("storeloc_class") == 3)
            );

            if (!existDefaultFlag) {
                existDefaultFlag = gridDataTable.stream().anyMatch(gridDataRow ->
                    gridDataRow.getString("store_code").equals(storeCode)
                        && !gridDataRow.getString("storeloc_code").equals(storeLocCode)
                        && (gridDataRow.getInt("storeloc_class") == 2
                        || gridDataRow.getInt("storeloc_class") == 3)
                );
            }
            if (existDefaultFlag) {
                storelocRow.setString("_error_message_",
                    messageHelper.getAsFormat("bs.msg.0316", new Object[]{mtrlCode, storeCode}));
                return;
            }
        }

        // 库位类型为 3 时，同仓库其他库位不能为类型 1
        if (3 == storelocClass) {
            boolean existAppointFlag = importExcelData.stream().anyMatch(importDataRow -> importDataRow.notExistsOrIsEmpty(
                "_error_message_")
                && importDataRow.getString("store_code").equals(storeCode)
                && !importDataRow.getString("storeloc_code").equals(storeLocCode)
                && importDataRow.getInt("storeloc_class") == 1
            );
            if (!existAppointFlag) {
                existAppointFlag = gridDataTable.stream().anyMatch(gridDataRow ->
                    gridDataRow.getString("store_code").equals(storeCode)
                        && !gridDataRow.getString("storeloc_code").equals(storeLocCode)
                        && gridDataRow.getInt("storeloc_class") == 1);
            }
            if (existAppointFlag) {
                storelocRow.setString("_error_message_",
                    messageHelper.getAsFormat("bs.msg.0315", new Object[]{mtrlCode, storeCode}));
            }
        }
    }

    /**
     * 更新平行表数据
     *
     * @param dataRow 物料数据行
     */
    private void operatorParallelTable(DataRow dataRow) {
        // All five decisions use merged values, so each extension table follows the material's
        // full state and not just the columns sent. Deletes of new rows do nothing because of the
        // existsAndDelete override.
        boolean isMsdMtrl = "y".equals(DataRowUtils.getStringOrOld(dataRow, "is_msd"));
        int mtrlSpcl = DataRowUtils.getIntOrOld(dataRow, "mtrl_spcl");
        int mtrlPtype = DataRowUtils.getIntOrOld(dataRow, "mtrl_ptype");
        int domainType = DataRowUtils.getIntOrOld(dataRow, "domain_type");
        boolean isSgMtrl = 2 == mtrlSpcl ||
            3 == mtrlSpcl;
        boolean isProductOrSelf = 3 == mtrlPtype ||
            2 == mtrlPtype;
        boolean isMachaine = 1 == domainType;
        boolean isPcb = 2 == domainType;

        // 是否为MSD物料
        if (isMsdMtrl) {
            // 保存时新增MSD相关资料，删除特殊物料相关资料
            insertOrUpdate("bs_mtrl_msd", dataRow);
            existsAndDelete("bs_mtrl_sr", dataRow);
        } else {
            // 删除MSD资料
            existsAndDelete("bs_mtrl_msd", dataRow);
        }

        // 是否为特殊物料
        if (isSgMtrl) {
            // 保存时新增特殊物料相关资料，删除MSD相关资料
            insertOrUpdate("bs_mtrl_sr", dataRow);
            existsAndDelete("bs_mtrl_msd", dataRow);
        } else {
            existsAndDelete("bs_mtrl_sr", dataRow);
        }

        // 成品/自制件，或标准损耗率不为0时，保存物料补充信息
        if (isProductOrSelf) {
            insertOrUpdate("bs_mtrl_smt", dataRow);
        } else {
            BigDecimal stdLossRate = DataRowUtils.getNumericOrOld(dataRow, "std_loss_rate");
            if (NumberUtils.notEqual(stdLossRate, BigDecimal.ZERO)) {
                insertOrUpdate("bs_mtrl_smt", dataRow);
            } else {
                existsAndDelete("bs_mtrl_smt", dataRow);
            }
        }

        // domain_type picks the extension table: 1 keeps bs_mtrl_mas, 2 keeps bs_mtrl_pcb, and any
        // other value, such as the default 0, deletes both.
        if (isMachaine) {
            insertOrUpdate("bs_mtrl_mas", dataRow);
        } else {
            existsAndDelete("bs_mtrl_mas", dataRow);
        }

        if (isPcb) {
            insertOrUpdate("bs_mtrl_pcb", dataRow);
        } else {
            existsAndDelete("bs_mtrl_pcb", dataRow);
        }

    }

    /**
     * 对物料更新库位物料档处理非法情况
     *
     * @param event 事件
     */
    private void afterUpdateSubRowForBsStorelocMtrl(UpdateRowEventObject event) {
        // Only imported inserts are checked. Rows saved from the form go through afterUpdate and
        // checkUpdateBsStoreLocMtrl instead.
        DataRow curRow = event.getCurrentRow();
        // 导入新增时校验库位类型冲突
        if ("insert".equals(event.getUpdateType()) &&
            curRow.existsAndNotEmpty("_import_type_")) {

            // The query params hold deep copies of the four key columns, so setting storeloc_class
            // below does not change curRow.
            DataRow queryParams = BsUtils.deepCopyColumnValueRow(curRow,
                "org_code", "store_code", "mtrl_code", "storeloc_code");

            String mtrlCode = curRow.getString("mtrl_code");
            String storeCode = curRow.getString("store_code");

            // storeloc_code is excluded so the row just saved does not match itself.
            String sql = "select 1 from bs_storeloc_mtrl \n" +
                " where store_code =:store_code and mtrl_code =:mtrl_code and org_code =:org_code \n" +
                "and storeloc_code <>:storeloc_code and storeloc_class in (:storeloc_class) \n";

            // 库位类型为 1 时，其他库位不能为类型 3
            if (1 == curRow.getInt("storeloc_class")) {

                // The class is always bound as a list, even for one value, to fill the IN clause.
                queryParams.setObject("storeloc_class", Collections.singletonList(3));
                BusinessAssertion.isFalse(masterDaoHelper.hasData(sql, queryParams),
                    messageHelper.getAsFormat("bs.msg.0315", new Object[]{mtrlCode, storeCode}));
            }

            // 库位类型为 3 时，其他库位不能为类型 1
            if (3 == curRow.getInt("storeloc_class")) {

                queryParams.setObject("storeloc_class", Collections.singletonList(1));
                BusinessAssertion.isFalse(masterDaoHelper.hasData(sql, queryParams),
                    messageHelper.getAsFormat("bs.msg.0315", new Object[]{mtrlCode, storeCode}));
            }

            // 库位类型为 2 或 3 时，其他库位不能为类型 2 或 3
            List<Integer> storelocClassList = Arrays.asList(3, 2);
            if (storelocClassList.contains(curRow.getInt("storeloc_class"))) {
                queryParams.setObject("storeloc_class", storelocClassList);
                BusinessAssertion.isFalse(masterDaoHelper.hasData(sql, queryParams),
                    messageHelper.getAsFormat("bs.msg.0316", new Object[]{mtrlCode, storeCode}));
            }

        }
    }

    /**
     * 判断行更新类型是否为新增或者修改
     *
     * @param dataRow 数据行
     * @return 结果
     */
    private boolean isInsertOrUpdate(DataRow dataRow) {
        // A missing or other _update_type_ gives false, so delete rows are skipped by afterUpdate.
        String updateType = dataRow.getString("_update_type_");
        return "insert".equals(updateType) || "update".equals(updateType);
    }


    /**
     * 当物料阶别为PCB阶别时，SKU使用标识和BOM版本管理不可为否
     *
     * @param currentRow 物料数据行
     */
    private void checkPhaseTypeOrOrSkuOrBom(DataRow currentRow) {
        DataRow checkParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, currentRow, new String[]{"org_code", "phase_code"});
        // The phase row is loaded by org_code and phase_code through checkHelper.checkData, and
        // phase_type is read from it.
        DataRow bsPhaseRow = checkHelper.checkData("bs_phase", checkParams, 1L);
        int phaseType = DataRowUtils.getIntOrOld(bsPhaseRow, "phase_type");
        boolean isPcb = 4 == phaseType;
        String isSku = DataRowUtils.getStringOrOld(currentRow, "is_use_sku");
        String isBomverCtrl = DataRowUtils.getStringOrOld(currentRow, "is_bomver_ctrl");
        String mtrlCode = DataRowUtils.getStringOrOld(currentRow, "mtrl_code");

        // Phase type 4 refuses an exact "n" for either flag. Because both default to "n", a new
        // material placed in such a phase has to set both to "y", or it raises bs.msg.4005 first.
        if (isPcb && "n".equals(isSku)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.4005", new Object[]{mtrlCode}));
        }
        if (isPcb && "n".equals(isBomverCtrl)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.4006", new Object[]{mtrlCode}));
        }
    }

    /**
     * 维护黏度上下限时，校验下限小于上限
     *
     * @param currentRow 物料数据行
     */
    private void checkUpdateVisc(DataRow currentRow) {
        // The pair is compared only when one side is sent with a value. The lower limit must be
        // strictly less than the upper, so min 5 with max 5 is refused with the must-be-less
        // message. Both values are merged from the row and the stored data.
        if (currentRow.existsAndNotEmpty("min_visc") || currentRow.existsAndNotEmpty("max_visc")) {
            BigDecimal minVisc = DataRowUtils.getNumericOrOld(currentRow, "min_visc");
            BigDecimal maxVisc = DataRowUtils.getNumericOrOld(currentRow, "max_visc");

            if ((currentRow.exists("min_visc") || currentRow.exists("max_visc")) && NumberUtils.greaterEqual(minVisc, maxVisc)) {
                String minMsg = messageHelper.getColumn("min_visc") + messageHelper.get("common.colon") +
                    NumberUtils.toStr(minVisc);
                String maxMsg = messageHelper.getColumn("max_visc") + messageHelper.get("common.colon") +
                    NumberUtils.toStr(maxVisc);
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.less", new Object[]{minMsg,
                    maxMsg}));
            }
        }
    }


}
