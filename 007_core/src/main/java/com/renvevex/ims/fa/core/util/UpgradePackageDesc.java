/*
 * Reads and writes an upgrade package description as XML: a root "package" element with magic
 * number, version and project type attributes, and a "files" element holding one "file" child per
 * FileDto with name, size, type and last update. saveXml builds a new DOM from the current fields
 * and writes it indented, creating missing parent directories. loadXml parses a file into a new
 * instance, or returns the defaults when no such file exists. Both wrap any failure in
 * RuntimeException. Dates pass through one "yyyy-MM-dd HH:mm:ss" format, where an empty string
 * stands for a null date.
 */
package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.cluster.util.FileDto;
import com.renvevex.ims.fa.core.cluster.util.FileType;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 升级包描述信息处理
 * <p>
 * 升级包描述信息处理
 * </p>
 *
 */

public class UpgradePackageDesc {
    /** XML根节点. */
    private static final String XML_ROOT_NODE_NAME = "package";
    /** 标志数字属性. */
    private static final String MAGIC_NUMBER_ATTRIBUTE = "magicNumber";
    /** 版本号属性. */
    private static final String VERSION_ATTRIBUTE = "version";
    /** 项目类型属性. */
    private static final String PROJECT_TYPE_ATTRIBUTE = "projectType";
    /** 文件列表节点. */
    private static final String FILES_NODE = "files";
    /** 文件节点. */
    private static final String FILE_NODE = "file";
    /** 文件名属性. */
    private static final String NAME_ATTRIBUTE = "name";
    /** 文件大小属性. */
    private static final String SIZE_ATTRIBUTE = "size";
    /** 文件类型属性. */
    private static final String TYPE_ATTRIBUTE = "type";
    /** 文件最后更新时间属性. */
    private static final String LAST_UPDATE_ATTRIBUTE = "lastUpdate";
    /** 日期时间格式. */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * This is the default for the magicNumber field. loadXml copies whatever the file holds into
     * that field, so a loaded value can differ from this constant.
     */
    public static final String MAGIC_NUMBER = "_v6_upgrade_package_";
    /** 升级包大小上限 200M. */
    public static final int UPGRADE_PACKAGE_MAX_SIZE = 200 * 1024 * 1024;
    /** 升级包信息名称. */
    public static final String UPGRADE_PACKAGE_INFO_NAME = "upgrade_package_info.json";
    /** 升级包信息名称. */
    public static final String XML_UPGRADE_PACKAGE_INFO_NAME = "upgrade_package_info.xml";
    /** 版本号:1.0. */
    public static final String VERSION_1_0 = "1.0";
    /** 升级文件后缀名. */
    public static final String UPGRADE_PACKAGE_EXT = "pgk";

    /** 标志数字. */
    private String magicNumber = MAGIC_NUMBER;
    /** 版本号. */
    private String version = VERSION_1_0;
    /** 项目类型. */
    private String projectType = "";
    /** 文件清单(含文件名,类型,大小). */
    private Collection<FileDto> files = new ArrayList<>(16);
    /**变更日志. */
    private String changeLog = "";

    /**
     * 获取标志数字
     *
     * @return 标志数字
     */
    public String getMagicNumber() {
        // There is no setter. Only the field default and loadXml set this value.
        return magicNumber;
    }

    /**
     * 版本号
     *
     * @return 版本号
     */
    public String getVersion() {
        return version;
    }

    /**
     * 设置版本号
     *
     * @param version  版本号
     */
    public void setVersion(final String version) {
        this.version = version;
    }

    /**
     * 项目类型
     *
     * @return 项目类型
     */
    public String getProjectType() {
        return projectType;
    }

    /**
     * 设置项目类型
     *
     * @param projectType  项目类型
     */
    public void setProjectType(final String projectType) {
        this.projectType = projectType;
    }

