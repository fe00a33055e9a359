/*
 * Serializable holder for one placement point, keeping its record idnum, the x, y and a
 * coordinates, the station index and name, the station type, the board side, the head name, the
 * location text, the board number, the station file name, the reel width, the feed pitch and a
 * match flag. Coordinates are BigDecimal so they keep the decimal scale they were parsed with,
 * while width and pitch stay as text. The head here is a name such as A_0_0, not the Integer head
 * number used by CdsDevDto. Only flag is a primitive, so it reads false until set, while every
 * other field reads null until it is assigned.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 松下DO机型分析辅助Dto
 */
public class CdsPositionDto implements Serializable {
    /**
     * 序列化id
     */
    private static final long serialVersionUID = CdsPositionDto.class.getName().hashCode();

    /**
     * idnum 记录ID
     */
    private String idnum;

    /**
     * x坐标
     */
    private BigDecimal x;

    /**
     * y坐标
     */
    private BigDecimal y;

    /**
     * a坐标
     */
    private BigDecimal a;

    /**
     * 站位索引
     */
    private String mtrlIndex;

    /**
     * 站位名
     */
    private String posCode;

    /**
     * 站位类型
     */
    private Integer posType;

    /**
     * 面,比如:top bottom A B
     */
    private String side;

    /**
     * 贴装头名字,比如A_0_0
     */
    private String head;

    /**
     * 坐标
     */
    private String pointLoc;

    /**
     * 板号
     */
    private String boardCode;

    /**
     * 料站名
     */
    private String mcfilename;
    /**
     * 部件宽度
     */
    private String reelWidth;

    /**
     * 部件长度
     */
    private String sendPitch;

    /**
     * 条件是否符合标识
     */
    private boolean flag;

    public String getIdnum() {
        return idnum;
    }

    public void setIdnum(String idnum) {
        this.idnum = idnum;
    }

    /**
     * Returns the BigDecimal as stored, so scale is kept: 12.50 and 12.5 differ under equals but
     * compare as equal with compareTo.
     */
    public BigDecimal getX() {
        return x;
    }

    public void setX(BigDecimal x) {
        this.x = x;
    }

    public BigDecimal getY() {
        return y;
    }

    public void setY(BigDecimal y) {
        this.y = y;
    }

    public BigDecimal getA() {
        return a;
    }

    public void setA(BigDecimal a) {
        this.a = a;
    }

    public String getMtrlIndex() {
        return mtrlIndex;
    }

    public void setMtrlIndex(String mtrlIndex) {
        this.mtrlIndex = mtrlIndex;
    }

    public String getPosCode() {
        return posCode;
    }

    public void setPosCode(String posCode) {
        this.posCode = posCode;
    }

    /**
     * A boxed Integer, so an unset type reads null rather than 0 and must be checked before it is
     * unboxed.
     */
    public Integer getPosType() {
        return posType;
    }

    public void setPosType(Integer posType) {
        this.posType = posType;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    /**
     * Returns the head name text such as A_0_0, whose type differs from the Integer head of
     * CdsDevDto, so copying between the two needs a conversion.
     */
    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getPointLoc() {
        return pointLoc;
    }

    public void setPointLoc(String pointLoc) {
        this.pointLoc = pointLoc;
    }

    public String getBoardCode() {
        return boardCode;
    }

    public void setBoardCode(String boardCode) {
        this.boardCode = boardCode;
    }

    public String getMcfilename() {
        return mcfilename;
    }

    public void setMcfilename(String mcfilename) {
        this.mcfilename = mcfilename;
    }

    /**
     * The width is text, unlike the BigDecimal coordinates, so a numeric comparison needs parsing
     * first.
     */
    public String getReelWidth() {
        return reelWidth;
    }

    public void setReelWidth(String reelWidth) {
        this.reelWidth = reelWidth;
    }

    public String getSendPitch() {
        return sendPitch;
    }

    public void setSendPitch(String sendPitch) {
        this.sendPitch = sendPitch;
    }

    /**
     * A primitive boolean, so a new instance reports false until setFlag(true) is called.
     */
    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
