package com.evnodor.rifferlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store of prompts, images and the last applied update version. Each cursor's column 1
 * holds the prompt text, the image name (2 = its bytes, 3 = its flag) or the version.
 */
public class DBAdapter {
	private static final String DATABASE_NAME = "rifferlite.db";
	private static final int DATABASE_VERSION = 1;

	private final Context context;
	private DatabaseHelper helper;
	private SQLiteDatabase db;

	// Activities create their adapter as a field, before they have a context: nothing is touched
	// until open().
	public DBAdapter(Context context) {
		this.context = context;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE prompt (_id INTEGER PRIMARY KEY AUTOINCREMENT, prompt_txt TEXT NOT NULL)");
			db.execSQL("CREATE TABLE image (_id INTEGER PRIMARY KEY AUTOINCREMENT, img_name TEXT NOT NULL, img BLOB, flag INTEGER NOT NULL)");
			db.execSQL("CREATE TABLE updates (_id INTEGER PRIMARY KEY AUTOINCREMENT, version TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DBAdapter open() {
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	public Cursor get_prompt() {
		return db.query("prompt", new String[] { "_id", "prompt_txt" }, null, null, null, null, "_id");
	}

	public Cursor get_img() {
		return db.query("image", new String[] { "_id", "img_name", "img", "flag" }, null, null, null, null, "_id");
	}

	public Cursor get_update() {
		return db.query("updates", new String[] { "_id", "version" }, null, null, null, null, "_id");
	}

	public long add_prompt_txt(String prompt) {
		ContentValues values = new ContentValues();
		values.put("prompt_txt", prompt);
		return db.insert("prompt", null, values);
	}

	public int delete_prompt(String prompt) {
		return db.delete("prompt", "prompt_txt = ?", new String[] { prompt });
	}

	public long add_img(String name, byte[] img, int flag) {
		ContentValues values = new ContentValues();
		values.put("img_name", name);
		values.put("img", img);
		values.put("flag", flag);
		return db.insert("image", null, values);
	}

	public int delete_img(String name) {
		return db.delete("image", "img_name = ?", new String[] { name });
	}

	public long add_update(String version) {
		ContentValues values = new ContentValues();
		values.put("version", version);
		return db.insert("updates", null, values);
	}

	public int delete_update() {
		return db.delete("updates", null, null);
	}
}
