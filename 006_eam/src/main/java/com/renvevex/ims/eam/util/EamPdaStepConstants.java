/*
 * Defines the string keys that name the steps of each eam scanning flow: a few shared keys at top
 * level, then one nested holder class per flow. Callers reach them as EamPdaStepConstants.X or
 * EamPdaStepConstants.Flow.X, and inherited PdaConstants members sit alongside them. Many nested
 * classes reuse the same values; scan_storeloc_code alone appears in nine of them, so a value by
 * itself does not tell which flow it belongs to. Every field is a public static final String, and
 * nothing here holds state.
 */
package com.renvevex.ims.eam.util;

import com.renvevex.ims.fa.core.pda.util.PdaConstants;

/**
 * 掌上电脑步骤状态
 */
public class EamPdaStepConstants extends PdaConstants {

    /**
     * Note that scanner_storeloc_code differs from the scan_storeloc_code used inside the nested
     * flows, so the two keys never compare equal.
     */
    public static final String SCANNER_STORELOC_CODE = "scanner_storeloc_code";// 扫描库位 通用
    /**
     * Equal in value to DevHourSpotCheck.SELECT_ORG_CODE.
     */
    public static final String SELECT_ORG_CODE = "select_org_code";// 选择组织 通用
    public static final String SELECT_SMD_DT_DETAIL = "select_smd_dt_detail";// 选择备件出库单明细 备件出库单扫描
    public static final String SCANNING_PAGE = "scanning_page";
    /**
     * Matches every nested INPUT_QUANTITY (input_quantity), but not TakeStockByQty.INPUT_QTY,
     * which is input_qty.
     */
    public static final String INPUT_QUANTITY = "input_quantity";
    public static final String SCANNING_SPARE = "scanning_spare";
    public static final String SCANNING_SMD = "scanning_smd";
    /**
     * Equal to AllocationBillByQty.SELECT_SPARE_NID_STOCK_DETAIL; the SELECT_SPARE_NID_STOCK keys
     * without the _detail suffix are different strings.
     */
    public static final String SELECT_SPARE_NID_STOCK_DETAIL = "select_spare_nid_stock_detail";

    //设备到货单
    public static final class DevIncome {
        /**
         * These are compile-time constants, so Java inlines their values into every class that
         * references them; a changed value takes effect there only after those classes are
         * recompiled.
         */
        public static final String SELECT_BILL = "select_bill"; // 选择单据
        public static final String SCAN_STORELOC_CODE = "scan_storeloc_code"; //扫描库位条码
        public static final String SCAN_DEV_CODE = "scan_dev_code"; //扫描设备条码
    }

    //备件入库按设备编码
    public static final class StorelocBind {
        public static final String SCAN_STORELOC_CODE = "scan_storeloc_code";
        /**
         * scan_bar_code is also the value of StorelocAdjustById.SCAN_BAR_CODE and
         * PutOutById.SCAN_BAR_CODE.
         */
        public static final String SCAN_BAR_CODE = "scan_bar_code";
    }

    //备件入库按数量
    public static final class StorelocBindByQty {
        public static final String SCAN_STORELOC_CODE = "scan_storeloc_code";
        /**
         * This class and StorelocAdjustByQty use input_smd_code, ScrapByQty, ReturnByQty and
         * TakeStockByQty use scan_smd_code, and AllocationBillByQty uses scanning_smd; all three
         * are distinct strings.
         */
        public static final String INPUT_SMD_CODE = "input_smd_code";
        public static final String SELECT_SPARE_NID_STOCK = "select_spare_nid_stock";
        public static final String INPUT_QUANTITY = "input_quantity";
    }

    //备件调拨单按编号
    public static final class AllocationBillById {
        public static final String SELECT_ALLOCATION_DETAIL = "select_allocation_detail";
        /**
         * The value scanning_code is shared with MnHdReturnById, while ScrapById, ExtCalib,
         * InnerCalib, TakeStockById and the maintain classes use scan_code.
         */
        public static final String SCANNING_CODE = "scanning_code";
    }

    //备件调拨单按数量
    public static final class AllocationBillByQty {
        public static final String SELECT_ALLOCATION_DETAIL = "select_allocation_detail";
        public static final String SCAN_STORELOC_CODE = "scan_storeloc_code";
        public static final String SCANNING_SMD = "scanning_smd";
        public static final String INPUT_QUANTITY = "input_quantity";
        public static final String SELECT_SPARE_NID_STOCK_DETAIL = "select_spare_nid_stock_detail";
    }

    //主设备报废单按条码
    public static final class ScrapById {
        /**
         * ScrapById and ScrapByQty begin with the same select_bill and select_scrap_detail values,
         * so those two steps match across both flows.
         */
        public static final String SELECT_BILL = "select_bill";
        public static final String SELECT_SCRAP_DETAIL = "select_scrap_detail";
        public static final String SCAN_CODE = "scan_code";
    }

