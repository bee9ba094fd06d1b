/*
 * An abstract Texture with no members of its own; subclasses still supply load.
 */
package com.gartalin.opengl;

/**
 * Base of the textures that are drawn together with an animation (titles and album covers).
 */
public abstract class AnimationTexture extends Texture {
	public AnimationTexture() {
		super();
	}
}
