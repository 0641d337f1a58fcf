package com.velrelor.entity;

/**
 * 正在下载的实体类
 */
public class DownEntry {
}
