/*
 * Groups extension points for MAS operations as default methods, almost all with empty bodies, so
 * an implementer overrides only what it needs. Most take a single DataRow and return void, so an
 * override can act only by changing that row or through side effects. The final modifier stops an
 * override from reassigning a parameter but not from changing its contents. The names split each
 * operation into BeforeCheck, Check and Save steps, but nothing here enforces that order.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

public interface MasServiceIntercept {

    /**
     * xxx has an empty body and neither takes nor returns anything.
     */
    default void xxx() {
    }

    /**
     * result is a second row handed in, so an override writes into it in place because the method
     * returns void.
     */
    default void masPdaResultSetDefine(final DataRow inParams, final DataRow result) {
    }

    default void masMtoolLdCheckForApi(final DataRow params) {
    }

    default void masMtoolLdSaveForApi(final DataRow params) {
    }

    default void masMtoolOffLineCheckForApi(final DataRow params) {
    }

    default void masMtoolOffLineSaveForApi(final DataRow params) {
    }

    default void masChangeMtoolAndPostStatSaveForApi(final DataRow params) {
    }

    default void masMoLdMergeCheckForApi(final DataRow params) {
    }

    default void masMoLdSplitCheckForApi(final DataRow params) {
    }

    default void masMoLdMergeAllCheckForApi(final DataRow params) {
    }

    default void masMoLdMergeSaveForApi(final DataRow params) {
    }

    default void masMoLdSplitAllCheckForApi(final DataRow params) {
    }

    default void masMoLdSplitSaveForApi(final DataRow params) {
    }

    default void masSubmitBeforeForApi(final DataRow params) {
    }

    default void masSubmitAfterForApi(final DataRow params) {
    }

    default void masCheckBeforeForApi(final DataRow params) {
    }

    default void masCheckAfterForApi(final DataRow params) {
    }

    /**
     * An override fills result in place with print data, and the default leaves it as passed.
     */
    default void masGetPdaPrintData(final DataRow params, final DataRow result) {
    }


    default void masMoFlRuleForApi(final DataRow inParams) {
    }

    default void masMoMpCheckForApi(final DataRow inParams) {
    }

    default void masMoMpSaveForApi(final DataRow inParams) {
    }


    /**
     * Unlike the void hooks, these three return a DataRow. An implementer that does not override
     * them hands back the row from DataRowImpl.create() rather than one of its own.
     */
    default DataRow masBeforeCheckLpnForLoadMtrlApi(final DataRow inParams){
        return DataRowImpl.create();
    }
    default DataRow masCheckLpnForLoadMtrlApi(final DataRow inParams){
        return DataRowImpl.create();
    }
    default DataRow masSaveDataForLoadMtrlApi(final DataRow inParams){
        return DataRowImpl.create();
    }

    /**
     * The put steps follow the BeforeCheck, Check and Save naming used throughout, and each
     * default does nothing.
     */
    default void masMoPutBeforeCheckForApi(final DataRow inParams) {


    }
    default void masMoPutCheckForApi(final DataRow inParams) {


    }
    default void masMoPutSaveForApi(final DataRow inParams) {


    }
    default void masNoLocMoPutBeforeCheckForApi(final DataRow params) {
    }

    default void masNoLocMoPutCheckForApi(final DataRow params) {
    }

    default void masNoLocMoPutSaveForApi(final DataRow params) {
    }

    default void masIntelligenceTranBeforeCheckForApi(final DataRow params) {
    }

    default void masIntelligenceTranCheckForApi(final DataRow params) {
    }

    default void masIntelligenceTranSaveForApi(final DataRow params) {
    }

    default void masFnsMoMtrlTranBeforeCheckForApi(final DataRow params) {
    }

    default void masFnsMoMtrlTranCheckForApi(final DataRow params) {
    }

    default void masFnsMoMtrlTranSaveForApi(final DataRow params) {
    }


    default void masMoChangeLineBeforeCheckForApi(final DataRow params) {
    }

    default void masMoChangeLineCheckForApi(final DataRow params) {
    }

    default void masMoChangeLineSaveForApi(final DataRow params) {
    }

    default void masMoPreTranBeforeCheckForApi(final DataRow params) {
    }

    default void masMoPreTranCheckForApi(final DataRow params) {
    }

    default void masMoPreTranSaveForApi(final DataRow params) {
    }


    /**
     * The web print hook fills result in place and leaves it untouched by default.
     */
    default void masGetWebPrintDataApi(final DataRow inParams, final DataRow result) {
    }



    /**
     * Check and submit each get a Before and an After variant, which gives two points around each
     * step. All four defaults are empty.
     */
    default void masLbCheckBeforeForApi(final DataRow params) {
    }

    default void masLbCheckAfterForApi(final DataRow params) {
    }

    default void masLbSubmitBeforeForApi(final DataRow params) {
    }

    default void masLbSubmitAfterForApi(final DataRow params) {
    }



    /**
     * The shipping and return hooks use the same Before and After split for check and save, and
     * each default is empty.
     */
    default void outShipCheckBeforeForApi(final DataRow params) {
    }

    default void outShipCheckAfterForApi(final DataRow params) {
    }

    default void outShipSaveBeforeForApi(final DataRow params) {
    }

    default void outShipSaveAfterForApi(final DataRow params) {
    }

    default void noOrderShipCheckBeforeForApi(final DataRow params) {
    }

    default void noOrderShipCheckAfterForApi(final DataRow params) {
    }

    default void noOrderShipSaveBeforeForApi(final DataRow params) {
    }

    default void noOrderShipSaveAfterForApi(final DataRow params) {
    }

    default void outReturnCheckBeforeForApi(final DataRow params) {
    }

    default void outReturnCheckAfterForApi(final DataRow params) {
    }

    default void outReturnSaveBeforeForApi(final DataRow params) {
    }

    default void outReturnAfterForApi(final DataRow params) {
    }

    /**
     * These two take inParams but, like the rest, do nothing by default.
     */
    default void masReturnCheckBeforeForApi(final DataRow inParams){
    }

    default void masReturnCheckAfterForApi(final DataRow inParams){
    }


}
