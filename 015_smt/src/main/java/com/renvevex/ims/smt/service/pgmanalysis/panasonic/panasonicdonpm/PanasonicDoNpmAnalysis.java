/*
 * Turns a Panasonic NPM program attachment into station-table rows. A shared NPM parser first
 * splits the attachment bytes into position, part and stock lists. Each position is then given a
 * device and a rebuilt station code, following the smt_model_pro parameter. Each device's capacity
 * is the number of distinct sub_code values its model has in bs_dev_md_pos, and the sum of these
 * bounds the accepted sequence range for the DX+D/W models. Positions that cannot be placed, or
 * whose part is missing, become coded error rows instead of result rows. The result list is
 * repeated once per joined board when the product has several boards and is_prod_joinqty is Y.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdonpm;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.PanasonicNpmCommon;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.PanasonicSmtModelProEnum;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsPartDto;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsPositionDto;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsStockDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 类名称: PanasonicDoNpmAnalysis.java
 * 类描述: 松下 NPM 程式解析，按机型参数换算设备、站位并生成料站表
 * </pre>
 */
public class PanasonicDoNpmAnalysis extends AbstractPgmAnalysis {
    private Logger logger = LoggerFactory.getLogger(PanasonicDoNpmAnalysis.class);
    /**
     * These helpers are taken from the bean context once and serve every parse, for message text,
     * master-data queries and the bs_mtrl_smt lookup.
     */
    private MessageHelper messageHelper;
    private MasterDaoHelper masterDaoHelper;
    private CheckHelper checkHelper;

    /**
     * 构造方法
     *
     * @param appBeanContext beanContext
     */
    public PanasonicDoNpmAnalysis(final AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
        this.masterDaoHelper = appBeanContext.getMasterDaoHelper();
        this.checkHelper = appBeanContext.getCheckHelper();
    }

