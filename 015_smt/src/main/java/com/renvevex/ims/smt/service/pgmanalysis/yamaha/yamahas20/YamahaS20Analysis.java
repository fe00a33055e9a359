/*
 * Parses Yamaha S20 program attachments, which are comma-separated text files. A file whose name
 * contains "Kyu" supplies material-to-feeder-station rows. A file whose name contains "Tou"
 * supplies placement points per material, which are joined to those stations by material code.
 * beforeParseAtt stores the current line-device row in the base data row. parseAtt sends each
 * attachment to the matching parser and shares the lists through the context param under
 * "feed_ds_list" and "loc_ds_list". afterParseAtts turns the joined list into result rows, so the
 * Kyu attachment must be parsed before the Tou attachment in the same context, or no points are
 * produced.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yamaha.yamahas20;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParseAttContext;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.yamaha.dto.FeedDsDto;
import com.renvevex.ims.smt.service.pgmanalysis.yamaha.dto.LocDsDto;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 雅马哈- S20
 */
public class YamahaS20Analysis extends AbstractPgmAnalysis {

    /**
     * 日志
     */
    private Logger logger = LoggerFactory.getLogger(YamahaS20Analysis.class);
    /**
     * 提示消息 工具类
     */
    private MessageHelper messageHelper;

    public YamahaS20Analysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * Saves the device row under "current_pl_dev_row" so afterParseAtts, which gets no context
     * argument, can read its dev_code later.
     */
    @Override
    protected boolean beforeParseAtt(ParseAttContext parseAttContext) {
        DataRow currentPlDevRow = parseAttContext.getCurrentPlDevRow();
        this.getBaseDataRow().setObject("current_pl_dev_row", currentPlDevRow);
        return true;
    }

    /**
     * Dispatches on a case-insensitive substring of att_name, so "s20_KYU.csv" counts as Kyu; a
     * name containing both words is treated as Kyu. A name containing neither is ignored. The
     * returned result is always empty here, because rows are only added in afterParseAtts.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();
        // 文件名称
        String fileName = attRow.getString("att_name");

        List<String> attLoc = new ArrayList<>();
        List<FeedDsDto> tpFeedDs = new ArrayList<>();

        String tpPpName = this.getCurrentPlDevRow().getString("dev_code") ;
        List<FeedDsDto> feedDsList = new ArrayList<>();
        List<LocDsDto> locDsList = new ArrayList<>();

        // 解析拆分信息..............
        if(StringUtils.containsIgnoreCase(fileName,"Kyu")){
            // Each Kyu attachment fills a new list and replaces any list stored earlier, so only
            // the last Kyu file feeds the join.
            doAnalysisWithFileNameKyu(feedDsList,attRow.getBytes("att_data"));
            this.getContextParam().setObject("feed_ds_list",feedDsList);
        }else if(StringUtils.containsIgnoreCase(fileName,"Tou")){
            // Falls back to an empty list when no Kyu file has been parsed yet; every Tou row then
            // finds no station and is dropped.
            feedDsList = this.getContextParam().existsAndNotEmpty("feed_ds_list")?
                    this.getContextParam().getObject("feed_ds_list", ArrayList.class):new ArrayList<>();
            doAnalysisWithFileNameTou(feedDsList,locDsList,attRow.getBytes("att_data"));
            // Stores a fresh list each time, so a later Tou attachment replaces the points of an
            // earlier one.
            this.getContextParam().setObject("loc_ds_list",locDsList);
        }
        return result;
    }

    /**
     * Builds one result row per matched Tou point, always with dosage 1; pos_type is taken from
     * the Kyu feeder type.
     */
    @Override
    protected void afterParseAtts(DataRow sourceParam, ParserResult parseResult) {
        DataRow currentPlDevRow = this.getBaseDataRow().getObject("current_pl_dev_row", DataRow.class);
        // Missing or empty context keys become empty lists, which produce no result rows at all.
        List<FeedDsDto> feedDsList = this.getContextParam().existsAndNotEmpty("feed_ds_list")?
                this.getContextParam().getObject("feed_ds_list", ArrayList.class):new ArrayList<>();
        List<LocDsDto> locDsList = this.getContextParam().existsAndNotEmpty("loc_ds_list")?
                this.getContextParam().getObject("loc_ds_list", ArrayList.class):new ArrayList<>();
        // One row per joined entry: a Tou point whose material sits on two stations yields two
        // rows with the same point_loc.
        for(LocDsDto locDs : locDsList){
            DataRow resultForm = DataRowImpl.create();
            resultForm.setObject("point_loc",locDs.getLoc());
            resultForm.setObject("mtrl_code",locDs.getMtrlCode());
            resultForm.setObject("sub_code",locDs.getSubCode());
            resultForm.setObject("pos_code",locDs.getPosCode());
            resultForm.setObject("pos_type",locDs.getPosType());
            resultForm.setObject("dev_code",currentPlDevRow.getString("dev_code"));
            resultForm.setObject("dosage", BigDecimal.ONE);
            parseResult.addResult(resultForm);
        }
    }

