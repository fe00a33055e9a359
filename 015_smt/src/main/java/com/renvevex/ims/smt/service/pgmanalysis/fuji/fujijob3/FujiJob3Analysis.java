/*
 * Parses a binary placement-machine programming file, taken from the att_data bytes of the
 * attachment row, into one detail row per REFLIST entry, carrying material, station position, skip
 * flag and placement location. parseAtt walks the bytes using two-byte block headers and parser
 * flags, and hands each recognised block to a helper. Each helper returns the next offset and any
 * changed state in a DataRow keyed by the KEY_ constants. The model list has to be read first.
 * After that, machine-config headers decide whether the next feeder-setup block fills the Top or
 * the Bottom feeder list, and placement blocks fill ID-to-GSQSC maps for each side. At the end
 * writeMesPgmDt joins each feeder list with its side's map, maps program device codes to line
 * devices, and records failures as error rows next to the result rows.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.fujijob3;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.FujiCommonMethod;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.ListObjDto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 富士JOB3编程文件解析类
 */
public class FujiJob3Analysis extends AbstractPgmAnalysis {
	/**
	 * Keys of the DataRow rows that carry parser state between parseAtt and its helpers. Wherever
	 * the caller checks existsAndNotEmpty first, a key missing from a result row leaves the
	 * caller's current value unchanged.
	 */
	private static final String KEY_AOFFSET = "a_off_set";
	private static final String KEY_FLG_MODEL_LIST = "flg_model_list";
	private static final String KEY_DEV_LIST = "dev_list";
	private static final String KEY_DEV_STR = "dev_str";
	private static final String KEY_B_LIST_TOP = "b_list_top";
	private static final String KEY_B_LIST_BOT = "b_list_bot";
	private static final String KEY_A_LIST = "a_list";
	private static final String KEY_BUFFER2 = "buffer2";
	private static final String KEY_BUFFER3 = "buffer3";
	private static final String KEY_DIC_PLACE_MAP = "dic_place_map";
	private static final String KEY_DIC_PLACE_TOP_MAP = "dic_place_top_map";
	private static final String KEY_DIC_PLACE_BOT_MAP = "dic_place_bot_map";

	/**
	 * Keys for column positions inside a parsed feeder or placement row; -1 marks a column whose
	 * field name was not found.
	 */
	private static final String KEY_FEEDER_ID_IDX = "feeder_id_idx";
	private static final String KEY_UNIT_POS_ID_IDX = "unit_pos_id_idx";
	private static final String KEY_PART_NUMBER_IDX = "part_number_idx";
	private static final String KEY_SKIP_IDX = "skip_idx";
	private static final String KEY_FEEDER_NAME_IDX = "feeder_name_idx";
	private static final String KEY_REF_LIST_IDX = "ref_list_idx";
	private static final String KEY_QUANTITY_IDX = "quantity_idx";
	private static final String KEY_ID_IDX = "id_idx";
	private static final String KEY_GSQSC_IDX = "gsqsc_idx";

	/**
	 * Keys for "y"/"n" flags. The machine-config pair says which side the next feeder-setup block
	 * belongs to, and the place flags say which placement sections have already been read.
	 */
	private static final String KEY_FLG_MACHINE_CONFIG_TOP = "flg_machine_config_top";
	private static final String KEY_FLG_MACHINE_CONFIG_BOT = "flg_machine_config_bot";
	private static final String KEY_FLG_PLACE = "flg_place";
	private static final String KEY_FLG_PLACE_TOP = "flg_place_top";
	private static final String KEY_FLG_PLACE_BOT = "flg_place_bot";

	/**
	 * Turns message keys such as smt.msg.0843 into the text stored under "msg" in error rows.
	 */
	private MessageHelper messageHelper;

	/**
	 * Written only through debug, which checks the log level first.
	 */
	private Logger logger = LoggerFactory.getLogger(FujiJob3Analysis.class);

	public FujiJob3Analysis(AppBeanContext appBeanContext) {
		super(appBeanContext);
		// The message helper comes from the same bean context that is handed to the base class.
		this.messageHelper = appBeanContext.getMessageHelper();
	}

