package com.renvevex.ims.smt.service.pgmanalysis.samsung.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable holder of one record's fields. Setters store values as given with no checks, so
 * every field may be null and string fields such as skip or usefiducial have no enforced format.
 */
public class DsCadDto implements Serializable {
    /**
     * The UID is the hash of the fully qualified class name, so renaming or moving the class
     * changes it and previously serialized instances no longer deserialize. Adding or removing
     * fields leaves it unchanged.
     */
    private static final long serialVersionUID = DsCadDto.class.getName().hashCode();

    /**
     * index is a String, so ordering by it is lexical: "10" sorts before "2".
     */
    private String index;
    private String mapid;
    private String ref;
    /**
     * The coordinates and r are BigDecimal, so equals also compares scale: 1.0 and 1.00 differ
     * unless compareTo is used.
     */
    private BigDecimal x;
    private BigDecimal y;
    private BigDecimal z;
    private BigDecimal r;
    private String part;
    private String skip;
    private String array;
    private String usefiducial;
    private String popid;
    private String blockid;

    /**
     * @return the index
     */
    public String getIndex() {
        return index;
    }

    /**
     * @param index
     *            the index to set
     */
    public void setIndex(String index) {
        this.index = index;
    }

    /**
     * @return the mapid
     */
    public String getMapid() {
        return mapid;
    }

    /**
     * @param mapid
     *            the mapid to set
     */
    public void setMapid(String mapid) {
        this.mapid = mapid;
    }

    /**
     * @return the ref
     */
    public String getRef() {
        return ref;
    }

    /**
     * @param ref
     *            the ref to set
     */
    public void setRef(String ref) {
        this.ref = ref;
    }

    /**
     * @return the x
     */
    public BigDecimal getX() {
        return x;
    }

    /**
     * @param x
     *            the x to set
     */
    public void setX(BigDecimal x) {
        this.x = x;
    }

    /**
     * @return the y
     */
    public BigDecimal getY() {
        return y;
    }

    /**
     * @param y
     *            the y to set
     */
    public void setY(BigDecimal y) {
        this.y = y;
    }

    /**
     * @return the z
     */
    public BigDecimal getZ() {
        return z;
    }

    /**
     * @param z
     *            the z to set
     */
    public void setZ(BigDecimal z) {
        this.z = z;
    }

    /**
     * @return the r
     */
    public BigDecimal getR() {
        return r;
    }

    /**
     * @param r
     *            the r to set
     */
    public void setR(BigDecimal r) {
        this.r = r;
    }

    /**
     * @return the part
     */
    public String getPart() {
        return part;
    }

    /**
     * @param part
     *            the part to set
     */
    public void setPart(String part) {
        this.part = part;
    }

    /**
     * @return the skip
     */
    public String getSkip() {
        return skip;
    }

    /**
     * @param skip
     *            the skip to set
     */
    public void setSkip(String skip) {
        this.skip = skip;
    }

    /**
     * @return the array
     */
    public String getArray() {
        return array;
    }

    /**
     * @param array
     *            the array to set
     */
    public void setArray(String array) {
        this.array = array;
    }

    /**
     * @return the usefiducial
     */
    public String getUsefiducial() {
        return usefiducial;
    }

    /**
     * @param usefiducial
     *            the usefiducial to set
     */
    public void setUsefiducial(String usefiducial) {
        this.usefiducial = usefiducial;
    }

    /**
     * @return the popid
     */
    public String getPopid() {
        return popid;
    }

    /**
     * @param popid
     *            the popid to set
     */
    public void setPopid(String popid) {
        this.popid = popid;
    }

    /**
     * @return the blockid
     */
    public String getBlockid() {
        return blockid;
    }

    /**
     * @param blockid
     *            the blockid to set
     */
    public void setBlockid(String blockid) {
        this.blockid = blockid;
    }

}
