/*
 * Keeps one process-wide SQLiteOpenHelper behind a static instance. initialize must run before
 * getInstance, which otherwise throws IllegalStateException. A later initialize replaces the
 * instance, but callers still holding the old one keep using its helper. The open and close
 * methods share the instance lock, so calls on one manager never overlap.
 */
package cn.xiaoneng.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the database helper the data classes work on; initialize switches it to another file.
 */
public class DatabaseManager
{

	private static DatabaseManager instance;
	private final SQLiteOpenHelper helper;

	private DatabaseManager(SQLiteOpenHelper helper)
	{
		this.helper = helper;
	}

	public static synchronized void initialize(SQLiteOpenHelper helper)
	{
		instance = new DatabaseManager(helper);
	}

	public static synchronized DatabaseManager getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException("DatabaseManager is not initialized");
		}
		return instance;
	}

	/**
	 * Checks only for the database file, without opening or creating it, and works before
	 * initialize.
	 */
	public static boolean databaseExists(Context context, String name)
	{
		return context.getDatabasePath(name).exists();
	}

	public synchronized SQLiteDatabase openReadableDatabase()
	{
		return helper.getReadableDatabase();
	}

	public synchronized SQLiteDatabase openWritableDatabase()
	{
		return helper.getWritableDatabase();
	}

	public synchronized void closeDatabase()
	{
		helper.close();
	}
}
