package cn.com.talrolor.base.jdbc.dao;

/**
 * 类描述：DAO基类接口
 */
public interface BaseDaoJdbc {


}
