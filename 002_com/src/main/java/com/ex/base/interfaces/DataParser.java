package com.ex.base.interfaces;

public interface DataParser {
	/**
	 * 数据校验,处理按键后或者子线程中对数据的校验,都使用这个方法校验
	 * 
	 * @return 0表示结果正确，非0表示无效
	 */
	public int Verify();

	/**
	 * 
	 * 界面数据结构化
	 * 
	 * @param bean
	 *            具体类结构
	 */
	public void Form2Bean(Object bean);

	/**
	 * 
	 * 结构化数据对象转界面显示
	 * 
	 * @param bean
	 *            具体类结构
	 */
	public void Bean2Form(Object bean);
	

}
