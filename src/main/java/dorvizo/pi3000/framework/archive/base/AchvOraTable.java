/*
 * Archives a single table by moving the rows that match its filter into a same-named table in the
 * archive schema, batch by batch. archiveExecute creates the empty archive copy if needed and
 * drops its indexes while keeping their DDL. It then ensures a temp table for staging rowids,
 * counts the matching rows and gives each batch its own transaction on the archive connection,
 * before replaying the index DDL. createTotalView shows source and archive rows together as one
 * union-all view for the monitoring user. The setters upper-case names and the filter outside
 * quotes, so all SQL built here uses those normalized values.
 */
package dorvizo.pi3000.framework.archive.base;

import java.util.ArrayList;

import dorvizo.pi3000.framework.archive.AchvUtil;
import dorvizo.pi3000.framework.archive.ArchiveServiceFactory;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.StringUtil;

/**
 * 表归档对象，Oracle版本<br>
 * 可通过表名和过滤语句对指定的表进行归档，使用时无需调用构造函数传参<br>
 * 可通过setter方法初始化或者通过带参数的构造函数初始化<br>
 */
public class AchvOraTable implements IAchvTable{
	private String schemeName;		//所属库schame
	private String tableName;		//表名
	private String filterStr;		//过滤条件，不写where，不写分号。
									//例如：要归档某个时间以前的数据，则写创建时间<'2011-01-21'
	private String clsID;			//双击行所打开的类
	private int weight;				//表在级联归档中的权重，权重越大的优先级越高，越先启动归档，权重相同时按之前的顺位归档
	private IDataAccessService dataAccessServices;
	
	/**
	 * 无参构造函数<br>
	 * 通过setter方法直接设置表名等信息
	 */
	public AchvOraTable(){
		// Every constructor ends in the three-argument one, which uses the setters, so empty names
		// stay empty, the filter becomes (1=1) and the weight starts at 1.
		this("","","");
	}
	
	/**
	 * 带参构造函数
	 * @param p_schmeName 库名
	 * @param p_tblName 表名
	 */
	public AchvOraTable(String p_schmeName,String p_tblName){
		this(p_schmeName,p_tblName,"");
	}
	
	/**
	 * 带参构造函数
	 * @param p_schmeName 库名
	 * @param p_tblName 表名
	 * @param p_filter 过滤语句
	 */
	public AchvOraTable(String p_schmeName,String p_tblName,String p_filter){
		this.setSchemeName(p_schmeName);
		this.setTableName(p_tblName);
		this.setFilterStr(p_filter);
		this.weight = 1;
	}	
	
