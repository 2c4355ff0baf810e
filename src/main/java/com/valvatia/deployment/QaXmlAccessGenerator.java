package com.valvatia.deployment;

import com.valvatia.util.IXml;
import com.valvatia.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * 
 * Class that generates the initial QA deployment XML access script from a template.
 */
public class QaXmlAccessGenerator extends Task {
    
    private String portalConfig;
    private String projectLocation;
    private boolean standardPortlet;
    private String xmlAccessTemplate;
    private String projectName;
    private IXml template = null;

    
    public void setPortalConfig(String portalConfig) {
    	this.portalConfig = portalConfig;
    }
    
    public void setProjectLocation(String projectLocation) {
    	this.projectLocation = projectLocation;
    }
    
    public void setXmlAccessTemplate(String xmlAccessTemplate) {
    	this.xmlAccessTemplate = xmlAccessTemplate;
    }

    public void setProjectName(String projectName) {
    	this.projectName = projectName;
    }

    public void setStandardPortlet(boolean standardPortlet) {
    	this.standardPortlet = standardPortlet;
    }
    

    /**
     * The same file is read and then overwritten, so a second run starts from the output of the
     * first.
     */
    public void execute() {

		// Read the xml access template
		IXml template = getXmlAccessTemplate();

		// Get the portlet list
		String[] portlets = getPortlets();

		// Decorate the template with the right security and portlet info
		IXml script = configureXmlAccess( template, portlets );

		// Write the script back to the template file
		writeXml( script );

    } 
    
    
    private IXml configureXmlAccess( IXml data, String[] portlets ) {
		// This portlet-app replaces the one in the template. Its own security block comes before
		// the portlets.
		IXml portletEntry = XmlUtil.create("portlet-app");
		portletEntry.addChildElement(getSecurity());
		
		if ( standardPortlet ) {
			
			//Modify the template and add in the application webmod UID
			data.getFirstChildElement().findElement("web-app").setAttribute("uid", "com.valvatia.portlet.WebAppRunner_" + projectName + ".webmod");

			// Add the portlets and appropriate security
			for ( int x = 0; x < portlets.length; x++ ) {
				// Steps into the new portlet and back out below, so each portlet is a sibling
				// under portlet-app rather than nested in the previous one.
				portletEntry = portletEntry.addChildElement("portlet");
				portletEntry.setAttribute("action", "update");
				// objectid portletN pairs with portletref portletN in addPortlets2ContentNode, so
				// both rely on the same index order.
				portletEntry.setAttribute("objectid", "portlet" + x);
				portletEntry.setAttribute("name", portlets[x]);
				portletEntry.addChildElement(getSecurity());
				portletEntry = portletEntry.getParentElement();
			}
		
			// Remove the existing portlet-app from the template
			IXml tempPortletApp = data.getFirstChildElement().findElement("web-app").getFirstChildElement();
			// Removes the first child of web-app, which the template is expected to hold as its
			// portlet-app.
			data.getFirstChildElement().findElement("web-app").removeChildElement(tempPortletApp);
			
			// Add the recreated portlet-app with given information
			data.getFirstChildElement().findElement("web-app").addChildElement(portletEntry);
		
			// Modify the portlet-app attributes in the template
			data.getFirstChildElement().findElement("web-app/portlet-app").setAttribute("action","locate");
			// Same uid as the web-app, but without the .webmod suffix.
			data.getFirstChildElement().findElement("web-app/portlet-app").setAttribute("uid","com.valvatia.portlet.WebAppRunner_" + projectName);
		
			// Add the portlets into the content node
			addPortlets2ContentNode( data, portlets.length );
		
		}
		
		return data;
	}
	
	// Security added by default 
	private IXml getSecurity() {
		
		IXml securityTags = XmlUtil.create("access-control");
		
		try {
			// Parsed anew on each call, so every portlet gets its own access-control element. If
			// parsing fails, the empty element created above is returned.
			securityTags = XmlUtil.parseXml("<access-control externalized=\"false\" owner=\"anonymous portal user\" private=\"false\"><role-block type=\"none\"/><role actionset=\"User\" update=\"set\"> <mapping subjectid=\"anonymous portal user\" subjecttype=\"USER\" update=\"set\"/> </role> </access-control>");
		} catch (Exception e) {
			System.out.println("Exception parsing security constraints: " + e.toString());
		}
			
		return securityTags;
	
	}

