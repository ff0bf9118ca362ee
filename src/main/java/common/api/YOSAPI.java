/*
 * Registry and dispatcher for annotated endpoint methods. On first use, initialize scans the
 * Controller subclasses in the restcontroller package and wraps each @API method in a YOSAPI
 * holding its class, method and annotations, plus an id and version when its apiversion class
 * follows the r$id<N>$v<M> naming. These objects are indexed by "class#method", by id then
 * version, and by version class. action runs one request through request logging, validation, the
 * DataPool cache or a reflective call on a fresh controller instance, cache clearing and user
 * activity logging. The static maps and counters are shared by every instance and thread, and
 * YosRequest carries each request's data through these steps.
 */
package common.api;

import beans.parameter.Parameter;
import beans.socket.Socket;
import beans.systemapp.SystemApp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import common.BaseClass;
import common.Controller;
import common.ReturnObject_Err;
import common.YosException;
import common.annotation.API;
import common.annotation.CACHEING;
import common.annotation.CACHEING_CLEAN;
import common.annotation.cm;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;
import common.data.UpdateSQL;
import common.data.db.DBConnect;
import common.data.db.DataPool;
import common.data.db.SQLLog;
import common.data.db.SQLiteMemory;
import common.data.db.SQLiteTable;
import common.data.db.SQLiteTableData;
import common.parameter.parameter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.reflections.Reflections;

import restcontroller.ClientUserInfo;

import utility.tools.MessageMonitoringStation;
import utility.tools.WebRequest;

/**
 * api 对象
 * app会在启动时自动初始化每项接口,组装成一个对象集,该对象集将作为app的接口池，用于接口的查询、请求及数据缓存池
 *
 */
public class YOSAPI extends BaseClass {

    private final Logger logger = Logger.getLogger(YOSAPI.class);

    /**
     * The controller class that action instantiates for every request, and the annotated method on
     * it that action invokes reflectively.
     */
    private Class clazz;
    private Method method;

    /**
     * The endpoint's own annotation. Its accesstoken(), intervaltime(), apiversion() and title()
     * drive validation, throttling, id mapping and error reports, and the annotation instance is
     * also the key for interval overrides.
     */
    private API api;

    private CACHEING cacheing = null;
    /**
     * These flags are set only by initialize, next to the annotation objects. Calling setCacheing
     * or setCacheing_clean alone leaves the flag false, and action checks the flags, not the
     * annotations.
     */
    private boolean isCacheing = false;
    private CACHEING_CLEAN cacheing_clean = null;
    private boolean isCacheing_clean = false;
    /**
     * Parsed from the apiversion class name in initialize. Both stay 0 when that name does not
     * match the pattern, and saveRequestLog then skips its sys_apiapps bookkeeping.
     */
    private long id;
    private int version;


    public Class getClazz() {
        return clazz;
    }

