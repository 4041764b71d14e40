package dorvizo.pi3000.framework.xmlrpc;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dorvizo.pi3000.framework.archive.base.IAchvDataAccess;
import dorvizo.pi3000.framework.utility.StaxUtil;
import dorvizo.pi3000.framework.utility.StringUtil;
import dorvizo.pi3000.framework.xml.IXmlSerializable;
import dorvizo.pi3000.framework.xml.XmlSerializable;
import dorvizo.pi3000.framework.xml.XmlSerializeException;

/**
 * 描述客户端的上下文
 */
@XmlSerializable
@XmlRpcSerializable(alias = "framework.ClientContext")
public class ClientContext implements Cloneable, IXmlSerializable, Serializable, IAchvDataAccess {

    /**
     * 用户姓名
     */
    private String userName;

    /**
     * 用户代码
     */
    private String userID;

    /**
     * 客户端 IP
     */
    private String ip;

    /**
     * 客户端 MAC
     */
    private String mac;

    private String requestIP;
    /**
     * 用户的令牌，用于请求服务的校验
     */
    private String token;

    /*
     * '*'|'W'|'C'
     * * 所有的客户端均接受服务
     * W XMLRPC服务允许 浏览器 访问
     * C XMLRPC服务允许 模型设计器 访问
     */
    private String agent = "W";

    private static final long serialVersionUID = 6207832949508781439L;

    /**
     * Holds "T" or "F"; the boolean setter writes only these two values.
     */
    private String needQueryTTE = "F";

    /*
     * 区分上下文的作用，最低位表示是否调试 Sql
     */
    private int flag;

    /*
     * 服务的最大执行时间，默认 -1 表示不控制
     */
    private int timeout = -1;

    /**
     * 复制当前 <see cref="ClientContext"/> 对象
     */
    @Override
    protected Object clone() {
        // The copy keeps flag 0, timeout -1 and a null requestIP, because those fields are not
        // copied.
        ClientContext context = new ClientContext();
        context.setIp(this.ip);
        context.setMac(this.mac);
        context.setUserName(this.userName);
        context.setAgent(this.agent);
        context.setUserID(this.userID);
        context.setToken(this.token);
        context.setNeedQueryTTE("T".equalsIgnoreCase(needQueryTTE));
        return context;
    }

