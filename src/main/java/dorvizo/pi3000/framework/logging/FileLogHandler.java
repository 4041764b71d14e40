/*
 * Stores log entries as XML files in a log directory and reads them back by date, time point,
 * level or count. recordLog builds a LogItem element, and appendLog inserts it at the front of a
 * temp file. Before that, if the temp file's newest item is from another day or the file has grown
 * past 512K, all of its items move to the front of a dated file named after that item's day;
 * numbered suffixes are added once a dated file passes the size cap. Readers list the temp and
 * dated files in date order, load each through loadLogDocument (which creates missing files and
 * keeps unparsable text as an item), and filter items by Level. The directory and host are static
 * fields set by the constructor, so all instances share them.
 */
package dorvizo.pi3000.framework.logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.StringUtil;

import org.dom4j.DocumentException;
import org.dom4j.dom.DOMDocument;
import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.dom.DOMElement;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.NodeList;

/**
 * 本类实现了基于文件的日志处理器，实现了ILogHandler的接口。
 */
public class FileLogHandler implements ILogHandler {
	//日志文件的目录以及名称
	public static final String SC_LogRoot="Log";
	/**
	 * Element and attribute names of the XML layout: a root Log element with a Host attribute
	 * holds LogItem elements. Their children are DateTime, Level, Message, ServiceType, DetailInfo
	 * and REFID, plus OriginMessage for text recovered from an unparsable file.
	 */
	public static final String SC_AttrHost="Host";
	public static final String SC_LogItem="LogItem";
	public static final String SC_LogTime="DateTime";
	public static final String SC_LogLevel="Level";
	public static final String SC_ServiceType="ServiceType";
	public static final String SC_REFID="REFID";
	public static final String SC_LogMessage="Message";
	public static final String SC_OriginMessage="OriginMessage";
	public static final String SC_LogException="Exception";
	public static final String SC_LogDetailInfo="DetailInfo";
	//日志存放的主机信息地址
	private static String host;
	//记录日志的目录
	private static String logDirectory;
	//临时日志文件最大长度。为了提高日志读取的性能，设定为512K
	private static final int SC_MaxTempFileLength=512*1024;
	//单个日志文件最大长度。为了提高日志读取的性能，设定为约63M
	private static final int SC_MaxLogFileLength=66453504;
	//是否需要日志记录
	private boolean needDBLog;
	
	/**
	 * 得到临时日志文件名
	 * @return 临时日志文件名
	 */
	private String getTempLogFile(){
		// The temp name is 19 characters long, so the length test in getOldestDayOfLogFile never
		// treats it as a dated file.
		return logDirectory + "PI3000.log.Temp.xml";
	}
	
	/**
	 * 获取服务类型
	 * @return 服务类型
	 */
	public String getServiceType(){
		// This is read from the platform config on every call, so each new item gets the current
		// value; a null or empty value falls back to 未知.
		String st = Platform.getPlatform().getConfig().getValue("serviceType");
		
		if(StringUtil.isNullOrEmpty(st)){
			st = "未知";
		}
		
		return st;
	}
	
	/**
	 * 根据指定的日期，得到可以用作写入日志时的文件名
	 * @param p_dateTime 写日志时的日期
	 * @return	文件名
	 */
	private String getLogFileNameWrite(String p_dateTime){
		// Probes the base name, then _1, _2 and so on, and returns the first name that is absent
		// or no larger than SC_MaxLogFileLength. For example, if the base file is over the cap and
		// _1 does not exist, _1 is returned and the caller's load creates it.
		String fileName=logDirectory + "PI3000.log." + p_dateTime + ".xml";
		int count=1;
		
		while(true){
			File logFile=new File(fileName);
			
			if(!logFile.exists()||logFile.length()<=SC_MaxLogFileLength){
				break;
			}else{
				fileName=logDirectory + "PI3000.log." + p_dateTime + "_" + count + ".xml";
				count++;
			}
		}
		
		return fileName;
	}
	
	/**
	 * 获取指定日期的全部日志文件名列表，因为日志文件名如下：
	 * 		PI3000.log.2010-01-01.xml
	 * 		PI3000.log.2010-01-01_1.xml
	 * 		PI3000.log.2010-01-01_2.xml
	 * 		……
	 * @param p_date 日期
	 * @return 文件名列表
	 */
	private ArrayList<String> getLogFileNames(String p_date){
		// Collects the base name, then _1, _2 and so on while each file exists, stopping at the
		// first gap. If the base file is absent the list is empty. The order is base first, then
		// rising suffix, which is the order getLogFileNameWrite fills them.
		ArrayList<String> fileNames=new ArrayList<String>();
		String fileName=logDirectory + "PI3000.log." + p_date + ".xml";
		File logFile = new File(fileName);
		int count=1;
		
		while(logFile.exists()){
			fileNames.add(fileName);
			fileName=logDirectory + "PI3000.log." + p_date + "_" + count + ".xml"; 
			logFile = new File(fileName);
			count++;
		}
		
		return fileNames;
	}
	
