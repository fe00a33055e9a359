/*
 * Collects extension points for MES operations as default methods, so an implementing class
 * overrides only those it needs. Most are void with an empty body and take one DataRow. A few also
 * take a DataTable or a BaseMessage, and several return a DataRow built by DataRowImpl.create().
 * Void hooks can act only by changing the objects passed in or through side effects. The names
 * group operations into BeforeCheck, Check and Save steps, but the interface itself imposes no
 * order.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;

public interface MesServiceIntercept {

    /**
     * result is a separate row, so an override can write output into it without a return value.
     * The default leaves it as passed.
     */
    default void mesPdaResultSetDefine(final DataRow inParams, final DataRow result) {
    }

    /**
     * Post load check and save come as a pair. Overriding one does not require overriding the
     * other, since both default to no-ops.
     */
    default void mesPostLdCheckForApi(final DataRow params) {
    }

    default void mesPostLdSaveForApi(final DataRow params) {
    }

    default void mesMtoolLdCheckForApi(final DataRow params) {
    }

    default void mesMtoolLdSaveForApi(final DataRow params) {
    }

    default void mesMtoolOffLineCheckForApi(final DataRow params) {
    }

    default void mesMtoolOffLineSaveForApi(final DataRow params) {
    }

    default void mesChangeMtoolAndPostStatSaveForApi(final DataRow params) {
    }

    default void mesMoLdMergeCheckForApi(final DataRow params) {
    }

    default void mesMoLdSplitCheckForApi(final DataRow params) {
    }

    default void mesMoLdMergeAllCheckForApi(final DataRow params) {
    }

    default void mesMoLdMergeSaveForApi(final DataRow params) {
    }

    default void mesMoLdSplitAllCheckForApi(final DataRow params) {
    }

    default void mesMoLdSplitSaveForApi(final DataRow params) {
    }

    /**
     * Scrap has three steps (check, save check and save), and each is an empty default.
     */
    default void mesWpScrapCheckForApi(final DataRow params) {
    }

    default void mesWpScrapSaveCheckForApi(final DataRow params) {
    }

    default void mesWpScrapSaveForApi(final DataRow params) {
    }

    default void mesMoRepairToCheckForApi(final DataRow params) {
    }

    default void mesMoRepairSaveForApi(final DataRow params) {
    }

    default void mesMoRepairToPlCheckForApi(final DataRow params) {
    }

    default void mesMoRepairPlSaveForApi(final DataRow params) {
    }

    default void mesPostLdDownCheckForApi(final DataRow params) {
    }

    default void mesPostLdDownSaveForApi(final DataRow params) {
    }

    default void mesExceHandleAddCheckForApi(final DataRow params) {
    }

    default void mesExceHandleAddSaveForApi(final DataRow params) {
    }

    default void mesMoLbChgCheckForApi(final DataRow params) {
    }

    default void mesMoLbChgBeforeCheckForApi(final DataRow params) {
    }

    default void mesMoLbChgSaveForApi(final DataRow params) {
    }

    /**
     * These four carry no module prefix. Each takes one row and does nothing by default.
     */
    default void checkBefore(final DataRow params) {
    }

    default void checkAfter(final DataRow params) {
    }

    default void submitBefore(final DataRow params) {
    }

    default void submitAfter(final DataRow params) {
    }

    /**
     * The print data hooks receive inParams and a result row to fill in place, and the defaults
     * leave result unchanged.
     */
    default void mesGetPdaPrintData(final DataRow params, final DataRow result) {
    }

    default void getPrintDataOfMesMoLb(final DataRow inParams, final DataRow result) {
    }

    default void getPrintDataOfMesMoSinLb(final DataRow inParams, final DataRow result) {
    }

    /**
     * The simple load hooks return a row. An implementer that does not override them hands back
     * the row from DataRowImpl.create().
     */
    default DataRow mesCheckForSimpleLoadApi(final DataRow inParams) {
        return DataRowImpl.create();
    }

    default DataRow mesBeforeSaveForSimpleLoadApi(final DataRow inParams) {
        return DataRowImpl.create();
    }

    default DataRow mesAfterSaveForSimpleLoadApi(final DataRow inParams) {
        return DataRowImpl.create();
    }

    default void mesMoWpPutCheckForApi(final DataRow params) {
    }

    default void mesMoWpPutSaveForApi(final DataRow params) {
    }

    default void mesCheckForRegLpnApi(final DataRow params) {
    }

    default void mesSaveForRegLpnApi(final DataRow params) {
    }

    default void mesMoLbCheckForApi(final DataRow inParams) {
    }

    /**
     * The before-save and after-save hooks also receive tLbResult, a DataTable, so an override has
     * that table alongside the parameter row.
     */
    default void mesMoLbBeforeSaveForApi(final DataRow inParams, final DataTable tLbResult) {
    }

    default void mesMoLbAfterSaveForApi(final DataRow inParams, final DataTable tLbResult) {
    }

    default void mesMoPutCheckForApi(final DataRow params) {
    }

    default void mesMoPutSaveForApi(final DataRow params) {
    }

    default void mesNoLocMoPutCheckForApi(final DataRow params) {
    }

    default void mesNoLocMoPutSaveForApi(final DataRow params) {
    }

    default void mesIntelligenceTranCheckForApi(final DataRow params) {
    }

    default void mesIntelligenceTranSaveForApi(final DataRow params) {
    }

    default void mesFnsMoMtrlTranCheckForApi(final DataRow params) {
    }

    default void mesFnsMoMtrlTranSaveForApi(final DataRow params) {
    }

    default void mesMoChangeLineCheckForApi(final DataRow params) {
    }

    default void mesMoChangeLineSaveForApi(final DataRow params) {
    }

    default void mesMoPreTranCheckForApi(final DataRow params) {
    }

    default void mesMoPreTranSaveForApi(final DataRow params) {
    }

    /**
     * The offline material hooks take one row and return nothing, unlike the load material trio
     * below, which returns rows.
     */
    default void mesBeforeCheckLpnForMtrlOffLineApi(final DataRow params) {
    }

    default void mesCheckLpnForMtrlOffLineApi(final DataRow params) {
    }

    default void mesSaveLpnForMtrlOffLineApi(final DataRow params) {
    }

    /**
     * Each load material hook returns a DataRow, and each default returns the row from
     * DataRowImpl.create().
     */
    default DataRow mesBeforeCheckLpnForLoadMtrlApi(final DataRow inParams) {
        return DataRowImpl.create();
    }

    default DataRow mesCheckLpnForLoadMtrlApi(final DataRow inParams) {
        return DataRowImpl.create();
    }

    default DataRow mesSaveDataForLoadMtrlApi(final DataRow inParams) {
        return DataRowImpl.create();
    }

    /**
     * QC for LPN load has three steps, while QC for material load below has only two: check and
     * save.
     */
    default void mesBeforeCheckLpnForLpnLdQcApi(final DataRow inParams) {
    }

    default void mesCheckLpnForLpnLdQcApi(final DataRow inParams) {
    }

    default void mesSaveDataForLpnLdQcApi(final DataRow inParams) {
    }

    default void mesCheckLpnForMtrlLdQcApi(final DataRow inParams) {
    }

    default void mesSaveDataForMtrlLdQcApi(final DataRow inParams) {
    }

    default void mesMoCloseBeforeCheckForApi(final DataRow inParams) {
    }

    default void mesMoCloseCheckForApi(final DataRow inParams) {
    }

    default void mesMoCloseSaveForApi(final DataRow inParams) {
    }

    default void mesMoSinLbCheckForApi(final DataRow params) {
    }

    /**
     * Both save hooks take a DataTable next to the row. The before hook names it as parameters and
     * the after hook as results, though the type is the same.
     */
    default void mesMoSinLbBeforeSaveForApi(final DataRow params,
                                            final DataTable tMoSinLbParams) {
    }

    default void mesMoSinLbAfterSaveForApi(final DataRow params,
                                           final DataTable tMoSinLbResult) {
    }

    default void mesMoSinBeforeCheckForApi(final DataRow params) {
    }

    default void mesMoSinCheckForApi(final DataRow params) {
    }

    default void mesMoSinSaveForApi(final DataRow params) {
    }

    /**
     * Submit check and save take the row and its DataTable under parameter names unlike the other
     * hooks, and the defaults do nothing.
     */
    default void mesMoSinSubmitCheckForApi(final DataRow mesMoSinDataRow,
                                           final DataTable mesMoSinLbDataTable) {
    }

    default void mesMoSinSubmitSaveForApi(final DataRow mesMoSinDataRow,
                                          final DataTable mesMoSinLbDataTable) {
    }

    /**
     * These BeforeCheck hooks sit apart from their Check and Save partners declared earlier. Their
     * place in the file implies nothing about call order.
     */
    default void mesMoPutBeforeCheckForApi(final DataRow params) {
    }

    default void mesNoLocMoPutBeforeCheckForApi(final DataRow params) {
    }

    default void mesMoPreTranBeforeCheckForApi(final DataRow params) {
    }

    default void mesIntelligenceTranBeforeCheckForApi(final DataRow params) {
    }

    default void mesFnsMoMtrlTranBeforeCheckForApi(final DataRow params) {
    }

    default void mesMoWpPutBeforeCheckForApi(final DataRow params) {
    }

    default void mesMoChangeLineBeforeCheckForApi(final DataRow params) {
    }

    default void mesMoInitLbCollectBeforeCheckForApi(final DataRow params) {
    }

    default void mesMoInitLbCollectCheckForApi(final DataRow params) {
    }

    default void mesMoInitLbCollectSaveForApi(final DataRow params) {
    }

    /**
     * This hook takes a BaseMessage rather than a DataRow and returns nothing, so an override can
     * act only on the message or through side effects.
     */
    default void getLbwpSmtSubQtyMessageForApi(final BaseMessage lbwp) {
    }

    /**
     * tResult is an object reference from the caller, so any rows an override adds land in the
     * caller's table. The default leaves it unchanged.
     */
    default void mesGetTranDataForApi(final DataRow inParams, final DataTable tResult) {
    }

    default void mesGetWebPrintDataApi(final DataRow inParams, final DataRow result) {
    }

    default void mesLbSdclCheckForApi(final DataRow params) {
    }

    default void mesLbSdclSaveForApi(final DataRow params) {
    }

    default void mesWpRptWorkCheckForApi(final DataRow params) {
    }

    default void mesWpRptWorkSaveForApi(final DataRow params) {
    }

    default void mesWpRevokeBeforeSaveForApi(final DataRow params) {
    }

    default void mesWpRevokeAfterSaveForApi(final DataRow params) {
    }

    /**
     * This hook returns a DataRow built from a BaseMessage. The default ignores the message and
     * returns the row from DataRowImpl.create().
     */
    default DataRow iotSubmitLbWpForApi(final BaseMessage lbwp) {
        return DataRowImpl.create();
    }

    default void mesCheckMoMtrllocBeforeCheckForApi(final DataRow inParams) {

    }

    /**
     * The after-check and after-save hooks receive a second row beside inParams. It is named
     * params here and lResult on the save side.
     */
    default void mesCheckMoMtrllocAfterCheckForApi(final DataRow inParams, final DataRow params) {
    }

    default void mesSaveMoMtrllocBeforeSaveForApi(final DataRow inParams) {
    }

    default void mesSaveMoMtrllocAfterSaveForApi(final DataRow inParams, final DataRow lResult){}

    /**
     * This hook takes inParams and lResult like the after-save hook above, and an override writes
     * into lResult in place.
     */
    default void mesGetBindOnLineLocForApi(final DataRow inParams,final DataRow lResult){}
}
