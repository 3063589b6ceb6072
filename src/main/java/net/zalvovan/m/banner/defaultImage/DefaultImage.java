package net.zalvovan.m.banner.defaultImage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Built-in banner pictures, used when the host gives no resource id: the panel background and
 * the up and down toggle buttons, in a black and a white set. They are PNG files kept beside
 * this class, so no Context is needed.
 */
public class DefaultImage {
	
	/**
	 * Bacground is spelled this way in both public background names.
	 */
	public static Bitmap getBannerBacgroundBlackResource() {
		return load("background_black.png");
	}
	
	public static Bitmap getBannerBacgroundWhiteResource() {
		return load("background_white.png");
	}
	
	public static Bitmap getBannerButtonUpBlackResource() {
		return load("button_up_black.png");
	}
	
	public static Bitmap getBannerButtonUpWhiteResource() {
		return load("button_up_white.png");
	}
	
	public static Bitmap getBannerButtonDownBlackResource() {
		return load("button_down_black.png");
	}
	
	public static Bitmap getBannerButtonDownWhiteResource() {
		return load("button_down_white.png");
	}
	
	private static Bitmap load(String name) {
		// A relative name resolves in this class's package, so the PNG files must be packaged
		// there.
		InputStream in = DefaultImage.class.getResourceAsStream(name);
		try {
			// decodeStream gives null when the data cannot be decoded as an image.
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
