/*
 * Validates an outbound-notice type row of wms_ro_type against its parameter rows in
 * wms_ro_type_prm, running separate rule groups chosen by bits of the check_type parameter. Bit
 * 512 first tries one combined query that needs ro0002=1, ro0012=1, ro0013=0 and an ro0014 value
 * containing '1'. Only when that query finds nothing does it read each strategy through
 * WmsStrategyService and throw a BusinessException naming the first parameter that differs. Bit
 * 2048 checks, through org-wide listings, that the type is among those with ro0012 of 1 or 2 and
 * among those with ro0002=1. Bit 1024 checks ro0002, ro0012, ro0017 and ro0015 one by one, and
 * nothing is checked when the row is null.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsRoTypePrmService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 出库通知单类型拦截类
 */
public class WmsRoTypeCheckDataIntercept extends AbstractCheckDataIntercept {
    /**
     * Model code wms_ro_type, the same table that the queries below read.
     */
    public String getModelCode() {
        return "wms_ro_type";
    }

    /**
     * Runs the raw SQL existence checks and listings, binding named parameters such as :org_code
     * and :ro_type_code from the row passed in.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private CheckHelper checkHelper;
    /**
     * Resolves the value of each ro parameter for the org and type carried in dataRow; the tests
     * below compare those values with the required ones.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;
    /**
     * Turns a parameter's numeric value into its display name, so each error message shows the
     * value that was found.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private WmsRoTypePrmService wmsRoTypePrmService;

    /**
     * dataRow must carry org_code and ro_type_code for the bindings, while bit 2048 reads both
     * from params; bit groups run in the order 512, 2048, 1024, and the first failed rule throws
     * and skips the rest.
     */
    @Override
    public void check(DataRow params, DataRow dataRow) {
        //获得校验类型
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // With a null row no rule runs and the method returns without error.
        if (null != dataRow) {
            if (CoreUtils.bitIsSet(checkType, 512L)) {
                // Each EXISTS matches one ro_prm_code of the same org and type, so a row comes
                // back only when all four parameters hold the required values; for example
                // ro0002=1, ro0012=1, ro0013=0 and ro0014='1' passes and skips every per-parameter
                // check below.
                StringBuilder query = new StringBuilder();
                query.append("select 1 from wms_ro_type\n");
                query.append("where wms_ro_type.org_code = :org_code and wms_ro_type.ro_type_code =:ro_type_code\n");
                query.append("and exists (select 1 from wms_ro_type_prm where wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type_prm.ro_type_code = wms_ro_type.ro_type_code\n");
                query.append("and wms_ro_type_prm.ro_prm_code ='ro0002' and wms_ro_type_prm.ro_prm_value ='1')\n");
                query.append("and exists (select 1 from wms_ro_type_prm where wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type_prm.ro_type_code = wms_ro_type.ro_type_code\n");
                query.append("and wms_ro_type_prm.ro_prm_code ='ro0012' and wms_ro_type_prm.ro_prm_value ='1')\n");
                query.append("and exists (select 1 from wms_ro_type_prm where wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type_prm.ro_type_code = wms_ro_type.ro_type_code\n");
                query.append("and wms_ro_type_prm.ro_prm_code ='ro0013' and wms_ro_type_prm.ro_prm_value ='0')\n");
                query.append("and exists (select 1 from wms_ro_type_prm where wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type_prm.ro_type_code = wms_ro_type.ro_type_code\n");
                query.append("and wms_ro_type_prm.ro_prm_code ='ro0014' and wms_ro_type_prm.ro_prm_value like '%1%')\n");
                // Reached only when the combined query fails; the steps below find which parameter
                // is wrong so the message can name it.
                if (!masterDaoHelper.hasData(query.toString(), dataRow)) {
                    //	查询该出库类型是否维护了参数
                    String sql = "select 1 from wms_ro_type_prm where org_code=:org_code and ro_type_code=:ro_type_code";
                    // When the type has no parameter rows at all, the error is reported with
                    // wms.msg.0031 using the ro0014 name and the display text for its value 1.
                    if (!masterDaoHelper.hasData(sql, dataRow)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0031", new Object[]{dataRow.getString("ro_type_code"), messageHelper.get("ro_prm_name_key.ro0014"), messageHelper.get("ro0014.1")}));
                    }

                    //	查询--》单据处理策略
                    int ro0002 = wmsStrategyService.getRoProcessStrategy(dataRow, null, null);
                    if (1 != ro0002) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0200",
                                new Object[]{dataRow.getString("ro_type_code"), messageHelper.get("ro_prm_name_key.ro0002"),
                                        columnMapHelper.getColumnValueName("ro0002", ro0002)}));
                    }

                    //查询 ro0014物料质量状况策略,是否包含良品
                    String ro0014 = wmsStrategyService.getRoTrxModelStrategy(dataRow, null, null);
                    // ro0014 comes back as a string that can hold more than one value;
                    // BsUtils.includeElement tests whether value 1 is among them, and the message
                    // gives the display name of value 1 rather than the found value.
                    if (!BsUtils.includeElement(ro0014, 1)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0031", new Object[]{dataRow.getString("ro_type_code"), messageHelper.get("ro_prm_name_key.ro0014"), columnMapHelper.getColumnValueName("ro0014", 1)}));
                    }

                    //	查询--》单表身检验模式策略
                    int ro0013 = wmsStrategyService.getRoCheckModelStrategy(dataRow, null, null);
                    // ro0013 must be exactly 0; any other value, such as 1, fails.
                    if (0 != ro0013) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0200",
                                new Object[]{dataRow.getString("ro_type_code"), messageHelper.get("ro_prm_name_key.ro0013"),
                                        columnMapHelper.getColumnValueName("ro0013", ro0013)}));
                    }

                    //	查询--》单表头出库确认模式策略
                    int ro0012 = wmsStrategyService.getRoScfmModelStrategy(dataRow, null, null);
                    if (1 != ro0012) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0200",
                                new Object[]{dataRow.getString("ro_type_code"), messageHelper.get("ro_prm_name_key.ro0012"),
                                        columnMapHelper.getColumnValueName("ro0012", ro0012)}));
                    }
                }
            }
            // This group binds :org_code from params and compares the ro_type_code in params, so
            // params must carry both; a null ro_type_code there would make the equals call below
            // throw.
            if (CoreUtils.bitIsSet(checkType, 2048L)) {
                // Lists every type of the org that has an ro0012 row with value 1 or 2; the group
                // by folds the rows produced by the ims_org and wms_ro_type_prm joins so each type
                // appears once.
                String sqlFirst = "select wms_ro_type.org_code, wms_ro_type.ro_type_code , wms_ro_type.ro_type_name ,wms_ro_type.is_valid, wms_ro_type.remark \n" +
                        "from wms_ro_type \n" +
                        "left join ims_org on wms_ro_type.org_code = ims_org.org_code \n" +
                        "left join wms_ro_type_prm on wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type.ro_type_code = wms_ro_type_prm.ro_type_code \n" +
                        "where exists \n" +
                        "(select 1 \n" +
                        "from wms_ro_type_prm wrtp \n" +
                        "where wrtp.org_code = wms_ro_type.org_code \n" +
                        "and wrtp.ro_type_code = wms_ro_type.ro_type_code \n" +
                        "and wrtp.ro_prm_code = 'ro0012' \n" +
                        "and wrtp.ro_prm_value in ('1', '2')) \n" +
                        "and wms_ro_type.org_code = :org_code \n" +
                        "group by wms_ro_type.global_id, wms_ro_type.org_code, wms_ro_type.ro_type_code, wms_ro_type.ro_type_name, wms_ro_type.is_valid,wms_ro_type.remark \n";
                DataTable dsFirst = masterDaoHelper.select(sqlFirst, params);
                // True when the requested type is missing from the listing, meaning its ro0012 row
                // is absent or holds a value other than 1 or 2.
                boolean judge = dsFirst.stream().noneMatch(o -> params.getString("ro_type_code").equals(o.getString("ro_type_code")));
                if (judge) {
                    // The strategy value is read only to show the actual ro0012 value in the
                    // message.
                    int ro0012 = wmsStrategyService.getRoScfmModelStrategy(dataRow, null, null);
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0200",
                            new Object[]{dataRow.getString("ro_type_code"), messageHelper.get("ro_prm_name_key.ro0012"),
                                    columnMapHelper.getColumnValueName("ro0012", ro0012)}));
                }
                // Same listing as above, but keeps only types whose ro0002 row has the value '1'.
                String sqlSecond = "select wms_ro_type.org_code, wms_ro_type.ro_type_code , wms_ro_type.ro_type_name ,wms_ro_type.is_valid, wms_ro_type.remark \n" +
                        "from wms_ro_type \n" +
                        "left join ims_org on wms_ro_type.org_code = ims_org.org_code \n" +
                        "left join wms_ro_type_prm on wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type.ro_type_code = wms_ro_type_prm.ro_type_code \n" +
                        "where exists \n" +
                        "(select 1 \n" +
                        "from wms_ro_type_prm wrtp \n" +
                        "where wrtp.org_code = wms_ro_type.org_code \n" +
                        "and wrtp.ro_type_code = wms_ro_type.ro_type_code \n" +
                        "and wrtp.ro_prm_code = 'ro0002' \n" +
                        "and wrtp.ro_prm_value = '1') \n" +
                        "and wms_ro_type.org_code = :org_code \n" +
                        "group by wms_ro_type.global_id, wms_ro_type.org_code, wms_ro_type.ro_type_code, wms_ro_type.ro_type_name, wms_ro_type.is_valid,wms_ro_type.remark \n";
                DataTable dsSecond = masterDaoHelper.select(sqlSecond, params);
                // True when the requested type has no ro0002 row with value '1'.
                boolean judgeSecond = dsSecond.stream().noneMatch(o -> params.getString("ro_type_code").equals(o.getString("ro_type_code")));
                if (judgeSecond) {
                    //	查询--》单据处理策略
                    int ro0002 = wmsStrategyService.getRoProcessStrategy(dataRow, null, null);
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0200",
                            new Object[]{dataRow.getString("ro_type_code"), messageHelper.get("ro_prm_name_key.ro0002"),
                                    columnMapHelper.getColumnValueName("ro0002", ro0002)}));
                }
            }
            // Strategy-only checks with no SQL; unlike bit 512, ro0012 may hold any value except 3
            // here.
            if (CoreUtils.bitIsSet(checkType, 1024L)) {

                //	查询--》单据处理策略
                int ro0002 = wmsStrategyService.getRoProcessStrategy(dataRow, null, null);
                if (1 != ro0002) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0200",
                            new Object[]{dataRow.getString("ro_type_code"), messageHelper.get("ro_prm_name_key.ro0002"),
                                    columnMapHelper.getColumnValueName("ro0002", ro0002)}));
                }

                //	查询--》出库确认模式策略
                int ro0012 = wmsStrategyService.getRoScfmModelStrategy(dataRow, null, null);
                if (3 == ro0012) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0200",
                            new Object[]{dataRow.getString("ro_type_code"), messageHelper.get("ro_prm_name_key.ro0012"),
                                    columnMapHelper.getColumnValueName("ro0012", ro0012)}));
                }

                //	查询--》单据控制策略
                int ro0017 = wmsStrategyService.getRoBillControlTypeStrategy(dataRow, null, null);
                // The bill control strategy ro0017 must be 1.
                if (1 != ro0017) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0200",
                            new Object[]{dataRow.getString("ro_type_code"), messageHelper.get("ro_prm_name_key.ro0017"),
                                    columnMapHelper.getColumnValueName("ro0017", ro0017)}));
                }

                //	查询--》领料单是否对应备料出库单
                int ro0015 = wmsStrategyService.getRoMtrlPointStrategy(dataRow, null, null);
                // The ro0015 strategy must be 1; any other value stops the check with its display
                // name in the message.
                if (1 != ro0015) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0200",
                            new Object[]{dataRow.getString("ro_type_code"), messageHelper.get("ro_prm_name_key.ro0015"),
                                    columnMapHelper.getColumnValueName("ro0015", ro0015)}));
                }
            }
        }
    }
}
