/*
 * Serves organization-level parameter settings through three POST endpoints and checks edits to
 * them before and after saving. Rows stored under org_code '.' act as the template: their product
 * class, parameter class, name key and description key are joined onto every organization's row
 * when reading. internalGetOrgPrmData copies any template row an organization lacks into
 * bs_org_prm before querying. internalGetTreeData builds a navigation tree of global root,
 * organizations, product classes and parameter classes in the SQL dialect of the configured
 * database. beforeUpdateRow blocks changing the value of bsp070 while matching wms_ts_hd rows
 * exist, and afterUpdate rejects overlapping values between bsp134 and bsp135 and then posts a
 * change event.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.ConfigHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 组织参数设置模型
 */
@DataModel("bs/bsOrgPrm")
public class BsOrgPrmModel extends MasterDataModel {

    /**
     * Sets the model code and a base query with no WHERE clause; callers append their own "where
     * ...". The query inner-joins each row to the valid template row (org_code '.', is_valid null
     * or 'y') with the same org_prm_code. Class columns and message keys come from the template,
     * not from the organization's own row. Name and description are left-joined from ims_message,
     * so a missing translation gives null instead of dropping the row. Every caller must bind
     * :current_locale_code.
     */
    public BsOrgPrmModel() {
        this.setModelCode("bs_org_prm");
        this.setBaseSelectSql("select\tbs_org_prm.org_code,bs_org_prm.org_prm_code,ims_message.msg_value as org_prm_name," +
                "cc.org_product_class,cc.prm_class,bs_org_prm.org_prm_value,ims_message1.msg_value as org_prm_desc," +
                "bs_org_prm.prm_control_type,bs_org_prm.prm_rule,bs_org_prm.remark\n" +
                "from bs_org_prm\n" +
                "join (\n" +
                "select org_prm_code,org_product_class,prm_class,org_prm_name_key,org_prm_desc_key\n" +
                "from bs_org_prm\n" +
                "where org_code='.'\n" +
                "and ((is_valid is null) or (is_valid='y'))\n" +
                ") cc\n" +
                "on bs_org_prm.org_prm_code=cc.org_prm_code\n" +
                "left join ims_message on cc.org_prm_name_key = ims_message.msg_key \n" +
                "and ims_message.locale_code=:current_locale_code\n" +
                "left join ims_message ims_message1 on cc.org_prm_desc_key = ims_message1.msg_key\n" +
                "and ims_message1.locale_code=:current_locale_code\n"
        );
    }

    /**
     * Converts coded column values such as prm_class and org_product_class into display names for
     * the responses and error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private ConfigHelper configHelper;

    @Autowired
    private EventHelper eventHelper;

    /**
     * Supplies the stored parameter value per organization and code for the mutual-exclusion check
     * after saving.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Returns the parameter list for the search dialog: template-level organization parameters
     * followed by global parameters.
     */
    @ResponseBody
    @RequestMapping(value = "/getSearchData", method = RequestMethod.POST)
    public DataTable getSearchData(@RequestBody final Params params) {
        return this.internalGetSearchData(params);
    }

    /**
     * Returns one organization's parameters. As a side effect, it inserts any template parameters
     * that organization does not have yet.
     */
    @ResponseBody
    @RequestMapping(value = "/getOrgPrmData", method = RequestMethod.POST)
    public DataTable getOrgPrmData(@RequestBody final Params params) {
        return this.internalGetOrgPrmData(params);
    }

    /**
     * Returns the flat node list (tree_node / parent_node pairs) that the client builds into the
     * parameter tree.
     */
    @ResponseBody
    @RequestMapping(value = "/getTreeData", method = RequestMethod.POST)
    public DataTable getTreeData(@RequestBody final Params params) {
        return this.internalGetTreeData(params);
    }

