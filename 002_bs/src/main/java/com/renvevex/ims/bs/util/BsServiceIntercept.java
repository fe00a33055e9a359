/*
 * Declares interception hooks that services can call around their work: before and after
 * label-code creation, checks before device posts, and the filling of print data. Each method has
 * an empty or null default, so an implementation overrides only what it needs. The hooks that
 * return void can act only by changing the rows passed to them. The getOther...PostImpl methods
 * return null by default, so a caller must treat null as the case with nothing supplied.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.bs.service.BsLbruleInternalService;
import com.renvevex.ims.bs.wcs.agv.service.RcsPostInterface;
import com.renvevex.ims.bs.wcs.inductshelf.service.InductShelfPostInterface;
import com.renvevex.ims.bs.wcs.lightshelf.service.LightShelfPostInterface;
import com.renvevex.ims.bs.wcs.smarttower.service.SmartTowerPostInterface;
import com.renvevex.ims.bs.wcs.smartwarehouse.service.SmartWarehousePostInterface;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
 * 服务拦截
 */
public interface BsServiceIntercept {

    /**
     * Lets an implementation add to resultSet from inParams; does nothing by default.
     */
    default void bsPdaResultSetDefine(DataRow inParams, DataRow resultSet) {
    }

    /**
     * Runs before a label code is created and receives only the input row. The after hook below
     * also receives the rule-code result.
     */
    default void bsCrtLbCodeBefore(final DataRow inParams) {
    }

    default void bsCrtLbCodeAfter(final DataRow inParams, final BsLbruleInternalService.RuleCodeDto ruleCodeDto) {
    }

    /**
     * Returns null by default; an override can return a different RCS post implementation chosen
     * from inParams.
     */
    default RcsPostInterface getOtherRcsPostImpl(DataRow inParams) {
        return null;
    }

    default LightShelfPostInterface getOtherLightShelfPostImpl(DataRow inParams) {
        return null;
    }

    /**
     * Receives the storage-location table so an override can check it before a light-shelf post;
     * does nothing by default.
     */
    default void checkStorelocBeforeLightShelfPost(DataRow inParams, DataTable dsStoreloc) {
    }

    default SmartTowerPostInterface getOtherSmartTowerPostImpl(DataRow inParams) {
        return null;
    }

    default void checkSwhLayerAndLocNoBeforeSmartTowerPost(DataRow inParams) {
    }

    default InductShelfPostInterface getOtherInductShelfPostImpl(DataRow inParams) {
        return null;
    }

    default void beforeInductShelfPost(DataRow inParams) {

    }

    default SmartWarehousePostInterface getOtherSmartWarehousePostImpl(DataRow inParams) {
        return null;
    }

    default void beforeSmartWarehousePost(DataRow inParams) {

    }

    /**
     * The print-data hooks from here on fill printData in place from inParams; by default they
     * leave it unchanged.
     */
    default void getPrintDataOfLpnRegSimple(DataRow inParams, DataRow printData) {
    }

    default void getPrintDataOfLpnRegDetails(DataRow inParams, DataRow printData) {
    }

    default void getPrintDataOfLpnRegReturn(DataRow inParams, DataRow printData) {
    }

    default void getPrintDataOfLpnRegPack(DataRow inParams, DataRow printData) {
    }

    default void getPrintDataOfLotnoReg(DataRow inParams, DataRow printData) {
    }

    default void getPrintDataOfLpnStock(DataRow inParams, DataRow printData) {
    }

    default void bsGetThirdStockQtyApi(DataRow inParams, DataRow printData) {
    }

    default void bsGetMoCodeApi(DataRow inParams, DataRow printData) {
    }

    /**
     * Unlike its neighbours, this takes only the print-data row, with no input parameters.
     */
    default void bsGetSplitRelApi(DataRow printData) {
    }

    default void bsGetWebPrintDataApi(DataRow inParams, DataRow printData) {
    }

    /**
     * Takes the output row first and the source document data second, the reverse order of the
     * other print hooks.
     */
    default void bsGetPdaPrintData(DataRow prmOut, DataRow sourceDocData) {
    }
}
