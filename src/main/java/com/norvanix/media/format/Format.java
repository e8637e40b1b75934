package com.norvanix.media.format;

/**
 * One fmtp parameter of a codec: a name with a value, or a bare name (value null).
 */
public class Format {

	private String name;
	private String value;

	public Format(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value != null ? name + "=" + value : name;
	}
}
