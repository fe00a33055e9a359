/*
 * Turns a form description into generated source text: a block of column descriptors, a Table
 * class for the header table and for each sub-table, a selector insert script, a MasterDataModel
 * class and a Vue page. The description holds a system code, an author, the header table's name,
 * description and tab-separated column memo, optional index lists, feature flags and a sub_table
 * list. generateCode calls the generators in a fixed order on one params row. Several generators
 * write keys back into that row (column_code_list, columns_dto_list, link_code), and later steps
 * read them. Each generator re-parses the memo with parserTableMemo and builds its text by
 * StringBuilder appends; the results come back as strings in one DataRow.
 */
package com.renvevex.ims.system.service;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.jdbc.ColumnDto;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no per-request state in fields. Every intermediate value travels in the params DataRow
 * that the private generators receive and change, so one instance can serve separate calls as long
 * as each call passes its own row.
 */
public class CodeGenerateService extends BaseService {

    /**
     * Used only by generateColumnDescDef. A column whose code already resolves through getColumn
     * gets no new ColumnDesc line.
     */
    @Autowired
    private ModelCacheHelper modelCacheHelper;

    /**
     * Fallback text from both name converters when their input is empty. generateTable also writes
     * it into the generated super(...) call when the table name or description is empty.
     */
    private static final String NONE = "none";

    /**
     * Matched case-sensitively, so "MES" is treated as a custom system. A listed code puts
     * generated classes under com.renvevex.ims.<code> and uses CoreColumnType.SystemCode.<CODE>. Any
     * other code goes under com.renvevex.ims.custom.server with the camel-cased code lower-cased
     * ("my_sys" gives "mysys") and uses <System>ColumnType.SystemCode.CUSTOM.
     */
    private static final String[] SYSTEM_CODES = new String[]{"sup", "wms", "qc", "eam", "mes", "iot", "smt", "mas", "pcb"};

    /**
     * Entry point. The order of calls matters: the header column block runs before the sub-table
     * block, so the column_code_list it stores keeps header columns from being declared twice.
     * generateSubColumnDescDef copies system_code and author into each sub_table row, and
     * generateSubTable reads them back when it builds each sub Table class. generateVue reads
     * create_hd_flg (set just below) and sets link_code for its grids.
     */
    public DataRow generateCode(DataRow params) {
        // Hands the five keys every header generator reads to checkHelper.checkParams before any
        // text is built. primary_index, unique_index, normal_index and select_condition are not in
        // this list, yet generateTable and generateVue split them directly.
        checkHelper.checkParams(params, new String[]{"system_code", "author", "hd_table_name", "hd_table_desc", "hd_table_memo"}, 3L);
        // Read later by generateGridVue to put sortOrder 'desc' on updated_date. The flag is set
        // on the header row only, so sub-table grids, which get their own sub_table row, show it
        // only if that row carries the key itself.
        params.setString("create_hd_flg", "y");
        // Besides returning text, this call stores column_code_list on params. The sub-table pass
        // at the next descriptor step hands that list on.
        String hdColumnDescDef = this.generateColumnDescDef(params);
        String hdTableDml = this.generateTable(params);
        String selectorDml = this.generateSelectorDml(params);
        String model = this.generateModel(params);
        String vue = this.generateVue(params);
        // Has to run after the header descriptor call so column_code_list already holds the
        // header's columns. It also writes system_code and author into the sub_table rows, which
        // generateSubTable, run next, depends on.
        String subColumnDescDef = this.generateSubColumnDescDef(params);
        Map<String, String> subTableDml = this.generateSubTable(params);
        // The header and sub-table descriptor blocks are joined into one value. The sub block
        // starts with a newline of its own, so the two stay on separate lines.
        DataRow result = DataRowImpl.create()
                .setString("hd_column_desc_def", hdColumnDescDef + subColumnDescDef)
                .setString("hd_table_dml", hdTableDml);
        // Adds one entry per sub-table, keyed "<dt_table_name>_table_dml", between the header DML
        // and the selector, model and Vue entries.
        subTableDml.forEach(result::setString);
        result
                .setString("hd_selector_dml", selectorDml)
                .setString("model", model)
                .setString("vue", vue);
        return result;
    }

    /**
     * set subTableDml
     *
     * @param params Params
     * @return Map<String, String>  key:<表名_table_dml> value:<表定义类代码>
     */
    private Map<String, String> generateSubTable(DataRow params) {
        // LinkedHashMap keeps sub-tables in their list order. Two rows with the same dt_table_name
        // leave only the later one's DML, because the second put replaces the first.
        Map<String, String> subTableDmlMap = new LinkedHashMap<>(16);
        // A missing or empty sub_table gives an empty map, and generateCode then adds no sub-table
        // keys.
        if (params.notExistsOrIsEmpty("sub_table")) {
            return subTableDmlMap;
        }
        // 循环子表
        DataTable subTable = params.getObject("sub_table", DataTable.class);
        subTable.forEach(row -> {
            // 生成参数
            DataRow subRow = new DataRowImpl().addAll(row);
            subRow.setString("hd_table_name", row.getString("dt_table_name"));
            subRow.setString("hd_table_memo", row.getString("dt_table_memo"));
            subRow.setString("hd_table_desc", row.getString("dt_table_desc"));
            // For dt_table_name "qc_check_dt" the entry is stored under "qc_check_dt_table_dml".
            subTableDmlMap.put(row.getString("dt_table_name") + "_table_dml", generateTable(subRow));
        });
        return subTableDmlMap;
    }

    /**
     * generate sub ColumnDesc
     *
     * @param params Params
     * @return String
     */
    private String generateSubColumnDescDef(DataRow params) {
        // Without sub-tables this returns "", so generateCode's joined descriptor text equals the
        // header block alone.
        if (params.notExistsOrIsEmpty("sub_table")) {
            return "";
        }
        // 循环子表
        DataTable subTable = params.getObject("sub_table", DataTable.class);
        // The leading newline separates this block from the header block it is appended to in
        // generateCode.
        StringBuilder sBuilder = new StringBuilder("\n");
        subTable.forEach(row -> {
            // 生成参数
            row.setString("system_code", params.getString("system_code"));
            row.setString("author", params.getString("author"));
            // The fresh row carries only what generateColumnDescDef reads. column_code_list is the
            // value the header call stored, so codes the header already declared are skipped here
            // too.
            DataRow subRow = new DataRowImpl();
            subRow.setObject("column_code_list", params.getObject("column_code_list"));
            subRow.setString("system_code", params.getString("system_code"));
            subRow.setString("hd_table_name", row.getString("dt_table_name"));
            subRow.setString("hd_table_memo", row.getString("dt_table_memo"));
            sBuilder.append(this.generateColumnDescDef(subRow)).append("\n");
        });
        return sBuilder.toString();
    }

