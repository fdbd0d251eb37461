package zalmeno.oss.bean;

import zalmeno.oss.enumerators.ParamsEnum;

/**
 * One named authentication parameter of a FEA signDoc request.
 */
public class InputParams {
	private ParamsEnum name;
	private String value;

	public ParamsEnum getName( ) {
		return this.name;
	}

	public void setName( final ParamsEnum name ) {
		this.name = name;
	}

	public String getValue( ) {
		return this.value;
	}

	public void setValue( final String value ) {
		this.value = value;
	}
}
