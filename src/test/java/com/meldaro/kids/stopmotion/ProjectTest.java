/*
 * Checks Project's frame editing: a new frame goes right after the selected one and becomes
 * selected, and removing frames keeps the selection on an existing index.
 */
package com.meldaro.kids.stopmotion;

import static org.junit.Assert.assertEquals;

import com.meldaro.kids.stopmotion.enteties.*;

import org.junit.Test;

public class ProjectTest {

    @Test
    public void insertsAfterSelectionAndRemovalMovesSelection() {
        Project p = new Project();
        for (String name : new String[] {"a", "b", "c"}) {
            p.addFrame(new Frame(name));
        }
        p.setSelection(0);
        // With "a" selected at index 0, "x" lands at index 1, which gives "axbc" and selection 1.
        p.addFrame(new Frame("x"));
        assertEquals("axbc", DatabaseHelperTest.names(p));
        assertEquals(1, p.getSelection());
        // Removing "c" at index 3, after the selection, leaves the selection at 1. Removing "a" at
        // index 0 then shifts it to 0.
        p.removeFrame(p.getFrame(3));
        assertEquals(1, p.getSelection());
        p.removeFrame(p.getFrame(0));
        assertEquals(0, p.getSelection());
        p.removeFrame(p.getFrame(0));
        assertEquals(0, p.getSelection());
        assertEquals("b", DatabaseHelperTest.names(p));
        // Positions are renumbered after removals, so the one remaining frame, "b", has position
        // 0.
        assertEquals(0, p.getCurrentFrame().position);
    }
}
