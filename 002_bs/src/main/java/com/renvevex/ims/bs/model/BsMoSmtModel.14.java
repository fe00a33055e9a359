package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "bs/bsMoSmt", supportAtt = true)
public class BsMoSmtModel extends MasterDataModel {


    @Autowired
    private BsService bsService;

    /**
     * Builds the T-count type recommendation for a line and BOM side. It returns "base_info" and
     * "recommend_info" rows whose keys are localized column labels, not field codes.
     */
    private DataRow tQtyTypeRecommend(final Params params) {
        DataRow result = new DataRowImpl();
        //取制程数据
        DataRow plParams = DataRowImpl.create();
        plParams.setString("model_code", "bs_pl_smt");
        plParams.setLong("check_type", 0);
        plParams.setString("org_code", params.getString("org_code"));
        plParams.setString("pl_code", params.getString("pl_code"));
        // Both lookups use check_type 0 and may return null when no row matches. Every use of dsPl
        // in the default branch checks it for null first.
        DataRow dsPl = checkHelper.checkData(plParams);

        DataRow plInfoParams = DataRowImpl.create();
        plInfoParams.setString("model_code", "bs_pl");
        plInfoParams.setLong("check_type", 0);
        plInfoParams.setString("org_code", params.getString("org_code"));
        plInfoParams.setString("pl_code", params.getString("pl_code"));
        DataRow plInfo = checkHelper.checkData(plInfoParams);


        DataRow bsInfo = CaseSensitiveDataRowImpl.create();
        DataRow recommendInfo = CaseSensitiveDataRowImpl.create();
        //如果制程不为双轨、部件模型不为1或面次不为0，则直接给出默认T数介型别
        boolean notPass = dsPl == null || "n".equals(dsPl.getString("is_twoway")) || 1 != dsPl.getInt("dev_model") || 0 != params.getInt("bom_side");
        // The point analysis runs only for a dual-track line with dev_model 1 and bom_side 0.
        // Every other combination, including a missing SMT line record, gets a fixed default here.
        if (notPass) {
            bsInfo.setString(messageHelper.get("column.pl_code"), params.getString("pl_code"));
            if (plInfo != null) {
                bsInfo.setString(messageHelper.get("column.pl_name"), plInfo.getString("pl_name"));
            }
            //填充制程信息
            if (dsPl == null) {
                bsInfo.setString(messageHelper.get("column.is_twoway"), columnMapHelper.getColumnValueName("is_twoway", "n"));
            } else {
                bsInfo.setString(messageHelper.get("column.is_twoway"), columnMapHelper.getColumnValueName("is_twoway", dsPl.getString("is_twoway")));
                if ("y".equals(dsPl.getString("is_twoway"))) {
                    bsInfo.setString(messageHelper.get("column.dev_model"), columnMapHelper.getColumnValueName("dev_model", dsPl.getInt("dev_model")));
                }
            }
            //面次
            bsInfo.setString(messageHelper.get("column.bom_side"), columnMapHelper.getColumnValueName("bom_side", params.getInt("bom_side")));
            //是否双轨，值为“y”，部件模型为1，面次为1或2
            boolean passJudge = dsPl != null && "y".equals(dsPl.getString("is_twoway")) && 1 == dsPl.getInt("dev_model") && (1 == params.getInt("bom_side") || 2 == params.getInt("bom_side"));
            // This can only hold when bom_side is nonzero, because bom_side 0 with the other
            // conditions met goes to the point analysis. An example is bom_side 2 on a dual-track,
            // dev_model 1 line, which gives type 4. Everything else gives type 0.
            if (passJudge) {
                //T数介型别默认为4
                recommendInfo.setString(messageHelper.get("column.t_qty_type"), columnMapHelper.getColumnValueName("t_qty_type", 4));
            } else {
                //T数介型别默认为0
                recommendInfo.setString(messageHelper.get("column.t_qty_type"), columnMapHelper.getColumnValueName("t_qty_type", 0));
            }
            // This branch returns early, so none of the point fields are added for default
            // recommendations.
            result.setObject("base_info", bsInfo);
            result.setObject("recommend_info", recommendInfo);
            return result;
        } else {
            //是否双轨，值为“y”，部件模型为1，面次为0

            //T数介型别推荐逻辑及步骤
            //型防对不为空则取bs_wplan_mn_mtrl中主件点位字串，为空则由部件计算取得，并取CAD点位表该品号点位
            //判断点位字符串的值是否在CAD点位表里，存在的情况下取该点位的面次字段，分别记录第一个顶面与底面点位
            //若顶面有一个点、底面有一个点，则推荐T数介型别3
            //若只有一面有点，无找不到的点位则推荐T数介型别4，否则给出提示信息


            DataRow judgeWplanCode = DataRowImpl.create();

            judgeWplanCode.setString("wplan_code", params.getString("wplan_code"));
            judgeWplanCode.setString("org_code", params.getString("org_code"));
            judgeWplanCode.setString("prod_code", params.getString("prod_code"));
            judgeWplanCode.setString("bom_ver", params.getString("bom_ver"));
            judgeWplanCode.setString("phase_code", params.getString("phase_code"));
            judgeWplanCode.setInt("bom_side", params.getInt("bom_side"));
            // tp_code and p_qty are only needed when the parts are computed instead of read from
            // wplan_code.
            if (params.notExistsOrIsEmpty("wplan_code")) {
                judgeWplanCode.setString("tp_code", params.getString("tp_code"));
                judgeWplanCode.setNumeric("p_qty", params.getNumeric("p_qty"));
            }

            // This throws a BusinessException instead of returning empty tables. Past this call,
            // both tables hold at least one row.
            DataRow judgeResult = judgeTQtyTypeRecommendWplanCodeIsEmpty(judgeWplanCode);

            DataTable dsPointStr = judgeResult.getObject("ds_point_str", DataTable.class);
            DataTable dsCad = judgeResult.getObject("ds_cad", DataTable.class);

            // Empty string means "not found yet". Each variable keeps only the first matching
            // point.
            String topLoc = "";
            String botLoc = "";
            String eLoc = "";
            boolean needReturn = false;
            //判断每个点位是否在CAD点位表内
            for (int i = 0; i < dsPointStr.size(); i++) {
                DataRow dsPointStrRow = dsPointStr.get(i);
                // Points are compared exactly as split, with no trimming. "R1, R2" yields " R2",
                // which will not match a CAD point_loc of "R2".
                String[] arr = dsPointStrRow.getString("point_str").split(",");
                for (int j = 0; j < arr.length; j++) {
                    String loc = arr[j];
                    // When a point appears in several CAD rows, only the first row's side_flag
                    // counts. Side flags other than 1 and 2 are neither top nor bottom.
                    List<DataRowImpl> someLoc = dsCad.stream().filter(o -> loc.equals(o.getString("point_loc"))).collect(Collectors.toList());
                    if (someLoc.isEmpty()) {
                        //若不在，取第一个出现的不在的值用于前台展示收集不到点位的点
                        if (eLoc.isEmpty()) {
                            eLoc = loc;
                        }
                        continue;
                    }
                    if (1 == someLoc.get(0).getInt("side_flag") && topLoc.isEmpty()) {
                        topLoc = loc;
                    }
                    if (2 == someLoc.get(0).getInt("side_flag") && botLoc.isEmpty()) {
                        botLoc = loc;
                    }
                    // The scan stops as soon as one top and one bottom point are known. Unknown
                    // points after that are never seen, so eLoc may stay empty even if some exist.
                    if (topLoc.isEmpty() || botLoc.isEmpty()) {
                        continue;
                    } else {
                        needReturn = true;
                        break;
                    }
                }
                if (needReturn) {
                    break;
                }
            }


            bsInfo.setString(messageHelper.get("column.pl_code"), params.getString("pl_code"));
            bsInfo.setString(messageHelper.get("column.pl_name"), plInfo.getString("pl_name"));
            bsInfo.setString(messageHelper.get("column.is_twoway"), columnMapHelper.getColumnValueName("is_twoway", dsPl.getString("is_twoway")));
            bsInfo.setString(messageHelper.get("column.dev_model"), columnMapHelper.getColumnValueName("dev_model", dsPl.getInt("dev_model")));
            bsInfo.setString(messageHelper.get("column.bom_side"), columnMapHelper.getColumnValueName("bom_side", params.getInt("bom_side")));
            bsInfo.setString(messageHelper.get("bs.msg.2938"), topLoc);
            bsInfo.setString(messageHelper.get("bs.msg.2939"), botLoc);
            // The unknown-point row is shown whenever a point was unmatched or either side is
            // still missing, even if eLoc is empty.
            boolean displayJudge = !eLoc.isEmpty() || topLoc.isEmpty() || botLoc.isEmpty();
            if (displayJudge) {
                bsInfo.setString(messageHelper.get("bs.msg.2940"), eLoc);
            }
            //若顶面有一个点、底面有一个点，则推荐T数介型别3
            if (!topLoc.isEmpty() && !botLoc.isEmpty()) {
                // Both sides found gives type 3, even if an unknown point was also recorded.
                recommendInfo.setString(messageHelper.get("column.t_qty_type"), columnMapHelper.getColumnValueName("t_qty_type", 3));
            }
            //只有一面有点：无找不到的点位则推荐T数介型别4，否则给出提示信息
            boolean temp = (!topLoc.isEmpty() && botLoc.isEmpty()) || (topLoc.isEmpty() && !botLoc.isEmpty());
            // Exactly one side found and no unknown point gives type 4. If neither side has a
            // point, recommend_info gets no t_qty_type entry.
            boolean existJudge = temp && eLoc.isEmpty();
            if (existJudge) {
                recommendInfo.setString(messageHelper.get("column.t_qty_type"), columnMapHelper.getColumnValueName("t_qty_type", 4));
            }
            // One side found plus an unknown point gives a warning message in place of a type
            // value.
            boolean existJudgeSecond = temp && !eLoc.isEmpty();
            if (existJudgeSecond) {
                recommendInfo.setString(messageHelper.get("column.t_qty_type"), messageHelper.get("bs.msg.2941"));
            }

        }
        result.setObject("base_info", bsInfo);
        result.setObject("recommend_info", recommendInfo);
        return result;
    }

