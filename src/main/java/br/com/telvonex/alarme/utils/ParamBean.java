package br.com.telvonex.alarme.utils;

/**
 * One form field of a request: a name and its value.
 */
public class ParamBean {

	private String name;
	private String value;

	public ParamBean(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
