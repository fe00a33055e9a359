/*
 * Serves the pcb_prod_mi master record and six child grids on top of MasterDataModel. The
 * constructor registers, for the master and each child, the select SQL, the key columns, any
 * default values and the column verification rules. The overridden hooks add checks that those
 * rules cannot express. Edits pass row by row through beforeUpdateRow, which does duplicate and
 * reversed-pair checks and copies alias columns; afterUpdate then re-reads each saved record and
 * checks that every non-main row has a matching main row. Virtual imports take a parallel path:
 * beforeVirtualImportRow validates each row and fills in display names, and afterImport
 * cross-checks the imported rows against the grid already loaded. The drill and gk grids are views
 * over pcb_prod_mi_mtool, so their alias columns are copied onto the mtool column names before any
 * check or write.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Master model registered under the path pcb/pcbProdMi. Hooks tell the child grids apart by
 * comparing event.getModel() by identity with getModel(code), so every code string used in the
 * hooks must match a SubDataModel code created in the constructor.
 */
@DataModel(value="pcb/pcbProdMi")
public class PcbProdMiModel extends MasterDataModel{

    /**
     * Injected service used only by the pcbGetTpData endpoint; no other code in the model touches
     * it.
     */
    @Autowired
    private BsService bsService;
    
    
    /**
     * Builds the whole model graph once, per instance: master SQL and rules first, then each child
     * model with its own SQL, keys, defaults and rules, and finally the add calls that attach the
     * children to the master.
     */
    public PcbProdMiModel() {
        setModelCode("pcb_prod_mi");
        // Left joins keep a master row visible even when a lookup is missing. prod_type comes from
        // bs_mtrl_sku_hd_pcb, matching prod_code as mtrl_code and prod_ver as sku_code, and the
        // product name, description and phase_code come from vi_pcb_prod by org_code and
        // prod_code.
        setBaseSelectSql(new StringBuilder()
                .append("select pcb_prod_mi.*,\n")    

            .append("bs_tp.tp_name,\n")
            .append("vi_pcb_prod.prod_name,\n")
            .append("vi_pcb_prod.prod_desc,\n")
            .append("vi_pcb_prod.phase_code,\n")
            .append("bs_mtrl_sku_hd_pcb.prod_type,\n")
            .append("ims_org.org_name,\n")
            .append("vi_created_name.created_name,\n")
            .append("vi_updated_name.updated_name\n")
            .append("from pcb_prod_mi\n")
            .append("left join bs_tp on bs_tp.org_code=pcb_prod_mi.org_code and bs_tp.tp_code=pcb_prod_mi.tp_code\n")
            .append("left join bs_mtrl_sku_hd_pcb on bs_mtrl_sku_hd_pcb.org_code=pcb_prod_mi.org_code and bs_mtrl_sku_hd_pcb.mtrl_code=pcb_prod_mi.prod_code and bs_mtrl_sku_hd_pcb.sku_code=pcb_prod_mi.prod_ver\n")
            .append("left join vi_pcb_prod on vi_pcb_prod.org_code=pcb_prod_mi.org_code and vi_pcb_prod.prod_code=pcb_prod_mi.prod_code\n")
            .append("left join ims_org on pcb_prod_mi.org_code = ims_org.org_code\n")
            .append("left join vi_created_name on pcb_prod_mi.created_by=vi_created_name.user_code\n")
            .append("left join vi_updated_name on pcb_prod_mi.updated_by=vi_updated_name.user_code")
            .toString()
        );
        // These four columns identify a master row for updates. beforeUpdateRow also checks the
        // same four (org_code, prod_code, prod_ver, prod_layer) for uniqueness before insert or
        // update.
        setUpdateWhereColumns(new String[] {
            "prod_code", "prod_ver", "prod_layer", "org_code"
        });
        // org_code must match a row in ims_org, under the flag set 9L combined through
        // CoreUtils.bitOr; the same 9L set recurs on most relation rules below.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(
            9L
        )));
        // The six numeric rules that follow bound pret_res_per and the base material and yield
        // columns between BigDecimal.ZERO and DbConstants.QTY_MAX_VALUE, all under the flag set
        // 2048L.
        addVerificationRule(new UpdateNumberVerificationRule("pret_res_per", 2048L, BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("base_mtrl_cop_thick", 2048L, BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("base_mtrl_length", 2048L, BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("base_mtrl_width", 2048L, BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("base_mtrl_thick", 2048L, BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("norm_yield", 2048L, BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));

        // Child grid of process parameters, loaded per master through the :prod_mi_id parameter.
        // The join back to pcb_prod_mi supplies org_code for the work procedure and unit lookups,
        // because the param row's own keys in this select are wp_code and unit.
        SubDataModel pcbProdMiParamModel = new SubDataModel("pcb_prod_mi_param");
        pcbProdMiParamModel.setBaseSelectSql(new StringBuilder()
                .append("select pcb_prod_mi_param.*,\n")    

            .append("vi_pcb_wp.wp_name,\n")
            .append("vi_bs_munit.munit_name,\n")
            .append("vi_created_name.created_name,\n")
            .append("vi_updated_name.updated_name\n")
            .append("from pcb_prod_mi_param\n")
            .append("left join pcb_prod_mi on pcb_prod_mi.prod_mi_id=pcb_prod_mi_param.prod_mi_id \n")
            .append("left join vi_pcb_wp on pcb_prod_mi.org_code=vi_pcb_wp.org_code and pcb_prod_mi_param.wp_code=vi_pcb_wp.wp_code\n")
            .append("left join vi_bs_munit on pcb_prod_mi.org_code=vi_bs_munit.org_code and pcb_prod_mi_param.unit=vi_bs_munit.munit\n")
            .append("left join vi_created_name on pcb_prod_mi_param.created_by=vi_created_name.user_code\n")
            .append("left join vi_updated_name on pcb_prod_mi_param.updated_by=vi_updated_name.user_code\n")
            .append("where pcb_prod_mi_param.prod_mi_id=:prod_mi_id")
            .toString()
        );
        // Key columns for updating a param row. beforeUpdateRow separately rejects a second row
        // with the same prod_mi_id, wp_code and param_code.
        pcbProdMiParamModel.setUpdateWhereColumns(new String[] {
            "wp_code", "param_code", "param_ctl", "param_down", "param_top"
        });
        // Column map for the unit rule: the key munit is the column name in vi_bs_munit and the
        // value unit is the grid column. The same key-is-lookup-column pattern is used for the
        // drill, gk and main_code maps below.
        DataRow unitColumnMap=new DataRowImpl();
        unitColumnMap.setString("munit","unit");
        pcbProdMiParamModel.addVerificationRule(new UpdateRelationVerificationRule("unit", "vi_bs_munit", CoreUtils.bitOr(
            9L
        ),unitColumnMap));
        // wp_code must exist in vi_pcb_wp under flags 9L and 512L, with wp_name given as the
        // rule's extra column, the same display name the select returns.
        pcbProdMiParamModel.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "vi_pcb_wp", CoreUtils.bitOr(
            9L,
            512L
        ),new String[] {"wp_name"}));
        
        // Child grid of tool models. The type filter in (0,1,2,3,4,7,8) leaves out mmd_type 5 and
        // 6, which are exactly the rows the drill and gk grids select from the same table, so each
        // stored row appears in only one of the three grids.
        SubDataModel pcbProdMiMtoolModel = new SubDataModel("pcb_prod_mi_mtool");
        pcbProdMiMtoolModel.setBaseSelectSql(new StringBuilder()
            .append("select pcb_prod_mi_mtool.*,\n")

            .append("vi_pcb_wp.wp_name,\n")
            .append("bs_mtool_md.mmd_name,\n")
            .append("main_bs_mtool_md.mmd_name main_mmd_name,\n")
            .append("bs_mtool_md.mmd_type,\n")
            .append("vi_created_name.created_name,\n")
            .append("vi_updated_name.updated_name\n")
            .append("from pcb_prod_mi_mtool\n")
            .append("inner join pcb_prod_mi on pcb_prod_mi.prod_mi_id=pcb_prod_mi_mtool.prod_mi_id\n")
            .append("left join vi_pcb_wp on pcb_prod_mi.org_code=vi_pcb_wp.org_code and pcb_prod_mi_mtool.wp_code=vi_pcb_wp.wp_code\n")
            .append("left join bs_mtool_md on pcb_prod_mi.org_code=bs_mtool_md.org_code and pcb_prod_mi_mtool.mmd_code=bs_mtool_md.mmd_code\n")
            .append("left join bs_mtool_md main_bs_mtool_md on pcb_prod_mi.org_code=main_bs_mtool_md.org_code and pcb_prod_mi_mtool.main_mmd_code=main_bs_mtool_md.mmd_code\n")
            .append("left join vi_created_name on pcb_prod_mi_mtool.created_by=vi_created_name.user_code\n")
            .append("left join vi_updated_name on pcb_prod_mi_mtool.updated_by=vi_updated_name.user_code\n")
            .append("where pcb_prod_mi_mtool.prod_mi_id=:prod_mi_id and bs_mtool_md.mmd_type in (0,1,2,3,4,7,8)")
            .toString()
        );
        // Key columns for an mtool row. beforeUpdateRow also rejects both an exact duplicate and a
        // reversed mmd_code/main_mmd_code pair under the same wp_code.
        pcbProdMiMtoolModel.setUpdateWhereColumns(new String[] {
            "wp_code", "mmd_code", "is_main_mmd","main_mmd_code"
        });
        pcbProdMiMtoolModel.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "vi_pcb_wp", CoreUtils.bitOr(
            9L,
            512L
        ),new String[] {"wp_name"}));
        // mmd_code must exist in bs_mtool_md under the flag set 65545L, with mmd_name as the extra
        // column.
        pcbProdMiMtoolModel.addVerificationRule(new UpdateRelationVerificationRule("mmd_code", "bs_mtool_md", CoreUtils.bitOr(
            65545L
        ),new String[] {"mmd_name"}));        
        // dosage is bounded from zero to QTY_MAX_VALUE under the flag set 65536L; the same flag is
        // used for every dosage column in this model.
        pcbProdMiMtoolModel.addVerificationRule(new UpdateNumberVerificationRule("dosage", 65536L, BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));

        // Drill grid: stored in pcb_prod_mi_mtool through setTableName, but exposed under
        // drill-specific aliases such as drill_model_code, main_drill_mmd_code and is_main_drill,
        // which the hooks copy back onto mmd_code, main_mmd_code and is_main_mmd.
        SubDataModel pcbProdMiDrillModel = new SubDataModel("pcb_prod_mi_drill");
        pcbProdMiDrillModel.setTableName("pcb_prod_mi_mtool");
        // Inner joins hide any row whose work procedure, own model or main model is missing from
        // the lookups. diameter is read from bs_mtool_md_pcb through the main model (mainbmm), not
        // the row's own model. Only rows with mmd_type 5 are shown.
        pcbProdMiDrillModel.setBaseSelectSql(new StringBuilder()
            .append("select bw.wp_code,bw.wp_name,ppmm.mmd_code drill_model_code,bmm.mmd_name drill_model_name,bmm.mmd_type,\n")
            .append("bmmp.diameter,ppmm.dosage,ppmm.is_main_mmd is_main_drill,\n")
            .append("ppmm.main_mmd_code main_drill_mmd_code,mainbmm.mmd_name main_drill_mmd_name,ppmm.drill_type,ppmm.drill_life_qty,ppmm.remark,ppmm.global_id,ppmm.prod_mi_id,ppmm.knife_length,ppmm.created_date,ppmm.updated_date,ppmm.created_by,ppmm.updated_by,\n")
            .append("vi_created_name.created_name,\n")
            .append("vi_updated_name.updated_name\n")
            .append("from pcb_prod_mi_mtool ppmm\n")
            .append("inner join pcb_prod_mi ppm\n")
            .append("on ppm.prod_mi_id = ppmm.prod_mi_id \n")
            .append("inner join vi_pcb_wp bw \n")
            .append("on bw.org_code=ppm.org_code and bw.wp_code = ppmm.wp_code\n")
            .append("inner join bs_mtool_md bmm \n")
            .append("on bmm.org_code=ppm.org_code and bmm.mmd_code =ppmm.mmd_code \n")
            .append("inner join bs_mtool_md mainbmm \n")
            .append("on mainbmm.org_code=ppm.org_code and mainbmm.mmd_code =ppmm.main_mmd_code \n")
            .append("left join bs_mtool_md_pcb bmmp \n")
            .append("on bmmp.org_code=mainbmm.org_code and bmmp.mmd_code =mainbmm.mmd_code \n")
            .append("left join vi_created_name on ppmm.created_by=vi_created_name.user_code\n")
            .append("left join vi_updated_name on ppmm.updated_by=vi_updated_name.user_code\n")
            .append("where ppmm.prod_mi_id=:prod_mi_id\n")
            .append("and bmm.mmd_type =5\n")
            .toString()
        );
        // New drill rows start as main rows, with is_main_drill set to y.
        pcbProdMiDrillModel.setDefaultValueProvider(values->{
            values.setString("is_main_drill", "y");
        });

        // Keys are the alias names; before a write, beforeUpdateRow copies them onto the mtool
        // names, including their old_ values.
        pcbProdMiDrillModel.setUpdateWhereColumns(new String[] {
            "wp_code", "drill_model_code", "is_main_drill","main_drill_mmd_code"
        });
        pcbProdMiDrillModel.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "vi_pcb_wp", CoreUtils.bitOr(
            9L,
            512L
        ),new String[] {"wp_name"}));
        // Maps the bs_mtool_md column mmd_code to the grid alias drill_model_code so the relation
        // rule can look the alias up.
        DataRow mmdCodeColumnMap=new DataRowImpl();
        mmdCodeColumnMap.setString("mmd_code", "drill_model_code");
        // drill_model_code is checked against bs_mtool_md under the flag set 16393L through the
        // column map above.
        pcbProdMiDrillModel.addVerificationRule(new UpdateRelationVerificationRule("drill_model_code", "bs_mtool_md", CoreUtils.bitOr(
            16393L
        ),mmdCodeColumnMap));
        // drill_life_qty uses the same 2048L range rule as the master's numeric columns; dosage
        // uses the 65536L rule.
        pcbProdMiDrillModel.addVerificationRule(new UpdateNumberVerificationRule("drill_life_qty", 2048L, BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));
        pcbProdMiDrillModel.addVerificationRule(new UpdateNumberVerificationRule("dosage", 65536L, BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));

        // Gk grid: the same physical table and alias scheme as the drill grid, using
        // gk_model_code, main_gk_mmd_code and is_main_gk, and showing only rows with mmd_type 6.
        SubDataModel pcbProdMiGkModel = new SubDataModel("pcb_prod_mi_gk");
        pcbProdMiGkModel.setTableName("pcb_prod_mi_mtool");
        // Unlike the drill select, diameter here is joined from bs_mtool_md_pcb on the row's own
        // model (bmm), and the main model join comes after it; both model joins are inner.
        pcbProdMiGkModel.setBaseSelectSql(new StringBuilder()
            .append("select bw.wp_code,bw.wp_name,ppmm.mmd_code gk_model_code,bmm.mmd_name gk_model_name,bmm.mmd_type,\n")
            .append("bmmp.diameter,ppmm.dosage,ppmm.drill_type,ppmm.drill_life_qty,ppmm.remark,ppmm.global_id,ppmm.prod_mi_id,ppmm.knife_length,\n")
            .append("ppmm.is_main_mmd is_main_gk,ppmm.main_mmd_code main_gk_mmd_code,\n")
            .append("mainbmm.mmd_name main_gk_mmd_name,\n")
            .append("ppmm.created_date,ppmm.updated_date,\n")
            .append("vi_created_name.created_name,\n")
            .append("vi_updated_name.updated_name\n")
            .append("from pcb_prod_mi_mtool ppmm\n")
            .append("inner join pcb_prod_mi ppm\n")
            .append("on ppm.prod_mi_id = ppmm.prod_mi_id \n")
            .append("inner join vi_pcb_wp bw \n")
            .append("on bw.org_code=ppm.org_code and bw.wp_code = ppmm.wp_code\n")
            .append("inner join bs_mtool_md bmm \n")
            .append("on bmm.org_code=ppm.org_code and bmm.mmd_code =ppmm.mmd_code \n")     
            .append("left join bs_mtool_md_pcb bmmp \n")
            .append("on bmmp.org_code=bmm.org_code and bmmp.mmd_code =bmm.mmd_code \n")
            .append("inner join bs_mtool_md mainbmm \n")
            .append("on mainbmm.org_code=ppm.org_code and mainbmm.mmd_code =ppmm.main_mmd_code \n")  
            .append("left join vi_created_name on ppmm.created_by=vi_created_name.user_code\n")
            .append("left join vi_updated_name on ppmm.updated_by=vi_updated_name.user_code\n")
            .append("where ppmm.prod_mi_id=:prod_mi_id\n")
            .append("and bmm.mmd_type =6\n")
            .toString()
        );
        // New gk rows start as main rows, with is_main_gk set to y.
        pcbProdMiGkModel.setDefaultValueProvider(values->{
            values.setString("is_main_gk", "y");
        });

        // Alias key columns, handled in beforeUpdateRow the same way as the drill keys.
        pcbProdMiGkModel.setUpdateWhereColumns(new String[] {
            "wp_code", "gk_model_code", "is_main_gk","main_gk_mmd_code"
        });
        pcbProdMiGkModel.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "vi_pcb_wp", CoreUtils.bitOr(
            9L,
            512L
        ),new String[] {"wp_name"}));
        // Maps the bs_mtool_md column mmd_code to the grid alias gk_model_code for the relation
        // rule below, which uses the flag set 32777L.
        DataRow gkCodeColumnMap=new DataRowImpl();
        gkCodeColumnMap.setString("mmd_code", "gk_model_code");
        pcbProdMiGkModel.addVerificationRule(new UpdateRelationVerificationRule("gk_model_code", "bs_mtool_md", CoreUtils.bitOr(
            32777L
        ),gkCodeColumnMap));
        // knife_length is bounded from zero to QTY_MAX_VALUE under 2048L; dosage uses the shared
        // 65536L rule.
        pcbProdMiGkModel.addVerificationRule(new UpdateNumberVerificationRule("knife_length", 2048L, BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));
        pcbProdMiGkModel.addVerificationRule(new UpdateNumberVerificationRule("dosage", 65536L, BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));

        // Child grid of posts for each work procedure. It shows work procedure flags (is_clct_wp,
        // is_tf_lb), post data (ps_name, is_pli) and gop name and level, all looked up by the
        // parent's org_code.
        SubDataModel pcbProdMiPostModel = new SubDataModel("pcb_prod_mi_post");
        pcbProdMiPostModel.setBaseSelectSql(new StringBuilder()
                .append("select pcb_prod_mi_post.*,\n")

                .append("bs_wp.wp_name,\n")
                .append("bs_wp.is_clct_wp,\n")
                .append("bs_wp.is_tf_lb,\n")
                .append("bs_post.ps_name,\n")
                .append("bs_post.is_pli,\n")
                .append("bs_gop.gop_name,\n")
                .append("bs_gop.gop_level,\n")
            .append("vi_created_name.created_name,\n")
            .append("vi_updated_name.updated_name\n")

                .append("from pcb_prod_mi_post\n")
                .append("left join pcb_prod_mi on pcb_prod_mi.prod_mi_id = pcb_prod_mi_post.prod_mi_id \n")
                .append("left join bs_wp on bs_wp.org_code=pcb_prod_mi.org_code and bs_wp.wp_code=pcb_prod_mi_post.wp_code \n")
                .append("left join bs_post on bs_post.org_code = pcb_prod_mi.org_code and bs_post.ps_code =pcb_prod_mi_post.ps_code \n")
                .append("left join bs_gop on bs_gop.org_code = pcb_prod_mi.org_code and bs_gop.gop_code =pcb_prod_mi_post.gop_code \n")
            .append("left join vi_created_name on pcb_prod_mi_post.created_by=vi_created_name.user_code\n")
            .append("left join vi_updated_name on pcb_prod_mi_post.updated_by=vi_updated_name.user_code\n")
                .append("where pcb_prod_mi_post.prod_mi_id=:prod_mi_id\n")
                
            .toString()
        );

        // A post row is keyed by wp_code and ps_code alone.
        pcbProdMiPostModel.setUpdateWhereColumns(new String[] {
            "wp_code", "ps_code"
        });
        // wp_code, ps_code and gop_code must each exist in bs_wp, bs_post and bs_gop under 9L. The
        // hooks add a stricter bs_wp check and a combined bs_gop check with the flag set 2057L.
        pcbProdMiPostModel.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp", CoreUtils.bitOr(
            9L
        ),new String[] {"wp_name"}));
        pcbProdMiPostModel.addVerificationRule(new UpdateRelationVerificationRule("ps_code", "bs_post", CoreUtils.bitOr(
            9L
        ),new String[] {"ps_name"}));
        pcbProdMiPostModel.addVerificationRule(new UpdateRelationVerificationRule("gop_code", "bs_gop", CoreUtils.bitOr(
            9L
        ),new String[] {"gop_name"}));
        // std_pnum is bounded from zero to DbConstants.INT_MAX_VALUE, not the quantity maximum,
        // under the flag set 98304L.
        pcbProdMiPostModel.addVerificationRule(new UpdateNumberVerificationRule("std_pnum", 98304L, BigDecimal.ZERO,DbConstants.INT_MAX_VALUE));

        // Work procedure material grid stored in bs_wpmtrl_dt. That table links to the master
        // through wp_mrmlps_code, so the select also returns wp_mrmlps_code aliased as prod_mi_id.
        // This lets the shared :prod_mi_id parameter work, and the hooks copy prod_mi_id back into
        // wp_mrmlps_code before writing.
        SubDataModel pcbProdMiWpmtrlModel = new SubDataModel("pcb_prod_mi_wpmtrl");
        pcbProdMiWpmtrlModel.setTableName("bs_wpmtrl_dt");
        pcbProdMiWpmtrlModel.setBaseSelectSql(new StringBuilder()
        .append("select bs_wpmtrl_dt.global_id,bs_wpmtrl_dt.wp_mrmlps_code,bs_wpmtrl_dt.wp_mrmlps_code prod_mi_id,bs_wpmtrl_dt.seq,bs_wpmtrl_dt.wp_code,bs_wpmtrl_dt.mtrl_code,bs_wpmtrl_dt.is_main,bs_wpmtrl_dt.main_code,bs_wpmtrl_dt.dosage,bs_wpmtrl_dt.prod_dosage,bs_wpmtrl_dt.point_str,bs_wpmtrl_dt.remark,bs_wpmtrl_dt.created_by,bs_wpmtrl_dt.created_date,bs_wpmtrl_dt.updated_by,bs_wpmtrl_dt.updated_date,\n")

                .append("bs_wp.wp_name,\n")
                .append("bs_wp.is_clct_wp,\n")
                .append("bs_wp.is_tf_lb,\n")
                
                .append("bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mtrl_spcl,bs_mtrl.mtrl_ptype,\n")

                .append("main_bs_mtrl.mtrl_name main_name,main_bs_mtrl.mtrl_desc main_desc,main_bs_mtrl.mtrl_spcl main_spcl,\n")
            .append("vi_created_name.created_name,\n")
            .append("vi_updated_name.updated_name\n")
                .append("from bs_wpmtrl_dt\n")
                .append("left join pcb_prod_mi on pcb_prod_mi.prod_mi_id=bs_wpmtrl_dt.wp_mrmlps_code \n")
                
                .append("left join bs_wp on bs_wp.org_code=pcb_prod_mi.org_code and bs_wp.wp_code=bs_wpmtrl_dt.wp_code \n")

                .append("left join bs_mtrl on bs_mtrl.org_code=pcb_prod_mi.org_code and bs_mtrl.mtrl_code=bs_wpmtrl_dt.mtrl_code\n")

                .append("left join bs_mtrl main_bs_mtrl on main_bs_mtrl.org_code=pcb_prod_mi.org_code and main_bs_mtrl.mtrl_code=bs_wpmtrl_dt.main_code\n")
            .append("left join vi_created_name on bs_wpmtrl_dt.created_by=vi_created_name.user_code\n")
            .append("left join vi_updated_name on bs_wpmtrl_dt.updated_by=vi_updated_name.user_code\n")
            
                .append("where bs_wpmtrl_dt.wp_mrmlps_code=:prod_mi_id")
                
                
                .toString()
        );
        // seq is filled by the framework's auto-increment, starting from base number 1.
        pcbProdMiWpmtrlModel.setAutoIncColumnCode("seq");
        pcbProdMiWpmtrlModel.setAutoIncBaseNum(1);
        // New material rows default to main rows, with dosage and prod_dosage both 1.
        pcbProdMiWpmtrlModel.setDefaultValueProvider(values->{
            values.setString("is_main", "y");
            values.setInt("dosage", 1);
            values.setInt("prod_dosage", 1);
        });
        // Material rows are keyed by work procedure, material, main material, main flag, version
        // and layer.
        pcbProdMiWpmtrlModel.setUpdateWhereColumns(new String[] {
            "wp_code", "mtrl_code", "main_code", "is_main", "mtrl_ver", "mtrl_layer"
        });
        // wp_code and mtrl_code lookups list the columns the select shows for them: the work
        // procedure flags and the material name, description, spec and ptype.
        pcbProdMiWpmtrlModel.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp", CoreUtils.bitOr(
            9L
        ),new String[] {"wp_name","is_clct_wp","is_tf_lb"}));
        pcbProdMiWpmtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(
            9L
        ),new String[] {"mtrl_name","mtrl_desc","mtrl_spcl","mtrl_ptype"}));
        // Maps bs_mtrl's mtrl_code to the grid column main_code so the main material can be
        // validated against the same table.
        DataRow mainCodeColumnMap=new DataRowImpl();
        mainCodeColumnMap.setString("mtrl_code", "main_code");
        pcbProdMiWpmtrlModel.addVerificationRule(new UpdateRelationVerificationRule("main_code", "bs_mtrl", CoreUtils.bitOr(
            9L
        ),mainCodeColumnMap));
        // dosage and prod_dosage share the 65536L range rule; afterImport copies both from the
        // main row onto non-main rows.
        pcbProdMiWpmtrlModel.addVerificationRule(new UpdateNumberVerificationRule("dosage", 65536L, BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));
        pcbProdMiWpmtrlModel.addVerificationRule(new UpdateNumberVerificationRule("prod_dosage", 65536L, BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));

        // Attaches the six children. From here on, getModel with these codes returns these exact
        // instances, which the identity comparisons in the hooks rely on.
        this.add(pcbProdMiParamModel);
        this.add(pcbProdMiMtoolModel);
        this.add(pcbProdMiDrillModel);
        this.add(pcbProdMiGkModel);
        this.add(pcbProdMiPostModel);
        this.add(pcbProdMiWpmtrlModel);
    }

    /**
     * POST endpoint that hands the request Params to BsService.pcbGetTpData and returns its
     * DataRow as the response body, with no processing in this class.
     */
    @ResponseBody
    @RequestMapping(value = "/pcbGetTpData", method = RequestMethod.POST)
    public DataRow pcbGetTpData(@RequestBody Params params){
        return this.bsService.pcbGetTpData(params);
    }

    /**
     * Per-row hook for virtual import. After the base checks, it runs the check for the model the
     * row belongs to and fills display names that the grid would otherwise get from its select
     * joins. Child rows carry no org_code, so every lookup takes org_code from the parent row.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event){
        // The base hook and checkVirtualImportRow run before any model-specific check below.
        super.beforeVirtualImportRow(event);
        checkVirtualImportRow(event);
        DataRow currentRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();

        // The unit name is resolved only when unit holds a non-empty value; a blank unit skips the
        // lookup and leaves munit_name unset.
        if (event.getModel() == getModel("pcb_prod_mi_param") && currentRow.existsAndNotEmpty("unit")){
            DataRow params = DataRowImpl.create();
            params.setObject("org_code",parentRow.getObject("org_code"));
            params.setObject("munit",currentRow.getObject("unit"));
            // vi_bs_munit is keyed by munit, so the grid's unit value is put into params under
            // that name.
            DataRow dataRow = this.checkHelper.checkData("vi_bs_munit", params, CoreUtils.bitOr(9L));
            currentRow.setObject("munit_name", dataRow.getObject("munit_name"));
        }

        // An mtool row is first checked for a consistent model and main model, then gets
        // main_mmd_name from the bs_mtool_md name of its main_mmd_code.
        if (event.getModel() == getModel("pcb_prod_mi_mtool")){
            checkMmdAndMain(currentRow,parentRow,"mmd_code","main_mmd_code");
            DataRow params = DataRowImpl.create();
            params.setObject("mmd_code",currentRow.getObject("main_mmd_code"));
            params.setObject("org_code",parentRow.getObject("org_code"));
            DataRow dataRow = this.checkHelper.checkData("bs_mtool_md", params, CoreUtils.bitOr(9L));
            currentRow.setObject("main_mmd_name", dataRow.getObject("mmd_name"));
        }

        // checkMmdAndMain reads is_main_mmd, mmd_code and main_mmd_code, so each drill alias
        // present in the row is copied onto those names first. Without this copy, the check would
        // see missing values for a drill row.
        if (event.getModel() == getModel("pcb_prod_mi_drill")){
            if (currentRow.exists("drill_model_code")) {
                currentRow.setObject("mmd_code", currentRow.getObject("drill_model_code"));
            }
            if (currentRow.exists("main_drill_mmd_code")) {
                currentRow.setObject("main_mmd_code", currentRow.getObject("main_drill_mmd_code"));
            }
            if (currentRow.exists("is_main_drill")){
                currentRow.setObject("is_main_mmd", currentRow.getObject("is_main_drill"));
            }
            // The alias names passed here serve only as labels in the type-mismatch error message.
            checkMmdAndMain(currentRow,parentRow,"drill_model_code","main_drill_mmd_code");
            DataRow params = DataRowImpl.create();
            params.setObject("org_code",parentRow.getObject("org_code"));
            params.setObject("mmd_code",currentRow.getObject("main_drill_mmd_code"));
            DataRow dataRow = this.checkHelper.checkData("bs_mtool_md", params, CoreUtils.bitOr(9L));
            currentRow.setObject("main_drill_mmd_name", dataRow.getObject("mmd_name"));
            // The same params row is reused: overwriting mmd_code keeps org_code, so the second
            // lookup fetches the drill model's own name.
            params.setObject("mmd_code",currentRow.getObject("drill_model_code"));
             dataRow = this.checkHelper.checkData("bs_mtool_md", params, CoreUtils.bitOr(9L));
            currentRow.setObject("drill_model_name", dataRow.getObject("mmd_name"));
        }

        // Same sequence as the drill branch, using the gk aliases.
        if (event.getModel() == getModel("pcb_prod_mi_gk")){
            if (currentRow.exists("gk_model_code")) {
                currentRow.setObject("mmd_code", currentRow.getObject("gk_model_code"));
            }
            if (currentRow.exists("main_gk_mmd_code")) {
                currentRow.setObject("main_mmd_code", currentRow.getObject("main_gk_mmd_code"));
            }
            if (currentRow.exists("is_main_gk")){
                currentRow.setObject("is_main_mmd", currentRow.getObject("is_main_gk"));
            }
            checkMmdAndMain(currentRow,parentRow,"gk_model_code","main_gk_mmd_code");
            DataRow params = DataRowImpl.create();
            params.setObject("org_code",parentRow.getObject("org_code"));
            params.setObject("mmd_code",currentRow.getObject("main_gk_mmd_code"));
            DataRow dataRow = this.checkHelper.checkData("bs_mtool_md", params, CoreUtils.bitOr(9L));
            currentRow.setObject("main_gk_mmd_name", dataRow.getObject("mmd_name"));
            params.setObject("mmd_code",currentRow.getObject("gk_model_code"));
            dataRow = this.checkHelper.checkData("bs_mtool_md", params, CoreUtils.bitOr(9L));
            currentRow.setObject("gk_model_name", dataRow.getObject("mmd_name"));
        }

        // For a post row with wp_code, the master is loaded by prod_mi_id and its columns are
        // merged into the check params, and then the row's own columns are added. The bs_wp check
        // can then test the work procedure against the master's data under PHASE_TYPE_IS_PCB and
        // EXISTS_BS_TPWP.
        if (event.getModel() == getModel("pcb_prod_mi_post")){
            if (currentRow.exists("wp_code")) {
                DataRow checkParams = new DataRowImpl().setString("prod_mi_id", DataRowUtils.getStringOrOld(parentRow, "prod_mi_id"));
                checkParams.addAll(checkHelper.checkData("pcb_prod_mi", checkParams, CoreUtils.bitOr(9L)));
                checkParams.addAll(currentRow);
                checkHelper.checkData("bs_wp", checkParams, CoreUtils.bitOr(
                        9L,
                        BsCheckType.BsWp.PHASE_TYPE_IS_PCB,
                        BsCheckType.BsWp.EXISTS_BS_TPWP));
            }
            // gop_code is checked only when non-empty, together with the row's ps_code and the
            // parent's org_code, under the flag set 2057L.
            if (currentRow.existsAndNotEmpty("gop_code")) {
                DataRow params = new DataRowImpl().addAll(currentRow);
                params.setObject("ps_code", currentRow.getObject("ps_code"));
                params.setObject("org_code", parentRow.getObject("org_code"));
                params.setObject("gop_code", currentRow.getObject("gop_code"));
                checkHelper.checkData("bs_gop", params,
                    CoreUtils.bitOr(2057L));
            }
        }
        // Material rows follow the same merge, adding vi_pcb_prod data looked up with the master's
        // columns. The bs_wp check then uses EQUAL_PHASE_CODE rather than PHASE_TYPE_IS_PCB.
        if (event.getModel() == getModel("pcb_prod_mi_wpmtrl")){
            if (currentRow.exists("wp_code")) {
                DataRow checkParams = new DataRowImpl().setString("prod_mi_id", DataRowUtils.getStringOrOld(parentRow, "prod_mi_id"));
                checkParams.addAll(checkHelper.checkData("pcb_prod_mi", checkParams, CoreUtils.bitOr(9L)));
                checkParams.addAll(checkHelper.checkData("vi_pcb_prod", checkParams, CoreUtils.bitOr(9L)));
                checkParams.addAll(currentRow);
                checkHelper.checkData("bs_wp", checkParams, CoreUtils.bitOr(
                        9L,
                        BsCheckType.BsWp.EQUAL_PHASE_CODE,
                        BsCheckType.BsWp.EXISTS_BS_TPWP));
                
            }
            // When either mtrl_ver or mtrl_layer is given, the material's SKU is validated.
            // mtrl_ver is passed as sku_code and mtrl_layer as prod_layer, checked against
            // bs_mtrl_sku_hd (flags 1L and 8L) and pcb_prod_layer (flag 1L).
            if (currentRow.existsAndNotEmpty("mtrl_ver") || currentRow.existsAndNotEmpty("mtrl_layer")){
                DataRowImpl checkParams = new DataRowImpl();
                checkParams.setObject("org_code", parentRow.getObject("org_code"));
                checkParams.setObject("mtrl_code", currentRow.getObject("mtrl_code"));
                checkParams.setObject("sku_code", currentRow.getObject("mtrl_ver"));
                checkParams.setObject("prod_layer", currentRow.getObject("mtrl_layer"));
                checkHelper.checkData("bs_mtrl_sku_hd", checkParams, CoreUtils.bitOr(
                        1L,
                        8L
                ));
                checkHelper.checkData("pcb_prod_layer", checkParams, CoreUtils.bitOr(
                        1L
                ));
            }
            // Fills the main material's name, description and spec so an imported non-main row
            // displays the same columns the grid select joins from main_bs_mtrl.
            if (currentRow.exists("main_code")){
                DataRow params = DataRowImpl.create().setObject("mtrl_code",currentRow.getObject("main_code"));
                params.setObject("org_code", parentRow.getObject("org_code"));
                DataRow dataRow = this.checkHelper.checkData("bs_mtrl", params, CoreUtils.bitOr(9L));
                currentRow.setObject("main_name", dataRow.getObject("mtrl_name"));
                currentRow.setObject("main_desc", dataRow.getObject("mtrl_desc"));
                currentRow.setObject("main_spcl", dataRow.getObject("mtrl_spcl"));
            }
        }

        // Marks the import event as applied after every branch has run; any check that threw has
        // already stopped the row before this line.
        event.setApplied(true);
    }

    /**
     * Runs after an import. Cross-row checks run only at the import step of a virtual import,
     * driven by a per-model configuration row. rebuildResult runs in every case, after those
     * checks have written any row errors into result_data.
     */
    @Override
    protected void afterImport(DataRow importParams, DataRow result) {
        super.afterImport(importParams, result);
        String modelCode = importParams.getString("model_code");
        // model_code picks one of four configurations; the param and post grids have none and only
        // get the rebuild.
        if ("y".equals(importParams.getString("virtual_import")) && "import".equals(importParams.getString("step"))) {

        // Each configuration names the grid's main-flag, code and main-code columns, the message
        // key for a missing main row, and the dosage columns to copy from the main row.
        if ("pcb_prod_mi_mtool".equals(modelCode)){  
            DataRow checkParamsName = new DataRowImpl();
            checkParamsName.setString("model_code","pcb_prod_mi_mtool");
            checkParamsName.setString("is_main", "is_main_mmd");
            checkParamsName.setString("mmd_code", "mmd_code");
            checkParamsName.setString("main_code", "main_mmd_code");
            checkParamsName.setString("err_message", "pcb.msg.0033");
            // The mtool, drill and gk grids copy only dosage; the material grid below lists both
            // dosage and prod_dosage.
            List<String> dosageNameList = new ArrayList<>(16);
            dosageNameList.add("dosage");
            checkParamsName.setObject("dosage_name_list", dosageNameList);
            importCheckMain(importParams,result,checkParamsName);
        }

        if ("pcb_prod_mi_drill".equals(modelCode)){  
            DataRow checkParamsName = new DataRowImpl();
            checkParamsName.setString("model_code","pcb_prod_mi_drill");
            checkParamsName.setString("is_main", "is_main_drill");
            checkParamsName.setString("mmd_code", "drill_model_code");
            checkParamsName.setString("main_code", "main_drill_mmd_code");
            checkParamsName.setString("err_message", "pcb.msg.0042");
            List<String> dosageNameList = new ArrayList<>(16);
            dosageNameList.add("dosage");
            checkParamsName.setObject("dosage_name_list", dosageNameList);
            importCheckMain(importParams,result,checkParamsName);
        }

        if ("pcb_prod_mi_gk".equals(modelCode)){  
            DataRow checkParamsName = new DataRowImpl();
            checkParamsName.setString("model_code","pcb_prod_mi_gk");
            checkParamsName.setString("is_main", "is_main_gk");
            checkParamsName.setString("mmd_code", "gk_model_code");
            checkParamsName.setString("main_code", "main_gk_mmd_code");
            checkParamsName.setString("err_message", "pcb.msg.0003");
            List<String> dosageNameList = new ArrayList<>(16);
            dosageNameList.add("dosage");
            checkParamsName.setObject("dosage_name_list", dosageNameList);
            importCheckMain(importParams,result,checkParamsName);
        }

        // For the material grid, mtrl_code plays the role of mmd_code and main_code the role of
        // the main code.
        if ("pcb_prod_mi_wpmtrl".equals(modelCode)){  
            DataRow checkParamsName = new DataRowImpl();
            checkParamsName.setString("model_code","pcb_prod_mi_wpmtrl");
            checkParamsName.setString("is_main", "is_main");
            checkParamsName.setString("mmd_code", "mtrl_code");
            checkParamsName.setString("main_code", "main_code");
            checkParamsName.setString("err_message", "pcb.msg.0009");
            List<String> dosageNameList = new ArrayList<>(16);
            dosageNameList.add("dosage");
            dosageNameList.add("prod_dosage");
            checkParamsName.setObject("dosage_name_list", dosageNameList);
            importCheckMain(importParams,result,checkParamsName);
        }
        }
        // Called outside the virtual-import branch, so a plain import also has its result rebuilt.
        importHelper.rebuildResult(importParams, result);
    }
    
    /**
     * Write-time checks, called once per row for the master and each child with the update type
     * insert, update or delete. Checks that throw BusinessException stop the save with a user
     * message. The alias copies made here decide which physical columns the drill, gk and material
     * rows write.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        DataRow parentRow = event.getParentRow();
        DataRow currentRow = event.getCurrentRow();
        String updateType = event.getUpdateType();
        String insert="insert";
        String update="update";
        String delete="delete";
        // Master rows only: an insert or update that touches any of prod_code, prod_ver or
        // prod_layer is rejected when another row already has the same four key values. An update
        // that changes none of them skips the query.
        if (event.getModel() == this ) {
            if (insert.equals(updateType) || update.equals(updateType)) {
                String sql = new StringBuilder()
                    .append("select 1 from pcb_prod_mi\n")
                    .append("where prod_code=:prod_code\n")
                    .append("and prod_ver=:prod_ver\n")
                    .append("and prod_layer=:prod_layer\n")
                    .append("and org_code=:org_code")
                    .toString();
                if (currentRow.exists("prod_code") || currentRow.exists("prod_ver") || currentRow.exists("prod_layer")) {
                    DataRow params = DataRowImpl.create();
                    // Values are read with getObjectOrOld, so a key column missing from a partial
                    // update row can still take part in the query.
                    params.setObject("prod_code", DataRowUtils.getObjectOrOld(currentRow, "prod_code"));
                    params.setObject("prod_ver", DataRowUtils.getObjectOrOld(currentRow, "prod_ver"));
                    params.setObject("prod_layer", DataRowUtils.getObjectOrOld(currentRow, "prod_layer"));
                    params.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
                    if (masterDaoHelper.hasData(sql, params)) {
                        throw new BusinessException(checkHelper.getColumnExistsMsg(params, new String[]{"org_code", "prod_code", "prod_ver", "prod_layer"}));
                    }
                }
            }
        
            // A new master gets its prod_mi_id from uuidHelper only after the uniqueness check has
            // passed.
            if (insert.equals(updateType) ) {
                currentRow.setString("prod_mi_id", uuidHelper.next());
            }
        }
         
        if (insert.equals(updateType) ||  update.equals(updateType)){
            // Param rows: the pair wp_code and param_code must be unique within one prod_mi_id,
            // checked only when either column is sent.
            if (event.getModel() == getModel("pcb_prod_mi_param") ) {
                if (currentRow.exists("wp_code") || currentRow.exists("param_code")) {
                    String prodMiId=DataRowUtils.getStringOrOld(currentRow, "prod_mi_id");
                    String wpCode=DataRowUtils.getStringOrOld(currentRow, "wp_code");
                    String paramCode=DataRowUtils.getStringOrOld(currentRow, "param_code");
                    DataRow params = new DataRowImpl();
                    params.setString("prod_mi_id", prodMiId);
                    params.setString("wp_code", wpCode);
                    params.setString("param_code", paramCode);
                    String sql = new StringBuilder()
                            .append("select 1 from pcb_prod_mi_param\n")
                            .append("where prod_mi_id=:prod_mi_id and wp_code=:wp_code and param_code=:param_code")
                            .toString();
                    if (masterDaoHelper.hasData(sql, params)) {
                        throw new BusinessException(checkHelper.getColumnExistsMsg(params, new String[]{ "wp_code", "param_code"}));
                    }
                }
                // When param_ctl is y, param_top must be strictly greater than param_down. For
                // example, top 5 and down 5 fails with pcb.msg.0066, while top 5.1 and down 5
                // passes.
                if ("y".equals(DataRowUtils.getStringOrOld(currentRow, "param_ctl"))) {
                    BigDecimal paramTop = DataRowUtils.getNumericOrOld(currentRow, "param_top");
                    BigDecimal paramDown = DataRowUtils.getNumericOrOld(currentRow, "param_down");
                    if (NumberUtils.lessEqual(paramTop, paramDown)) {
                        throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0066",paramDown,paramTop));
                    }
                }
            }
            
            // The three tool grids share one path: copy the drill or gk aliases onto the mtool
            // names, check the model and main model, then reject both an exact duplicate and the
            // same pair reversed within the work procedure.
            if ( event.getModel() == getModel("pcb_prod_mi_mtool") || 
                    event.getModel() == getModel("pcb_prod_mi_drill") ||event.getModel() == getModel("pcb_prod_mi_gk")) {
                if (event.getModel() == getModel("pcb_prod_mi_drill")){
                    // copyObjectValue also copies the old_ value, so the later getStringOrOld
                    // reads on mmd_code and main_mmd_code see the alias's previous value.
                    this.copyObjectValue(currentRow,"drill_model_code","mmd_code");
                    this.copyObjectValue(currentRow,"main_drill_mmd_code","main_mmd_code");
                    this.copyObjectValue(currentRow,"is_main_drill","is_main_mmd");
                }
                if (event.getModel() == getModel("pcb_prod_mi_gk")){
                    this.copyObjectValue(currentRow,"gk_model_code","mmd_code");
                    this.copyObjectValue(currentRow,"main_gk_mmd_code","main_mmd_code");
                    this.copyObjectValue(currentRow,"is_main_gk","is_main_mmd");
                 }
                if (event.getModel() == getModel("pcb_prod_mi_mtool")){
                    checkMmdAndMain(currentRow,parentRow,"mmd_code","main_mmd_code");
                } else if (event.getModel() == getModel("pcb_prod_mi_drill")) {
                    checkMmdAndMain(currentRow, parentRow, "drill_model_code", "main_drill_mmd_code");
                } else if (event.getModel() == getModel("pcb_prod_mi_gk")) {
                    checkMmdAndMain(currentRow, parentRow, "gk_model_code", "main_gk_mmd_code");
                }
                // The duplicate queries run only when one of the three identifying columns is
                // sent. All four values go into a single params row that both queries share.
                if (currentRow.exists("wp_code") || currentRow.exists("mmd_code") || currentRow.exists("main_mmd_code")) {
                    String prodMiId=DataRowUtils.getStringOrOld(currentRow, "prod_mi_id");
                    String wpCode=DataRowUtils.getStringOrOld(currentRow, "wp_code");
                    String mmdCode=DataRowUtils.getStringOrOld(currentRow, "mmd_code");
                    String mainMmdCode=DataRowUtils.getStringOrOld(currentRow, "main_mmd_code");
                    DataRow params = new DataRowImpl();
                    params.setString("prod_mi_id", prodMiId);
                    params.setString("wp_code", wpCode);
                    params.setString("mmd_code", mmdCode);
                    params.setString("main_mmd_code", mainMmdCode);
                    String sql = new StringBuilder()
                            .append("select 1 from pcb_prod_mi_mtool\n")
                            .append("where prod_mi_id=:prod_mi_id and wp_code=:wp_code and mmd_code=:mmd_code and main_mmd_code=:main_mmd_code")
                            .toString();
                    if (masterDaoHelper.hasData(sql, params)) {
                        throw new BusinessException(checkHelper.getColumnExistsMsg(params, new String[]{ "wp_code", "mmd_code", "main_mmd_code"}));
                    }
                    // Same params, with the placeholders swapped. For example, an existing row
                    // with mmd A and main B in work procedure W blocks a new row with mmd B and
                    // main A in W.
                    sql = new StringBuilder()
                        .append("select 1 from pcb_prod_mi_mtool\n")
                        .append("where prod_mi_id=:prod_mi_id and wp_code=:wp_code and mmd_code=:main_mmd_code and main_mmd_code=:mmd_code")
                        .toString();
                    if (masterDaoHelper.hasData(sql, params)) {
                        // The reversed-pair message key depends on the grid: 0028 for mtool, 0043
                        // for drill and 0002 for gk, formatted with the row's mmd and main codes.
                        String messageId="pcb.msg.0028";
                        if (event.getModel() == getModel("pcb_prod_mi_mtool")){
                            messageId="pcb.msg.0028";
                        } else if (event.getModel() == getModel("pcb_prod_mi_drill")) {
                            messageId="pcb.msg.0043";
                        } else if (event.getModel() == getModel("pcb_prod_mi_gk")) {
                            messageId="pcb.msg.0002";
                        }
                        throw new BusinessException(messageHelper.getAsFormat(messageId, mmdCode, mainMmdCode));
                    }
                }
            }
            // Same post checks as the import path, except that ps_code and org_code are read with
            // getStringOrOld so that values not sent in the update are still used.
            if (event.getModel() == getModel("pcb_prod_mi_post")){
                if (currentRow.exists("wp_code")) {
                    DataRow checkParams = new DataRowImpl().setString("prod_mi_id", DataRowUtils.getStringOrOld(parentRow, "prod_mi_id"));
                    checkParams.addAll(checkHelper.checkData("pcb_prod_mi", checkParams, CoreUtils.bitOr(9L)));
                    checkParams.addAll(currentRow);
                    checkHelper.checkData("bs_wp", checkParams, CoreUtils.bitOr(
                            9L,
                            BsCheckType.BsWp.PHASE_TYPE_IS_PCB,
                            BsCheckType.BsWp.EXISTS_BS_TPWP));
                }
                if (currentRow.existsAndNotEmpty("gop_code")) {
                    DataRow params = new DataRowImpl().addAll(currentRow);
                    params.setObject("ps_code",DataRowUtils.getStringOrOld(currentRow, "ps_code"));
                    params.setObject("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
                    params.setObject("gop_code", currentRow.getObject("gop_code"));
                    checkHelper.checkData("bs_gop", params,
                        CoreUtils.bitOr(2057L));
                }
            }
            if ( event.getModel() == getModel("pcb_prod_mi_wpmtrl") ) {
                // The SKU check mirrors the import path but reads every column with
                // getStringOrOld, including org_code from the parent row.
                if (currentRow.existsAndNotEmpty("mtrl_ver") || currentRow.existsAndNotEmpty("mtrl_layer")){
                    DataRowImpl checkParams = new DataRowImpl();
                    checkParams.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
                    checkParams.setString("mtrl_code", DataRowUtils.getStringOrOld(currentRow, "mtrl_code"));
                    checkParams.setString("sku_code", DataRowUtils.getStringOrOld(currentRow, "mtrl_ver"));
                    checkParams.setString("prod_layer", DataRowUtils.getStringOrOld(currentRow, "mtrl_layer"));
                    checkHelper.checkData("bs_mtrl_sku_hd", checkParams, CoreUtils.bitOr(
                            1L,
                            8L
                    ));
                    checkHelper.checkData("pcb_prod_layer", checkParams, CoreUtils.bitOr(
                            1L
                    ));
                }
                if (currentRow.exists("wp_code")) {
                    DataRow checkParams = new DataRowImpl().setString("prod_mi_id", DataRowUtils.getStringOrOld(parentRow, "prod_mi_id"));
                    checkParams.addAll(checkHelper.checkData("pcb_prod_mi", checkParams, CoreUtils.bitOr(9L)));
                    checkParams.addAll(checkHelper.checkData("vi_pcb_prod", checkParams, CoreUtils.bitOr(9L)));
                    checkParams.addAll(currentRow);
                    checkHelper.checkData("bs_wp", checkParams, CoreUtils.bitOr(
                            9L,
                            BsCheckType.BsWp.EQUAL_PHASE_CODE,
                            BsCheckType.BsWp.EXISTS_BS_TPWP));

                }
                // Duplicate and reversed-pair checks for material rows, matched against
                // bs_wpmtrl_dt by wp_mrmlps_code, which stores the master's prod_mi_id. A reversed
                // pair raises pcb.msg.0010 with both codes.
                if (currentRow.exists("wp_code") || currentRow.exists("mtrl_code") || currentRow.exists("main_code")) {
                    String prodMiId=DataRowUtils.getStringOrOld(currentRow, "prod_mi_id");
                    String wpCode=DataRowUtils.getStringOrOld(currentRow, "wp_code");
                    String mtrlCode=DataRowUtils.getStringOrOld(currentRow, "mtrl_code");
                    String mainCode=DataRowUtils.getStringOrOld(currentRow, "main_code");
                    DataRow params = new DataRowImpl();
                    params.setString("prod_mi_id", prodMiId);
                    params.setString("wp_code", wpCode);
                    params.setString("mtrl_code", mtrlCode);
                    params.setString("main_code", mainCode);
                    String sql = new StringBuilder()
                            .append("select 1 from bs_wpmtrl_dt\n")
                            .append("where wp_mrmlps_code=:prod_mi_id and wp_code=:wp_code and mtrl_code=:mtrl_code and main_code=:main_code")
                            .toString();
                    if (masterDaoHelper.hasData(sql, params)) {
                        throw new BusinessException(checkHelper.getColumnExistsMsg(params, new String[]{ "wp_code", "mtrl_code", "main_code"}));
                    }
                    sql = new StringBuilder()
                            .append("select 1 from bs_wpmtrl_dt\n")
                            .append("where wp_mrmlps_code=:prod_mi_id and wp_code=:wp_code and mtrl_code=:main_code and main_code=:mtrl_code")
                            .toString();
                    if (masterDaoHelper.hasData(sql, params)) {
                        throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0010",mtrlCode, mainCode));
                    }
                }
                // Runs after the checks, because the queries above bind prod_mi_id. It copies the
                // id and its old_ value into wp_mrmlps_code, the column the stored table actually
                // has.
                this.copyObjectValue(currentRow,"prod_mi_id","wp_mrmlps_code");
            }
            
        }

        // On delete, the drill and gk grids map their old_ alias values onto old_mmd_code and
        // old_main_mmd_code, so the old_ mtool names carry the same values as the aliases.
        if (delete.equals(updateType)){
            if (event.getModel()== getModel("pcb_prod_mi_drill")){
                Object oldDrillModelCode = currentRow.getObject("old_drill_model_code");
                Object oldMainDrillMmdCode = currentRow.getObject("old_main_drill_mmd_code");
                currentRow.setObject("old_mmd_code",oldDrillModelCode);
                currentRow.setObject("old_main_mmd_code",oldMainDrillMmdCode);
            }
            if (event.getModel()== getModel("pcb_prod_mi_gk")){
                Object oldGkModelCode = currentRow.getObject("old_gk_model_code");
                Object oldMainGkMmdCode = currentRow.getObject("old_main_gk_mmd_code");
                currentRow.setObject("old_mmd_code",oldGkModelCode);
                currentRow.setObject("old_main_mmd_code",oldMainGkMmdCode);
            }
            // A deleted material row gets wp_mrmlps_code from prod_mi_id, then existsAndDelete is
            // called once for each table returned by getParallelTables, with the same row.
            if (event.getModel() == getModel("pcb_prod_mi_wpmtrl") ) {
                copyObjectValue(currentRow,"prod_mi_id","wp_mrmlps_code");
                for (String parallelTableName : getParallelTables()) {
                    existsAndDelete(parallelTableName, currentRow);
                }
            }
        }   
    }

    
    /**
     * Runs after a save. For each saved master row that is not a delete and that carried tool or
     * material child data, it re-reads the record's stored children. It then checks that every
     * non-main row has a main row with the same work procedure and main code, throwing on the
     * first one that does not.
     */
    @Override
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        super.afterUpdate(dataTable,result);
        String delete="delete";
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow currentRow=dataTable.get(i);
            String sql;
            DataTable MmdDt;
            DataTable mtrlDt;
            // Key values are taken from result by the same index i, so result's key_values table
            // must have one row per dataTable row, in the same order.
            DataRow kayDr= result.getObject("key_values", DataTable.class).get(i);
            if (!delete.equals(currentRow.getString("_update_type_"))) {
                if (currentRow.exists("pcb_prod_mi_mtool")||currentRow.exists("pcb_prod_mi_drill")||currentRow.exists("pcb_prod_mi_gk")){
                    // Reads every stored pcb_prod_mi_mtool row of the master with no mmd_type
                    // filter, so mtool, drill and gk rows are checked together. mmd_type comes
                    // from the main model's bs_mtool_md row.
                    sql=new StringBuilder()
                        .append("select pcb_prod_mi_mtool.wp_code,pcb_prod_mi_mtool.mmd_code,\n")
                        .append("pcb_prod_mi_mtool.main_mmd_code,pcb_prod_mi_mtool.is_main_mmd,bs_mtool_md.mmd_type\n")
                        .append("from pcb_prod_mi_mtool\n")
                        .append("left join pcb_prod_mi on pcb_prod_mi_mtool.prod_mi_id=pcb_prod_mi.prod_mi_id\n")
                        .append("left join bs_mtool_md on pcb_prod_mi.org_code=bs_mtool_md.org_code and pcb_prod_mi_mtool.main_mmd_code=bs_mtool_md.mmd_code\n") 
                        .append("where pcb_prod_mi_mtool.prod_mi_id=:prod_mi_id \n")                
                    .toString();
                    MmdDt = masterDaoHelper.select(sql, kayDr);
                    // Collects wp_code and main_mmd_code joined with no separator for each main
                    // row. For example, a main row in W1 with main D1 adds W1D1.
                    Set<String> set = new HashSet<>(16);
                    for (DataRowImpl mmdDtRow : MmdDt.getRows()) {
                        String wpCode = mmdDtRow.getString("wp_code");
                        String mainMmdCode = mmdDtRow.getString("main_mmd_code");
                        String isMainMmd = mmdDtRow.getString("is_main_mmd");
                        if ("y".equals(isMainMmd)) {
                            set.add(wpCode + mainMmdCode);
                        }
                    }
                    for (DataRowImpl mmdDtRow : MmdDt.getRows()) {
                    String wpCode = mmdDtRow.getString("wp_code");
                    String mainMmdCode = mmdDtRow.getString("main_mmd_code");
                    String isMainMmd = mmdDtRow.getString("is_main_mmd");
                    int mmdType=mmdDtRow.getInt("mmd_type");
                        // A non-main row fails when no main row produced its key: a row in W2 with
                        // main D1 and is_main_mmd n fails if only W1D1 is in the set.
                        if ("n".equals(isMainMmd) && !set.contains(wpCode + mainMmdCode)) {
                            String messageId="pcb.msg.0033";
                            // The main model's type picks the message: 5 gives the drill key 0042,
                            // 6 gives the gk key 0003, and any other type keeps 0033.
                            if (mmdType==5){
                                messageId="pcb.msg.0042";
                            } else if (mmdType==6) {
                                messageId="pcb.msg.0003";
                            }
                            throw new BusinessException(messageHelper.getAsFormat(messageId, mainMmdCode));
                        }
                    }
                }
                // Same check for the material grid over bs_wpmtrl_dt, keyed by wp_code plus
                // main_code, always with message pcb.msg.0009.
                if(currentRow.exists("pcb_prod_mi_wpmtrl")){
                    sql=new StringBuilder()
                        .append("select wp_code,main_code,is_main \n")
                        .append("from bs_wpmtrl_dt\n")
                        .append("where wp_mrmlps_code=:prod_mi_id \n")                
                        .toString();
                        mtrlDt = masterDaoHelper.select(sql, kayDr);
                        Set<String> set = new HashSet<>(16);
                        for (DataRowImpl mmdDtRow : mtrlDt.getRows()) {
                            String wpCode = mmdDtRow.getString("wp_code");
                            String mainCode = mmdDtRow.getString("main_code");
                            String isMain = mmdDtRow.getString("is_main");
                            if ("y".equals(isMain)) {
                                set.add(wpCode + mainCode);
                            }
                        }
                        for (DataRowImpl mtrlDtRow : mtrlDt.getRows()) {
                        String wpCode = mtrlDtRow.getString("wp_code");
                        String mainCode = mtrlDtRow.getString("main_code");
                        String isMain = mtrlDtRow.getString("is_main");
                            if ("n".equals(isMain) && !set.contains(wpCode + mainCode)) {
                                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0009", mainCode));
                            }
                        }
                }
            }
        }     
    }
     

    /**
     * Checks a tool row under the mtool column names, whichever grid it came from. The mmd and
     * mainMmd arguments are only the grid's own column names for the error text. It rejects a
     * non-main row that names itself as its main model, and, when either code is sent, requires
     * both models to exist for the parent's org_code and share one mmd_type.
     */
    private void checkMmdAndMain(DataRow currentRow,DataRow parentRow,String mmd,String mainMmd){
        String isMainMmd=DataRowUtils.getStringOrOld(currentRow, "is_main_mmd");
        String mmdCode=DataRowUtils.getStringOrOld(currentRow, "mmd_code");
        String mainMmdCode=DataRowUtils.getStringOrOld(currentRow, "main_mmd_code"); 
        String orgCode=DataRowUtils.getStringOrOld(parentRow, "org_code");


        // Example: is_main_mmd n with mmd_code D1 and main_mmd_code D1 fails with pcb.msg.0035.
        if ("n".equals(isMainMmd) && mmdCode.equals(mainMmdCode)) {
        throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0035",mmdCode));
        }
        if (currentRow.exists("mmd_code") || currentRow.exists("main_mmd_code")){

        DataRow checkMmdParams = new DataRowImpl();
        checkMmdParams.setString("org_code", orgCode);
        checkMmdParams.setString("mmd_code", mmdCode);
        DataRow mmdCodeDr=checkHelper.checkData("bs_mtool_md", checkMmdParams,
            CoreUtils.bitOr(9L));
        // Reuses the params row for the main model's lookup, overwriting mmd_code and also setting
        // main_mmd_code.
        checkMmdParams.setString("mmd_code", mainMmdCode);
        checkMmdParams.setString("main_mmd_code", mainMmdCode);
        DataRow mainMmdCodeDr=checkHelper.checkData("bs_mtool_md", checkMmdParams,
            CoreUtils.bitOr(9L));

        // Models of different types fail. For example, a type 5 model whose main model is type 6
        // raises pcb.msg.0001 with each code and its type.
        if (mmdCodeDr.getInt("mmd_type")!=mainMmdCodeDr.getInt("mmd_type")){
            // Copies the codes onto the grid's column names so getColumnNameAndValue labels them
            // as the user's grid shows them.
            mmdCodeDr.setString(mmd,mmdCodeDr.getString("mmd_code"));
            mainMmdCodeDr.setString(mainMmd,mainMmdCode);
        throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0001",
            checkHelper.getColumnNameAndValue(mmdCodeDr, mmd),checkHelper.getColumnNameAndValue(mmdCodeDr, "mmd_type"),
            checkHelper.getColumnNameAndValue(mainMmdCodeDr, mainMmd),checkHelper.getColumnNameAndValue(mainMmdCodeDr, "mmd_type")));
            }
        }
    }

    /**
     * Cross-checks imported rows. It collects wp_code, code and main code keys, plus main rows'
     * dosages keyed by code and column name, from both the grid already loaded and the imported
     * rows. Each imported non-main row is then flagged if its pair appears reversed, and gets
     * every dosage column from its main row or an error when no main row supplies it.
     */
    private void importCheckMain(DataRow importParams,DataRow result,DataRow valueName) {
        String modelCode = valueName.getString("model_code");
        String isMainName = valueName.getString("is_main");
        String mmdCodeName = valueName.getString("mmd_code");
        String mainCodeName = valueName.getString("main_code");
        String errMessage = valueName.getString("err_message");
        // The dosage column list comes from the configuration row built in afterImport, stored
        // there as a List of strings.
        List<String> dosageNameList = (List<String>) valueName.getObject("dosage_name_list", List.class);
        DataTable excelDataTable = result.getObject("result_data", DataTable.class);
        Set<String> gridDataSet = new HashSet<>(16);
        Map<String, BigDecimal> gridDataMap = new HashMap<>(16);
        // The rows already in the grid are passed in importParams under the model code, next to
        // the rows parsed from the file in result_data.
        DataTable gridDataTable = importParams.getObject(modelCode, DataTable.class);
            for (DataRow row : gridDataTable.getRows()) {
                String wpCode = row.getString("wp_code");
                String mmdCode = row.getString(mmdCodeName);
                String mainCode = row.getString(mainCodeName);
                // The key joins wp_code, code and main code with no separator; the reverse lookup
                // below builds wp_code, main code and code in that order.
                gridDataSet.add(wpCode + mmdCode + mainCode);
                if ("y".equals(row.getString(isMainName))) {
                    for (String dosageName : dosageNameList) {
                        gridDataMap.put(mmdCode+dosageName, row.getNumeric(dosageName));
                    }
                }
            }

            // Imported rows are added after the grid rows. When both contain a main row for the
            // same code, the imported row's dosage replaces the grid's in the map.
            for (DataRow row : excelDataTable.getRows()) {
                String wpCode = row.getString("wp_code");
                String mmdCode = row.getString(mmdCodeName);
                String mainCode = row.getString(mainCodeName);
                gridDataSet.add(wpCode + mmdCode + mainCode);
                if ("y".equals(row.getString(isMainName))) {
                    for (String dosageName : dosageNameList) {
                        gridDataMap.put(mmdCode+dosageName, row.getNumeric(dosageName));
                    }
                }
            }

        for (DataRow row : excelDataTable.getRows()) {
            if ("n".equals(row.getString(isMainName))) {
                String wpCode = row.getString("wp_code");
                String mmdCode = row.getString(mmdCodeName);
                String mainCode = row.getString(mainCodeName);
                // Example: an imported non-main row in W1 with code B and main A is flagged with
                // pcb.msg.0028 when any row has W1, code A and main B.
                if (gridDataSet.contains(wpCode + mainCode + mmdCode)) {
                    row.setString("_error_message_", messageHelper.getAsFormat("pcb.msg.0028",mmdCode,mainCode));
                }
                String mainMmdCode = row.getString(mainCodeName);
                // Example: a main row for D1 with dosage 3 puts D1dosage mapped to 3, so a
                // non-main row whose main code is D1 receives dosage 3.
                for (String dosageName : dosageNameList) {
                    if (gridDataMap.containsKey(mainMmdCode+dosageName)) {
                        row.setNumeric(dosageName, gridDataMap.get(mainMmdCode+dosageName));
                    } else {
                        // The error is written into _error_message_ for each dosage column that
                        // has no main value, so the row keeps only the last message set on it.
                        row.setString("_error_message_", messageHelper.getAsFormat(errMessage,mainMmdCode));
                    }
                }
            }
        }
    }
        /**
         * Copies one column into another when present, and separately copies its old_ counterpart
         * into the target's old_ column. Either step is skipped when its source column is absent,
         * so partial rows keep their shape.
         */
        private void copyObjectValue(DataRow dataRow, String copyName, String copyToName) {
            if (dataRow.exists(copyName)) {
                dataRow.setObject(copyToName, dataRow.getObject(copyName));
            }
            if (dataRow.exists("old_" + copyName)) {
                dataRow.setObject("old_" + copyToName, DataRowUtils.getObjectOld(dataRow, copyName));
            }
        }
}
