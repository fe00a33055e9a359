/*
 * Seeds the integrate_doc_type table with one row per pair of interface code and document type,
 * grouped under four interface codes: getImsData, updateImsData, getThirdData and updateThirdData.
 * The constructor names the table, declares interface_code and doc_type as key columns, and then
 * calls the six-argument add once per row. That add turns its arguments into an insert-type
 * ScriptParams row holding Chinese and English display names, request and response JSON bodies and
 * an is_valid flag, and passes the row to the inherited add. The JSON bodies are not read in this
 * class: each column gets a TextResourceDelayLoaderImpl built from a resource path derived from
 * the interface code and a file name.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * Registers the rows for integrate_doc_type; all of the work happens in the constructor, so each
 * new instance builds the whole row set again through add.
 */
@DbMetaData
public class IntegrateDocTypeDml extends Dml
{
    /**
     * Builds every row at construction time, in the order written, so rows reach the inherited add
     * grouped by interface code: the getImsData block first, then updateImsData, getThirdData and
     * finally updateThirdData. Each call passes interface code, doc type, Chinese name, English
     * name, request file and response file, in that order.
     */
    public IntegrateDocTypeDml()
    {
        // The string passed here is the table the rows are built for; the column names used in add
        // (interface_code, doc_type, doc_type_name_zh, doc_type_name_en, req_body, resp_body,
        // is_valid) are set by name on each row.
        super("integrate_doc_type");
        // Declares the two columns that together identify a row. Each (interface_code, doc_type)
        // pair below occurs once, even though doc types such as BS_MTRL and BS_BOM repeat under
        // different interface codes, so a new row should use a pair not already listed.
        setKeyColumns("interface_code", "doc_type");

        // getImsData rows, one per doc type. Each file name here is the doc type lower-cased with
        // _request.json or _response.json appended; for example, BS_MTRL_TYPE gives
        // bs_mtrl_type_request.json. The name is passed in explicitly rather than derived, so add
        // does not enforce this pattern.
        add("getImsData", "BS_MTRL", "查询物料基础信息", "Query material basic information", "bs_mtrl_request.json", "bs_mtrl_response.json");
        add("getImsData", "BS_SUP", "查询供应商基础信息", "Query supplier basic information", "bs_sup_request.json", "bs_sup_response.json");
        add("getImsData", "BS_CUST", "查询客户基础信息", "Query cust basic information", "bs_cust_request.json", "bs_cust_response.json");
        add("getImsData", "BS_MF", "查询制造商基础信息", "Query manufacturer basic information", "bs_mf_request.json", "bs_mf_response.json");
        add("getImsData", "BS_COUNTRY", "查询国家基础信息", "Query country basic information", "bs_country_request.json", "bs_country_response.json");
        add("getImsData", "IMS_DEPT", "查询部门基础信息", "Query dept basic information", "ims_dept_request.json", "ims_dept_response.json");
        add("getImsData", "IMS_USER", "查询人员基础信息", "Query user basic information", "ims_user_request.json", "ims_user_response.json");
        add("getImsData", "BS_STORE", "查询仓库基础信息", "Query store basic information", "bs_store_request.json", "bs_store_response.json");
        add("getImsData", "BS_STORELOC", "查询储位基础信息", "Query storeloc basic information", "bs_storeloc_request.json", "bs_storeloc_response.json");
        add("getImsData", "BS_MTRL_TYPE", "查询物料分类基础信息", "Query material type basic information", "bs_mtrl_type_request.json", "bs_mtrl_type_response.json");
        add("getImsData", "BS_SPL_PRJ", "查询检验项目信息", "Query inspection item information", "bs_spl_prj_request.json", "bs_spl_prj_response.json");
        add("getImsData", "BS_BOM", "查询BOM信息", "Query BOM information", "bs_bom_request.json", "bs_bom_response.json");
        add("getImsData", "BS_WPLAN", "查询主计划信息", "Query Main plan information", "bs_wplan_request.json", "bs_wplan_response.json");
        add("getImsData", "WMS_RO", "查询收料单信息", "Query receipt document information", "wms_ro_request.json", "wms_ro_response.json");
        add("getImsData", "WMS_ALLOT", "查询调拨单信息", "Query transfer receipt information", "wms_allot_request.json", "wms_allot_response.json");
        add("getImsData", "WMS_MN", "查询出库单信息", "Query outbound order information", "wms_mn_request.json", "wms_mn_response.json");
        add("getImsData", "BS_MO", "查询工单信息", "Query MO information", "bs_mo_request.json", "bs_mo_response.json");
        add("getImsData", "SUP_PO", "查询采购订单信息", "Query purchase order information", "sup_po_request.json", "sup_po_response.json");
        add("getImsData", "ERP_DOC_TYPE", "查询ERP单据类型信息", "Query ERP doc type information", "erp_doc_type_request.json", "erp_doc_type_response.json");

        // updateImsData repeats the same 19 doc types and the same file names as the getImsData
        // block. They still resolve to different files because add places them under the
        // lower-cased interface code: BS_MTRL here reads updateimsdata/bs_mtrl_request.json, while
        // the matching row above reads getimsdata/bs_mtrl_request.json.
        add("updateImsData", "BS_MTRL", "更新物料基础信息", "Update material basic information", "bs_mtrl_request.json", "bs_mtrl_response.json");
        add("updateImsData", "BS_SUP", "更新供应商基础信息", "Update supplier basic information", "bs_sup_request.json", "bs_sup_response.json");
        add("updateImsData", "BS_CUST", "更新客户基础信息", "Update cust basic information", "bs_cust_request.json", "bs_cust_response.json");
        add("updateImsData", "BS_MF", "更新制造商基础信息", "Update manufacturer basic information", "bs_mf_request.json", "bs_mf_response.json");
        add("updateImsData", "BS_COUNTRY", "更新国家基础信息", "Update country basic information", "bs_country_request.json", "bs_country_response.json");
        add("updateImsData", "IMS_DEPT", "更新部门基础信息", "Update dept basic information", "ims_dept_request.json", "ims_dept_response.json");
        add("updateImsData", "IMS_USER", "更新人员基础信息", "Update user basic information", "ims_user_request.json", "ims_user_response.json");
        add("updateImsData", "BS_STORE", "更新仓库基础信息", "Update store basic information", "bs_store_request.json", "bs_store_response.json");
        add("updateImsData", "BS_STORELOC", "更新储位基础信息", "Update storeloc basic information", "bs_storeloc_request.json", "bs_storeloc_response.json");
        add("updateImsData", "BS_MTRL_TYPE", "更新物料分类基础信息", "Update material type basic information", "bs_mtrl_type_request.json", "bs_mtrl_type_response.json");
        add("updateImsData", "BS_SPL_PRJ", "更新检验项目信息", "Update inspection item information", "bs_spl_prj_request.json", "bs_spl_prj_response.json");
        add("updateImsData", "BS_BOM", "更新BOM信息", "Update BOM information", "bs_bom_request.json", "bs_bom_response.json");
        add("updateImsData", "BS_WPLAN", "更新主计划信息", "Update Main plan information", "bs_wplan_request.json", "bs_wplan_response.json");
        add("updateImsData", "WMS_RO", "更新收料单信息", "Update receipt document information", "wms_ro_request.json", "wms_ro_response.json");
        add("updateImsData", "WMS_ALLOT", "更新调拨单信息", "Update transfer receipt information", "wms_allot_request.json", "wms_allot_response.json");
        add("updateImsData", "WMS_MN", "更新出库单信息", "Update outbound order information", "wms_mn_request.json", "wms_mn_response.json");
        add("updateImsData", "BS_MO", "更新工单信息", "Update MO information", "bs_mo_request.json", "bs_mo_response.json");
        add("updateImsData", "SUP_PO", "更新采购订单信息", "Update purchase order information", "sup_po_request.json", "sup_po_response.json");
        add("updateImsData", "ERP_DOC_TYPE", "更新ERP单据类型信息", "Update ERP doc type information", "erp_doc_type_request.json", "erp_doc_type_response.json");

        // getThirdData rows use short doc types such as RO, PO and MN, alongside a few that also
        // appear above. BS_BOM and BS_WPLAN here use the same file names as their getImsData rows
        // but are read from the getthirddata directory.
        add("getThirdData", "RO", "查询收料单信息", "Query Receipt Order", "ro_request.json", "ro_response.json");
        add("getThirdData", "PO", "查询采购订单信息", "Query PO order", "po_request.json", "po_response.json");
        add("getThirdData", "ASN", "查询ASN订单", "Query ASN order", "asn_request.json", "asn_response.json");
        add("getThirdData", "MN", "查询出库单信息", "Query Outgoing order", "mn_request.json", "mn_response.json");
        add("getThirdData", "BS_BOM", "查询BOM信息", "Query Bom Information", "bs_bom_request.json", "bs_bom_response.json");
        add("getThirdData", "BS_WPLAN", "查询主计划信息", "Query Master Plan Information", "bs_wplan_request.json", "bs_wplan_response.json");
        // File names come from the last two arguments and not from the doc type, so this row,
        // whose doc type is BS_WLAN_MN, reads getthirddata/bs_wplan_mn_request.json and
        // getthirddata/bs_wplan_mn_response.json.
        add("getThirdData", "BS_WLAN_MN", "查询主计划需求信息", "Query Master Plan Requirement Information", "bs_wplan_mn_request.json", "bs_wplan_mn_response.json");
        add("getThirdData", "SRM_RO", "查询SRM系统收料单", "Query SRM system receiving list", "srm_ro_request.json", "srm_ro_response.json");

        // Every updateThirdData row from here to the end shares the updatethirddata directory, so
        // any two of them given the same file name would point at the same resource. Each uses its
        // doc type lower-cased as the file stem; for example, WMSCFM011 gives
        // wmscfm011_request.json.
        add("updateThirdData", "WMSRCV001", "收料", "Receipt", "wmsrcv001_request.json", "wmsrcv001_response.json");
        add("updateThirdData", "WMSRCV002", "备品收料", "Receipt Of Spare Parts", "wmsrcv002_request.json", "wmsrcv002_response.json");
        add("updateThirdData", "WMSCFM001", "收料确认", "Receipt Confirmation", "wmscfm001_request.json", "wmscfm001_response.json");
        add("updateThirdData", "WMSCFM002", "备品收料确认", "Receipt Confirmation Of Spare Parts", "wmscfm002_request.json", "wmscfm002_response.json");
        add("updateThirdData", "WMSCFM003", "不良品收料确认", "Bad Receipt Confirmation", "wmscfm003_request.json", "wmscfm003_response.json");
        add("updateThirdData", "WMSCFM004", "备品不良收料确认", "Bad Receipt Confirmation Of Spare Parts", "wmscfm004_request.json", "wmscfm004_response.json");
        add("updateThirdData", "WMSCFM005", "报废品收料确认", "Scrap Receipt Confirmation", "wmscfm005_request.json", "wmscfm005_response.json");
        add("updateThirdData", "WMSCFM006", "备品报废收料确认", "Scrap Receipt Confirmation Of Spare Parts", "wmscfm006_request.json", "wmscfm006_response.json");
        add("updateThirdData", "WMSCFM007", "拒收品收料确认", "Reject Receipt Confirmation", "wmscfm007_request.json", "wmscfm007_response.json");
        add("updateThirdData", "WMSCFM008", "备品拒收收料确认", "Reject Receipt Confirmation Of Spare Parts", "wmscfm008_request.json", "wmscfm008_response.json");
        add("updateThirdData", "WMSCFM009", "检验过程报废收料确认", "Inspection Processing Scrap Receipt Confirmation", "wmscfm009_request.json", "wmscfm009_response.json");
        add("updateThirdData", "WMSCFM010", "备品检验过程报废收料确认", "Inspection Processing Scrap Receipt Confirmation Of Spare Parts", "wmscfm010_request.json", "wmscfm010_response.json");
        add("updateThirdData", "WMSCFM011", "标本收料确认", "Specimen Receipt Confirmation", "wmscfm011_request.json", "wmscfm011_response.json");

        // BS-numbered doc types, running from BS0027 to BS0062 with some numbers absent. The key
        // holds the full code string, such as BS0039, and the Chinese and English names are copied
        // unchanged into doc_type_name_zh and doc_type_name_en.
        add("updateThirdData", "BS0027", "盘点", "Stock Taking", "bs0027_request.json", "bs0027_response.json");
        add("updateThirdData", "BS0028", "盘盈", "Stock Profit", "bs0028_request.json", "bs0028_response.json");
        add("updateThirdData", "BS0029", "盘亏", "Stock Loss", "bs0029_request.json", "bs0029_response.json");
        add("updateThirdData", "BS0030", "良品调拨", "Good Allocation", "bs0030_request.json", "bs0030_response.json");
        add("updateThirdData", "BS0031", "良品调出", "Good Allocate Out", "bs0031_request.json", "bs0031_response.json");
        add("updateThirdData", "BS0032", "良品调入", "Good Allocate In", "bs0032_request.json", "bs0032_response.json");
        add("updateThirdData", "BS0033", "不良品调拨", "Bad Allocation", "bs0033_request.json", "bs0033_response.json");
        add("updateThirdData", "BS0034", "不良品调出", "Bad Allocate Out", "bs0034_request.json", "bs0034_response.json");
        add("updateThirdData", "BS0035", "不良品调入", "Bad Allocate In", "bs0035_request.json", "bs0035_response.json");
        add("updateThirdData", "BS0036", "分拆入", "Split In", "bs0036_request.json", "bs0036_response.json");
        add("updateThirdData", "BS0037", "分拆出", "Split Out", "bs0037_request.json", "bs0037_response.json");
        add("updateThirdData", "BS0039", "出库单出库", "Out Of Out Stock Order", "bs0039_request.json", "bs0039_response.json");
        add("updateThirdData", "BS0040", "出库超领", "Over Issued Of Out Stock", "bs0040_request.json", "bs0040_response.json");
        add("updateThirdData", "BS0041", "出库取消", "Cancel of Out Stock", "bs0041_request.json", "bs0041_response.json");
        add("updateThirdData", "BS0042", "出库超退", "Over Return Of Out Stock", "bs0042_request.json", "bs0042_response.json");
        add("updateThirdData", "BS0043", "其它出库", "Other Out Stock", "bs0043_request.json", "bs0043_response.json");
        add("updateThirdData", "BS0044", "不良品出库", "Bad of Out Stock", "bs0044_request.json", "bs0044_response.json");
        add("updateThirdData", "BS0045", "供应商退货", "Supplier Return", "bs0045_request.json", "bs0045_response.json");
        add("updateThirdData", "BS0046", "报废出库", "Scrap Out Stock", "bs0046_request.json", "bs0046_response.json");
        add("updateThirdData", "BS0047", "报废调拨", "Scrap Allocation", "bs0047_request.json", "bs0047_response.json");
        add("updateThirdData", "BS0048", "报废调出", "Scrap Allocation Out", "bs0048_request.json", "bs0048_response.json");
        add("updateThirdData", "BS0049", "报废调入", "Scrap Allocation In", "bs0049_request.json", "bs0049_response.json");
        add("updateThirdData", "BS0050", "退料", "Return Material", "bs0050_request.json", "bs0050_response.json");
        add("updateThirdData", "BS0051", "不良品退料", "Bad Return Material", "bs0051_request.json", "bs0051_response.json");
        add("updateThirdData", "BS0052", "委外收料", "External Material Collection", "bs0052_request.json", "bs0052_response.json");
        add("updateThirdData", "BS0053", "委外收料确认", "External Material Collection Confirmation", "bs0053_request.json", "bs0053_response.json");
        add("updateThirdData", "BS0054", "产品收料", "Product Receipt", "bs0054_request.json", "bs0054_response.json");
        add("updateThirdData", "BS0055", "产品收料确认", "Product Receipt Confirmation", "bs0055_request.json", "bs0055_response.json");
        add("updateThirdData", "BS0056", "来料标本确认", "Incoming Specimen Confirmation", "bs0056_request.json", "bs0056_response.json");
        add("updateThirdData", "BS0057", "工单关单", "Work Order Closed", "bs0057_request.json", "bs0057_response.json");
        add("updateThirdData", "BS0062", "自定义出库", "Custom Out Stock", "bs0062_request.json", "bs0062_response.json");

        // WMS-numbered doc types, stored under interface code updateThirdData like the BS rows.
        // The WMS prefix in the doc type does not change the directory, so wms0001_request.json is
        // read from updatethirddata and not from a wms directory.
        add("updateThirdData", "WMS0001", "锡膏胶水出库", "Solder Paste Glue Out Stock", "wms0001_request.json", "wms0001_response.json");
        add("updateThirdData", "WMS0002", "锡膏胶水冷冻", "Paste Glue Water Freeze", "wms0002_request.json", "wms0002_response.json");
        add("updateThirdData", "WMS0003", "工单备料", "Work Order Preparation", "wms0003_request.json", "wms0003_response.json");
        add("updateThirdData", "WMS0004", "研发领料", "R&D Material Issued", "wms0004_request.json", "wms0004_response.json");
        add("updateThirdData", "WMS0005", "维修领料", "Maintenance Stock", "wms0005_request.json", "wms0005_response.json");
        add("updateThirdData", "WMS0006", "生产补料", "Production Feed", "wms0006_request.json", "wms0006_response.json");
        add("updateThirdData", "WMS0007", "产品出货", "Product Delivery", "wms0007_request.json", "wms0007_response.json");
        add("updateThirdData", "WMS0008", "生成波次", "Generate Wave", "wms0008_request.json", "wms0008_response.json");
        add("updateThirdData", "WMS0009", "编辑波次", "Edit Wave", "wms0009_request.json", "wms0009_response.json");
        add("updateThirdData", "WMS0010", "波次拣货", "Wave Pick", "wms0010_request.json", "wms0010_response.json");
        add("updateThirdData", "WMS0011", "生产收料", "Production Receipt", "wms0011_request.json", "wms0011_response.json");
        add("updateThirdData", "WMS0012", "生产收料确认", "Production Receipt Confirmation", "wms0012_request.json", "wms0012_response.json");
        add("updateThirdData", "WMS0014", "备料取消", "Cancel of Material Preparation", "wms0014_request.json", "wms0014_response.json");
        add("updateThirdData", "WMS0017", "跨组织良品调拨", "Cross Org Good Allocation", "wms0017_request.json", "wms0017_response.json");
        add("updateThirdData", "WMS0018", "跨组织良品调出", "Cross Org Good Allocate Out", "wms0018_request.json", "wms0018_response.json");
        add("updateThirdData", "WMS0019", "跨组织良品调入", "Cross Org Good Allocate In", "wms0019_request.json", "wms0019_response.json");
        add("updateThirdData", "WMS0020", "跨组织不良品调拨", "Cross Org Bad Allocation", "wms0020_request.json", "wms0020_response.json");
        add("updateThirdData", "WMS0021", "跨组织不良品调出", "Cross Org Bad Allocate Out", "wms0021_request.json", "wms0021_response.json");
        add("updateThirdData", "WMS0022", "跨组织不良品调入", "Cross Org Bad Allocate In", "wms0022_request.json", "wms0022_response.json");
        add("updateThirdData", "WMS0023", "工单超领", "Over-issuance Of Work Orders", "wms0023_request.json", "wms0023_response.json");
        add("updateThirdData", "WMS0024", "未领料出库", "Unissued Out Stock", "wms0024_request.json", "wms0024_response.json");
        add("updateThirdData", "WMS0025", "未领料备料", "Unissued Material Preparation", "wms0025_request.json", "wms0025_response.json");

        // MES doc types follow the same directory rule; for example, MES0004 reads
        // updatethirddata/mes0004_request.json and updatethirddata/mes0004_response.json.
        add("updateThirdData", "MES0001", "报生产数", "Production Figures", "mes0001_request.json", "mes0001_response.json");
        add("updateThirdData", "MES0002", "排位表微调", "Fine-tuning The Seating Chart", "mes0002_request.json", "mes0002_response.json");
        add("updateThirdData", "MES0003", "工单需求变更", "Change Of Work Order Demand", "mes0003_request.json", "mes0003_response.json");
        add("updateThirdData", "MES0004", "工单数量调整", "Adjustment Of Work Order Quantity", "mes0004_request.json", "mes0004_response.json");

        // QCS doc types. Several Chinese names contain full-width parentheses and are stored
        // exactly as given in doc_type_name_zh; the English names are stored separately, so the
        // two name columns need not match word for word.
        add("updateThirdData", "QCS0001", "检验单质量状态", "Inspection Order Quality Status", "qcs0001_request.json", "qcs0001_response.json");
        add("updateThirdData", "QCS0002", "EAM来料检验", "EAM Incoming Inspection", "qcs0002_request.json", "qcs0002_response.json");
        add("updateThirdData", "QCS0003", "超期复检良品", "Overdue Re-inspection Of Good", "qcs0003_request.json", "qcs0003_response.json");
        add("updateThirdData", "QCS0004", "超期复检不良品", "Overdue Re-inspection Of Bad", "qcs0004_request.json", "qcs0004_response.json");
        add("updateThirdData", "QCS0005", "超期复检报废品", "Overdue Re-inspection Of Scrap", "qcs0005_request.json", "qcs0005_response.json");
        add("updateThirdData", "QCS0006", "在库检验良品", "In-stock Inspection Of Good", "qcs0006_request.json", "qcs0006_response.json");
        add("updateThirdData", "QCS0007", "在库检验不良品", "In-stock Inspection Of Bad", "qcs0007_request.json", "qcs0007_response.json");
        add("updateThirdData", "QCS0008", "在库检验报废品", "In-stock Inspection Of Scrap", "qcs0008_request.json", "qcs0008_response.json");
        add("updateThirdData", "QCS0009", "最终检验（FQC）良品", "Final Inspection Of Good", "qcs0009_request.json", "qcs0009_response.json");
        add("updateThirdData", "QCS0010", "最终检验（FQC）不良品", "Final Inspection Of Bad", "qcs0010_request.json", "qcs0010_response.json");
        add("updateThirdData", "QCS0011", "最终检验（FQC）报废品", "Final Inspection Of Scrap", "qcs0011_request.json", "qcs0011_response.json");
        add("updateThirdData", "QCS0012", "出货检验（OQC）良品", "Out Inspection Of Good", "qcs0012_request.json", "qcs0012_response.json");
        add("updateThirdData", "QCS0013", "出货检验（OQC）不良品", "Out Inspection Of Bad", "qcs0013_request.json", "qcs0013_response.json");
        add("updateThirdData", "QCS0014", "出货检验（OQC）报废品", "Out Inspection Of Scrap", "qcs0014_request.json", "qcs0014_response.json");
        add("updateThirdData", "QCS0015", "IQC合格品", "Incoming Inspection Of Ok", "qcs0015_request.json", "qcs0015_response.json");
        add("updateThirdData", "QCS0016", "IQC不合格品", "Incoming Inspection Of Ng", "qcs0016_request.json", "qcs0016_response.json");
        add("updateThirdData", "QCS0017", "IQC检验过程报废品", "Incoming Inspection Processing Of Scrap", "qcs0017_request.json", "qcs0017_response.json");
        add("updateThirdData", "QCS0018", "IQC标本", "Incoming Inspection Specimen", "qcs0018_request.json", "qcs0018_response.json");
        add("updateThirdData", "QCS0019", "IQC MRB让步接受", "IQC MRB Defective Accept", "qcs0019_request.json", "qcs0019_response.json");
        add("updateThirdData", "QCS0020", "IQC MRB退供应商", "IQC MRB Return Supplier", "qcs0020_request.json", "qcs0020_response.json");
        add("updateThirdData", "QCS0021", "IQC MRB拒绝接受", "IQC MRB Reject Accept", "qcs0021_request.json", "qcs0021_response.json");
        add("updateThirdData", "QCS0022", "IQC MRB报废", "IQC MRB Scrap", "qcs0022_request.json", "qcs0022_response.json");
        add("updateThirdData", "QCS0023", "IQC MRB挑选（合格入库）", "IQC MRB Selection For Ok In Stock", "qcs0023_request.json", "qcs0023_response.json");
        add("updateThirdData", "QCS0024", "IQC MRB挑选（不合格入库）", "IQC MRB Selection For Ng In Stock", "qcs0024_request.json", "qcs0024_response.json");
        add("updateThirdData", "QCS0025", "IQC MRB挑选（不合格拒收）", "IQC MRB Selection For Ng Reject", "qcs0025_request.json", "qcs0025_response.json");
        add("updateThirdData", "QCS0026", "IQC MRB挑选（不合格退供应商）", "IQC MRB Selection For Ng Return Supplier", "qcs0026_request.json", "qcs0026_response.json");
        add("updateThirdData", "QCS0027", "IQC MRB挑选（不合格报废）", "IQC MRB Selection For Ng Scrap", "qcs0027_request.json", "qcs0027_response.json");
        add("updateThirdData", "QCS0028", "OQC MRB让步接受", "OQC MRB Defective Accept", "qcs0028_request.json", "qcs0028_response.json");
        add("updateThirdData", "QCS0029", "OQC MRB拒绝接受", "OQC MRB Reject Accept", "qcs0029_request.json", "qcs0029_response.json");
        add("updateThirdData", "QCS0030", "OQC MRB报废", "OQC MRB Scrap", "qcs0030_request.json", "qcs0030_response.json");
        add("updateThirdData", "QCS0031", "OQC MRB维修", "OQC MRB Repair", "qcs0031_request.json", "qcs0031_response.json");
        add("updateThirdData", "QCS0032", "OQC MRB返工", "OQC MRB Rework", "qcs0032_request.json", "qcs0032_response.json");
        add("updateThirdData", "QCS0033", "OQC MRB挑选（合格）", "OQC MRB Selection For Ok", "qcs0033_request.json", "qcs0033_response.json");
        add("updateThirdData", "QCS0034", "OQC MRB挑选（维修）", "OQC MRB Selection For Repair", "qcs0034_request.json", "qcs0034_response.json");
        add("updateThirdData", "QCS0035", "OQC MRB挑选（返工）", "OQC MRB Selection For Rework", "qcs0035_request.json", "qcs0035_response.json");
        add("updateThirdData", "QCS0036", "OQC MRB挑选（报废）", "OQC MRB Selection For Scrap", "qcs0036_request.json", "qcs0036_response.json");
        add("updateThirdData", "QCS0037", "FQC MRB让步接受", "FQC MRB Defective Accept", "qcs0037_request.json", "qcs0037_response.json");
        add("updateThirdData", "QCS0038", "FQC MRB拒绝接受", "FQC MRB Reject Accept", "qcs0038_request.json", "qcs0038_response.json");
        add("updateThirdData", "QCS0039", "FQC MRB报废", "FQC MRB Scrap", "qcs0039_request.json", "qcs0039_response.json");
        add("updateThirdData", "QCS0040", "FQC MRB维修", "FQC MRB Scrap", "qcs0040_request.json", "qcs0040_response.json");
        add("updateThirdData", "QCS0041", "FQC MRB返工", "FQC MRB Scrap", "qcs0041_request.json", "qcs0041_response.json");
        add("updateThirdData", "QCS0042", "FQC MRB挑选（合格）", "FQC MRB Selection For Ok", "qcs0042_request.json", "qcs0042_response.json");
        add("updateThirdData", "QCS0043", "FQC MRB挑选（维修）", "FQC MRB Selection For Repair", "qcs0043_request.json", "qcs0043_response.json");
        add("updateThirdData", "QCS0044", "FQC MRB挑选（返工）", "FQC MRB Selection For Rework", "qcs0044_request.json", "qcs0044_response.json");
        add("updateThirdData", "QCS0045", "FQC MRB挑选（报废）", "FQC MRB Selection For Scrap", "qcs0045_request.json", "qcs0045_response.json");

        // EAM doc types, again under updatethirddata; for example, EAM0032 gets
        // updatethirddata/eam0032_response.json as its resp_body path.
        add("updateThirdData", "EAM0001", "设备采购入库", "Device Purchase In Stock", "eam0001_request.json", "eam0001_response.json");
        add("updateThirdData", "EAM0002", "工装采购入库", "Work Tool Purchase In Stock", "eam0002_request.json", "eam0002_response.json");
        add("updateThirdData", "EAM0003", "备件采购入库", "Spare Parts Purchase In Stock", "eam0003_request.json", "eam0003_response.json");
        add("updateThirdData", "EAM0004", "工装出库", "Work Tool Out Stock", "eam0004_request.json", "eam0004_response.json");
        add("updateThirdData", "EAM0005", "备件出库", "Spare Parts Out Stock", "eam0005_request.json", "eam0005_response.json");
        add("updateThirdData", "EAM0006", "工装调拨", "Work Tool Allocation", "eam0006_request.json", "eam0006_response.json");
        add("updateThirdData", "EAM0007", "备件调拨", "Spare Parts Allocation", "eam0007_request.json", "eam0007_response.json");
        add("updateThirdData", "EAM0008", "工装报废", "Work Tool Scrap", "eam0008_request.json", "eam0008_response.json");
        add("updateThirdData", "EAM0009", "备件报废", "Spare Parts Scrap", "eam0009_request.json", "eam0009_response.json");
        add("updateThirdData", "EAM0010", "设备报废", "Device Scrap", "eam0010_request.json", "eam0010_response.json");
        add("updateThirdData", "EAM0011", "设备调拨", "Device Allocation", "eam0011_request.json", "eam0011_response.json");
        add("updateThirdData", "EAM0012", "设备调出", "Device Allocation Out", "eam0012_request.json", "eam0012_response.json");
        add("updateThirdData", "EAM0013", "设备调入", "Device Allocation In", "eam0013_request.json", "eam0013_response.json");
        add("updateThirdData", "EAM0014", "工装调出", "Work Tool Allocation Out", "eam0014_request.json", "eam0014_response.json");
        add("updateThirdData", "EAM0015", "工装调入", "Work Tool Allocation In", "eam0015_request.json", "eam0015_response.json");
        add("updateThirdData", "EAM0016", "备件调出", "Spare Parts Allocation Out", "eam0016_request.json", "eam0016_response.json");
        add("updateThirdData", "EAM0017", "备件调入", "Spare Parts Allocation In", "eam0017_request.json", "eam0017_response.json");
        add("updateThirdData", "EAM0018", "工装外部送修", "Work Tool External Repair", "eam0018_request.json", "eam0018_response.json");
        add("updateThirdData", "EAM0019", "备件外部送修", "Spare Parts  External Repair", "eam0019_request.json", "eam0019_response.json");
        add("updateThirdData", "EAM0020", "设备外部送修", "Device External Repair", "eam0020_request.json", "eam0020_response.json");
        add("updateThirdData", "EAM0021", "工装外部送修完成", "Work Tool External Repair Finish", "eam0021_request.json", "eam0021_response.json");
        add("updateThirdData", "EAM0022", "备件外部送修完成", "Spare Parts  External Repair Finish", "eam0022_request.json", "eam0022_response.json");
        add("updateThirdData", "EAM0023", "设备外部送修完成", "Device External Repair Finish", "eam0023_request.json", "eam0023_response.json");
        add("updateThirdData", "EAM0024", "设备外部校准", "Device External Calibration", "eam0024_request.json", "eam0024_response.json");
        add("updateThirdData", "EAM0025", "工装外部校准", "Work Tool External Calibration", "eam0025_request.json", "eam0025_response.json");
        add("updateThirdData", "EAM0026", "设备外部校准完成", "Device External Calibration Finish", "eam0026_request.json", "eam0026_response.json");
        add("updateThirdData", "EAM0027", "工装外部校准完成", "Work Tool External Calibration Finish", "eam0027_request.json", "eam0027_response.json");
        add("updateThirdData", "EAM0028", "设备退库", "Device Return Stock", "eam0028_request.json", "eam0028_response.json");
        add("updateThirdData", "EAM0029", "工装退库", "Work Tool Return Stock", "eam0029_request.json", "eam0029_response.json");
        add("updateThirdData", "EAM0030", "备件退库", "Spare Parts Return Stock", "eam0030_request.json", "eam0030_response.json");
        add("updateThirdData", "EAM0031", "工装领用", "Work Tool Issue", "eam0031_request.json", "eam0031_response.json");
        add("updateThirdData", "EAM0032", "备件领用", "Spare Parts Issue", "eam0032_request.json", "eam0032_response.json");

        // OA doc types close the list. Their underscores are kept and only the case changes, so
        // OA_REDCARD's files are oa_redcard_request.json and oa_redcard_response.json in
        // updatethirddata.
        add("updateThirdData", "OA_MRB", "MRB请求OA系统", "MRB Request OA System", "oa_mrb_request.json", "oa_mrb_response.json");
        add("updateThirdData", "OA_BAD", "不良品请求OA系统", "Bad Request OA System", "oa_bad_request.json", "oa_bad_response.json");
        add("updateThirdData", "OA_REDCARD", "红牌请求OA系统", "Red Card Request OA System", "oa_redcard_request.json", "oa_redcard_response.json");
    }

