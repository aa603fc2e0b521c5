package com.lenovo.homecloudpad.content;

/**
 * One language the box supports: the id sent back with propertySet("Language", id), and its name.
 */
public class LanguageData {

	private String id;
	private String languageName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLanguageName() {
		return languageName;
	}

	public void setLanguageName(String languageName) {
		this.languageName = languageName;
	}
}
