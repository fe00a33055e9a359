/*
 * Splits a Fuji job payload into separate XML files. extractJobToTxtFile writes the filtered bytes
 * to a raw text file, and genXml reads that file line by line. For each XML declaration whose
 * trailing name mentions FeederReportUnit or PartReportUnit, it gathers the element that follows,
 * up to its closing tag, and writes it as a file of that name in the raw file's directory. The
 * text before the first underscore in each such name is added once to the caller's list.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.fujixpf;

import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.FujiCommonMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FujiDoXpfGenXml {
    private static final String CHEAD_STR = "<?xml version=\"1.0\"?>";
    private static final String CHEAD_STR_FULL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private Logger logger=LoggerFactory.getLogger(FujiDoXpfGenXml.class);

    
    /**
     * 
     * <p>@Describe: 过滤work字节数据并保存到本地文件夹 </P>
     * <p>@param attData work字节数据</P>
     * <p>@param xmlTmpDirPath xml临时目录</P>
     * <p>@param newFileName 新文件名</P>
     * <p>@throws IOException </P>
     * <p>@return File 生成的文件对象</P>
     */
    public File extractJobToTxtFile(byte[] attData, String xmlTmpDirPath, String newFileName) throws IOException{
        // The bytes pass through the shared filter before writing, and an existing file with the
        // same name is overwritten.
        attData = FujiCommonMethod.filterByteArray(attData);
        String rawFilePath = xmlTmpDirPath + File.separator + newFileName;
        final File rawFile = new File(rawFilePath);

        try (final OutputStream outputStream = new FileOutputStream(rawFile);) 
        {
            outputStream.write(attData);
        } 
        return rawFile;
    }  

    /**
     * 
     * <p>@Describe: 读取文件行并生成xml到磁盘</P>
     * <p>@param aDevInfoList 保存xml文件名信息</P>
     * <p>@param rawFile 生成的文件对象</P>
     */
    public void genXml(final List<String> aDevInfoList,final  File rawFile){
        // Generated XML files go into the directory that holds the raw file, and the path check
        // during writing uses this directory as its base.
        final String xmlTmpDirPath = rawFile.getParentFile().getPath();
        List<String> lines = null;
        try {
            final FileReader reader = new FileReader(rawFile);
            lines = (List) TextFileUtils.readLines(reader);
        } catch (Exception e1) {
            throw new BusinessException(e1.getMessage(), e1);
        } 

        // Starting at -1 lets the scanner's pre-increment read index 0 first.
        Integer rowIdx = -1;
        iteratorToGenXml(rowIdx, xmlTmpDirPath, aDevInfoList, lines);
    }

    /**
     * 
     * <p>@Describe: 迭代配置文件行并生成xml </P>
     * <p>@param rowIdx 行索引</P>
     * <p>@param xmlTmpDir xml临时目录 </P>
     * <p>@param aDevInfoList 保存xml文件名信息 </P>
     * <p>@param aList 处理的行数据</P>
     */
    @SuppressWarnings("resource")
    private void iteratorToGenXml(Integer rowIdx ,final String xmlTmpDir,final List<String> aDevInfoList,final List<String> aList){

        String cheadStrFinal = null ;
        String lineStr = null;
        String aFileName = null;
        String[] arr = null;
        List<String> aBoadsList = null;
        // rowIdx is advanced before each read, so indexes 0 to size-1 are visited.
        while(rowIdx<aList.size()-1) {
            rowIdx++;
            lineStr = aList.get(rowIdx);
            lineStr = lineStr.trim();            
    
            // The full declaration does not end with the short one, so at most one of the two
            // checks below matches, and it picks the header to strip and reuse.
            if(lineStr.endsWith(FujiDoXpfGenXml.CHEAD_STR) || lineStr.endsWith(FujiDoXpfGenXml.CHEAD_STR_FULL)) {
                cheadStrFinal = null ;
                if(lineStr.endsWith(FujiDoXpfGenXml.CHEAD_STR)) {
                    cheadStrFinal=FujiDoXpfGenXml.CHEAD_STR;
                }
                if(lineStr.endsWith(FujiDoXpfGenXml.CHEAD_STR_FULL)) {
                    cheadStrFinal=FujiDoXpfGenXml.CHEAD_STR_FULL;
                }
                /**
                 * 遇到 ?xml version="1.0" encoding="UTF-8"? ，将节点内容追加到文件中;直到遇到节点结束标签; 
                 * 配方子头 :<xml> FeederReportUnit  feeder set report:FeederReportUnit  StrokeHeight:PartReportUnit 作为文件头
                 */
                
                aFileName = lineStr.replace(cheadStrFinal, "").trim();

                // The text before the declaration is split on whitespace and its last token
                // becomes the file name. For example, "x %F1_FeederReportUnit" followed by the
                // short declaration gives "%F1_FeederReportUnit".
                arr = aFileName.split("\\s+");
                aFileName=arr[arr.length - 1];
                if(aFileName.toUpperCase().contains("FeederReportUnit".toUpperCase())
                || aFileName.toUpperCase().contains("PartReportUnit".toUpperCase()))
                {

                    aBoadsList  =  new ArrayList<>();

                    //找到配方子头;如果后面还有数据行,先写入xml头
                    if(rowIdx + 1<aList.size()-1) {
                        aBoadsList.add(cheadStrFinal);
                    }

                    //收集节点内容
                    rowIdx++;
                    // The helper returns the index of the closing-tag line. Stepping back one here
                    // and forward one after writing leaves rowIdx on that line, so the loop's
                    // increment resumes just after the block.
                    rowIdx = iteratorRowDataToAddAaBoadsList(rowIdx, aBoadsList, aList);
                    
                    
                    rowIdx=rowIdx-1;

                    //去除aFileName的前缀符号
                    if(Objects.equals("%", aFileName.substring(0, 1))) {
                        aFileName=aFileName.substring(1, aFileName.length());
                    }
                    if(Objects.equals("$", aFileName.substring(0, 1))) {
                        aFileName=aFileName.substring(1, aFileName.length());
                    }
                    if(Objects.equals("#", aFileName.substring(0, 1))) {
                        aFileName=aFileName.substring(1, aFileName.length());
                    }

                    if(Objects.equals("!", aFileName.substring(0, 1))) {
                        aFileName=aFileName.substring(1, aFileName.length());
                    }

                    if(Objects.equals("&", aFileName.substring(0, 1))) {
                        aFileName=aFileName.substring(1, aFileName.length());
                    }

                    
                    // Control characters and chars above 127 become spaces, and trim then drops
                    // them from the ends, so only interior ones remain in the name.
                    char[] charArray = aFileName.toCharArray();
                    for (int i=0;i<charArray.length;i++) {
                        if(charArray[i]<32 || charArray[i] > 127){
                            charArray[i]=' ' ;
                        } 
                    }
                    aFileName = new String(charArray).trim();
                    // The part before the first underscore, such as "F1" from
                    // "F1_FeederReportUnit", is recorded in aDevInfoList only if not already
                    // there. A name with no underscore is recorded whole.
                    arr = aFileName.split("_");
               
                    //得到文件名后将文件名前缀添加到aDevInfoList
                    final  String arr0=arr[0];
                    Optional<String> findAny = aDevInfoList.parallelStream()
                                                        .filter(x -> Objects.equals(arr0,x))
                                                        .findAny();
                    if(!findAny.isPresent()){
                        aDevInfoList.add(arr0);
                    }
                    
                    // 生成xml
                    File xmlFile = null;
                    try {
                        xmlFile = new File(xmlTmpDir + File.separator +aFileName );
                        // The name comes from file content, so the canonical target must lie
                        // inside the canonical temp directory and must not be the directory
                        // itself. Otherwise the IOException below, like any write failure, is
                        // wrapped as a BusinessException.
                        final File baseDir = new File(xmlTmpDir).getCanonicalFile();
                        final File targetFile = xmlFile.getCanonicalFile();
                        if (!targetFile.toPath().startsWith(baseDir.toPath()) || targetFile.equals(baseDir)) {
                            throw new IOException("Invalid xml file name: " + aFileName);
                        }
                        // The collected lines are joined with no separator, so the written XML
                        // keeps no line breaks between the original lines.
                        TextFileUtils.writeText(xmlTmpDir + File.separator +aFileName, aBoadsList.stream().collect(Collectors.joining()));;
                        if(logger.isDebugEnabled()){
                            logger.debug("file:[{}] build complete", xmlFile.getPath());
                        }

                    } catch (Exception e1) {
                        throw new BusinessException(e1.getMessage(), e1);
                    }

                    rowIdx++;
                }
            } 
        }
       
    }


    /**
     * 
     * <p>@Describe: 遍历数据行并添加到aBoadsList </P>
     * <p>@param rowIdx  行索引</P>
     * <p>@param aBoadsList 标准行</p>
     * <p>@param aList  处理的行数据</P>
     * <p>@return  Integer 结束行索引</P>
     */
    private Integer iteratorRowDataToAddAaBoadsList(Integer rowIdx,List<String> aBoadsList,List<String> aList) {
        String lineStr=null;
        String aEndSec =null;
        // First pass: empty lines and further declaration lines, whose derived tag starts with
        // "</?xml", are skipped. It stops at the first element line, leaving lineStr and aEndSec
        // set for that line.
        while(rowIdx<aList.size()-1) {
            lineStr = aList.get(rowIdx);
            
            if(StringUtils.isEmpty(lineStr)){
                rowIdx++;
                continue;
            }
            String[] arr = lineStr.split(">");
            // The closing tag comes from the tag name on the opening line, before any attributes:
            // "<FeederReport>" or "<FeederReport xmlns=...>" gives "</FeederReport>".
            aEndSec = "</"+arr[0].substring(1, arr[0].length()).split("\\s+")[0]+">";

            if(!aEndSec.startsWith("</?xml")) {
                break;
            }
            rowIdx++;
        }

        // Second pass: lines are added up to and including the first one containing the closing
        // tag, and its index is returned. If none is found before the last index, rowIdx stops at
        // size-1 and that last line is not added.
        while(rowIdx<aList.size()-1) {
            aBoadsList.add(lineStr);
            if(lineStr.contains(aEndSec)){
                break;
            }
            rowIdx++;
            lineStr = aList.get(rowIdx);
        }
        return rowIdx;
    }


}
