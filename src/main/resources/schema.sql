set names utf8mb4;

create table if not exists sys_object (
  table_name varchar(100) not null primary key,
  table_comment varchar(500),
  uniquecolumnname varchar(100),
  status varchar(10) null,
  createdate datetime,
  changedate datetime
);

create table if not exists sys_objectcols (
  sys_objectcolsid bigint not null auto_increment primary key,
  table_name varchar(100),
  column_name varchar(100),
  column_title varchar(200),
  column_type varchar(20),
  column_default varchar(200) not null default '',
  numeric_precision int,
  numeric_scale int,
  column_comment varchar(500),
  is_nullable smallint,
  savedatalog smallint,
  uniqued smallint,
  sequence int,
  status varchar(10) null,
  unique key sys_objectcols_table_column (table_name, column_name)
);

create table if not exists sys_parameter (
  `parameter` varchar(100) not null primary key,
  `value` varchar(1000)
);

create table if not exists sys_site_parameter (
  sys_site_parameterid bigint not null primary key,
  siteid varchar(50),
  password_default varchar(100),
  nuonuo_invoice_appkey varchar(100),
  nuonuo_invoice_appsecret varchar(100)
);

create table if not exists sys_systemapp (
  systemappid bigint not null primary key,
  systemapp varchar(100),
  systemappname varchar(100)
);

create table if not exists sys_systemapp_tablecols (
  tablecolid bigint not null primary key,
  siteid varchar(50),
  tableid bigint,
  columnname varchar(100),
  filter int not null default 0,
  sortable smallint not null default 0
);

create table if not exists sys_users (
  userid bigint not null primary key,
  name varchar(100),
  phonenumber varchar(50)
);

create table if not exists sys_usersite (
  usersiteid bigint not null primary key,
  userid bigint,
  siteid varchar(50),
  usertype int not null default 0,
  accesstoken varchar(100),
  sessionid varchar(100),
  systemclient varchar(50)
);

create table if not exists sys_hr (
  hrid bigint not null primary key,
  userid bigint,
  siteid varchar(50),
  name varchar(100),
  departmentid bigint not null default 0,
  isleader smallint not null default 0,
  superiorhrid bigint not null default 0
);

create table if not exists sys_department (
  departmentid bigint not null primary key,
  siteid varchar(50),
  departmentname varchar(100),
  parentid bigint not null default 0,
  pathids varchar(1000)
);

create table if not exists sys_departmenthrid (
  sys_departmenthridid bigint not null primary key,
  siteid varchar(50),
  departmentid bigint,
  hrid bigint
);

create table if not exists sys_enterprise_hr (
  sys_enterprise_hrid bigint not null primary key,
  siteid varchar(50),
  userid bigint,
  sys_enterpriseid bigint,
  isleader smallint not null default 0
);

create table if not exists sys_enterprise_tradefield (
  sys_enterprise_tradefieldid bigint not null primary key,
  siteid varchar(50),
  sys_enterpriseid bigint,
  hrid bigint
);

create table if not exists sys_userrole (
  sys_userroleid bigint not null primary key,
  siteid varchar(50),
  userid bigint,
  roleid bigint
);

create table if not exists sys_role_datalimit (
  sys_role_datalimitid bigint not null primary key,
  siteid varchar(50),
  roleid bigint,
  table_name varchar(100),
  sqlstr varchar(2000)
);

create table if not exists sys_contrllog (
  sys_contrllogid bigint not null primary key,
  siteid varchar(50),
  ownertable varchar(100),
  ownerid bigint,
  action varchar(100),
  remarks varchar(2000),
  actionuserid bigint,
  actionby varchar(100),
  actiondate datetime
);

create table if not exists sys_datasource (
  sys_datasourceid bigint not null primary key,
  datakey varchar(100),
  dbname varchar(100)
);

create table if not exists sys_listsortscheme (
  sys_listsortschemeid bigint not null primary key,
  siteid varchar(50),
  userid bigint,
  name varchar(100),
  methodpath varchar(500),
  apiid bigint,
  apiversion int
);

create table if not exists sys_listsortschememx (
  sys_listsortschememxid bigint not null primary key,
  sys_listsortschemeid bigint
);

create table if not exists sys_api (
  sys_apiid bigint not null primary key,
  apiid bigint,
  apiversion int,
  intervaltime bigint not null default 0
);

