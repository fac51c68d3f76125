package com.meldaro.kids.stopmotion;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.meldaro.kids.stopmotion.db.DatabaseHelper;
import com.meldaro.kids.stopmotion.enteties.Frame;
import com.meldaro.kids.stopmotion.enteties.Project;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static String names(Project p) {
        StringBuilder names = new StringBuilder();
        for (Frame f : p.getFrames()) {
            names.append(f.name);
        }
        return names.toString();
    }

    @Test
    public void storesReadsInPositionOrderAndDeletes() {
        DatabaseHelper db = new DatabaseHelper(context);
        Project p = db.createProject();
        p.addFrame(new Frame("a"));
        p.addFrame(new Frame("b"));
        p.setSelection(0);
        p.addFrame(new Frame("c"));
        db.saveProject(p);
        Project read = db.getProject(p.id);
        assertEquals("acb", names(read));
        db.deleteFrame(read.getFrame(1));
        assertEquals("ab", names(db.getProject(p.id)));
        db.deleteProject(p);
        assertNull(db.getProject(p.id));
        assertEquals(0, db.getReadableDatabase().rawQuery("select * from frames", null).getCount());
    }

    @Test
    public void version1GainsPosition() {
        File file = context.getDatabasePath("projects.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table projects(_id integer primary key autoincrement, name text not null, delay integer)");
        old.execSQL("create table frames(_id integer primary key autoincrement, name text not null, project_id integer)");
        old.setVersion(1);
        old.close();
        DatabaseHelper db = new DatabaseHelper(context);
        Project p = db.createProject();
        p.addFrame(new Frame("a"));
        p.addFrame(new Frame("b"));
        db.saveProject(p);
        assertEquals(1, db.getProject(p.id).getFrames().get(1).position);
    }
}
