/*
 * Describes one batch for registration: stock type, part codes, did, quantities, vendor, lot, date
 * and user strings, plus tray geometry and position. It is a mutable bean with no logic; didLoq
 * starts at 0 and every other field starts null. Unlike FujiDBCommandParamBD, every setter here
 * takes a wrapper type, so any field can be set back to null. Lists of these entries are carried
 * by FujiDBCommandParamPartReg.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto;

/**
 * 对接富士 『 批次注册』
 */
public class FujiDBCommandParamPartRegDid {




    /**
     * 库存类型
     */
    private String posType;
    /**
     * partcode
     */
    private String partCode;
    /**
     * partCode2
     */
    private String partCode2;
    /**
     * 批次号-lpn
     */
    private String did;
    /**
     * 物料数量
     */
    private Integer didQty;
    /**
     * loq 低库存预警数
     */
    private Integer didLoq = 0;

    /**
     * didOqty is kept apart from didQty and didLoq; no method here relates or checks the three.
     */
    private Integer didOqty;

    /** Vendor */
    private String didVnd;

    /** Lot No. */
    private String didLot;

    /** Exp. Date */
    private String didDte;

    /** UsrNo. */
    private String didUsr;



    /**
     * 托盘X坐标个数
     */
    private Integer pbarTrayX;

    /**
     * 托盘Y坐标个数
     */
    private Integer pbarTrayY;

    /**
     * 托盘总数
     */
    private Integer pbarTrayQty;

    /**
     * X 位置
     */
    private Integer posX;

    /**
     * Y 位置
     */
    private Integer posY;

    /**
     * 托盘批次下单个数量
     */
    private Integer trayCount;

    /**
     * 托盘X格个数
     */
    private Integer trayXMax;

    /**
     * 托盘y个数
     */
    private Integer trayYMax;

    public String getPosType() {
        return posType;
    }

    public void setPosType(String posType) {
        this.posType = posType;
    }

    /**
     * pbarTrayX, pbarTrayY and pbarTrayQty are stored separately from trayXMax, trayYMax and
     * trayCount, and setting one group does not update the other.
     */
    public Integer getPbarTrayX() {
        return pbarTrayX;
    }

    public void setPbarTrayX(Integer pbarTrayX) {
        this.pbarTrayX = pbarTrayX;
    }

    public Integer getPbarTrayY() {
        return pbarTrayY;
    }

    public void setPbarTrayY(Integer pbarTrayY) {
        this.pbarTrayY = pbarTrayY;
    }

    public Integer getPbarTrayQty() {
        return pbarTrayQty;
    }

    public void setPbarTrayQty(Integer pbarTrayQty) {
        this.pbarTrayQty = pbarTrayQty;
    }

    /**
     * posX and posY are independent of the tray bounds; nothing here keeps them inside trayXMax or
     * trayYMax.
     */
    public Integer getPosX() {
        return posX;
    }

    public void setPosX(Integer posX) {
        this.posX = posX;
    }

    public Integer getPosY() {
        return posY;
    }

    public void setPosY(Integer posY) {
        this.posY = posY;
    }

    public Integer getTrayCount() {
        return trayCount;
    }

    public void setTrayCount(Integer trayCount) {
        this.trayCount = trayCount;
    }

    public Integer getTrayXMax() {
        return trayXMax;
    }

    public void setTrayXMax(Integer trayXMax) {
        this.trayXMax = trayXMax;
    }

    public Integer getTrayYMax() {
        return trayYMax;
    }

    public void setTrayYMax(Integer trayYMax) {
        this.trayYMax = trayYMax;
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public String getPartCode2() {
        return partCode2;
    }

    public void setPartCode2(String partCode2) {
        this.partCode2 = partCode2;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public Integer getDidQty() {
        return didQty;
    }

    public void setDidQty(Integer didQty) {
        this.didQty = didQty;
    }

    /**
     * Returns 0 on a fresh object because of the initialiser, whereas didQty and the other Integer
     * getters return null until set.
     */
    public Integer getDidLoq() {
        return didLoq;
    }

    /**
     * Accepts null, which replaces the default 0, so callers that read didLoq cannot assume it is
     * non-null after this setter runs.
     */
    public void setDidLoq(Integer didLoq) {
        this.didLoq = didLoq;
    }

    public Integer getDidOqty() {
        return didOqty;
    }

    public void setDidOqty(Integer didOqty) {
        this.didOqty = didOqty;
    }

    public String getDidVnd() {
        return didVnd;
    }

    public void setDidVnd(String didVnd) {
        this.didVnd = didVnd;
    }

    public String getDidLot() {
        return didLot;
    }

    public void setDidLot(String didLot) {
        this.didLot = didLot;
    }

    /**
     * Returns the date exactly as set; because it is a String, no format is parsed or enforced.
     */
    public String getDidDte() {
        return didDte;
    }

    public void setDidDte(String didDte) {
        this.didDte = didDte;
    }

    public String getDidUsr() {
        return didUsr;
    }

    public void setDidUsr(String didUsr) {
        this.didUsr = didUsr;
    }
}