    //主设备报废单按数量
    public static final class ScrapByQty {
        public static final String SELECT_BILL = "select_bill";
        public static final String SELECT_SCRAP_DETAIL = "select_scrap_detail";
        public static final String SCAN_STORELOC_CODE = "scan_storeloc_code";
        public static final String SCAN_SMD_CODE = "scan_smd_code";
        public static final String SELECT_SPARE_NID_STOCK = "select_spare_nid_stock";
        public static final String INPUT_QUANTITY = "input_quantity";
    }
    //器具外校单
    public static final class ExtCalib {
        /**
         * ExtCalib, InnerCalib and TakeStockById declare the same three names with the same
         * values, so a step value from one also equals the matching key in the other two.
         */
        public static final String SELECT_BILL = "select_bill";   //选择器具外校单
        public static final String SELECT_BILL_DETAIL = "select_bill_detail";     //选择行明细
        public static final String SCAN_CODE = "scan_code";    //扫描条码
    }

    //器具内校单
    public static final class InnerCalib {
        public static final String SELECT_BILL = "select_bill";   //选择器具内校单
        public static final String SELECT_BILL_DETAIL = "select_bill_detail";     //选择行明细
        public static final String SCAN_CODE = "scan_code";    //扫描条码
    }

    //备件上线
    public static final class SpareOnline {
        /**
         * The same values reappear as MtoolOnline.SCAN_DEV and SpareOffline.SCAN_SPARE.
         */
        public static final String SCAN_DEV = "scan_dev";   //扫描主设备
        public static final String SCAN_SPARE = "scan_spare";     //扫描详细信息
    }
    //备件下线
    public static final class SpareOffline {
        public static final String SCAN_SPARE = "scan_spare";     //扫描详细信息
    }
    //工器具上线
    public static final class MtoolOnline {
        /**
         * scan_wp is declared only here; SCAN_DEV equals SpareOnline.SCAN_DEV.
         */
        public static final String SCAN_WP = "scan_wp";   //扫描器具详细信息
        public static final String SCAN_MTOOL = "scan_mtool";   //扫描器具
        public static final String SCAN_DEV = "scan_dev";     //扫描主设备编码
    }
    //工器具下线
    public static final class MtoolOffline {
        public static final String SCAN_MTOOL = "scan_mtool";     //扫描器具编码
    }
    //备件出库按条码
    public static final class SpareRuBillId {
        public static final String SELECT_SMD_CODE = "select_smd_code";     //选择备件出库单
        /**
         * Uses the scanner_ prefix, like MtoolCollectId.SCANNER_MTOOL and the top-level
         * SCANNER_STORELOC_CODE, rather than the scan_ prefix used elsewhere.
         */
        public static final String SCANNER_SPARE_CODE = "scanner_spare_code";
    }
    //工器具过磅
    public static final class MtoolCollectId {
        public static final String SCANNER_MTOOL = "scanner_mtool";
    }
    //备件归还
    public static final class SpareReturn {
        /**
         * select_au_spare_dt_detail is declared only here; the other two keys share values with
         * several quantity flows.
         */
        public static final String SELECT_AU_SPARE_DT_DETAIL = "select_au_spare_dt_detail";     //选择入库备件单
        public static final String SCAN_STORELOC_CODE = "scan_storeloc_code";
        public static final String INPUT_QUANTITY = "input_quantity";
    }

    //主设备维护保养
    public static final class DevMaintain {
        /**
         * DevMaintain, SpareMaintain and MtoolMaintain declare the same seven names with identical
         * values, so their step keys cannot be told apart by value alone.
         */
        public static final String SELECT_UK_CYC_TYPE = "select_uk_cyc_type";   //选择保养类型
        public static final String SELECT_UK_DETAIL = "select_uk_detail";   //选择实例明细
        public static final String SCAN_CODE = "scan_code";  //扫描条码
        public static final String SHOW_UK_DT = "show_uk_dt";  //选择任务明细
        public static final String INPUT_RVALUE = "input_rvalue";
        public static final String INPUT_EXPEND_TIME = "input_expend_time";  //输入工时
        public static final String BATCH_PASS = "batch_pass";  //批量审核
    }

    //备件保养
    public static final class SpareMaintain {
        public static final String SELECT_UK_CYC_TYPE = "select_uk_cyc_type";   //选择保养类型
        public static final String SELECT_UK_DETAIL = "select_uk_detail";   //选择实例明细
        public static final String SCAN_CODE = "scan_code";  //扫描条码
        public static final String SHOW_UK_DT = "show_uk_dt";  //选择任务明细
        public static final String INPUT_RVALUE = "input_rvalue";
        public static final String INPUT_EXPEND_TIME = "input_expend_time";  //输入工时
        public static final String BATCH_PASS = "batch_pass";  //批量审核
    }

