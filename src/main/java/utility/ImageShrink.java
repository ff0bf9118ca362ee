package utility;

/**
 * 图片缩放
 */
public class ImageShrink {
	
}
