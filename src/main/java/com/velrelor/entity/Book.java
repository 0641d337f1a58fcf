/*
 * Plain data holder for one audiobook as read from the server's JSON: identity, credits, cover
 * address, category and a set of price fields.
 */
package com.velrelor.entity;

/**
 * 有声书
 */
public class Book {
	/**
	 * Books are matched by this id, e.g. the listening history drops older entries with the same
	 * id.
	 */
	private int id;
	private String name;
	// 作者
	private String auther;
	// 播音
	private String reader;
	// 封面地址
	private String cover;
	// 分类ID
	private int categoryId;
	// 价格，0为免费
	private int price;
	// 分类的价格和现金价格，都为0时免费
	private int cate_price_lifetime;
	/**
	 * The cate_ fields come in price and cash pairs for four periods; all default to 0 when
	 * absent, since parsing reads them with optInt.
	 */
	private int cate_price_year;
	private int cate_price_season;
	private int cate_price_month;
	private int cate_cash_lifetime;
	private int cate_cash_year;
	private int cate_cash_season;
	private int cate_cash_month;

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

	/**
	 * The spelling auther matches the JSON key used both when parsing and when saving, so renaming
	 * it means changing both.
	 */
	public String getAuther() {
		return auther;
	}

	public void setAuther(String auther) {
		this.auther = auther;
	}

	public String getReader() {
		return reader;
	}

	public void setReader(String reader) {
		this.reader = reader;
	}

	/**
	 * May be null: parsing stores null when the JSON cover is null or missing.
	 */
	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * A missing price is parsed as 0, which counts as free.
	 */
	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getCate_price_lifetime() {
		return cate_price_lifetime;
	}

	public void setCate_price_lifetime(int cate_price_lifetime) {
		this.cate_price_lifetime = cate_price_lifetime;
	}

	public int getCate_price_year() {
		return cate_price_year;
	}

	public void setCate_price_year(int cate_price_year) {
		this.cate_price_year = cate_price_year;
	}

	public int getCate_price_season() {
		return cate_price_season;
	}

	public void setCate_price_season(int cate_price_season) {
		this.cate_price_season = cate_price_season;
	}

	public int getCate_price_month() {
		return cate_price_month;
	}

	public void setCate_price_month(int cate_price_month) {
		this.cate_price_month = cate_price_month;
	}

	public int getCate_cash_lifetime() {
		return cate_cash_lifetime;
	}

	public void setCate_cash_lifetime(int cate_cash_lifetime) {
		this.cate_cash_lifetime = cate_cash_lifetime;
	}

	public int getCate_cash_year() {
		return cate_cash_year;
	}

	public void setCate_cash_year(int cate_cash_year) {
		this.cate_cash_year = cate_cash_year;
	}

	public int getCate_cash_season() {
		return cate_cash_season;
	}

	public void setCate_cash_season(int cate_cash_season) {
		this.cate_cash_season = cate_cash_season;
	}

	public int getCate_cash_month() {
		return cate_cash_month;
	}

	public void setCate_cash_month(int cate_cash_month) {
		this.cate_cash_month = cate_cash_month;
	}
}