    /**
     * Runs for every row update event, so the model check keeps rows that belong to other models
     * from triggering this validation.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow dataRow = event.getCurrentRow();
        if (event.getModel() == this) {
            // Only updates are checked; inserted or deleted rows pass through unchanged.
            boolean isUpdate = "update".equals(event.getUpdateType());
            if (isUpdate) {
                // getStringOrOld falls back to the old value, so the key columns are found even
                // when the update row does not resend them.
                String orgPrmCode = DataRowUtils.getStringOrOld(dataRow,"org_prm_code");
                String orgCode = DataRowUtils.getStringOrOld(dataRow,"org_code");
                // The check only runs when the row carries org_prm_value; editing other columns of
                // bsp070, such as remark, is not blocked.
                if ("bsp070".equals(orgPrmCode) && (dataRow.exists("org_prm_value"))) {
                    checkExistUnFinishedTsHdCustomData(orgCode);
                }             
            }
        }
    }

    // 保存后校验互斥参数，并发布组织参数变更事件
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        // The mutual-exclusion check runs first, so a conflict throws before the change event is
        // posted.
        this.mutexPrmCodeCheck(dataTable,"bsp134","bsp135");
        // The event carries only a type and the server time, letting cluster listeners that watch
        // bs_org_prm refresh their cached parameter data.
        Params event = Params.create();
        event.setString("event_type", "bs_org_prm");
        event.setDate("updated_date", this.masterDaoHelper.getServerDateTime());
        this.eventHelper.post(event);
    }

    private DataTable internalGetSearchData(final Params params) {
        // The first query lists template rows only (org_code bound to '.'), with names and
        // descriptions translated into the request locale.
        String orgSql = "select\tbs_org_prm.org_prm_code as prm_code,ims_message.msg_value as prm_name," +
                    "bs_org_prm.org_product_class,bs_org_prm.prm_class,ims_message1.msg_value as prm_desc\n" +
                    "from bs_org_prm\n" +
                    "left join ims_message on bs_org_prm.org_prm_name_key = ims_message.msg_key \n" +
                    "and ims_message.locale_code = :current_locale_code\n" +
                    "left join ims_message ims_message1 on bs_org_prm.org_prm_desc_key = ims_message1.msg_key\n" +
                    "and ims_message1.locale_code = :current_locale_code\n" +
                    "where bs_org_prm.org_code=:org_code";
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code","."); // 组织参数中，默认组织为.
        dataRow.setString("current_locale_code",this.requestHelper.getLocaleCode());
        dataRow.setString("current_locale_code",this.requestHelper.getLocaleCode());
        DataTable dataTable = this.masterDaoHelper.select(orgSql,dataRow); // 组织参数
        // Adds a readable prm_class_name next to each coded prm_class.
        dataTable.forEach(row -> row.setString("prm_class_name",this.columnMapHelper.getColumnValueName("prm_class",row.getString("prm_class"))));

        // Global parameters have no organization or class columns, so this query selects only
        // code, name and description.
        String globalSql = "select\tbs_global_prm.global_prm_code as prm_code,ims_message.msg_value as prm_name,ims_message1.msg_value as prm_desc\n" +
                "from bs_global_prm\n" +
                "left join ims_message on bs_global_prm.global_prm_name_key = ims_message.msg_key \n" +
                "and ims_message.locale_code = :current_locale_code\n" +
                "left join ims_message ims_message1 on bs_global_prm.global_prm_desc_key = ims_message1.msg_key\n" +
                "and ims_message1.locale_code = :current_locale_code\n";
        // Reuses the same binding row; clearing it removes org_code, so only the locale is bound
        // for the global query.
        dataRow.clear();
        dataRow.setString("current_locale_code",this.requestHelper.getLocaleCode());
        dataRow.setString("current_locale_code",this.requestHelper.getLocaleCode());
        DataTable gTable = this.masterDaoHelper.select(globalSql,dataRow); // 系统参数
        // Each global row is copied with just three columns and appended to the same table.
        // Organization parameters therefore come first and global ones last, and global rows have
        // no class fields or prm_class_name.
        gTable.forEach(row->{
            final DataRowImpl addRow = new DataRowImpl();
            addRow.setString("prm_code", row.getString("prm_code"));
            addRow.setString("prm_name", row.getString("prm_name"));
            addRow.setString("prm_desc", row.getString("prm_desc"));
            dataTable.add(addRow);
        });

        return dataTable;
    }

    private DataTable internalGetOrgPrmData(final Params params) {
        // Validates org_code in the request before any rows are read or inserted.
        this.checkHelper.checkParams(params, "org_code", 3L);
        DataTable result = new DataTable();
        // The template rows define the full set of parameters each organization must have.
        DataTable defData = this.masterDaoHelper.select("select * from bs_org_prm where org_code=:org_code", DataRowImpl.create().setString("org_code", "."));
        DataTable prmData = this.masterDaoHelper.select("select * from bs_org_prm where org_code=:org_code", params);
        List<DataRow> needAdds = new ArrayList<>(16);
        for (DataRow dataRow : defData.getRows()) {
            // Looks up the organization's row with the same org_prm_code; if several match, any
            // one is used, since only its existence matters here.
            Collection<DataRowImpl> subRows = prmData.subRows("org_prm_code", dataRow.getObject("org_prm_code"));
            DataRow existsRow = subRows.size() > 0 ? CoreUtils.getAnyOne(subRows) : null;
            if (existsRow == null) {
                // Builds the missing row from the template with a new global_id and the requested
                // org_code. Control type is reset to '.', and class and rule columns are nulled
                // because reads take them from the template. Example: the template has A, B and C
                // and the organization has only A, so B and C are inserted.
                DataRow newRow = new DataRowImpl();
                newRow.addAll(dataRow);
                newRow.setString("global_id",this.uuidHelper.next());
                newRow.setString("org_code", params.getString("org_code"));
                newRow.setString("prm_control_type", ".");
                newRow.setNull("org_product_class");
                newRow.setNull("prm_class");
                newRow.setNull("prm_rule");
                needAdds.add(newRow);
            }
        }
        // 需要生成新的行
        if (!needAdds.isEmpty()) {
            // Inserts all missing rows in one call, and only when at least one is missing.
            this.masterDaoHelper.insertTable("bs_org_prm",needAdds);
        }

        String sql = getBaseSelectSql();
        // "where 1= 1" lets the optional org_code condition start with "and" whether or not it is
        // added.
        sql = sql + "where 1= 1 ";
        if (params.existsAndNotNull("org_code")) {
            sql = sql + "and bs_org_prm.org_code=:org_code\n";
        }
        sql = sql + "order by cc.org_product_class,cc.prm_class,bs_org_prm.org_prm_code";
        // Binds the locale into the caller's params object so the base query's
        // :current_locale_code resolves.
        params.setString("current_locale_code",this.requestHelper.getLocaleCode());
        DataTable dataTable = this.masterDaoHelper.select(sql,params);
        for (DataRowImpl dataRow: dataTable.getRows()) {
            // Rows whose code has no template row are dropped from the result.
            Collection<DataRowImpl> subRows = defData.subRows("org_prm_code", dataRow.getObject("org_prm_code"));
            DataRow existsRow = subRows.size() > 0 ? CoreUtils.getAnyOne(subRows) : null;
            if (existsRow != null) {
                // prm_rule and prm_control_type are overwritten with the template's values, so the
                // organization's own stored copies of these two columns are not returned.
                dataRow.setString("prm_rule", existsRow.getString("prm_rule"));
                dataRow.setString("prm_control_type", existsRow.getString("prm_control_type"));
                // Adds display names for both class codes, as in the search list.
                dataRow.setString("org_product_class_name", this.columnMapHelper.getColumnValueName("org_product_class", dataRow.getInt("org_product_class")));
                dataRow.setString("prm_class_name", this.columnMapHelper.getColumnValueName("prm_class", dataRow.getInt("prm_class")));
                boolean isAdd=true;
                // Optional in-memory filters applied after the query. Example: org_product_class=2
                // in params keeps only rows whose product class is 2; with both filters a row must
                // match both.
                if (params.existsAndNotNull("org_product_class")) {
                    isAdd = isAdd && (dataRow.getInt("org_product_class") == params.getInt("org_product_class"));
                }
                if (params.existsAndNotNull("prm_class")) {
                    isAdd = isAdd && (dataRow.getInt("prm_class") == params.getInt("prm_class"));
                }
                if (isAdd) {
                    result.add(dataRow);
                }
            }
        }
        return result;
    }

    private DataTable internalGetTreeData(final Params params) {
        String sql = "";
        // Oracle and DM share one statement that casts to nvarchar2. PostgreSQL uses an equivalent
        // one with varchar. Any other database type throws UnsupportedDbException.
        if (this.configHelper.getDatabaseType() == DatabaseType.ORACLE || this.configHelper.getDatabaseType() == DatabaseType.DM) {
            // tmp_prm pairs every organization with every distinct (product class, parameter
            // class) of the valid template rows. The union then yields one root row, taken from
            // the first bs_global_prm row, so it appears only when that table has rows. Next come
            // one 'org:'+code node per organization, product-class nodes, and parameter-class
            // nodes. Example: organization W01, product class 1 and parameter class 3 give
            // 'W01-A1-3' under 'W01-A1' under 'org:W01'. Column names come from the first branch,
            // and is_org 'n' sorts the root first.
            sql = "select x.*,ims_org.org_name from (\n" +
                    "with tmp_prm as (\n" +
                    "  select distinct b.org_code, a.org_product_class product_class,a.prm_class \n" +
                    "\tfrom bs_org_prm a \n" +
                    "\t  inner join  ims_org b on 1=1 \n" +
                    "  where a.org_code='.'\n" +
                    "and ((a.is_valid is null) or (a.is_valid='y'))\n" +
                    ") \n" +
                    "select cast(':global_node' as nvarchar2(20)) as tree_node,null parent_node,null node_name, null org_code,null org_product_class,null prm_class,cast('n' as nvarchar2(1)) as is_org \n" +
                    "from (select row_number() over(order by 1) rw from  bs_global_prm) a where rw=1  \n" +
                    "union all\n" +
                    "select 'org:'||org_code tree_node,null as parent_tree_node,org_code src_value,org_code org_value,null product_class,null prm_class, cast('y' as nvarchar2(1)) as flag \n" +
                    "from ims_org \n" +
                    "union all \n" +
                    "select distinct org_code || '-A' || cast(product_class as nvarchar2(20)) tree_node, 'org:' || org_code parent_tree_node,\n" +
                    "\tcast(product_class as nvarchar2(20)) src_value,org_code,cast(product_class as nvarchar2(20)),null, cast('y' as nvarchar2(1)) as flag \n" +
                    "from tmp_prm \n" +
                    "union all\n" +
                    "select distinct org_code || '-A' || cast(product_class as nvarchar2(20)) || '-' || cast(prm_class as nvarchar2(20)) tree_node, org_code || '-A' || cast(product_class as nvarchar2(20)) parent_tree_node,\n" +
                    "  cast(prm_class as nvarchar2(20)) src_value,org_code, cast(product_class as nvarchar2(20)),cast(prm_class as nvarchar2(20)) ,cast('y' as nvarchar2(1)) as flag \n" +
                    "from tmp_prm \n" +
                    ") x\n" +
                    "left join ims_org on x.org_code = ims_org.org_code\n" +
                    "where (x.org_code in (:org_power_list)\n" +
                    "or x.org_code is null)\n" +
                    "order by is_org,ims_org.org_code,cast(org_product_class as numeric(10)),cast(prm_class as numeric(10))";
        } else if (this.configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
            // Same tree as the Oracle/DM statement, written with PostgreSQL varchar casts and
            // plain string literals.
            sql = "select x.*,ims_org.org_name from (\n" +
                    "with tmp_prm as (\n" +
                    "  select distinct b.org_code, a.org_product_class product_class,a.prm_class \n" +
                    "\tfrom bs_org_prm a \n" +
                    "\t  inner join  ims_org b on 1=1 \n" +
                    "  where a.org_code='.' \n" +
                    "and ((a.is_valid is null) or (a.is_valid='y'))\n" +
                    ") \n" +
                    "select ':global_node' tree_node,null parent_node,null node_name, null org_code,null org_product_class,null prm_class,'n' is_org \n" +
                    "from (select row_number() over(order by 1) rw from  bs_global_prm) a where rw=1  \n" +
                    "union all\n" +
                    "select 'org:'||org_code tree_node,null as parent_tree_node,org_code src_value,org_code org_value,null product_class,null prm_class, 'y' flag \n" +
                    "from ims_org \n" +
                    "union all \n" +
                    "select distinct org_code || '-A' || cast(product_class as varchar(20)) tree_node, 'org:' || org_code parent_tree_node,\n" +
                    "\tcast(product_class as varchar(20)) src_value,org_code,cast(product_class as varchar(20)),null, 'y' flag \n" +
                    "from tmp_prm \n" +
                    "union all\n" +
                    "select distinct org_code || '-A' || cast(product_class as varchar(20)) || '-' || cast(prm_class as varchar(20)) tree_node, org_code || '-A' || cast(product_class as varchar(20)) parent_tree_node,\n" +
                    "  cast(prm_class as varchar(20)) src_value,org_code, cast(product_class as varchar(20)),cast(prm_class as varchar(20)) ,'y' flag \n" +
                    "from tmp_prm \n" +
                    ") x\n" +
                    "left join ims_org on x.org_code = ims_org.org_code\n" +
                    "where (x.org_code in (:org_power_list)\n" +
                    "or x.org_code is null)\n" +
                    "order by is_org,ims_org.org_code,cast(org_product_class as numeric(10)),cast(prm_class as numeric(10))";
        } else {
            throw new UnsupportedDbException(this.configHelper.getDatabaseType());
        }
        DataRow selectDataRow = new DataRowImpl();
        // Restricts nodes to organizations the user may select; the root row has a null org_code
        // and so passes the filter.
        selectDataRow.setObject("org_power_list", this.authorityHelper.getWhereOrgList("select"));
        DataTable result = this.masterDaoHelper.select(sql,selectDataRow);
        // The first matching case sets node_name. A parameter-class node gets its class name, and
        // a product-class node gets its class name. The root gets a localized message. An
        // organization node (no parent and no class) gets "code - name", for example "W01 - "
        // followed by org_name.
        result.forEach(dataRow -> {
            if (dataRow.existsAndNotNull("prm_class")) {
                dataRow.setString("node_name", this.columnMapHelper.getColumnValueName("prm_class", dataRow.getString("prm_class")));
            } else if (dataRow.existsAndNotNull("org_product_class")) {
                dataRow.setString("node_name", this.columnMapHelper.getColumnValueName("org_product_class", dataRow.getString("org_product_class")));
            } else if (":global_node".equals(dataRow.getString("tree_node"))) {
                dataRow.setString("node_name", this.messageHelper.get("bs.msg.0002"));
            } else if (dataRow.existsAndIsNull("parent_node") && dataRow.existsAndIsNull("prm_class") && dataRow.existsAndIsNull("org_product_class")){
                dataRow.setString("node_name",dataRow.getString("org_code")+" - " + dataRow.getString("org_name"));
            }
        });
        return result;
    }

    /**
     * 检查组织下是否存在未完成的单据，存在则不允许修改参数
     * @param orgCode 组织编码
     */
    private void checkExistUnFinishedTsHdCustomData(String orgCode) {
        // Looks for wms_ts_hd rows of this organization with ts_type 2 whose ts_stat is not 3 or
        // 4, or whose eof_tdate and balanced_date are both null.
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setInt("ts_type", 2);
        List<Integer> tsStats = new ArrayList<>();
        tsStats.add(Integer.valueOf(3));
        tsStats.add(Integer.valueOf(4));
        queryParams.setObject("ts_stat", tsStats);
        String querySql = " select 1 from wms_ts_hd where org_code =:org_code and ts_type =:ts_type \n"
            + " and (ts_stat not in (:ts_stat) or (eof_tdate is null and balanced_date is null))";
        // Any matching row throws a business error formatted with the organization code and the
        // bsp070 parameter name, which stops the update.
        BusinessAssertion.isFalse(masterDaoHelper.hasData(querySql, queryParams),
            messageHelper.getAsFormat("bs.msg.0653", new Object[] {orgCode,
            messageHelper.get("org_prm_name_key.bsp070")}));
    }

