/*
 * Contract that VideoRenderer drives: setProject, then init when attached, then render once per
 * drawn frame.
 */
package com.meldaro.kids.stopmotion.render;

import com.intel.inde.mp.effects.JpegRenderer;
import com.meldaro.kids.stopmotion.enteties.Project;

public interface VideoRenderStrategy {
    void init();

    void setProject(Project project);

    void render(JpegRenderer mRenderer);

    void setMode(int mode);
}
