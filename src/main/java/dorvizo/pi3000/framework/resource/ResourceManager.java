/*
 * Loads resource.xml from the platform config directory and from the project directory into two
 * DOM documents, and looks up SQL text by id and database type. The constructor calls reload, so a
 * parse failure surfaces as ResourceException at construction. getDBSS checks the project document
 * first and falls back to the default one. A file that is absent leaves its document null, which
 * getDBSS skips.
 */
package dorvizo.pi3000.framework.resource;

import java.io.File;

import dorvizo.pi3000.framework.platform.ISingletonObject;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.platform.SingletonObjectFactory;

import org.dom4j.dom.DOMDocument;
import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.dom.DOMElement;
import org.dom4j.io.SAXReader;

public class ResourceManager implements ISingletonObject {
	public static final String RESOURCE_FILE_NAME = "resource.xml";

	public static ResourceManager getInstance() {
		return ( ResourceManager ) SingletonObjectFactory.getInstance( ResourceManager.class );
	}

	private DOMDocument defaultResourceDOM;
	private DOMDocument projectResourceDOM;

	public ResourceManager() {
		reload();
	}

	@Override
	public void load() {
	}

	public void reload() {
		defaultResourceDOM = null;
		projectResourceDOM = null;

		// The directory string is joined to the file name directly, so it must end with a path
		// separator.
		File defaultResourceFile = new File( Platform.getPlatform().getConfigDir() + RESOURCE_FILE_NAME );
		if( defaultResourceFile.exists() ) {
			try {
				SAXReader sr = new SAXReader();
				// external entities are not resolved
				sr.setFeature( "http://xml.org/sax/features/external-general-entities" , false );
				sr.setFeature( "http://xml.org/sax/features/external-parameter-entities" , false );
				// The DOM factory makes read return a DOMDocument, which the cast below relies on.
				sr.setDocumentFactory( new DOMDocumentFactory() );
				defaultResourceDOM = ( DOMDocument ) sr.read( defaultResourceFile );
			} catch ( Exception e ) {
				throw new ResourceException( "加载系统资源文件resource.xml失败。具体原因为：" + e.toString() );
			}
		}

		File projectResourceFile = new File( Platform.getPlatform().getProjectDir() + RESOURCE_FILE_NAME );
		if( projectResourceFile.exists() ) {
			try {
				SAXReader sr = new SAXReader();
				sr.setFeature( "http://xml.org/sax/features/external-general-entities" , false );
				sr.setFeature( "http://xml.org/sax/features/external-parameter-entities" , false );
				sr.setDocumentFactory( new DOMDocumentFactory() );
				projectResourceDOM = ( DOMDocument ) sr.read( projectResourceFile );
			} catch ( Exception e ) {
				throw new ResourceException( "加载工程自定义资源文件resource.xml失败。具体原因为：" + e.toString() );
			}
		}
	}

	public void unload() {
		defaultResourceDOM = null;
		projectResourceDOM = null;
	}

	/**
	 * 加载数据库脚本
	 * 
	 * @param  p_sqlId       在资源文件中定义的数据库脚本Id
	 * @param  p_dbmsType    目前数据库类型
	 * @return               数据库脚本
	 */
	public String getDBSS(String p_sqlId, String p_dbmsType) {
		// For id q1 and type Oracle this gives //resource/dbss/sql[@id="q1"]/oracle; the type is
		// lower-cased, so the child elements must be named in lower case.
		String xpath = String.format("//resource/dbss/sql[@id=\"%1$s\"]/%2$s", p_sqlId, p_dbmsType.toLowerCase());
		DOMElement sqlElement = null;
		if (projectResourceDOM != null)
			sqlElement = (DOMElement) projectResourceDOM.selectSingleNode(xpath);

		// The default file is consulted only when the project file is absent or has no matching
		// entry.
		if (sqlElement == null && defaultResourceDOM != null) {
			sqlElement = (DOMElement) defaultResourceDOM.selectSingleNode(xpath);
		}
		if (sqlElement == null) {
			throw new ResourceException(String.format("DBSS加载失败。资源文件中没有定义 id 为 %1$s ，数据库类型为 %2$s 的 SQL。",
					p_sqlId, p_dbmsType));
		}
		// Returns the element's text content as the SQL.
		return sqlElement.getText();
	}

}
