package com.valvatia.deployment;

import com.valvatia.BSConfig;
import com.valvatia.util.IXml;
import com.valvatia.util.XmlUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Class that handles generation of XML deployment descriptors, like web.xml and 
 * portlet.xml.  It obeys the following rules for generation:
 * <ul>
 * <li>The template file is assumed to hold the namespace declaration, and the version attribute.
 * <li>The template file is assumed to hold ALL of the children
 * <li> elements in the order of requested, but with no children specified for the orderedElementList elements.
 * <ul>
 *    For example, if the root element requires an ordered list of startup-parameter elements, but no servlet elements,
 *    the template could look like this:
 *    <root>
 *       <startup-parameter />
 *       <servlet />
 *    </root>
 *    and the extension fragment files could look like this:
 *    paramfile1.xml
 *    <startup-parameter>paramvalue1</startup-parameter>
 *    <startup-parameter>paramvalue2</startup-parameter>
 *    paramfile2.xml
 *    <startup-parameter>paramvalue3</startup-parameter>
 *    <startup-parameter>paramvalue4</startup-parameter>
 *    servletfile1.xml
 *    <servlet><servlet-name>servletname1</servlet-name></servlet>
 *    servletfile2.xml
 *    <servlet><servlet-name>servletname2</servlet-name></servlet>
 *    The resulting file would look like this:
 *    <root>
 *       <startup-parameter>paramvalue1</startup-parameter>
 *       <startup-parameter>paramvalue2</startup-parameter>
 *       <startup-parameter>paramvalue3</startup-parameter>
 *       <startup-parameter>paramvalue4</startup-parameter>
 *       <servlet>
 *          <servlet-name>servletname1</servlet-name>
 *       </servlet>
 *       <servlet>
 *          <servlet-name>servletname2</servlet-name>
 *       </servlet>
 *    </root>
 * </ul>
 * <li>All subclass implementations must specifiy an ordered list of children of the root node.  
 * <li>If the element does not appear in the doNotCopyList, all children of the specified element will be 
 * copied to the resulting file in the order that they appear in the extension fragment files.
 * </ul>
 * Then, this class will record an ordered list of the children of the root node, and generate
 * the deployment descriptor such that all elements of type x will be moved before elements of 
 * type y if x appears before y in the ordered list.
 */
public class BaseDescriptorProcessor extends Task {
	
	protected String sourceFilePath;
	protected String destFilePath;
	protected String extensionFilePath;
	protected String rootDirectory = null;

	protected final static String ENCODING = "UTF-8";
	protected final static String ROOT_DIR = "valvatia.rootDirectory";
	
	/**
	 * The ordered list of child elements of the root node.
	 */
	protected List<String> orderedElementList = Collections.emptyList();
	
	/**
	 * Elements that will not be copied over from the fragments.
	 */
	protected List<String> doNotCopyList = Collections.emptyList();
	
	/**
	 * Elements that will override the element in the template
	 */
	protected List<String> replaceElementList = Collections.emptyList();
	
	/**
	 * Elements for which the custom merge method will be invoked
	 */
	protected List<String> customMergeList = Collections.emptyList();
	
	
    
    public void setSourceFilePath(String sourceFilePath) {
    	this.sourceFilePath = sourceFilePath;
    }
    
    public void setDestFilePath(String destFilePath) {
    	this.destFilePath = destFilePath;
    }
    
    public void setExtensionFilePath(String extensionFilePath) {
    	this.extensionFilePath = extensionFilePath;
    }

    /**
     * set the rootDirectory attribute.  If valvatia.rootDirectory is not set, this rootDirectory value
     * will be used
     * 
     * @param rootDirectory
     */
    public void setRootDirectory( String rootDirectory ) {

    	this.rootDirectory = rootDirectory;

    	// if valvatia.rootDirectory is not set, set it to the rootDirectory
    	if( System.getProperty(ROOT_DIR) == null ) {
    		System.setProperty(ROOT_DIR, rootDirectory);
    	}
    }
    

    public void execute() throws BuildException {
        try {
        	IXml templateXml = getXml(sourceFilePath, true);            
        	List<IXml> extensionFragments = getExtensionFragments();
          	
        	IXml destXml = templateXml.cloneElement();
        	
        	// remove all children
        	destXml.removeChildren();
        	
        	generateDescriptor(templateXml, extensionFragments, destXml);
       
        }        
        catch(Throwable t) {
            t.printStackTrace();
            log(t.toString());
            throw new BuildException(t);
        }

    } 
    

	protected void generateDescriptor(IXml templateXml, List<IXml> extensionFragments, IXml destXml) throws IOException {
		/*
		 * Handle the elements it in the order that they appear.
		 */		
		Iterator<String> elements = orderedElementList.iterator();
		while(elements.hasNext()) {
			String nextChildName = elements.next();

			// add contents of source to destination
			moveChildren(nextChildName, templateXml, destXml);
			
			if(! doNotCopyList.contains(nextChildName)) {
				// skip anything on the doNotCopyList

				// Add contents from extensionFragments
				Iterator<IXml> fragments = extensionFragments.iterator();
				while(fragments.hasNext()) {
					IXml fragment = fragments.next();
					if(replaceElementList.contains(nextChildName)) {
						replaceElement(nextChildName, fragment, destXml);
					}
					else if(customMergeList.contains(nextChildName)) {
						customMerge(nextChildName, fragment, destXml);
					} else {
						moveChildren(nextChildName, fragment, destXml);
					}
			    }
			}
		}

		writeDescriptor(destXml);
	}

