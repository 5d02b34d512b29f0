package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's DefaultExtractorsFactory (g8).
 */
public final class g8 implements ExtractorsFactory {
    @Override
    public za[] a() {
        return new za[]{new ji(), new vf(), new gj(), new yb(), new x2(), new oq()};
    }
}
