/*
 * Parses an uploaded placement-program text file into feeder/tray result rows for the current
 * device. parseAtt first checks the device's analysis setup, then reads the attachment as lines
 * and locates four section headers. Placements, Magazines, Slots and Sequences are parsed into
 * point, tray, slot and sequence DTO lists. Sequences link each point to a feeder slot, which
 * gives the point its position code. Points with a position code then become result rows enriched
 * from the bs_dev_md_pos table, with extra rows for tray positions; a missing section is reported
 * as an error but parsing continues.
 */
package com.renvevex.ims.smt.service.pgmanalysis.universal.doimport01;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.universal.UniversalCommonMethod;
import com.renvevex.ims.smt.service.pgmanalysis.universal.dto.DsPointDto;
import com.renvevex.ims.smt.service.pgmanalysis.universal.dto.DsSeqDto;
import com.renvevex.ims.smt.service.pgmanalysis.universal.dto.DsSlotDto;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 描    述： 贴片文件Do Import格式解析程式<br/>
 * </p>
 */
public class UniversalDoImport01Analysis extends AbstractPgmAnalysis {
	private Logger logger=LoggerFactory.getLogger(UniversalDoImport01Analysis.class);
	private MessageHelper messageHelper;
	private MasterDaoHelper masterDaoHelper;
	/**
	 * Caches the message and master-DAO helpers from the bean context so that error building and
	 * the bs_dev_md_pos query can use them later.
	 */
	public UniversalDoImport01Analysis(AppBeanContext appBeanContext){
		super(appBeanContext);
		messageHelper=appBeanContext.getMessageHelper();
		masterDaoHelper=appBeanContext.getMasterDaoHelper();
	}

	@Override
	protected ParserResult parseAtt(DataRow attRow) {
		ParserResult result = new ParserResult();
		// An empty or absent encode_code in pro_prm falls back to UTF-8 for decoding the
		// attachment.
		String encodeCode = getEncodeCode();
        Charset charset = StringUtils.isNotEmpty(encodeCode)?Charset.forName(encodeCode):StandardCharsets.UTF_8;
        //错误消息集合
        List<DataRow> errorMsgList=new ArrayList<>();
        //分析结果集合
        List<DataRow> resultFormList=new ArrayList<>();
        // Holds the largest board number seen in the Sequences section; it later sets how many
        // times each tray row is repeated.
        Integer jbCnt=0;//最大子板次数
        //校验当前设备是否为SPRO007解析程式
		proDevCodeIsOk(errorMsgList);
		// A failed device check returns at once, before the file is read, so only the device
		// errors are reported.
		if(null!=errorMsgList&&errorMsgList.size()>0){
			result.addErrorList(errorMsgList);
        	return result;
		}
		
		List<String> lines=null;
		try{
			lines=(List)TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
		}catch(Exception e){
			// Any read or decode failure is rethrown as a BusinessException that keeps the cause.
			throw new BusinessException(e.getMessage(), e);
		}
		//ROW 物料集合
		List<DsSlotDto> dsSlotList=new ArrayList<>();//SLOT
		List<DsSlotDto> dsTrayList=new ArrayList<>();//TRAY
		List<DsPointDto> dsPointList=new ArrayList<>();//POINTLOC
		List<DsSeqDto> dsSeqList=new ArrayList<>();//SEQ
		//==============================================================================================
		//一开始为-1代表为空，在该文件的Placements区间
		//=================================================================================
		Integer rowIdx=-1;
		
		// Each section is found by its exact header text, compared after trimming and ignoring
		// case; -1 means absent, which adds an error row but does not stop the other sections.
		rowIdx=getRowIdx("//* Placements",lines);
		if(rowIdx==-1){
			String errMsg=messageHelper.getAsFormat("smt.msg.0849");
			DataRow errRow=DataRowImpl.create();
			errRow.setObject("msg_code","SMT0849");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
		}
		if(rowIdx>-1){
			iteratorToAddDsPointDtoList(rowIdx, dsPointList, lines);
		}
		
		rowIdx=getRowIdx("//* Magazines",lines);
		if(rowIdx==-1){
			String errMsg=messageHelper.getAsFormat("smt.msg.0870");
			DataRow errRow=DataRowImpl.create();
			errRow.setObject("msg_code","SMT0870");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
		}
		if(rowIdx>-1){
			// Magazines must be parsed before Slots, because slot parsing consults dsTrayList to
			// avoid duplicating tray materials.
			iteratorToAddDsTray(rowIdx,dsTrayList,lines);
		}
		
		rowIdx=getRowIdx("//* Slots",lines);
		if(rowIdx==-1){
			String errMsg=messageHelper.getAsFormat("smt.msg.0852");
			DataRow errRow=DataRowImpl.create();
			errRow.setObject("msg_code","SMT0852");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
		}
		if(rowIdx>-1){
			iteratorToAddDsSlotDtoList(rowIdx, dsTrayList, dsSlotList, lines);
		}
		
		rowIdx=getRowIdx("//* Sequences",lines);
		if(rowIdx==-1){
			String errMsg=messageHelper.getAsFormat("smt.msg.0872");
			DataRow errRow=DataRowImpl.create();
			errRow.setObject("msg_code","SMT0872");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
		}
		if(rowIdx>-1){
			// Sequences are parsed last because linking points to slots needs both the point list
			// and the slot list.
			jbCnt=iteratorToAddDsSeqDtoList(rowIdx,jbCnt,dsPointList,dsSeqList,lines);
		}
		//------------------------------------------------------------------------------------------------
		//更新dsPointList的posCode&posType
		//------------------------------------------------------------------------------------------------
		iteratorDsPointDtoToUpdateDsSeqDto(dsSeqList,dsSlotList,dsPointList);
		//------------------------------------------------------------------------------------------------
		//生成最终数据集
		//------------------------------------------------------------------------------------------------
		if(jbCnt==0) jbCnt=1;
		// jbCnt is raised from 0 to 1 just above, so tray rows are emitted at least once even when
		// no Circ value was numeric.
		iteratorDsPointDtoToAddResultForm(jbCnt,dsPointList,dsSlotList,dsTrayList,resultFormList);
		//添加分析结果
		result.addErrorList(errorMsgList);
		// Errors from missing sections are returned together with whatever rows could still be
		// built.
		result.addResultList(resultFormList);
		return result;
	}
	
