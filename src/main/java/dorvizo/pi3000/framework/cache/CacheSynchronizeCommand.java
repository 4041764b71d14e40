/*
 * Wraps one cache change (add, modify or remove) and its object as bytes for group transport.
 * toByteArray writes a two-byte header, command type then serialization type, followed by the
 * Java-serialized object. fromByteArray reverses this into a blank instance. Only Java
 * serialization is produced or decoded; for any other object toByteArray returns null and the
 * caller sends nothing.
 */
package dorvizo.pi3000.framework.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import dorvizo.pi3000.framework.constants.GlobalConstants;
import dorvizo.pi3000.framework.exception.MWRuntimeException;

class CacheSynchronizeCommand implements Serializable {
	private static final long serialVersionUID = -3858085459386013174L;
	
	/**
	 * Command codes go in the first header byte; CacheSynchronizer.receive switches on them.
	 */
	public static final int COMMAND_ADD_OBJECT = 0;
	public static final int COMMAND_MODIFY_OBJECT = 1;
	public static final int COMMAND_REMOVE_OBJECT = 2;
	
	/**
	 * Serialization codes go in the second header byte; only SERIALIZATION_TYPE_JAVA is written or
	 * read here.
	 */
	public static final int SERIALIZATION_TYPE_JAVA = 0;
	public static final int SERIALIZATION_TYPE_XML = 1;
	public static final int SERIALIZATION_TYPE_XMLRPC = 2;
	
	private int commandType;
	private int serializationType;
	private Object cacheObject;
	
	public CacheSynchronizeCommand() {}
	
	public CacheSynchronizeCommand(int p_commandType,int p_serializationType,Object p_cacheObject) {
		this.commandType = p_commandType;
		this.serializationType = p_serializationType;
		this.cacheObject = p_cacheObject;
	}
	
	public Object getCacheObject() {
		return cacheObject;
	}
	
	public void setCacheObject(Object cacheObject) {
		this.cacheObject = cacheObject;
	}
	
	public int getCommandType() {
		return commandType;
	}
	
	public void setCommandType(int commandType) {
		this.commandType = commandType;
	}
	
	public int getSerializationType() {
		return serializationType;
	}
	
	public void setSerializationType(int serializationType) {
		this.serializationType = serializationType;
	}
	
	/**
	 * 将SynchronizeCommand序列化成byte[]
	 */
	public byte[] toByteArray(){
		byte[] objectBytes = null;
		
		// Only Serializable objects are encoded; anything else, including null, leaves objectBytes
		// null, so the method returns null.
		if (cacheObject instanceof Serializable) {
			// The field is overwritten here, so a serialization type set through the constructor
			// or setter does not reach the output.
			serializationType = SERIALIZATION_TYPE_JAVA;
			
			ByteArrayOutputStream byteArrayOutputStream = null;  
	        ObjectOutputStream objectOutputStream = null;  
			try {
				try {
					byteArrayOutputStream = new ByteArrayOutputStream();  
			        objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);		        
			        objectOutputStream.writeObject(this.cacheObject);  
			        
			        objectBytes = byteArrayOutputStream.toByteArray();
				} finally {
					if (objectOutputStream != null)
						objectOutputStream.close();
					if (byteArrayOutputStream != null)
						byteArrayOutputStream.close();
				}
			} catch (Exception e) {
				throw new MWRuntimeException(String.format("缓冲同步时，将对象序列化为byte[]时发生异常，请参考：%1$s",e.getMessage()),e);
			}
		}
		
		// Example: a 50-byte serialized object yields a 52-byte array, with the object copied from
		// index 2 onward.
		if (objectBytes != null) {
			// 前两个字节依次为命令类型和序列化类型
			byte[] finalBytes = new byte[objectBytes.length + 2];
			// The byte cast keeps the low eight bits; the defined codes 0 to 2 pass unchanged.
			finalBytes[0] = (byte)this.commandType;
			finalBytes[1] = (byte)this.serializationType;
			
			for(int index=0;index < objectBytes.length;index++) {
				finalBytes[index + 2] = objectBytes[index];
			}
			return finalBytes;
		}
		return null;
	}
	
	public void fromByteArray(byte[] p_bytes){
		// A null array, or one of two bytes or fewer, is ignored. The command keeps type 0 and a
		// null object, and receive then delivers nothing.
		if (p_bytes != null && p_bytes.length > 2) {
			commandType = p_bytes[0];
			serializationType = p_bytes[1];
			
			// Any other serialization byte leaves cacheObject null, so the receiving side drops
			// the command.
			if (SERIALIZATION_TYPE_JAVA == serializationType) {
				ByteArrayInputStream byteArrayInputStream = null;
				ObjectInputStream objectInputStream = null;
				
				try {
					try {
						// Offset 2 skips the two header bytes.
						byteArrayInputStream = new ByteArrayInputStream(p_bytes,2,p_bytes.length - 2);
						objectInputStream = new ObjectInputStream(byteArrayInputStream);
						// The filter from GlobalConstants is set before readObject, so it governs
						// which classes the payload may create.
						objectInputStream.setObjectInputFilter(GlobalConstants.SERIAL_FILTER);
						
						cacheObject =  objectInputStream.readObject();
					} finally {
						if (objectInputStream != null)
							objectInputStream.close();
						if (byteArrayInputStream != null)
							byteArrayInputStream.close();
					}
				} catch (Exception e) {
					throw new MWRuntimeException(String.format("反序列化CacheSynchronizeCommand时发生异常，请参考：%1$s",e.getMessage()),e);
				}
			}
			
		}
	}
}
