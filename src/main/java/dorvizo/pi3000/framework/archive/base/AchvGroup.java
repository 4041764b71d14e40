/*
 * Loads the tables of one archive group from MWT_RT_ACHVTABDEF when constructed and moves their
 * filtered rows into same-named tables in the archive schema. archiveOraExecute makes sure each
 * archive table exists and strips its indexes while keeping their DDL. It then counts the main
 * table's matching rows and runs one transaction per batch, copying and deleting rows for every
 * table in list order. After all batches it replays each distinct index statement once and asks
 * every table to build its combined view. The constructor's descending ACHVTAB_SN order decides
 * both processing order and which table counts as main.
 */
package dorvizo.pi3000.framework.archive.base;

import java.sql.Types;
import java.util.ArrayList;

import dorvizo.pi3000.framework.archive.AchvUtil;
import dorvizo.pi3000.framework.archive.ArchiveServiceFactory;
import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.StringUtil;

/**
 * 表组对象<br>
 * 负责组织一组表，并构造归档关系，之后将对这些表组进行级联归档<br>
 */
public class AchvGroup{
	private String groupID;
	/**
	 * Held in descending ACHVTAB_SN order by the constructor; archiveOraExecute treats the last
	 * element as the main table.
	 */
	private ArrayList<IAchvTable> tables;
	/**
	 * Filled lazily by getDataAccessService and used for DDL and the row count, while the batch
	 * moves go through a service fetched separately from AchvResourceManager.
	 */
	private IDataAccessService dataAccessServices;
	
	/**
	 * 表组对象构造函数
	 * @param p_groupID <br>表级联ID<br>
	 */
	public AchvGroup(String p_groupID){
		this.groupID = p_groupID;
		this.tables = new ArrayList<IAchvTable>();
	
		//操作对象表归档
		String sql = "select * from "+Platform.getPlatform().getModelSchema()+".MWT_RT_ACHVTABDEF where ACHVTAB_GROUPID=? order by ACHVTAB_SN desc";
		DataParameterCollection params = new DataParameterCollection();
		DataParameter param = new DataParameter();
		// groupID is assigned above, so the getter already returns the constructor argument for
		// the single placeholder.
		param.setValue(this.getGroupID());
		param.setDataType(Types.VARCHAR);
		params.add(param);
		
		DataTable dt = this.getDataAccessService().executeQuery(sql,params);
		for(DataRow row : dt.getRows()){
			IAchvTable tbl = ArchiveServiceFactory.getSingleton().getAchvTable();
			tbl.setSchemeName((String)row.getValue("ACHVTAB_SCM"));
			tbl.setTableName((String)row.getValue("ACHVTAB_NAME"));
			// The cast unboxes into setWeight(int), so a null ACHVTAB_SN throws
			// NullPointerException here.
			tbl.setWeight((Integer)row.getValue("ACHVTAB_SN"));
			if(row.getValue("ACHVTAB_FILT")!=null)
				tbl.setFilterStr((String)row.getValue("ACHVTAB_FILT"));
			this.getTables().add(tbl);
		}
	}
	
