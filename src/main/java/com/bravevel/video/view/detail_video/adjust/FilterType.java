/*
 * Maps a FilterType to an EPF OpenGL filter for video adjustment. DEFAULT gives a passthrough
 * GlFilter, while ALL chains brightness, contrast, saturation and hue filters built from
 * caller-supplied values.
 */
package com.bravevel.video.view.detail_video.adjust;

import android.content.Context;

import com.daasuu.epf.filter.GlBrightnessFilter;
import com.daasuu.epf.filter.GlContrastFilter;
import com.daasuu.epf.filter.GlFilter;
import com.daasuu.epf.filter.GlFilterGroup;
import com.daasuu.epf.filter.GlHueFilter;
import com.daasuu.epf.filter.GlSaturationFilter;

import java.util.Arrays;
import java.util.List;

public enum FilterType {
    DEFAULT, ALL;

    /**
     * Constants come back in declaration order (DEFAULT, ALL) as a fixed-size list.
     */
    public static List<FilterType> createFilterList() {
        return Arrays.asList(FilterType.values());
    }

    /**
     * Values go to each setter unchanged, with no range check.
     */
    public static GlFilter createGlFilterMulti(FilterType filterType, Context context, float valueBrig, float valueContrast, float valueSaturation, float valueHue) {
        switch (filterType) {
            case DEFAULT:
                return new GlFilter();
            case ALL:
                GlBrightnessFilter glBrightnessFilter = new GlBrightnessFilter();
                glBrightnessFilter.setBrightness(valueBrig);
                GlContrastFilter glContrastFilter = new GlContrastFilter();
                glContrastFilter.setContrast(valueContrast);
                GlSaturationFilter glSaturationFilter = new GlSaturationFilter();
                glSaturationFilter.setSaturation(valueSaturation);
                GlHueFilter glHueFilter = new GlHueFilter();
                glHueFilter.setHue(valueHue);
                // The group runs its filters in argument order, so brightness is applied first and
                // hue last.
                return new GlFilterGroup(glBrightnessFilter,glContrastFilter,glSaturationFilter,glHueFilter);
            default:
                return new GlFilter();
        }
    }

    /**
     * Every type, ALL included, yields a plain passthrough GlFilter here, so no adjustment values
     * apply.
     */
    public static GlFilter createGlFilter(FilterType filterType, Context context) {
        switch (filterType) {
            case DEFAULT:
                return new GlFilter();
            default:
                return new GlFilter();
        }
    }
}
