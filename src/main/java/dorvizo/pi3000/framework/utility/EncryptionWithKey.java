package dorvizo.pi3000.framework.utility;

import java.text.DecimalFormat;

/**
 * 用密钥加解密
 *
 */
public final class EncryptionWithKey {
   private EncryptionWithKey() {

   }


  /**
   * 如果密钥密码和密钥信息匹配上，则进行加密
   * @param p_keyInfo 密钥信息
   * @param p_keyPassword 密钥密码
   * @param p_text 待加密文字
   * @return 密文，不匹配时返回null
   */
  public static String encrypt(String p_keyInfo, String p_keyPassword, String p_text)
  {
    // The key is first recovered from keyInfo with the key password; only then is the text
    // processed with that key.
    String key = decryptText(p_keyPassword, p_keyInfo);
    if(key != "")
      return encryptText(key, p_text);
    else
      return null;
  }


  /**
   * 如果密钥密码和密钥信息匹配上，则进行解密
   * @param p_keyInfo 密钥信息
   * @param p_keyPassword 密钥密码
   * @param p_text 待解密文字
   * @return 明文，不匹配时返回null
   */
  public static String decrypt(String p_keyInfo, String p_keyPassword, String p_text)
  {
    String key = decryptText(p_keyPassword, p_keyInfo);
    if(key != "")
      return decryptText(key, p_text);
    else
      return null;
  }


  /**
   * 用密钥密码加密密钥，生成密钥信息
   * @param p_keyPassword 密钥密码
   * @param p_key 密钥
   * @return 密钥信息
   */
  public static String getKeyInfo(String p_keyPassword, String p_key)
  {
    return  encryptText(p_keyPassword, p_key);
  }


  /**
   * 用密钥密码从密钥信息中取出密钥
   * @param p_keyPassword 密钥密码
   * @param p_keyInfo 密钥信息
   * @return 密钥，不匹配时返回空串
   */
  public static String getKey(String p_keyPassword, String p_keyInfo)
  {
    return decryptText(p_keyPassword, p_keyInfo);
  }


  /**
   * 加密文字
   */
  private static String encryptText(String p_key, String p_text)
  {
    // A key over 99 characters returns "" because its length is written as two digits. Key "abc"
    // with text "x" becomes "03abcx" before encryption.
    int keyPwdLen = p_key.length();

    if (keyPwdLen > 99)
      return "";

    DecimalFormat df = new DecimalFormat("00");
    String str = df.format(keyPwdLen) + p_key + p_text;
    return EncrpytionUtil.encryptString(str);
  }


  /**
   * 解密文字
   */
  private static String decryptText(String p_key, String p_text)
  {
    String keystr = EncrpytionUtil.decryptString(p_text);

    // Reverses encryptText: the first two characters give the key length, the next ones must equal
    // p_key, and the rest is the text. A mismatch returns "".
    int keyPwdLen = Integer.parseInt(keystr.substring(0, 2));
    if (keystr.substring(2, keyPwdLen + 2).equals(p_key)) {
      return keystr.substring(2 + keyPwdLen, keystr.length());
    }
    else {
      return "";
    }
  }

}
