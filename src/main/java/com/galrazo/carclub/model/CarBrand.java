/*
 * Serializable value object for one car brand: a numeric type id, the brand name, a logo string
 * and a short name. The constructor sets all four, and setters can change them later.
 */
package com.galrazo.carclub.model;

import java.io.Serializable;

public class CarBrand implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The 0 default never survives construction, because the only constructor assigns typeid.
	 */
	private int typeid = 0;
	private String cartype;
	private String carlogo;
	private String shortname;

	public CarBrand(int typeid, String cartype, String carlogo, String shortname) {
		this.typeid = typeid;
		this.cartype = cartype;
		this.carlogo = carlogo;
		this.shortname = shortname;
	}

	public int getTypeid() {
		return typeid;
	}

	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}

	public String getCartype() {
		return cartype;
	}

	public void setCartype(String cartype) {
		this.cartype = cartype;
	}

	public String getCarlogo() {
		return carlogo;
	}

	public void setCarlogo(String carlogo) {
		this.carlogo = carlogo;
	}

	public String getShortname() {
		return shortname;
	}

	public void setShortname(String shortname) {
		this.shortname = shortname;
	}

}
