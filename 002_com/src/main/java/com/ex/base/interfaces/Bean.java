package com.ex.base.interfaces;

import java.io.Serializable;

/**
 * 可序列化的数据结构标记接口
 */
public interface Bean extends Serializable {

}