    /**
     * Reads placement rows from three lines below the header until the first blank line, turning
     * each row that has a Placement value into a DsPointDto.
     */
    private void iteratorToAddDsPointDtoList(Integer rowIdx,List<DsPointDto> dsPointList,List<String> lines) {
    	debug("method:[{}] begin","iteratorToAddDsPointDtoList");
		rowIdx = rowIdx + 3;
		for(int i=rowIdx;i<lines.size();i++){
			String rowData=StringUtils.trimToEmpty(lines.get(i));
			debug("rowIdx:[{}],rowData:[{}]",rowIdx,rowData);
			// A blank line ends the section, so rows after it are ignored.
			if(StringUtils.isEmpty(rowData))
				break;
			Map<String, String> aMap = UniversalCommonMethod.strToMap(rowData);//key:val
			String val=aMap.get("Placement");
			if(StringUtils.isEmpty(val))
				continue;
			String aBoardCode=null;
			String aStr=StringUtils.trimToEmpty(aMap.get("Circ"));
			Integer aStrInt=null;
			// The board code comes from the last two characters of Circ: "B12" gives "12", and
			// "Circ 03" gives 3, which becomes "3".
			String tmpStr=StringUtils.trimToEmpty(StringUtils.right(aStr, 2));
			if(CoreUtils.isInteger(tmpStr))
				aStrInt=Integer.parseInt(tmpStr);
			// When Circ is empty and yields no number, the point is assigned to board "1".
			if(StringUtils.isEmpty(aStr)&&null==aStrInt)
				aBoardCode="1";
			else
				aBoardCode=aStrInt+"";
			String anPointLoc=aMap.get("Placement");
			// The location is the text before the first "-": "R101-2" gives "R101". The full
			// Placement is kept as npointLoc so it can be matched to Sequences.
			String[] lrr = anPointLoc.split("-");
			String aLoc = lrr[0];
			DsPointDto dsPoint=new DsPointDto();
			dsPoint.setMtrlCode(aMap.get("Component ID"));//DoImport01里面的Component ID
			dsPoint.setNpointLoc(anPointLoc);
			dsPoint.setPointLoc(aLoc);
			dsPoint.setBoardCode(aBoardCode);
			dsPoint.setSubCode(aMap.get("Circ"));
			dsPoint.setxPoint(SmtPgmAnalysisUtil.strToBigDecimal(aMap.get("X"), BigDecimal.ZERO));
			dsPoint.setyPoint(SmtPgmAnalysisUtil.strToBigDecimal(aMap.get("Y"), BigDecimal.ZERO));
			dsPoint.setrPoint(SmtPgmAnalysisUtil.strToBigDecimal(aMap.get("Theta"), BigDecimal.ZERO));
			dsPointList.add(dsPoint);
		}
		debug("method:[{}] complete","iteratorToAddDsPointDtoList");
	}

