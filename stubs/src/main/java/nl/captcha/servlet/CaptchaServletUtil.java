/*
 * Replacement for nl.captcha.servlet.CaptchaServletUtil, which the served captcha library
 * (io.imunity.simplecaptcha 1.3.0) lacks; written from its caller, CaptchaHandler.
 */
package nl.captcha.servlet;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

public final class CaptchaServletUtil {

	private CaptchaServletUtil() {
	}

	/**
	 * Writes the image to the response as a PNG that is not cached. The stream stays open: the
	 * container completes the response once the caller returns.
	 */
	public static void writeImage(HttpServletResponse response, BufferedImage image) {
		response.setHeader("Cache-Control", "private,no-cache,no-store");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
		response.setContentType("image/png");
		try {
			ImageIO.write(image, "png", response.getOutputStream());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
