/*
 * Serves the phase-parameter screens through three POST endpoints: a flat list of the public
 * parameter definitions with the global parameters appended, the parameter list of one org and
 * phase, and an org, phase and parameter-class tree. Before the phase list is read, default rows
 * stored under org_code '.' that the requested phase lacks are copied into bs_phase_prm. The
 * listed rows then take product_class, prm_class, prm_rule and prm_control_type from those default
 * rows, and only rows whose product classes include the phase type are returned. The afterUpdate
 * hook runs pairwise conflict checks on stored values and then posts a bs_phase_prm event. Tree
 * SQL exists only for Oracle, DM and PostgreSQL.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.util.ConfigHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Master data model for table bs_phase_prm; each endpoint only delegates to a private internal
 * method, and the inherited save path calls afterUpdate once the rows are written.
 */
@DataModel("bs/bsPhasePrm")
public class BsPhasePrmModel extends MasterDataModel {
    /**
     * Turns a column code such as a product_class or prm_class value into its display name.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Supplies the database type that selects the tree SQL dialect.
     */
    @Autowired
    private ConfigHelper configHelper;
    /**
     * Reads a parameter's stored value for an org and phase, used by both conflict checks.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Posts the change event at the end of afterUpdate.
     */
    @Autowired
    private EventHelper eventHelper;

    /**
     * Registers the model code and the base select that internalGetPhasePrmData later extends with
     * where and order by clauses.
     */
    public BsPhasePrmModel() {
        setModelCode("bs_phase_prm");
        StringBuilder sql = new StringBuilder();
        //cc子查询取公共默认参数（org_code='.'、phase_code='.'）的prm_class及多语言键
        sql.append("select\t");
        sql.append("bs_phase_prm.org_code,");
        sql.append("bs_phase_prm.phase_code,");
        sql.append("bs_phase.phase_name,");
        sql.append("bs_phase_prm.phase_prm_code,");
        sql.append("ims_message.msg_value as phase_prm_name,");
        sql.append("bs_phase_prm.product_class,");
        sql.append("cc.prm_class,");
        sql.append("bs_phase_prm.phase_prm_value,");
        sql.append("ims_message1.msg_value as phase_prm_desc,");
        sql.append("bs_phase_prm.prm_control_type,");
        sql.append("bs_phase_prm.prm_rule,");
        sql.append("bs_phase_prm.remark\n");
        sql.append("from bs_phase_prm\n");
        // Inner join: a phase parameter row is listed only if a valid default row (is_valid null
        // or 'y') with the same phase_prm_code exists, and its prm_class and message keys come
        // from that default row, not from the row itself.
        sql.append("join (\n");
        sql.append("select phase_prm_code,prm_class,phase_prm_name_key,phase_prm_desc_key\n");
        sql.append("from bs_phase_prm\n");
        sql.append("where org_code='.' and phase_code='.'\n");
        sql.append("and ((is_valid is null) or (is_valid='y'))\n");
        sql.append(") cc\n");
        sql.append("on bs_phase_prm.phase_prm_code=cc.phase_prm_code\n");
        sql.append("left join bs_phase on bs_phase_prm.org_code=bs_phase.org_code and bs_phase_prm.phase_code=bs_phase.phase_code\n");
        // Left joins keep rows that have no translation for the current locale, with a null name
        // or description; every query built on this SQL must bind current_locale_code.
        sql.append("left join ims_message on cc.phase_prm_name_key = ims_message.msg_key \n");
        sql.append("and ims_message.locale_code=:current_locale_code\n");
        sql.append("left join ims_message ims_message1 on cc.phase_prm_desc_key = ims_message1.msg_key\n");
        sql.append("and ims_message1.locale_code=:current_locale_code\n");
        // Read back through getBaseSelectSql, so the text must end where a where clause can
        // follow.
        setBaseSelectSql(sql.toString());
    }
    /**
     * 搜索工序定义的所有参数
     */
    @ResponseBody
    @RequestMapping(value = "/getSearchData", method = RequestMethod.POST)
    public DataTable getSearchData(@RequestBody final Params params){
        return this.internalGetSearchData(params);
    }

    /**
     * 获取已定义参数和公共参数
     */
    @ResponseBody
    @RequestMapping(value = "/getPhasePrmData", method = RequestMethod.POST)
    public DataTable getPhasePrmData(@RequestBody final Params params){
        // Needs org_code and phase_code in params; it may insert rows before it answers.
        return this.internalGetPhasePrmData(params);
    }

