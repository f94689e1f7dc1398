/*
 * Mutable bean pairing a string code with a string value, the entry type that TypeEnum lists.
 */
package shz.core.model;

/**
 * 编码-值
 */
public class CodeValue {
	protected String code;
	protected String value;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