	/**
	 * 执行表级联归档，ORACLE版本
	 * @return 	false归档失败/true归档成功
	 */
	public boolean archiveOraExecute(){
		boolean isRollback = false;
		boolean isFailed = false;
		// An empty group skips all work and reports success.
		if(tables.size()>0){
			String achvSchemeName = AchvResourceManager.getAchvSchemeName();
			ArrayList<String> createIndxSQLs = new ArrayList<String>();
			for(IAchvTable tbl : this.tables){								//循环表，完成归档结构的准备及索引的移除和记录
				if(!AchvUtil.ifExistTable(achvSchemeName,tbl.getTableName())){
					// The always-false where (1=2) copies the column layout without any rows.
					String s = "create table "+achvSchemeName+"."+tbl.getTableName()+" as select * from "+tbl.getSchemeName()+"."+tbl.getTableName()+" where (1=2)";
					this.getDataAccessService().executeNonQuery(s);
					//处理oracle触发器
					s = new StringBuilder().append("create or replace trigger ")
						.append(tbl.getTableName()).append("_ddltrg before alter or drop or truncate on SCHEMA ")
						.append("begin if (sys.dictionary_obj_owner = '").append(tbl.getSchemeName())
						.append("') and (sys.dictionary_obj_name = '").append(tbl.getTableName())
						.append("') then raise_application_error(-10001, '禁止手工修改[")
						.append(tbl.getSchemeName()).append(".").append(tbl.getTableName())
						.append("]表结构，请用升级工具打数据库脚本补丁！'); end if; end mwt_wf_wi_ddltrg;").toString();
					this.getDataAccessService().executeNonQuery(s);
				}
				// Indexes are dropped before the moves; their DDL is gathered across all tables
				// and replayed after the batches.
				ArrayList<String> ss = AchvUtil.removeIndexesAndGetDDLs(tbl.getSchemeName(),achvSchemeName,tbl.getTableName());
				createIndxSQLs.addAll(ss);
			}
			
			IAchvTable mainTbl = this.tables.get(this.tables.size()-1);		//拿出主表
			String sql = "select count(*) from "+mainTbl.getSchemeName()+"."+mainTbl.getTableName()+" where ("+mainTbl.getFilterStr()+")";
			DataTable dt = this.getDataAccessService().executeQuery(sql);							//找到主表共有几条数据，准备按批归档
			int rowCount = (Integer)dt.getRow(0).getValue(0);
			int secCount = AchvResourceManager.getSectCount();								//归档分批大小
			IDataAccessService ds = AchvResourceManager.getDataAccessServices();					//归档数据库连接对象
			String gtTblName = AchvResourceManager.getGlobalTempPreName()+mainTbl.getTableName();	//全局临时表表名
			if(!AchvUtil.ifExistTable(mainTbl.getSchemeName(),gtTblName)){							//不存在对应的全局临时表则创建
				// ON COMMIT DELETE ROWS empties the staged rowids at each commit, so every batch
				// starts with an empty temp table.
				String s = "CREATE GLOBAL TEMPORARY TABLE "+mainTbl.getSchemeName()+"."+gtTblName+" (R_ID VARCHAR2(18)) ON COMMIT DELETE ROWS";
				this.getDataAccessService().executeNonQuery(s);	//创建全局临时表，字段只有主键，提交方式为：delete rows
			}
			
			// Example: 2500 matching rows with a batch size of 1000 gives 2500/1000+1 = 3 passes;
			// exactly 2000 rows also gives 3, the last finding nothing to move. A batch size of 0
			// throws ArithmeticException here.
			for(int i = 0;i<=rowCount/secCount;i++){
				// min and max only label the log messages; the SQL always takes from the front of
				// the remaining rows.
				int min = i*secCount;
				int max = (i+1)*secCount;
				// Reset on every pass, so each batch commits or rolls back on its own; a failed batch
				// is remembered in isFailed for the return value.
				isRollback = false;
				ds.beginTrans();										//开启新事务
				try{
					for(IAchvTable tbl : this.tables){					//循环表进行归档操作
						String colNames = AchvUtil.getColNamesByTabName(tbl.getSchemeName(),tbl.getTableName());
						// Here :MIN always becomes 0 and :MAX the batch size rather than min and
						// max, since each pass deletes what it copied and the next batch again
						// starts at the front.
						if(tbl.getWeight()>1){							//当权重大于1时，直接用过滤条件作归档sql
							String fStr = tbl.getFilterStr();
							fStr = StringUtil.replace(fStr, ":MIN", "0");
							fStr = StringUtil.replace(fStr, ":MAX", String.valueOf(secCount));
							sql = "insert into "+achvSchemeName+"."+tbl.getTableName()+"("+colNames+") select "+colNames
							+" from "+tbl.getSchemeName()+"."+tbl.getTableName()+" where ("+fStr+")";
							ds.executeNonQuery(sql);
							
							sql = "delete "+tbl.getSchemeName()+"."+tbl.getTableName()+" where ("+fStr+")";
							ds.executeNonQuery(sql);
						}
						else{											//当权重等于1时，必须采用rowid模式归档
							// Numbers the filtered rows with rownum and keeps those numbered 1 to
							// secCount; the same text serves the insert and the rowid staging, so
							// both see one selection.
							String fromClause = " from (select rownum as n, rowid as rid, t.* from "
							+tbl.getSchemeName()+"."+tbl.getTableName()+" t where ("+tbl.getFilterStr()+") order by rowid)"
							+" where n>0 and n<="+String.valueOf(secCount);
							sql = "insert into "+achvSchemeName+"."+tbl.getTableName()
							+"("+colNames+") select "+colNames+fromClause;
							ds.executeNonQuery(sql);			//在主表中的归档操作
							
							// Stages the rowids of that selection so the delete below removes only
							// the rows just copied.
							sql = "insert into "+tbl.getSchemeName()+"."+gtTblName+" select rid "+fromClause;
							ds.executeNonQuery(sql);			//查询出来按批取出的rowid
							
							sql = "delete "+tbl.getSchemeName()+"."+tbl.getTableName()+" where rowid in (select r_id from "+tbl.getSchemeName()+"."+gtTblName+")";
							ds.executeNonQuery(sql);			//按rowid删除主表中的数据
						}
					}
				}
				catch(Exception e){
					// The failed batch is rolled back in finally and the loop goes on with the
					// next pass.
					isRollback = true;
					isFailed = true;
					AchvUtil.exportErrorMsg("归档操作失败，主表表名为["+mainTbl.getSchemeName()+"."+mainTbl.getTableName()
						+"]，"+"从第"+min+"条"+"到第"+max+"条。错误原因为["+e.getMessage()+"]");
				}
				finally{
					if(isRollback)
						ds.rollback();
					else{
						// Committing also clears the staged rowids.
						ds.commit();
						AchvUtil.exportInfo("归档操作成功，主表表名为["+mainTbl.getSchemeName()+"."+mainTbl.getTableName()
							+"]，"+"从第"+min+"条"+"到第"+max+"条");
					}
				}
			}
			
			// Index DDL is compared case-insensitively, so a statement gathered more than once
			// runs only the first time.
			ArrayList<String> executedSQL = new ArrayList<String>();
			for(String s : createIndxSQLs){							//按顺序创建索引
				boolean flag = true;
				for(String cs : executedSQL){						//在已经创建的索引sql列表中查找当前sql是否被创建过
					if(StringUtil.equalsIgnoreCase(cs, s)){			//若创建过将flag值置为false
						flag = false;
						break;
					}
				}
				if(flag){
					AchvUtil.exportInfo("准备创建索引，sql语句为["+s+"]");
					// Index creation goes through the default service, not the batch connection
					// ds.
					this.getDataAccessService().executeNonQuery(s);	//未创建过，创建当前索引
					executedSQL.add(s);
					AchvUtil.exportInfo("索引创建完毕");
				}
			}
			
			// Views are built once per table, after the indexes are restored.
			for(IAchvTable tbl : this.tables){						//循环表，完成归档总体视图的创建
				tbl.createTotalView();
			}
		}
		
		// True only when every batch committed.
		return !isFailed;
	}
	
	/**
	 * Delegates to the Oracle path, the only one shown.
	 */
	public boolean archiveExecute(){
		return archiveOraExecute();
	}
	
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public String getGroupID() {
		return groupID;
	}

	public void setTables(ArrayList<IAchvTable> tables) {
		this.tables = tables;
	}

	public ArrayList<IAchvTable> getTables() {
		return tables;
	}
	
	/**
	 * Created on first call and reused for later calls on this group.
	 */
	public IDataAccessService getDataAccessService(){
		if(dataAccessServices == null){
			dataAccessServices = AchvResourceManager.getDataAccessServices();	//新建数据操作对象，这里以默认的连接信息为准
		}
		return dataAccessServices;
	}
}
