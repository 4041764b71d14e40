/*
 * Fills text templates in two passes. #key# markers are replaced from a context map, then $field$
 * markers from fields of the entity read by reflection. parseString renders every value: null
 * becomes an empty string, dates use DateUtil's long format and anything else uses toString.
 */
package dorvizo.pi3000.framework.audit;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import dorvizo.pi3000.framework.businessentity.BusinessEntity;
import dorvizo.pi3000.framework.utility.DateUtil;
import dorvizo.pi3000.framework.utility.StringUtil;

public class TemplateGenerator
{
	private String parseString(Object obj)
	{
		if(obj == null)
			return "";
		
		if(obj instanceof Date)
		{
			return DateUtil.formatLongtime((Date)obj);
		}
		
		return obj.toString();
	}
	
	public String parse(String p_template, HashMap<String, Object> p_context, BusinessEntity p_entity)
	{
		if(StringUtil.isNullOrEmpty(p_template))
			return "";
		
		if(p_context != null)
		{
			for(Map.Entry<String, Object> entry : p_context.entrySet())
			{
				// For example, "#user# saved" with user="bob" becomes "bob saved"; this pass runs
				// first, so a context value containing "$name$" is then filled by the entity pass.
				p_template = p_template.replace("#" + entry.getKey() + "#", parseString(entry.getValue()));
			}	
		}
		
		if(p_entity != null)
		{
			// Only fields declared on the entity's runtime class are seen, so a $field$ marker for
			// an inherited field stays in the text.
			Field[] fs = p_entity.getClass().getDeclaredFields();
			boolean wasAccessible = false;
			
			for(Field f : fs)
			{
				String key = "$" + f.getName() + "$";
				
				if(p_template.indexOf(key) >= 0)
				{
					wasAccessible = f.isAccessible();
					f.setAccessible(true);
					
					try
					{
						// If reading the field throws, the exception is swallowed and the marker
						// is left unchanged.
						p_template = p_template.replace(key, parseString(f.get(p_entity)));
					}
					catch(Exception e)
					{
						
					}
					
					f.setAccessible(wasAccessible);
				}
			}
		}
		
		return p_template;
	}
	
	public String parse(String p_template, HashMap<String, Object> p_context)
	{
		return parse(p_template, p_context, null);
	}
	
}