    /**
     * 下划线名转驼峰名(首字母大写)
     *
     * @param name String
     * @return String
     */
    private String getNameByUpperName(final String name) {
        // Null or "" gives "none" instead of an empty name.
        if (StringUtils.isEmpty(name)) {
            return NONE;
        }
        StringBuilder sBuilder = new StringBuilder();
        // Drops each underscore and upper-cases the character after it, skipping that character
        // with i++. Only index 0 is forced upper case; the others stay as given. "sale_order_hd"
        // gives "SaleOrderHd", "SALE_ORDER" gives "SALEORDER", and a trailing underscore is
        // dropped. For "a__b" the second underscore is the character after the first, so it is
        // kept: "A_b".
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != '_') {
                if (i == 0) {
                    // 大写
                    sBuilder.append(CharUtils.toString(c).toUpperCase());
                } else {
                    sBuilder.append(c);
                }
            } else if (i < name.length() - 1) {
                c = name.charAt(i + 1);
                sBuilder.append(CharUtils.toString(c).toUpperCase());
                i++;
            }
        }
        return sBuilder.toString();
    }

    /**
     * 下划线名转驼峰名(首字母小写)
     *
     * @param name String
     * @return String
     */
    private String getNameByLowName(final String name) {
        // Same walk as getNameByUpperName except index 0 is forced lower case. "Sale_order_hd"
        // gives "saleOrderHd".
        if (StringUtils.isEmpty(name)) {
            return NONE;
        }
        StringBuilder sBuilder = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != '_') {
                if (i == 0) {
                    // 小写
                    sBuilder.append(CharUtils.toString(c).toLowerCase());
                } else {
                    sBuilder.append(c);
                }
            } else if (i < name.length() - 1) {
                c = name.charAt(i + 1);
                // 大写
                sBuilder.append(CharUtils.toString(c).toUpperCase());
                i++;
            }
        }
        return sBuilder.toString();
    }

    /**
     * 解析表字段说明(每行: 字段编号\t类型\t名称[\t可空])
     *
     * @param tableMemo String
     * @return List<ColumnDto>
     */
    private List<ColumnDto> parserTableMemo(String tableMemo) {
        // Each memo line is trimmed and split on tabs. Lines with fewer than three fields, or with
        // an empty code, type or name, are skipped without notice. "Item_Code\tCODE\tItem code\ty"
        // gives code "item_code" (lower-cased), type "CODE", name "Item code" and nullable true.
        // Column order follows the memo, and every generator depends on that order.
        List<ColumnDto> columns = new ArrayList<>();
        // 处理换行
        String[] sLines = tableMemo.split("\n");
        if (sLines != null) {
            for (int i = 0; i < sLines.length; i++) {
                String sLine = sLines[i];
                // 过滤空行
                if (StringUtils.isNotEmpty(sLine)) {
                    // 处理制表符
                    String[] cols = sLine.trim().split("\t");
                    // 字段属性完整
                    if (cols != null && cols.length >= 3) {
                        if (StringUtils.isNotEmpty(cols[0]) && StringUtils.isNotEmpty(cols[1]) && StringUtils.isNotEmpty(cols[2])) {
                            ColumnDto columnDto = new ColumnDto();
                            columnDto.setColumnCode(cols[0].trim().toLowerCase());
                            columnDto.setColumnType(cols[1].trim());
                            columnDto.setColumnName(cols[2].trim());
                            // Not nullable unless a fourth field is exactly "y", "Y" or "是". Any
                            // other value, such as "n", "yes" or an empty field, leaves it false.
                            columnDto.setNullable(false);
                            if (cols.length > 3) {
                                if (StringUtils.isNotEmpty(cols[3])) {
                                    String notNullStr = cols[3].trim();
                                    columnDto.setNullable("y".equals(notNullStr) || "Y".equals(notNullStr) || "是".equals(notNullStr));
                                }
                            }
                            columns.add(columnDto);
                        }
                    }
                }
            }
        }
        return columns;
    }

    /**
     * 判断是否系统编号
     *
     * @param params Params
     * @return boolean
     */
    private boolean isSystemCode(final DataRow params) {
        // The check is exact and case-sensitive. A null or missing system_code is not in the list,
        // so it takes the custom-system branches everywhere.
        String systemCode = params.getString("system_code");
        return ArrayUtils.contains(SYSTEM_CODES, systemCode);
    }

    /**
     * 判断是否建子单模式
     *
     * @param params Params
     * @return boolean
     */
    private boolean isCreateSubMode(final DataRow params) {
        // Tests the key with exists, while the sub_table and version_code checks use
        // existsAndNotEmpty. In the shown code this flag only widens the util imports of the
        // generated model.
        return params.exists("sub_dt");
    }

    /**
     * 是否支持附件
     *
     * @param params Params
     * @return boolean
     */
    private boolean isSupportAtt(DataRow params) {
        // Also checked with exists. When true, the model gets supportAtt and an ImsAttsDataModel,
        // and the Vue page gets an ims_atts model and field.
        return params.exists("support_att");
    }

    /**
     * 是否支持提交按钮
     *
     * @param params Params
     * @return boolean
     */
    private boolean isSupportSubmit(final DataRow params) {
        // When true, the model implements SubmitOperation with an overriding submit and the page
        // shows the submit button.
        return params.exists("support_submit");
    }

    /**
     * 是否支持确认按钮
     *
     * @param params Params
     * @return boolean
     */
    private boolean isSupportConfirm(final DataRow params) {
        // When true, the model implements ConfirmOperation with an overriding confirm and the page
        // shows the confirm button.
        return params.exists("support_confirm");
    }

    /**
     * 是否支持退单按钮
     *
     * @param params Params
     * @return boolean
     */
    private boolean isSupportUnsubmit(final DataRow params) {
        // The widest-reaching flag. It adds the unapply-log sub-model, the UnSubmitOperation
        // override, the unsubmit button, noExistColumns and an unapply_info form field.
        return params.exists("support_unsubmit");
    }

    /**
     * 是否支持关闭按钮
     *
     * @param params Params
     * @return boolean
     */
    private boolean isSupportClosedoc(final DataRow params) {
        // When true, the model implements CloseDocOperation with an overriding closeDoc and the
        // page shows the closedoc button.
        return params.exists("support_closedoc");
    }

    /**
     * 字段定义
     *
     * @param params Params
     * @return String
     */
    private String generateColumnDescDef(DataRow params) {
        // Each new column gives one line. Column "qty_plan", type "QTY", name "Planned qty" for a
        // custom system gives public static final ColumnDesc QTY_PLAN = new ColumnDesc("Planned
        // qty", ColumnDescDef.QTY); for a listed system the modifiers are left off. Columns the
        // model cache already knows, or that are already in column_code_list, are skipped, and so
        // is a code repeated within one memo.
        String tableName = params.getString("hd_table_name");
        String tableMemo = params.getString("hd_table_memo");
        List<ColumnDto> columns = this.parserTableMemo(tableMemo);
        StringBuilder columnDescBuilder = new StringBuilder();
        // The stored value is cast unchecked to List<String>. Without a stored list, a new one
        // starts empty.
        List<String> columnCodeList = params.exists("column_code_list") ? (List<String>) params.getObject("column_code_list", List.class) : new ArrayList<String>(16);
        // 字段注释
        columnDescBuilder.append("/**\n");
        columnDescBuilder.append("* ").append(tableName).append("\n");
        columnDescBuilder.append("*/\n");
        // 字段定义
        columns.forEach(p -> {
            String column = p.getColumnCode();
            // Only columns unknown to the model cache get a descriptor; shared framework columns
            // resolve there and are left out.
            if (modelCacheHelper.getColumn(column) == null) {
                if (!columnCodeList.contains(column)) {
                    if (!this.isSystemCode(params)) {
                        columnDescBuilder.append("public static final ");
                    }
                    columnDescBuilder.append("ColumnDesc ");
                    columnDescBuilder.append(p.getColumnCode().toUpperCase()).append(" = new ColumnDesc(");
                    columnDescBuilder.append("\"");
                    columnDescBuilder.append(p.getColumnName());
                    columnDescBuilder.append("\", ColumnDescDef.");
                    columnDescBuilder.append(p.getColumnType());
                    columnDescBuilder.append(");");
                    columnDescBuilder.append("\n");
                    // Recording the code here blocks a second line for it later in this memo and
                    // in the later sub-table calls that receive this list.
                    columnCodeList.add(column);
                }
            }
        });
        // Stores the grown list on the row passed in. For the header call that is the request
        // params, which generateSubColumnDescDef reads next.
        params.setObject("column_code_list", columnCodeList);
        return columnDescBuilder.toString();
    }

    /**
     * 表定义
     *
     * @param params Params
     * @return String
     */
    private String generateTable(DataRow params) {
        String systemCode = params.getString("system_code");
        String authorName = params.getString("author");
        String tableName = params.getString("hd_table_name");
        String tableMemo = params.getString("hd_table_memo");
        String tableDesc = params.getString("hd_table_desc");
        // Plain comma splits with no trimming, so "a, b" keeps " b" with its space inside the
        // generated string literal.
        String[] primaryIndex = params.getString("primary_index").split(",");
        String[] uniqueIndex = params.getString("unique_index").split(",");
        String[] normalIndex = params.getString("normal_index").split(",");
        List<ColumnDto> columns = this.parserTableMemo(tableMemo);
        StringBuilder tableBuilder = new StringBuilder();
        String yearStr = new SimpleDateFormat("yyyy").format(new Date());
        // 表对象名
        String tableObjectName = this.getNameByUpperName(tableName);
        String classDesc = tableDesc + "定义类";
        // The camel-cased system code names the package segment (lower-cased) and the
        // ColumnDescDef and ColumnType classes. "my_sys" gives "MySys", so the package uses
        // "mysys" and the class is MySysColumnDescDef.
        String system = this.getNameByUpperName(systemCode);
        // 注释
        tableBuilder.append("/*\n");
        tableBuilder.append("* IMS-V6\n");
        tableBuilder.append("*\n");
        tableBuilder.append(String.format("* 版权所有 (c) %s-%s 示范企业集团\n", yearStr, yearStr));
        tableBuilder.append("*\n");
        tableBuilder.append(String.format("* %s 创建 - %s \n", new SimpleDateFormat("yyyy-MM-dd").format(new Date()), authorName));
        tableBuilder.append("*\n");
        tableBuilder.append("*/\n");
        tableBuilder.append("\n");
        if (this.isSystemCode(params)) {
            tableBuilder.append(String.format("package com.renvevex.ims.%s.dbinit.table;\n", system.toLowerCase()));
        } else {
            tableBuilder.append(String.format("package com.renvevex.ims.custom.server.%s.dbinit.table;\n", system.toLowerCase()));
        }
        tableBuilder.append("\n");
        // 导包
        if (this.isSystemCode(params)) {
            // For "qc" this imports com.renvevex.ims.qc.util.QcColumnDescDef, the class that the
            // addColumn lines reference when the prefix at the column step is not "Core".
            tableBuilder.append(String.format("import com.renvevex.ims.%s.util.%sColumnDescDef;\n", system.toLowerCase(), system));
        } else {
            tableBuilder.append(String.format("import com.renvevex.ims.custom.server.%s.util.%sColumnDescDef;\n", system.toLowerCase(), system));
        }
        tableBuilder.append("import com.renvevex.ims.fa.core.dbinit.Table;\n");
        tableBuilder.append("import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;\n");
        tableBuilder.append("import com.renvevex.ims.fa.core.dbinit.util.Column;\n");
        tableBuilder.append("import com.renvevex.ims.fa.core.dbinit.util.Index;\n");
        tableBuilder.append("import com.renvevex.ims.fa.core.dbinit.util.IndexType;\n");
        tableBuilder.append("import com.renvevex.ims.fa.core.util.BooleanConstants;\n");
        tableBuilder.append("import com.renvevex.ims.fa.core.util.CoreColumnType;\n");
        tableBuilder.append("\n");
        // 表定义注释
        tableBuilder.append("/**\n");
        tableBuilder.append(String.format(" * %s \n", classDesc));
        tableBuilder.append(" *\n");
        tableBuilder.append(String.format(" * @author %s\n", authorName));
        // The @since tag appears only when version_code has a non-empty value. The model header
        // and the Vue entry comment use the same rule.
        if (params.existsAndNotEmpty("version_code")) {
            tableBuilder.append(String.format(" * @since %s\n", params.getString("version_code")));
        }
        tableBuilder.append("*/\n");
        tableBuilder.append("@DbMetaData\n");
        tableBuilder.append(String.format("public class %s extends Table {\n", tableObjectName + "Table"));
        // 构造方法
        tableBuilder.append(String.format("\tpublic %s() {\n", tableObjectName + "Table"));
        // 父类构造方法
        tableBuilder.append(String.format("\t\tsuper(\"%s\", \"%s\");\n", (StringUtils.isNotEmpty(tableName) ? tableName : NONE), (StringUtils.isNotEmpty(tableDesc) ? tableDesc : NONE)));
        // 系统编号
        if (this.isSystemCode(params)) {
            // Upper-casing the camel name gives the constant: "qc" becomes "Qc", then QC.
            tableBuilder.append(String.format("\t\tsetSystemCode(CoreColumnType.SystemCode.%s);\n", system.toUpperCase()));
        } else {
            tableBuilder.append(String.format("\t\tsetSystemCode(%sColumnType.SystemCode.CUSTOM);\n", system));
        }
        // 字段定义
        tableBuilder.append("\t\t// column\n");
        // A system code camel-cased to "system", in any case, points the columns at
        // CoreColumnDescDef. Any other code uses its own camel name, e.g. QcColumnDescDef.
        String columnDefPrefix = "system".equalsIgnoreCase(system) ? "Core" : system;
        columns.forEach(p -> {
            // "qty_plan" not nullable gives addColumn(new Column("qty_plan",
            // QcColumnDescDef.QTY_PLAN, false)). A nullable column leaves out the false argument.
            String sLine = String.format("\t\taddColumn(new Column(\"%s\", %sColumnDescDef.%s", p.getColumnCode().toLowerCase(), columnDefPrefix, p.getColumnCode().toUpperCase());
            sLine += (!p.isNullable()) ? ", false))" : "))";
            // is_valid, matched case-insensitively, is the one column given a default value,
            // BooleanConstants.TRUE.
            if (this.hasColumnCode(p, "is_valid")) {
                sLine += ".setDefValue(BooleanConstants.TRUE)";
            }
            tableBuilder.append(sLine + ";\n");
        });
        // 表索引 addIndex
        tableBuilder.append("\t\t// index\n");
        // primary_index
        if (params.existsAndNotEmpty("primary_index")) {
            // All listed columns go into one primary key named "pk_<table>", using the table name
            // as given. primary_index "bill_no,org_code" gives new String[]{"bill_no",
            // "org_code"}.
            StringBuilder pk = new StringBuilder();
            pk.append("\"").append(primaryIndex[0]).append("\"");
            if (primaryIndex.length > 1) {
                for (int i = 1; i < primaryIndex.length; i++) {
                    pk.append(", ").append("\"").append(primaryIndex[i]).append("\"");
                }
            }
            tableBuilder.append(String.format("\t\taddIndex(new Index(\"pk_%s\", IndexType.PRIMARY_KEY, new String[]{%s}));\n", tableName, pk));
        }
        // unique_index
        if (params.existsAndNotEmpty("unique_index")) {
            // Same as the primary key: one composite unique index named "uk_<table>" over every
            // listed column.
            StringBuilder uk = new StringBuilder();
            uk.append("\"").append(uniqueIndex[0]).append("\"");
            if (uniqueIndex.length > 1) {
                for (int i = 1; i < uniqueIndex.length; i++) {
                    uk.append(", ").append("\"").append(uniqueIndex[i]).append("\"");
                }
            }
            tableBuilder.append(String.format("\t\taddIndex(new Index(\"uk_%s\", IndexType.UNIQUE, new String[]{%s}));\n", tableName, uk));
        }
        // normal_index
        if (params.existsAndNotEmpty("normal_index")) {
            // Unlike the other two, each listed column gets its own single-column index, numbered
            // from 1. normal_index "a,b" on table t gives ix_t_1 on a and ix_t_2 on b.
            for (int i = 0; i < normalIndex.length; i++) {
                String indexCode = "\"" + normalIndex[i] + "\"";
                String indexLine = String.format("\t\taddIndex(new Index(\"ix_%s_%s\", IndexType.NON_UNIQUE, new String[]{%s}));\n", tableName, i + 1, indexCode);
                tableBuilder.append(indexLine);
            }
        }
        // 构造方法结束
        tableBuilder.append("\t}\n");
        // 表定义结束
        tableBuilder.append("}\n");
        return tableBuilder.toString();
    }

    /**
     * 选择器脚本构造
     *
     * @param params Params
     * @return String
     */
    private String generateSelectorDml(DataRow params) {
        // Builds a script fragment that fills a ScriptParams row and passes it to add(dataRow),
        // registering a list selector for the table. The selector code constant, joined table,
        // listed columns and sort column all come from the parsed memo.
        String systemCode = params.getString("system_code");
        params.getString("author");
        String tableName = params.getString("hd_table_name");
        String tableDesc = params.getString("hd_table_desc");
        String tableMemo = params.getString("hd_table_memo");
        List<ColumnDto> columns = this.parserTableMemo(tableMemo);
        StringBuilder selectorBuilder = new StringBuilder();
        // 表描述
        if (tableDesc.endsWith("表")) {
            tableDesc = tableDesc.substring(0, tableDesc.length() - 1) + "列表";
        }
        String system = this.getNameByUpperName(systemCode);
        // 方法注释
        selectorBuilder.append("\n");
        selectorBuilder.append("// ").append(tableName.toLowerCase()).append("\n");
        // 方法内容
        selectorBuilder.append("dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);\n");
        if (this.isSystemCode(params)) {
            selectorBuilder.append(String.format("dataRow.setString(\"system_code\", CoreColumnType.SystemCode.%s);\n", system.toUpperCase()));
        } else {
            selectorBuilder.append(String.format("dataRow.setString(\"system_code\", %sColumnType.SystemCode.CUSTOM);\n", system));
        }
        // getNameByUpperName runs again on an already camel-cased name, which only re-capitalises
        // its first letter. The selector constant is the upper-cased table name, e.g.
        // MySysColumnType.SelectorCode.QC_CHECK_HD.
        selectorBuilder.append(String.format("dataRow.setString(\"selector_code\", %sColumnType.SelectorCode.%s);\n", this.getNameByUpperName(system), tableName.toUpperCase()));
        selectorBuilder.append("dataRow.setString(\"is_valid\", BooleanConstants.TRUE);\n");
        selectorBuilder.append(String.format("dataRow.setString(\"selector_name\", \"%s\");\n", tableDesc));
        // list_table_name
        selectorBuilder.append("\t//@formatter:off\n");
        String listTableName = tableName.toLowerCase();
        // With an org_code column, the list table joins ims_org on org_code, matching the join in
        // the generated model's select SQL.
        if (this.hasOrgCode(columns)) {
            listTableName += String.format(" left join ims_org on %s.org_code = ims_org.org_code", tableName.toLowerCase());
        }
        selectorBuilder.append(String.format("dataRow.setString(\"list_table_name\", \"%s\");\n", listTableName));
        // list_column
        StringBuilder listColumn = new StringBuilder("");
        //设置list_column默认字段和顺序
        columns = columns.subList(0, Math.min(columns.size(), 15));
        // Only the first 15 parsed columns are listed. org_code, if among them, moves to the
        // second-to-last place: [a, org_code, b, c] becomes [a, b, c] after the removal, then [a,
        // b, org_code, c].
        ColumnDto orgCodeDto = columns.stream().filter(p -> "org_code".equals(p.getColumnCode())).findFirst().orElse(null);
        if (orgCodeDto != null) {
            columns.remove(orgCodeDto);
            columns.add(columns.size() - 1, orgCodeDto);
        }
        // MEMO-type columns are left out of list_column. They still count toward the wrap, which
        // emits \n" + and a new literal after every fourth position except the last. With nine
        // columns, breaks follow positions 4 and 8.
        for (int index = 0; index < columns.size(); index++) {
            if (!"MEMO".equalsIgnoreCase(columns.get(index).getColumnType())) {
                if (listColumn.length() > 0) {
                    listColumn.append(",").append(tableName.toLowerCase()).append(".").append(columns.get(index).getColumnCode().toLowerCase());
                } else {
                    listColumn.append(tableName.toLowerCase()).append(".").append(columns.get(index).getColumnCode().toLowerCase());
                }
            }
            // 每四个字段换行
            if ((index + 1) % 4 == 0 && index < columns.size() - 1) {
                listColumn.append("\\n\" + \n\t\t\"");
            }
        }
        selectorBuilder.append(String.format("dataRow.setString(\"list_column\", \"%s\");\n", listColumn));
        selectorBuilder.append("\t//@formatter:on\n");
        // list_result_column
        if (columns.size() >= 2) {
            selectorBuilder.append(String.format("dataRow.setString(\"list_result_column\", \"%s\");\n", columns.get(0).getColumnCode().toLowerCase()));
            selectorBuilder.append(String.format("dataRow.setString(\"list_sort_column\", \"%s\");\n", columns.get(0).getColumnCode().toLowerCase()));
        } else {
            selectorBuilder.append(String.format("dataRow.setString(\"list_result_column\", \"%s\");\n", "xx"));
            selectorBuilder.append(String.format("dataRow.setString(\"list_sort_column\", \"%s\");\n", "xx"));
        }
        // 方法结束
        selectorBuilder.append("add(dataRow);\n");
        return selectorBuilder.toString();
    }

    /**
     * 生成模型
     *
     * @param params Params
     * @return String
     */
    private String generateModel(DataRow params) {
        // Builds the Java source of the MasterDataModel subclass. The parts are a header, imports
        // that depend on the feature flags, a @DataModel annotation, a constructor with the base
        // select SQL, an optional org_code rule, sub-models for sub-tables, unapply log and
        // attachments, then one override per bill flag. The parsed columns are stored on params as
        // columns_dto_list before getBaseSelectSql reads them.
        String systemCode = params.getString("system_code");
        String tableName = params.getString("hd_table_name");
        String tableDesc = params.getString("hd_table_desc") + "模型定义";
        String tableMemo = params.getString("hd_table_memo");
        // The author is camel-cased here and in generateVue, but generateTable writes it raw.
        // "dev_user" shows as "DevUser" in this header and as "dev_user" in the Table class.
        String authorName = this.getNameByUpperName(params.getString("author"));
        List<ColumnDto> columns = this.parserTableMemo(tableMemo);
        StringBuilder modelBuilder = new StringBuilder();
        String yearStr = new SimpleDateFormat("yyyy").format(new Date());
        // 表对象名
        String tableObjectName = this.getNameByUpperName(tableName);
        String system = this.getNameByUpperName(systemCode);
        //bill
        List<String> billOptions = this.getBillOptions(params);
        // 缓存字段集合, 供 getBaseSelectSql 使用
        params.setObject("columns_dto_list", columns);
        // 注释
        modelBuilder.append("/*\n");
        modelBuilder.append("* IMS-V6\n");
        modelBuilder.append("*\n");
        modelBuilder.append(String.format("* 版权所有 (c) %s-%s 示范企业集团\n", yearStr, yearStr));
        modelBuilder.append("*\n");
        modelBuilder.append(String.format("* %s 创建 - %s \n", new SimpleDateFormat("yyyy-MM-dd").format(new Date()), authorName));
        modelBuilder.append("*\n");
        modelBuilder.append("*/\n");
        modelBuilder.append("\n");
        if (this.isSystemCode(params)) {
            modelBuilder.append(String.format("package com.renvevex.ims.%s.model;\n", system.toLowerCase()));
        } else {
            modelBuilder.append(String.format("package com.renvevex.ims.custom.server.%s.model;\n", system.toLowerCase()));
        }
        modelBuilder.append("\n");
        // 导包
        modelBuilder.append("import com.renvevex.ims.fa.core.util.BooleanConstants;\n");
        modelBuilder.append("import com.renvevex.ims.fa.core.util.ColumnCheckType;\n");
        modelBuilder.append("import com.renvevex.ims.fa.core.util.CoreColumnType;\n");
        modelBuilder.append("import com.renvevex.ims.fa.core.util.CoreUtils;\n");
        modelBuilder.append("import com.renvevex.ims.fa.web.annotation.DataModel;\n");
        modelBuilder.append("import com.renvevex.ims.fa.web.dao.MasterDataModel;\n");
        modelBuilder.append("import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;\n");
        modelBuilder.append("import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;\n");
        // Params and DataRow are imported only when at least one bill override is generated, since
        // only those overrides use them.
        if (CollectionUtils.isNotEmpty(billOptions)) {
            modelBuilder.append("import com.renvevex.ims.fa.core.dao.Params;\n");
            modelBuilder.append("import com.renvevex.ims.fa.core.dao.util.DataRow;\n");
        }
        // The wildcard util import covers SubDataModel, which the sub-table, unapply-log and
        // attachment sub-models use, and it also applies when only sub_dt is present.
        if (CollectionUtils.isNotEmpty(billOptions) || this.isCreateSubMode(params) || params.existsAndNotEmpty("sub_table") || this.isSupportAtt(params)) {
            modelBuilder.append("import com.renvevex.ims.fa.web.dao.util.*;\n");
            modelBuilder.append("import com.renvevex.ims.fa.web.dao.util.SubDataModel;\n");
        }
        modelBuilder.append("\n");
        // 注释
        modelBuilder.append("/**\n");
        modelBuilder.append(String.format(" * %s \n", tableDesc));
        modelBuilder.append(" *\n");
        modelBuilder.append(String.format(" * @author %s\n", authorName));
        if (params.existsAndNotEmpty("version_code")) {
            modelBuilder.append(String.format(" * @since %s\n", params.getString("version_code")));
        }
        modelBuilder.append("*/\n");
        modelBuilder.append("@DataModel(");
        // With attachments the annotation uses the named form. For "qc" and table "qc_check_hd" it
        // reads @DataModel(value = CoreColumnType.SystemCode.QC + "/qcCheckHd", supportAtt =
        // true); without them, only the path expression appears.
        if (this.isSupportAtt(params)) {
            modelBuilder.append("value = ");
        }
        if (this.isSystemCode(params)) {
            modelBuilder.append(String.format("CoreColumnType.SystemCode.%s + \"/%s\"", system.toUpperCase(), this.getNameByLowName(tableName)));
        } else {
            modelBuilder.append(String.format("%sColumnType.SystemCode.CUSTOM + \"/%s\"", system, this.getNameByLowName(tableName)));
        }
        if (this.isSupportAtt(params)) {
            modelBuilder.append(", supportAtt = true");
        }
        modelBuilder.append(")\n");
        // MasterModel
        modelBuilder.append(String.format("public class %s extends MasterDataModel", tableObjectName + "Model"));
        // bill interface
        if (CollectionUtils.isNotEmpty(billOptions)) {
            // The interfaces follow getBillOptions' order, e.g. implements SubmitOperation,
            // ConfirmOperation.
            modelBuilder.append(String.format(" implements %s", String.join(", ", billOptions)));
        }
        modelBuilder.append("  {\n");
        // 构造方法
        modelBuilder.append(String.format("\tpublic %s() {\n", tableObjectName + "Model"));
        // The model code is the lower-cased table name, the same value the selector script and Vue
        // page use for the table.
        modelBuilder.append(String.format("\t\tsetModelCode(\"%s\");\n", tableName.toLowerCase()));
        // select sql
        modelBuilder.append("\t\t// select sql\n");
        // getBaseSelectSql reads the columns_dto_list stored at the start of this method, so that
        // store has to stay ahead of this call.
        modelBuilder.append("\t\t").append(this.getBaseSelectSql(params));
        // default value
        modelBuilder.append("\t\t// default value\n");
        // An empty default-value lambda left for the developer to fill in.
        modelBuilder.append("\t\tsetDefaultValueProvider((values -> {\n");
        modelBuilder.append("\t\t\t\t\n");
        modelBuilder.append("\t\t}));\n");
        // verification rule
        modelBuilder.append("\t\t// verification rule\n");
        // An org_code column gets a rule checking that the value exists in ims_org and is valid.
        // Without one, only a blank line is written.
        if (this.hasOrgCode(columns)) {
            modelBuilder.append("\t\taddVerificationRule(new UpdateRelationVerificationRule(\"org_code\", \"ims_org\", CoreUtils.bitOr(ColumnCheckType.EXISTS | ColumnCheckType.IS_VALID)));\n");
        } else {
            modelBuilder.append("\n");
        }
        // 子表模型
        if (params.existsAndNotEmpty("sub_table")) {
            // Each sub-table gets a SubDataModel named from its lower camel name, "qc_check_dt"
            // giving qcCheckDtModel. Its select SQL comes from a fresh row holding only the sub
            // table's name and parsed memo, so the header's columns_dto_list stays as it was.
            DataTable subTable = params.getObject("sub_table", DataTable.class);
            subTable.forEach(row -> {
                String subTableName = row.getString("dt_table_name");
                String subLowTableName = this.getNameByLowName(subTableName);
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("hd_table_name", subTableName);
                List<ColumnDto> subColumns = this.parserTableMemo(row.getString("dt_table_memo"));
                dataRow.setObject("columns_dto_list", subColumns);
                modelBuilder.append(String.format("\t\t// %s\n", subTableName));
                modelBuilder.append(String.format("\t\tfinal SubDataModel %sModel = new SubDataModel(\"%s\");\n", subLowTableName, subTableName));
                modelBuilder.append(String.format("\t\t%sModel.", subLowTableName)).append(this.getBaseSelectSql(dataRow));
                modelBuilder.append(String.format("\t\tadd(%sModel);\n", subLowTableName)).append("\n");
            });
        }
        // support_unsubmit 退单日志子表
        if (this.isSupportUnsubmit(params)) {
            // 表描述
            modelBuilder.append("\t\t// 退单日志表 bs_unapply_log，退单信息\n");
            // A fixed sub-model over bs_unapply_log, matched to the header row through
            // unapply_global_id = :global_id and ordered newest first. It mirrors the
            // bsUnapplyLogModel that generateVue adds on the page.
            modelBuilder.append("\t\tfinal SubDataModel unapplyLogModel = new SubDataModel(\"bs_unapply_log\");\n");
            modelBuilder.append("\t\t unapplyLogModel.setBaseSelectSql(\n");
            modelBuilder.append("//@formatter:off\n");
            modelBuilder.append("\t\t\"select bs_unapply_log.*,\\n\" + \n");
            modelBuilder.append("\t\t\"vi_updated_name.updated_name\\n\" + \n");
            modelBuilder.append("\t\t\"from bs_unapply_log \\n\" + \n");
            modelBuilder.append("\t\t\"left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\\n\" + \n");
            modelBuilder.append("\t\t\"where bs_unapply_log.unapply_global_id =:global_id\\n\"\n");
            modelBuilder.append("//@formatter:on\n");
            modelBuilder.append("\t\t);\n");
            modelBuilder.append("\t\tunapplyLogModel.setOrderBy(\"unapplylog_inc desc\");\n");
            modelBuilder.append("\t\tadd(unapplyLogModel);\n\n");
        }
        // imsAttsDetail
        if (this.isSupportAtt(params)) {
            modelBuilder.append("\t\t// ims_atts\n");
            // Attachments use ImsAttsDataModel rather than a SubDataModel built from a table name,
            // and no select SQL is set here.
            modelBuilder.append("\t\tfinal SubDataModel imsAttsModel = new ImsAttsDataModel();\n");
            modelBuilder.append("\t\tadd(imsAttsModel);\n");
        }
        // 构造方法结束
        modelBuilder.append("\t}\n");
        // override submit
        if (this.isSupportSubmit(params)) {
            // Each of the four overrides depends only on its own flag and delegates to the
            // matching internal method, so any mix of them can be produced.
            modelBuilder.append("\n\t@Override\n");
            modelBuilder.append("\tpublic DataRow submit(Params params) {\n");
            modelBuilder.append("\t\treturn internalSubmit(params);\n");
            modelBuilder.append("\t}\n");
        }
        // override confirm
        if (this.isSupportConfirm(params)) {
            modelBuilder.append("\n\t@Override\n");
            modelBuilder.append("\tpublic DataRow confirm(Params params) {\n");
            modelBuilder.append("\t\treturn internalConfirm(params);\n");
            modelBuilder.append("\t}\n");
        }
        // override unSubmit
        if (this.isSupportUnsubmit(params)) {
            modelBuilder.append("\n\t@Override\n");
            modelBuilder.append("\tpublic DataRow unSubmit(Params params) {\n");
            modelBuilder.append("\t\treturn internalUnSubmit(params);\n");
            modelBuilder.append("\t}\n");
        }
        // override closeDoc
        if (this.isSupportClosedoc(params)) {
            modelBuilder.append("\n\t@Override\n");
            modelBuilder.append("\tpublic DataRow closeDoc(Params params) {\n");
            modelBuilder.append("\t\treturn internalCloseDoc(params);\n");
            modelBuilder.append("\t}\n");
        }
        // 模型结束
        modelBuilder.append("}\n");
        return modelBuilder.toString();
    }

    /**
     * base select sql
     *
     * @param params Params
     * @return String
     */
    private String getBaseSelectSql(DataRow params) {
        // Needs hd_table_name and columns_dto_list on the row passed in; both callers set them
        // first. For "qc_check_hd" without org_code it selects qc_check_hd.* plus created_name and
        // updated_name, left-joined from the two user views on created_by and updated_by.
        String tableName = params.getString("hd_table_name");
        List<ColumnDto> columns = (List<ColumnDto>) params.getObject("columns_dto_list", List.class);
        StringBuilder modelBuilder = new StringBuilder();
        modelBuilder.append("setBaseSelectSql(\n");
        modelBuilder.append("//@formatter:off\n");
        modelBuilder.append(String.format("\t\t\"select %s.*,\\n\" + \n", tableName.toLowerCase()));
        // org_name and the ims_org join are added together, only when org_code is among the
        // columns, so the selected column always has its join.
        if (this.hasOrgCode(columns)) {
            modelBuilder.append("\t\t\"ims_org.org_name,\\n\" + \n");
        }
        modelBuilder.append("\t\t\"vi_created_name.created_name,\\n\" + \n");
        modelBuilder.append("\t\t\"vi_updated_name.updated_name\\n\" + \n");
        modelBuilder.append("\t\t\"from " + tableName.toLowerCase() + "\\n\" + \n");
        if (this.hasOrgCode(columns)) {
            modelBuilder.append(String.format("\t\t\"left join ims_org on %s.org_code = ims_org.org_code\\n\" + \n", tableName.toLowerCase()));
        }
        modelBuilder.append(String.format("\t\t\"left join vi_created_name on %s.created_by=vi_created_name.user_code\\n\" + \n", tableName.toLowerCase()));
        modelBuilder.append(String.format("\t\t\"left join vi_updated_name on %s.updated_by=vi_updated_name.user_code\\n\"\n", tableName.toLowerCase()));
        modelBuilder.append("//@formatter:on\n");
        modelBuilder.append("\t\t);\n");
        return modelBuilder.toString();
    }

    /**
     * 将指定字段插入到目标字段之前,如果目标字段不存在则追加到字段集合后面
     *
     * @param columns         ColumnDto
     * @param curColumnCode   String  当前字段编号
     * @param signColumnCode  String  目标字段编号
     *                        old  [A, B, C ] signColumn= B
     *                        new  [A, X, B, C ]
     */
    private void insertBeforeColumnOrAppend(List<ColumnDto> columns, String curColumnCode, String signColumnCode) {
        // The inserted ColumnDto has only a code. With a null type it matches none of the type
        // branches in generateFormVue, so its field comes from the code-based branches. Only the
        // first column matching signColumnCode is used.
        boolean inserted = false;
        ColumnDto columnDto = new ColumnDto();
        columnDto.setColumnCode(curColumnCode);
        for (int i = 0; i < columns.size(); i++) {
            if (signColumnCode.equals(columns.get(i).getColumnCode())) {
                columns.add(i, columnDto);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            columns.add(columnDto);
        }
    }

    /**
     * The list order (submit, unsubmit, confirm, closedoc) fixes the order of the implements
     * clause. An empty list means no implements clause and no Params import.
     */
    private List<String> getBillOptions(DataRow params) {
        List<String> options = new ArrayList<>(4);
        if (this.isSupportSubmit(params)) {
            options.add("SubmitOperation");
        }
        if (this.isSupportUnsubmit(params)) {
            options.add("UnSubmitOperation");
        }
        if (this.isSupportConfirm(params)) {
            options.add("ConfirmOperation");
        }
        if (this.isSupportClosedoc(params)) {
            options.add("CloseDocOperation");
        }
        return options;
    }

    /**
     * 是否涉及到的字段具有指定类型
     *
     * @param columns    List<ColumnDto>
     * @param columnCode String
     * @param columnType String
     * @return boolean
     */
    private boolean isPointColumnType(final List<ColumnDto> columns, final String columnCode, final String columnType) {
        // Both code and type must match exactly and case-sensitively. Parsed codes are
        // lower-cased, so a select_condition entry with capitals matches no column and takes
        // generateVue's fallback branch.
        boolean result = false;
        for (ColumnDto columnDto : columns) {
            if (columnCode.equals(columnDto.getColumnCode()) && columnType.equals(columnDto.getColumnType())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the code of the first NAME-type column, or "" when there is none.
     */
    private String getNameColumnCode(final List<ColumnDto> columns) {
        String nameColumnCode = "";
        for (ColumnDto columnDto : columns) {
            if ("NAME".equals(columnDto.getColumnType())) {
                nameColumnCode = columnDto.getColumnCode();
                break;
            }
        }
        return nameColumnCode;
    }

    /**
     * 是否是指定的字段
     *
     * @param columnDto  ColumnDto
     * @param columnCode String
     * @return boolean
     */
    private boolean hasColumnCode(ColumnDto columnDto, final String columnCode) {
        // Compares codes ignoring case. A column with a null code simply does not match.
        return columnCode.equalsIgnoreCase(columnDto.getColumnCode());
    }

    /**
     * 判断是否存在指定字段编号
     *
     * @param columns    List<ColumnDto>
     * @param columnCode String
     * @return boolean
     */
    private boolean hasColumnCode(List<ColumnDto> columns, final String columnCode) {
        // True as soon as any column's code equals columnCode ignoring case; an empty list gives
        // false.
        boolean result = false;
        for (int i = 0; i < columns.size(); i++) {
            result = columnCode.equalsIgnoreCase(columns.get(i).getColumnCode());
            if (result) {
                break;
            }
        }
        return result;
    }

    /**
     * 是否存在企业编号字段
     *
     * @param columns List<ColumnDto>
     * @return boolean
     */
    private boolean hasOrgCode(final List<ColumnDto> columns) {
        // org_code decides the ims_org join in the selector and select SQL, the model's
        // verification rule, and the org fields in the form and grid.
        return hasColumnCode(columns, "org_code");
    }

    /**
     * formVue配置
     *
     * @param params  DataRow
     * @param columns List<ColumnDto>
     * @return String
     */
    private String generateFormVue(final DataRow params, final List<ColumnDto> columns) {
        // Emits one form item per column, picked first by type and then by code. org_code adds an
        // ims_org autocomplete item plus a read-only org_name item. QTY and AMOUNT map to number
        // boxes, STAT to a select box, DATE to a date box and STR_MAX to a text area. Six audit
        // fields close the list.
        StringBuilder formVueBuilder = new StringBuilder();
        formVueBuilder.append("\t\titems: [\n");
        columns.forEach(columnDto -> {
            String columnCode = columnDto.getColumnCode();
            String columnType = columnDto.getColumnType();
            boolean isOrgCodeColumn = this.hasColumnCode(columnDto, "org_code");
            if (isOrgCodeColumn) {
                formVueBuilder.append("\t\t\t{\n");
                formVueBuilder.append("\t\t\t\tdataField: 'org_code',\n");
                formVueBuilder.append("\t\t\t\teditorType: 'pgAutocompleteTable',\n");
                formVueBuilder.append("\t\t\t\tcontactDataField: ['org_name'],\n");
                formVueBuilder.append("\t\t\t\tclearContactDataField: [],\n");
                formVueBuilder.append("\t\t\t\tpreContactDataField: [],\n");
                formVueBuilder.append("\t\t\t\teditorOptions: {\n");
                formVueBuilder.append("\t\t\t\t\tselectorCode: 'ims_org',\n");
                formVueBuilder.append("\t\t\t\t\tselectParams: function () { \n\t\t\t\t\t\treturn new ConditionGroup({ conditions: [new ColumnCondition({ columnCode: 'is_valid', value: Constant.BooleanConstants.TRUE })]})\n\t\t\t\t\t},\n");
                formVueBuilder.append("\t\t\t\t\tselfValidateParams: function ({ validateParams, params }) {\n");
                formVueBuilder.append("\t\t\t\t\t\tvalidateParams.setObject('check_type', [Constant.ParamCheckType.EXISTS, Constant.ParamCheckType.IS_VALID])\n");
                formVueBuilder.append("\t\t\t\t\t\tvalidateParams.setString('model_code', 'ims_org')\n");
                formVueBuilder.append("\t\t\t\t\t\tvalidateParams.setString('org_code', params.value)\n");
                formVueBuilder.append("\t\t\t\t\t}\n");
                formVueBuilder.append("\t\t\t\t}\n");
                formVueBuilder.append("\t\t\t},\n");
                formVueBuilder.append("\t\t\t{\n");
                formVueBuilder.append("\t\t\t\tdataField: 'org_name',\n");
                formVueBuilder.append("\t\t\t\teditorOptions: {\n");
                formVueBuilder.append("\t\t\t\t\treadOnly: true\n");
                formVueBuilder.append("\t\t\t\t},\n");
                formVueBuilder.append("\t\t\t\twrap: true\n");
                formVueBuilder.append("\t\t\t},\n");
            }
            // The !isOrgCodeColumn guard, like the one in the final else, stops a CODE-typed or
            // untyped org_code from getting a plain item after its dedicated pair.
            if ("CODE".equals(columnType) && !isOrgCodeColumn) {
                formVueBuilder.append("\t\t\t{\n");
                formVueBuilder.append(String.format("\t\t\t\tdataField: '%s',\n", columnCode));
                formVueBuilder.append("\t\t\t},\n");
            } else if ("NAME".equals(columnType)) {
                formVueBuilder.append("\t\t\t{\n");
                formVueBuilder.append(String.format("\t\t\t\tdataField: '%s',\n", columnCode));
                formVueBuilder.append("\t\t\t},\n");
            } else if ("QTY".equals(columnType) || "AMOUNT".equals(columnType)) {
                formVueBuilder.append("\t\t\t{\n");
                formVueBuilder.append(String.format("\t\t\t\tdataField: '%s',\n", columnCode));
                formVueBuilder.append("\t\t\t\teditorType: 'pgNumberBox'\n");
                formVueBuilder.append("\t\t\t},\n");
            } else if ("STAT".equals(columnType)) {
                formVueBuilder.append("\t\t\t{\n");
                formVueBuilder.append(String.format("\t\t\t\tdataField: '%s',\n", columnCode));
                formVueBuilder.append("\t\t\t\teditorType: 'pgSelectBox'\n");
                formVueBuilder.append("\t\t\t},\n");
            } else if ("DATE".equals(columnType)) {
                formVueBuilder.append("\t\t\t{\n");
                formVueBuilder.append(String.format("\t\t\t\tdataField: '%s',\n", columnCode));
                formVueBuilder.append("\t\t\t\teditorType: 'pgDateBox'\n");
                formVueBuilder.append("\t\t\t},\n");
            } else if ("STR_MAX".equals(columnType)) {
                formVueBuilder.append("\t\t\t{\n");
                formVueBuilder.append(String.format("\t\t\t\tdataField: '%s',\n", columnCode));
                formVueBuilder.append("\t\t\t\teditorType: 'pgTextArea'\n");
                formVueBuilder.append("\t\t\t},\n");
            } else if (this.hasColumnCode(columnDto, "is_valid")) {
                formVueBuilder.append("\t\t\t{\n");
                formVueBuilder.append("\t\t\t\tdataField: 'is_valid',\n");
                formVueBuilder.append("\t\t\t\teditorType: 'pgSelectBox'\n");
                formVueBuilder.append("\t\t\t},\n");
            } else if (this.hasColumnCode(columnDto, "unapply_info")) {
                formVueBuilder.append("\t\t\t{\n");
                formVueBuilder.append("\t\t\t\tdataField: 'unapply_info',\n");
                formVueBuilder.append("\t\t\t\teditorType: 'pgTextArea',\n");
                formVueBuilder.append("\t\t\t\tvalueDataField: 'unapply_info',\n");
                formVueBuilder.append("\t\t\t\ttype: 'chargeback',\n");
                formVueBuilder.append("\t\t\t\tisView: true,\n");
                formVueBuilder.append("\t\t\t\tisRequired: false,\n");
                // bsUnapplyLogModel is a variable in the generated script. generateVue defines it
                // in its support_unsubmit block, the same block that inserts unapply_info into the
                // columns.
                formVueBuilder.append("\t\t\t\tdataModel: bsUnapplyLogModel,\n");
                formVueBuilder.append("\t\t\t\teditorOptions: {\n");
                formVueBuilder.append("\t\t\t\t\treadOnly: true\n");
                formVueBuilder.append("\t\t\t\t}\n");
                formVueBuilder.append("\t\t\t},\n");
            } else if (this.hasColumnCode(columnDto, "ims_atts")) {
                formVueBuilder.append("\t\t\t{\n");
                formVueBuilder.append("\t\t\t\tdataField: 'ims_atts',\n");
                formVueBuilder.append("\t\t\t\teditorType: 'pgEnclosureUploader',\n");
                // imsAttsModel is defined by generateVue's support_att block, which also inserts
                // the ims_atts column.
                formVueBuilder.append("\t\t\t\tdataModel: imsAttsModel\n");
                formVueBuilder.append("\t\t\t},\n");
            } else if (this.hasColumnCode(columnDto, "remark")) {
                formVueBuilder.append("\t\t\t{\n");
                formVueBuilder.append("\t\t\t\tdataField: 'remark',\n");
                formVueBuilder.append("\t\t\t\teditorType: 'pgTextArea'\n");
                formVueBuilder.append("\t\t\t},\n");
            } else {
                if (!isOrgCodeColumn) {
                    // default
                    formVueBuilder.append("\t\t\t{\n");
                    formVueBuilder.append(String.format("\t\t\t\tdataField: '%s',\n", columnCode));
                    formVueBuilder.append("\t\t\t},\n");
                }
            }
        });
        // The audit fields are always appended in created-then-updated order. The last one has no
        // trailing comma, which closes the items array cleanly.
        formVueBuilder.append("\t\t\t{\n");
        formVueBuilder.append("\t\t\t\tdataField: 'created_by'\n");
        formVueBuilder.append("\t\t\t},\n");
        formVueBuilder.append("\t\t\t{\n");
        formVueBuilder.append("\t\t\t\tdataField: 'created_name'\n");
        formVueBuilder.append("\t\t\t},\n");
        formVueBuilder.append("\t\t\t{\n");
        formVueBuilder.append("\t\t\t\tdataField: 'created_date'\n");
        formVueBuilder.append("\t\t\t},\n");
        formVueBuilder.append("\t\t\t{\n");
        formVueBuilder.append("\t\t\t\tdataField: 'updated_by'\n");
        formVueBuilder.append("\t\t\t},\n");
        formVueBuilder.append("\t\t\t{\n");
        formVueBuilder.append("\t\t\t\tdataField: 'updated_name'\n");
        formVueBuilder.append("\t\t\t},\n");
        formVueBuilder.append("\t\t\t{\n");
        formVueBuilder.append("\t\t\t\tdataField: 'updated_date'\n");
        formVueBuilder.append("\t\t\t}\n");
        formVueBuilder.append("\t\t]\n");
        formVueBuilder.append("\n");
        return formVueBuilder.toString();
    }

    /**
     * 生成GridVue默认配置
     *
     * @param params  DataRow
     * @param columns List<ColumnDto>
     * @return String
     */
    private String generateGridVue(final DataRow params, List<ColumnDto> columns) {
        // Ordinary columns come first in memo order. is_valid, then org_code with org_name, then
        // remark follow in that fixed order, and the updated trio ends the list. unapply_info and
        // ims_atts are kept out of the grid entirely.
        StringBuilder gridVueBuilder = new StringBuilder();
        gridVueBuilder.append("\t\tcolumns: [\n");
        // 普通字段, 特殊字段放到后面
        columns.forEach(columnDto -> {
            boolean isSpecialColumn = this.hasColumnCode(columnDto, "is_valid") || this.hasColumnCode(columnDto, "org_code")
                    || this.hasColumnCode(columnDto, "remark") || this.hasColumnCode(columnDto, "unapply_info") || this.hasColumnCode(columnDto, "ims_atts");
            if (!isSpecialColumn) {
                String columnCode = columnDto.getColumnCode();
                gridVueBuilder.append("\t\t\t{\n");
                gridVueBuilder.append(String.format("\t\t\t\tdataField: '%s',\n", columnCode));
                // link_code is the first primary_index entry that generateVue sets on the header
                // params before it calls this. For sub grids the sub_table row is passed instead,
                // so the link depends on that row's own keys.
                if (params.existsAndNotEmpty("link_code") && columnCode.equals(params.getString("link_code"))) {
                    gridVueBuilder.append("\t\t\t\tdataType: 'link'\n");
                }
                gridVueBuilder.append("\t\t\t},\n");
            }
        });
        // is_valid
        if (this.hasColumnCode(columns, "is_valid")) {
            gridVueBuilder.append("\t\t\t{\n");
            gridVueBuilder.append(String.format("\t\t\t\tdataField: '%s'\n", "is_valid"));
            gridVueBuilder.append("\t\t\t},\n");
        }
        // org_code
        if (this.hasColumnCode(columns, "org_code")) {
            gridVueBuilder.append("\t\t\t{\n");
            gridVueBuilder.append(String.format("\t\t\t\tdataField: '%s'\n", "org_code"));
            gridVueBuilder.append("\t\t\t},\n");
            gridVueBuilder.append("\t\t\t{\n");
            gridVueBuilder.append(String.format("\t\t\t\tdataField: '%s'\n", "org_name"));
            gridVueBuilder.append("\t\t\t},\n");
        }
        // remark
        if (this.hasColumnCode(columns, "remark")) {
            gridVueBuilder.append("\t\t\t{\n");
            gridVueBuilder.append(String.format("\t\t\t\tdataField: '%s'\n", "remark"));
            gridVueBuilder.append("\t\t\t},\n");
        }
        // updated
        gridVueBuilder.append("\t\t\t{\n");
        gridVueBuilder.append("\t\t\t\tdataField: 'updated_by'\n");
        gridVueBuilder.append("\t\t\t},\n");
        gridVueBuilder.append("\t\t\t{\n");
        gridVueBuilder.append("\t\t\t\tdataField: 'updated_name'\n");
        gridVueBuilder.append("\t\t\t},\n");
        gridVueBuilder.append("\t\t\t{\n");
        gridVueBuilder.append("\t\t\t\tdataField: 'updated_date',\n");
        // Only the header call gets this, through the create_hd_flg that generateCode sets.
        if (params.existsAndNotEmpty("create_hd_flg")) {
            gridVueBuilder.append("\t\t\t\tsortOrder: 'desc'\n");
        }
        gridVueBuilder.append("\t\t\t}\n");
        gridVueBuilder.append("\t\t]\n");
        return gridVueBuilder.toString();
    }

    /**
     * vue设计
     *
     * @param params DataRow
     * @return String
     */
    private String generateVue(DataRow params) {
        // Assembles the whole Vue single-file component. The script builds the header DataModel,
        // models for each sub-table, unapply log and attachments, then a select panel, a list
        // grid, a detail form, optional sub-grid tabs, and hands the tab panel to _this.setView.
        String tableName = params.getString("hd_table_name");
        String tableMemo = params.getString("hd_table_memo");
        String authorName = this.getNameByUpperName(params.getString("author"));
        String systemLow = params.getString("system_code");
        // "" split on "," gives one empty entry, which becomes a condition with an empty data
        // field in the fallback branch. Only a value made solely of commas gives zero entries.
        String[] selectConditions = params.getString("select_condition").split(",");
        String[] primaryIndex = params.getString("primary_index").split(",");
        // set link_code(primaryKey)
        String linkCode = primaryIndex[0];
        params.setString("link_code", linkCode);
        StringBuilder vueBuilder = new StringBuilder();
        String yearStr = new SimpleDateFormat("yyyy").format(new Date());
        List<ColumnDto> columns = this.parserTableMemo(tableMemo);
        // 表对象名
        String tableObjectName = this.getNameByLowName(tableName);
        String modelName = tableObjectName + "Model";
        String formName = tableObjectName + "Form";
        // 注释
        vueBuilder.append("<!--\n");
        vueBuilder.append("* IMS-V6\n");
        vueBuilder.append("*\n");
        vueBuilder.append(String.format("* 版权所有 (c) %s-%s 示范企业集团\n", yearStr, yearStr));
        vueBuilder.append("*\n");
        vueBuilder.append(String.format("* %s 创建 - %s \n", new SimpleDateFormat("yyyy-MM-dd").format(new Date()), authorName));
        vueBuilder.append("*\n");
        vueBuilder.append("-->\n");
        vueBuilder.append("\n");
        vueBuilder.append("<template>\n");
        vueBuilder.append("\t<PgEditTemplate v-bind=\"$attrs\" @init=\"init\"></PgEditTemplate>\n");
        vueBuilder.append("</template>\n");
        vueBuilder.append("\n");
        vueBuilder.append("<script>\n");
        vueBuilder.append("export default {\n");
        // The entry comment gets "-<version>" appended only when version_code is non-empty.
        vueBuilder.append("\t//前端入口");
        if (params.existsAndNotEmpty("version_code")) {
            vueBuilder.append("-").append(params.getString("version_code"));
        }
        vueBuilder.append("\n");
        vueBuilder.append(String.format("\tname: '%s/%s'\n", systemLow, tableObjectName));
        vueBuilder.append("}\n");
        vueBuilder.append("</script>\n");
        vueBuilder.append("<script setup>\n");
        vueBuilder.append("import { onBeforeMount, onMounted, getCurrentInstance } from 'vue'\n");
        vueBuilder.append("const vm = getCurrentInstance()\n");
        vueBuilder.append("const appUtils = vm.appContext.config.globalProperties.$appUtils\n");
        vueBuilder.append("const messageHelper = appUtils.getStoreInfo('helper', 'messageHelper')\n");
        vueBuilder.append("const imsfaweb = appUtils.imsfaweb\n");
        vueBuilder.append("const imsFaCore = imsfaweb.imsFaCore\n");
        vueBuilder.append("const Constant = imsFaCore.Constant\n");
        vueBuilder.append("const ConditionGroup = imsFaCore.ConditionGroup\n");
        vueBuilder.append("const ColumnCondition = imsFaCore.ColumnCondition\n");
        vueBuilder.append("\n");
        vueBuilder.append("// 初始化函数\n");
        vueBuilder.append("const init = async function (obj) {\n");
        vueBuilder.append("\t// 页面模板实例\n");
        vueBuilder.append("\tconst _this = obj.instance.exposed\n");
        vueBuilder.append("\t// 页面模型实例\n");
        vueBuilder.append(String.format("\tconst %s = new imsFaCore.DataModel({\n", modelName));
        vueBuilder.append(String.format("\t\tmodelCode: '%s',\n", tableName));
        vueBuilder.append(String.format("\t\tprefixUrl: '/%s/%s',\n", systemLow, tableObjectName));
        vueBuilder.append("\t\tmustImportColumns: [],\n");
        if (this.isSupportUnsubmit(params)) {
            // unapply_info is shown on the form but is not a table column, so it is marked here as
            // not existing.
            vueBuilder.append("\t\tnoExistColumns: ['unapply_info'],\n");
        }
        vueBuilder.append("\t})\n");
        // 子表模型
        if (params.existsAndNotEmpty("sub_table")) {
            DataTable subTable = params.getObject("sub_table", DataTable.class);
            subTable.forEach(row -> {
                // 表名
                String subTableName = row.getString("dt_table_name");
                String subLowTableName = this.getNameByLowName(subTableName);
                vueBuilder.append(String.format("\n\t// %s\n", row.getString("dt_table_desc")));
                vueBuilder.append(String.format("\tconst %sModel = new imsFaCore.DataModel({\n", subLowTableName));
                vueBuilder.append(String.format("\t\tmodelCode: '%s',\n", subTableName));
                vueBuilder.append("\t})\n");
                // Each sub-table's model is created and added to the header model before the
                // panels that reference it.
                vueBuilder.append(String.format("\t%s.add(%sModel)\n", modelName, subLowTableName));
            });
        }
        // 退单信息展示
        if (this.isSupportUnsubmit(params)) {
            vueBuilder.append("\n\t// 退单信息\n");
            vueBuilder.append("\tconst bsUnapplyLogModel = new imsFaCore.DataModel({\n");
            vueBuilder.append("\t\tmodelCode: 'bs_unapply_log',\n");
            vueBuilder.append("\t})\n");
            // After this block unapply_info goes into the column list just before remark, or at
            // the end when there is no remark. That change reaches the select panel, form and grid
            // below.
            vueBuilder.append(String.format("\t%s.add(bsUnapplyLogModel)\n", modelName));
            //set unapply_info 于 remark 之前, 无 remark 则追加到最后
            this.insertBeforeColumnOrAppend(columns, "unapply_info", "remark");
        }
        // 附件
        if (this.isSupportAtt(params)) {
            vueBuilder.append("\n\t// 附件\n");
            vueBuilder.append("\tconst imsAttsModel = new imsFaCore.DataModel({\n");
            vueBuilder.append("\t\tmodelCode: 'ims_atts',\n");
            vueBuilder.append(String.format("\t\tprefixUrl: '/%s/%s',\n", systemLow, tableObjectName));
            vueBuilder.append("\t})\n");
            // ims_atts is inserted after unapply_info and also before remark: [a, remark] becomes
            // [a, unapply_info, remark], then [a, unapply_info, ims_atts, remark]; without remark
            // both are appended.
            vueBuilder.append(String.format("\t%s.add(imsAttsModel)\n", modelName));
            //set ims_atts 于 remark 之前, 无 remark 则追加到最后
            this.insertBeforeColumnOrAppend(columns, "ims_atts", "remark");
        }
        // support_submit
        if (this.isSupportSubmit(params)) {
            vueBuilder.append("\n\t_this.visibleButton('submit', true)\n");
        }
        // support_confirm
        if (this.isSupportConfirm(params)) {
            vueBuilder.append("\n\t_this.visibleButton('confirm', true)\n");
        }
        // support_unsubmit
        if (this.isSupportUnsubmit(params)) {
            vueBuilder.append("\n\t_this.visibleButton('unsubmit', true)\n");
        }
        // support_closedoc
        if (this.isSupportClosedoc(params)) {
            vueBuilder.append("\n\t_this.visibleButton('closedoc', true)\n");
        }
        // 配置查询条件
        vueBuilder.append("\n\t// 配置查询条件\n");
        vueBuilder.append("\tconst masterPanel = new imsFaCore.SelectPanelParams({\n");
        vueBuilder.append("\t\tname: 'masterPanel',\n");
        vueBuilder.append(String.format("\t\tdataModel: %s,\n", modelName));
        vueBuilder.append("\t\tgridName: 'masterGrid',\n");
        vueBuilder.append("\t\tselectConditions: [\n");
        // With one column or none (counting inserted ones), selectConditions stays an empty array.
        if (columns.size() > 1) {
            // 选择条件
            if (selectConditions.length > 0) {
                for (String conditionCode : selectConditions) {
                    // The editor depends on the named column's type: CODE gives an autocomplete on
                    // this table's selector, NAME a plain field, STAT a tag box, QTY and AMOUNT a
                    // number box, DATE a date box.
                    if (this.isPointColumnType(columns, conditionCode, "CODE")) {
                        vueBuilder.append("\t\t\t{\n");
                        vueBuilder.append(String.format("\t\t\t\tdataField: \"%s\",\n", conditionCode.toLowerCase()));
                        vueBuilder.append("\t\t\t\teditorType: \"pgAutocompleteTable\",\n");
                        vueBuilder.append(String.format("\t\t\t\tselectorCode: \"%s\"\n", tableName));
                        vueBuilder.append("\t\t\t},\n");
                    } else if (this.isPointColumnType(columns, conditionCode, "NAME")) {
                        vueBuilder.append("\t\t\t{\n");
                        vueBuilder.append(String.format("\t\t\t\tdataField: \"%s\",\n", conditionCode.toLowerCase()));
                        vueBuilder.append("\t\t\t},\n");
                    } else if (this.isPointColumnType(columns, conditionCode, "STAT")) {
                        vueBuilder.append("\t\t\t{\n");
                        vueBuilder.append(String.format("\t\t\t\tdataField: \"%s\",\n", conditionCode.toLowerCase()));
                        vueBuilder.append("\t\t\t\teditorType: \"pgTagBox\",\n");
                        vueBuilder.append("\t\t\t},\n");
                    } else if (this.isPointColumnType(columns, conditionCode, "QTY") || this.isPointColumnType(columns, conditionCode, "AMOUNT")) {
                        vueBuilder.append("\t\t\t{\n");
                        vueBuilder.append(String.format("\t\t\t\tdataField: \"%s\",\n", conditionCode.toLowerCase()));
                        vueBuilder.append("\t\t\t\teditorType: \"pgNumberBox\",\n");
                        vueBuilder.append("\t\t\t},\n");
                    } else if (this.isPointColumnType(columns, conditionCode, "DATE")) {
                        vueBuilder.append("\t\t\t{\n");
                        vueBuilder.append(String.format("\t\t\t\tdataField: \"%s\",\n", conditionCode.toLowerCase()));
                        vueBuilder.append("\t\t\t\teditorType: \"pgDateBox\",\n");
                        vueBuilder.append("\t\t\t},\n");
                    } else {
                        vueBuilder.append("\t\t\t{\n");
                        vueBuilder.append(String.format("\t\t\t\tdataField: \"%s\",\n", conditionCode.toLowerCase()));
                        vueBuilder.append("\t\t\t\tfixed: Constant.BooleanConstants.TRUE,\n");
                        vueBuilder.append("\t\t\t\tcustom: Constant.BooleanConstants.TRUE,\n");
                        vueBuilder.append("\t\t\t},\n");
                    }
                }
            } else {
                // Reached only when select_condition held nothing but commas. It then uses the
                // second parsed column as an autocomplete condition.
                vueBuilder.append("\t\t\t{\n");
                vueBuilder.append(String.format("\t\t\t\tdataField: \"%s\",\n", columns.get(1).getColumnCode().toLowerCase()));
                vueBuilder.append("\t\t\t\teditorType: \"pgAutocompleteTable\",\n");
                vueBuilder.append(String.format("\t\t\t\tselectorCode: \"%s\"\n", tableName));
                vueBuilder.append("\t\t\t},\n");
            }
        }
        vueBuilder.append("\t\t]\n");
        vueBuilder.append("\t})\n");
        // tab
        vueBuilder.append("\t// 配置 Tab\n");
        vueBuilder.append("\tconst masterTab = new imsFaCore.TabParams({\n");
        vueBuilder.append("\t\tname: 'masterTab',\n");
        vueBuilder.append("\t\tselectedIndex: 0,\n");
        vueBuilder.append(String.format("\t\tdataModel: %s\n", modelName));
        vueBuilder.append("\t})\n");
        // master grid
        vueBuilder.append("\t// 配置主表格\n");
        vueBuilder.append("\tconst masterGrid = new imsFaCore.GridParams({\n");
        vueBuilder.append("\t\tname: 'masterGrid',\n");
        vueBuilder.append(String.format("\t\tdataModel: %s,\n", modelName));
        vueBuilder.append("\t\tselectPanelName: 'masterPanel',\n");
        vueBuilder.append(this.generateGridVue(params, columns));
        vueBuilder.append("\t})\n");
        // list of filling tab
        vueBuilder.append("\t// 填充表格\n");
        vueBuilder.append("\tconst listTabItem = new imsFaCore.TabItemParams({\n");
        vueBuilder.append("\t\ttitle: messageHelper.get('common.ui.list')\n");
        vueBuilder.append("\t})\n");
        vueBuilder.append("\tlistTabItem.add({ selectPanel: masterPanel, grid: masterGrid })\n");
        vueBuilder.append("\tmasterTab.add(listTabItem)\n");
        vueBuilder.append("\n");
        vueBuilder.append("\t// 配置主表单\n");
        vueBuilder.append(String.format("\tconst %s = new imsFaCore.FormParams({\n", formName));
        vueBuilder.append(String.format("\t\tname: '%s',\n", formName));
        vueBuilder.append(String.format("\t\tdataModel: %s,\n", modelName));
        vueBuilder.append("\t\tgridName: 'masterGrid',\n");
        vueBuilder.append("\t\tconfig: {\n");
        // Ten or more columns, counting inserted unapply_info and ims_atts, give a three-column
        // form; fewer give two.
        vueBuilder.append(String.format("\t\t\tcolCount: %s\n", columns.size() >= 10 ? 3 : 2));
        vueBuilder.append("\t\t},\n");
        vueBuilder.append(this.generateFormVue(params, columns));
        vueBuilder.append("\t})\n");
        // detail form
        vueBuilder.append("\t// 填充表单\n");
        vueBuilder.append("\tconst detailTabItem = new imsFaCore.TabItemParams({\n");
        vueBuilder.append("\t\ttitleDisabled: true,\n");
        vueBuilder.append("\t\tname: 'detailTab'\n");
        vueBuilder.append("\t})\n");
        // subTabPanel: 如果存在子表明细
        if (params.existsAndNotEmpty("sub_table")) {
            vueBuilder.append("\t// 设置明细 tabgrid子表\n");
            vueBuilder.append("\tconst subDataTab = new imsFaCore.TabParams({\n");
            vueBuilder.append("\t\tname: 'subDataTab',\n");
            vueBuilder.append("\t\tselectedIndex: 0,\n");
            vueBuilder.append(String.format("\t\tdataModel: %s\n", modelName));
            vueBuilder.append("\t})\n\n");
            // 循环子表
            DataTable subTable = params.getObject("sub_table", DataTable.class);
            subTable.forEach(row -> {
                // 表名
                String subTableName = row.getString("dt_table_name");
                String subTableLowName = this.getNameByLowName(subTableName);
                String subFromName = subTableLowName + "Form";
                String subModel = subTableLowName + "Model";
                String subGridName = subTableLowName + "Grid";
                vueBuilder.append(String.format("\t// %s明细配置\n", subTableLowName));
                vueBuilder.append(String.format("\tconst %sTabItem = new imsFaCore.TabItemParams({\n", subTableLowName));
                // The tab title is the lower camel table name followed by _明细, e.g.
                // 'qcCheckDt_明细'.
                vueBuilder.append(String.format("\t\ttitle: '%s_明细',\n", subTableLowName));
                vueBuilder.append(String.format("\t\tname: '%sTab',\n", subTableLowName));
                vueBuilder.append("\t})\n\n");
                // 明细form
                vueBuilder.append(String.format("\tconst %s = new imsFaCore.FormParams({\n", subFromName));
                vueBuilder.append(String.format("\t\tname: '%s',\n", subFromName));
                vueBuilder.append(String.format("\t\tdataModel: %s,\n", subModel));
                vueBuilder.append(String.format("\t\tgridName: '%s',\n", subGridName));
                vueBuilder.append("\t\tconfig: {\n");
                vueBuilder.append(String.format("\t\t\tcolCount: %s\n", 2));
                vueBuilder.append("\t\t},\n");
                // 获取字段集合，过滤主表key
                List<ColumnDto> subColumnsList = this.parserTableMemo(row.getString("dt_table_memo"));
                List<ColumnDto> filterHdKeyColumnList = new ArrayList<>(16);
                subColumnsList.forEach(p -> {
                    // Sub columns whose code exactly matches a header primary_index entry are
                    // hidden from the sub form and grid. The entries are untrimmed, so " org_code"
                    // would not match.
                    if (!Arrays.asList(primaryIndex).contains(p.getColumnCode())) {
                        filterHdKeyColumnList.add(p);
                    }
                });
                vueBuilder.append(this.generateFormVue(row, filterHdKeyColumnList));
                vueBuilder.append("\t})\n\n");
                // 明细grid
                vueBuilder.append(String.format("\tconst %s = new imsFaCore.SubGridParams({\n", subGridName));
                vueBuilder.append(String.format("\t\tname: '%s',\n", subGridName));
                vueBuilder.append(String.format("\t\tdataModel: %s,\n", subModel));
                vueBuilder.append(String.format("\t\tform: %s,\n", subFromName));
                // 子表支持按钮
                if (row.existsAndNotEmpty("support_option")) {
                    String dtSupportOption = row.getString("support_option");
                    List<String> supportList = Arrays.asList(dtSupportOption.split(","));
                    if (!supportList.contains("support_copy")) {
                        vueBuilder.append("\t\tnotCopy: true,\n");
                    }
                    // 是否初始化子表列表选择框
                    if (!supportList.contains("support_selectbox")) {
                        vueBuilder.append("\t\thasSelection: false,\n");
                    }
                    // 设置是否显示子表按钮标识
                    List<String> subButtonHideList = new ArrayList<>(16);
                    // 默认支持
                    if (!supportList.contains("support_add")) {
                        subButtonHideList.add("add: false");
                    }
                    if (!supportList.contains("support_edit")) {
                        subButtonHideList.add("edit: false");
                    }
                    if (!supportList.contains("support_delete")) {
                        subButtonHideList.add("delete: false");
                    }
                    if (!supportList.contains("support_import")) {
                        subButtonHideList.add("import: false");
                    }
                    if (!supportList.contains("support_export")) {
                        subButtonHideList.add("export: false");
                    }
                    if (!subButtonHideList.isEmpty()) {
                        vueBuilder.append("\t\tevents: {\n");
                        vueBuilder.append("\t\t\tshow() {\n");
                        vueBuilder.append(String.format("\t\t\t\t_this.findDataBySubGridName('%s', 'instance')", subGridName));
                        vueBuilder.append(String.format(".setButtonVisible({%s })\n", String.join(",", subButtonHideList)));
                        vueBuilder.append("\t\t\t},\n");
                        vueBuilder.append("\t\t},\n");
                    }
                }
                // The sub_table row is passed as params, so link_code and create_hd_flg come from
                // that row, not from the header.
                vueBuilder.append(this.generateGridVue(row, filterHdKeyColumnList));
                vueBuilder.append("\t})\n");
                vueBuilder.append(String.format("\t%sTabItem.add({ subGrid: %s })\n", subTableLowName, subGridName));
                vueBuilder.append(String.format("\tsubDataTab.add(%sTabItem)\n\n", subTableLowName));
            });
        }
        vueBuilder.append("\n");
        // parent: detailTabItem
        if (params.existsAndNotEmpty("sub_table")) {
            // The sub-table tab panel is attached under the header form only when sub_table is
            // non-empty, matching the block that defined subDataTab.
            vueBuilder.append(String.format("\tdetailTabItem.add({ form: %s, tabPanel: subDataTab })\n", formName));
        } else {
            vueBuilder.append(String.format("\tdetailTabItem.add({ form: %s })\n", formName));
        }
        // parent: masterTabItem
        vueBuilder.append("\tmasterTab.add(detailTabItem)\n");
        // parent: master
        vueBuilder.append("\n\t// 配置主面板\n");
        // Only masterTab is handed to setView; the list and detail tab items reach the view
        // through it.
        vueBuilder.append("\t_this.setView({ tabPanel: masterTab })\n");
        vueBuilder.append("}\n");
        vueBuilder.append("\n");
        // Empty lifecycle hooks left for the developer to fill in.
        vueBuilder.append("onBeforeMount(() => {\n");
        vueBuilder.append("})\n");
        vueBuilder.append("\n");
        vueBuilder.append("onMounted(() => {\n");
        vueBuilder.append("})\n");
        vueBuilder.append("\n");
        vueBuilder.append("</script>\n");
        vueBuilder.append("<style scoped lang='scss'>\n");
        vueBuilder.append("</style>\n");
        vueBuilder.append("\n");
        return vueBuilder.toString();
    }

}