    /**
     * 解析 Kyu 文件：物料与站位
     */
    private void doAnalysisWithFileNameKyu(List<FeedDsDto> feedDsList, byte[] attData){
        // The first line with at least five fields is taken as the header, and every later such
        // line as data. For as long as indexFeedPart stays negative, each qualifying line is
        // treated as a header again.
        String methodName = "doAnalysisWithFileNameKyu";
        debug("method:[{}] begin",methodName);
        // 模板列索引 物料
        Integer indexFeedPart = -1;
        // 模板列索引 Feeder方向（左右前后）
        Integer indexFeedType = -1;
        // 模板列索引 站位
        Integer indexPos = -1;
        // 模板列索引 物料描述
        Integer indexMtDesc = -1;
        Integer indexMlb = -1;
        // 读取文本之后每行的内容
        String rowData = "";
        // 数据库获取 编码格式
        String encodeCode = this.getEncodeCode();
        // 解析文本
        Charset charset = StringUtils.isNotEmpty(encodeCode)?Charset.forName(encodeCode): StandardCharsets.UTF_8;
        List<String> lines = null;
        try {
            // Read failures are rethrown as BusinessException, keeping the original message and
            // cause.
            lines = TextFileUtils.readLines(attData,charset);
        } catch(Exception e){
            throw new BusinessException(e.getMessage(),e);
        }
        for(int i=0;i<lines.size();i++){
            rowData = StringUtils.trimToEmpty(lines.get(i));
            debug("rowIdx:[{}],rowData:[{}]",i,rowData);
            // 1.根据数据行的头，获取 模板列索引
            String[] arr = rowData.split(",");
            if(arr.length>= 5){
                if(indexFeedPart < 0) {
                    // 获取列索引
                    indexFeedPart = SmtPgmAnalysisUtil.getColumnIndex(arr, "ComponentCode");
                    indexFeedType = SmtPgmAnalysisUtil.getColumnIndex(arr, "FeedStyle");
                    indexPos = SmtPgmAnalysisUtil.getColumnIndex(arr, "ST No.");
                } else {
                    // Rows too short to reach any of the three columns are skipped rather than
                    // raising ArrayIndexOutOfBounds.
                    if (indexFeedPart < arr.length && indexFeedType < arr.length && indexPos < arr.length) {
                        // 站位编号
                        String aPosCode = null;
                        // sub_code
                        String aSubCode = null;
                        // pos_type
                        Integer aPosType = null;
                        // FeedStyle picks the prefix, sub_code and pos_type. For example,
                        // CTF(Right) with ST No. "5" gives leftPad "05" and right-2 "05", so the
                        // station is "T-05", sub 4, type 2. ST No. "123" is not padded and keeps
                        // its last two digits, giving "T-23".
                        String arrIndexFeedType = arr[indexFeedType];
                        // FeedStyle
                        if (StringUtils.equalsIgnoreCase(arrIndexFeedType, "CTF(Right)")) {
                            // 站位编号 = 前缀（T-） + 站位（右对齐 2位 左补0）
                            aPosCode = "T-" + StringUtils.right(StringUtils.leftPad(arr[indexPos], 2, '0'), 2);
                            aSubCode = "4";
                            aPosType = 2;
                        } else if (StringUtils.equalsIgnoreCase(arr[indexFeedType], "ST-FR")) {
                            // 站位编号 = 前缀（1-） + 站位（右对齐 2位 左补0）
                            aPosCode = "1-" + StringUtils.right(StringUtils.leftPad(arr[indexPos], 2, '0'), 2);
                            aSubCode = "1";
                            aPosType = 1;
                        } else if (StringUtils.equalsIgnoreCase(arr[indexFeedType], "ST-FL")) {
                            // 站位编号 = 前缀（2-） + 站位（右对齐 2位 左补0）
                            aPosCode = "2-" + StringUtils.right(StringUtils.leftPad(arr[indexPos], 2, '0'), 2);
                            aSubCode = "2";
                            aPosType = 1;
                        } else if (StringUtils.equalsIgnoreCase(arr[indexFeedType], "ST-RR")) {
                            // 站位编号 = 前缀（3-） + 站位（右对齐 2位 左补0）
                            aPosCode = "3-" + StringUtils.right(StringUtils.leftPad(arr[indexPos], 2, '0'), 2);
                            aSubCode = "3";
                            aPosType = 1;
                        } else {
                            // An unrecognised FeedStyle still adds an entry with the material code
                            // but null station data; Tou rows for that material then carry null
                            // station fields.
                            aPosCode = null;
                            aSubCode = null;
                            aPosType = null;
                        }
                        FeedDsDto fd = new FeedDsDto();
                        // The raw field is stored untrimmed, and Tou matches it with exact
                        // equality, so case and inner spacing must agree between the two files.
                        fd.setMtrlCode(arr[indexFeedPart]);
                        fd.setSubCode(aSubCode);
                        fd.setPosCode(aPosCode);
                        fd.setPosType(aPosType);
                        feedDsList.add(fd);
                    }
                }
            }

        }
        debug("method:[{}] complete",methodName);
    }

