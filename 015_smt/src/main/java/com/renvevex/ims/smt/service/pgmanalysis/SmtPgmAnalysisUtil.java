/*
 * Static helpers shared by SMT program parsers: case-insensitive column lookups in header arrays,
 * number parsing with a fallback, and XML loading through dom4j with external entities turned off.
 * Others read spreadsheet cells through POI, slice fixed-length byte ranges, and search lines and
 * element trees. Each method is independent and keeps no state.
 */
package com.renvevex.ims.smt.service.pgmanalysis;

import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.ListObjDto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * SMT程序常用util
 */
public class SmtPgmAnalysisUtil {

    /**
     * 倒叙查找列的index
     */
    public static int getColumnIndexReverse(String[] arr, String name) {
        int result = -1;
        // Scans from the end, so with duplicate headers the last match wins, e.g. {"A","b","B"}
        // and "b" give 2; -1 means not found.
        for (int i = arr.length - 1; i >= 0; i--) {
            if (Objects.equals(arr[i].toUpperCase(), name.toUpperCase())) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * 按照数组，查找列的index
     */
    public static int getColumnIndex(String[] arr, String name) {
        int result = -1;
        // A forward scan returns the first case-insensitive exact match, e.g. {"A","b","B"} and
        // "b" give 1; -1 when absent.
        for (int i = 0; i < arr.length; i++) {
            if (Objects.equals(arr[i].toUpperCase(), name.toUpperCase())) {
                result = i;
                break;
            }
        }
        return result;
    }

    public static BigDecimal strToBigDecimal(String str, BigDecimal defaultVal) {
        BigDecimal decimal = null;
        try {
            // Only a NumberFormatException falls back to defaultVal, e.g. "abc" gives defaultVal
            // and "1.50" gives 1.50 with scale 2.
            decimal = new BigDecimal(str);
        } catch (NumberFormatException e) {
            decimal = defaultVal;
        }
        return decimal;
    }

    /**
     * 过滤不可打印的Ascii码
     */
    public static String removeUnPrintableAscii(String str) {
        String result = str;
        if (StringUtils.isEmpty(str)) {
            return result;
        }
        // The string is rebuilt only when StringUtils finds a character it does not count as
        // printable ASCII. Then every character outside the range below is dropped, including
        // tabs, line breaks and all non-ASCII text such as Chinese names.
        if (!StringUtils.isAsciiPrintable(str)) {
            StringBuffer sb = new StringBuffer();
            for (char c : str.toCharArray()) {
                if (32 <= c && c <= 127) {
                    sb.append(c);
                }
            }
            result = sb.toString();
        }
        return result;
    }

    public static org.dom4j.Document readFile2Document(byte[] attData, Charset charset, boolean ... filterUnPrintableChar) {
        // The bytes are decoded with the given charset before the String overload parses them.
        String content = new String(attData, charset);
        return readFile2Document(content, charset, filterUnPrintableChar);
    }

    /**
     * 把上传的文件解析成Document
     *
     * @param file
     * @param charset 编码
     * @param filterUnPrintableChar 是否过滤不可打印的字符. 可以不传，默认false.
     * @return org.dom4j.Document 解析XML，返回Document
     */
    public static org.dom4j.Document readFile2Document(File file, Charset charset, boolean ... filterUnPrintableChar) {
        String content = null;
        try {
            content = TextFileUtils.getText(file.getAbsolutePath(), charset);
        } catch (Exception e) {
            // Any read failure is rethrown as BusinessException, with the original as its cause.
            throw new BusinessException(e.getMessage(), e);
        }
        return readFile2Document(content, charset, filterUnPrintableChar);
    }

    public static org.dom4j.Document readFile2Document(String content, Charset charset, boolean ... filterUnPrintableChar) {
        // 支持不可打印字符过滤
        org.dom4j.Document document = null;
        SAXReader saxReader = new SAXReader();
        boolean filterUnPrintableCharTmp = false;
        // The flag is optional varargs: only its first value counts, and leaving it out means no
        // filtering.
        if (null != filterUnPrintableChar && filterUnPrintableChar.length > 0) {
            filterUnPrintableCharTmp = filterUnPrintableChar[0];
        }
        try {
            // 不解析外部实体
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // With external general and parameter entities and external DTD loading off, the
            // parser neither fetches nor expands content outside the given text.
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            if (null == charset) {
                charset = StandardCharsets.UTF_8;
            }
            if (filterUnPrintableCharTmp) {
                content = removeUnPrintableAscii(content);
            }
            // The text is re-encoded with the same charset the reader is told to use, so the bytes
            // and the declared encoding agree; a null charset has already fallen back to UTF-8
            // above.
            saxReader.setEncoding(charset.name());
            document = saxReader.read(new ByteArrayInputStream(content.getBytes(charset.name())));
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
        return document;
    }

    /**
     * 解析拟真机参数.
     *
     * @param deviceMapStr 拟真机字段串，例如set1=N60SUPD，多个用逗号隔开，target=默认值,set=N610
     * @return Map<String, String> key为SET位，value为拟真机
     */
    public static Map<String, String> splitDeviceMap(String deviceMapStr) {
        Map<String, String> resultMap = new HashMap<>(16);
        if (StringUtils.isEmpty(deviceMapStr)) {
            return resultMap;
        }
        // E.g. "set1=N60SUPD,set=N610" gives {set1=N60SUPD, set=N610}; a piece without exactly one
        // '=' such as "x" or "a=b=c" is skipped, and a repeated key keeps its last value.
        String[] splitArr = deviceMapStr.split(",");
        for (String split : splitArr) {
            String[] strArr = split.split("=");
            if (strArr.length == 2) {
                resultMap.put(strArr[0], strArr[1]);
            }
        }
        return resultMap;
    }

    /**
     * 获取文件内容，从指定位置开始，截取指定长度的字符
     * 可以确保返回指定的长度，内容不够，进行填充为null
     *
     * @param fillNull null或true，表示填充；否则不填充
     */
    public static ListObjDto<Byte> getContentAppointStartAndLength(int start, int length, byte[] content, Boolean fillNull) {
        List<Byte> resultList = new ArrayList();
        // 截取部分的长度
        int validLength = length;
        // 文件总长度
        int totalLength = content.length;
        // When the requested range runs past the end, only the bytes that exist are copied: with
        // 10 bytes, start 8 and length 5, validLength is 2.
        if (start + length > totalLength) {
            // 截取完，总长度不够指定长度。则获取 = 总长度-start。
            validLength = totalLength - start;
        }
        // 确保内容是有效的
        for (int i = 0; i < validLength; i++) {
            resultList.add(content[start]);
            start++;
        }
        // 填充
        if (null == fillNull || fillNull) {
            // In that example, a null or true fillNull pads three nulls so the list has length 5,
            // while the returned dto still carries validLength 2.
            int gap = length - resultList.size();
            for (int i = 0; i < gap; i++) {
                resultList.add(null);
            }
        }
        return new ListObjDto(resultList, validLength);
    }

    /**
     * 获取对象t在列表中的所在位置.
     */
    public static <T> int getColumnIndexInList(List<T> list, T target, int defaultIndex) {
        int x = defaultIndex; // 设置默认值
        for (int i = 0; i < list.size(); i++) {
            T t = list.get(i);
            // The first match by equals wins; when nothing matches, the caller's defaultIndex is
            // returned unchanged.
            if (t.equals(target)) {
                x = i;
                break;
            }
        }
        return x;
    }

    /**
     * 获取单元格的 String 域
     */
    public static String getCellValueAsString(Cell cell) {
        String result = null;
        if (null == cell) {
            // A null cell yields an empty string rather than null.
            return StringUtils.trimToEmpty(result);
        }
        switch (cell.getCellType()) {
            case STRING:
                result = cell.getRichStringCellValue().getString();
                break;
            case NUMERIC:
                // 判断当前的cell是否为Date
                if (DateUtil.isCellDateFormatted(cell)) {
                    // 如果是Date类型则，转化为Data格式
                    result = cell.getDateCellValue().toString();
                } else {
                    // 如果是纯数字
                    DecimalFormat df = new DecimalFormat("0");
                    // The "0" pattern prints no decimals, so 12.0 becomes "12" and a fractional
                    // value is rounded, e.g. 3.7 becomes "4".
                    result = df.format(cell.getNumericCellValue());
                }
                break;
            case BOOLEAN:
                result = String.valueOf(cell.getBooleanCellValue());
                break;
            case FORMULA:
                // A formula cell returns the formula text, not its computed value.
                result = cell.getCellFormula();
                break;
            default:
                result = "";
        }
        return result;
    }

    /**
     * 查找指定的坐标信息.
     *
     * @param predicate    判断条件.
     * @param lines        文件
     * @param defaultIndex 默认值
     * @return int 获取的位置信息.
     */
    public static int findStrInLine(Predicate<String> predicate, List<String> lines, int defaultIndex) {
        // Any default of zero or below becomes -1, so a default of 0 is never returned: no match
        // with defaultIndex 0 gives -1, and with 5 gives 5.
        if (defaultIndex <= 0) {
            // 默认值
            defaultIndex = -1;
        }
        int rowIdx = defaultIndex;
        // Each line is trimmed, with null turned into empty, before the predicate sees it, so
        // leading spaces do not defeat a startsWith test.
        for (int i = 0; i < lines.size(); i++) {
            // 获取读取行数据
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if (predicate.test(rowData)) {
                // 查找到，否则继续执行
                rowIdx = i;
                break;
            }
        }
        return rowIdx;
    }

    /**
     * 按照数组，查找包含列的index
     */
    public static int getContainsColumnIndex(String[] arr, String name) {
        int result = -1;
        for (int i = 0; i < arr.length; i++) {
            // A case-insensitive substring match where the first containing header wins, e.g.
            // {"PartNo","Part"} and "part" give 0.
            if (arr[i].toUpperCase().contains(name.toUpperCase())) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * 通过递归，获取所有子节点，并按照条件进行过滤.
     *
     * @param element            节点
     * @param predicate          过滤条件
     * @param resultElementList  结果信息
     */
    public static void getElementsWithRecursion(Element element, Predicate<Element> predicate, List<Element> resultElementList) {
        // 保存自己,满足条件
        if (predicate.test(element)) {
            // Pre-order depth-first walk: a matching parent is added before its descendants, and
            // the walk still goes on into the children of matching elements.
            resultElementList.add(element);
        }
        List<Element> elements = element.elements();
        if (null != elements && elements.size() > 0) {
            for (Element e : elements) {
                // 递归调用
                getElementsWithRecursion(e, predicate, resultElementList);
            }
        }
    }

    /**
     * 递归查找元素，通过指定的条件
     *
     * @return 第一个满足条件的元素，找不到返回null
     */
    public static Element findElementRecursion(Element e, Predicate<Element> predicate) {
        // A matching element is returned without searching its children. Otherwise children are
        // searched in document order, and the first hit in any subtree ends the search.
        Element result = null;
        // 判断是否满足筛选器
        if (predicate.test(e)) {
            result = e;
        } else {
            // 读取子元素
            List<Element> elements = e.elements();
            if (null != elements && elements.size() > 0) {
                for (Element subE : elements) {
                    // 递归调用
                    result = findElementRecursion(subE, predicate);
                    if (null != result) {
                        break;
                    }
                }
            }
        }
        return result;
    }

}
