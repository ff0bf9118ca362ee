package common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import restcontroller.R;

/**
 *    * @ClassName: API
 *    * @Description: 修饰接口方法，标明接口标题、说明、是否需要accessToken验证、请求间隔、所属版本类以及是否已过期
 *    *
 */


@Retention(RetentionPolicy.RUNTIME)
public @interface API {
    //接口标题
    String title();
    //接口说明
    String notes() default "";
    //是否需要登录进行验证 accessToken
    boolean accesstoken() default true;
    //添加每次请求之间的时间间隔机制
    long intervaltime() default 0;
    //接口所属class
    Class apiversion() default R.class;
	//是否已经过期的API
	boolean deprecated() default false;
}
