/*
 * Validates mas_cont_flow documents. getSql loads one flow header by org_code and cont_flow_code,
 * with supplier, customer and store names. check has a single rule, on bit 512, for return-out
 * requests from the PDA. That rule checks the request parameters, then the header's type and
 * statuses, then its counterparty and store, and finally its detail lines. It stops at the first
 * failure by throwing.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 门店管理商品流水单-单据校验拦截器
 */
public class MasContFlowCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Override
    public String getModelCode() {
        return "mas_cont_flow";
    }

    @Override
    public String getSql(DataRow params) {
        return "select a.* \n"
                + ",b.sup_name ,b.sup_name_alias \n"
                + ",c.cust_name ,c.cust_name_alias \n"
                + ",e.store_name \n"
                + "from mas_cont_flow a \n"
                + "left join bs_sup b on a.sup_code = b.sup_code \n"
                + "left join bs_cust c on a.cust_code = c.cust_code \n"
                + "left join bs_store e on a.org_code = e.org_code and a.store_code = e.store_code \n"
                + "where a.org_code =:org_code and a.cont_flow_code =:cont_flow_code \n";
    }

    @Override
    public void check(final DataRow params,final DataRow dataRow) {
        // Unlike the other checks, the null test comes before check_type is read.
        if (dataRow == null) {
            return;
        }
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        if (CoreUtils.bitIsSet(checkType, 512L)) {
            //O001 商品退货出Pda特有的校验
            this.contFlowBackOutPdaCustomCheck(params,dataRow);
        }
    }

    /**
     * 单据流水退货出Pda特有的校验
     *
     * @param params  校验参数
     * @param dataRow 单据数据
     */
    private void contFlowBackOutPdaCustomCheck(DataRow params, DataRow dataRow) {
        //1、单据基本数据校验
        //校验入参中流水单类型、商品管理类型
        this.checkHelper.checkDataRow(params, new String[]{"flow_type", "cont_mg_type"}, 3L);
        //校验单据数据的单据流水单类型是否符合流水单类型
        int flowType = params.getInt("flow_type");
        // The header's flow_type must equal the requested one. flowType is also used at the end to
        // choose the error message.
        this.checkHelper.checkStat(dataRow, "cont_flow_code", "flow_type", flowType);

        //校验单据状态是否正常（为已审核；并且流转状态不能为已完成、已取消）
        this.checkHelper.checkStat(dataRow, "cont_flow_code", "flow_audit_stat", 2);
        // This overload accepts any listed value, so flow_stat 1 or 2 passes.
        this.checkHelper.checkStat(dataRow, "cont_flow_code", "flow_stat", new int[]{1, 2});

        String flowCode = dataRow.getString("cont_flow_code");
        // flowCodeMsg, the column label with its value, feeds mas.msg.1141 and mas.msg.1138, while
        // mas.msg.1139, mas.msg.1140 and mas.msg.1150 receive the bare flowCode.
        String flowCodeMsg = this.checkHelper.getColumnNameAndValue(dataRow, "cont_flow_code");

        //2、单据信息校验
        //校验商品流水单信息中的往来单位信息，如果是供应商，则单据上供应商信息必填；如果是客户，则客户信息必填；
        if (1 == dataRow.getInt("third_type") && dataRow.isNull("sup_code")) {
            // third_type 1 needs sup_code and third_type 2 needs cust_code. Any other third_type
            // needs neither.
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.1141", new Object[]{flowCodeMsg, this.messageHelper.getColumn("sup_code")}));
        }
        if (2 == dataRow.getInt("third_type") && dataRow.isNull("cust_code")) {
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.1141", new Object[]{flowCodeMsg, this.messageHelper.getColumn("cust_code")}));
        }

        //校验单据门店
        this.checkHelper.checkData("bs_store", dataRow, 262145L);

        //3、单据明细数据校验
        //校验单据明细是否存在，并且明细中存在对应商品管理类型的商品；
        String flowDtMsg = this.messageHelper.get("mas.msg.0509");
        // The filter on b.is_valid also drops detail lines that have no matching mas_cont_md row,
        // so only lines with a valid goods model are returned.
        String querySql = "select a.cont_md_code,b.cont_mg_type,a.uncmp_qty \n"
                + "from mas_cont_flow_dt a \n"
                + "left join mas_cont_md b on a.org_code = b.org_code and a.cont_md_code = b.cont_md_code \n"
                + "where a.cont_flow_code=:cont_flow_code and a.org_code=:org_code and b.is_valid = 'y' \n";
        // The query parameters are bound from the loaded header.
        DataTable result = this.masterDaoHelper.select(querySql, dataRow);
        // Fails when no detail line survives the query.
        BusinessAssertion.isTrue(result.isNotEmpty(), messageHelper.getAsFormat("mas.msg.1138", new Object[]{flowCodeMsg, flowDtMsg}));

        int contMgType = params.getInt("cont_mg_type");
        // mgTypeMsg is the display name of the requested management type, used in the messages
        // below.
        String mgTypeMsg = columnMapHelper.getColumnValueName("cont_mg_type", contMgType);
        //校验单据明细中是否存在商品管理的商品
        Collection<DataRowImpl> filterMgData = result.subRows(a -> contMgType == a.getInt("cont_mg_type"));
        // At least one detail line must have the requested cont_mg_type.
        BusinessAssertion.isTrue(CollectionUtils.isNotEmpty(filterMgData), this.messageHelper.getAsFormat("mas.msg.1139",
                new Object[]{flowCode, mgTypeMsg}));

        //校验是否存在未完成数量大于0的商品明细
        boolean unCmpFlg = filterMgData.stream().anyMatch(a -> NumberUtils.greater(a.getNumeric("uncmp_qty"), BigDecimal.ZERO));
        // Passes if any matching line has uncmp_qty above zero. For example, lines with 0 and 0
        // fail, while lines with 0 and 2 pass.
        if (!unCmpFlg) {
            // flow_type 1 selects mas.msg.1140, and every other type selects mas.msg.1150.
            String msgKey = 1 == flowType ? "mas.msg.1140" : "mas.msg.1150";
            throw new BusinessException(this.messageHelper.getAsFormat(msgKey, new Object[]{flowCode, mgTypeMsg}));
        }
    }
}
