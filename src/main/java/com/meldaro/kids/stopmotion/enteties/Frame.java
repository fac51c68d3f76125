/*
 * Serializable record of one frame: file name, row id (-1 until inserted), owning project id and
 * position.
 */
package com.meldaro.kids.stopmotion.enteties;

import java.io.Serializable;

public class Frame implements Serializable {

    private static final long serialVersionUID = 4874466292817437529L;
	public String name;
	public long id = -1, projectId;
	public int position;

	public Frame(String fileName) {
		this.name = fileName;
	}
}
