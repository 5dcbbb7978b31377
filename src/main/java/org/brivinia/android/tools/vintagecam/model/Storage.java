/*
 * Keeps one shared SQLite-backed store for the camera's settings, per-camera picture counts,
 * gallery file paths and recent e-mail recipients. getInstance builds it once from the first
 * Context passed in, opening a writable database through DataBaseHelper, and later calls reuse
 * that object. Each read or write method runs one SQL statement on the shared handle and catches
 * every Exception, printing it, so a failed write does nothing and a failed read returns an empty
 * list, an empty array or 0. Boolean flags are stored as 1 or 0.
 */
package org.brivinia.android.tools.vintagecam.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Vector;

public class Storage {
	private Context ctx;

	/**
	 * Single shared instance, created lazily in getInstance and not replaced afterwards.
	 */
	private static Storage _instance;

	private DataBaseHelper myDbHelper;
	private SQLiteDatabase db;

	/**
	 * When true, getInstance runs Constants.updateDatabaseToVersion4 right after creating the
	 * instance; the flag is cleared only if that call returns true, and the check is not repeated
	 * once the instance exists.
	 */
	public static boolean NEEDS_LOAD_V4_IMAGES = false;

	private Storage(Context ctx) {
		this.ctx = ctx;
		myDbHelper = new DataBaseHelper(ctx);
		try {
			// If opening fails, db stays null; later calls then throw NullPointerException inside
			// their own try blocks and fall back to their defaults.
			db = myDbHelper.getWritableDatabase();
			Log.e("storage", "db version:" + db.getVersion());
		} catch (Exception sqle) {
			sqle.printStackTrace();
		}
	}

	public static Storage getInstance(Context ctx) {
		if (_instance == null) {
			_instance = new Storage(ctx);
			if (NEEDS_LOAD_V4_IMAGES) {
				if (Constants.updateDatabaseToVersion4(ctx)) {
					NEEDS_LOAD_V4_IMAGES = false;
				}
			}
		}

		return _instance;
	}

	public void addTwoIntProperty(TwoIntProperty property) {
		try {
			db.execSQL("insert into two_int_properties"
					+ " (name, val_1, val_2, selected)"
					+ " values (?,?,?,?)",
					new Object[] { property.name, property.val1, property.val2,
							property.selected ? 1 : 0 });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only updates an existing row for cameraId; when no such row exists nothing changes and
	 * getPicsTakenWith keeps returning 0.
	 */
	public void increasePicsTaken(int cameraId) {
		try {
			db.execSQL("update pics_taken set pics=pics+1 where camera="
					+ cameraId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getPicsTakenWith(int cameraId) {
		int pics = 0;
		Cursor c = null;
		try {
			c = db.rawQuery("select pics from pics_taken where camera=?",
					new String[] { "" + cameraId });
			// No row for the camera leaves pics at 0.
			if (c.moveToFirst()) {
				pics = c.getInt(0);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pics;
	}

	public Vector<TwoIntProperty> getTwoIntProperties(String name,
			boolean onlySelected) {
		Vector<TwoIntProperty> toReturn = new Vector<TwoIntProperty>();
		Cursor c = null;
		try {
			// addTwoIntProperty stores selected as 1 or 0, so binding "1" keeps only selected
			// rows; otherwise every row with the given name is returned.
			if (onlySelected) {
				c = db
						.rawQuery(
								"select name, val_1, val_2, selected from two_int_properties where name=? and selected=?",
								new String[] { name, "1" });
			} else {
				c = db
						.rawQuery(
								"select name, val_1, val_2, selected from two_int_properties where name=?",
								new String[] { name });
			}

			if (c.moveToFirst()) {
				do {
					TwoIntProperty p = new TwoIntProperty();

					p.name = c.getString(0);
					p.val1 = c.getInt(1);
					p.val2 = c.getInt(2);
					p.selected = c.getInt(3) > 0;

					toReturn.add(p);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return toReturn;
	}

	public void removeAllTwoIntProperties(String name) {
		try {
			db.execSQL("delete from two_int_properties where name=?",
					new Object[] { name });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addStringProperty(StringProperty p) {
		try {
			db.execSQL("insert into string_properties"
					+ " (name, value, selected)" + " values (?,?,?)",
					new Object[] { p.name, p.value, p.selected ? 1 : 0 });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts without checking for an existing row, so the same path can be stored twice;
	 * removeFileToDatabase deletes every row with that path.
	 */
	public void addFileToDatabase(String path, long lastModified) {
		try {
			db.execSQL("insert into gallery_table" + " (picTaken, path)"
					+ " values (?,?)", new Object[] { lastModified, path });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeFileToDatabase(String path) {
		try {

			db.execSQL("delete from gallery_table" + " where path=?",
					new Object[] { path });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String[] getFilesFromDatabase(int maxResults) {
		ArrayList<String> results = new ArrayList<String>();
		Cursor c = null;
		try {
			// Newest first by picTaken, which holds the lastModified value given to
			// addFileToDatabase; at most maxResults paths, so 20 gives the 20 latest.
			c = db.rawQuery("select path from gallery_table"
					+ " order by picTaken desc LIMIT " + maxResults, null);
			if (c.moveToFirst()) {
				do {
					results.add(c.getString(0));
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The array is sized to the rows actually read, so a failed query yields an empty array,
		// not null.
		String[] toRet = new String[results.size()];

		for (int i = 0; i < results.size(); i++) {
			toRet[i] = results.get(i);
		}

		return toRet;
	}

	public Vector<StringProperty> getStringProperties(String name,
			boolean onlySelected) {
		Vector<StringProperty> toReturn = new Vector<StringProperty>();
		Cursor c = null;
		try {
			if (onlySelected) {
				c = db
						.rawQuery(
								"select name, value, selected from string_properties where name=? and selected=?",
								new String[] { name, "1" });
			} else {
				c = db
						.rawQuery(
								"select name, value, selected from string_properties where name=?",
								new String[] { name });
			}

			if (c.moveToFirst()) {
				do {
					StringProperty p = new StringProperty();

					p.name = c.getString(0);
					p.value = c.getString(1);
					p.selected = c.getInt(2) > 0;

					toReturn.add(p);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return toReturn;
	}

	public ArrayList<Email> getRecentEmails() {
		ArrayList<Email> toReturn = new ArrayList<Email>();

		Cursor c = null;
		try {
			c = db
					.rawQuery(
							"select id, name, email, selected from recent_emails order by name asc",
							null);

			if (c.moveToFirst()) {
				do {
					Email e = new Email();

					// id comes from the table; addRecentEmail does not write it, so
					// changeRecentEmailSelection and deleteRecentEmail need an Email read back
					// here to match the right row.
					e.id = c.getInt(0);
					e.name = c.getString(1);
					e.email = c.getString(2);
					e.selected = c.getInt(3) == 0 ? false : true;

					toReturn.add(e);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return toReturn;
	}

	public void addRecentEmail(Email e) {
		try {
			db.execSQL("insert into recent_emails (name, email, selected)"
					+ " values (?,?,?)", new Object[] { e.name, e.email,
					e.selected ? 1 : 0 });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void changeRecentEmailSelection(Email e) {
		try {
			// Only the selected flag changes, matched on e.id.
			db.execSQL("update recent_emails"
					+ " set selected=" + (e.selected ? 1 : 0)
					+ " where id="+e.id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void deleteRecentEmail(Email e) {
		try {
			db.execSQL("delete from recent_emails"
					+ " where id="+e.id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void removeAllStringProperties(String name) {
		try {
			db.execSQL("delete from string_properties where name=?",
					new Object[] { name });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
