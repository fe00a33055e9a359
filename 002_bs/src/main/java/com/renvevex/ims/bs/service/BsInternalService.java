/*
 * Holds the server-side logic behind many base-data calls: event logs, parsing of label, point and
 * standard-value strings, week and shift calendars, data-power checks, LPN, stock and count-lock
 * lookups, and the creation, grouping, splitting and deletion of work plans and work orders.
 * Almost every public method takes a DataRow of named values (often with an "a" prefix on the
 * names), runs SQL through the inherited masterDaoHelper, and returns a fresh DataRow or
 * DataTable, or raises BusinessException with text built by messageHelper and checkHelper. Apart
 * from the injected services the class keeps no state. The scheduling methods build on
 * bsGetObjCalDataSet, and callers can reuse the same work_all_ds and ds_work_count tables across
 * calls to avoid reloading calendars. Order splits and deletions write document logs through
 * internalInsertBsDocLog, inside the same @MasterTransactional call as their data changes.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Internal counterpart of BsService: the logic behind the bs facade methods (logs, dates and
 * weeks, point and label strings, standard ranges, user data power, stock and LPN lookups,
 * scheduling, work plans and orders, imports). BsService, BsRcService, BsLbruleInternalService and
 * services of other parts call it.
 */
public class BsInternalService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Organisation-level parameters are read through this service: bsp070 picks static or dynamic
     * count locking, bsp035 takes part in the bonded check on material requirements, and bsp065
     * names the label rule that generates lot numbers.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Phase-level parameters are read through this service: mespp0003 limits the size of an order
     * group, mespp0017 requires one production line per group, mespp0018 decides whether customer
     * or product label settings win, and wmsp0002 takes part in the bonded check.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Turns stored column values into display names, for example the lbcre_type and user_ctl_range
     * names, and tells whether a value is defined for a column (used for mtrl_lev during import).
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Used only by getLabelTempData to fetch the stored content of a label template attachment.
     */
    @Autowired
    private AttHelper attHelper;

    /**
     * Supplies the base SELECT for SKU requirement rows; judgeMnOptsSkuMnQtyWithMnMtrlTnQty
     * appends its own WHERE clause to that text.
     */
    @Autowired
    private BsMoService bsMoService;

    /**
     * Generates lot numbers for bsRegLotno when the caller gives none.
     */
    @Autowired
    private BsLabelRuleHdInternalService bsLabelRuleHdInternalService;

    /*********************************************************日志**************************************************************/

    /**
     * 物料日志：body 写入 bs_log，other 按表名保存的变更写入 bs_log_data。
     */
    public void internalInsertBsLog(final BsLogDto bsLogDto) {
        // The key column bslog_inc ends in "_inc", so insertLog takes the key from the database
        // sequence of that name.
        insertLog(bsLogDto, "bs_log", "bslog_inc", "bs_log_data", "bslog_data");
    }

    /**
     * Every DTO goes through the single-item path, so each gets its own key and its own pair of
     * inserts; an empty collection writes nothing, and rows written before a failing item are not
     * undone by this loop.
     */
    public void internalInsertBsLog(final Collection<BsLogDto> bsLogDtos) {
        for (BsLogDto bsLogDto : bsLogDtos) {
            internalInsertBsLog(bsLogDto);
        }
    }

    /**
     * 单据日志：body 写入 bs_doc_log，other 写入 bs_doc_log_data。
     */
    public void internalInsertBsDocLog(final BsLogDto bsLogDto) {
        // doclog_code does not end in "_inc", so each document log gets a new uuid instead of a
        // sequence value.
        insertLog(bsLogDto, "bs_doc_log", "doclog_code", "bs_doc_log_data", "doclog_data");
    }

    /**
     * Same per-item loop as the material log overload, writing to the document log tables.
     */
    public void internalInsertBsDocLog(final Collection<BsLogDto> bsLogDtos) {
        for (BsLogDto bsLogDto : bsLogDtos) {
            internalInsertBsDocLog(bsLogDto);
        }
    }

    /**
     * EAM日志：body 写入 bs_eam_log，other 写入 bs_eam_log_data。
     */
    public void insertBsEamLog(final BsLogDto bsLogDto) {
        // eamlog_inc ends in "_inc", so EAM logs are keyed by the sequence of that name.
        insertLog(bsLogDto, "bs_eam_log", "eamlog_inc", "bs_eam_log_data", "eamlog_data");
    }

    /**
     * Same per-item loop as the other log overloads, writing to the EAM log tables.
     */
    public void insertBsEamLog(final Collection<BsLogDto> bsLogDtos) {
        for (BsLogDto bsLogDto : bsLogDtos) {
            insertBsEamLog(bsLogDto);
        }
    }

    /**
     * The key column is a sequence value for the *_inc keys and a new uuid for doclog_code. Event
     * date and user default to the server time and the request user. The data row is written only
     * when other holds at least one table.
     */
    private void insertLog(final BsLogDto bsLogDto, final String tableName, final String keyColumn,
                           final String dataTableName, final String dataColumn) {
        // The log row is a new row filled from the body, so the key and the defaults set below
        // land on it and not on the DTO's own body row.
        DataRow logRow = DataRowImpl.create().addAll(bsLogDto.getBody());
        // The cast keeps the conditional typed as Object, so one variable can hold either the
        // sequence value or the uuid string, and both the main row and the data row reuse it.
        Object key = keyColumn.endsWith("_inc") ? (Object) masterDaoHelper.getSequenceValue(keyColumn) : uuidHelper.next();
        // This same key is written again into the data row below; it is the only link between a
        // log row and its change data.
        logRow.setObject(keyColumn, key);
        // A caller that already filled evt_date keeps its own value; only a missing or empty value
        // is replaced by the database server time.
        if (logRow.notExistsOrIsEmpty("evt_date")) {
            logRow.setDate("evt_date", masterDaoHelper.getServerDateTime());
        }
        if (logRow.notExistsOrIsEmpty("evt_by")) {
            // When the request carries no user, evt_by is stored as an empty string instead of
            // failing on a null user.
            logRow.setString("evt_by", requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode());
        }
        // The main row goes in before the data row, so a failing main insert stops the method
        // before any change data is written.
        masterDaoHelper.insertTable(tableName, logRow);
        if (!bsLogDto.getOther().isEmpty()) {
            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject(keyColumn, key);
            // The whole "other" map is stored as one JSON text in a single column, one data row
            // per log, however many tables it covers.
            dataRow.setString(dataColumn, CoreUtils.objectToJson(bsLogDto.getOther()));
            masterDaoHelper.insertTable(dataTableName, dataRow);
        }
    }

    /**
     * 批量操作结果：总笔数、成功笔数、失败笔数及提示信息。
     */
    public DataRow getBatchOperationMsgRow(int totalCount, int totalErrorCount, String errorMsg) {
        // Builds the summary row for a batch action; success is derived as totalCount minus
        // totalErrorCount, for example 10 and 3 give 7.
        DataRow result = DataRowImpl.create();
        int successCount = totalCount - totalErrorCount;
        String message;
        // With no errors the plain batch message key is used and errorMsg is ignored even when it
        // holds text.
        if (totalErrorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, successCount, totalErrorCount);
        } else {
            // With errors the error message key is formatted with the same three counts, and
            // errorMsg, when not empty, is added after a line break.
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, successCount, totalErrorCount);
            if (StringUtils.isNotEmpty(errorMsg)) {
                message = message + "\n" + errorMsg;
            }
        }
        // The message and the three counts go back under fixed keys that callers read.
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", successCount);
        result.setInt("total_error_count", totalErrorCount);
        return result;
    }

    /**
     * 撤销提交时写入日志的原因说明：操作人及原因。
     */
    public String getInsertLogUnsubmitReason(String reason) {
        // An empty user code is passed on when the request has no user, so the reason text can
        // still be built.
        String userCode = requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode();
        // The final wording of the unsubmit reason comes from checkHelper; this method only
        // supplies the user code.
        return checkHelper.getUnSubmitReasonMessage(userCode, reason);
    }

    /*********************************************************杂项**************************************************************/

    /**
     * 拼板倍数 jtimes：按 ajoined_type 换算，常规 1，阴阳板 1/2，套模 ajoined_mult，阴阳板+套模 ajoined_mult/2。
     */
    public DataRow bsGetBoardTimes(DataRow inParams) {
        DataRow result = DataRowImpl.create();
        // A missing or empty ajoined_type counts as 0, which matches no branch below and leaves
        // jtimes at 1.
        int joinedType = inParams.existsAndNotEmpty("ajoined_type") ? inParams.getInt("ajoined_type") : 0;
        // ajoined_mult defaults to 1, so type 2 without a multiplier gives 1 and type 3 gives 0.5.
        BigDecimal joinedMult = inParams.existsAndNotEmpty("ajoined_mult") ? inParams.getNumeric("ajoined_mult") : BigDecimal.ONE;
        BigDecimal jtimes = BigDecimal.ONE;
        // Type 1 gives 1/2 at six decimals rounded down, that is 0.500000; any type other than 1,
        // 2 or 3 keeps 1.
        if (1 == joinedType) {
            jtimes = NumberUtils.divide(BigDecimal.ONE, 2, 6, RoundingMode.DOWN);
        } else if (2 == joinedType) {
            jtimes = joinedMult;
        } else if (3 == joinedType) {
            // Type 3 halves the multiplier, for example ajoined_mult 4 gives 2.000000 and 3 gives
            // 1.500000 at six decimals rounded down.
            jtimes = NumberUtils.divide(joinedMult, 2, 6, RoundingMode.DOWN);
        }
        result.setNumeric("jtimes", jtimes);
        return result;
    }

    /**
     * 组合物料的组成物料（有效的组合物料主表下）。
     */
    public DataTable getComplexMtrlRows(final DataRow params) {
        // Both keys must be given; the inner join plus is_valid = 'y' means an unknown or invalid
        // complex material returns an empty table rather than an error.
        checkHelper.checkParams(params, new String[]{"org_code", "complex_mtrl_code"}, 3L);
        String sql = "select b.org_code, b.complex_mtrl_code, b.mtrl_code, b.seq, b.prod_code, b.board_qty, a.complex_prod_code, a.is_only_pcb \n"
                + "from bs_complex_mtrl_hd a \n"
                + "inner join bs_complex_mtrl b on a.org_code = b.org_code and a.complex_mtrl_code = b.complex_mtrl_code \n"
                + "where a.org_code = :org_code and a.complex_mtrl_code = :complex_mtrl_code and a.is_valid = 'y' \n"
                + "order by b.seq";
        // Component rows come back in seq order, each carrying the header's complex_prod_code and
        // is_only_pcb.
        return masterDaoHelper.select(sql, params);
    }

    /**
     * 标签元素转换：按 albrep_code 方案明细(seq 顺序)转换 alabelstr，结果在 newlabelstr。
     * rep_ord 0 无元素字符时整体替换，有元素字符时全部替换；1 左起、2 右起时只在
     * rep_bpos 起 rep_rag 个字符内替换（无元素字符时替换整段）。
     */
    public DataRow bsGetLabelRepStr(final DataRow params) {
        // Only the organisation and rule code are required; the label text itself is not checked
        // here.
        checkHelper.checkParams(params, new String[]{"aorg_code", "albrep_code"}, 3L);
        String value = params.getString("alabelstr");
        // The "a"-prefixed inputs are copied to the plain names the query binds.
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", params.getString("aorg_code"));
        queryParams.setString("lbrep_code", params.getString("albrep_code"));
        String sql = "select b.rep_ord, b.rep_bpos, b.rep_rag, b.ele_char, b.rep_ele_char \n"
                + "from bs_lbele_rep a \n"
                + "inner join bs_lbele_rep_dt b on a.org_code = b.org_code and a.lbrep_code = b.lbrep_code \n"
                + "where a.org_code = :org_code and a.lbrep_code = :lbrep_code and a.is_valid = 'y' \n"
                + "order by b.seq";
        // Only detail rows of a valid rule header are read, in seq order; a missing or invalid
        // rule leaves the text unchanged.
        DataTable dsRep = masterDaoHelper.select(sql, queryParams);
        // Each rule works on the output of the previous one, so rules chain: a later rule can
        // match characters that an earlier one produced.
        for (DataRow rep : dsRep.getRows()) {
            value = replaceLabelElement(value, rep);
        }
        // The converted text is returned under newlabelstr, the name callers read.
        DataRow result = DataRowImpl.create();
        result.setString("newlabelstr", value);
        return result;
    }

    private String replaceLabelElement(final String value, final DataRow rep) {
        String eleChar = rep.getString("ele_char");
        String repEleChar = rep.getString("rep_ele_char");
        int repOrd = rep.getInt("rep_ord");
        // rep_ord 0 ignores the position fields: with an empty ele_char the whole text becomes
        // rep_ele_char, otherwise every occurrence of ele_char is replaced.
        if (0 == repOrd) {
            return StringUtils.isEmpty(eleChar) ? repEleChar : value.replace(eleChar, repEleChar);
        }
        // Any rep_ord other than 0 and 1 falls into the right-to-left branch below.
        int length = value.length();
        // rep_bpos is 1-based and is raised to 1 when it is 0 or negative.
        int bpos = Math.max(rep.getInt("rep_bpos"), 1);
        // rep_rag of 0 or less means no length limit: the window runs to the end (left mode) or to
        // the start (right mode).
        int rag = rep.getInt("rep_rag");
        int begin;
        int end;
        if (1 == repOrd) {
            // Left mode example: "ABCDEFG" with bpos 3 and rag 2 gives begin 2 and end 4, so only
            // "CD" is searched; begin is capped at the length, so a position past the end yields
            // an empty window.
            begin = Math.min(bpos - 1, length);
            end = rag > 0 ? Math.min(begin + rag, length) : length;
        } else {
            // Right mode counts bpos from the last character: "ABCDEFG" with bpos 2 gives end 6,
            // and rag 3 then gives begin 3, so the window is "DEF".
            end = Math.max(length - bpos + 1, 0);
            begin = rag > 0 ? Math.max(end - rag, 0) : 0;
        }
        // Only the window is searched, so an ele_char that starts inside it and runs past its edge
        // is not replaced.
        String segment = value.substring(begin, end);
        // With an empty ele_char the whole window is swapped for rep_ele_char, which may change
        // the text's length.
        String newSegment = StringUtils.isEmpty(eleChar) ? repEleChar : segment.replace(eleChar, repEleChar);
        // Text before and after the window is kept unchanged around the new segment.
        return value.substring(0, begin) + newSegment + value.substring(end);
    }

    /**
     * 解析点位字符串：按 split_char(缺省逗号)拆分，按 range_char(缺省"-")展开范围，
     * 如 R1-R3 展开为 R1,R2,R3。loc_str 为逗号连接的点位，loc_num 为点位个数。
     */
    public DataRow bsExplainPointStr(final DataRow params) {
        // A missing point_str is treated as empty below and gives loc_str "" and loc_num 0.
        String pointStr = params.getString("point_str");
        // Both separators default when missing or empty; splitByWholeSeparator treats a separator
        // of several characters as one whole token, not as a set of characters.
        String splitChar = params.existsAndNotEmpty("split_char") ? params.getString("split_char") : ",";
        String rangeChar = params.existsAndNotEmpty("range_char") ? params.getString("range_char") : "-";
        List<String> points = new ArrayList<>();
        // Example: "R1-R3, C5" splits into "R1-R3" and "C5", which expand to R1, R2, R3, C5, so
        // loc_num is 4.
        for (String token : StringUtils.splitByWholeSeparator(StringUtils.defaultString(pointStr), splitChar)) {
            String item = StringUtils.trim(token);
            // Blank pieces from doubled or trailing separators are skipped and not counted.
            if (StringUtils.isEmpty(item)) {
                continue;
            }
            // Duplicates are kept and counted: "R1,R1" gives loc_num 2.
            points.addAll(explainPointRange(item, rangeChar));
        }
        DataRow result = DataRowImpl.create();
        // The output always joins with a comma, whatever split_char was given.
        result.setString("loc_str", String.join(",", points));
        result.setInt("loc_num", points.size());
        return result;
    }

    /**
     * The lazy prefix followed by trailing digits means "R10" splits into "R" and "10", "10" into
     * "" and "10", and "R1A" does not match at all.
     */
    private static final Pattern POINT_PATTERN = Pattern.compile("^(.*?)(\\d+)$");

    /**
     * A range expands only when both ends share the same prefix and end in a number, and the end
     * is not before the start; any other item is kept as written.
     */
    private List<String> explainPointRange(final String item, final String rangeChar) {
        // Only an item with exactly two parts is a range; "R1-R3-R5" has three parts and is kept
        // as written.
        String[] ends = StringUtils.splitByWholeSeparator(item, rangeChar);
        if (ends.length == 2) {
            Matcher begin = POINT_PATTERN.matcher(ends[0].trim());
            Matcher end = POINT_PATTERN.matcher(ends[1].trim());
            if (begin.matches() && end.matches()) {
                String prefix = begin.group(1);
                String endPrefix = end.group(1);
                // The end may omit the prefix, so "R1-3" expands like "R1-R3"; "R1-C3" is kept as
                // written because the prefixes differ.
                if (StringUtils.isEmpty(endPrefix) || prefix.equals(endPrefix)) {
                    // The numbers go through Integer.parseInt and are printed back without
                    // padding, so "R01-R03" expands to R1, R2, R3.
                    int from = Integer.parseInt(begin.group(2));
                    int to = Integer.parseInt(end.group(2));
                    // A reversed range such as "R3-R1" fails this test and is kept as one point
                    // written "R3-R1".
                    if (from <= to) {
                        List<String> result = new ArrayList<>();
                        for (int i = from; i <= to; i++) {
                            result.add(prefix + i);
                        }
                        return result;
                    }
                }
            }
        }
        // Any item that is not a usable range comes back as one point, written exactly as given.
        return Collections.singletonList(item);
    }

    /** Bounds reported for an open side of a standard, the same "no limit" the QC side uses. */
    private static final BigDecimal STD_NO_MIN = new BigDecimal("-999999999");
    /**
     * Reported as size_max when the upper side of a range is open, for example for ">=5".
     */
    private static final BigDecimal STD_NO_MAX = new BigDecimal("999999999");
    /**
     * Accepts an optional sign, digits and an optional decimal part, then an optional unit without
     * digits or spaces: "8", "-8.5", "8kg" and " 8 kg " match, while ".5", "8kg2" and "1e3" do
     * not.
     */
    private static final Pattern STD_NUMBER = Pattern.compile("^\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*[^\\d\\s]*\\s*$");

    /**
     * 检测值 acompvalue 是否在标准 astdvalue 内，iscomppass 为 y/n，size_min/size_max 为标准的上下限。
     * 标准格式：运算符+数值+单位（=x、>x、>=x、<x、<=x、x±d、x±d%），散列值[x1,x2]，
     * 范围[x~y]、(x~y]、[x~y)、(x~y)，散列与范围合并[x1,y1~y2]。检验水平 asql_lev 为
     * k法(31)/f法(32)/k+f法(33)时标准须为区间，f法时须有上下限。
     */
    public DataRow valueWithInStdRange(DataRow params) {
        // astdvalue is required; acompvalue is not checked here, and a value that is not a number
        // only makes the result fail.
        checkHelper.checkParams(params, "astdvalue", 3L);
        // Leading and trailing spaces are removed before the first and last characters are tested.
        String stdValue = params.getString("astdvalue").trim();
        List<BigDecimal[]> ranges = new ArrayList<>();
        List<Boolean[]> closed = new ArrayList<>();
        List<BigDecimal> points = new ArrayList<>();
        // Bracket form: the outer brackets set only the outer ends of the first and last items;
        // every inner end is closed.
        if (stdValue.startsWith("[") || stdValue.startsWith("(")) {
            if (!(stdValue.endsWith("]") || stdValue.endsWith(")"))) {
                // A bracketed standard must also end with ] or ), otherwise the same qc.msg.0054
                // error is raised as for every other malformed standard.
                throw new BusinessException(messageHelper.get("qc.msg.0054"));
            }
            boolean leftClosed = stdValue.startsWith("[");
            boolean rightClosed = stdValue.endsWith("]");
            // split(",") drops trailing empty items, so "[1,]" is read as "[1]", while an empty
            // item between commas such as "[1,,2]" fails in parseStdNumber.
            String[] items = stdValue.substring(1, stdValue.length() - 1).split(",");
            for (int i = 0; i < items.length; i++) {
                String item = items[i];
                if (item.contains("~")) {
                    // The -1 limit keeps empty sides, so "~5" yields an empty first end, which
                    // parseStdNumber rejects instead of reading it as open.
                    String[] ends = item.split("~", -1);
                    if (ends.length != 2) {
                        throw new BusinessException(messageHelper.get("qc.msg.0054"));
                    }
                    ranges.add(new BigDecimal[]{parseStdNumber(ends[0]), parseStdNumber(ends[1])});
                    // Example "(1~2,5~6]": the first range has its left end open and its right end
                    // closed (i < last), the second is closed on both ends, so 1 fails and 2, 5
                    // and 6 pass.
                    closed.add(new Boolean[]{i > 0 || leftClosed, i < items.length - 1 || rightClosed});
                } else {
                    // A bare value is only allowed in brackets: [4,6m]
                    if (!(leftClosed && rightClosed)) {
                        // Example "(4,6]" fails here because a bare value needs square brackets on
                        // both sides.
                        throw new BusinessException(messageHelper.get("qc.msg.0054"));
                    }
                    points.add(parseStdNumber(item));
                }
            }
        } else if (stdValue.contains("±")) {
            // Any text containing ± is read as a tolerance, even if it also starts with an
            // operator; ">=10±1" then fails because ">=10" is not a number.
            String[] parts = stdValue.split("±", -1);
            // An empty nominal counts as 0, so "±0.2" gives the range -0.2 to 0.2.
            BigDecimal nominal = StringUtils.isBlank(parts[0]) ? BigDecimal.ZERO : parseStdNumber(parts[0]);
            // "10±" leaves an empty deviation, which parseStdNumber rejects.
            String devStr = parts.length > 1 ? parts[1].trim() : "";
            BigDecimal deviation;
            if (devStr.endsWith("%")) {
                // A percent tolerance is taken from the absolute nominal: "10±5%" gives deviation
                // 10 × 5 / 100 = 0.5, the same range as "10±0.5", namely 9.5 to 10.5.
                deviation = NumberUtils.divide(NumberUtils.multiply(nominal.abs(), parseStdNumber(devStr.substring(0, devStr.length() - 1))), 100);
            } else {
                deviation = parseStdNumber(devStr);
            }
            // Both ends of a tolerance range are inclusive.
            ranges.add(new BigDecimal[]{nominal.subtract(deviation), nominal.add(deviation)});
            closed.add(new Boolean[]{true, true});
        } else if (stdValue.startsWith(">=") || stdValue.startsWith("<=")) {
            BigDecimal value = parseStdNumber(stdValue.substring(2));
            // A null end means unbounded; the closed flags for that side are never read.
            ranges.add(stdValue.startsWith(">") ? new BigDecimal[]{value, null} : new BigDecimal[]{null, value});
            closed.add(new Boolean[]{true, true});
        } else if (stdValue.startsWith(">") || stdValue.startsWith("<")) {
            BigDecimal value = parseStdNumber(stdValue.substring(1));
            ranges.add(stdValue.startsWith(">") ? new BigDecimal[]{value, null} : new BigDecimal[]{null, value});
            // Strict bounds: ">5" passes 5.01 and fails 5.
            closed.add(new Boolean[]{false, false});
        } else if (stdValue.startsWith("=")) {
            // "=x" adds one exact point; it is tested last, so ">=" and "<=" never reach it.
            points.add(parseStdNumber(stdValue.substring(1)));
        } else {
            // Any other form, including a bare number such as "5", is rejected.
            throw new BusinessException(messageHelper.get("qc.msg.0054"));
        }

        // 检验水平为 k法/f法/k+f法 时只允许一个区间，f法 还须有上下限
        if (params.existsAndNotEmpty("asql_lev")) {
            // Levels other than 31, 32 and 33 impose no extra rule.
            int splLev = params.getInt("asql_lev");
            if (31 == splLev || 32 == splLev || 33 == splLev) {
                // Example: level 31 with "[1~2,5~6]" fails because there are two ranges, and any
                // level here fails with "=5" because a point is not a range.
                boolean oneRange = ranges.size() == 1 && points.isEmpty();
                boolean bothEnds = oneRange && ranges.get(0)[0] != null && ranges.get(0)[1] != null;
                // Level 32 also needs both ends, so ">=5" fails there while "[5~8]" passes.
                if (!oneRange || (32 == splLev && !bothEnds)) {
                    throw new BusinessException(messageHelper.get("qc.msg.0054"));
                }
            }
        }

        // size_min and size_max span everything the standard allows; they stay null, and come back
        // empty, only when the standard has neither ranges nor points.
        BigDecimal sizeMin = null;
        BigDecimal sizeMax = null;
        for (BigDecimal[] range : ranges) {
            // Open ends are widened to the fixed no-limit bounds, so ">=5" reports 5 and
            // 999999999.
            sizeMin = minOf(sizeMin, range[0] == null ? STD_NO_MIN : range[0]);
            sizeMax = maxOf(sizeMax, range[1] == null ? STD_NO_MAX : range[1]);
        }
        // Points widen the span too: "[1~2,5]" reports 1 and 5.
        for (BigDecimal point : points) {
            sizeMin = minOf(sizeMin, point);
            sizeMax = maxOf(sizeMax, point);
        }

        boolean pass = false;
        // The compared value may carry a unit ("8.2mm"); text that is not a number leaves the
        // result at "n" but still returns the span.
        Matcher compMatcher = STD_NUMBER.matcher(params.getString("acompvalue"));
        if (compMatcher.matches()) {
            BigDecimal compValue = new BigDecimal(compMatcher.group(1));
            for (BigDecimal point : points) {
                // The value passes when it equals any listed point or falls in any range; each
                // range uses its own closed flags.
                pass = pass || NumberUtils.equal(compValue, point);
            }
            for (int i = 0; i < ranges.size(); i++) {
                BigDecimal[] range = ranges.get(i);
                boolean lowOk = range[0] == null
                        || (closed.get(i)[0] ? NumberUtils.greaterEqual(compValue, range[0]) : NumberUtils.greater(compValue, range[0]));
                boolean highOk = range[1] == null
                        || (closed.get(i)[1] ? NumberUtils.lessEqual(compValue, range[1]) : NumberUtils.less(compValue, range[1]));
                pass = pass || (lowOk && highOk);
            }
        }
        DataRow result = DataRowImpl.create();
        result.setString("iscomppass", pass ? "y" : "n");
        // stripTrailingZeros then toPlainString prints 9.50 as "9.5" and 10.0 as "10", never in
        // exponent form.
        result.setString("size_min", sizeMin == null ? "" : sizeMin.stripTrailingZeros().toPlainString());
        result.setString("size_max", sizeMax == null ? "" : sizeMax.stripTrailingZeros().toPlainString());
        return result;
    }

    /**
     * A number with an optional unit after it, such as "8", "8.5" or "8kg".
     */
    private BigDecimal parseStdNumber(final String text) {
        // A null text becomes empty, which does not match and raises qc.msg.0054; the unit is
        // dropped, so "8kg" yields 8.
        Matcher matcher = STD_NUMBER.matcher(StringUtils.defaultString(text));
        if (!matcher.matches()) {
            throw new BusinessException(messageHelper.get("qc.msg.0054"));
        }
        return new BigDecimal(matcher.group(1));
    }

    private static BigDecimal minOf(final BigDecimal current, final BigDecimal value) {
        // A null current value means nothing has been seen yet, so the first value is taken as it
        // stands.
        return current == null || NumberUtils.less(value, current) ? value : current;
    }

    private static BigDecimal maxOf(final BigDecimal current, final BigDecimal value) {
        // Same rule as minOf with the comparison reversed.
        return current == null || NumberUtils.greater(value, current) ? value : current;
    }

    /**
     * 指定年份(ayear)的周信息：按周一开始、首周至少4天(ISO)计，max_week 为该年最后一周的周次。
     */
    public DataRow getYearWeekInfo(DataRow params) {
        // ayear is required; its value is not range-checked.
        checkHelper.checkParams(params, "ayear", 3L);
        int year = params.getInt("ayear");
        Calendar cal = Calendar.getInstance();
        // Monday start with at least four days in week 1 is the ISO week rule, the same set-up
        // getWeekInfoByDate uses.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setMinimalDaysInFirstWeek(4);
        // clear() drops the current time so that only the fields set below define the date.
        cal.clear();
        cal.set(Calendar.YEAR, year);
        // A mid-year date makes the calendar's week-based year equal to ayear; early January or
        // late December dates can belong to the neighbouring week-year and would give that year's
        // maximum.
        cal.set(Calendar.MONTH, Calendar.JULY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        DataRow result = DataRowImpl.create();
        result.setInt("year", year);
        // The maximum is 52 or 53 under this rule; for example 2020 has 53 weeks and 2021 has 52.
        result.setInt("max_week", cal.getActualMaximum(Calendar.WEEK_OF_YEAR));
        // The bounds of the year come from CoreUtils for week 1 and for the last week, so they can
        // fall in December of the year before or January of the year after.
        result.setDate("year_start", CoreUtils.getWeekStartDate(year, 1));
        result.setDate("year_end", CoreUtils.getWeekEndDate(year, cal.getActualMaximum(Calendar.WEEK_OF_YEAR)));
        return result;
    }

    /**
     * 指定日期所在的周：year 为周所属年份，cur_week 为周次，week_start/week_end 为该周周一0点与周日结束。
     */
    public DataRow getWeekInfoByDate(Date curDate) {
        Calendar cal = Calendar.getInstance();
        // Same ISO week set-up as getYearWeekInfo, so both methods number weeks alike.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setMinimalDaysInFirstWeek(4);
        cal.setTime(curDate);
        int week = cal.get(Calendar.WEEK_OF_YEAR);
        // getWeekYear can differ from the calendar year near New Year: 2021-01-01 is in week 53 of
        // 2020, so year is 2020 and cur_week 53.
        int year = cal.getWeekYear();
        DataRow result = DataRowImpl.create();
        result.setInt("year", year);
        result.setInt("cur_week", week);
        // The week bounds are taken from CoreUtils using the week-year, not the calendar year, so
        // they stay consistent with cur_week.
        result.setDate("week_start", CoreUtils.getWeekStartDate(year, week));
        result.setDate("week_end", CoreUtils.getWeekEndDate(year, week));
        return result;
    }

    /**
     * 测试 aip_address:aport 能否建立连接，连接不上时抛出异常。
     */
    public DataRow bsTestPortConn(DataRow params) {
        // Both the address and the port are required.
        checkHelper.checkParams(params, new String[]{"aip_address", "aport"}, 3L);
        String ip = params.getString("aip_address");
        int port = params.getInt("aport");
        // The timeout is in milliseconds and defaults to 3000; under Socket.connect a value of 0
        // waits without limit.
        int timeout = params.existsAndNotEmpty("atimeout") ? params.getInt("atimeout") : 3000;
        // try-with-resources closes the socket as soon as the test connect returns or fails.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), timeout);
        } catch (IOException | IllegalArgumentException e) {
            // The error text starts with "ip:port" so callers can tell which target failed.
            throw new BusinessException(ip + ":" + port + " " + e.getMessage(), e);
        }
        DataRow result = DataRowImpl.create();
        result.setString("aip_address", ip);
        result.setInt("aport", port);
        // is_conn is always "y" here, because any failure has already thrown.
        result.setString("is_conn", "y");
        return result;
    }

    /*********************************************************仓储设备**************************************************************/

    /**
     * 料塔可用货位：每层取一个空闲储位（未停用、无库存、无未完成的上架指令），按 shw_sort
     * 取首个为首选货位(type 0)，再在其联动层组(swh_devlink_grp)的其它层中取首个为备选货位(type 1)。
     * 参数 aorg_code、aswh_dev_code，可选 ashwloc_size、aswh_devlink_grp(层组列表或逗号分隔)。
     */
    public DataTable bsGetSwhLocForLt(DataRow dataRow) {
        // Organisation and device are required; size and link groups are optional filters.
        checkHelper.checkParams(dataRow, new String[]{"aorg_code", "aswh_dev_code"}, 3L);
        DataRow params = DataRowImpl.create();
        params.setString("aorg_code", dataRow.getString("aorg_code"));
        params.setString("aswh_dev_code", dataRow.getString("aswh_dev_code"));
        // Only queue rows created between yesterday and tomorrow, relative to server time, count
        // as pending put-aways; older unfinished rows do not block a slot.
        Date now = masterDaoHelper.getServerDateTime();
        params.setDate("yestoday", CoreUtils.beforeOfDay(now, 1));
        params.setDate("tomorrow", CoreUtils.afterOfDay(now, 1));

        StringBuilder sb = new StringBuilder();
        // Per layer, row_number over swh_loc_no then storeloc_code ranks the free slots, and the
        // outer "loc_rn = 1" keeps only the first one of each layer.
        sb.append("select * from (\n")
          .append("select a.swh_devlayer_no, a.swh_devlayer_grp, \n")
          .append("case when a.swh_devlink_grp is null then cast(a.swh_devlayer_grp as varchar(250)) else cast(a.swh_devlink_grp as varchar(250)) end swh_devlink_grp, \n")
          .append("a.shw_sort, a.shwloc_size, b.org_code, b.store_code, b.storeloc_code, b.swh_loc_no, \n")
          .append("row_number() over (partition by a.swh_devlayer_no order by b.swh_loc_no, b.storeloc_code) loc_rn \n")
          .append("from bs_swh_devlayer a \n")
          .append("inner join bs_storeloc b on a.swh_dev_code = b.swh_dev_code and a.swh_devlayer_no = b.swh_devlayer_no \n")
          .append("left join bs_lpn_stock c on b.org_code = c.org_code and b.store_code = c.store_code and b.storeloc_code = c.storeloc_code \n")
          .append("left join wms_swh_queue d on b.org_code = d.org_code and b.swh_dev_code = d.swh_dev_code \n")
          .append("and b.store_code = d.store_code and b.storeloc_code = d.storeloc_code and d.swh_op_type = 1 \n")
          .append("and d.queue_status in (0, 1, 2) and d.is_del = 'n' and d.created_date between :yestoday and :tomorrow \n")
          .append("where a.swh_dev_code = :aswh_dev_code and b.org_code = :aorg_code \n")
          .append("and b.is_swh_loc = 'y' and b.swh_loc_stat in (0, 1) and c.lpn_id is null and d.swh_queue_inc is null \n");
        // The size filter sits inside the ranked query, so the first slot is chosen only among
        // layers of the requested size.
        if (dataRow.existsAndNotEmpty("ashwloc_size")) {
            params.setNumeric("ashwloc_size", dataRow.getNumeric("ashwloc_size"));
            sb.append("and a.shwloc_size = :ashwloc_size \n");
        }
        sb.append(") x where loc_rn = 1 \n");
        // The group filter is applied after ranking and drops whole layers; the value may be a
        // collection or comma text and is read as numbers.
        if (dataRow.existsAndNotEmpty("aswh_devlink_grp")) {
            params.setObject("swh_devlink_grp_list", toNumberList(dataRow.getObject("aswh_devlink_grp")));
            sb.append("and swh_devlayer_grp in (:swh_devlink_grp_list) \n");
        }
        // Ordering by shw_sort then layer number decides which layer becomes the first choice.
        sb.append("order by shw_sort, swh_devlayer_no");
        DataTable dsSwhLoc = masterDaoHelper.select(sb.toString(), params);

        DataTable result = new DataTable();
        // No free slot anywhere returns an empty table, not an error.
        if (dsSwhLoc.isEmpty()) {
            return result;
        }
        // The first row after sorting is the first choice, marked type 0; it is cast to
        // DataRowImpl to be added to the result table.
        DataRowImpl firstRow = (DataRowImpl) dsSwhLoc.get(0);
        firstRow.setInt("type", 0);
        result.add(firstRow);
        // The query fills swh_devlink_grp with the layer's own group when none is set; then no
        // other row can qualify below, because a second choice must be in a different group.
        if (firstRow.existsAndNotEmpty("swh_devlink_grp") && firstRow.existsAndNotEmpty("swh_devlayer_grp")) {
            // The link group text is read as a comma-separated number list, so "2,3" links to
            // groups 2 and 3.
            List<BigDecimal> linkGrps = toNumberList(firstRow.getString("swh_devlink_grp"));
            BigDecimal ownGrp = firstRow.getNumeric("swh_devlayer_grp");
            // Example: first choice in group 1 linked to "2,3"; later rows in group 1 are skipped,
            // and the first later row in group 2 or 3 becomes the second choice, type 1.
            dsSwhLoc.stream().skip(1)
                    .filter(row -> row.existsAndNotEmpty("swh_devlayer_grp")
                            && NumberUtils.notEqual(row.getNumeric("swh_devlayer_grp"), ownGrp)
                            && linkGrps.stream().anyMatch(grp -> NumberUtils.equal(grp, row.getNumeric("swh_devlayer_grp"))))
                    .findFirst()
                    .ifPresent(row -> {
                        row.setInt("type", 1);
                        result.add(row);
                    });
        }
        // The result holds at most two rows: the first choice and, when found, one second choice.
        return result;
    }

    /**
     * A list of numbers given either as a collection or as comma-separated text.
     */
    private List<BigDecimal> toNumberList(final Object value) {
        List<BigDecimal> result = new ArrayList<>();
        // A collection is used as it stands; anything else is turned into text and split on
        // commas, where adjacent commas give no empty item.
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : Arrays.asList(StringUtils.split(String.valueOf(value), ","));
        for (Object item : items) {
            // Null and blank items are skipped; each remaining item is trimmed and must parse as a
            // BigDecimal, otherwise NumberFormatException is thrown.
            if (item != null && StringUtils.isNotBlank(item.toString())) {
                result.add(new BigDecimal(item.toString().trim()));
            }
        }
        return result;
    }

    /**
     * 检查仓储设备(aswh_dev_code)是否还有未执行完的指令（待发送、待执行），有则不允许再下发。
     */
    public void bsCheckSwhTask(DataRow inParams) {
        // Only the device code is needed; no organisation filter is applied.
        checkHelper.checkParams(inParams, "aswh_dev_code", 3L);
        DataRow params = DataRowImpl.create();
        params.setString("swh_dev_code", inParams.getString("aswh_dev_code"));
        Date now = masterDaoHelper.getServerDateTime();
        // As in bsGetSwhLocForLt, only queue rows created between yesterday and tomorrow are
        // considered.
        params.setDate("yestoday", CoreUtils.beforeOfDay(now, 1));
        params.setDate("tomorrow", CoreUtils.afterOfDay(now, 1));
        String sql = "select swh_queue_inc, swh_dev_code, queue_status from wms_swh_queue \n"
                + "where swh_dev_code = :swh_dev_code and queue_status in (0, 1) and is_del = 'n' \n"
                + "and created_date between :yestoday and :tomorrow \n"
                + "order by swh_queue_inc";
        // selectTop with 1 and the ordering by swh_queue_inc picks the oldest pending command,
        // which names the blocker in the error.
        DataTable dsQueue = masterDaoHelper.selectTop(sql, params, 1);
        if (dsQueue.isNotEmpty()) {
            // The message reports that command's id and status, built by checkHelper.
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsQueue.get(0), "swh_queue_inc", "queue_status"));
        }
    }

    /*********************************************************本机参数**************************************************************/

    /**
     * 保存本机参数 bs_local_prm（用户 + 参数编码），不存在时新增，存在时更新。
     * user_code 缺省为当前用户。
     */
    public void updateBsLocalPrm(DataRow params) {
        // Only local_prm_code is required; the user defaults to the request user.
        checkHelper.checkParams(params, "local_prm_code", 3L);
        DataRow keyRow = DataRowImpl.create();
        keyRow.setString("user_code", params.existsAndNotEmpty("user_code") ? params.getString("user_code")
                : requestHelper.getUser().getUserCode());
        keyRow.setString("local_prm_code", params.getString("local_prm_code"));
        // The pair of user and parameter code identifies the row; selectOne returning null means
        // insert, otherwise update.
        DataRow oldRow = masterDaoHelper.selectOne(
                "select * from bs_local_prm where user_code = :user_code and local_prm_code = :local_prm_code", keyRow);
        if (oldRow == null) {
            // A new row defaults the display name to the code, is_valid to "y", and the value and
            // remark to null when not given.
            DataRow insertRow = DataRowImpl.create().addAll(keyRow);
            insertRow.setString("local_prm_name", params.existsAndNotEmpty("local_prm_name")
                    ? params.getString("local_prm_name") : params.getString("local_prm_code"));
            insertRow.setObject("local_prm_value", DataRowUtils.getObjectOrDef(params, "local_prm_value", null));
            insertRow.setString("is_valid", params.existsAndNotEmpty("is_valid") ? params.getString("is_valid") : "y");
            insertRow.setObject("remark", DataRowUtils.getObjectOrDef(params, "remark", null));
            masterDaoHelper.insertTable("bs_local_prm", insertRow);
        } else {
            DataRow updateRow = DataRowImpl.create();
            // The key and the current value are also written under old_ names, the same way the
            // optional columns below record their old values.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, oldRow, "user_code", "local_prm_code", "local_prm_value");
            // local_prm_value is taken whenever the key is present, even empty, so a caller can
            // clear it; without the key the stored value is written back unchanged.
            updateRow.setObject("local_prm_value", params.exists("local_prm_value") ? params.getObject("local_prm_value") : oldRow.getObject("local_prm_value"));
            // The name, validity and remark change only when given non-empty, so they cannot be
            // cleared through this method.
            for (String column : new String[]{"local_prm_name", "is_valid", "remark"}) {
                if (params.existsAndNotEmpty(column)) {
                    updateRow.setObject("old_" + column, oldRow.getObject(column));
                    updateRow.setObject(column, params.getObject(column));
                }
            }
            masterDaoHelper.updateTable("bs_local_prm", updateRow);
        }
    }

    /**
     * 读取本机参数行，user_code 缺省为当前用户；没有时返回空行。
     */
    public DataRow getBsLocalPrm(DataRow params) {
        // Same key rules as updateBsLocalPrm: required code and a user defaulting to the request
        // user.
        checkHelper.checkParams(params, "local_prm_code", 3L);
        DataRow keyRow = DataRowImpl.create();
        keyRow.setString("user_code", params.existsAndNotEmpty("user_code") ? params.getString("user_code")
                : requestHelper.getUser().getUserCode());
        keyRow.setString("local_prm_code", params.getString("local_prm_code"));
        DataRow row = masterDaoHelper.selectOne(
                "select * from bs_local_prm where user_code = :user_code and local_prm_code = :local_prm_code", keyRow);
        // An empty row rather than null, so callers can read columns without a null check.
        return row == null ? DataRowImpl.create() : row;
    }

    /*********************************************************用户数据权限**************************************************************/

    /**
     * 仓库权限：用户(或其角色)在该组织下维护了有效的仓库权限时，只允许操作其中的仓库；
     * 未维护任何仓库权限时不受限制。失败时抛出 _error_message_ 或缺省说明。
     */
    public void bsCheckUserStorePower(DataRow params) {
        // Checks the store code against bs_store_power; the table and column names are fixed here
        // and only the values are bound.
        checkObjPower(params, "bs_store_power", "store_code", "store_power_flag");
    }

    /**
     * 产线权限，规则同仓库权限。
     */
    public void bsCheckUserPlPower(DataRow params) {
        // Same check against bs_pl_power with pl_code.
        checkObjPower(params, "bs_pl_power", "pl_code", "pl_power_flag");
    }

    /**
     * 工序权限，规则同仓库权限。参数带前缀 a：aorg_code、awp_code、auser_code。
     */
    public void bsCheckUserWpPower(DataRow params) {
        // Strips the "a" prefix from the three names so the shared check can read org_code,
        // wp_code and user_code.
        checkObjPower(BsUtils.removeColumnCodePrefixA(params, "org_code", "wp_code", "user_code"), "bs_wp_power", "wp_code", "wp_power_flag");
    }

    /**
     * 设备权限，规则同仓库权限。
     */
    public void bsCheckUserDevPower(DataRow params) {
        // Same check against bs_dev_power with dev_code.
        checkObjPower(params, "bs_dev_power", "dev_code", "dev_power_flag");
    }

    /**
     * 工单的排程产线权限：取工单排程(bs_mo_sched)的产线检查当前用户的产线权限，未排产时不检查。
     */
    public void bsCheckPlAuthByMo(DataRow params) {
        // Organisation and order are required; the line comes from the order's schedule, not from
        // the caller.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        DataRow schedRow = masterDaoHelper.selectOne(
                "select org_code, mo_code, pl_code from bs_mo_sched where org_code = :org_code and mo_code = :mo_code", params);
        // An order with no schedule row, or a schedule without a line, passes without any check.
        if (schedRow == null || schedRow.notExistsOrIsEmpty("pl_code")) {
            return;
        }
        DataRow powerParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(powerParams, schedRow, "org_code", "pl_code");
        // The request user is always used, so a user_code in the caller's row has no effect here.
        powerParams.setString("user_code", requestHelper.getUser().getUserCode());
        bsCheckUserPlPower(powerParams);
    }

    private void checkObjPower(final DataRow params, final String tableName, final String objColumn, final String flagColumn) {
        // The organisation and the object code under objColumn are required.
        checkHelper.checkParams(params, new String[]{"org_code", objColumn}, 3L);
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", params.getString("org_code"));
        queryParams.setString("obj_code", params.getString(objColumn));
        // An explicit user_code is checked; otherwise the request user.
        queryParams.setString("user_code", params.existsAndNotEmpty("user_code") ? params.getString("user_code")
                : requestHelper.getUser().getUserCode());
        // Power rows apply when they name the user directly (ref_obj_type 1) or name one of the
        // user's roles (ref_obj_type 2); only valid rows in the organisation count.
        String powerSql = "from " + tableName + " a \n"
                + "where a.org_code = :org_code and a.is_valid = 'y' \n"
                + "and ((a.ref_obj_type = 1 and a.ref_obj_code = :user_code) \n"
                + "or (a.ref_obj_type = 2 and a.ref_obj_code in (select role_code from ims_user_role where user_code = :user_code))) \n";
        // A user with no power row at all in the organisation is unrestricted and passes.
        if (!masterDaoHelper.hasData("select 1 " + powerSql, queryParams)) {
            return;
        }
        // Example: a user whose role grants only store S1 passes for S1 and fails for S2.
        if (masterDaoHelper.hasData("select 1 " + powerSql + "and a." + objColumn + " = :obj_code", queryParams)) {
            return;
        }
        // A caller-supplied _error_message_ replaces the default text.
        if (params.existsAndNotEmpty("_error_message_")) {
            throw new BusinessException(params.getString("_error_message_"));
        }
        DataRow msgRow = DataRowImpl.create();
        msgRow.setString("user_code", queryParams.getString("user_code"));
        msgRow.setString(objColumn, params.getString(objColumn));
        // Default text: the display name of the flag column, a colon, then the user and object
        // names with their values.
        throw new BusinessException(messageHelper.getColumn(flagColumn) + messageHelper.get("common.colon")
                + checkHelper.getColumnNameAndValue(msgRow, new String[]{"user_code", objColumn}));
    }

    /**
     * 用户物料权限：对 amtrl_codes 中每个物料返回一行(mtrl_code, power_tag)，power_tag 1 有权限、2 无权限。
     * 用户在组织下维护了管控范围包含 auser_ctl_item 的物料管理员记录时，只有其中的物料有权限；
     * 未维护时全部有权限。
     */
    public DataTable bsGetMtrlUserPower(DataRow params) {
        // Organisation and control item are required; amtrl_codes may be a collection or comma
        // text.
        checkHelper.checkParams(params, new String[]{"aorg_code", "auser_ctl_item"}, 3L);
        DataTable result = new DataTable();
        List<String> mtrlCodes = toStringList(params.getObject("amtrl_codes"));
        // powerMtrls stays null when the user is not restricted, and then every material gets
        // power_tag 1.
        Set<String> powerMtrls = null;
        if (bsIsMtrlUserPower(params)) {
            DataRow queryParams = mtrlPowerQueryParams(params);
            powerMtrls = new LinkedHashSet<>();
            // The codes are queried part by part as BsUtils.splitList divides them with a size of
            // 500, and all parts add to one set.
            for (List<String> part : BsUtils.splitList(mtrlCodes, 500)) {
                queryParams.setObject("mtrl_codes", part);
                DataTable dsPower = masterDaoHelper.select("select distinct mtrl_code from bs_mtrl_user \n"
                        + "where org_code = :org_code and user_code = :user_code and mtrl_code in (:mtrl_codes) \n"
                        + "and ',' || user_ctl_range || ',' like :ctl_item", queryParams);
                for (DataRow row : dsPower.getRows()) {
                    powerMtrls.add(row.getString("mtrl_code"));
                }
            }
        }
        // Each code appears once, in first-seen order, even when the input repeats it.
        for (String mtrlCode : new LinkedHashSet<>(mtrlCodes)) {
            DataRowImpl row = new DataRowImpl();
            row.setString("mtrl_code", mtrlCode);
            // 1 marks a material the user may use, 2 one the user may not.
            row.setInt("power_tag", powerMtrls == null || powerMtrls.contains(mtrlCode) ? 1 : 2);
            result.add(row);
        }
        return result;
    }

    /**
     * 检查 amtrl_codes 中的物料是否都有用户物料权限，有无权限的物料时抛出异常。
     */
    public void bsCheckMtrlUserPower(DataRow params) {
        // The full per-material result is built first; only the codes tagged 2 are gathered.
        DataTable dsPower = bsGetMtrlUserPower(params);
        List<String> noPowerMtrls = dsPower.stream().filter(row -> 2 == row.getInt("power_tag"))
                .map(row -> row.getString("mtrl_code")).collect(Collectors.toList());
        if (!noPowerMtrls.isEmpty()) {
            // A caller-supplied _error_message_ replaces the default text.
            if (params.existsAndNotEmpty("_error_message_")) {
                throw new BusinessException(params.getString("_error_message_"));
            }
            DataRow msgRow = DataRowImpl.create();
            msgRow.setString("user_code", mtrlPowerQueryParams(params).getString("user_code"));
            // Every failing material is named in one message, joined by commas.
            msgRow.setString("mtrl_code", String.join(",", noPowerMtrls));
            // The control item is shown by its display name from the user_ctl_range value map.
            msgRow.setString("user_ctl_range", columnMapHelper.getColumnValueName("user_ctl_range", params.getInt("auser_ctl_item")));
            throw new BusinessException(messageHelper.getColumn("mtrl_power_flag") + messageHelper.get("common.colon")
                    + checkHelper.getColumnNameAndValue(msgRow, "user_code", "user_ctl_range", "mtrl_code"));
        }
    }

    /**
     * 用户在组织(aorg_code)下是否按管控范围(auser_ctl_item)受物料权限控制。
     */
    public boolean bsIsMtrlUserPower(DataRow params) {
        // The same whole-item match on user_ctl_range decides whether any restriction exists;
        // bsGetMtrlUserPower relies on this answer.
        checkHelper.checkParams(params, new String[]{"aorg_code", "auser_ctl_item"}, 3L);
        return masterDaoHelper.hasData("select 1 from bs_mtrl_user \n"
                + "where org_code = :org_code and user_code = :user_code \n"
                + "and ',' || user_ctl_range || ',' like :ctl_item", mtrlPowerQueryParams(params));
    }

    private DataRow mtrlPowerQueryParams(final DataRow params) {
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", params.getString("aorg_code"));
        // auser_code wins; otherwise the request user; with no request user an empty code is
        // bound, which finds no row and therefore means no restriction.
        String userCode = params.existsAndNotEmpty("auser_code") ? params.getString("auser_code")
                : (requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode());
        queryParams.setString("user_code", userCode);
        // The item is wrapped in "%," and ",%" so the LIKE in the callers matches only a whole
        // list item.
        queryParams.setString("ctl_item", "%," + params.getString("auser_ctl_item") + ",%");
        return queryParams;
    }

    /**
     * A list of texts given as a collection or as comma-separated text; nulls and blanks are left
     * out.
     */
    private List<String> toStringList(final Object value) {
        List<String> result = new ArrayList<>();
        // A null input gives an empty list rather than the text "null".
        if (value == null) {
            return result;
        }
        // Non-collections are split on commas, as in toNumberList.
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : Arrays.asList(StringUtils.split(String.valueOf(value), ","));
        for (Object item : items) {
            // Items are trimmed; null and blank items are left out.
            if (item != null && StringUtils.isNotBlank(item.toString())) {
                result.add(item.toString().trim());
            }
        }
        return result;
    }

    /*********************************************************标签模板、标签规则、SQL**************************************************************/

    /**
     * 标签模板文件内容：取模板(label_temp_code)的附件，att_data 为文件内容。
     */
    public DataRow getLabelTempData(final DataRow params) {
        // The template code is required and the template must pass checkHelper.checkData.
        checkHelper.checkParams(params, "label_temp_code", 3L);
        DataRow tempRow = checkHelper.checkData("bs_label_temp", DataRowImpl.create()
                .setString("label_temp_code", params.getString("label_temp_code")), 1L);
        // Attachments are linked through the template row's global_id; they are handed to
        // selectOne newest first.
        DataRow attRow = masterDaoHelper.selectOne("select att_code, att_st_type from ims_atts \n"
                + "where att_ref_id = :global_id order by created_date desc", tempRow);
        // A template without any attachment raises the common "detail not empty" message naming
        // the template code.
        if (attRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("common.detail.not.empty",
                    checkHelper.getColumnNameAndValue(tempRow, "label_temp_code")));
        }
        // fetch_all_data "y" is passed to attHelper.getData together with the attachment code and
        // storage type.
        attRow.setString("fetch_all_data", "y");
        return attHelper.getData(attRow);
    }

    /**
     * 有效的标签模板列表，可按 label_temp_type、prt_tool_type、label_class 过滤。
     */
    public DataTable getLabelTempList(final DataRow params) {
        // Only valid templates are listed.
        StringBuilder sql = new StringBuilder("select label_temp_code, label_temp_name, label_temp_type, prt_tool_type, label_class, is_preset \n"
                + "from bs_label_temp where is_valid = 'y' \n");
        DataRow queryParams = DataRowImpl.create();
        // Each filter is added only when given; the column names come from this fixed list and the
        // values are bound.
        for (String column : new String[]{"label_temp_type", "prt_tool_type", "label_class"}) {
            if (params.existsAndNotEmpty(column)) {
                queryParams.setObject(column, params.getObject(column));
                sql.append("and ").append(column).append(" = :").append(column).append(" \n");
            }
        }
        // Sorted by template code for a stable order.
        sql.append("order by label_temp_code");
        return masterDaoHelper.select(sql.toString(), queryParams);
    }

    /**
     * 产品/客户主标签属性中可用的标签创建类型：lbcre_type 为类型值与名称的映射（总含 10 未定义），
     * ds_table 为匹配的属性行（初始生产标签在前）。先取产品(prod_code)的属性，没有时取客户(cust_code)的属性；
     * 有工艺路线(tp_code)时只取未指定工序或工序在路线中的属性。
     */
    public DataRow getLbcreTypeValue(final DataRow params) {
        // Only the organisation is required; product, customer and route are optional.
        checkHelper.checkParams(params, "org_code", 3L);
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", params.getString("org_code"));
        queryParams.setString("prod_code", params.getString("prod_code"));
        queryParams.setString("cust_code", params.getString("cust_code"));
        queryParams.setString("tp_code", params.getString("tp_code"));
        // With a route, a label row applies when it names no process or a process that the route
        // contains in bs_tpwp.
        String tpFilter = params.existsAndNotEmpty("tp_code")
                ? "and (a.wp_code is null or a.wp_code = '' or exists (select 1 from bs_tpwp t where t.org_code = a.org_code and t.tp_code = :tp_code and t.wp_code = a.wp_code)) \n"
                : "";
        DataTable dsTable = new DataTable();
        // Product settings are read first; a product row applies when it names no customer or the
        // given customer.
        if (params.existsAndNotEmpty("prod_code")) {
            dsTable = masterDaoHelper.select("select a.* from bs_prod_lb a \n"
                    + "where a.org_code = :org_code and a.prod_code = :prod_code and a.is_valid = 'y' \n"
                    + "and (a.cust_code is null or a.cust_code = '' or a.cust_code = :cust_code) \n" + tpFilter
                    + "order by a.lbcre_type, a.seq", queryParams);
        }
        // Customer settings are read only when no product row was found, so product settings fully
        // shadow customer settings.
        if (dsTable.isEmpty() && params.existsAndNotEmpty("cust_code")) {
            dsTable = masterDaoHelper.select("select a.* from bs_cust_lb a \n"
                    + "where a.org_code = :org_code and a.cust_code = :cust_code and a.is_valid = 'y' \n"
                    + "and (a.prod_code is null or a.prod_code = '' or a.prod_code = :prod_code) \n" + tpFilter
                    + "order by a.lbcre_type, a.seq", queryParams);
        }
        // The map goes from each lbcre_type found to its display name; as a HashMap it keeps no
        // particular order.
        Map<Integer, String> lbcreType = new HashMap<>(16);
        for (DataRow row : dsTable.getRows()) {
            lbcreType.put(row.getInt("lbcre_type"), columnMapHelper.getColumnValueName("lbcre_type", row.getInt("lbcre_type")));
        }
        // 10 is always present, so a caller can always offer it even when nothing else is
        // configured.
        lbcreType.put(10, columnMapHelper.getColumnValueName("lbcre_type", 10));
        DataRow result = DataRowImpl.create();
        result.setObject("lbcre_type", lbcreType);
        result.setObject("ds_table", dsTable);
        return result;
    }

    /**
     * A parameter is ":" plus a name that is not preceded by another colon or a word character, so
     * "::int" casts and "a:b" are skipped: "where x = :code and y::int" yields only "code".
     */
    private static final Pattern SQL_PARAM = Pattern.compile("(?<![:\\w]):([A-Za-z_][A-Za-z0-9_]*)");

    /**
     * 校验自定义查询SQL：只允许查询语句，并以全部参数为空试执行一次；param_list 为SQL中的参数名。
     */
    public DataRow checkDbSql(DataRow params) {
        // script_str is required.
        checkHelper.checkParams(params, "script_str", 3L);
        String sql = params.getString("script_str").trim();
        // A single trailing semicolon is removed so the text can be wrapped in a subquery below.
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        String lowerSql = sql.toLowerCase();
        // Only text starting with "select" or "with" in any case is accepted; text starting with a
        // comment or a parenthesis is rejected.
        if (!(lowerSql.startsWith("select") || lowerSql.startsWith("with"))) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error",
                    messageHelper.getColumn("script_str"), sql));
        }
        List<String> paramList = new ArrayList<>();
        // String literals are blanked to '' before the scan, so "select ':a' from t where c = :b"
        // yields only "b".
        Matcher matcher = SQL_PARAM.matcher(sql.replaceAll("'[^']*'", "''"));
        while (matcher.find()) {
            // Each name is listed once, in order of first appearance.
            if (!paramList.contains(matcher.group(1))) {
                paramList.add(matcher.group(1));
            }
        }
        DataRow testParams = DataRowImpl.create();
        // Every found parameter is bound as null for the trial run.
        paramList.forEach(testParams::setNull);
        try {
            // The wrapper "where 1 = 2" returns no rows while the database still has to parse the
            // whole statement.
            masterDaoHelper.select("select * from (" + sql + ") check_sql where 1 = 2", testParams);
        } catch (Exception e) {
            // Any database error is rethrown as BusinessException carrying the driver's message.
            throw new BusinessException(e.getMessage(), e);
        }
        DataRow result = DataRowImpl.create();
        result.setObject("param_list", paramList);
        return result;
    }

    /**
     * 查询全部数据（a_sql、a_params），不受单次查询最大记录数限制，分页读取后合并。
     */
    public DataTable queryDatasExceed(DataRow params) {
        // a_sql is required; a_params is optional.
        checkHelper.checkParams(params, "a_sql", 3L);
        PageConfig pageConfig = new PageConfig();
        pageConfig.setPageNo(1);
        // The first page is 1 and the page size 5000.
        pageConfig.setPageSize(5000);
        if (params.existsAndNotNull("a_params")) {
            // The parameter row is copied into the page configuration's parent row for binding.
            pageConfig.getParentRow().addAll(params.getObject("a_params", DataRow.class));
        }
        DataTable result = new DataTable();
        // Each DataTable handed to the callback is appended to one result table.
        masterDaoHelper.select(params.getString("a_sql"), pageConfig, dataTable -> result.addRows(dataTable.getRows()));
        return result;
    }

    /**
     * 异常通知人员：异常编码(exce_code)所属异常类型在级别 exce_lv 下的通知人员(有效用户)，
     * 按适用的厂区/产线/设备过滤（人员未指定的视为全部）。返回 rcv_user、exce_stats、qover_time、pover_time。
     */
    public DataTable getNoticeUserList(DataRow params) {
        // Organisation and exception code are required.
        checkHelper.checkParams(params, new String[]{"org_code", "exce_code"}, 3L);
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", params.getString("org_code"));
        queryParams.setString("exce_code", params.getString("exce_code"));
        // Level defaults to 1.
        queryParams.setInt("exce_lv", params.existsAndNotEmpty("exce_lv") ? params.getInt("exce_lv") : 1);
        // Missing scope values are bound as null, and equality with null matches nothing, so only
        // notice rows with an empty scope match then.
        for (String column : new String[]{"pt_code", "pl_code", "dev_code"}) {
            queryParams.setString(column, params.getString(column));
        }
        // Notice rows with an empty plant, line or device apply to all of them; only valid users
        // are returned, and distinct drops repeated rows.
        String sql = "select distinct a.rcv_user, c.exce_stats, a.qover_time, a.pover_time, a.exce_lv \n"
                + "from bs_exce b \n"
                + "inner join bs_exce_user a on a.org_code = b.org_code and a.exce_type_code = b.exce_type_code \n"
                + "inner join bs_exce_type c on c.org_code = b.org_code and c.exce_type_code = b.exce_type_code \n"
                + "inner join ims_user u on u.user_code = a.rcv_user and u.is_valid = 'y' \n"
                + "where b.org_code = :org_code and b.exce_code = :exce_code and a.exce_lv = :exce_lv \n"
                + "and (a.pt_code is null or a.pt_code = '' or a.pt_code = :pt_code) \n"
                + "and (a.pl_code is null or a.pl_code = '' or a.pl_code = :pl_code) \n"
                + "and (a.dev_code is null or a.dev_code = '' or a.dev_code = :dev_code)";
        return masterDaoHelper.select(sql, queryParams);
    }

    /*********************************************************LPN**************************************************************/

    /**
     * LPN拆分树：与 LPN(lpn_id 或 org_code+lpn)同一原始LPN拆分出的全部LPN，
     * tree_node 为 lpn_id，parent_tree_node 为其拆分来源 src_lpn_id。
     */
    public DataTable bsGetLpnSplitTree(DataRow params) {
        // The LPN is found by lpn_id or by organisation and LPN; none found returns an empty
        // table.
        DataRow lpnRow = findLpnStock(params);
        if (lpnRow == null) {
            return new DataTable();
        }
        DataRow split = masterDaoHelper.selectOne("select lpn_id, src_lpn_id, org_lpn_id from bs_lpn_stock_split where lpn_id = :lpn_id", lpnRow);
        DataRow queryParams = DataRowImpl.create();
        // An LPN without a split row, or with an empty org_lpn_id, is its own root, so the tree
        // holds only it and the LPNs split from it.
        queryParams.setString("org_lpn_id", split == null || split.notExistsOrIsEmpty("org_lpn_id")
                ? lpnRow.getString("lpn_id") : split.getString("org_lpn_id"));
        // Every LPN of the family is returned: the root itself and all rows whose split record
        // names the same root.
        String sql = "select b.lpn_id tree_node, a.src_lpn_id parent_tree_node, b.lpn_id, b.lpn, b.lpn_type, b.mtrl_code, m.mtrl_name, m.mtrl_desc, \n"
                + "b.init_lqty, b.lpn_qty, b.loc_stat, b.store_code, s.store_name, b.storeloc_code, b.created_date \n"
                + "from bs_lpn_stock b \n"
                + "left join bs_lpn_stock_split a on a.lpn_id = b.lpn_id \n"
                + "left join bs_mtrl m on m.org_code = b.org_code and m.mtrl_code = b.mtrl_code \n"
                + "left join bs_store s on s.org_code = b.org_code and s.store_code = b.store_code \n"
                + "where b.lpn_id = :org_lpn_id or a.org_lpn_id = :org_lpn_id \n"
                + "order by b.created_date";
        DataTable result = masterDaoHelper.select(sql, queryParams);
        // The root's parent is cleared so the result has exactly one top node, even if the root
        // has its own split row.
        result.forEach(row -> {
            if (row.getString("tree_node").equals(queryParams.getString("org_lpn_id"))) {
                row.setNull("parent_tree_node");
            }
        });
        return result;
    }

    /**
     * LPN合包树：LPN 所在包装树（bs_lpn_tree）从根节点起的全部包装节点，及包装内的库存LPN。
     */
    public DataTable bsGetStoreLpnMergeTree(DataRow params) {
        // Organisation and LPN are required.
        checkHelper.checkParams(params, new String[]{"org_code", "lpn"}, 3L);
        DataRow node = masterDaoHelper.selectOne("select * from bs_lpn_tree where org_code = :org_code and lpn = :lpn", params);
        if (node == null) {
            // When the LPN is not a tree node, the stock row's outer package ext_lpn is used as
            // the starting node.
            DataRow lpnRow = findLpnStock(params);
            // A stock row without ext_lpn, or no stock row at all, returns an empty table.
            if (lpnRow == null || lpnRow.notExistsOrIsEmpty("ext_lpn")) {
                return new DataTable();
            }
            node = masterDaoHelper.selectOne("select * from bs_lpn_tree where org_code = :org_code and lpn = :ext_lpn", lpnRow);
            if (node == null) {
                return new DataTable();
            }
        }
        // Climbs parent by parent; a parent that cannot be found stops the climb at the highest
        // node reached.
        while (node.existsAndNotEmpty("parent_tree_node")) {
            DataRow parent = masterDaoHelper.selectOne("select * from bs_lpn_tree where tree_node = :parent_tree_node", node);
            if (parent == null) {
                break;
            }
            node = parent;
        }
        // The whole tree below the root reached is returned, not only the branch of the scanned
        // LPN.
        return getLpnTreeRows(node);
    }

    /**
     * 包装LPN的扩展信息：包装树（alpn 为根）下的包装节点(flg 0)和库存LPN
     * （flg 1 在库、2 出库）。
     */
    public DataTable bsGetExtInfo(DataRow params) {
        DataRow queryParams = DataRowImpl.create();
        // "a"-prefixed names win over plain ones.
        queryParams.setString("org_code", params.existsAndNotEmpty("aorg_code") ? params.getString("aorg_code") : params.getString("org_code"));
        queryParams.setString("lpn", params.existsAndNotEmpty("alpn") ? params.getString("alpn") : params.getString("lpn"));
        // The given LPN is used as the root directly; there is no upward climb as in
        // bsGetStoreLpnMergeTree.
        DataRow node = masterDaoHelper.selectOne("select * from bs_lpn_tree where org_code = :org_code and lpn = :lpn", queryParams);
        return node == null ? new DataTable() : getLpnTreeRows(node);
    }

    private DataTable getLpnTreeRows(final DataRow rootNode) {
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", rootNode.getString("org_code"));
        // The root's node_path plus "%" matches the root and every node whose path starts with it,
        // that is, its whole subtree.
        queryParams.setString("node_path", rootNode.getString("node_path") + "%");
        // Package rows get blank stock columns and flg 0, so they share the column layout of the
        // stock rows added below; each node's parent is the node whose lpn equals its ext_lpn.
        DataTable result = masterDaoHelper.select("select t.tree_node, p.tree_node parent_tree_node, t.lpn, r.lpn_type, '' mtrl_code, '' mtrl_name, '' mtrl_desc, \n"
                + "null lpn_qty, '' store_code, '' store_name, t.node_level, t.node_path, 0 flg \n"
                + "from bs_lpn_tree t \n"
                + "left join bs_lpn_tree p on p.org_code = t.org_code and p.lpn = t.ext_lpn \n"
                + "left join bs_lpn_reg r on r.lpn = t.lpn \n"
                + "where t.org_code = :org_code and t.node_path like :node_path \n"
                + "order by t.node_level, t.tree_node", queryParams);
        // A stock LPN hangs under the package its ext_lpn names, one level below it; flg is 1 when
        // loc_stat is 1 and 2 otherwise.
        DataTable stocks = masterDaoHelper.select("select s.lpn_id tree_node, t.tree_node parent_tree_node, s.lpn, s.lpn_type, s.mtrl_code, m.mtrl_name, m.mtrl_desc, \n"
                + "s.lpn_qty, s.store_code, st.store_name, t.node_level + 1 node_level, t.node_path, \n"
                + "case when s.loc_stat = 1 then 1 else 2 end flg \n"
                + "from bs_lpn_tree t \n"
                + "inner join bs_lpn_stock s on s.org_code = t.org_code and s.ext_lpn = t.lpn \n"
                + "left join bs_mtrl m on m.org_code = s.org_code and m.mtrl_code = s.mtrl_code \n"
                + "left join bs_store st on st.org_code = s.org_code and st.store_code = s.store_code \n"
                + "where t.org_code = :org_code and t.node_path like :node_path \n"
                + "order by s.lpn", queryParams);
        // Package rows come first, by level and node, then stock rows by LPN.
        result.addRows(stocks.getRows());
        return result;
    }

    /**
     * The stock row of an LPN, looked up by lpn_id or by org_code and lpn (with or without the
     * a prefix); null when none.
     */
    private DataRow findLpnStock(final DataRow params) {
        DataRow queryParams = DataRowImpl.create();
        // alpn_id wins over lpn_id; when either is given, organisation and LPN are ignored.
        String lpnId = params.existsAndNotEmpty("alpn_id") ? params.getString("alpn_id") : DataRowUtils.getStringOrDef(params, "lpn_id", "");
        if (StringUtils.isNotEmpty(lpnId)) {
            queryParams.setString("lpn_id", lpnId);
            // The lookup by id returns the single matching stock row or null.
            return masterDaoHelper.selectOne("select * from bs_lpn_stock where lpn_id = :lpn_id", queryParams);
        }
        queryParams.setString("org_code", params.existsAndNotEmpty("aorg_code") ? params.getString("aorg_code") : params.getString("org_code"));
        queryParams.setString("lpn", params.existsAndNotEmpty("alpn") ? params.getString("alpn") : params.getString("lpn"));
        // Without an id, organisation and LPN become required.
        checkHelper.checkParams(queryParams, new String[]{"org_code", "lpn"}, 3L);
        DataTable rows = masterDaoHelper.select("select * from bs_lpn_stock where org_code = :org_code and lpn = :lpn order by created_date desc", queryParams);
        // The same LPN text can have several stock rows; the newest by created_date is taken.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 库存信息查询(扫描LPN)：在 params 中放入查询到的信息。
     * 有库存时 info=1，ds_lpn 为库存行，m5 为最后一次出库记录，m4 为出库记录列表，
     * m1 为收料记录，mes1 为最后一次上料记录(没有的为空)，ds_sn 为SN树，info_map 为盘点锁定信息；
     * 无库存但有收料记录时 info=2，m1 为收料记录；都没有时 info=0。找到时返回 is_ok=y。
     */
    public DataRow bsGetLpnInfo(DataRow params) {
        // Organisation and LPN are required.
        checkHelper.checkParams(params, new String[]{"aorg_code", "alpn"}, 3L);
        DataRow result = DataRowImpl.create();
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", params.getString("aorg_code"));
        queryParams.setString("lpn", params.getString("alpn"));

        DataRow receipt = null;
        // Receipt rows are read only when WMS is enabled, newest ro_date first.
        if (grantHelper.enableWms()) {
            DataTable dsRo = masterDaoHelper.select("select * from wms_ro_lpn_dt where org_code = :org_code and lpn = :lpn order by ro_date desc", queryParams);
            receipt = dsRo.isEmpty() ? null : dsRo.get(0);
        }
        // Only organisation and LPN are passed, so the lookup is by LPN text and takes the newest
        // stock row.
        DataRow dsLpn = findLpnStock(queryParams);
        if (dsLpn != null) {
            // Results are written into the caller's params; the returned row carries only is_ok.
            params.setInt("info", 1);
            // These keys are cleared first so values left in params from an earlier call do not
            // survive.
            params.setNull("m1", "m3", "m5", "mes1", "qm3", "qm4", "qm5");
            params.setObject("ds_lpn", dsLpn);
            // All issue records come in m4 newest first; the newest one alone also goes to m5.
            DataTable dsMnLpn = masterDaoHelper.select("select * from bs_mn_lpn where lpn_id = :lpn_id order by mn_inc desc", dsLpn);
            params.setObject("m4", dsMnLpn);
            if (dsMnLpn.isNotEmpty()) {
                params.setObject("m5", dsMnLpn.get(0));
            }
            if (receipt != null) {
                params.setObject("m1", receipt);
            }
            // The last loading record is read only when MES is enabled.
            if (grantHelper.enableMes()) {
                DataTable dsLd = masterDaoHelper.select("select a.*, u.user_name ld_name from mes_mo_mtrl_ld a \n"
                        + "left join ims_user u on u.user_code = a.ld_by where a.lpn_id = :lpn_id order by a.ld_inc desc", dsLpn);
                if (dsLd.isNotEmpty()) {
                    params.setObject("mes1", dsLd.get(0));
                }
            }
            params.setObject("ds_sn", masterDaoHelper.select("select sn_tree_node tree_node, null parent_tree_node, lpn, node_level \n"
                    + "from bs_sn_tree where org_code = :org_code and lpn = :lpn", queryParams));
            DataRow lockParams = DataRowImpl.create();
            lockParams.setString("aorg_code", dsLpn.getString("org_code"));
            lockParams.setString("alpn_id", dsLpn.getString("lpn_id"));
            // Lock information is looked up only when WMS is enabled; otherwise info_map is an
            // empty row.
            params.setObject("info_map", grantHelper.enableWms() ? getLpnLockInfo(lockParams) : DataRowImpl.create());
            result.setString("is_ok", "y");
        } else if (receipt != null) {
            params.setInt("info", 2);
            params.setObject("m1", receipt);
            result.setString("is_ok", "y");
        } else {
            // With neither stock nor receipt, info is 0 and is_ok is "n".
            params.setInt("info", 0);
            result.setString("is_ok", "n");
        }
        return result;
    }

    /**
     * LPN最后一次出库记录（bs_mn_lpn 中 mn_inc 最大的一行，附带库存的外包装 ext_lpn），没有时返回 null。
     * 参数 alpn_id，可选 aorg_code。
     */
    public DataRow bsGetLpnLastMnInfo(DataRow inParam) {
        // alpn_id is required; aorg_code only narrows the search when given.
        checkHelper.checkParams(inParam, "alpn_id", 3L);
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("lpn_id", inParam.getString("alpn_id"));
        String sql = "select a.*, b.ext_lpn from bs_mn_lpn a \n"
                + "left join bs_lpn_stock b on b.lpn_id = a.lpn_id \n"
                + "where a.lpn_id = :lpn_id \n";
        if (inParam.existsAndNotEmpty("aorg_code")) {
            queryParams.setString("org_code", inParam.getString("aorg_code"));
            sql += "and a.org_code = :org_code \n";
        }
        sql += "order by a.mn_inc desc";
        // selectTop with 1 and "mn_inc desc" returns the newest issue record, with the stock's
        // ext_lpn joined in.
        DataTable rows = masterDaoHelper.selectTop(sql, queryParams, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 盘点锁定查询 - LPN(aorg_code, alpn_id)：is_lock、ts_code、ts_lock_date。
     * 组织参数 bsp070 为 1(静态)时先看 LPN 本身的锁定，再按 LPN 的物料/仓库/客户/储位/SKU 匹配盘点范围锁定；
     * 否则(动态)LPN 有锁定且盘点单为循环盘点或已结束，或已盘点且有差异时为锁定。
     */
    public DataRow getLpnLockInfo(DataRow params) {
        checkHelper.checkParams(params, "aorg_code", 3L);
        checkHelper.checkParams(params, "alpn_id", 1L);
        // Strips the "a" prefix so the queries can bind org_code and lpn_id.
        DataRow queryParams = BsUtils.removeColumnCodePrefixA(params, "org_code", "lpn_id");
        // An empty lpn_id, or an organisation without any count header whose ts_stat differs from
        // 4, is reported as not locked without further queries.
        if (queryParams.existsAndIsEmpty("lpn_id") || !masterDaoHelper.hasData(
                "select 1 from wms_ts_hd where org_code = :org_code and ts_stat <> 4", queryParams)) {
            return getTsNotLockResult();
        }
        // bsp070 equal to 1 selects the static lock rules below; any other value uses the dynamic
        // rules.
        int bsp070 = bsOrgPrmService.getInt(queryParams.getString("org_code"), "bsp070", true);
        if (1 == bsp070) {
            // Static mode: a lock row naming this LPN wins outright.
            DataRow lockRow = masterDaoHelper.selectOne("select org_code, ts_code, created_date from wms_ts_lock where lpn_id = :lpn_id", queryParams);
            if (lockRow != null) {
                return getTsLockResult(lockRow);
            }
            DataRow lpnRow = masterDaoHelper.selectOne("select a.org_code, a.lpn_id, a.mtrl_code, a.store_code, a.cust_code, a.storeloc_code, \n"
                    + "b.storesub_code, b.storerack_code, a.sku_code from bs_lpn_stock a \n"
                    + "left join bs_storeloc b on a.storeloc_code = b.storeloc_code and a.org_code = b.org_code and a.store_code = b.store_code \n"
                    + "where a.lpn_id = :lpn_id", queryParams);
            if (lpnRow == null) {
                return getTsNotLockResult();
            }
            // The stock row is found by lpn_id alone, so the organisation is reset to the
            // requested one before matching scope locks.
            lpnRow.setString("org_code", queryParams.getString("org_code"));
            // Otherwise a scope lock whose dimensions cover the stock's material, store, customer,
            // location and SKU locks it.
            DataRow scopeLock = masterDaoHelper.selectOne(getTsScopeLockSql(lpnRow), lpnRow);
            return scopeLock == null ? getTsNotLockResult() : getTsLockResult(scopeLock);
        }
        // Dynamic mode needs a lock row for the LPN; only the first one found is examined.
        DataTable lockTable = masterDaoHelper.select("select org_code, ts_code, created_date from wms_ts_lock where lpn_id = :lpn_id", queryParams);
        if (lockTable.isEmpty()) {
            return getTsNotLockResult();
        }
        DataRow lockRow = lockTable.get(0);
        // These two values are bound as parameters: the lock holds when its count header has
        // ts_type 1 or ts_stat 3.
        lockRow.setInt("ts_type", 1);
        lockRow.setInt("ts_stat", 3);
        if (masterDaoHelper.hasData("select 1 from wms_ts_hd where org_code = :org_code and ts_code = :ts_code \n"
                + "and (ts_type = :ts_type or ts_stat = :ts_stat)", lockRow)) {
            return getTsLockResult(lockRow);
        }
        lockRow.setString("lpn_id", queryParams.getString("lpn_id"));
        // Otherwise it holds only when this LPN was counted in that count (ts_lpn_stat 1) with a
        // non-zero difference.
        if (masterDaoHelper.hasData("select 1 from wms_ts_lpn_dt where org_code = :org_code and ts_code = :ts_code \n"
                + "and lpn_id = :lpn_id and ts_lpn_stat = 1 and diff_qty <> 0", lockRow)) {
            return getTsLockResult(lockRow);
        }
        return getTsNotLockResult();
    }

    /**
     * 盘点锁定查询 - 物料(收料前)：按 aorg_code、amtrl_code、astore_code 及可选的
     * astoresub_code、astorerack_code、astoreloc_code、acust_code、asku_code 匹配盘点范围锁定，仅静态锁定模式有效。
     */
    public DataRow getMtrlLockInfoForRo(DataRow params) {
        String[] columns = new String[]{"org_code", "mtrl_code", "store_code", "storesub_code", "storerack_code", "storeloc_code", "cust_code", "sku_code"};
        // Organisation, material and store are required; the other dimensions are optional.
        checkHelper.checkParams(params, new String[]{"aorg_code", "amtrl_code", "astore_code"}, 2L);
        // Strips the "a" prefix from all eight names in one step.
        DataRow queryParams = BsUtils.removeColumnCodePrefixA(params, columns);
        // No count header other than ts_stat 4 in the organisation means no lock.
        if (!masterDaoHelper.hasData("select 1 from wms_ts_hd where org_code = :org_code and ts_stat <> 4", queryParams)) {
            return getTsNotLockResult();
        }
        // Scope locks are only used in static mode; in dynamic mode a material before receipt is
        // never locked.
        if (1 != bsOrgPrmService.getInt(queryParams.getString("org_code"), "bsp070", true)) {
            return getTsNotLockResult();
        }
        // The same scope SQL as for LPNs is built from whichever dimensions were given.
        DataRow scopeLock = masterDaoHelper.selectOne(getTsScopeLockSql(queryParams), queryParams);
        return scopeLock == null ? getTsNotLockResult() : getTsLockResult(scopeLock);
    }

    /**
     * Scope locks carry no lpn_id; an empty scope column matches every value, and a dimension the
     * stock lacks matches only locks that leave it empty.
     */
    private String getTsScopeLockSql(final DataRow lpnRow) {
        // Scope locks are the rows without lpn_id, within the organisation.
        StringBuilder sql = new StringBuilder("select ts_code, created_date from wms_ts_lock where lpn_id is null and org_code = :org_code ");
        for (String column : new String[]{"mtrl_code", "store_code", "cust_code", "storeloc_code", "storesub_code", "storerack_code", "sku_code"}) {
            // A given dimension matches locks that leave it null or name the same value; only SQL
            // null works as a wildcard here, an empty string does not.
            if (lpnRow.existsAndNotEmpty(column)) {
                sql.append(" and (").append(column).append(" is null or ").append(column).append(" = :").append(column).append(") ");
            } else {
                // A dimension the row lacks matches only locks with that column null. Example:
                // material M and store S with no customer gives "(mtrl_code is null or mtrl_code =
                // :mtrl_code) ... and cust_code is null ...".
                sql.append(" and ").append(column).append(" is null ");
            }
        }
        return sql.toString();
    }

    private DataRow getTsLockResult(final DataRow lockRow) {
        DataRow result = DataRowImpl.create();
        // The lock date is the lock row's created_date.
        result.setString("is_lock", "y");
        result.setObject("ts_code", lockRow.getObject("ts_code"));
        result.setObject("ts_lock_date", lockRow.getObject("created_date"));
        return result;
    }

    private DataRow getTsNotLockResult() {
        // ts_code and ts_lock_date are always present, as null, so callers can read the same three
        // keys in both cases.
        DataRow result = DataRowImpl.create();
        result.setString("is_lock", "n");
        result.setNull("ts_code");
        result.setNull("ts_lock_date");
        return result;
    }

    /**
     * 工单能否备PCB(pcb_tag 1 可以、2 不可以)。正反面分开生产的SMT工单（同一主计划、同阶段，
     * 板面为正面或反面）只在一面备PCB：已有一面领用了PCB时为该面；否则为主计划的板面生产顺序
     * 的首面；未指定顺序时为排程最早的工单的板面。其它工单都可以备。
     */
    public DataRow bsGetPcbCanUseTag(DataRow params) {
        DataRow result = DataRowImpl.create();
        // mtrl_spcl 4 selects the materials counted as PCB issued; the plan's first-side setting
        // is taken into account.
        result.setInt("pcb_tag", canUseSideMtrl(params, 4, true) ? 1 : 2);
        return result;
    }

    /**
     * 工单能否备辅料(aux_tag 1 可以、2 不可以)。正反面分开生产的SMT工单只在一面备辅料：
     * 已有一面领用了辅料时为该面，否则为排程最早的工单的板面。
     */
    public DataRow bsGetAuxCanUseTag(DataRow params) {
        DataRow result = DataRowImpl.create();
        // mtrl_spcl 5 selects the materials counted as auxiliary issued; the plan's first-side
        // setting is not used.
        result.setInt("aux_tag", canUseSideMtrl(params, 5, false) ? 1 : 2);
        return result;
    }

    private boolean canUseSideMtrl(final DataRow params, final int mtrlSpcl, final boolean byFirstBomSide) {
        // Organisation and order are required.
        checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code"}, 3L);
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", params.getString("aorg_code"));
        queryParams.setString("mo_code", params.getString("amo_code"));
        // The inner join to bs_mo_smt means an order without SMT data yields null here and may
        // always use the material.
        DataRow moRow = masterDaoHelper.selectOne("select a.org_code, a.mo_code, a.wplan_code, a.phase_code, a.created_date, c.bom_side, d.first_bom_side \n"
                + "from bs_mo a \n"
                + "inner join bs_mo_smt c on c.org_code = a.org_code and c.mo_code = a.mo_code \n"
                + "left join bs_wplan d on d.org_code = a.org_code and d.wplan_code = a.wplan_code \n"
                + "where a.org_code = :org_code and a.mo_code = :mo_code", queryParams);
        // No plan, or a side other than 1 or 2, also means no restriction.
        if (moRow == null || moRow.notExistsOrIsEmpty("wplan_code") || !(1 == moRow.getInt("bom_side") || 2 == moRow.getInt("bom_side"))) {
            return true;
        }
        moRow.setInt("mtrl_spcl", mtrlSpcl);
        // Sibling orders share plan, phase and side group (1 or 2), are not cancelled and are not
        // part of a complex order; they are ordered by scheduled start, then creation.
        DataTable sideMos = masterDaoHelper.select("select a.mo_code, c.bom_side, d.pbdate, \n"
                + "(select sum(x.lpn_init_qty - x.bk_qty) from bs_mn_lpn x inner join bs_mtrl y on y.org_code = x.org_code and y.mtrl_code = x.mtrl_code \n"
                + " where x.org_code = a.org_code and x.mn_code = a.mo_code and y.mtrl_spcl = :mtrl_spcl) mp_qty \n"
                + "from bs_mo a \n"
                + "inner join bs_mo_smt c on c.org_code = a.org_code and c.mo_code = a.mo_code \n"
                + "left join bs_mo_sched d on d.org_code = a.org_code and d.mo_code = a.mo_code \n"
                + "where a.org_code = :org_code and a.wplan_code = :wplan_code and a.phase_code = :phase_code \n"
                + "and a.is_cancel = 'n' and a.complex_mo_code is null and c.bom_side in (1, 2) \n"
                + "order by d.pbdate, a.created_date", moRow);
        int side = 0;
        // The first sibling in schedule order that already has a positive issued quantity fixes
        // the side.
        for (DataRow row : sideMos.getRows()) {
            if (row.existsAndNotEmpty("mp_qty") && NumberUtils.greater(row.getNumeric("mp_qty"), BigDecimal.ZERO)) {
                side = row.getInt("bom_side");
                break;
            }
        }
        // For PCB only, the plan's first_bom_side decides next, when it is 1 or 2.
        if (side == 0 && byFirstBomSide && moRow.existsAndNotEmpty("first_bom_side")
                && (1 == moRow.getInt("first_bom_side") || 2 == moRow.getInt("first_bom_side"))) {
            side = moRow.getInt("first_bom_side");
        }
        // Otherwise the earliest scheduled sibling's side decides. Example: A on side 1 scheduled
        // first and B on side 2, nothing issued, plan first side 2: PCB goes to B, auxiliary
        // material to A.
        if (side == 0 && sideMos.isNotEmpty()) {
            side = sideMos.get(0).getInt("bom_side");
        }
        // With no side decided, every order may use the material.
        return side == 0 || side == moRow.getInt("bom_side");
    }


    /*********************************************************仓储、备件、工装**************************************************************/

    /**
     * 物料上架货位检查：物料在该仓库维护了指定货位(bs_storeloc_mtrl 指定类型 1 指定、2 指定+默认)时，
     * 只能放在这些货位；未维护指定货位时不受限制。参数带前缀 a：aorg_code、amtrl_code、astore_code、astoreloc_code。
     */
    public void bsCheckMtrlStoreloc(DataRow params) {
        // All four a-prefixed inputs are required.
        checkHelper.checkParams(params, new String[]{"aorg_code", "amtrl_code", "astore_code", "astoreloc_code"}, 3L);
        DataRow queryParams = BsUtils.removeColumnCodePrefixA(params, "org_code", "mtrl_code", "store_code", "storeloc_code");
        // Only location rows of storeloc_class 1 or 2 restrict a material.
        String sql = "select storeloc_code from bs_storeloc_mtrl \n"
                + "where org_code = :org_code and mtrl_code = :mtrl_code and store_code = :store_code \n"
                + "and storeloc_class in (1, 2)";
        DataTable dsStoreloc = masterDaoHelper.select(sql, queryParams);
        // A material without such rows in this store may go to any location.
        if (dsStoreloc.isEmpty()) {
            return;
        }
        // The location must equal one of the listed ones exactly.
        boolean designated = dsStoreloc.stream()
                .anyMatch(row -> StringUtils.equals(row.getString("storeloc_code"), queryParams.getString("storeloc_code")));
        if (!designated) {
            // The message names the location class, then the material, store and location with
            // their values.
            throw new BusinessException(messageHelper.getColumn("storeloc_class") + messageHelper.get("common.colon")
                    + checkHelper.getColumnNameAndValue(queryParams, "mtrl_code", "store_code", "storeloc_code"));
        }
    }

    /**
     * 检查仓库存在且启用，返回仓库行。
     */
    public DataRow checkStoreCode(DataRow params) {
        DataRow storeParams = DataRowImpl.create();
        // Only org_code and store_code are passed on, so other columns in params do not narrow the
        // lookup.
        BsUtils.setColumnCodeAndValueFromRow(storeParams, params, "org_code", "store_code");
        return checkHelper.checkData("bs_store", storeParams, 9L);
    }

    /**
     * 清零工单(org_code、mo_code)在虚拟仓(bs_vm_stock)中的剩余数量。
     */
    @MasterTransactional
    public void clearVirtuallyStock(DataRow params) {
        // Organisation and order are required; the order is matched against ref_code.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        String sql = "select vm_stock_id, vm_qty from bs_vm_stock \n"
                + "where org_code = :org_code and ref_code = :mo_code and vm_qty > 0";
        // Only rows with a positive vm_qty are cleared; none found means nothing is written.
        DataTable dsVmStock = masterDaoHelper.select(sql, params);
        if (dsVmStock.isEmpty()) {
            return;
        }
        List<DataRow> updateList = new ArrayList<>();
        dsVmStock.forEach(row -> {
            DataRow updateRow = DataRowImpl.create();
            // Each update carries the row id and the current quantity under old_ names, as the
            // other updates in this class do.
            updateRow.setObject("old_vm_stock_id", row.getObject("vm_stock_id"));
            updateRow.setObject("old_vm_qty", row.getObject("vm_qty"));
            updateRow.setNumeric("vm_qty", BigDecimal.ZERO);
            updateList.add(updateRow);
        });
        // All rows go to updateTable in one call, inside the method's transaction.
        masterDaoHelper.updateTable("bs_vm_stock", updateList);
    }

    /**
     * 取备件(org_code + spare_code，飞达时 spare_code 缺省取 feeder_code)：返回行的 dsspare 为备件信息
     * (bs_spare 加型号 smd_name、smd_type、smd_mg_type 等)，不存在时为 null。
     */
    public DataRow bsGetSpareDataRow(DataRow inParam) {
        checkHelper.checkParams(inParam, "org_code", 3L);
        DataRow params = DataRowImpl.create();
        params.setString("org_code", inParam.getString("org_code"));
        // For feeders the code arrives as feeder_code, so it is used when spare_code is empty.
        params.setString("spare_code", inParam.existsAndNotEmpty("spare_code") ? inParam.getString("spare_code")
                : inParam.getString("feeder_code"));
        DataRow result = DataRowImpl.create();
        // dsspare is always present in the result, null when nothing is found.
        result.setObject("dsspare", null);
        // Without a code there is no query at all.
        if (params.notExistsOrIsEmpty("spare_code")) {
            return result;
        }
        // The model columns come from a left join, so a spare without a model still returns with
        // those columns null.
        String sql = "select a.*, b.smd_name, b.smtype_code, b.smd_type, b.smd_mg_type, b.munit, b.smd_rp_type \n"
                + "from bs_spare a \n"
                + "left join bs_spare_md b on a.org_code = b.org_code and a.smd_code = b.smd_code \n"
                + "where a.org_code = :org_code and a.spare_code = :spare_code";
        result.setObject("dsspare", masterDaoHelper.selectOne(sql, params));
        return result;
    }

    /**
     * 备件使用次数、天数检查：dsspare 备件行，dsSmd 备件型号行，asmd_type 指定时型号类型须相同。
     * 超过报废或保养的次数、天数时抛出；达到预警(fw_)次数、天数时返回 warnmsg。
     */
    public DataRow bsCheckSpareTimesAndDays(DataRow inParams) {
        // The spare row and the model row are both required.
        checkHelper.checkParams(inParams, new String[]{"dsspare", "dssmd"}, 3L);
        DataRow dsSpare = inParams.getObject("dsspare", DataRow.class);
        DataRow dsSmd = inParams.getObject("dssmd", DataRow.class);
        // When asmd_type is given, the model's smd_type must equal it, checked by
        // checkHelper.checkStat.
        if (inParams.existsAndNotEmpty("asmd_type")) {
            checkHelper.checkStat(dsSmd, "smd_code", "smd_type", inParams.getInt("asmd_type"));
        }
        DataRow result = DataRowImpl.create();
        // warnmsg is null when no warning level is reached.
        result.setString("warnmsg", checkTimesAndDays(dsSpare, dsSmd, "spare_code"));
        return result;
    }

    /**
     * 工装使用次数、天数检查：dsMtool 工装行，dsMmd 工装型号行，ammd_type 指定时型号类型须相同。规则同备件。
     */
    public DataRow bsCheckMtoolTimesAndDays(DataRow inParams) {
        // Same shape as the spare check, using the tool and tool-model rows.
        checkHelper.checkParams(inParams, new String[]{"dsmtool", "dsmmd"}, 3L);
        DataRow dsMtool = inParams.getObject("dsmtool", DataRow.class);
        DataRow dsMmd = inParams.getObject("dsmmd", DataRow.class);
        // When ammd_type is given, the model's mmd_type must equal it.
        if (inParams.existsAndNotEmpty("ammd_type")) {
            checkHelper.checkStat(dsMmd, "mmd_code", "mmd_type", inParams.getInt("ammd_type"));
        }
        DataRow result = DataRowImpl.create();
        // The shared check names the tool by mtool_code in its messages.
        result.setString("warnmsg", checkTimesAndDays(dsMtool, dsMmd, "mtool_code"));
        return result;
    }

    /**
     * 报废：累计次数 tot_used_times、建档天数；保养：保养后次数 uk_used_times、距上次保养(无则入库/建档)天数。
     * 型号上的限值为 0 或空时不检查。
     */
    private String checkTimesAndDays(final DataRow dsEam, final DataRow dsMd, final String codeColumn) {
        Date now = masterDaoHelper.getServerDateTime();
        // Without created_date the age starts now, giving 0 days.
        Date createdDate = dsEam.existsAndNotEmpty("created_date") ? dsEam.getDate("created_date") : now;
        // The maintenance age runs from last_uk_date, else in_date, else the same start as the
        // scrap age.
        Date ukDate = dsEam.existsAndNotEmpty("last_uk_date") ? dsEam.getDate("last_uk_date")
                : (dsEam.existsAndNotEmpty("in_date") ? dsEam.getDate("in_date") : createdDate);
        DataRow usedRow = DataRowImpl.create();
        usedRow.setString(codeColumn, dsEam.getString(codeColumn));
        // Missing counters count as 0.
        usedRow.setLong("tot_used_times", dsEam.existsAndNotEmpty("tot_used_times") ? dsEam.getLong("tot_used_times") : 0L);
        usedRow.setLong("uk_used_times", dsEam.existsAndNotEmpty("uk_used_times") ? dsEam.getLong("uk_used_times") : 0L);
        // Day counts come from CoreUtils.differenceOfDays between the start date and the server
        // time.
        usedRow.setLong("scrap_days", CoreUtils.differenceOfDays(createdDate, now));
        usedRow.setLong("uk_days", CoreUtils.differenceOfDays(ukDate, now));

        // Each line gives the used value, the hard limit on the model row and the warning limit on
        // the model row.
        String[][] limits = {
                {"tot_used_times", "scrap_warn_times", "fw_scrap_warn_times"},
                {"scrap_days", "scrap_warn_days", "fw_scrap_warn_days"},
                {"uk_used_times", "uk_warn_times", "fw_uk_warn_times"},
                {"uk_days", "uk_warn_days", "fw_uk_warn_days"}};
        List<String> warnList = new ArrayList<>();
        for (String[] limit : limits) {
            long used = usedRow.getLong(limit[0]);
            long max = dsMd.existsAndNotEmpty(limit[1]) ? dsMd.getLong(limit[1]) : 0L;
            // Reaching a hard limit throws at once, so later limits are not checked; a limit of 0
            // or empty is skipped.
            if (max > 0 && used >= max) {
                throw new BusinessException(checkHelper.getColumnNameAndValue(usedRow, codeColumn, limit[0])
                        + " >= " + checkHelper.getColumnNameAndValue(dsMd, limit[1]));
            }
            long warn = dsMd.existsAndNotEmpty(limit[2]) ? dsMd.getLong(limit[2]) : 0L;
            // Example: uk_used_times 95, uk_warn_times 100 and fw_uk_warn_times 90 do not throw
            // but add one warning line.
            if (warn > 0 && used >= warn) {
                warnList.add(checkHelper.getColumnNameAndValue(usedRow, codeColumn, limit[0])
                        + " >= " + checkHelper.getColumnNameAndValue(dsMd, limit[2]));
            }
        }
        // Warning lines are joined with line breaks.
        return warnList.isEmpty() ? null : String.join("\n", warnList);
    }

    /**
     * 物料两个 SKU(afm_sku_code 现有、ato_sku_code 需求)按 SKU 类型比较，返回取值不同的类型
     * (sku_type_code、to_sku_type_value、fm_sku_type_value)。需求 SKU 为空或两者相同时返回空表，即兼容。
     */
    public DataTable bsGetDiffSkuValue(DataRow params) {
        // Organisation and material are required.
        checkHelper.checkParams(params, new String[]{"aorg_code", "amtrl_code"}, 3L);
        // No target SKU, or the same SKU on both sides, means compatible, and no query runs.
        if (params.notExistsOrIsEmpty("ato_sku_code")
                || StringUtils.equals(params.getString("ato_sku_code"), params.getString("afm_sku_code"))) {
            return new DataTable();
        }
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", params.getString("aorg_code"));
        queryParams.setString("mtrl_code", params.getString("amtrl_code"));
        queryParams.setString("to_sku_code", params.getString("ato_sku_code"));
        // A missing current SKU is bound as an empty code, which matches no row, so every type of
        // the target SKU counts as different.
        queryParams.setString("fm_sku_code", DataRowUtils.getStringOrDef(params, "afm_sku_code", ""));
        // Only types of the target SKU are compared; a type the current SKU lacks is returned with
        // fm_sku_type_value null. Example: target colour red and size L, current colour red, gives
        // one row for size.
        String sql = "select t.sku_type_code, t.sku_type_value to_sku_type_value, f.sku_type_value fm_sku_type_value \n"
                + "from bs_mtrl_sku_dt t \n"
                + "left join bs_mtrl_sku_dt f on f.org_code = t.org_code and f.mtrl_code = t.mtrl_code \n"
                + "and f.sku_code = :fm_sku_code and f.sku_type_code = t.sku_type_code \n"
                + "where t.org_code = :org_code and t.mtrl_code = :mtrl_code and t.sku_code = :to_sku_code \n"
                + "and (f.sku_type_value is null or f.sku_type_value <> t.sku_type_value) \n"
                + "order by t.sku_type_code";
        return masterDaoHelper.select(sql, queryParams);
    }

    /*********************************************************基础资料取数**************************************************************/

    /**
     * 取阶段参数(org_code、phase_code、phase_prm_code)，必须存在。
     */
    public DataRow getPhasePrmByPhaseCode(DataRow params) {
        // The model and check type travel inside the row, as this checkData overload expects.
        DataRow phasPrmParams = DataRowImpl.create();
        phasPrmParams.setString("model_code", "bs_phase_prm");
        phasPrmParams.setLong("check_type", 1L);
        phasPrmParams.setString("org_code", params.getString("org_code"));
        phasPrmParams.setString("phase_code", params.getString("phase_code"));
        phasPrmParams.setString("phase_prm_code", params.getString("phase_prm_code"));
        return checkHelper.checkData(phasPrmParams);
    }

    /**
     * 取客户(cust_code)，必须存在。
     */
    public DataRow getCustByCustCode(DataRow params) {
        // Only cust_code is passed on, with the model name and check type for checkData.
        DataRow custParams = DataRowImpl.create();
        custParams.setString("model_code", "bs_cust");
        custParams.setLong("check_type", 1L);
        custParams.setString("cust_code", params.getString("cust_code"));
        return checkHelper.checkData(custParams);
    }

    /**
     * 客户的FIFO规则属于该生产单的FIFO规则：fl_rule 工单规则、cust_code 客户；
     * 返回 belong_cust(y/n) 与 bs_cust 客户行(属于时)。
     */
    public DataRow checkCustFifoRuleBelongMoFifoRuleMethod(DataRow params) {
        DataRow result = new DataRowImpl();
        // The order's rule is read as an int and compared with the customer's fifo_rule.
        int moFlRule = params.getInt("fl_rule");
        // Defaults: not belonging, and no customer row.
        result.setString("belong_cust", "n");
        result.setObject("bs_cust", null);
        // 根据客户编码获取客户FIFO规则
        if (params.existsAndNotEmpty("cust_code")) {
            // With a customer code, the customer must exist in checkData's terms before the
            // comparison.
            DataRow custRow = getCustByCustCode(params);
            // 如果客户的FIFO规则属于该生产单的FIFO规则则返回 y
            if (custRow.getInt("fifo_rule") == moFlRule) {
                result.setString("belong_cust", "y");
                result.setObject("bs_cust", custRow);
            }
        }
        return result;
    }

    /*********************************************************日历、班次、排程日期**************************************************************/

    private static final long MINUTE_MILLIS = 60L * 1000L;

    /**
     * Fixed 24-hour length used to push an end time past midnight.
     */
    private static final long DAY_MILLIS = 24L * 60L * MINUTE_MILLIS;

    /** 排程取日历时每次加载的天数，最多向后找的次数(约一年) */
    private static final int CAL_LOAD_DAYS = 31;

    /**
     * getValidPbPeDate gives up after this many passes, each loading CAL_LOAD_DAYS days, so about
     * 372 days ahead.
     */
    private static final int CAL_LOAD_TIMES = 12;

    /**
     * 对象日历时段：org_code、obj_type(1 车间、2 产线、3 工位、4 仓库)、obj_code、b_ofdate、e_ofdate。
     * 返回时段行 b_ofdate、e_ofdate、time_type(0 下班、1 上班、2 非生产、3 加班)、times(小时)、src_obj(0 无日历)，按开始时间排序。
     * 上班时段取日历(bs_cal，车间有自己的日历时用车间日历，否则用组织日历)中工作日的班次时段，
     * 产线指定了固定班次(fix_shift_code)时用固定班次；已审核的非生产计划从上班时段中扣出，已审核的加班另计。
     */
    public DataTable bsGetObjCalDataSet(DataRow params) {
        // Organisation, object type and both ends of the window are required.
        checkHelper.checkParams(params, new String[]{"org_code", "obj_type", "b_ofdate", "e_ofdate"}, 3L);
        Date bofDate = params.getDate("b_ofdate");
        Date eofDate = params.getDate("e_ofdate");
        DataTable result = new DataTable();
        // A window that does not start before it ends returns an empty table.
        if (!bofDate.before(eofDate)) {
            return result;
        }
        // Finds the workshop and any fixed shift that the object's calendar depends on.
        DataRow objRow = getCalObj(params);
        DataTable dsTmpCal = new DataTable();
        // 上班：班次跨零点时从前一天开始取
        Date dayFrom = CoreUtils.beforeOfDay(CoreUtils.truncateTime(bofDate), 1);
        // Calendar days run from the day before the window, so a shift that starts the evening
        // before and crosses midnight is included.
        List<DataRow> calDays = getCalDays(objRow, dayFrom, eofDate);
        for (DataRow calRow : calDays) {
            // Only days with cal_dtype 1 contribute shift times.
            if (1 != calRow.getInt("cal_dtype")) {
                continue;
            }
            DataRow shiftParams = DataRowImpl.create();
            shiftParams.setString("org_code", objRow.getString("org_code"));
            // A line's fixed shift overrides the calendar day's shift.
            shiftParams.setString("shift_code", objRow.existsAndNotEmpty("fix_shift_code")
                    ? objRow.getString("fix_shift_code") : calRow.getString("shift_code"));
            shiftParams.setDate("cal_date", calRow.getDate("cal_date"));
            // bsTranShift writes the day's time ranges into shiftParams under ds_shift_time, which
            // is read on the next line.
            bsTranShift(shiftParams);
            addCalRows(dsTmpCal, shiftParams.getObject("ds_shift_time", DataTable.class), 1);
        }
        // 非生产、加班
        addCalRows(dsTmpCal, getWorklvTimes(objRow, dayFrom, eofDate), 2);
        addCalRows(dsTmpCal, getWorkotTimes(objRow, dayFrom, eofDate), 3);
        // Sorting does not change the merge results below, because each merge sorts its own copy.
        bsSortObjLevel(dsTmpCal);

        // The filter compares text, so time_type is read back with getString and matched against
        // "1", "2" and "3".
        DataTable dsWork = bsMergerObj("1", dsTmpCal, "time_type");
        DataTable dsLeave = bsMergerObj("2", dsTmpCal, "time_type");
        DataTable dsOver = bsMergerObj("3", dsTmpCal, "time_type");
        List<long[]> leave = toRanges(dsLeave);
        List<long[]> work = toRanges(dsWork);
        // Working time is work minus leave. Example window 08:00–20:00, shift 08:00–17:00, leave
        // 12:00–13:00: type 1 is 08–12 and 13–17.
        addResultRows(result, subtractRanges(work, leave), 1, bofDate, eofDate);
        // Leave counts only where it overlaps working time: 12–13 above is type 2, and leave
        // outside the shift is dropped.
        addResultRows(result, intersectRanges(work, leave), 2, bofDate, eofDate);
        // Overtime counts only outside both: with overtime 17:00–19:00 above, type 3 is 17–19.
        addResultRows(result, subtractRanges(subtractRanges(toRanges(dsOver), work), leave), 3, bofDate, eofDate);
        // 下班：其余时间
        addResultRows(result, subtractRanges(Collections.singletonList(new long[]{bofDate.getTime(), eofDate.getTime()}), toRanges(result)), 0, bofDate, eofDate);
        // src_obj is 0 only when no calendar day was found at all, even if overtime produced time.
        result.forEach(row -> row.setInt("src_obj", calDays.isEmpty() ? 0 : 1));
        // The final rows are in start order, mixing all four types.
        result.getRows().sort(Comparator.comparing(row -> row.getDate("b_ofdate")));
        return result;
    }

    /**
     * 日历行排序：先按对象层级 obj_level(车间 1、产线 2、工位 3，缺省 0)，再按开始时间 b_ofdate、结束时间 e_ofdate。
     */
    public void bsSortObjLevel(DataTable params) {
        // Sorts the caller's table in place; rows without obj_level count as 0 and come first.
        params.getRows().sort(Comparator.<DataRowImpl>comparingInt(row -> row.existsAndNotEmpty("obj_level") ? row.getInt("obj_level") : 0)
                .thenComparing(row -> row.getDate("b_ofdate"))
                .thenComparing(row -> row.getDate("e_ofdate")));
    }

    /**
     * 合并时段：取 dsTmpCal 中 afiterColumn 列值为 afiterTxt 的行，把相交或相接的时段
     * (b_ofdate、e_ofdate)合并，返回合并后的时段行(含 afiterColumn)，按开始时间排序。
     */
    public DataTable bsMergerObj(String afiterTxt, DataTable dsTmpCal, String afiterColumn) {
        List<long[]> ranges = new ArrayList<>();
        // Only rows whose column, read as text, equals afiterTxt take part.
        dsTmpCal.stream().filter(row -> StringUtils.equals(afiterTxt, row.getString(afiterColumn)))
                .forEach(row -> ranges.add(new long[]{row.getDate("b_ofdate").getTime(), row.getDate("e_ofdate").getTime()}));
        DataTable result = new DataTable();
        // Overlapping and touching ranges merge: 08–10 and 10–12 become 08–12; empty ranges are
        // dropped.
        for (long[] range : mergeRanges(ranges)) {
            DataRowImpl row = new DataRowImpl();
            row.setString(afiterColumn, afiterTxt);
            row.setDate("b_ofdate", new Date(range[0]));
            row.setDate("e_ofdate", new Date(range[1]));
            result.add(row);
        }
        return result;
    }

    /**
     * 班次转时段：org_code、shift_code、cal_date。按周模式的班次只取 cal_date 当天星期的时段；
     * 结束时分不晚于开始时分的时段跨到第二天。结果(b_ofdate、e_ofdate)放入 params 的 ds_shift_time。
     */
    public void bsTranShift(DataRow params) {
        // Organisation, shift and date are required.
        checkHelper.checkParams(params, new String[]{"org_code", "shift_code", "cal_date"}, 3L);
        // The shift must exist; its shift_type decides whether weekday rows are filtered.
        DataRow shiftRow = checkHelper.checkData("bs_shift", params, 1L);
        // Times are counted from midnight of cal_date, whatever time of day it carries.
        Date calDate = CoreUtils.truncateTime(params.getDate("cal_date"));
        DataRow queryParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(queryParams, params, "org_code", "shift_code");
        // The weekday number comes from BsUtils.dateToWeek and is used only when shift_type is 2.
        queryParams.setInt("wday", BsUtils.dateToWeek(calDate));
        String sql = "select seq, shift_b, shift_e, wday from bs_shift_dt \n"
                + "where org_code = :org_code and shift_code = :shift_code \n"
                + (2 == shiftRow.getInt("shift_type") ? "and wday = :wday \n" : "")
                + "order by seq";
        DataTable dsShiftTime = new DataTable();
        for (DataRow shiftDtRow : masterDaoHelper.select(sql, queryParams)) {
            // "HH:mm" is turned into minutes and added to that midnight.
            long begin = calDate.getTime() + toMinuteOfDay(shiftDtRow.getString("shift_b")) * MINUTE_MILLIS;
            long end = calDate.getTime() + toMinuteOfDay(shiftDtRow.getString("shift_e")) * MINUTE_MILLIS;
            // An end not after the start moves to the next day: 20:00–08:00 runs until 08:00 the
            // next morning, and 00:00–00:00 covers a full 24 hours.
            if (end <= begin) {
                end += DAY_MILLIS;
            }
            DataRowImpl timeRow = new DataRowImpl();
            timeRow.setDate("b_ofdate", new Date(begin));
            timeRow.setDate("e_ofdate", new Date(end));
            dsShiftTime.add(timeRow);
        }
        // The ranges are handed back inside params, not returned.
        params.setObject("ds_shift_time", dsShiftTime);
    }

    /**
     * 对象(org_code、obj_type、obj_code)在 b_ofdate 至 e_ofdate 的日历中安排的班次代码，按日期先后去重。
     */
    public List<String> getShiftList(DataRow param) {
        checkHelper.checkParams(param, new String[]{"org_code", "obj_type", "b_ofdate", "e_ofdate"}, 3L);
        // Resolves the workshop and fixed shift the same way as bsGetObjCalDataSet.
        DataRow objRow = getCalObj(param);
        Set<String> shiftSet = new LinkedHashSet<>();
        // Unlike bsGetObjCalDataSet, the days start on the window's own first day, not the day
        // before.
        for (DataRow calRow : getCalDays(objRow, CoreUtils.truncateTime(param.getDate("b_ofdate")), param.getDate("e_ofdate"))) {
            if (1 == calRow.getInt("cal_dtype")) {
                // A fixed shift replaces every working day's shift, so the list then holds that
                // single code.
                shiftSet.add(objRow.existsAndNotEmpty("fix_shift_code") ? objRow.getString("fix_shift_code") : calRow.getString("shift_code"));
            }
        }
        return new ArrayList<>(shiftSet);
    }

    /**
     * 把 bofTime 至 eofTime 按整点拆成小时段，依次加入 resultList(bof_date、eof_date、times 分钟)。
     */
    public void getHoursWorkTime(List<DataRow> resultList, final Date bofTime, final Date eofTime) throws ParseException {
        // A local formatter serves to cut a time down to its hour by formatting and parsing it
        // back.
        java.text.SimpleDateFormat hourFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH");
        Date begin = bofTime;
        // Nothing is added when bofTime is not before eofTime.
        while (begin.before(eofTime)) {
            // Example 08:20 to 10:05 gives 08:20–09:00 (40), 09:00–10:00 (60) and 10:00–10:05 (5).
            Date nextHour = new Date(hourFormat.parse(hourFormat.format(begin)).getTime() + 60L * MINUTE_MILLIS);
            Date end = nextHour.before(eofTime) ? nextHour : eofTime;
            DataRow row = DataRowImpl.create();
            row.setDate("bof_date", begin);
            row.setDate("eof_date", end);
            // times is in minutes, the millisecond difference divided by one minute.
            row.setNumeric("times", NumberUtils.divide(BigDecimal.valueOf(end.getTime() - begin.getTime()), BigDecimal.valueOf(MINUTE_MILLIS)));
            resultList.add(row);
            begin = end;
        }
    }

    /**
     * 有效开工时间：对象(org_code、obj_type、obj_code)在 bof_date 当时或之后最近的上班(含加班)时间。
     */
    public Date getVaildBofDate(DataRow params) {
        DataRow pbPeParams = DataRowImpl.create();
        // Note the different input name: bof_date here becomes b_ofdate for the scheduler.
        BsUtils.setColumnCodeAndValueFromRow(pbPeParams, params, "org_code", "obj_type", "obj_code");
        pbPeParams.setDate("b_ofdate", params.getDate("bof_date"));
        // With zero minutes to consume the result start is the first working instant at or after
        // bof_date.
        pbPeParams.setNumeric("pdt_times", BigDecimal.ZERO);
        return getValidPbPeDate(pbPeParams).getDate("result_pbdate");
    }

    /**
     * 按对象日历排程：从 b_ofdate 起，取最近的上班(含加班)时间为 result_pbdate，再消耗 pdt_times + add_times
     * 分钟的上班时间得到 result_pedate。work_all_ds、ds_work_count 为同一次排程中各次调用共用的时段缓存
     * (obj_key、b_ofdate、e_ofdate)与已加载截止时间(obj_key、load_edate)。
     */
    public DataRow getValidPbPeDate(DataRow param) {
        // Organisation, object type and start are required.
        checkHelper.checkParams(param, new String[]{"org_code", "obj_type", "b_ofdate"}, 3L);
        // Callers can pass their own cache tables, which are updated in place, so later calls for
        // the same object reuse the loaded ranges.
        DataTable workAllDs = param.existsAndNotNull("work_all_ds") ? param.getObject("work_all_ds", DataTable.class) : new DataTable();
        DataTable dsWorkCount = param.existsAndNotNull("ds_work_count") ? param.getObject("ds_work_count", DataTable.class) : new DataTable();
        // The cache is keyed by organisation, object type and object code together.
        String objKey = BsUtils.getKey(param, "org_code", "obj_type", "obj_code");
        BigDecimal needMinutes = NumberUtils.add(
                param.existsAndNotEmpty("pdt_times") ? param.getNumeric("pdt_times") : BigDecimal.ZERO,
                param.existsAndNotEmpty("add_times") ? param.getNumeric("add_times") : BigDecimal.ZERO);
        // Minutes become whole milliseconds rounded up: 0.5 minutes gives 30000.
        long needMillis = needMinutes.multiply(BigDecimal.valueOf(MINUTE_MILLIS)).setScale(0, RoundingMode.UP).longValue();
        long current = param.getDate("b_ofdate").getTime();
        Date pbdate = null;
        int loadTimes = 0;
        while (true) {
            // Working ranges come in start order and only those ending after the current time.
            for (DataRow workRow : getCachedWorkTimes(param, objKey, workAllDs, dsWorkCount, current)) {
                // A range that started before the current time is used only from the current time
                // on.
                long begin = Math.max(workRow.getDate("b_ofdate").getTime(), current);
                long end = workRow.getDate("e_ofdate").getTime();
                if (begin >= end) {
                    continue;
                }
                // The start date is the first moment of working time found, even when the work
                // then spans several ranges.
                if (pbdate == null) {
                    pbdate = new Date(begin);
                }
                // Example: 90 minutes from 11:00 with work 08–12 and 13–17 uses 11–12 (60
                // minutes), then 13:00–13:30, giving start 11:00 and end 13:30.
                if (end - begin >= needMillis) {
                    DataRow result = DataRowImpl.create();
                    result.setDate("result_pbdate", pbdate);
                    result.setDate("result_pedate", new Date(begin + needMillis));
                    return result;
                }
                // A range too short is used up whole and the rest carries over to the next range.
                needMillis -= end - begin;
                current = end;
            }
            // After the loaded ranges run out, the search resumes at the end of the loaded window,
            // which makes the next call load the following window.
            current = getWorkLoadEdate(dsWorkCount, objKey).getTime();
            // After CAL_LOAD_TIMES passes without enough working time the calendar counts as
            // undefined for that object from the start date.
            if (++loadTimes >= CAL_LOAD_TIMES) {
                DataRow msgRow = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(msgRow, param, "org_code", "obj_code");
                msgRow.setDate("cal_date", param.getDate("b_ofdate"));
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(msgRow, "org_code", "obj_code", "cal_date"));
            }
        }
    }

    /**
     * 线别或车间的开工日期：org_code、pl_code(有产线时)或 pt_code。取产线上未结案工单排程的最晚完工时间，
     * 早于当前时间(无排程)时取当前时间，再取其后最近的上班时间，返回 init_pbdate。
     */
    public DataRow getPbDateFoPlOrPt(Params params) {
        // Only the organisation is required.
        checkHelper.checkParams(params, "org_code", 3L);
        Date pbdate = masterDaoHelper.getServerDateTime();
        DataRow objParams = DataRowImpl.create();
        objParams.setString("org_code", params.getString("org_code"));
        if (params.existsAndNotEmpty("pl_code")) {
            DataRow queryParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(queryParams, params, "org_code", "pl_code");
            // The caller's own order is left out of the search; an empty code excludes nothing.
            queryParams.setString("mo_code", DataRowUtils.getStringOrDef(params, "mo_code", ""));
            // The latest planned end among other open orders on the line: not mo_stat 4, not over
            // and not cancelled.
            String sql = "select max(a.pedate) max_pedate from bs_mo_sched a \n"
                    + "inner join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n"
                    + "where a.org_code = :org_code and a.pl_code = :pl_code and a.mo_code <> :mo_code \n"
                    + "and b.mo_stat <> 4 and b.is_over = 'n' and b.is_cancel = 'n'";
            DataRow maxRow = masterDaoHelper.selectOne(sql, queryParams);
            // The later of now and that end is used. Example: now 09:00 and the latest end 15:30
            // gives 15:30.
            if (maxRow != null && maxRow.existsAndNotEmpty("max_pedate") && maxRow.getDate("max_pedate").after(pbdate)) {
                pbdate = maxRow.getDate("max_pedate");
            }
            // With a line, the line's calendar (obj_type 2) is used.
            objParams.setInt("obj_type", 2);
            objParams.setString("obj_code", params.getString("pl_code"));
        } else {
            // Without a line, the workshop's calendar (obj_type 1) is used, with pt_code as the
            // object.
            objParams.setInt("obj_type", 1);
            objParams.setString("obj_code", params.getString("pt_code"));
        }
        objParams.setDate("bof_date", pbdate);
        DataRow result = DataRowImpl.create();
        // The start is moved to the first working instant at or after that time.
        result.setDate("init_pbdate", getVaildBofDate(objParams));
        return result;
    }

    /**
     * 工单预计完工日期：org_code、pl_code(有产线时用产线日历，否则用车间 pt_code 日历)、init_pbdate、
     * pdt_times(生产分钟)。返回 init_pbdate(有效开工时间)与 init_pedate。
     */
    public DataRow getPeDateForMo(Params params) {
        // Organisation and start are required.
        checkHelper.checkParams(params, new String[]{"org_code", "init_pbdate"}, 3L);
        DataRow pbPeParams = DataRowImpl.create();
        pbPeParams.setString("org_code", params.getString("org_code"));
        // The same rule as getPbDateFoPlOrPt picks the line or the workshop calendar.
        if (params.existsAndNotEmpty("pl_code")) {
            pbPeParams.setInt("obj_type", 2);
            pbPeParams.setString("obj_code", params.getString("pl_code"));
        } else {
            pbPeParams.setInt("obj_type", 1);
            pbPeParams.setString("obj_code", params.getString("pt_code"));
        }
        pbPeParams.setDate("b_ofdate", params.getDate("init_pbdate"));
        // Missing production minutes count as 0, which makes the end equal to the start.
        pbPeParams.setNumeric("pdt_times", params.existsAndNotEmpty("pdt_times") ? params.getNumeric("pdt_times") : BigDecimal.ZERO);
        DataRow validResult = getValidPbPeDate(pbPeParams);
        DataRow result = DataRowImpl.create();
        // The returned start can be later than the given one when the given time falls outside
        // working time.
        result.setDate("init_pbdate", validResult.getDate("result_pbdate"));
        result.setDate("init_pedate", validResult.getDate("result_pedate"));
        return result;
    }

    /** 对象的车间与固定班次：车间即 obj_code；产线取 bs_pl 的 pt_code、fix_shift_code。 */
    private DataRow getCalObj(final DataRow params) {
        DataRow objRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(objRow, params, "org_code", "obj_type", "obj_code");
        int objType = params.getInt("obj_type");
        // For a workshop the object itself is the workshop.
        if (1 == objType) {
            objRow.setString("pt_code", params.getString("obj_code"));
        } else if (2 == objType && params.existsAndNotEmpty("obj_code")) {
            DataRow plParams = DataRowImpl.create();
            plParams.setString("org_code", params.getString("org_code"));
            plParams.setString("pl_code", params.getString("obj_code"));
            DataRow plRow = masterDaoHelper.selectOne(
                    "select pt_code, fix_shift_code from bs_pl where org_code = :org_code and pl_code = :pl_code", plParams);
            if (plRow != null) {
                BsUtils.setColumnCodeAndValueFromRow(objRow, plRow, "pt_code", "fix_shift_code");
            }
        }
        return objRow;
    }

    /** dayFrom 至 dayTo 的日历日：车间维护了日历的日期用车间日历，其余用组织日历(pt_code 为空)。 */
    private List<DataRow> getCalDays(final DataRow objRow, final Date dayFrom, final Date dayTo) {
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", objRow.getString("org_code"));
        // No workshop is bound as an empty code, which matches only organisation rows.
        queryParams.setString("pt_code", DataRowUtils.getStringOrDef(objRow, "pt_code", ""));
        queryParams.setDate("date1", CoreUtils.truncateTime(dayFrom));
        // The upper bound is not cut to midnight, so calendar days up to the end instant are
        // included.
        queryParams.setDate("date2", dayTo);
        String sql = "select cal_date, cal_dtype, shift_code, pt_code from bs_cal \n"
                + "where org_code = :org_code and cal_date >= :date1 and cal_date <= :date2 \n"
                + "and (pt_code = :pt_code or pt_code is null or pt_code = '') \n"
                + "order by cal_date";
        Map<Date, DataRow> dayMap = new LinkedHashMap<>();
        for (DataRow calRow : masterDaoHelper.select(sql, queryParams)) {
            Date day = CoreUtils.truncateTime(calRow.getDate("cal_date"));
            // A workshop row replaces an organisation row for the same day whatever the query
            // order; an organisation row is kept only when nothing was there before it.
            if (!dayMap.containsKey(day) || StringUtils.isNotEmpty(calRow.getString("pt_code"))) {
                dayMap.put(day, calRow);
            }
        }
        // Days come back in date order, one row per day.
        return new ArrayList<>(dayMap.values());
    }

    /** 已审核的非生产计划时段：对象本身或其车间的，lv_date 至 lv_edate 的每一天按明细时段。 */
    private DataTable getWorklvTimes(final DataRow objRow, final Date dayFrom, final Date dayTo) {
        // The shared parameters hold the object, its workshop and the day span.
        DataRow queryParams = getObjQueryParams(objRow, dayFrom, dayTo);
        // Leave applies when approved (lv_audit_stat 2) and set for the object itself or for its
        // workshop; a plan overlaps the span when it starts before its end and ends after its
        // start.
        String sql = "select a.lv_date, a.lv_edate, b.lv_btime, b.lv_etime from bs_worklv a \n"
                + "inner join bs_worklv_dt b on a.org_code = b.org_code and a.worklv_code = b.worklv_code \n"
                + "where a.org_code = :org_code and a.lv_audit_stat = 2 \n"
                + "and ((a.lv_obj_type = :obj_type and a.lv_obj_code = :obj_code) or (a.lv_obj_type = 1 and a.lv_obj_code = :pt_code)) \n"
                + "and a.lv_date <= :date2 and coalesce(a.lv_edate, a.lv_date) >= :date1";
        DataTable dsTimes = new DataTable();
        for (DataRow lvRow : masterDaoHelper.select(sql, queryParams)) {
            Date day = CoreUtils.truncateTime(lvRow.getDate("lv_date"));
            // A plan without an end date covers one day.
            Date lastDay = CoreUtils.truncateTime(lvRow.existsAndNotEmpty("lv_edate") ? lvRow.getDate("lv_edate") : day);
            // The same daily window is added for every day of the plan, and the callers clip the
            // result to the requested window later.
            for (; !day.after(lastDay); day = CoreUtils.afterOfDay(day, 1)) {
                dsTimes.add(toTimeRow(day, lvRow.getString("lv_btime"), lvRow.getString("lv_etime")));
            }
        }
        return dsTimes;
    }

    /** 已审核的加班时段：对象本身或其车间的。 */
    private DataTable getWorkotTimes(final DataRow objRow, final Date dayFrom, final Date dayTo) {
        DataRow queryParams = getObjQueryParams(objRow, dayFrom, dayTo);
        // Approved overtime (ot_audit_stat 2) for the object or its workshop, dated within the
        // span.
        String sql = "select a.ot_date, b.ot_btime, b.ot_etime from bs_workot a \n"
                + "inner join bs_workot_dt b on a.org_code = b.org_code and a.workot_code = b.workot_code \n"
                + "where a.org_code = :org_code and a.ot_audit_stat = 2 \n"
                + "and ((a.ot_obj_type = :obj_type and a.ot_obj_code = :obj_code) or (a.ot_obj_type = 1 and a.ot_obj_code = :pt_code)) \n"
                + "and a.ot_date >= :date1 and a.ot_date <= :date2";
        DataTable dsTimes = new DataTable();
        for (DataRow otRow : masterDaoHelper.select(sql, queryParams)) {
            // Each overtime detail gives one range on its date.
            dsTimes.add(toTimeRow(CoreUtils.truncateTime(otRow.getDate("ot_date")), otRow.getString("ot_btime"), otRow.getString("ot_etime")));
        }
        return dsTimes;
    }

    private DataRow getObjQueryParams(final DataRow objRow, final Date dayFrom, final Date dayTo) {
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", objRow.getString("org_code"));
        queryParams.setInt("obj_type", objRow.getInt("obj_type"));
        // Missing object or workshop codes are bound as empty strings.
        queryParams.setString("obj_code", DataRowUtils.getStringOrDef(objRow, "obj_code", ""));
        queryParams.setString("pt_code", DataRowUtils.getStringOrDef(objRow, "pt_code", ""));
        // The lower bound is cut to midnight so a plan dated that morning still qualifies.
        queryParams.setDate("date1", CoreUtils.truncateTime(dayFrom));
        queryParams.setDate("date2", dayTo);
        return queryParams;
    }

    private DataRowImpl toTimeRow(final Date day, final String beginTime, final String endTime) {
        long begin = day.getTime() + toMinuteOfDay(beginTime) * MINUTE_MILLIS;
        long end = day.getTime() + toMinuteOfDay(endTime) * MINUTE_MILLIS;
        // Same midnight rule as bsTranShift: an end not after the start moves to the next day.
        if (end <= begin) {
            end += DAY_MILLIS;
        }
        DataRowImpl timeRow = new DataRowImpl();
        timeRow.setDate("b_ofdate", new Date(begin));
        timeRow.setDate("e_ofdate", new Date(end));
        return timeRow;
    }

    /** "HH:mm" 转当天分钟数。 */
    private static long toMinuteOfDay(final String time) {
        // Example "8:30" gives 510 and "8" gives 480; anything after a second colon is ignored,
        // and an empty text makes Long.parseLong throw NumberFormatException.
        String[] parts = StringUtils.trimToEmpty(time).split(":");
        long minutes = Long.parseLong(parts[0].trim()) * 60L;
        if (parts.length > 1) {
            minutes += Long.parseLong(parts[1].trim());
        }
        return minutes;
    }

    private static void addCalRows(final DataTable dsTmpCal, final DataTable dsTimes, final int timeType) {
        // Copies only the two dates and tags each copy with timeType.
        dsTimes.forEach(row -> {
            DataRowImpl calRow = new DataRowImpl();
            calRow.setInt("time_type", timeType);
            calRow.setDate("b_ofdate", row.getDate("b_ofdate"));
            calRow.setDate("e_ofdate", row.getDate("e_ofdate"));
            dsTmpCal.add(calRow);
        });
    }

    private static void addResultRows(final DataTable result, final List<long[]> ranges, final int timeType, final Date bofDate, final Date eofDate) {
        for (long[] range : ranges) {
            // Ranges are clipped to the requested window, and ranges outside it vanish.
            long begin = Math.max(range[0], bofDate.getTime());
            long end = Math.min(range[1], eofDate.getTime());
            if (begin >= end) {
                continue;
            }
            DataRowImpl row = new DataRowImpl();
            row.setDate("b_ofdate", new Date(begin));
            row.setDate("e_ofdate", new Date(end));
            row.setInt("time_type", timeType);
            // times is in hours, rounded half up to four decimals: 20 minutes gives 0.3333.
            row.setNumeric("times", BigDecimal.valueOf(end - begin).divide(BigDecimal.valueOf(60L * MINUTE_MILLIS), 4, RoundingMode.HALF_UP));
            result.add(row);
        }
    }

    private static List<long[]> toRanges(final DataTable dataTable) {
        List<long[]> ranges = new ArrayList<>();
        // Plain start and end millisecond pairs, in table order.
        dataTable.forEach(row -> ranges.add(new long[]{row.getDate("b_ofdate").getTime(), row.getDate("e_ofdate").getTime()}));
        return ranges;
    }

    private static List<long[]> mergeRanges(final List<long[]> ranges) {
        // Sorting a copy leaves the caller's list order unchanged.
        List<long[]> sorted = new ArrayList<>(ranges);
        sorted.sort(Comparator.comparingLong(range -> range[0]));
        List<long[]> merged = new ArrayList<>();
        for (long[] range : sorted) {
            // Empty or reversed ranges are dropped.
            if (range[0] >= range[1]) {
                continue;
            }
            long[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // Touching counts as overlapping, so [8,10] and [10,12] become [8,12]. Example
            // [8,10],[9,12],[12,13],[15,15] gives [8,13].
            if (last != null && range[0] <= last[1]) {
                last[1] = Math.max(last[1], range[1]);
            } else {
                // A new array is stored, so widening it later never changes the caller's arrays.
                merged.add(new long[]{range[0], range[1]});
            }
        }
        return merged;
    }

    private static List<long[]> subtractRanges(final List<long[]> ranges, final List<long[]> cuts) {
        List<long[]> result = new ArrayList<>();
        // Both lists are merged first, so overlaps in either list do no harm.
        for (long[] range : mergeRanges(ranges)) {
            long begin = range[0];
            for (long[] cut : mergeRanges(cuts)) {
                // Cuts that lie wholly before or after the range are ignored.
                if (cut[1] <= begin || cut[0] >= range[1]) {
                    continue;
                }
                if (cut[0] > begin) {
                    // Example: [8,17] minus [12,13] gives [8,12] and then [13,17].
                    result.add(new long[]{begin, cut[0]});
                }
                // The next piece starts where the cut ends; a cut covering the whole range leaves
                // nothing.
                begin = Math.max(begin, cut[1]);
            }
            if (begin < range[1]) {
                result.add(new long[]{begin, range[1]});
            }
        }
        return result;
    }

    private static List<long[]> intersectRanges(final List<long[]> ranges, final List<long[]> others) {
        List<long[]> result = new ArrayList<>();
        for (long[] range : mergeRanges(ranges)) {
            for (long[] other : mergeRanges(others)) {
                // Pairwise overlap: [8,12] and [13,17] against [11,14] give [11,12] and [13,14].
                long begin = Math.max(range[0], other[0]);
                long end = Math.min(range[1], other[1]);
                if (begin < end) {
                    result.add(new long[]{begin, end});
                }
            }
        }
        return result;
    }

    /** 取缓存中 from 之后的上班(含加班)时段；缓存未覆盖时按 CAL_LOAD_DAYS 天加载一段。 */
    private List<DataRowImpl> getCachedWorkTimes(final DataRow param, final String objKey, final DataTable workAllDs,
                                                 final DataTable dsWorkCount, final long from) {
        // A missing load end, or one at or before the requested time, triggers loading another
        // window.
        Date loadEdate = getWorkLoadEdate(dsWorkCount, objKey);
        if (loadEdate == null || loadEdate.getTime() <= from) {
            // Windows chain: the next one starts exactly where the last one ended, so no time is
            // loaded twice.
            Date loadBdate = loadEdate == null ? new Date(from) : loadEdate;
            // Each window ends CAL_LOAD_DAYS days after midnight of its start.
            Date newLoadEdate = CoreUtils.afterOfDay(CoreUtils.truncateTime(loadBdate), CAL_LOAD_DAYS);
            DataRow calParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(calParams, param, "org_code", "obj_type", "obj_code");
            calParams.setDate("b_ofdate", loadBdate);
            calParams.setDate("e_ofdate", newLoadEdate);
            List<long[]> workRanges = new ArrayList<>();
            // Only working time (1) and overtime (3) are kept, then merged, so a shift followed
            // directly by overtime becomes one range.
            bsGetObjCalDataSet(calParams).stream().filter(row -> 1 == row.getInt("time_type") || 3 == row.getInt("time_type"))
                    .forEach(row -> workRanges.add(new long[]{row.getDate("b_ofdate").getTime(), row.getDate("e_ofdate").getTime()}));
            for (long[] range : mergeRanges(workRanges)) {
                DataRowImpl workRow = new DataRowImpl();
                workRow.setString("obj_key", objKey);
                workRow.setDate("b_ofdate", new Date(range[0]));
                workRow.setDate("e_ofdate", new Date(range[1]));
                workAllDs.add(workRow);
            }
            // The load-end row for this key is replaced, leaving one row per key.
            dsWorkCount.getRows().removeIf(row -> objKey.equals(row.getString("obj_key")));
            DataRowImpl countRow = new DataRowImpl();
            countRow.setString("obj_key", objKey);
            countRow.setDate("load_edate", newLoadEdate);
            dsWorkCount.add(countRow);
        }
        // Ranges are split at window edges, but getValidPbPeDate carries the rest over to the next
        // range, so the split does not change its result.
        return workAllDs.stream().filter(row -> objKey.equals(row.getString("obj_key")) && row.getDate("e_ofdate").getTime() > from)
                .sorted(Comparator.comparing(row -> row.getDate("b_ofdate"))).collect(Collectors.toList());
    }

    private static Date getWorkLoadEdate(final DataTable dsWorkCount, final String objKey) {
        // null means this key has not been loaded yet.
        return dsWorkCount.stream().filter(row -> objKey.equals(row.getString("obj_key")))
                .map(row -> row.getDate("load_edate")).findFirst().orElse(null);
    }

    /*********************************************************标准产能**************************************************************/

    /**
     * 标准产能：aorg_code、aprod_code、aphase_code、abom_side(缺省 0)，可选 apl_code、awp_code、awu_code、acy_num(排产人数，0 为不限)。
     * 指定 awp_code 时取该工序(可再按 awu_code 限定工位)的产能，否则取不分工序的产能；指定 apl_code 时该产线的产能优先，
     * 没有时取不分产线的产能。返回 bs_std_cy 行(std_cy、cy_pnum、pl_code、wp_code、wu_code 等)。
     */
    public DataTable bsGetStdCyDataSet(DataRow dataRow) {
        // Organisation, product and phase are required.
        checkHelper.checkParams(dataRow, new String[]{"aorg_code", "aprod_code", "aphase_code"}, 3L);
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", dataRow.getString("aorg_code"));
        queryParams.setString("prod_code", dataRow.getString("aprod_code"));
        queryParams.setString("phase_code", dataRow.getString("aphase_code"));
        // The board side defaults to 0.
        queryParams.setInt("bom_side", dataRow.existsAndNotEmpty("abom_side") ? dataRow.getInt("abom_side") : 0);
        StringBuilder sql = new StringBuilder();
        sql.append("select std_cy_code, org_code, prod_code, phase_code, bom_side, pl_code, wp_code, wu_code, cy_pnum, std_cy \n")
                .append("from bs_std_cy \n")
                .append("where org_code = :org_code and prod_code = :prod_code and phase_code = :phase_code and bom_side = :bom_side \n");
        // With a process, only that process's rows; a unit narrows them further only when a
        // process is also given.
        if (dataRow.existsAndNotEmpty("awp_code")) {
            queryParams.setString("wp_code", dataRow.getString("awp_code"));
            sql.append("and wp_code = :wp_code \n");
            if (dataRow.existsAndNotEmpty("awu_code")) {
                queryParams.setString("wu_code", dataRow.getString("awu_code"));
                sql.append("and wu_code = :wu_code \n");
            }
        } else {
            // Without a process, only rows that name no process.
            sql.append("and wp_code is null \n");
        }
        // With a line, rows for that line or for no line; without one, rows of every line remain.
        if (dataRow.existsAndNotEmpty("apl_code")) {
            queryParams.setString("pl_code", dataRow.getString("apl_code"));
            sql.append("and (pl_code = :pl_code or pl_code is null) \n");
        }
        // A staffing count above 0 must match exactly; 0 or missing does not filter.
        if (dataRow.existsAndNotEmpty("acy_num") && NumberUtils.greater(dataRow.getNumeric("acy_num"), BigDecimal.ZERO)) {
            queryParams.setNumeric("cy_pnum", dataRow.getNumeric("acy_num"));
            sql.append("and cy_pnum = :cy_pnum \n");
        }
        // Line-specific rows sort first, then by unit and staffing.
        sql.append("order by case when pl_code is null then 1 else 0 end, wu_code, cy_pnum");
        DataTable dsStdCy = masterDaoHelper.select(sql.toString(), queryParams);
        // 有本产线的产能时不再返回不分产线的产能
        if (dataRow.existsAndNotEmpty("apl_code") && dsStdCy.stream().anyMatch(row -> row.existsAndNotEmpty("pl_code"))) {
            // Example: rows for line L1 and rows for no line, with apl_code L1, keep only the L1
            // rows.
            dsStdCy.getRows().removeIf(row -> row.notExistsOrIsEmpty("pl_code"));
        }
        return dsStdCy;
    }

    /**
     * 按排产人数取标准产能：org_code、prod_code、phase_code、pl_code、person_num，返回 std_cy、cy_pnum(无产能时为 0)。
     */
    public DataRow getStdCyDataAfterPersonNum(Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code", "phase_code"}, 3L);
        DataRow stdCyParams = DataRowImpl.create();
        stdCyParams.setString("aorg_code", params.getString("org_code"));
        stdCyParams.setString("aprod_code", params.getString("prod_code"));
        stdCyParams.setString("aphase_code", params.getString("phase_code"));
        stdCyParams.setString("apl_code", params.getString("pl_code"));
        // Side 0 and no process: the order's overall capacity on the given line.
        stdCyParams.setInt("abom_side", 0);
        // person_num passes through as the staffing filter; 0 or missing does not filter.
        stdCyParams.setObject("acy_num", params.getObject("person_num"));
        DataTable dsStdCy = bsGetStdCyDataSet(stdCyParams);
        DataRow result = DataRowImpl.create();
        // The first row wins, which by the ordering is a line-specific one when present.
        result.setNumeric("std_cy", dsStdCy.isEmpty() ? BigDecimal.ZERO : dsStdCy.get(0).getNumeric("std_cy"));
        result.setNumeric("cy_pnum", dsStdCy.isEmpty() ? BigDecimal.ZERO : dsStdCy.get(0).getNumeric("cy_pnum"));
        return result;
    }

    /**
     * 离散工位工单的标准产能：org_code、prod_code、phase_code、tp_code。按工艺路线的各采集工序取工序产能
     * (同一工序多个工位时取最大)，整单产能为其中最小者(瓶颈工序)；没有任何工序产能时为 0。
     */
    public DataRow getMoCyForDiscrete(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code", "phase_code", "tp_code"}, 3L);
        // Processes of the route, excluding NG-handling processes, each once.
        DataTable dsTpWp = masterDaoHelper.select("select distinct wp_code from bs_tpwp \n"
                + "where org_code = :org_code and tp_code = :tp_code and is_ngdeal_wp = 'n'", params);
        BigDecimal moStdCy = null;
        for (DataRow tpWpRow : dsTpWp) {
            DataRow stdCyParams = DataRowImpl.create();
            stdCyParams.setString("aorg_code", params.getString("org_code"));
            stdCyParams.setString("aprod_code", params.getString("prod_code"));
            stdCyParams.setString("aphase_code", params.getString("phase_code"));
            stdCyParams.setInt("abom_side", 0);
            stdCyParams.setString("awp_code", tpWpRow.getString("wp_code"));
            // The best positive capacity among a process's rows is its capacity; zero and null
            // values are ignored.
            BigDecimal wpStdCy = bsGetStdCyDataSet(stdCyParams).stream().map(row -> row.getNumeric("std_cy"))
                    .filter(stdCy -> stdCy != null && NumberUtils.greater(stdCy, BigDecimal.ZERO))
                    .max(BigDecimal::compareTo).orElse(null);
            // The order takes the smallest process capacity. Example: process A at 100 and 120
            // gives 120, process B at 80, so the order gets 80.
            if (wpStdCy != null && (moStdCy == null || NumberUtils.less(wpStdCy, moStdCy))) {
                moStdCy = wpStdCy;
            }
        }
        DataRow result = DataRowImpl.create();
        // Processes without capacity are skipped, and none at all gives 0.
        result.setNumeric("std_cy", moStdCy == null ? BigDecimal.ZERO : moStdCy);
        return result;
    }

    /**
     * 工单换线后更新排程：org_code、mo_code、pl_code、pbdate、pedate、std_cy、person_num、is_slock。
     */
    public void changePlCodeForMoSched(Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "pl_code"}, 3L);
        // Every named column in the statement is written, so callers pass all of them, not only
        // the changed ones.
        String sql = "update bs_mo_sched set pl_code = :pl_code, pbdate = :pbdate, pedate = :pedate, std_cy = :std_cy, \n"
                + "person_num = :person_num, is_slock = :is_slock \n"
                + "where org_code = :org_code and mo_code = :mo_code";
        masterDaoHelper.update(sql, params);
    }

    /**
     * 排产人数改变后更新排程：org_code、mo_code、person_num、std_cy、pbdate、pedate、is_slock。
     */
    public void changePersonNumForMoSched(Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        // Same rule: all named columns are written from params.
        String sql = "update bs_mo_sched set person_num = :person_num, std_cy = :std_cy, pbdate = :pbdate, pedate = :pedate, \n"
                + "is_slock = :is_slock \n"
                + "where org_code = :org_code and mo_code = :mo_code";
        masterDaoHelper.update(sql, params);
    }

    /**
     * 工单换线时同步站位计划线别、进度线别与产能、工序进度产能、工序排程产能与人数：
     * org_code、mo_code、old_pl_code、pl_code、std_cy、person_num。
     */
    public void updatePlCode(DataRow row) {
        // Positions and progress change only where they still carry old_pl_code.
        masterDaoHelper.update("update bs_mo_mtrlloc set pl_code = :pl_code \n"
                + "where org_code = :org_code and mo_code = :mo_code and pl_code = :old_pl_code", row);
        masterDaoHelper.update("update bs_mo_prog set pl_code = :pl_code, std_cy = :std_cy \n"
                + "where org_code = :org_code and mo_code = :mo_code and pl_code = :old_pl_code", row);
        // Process progress and process schedules change for the whole order, whatever line they
        // name.
        masterDaoHelper.update("update bs_mo_prog_wp set std_cy = :std_cy where org_code = :org_code and mo_code = :mo_code", row);
        masterDaoHelper.update("update bs_mo_sched_wp set std_cy = :std_cy, person_num = :person_num \n"
                + "where org_code = :org_code and mo_code = :mo_code", row);
    }

    /*********************************************************计划排程取数**************************************************************/

    /**
     * 待排程的主计划：org_code，可选 cal_res_type(按工艺段的排产资源类型)、pt_codes、phase_codes(逗号分隔)。
     * 取未下达或部分下达、未并入虚拟计划的计划，remain_qty 为计划数减已开工单数。返回 ds_wplan。
     */
    public DataRow getDsWplan(DataRow params) {
        DataRow queryParams = getWplanQueryParams(params);
        // remain_qty is the plan quantity minus all non-cancelled orders: 1000 with orders of 300
        // and 200 gives 500.
        String sql = "select w.org_code, w.wplan_code, w.wplan_code_par, w.erp_mo, w.mo_type, w.prod_code, \n"
                + "m.mtrl_name prod_name, m.mtrl_desc prod_desc, w.cust_code, c.cust_name, w.p_qty, \n"
                + "w.p_qty - coalesce((select sum(x.p_qty) from bs_mo x where x.org_code = w.org_code and x.wplan_code = w.wplan_code \n"
                + "and x.is_cancel = 'n'), 0) remain_qty, \n"
                + "w.pbdate, w.pedate, w.delivery_date, w.bom_ver, w.phase_code, p.phase_name, p.phase_type, p.cal_res_type, \n"
                + "w.pt_code, w.is_outs, w.is_bonded, w.first_bom_side, w.is_vm_wplan, w.created_date, 0 bom_side \n"
                + "from bs_wplan w \n"
                + "inner join bs_phase p on p.org_code = w.org_code and p.phase_code = w.phase_code \n"
                + "left join bs_mtrl m on m.org_code = w.org_code and m.mtrl_code = w.prod_code \n"
                + "left join bs_cust c on c.cust_code = w.cust_code \n"
                + getWplanWhereSql(queryParams)
                + "order by w.delivery_date, w.created_date, w.wplan_code";
        DataRow result = DataRowImpl.create();
        result.setObject("ds_wplan", masterDaoHelper.select(sql, queryParams));
        return result;
    }

    /**
     * 待排程主计划中还没有物料需求(主计划物料需求、BOM 都没有)的计划，返回 ds_not_mn(wplan_code)。
     */
    public DataRow getNotMn(DataRow params) {
        DataRow queryParams = getWplanQueryParams(params);
        // Plans pass the same filters as getDsWplan.
        String sql = "select w.wplan_code \n"
                + "from bs_wplan w \n"
                + "inner join bs_phase p on p.org_code = w.org_code and p.phase_code = w.phase_code \n"
                + getWplanWhereSql(queryParams)
                + "and not exists (select 1 from bs_wplan_mn_mtrl x where x.org_code = w.org_code and x.wplan_code = w.wplan_code) \n"
                + "and not exists (select 1 from bs_bom b where b.org_code = w.org_code and b.prod_code = w.prod_code \n"
                + "and coalesce(b.bom_ver, '-') = coalesce(w.bom_ver, '-'))";
        DataRow result = DataRowImpl.create();
        result.setObject("ds_not_mn", masterDaoHelper.select(sql, queryParams));
        return result;
    }

    /**
     * 流水线排程用产能：对 dsWplan 中每个计划取不分工序的标准产能(params 有 pl_code 时按该产线)，
     * 行上加 wplan_code。返回 ds_cy。
     */
    public DataRow getCy(DataRow params, DataTable dsWplan) {
        DataTable dsCy = new DataTable();
        // One capacity lookup per plan without a process; a plan without capacity adds no rows.
        for (DataRow wplanRow : dsWplan) {
            DataRow stdCyParams = DataRowImpl.create();
            stdCyParams.setString("aorg_code", wplanRow.getString("org_code"));
            stdCyParams.setString("aprod_code", wplanRow.getString("prod_code"));
            stdCyParams.setString("aphase_code", wplanRow.getString("phase_code"));
            stdCyParams.setInt("abom_side", 0);
            // The caller's line, when given, takes precedence over unlined rows as in
            // bsGetStdCyDataSet.
            stdCyParams.setString("apl_code", params.getString("pl_code"));
            bsGetStdCyDataSet(stdCyParams).forEach(cyRow -> {
                // Each capacity row is tagged with the plan it belongs to.
                cyRow.setString("wplan_code", wplanRow.getString("wplan_code"));
                dsCy.add(cyRow);
            });
        }
        DataRow result = DataRowImpl.create();
        result.setObject("ds_cy", dsCy);
        return result;
    }

    /**
     * 离散工位排程用产能：待排程主计划的产品在其工艺段的全部标准产能(含工序、工位)，行上加 wplan_code。返回 ds_cy。
     */
    public DataRow getCyForWp(DataRow params) {
        DataRow queryParams = getWplanQueryParams(params);
        // All capacity rows for side 0, including process and unit rows and every line, joined per
        // waiting plan.
        String sql = "select w.wplan_code, s.std_cy_code, s.org_code, s.prod_code, s.phase_code, s.bom_side, s.pl_code, \n"
                + "s.wp_code, s.wu_code, s.cy_pnum, s.std_cy \n"
                + "from bs_wplan w \n"
                + "inner join bs_phase p on p.org_code = w.org_code and p.phase_code = w.phase_code \n"
                + "inner join bs_std_cy s on s.org_code = w.org_code and s.prod_code = w.prod_code and s.phase_code = w.phase_code \n"
                + "and s.bom_side = 0 \n"
                + getWplanWhereSql(queryParams)
                + "order by w.wplan_code, s.wp_code, s.wu_code";
        DataRow result = DataRowImpl.create();
        result.setObject("ds_cy", masterDaoHelper.select(sql, queryParams));
        return result;
    }

    /**
     * 待排程主计划产品的有效指定工艺路线(bs_fixtp)。返回 ds_tp。
     */
    public DataRow getTp(DataRow params) {
        DataRow queryParams = getWplanQueryParams(params);
        // Route assignments of any product that has a waiting plan, default first and newest
        // update first within each product.
        String sql = "select f.* from bs_fixtp f \n"
                + "where f.org_code = :org_code and f.is_valid = 'y' \n"
                + "and f.prod_code in (select w.prod_code from bs_wplan w \n"
                + "inner join bs_phase p on p.org_code = w.org_code and p.phase_code = w.phase_code \n"
                + getWplanWhereSql(queryParams) + ") \n"
                + "order by f.prod_code, f.is_def desc, f.updated_date desc";
        DataRow result = DataRowImpl.create();
        result.setObject("ds_tp", masterDaoHelper.select(sql, queryParams));
        return result;
    }

    /**
     * 工艺路线(org_code、tp_code)的工序与可用工位：每个工序每个有效工位一行，没有工位的工序一行(wu_code 为空)。
     * 返回 ds_tp_wp。
     */
    public DataRow getDsTpForWp(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "tp_code"}, 3L);
        // The left join on a sub-select of valid units keeps a process without any valid unit as
        // one row with wu_code null.
        String sql = "select bt.org_code, bt.tp_code, bt.tp_seq, bt.seq, bt.wp_code, bt.par_wp_grp, bt.par_wp_grp_type, bt.wp_work_type, \n"
                + "bww.wu_code, bww.wu_type \n"
                + "from bs_tpwp bt \n"
                + "left join (select x.org_code, x.wp_code, x.wu_code, y.wu_type from bs_wp_wu x \n"
                + "inner join bs_wu y on x.org_code = y.org_code and x.wu_code = y.wu_code and y.is_valid = 'y') bww \n"
                + "on bt.org_code = bww.org_code and bt.wp_code = bww.wp_code \n"
                + "where bt.is_ngdeal_wp = 'n' and bt.org_code = :org_code and bt.tp_code = :tp_code \n"
                + "order by bt.seq, bww.wu_code";
        DataRow result = DataRowImpl.create();
        result.setObject("ds_tp_wp", masterDaoHelper.select(sql, params));
        return result;
    }

    /**
     * 按父子计划调整排程顺序：子计划(wplan_code_par 指向某计划)排在其父计划之前，其余保持原顺序。
     */
    public void wplanParent(DataTable dsSched) {
        // A copy of the rows is walked, so emptying the table later does not disturb the walk.
        List<DataRowImpl> rows = new ArrayList<>(dsSched.getRows());
        List<DataRowImpl> ordered = new ArrayList<>(rows.size());
        // Identity-based, so two rows with equal contents still count as separate rows.
        Set<DataRowImpl> done = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (DataRowImpl row : rows) {
            addWplanWithChildren(row, rows, ordered, done);
        }
        // The table is refilled in the new order; no row is lost or duplicated.
        dsSched.clearRows();
        dsSched.addRows(ordered);
    }

    private void addWplanWithChildren(final DataRowImpl row, final List<DataRowImpl> rows, final List<DataRowImpl> ordered,
                                      final Set<DataRowImpl> done) {
        // A row already placed returns at once, which also stops parent loops.
        if (!done.add(row)) {
            return;
        }
        String wplanCode = row.getString("wplan_code");
        if (StringUtils.isNotEmpty(wplanCode)) {
            // Children go in before their parent, each with its own children first. Example P, C
            // (parent P), D gives C, P, D.
            for (DataRowImpl child : rows) {
                // A row naming itself as parent is not treated as its own child.
                if (wplanCode.equals(child.getString("wplan_code_par")) && !wplanCode.equals(child.getString("wplan_code"))) {
                    addWplanWithChildren(child, rows, ordered, done);
                }
            }
        }
        // Rows whose parent is not in the table keep their place relative to the others.
        ordered.add(row);
    }

    private DataRow getWplanQueryParams(final DataRow params) {
        // The organisation is required.
        checkHelper.checkParams(params, "org_code", 3L);
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", params.getString("org_code"));
        if (params.existsAndNotEmpty("cal_res_type")) {
            queryParams.setInt("cal_res_type", params.getInt("cal_res_type"));
        }
        if (params.existsAndNotEmpty("pt_codes")) {
            // The code lists are split on commas and bound as lists for IN clauses.
            queryParams.setObject("pt_code_list", Arrays.asList(params.getString("pt_codes").split(",")));
        }
        if (params.existsAndNotEmpty("phase_codes")) {
            queryParams.setObject("phase_code_list", Arrays.asList(params.getString("phase_codes").split(",")));
        }
        return queryParams;
    }

    private static String getWplanWhereSql(final DataRow queryParams) {
        StringBuilder sql = new StringBuilder();
        // Plans in status 0 or 2 that have not been merged into a virtual plan.
        sql.append("where w.org_code = :org_code and w.wplan_stat in (0, 2) and w.vm_wplan_code is null \n");
        // Each optional filter is added only when its key was set in getWplanQueryParams.
        if (queryParams.exists("cal_res_type")) {
            sql.append("and p.cal_res_type = :cal_res_type \n");
        }
        if (queryParams.exists("pt_code_list")) {
            sql.append("and w.pt_code in (:pt_code_list) \n");
        }
        if (queryParams.exists("phase_code_list")) {
            sql.append("and w.phase_code in (:phase_code_list) \n");
        }
        return sql.toString();
    }

    /**
     * 设备程序比较：pgm_id_a、pgm_id_b 两个程序的明细按设备、模组、站位(dev_code、sub_code、pos_code)对照，
     * 每个站位一行：mtrl_code_a、mtrl_code_b、dosage_a、dosage_b，eq_flag y 为相同、n 为不同(含只在一边)。
     */
    public DataTable getDevPgmEqList(DataRow params) {
        // The same query is run once for program a and once for program b.
        String sql = "select dev_code, sub_code, pos_code, mtrl_code, dosage from mes_pgm_dt where pgm_id = :pgm_id \n"
                + "order by dev_code, sub_code, pos_code";
        DataRow queryParams = DataRowImpl.create();
        Map<String, DataRowImpl> eqMap = new LinkedHashMap<>();
        for (String side : new String[]{"a", "b"}) {
            queryParams.setObject("pgm_id", params.getObject("pgm_id_" + side));
            for (DataRow pgmRow : masterDaoHelper.select(sql, queryParams)) {
                // Positions are matched by device, module and position together; a position
                // repeated within one program keeps its last row.
                String key = BsUtils.getKey(pgmRow, "dev_code", "sub_code", "pos_code");
                // A position seen only in program b is added after those of program a.
                DataRowImpl eqRow = eqMap.computeIfAbsent(key, k -> {
                    DataRowImpl row = new DataRowImpl();
                    BsUtils.setColumnCodeAndValueFromRow(row, pgmRow, "dev_code", "sub_code", "pos_code");
                    return row;
                });
                eqRow.setString("mtrl_code_" + side, pgmRow.getString("mtrl_code"));
                eqRow.setObject("dosage_" + side, pgmRow.getObject("dosage"));
            }
        }
        DataTable result = new DataTable();
        eqMap.values().forEach(row -> {
            // Equal means both sides have a material, the same material and equal dosage; a
            // position on one side only is "n".
            boolean same = row.existsAndNotEmpty("mtrl_code_a") && row.existsAndNotEmpty("mtrl_code_b")
                    && StringUtils.equals(row.getString("mtrl_code_a"), row.getString("mtrl_code_b"))
                    && NumberUtils.equal(row.getNumeric("dosage_a"), row.getNumeric("dosage_b"));
            row.setString("eq_flag", same ? "y" : "n");
            result.add(row);
        });
        return result;
    }

    /*********************************************************工单组合**************************************************************/

    /**
     * 工单组合的工单明细：org_code、mo_grp、phase_type。返回 group_dt。
     */
    public DataRow getMoGrpDt(DataRow param) {
        // Organisation and group are required.
        checkHelper.checkParams(param, new String[]{"org_code", "mo_grp"}, 3L);
        DataRow queryParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(queryParams, param, "org_code", "mo_grp");
        String sql = "select a.org_code, b.pl_code, a.mo_code, a.mo_type, a.phase_code, f.phase_name, a.prod_code, \n"
                + "e.mtrl_name prod_name, e.mtrl_desc prod_desc, a.sup_code, a.p_qty, b.pbdate, b.pedate, a.pt_code, a.mo_stat, \n"
                + "a.mo_mp_stat, a.is_bonded, a.fl_rule, a.mtrl_mp_stat, a.remark, a.mo_grp, a.mo_grp_type \n"
                + "from bs_mo a \n"
                + "left join bs_mo_sched b on a.org_code = b.org_code and a.mo_code = b.mo_code \n"
                + "left join bs_mtrl e on a.org_code = e.org_code and a.prod_code = e.mtrl_code \n"
                + "inner join bs_phase f on a.org_code = f.org_code and a.phase_code = f.phase_code \n"
                + "where a.org_code = :org_code and a.mo_grp = :mo_grp \n";
        if (param.existsAndNotEmpty("phase_type")) {
            queryParams.setInt("phase_type", param.getInt("phase_type"));
            // The phase type filter is added only when given.
            sql += "and f.phase_type = :phase_type \n";
        }
        sql += "order by b.pl_code, b.pbdate, a.mo_code";
        DataTable groupDt = masterDaoHelper.select(sql, queryParams);
        // Each row gets a fresh uuid as global_id.
        groupDt.forEach(row -> row.setString("global_id", uuidHelper.next()));
        DataRow result = DataRowImpl.create();
        result.setObject("group_dt", groupDt);
        return result;
    }

    /**
     * 检查已有的工单组合(add_group 为新建，不检查)：组合须存在，且其中没有已结案或已开始发料的工单。
     */
    public void checkMoGrpForMes(String moGrp, String orgCode) {
        // "add_group" stands for a group still to be created, so there is nothing to check yet.
        if ("add_group".equals(moGrp)) {
            return;
        }
        DataRow param = DataRowImpl.create();
        param.setString("mo_grp", moGrp);
        param.setString("org_code", orgCode);
        // Distinct status pairs are enough to decide.
        DataTable dsGrp = masterDaoHelper.select("select distinct mo_stat, mo_mp_stat from bs_mo where mo_grp = :mo_grp and org_code = :org_code", param);
        if (dsGrp.isEmpty()) {
            // A group with no orders counts as undefined.
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(param, "mo_grp"));
        }
        for (DataRow grpRow : dsGrp) {
            // Any order with mo_stat 4 or mo_mp_stat 1 or 2 blocks the whole group.
            if (4 == grpRow.getInt("mo_stat") || 1 == grpRow.getInt("mo_mp_stat") || 2 == grpRow.getInt("mo_mp_stat")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0554", moGrp));
            }
        }
    }

    /**
     * 把 dsMos 中的工单加入组合 dsGrps：检查组织、结案、拆单状态、已在其它组合、与组合首单的工艺段、保税、
     * 流程规则以及(阶段参数 mespp0017 为 1 时)线别一致。通过的加入 dsGrps，不通过的最多列出四条说明。
     * 返回 result_message 与 dsGrps。
     */
    public DataRow addToMoGrps(DataRow para) {
        // The target group must be editable before anything is added.
        checkMoGrpForMes(para.getString("mo_grp"), para.getString("org_code"));
        DataTable dsGrps = para.getObject("dsGrps", DataTable.class);
        DataTable dsMos = para.getObject("dsMos", DataTable.class);
        StringBuilder errMsg = new StringBuilder();
        int[] ngNum = {0};
        // mespp0003 is the most orders a group may hold.
        int prmValue = bsPhasePrmService.getInt(para.getString("org_code"), para.getString("phase_code"), "mespp0003", true);
        // Counted before any checks: 7 in the group plus 4 new with a limit of 10 throws, even if
        // some would fail later.
        if (dsGrps.size() + dsMos.size() > prmValue) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0555", prmValue));
        }
        String moSql = "select bs_mo.mo_code, bs_mo_sched.pl_code, bs_mo.mo_stat, bs_mo.mo_mp_stat, bs_mo.mtrl_mp_stat, \n"
                + "bs_mo.mo_grp, bs_mo.mo_grp_type, bs_mo.is_cancel, bs_mo.phase_code, bs_mo.org_code, bs_mo.is_bonded, bs_mo.fl_rule \n"
                + "from bs_mo \n"
                + "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code \n"
                + "where bs_mo.org_code = :org_code and bs_mo.mo_code = :mo_code";
        for (DataRow dsMosRow : dsMos) {
            DataRow param = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(param, dsMosRow, "org_code", "mo_code");
            DataRow dsMo = masterDaoHelper.selectOne(moSql, param);
            String message = null;
            // Checks run in order and the first failure decides the order's message.
            if (dsMo == null || dsMo.isEmpty()) {
                message = checkHelper.getColumnUndefinedMsg(param, "mo_code");
            } else if (!para.getString("org_code").equals(dsMo.getString("org_code"))) {
                message = checkHelper.getColumnStatNotOptMsg(dsMo, new String[]{"mo_code", "org_code"});
            } else if (4 == dsMo.getInt("mo_stat")) {
                message = checkHelper.getColumnStatNotOptMsg(dsMo, new String[]{"mo_code", "mo_stat"});
            } else if (0 != dsMo.getInt("mtrl_mp_stat")) {
                message = checkHelper.getColumnStatNotOptMsg(dsMo, new String[]{"mo_code", "mtrl_mp_stat"});
            } else if (dsMo.existsAndNotEmpty("mo_grp") && !para.getString("mo_grp").equals(dsMo.getString("mo_grp"))) {
                message = messageHelper.getAsFormat("bs.msg.0556", dsMo.getString("mo_code"));
            } else if (dsGrps.isNotEmpty()) {
                DataRow dsGrp = dsGrps.get(0);
                if (!StringUtils.equals(dsGrp.getString("phase_code"), dsMo.getString("phase_code"))) {
                    message = messageHelper.getAsFormat("bs.msg.0557", dsMo.getString("mo_code"), dsMo.getString("phase_code"));
                } else if (!StringUtils.equals(dsGrp.getString("is_bonded"), dsMo.getString("is_bonded"))) {
                    message = messageHelper.getAsFormat("bs.msg.0558", dsMo.getString("mo_code"));
                } else if (dsGrp.getInt("fl_rule") != dsMo.getInt("fl_rule")) {
                    message = messageHelper.getAsFormat("bs.msg.0559", dsMo.getString("mo_code"));
                } else if (1 == bsPhasePrmService.getInt(dsMo.getString("org_code"), para.getString("phase_code"), "mespp0017", true)
                        && (dsMo.notExistsOrIsEmpty("pl_code")
                        || dsGrps.stream().anyMatch(o -> !StringUtils.equals(o.getString("pl_code"), dsMo.getString("pl_code"))))) {
                    message = messageHelper.getAsFormat("bs.msg.0696", dsMo.getString("mo_code"), dsMo.getString("pl_code"));
                }
            }
            if (message == null) {
                // The caller's row itself is added, not the database row.
                dsGrps.add((DataRowImpl) dsMosRow);
            } else if (ngNum[0]++ <= 3) {
                if (errMsg.length() > 0) {
                    errMsg.append("\n");
                }
                errMsg.append(message);
            }
        }
        DataRow result = new DataRowImpl();
        // The message is returned as the StringBuilder itself.
        result.setObject("result_message", errMsg);
        result.setObject("dsGrps", dsGrps);
        return result;
    }

    /**
     * 从组合 dsGrps 中移除工单：已结案、已拆单发料或已属其它组合的工单留在组合中并说明原因。返回 errmsg。
     */
    public DataRow remFromMoGrps(DataRow para) {
        // The group must be editable.
        checkMoGrpForMes(para.getString("mo_grp"), para.getString("org_code"));
        DataTable dsGrps = para.getObject("dsGrps", DataTable.class);
        StringBuilder errMsg = new StringBuilder();
        String moSql = "select org_code, mo_code, mo_stat, mtrl_mp_stat, mo_grp, is_cancel, phase_code, is_bonded, fl_rule \n"
                + "from bs_mo where org_code = :org_code and mo_code = :mo_code";
        // Walking from the end lets a row be removed by index without shifting rows still to be
        // visited.
        for (int i = dsGrps.size(); i > 0; i--) {
            DataRow dsGrpRow = dsGrps.get(i - 1);
            DataRow param = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(param, dsGrpRow, "org_code", "mo_code");
            DataRow dsMo = masterDaoHelper.selectOne(moSql, param);
            if (dsMo == null || dsMo.isEmpty()) {
                // A vanished order is reported and stays in the list.
                errMsg.append(checkHelper.getColumnUndefinedMsg(param, "mo_code")).append("\n");
                continue;
            }
            // Remembers the message length so the checks below can tell whether this order got any
            // message.
            int msgLength = errMsg.length();
            if (4 == dsMo.getInt("mo_stat")) {
                errMsg.append(checkHelper.getColumnStatNotOptMsg(dsMo, new String[]{"mo_code", "mo_stat"})).append("\n");
            }
            if (0 != dsMo.getInt("mtrl_mp_stat")) {
                errMsg.append(checkHelper.getColumnStatNotOptMsg(dsMo, new String[]{"mo_code", "mtrl_mp_stat"})).append("\n");
            }
            if (dsMo.existsAndNotEmpty("mo_grp") && !para.getString("mo_grp").equals(dsMo.getString("mo_grp"))) {
                errMsg.append(messageHelper.getAsFormat("bs.msg.0556", dsMo.getString("mo_code"))).append("\n");
            }
            // Only an order that gave no message is removed.
            if (msgLength == errMsg.length()) {
                dsGrps.getRows().remove(i - 1);
            }
        }
        DataRow result = new DataRowImpl();
        result.setObject("errmsg", errMsg);
        return result;
    }

    /**
     * 保存工单组合：mo_grp(add_group 为新建，此时用 mo_grp_code)、dsGrps(组合内工单)、mo_grp_type(缺省 1)。
     * 原组合中不再在 dsGrps 的工单移出组合，dsGrps 中的工单写入组合。返回 mo_grp。
     */
    @MasterTransactional
    public DataRow saveMoGrp(DataRow params) {
        // Organisation and group are required.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_grp"}, 3L);
        String orgCode = params.getString("org_code");
        // "add_group" means a new group, named by mo_grp_code.
        boolean isAdd = "add_group".equals(params.getString("mo_grp"));
        // An existing group must still be editable.
        checkMoGrpForMes(params.getString("mo_grp"), orgCode);
        String moGrp = isAdd ? params.getString("mo_grp_code") : params.getString("mo_grp");
        DataTable dsGrps = params.existsAndNotNull("dsGrps") ? params.getObject("dsGrps", DataTable.class) : new DataTable();
        List<String> moCodeList = dsGrps.stream().map(row -> row.getString("mo_code")).collect(Collectors.toList());
        // The group type defaults to 1.
        int moGrpType = params.existsAndNotEmpty("mo_grp_type") ? params.getInt("mo_grp_type") : 1;

        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("mo_grp", moGrp);
        DataTable dsOldGrp = masterDaoHelper.select("select org_code, mo_code, mo_grp, mo_grp_type from bs_mo \n"
                + "where org_code = :org_code and mo_grp = :mo_grp", queryParams);
        List<DataRow> updateList = new ArrayList<>();
        // Members no longer listed leave the group: mo_grp cleared and type set to 0.
        dsOldGrp.stream().filter(row -> !moCodeList.contains(row.getString("mo_code"))).forEach(row -> {
            DataRow updateRow = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, row, "org_code", "mo_code", "mo_grp", "mo_grp_type");
            updateRow.setNull("mo_grp");
            updateRow.setInt("mo_grp_type", 0);
            updateList.add(updateRow);
        });
        for (String moCode : moCodeList) {
            DataRow moParams = DataRowImpl.create();
            moParams.setString("org_code", orgCode);
            moParams.setString("mo_code", moCode);
            // Every listed order must exist, otherwise the whole save fails in its transaction.
            DataRow moRow = masterDaoHelper.selectOne("select org_code, mo_code, mo_grp, mo_grp_type from bs_mo \n"
                    + "where org_code = :org_code and mo_code = :mo_code", moParams);
            if (moRow == null) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(moParams, "org_code", "mo_code"));
            }
            DataRow updateRow = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, moRow, "org_code", "mo_code", "mo_grp", "mo_grp_type");
            updateRow.setString("mo_grp", moGrp);
            updateRow.setInt("mo_grp_type", moGrpType);
            updateList.add(updateRow);
        }
        if (!updateList.isEmpty()) {
            // One updateTable call covers both leaving and joining orders.
            masterDaoHelper.updateTable("bs_mo", updateList);
        }
        DataRow result = DataRowImpl.create();
        result.setString("mo_grp", moGrp);
        return result;
    }

    /**
     * 组合是否已被修改：比较 group_dt(库中现有组合工单)与 dsGrps(界面上的组合工单)，工单不同时 is_change 为 y。
     */
    public DataRow checkMoGrpDtHaveChange(Params params) {
        DataTable groupDt = params.existsAndNotNull("group_dt") ? params.getObject("group_dt", DataTable.class) : new DataTable();
        DataTable dsGrps = params.existsAndNotNull("dsGrps") ? params.getObject("dsGrps", DataTable.class) : new DataTable();
        // Order codes are compared as sets, so order and duplicates do not count as a change.
        Set<String> dbMoSet = groupDt.stream().map(row -> row.getString("mo_code")).collect(Collectors.toSet());
        Set<String> uiMoSet = dsGrps.stream().map(row -> row.getString("mo_code")).collect(Collectors.toSet());
        DataRow result = DataRowImpl.create();
        result.setString("is_change", dbMoSet.equals(uiMoSet) ? "n" : "y");
        return result;
    }

    /*********************************************************工单物料需求**************************************************************/

    /**
     * 返工工单(mo_type 1 内部返工、2 客退返工)的物料需求中，产品本身(mtrl_code = prod_code)作为主料，且只能有一行。
     */
    public void judeMoTyeToBsMnMtrl(DataRow params) {
        int moType = params.getInt("mo_type");
        // Precedence reads (not 1 and not 2) or no table, so only rework types with a requirement
        // table are checked.
        if (1 != moType && 2 != moType || params.notExistsOrIsNull("bs_mn_mtrl")) {
            return;
        }
        String prodCode = params.getString("prod_code");
        DataTable dsMnMtrl = params.getObject("bs_mn_mtrl", DataTable.class);
        List<DataRowImpl> prodRows = dsMnMtrl.stream().filter(row -> StringUtils.equals(prodCode, row.getString("mtrl_code")))
                .collect(Collectors.toList());
        // A second row for the product is reported by name.
        if (prodRows.size() > 1) {
            throw new BusinessException(checkHelper.getColumnExistsMsg(prodRows.get(1), "mtrl_code"));
        }
        // The single product row is forced to be a main material with itself as main code.
        prodRows.forEach(row -> {
            row.setString("is_main", "y");
            row.setString("main_code", prodCode);
        });
    }

    /**
     * 物料需求与 SKU 需求对照：SKU 需求的物料、序号须在物料需求中；每个使用 SKU 的主料，SKU 需求数合计须等于其需求数。
     */
    public void judgeMnMtrlWithMnOpts(DataRow params) {
        DataTable dsMnMtrl = params.existsAndNotNull("bs_mn_mtrl") ? params.getObject("bs_mn_mtrl", DataTable.class) : new DataTable();
        DataTable dsMnOpts = params.existsAndNotNull("bs_mn_opts") ? params.getObject("bs_mn_opts", DataTable.class) : new DataTable();
        // Every SKU row must have a requirement row with the same seq and material.
        for (DataRow optsRow : dsMnOpts) {
            boolean exists = dsMnMtrl.stream().anyMatch(mtrlRow -> mtrlRow.getLong("seq") == optsRow.getLong("seq")
                    && StringUtils.equals(mtrlRow.getString("mtrl_code"), optsRow.getString("mtrl_code")));
            if (!exists) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(optsRow, "mtrl_code", "sku_code"));
            }
        }
        // Every requirement row that has SKU rows is checked, main or not.
        for (DataRow mtrlRow : dsMnMtrl) {
            List<DataRowImpl> optsList = dsMnOpts.stream().filter(optsRow -> optsRow.getLong("seq") == mtrlRow.getLong("seq")
                    && StringUtils.equals(mtrlRow.getString("mtrl_code"), optsRow.getString("mtrl_code"))).collect(Collectors.toList());
            if (optsList.isEmpty()) {
                continue;
            }
            // Example: requirement 100 with SKU rows of 60 and 30 sums to 90 and raises
            // bs.msg.2306 with the material, 90 and 100.
            BigDecimal skuMnQty = optsList.stream().map(row -> row.getNumeric("sku_mn_qty")).reduce(BigDecimal.ZERO, NumberUtils::add);
            if (NumberUtils.notEqual(skuMnQty, mtrlRow.getNumeric("tn_qty"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2306", mtrlRow.getString("mtrl_code"), skuMnQty,
                        mtrlRow.getNumeric("tn_qty")));
            }
        }
    }

    /**
     * 校验各物料的SKU用量合计与工单主料需求数是否一致(row：org_code、mo_code)。
     */
    public void judgeMnOptsSkuMnQtyWithMnMtrlTnQty(DataRow row) {
        // The SKU base query comes from bsMoService and this method adds the filter.
        String mnOptsSql = bsMoService.getMnOptsSql() + "where bs_mn_opts.org_code = :org_code  \n"
                + "and bs_mn_opts.mn_code = :mn_code";
        DataRow mnOptsParam = DataRowImpl.create();
        // The new value is taken when present, otherwise the old_ one.
        mnOptsParam.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
        mnOptsParam.setString("mn_code", DataRowUtils.getStringOrOld(row, "mo_code"));
        DataTable mnOptsTable = masterDaoHelper.select(mnOptsSql, mnOptsParam);
        // Each material once, in first-seen order.
        Set<String> mtrlCodeKey = mnOptsTable.stream().map(o -> DataRowUtils.getStringOrOld(o, "mtrl_code"))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        for (String mtrlCode : mtrlCodeKey) {
            String mnMtrlSql = "select tn_qty from bs_mn_mtrl \n"
                    + "where org_code = :org_code and mn_code = :mn_code and mtrl_code = :mtrl_code and is_main = :is_main";
            DataRow mnMtrlParam = DataRowImpl.create();
            mnMtrlParam.addAll(mnOptsParam);
            mnMtrlParam.setString("mtrl_code", mtrlCode);
            mnMtrlParam.setString("is_main", "y");
            // Only the material's main requirement row is compared; a material without one is
            // skipped.
            DataRow mnMtrlRow = masterDaoHelper.selectOne(mnMtrlSql, mnMtrlParam);
            if (mnMtrlRow == null) {
                continue;
            }
            BigDecimal tnQty = mnMtrlRow.getNumeric("tn_qty");
            // SKU quantities add up across all seqs of that material.
            BigDecimal sumSkuMnQty = mnOptsTable.stream().filter(o -> mtrlCode.equals(o.getString("mtrl_code")))
                    .map(o -> o.getNumeric("sku_mn_qty")).reduce(BigDecimal.ZERO, NumberUtils::add);
            if (NumberUtils.notEqual(sumSkuMnQty, tnQty)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2306", mtrlCode, sumSkuMnQty, tnQty));
            }
        }
    }

    /**
     * 按主料分组合并：物料需求中共用同一物料的主料视为一组。返回行以各 main_code 为键，值为同组的主料代码列表。
     */
    public DataRow dealDsMnMtrl(DataTable dsMnMtrl) {
        // Collects, for every material, the main codes that use it.
        Map<String, Set<String>> mainByMtrl = new HashMap<>();
        dsMnMtrl.forEach(row -> mainByMtrl.computeIfAbsent(row.getString("mtrl_code"), k -> new LinkedHashSet<>())
                .add(row.getString("main_code")));
        Map<String, Set<String>> linked = new LinkedHashMap<>();
        // Every main code gets an entry, in row order.
        dsMnMtrl.forEach(row -> linked.computeIfAbsent(row.getString("main_code"), k -> new LinkedHashSet<>()));
        // Main codes sharing any material become directly linked.
        mainByMtrl.values().forEach(mains -> mains.forEach(main -> linked.get(main).addAll(mains)));
        DataRow result = CaseSensitiveDataRowImpl.create();
        for (String mainCode : linked.keySet()) {
            Set<String> group = new LinkedHashSet<>();
            // A breadth-first walk gathers every main code reachable through shared materials.
            // Example: X used by A and B, Y by B and C: A, B and C form one group and D stays
            // alone.
            List<String> todo = new ArrayList<>(Collections.singletonList(mainCode));
            while (!todo.isEmpty()) {
                String main = todo.remove(0);
                if (group.add(main)) {
                    todo.addAll(linked.getOrDefault(main, Collections.emptySet()));
                }
            }
            // Each main code maps to its full group, starting with itself.
            result.setObject(mainCode, new ArrayList<>(group));
        }
        return result;
    }

    /**
     * 物料管理方式：org_code、mtrl_code，返回物料行(mg_type 1 系数、3 批次等)。
     */
    public DataRow judgeMtrlMgType(DataRow param) {
        DataRow mtrlParams = DataRowImpl.create();
        // Only organisation and material are passed on.
        BsUtils.setColumnCodeAndValueFromRow(mtrlParams, param, "org_code", "mtrl_code");
        return checkHelper.checkData("bs_mtrl", mtrlParams, 9L);
    }

    /**
     * 检查 SKU：org_code、mtrl_code(缺省 prod_code)、sku_code，须为该物料已定义且有效的 SKU。返回 SKU 行。
     */
    public DataRow checkSkuData(Params params) {
        DataRow skuParams = DataRowImpl.create();
        skuParams.setString("org_code", params.getString("org_code"));
        // The product code stands in for the material, and prod_sku_code for the SKU.
        skuParams.setString("mtrl_code", params.existsAndNotEmpty("mtrl_code") ? params.getString("mtrl_code") : params.getString("prod_code"));
        skuParams.setString("sku_code", params.existsAndNotEmpty("sku_code") ? params.getString("sku_code") : params.getString("prod_sku_code"));
        return checkHelper.checkData("bs_mtrl_sku_hd", skuParams, 9L);
    }

    /**
     * 车间仓库：org_code、pt_code，返回 bs_pt_store(该车间的仓库，可作为工单仓库需求行)。
     */
    public DataRow querBsPtStore(Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "pt_code"}, 3L);
        // Only valid stores are listed, by store code.
        DataTable dsPtStore = masterDaoHelper.select("select a.org_code, a.store_code, b.store_name, b.is_bonded \n"
                + "from bs_pt_store a \n"
                + "inner join bs_store b on a.org_code = b.org_code and a.store_code = b.store_code and b.is_valid = 'y' \n"
                + "where a.org_code = :org_code and a.pt_code = :pt_code \n"
                + "order by a.store_code", params);
        DataRow result = DataRowImpl.create();
        result.setString("pt_code", params.getString("pt_code"));
        result.setObject("bs_pt_store", dsPtStore);
        return result;
    }

    /**
     * 更换车间后的工单仓库需求：org_code、pt_code、mo_code，返回 bs_mn_store(mn_code 为工单)。
     */
    public DataRow getUpdatePtCodeStoreDt(DataRow params) {
        Params storeParams = new Params();
        BsUtils.setColumnCodeAndValueFromRow(storeParams, params, "org_code", "pt_code");
        // Reuses the workshop store lookup and tags each row with the order.
        DataTable dsStore = querBsPtStore(storeParams).getObject("bs_pt_store", DataTable.class);
        dsStore.forEach(row -> row.setString("mn_code", params.getString("mo_code")));
        DataRow result = DataRowImpl.create();
        result.setObject("bs_mn_store", dsStore);
        return result;
    }

    /**
     * 工单与仓库需求的保税属性须一致：org_code、mo_code、is_bonded，仓库取 bs_mn_store 参数或库中的工单仓库需求。
     */
    public void checkMoShouldEqMnStoreIsBonded(DataRow param) {
        DataTable dsMnStore = getMnStoreWithBonded(param);
        // The order's new bonded value wins, otherwise its old one.
        String isBonded = DataRowUtils.getStringOrOld(param, "is_bonded");
        for (DataRow storeRow : dsMnStore) {
            if (!StringUtils.equals(isBonded, storeRow.getString("is_bonded"))) {
                // The first store that differs throws.
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(storeRow, "store_code", "is_bonded"));
            }
        }
    }

    /**
     * 导入仓库需求时的保税属性检查：不一致的行写 _error_message_。
     */
    public void checkMoShouldEqMnStoreIsBondedAsImport(DataRow param) {
        String isBonded = param.getString("is_bonded");
        DataTable dsMnStore = param.getObject("bs_mn_store", DataTable.class);
        for (DataRow storeRow : dsMnStore) {
            // Rows already holding an error are left as they are.
            if (storeRow.existsAndNotEmpty("_error_message_")) {
                continue;
            }
            DataRow storeParams = DataRowImpl.create();
            storeParams.setString("org_code", param.getString("org_code"));
            storeParams.setString("store_code", storeRow.getString("store_code"));
            DataRow store = masterDaoHelper.selectOne("select store_code, is_bonded from bs_store \n"
                    + "where org_code = :org_code and store_code = :store_code", storeParams);
            if (store == null) {
                // An unknown store gets an "undefined" message, a mismatching one a status
                // message.
                storeRow.setString("_error_message_", checkHelper.getColumnUndefinedMsg(storeParams, "org_code", "store_code"));
            } else if (!StringUtils.equals(isBonded, store.getString("is_bonded"))) {
                storeRow.setString("_error_message_", checkHelper.getColumnStatNotOptMsg(store, "store_code", "is_bonded"));
            }
        }
    }

    private DataTable getMnStoreWithBonded(final DataRow param) {
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", DataRowUtils.getStringOrOld(param, "org_code"));
        queryParams.setString("mo_code", DataRowUtils.getStringOrOld(param, "mo_code"));
        // A store table in params is looked up afresh; otherwise the order's saved store
        // requirements are used.
        if (param.existsAndNotNull("bs_mn_store") && param.getObject("bs_mn_store") instanceof DataTable) {
            List<String> storeCodes = param.getObject("bs_mn_store", DataTable.class).stream()
                    .map(row -> row.getString("store_code")).collect(Collectors.toList());
            // An empty list returns early so no empty IN list is ever sent.
            if (storeCodes.isEmpty()) {
                return new DataTable();
            }
            queryParams.setObject("store_codes", storeCodes);
            return masterDaoHelper.select("select store_code, is_bonded from bs_store \n"
                    + "where org_code = :org_code and store_code in (:store_codes)", queryParams);
        }
        return masterDaoHelper.select("select b.store_code, b.is_bonded from bs_mn_store a \n"
                + "inner join bs_store b on a.org_code = b.org_code and a.store_code = b.store_code \n"
                + "where a.org_code = :org_code and a.mn_code = :mo_code", queryParams);
    }

    /**
     * 工单物料需求的保税检查：组织参数 bsp035 为 2(仓库+物料)且阶段参数 wmsp0002 为 1(严格管控)时，
     * bs_mn_mtrl 中各物料的保税属性须与工单(is_bonded)相同。
     */
    public void checkMnMtrlTableForPhasePrm(DataRow param) {
        String orgCode = DataRowUtils.getStringOrOld(param, "org_code");
        String phaseCode = DataRowUtils.getStringOrOld(param, "phase_code");
        // The check runs only with bsp035 equal to 2 and wmsp0002 equal to 1.
        if (2 != bsOrgPrmService.getInt(orgCode, "bsp035", true)
                || 1 != bsPhasePrmService.getInt(orgCode, phaseCode, "wmsp0002", true)) {
            return;
        }
        String isBonded = DataRowUtils.getStringOrOld(param, "is_bonded");
        // The first mismatching or unknown material throws.
        for (DataRow mtrlRow : param.getObject("bs_mn_mtrl", DataTable.class)) {
            String message = getMtrlBondedMsg(orgCode, mtrlRow.getString("mtrl_code"), isBonded);
            if (message != null) {
                throw new BusinessException(message);
            }
        }
    }

    /** 物料保税属性与 isBonded 不同时返回说明，相同时返回 null。 */
    private String getMtrlBondedMsg(final String orgCode, final String mtrlCode, final String isBonded) {
        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("org_code", orgCode);
        mtrlParams.setString("mtrl_code", mtrlCode);
        // The bonded flag is read from vi_wms_mtrl.
        DataRow mtrlRow = masterDaoHelper.selectOne("select mtrl_code, is_bonded from vi_wms_mtrl \n"
                + "where org_code = :org_code and mtrl_code = :mtrl_code", mtrlParams);
        if (mtrlRow == null) {
            return checkHelper.getColumnUndefinedMsg(mtrlParams, "org_code", "mtrl_code");
        }
        if (!StringUtils.equals(isBonded, mtrlRow.getString("is_bonded"))) {
            return checkHelper.getColumnStatNotOptMsg(mtrlRow, "mtrl_code", "is_bonded");
        }
        return null;
    }

    /*********************************************************工单工艺**************************************************************/

    /**
     * 产品缺省工艺路线：org_code、prod_code，可选 bom_ver、bom_side(缺省 0)、mo_type、pl_code。
     * 取有效的产品指定工艺路线，BOM 版本相同的优先于未指定版本的，再按缺省标记、更新时间。返回 tp_code(没有时为空)。
     */
    public DataRow bsGetDefaultTpCode(DataRow params) {
        // Organisation and product are required.
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code"}, 3L);
        DataRow queryParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(queryParams, params, "org_code", "prod_code");
        // A missing version is bound as an empty text, which only unversioned rows match.
        queryParams.setString("bom_ver", DataRowUtils.getStringOrDef(params, "bom_ver", ""));
        queryParams.setInt("bom_side", params.existsAndNotEmpty("bom_side") ? params.getInt("bom_side") : 0);
        StringBuilder sql = new StringBuilder();
        sql.append("select tp_code, bom_ver, pl_code, is_def from bs_fixtp \n")
                .append("where org_code = :org_code and prod_code = :prod_code and bom_side = :bom_side and is_valid = 'y' \n")
                .append("and (bom_ver = :bom_ver or bom_ver is null or bom_ver = '') \n");
        if (params.existsAndNotEmpty("mo_type")) {
            queryParams.setInt("fix_mo_type", params.getInt("mo_type"));
            // 100 on a route assignment matches every order type.
            sql.append("and (fix_mo_type = 100 or fix_mo_type = :fix_mo_type) \n");
        }
        if (params.existsAndNotEmpty("pl_code")) {
            queryParams.setString("pl_code", params.getString("pl_code"));
            // A route for another line is excluded; unlined routes remain.
            sql.append("and (pl_code = :pl_code or pl_code is null or pl_code = '') \n");
        }
        // Example: a V1 route and a default unversioned one, asked for V1, picks the V1 route.
        sql.append("order by case when bom_ver = :bom_ver then 0 else 1 end, is_def desc, updated_date desc");
        DataTable dsTp = masterDaoHelper.select(sql.toString(), queryParams);
        DataRow result = DataRowImpl.create();
        // No match returns tp_code null.
        result.setString("tp_code", dsTp.isEmpty() ? null : dsTp.get(0).getString("tp_code"));
        return result;
    }

    /**
     * 工单工艺路线是否只读：org_code、mo_code。工单已有开始的工序进度(wp_stat 不为 1)或已不是待产状态时为只读。
     * 返回 is_read_only(y/n)。
     */
    public DataRow judeTpCodeIsReadOnly(Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        DataRow moRow = masterDaoHelper.selectOne("select mo_stat from bs_mo where org_code = :org_code and mo_code = :mo_code", params);
        // Read-only when mo_stat is neither 1 nor 5, or when any process progress has left wp_stat
        // 1; a missing order is not read-only.
        boolean readOnly = moRow != null && (1 != moRow.getInt("mo_stat") && 5 != moRow.getInt("mo_stat")
                || masterDaoHelper.hasData("select 1 from bs_mo_prog_wp where org_code = :org_code and mo_code = :mo_code and wp_stat <> 1", params));
        DataRow result = DataRowImpl.create();
        result.setString("is_read_only", readOnly ? "y" : "n");
        return result;
    }

    /**
     * 工艺路线结构：org_code、tp_code。返回 bs_tp(路线)、ds_tpwp(工序)、ds_tpstru(工序前后关系)。
     */
    public DataRow frmShowBsTpStru(Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "tp_code"}, 3L);
        DataRow result = DataRowImpl.create();
        // The route must exist in checkData's terms.
        result.setObject("bs_tp", checkHelper.checkData("bs_tp", params, 1L));
        result.setObject("ds_tpwp", masterDaoHelper.select("select a.*, b.wp_name from bs_tpwp a \n"
                + "left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code \n"
                + "where a.org_code = :org_code and a.tp_code = :tp_code order by a.seq, a.tp_seq", params));
        result.setObject("ds_tpstru", masterDaoHelper.select("select * from bs_tpstru \n"
                + "where org_code = :org_code and tp_code = :tp_code order by tp_seq", params));
        return result;
    }

    /**
     * 工单工艺路线结构：org_code、mo_code。返回 bs_mo_tp、ds_tpwp(工单工序)、ds_tpstru(工单工序前后关系)。
     */
    public DataRow frmShowMoTpStru(Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        DataRow result = DataRowImpl.create();
        // The order route comes from selectOne and may be null.
        result.setObject("bs_mo_tp", masterDaoHelper.selectOne("select * from bs_mo_tp where org_code = :org_code and mo_code = :mo_code", params));
        result.setObject("ds_tpwp", masterDaoHelper.select("select a.*, b.wp_name from bs_mo_tpwp a \n"
                + "left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code \n"
                + "where a.org_code = :org_code and a.mo_code = :mo_code order by a.seq, a.tp_seq", params));
        result.setObject("ds_tpstru", masterDaoHelper.select("select * from bs_mo_tpstru \n"
                + "where org_code = :org_code and mo_code = :mo_code order by tp_seq", params));
        return result;
    }

    /**
     * 刷新工单工艺：org_code、mo_code、phase_code、prod_code、cust_code，可选 bom_ver、tp_code(缺省取产品缺省路线)。
     * 按工艺路线重建 bs_mo_tp、bs_mo_tpstru、bs_mo_tpwp(各工序的转换标签按客户/产品标签设定，阶段参数 mespp0018
     * 决定先客户还是先产品，都没有时取工序的转换标签)与附属标签 bs_mo_lb_stdacc。
     * 返回 ds_tp_wp(工单工序)与 ds_wu(工序的工位 wp_code、wu_code、cn；非离散工位排产时工位为 -)。
     */
    @MasterTransactional
    public DataRow reFreshMoTpForMesMethod(Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "phase_code", "prod_code"}, 3L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        // A missing route is filled from the product default before the check below.
        if (params.notExistsOrIsEmpty("tp_code")) {
            params.setString("tp_code", bsGetDefaultTpCode(params).getString("tp_code"));
        }
        // With no default route either, the check fails here.
        checkHelper.checkParams(params, "tp_code", 3L);
        String tpCode = params.getString("tp_code");
        DataRow phaseInfo = checkHelper.checkData("bs_phase", params, 1L);
        DataRow tpRow = checkHelper.checkData("bs_tp", params, 9L);
        // The customer is bound as an empty text when missing.
        params.setString("cust_code", DataRowUtils.getStringOrDef(params, "cust_code", ""));

        // The order's existing route data is deleted, dependent rows first.
        for (String table : new String[]{"bs_mo_lb_stdacc", "bs_mo_tpwp", "bs_mo_tpstru", "bs_mo_tp"}) {
            masterDaoHelper.update("delete from " + table + " where org_code = :org_code and mo_code = :mo_code", params);
        }
        DataRow moTpRow = DataRowImpl.create();
        moTpRow.setString("org_code", orgCode);
        moTpRow.setString("mo_code", moCode);
        BsUtils.setColumnCodeAndValueFromRow(moTpRow, tpRow, "tp_code", "tp_name", "tpstru_info");
        masterDaoHelper.insertTable("bs_mo_tp", moTpRow);

        // Route structure rows get new ids and the order code.
        DataTable dsTpStru = masterDaoHelper.select("select * from bs_tpstru where org_code = :org_code and tp_code = :tp_code", params);
        dsTpStru.forEach(row -> {
            row.setString("bs_mo_tpstru_id", uuidHelper.next());
            row.setString("mo_code", moCode);
        });
        masterDaoHelper.insertTable("bs_mo_tpstru", dsTpStru);

        DataTable dsTpWp = masterDaoHelper.select("select a.*, b.is_pspl_fst from bs_tpwp a \n"
                + "left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code \n"
                + "where a.org_code = :org_code and a.tp_code = :tp_code order by a.seq, a.tp_seq", params);
        List<String> wpCodeList = dsTpWp.stream().map(row -> row.getString("wp_code")).distinct().collect(Collectors.toList());
        // An empty process list is given one empty code so the IN lists below are never empty.
        if (wpCodeList.isEmpty()) {
            wpCodeList.add("");
        }
        params.setObject("wp_code_list", wpCodeList);
        // A process's own transfer label type is joined only when is_tf_lb is "y"; such rows carry
        // lbcre_type 1.
        DataTable dsWp = masterDaoHelper.select("select a.wp_code, a.lbtype_code, a.new_lbtype_code, b.lbrule_code, b.olbrule_code, \n"
                + "1 lbcre_type, b.label_temp_code, b.lb_stdqty \n"
                + "from bs_wp a \n"
                + "left join bs_lbtype b on a.org_code = b.org_code and a.new_lbtype_code = b.lbtype_code and a.is_tf_lb = 'y' \n"
                + "where a.org_code = :org_code and a.wp_code in (:wp_code_list)", params);
        // mespp0018 equal to 0 puts customer settings before product settings.
        boolean custFirst = 0 == bsPhasePrmService.getInt(orgCode, params.getString("phase_code"), "mespp0018", true);
        // One customer label row per process; a row for this product beats a row for no product.
        DataTable dsCustLb = masterDaoHelper.select("select * from (select a.*, row_number() over(partition by wp_code \n"
                + "order by case when prod_code = :prod_code then 0 else 1 end) rw from bs_cust_lb a \n"
                + "where org_code = :org_code and cust_code = :cust_code and lbcre_type in (1, 2) and is_valid = 'y' \n"
                + "and wp_code is not null and (prod_code = :prod_code or prod_code is null or prod_code = '')) x where x.rw = 1", params);
        // The same for product settings, where a row for this customer wins.
        DataTable dsProdLb = masterDaoHelper.select("select * from (select a.*, row_number() over(partition by wp_code \n"
                + "order by case when cust_code = :cust_code then 0 else 1 end) rw from bs_prod_lb a \n"
                + "where org_code = :org_code and prod_code = :prod_code and lbcre_type in (1, 2) and is_valid = 'y' \n"
                + "and wp_code is not null and (cust_code = :cust_code or cust_code is null or cust_code = '')) x where x.rw = 1", params);
        DataTable dsCustAccLb = masterDaoHelper.select("select * from bs_cust_lb_sub \n"
                + "where org_code = :org_code and cust_code = :cust_code and chk_wp_code in (:wp_code_list) \n"
                + "and (prod_code = :prod_code or prod_code is null or prod_code = '')", params);
        DataTable dsProdAccLb = masterDaoHelper.select("select * from bs_prod_lb_sub \n"
                + "where org_code = :org_code and prod_code = :prod_code and chk_wp_code in (:wp_code_list) \n"
                + "and (cust_code = :cust_code or cust_code is null or cust_code = '')", params);

        DataTable dsLbStdacc = new DataTable();
        for (DataRow tpWpRow : dsTpWp) {
            String wpCode = tpWpRow.getString("wp_code");
            List<DataRowImpl> wpList = filterByColumn(dsWp, "wp_code", wpCode);
            // Every route process must exist in bs_wp.
            if (wpList.isEmpty()) {
                DataRow errParam = DataRowImpl.create();
                errParam.setString("org_code", orgCode);
                errParam.setString("wp_code", wpCode);
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(errParam, "wp_code", "org_code"));
            }
            // The first non-empty list by the mespp0018 order wins.
            List<DataRowImpl> lbList = firstNotEmpty(filterByColumn(custFirst ? dsCustLb : dsProdLb, "wp_code", wpCode),
                    filterByColumn(custFirst ? dsProdLb : dsCustLb, "wp_code", wpCode));
            // A transfer-label step without customer or product settings falls back to the
            // process's own label type, which must name a label rule.
            if (lbList.isEmpty() && "y".equals(tpWpRow.getString("is_tf_lb"))) {
                if (wpList.get(0).notExistsOrIsEmpty("lbrule_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0674", tpCode, wpCode));
                }
                lbList = wpList;
            }
            tpWpRow.setString("mo_tpwp_id", uuidHelper.next());
            tpWpRow.setString("mo_code", moCode);
            if (lbList.isEmpty()) {
                // With no label setting at all the step gets lbcre_type 10 and a standard quantity
                // of 0.
                tpWpRow.setInt("lbcre_type", 10);
                tpWpRow.setNumeric("lb_stdqty", BigDecimal.ZERO);
            } else {
                DataRow lbRow = lbList.get(0);
                tpWpRow.setInt("lbcre_type", lbRow.getInt("lbcre_type"));
                // The new label type wins, otherwise the row's own label type.
                tpWpRow.setString("new_lbtype_code", lbRow.existsAndNotEmpty("new_lbtype_code")
                        ? lbRow.getString("new_lbtype_code") : lbRow.getString("lbtype_code"));
                BsUtils.setColumnCodeAndValueFromRow(tpWpRow, lbRow, "lb_stdqty", "lbrule_code", "olbrule_code", "label_temp_code");
            }
            // Accessory labels follow the same precedence per checking process; each copy gets a
            // new id and the step's new id.
            for (DataRow subLbRow : firstNotEmpty(filterByColumn(custFirst ? dsCustAccLb : dsProdAccLb, "chk_wp_code", wpCode),
                    filterByColumn(custFirst ? dsProdAccLb : dsCustAccLb, "chk_wp_code", wpCode))) {
                DataRowImpl lbStdaccRow = new DataRowImpl();
                lbStdaccRow.addAll(subLbRow);
                lbStdaccRow.setString("bs_mo_lb_stdacc_id", uuidHelper.next());
                lbStdaccRow.setString("org_code", orgCode);
                lbStdaccRow.setString("mo_code", moCode);
                lbStdaccRow.setString("mo_tpwp_id", tpWpRow.getString("mo_tpwp_id"));
                dsLbStdacc.add(lbStdaccRow);
            }
        }
        // Steps and accessory labels are written only after every step passed its checks.
        masterDaoHelper.insertTable("bs_mo_tpwp", dsTpWp);
        masterDaoHelper.insertTable("bs_mo_lb_stdacc", dsLbStdacc);

        // With cal_res_type 2 each valid unit is listed with the number of units of its process;
        // otherwise one "-" row per process.
        String wuSql = 2 == phaseInfo.getInt("cal_res_type")
                ? "select a.wp_code, a.wu_code, count(1) over(partition by a.wp_code) cn \n"
                : "select distinct a.wp_code, N'-' wu_code, 1 cn \n";
        // A process without a valid unit gets no row here.
        DataTable dsWu = masterDaoHelper.select(wuSql
                + "from bs_wp_wu a \n"
                + "inner join bs_wu b on a.org_code = b.org_code and a.wu_code = b.wu_code \n"
                + "where a.org_code = :org_code and b.is_valid = 'y' and a.wp_code in (:wp_code_list)", params);
        DataRow result = DataRowImpl.create();
        result.setObject("ds_tp_wp", dsTpWp);
        result.setObject("ds_wu", dsWu);
        return result;
    }

    private static List<DataRowImpl> filterByColumn(final DataTable dataTable, final String columnCode, final String value) {
        // Null-tolerant equality on the column.
        return dataTable.stream().filter(row -> StringUtils.equals(value, row.getString(columnCode))).collect(Collectors.toList());
    }

    private static List<DataRowImpl> firstNotEmpty(final List<DataRowImpl> first, final List<DataRowImpl> second) {
        // The second list is used only when the first is empty.
        return first.isEmpty() ? second : first;
    }

    /**
     * 机加工单工艺完成后，为工单排位写机加属性(自动发料、自动上料、装配顺序)：取产品工序物料明细机加属性中
     * 同工序、同物料的设定；并写工单工艺路线机加属性(bs_mo_tp_mas)。params：org_code、mo_code、prod_code、tp_code、bom_ver。
     */
    public void saveForMoTpMas(DataRow params) {
        DataRow queryParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(queryParams, params, "org_code", "mo_code", "prod_code", "tp_code");
        queryParams.setString("bom_ver", DataRowUtils.getStringOrDef(params, "bom_ver", ""));
        // Positions are matched to product process-material settings by process and material;
        // positions that already have settings are left out.
        DataTable dsMtrllocMas = masterDaoHelper.select("select a.mtrlloc_id, a.org_code, c.auto_mp, c.auto_ld, c.assy_seq \n"
                + "from bs_mo_mtrlloc a \n"
                + "inner join bs_wpmtrl h on a.org_code = h.org_code and h.prod_code = :prod_code and h.tp_code = :tp_code \n"
                + "and coalesce(h.bom_ver, '') = coalesce(:bom_ver, '') \n"
                + "inner join bs_wpmtrl_dt b on h.wp_mrmlps_code = b.wp_mrmlps_code and a.wp_code = b.wp_code and a.mtrl_code = b.mtrl_code \n"
                + "inner join bs_wpmtrl_dt_mas c on b.wp_mrmlps_code = c.wp_mrmlps_code and b.seq = c.seq \n"
                + "where a.org_code = :org_code and a.mo_code = :mo_code \n"
                + "and not exists (select 1 from bs_mo_mtrlloc_mas x where x.mtrlloc_id = a.mtrlloc_id)", queryParams);
        Set<String> done = new LinkedHashSet<>();
        // A position matching several settings keeps the first.
        List<DataRowImpl> insertList = dsMtrllocMas.stream().filter(row -> done.add(row.getString("mtrlloc_id"))).collect(Collectors.toList());
        masterDaoHelper.insertTable("bs_mo_mtrlloc_mas", insertList);
        // 工单工艺路线机加属性：取表缺省值，不自动入库、无入库仓库、标准工时 0
        DataRow moTpMasRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moTpMasRow, params, "org_code", "mo_code", "tp_code");
        moTpMasRow.setString("auto_in", "n");
        moTpMasRow.setNumeric("std_time", BigDecimal.ZERO);
        // The route settings row is always written, with auto_in "n" and std_time 0.
        masterDaoHelper.insertTable("bs_mo_tp_mas", moTpMasRow);
    }

    /**
     * 机加工单的采集工序须有工作中心：org_code、mo_code。工单工序机加属性中 wc_code 为空时不允许排产。
     */
    public void checkWuCodeForWcCode(DataRow params) {
        // Only collecting, non-NG processes need a work centre.
        DataTable dsTpWp = masterDaoHelper.select("select a.mo_tpwp_id, a.wp_code, b.wc_code from bs_mo_tpwp a \n"
                + "left join bs_mo_tpwp_mas b on a.mo_tpwp_id = b.mo_tpwp_id \n"
                + "where a.org_code = :org_code and a.mo_code = :mo_code and a.is_clct_wp = 'y' and a.is_ngdeal_wp = 'n'", params);
        for (DataRow tpWpRow : dsTpWp) {
            // The first one without a work centre, including one with no settings row, throws.
            if (tpWpRow.notExistsOrIsEmpty("wc_code")) {
                throw new BusinessException(checkHelper.getColumnNameAndValue(tpWpRow, "wp_code") + messageHelper.get("common.colon")
                        + checkHelper.getColumnValueEmptyMsg(tpWpRow, "wc_code"));
            }
        }
    }

    /**
     * 工单首件检验配置：pspl_fst_type 1 按工序时为每个需首件的工单工序写一行(ref_code 为 mo_tpwp_id)，
     * 2 按工单、3 按班次时写一行(ref_code 为 mo_code)；首件数量、比例、次数取自 row(空为 0)。
     */
    public void insertMoWithPsplFstType(DataRow param) {
        String orgCode = DataRowUtils.getStringOrOld(param, "org_code");
        String moCode = DataRowUtils.getStringOrOld(param, "mo_code");
        // A missing type counts as 0, which writes no rows.
        int psplFstType = param.existsAndNotEmpty("pspl_fst_type") ? param.getInt("pspl_fst_type") : 0;
        List<String> refCodes = new ArrayList<>();
        if (1 == psplFstType) {
            DataRow queryParams = DataRowImpl.create();
            queryParams.setString("org_code", orgCode);
            queryParams.setString("mo_code", moCode);
            // Type 1 gives one row per step that needs first-article checks.
            masterDaoHelper.select("select mo_tpwp_id from bs_mo_tpwp where org_code = :org_code and mo_code = :mo_code \n"
                    + "and is_pspl_fst = 'y'", queryParams).forEach(row -> refCodes.add(row.getString("mo_tpwp_id")));
        } else if (2 == psplFstType || 3 == psplFstType) {
            // Types 2 and 3 give one row for the whole order.
            refCodes.add(moCode);
        }
        List<DataRow> fstList = new ArrayList<>();
        for (String refCode : refCodes) {
            DataRow fstRow = DataRowImpl.create();
            fstRow.setString("org_code", orgCode);
            fstRow.setString("mo_code", moCode);
            fstRow.setString("ref_code", refCode);
            for (String column : new String[]{"pspl_fst_pqty", "pspl_fst_rate", "pspl_fst_times"}) {
                // Null amounts are written as 0.
                BigDecimal value = DataRowUtils.getNumericOrOld(param, column);
                fstRow.setNumeric(column, value == null ? BigDecimal.ZERO : value);
            }
            fstList.add(fstRow);
        }
        masterDaoHelper.insertTable("bs_mo_fst", fstList);
    }

    /**
     * 工单修改了首件检验维度或首件数量、比例、次数时重建首件检验配置。
     */
    public void updateMoWithPsplFstTypeOrPsplColum(DataRow param) {
        // Any of the four keys present, even with an unchanged value, triggers a rebuild.
        boolean changed = param.exists("pspl_fst_type") || param.exists("pspl_fst_pqty") || param.exists("pspl_fst_rate")
                || param.exists("pspl_fst_times");
        if (!changed) {
            return;
        }
        DataRow fstParams = DataRowImpl.create();
        for (String column : new String[]{"org_code", "mo_code", "pspl_fst_type", "pspl_fst_pqty", "pspl_fst_rate", "pspl_fst_times"}) {
            // New values win, otherwise the old_ ones.
            fstParams.setObject(column, param.exists(column) ? param.getObject(column) : param.getObject("old_" + column));
        }
        // The existing rows are deleted before the new ones are inserted.
        masterDaoHelper.update("delete from bs_mo_fst where org_code = :org_code and mo_code = :mo_code", fstParams);
        insertMoWithPsplFstType(fstParams);
    }

    /**
     * 工单修改了计划开始/结束日期时，同步工单排程的开始/结束日期。
     */
    public void updateInitPbdateOrInitPedate(DataRow param) {
        // Only a non-empty start or end triggers the update.
        if (!param.existsAndNotEmpty("init_pbdate") && !param.existsAndNotEmpty("init_pedate")) {
            return;
        }
        DataRow updateParams = DataRowImpl.create();
        updateParams.setString("org_code", DataRowUtils.getStringOrOld(param, "org_code"));
        updateParams.setString("mo_code", DataRowUtils.getStringOrOld(param, "mo_code"));
        // Both dates are written, new or old.
        updateParams.setDate("pbdate", DataRowUtils.getDateOrOld(param, "init_pbdate"));
        updateParams.setDate("pedate", DataRowUtils.getDateOrOld(param, "init_pedate"));
        masterDaoHelper.update("update bs_mo_sched set pbdate = :pbdate, pedate = :pedate \n"
                + "where org_code = :org_code and mo_code = :mo_code", updateParams);
    }

    /**
     * 修改物料需求的先进先出天数前检查工单：已开始发料(mo_mp_stat、mtrl_mp_stat 不为 0)或已结案时不允许。
     */
    public void checkMoForChangeFlDay(DataRow param) {
        // The order must exist; then it must not be in mo_stat 4 and both issue states must be 0.
        DataRow moRow = checkHelper.checkData("bs_mo", param, 1L);
        checkHelper.checkStatNot(moRow, "mo_code", "mo_stat", 4);
        checkHelper.checkStat(moRow, "mo_code", "mo_mp_stat", 0);
        checkHelper.checkStat(moRow, "mo_code", "mtrl_mp_stat", 0);
    }

    /**
     * 工单工序工艺参数：按产品指定工艺路线的工序参数(bs_prod_tpwp_attr，按 tp_seq)，没有时按工序参数(bs_wp_tp_attr)，
     * 为工单的每个工序写 bs_mo_tpwp_attr。
     */
    public void saveBsMoTpwpAttrForMo(DataRow params) {
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", DataRowUtils.getStringOrOld(params, "org_code"));
        queryParams.setString("mo_code", DataRowUtils.getStringOrOld(params, "mo_code"));
        queryParams.setString("prod_code", DataRowUtils.getStringOrOld(params, "prod_code"));
        queryParams.setString("bom_ver", DataRowUtils.getStringOrDef(params, "bom_ver", ""));
        DataTable dsTpWp = masterDaoHelper.select("select mo_tpwp_id, tp_code, tp_seq, wp_code from bs_mo_tpwp \n"
                + "where org_code = :org_code and mo_code = :mo_code", queryParams);
        // Product attributes come from valid route assignments of the order's route, exact version
        // first, then default.
        DataTable dsProdAttr = masterDaoHelper.select("select b.* from bs_fixtp a \n"
                + "inner join bs_prod_tpwp_attr b on a.org_code = b.org_code and a.prod_fixtp_code = b.prod_fixtp_code \n"
                + "where a.org_code = :org_code and a.prod_code = :prod_code and a.is_valid = 'y' \n"
                + "and a.tp_code in (select tp_code from bs_mo_tp where org_code = :org_code and mo_code = :mo_code) \n"
                + "and coalesce(a.bom_ver, '') in (:bom_ver, '') \n"
                + "order by case when coalesce(a.bom_ver, '') = :bom_ver then 0 else 1 end, a.is_def desc", queryParams);
        // Process attributes are the fallback for steps without product attributes.
        DataTable dsWpAttr = masterDaoHelper.select("select * from bs_wp_tp_attr where org_code = :org_code \n"
                + "and wp_code in (select wp_code from bs_mo_tpwp where org_code = :org_code and mo_code = :mo_code)", queryParams);
        // The order's existing attributes are replaced.
        masterDaoHelper.update("delete from bs_mo_tpwp_attr where org_code = :org_code and mo_code = :mo_code", queryParams);
        List<DataRow> insertList = new ArrayList<>();
        for (DataRow tpWpRow : dsTpWp) {
            // Only the first assignment's rows are used; the filter's lambda, and so get(0), runs
            // only when that list is non-empty.
            List<DataRowImpl> attrList = dsProdAttr.stream().filter(row -> row.getLong("tp_seq") == tpWpRow.getLong("tp_seq")
                    && StringUtils.equals(row.getString("prod_fixtp_code"), dsProdAttr.get(0).getString("prod_fixtp_code")))
                    .collect(Collectors.toList());
            if (attrList.isEmpty()) {
                attrList = filterByColumn(dsWpAttr, "wp_code", tpWpRow.getString("wp_code"));
            }
            Set<String> attrCodes = new LinkedHashSet<>();
            for (DataRow attrRow : attrList) {
                // A repeated attribute code within a step keeps the first.
                if (!attrCodes.add(attrRow.getString("tp_attr_code"))) {
                    continue;
                }
                DataRow insertRow = DataRowImpl.create();
                insertRow.addAll(attrRow);
                BsUtils.setColumnCodeAndValueFromRow(insertRow, tpWpRow, "mo_tpwp_id", "tp_code", "wp_code");
                insertRow.setString("mo_code", queryParams.getString("mo_code"));
                insertList.add(insertRow);
            }
        }
        masterDaoHelper.insertTable("bs_mo_tpwp_attr", insertList);
    }

    /**
     * 工单模治具需求：org_code、prod_code、bom_ver、bom_side、tp_code。取有效的产品工序工装(BOM 版本相同的优先，
     * 其次未指定版本)，返回 ds_mtool(seq、wp_code、mmd_code、is_main_mmd、main_mmd_code、dosage)。
     */
    public DataRow getMoMtoolTn(DataRow params) {
        DataRow result = DataRowImpl.create();
        // The header and detail table names are fixed here.
        result.setObject("ds_mtool", getProdWpDetail(params, "bs_wpmtool", "bs_wpmtool_dt",
                "wp_code, mmd_code, is_main_mmd, main_mmd_code, dosage, remark"));
        return result;
    }

    /**
     * 工单人员需求：取有效的产品工序岗位，规则同工单模治具需求。返回 ds_pst(seq、wp_code、ps_code、gop_code、std_pnum)。
     */
    public DataRow getMoPostTn(DataRow params) {
        DataRow result = DataRowImpl.create();
        // The same header choice as tool requirements.
        result.setObject("ds_pst", getProdWpDetail(params, "bs_wppost", "bs_wppost_dt", "wp_code, ps_code, gop_code, std_pnum, remark"));
        return result;
    }

    private DataTable getProdWpDetail(final DataRow params, final String hdTable, final String dtTable, final String columns) {
        // Organisation and product are required.
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code"}, 3L);
        DataRow queryParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(queryParams, params, "org_code", "prod_code");
        queryParams.setString("bom_ver", DataRowUtils.getStringOrDef(params, "bom_ver", ""));
        queryParams.setString("tp_code", DataRowUtils.getStringOrDef(params, "tp_code", ""));
        queryParams.setInt("bom_side", params.existsAndNotEmpty("bom_side") ? params.getInt("bom_side") : 0);
        // Exact version wins first, then exact route; unversioned or unrouted headers are
        // fallbacks.
        DataTable dsHd = masterDaoHelper.select("select wp_mrmlps_code from " + hdTable + " \n"
                + "where org_code = :org_code and prod_code = :prod_code and is_valid = 'y' and bom_side = :bom_side \n"
                + "and coalesce(tp_code, '') in (:tp_code, '') and coalesce(bom_ver, '') in (:bom_ver, '') \n"
                + "order by case when coalesce(bom_ver, '') = :bom_ver then 0 else 1 end, \n"
                + "case when coalesce(tp_code, '') = :tp_code then 0 else 1 end", queryParams);
        if (dsHd.isEmpty()) {
            return new DataTable();
        }
        // Only the first header's detail rows are returned.
        queryParams.setString("wp_mrmlps_code", dsHd.get(0).getString("wp_mrmlps_code"));
        return masterDaoHelper.select("select seq, " + columns + " from " + dtTable + " \n"
                + "where wp_mrmlps_code = :wp_mrmlps_code order by seq", queryParams);
    }

    /**
     * 工单排位(非 SMT)：org_code、mo_code、prod_code、bom_ver、tp_code、pl_code，bs_mn_mtrl(需求数大于 0 的物料需求)、
     * bs_mn_opts(SKU 需求)。每个物料需求按产品工序物料明细找到使用工序(没有时为 -)生成一行排位，SKU 取该物料的首个
     * SKU 需求，nctl_ld 取物料设定。返回 ds_mtrl_loc。
     */
    public DataRow getMoMtrlLocForMesMethod(DataRow params) {
        // Organisation and order are required.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        DataTable dsMnMtrl = params.existsAndNotNull("bs_mn_mtrl") ? params.getObject("bs_mn_mtrl", DataTable.class) : new DataTable();
        DataTable dsMnOpts = params.existsAndNotNull("bs_mn_opts") ? params.getObject("bs_mn_opts", DataTable.class) : new DataTable();
        DataRow queryParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(queryParams, params, "org_code", "prod_code");
        queryParams.setString("bom_ver", DataRowUtils.getStringOrDef(params, "bom_ver", ""));
        queryParams.setString("tp_code", DataRowUtils.getStringOrDef(params, "tp_code", ""));
        // Details of every matching header, exact version first, then by seq.
        DataTable dsWpMtrl = masterDaoHelper.select("select b.wp_code, b.mtrl_code, b.dosage, b.prod_dosage, b.point_str \n"
                + "from bs_wpmtrl a \n"
                + "inner join bs_wpmtrl_dt b on a.wp_mrmlps_code = b.wp_mrmlps_code \n"
                + "where a.org_code = :org_code and a.prod_code = :prod_code and a.is_valid = 'y' \n"
                + "and coalesce(a.tp_code, '') in (:tp_code, '') and coalesce(a.bom_ver, '') in (:bom_ver, '') \n"
                + "order by case when coalesce(a.bom_ver, '') = :bom_ver then 0 else 1 end, b.seq", queryParams);
        DataTable dsMtrlLoc = new DataTable();
        // Every requirement row gets one position; quantities are not filtered here.
        for (DataRow mnRow : dsMnMtrl) {
            String mtrlCode = mnRow.getString("mtrl_code");
            List<DataRowImpl> wpMtrlList = filterByColumn(dsWpMtrl, "mtrl_code", mtrlCode);
            DataRow mtrlParams = DataRowImpl.create();
            mtrlParams.setString("org_code", params.getString("org_code"));
            mtrlParams.setString("mtrl_code", mtrlCode);
            DataRow mtrlRow = masterDaoHelper.selectOne("select nctl_ld from bs_mtrl where org_code = :org_code and mtrl_code = :mtrl_code", mtrlParams);
            // The SKU comes from the first SKU row with the same seq and material.
            Optional<DataRowImpl> optsRow = dsMnOpts.stream().filter(row -> row.getLong("seq") == mnRow.getLong("seq")
                    && StringUtils.equals(mtrlCode, row.getString("mtrl_code"))).findFirst();
            DataRowImpl locRow = new DataRowImpl();
            locRow.setString("mtrlloc_id", uuidHelper.next());
            locRow.setString("org_code", params.getString("org_code"));
            locRow.setString("mo_code", params.getString("mo_code"));
            // The first matching detail sets the process; without one it is "-".
            locRow.setString("wp_code", wpMtrlList.isEmpty() ? "-" : wpMtrlList.get(0).getString("wp_code"));
            locRow.setString("pl_code", DataRowUtils.getStringOrDef(params, "pl_code", ""));
            locRow.setString("pl_name", DataRowUtils.getStringOrDef(params, "pl_name", ""));
            // Device, module and position are placeholders, since these positions are not tied to
            // machine slots.
            locRow.setString("dev_code", "-");
            locRow.setString("sub_code", "-");
            locRow.setString("pos_code", "-");
            locRow.setString("mtrl_code", mtrlCode);
            BsUtils.setColumnCodeAndValueFromRow(locRow, mnRow, "is_main", "main_code", "dosage", "point_str");
            // Without a detail the requirement's dosage serves as prod_dosage.
            locRow.setNumeric("prod_dosage", wpMtrlList.isEmpty() ? mnRow.getNumeric("dosage") : wpMtrlList.get(0).getNumeric("prod_dosage"));
            locRow.setString("sku_code", optsRow.map(row -> row.getString("sku_code")).orElse(null));
            // nctl_ld defaults to "n".
            locRow.setString("nctl_ld", mtrlRow == null || mtrlRow.notExistsOrIsEmpty("nctl_ld") ? "n" : mtrlRow.getString("nctl_ld"));
            locRow.setInt("pos_type", 0);
            dsMtrlLoc.add(locRow);
        }
        DataRow result = DataRowImpl.create();
        result.setObject("ds_mtrl_loc", dsMtrlLoc);
        return result;
    }

    /**
     * SMT 工单是否免程序校验：org_code、pl_code、include_pos。人力密集型产线(pl_type 1)没有贴片程序，
     * 需要排位表时排位直接按 BOM 生成，is_prochk 为 y；其余为 n。
     */
    public DataRow bsGetIsProChkForSmt(DataRow params) {
        DataRow plParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(plParams, params, "org_code", "pl_code");
        // The line must exist in checkData's terms.
        DataRow plRow = checkHelper.checkData("bs_pl", plParams, 1L);
        // Only pl_type 1 together with include_pos 1 gives "y".
        boolean noProgram = 1 == plRow.getInt("pl_type") && params.existsAndNotEmpty("include_pos") && 1 == params.getInt("include_pos");
        DataRow result = DataRowImpl.create();
        result.setString("is_prochk", noProgram ? "y" : "n");
        return result;
    }

    /**
     * 按 BOM 生成 SMT 工单排位：org_code、mo_code、pl_code、bs_mn_mtrl、bs_mn_opts，可选 new_joined_board(拼板数)。
     * 每个需求数大于 0 的物料需求一行，用量按拼板数放大。返回 ds_mtrlloc。
     */
    public DataRow bsCrtMtrllocForSmt(DataRow params) {
        DataTable dsMnMtrl = new DataTable();
        if (params.existsAndNotNull("bs_mn_mtrl")) {
            // Only rows with a positive requirement become positions.
            dsMnMtrl.addRows(params.getObject("bs_mn_mtrl", DataTable.class).stream()
                    .filter(row -> NumberUtils.greater(row.getNumeric("tn_qty"), BigDecimal.ZERO)).collect(Collectors.toList()));
        }
        DataRow locParams = DataRowImpl.create();
        locParams.addAll(params);
        locParams.setObject("bs_mn_mtrl", dsMnMtrl);
        DataTable dsMtrlloc = getMoMtrlLocForMesMethod(locParams).getObject("ds_mtrl_loc", DataTable.class);
        // Example: dosage 2 with 4 joined boards gives 8; prod_dosage is not scaled.
        BigDecimal joinedBoard = params.existsAndNotEmpty("new_joined_board") ? params.getNumeric("new_joined_board") : BigDecimal.ONE;
        dsMtrlloc.forEach(row -> {
            row.setNumeric("dosage", NumberUtils.multiply(row.getNumeric("dosage"), joinedBoard));
            row.setNumeric("top_dosage", BigDecimal.ZERO);
            row.setNumeric("bot_dosage", BigDecimal.ZERO);
        });
        DataRow result = DataRowImpl.create();
        result.setObject("ds_mtrlloc", dsMtrlloc);
        return result;
    }

    /**
     * 以 ds_mtrlloc 替换工单(org_code、mo_code)的排位。
     */
    @MasterTransactional
    public void bsAddMtrllocForSmt(DataRow params) {
        // Organisation and order are required.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        // All existing positions are deleted first.
        masterDaoHelper.update("delete from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code", params);
        DataTable dsMtrlloc = params.getObject("ds_mtrlloc", DataTable.class);
        dsMtrlloc.forEach(row -> {
            row.setString("org_code", params.getString("org_code"));
            row.setString("mo_code", params.getString("mo_code"));
            // Ids already present are kept; new ones get a uuid.
            if (row.notExistsOrIsEmpty("mtrlloc_id")) {
                row.setString("mtrlloc_id", uuidHelper.next());
            }
        });
        masterDaoHelper.insertTable("bs_mo_mtrlloc", dsMtrlloc);
    }

    /*********************************************************工单删除、产前准备、进度**************************************************************/

    /**
     * 删除工单(dsDelRow：org_code、mo_code)及其需求、排程、进度、工艺、排位、资源、首件、产前准备等数据；
     * 复杂工单连同其子工单一起删除。工单所属计划没有其它工单时计划改回未下达。
     */
    @MasterTransactional
    public void bsInnerDelMo(DataRow dsDelRow) {
        checkHelper.checkParams(dsDelRow, new String[]{"org_code", "mo_code"}, 3L);
        // The order must exist.
        DataRow moRow = masterDaoHelper.selectOne("select org_code, mo_code, wplan_code, is_complex_mo from bs_mo \n"
                + "where org_code = :org_code and mo_code = :mo_code", dsDelRow);
        if (moRow == null) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dsDelRow, "org_code", "mo_code"));
        }
        List<DataRow> delMoList = new ArrayList<>();
        delMoList.add(moRow);
        // A complex order takes its sub-orders with it.
        if ("y".equals(moRow.getString("is_complex_mo"))) {
            delMoList.addAll(masterDaoHelper.select("select org_code, mo_code, wplan_code, is_complex_mo from bs_mo \n"
                    + "where org_code = :org_code and complex_mo_code = :mo_code", moRow).getRows());
        }
        String[] moTables = {"bs_mo_sched", "bs_mo_prog", "bs_mo_prog_wp", "bs_mo_sched_wp", "bs_mo_rma", "bs_mo_smt", "bs_mo_mas",
                "bs_mo_tp", "bs_mo_tp_mas", "bs_mo_tpstru", "bs_mo_lb_stdacc", "bs_mo_fst", "bs_mo_mn_mtool", "bs_mo_mn_post", "bs_mo_tpwp_attr",
                "bs_mo_prewkscfm", "bs_mo_analy"};
        String[] mnTables = {"bs_mn_mtrl", "bs_mn_opts", "bs_mn_mtrl_bak", "bs_mn_opts_bak", "bs_mn_store"};
        for (DataRow delRow : delMoList) {
            DataRow delParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(delParams, delRow, "org_code", "mo_code");
            // Settings rows are deleted through sub-selects while their parent rows still exist.
            masterDaoHelper.update("delete from bs_mo_mtrlloc_mas where mtrlloc_id in (select mtrlloc_id from bs_mo_mtrlloc \n"
                    + "where org_code = :org_code and mo_code = :mo_code)", delParams);
            masterDaoHelper.update("delete from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code", delParams);
            masterDaoHelper.update("delete from bs_mo_tpwp_mas where mo_tpwp_id in (select mo_tpwp_id from bs_mo_tpwp \n"
                    + "where org_code = :org_code and mo_code = :mo_code)", delParams);
            masterDaoHelper.update("delete from bs_mo_tpwp where org_code = :org_code and mo_code = :mo_code", delParams);
            for (String table : moTables) {
                masterDaoHelper.update("delete from " + table + " where org_code = :org_code and mo_code = :mo_code", delParams);
            }
            for (String table : mnTables) {
                // Requirement tables key the order as mn_code.
                masterDaoHelper.update("delete from " + table + " where org_code = :org_code and mn_code = :mo_code", delParams);
            }
            masterDaoHelper.update("delete from bs_mo where org_code = :org_code and mo_code = :mo_code", delParams);
            // The plan is reset after the order row is gone, so the remaining-order check sees the
            // deletion.
            resetWplanStat(delRow);

            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", delRow.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_BS00016");
            bsLogDto.getBody().setString("doc_code", delRow.getString("mo_code"));
            bsLogDto.getBody().setInt("doc_src_type", 3);
            // The deleted order's row is logged with event EVT_BS00016.
            bsLogDto.add("bs_mo").addAll(delRow);
            internalInsertBsDocLog(bsLogDto);
        }
    }

    /** 工单所属计划已没有工单时，计划(非虚拟计划成员)改回未下达。 */
    private void resetWplanStat(final DataRow moRow) {
        if (moRow.notExistsOrIsEmpty("wplan_code")) {
            return;
        }
        DataRow wplanParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(wplanParams, moRow, "org_code", "wplan_code");
        // A plan that still has orders keeps its status.
        if (masterDaoHelper.hasData("select 1 from bs_mo where org_code = :org_code and wplan_code = :wplan_code", wplanParams)) {
            return;
        }
        DataRow wplanRow = masterDaoHelper.selectOne("select org_code, wplan_code, wplan_stat, vm_wplan_code from bs_wplan \n"
                + "where org_code = :org_code and wplan_code = :wplan_code", wplanParams);
        // A plan already in status 0 or merged into a virtual plan is left alone.
        if (wplanRow == null || 0 == wplanRow.getInt("wplan_stat") || wplanRow.existsAndNotEmpty("vm_wplan_code")) {
            return;
        }
        DataRow updateRow = DataRowImpl.create();
        BsUtils.setOldColumnCodeAndValueFromRow(updateRow, wplanRow, "org_code", "wplan_code", "wplan_stat");
        updateRow.setInt("wplan_stat", 0);
        masterDaoHelper.updateTable("bs_wplan", updateRow);
    }

    /**
     * 工单产前准备项：aorg_code、amo_code、aseq(进度序号，-1 为最新)，可选 abom_side。取工单工艺段类别(及 SMT 面别)
     * 适用的产前准备项中还未登记到该进度的项(同产品只确认一次的项，该产品已确认过的不再列出)。
     * 返回 ds_item、amoprewk_stat(0 无需确认、1 未确认、3 已确认)与所用的进度序号 seq。
     */
    public DataRow bsGetMoPrewkDs(DataRow params) {
        // Organisation and order are required.
        checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code"}, 3L);
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", params.getString("aorg_code"));
        queryParams.setString("mo_code", params.getString("amo_code"));
        // bom_side is 0 for an order without SMT data.
        DataRow moRow = masterDaoHelper.selectOne("select a.org_code, a.mo_code, a.prod_code, b.phase_type, \n"
                + "coalesce(c.bom_side, 0) bom_side \n"
                + "from bs_mo a \n"
                + "inner join bs_phase b on a.org_code = b.org_code and a.phase_code = b.phase_code \n"
                + "left join bs_mo_smt c on a.org_code = c.org_code and a.mo_code = c.mo_code \n"
                + "where a.org_code = :org_code and a.mo_code = :mo_code", queryParams);
        if (moRow == null) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(queryParams, "org_code", "mo_code"));
        }
        long seq = params.existsAndNotEmpty("aseq") ? params.getLong("aseq") : -1L;
        // A negative seq means the latest progress; without any progress, 1.
        if (seq < 0) {
            DataRow seqRow = masterDaoHelper.selectOne("select max(seq) seq from bs_mo_prog where org_code = :org_code and mo_code = :mo_code", queryParams);
            seq = seqRow == null || seqRow.notExistsOrIsEmpty("seq") ? 1L : seqRow.getLong("seq");
        }
        queryParams.setLong("seq", seq);
        queryParams.setString("prod_code", moRow.getString("prod_code"));
        queryParams.setInt("phase_type", moRow.getInt("phase_type"));
        // The caller's side wins over the order's.
        queryParams.setInt("bom_side", params.existsAndNotEmpty("abom_side") ? params.getInt("abom_side") : moRow.getInt("bom_side"));
        // Items already listed for this seq are skipped, and prewk_item_fre 2 items already
        // confirmed for the product are skipped too.
        DataTable dsItem = masterDaoHelper.select("select :org_code org_code, :mo_code mo_code, :seq seq, a.prewk_item_code, \n"
                + "a.prewk_item_desc, 'n' is_prewkscfm, :prod_code prod_code, a.prewk_item_fre, a.prewk_type_code, b.prewk_type_name, \n"
                + "a.prewk_item_src, a.prewk_item_sql \n"
                + "from bs_prewk_item a \n"
                + "left join bs_prewk_type b on a.org_code = b.org_code and a.prewk_type_code = b.prewk_type_code \n"
                + "where a.org_code = :org_code and a.phase_type = :phase_type \n"
                + "and (a.bom_side is null or a.bom_side = 0 or a.bom_side = :bom_side) \n"
                + "and not exists (select 1 from bs_mo_prewkscfm x where x.org_code = a.org_code and x.mo_code = :mo_code \n"
                + "and x.seq = :seq and x.prewk_item_code = a.prewk_item_code) \n"
                + "and not (a.prewk_item_fre = 2 and exists (select 1 from bs_mo_prewkscfm y where y.org_code = a.org_code \n"
                + "and y.prod_code = :prod_code and y.prewk_item_code = a.prewk_item_code and y.is_prewkscfm = 'y')) \n"
                + "order by a.prewk_type_code, a.prewk_item_code", queryParams);
        boolean hasStored = masterDaoHelper.hasData("select 1 from bs_mo_prewkscfm where org_code = :org_code and mo_code = :mo_code \n"
                + "and seq = :seq", queryParams);
        boolean hasOpen = dsItem.isNotEmpty() || masterDaoHelper.hasData("select 1 from bs_mo_prewkscfm where org_code = :org_code \n"
                + "and mo_code = :mo_code and seq = :seq and is_prewkscfm = 'n'", queryParams);
        DataRow result = DataRowImpl.create();
        // Pending or unconfirmed items give 1; items that are all confirmed give 3; none at all
        // gives 0.
        result.setInt("amoprewk_stat", hasOpen ? 1 : (hasStored ? 3 : 0));
        result.setObject("ds_item", dsItem);
        result.setLong("seq", seq);
        return result;
    }

    /**
     * 生成工单产前准备项：aorg_code、amo_code、aseq、abom_side。把适用的产前准备项登记到该进度，并写进度的产前准备状态。
     */
    @MasterTransactional
    public void bsCrtMoPrewk(DataRow params) {
        // The status is worked out before the insert, so new items make it 1.
        DataRow prewkResult = bsGetMoPrewkDs(params);
        DataTable dsItem = prewkResult.getObject("ds_item", DataTable.class);
        masterDaoHelper.insertTable("bs_mo_prewkscfm", dsItem);
        DataRow updateParams = DataRowImpl.create();
        updateParams.setString("org_code", params.getString("aorg_code"));
        updateParams.setString("mo_code", params.getString("amo_code"));
        updateParams.setLong("seq", prewkResult.getLong("seq"));
        updateParams.setInt("moprewk_stat", prewkResult.getInt("amoprewk_stat"));
        // The status is written onto the chosen progress seq.
        masterDaoHelper.update("update bs_mo_prog set moprewk_stat = :moprewk_stat \n"
                + "where org_code = :org_code and mo_code = :mo_code and seq = :seq", updateParams);
    }

    /**
     * 生成工单工序进度与工序排程：org_code、mo_code。为还没有进度的每个工单工序写一行工序进度(状态未开始，上料、
     * 上工装、上岗状态为不需要)与一行工序排程(计划数为工单数，产能、人数、日期取工单排程)。
     */
    @MasterTransactional
    public void crtMoWpProg(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        // The order must exist; schedule values may be null without a schedule.
        DataRow moRow = masterDaoHelper.selectOne("select a.org_code, a.mo_code, a.p_qty, b.pbdate, b.pedate, b.std_cy, b.person_num \n"
                + "from bs_mo a left join bs_mo_sched b on a.org_code = b.org_code and a.mo_code = b.mo_code \n"
                + "where a.org_code = :org_code and a.mo_code = :mo_code", params);
        if (moRow == null) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, "org_code", "mo_code"));
        }
        // Only steps without process progress get rows.
        DataTable dsTpWp = masterDaoHelper.select("select a.mo_tpwp_id, a.wp_code from bs_mo_tpwp a \n"
                + "where a.org_code = :org_code and a.mo_code = :mo_code \n"
                + "and not exists (select 1 from bs_mo_prog_wp x where x.mo_tpwp_id = a.mo_tpwp_id) order by a.seq", params);
        // New seq numbers continue after the current maximum: with 3 the next is 4.
        long progSeq = nextSeq("bs_mo_prog_wp", params);
        long schedSeq = nextSeq("bs_mo_sched_wp", params);
        List<DataRow> progList = new ArrayList<>();
        List<DataRow> schedList = new ArrayList<>();
        for (DataRow tpWpRow : dsTpWp) {
            DataRow progRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(progRow, moRow, "org_code", "mo_code", "std_cy");
            progRow.setLong("seq", progSeq++);
            progRow.setString("mo_tpwp_id", tpWpRow.getString("mo_tpwp_id"));
            progRow.setString("wu_code", "-");
            progRow.setInt("wp_stat", 1);
            // The loading states start at 10.
            progRow.setInt("wp_ld_stat", 10);
            progRow.setInt("wp_mtld_stat", 10);
            progRow.setInt("wp_pstld_stat", 10);
            progRow.setString("is_cancel", "n");
            progList.add(progRow);
            DataRow schedRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(schedRow, moRow, "org_code", "mo_code", "p_qty", "std_cy", "person_num");
            schedRow.setLong("seq", schedSeq++);
            schedRow.setString("mo_tpwp_id", tpWpRow.getString("mo_tpwp_id"));
            schedRow.setString("wu_code", "-");
            schedRow.setDate("wp_pbdate", moRow.getDate("pbdate"));
            schedRow.setDate("wp_pedate", moRow.getDate("pedate"));
            schedList.add(schedRow);
        }
        masterDaoHelper.insertTable("bs_mo_prog_wp", progList);
        masterDaoHelper.insertTable("bs_mo_sched_wp", schedList);
    }

    private long nextSeq(final String tableName, final DataRow params) {
        DataRow seqRow = masterDaoHelper.selectOne("select max(seq) seq from " + tableName + " \n"
                + "where org_code = :org_code and mo_code = :mo_code", params);
        // Without rows the sequence starts at 1.
        return seqRow == null || seqRow.notExistsOrIsEmpty("seq") ? 1L : seqRow.getLong("seq") + 1;
    }

    /*********************************************************物料需求导入校验**************************************************************/

    /**
     * 需求数量：用量、需求数、总需求数不能为负，需求数不能大于总需求数。isImport 为 y 时写 _error_message_，否则抛出。
     */
    public void importVerification02(DataTable dataTable, String isImport) {
        verifyRows(dataTable, isImport, row -> {
            // The first failing rule decides the message.
            if (NumberUtils.less(row.getNumeric("dosage"), BigDecimal.ZERO)) {
                return messageHelper.getAsFormat("bs.msg.0530", row.getString("mtrl_code"));
            }
            if (NumberUtils.less(row.getNumeric("nn_qty"), BigDecimal.ZERO)) {
                return messageHelper.getAsFormat("bs.msg.0531", row.getString("mtrl_code"));
            }
            if (NumberUtils.less(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
                return messageHelper.getAsFormat("bs.msg.0532", row.getString("mtrl_code"));
            }
            // Example: nn_qty 120 against tn_qty 100 fails.
            if (NumberUtils.greater(row.getNumeric("nn_qty"), row.getNumeric("tn_qty"))) {
                return messageHelper.getAsFormat("bs.msg.0428", row.getString("mtrl_code"));
            }
            return null;
        });
    }

    /**
     * 主料：主料行的主料代码须为自身且用量不能为负；替代料的主料须在表中为主料。
     */
    public void importVerification03(DataTable dataTable, String isImport) {
        // Main codes are the material codes of the main rows.
        Set<String> mainCodes = dataTable.stream().filter(row -> "y".equals(row.getString("is_main")))
                .map(row -> row.getString("mtrl_code")).collect(Collectors.toSet());
        verifyRows(dataTable, isImport, row -> {
            if ("y".equals(row.getString("is_main"))) {
                if (!StringUtils.equals(row.getString("mtrl_code"), row.getString("main_code"))) {
                    return messageHelper.getAsFormat("bs.msg.0429", row.getString("mtrl_code"), row.getString("main_code"));
                }
                if (NumberUtils.less(row.getNumeric("dosage"), BigDecimal.ZERO)) {
                    return messageHelper.getAsFormat("bs.msg.0430", row.getString("mtrl_code"));
                }
            } else if (!mainCodes.contains(row.getString("main_code"))) {
                return checkHelper.getColumnUndefinedMsg(row, "main_code");
            }
            return null;
        });
    }

    /**
     * 先进先出天数不能为负；judgePoint 为 y 时，有位号的物料位号个数须等于用量。
     */
    public void importVerification04(DataTable dt, String isImport, String judgePoint) {
        verifyRows(dt, isImport, row -> {
            if (row.existsAndNotEmpty("fl_day") && row.getInt("fl_day") < 0) {
                return checkHelper.getColumnNameAndValue(row, new String[]{"mtrl_code", "fl_day"});
            }
            if ("y".equals(judgePoint) && row.existsAndNotEmpty("point_str")) {
                DataRow pointParams = DataRowImpl.create();
                pointParams.setString("point_str", row.getString("point_str"));
                // Example: "R1-R4" gives 4 points, matching dosage 4 and failing dosage 3.
                int pointCount = bsExplainPointStr(pointParams).getInt("loc_num");
                if (NumberUtils.notEqual(BigDecimal.valueOf(pointCount), row.getNumeric("dosage"))) {
                    return checkHelper.getColumnNameAndValue(row, "mtrl_code", "dosage", "point_str");
                }
            }
            return null;
        });
    }

    /**
     * 物料须在组织中已定义且有效。
     */
    public void importVerification06(DataTable dataTable, String isImport) {
        verifyRows(dataTable, isImport, row -> {
            DataRow mtrlParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(mtrlParams, row, "org_code", "mtrl_code");
            // One query per row.
            DataRow mtrlRow = masterDaoHelper.selectOne("select mtrl_code, is_valid from bs_mtrl where org_code = :org_code and mtrl_code = :mtrl_code", mtrlParams);
            if (mtrlRow == null) {
                return checkHelper.getColumnUndefinedMsg(mtrlParams, "org_code", "mtrl_code");
            }
            if (!"y".equals(mtrlRow.getString("is_valid"))) {
                return checkHelper.getColumnNotEnableMsg(mtrlParams, "org_code", "mtrl_code");
            }
            return null;
        });
    }

    /**
     * 余量需求：余量需求数、余量总需求数(nn_qty_s、tn_qty_s)不能为负，余量需求数不能大于余量总需求数。
     */
    public void importVerification07(DataTable dataTable, String isImport) {
        verifyRows(dataTable, isImport, row -> {
            if (NumberUtils.less(row.getNumeric("nn_qty_s"), BigDecimal.ZERO) || NumberUtils.less(row.getNumeric("tn_qty_s"), BigDecimal.ZERO)
                    || NumberUtils.greater(row.getNumeric("nn_qty_s"), row.getNumeric("tn_qty_s"))) {
                return checkHelper.getColumnNameAndValue(row, "mtrl_code", "nn_qty_s", "tn_qty_s");
            }
            return null;
        });
    }

    /**
     * 用量配比：主料行的需求数须等于用量乘以母件数量 pQty。
     */
    public void importVerification11(DataTable dataTable, BigDecimal pQty, String isImport) {
        verifyRows(dataTable, isImport, row -> {
            if (!"y".equals(row.getString("is_main")) || pQty == null) {
                return null;
            }
            // Example: dosage 2 and pQty 50 need 100; nn_qty 90 fails with "<> 100".
            BigDecimal needQty = NumberUtils.multiply(row.getNumeric("dosage"), pQty);
            if (NumberUtils.notEqual(needQty, row.getNumeric("nn_qty"))) {
                return checkHelper.getColumnNameAndValue(row, "mtrl_code", "dosage", "nn_qty") + " <> " + needQty.stripTrailingZeros().toPlainString();
            }
            return null;
        });
    }

    /**
     * 物料保税属性须与工单(isBonded)相同，不同的行写 _error_message_。
     */
    public void importVerification12(DataTable dt, String isBonded) {
        for (DataRow row : dt) {
            // Every row is checked and an earlier message on it is replaced.
            String message = getMtrlBondedMsg(row.getString("org_code"), row.getString("mtrl_code"), isBonded);
            if (message != null) {
                row.setString("_error_message_", message);
            }
        }
    }

    /**
     * 物料特殊分类为 4 的物料用量必须为 1。
     */
    public void importVerification13(DataTable dataTable, String isImport) {
        verifyRows(dataTable, isImport, row -> {
            // The message shows the class by its display name.
            if (4 == row.getInt("mtrl_spcl") && NumberUtils.notEqual(BigDecimal.ONE, row.getNumeric("dosage"))) {
                return messageHelper.getAsFormat("bs.msg.2978", row.getString("mtrl_code"),
                        columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")));
            }
            return null;
        });
    }

    /**
     * 保存前校验导入的物料需求：bs_mn_mtrl(或 dt_mn_mtrl)、p_qty。按用量配比校验，返回 bs_mn_mtrl(有问题的行带
     * _error_message_)与 has_error(y/n)。
     */
    public DataRow beforSaveImportVerification11(DataRow params) {
        // bs_mn_mtrl wins when present, otherwise dt_mn_mtrl.
        String tableKey = params.exists("bs_mn_mtrl") ? "bs_mn_mtrl" : "dt_mn_mtrl";
        DataTable dsMnMtrl = params.existsAndNotNull(tableKey) ? params.getObject(tableKey, DataTable.class) : new DataTable();
        // Always import mode, so all rows are checked.
        importVerification11(dsMnMtrl, params.existsAndNotEmpty("p_qty") ? params.getNumeric("p_qty") : null, "y");
        DataRow result = DataRowImpl.create();
        result.setObject("bs_mn_mtrl", dsMnMtrl);
        // Messages that were there before also count.
        result.setString("has_error", dsMnMtrl.stream().anyMatch(row -> row.existsAndNotEmpty("_error_message_")) ? "y" : "n");
        return result;
    }

    /**
     * 导入物料需求时按单据的保质期天数设定(fl_day_map，按物料等级)补填先进先出天数；导入了 fl_day 且本行有值时不改。
     */
    public void initImportMtrlFlDay(DataRow importParams, DataRow importRow) {
        if (importParams.notExistsOrIsEmpty("fl_day_map")) {
            return;
        }
        // The map is keyed by the level as text.
        Map<String, Integer> flDayMap = importParams.getObject("fl_day_map", Map.class);
        if (flDayMap == null || flDayMap.isEmpty()) {
            return;
        }
        boolean updateFlag;
        String key = BsUtils.getImportColumnKey(importParams, "fl_day");
        // An imported fl_day column with a value on this row is kept.
        if (StringUtils.isNotBlank(key) && importRow.existsAndNotEmpty("_original_data_")) {
            DataRow originalRow = importRow.getObject("_original_data_", DataRow.class);
            updateFlag = originalRow.notExistsOrIsEmpty(key);
        } else {
            updateFlag = true;
        }
        if (updateFlag) {
            // Missing or undefined levels count as 3.
            int mtrlLev = DataRowUtils.getIntOrDef(importRow, "mtrl_lev", 3);
            if (!columnMapHelper.contain("mtrl_lev", mtrlLev)) {
                mtrlLev = 3;
            }
            // Example: level 2 with no entry gives 1.
            importRow.setInt("fl_day", flDayMap.getOrDefault(String.valueOf(mtrlLev), 1));
        }
    }

    private interface RowVerification {
        /**
         * One row in, a message or null out.
         */
        String verify(DataRow row);
    }

    /** 逐行校验：isImport 为 y 时把说明写入 _error_message_ 并继续，否则在第一个问题处抛出。 */
    private void verifyRows(final DataTable dataTable, final String isImport, final RowVerification verification) {
        for (DataRow row : dataTable) {
            // Rows that already carry an error are skipped.
            if (row.existsAndNotEmpty("_error_message_")) {
                continue;
            }
            String message = verification.verify(row);
            if (message == null) {
                continue;
            }
            // Outside import mode the first problem throws.
            if (!"y".equals(isImport)) {
                throw new BusinessException(message);
            }
            row.setString("_error_message_", message);
        }
    }

    /*********************************************************批次、外标签、PCB、工艺文件**************************************************************/

    /**
     * 登记物料生产批次：org_code、mtrl_code 及批次属性(sup_code、dc、mf_date、lotno_qty 等)。lotno 为空时按组织参数 bsp065
     * 的批号规则生成。返回登记的行(含 lotno)。
     */
    @MasterTransactional
    public DataRow bsRegLotno(DataRow params) {
        // Organisation and material are required.
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code"}, 3L);
        DataRow regRow = DataRowImpl.create();
        for (String column : new String[]{"org_code", "lotno", "mtrl_code", "po_code", "sup_code", "sup_mtrl_code", "cust_code",
                "cust_mtrl_code", "mf_code", "mf_mtrl_code", "country_code", "mf_date", "dc", "lotno_qty", "sku_code", "remark"}) {
            // Only listed keys present in params are copied, even empty ones.
            if (params.exists(column)) {
                regRow.setObject(column, params.getObject(column));
            }
        }
        if (regRow.notExistsOrIsEmpty("lotno")) {
            DataRow codeParams = DataRowImpl.create();
            // The label rule is named by bsp065; one code is requested.
            codeParams.setString("label_rule_code", bsOrgPrmService.getString(params.getString("org_code"), "bsp065", true));
            codeParams.setLong("count", 1L);
            BsUtils.setColumnCodeAndValueFromRow(codeParams, params, "org_code", "mtrl_code", "sup_code", "sup_mtrl_code",
                    "cust_code", "country_code");
            regRow.setString("lotno", bsLabelRuleHdInternalService.internalCreateLabelCode(codeParams).get(0));
        } else if (masterDaoHelper.hasData("select 1 from bs_lotno_reg where org_code = :org_code and mtrl_code = :mtrl_code \n"
                + "and lotno = :lotno", regRow)) {
            throw new BusinessException(checkHelper.getColumnExistsMsg(regRow, "org_code", "mtrl_code", "lotno"));
        }
        regRow.setString("lotno_reg_id", uuidHelper.next());
        regRow.setString("is_print", "n");
        regRow.setInt("print_cn", 0);
        regRow.setString("is_lpn_used", "n");
        // reg_src_type defaults to 1.
        regRow.setInt("reg_src_type", params.existsAndNotEmpty("reg_src_type") ? params.getInt("reg_src_type") : 1);
        masterDaoHelper.insertTable("bs_lotno_reg", regRow);
        return regRow;
    }

    /**
     * 实物(外)标签校验：aorg_code、aolbrule_code、alabel_id。按校验规则检查前缀、后缀、长度、截取段的标准值与正则表达式，
     * 不符时抛出。
     */
    public void bsCheckOllabel(DataRow params) {
        // All three inputs are required.
        checkHelper.checkParams(params, new String[]{"aorg_code", "aolbrule_code", "alabel_id"}, 3L);
        DataRow ruleParams = DataRowImpl.create();
        ruleParams.setString("org_code", params.getString("aorg_code"));
        ruleParams.setString("olbrule_code", params.getString("aolbrule_code"));
        DataRow ruleRow = checkHelper.checkData("bs_olbrule", ruleParams, 9L);
        String labelId = params.getString("alabel_id");
        DataRow msgRow = DataRowImpl.create();
        msgRow.setString("olbrule_code", ruleRow.getString("olbrule_code"));
        msgRow.setString("lb_code", labelId);
        // Prefix, suffix and length are checked only when set.
        boolean pass = (ruleRow.notExistsOrIsEmpty("chk_pref_char") || labelId.startsWith(ruleRow.getString("chk_pref_char")))
                && (ruleRow.notExistsOrIsEmpty("chk_suff_char") || labelId.endsWith(ruleRow.getString("chk_suff_char")))
                && (ruleRow.notExistsOrIsEmpty("chk_char_len") || ruleRow.getInt("chk_char_len") <= 0
                || labelId.length() == ruleRow.getInt("chk_char_len"));
        if (pass && ruleRow.existsAndNotEmpty("cut_ord") && 0 != ruleRow.getInt("cut_ord")) {
            int begin = Math.max(ruleRow.existsAndNotEmpty("cut_bpos") ? ruleRow.getInt("cut_bpos") : 1, 1) - 1;
            int count = ruleRow.existsAndNotEmpty("cut_rag") ? ruleRow.getInt("cut_rag") : 0;
            // cut_ord 2 counts positions from the right.
            String source = 2 == ruleRow.getInt("cut_ord") ? new StringBuilder(labelId).reverse().toString() : labelId;
            // A window past the end fails.
            if (begin + count > source.length()) {
                pass = false;
            } else {
                // Example "AB12345X": cut_ord 1, bpos 3, rag 3 gives "123"; cut_ord 2, bpos 2, rag
                // 3 gives "345".
                String cut = source.substring(begin, begin + count);
                if (2 == ruleRow.getInt("cut_ord")) {
                    cut = new StringBuilder(cut).reverse().toString();
                }
                // The cut must equal one item of the comma-separated standard list.
                pass = ruleRow.notExistsOrIsEmpty("cut_std_value") || Arrays.asList(ruleRow.getString("cut_std_value").split(","))
                        .contains(cut);
            }
        }
        if (pass && ruleRow.existsAndNotEmpty("regex")) {
            // Pattern.matches needs the whole label to match.
            pass = Pattern.matches(ruleRow.getString("regex"), labelId);
        }
        if (!pass) {
            // One message covers every kind of failure.
            throw new BusinessException(messageHelper.getColumn("olbrule_code") + messageHelper.get("common.colon")
                    + checkHelper.getColumnNameAndValue(msgRow, new String[]{"olbrule_code", "lb_code"}));
        }
    }

    /**
     * PCB 产品工程取工艺路线数据：org_code、tp_code。返回同工艺路线结构(bs_tp、ds_tpwp、ds_tpstru)。
     */
    public DataRow pcbGetTpData(DataRow params) {
        Params tpParams = new Params();
        // Only organisation and route are passed on.
        BsUtils.setColumnCodeAndValueFromRow(tpParams, params, "org_code", "tp_code");
        return frmShowBsTpStru(tpParams);
    }

    /**
     * 生成流程卡：本项目中没有流程卡的数据表与规则，不能执行。
     */
    public void drawWp(DataRow params) {
        // Always fails, without reading params.
        throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", "drawWp"));
    }

    /**
     * 流程卡提交审核：同 drawWp，不能执行。
     */
    public void checkDrawWp(DataRow params) {
        // Always fails, without reading params.
        throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", "checkDrawWp"));
    }

    /**
     * 保存流程卡：同 drawWp，不能执行。
     */
    public void saveDrawWp(DataRow params) {
        // Always fails, without reading params.
        throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", "saveDrawWp"));
    }

    /*********************************************************计划、BOM 展开、分单**************************************************************/

    private static final int BOM_TREE_MAX_LEVEL = 20;

    /**
     * 按 BOM 树展开生产计划：org_code、prod_code、bom_ver、p_qty。返回 wplan_data_set(每个有 BOM 的半成品一行，
     * 根产品的 src_bom_id 为空)与 mn_data_set(各 BOM 的物料需求)；产品没有 BOM 时返回空行。
     */
    public DataRow bsCreateWplanByBomTree(DataRow param) {
        DataTable wplanDataSet = new DataTable();
        DataTable mnDataSet = new DataTable();
        DataRow treeParam = DataRowImpl.create();
        // Only these keys start the walk.
        BsUtils.setColumnCodeAndValueFromRow(treeParam, param, "org_code", "prod_code", "bom_ver", "p_qty", "src_bom_id");
        bsGetBomTree(treeParam, wplanDataSet, mnDataSet);
        DataRow result = DataRowImpl.create();
        // No BOM on the root gives an empty row.
        if (wplanDataSet.isEmpty()) {
            return result;
        }
        result.setObject("wplan_data_set", wplanDataSet);
        result.setObject("mn_data_set", mnDataSet);
        return result;
    }

    /**
     * 展开一层 BOM 并递归展开有 BOM 的主料：org_code、prod_code、bom_ver、p_qty、src_bom_id(上层 BOM)、bom_level。
     * 物料启用 BOM 版本控制时按 bom_ver 取有效 BOM，否则取未指定版本的有效 BOM。结果加入 wplanDataSet、mnDataSet，
     * 返回本层的计划行(没有 BOM 时为空行)。
     */
    public DataRow bsGetBomTree(DataRow param, DataTable wplanDataSet, DataTable mnDataSet) {
        DataRow result = DataRowImpl.create();
        // Recursion stops past level 20.
        int level = param.existsAndNotEmpty("bom_level") ? param.getInt("bom_level") : 1;
        if (level > BOM_TREE_MAX_LEVEL) {
            return result;
        }
        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("org_code", param.getString("org_code"));
        mtrlParams.setString("mtrl_code", param.getString("prod_code"));
        DataRow mtrlRow = masterDaoHelper.selectOne("select mtrl_code, phase_code, is_bomver_ctrl from bs_mtrl \n"
                + "where org_code = :org_code and mtrl_code = :mtrl_code", mtrlParams);
        // An unknown material has no BOM.
        if (mtrlRow == null) {
            return result;
        }
        DataRow bomParams = DataRowImpl.create();
        bomParams.setString("org_code", param.getString("org_code"));
        bomParams.setString("prod_code", param.getString("prod_code"));
        bomParams.setString("bom_ver", DataRowUtils.getStringOrDef(param, "bom_ver", ""));
        // Version control on the material decides between an exact version and unversioned BOMs.
        String bomSql = "select bom_id, bom_ver from bs_bom where org_code = :org_code and prod_code = :prod_code and is_valid = 'y' \n"
                + ("y".equals(mtrlRow.getString("is_bomver_ctrl")) ? "and bom_ver = :bom_ver \n" : "and (bom_ver is null or bom_ver = '') \n")
                + "order by is_def desc";
        DataTable dsBom = masterDaoHelper.select(bomSql, bomParams);
        if (dsBom.isEmpty()) {
            return result;
        }
        // The first BOM, default first, is used.
        String bomId = dsBom.get(0).getString("bom_id");
        BigDecimal pQty = param.existsAndNotEmpty("p_qty") ? param.getNumeric("p_qty") : BigDecimal.ONE;
        result.setString("bom_id", bomId);
        result.setString("src_bom_id", param.getString("src_bom_id"));
        result.setString("prod_code", param.getString("prod_code"));
        result.setString("bom_ver", dsBom.get(0).getString("bom_ver"));
        result.setString("phase_code", mtrlRow.getString("phase_code"));
        result.setNumeric("p_qty", pQty);
        result.setInt("bom_level", level);
        // The plan row is added before its children, so the root comes first.
        wplanDataSet.add((DataRowImpl) result);

        bomParams.setString("bom_id", bomId);
        DataTable dsBomMtrl = masterDaoHelper.select("select * from bs_bom_mtrl where bom_id = :bom_id order by seq", bomParams);
        for (DataRow bomMtrlRow : dsBomMtrl) {
            // Substitutes need 0 and are not expanded.
            BigDecimal needQty = "y".equals(bomMtrlRow.getString("is_main"))
                    ? NumberUtils.multiply(bomMtrlRow.getNumeric("dosage"), pQty) : BigDecimal.ZERO;
            DataRowImpl mnRow = new DataRowImpl();
            mnRow.setString("bom_id", bomId);
            mnRow.setString("src_bom_id", param.getString("src_bom_id"));
            mnRow.setString("org_code", param.getString("org_code"));
            BsUtils.setColumnCodeAndValueFromRow(mnRow, bomMtrlRow, "seq", "mtrl_code", "is_main", "main_code", "dosage", "point_str", "remark");
            mnRow.setNumeric("nn_qty", needQty);
            mnRow.setNumeric("tn_qty", needQty);
            mnRow.setNumeric("nn_qty_s", needQty);
            mnRow.setNumeric("tn_qty_s", needQty);
            mnDataSet.add(mnRow);
            if ("y".equals(bomMtrlRow.getString("is_main"))) {
                DataRow childParam = DataRowImpl.create();
                childParam.setString("org_code", param.getString("org_code"));
                childParam.setString("prod_code", bomMtrlRow.getString("mtrl_code"));
                // Children use their own BOM version.
                childParam.setString("bom_ver", bomMtrlRow.getString("mbom_ver"));
                childParam.setNumeric("p_qty", needQty);
                childParam.setString("src_bom_id", bomId);
                childParam.setInt("bom_level", level + 1);
                // Example: root P 10, main A dosage 2 and a substitute B, and A's BOM has C dosage
                // 3: plans P 10 and A 20; requirements A 20, B 0, C 60.
                bsGetBomTree(childParam, wplanDataSet, mnDataSet);
            }
        }
        return result;
    }

    /**
     * 主计划(org_code、wplan_code)的子计划数据：按其产品 BOM 树展开，去掉根产品本身，根下一层的 src_bom_id
     * 改为该计划代码。返回 wplan_data_set、mn_data_set。
     */
    public DataRow createSonWplanData(final Params params) {
        // The plan must exist in checkData's terms.
        DataRow wplanRow = checkHelper.checkData("bs_wplan", params, 1L);
        DataRow treeParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(treeParam, wplanRow, "org_code", "prod_code", "bom_ver", "p_qty");
        DataRow treeRow = bsCreateWplanByBomTree(treeParam);
        DataTable wplanDataSet = new DataTable();
        DataTable mnDataSet = new DataTable();
        if (!treeRow.isEmpty()) {
            DataTable allWplan = treeRow.getObject("wplan_data_set", DataTable.class);
            DataTable allMn = treeRow.getObject("mn_data_set", DataTable.class);
            String rootBomId = allWplan.get(0).getString("bom_id");
            String wplanCode = wplanRow.getString("wplan_code");
            // Every row with the root's BOM id is dropped, including deeper rows that use the same
            // BOM.
            allWplan.stream().filter(row -> !rootBomId.equals(row.getString("bom_id"))).forEach(row -> {
                // Direct children point to the plan code instead of the root BOM.
                if (rootBomId.equals(row.getString("src_bom_id"))) {
                    row.setString("src_bom_id", wplanCode);
                }
                row.setString("org_code", wplanRow.getString("org_code"));
                wplanDataSet.add(row);
            });
            allMn.stream().filter(row -> !rootBomId.equals(row.getString("bom_id"))).forEach(row -> {
                if (rootBomId.equals(row.getString("src_bom_id"))) {
                    row.setString("src_bom_id", wplanCode);
                }
                mnDataSet.add(row);
            });
        }
        DataRow result = DataRowImpl.create();
        result.setObject("wplan_data_set", wplanDataSet);
        result.setObject("mn_data_set", mnDataSet);
        return result;
    }

    /**
     * BOM 明细转物料需求：row(单据：org_code、mo_code、p_qty)、ds_bom_dt(BOM 物料明细)。主料需求数为用量乘以
     * 单据数量(单据数量与用量都是整数时取整)，替代料需求数为 0。返回物料需求行(含物料的特殊分类、等级)。
     */
    public DataTable createDataForDsBomDt(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsBomDt = params.getObject("ds_bom_dt", DataTable.class);
        // A missing quantity counts as 0.
        BigDecimal pQty = row.existsAndNotEmpty("p_qty") ? row.getNumeric("p_qty") : BigDecimal.ZERO;
        DataTable dsMnMtrl = new DataTable();
        long seq = 1L;
        for (DataRow bomRow : dsBomDt) {
            DataRow mtrlParams = DataRowImpl.create();
            mtrlParams.setString("org_code", row.getString("org_code"));
            mtrlParams.setString("mtrl_code", bomRow.getString("mtrl_code"));
            DataRow mtrlRow = masterDaoHelper.selectOne("select mtrl_name, mtrl_desc, mtrl_spcl, mtrl_lev from bs_mtrl \n"
                    + "where org_code = :org_code and mtrl_code = :mtrl_code", mtrlParams);
            BigDecimal dosage = bomRow.getNumeric("dosage");
            BigDecimal needQty = BigDecimal.ZERO;
            if ("y".equals(bomRow.getString("is_main"))) {
                needQty = NumberUtils.multiply(dosage, pQty);
                // When both values are whole numbers the product is already whole, so rounding up
                // only drops trailing decimals: 2.0 times 3 gives 6.
                if (isIntValue(dosage) && isIntValue(pQty)) {
                    needQty = needQty.setScale(0, RoundingMode.UP);
                }
            }
            DataRowImpl mnRow = new DataRowImpl();
            mnRow.setString("org_code", row.getString("org_code"));
            mnRow.setString("mn_code", row.getString("mo_code"));
            // Rows are numbered from 1.
            mnRow.setLong("seq", seq++);
            mnRow.setInt("mn_src_type", 2);
            BsUtils.setColumnCodeAndValueFromRow(mnRow, bomRow, "mtrl_code", "dosage", "is_main", "main_code", "point_str", "remark");
            mnRow.setNumeric("nn_qty", needQty);
            mnRow.setNumeric("tn_qty", needQty);
            mnRow.setNumeric("nn_qty_s", needQty);
            mnRow.setNumeric("tn_qty_s", needQty);
            mnRow.setString("third_rwn", "n");
            mnRow.setString("not_merge", "n");
            mnRow.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
            mnRow.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
            if (mtrlRow != null) {
                BsUtils.setColumnCodeAndValueFromRow(mnRow, mtrlRow, "mtrl_name", "mtrl_desc", "mtrl_spcl", "mtrl_lev");
            }
            dsMnMtrl.add(mnRow);
        }
        return dsMnMtrl;
    }

    private static boolean isIntValue(final BigDecimal value) {
        // 2.00, 100 and 1E+2 count as whole numbers; 0.5 does not.
        return value != null && value.stripTrailingZeros().scale() <= 0;
    }

    /**
     * 工单 SKU 需求：org_code、ds_mn_mtrl。每个需求数大于 0 的物料需求一行，使用 SKU 的物料取其缺省 SKU，
     * SKU 需求数为需求数。
     */
    public DataTable bsGetMoSkuTn(Params params) {
        DataTable dsMnMtrl = params.existsAndNotNull("ds_mn_mtrl") ? params.getObject("ds_mn_mtrl", DataTable.class) : new DataTable();
        DataTable dsOpts = new DataTable();
        for (DataRow mnRow : dsMnMtrl) {
            // Rows without a positive requirement are skipped.
            if (!NumberUtils.greater(mnRow.getNumeric("tn_qty"), BigDecimal.ZERO)) {
                continue;
            }
            DataRow skuParams = DataRowImpl.create();
            skuParams.setString("org_code", params.getString("org_code"));
            skuParams.setString("mtrl_code", mnRow.getString("mtrl_code"));
            // Only materials using SKUs get a default SKU; others get null.
            DataRow skuRow = masterDaoHelper.selectOne("select b.sku_code from bs_mtrl a \n"
                    + "inner join bs_mtrl_sku_hd b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n"
                    + "and b.is_defsku = 'y' and b.is_valid = 'y' \n"
                    + "where a.org_code = :org_code and a.mtrl_code = :mtrl_code and a.is_use_sku = 'y'", skuParams);
            DataRowImpl optsRow = new DataRowImpl();
            optsRow.setString("org_code", params.getString("org_code"));
            BsUtils.setColumnCodeAndValueFromRow(optsRow, mnRow, "mn_code", "seq", "mtrl_code");
            optsRow.setLong("sub_seq", 1L);
            optsRow.setString("sku_code", skuRow == null ? null : skuRow.getString("sku_code"));
            // The whole requirement goes to the one SKU row.
            optsRow.setNumeric("sku_mn_qty", mnRow.getNumeric("tn_qty"));
            optsRow.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
            optsRow.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
            dsOpts.add(optsRow);
        }
        return dsOpts;
    }

    /**
     * SMT 工单 SKU 需求，规则同 bsGetMoSkuTn。
     */
    public DataTable bsGetMoSkuTnForSmt(Params params) {
        // Shares every rule with bsGetMoSkuTn.
        return bsGetMoSkuTn(params);
    }

    /**
     * 按主计划重组工单物料需求：org_code、mo_code、wplan_code。主计划物料需求与 SKU 需求转为工单的(mn_code 为工单，
     * 序号重排)。返回 tmp_mn、tmp_opts。
     */
    public DataRow regroupWplan(Params params) {
        // Plain version without a side filter.
        return regroupWplanMn(params, null, "tmp_mn", "tmp_opts");
    }

    /**
     * 非 IMS 工单按主计划重组物料需求，规则同 regroupWplan。返回 tmpMn、dsOpts。
     */
    public DataRow regroupWplanForNotIms(Params params) {
        return regroupWplanMn(params, null, "tmpMn", "dsOpts");
    }

    /**
     * SMT 工单按主计划重组物料需求：bom_side 为 1、2 时只取该面(及不分面)的需求。返回 tmp_mn、tmp_opts。
     */
    public DataRow regroupWplanForSmt(DataRow params) {
        // Side 0 or missing means no side filter.
        Integer bomSide = params.existsAndNotEmpty("bom_side") && 0 != params.getInt("bom_side") ? params.getInt("bom_side") : null;
        return regroupWplanMn(params, bomSide, "tmp_mn", "tmp_opts");
    }

    private DataRow regroupWplanMn(final DataRow params, final Integer bomSide, final String mnKey, final String optsKey) {
        // Organisation and plan are required.
        checkHelper.checkParams(params, new String[]{"org_code", "wplan_code"}, 3L);
        DataRow queryParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(queryParams, params, "org_code", "wplan_code");
        String mnSql = "select a.*, b.mtrl_spcl, b.mtrl_lev from bs_wplan_mn_mtrl a \n"
                + "left join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n"
                + "where a.org_code = :org_code and a.wplan_code = :wplan_code \n";
        if (bomSide != null) {
            queryParams.setInt("bom_side", bomSide);
            // Side rows and side-free rows are kept.
            mnSql += "and (a.bom_side = :bom_side or a.bom_side = 0 or a.bom_side is null) \n";
        }
        DataTable dsWplanMn = masterDaoHelper.select(mnSql + "order by a.seq", queryParams);
        DataTable dsWplanOpts = masterDaoHelper.select("select * from bs_wplan_mn_mtrl_opts \n"
                + "where org_code = :org_code and wplan_code = :wplan_code order by seq, sub_seq", queryParams);
        DataTable tmpMn = new DataTable();
        DataTable tmpOpts = new DataTable();
        long seq = 1L;
        for (DataRow wplanMnRow : dsWplanMn) {
            // Rows are renumbered: plan seqs 1, 3, 5 become 1, 2, 3.
            long newSeq = seq++;
            DataRowImpl mnRow = new DataRowImpl();
            mnRow.setString("org_code", params.getString("org_code"));
            mnRow.setString("mn_code", params.getString("mo_code"));
            mnRow.setLong("seq", newSeq);
            mnRow.setInt("mn_src_type", 2);
            BsUtils.setColumnCodeAndValueFromRow(mnRow, wplanMnRow, "mtrl_code", "dosage", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s",
                    "is_main", "main_code", "point_str", "third_rwn", "remark", "mtrl_spcl", "mtrl_lev");
            mnRow.setString("not_merge", "n");
            mnRow.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
            mnRow.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
            tmpMn.add(mnRow);
            // SKU rows follow their requirement to its new seq.
            dsWplanOpts.stream().filter(row -> row.getLong("seq") == wplanMnRow.getLong("seq")).forEach(wplanOptsRow -> {
                DataRowImpl optsRow = new DataRowImpl();
                optsRow.setString("org_code", params.getString("org_code"));
                optsRow.setString("mn_code", params.getString("mo_code"));
                optsRow.setLong("seq", newSeq);
                BsUtils.setColumnCodeAndValueFromRow(optsRow, wplanOptsRow, "sub_seq", "mtrl_code", "lotno", "sku_code", "sku_grp_code",
                        "sup_code", "sku_mn_qty", "remark");
                optsRow.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                optsRow.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                tmpOpts.add(optsRow);
            });
        }
        DataRow result = DataRowImpl.create();
        result.setObject(mnKey, tmpMn);
        result.setObject(optsKey, tmpOpts);
        return result;
    }

    /**
     * 重组后的工单物料需求按工单补齐：tmp_mn、row(工单)。写入工单的组织与代码，没有先进先出天数的按物料设定补 0。
     */
    public void dealRegroupWplanTmpMn(DataRow param) {
        DataTable tmpMn = param.getObject("tmp_mn", DataTable.class);
        DataRow row = param.getObject("row", DataRow.class);
        // Every row gets the order's organisation and code.
        tmpMn.forEach(mnRow -> {
            mnRow.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
            mnRow.setString("mn_code", DataRowUtils.getStringOrOld(row, "mo_code"));
            if (mnRow.notExistsOrIsEmpty("fl_day")) {
                mnRow.setInt("fl_day", 0);
            }
            if (mnRow.notExistsOrIsEmpty("not_merge")) {
                mnRow.setString("not_merge", "n");
            }
        });
    }

    /**
     * SMT 双面计划的另一面：bom_side(1、2)、bs_wplan_mn_mtrl、bs_wplan_mn_opts。另一面(3 - bom_side)的需求及其 SKU 需求
     * 作为副面计划。返回 tmp_side_mn、tmp_side_opts。
     */
    public DataRow createBomSideWplan(DataRow params) {
        // The other side: 1 gives 2 and 2 gives 1.
        int sideBomSide = 3 - params.getInt("bom_side");
        DataTable wplanMn = params.getObject("bs_wplan_mn_mtrl", DataTable.class);
        DataTable wplanOpts = params.getObject("bs_wplan_mn_opts", DataTable.class);
        DataTable tmpSideMn = new DataTable();
        DataTable tmpSideOpts = new DataTable();
        Set<Long> sideSeqs = new LinkedHashSet<>();
        // Only rows marked with the other side are copied; side 0 rows are not.
        wplanMn.stream().filter(row -> row.existsAndNotEmpty("bom_side") && sideBomSide == row.getInt("bom_side")).forEach(row -> {
            DataRowImpl sideRow = new DataRowImpl();
            sideRow.addAll(row);
            sideRow.setInt("bom_side", sideBomSide);
            tmpSideMn.add(sideRow);
            sideSeqs.add(row.getLong("seq"));
        });
        // SKU rows follow by seq.
        wplanOpts.stream().filter(row -> sideSeqs.contains(row.getLong("seq"))).forEach(row -> {
            DataRowImpl sideRow = new DataRowImpl();
            sideRow.addAll(row);
            tmpSideOpts.add(sideRow);
        });
        DataRow result = DataRowImpl.create();
        result.setObject("tmp_side_mn", tmpSideMn);
        result.setObject("tmp_side_opts", tmpSideOpts);
        return result;
    }

    /**
     * 主计划分单时分配 SKU 需求：params(wplan_code 新计划、seq 需求序号、atnQty 要分配的数量、is_src y 为原计划)、
     * optDs(原计划 SKU 需求，fp_qty 为已分配数)、tmpOpts(结果)。
     */
    public void funSplitMnOpts(DataRow params, DataTable optDs, DataTable tmpOpts) {
        // The new code goes into wplan_code.
        splitMnOpts(params, optDs, tmpOpts, "wplan_code");
    }

    /**
     * 工单拆分时分配 SKU 需求，规则同 funSplitMnOpts，mo_code 为拆出的工单。
     */
    public void funSplitMnOptsForMo(DataRow params, DataTable optDs, DataTable tmpOpts) {
        // The new code goes into mn_code.
        splitMnOpts(params, optDs, tmpOpts, "mn_code");
    }

    /**
     * 按 SKU 需求顺序，从各行未分配的数量(sku_mn_qty - fp_qty)中依次取，直到取满 atnQty；原计划/原工单(is_src y)
     * 取该序号剩余的全部。
     */
    private void splitMnOpts(final DataRow params, final DataTable optDs, final DataTable tmpOpts, final String codeColumn) {
        long seq = params.getLong("seq");
        // mo_code wins when present.
        String newCode = params.existsAndNotEmpty("mo_code") ? params.getString("mo_code") : params.getString("wplan_code");
        boolean isSrc = "y".equals(params.getString("is_src"));
        // The amount is read from the key "atnqty".
        BigDecimal remain = params.existsAndNotEmpty("atnqty") ? params.getNumeric("atnqty") : BigDecimal.ZERO;
        for (DataRow optRow : optDs) {
            if (optRow.getLong("seq") != seq) {
                continue;
            }
            BigDecimal fpQty = optRow.existsAndNotEmpty("fp_qty") ? optRow.getNumeric("fp_qty") : BigDecimal.ZERO;
            BigDecimal free = NumberUtils.subtract(optRow.getNumeric("sku_mn_qty"), fpQty);
            // Example: SKU rows 30 and 50 with 60 wanted take 30 then 30; the source later takes
            // the remaining 20.
            BigDecimal take = isSrc ? free : (NumberUtils.less(free, remain) ? free : remain);
            if (!NumberUtils.greater(take, BigDecimal.ZERO)) {
                continue;
            }
            DataRowImpl newOpt = new DataRowImpl();
            newOpt.addAll(optRow);
            newOpt.remove("fp_qty");
            newOpt.setString(codeColumn, newCode);
            newOpt.setNumeric("sku_mn_qty", take);
            tmpOpts.add(newOpt);
            // fp_qty on the caller's rows records what is taken, so calls must run in allocation
            // order.
            optRow.setNumeric("fp_qty", NumberUtils.add(fpQty, take));
            remain = NumberUtils.subtract(remain, take);
            if (!isSrc && !NumberUtils.greater(remain, BigDecimal.ZERO)) {
                break;
            }
        }
    }

    /**
     * 主计划任意分单：wplanParam(原计划)、aWplanDs(新计划行：p_qty，可带 pbdate、pedate、pt_code、delivery_date)。
     * 新计划代码为原计划代码加 "-序号"，原计划数量减去分出的数量；主计划物料需求按数量比例分配(原计划取剩余)，
     * SKU 需求随之分配；有 PCB 属性(bs_wplan_pcb)的计划，其 PCB 属性与物料需求 PCB 属性一并带到新计划。
     * 返回 ds_wplan(新计划)与原计划剩余数量 p_qty。
     */
    @MasterTransactional
    public DataRow bsWplanSplit(DataRow params, DataTable aWplanDs) {
        DataRow srcWplan = checkHelper.checkData("bs_wplan", params, 1L);
        // The plan must be in wplan_stat 0.
        checkHelper.checkStat(srcWplan, "wplan_code", "wplan_stat", 0);
        String orgCode = srcWplan.getString("org_code");
        String wplanCode = srcWplan.getString("wplan_code");
        BigDecimal srcQty = srcWplan.getNumeric("p_qty");
        BigDecimal splitQty = aWplanDs.stream().map(row -> row.getNumeric("p_qty")).reduce(BigDecimal.ZERO, NumberUtils::add);
        // The total split must stay below the plan quantity and each part must be positive.
        if (aWplanDs.isEmpty() || !NumberUtils.greater(srcQty, splitQty)
                || aWplanDs.stream().anyMatch(row -> !NumberUtils.greater(row.getNumeric("p_qty"), BigDecimal.ZERO))) {
            throw new BusinessException(checkHelper.getColumnNameAndValue(srcWplan, new String[]{"wplan_code", "p_qty"}));
        }
        DataRow seqParams = DataRowImpl.create();
        seqParams.setString("org_code", orgCode);
        seqParams.setString("wplan_code_src", wplanCode);
        // New codes continue after existing children: with two there, the next are "-3" and "-4".
        int nextNo = masterDaoHelper.select("select wplan_code from bs_wplan where org_code = :org_code and wplan_code_src = :wplan_code_src",
                seqParams).size() + 1;

        DataTable dsMn = masterDaoHelper.select("select * from bs_wplan_mn_mtrl where org_code = :org_code and wplan_code = :wplan_code \n"
                + "order by seq", srcWplan);
        // Smaller SKU rows come first within each seq.
        DataTable optDs = masterDaoHelper.select("select a.*, 0 fp_qty from bs_wplan_mn_mtrl_opts a \n"
                + "where org_code = :org_code and wplan_code = :wplan_code order by seq, sku_mn_qty", srcWplan);
        DataTable dsNewWplan = new DataTable();
        DataTable tmpMn = new DataTable();
        DataTable tmpOpts = new DataTable();
        Map<Long, BigDecimal[]> allocated = new HashMap<>();
        for (DataRow splitRow : aWplanDs) {
            String newCode = wplanCode + "-" + nextNo++;
            BigDecimal newQty = splitRow.getNumeric("p_qty");
            DataRowImpl newWplan = new DataRowImpl();
            newWplan.addAll(srcWplan);
            newWplan.setString("wplan_code", newCode);
            newWplan.setNumeric("p_qty", newQty);
            newWplan.setString("wplan_code_src", wplanCode);
            newWplan.setString("wplan_code_org", srcWplan.existsAndNotEmpty("wplan_code_org") ? srcWplan.getString("wplan_code_org") : wplanCode);
            for (String column : new String[]{"pbdate", "pedate", "pt_code", "delivery_date"}) {
                if (splitRow.existsAndNotEmpty(column)) {
                    newWplan.setObject(column, splitRow.getObject(column));
                }
            }
            dsNewWplan.add(newWplan);
            for (DataRow mnRow : dsMn) {
                DataRowImpl newMn = new DataRowImpl();
                newMn.addAll(mnRow);
                newMn.setString("wplan_code", newCode);
                BigDecimal[] done = allocated.computeIfAbsent(mnRow.getLong("seq"), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                // Example: requirement 250 for plan 100, split 33 gives 82 (82.5 rounded down at
                // scale 0).
                BigDecimal nnQty = scaleQty(mnRow.getNumeric("nn_qty"), newQty, srcQty);
                BigDecimal tnQty = scaleQty(mnRow.getNumeric("tn_qty"), newQty, srcQty);
                newMn.setNumeric("nn_qty", nnQty);
                newMn.setNumeric("tn_qty", tnQty);
                newMn.setNumeric("nn_qty_s", scaleQty(mnRow.getNumeric("nn_qty_s"), newQty, srcQty));
                newMn.setNumeric("tn_qty_s", scaleQty(mnRow.getNumeric("tn_qty_s"), newQty, srcQty));
                // The amounts given out are summed per seq.
                done[0] = NumberUtils.add(done[0], nnQty);
                done[1] = NumberUtils.add(done[1], tnQty);
                tmpMn.add(newMn);
                DataRow optsParams = DataRowImpl.create();
                optsParams.setString("wplan_code", newCode);
                optsParams.setString("is_src", "n");
                optsParams.setLong("seq", mnRow.getLong("seq"));
                optsParams.setNumeric("atnqty", tnQty);
                funSplitMnOpts(optsParams, optDs, tmpOpts);
            }
        }
        // 原计划保留剩余数量
        List<DataRow> updateMnList = new ArrayList<>();
        for (DataRow mnRow : dsMn) {
            BigDecimal[] done = allocated.get(mnRow.getLong("seq"));
            DataRow updateRow = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mnRow, "org_code", "wplan_code", "seq", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s");
            // The original keeps exactly what is left, so no units are lost to rounding.
            updateRow.setNumeric("nn_qty", NumberUtils.subtract(mnRow.getNumeric("nn_qty"), done[0]));
            updateRow.setNumeric("tn_qty", NumberUtils.subtract(mnRow.getNumeric("tn_qty"), done[1]));
            updateRow.setNumeric("nn_qty_s", scaleQty(mnRow.getNumeric("nn_qty_s"), NumberUtils.subtract(srcQty, splitQty), srcQty));
            updateRow.setNumeric("tn_qty_s", scaleQty(mnRow.getNumeric("tn_qty_s"), NumberUtils.subtract(srcQty, splitQty), srcQty));
            updateMnList.add(updateRow);
            DataRow optsParams = DataRowImpl.create();
            optsParams.setString("wplan_code", wplanCode);
            optsParams.setString("is_src", "y");
            optsParams.setLong("seq", mnRow.getLong("seq"));
            optsParams.setNumeric("atnqty", BigDecimal.ZERO);
            // The original takes all remaining SKU amounts.
            funSplitMnOpts(optsParams, optDs, tmpOpts);
        }
        masterDaoHelper.insertTable("bs_wplan", dsNewWplan);
        masterDaoHelper.insertTable("bs_wplan_mn_mtrl", tmpMn);
        if (!updateMnList.isEmpty()) {
            masterDaoHelper.updateTable("bs_wplan_mn_mtrl", updateMnList);
        }
        // The original's SKU rows are replaced by the allocated ones.
        masterDaoHelper.update("delete from bs_wplan_mn_mtrl_opts where org_code = :org_code and wplan_code = :wplan_code", srcWplan);
        masterDaoHelper.insertTable("bs_wplan_mn_mtrl_opts", tmpOpts);
        DataRow updateWplan = DataRowImpl.create();
        BsUtils.setOldColumnCodeAndValueFromRow(updateWplan, srcWplan, "org_code", "wplan_code", "p_qty");
        updateWplan.setNumeric("p_qty", NumberUtils.subtract(srcQty, splitQty));
        masterDaoHelper.updateTable("bs_wplan", updateWplan);
        // PCB 计划：PCB 属性(数量按新计划)与物料需求 PCB 属性带到新计划，原计划 pcs_qty 取剩余数量
        DataRow srcPcb = masterDaoHelper.selectOne("select * from bs_wplan_pcb where org_code = :org_code and wplan_code = :wplan_code", srcWplan);
        if (srcPcb != null) {
            DataTable mnPcbDs = masterDaoHelper.select("select * from bs_wplan_mn_mtrl_pcb where org_code = :org_code and wplan_code = :wplan_code",
                    srcWplan);
            for (DataRow newWplan : dsNewWplan) {
                DataRowImpl newPcb = new DataRowImpl();
                newPcb.addAll(srcPcb);
                newPcb.setString("wplan_code", newWplan.getString("wplan_code"));
                // PCB quantities follow each new plan's quantity.
                setWplanPcbQty(newPcb, newWplan.getNumeric("p_qty"));
                masterDaoHelper.insertTable("bs_wplan_pcb", newPcb);
                for (DataRow mnPcbRow : mnPcbDs) {
                    DataRowImpl newMnPcb = new DataRowImpl();
                    newMnPcb.addAll(mnPcbRow);
                    newMnPcb.setString("wplan_code", newWplan.getString("wplan_code"));
                    masterDaoHelper.insertTable("bs_wplan_mn_mtrl_pcb", newMnPcb);
                }
            }
            DataRow updatePcb = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updatePcb, srcPcb, "org_code", "wplan_code", "pcs_qty", "set_qty", "pnl_qty",
                    "set_pcs_qty", "pnl_pcs_qty");
            // The original's PCB quantities follow its remaining quantity.
            setWplanPcbQty(updatePcb, NumberUtils.subtract(srcQty, splitQty));
            masterDaoHelper.updateTable("bs_wplan_pcb", updatePcb);
        }

        DataRow result = DataRowImpl.create();
        result.setObject("ds_wplan", dsNewWplan);
        result.setNumeric("p_qty", NumberUtils.subtract(srcQty, splitQty));
        return result;
    }

    /** pcs_qty 取 pcsQty，set_qty、pnl_qty 为 pcs_qty 除以行上的 set_pcs_qty、pnl_pcs_qty 向上取整(为 0 时取 0)，同工单下达。 */
    private static void setWplanPcbQty(final DataRow pcbRow, final BigDecimal pcsQty) {
        pcbRow.setNumeric("pcs_qty", pcsQty);
        for (String column : new String[]{"set", "pnl"}) {
            // For update rows the per-unit counts come from the old_ copies.
            BigDecimal perQty = DataRowUtils.getNumericOrOld(pcbRow, column + "_pcs_qty");
            // Example: 1000 pieces, 4 per set, 24 per panel: 250 sets and 42 panels.
            pcbRow.setNumeric(column + "_qty",
                    NumberUtils.greater(perQty, BigDecimal.ZERO) ? NumberUtils.divide(pcsQty, perQty, 0, RoundingMode.CEILING) : BigDecimal.ZERO);
        }
    }

    /** qty × part / total，按 qty 的小数位向下取。 */
    private static BigDecimal scaleQty(final BigDecimal qty, final BigDecimal part, final BigDecimal total) {
        if (qty == null || total == null || NumberUtils.equal(total, BigDecimal.ZERO)) {
            return BigDecimal.ZERO;
        }
        // A scale below 0 is raised to 0; a zero total gives 0.
        return qty.multiply(part).divide(total, Math.max(qty.scale(), 0), RoundingMode.DOWN);
    }

    /**
     * 工单拆分写库：原工单(ds_org_mo、old_ds_new_mo_row 的数量与日期)改数量；拆出的工单(tmp_mo、tmp_sched)连同
     * 客退编号、工艺(bs_mo_tp、bs_mo_tpstru、bs_mo_tpwp 及其机加属性、附属标签、首件)、排位、模治具与人员需求、
     * 进度与工序进度、工序排程(按数量比例)和产前准备项一起复制；物料与 SKU 需求换成 tmp_mn、tmp_opts，仓库需求写 ds_new_store。
     */
    @MasterTransactional
    public void splitDtForDataBase(DataRow params) {
        // No SMT data is copied.
        splitMoForDataBase(params, null);
    }

    /**
     * SMT 工单拆分写库：同 splitDtForDataBase，另复制 SMT 属性(面别取 bom_side)。
     */
    @MasterTransactional
    public void smtSplitDtForDataBase(DataRow params) {
        // SMT data is copied with the given side.
        splitMoForDataBase(params, params.existsAndNotEmpty("bom_side") ? params.getInt("bom_side") : null);
    }

    private void splitMoForDataBase(final DataRow params, final Integer smtBomSide) {
        DataRow dsOrgMo = params.getObject("ds_org_mo", DataRow.class);
        DataRow oldNewMoRow = params.getObject("old_ds_new_mo_row", DataRow.class);
        String orgCode = dsOrgMo.getString("org_code");
        String orgMoCode = dsOrgMo.getString("mo_code");
        DataRow orgMoParams = DataRowImpl.create();
        orgMoParams.setString("org_code", orgCode);
        orgMoParams.setString("mo_code", orgMoCode);
        // The order's quantity before the split is the base for all ratios.
        DataRow oldMo = masterDaoHelper.selectOne("select * from bs_mo where org_code = :org_code and mo_code = :mo_code", orgMoParams);
        BigDecimal orgQty = oldMo.getNumeric("p_qty");

        DataRow updateMo = DataRowImpl.create();
        BsUtils.setOldColumnCodeAndValueFromRow(updateMo, oldMo, "org_code", "mo_code", "p_qty", "init_pbdate", "init_pedate");
        // The original gets its new quantity and dates.
        updateMo.setNumeric("p_qty", oldNewMoRow.getNumeric("p_qty"));
        updateMo.setDate("init_pbdate", oldNewMoRow.getDate("init_pbdate"));
        updateMo.setDate("init_pedate", oldNewMoRow.getDate("init_pedate"));
        masterDaoHelper.updateTable("bs_mo", updateMo);

        DataTable tmpMo = params.getObject("tmp_mo", DataTable.class);
        DataTable tmpSched = params.getObject("tmp_sched", DataTable.class);
        DataTable dsTpWp = getTable(params, "ds_tp_wp");
        DataRow moMas = params.existsAndNotEmpty("is_mas") && "y".equals(params.getString("is_mas"))
                ? masterDaoHelper.selectOne("select * from bs_mo_mas where org_code = :org_code and mo_code = :mo_code", orgMoParams) : null;
        DataTable dsTpWpMas = masterDaoHelper.select("select b.* from bs_mo_tpwp a inner join bs_mo_tpwp_mas b on a.mo_tpwp_id = b.mo_tpwp_id \n"
                + "where a.org_code = :org_code and a.mo_code = :mo_code", orgMoParams);
        for (DataRow moRow : tmpMo) {
            String newMoCode = moRow.getString("mo_code");
            BigDecimal ratioQty = moRow.getNumeric("p_qty");
            DataRowImpl insertMo = new DataRowImpl();
            insertMo.addAll(moRow);
            insertMo.setString("mo_code_src", orgMoCode);
            // Issue and receipt states start fresh.
            insertMo.setInt("mo_mp_stat", 0);
            insertMo.setNull("mo_mp_bdate");
            insertMo.setNull("mo_mp_edate");
            insertMo.setNumeric("pm_dpart", BigDecimal.ZERO);
            insertMo.setInt("mtrl_mp_stat", 0);
            insertMo.setInt("rcv_stat", 0);
            insertMo.setNull("rcv_bdate");
            insertMo.setNull("rcv_edate");
            masterDaoHelper.insertTable("bs_mo", insertMo);
            masterDaoHelper.insertTable("bs_mo_sched", filterByColumn(tmpSched, "mo_code", newMoCode));
            if (moMas != null) {
                masterDaoHelper.insertTable("bs_mo_mas", copyRows(Collections.singletonList(moMas), newMoCode, null));
            }
            if (smtBomSide != null) {
                // Read again for each new order, so changing mo_code does not affect the next one.
                DataRow smtRow = masterDaoHelper.selectOne("select * from bs_mo_smt where org_code = :org_code and mo_code = :mo_code", orgMoParams);
                if (smtRow != null) {
                    smtRow.setString("mo_code", newMoCode);
                    smtRow.setInt("bom_side", smtBomSide);
                    masterDaoHelper.insertTable("bs_mo_smt", smtRow);
                }
            }
            masterDaoHelper.insertTable("bs_mo_rma", copyRows(getTable(params, "bs_mo_rma").getRows(), newMoCode, null));
            masterDaoHelper.insertTable("bs_mo_tp", copyRows(getTable(params, "bs_mo_tp_ds").getRows(), newMoCode, null));
            masterDaoHelper.insertTable("bs_mo_tpstru", copyRows(getTable(params, "bs_mo_tpstru").getRows(), newMoCode, "bs_mo_tpstru_id"));

            Map<String, String> tpwpIdMap = new HashMap<>();
            List<DataRow> newTpWpList = new ArrayList<>();
            for (DataRow tpWpRow : dsTpWp) {
                DataRowImpl newTpWp = new DataRowImpl();
                newTpWp.addAll(tpWpRow);
                newTpWp.remove("new_mo_tpwp_id");
                newTpWp.setString("mo_code", newMoCode);
                newTpWp.setString("mo_tpwp_id", uuidHelper.next());
                // Old step ids map to new ones for the rows that follow.
                tpwpIdMap.put(tpWpRow.getString("mo_tpwp_id"), newTpWp.getString("mo_tpwp_id"));
                newTpWpList.add(newTpWp);
            }
            masterDaoHelper.insertTable("bs_mo_tpwp", newTpWpList);
            // Rows whose step is not mapped are skipped.
            masterDaoHelper.insertTable("bs_mo_tpwp_mas", mapTpwpId(dsTpWpMas.getRows(), tpwpIdMap, null, null));
            masterDaoHelper.insertTable("bs_mo_lb_stdacc", mapTpwpId(getTable(params, "bs_mo_lb_stdacc_ds").getRows(), tpwpIdMap, newMoCode, "bs_mo_lb_stdacc_id"));
            List<DataRow> fstList = new ArrayList<>();
            for (DataRow fstRow : getTable(params, "bs_mo_fst_ds")) {
                DataRowImpl newFst = new DataRowImpl();
                newFst.addAll(fstRow);
                newFst.setString("mo_code", newMoCode);
                // Per-order first-article rows point to the new order.
                newFst.setString("ref_code", tpwpIdMap.getOrDefault(fstRow.getString("ref_code"), newMoCode));
                fstList.add(newFst);
            }
            masterDaoHelper.insertTable("bs_mo_fst", fstList);
            masterDaoHelper.insertTable("bs_mo_mtrlloc", copyRows(getTable(params, "bs_mo_mtrlloc_ds").getRows(), newMoCode, "mtrlloc_id"));
            masterDaoHelper.insertTable("bs_mo_mn_mtool", copyRows(getTable(params, "bs_mo_mn_mtool_ds").getRows(), newMoCode, null));
            masterDaoHelper.insertTable("bs_mo_mn_post", copyRows(getTable(params, "bs_mo_mn_post_ds").getRows(), newMoCode, null));

            DataRow schedRow = filterByColumn(tmpSched, "mo_code", newMoCode).stream().findFirst().orElse(null);
            DataRow progRow = DataRowImpl.create();
            progRow.setString("org_code", orgCode);
            progRow.setString("mo_code", newMoCode);
            progRow.setLong("seq", 1L);
            progRow.setString("pl_code", schedRow == null ? null : schedRow.getString("pl_code"));
            progRow.setNumeric("std_cy", schedRow == null ? BigDecimal.ZERO : schedRow.getNumeric("std_cy"));
            progRow.setInt("moprewk_stat", params.existsAndNotEmpty("amoprewk_stat") ? params.getInt("amoprewk_stat") : 0);
            for (String column : new String[]{"t_qty", "top_t_qty", "bot_t_qty", "one_t_qty", "two_t_qty", "scrap_qty", "ld_dpart",
                    "od_t_qty", "od_top_t_qty", "od_bot_t_qty", "od_one_t_qty", "od_two_t_qty"}) {
                progRow.setNumeric(column, BigDecimal.ZERO);
            }
            // Progress starts at zero.
            masterDaoHelper.insertTable("bs_mo_prog", progRow);
            long seq = 1L;
            List<DataRow> progWpList = new ArrayList<>();
            for (DataRow progWpRow : getTable(params, "ds_prog_wp")) {
                DataRow newProgWp = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(newProgWp, progWpRow, "org_code", "wu_code", "std_cy", "wp_ld_stat", "wp_mtld_stat", "wp_pstld_stat");
                newProgWp.setString("mo_code", newMoCode);
                newProgWp.setLong("seq", seq++);
                newProgWp.setString("mo_tpwp_id", tpwpIdMap.get(progWpRow.getString("mo_tpwp_id")));
                newProgWp.setInt("wp_stat", 1);
                newProgWp.setString("is_cancel", "n");
                progWpList.add(newProgWp);
            }
            masterDaoHelper.insertTable("bs_mo_prog_wp", progWpList);
            seq = 1L;
            List<DataRow> schedWpList = new ArrayList<>();
            for (DataRow schedWpRow : getTable(params, "ds_sched_wp")) {
                DataRow newSchedWp = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(newSchedWp, schedWpRow, "org_code", "wu_code", "std_cy", "person_num");
                newSchedWp.setString("mo_code", newMoCode);
                newSchedWp.setLong("seq", seq++);
                newSchedWp.setString("mo_tpwp_id", tpwpIdMap.get(schedWpRow.getString("mo_tpwp_id")));
                // Example: schedule 1000, order 1000, new part 300 gives 300.
                newSchedWp.setNumeric("p_qty", scaleQty(schedWpRow.getNumeric("p_qty"), ratioQty, orgQty));
                newSchedWp.setDate("wp_pbdate", moRow.getDate("init_pbdate"));
                newSchedWp.setDate("wp_pedate", moRow.getDate("init_pedate"));
                schedWpList.add(newSchedWp);
            }
            masterDaoHelper.insertTable("bs_mo_sched_wp", schedWpList);
            List<DataRow> prewkList = new ArrayList<>();
            for (DataRow itemRow : getTable(params, "ds_item")) {
                DataRowImpl newItem = new DataRowImpl();
                newItem.addAll(itemRow);
                newItem.setString("mo_code", newMoCode);
                newItem.setLong("seq", 1L);
                prewkList.add(newItem);
            }
            masterDaoHelper.insertTable("bs_mo_prewkscfm", prewkList);

            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", orgCode);
            bsLogDto.getBody().setString("evt_code", "EVT_BS00015");
            bsLogDto.getBody().setString("doc_code", newMoCode);
            bsLogDto.getBody().setInt("doc_src_type", 3);
            bsLogDto.add("bs_mo").addAll(insertMo);
            // Each new order is logged with event EVT_BS00015.
            internalInsertBsDocLog(bsLogDto);
        }
        // 原工单的工序排程按剩余数量
        for (DataRow schedWpRow : getTable(params, "ds_sched_wp")) {
            DataRow updateRow = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, schedWpRow, "org_code", "mo_code", "seq", "p_qty");
            // The original's schedules follow its new quantity.
            updateRow.setNumeric("p_qty", scaleQty(schedWpRow.getNumeric("p_qty"), oldNewMoRow.getNumeric("p_qty"), orgQty));
            masterDaoHelper.updateTable("bs_mo_sched_wp", updateRow);
        }
        // The original's requirements are replaced by the passed tables.
        masterDaoHelper.update("delete from bs_mn_opts where org_code = :org_code and mn_code = :mo_code", orgMoParams);
        masterDaoHelper.update("delete from bs_mn_mtrl where org_code = :org_code and mn_code = :mo_code", orgMoParams);
        masterDaoHelper.insertTable("bs_mn_mtrl", getTable(params, "tmp_mn"));
        masterDaoHelper.insertTable("bs_mn_opts", getTable(params, "tmp_opts"));
        DataTable dsNewStore = getTable(params, "ds_new_store");
        dsNewStore.forEach(row -> {
            row.setString("org_code", orgCode);
            if (row.notExistsOrIsEmpty("mn_code")) {
                // mo_str stands in when mn_code is missing.
                row.setString("mn_code", row.getString("mo_str"));
            }
        });
        masterDaoHelper.insertTable("bs_mn_store", dsNewStore);

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", orgCode);
        bsLogDto.getBody().setString("evt_code", "EVT_BS00015");
        bsLogDto.getBody().setString("doc_code", orgMoCode);
        bsLogDto.getBody().setInt("doc_src_type", 3);
        bsLogDto.add("bs_mo").addAll(updateMo);
        // The original's change is logged last.
        internalInsertBsDocLog(bsLogDto);
    }

    private static DataTable getTable(final DataRow params, final String key) {
        // A missing table is an empty one.
        return params.existsAndNotNull(key) ? params.getObject(key, DataTable.class) : new DataTable();
    }

    /** 复制行到新工单：mo_code 换为 moCode，idColumn 不为空时换新 id。 */
    private List<DataRow> copyRows(final List<? extends DataRow> rows, final String moCode, final String idColumn) {
        List<DataRow> result = new ArrayList<>();
        for (DataRow row : rows) {
            DataRowImpl newRow = new DataRowImpl();
            newRow.addAll(row);
            newRow.setString("mo_code", moCode);
            if (idColumn != null) {
                // With an id column, each copy gets a new id.
                newRow.setString(idColumn, uuidHelper.next());
            }
            result.add(newRow);
        }
        return result;
    }

    /** 复制行并按 tpwpIdMap 换 mo_tpwp_id；moCode、idColumn 不为空时一并更换。 */
    private List<DataRow> mapTpwpId(final List<? extends DataRow> rows, final Map<String, String> tpwpIdMap, final String moCode,
                                    final String idColumn) {
        List<DataRow> result = new ArrayList<>();
        for (DataRow row : rows) {
            // Rows whose step is not in the map are skipped.
            if (!tpwpIdMap.containsKey(row.getString("mo_tpwp_id"))) {
                continue;
            }
            DataRowImpl newRow = new DataRowImpl();
            newRow.addAll(row);
            newRow.setString("mo_tpwp_id", tpwpIdMap.get(row.getString("mo_tpwp_id")));
            if (moCode != null) {
                newRow.setString("mo_code", moCode);
            }
            if (idColumn != null) {
                newRow.setString(idColumn, uuidHelper.next());
            }
            result.add(newRow);
        }
        return result;
    }
}
