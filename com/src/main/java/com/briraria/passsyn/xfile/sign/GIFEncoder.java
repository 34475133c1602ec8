/*
 * Copies any AWT Image onto a new RGB BufferedImage of the same size when constructed. Write then
 * encodes that copy as GIF to the given stream through ImageIO.
 */
package com.briraria.passsyn.xfile.sign;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * 把图像写成GIF
 */
public class GIFEncoder {
	private BufferedImage image;

	public GIFEncoder(Image image) {
		BufferedImage bimage = new BufferedImage(image.getWidth(null), image.getHeight(null),
				BufferedImage.TYPE_INT_RGB);
		bimage.getGraphics().drawImage(image, 0, 0, null);
		this.image = bimage;
	}

	public void Write(OutputStream out) throws IOException {
		ImageIO.write(image, "gif", out);
	}
}