    /**
     * 获取变更日志
     *
     * @return 变更日志
     */
    public String getChangeLog() {
        return changeLog;
    }

    /**
     * 设置变更日志
     *
     * @param changeLog  变更日志
     */
    public void setChangeLog(final String changeLog) {
        this.changeLog = changeLog;
    }

    /**
     * 文件清单
     *
     * @return 文件清单
     */
    public Collection<FileDto> getFiles() {
        // Returns the live collection, not a copy. Changes made through it, or through add, show
        // up in getBy and saveXml.
        return files;
    }

    /**
     * 设置文件清单
     *
     * @param files  文件清单
     */
    public void setFiles(final Collection<FileDto> files) {
        // Replaces the collection reference. It must not be null, because add, getBy and saveXml
        // iterate or append to it directly.
        this.files = files;
    }

    /**
     * 新增
     *
     * @param fileDto  文件信息
     */
    public void add(final FileDto fileDto) {
        files.add(fileDto);
    }

    /**
     * 返回文件名的包含信息
     *
     * @param fileName  文件名
     * @return 若文件名在清单中,则返回文件信息,否则返回null
     */
    public FileDto getBy(final String fileName) {
        // Linear scan that returns the first entry whose name matches. Later duplicates are never
        // reached. Objects.equals lets a null fileName match an entry with a null name.
        FileDto result = null;

        for (FileDto fileDto : files) {
            if (Objects.equals(fileName, fileDto.getName())) {
                result = fileDto;
                break;
            }
        }

        return result;
    }

    /**
     * 写升级包信息XML文件
     *
     * @param fileName  升级包信息文件路径
     */
    public void saveXml(final String fileName) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        factory.setIgnoringElementContentWhitespace(true);

