/*
 * Imports spreadsheet or CSV files into a data model in one of two steps, chosen by the step
 * parameter. The get_data step returns the active sheet, the sheet names and a JSON preview of the
 * rows. The import step converts every parsed row and hands it to the model. Each run builds, by
 * reflection, the parser class registered for the lower-cased format, passing it importParams, so
 * the defaults written into importParams beforehand reach the parser too. In import, each row is
 * renamed through column_maps, typed from column metadata, validated and either collected as a
 * virtual row or passed to internalImportRow; a row that throws becomes an error row in
 * result_data instead of ending the run. rebuildResult later recounts a virtual import's
 * result_data and restores raw values on failed rows.
 */
package com.renvevex.ims.fa.web.imports.impl;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.imports.ImportHelper;
import com.renvevex.ims.fa.web.imports.util.AbstractImportParser;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.AttHelperIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.FormatHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 导入帮助类实现
 *   借助不同的解析类,实现不同类型的文件的导入
 *   1.调取getData(),返回DataTable
 *   2.调取internalImportRow(),逐行导入DataTable
 */
public class ImportHelperImpl implements ImportHelper {
    /**
     * Format for the exception thrown when step is neither get_data nor import; the offending step
     * value fills the single %s.
     */
    public static final String STEP_ERROR = "Invalid step: '%s'.";

    /**
     * TRUE
     */
    public static final String[] TRUE_VALUES = new String[]{"y", "true", "1", "t"};

    /**
     * FALSE
     */
    public static final String[] FALSE_VALUES = new String[]{"n", "false", "0", "f"};

    /**
     * 获取日志类
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 注册支持的类型
     */
    private final Map<String, Class<? extends AbstractImportParser>> parsers = new ConcurrentHashMap<>();

    /**
     * 验证辅助类
     */
    @Autowired
    private CheckHelper checkHelper;

    /**
     * 消息帮助类
     */
    @Autowired
    private MessageHelper messageHelper;

    /**
     * UUID生成
     */
    @Autowired
    private UuidHelper uuidHelper;

    /**
     * 格式化辅助类
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 列映射管理辅助类
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 转换辅助类
     */
    @Autowired
    private ConvertHelper convertHelper;

    /**
     * 模型缓存管理辅助类
     */
    @Autowired
    private ModelCacheHelper modelCacheHelper;

    /**
     * 请求帮助类
     */
    @Autowired
    private RequestHelper requestHelper;

    /**
     * Spring上下文帮助类
     */
    @Autowired
    private AppBeanContext appBeanContext;

    /**
     * 附件管理辅助类
     */
    @Autowired
    private AttHelper attHelper;

    /**
     * 附件管理辅助类的自定义接口
     */
    @Autowired(required = false)
    private AttHelperIntercept attHelperIntercept;

    /**
     * 构造函数
     */
    public ImportHelperImpl() {
        // Keys are registered in lower case, and importData lower-cases the format parameter
        // before lookup, so "XLSX" and "xlsx" both resolve to the same parser class; any other
        // format is rejected with common.format.not.support.
        registerParser("xls", Excel2000PoiParserImpl.class);
        registerParser("xlsx", Excel2007PoiParserImpl.class);
        registerParser("csv", CsvParserImpl.class);
    }

