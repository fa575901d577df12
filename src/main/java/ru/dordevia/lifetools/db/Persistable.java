/*
 * Declares one method through which an object writes itself into a given SQLite database.
 */
package ru.dordevia.lifetools.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Supports ORM
 * 
 */
public interface Persistable {

	public void toDb(SQLiteDatabase db);
}
