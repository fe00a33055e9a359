package com.renvevex.ims.smt.service.pgmanalysis.fuji.fujixpf;

import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.SeconDsDto;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FujiDoXpfParseSlavePosition {
    private Logger logger=LoggerFactory.getLogger(FujiDoXpfParseSlavePosition.class);
    private final String strokeHeight0 = "StrokeHeight0";
    private final String nozzleSize0 = "NozzleSize0";
    
    /**
     * 
     * <p>@Describe: 解析料站位置  DeviceRef49@bm45_5@SBX00100@SBX00100_SJ@T  VariableH@SM73/S6004305/1154-65-0012///1154-65-0012  PartShape=\"XYZ\" Shape=\"Plate\" SH=\"1154-65-0012S011K002-()-()-CHIP\" Type=\"S\" TC=\"1154-65-0012///1154-65-0012\" outline type</P>
     * <p>@param rowIdx 行索引</P>
     * <p>@param aList 处理的行数据</P>
     */
    public void parseSlavePosition(Integer rowIdx,final List<String> aList,final List<SeconDsDto> seconDsList,final File rawFile){
    	
    	if(logger.isDebugEnabled()) {
    		logger.debug("method:[{}] begin", "parseSlavePosition");
    	}

        Integer nextIdx = -1 ;
        Integer aDevIdx =0;
        rawFile.getParentFile().getPath();

        List<String> rowList = null;
        try {
            final FileReader reader = new FileReader(rawFile);
            rowList = (List) TextFileUtils.readLines(reader);
        } catch (Exception e1) {
            throw new BusinessException(e1.getMessage(), e1);
        }

        String rowData = null;
        String join = null;
        String lineSeparator = null ;
        String[] split=null;
       
        rowIdx =rowIdx+1;
        while(rowIdx<rowList.size()-1) {
            rowData = rowList.get(rowIdx);
            if(logger.isDebugEnabled()) {
                logger.debug("rowIndex:[{}],rowData:[{}]", rowIdx,rowData);
            }
           
            if(rowData.toUpperCase().contains(strokeHeight0.toUpperCase())){
                nextIdx = rowIdx + 1;
                aList.clear();

                if(logger.isDebugEnabled()) {
                    logger.debug("find:[{}],rowIndex:[{}]", strokeHeight0,rowIdx);
                    logger.debug("nextIdx:[{}],aList.clear()", nextIdx);
                }

                //如果抓到 strokeHeight0行，继续遍历,获取有效字段;当遇到 nozzleSize0,认为是本头数据结束
                while(nextIdx<rowList.size()-1){
                    rowData = rowList.get(nextIdx);
                    if(logger.isDebugEnabled()) {
                        logger.debug("add rowData to aList,nextIdx:[{}],rowData:[{}]", nextIdx,rowData);
                    }
                    if(!rowData.toUpperCase().contains(nozzleSize0.toUpperCase())){
                        aList.add(rowData);
						nextIdx++;
                        if(logger.isDebugEnabled()) {
                            logger.debug("add rowData to aList");
                        }
                    }else{
                        if(logger.isDebugEnabled()) {
                            logger.debug("rowList[nextIdx] has \"NozzleSize0\",break");
                        }
                        break;
                    }
                }

                //处理获得的aList
                lineSeparator = System.getProperty("line.separator");
                join = StringUtils.join(aList, lineSeparator);
                if(logger.isDebugEnabled()) {
                    logger.debug("join aList with lineSeparator:[{}]", join);
                }
                join = join.replaceAll("OH", lineSeparator);
                if(logger.isDebugEnabled()) {
                    logger.debug("replace \"OH\" to lineSeparator:[{}]", join);
                }
                join = join.replaceAll("PartShapeH", lineSeparator);
                if(logger.isDebugEnabled()) {
                    logger.debug("replace \"PartShapeH\" to lineSeparator:[{}]", join);
                }
                join = join.replaceAll("\u0001", ";");
                if(logger.isDebugEnabled()) {
                    logger.debug("replace char:#1 to \";\":[{}]", join);
                }
                aList.clear();
                split = join.split(lineSeparator);
                //aList写入拆分后的行
                aList.addAll(Arrays.asList(split));
                
                aDevIdx++;
                iteratorAaList(aDevIdx, seconDsList, aList);  
                rowIdx = nextIdx;
                rowIdx++;
            }else{
                rowIdx++;
                continue; 
            }
        } 
    }

    
    /**
     * 
     * <p>@Describe: 遍历aList,获取配方文件内的有效字段 </P>
     * <p>@param aDevIdx 机台序号</P>
     * <p>@param seconDsList 返回的新二次料站数据</P>
     * <p>@param aList 处理数据</P>
     * <p>@return 没有返回值,数据放入seconDsList</P>
     */
    private void  iteratorAaList(Integer aDevIdx,final List<SeconDsDto> seconDsList,final List<String> aList ) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("method:[{}] begin", "iteratorAList");
    	}
    	
        for(String lstValue:aList) {
            String[] arr = lstValue.split(";");
            if(logger.isDebugEnabled()){
                logger.debug("lstValue:[{}]", lstValue);
            }
            //位置
            String aPosCode = filterUnNumber(arr[0]);
            String	aSubCode = "";
            String	aMtrlCode = "";
            if(logger.isDebugEnabled()) {
                logger.debug("aPosCode with filterUnNumber(arr[0]):[{}]", aPosCode);
            }

            //处理位置得到子码 
            if(aPosCode.length()==5)
            {
                aSubCode = aPosCode.substring(0, 1);
                aPosCode = aSubCode+"-"+aPosCode.substring(aPosCode.length()-2, aPosCode.length());
            }
            if(aPosCode.length()==6)
            {
                aSubCode = aPosCode.substring(0, 2);
                aPosCode = aSubCode+"-"+aPosCode.substring(aPosCode.length()-2, aPosCode.length());
            }
            if(logger.isDebugEnabled()) {
                logger.debug("aSubCode:[{}],aPosCode:[{}]", aSubCode, aPosCode);
            }

            //抓物料代码
            int aIdx = lstValue.indexOf("VariableH");
            if(logger.isDebugEnabled()) {
                logger.debug("find \"VariableH\" in LstValue,aIdx:[{}]", aIdx);
            }
            if(aIdx!=-1) {
                String aStr = lstValue.substring(0, aIdx-1);
                String[] mcArr = aStr.split("@");
                if(mcArr.length>=3)
                {
                    if(StringUtils.isEmpty(mcArr[1])) {
                        aMtrlCode = mcArr[2];
                    }
                }

                if(logger.isDebugEnabled()) {
                    logger.debug("aMtrlCode:[{}]", aMtrlCode);
                    logger.debug("aPosCode:[{}]", aPosCode);
                }

                if(!StringUtils.isEmpty(aPosCode) && !StringUtils.isEmpty(aMtrlCode)) {

                    final SeconDsDto seconDs = new SeconDsDto();
                    //机台
                    seconDs.setDevCode(aDevIdx+"");
                    //子码
                    seconDs.setSubCode(aSubCode);
                    //位置
                    seconDs.setPosCode(aPosCode);
                    //物料编码
                    seconDs.setMtrlCode(aMtrlCode);
                    seconDsList.add(seconDs);
                    if(logger.isDebugEnabled()) {
                    }
                }
            }
        }
    }
	

    private String filterUnNumber(String str) {
    	List<Character> result = new ArrayList<>();
    	char[] charArray = str.toCharArray();
        for (char c : charArray) {
            if(c >= '0' && c <= '9'){
            	result.add(c);           
            }
        }
		return StringUtils.join(result, "");
    }
}
