/*
 * Holds one identity, parsed by Bean's default from the result object.
 */
package com.solneto.schoolfamily.bean;

public class IdentityBean extends Bean {

	private static final long serialVersionUID = 3392769840301590863L;
	
	public String id;
    public String name;
}
