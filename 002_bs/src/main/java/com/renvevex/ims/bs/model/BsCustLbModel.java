/*
 * Stores label settings for each customer. The master grid lists every customer that has at least
 * one bs_cust_lb row, and it has two child grids, bs_cust_lb and bs_cust_lb_sub, limited to the
 * organizations the user may read. The constructor registers select SQL, default values and
 * relation rules with the framework. The hook overrides (beforeUpdateRow, beforeImportRow,
 * beforeVirtualImportRow, afterDataParser, afterImport, afterUpdateRow) send each row to private
 * checks. Those checks first gather effective values (new or old) into a parameter row and write
 * lb_crt_type back into the row. Any rule break either throws BusinessException or, while import
 * data is being parsed, puts _error_message_ on the row.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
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
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateBooleanVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Registered under the path bs/bsCustLb; one instance holds the master configuration plus the two
 * sub-models added in the constructor.
 */
@DataModel("bs/bsCustLb")
public class BsCustLbModel extends MasterDataModel {
    /**
     * Only configures this model and its sub-models; no data is read or checked here, and every
     * rule added below is applied later through the framework's update and import paths.
     */
    public BsCustLbModel() {
        // The model code is bs_cust, but the select below reads customers joined to their label
        // rows, so one master row stands for one customer, not one label row.
        setModelCode("bs_cust");
        // The CTE numbers each customer's bs_cust_lb rows by updated_date, newest first, and rw=1
        // keeps only the newest one. For example, if customer C1 has rows updated at t1 and a
        // later t2, org_code, updated_by and updated_date come from the t2 row. Because of the
        // inner join, customers with no bs_cust_lb row never appear.
        setBaseSelectSql("with tmp_cust_lb as (\n" +
                "select global_id,a.org_code,cust_code,updated_date,updated_by,row_number() over(partition by cust_code order by cust_code,updated_date  desc) rw \n" +
                "  from bs_cust_lb a\n" +
                ")\n" +
                "select b.global_id,b.org_code,b.cust_code,a.cust_name,a.is_valid,a.remark,\n" +
                "  a.created_by,a.created_date,b.updated_by,b.updated_date,\n" +
                "  vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from bs_cust a \n" +
                "  inner join (select * from tmp_cust_lb where rw=1) b on a.cust_code=b.cust_code\n" +
                "  left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "  left join vi_updated_name on b.updated_by=vi_updated_name.user_code\n" +
                "");
        // Organization limits come from the sub-model SQL, which builds its own in(...) list from
        // the user's readable organizations, and from the org_power_list parameter set in
        // beforeSelect.
        setCheckOrgAuthority("n");
        // Every master cust_code must resolve to a row in bs_cust.
        addVerificationRule(new UpdateRelationVerificationRule("cust_code", "bs_cust", CoreUtils.bitOr(9L)));
        {
            // Child grid of the label rows for one customer; its select is bound to the master row
            // through :cust_code.
            SubDataModel bsCustLbDtModel = new SubDataModel("bs_cust_lb");
            // The trailing in(%s) is not a bind parameter; it is replaced with text by the
            // provider registered just below, so the raw SQL here cannot run on its own.
            bsCustLbDtModel.setBaseSelectSql("select bs_cust_lb.*,\n" +
                    "vi_bs_prod.prod_name,vi_bs_prod.phase_code,bs_lbtype.lbtype_name ,\n" +
                    "bs_lbtype.lb_crt_type ,\n" +
                    "bs_pre_lbtype.lbtype_name as pre_lbtype_name ,\n" +
                    "bs_lbrule.lbrule_name ,\n" +
                    "bs_olbrule.olbrule_name ,\n" +
                    "bs_label_temp.label_temp_name,\n" +
                    "bs_cust.cust_name,\n" +
                    "ims_org.org_name,\n" +
                    "bs_wp.wp_name,\n" +
                    "vi_created_name.created_name,\n" +
                    "vi_updated_name.updated_name\n" +
                    "from bs_cust_lb \n" +
                    "left join ims_org on bs_cust_lb.org_code = ims_org.org_code\n" +
                    "left join bs_cust on bs_cust_lb.cust_code = bs_cust.cust_code\n" +
                    "left join bs_wp on bs_cust_lb.org_code = bs_wp.org_code and bs_cust_lb.wp_code = bs_wp.wp_code\n" +
                    "left join bs_lbtype on bs_cust_lb.org_code = bs_lbtype.org_code and bs_cust_lb.lbtype_code = bs_lbtype.lbtype_code\n" +
                    "left join bs_lbtype  bs_pre_lbtype on bs_cust_lb.org_code = bs_pre_lbtype.org_code and bs_cust_lb.pre_lbtype_code = bs_pre_lbtype.lbtype_code\n" +
                    "left join bs_lbrule on bs_cust_lb.org_code = bs_lbrule.org_code and bs_cust_lb.lbrule_code = bs_lbrule.lbrule_code\n" +
                    "left join bs_olbrule on bs_cust_lb.org_code = bs_olbrule.org_code and bs_cust_lb.olbrule_code = bs_olbrule.olbrule_code\n" +
                    "left join vi_bs_prod on vi_bs_prod.org_code = bs_cust_lb.org_code and vi_bs_prod.prod_code = bs_cust_lb.prod_code\n" +
                    "left join bs_label_temp on bs_cust_lb.label_temp_code = bs_label_temp.label_temp_code\n" +
                    "left join vi_created_name on bs_cust_lb.created_by=vi_created_name.user_code\n" +
                    "left join vi_updated_name on bs_cust_lb.updated_by=vi_updated_name.user_code\n" +
                    "where bs_cust_lb.cust_code=:cust_code and bs_cust_lb.org_code in(%s)\n");
            // Quotes and joins the readable organizations into the %s placeholder on each select.
            // For example, organizations A and B give 'A','B', so the clause becomes org_code
            // in('A','B'). The stored template stays unchanged, so each call formats it again.
            bsCustLbDtModel.setBaseSelectSqlProvider(event -> {
                StringBuilder builder = new StringBuilder("'");
                builder.append(String.join("','", authorityHelper.getWhereOrgList("select")));
                builder.append("'");
                return String.format(bsCustLbDtModel.getBaseSelectSql(), builder);
            });
            // A new label row starts with lbcre_type 0, is_valid y and lb_stdqty 0. The zero
            // quantity passes both branches of the lb_stdqty check in checkCustLbRowData,
            // including the type-2 rule that the quantity must be zero.
            bsCustLbDtModel.setDefaultValueProvider(values -> {
                values.setInt("lbcre_type", 0);
                values.setString("is_valid", "y");
                values.setNumeric("lb_stdqty", BigDecimal.ZERO);
            });
            bsCustLbDtModel.setUpdateWhereColumns("cust_code", "lbcre_type", "lbtype_code", "prod_code", "wp_code");
            // Each relation rule below ties a code column to its lookup table and names the
            // display column to copy back, such as org_name or prod_name, matching the joins in
            // the select above.
            bsCustLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L), "org_name"));
            bsCustLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod", CoreUtils.bitOr(9L), "prod_name"));
            bsCustLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("lbtype_code", "bs_lbtype", CoreUtils.bitOr(9L), "lbtype_name"));
            bsCustLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("lbrule_code", "bs_lbrule", CoreUtils.bitOr(9L | 512L), "lbrule_name"));
            bsCustLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("olbrule_code", "bs_olbrule", CoreUtils.bitOr(9L), "olbrule_name"));
            bsCustLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp", CoreUtils.bitOr(9L | 16384L), "wp_name"));
            //只更新前道标签类型代码，拉取前道标签类型名称
            DataRow lbtypeColumnMap = new DataRowImpl();
            // Maps the lookup table's lbtype_code onto this row's pre_lbtype_code, because the
            // column names differ. The select shows the name through a second join on bs_lbtype
            // aliased bs_pre_lbtype.
            lbtypeColumnMap.setString("lbtype_code", "pre_lbtype_code");
            bsCustLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("pre_lbtype_code", "bs_lbtype", CoreUtils.bitOr(9L), lbtypeColumnMap));
            bsCustLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("cust_code", "bs_cust", CoreUtils.bitOr(9L), "cust_name"));
            bsCustLbDtModel.addVerificationRule(new UpdateRelationVerificationRule("label_temp_code", "bs_label_temp", CoreUtils.bitOr(9L | 8192L), "label_temp_name"));

            // seq is filled automatically, counting from 1 within this sub-model.
            bsCustLbDtModel.setAutoIncColumnCode("seq");
            bsCustLbDtModel.setAutoIncBaseNum(1);
            add(bsCustLbDtModel);
        }

        {
            // Child grid of sub-label rows for one customer. It is set up the same way as
            // bs_cust_lb: the :cust_code binding, an org in(%s) placeholder and relation rules.
            SubDataModel bsCustLbSubDtModel = new SubDataModel("bs_cust_lb_sub");
            bsCustLbSubDtModel.setBaseSelectSql("select bs_cust_lb_sub.* ,\n" +
                    "bs_lbtype.lbtype_name ,\n" +
                    "bs_lbtype.lb_crt_type ,\n" +
                    "bs_lbrule.lbrule_name ,\n" +
                    "bs_olbrule.olbrule_name ,\n" +
                    "bs_label_temp.label_temp_name,\n" +
                    "vi_bs_prod.prod_name,\n" +
                    "bs_wp.wp_name,\n" +
                    "ims_org.org_name,\n" +
                    "bs_mtrl.mtrl_name,\n" +
                    "vi_created_name.created_name,\n" +
                    "vi_updated_name.updated_name\n" +
                    "from bs_cust_lb_sub \n" +
                    "left join bs_lbtype on bs_cust_lb_sub.org_code = bs_lbtype.org_code and bs_cust_lb_sub.sub_lbtype_code = bs_lbtype.lbtype_code\n" +
                    "left join bs_lbrule on bs_cust_lb_sub.org_code = bs_lbrule.org_code and bs_cust_lb_sub.sub_lbrule_code = bs_lbrule.lbrule_code\n" +
                    "left join bs_olbrule on bs_cust_lb_sub.org_code = bs_olbrule.org_code and bs_cust_lb_sub.olbrule_code = bs_olbrule.olbrule_code\n" +
                    "left join vi_bs_prod on bs_cust_lb_sub.org_code = vi_bs_prod.org_code and bs_cust_lb_sub.prod_code = vi_bs_prod.prod_code \n" +
                    "left join bs_wp on bs_cust_lb_sub.org_code = bs_wp.org_code and bs_cust_lb_sub.chk_wp_code = bs_wp.wp_code\n" +
                    "left join bs_mtrl on bs_cust_lb_sub.org_code = bs_mtrl.org_code and bs_cust_lb_sub.mtrl_code = bs_mtrl.mtrl_code\n" +
                    "left join bs_label_temp on bs_cust_lb_sub.label_temp_code = bs_label_temp.label_temp_code\n" +
                    "left join ims_org on bs_cust_lb_sub.org_code = ims_org.org_code\n" +
                    "left join vi_created_name on bs_cust_lb_sub.created_by=vi_created_name.user_code\n" +
                    "left join vi_updated_name on bs_cust_lb_sub.updated_by=vi_updated_name.user_code\n" +
                    "where bs_cust_lb_sub.cust_code=:cust_code and bs_cust_lb_sub.org_code in(%s)\n");
            // Same org-list text substitution as for bs_cust_lb, applied to this sub-model's own
            // template.
            bsCustLbSubDtModel.setBaseSelectSqlProvider(event -> {
                StringBuilder builder = new StringBuilder("'");
                builder.append(String.join("','", authorityHelper.getWhereOrgList("select")));
                builder.append("'");
                return String.format(bsCustLbSubDtModel.getBaseSelectSql(), builder);
            });
            // These key columns match the six columns, plus cust_code, that checkCustLbSubUnique
            // compares when it looks for a duplicate sub-label row.
            bsCustLbSubDtModel.setUpdateWhereColumns("cust_code", "sub_lbtype_code", "sub_lbrule_code", "olbrule_code", "chk_wp_code", "prod_code", "mtrl_code");
            bsCustLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod", CoreUtils.bitOr(9L), "prod_name"));
            //更新子标签类型代码，拉取子标签类型名称
            DataRow subLbtypeColumnMap = new DataRowImpl();
            subLbtypeColumnMap.setString("lbtype_code", "sub_lbtype_code");
            // sub_lbtype_code is looked up as bs_lbtype.lbtype_code through the column map, and
            // only lbtype_name is copied back.
            bsCustLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("sub_lbtype_code", "bs_lbtype", CoreUtils.bitOr(9L), new String[]{"lbtype_name"}, subLbtypeColumnMap));
            //更新子标签规则代码，拉取子标签规则名称
            DataRow subLbruleColumnMap = new DataRowImpl();
            subLbruleColumnMap.setString("lbrule_code", "sub_lbrule_code");
            // Same mapping approach for sub_lbrule_code against bs_lbrule.lbrule_code.
            bsCustLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("sub_lbrule_code", "bs_lbrule", CoreUtils.bitOr(9L | 512L), new String[]{"lbrule_name"}, subLbruleColumnMap));
            bsCustLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("olbrule_code", "bs_olbrule", CoreUtils.bitOr(9L), "olbrule_name"));
            // lb_cnt must be a number from 1 up to DbConstants.INT_MAX_VALUE; the default of 1 set
            // further down is the lowest allowed value.
            bsCustLbSubDtModel.addVerificationRule(new UpdateNumberVerificationRule("lb_cnt", 2048L, BigDecimal.ONE, DbConstants.INT_MAX_VALUE));
            bsCustLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("label_temp_code", "bs_label_temp", CoreUtils.bitOr(9L | 8192L), "label_temp_name"));
            //更新子标签检查工序代码，拉取子标签检查工序名称
            DataRow subWpColumnMap = new DataRowImpl();
            subWpColumnMap.setString("wp_code", "chk_wp_code");
            // chk_wp_code is checked against bs_wp.wp_code and copies wp_name back. The select
            // joins bs_wp on chk_wp_code, not on a wp_code column.
            bsCustLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("chk_wp_code", "bs_wp", CoreUtils.bitOr(9L | 16384L | 32768L | 458752L), new String[]{"wp_name"}, subWpColumnMap));
            bsCustLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L), "org_name"));
            bsCustLbSubDtModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(9L), "mtrl_name"));
            // is_chk_ootime and is_chk_tfcmp get boolean rules. Their defaults below are n and y,
            // and checkCustLbSubRowData can reset is_chk_tfcmp to n.
            bsCustLbSubDtModel.addVerificationRule(new UpdateBooleanVerificationRule("is_chk_ootime"));
            bsCustLbSubDtModel.addVerificationRule(new UpdateBooleanVerificationRule("is_chk_tfcmp"));
            bsCustLbSubDtModel.setAutoIncColumnCode("seq");
            bsCustLbSubDtModel.setAutoIncBaseNum(1);
            // New sub rows default to one label, valid, inside-line and transfer-check on.
            // checkCustLbSubRowData then turns is_inside_lb and is_chk_tfcmp off for label kinds 1
            // and 2.
            bsCustLbSubDtModel.setDefaultValueProvider(values -> {
                values.setInt("lb_cnt", 1);
                values.setString("is_valid", "y");
                values.setString("is_chk_ootime", "n");
                values.setString("is_inside_lb", "y");
                values.setString("is_chk_tfcmp", "y");
            });
            add(bsCustLbSubDtModel);
        }

    }

    /**
     * Runs on parsed import data before rows are saved, and marks problems on each row as
     * _error_message_ instead of throwing. It requires a customer to already have a type-0 label
     * row, either in the database or in the same import batch, before other label rows for that
     * customer are accepted.
     */
    public void afterDataParser(DataRow importParams, DataTable sourceTable, Map<String, String> columnMaps) {
        // The value that stands for lbcre_type 0 in the file. It is the plain digit 0 unless
        // column mapping is on, in which case it is the display name mapped for 0, so the
        // comparisons below match whatever form the file uses.
        String valueName = Integer.toString(0);
        if ("y".equals(importParams.getString("enable_column_map")))
            valueName = columnMapHelper.getColumnValueName("lbcre_type", 0);

        // Each key is the source column holding that field in the file; the isEmpty tests below
        // treat an empty key as a column missing from the import.
        String lbcreType = BsUtils.getImportColumnKey(importParams, "lbcre_type");
        String orgCode = BsUtils.getImportColumnKey(importParams, "org_code");
        String custCode = BsUtils.getImportColumnKey(importParams, "cust_code");

        // The batch check runs only when the file has both an lbcre_type column and a cust_code
        // column.
        if (!(lbcreType.isEmpty() || custCode.isEmpty())) {
            final String finalValueName = valueName;
            for (DataRow dataRow : sourceTable.getRows()) {
                String orgValue = "";
                boolean anyMatch;
                // With an org column, a match must share org and customer; without one, the row's
                // org is the user's org and only the customer is compared.
                if (StringUtils.isNotEmpty(orgCode)) {
                    orgValue = dataRow.getString(orgCode);
                    anyMatch = sourceTable.stream().anyMatch(row3 -> {
                        return finalValueName.equals(row3.getString(lbcreType)) && row3.getString(orgCode).equals(dataRow.getString(orgCode)) && row3.getString(custCode).equals(dataRow.getString(custCode));
                    });
                } else {
                    orgValue = requestHelper.getUser().getOrgCode();
                    anyMatch = sourceTable.stream().anyMatch(row3 -> {
                        return finalValueName.equals(row3.getString(lbcreType)) && row3.getString(custCode).equals(dataRow.getString(custCode));
                    });
                }

                // A type-0 row for the same customer (and org) anywhere in the file, including
                // this row itself, satisfies the rule, so no database lookup is needed. For
                // example, rows R1 (C, type 0) and R2 (C, type 1) are both skipped because of R1;
                // a lone R2 falls through to the query.
                if (anyMatch) {
                    continue;
                }

                DataRow param = DataRowImpl.create();
                param.setString("org_code", orgValue);
                param.setString("cust_code", dataRow.getString(custCode));
                // A row with an empty customer cannot be looked up, so it gets the empty-column
                // message and the database query is skipped.
                if (param.existsAndIsEmpty("cust_code")) {
                    dataRow.setObject("_error_message_", messageHelper.getAsFormat("common.column.value.is.empty", messageHelper.getColumn("cust_code")));
                    continue;
                }

                // Only a type-0 row in bs_cust_lb for the same org and customer counts as the
                // prerequisite.
                String sql = " select 1 from bs_cust_lb where org_code=:org_code and cust_code=:cust_code and lbcre_type = 0";
                Boolean hasData = masterDaoHelper.hasData(sql, param);
                if (!hasData) {
                    dataRow.setObject("_error_message_", messageHelper.getAsFormat("bs.msg.2640", orgValue, columnMapHelper.getColumnValueName("lbcre_type", 0)));
                }
            }
        }
        // For sub-label imports every row must have a type-0 bs_cust_lb row in the database.
        // Unlike the block above, rows in the file itself do not count, because sub rows carry no
        // lbcre_type.
        if ("bs_cust_lb_sub".equals(importParams.getString("model_code"))) {
            if (!custCode.isEmpty()) {
                for (DataRow dataRow : sourceTable.getRows()) {
                    String orgValue = "";
                    if (StringUtils.isNotEmpty(orgCode)) {
                        orgValue = dataRow.getString(orgCode);
                    } else {
                        orgValue = requestHelper.getUser().getOrgCode();
                    }
                    String sql = " select 1 from bs_cust_lb where org_code=:org_code and cust_code=:cust_code and lbcre_type = 0";
                    DataRow param = DataRowImpl.create();
                    param.setString("org_code", orgValue);
                    param.setString("cust_code", dataRow.getString(custCode));
                    if (param.existsAndIsEmpty("cust_code")) {
                        dataRow.setObject("_error_message_", messageHelper.getAsFormat("common.column.value.is.empty",messageHelper.getColumn("cust_code")));
                        continue;
                    }
                    Boolean hasData = masterDaoHelper.hasData(sql, param);
                    if (!hasData) {
                        dataRow.setObject("_error_message_", messageHelper.getAsFormat("bs.msg.2640", orgValue, columnMapHelper.getColumnValueName("lbcre_type", 0)));
                    }
                }
            }
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        // @formatter:off
    	boolean isInsert = "insert".equals(event.getUpdateType());
    	boolean isUpdate = "update".equals(event.getUpdateType());
    	
    	// 取出当前修改的数据行
        DataRow dataRow = event.getCurrentRow();
        
        // Master rows stand for customers. Inserting one fails if the customer already has any
        // bs_cust_lb row in any organization, since the master query would already list that
        // customer.
        if (event.getModel() == this) {
            if ("insert".equals(event.getUpdateType())) {
                DataRow param = DataRowImpl.create();
                param.setString("cust_code", dataRow.getString("cust_code"));
                String sql = " select 1 from bs_cust_lb where cust_code=:cust_code ";
                if (masterDaoHelper.hasData(sql, param)) {
                    throw new BusinessException(checkHelper.getColumnExistsMsg(dataRow,"cust_code"));
                }
            }
            // Master inserts and deletes are flagged with setApplied(true), while master updates
            // are left unflagged.
            if ("delete".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType())) {
                event.setApplied(true);
            }
        }
        boolean isUpdateAndInsert = isInsert  || isUpdate;
        // Uses effective (new-or-old) org, customer, product, lbcre_type and wp_code, so a partial
        // update is checked against the row's full state.
        if (event.getModel() == this.getModel("bs_cust_lb") && isUpdateAndInsert) {
        	DataRow param = getComonParams(dataRow);
            
            // 更新行数据检查
            this.checkCustLbRowData(dataRow,param);
            
            // Because | binds tighter than &&, this means insert AND any of lbcre_type, prod_code
            // or wp_code is present; updates never reach the uniqueness check.
            if (isInsert && dataRow.exists("lbcre_type") | dataRow.exists("prod_code") | dataRow.exists("wp_code")) {
            	
            	// 客户批次类型与产品代码唯一性检查
            	this.checkCustLbUnique(dataRow);
        	}
        }
        
        if (event.getModel() == this.getModel("bs_cust_lb_sub") && isUpdateAndInsert) {
        	// 取出当前修改的数据
            String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
            String custCode = DataRowUtils.getStringOrOld(dataRow, "cust_code");
            String prodCode = DataRowUtils.getStringOrOld(dataRow, "prod_code");
            // chk_wp_code is stored under wp_code in the parameter row, because checkSubWpCode and
            // checkProd read the main values from there.
            String wpCode = DataRowUtils.getStringOrOld(dataRow, "chk_wp_code");
            
        	DataRow prodParam = DataRowImpl.create();
            prodParam.setString("org_code", orgCode);
            prodParam.setString("cust_code", custCode);
            prodParam.setString("prod_code", prodCode);
            prodParam.setString("wp_code", wpCode);
        	// 行数据检查
            
        	this.checkCustLbSubRowData(dataRow,prodParam);
            
            // As with the master check, | binds tighter than &&, so isCheck is true only for
            // inserts that carry at least one of the six key columns.
            boolean isCheck = (isInsert && dataRow.exists("sub_lbtype_code") 
            		| dataRow.exists("sub_lbrule_code") 
            		| dataRow.exists("olbrule_code") 
            		| dataRow.exists("chk_wp_code") 
            		| dataRow.exists("prod_code") 
            		| dataRow.exists("mtrl_code"));
            

            // 唯一性检查
            if (isCheck) {
            	this.checkCustLbSubUnique(dataRow,prodParam);
            }
        }
        // 权限判断
        if (event.getModel() == this.getModel("bs_cust_lb") || event.getModel() == this.getModel("bs_cust_lb_sub")) {
            if ("insert".equals(event.getUpdateType())) {
                authorityHandler("add", event.getCurrentRow());
            } else if ("update".equals(event.getUpdateType())) {
                authorityHandler("modify", event.getCurrentRow());
            } else {
                authorityHandler("delete", event.getCurrentRow());
            }
        }
        
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // @formatter:off
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        // @formatter:on
    }
    
	/**
     * 导入前处理
     * 
     * @param model
     * @param dataRow
     */
    @Override
    protected void beforeImportRow(final AbstractModel model, final ModelDto modelDto, final DataRow dataRow) {
        // @formatter:off
        // 检查客户代码是否存在
        checkHelper.checkData("bs_cust", dataRow, 11L);

        // Direct (non-virtual) import of a label row: lbtf_type gets a default, then the row is
        // checked against existing label rows for the same customer and org.
        if ("bs_cust_lb".equals(model.getModelCode())) {
            // 重置执行是否线外代码
            boolean lbcreTypeBool = 1 == dataRow.getInt("lbcre_type");
            // An lbtf_type that is present but empty becomes 1 for lbcre_type 1 and 0 for any
            // other type; a missing column is left alone.
            if (dataRow.existsAndIsEmpty("lbtf_type")) {
                dataRow.setObject("lbtf_type", lbcreTypeBool ? 1 : 0);
            }
            
            // Type-2 rows skip the duplicate lookup. Other rows clash with any existing type-0 or
            // type-1 row that has the same lbtype_code and prod_code.
            if (!(dataRow.getInt("lbcre_type") == 2)) {
            	//客户标签里面是否重复
                String sql="select lbcre_type,lbtype_code,prod_code from bs_cust_lb where cust_code = :cust_code and org_code =:org_code";
                DataTable table = masterDaoHelper.select(sql, dataRow);
                List<DataRowImpl> dataRows = table.stream().filter(e -> e.getInt("lbcre_type") == 0 || e.getInt("lbcre_type") == 1).collect(Collectors.toList());

                DataRow teamLeaders = dataRows.stream().filter(e -> e.getString("lbtype_code").equals(dataRow.getString("lbtype_code")) && e.getString("prod_code").equals(dataRow.getString("prod_code"))).findFirst()
                        .orElse(null);
                if(teamLeaders!=null) {
                    // The message depends on the existing row's type, not the imported row's. For
                    // example, an existing row (type 0, T1, P1) against an incoming (type 1, T1,
                    // P1) throws bs.msg.0703 with T1.
                    if (String.valueOf(0).equals(teamLeaders.getString("lbcre_type"))) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0703", dataRow.getString("lbtype_code")));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2102", dataRow.getString("lbtype_code")));
                    }
                }
            }
        }
        
        // @formatter:on
    }

    /**
     * 明细导入前处理
     * 
     * @param event
     */
    @Override
    protected void beforeVirtualImportRow(final ImportRowEventObject event) {
    	// 取出当前修改的数据
        DataRow dataRow = event.getCurrentRow();
        
        // Virtual import (one customer with child rows). Only types 0 and 2 get lbtf_type 0 when
        // it is missing or empty; type 1 is left as is, unlike beforeImportRow, which defaults it
        // to 1.
        if (event.getModel() == this.getModel("bs_cust_lb")) {
        	
        	// 重置执行是否线外代码
            boolean lbcreTypeBool = 0 == dataRow.getInt("lbcre_type") || 2 == dataRow.getInt("lbcre_type");
            if (lbcreTypeBool && dataRow.notExistsOrIsEmpty("lbtf_type")) {
                dataRow.setObject("lbtf_type", 0);
            }
        }
        checkVirtualImportRow(event);
        checkHelper.checkDataRow(event.getParentRow(),"cust_code",11L);
        // The child takes its customer from the parent row after the parent's cust_code has been
        // checked. This must come before getComonParams, which reads cust_code from the child.
        event.getCurrentRow().setString("cust_code",event.getParentRow().getString("cust_code"));
        
        // Only row-level checks run here; uniqueness between rows of a bs_cust_lb virtual import
        // is checked across the whole batch in afterImport.
        if (event.getModel() == this.getModel("bs_cust_lb")) {
        	
        	// 取出当前修改的数据
            DataRow param = getComonParams(dataRow);
        	// 行数据检查
            this.checkCustLbRowData(dataRow,param);
        }
        
        if (event.getModel() == this.getModel("bs_cust_lb_sub")) {
        	// 取出当前修改的数据
            String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
            String custCode = DataRowUtils.getStringOrOld(dataRow, "cust_code");
            String prodCode = DataRowUtils.getStringOrOld(dataRow, "prod_code");
            String wpCode = DataRowUtils.getStringOrOld(dataRow, "chk_wp_code");
            
        	DataRow prodParam = DataRowImpl.create();
        	prodParam.setString("org_code", orgCode);
        	prodParam.setString("cust_code", custCode);
        	prodParam.setString("prod_code", prodCode);
        	prodParam.setString("wp_code", wpCode);
        	// 行数据检查
        	this.checkCustLbSubRowData(dataRow,prodParam);
        }

        // Every virtual import row that passes the checks is flagged with setApplied(true),
        // whichever grid it belongs to.
        event.setApplied(true);
    }


    /**
     * After the import step of a virtual bs_cust_lb import, checks the combined grid and file rows
     * for duplicates and rebuilds the result so the errors are shown.
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        if ("import".equals(importParams.getString("step")) && "y".equals(importParams.getString("virtual_import")) &&
                "bs_cust_lb".equals(importParams.getString("model_code"))) {
            //重复校验
            DataTable dataTable = null;
            DataTable excelDataTable= result.getObject("result_data", DataTable.class);
            // Rows already in the grid are merged with the file's rows when the grid has any, so
            // duplicates between the two sources are found too.
            if (importParams.exists("bs_cust_lb")) {
                DataTable gridDataTable = importParams.getObject("bs_cust_lb", DataTable.class);
                if (gridDataTable.isEmpty()) {
                    dataTable = excelDataTable;
                }else {
                    dataTable=gridDataTable.mergeDataTable(excelDataTable);
                }
            } else {
                dataTable=excelDataTable;
            }
            // 唯一性检查

            DataTable dataTableaT=new DataTable();
            for(DataRowImpl row:dataTable.getRows()){
                DataRowImpl toParam = new DataRowImpl();
                // Rows with no org take the user's org before the key is built. This changes the
                // rows in dataTable, not only the copy made for comparison.
                if(row.notExistsOrIsEmpty("org_code")){
                    row.setObject("org_code",requestHelper.getUser().getOrgCode());
                }
                toParam.setObject("org_code",row.getObject("org_code"));
                toParam.setObject("lbcre_type",row.getObject("lbcre_type"));
                toParam.setObject("lbtype_code",row.getObject("lbtype_code"));
                toParam.setObject("prod_code",row.getObject("prod_code"));
                dataTableaT.add(toParam);
            }

            for (DataRowImpl row : dataTable.getRows()) {
                if(row.existsAndNotEmpty("lbtype_code")) {
                    // Counts the rows that share lbtype_code, prod_code and org_code, ignoring
                    // lbcre_type; each row counts itself, so more than 1 means a duplicate. For
                    // example, (T1, P1, O1) with type 0 and again with type 1 gives 2 for both:
                    // the first is marked bs.msg.0703 and the second bs.msg.2102, each by its own
                    // type.
                    long teamLeaders = dataTableaT.stream().filter(e -> e.getString("lbtype_code").equals(row.getString("lbtype_code")) && e.getString("prod_code").equals(row.getString("prod_code")) && e.getString("org_code").equals(row.getString("org_code"))).count();
                    if (teamLeaders > 1) {
                        if (String.valueOf(0).equals(row.getString("lbcre_type"))) {
                            row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0703", row.getString("lbtype_code")));
                        } else {
                            row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.2102", row.getString("lbtype_code")));
                        }
                    }
                }
            }
            // The result is rebuilt only after all error messages have been written to the rows.
            importHelper.rebuildResult(importParams, result);
        }

    }
  
    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
    	DataRow currentRow = event.getCurrentRow();
    	boolean isInsert = "insert".equals(event.getUpdateType());
    	 if (isInsert) {
             // 检查插入是否成功
             String sql = "select 1 from bs_cust_lb where cust_code = :cust_code";
             Boolean hasData = masterDaoHelper.hasData(sql, currentRow);
             BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("bs.msg.0255"));
         }
    }
    
    /**
     * 检查客户批次检查
     * @param dataRow
     */
    private void checkCustLbRowData(DataRow dataRow,DataRow mainRow) {
    	// lbcreType comes from the effective parameter row, but most rules below test only the
    	// fields sent in dataRow. For example, an update that changes only lb_stdqty to 5 on a
    	// stored type-2 row still fails the zero-quantity rule.
    	int lbcreType = mainRow.getInt("lbcre_type");
    	// 根据追溯类型动态检查机制
        int lbCrtType = -1;
        // 取出当前修改或插入的数据
        String lbtypeCode = DataRowUtils.getStringOrOld(dataRow, "lbtype_code");
        // lbCrtType stays -1 when there is no label type. With -1, both the lbrule_code and the
        // olbrule_code rules below reject any value.
        if (StringUtils.isNotEmpty(lbtypeCode)) {
            DataRow params = DataRowImpl.create();
            params.setString("org_code", mainRow.getString("org_code"));
            params.setString("model_code", "bs_lbtype");
            params.setString("lbtype_code", lbtypeCode);
            params.setLong("check_type", 11L);
            final DataRow lbtypeRow = checkHelper.checkData(params);
            lbCrtType = lbtypeRow.getInt("lb_crt_type");
            // The looked-up lb_crt_type is written into the row being saved, not just used for the
            // checks here.
            dataRow.setObject("lb_crt_type", lbCrtType);
        }

        // 标签类型是标签类型类别的依赖关系检查
        if (2 == lbcreType 
        		&& dataRow.existsAndNotEmpty("lbtype_code") ) {
            throw new BusinessException(messageHelper.getAsFormat("common.condition.value.must.empty", messageHelper.getColumn("lbcre_type"),
                    columnMapHelper.getColumnValueName("lbcre_type", lbcreType), messageHelper.getColumn("lbtype_code")));
        }

        // Types other than 2 must keep lbtype_code; sending it empty is rejected, while leaving it
        // out of the change is allowed.
        if (2 != lbcreType 
        		&& dataRow.existsAndIsEmpty("lbtype_code")) {
            throw new BusinessException(messageHelper.getAsFormat("common.condition.value.not.empty", messageHelper.getColumn("lbcre_type"),
                    columnMapHelper.getColumnValueName("lbcre_type", lbcreType), messageHelper.getColumn("lbtype_code")));
        }

        // 标签规则是标签类型类别的依赖关系检查
        if (dataRow.existsAndNotEmpty("lbtype_code")) {
            // lbrule_code is allowed only when the label type's lb_crt_type is 1. This rule is
            // checked only when lbtype_code is sent in the same change.
            if (1 != lbCrtType && dataRow.existsAndNotEmpty("lbrule_code")) {
                throw new BusinessException(messageHelper.getAsFormat("common.condition.value.must.empty", messageHelper.getColumn("lb_crt_type"),
                        columnMapHelper.getColumnValueName("lb_crt_type", lbCrtType), messageHelper.getColumn("lbrule_code")));
            }
        }

        // 订单标签规则是标签类型类别的依赖关系检查
        if (3 != lbCrtType && dataRow.existsAndNotEmpty("olbrule_code")) {
            throw new BusinessException(messageHelper.getAsFormat("common.condition.value.must.empty", messageHelper.getColumn("lb_crt_type"),
                    columnMapHelper.getColumnValueName("lb_crt_type", lbCrtType), messageHelper.getColumn("olbrule_code")));
        }

        // 标准装箱量依赖关系检查
        if (dataRow.exists("lb_stdqty")) {
            checkHelper.checkNumberDataRow(dataRow, "lb_stdqty", 4L);
            //如果批次类型不等于二次加工批次，校验标准装箱量的范围是大于等于零，
            // 如果批次类型是二次加工批次，校验标准装箱量的范围等于0
            //如果是二次加工批次类型，判断标准装箱量有值且不等于0以外的数据，报错
            if (2 == lbcreType && NumberUtils.notEqual(dataRow.getNumeric("lb_stdqty"), BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.equal.zero",
                        checkHelper.getColumnNameAndValue(dataRow, "lb_stdqty", null)));
            } else if (2 != lbcreType) {
                checkHelper.checkNumberDataRow(dataRow, "lb_stdqty", 65536L , BigDecimal.ZERO , DbConstants.QTY_MAX_VALUE);
            }
        }

        // 工序代码的依赖关系检查
        if (0 == lbcreType && dataRow.existsAndNotEmpty("wp_code")) {
            throw new BusinessException(messageHelper.getAsFormat("common.condition.value.must.empty", messageHelper.getColumn("lbcre_type"),
                    columnMapHelper.getColumnValueName("lbcre_type", lbcreType), messageHelper.getColumn("wp_code")));
        }

        if (0 != lbcreType && dataRow.existsAndIsEmpty("wp_code")) {
            throw new BusinessException(messageHelper.getAsFormat("common.condition.value.not.empty", messageHelper.getColumn("lbcre_type"),
                    columnMapHelper.getColumnValueName("lbcre_type", lbcreType), messageHelper.getColumn("wp_code")));
        }
        this.checkWpCode(dataRow,mainRow);

        // 标签模板代码的依赖关系检查
        if (2 == lbcreType ) {
        	// This uses the effective value (new or old), so for lbcre_type 2 a non-empty
        	// label_temp_code must exist whether or not it is sent in this change.
        	if( StringUtils.isEmpty(DataRowUtils.getStringOrOld(dataRow, "label_temp_code"))){
        		throw new BusinessException(messageHelper.getAsFormat("common.condition.value.not.empty", messageHelper.getColumn("lbcre_type"),
                        columnMapHelper.getColumnValueName("lbcre_type", lbcreType), messageHelper.getColumn("label_temp_code")));
        	}
        }
        
        // 前道标签类型代码的依赖关系检查
        if (1 != lbcreType && dataRow.existsAndNotEmpty("pre_lbtype_code")) {
            throw new BusinessException(messageHelper.getAsFormat("common.condition.value.must.empty", messageHelper.getColumn("lbcre_type"),
                    columnMapHelper.getColumnValueName("lbcre_type", lbcreType), messageHelper.getColumn("pre_lbtype_code")));
        }

        // 执行是否线外字段和批次类型逻辑检查
        this.checkLbtfType(dataRow);
        
        // 产品代码已在产品标签中关联该客户时报错
        this.checkProd(dataRow,mainRow);

        // 标签模板类型检查
        this.checkTemp(dataRow,mainRow);
    }  
    
    /**
     * Collects the effective values (the new value if sent, otherwise the stored one) of the five
     * fields the checks need into a fresh parameter row. It also serves as the bind source for the
     * uniqueness query, so a partial update is checked against its complete state.
     */
    private DataRow getComonParams(DataRow dataRow) {
    	// 取出当前修改的数据
        String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
        String custCode = DataRowUtils.getStringOrOld(dataRow, "cust_code");
        String prodCode = DataRowUtils.getStringOrOld(dataRow, "prod_code");
        int lbcreType = DataRowUtils.getIntOrOld(dataRow, "lbcre_type");
        String wpCode = DataRowUtils.getStringOrOld(dataRow, "wp_code");
    	
    	//进行sql条件替换
    	DataRow param = DataRowImpl.create();
        param.setString("org_code", orgCode);
        param.setString("cust_code", custCode);
        param.setString("prod_code", prodCode);
        param.setInt("lbcre_type", lbcreType);
        param.setString("wp_code", wpCode);
        
        return param;
    }
 
    /**
     * 客户批次检查
     * @param dataRow
     */
    private void checkCustLbUnique(final DataRow dataRow) {
    	// Null-aware match on product and workstep, so an empty value matches only rows where the
    	// column is null. For example, prod P1 with no workstep adds "and prod_code=:prod_code and
    	// wp_code is null".
    	StringBuilder where = new StringBuilder();
        String prodCode = DataRowUtils.getStringOrOld(dataRow, "prod_code");
        String wpCode = DataRowUtils.getStringOrOld(dataRow, "wp_code");
        // isNotBlank treats whitespace-only codes as missing, so they are compared as null.
        if (StringUtils.isNotBlank(prodCode)) {
            where.append(" and prod_code=:prod_code ");
        } else{
        	where.append(" and prod_code is null ");
        }
        
        if (StringUtils.isNotBlank(wpCode)) {
            where.append(" and wp_code = :wp_code ");
        }else{
        	where.append(" and wp_code is null ");
        }
        
        // 唯一性检查
        String sql = "select lbcre_type from bs_cust_lb where org_code=:org_code and cust_code=:cust_code and lbcre_type=:lbcre_type " + where.toString();
        int lbcreType = DataRowUtils.getIntOrOld(dataRow, "lbcre_type");
        DataRow param = DataRowImpl.create();
        param.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        param.setString("cust_code", DataRowUtils.getStringOrOld(dataRow, "cust_code"));
        param.setInt("lbcre_type", lbcreType);
        param.setString("prod_code", prodCode);
        param.setString("wp_code", wpCode);
        // Any existing row with the same org, customer, type, product and workstep is a duplicate.
        // The message depends on the type (0, 1 or 2); another type that matches returns without
        // an error.
        DataRow row5 = masterDaoHelper.selectOne(sql, param);
        if (row5 == null) {
            return;
        }
        if (0 == lbcreType) {
        	throw new BusinessException(messageHelper.getAsFormat("bs.msg.0218"));
        }else if (1 == lbcreType){
        	throw new BusinessException(messageHelper.getAsFormat("bs.msg.0219"));
        }else if (2 == lbcreType){
        	throw new BusinessException(messageHelper.getAsFormat("bs.msg.0220"));
        }
    }
    
    /**
     * 客户子系列标签检查
     * @param dataRow
     */
    private void checkCustLbSubUnique(DataRow dataRow,DataRow custRow) {
    	// Org and customer come from the prepared main row, and the six key columns use their
    	// effective values.
    	DataRow param = DataRowImpl.create();
        param.setString("org_code", custRow.getString("org_code"));
        param.setString("cust_code", custRow.getString("cust_code"));
        param.setString("sub_lbtype_code", DataRowUtils.getStringOrOld(dataRow, "sub_lbtype_code"));
        param.setString("sub_lbrule_code", DataRowUtils.getStringOrOld(dataRow, "sub_lbrule_code"));
        param.setString("olbrule_code", DataRowUtils.getStringOrOld(dataRow, "olbrule_code"));
        param.setString("chk_wp_code", DataRowUtils.getStringOrOld(dataRow, "chk_wp_code"));
        param.setString("prod_code", DataRowUtils.getStringOrOld(dataRow, "prod_code"));
        param.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));
        StringBuilder whereSql = new StringBuilder();
        // codes collects only the non-blank key columns that were compared by equality, so the
        // duplicate message names just those fields. For example, with only sub_lbtype_code S1 and
        // prod_code P1 set, the query adds four is-null tests and the message lists those two
        // columns.
        List<String> codes = new ArrayList<>(16) ;
        if (StringUtils.isBlank(param.getString("sub_lbtype_code"))) {
            whereSql.append(" and sub_lbtype_code is null");
        } else{
        	whereSql.append(" and sub_lbtype_code =:sub_lbtype_code");
        	codes.add("sub_lbtype_code");
        }
        
        if (StringUtils.isBlank(param.getString("sub_lbrule_code"))) {
            whereSql.append(" and sub_lbrule_code is null");
        }else{
        	whereSql.append(" and sub_lbrule_code =:sub_lbrule_code");
        	codes.add("sub_lbrule_code");
        }
        
        if (StringUtils.isBlank(param.getString("olbrule_code"))) {
            whereSql.append(" and olbrule_code is null");
        }else{
        	whereSql.append(" and olbrule_code =:olbrule_code");
        	codes.add("olbrule_code");
        }
        
        if (StringUtils.isBlank(param.getString("chk_wp_code"))) {
            whereSql.append(" and chk_wp_code is null");
        }else{
        	whereSql.append(" and chk_wp_code =:chk_wp_code");
        	codes.add("chk_wp_code");
        }
        
        if (StringUtils.isBlank(param.getString("prod_code"))) {
            whereSql.append(" and prod_code is null");
        }else{
        	whereSql.append(" and prod_code =:prod_code");
        	codes.add("prod_code");
        }
        
        if (StringUtils.isBlank(param.getString("mtrl_code"))) {
            whereSql.append(" and mtrl_code is null");
        }else{
        	whereSql.append(" and mtrl_code =:mtrl_code");
        	codes.add("mtrl_code");
        }
        
        // 唯一性检查
        String sql = "select 1 from bs_cust_lb_sub where org_code=:org_code and cust_code=:cust_code " + whereSql.toString();
        // One existing sub row with the same org, customer and all six values, nulls included, is
        // enough to reject the change.
        if (masterDaoHelper.hasData(sql, param)) {
        	throw new BusinessException(checkHelper.getColumnExistsMsg(param,codes.stream().toArray(String[]::new)));
        }
    }
    
    /**
     * 客户子系列标签检查
     * @param dataRow
     */
    private void checkCustLbSubRowData(DataRow dataRow,DataRow mainRow) {
    	// 根据追溯类型动态检查机制
        int lbCrtType = -1;
        // 取出当前修改或插入的数据
        String lbtypeCode = DataRowUtils.getStringOrOld(dataRow, "sub_lbtype_code");
        // Same lookup as in checkCustLbRowData, but on sub_lbtype_code; lbCrtType stays -1 without
        // a label type, so neither rule code is then allowed.
        if (StringUtils.isNotEmpty(lbtypeCode)) {
            DataRow params = DataRowImpl.create();
            params.setString("org_code", mainRow.getString("org_code"));
            params.setString("model_code", "bs_lbtype");
            params.setString("lbtype_code", lbtypeCode);
            params.setLong("check_type", 11L);
            final DataRow lbtypeRow = checkHelper.checkData(params);
            lbCrtType = lbtypeRow.getInt("lb_crt_type");
            dataRow.setObject("lb_crt_type", lbCrtType);
        }

        // 标签模板代码的依赖关系检查
        this.checkTemp(dataRow,mainRow);
        
        // 标签规则是标签类型类别的依赖关系检查
        if (1 != lbCrtType && dataRow.existsAndNotEmpty("sub_lbrule_code")) {
            throw new BusinessException(messageHelper.getAsFormat("common.condition.value.must.empty", messageHelper.getColumn("lb_crt_type"),
                    columnMapHelper.getColumnValueName("lb_crt_type", lbCrtType), messageHelper.getColumn("sub_lbrule_code")));
        }

        // 订单标签规则是标签类型类别的依赖关系检查
        if (3 != lbCrtType && dataRow.existsAndNotEmpty("olbrule_code")) {
            throw new BusinessException(messageHelper.getAsFormat("common.condition.value.must.empty", messageHelper.getColumn("lb_crt_type"),
                    columnMapHelper.getColumnValueName("lb_crt_type", lbCrtType), messageHelper.getColumn("olbrule_code")));
        }

        // 是否线外批次检查：如果批次类型为子标签则默认值为n，对应转工单检查默认值为n；
        if (dataRow.existsAndNotEmpty("is_inside_lb") && "y".equals(dataRow.getString("is_inside_lb")) && (1 == lbCrtType || 2 == lbCrtType)) {
            dataRow.setObject("is_inside_lb", "n");
            dataRow.setObject("is_chk_tfcmp", "n");
        }
        
        // The wp_code in mainRow holds the effective chk_wp_code, which is why the caller copies
        // it there.
        this.checkSubWpCode(dataRow,mainRow);

        // 产品代码已在产品标签中关联该客户时报错
        if (dataRow.existsAndNotEmpty("prod_code")) {
        	this.checkProd(dataRow,mainRow);
        }
    }
    
    /**
     * 执行是否线外字段检查
     * @param dataRow
     */
    private void checkLbtfType(final DataRow dataRow) {
    	// 判断执行是否线外是否为空
        if (!dataRow.existsAndNotEmpty("lbtf_type")) {
            return;
        }

        int lbcreType = DataRowUtils.getIntOrOld(dataRow, "lbcre_type");

        int lbtfType = dataRow.getInt("lbtf_type");

        // Types 0 and 2 accept only lbtf_type 0, and type 1 rejects 0. For example, type 1 with
        // lbtf_type 0 throws mes.msg.0488, and type 2 with 1 throws mes.msg.0487. Any other type
        // has no restriction.
        boolean flat = (0 == lbcreType || 2 == lbcreType) && 0 != lbtfType;
        // 如果批次类型为源批次或二次加工批次时，执行是否线外只能为空或是否
        if (flat) {
        	throw new BusinessException(messageHelper.get("mes.msg.0487"));
        }

        // 如果批次类型为目标批次时，执行是否线外只能为是;
        if (1 == lbcreType && 0 == lbtfType) {
        	throw new BusinessException(messageHelper.getAsFormat("mes.msg.0488", columnMapHelper.getColumnValueName("lbtf_type", dataRow.getInt("lbtf_type"))));
        }
    }
    
    /**
     * 客户批次的产品代码检查
     * @param dataRow
     */
    private void checkProd(final DataRow dataRow,DataRow mainRow) {
    	// 判断产品代码是否为空
        if (!dataRow.existsAndNotEmpty("prod_code")) {
            return;
        }
        
        // 进入行数据产品检查
        DataRow params = DataRowImpl.create();
        params.setString("org_code", mainRow.getString("org_code"));
        params.setString("prod_code", mainRow.getString("prod_code"));
        params.setString("cust_code", mainRow.getString("cust_code"));

        // Looks in both product label tables. Any row for the same org, product and customer means
        // the link is already set at product level, so the customer-level row is rejected.
        String checkCustSql = 
        		"select  bs_prod_lb.cust_code \n" +
        		"from bs_prod_lb \n" +
        		"where bs_prod_lb.org_code = :org_code and bs_prod_lb.prod_code = :prod_code \n" +
        		"and bs_prod_lb.cust_code = :cust_code \n" +
        		"union all \n" +
        		"select  bs_prod_lb_sub.cust_code \n" +
        		"from bs_prod_lb_sub \n" +
        		"where bs_prod_lb_sub.org_code=:org_code and bs_prod_lb_sub.prod_code=:prod_code \n" +
        		"and bs_prod_lb_sub.cust_code=:cust_code ";
        DataRow prodRow = masterDaoHelper.selectOne(checkCustSql, params);
        if (prodRow != null) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0221", prodRow.getString("cust_code")));
        }
    }
    
    /**
     * Looks up the product in vi_bs_prod for the given org. Its only use here is reading
     * phase_code for the workstep phase checks.
     */
    private DataRow getProdData(final DataRow dataRow) {
        DataRow params = new DataRowImpl();
        params.setString("model_code", "vi_bs_prod");
        params.setString("org_code", dataRow.getString("org_code"));
        params.setString("prod_code", dataRow.getString("prod_code"));
        params.setLong("check_type", 9L);
        final DataRow prodRow = checkHelper.checkData(params);
        return prodRow;
    }
    
    /**
     * 客户主标签工序检查
     */
    private void checkWpCode(final DataRow dataRow,DataRow mainRow) {
    	// Only a wp_code sent with a value is checked.
    	if (!dataRow.existsAndNotEmpty("wp_code")) {
            return;
        }
        // 检查工序代码
        DataRow params = DataRowImpl.create();
        params.setString("org_code", mainRow.getString("org_code"));
        params.setString("model_code", "bs_wp");
        params.setString("wp_code", dataRow.getString("wp_code"));
        params.setLong("check_type", 229387L);
        final DataRow bsWpRow = checkHelper.checkData(params);

        // 工序阶段须与关联产品阶段一致
        if (StringUtils.isNotEmpty(mainRow.getString("prod_code"))
        		) {
        	String phaseCode = this.getProdData(mainRow).getString("phase_code");
            String wpPhaseCode = bsWpRow.getString("phase_code");
            if (!phaseCode.equals(wpPhaseCode)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0389", dataRow.getString("wp_code"), mainRow.getString("prod_code"), phaseCode));
            }
        }
        
        String isTfLb = bsWpRow.getString("is_tf_lb");
        int lbcreType = mainRow.getInt("lbcre_type");
        
        // 目标批次的工序须对应转工单，其他批次的工序不能对应转工单
        if (1 == lbcreType && "n".equals(isTfLb)) {
        	throw new BusinessException(messageHelper.getAsFormat("bs.msg.2101", bsWpRow.getString("wp_code"), messageHelper.getColumn("is_tf_lb")));
        }
        
        if (1 != lbcreType && "y".equals(isTfLb)){
        	throw new BusinessException(messageHelper.getAsFormat("bs.msg.2100", bsWpRow.getString("wp_code"), messageHelper.getColumn("is_tf_lb")));
        }
    }
    
    /**
     * 标签模板类型检查
     */
    private void checkTemp(final DataRow dataRow,DataRow mainRow) {
        // 标签模板检查
        if(!dataRow.existsAndNotEmpty("label_temp_code")){
        	return;
        }

        DataRow params = DataRowImpl.create();
        params.setString("org_code", mainRow.getString("org_code"));
        params.setString("model_code", "bs_label_temp");
        params.setString("label_temp_code", dataRow.getString("label_temp_code"));
        params.setLong("check_type", 11L);
        final DataRow bsTempRow = checkHelper.checkData(params);
        
        int labelType = bsTempRow.getInt("label_temp_type");
        // The template must have label_temp_type 5; any other type is rejected with a message
        // naming the template code and its type.
        if (5 != labelType) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsTempRow,"label_temp_code", "label_temp_type"));
        }
    }
    
    /**
     * 客户子标签工序检查
     */
    private void checkSubWpCode(final DataRow dataRow,DataRow mainRow) {
        // 检查工序代码
        if(!dataRow.existsAndNotEmpty("chk_wp_code")){
            return;
        }

        DataRow params = DataRowImpl.create();
        params.setString("org_code", mainRow.getString("org_code"));
        params.setString("model_code", "bs_wp");
        params.setString("wp_code", dataRow.getString("chk_wp_code"));
        params.setLong("check_type", 8617995L);
        final DataRow bsWpRow = checkHelper.checkData(params);

        // 工序阶段须与关联产品阶段一致
        if (StringUtils.isNotEmpty(mainRow.getString("prod_code"))
        		) {
        	String phaseCode = this.getProdData(mainRow).getString("phase_code");
            String wpPhaseCode = bsWpRow.getString("phase_code");
            if (!phaseCode.equals(wpPhaseCode)) {
            	String message = messageHelper.getAsFormat("bs.msg.0389", dataRow.getString("chk_wp_code"), dataRow.getString("prod_code"), phaseCode);
                throw new BusinessException(message);
            }
        }
        
        // 工序分配类型逻辑检查
        if (0 != bsWpRow.getInt("lbwp_dpart_type")) {
        	throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsWpRow, "wp_code", "lbwp_dpart_type"));
        }
    }
}
