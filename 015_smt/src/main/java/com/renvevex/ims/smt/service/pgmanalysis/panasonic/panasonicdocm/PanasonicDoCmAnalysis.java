package com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdocm;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsDevDto;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsPartDto;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsPositionDto;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsStockDto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panasonic (*.DO, *.CM) File Analysis Logic
 */
public class PanasonicDoCmAnalysis extends AbstractPgmAnalysis {

    /**
     * message helper
     */
    private MessageHelper messageHelper;

    /**
     * master repository
     */
    private MasterDaoHelper masterDaoHelper;

    private Logger logger = LoggerFactory.getLogger(PanasonicDoCmAnalysis.class);

    /**
     * constructor
     * 
     * @param appBeanContext
     * 
     */
    public PanasonicDoCmAnalysis(final AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
        this.masterDaoHelper = appBeanContext.getMasterDaoHelper();
    }

    /**
     * Parse the specified att
     * 
     * @param attRow
     *            att information
     * @return ParserResult
     *         
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();

        //get encode code
        String encodeCode = this.getEncodeCode();

        //get shift from TA
        int jbCount = 1; //shift;fixed to 1

        List<DataRow> resultFormList = new ArrayList<>();

        //define initial set of error messages
        List<DataRow> errorMsgList = new ArrayList<>();

        //Get Mechine Code From Table Pl_dev
        DataRow currentPlDevRow = this.getCurrentPlDevRow();

        //query pl_dev table
        DataTable sourceDsDevList = this.getPlDevTable();

        //get plant program type SPRO001
        DataTable tmpDsDevTable = new DataTable();
        tmpDsDevTable.mergeDataTable(sourceDsDevList);
        // Only Feeders with the SPRO001 program type take part in the range lookup.
        List<DataRow> dsDevList = tmpDsDevTable.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO001"))
                .collect(Collectors.toList());

        PanasonicCmCommon instance = new PanasonicCmCommon(this.appBeanContext);
        //logic common
        DataRow paramMap = DataRowImpl.create();
        paramMap.setObject("att_data", attRow.getBytes("att_data"));
        paramMap.setObject("pro_prm", this.getProPrm());
        paramMap.setObject("encode_code", encodeCode);
        DataRow resultMap = instance.cmCommonAnalysisMethod(paramMap);

        //mcfilename+mcno to know it exactly
        List<CdsDevDto> cdsDevDtoList = (List<CdsDevDto>) resultMap.getObject("cdsDevDtoList", List.class);
        List<CdsPartDto> cdsPartDtoList = (List<CdsPartDto>) resultMap.getObject("cdsPartDtoList", List.class);
        List<CdsPositionDto> cdsPositionDtoList = (List<CdsPositionDto>) resultMap.getObject("cdsPositionDtoList", List.class);
        List<CdsStockDto> cdsStockDtoList = (List<CdsStockDto>) resultMap.getObject("cdsStockDtoList", List.class);
        List<DataRow> cmCommonErrorMsgList = (List<DataRow>) resultMap.getObject("errorMsgList", List.class);
        // Errors from the common parse are kept, but they do not stop placement processing.
        errorMsgList.addAll(cmCommonErrorMsgList);

        //To record the displacement index of each Feeder in FILE
        Map<Integer, Long> aDevSeqDicMap = new HashMap<>(16);

        aDevSeqDicMap = this.countEachDsDevDistinctSubCodeInFile(cdsDevDtoList);

        //Cannot get Feeder number in Do_Cm file
        if (null == aDevSeqDicMap || aDevSeqDicMap.size() <= 0) {
            String devCode = currentPlDevRow.getString("dev_code");
            String dmdCode = currentPlDevRow.getString("dmd_code");

            if (null == dsDevList || dsDevList.size() <= 0) {
                String spro002Name = messageHelper.get("pro_ana_id.SPRO002");
                String errMsg = messageHelper.getAsFormat("smt.msg.0854", new Object[]{devCode, dmdCode, spro002Name});
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0854");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);

                result.addErrorList(errorMsgList);
                return result;
            }

            aDevSeqDicMap = this.countEachDsDevDistinctSubCodeWithDevList(dsDevList);
        }

        for (CdsPositionDto cdsPositionDto : cdsPositionDtoList) {
            //get A sequence
            String rawPosCode = cdsPositionDto.getPosCode();
            String partId = cdsPositionDto.getMtrlIndex();

            // Codes of six or more characters carry a two-digit sequence; shorter ones carry one
            // digit. An empty code would throw here, so a code of at least one character is
            // required.
            String tmp = rawPosCode.length() >= 6 ? rawPosCode.substring(0, 2).trim() : rawPosCode.substring(0, 1).trim();
            Integer aseq = null;
            try {
                aseq = Integer.parseInt(tmp);
            } catch (Exception e) {
                // A sequence that cannot be parsed becomes 0. Since the start boundary is
                // exclusive, 0 never falls in a range, and the line ends with SMT0853.
                aseq = 0;
            }

            //l=ASEQ
            final int l = aseq;
            this.debug("l=ASeq,ASeq:[{}]", aseq);

            //get part id, seek to part template
            Optional<CdsPartDto> findAny = cdsPartDtoList.parallelStream().filter(x -> Objects.equals(partId, x.getMtrlIndex())).findAny();

            if (!findAny.isPresent()) {
                //failed to match the corresponding component
                String errMsg = messageHelper.getAsFormat("smt.msg.0865", new Object[]{partId});
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0865");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);

                //ignore current line
                continue;
            }

            //Get the corresponding Feeder (dsDevForm) after the matching is successful
            CdsPartDto cdsPartDto = findAny.get();

            String aDevCode = "";
            Long preSubs = 0L;

            Map<String, Object> getDevCodeResultMap = this.iteratorAaDevSeqDicToGetDevCode(l, preSubs, dsDevList, aDevSeqDicMap);
            aDevCode = (String) getDevCodeResultMap.get("aDevCode");

            List<DataRow> errList = (List<DataRow>) getDevCodeResultMap.get("errList");
            if (null != errList && errList.size() > 0) {
                errorMsgList.addAll(errList);
                // A position without a Feeder is dropped, and its error is reported alongside the
                // results.
                continue;
            }

            //remove aSeq to get A point code
            String aStr = rawPosCode;
            this.debug("aStr=rawPosCode:[{}]", rawPosCode);

            String aPosCode = "";
            // Long is immutable, so the callee's accumulation never reaches this variable; each
            // walk starts from zero.
            preSubs = 0L;
            aPosCode = this.iteratorAaDevSeqDic(l, preSubs, rawPosCode, aDevSeqDicMap);
            //add the StandFeeder surface name A-F or B-F at the end, and record it according to the PCB surface, 
            //StandFeeder single stage counts the FB surface
            aPosCode += "-" + cdsPositionDto.getSide();
            this.debug("cdsPositionDto.getSide():[{}]", cdsPositionDto.getSide());
            this.debug("aPosCode=aPosCode+\"-\"+cdsPositionDto.getSide()：[{}]", aPosCode);

            DataRow analysisResultForm = DataRowImpl.create();

            analysisResultForm.setObject("mtrl_code", instance.trimChar(cdsPartDto.getMtrlCode(), '"'));
            analysisResultForm.setObject("dev_code", instance.trimChar(aDevCode, '"'));

            //the first character of the position code is the sub code
            analysisResultForm.setObject("sub_code", StringUtils.left(aPosCode, 1));

            analysisResultForm.setObject("pos_code", aPosCode);

            analysisResultForm.setObject("fed_desc", cdsPartDto.getFedDesc());
            // Only "1" counts as skipped; null or any other value gives "n".
            analysisResultForm.setObject("is_skip", Objects.equals(cdsPartDto.getSkip(), "1") ? "y" : "n");
            analysisResultForm.setObject("point_loc", instance.trimChar(cdsPositionDto.getPointLoc(), '"'));
            // Each placement line counts as one unit.
            analysisResultForm.setObject("dosage", BigDecimal.ONE);
            analysisResultForm.setObject("mcfilename", cdsPositionDto.getMcfilename());

            // After quotes are trimmed, the text must be numeric. Otherwise, new BigDecimal throws
            // and the whole parse fails.
            String xPointStr = instance.trimChar(cdsPositionDto.getX().toString(), '"');
            analysisResultForm.setObject("x_point", new BigDecimal(xPointStr));

            String yPointStr = instance.trimChar(cdsPositionDto.getY().toString(), '"');
            analysisResultForm.setObject("y_point", new BigDecimal(yPointStr));

            String rPointStr = instance.trimChar(cdsPositionDto.getA().toString(), '"');
            analysisResultForm.setObject("r_point", new BigDecimal(rPointStr));

            analysisResultForm.setObject("board_code", cdsPositionDto.getBoardCode());

            resultFormList.add(analysisResultForm);
        }

        result.addErrorList(errorMsgList);
        result.addResultList(resultFormList);
        return result;
    }

    private Map<String, Object> iteratorAaDevSeqDicToGetDevCode(final int l, Long preSubs, List<DataRow> dsDevList,
            Map<Integer, Long> aDevSeqDicMap) {
        this.debug("method:[{}] begin", "iteratorADevSeqDicToGetDevCode");

        Map<String, Object> resultMap = new HashMap<>(16);

        List<DataRow> errList = new ArrayList<>();

        String aDevCode = null;
        Long devSeqSum = 0L;

        // The ranges are cumulative in the map's iteration order, so this walk assumes entries are
        // visited in ascending index order. Each index owns the slots (preSubs, devSeqSum]; with
        // {0:64, 1:32}, l=1..64 maps to index 0 and l=65..96 to index 1.
        for (Map.Entry<Integer, Long> entry : aDevSeqDicMap.entrySet()) {
            //unique index
            Integer no = entry.getKey();

            //distinct count
            Long cnt = entry.getValue();

            //When the counting index <dsDevForm list length, get the current Feeder
            if (no.intValue() > dsDevList.size() - 1) {
                //Jump out of the loop when the index is beyond the Feeder list
                break;
            }

            //Accumulate all assigned Feeders before the intermediate index
            devSeqSum += cnt;

            // Check if current a sequence falls between start and end (exclusive of start, inclusive of
            // end).
            // For example, if start is 0, and end is 64, Then any aSeq value between 1-64 is considered
            // "in range".
            // *NOTE: start is exclusive range boundary, end is inclusive.
            if (l <= preSubs || l > devSeqSum) {
                //move the start boundary past the current index
                preSubs += cnt;
                continue;
            }

            //no=index,the index position corresponding feeder code,the current data use its feeder code
            if (no.intValue() < dsDevList.size()) {
                DataRow smtPgmAnalysisTableFileInfoForm = dsDevList.get(no.intValue());
                if (null != smtPgmAnalysisTableFileInfoForm) {
                    aDevCode = smtPgmAnalysisTableFileInfoForm.getString("dev_code");
                }
                aDevCode = StringUtils.trimToEmpty(aDevCode);
                //the operation complete when get the current feeder code
            }
            break;
        }

        // A null here means no range contained l, or the matching index was past the list. A found
        // row with a null dev_code becomes "" instead and raises no error.
        if (null == aDevCode) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0853", new Object[]{l});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0853");
            errRow.setObject("msg", errMsg);
            errList.add(errRow);
        }

        resultMap.put("aDevCode", aDevCode);
        resultMap.put("errList", errList);

        return resultMap;
    }

    private String iteratorAaDevSeqDic(final int l, Long preSubs, String rawPosCode, Map<Integer, Long> aDevSeqDicMap) {
        this.debug("method:[{}] begin ", "iteratorADevSeqDic");
        //the position code is the offset of the a sequence within its Feeder range plus the last four digits
        String aPosCode = null;

        Long devSeqSum = 0L;
        String aStr = rawPosCode;

        // This must walk the same ranges as iteratorAaDevSeqDicToGetDevCode, so that the offset
        // belongs to the same Feeder whose dev_code was chosen.
        for (Map.Entry<Integer, Long> entry : aDevSeqDicMap.entrySet()) {
            Integer no = entry.getKey();
            Long cnt = entry.getValue();

            //累加之前的Feeder前的Feeder部的数量
            devSeqSum += cnt;

            // Check if current a sequence falls between start and end (exclusive of start, inclusive of end).
            // For example, if start is 0, and end is 64, Then any aSeq value between 1-64 is
            // considered "in range".
            //*NOTE: start is exclusive range boundary, end is inclusive.
            if (l <= preSubs || l > devSeqSum) {
                //move the start boundary past the current index
                preSubs += cnt;
                continue;
            }

            //offset within the range followed by the last four digits of the raw position code
            aPosCode = l - preSubs + StringUtils.right(aStr, 4);
            break;
        }

        // When no range contains l, the whole raw code is kept as the position code.
        if (StringUtils.isEmpty(aPosCode)) {
            aPosCode = aStr;
        }

        this.debug("method:[{}] complete,result:[{}]", "iteratorADevSeqDic", aPosCode);

        return aPosCode;
    }

    /**
     * Counts the Feeders of each stage (mcno - 1) in the Feeder list of the file
     * 
     * @param cdsDevDtoList
     * @return
     */
    private Map<Integer, Long> countEachDsDevDistinctSubCodeInFile(List<CdsDevDto> cdsDevDtoList) {
        this.debug("method:[{}] begin", "countEachDsDevDistinctSubCodeInFile");
        Map<Integer, Long> resultMap = null;
        if (null != cdsDevDtoList && cdsDevDtoList.size() > 0) {
        	cdsDevDtoList.sort(new Comparator<CdsDevDto>() {
				@Override
				public int compare(CdsDevDto o1, CdsDevDto o2) {
					return o1.getMcno().compareTo(o2.getMcno());
				}	
			});

            resultMap = new HashMap<>(16);
            resultMap = cdsDevDtoList.stream()
                    .collect(Collectors.groupingBy(x -> x.getMcno().intValue() - 1, Collectors.counting()));
            return resultMap;
        }

        // A null or empty list returns null, which parseAtt treats as missing Feeder information
        // and answers by counting from the database.
        return resultMap;
    }

