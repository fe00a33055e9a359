/*
 * Expands three kinds of marker blocks in SQL template text. getSql keeps or drops each outermost
 * ${...} block, depending on whether every parameter named in it is present in a DataRow, and
 * recurses into the blocks it keeps. getEmSql first does the same for $@...# blocks, judged by the
 * column codes of the $[...] entries inside them. It then turns each remaining $[a=b] entry into
 * an "and" clause taken from the condition DataRow, or removes it. getSegList and getNextSeg do
 * the shared scanning, returning outermost balanced spans, and main passes getSql's result to
 * getEmSql.
 */
package com.renvevex.ims.fa.core.dao.util;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.EncryptUtils;
import com.renvevex.ims.fa.core.util.ValueWrapper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class SqlParserUtils
{
    /**
     * SQL解析异常信息.
     */
    public static final String PARSING_ERROR_MSG                                                    = "SQL parsing error missing: %s.";

    /**
     * 校验表达式是否通过异常信息.
     */
    public static final String VALID_EXPRESSION_MSG = "'%s' is not a valid expression.";

    /**
     * 动态SQL开始字符.
     */
    public static final String  START_CHARS           = "${";

    /**
     * 动态SQL结束字符.
     */
    public static final String  END_CHARS             = "}";

    /**
     * 动态Condition SQL开始字符.
     */
    public static final String EM_START_CHARS = "$[";

    /**
     * 动态Condition SQL结束字符.
     */
    public static final String EM_END_CHARS = "]";

    /**
     * 动态Condition SQL开始字符.
     */
    public static final String EM_DYNAMIC_START_CHARS = "$@";

    /**
     * 动态Condition SQL结束字符.
     */
    public static final String EM_DYNAMIC_END_CHARS = "#";

    /**
     * Condition分隔符.
     */
    public static final String EM_EXP_CUT_CHAR = "=";

    /**
     * Tag getNextSeg stores in PosDto.firstIndex when the nearest marker is a start marker.
     */
    public static final int START_RESULT = 1;

    /**
     * Tag stored in PosDto.firstIndex when the nearest marker is an end marker.
     */
    public static final int END_RESULT = 2;

    /**
     * Lower-case words, each ending in a space, that isSelect searches for anywhere in the lowered
     * SQL.
     */
    public static final String[] EXCLUDE_KEY_WORDS = new String[]{
            "create ",
            "insert ",
            "update ",
            "delete ",
            "drop ",
            "exec "
    };


    /**
     * Formats the instant as wall-clock text in targetTimeZone, then reads that text back as if it
     * were in srcTimeZone. Example: with src GMT and target GMT+8, an instant shown as 00:00:00 in
     * GMT becomes text 08:00:00, which is parsed as 08:00:00 GMT, so the result is eight hours
     * later. Null input returns null.
     */
    public static Date convertDate(final Date srcDate, final TimeZone srcTimeZone,
                                   final TimeZone targetTimeZone) throws ParseException{
        if(srcDate == null){
            return null;
        }
        SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dFormat.setTimeZone(targetTimeZone);
        String s = dFormat.format(srcDate);
        // Milliseconds are lost because the pattern stops at seconds.
        dFormat.setTimeZone(srcTimeZone);
        return dFormat.parse(s);
    }
    /**
     * 测试.
     * @param args 参数
     * @throws Exception 异常
     */
    public static void main(final String[] args) throws Exception
    {
        int exit = 0;
        DataRow dataRow = new DataRowImpl();
        dataRow.setNumeric("value", BigDecimal.valueOf(0.0000000000123456d));
        System.out.println(CoreUtils.objectToJson(dataRow));
        long testStartTime = System.currentTimeMillis();
        Date testNowDate = DateTimeUtils.convertDateWithTimeZone("2024-11-10 00:00:00", TimeZone.getTimeZone("GMT+8"));
        SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        System.out.println(dFormat.format(testNowDate));


        String str = "ACEIecuXBjR9QQUQgzKNY0trUbP4fg9+yDf3mUy3HIl/VTbaqEyTXKtdO9FtckhtBa4yIebIE7dVt6LXytTPKwRVfgq14qKPUhDjohGOr9cRmbwpNdXkasS9frfAjYmjAClaTSh+ZOqXeGE6lhAIxr==";
        System.out.println(EncryptUtils.decryptWithAES("ACEIecuXBjR9QQUQgzKNY0trUbP4fg9+yDf3mUy3HIl/VTbaqEyTXKtdO9FtckhtBa4yIebIE7dVt6LXytTPKwRVfgq14qKPUhDjohGOr9cRmbwpNdXkasS9frfAjYmjAClaTSh+ZOqXeGE6lhAIxr==", "<AES_KEY>"));

        String newStr = "ACEIecuWRwM3MIFKrvFQQ2jAEPo6s84KL5H5MDbNT60I4WYUZaGNEQ+DdIDCORTsOaGHo/XOdQb5h6hGkr2FYluuIArFjyRTH3QV/hyUmNKMe8EeugpRT8bqgnI8pFasCwBZqgkSjxKDSnTcZF8pen==";
        System.out.println(EncryptUtils.decryptWithAES("ACEIecuWRwM3MIFKrvFQQ2jAEPo6s84KL5H5MDbNT60I4WYUZaGNEQ+DdIDCORTsOaGHo/XOdQb5h6hGkr2FYluuIArFjyRTH3QV/hyUmNKMe8EeugpRT8bqgnI8pFasCwBZqgkSjxKDSnTcZF8pen==", "<AES_KEY>"));

        String newStr1 = "ACEIecuWVmJ1ERPLkeGIV8pLZCa7b27FE9P4IToHN33E4DGLEoHPOS+CwTLAMHKbQaQUf/SFjRt2f3yJnj4DPexjjhZ1ZMzRfLvRSBLxEyaNmXdetJCnMJN5V4DdTbR2LmW0bOH/fAB7DNqVYLQhKF==";
        System.out.println(EncryptUtils.decryptWithAES("ACEIecuWVmJ1ERPLkeGIV8pLZCa7b27FE9P4IToHN33E4DGLEoHPOS+CwTLAMHKbQaQUf/SFjRt2f3yJnj4DPexjjhZ1ZMzRfLvRSBLxEyaNmXdetJCnMJN5V4DdTbR2LmW0bOH/fAB7DNqVYLQhKF==", "<AES_KEY>"));

        Collection<String> abcList = new ArrayList<>(16);
        abcList.add("abc");
        abcList.add("abc001");
        abcList.add("abc002");
        System.out.println(CoreUtils.objectToJson(abcList));
        if(abcList instanceof List){
            Collections.sort((List<String>)abcList,(o1,o2)->o1.compareTo(o2));
        }
        System.out.println(" -- sort --- ");
        System.out.println(CoreUtils.objectToJson(abcList));

        if(exit == 0){
            System.exit(0);
        }

        Date startDate = new Date();
        Date endDate = DateTimeUtils.addDays(startDate, 1);
        Duration duration = DateTimeUtils.between(endDate, startDate);
        System.out.println("betweenSeconds : " + DateTimeUtils.betweenSecond(endDate, startDate));
        System.out.println("toDays : " + duration.toDays());
        System.out.println("toHours : " + duration.toHours());
        System.out.println("toMinutes : " + duration.toMinutes());
        System.out.println("toMillis : " + duration.toMillis());
        Calendar instance = Calendar.getInstance();
        instance.setTime(startDate);
        System.out.println("year: " + DateTimeUtils.getYear(startDate));
        System.out.println("MONTH: " + DateTimeUtils.getMonth(startDate));
        System.out.println("DAY_OF_MONTH: " + DateTimeUtils.getDay(startDate));
        System.out.println("HOUR: " + DateTimeUtils.getHour(startDate));
        System.out.println("MINUTE: " + DateTimeUtils.getMinute(startDate));
        System.out.println("SECOND: " + DateTimeUtils.getSecond(startDate));
        System.out.println("MILLISECOND: " + instance.get(Calendar.MILLISECOND));
        System.out.println("WEEK_OF_MONTH: " + instance.get(Calendar.WEEK_OF_MONTH));
        System.out.println("WEEK_OF_YEAR: " + instance.get(Calendar.WEEK_OF_YEAR));
        System.out.println("DAY_OF_WEEK: " + instance.get(Calendar.DAY_OF_WEEK));

        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select * from sup_lpn_reg l\n" +
                "where l.org_code in (:org_power_list)\n" +
                "$[l.org_code=org_code]\n" +
                "$[l.sup_code=sup_code]\n" +
                "$[l.mtrl_code=mtrl_code]\n" +
                "$@and exists (select 1 from aaa where 1 = 1 $[aaa.mo_code=mo_code])#");
        DataRow conditionSql = DataRowImpl.create();
        conditionSql.setString("store_power_list", "");
        conditionSql.setString("store_code", "");
        conditionSql.setString("store_name", "abc");
        conditionSql.setString("param2", "abc");
        conditionSql.setString("param1", "abc");
        conditionSql.setString("store_name12", "abc");
        conditionSql.setString("store_name4", "abc");
        SelectParams selectParams = new SelectParams();
        selectParams.add().add("and","org_code","eq","abc");
        ConditionGroup group = selectParams.add();
        group.add("and","sup_code","le","001");
        group.add("and","sup_code","ge","002");
        selectParams.add().add("and","mtrl_code","eq","abc");
        String fBaseSql = getSql(sBuilder.toString(), conditionSql);

        String sql = getEmSql(fBaseSql,
                selectParams.getConditionSql(DatabaseType.POSTGRESQL));
        System.out.println(sql);

        System.exit(0);
    }

    /**
     * 获取sql语句.
     * @param sql sql
     * @param params sql参数
     * @return 处理后的sql语句
     */
    public static String getSql(final String sql, final DataRow params) {
        return parserSql(sql, params);
    }

    /**
     * Runs parserEmSql first, so $@...# blocks are kept or dropped before the $[...] entries they
     * contain are replaced. Throws SystemException on unbalanced markers or on an entry that is
     * not a single a=b pair.
     */
    public static String getEmSql(final String sql, final DataRow conditionSql){
        String result = parserEmSql(sql, conditionSql);
        Collection<String> segList = getSegList(result, EM_START_CHARS, EM_END_CHARS);
        for (String seg : segList) {
            String repStr = "";
            //$[id=id]
            String ts = seg.substring(2, seg.length() - 1) + " ";
            ConditionMapDto mapDto = getMapDto(ts);

            if(conditionSql.exists(mapDto.getColumnCode())){
                // For an entry whose column code is X and real code Y, with conditionSql holding X
                // as "X = 'abc'", the entry becomes "and Y = 'abc'". replaceAll reads X as a
                // regular expression and replaces every match.
                repStr = "and " + conditionSql.getString(mapDto.getColumnCode())
                        .replaceAll(mapDto.getColumnCode(),mapDto.getReelColumnCode());
            }
            // String.replace swaps every copy of an identical segment at once, so a later
            // duplicate in segList finds nothing left to replace.
            result = result.replace(seg, repStr);
        }
        return result;
    }

    /**
     * Lists the mapping of each outermost $[...] entry in order without consulting any DataRow. A
     * malformed entry throws SystemException from getMapDto.
     */
    public static Collection<ConditionMapDto> getConditionMaps(final String sql){
        Collection<ConditionMapDto> result = new ArrayList<>(16);
        Collection<String> segList = getSegList(sql, EM_START_CHARS, EM_END_CHARS);
        for (String seg : segList) {
            //$[id=id]
            String ts = seg.substring(2, seg.length() - 1) + " ";
            result.add(getMapDto(ts));
        }
        return result;
    }

    /**
     * Null or empty text counts as a select. Otherwise any hit from EXCLUDE_KEY_WORDS returns
     * false; for example, "DELETE FROM t" lowers to text containing "delete ".
     */
    public static boolean isSelect(final String sql){
        String lowerCaseSql = sql != null ? sql.toLowerCase() : "";
        for (String keyWord : EXCLUDE_KEY_WORDS) {
            int pos = lowerCaseSql.indexOf(keyWord);
            if(pos >= 0){
                return false;
            }
        }
        return true;
    }

    /**
     * Handles each outermost ${...} block of the text. If any name that geParamList finds at this
     * level is missing from params, the whole block becomes empty, including nested blocks.
     * Otherwise the markers go and the inner text takes their place, with its nested blocks
     * resolved by the recursive call.
     */
    private static String parserSql(final String sql, final DataRow params) {
        String result = sql;
        Collection<String> segList = getSegList(result, START_CHARS, END_CHARS);
        for (String seg : segList) {
            String ts = seg.substring(2, seg.length() - 1) + " ";
            String tSql = ts.replaceAll("\\s+}", "}");
            // Strips nested ${...} blocks that contain no further brace, so only parameters at
            // this level decide whether the block is kept; nested blocks are judged during
            // recursion on tSql.
            String pSql = tSql.replaceAll("\\$\\{[^}]+}", "");

            Collection<String> sqlParamList = SqlParamUtils.geParamList(pSql);
            // ValueWrapper lets the lambda record a missing parameter, since locals captured by a
            // lambda must be effectively final.
            ValueWrapper<Boolean> existWrapper = new ValueWrapper<>(true);
            sqlParamList.forEach(paramCode -> {
                if(params.notExists(paramCode)){
                    existWrapper.set(false);
                }
            });
            String sqlSeg = existWrapper.get() ? parserSql(tSql, params) : "";
            result = result.replace(seg, sqlSeg);
        }
        return result;
    }

    /**
     * Same keep-or-drop pass for $@...# blocks, but the test uses the column codes of the $[...]
     * entries inside instead of SQL parameters. Kept blocks lose their $@ and # markers but keep
     * their $[...] entries for getEmSql to replace.
     */
    private static String parserEmSql(final String sql, final DataRow conditionSql){
        String result = sql;
        Collection<String> segList = getSegList(result, EM_DYNAMIC_START_CHARS, EM_DYNAMIC_END_CHARS);
        for (String seg : segList) {
            //$@and id=#
            String ts = seg.substring(2, seg.length() - 1) + " ";
            String tSql = ts.replaceAll("\\s+#", "#");

            Collection<String> columnCodeList = new ArrayList<>();
            // getSegList returns only outermost $[...] entries, and getMapDto throws
            // SystemException on any entry that is not a single a=b pair.
            Collection<String> emList = getSegList(tSql, EM_START_CHARS, EM_END_CHARS);
            for (String emSeg : emList) {
                //$[id=id]
                String emStr = emSeg.substring(2, emSeg.length() - 1) + " ";
                ConditionMapDto mapDto = getMapDto(emStr);
                columnCodeList.add(mapDto.getColumnCode());
            }
            boolean exists = true;
            for (String columnCode : columnCodeList) {
                if(StringUtils.isNotEmpty(columnCode) && conditionSql.notExists(columnCode)){
                    // One absent column code is enough to drop the block; the sample "$@and exists
                    // (... $[aaa.mo_code=mo_code])#" in main vanishes when the condition row lacks
                    // that entry's column code.
                    exists = false;
                    break;
                }
            }
            String sqlSeg = exists ? parserEmSql(tSql, conditionSql) : "";
            result = result.replace(seg, sqlSeg);
        }
        return result;
    }

    /**
     * Splits on '='. Anything other than exactly two parts, or a part empty after trimming, throws
     * SystemException with VALID_EXPRESSION_MSG. "id=id " gives ("id", "id"), "a=b=c " gives three
     * parts and throws, and "id= " gives an empty second part and throws.
     */
    private static ConditionMapDto getMapDto(final String ts){
        String[] tsValues = ts.split(EM_EXP_CUT_CHAR);
        if(tsValues.length == 2){
            ConditionMapDto mapDto = new ConditionMapDto(tsValues[0].trim(),
                    tsValues[1].trim());
            if(StringUtils.isEmpty(mapDto.getColumnCode())){
                throw new SystemException(String.format(VALID_EXPRESSION_MSG, ts));
            }
            if(StringUtils.isEmpty(mapDto.getReelColumnCode())){
                throw new SystemException(String.format(VALID_EXPRESSION_MSG, ts));
            }
            return mapDto;
        }else{
            throw new SystemException(String.format(VALID_EXPRESSION_MSG, ts));
        }
    }

    /**
     * 获取Sql段落列表.
     * <p>
     * @param sql sql
     * @return sql列表.
     */
    private static Collection<String> getSegList(final String sql, final String startChar, final String endChar) {
        List<String> result = new ArrayList<>();
        int firstIndex = 0;
        int index = 0;
        int startCount = 0;
        int endCount = 0;

        PosDto posDto = null;
        while ((posDto = getNextSeg(sql, index, startChar, endChar)) != null) {
            if (posDto.firstIndex == START_RESULT) {
                startCount++;
                if (startCount - endCount == 1) {
                    firstIndex = posDto.secondIndex;
                }
            } else {
                endCount++;
                if (endCount == startCount) {
                    String s = sql.substring(firstIndex, posDto.secondIndex + 1);
                    result.add(s);
                }
            }
            // Resumes one character past the marker found. This skips a whole end marker; for a
            // start marker, its second character is neither marker.
            index = posDto.secondIndex + 1;
        }
        if (startCount != endCount) {
            if (startCount > endCount) {
                throw new SystemException(String.format(PARSING_ERROR_MSG, endChar));
            } else {
                throw new SystemException(String.format(PARSING_ERROR_MSG, startChar));
            }
        }
        return result;
    }

    /**
     * 获取下一个结果.
     * @param sql sql语句
     * @param index 查找开始位置
     * @return 查找结果 <br>
     *          * 构成为：<br>
     *          * first:START_RESULT-第一个是开始标志、END_RESULT-第一个是结束标志 <br>
     *          * second:标记的位置 <br>
     */
    private static PosDto getNextSeg(final String sql, final int index, final String startChar, final String endChar) {
        int firstIndex = sql.indexOf(startChar, index);
        int secondIndex = sql.indexOf(endChar, index);
        // The nearer of the two markers from index wins. When neither remains, null ends the scan
        // in getSegList.
        if (firstIndex == -1) {
            if (secondIndex == -1) {
                return null;
            }
            return new PosDto(END_RESULT, secondIndex);
        } else {
            if (secondIndex == -1 || secondIndex > firstIndex) {
                return new PosDto(START_RESULT, firstIndex);
            }
            return new PosDto(END_RESULT, secondIndex);
        }
    }

    /**
     * Result pair of getNextSeg: firstIndex holds START_RESULT or END_RESULT, and secondIndex
     * holds that marker's position in the text.
     */
    static class PosDto{
        private final int firstIndex;
        private final int secondIndex;

        public PosDto(int firstIndex, int secondIndex) {
            this.firstIndex = firstIndex;
            this.secondIndex = secondIndex;
        }
    }
}
