/*
 * Generates batch-number codes for one rule and records them. bsCrtLbCode validates the request,
 * reads the rule header (bs_lbrule) and its segment rows (bs_lbrule_dt, by seq), and
 * initRuleCodeDto renders fixed, date and other-document segments into a RuleCodeDto before
 * createCodes expands the sequence segment into anum codes. The counter lives in bs_lbrule_sno,
 * keyed by an MD5 signature of the segments that split sequence groups; persistence writes back
 * the last issued value and leaves the DTO in params as rule_dts. saveLbUnichk then reads rule_dts
 * and inserts every code into bs_lb_unichk in batches.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.SqlParamUtils;
import com.renvevex.ims.fa.core.dao.util.SqlParserUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ValueWrapper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.util.DigestUtils;

/**
 * 批号规则服务.
 */
public class BsLbruleInternalService extends BaseService {

    /** 批量数量. */
    private final static int BATCH_COUNT = 10000;

    /** 校验助手类. */
    @Autowired
    private CheckHelper checkHelper;

    /** Master数据库数据操作助手类. */
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    /** 文本助手类. */
    @Autowired
    private MessageHelper messageHelper;

    /** 基础服务接口监听. */
    @Autowired
    private BsServiceIntercept bsServiceIntercept;

    /** 基础服务内部服务接口. */
    @Autowired
    private BsInternalService bsInternalService;

