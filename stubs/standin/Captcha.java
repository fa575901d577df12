/*
 * The stand-in sites' captcha: a new four-digit code, drawn as a small PNG of seven-segment digits
 * (no fonts needed). The site remembers the code per session.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;

public final class Captcha {

	/** segments a-g of each digit */
	private static final int[] SEGMENTS = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };
	private static final SecureRandom RANDOM = new SecureRandom();

	private Captcha() {
	}

	public static String newCode() {
		return String.format("%04d", RANDOM.nextInt(10000));
	}

	public static byte[] png(String code) throws IOException {
		BufferedImage image = new BufferedImage(20 * code.length() + 8, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.DARK_GRAY);
		for (int i = 0; i < code.length(); i++) {
			int x = 6 + 20 * i, s = SEGMENTS[code.charAt(i) - '0'];
			int[][] rects = { { x, 4, 12, 2 }, { x + 12, 4, 2, 12 }, { x + 12, 16, 2, 12 }, { x, 26, 12, 2 }, { x - 2, 16, 2, 12 },
					{ x - 2, 4, 2, 12 }, { x, 15, 12, 2 } };
			for (int segment = 0; segment < 7; segment++) {
				if ((s & (1 << segment)) != 0) {
					g.fillRect(rects[segment][0], rects[segment][1], rects[segment][2], rects[segment][3]);
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