    /**
     * 导入数据
     *
     * @param dataModel    数据模型
     * @param importParams 导入参数
     * @return 导入结果
     *  step=get_data
     *    format：excel文件格式
     *    charset：字符集(默认utf-8)
     *
     *  step=import
     *    format：excel文件格式
     *    first_title:是否导入第一行 (y or n)
     *    enable_column_map：是否开启列枚举校验和转换 (y or n)
     *    column_maps:列转换字符串；例：columncode1=colname1,columncode2=colname2
     *    virtual_import:是否虚拟导入 (y or n)
     *    model_code:如果是虚拟导入，则记录导入的模型名；如果不填，则默认主模型
     *
     *   获取excel指定行数据
     *   excel文件导入到系统表
     */
    @Override
    public DataRow importData(final MasterDataModel dataModel, final DataRow importParams) {
        // importParams参数验证
        checkHelper.checkParams(importParams, "format", 3L);
        checkHelper.checkParams(importParams, "step", 3L);

        // 返回值
        DataRow result = DataRowImpl.create();

        //如果参数为空设置默认值
        if (importParams.notExistsOrIsEmpty("enable_column_map")) {
            // The defaults are written into the caller's importParams itself, so they stay visible
            // to the caller and to the parser, which receives the same importParams in its
            // constructor; first_title and charset are not read in this class and matter only to
            // the parser.
            importParams.setString("enable_column_map", "y");
        }

        //如果参数为空设置默认值
        if (importParams.notExistsOrIsEmpty("first_title")) {
            importParams.setString("first_title", "y");
        }

        //如果参数为空设置默认值
        if (importParams.notExistsOrIsEmpty("column_maps")) {
            importParams.setString("column_maps", "");
        }

        //如果参数为空设置默认值
        if (importParams.notExistsOrIsEmpty("virtual_import")) {
            importParams.setString("virtual_import", "n");
        }

        //如果参数为空设置默认值
        if (importParams.notExists("model_code")) {
            // Unlike the other defaults, model_code is filled only when the key is absent, so an
            // explicitly empty value is kept as it is and then passed to getModel.
            importParams.setString("model_code", "");
        }

        //如果参数为空设置默认值
        if (importParams.notExistsOrIsEmpty("charset")) {
            importParams.setString("charset", "UTF-8");
        }

        // 获取此次导入所需要的模型
        AbstractModel model = dataModel.getModel(importParams.getString("model_code")) != null ?
                dataModel.getModel(importParams.getString("model_code")) :
                dataModel;

        // 模型找不到,抛出异常
        if (model == null) {
            throw new SystemException(messageHelper.getAsFormat("common.model.undefined",
                    importParams.getString("model_code")));
        }

        // 根据指定的表格类型获取解析对应的类
        Class<? extends AbstractImportParser> parserClass = parsers.get(importParams.getString("format").toLowerCase());

        // 找不到类,抛出异常
        if (parserClass == null) {
            // A format with no registered parser fails here, before any parser is created or the
            // custom interceptor runs.
            throw new SystemException(messageHelper.getAsFormat("common.format.not.support",
                    importParams.getString("format")));
        }

        // 创建类对象
        Constructor<?> constructor = null;
        try {
            // Every registered parser must expose a public constructor taking a single DataRow; if
            // one does not, getConstructor throws NoSuchMethodException, which is rethrown as
            // SystemException before either step starts.
            constructor = parserClass.getConstructor(DataRow.class);
        } catch (NoSuchMethodException e) {
            throw new SystemException(e.getMessage(), e);
        }
        //调取自定义接口方法
        if (attHelperIntercept != null) {
            // The optional interceptor is called with the already defaulted importParams, so it
            // can still change them before the parser is constructed from them.
            CoreUtils.checkCustomInterfaceCall(() -> attHelperIntercept.beforeImportParser(dataModel, importParams));
        }
        // 获取步骤
        String step = importParams.getString("step");

        // Only "get_data" and "import" are accepted; any other value, including null, falls
        // through to the STEP_ERROR exception at the end.
        if ("get_data".equals(step)) { // 获取数据
            // try-with-resources closes the parser even when reading fails; any exception,
            // including one from reflection, is wrapped in SystemException.
            try (AbstractImportParser importParser = (AbstractImportParser) constructor.newInstance(importParams);) {
                importParser.setAppBeanContext(appBeanContext);
                // 返回
                result.setString("sheet_name", importParser.getActiveSheetName());
                result.setObject("sheetNames", importParser.getSheetNames());

                // The preview passes a count of 10, where the import step passes Integer.MAX_VALUE
                // to read all rows.
                DataTable excelTable = importParser.getData(10);

                // The preview table is serialised to JSON, so the caller gets sheet_data as a
                // string rather than as a DataTable.
                result.setString("sheet_data", CoreUtils.objectToJson(excelTable));
            } catch (Exception e) {
                throw new SystemException(e.getMessage(), e);
            }

        } else if ("import".equals(step)) { // 导入数据

            //虚拟导入,用来记录主模型数据,添加到待导入的数据里
            DataRow parentRow = new DataRowImpl();
            // For a virtual import, every parameter whose key is a known model column is copied
            // into parentRow; its key columns are later copied into each imported row that shares
            // those keys with the master model.
            if ("y".equals(importParams.getString("virtual_import"))) {
                importParams.forEach((key, value) -> {
                    //参数中属于模型列的值记录到parentRow中
                    ModelColumnDto columnDto = appBeanContext.getModelCacheHelper().getColumn(key);
                    if (columnDto != null) {
                        parentRow.setObject(key, value);
                    }
                });
            }
            // Each row in the table raises exactly one of the success and error counters, so they
            // sum to totalCount unless the run fails as a whole.
            long totalCount = 0;
            long totalSuccessCount = 0;
            long totalErrorCount = 0;

            // 是否启用列枚举填充
            boolean enableColumnMap = "y".equals(importParams.getString("enable_column_map"));

            // 参数中传入的默认值
            Map<String, Object> defs = null;
            // default_value is a JSON object from column code to value; when it is absent or
            // empty, an empty map is used, so the default-filling step does nothing.
            if (importParams.existsAndNotEmpty("default_value")) {
                defs = (Map<String, Object>) CoreUtils.jsonToObject(importParams.getString("default_value"), Map.class);
            } else {
                defs = new HashMap<>(16);
            }
            final Map<String, Object> defaultValue = defs;

            try (AbstractImportParser importParser = (AbstractImportParser) constructor.newInstance(importParams);) {
                importParser.setAppBeanContext(appBeanContext);
                // 获取转换用的Map
                String importColumnMaps = importParams.getString("column_maps");
                // 根据","分割所有的ColumnMap(columncode1=colname1,columncode1=colname1......)
                String[] mapItems = importColumnMaps.split(",");
                // Pairs are "excelColumn=modelColumn", split on commas and then on "=", trimmed
                // and lower-cased; for example " Name = CUST_NAME,code=cust_code,bad,a=b=c" yields
                // {name=cust_name, code=cust_code}, because "bad" splits into one part and "a=b=c"
                // into three, so both are dropped.
                Map<String, String> columnMaps = new HashMap<>(16);
                for (String item : mapItems) {
                    String[] s = item.split("=");
                    if (s.length == 2) {
                        columnMaps.put(s[0].trim().toLowerCase(), s[1].trim().toLowerCase());
                    }
                }

                // Map为空,抛出异常
                if (columnMaps.isEmpty()) {
                    // The default column_maps of "" splits into a single empty item that yields no
                    // pair, so an import without a usable mapping always stops here before reading
                    // any data.
                    throw new SystemException(messageHelper.get("common.import.not.column.map"));
                }

                MasterDataModel proxyDataModel = null;
                // When there is a current request, the column-description, afterDataParser,
                // virtualImportRow and internalImportRow hooks are called on the bean the context
                // returns for dataModel's class. Without a request they run on dataModel itself.
                // importColumnCustomConverter is always called on dataModel.
                if (requestHelper.getRequest() != null) {
                    proxyDataModel = appBeanContext.getBean(dataModel.getClass());
                }

                // 获取全部导入数据
                DataTable excelTable = importParser.getData(Integer.MAX_VALUE);
                // Rows are counted before afterDataParser runs, so the total reflects the parsed
                // file even if that hook changes the table.
                totalCount = excelTable.size();
                // excelTable条数为0,抛出异常
                if (totalCount <= 0) {
                    throw new SystemException(messageHelper.get("common.ui.import.no.data"));
                }
                // 根据导入的DataRow及可以被导入的列获取自定义excelTable中的ColumnDesc
                Map<String, ModelColumnDto> customColumnDtoMap = proxyDataModel != null ?
                        proxyDataModel.getAfterDataParserColumnDesc(importParams, excelTable, columnMaps) :
                        dataModel.getAfterDataParserColumnDesc(importParams, excelTable, columnMaps);
                // 根据导入的DataRow及与之对应的导入DataTable处理自定义导入逻辑
                if (proxyDataModel != null) {
                    // getAfterDataParserColumnDesc runs before afterDataParser, so the custom
                    // column descriptions are taken from the table as parsed, and those
                    // descriptions override the cached model columns for every later type lookup
                    // in this run.
                    proxyDataModel.afterDataParser(importParams, excelTable, columnMaps);
                } else {
                    dataModel.afterDataParser(importParams, excelTable, columnMaps);
                }
                DataTable resultTable = new DataTable();
                // The error column is added first, so it comes ahead of the data columns in both
                // the virtual and the non-virtual layout.
                resultTable.setColumnAttribute(new ColumnAttribute("_error_message_", "s"));


                // 如果是虚拟导入,则新建表结构
                if ("y".equals(importParams.getString("virtual_import"))) {
                    // A virtual result table holds only mapped model columns, typed from their
                    // column description and captioned by messageHelper; an Excel column without a
                    // mapping is skipped, and a mapped column with no description fails the whole
                    // import before any row is read.
                    for (ColumnAttribute excelColumnAttribute : excelTable.getColumns()) {
                        // 组装excelTable中的列维护成Map中的Key
                        String excelColumnCode = excelColumnAttribute.getName();
                        // 根据导入Map中的值找到需要导入的指定列
                        String columnCode = columnMaps.get(excelColumnCode);
                        if (StringUtils.isNotEmpty(columnCode)) {
                            ModelColumnDto customColumnDto = null;
                            if (customColumnDtoMap != null) {
                                customColumnDto = customColumnDtoMap.get(columnCode);
                            }
                            ModelColumnDto columnDto = customColumnDto != null ? customColumnDto : modelCacheHelper.getColumn(columnCode);

                            // ColumnDesc为空,抛出异常
                            if (columnDto == null) {
                                throw new SystemException(String.format("columnCode: %s has no type specified.", columnCode));
                            }

                            ColumnAttribute columnAttribute = new ColumnAttribute(columnCode, CoreUtils.columnTypeToDataType(columnDto.getColumnType()));
                            columnAttribute.setCaption(messageHelper.getColumn(columnCode));
                            resultTable.setColumnAttribute(columnAttribute);
                        }
                    }
                } else {
                    // A non-virtual result table copies the parsed columns, keeping their names,
                    // types and captions.
                    for (ColumnAttribute attribute : excelTable.getColumns()) {
                        ColumnAttribute columnAttribute = new ColumnAttribute(attribute.getName(), attribute.getType());
                        columnAttribute.setCaption(attribute.getCaption());
                        resultTable.setColumnAttribute(columnAttribute);
                    }
                }

                //Excel中的日期需按可能的格式逐一解析
                // 1. 首先使用当前用户的日期格式(如有).
                // 2. 再使用常用的日期格式.
                // 3. 解析Excel中的日期格式
                Collection<String> formatList = new ArrayList<>(16);
                // Formats are tried in list order: the user's date-time format, then the user's
                // date format (both only when a user is present), then the fixed patterns, each
                // date-time pattern ahead of its date-only form. parse accepts a prefix of the
                // text, so a date-only pattern tried first would match a value carrying a time and
                // drop the time.
                if (appBeanContext.getRequestHelper().getUser() != null) {
                    formatList.add(appBeanContext.getRequestHelper().getUser().getDateFormat() + " " + appBeanContext.getRequestHelper().getUser().getTimeFormat());
                    formatList.add(appBeanContext.getRequestHelper().getUser().getDateFormat());
                }
                formatList.add("yyyy-MM-dd HH:mm:ss");
                formatList.add("yyyy-MM-dd");
                formatList.add("yyyy/MM/dd HH:mm:ss");
                formatList.add("yyyy/MM/dd");
                formatList.add("yyyy.MM.dd HH:mm:ss");
                formatList.add("yyyy.MM.dd");
                // 导入表格
                for (DataRow excelRow : excelTable.getRows()) {
                    // A fresh row is built per Excel row, and anything thrown while filling it,
                    // including SystemException raised inside the forEach lambdas below, is caught
                    // per row, so one bad row never stops the others.
                    DataRowImpl dataRow = new DataRowImpl();
                    try {
                        // 如果存在错误消息且不为空,抛出异常
                        if (excelRow.existsAndNotEmpty("_error_message_")) {
                            throw new SystemException(excelRow.getString("_error_message_"));
                        }

                        //此关键字用来记录原始数据
                        if ("y".equals(importParams.getString("virtual_import"))) {
                            // The raw mapped values and the whole Excel row are stored first; the
                            // conversion loop below then overwrites the mapped columns it
                            // converts, while _original_data_ keeps the raw row for rebuildResult.
                            columnMaps.forEach((excelColumnCode, columnCode) -> dataRow.setObject(columnCode, excelRow.getObject(excelColumnCode)));
                            dataRow.setObject("_original_data_", excelRow);
                        }

                        // Each mapping resolves its column description, with the custom
                        // description first and the model cache second. The value is then
                        // converted in a fixed order: custom converter, enum mapping, numeric
                        // check, then date parsing or generic type conversion.
                        columnMaps.forEach((excelColumnCode, columnCode) -> {
                            ModelColumnDto customColumnDto = null;
                            if (customColumnDtoMap != null) {
                                customColumnDto = customColumnDtoMap.get(columnCode);
                            }
                            ModelColumnDto columnDto = customColumnDto != null ? customColumnDto : modelCacheHelper.getColumn(columnCode);

                            // A mapped column without a description fails only the current row,
                            // unlike the same case in the virtual table setup, which fails the
                            // whole import.
                            if (columnDto == null) {
                                throw new SystemException(String.format("columnCode：%s has no type specified.", columnCode));
                            }
                            // 如果导入列中存在当前指定导入列
                            if (excelRow.exists(excelColumnCode)) {
                                // A mapped column missing from the Excel row is left untouched, so
                                // a default value can still fill it; a present but null cell is
                                // set to null explicitly.
                                if (excelRow.isNotNull(excelColumnCode)) {
                                    // 获得转换后的值
                                    String excelValue = excelRow.getString(excelColumnCode);
                                    //调取自定义字段导入转换接口,传原始字符串
                                    String converterValue = dataModel.importColumnCustomConverter(columnCode, excelValue);
                                    //转换不为空,则使用转换后的数据
                                    if (StringUtils.isNotEmpty(converterValue)) {
                                        // A non-empty converter result replaces the raw string and
                                        // also disables the enum mapping below, but the numeric,
                                        // date and type checks still apply to it.
                                        excelValue = converterValue;
                                    }
                                    if (enableColumnMap && columnMapHelper.exists(columnCode)) {
                                        //自定义字段已经转换了,就不进行自动转换
                                        if (StringUtils.isEmpty(converterValue)) {
                                            // For bool columns, common spellings are normalised
                                            // case-insensitively: "TRUE", "t" or "1" become "y"
                                            // and "False", "f" or "0" become "n"; any other text
                                            // goes through the column map as for other column
                                            // types.
                                            boolean isBool = "bool".equals(columnDto.getColumnTypeDesc());
                                            if (isBool) {
                                                String exValue = excelValue.toLowerCase();
                                                if (ArrayUtils.contains(TRUE_VALUES, exValue) || ArrayUtils.contains(FALSE_VALUES, exValue)) {
                                                    excelValue = ArrayUtils.contains(TRUE_VALUES, exValue) ? "y" : "n";
                                                } else {
                                                    excelValue = columnMapHelper.getColumnValue(columnCode, excelValue);
                                                }
                                            } else {
                                                excelValue = columnMapHelper.getColumnValue(columnCode, excelValue);
                                            }
                                            // The mapped value is validated against the column
                                            // map; an exception raised here lands in the row's
                                            // catch and fails only that row.
                                            columnMapHelper.checkColumnValue(columnCode, excelValue);
                                        }
                                    }

                                    // For NUMERIC columns, precision 0 demands an integer and any
                                    // other precision demands a numeric string, so "12.5" fails a
                                    // precision-0 column and "abc" fails every NUMERIC column.
                                    if (columnDto.getColumnType() == ColumnType.NUMERIC) {
                                        //如果精度是0,判断是否整数
                                        if (columnDto.getColumnPrecision() == 0) {
                                            if (!CoreUtils.isInteger(excelValue)) {
                                                throw new SystemException(messageHelper.getAsFormat("common.column.value.not.integer",
                                                        messageHelper.getColumn(columnCode) + messageHelper.get("common.colon") + excelValue));
                                            }
                                        } else if (!CoreUtils.isNumeric(excelValue)) {
                                            throw new SystemException(messageHelper.getAsFormat("common.column.value.not.numeric",
                                                    messageHelper.getColumn(columnCode) + messageHelper.get("common.colon") + excelValue));
                                        }
                                    }

                                    Object objectValue = null;
                                    if (columnDto.getColumnType() == ColumnType.DATE) {
                                        //如果是日期,则需要指定解析格式
                                        for (String strFormat : formatList) {
                                            try {
                                                // Non-lenient parsing rejects out-of-range fields
                                                // instead of rolling them over. A ParseException
                                                // just moves on to the next format, and the loop
                                                // stops at the first format that parses.
                                                SimpleDateFormat sFormat = new SimpleDateFormat(strFormat);
                                                sFormat.setLenient(false);
                                                objectValue = sFormat.parse(excelValue);
                                            } catch (ParseException e) {
                                                //NOP
                                            }
                                            if (objectValue != null) {
                                                break;
                                            }
                                        }
                                        if (objectValue == null) {
                                            throw new SystemException(appBeanContext.getMessageHelper().getAsFormat("common.column.value.not.date",
                                                    messageHelper.getColumn(columnCode) + messageHelper.get("common.colon") + excelValue));
                                        }
                                        // The parsed date is adjusted to the request's time zone
                                        // before it is stored in the row.
                                        objectValue = DateTimeUtils.convertDateWithTimeZone((Date) objectValue, requestHelper.getTimeZone());
                                    } else {
                                        //处理所有的转换
                                        objectValue = convertHelper.getRequestValue(excelValue, CoreUtils.columnTypeToDataType(columnDto.getColumnType()));
                                        //如果是小数,则验证数据长度
                                        if (objectValue != null && columnDto.getColumnPrecision() > 0 && objectValue instanceof BigDecimal) {
                                            // The allowed fraction length comes from
                                            // ColumnDescDef.QTY's precision, called P here; the
                                            // column's own precision only decides whether the
                                            // check runs at all (it must be above 0).
                                            BigDecimal decimalValue = (BigDecimal) objectValue;
                                            // With P digits allowed, the fraction's absolute value
                                            // is truncated to P+1 digits, and its plain string
                                            // "0.ddd" has length 2 + digits. For example, -3.1
                                            // gives "0.1" (length 3), which passes, while any
                                            // fraction longer than P digits reaches length P+3 and
                                            // is rejected.
                                            BigDecimal lValue = decimalValue.setScale(0, RoundingMode.DOWN);
                                            // 取小数部分
                                            BigDecimal pValue = NumberUtils.subtract(decimalValue, lValue).abs().setScale(ColumnDescDef.QTY.getPrecision() + 1, RoundingMode.DOWN);
                                            //小数点精度
                                            if (pValue.stripTrailingZeros().toPlainString().length() > (ColumnDescDef.QTY.getPrecision() + 2)) {
                                                throw new SystemException(messageHelper.getAsFormat("common.column.value.decimal.overflow",
                                                        messageHelper.getColumn(columnCode) + messageHelper.get("common.colon") + decimalValue.stripTrailingZeros().toPlainString(),
                                                        ColumnDescDef.QTY.getPrecision()));
                                            }
                                            // The stored value is normalised by createBigDecimal,
                                            // so trailing zeros from the file do not carry into
                                            // the row.
                                            objectValue = createBigDecimal(decimalValue);
                                        }
                                    }
                                    dataRow.setObject(columnCode, objectValue);
                                } else {
                                    dataRow.setObject(columnCode, null);
                                }
                            }
                        });
                        //默认为插入数据
                        dataRow.setString("_update_type_", "insert");

                        //补充默认值
                        defaultValue.forEach((columnCode, value) -> {
                            //默认值只赋值给无值字段
                            if (dataRow.notExistsOrIsNull(columnCode)) {
                                // Defaults fill only columns that are absent or null after
                                // mapping, and they are converted to the column's data type the
                                // same way as file values; a default for a column without a
                                // description fails the row.
                                ModelColumnDto customColumnDto = null;
                                if (customColumnDtoMap != null) {
                                    customColumnDto = customColumnDtoMap.get(columnCode);
                                }
                                ModelColumnDto columnDto = customColumnDto != null ? customColumnDto : modelCacheHelper.getColumn(columnCode);
                                if (columnDto == null) {
                                    throw new SystemException(String.format("columnCode：%s has no type specified.", columnCode));
                                }
                                if (value != null) {
                                    dataRow.setObject(columnCode, convertHelper.getRequestValue(value, CoreUtils.columnTypeToDataType(columnDto.getColumnType())));
                                } else {
                                    dataRow.setObject(columnCode, null);
                                }
                            }
                        });

                        //模型信息
                        ModelDto modelDto = appBeanContext.getModelCacheHelper().getModel(model.getTableName());
                        // modelDto describes the target model, which may be a child selected
                        // through model_code, and masterModelDto describes dataModel; both are
                        // needed for the key copy below.
                        ModelDto masterModelDto = appBeanContext.getModelCacheHelper().getModel(dataModel.getTableName());
                        if ("y".equals(importParams.getString("virtual_import"))) {
                            //解析无误时该数据为空
                            dataRow.setString("_error_message_", "");

                            //将主键字段和父模型相同的值,赋值给当前模型
                            for (String key : modelDto.getKeyColumnCodes()) {
                                // A key column is copied from parentRow only when it is a key in
                                // both the target and the master model and was present in the
                                // parameters, so the row's own values for those keys are
                                // overwritten.
                                if (parentRow.exists(key) && ArrayUtils.contains(masterModelDto.getKeyColumnCodes(), key)) {
                                    dataRow.setObject(key, parentRow.getObject(key));
                                }
                            }
                            //标识该行数据为导入解析的数据
                            dataRow.setString("_import_type_", "y");

                            // The event carries the target model, the shared result table,
                            // parentRow and the row, marked as an insert; the hook may change the
                            // row before it is added to resultTable below.
                            ImportRowEventObject eventObject = new ImportRowEventObject(model, resultTable, parentRow, dataRow, "insert", importParams, modelDto);
                            if (proxyDataModel != null) {
                                proxyDataModel.virtualImportRow(eventObject);
                            } else {
                                dataModel.virtualImportRow(eventObject);
                            }

                            // The _import_type_ flag is visible to virtualImportRow only and is
                            // removed before the row is stored, so it never appears in
                            // result_data.
                            dataRow.remove("_import_type_");

                            resultTable.add(dataRow);
                        } else {
                            //独立导入标识
                            dataRow.setString("_import_type_", "y");

                            // The non-virtual path keeps _import_type_ on the row and leaves
                            // storing it to internalImportRow, which also receives resultTable;
                            // this method does not add the row itself.
                            if (proxyDataModel != null) {
                                proxyDataModel.internalImportRow(model, resultTable, modelDto, dataRow);
                            } else {
                                dataModel.internalImportRow(model, resultTable, modelDto, dataRow);
                            }
                        }
                        // A row counts as a success only after every step above has returned
                        // without throwing.
                        totalSuccessCount = totalSuccessCount + 1;
                    } catch (Exception ex) {
                        // The error row copies the raw mapped values for a virtual import, so the
                        // caller sees what the file held rather than half-converted data; for
                        // other imports it copies the whole Excel row. The exception message goes
                        // into _error_message_.
                        DataRowImpl expRow = new DataRowImpl();
                        if ("y".equals(importParams.getString("virtual_import"))) {
                            //按列映射还原原始数据
                            setOriginalValue(columnMaps, expRow, excelRow);
                        } else {
                            expRow.addAll(excelRow);
                        }

                        expRow.setString("_error_message_", ex.getMessage());
                        resultTable.add(expRow);
                        totalErrorCount = totalErrorCount + 1;
                        logger.error(ex.getMessage(), ex);
                    }
                }

                // The summary message depends only on whether any row failed; result_info always
                // reports all three counts.
                if (totalErrorCount == 0) {
                    result.setString("result_message", messageHelper.getAsFormat("common.ui.import.finish", totalSuccessCount));
                } else {
                    result.setString("result_message", messageHelper.getAsFormat("common.ui.import.finish.part", totalErrorCount));
                }
                result.setString("result_info", messageHelper.getAsFormat("common.ui.import.result.info", totalCount, totalSuccessCount, totalErrorCount));

                result.setLong("total_count", totalCount);
                result.setLong("total_success_count", totalSuccessCount);
                result.setLong("total_error_count", totalErrorCount);
                result.setObject("result_data", resultTable);

            } catch (Exception e) {
                // Failures outside the per-row catch, such as a missing mapping, an empty file or
                // a parser error, abort the whole import wrapped in SystemException.
                throw new SystemException(e.getMessage(), e);
            }
            // The file is stored only when att_name is given and no row failed; file_data must
            // then be present, since its length is read directly.
            String attName = importParams.exists("att_name") ? importParams.getString("att_name") : "";
            //如果没有错误则保存文件
            if (StringUtils.isNotEmpty(attName) && result.getInt("total_error_count") == 0) {
                //保存到数据库
                DataRow upLoadParams = new DataRowImpl();
                // The upload parameters describe a single file of one part holding the whole byte
                // array; the other fixed values are passed through to attHelper as they are.
                byte[] fileData = importParams.getBytes("file_data");

                upLoadParams.setInt("seq", 1);
                upLoadParams.setInt("this_att_size", fileData.length);
                upLoadParams.setInt("att_count", 1);
                upLoadParams.setString("att_name", attName);
                upLoadParams.setBytes("att_data", fileData);
                upLoadParams.setString("att_st_type", "d");
                upLoadParams.setString("compress_flg", "z");

                // Selected fields of the upload result are copied into the import result so the
                // caller can reference the stored file.
                DataRow upLoadResult = attHelper.upLoad(upLoadParams);

                result.setString("att_st_type", upLoadResult.getString("att_st_type"));
                result.setString("compress_flg", upLoadResult.getString("compress_flg"));
                result.setString("att_code", upLoadResult.getString("att_code"));
                result.setString("att_spec", upLoadResult.getString("att_spec"));
                result.setInt("att_size", upLoadResult.getInt("att_size"));
            }

        } else {
            // Reached for any unsupported step; no parser has been created at this point.
            throw new SystemException(String.format(STEP_ERROR, step));
        }

        return result;
    }

