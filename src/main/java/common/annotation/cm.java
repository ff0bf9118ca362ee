package common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *    * @ClassName: cm
 *    * @Description: 缓存服务中注册的清除
 *    *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface cm {
    /**
     *    * @Title: clazz
     *    * 清除缓存的类
     *
     */
    Class clazz();
    /**
     *    * @Title: method
     *    * 可多个方法都清除缓存
     *
     */
    String[] method();
}
