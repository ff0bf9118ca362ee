/*
 * Runs the application's startup sequence when the container calls init, in a fixed order. First a
 * global cookie store and log4j are set up. Then SQLite cache tables are built from the
 * sys_cacheobject metadata, and the schema and API registry are initialised. Next, annotated
 * controller methods are written as apimethod and apiclass rows into the in-memory SQLite store,
 * and database rows that point at unregistered APIs are deleted. ApiMonitorInit must run after
 * YOSAPI.initialize because it resolves APIs through YOSAPI.getApi, and ApiClean must follow
 * ApiMonitorInit because it reads the rows that step writes. A single-thread scheduler then runs
 * common.InitService until destroy shuts it down; contextDestroyed only sends a closing notice.
 */
package common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.annotation.API;
import common.annotation.CACHEING;
import common.annotation.CACHEING_CLEAN;
import common.annotation.cm;
import common.api.YOSAPI;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;
import common.data.SQLFactory;
import common.data.db.DBConnect;
import common.data.db.SQLiteMemory;
import common.data.db.SQLiteTable;
import common.data.db.initialization.DBInitialization;
import common.parameter.properties;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.reflections.Reflections;

import utility.tools.MessageMonitoringStation;

/**
 * <b>项目启动拦截类</b>
 * 
 *
 */
public class InitServlet extends HttpServlet implements ServletContextListener {
	private static final long serialVersionUID = 1L;

	/**
	 * <p><b>Logger日志</b></p>
	 */
	private final Logger logger = Logger.getLogger(InitServlet.class);

	/**
	 * <p><b>后台定时任务线程池</b>，随Servlet销毁而关闭</p>
	 */
	private ScheduledExecutorService service;