create table if not exists sys_apiapps (
  sys_apiappsid bigint not null primary key,
  apiid bigint,
  apiversion int,
  systemappid bigint,
  sequence int not null default 0,
  createflag smallint not null default 0,
  lastrequesttime datetime
);

create table if not exists sys_apidoc (
  sys_apidocid bigint not null primary key,
  apiid bigint
);

create table if not exists sys_objectapps (
  sys_objectappsid bigint not null primary key,
  systemappid bigint,
  table_name varchar(100)
);

create table if not exists sys_userrequestlog (
  userrequestlogid bigint not null primary key,
  usersiteid bigint,
  userid bigint,
  siteid varchar(50),
  `date` date,
  requesttimes int not null default 1,
  ip varchar(100),
  useragent varchar(1000),
  createdate datetime,
  lastrequestdate datetime
);

create table if not exists sys_cacheobject (
  sys_cacheobjectid bigint not null primary key,
  table_name varchar(100)
);

create table if not exists sys_cacheobjectcols (
  sys_cacheobjectcolsid bigint not null primary key,
  table_name varchar(100),
  column_name varchar(100),
  column_type varchar(20),
  column_comment varchar(500),
  unique key sys_cacheobjectcols_table_column (table_name, column_name)
);

create table if not exists sys_attachment (
  sys_attachmentid bigint not null primary key,
  mpctaskid varchar(100),
  mpctaskstatus int not null default 0
);

create table if not exists sys_mq (
  sys_mqid bigint not null primary key,
  address varchar(200),
  jmxaddress varchar(200),
  username varchar(100),
  password varchar(100)
);

create table if not exists sys_msgprotocol (
  sys_msgprotocolid bigint not null primary key,
  protocoltype varchar(20),
  issystem smallint not null default 0,
  jarpath varchar(500)
);

create table if not exists w_device (
  w_deviceid bigint not null primary key,
  siteid varchar(50),
  serialnumber varchar(100),
  w_productid bigint,
  sys_msgprotocolid bigint,
  isused smallint not null default 1,
  isfeedback smallint not null default 0,
  status varchar(20),
  lastconnecttime datetime
);

create table if not exists w_device_topics (
  w_device_topicsid bigint not null primary key,
  siteid varchar(50),
  w_deviceid bigint,
  topic varchar(200)
);

create table if not exists w_device_topics_log (
  w_device_topics_logid bigint not null primary key,
  topic varchar(200),
  content longtext,
  createdate datetime
);

create table if not exists w_function_queue (
  w_function_queueid bigint not null primary key,
  siteid varchar(50),
  w_deviceid bigint,
  topic varchar(200),
  params json,
  msgid varchar(100),
  issend smallint not null default 0,
  sendcount int not null default 0,
  lastsendtime datetime,
  isreceive smallint not null default 0,
  receivetime varchar(30),
  invalid smallint not null default 0
);

create table if not exists w_topics_statistics (
  w_topics_statisticsid bigint not null primary key,
  topic varchar(200),
  `date` date,
  times int not null default 0,
  lasttime datetime
);

create table if not exists w_dataparam (
  w_dataparamid bigint not null primary key,
  siteid varchar(50),
  ownertable varchar(100),
  ownerid bigint,
  param varchar(100),
  datatype varchar(50),
  rwtype int not null default 0,
  lastvalue varchar(500),
  lastvaluetime varchar(30)
);

insert ignore into sys_object (table_name, table_comment, uniquecolumnname, createdate) values
('sys_site_parameter', '站点参数设置', 'sys_site_parameterid', now()),
('sys_systemapp', '系统应用注册表', 'systemappid', now()),
('sys_systemapp_tablecols', '系统应用表格栏位设置表', 'tablecolid', now()),
('sys_users', '用户账号', 'userid', now()),
('sys_usersite', '用户站点账号', 'usersiteid', now()),
('sys_hr', '人员', 'hrid', now()),
('sys_department', '部门', 'departmentid', now()),
('sys_userrequestlog', '用户请求日志', 'userrequestlogid', now());

