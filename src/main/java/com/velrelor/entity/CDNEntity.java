/*
 * Holds the image address header read from the server's imageHeader field.
 */
package com.velrelor.entity;

/**
 * 图片CDN的地址头
 */
public class CDNEntity {
	private String imageHeader;

	public String getImageHeader() {
		return imageHeader;
	}

	public void setImageHeader(String imageHeader) {
		this.imageHeader = imageHeader;
	}
}
