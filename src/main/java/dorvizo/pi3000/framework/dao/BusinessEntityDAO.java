/*
 * Generic data access for business entities. Each write method asks ORMappingHelper for an SQL
 * statement plus bound parameters, runs it through the data access service, and then writes an
 * audit entry with an action code: "A" for add, "U" for update, "D" for delete. Reads build their
 * select statements the same way and fill entities from the returned rows. Before each query the
 * reads copy this DAO's archive-query flag onto the service, but only when the service implements
 * IAchvDataAccess.
 */
package dorvizo.pi3000.framework.dao;

import dorvizo.pi3000.framework.archive.base.IAchvDataAccess;
import dorvizo.pi3000.framework.audit.ModelLoggedHandler;
import dorvizo.pi3000.framework.businessentity.BusinessEntity;
import dorvizo.pi3000.framework.businessentity.BusinessEntityCollection;
import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.ormapping.Condition;
import dorvizo.pi3000.framework.ormapping.ORMappingHelper;
import dorvizo.pi3000.framework.ormapping.Order;

public class BusinessEntityDAO<T extends BusinessEntity> implements IAchvDataAccess {
	/**
	 * Each DAO gets its service from the factory at construction, and every statement in this
	 * class goes through it.
	 */
	protected IDataAccessService dataAccessService  = DataAccessServiceFactory.create();
	/**
	 * Raw class used to create one entity per row in the condition query, so it needs a
	 * no-argument constructor that newInstance can call.
	 */
	protected Class entityClass;
	
	/**
	 * 是否查询TTE表（归档库）
	 */
	private boolean needQueryTTE;
	
	/**
	 * Archive querying starts off; callers switch it on with setNeedQueryTTE before reading.
	 */
	public BusinessEntityDAO(Class p_entityClass) {
		this.entityClass = p_entityClass;
		this.needQueryTTE = false;
	}
	
	public Class getEntityClass(){
		return this.entityClass;
	}
	
	@Override
	public boolean isNeedQueryTTE() {
		return needQueryTTE;
	}
	
	@Override
	public void setNeedQueryTTE(boolean needQueryTTE) {
		this.needQueryTTE = needQueryTTE;
	}
	
	/**
	 * The audit entry is written only after executeNonQuery returns, so a statement that throws
	 * leaves no log entry; the service's result is returned unchanged.
	 */
	public int add(T p_entity) {
		DataParameterCollection params = new DataParameterCollection();
		
		String sql = ORMappingHelper.getInsertStatement(p_entity, params);
		int result = dataAccessService.executeNonQuery(sql, params);
		
		new ModelLoggedHandler().insertLog(p_entity, "A");
		
		return result;
	}
	
	/**
	 * Loads the entity in place from a select built out of the entity itself, and copies only the
	 * first returned row into it; with no matching row it returns false and does not touch the
	 * entity.
	 */
	public boolean get(T p_entity) {
		DataParameterCollection params = new DataParameterCollection();
		
		String sql = ORMappingHelper.getSelectStatement(p_entity, params);
		
		// The flag is copied on every read rather than once, so a later setNeedQueryTTE call takes
		// effect on the next query.
		if(dataAccessService instanceof IAchvDataAccess){
			((IAchvDataAccess)dataAccessService).setNeedQueryTTE(this.isNeedQueryTTE());
		}
		
		DataTable dt = dataAccessService.executeQuery(sql, params);
		
		if (dt.getRows().size() == 0){
			return false;
		}
		
		p_entity.fromDataRow(dt.getRow(0));
		return true;
	}
	
	/**
	 * Appends " where " only when the condition renders non-empty SQL, so a null condition returns
	 * every row; if two orders render as X and Y the statement ends in " order by X, Y".
	 */
	public BusinessEntityCollection get(Condition p_condition, Order ...p_orders) {
		BusinessEntityCollection entities = new BusinessEntityCollection();
		
		DataParameterCollection params = new DataParameterCollection();
		
		String sql = ORMappingHelper.getSelectAllStatement(this.entityClass);
		
		String conditionClause = "";
		// The condition writes its bound values into params, the same collection later passed to
		// executeQuery.
		if (p_condition != null)
			conditionClause = p_condition.toSQL(params);
		
		if (!conditionClause.equals("")){
			sql += " where " + conditionClause;
		}
		
		if (p_orders != null && p_orders.length > 0) {
			String orderClause = "";
			for (int i = 0; i < p_orders.length; i++) {
				if (!orderClause.equals(""))
					orderClause += ", ";
				orderClause += p_orders[i].toSQL();
			}

			if (!orderClause.equals(""))
				sql += " order by " + orderClause;
		}
		
		if(dataAccessService instanceof IAchvDataAccess){
			((IAchvDataAccess)dataAccessService).setNeedQueryTTE(this.isNeedQueryTTE());
		}
		
		DataTable dt = dataAccessService.executeQuery(sql, params);
		
		for (DataRow row : dt.getRows()) {
			T entity;
			try {
				// A failed instantiation or fromDataRow call on any row aborts the whole result
				// with an MWRuntimeException naming the entity class.
				entity = (T) entityClass.newInstance();
				entity.fromDataRow(row);
				entities.add(entity);
			} catch (Exception e) {
				throw new MWRuntimeException(String.format("业务实体[%1$s]实例化失败。", this.entityClass.getName()), e);
			} 
		}
		
		return entities;
	}
	
	public BusinessEntityCollection get(Condition p_condition) {
		// An empty order array means no order by clause is added.
		return this.get(p_condition, new Order[0]);
	}
	
	/**
	 * Same sequence as add: statement, execute, then an audit entry with code "U".
	 */
	public int update(T p_entity) {
		DataParameterCollection params = new DataParameterCollection();
		
		String sql = ORMappingHelper.getUpdateStatement(p_entity, params);
		int result = dataAccessService.executeNonQuery(sql, params);
		
		new ModelLoggedHandler().insertLog(p_entity, "U");
		
		return result;
	}
	
	/**
	 * Same sequence as add, logging with code "D" after the delete statement has run.
	 */
	public int delete(T p_entity) {
		DataParameterCollection params = new DataParameterCollection();
		
		String sql = ORMappingHelper.getDeleteStatement(p_entity, params);
		int result = dataAccessService.executeNonQuery(sql, params);
		
		new ModelLoggedHandler().insertLog(p_entity, "D");
		
		return result;
	}
}
