package com.mideno.girlsgenerationsong;

/**
 * The app's resources as its views read them.
 */
final class AppResources {

	static final class AttrStyleables {
		/** fit (flags width=1 height=2), heightRatio, ratioView and widthRatio, in index order. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
