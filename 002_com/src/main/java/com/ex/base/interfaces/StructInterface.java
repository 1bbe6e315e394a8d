package com.ex.base.interfaces;

/**
 * 系统结构的序列化和反序列化
 */
public interface StructInterface {
	/**
	 * 格式化输出byte数组
	 * 
	 * @return
	 */
	public byte[] toBytes();

	/**
	 * 反序列化为结构对象
	 * 
	 * @param inArray
	 */
	public void toBean(byte[] inArray);

	/**
	 * 长度
	 * 
	 * @return
	 */
	public int size();
}
