/*
 * Serializable value object for one car model: its numeric child type id, the parent name, the
 * model's type name and the factory. The single constructor sets all four, and setters can change
 * them later.
 */
package com.galrazo.carclub.model;

import java.io.Serializable;

public class CarModel implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The 0 default never survives construction, because the only constructor assigns childtypeid.
	 */
	private int childtypeid = 0;
	private String parentname;
	private String typename;
	private String carfactory;


	public CarModel(int childtypeid, String parentname, String typename,
			String carfactory) {
		this.childtypeid = childtypeid;
		this.parentname = parentname;
		this.typename = typename;
		this.carfactory = carfactory;
	}

	public int getChildtypeid() {
		return childtypeid;
	}

	public void setChildtypeid(int childtypeid) {
		this.childtypeid = childtypeid;
	}

	public String getParentname() {
		return parentname;
	}

	public void setParentname(String parentname) {
		this.parentname = parentname;
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public String getCarfactory() {
		return carfactory;
	}

	public void setCarfactory(String carfactory) {
		this.carfactory = carfactory;
	}

}