	/**
	 * Reads a single magazine id from the line three below the header, then collects tray entries
	 * from the following lines until a blank line.
	 */
	private void iteratorToAddDsTray(int rowIdx,List<DsSlotDto> dsTrayList,List<String> lines) {
		debug("method:[{}] begin","iteratorToAddDsTray");
		rowIdx = rowIdx + 3;
		int cnts = lines.size();
		// A file that ends before the magazine-id line yields no trays.
		if(rowIdx >= cnts)
			return;
		String aStr=StringUtils.trimToEmpty(lines.get(rowIdx));
		// Normalises a line such as Magazine : "5" into Magazine=5, then keeps the non-empty
		// parts; exactly two parts are needed, and the second becomes the magazine id.
		aStr=StringUtils.replace(aStr, ":","=");
		aStr=StringUtils.remove(aStr, "\"");
		aStr=aStr.replaceAll("\\s+","");
		String[] arrTmp = aStr.split("=");
		List<String> arrList=Arrays.asList(arrTmp).stream().filter(x->!StringUtils.isEmpty(x)).collect(Collectors.toList());
		String[] arr = new String[arrList.size()];
		arrList.toArray(arr);
		if(arr.length != 2){
			return;
		}
		
		String nposId = arr[1];
		rowIdx = rowIdx + 1;
		for(int i=rowIdx;i<lines.size();i++){
			String rowData=StringUtils.trimToEmpty(lines.get(i));
			debug("rowIdx:[{}],rowData:[{}]",i,rowData);
			if(StringUtils.isEmpty(rowData))
				break;
			// Turns "Component ID" : "C1" "Tray" : "2" into Component ID=C1|Tray=2 by mapping
			// separators and dropping quotes, so each pair can be split on "|" and "=".
			rowData = rowData.replace(" : ","=").replace("\" \"","|");
			rowData=StringUtils.remove(rowData, "\"");
			arr = rowData.split("\\|");
			Map<String, String> aMap = new HashMap<>(16);
			for(String s : arr) {
				if(StringUtils.isEmpty(s)) {
					continue;
				}
				String[] split = s.split("=");
				// Pairs with an empty value, or with an extra "=", are skipped.
				if(split.length != 2) {
					continue;
				}
				aMap.put(split[0], split[1]);
			}
			//DoImport01准备里面的CompantID
			String componentIdVal=aMap.get("Component ID");
			String trayVal=aMap.get("Tray");
			// Only entries that have both a component id and a tray number become trays.
			if(StringUtils.isEmpty(componentIdVal)||StringUtils.isEmpty(trayVal))
				continue;
			DsSlotDto dsTray=new DsSlotDto();
			dsTray.setMtrlCode(componentIdVal);
			dsTray.setNposId(nposId);
			// A non-integer tray value keeps the entry but leaves its track null.
			dsTray.setTrack(CoreUtils.isInteger(trayVal)?Integer.parseInt(trayVal):null);
			// The position code is magazine id and tray joined by "-", for example "5-2".
			dsTray.setPosCode(nposId+"-"+trayVal);
			dsTray.setFedDesc(aMap.get("Matrix Tray"));
			dsTrayList.add(dsTray);
		}
		debug("method:[{}] begin","iteratorToAddDsTray");
	}
	
