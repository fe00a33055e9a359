/*
 * Holds an upgrade package descriptor in memory (magic number, version, project type, change log
 * and a list of FileDto entries) and converts it to and from XML. The XML has a package root
 * carrying magicNumber, version and projectType attributes, and a files element whose file
 * children carry name, size, type and lastUpdate. saveXml writes a fresh document from the current
 * fields, and loadXml builds a new instance from a file, keeping the defaults when the file is
 * absent. Timestamps use the pattern yyyy-MM-dd HH:mm:ss in the default time zone, so they keep
 * whole seconds only. The change log is neither written nor read.
 */
package com.renvevex.ims.upgrade.util;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpgradePackageDesc {

  private static final String XML_ROOT_NODE_NAME = "package";
  private static final String MAGIC_NUMBER_ATTRIBUTE = "magicNumber";
  private static final String VERSION_ATTRIBUTE = "version";
  private static final String PROJECT_TYPE_ATTRIBUTE = "projectType";
  private static final String FILES_NODE = "files";
  private static final String FILE_NODE = "file";
  private static final String NAME_ATTRIBUTE = "name";
  private static final String SIZE_ATTRIBUTE = "size";
  private static final String TYPE_ATTRIBUTE = "type";
  private static final String LAST_UPDATE_ATTRIBUTE = "lastUpdate";
  private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  public static final String MAGIC_NUMBER = "_v6_upgrade_package_";
  /**
   * 1024 * 1024 * 200 = 209,715,200 bytes.
   */
  public static final int UPGRADE_PACKAGE_MAX_SIZE = 1024 * 1024 * 200;
  public static final String UPGRADE_PACKAGE_INFO_NAME = "upgrade_package_info.json";
  public static final String XML_UPGRADE_PACKAGE_INFO_NAME = "upgrade_package_info.xml";
  public static final String VERSION_1_0 = "1.0";
  public static final String UPGRADE_PACKAGE_EXT = "pgk";

  private String magicNumber;
  private String version;
  private String projectType;
  private Collection<FileDto> files;
  private String changeLog;

  {
    // The instance initializer runs for every construction, so a new descriptor starts with the
    // built-in magic number, version "1.0", empty strings and an empty list with capacity 16.
    magicNumber = MAGIC_NUMBER;
    version = VERSION_1_0;
    projectType = Constants.EMPTY_STR;
    files = new ArrayList<FileDto>(16);
    changeLog = Constants.EMPTY_STR;
  }

  public String getMagicNumber() {
    return magicNumber;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getProjectType() {
    return projectType;
  }
  
  public void setProjectType(String projectType) {
    this.projectType = projectType;
  }

  public String getChangeLog() {
    return changeLog;
  }

  public void setChangeLog(String changeLog) {
    this.changeLog = changeLog;
  }

  public Collection<FileDto> getFiles() {
    return files;
  }

  public void setFiles(Collection<FileDto> files) {
    this.files = files;
  }

  public void add(FileDto fileDto) {
    files.add(fileDto);
  }

  /**
   * Linear search for the first entry whose name matches exactly and case-sensitively. Returns
   * null when none matches. A null argument matches an entry whose name is null.
   */
  public FileDto getBy(String fileName) {
    FileDto result = null;
    for (FileDto fileDto : files) {
      if (Objects.equals(fileName, fileDto.getName())) {
        result = fileDto; break;
      }
    }

    return result;
  }

  //--XML 文件处理
  public void saveXml(String fileName) {
    // Builds a new document on each call, so the target file is rewritten completely. A fresh
    // document has no root, which is why the root element is created below.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setIgnoringElementContentWhitespace(true);

    try {
      Document xmlDoc = factory.newDocumentBuilder().newDocument();

      Element root = xmlDoc.getDocumentElement();
      if (root == null) {
        root = xmlDoc.createElement(XML_ROOT_NODE_NAME);
        xmlDoc.appendChild(root);
      }

      root.setAttribute(MAGIC_NUMBER_ATTRIBUTE, getMagicNumber());
      root.setAttribute(VERSION_ATTRIBUTE, getVersion());
      root.setAttribute(PROJECT_TYPE_ATTRIBUTE, getProjectType());

      Element filesNode = xmlDoc.createElement(FILES_NODE);
      root.appendChild(filesNode);
      for (FileDto fileDto : getFiles()) {
        Element fileNode = xmlDoc.createElement(FILE_NODE);
        fileNode.setAttribute(NAME_ATTRIBUTE, fileDto.getName());
        fileNode.setAttribute(SIZE_ATTRIBUTE, Long.toString(fileDto.getSize()));
        fileNode.setAttribute(TYPE_ATTRIBUTE, fileDto.getType().toString());
        // A null lastUpdate is written as an empty attribute, which loadXml reads back as null.
        fileNode.setAttribute(LAST_UPDATE_ATTRIBUTE, UpgradePackageDesc.getXmlDateTime(fileDto.getLastUpdate()));

        filesNode.appendChild(fileNode);
      }

      TransformerFactory transFactory = TransformerFactory.newInstance();
      Transformer former = transFactory.newTransformer();
      former.setOutputProperty(OutputKeys.INDENT, "yes");
      former.setOutputProperty(OutputKeys.CDATA_SECTION_ELEMENTS, "yes");

      File destFile = new File(fileName);
      File FileParent = destFile.getParentFile();

      if (!FileParent.exists()) {
        FileParent.mkdirs();
      }
      former.transform(new DOMSource(xmlDoc), new StreamResult(destFile));

    } catch (Exception ex) {
      // Any failure is rethrown unchecked with its cause. In Application this reaches main's
      // handler and gives exit code -1.
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  /**
   * A missing file yields an empty document and therefore a descriptor with default values. A
   * present file is parsed and its root attributes replace the defaults. An absent attribute reads
   * as "", so a file without a version attribute gives version "".
   */
  public static UpgradePackageDesc loadXml(String fileName) {
    UpgradePackageDesc resultDesc = new UpgradePackageDesc();
    File file = new File(fileName);

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setIgnoringElementContentWhitespace(true);

    // do not resolve external entities or DTDs
    try {
      // A parser that does not support a feature throws here. The exception is ignored, and
      // parsing goes ahead with that parser's defaults.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException ignored) {
    }
    factory.setExpandEntityReferences(false);

    try {
      Document xmlDoc = (file.exists() && file.isFile()) ? factory.newDocumentBuilder().parse(file) : factory.newDocumentBuilder().newDocument();

      Element root = xmlDoc.getDocumentElement();
      if (root != null) {
        resultDesc.magicNumber = root.getAttribute(MAGIC_NUMBER_ATTRIBUTE);
        resultDesc.setVersion(root.getAttribute(VERSION_ATTRIBUTE));
        resultDesc.setProjectType(root.getAttribute(PROJECT_TYPE_ATTRIBUTE));

        // Only the first files element is used, wherever it sits under the root.
        // getElementsByTagName also returns nested descendants, so a file element at any depth
        // below it is read.
        Node filesNode = (root.getElementsByTagName(FILES_NODE).getLength() > 0) ? root.getElementsByTagName(FILES_NODE).item(0) : null;
        if (filesNode instanceof Element) {
          NodeList nodeList = ((Element) filesNode).getElementsByTagName(FILE_NODE);

          for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node instanceof Element) {
              Element element = (Element) node;
              FileDto fileDto = new FileDto();

              fileDto.setName(element.getAttribute(NAME_ATTRIBUTE));
              // size must parse as a decimal long. A missing or blank value throws
              // NumberFormatException, which fails the whole load.
              fileDto.setSize(Long.parseLong(element.getAttribute(SIZE_ATTRIBUTE)));
              fileDto.setLastUpdate(UpgradePackageDesc.xmlToDateTime(element.getAttribute(LAST_UPDATE_ATTRIBUTE)));

              resultDesc.add(fileDto);
            }
          }
        }
      }
      
      return resultDesc;
    } catch (Exception ex) {
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  private static String getXmlDateTime(Date date) {
    // A new formatter is created per call, so no formatter state is shared between calls.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
    return (date != null) ? simpleDateFormat.format(date) : Constants.EMPTY_STR;
  }

  private static Date xmlToDateTime(String strDate) throws ParseException {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
    // Null or "" maps to null. Otherwise the default lenient parser reads the pattern, and text
    // that does not fit throws ParseException.
    return isNotEmptyStr(strDate) ? simpleDateFormat.parse(strDate) : null;
  }

  private static boolean isNotEmptyStr(String v) {
    return v != null && !Constants.EMPTY_STR.equals(v);
  }
}
