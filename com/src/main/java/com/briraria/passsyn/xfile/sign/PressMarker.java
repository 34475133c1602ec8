/*
 * Produces stamp images. pressImage draws one image centred over another and rewrites the target
 * as a GIF. createMark loads an image, writes stamp text onto it (autoSign picks the layout from
 * the text length) and overwrites the same file as a GIF. markToSign copies a blank stamp file to
 * a target path, stamps the copy and returns its bytes, leaving the blank untouched.
 */
package com.briraria.passsyn.xfile.sign;

import com.briraria.passsyn.xfile.model.FileUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * 生成电子印章图片
 *
 */
public class PressMarker{

	/**
	 * 印章内容距离图片左方距离
	 */
	private static final int LEFT = 10;
	/**
	 * 印章内容1距离上方的距离
	 */
	private static final int TOP=44;
	/**
	 * 三个字时印章内容2距离图片左方距离
	 */
	private static final int CENTER=30;
	/**印章内容2距离上方的距离*/
	private static final int NEXT_TOP=86;	
	
	public static void pressImage(String pressImg, String targetImg,  
            int x, int y) {  
		   // 加水印  
	    try {  
	        // 目标文件  
	        File _file = new File(targetImg);  
	        Image src = ImageIO.read(_file);  
	        int wideth = src.getWidth(null);  
	        int height = src.getHeight(null);  
	        // An RGB image with no alpha, the same size as the target, onto which the target is
	        // redrawn before the overlay.
	        BufferedImage image = new BufferedImage(wideth, height,  
	                BufferedImage.TYPE_INT_RGB);  
	        Graphics g = image.createGraphics();  
	        g.drawImage(src, 0, 0, wideth, height, null);  
	        
	        // 水印文件 
	        File _filebiao = new File(pressImg);      
	        Image src_biao = ImageIO.read(_filebiao);  
	        int wideth_biao = src_biao.getWidth(null);  
	        int height_biao = src_biao.getHeight(null);  
            // Centring example: a 200x100 target and a 50x20 overlay place the overlay at (75,
            // 40); a larger overlay gets negative offsets and is clipped.
            g.drawImage(src_biao, (wideth - wideth_biao) / 2,  
                    (height - height_biao) / 2, wideth_biao, height_biao, null);  
	        //水印文件结束  
	        g.dispose();  
	        // The target file is overwritten, and any failure is only printed.
	        FileOutputStream out = new FileOutputStream(targetImg);   
	        
	        GIFEncoder encoder = new GIFEncoder(image);
	        encoder.Write(out);
	        
	        out.close();  
	    } catch (Exception e) {  
	        e.printStackTrace();  
	    }  
	}  	
	
   /**
    * 创建印章
    */
	public static boolean createMark(String filePath, String markContent,
			Color markContentColor, float qualNum, int size) {
		
		// ImageIcon loads the image fully before returning, so width and height are known here;
		// both are -1 if the file cannot be read.
		ImageIcon imgIcon = new ImageIcon(filePath);
		Image theImg = imgIcon.getImage();
		int width = theImg.getWidth(null);
		int height = theImg.getHeight(null);
		
		BufferedImage bimage = new BufferedImage(width, height,
												 BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bimage.createGraphics();
		
		g.setColor(markContentColor);
		g.setBackground(Color.white);
		g.drawImage(theImg, 0, 0, null);
		
		// An unknown family name falls back to the default logical font; size 40 is used for texts
		// of up to four characters.
		Font font = new Font("test", Font.BOLD, 40);
		g.setFont(font);
		
		autoSign(g,markContent);
		
		g.dispose();
		
		try {
			// Overwrites the source image; false is returned only when encoding or writing fails.
			FileOutputStream out = new FileOutputStream(filePath);
			GIFEncoder encoder = new GIFEncoder(bimage);
			encoder.Write(out);
			
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}	
	
	  /**
	   * 根据印章内容自动设置印章位置
	 * @param g
	 * @param markContent
	 */
	private static void autoSign(Graphics2D g, String markContent) {
		   // Coordinates are text baselines. Texts of fewer than three characters go on one line
		   // at (10, 65).
		   if (markContent==null||markContent.length()==0){
			   return;
		   }
		   else if(markContent.length()<3){
			   g.drawString(markContent, LEFT,65);
		   }
		   else if(markContent.length()==3){
			   
			   // Three characters: the first two at (10, 44) and the third indented to (30, 86),
			   // under the pair.
			   String  markContent1=markContent.substring(0,2);
			   String  markContent2=markContent.substring(2);
			   g.drawString(markContent1, LEFT,TOP);
			   g.drawString(markContent2, CENTER,NEXT_TOP);
		   }
		   else if(markContent.length()==4){
			   // Four characters: two lines of two characters, both starting at x=10.
			   String  markContent1=markContent.substring(0,2);
			   String  markContent2=markContent.substring(2);
			   g.drawString(markContent1, LEFT,TOP);
			   g.drawString(markContent2, LEFT,NEXT_TOP); 
		   }
		   else{
			   // Five or more characters switch this graphics context to size 10.
			   Font font = new Font("test", Font.BOLD, 10);
			   g.setFont(font);
			   // Ten or more characters split after the eighth: a 10-character text prints 8
			   // characters at y=44 and 2 at y=54, while five to nine characters stay on one line.
			   if(markContent.length()>9){
				   g.drawString(markContent.substring(0,8), 5, TOP);
				   g.drawString(markContent.substring(8), 5, TOP+10);
			   }
			   else{
				   g.drawString(markContent, LEFT,TOP);
			   }
		   }
	}

	   
	   
	   /**
	    * 根据电子印章需求，将印章复制到指定位置，用来签章
	  * @param emptyFilePath
	  * @param targetFilePath
	  * @param markContent
	  */
	public static byte[] markToSign(String emptyFilePath,String targetFilePath,String markContent){
		   File emptyFile=new File(emptyFilePath);
		   File targetFile=new File(targetFilePath);
		   
		   // The blank is copied first so the drawing lands only on the target.
		   FileUtil.copyFile(emptyFile , targetFile);     
		   createMark(targetFilePath, markContent,
				   java.awt.Color.black, 1f, 2);
		   
		   return FileUtil.getBytesFromFile(targetFile);
	   }
	   public static void main(String[] args) {
		   createMark("C:/sign/1.gif", "示例印章\n测试单位",
				   java.awt.Color.black, 1f, 2);   
	   }
}