    /**
     * 创建单据单品(批号)服务.
     * <p>
     * 入参:
     *      参数名称  |大写类型| 长度|  说明                                
     * -------------|-------|------|------------------------------------
     * org_code     | * | ORG_CODE_LEN | 组织代码                               
     * lbrule_code  | * | CODE_LEN     | 批号规则代码                             
     * anum         | * | GEN_30       | 需要编码数量                             
     * asystem      | * | SYSTEM_LEN   | 系统代码                               
     *  -- 可选参数 --
     * aprod_code   |   | CODE_LEN     | 产品代码                               
     * </p>
     * <p>
     * 出参:
     *      参数名称  |大写类型| 长度|  说明                                
     * -------------|-------|------|------------------------------------
     * values       | IDS |              | 批号数组                               
     * </p>
     * 
     * @param params
     *            参数
     * @return 批号数组
     */
    @MasterTransactional(propagation = Propagation.REQUIRES_NEW)
    public List<String> bsCrtLbCode(final DataRow params) {
        // Mandatory inputs are checked before anything else touches params, so the before-hook and
        // all later steps can rely on org_code, lbrule_code, a numeric anum and asystem being
        // present.
        checkHelper.checkDataRow(params, "org_code", 5L);
        checkHelper.checkDataRow(params, "lbrule_code", 5L);
        checkHelper.checkNumberParams(params, "anum", 517L);
        checkHelper.checkParams(params, "asystem", 5L);
        // The before-hook receives the raw request params, so it runs before aprod_code is
        // defaulted and before current_date is added.
        checkHelper.checkCustomInterfaceCall(() -> {
            bsServiceIntercept.bsCrtLbCodeBefore(params);
        });
        // An absent aprod_code becomes an empty string, so later reads and parameter lookups find
        // the key instead of a missing entry.
        if (params.notExists("aprod_code")) {
            params.setString("aprod_code", "");
        }
        // Server time is read once here; the header's updated_date and every date segment of this
        // call use this single value, so all codes from one call share the same date parts.
        params.setDate("current_date", this.masterDaoHelper.getServerDateTime());
        String ruleCode = params.getString("lbrule_code");
        // The header row supplies lbrule_range and fixed_length, which drive the range flag,
        // checkIsSave and checkFixedLength further down.
        DataRow lbruleHdRow = checkHelper.checkData("bs_lbrule", params, 9L);
        DataRow upParams = new DataRowImpl();
        // Writing updated_date on the header both confirms the row exists and, in databases that
        // lock updated rows, makes concurrent calls for the same rule wait until this REQUIRES_NEW
        // transaction ends, before the counter row is read.
        String upSql = "update bs_lbrule set updated_date=:current_date\nwhere org_code=:org_code and lbrule_code=:lbrule_code";
        upParams.clear();
        upParams.setString("org_code", params.getString("org_code"));
        upParams.setString("lbrule_code", ruleCode);
        upParams.setDate("current_date", params.getDate("current_date"));
        int updateCount = this.masterDaoHelper.update(upSql, upParams);
        // Zero rows updated means no header matched org_code and lbrule_code, so generation stops
        // with an undefined-column message naming both keys.
        if (updateCount <= 0) { // 记录没有找到
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params,
                    new String[] {"org_code", "lbrule_code"}));
        }
        // Ordering by seq fixes the segment order: index 0 and the last index decide where
        // separators are left out, and codes are concatenated in this order.
        String selectSql = "select * from bs_lbrule_dt\nwhere org_code=:org_code and lbrule_code=:lbrule_code\norder by seq";
        DataTable ruleTable = this.masterDaoHelper.select(selectSql, params);
        // A rule with no segment rows cannot produce any code, so it is rejected before the DTO is
        // built.
        if (ruleTable.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat(
                    "common.detail.not.empty", new Object[] {this.messageHelper.get("bs.msg.0845")}));
        }
        // The DTO keeps the same params object, so flags set through ruleCodeDto.params (such as
        // is_lbrule_range) are visible in params too, and later steps read them from either.
        RuleCodeDto ruleCodeDto = new RuleCodeDto(params);
        // 批号范围默认插入y
        if (1 == lbruleHdRow.getInt("lbrule_range")) {
            ruleCodeDto.params.setString("is_lbrule_range", "y");
        }
        // Codes are fully built here, using the counter value read from bs_lbrule_sno, before any
        // length check or database write happens.
        initRuleCodeDto(ruleCodeDto, ruleTable);
        // ----- 检查固定长度 -----
        checkFixedLength(ruleCodeDto, lbruleHdRow);
        // ----- 检查是否保存 -----
        checkIsSave(params, lbruleHdRow, ruleTable);
        // The after-hook sees the finished DTO after the length and save checks, and before
        // persistence writes the counter.
        checkHelper.checkCustomInterfaceCall(() -> {
            bsServiceIntercept.bsCrtLbCodeAfter(params, ruleCodeDto);
        });
        // ---- 影响数据库操作 ----
        persistence(params, ruleCodeDto);
        // Returns the DTO's own code list; it has anum entries, or none when anum is zero or
        // negative.
        return ruleCodeDto.getCodes();
    }

    /**
     * 检查是否保存.
     *
     * @param params 参数
     * @param lbruleHdRow 批号规则
     * @param ruleTable 批号规则组成
     */
    private void checkIsSave(final DataRow params, final DataRow lbruleHdRow,
            final DataTable ruleTable) {
        // Saving is the default; only a range rule (lbrule_range 1) made entirely of non-sequence
        // segments turns it off.
        String isSave = "y";
        // 判断是否全固定元素
        if (1 == lbruleHdRow.getInt("lbrule_range")) {
            boolean flag = true;
            // Any row with lbele_type 2 is a sequence segment; one such row keeps is_save at y.
            for (DataRowImpl dt : ruleTable.getRows()) {
                if (2 == dt.getInt("lbele_type")) {
                    flag = false;
                }
            }
            if (flag) {
                isSave = "n";
            }
        }
        // is_save is read later by persistence and by saveLbUnichk; n makes both skip their
        // database writes, so such a rule keeps no counter and no uniqueness rows.
        params.setString("is_save", isSave);
    }

    /**
     * 检查固定长度.
     *
     * @param ruleCodeDto 批号规则实体类
     * @param lbruleHdRow 批号规则
     */
    private void checkFixedLength(final RuleCodeDto ruleCodeDto, final DataRow lbruleHdRow) {
        // A missing or empty fixed_length disables the check entirely; a value of zero or below
        // also does nothing because of the test further down.
        if (lbruleHdRow.notExistsOrIsEmpty("fixed_length")) {
            return;
        }
        // ----- 检查固定长度 -----
        int fixedLength = lbruleHdRow.getInt("fixed_length");
        List<String> codes = ruleCodeDto.getCodes();
        if (codes.isEmpty()) {
            return;
        }
        // Every code must match exactly: with fixed_length 10, a code "AB-0001" (7 characters)
        // throws bs.msg.2527 carrying the code and the expected length, and the whole call rolls
        // back.
        if (fixedLength > 0) {
            codes.forEach(b -> {
                if (fixedLength != b.length()) {
                    String msg = this.messageHelper.getAsFormat("bs.msg.2527",
                            new Object[] {b, fixedLength});
                    throw new BusinessException(msg);
                }
            });
        }
    }

    /**
     * 保存批号单品检查.
     * 
     * @param params 参数
     */
    @MasterTransactional
    public void saveLbUnichk(final DataRow params) {
        // Expects the params that bsCrtLbCode filled: without rule_dts (set only by persistence)
        // there is nothing to record.
        if (params.notExistsOrIsEmpty("rule_dts")) {
            return;
        }
        // 是否保存批号
        if (params.existsAndNotEmpty("is_save") && "n".equals(params.getString("is_save"))) {
            return;
        }
        // rule_dts holds the RuleCodeDto stored by persistence; its params are the original
        // request, so amo_code and asystem come from there.
        RuleCodeDto ruleCodeDto = params.getObject("rule_dts", RuleCodeDto.class);
        // Rows are collected and flushed in groups of BATCH_COUNT: 25000 codes give inserts of
        // 10000, 10000 and 5000 rows.
        List<DataRow> listRow = new ArrayList<>(1024);
        int batchCount = 0;
        for (int index = 0; index < ruleCodeDto.getCodes().size(); index++) {
            DataRow addRow = new DataRowImpl();
            addRow.setString("lb_code", ruleCodeDto.getCodes().get(index));
            // req_doc_code is only set when a production order code was supplied; otherwise the
            // column is left out of the row.
            if (ruleCodeDto.getParams().existsAndNotEmpty("amo_code")) {
                addRow.setString("req_doc_code", ruleCodeDto.getParams().getString("amo_code"));
            }
            addRow.setString("req_sys_code", ruleCodeDto.getParams().getString("asystem"));
            listRow.add(addRow);
            ++batchCount;
            // After a flush the list is cleared and reused, so memory stays bounded by one batch.
            if (batchCount >= BATCH_COUNT) {
                saveBsLbUnichk(ruleCodeDto, listRow);
                listRow.clear();
                batchCount = 0;
            }
        }
        // Flushes the remainder smaller than a full batch; nothing is inserted when the code list
        // is empty.
        if (listRow.size() > 0) {
            saveBsLbUnichk(ruleCodeDto, listRow);
        }
    }

    /**
     * 序号按指定字符集转换为N进制字符串.
     * <p>
     * 入参:
     *      参数名称  |大写类型| 长度|  说明                                
     * -------------|-------|------|------------------------------------
     * asno         | * | GEN_30       | 需要转换的序号                              
     * ahex_str     | * | GEN_30       | 逗号分隔的进制字符                            
     * </p>
     * <p>
     * 出参:
     *      参数名称  |大写类型| 长度|  说明                                
     * -------------|-------|------|------------------------------------
     * return       | ID|          | 转换后的字符串                              
     * </p>
     *
     * @param params 参数
     * @return 转换后的字符串
     */
    public String bsSnoToN(final DataRow params) {
        // Validates asno and ahex_str first, then converts; createCodes and the date getters reach
        // this through the charset form of toRadix.
        bsSnoToNParams(params);
        return disBsSnoToN(params);
    }

    /**
     * 保存批号单品检查.
     *
     * @param ruleCodeDto 批号规则实体类
     * @param listRow listRow
     */
    private void saveBsLbUnichk(final RuleCodeDto ruleCodeDto, List<DataRow> listRow) {
        // Inserts one batch into bs_lb_unichk; any failure is turned into a business message
        // naming the rule and the affected codes.
        try {
            this.masterDaoHelper.insertTable("bs_lb_unichk", listRow);
        } catch (Exception e) {
            String message = e.getMessage();
            String lbruleCode = ruleCodeDto.getParams().getString("lbrule_code");
            String msg = "";
            // For a batch of several rows the message shows the first and last code as
            // "first-last"; a single row shows just its code.
            if (listRow.size() > 1) {
                String lbs = listRow.get(0).getString("lb_code") + "-"
                        + listRow.get(listRow.size() - 1).getString("lb_code");

                msg = this.messageHelper
                        .getAsFormat("mes.msg.1719",
                                new Object[] {lbruleCode, lbs, message});

                // A failure message mentioning pk_bs_lb_unichk is reported with the duplicate-code
                // text instead of the generic one carrying the raw error.
                if (message.contains("pk_bs_lb_unichk")) {
                    msg = this.messageHelper.getAsFormat("mes.msg.1787",
                            new Object[] {lbruleCode, lbs});
                }
            }

            else {
                msg = this.messageHelper.getAsFormat("mes.msg.1719",
                        new Object[] {lbruleCode, listRow.get(0).getString("lb_code"), message});
                if (message.contains("pk_bs_lb_unichk")) {
                    msg = this.messageHelper.getAsFormat("mes.msg.1787",
                            new Object[] {lbruleCode, listRow.get(0).getString("lb_code")});
                }
            }
            // The original exception is kept as the cause, and throwing rolls back the surrounding
            // transaction.
            throw new BusinessException(msg, e);
        }
    }

    /**
     * 序号按指定字符集转换为N进制字符串.
     *
     * @param params 参数
     * @return 转化后字符串
     */
    private String disBsSnoToN(final DataRow params) {
        // Turns asno into a string in base n, where n is the number of comma-separated symbols and
        // symbol i stands for digit i.
        String ahexStr = params.getString("ahex_str");
        // String.split drops trailing empty entries, so "0,1," yields two symbols; empty entries
        // inside the list are caught by checkHexStr.
        String[] arr = ahexStr.split(",");
        long asno = params.getLong("asno");
        StringBuilder arrResult = new StringBuilder();
        // 参数检查
        checkHexStr(arr);

        long n = arr.length;
        int j = 30;
        // 预防溢出检查
        if (arr.length >= 1 && n == 1L && (asno >= j || arr[0].length() * asno >= j)) {
            String msg = this.messageHelper.getAsFormat("bs.msg.3135",
                    new Object[] {asno, ahexStr, asno, ahexStr});
            throw new BusinessException(msg);
        }
        // Unary case: symbol "A" with asno 3 gives "AAA"; asno 0 gives an empty string.
        if (n == 1L) {
            for (int i = 0; i < asno; i++) {
                arrResult.append(arr[0]);
            }
            return arrResult.toString();
        }
        // Zero, and any negative value, maps to the first symbol, the digit for zero.
        if (asno <= 0L) {
            return arr[0];
        }
        List<String> arrResultTemp = new ArrayList<>();
        long k = asno, kdiv, kmod = 0;
        // Collects digits from least significant upward: asno 5 with "0,1" gives remainders 1, 0,
        // 1 before k reaches 0.
        while (k != 0) {
            kdiv = k / n;
            kmod = k % n;
            arrResultTemp.add(arr[(int) kmod]);
            k = kdiv;
        }
        // Digits were gathered lowest first, so reversing puts the most significant first: the
        // example above becomes "101".
        Collections.reverse(arrResultTemp);
        arrResultTemp.forEach(b -> {
            arrResult.append(b);
        });
        return arrResult.toString();
    }

    /**
     * 检查进制字符列表.
     *
     * @param arr 进制字符列表
     */
    private void checkHexStr(final String[] arr) {
        // Rejects any blank symbol, such as the middle entry in "0,,1", since it would produce an
        // invisible digit.
        if (0 == arr.length) {
            return;
        }
        for (String s : arr) {
            if (StringUtils.isBlank(s)) {
                String msg = this.messageHelper.get("bs.msg.2597");
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * 序号转N进制参数检查.
     *
     * @param params 参数
     */
    private void bsSnoToNParams(final DataRow params) {
        // Both asno and ahex_str are mandatory; the conversion is not attempted when either is
        // missing.
        checkHelper.checkParams(params, new String[] {"asno", "ahex_str"}, 5L);
    }

    /**
     * RuleCode 初始化.
     *
     * @param ruleCodeDto 批号生成dto
     * @param ruleTable 批号规则
     */
    private void initRuleCodeDto(final RuleCodeDto ruleCodeDto, final DataTable ruleTable) {
        // Renders every non-sequence segment once, stores it in segMap under the row's global_id
        // and builds the sequence-group signature from the same values.
        for (int index = 0; index < ruleTable.size(); index++) {
            DataRow ruleRow = ruleTable.get(index);
            // Fixed segments always join the signature, so rules whose fixed text differs keep
            // separate counters.
            if (1 == ruleRow.getInt("lbele_type")) {
                // 固定元素
                String fixCode =
                        getFixedLbCode(ruleCodeDto, ruleRow,
                                index == 0, index == ruleTable.size() - 1);
                ruleCodeDto.setSignature(ruleCodeDto.getSignature() + fixCode);
                ruleCodeDto.getSegMap().put(ruleRow.getString("global_id"), fixCode);
            }

            else if (3 == ruleRow.getInt("lbele_type")) {
                // 日期
                String currentDateCode =
                        getCurrentDateLbCode(ruleCodeDto, ruleRow,
                                index == 0, index == ruleTable.size() - 1);
                // A date segment joins the signature only when is_sno_sep is y; then each new date
                // value starts its own counter row, otherwise the counter runs on across dates.
                if ("y".equals(ruleRow.getString("is_sno_sep"))) {
                    ruleCodeDto.setSignature(ruleCodeDto.getSignature() + currentDateCode);
                }
                ruleCodeDto.getSegMap().put(ruleRow.getString("global_id"), currentDateCode);
            } else if (10 == ruleRow.getInt("lbele_type")) {
                // 其他单据
                String otherCode =
                        getOtherLbCode(ruleCodeDto, ruleRow,
                                index == 0, index == ruleTable.size() - 1);
                // 作为序列分组依据时加入签名
                if ("y".equals(ruleRow.getString("is_sno_sep"))) {
                    ruleCodeDto.setSignature(ruleCodeDto.getSignature() + otherCode);
                }
                ruleCodeDto.getSegMap().put(ruleRow.getString("global_id"), otherCode);
            }
        }
        // The concatenated signature is replaced by its MD5 hex, giving a fixed-length sno_grp_md5
        // key; a rule whose segments contribute nothing hashes the empty string and shares one
        // counter.
        ruleCodeDto.setSignature(DigestUtils.md5DigestAsHex(ruleCodeDto.getSignature()
                .getBytes(StandardCharsets.UTF_8))); // 签名
        // Must run after segMap is filled, because each code reuses these rendered segments around
        // the sequence value.
        createCodes(ruleCodeDto, ruleTable);
    }

    /**
     * 计算固定元素的批号段.
     *
     * @param ruleCodeDto 批号规则生成dto
     * @param ruleRow 批号规则
     * @param first first
     * @param end 结尾
     * @return 批号
     */
    private String getFixedLbCode(final RuleCodeDto ruleCodeDto, final DataRow ruleRow,
            final boolean first, final boolean end) {
        // The fixed text is used as is, with no cutting or case change, wrapped only by the row's
        // separators.
        return joinPrefixSuffix(ruleRow.getString("fixele_value"), ruleRow, first, end);
    }

    /**
     * 计算时间段批号.
     *
     * @param ruleCodeDto 批号规则生成dto
     * @param ruleRow 批号规则
     * @param first first
     * @param end end
     * @return 批号
     */
    private String getCurrentDateLbCode(final RuleCodeDto ruleCodeDto, final DataRow ruleRow,
            final boolean first, final boolean end) {
        // Any non-empty custom symbol string for year, month, day or week selects the
        // charset-based variant; otherwise the numeric-radix variant runs and the result is
        // uppercased.
        String value = "";
        boolean flag = true;
        // 向下兼容
        if (ruleRow.existsAndNotEmpty("date_ystm_str") || ruleRow.existsAndNotEmpty("date_mstm_str")
                || ruleRow.existsAndNotEmpty("date_dstm_str")
                || ruleRow.existsAndNotEmpty("date_wstm_str")) {
            value = getCurrentDateLbCodeVer2(ruleCodeDto, ruleRow);
            flag = false;
        } else {
            value = getCurrentDateLbCodeVer1(ruleCodeDto, ruleRow);
        }
        // Cutting happens before uppercasing and before separators are added, so cut positions
        // count only characters of the date value itself.
        String cutValue = cutCode(value, ruleRow);
        if (flag) {
            cutValue = cutValue.toUpperCase();
        }
        // Separators come from this row's pre_split and next_split, omitted before the first
        // segment and after the last.
        String code = joinPrefixSuffix(cutValue, ruleRow, first, end);
        return code;
    }

    /**
     * 计算时间段批号.
     *
     * @param ruleCodeDto 批号规则生成dto
     * @param ruleRow 批号规则
     * @return 批号
     */
    private String getCurrentDateLbCodeVer2(RuleCodeDto ruleCodeDto, DataRow ruleRow) {
        // Each date part uses its own radix, excluded characters and symbol string; the part is
        // left out when date_formt lacks its letter.
        String dateFmt = ruleRow.getString("date_formt");
        int yRadix = ruleRow.getInt("date_ystm");
        String yDelChar = ruleRow.getString("date_ystm_delchar");
        String yStm = ruleRow.getString("date_ystm_str");
        int mRadix = ruleRow.getInt("date_mstm");
        String mDelChar = ruleRow.getString("date_mstm_delchar");
        String mStm = ruleRow.getString("date_mstm_str");
        int dRadix = ruleRow.getInt("date_dstm");
        String dDelChar = ruleRow.getString("date_dstm_delchar");
        String dStm = ruleRow.getString("date_dstm_str");
        int wRadix = ruleRow.getInt("date_wstm");
        String wDelChar = ruleRow.getString("date_wstm_delchar");
        String wStm = ruleRow.getString("date_wstm_str");
        // A radix of 1 or more with a blank symbol string gets a default list built from the
        // radix, so the charset path is taken for that part.
        yStm = toTf(yRadix, yStm);
        mStm = toTf(mRadix, mStm);
        dStm = toTf(dRadix, dStm);
        wStm = toTf(wRadix, wStm);
        // The calendar is set to the single server time captured in bsCrtLbCode;
        // Calendar.getInstance uses the default time zone and locale, which decide week numbering.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ruleCodeDto.getParams().getDate("current_date"));
        String year = getYear(calendar, dateFmt, yRadix, yDelChar, yStm);
        String month = getMonth(calendar, dateFmt, mRadix, mDelChar, mStm);
        String day = getDay(calendar, dateFmt, dRadix, dDelChar, dStm);
        String week = getWeek(calendar, dateFmt, wRadix, wDelChar, wStm);
        // Parts are always joined in year, month, day, week order, whatever order the letters have
        // in date_formt.
        String value = year + month + day + week;
        return value;
    }

    /**
     * 进制字符为空时,按基数生成默认的进制字符列表.
     *
     * @param j 基数
     * @param s 进制字符列表
     * @return 进制字符列表
     */
    private String toTf(int j, String s) {
        // A radix below 1 returns s unchanged, so a blank string stays blank and the caller falls
        // back to the numeric-radix getter.
        if (j < 1) {
            return s;
        }
        String tf36 =
                "0,1,2,3,4,5,6,7,8,9,A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z";
        // Takes the first j symbols of the 62-entry table: j 3 with a blank s gives "0,1,2".
        if (StringUtils.isBlank(s)) {
            String[] sp = tf36.split(",");
            for (int i = 0; i < j; i++) {
                s = s + sp[i] + ",";
            }
            // Drops the trailing comma added by the loop.
            if (s.length() > 1) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * 计算时间段批号.
     *
     * @param ruleCodeDto 批号规则生成dto
     * @param ruleRow 批号规则
     * @return 批号
     */
    private String getCurrentDateLbCodeVer1(RuleCodeDto ruleCodeDto, DataRow ruleRow) {
        // Numeric-radix variant: each part goes through Long.toString, which falls back to base 10
        // when the radix is below 2 or above 36.
        String dateFmt = ruleRow.getString("date_formt");
        int yRadix = ruleRow.getInt("date_ystm");
        // Long.toString writes letters in lower case, so excluded characters are lowered to match;
        // the final result is uppercased by the caller.
        String yDelChar = ruleRow.getString("date_ystm_delchar").toLowerCase(); // 尽量使用小写
        int mRadix = ruleRow.getInt("date_mstm");
        String mDelChar = ruleRow.getString("date_mstm_delchar").toLowerCase();
        int dRadix = ruleRow.getInt("date_dstm");
        String dDelChar = ruleRow.getString("date_dstm_delchar").toLowerCase();
        int wRadix = ruleRow.getInt("date_wstm");
        String wDelChar = ruleRow.getString("date_wstm_delchar").toLowerCase();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ruleCodeDto.getParams().getDate("current_date"));
        // Each getter returns an empty string when date_formt lacks its letter.
        String year = getYear(calendar, dateFmt, yRadix, yDelChar);
        String month = getMonth(calendar, dateFmt, mRadix, mDelChar);
        String day = getDay(calendar, dateFmt, dRadix, dDelChar);
        String week = getWeek(calendar, dateFmt, wRadix, wDelChar);
        String value = year + month + day + week;
        return value;
    }

    /**
     * 计算其它单据批号.
     *
     * @param ruleCodeDto 批号规则生成dto
     * @param ruleRow 批号规则
     * @param first first
     * @param end end
     * @return 批号
     */
    private String getOtherLbCode(final RuleCodeDto ruleCodeDto, final DataRow ruleRow,
            final boolean first, final boolean end) {
        // Looks up the element definition in bs_lbele, then takes a value either from a custom
        // SELECT, from a fixed lookup on a known table, or straight from the production-order row.
        String value = "";
        if (ruleRow.existsAndNotEmpty("lbele_code")) {
            // 参数
            boolean executeSelect = true;
            DataRow params = new DataRowImpl();
            params.setString("org_code", ruleRow.getString("org_code"));
            params.setString("lbele_code", ruleRow.getString("lbele_code"));
            // The element row gives table_name, script_str and lbele_fdtype; org_code comes from
            // the rule row here, not from the request.
            DataRow lbEleRow = checkHelper.checkData("bs_lbele", params, 9L);
            // 有生产单时以生产单数据作为查询参数
            DataRow tempRow = new DataRowImpl();
            // With amo_code the bs_mo row becomes the parameter source for the lookup queries;
            // without it tempRow stays empty and known-table lookups are skipped.
            if (ruleCodeDto.getParams().existsAndNotEmpty("amo_code")) {
                params.clear();
                params.setString("org_code", ruleCodeDto.getParams().getString("org_code"));
                params.setString("mo_code", ruleCodeDto.getParams().getString("amo_code"));
                tempRow = checkHelper.checkData("bs_mo", params, 1L);
            }
            // 执行查询
            String selectSql = "";
            // table_name customize means script_str holds the query; it must parse as a SELECT,
            // otherwise a system error is raised before it runs.
            if ("customize".equals(lbEleRow.getString("table_name"))) {
                selectSql = lbEleRow.getString("script_str");
                if (!SqlParserUtils.isSelect(selectSql)) {
                    throw new SystemException(
                            this.messageHelper.getAsFormat("common.ui.base.select.incorrect",
                                    new Object[] {selectSql}));
                }
                // 参数检查
                tempRow.addAll(ruleCodeDto.getParams());
                // With no production order, aprod_code is also exposed as prod_code so custom
                // scripts can use :prod_code.
                if (ruleCodeDto.getParams().notExistsOrIsEmpty("amo_code")
                        && tempRow.existsAndNotEmpty("aprod_code")) {
                    // prod_code的参数应该为aprod_code
                    tempRow.setObject("prod_code", tempRow.getObject("aprod_code"));
                }
                // Every named parameter in the custom script must have a non-empty value in
                // tempRow; one missing value aborts with a message naming the element, the script
                // and the parameter.
                Collection<String> sqlParamList = SqlParamUtils.geParamList(selectSql);
                for (String paramCode : sqlParamList) {
                    if (tempRow.notExistsOrIsEmpty(paramCode)) {
                        String msg = this.messageHelper.getAsFormat("bs.msg.3110", new Object[] {
                                ruleRow.getString("lbele_code"), selectSql, paramCode});
                        throw new BusinessException(msg);
                    }
                }
            } else {
                // 默认取生产单的基本字段
                checkHelper.checkParams(ruleCodeDto.getParams(), "amo_code", 5L);
                // lbele_code names the column to read and table_name the table; together they form
                // a one-column SELECT.
                String tableName = lbEleRow.getString("table_name");
                String columnCode = ruleRow.getString("lbele_code");
                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("select " + columnCode);
                sBuilder.append(" from " + tableName + "\n");
                selectSql = sBuilder.toString();
                // Each known table gets its own key filter, with named parameters bound from
                // tempRow (the production-order row), such as :cust_code or :prod_code.
                if (StringUtils.equals("bs_cust", tableName)) {
                    // bs_cust
                    selectSql = selectSql + "where cust_code=:cust_code";
                } else if (StringUtils.equals("bs_cust_mtrltf", tableName)) {
                    // bs_cust_mtrltf
                    selectSql =
                            selectSql + "where org_code=:org_code and cust_code=:cust_code "
                                    + "and mtrl_code=:prod_code";
                } else if (StringUtils.equals("bs_mo_sched", tableName)) {
                    // bs_mo_sched
                    selectSql = selectSql + "where org_code=:org_code and mo_code=:mo_code";
                } else if (StringUtils.equals("bs_mtrl", tableName)) {
                    // bs_mtrl
                    selectSql = selectSql + "where org_code=:org_code and mtrl_code=:prod_code";
                } else if (StringUtils.equals("bs_sup", tableName)) {
                    // bs_sup
                    selectSql = selectSql + "where sup_code=:sup_code";
                } else {
                    // 其它表直接从生产单数据取值
                    value = getLbEleValue(tempRow, columnCode, lbEleRow.getInt("lbele_fdtype"));
                    // For any other table the column is read directly from the production-order
                    // row, so no query is built.
                    executeSelect = false;
                }
                // For known tables a missing key parameter skips the query and leaves the value
                // empty instead of failing.
                if (executeSelect) {
                    // 查询参数缺失时不执行查询
                    Collection<String> sqlParamList = SqlParamUtils.geParamList(selectSql);
                    for (String paramCode : sqlParamList) {
                        if (tempRow.notExistsOrIsEmpty(paramCode)) {
                            executeSelect = false;
                            break;
                        }
                    }
                }
            }
            if (executeSelect) {
                // 执行查询
                DataTable queryTable = this.masterDaoHelper.selectTop(selectSql, tempRow, 1);
                if (!queryTable.isEmpty()) {
                    // 返回列数据
                    DataRow dataRow = queryTable.get(0);
                    // The value is taken from a column of the result; the built lookups select a
                    // single column, which makes the choice unambiguous for them.
                    String columnCode =
                            (CoreUtils.getAnyOne(queryTable.getColumns()))
                                    .getName();
                    value = getLbEleValue(dataRow, columnCode, lbEleRow.getInt("lbele_fdtype"));

                }
            }
        }
        // 要素取值替换
        if (ruleRow.existsAndNotEmpty("lbrep_code") && StringUtils.isNotEmpty(value)) {
            // A non-empty value with an lbrep_code is passed to bsGetLabelRepStr, and its
            // newlabelstr replaces the value before cutting.
            DataRow params = new DataRowImpl();
            params.setString("aorg_code", ruleCodeDto.getParams().getString("org_code"));
            params.setString("albrep_code", ruleRow.getString("lbrep_code"));
            params.setString("alabelstr", value);
            DataRow reRow = bsInternalService.bsGetLabelRepStr(params);
            value = reRow.getString("newlabelstr");
        }

        // The value is cut to the configured window and wrapped by separators; unlike date values
        // it keeps its original case.
        String cutValue = cutCode(value, ruleRow);
        String code = joinPrefixSuffix(cutValue, ruleRow, first, end);
        return code;
    }

    /**
     * CreateCodes.
     *
     * @param ruleCodeDto 批号规则生成dto
     * @param ruleTable 批号规则
     */
    private void createCodes(final RuleCodeDto ruleCodeDto, final DataTable ruleTable) {
        // Finds the first sequence row (lbele_type 2) and remembers whether it is first or last,
        // which decides its separators.
        boolean first = false;
        boolean end = false;
        DataRow ruleRow = null;
        for (int index = 0; index < ruleTable.size(); index++) {
            if (2 == ruleTable.get(index).getInt("lbele_type")) {
                first = index == 0;
                end = index == ruleTable.size() - 1;
                ruleRow = ruleTable.get(index);
                break;
            }
        }
        // 没有序列段
        if (ruleRow == null) {
            // 批号范围的批号没有序列段时直接使用各段组合,组合为空则报错
            if (ruleCodeDto.params.existsAndNotEmpty("is_lbrule_range")) {
                // Range rule with no sequence segment: the rendered segments are joined in rule
                // order and the same code is returned anum times.
                StringBuilder code = new StringBuilder();
                ruleCodeDto.getSegMap().forEach((key, value) -> {
                    code.append(value);
                });
                // An empty or blank combined code is refused, since every issued code would be
                // blank.
                if (StringUtils.isBlank(code)) {
                    throw new SystemException(this.messageHelper.getAsFormat("bs.msg.0862",
                            new Object[] {checkHelper.getColumnNameAndValue(ruleCodeDto.getParams(),
                                    "lbrule_code")}));
                }
                int codeCount = ruleCodeDto.getParams().getInt("anum");
                for (int i = 0; i < codeCount; i++) {
                    ruleCodeDto.getCodes().add(code.toString());
                }
                return;
            } else {
                // A non-range rule must contain a sequence segment.
                throw new SystemException(this.messageHelper.getAsFormat("bs.msg.0862",
                        new Object[] {
                                checkHelper.getColumnNameAndValue(ruleCodeDto.getParams(),
                                        "lbrule_code")}));
            }
        }
        // Length and radix of the sequence are validated before use; the radix drives
        // Long.toString, parsing of sno_svalue and the overflow message.
        checkHelper.checkNumberDataRow(ruleRow, "sno_len", 2051L, 1L, 10L);
        int snoLen = ruleRow.getInt("sno_len");
        checkHelper.checkNumberDataRow(ruleRow, "sno_stm", 2051L, 8L, 36L);
        int radix = ruleRow.getInt("sno_stm");
        String delChar = ruleRow.getString("sno_stm_delchar");
        String fillChar = ruleRow.getString("sno_fill_char");
        String prefix = "";
        // A padding prefix of snoLen+1 fill characters: fill "0" with snoLen 4 gives "00000",
        // later cut to the right-hand snoLen characters.
        if (StringUtils.isNotEmpty(fillChar)) {
            StringBuilder sBuilder = new StringBuilder();
            for (int j = 0; j <= snoLen; j++) {
                sBuilder.append(fillChar);
            }
            prefix = sBuilder.toString();
        }
        // Step between consecutive codes; zero or negative becomes 1.
        int snoInterval = ruleRow.getInt("sno_interval") > 0 ? ruleRow.getInt("sno_interval") : 1;
        String sql =
                "select org_code,lbrule_code,sno_grp_md5,sno_curvalue\nfrom bs_lbrule_sno\nwhere org_code=:org_code and lbrule_code=:lbrule_code and sno_grp_md5=:sno_grp_md5";
        // Start value when the group has no counter row and the rule has no sno_svalue.
        ruleCodeDto.setCurrentValue(1L);
        DataRow params = new DataRowImpl();
        params.setString("org_code", ruleCodeDto.getParams().getString("org_code"));
        params.setString("lbrule_code", ruleCodeDto.getParams().getString("lbrule_code"));
        params.setString("sno_grp_md5", ruleCodeDto.getSignature());
        // The counter row is looked up by org, rule and signature; its presence later decides
        // between update and insert in persistence.
        ruleCodeDto.setRuleLogRow(this.masterDaoHelper.selectOne(sql, params));
        if (ruleCodeDto.getRuleLogRow() != null) {
            // An existing counter continues from its stored value plus the step: stored 41 with
            // step 2 starts at 43.
            ruleCodeDto.setCurrentValue(ruleCodeDto.getRuleLogRow().getLong("sno_curvalue")
                    + snoInterval);
        }
        // 从预留开始值取值
        else if (ruleRow.existsAndNotEmpty("sno_svalue")) { // 无当前值则取起始值,起始值为空则从1开始
            // sno_svalue is read in the sequence radix, so "ff" with radix 16 starts at 255.
            ruleCodeDto.setCurrentValue(Long.parseLong(ruleRow.getString("sno_svalue"), radix));
        }
        // Each code gets its own counter value; with start 43, step 2 and anum 3 the values are
        // 43, 45, 47.
        int codeCount = ruleCodeDto.getParams().getInt("anum");
        for (int codeIndex = 0; codeIndex < codeCount; codeIndex++) {
            String code = "";
            for (int index = 0; index < ruleTable.size(); index++) {
                // 序列号
                final DataRow dataRow = ruleTable.get(index);
                // Sequence rows take the current counter value; every sequence row is rendered
                // with the settings of the first one found.
                if (2 == dataRow.getInt("lbele_type")) {
                    ValueWrapper<Long> wrapperValue = new ValueWrapper<Long>(ruleCodeDto
                            .getCurrentValue());
                    String seqValue = "";
                    boolean flag = true; // 序列号字符是否转大写标识
                    // A custom symbol string uses bsSnoToN conversion and keeps its case;
                    // otherwise Long.toString is used and the segment is uppercased.
                    if (ruleRow.existsAndNotEmpty("sno_stm_str")) {
                        flag = false;
                        String snoStmStr = ruleRow.getString("sno_stm_str");
                        seqValue = toRadix(wrapperValue, delChar, snoStmStr);
                    } else {
                        // 统一转换成小写
                        delChar = delChar.toLowerCase();
                        // Excluded characters are lowered to match Long.toString output; a value
                        // whose digits contain one is bumped until it does not.
                        seqValue = toRadix(wrapperValue, radix, delChar);
                    }
                    // Takes back the value toRadix settled on, so values skipped for excluded
                    // characters are never issued later.
                    ruleCodeDto.setCurrentValue(wrapperValue.get());
                    // A value needing more digits than snoLen means the counter is exhausted:
                    // radix 10 with snoLen 3 fails past 999.
                    if (seqValue.length() > snoLen) {
                        String seqMaxValue = getSeqMaxValue(radix, snoLen);
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0001",
                                new Object[] {checkHelper.getColumnNameAndValue(
                                        ruleCodeDto.getParams(), "lbrule_code"), seqMaxValue}));
                    }
                    String cutSeqValue = cutCode(seqValue, ruleRow);
                    // Left-pads with the fill prefix: "1A" with fill "0" and snoLen 4 becomes
                    // "001A"; without a fill character the value is kept as is.
                    String fillCode = StringUtils.right(prefix + cutSeqValue, snoLen);
                    String seqCode = joinPrefixSuffix(fillCode, ruleRow, first, end);
                    // Uppercasing happens after separators are joined, so lower-case separators on
                    // this row are uppercased too.
                    if (flag) {
                        seqCode = seqCode.toUpperCase();
                    }
                    code = code + seqCode;
                    // The step is not added after the last code, so currentValue ends equal to the
                    // last issued value (47 in the example), which persistence stores.
                    if (codeIndex < codeCount - 1) {
                        ruleCodeDto.setCurrentValue(ruleCodeDto.getCurrentValue() + snoInterval);
                    }
                } else {
                    // Non-sequence segments reuse the strings rendered once in initRuleCodeDto, so
                    // every code in a call shares them.
                    code += ruleCodeDto.getSegMap().get(dataRow.getString("global_id")).toString();
                }
            }
            // Each completed code is appended in issue order.
            ruleCodeDto.getCodes().add(code);
        }
    }

    /**
     * 获取序列号最大值.
     *
     * @param radix 基数
     * @param snoLen 序列号长度
     * @return 序列号最大值
     */
    private String getSeqMaxValue(final int radix, final int snoLen) {
        // Largest value that fits snoLen digits, shown in the same radix: radix 16 with snoLen 2
        // gives 255, returned as "ff".
        long val = BigDecimal.valueOf(radix).pow(snoLen).longValue() - 1;
        return Long.toString(val, radix);
    }

    /**
     * 持久化.
     *
     * @param params 参数
     * @param ruleCodeDto 批号规则生成dto
     */
    private void persistence(final DataRow params, final RuleCodeDto ruleCodeDto) {
        // Rules marked is_save n keep no counter and do not expose rule_dts, so saveLbUnichk will
        // return early for them.
        if (params.existsAndNotEmpty("is_save") && "n".equals(params.getString("is_save"))) {
            return;
        }
        DataRow dataRow = DataRowImpl.create();
        // An existing counter row is updated, matched on its old key and old value, with the last
        // issued value as sno_curvalue.
        if (ruleCodeDto.getRuleLogRow() != null) {
            dataRow.setObject("old_org_code", ruleCodeDto.getRuleLogRow().getObject("org_code"));
            dataRow.setObject("old_lbrule_code",
                    ruleCodeDto.getRuleLogRow().getObject("lbrule_code"));
            dataRow.setObject("old_sno_grp_md5",
                    ruleCodeDto.getRuleLogRow().getObject("sno_grp_md5"));
            dataRow.setObject("old_sno_curvalue",
                    ruleCodeDto.getRuleLogRow().getObject("sno_curvalue"));
            dataRow.setLong("sno_curvalue", ruleCodeDto.getCurrentValue());
            masterDaoHelper.updateTable("bs_lbrule_sno", dataRow);
        } else {
            // A new sequence group gets a counter row keyed by org, rule and signature.
            dataRow.setString("org_code", ruleCodeDto.getParams().getString("org_code"));
            dataRow.setString("lbrule_code", ruleCodeDto.getParams().getString("lbrule_code"));
            dataRow.setString("sno_grp_md5", ruleCodeDto.getSignature());
            dataRow.setLong("sno_curvalue", ruleCodeDto.getCurrentValue());
            masterDaoHelper.insertTable("bs_lbrule_sno", dataRow);
        }
        // Hands the DTO to saveLbUnichk through the same params; it is set only when saving is on.
        params.setObject("rule_dts", ruleCodeDto);
    }

    /**
     * 获取年份.
     *
     * @param calendar 日历对象
     * @param dateFmt 日期格式
     * @param radix 基数
     * @param delChar 排除字符
     * @return 年份
     */
    private String getYear(final Calendar calendar, final String dateFmt, final int radix,
            final String delChar) {
        // Year in the numeric radix: yyyy keeps all digits, yyy drops the first digit, yy the
        // first two and a lone y the first three, padded with zeros to the pattern width.
        if (dateFmt.contains("y")) {
            long yearValue = calendar.get(Calendar.YEAR);
            // The longer patterns are tested first because "yyyy" also contains "yyy" and "yy".
            if (dateFmt.contains("yyyy")) {
                return StringUtils.right(
                        "0000" + toRadix(new ValueWrapper<Long>(yearValue), radix, delChar), 4);
            } else if (dateFmt.contains("yyy")) {
                // For a four-digit year this keeps the last three digits; the pattern letters
                // themselves are not parsed.
                yearValue = Integer.parseInt(("" + yearValue).substring(1, ("" + yearValue).length()));
                return StringUtils.right(
                        "000" + toRadix(new ValueWrapper<Long>(yearValue), radix, delChar), 3);
            } else if (dateFmt.contains("yy")) {
                yearValue = Integer.parseInt(("" + yearValue).substring(2, ("" + yearValue).length()));
                return StringUtils.right(
                        "00" + toRadix(new ValueWrapper<Long>(yearValue), radix, delChar), 2);
            } else {
                yearValue = Integer.parseInt(("" + yearValue).substring(3, ("" + yearValue).length()));
                return toRadix(new ValueWrapper<Long>(yearValue), radix, delChar);
            }
        }
        return "";
    }

    /**
     * 获取年.
     *
     * @param calendar 日历对象
     * @param dateFmt 日期格式
     * @param radix 基数
     * @param delChar 排除字符
     * @param yStm 年的进制字符
     * @return 年份
     */
    private String getYear(final Calendar calendar, final String dateFmt, final int radix,
            final String delChar, final String yStm) {
        // Charset variant of the year; a blank symbol string falls through to the numeric-radix
        // version below.
        if (StringUtils.isNotBlank(yStm)) {
            long yearValue = calendar.get(Calendar.YEAR);
            if (dateFmt.contains("y")) {
                if (dateFmt.contains("yyyy")) {
                    return StringUtils.right(
                            "00" + toRadix(new ValueWrapper<Long>(yearValue), delChar, yStm), 4);
                } else if (dateFmt.contains("yyy")) {
                    yearValue = Integer.parseInt(("" + yearValue).substring(1, ("" + yearValue).length()));
                    return StringUtils.right(
                            "00" + toRadix(new ValueWrapper<Long>(yearValue), delChar, yStm), 3);
                } else if (dateFmt.contains("yy")) {
                    yearValue = Integer.parseInt(("" + yearValue).substring(2, ("" + yearValue).length()));
                    return StringUtils.right(
                            "00" + toRadix(new ValueWrapper<Long>(yearValue), delChar, yStm), 2);
                } else {
                    yearValue = Integer.parseInt(("" + yearValue).substring(3, ("" + yearValue).length()));
                    return toRadix(new ValueWrapper<Long>(yearValue), delChar, yStm);
                }
            }
            return "";
        }
        // Blank yStm means no custom symbols, so the numeric radix and excluded characters apply.
        return getYear(calendar, dateFmt, radix, delChar);
    }

    /**
     * 获取月.
     *
     * @param calendar 日历对象
     * @param dateFmt 日期格式
     * @param radix 基数
     * @param delChar 排除字符
     * @return 月份
     */
    private String getMonth(final Calendar calendar, final String dateFmt, final int radix,
            final String delChar) {
        // Month in the numeric radix; MM pads to two characters, M leaves it unpadded.
        if (dateFmt.contains("M")) {
            // Calendar months start at 0, so 1 is added to give 1 to 12.
            long monthValue = calendar.get(Calendar.MONTH) + 1;
            if (dateFmt.contains("MM")) {
                return StringUtils.right(
                        "00" + toRadix(new ValueWrapper<Long>(monthValue), radix, delChar), 2);
            }
            return toRadix(new ValueWrapper<Long>(monthValue), radix, delChar);
        }
        return "";
    }

    /**
     * 获取月.
     *
     * @param calendar 日历对象
     * @param dateFmt 日期格式
     * @param radix 基数
     * @param delChar 排除字符
     * @param mStm 月的进制字符
     * @return 月份
     */
    private String getMonth(final Calendar calendar, final String dateFmt, final int radix,
            final String delChar, String mStm) {
        // Charset variant of the month; a blank mStm falls back to the numeric form.
        if (StringUtils.isNotBlank(mStm)) {
            if (dateFmt.contains("M")) {
                long monthValue = calendar.get(Calendar.MONTH) + 1;
                if (dateFmt.contains("MM")) {
                    return StringUtils.right(
                            "00" + toRadix(new ValueWrapper<Long>(monthValue), delChar, mStm), 2);
                }
                return toRadix(new ValueWrapper<Long>(monthValue), delChar, mStm);
            }
            return "";
        }
        return getMonth(calendar, dateFmt, radix, delChar);
    }

    /**
     * 获取日.
     *
     * @param calendar 日历对象
     * @param dateFmt 日期格式
     * @param radix 基数
     * @param delChar 排除字符
     * @return 日
     */
    private String getDay(final Calendar calendar, final String dateFmt, final int radix,
            final String delChar) {
        // Day in the numeric radix: ddd is the day of the year padded to three, dd the day of the
        // month padded to two, d unpadded.
        if (dateFmt.contains("d")) {
            long dayVaue = calendar.get(Calendar.DAY_OF_MONTH);
            // Checked before dd because "ddd" contains "dd".
            if (dateFmt.contains("ddd")) {
                dayVaue = calendar.get(Calendar.DAY_OF_YEAR); // 当年中的第几天
                return StringUtils.right(
                        "000" + toRadix(new ValueWrapper<Long>(dayVaue), radix, delChar), 3);
            } else if (dateFmt.contains("dd")) {
                return StringUtils.right(
                        "00" + toRadix(new ValueWrapper<Long>(dayVaue), radix, delChar), 2);
            }
            return toRadix(new ValueWrapper<Long>(dayVaue), radix, delChar);
        }
        return "";
    }

    /**
     * 获取日.
     *
     * @param calendar 日历对象
     * @param dateFmt 日期格式
     * @param radix 基数
     * @param delChar 排除字符
     * @param dStm 日的进制字符
     * @return 日
     */
    private String getDay(final Calendar calendar, final String dateFmt, final int radix,
            final String delChar, final String dStm) {
        // Charset variant of the day; a blank dStm falls back to the numeric form.
        if (StringUtils.isNotBlank(dStm)) {
            if (dateFmt.contains("d")) {
                long dayVaue = calendar.get(Calendar.DAY_OF_MONTH);
                // 当年中的第几天
                if (dateFmt.contains("ddd")) {
                    dayVaue = calendar.get(Calendar.DAY_OF_YEAR);
                    return StringUtils.right(
                            "000" + toRadix(new ValueWrapper<Long>(dayVaue), delChar, dStm), 3);
                } else if (dateFmt.contains("dd")) {
                    return StringUtils.right(
                            "00" + toRadix(new ValueWrapper<Long>(dayVaue), delChar, dStm), 2);
                }
                return toRadix(new ValueWrapper<Long>(dayVaue), delChar, dStm);
            }
            return "";
        }
        return getDay(calendar, dateFmt, radix, delChar);
    }

    /**
     * 获取周.
     *
     * @param calendar 日历对象
     * @param dateFmt 日期格式
     * @param radix 基数
     * @param delChar 排除字符
     * @return 周
     */
    private String getWeek(final Calendar calendar, final String dateFmt, final int radix,
            final String delChar) {
        // Week in the numeric radix: ww is the week of the year padded to two, w the week of the
        // month unpadded; both follow the calendar's locale rules.
        if (dateFmt.contains("w")) {
            long weekValue = calendar.get(Calendar.WEEK_OF_MONTH);
            if (dateFmt.contains("ww")) {
                weekValue = calendar.get(Calendar.WEEK_OF_YEAR);
                return StringUtils.right(
                        "00" + toRadix(new ValueWrapper<Long>(weekValue), radix, delChar), 2);
            }
            return toRadix(new ValueWrapper<Long>(weekValue), radix, delChar);
        }
        return "";
    }

    /**
     * 获取周.
     *
     * @param calendar 日历对象
     * @param dateFmt 日期格式
     * @param radix 基数
     * @param delChar 排除字符
     * @param wStm 周的进制字符
     * @return 周
     */
    private String getWeek(final Calendar calendar, final String dateFmt, final int radix,
            final String delChar, final String wStm) {
        // Charset variant of the week; a blank wStm falls back to the numeric form.
        if (StringUtils.isNotBlank(wStm)) {
            if (dateFmt.contains("w")) {
                long weekValue = calendar.get(Calendar.WEEK_OF_MONTH);
                if (dateFmt.contains("ww")) {
                    weekValue = calendar.get(Calendar.WEEK_OF_YEAR);
                    return StringUtils.right(
                            "00" + toRadix(new ValueWrapper<Long>(weekValue), delChar, wStm), 2);
                }
                return toRadix(new ValueWrapper<Long>(weekValue), delChar, wStm);
            }
            return "";
        }
        return getWeek(calendar, dateFmt, radix, delChar);
    }

    /**
     * 裁剪批号.
     *
     * @param value 批号值
     * @param ruleRow 批号规则
     * @return 批号
     */
    private String cutCode(final String value, final DataRow ruleRow) {
        // Cuts a window from a segment value: cut_ord 1 counts from the left, 2 from the right,
        // and a cut_rag of 0 leaves the value whole.
        String result = value;
        int cutOrd = ruleRow.getInt("cut_ord");
        int cutBpos = ruleRow.getInt("cut_bpos");
        int cutRag = ruleRow.getInt("cut_rag");
        // cut_bpos is 1-based in the rule; 0 and below are used as is.
        if (cutBpos > 0) {
            cutBpos = cutBpos - 1; // 取position从0开始计算
        }
        // 正序裁剪
        if (1 == cutOrd && cutRag != 0) {
            // Left cut: "ABCDEFGH" with cut_bpos 3 and cut_rag 2 gives characters 3 to 4, "CD";
            // positions beyond the end give a shorter or empty result.
            result = StringUtils.substring(result, cutBpos, cutBpos + cutRag);
        }
        // 逆序裁剪
        if (2 == cutOrd && cutRag != 0) {
            // Right cut: cut_bpos 2 drops one character from the end and cut_rag 3 keeps the last
            // three, so "ABCDEFGH" becomes "EFG".
            String tempCode = StringUtils.left(result, result.length() - cutBpos);
            result = StringUtils.right(tempCode, cutRag);
        }
        return result;
    }

    /**
     * 结合前缀,后缀.
     *
     * @param value 批号值
     * @param ruleRow 批号规则
     * @param first 是否第一个
     * @param end 是否最后一个
     * @return 最终批号
     */
    private String joinPrefixSuffix(final String value, final DataRow ruleRow, final boolean first,
            final boolean end) {
        // Adds this row's separators around the value: pre_split only when the segment is not
        // first, next_split only when it is not last.
        String result = value;
        if (!first) { // 第一段前无分隔符
            result = ruleRow.getString("pre_split") + result;
        }
        if (!end) {
            result = result + ruleRow.getString("next_split"); // 最后一段后无分隔符
        }
        return result;
    }

    /**
     * 转换基数进制.
     *
     * @param value 批号数值
     * @param radix 基数
     * @param delChar 排除字符
     * @return 批号值
     */
    private String toRadix(final ValueWrapper<Long> value, final int radix, final String delChar) {
        // With excluded characters the value is raised one at a time until its digits contain none
        // of them: 9 in radix 10 with "9" excluded becomes "10".
        if (StringUtils.isNotEmpty(delChar)) {
            String code = "";
            boolean incDelChar = false;
            long tempValue = value.get();
            do {
                // Long.toString gives lower-case digits; any case change is left to the caller.
                code = Long.toString(tempValue, radix);
                incDelChar = includeDelChar(code, delChar);
                if (incDelChar) {
                    tempValue++;
                }
            } while (incDelChar);
            // Writes the adjusted number back so the caller's counter moves past skipped values.
            value.set(tempValue);
            return code;
        }
        // With no excluded characters the value is converted directly and left unchanged.
        return Long.toString(value.get(), radix);
    }

    /**
     * 转换基数进制.
     *
     * @param value 批号数值
     * @param delChar 排除字符
     * @param stm 进制字符
     * @return 批号值
     */
    private String toRadix(final ValueWrapper<Long> value, final String delChar, final String stm) {
        // Charset conversion runs through the public bsSnoToN, so each attempt validates the
        // symbol list and applies its overflow check.
        DataRow t = new DataRowImpl();
        t.setObject("ahex_str", stm);
        if (StringUtils.isNotEmpty(delChar)) {
            String code = "";
            boolean incDelChar = false;
            long tempValue = value.get();
            do {
                t.setObject("asno", tempValue);
                // Each increment reconverts the whole value; the loop stops at the first code free
                // of excluded characters.
                code = bsSnoToN(t);
                incDelChar = includeDelChar(code, delChar);
                if (incDelChar) {
                    tempValue++;
                }
            } while (incDelChar);
            value.set(tempValue);
            return code;
        }
        t.setObject("asno", value.get());
        return bsSnoToN(t);
    }

    /**
     * 是否包含字符.
     *
     * @param code code
     * @param delChar 排除字符
     * @return true 包含 false 不包含
     */
    private boolean includeDelChar(final String code, final String delChar) {
        // True when any character of delChar occurs anywhere in code: "1a0" with "ab" is true; an
        // empty delChar gives false.
        boolean result = false;
        char[] codeArray = code.toCharArray();
        char[] delArray = delChar.toCharArray();
        for (char v : delArray) {
            result = ArrayUtils.contains(codeArray, v);
            if (result) {
                break;
            }
        }
        return result;
    }

    /**
     * 获取批号要素值.
     *
     * @param dataRow dataRow
     * @param columnCode 字段代码
     * @param fdType 类型
     * @return 批号值
     */
    private String getLbEleValue(final DataRow dataRow, final String columnCode, final int fdType) {
        // 日期类型按完整日期时间格式输出
        if (3 == fdType) {
            // Type 3 elements are dates: a null becomes an empty segment instead of failing the
            // format call.
            if (dataRow.isNull(columnCode)) {
                return "";
            }
            // Dates are rendered as full "yyyy-MM-dd HH:mm:ss" text, which cutCode can then trim
            // to the wanted part.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return simpleDateFormat.format(dataRow.getDate(columnCode));
        }
        return dataRow.getString(columnCode);
    }

    /**
     * RuleCodeDto.
     * 
     */
    public static class RuleCodeDto {

        /** 参数. */
        private final DataRow params;

        /** 批号集合. */
        private final List<String> codes = new ArrayList<String>(128);

        /** 段map. */
        private final Map<String, String> segMap = new LinkedHashMap<String, String>(16);

        /** 签名. */
        private String signature = "";

        /** ruleLogRow. */
        private DataRow ruleLogRow;

        /** 当前批号. */
        private long currentValue;

        /**
         * Instantiates a new rule code dto.
         *
         * @param params 参数
         */
        private RuleCodeDto(final DataRow params) {
            // Holds one generation run's state: the request params (same object as the caller's),
            // rendered segments by global_id in rule order, the signature, the counter row read,
            // the current counter value and the generated codes.
            this.params = params;
        }

        /**
         * Returns the live map; initRuleCodeDto fills it and createCodes reads it while building
         * codes.
         */
        public Map<String, String> getSegMap() {
            return segMap;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(final String signature) {
            this.signature = signature;
        }

        /**
         * Returns the live list; createCodes appends to it and bsCrtLbCode returns this same list.
         */
        public List<String> getCodes() {
            return codes;
        }

        public DataRow getParams() {
            return params;
        }

        public DataRow getRuleLogRow() {
            return ruleLogRow;
        }

        public void setRuleLogRow(final DataRow ruleLogRow) {
            this.ruleLogRow = ruleLogRow;
        }

        /**
         * After createCodes this is the last value issued, which persistence stores as
         * sno_curvalue.
         */
        public long getCurrentValue() {
            return currentValue;
        }

        public void setCurrentValue(final long currentValue) {
            this.currentValue = currentValue;
        }

        @Override
        public String toString() {
            // Lists every field reflectively, including params and all generated codes, so output
            // grows with anum.
            return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
        }
    }
}
