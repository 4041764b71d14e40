/*
 * Looks up and deletes business entities through a BusinessEntityDALC created on each call for the
 * entity's runtime class; getInstance returns the instance held by SingletonObjectFactory.
 */
package dorvizo.pi3000.framework.cache;

import dorvizo.pi3000.framework.businessentity.BusinessEntity;
import dorvizo.pi3000.framework.dalc.BusinessEntityDALC;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.ormapping.ORMappingHelper;
import dorvizo.pi3000.framework.platform.SingletonObjectFactory;

public class BusinessEntityService {
	public static BusinessEntityService getInstance(){
		return (BusinessEntityService)SingletonObjectFactory.getInstance(BusinessEntityService.class);
	}
	
	/**
	 * Builds a new instance of the argument's class (which needs a no-argument constructor),
	 * copies only the key values into it and lets the DALC fill it; returns null when get reports
	 * no match.
	 */
	public BusinessEntity getEntity(BusinessEntity p_entity){
		BusinessEntityDALC dalc = new BusinessEntityDALC(p_entity.getClass());
		BusinessEntity entity = null;
		try {
			entity = p_entity.getClass().newInstance();
			
		} catch (Exception e) {
			throw new MWRuntimeException("创建"+p_entity.getClass().getName()+"实例出错!");
		} 
		ORMappingHelper.setEntityKey(entity, p_entity.getKey().getKeyStringMap());

		if (dalc.get(entity)) {
			return entity;
		} else {
			return null;
		}
	}
	
	public void deleteEntity(BusinessEntity p_entity){
		BusinessEntityDALC dalc = new BusinessEntityDALC(p_entity.getClass());
		dalc.delete(p_entity);
	}
}
