/*
 * Declares optional hooks for device-link business steps (AGV, smart tower, smart warehouse,
 * induct shelf, work orders, first piece, offline posting). Every method has a default body, so an
 * implementation overrides only the hooks it needs. Unoverridden void hooks do nothing, and
 * unoverridden DataRow and DataTable hooks return one of three things: the given row unchanged, a
 * new empty row, or null.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
 * 设备连接业务公共接口
 *
 */
public interface BsLinkCommonInterface {

    default void saveForAgvCallback(DataRow jobinfo) {
    }

    default void saveForSmartTowerAfterPost(DataRow inParams, DataRow lastPoint) {
    }

    /**
     * By default, hands back the queue row it was given, unchanged.
     */
    default DataRow saveForSmartTowerCallback(DataRow inParams, DataRow drSwhQueue) {
        return drSwhQueue;
    }

    /**
     * By default, returns a new empty row rather than null, so callers can read from the result
     * without a null check.
     */
    default DataRow smartWarehousePutInApply(DataRow params) {
        return DataRowImpl.create();
    }

    default void saveForSmartWarehouseAfterPost(DataRow inParams, DataRow lastPoint) {
    }

    default DataRow saveForSmartWarehouseCallback(DataRow jobinfo) {
        return DataRowImpl.create();
    }

    default void saveForInductShelfAfterPost(DataRow inParams, DataRow lastPoint) {
    }

    default DataRow saveForInductShelfCallback(DataRow jobinfo, DataRow drSwhQueue, DataTable dtSqzhQueue) {
        return DataRowImpl.create();
    }

    default void deleteShelfColourUsedRecordForMp(DataRow params) {

    }

    default void moChangeLine(DataRow params) {

    }

    default void masMoChangeLine(DataRow params) {

    }

    /**
     * Returns null by default, so callers must handle a null table when this is not overridden.
     */
    default DataTable tpFirstWp(final DataRow params) {
        return null;
    }

    default void moFirstPiece(DataRow params) {

    }

    default void wpFirstPiece(DataRow params) {

    }

    default void updateBsMoDtoAndDocLogForMp(DataRow params) {

    }

    default void updateBsMoDtoAndDocLogForWplanChange(DataRow params) {

    }

    default void mesPostOffLineById(DataRow params) {

    }

    default void mesPostOffLineByScope(DataRow params) {

    }

    default void mesMtoolOffLineById(DataRow params) {

    }

    /**
     * Returns null by default; the non-IMS variant below does the same.
     */
    default DataRow bsGetMtrlMpStat(DataRow inParams) {
        return null;
    }

    default DataRow bsGetMtrlMpStatForNotIms(DataRow inParams) {
        return null;
    }

    default void moRequireChangeUpdateBsMoDtoAndDocLogCommon(DataRow params) {

    }
}
