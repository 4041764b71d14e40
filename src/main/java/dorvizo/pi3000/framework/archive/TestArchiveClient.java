/*
 * Assembles a parameterized Oracle query joining workflow activity, process and work-item tables,
 * each qualified with the platform's model schema, and prints what AchvUtil.getTteSql returns for
 * it with false as the second argument, then prints AchvResourceManager.getAchvMode() three times;
 * nothing is run against a database here.
 */
package dorvizo.pi3000.framework.archive;

import dorvizo.pi3000.framework.archive.base.AchvResourceManager;
import dorvizo.pi3000.framework.platform.Platform;

public class TestArchiveClient {

	/**
	 * Read once when the class loads, so every table name in main gets the same schema prefix.
	 */
	private static String schema = Platform.getPlatform().getModelSchema();
	
	public static void main(String[] args) {
		// The decode calls keep only work items whose status is A or F; the text holds five ?
		// placeholders, which stay unbound because the query is only printed.
		String sql="select atvi.*, t.wi_isreserved as atvi_isreserved, t.wi_akind as atvi_akind"
			+" from " + schema + ".mwt_wf_atvi atvi,"
			+ "" + schema + ".mwt_wf_prci prci,"
			+"(select ai.atvi_id,wi.wi_isreserved,wi.wi_akind,wi.wi_dispidx,wi.user_id,wi.role_id"
			+" from " + schema + ".mwt_wf_atvi ai, "
			+ ""+schema + ".mwt_wf_wi wi"
			+" where ai.atvi_id = wi.atvi_id and decode(wi_status,'A','A','F','A',null)='A' and wi.user_id=?"
			+" union select ai.atvi_id,wi.wi_isreserved,wi.wi_akind,wi.wi_dispidx,wi.user_id,wi.role_id"
			+" from " + schema + ".mwt_wf_atvi ai," + ""+schema + ".mwt_wf_wi wi,"+schema+".mwt_sm_roleuser ru"
			+" where ai.atvi_id = wi.atvi_id and decode(wi_status,'A','A','F','A',null)='A' and wi.user_id is null and wi.role_id = ru.role_id"
			+" and ru.user_id=?) t"
			+" where atvi.atvi_id = t.atvi_id and atvi.prci_id = prci.prci_id"
			+" and prci.prcd_id = ?"
			+" and not exists (select 1 from "+schema+".mwt_wf_wi ww"
			+" where atvi_id = t.atvi_id and wi_dispidx > t.wi_dispidx"
			+" and decode(wi_status,'A','A','F','A',null)='A'"
			+" and (user_id = ? or (user_id is null and exists (select 1 from "+schema+".mwt_sm_roleuser"
			+" where ww.role_id = role_id and user_id = ?))))"
			+" order by atvi.atvi_ctime desc";
		System.out.println(AchvUtil.getTteSql(sql,false));
		
		System.out.println(AchvResourceManager.getAchvMode());
		System.out.println(AchvResourceManager.getAchvMode());
		System.out.println(AchvResourceManager.getAchvMode());
	}

}