	//Get the list of portlets and remove the extension from them for the XML Access Template
	private String[] getPortlets() {
	
		// Portlet definitions live under the model directory
		File portletList = new File( projectLocation + "/WebContent/WEB-INF/models/qa_deployment" );

		// Get the listing of the directory content and strip the extension
		File[] files = portletList.listFiles();
		// listFiles returns null when the path is not a readable directory. An empty directory
		// gives zero portlets rather than an error.
		if ( files == null )
			throw new BuildException("No portlet models directory: " + portletList);
		String[] portlets = new String[files.length];
		for ( int x = 0; x < files.length; x++ ) {
			int length = files[x].getName().length();
			// Drops the last six characters, so Orders.model becomes Orders. A name shorter than
			// six characters throws. The order follows listFiles, which is unspecified.
			portlets[x] = files[x].getName().substring(0, length - 6);
		}
	
		return portlets;
	}
	
	//Get the XML access script template
	private IXml getXmlAccessTemplate() {
		FileInputStream templateFile = null;
		Reader templateReader = null;
		
		try {
		    templateFile = new FileInputStream(xmlAccessTemplate);
		    templateReader = new InputStreamReader(templateFile, "UTF-8");
		    template = XmlUtil.parseXml(templateReader);
		} catch (Exception e) {
		    e.printStackTrace();
		    throw new BuildException(e);
		} finally {
	        try {
	        	if(templateReader != null)
	        		templateReader.close();
	        }
	        catch (IOException ioe) {
	            ioe.printStackTrace();
	        }
	    }
		
		return template;
	}

	private void writeXml(IXml script) 
	{
		FileOutputStream fos = null;
		Writer writer = null;
		try {
			fos = new FileOutputStream(xmlAccessTemplate);
			writer = new OutputStreamWriter(fos, "UTF-8");
			script.writeXml(writer);
		} catch (Exception e) {
			e.printStackTrace();
			throw new BuildException(e);
		} finally {
			try {
				if(writer != null)
					writer.close();
			} catch (Exception ioe) {
				ioe.printStackTrace();
				// Closing flushes the writer, so a failure here can leave the script incomplete,
				// and it fails the build.
				throw new BuildException(ioe);
			}
		}
	}
	
	//Add portlets into the content node.  
	private void addPortlets2ContentNode( IXml data, int portletCount ) {
		//Modify the XML Access template with the right content node depending on portal
		if( "WebSphere Portal 5.x".equalsIgnoreCase(portalConfig) ) {
			// The home node's uniquename is changed only when portalConfig matches this value,
			// ignoring case.
			data.getFirstChildElement().findElement("portal/content-node[@uniquename=ibm.portal.Home]").setAttribute("uniquename","wps.My Portal");
		}
		
		//Locate the columns that will hold the portlets
		IXml column1 = data.getFirstChildElement().findElement("portal/content-node/component/component/component[@action=create]").getParentElement();
		
		// Clear the first column
		column1.removeChildren();
		
		// Add a new component tag
		IXml column2 = column1.getParentElement().addChildElement("component");
		
		//Set the attributes for this column
		setColumnAtts( column2 );
		
		// Portlets alternate by index. With 5 portlets, the first column gets 0, 2 and 4, and the
		// new second column gets 1 and 3.
		for ( int x = 0; x < portletCount; x++ ) {
		
			//Create the diff portlet tags for the columns
			IXml portletEntry = XmlUtil.create("component");
			portletEntry.setAttribute("action","update");
			portletEntry.setAttribute("ordinal","undefined");
			portletEntry.setAttribute("type","control");
			portletEntry = portletEntry.addChildElement("portletinstance");
			portletEntry.setAttribute("action","update");
			portletEntry.setAttribute("portletref","portlet" + x);
			portletEntry = portletEntry.getParentElement();
		
			// We're automating a 2 column layout here, alternate the portlets
			// and modify the XML access script
			if ( x % 2 == 0 )
				column1.addChildElement(portletEntry); 
			else
				column2.addChildElement(portletEntry); 
		}
	}

	//Before adding the portlets, set the column attributes
	private void setColumnAtts( IXml column ) {
		column.setAttribute("action","update");
		column.setAttribute("active","true");
		column.setAttribute("ordinal","100");
		column.setAttribute("orientation","V");
		column.setAttribute("type","container");
	}
}