	/**
	 * <b>初始化方法</b>
	 * 
	 * <p><b>cookie管理</b></p>
	 * <p><b>sqlite初始化</b></p>
	 * <p><b>后台定时任务</b></p>
	 */
	public void init(ServletConfig config) {
		// A failure to send the loading notice is only printed; startup carries on.
		try {
			MessageMonitoringStation.send("正在加载...");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Installs a JVM-wide CookieManager so HTTP connections opened through java.net store
		// cookies and send them again on later requests.
		CookieHandler.setDefault(new CookieManager());// 把Cookie设置到全局对象
		// Configured before SQLiteInit so the logger calls made there use these settings.
		PropertyConfigurator.configure(properties.getLog4jProperties());// 加载log4j
		// Not inside a try: an IllegalStateException from cache table creation leaves init, and
		// none of the later steps run.
		SQLiteInit();// 汇集缓存表 SQLITE 初始化
		DBInitialization.SchemaInit();//数据库初始化
		// Must precede ApiMonitorInit, which looks up registered APIs by version class and by id.
		YOSAPI.initialize();//初始化后台所有接口
		ApiMonitorInit();// 解析 api 注解 存List
		// Reads the apimethod rows written by the previous step to decide which database rows to
		// delete.
		ApiClean();//无用API描述信息清理
		common.mq.ClientMQTT.MQinit();//连接sys_mq中的MQ服务，订阅设备数据并监控设备上下线
		try {//后台定时任务
			super.init();
			// One thread means runs of the task never overlap; the field is kept so destroy can
			// stop it.
			service = Executors.newScheduledThreadPool(1);
			// Loaded by name and cast to Runnable below. A missing class, a missing no-arg
			// constructor or a class that is not Runnable is only printed, so the server starts
			// without the periodic task.
			Class<?> clz = Class.forName("common.InitService");
			Constructor<?> cla = clz.getDeclaredConstructor();
			// With delay 5 and interval 600 seconds, the first run starts 5 s after init, and each
			// later run starts 600 s (10 minutes) after the previous one has finished, so a slow
			// run pushes the later ones back.
			Object obj = cla.newInstance();
			// 第一个参数为要执行的对象，第二个参数为首次执行的延迟，第三个参数为两次执行的间隔，第四个参数为时间单位
			service.scheduleWithFixedDelay((Runnable)obj, 5, 600, TimeUnit.SECONDS);
		}catch (Exception e) {
			e.printStackTrace();
		}
		MessageMonitoringStation.send("启动完成!");
		MessageMonitoringStation.heartBeat();
	}
	
	/**
	 * <b>SQLite初始化</b>
	 * 
	 * <p><b>自动创建缓存表</b></p>
	 */
	private void SQLiteInit() {
		// Builds one SQLite cache table for each sys_cacheobject entry that has column metadata;
		// any YosException is rethrown unchecked so startup stops.
		try {
			DBConnect dbConnect=new DBConnect();
			// First makes sure the metadata row for column numofaffectedrows of apirequestsqllog
			// exists; the not-exists condition makes the insert a no-op on every restart after the
			// first.
			InsertSQL insertSQL=SQLFactory.createInsertSQL(dbConnect, "sys_cacheobjectcols");
			insertSQL.setValue("sys_cacheobjectcolsid", insertSQL.createTableID("sys_cacheobjectcols"));
			insertSQL.setValue("table_name", "apirequestsqllog");
			insertSQL.setValue("column_type", "int");
			insertSQL.setValue("column_name", "numofaffectedrows");
			insertSQL.setValue("column_comment", "影响行数");
			
			insertSQL.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apirequestsqllog' and column_name='numofaffectedrows' )");
			insertSQL.insert();
			
			// Column rows are grouped by table_name once, so each cache table looks up its columns
			// without a further query.
			Rows sys_cacheobjectRows=dbConnect.runSqlQuery("select table_name from sys_cacheobject");
			RowsMap sys_cacheobjectcolsRowsMap=dbConnect.runSqlQuery("select table_name,column_name,column_type from sys_cacheobjectcols").toRowsMap("table_name");
			for(Row sys_cacheobjectRow:sys_cacheobjectRows) {
				String table_name=sys_cacheobjectRow.getString("table_name");
				Rows sys_cacheobjectcolsRows=sys_cacheobjectcolsRowsMap.get(table_name);
				// A cache table with no column rows gets no SQLite table.
				if(sys_cacheobjectcolsRows.isEmpty()) {
					continue;
				}
				logger.info("创建缓存数据表："+table_name);
				SQLiteTable sqLiteTable=SQLiteTable.getTable(table_name);
				// Only missing tables are created. A table that already exists is left as it is,
				// so columns added to the metadata later are not applied here.
				if(sqLiteTable.dosNotExist()) {
					for(Row sys_cacheobjectcolsRow:sys_cacheobjectcolsRows) {
						// Names and types are lowercased, so a type stored as DATETIME or Int
						// still matches the cases below.
						String column_name=sys_cacheobjectcolsRow.getString("column_name").toLowerCase();
						String column_type=sys_cacheobjectcolsRow.getString("column_type").toLowerCase();
						switch(column_type) {
							case "datetime":
								sqLiteTable.addColumn(column_name, SQLiteTable.FieldType.DATETIME);
								break;
							case "date":
								sqLiteTable.addColumn(column_name, SQLiteTable.FieldType.DATE);
								break;
							case "int":
								sqLiteTable.addColumn(column_name, SQLiteTable.FieldType.INT);
								break;
							case "bigint":
								sqLiteTable.addColumn(column_name, SQLiteTable.FieldType.BIGINT);
								break;	
							// varchar and any type not listed above, such as text or decimal,
							// become VARCHAR columns.
							case "varchar":
							default:
								sqLiteTable.addColumn(column_name, SQLiteTable.FieldType.VARCHAR);
						}
					}
					// create runs once, after every column has been added.
					sqLiteTable.create();
				}
			}
		} catch (YosException e) {
			throw new IllegalStateException("缓存表创建失败", e);
		}
	}
	
	/**
	 * <b>API监控管理</b>
	 * 
	 * <p><b>根据注解 并将 调用API的明细 登记入库</b></p>
	 */
	private void ApiMonitorInit(){
		// Every insert is collected here and run in one batch at the end against the in-memory
		// SQLite store.
		ArrayList<String> SQLlist = new ArrayList<String>();
		// Finds every subclass of Controller under the restcontroller package prefix.
		Reflections reflections = new Reflections("restcontroller");
		Set<Class<? extends Controller>> subTypes = reflections.getSubTypesOf(Controller.class);
		for (Class<? extends Controller> clazz : subTypes) {
			// Class names are stored without the package prefix, e.g. restcontroller.webapi.Users
			// becomes webapi.Users; ApiClean adds the prefix back.
			String classname = clazz.getName().replace("restcontroller.", "");//获取类别名称
			String classtitle="";
			String classnotes="";
			boolean isapiclass=false;
			// A class without its own API annotation is recorded with an empty title and notes.
			if (clazz.isAnnotationPresent(API.class)) {
				API classapi = clazz.getAnnotation(API.class);
				classtitle=classapi.title();
				classnotes=classapi.notes();
			}
			
			// Only methods declared in this class are read, not inherited ones; each one with an
			// API annotation becomes one apimethod row.
			Method[] methods = clazz.getDeclaredMethods();
			for (Method method : methods) {
				if (method.isAnnotationPresent(API.class)) {
					boolean iscacheing=method.isAnnotationPresent(CACHEING.class);
					// cacheinglife is 0 when the method has no CACHEING annotation.
					int cacheinglife=iscacheing?method.getAnnotation(CACHEING.class).life():0;
					boolean iscacheingclean=method.isAnnotationPresent(CACHEING_CLEAN.class);
					// Gathers a description of each API named by CACHEING_CLEAN through five
					// sources: class and method names, version classes, API classes, table names
					// and system app names. The result is stored as the cleandatas column. Entries
					// are not deduplicated, so an API reached through two sources appears twice.
					JSONArray cacheingcleanArray=new JSONArray();
					if(iscacheingclean) {
						CACHEING_CLEAN cacheing_clean=method.getAnnotation(CACHEING_CLEAN.class);
						cm[] cms=cacheing_clean.cms();
						for(cm cm1:cms) {
							String[] mds=cm1.method();
							for(String md:mds) {
								try {
									// getMethod finds only a public method with no parameters; an
									// unknown name throws and is printed, and a method without an
									// API annotation is skipped.
									Method cleanMethod=cm1.clazz().getMethod(md);
									if (cleanMethod.isAnnotationPresent(API.class)) {
										API api=cleanMethod.getAnnotation(API.class);
										// The true flag makes fastjson keep keys in insertion
										// order in the stored JSON.
										JSONObject cacheingcleanObject=new JSONObject(true);
										cacheingcleanObject.put("classname", cm1.clazz().getName().replace("restcontroller.", ""));
										cacheingcleanObject.put("method", cleanMethod.getName());
										cacheingcleanObject.put("title", api.title());
										cacheingcleanObject.put("notes", api.notes());
										cacheingcleanArray.add(cacheingcleanObject);
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					
						Class[] apiversionclasses=cacheing_clean.apiversions();
						for(Class apiversionclass:apiversionclasses) {
							try {
								// A version class that YOSAPI does not know yields null and is
								// skipped; entries from here on also carry the API id and version.
								YOSAPI yosapi=YOSAPI.getApi(apiversionclass);
								if(yosapi!=null) {
									Method cleanMethod=yosapi.getMethod();
									API api=yosapi.getMethod().getAnnotation(API.class);
									JSONObject cacheingcleanObject=new JSONObject(true);
									cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
									cacheingcleanObject.put("method", cleanMethod.getName());
									cacheingcleanObject.put("title", api.title());
									cacheingcleanObject.put("notes", api.notes());
									cacheingcleanObject.put("id", yosapi.getId());
									cacheingcleanObject.put("version", yosapi.getVersion());
									cacheingcleanArray.add(cacheingcleanObject);
								}
							} catch (YosException e) {
								e.printStackTrace();
							}
						}
						
						Class[] apiClasses=cacheing_clean.apiClass();
						for(Class apiClass:apiClasses) {
							try {
								Method[] methods1 = apiClass.getMethods();
								for(Method method1:methods1) {
									// From each listed class, only public methods, inherited ones
									// included, that carry both API and CACHEING are added, each
									// resolved through its own apiversion class.
									if(method1.isAnnotationPresent(API.class) && method1.isAnnotationPresent(CACHEING.class)) {
										YOSAPI yosapi=YOSAPI.getApi(method1.getAnnotation(API.class).apiversion());
										if(yosapi!=null) {
											API api=yosapi.getMethod().getAnnotation(API.class);
											JSONObject cacheingcleanObject=new JSONObject(true);
											cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
											cacheingcleanObject.put("method", method1.getName());
											cacheingcleanObject.put("title", api.title());
											cacheingcleanObject.put("notes", api.notes());
											cacheingcleanObject.put("id", yosapi.getId());
											cacheingcleanObject.put("version", yosapi.getVersion());
											cacheingcleanArray.add(cacheingcleanObject);
										}
									}
								}
							} catch (YosException e) {
								e.printStackTrace();
							}
						}

						String[] tablenames=cacheing_clean.tablename();
						for(String tablename:tablenames) {
							try {
								DBConnect dbConnect=new DBConnect();
								// Finds the distinct API id and version pairs of the system apps
								// linked to this table through sys_objectapps and sys_apiapps; a
								// failed query is printed and the next table is tried.
								Rows rows=dbConnect.runSqlQuery("select distinct t2.apiid,t2.apiversion from sys_objectapps t1 "
										+ "inner join sys_apiapps t2 on t1.systemappid=t2.systemappid "
										+ "where t1.table_name='"+tablename+"'");
								for(Row row:rows) {
									YOSAPI yosapi=YOSAPI.getApi(row.getLong("apiid"),row.getInteger("apiversion"));
									if(yosapi!=null) {
										Method cleanMethod=yosapi.getMethod();
										API api=yosapi.getMethod().getAnnotation(API.class);
										JSONObject cacheingcleanObject=new JSONObject(true);
										cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
										cacheingcleanObject.put("method", cleanMethod.getName());
										cacheingcleanObject.put("title", api.title());
										cacheingcleanObject.put("notes", api.notes());
										cacheingcleanObject.put("id", yosapi.getId());
										cacheingcleanObject.put("version", yosapi.getVersion());
										cacheingcleanArray.add(cacheingcleanObject);
									}
								}
							} catch (YosException e1) {
								e1.printStackTrace();
							}
						}
						
						String[] systemapps=cacheing_clean.systemapp();
						for(String systemapp:systemapps) {
							try {
								DBConnect dbConnect=new DBConnect();
								// Same lookup, keyed by the system app name in sys_systemapp
								// instead of by table.
								Rows rows=dbConnect.runSqlQuery("select distinct t2.apiid,t2.apiversion from sys_systemapp t1 "
										+ "inner join sys_apiapps t2 on t1.systemappid=t2.systemappid "
										+ "where t1.systemapp='"+systemapp+"'");
								for(Row row:rows) {
									YOSAPI yosapi=YOSAPI.getApi(row.getLong("apiid"),row.getInteger("apiversion"));
									if(yosapi!=null) {
										Method cleanMethod=yosapi.getMethod();
										API api=yosapi.getMethod().getAnnotation(API.class);
										JSONObject cacheingcleanObject=new JSONObject(true);
										cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
										cacheingcleanObject.put("method", cleanMethod.getName());
										cacheingcleanObject.put("title", api.title());
										cacheingcleanObject.put("notes", api.notes());
										cacheingcleanObject.put("id", yosapi.getId());
										cacheingcleanObject.put("version", yosapi.getVersion());
										cacheingcleanArray.add(cacheingcleanObject);
									}
								}
							} catch (YosException e1) {
								e1.printStackTrace();
							}
						}
					}
					API methdapi = method.getAnnotation(API.class);
					Class apiversionClass = methdapi.apiversion();
					// Example: a version class with binary name restcontroller.R$ID1001$v2
					// lowercases to restcontroller.r$id1001$v2, which matches, giving version 2
					// and apiid 1001. The simple name must be a lowercase v followed by digits,
					// because replace is case-sensitive and parseInt throws on anything else.
					String apiversion = apiversionClass.getName().toLowerCase();
					// Stored as 1 or 0.
					int deprecated=methdapi.deprecated()?1:0;
					if(apiversion.startsWith("restcontroller.r$id") && apiversion.contains("$v")) {
						int version=Integer.parseInt(apiversionClass.getSimpleName().replace("v", ""));
						long apiid=Long.parseLong(apiversion.replace("restcontroller.r$id", "").replace("$v"+version, ""));
						// Single quotes in title, notes and the clean list are doubled so the text
						// stays inside its SQL string literal.
						SQLlist.add("insert into apimethod(classname,method,title,notes,cacheinglife,iscacheing,iscacheingclean,cleandatas,intervaltime,accesstoken,apiid,apiversion,deprecated) "
								+ "values ('"+classname+"','"+method.getName()+"','"+methdapi.title().replace("'", "''")+"','"+methdapi.notes().replace("'", "''")+"',"
								+ "'"+cacheinglife+"','"+(iscacheing?1:0)+"','"+(iscacheingclean?1:0)+"','"+cacheingcleanArray.toJSONString().replace("'", "''")+"',"
										+ "'"+methdapi.intervaltime()+"','"+(methdapi.accesstoken()?"1":"0")+"','"+apiid+"','"+version+"',"+deprecated+");");
					}else {
						// An apiversion class outside the restcontroller.r$id…$v pattern stores
						// empty strings for apiid and apiversion.
						SQLlist.add("insert into apimethod(classname,method,title,notes,cacheinglife,iscacheing,iscacheingclean,cleandatas,intervaltime,accesstoken,apiid,apiversion,deprecated) "
								+ "values ('"+classname+"','"+method.getName()+"','"+methdapi.title().replace("'", "''")+"','"+methdapi.notes().replace("'", "''")+"',"
								+ "'"+cacheinglife+"','"+(iscacheing?1:0)+"','"+(iscacheingclean?1:0)+"','"+cacheingcleanArray.toJSONString().replace("'", "''")+"','"+methdapi.intervaltime()+"','"+(methdapi.accesstoken()?"1":"0")+"',"
										+ "'','',"+deprecated+");");						
					}
					// Only classes with at least one API method get an apiclass row.
					isapiclass=true;
				}
			}
			if(isapiclass) {
				SQLlist.add("insert into apiclass(classname,title,notes) "
						+ "values ('"+classname+"','"+classtitle.replace("'", "''")+"','"+classnotes.replace("'", "''")+"' );");
			}
		}
		SQLiteMemory.runSqlUpdate(SQLlist);
	}
	
	/**
	 * <b>无用API描述信息清理</b>
	 * 
	 * <p><b>清理无用API描述信息</b></p>
	 */
	public void ApiClean() {
		// Deletes database rows about APIs that are no longer registered; a YosException is only
		// printed, so startup goes on.
		try {
			Rows apimethodRows=SQLiteMemory.runSqlQuery("select classname,method,apiid,apiversion from apimethod");
			ArrayList<String> methodpathList=new ArrayList<String>();
			for(Row apimethodRow:apimethodRows) {
				// Rebuilds the full method path to match the methodpath column, e.g. classname
				// webapi.Users and method query give restcontroller.webapi.Users.query.
				methodpathList.add("restcontroller."+apimethodRow.getString("classname")+"."+apimethodRow.getString("method"));
			}
			ArrayList<String> apiidList=apimethodRows.toArrayList("apiid");
			
			ArrayList<String> sqlist=new ArrayList<String>();
			DBConnect dbConnect=new DBConnect();
			Rows sys_listsortschemeRows=dbConnect.runSqlQuery("select * from sys_listsortscheme");
			for(Row sys_listsortschemeRow:sys_listsortschemeRows) {
				long sys_listsortschemeid=sys_listsortschemeRow.getLong("sys_listsortschemeid");
				String methodpath=sys_listsortschemeRow.getString("methodpath");
				String apiid=sys_listsortschemeRow.getString("apiid");
				String apiversion=sys_listsortschemeRow.getString("apiversion");
				// A sort scheme is kept if either its method path or its API id is still
				// registered; otherwise it is deleted.
				if(!(methodpathList.contains(methodpath) || apiidList.contains(apiid))) {
					sqlist.add("delete from sys_listsortscheme where sys_listsortschemeid="+sys_listsortschemeid);
				}
			}
			
			Rows sys_apiappsRows=dbConnect.runSqlQuery("select * from sys_apiapps");
			for(Row sys_apiappsRow:sys_apiappsRows) {
				long sys_apiappsid=sys_apiappsRow.getLong("sys_apiappsid");
				String apiid=sys_apiappsRow.getString("apiid");
				// API app links, like the API docs below, are matched on apiid only.
				if(!(apiidList.contains(apiid))) {
					sqlist.add("delete from sys_apiapps where sys_apiappsid="+sys_apiappsid);
				}
			}
			
			Rows sys_apidocRows=dbConnect.runSqlQuery("select * from sys_apidoc");
			for(Row sys_apidocRow:sys_apidocRows) {
				long sys_apidocid=sys_apidocRow.getLong("sys_apidocid");
				String apiid=sys_apidocRow.getString("apiid");
				if(!(apiidList.contains(apiid))) {
					sqlist.add("delete from sys_apidoc where sys_apidocid="+sys_apidocid);
				}
			}
			
			// Appended last in the batch, after the header deletes, to remove detail rows whose
			// sort scheme no longer exists.
			sqlist.add("delete from sys_listsortschememx where not exists (select *from sys_listsortscheme where sys_listsortscheme.sys_listsortschemeid=sys_listsortschememx.sys_listsortschemeid)");
			// All deletions run together through one runSqlUpdate call.
			dbConnect.runSqlUpdate(sqlist);
		} catch (YosException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * <p><b>destroy</b> 关闭后台定时任务</p>
	 */
	public void destroy() {
		// service is null when init failed before creating it; shutdownNow also interrupts a run
		// in progress.
		if (service != null) {
			service.shutdownNow();
		}
	}

	/**
	 * <p><b>contextInitialized</b></p>
	 */
	public void contextInitialized(ServletContextEvent servletContextEvent) {

	}

	/**
	 * <p><b>contextDestroyed</b></p>
	 */
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		try {
			 // Sends only a closing notice; the scheduler is stopped in destroy.
			 MessageMonitoringStation.send("正在关闭！");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
