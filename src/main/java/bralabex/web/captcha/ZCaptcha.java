/*
 * Builds a captcha by drawing onto one transparent ARGB canvas and keeping the expected answer
 * beside it. The builder creates the canvas at a fixed size, addText renders the question and
 * records the answer, and addBackground places a background behind whatever has been drawn so far.
 * build wraps the same canvas and answer in an immutable result.
 */
package bralabex.web.captcha;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import bralabex.web.captcha.text.AbstractTextProducer;
import nl.captcha.backgrounds.BackgroundProducer;
import nl.captcha.text.producer.TextProducer;
import nl.captcha.text.renderer.WordRenderer;

/**
 * A captcha image and its answer. An {@link AbstractTextProducer} gives a question to draw and
 * the answer to keep; a plain {@link TextProducer} gives a text that is both.
 */
public class ZCaptcha {

	private final BufferedImage image;

	private final String answer;

	private ZCaptcha(BufferedImage image, String answer) {
		this.image = image;
		this.answer = answer;
	}

	public BufferedImage getImage() {
		return image;
	}

	public String getAnswer() {
		return answer;
	}

	public static class Builder {

		private final BufferedImage image;

		/**
		 * The answer stays empty until addText is called, so a captcha built without text has ""
		 * as its answer.
		 */
		private String answer = "";

		public Builder(int width, int height) {
			this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}

		/**
		 * Draws the text (the question) and keeps the answer.
		 */
		public Builder addText(TextProducer producer, WordRenderer renderer) {
			String text;
			if (producer instanceof AbstractTextProducer) {
				// The cast expects index 0 to hold the text to draw and index 1 the answer to
				// store; the drawn text and the stored answer can differ.
				String[] qa = (String[]) ((AbstractTextProducer) producer).getQuestionAndAnswer();
				text = qa[0];
				answer = qa[1];
			} else {
				text = producer.getText();
				// A plain producer's text is used both as what is shown and as what must be typed.
				answer = text;
			}
			renderer.render(text, image);
			return this;
		}

		/**
		 * Puts the background behind what is drawn.
		 */
		public Builder addBackground(BackgroundProducer producer) {
			// The background is created at the canvas size and the canvas is painted over it, so
			// transparent pixels let the background show through. The combined picture is then
			// copied back into the canvas, which keeps the same BufferedImage object that build
			// returns.
			BufferedImage background = producer.getBackground(image.getWidth(), image.getHeight());
			Graphics2D g = background.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			Graphics2D target = image.createGraphics();
			target.drawImage(background, 0, 0, null);
			target.dispose();
			return this;
		}

		public ZCaptcha build() {
			// The built captcha shares the builder's BufferedImage, so any drawing done through
			// the builder afterwards also changes this image.
			return new ZCaptcha(image, answer);
		}
	}
}