    /**
     * Handles one attachment row: check that SPRO002 devices exist, size each device, run the
     * shared parser on att_data, map the positions to rows, then apply joined-board repetition.
     * Errors for single positions are collected rather than thrown, so one bad position does not
     * stop the parse.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();
        String smtModelPro = this.getSmtModelPro();
        String encodeCode = this.getEncodeCode();
        DataTable tableFileInfoList = this.getPlDevTable();
        String prodCode = this.getBaseDataRow().getString("prod_code");
        int bomSide = this.getBaseDataRow().getInt("bom_side");
        // This start value is overwritten at once by the joined_board lookup, which also falls
        // back to 1.
        int jBbCount = 1;
        int devSeqSum = 0;
        Map<Integer, Integer> aDevSeqDicMap = new HashMap<>(16);
        List<DataRow> resultFormList = new ArrayList<>();
        List<DataRow> tmpDsList = new ArrayList<>();
        List<DataRow> errorMsgList = new ArrayList<>();
        DataRow currentDevInfoRow = this.getCurrentPlDevRow();
        String devCode = currentDevInfoRow.getString("dev_code");
        String dmdCode = currentDevInfoRow.getString("dmd_code");
        // Only devices whose pro_ana_id is SPRO002 (case ignored) take part, and their order in
        // this list fixes the device index used in every mapping loop.
        List<DataRow> dsDevList = tableFileInfoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO002")).collect(Collectors.toList());

        //获取料件主档板数joined_board
        jBbCount = this.getBsMtrlSmtJoinedBoard(prodCode);

        // With no SPRO002 device no position could be placed, so the whole parse fails with
        // SMT0854, naming the current device and model code.
        if (dsDevList.size() <= 0) {
            String spro002Name = messageHelper.get("pro_ana_id.SPRO002");
            String errMsg = messageHelper.getAsFormat("smt.msg.0854", new Object[]{devCode, dmdCode, spro002Name});
            throw new BusinessException(errMsg);
        }
        // Keys are 0-based device indexes in dsDevList order. The values add up to the highest
        // sequence accepted for DX+D/W models; for example, capacities 4 and 4 give devSeqSum 8.
        aDevSeqDicMap = this.countEachDsDevDistinctSubCode(dsDevList);
        for (Map.Entry<Integer, Integer> entry : aDevSeqDicMap.entrySet()) {
            devSeqSum += entry.getValue();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("devSeqSum:[{}]", devSeqSum);
        }

        //加载基本dto数据
        PanasonicNpmCommon instance = new PanasonicNpmCommon(appBeanContext);
        // The shared parser receives the board side, the raw attachment bytes, all program
        // parameters and the encoding used to decode the file.
        DataRow paramMap = DataRowImpl.create();
        paramMap.setObject("bom_side", bomSide);
        paramMap.setObject("att_data", attRow.getBytes("att_data"));
        paramMap.setObject("pro_prm", this.getProPrm());
        paramMap.setObject("encode_code", encodeCode);
        DataRow resultMap = instance.npmCommonAnalysisMethod(paramMap);
        // The lists are read back with a raw ArrayList type, so their element types depend on what
        // the shared parser stored under each key.
        List<CdsPositionDto> cdsPositionDtoList = resultMap.getObject("cds_position_dto_list", ArrayList.class);
        List<CdsPartDto> cdsPartDtoList = resultMap.getObject("cds_part_dto_list", ArrayList.class);
        List<CdsStockDto> cdsStockDtoList = resultMap.getObject("cds_stock_dto_list", ArrayList.class);
        // Per-position errors are appended to errorMsgList inside this call, so that list is
        // complete before it is added to the result.
        tmpDsList = this.iteratorCdsPositionDto(devSeqSum, dsDevList, aDevSeqDicMap, cdsPositionDtoList, cdsPartDtoList, cdsStockDtoList, errorMsgList);
        if (logger.isDebugEnabled()) {
            logger.debug("JBCount:[{}]", jBbCount);
        }
        String isProdJoinqty = StringUtils.trimToEmpty(this.getProPrmIsProdJoinqty());
        // Example: joined_board 3 with is_prod_joinqty y (case ignored) adds the same row objects
        // three times, so the result holds three times as many rows. Any other setting adds them
        // once.
        if (jBbCount > 1 && StringUtils.equalsIgnoreCase(isProdJoinqty, "Y")) {
            for (int i = 0; i < jBbCount; i++) {
                resultFormList.addAll(tmpDsList);
            }
        } else {
            resultFormList.addAll(tmpDsList);
        }
        result.addResultList(resultFormList);
        result.addErrorList(errorMsgList);
        return result;
    }

    /**
     * 遍历数据拼装
     *
     * @param devSeqSum         devSeqSum
     * @param dsDevList         dsDevList
     * @param aDevSeqDicMap     aDevSeqDicMap
     * @param cdsPositionDtoList    posList
     * @param cCdsPartDtoList       partList
     * @param cdsStockDtoList  feederList
     * @param errorMsgList      errorMsgList
     * @return tmpDsList
     */
    private List<DataRow> iteratorCdsPositionDto(Integer devSeqSum
            , List<DataRow> dsDevList
            , Map<Integer, Integer> aDevSeqDicMap
            , List<CdsPositionDto> cdsPositionDtoList
            , List<CdsPartDto> cCdsPartDtoList
            , List<CdsStockDto> cdsStockDtoList, List<DataRow> errorMsgList) {

        // Each position goes through three steps. First its device is found from the sequence
        // prefix, then its station code is rebuilt for the model, and finally its part is matched
        // so that one or more rows can be emitted. A failed step records an error and drops the
        // position.
        String model = this.getSmtModelPro();
        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] begin", "iteratorCdsPositionDto");
        }


        List<DataRow> tmpDsList = new ArrayList<>();

        for (CdsPositionDto cdsPositionDto : cdsPositionDtoList) {
            String rawPosCode = cdsPositionDto.getPosCode();
            String partId = cdsPositionDto.getMtrlIndex();
            String aDevCode = null;
            String aPosCode = null;
            String aSeqStr = null;
            // Codes of six or more characters carry a two-digit sequence prefix and shorter ones a
            // one-digit prefix; for example, raw code 031002 gives 03, which parses to sequence 3.
            if (rawPosCode.length() >= 6) {
                aSeqStr = rawPosCode.substring(0, 2);
            } else {
                aSeqStr = rawPosCode.substring(0, 1);
            }
            BigDecimal l = BigDecimal.ZERO;
            // A prefix that is not a number falls back to zero, which the later steps treat either
            // as out of range or as a reason to keep the raw code.
            try {
                l = new BigDecimal(aSeqStr);
            } catch (Exception e) {
                l = BigDecimal.ZERO;
            }
            // aSeq keeps the parsed sequence because the subtraction loops below use up l.
            BigDecimal aSeq = l;
            if (logger.isDebugEnabled()) {
                logger.debug("rawPosCode:[{}],ASeq:[{}],l:[{}]", rawPosCode, aSeqStr, l);
                logger.debug("model:[{}]", model);
            }

            // 根据站位序号确定所属设备：DX+D/W 机型按各设备料站数依次扣减，其余机型按序号除2向上取整定位设备
            if (Objects.equals(model, PanasonicSmtModelProEnum.PANASONIC_NPM_DX_DW_JZ.getSmtModelPro())
                    || Objects.equals(model, PanasonicSmtModelProEnum.PANASONIC_NPM_DX_DW.getSmtModelPro())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("l:[{}],DevSeqSum:[{}]", l, devSeqSum);
                }
                // A sequence beyond the total of all device capacities cannot belong to any
                // device, so SMT0867 is recorded with the sequence and the position is skipped.
                if (NumberUtils.greater(l, devSeqSum.intValue())) {
                    String errMsg = messageHelper.getAsFormat("smt.msg.0867", new Object[]{l});
                    DataRow errRow = DataRowImpl.create();
                    errRow.setObject("msg_code", "SMT0867");
                    errRow.setObject("msg", errMsg);
                    errorMsgList.add(errRow);
                    continue;
                }
                // Capacities are subtracted in device order until the remainder is zero or below.
                // With capacities 4 and 4, sequence 6 gives 6-4=2 and then 2-4=-2, so the second
                // device is chosen; sequence 0 picks the first device straight away.
                for (int i = 0; i < dsDevList.size(); i++) {
                    Integer tmp = aDevSeqDicMap.get(i);
                    l = l.subtract(new BigDecimal("" + tmp));
                    if (l.compareTo(BigDecimal.ZERO) <= 0) {
                        aDevCode = dsDevList.get(i).getString("dev_code");
                        if (logger.isDebugEnabled()) {
                            logger.debug("break iterator DsDev,aDevCode:[{}]", aDevCode);
                        }
                        break;
                    }
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("model != [NPM-(DX+D/W)-JZ] or [NPM-(DX+D/W)]");
                }
                // Here two sequences share one device, and ceil(seq/2) is the 1-based device
                // index. Sequence 3 gives 1.5, rounded up to 2, which is the second device;
                // sequence 0 gives 0 and is rejected below.
                BigDecimal aKeyBigDecimal = NumberUtils.divide(l, 2, 0, RoundingMode.UP);
                Integer aKey = aKeyBigDecimal.intValue();
                if (logger.isDebugEnabled()) {
                    logger.debug("l:[{}],l/2:[{}],aKey(ROUND_UP):[{}]", l, aKeyBigDecimal, aKey);
                }
                // Unlike the DX+D/W branch, this error reports the raw position code rather than
                // the sequence.
                if (aKey < 1 || aKey > dsDevList.size()) {
                    String errMsg = messageHelper.getAsFormat("smt.msg.0867", new Object[]{rawPosCode});
                    DataRow errRow = DataRowImpl.create();
                    errRow.setObject("msg_code", "SMT0867");
                    errRow.setObject("msg", errMsg);
                    errorMsgList.add(errRow);
                    continue;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("aKey:[{}],DsDev total row:[{}]", aKey, dsDevList.size());
                }
                aDevCode = dsDevList.get(aKey - 1).getString("dev_code");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("aDevCode:[{}]", aDevCode);
            }

            String aStr = rawPosCode;
            // l is reset here because the device lookup above changed it.
            l = aSeq;
            if (logger.isDebugEnabled()) {
                logger.debug("model:[{}]", model);
            }

            // NPM-M keeps the whole sequence and appends the last four characters of the raw code,
            // so 031002 becomes 3 plus 1002, that is 31002.
            if (Objects.equals(model, PanasonicSmtModelProEnum.PANASONIC_NPM_M.getSmtModelPro())) {
                String last4AaStr = StringUtils.right(aStr, 4);
                aPosCode = l.toString() + last4AaStr;
                if (logger.isDebugEnabled()) {
                    logger.debug("APosCode=l+AStr.substring(aStr.length()-4):[{}]=[{}]+[{}]", aPosCode, l, last4AaStr);
                }
            } else if (Objects.equals(model, PanasonicSmtModelProEnum.PANASONIC_NPM_DX_DW.getSmtModelPro())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("l:[{}],DevSeqSum:[{}]", l, devSeqSum);
                }
                // For NPM-(DX+D/W) the sequence is made relative to its device: capacities are
                // subtracted, in the map's iteration order, while the sequence exceeds the current
                // one. With capacities 4 and 4, raw code 061002 has sequence 6, which becomes 2,
                // giving 21002. Sequences above devSeqSum keep the raw code.
                if (l.compareTo(new BigDecimal(devSeqSum + "")) <= 0) {
                    boolean lIsLessThanAk = false;
                    for (Map.Entry<Integer, Integer> entry : aDevSeqDicMap.entrySet()) {
                        BigDecimal ak = new BigDecimal(entry.getValue() + "");
                        if (logger.isDebugEnabled()) {
                            logger.debug("iterator ADevSeqDic,AK:[{}]", ak);
                        }
                        if (l.compareTo(ak) > 0) {
                            BigDecimal lTmp = new BigDecimal(l.toString());
                            l = l.subtract(ak);
                            if (logger.isDebugEnabled()) {
                                logger.debug("l=l-AK:[{}]=[{}]-[{}]", l, lTmp, ak);
                            }
                        } else {
                            String aStrLast4Str = StringUtils.right(aStr, 4);
                            aPosCode = l.toString() + aStrLast4Str;
                            if (logger.isDebugEnabled()) {
                                logger.debug("l<=AK:[{}]<=[{}]", l, ak);
                                logger.debug("APosCode=l+AStr.substring(AStr.length-4):[{}]=[{}]+[{}]", aPosCode, l, aStrLast4Str);
                            }
                            lIsLessThanAk = true;
                            break;
                        }
                    }
                    if (!lIsLessThanAk) {
                        aPosCode = aStr;
                    }
                } else {
                    aPosCode = aStr;
                    if (logger.isDebugEnabled()) {
                        logger.debug("APosCode=AStr:[{}]=[{}]", aPosCode, aStr);
                    }
                }
            } else {
                // All other models fold the sequence to 1 when it is odd and to 2 when it is even,
                // so raw code 031002 with sequence 3 gives 11002. A sequence of zero or less keeps
                // the raw code.
                if (l.compareTo(BigDecimal.ZERO) <= 0) {
                    aPosCode = aStr;
                } else {
                    BigDecimal[] divideAndRemainder = l.divideAndRemainder(new BigDecimal("2"));
                    if (divideAndRemainder[1].compareTo(BigDecimal.ZERO) == 0) {
                        l = new BigDecimal("2");
                    } else {
                        l = new BigDecimal("1");
                    }
                    aPosCode = l.toString() + StringUtils.right(aStr, 4);
                }
            }
            // The position's board side is appended here; the JZ branches below rebuild the code
            // and may replace this value.
            aPosCode = aPosCode + "-" + cdsPositionDto.getSide();
            if (logger.isDebugEnabled()) {
                logger.debug("APosCode:[{}]", aPosCode);
            }
            CdsPartDto currentCdsPartDto = null;
            // The first part whose mtrlIndex equals the position's mtrlIndex is used. If none
            // matches, SMT0865 is recorded and the position yields no row, although its device was
            // already found.
            for (int i = 0; i < cCdsPartDtoList.size(); i++) {
                CdsPartDto cdsPartDto = cCdsPartDtoList.get(i);
                if (Objects.equals(cdsPartDto.getMtrlIndex(), partId)) {
                    currentCdsPartDto = cdsPartDto;
                    break;
                }
            }
            if (null == currentCdsPartDto) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0865", new Object[]{partId});
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0865");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
            } else {
                // NPM-D-JZ parses the prefix again and folds it to 1 or 2 as above before applying
                // the feeder-type format. A non-positive sequence keeps the raw code without a
                // side suffix.
                if (Objects.equals(model, PanasonicSmtModelProEnum.PANASONIC_NPM_D_JZ.getSmtModelPro())) {
                    l = new BigDecimal(aSeqStr);
                    if (logger.isDebugEnabled()) {
                        logger.debug("l=ASeq:[{}]=[{}]", l, aSeqStr);
                    }
                    if (NumberUtils.greater(l, 0) ) {
                        BigDecimal[] remainder = l.divideAndRemainder(new BigDecimal("2"));
                        BigDecimal mold = remainder[1];
                        l = mold.compareTo(BigDecimal.ZERO) != 0 ? BigDecimal.ONE : new BigDecimal("2");
                        aPosCode = editAaPosCodeWithFeederType(currentCdsPartDto, cdsPositionDto, l, rawPosCode);
                        if (logger.isDebugEnabled()) {
                            logger.debug("l:[{}],aPosCode:[{}]", l, aPosCode);
                        }
                    } else {
                        aPosCode = rawPosCode;
                    }
                } else if (Objects.equals(model, PanasonicSmtModelProEnum.PANASONIC_NPM_DX_DW_JZ.getSmtModelPro())) {
                    l = aSeq;
                    if (!NumberUtils.greater(l, devSeqSum.intValue())) {
                        for (Map.Entry<Integer, Integer> entry : aDevSeqDicMap.entrySet()) {
                            BigDecimal ak = new BigDecimal(entry.getValue() + "");
                            if (logger.isDebugEnabled()) {
                                logger.debug("iterator ADevSeqDic,AK:[{}]", ak);
                            }
                            if (l.compareTo(ak) <= 0) {
                                aPosCode = editAaPosCodeWithFeederType(currentCdsPartDto, cdsPositionDto, l, rawPosCode);
                                break;
                            } else {
                                l = l.subtract(ak);
                            }
                        }
                    } else {
                        aPosCode = rawPosCode;
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("APosCode:[{}]", aPosCode);
                }
                String aMtrlCode = currentCdsPartDto.getMtrlCode();
                if (logger.isDebugEnabled()) {
                    logger.debug("aMtrlCode=CdsPartDto.MTRL_CODE:[{}]", aMtrlCode);
                }
                String aPointLoc = cdsPositionDto.getPointLoc();
                // The suffix is trimmed only for the exact lowercase value y. The location is cut
                // at the first underscore or, if there is none, at the first hyphen; for example,
                // C12_1 becomes C12.
                if (Objects.equals(this.getProPrmDelLocSuffix(), "y")) {
                    if (aPointLoc.contains("_")) {
                        aPointLoc = aPointLoc.substring(0, aPointLoc.indexOf("_"));
                    } else if (aPointLoc.contains("-")) {
                        aPointLoc = aPointLoc.substring(0, aPointLoc.indexOf("-"));
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("APointLoc:[{}]", aPointLoc);
                }
                // Stock entries are matched on pa against the position's part id, with case
                // ignored.
                List<CdsStockDto> collect = cdsStockDtoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getPa(), partId)).collect(Collectors.toList());
                String isTraysubFrmPro = this.getIsTraysubFrmPro();
                // Tray 料且参数 is_traysub_frm_pro=y 时，按库存中的每个站位逐笔生成
                if (null != collect && collect.size() > 0 && StringUtils.equalsIgnoreCase(currentCdsPartDto.getFeederType(), "TRAY") && StringUtils.equalsIgnoreCase(isTraysubFrmPro, "y")) {
                    for (CdsStockDto stock : collect) {
                        // Each tray row takes the stock's own position code, so the station code
                        // computed above is not used for these rows.
                        DataRow tmpDs = this.addTmpDs(aMtrlCode, aDevCode, stock.getPosCode(), aPointLoc, cdsPositionDto, currentCdsPartDto);
                        tmpDsList.add(tmpDs);
                    }
                } else {
                    // In every other case a single row is written using the station code built
                    // above.
                    DataRow tmpDs = this.addTmpDs(aMtrlCode, aDevCode, aPosCode, aPointLoc, cdsPositionDto, currentCdsPartDto);
                    tmpDsList.add(tmpDs);
                }
            }

        }
        return tmpDsList;
    }

    /**
     * Builds one result row with dosage 1. sub_code is the first character of the station code, so
     * code 11002 gives 1. pos_type is 2 for TRAY feeders (trimmed, case ignored) and 1 otherwise,
     * and is_skip is y only when the part's skip flag is 1.
     */
    private DataRow addTmpDs(String aMtrlCode, String aDevCode, String aPosCode, String aPointLoc, CdsPositionDto cdsPositionDto, CdsPartDto cdsPartDto) {
        DataRow tmpDs = DataRowImpl.create();
        tmpDs.setObject("mtrl_code", aMtrlCode);
        tmpDs.setObject("dosage", BigDecimal.ONE);
        tmpDs.setObject("dev_code", aDevCode);
        tmpDs.setObject("sub_code", aPosCode.substring(0, 1));
        tmpDs.setObject("pos_code", aPosCode);
        tmpDs.setObject("pos_type", Objects.equals(StringUtils.trimToEmpty(cdsPartDto.getFeederType()).toUpperCase(), "TRAY") ? 2 : 1);
        tmpDs.setObject("fed_desc", cdsPartDto.getFeederType());
        tmpDs.setObject("is_skip", Objects.equals(cdsPartDto.getSkip(), "1") ? "y" : "n");
        tmpDs.setObject("x_point", cdsPositionDto.getX());
        tmpDs.setObject("y_point", cdsPositionDto.getY());
        tmpDs.setObject("r_point", cdsPositionDto.getA());
        tmpDs.setObject("board_code", cdsPositionDto.getBoardCode());
        tmpDs.setObject("point_loc", aPointLoc);
        return tmpDs;
    }

    /**
     * 统计去重传入的dsDevList 的每笔有多少料位行数
     *
     * @param dsDevList dsDevList
     * @return aDevSeqDicMap
     */
    private Map<Integer, Integer> countEachDsDevDistinctSubCode(List<DataRow> dsDevList) {
        // Each SPRO002 device is looked up by its dmd_code in list order, so key i always
        // describes dsDevList.get(i) in the mapping loops.
        Map<Integer, Integer> resultMap = new HashMap<>(16);
        int i = 0;
        for (DataRow fileInfoForm : dsDevList) {
            String dmdCode = fileInfoForm.getString("dmd_code");
            int cnt = this.getCurrentDmdCodeDistinctSubCode(dmdCode);
            resultMap.put(i, cnt);
            i++;
        }
        return resultMap;
    }

    /**
     * 获取机型料站中去重后的 sub_code 数量
     *
     * @param dmdCode dmdCode
     * @return cnt subCodes count
     */
    private int getCurrentDmdCodeDistinctSubCode(String dmdCode) {
        // The count of distinct sub_code values for the device model within the current
        // organization becomes that device's capacity in sequence numbers.
        String orgCode = this.getBaseDataRow().getString("org_code");
        String sql = "select count(distinct sub_code) sub_code_count from bs_dev_md_pos \n" +
                " where org_code =:org_code\n" +
                " and dmd_code =:dmd_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("dmd_code", dmdCode);

        DataRow row2 = masterDaoHelper.selectOne(sql, p);
        return row2.getInt("sub_code_count");
    }

    /**
     * 根据feederType 生成aPosCode
     *
     * @param currentCdsPartDto currentCdsPartDto
     * @param cdsPositionDto    cdsPositionDto
     * @param l                 l
     * @param rawPosCode        rawPosCode
     * @return aPosCode
     */
    private String editAaPosCodeWithFeederType(CdsPartDto currentCdsPartDto, CdsPositionDto cdsPositionDto, BigDecimal l, String rawPosCode) {
        String aPosCode = null;
        // tray 时 posCode 格式如 1-T01
        String feederType = StringUtils.trimToEmpty(currentCdsPartDto.getFeederType());
        int sub = -1;
        // Tray parts get the sequence, -T and the last two raw characters; raw code 031002 with
        // sequence 1 gives 1-T02. Other feeders get the sequence, the last four raw characters, a
        // hyphen and the board side.
        if (Objects.equals(feederType.toUpperCase(), "Tray".toUpperCase())) {
            if (rawPosCode.length() < 2) {
                sub = rawPosCode.length();
            }
            aPosCode = l.toString() + "-T" + StringUtils.right(rawPosCode, 2);
        } else {
            aPosCode = l.toString() + StringUtils.right(rawPosCode, 4) + "-" + cdsPositionDto.getSide();
        }
        return aPosCode;
    }

    /**
     * getBsMtrlSmtJoinedBoard
     *
     * @param prodCode prodCode
     * @return joinedBoard [1-n]
     */
    private int getBsMtrlSmtJoinedBoard(String prodCode) {
        // The value stays 1 when no bs_mtrl_smt row is returned for the product in the
        // organization, or when its joined_board is empty, so parseAtt then adds each row once.
        int joinedBoard = 1;
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", this.getBaseDataRow().getString("org_code"));
        p.setObject("mtrl_code", prodCode);
        DataRow bsMtrlSmtRow = checkHelper.checkData("bs_mtrl_smt", p, 0L);
        if (null != bsMtrlSmtRow && bsMtrlSmtRow.existsAndNotEmpty("joined_board")) {
            joinedBoard = bsMtrlSmtRow.getInt("joined_board");
        }
        return joinedBoard;
    }

    private DataRow getProPrm() {
        // Every parameter getter reads this pro_prm row from the current device, so its values
        // follow whichever device row is current when parseAtt runs.
        return this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
    }

    private String getSmtModelPro() {
        DataRow proPrm = this.getProPrm();
        // A missing or empty value becomes an empty string rather than null, and the
        // Objects.equals model checks compare against it as it is.
        return proPrm.existsAndNotEmpty("smt_model_pro") ? proPrm.getString("smt_model_pro") : "";
    }

    private String getEncodeCode() {
        DataRow proPrm = this.getProPrm();
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    private String getProPrmDelLocSuffix() {
        DataRow proPrm = this.getProPrm();
        return proPrm.existsAndNotEmpty("del_loc_suffix") ? proPrm.getString("del_loc_suffix") : "";
    }

    private String getIsTraysubFrmPro() {
        DataRow proPrm = this.getProPrm();
        // Unlike the other getters this one defaults to n, so tray rows are expanded per stock
        // entry only when the parameter is y (case ignored).
        return proPrm.existsAndNotEmpty("is_traysub_frm_pro") ? proPrm.getString("is_traysub_frm_pro") : "n";
    }

    private String getProPrmIsProdJoinqty() {
        DataRow proPrm = this.getProPrm();
        // A blank value means no joined-board repetition, since parseAtt requires Y with case
        // ignored.
        return proPrm.existsAndNotEmpty("is_prod_joinqty") ? proPrm.getString("is_prod_joinqty") : "";
    }

}
