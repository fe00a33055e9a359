/*
 * Defines the master-detail data model for material draw records: a header table mas_wp_draw and
 * its product lines in mas_wp_draw_prod, plus an attachment sub-model. The constructor sets the
 * joined select SQL, default values, verification rules and auto-coding, and the overridden hooks
 * then act on each request. beforeSelect turns product and route filters into EXISTS subqueries
 * over the lines. beforeUpdateRow assigns a draw code on insert and validates header and line
 * rows. The import hooks flag duplicate lines and run the same line checks, which read current
 * values and fall back to old ones through DataRowUtils.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 领料单
 */
@DataModel(value = "mas/masWpDraw", supportAtt = true)
public class MasWpDrawModel extends MasterDataModel {

    /**
     * Used only by beforeUpdateRow, to generate draw_code for an inserted header row.
     */
    @Autowired
    private BsService bsService;

    public MasWpDrawModel() {
        setModelCode("mas_wp_draw");

        // Workstations and devices are joined on org_code as well as their code, so a code only
        // resolves within the draw's own organisation; left joins keep draws whose references are
        // missing, with null names.
        setBaseSelectSql(
                "select mas_wp_draw.*,bs_wp.wp_name,bs_dev.dev_name," + "\n" +
                        "ims_org.org_name," + "\n" +
                        "vi_created_name.created_name," + "\n" +
                        "vi_updated_name.updated_name" + "\n" +
                        "from mas_wp_draw" + "\n" +
                        "left join ims_org on mas_wp_draw.org_code = ims_org.org_code" + "\n" +
                        "left join bs_wp on mas_wp_draw.org_code = bs_wp.org_code and mas_wp_draw.wp_code = bs_wp.wp_code" + "\n" +
                        "left join bs_dev on mas_wp_draw.org_code = bs_dev.org_code and mas_wp_draw.dev_code = bs_dev.dev_code" + "\n" +
                        "left join vi_created_name on mas_wp_draw.created_by=vi_created_name.user_code" + "\n" +
                        "left join vi_updated_name on mas_wp_draw.updated_by=vi_updated_name.user_code" + "\n");

        // New rows start with quantity 1 and collected quantity 0, which already satisfies the
        // save-time rule that draw_qty must not be less than draw_get_qty.
        setDefaultValueProvider(values -> {
            values.setNumeric("draw_qty", new BigDecimal(1));
            values.setNumeric("draw_get_qty", new BigDecimal(0));
            values.setString("is_valid", "y");
        });
        setUpdateWhereColumns(new String[] {"wp_code", "draw_qty", "draw_get_qty", "dev_code"});

        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("dev_code", "bs_dev", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateNumberVerificationRule("draw_qty", 33280L));
        // Deletion rules name the two tables mas_draw_get and mas_draw_check, which can refer to a
        // draw.
        addVerificationRule(new DeleteReferenceVerificationRule("mas_draw_get"));
        addVerificationRule(new DeleteReferenceVerificationRule("mas_draw_check"));

        // draw_code is also filled explicitly from bsService in beforeUpdateRow on insert.
        setAutoCodeColumns("draw_code");

        add(new ImsAttsDataModel());
        // 领料单产品明细
        SubDataModel masWpDrawProdModel = new SubDataModel("mas_wp_draw_prod");
        // The :org_code and :draw_code parameters limit the load to the lines of one draw, and
        // phase_code from vi_bs_prod is exposed for the route phase comparison.
        masWpDrawProdModel.setBaseSelectSql(
                "select mas_wp_draw_prod.*,vi_bs_prod.prod_name,vi_bs_prod.prod_desc,bs_tp.tp_name,vi_bs_prod.phase_code," + "\n" +
                        "vi_created_name.created_name," + "\n" +
                        "vi_updated_name.updated_name" + "\n" +
                        "from mas_wp_draw_prod" + "\n" +
                        "left join ims_org on mas_wp_draw_prod.org_code = ims_org.org_code" + "\n" +
                        "left join vi_bs_prod on mas_wp_draw_prod.org_code=vi_bs_prod.org_code and mas_wp_draw_prod.prod_code=vi_bs_prod.prod_code" + "\n" +
                        "left join bs_tp on mas_wp_draw_prod.tp_code=bs_tp.tp_code and mas_wp_draw_prod.org_code =bs_tp.org_code" + "\n" +
                        "left join vi_created_name on mas_wp_draw_prod.created_by=vi_created_name.user_code" + "\n" +
                        "left join vi_updated_name on mas_wp_draw_prod.updated_by=vi_updated_name.user_code" + "\n" +
                        "where mas_wp_draw_prod.org_code = :org_code and mas_wp_draw_prod.draw_code=:draw_code" + "\n");
        masWpDrawProdModel.addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod",
                CoreUtils.bitOr(8201L), "prod_name", "prod_desc"));
        masWpDrawProdModel.addVerificationRule(new UpdateRelationVerificationRule("tp_code", "bs_tp",
                CoreUtils.bitOr(9L), "tp_name"));
        add(masWpDrawProdModel);
    }

    /**
     * 列表查询 处理产品编码与工艺路线的查询条件
     *
     * @param selectParams 查询参数
     * @param fixedParams  固定参数
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {

        // 处理产品编码查询
        Collection<ConditionDto> prodList = selectParams.getConditionDto("prod_code");
        // Only the condition returned by CoreUtils.getAnyOne is rewritten, so if several product
        // conditions arrive, just that one becomes the subquery.
        if (CollectionUtils.isNotEmpty(prodList)) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(prodList);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            // 进行参数化处理
            fixedParams.setObject("prod_code", conditionDto.getCondition().getValue());
            // A draw matches when any of its lines has the product, correlated on org_code and
            // draw_code through the alias xx.
            conditionDto.getCondition().setValue("exists (select 1 from mas_wp_draw_prod dp" + "\n" +
                    "where dp.org_code =xx.org_code and dp.draw_code=xx.draw_code and dp.prod_code =:prod_code )");
        }

        // 处理工艺路线查询
        Collection<ConditionDto> tpList = selectParams.getConditionDto("tp_code");
        // Each filter adds its own EXISTS, so filtering by product P1 and route T1 matches a draw
        // with a P1 line and a separate T1 line, not only one line holding both.
        if (CollectionUtils.isNotEmpty(tpList)) {
            ConditionDto conditionDto1 = CoreUtils.getAnyOne(tpList);
            conditionDto1.getCondition().setCustom("n");
            conditionDto1.getCondition().setOperator("sql");
            // 进行参数化处理
            fixedParams.setObject("tp_code", conditionDto1.getCondition().getValue());
            conditionDto1.getCondition().setValue("exists (select 1 from mas_wp_draw_prod dp" + "\n" +
                    "where dp.org_code =xx.org_code and dp.draw_code=xx.draw_code and dp.tp_code =:tp_code )");
        }

    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // 类型为新增
        final boolean isInsert = "insert".equals(event.getUpdateType());
        // The update type is read before the superclass handler runs, and both flags drive the
        // header and the line branches below.
        final boolean isUpdate = "update".equals(event.getUpdateType());
        // 执行父类处理
        super.beforeUpdateRow(event);

        // Header and line events share this hook; the model is compared by identity to tell them
        // apart.
        if (event.getModel() == this) {
            final DataRow curRow = event.getCurrentRow();
            final DataRow parRow = event.getParentRow();
            // 生成单据编码
            if (isInsert) {
                // On insert, a code is requested under the MAS_DRAW_CODE rule for the row's
                // organisation and written into draw_code before any validation.
                DataRow params = new DataRowImpl();
                params.setString("org_code", event.getCurrentRow().getString("org_code"));
                params.setString("dn_rule_code", "MAS_DRAW_CODE");
                event.getCurrentRow().setString("draw_code", bsService.createCode(params));
            }

            // 新增或修改的时候执行
            if (isInsert || isUpdate) {
                // 检查工位
                DataRow checkParams = new DataRowImpl();
                // Read with old-value fallback so that the device check below still has the
                // workstation on an update that leaves wp_code untouched; the workstation check
                // itself runs only when wp_code is in the current row.
                final String wpCode = DataRowUtils.getStringOrOld(curRow, "wp_code");
                if ((curRow.existsAndNotEmpty("wp_code"))) {
                    checkParams.setObject("_stat_values_in_wp_work_type", Collections.singletonList(1));
                    checkParams.setString("model_code", "bs_wp");
                    checkParams.setLong("check_type", 41L);
                    checkParams.setString("wp_code", wpCode);
                    checkParams.setString("org_code", DataRowUtils.getStringOrOld(parRow, "org_code"));
                    checkHelper.checkData(checkParams);
                }

                // checkParams is reused for each check, so it is cleared to keep earlier keys out
                // of the next lookup.
                checkParams.clear();
                // 领料数量检查
                BigDecimal drawQty = DataRowUtils.getNumericOrOld(curRow, "draw_qty");
                BigDecimal drawGetQty = DataRowUtils.getNumericOrOld(curRow, "draw_get_qty");
                checkParams.setNumeric("draw_qty", drawQty);
                checkHelper.checkNumberDataRow(checkParams, "draw_qty", 33283L);
                if (NumberUtils.less(drawQty, drawGetQty)) {
                    throw new SystemException(messageHelper.getAsFormat("mas.msg.0922", drawQty, curRow.getNumeric("draw_get_qty")));
                }

                checkParams.clear();
                // 检查设备工位关系
                if (StringUtils.isNotEmpty(wpCode) && curRow.existsAndNotEmpty("dev_code")) {
                    checkParams.setString("org_code", DataRowUtils.getStringOrOld(curRow, "org_code"));
                    checkParams.setString("wp_code", DataRowUtils.getStringOrOld(curRow, "wp_code"));
                    checkParams.setString("dev_code", DataRowUtils.getStringOrOld(curRow, "dev_code"));
                    checkHelper.checkData("bs_dev_wp", checkParams, 1L);
                }

            }
        }

        if (event.getModel() == getModel("mas_wp_draw_prod")) {
            final DataRow curRow = event.getCurrentRow();
            final DataRow parRow = event.getParentRow();
            // 新增或修改的时候执行
            if (isInsert || isUpdate) {

                // Order for a line: product and route phase match, fixed-route lookup, route check
                // chosen by that lookup, then BOM version.
                checkBsTp(curRow, parRow);
                // 是否为固定工艺路线
                boolean f = checkTpWpparmFixtp(event.getCurrentRow());

                if (isInsert || isUpdate) {
                    checkFixTp(event.getCurrentRow(), f);
                }

                checkBomVer(curRow, parRow);
            }


        }

    }

    /**
     * 领料单的固定工艺路线检查
     *
     * @param currentRow 当前行
     * @return bs_fixtp 中存在对应记录时返回 true
     */
    private boolean checkTpWpparmFixtp(DataRow currentRow) {
        DataRow t = new DataRowImpl();
        t.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        t.setObject("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
        t.setObject("tp_code", DataRowUtils.getStringOrOld(currentRow, "tp_code"));
        //先查出数据
        String sql = "select global_id ,org_code ,prod_code ,tp_code ,is_def ,is_valid  from bs_fixtp \n" +
                "where 1=1 and org_code =:org_code and prod_code =:prod_code and tp_code =:tp_code ";
        // Only whether a row comes back decides the result; a null product or route binds as NULL,
        // which never equals in SQL, so the answer is then false.
        DataRow row = masterDaoHelper.selectOne(sql, t);
        if (null == row) {
            return false;
        }
        return true;
    }

    @Override
    protected void afterImport(final DataRow importParams, final DataRow result) {
        // Runs only at the import step for product lines imported virtually into the grid.
        if ("import".equals(importParams.getString("step"))
                && "mas_wp_draw_prod".equals(importParams.getString("model_code"))
                && "y".equals(importParams.getString("virtual_import"))) {

            Map<String, String> map = new HashMap<>(16);
            DataTable excelDataTable = result.getObject("result_data", DataTable.class);
            DataTable gridDataTable = importParams.getObject("mas_wp_draw_prod", DataTable.class);
            DataTable dataTable;
            // Lines already in the grid are merged with the spreadsheet lines so duplicates are
            // found across both; with an empty grid the spreadsheet lines are used alone.
            if (!gridDataTable.isEmpty()) {
                dataTable = gridDataTable.mergeDataTable(excelDataTable);
            } else {
                dataTable = excelDataTable;
            }
            List<String> columnCodes = new ArrayList<>();
            for (DataRowImpl row : dataTable.getRows()) {
                // Rows that already carry an error are skipped and do not enter the duplicate map.
                if (row.notExistsOrIsEmpty("_error_message_")) {
                    if (row.existsAndNotEmpty("prod_code")) {
                        columnCodes.add("prod_code");
                    }
                    if (row.existsAndNotEmpty("tp_code")) {
                        columnCodes.add("tp_code");
                    }
                    // The key covers only whichever of prod_code and tp_code are non-empty, e.g.
                    // two rows with P1/T1 give the same key and the second gets
                    // common.record.multi.column.exists.
                    String unique = checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
                    String isUnique = map.get(unique);
                    if ("y".equals(isUnique)) {
                        row.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                    } else {
                        map.put(unique, "y");
                    }
                    // Rows carrying updated_date are emptied only after their key is recorded, so
                    // they still mark later rows with the same key as duplicates.
                    if (row.existsAndNotEmpty("updated_date")) {
                        row.clear();
                    }
                    // columnCodes is reused per row and must be cleared so one row's columns do
                    // not widen the next row's key.
                    columnCodes.clear();
                }
            }
            // Rebuilds the import result from the rows as marked and cleared above.
            importHelper.rebuildResult(importParams, result);
        }
    }


    @Override
    protected void beforeVirtualImportRow(final ImportRowEventObject event) {
        // Common import checks run first, before any line-specific check.
        checkVirtualImportRow(event);
        final boolean isInsert = "insert".equals(event.getUpdateType());
        final boolean isUpdate = "update".equals(event.getUpdateType());
        if (event.getModel() == getModel("mas_wp_draw_prod")) {
            final DataRow parRow = event.getParentRow();
            final DataRow curRow = event.getCurrentRow();
            DataRow params = DataRowImpl.create();
            params.setString("org_code", parRow.getString("org_code"));
            params.setString("draw_code", parRow.getString("draw_code"));
            params.setString("prod_code", curRow.getString("prod_code"));
            params.setString("tp_code", curRow.getString("tp_code"));
            String sql =
                    "select 1 " + "\n" +
                            "from mas_wp_draw_prod" + "\n" +
                            "where org_code=:org_code and draw_code=:draw_code and prod_code=:prod_code and tp_code=:tp_code ";
            // Rejects a line whose org, draw, product and route already exist as a stored line of
            // the same draw, using codes taken from the parent and current rows without fallback.
            if (masterDaoHelper.hasData(sql, params)) {
                throw new com.renvevex.ims.fa.core.exception.BusinessException(checkHelper.getColumnExistsMsg(params, "draw_code", "org_code"));
            }

            // Same line checks as beforeUpdateRow, so imported lines face the rules that saved
            // lines do.
            checkBsTp(curRow, parRow);

            boolean f = checkTpWpparmFixtp(event.getCurrentRow());

            // 新增或修改的时候执行
            if (isInsert || isUpdate) {
                checkFixTp(event.getCurrentRow(), f);
            }

            checkBomVer(curRow, parRow);

        }
        if (event.getModel() == getModel("mas_wp_draw")) {

        }
        // Reached only if no check above threw, so a failing row is never marked applied.
        event.setApplied(true);
    }

    /**
     * The organisation comes from the parent row, while the route and product come from the line,
     * each with old-value fallback.
     */
    private void checkBsTp(DataRow curRow, DataRow parRow) {
        DataRow tpParams = new DataRowImpl();
        tpParams.setString("org_code", DataRowUtils.getStringOrOld(parRow, "org_code"));
        tpParams.setString("tp_code", DataRowUtils.getStringOrOld(curRow, "tp_code"));
        tpParams.setString("prod_code", DataRowUtils.getStringOrOld(curRow, "prod_code"));
        // The rows returned by these checks supply the two phase codes compared below.
        DataRow bsProd = checkHelper.checkData("vi_bs_prod", tpParams, 8201L);
        DataRow bsTp = checkHelper.checkData("bs_tp", tpParams, 9L);

        // Throws only when both phases are present and differ, e.g. product phase A with route
        // phase B reports the route code and B via mas.msg.2042; a missing phase on either side
        // passes.
        if (bsProd.existsAndNotEmpty("phase_code") && bsTp.existsAndNotEmpty("phase_code")
                && !bsProd.getString("phase_code").equals(bsTp.getString("phase_code"))) {
            String msg = messageHelper.getAsFormat("mas.msg.2042",
                    bsTp.getString("tp_code"),
                    bsTp.getString("phase_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * Unlike checkBsTp, the organisation is taken from the line itself.
     */
    private void checkFixTp(DataRow curRow, boolean f) {
        DataRow tpParams = new DataRowImpl();
        tpParams.setString("org_code", DataRowUtils.getStringOrOld(curRow, "org_code"));
        tpParams.setString("tp_code", DataRowUtils.getStringOrOld(curRow, "tp_code"));
        tpParams.setString("prod_code", DataRowUtils.getStringOrOld(curRow, "prod_code"));
        long y = 9L;
        // When a bs_fixtp record exists for the product and route, the route is checked with flags
        // 1033 instead of 9.
        if (f) {
            y = 1033L;
        }
        checkHelper.checkData("bs_tp", tpParams, y);
    }

    private void checkBomVer(DataRow curRow, DataRow parRow) {
        // Runs when either the new or the old BOM version is present, so a line that had a version
        // is still checked after the new value is cleared.
        if (curRow.existsAndNotEmpty("bom_ver") || curRow.existsAndNotEmpty("old_bom_ver")) {
            DataRow params = new DataRowImpl();
            params.setString("org_code", DataRowUtils.getStringOrOld(parRow, "org_code"));
            // 增加bom版本检查
            params.setString("bom_ver", DataRowUtils.getStringOrOld(curRow, "bom_ver"));
            // 加入产品检查
            params.setString("prod_code", DataRowUtils.getStringOrOld(curRow, "prod_code"));
            // The product is part of the key, so the version must exist for that product, not just
            // anywhere in the organisation.
            checkHelper.checkData("vi_bs_mtrl_bomver", params, 9L);
        }
    }

}