    //工器具保养
    public static final class MtoolMaintain {
        public static final String SELECT_UK_CYC_TYPE = "select_uk_cyc_type";   //选择保养类型
        public static final String SELECT_UK_DETAIL = "select_uk_detail";   //选择实例明细
        public static final String SCAN_CODE = "scan_code";  //扫描条码
        public static final String SHOW_UK_DT = "show_uk_dt";  //选择任务明细
        public static final String INPUT_RVALUE = "input_rvalue";
        public static final String INPUT_EXPEND_TIME = "input_expend_time";  //输入工时
        public static final String BATCH_PASS = "batch_pass";  //批量审核
    }

    //主设备退回按条码
    public static final class MnHdReturnById {
        public static final String SELECT_RETURN_DETAIL = "select_return_detail";
        public static final String SCANNING_CODE = "scanning_code";
    }

    //主设备退回按数量
    public static final class ReturnByQty {
        public static final String SELECT_RETURN_DETAIL = "select_return_detail";
        public static final String SCAN_STORELOC_CODE = "scan_storeloc_code";
        public static final String SCAN_SMD_CODE = "scan_smd_code";
        public static final String SELECT_SPARE_NID_STOCK = "select_spare_nid_stock";
        public static final String INPUT_QUANTITY = "input_quantity";
    }

    //设备点检
    public static final class DevHourSpotCheck {
        /**
         * Shares SCAN_CODE, SHOW_UK_DT, INPUT_RVALUE, INPUT_EXPEND_TIME and BATCH_PASS with the
         * maintain classes, but opens with select_org_code and select_eam_detail instead of the
         * two select_uk keys.
         */
        public static final String SELECT_ORG_CODE = "select_org_code";   //选择点检责任单位
        public static final String SELECT_EAM_DETAIL = "select_eam_detail";   //选择设备详情
        public static final String SCAN_CODE = "scan_code";  //扫描条码
        public static final String SHOW_UK_DT = "show_uk_dt";  //选择点检项目
        public static final String INPUT_RVALUE = "input_rvalue";   //输入返回值
        public static final String INPUT_EXPEND_TIME = "input_expend_time";  //输入工时
        public static final String BATCH_PASS = "batch_pass";  //点检审核
    }

    //备件移库按条码
    public static final class StorelocAdjustById {
        /**
         * recommend_storeloc is declared nowhere else in this file.
         */
        public static final String RECOMMEND_STORELOC = "recommend_storeloc";   //已推荐货位
        public static final String SCAN_TO_STORELOC_CODE = "scan_to_storeloc_code";   //扫描调拨到库位
        public static final String SCAN_BAR_CODE = "scan_bar_code";  //扫描状态条码
    }

    //备件移库按数量
    public static final class StorelocAdjustByQty {
        /**
         * The same scan_to_storeloc_code value serves all three storeloc adjust holders.
         */
        public static final String SCAN_TO_STORELOC_CODE = "scan_to_storeloc_code";   //扫描调拨到库位
        public static final String INPUT_SMD_CODE = "input_smd_code";   //选择型号代码
        public static final String SELECT_SPARE_NID_STOCK = "select_spare_nid_stock";  //选择nid
        public static final String INPUT_QUANTITY = "input_quantity";  //输入数量
    }

    //备件移库按库位
    public static final class AdjustByStoreloc {
        /**
         * The source and target locations use different keys, so the step value shows which of the
         * two is being scanned.
         */
        public static final String SCAN_STORELOC_CODE = "scan_storeloc_code";   //扫描原库位
        public static final String SCAN_TO_STORELOC_CODE = "scan_to_storeloc_code";  //扫描调拨到库位
    }

    //主设备下线
    public static final class PutOutById {
        public static final String SCAN_BAR_CODE = "scan_bar_code";
    }

    //备件抽盘按条码
    public static final class TakeStockById {
        public static final String SELECT_BILL = "select_bill";   //选择盘点单
        public static final String SELECT_BILL_DETAIL = "select_bill_detail";     //选择行明细
        public static final String SCAN_CODE = "scan_code";    //扫描条码
    }

    //备件抽盘按数量
    public static final class TakeStockByQty {
        /**
         * SCAN_SMD_CODE and SCAN_STORELOC_CODE match the ScrapByQty and ReturnByQty values, even
         * though they are declared in a different order here.
         */
        public static final String SELECT_BILL = "select_bill";   //选择盘点单
        public static final String SELECT_BILL_DETAIL = "select_bill_detail";     //选择行明细
        public static final String SCAN_SMD_CODE = "scan_smd_code";    //扫描型号代码
        public static final String SCAN_STORELOC_CODE = "scan_storeloc_code";     //扫描库位
        public static final String SELECT_SPARE_NID_STOCK = "select_spare_nid_stock";    //选择nid
        /**
         * The only quantity key spelled input_qty rather than input_quantity.
         */
        public static final String INPUT_QTY = "input_qty";  //录入数量
    }
}
