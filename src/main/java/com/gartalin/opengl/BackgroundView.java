package com.gartalin.opengl;

/**
 * The type of WorkContext's background-layer slot; nothing fills that slot yet.
 */
public class BackgroundView {
}
