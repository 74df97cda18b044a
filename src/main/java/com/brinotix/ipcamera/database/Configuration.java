/*
 * Constants for the database: the assets folder of SQL scripts, the database file name, its schema
 * version, and the script names for the user, device and scan tables.
 */
package com.brinotix.ipcamera.database;

public class Configuration {
	/**
	 * SQL文件所在目录
	 */
	public static final String DB_PATH = "schema";
	/**
	 * 数据库名称
	 */
	public static final String DB_NAME = "ipcamera.db";
	/**
	 * 数据库版本
	 */
	public static final int DB_VERSION = 1;
	/**
	 * 用户表的SQL
	 */
	public static final String DB_TABLENAME_USER = "user.sql";
	/**
	 * 设备表的SQL
	 */
	public static final String DB_TABLENAME_DEVICES = "devices.sql";
	/**
	 * 扫描设备表的SQL
	 */
	public static final String DB_TABLENAME_SCAN = "scan.sql";
}
