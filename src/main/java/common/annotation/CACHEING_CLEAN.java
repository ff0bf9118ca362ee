package common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *    * @ClassName: CACHEING_CLEAN
 *    * @Description: 清除系统中指定CACHEING服务定义缓存的数据
 *    *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CACHEING_CLEAN {
    /**
     *    * @Title: cms
     *    * 清除缓存信息（在缓存服务的类中）
     *    * 可多个方法都清除缓存
     *
     */
    cm[] cms() default {};
    /**
     *    * @Title: apiversions
     *    * @Description: 根据接口版本类清除
     *
     */
    Class[] apiversions() default {};
    /**
     *    * @Title: apiClass
     *    * @Description: 清除缓存另一方式是定位接口指定类名即可
     *
     */
    Class[] apiClass() default {};
    /**
     *    * @Title: tablename
     *    * @Description: 根据表名清除
     *
     */
    String[] tablename() default {};
    /**
     *    * @Title: systemapp
     *    * @Description: 根据APPID清除
     *
     */
    String[] systemapp() default {};
}