	/**
	 * Scans from offset 0 and reads a two-byte header at each step. Each branch either calls a
	 * helper that returns the new offset, or moves one byte on for an unknown header. The scan
	 * stops when fewer than two bytes remain, or at once when the model list yields no model.
	 * Example: bytes 11 02 while flgModelList is "n" go to iteratorToAddAaList, while later 11 02
	 * headers go to iteratorToGetFeedersetup instead.
	 */
	@Override
	protected ParserResult parseAtt(DataRow attRow) {
		ParserResult finalResult = new ParserResult();
		List<DataRow> errorMsgList = new ArrayList<>();
		List<DataRow> resultFormList = new ArrayList<>();

		// 独立PLACEMENT块计数: 第1块为Top，其后为Bottom
		int cnt = 0;
		// Absolute read position in fStream. Helpers get it by value and return the advanced value
		// under KEY_AOFFSET, which must be copied back or the same header would be read again on
		// the next pass.
		int aOffSet = 0;

		// flgPlace turns "y" once both the Top and the Bottom placement sections have been read
		// through 11 00 blocks; after that every 11 00 header is skipped by 10 bytes.
		String flgPlace = "n";
		String flgPlaceTop = "n";
		String flgPlaceBot = "n";

		// "y" after a model list that yielded at least one model. It changes the meaning of an 11
		// 02 header from model list to feeder setup, and it enables the 70 11 / 70 12
		// machine-config check.
		String flgModelList = "n";
		String flgMachineConfigTop = "n";
		String flgMachineConfigBot = "n";

		List<Byte> buffer = null;
		// Holds the body bytes returned by the model-list helper.
		// iteratorToChangeFlgMachineConfigValue reads byte 6 of it to size the model name, which
		// is why machine-config headers are only handled once flgModelList is "y".
		List<Byte> buffer2 = null;
		List<Byte> buffer3 = null;

		// Model name read at the latest machine-config header. It is appended to every row of the
		// next feeder-setup block, and writeMesPgmDt later reads it back as the program device
		// code.
		String devStr = "";

		// devList collects model names from the model list. bListTop and bListBot hold the
		// "|"-joined feeder rows for each side. aList holds the model-list entries and later the
		// field names of the last placement section read through an 11 00 block.
		List<String> devList = new ArrayList<>();
		List<String> bListTop = new ArrayList<>();
		List<String> bListBot = new ArrayList<>();
		List<String> aList = new ArrayList<>();

		// Column positions in feeder rows, taken from the last parsed feeder-setup block;
		// writeMesPgmDt runs only when all of them except quantityIdx are found. idIdx and
		// gsqscIdx are only passed on, because getPlacement finds its own ID and GSQSC positions
		// from field names.
		int feederIdIdx = -1;
		int unitPosIdIdx = -1;
		int partNumberIdx = -1;
		int skipIdx = -1;
		int feederNameIdx = -1;
		int refListIdx = -1;
		int quantityIdx = -1;
		int idIdx = -1;
		int gsqscIdx = -1;

		// Per-side maps from a placement ID value to its GSQSC value; writeMesPgmDt looks them up
		// by REFLIST entry.
		Map<String, String> dicPlaceTopMap = new HashMap<>(16);
		Map<String, String> dicPlaceBotMap = new HashMap<>(16);

		// Bytes the last two-byte read really returned; any count other than 2 means the end of
		// fStream was reached.
		int rCnt = 0;

		//编程文件byte数组
		byte[] fStream = attRow.getBytes("att_data");

		// The offset is never assumed to be aligned to blocks. Headers are found either by helpers
		// jumping over whole blocks or by the one-byte slide in the final else branch.
		do {
			//从编程文件byte数组中取出2字节数据
			ListObjDto<Byte> bufferObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet, 2,
					fStream, true);
			rCnt = bufferObjForm.getRealLength();
			buffer = bufferObjForm.getList();
			//文件读完
			if (rCnt != 2) {
				break;
			}
			// 转换为十六进制字符串
			String buffer0Hex = StringUtils.leftPad(Integer.toHexString(buffer.get(0)), 2, '0');
			String buffer1Hex = StringUtils.leftPad(Integer.toHexString(buffer.get(1)), 2, '0');

			// 检测型号列表块头11 02
			boolean tmpFlgModelListN = StringUtils.equalsIgnoreCase(buffer0Hex, "11")
					&& StringUtils.equalsIgnoreCase(buffer1Hex, "02")
					&& StringUtils.equals(flgModelList, "n");
			// The model list is read only once. After a successful read flgModelList is "y", so
			// every later 11 02 header takes the feeder-setup branch below.
			if (tmpFlgModelListN) {
				//迭代添加Aa列表
				DataRow iteratorToAddAaListParamMap = DataRowImpl.create();
				iteratorToAddAaListParamMap.setObject(KEY_A_LIST, aList);
				iteratorToAddAaListParamMap.setObject(KEY_DEV_LIST, devList);
				iteratorToAddAaListParamMap.setObject(KEY_FLG_MODEL_LIST, flgModelList);
				DataRow iteratorToAddAaListResultMap = iteratorToAddAaList(iteratorToAddAaListParamMap, aOffSet,
						errorMsgList, fStream);
				// A model list without any model is fatal: only that error is returned, with no
				// result rows.
				if (!errorMsgList.isEmpty()) {
					finalResult.addErrorList(errorMsgList);
					return finalResult;
				}
				// Each value is copied back only when the helper put it into its result. For an 11
				// 02 block that is not a model list only KEY_AOFFSET comes back, so buffer2, the
				// flag and devList keep their values.
				if (iteratorToAddAaListResultMap.existsAndNotEmpty(KEY_BUFFER2)) {
					buffer2 = (List)iteratorToAddAaListResultMap.getObject(KEY_BUFFER2, ArrayList.class);
				}
				if (iteratorToAddAaListResultMap.existsAndNotEmpty(KEY_AOFFSET)) {
					aOffSet = iteratorToAddAaListResultMap.getInt(KEY_AOFFSET);
				}
				if (iteratorToAddAaListResultMap.existsAndNotEmpty(KEY_FLG_MODEL_LIST)) {
					flgModelList = iteratorToAddAaListResultMap.getString(KEY_FLG_MODEL_LIST);
				}
				if (iteratorToAddAaListResultMap.existsAndNotEmpty(KEY_DEV_LIST)) {
					devList = (List)iteratorToAddAaListResultMap.getObject(KEY_DEV_LIST, ArrayList.class);
				}
			} else {
				// 检测机台配置块头7011(TOP)或7012(BOT)，判断其型号是否在型号列表中
				boolean tmpBool = StringUtils.equalsIgnoreCase(buffer0Hex, "70")
						&& (StringUtils.equalsIgnoreCase(buffer1Hex, "11") || StringUtils.equalsIgnoreCase(buffer1Hex, "12"))
						&& StringUtils.equals(flgModelList, "y");
				// A machine-config header chooses the side for the following feeder setup. devStr
				// is replaced on every such header, whether or not its model is in devList.
				if (tmpBool) {
					//迭代改变FlgMachineConfig值
					DataRow iteratorToChangeFlgMachineConfigValueParamMap = DataRowImpl.create();
					iteratorToChangeFlgMachineConfigValueParamMap.setObject(KEY_BUFFER2, buffer2);
					iteratorToChangeFlgMachineConfigValueParamMap.setObject(KEY_DEV_LIST, devList);
					iteratorToChangeFlgMachineConfigValueParamMap.setObject(KEY_FLG_MACHINE_CONFIG_TOP, flgMachineConfigTop);
					iteratorToChangeFlgMachineConfigValueParamMap.setObject(KEY_FLG_MACHINE_CONFIG_BOT, flgMachineConfigBot);
					DataRow iteratorToChangeFlgMachineConfigValueResultMap = iteratorToChangeFlgMachineConfigValue(iteratorToChangeFlgMachineConfigValueParamMap,
							aOffSet, buffer1Hex, fStream);
					flgMachineConfigTop = iteratorToChangeFlgMachineConfigValueResultMap.getString(KEY_FLG_MACHINE_CONFIG_TOP);
					flgMachineConfigBot = iteratorToChangeFlgMachineConfigValueResultMap.getString(KEY_FLG_MACHINE_CONFIG_BOT);
					aOffSet = iteratorToChangeFlgMachineConfigValueResultMap.getInt(KEY_AOFFSET);
					devStr = iteratorToChangeFlgMachineConfigValueResultMap.getString(KEY_DEV_STR);
				} else {
					// 型号列表读取后，块头11 02时读取feeder设置
					boolean tmpBoolFlgModelListY = StringUtils.equalsIgnoreCase(buffer0Hex, "11")
							&& StringUtils.equalsIgnoreCase(buffer1Hex, "02") && StringUtils.equals(flgModelList, "y");
					// With the model list read, 11 02 starts a feeder-setup block. The helper
					// appends rows to the side's list and returns the column positions found in
					// that block.
					if (tmpBoolFlgModelListY) {
						//迭代获取FeederSetup
						DataRow iteratorToGetFeedersetupParamMap = DataRowImpl.create();
						iteratorToGetFeedersetupParamMap.setObject(KEY_FLG_MACHINE_CONFIG_TOP, flgMachineConfigTop);
						iteratorToGetFeedersetupParamMap.setObject(KEY_FLG_MACHINE_CONFIG_BOT, flgMachineConfigBot);
						iteratorToGetFeedersetupParamMap.setObject(KEY_B_LIST_TOP, bListTop);
						iteratorToGetFeedersetupParamMap.setObject(KEY_B_LIST_BOT, bListBot);
						iteratorToGetFeedersetupParamMap.setObject(KEY_DEV_STR, devStr);
						iteratorToGetFeedersetupParamMap.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
						iteratorToGetFeedersetupParamMap.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
						iteratorToGetFeedersetupParamMap.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
						iteratorToGetFeedersetupParamMap.setObject(KEY_SKIP_IDX, skipIdx);
						iteratorToGetFeedersetupParamMap.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
						iteratorToGetFeedersetupParamMap.setObject(KEY_REF_LIST_IDX, refListIdx);
						iteratorToGetFeedersetupParamMap.setObject(KEY_QUANTITY_IDX, quantityIdx);
						DataRow iteratorToGetFeedersetupResultMap = iteratorToGetFeedersetup(iteratorToGetFeedersetupParamMap, aOffSet, fStream);
						aOffSet = iteratorToGetFeedersetupResultMap.getInt(KEY_AOFFSET);
						// The side just read comes back reset to "n", so a later feeder-setup
						// block is skipped unless another machine-config header flags a side
						// again. When the block was skipped, no flags come back and the current
						// ones stay.
						if (iteratorToGetFeedersetupResultMap.existsAndNotEmpty(KEY_FLG_MACHINE_CONFIG_TOP)) {
							flgMachineConfigTop = iteratorToGetFeedersetupResultMap.getString(KEY_FLG_MACHINE_CONFIG_TOP);
						}
						if (iteratorToGetFeedersetupResultMap.existsAndNotEmpty(KEY_FLG_MACHINE_CONFIG_BOT)) {
							flgMachineConfigBot = iteratorToGetFeedersetupResultMap.getString(KEY_FLG_MACHINE_CONFIG_BOT);
						}
						if (iteratorToGetFeedersetupResultMap.existsAndNotEmpty(KEY_FEEDER_ID_IDX)) {
							feederIdIdx = iteratorToGetFeedersetupResultMap.getInt(KEY_FEEDER_ID_IDX);
						}
						if (iteratorToGetFeedersetupResultMap.existsAndNotEmpty(KEY_UNIT_POS_ID_IDX)) {
							unitPosIdIdx = iteratorToGetFeedersetupResultMap.getInt(KEY_UNIT_POS_ID_IDX);
						}
						if (iteratorToGetFeedersetupResultMap.existsAndNotEmpty(KEY_PART_NUMBER_IDX)) {
							partNumberIdx = iteratorToGetFeedersetupResultMap.getInt(KEY_PART_NUMBER_IDX);
						}
						if (iteratorToGetFeedersetupResultMap.existsAndNotEmpty(KEY_SKIP_IDX)) {
							skipIdx = iteratorToGetFeedersetupResultMap.getInt(KEY_SKIP_IDX);
						}
						if (iteratorToGetFeedersetupResultMap.existsAndNotEmpty(KEY_FEEDER_NAME_IDX)) {
							feederNameIdx = iteratorToGetFeedersetupResultMap.getInt(KEY_FEEDER_NAME_IDX);
						}
						if (iteratorToGetFeedersetupResultMap.existsAndNotEmpty(KEY_REF_LIST_IDX)) {
							refListIdx = iteratorToGetFeedersetupResultMap.getInt(KEY_REF_LIST_IDX);
						}
						if (iteratorToGetFeedersetupResultMap.existsAndNotEmpty(KEY_QUANTITY_IDX)) {
							quantityIdx = iteratorToGetFeedersetupResultMap.getInt(KEY_QUANTITY_IDX);
						}
					} else {
						// 块头11 00：读取Top/Bottom贴装数据
						if (StringUtils.equalsIgnoreCase(buffer0Hex, "11")
								&& StringUtils.equalsIgnoreCase(buffer1Hex, "00")) {
							// An 11 00 header may open the Top or the Bottom placement section.
							// The helper checks the label itself and otherwise only moves the
							// offset 10 bytes on.
							DataRow iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap = DataRowImpl.create();
							iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.setObject(KEY_ID_IDX, idIdx);
							iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.setObject(KEY_GSQSC_IDX, gsqscIdx);
							iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
							iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
							iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
							iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.setObject(KEY_SKIP_IDX, skipIdx);
							iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
							iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.setObject(KEY_REF_LIST_IDX, refListIdx);
							iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.setObject(KEY_QUANTITY_IDX, quantityIdx);
							iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.setObject(KEY_A_LIST, aList);
							iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.setObject(KEY_FLG_PLACE, flgPlace);
							iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.setObject(KEY_FLG_PLACE_TOP, flgPlaceTop);
							iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.setObject(KEY_FLG_PLACE_BOT, flgPlaceBot);
							iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.setObject(KEY_DIC_PLACE_TOP_MAP, dicPlaceTopMap);
							iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.setObject(KEY_DIC_PLACE_BOT_MAP, dicPlaceBotMap);
							DataRow iteratorWhenBuffer0Is11AndBuffer1Is00ResultMap = iteratorWhenBuffer0Is11AndBuffer1Is00(
									iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap, aOffSet, fStream);
							aOffSet = iteratorWhenBuffer0Is11AndBuffer1Is00ResultMap.getInt(KEY_AOFFSET);
							if (iteratorWhenBuffer0Is11AndBuffer1Is00ResultMap.existsAndNotEmpty(KEY_A_LIST)) {
								aList = (List)iteratorWhenBuffer0Is11AndBuffer1Is00ResultMap.getObject(KEY_A_LIST, ArrayList.class);
							}
							if (iteratorWhenBuffer0Is11AndBuffer1Is00ResultMap.existsAndNotEmpty(KEY_DIC_PLACE_TOP_MAP)) {
								dicPlaceTopMap = (Map)iteratorWhenBuffer0Is11AndBuffer1Is00ResultMap.getObject(KEY_DIC_PLACE_TOP_MAP, HashMap.class);
							}
							if (iteratorWhenBuffer0Is11AndBuffer1Is00ResultMap.existsAndNotEmpty(KEY_DIC_PLACE_BOT_MAP)) {
								dicPlaceBotMap = (Map)iteratorWhenBuffer0Is11AndBuffer1Is00ResultMap.getObject(KEY_DIC_PLACE_BOT_MAP, HashMap.class);
							}
							if (iteratorWhenBuffer0Is11AndBuffer1Is00ResultMap.existsAndNotEmpty(KEY_FLG_PLACE_TOP)) {
								flgPlaceTop = iteratorWhenBuffer0Is11AndBuffer1Is00ResultMap.getString(KEY_FLG_PLACE_TOP);
							}
							if (iteratorWhenBuffer0Is11AndBuffer1Is00ResultMap.existsAndNotEmpty(KEY_FLG_PLACE_BOT)) {
								flgPlaceBot = iteratorWhenBuffer0Is11AndBuffer1Is00ResultMap.getString(KEY_FLG_PLACE_BOT);
							}
							if (iteratorWhenBuffer0Is11AndBuffer1Is00ResultMap.existsAndNotEmpty(KEY_FLG_PLACE)) {
								flgPlace = iteratorWhenBuffer0Is11AndBuffer1Is00ResultMap.getString(KEY_FLG_PLACE);
							}
						} else {
							// 块头12 02：读取PLACEMENT数据
							if (StringUtils.equalsIgnoreCase(buffer0Hex, "12")
									&& StringUtils.equalsIgnoreCase(buffer1Hex, "02")) {
								// cnt goes in under KEY_ID_IDX and comes back raised by one for
								// each recognised PLACEMENT block. The first block turns 0 into 1
								// and fills dicPlaceTopMap; the second turns 1 into 2, and it and
								// every later block fill dicPlaceBotMap.
								DataRow iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap = DataRowImpl.create();
								iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.setObject(KEY_ID_IDX, cnt);
								iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.setObject(KEY_GSQSC_IDX, gsqscIdx);
								iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
								iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
								iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
								iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.setObject(KEY_SKIP_IDX, skipIdx);
								iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
								iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.setObject(KEY_REF_LIST_IDX, refListIdx);
								iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.setObject(KEY_QUANTITY_IDX, quantityIdx);
								iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.setObject(KEY_DIC_PLACE_TOP_MAP, dicPlaceTopMap);
								iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.setObject(KEY_DIC_PLACE_BOT_MAP, dicPlaceBotMap);
								DataRow iteratorWhenBuffer0Is12AndBuffer1Is02ResultMap = iteratorWhenBuffer0Is12AndBuffer1Is02(iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap,
										aOffSet, buffer0Hex, buffer1Hex, fStream);
								aOffSet = iteratorWhenBuffer0Is12AndBuffer1Is02ResultMap.getInt(KEY_AOFFSET);
								// A block that is not a PLACEMENT returns no ID, so cnt keeps its
								// value and the next real block is still counted correctly.
								cnt = iteratorWhenBuffer0Is12AndBuffer1Is02ResultMap.existsAndNotEmpty(KEY_ID_IDX) ?
										iteratorWhenBuffer0Is12AndBuffer1Is02ResultMap.getInt(KEY_ID_IDX) : cnt;
								dicPlaceTopMap = iteratorWhenBuffer0Is12AndBuffer1Is02ResultMap.existsAndNotEmpty(KEY_DIC_PLACE_TOP_MAP) ?
										(Map)iteratorWhenBuffer0Is12AndBuffer1Is02ResultMap.getObject(KEY_DIC_PLACE_TOP_MAP, HashMap.class) : dicPlaceTopMap;
								dicPlaceBotMap = iteratorWhenBuffer0Is12AndBuffer1Is02ResultMap.existsAndNotEmpty(KEY_DIC_PLACE_BOT_MAP) ?
										(Map)iteratorWhenBuffer0Is12AndBuffer1Is02ResultMap.getObject(KEY_DIC_PLACE_BOT_MAP, HashMap.class) : dicPlaceBotMap;
							} else {
								// No known header at this offset, so the scan slides one byte
								// forward and tries again.
								aOffSet++;
							}
						}
					}
				}
			}
		} while (rCnt == 2);

