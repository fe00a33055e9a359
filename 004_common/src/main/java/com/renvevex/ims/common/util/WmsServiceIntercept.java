/*
 * Declares hook points for business-specific logic around WMS steps: PDA checks and saves,
 * external-system intake, AGV and dock callbacks, printing, stock recommendation and inspection.
 * Every method has a default body. All but one do nothing, and the stock recommendation hook
 * returns the table it was given unchanged, so an implementation overrides only the hooks it
 * needs. Most hooks come in groups for one scenario (a check, a save and sometimes a rule hook),
 * each taking the same inParams row. Because nearly all return void, an override hands results
 * back by changing the rows and tables it receives, or by throwing.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.TableComponent;

import java.util.List;

/**
 * wms中预留的业务拦截的接口，所有方法均有空的默认实现
 */
public interface WmsServiceIntercept {


    /**
     * PDA单据详情查看列表定义
     *
     * @param outRet  -2：定义查看的单据列表数据集  -3：定义根据其中选择的行，获取明细的规则值
     * @param inParam billType             单据类型
     *                programPath          触发界面运行程序包
     *                programName          触发界面运行程序名
     */
    default void wmsPdaResultSetDefine(DataRow inParam, DataRow outRet) {
    }

    /**
     * 外部系统pda的ro 检查时候的接口
     *
     * @param inParams
     */
    default void wmsCheckLpnForRoApi(DataRow inParams) {
    }

    /**
     * 外部系统 pda的ro 进行保存的时候的接口
     *
     * @param inParams
     */
    default void wmsSaveDataForRoApi(DataRow inParams) {
    }

    /**
     * PDA接收SCFM数据，检查业务逻辑
     *
     * @param inParams
     */
    default void wmsCheckLpnForScfmApi(DataRow inParams) {
    }

    /**
     * PDA接收SCFM数据，保存业务逻辑
     *
     * @param inParams 入参声明<br>
     *                 双击接收完成标识 doubleRcved
     *                 物料唯一码明细     mtrlCodeTable
     *                 lpn相关信息       lpnNo / gMtrlLot / palletNo
     *                 单据信息         scNo/scType
     */
    default void wmsSaveDataForScfmApi(DataRow inParams) {
    }


    /**
     * Check hook for the in-store-part case; the default accepts any input, so leaving it
     * unoverridden adds no validation.
     */
    default void wmsCheckLpnForInStorePartApi(DataRow inParams) {
    }

    /**
     * Save counterpart of the check above; anything this case must persist has to be written by an
     * override, because the default does nothing with inParams.
     */
    default void wmsSaveDataForInStorePartApi(DataRow inParams) {
    }


    /**
     * Starts a check, save and rule trio for the Mn case; the same trio repeats for Repair, Smt,
     * Mes, NotIms, RwMo and ScMo, each hook taking a single inParams row.
     */
    default void wmsCheckForMnApi(DataRow inParams) {

    }

    default void wmsSaveForMnApi(DataRow inParams) {

    }

    default void wmsFlRuleForMnApi(DataRow inParams) {

    }


    default void wmsCheckForRepairApi(DataRow inParams) {

    }

    default void wmsSaveForRepairApi(DataRow inParams) {

    }

    default void wmsFlRuleForRepairApi(DataRow inParams) {

    }


    /**
     * Patch has only this check and the save below, with no rule hook.
     */
    default void wmsCheckForPatchApi(DataRow inParams) {

    }

    default void wmsSaveForPatchApi(DataRow inParams) {

    }


    /**
     * 驱动pda 获取物料和产品的的定义的时候
     *
     * @param inParams
     * @param mtrlMpTable
     * @param sourceType
     */
    default void wmsGetMtrlMpTableDataApi(DataRow inParams, DataTable mtrlMpTable, int sourceType) {
        //可重新构建mtrlMpTable 对其中的数据进行调整
    }

    /**
     * 驱动pda 获取物料和产品的的定义的时候
     *
     * @param inParams
     * @param mtrlMpTable
     * @param sourceType
     */
    default void wmsGetMtrlMpTableComponentApi(DataRow inParams, TableComponent mtrlMpTable, int sourceType) {
        //可重新构建mtrlMpTable 对其中的数据进行调整
    }

    default void wmsFlRuleForSmtApi(DataRow inParams) {

    }

    default void wmsCheckForSmtApi(DataRow inParams) {

    }

    default void wmsSaveForSmtApi(DataRow inParams) {

    }


    default void wmsFlRuleForMesApi(DataRow inParams) {

    }

    default void wmsCheckForMesApi(DataRow inParams) {

    }

    default void wmsSaveForMesApi(DataRow inParams) {

    }


    default void wmsFlRuleForNotImsApi(DataRow inParams) {

    }

    default void wmsCheckForNotImsApi(DataRow inParams) {

    }

    default void wmsSaveForNotImsApi(DataRow inParams) {

    }