    /**
     * 解析 Tou 文件：按物料将点位与 Kyu 站位匹配
     */
    private void doAnalysisWithFileNameTou(List<FeedDsDto> feedDsList,List<LocDsDto> locDsList,byte[] attData){
        // Same header rule as the Kyu parser, except that blank lines are skipped explicitly. The
        // material column here is "Component Code" with a space, and the point label comes from
        // the "Comment" column.
        String methodName = "doAnalysisWithFileNameTou";
        debug("method:[{}] begin",methodName);
        // 模板列索引 物料
        Integer indexLocPart = -1;
        // 模板列索引 点位
        Integer indexLoc = -1;
        // 读取文本之后每行的内容
        String rowData = "";
        // 数据库获取 编码格式
        String encodeCode = this.getEncodeCode();
        // 解析文本
        Charset charset = StringUtils.isNotEmpty(encodeCode)?Charset.forName(encodeCode): StandardCharsets.UTF_8;
        List<String> lines = null;
        try {
            lines = TextFileUtils.readLines(attData,charset);
        } catch(Exception e){
            throw new BusinessException(e.getMessage(),e);
        }
        for(int i=0;i<lines.size();i++){
            rowData = StringUtils.trimToEmpty(lines.get(i));
            debug("rowIdx:[{}],rowData:[{}]",i,rowData);
            // 1.根据数据行的头，获取 模板列索引
            if(!StringUtils.isEmpty(rowData)){
                String[] arr = rowData.split(",");
                if(arr.length>= 5){
                    if(indexLocPart < 0) {
                        // 获取列索引
                        indexLocPart = SmtPgmAnalysisUtil.getColumnIndex(arr, "Component Code");
                        indexLoc = SmtPgmAnalysisUtil.getColumnIndex(arr, "Comment");
                    } else {
                        // 根据料号从kyu数据源中获取同一物料对应的所有站位并与点位匹配
                        Integer indexLocPartFinal = indexLocPart;
                        // Case-sensitive exact match against every Kyu entry; the bounds test
                        // inside the filter makes a short row yield an empty list instead of
                        // throwing.
                        List<FeedDsDto> collect = feedDsList.stream().filter(x -> indexLocPartFinal < arr.length && Objects.equals(x.getMtrlCode(), arr[indexLocPartFinal])).collect(Collectors.toList());
                        // Rows whose material has no Kyu entry are dropped silently. For example,
                        // if Kyu lists A at 1-05 and 2-03, the Tou row "A … R12" yields two
                        // entries: R12/1-05 and R12/2-03.
                        if(indexLocPart < arr.length && indexLoc < arr.length && null!= collect && collect.size()> 0){
                            for (FeedDsDto feedDs : collect){
                                LocDsDto locDs = new LocDsDto();
                                locDs.setMtrlCode(arr[indexLocPart]);
                                locDs.setLoc(arr[indexLoc]);
                                locDs.setPosCode(feedDs.getPosCode());
                                locDs.setSubCode(feedDs.getSubCode());
                                locDs.setPosType(feedDs.getPosType());
                                locDsList.add(locDs);
                            }
                        }
                    }
                }
            }
        }
        debug("method:[{}] complete",methodName);
    }

    /**
     * 程序方案
     */
    private DataRow getProPrm(){
        // The program-scheme settings are nested in the current device row under pro_prm.
        DataRow proPrm = this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
        return proPrm;
    }

    /**
     * 编码格式
     */
    private String getEncodeCode(){
        DataRow proPrm = this.getProPrm();
        // Returns "" when encode_code is absent, which the parsers turn into UTF-8.
        return proPrm.existsAndNotEmpty("encode_code")? proPrm.getString("encode_code"):"";
    }

    /**
     * Forwards to the logger only when debug output is enabled.
     */
    private void debug(String message, Object...params){
        if(logger.isDebugEnabled()){
            logger.debug(message,params);
        }
    }
}