    /**
     * 重新计算结果数
     *
     * @param importParams 参数
     * @param result       结果
     */
    @Override
    public void rebuildResult(final DataRow importParams, final DataRow result) {
        // Recounting happens only for a virtual import whose result still holds result_data;
        // otherwise the result is left unchanged. column_maps is parsed here the same way as in
        // importData.
        if ("import".equals(importParams.getString("step"))) {
            if ("y".equals(importParams.getString("virtual_import")) && result.exists("result_data")) {
                // 获取转换用的Map
                String importColumnMaps = importParams.getString("column_maps");
                // 根据","分割所有的ColumnMap(columncode1=colname1,columncode1=colname1......)
                String[] mapItems = importColumnMaps.split(",");
                Map<String, String> columnMaps = new HashMap<>(16);
                for (String item : mapItems) {
                    String[] s = item.split("=");
                    if (s.length == 2) {
                        columnMaps.put(s[0].trim().toLowerCase(), s[1].trim().toLowerCase());
                    }
                }

                // Rows may have been changed after importData returned, so counts are rebuilt from
                // _error_message_: a row counts as an error when that value is non-empty and as a
                // success otherwise, for example 10 rows with 3 messages give 7 successes.
                DataTable dataTable = result.getObject("result_data", DataTable.class);
                long totalCount = dataTable.size();
                long totalSuccessCount = 0;
                long totalErrorCount = 0;
                for (int index = 0; index < dataTable.size(); index++) {
                    DataRow dataRow = dataTable.get(index);
                    if (dataRow.existsAndNotEmpty("_error_message_")) {
                        totalErrorCount = totalErrorCount + 1;
                        // Only rows built in importData's success path carry _original_data_.
                        // Error rows created by the catch already hold raw values and are counted
                        // but not restored, while a row that failed later gets its mapped columns
                        // reset to the raw file values.
                        if (dataRow.exists("_original_data_")) {
                            DataRow excelRow = dataRow.getObject("_original_data_", DataRow.class);
                            //按列映射还原原始数据
                            setOriginalValue(columnMaps, dataRow, excelRow);
                        }
                    }
                }
                // Success is derived as total minus errors, not counted, so each row is classed by
                // its message alone.
                totalSuccessCount = (totalCount - totalErrorCount);
                if (totalErrorCount == 0) {
                    result.setString("result_message", messageHelper.getAsFormat("common.ui.import.finish", totalSuccessCount));
                } else {
                    result.setString("result_message", messageHelper.getAsFormat("common.ui.import.finish.part", totalErrorCount));
                }
                result.setString("result_info", messageHelper.getAsFormat("common.ui.import.result.info", totalCount, totalSuccessCount, totalErrorCount));
                result.setLong("total_count", totalCount);
                result.setLong("total_success_count", totalSuccessCount);
                result.setLong("total_error_count", totalErrorCount);
            }
        }
    }

