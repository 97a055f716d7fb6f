package cn.xiaoneng.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One database file with the tables its create statements make. A new version drops the named
 * tables and creates them again.
 */
public class DatabaseConfig extends SQLiteOpenHelper
{

	private final String[] createSqls;
	private final String[] tableNames;

	public DatabaseConfig(Context context, String name, int version, String[] createSqls, String[] tableNames)
	{
		super(context, name, null, version);
		this.createSqls = createSqls;
		this.tableNames = tableNames;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		for (String sql : createSqls)
		{
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		for (String table : tableNames)
		{
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}
}
