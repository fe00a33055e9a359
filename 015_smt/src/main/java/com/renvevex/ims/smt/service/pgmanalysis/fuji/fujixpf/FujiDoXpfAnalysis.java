/*
 * Turns one Fuji XPF job attachment into feeder-position result rows. The attached bytes go to
 * RAW.txt in a temporary folder, and FujiDoXpfGenXml writes XML files there and fills the device
 * list; this code treats entries after index 0 as device codes. For each device it resolves the
 * device code, finds that device's _PartReportUnit and _FeederReportUnit XML files by name prefix,
 * and flattens them into CadDsDto and FedDsDto lists. The CAD rows are then joined to the feeder
 * rows by position code, with extra positions added when support_locgrp is Y. Errors become
 * msg_code/msg rows in the ParserResult, and the join runs only when no error was flagged.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.fujixpf;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.FujiSmtModelEnum;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.CadDsDto;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.FedDsDto;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.SeconDsDto;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.fujixp143none.FujiXp143NoneAnalysis;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every pro_prm setting it reads comes from the current production-line device row of
 * AbstractPgmAnalysis, looked up again at each read.
 */
public class FujiDoXpfAnalysis extends AbstractPgmAnalysis {
	private Logger logger = LoggerFactory.getLogger(FujiXp143NoneAnalysis.class);
	/**
	 * Turns smt.msg.* keys into message text for the error rows and for thrown BusinessExceptions.
	 */
	private MessageHelper messageHelper;
	
	public FujiDoXpfAnalysis(AppBeanContext appBeanContext) {
		super(appBeanContext);
		messageHelper = appBeanContext.getMessageHelper();
	}

	/**
	 * The order is fixed: extract and generate XML, optionally parse slave positions, validate
	 * that device codes exist, parse the per-device files, then join. A missing device code
	 * returns at once with only SMT0852.
	 */
	@Override
	protected ParserResult parseAtt(DataRow attRow) {
		ParserResult result = new ParserResult();

		List<String> aDevInfoList = new ArrayList<>();
		// rowIdx and aList go to the slave-position parser together with seconDsList, and
		// iteratorCadDs reads seconDsList later.
		Integer rowIdx = 0;
		List<String> aList = new ArrayList<>();
		List<SeconDsDto> seconDsList = new ArrayList<>();

		List<CadDsDto> cadDsList = new ArrayList<>();
		List<FedDsDto> fedDsList = new ArrayList<>();
		List<DataRow> errorMsgList = new ArrayList<>();
		boolean errFlg = false;
		DataRow proPrmRow = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
		// Defaults to 0 when unset. Only 1 (top_side_str) and 2 (bot_side_str) pick a file-name
		// suffix later.
		int bomSide = proPrmRow.existsAndNotEmpty("bom_side") ? proPrmRow.getInt("bom_side") : 0;
		List<DataRow> analysisResultFormList = new ArrayList<>();
		String xmlTmpDirPath = FujiDoXpfCommon.createXmlTmpDir();
		// The folder path takes index 0, so device codes start at index 1. That is why the device
		// loop starts at 1 and a size below 2 means none were found.
		aDevInfoList.add(xmlTmpDirPath);

		//1 创建生成xml工具类
		//2 生成XML文件
		FujiDoXpfGenXml fujiDoXpfGenXml = new FujiDoXpfGenXml();
		File rawFile = null;
		try {
			// Any extraction failure aborts the whole parse as a BusinessException instead of
			// becoming an error row.
			rawFile = fujiDoXpfGenXml.extractJobToTxtFile(attRow.getBytes("att_data"),xmlTmpDirPath,"RAW.txt");
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(),e);
		}
		fujiDoXpfGenXml.genXml(aDevInfoList, rawFile);

		if(logger.isDebugEnabled()){
			logger.debug("proPrm:SUPPORT_LOCGRP=Y:[{}]",isProPrmSupportLocgrpIsY());
		}
		//当前是否支持上下料
		if(isProPrmSupportLocgrpIsY()){
			FujiDoXpfParseSlavePosition position = new FujiDoXpfParseSlavePosition();
			position.parseSlavePosition(rowIdx, aList, seconDsList, rawFile);
		}
		// Only the folder path is present, so no device codes came out of RAW.txt.
		if (aDevInfoList.size() < 2) {
			//RAW.txt 没有找到相应的 dev_code
			errFlg = true;
			String errMsg = messageHelper.getAsFormat("smt.msg.0852");
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code","SMT0852");
			errRow.setObject("msg",errMsg);
			errorMsgList.add(errRow);

			result.addErrorList(errorMsgList);
			return result;
		}


