/*
 * Holds one registration entry as a mutable bean with no logic: a queue number, feeder and did
 * strings, part codes, quantity, status, user, machine slot position and tray layout. Only qty has
 * an initialiser (0); every other field starts null. Several setters take primitive int while the
 * matching getters return Integer, so a fresh object can report null but those setters can never
 * store null. Lists of these entries are held by FujiDBCommandParamBDList.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto;

/**
 * 对接富士 『 料盘放入发料位置批次注册』
 */
public class FujiDBCommandParamBD {

    // fuji设备队列序号
    private Long devQueueInc;


    // 是否异步
    private String async;

    // 父件
    private String feederId;

    // 发料位置^批次
    private String did;

    // 物料编号
    private String partCode2;

    // 数量
    private Integer qty = 0;
    // 状态
    private Integer idstt;
    // 触发用户
    private String userName;

    // 目标
    private String targetMC;

    // MODULE
    private Integer moduleNo;

    // MC
    private Integer mcId;

    // Stage
    private Integer stageNo;

    // Slot
    private Integer slotNo;

    // subslot
    private Integer subSlotNo;

    // device comment
    private String deviceComment;

    // X 位置
    private Integer posX;

    // Y 位置
    private Integer posY;


    // 托盘批次下单个数量
    private Integer trayCount;

    // 托盘X格个数
    private Integer trayXMax;

    // 托盘Y格个数
    private Integer trayYMax;

    // PartCode
    private String partCode;

    public Long getDevQueueInc() {
        return devQueueInc;
    }

    public void setDevQueueInc(Long devQueueInc) {
        this.devQueueInc = devQueueInc;
    }

    /**
     * async is a String, not a boolean, and is passed through without parsing.
     */
    public String getAsync() {
        return async;
    }

    public void setAsync(String async) {
        this.async = async;
    }

    public String getFeederId() {
        return feederId;
    }

    public void setFeederId(String feederId) {
        this.feederId = feederId;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getPartCode2() {
        return partCode2;
    }

    public void setPartCode2(String partCode2) {
        this.partCode2 = partCode2;
    }

    /**
     * Returns 0 on a fresh object because of the field initialiser, unlike the other numeric
     * getters, which return null until set.
     */
    public Integer getQty() {
        return qty;
    }

    /**
     * Takes primitive int, so passing a null Integer throws NullPointerException on unboxing
     * before the field changes. The same holds for the moduleNo, mcId, stageNo, slotNo, subSlotNo
     * and idstt setters.
     */
    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getTargetMC() {
        return targetMC;
    }

    public void setTargetMC(String targetMC) {
        this.targetMC = targetMC;
    }

    public Integer getModuleNo() {
        return moduleNo;
    }

    public void setModuleNo(int moduleNo) {
        this.moduleNo = moduleNo;
    }

    public Integer getMcId() {
        return mcId;
    }

    public void setMcId(int mcId) {
        this.mcId = mcId;
    }

    public Integer getStageNo() {
        return stageNo;
    }

    public void setStageNo(int stageNo) {
        this.stageNo = stageNo;
    }

    public Integer getSlotNo() {
        return slotNo;
    }

    public void setSlotNo(int slotNo) {
        this.slotNo = slotNo;
    }

    public Integer getSubSlotNo() {
        return subSlotNo;
    }

    public void setSubSlotNo(int subSlotNo) {
        this.subSlotNo = subSlotNo;
    }

    public String getDeviceComment() {
        return deviceComment;
    }

    public void setDeviceComment(String deviceComment) {
        this.deviceComment = deviceComment;
    }

    /**
     * Returns null until setIdstt is called, since idstt has no initialiser.
     */
    public Integer getIdstt() {
        return idstt;
    }

    public void setIdstt(int idstt) {
        this.idstt = idstt;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getPosX() {
        return posX;
    }

    /**
     * posX, posY and the tray fields take Integer, so unlike the int setters above they accept
     * null and can clear a value set earlier.
     */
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

    /**
     * trayCount, trayXMax and trayYMax are independent fields; setting one does not adjust the
     * others.
     */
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

}