	/**
	 * 表归档执行方法，Oracle版本<br>
	 * 将归档数据保存在同名表当中，结构与原表一致
	 */
	public boolean archiveExecute(){
		boolean isRollback = false;										//事务状态设置
		boolean isFailed = false;										//是否有批次失败
		
		if(StringUtil.isNullOrEmpty(this.getFilterStr()))				//若过滤条件为空
			this.filterStr = "1=1";										//过滤条件默认为1=1
		// Used only for the count below; the loop replaces it with the batch selection.
		String fromClause = " from "+this.getSchemeName()+"."+this.getTableName()+" where ("+this.getFilterStr()+")";
		String achvSchemeName = AchvResourceManager.getAchvSchemeName();					//归档库的库名
		ArrayList<String> createIndxSQLs = new ArrayList<String>();							//定义索引sql集合
		if(!AchvUtil.ifExistTable(achvSchemeName,this.getTableName())){							//归档库中不存在对应表，则创建归档表
			String sql = "create table "+achvSchemeName+"."+this.getTableName()+" as select * from "+this.getSchemeName()+"."+this.getTableName()+" where (1=2)";
			this.getDataAccessService().executeNonQuery(sql);		//创建归档表，归档表结构和原表一致，但是不采用complete，因此不带任何索引，利于提升效率
		}
		// Replaces the empty list with the DDL of the removed indexes, to be replayed after the
		// batches.
		createIndxSQLs = AchvUtil.removeIndexesAndGetDDLs(this.getSchemeName(),achvSchemeName,this.getTableName());
			//删除归档库的索引，对表作数据转移操作时如带索引会严重降低效率
		String gtTblName = AchvResourceManager.getGlobalTempPreName()+this.getTableName();
			//全局临时表表名规则:关键字+主表表名。目的是全局临时表只服务于当前表的归档，因此随主表表名变化
		if(!AchvUtil.ifExistTable(this.getSchemeName(),gtTblName)){							//不存在对应的全局临时表则创建
			// ON COMMIT DELETE ROWS empties the staged rowids at each commit, so batches never see
			// each other's rowids.
			String sql = "CREATE GLOBAL TEMPORARY TABLE "+this.getSchemeName()+"."+gtTblName+" (R_ID VARCHAR2(18)) ON COMMIT DELETE ROWS";
			this.getDataAccessService().executeNonQuery(sql);	//创建全局临时表，字段只有主键，提交方式为：delete rows
		}
		
		String sql = "select count(*) "+fromClause;					//查询当前归档表下满足过滤条件的数据数量
		DataTable dt = this.getDataAccessService().executeQuery(sql);	
		// Example: 450 matching rows with a batch size of 200 gives 450/200+1 = 3 passes, moving
		// 200, 200 and 50 rows.
		int rowCount = (Integer)dt.getRow(0).getValue(0);						//主表未归档前共有几条数据，准备按批归档
		int secCount = AchvResourceManager.getSectCount();				//归档分批大小
		IDataAccessService ds = AchvResourceManager.getDataAccessServices();	//归档数据库连接对象
	
		// Read once and used on both sides of the insert, so the copy matches column for column.
		String colNames = AchvUtil.getColNamesByTabName(this.getSchemeName(),this.getTableName());
		// Same batching as in the group: rowCount/secCount+1 passes of up to secCount rows each, always
		// taken from the front by rowid order because archived rows are deleted.
		for(int i = 0;i<=rowCount/secCount;i++){
			int min = i*secCount;
			int max = (i+1)*secCount;
			isRollback = false;									//每次执行都将事务状态复位
			ds.beginTrans();									//开启新事务
			try{
				// Rebuilt on every pass from the rows that still match; only those numbered 1 to
				// secCount by rownum are taken.
				fromClause = " from (select rownum as n, rowid as rid, t.* from "
					+this.getSchemeName()+"."+this.getTableName()+" t where ("+this.getFilterStr()+") order by rowid)"
					+" where n>0 and n<="+String.valueOf(secCount);
		
				sql = "insert into "+achvSchemeName+"."+this.getTableName()
					+"("+colNames+") select "+colNames+fromClause;
				ds.executeNonQuery(sql);			//在主表中的归档操作
				
				// Stages the rowids of that same selection so the delete below removes only the
				// copied rows.
				sql = "insert into "+this.getSchemeName()+"."+gtTblName+" select rid "+fromClause;
				ds.executeNonQuery(sql);			//查询出来按批取出的rowid
					
				sql = "delete "+this.getSchemeName()+"."+this.getTableName()+" where rowid in (select r_id from "+this.getSchemeName()+"."+gtTblName+")";
				ds.executeNonQuery(sql);			//按rowid删除主表中的数据
				isRollback = false;					//提交事务
			}
			catch(Exception e){
				// The batch is rolled back in finally, and the loop still runs the remaining
				// passes.
				isRollback = true;
				isFailed = true;
				AchvUtil.exportErrorMsg("归档操作失败，表名为["+this.getSchemeName()+"."+this.getTableName()
					+"]，"+"从第"+min+"条"+"到第"+max+"条。错误原因为["+e.getMessage()+"]");
			}
			finally{
				if(isRollback)
					ds.rollback();
				else{
					// Committing also clears the staged rowids.
					ds.commit();
					AchvUtil.exportInfo("归档操作成功，表名为["+this.getSchemeName()+"."+this.getTableName()
						+"]，"+"从第"+min+"条"+"到第"+max+"条");
				}
			}
		}
		
		// Unlike the group version, statements run without a duplicate check, in the order
		// removeIndexesAndGetDDLs returned them.
		for(String cs : createIndxSQLs){						//按顺序创建索引
			AchvUtil.exportInfo("准备创建索引，sql语句为["+cs+"]");
			this.getDataAccessService().executeNonQuery(cs);	//创建当前索引
			AchvUtil.exportInfo("索引创建完毕");
		}
		
		// Reports false if any batch failed. The indexes are rebuilt even if a batch failed.
		return !isFailed;
	}
	