    /**
     * When the DO file is read without the Feeder information, the Feeder information is queried from the database, and the single Feeder order code is counted.
     * 
     * @param dsDevList
     * @return
     */
    private Map<Integer, Long> countEachDsDevDistinctSubCodeWithDevList(List<DataRow> dsDevList) {
        this.debug("method:[{}] begin", "countEachDsDevDistinctSubCodeWithDevList");

        Map<Integer, Long> resultMap = new HashMap<>(16);

        int i = 0;
        // Sorting by dev_seq in place makes map index i match position i of dsDevList. The Feeder
        // lookup later relies on this through dsDevList.get(no).
        dsDevList.sort(new Comparator<DataRow>() {
            @Override
            public int compare(DataRow o1, DataRow o2) {
                return o1.getInt("dev_seq") - o2.getInt("dev_seq");
            }
        });

        for (DataRow fileInfoForm : dsDevList) {
            // Each Feeder's range size is its model's count of distinct sub codes. A count of zero
            // gives an empty range that no sequence can fall in.
            Long cnt = this.getCurrentDmdCodeDistinctSubCode(fileInfoForm.getString("dmd_code"));
            resultMap.put(i, cnt);
            i++;
        }

        return resultMap;
    }

    private long getCurrentDmdCodeDistinctSubCode(String dmdCode) {
        // org_code scopes the count, so only positions of the current organisation are counted.
        String orgCode = this.getBaseDataRow().getString("org_code");
        String sql = "select count(distinct sub_code) sub_code_count from bs_dev_md_pos \n"//
                + " where org_code =:org_code\n"//
                + " and dmd_code =:dmd_code ";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("dmd_code", dmdCode);

        DataRow row2 = this.masterDaoHelper.selectOne(sql, p);
        return row2.getLong("sub_code_count");
    }

    private DataRow getProPrm() {
        // pro_prm must be present on the current device row, because getEncodeCode reads it
        // without a null check.
        DataRow proPrmRow = this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
        return proPrmRow;
    }

    private String getEncodeCode() {
        DataRow proPrm = this.getProPrm();
        // A missing or empty encode_code is passed on as "".
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    private void debug(String log, Object... params) {
        if (logger.isDebugEnabled()) {
            logger.debug(log, params);
        }
    }

}
