/*
 * Parses a Philips placement program XML attachment into result rows, each pairing a pick from the
 * PpmActions elements with the feeder lane set up at the same position. parseAtt checks the device
 * setup first. iteratorSetupNode then builds feeder DTOs from the Setup sections, and
 * iteratorAaPpmNodes builds placement DTOs from the Pick elements. iteratorDsCadDtoToAddResultForm
 * joins the two lists on a section-feeder-lane position code. parseAtt creates the lists and the
 * helpers fill them in place, so a failed check returns a result holding only one error row and no
 * result rows.
 */
package com.renvevex.ims.smt.service.pgmanalysis.philips.philips301;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.philips.PhilipsCommonMethod;
import com.renvevex.ims.smt.service.pgmanalysis.philips.dto.DsCadDto;
import com.renvevex.ims.smt.service.pgmanalysis.philips.dto.DsFedDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 飞利浦30.1
 */
public class PhilipsDoVer301Analysis extends AbstractPgmAnalysis {

	private Logger logger = LoggerFactory.getLogger(PhilipsDoVer301Analysis.class);
	/**
	 * Supplies the localized texts for the SMT0854, SMT0855 and SMT0856 error rows built in
	 * parseAtt.
	 */
	private MessageHelper messageHelper;
	
	public PhilipsDoVer301Analysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
	}

	/**
	 * Runs three checks in order, each returning at once with a single error row. They are: a
	 * device row with analysis id SPRO009 exists, the current device is among those rows, and the
	 * document has a Setup element. Only then are the two DTO lists built and joined.
	 */
	@Override
	protected ParserResult parseAtt(DataRow attRow) {
		ParserResult result = new ParserResult();
		String encodeCode = getEncodeCode();
		// An encoding set in pro_prm decides how the attachment bytes are decoded; an empty or
		// missing encoding falls back to UTF-8.
		Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;
		String attName = attRow.getString("att_name");
		List<DataRow> errorMsgList = new ArrayList<DataRow>();
		List<DataRow> resultFormList = new ArrayList<DataRow>();
		String aPpPmPos = "";
		Map<String, String> aMap = new HashMap<>(16);
		String devCode = getCurrentPlDevRow().getString("dev_code");
		String dmdCode = getCurrentPlDevRow().getString("dmd_code");
		Document document = SmtPgmAnalysisUtil.readFile2Document(attRow.getBytes("att_data"), charset);
		Element root = document.getRootElement();
		DataTable tableFileInfoList = getPlDevTable();
		// The matching on pro_ana_id ignores case, so "spro009" also counts as a SPRO009 device.
		List<DataRow> dsDevList = tableFileInfoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO009")).collect(Collectors.toList());
		if(null == dsDevList|| dsDevList.size() <= 0) {
			String spro009Name = messageHelper.get("pro_ana_id.SPRO009");
			String errMsg = messageHelper.getAsFormat("smt.msg.0854", devCode, dmdCode, spro009Name);
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0854");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
			result.addErrorList(errorMsgList);
			return  result;
		}
		// The current device must itself be one of the SPRO009 rows; having some other device with
		// that id is not enough.
		Optional<DataRow> findAny = dsDevList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), devCode)).findAny();
		if(!findAny.isPresent()) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0855", devCode);
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0855");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
			result.addErrorList(errorMsgList);
			return  result;
		}
		// Setup is searched for recursively from the root, so it need not be a direct child.
		Element setupNode = PhilipsCommonMethod.findElementRecursion(root, "Setup");
		if(null == setupNode) {
			String errMsg = messageHelper.getAsFormat("smt.msg.0856", "Setup");
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0856");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
			result.addErrorList(errorMsgList);
			return  result;
		}
		List<DsCadDto> dsCadDtoList =  new ArrayList<DsCadDto>();
		List<DsFedDto> dsFedDtoList =  new ArrayList<DsFedDto>();
		
		// 遍历setup节点
		iteratorSetupNode(aMap, dsFedDtoList, setupNode);
		// 遍历a:PpmActions
		List<Element> aPpmNodesList = root.elements("PpmActions");
		// Only PpmActions elements directly under the root are read, while the Pick elements
		// inside each one are collected at any depth.
		iteratorAaPpmNodes(dsCadDtoList, aPpmNodesList);
		// The join runs after both lists are complete, because every pick is looked up against the
		// whole feeder list.
		iteratorDsCadDtoToAddResultForm(dsCadDtoList, dsFedDtoList, resultFormList);
		
		// No step after the three checks adds errors, so on success this adds an empty error list
		// next to the result rows.
		result.addErrorList(errorMsgList);
		result.addResultList(resultFormList);
		
		return  result;
	}
	
	/** 遍历setup节点  */
	private void iteratorSetupNode(Map<String, String> aMap, List<DsFedDto> dsFedDtoList, Element setupNode) {
		this.debug("method:[{}] begin", "iteratorSetupNode");
		List<Element> elements = setupNode.elements();
		// Only Section children that have both a Trolley and a SectionNum element are used; the
		// SectionNum text becomes the section code of every DTO they produce.
		for(Element aNode :elements) {
			String name = aNode.getName();
			if(!StringUtils.equalsIgnoreCase(name, "Section")) {
				continue;
			}
			Element aTrolleyNode = aNode.element("Trolley");
			Element aSectionNumNode = aNode.element("SectionNum");
			if(null == aTrolleyNode || null == aSectionNumNode) {
				continue;
			}
			String aSubCode = aSectionNumNode.getStringValue();
			
			// Feeder DTOs for this section must exist before the Ppm pass, because that pass only
			// updates DTOs already in the list.
			iteratorSubOfAaTrolleyNode(aSubCode, aMap, dsFedDtoList, aTrolleyNode);
			iteratorSubOfAaNodeToEditDsFedDto(aSubCode, dsFedDtoList,  aNode);
		}
		
		this.debug("method:[{}] complete", "iteratorSetupNode");
	}
	
	/**
	 * 遍历aTrolleyNode次级节点
	 * @param aSubCode
	 * @param aMap
	 * @param dsFedDtoList
	 * @param aTrolleyNode
	 */
	private void iteratorSubOfAaTrolleyNode(String aSubCode, Map<String, String> aMap, List<DsFedDto> dsFedDtoList, Element aTrolleyNode) {
		
		this.debug("method:[{}] begin", "iteratorSubOfATrolleyNode");
		List<Element> aTrolleyNodeList = aTrolleyNode.elements();
		for(Element aFedNode : aTrolleyNodeList) {
			if(!StringUtils.equalsIgnoreCase(aFedNode.getName(), "Feeder")) {
				continue;
			}
			String feederPos = "";
			String feederType = "";
			String topGuidePosition = "";
			Element feederPosEle = aFedNode.element("FeederPos");
			Element feederTypeEle = aFedNode.element("FeederType");
			Element topGuidePositionEle = aFedNode.element("TopGuidePosition");
			if(null != feederPosEle) {
				feederPos = feederPosEle.getStringValue();
			}			
			if(null != feederTypeEle) {
				feederType = feederTypeEle.getStringValue();
			}			
			if(null != topGuidePositionEle) {
				topGuidePosition = topGuidePositionEle.getStringValue();
			}
			
			// A Feeder without Lane children adds nothing, so its picks later find no match and
			// produce no rows.
			List<Element> laneNodeList = aFedNode.elements("Lane");
			if(null == laneNodeList || laneNodeList.size() <= 0) {
				continue;
			}
			for(Element laneNode :laneNodeList) {
				// The map is cleared before each lane, so that when getAllEndElement fills it in
				// place, a key from the previous lane cannot carry over.
				aMap.clear();
				aMap = PhilipsCommonMethod.getAllEndElement(aMap, laneNode);
				DsFedDto dsFedDto = new DsFedDto();
				dsFedDto.setSubCode(aSubCode);
				dsFedDto.setFeederPos(feederPos);
				String laneNum = aMap.get("LaneNum");
				// The key is section, feeder position left-padded to two characters, then lane.
				// For example, section "1", feeder "3" and lane "2" give "1-03-2". A feeder
				// position longer than two characters is kept whole here.
				dsFedDto.setPosCode(aSubCode + "-" + StringUtils.leftPad(feederPos, 2, '0') + "-" + laneNum);
				dsFedDto.setMtrlCode(aMap.get("PartNum"));
				dsFedDto.setFedDesc(feederType);
				dsFedDto.setTopGuidePosition(topGuidePosition);
				dsFedDtoList.add(dsFedDto);
			}
			
		}
		this.debug("method:[{}] complete", "iteratorSubOfATrolleyNode");
	}
	
	/**
	 * 遍历aNode子子孙孙 在与DsFedDto整合
	 */
	private void iteratorSubOfAaNodeToEditDsFedDto(String aSubCode, List<DsFedDto> dsFedDtoList, Element aNode) {
		this.debug("method:[{}] begin", "iteratorSubOfANodeToEditDsFedDto");
		List<Element> elements = aNode.elements();
		for(Element bNode :elements) {
			if(!StringUtils.equalsIgnoreCase(bNode.getName(), "Ppm")) {
				continue;
			}
			// A Ppm without PpmPos still runs, and it sets a null position on the feeders it
			// reaches.
			String aPpmPos = null;
			Element aPosNode = bNode.element("PpmPos");
			if(null != aPosNode) {
				aPpmPos = aPosNode.getStringValue();
			}
			this.debug("aPpmPos:[{}]", aPpmPos);
			final String aPpmPosFinal = aPpmPos;
			Element aPpmNode = bNode.element("ReachableFeeders");
			if(null == aPpmNode) {
				continue;
			}
			List<Element> elements2 = aPpmNode.elements();
			for(Element aFedNode :elements2) {
				if (StringUtils.equalsIgnoreCase(aFedNode.getName(), "FeederPos")){
					// Feeders are matched on section and feeder position, ignoring case, and every
					// lane of a matched feeder gets the position. A later Ppm reaching the same
					// feeder overwrites an earlier one.
					dsFedDtoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getSubCode(), aSubCode) && StringUtils.equalsIgnoreCase(x.getFeederPos(), aFedNode.getStringValue())).forEach(x -> x.setpPmPos(aPpmPosFinal));
				}
			}
		}
		this.debug("method:[{}] complete", "iteratorSubOfANodeToEditDsFedDto");
	}
	
	private void iteratorAaPpmNodes(List<DsCadDto> dsCadDtoList, List<Element> aPpmNodesList) {
		// start 遍历PpmActions begin
		String aPpmPos = "";
		for(Element aPpmNode : aPpmNodesList) {
			Element aPosNode = aPpmNode.element("PpmPos");
			if(null != aPosNode) {
				aPpmPos = aPosNode.getStringValue();
			}
			List<Element> pickNodesList =new ArrayList<Element>();
			SmtPgmAnalysisUtil.getElementsWithRecursion(aPpmNode, x -> StringUtils.equalsIgnoreCase(x.getName(), "Pick"),pickNodesList);
			iteratorSubOfPickNoes(aPpmPos, dsCadDtoList, pickNodesList);
		}
		// end 遍历PpmActions complete
	}
	
	/**
	 * 遍历PickNodes
	 * @param aPpmPos
	 * @param dsCadDtoList
	 * @param pickNodesList
	 */
	private void iteratorSubOfPickNoes(String aPpmPos, List<DsCadDto> dsCadDtoList, List<Element> pickNodesList) {
		this.debug("method:[{}] begin", "iteratorSubOfPickNoes");
		Map<String, String> aMap = new HashMap<>(16);
		// The section code comes from passing PpmPos, 4, scale 0 and RoundingMode.UP to
		// NumberUtils.divide. Read that way, PpmPos 1 to 4 fall in section 1, and PpmPos 5 gives
		// 1.25, rounded up to 2.
		String aSubCode = NumberUtils.divide(new BigDecimal(aPpmPos), 4, 0, RoundingMode.UP).toString();
		for(Element aPickNode : pickNodesList) {
			aMap.clear();
			aMap = PhilipsCommonMethod.getAllEndElement(aMap, aPickNode);
			DsCadDto dsCadDto = new DsCadDto();
			dsCadDto.setSubCode(aSubCode);
			dsCadDto.setpPmPos(aPpmPos);
			String feederPos = aMap.get("FeederPos");
			dsCadDto.setFeederPos(feederPos);
			// Only the last two characters of the padded feeder position are kept, so "7" becomes
			// "07" and "103" becomes "03". This side therefore matches the feeder-side key only
			// when FeederPos has at most two characters.
			String tmp = StringUtils.right(StringUtils.leftPad(feederPos, 2, '0'), 2);
			dsCadDto.setPosCode(aSubCode + "-" + tmp + "-" + aMap.get("LaneNum"));
			dsCadDto.setPointLoc(aMap.get("ElRef"));
			dsCadDto.setVerbCode(aMap.get("BoardNum"));
			// A missing or unparsable X, Y or Rz value becomes zero through the default passed to
			// strToBigDecimal.
			String x = aMap.getOrDefault("X", "");
			BigDecimal xDecimal = SmtPgmAnalysisUtil.strToBigDecimal(x, BigDecimal.ZERO);
			dsCadDto.setxPoint(xDecimal);
			String y = aMap.getOrDefault("Y", "");
			BigDecimal yDecimal = SmtPgmAnalysisUtil.strToBigDecimal(y, BigDecimal.ZERO);
			dsCadDto.setyPoint(yDecimal);
			String r = aMap.getOrDefault("Rz", "");
			BigDecimal rDecimal= SmtPgmAnalysisUtil.strToBigDecimal(r, BigDecimal.ZERO);
			dsCadDto.setrPoint(rDecimal);
			dsCadDtoList.add(dsCadDto);
		}
		this.debug("method:[{}] complete", "iteratorSubOfPickNoes");
	}
	
	private void iteratorDsCadDtoToAddResultForm(List<DsCadDto> dsCadDtoList, List<DsFedDto> dsFedDtoList, List<DataRow> resultFormList) {
		this.debug("method:[{}] begin", "iteratorDsCadDtoToAddResultForm");
		String devCode = getCurrentPlDevRow().getString("dev_code");
		for (DsCadDto dsCadDto : dsCadDtoList) {
			// Each pick is joined to every feeder lane with the same position code, ignoring case.
			// No match yields no row, and several matching lanes yield one row each.
			List<DsFedDto> collect = dsFedDtoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getPosCode(), dsCadDto.getPosCode())).collect(Collectors.toList());
			if (null != collect && collect.size() > 0) {
				for (DsFedDto dsFedDto : collect) {
					DataRow resultForm = DataRowImpl.create();
					resultForm.setObject("dev_code", devCode);
					resultForm.setObject("pos_code", dsFedDto.getPosCode());
					resultForm.setObject("sub_code", dsFedDto.getSubCode());
					resultForm.setObject("mtrl_code", dsFedDto.getMtrlCode());
					resultForm.setObject("fed_desc", dsFedDto.getFedDesc());
					resultForm.setObject("point_loc", dsCadDto.getPointLoc());
					// 有点位时用量为1, 否则为0
					resultForm.setObject("dosage", resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO);
					resultForm.setObject("topguidepos", dsFedDto.getTopGuidePosition());
					resultForm.setObject("x_point", dsCadDto.getxPoint());
					resultForm.setObject("y_point", dsCadDto.getyPoint());
					resultForm.setObject("r_point", dsCadDto.getrPoint());
					resultForm.setObject("verb_code", dsCadDto.getVerbCode());
					resultFormList.add(resultForm);
				}
			}
		}
		this.debug("method:[{}] complete", "iteratorDsCadDtoToAddResultForm");
	}
	
	/**
	 * Reads the pro_prm row nested in the current device row, which holds the parser settings.
	 */
	private DataRow getProPrm() {
		DataRow proPrmRow = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
		return proPrmRow;
	}
	
	private String getEncodeCode() {
		DataRow proPrm = getProPrm();
		// Returns an empty string when encode_code is absent or empty, which parseAtt treats as
		// UTF-8.
		return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
	}
	
	/**
	 * Checks the debug level first, so the format and parameters are skipped when debug logging is
	 * off.
	 */
	private void debug(String message, Object... params) {
		if (logger.isDebugEnabled())
			logger.debug(message, params);
	}
}
