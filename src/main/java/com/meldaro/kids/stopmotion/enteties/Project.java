/*
 * Holds a project's settings and its frame list, kept sorted by position. A selection index
 * decides where new frames go. addFrame and removeFrame renumber other frames' positions and
 * re-sort, keeping list index equal to position. A separate counter hands out frames in batches:
 * setPackSize, then getTexturePack until false, then resetPackCounter.
 */
package com.meldaro.kids.stopmotion.enteties;

import com.meldaro.kids.stopmotion.render.helpers.TexturePack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Project implements Serializable {

    private static final long serialVersionUID = 8190074457570869252L;
	public long id;
	public String name = "";
	public int delay = 500;
	private List<Frame> frames = new ArrayList<>();
    private int selection = -1;

	/**
	 * Inserts newFrame after the selected frame and selects it. Example: positions 0,1,2 with
	 * selection 1: the frame at 2 moves to 3, selection becomes 2, newFrame takes 2, and sort
	 * restores order.
	 */
	public void addFrame(Frame newFrame) {
        newFrame.projectId = id;
        for(Frame frame : frames) {
            if(frame.position > selection) {
                frame.position++;
            }
        }
        if(selection < getFramesCount()) selection++;
        newFrame.position = selection;
		frames.add(newFrame);
        sort();
	}

    public void sort() {
        Collections.sort(frames, new Comparator<Frame>() {
            @Override
            public int compare(Frame lhs, Frame rhs) {
                return Integer.valueOf(lhs.position).compareTo(rhs.position);
            }
        });
    }

	public void addFrames(List<Frame> newFrames) {
        for(Frame frame : newFrames) {
            addFrame(frame);
		}
	}

	public List<Frame> getFrames() {
		return frames;
	}

	public int getFramesCount() {
		return frames.size();
	}

    public int getSelection() {
        return selection;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

    public Frame getCurrentFrame() {
        return frames.get(selection);
    }

    public void removeFrame(Frame frameToRemove) {
        // The list index is compared as a position. Example: positions 0..3 with selection 2;
        // removing index 1 gives selection 1 and renumbers positions 2,3 to 1,2.
        int indexOfRemovedFrame = frames.indexOf(frameToRemove);
        if(indexOfRemovedFrame <= selection && selection > 0) {
            selection--;
        }
        frames.remove(frameToRemove);
        for(Frame frame : frames) {
            if(frame.position > indexOfRemovedFrame) {
                frame.position--;
            }
        }
        sort();
    }

    /////////////////////////////////////
    // **** Preview ***** //
    /////////////////////////////////////
    private int packSize, counter;

    public void setPackSize(int packSize) {
        this.packSize = packSize;
    }

    /**
     * Example: with 10 frames and packSize 4, the batches are 4, 4 and 2, and the next call
     * returns false.
     */
    public boolean getTexturePack(TexturePack resultPack) {
        if(counter < frames.size()) {
            int size = frames.size() - counter;
            if(size >= packSize) {
                size = packSize;
            }
            String[] pathes = new String[size];
            for(int i = 0; i < pathes.length; i++) {
                pathes[i] = frames.get(counter).name;
                counter++;
            }
            resultPack.init(pathes);
            return true;
        }
        return false;
    }

    public boolean isPacksFinished() {
        return counter >= frames.size();
    }

    public void resetPackCounter() {
        counter = 0;
    }

    public Frame getFrame(int currentPosition) {
        return frames.get(currentPosition);
    }
}