    /**
     * Builds one insert row from six strings and returns whatever the inherited add returns for
     * it; the constructor ignores that result. Because the method is public, it can be called
     * again on the same instance to add more rows. If interfaceCode is null, toLowerCase throws
     * NullPointerException while req_body is being built, so the row never reaches super.add. A
     * null file name is not rejected: string concatenation turns it into the text null at the end
     * of the path.
     */
    public ScriptParams add(String interfaceCode, String docType, String chineseName, String englishName, String reqBodyName, String respBodyName)
    {
        // ScriptType.INSERT marks the row as an insert. Each column is then set by its name as a
        // plain string, so a typo in a column name here is not caught by the compiler.
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        // The two key columns declared in the constructor are set first. interfaceCode is also
        // reused below to build both resource paths, so it decides both the key and the directory.
        dataRow.setObject("interface_code", interfaceCode);
        dataRow.setObject("doc_type", docType);
        // Display names go in unchanged: chineseName into doc_type_name_zh and englishName into
        // doc_type_name_en.
        dataRow.setObject("doc_type_name_zh", chineseName);
        dataRow.setObject("doc_type_name_en", englishName);
        // The resource directory is the interface code in lower case. For example,
        // add("updateThirdData", "BS0027", ..., "bs0027_request.json", ...) points req_body at
        // com/renvevex/ims/bs/dbinit/resource/sts/updatethirddata/bs0027_request.json. Renaming or
        // moving a JSON file means changing the name passed to add, and a new interface code needs
        // its own lower-cased directory.
        dataRow.setObject("req_body", new TextResourceDelayLoaderImpl("com/renvevex/ims/bs/dbinit/resource/sts/" + interfaceCode.toLowerCase() + "/" + reqBodyName));
        // resp_body is built the same way from respBodyName, so a row's request and response files
        // always sit in the same directory; for example, updatethirddata/qcs0045_request.json and
        // updatethirddata/qcs0045_response.json.
        dataRow.setObject("resp_body", new TextResourceDelayLoaderImpl("com/renvevex/ims/bs/dbinit/resource/sts/" + interfaceCode.toLowerCase() + "/" + respBodyName));
        // Every row added through this method gets is_valid set to the lower-case string y; the
        // method has no parameter for adding a row with any other value.
        dataRow.setObject("is_valid", "y");
        // Hands the finished row to the inherited add, which decides what happens to it; this
        // class keeps no list of rows of its own.
        return super.add(dataRow);
    }
}
