/*
 * Holds the notice text, read from the server's content field.
 */
package com.velrelor.entity;

/**
 * 公告
 */
public class Notice {
	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
