/*
 * Holds one mapping group built by InnerField.sortGroup: an id, a kind, and the fields split into
 * local fields, outside single fields and outside group fields.
 */
package com.briraria.passsyn.xfile.innerrelation;

import java.util.List;

/**
 * 单个表格中每种类型的映射
 *
 */
public class FieldGroup {
	/**
	 * 从属单群-本地单个字段
	 */
	private List<LocalEle> localer;
	/**
	 * 从属单群-外部单个字段
	 */
	private List<SigOutlander> sigoutlander;
	/**
	 * 从属单群-外部群
	 */
	private List<MulOutlander> muloutlander;
	/**
	 * 映射组的id
	 */
	private String id;
	/**
	 * 该映射组的类型（sig 或 mul）
	 */
	private String kind;
	
	/**
	 * sortGroup sets id to msoxd_ plus the last path segment of the group key. kind is its kinds
	 * argument, where mul selects the group branch.
	 */
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public List<LocalEle> getLocaler() {
		return localer;
	}
	public void setLocaler(List<LocalEle> localer) {
		this.localer = localer;
	}
	public List<MulOutlander> getMuloutlander() {
		return muloutlander;
	}
	public void setMuloutlander(List<MulOutlander> muloutlander) {
		this.muloutlander = muloutlander;
	}
	public List<SigOutlander> getSigoutlander() {
		return sigoutlander;
	}
	public void setSigoutlander(List<SigOutlander> sigoutlander) {
		this.sigoutlander = sigoutlander;
	}
	public String getKind() {
		return kind;
	}
	public void setKind(String kind) {
		this.kind = kind;
	}
}