    default void wmsFlRuleForRwMoApi(DataRow inParams) {

    }

    default void wmsCheckForRwMoApi(DataRow inParams) {

    }

    default void wmsSaveForRwMoApi(DataRow inParams) {

    }


    default void wmsFlRuleForScMoApi(DataRow inParams) {

    }

    default void wmsCheckForScMoApi(DataRow inParams) {

    }

    default void wmsSaveForScMoApi(DataRow inParams) {

    }

    /**
     * AGV callback hook; the default ignores the row, so callbacks have no effect unless
     * overridden.
     */
    default void saveAgvCallbackForApi(DataRow inParams) {
        //agv任务接口
    }

    default void ctuInDockRollerForApi(DataRow inParams) {

    }

    default void ctuOutDockRollerForApi(DataRow inParams) {

    }


    /**
     * 打印接口
     *
     * @param inParams
     */
    default void wmsGetPdaPrintData(DataRow inParams, DataRow outParams) {

    }

    /**
     * Reprint variant of the print hook; since it returns nothing, an override has to place the
     * print data in outParams.
     */
    default void getPrintDataOfWmsRoReprint(DataRow inParams, DataRow outParams) {

    }


    /**
     * 推荐lpn进行锁定操作
     *
     * @param inParams
     * @param bsLpnStockTable
     */
    default DataTable wmsGetMpRecommendLpnStockTableApi(DataRow inParams, DataTable bsLpnStockTable) {
        //TODO 返回新的Lpn表即可

        return bsLpnStockTable;
    }

    //队列锁定
    default void wmsSaveDataForSwhLockQueueApi(DataRow inParams, DataRow swhQueueDataRow, int mtrlMpTableSrc) {
    }


    /**
     * 检查lpn
     *
     * @param inParams   inStockAppOriNo(调出单号)/inStockAppType
     * @param outParams
     * @param MtrlMpType 物料物料
     */
    default void wmsCheckLpnForAllotApi(DataRow inParams, DataRow outParams, int MtrlMpType) {

    }

    /**
     * 保存数据
     *
     * @param inParams   inStockAppOriNo/inStockAppType
     * @param outParams
     * @param MtrlMpType 物料物料
     */
    default void wmsSaveDataForAllotApi(DataRow inParams, DataRow outParams, int MtrlMpType) {
    }
    //========================引入Web技术场景拦截=========================

    /**
     * 获取打印调用
     *
     * @param inParams
     * @param outParams
     */
    default void wmsGetWebPrintDataApi(DataRow inParams, DataRow outParams) {
    }

    /**
     * 退料检查
     *
     * @param inParams
     * @param mtrlMpTableSrc
     */
    default void wmsCheckForBackMtrlApi(DataRow inParams, int mtrlMpTableSrc) {
    }

    /**
     * Save counterpart of the back-material check above, receiving the same int mtrlMpTableSrc
     * argument.
     */
    default void wmsSaveForBackMtrlApi(DataRow inParams, int mtrlMpTableSrc) {
    }


    //容器追溯库存
    default void wmsSwhTjStoreLocForBind(DataRow inParams, DataRow drRecLoc) {
    }

    /**
     * 检查
     */
    default void wmsCheckForBrwOutApi(DataRow inParams) {

    }

    /**
     * Save counterpart of wmsCheckForBrwOutApi; the default keeps nothing.
     */
    default void wmsSaveForBrwOutApi(DataRow inParams) {

    }

    /**
     * Unlike the other save hooks, this one receives two rows, mainData alongside inStockExParams,
     * and has no matching check hook.
     */
    default void wmsSaveForBrwInApi(DataRow inStockExParams, DataRow mainData) {

    }

    //-------------------检验、注意一下Pda的执行流程---------------------//

    //poc接收入库流水时，调用
    default void wmsRoInspectBeforeApi(DataRow inParams) {

    }

    //poc入库流水t与确认检验结果的入库，这里单独分开
    default void wmsRoInspectAfterApi(DataRow inParams) {
    }

    //pqc Pda扫描容器时调用
    default void wmsRoInspectForPullQcsBeforeApi(DataRow inParams) {

    }

    //poc接收退料入库流水时，调用
    default void wmsBackMtrlInspectBeforeApi(DataRow inParams, List<DataRow> drList) {

    }

    /**
     * Receives the same inParams and drList as the before hook, plus qcReturnTable; Java passes
     * references by value, so an override can change the rows in qcReturnTable or drList but
     * cannot make the caller see a different table object.
     */
    default void wmsBackMtrlInspectAfterApi(DataRow inParams, List<DataRow> drList, DataTable qcReturnTable) {
        //有些流水单，需要特殊处理，则在这个接口可以重新给这个赋值
    }

    //pqc 扫描容器时调用
    default void wmsBackMtrlInspectForPullQcsBeforeApi(DataRow inParams) {

    }


}