    public void setClazz(Class clazz) {
        this.clazz = clazz;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public API getApi() {
        return api;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setApi(API api) {
        this.api = api;
    }

    public CACHEING getCacheing() {
        return cacheing;
    }

    public void setCacheing(CACHEING cacheing) {
        this.cacheing = cacheing;
    }

    /**
     * Reports the flag written by initialize; this is what decides between throttling and pool
     * lookup in action.
     */
    public boolean isCacheing() {
        return isCacheing;
    }
    public boolean isCacheing_Clean() {
        return isCacheing_clean;
    }

    public CACHEING_CLEAN getCacheing_clean() {
        return cacheing_clean;
    }

    public void setCacheing_clean(CACHEING_CLEAN cacheing_clean) {
        this.cacheing_clean = cacheing_clean;
    }

    /**
     * 根据类名及请求方法获取，YosApi类下的api接口对象
     * @param className
     * @param methodName
     * @return
     * @throws YosException
     */
    public static YOSAPI getApi(String className, String methodName) throws YosException {
        // initialize returns at once after the first scan, so any lookup can be the one that
        // triggers the scan.
        initialize();
        // The key has the form "fully.qualified.ClassName#methodName", built the same way
        // initialize builds the keys it stores.
        String cmkey = new StringBuffer(className).append("#").append(methodName).toString();
        if (!yosApiNameMap.containsKey(cmkey)) throw new YosException("找不到"+className+"的"+methodName+"接口");
        return yosApiNameMap.get(cmkey);
    }
    /**
     * Turns a version marker class into its id and version. For example, the name
     * restcontroller.R$ID123$v2 lowercases to restcontroller.r$id123$v2. The simple name "v2"
     * gives version 2, and stripping the prefix and "$v2" leaves "123". Names outside the pattern
     * return null rather than throwing.
     */
    public static YOSAPI getApi(Class apiversionclass) throws YosException {
        String apiversion = apiversionclass.getName().toLowerCase();
        if (apiversion.startsWith("restcontroller.r$id")&&apiversion.contains("$v")){
            // replace removes every lowercase "v" in the simple name before parsing, so only the
            // digits after it may remain.
            int version = Integer.parseInt(apiversionclass.getSimpleName().replace("v", ""));
            long apiid = Long.parseLong(apiversion.replace("restcontroller.r$id", "").replace("$v"+version,""));
            return getApi(apiid,version);
        }
        return null;
    }

    /**
     * 根据apiid、apiversion 在yosApiIDMap 中获取接口对象,apiversion不大于0时取最高版本
     * @param apiid
     * @param apiversion
     * @return
     * @throws YosException
     */
    public static YOSAPI getApi(long apiid, int apiversion) throws YosException {
        // Registration happens lazily here, so callers need no separate start-up call.
        initialize();

        if (!yosApiIDMap.containsKey(apiid)) throw new YosException("找不到ID为"+apiid+"的接口");
        HashMap<Integer,YOSAPI> map = yosApiIDMap.get(apiid);

        // A positive version must match exactly. Zero or a negative value selects the highest
        // registered version instead.
        if (apiversion>0){
            if (!map.containsKey(apiversion)) throw new YosException("找不到ID为"+apiid+"version为"+apiversion+"的接口");
            return map.get(apiversion);
        }
        // Example: registered versions {1, 3} with apiversion 0 give maxVersion 3. The containsKey
        // check below fails only when no stored version is above zero and 0 itself is absent.
        int maxVersion = 0;
        for (int version : map.keySet()) {
            if (version>maxVersion) maxVersion = version;
        }
        if (!map.containsKey(maxVersion)) throw new YosException("找不到ID为"+apiid+"version为"+maxVersion+"的接口");
        return map.get(maxVersion);
    }

    /**
     * 扫描项目的restcontroller包下,所有带有注解@Api的接口
     */
    public static void initialize(){
        // The whole scan runs under the class lock, and isinit is tested inside it, so concurrent
        // first callers wait until all maps are filled instead of seeing them half-built.
        synchronized(YOSAPI.class){
            if (isinit)return;
            // 在接口池找到,所有restcontroller包下的Controller对像类
            Reflections reflections = new Reflections("restcontroller");
            Set<Class<? extends Controller>> subTypes = reflections.getSubTypesOf(Controller.class);
            // 从这些api中,找出每个方法的注解
            for (Class<? extends Controller> clazz : subTypes) {
                // getDeclaredMethods includes non-public methods but not inherited ones, so an
                // @API method is registered under the class that declares it.
                Method[] methods = clazz.getDeclaredMethods();
                for (Method method : methods) {
                    if (method.isAnnotationPresent(API.class)) {
                        API api = method.getAnnotation(API.class);
                        //获取并设置注解标签的内容属性

                        YOSAPI yosapi = new YOSAPI();
                        yosapi.setClazz(clazz);
                        yosapi.setMethod(method);
                        yosapi.setApi(api);
                        // The flags are written directly because the class has no setters for
                        // them.
                        if (method.isAnnotationPresent(CACHEING.class)) {
                            yosapi.setCacheing(method.getAnnotation(CACHEING.class));
                            yosapi.isCacheing = true;
                        }
                        if (method.isAnnotationPresent(CACHEING_CLEAN.class)) {
                            yosapi.setCacheing_clean(method.getAnnotation(CACHEING_CLEAN.class));
                            yosapi.isCacheing_clean = true;
                        }
                        //初始化yosApiIDMap及yosApiVersionsMap
                        String apiversion = api.apiversion().getName().toLowerCase();
                        // Only annotations whose apiversion class follows the r$id<N>$v<M> naming
                        // get an id and version and enter the id and version-class maps. Every
                        // other annotated method can be reached only through its "class#method"
                        // key.
                        if (apiversion.startsWith("restcontroller.r$id")&&apiversion.contains("$v")) {
                            int version = Integer.parseInt(api.apiversion().getSimpleName().replace("v", ""));
                            long apiid = Long.parseLong(apiversion.replace("restcontroller.r$id", "").replace("$v"+version, ""));
                            HashMap<Integer,YOSAPI> idapimap;
                            // The per-id map is reused when it already exists, so different
                            // versions of the same id build up in one map. A second method
                            // declaring the same id and version replaces whichever one was stored
                            // earlier.
                            if (yosApiIDMap.containsKey(apiid)){
                                idapimap = yosApiIDMap.get(apiid);
                            }else{
                                idapimap = new HashMap<Integer, YOSAPI>();
                            }
                            yosapi.setId(apiid);
                            yosapi.setVersion(version);
                            idapimap.put(version, yosapi);
                            yosApiIDMap.put(apiid, idapimap);
                            yosApiVersionsMap.put(api.apiversion(),yosapi);
                        }
                        // Every annotated method is registered by name, whether or not it has an
                        // id.
                        String cmkey = new StringBuffer(clazz.getName()).append("#").append(method.getName()).toString();
                        yosApiNameMap.put(cmkey,yosapi);
                    }
                }
            }
            // The flag is set before the sys_api query on purpose. The getApi calls inside that
            // loop call initialize again on this same thread, and the lock is reentrant, so
            // without the flag each call would start another full scan and query.
            isinit = true;

            try {
                // Loads per-endpoint interval overrides. A row naming an unknown id or version is
                // printed and skipped. A failed query is printed too, and start-up continues with
                // the annotation defaults.
                Rows rows = new DBConnect().runSqlQuery("select * from sys_api");

                for (Row row : rows) {
                    try {
                        apiintervaltimeMap.put(getApi(row.getLong("apiid"), row.getInteger("apiversion")).getApi(), row.getLong("intervaltime"));
                    }catch (YosException e) {
                        e.printStackTrace();
                    }
                }

            }catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Interval overrides keyed by the endpoint's API annotation instance, filled from sys_api at
     * start-up and by setApiIntervaltime. When present they take precedence over the annotation's
     * intervaltime.
     */
    private static HashMap<API,Long> apiintervaltimeMap = new HashMap<API, Long>();

    public static void setApiIntervaltime(long apiid,int apiversion,long intervaltime) throws YosException {
        // The override takes effect on the next request. An unknown id or version throws
        // YosException, and a non-positive version targets the highest registered version.
        apiintervaltimeMap.put(getApi(apiid,apiversion).getApi(),intervaltime);
    }

    /**
     * 获取接口请求的时间间隔,值为-1时按1000毫秒计
     * @return
     */
    public long getApiIntervaltime(){
        // An override is looked up first, then the annotation default, and -1 becomes 1000 ms.
        // Example: an annotation value of -1 with no sys_api row gives 1000. A sys_api value of 0
        // gives 0, which turns throttling off because request_validate only throttles above zero.
        long intervaltime = apiintervaltimeMap.getOrDefault(this.getApi(),this.getApi().intervaltime());
        return intervaltime==-1?1000:intervaltime;
    }

    /**
     * Returns null when the request may proceed, or an error object that action sends back
     * unchanged. The checks run in order: the token (for endpoints that require one), then debug
     * mode, then the per-token call interval.
     */
    private Object request_validate(YosRequest request) throws YosException {

        // 判断 所请求的api是否需要token认证
        if (this.getApi().accesstoken()) {
            // 判断 是否未取到token,或未找到当前传入的token
            if (
                !"".equals(request.getAccesstoken())&&
                (
                    //判断登陆的合法性
                    //是否存在token合法列表
                    parameter.tokenlist.containsKey(request.getAccesstoken())||
                    // 否则需要验证其账号及token是否存在于数据库中
                    istokeninuserlist(request)
                )
            ) {
                //此处判断本次请求的sessionid是否与最后一次登陆的sessionid一致
                //如果一致则验证通过,否则验证失败,该操作由参数system_sessionidcheck是否为true控制
                if (Parameter.get("system_sessionidcheck").equalsIgnoreCase("true")&&(
                        !parameter.tokenSessionidlist.containsKey(request.getAccesstoken())||!parameter.tokenSessionidlist.get(request.getAccesstoken()).equals(request.getRequestsessionid())
                )){
                    // Reached only when session checking is on and the token has no recorded
                    // session id or one that differs from this request's. An empty token fails the
                    // outer test at once. A token missing from the in-memory list is looked up in
                    // the database, which also loads it into memory. errCode -1 is shared with the
                    // expired-login branch below.
                    return new ReturnObject_Err().setErrCode(-1).setErrMsg("身份令牌无效，请重新登陆！");
                }
            } else {
                // 请求需要进行身份验证，且token值非法时，返回此错误
                return new ReturnObject_Err().setErrCode(-1).setErrMsg("登陆状态已过期，请重新登陆！");
            }
        }
        // 判断 当前是否为调试模式请求，如果是，判断系统是否为调试模式，如果不是则提示否决本次请求
        if (request.isdebug&&!Parameter.get("system_runmode_debug").equalsIgnoreCase("true")) {
            // A debug request is rejected unless the system itself runs in debug mode. Unlike the
            // token errors, no error code is set here.
            return new ReturnObject_Err().setErrMsg("系统非调试模式下，不可执行此操作！");
        }
        // 判断 本次的请求类型，如果非缓存数据，判断数据操作时间间隔
        // 每种操作的请求都需要达成配置的时间间隔（若有），针对非缓存
        if (!isCacheing()) {
            // Only endpoints without caching are throttled; cached endpoints may be called at any
            // rate because repeat calls are served from the pool.
            long intervaltime = getApiIntervaltime();
            if (intervaltime>0) {
                // A class-wide lock is needed because APIIntervaltimeCheck is shared by every
                // endpoint and every request thread.
                synchronized (YOSAPI.class) {
                    //判断每种方法调用时，每个token的执行时间间隔
                    Map<String, Long> userintervaltimemap;
                    // The outer key is the Method object and the inner key is the token, so
                    // callers of a token-free endpoint that send the same token value share a
                    // single time slot.
                    if (parameter.APIIntervaltimeCheck.containsKey(method)) {
                        userintervaltimemap = parameter.APIIntervaltimeCheck.get(method);
                        if (userintervaltimemap.containsKey(request.getAccesstoken())) {
                            // The stored value is the earliest time the next call may run. A
                            // rejected call returns before the update below, so rejected attempts
                            // do not push the wait further out.
                            if (userintervaltimemap.get(request.getAccesstoken()) > Calendar.getInstance().getTimeInMillis()) {
                                if (this.getApi().accesstoken()){
                                    return new ReturnObject_Err().setErrMsg("操作太过频繁，请稍后再试！");
                                }else{
                                    return new ReturnObject_Err().setErrMsg("系统繁忙，请稍后再试！");
                                }
                            }
                        }
                    } else {
                        userintervaltimemap = new HashMap<String, Long>();
                    }
                    // Example: with an interval of 1000, a call at t=5000 stores 6000. A call at
                    // 5500 is rejected, and a call at 6000 passes (the test is strictly greater)
                    // and stores 7000.
                    userintervaltimemap.put(request.getAccesstoken(), Calendar.getInstance().getTimeInMillis() + intervaltime);
                    // Putting the map back matters when it was newly created above; for an
                    // existing map it has no effect.
                    parameter.APIIntervaltimeCheck.put(method, userintervaltimemap);
                }
            }
        }
        return null;
    }

    /**
     * Guards initialize. Once it is true the endpoint set is fixed for the life of the process.
     */
    public static boolean isinit = false;
    /**
     * Lookup by "className#methodName"; every annotated method appears here.
     */
    protected static HashMap<String,YOSAPI> yosApiNameMap = new HashMap<String, YOSAPI>();
    /**
     * id, then version, then endpoint. Filled only for annotations whose version class follows the
     * id naming pattern.
     */
    public static HashMap<Long,HashMap<Integer,YOSAPI>> yosApiIDMap = new HashMap<Long,HashMap<Integer,YOSAPI>>();

    /**
     * Version marker class to endpoint. cacheingclean uses it to resolve the "v" classes listed in
     * CACHEING_CLEAN.
     */
    protected static HashMap<Class,YOSAPI> yosApiVersionsMap = new HashMap<>();

    /**
     * yos类下的整体接口调用方法
     *
     * @param request
     * @return 接口应答对象或错误对象
     */
    public Object action(YosRequest request) throws YosException {
        //初始类路径，方法名
        request.setClasspath(this.getClazz().getName());
        // Class path and method name are set before anything else, so every later step that
        // receives the request, including the pool lookup and logging, sees which endpoint is
        // running.
        request.setMethodname(this.getMethod().getName());


        //保存请求日志
        String requestlogid = saveRequestLog(request);




        //应答用户请求的判断：是否需要验证token，是否执行操作要达成操作时间间隔
        Object validateObject = request_validate(request);
        // A non-null value is a validation error. It goes out as is, after the request has already
        // been logged, and skips timing, caching, cache clearing and the SQL log.
        if (validateObject!=null) return validateObject;

        //计算当前接口执行的起始时间
        long starttimes = Calendar.getInstance().getTimeInMillis();
        //接口应答内容,默认为空
        String result = null;
        //接口支持缓存且请求未指定nocache时,从数据池获取缓存数据
        if (isCacheing()&&!((boolean)request.getContent().getOrDefault("nocache",false))) {
            //从数据池中取出本次请求对应的数据,如果没有,result则为空
            Object data = DataPool.get(request);
            // A pool hit fills result, so the reflective call below is skipped. saveCallMethodMsg
            // is called with fromdb false, which counts the call as served from cache. Setting
            // nocache to true in the request content forces a fresh call.
            if (data!=null){

                result = data.toString();
                //保存请求方法日志
                saveCallMethodMsg(this.getClazz().getName()+"."+this.getMethod().getName(),false,starttimes);
                if (Parameter.get("system_api_requestlog").equalsIgnoreCase("true")) {
                    //标记接口请求日志为缓存应答
                    SQLiteTable sqLiteTable = SQLiteTable.getTable("apirequestlog");
                    if (!sqLiteTable.dosNotExist()) {
                        // Marks the already written log row as a cache answer. Single quotes in
                        // the id are doubled so it stays a valid SQL string literal.
                        SQLiteMemory.runSqlUpdate("update apirequestlog set iscacheing=1  where requestlogid='" + requestlogid.replace("'", "''") + "'");
                    }
                }
            }
        }
        //定义接口类的实例对象
        Object obj = null;
        //接口应答
        try {
            //为接口对象赋值
            JSONObject requestContent = request.getContent();
            // The token is copied into the shared content object before the controller is built,
            // so the controller sees it as an ordinary field. The error log below also stores this
            // content, token included.
            requestContent.put("accesstoken",request.getAccesstoken());
            //判断,如果未从缓存数据池中获取到数据那么就要重新执行接口
            if (result==null) {

                //判断,请求数据中是否包含isExport字段,且值为true
                boolean isExport = requestContent.getBooleanValue("isExport");
                //判断,前端是否会传来需要导出Excel的字段集合
                if (isExport&&requestContent.containsKey("exportFields")&&!requestContent.getJSONArray("exportFields").isEmpty()){
                    // 系统导出不做任何限制
                    requestContent.put("pageSize",1000000);
                    // Export mode applies only when isExport is true and exportFields is
                    // non-empty. Paging is then forced to one page of up to 1,000,000 rows, so the
                    // export covers everything the method can return.
                    requestContent.put("pageNumber",1);
                }


                // 根据请求参数数据,为其准备一个实例化的方法接口对象
                // 此处相当于为,接口类对象初始化时的传参,只不以单个变量表现了
                Constructor constructor = this.getClazz().getDeclaredConstructor(JSONObject.class);
                // 接口类对象的创建
                obj = constructor.newInstance(requestContent);

                Class<?> cls = obj.getClass();
                // setYosapi, setSorting and setrequestFileItemList are found with getMethod, so
                // they must be public (inherited is fine). The order is fixed: wire the endpoint
                // and request first, then reset sorting, then attach files, then run the endpoint
                // method.
                cls.getMethod("setYosapi",YOSAPI.class,YosRequest.class).invoke(obj,this,request);

                //执行重置检索字段方法
                cls.getMethod("setSorting").invoke(obj);
                if (request.getFileItems() != null) {
                    // File items are passed only when the request carried uploads; otherwise the
                    // setter is never called.
                    obj.getClass().getMethod("setrequestFileItemList", List.class).invoke(obj, request.getFileItems());
                }

                // 反射调用接口类对象中的接口方法,并返回执行结果字符串
                result = (String)this.getMethod().invoke(obj);

                // Export responses are post-processed here and never put into the pool, because
                // pooling happens only in the other branch.
                if (isExport&&requestContent.containsKey("exportFields")&&!requestContent.getJSONArray("exportFields").isEmpty()){
                    try {
                        // 确保返回体是Json字符串格式
                        JSONObject resultJson = JSONObject.parseObject(result);
                        // Only a response with code 1 has its data swapped for the export result;
                        // any other response is returned unchanged.
                        if (resultJson.getIntValue("code") == 1) {
                            // 获取前端传入的,需要导出的数据字段
                            JSONArray exportFieldsArray = requestContent.getJSONArray("exportFields");

                            // 构建导出表格,输出文件流集合,并传入obs上传路径(需重命名),excel表名
                            Rows excelRows = ((Controller) obj).uploadExcelToObs(SystemApp.getSystemAppName(request.getSystemappId())+Calendar.getInstance().getTimeInMillis(), "Sheet1", exportFieldsArray, resultJson.getJSONArray("data"));
                            // 返回给前端的数据中 data字段 替换为导出结果
                            resultJson.put("data", excelRows.toJsonArray());
                            // The data field now holds the rows returned by uploadExcelToObs,
                            // whose file name is the system app name followed by the current
                            // millisecond time.
                            result = resultJson.toString();
                        }

                    }catch(Exception e){
                        // Any failure while exporting ends the request with an error. The finally
                        // block still records timing, with fromdb true.
                        e.printStackTrace();
                        ReturnObject_Err  returnObject_err  = new ReturnObject_Err();
                        returnObject_err.setErrMsg("数据导出失败" + e.getMessage());
                        return returnObject_err;
                    }finally {
                        saveCallMethodMsg(this.getClazz().getName()+"."+this.getMethod().getName(),true,starttimes);
                    }
                }else{
                    // Non-export results of caching endpoints are stored for the annotation's
                    // life() and timed. Calls to endpoints without caching are not counted by
                    // saveCallMethodMsg at all.
                    if (isCacheing()) {
                        //将当前接口执行结果放入数据池中
                        DataPool.put(request, result, getCacheing().life());
                        //保存请求方法日志
                        saveCallMethodMsg(this.getClazz().getName()+"."+this.getMethod().getName(),true,starttimes);
                    }
                }




            }




            //如果当前接口为可清理缓存,那么就需要,清理指定生成缓存的相关接口
            if (isCacheing_clean){
                // Cache clearing and the user activity log run after every successful path,
                // whether the result came from the pool, the method or an export.
                cacheingclean(request);
            }
            //记录用户请求日志
            createUserRequestLog(request);









        } catch (InstantiationException e) {
            //接口调用构造器时，获取到了抽象类或其它非接口类异常
            logger.error(e.getMessage(),e);
            // Raised when the registered class cannot be instantiated, for example because it is
            // abstract.
            return new ReturnObject_Err().setErrMsg("类"+this.getClazz().getName()+"实例化异常");
        } catch (IllegalAccessException e) {
            //无法访问，一般为安全性异常，需要将接口类修改为public类
            logger.error(e.getMessage(),e);
            // Raised when the constructor or one of the methods is not accessible through
            // reflection.
            return new ReturnObject_Err().setErrMsg("类"+this.getClazz().getName()+"安全权限异常，可能该类为非public类");
        } catch (NoSuchMethodException e) {
            //反射调用不存在的类方法
            logger.error(e.getMessage(),e);
            // Also raised when the JSONObject constructor or one of the wiring methods is missing,
            // not only the endpoint method.
            return new ReturnObject_Err().setErrMsg("找不到指定的类"+this.getClazz().getName()+"的"+this.getMethod().getName()+"方法");
        } catch (IllegalArgumentException e) {
            //反射给类方法传参时，参数类型不合法
            logger.error(e.getMessage(),e);
            return new ReturnObject_Err().setErrMsg("类"+this.getClazz().getName()+"的"+this.getMethod().getName()+"方法参数不合法");
        } catch (InvocationTargetException e) {
            //反射方法异常，获取目标方法，抛出异常
            Throwable targetException = e.getTargetException();
            // InvocationTargetException wraps whatever the endpoint method threw. A "DataVersion
            // conflict" message, compared without case, is treated as an expected outcome: nothing
            // is logged or reported, and the caller is told to reload and retry.
            ReturnObject_Err returnObject_err = new ReturnObject_Err();
            if (!"DataVersion conflict".equalsIgnoreCase(targetException.getMessage())){
                targetException.printStackTrace();
                try{
                    Row row = request.getUserRow();
                    // userid stays 0 and siteid stays empty when the token maps to no logged-in
                    // user row.
                    long userid=0;
                    String siteid="";
                    if(row!=null) {
                        userid = row.getLong("userid");
                        siteid = row.getString("siteid");
                    }
                    // The failure is written to sys_requesterrlog with the stack trace serialized
                    // to JSON and the request content. Any exception in this block is swallowed,
                    // so logging problems never replace the error response.
                    InsertSQL insertSQL = SQLFactory.createInsertSQL(this.dbConnect,"sys_requesterrlog");
                    insertSQL.setValue("apiid",getId());
                    insertSQL.setValue("title",this.getApi().title());
                    insertSQL.setValue("classname",this.getClazz().getName());
                    insertSQL.setValue("method",this.getMethod().getName());
                    insertSQL.setValue("message",targetException.getMessage()+" ");
                    insertSQL.setValue("stacktrace", JSON.toJSON(targetException.getStackTrace()));
                    insertSQL.setValue("request",request.getContent());
                    insertSQL.setValue("userid",userid);
                    insertSQL.setValue("siteid",siteid);
                    insertSQL.setValue("systemappid",request.getSystemappId());
                    insertSQL.setDateValue("createdate");
                    insertSQL.insert();

                    // The dedupe key is the endpoint id plus the top stack frame, so repeated
                    // failures at the same place produce only one monitoring message while the key
                    // stays in errloglist.
                    if (!errloglist.contains(getId()+targetException.getStackTrace()[0].toString())) {
                        StringBuilder errmsg = new StringBuilder("\n接口请求或执行异常！\n接口名称：" + this.getApi().title() + "\n接口ID：" + this.getId() + "\n");
                        if (row != null) {
                            errmsg.append("操作账号：").append(siteid).append(" ").append(row.getString("name")).append("(").append(userid).append(")").append("\n");
                            errmsg.append("操作位置：").append(row.getString("systemclient")).append(" ").append(SystemApp.getSystemAppName(request.getSystemappId())).append("(").append(request.getSystemappId()).append(")").append("\n");
                        }
                        errmsg.append("异常原因：").append(targetException.getMessage()).append("\n");
                        errmsg.append("异常位置：" + "\n");
                        // The message includes at most the first four stack frames, from index 0
                        // through 3.
                        for (int i = 0; i < targetException.getStackTrace().length && i <= 3; i++) {
                            errmsg.append(targetException.getStackTrace()[i].toString()).append("\n");
                        }
                        errmsg.append("\n相关人员请及时处理！");
                        MessageMonitoringStation.send(errmsg.toString());
                        errloglist.add(getId()+targetException.getStackTrace()[0].toString());
                    }

                    // Example: hour starts at 0. A failure at 14:05 sends a message and adds its
                    // key, then the hour differs, so the list is cleared and hour becomes 14. The
                    // same failure at 14:10 therefore sends again, and from then until the hour
                    // changes it is suppressed.
                    if (hour!=Calendar.getInstance().get(Calendar.HOUR_OF_DAY)){
                        errloglist.clear();
                        hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    }
                }catch (Exception e2){

                }
                // The endpoint's own exception message goes back to the caller.
                returnObject_err.setErrMsg(targetException.getMessage());
            }else{
                returnObject_err.setErrMsg("数据已更新，请获取最新数据后再重试！");
            }
            return returnObject_err;
        } catch (Exception e) {
            //其它未归类的异常
            logger.error(e.getMessage(),e);
            // Catches everything else, including a non-String return value from the endpoint
            // method.
            return new ReturnObject_Err().setErrMsg("发生未知异常" + e.getMessage());
        } finally {
            //存储接口请求的sql日志
            if (!requestlogid.equals("")) {
                saveSQLLog(obj,requestlogid);
            }
        }

        // OrderedField keeps the keys in the order the controller wrote them, instead of the hash
        // order of a plain JSONObject.
        return JSON.parse(result, Feature.OrderedField);
    }

    /**
     * Shared state for error notifications: the hour of the last reset and the keys already
     * reported since then.
     */
    private static int hour = 0;
    private static List<String> errloglist = Collections.synchronizedList(new ArrayList<>());

    /**
     * api 接口缓存清理
     * 可清理接口类下所有方法的缓存
     * 可清理接口类下指定方法的缓存
     * 可根据表名或应用清理相关接口的缓存
     * 可根据token统清理
     * 包括通过版本来清理指定方法的请求数据
     * @param request
     * @throws YosException
     */
    private void cacheingclean(YosRequest request) throws YosException {

        // These are user ids added to the request through addCacheing_cleanUser. Every entry
        // removed for the caller's token is also removed for each of them.
        ArrayList<Long> cacheing_cleanUserids = request.getCacheing_cleanUsers();
        cm[] cms = getCacheing_clean().cms();
        // Explicit class and method pairs listed in the annotation's cms; each pair is cleared for
        // the token and each extra user.
        for (cm cmItem : cms) {
            String classpath = cmItem.clazz().getName();
            String[]methods = cmItem.method();
            for (String method : methods) {
                //根据token清理数据缓存
                DataPool.remove(request.getAccesstoken(), classpath,method);
                for (Long cacheing_cleanUserid : cacheing_cleanUserids) {
                    DataPool.remove(cacheing_cleanUserid,classpath,method);
                }
            }
        }
        // A version class whose simple name starts with "v" clears that single endpoint. One
        // starting with "id" clears every version of that id. Example: a simple name ID123
        // lowercases to id123, gives 123, and clears each version registered under 123. Classes
        // not found in the maps are ignored.
        Class[] apiversions = getCacheing_clean().apiversions();
        for (Class clazz : apiversions) {
            String clazzSimpleName = clazz.getSimpleName().toLowerCase();
            if(clazzSimpleName.startsWith("v")){
                if (yosApiVersionsMap.containsKey(clazz)){
                    YOSAPI yosapi = yosApiVersionsMap.get(clazz);
                    String classpath = yosapi.getClazz().getName();
                    String method = yosapi.getMethod().getName();
                    //根据token清理数据缓存
                    DataPool.remove(request.getAccesstoken(), classpath, method);
                    for (Long cacheing_cleanUserid : cacheing_cleanUserids) {
                        DataPool.remove(cacheing_cleanUserid,classpath,method);
                    }
                }
            }else if(clazzSimpleName.startsWith("id")){
                long apiid = Long.parseLong(clazzSimpleName.replace("id",""));

                if (yosApiIDMap.containsKey(apiid)){
                    HashMap<Integer,YOSAPI> apiversionmap = yosApiIDMap.get(apiid);
                    for (int version : apiversionmap.keySet()) {
                        YOSAPI yosapi = apiversionmap.get(version);
                        String classpath = yosapi.getClazz().getName();
                        String method = yosapi.getMethod().getName();
                        //根据token清理数据缓存
                        DataPool.remove(request.getAccesstoken(), classpath,method);
                        for (Long cacheing_cleanUserid : cacheing_cleanUserids) {
                            DataPool.remove(cacheing_cleanUserid,classpath,method);
                        }
                    }

                }
            }
        }
        // These entries are removed by class name alone, covering every method of each listed
        // controller class.
        Class[] apiClasses = getCacheing_clean().apiClass();
        for (Class apiClass : apiClasses) {
            //根据token清理数据缓存
            DataPool.remove(request.getAccesstoken(), apiClass.getName());
            for (Long cacheing_cleanUserid : cacheing_cleanUserids) {
                DataPool.remove(cacheing_cleanUserid,apiClass.getName());
            }
        }
        // Table names are resolved through sys_objectapps and sys_apiapps to the endpoints used by
        // the apps that own those tables. The query result is memoized in this instance, keyed by
        // the ordered list of names, so ["a","b"] and ["b","a"] are separate entries. sys_apiapps
        // rows created after the first lookup are not seen here.
        String[] tablenames = getCacheing_clean().tablename();
        if (tablenames.length>0) {
            Rows tablenameRows = null;
            if (dataCleanTableRows.containsKey(List.of(tablenames))) {
                tablenameRows = dataCleanTableRows.get(List.of(tablenames));
            }else{
                SQLFactory tablenameapiquery = new SQLFactory("sql:select distinct t2.apiid,t2.apiversion from sys_objectapps t1 inner join sys_apiapps t2 on t1.systemappid=t2.systemappid where t1.table_name in $table_name$");

                tablenameapiquery.addParameter_in("table_name", tablenames);
                tablenameRows = tablenameapiquery.runSqlQuery(dbConnect);
                dataCleanTableRows.put(List.of(tablenames),tablenameRows);
            }
            for (Row tablenameRow : tablenameRows) {
                long apiid = tablenameRow.getLong("apiid");
                int apiversion = tablenameRow.getInteger("apiversion");
                // A row naming an unregistered id or version makes getApi throw. It is printed and
                // skipped so the remaining endpoints are still cleared, and a row with version 0
                // clears the highest registered version.
                try {
                    YOSAPI yosapi = getApi(apiid,apiversion);
                    //根据token清理数据缓存
                    DataPool.remove(request.getAccesstoken(), yosapi.getClazz().getName(),yosapi.method.getName());
                    for (Long cacheing_cleanUserid : cacheing_cleanUserids) {
                        DataPool.remove(cacheing_cleanUserid,yosapi.getClazz().getName(),yosapi.method.getName());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // Same procedure as the table names, but the endpoints are found through sys_systemapp by
        // app name, with their own memo.
        String[] systemapps = getCacheing_clean().systemapp();
        if (systemapps.length>0) {
            Rows systemappsRows = null;
            if (dataCleanAppRows.containsKey(List.of(systemapps))) {
                systemappsRows = dataCleanAppRows.get(List.of(systemapps));
            }else {
                SQLFactory systemappquery = new SQLFactory("sql:select distinct t2.apiid,t2.apiversion from sys_systemapp t1 inner join sys_apiapps t2 on t1.systemappid=t2.systemappid where t1.systemapp in $systemapp$");

                systemappquery.addParameter_in("systemapp", systemapps);
                systemappsRows = systemappquery.runSqlQuery(dbConnect);
                dataCleanAppRows.put(List.of(systemapps),systemappsRows);
            }

            for (Row systemappsRow : systemappsRows) {
                long apiid = systemappsRow.getLong("apiid");
                int apiversion = systemappsRow.getInteger("apiversion");
                try {
                    YOSAPI yosapi = getApi(apiid,apiversion);
                    //根据token清理数据缓存
                    DataPool.remove(request.getAccesstoken(), yosapi.getClazz().getName(),yosapi.method.getName());
                    for (Long cacheing_cleanUserid : cacheing_cleanUserids) {
                        DataPool.remove(cacheing_cleanUserid,yosapi.getClazz().getName(),yosapi.method.getName());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }





    }

    /**
     * Per-instance memos for the cache-clear queries. Each endpoint's YOSAPI is created once in
     * initialize and then reused, so a memo lasts for the life of the process.
     */
    private HashMap<List<String>,Rows> dataCleanTableRows = new HashMap<>();
    private HashMap<List<String>,Rows> dataCleanAppRows = new HashMap<>();

    /**
     * The date of the last log purge, shared by all endpoints so the purge starts at most about
     * once per day.
     */
    private static String day = "";
    private String saveRequestLog(YosRequest request) throws YosException {
        // An empty id means request logging is off. action uses that to skip the SQL log, and all
        // of the bookkeeping below is skipped with it.
        String requestlogid = "";
        if(Parameter.get("system_api_requestlog").equalsIgnoreCase("true")){

            // The id is the request key followed by the current millisecond time. It is returned
            // even when the SQLite table is missing and no row is written.
            requestlogid = request.requestKey+Calendar.getInstance().getTimeInMillis();
            SQLiteTable sqLiteTable = SQLiteTable.getTable("apirequestlog");
            if (!sqLiteTable.dosNotExist()) {
                SQLiteTableData sqLiteTableData = sqLiteTable.makeData();
                sqLiteTableData.set("requestlogid",requestlogid);
                sqLiteTableData.set("classname",this.getClazz().getName().replace("restcontroller.",""));
                sqLiteTableData.set("method",this.getMethod().getName());

                sqLiteTableData.set("createdate",getDateTime_Str());
                sqLiteTableData.set("request",request.getContent().toString(),true);
                // usermsg is the cached login row of the token's user, or "{}" when the token or
                // its row is not in memory.
                if(parameter.tokenlist.containsKey(request.getAccesstoken())) {

                    if (parameter.usersiteIdList.containsKey(parameter.tokenlist.get(request.getAccesstoken()))) {
                        sqLiteTableData.set("usermsg",parameter.usersiteIdList.get(parameter.tokenlist.get(request.getAccesstoken())).toJsonObject().toJSONString());
                    }else{
                        sqLiteTableData.set("usermsg","{}");
                    }
                }else{
                    sqLiteTableData.set("usermsg","{}");
                }
                sqLiteTableData.insert();


            }


            // Runs only when the request names a system app and the endpoint has an id. The key
            // joins app, id and version, for example "5-123-2" for app 5, id 123, version 2.
            if (request.getSystemappId()>0&&getId()>0) {
                String key = request.getSystemappId()+"-"+getId()+"-"+getVersion();
                // The first request for a key in this process inserts a sys_apiapps row, guarded
                // by a not-exists WHERE so a row from an earlier run is not duplicated. Later
                // requests with the same key only refresh lastrequesttime.
                if (!apiAppKeyList.contains(key)) {
                    InsertSQL sqlFactory = SQLFactory.createInsertSQL(dbConnect, "sys_apiapps");
                    sqlFactory.setValue("sys_apiappsid", createTableID("sys_apiapps"));
                    sqlFactory.setValue("apiid", getId());
                    sqlFactory.setValue("apiversion", getVersion());
                    sqlFactory.setValue("systemappid", request.getSystemappId());
                    sqlFactory.setValue("sequence", 0);
                    sqlFactory.setValue("createflag", 1);
                    sqlFactory.setValue("lastrequesttime", getDateTime_Str());
                    sqlFactory.setWhere("not exists(select * from sys_apiapps where systemappid='"+request.getSystemappId()+"' and apiid='"+getId()+"' and apiversion='"+getVersion()+"')");
                    sqlFactory.insert();

                    apiAppKeyList.add(key);
                }else{

                    UpdateSQL sqlFactory = SQLFactory.createUpdateSQL(dbConnect,"sys_apiapps");
                    sqlFactory.setValue("lastrequesttime",getDateTime_Str());
                    sqlFactory.setWhere("apiid",getId());
                    sqlFactory.setWhere("apiversion",getVersion());
                    sqlFactory.setWhere("systemappid",request.getSystemappId());
                    sqlFactory.update();

                }
            }

            // On the first logged request of a new date, a background thread deletes request logs
            // and SQL logs older than one day, so the request itself does not wait for the purge.
            if(!day.equals(getDate_Str())){
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        //每天删除1天前的日志
                        sqLiteTable.deleteData("datetime(createdate) < datetime('now','-1 day','localtime') ");
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_MONTH,-1);
                        // The SQL log cutoff is the current millisecond time minus one day,
                        // because that table stores plain millisecond timestamps.
                        SQLiteTable.getTable("apirequestsqllog").deleteData("createtimeinmillis < "+calendar.getTimeInMillis());
                    }
                }.start();
                day = getDate_Str();
            }

        }
        return requestlogid;
    }

    /**
     * app-id-version keys already inserted into sys_apiapps by this process.
     */
    private static ArrayList<String> apiAppKeyList = new ArrayList<>();


    /**
     * sql日志存储
     * 通过反射调用接口对象的getSQLLog方法，获取本次请求执行的sql对象并存入sqlite
     */

    private void saveSQLLog(Object obj,String requestlogid) {
        // Exceptions are printed and never propagated, so SQL logging cannot change the response.
        try {
            if (obj != null && Parameter.get("system_db_sqllog").equalsIgnoreCase("true")) {
                SQLiteTable sqLiteTable = SQLiteTable.getTable("apirequestsqllog");
                if (!sqLiteTable.dosNotExist()) {

                    // Reads the SQL entries the controller recorded during this request through
                    // its public getSQLLog method.
                    ArrayList<SQLLog> sqlLogList = (ArrayList<SQLLog>) obj.getClass().getMethod("getSQLLog").invoke(obj);
                    for (SQLLog sqlLog : sqlLogList) {
                        SQLiteTableData sqLiteTableData = sqLiteTable.makeData();
                        sqLiteTableData.set("requestlogid", requestlogid);
                        sqLiteTableData.set("runtime", sqlLog.getRuntime());
                        sqLiteTableData.set("sql", sqlLog.getSQL(), true);
                        sqLiteTableData.set("success", sqlLog.isSuccess()?1:0);
                        sqLiteTableData.set("errmsg", sqlLog.getErrmsg());
                        sqLiteTableData.set("createtimeinmillis", Calendar.getInstance().getTimeInMillis());
                        sqLiteTableData.set("numofaffectedrows", sqlLog.getNumofaffectedrows());
                        sqLiteTableData.insert();
                    }
                    // The controller's list is emptied once its entries are written.
                    sqlLogList.clear();

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Activity state shared by every request thread: today's sys_userrequestlog id per usersiteid,
     * the count not yet written per usersiteid, the day these belong to, and the totals pushed
     * over the socket.
     */
    private static HashMap<Long,Long> userRequestLogMap = new HashMap<Long,Long>();
    private static HashMap<Long,Long> userRequestLogcountMap = new HashMap<Long,Long>();
    private static String lastday = "";
    private static long requestcount_today = 0;
    private static long requestcount_today_lastsend = 0;
    private static long requestcount_today_lastsendtimes = 0;
    private static long requestusercount_today = 0;

    /**
     * 创建用户请求日志
     * 主要用于记录平台中对应用户的活跃时段
     */
    private void createUserRequestLog(YosRequest request) {

        // Only tokens found in the in-memory login list are recorded. Each such request starts a
        // thread, and all of those threads take turns on the userRequestLogMap lock because the
        // counters and maps are static.
        if(parameter.tokenlist.containsKey(request.getAccesstoken())){
            new Thread(){
                @Override
                public void run() {
                    synchronized (userRequestLogMap) {//请求计数及日志均为静态共享，逐个线程处理
                    try {
                        //获取用户信息
                        long usersiteid = parameter.tokenlist.get(request.getAccesstoken());
                        Row row = parameter.usersiteIdList.get(usersiteid);
                        long userid = row.getLong("userid");
                        String siteid = row.getString("siteid");



                        String nowday = getDate_Str();
                        // On a new date, the id map is cleared and today's totals are reloaded
                        // from the database, so counting continues from what was persisted.
                        // Clearing the id map also restarts each user's pending count, because the
                        // branch below resets it to 1 on first sight.
                        if (!lastday.equals(nowday)){
                            lastday = nowday;
                            userRequestLogMap.clear();

                            Rows rows = dbConnect.runSqlQuery("select sum(requesttimes)as requestcount_today,count(distinct userid)requestusercount_today from sys_userrequestlog where `date`= date_format(now(),'%Y-%m-%d')");
                            if (rows.isNotEmpty()){
                                // sum() comes back as a BigDecimal, so it is converted to long
                                // here.
                                requestcount_today = rows.get(0).getBigDecimal("requestcount_today").longValue();
                                requestusercount_today = rows.get(0).getLong("requestusercount_today");
                            }
                        }

                        // On the first request of the day for this user, an existing row for today
                        // is reused. If there is none, the 请求日志删除 template and the 请求日志插入
                        // template, both bound to this usersiteid, run in one runSqlUpdate call.
                        if(!userRequestLogMap.containsKey(usersiteid)) {
                            Rows rows = dbConnect.runSqlQuery("select userrequestlogid from sys_userrequestlog where usersiteid='" + usersiteid+"' and date_format(date,'%Y-%m-%d')=date_format(now(),'%Y-%m-%d')");
                            if (rows.isEmpty()) {
                                ArrayList<String> sqllist = new ArrayList<>();
                                long userrequestlogid = createTableID("sys_userrequestlog");
                                SQLFactory deletesql = new SQLFactory(this,"请求日志删除");
                                deletesql.addParameter("usersiteid",usersiteid);
                                sqllist.add(deletesql.getSQL());
                                SQLFactory insertsql = new SQLFactory(this,"请求日志插入");
                                insertsql.addParameter("userrequestlogid",userrequestlogid);
                                insertsql.addParameter("usersiteid",usersiteid);
                                insertsql.addParameter("userid",userid);
                                insertsql.addParameter("siteid",siteid);
                                // ip and useragent are empty when the request did not come through
                                // an HttpServletRequest.
                                if (request.getHttpServletRequest()!=null) {
                                    insertsql.addParameter("ip", WebRequest.getRequestIP(request.getHttpServletRequest()));
                                    insertsql.addParameter("useragent", WebRequest.getUserAgent(request.getHttpServletRequest()));
                                }else{
                                    insertsql.addParameter("ip","");
                                    insertsql.addParameter("useragent","");
                                }
                                sqllist.add(insertsql.getSQL());

                                dbConnect.runSqlUpdate(sqllist);
                                userRequestLogMap.put(usersiteid,userrequestlogid);

                            }else{
                                userRequestLogMap.put(usersiteid,rows.get(0).getLong("userrequestlogid"));
                            }
                            // The pending count starts at 1, for the current request.
                            userRequestLogcountMap.put(usersiteid,1l);
                        }else{
                            long count = userRequestLogcountMap.get(usersiteid)+1;
                            // Counts are flushed in batches. Example: after first sight the count
                            // is 1, and the next eight requests raise it to 9. The one after that
                            // computes 10, which exceeds 9, so requesttimes grows by 10,
                            // lastrequestdate is set, and the count goes back to 1.
                            if (count>9){
                                userRequestLogcountMap.put(usersiteid,1l);
                                long userrequestlogid = userRequestLogMap.get(usersiteid);

                                dbConnect.runSqlUpdate("update sys_userrequestlog set lastrequestdate=now(),requesttimes=requesttimes+" + count + " where usersiteid='" + usersiteid + "' and userrequestlogid="+userrequestlogid);
                            }else{
                                userRequestLogcountMap.put(usersiteid,count);
                            }
                        }
                        requestcount_today++;
                        long now = Calendar.getInstance().getTimeInMillis();
                        // Totals are pushed at most once every 2 seconds. Example: with the last
                        // send at 10000 ms, a request at 11500 is skipped because 9500 is not
                        // greater than 10000, while one at 12001 sends. The payload also carries
                        // the total as of the previous send.
                        if (now-2000>requestcount_today_lastsendtimes) {
                            JSONObject object = new JSONObject();
                            object.put("requestcount_today", requestcount_today);
                            object.put("requestcount_today_lastsend", requestcount_today_lastsend);
                            object.put("requestusercount_today", requestusercount_today);
                            object.put("onlineusersiteaccount", parameter.websocketClients.size());
                            Socket.sendData("requestcount_today", object);
                            requestcount_today_lastsend = requestcount_today;
                            requestcount_today_lastsendtimes = now;
                        }
                    }catch (YosException e){
                        e.printStackTrace();
                    }
                    }
                }
            }.start();
        }


    }


    /**
     * 保存每次请求方法的耗时
     * @param key
     * @param fromdb    是否从数据库读出
     */
    private void saveCallMethodMsg(String key,boolean fromdb,long starttime){
        // Every call adds to the per-key call count and last-call time. A cache serve adds only to
        // the cache count. An executed call stores its duration and updates a running mean over
        // executed calls.
        long time = Calendar.getInstance().getTimeInMillis() - starttime;
        long callmethodTimes = parameter.callmethodTimes.getOrDefault(key,0l);
        parameter.callmethodTimes.put(key,callmethodTimes+1);
        parameter.lastcallmethodtime.put(key,Calendar.getInstance().getTime());

        long callmethod_fromcacheTimes = parameter.callmethod_fromcacheTimes.getOrDefault(key,0l);
        if (!fromdb){
            parameter.callmethod_fromcacheTimes.put(key,callmethod_fromcacheTimes+1);
        }else {
            parameter.callmethodLastTimeLong.put(key, time);
            // Both counts are read before this call's increments. Example: 3 earlier calls with 1
            // from cache give totaltimes 2. An average of 100 and a new time of 400 give
            // (100*2+400)/3 = 200, and the integer division truncates.
            long totaltimes = callmethodTimes - callmethod_fromcacheTimes;
            long callmethodTimeLong = parameter.callmethodTimeLong.getOrDefault(key, 0l);
            parameter.callmethodTimeLong.put(key, (callmethodTimeLong * totaltimes + time) / (totaltimes + 1));
        }
    }

    /**
     * 验证token
     * 从数据库查询token(开启sessionid校验时同时校验sessionid)对应的账号,
     * 存在则将账号信息加入登陆状态列表、token列表及token对应sessionid列表
     *
     * @param request
     * @return token是否有效
     * @throws YosException
     */
    private boolean istokeninuserlist(YosRequest request) throws YosException {

        // Uses its own connection. When session checking is on, the query template also binds the
        // request's session id, so a token is accepted only together with that session.
        DBConnect dbConnect = new DBConnect();
        SQLFactory factory = null;

        if (Parameter.get("system_sessionidcheck").equalsIgnoreCase("true")){
            factory = new SQLFactory(this,"持久化账号列表查询_sessionid");
            factory.addParameter("sessionid",request.getRequestsessionid());
        }else{
            factory = new SQLFactory(this,"持久化账号列表查询");
        }
        factory.addParameter("accesstoken",request.getAccesstoken());
        Rows rows = dbConnect.runSqlQuery(factory.getSQL());
        // No row means the token is unknown, and request_validate reports an expired login.
        if (rows.isEmpty()) {
            return false;
        } else {
            // Every matching row becomes login state. If several rows match, the token ends up
            // pointing to the last row's usersiteid.
            for (Row row : rows) {
                long usersiteid = row.getLong("usersiteid");
                row.put("logintime",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                if (request.getHttpServletRequest()!=null) {
                    row.put("ip", WebRequest.getRequestIP(request.getHttpServletRequest()));
                    row.put("useragent", WebRequest.getUserAgent(request.getHttpServletRequest()));
                }else{
                    row.put("ip", "");
                    row.put("useragent", "");
                }
                // setLoginReturn output is merged into the row after logintime, ip and useragent
                // are set, so it can replace those values.
                row.putAll(ClientUserInfo.setLoginReturn(usersiteid,row));
                //获取登陆状态列表
                parameter.usersiteIdList.put(usersiteid, row);
                //获取token对应账号ID数据
                parameter.tokenlist.put(request.getAccesstoken(), usersiteid);
                //获取token对应账号SessionId数据
                parameter.tokenSessionidlist.put(request.getAccesstoken(), request.getRequestsessionid());





            }
            return true;
        }
    }


    /**
     * Per-request data carrier. Most setters return this for chaining. The outer class reads
     * isdebug and requestKey directly as fields.
     */
    public static class YosRequest{

        private HttpServletRequest httpServletRequest = null;

        private String requestKey = null;
        private String accesstoken = null;
        private String requestsessionid = null;
        private JSONObject content = null;

        private String classpath = null;
        private String methodname = null;

        private long systemappid = 0;
        private boolean isdebug = false;
        private List<FileItem> fileItems = null;
        /**
         * Starts empty, never null, so cacheingclean can loop over it without a check.
         */
        private ArrayList<Long> cacheing_cleanUsers = new ArrayList<>();


        public List<FileItem> getFileItems() {
            return fileItems;
        }

        public YosRequest setFileItems(List<FileItem> fileItems) {
            this.fileItems = fileItems;
            return this;
        }

        public JSONObject getContent() {
            return content;
        }

        public YosRequest setContent(JSONObject content) {
            this.content = content;
            return this;
        }

        public boolean isdebug() {
            return isdebug;
        }

        public void setIsdebug(boolean isdebug) {
            this.isdebug = isdebug;
        }

        public String getAccesstoken() {
            return accesstoken;
        }

        public YosRequest setAccesstoken(String accesstoken) {
            this.accesstoken = accesstoken;
            return this;
        }

        public String getRequestsessionid() {
            return requestsessionid;
        }

        public YosRequest setRequestsessionid(String requestsessionid) {
            this.requestsessionid = requestsessionid;
            return this;
        }

        public String getRequestKey() {
            return requestKey;
        }

        public YosRequest setRequestKey(String requestKey) {
            this.requestKey = requestKey;
            return this;
        }

        public HttpServletRequest getHttpServletRequest() {
            return httpServletRequest;
        }

        public YosRequest setHttpServletRequest(HttpServletRequest httpServletRequest) {
            this.httpServletRequest = httpServletRequest;
            return this;
        }

        public String getClasspath() {
            return classpath;
        }

        public void setClasspath(String classpath) {
            this.classpath = classpath;
        }

        public String getMethodname() {
            return methodname;
        }

        public void setMethodname(String methodname) {
            this.methodname = methodname;
        }
        public long getUsersiteid(){
            // Returns 0 when the token is not in the in-memory login list.
            return parameter.tokenlist.getOrDefault(getAccesstoken(),0l);
        }
        public Row getUserRow() {
            // Returns null when no login row is cached for the resolved usersiteid, including the
            // 0 returned for an unknown token.
            return parameter.usersiteIdList.getOrDefault(getUsersiteid(),null);
        }

        public ArrayList<Long> getCacheing_cleanUsers() {
            return cacheing_cleanUsers;
        }

        public void addCacheing_cleanUser(Long userid) {
            // Each id added here also has its cached entries removed when this request's endpoint
            // clears caches.
            cacheing_cleanUsers.add(userid);
        }

        public long getSystemappId() {
            return systemappid;
        }

        public YosRequest setSystemappId(long systemappid) {
            this.systemappid = systemappid;
            return this;
        }
    }


}
