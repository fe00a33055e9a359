/*
 * Configures a master/detail data model for drawing headers and their detail rows. The constructor
 * sets the header select SQL, defaults and relation checks, then builds a detail sub-model whose
 * query is bound to the header by org_code, prod_code and tp_code. beforeUpdateRow adds insert and
 * update checks for both levels, and a bs_fixtp lookup picks the flag value for the header's bs_tp
 * check. afterImport and beforeVirtualImportRow fill and validate virtually imported detail rows,
 * then mark draw_code values repeated across the merged grid. drawDeleteCheck rejects a delete
 * request when any listed draw_code is still referenced in mas_draw_get or mas_draw_check.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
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
import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "mas/masWpDrawHd", supportAtt = true)
public class MasWpDrawHdModel extends MasterDataModel {

    public MasWpDrawHdModel() {

        // The model code equals the header table name used in the select SQL below and in the
        // getModel("mas_wp_draw_hd") lookup in beforeVirtualImportRow.
        setModelCode("mas_wp_draw_hd");

        // All joins are left joins, so a header row is still returned when its org, product, type
        // or user name is missing; vi_bs_prod and bs_tp also match on org_code, so a code under
        // another org is never joined.
        setBaseSelectSql("select mas_wp_draw_hd.*,bs_tp.tp_name,\n" +
                "ims_org.org_name,vi_bs_prod.prod_name,vi_bs_prod.prod_desc," +
                "\nvi_created_name.created_name," +
                "\nvi_updated_name.updated_name" +
                "\nfrom mas_wp_draw_hd" +
                "\nleft join ims_org on mas_wp_draw_hd.org_code = ims_org.org_code" +
                "\nleft join vi_bs_prod on mas_wp_draw_hd.org_code = vi_bs_prod.org_code " +
                "and mas_wp_draw_hd.prod_code = vi_bs_prod.prod_code" +
                "\nleft join vi_created_name on mas_wp_draw_hd.created_by=vi_created_name.user_code" +
                "\nleft join vi_updated_name on mas_wp_draw_hd.updated_by=vi_updated_name.user_code" +
                "\nleft join bs_tp on mas_wp_draw_hd.tp_code=bs_tp.tp_code " +
                "and mas_wp_draw_hd.org_code =bs_tp.org_code \n");

        // New headers start with draw_type 2, the case in which beforeVirtualImportRow requires
        // every detail row to carry a wp_code.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("draw_type", 2);
        });

        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        // prod_code is checked with flag value 8201, while org_code and tp_code use 9; the values
        // pass through CoreUtils.bitOr unchanged.
        addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod",
                CoreUtils.bitOr(8201L)));

        addVerificationRule(new UpdateRelationVerificationRule("tp_code", "bs_tp",
                CoreUtils.bitOr(9L)));

        // The detail query takes :org_code, :prod_code and :tp_code, so detail rows are loaded for
        // the header that shares those three values.
        SubDataModel masWpDrawDtModel = new SubDataModel("mas_wp_draw_dt");
        masWpDrawDtModel.setBaseSelectSql("select mas_wp_draw_dt.*,bs_wp.wp_name,bs_dev.dev_name, " +
                "\nvi_created_name.created_name," +
                "\nvi_updated_name.updated_name" +
                "\nfrom mas_wp_draw_dt" +
                "\nleft join ims_org on mas_wp_draw_dt.org_code = ims_org.org_code" +
                "\nleft join bs_wp on mas_wp_draw_dt.org_code = bs_wp.org_code " +
                "and mas_wp_draw_dt.wp_code = bs_wp.wp_code" +
                "\nleft join bs_dev on mas_wp_draw_dt.org_code = bs_dev.org_code " +
                "and mas_wp_draw_dt.dev_code = bs_dev.dev_code \n" +
                "left join vi_created_name on mas_wp_draw_dt.created_by=vi_created_name.user_code" +
                "\nleft join vi_updated_name on mas_wp_draw_dt.updated_by=vi_updated_name.user_code" +
                "\nwhere mas_wp_draw_dt.org_code = :org_code and mas_wp_draw_dt.prod_code=:prod_code \n" +
                " and mas_wp_draw_dt.tp_code=:tp_code\n"
        );
        // Quantity and remaining quantity both start at 1, so a new detail row has nothing drawn
        // yet; virtual import keeps the same pairing by copying draw_qty into draw_remain_qty.
        masWpDrawDtModel.setDefaultValueProvider(values -> {
            values.setNumeric("draw_qty", BigDecimal.ONE);
            values.setNumeric("draw_remain_qty", BigDecimal.ONE);
        });

        masWpDrawDtModel.addVerificationRule(new UpdateRelationVerificationRule("dev_code", "bs_dev",
                CoreUtils.bitOr(9L)));

        // draw_qty is checked by the number rule with flag value 512.
        masWpDrawDtModel.addVerificationRule(new UpdateNumberVerificationRule("draw_qty",
                512L));

        // 删除验证
        masWpDrawDtModel.addVerificationRule(new DeleteReferenceVerificationRule("mas_draw_get"));

        // 删除验证
        masWpDrawDtModel.addVerificationRule(new DeleteReferenceVerificationRule("mas_draw_check"));

        // Detail updates locate their target row by wp_code.
        masWpDrawDtModel.setUpdateWhereColumns(new String[]{"wp_code"});
        // Registering the sub-model is what lets the hooks below find it through
        // getModel("mas_wp_draw_dt").
        add(masWpDrawDtModel);

        // 电子档案模型
        masWpDrawDtModel.add(new ImsAttsDataModel());
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // The update type is read once here and shared by the header and detail branches below.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());

        // The base-class checks run first, so the checks below only see rows that passed them.
        super.beforeUpdateRow(event);
        if (event.getModel() == this) {
            // f is true only when bs_fixtp holds a row for this header's org, product and type;
            // that raises the bs_tp check flag from 9 to 1033.
            boolean f = checkTpWpparmFixtp(event.getCurrentRow());
            if (isInsert) {
                // On insert the row itself carries every key column, so it is passed to the check
                // directly.
                DataRow curRow = event.getCurrentRow();
                long y = 9;
                if (f) {
                    y = 1033;
                }
                checkHelper.checkData("bs_tp", curRow, y);
            }
            if (isUpdate) {
                DataRow curRow = event.getCurrentRow();
                // On update the row may carry only the changed columns, so each key is taken from
                // the new value or else the old one. For example, if only tp_code changes,
                // org_code and prod_code come from the stored row.
                DataRow params = new DataRowImpl();
                params.setString("org_code", DataRowUtils.getStringOrOld(curRow, "org_code"));
                params.setString("tp_code", DataRowUtils.getStringOrOld(curRow, "tp_code"));
                params.setString("prod_code", DataRowUtils.getStringOrOld(curRow, "prod_code"));
                long y = 9;
                if (f) {
                    y = 1033;
                }
                checkHelper.checkData("bs_tp", params, y);
            }
        }

        if (event.getModel() == this.getModel("mas_wp_draw_dt")) {
            DataRow curRow = event.getCurrentRow();

            if (isInsert) {
                //验证申请编码重复
                DataRow row = checkHelper.checkData("mas_wp_draw_dt", curRow, 0L);
                if (row != null) {
                    throw new BusinessException(checkHelper.getColumnExistsMsg(row,
                            new String[]{"draw_code", "org_code"}));
                }

                //验证申请标题重复
                String sql = "select 1 \n" +
                        "from mas_wp_draw_dt\n" +
                        "where org_code=:org_code and draw_name=:draw_name " +
                        "and wp_code=:wp_code and tp_code=:tp_code and prod_code=:prod_code";
                // A detail title must be unique within the same org, part, type and product.
                if (masterDaoHelper.hasData(sql, curRow)) {
                    throw new BusinessException(checkHelper.getColumnExistsMsg(curRow,
                            new String[]{"draw_name", "wp_code"}));
                }
            }

            if (isUpdate) {//更新验证
                // The candidate key mixes new values with old ones for any column the update
                // leaves out, so the query checks the row as it will look after saving.
                String orgCode = DataRowUtils.getStringOrOld(curRow, "org_code");
                String drawName = DataRowUtils.getStringOrOld(curRow, "draw_name");
                String wpCode = DataRowUtils.getStringOrOld(curRow, "wp_code");
                String tpCode = DataRowUtils.getStringOrOld(curRow, "tp_code");
                String prodCode = DataRowUtils.getStringOrOld(curRow, "prod_code");

                DataRow row = new DataRowImpl();
                row.setString("org_code", orgCode);
                row.setString("draw_name", drawName);
                row.setString("wp_code", wpCode);
                row.setString("tp_code", tpCode);
                row.setString("prod_code", prodCode);
                //验证申请标题标题是否重复
                String sql = "select org_code,draw_name,wp_code,tp_code,prod_code \n" +
                        "from mas_wp_draw_dt\n" +
                        "where org_code=:org_code and draw_name=:draw_name and " +
                        "wp_code=:wp_code and tp_code=:tp_code and prod_code=:prod_code";
                // An unchanged row would find itself, so the error is raised only when the update
                // actually sets wp_code or draw_name and another row already has the resulting
                // key.
                DataRow dateRow = masterDaoHelper.selectOne(sql, row);
                if (null != dateRow &&
                        (curRow.existsAndNotEmpty("wp_code") || curRow.existsAndNotEmpty("draw_name"))) {
                    throw new BusinessException(checkHelper.getColumnExistsMsg(dateRow,
                            new String[]{"draw_name", "wp_code"}));
                }
            }


            // 验证部件与设备关系
            if ((isInsert || isUpdate) && curRow.existsAndNotEmpty("dev_code")) {
                // The check row holds dev_code plus wp_code and org_code taken from the new or old
                // values, and bs_dev_wp is checked with flag value 1.
                DataRow checkParams = BsUtils.deepCopyColumnValueRow(curRow, new String[]{"dev_code"});
                BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, curRow, new String[]{"wp_code", "org_code"});
                checkHelper.checkData("bs_dev_wp", checkParams, 1L);
            }

        }
    }

    /**
     * 验证 typeCode 是否在配置阶段参数中
     */
    private boolean checkTpWpparmFixtp(DataRow currentRow) {
        // Keys come from new or old values so inserts and partial updates are treated alike; the
        // method returns true whenever selectOne finds any row, and the selected columns are never
        // read.
        DataRow t = new DataRowImpl();//构造Dao操作所需要的行数据
        t.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        t.setObject("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
        t.setObject("tp_code", DataRowUtils.getStringOrOld(currentRow, "tp_code"));
        String sql = "select global_id ,org_code ,prod_code ,tp_code ,is_def ,is_valid  from bs_fixtp \n" +
                "where 1=1 and org_code =:org_code and prod_code =:prod_code and tp_code =:tp_code ";

        DataRow row3 = this.masterDaoHelper.selectOne(sql, t);//根据sql文查询结果
        if (null == row3) {
            //如果没有从配置参数中查到值，那么返回false
            return false;
        } else {
            return true;
        }
    }

    protected void afterImport(final DataRow importParams, final DataRow result) {
        // All three conditions must hold: the import step, the detail model and a virtual import;
        // otherwise the result is left as it is.
        if ("import".equals(importParams.getString("step"))
                && "mas_wp_draw_dt".equals(importParams.getString("model_code"))
                && "y".equals(importParams.getString("virtual_import"))) {

            // The Excel rows arrive in the result, and the rows already on the grid arrive in the
            // request parameters.
            DataTable excelDataTable = result.getObject("result_data", DataTable.class);
            DataTable gridDataTable = importParams.getObject("mas_wp_draw_dt", DataTable.class);

            // 合并
            DataTable dataTable;
            // When the grid is empty, the Excel table is used alone and no merge happens.
            if (!gridDataTable.isEmpty()) {
                dataTable = gridDataTable.mergeDataTable(excelDataTable);
            } else {
                dataTable = excelDataTable;
            }
            // 重复判断
            Map<String, String> map = new HashMap<>(16);
            // Rows that already have an error are skipped. The first row with a given draw_code is
            // kept and later ones are marked; for codes A, B, A only the third row gets the error.
            // The map is keyed by draw_code alone.
            dataTable.forEach(row -> {
                if (row.notExistsOrIsEmpty("_error_message_")) {
                    // 判断重复
                    boolean exist = map.containsKey(row.getString("draw_code"));
                    if (exist) {
                        row.setString("_error_message_", checkHelper.getColumnExistsMsg(row,
                                new String[]{"draw_code", "org_code"}));
                    } else {
                        map.put(row.getString("draw_code"), "y");
                    }
                }
            });
            // 重构结果
            importHelper.rebuildResult(importParams, result);
        }
    }

    //新增数据所需要的验证
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // The shared virtual-import checks run first for every model; the detail-specific checks
        // follow.
        checkVirtualImportRow(event);

        if (event.getModel() == this.getModel("mas_wp_draw_dt")) {
            DataRow parRow = event.getParentRow();
            DataRow curRow = event.getCurrentRow();

            // A non-integer quantity raises a SystemException with a message naming the column and
            // its value.
            if (!CoreUtils.isInteger(curRow.getString("draw_qty"))) {
                throw new SystemException(messageHelper.getAsFormat("common.column.value.not.integer",
                        new Object[]{this.checkHelper.getColumnNameAndValue(curRow, "draw_qty")}));
            }

            // The remaining quantity starts equal to the imported quantity.
            event.getCurrentRow().setNumeric("draw_remain_qty", curRow.getNumeric("draw_qty"));


            // Type and product come from the parent header, so detail rows imported under one
            // header always share its values.
            event.getCurrentRow().setString("tp_code", parRow.getString("tp_code"));
            event.getCurrentRow().setString("prod_code", parRow.getString("prod_code"));

            //验证申请编码重复
            DataRow params = DataRowImpl.create();
            // This checks only rows already stored in the same org; repeats inside the imported
            // file are marked later by afterImport.
            params.setString("org_code", parRow.getString("org_code"));
            params.setString("draw_code", curRow.getString("draw_code"));


            String sql = "select 1 \n" +
                    "from mas_wp_draw_dt\n" +
                    "where org_code=:org_code and draw_code=:draw_code";
            if (masterDaoHelper.hasData(sql, params)) {
                throw new BusinessException(checkHelper.getColumnExistsMsg(params,
                        new String[]{"draw_code", "org_code"}));
            }

            // draw_type 1 forbids a part code on detail rows and draw_type 2 requires one; any
            // other value skips both checks.
            if (1 == parRow.getInt("draw_type")) {
                if (curRow.existsAndNotEmpty("wp_code")) {
                    throw new BusinessException(messageHelper.getAsFormat(
                            "common.condition.value.must.empty",
                            new Object[]{messageHelper.getColumn("draw_type"), columnMapHelper.getColumnValueName(
                                    "draw_type", parRow.getInt("draw_type")), messageHelper.getColumn("wp_code")}));
                }
            } else if (2 == parRow.getInt("draw_type")) {
                //2图纸类型为部件默认值，校验 -明细 部件:不能为空
                if (curRow.existsAndIsEmpty("wp_code") || !curRow.exists("wp_code")) {
                    throw new BusinessException(messageHelper.getAsFormat(
                            "common.condition.value.not.empty",
                            new Object[]{messageHelper.getColumn("draw_type"), columnMapHelper.getColumnValueName(
                                    "draw_type", parRow.getInt("draw_type")), messageHelper.getColumn("wp_code")}));
                }

                // The parent's columns are merged into the row so that the bs_wp check, with flag
                // value 67108873, sees the header's org and product values.
                curRow.addAll(parRow);
                checkHelper.checkData("bs_wp", curRow, 67108873L);
            }
        }

        if (event.getModel() == this.getModel("mas_wp_draw_hd")) {
        }

        // The row is marked as applied only after every check above has passed; any exception
        // stops before this point.
        event.setApplied(true);
    }

    @ResponseBody
    @PostMapping("/drawDeleteCheck")
    public void drawDeleteCheck(@RequestBody Params params) {
        // The caller must hold modify permission for the requested org before any row is checked.
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        //对硬件图纸明细 删除验证
        //验证硬件图纸明细 领取验证--deleteverify
        DataTable table = params.getObject("file_list", DataTable.class);
        for (int i = 0; i < table.size(); i++) {
            DataRow row = table.get(i);
            // Each listed row gets the request's org_code, because the reference queries filter on
            // it together with draw_code.
            row.setString("org_code", params.getString("org_code"));
            //取 领图信息 中有数据的图纸数量
            String sql = "select 1 \n" +
                    "from mas_draw_get\n" +
                    "where org_code=:org_code and draw_code=:draw_code";
            // The first referenced draw_code throws at once, so rows after it are not checked; the
            // endpoint itself deletes nothing.
            if (masterDaoHelper.hasData(sql, row)) {
                String drawCode = row.getString("draw_code");
                throw new BusinessException(messageHelper.getAsFormat("common.delete.reference.error",
                        new Object[]{messageHelper.get("column.draw_code"), drawCode,
                                messageHelper.get("model_name_key.mas_draw_get")}));
            }

            //取 图纸核对信息 中有数据的图纸编码
            sql = "select 1 \n" +
                    "from mas_draw_check\n" +
                    "where org_code=:org_code and draw_code=:draw_code";
            // A code not found in mas_draw_get can still block the delete if mas_draw_check refers
            // to it.
            if (masterDaoHelper.hasData(sql, row)) {
                String drawCode = row.getString("draw_code");
                throw new BusinessException(messageHelper.getAsFormat("common.delete.reference.error",
                        new Object[]{messageHelper.get("column.draw_code"), drawCode,
                                messageHelper.get("model_name_key.mas_draw_check")}));
            }
        }
    }

}