    public void readXml(XMLStreamReader reader) {
        if (StaxUtil.locateElement("context", reader)) {
            Field[] fs = this.getClass().getDeclaredFields();
            for (Field f : fs) {
                // Skips serialVersionUID, the only final field here.
                if (Modifier.isFinal(f.getModifiers())) {
                    continue;
                }
                // Attributes are matched to field names, so renaming a field changes which
                // attribute it reads.
                int pos = StaxUtil.getAttributePosition(f.getName(), reader);
                if (pos == -1) {
                    continue;
                }
                f.setAccessible(true);
                try {
                    String value = reader.getAttributeValue(pos);
                    if (f.getType() == java.lang.Integer.TYPE) {
                        // Set to 0 first, so an unparsable number leaves the field at 0 rather
                        // than at its old value.
                        f.set(this, 0);
                        f.set(this, Integer.parseInt(value));
                    } else {
                        f.set(this, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            throw new XmlSerializeException("无法反序列化 ClientContext 对象，当前 XMLStreamReader 的游标位置有误。");
        }
    }

    /**
     * 将当前 ClientContext 对象写入 XMLStreamWriter 字节流
     * @param writer 字节流对象
     */
    public void writeXml(XMLStreamWriter writer) {
        try {
            writer.writeStartElement("context");
            // Null or empty strings are left out, and readXml then keeps the field's current
            // value.
            if (!StringUtil.isNullOrEmpty(this.userID)) {
                writer.writeAttribute("userID", this.userID);
            }
            if (!StringUtil.isNullOrEmpty(this.userName)) {
                writer.writeAttribute("userName", this.userName);
            }
            if (!StringUtil.isNullOrEmpty(this.ip)) {
                writer.writeAttribute("ip", this.ip);
            }
            if (!StringUtil.isNullOrEmpty(this.mac)) {
                writer.writeAttribute("mac", this.mac);
            }
            if (!StringUtil.isNullOrEmpty(this.agent)) {
                writer.writeAttribute("agent", agent);
            }
            if (!StringUtil.isNullOrEmpty(this.token)) {
                writer.writeAttribute("token", this.token);
            }
            
            // flag and timeout are always written; requestIP is never written.
            writer.writeAttribute("flag", String.valueOf(this.flag));
            writer.writeAttribute("timeout", String.valueOf(this.timeout));
            
            if (! StringUtil.isNullOrEmpty(this.needQueryTTE)) {
                writer.writeAttribute("needQueryTTE", this.needQueryTTE);
            }
            writer.writeEndElement();
        } catch (Exception ex) {

        }
    }

    /**
     * 通过字符串设置 flag 位
     * @param flag the flag to set
     */
    public void setFlag(String flag) {
        // Null or empty resets to 0; non-numeric text throws NumberFormatException.
        if (StringUtil.isNullOrEmpty(flag)) {
            this.flag = 0;
            return;
        }
        this.flag = Integer.parseInt(flag);
    }

    /**
     * 获取FLag 值
     * @return the flag
     */
    public int getFlag() {
        return flag;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 获取 IsDebugingServer 是否调试程序
     */
    public boolean isDebugingServer() {
        // Only bit 0 counts, e.g. flag 3 gives true and flag 2 gives false.
        return (flag & 1) != 0 ? true : false;
    }

    /**
     * 设置是否开启 Sql 调试编译运行
     * @param debugingSql
     */
    public void setDebugingSqlFlag(boolean debugingSql) {
        if (debugingSql) {
            flag |= 1;
        } else if (this.isDebugingServer()) {
            // Bit 0 is known to be set here, so decrementing clears only that bit, e.g. 3 becomes
            // 2.
            flag--;
        }
    }

    /**
     * 客户端 IP
     * @return the ip
     */
    public String getIp() {
        return ip;
    }

    /**
     * 客户端 IP
     * @param ip the ip to set
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * mac 地址
     * @return the mac
     */
    public String getMac() {
        return mac;
    }

    /**
     * mac 地址
     * @param mac the mac to set
     */
    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the agent
     */
    public String getAgent() {
        return agent;
    }

    /**
     * @param agent the agent to set
     */
    public void setAgent(String agent) {
        this.agent = agent;
    }

    public boolean isModelDesignClient() {
        // Matches "C" or "c"; every other value, null included, gives false.
        return "C".equalsIgnoreCase(this.agent);
    }

    /**
     * @return the requestIP
     */
    public String getRequestIP() {
        return requestIP;
    }

    /**
     * @param requestIP the requestIP to set
     */
    public void setRequestIP(String requestIP) {
        this.requestIP = requestIP;
    }

    /**
     * @param flag the flag to set
     */
    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * 获取当前超时设置
     * @return the timeout 默认不控制返回-1
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * 设置服务的极限执行时间
     * @param timeout the timeout 不控制则为-1
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * 返回当前用户的标号
     * @return the userID
     */
    public String getUserID() {
        return userID;
    }

    /**
     * 设置用户的用户标号
     * @param userID the userID to set
     */
    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * 是否需要查询 TTE
     * @return
     */
    public boolean isNeedQueryTTE() {
        // Anything other than "T" or "t", null included, is false.
        return "T".equalsIgnoreCase(this.needQueryTTE);
    }

    /**
     * 设置是否需要查询 TTE
     * @param needQueryTTE
     */
    public void setNeedQueryTTE(boolean needQueryTTE) {
        if (needQueryTTE) {
            this.needQueryTTE = "T";
        } else {
            this.needQueryTTE = "F";
        }
    }
}