    /**
     * 注册解析类
     *
     * @param format      表格格式
     * @param parserClass 表格引擎
     */
    private void registerParser(final String format, final Class<? extends AbstractImportParser> parserClass) {
        // Registering a format that is already present replaces its parser class.
        parsers.put(format, parserClass);
    }

    /**
     * 设置原始值
     *
     * @param columnMaps 列信息
     * @param dataRow    行数据
     * @param excelRow   导入行数据
     */
    private void setOriginalValue(final Map<String, String> columnMaps, final DataRow dataRow, final DataRow excelRow) {
        // Only mapped columns present in the Excel row are written, under their model column
        // codes; other columns of dataRow keep their current values.
        columnMaps.forEach((excelColumnCode, columnCode) -> {
            //如果解析数据包含指定列
            if (excelRow.exists(excelColumnCode)) {
                dataRow.setObject(columnCode, excelRow.getObject(excelColumnCode));
            }
        });
    }

    /**
     * 根据传入的BigDecimal对象创建一个新的BigDecimal对象信息
     *
     * @param value BigDecimal对象信息
     * @return 新的BigDecimal对象信息
     */
    private BigDecimal createBigDecimal(final BigDecimal value) {
        // Normalises scale: 12.500 becomes 12.5, and 1000, which stripTrailingZeros turns into
        // 1E+3, is rebuilt from the plain string "1000" with scale 0, so no exponent or negative
        // scale reaches the row.
        return new BigDecimal(value.stripTrailingZeros().toPlainString());
    }
}
