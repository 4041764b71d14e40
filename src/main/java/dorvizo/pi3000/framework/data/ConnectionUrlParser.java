/*
 * Turns a framework connection string of the form prefix//key=value;key=value into a DbmsType, a
 * JDBC driver class name and a driver-specific URL, and exposes pool, data-source and credential
 * settings from the same properties. parse is the entry point: it trims and stores the string,
 * fills the uppercase-keyed property map, resolves the DBMS type from the prefix, and then, unless
 * DATASOURCE is present, calls one mapTo method that writes driverClassName and
 * nativeConnectionUrl. Every getter reads that shared map, so results reflect the last parse call.
 * Missing required properties raise MissConnectionPropertyException, and malformed strings raise
 * InvalidConnectionUrlException.
 */
package dorvizo.pi3000.framework.data;

import java.util.HashMap;
import java.util.Vector;

import dorvizo.pi3000.framework.utility.EncrpytionUtil;
import dorvizo.pi3000.framework.utility.StringUtil;

public class ConnectionUrlParser {
	private String connectionUrl;
	private DbmsType dbmsType;
	private String driverClassName;
	private String nativeConnectionUrl;
	private HashMap<String, String> cnntProps;

	/**
	 * Builds a thin-driver URL with an inline descriptor, e.g.
	 * USER=u;PASSWORD=p;SERVER=h1:1521,h2:1521;DATABASE=svc gives
	 * jdbc:oracle:thin:u/p@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=h1)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=h2)(PORT=1521)))(LOAD_BALANCE=yes)(FAILOVER=yes)(CONNECT_DATA=(SERVICE_NAME=svc))).
	 * Properties are checked in the order USER, PASSWORD, SERVER, DATABASE, and the first one
	 * missing is named in the exception.
	 */
	private void mapToOracleThinConnectionUrl() {
		// The driver class is assigned before any check, here and in the other mapTo methods, so a
		// missing-property exception can report it.
		this.driverClassName = "oracle.jdbc.driver.OracleDriver";
		this.nativeConnectionUrl = "jdbc:oracle:thin:";
		if (this.cnntProps.containsKey("USER")) {
			this.nativeConnectionUrl += this.getUserName() + "/";
			if (this.cnntProps.containsKey("PASSWORD")) {
				// Goes through getPassword, so a stored value carrying the encryption suffix is
				// decrypted before it is placed in the URL.
				this.nativeConnectionUrl += this.getPassword() + "@";
				String tns = "(DESCRIPTION=(ADDRESS_LIST=%1$s%2$s)%3$s)";
				String addressList = "";
				String racSetting = "(LOAD_BALANCE=yes)(FAILOVER=yes)";
				String cnntData = "";
				if (!this.cnntProps.containsKey("SERVER")) {
					throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "SERVER");
				}
				Vector<ServerUrlPort> serverUrlPorts = this.getServerUrlPorts();
				for (ServerUrlPort serverUrlPort : serverUrlPorts) {
					addressList += String.format("(ADDRESS=(PROTOCOL=TCP)(HOST=%1$s)(PORT=%2$s))",
							serverUrlPort.getUrl(), serverUrlPort.getPort());
				}
				// With a single address the load-balance and failover flags are dropped, leaving
				// (ADDRESS_LIST=...)(CONNECT_DATA=...) inside the descriptor.
				if (serverUrlPorts.size() == 1) {
					racSetting = "";
				}
				if (!this.cnntProps.containsKey("DATABASE")) {
					throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "DATABASE");
				}
				cnntData = String.format("(CONNECT_DATA=(SERVICE_NAME=%1$s))", this.getDatabaseName());
				this.nativeConnectionUrl += String.format(tns,
						addressList, racSetting, cnntData);
			} else {
				throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "PASSWORD");
			}
		} else {
			throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "USER");
		}
	}

	/**
	 * Passes SERVER through unsplit, so SERVER=h1:1521;DATABASE=svc yields the prefix followed by
	 * h1:1521;ServiceName=svc;.
	 */
	private void mapToOracleConnectionUrl() {
		this.driverClassName = "com.ddtek.jdbc.oracle.OracleDriver";
		this.nativeConnectionUrl = "jdbc:datadirect:oracle://";
		if (this.cnntProps.containsKey("SERVER")) {
			this.nativeConnectionUrl += this.cnntProps.get("SERVER") + ";";
			if (this.cnntProps.containsKey("DATABASE")) {
				this.nativeConnectionUrl += "ServiceName=" + this.cnntProps.get("DATABASE") + ";";
			} else {
				throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "DATABASE");
			}
		} else {
			throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "SERVER");
		}
	}

	private void mapToDB2ConnectionUrl() {
		this.driverClassName = "com.ibm.db2.jcc.DB2Driver";
		this.nativeConnectionUrl = "jdbc:db2://";
		if (this.cnntProps.containsKey("SERVER")) {
			this.nativeConnectionUrl += this.getServerName() + "/";
			if (this.cnntProps.containsKey("DATABASE")) {
				this.nativeConnectionUrl += this.getDatabaseName();
			} else {
				throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "DATABASE");
			}
		} else {
			throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "SERVER");
		}
	}

	private void mapToSqlServerConnectionUrl() {
		String ver = null;
		// Any VERSION value, whatever its content, selects the second driver and its host/database
		// URL form; without VERSION the ;DataBaseName=...; form is used.
		if (this.cnntProps.containsKey("VERSION")) {
			ver = this.cnntProps.get("VERSION");
		}

		if (ver == null) {
			this.driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			this.nativeConnectionUrl = "jdbc:sqlserver://";
			if (this.cnntProps.containsKey("SERVER")) {
				this.nativeConnectionUrl = this.nativeConnectionUrl + this.getServerName() + ";";
				this.nativeConnectionUrl = this.nativeConnectionUrl + "DataBaseName=" + this.getDatabaseName() + ";";
			} else {
				throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "SERVER");
			}
		} else {
			this.driverClassName = "net.sourceforge.jtds.jdbc.Driver";
			this.nativeConnectionUrl = "jdbc:jtds:sqlserver://";
			if (this.cnntProps.containsKey("SERVER")) {
				this.nativeConnectionUrl = this.nativeConnectionUrl + this.getServerName() + "/";
				this.nativeConnectionUrl = this.nativeConnectionUrl + this.getDatabaseName();
			} else {
				throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "SERVER");
			}
		}

	}

	private void mapToSybaseIQConnectionUrl() {
		this.driverClassName = "com.sybase.jdbc3.jdbc.SybDriver";
		this.nativeConnectionUrl = "jdbc:sybase:Tds:";
		if (this.cnntProps.containsKey("SERVER")) {
			this.nativeConnectionUrl += this.getServerName() + "/";
			if (this.cnntProps.containsKey("DATABASE")) {
				this.nativeConnectionUrl += this.getDatabaseName();
			} else {
				throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "DATABASE");
			}
		} else {
			throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "SERVER");
		}
	}
	
	private void mapToDmConnectionUrl()
	{
		this.driverClassName = "dm.jdbc.driver.DmDriver";
		this.nativeConnectionUrl = "jdbc:dm://";
		if (this.cnntProps.containsKey("SERVER")) {
			this.nativeConnectionUrl += this.getServerName() + "/";
			this.nativeConnectionUrl += this.getDatabaseName();
		} else {
			throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "SERVER");
		}
	}
	
	private void mapKingbaseConnectionUrl(){
		this.driverClassName = "com.kingbase.Driver";
		this.nativeConnectionUrl = "jdbc:kingbase://";
		if (this.cnntProps.containsKey("SERVER")) {
			this.nativeConnectionUrl += this.getServerName() + "/";
			if (this.cnntProps.containsKey("DATABASE")) 
				this.nativeConnectionUrl += this.getDatabaseName();
			else
			{
				throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "DATABASE");
			}
		} else {
			throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "SERVER");
		}
	}

	public ConnectionUrlParser() {
		this.cnntProps = new HashMap<>();
	}

	public ConnectionUrlParser(String p_url) {
		this();
		this.parse(p_url);
	}

	public String getConnectionUrl() {
		return this.connectionUrl;
	}

	public void setConnectionUrl(String p_url) {
		this.connectionUrl = p_url.trim();
	}

	public DbmsType getDbmsType() {
		return this.dbmsType;
	}

	public String getDriverClassName() {
		return this.driverClassName;
	}

	public String getNativeConnectionUrl() {
		return this.nativeConnectionUrl;
	}

	/**
	 * Returns the raw SERVER text, which the DB2, SQL Server, Sybase IQ, DM and Kingbase mappings
	 * insert as host:port unchanged.
	 */
	public String getServerName() {
		return this.cnntProps.get("SERVER");
	}

	/**
	 * SERVER is a comma-separated list of host:port entries, e.g. h1:1521,h2:1522 gives two pairs
	 * in that order; a value without commas gives one pair.
	 */
	public Vector<ServerUrlPort> getServerUrlPorts() {
		String serverInfo = this.cnntProps.get("SERVER");
		Vector<ServerUrlPort> serverUrlPorts = new Vector<>();
		if (serverInfo.indexOf(",") < 0) {
			serverUrlPorts.add(this.getServerUrlPort(serverInfo));
		} else {
			String[] serverInfoArray = serverInfo.split(",");

			for (int i = 0; i < serverInfoArray.length; ++i) {
				serverUrlPorts.add(this.getServerUrlPort(serverInfoArray[i]));
			}
		}

		return serverUrlPorts;
	}

	/**
	 * Requires exactly one colon: h1 or h1:1521:x throws MissConnectionPropertyException naming
	 * SERVER.
	 */
	ServerUrlPort getServerUrlPort(String p_serverUrlPortString) {
		ServerUrlPort urlPort = new ServerUrlPort();
		String[] urlPortArray = p_serverUrlPortString.split(":");
		if (urlPortArray.length != 2) {
			throw new MissConnectionPropertyException(this.connectionUrl, this.driverClassName, "SERVER");
		} else {
			urlPort.setUrl(urlPortArray[0]);
			urlPort.setPort(urlPortArray[1]);
			return urlPort;
		}
	}

	public String getDatabaseName() {
		return this.cnntProps.get("DATABASE");
	}

	public String getUserName() {
		return this.cnntProps.get("USER");
	}

	/**
	 * Values ending in EncrpytionUtil.suffix are decrypted; any other value is returned as stored.
	 */
	public String getPassword() {
		String pwd = this.cnntProps.get("PASSWORD");
		if (pwd.endsWith(EncrpytionUtil.suffix)) {
			pwd = EncrpytionUtil.decryptString(pwd);
		}

		return pwd;
	}

	/**
	 * A missing maximum, or one below the initial size, becomes initial size plus 5, e.g.
	 * INITPOOLSIZE=10;POOLMAXSIZE=8 gives 15, and no pool keys at all gives 10.
	 */
	public int getPoolMaxSize() {
		if (this.cnntProps.containsKey("POOLMAXSIZE")) {
			int max = Integer.parseInt(this.cnntProps.get("POOLMAXSIZE"));
			return max < this.getInitPoolSize() ? this.getInitPoolSize() + 5 : max;
		} else {
			return this.getInitPoolSize() + 5;
		}
	}

	public int getInitPoolSize() {
		if (this.cnntProps.containsKey("INITPOOLSIZE")) {
			int initSize = Integer.parseInt(this.cnntProps.get("INITPOOLSIZE"));
			// Zero or negative sizes fall back to the same default of 5 used when the key is
			// absent.
			return initSize <= 0 ? 5 : initSize;
		} else {
			return 5;
		}
	}

	/**
	 * The value is minutes, as ConnectionWrapper.isTimeout compares it with elapsed whole minutes;
	 * without POOLTIMEOUT, Integer.MAX_VALUE effectively disables the timeout.
	 */
	public int getTimeout() {
		return this.cnntProps.containsKey("POOLTIMEOUT")
				? Integer.parseInt(this.cnntProps.get("POOLTIMEOUT"))
				: Integer.MAX_VALUE;
	}

	public boolean hasDataSource() {
		return this.cnntProps.containsKey("DATASOURCE");
	}

	public String getDataSource() {
		return this.cnntProps.get("DATASOURCE");
	}

	public String getMaxRows() {
		return this.cnntProps.get("MAXROWS");
	}

	public void parse(String p_url) {
		this.setConnectionUrl(p_url);
		// ss[0] holds the DBMS prefix and ss[1] the properties, which may themselves contain "//"
		// (an encrypted password is Base64).
		String[] ss = this.connectionUrl.split("//", 2);
		// Clearing makes each parse start from an empty map; keys are matched case-insensitively
		// through toUpperCase while values keep their case, and a repeated key keeps its last
		// value.
		this.cnntProps.clear();

		// Any failure here, such as no // separator, a segment without '=' or a prefix that names
		// no DbmsType constant, surfaces as InvalidConnectionUrlException.
		try {
			String[] props = ss[1].split(";");
			for (String cnntProp : props) {
				String[] pvs = cnntProp.split("=");
				if (pvs.length > 2) {
					// the value itself contains '=', so rejoin everything after the key
					String[] v = new String[pvs.length - 1];

					for (int i = 1; i < pvs.length; ++i) {
						v[i - 1] = pvs[i];
					}
					this.cnntProps.put(pvs[0].toUpperCase(), StringUtil.join(v, "="));
				} else {
					this.cnntProps.put(pvs[0].toUpperCase(), pvs[1]);
				}
			}

			// The first pattern is a regex whose '.' matches any character, so it removes
			// jdbc:mwdbc, and the second strips the remaining colons.
			String dbmsTypeStr = ss[0].replaceAll("jdbc.mwdbc", "").replaceAll(":", "");
			this.dbmsType = DbmsType.valueOf(dbmsTypeStr.toUpperCase());
		} catch (Exception e) {
			throw new InvalidConnectionUrlException(this.connectionUrl);
		}

		// With DATASOURCE present, no driver class or native URL is built by this call.
		if (!this.cnntProps.containsKey("DATASOURCE")) {
			switch (this.dbmsType) {
			case ORACLE:
				//MW 正常情况下采用的即是Oracle瘦客户端
				this.mapToOracleThinConnectionUrl();
				break;
			case DB2:
				this.mapToDB2ConnectionUrl();
				break;
			case SQLSERVER:
				this.mapToSqlServerConnectionUrl();
				break;
			case SYBASEIQ:
				this.mapToSybaseIQConnectionUrl();
				break;
			case DM:
				this.mapToDmConnectionUrl();
				break;
			case KINGBASE:
				this.mapKingbaseConnectionUrl();
				break;
			// Other DbmsType values leave the driver class and native URL untouched.
			default:
				break;
			}
		}

	}

	/**
	 * Holds one host and port as strings; the port is not checked to be numeric.
	 */
	class ServerUrlPort {
		String url;
		String port;

		public String getUrl() {
			return this.url;
		}

		public void setUrl(String p_url) {
			this.url = p_url;
		}

		public String getPort() {
			return this.port;
		}

		public void setPort(String p_port) {
			this.port = p_port;
		}
	}
}
