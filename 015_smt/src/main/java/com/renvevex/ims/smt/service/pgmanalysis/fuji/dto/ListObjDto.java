/*
 * Pairs a list with a separately stored length; nothing ties realLength to list.size().
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 包装一个 List 及其实际长度
 */
public class ListObjDto <T> implements Serializable {
	
	private List<T> list;
	
	private int realLength;
	
    /**
     * Keeps the caller's list reference, not a copy, and accepts any length, even a negative one.
     */
    public ListObjDto(List<T> objList, int realLength) {
		super();
		this.realLength = realLength;
		this.list = objList;
	}

	public int getRealLength() {
		return realLength;
	}

	public void setRealLength(int realLength) {
		this.realLength = realLength;
	}

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}
	
	
	
}
