package com.valvatia.deployment;

import com.valvatia.util.IXml;
import com.valvatia.util.WrappedException;
import com.valvatia.util.XmlUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Utility class for common function in deployment tasks.
 * 
 */
public class DeploymentUtils {

	public static IXml getWebXml(String webXmlFile) {

		IXml xmlDoc = null;
		FileReader fr = null;
		try {
			fr = new FileReader(webXmlFile);
			xmlDoc = XmlUtil.parseXml(fr);
		}
		catch(Throwable ex) {
			throw new WrappedException(ex);
		}
		finally {
			try {
				if(fr != null)
					fr.close();
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				// ignore this error
			}
		}
		
		return xmlDoc;
	}
	
	public static void writeWebXml( String webXmlFile, IXml webXmlDoc ) throws IOException  {
		
		XmlUtil.write(webXmlDoc, new File(webXmlFile), true, "AUTOMATICALLY GENERATED DEPLOYMENT DESCRIPTOR - DO NOT EDIT");
	}
	
}