    /**
     * 获取树形结构数据
     */
    @ResponseBody
    @RequestMapping(value = "/getTreeData",method = RequestMethod.POST)
    public DataTable getTreeData(@RequestBody final Params params){
        // An optional "value" in params filters the tree by parameter name or description.
        return this.internalGetTreeData(params);
    }


    /**
     * Each check reads the values now stored and throws BusinessException on a conflict, so the
     * event below is posted only when every check passes.
     */
    @Override
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        //冲突勾选项验证，每次调用传入两两冲突的参数编码
        this.mutexPrmCodeCheck(dataTable, "wmsp0010", "wmsp0011");
        // Each call checks one pair, and the check is symmetric, so the order of the two codes
        // only decides which name is shown first.
        this.mutexPrmCodeCheck(dataTable, "wmsp0013", "wmsp0012");
        this.mutexPrmCodeCheck(dataTable, "wmsp0029", "wmsp0036");
        this.mutexPrmCodeCheck(dataTable, "wmsp0025", "wmsp0026");
        //只校验数值
        this.mutexPrmCodeCheckNum(dataTable, "mesp0086", "mesp0087");

        // The event carries only the table name and the server time, so listeners learn that
        // parameters changed, not which ones.
        Params event = Params.create();
        event.setString("event_type", "bs_phase_prm");
        event.setDate("updated_date", masterDaoHelper.getServerDateTime());
        this.eventHelper.post(event);
    }

    /**
     * Checks that the minimum value is not above the maximum. The stored values are looked up by
     * literal codes, while the submitted rows are matched by the two code arguments.
     */
    private void mutexPrmCodeCheckNum(DataTable dataTable, String mesp0086, String mesp0087){
        //规则:mesp0086(lbwp_min_dpart)需 <= mesp0087(lbwp_max_dpart)
        if(dataTable.isEmpty()){
            return;
        }
        // The old org and phase codes of the first row serve as the key for both stored values, so
        // every row is taken to belong to the same org and phase.
        DataRow dataRow = dataTable.get(0);
        //先取库中的值，再以本次提交的值覆盖
        BigDecimal value86 = bsPhasePrmService.getNumeric(dataRow.getString("old_org_code"), dataRow.getString("old_phase_code"), "mesp0086", false);
        BigDecimal value87 = bsPhasePrmService.getNumeric(dataRow.getString("old_org_code"), dataRow.getString("old_phase_code"), "mesp0087", false);
        // A submitted value replaces the stored one, and if several rows match, the last one wins.
        // An empty value counts as zero, and non-numeric text makes the BigDecimal constructor
        // throw NumberFormatException.
        for(final DataRowImpl row : dataTable.getRows()) {
            if(row.existsAndNotEmpty("old_phase_prm_code") && row.getString("old_phase_prm_code").equals(mesp0086)) {
                value86 = row.existsAndNotEmpty("phase_prm_value") ? new BigDecimal(row.getString("phase_prm_value")) : BigDecimal.ZERO;
            }
            if(row.existsAndNotEmpty("old_phase_prm_code") && row.getString("old_phase_prm_code").equals(mesp0087)) {
                value87 = row.existsAndNotEmpty("phase_prm_value") ? new BigDecimal(row.getString("phase_prm_value")) : BigDecimal.ZERO;
            }
        }

        // Zero on either side counts as not set, and the check is skipped. For example, min 0 with
        // max 5 passes, and min 8 with max 0 passes too.
        if(NumberUtils.equal(BigDecimal.ZERO, value86) || NumberUtils.equal(BigDecimal.ZERO, value87)){
            return;
        }

        // With min 8 and max 5, this throws, and the message shows each column label followed by a
        // colon and its value.
        if (NumberUtils.greater(value86, value87)){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0256", new Object[]{messageHelper.get("column.lbwp_min_dpart")+messageHelper.get("common.colon")+ NumberUtils.toStr(value86), messageHelper.get("column.lbwp_max_dpart")+messageHelper.get("common.colon")+ NumberUtils.toStr(value87)}));
        }

    }

    /**
     * Lists the parameter definitions stored under org_code '.', then appends the global
     * parameters; the params argument does not change the result.
     */
    private DataTable internalGetSearchData(final Params params){
        String phaseSql = "select\tbs_phase_prm.phase_prm_code as prm_code,ims_message.msg_value as prm_name,bs_phase_prm.product_class,bs_phase_prm.prm_class,ims_message1.msg_value as prm_desc\n" +
                "from bs_phase_prm\n" +
                "left join ims_message on bs_phase_prm.phase_prm_name_key = ims_message.msg_key \n" +
                "and ims_message.locale_code = :current_locale_code\n" +
                "left join ims_message ims_message1 on bs_phase_prm.phase_prm_desc_key = ims_message1.msg_key\n" +
                "and ims_message1.locale_code = :current_locale_code\n" +
                "where bs_phase_prm.org_code=:org_code";
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", ".");
        dataRow.setString("phase_code", ".");
        dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
        dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
        // Only org_code is referenced by the SQL, so the phase_code binding has no effect on this
        // query.
        DataTable dataTable = masterDaoHelper.select(phaseSql, dataRow);
        //遍历datatable，批量替换工序适用客户分类
        dataTable.forEach(row -> {
            // product_class holds comma-separated codes. For "1,2" the names of code 1 and code 2
            // are joined with commas, and deleteCharAt drops the trailing comma. An empty string
            // still splits into one element, so the builder is never empty there.
            String productClassString = row.getString("product_class");
            String[] productClass = productClassString.split(",");
            StringBuilder sb = new StringBuilder();
            for(String productClassCode : productClass){
                sb.append(columnMapHelper.getColumnValueName("product_class", productClassCode)).append(",");
            }
            row.setString("phase_product_class_name", sb.deleteCharAt(sb.length() - 1).toString());
            // Adds the display name of the row's own prm_class; this query reads prm_class from
            // the row itself, not from a default row.
            row.setString("prm_class_name", columnMapHelper.getColumnValueName("prm_class", row.getString("prm_class")));
        });

        //公共参数
        String globalSql = "select\tbs_global_prm.global_prm_code as prm_code,ims_message.msg_value as prm_name,ims_message1.msg_value as prm_desc\n" +
                "from bs_global_prm\n" +
                "left join ims_message on bs_global_prm.global_prm_name_key = ims_message.msg_key \n" +
                "and ims_message.locale_code = :current_locale_code\n" +
                "left join ims_message ims_message1 on bs_global_prm.global_prm_desc_key = ims_message1.msg_key\n" +
                "and ims_message1.locale_code = :current_locale_code\n" +
                "where (1=1)\n";
        // Clearing the row removes org_code and phase_code, leaving only the locale binding, which
        // is all the global query needs.
        dataRow.clear();
        dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
        dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
        DataTable gTable = masterDaoHelper.select(globalSql, dataRow);
        //将公共参数追加到工序参数后
        gTable.forEach(row -> {
            // Appended global rows carry only code, name and description, so their class, product
            // class and display-name columns are absent.
            DataRowImpl addRow = new DataRowImpl();
            addRow.setString("prm_code", row.getString("prm_code"));
            addRow.setString("prm_name", row.getString("prm_name"));
            addRow.setString("prm_desc", row.getString("prm_desc"));
            dataTable.add(addRow);
        });

        return dataTable;
    }

    /**
     * org_code and phase_code are checked by checkHelper first, and checkData must find the phase,
     * whose phase_type later filters which parameters are shown.
     */
    private DataTable internalGetPhasePrmData(final Params params) {
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "phase_code", 3L);

        //定义返回结果集
        DataTable result = new DataTable();

        //工序有效性检查参数
        DataRow phaseParam = DataRowImpl.create();
        phaseParam.setString("model_code", "bs_phase");
        phaseParam.setLong("check_type", 1L);
        phaseParam.setString("org_code", params.getString("org_code"));
        phaseParam.setString("phase_code", params.getString("phase_code"));

        //返回工序信息
        DataRow phaseRow = this.checkHelper.checkData(phaseParam);
        // Compared as text with each product_class code below.
        int phaseType = phaseRow.getInt("phase_type");
        //查询工序参数
        DataRow dataRowPhasePrm = DataRowImpl.create();
        dataRowPhasePrm.setString("org_code", params.getString("org_code"));
        dataRowPhasePrm.setString("phase_code", params.getString("phase_code"));

        //默认参数 定义的sql
        String defSql = "select bs_phase_prm.*\n" +
                "from bs_phase_prm\n" +
                "where bs_phase_prm.org_code=:org_code";
        //获取所有的公共默认参数
        DataTable defData = this.masterDaoHelper.select(defSql, DataRowImpl.create().setString("org_code", "."));

        //已定义 且关联的公共参数 定义的sql
        String prmSql = "select bs_phase_prm.*\n" +
                "from bs_phase_prm\n" +
                "where bs_phase_prm.org_code=:org_code and bs_phase_prm.phase_code=:phase_code";
        //获取所有该工序下的自定义参数
        DataTable prmData = this.masterDaoHelper.select(prmSql, dataRowPhasePrm);
        //需要插入的行数据定义,最后进行批量插入
        final List<DataRow> needAdds = new ArrayList<>();
        //数据对比，获取已定义且未关联的，自动插入到相应表中
        for (final DataRow dataRow : defData.getRows()) {
            //利用已定义的集合prmData 查找相应条件下的 有且唯一的值
            String[] codes = new String[] { "phase_prm_code", "phase_code" };
            // Looks for an existing row in this org and phase with the same parameter code.
            Object[] value = new Object[] { dataRow.getObject("phase_prm_code"), params.getString("phase_code") };
            //查找相应集合
            final Collection<DataRowImpl> subRows = prmData.subRows(codes, value);
            //是否存在唯一该记录
            final DataRow existsRow = (subRows.size() > 0) ? (DataRow) CoreUtils.getAnyOne(subRows) : null;
            //如果不存在，就关联插入
            if (existsRow == null) {
                // The copy keeps every column of the default row, including its phase_prm_value,
                // but gets a new global_id and is moved to the requested org and phase.
                DataRow newRow = new DataRowImpl();
                newRow.addAll(dataRow);
                newRow.setString("global_id", uuidHelper.next());
                newRow.setString("org_code", params.getString("org_code"));
                newRow.setString("phase_code", params.getString("phase_code"));
                // prm_control_type is set to '.' when stored, but the listing below shows the
                // default row's value instead.
                newRow.setString("prm_control_type", ".");
                //prm_class、prm_rule 不沿用公共参数的值
                newRow.setNull("prm_class");
                newRow.setNull("prm_rule");
                needAdds.add(newRow);
            }
        }
        // All missing rows are inserted in one batch, and the insert is skipped when nothing is
        // missing.
        if (!needAdds.isEmpty()) {
            masterDaoHelper.insertTable("bs_phase_prm", needAdds);
        }

        //再次查询，并对每条记录进行组装
        StringBuilder sql = new StringBuilder();
        sql.append(getBaseSelectSql());
        sql.append(" where (1=1) ");
        // Each filter is added only when its value is present, and both use the binding row built
        // above.
        if(params.existsAndNotNull("org_code")) {
            sql.append(" and bs_phase_prm.org_code=:org_code ").append((CharSequence)"\n");
        }
        if(params.existsAndNotNull("phase_code")) {
            sql.append(" and bs_phase_prm.phase_code=:phase_code").append((CharSequence)"\n");
        }
        // Sorts by the default row's parameter class, then by code.
        sql.append(" order by cc.prm_class,phase_prm_code");
        params.setString("current_locale_code", requestHelper.getLocaleCode());
        // The locale is bound on dataRowPhasePrm because that row, not params, is passed to the
        // select.
        dataRowPhasePrm.setString("current_locale_code", requestHelper.getLocaleCode());

        DataTable dataTable = masterDaoHelper.select(sql.toString(), dataRowPhasePrm);

        //对最终展示的数据进行处理
        for (final DataRowImpl dataRow : dataTable.getRows()) {
            //查找对应得公共参数集合
            final Collection<DataRowImpl> subRows = defData.subRows("phase_prm_code",  dataRow.getObject("phase_prm_code"));
            final DataRow existsRow = (subRows.size() > 0) ? (DataRow) CoreUtils.getAnyOne(subRows) : null;
            //利用defData集合查询，以公共默认参数覆盖
            if ( existsRow != null) {
                // The displayed product_class, prm_class, prm_rule and prm_control_type always
                // come from the default row, whatever the phase's own row stores.
                dataRow.setString("product_class", existsRow.getString("product_class"));
                dataRow.setInt("prm_class", existsRow.getInt("prm_class"));
                dataRow.setString("prm_rule", existsRow.getString("prm_rule"));
                dataRow.setString("prm_control_type", existsRow.getString("prm_control_type"));
                //替换工序参数的适用客户名称
                String s = dataRow.getString("product_class");
                String[] productClass = s.split(",");
                // Exact code match: product_class "1,3" is kept for phase type 3 and skipped for
                // phase type 2. A code with a space, such as " 3", would not match.
                if(!Arrays.asList(productClass).contains(String.valueOf(phaseType))){
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for(String productClassCode : productClass){
                    sb.append(columnMapHelper.getColumnValueName("product_class", productClassCode)).append(",");
                }
                // Same name join as in the search: codes "1,3" become the two display names joined
                // by a comma.
                dataRow.setString("phase_product_class_name", sb.deleteCharAt(sb.length() - 1).toString());
                dataRow.setString("prm_class_name", columnMapHelper.getColumnValueName("prm_class", dataRow.getInt("prm_class")));

                //判断满足条件的记录
                boolean isAdd = true;
                // The phase_code condition repeats the SQL filter. The optional prm_class filter
                // compares text, so a prm_class set to 2 matches params prm_class "2".
                if (params.existsAndNotNull("phase_code")) {
                    isAdd = (isAdd && dataRow.getString("phase_code").equals(params.getString("phase_code")));
                }
                if (params.existsAndNotNull("prm_class")) {
                    isAdd = (isAdd && dataRow.getString("prm_class").equals(params.getString("prm_class")));
                }
                if (isAdd) {
                    result.add(dataRow);
                }
            }
        }
        return result;
    }

    /**
     * Builds the rows of a three-level tree. Org nodes are keyed "ORG", phase nodes "ORG.PHASE"
     * with the org as parent, and parameter-class nodes "ORG.PHASE.CLASS" with the phase as
     * parent.
     */
    private DataTable internalGetTreeData(final Params params){
        StringBuilder sql = new StringBuilder();
        if (configHelper.getDatabaseType() == DatabaseType.ORACLE || configHelper.getDatabaseType() == DatabaseType.DM){
            sql.append("select x.* from ( \n");
            sql.append("with tmp_src as ( \n");
            sql.append("select distinct \n");
            // Wrapping in commas lets a LIKE match whole codes: ",1,3," matches '%,3,%' for phase
            // type 3, but ",13," does not.
            sql.append("',' || cast (product_class as nvarchar2(50)) || ',' as product_class, \n");
            sql.append("prm_class \n");
            sql.append("from \n");
            sql.append("bs_phase_prm \n");
            sql.append("left join ims_message on bs_phase_prm.phase_prm_name_key = ims_message.msg_key \n");
            sql.append("and ims_message.locale_code = :current_locale_code \n");
            sql.append("left join ims_message ims_message1 on bs_phase_prm.phase_prm_desc_key = ims_message1.msg_key\n");
            sql.append("and ims_message1.locale_code = :current_locale_code \n");
            sql.append("where \n");
            sql.append("org_code ='.' \n");
            sql.append("and phase_code ='.'\n");
            sql.append("and ((bs_phase_prm.is_valid is null) or (bs_phase_prm.is_valid='y'))\n");
            //1.全表查
            //2.根据查询条件进行构建
            if(params.existsAndNotEmpty("value")){
                // With a search value, only parameter classes whose name or description match are
                // used to build class nodes. Org and phase nodes are still built, and the Java
                // filter below removes the empty ones.
                sql.append(" and (ims_message.msg_value like :value or ims_message1.msg_value like :value ) \n");
            }
            sql.append("),\n");
            sql.append("tmp_phase as (\n");
            sql.append("select a.org_code,\n");
            sql.append("a.phase_code,\n");
            sql.append("a.phase_name,\n");
            sql.append("b.org_name,\n");
            sql.append("cast (a.phase_type as nvarchar2(50)) phase_type\n");
            sql.append("from bs_phase a\n");
            sql.append("inner join ims_org b on a.org_code = b.org_code\n");
            // Leaves out the '.' pseudo org and invalid phases.
            sql.append("where a.org_code <> '.'\n");
            sql.append("and a.is_valid = 'y'\n");
            sql.append("),\n");
            sql.append("tmp as (\n");
            sql.append("/*构造第一层节点*/\n");
            sql.append("select distinct\n");
            sql.append("org_code as tree_node,\n");
            sql.append("null parent_node,\n");
            sql.append("org_code || ' - ' || org_name tree_name,\n");
            sql.append("org_code, \n");
            sql.append("org_name, \n");
            sql.append("null phase_code,\n");
            sql.append("null prm_class \n");
            sql.append("from tmp_phase\n");
            sql.append("union all\n");
            sql.append("select distinct\n");
            sql.append("org_code || '.' || phase_code tree_node,\n");
            sql.append("org_code parent_node,\n");
            sql.append("phase_code || ' - ' || phase_name tree_name,\n");
            sql.append("org_code,\n");
            sql.append("org_name, \n");
            sql.append("phase_code,\n");
            sql.append("null prm_class \n");
            sql.append("from tmp_phase\n");
            sql.append("union all\n");
            sql.append("select distinct\n");
            sql.append("a.org_code || '.' || a.phase_code || '.' || cast (b.prm_class as nvarchar2(20)) as tree_node,\n");
            sql.append("org_code || '.' || phase_code parent_node,\n");
            // The quoted ':prm_class' is fixed text; when prm_class is present, the Java code
            // below replaces tree_name with the class display name.
            sql.append("cast(':prm_class' as nvarchar2(20)) as tree_name,\n");
            sql.append("org_code,\n");
            sql.append("org_name, \n");
            sql.append("phase_code,\n");
            sql.append("cast (b.prm_class as nvarchar2(20)) prm_class \n");
            sql.append("from tmp_phase a\n");
            // A cross join that the LIKE narrows, so each phase gets one node for each distinct
            // class whose product classes include its phase type.
            sql.append("inner join tmp_src b on 1 = 1 \n");
            sql.append("where b.product_class like'%,' || a.phase_type || ',%'\n");
            sql.append(") select\n");
            sql.append("* \n");
            sql.append("from\n");
            sql.append("tmp) x \n");
            sql.append("left join ims_org on ims_org.org_code = x.org_code \n");
            // Limits the tree to the orgs in the list that authorityHelper gives for select
            // access.
            sql.append("where x.org_code in (:org_power_list)\n");
            // prm_class is text here, so it is cast to a number to sort class 10 after class 9.
            sql.append("order by x.org_code,x.phase_code,cast(x.prm_class as numeric(10))\n");
        }else if(configHelper.getDatabaseType() == DatabaseType.POSTGRESQL){
            sql.append("select x.* from ( \n");
            sql.append("with tmp_src as (\n");
            sql.append("select distinct \n");
            sql.append("',' || cast (product_class as varchar(50)) || ',' as product_class,\n");
            sql.append("prm_class \n");
            sql.append("from\n");
            sql.append("bs_phase_prm\n");
            sql.append("left join ims_message on bs_phase_prm.phase_prm_name_key = ims_message.msg_key \n");
            sql.append("and ims_message.locale_code = :current_locale_code \n");
            sql.append("left join ims_message ims_message1 on bs_phase_prm.phase_prm_desc_key = ims_message1.msg_key\n");
            sql.append("and ims_message1.locale_code = :current_locale_code \n");
            sql.append("where \n");
            sql.append("org_code ='.' \n");
            sql.append("and phase_code ='.' \n");
            sql.append("and ((bs_phase_prm.is_valid is null) or (bs_phase_prm.is_valid='y'))\n");
            //1.全表查
            //2.根据查询条件进行构建
            if(params.existsAndNotEmpty("value")){
                sql.append(" and (ims_message.msg_value like :value or ims_message1.msg_value like :value ) \n");
            }
            sql.append("),\n");
            sql.append("tmp_phase as (\n");
            sql.append("select a.org_code,\n");
            sql.append("a.phase_code,\n");
            sql.append("a.phase_name,\n");
            sql.append("b.org_name,\n");
            sql.append("cast (a.phase_type as varchar(50)) phase_type\n");
            sql.append("from bs_phase a\n");
            sql.append("inner join ims_org b on a.org_code = b.org_code\n");
            sql.append("where a.org_code <> '.' \n");
            sql.append("and a.is_valid = 'y'\n");
            sql.append("),\n");
            sql.append("tmp as (\n");
            sql.append("/*构造第一层节点*/\n");
            sql.append("select distinct\n");
            sql.append("org_code as tree_node,\n");
            sql.append("null parent_node,\n");
            sql.append("org_code || ' - ' || org_name tree_name,\n");
            sql.append("org_code,\n");
            sql.append("org_name, \n");
            sql.append("null phase_code,\n");
            sql.append("null prm_class \n");
            sql.append("from tmp_phase\n");
            sql.append("union all\n");
            sql.append("select distinct\n");
            sql.append("org_code || '.' || phase_code tree_node,\n");
            sql.append("org_code parent_node,\n");
            sql.append("phase_code || ' - ' || phase_name tree_name,\n");
            sql.append("org_code,\n");
            sql.append("org_name, \n");
            sql.append("phase_code,\n");
            sql.append("null prm_class \n");
            sql.append("from tmp_phase\n");
            sql.append("union all\n");
            sql.append("select distinct\n");
            sql.append("a.org_code || '.' || a.phase_code || '.' || cast (b.prm_class as varchar(20)) as tree_node,\n");
            sql.append("org_code || '.' || phase_code parent_node,\n");
            sql.append("':prm_class' as tree_name,\n");
            sql.append("org_code,\n");
            sql.append("org_name, \n");
            sql.append("phase_code,\n");
            sql.append("cast (b.prm_class as varchar(20)) prm_class \n");
            sql.append("from tmp_phase a\n");
            sql.append("inner join tmp_src b on 1 = 1 \n");
            sql.append("where b.product_class like'%,' || a.phase_type || ',%'\n");
            sql.append(") select\n");
            sql.append("* \n");
            sql.append("from\n");
            sql.append("tmp) x \n");
            sql.append("left join ims_org on ims_org.org_code = x.org_code \n");
            sql.append("where x.org_code in (:org_power_list)\n");
            sql.append("order by x.org_code,x.phase_code,cast(x.prm_class as numeric(10))\n");
        }else {
            // Other database types are refused with an exception before any query runs.
            throw new UnsupportedDbException(configHelper.getDatabaseType());
        }
        DataRow selectDataRow = new DataRowImpl();
        selectDataRow.setObject("org_power_list", this.authorityHelper.getWhereOrgList("select"));
        if (params.existsAndNotEmpty("value")) {
            // Wraps the search text for a contains match: "temp" becomes "%temp%".
            selectDataRow.setString("value",'%'+params.getString("value")+'%');
        }
        selectDataRow.setString("current_locale_code", requestHelper.getLocaleCode());
        selectDataRow.setString("current_locale_code", requestHelper.getLocaleCode());
        DataTable result = masterDaoHelper.select(sql.toString(), selectDataRow);

        //替换prmclass的prmname
        if(params.notExistsOrIsEmpty("value")){
            result.forEach(dataRow -> {
                if(dataRow.existsAndNotNull("prm_class")){
                    dataRow.setString("tree_name", columnMapHelper.getColumnValueName("prm_class", dataRow.getString("prm_class")));
                } else if(dataRow.existsAndIsNull("parent_node") && dataRow.existsAndIsNull("prm_class") && dataRow.existsAndIsNull("product_class")){
                    dataRow.setString("node_name", dataRow.getString("org_code")+"-"+dataRow.getString("org_name"));
                }
            });
            return result;
        }

        // Keeps class nodes, which have two dots, and any node that is the parent of another row.
        // Phase nodes left with no class under them are dropped, while org roots still pass
        // because their phase rows are present in result.
        List<DataRowImpl> filterList = result.stream().filter(o -> judegNullStr(o.getString("tree_node"))>1 || result.stream().anyMatch(nestedRow -> o.getString("tree_node").equals(nestedRow.getString("parent_node")))).collect(Collectors.toList());
        // Roots are the rows with an empty parent_node.
        List<DataRowImpl> firstNode = filterList.stream().filter(o -> o.existsAndIsEmpty("parent_node")).collect(Collectors.toList());
        firstNode.forEach(o -> {
            //移除没有子节点的第一层节点
            String treeNode = o.getString("tree_node");
            // Drops a root when no remaining row's parent_node contains its code. This is a
            // substring test, so it catches the roots whose every phase was removed by the first
            // filter.
            boolean notExistJudge = filterList.stream().noneMatch(nestedRow -> nestedRow.getString("parent_node").contains(treeNode));
            if(notExistJudge){
                filterList.removeIf(nestedRow -> treeNode.equals(nestedRow.getString("tree_node")));
            }
        });
        // The filtered list replaces the query result, keeping its order.
        result.clear();
        result.addRows(filterList);

        //替换prmclass的prmname
        result.forEach(dataRow -> {
            if(dataRow.existsAndNotNull("prm_class")){
                dataRow.setString("tree_name", columnMapHelper.getColumnValueName("prm_class", dataRow.getString("prm_class")));
            } else if(dataRow.existsAndIsNull("parent_node") && dataRow.existsAndIsNull("prm_class") && dataRow.existsAndIsNull("product_class")){
                dataRow.setString("node_name", dataRow.getString("org_code")+"-"+dataRow.getString("org_name"));
            }
        });
        return result;
    }

    /**
     * For each updated row whose old code is one of the pair and that carries phase_prm_value,
     * reads the stored comma-separated values of both codes and throws if they share any value.
     * For example, "A,B" and "B,C" share B, and the error lists B's display name.
     */
    private void mutexPrmCodeCheck(DataTable dataTable, String mutexPrmCode1, String mutexPrmCode2){
        StringBuilder strBuilder = new StringBuilder();
        for(final DataRowImpl dataRow : dataTable.getRows()){
            boolean updateFlag = "update".equals(dataRow.getString("_update_type_"));
            if(updateFlag){
                String phasePrmCode = dataRow.getString("old_phase_prm_code");
                boolean mutexPrmCode = mutexPrmCode1.equals(phasePrmCode) || mutexPrmCode2.equals(phasePrmCode);
                if(dataRow.exists("phase_prm_value") && mutexPrmCode){
                    //最新的值的集合
                    String phaseValue = bsPhasePrmService.getString(dataRow.getString("old_org_code"),dataRow.getString("old_phase_code"),phasePrmCode,false);
                    // An empty stored value returns from the whole check, so the rows after it in
                    // the table are not examined.
                    if(phaseValue.isEmpty()){
                        return;
                    }
                    // Values are split on commas and compared as exact strings.
                    String[] value = phaseValue.split(",");
                    //获取本行互斥参数的最新值
                    if(mutexPrmCode1.equals(phasePrmCode)){
                        String phaseValueWmsp0010 = bsPhasePrmService.getString(dataRow.getString("old_org_code"),dataRow.getString("old_phase_code"),mutexPrmCode2,false);
                        if(phaseValueWmsp0010.isEmpty()){
                            return;
                        }
                        String[] valueWmsp0010 = phaseValueWmsp0010.split(",");
                        for(String s : valueWmsp0010){
                            if(Arrays.asList(value).contains(s)){
                                strBuilder.append(columnMapHelper.getColumnValueName(mutexPrmCode2,s)).append("、");
                            }
                        }
                        // The first row with any overlap throws, so one message covers one row's
                        // shared values.
                        if(strBuilder.length() > 0){
                            // Removes the trailing "、" from the joined names before formatting.
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0461", new Object[]{messageHelper.get("phase_prm_name_key." + phasePrmCode), messageHelper.get("phase_prm_name_key." + mutexPrmCode2), strBuilder.replace(strBuilder.length() - 1, strBuilder.length(), "")}));
                        }
                    }
                    // Mirror branch: the row is the second code, and it is compared with the first
                    // code's stored values.
                    if(mutexPrmCode2.equals(phasePrmCode)){
                        String phaseValueWmsp0011 = bsPhasePrmService.getString(dataRow.getString("old_org_code"),dataRow.getString("old_phase_code"),mutexPrmCode1,false);
                        if(phaseValueWmsp0011.isEmpty()){
                            return;
                        }
                        String[] valueWmsp0011 = phaseValueWmsp0011.split(",");
                        for(String s : valueWmsp0011){
                            if(Arrays.asList(value).contains(s)){
                                strBuilder.append(columnMapHelper.getColumnValueName(mutexPrmCode1,s)).append("、");
                            }
                        }
                        if(strBuilder.length() > 0){
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0461", new Object[]{messageHelper.get("phase_prm_name_key." + phasePrmCode), messageHelper.get("phase_prm_name_key." + mutexPrmCode1), strBuilder.replace(strBuilder.length() - 1, strBuilder.length(), "")}));
                        }
                    }

                }
            }
        }
    }

    /**
     * Counts the dots in a tree key, which gives the node level: "A" gives 0, "A.P1" gives 1 and
     * "A.P1.2" gives 2.
     */
    public int judegNullStr(String treeNode) {
        int count = 0;
        Pattern pattern = Pattern.compile("\\.");
        Matcher matcher = pattern.matcher(treeNode);
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