		// quantityIdx is not required. At -1 it still passes the length check in writeMesPgmDt,
		// and output rows never read the quantity column.
		if (feederIdIdx != -1 && unitPosIdIdx != -1 && partNumberIdx != -1 && skipIdx != -1 && feederNameIdx != -1 && refListIdx != -1) {

			DataRow writeMesPgmDtParamMap = DataRowImpl.create();
			writeMesPgmDtParamMap.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
			writeMesPgmDtParamMap.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
			writeMesPgmDtParamMap.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
			writeMesPgmDtParamMap.setObject(KEY_SKIP_IDX, skipIdx);
			writeMesPgmDtParamMap.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
			writeMesPgmDtParamMap.setObject(KEY_REF_LIST_IDX, refListIdx);
			writeMesPgmDtParamMap.setObject(KEY_QUANTITY_IDX, quantityIdx);

			// Top rows are written before Bottom rows, and each side is joined only with its own
			// placement map. Both sides share one set of column positions, taken from the last
			// feeder-setup block parsed.
			writeMesPgmDt(bListTop, dicPlaceTopMap, writeMesPgmDtParamMap, errorMsgList, resultFormList);
			writeMesPgmDt(bListBot, dicPlaceBotMap, writeMesPgmDtParamMap, errorMsgList, resultFormList);
		}

