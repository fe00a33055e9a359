/*
 * Validates one material inspection-plan row before it is saved, reading each field through the
 * DataRowUtils OrOld helpers and looking up the referenced sampling scheme. The scheme's
 * spl_sch_type picks a rule block that decides which of spl_lev, aql, spl_ac, spl_re and
 * fix_spl_sqty must be filled or left empty. After that, checkMtrlPrjRowData checks spl_std
 * against val_src_type, passes spl_std to BsService for a range check, requires us_ol_range for
 * some online checks, and allows wp_code only when a check flag is set. checkAcReValue and
 * commonEmptyExc build a localized message and throw BusinessException, so validation stops at the
 * first failure.
 */
package com.renvevex.ims.common.service.qc.qcmtrlmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class QcMtrlCommonService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Both keys are formatted with three arguments: the label of spl_sch_type, the display name of
     * the scheme's type value, and the label of the offending column.
     */
    private static String IS_EMPTY = "common.condition.value.must.empty";
    private static String IS_NOT_EMPTY = "common.condition.value.not.empty";

    /**
     * 检查物料来料检验方案row
     * 检查单个或物料检验方案修改时使用
     *
     * @param dataRow
     */
    public void checkMtrlPrjRowData(DataRow dataRow, DataRow parentRow) {
        // 获取spl_lev， org_code，mtrl_code，val_src_type，spl_sch_code，aql，spl_ac，spl_re、val_src_type
        Object splLev = DataRowUtils.getObjectOrOldDef(dataRow, "spl_lev", null);
        String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
        String mtrlCode = DataRowUtils.getStringOrOld(dataRow, "mtrl_code");
        Object aql = DataRowUtils.getObjectOrOldDef(dataRow, "aql", null);
        Object splAc = DataRowUtils.getObjectOrOldDef(dataRow, "spl_ac", null);
        Object splRe = DataRowUtils.getObjectOrOldDef(dataRow, "spl_re", null);
        int valSrcType = DataRowUtils.getIntOrOld(dataRow, "val_src_type");

        // The level goes through BigDecimal, so both "12" and 12.0 become 12, and intValue drops
        // any fraction (12.7 becomes 12); it stays 0 when absent, and 0 falls outside every
        // allowed range below.
        int splLevI = 0;
        if (splLev != null) {
            splLevI = new BigDecimal(splLev.toString()).intValue();
        }

        String splSchCode = DataRowUtils.getStringOrOld(dataRow, "spl_sch_code");
        // 检验方案 不能为空 且方案是否启用
        Params params = new Params();
        params.setString("org_code", orgCode);
        params.setString("model_code", "qc_spl_sch");//取检验方案 抽样模式 spl_sch_type
        params.setString("spl_sch_code", splSchCode);
        params.setLong("check_type", 11L);
        // Fetches the scheme row for this org and scheme code; only its spl_sch_type is used, to
        // choose among the rule blocks that follow.
        DataRow qcSplSchRow = checkHelper.checkData(params);
        // 获取当前检验方案的抽样模式进行判断
        int splSchType = qcSplSchRow.getInt("spl_sch_type");
        // Types 1, 2 and 3 share one block: level required and limited to fixed ranges, AQL
        // required, and fixed AC/RE left empty.
        boolean isTh = 1 == splSchType || 2 == splSchType || 3 == splSchType;//如果是GB GBT ISO 套判断条件

        // 选择方案，aql，spl_ac、aql_re
        if (isTh) {
            if (splLev == null) {
                commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "spl_lev");
            }
            // The && pairs bind before ||, so the accepted levels are 11–14 or 21–23; for example
            // 14 passes and 15 or 31 fails.
            boolean isOk = 11 <= splLevI && splLevI <= 14 || 21 <= splLevI && splLevI <= 23;
            if (!isOk) {
                String errorMessage = messageHelper.getAsFormat("qc.msg.0253",
                        splSchCode, columnMapHelper.getColumnValueName("spl_sch_type", splSchType),
                        columnMapHelper.getColumnValueName("spl_lev", dataRow.getInt("spl_lev")));
                throw new BusinessException(errorMessage);
            }

            if (aql == null) {
                commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "aql");
            }
            // 定数抽样必须不能分别填写固定AC，RE值
            if (splAc != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_ac");
            }
            if (splRe != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_re");
            }
        }

        // 当检验方案type=定量抽样时，lev=必须为空、aql=不能为空；固定Ac=0，及固定Re=1
        if (4 == splSchType) {
            if (splLev != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_lev");
            }
            if (aql == null) {
                commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "aql");
            }
            // 未填写时默认ac=0、re=1
            if (dataRow.notExistsOrIsEmpty("spl_ac")) {
                splAc = 0;
                splRe = 1;
                dataRow.setInt("spl_ac", 0);
                dataRow.setInt("spl_re", 1);
            }
            // 固定AC必须为0，固定RE必须为1
            checkAcReValue(splAc, splRe, qcSplSchRow);
        }

        // 当检验方案type=自定义抽样时，lev=不能为空且须在31~33之间、aql=必须为空；固定Ac=null，及固定Re=null
        if (6 == splSchType) {
            if (splLev == null) {
                commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "spl_lev");
            }
            // Custom sampling accepts only levels 31, 32 or 33, and the level-source check further
            // down then also requires val_src_type 2.
            boolean isOk = 31 <= splLevI && splLevI <= 33;
            if (!isOk) {
                String errorMessage = messageHelper.getAsFormat("qc.msg.0253",
                        splSchCode, columnMapHelper.getColumnValueName("spl_sch_type", splSchType),
                        columnMapHelper.getColumnValueName("spl_lev", dataRow.getInt("spl_lev")));
                throw new BusinessException(errorMessage);
            }

            if (aql != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "aql");
            }
            // 定数抽样必须不能分别填写固定AC，RE值
            if (splAc != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_ac");
            }
            if (splRe != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_re");
            }
        }

        // 当检验方案type=全部检验时，lev=必须为空、aql=必须为空；固定Ac分别=null，及固定Re=null,fix_spl_sqty=null
        if (5 == splSchType) {
            if (splLev != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_lev");
            }
            if (aql != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "aql");
            }
            // 定数抽样必须不能分别填写固定AC，RE值
            if (splAc != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_ac");
            }
            if (splRe != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_re");
            }
        }

        // 当检验方案type=免检时; lev=必须为空、aql=必须为空；固定Ac分别 不为空，及固定Re 不为空,ac=re-1  type=0时fix_spl_sqty不能为空
        if (7 == splSchType || 0 == splSchType) {
            if (splLev != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_lev");
            }
            if (aql != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "aql");
            }
            // 免检，必须填写ac及re且ac=re-1
            if (splAc == null) {
                commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "spl_ac");
            }
            if (splRe == null) {
                commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "spl_re");
            }
            // Both values are non-null here because commonEmptyExc always throws; the rule is AC =
            // RE − 1, so AC=2 with RE=3 passes and AC=2 with RE=2 fails.
            if (Integer.parseInt(splAc.toString()) != (Integer.parseInt(splRe.toString()) - 1)) {
                throw new BusinessException(messageHelper.get("qc.msg.0023"));
            }
            if (0 == splSchType) {
                Object fixSplSqty = DataRowUtils.getObjectOrOldDef(dataRow, "fix_spl_sqty", null);
                if (fixSplSqty == null) {
                    commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "fix_spl_sqty");
                }
            }
        }

        // fix_spl_sqty is allowed only for type 0, where it is required; for every other type a
        // non-empty value is rejected.
        if (0 != splSchType) {
            if (dataRow.existsAndNotEmpty("fix_spl_sqty")) {
                Object fixSplSqty = DataRowUtils.getObjectOrOldDef(dataRow, "fix_spl_sqty", null);
                if (fixSplSqty != null) {
                    commonEmptyExc(qcSplSchRow, IS_EMPTY, "fix_spl_sqty");
                }
            }
        }

        Object splStd = DataRowUtils.getObjectOrOldDef(dataRow, "spl_std", null);
        // 如果val_src_type=来料时，spl_std 不能为空
        if (2 == valSrcType && splStd == null) {
            String errorMessage = messageHelper.getAsFormat(IS_NOT_EMPTY,
                    messageHelper.get("column.val_src_type"), columnMapHelper.getColumnValueName("val_src_type", valSrcType),
                    messageHelper.get("column.spl_std"));
            throw new BusinessException(errorMessage);
        }

        // 如果sql_lev 是 x1,x2或x3，则val_src_type必须为qc.inspect.data.source.0002（来料）
        boolean isKf = false;
        if (splLev != null) {
            // Levels 31–33 are tied to val_src_type 2, so a row with level 32 and any other source
            // type fails.
            isKf = 31 == splLevI || 32 == splLevI || 33 == splLevI;
            if (isKf && 2 != valSrcType) {
                throw new BusinessException(messageHelper.get("qc.msg.0008"));
            }
        }

        // 当 val_src_type =来料，spl_std有值时需要检查是否符合标准范围
        if (2 == valSrcType && dataRow.existsAndNotEmpty("spl_std")) {
            DataRowImpl comParam = new DataRowImpl();
            comParam.setString("astdvalue", dataRow.getString("spl_std"));
            comParam.setInt("acompvalue", 0);
            if (splLev != null) {
                comParam.setObject("asql_lev", splLev);
            }
            bsService.valueWithInStdRange(comParam);
        }

        // Only rows flagged us_ol = "y" reach this check, which loads the material to read its
        // mtrl_ptype.
        if (dataRow.existsAndNotEmpty("us_ol") && "y".equals(dataRow.getString("us_ol"))) {
            DataRow qcMtrlParam = DataRowImpl.create();
            qcMtrlParam.setObject("org_code", orgCode);
            qcMtrlParam.setObject("mtrl_code", mtrlCode);
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", qcMtrlParam, 1L);
            boolean isZc = 2 == bsMtrlRow.getInt("mtrl_ptype") || 3 == bsMtrlRow.getInt("mtrl_ptype");
            // parentRow is read only when mtrl_ptype is 2 or 3; us_ol_range is then required when
            // the parent's ipqc_type is 1.
            if (isZc && parentRow.existsAndNotEmpty("ipqc_type")) {
                if (parentRow.getInt("ipqc_type") == 1) {//IPQC类型为重量查验
                    if (dataRow.notExistsOrIsEmpty("us_ol_range")) {
                        String errorMessage = messageHelper.getAsFormat("qc.msg.0510",
                                messageHelper.get("column.us_ol_range"));
                        throw new BusinessException(errorMessage);
                    }
                }
            }
        }

        // The comparisons are case-sensitive, so a wp_code is accepted only when at least one of
        // us_ol, us_fq or us_lq is exactly "y".
        boolean isWpCheck = "y".equals(DataRowUtils.getStringOrOld(dataRow, "us_ol")) ||
                "y".equals(DataRowUtils.getStringOrOld(dataRow, "us_fq")) ||
                "y".equals(DataRowUtils.getStringOrOld(dataRow, "us_lq"));
        if (!isWpCheck && dataRow.existsAndNotEmpty("wp_code")) {
            String errorMessage = messageHelper.getAsFormat("qc.msg.0511",
                    messageHelper.get("column.wp_code"));
            throw new BusinessException(errorMessage);
        }
    }


    /**
     * Requires AC to be exactly 0 and RE exactly 1. A missing value is reported through
     * commonEmptyExc, and a wrong value is reported with the column label and the value that was
     * found.
     */
    private void checkAcReValue(Object splAc, Object splRe, DataRow qcSplSchRow) {
        // 固定AC必须为0，固定RE必须为1
        String errorMessage;
        if (splAc == null) {
            commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "spl_ac");
        } else {
            if (0 != Integer.parseInt(splAc.toString())) {
                errorMessage = messageHelper.getAsFormat("common.column.map.value.error", messageHelper.get("column.spl_ac"),
                        Integer.valueOf(splAc.toString()));
                throw new BusinessException(errorMessage);
            }
        }
        if (splRe == null) {
            commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "spl_re");
        } else {
            if (1 != Integer.parseInt(splRe.toString())) {
                errorMessage = messageHelper.getAsFormat("common.column.map.value.error", messageHelper.get("column.spl_re"),
                        Integer.valueOf(splRe.toString()));
                throw new BusinessException(errorMessage);
            }
        }
    }

    /**
     * Always throws. Callers can therefore treat every commonEmptyExc call as the end of
     * validation, and later lines in that branch run only when the condition before it was false.
     */
    private void commonEmptyExc(DataRow qcSplSchRow, String mesgKey, String column) {
        String errorMessage = messageHelper.getAsFormat(mesgKey,
                messageHelper.get("column.spl_sch_type"), columnMapHelper.getColumnValueName("spl_sch_type", qcSplSchRow.getInt("spl_sch_type")),
                messageHelper.get("column." + column));
        throw new BusinessException(errorMessage);
    }
}
