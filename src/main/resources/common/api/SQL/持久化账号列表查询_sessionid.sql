select t1.usersiteid, t1.userid, t1.siteid, t2.name, t2.phonenumber, t1.usertype, t1.systemclient,
  ifnull(t3.hrid, 0) as hrid, ifnull(t3.departmentid, 0) as departmentid, ifnull(t4.sys_enterpriseid, 0) as sys_enterpriseid
from sys_usersite t1
inner join sys_users t2 on t2.userid = t1.userid
left join sys_hr t3 on t3.siteid = t1.siteid and t3.userid = t1.userid
left join sys_enterprise_hr t4 on t4.siteid = t1.siteid and t4.userid = t1.userid
where t1.accesstoken = $accesstoken$ and t1.accesstoken <> '' and t1.sessionid = $sessionid$
