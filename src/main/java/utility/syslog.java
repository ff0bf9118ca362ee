/*
 * Reads the whole log file named by the log4j.appender.FILE.File property as UTF-8 and returns its
 * text in one string.
 */
package utility;

import common.parameter.properties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class syslog{
	public String getSystemLog() throws Exception{
		String filepath=properties.getLog4jProperties().getProperty("log4j.appender.FILE.File");
		StringBuffer stringBuffer = new StringBuffer(); 
		File fileReader  =  new  File(filepath);
		FileInputStream fileInputStream = new FileInputStream(fileReader);
	    InputStreamReader isr =new InputStreamReader(fileInputStream, "UTF-8");
		BufferedReader bufferedReader = new BufferedReader(isr); 		
		String str = null;
		// The separator goes before each line, so the result starts with one: lines "a" and "b"
		// give separator, a, separator, b, and an empty file gives "".
		while((str = bufferedReader.readLine()) != null){  		
			stringBuffer.append(System.lineSeparator()+str); // 操作stringbuffer添加字符串
		}
		bufferedReader.close();
		isr.close();
		fileInputStream.close();			
		return stringBuffer.toString();
	}
}