    /**
     * Returns "ds_point_str" (main-part rows with point strings) and "ds_cad" (CAD points for the
     * product). Either source being empty raises a BusinessException.
     */
    private DataRow judgeTQtyTypeRecommendWplanCodeIsEmpty(final DataRow params) {
        DataRow result = new DataRowImpl();

        String orgCode = params.getString("org_code");
        String wplanCode = params.getString("wplan_code");
        String prodCode = params.getString("prod_code");
        DataTable dsPointStr = new DataTable();
        if (params.existsAndNotEmpty("wplan_code")) {
            //若指定型防对单身该T代码点位字符串不为空，否则报错
            String dsPointStrSql = "select point_str \n" +
                "from bs_wplan_mn_mtrl \n" +
                "where org_code = :org_code \n" +
                "and wplan_code = :wplan_code \n" +
                "and is_main = :is_main \n" +
                "and point_str is not null \n" +
                "and bom_side = :bom_side";
            DataRow dsPoinStrParam = DataRowImpl.create();
            dsPoinStrParam.setString("org_code", params.getString("org_code"));
            dsPoinStrParam.setString("wplan_code", params.getString("wplan_code"));
            dsPoinStrParam.setString("is_main", "y");
            // The caller only reaches this path with bom_side 0, so the side is fixed here instead
            // of read from params.
            dsPoinStrParam.setInt("bom_side", 0);
            dsPointStr = masterDaoHelper.select(dsPointStrSql, dsPoinStrParam);
            if (dsPointStr.isEmpty()) {
                //点位字串不存在时报错
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2935", new Object[]{orgCode, wplanCode}));
            }
        } else {
            //计算部件
            params.setString("not_need_fl_rule", "y");
            // This mutates the caller's params by adding not_need_fl_rule. The caller passes a row
            // it built itself for this call.
            DataRow createDataRow = createData(params);
            DataTable bsMnMtrl = createDataRow.getObject("bs_mn_mtrl", DataTable.class);

            //取部件单身中点位字串不为空的主件
            dsPointStr.addRows(bsMnMtrl.stream().filter(o -> "y".equals(o.getString("is_main")) && o.existsAndNotEmpty("point_str")).collect(Collectors.toList()));
            // The error message differs depending on whether a BOM version was given, so the user
            // sees which lookup failed.
            if (dsPointStr.isEmpty()) {
                //若bom_ver参数为空
                if (params.notExistsOrIsEmpty("bom_ver")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2936", new Object[]{orgCode, prodCode}));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2937", new Object[]{orgCode, prodCode, params.getString("bom_ver")}));
                }
            }
        }
        //若CAD点位表中点位资料为空则报错
        String dsCadSql = "select point_loc,side_flag \n" +
            "from bs_cad_point \n" +
            "where org_code=:org_code \n" +
            "and prod_code=:prod_code\n";
        // params is bound directly, so org_code and prod_code must be present even on the
        // wplan_code path.
        DataTable dsCad = masterDaoHelper.select(dsCadSql, params);
        if (dsCad.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2383", new Object[]{orgCode, prodCode}));
        }
        result.setObject("ds_cad", dsCad);
        result.setObject("ds_point_str", dsPointStr);
        return result;
    }

    /**
     * 资料层统一调用入口
     *
     * @param params params
     * @return DataRow
     */
    @ResponseBody
    @RequestMapping(value = "/getMoSmtData", method = RequestMethod.POST)
    public DataRow getMoSmtData(@RequestBody Params params) {
        // check_type selects the operation. Values 1 to 30 each dispatch to one handler, and value
        // 25 is the T-count recommendation.
        this.checkHelper.checkParams(params, "check_type", 3L);
        final int checkType = params.getInt("check_type");

        if (checkType == 1) {
            return bsService.querBsPtStore(params);
        }
        if (checkType == 2) {
            return getPeDateForMo(params);
        }
        if (checkType == 3) {
            return bsService.judeTpCodeIsReadOnly(params);
        }
        if (checkType == 4) {
            return bsService.getLbcreTypeValue(params);
        }
        if (checkType == 5) {
            return splitDt(params);
        }
        if (checkType == 6) {
            return reportSumTqty(params);
        }
        if (checkType == 7) {
            return getMoGroupDt(params);
        }
        if (checkType == 8) {
            return queryMoGrpList(params);
        }
        if (checkType == 9) {
            return calculateSimilarity(params);
        }
        if (checkType == 10) {
            return addToMoGrps(params);
        }
        if (checkType == 11) {
            return remFromMoGrps(params);
        }
        if (checkType == 12) {
            return checkSkuData(params);
        }
        if (checkType == 13) {
            return checkCustFifoRuleBelongMoFifoRule(params);
        }
        if (checkType == 14) {
            return bsShowAnalyDataForm(params);
        }
        if (checkType == 15) {
            return getMoGroup(params);
        }
        if (checkType == 16) {
            return checkStoreCode(params);
        }
        if (checkType == 17) {
            return judgeMtrlMgType(params);
        }
        if (checkType == 18) {
            return creatData(params);
        }
        if (checkType == 19) {
            return getMoGrpTypeByMoGrp(params);
        }
        if (checkType == 20) {
            return getAnalyInfoType();
        }
        if (checkType == 21) {
            return checkWplanSmtBomSide(params);
        }
        if (checkType == 22) {
            return judeWplanHaveData(params);
        }
        if (checkType == 23) {
            return judgeNeedAsk(params);
        }
        if (checkType == 24) {
            return checkMoGrpDtHaveChange(params);
        }
        if (checkType == 25) {
            return tQtyTypeRecommend(params);
        }
        if (checkType == 26) {
            return bsService.getPbDateFoPlOrPt(params);
        }
        if (checkType == 27) {
            return bsService.frmShowBsTpStru(params);
        }
        if (checkType == 28) {
            return bsService.frmShowMoTpStru(params);
        }
        if (checkType == 29) {
            return bsService.beforSaveImportVerification11(params);
        }
        if (checkType == 30) {
            return bsService.bsGetDefaultTpCode(params);
        }

        // Any other check_type, including values outside 1–30, is rejected with the received value
        // in the message.
        throw new BusinessException(
            messageHelper.getAsFormat("common.invalid.operator.type", new Object[]{params.getInt("check_type")}));
    }


}
