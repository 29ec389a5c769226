package org.valnobex.controller.ui

// Sample OML timeline: alternates a filled circle and a ring.
private const val SAMPLE =
    "OML 1.0\n" +
    "FPS 10\n" +
    "LOOP FOREVER\n" +
    "    FRAME DURATION 250ms\n" +
    "        CLEAR\n" +
    "        FILL_CIRCLE 7 7 3 128\n" +
    "    END\n" +
    "    FRAME DURATION 250ms\n" +
    "        CLEAR\n" +
    "        CIRCLE 7 7 5 255\n" +
    "    END\n" +
    "END\n"