    /**
     * 校验组织参数存放值
     * @param dataTable         当前组织参数更写信息
     * @param mutexPrmCode1      互斥参数1
     * @param mutexPrmCode2      互斥参数2 用于两个参数的互相匹配
     */
    private void mutexPrmCodeCheck(DataTable dataTable, String mutexPrmCode1, String mutexPrmCode2) {
        // Collects conflicting display names for the error message, which lists them joined by
        // "、".
        StringBuilder strBuilder = new StringBuilder();
        for (DataRow dataRow : dataTable.getRows()) {
            // Only rows marked as updates through _update_type_ are checked; the code and
            // organization are read from the old_ columns.
            boolean updateFlag = "update".equals(dataRow.getString("_update_type_"));
            if (updateFlag) {
                String orgPrmCode = dataRow.getString("old_org_prm_code");
                boolean mutexPrmCode = mutexPrmCode1.equals(orgPrmCode) || mutexPrmCode2.equals(orgPrmCode);
                // A row is checked only when it carries org_prm_value and its code is one of the
                // two given codes.
                if (dataRow.exists("org_prm_value") && mutexPrmCode) {
                    // Reads the value the service returns for this organization and code, as a
                    // comma-separated list. An empty value ends the check without error.
                    String orgValue = bsOrgPrmService.getString(dataRow.getString("old_org_code"), orgPrmCode, false);
                    if (orgValue.isEmpty()) {
                        return;
                    }
                    String[] value = orgValue.split(",");
                    // When the first code was edited, each item of the second code's value that
                    // also appears in the first code's value is recorded. Example: bsp134 "1,2"
                    // and bsp135 "2,5" share "2", so the display name of 2 is collected.
                    if (mutexPrmCode1.equals(orgPrmCode)) {
                        String orgValueBsp134 = bsOrgPrmService.getString(dataRow.getString("old_org_code"), mutexPrmCode2, false);
                        if (orgValueBsp134.isEmpty()) {
                            return;
                        }
                        String[] valueWmsp0010 = orgValueBsp134.split(",");
                        for (String s:valueWmsp0010) {
                            if (Arrays.asList(value).contains(s)) {
                                strBuilder.append(columnMapHelper.getColumnValueName(mutexPrmCode2, s)).append("、");
                            }
                        }
                        if (strBuilder.length() > 0) {
                            // Drops the trailing "、" before formatting, then throws with both
                            // parameter names and the shared items.
                            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0461", new Object[]{messageHelper.get("org_prm_name_key." + orgPrmCode), messageHelper.get("org_prm_name_key." + mutexPrmCode2), strBuilder.replace(strBuilder.length()-1, strBuilder.length(), "")}));
                        }
                    }
                    // Mirror case: the second code was edited, so the first code's stored value is
                    // compared against it the same way.
                    if (mutexPrmCode2.equals(orgPrmCode)) {
                        String phaseValueWmsp0011 = bsOrgPrmService.getString(dataRow.getString("old_org_code"), mutexPrmCode1, false);
                        if (phaseValueWmsp0011.isEmpty()) {
                            return;
                        }
                        String[] valueWmsp0011 = phaseValueWmsp0011.split(",");
                        for (String s:valueWmsp0011) {
                            if (Arrays.asList(value).contains(s)) {
                                strBuilder.append(columnMapHelper.getColumnValueName(mutexPrmCode1, s)).append("、");
                            }
                        }
                        if (strBuilder.length() > 0) {
                            // Same message as above, with the roles of the two parameter names
                            // swapped.
                            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0461", new Object[]{messageHelper.get("org_prm_name_key." + orgPrmCode), messageHelper.get("org_prm_name_key." + mutexPrmCode1), strBuilder.replace(strBuilder.length()-1, strBuilder.length(), "")}));
                        }
                    }
                }
            }
        }
    }



}
