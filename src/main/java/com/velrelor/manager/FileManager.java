/*
 * Builds a File for a name inside a directory; nothing is created on disk.
 */
package com.velrelor.manager;

import java.io.File;

/**
 * 本地文件
 */
public class FileManager {

	public static File getFile(String dir, String name) {
		return new File(dir, name);
	}
}