		//3 循环所有每个dev_code 的xml文件
		DataRow baseProPrm = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);

		// The returned flag is the OR of all per-device errors. Error rows are appended to
		// errorMsgList in device order.
		errFlg = iteratorAaDevInfo(xmlTmpDirPath, errFlg, bomSide, baseProPrm, aDevInfoList, cadDsList, fedDsList, errorMsgList);

		//5 PG_CAD_DS 和 PG_FED_DS 关联分析
		if(!errFlg){
			// Once any device fails, no result rows are produced at all, but every collected error
			// is still returned.
			iteratorCadDs(fedDsList, cadDsList, seconDsList, analysisResultFormList);
		}
		result.addErrorList(errorMsgList);
		result.addResultList(analysisResultFormList);

		return result;
	}


	/**
	 * 处理 aDevInfoList 集合中的设备数据（循环处理）
	 * @param xmlTmpDir
	 * @param errFlg
	 * @param bomSide
	 * @param baseProPrm
	 * @param aDevInfoList
	 * @param cadDsList
	 * @param fedDsList
	 * @param errorMsgList
	 * @return 是否出现错误
	 */
	private boolean iteratorAaDevInfo(String xmlTmpDir,
									boolean errFlg,
									int bomSide,
									DataRow baseProPrm,
									List<String> aDevInfoList,
									List<CadDsDto> cadDsList,
									List<FedDsDto> fedDsList,
									List<DataRow> errorMsgList) {

		if(logger.isDebugEnabled()){
			logger.debug("method:[{}] begin","iteratorADevInfo");
		}
		// The line's device table, against which resolved device codes are checked.
		DataTable dsDevRowList = getPlDevTable();
		DataRow currentDsDevRow = getCurrentPlDevRow();
		String deviceMapStr ;
		// Expected as comma-separated KEY=VALUE pairs that map RAW.txt codes to line device codes.
		// When empty, raw codes are checked directly.
		deviceMapStr = baseProPrm.existsAndNotEmpty("device_map") ? baseProPrm.getString("device_map") : "";
		String enableOnesidImp;
		enableOnesidImp = baseProPrm.existsAndNotEmpty("enable_oneside_imp") ? baseProPrm.getString("enable_oneside_imp") : "";
		// The loop does not stop at the first error, so the errors of every device are collected
		// and later devices are still parsed.
		for (int i = 1; i < aDevInfoList.size(); i++) {
			int aDevInfoIndex;
			aDevInfoIndex = i;
			String aProDevCode;
			aProDevCode = aDevInfoList.get(i);
			String aDevCode;
			// Starts as the raw code and is replaced by a mapped code, a fallback code or "".
			// Whatever it ends as is written into the CAD and feeder rows.
			aDevCode = aProDevCode;
			if(logger.isDebugEnabled()){
				logger.debug("aProDevCode:[{}],aDevCode:[{}]",aProDevCode,aDevCode);
				logger.debug("baseproPrm.deviceMap:[{}]",deviceMapStr);
			}
			//不存在设备映射信息
			if (StringUtils.isEmpty(deviceMapStr)) {
				// RAW.txt 中的dev_code 获取的dat_during.dev_code不存在
				Optional<DataRowImpl> findAnyDevCode = dsDevRowList.stream()
						.filter(x -> Objects.equals(x.getString("dev_code"),
								aProDevCode))
						.findAny();
				//当dat_during.dev_code不存在在dat_during中
				if(!findAnyDevCode.isPresent()){
					// With exactly one device in RAW.txt, an unknown code is attributed to the
					// current device row instead of being an error. For example, RAW lists only
					// TRY3 while the line has SMT1, so aDevCode becomes SMT1.
					if(aDevInfoList.size() == 2){
						aDevCode = currentDsDevRow.getString("dev_code");
						if(logger.isDebugEnabled()){
							logger.debug("");
						}
					}else{
						// With several devices, an unknown code raises SMT0851 with the code and
						// pl_code. Its files are still parsed below under an empty device code.
						aDevCode = "";
						errFlg = true;
						String plCode;
						plCode = getBaseDataRow().getString("pl_code");
						String errMsg = messageHelper.getAsFormat("smt.msg.0851",aProDevCode,plCode);
						DataRow errRow = DataRowImpl.create();
						errRow.setObject("msg_code","SMT0851");
						errRow.setObject("msg",errMsg);
						errorMsgList.add(errRow);
					}
				}

			} else {
				//存在设备映射信息
				//1 切割 device_map (例如：TRY3=SMT)
				Map<String, String> deviceMap = splitDeviceMapInfo(deviceMapStr);
				Set<String> keySet = deviceMap.keySet();
				//2 查找key
				Optional<String> findAnyAaProDevCode = keySet.parallelStream().filter(x -> Objects.equals(x, aProDevCode)).findAny();
				if(findAnyAaProDevCode.isPresent()){
					//2.1 获取value,为aDevCode
					String key = findAnyAaProDevCode.get();
					aDevCode = deviceMap.get(key);
					if(logger.isDebugEnabled()){
						logger.debug("AProDevCode is in DEVICE_MAP:key=[{}],value=[{}]",key,aDevCode);
					}
					//2.2 判断value在dat_during 中
					String aDevCodeFinal = aDevCode;
					Optional<DataRowImpl> findAnyDevCode = dsDevRowList.stream()
							.filter(x -> Objects.equals(x.getString("dev_code"),
									aDevCodeFinal))
							.findAny();
					// The mapped value must be a line device, otherwise SMT0840 is raised.
					// aDevCode keeps the mapped value either way.
					if(!findAnyDevCode.isPresent()){
						errFlg = true;
						String errMsg = messageHelper.getAsFormat("smt.msg.0840",aProDevCode,aDevCodeFinal);
						DataRow errRow = DataRowImpl.create();
						errRow.setObject("msg_code","SMT0840");
						errRow.setObject("msg",errMsg);
						errorMsgList.add(errRow);
					}
				}else{

					// A code absent from device_map raises SMT0836, and its rows carry an empty
					// device code.
					errFlg = true;
					aDevCode = "";
					String errMsg = messageHelper.getAsFormat("smt.msg.0836",aProDevCode);
					DataRow errRow = DataRowImpl.create();
					errRow.setObject("msg_code","SMT0836");
					errRow.setObject("msg",errMsg);
					errorMsgList.add(errRow);
				}
			}


			//4 按文件名匹配该设备的 _PartReportUnit 和 _FeederReportUnit 文件
			//4.1 enable_oneside_imp = Y 时，按 bom_side 取 top_side_str 或 bot_side_str 作为文件名后缀
			//4.2 否则取 bom_side_str 作为文件名后缀
			//============================ BEGIN=====================================
			List<File> aPartFiles = new ArrayList<>();
			List<File> aFedFiles = new ArrayList<>();
			if(logger.isDebugEnabled()){
				logger.debug("proPrm enableOnesidImp:[{}]",enableOnesidImp);
			}
			// Compared in upper case, so "y" also counts. For example, with device TRY3, bom_side
			// 1 and top_side_str "_T", the prefix is TRY3_PartReportUnit_T. Any other bom_side
			// leaves the suffix empty, so files of every side match.
			if(Objects.equals(enableOnesidImp.toUpperCase(),"Y")){
				String aStr = "";
				if(bomSide == 1){
					aStr = baseProPrm.existsAndNotEmpty("top_side_str")
							? baseProPrm.getString("top_side_str") : "";
				}
				if(bomSide == 2){
					aStr = baseProPrm.existsAndNotEmpty("bot_side_str")
							? baseProPrm.getString("bot_side_str") : "";
				}
				String partReportFileName = aProDevCode + "_PartReportUnit" + aStr;
				Predicate<File> partReportPre = f -> f.getName().startsWith(partReportFileName);
				aPartFiles = filterFileWithFileName(xmlTmpDir,partReportPre);

				String feederReportFileName = aProDevCode + "_FeederReportUnit" + aStr;
				Predicate<File> feederReportPre = f -> f.getName().startsWith(feederReportFileName);
				aFedFiles = filterFileWithFileName(xmlTmpDir,feederReportPre);
			}else{
				// Without one-side import, a single bom_side_str suffix applies whatever bom_side
				// is. An empty suffix matches every file with the bare prefix.
				String aStr = baseProPrm.existsAndNotEmpty("bom_side_str")
						 ? baseProPrm.getString("bom_side_str") : "";
				String partReportFileName = aProDevCode + "_PartReportUnit" + aStr;
				Predicate<File> partReportPre = f -> f.getName().startsWith(partReportFileName);
				aPartFiles = filterFileWithFileName(xmlTmpDir,partReportPre);

				String feederReportFileName = aProDevCode + "_FeederReportUnit" + aStr;
				Predicate<File> feederReportPre = f -> f.getName().startsWith(feederReportFileName);
				aFedFiles = filterFileWithFileName(xmlTmpDir,feederReportPre);
			}
			//解析 _PartReportUnit 文件，生成 cadDs 数据
			if (aPartFiles.size() <= 0) {
				errFlg = true;
				// 没有找到对应的 _PartReportUnit 文件
				String errMsg = messageHelper.getAsFormat("smt.msg.0849");
				DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code","SMT0849");
				errRow.setObject("msg",errMsg);
				errorMsgList.add(errRow);
			}else{
				// The loop index becomes CadDsDto.id, which the secondary-station branch of
				// iteratorCadDs matches against SeconDsDto dev codes.
				iteratorAaPartFiles(aDevInfoIndex, aProDevCode, aDevCode, cadDsList, aPartFiles);
			}


			//解析 _FeederReportUnit 文件，生成 fedDs 数据
			if (aFedFiles.size() <= 0) {
				errFlg = true;
				String errMsg = messageHelper.getAsFormat("smt.msg.0850");
				DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code","SMT0850");
				errRow.setObject("msg",errMsg);
				errorMsgList.add(errRow);
			}else{
				// Feeder rows are collected across all devices into one list; duplicates are
				// filtered per device code inside the node parser.
				iteratorAaFedFiles(aProDevCode, aDevCode, fedDsList, aFedFiles);
			}
			//4.3 错误数据放在 errorMsgList 返回
			//============================= END =======================================
		}
		return errFlg;
	}

	/**
	 * 处理 aPartFiles 集合中的零件数据（循环处理）
	 * @param aDevInfoIndex
	 * @param aProDevCode
	 * @param aDevCode
	 * @param cadDsList
	 * @param aPartFiles
	 */
	private void iteratorAaPartFiles(Integer aDevInfoIndex,
									  String aProDevCode,
									  String aDevCode,
									  List<CadDsDto> cadDsList,
									  List<File> aPartFiles) {
		if(logger.isDebugEnabled()){
			logger.debug("method:[{}] begin","iteratorAPartFiles");
		}

		// Each file is parsed in full into a DOM. A read failure throws and ends the parse.
		for (File file : aPartFiles) {
			if(logger.isDebugEnabled()){
				logger.debug("file:[{}]",file.getName());
			}
			Document document;
			document = loadFile2Document(file);
			iteratorAaPartFileNode(aDevInfoIndex, aProDevCode, aDevCode, cadDsList, document);
		}
	}

	/**
	 *
	 * 从 document 中 获取相应数据(已知在 aPartReport文件中)
	 * @param aDevInfoIndex
	 * @param aProDevCode
	 * @param aDevCode
	 * @param cadDsList
	 * @param document
	 */
	private void iteratorAaPartFileNode(Integer aDevInfoIndex,
											String aProDevCode,
											String aDevCode,
											List<CadDsDto> cadDsList,
											Document document) {
		if(logger.isDebugEnabled()){
			logger.debug("method:[{}] begin","iteratorAPartFileNode");
		}
		// Each direct child of the root is treated as one record. Its leaf texts are flattened
		// into a name→text map.
		Element rootElement = document.getRootElement();
		Map<String,String> xmlValueMap = new HashMap<>(16);
		List<Element> elements = rootElement.elements();


		for (Element aNode : elements) {
			if(logger.isDebugEnabled()){
				logger.debug("node:[{}]",aNode.asXML());
			}

			/////////////////////1 对象赋值////////////////////
			//1获取该节点下所有(最底层)节点
			//2将将全部节点装到一个 列表中
			//3 取出某个节点<string,string>
			xmlValueMap.clear();
			xmlValueMap = recursionAaNode(aNode, xmlValueMap);
			///////////////////2 使用1.1 的xmlValueMap
			Set<Map.Entry<String, String>> entrySet = xmlValueMap.entrySet();
			for (Map.Entry<String, String> entry : entrySet) {
				// A CAD row is made only for records whose seqInsOrder text is an integer, so
				// records without it, such as headers, are skipped. The getters below use
				// exact-case keys and yield null when a key is absent.
				if (Objects.equals(entry.getKey().toUpperCase(), "seqInsOrder".toUpperCase())
						&& CoreUtils.isInteger(entry.getValue())) {

					//生成 CAD_DS 数据
					CadDsDto cadDs = new CadDsDto();
					cadDs.setId(aDevInfoIndex);
					cadDs.setProDevCode(aProDevCode);
					cadDs.setDevCode(aDevCode);
					cadDs.setPosCode(xmlValueMap.get("fsSetPos"));
					cadDs.setMtrlCode(xmlValueMap.get("seqPartNum"));
					cadDs.setBoardCode(xmlValueMap.get("seqBrdNum"));
					cadDs.setPointLoc(xmlValueMap.get("seqRef"));
					cadDsList.add(cadDs);
				}
			}
		}
	}

	/**
	 * 处理 aFedFiles 集合中的 料站 数据（循环处理）
	 * @param aProDevCode
	 * @param aDevCode
	 * @param fedDsList
	 * @param aFedFiles
	 */
	private void iteratorAaFedFiles(String aProDevCode,
									 String aDevCode,
								    List<FedDsDto> fedDsList,
									List<File> aFedFiles) {

		if(logger.isDebugEnabled()){
			logger.debug("method:[{}] begin","iteratorAFedFiles");
		}
		for (File file:aFedFiles) {
			if(logger.isDebugEnabled()){
				logger.debug("file:[{}]",file.getName());
			}
			Document document;
			document = loadFile2Document(file);
			iteratorAaFedFileNode(aProDevCode, aDevCode, fedDsList, document);
		}
	}

	/**
	 * 从 document 中 获取相应数据(已知在 aFedReport文件中)
	 * @param aProDevCode
	 * @param aDevCode
	 * @param fedDsList
	 * @param document
	 */
	private void iteratorAaFedFileNode(String aProDevCode,
										String aDevCode,
										List<FedDsDto> fedDsList,
										Document document) {

		// The root's direct children are the feeder records.
		Element rootElement = document.getRootElement();//根文件
		Map<String,String> xmlValueMap = new HashMap<>(16);
		List<Element> elements = rootElement.elements();//获取多个子节点

		for (Element aNode : elements) {
			if(logger.isDebugEnabled()){
				logger.debug("current node:[{}]",aNode.asXML());
			}
			xmlValueMap.clear();
			xmlValueMap = recursionAaNode(aNode, xmlValueMap);

			// A record is kept only when it has a real fsSetPos that is not yet recorded for this
			// device. The first record for a position wins.
			if(isXmlValueNotHasFsSetPos(aProDevCode, fedDsList, xmlValueMap)){
				//生成 FED_DS 数据
				FedDsDto fedDs = new FedDsDto();
				fedDs.setProDevCode(aProDevCode);
				fedDs.setDevCode(aDevCode);
				String fsSetPos = xmlValueMap.get("fsSetPos");
				fedDs.setPosCode(fsSetPos);
				fedDs.setMtrlCode(xmlValueMap.get("fsPartNum"));
				fedDs.setFedDesc(xmlValueMap.get("pkgInfoTapeWidth"));

				// Sub code rule: ModuleNum "3" gives "3". Without it, fsSetPos "A-12" gives "A",
				// and an empty position gives "".
				String moduleNum = xmlValueMap.get("ModuleNum");
				if (!StringUtils.isEmpty(moduleNum)) {
					//存在 ModuleNum 时取模组号
					fedDs.setSubCode(moduleNum);
				} else if (StringUtils.isEmpty(fsSetPos)) {
					//料站站位不存在
					fedDs.setSubCode("");
				} else {
					//否则取 fsSetPos 首字母
					fedDs.setSubCode(fsSetPos.substring(0, 1));
				}
				fedDsList.add(fedDs);
				if(logger.isDebugEnabled()){

				}

			}

		}
	}

	/**
	 * 判断节点中的 fsSetPos 是否还不在 fedDsList 中
	 * @param aProDevCode
	 * @param fedDsList
	 * @param xmlValueMap
	 * @return
	 */
	private boolean isXmlValueNotHasFsSetPos(String aProDevCode, List<FedDsDto> fedDsList, Map<String, String> xmlValueMap) {
		if(logger.isDebugEnabled()){
			logger.debug("method:[{}] begin","isXmlValueHasFsSetPos");
		}
		// Stays false when the record has no fsSetPos key, so such records are dropped.
		boolean result = false;
		Set<Map.Entry<String, String>> entrySet = xmlValueMap.entrySet();

		for (Map.Entry<String, String> entry : entrySet) {
			// A value that equals its own key name ignoring case, such as a header row, is
			// rejected. Values are never empty because recursionAaNode stores only non-empty text.
			if (Objects.equals(entry.getKey().toUpperCase(), "fsSetPos".toUpperCase())
					&& !Objects.equals(entry.getValue().toUpperCase(), "fsSetPos".toUpperCase())
			) {
				//判断是否在fedDsList 中
				Optional<FedDsDto> findAny = fedDsList.parallelStream().
						filter(x -> Objects.equals(x.getProDevCode()
										+ x.getPosCode(),
								aProDevCode + entry.getValue())).findAny();
				if (!findAny.isPresent()) {
					result = true;
				}
			}
		}
		if(logger.isDebugEnabled()){
			logger.debug("result:[{}]",result);
		}
		return result;
	}


	/**
	 * 对 cadDsList(板贴点数据),fedDsList(料站站位数据),seconDsList(副站站位数据)
	 * 数据生成 ppPgmFeedDs(作业程序站位数据结果集)
	 * @param fedDsList
	 * @param cadDsList
	 * @param seconDsList
	 * @param analysisResultFormList
	 */
	private void iteratorCadDs(List<FedDsDto> fedDsList,
								List<CadDsDto> cadDsList,
								List<SeconDsDto> seconDsList, List<DataRow> analysisResultFormList) {
		if(logger.isDebugEnabled()){
			logger.debug("method:[{}] begin","iteratorCadDs");
		}

		// The join runs once per CAD row. Feeder rows are matched on position code alone across
		// all devices, and findAny on a parallel stream may return any of several matches.
		for (CadDsDto cadDs : cadDsList) {
			// Both stay empty when no feeder row matches. The extra position rows below then carry
			// an empty dev_code, and in the secondary branch an empty fed_desc.
			String aDevCode = "";
			String aFedDesc = "";
			Optional<FedDsDto> findAny = fedDsList.parallelStream().
					filter(x -> Objects.equals(x.getPosCode(), cadDs.getPosCode())).findAny();
			//1 fedDsList 存在站位
			if (findAny.isPresent()) {
				FedDsDto fedDs = findAny.get();
				aDevCode = cadDs.getDevCode();
				aFedDesc = fedDs.getFedDesc();
				if(logger.isDebugEnabled()){
					logger.debug("FedDs.POS_CODE has CadDs.POS_CODE");
				}
				// 将PP_PGM_ADS生成PP_PGM_FEED_DS
				DataRow resultForm = DataRowImpl.create();
				// The main row has dosage 1 and a normalised position. verb_code repeats the
				// material code, and sub_code and fed_desc come from the matched feeder row.
				resultForm.setObject("dosage", BigDecimal.ONE);
				resultForm.setObject("dev_code", cadDs.getDevCode());
				resultForm.setObject("pos_code", getPosCode(cadDs.getPosCode()));
				resultForm.setObject("sub_code", fedDs.getSubCode());
				resultForm.setObject("mtrl_code", cadDs.getMtrlCode());
				resultForm.setObject("verb_code", cadDs.getMtrlCode());
				resultForm.setObject("point_loc", cadDs.getPointLoc());
				resultForm.setObject("fed_desc", fedDs.getFedDesc());

				analysisResultFormList.add(resultForm);
			}
			if(logger.isDebugEnabled()){
				logger.debug("proPrm SUPPOR_LOCGRP=Y:[{}]",isProPrmSupportLocgrpIsY());
				logger.debug("proPrm LOCGRP_DOSAGE_SAME=Y:[{}]",isProPrmLocgrpDosageSameIsY());
			}

			//获取工单上下离参数，不支持上下料时不生成其它站位
			if (isProPrmSupportLocgrpIsY()) {
				// Feeder-based expansion is used when no secondary data exists or
				// locgrp_dosage_same is Y. Otherwise the secondary stations are used.
				if (null == seconDsList || seconDsList.size() <= 0 || isProPrmLocgrpDosageSameIsY()) {
					//无副站数据或 LOCGRP_DOSAGE_SAME=Y 时，通过 FED_DS 数据生成其它站位
					List<FedDsDto> subDsList = fedDsList.parallelStream()
							.filter(x -> Objects.equals(x.getProDevCode() + x.getMtrlCode(),
									cadDs.getProDevCode() + cadDs.getMtrlCode())
									&& !Objects.equals(x.getPosCode(), cadDs.getPosCode())).collect(Collectors.toList());

					if (null != subDsList && subDsList.size() > 0) {
						for (FedDsDto subDs : subDsList) {
							DataRow resultForm = DataRowImpl.create();
							resultForm.setObject("dosage", BigDecimal.ONE);
							resultForm.setObject("dev_code", aDevCode);
							resultForm.setObject("pos_code", getPosCode(subDs.getPosCode()));
							resultForm.setObject("sub_code", subDs.getSubCode());
							resultForm.setObject("mtrl_code", cadDs.getMtrlCode());
							resultForm.setObject("verb_code", cadDs.getMtrlCode());
							resultForm.setObject("point_loc", cadDs.getPointLoc());
							resultForm.setObject("fed_desc", subDs.getFedDesc());

							analysisResultFormList.add(resultForm);

							if (logger.isDebugEnabled()) {
							}
						}
					}
				} else {
					//LOCGRP_DOSAGE_SAME 不等于Y时，通过副站数据生成其它站位
					List<SeconDsDto> subDsList = seconDsList.parallelStream()
							.filter(x -> Objects.equals(x.getDevCode() + x.getMtrlCode(),
									cadDs.getId() + cadDs.getMtrlCode()))
							.collect(Collectors.toList());
					for (SeconDsDto subDs : subDsList) {
						String aPosCode = getPosCode(subDs.getPosCode());
						String tmp = aDevCode + aPosCode;

						// A position already present in the results for this device is not added
						// again. The check uses the formatted position code.
						Optional<DataRow> findAny2 = analysisResultFormList.parallelStream().
								filter(x -> Objects.equals(x.getString("dev_code") + x.getString("pos_code"), tmp)).findAny();
						if(logger.isDebugEnabled()){
							logger.debug("DEV_CODE+POS_CODE has ADevCode+SubDs.POS_CODE:[{}]", findAny2.isPresent());
						}

						if (!findAny2.isPresent()) {
							DataRow resultForm = DataRowImpl.create();
							resultForm.setObject("dosage", BigDecimal.ONE);
							resultForm.setObject("dev_code", aDevCode);
							resultForm.setObject("pos_code", aPosCode);
							resultForm.setObject("sub_code", subDs.getSubCode());
							resultForm.setObject("mtrl_code", cadDs.getMtrlCode());
							resultForm.setObject("verb_code", cadDs.getMtrlCode());
							resultForm.setObject("point_loc", cadDs.getPointLoc());
							// The description comes from the main feeder match, not from the
							// secondary row.
							resultForm.setObject("fed_desc", aFedDesc);

							analysisResultFormList.add(resultForm);
						}
					}
				}
			}
		}
	}


	/**
	 *
	 * 递归遍历所有的节点，存放到 xmlValueMap 中
	 * @param aNode
	 * @param xmlValueMap
	 * @return
	 */
	private Map<String,String> recursionAaNode(Element aNode, Map<String, String> xmlValueMap) {

		if(logger.isDebugEnabled()){
			logger.debug("method:[{}] begin","recursionANode");
			logger.debug("node:[{}]",aNode.asXML());
		}

		// Trimmed text, so elements holding only whitespace or only children add no entry.
		String stringValue = aNode.getTextTrim();
		if (!StringUtils.isEmpty(stringValue)) {
			// A later element with the same name overwrites an earlier one, so the last occurrence
			// in document order wins.
			xmlValueMap.put(aNode.getName(), stringValue);
		}
		List<Element> elements = aNode.elements();
		if (null != elements && elements.size() > 0) {
			for (Element element : elements) {
				recursionAaNode(element, xmlValueMap);
			}
		}
		// Returns the map passed in, so callers assigning the result still hold the same object.
		return xmlValueMap;
	}

	/**
	 *
	 * 加载 xml 文件到 document 中
	 * @param file
	 * @return
	 */
	private Document loadFile2Document(File file) {
		Document document = null;
		SAXReader saxReader = new SAXReader();
		try {
			// 不解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Also keeps the parser from loading a DTD named in a DOCTYPE.
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			 document = saxReader.read(file);
		}catch (Exception e){
			// Parse and I/O failures surface as BusinessException, which ends the whole analysis.
			throw new BusinessException(e.getMessage(),e);
		}
		return document;
	}

	/**
	 *
	 * @param xmlTmpDir 基础地址 ,为了得到xml文件的 File 集合
	 * @param predicate 过滤条件,主要获取各种种情况下的 xml 文件
	 * @return
	 */
	private List<File> filterFileWithFileName(String xmlTmpDir,	Predicate<File> predicate) {
		File xmlTmpFolder = new File(xmlTmpDir);
		// Only the direct entries of the temporary folder are listed, with no recursion; the
		// predicate tests the file name alone.
		List<File> fileList = Arrays.asList(xmlTmpFolder.listFiles());
		List<File> collect = fileList.stream().filter(predicate).collect(Collectors.toList());
		return collect;
	}


	/***
	 *
	 * device_map
	 * @param deviceMapStr
	 * @return
	 * 将 deviceMap值 切割后组装成 elementMap ,方便取值
	 */
	private Map<String, String> splitDeviceMapInfo(String deviceMapStr) {
		Map<String, String> resultMap = new HashMap<>(16);
		// For example, "TRY3=SMT1,TRY4=SMT2" gives {TRY3→SMT1, TRY4→SMT2}. Entries are not
		// trimmed, so spaces become part of keys and values.
		String[] split = deviceMapStr.split(",");
		for (String s : split) {
			String[] split2 = s.split("=");
			// An entry such as "TRY3" or "A=B=C" does not split into exactly two parts and aborts
			// with SMT0848.
			if (split2.length != 2) {
				//当PRO_PRM中DEVICE_MAP设置有误时，报错
				String msg = messageHelper.getAsFormat("smt.msg.0848");
				throw new BusinessException(msg);
			}
			// A repeated key keeps the last value.
			resultMap.put(split2[0], split2[1]);
		}
		return resultMap;
	}

	/**
	 * 对 站位数据做特殊处理
	 * @param aPosCode
	 * @return
	 */
	private String getPosCode(String aPosCode){
		StringBuilder result = new StringBuilder();
		// Null or empty input gives "".
		if(StringUtils.isEmpty(aPosCode)){
			return StringUtils.trimToEmpty(result.toString());
		}
		// Whitespace is removed first, so "A - 5" is treated as "A-5".
		String aStr = StringUtils.deleteWhitespace(aPosCode);
		String[] arr = aStr.split("-");

		// Two segments: the second is left-padded to two digits, so "A-5" gives "A-05" while
		// "A-123" stays "A-123".
		if(arr.length == 2){
			result.append(arr[0])
					.append("-")
					.append(StringUtils.leftPad(arr[1],2,'0'));
		}else if(isProPrmModel(FujiSmtModelEnum.FUJI_XP_143E_1)){
			result.append(arr[0]);
			for (int k=1;k<arr.length-1;k++){
				result.append("-")
						.append(StringUtils.leftPad(arr[k],2,'0'));
			}
		}else{
			// Other models keep the position unchanged apart from whitespace removal.
			result.append(aStr);
		}
		return result.toString();
	}

	/**
	 * 获取 proPrm 中的 'support_locgrp' 值
	 * @return
	 */
	private boolean isProPrmSupportLocgrpIsY(){
		// Read again on every call, including once or twice per CAD row. A missing value counts as
		// not Y, and any case of "y" counts as Y.
		DataRow proPrmRow = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
		String supportLocgrp = proPrmRow.existsAndNotEmpty("support_locgrp") ? proPrmRow.getString("support_locgrp") : "";
		return Objects.equals(supportLocgrp.toUpperCase(), "Y");
	}

	/**
	 * 获取 #proPrm的 'locgrp_dosage_same'值
	 * @return
	 */
	private boolean isProPrmLocgrpDosageSameIsY(){
		DataRow proPrmRow = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
		// Same lookup pattern as support_locgrp: unset means false, and any case of "y" means
		// true.
		String locgrpDosageSame = proPrmRow.existsAndNotEmpty("locgrp_dosage_same") ? proPrmRow.getString("locgrp_dosage_same") : "";
		return Objects.equals(locgrpDosageSame.toUpperCase(), "Y");
	}

	/**
	 * 判断 proPrm 中的 smt_model_pro 是否为指定机型
	 * @param assignModel  类型：例如 FujiSmtModelEnum.FUJI_XP_143E_1
	 * @return
	 */
	private boolean isProPrmModel(FujiSmtModelEnum assignModel){
		DataRow proPrmRow = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
		String smtModelPro = proPrmRow.existsAndNotEmpty("smt_model_pro") ? proPrmRow.getString("smt_model_pro"):"";
		// The compare with the enum's smt_model_pro value is exact and case-sensitive. An unset
		// value never matches.
		if(Objects.equals(smtModelPro,assignModel.getSmtModelPro())){
			return true;
		}
		return false;
	}
}