	/**
	 * 根据日志目录中的日志文件名，获取最早的一天日志的日期
	 * @return 最早的日志日期
	 */
	private Date getOldestDayOfLogFile(){
		// Today is the starting value, so with no dated files, or only unparsable names, the
		// result is today at midnight.
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
		Date date=null;
		
		try {
			date = dateFormat.parse(this.getTodayString());
		} catch (ParseException e1) {
			
		}
		
		File  logDir= new File(FileLogHandler.logDirectory);
		File logFiles[] = logDir.listFiles();

		//遍历日志目录下的所有文件
		for(File logFile:logFiles){
			if(logFile.isFile()){
				String fileName=logFile.getName();

				// The prefix PI3000.log. is 11 characters, so substring(11,21) takes the ten
				// yyyy-MM-dd characters after it, including for suffixed names like _2.xml. The
				// prefix and XML tests ignore case, and names whose date part fails to parse are
				// skipped.
				if(fileName.toUpperCase().startsWith("PI3000.LOG.")&&fileName.toUpperCase().endsWith("XML")&&fileName.length()>21){
					String dateString=fileName.substring(11, 21);
					
					//比较获取最早日志日期
					try {
						if(date.after(dateFormat.parse(dateString))){
							date = dateFormat.parse(dateString);
						}
					} catch (ParseException e) {
						
					}
				}
			}
		}
		
		return date;
	}
	
	/**
	 * 获取指定日期之后的日志文件
	 * @param p_date 日期
	 * @return 日志文件名称列表（按时间升序排序）
	 */
	private ArrayList<String> getLogFileNamesAfter(String p_date){
		ArrayList<String> fileNames=new ArrayList<String>();
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar=Calendar.getInstance();
		
		try{
			// The date parses as midnight, and the loop runs while that midnight is before now, so
			// the range is p_date through today inclusive; a future p_date yields no dated files.
			// DateFormat.parse ignores trailing text, so callers may pass a full timestamp.
			calendar.setTime(dateFormat.parse(p_date));
			
			Date now=new Date();
			
			//从参数所指定的日期起到今天的所有日志文件
			while (calendar.getTime().before(now)) {
				fileNames.addAll(getLogFileNames(dateFormat.format(calendar.getTime())));
				calendar.add(Calendar.DATE, 1);
			}
			
			// The temp file holds the newest items, so it goes last to keep the list in ascending
			// order.
			File tempLogFile=new File(getTempLogFile());
			
			//还要加上临时日志文件
			if(tempLogFile.exists()){
				fileNames.add(getTempLogFile());
			}
			
			return fileNames;
		}catch(ParseException e){
			throw new LogException(String.format("错误的日期格式：%1$S",p_date), e);
		}
	}
	
	/**
	 * 获取指定日期之前的日志文件
	 * @param p_date 日期
	 * @return 文件名列表
	 */
	private ArrayList<String> getLogFileNamesBefore(String p_date){
		ArrayList<String> fileNames=new ArrayList<String>();
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar=Calendar.getInstance();
		
		try{
			// The temp file is always listed first, whether or not it exists. getLogContentBefore
			// loads it through loadLogDocument, which creates it empty if it is absent.
			fileNames.add(getTempLogFile());
			Date date=getOldestDayOfLogFile();
			Calendar oldestCalendar=Calendar.getInstance();
			oldestCalendar.setTime(date);
			// One day is subtracted so that the test calendar.after(oldestCalendar) still includes
			// the oldest day itself. Days run backwards from p_date, and within each day the files
			// stay in base, _1, _2 order.
			oldestCalendar.add(Calendar.DAY_OF_YEAR, -1);
			
		    calendar.setTime(dateFormat.parse(p_date));
		    
		    //从指定日期起，一直到最早的一个日志文件的当天
		    while (calendar.after(oldestCalendar)) {
		    	ArrayList<String> fileNamesAtADay=getLogFileNames(dateFormat.format(calendar.getTime()));
		    	
		    	if(fileNamesAtADay.size()>0)
		    		fileNames.addAll(fileNamesAtADay);
		    	
		    	calendar.add(Calendar.DATE, -1);
		    }
		    
		    return fileNames;
		}catch(ParseException e){
			throw new LogException(String.format("错误的日期格式：%1$S",p_date));
		}
	}
	
	/**
	 * 获取yyyy-MM-dd格式的当前日期
	 * @return 当前日期
	 */
	private String getTodayString(){
		// Formats the current local date as yyyy-MM-dd; this string is compared with item dates
		// and used in dated file names.
		Date now=new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		return dateFormat.format(now);
	}
	
