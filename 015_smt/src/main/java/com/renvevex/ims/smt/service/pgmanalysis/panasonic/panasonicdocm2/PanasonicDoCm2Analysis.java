/*
 * Turns one Panasonic placement-program attachment into form rows, one per placement position,
 * giving material, dev code, station code, feeder description and X/Y/R coordinates, plus a list
 * of error rows. PanasonicCmCommon parses the raw bytes into machine, part, position and stock
 * lists. A zero-based map from machine order to sub-machine count is built from the file's machine
 * entries, or from the database when the file has none. Each position's machine number is then
 * located in the running sums of that map, which picks both its dev row and its renumbered station
 * code.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdocm2;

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
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdocm.PanasonicCmCommon;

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
 * Panasonic格式
 *
 */
public class PanasonicDoCm2Analysis extends AbstractPgmAnalysis {

    /**
     * Formats the SMT0853, SMT0854 and SMT0865 error texts.
     */
    private MessageHelper messageHelper;
    /**
     * Runs the distinct sub_code count query used when the file has no machine entries.
     */
    private MasterDaoHelper masterDaoHelper;
    private Logger logger = LoggerFactory.getLogger(PanasonicDoCm2Analysis.class);

    /**
     * Both helpers are taken from the context once, here, and reused for every parse.
     */
    public PanasonicDoCm2Analysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
        this.masterDaoHelper = appBeanContext.getMasterDaoHelper();
    }

    /**
     * Positions whose part or machine cannot be resolved add an error row and are skipped, so the
     * result can hold rows and errors together.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        // 初始化返回类
        ParserResult result = new ParserResult();
        // Read first because it is passed to the common parser along with the file bytes.
        String encodeCode = getEncodeCode();
        // 机器类型
        Integer mcType = 1;
        // 表单结果
        List<DataRow> resultFormList = new ArrayList<>();
        // 错误信息
        List<DataRow> errorMsgList = new ArrayList<>();
        // 查询数据库物料机台顺序
        DataTable sourceDsDevList = getPlDevTable();
        DataTable dsDevTable = getPlDevTable();
        dsDevTable.mergeDataTable(sourceDsDevList);
        // Only rows whose pro_ana_id equals SPRO001 (any case) are kept; later the zero-based
        // machine order is used as an index into this list.
        List<DataRow> dsDevList = dsDevTable.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO001")).collect(Collectors.toList());

        // 初始化 公用方法
        PanasonicCmCommon instance = new PanasonicCmCommon(appBeanContext);
        // Keys att_data, pro_prm and encode_code are what the common parser reads from this row.
        DataRow paramMap = DataRowImpl.create();
        // 文件内容字节数组
        paramMap.setObject("att_data", attRow.getBytes("att_data"));
        // 机型参数设定
        paramMap.setObject("pro_prm", getProPrm());
        paramMap.setObject("encode_code", encodeCode);
        // 分析解析文件的公共方法,返回解析之后具体某条关键字的对象List
        DataRow resultMap = instance.cmCommonAnalysisMethod(paramMap);
        // 机器数据List
        List<CdsDevDto> cdsDevDtoList = (List<CdsDevDto>) resultMap.getObject("cdsDevDtoList", ArrayList.class);
        // 物料数据List
        List<CdsPartDto> cdsPartDtoList = (List<CdsPartDto>) resultMap.getObject("cdsPartDtoList", ArrayList.class);
        // 位置数据List
        List<CdsPositionDto> cdsPositionDtoList = (List<CdsPositionDto>) resultMap.getObject("cdsPositionDtoList", ArrayList.class);
        // 捆包数据List
        List<CdsStockDto> cdsStockDtoList = (List<CdsStockDto>) resultMap.getObject("cdsStockDtoList", ArrayList.class);
        // 公共方法执行过程抛出的异常
        List<DataRow> cmCommonErrorMsgList = (List<DataRow>) resultMap.getObject("errorMsgList", ArrayList.class);
        // 初始化错误，并添加本机错误（公共方法执行过程抛出的异常）
        errorMsgList.addAll(cmCommonErrorMsgList);

        // 位置解析用Map
        // map(KEY=从0开始的机器顺序,Value=子机台个数)
        Map<Integer, Long> aDevSeqDicMap = new HashMap<>(16);
        String aStr;
        String aPosCode;
        String aDevCode;
        // Panasonic 格式1
        aDevSeqDicMap = countEachDsDevDistinctSubCodeInFile(cdsDevDtoList);
        // Spro001机台设置解析
        if (null == aDevSeqDicMap || aDevSeqDicMap.size() <= 0) {
            // Read only to fill the SMT0854 message.
            String devCode = getCurrentPlDevRow().getString("dev_code");
            String dmdCode = getCurrentPlDevRow().getString("dmd_code");
            // Without SPRO001 rows there is neither a fallback count nor a dev row to look up, so
            // the method returns the common-parser errors plus SMT0854 and no form rows.
            if (null == dsDevList || dsDevList.size() <= 0) {
                String spro001Name = messageHelper.get("pro_ana_id.SPRO001");
                String errMsg = messageHelper.getAsFormat("smt.msg.0854", devCode, dmdCode, spro001Name);
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0854");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
                result.addErrorList(errorMsgList);
                return result;
            }
            // Fallback: the counts come from the configured dev rows ordered by dev_seq, which
            // also sorts dsDevList in place.
            aDevSeqDicMap = countEachDsDevDistinctSubCodeWithDevList(dsDevList);
        }
        // 遍历位置List
        for (CdsPositionDto cdsPositionDto : cdsPositionDtoList) {
            // 上部位置代码
            String rawPosCode = cdsPositionDto.getPosCode();
            // 物料编号
            String partId = cdsPositionDto.getMtrlIndex();
            // 机器号
            String tmp;
            // Machine number is the first two characters for codes of six or more characters,
            // otherwise the first one: "041001" gives "04", "31001" gives "3". An empty code makes
            // substring throw.
            if (rawPosCode.length() >= 6) {
                tmp = rawPosCode.substring(0, 2).trim();
            } else {
                tmp = rawPosCode.substring(0, 1).trim();

            }
            // 机器号(int型)
            int aseq;
            try {
                aseq = Integer.parseInt(tmp);
            } catch (Exception e) {
                // A non-numeric prefix becomes 0, which no interval in the count map contains, so
                // the position later fails with SMT0853.
                aseq = 0;
            }
            int seqNo = aseq;
            debug("l=ASeq,ASeq:[{}]", aseq);
            // 据物料编号查找具体对应的某条物料解析数据
            Optional<CdsPartDto> findAny = cdsPartDtoList.parallelStream()
                    .filter(x -> Objects.equals(partId, x.getMtrlIndex()))
                    .findAny();
            if (!findAny.isPresent()) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0865", partId);
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0865");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
                continue;
            }
            CdsPartDto cdsPartDto = findAny.get();

            aDevCode = "";
            long preSubs = 0L;

            // Both helpers start with preSubs 0 and walk the same running sums, so a position that
            // gets a dev code also gets a renumbered station code.
            Map<String, Object> getDevCodeResultMap = iteratorAaDevSeqDicToGetDevCode(seqNo, preSubs, dsDevList, aDevSeqDicMap);
            aDevCode = (String) getDevCodeResultMap.get("aDevCode");
            List<DataRow> errList = (List<DataRow>) getDevCodeResultMap.get("errList");
            if (null != errList && errList.size() > 0) {
                errorMsgList.addAll(errList);
                continue;
            }
            aStr = rawPosCode;
            debug("aStr=rawPosCode:[{}]", rawPosCode);
            aPosCode = "";
            preSubs = 0L;
            // With counts {0:2, 1:3} and raw code "041001", machine 4 falls in the second
            // machine's range (2, 5], giving "2" + "1001" = "21001", then "-" and the side is
            // appended.
            aPosCode = iteratorAaDevSeqDic(seqNo, preSubs, rawPosCode, aDevSeqDicMap);
            aPosCode = aPosCode + "-" + cdsPositionDto.getSide();
            debug("cdsPositionDto.getSide():[{}]", cdsPositionDto.getSide());
            debug("aPosCode=aPosCode+\"-\"+cdsPositionDto.getSide()：[{}]", aPosCode);
            // 生成表单Data

            DataRow analysisResultForm = DataRowImpl.create();
            // 物料代码
            analysisResultForm.setObject("mtrl_code", instance.trimChar(cdsPartDto.getMtrlCode(), '"'));
            // 台车代码
            analysisResultForm.setObject("dev_code", instance.trimChar(aDevCode, '"'));
            // 子机台编码
            analysisResultForm.setObject("sub_code", StringUtils.left(aPosCode, 1));
            // 站位代码
            analysisResultForm.setObject("pos_code", aPosCode);

            // 站位特性
            if (null != cdsPositionDto.getPosType()) {
                analysisResultForm.setObject("pos_type", cdsPositionDto.getPosType());
            }
            // 料带规格Data
            if (StringUtils.isEmpty(cdsPositionDto.getReelWidth()) || StringUtils.isAnyEmpty(cdsPositionDto.getSendPitch())) {
                // Feeder size falls back to the part's width and pitch when the position lacks
                // either value.
                analysisResultForm.setObject("fed_desc", cdsPartDto.getReelWidth() + "*" + cdsPartDto.getSendPitch());
            } else {
                analysisResultForm.setObject("fed_desc", cdsPositionDto.getReelWidth() + "*" + cdsPositionDto.getSendPitch());
            }
            // Position types 2 and 3 replace any width*pitch text with TRAY or STICK.
            if (null != cdsPositionDto.getPosType() && cdsPositionDto.getPosType() == 2) {
                analysisResultForm.setObject("fed_desc", "TRAY");
            }
            if (null != cdsPositionDto.getPosType() && cdsPositionDto.getPosType() == 3) {
                analysisResultForm.setObject("fed_desc", "STICK");
            }
            // 禁止贴装标志
            analysisResultForm.setObject("is_skip", Objects.equals(cdsPartDto.getSkip(), "1") ? "Y" : "N");
            // 装点位置
            analysisResultForm.setObject("point_loc", instance.trimChar(cdsPositionDto.getPointLoc(), '"'));
            // 消耗
            analysisResultForm.setObject("dosage", BigDecimal.ONE);
            // 程序文件名
            analysisResultForm.setObject("mcfilename", cdsPositionDto.getMcfilename());
            // X坐标
            String xPointStr = instance.trimChar(cdsPositionDto.getX().toString(), '"');
            // Text that is not numeric makes the BigDecimal constructor throw
            // NumberFormatException, which leaves parseAtt without a result.
            analysisResultForm.setObject("x_point", new BigDecimal(xPointStr));
            // Y坐标
            String yPointStr = instance.trimChar(cdsPositionDto.getY().toString(), '"');
            analysisResultForm.setObject("y_point", new BigDecimal(yPointStr));
            // R坐标
            String rPointStr = instance.trimChar(cdsPositionDto.getA().toString(), '"');
            analysisResultForm.setObject("r_point", new BigDecimal(rPointStr));
            // 板代码
            analysisResultForm.setObject("board_code", cdsPositionDto.getBoardCode());
            // data加入resultFormList
            resultFormList.add(analysisResultForm);
        }
        // 返回结果
        result.addErrorList(errorMsgList);
        // Errors are added before rows, and both lists go into the same result.
        result.addResultList(resultFormList);

        return result;
    }

    // 遍历AaDevSeqDic获取机台代码
    private Map<String, Object> iteratorAaDevSeqDicToGetDevCode(int seqNo, long preSubs, List<DataRow> dsDevList, Map<Integer, Long> aDevSeqDicMap) {
        // Adds the counts to a running sum in the map's iteration order; the entry whose range
        // (preSubs, sum] contains seqNo gives the zero-based index into dsDevList.
        debug("method:[{}] begin", "iteratorADevSeqDicToGetDevCode");
        Map<String, Object> resultMap = new HashMap<>(16);
        List<DataRow> errList = new ArrayList<>();
        //机台DEV_CODE
        String aDevCode = null;
        Long devSeqSum = 0L;
        // Counts {0:2, 1:3} and seqNo 4: the first entry tests 4 in (0, 2] and fails, preSubs
        // becomes 2, and the second tests 4 in (2, 5] and matches key 1.
        for (Map.Entry<Integer, Long> entry : aDevSeqDicMap.entrySet()) {
            Integer no = entry.getKey();
            Long cnt = entry.getValue();
            devSeqSum = devSeqSum + cnt;

            // 机器号落在当前机台的子机台区间内
            if (seqNo > preSubs && seqNo <= devSeqSum) {
                // When the key is past the end of dsDevList, aDevCode stays null and SMT0853 is
                // reported.
                if (no < dsDevList.size()) {
                    DataRow devRow = dsDevList.get(no);
                    if (null != devRow) {
                        aDevCode = devRow.getString("dev_code");
                    }
                    // A row without dev_code yields "" rather than null, so no error is raised for
                    // it.
                    aDevCode = StringUtils.trimToEmpty(aDevCode);
                }
                break;
            }
            preSubs = preSubs + cnt;
        }
        // Null means no range matched, for example seqNo 0 or seqNo above the total count.
        if (null == aDevCode) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0853", seqNo);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0853");
            errRow.setObject("msg", errMsg);
            errList.add(errRow);
        }
        resultMap.put("aDevCode", aDevCode);
        resultMap.put("errList", errList);
        return resultMap;
    }


    // 遍历AaDevSeqDic
    private String iteratorAaDevSeqDic(int seqNo, Long preSubs, String rawPosCode, Map<Integer, Long> aDevSeqDicMap) {
        // Uses the same running-sum walk as the dev code lookup, but builds the station code from
        // the position's offset within the matched machine and the raw code's last four
        // characters.
        debug("method:[{}] begin ", "iteratorADevSeqDic");

        String aPosCode = null;
        Long devSeqSum = 0L;
        String aStr = rawPosCode;
        for (Map.Entry<Integer, Long> entry : aDevSeqDicMap.entrySet()) {
            Integer no = entry.getKey();
            Long cnt = entry.getValue();
            devSeqSum = devSeqSum + cnt;
            if (seqNo > preSubs && seqNo <= devSeqSum) {
                // seqNo 4 with preSubs 2 and raw code "041001" gives 2 + "1001" = "21001".
                aPosCode = (seqNo - preSubs) + StringUtils.right(aStr, 4);
                break;
            }
            preSubs = preSubs + cnt;
        }
        if (StringUtils.isEmpty(aPosCode)) {
            // With no matching range, the raw code is used as it is.
            aPosCode = aStr;
        }
        debug("method:[{}] complete,result:[{}]", "iteratorADevSeqDic", aPosCode);
        return aPosCode;
    }


    // 统计各台车各子机台个数(分类)
    private Map<Integer, Long> countEachDsDevDistinctSubCodeInFile(List<CdsDevDto> cdsDevDtoList) {
        // Returns null for a null or empty list, which makes parseAtt fall back to the database
        // counts.
        debug("method:[{}] begin", "countEachDsDevDistinctSubCodeInFile");
        Map<Integer, Long> resultMap = null;
        if (null != cdsDevDtoList && cdsDevDtoList.size() > 0) {
            // 排序
            cdsDevDtoList.sort(new Comparator<CdsDevDto>() {
                @Override
                public int compare(CdsDevDto o1, CdsDevDto o2) {
                    // Sorts the caller's list in place by mcno.
                    return o1.getMcno().compareTo(o2.getMcno());
                }
            });
            resultMap = new HashMap<>(16);
            // 按机器号分组计数，Key为从0开始的机器顺序
            resultMap = cdsDevDtoList
                    .stream()
                    .collect(Collectors.groupingBy(x -> x.getMcno() - 1, Collectors.counting()));
        }
        return resultMap;
    }

    // 统计各台车各子机台个数(不分类)
    private Map<Integer, Long> countEachDsDevDistinctSubCodeWithDevList(List<DataRow> dsDevList) {
        // Keys are 0..n-1 in dev_seq order, and each value is the distinct sub_code count
        // configured for that row's dmd_code.
        debug("method:[{}] begin", "countEachDsDevDistinctSubCodeWithDevList");
        Map<Integer, Long> resultMap = new HashMap<>(16);
        int i = 0;
        dsDevList.sort(new Comparator<DataRow>() {
            @Override
            public int compare(DataRow o1, DataRow o2) {
                // Sorting the shared list in place keeps the map keys aligned with the
                // dsDevList.get(no) lookup done later.
                return o1.getInt("dev_seq") - o2.getInt("dev_seq");
            }
        });
        for (DataRow fileInfoForm : dsDevList) {
            String dmdCode = fileInfoForm.getString("dmd_code");
            Long cnt = getCurrentDmdCodeDistinctSubCode(dmdCode);
            resultMap.put(i, cnt);
            i++;
        }
        return resultMap;
    }


    /**
     * The count is limited to the current base row's org_code and the given dmd_code.
     */
    private long getCurrentDmdCodeDistinctSubCode(String dmdCode) {
        String orgCode = this.getBaseDataRow().getString("org_code");
        String sql = "select count(distinct sub_code) sub_code_count from bs_dev_md_pos \n" +
                " where org_code =:org_code\n" +
                " and dmd_code =:dmd_code ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("dmd_code", dmdCode);
        DataRow row2 = this.masterDaoHelper.selectOne(sql, p);
        // An aggregate count with no GROUP BY returns exactly one row, which is 0 when nothing
        // matches.
        return row2.getLong("sub_code_count");
    }


    private DataRow getProPrm() {
        // The machine parameter row stored on the current dev row; it supplies encode_code and is
        // passed whole to the common parser.
        return getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
    }

    private String getEncodeCode() {
        final DataRow proPrm = getProPrm();
        // A missing or empty encode_code gives "".
        if (proPrm.existsAndNotEmpty("encode_code")) {
            return proPrm.getString("encode_code");
        }
        return "";
    }

    private void debug(String log, Object... params) {
        // The level check skips the varargs logger call when debug output is off.
        if (logger.isDebugEnabled()) {
            logger.debug(log, params);
        }
    }
}
