insert into sys_userrequestlog (userrequestlogid, usersiteid, userid, siteid, `date`, requesttimes, ip, useragent, createdate, lastrequestdate)
values ($userrequestlogid$, $usersiteid$, $userid$, $siteid$, current_date, 1, $ip$, $useragent$, now(), now())
