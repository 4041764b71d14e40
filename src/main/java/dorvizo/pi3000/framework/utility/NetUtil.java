/*
 * Network helpers that parse URLs into protocol, host and port, resolve a URL's host to an
 * address, list this machine's IPv4 addresses, read MAC addresses by running an operating-system
 * command and scanning its output, and pick a client address from proxy headers. getHostName and
 * getPort both derive from getHost, and parseIp builds on getHostName and isIp. getMacAddress
 * picks one of the per-platform readers from the os.name property.
 */
package dorvizo.pi3000.framework.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class NetUtil {
	/**
	 * Returns the URL unchanged when its host already looks like an address or cannot be resolved.
	 * Otherwise the host name text is replaced by the resolved address. "localhost" goes through
	 * getLocalHost, so it maps to this machine's address rather than being looked up by name.
	 */
	public static String parseIp( String url ) {
		String hostName = getHostName( url );

		if ( isIp( hostName ) )
			return url; // 如果域名为IP地址,则直接返回URL

		InetAddress addr = null;

		if ( "localhost".equalsIgnoreCase( hostName ) ) {
			try {
				addr = InetAddress.getLocalHost( );
			} catch ( UnknownHostException e ) {
				return url;
			}
		} else {
			try {
				addr = InetAddress.getByName( hostName );
			} catch ( UnknownHostException e ) {
				return url;
			}
		}

		String ip = addr.getHostAddress( );

		return StringUtil.replace( url, hostName, ip );
	}

	public static boolean isIp( String hostname ) {
		return StringUtil.isNumeric( StringUtil.replace( hostname, ".", "" ) );
	}

	public static String getHostName( String url ) {
		return StringUtil.substringBefore( getHost( url ), ":" );
	}

	public static String getPort( String url ) {
		return StringUtil.substringAfter( getHost( url ), ":" );
	}

	public static String getHost( String url ) {
		final String bigUp = url.toUpperCase( );
		String afterProtocal = null;
		int idx = bigUp.indexOf( "HTTP://" );
		int begin = 0;
		if ( idx < 0 ) {
			if ( bigUp.indexOf( "HTTPS://" ) == 0 ) {
				begin = "HTTPS://".length( );
			} else {
				begin = 0;
			}
		} else {
			begin = idx + "HTTP://".length( );
		}

		afterProtocal = StringUtil.substring( url, begin );
		return StringUtil.substringBefore( afterProtocal, "/" );
	}

	public static String getProtocal( String url ) {
		String bigUp = url.toUpperCase( );
		String prot = StringUtil.substringBefore( bigUp, "://" );

		if ( StringUtil.isNullOrEmpty( prot ) )
			return "HTTP";

		return prot;
	}

	public static String getManageUrlFromServiceUrl( String serviceUrl ) {
		while ( serviceUrl.endsWith( "/" ) ) {
			serviceUrl = serviceUrl.substring( 0, serviceUrl.length( ) - 1 );
		}

		serviceUrl = StringUtil.substringBeforeLast( serviceUrl, "/" );
		return new StringBuilder( ).append( serviceUrl ).append( "/" ).append( "manageService" )
				.toString( );
	}

	/**
	 * Lists only IPv4 addresses that are not loopback, link-local or multicast. Any exception
	 * while walking the interfaces yields an empty list instead of an error.
	 */
	public static List<String> getSelfIps( ) {
		try {
			List<String> ips = new ArrayList<String>( );
			Enumeration netInterfaces = NetworkInterface.getNetworkInterfaces( );
			while ( netInterfaces.hasMoreElements( ) ) {
				NetworkInterface ni = ( NetworkInterface ) netInterfaces.nextElement( );

				Enumeration<InetAddress> addrs = ni.getInetAddresses( );

				while ( addrs.hasMoreElements( ) ) {
					InetAddress addr = addrs.nextElement( );
					if ( addr instanceof Inet4Address ) {
						Inet4Address inet4Address = ( Inet4Address ) addr;
						if ( inet4Address.isLinkLocalAddress( ) )
							continue;
						if ( inet4Address.isLoopbackAddress( ) )
							continue;
						if ( inet4Address.isMulticastAddress( ) )
							continue;

						ips.add( addr.getHostAddress( ) );
					}
				}
			}

			return ips;
		} catch ( Exception e ) {
			return new ArrayList<String>( );
		}
	}

	public static boolean isSelfIp( String ip ) {
		if ( "127.0.0.1".equals( ip.trim( ) ) ) {
			return true;
		}
		return getSelfIps( ).contains( ip );
	}

	/**
	 * Returns "unknown" when os.name is missing or matches none of the five platforms. Otherwise
	 * the chosen reader's result is passed through, which can be null, "unknown" or "unkown"
	 * depending on the platform.
	 */
	public static String getMacAddress( ) {
		String os = System.getProperty( "os.name" );
		if ( os != null ) {
			os = os.toLowerCase( );
			if ( os.startsWith( "windows" ) ) {
				return getWin32MacAddress( );
			} else if ( os.startsWith( "linux" ) ) {
				return getLinuxMacAddress( );
			} else if ( os.startsWith( "sunos" ) ) {
				return getSunOsMacAddress( );
			} else if ( os.indexOf( "hp-ux" ) >= 0 ) {
				return getUnixMacAddress( );
			} else if ( os.indexOf( "aix" ) >= 0 ) {
				return getAixMacAdress( );
			}
		}
		return "unknown";
	}

	/**
	 * Runs "netstat -v" and takes the first colon-separated six-byte address on each line, joining
	 * all of them with commas. Returns null when nothing matches or when any exception occurs.
	 */
	public static String getAixMacAdress( ) {
		final ProcessBuilder pb = new ProcessBuilder( "/usr/bin/netstat", "-v" );
		Process p;
		String result = null;
		try {
			p = pb.start( );
			final BufferedReader br = new BufferedReader( new InputStreamReader( p.getInputStream( ) ) );
			String line = null;
			final Pattern macPattern = Pattern.compile( "([0-9A-Fa-f]{2})(:[0-9A-Fa-f]{2}){5}" );
			while ( ( line = br.readLine( ) ) != null ) {
				if ( StringUtil.isNullOrEmpty( line ) ) {
					continue;
				}
				final Matcher macMatcher = macPattern.matcher( line );
				if ( macMatcher.find( ) ) {
					if ( result == null ) {
						result = macMatcher.group( 0 );
					} else {
						result += ( "," + macMatcher.group( 0 ) );
					}
				}
			}

			br.close( );
		} catch ( final Exception e ) {

			e.printStackTrace( );
		}
		return result;
	}

	/**
	 * Scans "ipconfig /all" output for dash-separated addresses and skips the all-zero one.
	 * Returns null when none are found, and "unknown" only if the command cannot be started or
	 * read.
	 */
	public static String getWin32MacAddress( ) {
		final ProcessBuilder pb = new ProcessBuilder( "ipconfig", "/all" );
		Process p;
		try {
			p = pb.start( );
			final BufferedReader br = new BufferedReader( new InputStreamReader( p.getInputStream( ) ) );
			String line;
			String result = null;

			final Pattern macPattern = Pattern.compile( "([0-9A-Fa-f]{2})(-[0-9A-Fa-f]{2}){5}" );

			while ( ( line = br.readLine( ) ) != null ) {
				if ( StringUtil.isNullOrEmpty( line ) ) {
					continue;
				}

				final Matcher macMatcher = macPattern.matcher( line );
				if ( macMatcher.find( ) && !macMatcher.group( 0 ).equals( "00-00-00-00-00-00" ) ) {
					if ( result == null ) {
						result = macMatcher.group( 0 );
					} else {
						result += ( "," + macMatcher.group( 0 ) );
					}
				}
			}
			return result;

		} catch ( final IOException e ) {
			e.printStackTrace( );
			return "unknown";
		}
	}

	/**
	 * Same scan as the Windows reader, but over "/sbin/ifconfig" output with colon separators.
	 * Falls back to "unkown" both when nothing matches and on I/O failure.
	 */
	public static String getLinuxMacAddress( ) {
		final ProcessBuilder pb = new ProcessBuilder( "/sbin/ifconfig" );
		Process p;
		try {
			p = pb.start( );
			final BufferedReader br = new BufferedReader( new InputStreamReader( p.getInputStream( ) ) );
			String line;
			String result = null;

			final Pattern macPattern = Pattern.compile( "([0-9A-Fa-f]{2})(:[0-9A-Fa-f]{2}){5}" );

			while ( ( line = br.readLine( ) ) != null ) {
				if ( StringUtil.isNullOrEmpty( line ) ) {
					continue;
				}

				final Matcher macMatcher = macPattern.matcher( line );
				if ( macMatcher.find( ) && !macMatcher.group( 0 ).equals( "00:00:00:00:00:00" ) ) {
					if ( result == null ) {
						result = macMatcher.group( 0 );
					} else {
						result += ( "," + macMatcher.group( 0 ) );
					}
				}
			}
			return result == null ? "unkown" : result;

		} catch ( final IOException e ) {
			e.printStackTrace( );
			return "unkown";
		}
	}

	/**
	 * Takes the rest of any line after "ether ", trimmed. The first value is kept only if
	 * non-empty, while later values are appended even when empty. Returns null if no line contains
	 * "ether ".
	 */
	public static String getSunOsMacAddress( ) {

		try {
			final Process p = Runtime.getRuntime( ).exec( "/usr/sbin/ifconfig -a" );
			final BufferedReader br = new BufferedReader( new InputStreamReader( p.getInputStream( ) ) );
			String line;
			String result = null;

			while ( ( line = br.readLine( ) ) != null ) {
				if ( line.indexOf( "ether " ) != -1 ) {
					final int index = line.indexOf( "ether " ) + "ether ".length( );
					if ( result == null ) {
						final String mac = line.substring( index ).trim( );
						if ( !StringUtil.isNullOrEmpty( mac ) ) {
							result = mac;
						}
					} else {
						result += ( "," + line.substring( index ).trim( ) );
					}
				}
			}

			return result;
		} catch ( final IOException e ) {
			e.printStackTrace( );
			return "unkown";
		}
	}

	/**
	 * Matches a space, "0x", twelve hex digits and a space in "lanscan" output. The stored value
	 * keeps those spaces and the prefix, e.g. " 0x0123456789AB ".
	 */
	public static String getUnixMacAddress( ) {

		try {
			final Process p = Runtime.getRuntime( ).exec( "/usr/sbin/lanscan" );
			final BufferedReader br = new BufferedReader( new InputStreamReader( p.getInputStream( ) ) );
			String line;

			final Pattern macPattern = Pattern.compile( " 0x([0-9A-Fa-f]){12} " );

			String result = null;
			while ( ( line = br.readLine( ) ) != null ) {
				final Matcher macMatcher = macPattern.matcher( line );
				if ( macMatcher.find( ) ) {
					if ( macMatcher.group( 0 ).endsWith( "000000000000" ) ) {
						continue;
					}
					if ( result == null ) {
						result = macMatcher.group( 0 );
					} else {
						result += ( "," + macMatcher.group( 0 ) );
					}
				}
			}

			return result;
		} catch ( final IOException e ) {
			e.printStackTrace( );
			return "unkown";
		}
	}

	public static String getClientRealIpAddr( final HttpServletRequest request ) {
		String ip = request.getHeader( "X-Forwarded-For" );

		if ( StringUtil.isNullOrEmpty( ip ) || "unknown".equalsIgnoreCase( ip ) ) {
			ip = request.getHeader( "Proxy-Client-IP" );
		}

		if ( StringUtil.isNullOrEmpty( ip ) || "unknown".equalsIgnoreCase( ip ) ) {
			ip = request.getHeader( "WL-Proxy-Client-IP" );
		}

		if ( StringUtil.isNullOrEmpty( ip ) || "unknown".equalsIgnoreCase( ip ) ) {
			// 如果没有代理,则直接获取请求的远端地址
			ip = request.getRemoteAddr( );
		}

		final String[] ips = StringUtil.split( ip, "," );

		for ( final String s : ips ) {
			if ( !"unknown".equals( s ) ) {
				return s;
			}
		}

		return "unknown";
	}

	public static void main( final String[] args ) throws Exception {

		System.out.println( getProtocal( "http://demo-host.example:8080/ala" ) );

		System.out.println( isSelfIp( "127.0.0.1" ) );

		System.out.println( EncrpytionUtil.str2MD5( "192.168.1.1@company.example" ) );
		System.out.println( getMacAddress( ) );
		DateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		Date d = df.parse( "2009-09-01 12:23:01" );
		System.out.println( d );
		System.out.println( getLinuxMacAddress( ) );
	}

}
