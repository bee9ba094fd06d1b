/*
 * Handles are plain numbers drawn from one shared counter. A handle has a document only after a
 * successful parse, a failed parse leaves any earlier document for it in place, and destroy just
 * drops the map entry.
 */
package com.toolkits.libsvgandroid;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for libsvg-android's SvgRaster (a JNI wrapper over a native SVG library, not
 * obtainable here): the five static calls StickerObject makes, done in Java with
 * com.caverock:androidsvg. Handles are ids into a map of parsed documents.
 */
public class SvgRaster {

    private static final AtomicLong sNextId = new AtomicLong(1);
    private static final Map<Long, SVG> sDocuments = new ConcurrentHashMap<Long, SVG>();

    public static long svgAndroidCreate() {
        return sNextId.getAndIncrement();
    }

    /** Returns 0 when the text parsed, 1 otherwise. */
    public static int svgAndroidParseBuffer(long id, String svgText) {
        try {
            SVG svg = SVG.getFromString(svgText);
            svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.STRETCH);
            sDocuments.put(id, svg);
            return 0;
        } catch (SVGParseException e) {
            return 1;
        }
    }

    /** androidsvg always renders antialiased. */
    public static int svgAndroidSetAntialiasing(long id, boolean doIt) {
        return 0;
    }

    /**
     * Renders the document stretched over the area; a negative width or height mirrors it along
     * that axis from x or y. Returns 1 for an unknown or unparsed handle.
     */
    public static int svgAndroidRenderToArea(long id, Canvas canvas, int x, int y, int w, int h) {
        SVG svg = sDocuments.get(id);
        if (svg == null) {
            return 1;
        }
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(Math.signum(w), Math.signum(h));
        svg.renderToCanvas(canvas, new RectF(0, 0, Math.abs(w), Math.abs(h)));
        canvas.restore();
        return 0;
    }

    public static void svgAndroidDestroy(long id) {
        sDocuments.remove(id);
    }
}