	/**
	 * Builds feeder-slot entries from the Slots section. A missing Track defaults to track 1
	 * unless the same material and slot is already a tray.
	 */
	private void iteratorToAddDsSlotDtoList(Integer rowIdx,List<DsSlotDto> dsTrayList,List<DsSlotDto> dsSlotList,List<String> lines) {
		debug("methos:[{}] begin","iteratorToAddDsSlotDtoList");
		rowIdx = rowIdx + 3;
		for(int i=rowIdx;i<lines.size();i++){
			String rowData=StringUtils.trimToEmpty(lines.get(i));
			debug("rowIdx:[{}],rowData:[{}]",i,rowData);
			if(StringUtils.isEmpty(rowData))
				break;
			Map<String, String> aMap = UniversalCommonMethod.strToMap(rowData);//key:val
			String nPosId = aMap.get("Slot");
			String aTrack = aMap.get("Track");
			String aMtrlCode = aMap.get("Component ID");
			
			// Slot "0" rows are ignored here, as they are in the Sequences section.
			if(StringUtils.equalsIgnoreCase(nPosId, "0"))
				continue;
			//有些DoImport01的feeder文件Track欄位不填
			if(StringUtils.isEmpty(aTrack)) {
				// The comparison uses material code concatenated with slot id, ignoring case,
				// against each tray's material plus magazine id.
				boolean anyMatch = dsTrayList.stream().anyMatch(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode()+x.getNposId(), aMtrlCode+nPosId));
				if(!anyMatch) {
					DsSlotDto dsSlot=new DsSlotDto();
					dsSlot.setMtrlCode(aMtrlCode);
					dsSlot.setNposId(nPosId);
					dsSlot.setTrack(1);
					// Without a track, the position code becomes slot-1, for example "12-1".
					dsSlot.setPosCode(nPosId+"-1");
					dsSlot.setFedDesc(aMap.get("Feeder"));
					dsSlotList.add(dsSlot);
				}
			}else {
				DsSlotDto dsSlot=new DsSlotDto();
				dsSlot.setMtrlCode(aMtrlCode);
				dsSlot.setNposId(nPosId);
				// With a track, the position code is slot-track, for example "12" and "2" give
				// "12-2"; a non-integer track still builds the code but stores track null.
				dsSlot.setTrack(CoreUtils.isInteger(aTrack)?Integer.parseInt(aTrack):null);
				dsSlot.setPosCode(nPosId+"-"+aTrack);
				dsSlot.setFedDesc(aMap.get("Feeder"));
				dsSlotList.add(dsSlot);
			}
		}
		debug("methos:[{}] complete","iteratorToAddDsSlotDtoList");
	}
	
    /**
     * Collects reference-to-feeder-slot pairs and returns the largest numeric Circ value seen,
     * starting from the passed jbCnt.
     */
    private Integer iteratorToAddDsSeqDtoList(Integer rowIdx,Integer jbCnt,List<DsPointDto> dsPointList,List<DsSeqDto> dsSeqList,List<String> lines) {
    	debug("method:[{}] begin","iteratorToAddDsSeqDtoList");
		rowIdx = rowIdx + 3;
		for(int i=rowIdx;i<lines.size();i++){
			String rowData=StringUtils.trimToEmpty(lines.get(i));
			debug("rowIdx:[{}],rowData:[{}]",i,rowData);
			if(StringUtils.isEmpty(rowData))
				return jbCnt;
			Map<String, String> aMap = UniversalCommonMethod.strToMap(rowData);//key:val
			String nPointLoc = aMap.get("Ref ID");
			String nPosId = aMap.get("Feeder Slot");
			
			//如果feeder 為0 跳過
			if(!StringUtils.equals(nPosId, "0")&&!StringUtils.isEmpty(nPointLoc)){
				String circVal=StringUtils.trimToEmpty(aMap.get("Circ"));
				// Circ text such as "Offset 4" is reduced to "4", and that value raises jbCnt if
				// it is larger.
				String aStr=StringUtils.remove(circVal,"Offset").replaceAll("\\s+","");
				Integer aStrInt=null;
				if(CoreUtils.isInteger(aStr))
					aStrInt=Integer.parseInt(aStr);
				if(null!=aStrInt&&aStrInt>jbCnt)
					jbCnt=aStrInt;
				// Only rows with a reference id and a feeder slot other than "0" are recorded.
				DsSeqDto dsSeq=new DsSeqDto();
				dsSeq.setNposId(nPosId);
				dsSeq.setNpointLoc(nPointLoc);
				dsSeqList.add(dsSeq);
			}
		}
		debug("method:[{}] complete","iteratorToAddDsSeqDtoList");
		return jbCnt;
	}

    /**
     * Gives each point a position code by finding a sequence row with the same reference (ignoring
     * case), then a slot whose id and material equal that sequence's slot plus the point's
     * material.
     */
    private void iteratorDsPointDtoToUpdateDsSeqDto(List<DsSeqDto> dsSeqList,List<DsSlotDto> dsSlotList,List<DsPointDto> dsPointList) {
    	debug("method:[{}] begin","iteratorDsPointDtoToUpdateDsSeqDto");
		for(DsPointDto dsPoint:dsPointList){
			// Points with no matching sequence keep no slot link and are skipped when the result
			// is built.
			Optional<DsSeqDto> findAny = dsSeqList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getNpointLoc(), dsPoint.getNpointLoc())).findAny();
			if(!findAny.isPresent())
				continue;
			DsSeqDto dsSeq=findAny.get();
			String nPosId = dsSeq.getNposId();
		    // Only dsSlotList is searched, so points fed solely from trays get no position code
		    // here.
		    Optional<DsSlotDto> findAny2 = dsSlotList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getNposId()+x.getMtrlCode(),nPosId+dsPoint.getMtrlCode())).findAny();
			if(findAny2.isPresent()){
				DsSlotDto dsSlot=findAny2.get();
				dsPoint.setPosCode(dsSlot.getPosCode());
				// posType 1 marks a position resolved through a feeder slot.
				dsPoint.setPosType(1);
			}
		}
		debug("method:[{}] complete","iteratorDsPointDtoToUpdateDsSeqDto");
	}

	/**
	 * Loads the bs_dev_md_pos rows for the current organisation and the given dmd_code; these
	 * supply sub_code and pos_type by position code.
	 */
	private DataTable getBsDevMdPosTable(String dmdCode) {
		String sql="select * \n "
				+ "from bs_dev_md_pos \n "
				+ "where org_code=:org_code and dmd_code=:dmd_code ";
		DataRow p=DataRowImpl.create();
		p.setObject("org_code", getBaseDataRow().getString("org_code"));
		p.setObject("dmd_code",dmdCode);
		DataTable pmList=masterDaoHelper.select(sql, p);
		return pmList;
	}

	/**
	 * Emits one row per point that has a position code, then tray rows for the same points,
	 * repeated jbCnt times for each tray holding the point's material.
	 */
	private void iteratorDsPointDtoToAddResultForm(Integer jbCnt,List<DsPointDto> dsPointList,List<DsSlotDto> dsSlotList,List<DsSlotDto> dsTrayList,List<DataRow> resultFormList) {
		debug("method:[{}] begin","iteratorDsPointDtoToAddResultForm");
		String devCode=getCurrentPlDevRow().getString("dev_code");
		String dmdCode=getCurrentPlDevRow().getString("dmd_code");
		// The position table is queried once and scanned in memory for each row.
		DataTable pmList = getBsDevMdPosTable(dmdCode);
		for(DsPointDto dsPoint:dsPointList){
			// Points left without a position code by the linking step produce no rows at all.
			if(StringUtils.isEmpty(dsPoint.getPosCode()))
				continue;
			DataRow resultForm=DataRowImpl.create();
			resultForm.setObject("dev_code", devCode);
			resultForm.setObject("is_skip", "n");
			resultForm.setObject("mtrl_code",dsPoint.getMtrlCode());
			resultForm.setObject("pos_code",dsPoint.getPosCode());
			resultForm.setObject("point_loc",dsPoint.getPointLoc());
			resultForm.setObject("x_point",dsPoint.getxPoint());
			resultForm.setObject("y_point",dsPoint.getyPoint());
			resultForm.setObject("r_point",dsPoint.getrPoint());
			resultForm.setObject("board_code",dsPoint.getBoardCode());
			//Pm filter
			Optional<DataRowImpl> findAny2 = pmList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("pos_code"),dsPoint.getPosCode())).findAny();
			if(findAny2.isPresent()){
				DataRow smtBsDevMdPosForm = findAny2.get();
				resultForm.setObject("sub_code",smtBsDevMdPosForm.getObject("sub_code"));
				resultForm.setObject("pos_type",smtBsDevMdPosForm.getObject("pos_type"));
			}
			//===Slot filter
			Optional<DsSlotDto> findAny = dsSlotList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(),dsPoint.getMtrlCode())).findAny();
			if(findAny.isPresent()){
				DsSlotDto dsSlot=findAny.get();
				resultForm.setObject("fed_desc",dsSlot.getFedDesc());
			}
			// Dosage is 1 when the row has a point location and 0 otherwise.
			resultForm.setObject("dosage",resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO);
			resultFormList.add(resultForm);
		}
		for(DsPointDto dsPoint:dsPointList){
			if(StringUtils.isEmpty(dsPoint.getPosCode()))
				continue;
			//===Tray filter
			List<DsSlotDto> subDsTrayList = dsTrayList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(),dsPoint.getMtrlCode())).collect(Collectors.toList());
			// With jbCnt 2 and a material held in 2 trays, each such point adds 4 tray rows.
			for(int i=0;i<jbCnt;i++){
				for(DsSlotDto subDsTray:subDsTrayList){
					DataRow resultForm=DataRowImpl.create();
					resultForm.setObject("dev_code",devCode);
					resultForm.setObject("is_skip", "n");
					resultForm.setObject("pos_code",subDsTray.getPosCode());
					resultForm.setObject("pos_type",2);
					resultForm.setObject("mtrl_code",dsPoint.getMtrlCode());
					resultForm.setObject("point_loc",dsPoint.getPointLoc());
					resultForm.setObject("x_point",dsPoint.getxPoint());
					resultForm.setObject("y_point",dsPoint.getyPoint());
					resultForm.setObject("r_point",dsPoint.getrPoint());
					resultForm.setObject("board_code",dsPoint.getBoardCode());
					//Pm filter
					Optional<DataRowImpl> findAny2 = pmList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("pos_code"),dsPoint.getPosCode())).findAny();
					if(findAny2.isPresent()){
						DataRow smtBsDevMdPosForm = findAny2.get();
						resultForm.setObject("sub_code",smtBsDevMdPosForm.getObject("sub_code"));
					}
					resultForm.setObject("fed_desc",subDsTray.getFedDesc());
					resultForm.setObject("dosage",resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO);
					resultFormList.add(resultForm);
				}
			}
		}
		debug("method:[{}] complete","iteratorDsPointDtoToAddResultForm");
    }

	/**
	 * Returns the index of the first line whose trimmed text equals the target ignoring case, or
	 * -1 if none does.
	 */
	private Integer getRowIdx(final String target,List<String> lines) {
		debug("method:[{}] begin","getRowIdx");
		Integer rowIdx=-1;
		for(int i=0;i<lines.size();i++){
			String rowData=StringUtils.trimToEmpty(lines.get(i));
			if(StringUtils.equalsIgnoreCase(rowData, target)){
				rowIdx=i;
				break;
			}
		}
		debug("targetStr:[{}],rowIdx:[{}]",target,rowIdx);
		debug("method:[{}] complete","getRowIdx");
		return rowIdx;
	}
	
	//校验当前设备是否在pro_ana_id = 'SPRO007'的设备中
	private void proDevCodeIsOk(List<DataRow> errorMsgList) {
		DataRow currentDsDevRow = getCurrentPlDevRow();
		String devCode=currentDsDevRow.getString("dev_code");
		String dmdCode=currentDsDevRow.getString("dmd_code");
		// A null device table skips the check, so no device error is reported.
		DataTable dsDevRowList = getPlDevTable();
		if(null==dsDevRowList)
			return ;
		// Keeps only device rows whose pro_ana_id is SPRO007, ignoring case.
		List<DataRow> dsDevList = dsDevRowList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"),"SPRO007")).collect(Collectors.toList());
		if(null!=dsDevList&&dsDevList.size()>0) {
			boolean anyMatch = dsDevList.stream().anyMatch(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"),currentDsDevRow.getString("dev_code")));
			// Devices are configured for SPRO007, but the current device is not among them.
			if(!anyMatch) {
				String errMsg=messageHelper.getAsFormat("smt.msg.0855",devCode);
				DataRow errRow=DataRowImpl.create();
				errRow.setObject("msg_code","SMT0855");
				errRow.setObject("msg", errMsg);
				errorMsgList.add(errRow);
			}
			return;
		}else {
			// No device has SPRO007, so the error names the current device, its dmd_code and the
			// SPRO007 display name.
			String spro007Name=messageHelper.get("pro_and_id.SPRO007");
			String errMsg=messageHelper.getAsFormat("smt.msg.0854",devCode,dmdCode,spro007Name);
			DataRow errRow=DataRowImpl.create();
			errRow.setObject("msg_code","SMT0854");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
		}
	}
	
	/**
	 * Returns the current device's pro_ana parameter row, from which parsing options such as
	 * encode_code are read.
	 */
	private DataRow getProPrm() {
		return this.getCurrentPlDevRow().getObject("pro_prm",DataRow.class);
	}

	private String getEncodeCode(){
		DataRow proPrm = this.getProPrm();
		// Returns an empty string when encode_code is missing or empty, which parseAtt treats as
		// UTF-8.
		return proPrm.existsAndNotEmpty("encode_code")?proPrm.getString("encode_code"):"";
	}
	
	/**
	 * Checks the debug level first so that the varargs arrays passed through this helper are only
	 * formatted when debug output is on.
	 */
	private void debug(String str,Object... params ){
		if(logger.isDebugEnabled()){
			logger.debug(str,params);
		}
	}
}
