/*
 * Ant task that parses a web.xml and, when no servlet with the configured name exists, builds a
 * servlet element and a matching servlet-mapping element, places each after the last existing
 * element of its kind, and writes the document back to the same path. The setters store the build
 * attributes that execute reads, and setWebXmlFile may rewrite the path first. Errors are logged,
 * never thrown.
 */
package com.valvatia.deployment;

import com.valvatia.util.IXml;
import com.valvatia.util.XmlUtil;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.Task;

/**
 * Adds a servlet entry and its servlet-mapping to web.xml if the servlet is not already present.
 * 
 */
public class AddServlet extends Task {

	private String servletName;
	private String comment;
	private String servletClass;
	private String loadOnStartup;
	private String urlPattern;
	
	/**
	 * Assigned on each execute call and used only within that call.
	 */
	private IXml	webXmlDoc = null;
	private String  webXmlFile;
	
	public void setServletName( String servletName )
	{
		this.servletName = servletName;
	}
	
	public void setComment( String comment ) 
	{
		this.comment = comment;
	}
	
	public void setServletClass( String servletClass ) 
	{
		this.servletClass = servletClass;
	}
	
	public void setLoadOnStartup( String loadOnStartup ) 
	{
		this.loadOnStartup = loadOnStartup;
	}
	
	public void setUrlPattern( String urlPattern ) {
		this.urlPattern = urlPattern;
	}
	
	public void setWebXmlFile( String webXmlFile ) 
	{
		// a WEB-INF/web.xml location is redirected to bin/deployment/standalone.web.xml

		if( webXmlFile.endsWith("WEB-INF/web.xml")) 
		{
			// Example: "/app/WEB-INF/web.xml" is cut to "/app/WEB-INF/" and becomes
			// "/app/WEB-INF/bin/deployment/standalone.web.xml" on a system that uses "/" as the
			// separator.
			webXmlFile = webXmlFile.substring(0, webXmlFile.indexOf("web.xml")) + "bin" + File.separator + "deployment" + File.separator + "standalone.web.xml";
			
		}
		
		this.webXmlFile = webXmlFile;
	}
	
	public void execute() 
	{
		try {
			webXmlDoc = DeploymentUtils.getWebXml(webXmlFile);
			String ns = webXmlDoc.getNamespaceURI();
			String prefix = webXmlDoc.getNamespacePrefix();

			// only perform these actions if the servlet is not already present
			IXml servlet = webXmlDoc.findElement("servlet/[servlet-name=" + this.servletName + "]");
			// When the servlet already exists, nothing is added and the file is not rewritten.
			if( servlet == null ) {
				
				servlet = XmlUtil.create("servlet", prefix, ns);
				servlet.addChildElement("servlet-name", prefix, ns).setText( this.servletName );
				servlet.addChildElement("servlet-class", prefix, ns).setText( this.servletClass );
				servlet.addChildElement("load-on-startup", prefix, ns).setText(this.loadOnStartup);
					
				List<IXml> servlets = webXmlDoc.getChildren("servlet", ns);
				int size = servlets.size();
				
				// The anchor is the element after the last servlet, so the new servlet lands
				// directly behind it, for example after the third of three servlets.
				IXml lastServlet = size > 0 ? servlets.get(size - 1) : null;
				
				// Insert after the last servlet, so walk to next sibling before inserting
				lastServlet = lastServlet == null ? null : lastServlet.getNextSiblingElement();
				
				webXmlDoc.insertBefore(servlet, lastServlet);
								
				
				IXml servletMapping = XmlUtil.create("servlet-mapping", prefix, ns);
				servletMapping.addChildElement("servlet-name", prefix, ns).setText(this.servletName);
				servletMapping.addChildElement("url-pattern", prefix, ns).setText(this.urlPattern);
				
				// As above, insert after the last existing servlet-mapping
				List<IXml> mappings = webXmlDoc.getChildren("servlet-mapping", ns);
				size = mappings.size();
				// The same variable is reused as the anchor for the new mapping.
				lastServlet = size > 0 ? mappings.get(size - 1) : null;
				lastServlet = lastServlet == null ? null : lastServlet.getNextSiblingElement();
				
				webXmlDoc.insertBefore(servletMapping, lastServlet);
				
				DeploymentUtils.writeWebXml(webXmlFile, webXmlDoc);
			}
		}
		catch(Throwable t) {
			// Only the message is logged, and the build goes on even if parsing or writing failed.
			log(t.getMessage());
			// do not rethrow error
		}

	}
	

}
