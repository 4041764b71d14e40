/*
 * Exposes the class tree's package-children and class-member queries as XML-RPC methods, and hands
 * each call to the shared ClassTreeManager instance.
 */
package dorvizo.pi3000.framework.codetip;

import dorvizo.pi3000.framework.utility.StringCollection;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcMethod;

public class DynamicCodeParseService {
	
	@XmlRpcMethod(alias="framework.DynamicCodeParseService.getChildOfPkg")
	public StringCollection getChildOfPkg(String pkg){
		return ClassTreeManager.getInstance().getChildOfPkg(pkg);
	}
	
	@XmlRpcMethod(alias="framework.DynamicCodeParseService.getClassMetaData")
	public StringCollection getClassMetaData(String clsName){
		return ClassTreeManager.getInstance().getClassMetaData(clsName);
	}
}
