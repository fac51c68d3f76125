/*
 * Stores stop-motion projects and their frames in a SQLite database with two tables, where each
 * frames row points at its project through project_id. getProject reads a project row, then reads
 * its frame rows sorted by position on the same open connection, and hands them to
 * Project.addFrames. saveProject updates the project row, then inserts or updates every frame.
 * Each public method opens its own database handle and closes it before returning.
 */
package com.meldaro.kids.stopmotion.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldaro.kids.stopmotion.enteties.Frame;
import com.meldaro.kids.stopmotion.enteties.Project;
import com.meldaro.kids.stopmotion.utils.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "projects.db";
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on databases created with a lower
	 * version; onUpgrade acts only when this value is 2.
	 */
	private static final int DATABASE_VERSION = 2;

    private static final String TABLE_PROJECTS = "projects";
	private static final String COLUMN_ID  = "_id";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_DELAY = "delay";

	private static final String TABLE_FRAMES = "frames";
	private static final String COLUMN_POSITION = "position";
	private static final String COLUMN_PROJECT_ID = "project_id";

	private static final String CREATE_TABLE_PROJECTS = "create table "
			+ "projects"
			+ "(" + COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_NAME + " text not null, "
			+ COLUMN_DELAY + " integer "
			+ ");";

	/**
	 * project_id holds a projects._id with no foreign key, so deleteProject has to remove the
	 * matching frames itself.
	 */
	private static final String CREATE_TABLE_FRAMES = "create table "
			+ "frames"
			+ "(" + COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_NAME + " text not null, "
			+ COLUMN_POSITION + " integer, "
			+ COLUMN_PROJECT_ID + " integer "
			+ ");";


	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        L.e("DatabaseHelper: onCreate");
		db.execSQL(CREATE_TABLE_PROJECTS);
		db.execSQL(CREATE_TABLE_FRAMES);
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        L.e("DatabaseHelper: onUpgrade");
        // The position column is added only when the target version is 2. A failure such as the
        // column already existing is caught and passed to L.e, so onUpgrade still returns
        // normally.
        if(newVersion == 2) {
            try {
                db.execSQL("ALTER TABLE frames ADD position integer");
            } catch (SQLiteException ex) {
                L.e("SQLiteException: " + ex.getMessage());
            }
        }
    }

    /**
     * Inserts a row holding a new Project's default name and delay. It returns that Project with
     * the generated id, or null when insert reports -1.
     */
    public Project createProject() {
        L.e("DatabaseHelper: createProject");
        SQLiteDatabase db = this.getWritableDatabase();
        Project project = new Project();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, project.name);
        values.put(COLUMN_DELAY, project.delay);
        long projectId = db.insert(TABLE_PROJECTS, null, values);
        if(projectId == -1) {
            L.e("Error creating project");
            project = null;
        }
        else {
            project.id = projectId;
        }
        db.close();
        return project;
    }

	public Project getProject(long id) {
        L.e("DatabaseHelper: getProject, id = " + id);
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_PROJECTS + " WHERE "
				+ COLUMN_ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
		Project project = null;
        // When no row has this id, moveToFirst is false and the method returns null.
        if (c.moveToFirst()) {
			project = new Project();
			project.id = c.getInt(c.getColumnIndex(COLUMN_ID));
			project.name = c.getString(c.getColumnIndex(COLUMN_NAME));
			project.delay = c.getInt(c.getColumnIndex(COLUMN_DELAY));
			// Frames are read before db.close below, reusing this handle, so getFrames must not
			// close it.
			project.addFrames(getFrames(db, id));
		}
		c.close();
		db.close();
		return project;
	}

	/**
	 * Builds a Frame from every frames row whose project_id matches; the result is an empty list
	 * when there are none.
	 */
	private List<Frame> getFrames(SQLiteDatabase db, long projectId) {
        L.e("DatabaseHelper: getFrames, projectId = " + projectId);
		List<Frame> frames = new ArrayList<>();
		String selectQuery = "SELECT  * FROM " + TABLE_FRAMES
				+ " WHERE " + COLUMN_PROJECT_ID + " = " + projectId;
		Cursor c = db.rawQuery(selectQuery, null);
		if (c.moveToFirst()) {
			do {
				Frame frame = new Frame(c.getString(c.getColumnIndex(COLUMN_NAME)));
                frame.id = c.getInt(c.getColumnIndex(COLUMN_ID));
                frame.position = c.getInt(c.getColumnIndex(COLUMN_POSITION));
				frame.projectId = c.getInt(c.getColumnIndex(COLUMN_PROJECT_ID));
				frames.add(frame);
			} while (c.moveToNext());
		}
		c.close();
		// Rows come back in insertion order; addFrames needs them in position order.
		Collections.sort(frames, new Comparator<Frame>() {
			@Override
			public int compare(Frame lhs, Frame rhs) {
				return Integer.compare(lhs.position, rhs.position);
			}
		});
        L.e("DatabaseHelper: getFrames, count = " + frames.size());
		return frames;
	}

    public void saveProject(Project project) {
        L.e("DatabaseHelper: saveProject, id = " + project.id);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, project.id);
        values.put(COLUMN_NAME, project.name);
        values.put(COLUMN_DELAY, project.delay);
        // Only an existing row is changed; update inserts nothing for an id with no row.
        db.update(TABLE_PROJECTS, values, COLUMN_ID + " = ?", new String[] { String.valueOf(project.id) });
        // Frames go through the same handle before close, and saveFrame writes each new id back
        // into its Frame.
        for (Frame frame : project.getFrames()) {
            saveFrame(db, frame);
        }
        db.close();
    }

    private void saveFrame(SQLiteDatabase db, Frame frame) {
        L.e("DatabaseHelper: saveFrame, id = " + frame.id);
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, frame.name);
        values.put(COLUMN_PROJECT_ID, frame.projectId);
        values.put(COLUMN_POSITION, frame.position);
        // An id of -1 marks a frame never stored: it is inserted and the new id is kept, so the
        // next save updates that row instead of adding a duplicate. If insert fails, it returns
        // -1, which leaves the frame marked unsaved.
        if(frame.id != -1) {
            values.put(COLUMN_ID, frame.id);
            db.update(TABLE_FRAMES, values, COLUMN_ID + " = ?", new String[]{String.valueOf(frame.id)});
        } else {
            long newId = db.insert(TABLE_FRAMES, null, values);
            L.e("DatabaseHelper: saveFrame, new id = " + newId);
            frame.id = newId;
        }
    }

    public void deleteProject(Project project) {
        L.e("DatabaseHelper: deleteProject, id = " + project.id);
        SQLiteDatabase db = this.getWritableDatabase();
        int deletedProjects = db.delete(TABLE_PROJECTS, COLUMN_ID + " = ?",
                new String[] { String.valueOf(project.id) });
        // A second statement clears the project's frames, and both counts are passed to L.e.
        int deletedFrames = db.delete(TABLE_FRAMES, COLUMN_PROJECT_ID + " = ?",
                new String[] { String.valueOf(project.id) });
        L.e("DatabaseHelper: deleted projects = " + deletedProjects
                + ", frames = " + deletedFrames);
        db.close();
    }

    public void deleteFrame(Frame frame) {
        // A frame with id -1 has no row, so no handle is opened.
        if(frame.id != -1) {
            L.e("DatabaseHelper: deleteFrame, id = " + frame.id);
            SQLiteDatabase db = this.getWritableDatabase();
            int deletedFrames = db.delete(TABLE_FRAMES, COLUMN_ID + " = ?",
                    new String[]{String.valueOf(frame.id)});
            L.e("DatabaseHelper: deleted frames = " + deletedFrames);
            db.close();
        }
    }
}
