package common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *    * @ClassName: CACHEING
 *    * @Description: 启动缓存
 *    *
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface CACHEING {
    /**
     *    * @Title: life
     *    * 缓存生命时间
     */
    int life() default 2;
}