		// Result rows and error rows are returned together, so valid feeders still give rows while
		// the others are reported.
		finalResult.addResultList(resultFormList);
		finalResult.addErrorList(errorMsgList);
		return finalResult;
	}

	/**
	 * 迭代添加Aa列表
	 *
	 * @param iteratorToAddAaListParamMap iteratorToAddAaListParamMap
	 * @param aOffSet aOffSet
	 * @param errorMsgList errorMsgList
	 * @param fStream fStream
	 * @return DataRow
	 */
	private DataRow iteratorToAddAaList(DataRow iteratorToAddAaListParamMap, int aOffSet, List<DataRow> errorMsgList, byte[] fStream) {
		// On a MODEL_LIST match, splits the block body into entries, adds every second entry to
		// devList and returns the offset after the block together with the body bytes. With no
		// match, only the offset moved 10 bytes on is returned. aList is cleared and refilled from
		// this block, while devList is appended to.
		debug("method:[{}] begin", "iteratorToAddAList");
		DataRow resultMap = DataRowImpl.create();
		List<String> aList = (List)iteratorToAddAaListParamMap.getObject(KEY_A_LIST, ArrayList.class);
		List<String> devList = (List)iteratorToAddAaListParamMap.getObject(KEY_DEV_LIST, ArrayList.class);
		String flgModelList = iteratorToAddAaListParamMap.getString(KEY_FLG_MODEL_LIST);
		ListObjDto<Byte> buffer2ObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet,
				50, fStream, true);
		List<Byte> buffer2 = buffer2ObjForm.getList();
		int rCnt = buffer2ObjForm.getRealLength();
		// 转换为十六进制字符串
		String buffer26Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(6)), 2, '0');
		byte buffer27 = buffer2.get(7);
		byte buffer28 = buffer2.get(8);
		byte buffer29 = buffer2.get(9);
		byte buffer210 = buffer2.get(10);
		byte buffer211 = buffer2.get(11);
		byte buffer212 = buffer2.get(12);
		byte buffer213 = buffer2.get(13);
		byte buffer214 = buffer2.get(14);
		byte buffer215 = buffer2.get(15);
		byte buffer216 = buffer2.get(16);

		// 0x0A 0x4D 0x4F 0x44 0x45 0x4C 0x5F 0x4C 0x49 0x53 0x54 转换成数字分别是 10 77 79 68 69 76 95 76 73 83 84，即长度10的MODEL_LIST
		if (StringUtils.equalsIgnoreCase(buffer26Hex, "0A")
				&& buffer27 == 77 && buffer28 == 79 && buffer29 == 68 && buffer210 == 69
				&& buffer211 == 76 && buffer212 == 95 && buffer213 == 76 && buffer214 == 73
				&& buffer215 == 83 && buffer216 == 84) {
			// 块长度
			int rCnt2 = FujiCommonMethod.getLongValue(buffer2, 2, 4);

			// The body is read from 12 bytes past the header, because the offset is moved by 6
			// here and the read adds 6 more. Example: a header at 100 with length 40 reads bytes
			// 112 to 151, and the offset returned is 106 + 40 = 146.
			aOffSet += 6;
			// Clamped against what is left in fStream from the body start, and raised to at least
			// 2 bytes.
			rCnt2 = limitBlockLength(rCnt2, aOffSet + 6, fStream);

			int min = 0;
			int k = 0;
			aList.clear();
			String aStr = "";
			buffer2ObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet + 6, rCnt2, fStream, true);
			buffer2 = buffer2ObjForm.getList();
			rCnt = buffer2ObjForm.getRealLength();
			// min guards against the read returning fewer bytes than requested near the end of the
			// data.
			min = IntStream.of(rCnt2, buffer2.size()).min().getAsInt();
			while (k <= min - 1) {
				// 转换为十六进制字符串
				String buffer2kHex = StringUtils.leftPad(Integer.toHexString(buffer2.get(k)), 2, '0');
				// 转换成数字是 64
				if (StringUtils.equalsIgnoreCase(buffer2kHex, "40")) {
					// 0x40 closes the current entry. The byte after it is consumed as well, so two
					// bytes are used up.
					aList.add(aStr);
					aStr = "";
					k += 2;
				// 转换成数字是 79 或 10
				} else if (StringUtils.equalsIgnoreCase(buffer2kHex, "4F")
						|| StringUtils.equalsIgnoreCase(buffer2kHex, "0A")) {
					// 0x4F and 0x0A bytes are dropped instead of being added to the entry text.
					k++;
				} else {
					// Every other byte becomes one char. Because of sign extension, a byte above
					// 0x7F maps into U+FF80 to U+FFFF and not to its Latin-1 character.
					aStr = aStr + (char)buffer2.get(k).byteValue();
					k++;
				}
			}
			// 判断字符串是否为空
			if (!StringUtils.isEmpty(aStr)) {
				aList.add(aStr);
			}
			// 添加 实际生产的型号 到devList
			for (int i = 1; i <= aList.size() - 1; i++) {
				if (i % 2 == 1) {
					devList.add(aList.get(i));
				}
			}

			// The count covers every entry in devList. When it is zero, the error is added and an
			// empty result is returned, which parseAtt turns into an immediate return.
			if (devList.size() == 0) {
				String errMsg = messageHelper.getAsFormat("smt.msg.0843", new Object[0]);
				DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code", "SMT0843");
				errRow.setObject("msg", errMsg);
				errorMsgList.add(errRow);
				return resultMap;
			}

			flgModelList = "y";
			aOffSet += rCnt2;
			resultMap.setObject(KEY_DEV_LIST, devList);
			resultMap.setObject(KEY_FLG_MODEL_LIST, flgModelList);
			resultMap.setObject(KEY_AOFFSET, aOffSet);

			// The returned buffer2 is the body read above, not the header window. The
			// machine-config helper later takes its byte 6 as the model-name length.
			resultMap.setObject(KEY_BUFFER2, buffer2);
			debug("method:[{}] complete", "iteratorToAddAList");
			return resultMap;
		}
		// Not a MODEL_LIST block: move 10 bytes on and leave the flag at "n", so the next 11 02
		// header is tried as a model list again.
		aOffSet = aOffSet + 10;
		resultMap.setObject(KEY_AOFFSET, aOffSet);
		return resultMap;
	}

	/**
	 * 迭代改变FlagMachineConfig值
	 *
	 * @param iteratorToChangeFlgMachineConfigValueParamMap iteratorToChangeFlgMachineConfigValueParamMap
	 * @param aOffSet aOffSet
	 * @param buffer1Hex buffer1Hex
	 * @param fStream fStream
	 * @return DataRow
	 */
	private DataRow iteratorToChangeFlgMachineConfigValue(DataRow iteratorToChangeFlgMachineConfigValueParamMap, int aOffSet, String buffer1Hex, byte[] fStream) {
		// Reads the model name of a machine-config block. When that name is in devList and the
		// MACHINECONFIG name follows it, marks Top for header 70 11 or Bottom for 70 12 as the
		// side of the next feeder setup. In every case it advances 10 bytes and returns the model
		// name read.
		debug("method:[{}] begin", "iteratorToChangeFlgMachineConfigValue");
		DataRow resultMap = DataRowImpl.create();
		List<Byte> buffer2 = (List)iteratorToChangeFlgMachineConfigValueParamMap.getObject(KEY_BUFFER2, ArrayList.class);
		List<String> devList = (List)iteratorToChangeFlgMachineConfigValueParamMap.getObject(KEY_DEV_LIST, ArrayList.class);
		String flgMachineConfigTop = iteratorToChangeFlgMachineConfigValueParamMap.getString(KEY_FLG_MACHINE_CONFIG_TOP);
		String flgMachineConfigBot = iteratorToChangeFlgMachineConfigValueParamMap.getString(KEY_FLG_MACHINE_CONFIG_BOT);
		// 型号名从第7个字节开始，长度取上一次buffer2的第6个字节
		int i = 7 + buffer2.get(6).byteValue();
		// A fixed 50-byte window bounds both the model name and the check that follows; anything
		// past byte 49 is not looked at.
		ListObjDto<Byte> buffer2ObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet, 50, fStream, true);
		buffer2 = buffer2ObjForm.getList();
		buffer2ObjForm.getRealLength();
		// 取出型号名
		String devStr = "";
		// k < buffer2.size() stops at the end of a short window, so a cut-off name is used as far
		// as it goes.
		for (int k = 7; k <= i - 1 && k < buffer2.size(); k++) {
			devStr += (char)buffer2.get(k).byteValue();
		}
		String devStrFinal = devStr;
		// Model names are compared without regard to case.
		Optional<String> findAny = devList.stream().filter(x -> StringUtils.equalsIgnoreCase(x, devStrFinal)).findAny();
		// i + 19 must lie inside the window, because bytes i to i + 19 are inspected: the two
		// header bytes at i, the name length at i + 6 and the thirteen name bytes at i + 7 to i +
		// 19. i >= 0 covers a negative length byte.
		if (findAny.isPresent() && i >= 0 && i + 19 < buffer2.size()) {
			String buffer2iHex = StringUtils.leftPad(Integer.toHexString(buffer2.get(i)), 2, '0');
			String buffer2i1Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(i + 1)), 2, '0');
			String buffer2i6Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(i + 6)), 2, '0');
			byte buffer2i7 = buffer2.get(i + 7);
			byte buffer2i8 = buffer2.get(i + 8);
			byte buffer2i9 = buffer2.get(i + 9);
			byte buffer2i10 = buffer2.get(i + 10);
			byte buffer2i11 = buffer2.get(i + 11);
			byte buffer2i12 = buffer2.get(i + 12);
			byte buffer2i13 = buffer2.get(i + 13);
			byte buffer2i14 = buffer2.get(i + 14);
			byte buffer2i15 = buffer2.get(i + 15);
			byte buffer2i16 = buffer2.get(i + 16);
			byte buffer2i17 = buffer2.get(i + 17);
			byte buffer2i18 = buffer2.get(i + 18);
			byte buffer2i19 = buffer2.get(i + 19);

			//检测是否是10 00块头下长度0D的MACHINECONFIG
			//7011对应TOP，7012对应BOT
			if (StringUtils.equalsIgnoreCase(buffer2iHex, "10") && StringUtils.equalsIgnoreCase(buffer2i1Hex, "00")
					&& StringUtils.equalsIgnoreCase(buffer2i6Hex, "0D") && buffer2i7 == 77 && buffer2i8 == 65
					&& buffer2i9 == 67 && buffer2i10 == 72 && buffer2i11 == 73 && buffer2i12 == 78
					&& buffer2i13 == 69 && buffer2i14 == 67 && buffer2i15 == 79 && buffer2i16 == 78
					&& buffer2i17 == 70 && buffer2i18 == 73 && buffer2i19 == 71) {
				// Flagging one side clears the other, so after a match at most one flag is "y".
				if (StringUtils.equalsIgnoreCase(buffer1Hex, "11")) {
					flgMachineConfigTop = "y";
					flgMachineConfigBot = "n";
				} else {
					flgMachineConfigTop = "n";
					flgMachineConfigBot = "y";
				}
				// The flags are only put into the result on a match.
				resultMap.setObject(KEY_FLG_MACHINE_CONFIG_TOP, flgMachineConfigTop);
				resultMap.setObject(KEY_FLG_MACHINE_CONFIG_BOT, flgMachineConfigBot);
			}
		}
		// The offset moves 10 bytes whether or not the block matched; the remaining bytes are then
		// met by parseAtt's header scan.
		aOffSet = aOffSet + 10;
		resultMap.setObject(KEY_AOFFSET, aOffSet);
		resultMap.setObject(KEY_DEV_STR, devStr);
		debug("method:[{}] complete", "iteratorToChangeFlgMachineConfigValue");
		return resultMap;
	}

	/**
	 * 迭代获取FeederSetup
	 *
	 * @param iteratorToGetFeedersetupParamMap iteratorToGetFeedersetupParamMap
	 * @param aOffSet aOffSet
	 * @param fStream fStream
	 * @return DataRow
	 */
	private DataRow iteratorToGetFeedersetup(DataRow iteratorToGetFeedersetupParamMap, int aOffSet, byte[] fStream) {
		// Handles an 11 02 block once the model list has been read. If no side is flagged, the
		// whole block is skipped by its stated length. Otherwise a block named FEEDERSETUP is
		// grown to the next 11 02 header, parsed for the flagged side, and that side's flag is
		// cleared. Any other block moves the offset by 10 and returns only that.
		debug("method:[{}] begin", "iteratorToGetFeedersetup");
		DataRow resultMap = DataRowImpl.create();
		String flgMachineConfigTop = iteratorToGetFeedersetupParamMap.getString(KEY_FLG_MACHINE_CONFIG_TOP);
		String flgMachineConfigBot = iteratorToGetFeedersetupParamMap.getString(KEY_FLG_MACHINE_CONFIG_BOT);

		List<String> bListTop = (List)iteratorToGetFeedersetupParamMap.getObject(KEY_B_LIST_TOP, ArrayList.class);
		List<String> bListBot = (List)iteratorToGetFeedersetupParamMap.getObject(KEY_B_LIST_BOT, ArrayList.class);
		String devStr = iteratorToGetFeedersetupParamMap.getString(KEY_DEV_STR);
		int feederIdIdx = iteratorToGetFeedersetupParamMap.getInt(KEY_FEEDER_ID_IDX);
		int unitPosIdIdx = iteratorToGetFeedersetupParamMap.getInt(KEY_UNIT_POS_ID_IDX);
		int partNumberIdx = iteratorToGetFeedersetupParamMap.getInt(KEY_PART_NUMBER_IDX);
		int skipIdx = iteratorToGetFeedersetupParamMap.getInt(KEY_SKIP_IDX);
		int feederNameIdx = iteratorToGetFeedersetupParamMap.getInt(KEY_FEEDER_NAME_IDX);
		int refListIdx = iteratorToGetFeedersetupParamMap.getInt(KEY_REF_LIST_IDX);
		int quantityIdx = iteratorToGetFeedersetupParamMap.getInt(KEY_QUANTITY_IDX);

		ListObjDto<Byte> buffer2ObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet, 50, fStream, true);
		List<Byte> buffer2 = buffer2ObjForm.getList();
		int rCnt = buffer2ObjForm.getRealLength();
		//块长度
		int rCnt2 = FujiCommonMethod.getLongValue(buffer2, 2, 4);
		// The stated length is clamped to the bytes left from the block start and raised to at
		// least 2.
		rCnt2 = limitBlockLength(rCnt2, aOffSet, fStream);
		// TOP和BOT都未标识时跳过该块
		boolean tmpBoolFlgMachineConfigIsN = (StringUtils.equals(flgMachineConfigTop, "n")) && (StringUtils.equals(flgMachineConfigBot, "n"));
		// With neither flag set, the block is skipped by its stated length without checking its
		// name.
		if (tmpBoolFlgMachineConfigIsN) {
			aOffSet = aOffSet + rCnt2;
			resultMap.setObject(KEY_AOFFSET, aOffSet);
			return resultMap;
		} else {
			// 转换为十六进制字符串
			String buffer26Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(6)), 2, '0');
			byte buffer27 = buffer2.get(7);
			byte buffer28 = buffer2.get(8);
			byte buffer29 = buffer2.get(9);
			byte buffer210 = buffer2.get(10);
			byte buffer211 = buffer2.get(11);
			byte buffer212 = buffer2.get(12);
			byte buffer213 = buffer2.get(13);
			byte buffer214 = buffer2.get(14);
			byte buffer215 = buffer2.get(15);
			byte buffer216 = buffer2.get(16);
			byte buffer217 = buffer2.get(17);
			//判断是否是长度0B的FEEDERSETUP标识
			if (StringUtils.equalsIgnoreCase(buffer26Hex, "0B")
					&& buffer27 == 70 && buffer28 == 69 && buffer29 == 69 && buffer210 == 68
					&& buffer211 == 69 && buffer212 == 82 && buffer213 == 83 && buffer214 == 69
					&& buffer215 == 84 && buffer216 == 85 && buffer217 == 80) {
				String buffer0Hex = null;
				String buffer1Hex = null;
				//向后查找下一个11 02块头，确定本块长度
				do {
					//取2个字节检测
					ListObjDto<Byte> bufferObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet + rCnt2, 2, fStream, true);
					List<Byte> buffer = bufferObjForm.getList();
					rCnt = bufferObjForm.getRealLength();
					// Reaching the end of fStream also ends the search, so the block then runs to
					// the end of the data.
					if (rCnt < 2) {
						break;
					}
					// 转换为十六进制字符串
					buffer0Hex = StringUtils.leftPad(Integer.toHexString(buffer.get(0)), 2, '0');
					buffer1Hex = StringUtils.leftPad(Integer.toHexString(buffer.get(1)), 2, '0');
					if (StringUtils.equalsIgnoreCase(buffer0Hex, "11") && StringUtils.equalsIgnoreCase(buffer1Hex, "02")) {
						break;
					}
					// Grows one byte at a time. Example: a stated length of 200 with the next 11
					// 02 header at block start + 230 ends with rCnt2 = 230.
					rCnt2++;
				} while (rCnt != 0 && !(rCnt == 0 && StringUtils.equalsIgnoreCase(buffer0Hex, "11") && StringUtils.equalsIgnoreCase(buffer1Hex, "02")));
				//取出整个FEEDERSETUP块
				buffer2ObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet, rCnt2, fStream, true);
				buffer2 = buffer2ObjForm.getList();
				rCnt = buffer2ObjForm.getRealLength();
				// 按TOP/BOT分别解析feeder设置
				if (StringUtils.equals(flgMachineConfigTop, "y")) {

					// rCnt2 also limits how far getFeederSetup scans, even if the read returned
					// more bytes.
					DataRow getFeederSetupResultMap = getFeederSetup(buffer2, bListTop, "TOP", devStr, rCnt2);
					feederIdIdx = getFeederSetupResultMap.getInt(KEY_FEEDER_ID_IDX);
					unitPosIdIdx = getFeederSetupResultMap.getInt(KEY_UNIT_POS_ID_IDX);
					partNumberIdx = getFeederSetupResultMap.getInt(KEY_PART_NUMBER_IDX);
					skipIdx = getFeederSetupResultMap.getInt(KEY_SKIP_IDX);
					feederNameIdx = getFeederSetupResultMap.getInt(KEY_FEEDER_NAME_IDX);
					refListIdx = getFeederSetupResultMap.getInt(KEY_REF_LIST_IDX);
					quantityIdx = getFeederSetupResultMap.getInt(KEY_QUANTITY_IDX);

					// Clearing the flag means another FEEDERSETUP block is skipped until a new
					// machine-config header flags a side.
					flgMachineConfigTop = "n";
				} else if (StringUtils.equals(flgMachineConfigBot, "y")) {

					DataRow getFeederSetupResultMap = getFeederSetup(buffer2, bListBot, "BOT", devStr, rCnt2);
					feederIdIdx = getFeederSetupResultMap.getInt(KEY_FEEDER_ID_IDX);
					unitPosIdIdx = getFeederSetupResultMap.getInt(KEY_UNIT_POS_ID_IDX);
					partNumberIdx = getFeederSetupResultMap.getInt(KEY_PART_NUMBER_IDX);
					skipIdx = getFeederSetupResultMap.getInt(KEY_SKIP_IDX);
					feederNameIdx = getFeederSetupResultMap.getInt(KEY_FEEDER_NAME_IDX);
					refListIdx = getFeederSetupResultMap.getInt(KEY_REF_LIST_IDX);
					quantityIdx = getFeederSetupResultMap.getInt(KEY_QUANTITY_IDX);

					flgMachineConfigBot = "n";
				}
				// The offset jumps to the 11 02 header found above, or to the end of the data.
				aOffSet += rCnt2;
				resultMap.setObject(KEY_AOFFSET, aOffSet);
				resultMap.setObject(KEY_FLG_MACHINE_CONFIG_TOP, flgMachineConfigTop);
				resultMap.setObject(KEY_FLG_MACHINE_CONFIG_BOT, flgMachineConfigBot);
				resultMap.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
				resultMap.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
				resultMap.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
				resultMap.setObject(KEY_SKIP_IDX, skipIdx);
				resultMap.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
				resultMap.setObject(KEY_REF_LIST_IDX, refListIdx);
				resultMap.setObject(KEY_QUANTITY_IDX, quantityIdx);
				return resultMap;
			}
		}
		aOffSet = aOffSet + 10;
		resultMap.setObject(KEY_AOFFSET, aOffSet);
		return resultMap;
	}

	/**
	 * 迭代器当Buffer0==11 && Buffer1==00时调用
	 *
	 * @param iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap
	 * @param aOffSet aOffSet
	 * @param fStream fStream
	 * @return DataRow
	 */
	private DataRow iteratorWhenBuffer0Is11AndBuffer1Is00(DataRow iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap, int aOffSet, byte[] fStream) {
		// Handles an 11 00 block that may open a placement section. A Top label (length 3) or
		// Bottom label (length 6) is followed directly by a 12 02 PLACEMENT block. That block is
		// grown to the next 12 02 header and parsed into the side's map. Each side is read at most
		// once, and once both are read every later 11 00 block is skipped. Unmatched blocks move
		// the offset 10 bytes on.
		debug("method:[{}] begin", "iteratorWhenBuffer0Is11AndBuffer1Is00");
		DataRow resultMap = DataRowImpl.create();
		// A key that is missing or empty counts as -1, meaning the column is unknown.
		int idIdx = iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.existsAndNotEmpty(KEY_ID_IDX) ? iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.getInt(KEY_ID_IDX) : -1;
		int gsqscIdx = iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.existsAndNotEmpty(KEY_GSQSC_IDX) ? iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.getInt(KEY_GSQSC_IDX) : -1;
		int feederIdIdx = iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.existsAndNotEmpty(KEY_FEEDER_ID_IDX) ? iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.getInt(KEY_FEEDER_ID_IDX) : -1;
		int unitPosIdIdx = iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.existsAndNotEmpty(KEY_UNIT_POS_ID_IDX) ? iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.getInt(KEY_UNIT_POS_ID_IDX) : -1;
		int partNumberIdx = iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.existsAndNotEmpty(KEY_PART_NUMBER_IDX) ? iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.getInt(KEY_PART_NUMBER_IDX) : -1;
		int skipIdx = iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.existsAndNotEmpty(KEY_SKIP_IDX) ? iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.getInt(KEY_SKIP_IDX) : -1;
		int feederNameIdx = iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.existsAndNotEmpty(KEY_FEEDER_NAME_IDX) ? iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.getInt(KEY_FEEDER_NAME_IDX) : -1;
		int refListIdx = iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.existsAndNotEmpty(KEY_REF_LIST_IDX) ? iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.getInt(KEY_REF_LIST_IDX) : -1;
		int quantityIdx = iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.existsAndNotEmpty(KEY_QUANTITY_IDX) ? iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.getInt(KEY_QUANTITY_IDX) : -1;
		List<String> aList = (List)iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.getObject(KEY_A_LIST, ArrayList.class);
		String flgPlace = iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.getString(KEY_FLG_PLACE);
		String flgPlaceTop = iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.getString(KEY_FLG_PLACE_TOP);
		String flgPlaceBot = iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.getString(KEY_FLG_PLACE_BOT);
		Map<String, String> dicPlaceTopMap = (Map)iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.getObject(KEY_DIC_PLACE_TOP_MAP, HashMap.class);
		Map<String, String> dicPlaceBotMap = (Map)iteratorWhenBuffer0Is11AndBuffer1Is00ParamMap.getObject(KEY_DIC_PLACE_BOT_MAP, HashMap.class);
		// Both sections are done, so this header is passed over without reading it.
		if (StringUtils.equals(flgPlace, "y")) {
			aOffSet += 10;
			resultMap.setObject(KEY_AOFFSET, aOffSet);
			return resultMap;
		}
		// 取50个字节
		ListObjDto<Byte> buffer2ObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet, 50, fStream, true);
		List<Byte> buffer2 = buffer2ObjForm.getList();
		int rCnt = buffer2ObjForm.getRealLength();
		// 转换为十六进制字符串
		String buffer26Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(6)), 2, '0');
		byte buffer27 = buffer2.get(7);
		byte buffer28 = buffer2.get(8);
		byte buffer29 = buffer2.get(9);
		// Top is only checked while its flag is "n", so a second Top section falls through to the
		// Bottom check and then to the 10-byte skip.
		boolean tmpBool = StringUtils.equals(flgPlaceTop, "n") && StringUtils.equalsIgnoreCase(buffer26Hex, "03")
				&& buffer27 == 84 && buffer28 == 111 && buffer29 == 112;
		//检测长度03的Top
		if (tmpBool) {
			// 转换为十六进制字符串
			String buffer210Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(10)), 2, '0');
			String buffer211Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(11)), 2, '0');
			String buffer216Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(16)), 2, '0');
			byte buffer217 = buffer2.get(17);
			byte buffer218 = buffer2.get(18);
			byte buffer219 = buffer2.get(19);
			byte buffer220 = buffer2.get(20);
			byte buffer221 = buffer2.get(21);
			byte buffer222 = buffer2.get(22);
			byte buffer223 = buffer2.get(23);
			byte buffer224 = buffer2.get(24);
			byte buffer225 = buffer2.get(25);
			// 检测12 02块头下长度09的PLACEMENT
			if (StringUtils.equalsIgnoreCase(buffer210Hex, "12")
					&& StringUtils.equalsIgnoreCase(buffer211Hex, "02")
					&& StringUtils.equalsIgnoreCase(buffer216Hex, "09")
					&& buffer217 == 80 && buffer218 == 76 && buffer219 == 65 && buffer220 == 67
					&& buffer221 == 69 && buffer222 == 77 && buffer223 == 69 && buffer224 == 78
					&& buffer225 == 84) {
				// The length comes from the embedded header, but it is counted and clamped from
				// aOffSet, the start of the 11 00 block.
				int rCnt2 = FujiCommonMethod.getLongValue(buffer2, 12, 4);
				rCnt2 = limitBlockLength(rCnt2, aOffSet, fStream);
				do {
					// Grows rCnt2 one byte at a time until the bytes at aOffSet + rCnt2 are 12 02
					// or the data runs out.
					ListObjDto<Byte> bufferObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet + rCnt2, 2, fStream, true);
					List<Byte> buffer = bufferObjForm.getList();
					rCnt = bufferObjForm.getRealLength();
					if (rCnt != 2) {
						break;
					}
					// 转换为十六进制字符串
					String buffer0Hex = StringUtils.leftPad(Integer.toHexString(buffer.get(0)), 2, '0');
					String buffer1Hex = StringUtils.leftPad(Integer.toHexString(buffer.get(1)), 2, '0');
					if (StringUtils.equalsIgnoreCase(buffer0Hex, "12")
							&& StringUtils.equalsIgnoreCase(buffer1Hex, "02")) {
						break;
					}
					rCnt2++;
				} while (rCnt != 0 && rCnt == 2);
				// The span from the 11 00 header onward goes to getPlacement, which starts at byte
				// 26 for TOP, just past the PLACEMENT name (10 + 16).
				buffer2ObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet, rCnt2, fStream, true);
				buffer2 = buffer2ObjForm.getList();
				rCnt = buffer2ObjForm.getRealLength();

				DataRow getPlacementParamMap = DataRowImpl.create();
				getPlacementParamMap.setObject(KEY_ID_IDX, idIdx);
				getPlacementParamMap.setObject(KEY_GSQSC_IDX, gsqscIdx);
				getPlacementParamMap.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
				getPlacementParamMap.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
				getPlacementParamMap.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
				getPlacementParamMap.setObject(KEY_SKIP_IDX, skipIdx);
				getPlacementParamMap.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
				getPlacementParamMap.setObject(KEY_REF_LIST_IDX, refListIdx);
				getPlacementParamMap.setObject(KEY_QUANTITY_IDX, quantityIdx);
				// getPlacement adds entries to dicPlaceTopMap and returns the field names it
				// found, which replace aList.
				DataRow getPlacementResultMap = getPlacement(buffer2, dicPlaceTopMap, "TOP", rCnt2, getPlacementParamMap);
				aList = (List)getPlacementResultMap.getObject(KEY_A_LIST, ArrayList.class);
				flgPlaceTop = "y";
				// The offset moves past the parsed span, to the next 12 02 header or the end of
				// the data.
				aOffSet += rCnt2;
				boolean tmpBoolTopAndBot = StringUtils.equals(flgPlaceTop, "y") && StringUtils.equals(flgPlaceBot, "y");
				if (tmpBoolTopAndBot) {
					flgPlace = "y";
				}
			} else {
				aOffSet = aOffSet + 10;
				resultMap.setObject(KEY_AOFFSET, aOffSet);
				return resultMap;
			}
		} else {
			// The Bottom label takes 6 bytes at 7 to 12. The PLACEMENT header is then at 13, its
			// length at 15 to 18, its name length at 19 and its name at 20 to 28, so getPlacement
			// with BOT starts at 29.
			byte buffer210 = buffer2.get(10);
			byte buffer211 = buffer2.get(11);
			byte buffer212 = buffer2.get(12);
			boolean tmpBoolFlgPlaceBot = StringUtils.equals(flgPlaceBot, "n") && StringUtils.equalsIgnoreCase(buffer26Hex, "06")
					&& buffer27 == 66 && buffer28 == 111 && buffer29 == 116
					&& buffer210 == 116 && buffer211 == 111 && buffer212 == 109;
			//检测长度06的Bottom
			if (tmpBoolFlgPlaceBot) {
				// 转换为十六进制字符串
				String buffer213Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(13)), 2, '0');
				String buffer214Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(14)), 2, '0');
				String buffer219Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(19)), 2, '0');
				byte buffer220 = buffer2.get(20);
				byte buffer221 = buffer2.get(21);
				byte buffer222 = buffer2.get(22);
				byte buffer223 = buffer2.get(23);
				byte buffer224 = buffer2.get(24);
				byte buffer225 = buffer2.get(25);
				byte buffer226 = buffer2.get(26);
				byte buffer227 = buffer2.get(27);
				byte buffer228 = buffer2.get(28);
				if (StringUtils.equalsIgnoreCase(buffer213Hex, "12")
						&& StringUtils.equalsIgnoreCase(buffer214Hex, "02")
						&& StringUtils.equalsIgnoreCase(buffer219Hex, "09")
						&& buffer220 == 80 && buffer221 == 76 && buffer222 == 65
						&& buffer223 == 67 && buffer224 == 69 && buffer225 == 77
						&& buffer226 == 69 && buffer227 == 78 && buffer228 == 84) {
					int rCnt2 = FujiCommonMethod.getLongValue(buffer2, 15, 4);
					rCnt2 = limitBlockLength(rCnt2, aOffSet, fStream);
					do {
						ListObjDto<Byte> bufferObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet + rCnt2, 2, fStream, true);
						List<Byte> buffer = bufferObjForm.getList();
						rCnt = bufferObjForm.getRealLength();
						if (rCnt < 2) {
							break;
						}
						String buffer0Hex = StringUtils.leftPad(Integer.toHexString(buffer.get(0)), 2, '0');
						String buffer1Hex = StringUtils.leftPad(Integer.toHexString(buffer.get(1)), 2, '0');
						if (StringUtils.equalsIgnoreCase(buffer0Hex, "12")
								&& StringUtils.equalsIgnoreCase(buffer1Hex, "02")) {
							break;
						}
						rCnt2++;
					} while (rCnt != 0 && rCnt == 2);
					buffer2ObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet, rCnt2, fStream, true);
					buffer2 = buffer2ObjForm.getList();
					rCnt = buffer2ObjForm.getRealLength();

					DataRow getPlacementParamMap = DataRowImpl.create();
					getPlacementParamMap.setObject(KEY_ID_IDX, idIdx);
					getPlacementParamMap.setObject(KEY_GSQSC_IDX, gsqscIdx);
					getPlacementParamMap.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
					getPlacementParamMap.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
					getPlacementParamMap.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
					getPlacementParamMap.setObject(KEY_SKIP_IDX, skipIdx);
					getPlacementParamMap.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
					getPlacementParamMap.setObject(KEY_REF_LIST_IDX, refListIdx);
					getPlacementParamMap.setObject(KEY_QUANTITY_IDX, quantityIdx);
					DataRow getPlacementResultMap = getPlacement(buffer2, dicPlaceBotMap, "BOT", rCnt2, getPlacementParamMap);
					aList = (List)getPlacementResultMap.getObject(KEY_A_LIST, ArrayList.class);
					flgPlaceBot = "y";
					aOffSet += rCnt;
					boolean tmpBoolBotTop = StringUtils.equals(flgPlaceTop, "y") && StringUtils.equals(flgPlaceBot, "y");
					if (tmpBoolBotTop) {
						flgPlace = "y";
					}
				} else {
					aOffSet = aOffSet + 10;
					resultMap.setObject(KEY_AOFFSET, aOffSet);
					return resultMap;
				}
			} else {
				aOffSet = aOffSet + 10;
				resultMap.setObject(KEY_AOFFSET, aOffSet);
				return resultMap;
			}
		}
		// The full state is returned only after a placement section was read; the skip paths above
		// return only the offset.
		resultMap.setObject(KEY_AOFFSET, aOffSet);
		resultMap.setObject(KEY_A_LIST, aList);
		resultMap.setObject(KEY_DIC_PLACE_TOP_MAP, dicPlaceTopMap);
		resultMap.setObject(KEY_DIC_PLACE_BOT_MAP, dicPlaceBotMap);
		resultMap.setObject(KEY_FLG_PLACE_TOP, flgPlaceTop);
		resultMap.setObject(KEY_FLG_PLACE_BOT, flgPlaceBot);
		resultMap.setObject(KEY_FLG_PLACE, flgPlace);
		debug("method:[{}] complete", "iteratorWhenBuffer0Is11AndBuffer1Is00");
		return resultMap;
	}

	/**
	 * 迭代器当Buffer0==12 && Buffer1==02时调用
	 *
	 * @param iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap    paramMap
	 * @param aOffSet   a_off_set
	 * @param buffer0Hex    buffer0Hex
	 * @param buffer1Hex    buffer1Hex
	 * @param fStream    fStream
	 * @return DataRow
	 */
	private DataRow iteratorWhenBuffer0Is12AndBuffer1Is02(DataRow iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap, int aOffSet, String buffer0Hex, String buffer1Hex, byte[] fStream) {
		// Handles a 12 02 header met directly by the main loop. When bytes 6 to 15 name a
		// PLACEMENT block, the block is grown to the next 12 02 header and the ID count is raised
		// by one. The block then goes to the Top map when the count is 1 and to the Bottom map for
		// any higher count. Other blocks move the offset 10 bytes and return no ID, so the
		// caller's count is kept.
		debug("method:[{}] begin", "iteratorWhenBuffer0Is12AndBuffer1Is02");
		DataRow resultMap = DataRowImpl.create();
		int idIdx = iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.getInt(KEY_ID_IDX);
		int gsqscIdx = iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.getInt(KEY_GSQSC_IDX);
		int feederIdIdx = iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.getInt(KEY_FEEDER_ID_IDX);
		int unitPosIdIdx = iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.getInt(KEY_UNIT_POS_ID_IDX);
		int partNumberIdx = iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.getInt(KEY_PART_NUMBER_IDX);
		int skipIdx = iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.getInt(KEY_SKIP_IDX);
		int feederNameIdx = iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.getInt(KEY_FEEDER_NAME_IDX);
		int refListIdx = iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.getInt(KEY_REF_LIST_IDX);
		int quantityIdx = iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.getInt(KEY_QUANTITY_IDX);
		Map<String, String> dicPlaceTopMap = (Map)iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.getObject(KEY_DIC_PLACE_TOP_MAP, HashMap.class);
		Map<String, String> dicPlaceBotMap = (Map)iteratorWhenBuffer0Is12AndBuffer1Is02ParamMap.getObject(KEY_DIC_PLACE_BOT_MAP, HashMap.class);
		List<Byte> buffer2 = null;
		// The passed buffer0Hex and buffer1Hex are not used for the check; the header is read
		// again from this window and the two parameters are reused below as scratch.
		ListObjDto<Byte> buffer2ObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet, 50, fStream, true);
		buffer2 = buffer2ObjForm.getList();
		int rCnt = buffer2ObjForm.getRealLength();
		String buffer20Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(0)), 2, '0');
		String buffer21Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(1)), 2, '0');
		String buffer26Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(6)), 2, '0');
		byte buffer27 = buffer2.get(7);
		byte buffer28 = buffer2.get(8);
		byte buffer29 = buffer2.get(9);
		byte buffer210 = buffer2.get(10);
		byte buffer211 = buffer2.get(11);
		byte buffer212 = buffer2.get(12);
		byte buffer213 = buffer2.get(13);
		byte buffer214 = buffer2.get(14);
		byte buffer215 = buffer2.get(15);

		// 12 02 ... 09 PLACEMENT
		if (StringUtils.equalsIgnoreCase(buffer20Hex, "12")
				&& StringUtils.equalsIgnoreCase(buffer21Hex, "02")
				&& StringUtils.equalsIgnoreCase(buffer26Hex, "09")
				&& buffer27 == 80 && buffer28 == 76 && buffer29 == 65 && buffer210 == 67
				&& buffer211 == 69 && buffer212 == 77 && buffer213 == 69 && buffer214 == 78
				&& buffer215 == 84) {
			// Length from bytes 2 to 5 of this block, counted from its own header and clamped to
			// the data left.
			int rCnt2 = FujiCommonMethod.getLongValue(buffer2, 2, 4);
			rCnt2 = limitBlockLength(rCnt2, aOffSet, fStream);

			do {
				buffer2ObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet + rCnt2, 2, fStream, true);
				rCnt = buffer2ObjForm.getRealLength();
				if (rCnt != 2) {
					break;
				}
				buffer0Hex = StringUtils.leftPad(Integer.toHexString(buffer2ObjForm.getList().get(0)), 2, '0');
				buffer1Hex = StringUtils.leftPad(Integer.toHexString(buffer2ObjForm.getList().get(1)), 2, '0');
				// Stops as soon as the two bytes at aOffSet + rCnt2 read 12 02 or the data ends;
				// the loop condition repeats that test.
				if ((!(StringUtils.equalsIgnoreCase(buffer0Hex, "12") && StringUtils.equalsIgnoreCase(buffer1Hex, "02"))) && rCnt != 0) {
					rCnt2++;
				} else {
					break;
				}
			} while (rCnt != 0 && !(StringUtils.equalsIgnoreCase(buffer0Hex, "12") && StringUtils.equalsIgnoreCase(buffer1Hex, "02")));
			buffer2ObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet, rCnt2, fStream, true);
			buffer2 = buffer2ObjForm.getList();
			rCnt = buffer2ObjForm.getRealLength();
			idIdx++;
			DataRow getPlacementResultMap = null;

			DataRow getPlacementParamMap = DataRowImpl.create();
			getPlacementParamMap.setObject(KEY_ID_IDX, idIdx);
			getPlacementParamMap.setObject(KEY_GSQSC_IDX, gsqscIdx);
			getPlacementParamMap.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
			getPlacementParamMap.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
			getPlacementParamMap.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
			getPlacementParamMap.setObject(KEY_SKIP_IDX, skipIdx);
			getPlacementParamMap.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
			getPlacementParamMap.setObject(KEY_REF_LIST_IDX, refListIdx);
			getPlacementParamMap.setObject(KEY_QUANTITY_IDX, quantityIdx);
			// Type "1" or "2" is neither TOP nor BOT, so getPlacement starts at byte 16, right
			// after the nine-character PLACEMENT name that begins at byte 7.
			if (idIdx == 1) {
				getPlacementResultMap = getPlacement(buffer2, dicPlaceTopMap, "1", rCnt2, getPlacementParamMap);
			} else {
				getPlacementResultMap = getPlacement(buffer2, dicPlaceBotMap, "2", rCnt2, getPlacementParamMap);
			}
			// Callers keep the maps they passed in, so only the offset and the new count matter
			// from this result.
			aOffSet += rCnt2;
			resultMap.setObject(KEY_AOFFSET, aOffSet);
			resultMap.setObject(KEY_ID_IDX, idIdx);
			resultMap.setObject(KEY_DIC_PLACE_TOP_MAP, dicPlaceTopMap);
			resultMap.setObject(KEY_DIC_PLACE_BOT_MAP, dicPlaceBotMap);
			debug("method:[{}] complete", "iteratorWhenBuffer0Is12AndBuffer1Is02");
			return resultMap;
		}
		aOffSet = aOffSet + 10;
		resultMap.setObject(KEY_AOFFSET, aOffSet);
		return resultMap;
	}

	/**
	 * 仅在"iteratorToGetFeedersetup"迭代器中调用，解析FEEDERSETUP块
	 *
	 * @param abuffer abuffer, FEEDERSETUP块的字节内容
	 * @param feederList feederList, 解析出的feeder行写入此列表
	 * @param aType aType, 字符串类型, 标识机台面板
	 * @param aDevCode aDevCode, 字符串类型, 追加在每行末尾的型号
	 * @param aLen aLen, 块长度
	 * @return DataRow
	 */
	private DataRow getFeederSetup(List<Byte> abuffer, List<String> feederList, String aType, String aDevCode, int aLen) {
		// Walks a FEEDERSETUP block as a tagged stream. 0x30 plus a length byte introduces a field
		// name; 0x48, 0x40 or 0x41 introduces a value; 0x4F after a value ends a row. Field names
		// set the column positions, values are counted per row, and only values in the wanted
		// columns are copied. Each finished row goes into feederList as the "|"-joined values
		// followed by "|" and aDevCode.
		debug("method:[{}] begin", "getFeederSetup");
		DataRow resultMap = DataRowImpl.create();
		int m, n;
		int i, iLen;
		int cnt = 0;
		StringBuilder fStr = new StringBuilder();
		StringBuilder aStr;
		StringBuilder bStr;
		List<String> aList = new ArrayList<>();
		boolean flgField;
		boolean flgValue;
		int feederIdIdx = -1;
		int unitPosIdIdx = -1;
		int partNumberIdx = -1;
		int skipIdx = -1;
		int feederNameIdx = -1;
		int refListIdx = -1;
		int quantityIdx = -1;
		byte abufferm;
		// Scanning stops at aLen even if the buffer is longer, and m stays below limit - 1 because
		// each step looks at m + 1.
		int limit = Math.min(aLen, abuffer.size());
		//扫描起始位置固定为16
		for (m = 16; m < limit - 1; ++m) {
			aStr = new StringBuilder();
			n = m;
			flgField = false;
			abufferm=abuffer.get(m);
			// 转换为十六进制字符串
			String abuffermHex = StringUtils.leftPad(Integer.toHexString(abufferm), 2, '0');
			// 0x30为字段名标识，其后一个字节为字段名长度
			if (StringUtils.equalsIgnoreCase(abuffermHex, "30")) {
				m++;
				// & 0xff reads the length as unsigned, giving 0 to 255.
				iLen = abuffer.get(m) & 0xff;
				// A name that would run past the buffer ends the whole scan, not just this entry.
				if (m + iLen + 1 >= abuffer.size()) {
					break;
				}
				for (i = 1; i <= iLen; ++i) {
					aStr.append((char)abuffer.get(m + i).byteValue());
				}
				m += iLen;
				// 转换为十六进制字符串
				String abufferM1Hex = StringUtils.leftPad(Integer.toHexString(abuffer.get(m + 1)), 2, '0');
				//判断是否是字段名的标识
				if (StringUtils.equalsIgnoreCase(abufferM1Hex, "30")
						|| StringUtils.equalsIgnoreCase(abufferM1Hex, "48")
						|| StringUtils.equalsIgnoreCase(abufferM1Hex, "40")) {
					flgField = true;
				} else {
					m = n;
					aStr = new StringBuilder();
				}
			}
			if (flgField) {
				// Names are upper-cased, and every column position is looked up again after each
				// new name with -1 as the default, so the positions reflect all names seen so far.
				aList.add(aStr.toString().toUpperCase());
				feederIdIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, "FEEDERID", -1);
				unitPosIdIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, "UNITPOSID", -1);
				partNumberIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, "PARTNUMBER", -1);
				skipIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, "SKIP", -1);
				feederNameIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, "FEEDERNAME", -1);
				refListIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, "REFLIST", -1);
				quantityIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, "QUANTITY", -1);
			} else {
				n = m;
				flgValue = false;
				bStr = new StringBuilder();
				abufferm=abuffer.get(m);
				// 转换为十六进制字符串
				abuffermHex = StringUtils.leftPad(Integer.toHexString(abufferm), 2, '0');
				//判断是否是字段值的标识，0x41(65)时长度占两个字节
				if (StringUtils.equalsIgnoreCase(abuffermHex, "48")
						|| StringUtils.equalsIgnoreCase(abuffermHex, "40")
						|| abufferm == 65) {

					m++;
					// After m++, the marker is read again from m - 1 to choose between a one-byte
					// and a two-byte length.
					abufferm=abuffer.get(m-1);
					if (abufferm == 65) {
						if (m + 1 >= abuffer.size()) {
							break;
						}
						// For 0x41 the length takes the two bytes at m and m + 1, and m moves onto
						// the second, so the value always starts at m + 1 for both forms.
						iLen = FujiCommonMethod.getLongValue(abuffer, m, 2);
						m++;
					} else {
						iLen = abuffer.get(m) & 0xff;
					}
					// A negative two-byte length, or a value running past the buffer, ends the
					// scan.
					if (iLen < 0 || m + iLen + 1 >= abuffer.size()) {
						break;
					}
					//判断特定字段顺序后以bStr拼接数据
					if (cnt == feederIdIdx
							|| cnt == unitPosIdIdx
							|| cnt == partNumberIdx
							|| cnt == refListIdx
							|| cnt == skipIdx
							|| cnt == feederNameIdx
							|| cnt == quantityIdx) {
						for (i = 1; i <= iLen; ++i) {
							bStr.append((char)abuffer.get(m + i).byteValue());
						}
					}
					m += iLen;
					//判断下一个字节是否为标识
					abufferm=abuffer.get(m + 1);
					// 转换为十六进制字符串
					abuffermHex = StringUtils.leftPad(Integer.toHexString(abufferm), 2, '0');
					// The value is accepted only if the next byte is another value marker or the
					// row end 0x4F; otherwise m and bStr are reset.
					if (StringUtils.equalsIgnoreCase(abuffermHex, "4F")
							|| StringUtils.equalsIgnoreCase(abuffermHex, "48")
							|| StringUtils.equalsIgnoreCase(abuffermHex, "40")
							|| abufferm == 65) {
						flgValue = true;
					} else {
						m = n;
						bStr = new StringBuilder();
					}
				}
				if (flgValue) {
					cnt++;
					if (cnt == 1) {
						fStr.append(bStr.toString());
					} else {
						//字段值之间用|隔开
						fStr.append("|").append(bStr);
					}
					//0x4F为行结束标识，一行对应一个feeder
					abuffermHex =StringUtils.leftPad(Integer.toHexString(abuffer.get(m + 1)), 2, '0');
					if (StringUtils.equalsIgnoreCase(abuffermHex, "4F")) {
						// "A||C" is stored as "A||C|" plus aDevCode, so the last slot always holds
						// the model. cnt restarts at 0 for the next row.
						feederList.add(fStr + "|" + aDevCode);
						fStr.delete(0, fStr.length());
						cnt = 0;
					}
				}
			}
		}
		// The positions returned are those after the last name in the block, and -1 for names
		// never seen.
		resultMap.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
		resultMap.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
		resultMap.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
		resultMap.setObject(KEY_SKIP_IDX, skipIdx);
		resultMap.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
		resultMap.setObject(KEY_REF_LIST_IDX, refListIdx);
		resultMap.setObject(KEY_QUANTITY_IDX, quantityIdx);
		debug("method:[{}] complete", "getFeederSetup");
		return resultMap;
	}

	/**
	 * 将feeder行列表转换为程序明细行，写入resultFormList
	 *
	 * @param fList fList
	 * @param aDicMap aDicMap
	 * @param writeMesPgmDtParamMap paramMap
	 * @param errorMsgList errorMsgList
	 * @param resultFormList resultFormList
	 */
	private void writeMesPgmDt(List<String> fList, Map<String, String> aDicMap, DataRow writeMesPgmDtParamMap, List<DataRow> errorMsgList, List<DataRow> resultFormList) {
		// Turns a side's feeder rows into result rows, one for each non-empty REFLIST entry. Each
		// row's program device code is first resolved to a line device. Rows that cannot be
		// resolved add an error and are skipped, and rows with an empty part number are skipped
		// without one.
		debug("method:[{}] begin", "writeMesPgmDt");
		int feederIdIdx = writeMesPgmDtParamMap.getInt(KEY_FEEDER_ID_IDX);
		int unitPosIdIdx = writeMesPgmDtParamMap.getInt(KEY_UNIT_POS_ID_IDX);
		int partNumberIdx = writeMesPgmDtParamMap.getInt(KEY_PART_NUMBER_IDX);
		int skipIdx = writeMesPgmDtParamMap.getInt(KEY_SKIP_IDX);
		int feederNameIdx = writeMesPgmDtParamMap.getInt(KEY_FEEDER_NAME_IDX);
		int refListIdx = writeMesPgmDtParamMap.getInt(KEY_REF_LIST_IDX);
		int quantityIdx = writeMesPgmDtParamMap.getInt(KEY_QUANTITY_IDX);

		//ProPrm中的机台映射
		Map<String, String> proPrmDevMapInfo = getProPrmDevMapInfo();
		//当前PlDev的DevCode值
		String devCode = super.getCurrentPlDevRow().getString("dev_code");
		//所有机台的PlDev数据表
		DataTable plDevTable = sourceParam.getObject("pl_dev_table", DataTable.class);

		String aDevCode = null;
		//遍历feeder行
		for (String fListValue : fList) {
			if (StringUtils.isEmpty(fListValue)) {
				continue;
			}
			//以|分隔字段
			String[] cListArr = fListValue.split("\\|", -1);
			int cListLength = cListArr.length;
			// Every position must lie inside the row. A -1 position always passes, which is how a
			// missing quantity column is allowed.
			if (cListLength > feederIdIdx
					&& cListLength > unitPosIdIdx
					&& cListLength > partNumberIdx
					&& cListLength > skipIdx
					&& cListLength > feederNameIdx
					&& cListLength > refListIdx
					&& cListLength > quantityIdx) {
				// 最后一段为编程文件中的型号
				String proDevCode = cListArr[cListArr.length - 1];
				// With a device map configured, every program device code has to appear in it, or
				// SMT0836 is recorded. Without a map, the program code is used as the device code
				// directly.
				if (null != proPrmDevMapInfo && proPrmDevMapInfo.size() > 0) {
					aDevCode = proPrmDevMapInfo.get(proDevCode);
					if (StringUtils.isEmpty(aDevCode)) {
						String errMsg = messageHelper.getAsFormat("smt.msg.0836", new Object[]{proDevCode});
						DataRow errRow = DataRowImpl.create();
						errRow.setObject("msg_code", "SMT0836");
						errRow.setObject("msg", errMsg);
						errorMsgList.add(errRow);
						continue;
					}
					// A mapped code other than the current device must still name a device in
					// pl_dev_table; otherwise SMT0840 is recorded and the row is skipped.
					if (!StringUtils.equalsIgnoreCase(aDevCode, devCode)) {
						//检测PlDev中是否有映射后的机台
						String aDevCodeFinal = aDevCode;
						boolean anyMatch = plDevTable.stream().anyMatch(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), aDevCodeFinal));
						if (!anyMatch) {
							String errMsg = messageHelper.getAsFormat("smt.msg.0840", new Object[]{proDevCode, aDevCode});
							DataRow errRow = DataRowImpl.create();
							errRow.setObject("msg_code", "SMT0840");
							errRow.setObject("msg", errMsg);
							errorMsgList.add(errRow);
							aDevCode = "";
							continue;
						}
					}
				} else {
					aDevCode = proDevCode;
					if (!StringUtils.equalsIgnoreCase(aDevCode, devCode)) {
						String aDevCodeFinal = aDevCode;
						//检测PlDev中是否有编码相同的机台
						boolean anyMatch = plDevTable.stream().anyMatch(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), aDevCodeFinal));
						if (!anyMatch) {
							String errMsg = messageHelper.getAsFormat("smt.msg.0840", new Object[]{proDevCode, devCode});
							DataRow errRow = DataRowImpl.create();
							errRow.setObject("msg_code", "SMT0840");
							errRow.setObject("msg", errMsg);
							errorMsgList.add(errRow);
							aDevCode = "";
							continue;
						}
					}
				}
				// Trimmed only for this test; mtrl_code and verb_code below get the untrimmed
				// value.
				String cListPartNumberStr = StringUtils.trimToEmpty(cListArr[partNumberIdx]);
				if (StringUtils.isEmpty(cListPartNumberStr)) {
					continue;
				}
				String splitChar = String.valueOf('\t');
				// REFLIST holds tab-separated entries, and each non-empty entry becomes its own
				// result row with the same feeder data.
				String[] dListArr = cListArr[refListIdx].split(splitChar, -1);
				if (null != dListArr && dListArr.length > 0) {
					String aPosCode;
					String aStr;
					String aSubCode;

					String bStr;
					for (String dListValue : dListArr) {
						//跳过空位号
						if (StringUtils.isEmpty(dListValue)) {
							continue;
						}
						aStr = cListArr[feederIdIdx];
						// An empty feeder ID gives an empty position and sub_code "1".
						if (StringUtils.isEmpty(aStr)) {
							aPosCode = "";
							aSubCode = "1";
						} else {
							//取得feederid后四位
							bStr = StringUtils.right(aStr, 4);
							//将feederid后四位剪切
							aSubCode = StringUtils.replaceOnce(aStr, bStr, "");
							//由feederid计算站位编码
							aPosCode = getPosCode3(aStr);
						}
						DataRow resultForm = DataRowImpl.create();
						resultForm.setObject("dev_code", aDevCode);

						String cListSkipStr = StringUtils.trimToEmpty(cListArr[skipIdx]);
						// Only a skip value of exactly "0" after trimming marks the feeder as
						// used; any other value, empty included, marks it as skipped.
						if (StringUtils.equalsIgnoreCase(cListSkipStr, "0")) {
							resultForm.setObject("is_skip", "n");
						} else {
							resultForm.setObject("is_skip", "y");
						}
						resultForm.setObject("mtrl_code", cListArr[partNumberIdx]);
						resultForm.setObject("verb_code", cListArr[partNumberIdx]);
						resultForm.setObject("pos_code", aPosCode);

						// The side's placement map is looked up by the REFLIST entry. A hit sets
						// point_loc and dosage 1, while a miss leaves point_loc null and dosage 0.
						String val = aDicMap.get(dListValue);
						if (StringUtils.isEmpty(val)) {
							resultForm.setNull("point_loc");
						} else {
							resultForm.setObject("point_loc", val);
						}

						if (resultForm.existsAndNotEmpty("point_loc")) {
							resultForm.setObject("dosage", BigDecimal.ONE);
						} else {
							resultForm.setObject("dosage", BigDecimal.ZERO);
						}
						resultForm.setObject("sub_code", aSubCode);
						resultForm.setObject("fed_desc", cListArr[feederNameIdx]);
						// board_code is always "1", and remark keeps the REFLIST entry the row was
						// made for.
						resultForm.setObject("board_code", "1");
						resultForm.setObject("remark", dListValue);
						resultFormList.add(resultForm);
					}
				}
			}
		}
		debug("method:[{}] complete", "writeMesPgmDt");
	}

	/**
	 * 根据feederid计算站位编码
	 *
	 * @param aFedIdStr aFedIdStr
	 * @return 站位编码
	 */
	private String getPosCode3(String aFedIdStr) {
		// Builds the station code from a feeder ID, using the text before its last four characters
		// and its last two characters as the location. If the third character from the end is "0",
		// the result is "M1T0005" → "M1T-05". Otherwise a location from 1 to 12 takes 0A, and 13
		// and up take 0B with 12 subtracted: "M1T0107" → "M1T-0A-07", "M1T0115" → "M1T-0B-03".
		String result = "";
		String tmp = StringUtils.right(aFedIdStr, 3);
		// 倒数第3位为类型
		String aType = StringUtils.left(tmp, 1);
		//feederid后4位
		String aStr = aFedIdStr.substring(aFedIdStr.length() - 4);
		//去掉后4位
		String aMod = StringUtils.replaceOnce(aFedIdStr, aStr, "");
		String aLoc = StringUtils.right(aFedIdStr, 2);
		if (Objects.equals(aType, "0")) {
			result = aMod + "-" + aLoc;
			return result;
		}
		int iLoc = 0;
		if (CoreUtils.isInteger(aLoc)) {
			iLoc = Integer.parseInt(aLoc);
		}
		// A location of 00, or one that is not numeric, leaves the result empty.
		if (iLoc > 0) {
			String aLoc2 = null;
			if (iLoc <= 12) {
				aLoc2 = "0A";
			} else {
				aLoc2 = "0B";
				iLoc -= 12;
			}
			//位置号补齐两位
			aLoc = StringUtils.leftPad(StringUtils.right(iLoc + "", 2), 2, '0');
			result = aMod + "-" + aLoc2 + "-" + aLoc;
		}
		return result;
	}

	/**
	 * 解析PLACEMENT块，记录ID与GSQSC的对应关系
	 *
	 * @param aBuffer aBuffer
	 * @param aDicPlaceMap aDicPlaceMap
	 * @param aType aType
	 * @param aLen aLen
	 * @param getPlacementParamMap getPlacementParamMap
	 * @return DataRow
	 */
	private DataRow getPlacement(List<Byte> aBuffer, Map<String, String> aDicPlaceMap, String aType, int aLen, DataRow getPlacementParamMap) {
		// Parses a PLACEMENT span with the same tag stream as getFeederSetup. Here values only use
		// the 0x48 and 0x40 markers with one-byte lengths, and only the ID and GSQSC columns are
		// copied. At each row end the ID is stored with its GSQSC value in aDicPlaceMap unless
		// that ID is already there. The start byte follows aType: 26 for TOP, 29 for BOT and 16
		// otherwise, which is where field data begins in each caller's span.
		debug("method:[{}] begin", "getPlacement");
		DataRow resultMap = DataRowImpl.create();
		int m, n;
		int i, iLen;
		int k;
		int idIdx = getPlacementParamMap.getInt(KEY_ID_IDX);
		int gsQscIdx = getPlacementParamMap.getInt(KEY_GSQSC_IDX);
		getPlacementParamMap.getInt(KEY_FEEDER_ID_IDX);
		getPlacementParamMap.getInt(KEY_UNIT_POS_ID_IDX);
		getPlacementParamMap.getInt(KEY_PART_NUMBER_IDX);
		getPlacementParamMap.getInt(KEY_SKIP_IDX);
		getPlacementParamMap.getInt(KEY_FEEDER_NAME_IDX);
		getPlacementParamMap.getInt(KEY_REF_LIST_IDX);
		getPlacementParamMap.getInt(KEY_QUANTITY_IDX);
		StringBuilder fStr = new StringBuilder();
		int cnt = 0;
		byte aBufferM;
		k = 16;
		if (StringUtils.equalsIgnoreCase(aType, "TOP")) {
			k = 26;
		}
		if (StringUtils.equalsIgnoreCase(aType, "BOT")) {
			k = 29;
		}
		List<String> aList = new ArrayList<>();
		StringBuilder aStr;
		StringBuilder bStr;
		boolean flgField;
		boolean flgValue;
		// Scanning stops at aLen, and m stays below limit - 1 because each step reads m + 1.
		int limit = Math.min(aLen, aBuffer.size());
		for (m = k; m < limit - 1; ++m) {
			aStr = new StringBuilder();
			n = m;
			flgField = false;
			aBufferM = aBuffer.get(m);
			String aBuffermHex = StringUtils.leftPad(Integer.toHexString(aBufferM), 2, '0');
			if (StringUtils.equalsIgnoreCase(aBuffermHex, "30")) {
				m++;
				iLen = aBuffer.get(m) & 0xff;
				if (m + iLen + 1 >= aBuffer.size()) {
					break;
				}
				for (i = 1; i <= iLen; ++i) {
					aStr.append((char) (int) aBuffer.get(m + i));
				}
				m += iLen;
				String aBuffermAdd1Hex = StringUtils.leftPad(Integer.toHexString(aBuffer.get(m + 1)), 2, '0');
				if (StringUtils.equalsIgnoreCase(aBuffermAdd1Hex, "30")
						|| StringUtils.equalsIgnoreCase(aBuffermAdd1Hex, "48")
						|| StringUtils.equalsIgnoreCase(aBuffermAdd1Hex, "40")) {
					flgField = true;
				} else {
					m = n;
					aStr = new StringBuilder();
				}
			}
			if (flgField) {
				// Field names are trimmed as well as upper-cased here, and ID and GSQSC are looked
				// up again after each name with -1 as the default.
				aList.add(StringUtils.trimToEmpty(aStr.toString()).toUpperCase());
				idIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, "ID", -1);
				gsQscIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, "GSQSC", -1);
			} else {
				n = m;
				flgValue = false;
				bStr = new StringBuilder();
				aBuffermHex = StringUtils.leftPad(Integer.toHexString(aBuffer.get(m)), 2, '0');
				if (StringUtils.equalsIgnoreCase(aBuffermHex, "48")
						|| StringUtils.equalsIgnoreCase(aBuffermHex, "40")) {
					m++;
					aBufferM = aBuffer.get(m);
					iLen = aBufferM & 0xff;
					if (m + iLen + 1 >= aBuffer.size()) {
						break;
					}
					// Only the ID and GSQSC slots get text; every other value is counted but left
					// empty in the row.
					if (cnt == idIdx || cnt == gsQscIdx) {
						for (i = 1; i <= iLen; ++i) {
							bStr.append((char)aBuffer.get(m + i).byteValue());
						}
					}
					m += iLen;

					String aBuffermAdd1Hex = StringUtils.leftPad(Integer.toHexString(aBuffer.get(m + 1)), 2, '0');
					if (StringUtils.equalsIgnoreCase(aBuffermAdd1Hex, "4F")
							|| StringUtils.equalsIgnoreCase(aBuffermAdd1Hex, "48")
							|| StringUtils.equalsIgnoreCase(aBuffermAdd1Hex, "40")) {
						flgValue = true;
					} else {
						m = n;
						bStr = new StringBuilder();
					}
				}
				if (flgValue) {
					cnt++;
					if (cnt == 1) {
						fStr.append(bStr.toString());
					} else {
						fStr.append("|").append(bStr);
					}
					String aBuffermAdd1Hex = StringUtils.leftPad(Integer.toHexString(aBuffer.get(m + 1)), 2, '0');
					if (StringUtils.equalsIgnoreCase(aBuffermAdd1Hex, "4F")) {
						String[] arr = fStr.toString().split("\\|", -1);
						// Example: names ID, X, GSQSC with values R1, P, Q give "R1||Q", which is
						// stored as R1 → Q. Rows shorter than either position are left out.
						if (arr.length > idIdx && arr.length > gsQscIdx) {
							// The first value wins: a later row with the same ID does not replace
							// the stored value.
							if (null == aDicPlaceMap.get(arr[idIdx])) {
								aDicPlaceMap.put(arr[idIdx], arr[gsQscIdx]);
							}
						}
						fStr.delete(0, fStr.length());
						cnt = 0;
					}
				}
			}
		}
		// Callers keep using the map they passed in and do not read KEY_DIC_PLACE_MAP back.
		resultMap.setObject(KEY_A_LIST, aList);
		resultMap.setObject(KEY_DIC_PLACE_MAP, aDicPlaceMap);
		debug("method:[{}] complete", "getPlacement");
		return resultMap;
	}

	/**
	 * 获取ProPrm中的device_map并转换成键值对
	 *
	 * @return Map
	 */
	private Map<String, String> getProPrmDevMapInfo() {
		// Reads device_map from the pro_prm row of the current line device and passes a missing or
		// empty value on as an empty string. writeMesPgmDt treats a null or empty result as "no
		// mapping".
		DataRow proPrmRow = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
		String deviceMapStr = proPrmRow.existsAndNotEmpty("device_map") ? proPrmRow.getString("device_map") : "";
		return SmtPgmAnalysisUtil.splitDeviceMap(deviceMapStr);
	}

	/**
	 * 将编程文件中读取的块长度限制在文件剩余字节范围内，且至少包含块头2字节
	 *
	 * @param length 读取的块长度
	 * @param offset 块在文件中的起始位置
	 * @param fStream 编程文件byte数组
	 * @return 块长度
	 */
	private static int limitBlockLength(int length, int offset, byte[] fStream) {
		// Example: a 1000-byte file with offset 100 turns length 0 into 2 and 5000 into 900, and
		// keeps 40 as 40. An offset at or past the end still gives 2, so an offset raised by the
		// result always moves at least 2 bytes.
		int remaining = Math.max(fStream.length - offset, 2);
		return Math.min(Math.max(length, 2), remaining);
	}

	/**
	 * 输出debug日志
	 *
	 * @param str 日志字符串模板
	 * @param params 参数
	 */
	private void debug(String str, Object... params) {
		// Skips the logger call when debug output is off.
		if (logger.isDebugEnabled()) {
			logger.debug(str, params);
		}
	}
}