	/**
	 * 读取文件内容
	 * @param p_fileName 文件
	 * @return 文件的内容
	 */
	private String readFile(String p_fileName){
		// Lines are joined with no separator, so line breaks are lost. The result is used only to
		// keep the content of an unparsable log file.
		FileReader reader=null;
		
		try {
			reader = new FileReader(p_fileName);
		} catch (FileNotFoundException e) {
			throw new LogException(String.format("无法找到名为[%1$s]的文件。",p_fileName));
		}
		
		BufferedReader br = new BufferedReader(reader);
		
		String result = "";
		String s = null;
		
		try {
			while ((s = br.readLine()) != null) {
				result += "" + s;
			}
			
			br.close();
			reader.close();
			
			return result;
		} catch (IOException e) {
			throw new LogException(String.format("读取日志文件[%1$s]时发生异常，请参考：%2$s",p_fileName,e.getMessage()),e);
		}
	}
	
	/**
	 * 创建新的、空的日志文件，主要是写入一个空的根节点。
	 * @param p_fileName 待创建的日志文件名
	 */
	private void createEmptyLogFile(String p_fileName){
		// Overwrites any existing file with a root element that has only the host attribute, e.g.
		// <Log Host="PI3000LogHost"></Log>, which loadDomDocument can then parse.
		try {
			FileWriter fileWriter= new FileWriter(p_fileName);
			//构造根节点
			fileWriter.write(String.format("<%1$s %2$s=\"%3$s\"></%1$s>",SC_LogRoot,SC_AttrHost,host));
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException e) {
			throw new LogException(String.format("创建空日志文件[%1$s]时发生异常，请参考：%2$s",p_fileName,e.getMessage()),e);
		}
	}
	
	/**
	 * 根据指定路径文件装入DOM结构，因为对于xml文件内容的操作是比较复杂的，而DOM对象可以很容易进行搜索、增加、修改。
	 * @param p_fileName xml文件
	 * @return DOM结构
	 * @throws DocumentException  读取XML文件时可能的异常
	 */
	private synchronized DOMDocument loadDomDocument(String p_fileName) throws DocumentException
	{
		// The DOM document factory makes the reader build dom4j DOM classes, so the cast to
		// DOMDocument holds and callers can use W3C methods such as getElementsByTagName and
		// insertBefore. Whitespace text is stripped, so the indentation written by saveDomDocument
		// does not come back as text nodes.
		SAXReader sr=new SAXReader();
	    sr.setStripWhitespaceText(true);//清除xml中多余的空白文本
	    sr.setDocumentFactory(new DOMDocumentFactory());
		
		return (DOMDocument) sr.read(p_fileName);
	}
	
	/**
	 * 将Dom文档结构保存为XML文件
	 * @param p_doc DOM文档
	 * @param p_fileName 文件名
	 */
	private void saveDomDocument(DOMDocument p_doc,String p_fileName){
		//指定XML编码
		OutputFormat outformat  = OutputFormat.createPrettyPrint();
		// Output is pretty-printed UTF-8, and the whole document replaces the file's previous
		// content on every save.
		outformat.setEncoding("UTF-8");
		FileOutputStream outputStream=null;
		XMLWriter writer=null;
		
		try{
			//FileOutputStream不能采用追加式创建，即不能使用new FileOutputStream(p_FileName,true)
			outputStream=new FileOutputStream(p_fileName);
			//采用XMLWriter和指定编码，就不会乱码
			writer = new XMLWriter(outputStream,outformat);
			writer.write(p_doc);
			writer.flush();
			outputStream.flush();
		}  catch (Exception e) { 
			throw new LogException(String.format("保存日志文件[%1$s]时发生异常,请参考：%2$s",p_fileName,e.getMessage()), e);
		} finally{
			// Streams are closed even after a write failure; a failure while closing raises its
			// own LogException.
			try {
				if(writer!=null)
					writer.close();
				
				if(outputStream!=null)
					outputStream.close();
			} catch (IOException e) {
				throw new LogException("保存日志文件时，关闭XMLWriter和FileOutputStream发生IO异常："+e.getMessage(),e);
			}
		}
	}
	
