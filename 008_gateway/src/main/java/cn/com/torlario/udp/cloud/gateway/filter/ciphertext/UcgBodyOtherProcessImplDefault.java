package cn.com.torlario.udp.cloud.gateway.filter.ciphertext;

/**
 * 扩展加解密默认实现为空，原样返回报文
 * @see UcgBodyOtherProcess
  */
public class UcgBodyOtherProcessImplDefault implements UcgBodyOtherProcess {
}
