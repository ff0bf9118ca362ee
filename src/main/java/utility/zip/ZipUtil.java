/*
 * Streams each given file into its own entry of one new zip at the target path; an empty array
 * yields an empty archive.
 */
package utility.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * zip压缩
 */
public class ZipUtil {

	/**
	 * 将文件压缩为一个zip文件，每个文件以其文件名存入zip根目录
	 * @param files 需压缩的文件
	 * @param zipFilePath 生成的zip文件路径
	 * @throws IOException 文件读写失败
	 */
	public static void zip(File[] files, String zipFilePath) throws IOException {
		try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
			for (File file : files) {
				// Only the bare file name is kept, so two files with the same name raise a
				// duplicate-entry ZipException.
				zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
				try (FileInputStream fileInputStream = new FileInputStream(file)) {
					fileInputStream.transferTo(zipOutputStream);
				}
				zipOutputStream.closeEntry();
			}
		}
	}

}
