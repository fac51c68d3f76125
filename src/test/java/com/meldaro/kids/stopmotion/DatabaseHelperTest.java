package com.meldaro.kids.stopmotion;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.meldaro.kids.stopmotion.db.*;
import com.meldaro.kids.stopmotion.enteties.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    static String names(Project p) {
        String names = "";
        for (Frame f : p.getFrames()) {
            names += f.name;
        }
        return names;
    }

    /** A stored project whose frame c was added after a, at the selection, before b. */
    private Project savedProject() {
        Project p = db.createProject();
        p.addFrame(new Frame("a"));
        p.addFrame(new Frame("b"));
        p.setSelection(0);
        p.addFrame(new Frame("c"));
        db.saveProject(p);
        return p;
    }

    @Test
    public void storesReadsInOrderDeletes() {
        Project p = savedProject();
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
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("projects.db", 0, null);
        old.execSQL("create table projects(_id integer primary key, name text, delay integer)");
        old.execSQL("create table frames(_id integer primary key, name text, project_id integer)");
        old.setVersion(1);
        old.close();
        Project p = savedProject();
        assertEquals("acb", names(db.getProject(p.id)));
    }
}