	/**
	 * 加载日志文档树。为了不打乱原有日志文档的结构，且容易兼容日志文件出错时的日志内容保留，所以就直接以日志条目作为DOM节点。
	 * 当发现日志文件格式不正确时，就把原来的日志内容保留一个节点。
	 * @param p_fileName 日志文件名称
	 * @return Dom文档对象
	 */
	private synchronized DOMDocument loadLogDocument(String p_fileName){
		// The lock is the handler instance, the same one appendLog holds, so a load and its repair
		// do not interleave with an append on the same instance.
		DOMDocument doc=null;
		File logFile = new File(p_fileName);
		
		//如果日志文件不存在，则需要先构造
		if(!logFile.exists())
			createEmptyLogFile(p_fileName);
		
		try {
			doc=loadDomDocument(p_fileName);
		} catch (DocumentException e) {
			//如果日志文件格式不正确，则需要保存原来的文件内容
			String content=this.readFile(p_fileName);
			
			// The bad file is replaced by an empty root; from here on, the text read above is the
			// only copy of its old content.
			createEmptyLogFile(p_fileName);
			
			try {
				doc=loadDomDocument(p_fileName);
				
				// The kept item is written back at once, so read-only callers keep it on disk too.
				if(!content.equals("")){
					DOMElement eleOrigin=new DOMElement(SC_LogItem);
					DOMElement eleChild=new DOMElement(SC_OriginMessage);
					
					eleChild.setText(content);
					eleOrigin.appendChild(eleChild);
					doc.getDocumentElement().appendChild(eleOrigin);
					saveDomDocument(doc,p_fileName);
				}
			} catch (DocumentException e1) {
				throw new LogException(String.format("将原有的错误的日志内容写入新日志文件时发生异常，请参考：%1$s", e1.getMessage()),e);
			}
		}
		
		return doc;
	}
	
	/**
	 * 获取指定日志文件中指定级别的日志条目个数
	 * @param p_fileName 日志文件名称
	 * @param p_level 日志级别
	 * @return 日志条目个数
	 */
	private int getLogCountOfLevel(String p_fileName,LogLevel p_level){
		// Reads with loadDomDocument rather than loadLogDocument, so a missing file counts 0
		// without being created and an unparsable file counts 0 without being rewritten. Items
		// without a Level element are not counted.
		int count=0;
		File logFile = new File(p_fileName);
		
		if(logFile.exists()){
			try {
				DOMDocument doc=loadDomDocument(p_fileName);
				NodeList logItemNodeList=doc.getDocumentElement().getElementsByTagName(SC_LogItem); 
				
				//遍历节点
				for(int i=0;i<logItemNodeList.getLength();i++){
					DOMElement logItemNode=(DOMElement)logItemNodeList.item(i);
					DOMElement logLevelNode=(DOMElement)logItemNode.selectSingleNode(SC_LogLevel);
					DOMElement dateTimeNode=(DOMElement)logItemNode.selectSingleNode(SC_LogTime);
					
					if(logLevelNode!=null){
						String dateTime=dateTimeNode.getText();

						if(dateTime.indexOf("T")>0)
							dateTime=dateTime.substring(0,dateTime.indexOf("T"));
						
						// The Level text is compared with the enum's toString, ignoring case, the
						// same rule isNeededType applies to the level strings readers pass in.
						if (logLevelNode.getText().equalsIgnoreCase(p_level.toString()))
							count++;
					}
				}
			} catch (DocumentException e) {
				
			}
		}			

		return count;
	}
	
	/**
	 * 获取指定时间与级别的日志内容。
	 * @param p_fileName 日志文件
	 * @param p_date 日期（yyyy-MM-dd）格式
	 * @param p_levels  日志级别（系统、安全、错误、调试）
	 * @return 日志内容(XML格式)
	 */
	public String getLogContentInFile(String p_fileName,String p_date,String p_levels){
		// Items are appended in file order, which is newest first because appendLog inserts at the
		// front. p_levels is a comma-separated list; null or empty keeps every item.
		String content="";
		DOMDocument doc=loadLogDocument(p_fileName);
		NodeList logItemNodeList=doc.getDocumentElement().getElementsByTagName(SC_LogItem); 
		
		for(int i=0;i<logItemNodeList.getLength();i++){
			DOMElement logItemNode=(DOMElement)logItemNodeList.item(i);

			if(StringUtil.isNullOrEmpty(p_levels)||isNeededType(p_levels.split(","),logItemNode))
				content+=logItemNode.asXML();
		}
		
		return content;
	}
	
	/**
	 * 判定某个指定的日志条目的类型是否在指定的日志类型之中。
	 * @param p_types 指定的日志类型列表
	 * @param p_logItemNode 一个日志条目节点
	 * @return true/false
	 */
	private boolean isNeededType(String[] p_types,DOMElement p_logItemNode){
		// An item with no Level element never matches, and an empty type array matches nothing.
		String logType="";
		
		DOMElement logLevelNode=(DOMElement)p_logItemNode.selectSingleNode(SC_LogLevel);
		
		if(logLevelNode!=null){
			logType=logLevelNode.getText();
		
			for(int i=0;i<p_types.length;i++)
				if (logType.equalsIgnoreCase(p_types[i]))
					return true;
		
			return false;
		} else{
			return false;
		}
	}
	
	/**
	 * Produces the DateTime text: milliseconds followed by three literal zeros, giving six
	 * fractional digits. Readers cut the text at T to get the yyyy-MM-dd day, and
	 * getLogContentAfter/Before match it by exact string equality.
	 */
	private String getLogTime(){
		Date moment=new Date();
		SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS000");
		
		return datetimeFormat.format(moment);
	}
	