        try {
            Document xmlDoc = factory.newDocumentBuilder().newDocument();
            // A freshly created document has no document element, so the root is created and
            // attached below.
            Element root = xmlDoc.getDocumentElement();

            if (root == null) {
                root = xmlDoc.createElement(XML_ROOT_NODE_NAME);
                xmlDoc.appendChild(root);
            }

            root.setAttribute(MAGIC_NUMBER_ATTRIBUTE, getMagicNumber());
            root.setAttribute(VERSION_ATTRIBUTE, getVersion());
            root.setAttribute(PROJECT_TYPE_ATTRIBUTE, getProjectType());

            // The files element is written even when the list is empty, so the output always has
            // one.
            Element filesNode = xmlDoc.createElement(FILES_NODE);

            root.appendChild(filesNode);

            for (FileDto fileDto : getFiles()) {
                Element fileNode = xmlDoc.createElement(FILE_NODE);

                fileNode.setAttribute(NAME_ATTRIBUTE, fileDto.getName());
                fileNode.setAttribute(SIZE_ATTRIBUTE, Long.toString(fileDto.getSize()));
                // loadXml reads this back with FileType.valueOf. The written text must therefore
                // be the constant's name, or the saved file cannot be loaded again.
                fileNode.setAttribute(TYPE_ATTRIBUTE, fileDto.getType().toString());
                // A null date is written as an empty string, and xmlToDateTime turns that empty
                // string back into null on load.
                fileNode.setAttribute(LAST_UPDATE_ATTRIBUTE, getXmlDateTime(fileDto.getLastUpdate()));
                filesNode.appendChild(fileNode);
            }

            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer former = transFactory.newTransformer();

            former.setOutputProperty(OutputKeys.INDENT, "yes");
            former.setOutputProperty(OutputKeys.CDATA_SECTION_ELEMENTS, "yes");

            File destFile = new File(fileName);
            File FileParent = destFile.getParentFile();

            // mkdirs reports failure only through its return value, which is ignored. In that case
            // the transform below fails and the error surfaces through the catch.
            if (FileParent != null && !FileParent.exists()) {
                FileParent.mkdirs();
            }

            former.transform(new DOMSource(xmlDoc), new StreamResult(destFile));
        } catch (Exception ex) {
            // Parser, transformer and IO errors are all rethrown unchecked, keeping the original
            // message and cause.
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * 从XML文件加载
     *
     * @param fileName  升级包信息XML文件
     * @return 升级包文件描述
     */
    public static UpgradePackageDesc loadXml(final String fileName) {
        UpgradePackageDesc resultDesc = new UpgradePackageDesc();
        File file = new File(fileName);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        factory.setIgnoringElementContentWhitespace(true);

        try {
            // 禁止DOCTYPE声明,防止外部实体注入
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            // A missing path, or a path to a directory, yields an empty document with no root. The
            // method then returns the defaults: the constant magic number, version 1.0, an empty
            // project type and an empty file list.
            Document xmlDoc = file.exists() && file.isFile() ? factory.newDocumentBuilder().parse(file)
                    : factory.newDocumentBuilder().newDocument();
            Element root = xmlDoc.getDocumentElement();

            if (root != null) {
                // DOM getAttribute returns an empty string for a missing attribute. An attribute
                // absent from the file therefore replaces the default with "", not the default
                // value.
                resultDesc.magicNumber = root.getAttribute(MAGIC_NUMBER_ATTRIBUTE);
                resultDesc.setVersion(root.getAttribute(VERSION_ATTRIBUTE));
                resultDesc.setProjectType(root.getAttribute(PROJECT_TYPE_ATTRIBUTE));

                // Only the first "files" element is used. getElementsByTagName searches all
                // descendants, so "file" elements nested at any depth under it are read.
                Node filesNode = root.getElementsByTagName(FILES_NODE).getLength() > 0
                        ? root.getElementsByTagName(FILES_NODE).item(0) : null;

                if (filesNode instanceof Element) {
                    NodeList nodeList = ((Element) filesNode).getElementsByTagName(FILE_NODE);

                    for (int i = 0; i < nodeList.getLength(); i ++) {
                        Node node = nodeList.item(i);

                        if (node instanceof Element) {
                            Element element = (Element) node;
                            FileDto fileDto = new FileDto();

                            fileDto.setName(element.getAttribute(NAME_ATTRIBUTE));
                            // A missing size gives an empty string, and parseLong throws on it. An
                            // unknown type makes valueOf throw. Either failure aborts the whole
                            // load through the catch, with no partial result.
                            fileDto.setSize(Long.parseLong(element.getAttribute(SIZE_ATTRIBUTE)));
                            fileDto.setType(FileType.valueOf(element.getAttribute(TYPE_ATTRIBUTE)));
                            fileDto.setLastUpdate(xmlToDateTime(element.getAttribute(LAST_UPDATE_ATTRIBUTE)));
                            resultDesc.add(fileDto);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }

        return resultDesc;
    }

    /**
     * 日期时间格式(yyyy-MM-dd HH:mm:ss)转成xml日期时间格式
     *
     * @param date  日期
     * @return xml日期时间格式
     */
    private static String getXmlDateTime(final Date date) {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        // These static helpers keep no shared formatter.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);

        return date != null ? simpleDateFormat.format(date) : "";
    }

    /**
     * XML日期时间格式(yyyy-MM-dd HH:mm:ss)转日期格式
     *
     * @param strDate  字符串格式
     * @return 日期格式
     * @throws ParseException 转换异常或字符串格式错误
     */
    private static Date xmlToDateTime(final String strDate) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);

        // Both null and "" map to null, matching the empty string getXmlDateTime writes for a null
        // date. Any other text must match the format exactly, or parse throws ParseException.
        return isNotEmptyStr(strDate) ? simpleDateFormat.parse(strDate) : null;
    }

    /**
     * 字符串是否不为空
     *
     * @param v  字符串
     * @return 字符串是否不为空
     */
    private static boolean isNotEmptyStr(final String v) {
        return v != null && !"".equals(v);
    }
}