	/**
	 * Handles a specific element when a simple merge of contents does not meet the needs of the
	 * deployment descriptor.  Does nothing by default.
	 * 
	 * @param nextChildName
	 * @param fragment
	 * @param destXml
	 */
	protected void customMerge(String nextChildName, IXml fragment, IXml destXml) {
		// do nothing in base class
	}

	/**
	 * Replaces the named element in destXml with the one found in the fragment, if any.
	 * 
	 * @param elementName
	 * @param fragment
	 * @param destXml
	 */
	protected void replaceElement(String elementName, IXml fragment, IXml destXml) {
		IXml replacementElement = fragment.findElement(elementName);
		if (replacementElement == null) {
			return;
		}
		IXml existingElement = destXml.findElement(elementName);
		if (existingElement != null) {
			destXml.removeChildElement(existingElement);
		}
		destXml.addChildElement(replacementElement);
	}
	
	/**
	 * Places contents of sourceXml at the end of the children in destXml
	 * 
	 * @param nextChildName
	 * @param sourceXml
	 * @param destXml
	 */
	protected void moveChildren(String nextChildName, IXml sourceXml, IXml destXml) {
		List<IXml> children = sourceXml.getChildren(nextChildName);
		Iterator<IXml> iterator = children.iterator();
		while (iterator.hasNext()) {
			IXml next = iterator.next();
			destXml.addChildElement(next);
		}
	}

	/**
	 * Get XML files from the extension directory, and creates IXml instance 
	 * corresponding to each one.
     */
	protected List<IXml> getExtensionFragments() throws IOException {
		List<IXml> fragmentList = new ArrayList<IXml>();
		File extensionDir = new File(extensionFilePath);
		if(extensionDir.exists() && extensionDir.isDirectory()) {
			File[] files = extensionDir.listFiles(new FileFilter(){
				public boolean accept(File pathname) {
					return(pathname.getName().endsWith(".xml"));
				}	
			});
			for(int index = 0; index < files.length; index++) {
				IXml xml = getXml(files[index].getPath(), false);	
				if (xml != null) {
					fragmentList.add(xml);
				}
			}
		}
		else {
			Exception e = new FileNotFoundException(extensionFilePath);
			e.printStackTrace();
			try {
				log(e.toString());
			}
			catch (Exception ignore) {
				// ignore
			}
			// do not rethrow error
		}		
		return fragmentList;
	}

	/**
	 * Provides the IXml instance from the provided path.  Throws and IO exception
	 * if the file can't be found, and ignores the exception and logs if the failOnError
	 * flag is set to false.
	 * 
	 * @param path
	 * @param failOnError
	 * @return
	 * @throws IOException
	 */
	protected IXml getXml(String path, boolean failOnError) throws IOException {
		IXml retval = null;
		try {
			retval = XmlUtil.parseXml(new InputStreamReader(new FileInputStream(path), ENCODING), false);
		}
		catch(IOException ioe) {
			if(failOnError) {
				throw ioe;
			}
			else {
				log(ioe.toString());
			}
		}
		return retval;
	}
	
	/**
     * Write deployment descriptor to file.
     */
	private void writeDescriptor(IXml destXml) throws IOException {
		XmlUtil.write(destXml, new File(destFilePath), true, "AUTOMATICALLY GENERATED DEPLOYMENT DESCRIPTOR - DO NOT EDIT");
	}
	

	/**
	 * For testing locally
	 */
	public static void main(String[] args) {
		BaseDescriptorProcessor instance = new BaseDescriptorProcessor();
		
		String homedir = BSConfig.getHomedir();
		instance.setSourceFilePath(homedir + "/bin/deployment/standalone.web.xml");
		instance.setDestFilePath(homedir + "/web.xml");
		instance.setExtensionFilePath(homedir + "/bin/deployment/extensions/web/");

		// setup up webxmlstuff
		String[] elems = { 
			    "display-name", "description", "filter",  
			    "servlet", "servlet-mapping"  
				};
		String[] ignore = { "display-name", "description" };

		instance.orderedElementList = Arrays.asList(elems);


		instance.doNotCopyList = Arrays.asList(ignore);

		instance.execute();
		System.out.println("\n\n");
		
		instance = new BaseDescriptorProcessor();
		instance.setSourceFilePath(homedir + "/bin/deployment/portlet_base.standard286");
		instance.setDestFilePath(homedir + "/portlet.xml");
		instance.setExtensionFilePath(homedir + "/bin/deployment/extensions/portlet/");

		String[] pelems = { 
				"portlet", "custom-portlet-mode", "user-attribute", 
				"filter", "filter-mapping" };
 
		instance.orderedElementList = Arrays.asList(pelems);

		instance.execute();
	}
	
}
