/*
 * Holds one chapter: its id, name, play address, resume position, length and the book it belongs
 * to.
 */
package com.velrelor.entity;

/**
 * 章节(音轨)
 */
public class Album {
	private int id;
	private String name;
	// 播放地址，播放前向服务器获取
	private String url;
	// 上次播放到的位置(秒)
	private int startPosition;
	// 时长(秒)
	private int duration;
	/**
	 * The owning book; parsing attaches it and the JSON saver writes it out with the chapter.
	 */
	private Book book;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}
}