insert ignore into sys_objectcols (table_name, column_name, column_title, column_type, column_default, numeric_precision, numeric_scale, column_comment, is_nullable, savedatalog, uniqued, sequence) values
('sys_site_parameter', 'siteid', '站点ID', 'varchar', '', 50, 0, '站点ID', 1, 0, 0, 1),
('sys_site_parameter', 'password_default', '默认密码', 'varchar', '', 100, 0, '默认密码', 1, 0, 0, 2),
('sys_site_parameter', 'nuonuo_invoice_appkey', '诺诺发票appkey', 'varchar', '', 100, 0, '诺诺发票appkey', 1, 0, 0, 3),
('sys_site_parameter', 'nuonuo_invoice_appsecret', '诺诺发票appsecret', 'varchar', '', 100, 0, '诺诺发票appsecret', 1, 0, 0, 4),
('sys_systemapp', 'systemapp', '应用标识', 'varchar', '', 100, 0, '应用标识', 1, 0, 0, 1),
('sys_systemapp', 'systemappname', '应用名称', 'varchar', '', 100, 0, '应用名称', 1, 0, 0, 2),
('sys_systemapp_tablecols', 'siteid', '站点ID', 'varchar', '', 50, 0, '站点ID', 1, 0, 0, 1),
('sys_systemapp_tablecols', 'tableid', '表格ID', 'bigint', '', 19, 0, '表格ID', 1, 0, 0, 2),
('sys_systemapp_tablecols', 'columnname', '栏位名', 'varchar', '', 100, 0, '栏位名', 1, 0, 0, 3),
('sys_systemapp_tablecols', 'filter', '筛选方式', 'integer', '0', 10, 0, '筛选方式：0不筛选，1精确，2范围/模糊', 0, 0, 0, 4),
('sys_systemapp_tablecols', 'sortable', '可排序', 'smallint', '0', 5, 0, '可排序', 0, 0, 0, 5);

insert ignore into sys_cacheobject (sys_cacheobjectid, table_name) values
(1, 'apimethod'),
(2, 'apiclass'),
(3, 'apirequestlog'),
(4, 'apirequestsqllog');

insert ignore into sys_cacheobjectcols (sys_cacheobjectcolsid, table_name, column_name, column_type, column_comment) values
(1, 'apimethod', 'classname', 'varchar', '类名'),
(2, 'apimethod', 'method', 'varchar', '方法名'),
(3, 'apimethod', 'title', 'varchar', '标题'),
(4, 'apimethod', 'notes', 'varchar', '说明'),
(5, 'apimethod', 'cacheinglife', 'int', '缓存时长（分钟）'),
(6, 'apimethod', 'iscacheing', 'int', '是否缓存'),
(7, 'apimethod', 'iscacheingclean', 'int', '是否清理缓存'),
(8, 'apimethod', 'cleandatas', 'varchar', '清理的缓存'),
(9, 'apimethod', 'intervaltime', 'int', '请求间隔'),
(10, 'apimethod', 'accesstoken', 'int', '是否校验token'),
(11, 'apimethod', 'apiid', 'int', '接口ID'),
(12, 'apimethod', 'apiversion', 'int', '接口版本'),
(13, 'apimethod', 'deprecated', 'int', '是否弃用'),
(14, 'apiclass', 'classname', 'varchar', '类名'),
(15, 'apiclass', 'title', 'varchar', '标题'),
(16, 'apiclass', 'notes', 'varchar', '说明'),
(17, 'apirequestlog', 'requestlogid', 'varchar', '请求日志ID'),
(18, 'apirequestlog', 'classname', 'varchar', '类名'),
(19, 'apirequestlog', 'method', 'varchar', '方法名'),
(20, 'apirequestlog', 'createdate', 'datetime', '请求时间'),
(21, 'apirequestlog', 'request', 'varchar', '请求内容'),
(22, 'apirequestlog', 'usermsg', 'varchar', '用户信息'),
(23, 'apirequestlog', 'iscacheing', 'int', '是否来自缓存'),
(24, 'apirequestsqllog', 'requestlogid', 'varchar', '请求日志ID'),
(25, 'apirequestsqllog', 'runtime', 'int', '执行耗时'),
(26, 'apirequestsqllog', 'sql', 'varchar', 'SQL语句'),
(27, 'apirequestsqllog', 'success', 'int', '是否成功'),
(28, 'apirequestsqllog', 'errmsg', 'varchar', '错误信息'),
(29, 'apirequestsqllog', 'createtimeinmillis', 'bigint', '创建时间（毫秒）');

insert ignore into sys_parameter (`parameter`, `value`) values
('system_sessionidcheck', 'false'),
('system_runmode_debug', 'false'),
('system_api_requestlog', 'false'),
('system_db_sqllog', 'false'),
('system_topic_log', 'false'),
('attachment_huawei_obs_mpc', 'false'),
('system_db_backupswitch', '0'),
('system_db_backuppath', '');