	/**
	 * 判断临时日志文件的日期是否是指定日期。
	 * @param p_date yyyy-MM-dd格式的日期
	 * @return 临时日志文件的日期是否是指定日期
	 */
	private boolean hasTempLogOf(String p_date)
	{
		// Uses item 0, the newest item because appendLog inserts at the front, and compares its
		// day part with p_date.
		File file = new File(getTempLogFile());
		
		if (!file.exists())
			return false;
		
		DOMDocument docTemp = this.loadLogDocument(getTempLogFile());
		DOMElement node = null;
		
		if(docTemp.getDocumentElement().getElementsByTagName(SC_LogItem).getLength()>0)
			node = (DOMElement)docTemp.getDocumentElement().getElementsByTagName(SC_LogItem).item(0);
		
		String time = "";
		
		if (node != null)
			time = node.valueOf(SC_LogTime);
		
		// With no items the time stays empty and cannot match p_date, so false is returned.
		if (time.indexOf("T") > 0)
			time = time.substring(0, time.indexOf("T"));
		
		if (time.equals(p_date))
			return true;
		else
			return false;
	}
	
	/**
	 * 系统初始化
	 */
	private void initialize(){
		// host is set before the try, so it is always set. If the platform throws, the exception
		// is swallowed and the remaining steps are skipped: logDirectory keeps its earlier static
		// value and needDBLog stays false.
		host="PI3000LogHost";
		
		try {
			// Every file name is this directory plus a name, so the trailing separator is needed.
			// mkdir creates only the last level, so the run-info directory must already exist.
			logDirectory=Platform.getPlatform().getRunInfoDir() + "log" + File.separator;
			File file= new File(logDirectory);
			
			if(!file.exists())
				file.mkdir();
			
			// Read once per handler; getNeedLog returns the inverse of this value.
			this.needDBLog=Platform.getPlatform().getConfig().getBooleanValue("DBLog");
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * 封装日志内容的DOM树格式
	 * @param p_level
	 * @param p_msg
	 * @return 日志内容的DOM树格式
	 */
	private DOMElement wrapLogContent(LogLevel p_level,String p_msg){
		// Builds the item's children in the order DateTime, Level, Message, ServiceType; the
		// overloads below append DetailInfo and then REFID after these.
		DOMElement rootNode = new DOMElement(SC_LogItem);
		DOMElement node= null;
		 
		node = new DOMElement(SC_LogTime);
        node.setText(getLogTime());
        rootNode.appendChild(node);
		 
		node = new DOMElement(SC_LogLevel);
        node.setText(p_level.toString());
        rootNode.appendChild(node);
		 
        node = new DOMElement(SC_LogMessage);
        
        // A null or empty message becomes an empty Message element, so every item has one.
        if(!StringUtil.isNullOrEmpty(p_msg)){
        	node.setText(p_msg);
        }else{
        	node.setText("");
        }
        
        rootNode.appendChild(node);
		 
        node = new DOMElement(SC_ServiceType);
        node.setText(getServiceType());
        rootNode.appendChild(node);
		 
        return rootNode;
	}
	
	/**
	 * 封装日志内容的DOM树格式
	 * @param p_level
	 * @param p_msg
	 * @param p_throwable
	 * @return 日志内容的DOM树格式
	 */
	private DOMElement wrapLogContent(LogLevel p_level,String p_msg,Throwable p_throwable){
		// DetailInfo is appended even when p_throwable is null, so items from the throwable
		// overloads always carry it, empty in that case.
		DOMElement rootNode=wrapLogContent(p_level,p_msg);
		DOMElement excptNode=new DOMElement(SC_LogDetailInfo);
		
		if(p_throwable!=null){
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			
			p_throwable.printStackTrace(printWriter);
			printWriter.flush();
			
			// The text is the exception message, a blank line, the label and the full printed
			// stack trace; a null message appears as the text null.
			excptNode.setText(p_throwable.getMessage() + "\r\n\r\n堆栈信息：" + stringWriter.toString());
			printWriter.close();
			
			try {
				stringWriter.close();
			} catch (IOException e) {
				
			}
		}
		
		rootNode.appendChild(excptNode);
		
		return rootNode;
	}
	
	/**
	 * 封装日志内容的DOM树格式
	 * @param p_level
	 * @param p_msg
	 * @param p_refID
	 * @param p_throwable
	 * @return 日志内容的DOM树格式
	 */
	private DOMElement wrapLogContent(LogLevel p_level,String p_msg,String p_refID,Throwable p_throwable){
		// REFID is appended after DetailInfo, so it is the last child of the item.
		DOMElement rootNode=wrapLogContent(p_level,p_msg,p_throwable);
		DOMElement node = new DOMElement(SC_REFID);
		
        node.setText(p_refID);
        rootNode.appendChild(node);
        
        return rootNode;
	}
	
	/**
	 * 向日志XML文件追加日志记录
	 * @param p_logContent 日志内容
	 * @throws LogException  日志异常
	 */
	private synchronized void appendLog(DOMElement p_logContent){
		//读取临时日志文件
		String tempFile=getTempLogFile();
		// The date checked below is that of item 0, the newest item, because new items are always
		// inserted first.
		File tempLogFile = new File(tempFile);
		DOMDocument docTemp=loadLogDocument(tempFile);
		DOMElement node = null;
		
		if(docTemp.getDocumentElement().getElementsByTagName(SC_LogItem).getLength()>0)
			node = (DOMElement)docTemp.getDocumentElement().getElementsByTagName(SC_LogItem).item(0);
		
		String time="";
		
		if (node != null)
			time = node.valueOf(SC_LogTime);
		
		if (time.indexOf("T") > 0)
			time = time.substring(0, time.indexOf("T"));
		
		// An empty temp file is never archived. Otherwise all temp items move when the file
		// exceeds 512K or its newest item is not dated today, and all of them go under the newest
		// item's date. For example, on the first append of a new day, a temp file whose newest
		// item is from yesterday goes to yesterday's dated file.
		String todayString=this.getTodayString();
		
		//如果临时日志文件的日期不是今天或者文件超标
		if(time != null&&!time.equals("")&&(tempLogFile.length()>SC_MaxTempFileLength||!time.equals(todayString))){
			//将该文件归档至正式的日志文件
			String fileName=getLogFileNameWrite(time);
			// getLogFileNameWrite picks the first file for that day that is still within the size
			// cap, and loadLogDocument creates it if it is absent.
			DOMDocument docDateTime=loadLogDocument(fileName);
			NodeList logItemNodeList=docTemp.getDocumentElement().getElementsByTagName(SC_LogItem);
			
			//维持插入临时日志文件时的顺序
			for(int i=logItemNodeList.getLength()-1;i>=0;i--){
				// Walking from the last (oldest) item to the first and inserting each at the front
				// keeps the moved items newest-first, above the items already in the dated file;
				// temp items c, b, a end up as c, b, a, then the old content.
				DOMElement moveNode=(DOMElement)logItemNodeList.item(i);
				
				docTemp.getDocumentElement().removeChild(moveNode);
				docDateTime.getDocumentElement().insertBefore(moveNode,docDateTime.getDocumentElement().getFirstChild());
			}
			
			// The dated file is saved before the temp file; the moved items are removed from
			// docTemp only in memory and leave the temp file when it is saved below.
			saveDomDocument(docDateTime,fileName);
		}
		
		//将日志节点加入到日志文件中
		docTemp.getDocumentElement().insertBefore(p_logContent, docTemp.getDocumentElement().getFirstChild());
		
		//将DOM文档结构写入到XML文件
		saveDomDocument(docTemp,tempFile);
	}
	
	/**
	 * 构造函数
	 */
	public FileLogHandler(){
		// Each construction rewrites the static host and directory that all instances share.
		initialize();
	}
	
	/**
	 * 记录日志
	 * @param p_level 日志级别
	 * @param p_msg 消息
	 * @param p_refID 事务ID
	 * @param p_throwable 异常
	 * @throws LogException  日志异常
	 */
	public void recordLog(LogLevel p_level,String p_msg,String p_refID,Throwable p_throwable){
		// Builds the full item with DetailInfo and REFID; a LogException raised while loading or
		// saving in appendLog propagates to the caller.
		appendLog(wrapLogContent(p_level, p_msg, p_refID, p_throwable));
	}
	
	/**
	 * 记录日志
	 * @param p_level 日志级别
	 * @param p_msg 消息
	 * @param p_throwable 异常
	 * @throws LogException  日志异常
	 */
	public void recordLog(LogLevel p_level,String p_msg,Throwable p_throwable){
		// Same path without REFID; DetailInfo is still added, empty when p_throwable is null.
		appendLog(wrapLogContent(p_level, p_msg, p_throwable));
	}
	
	/**
	 * 记录的日志
	 * @param p_level 日志级别
	 * @param p_msg 消息
	 * @throws LogException  日志异常
	 */
	public void recordLog(LogLevel p_level,String p_msg){
		// Produces only the four basic children, with no DetailInfo or REFID.
		appendLog(wrapLogContent(p_level, p_msg));
	}
	
	/**
	 * 获取指定日期的日志内容
	 * @param p_date yyyy-MM-dd格式的日期
	 * @param p_levels 日志的级别，以逗号隔开
	 * @return 日志的xml格式信息
	 * @throws LogException  日志异常
	 */
	public String getLogContent(String p_date,String p_levels){
		// A day with no matching temp items and no dated files yields an empty string.
		String content="";
		
		// The temp content comes first only when its newest item is dated p_date. Each day file
		// is then read from the highest suffix down, giving a newest-first result.
		if(hasTempLogOf(p_date)){
			content+=getLogContentInFile(this.getTempLogFile(),p_date,p_levels);
		}
		
		ArrayList<String> fileNames=this.getLogFileNames(p_date);
		
		for(int i=fileNames.size()-1;i>=0;i--){
			String fileName=fileNames.get(i);

			content+=this.getLogContentInFile(fileName,p_date,p_levels);
		}

		return content;
	}
	
	/**
	 * 获取指定时间点和级别之后的N条日志记录
	 * @param p_time 时间点
	 * @param p_levels 日志级别
	 * @param p_count 日志条目数
	 * @param p_includingFirst 时间点处的日志是否需要包含进来
	 * @return xml格式的日志内容
	 * @throws LogException  日志异常
	 */
	public String getLogContentAfter(String p_time,String p_levels,int p_count,boolean p_includingFirst){
		// A p_count of zero or less, or a p_time without T, returns an empty string at once.
		if(p_count<=0)
			return "";
		
		int currentCount=0;
		String content="";
		String[] levels=StringUtil.isNullOrEmpty(p_levels)?new String[0]:p_levels.split(",");

		//如果参数中传入了时间点，就从指定的日期开始
		String date=null;
			
		if(!StringUtil.isNullOrEmpty(p_time)){
			if(p_time.indexOf("T")<0)
				return "";
			
			date=p_time.substring(0, p_time.indexOf("T"));
		}else{
			SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
			// With no time point, the start is the oldest day formatted with a time part;
			// getLogFileNamesAfter parses only the leading yyyy-MM-dd. found starts true, so items
			// count from the oldest file onward.
			date=dateFormat.format(getOldestDayOfLogFile());
		}
		
		// Files run from the oldest day forward, with the temp file last.
		ArrayList<String> fileNames=getLogFileNamesAfter(date);
		boolean found=false;
		
		if(StringUtil.isNullOrEmpty(p_time)){
			found=true;
		}
		
		//按时间正序排列遍历日志文件的XML节点
		for(int i=0;i<fileNames.size();i++){
			DOMDocument logFileDoc=loadLogDocument(fileNames.get(i));
			NodeList logItemNodeList=logFileDoc.getDocumentElement().getElementsByTagName(SC_LogItem);

			//之所以这里不正序，是为了将后发生的日志文件节点排在前面。
			for(int j=logItemNodeList.getLength()-1;j>=0;j--){
				// Items are visited from last to first, i.e. oldest to newest within each file, so
				// the whole walk moves forward in time.
				DOMElement logItemNode=(DOMElement)logItemNodeList.item(j);
				
				if(!found){
					//获取日志文件XML文档节点中的时间点
					String text=logItemNode.valueOf(SC_LogTime);
					
					// The anchor must equal a DateTime text exactly, including all six fractional
					// digits; if no item matches, nothing is collected and an empty string is
					// returned. The anchor itself is kept only when p_includingFirst is set and
					// its level matches.
					if(text.equals(p_time)){
						found=true;
						
						if(p_includingFirst&&(StringUtil.isNullOrEmpty(p_levels)||isNeededType(levels,logItemNode))){
							content=logItemNode.asXML()+content;
							currentCount++;

							if(currentCount==p_count){
								return content;
							}
						}
					}
				}else{
					if(StringUtil.isNullOrEmpty(p_levels)||isNeededType(levels,logItemNode)){
						// Prepending while walking forward puts the newest collected item first:
						// visiting a, b, c gives a, then ba, then cba. Collection stops once
						// p_count items are held, so the result is the p_count items right after
						// the anchor, newest first.
						content=logItemNode.asXML()+content;
						currentCount++;

						if(currentCount==p_count){
							return content;
						}
					}
				}
			}
		}

		return content;
	}
	
	/**
	 * 获取指定时间点和级别之前的N条日志记录
	 * @param p_time 时间点
	 * @param p_levels 日志级别
	 * @param p_count 日志条目数
	 * @param p_includingFirst 时间点处的日志是否需要包含进来
	 * @return xml格式的日志内容
	 * @throws LogException  日志异常
	 */
	public String getLogContentBefore(String p_time,String p_levels,int p_count,boolean p_includingFirst){
		if(p_count<=0)
			return "";
		
		int currentCount=0;
		String content="";
		String[] levels=StringUtil.isNullOrEmpty(p_levels)?new String[0]:p_levels.split(",");

		//如果参数中传入了时间点，就从指定的日期开始
		String date=null;
			
		if(!StringUtil.isNullOrEmpty(p_time)){
			if(p_time.indexOf("T")<0)
				return "";
			
			date=p_time.substring(0, p_time.indexOf("T"));
		}else{
			SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
			// With no time point, the walk starts from the current date and found is already true,
			// so the newest items are collected.
			date=dateFormat.format(new Date());
		}
		
		// The list starts with the temp file, then goes back day by day to the oldest dated day.
		ArrayList<String> fileNames=getLogFileNamesBefore(date);
		boolean found=false;
		
		if(StringUtil.isNullOrEmpty(p_time)){
			found=true;
		}
		
		//按时间逆序遍历日志文件的XML节点
		for(int i=0;i<fileNames.size();i++){
			DOMDocument logFileDoc=loadLogDocument(fileNames.get(i));
			NodeList logItemNodeList=logFileDoc.getDocumentElement().getElementsByTagName(SC_LogItem);
				
			for (int j=0; j<logItemNodeList.getLength();j++){
				// Items are read first to last, newest to oldest within each file, so the walk
				// moves backward in time from the anchor.
				DOMElement logItemNode=(DOMElement)logItemNodeList.item(j);
				
				if(!found){
					//获取日志文件XML文档节点中的时间点
					String text=logItemNode.valueOf(SC_LogTime);
					
					if(text.equals(p_time)){
						found=true;
						
						if(p_includingFirst&&(StringUtil.isNullOrEmpty(p_levels)||isNeededType(levels,logItemNode))){
							content=logItemNode.asXML()+content;
							currentCount++;

							if(currentCount==p_count){
								return content;
							}
						}
					}
				}else{
					if(StringUtil.isNullOrEmpty(p_levels)||isNeededType(levels,logItemNode)){
						// Prepending while walking backward puts the oldest collected item first:
						// visiting c, b, a gives c, bc, abc. The result is the p_count items just
						// before the anchor, in ascending time order.
						content=logItemNode.asXML()+content;
						currentCount++;

						if(currentCount==p_count){
							return content;
						}
					}
				}
			}
		}
		
		return content;
	}
	
	/**
	 * 获取某个级别的当前日志数量
	 * @param p_level 日志级别
	 * @return 日志数量
	 * @throws LogException  日志异常
	 */
	public int getLogCountByLevel(LogLevel p_level){
		int count=0;
		// Counts over the temp file and every dated file from today back to the oldest day; a
		// missing temp file adds 0 because getLogCountOfLevel checks that the file exists.
		ArrayList<String> fileNames=getLogFileNamesBefore(getTodayString());
		
		for(String fileName:fileNames){
			count+=getLogCountOfLevel(fileName,p_level);
		}
		
		return count;
	}
	
	/**
	 * 获取某个级别的当前日志数量
	 * @param p_level 日志级别
	 * @param p_date - 日期
	 * @return 日志数量
	 * @throws LogException  日志异常
	 */
	public int getLogCountByLevel(LogLevel p_level,String p_date){
		int count=0;
		
		// Only p_date's first 10 characters are used, and a shorter p_date throws
		// StringIndexOutOfBoundsException. The test is true only when that yyyy-MM-dd prefix
		// equals today's date.
		if(getTodayString().indexOf(p_date.substring(0,10))>=0){
			String tempLogFile=getTempLogFile();
			
			// The temp file is counted whole when its newest item is dated today, then each of
			// today's dated files is added.
			if(hasTempLogOf(getTodayString()))
				count=getLogCountOfLevel(tempLogFile,p_level);
			
			ArrayList<String> fileNames=getLogFileNames(getTodayString());
			
			for(String fileName:fileNames){
				count+=getLogCountOfLevel(fileName,p_level);
			}
		}else{
			ArrayList<String> fileNames=getLogFileNamesBefore(getTodayString());
			
			for(String fileName:fileNames){
				// This is a substring match on the full path. The temp file name holds no date, so it
				// is counted only when its items are dated p_date.
				if(fileName.indexOf(p_date.substring(0,10))>=0||fileName.equals(getTempLogFile())&&hasTempLogOf(p_date.substring(0,10)))
					count+=getLogCountOfLevel(fileName,p_level);
			}
		}
		
		return count;
	}
	
	/**
	 *	删除所有的日志
	 *	@throws LogException  日志异常
	 */
	public void deleteAllLogs(){
		// Deletes the temp file and every dated file from today back to the oldest day.
		// File.delete reports failure through its return value rather than an exception, so the
		// catch covers only runtime errors and a file that cannot be removed is passed over
		// silently.
		String now=new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		ArrayList<String> logFileNames=this.getLogFileNamesBefore(now);
		
		for(String logFileName:logFileNames){
			try {
				File logFile=new File(logFileName);
				logFile.delete();
			} catch (Exception e) {
				throw new LogException(String.format("删除日志文件[%1$S]时发生异常。", logFileName),e);
			}
		}
	}
	
	/**
	 * Returns true when DBLog is false or was never read.
	 */
	public boolean getNeedLog() {
		return !this.needDBLog;
	}
}
