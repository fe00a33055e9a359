/*
 * Stateless static helpers shared by the Fuji program parsers. They read little-endian integers
 * from byte lists, list XML files and turn their Unit elements into feeder or part DTOs by
 * reflection, and mask non-ASCII bytes. They also find section headings among text lines and split
 * a trailing board number off a location name. getBoardCode and getLoc apply the same test to
 * their input: one returns the number and the other returns the rest.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.CdsFeederDto;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.CdsPartUnitDto;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class FujiCommonMethod {

    /**
     * 取得多字节的值(低位字节在前)
     *
     * @param aBuffer  buffer
     * @param offSet   偏移位置
     * @param byteCnt  取的字节数量
     */
    public static Integer getLongValue(List<Byte> aBuffer, Integer offSet, Integer byteCnt) {
        // Walks from the highest byte down, adding each unsigned byte and multiplying by 256
        // before the next one. Example: bytes 0x34, 0x12 at offSet 0 with byteCnt 2 give 18*256+52
        // = 4660 (0x1234). byteCnt 0 returns 0, and reading past the end of the list throws
        // IndexOutOfBoundsException.
        Integer result = 0;

        byte by;
        int b;
        for (Integer k = byteCnt - 1; k >= 0; k--) {
            Integer tmp = offSet + k;
            by = aBuffer.get(tmp);
            // Masking with 0xff turns a negative byte such as -1 into 255.
            b = by & 0xff;
            result += b;
            if (k != 0) {
                result *= 256;
            }
        }
        return result;
    }

    /**
     * 取得xml文件列表
     *
     * @param aDir           路径
     * @param subXmlFileName 文件名需包含的内容
     */
    public static List<File> getXmlFiles(String aDir, String subXmlFileName) {
        List<File> resultList = new ArrayList<>();
        File file = new File(aDir);
        // A missing path or a plain file yields an empty list rather than an error.
        if (!file.exists() || !file.isDirectory()) {
            return resultList;
        }

        // Keeps names whose text after the last dot equals xml and which contain subXmlFileName,
        // with both checks ignoring case.
        Predicate<File> p = x -> StringUtils.equalsIgnoreCase(StringUtils.substring(x.getName(), StringUtils.lastIndexOf(x.getName(), ".") + 1), "xml")
                && StringUtils.containsIgnoreCase(x.getName(), subXmlFileName);

        resultList = Arrays.asList(file.listFiles()).stream().filter(p)
                .collect(Collectors.toList());

        return resultList;
    }

    public static void getReportUnit(List<File> aFileList, String aTableName, final String devCode
            , Map<String, String> splitDeviceMap
            , DataRow currentSmtPgmAnalysisTableFileInfoForm
            , DataTable tableFileInfoList
            , List<CdsFeederDto> cdsFeederList
            , List<CdsPartUnitDto> cdsPartUnitList
            , Charset charset) {
        try {
            for (File aXmlFile : aFileList) {
                String xmlFileName = aXmlFile.getName();
                Document document = SmtPgmAnalysisUtil.readFile2Document(aXmlFile, charset);

                Element aNode = document.getRootElement();

                String aDevCode = devCode;
                // Takes the part of the name before the table name and drops one trailing
                // underscore. For example, "L1_Feeder.xml" with "Feeder" gives "L1", which is the
                // key looked up in splitDeviceMap.
                String fileNamePrefix = StringUtils.substringBefore(xmlFileName, aTableName);
                if (StringUtils.endsWith(fileNamePrefix, "_")) {
                    fileNamePrefix = StringUtils.substring(fileNamePrefix, 0, fileNamePrefix.length() - 1);
                }
                final String devCodeTmp = splitDeviceMap.get(fileNamePrefix);
                // 优先拆分后的xml自己的设备编码
                if (!StringUtils.isEmpty(devCodeTmp)) {
                    aDevCode = devCodeTmp;
                }

                // The device type is the first three characters of the file name. It is used only
                // when splitDeviceMap has no entry for the file.
                String aDevType = StringUtils.left(xmlFileName, 3);
                // Par / Fee 开头的文件按 AIM 处理
                if (StringUtils.equalsIgnoreCase(aDevType, "Par")
                        || StringUtils.equalsIgnoreCase(aDevType, "Fee")) {
                    aDevType = "AIM";
                }

                //noinspection rawtypes
                List ads = null;
                if (StringUtils.equalsIgnoreCase(aTableName, "Feeder")) {
                    ads = (List) cdsFeederList;
                }
                if (StringUtils.equalsIgnoreCase(aTableName, "Part")) {
                    ads = (List) cdsPartUnitList;
                }

                // Without a split mapping, the device code comes from the current row if its
                // dmd_code equals the device type, else from any row of tableFileInfoList with
                // that dmd_code. If neither matches, devCode is kept.
                if (StringUtils.isEmpty(devCodeTmp)) {
                    if (StringUtils.equalsIgnoreCase(currentSmtPgmAnalysisTableFileInfoForm.getString("dmd_code"), aDevType)) {
                        aDevCode = currentSmtPgmAnalysisTableFileInfoForm.getString("dev_code");
                    } else {
                        // 找出上载版本明细里相同dmd_code的行取 dev_code赋值
                        String aDevTypeFinal = aDevType;
                        Optional<DataRowImpl> findAny = tableFileInfoList.stream()
                                .filter(x -> StringUtils.equalsIgnoreCase(x.getString("dmd_code"), aDevTypeFinal)).findAny();
                        if (findAny.isPresent()) {
                            DataRow smtPgmAnalysisTableFileInfoForm = findAny.get();
                            aDevCode = smtPgmAnalysisTableFileInfoForm.getString("dev_code");
                        }
                    }
                }

                // Only direct children named Unit that have at least one child element become
                // DTOs. Each such Unit produces exactly one object, appended to the feeder or part
                // list.
                List<Element> elements = aNode.elements();

                for (Element element : elements) {
                    if (!StringUtils.equalsIgnoreCase(element.getName(), "Unit")) {
                        continue;
                    }

                    List<Element> subNodeList = element.elements();
                    if (null == subNodeList || subNodeList.size() <= 0) {
                        continue;
                    }

                    Class<?> clazz = null;
                    Object obj = null;

                    // aTableName must be Feeder or Part (case ignored), since the class and the
                    // target list are chosen only for those two names.
                    if (StringUtils.equalsIgnoreCase(aTableName, "Feeder")) {
                        clazz = CdsFeederDto.class;
                        obj = clazz.getDeclaredConstructor().newInstance();
                        ((CdsFeederDto) obj).setDevType(aDevCode);
                    }
                    if (StringUtils.equalsIgnoreCase(aTableName, "Part")) {
                        clazz = CdsPartUnitDto.class;
                        obj = clazz.getDeclaredConstructor().newInstance();
                        ((CdsPartUnitDto) obj).setDevType(aDevCode);
                    }

                    // A child element is copied when its name equals a declared field name (case
                    // ignored) and a declared method named set plus that field exists. The setter
                    // is called with the element's text, so it must take one String. Children with
                    // no matching field are skipped.
                    for (Element subNode : subNodeList) {
                        Field[] fields = clazz.getDeclaredFields();
                        List<Method> methodList = Arrays.asList(clazz.getDeclaredMethods());
                        // 节点名与字段名相同时,调用对应的setter赋值
                        for (Field field : fields) {
                            if (StringUtils.equalsIgnoreCase(subNode.getName(), field.getName())) {
                                Optional<Method> findAny = methodList.stream().filter(
                                        x -> StringUtils.equalsIgnoreCase(x.getName(), "set" + field.getName())).findAny();
                                if (findAny.isPresent()) {
                                    Method method = findAny.get();
                                    method.invoke(obj, subNode.getStringValue());
                                }
                            }
                        }
                    }

                    //noinspection unchecked
                    ads.add(obj);
                }
            }
        } catch (Exception e) {
            // Any failure, including XML reading and reflection errors, is rethrown as a
            // BusinessException that keeps the original message and cause.
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * 过滤byte数组,非标准ascii值的换成空格
     */
    public static byte[] filterByteArray(byte[] bytes) {

        if (null != bytes && bytes.length > 0) {
            byte b;
            for (int i = 0; i < bytes.length; i++) {
                b = bytes[i];
                // The array is changed in place and returned. Zero bytes and bytes above 127 (read
                // unsigned) become 32; null or empty input comes back unchanged.
                if (b == 0 || (b & 0xff) > 127) {
                    // 32:空格
                    bytes[i] = 32;
                }
            }
        }

        return bytes;
    }

    /**
     * 取搜寻区域
     *
     * @param startIdx 开始行
     * @param textList 要查找的文本
     * @param lines    所有行
     * @return 区域所在行,找不到或已是最后一行时为-1
     */
    public static Integer findArea(Integer startIdx, List<String> textList, List<String> lines) {
        Integer result = -1;
        int rows = lines.size();
        for (int i = startIdx; i < lines.size(); i++) {
            String line = StringUtils.trimToEmpty(lines.get(i)).toUpperCase();
            // Each line is trimmed and compared whole against every text, case ignored, starting
            // at startIdx.
            boolean anyMatch = textList.stream().anyMatch(x -> Objects.equals(x.toUpperCase(), line));
            if (anyMatch) {
                result = i;
                break;
            }
        }
        // A heading on the last line counts as not found, since no line follows it. Example: with
        // 5 lines, a match at index 4 gives 4+1 >= 5, so the result is -1.
        boolean tmpBoolean = result + 1 >= rows;
        if (tmpBoolean) {
            result = -1;
        }
        return result;
    }

    /**
     * 取得板信息
     *
     * @param aLoc 名称
     * @return 板信息(默认1)
     */
    public static String getBoardCode(String aLoc) {
        // Returns the digits after the last hyphen, else "1". Examples: "R1-2" gives "2", while
        // "R1", "R1-" and "R1-A" give "1". aLoc must be non-null.
        String result;
        if (!aLoc.contains("-")) {
            result = "1";
            return result;
        }
        int posIdx = aLoc.lastIndexOf("-");
        if ((posIdx + 1) >= aLoc.length()) {
            result = "1";
            return result;
        }

        String aStr = aLoc.substring(posIdx + 1);
        if (!NumberUtils.isDigits(aStr)) {
            result = "1";
            return result;
        }
        result = aStr;
        return result;
    }

    public static Integer pos(String subString, String str) {
        Integer result = 0;
        // Looks for str inside subString, ignoring case. A hit returns its index plus the length
        // of subString minus one; a miss returns 0. Example: pos("AB-CD", "CD") finds index 3 and
        // returns 3+5-1 = 7.
        result = StringUtils.indexOfIgnoreCase(subString, str);
        if (result == -1) {
            result = 0;
        } else {
            result += subString.length() - 1;
        }
        return result;
    }

    /**
     * 获取去掉板信息后的位置
     *
     * @param aLoc 位置
     * @return 去掉板信息后的位置
     */
    public static String getLoc(String aLoc) {
        // Strips "-digits" from the end only in the cases where getBoardCode would return those
        // digits. Example: "R1-2" gives "R1", while "R1-A" and "R1" come back unchanged.
        String result = aLoc;

        if (!aLoc.contains("-"))
            return result;
        int posIdx = aLoc.lastIndexOf("-");
        if ((posIdx + 1) >= aLoc.length()) {
            return result;
        }

        String aStr = aLoc.substring(posIdx + 1);
        if (!NumberUtils.isDigits(aStr)) {
            result = aLoc;
            return result;
        }
        result = StringUtils.left(aLoc, posIdx);
        return result;
    }
}