	/**
	 * 创建全局归档视图<br>
	 * 方便监控端能查询到归档后的位置（原表+归档表）
	 */
	public void createTotalView(){
		// Declared outside the try so the error message can show the statement; it is still empty
		// if the failure comes before it is built.
		String sql = "";
		try{
			String tteUserName = AchvResourceManager.getTteUserName();//从资源管理器获取监控端配置的数据库连接用户名
			// An existing view is left as it is; errors are logged and swallowed, so callers never
			// see them.
			if(!AchvUtil.ifExistView(tteUserName,this.getTableName())){//判断视图是否存在，若不存在则创建之
				sql = "create or replace view "+tteUserName+"."+this.getTableName()
				+" as (select * from "+this.getSchemeName()+"."+this.getTableName()
				+" union  all select * from "+AchvResourceManager.getAchvSchemeName()+"."+this.getTableName()+")";
			
				this.getDataAccessService().executeNonQuery(sql);	//执行创建全局视图的DDL语句
				AchvUtil.exportInfo("创建全局视图成功，视图名为["+tteUserName+"."+this.getTableName()+"]");
			}
		}
		catch(Exception e){
			AchvUtil.exportErrorMsg("创建全局视图失败，sql语句为："+sql+"。错误原因为["+e.getMessage()+"]");
		}
	}
	
	//getters and setters
	public void setTableName(String tableName) {
		// Null or empty names are stored as given; any other name is upper-cased.
		if(!StringUtil.isNullOrEmpty(tableName))
			this.tableName = tableName.toUpperCase();
		else
			this.tableName = tableName;
	}
	public String getTableName() {
		return tableName;
	}
	public void setClsID(String clsID) {
		this.clsID = clsID;
	}
	public String getClsID() {
		return clsID;
	}
	public void setFilterStr(String filterStr) {
		// Null or empty input becomes (1=1), so the stored filter is never null or empty.
		if(StringUtil.isNullOrEmpty(filterStr))
			filterStr = "(1=1)";
		// The filter is upper-cased outside its quoted string literals, which keep their case.
		String[] parts = filterStr.split("'", -1);
		for(int i = 0;i<parts.length;i+=2)
			parts[i] = parts[i].toUpperCase();
		this.filterStr = String.join("'", parts);
	}
	public String getFilterStr() {
		return filterStr;
	}
	public void setSchemeName(String schemeName) {
		if(!StringUtil.isNullOrEmpty(schemeName))
			this.schemeName = schemeName.toUpperCase();
		else
			this.schemeName = schemeName;
	}
	public String getSchemeName() {
		return schemeName;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	public int getWeight() {
		return weight;
	}
	public IDataAccessService getDataAccessService(){
		// Created on first call and reused afterwards.
		if(dataAccessServices == null){
			dataAccessServices = AchvResourceManager.getDataAccessServices();	//新建数据操作对象，这里以默认的连接信息为准
		}
		return dataAccessServices;
	}
	
	/**
	 * Gathers a table and its child tables, then lists them by weight from highest down to 1.
	 */
	public static void main(String[] args){
		ArrayList<IAchvTable> tbls = new ArrayList<IAchvTable>();
		
		IAchvTable tbl = ArchiveServiceFactory.getSingleton().getAchvTable(Platform.getPlatform().getModelSchema(),"MWT_WF_prcd");
		tbls.add(tbl);
		AchvUtil.getChildTbls(tbl,tbls);
		// Starts at 1, so the ordering loop below runs at least once.
		int iHeight = 1;
		for(IAchvTable t : tbls){
			if(iHeight < t.getWeight())
				iHeight = t.getWeight();
		}
		ArrayList<AchvOraTable> temp = (ArrayList<AchvOraTable>)tbls.clone();
		tbls.clear();
		while(iHeight > 0){
			// Within one weight, tables are taken from the end of the gathered list; example:
			// weights 1, 2, 2 at positions 0 to 2 give the order 2, 1, 0. Tables of weight 0 or
			// less never match and drop out.
			for(int i = temp.size()-1 ; i>=0;i--){
				if(temp.get(i).getWeight()==iHeight)
					tbls.add(temp.get(i));
			}
			iHeight--;
		}
		for(IAchvTable t : tbls){
			System.out.println(t.getSchemeName()+"."+t.getTableName()+", 权重为："+t.getWeight());
			System.out.println("过滤条件为："+t.getFilterStr());
		}
		System.out.println("ok");
	}
}
